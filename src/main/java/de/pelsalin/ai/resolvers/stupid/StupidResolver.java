/*
 * Picks the stored answer whose question is closest to the lowercased message by Levenshtein
 * distance, scanning every row of the responses table. A row only wins if its distance is below
 * half the message length and below every earlier winner. Database errors are swallowed, and when
 * nothing qualifies the result is null.
 */
package de.pelsalin.ai.resolvers.stupid;

import de.pelsalin.ai.ReturnMessage;
import de.pelsalin.ai.resolvers.Resolver;
import de.pelsalin.functions.Functions;
import de.pelsalin.security.Session;
import de.pelsalin.security.ident.Speaker;
import de.pelsalin.server.db.DatabaseManager;
import de.pelsalin.server.db.sqlite.SQLiteDatabaseManager;
import lombok.SneakyThrows;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class StupidResolver implements Resolver {
    DatabaseManager aiDatabase;

    public StupidResolver() {
        aiDatabase = new SQLiteDatabaseManager("database/base.sqlite");
        try {
            aiDatabase.openConnection();
        } catch (ClassNotFoundException | SQLException e) {
            e.printStackTrace();
        }

    }
    @SneakyThrows
    @Override
    public ReturnMessage resolve(String message, Session.SessionData sessionData, Speaker speaker) {
        String lowermessage = message.toLowerCase();
        // Acts as the acceptance threshold: a 20-character message needs a distance of at most 9.
        // An empty message gives 0, so no row can win.
        int last_distance = lowermessage.length()/2;
        String answer = null;
        String intent = null;
        try {
            try (Statement statement = aiDatabase.createStatement()) {
                try (ResultSet rs = statement.executeQuery("SELECT * FROM responses")) {
                    while(rs.next()) {
                        int distance = Functions.LevenshteinDistance.computeLevenshteinDistance(lowermessage, rs.getString("question"));
                        // Strict less-than means that among equal distances the earliest row read
                        // is kept.
                        if(distance < last_distance) {
                            answer = rs.getString("answer");
                            intent = rs.getString("intent");
                            last_distance = distance;
                        }
                    }
                } catch (Exception ignored) { }
            }
        } catch (Exception ignored) { }

        if(answer != null)
            return new ReturnMessage(answer, null, null, intent);
        else
            return null;
    }
}
