/*
 * Answers a spoken input by scoring stored sentences against the input's words in a SQLite
 * database and returning the best sentence together with its intent. The constructor opens one
 * connection that the resolver keeps for its lifetime, and connection errors are only printed.
 * Each resolve call creates a temporary results table and adds weighted rows for every distinct
 * word. It then sums the weights per sentence, takes the highest, and finally drops the table.
 */
package de.pelsalin.ai.resolvers.simple;

import de.pelsalin.ai.ReturnMessage;
import de.pelsalin.ai.Trainer;
import de.pelsalin.ai.resolvers.Resolver;
import de.pelsalin.security.Session;
import de.pelsalin.security.ident.Speaker;
import de.pelsalin.server.db.DatabaseManager;
import de.pelsalin.server.db.sqlite.SQLiteDatabaseManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class SimpleResolver implements Resolver {
    DatabaseManager aiDatabase;

    public SimpleResolver() {
        aiDatabase = new SQLiteDatabaseManager("database/base.sqlite");
        try {
            aiDatabase.openConnection();
        } catch (ClassNotFoundException | SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the spoken Input
     * @param input User input
     * @param sessionData User session data
     * @param speaker User Speaker
     * @return Returns a ReturnMessage with the Answer
     */
    @Override
    public ReturnMessage resolve(final String input, final Session.SessionData sessionData, final Speaker speaker) {
        ReturnMessage returnMessage = null;
        try {
            // The per-word inserts collect rows here so they can be summed per sentence
            // afterwards; the table is dropped again at the end of the call, also after an error.
            aiDatabase.Execute("CREATE TEMPORARY TABLE results(sentence_id INT, sentence TEXT, intent TEXT, weight REAL)");
            HashMap<String, Integer> words = Trainer.getWords(input);

            // Counts times word lengths, so for {"hallo"=2, "du"=1} this is 2*5 + 1*2 = 12.
            int words_length = 0;
            for(Map.Entry<String, Integer> word : words.entrySet())
                words_length += (word.getValue()*word.getKey().length());

            for(Map.Entry<String, Integer> word : words.entrySet()) {
                // Square root of count over that total: with the example above, "hallo" gets
                // sqrt(2/12) ≈ 0.408 and "du" sqrt(1/12) ≈ 0.289.
                double weight = Math.sqrt((double)word.getValue()/words_length);
                System.out.println(word.getValue()+" "+weight);
                // Only exact word matches insert rows. Each association weight is scaled by the
                // word weight and divided by 4 plus the sentence's used count, so a frequently
                // used sentence scores lower for the same words.
                try (PreparedStatement statement = aiDatabase.prepareStatement("INSERT INTO results SELECT associations.sentence_id, sentences.sentence, sentences.intent, ?*associations.weight/(4+sentences.used) FROM words INNER JOIN associations ON associations.word_id=words.rowid INNER JOIN sentences ON sentences.rowid=associations.sentence_id WHERE words.word=?")) {
                    statement.setDouble(1, weight);
                    statement.setString(2, word.getKey());
                    statement.executeUpdate();
                }
            }
            // Grouping by sentence_id adds up the contributions of all matched words, and LIMIT 1
            // keeps only the top sum. With no matches there is no row, so the method returns null.
            try (PreparedStatement statement = aiDatabase.prepareStatement("SELECT sentence_id, sentence, intent, SUM(weight) AS sum_weight FROM results GROUP BY sentence_id ORDER BY sum_weight DESC LIMIT 1");
                    ResultSet rs = statement.executeQuery()) {
                if(rs.next()) {
                    returnMessage = new ReturnMessage(rs.getString("sentence"), null, null, rs.getString("intent"));
                }
            }
        } catch(Exception e) {
            // Any failure leaves returnMessage null, because it is only assigned after the final
            // query succeeds.
            e.printStackTrace();
        } finally {
            try {
                aiDatabase.Execute("DROP TABLE results");
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return returnMessage;
    }
}
