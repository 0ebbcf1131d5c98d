/*
 * Matches voice feature vectors against known speakers in the static speakers list, which Load or
 * LoadIdents fills from data/speakers.json through Gson and Save writes back. identify compares a
 * vector with every stored vector of every speaker by cosine similarity. Load must run before
 * identify, since speakers is null until then.
 */
package de.pelsalin.security.ident;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.pelsalin.io.FileUtils;
import de.pelsalin.lng.LngLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SpeakerIdentFunctions {
	
	/**
	 * Sums the dot product and both squared norms in one pass over vectorA, so vectorB needs at
	 * least as many entries; for [1,0] and [1,1] this gives 1/(1*√2) ≈ 0.707.
	 */
	public static double cosineSimilarity(double[] vectorA, double[] vectorB) {
	    double dotProduct = 0.0;
	    double normA = 0.0;
	    double normB = 0.0;
	    for (int i = 0; i < vectorA.length; i++) {
	        dotProduct += vectorA[i] * vectorB[i];
	        normA += Math.pow(vectorA[i], 2);
	        normB += Math.pow(vectorB[i], 2);
	    }   
	    return dotProduct / (Math.sqrt(normA) * Math.sqrt(normB));
	}
	
	/**
	 * Expects comma-separated decimals such as "0.1,-2,3.5"; any part that is not a number makes
	 * parseDouble throw.
	 */
	public static double[] parseIdent(String str) {
		String[] splits = str.split(",");
		double[] idents = new double[splits.length];
		for(int i = 0; i < splits.length; i++) {
			idents[i] = Double.parseDouble(splits[i]);
		}
		return idents;
	}
	
	public static double[] last_ident;
	
	public static Speaker identify(double[] ident) {
		last_ident = ident;
		// Starting at 0.50 means only similarities strictly above it count, and a later vector
		// replaces the choice only with a strictly higher score.
		double highest_accuracy = 0.50;
		Speaker speaker = null;
		for(Speaker spk : speakers) {
			double accuracy = 0;
			for(double[] spk_ident : spk.spk_idents) {
				accuracy = SpeakerIdentFunctions.cosineSimilarity(ident, spk_ident);
				if(accuracy > highest_accuracy) {
					highest_accuracy = accuracy;
					speaker = spk;
				}
			}
		}
		
		// An unmatched vector yields a fresh Speaker with id -1 holding that vector, which is not
		// added to speakers here.
		if(speaker == null) {
			//New Speaker
			speaker = new Speaker();
			speaker.spk_idents = new ArrayList<double[]>();
			speaker.spk_idents.add(ident);
			
		}
		
		return speaker;
	}
	
	public static File savePath = new File("data/speakers.json");
	
	public static List<Speaker> speakers;
	
	public static void LoadIdents() {
		
		Load();
		
		System.out.println(String.format(LngLoader.GetTranslation("SPEAKER_IDENTS_FOUND"), speakers.size()));
		
	}
	
	public static void Save() {
		FileUtils.WriteAllText(savePath.getPath(), new Gson().toJson(speakers));
	}
	
	public static void Load() {
		if(savePath.exists()) {
			String data = FileUtils.ReadAllText(savePath.getPath());
			speakers = new Gson().fromJson(data, new TypeToken<ArrayList<Speaker>>(){}.getType());
		} else {
			speakers = new ArrayList<Speaker>();
		}
	}

}
