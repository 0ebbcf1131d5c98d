/*
 * Runs a German OpenNLP pipeline over a message and prints, for each detected sentence, its tokens
 * on one line and their part-of-speech tags on the next. The sentence model is read once. The
 * tokenizer and tagger model files are read again from data/nlp for every sentence. A model file
 * that cannot be read only prints a stack trace, and processing goes on with whatever data is
 * available.
 */
package de.pelsalin.ai;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.tokenize.Tokenizer;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.tokenize.TokenizerModel;

public class WordDetector
{
	public static void Test(String message)
	{
		// always start with a model, a model is learned from training data
        InputStream is;
        // Stays empty when the sentence model cannot be read, so nothing is printed.
        String[] sentences = new String[0];
		try {
			is = new FileInputStream("data/nlp/opennlp-de-ud-gsd-sentence-1.3-2.5.4.bin");
			try {
                SentenceModel model = new SentenceModel(is);

                SentenceDetectorME sdetector = new SentenceDetectorME(model);

                // The learned sentence model decides the splits, so a message with several
                // sentences yields one string per sentence.
                sentences = sdetector.sentDetect(message);

            }
            finally {
                if (is != null) {
                    is.close();
                }
            }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        
        
        for(String sentence : sentences)
        {
            is = null;
            // Splitting on single spaces is the fallback. If the tokenizer model cannot be read,
            // tagging still runs on these rough tokens.
            String[] tokens = sentence.split(" ");
    		try {
    			is = new FileInputStream("data/nlp/opennlp-de-ud-gsd-tokens-1.3-2.5.4.bin");
    			try {
                    TokenizerModel model = new TokenizerModel(is);

                    Tokenizer tokenizer = new TokenizerME(model);

                    // The model's tokens replace the space-split fallback only when the tokenizer
                    // loaded successfully.
                    tokens = tokenizer.tokenize(sentence);

                }
                finally {
                    if (is != null) {
                        is.close();
                    }
                }
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
            
    		is = null;
    		try {
    			is = new FileInputStream("data/nlp/opennlp-de-ud-gsd-pos-1.3-2.5.4.bin");
    			try {
                    POSModel model = new POSModel(is);

                    POSTaggerME tagger = new POSTaggerME(model);

                    // The tagger returns one tag per token in the same order, so the two printed
                    // lines line up position by position.
                    String tags[] = tagger.tag(tokens);
                    

                    // An empty line separates the output of one sentence from the next.
                    System.out.println();
                    System.out.println(String.join(" ", tokens));
                    System.out.println(String.join(" ", tags));

                }
                finally {
                    if (is != null) {
                        is.close();
                    }
                }
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
        }
	}
}
