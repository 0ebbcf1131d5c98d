/*
 * Answers a message in two stages from a local SQLite store. Each space-separated word is matched
 * against the dictionary table by edit distance, and the word is written with its best type and
 * class into the results table, which serves as scratch state and is cleared at the start of every
 * call. A grouped query then scores stored responses against those rows, and the best one is used
 * if it scores above 0.75, with its placeholders filled from the input words. Otherwise the stored
 * question closest to the whole message by edit distance supplies the answer.
 */
package de.pelsalin.ai.resolvers.associative;

import de.pelsalin.ai.ReturnMessage;
import de.pelsalin.ai.resolvers.Resolver;
import de.pelsalin.functions.Functions;
import de.pelsalin.security.Session;
import de.pelsalin.security.ident.Speaker;
import de.pelsalin.server.db.DatabaseManager;
import de.pelsalin.server.db.sqlite.SQLiteDatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class AssociativeResolver implements Resolver {

	DatabaseManager db;

	public AssociativeResolver() {
		db = new SQLiteDatabaseManager("database/associative.sqlite");

		try {
			db.openConnection();
		} catch (ClassNotFoundException | SQLException e) {
			e.printStackTrace();
		}

	}

	@Override
	public ReturnMessage resolve(String message, Session.SessionData session, Speaker speaker) {

		message = message.toLowerCase();
		ReturnMessage rm = null;

		try {

			db.Execute("DELETE FROM results");

			HashMap<String, String> wordsByType = new HashMap<>();

			for (String word : message.split(" ")) {

				String type = "";
				String wordClass = "";

				// A dictionary entry counts only if its distance is below three quarters of the
				// word length, truncated; for example, a 5-letter word needs a distance under 3.
				// One-letter and empty words never match, because their threshold is 0.
				int lowestValue = (int) (word.length() * 0.75f);

				try (Statement statement = db.createStatement(); ResultSet rs = statement.executeQuery("SELECT * FROM dictionary");) {
					while (rs.next()) {
						int value = Functions.LevenshteinDistance.computeLevenshteinDistance(word, rs.getString("word"));
						if (value < lowestValue) {
							type = rs.getString("type");
							wordClass = rs.getString("class");
							lowestValue = value;
							// An exact match ends the scan early; otherwise ties keep the earlier
							// row, because only a strictly lower distance replaces it.
							if (lowestValue == 0)
								break;
						}

					}
				}

				// Words sharing a type overwrite each other, so the last one fills that
				// placeholder.
				if (type.length() > 0)
					wordsByType.put(type, word);

				// Words without a dictionary match are still stored, with an empty type and class.
				try (PreparedStatement statement = db.prepareStatement("INSERT INTO results(word, type, class) VALUES (?, ?, ?)")) {
					statement.setString(1, word);
					statement.setString(2, type);
					statement.setString(3, wordClass);
					statement.execute();
				} catch (SQLException e) {
					e.printStackTrace();
				}

			}

			// Pick the stored response whose words best match the analysed input words
			try (PreparedStatement statement = db.prepareStatement("select a.sentence_id     , resp.question     , resp.answer     , resp.intent     , sum(1.0) / (LENGTH(resp.question) - LENGTH(REPLACE(resp.question, ' ', '')) + 1) as match     , count(d.rowid) - (LENGTH(resp.question) - LENGTH(REPLACE(resp.question, ' ', ''))) + 1 as word_diffs  from results r  left join words w    on w.word in (r.word, r.type, r.class)  left join dictionary d    on d.ROWID = w.dict_id  left join associations a    on a.word_id = w.rowid  left join responses resp    on resp.rowid = a.sentence_id group by a.sentence_id order by match desc, word_diffs asc, length(question) desc limit 1"); ResultSet rs = statement.executeQuery();) {
				if (rs.next()) {
					// A score of 0.75 or lower, or an empty answer, leaves rm null, which triggers
					// the fallback below.
					if (rs.getFloat("match") > 0.75f) {
						String answer = rs.getString("answer");
						if (answer != null && answer.length() > 0) {

							for (Map.Entry<String, String> typeWord : wordsByType.entrySet()) {
								String value = typeWord.getValue();
								switch (typeWord.getKey()) {
									case "NOM":
										// For example, berlin becomes Berlin; the input was
										// lowercased above, so this capitalisation comes only from
										// here.
										answer = answer.replace("<NOM>", value.substring(0, 1).toUpperCase() + value.substring(1));
										break;
									default:
										answer = answer.replace("<" + typeWord.getKey() + ">", value);
								}
							}

							rm = new ReturnMessage(answer, null, null, rs.getString("intent"));
						}
					}
				}

			}

			// Fall back to the closest stored question by edit distance
			if (rm == null) {
				// Integer division; a 10-character message needs a stored question within distance
				// 4.
				int lowestLevenshteinValue = message.length() / 2;
				String answer = null, intent = null;
				try (Statement statement = db.createStatement(); ResultSet rs = statement.executeQuery("SELECT * FROM responses");) {

					while (rs.next()) {
						int value = Functions.LevenshteinDistance.computeLevenshteinDistance(message, rs.getString("question"));
						if (value < lowestLevenshteinValue) {
							answer = rs.getString("answer");
							intent = rs.getString("intent");
							lowestLevenshteinValue = value;
						}
					}

				} catch (Exception e) {
				}

				if (answer != null)
					rm = new ReturnMessage(answer, null, null, intent);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Null when neither stage found an answer or an exception cut the call short.
		return rm;

	}

}
