/*
 * Learns answers from word-to-sentence associations in the sentences, words and associations
 * tables and picks one back out. getWords counts the lowercased words of a text. getId maps a word
 * or sentence to its rowid and inserts it only while isLearning is true. processBot first links
 * the question's words to the answer sentence with weights. It then scores the stored sentences
 * against the answer's words in a temporary results table and prints the best match.
 */
package de.pelsalin.ai;

import de.pelsalin.main.Core;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Trainer {
	/**
	 * Gates every write in this class: new words and sentences, association rows and the used
	 * counter.
	 */
	private static boolean isLearning = false;
	public static HashMap<String, Integer> getWords(String sentence) {
		// Matches runs of non-space characters between word boundaries, so trailing punctuation is
		// dropped. For example "hallo, hallo welt." gives {hallo=2, welt=1}.
		String regex = "((\\b[^\\s]+\\b)((?<=\\.\\w).)?)";
		Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(sentence.toLowerCase());
		HashMap<String, Integer> words = new HashMap<String, Integer>();
		while (matcher.find()) {
			String word = matcher.group( 0 );
			int cnt = 0;
			if(words.containsKey(word)) {
				cnt = words.get(word);
			}
			words.put(word, cnt + 1);
		}
		return words;
	}
	
	/**
	 * entityName "word" becomes table "words" with column "word". The result is 0 when the text is
	 * absent and nothing is inserted.
	 */
	public static int getId(String entityName, String text) throws SQLException {
		String tableName = entityName + "s";
		String columnName = entityName;
		
		PreparedStatement statement = Core.databaseManager.prepareStatement("SELECT rowid FROM " + tableName + " WHERE " + columnName + " = ?");
		statement.setString(1, text);
		ResultSet rs = statement.executeQuery();
		if(rs.next()) {
			int id = rs.getInt("rowid");
			rs.close();
			statement.close();
			return id;
		} else {
			rs.close();
			statement.close();
			if(isLearning) {
				statement = Core.databaseManager.prepareStatement("INSERT INTO " + tableName + " (" + columnName + ") VALUES (?)");
				statement.setString(1, text);
				statement.executeUpdate();
				 // The try-with-resources closes both the insert statement and its generated-key
				 // set, whether it returns or throws.
				 try (PreparedStatement insert = statement; ResultSet generatedKeys = insert.getGeneratedKeys();){
			            if (generatedKeys.next()) {
			                return generatedKeys.getInt(1);
			            } else {
			                throw new SQLException("Creating user failed, no ID obtained.");
			            }
			        }
			} else {
				return 0;
			}
			
		} 
	}
	
	public static void processBot(String question, String answer) throws Exception {
		HashMap<String, Integer> words = getWords(question);
		// words_length sums count × length, so "hallo hallo welt" gives 2·5 + 1·4 = 14. The weight
		// for hallo is then sqrt(2/14) ≈ 0.378. If there are no words, the loops do not run, so
		// nothing divides by zero.
		int words_length = 0;
		for(Map.Entry<String, Integer> word: words.entrySet()) {
			words_length+=word.getValue() * word.getKey().length();
		}
		int sentence_id = getId("sentence", answer);
		for(Map.Entry<String, Integer> word: words.entrySet()) {
			int word_id = getId("word", word.getKey());
			double weight = Math.sqrt((double)word.getValue() / words_length);
			if(isLearning) {
				PreparedStatement statement;
				statement = Core.databaseManager.prepareStatement("INSERT INTO associations VALUES (?, ?, ?)");
				statement.setInt(1, word_id);
				statement.setInt(2, sentence_id);
				statement.setDouble(3, weight);
				statement.executeUpdate();
				statement.close();
			}
			
		}
		
		// Candidates are scored from the answer's words. Each association adds word weight ×
		// association weight / (4 + used), so sentences already used often rank lower.
		Core.databaseManager.Execute("CREATE TEMPORARY TABLE results(sentence_id INT, sentence TEXT, weight REAL)");
		words = getWords(answer);
		words_length = 0;
		for(Map.Entry<String, Integer> word: words.entrySet()) {
			words_length+=word.getValue() * word.getKey().length();
		}
		for(Map.Entry<String, Integer> word: words.entrySet()) {
			double weight = Math.sqrt((double)word.getValue() / words_length);
					
			PreparedStatement statement = Core.databaseManager.prepareStatement("INSERT INTO results SELECT associations.sentence_id, sentences.sentence, ?*associations.weight/(4+sentences.used) FROM words INNER JOIN associations ON associations.word_id=words.rowid INNER JOIN sentences ON sentences.rowid=associations.sentence_id WHERE words.word=?");
			statement.setDouble(1, weight);
			statement.setString(2, word.getKey());
			statement.executeUpdate();
			statement.close();
		}
		String message = "";
		int rowid = -1;
		// The highest summed weight wins. If no word matched, a random sentence among those with
		// the lowest used count is taken instead.
		PreparedStatement statement = Core.databaseManager.prepareStatement("SELECT sentence_id, sentence, SUM(weight) AS sum_weight FROM results GROUP BY sentence_id ORDER BY sum_weight DESC LIMIT 1");
		ResultSet rs = statement.executeQuery();
		if(rs.next()) {
			message = rs.getString("sentence");
			rowid = rs.getInt("sentence_id");
			rs.close();
		} else {
			rs.close();
			statement.close();
			statement = Core.databaseManager.prepareStatement("SELECT rowid, sentence FROM sentences WHERE used = (SELECT MIN(used) FROM sentences) ORDER BY RANDOM() LIMIT 1");
			rs = statement.executeQuery();
			if(rs.next()) {
				message = rs.getString("sentence");
				rowid = rs.getInt("rowid");
			}
			rs.close();
		}
		statement.close();
		// The temporary table is dropped so that the next call's CREATE can succeed.
		Core.databaseManager.Execute("DROP TABLE results");
		// rowid is still -1 when no sentence was found at all.
		if(isLearning) {
			statement = Core.databaseManager.prepareStatement("UPDATE sentences SET used = used + 1 WHERE rowid = ?");
			statement.setInt(1, rowid);
			statement.executeUpdate();
			statement.close();
		}
		// The chosen sentence is only printed, not returned.
		System.out.println(message);
	}
}
