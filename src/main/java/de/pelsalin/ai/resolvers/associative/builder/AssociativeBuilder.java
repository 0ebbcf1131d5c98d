/*
 * Builds a fresh SQLite database at database/associative.sqlite from three tab-separated text
 * resources. The constructor deletes any old file and opens a connection, InitDatabase creates the
 * tables, and Build fills them and then closes the connection, so the three must run in that
 * order. Build loads dictionary.txt into dictionary, then loads sentences.txt and aitext.txt into
 * responses. For each space-separated word of a question, it adds a words row linked to the
 * matching dictionary entry and an associations row linking that word to the response.
 */
package de.pelsalin.ai.resolvers.associative.builder;

import de.pelsalin.lng.LngLoader;
import de.pelsalin.main.Core;
import de.pelsalin.server.db.DatabaseManager;
import de.pelsalin.server.db.sqlite.SQLiteDatabaseManager;

import lombok.SneakyThrows;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Scanner;

@SuppressWarnings("unused")
public class AssociativeBuilder {
	
	/**
	 * Connection shared by all three steps; it is opened in the constructor and closed only at the
	 * end of Build.
	 */
	DatabaseManager aiDatabase;
	
	/**
	 * The UNIQUE constraint on words.word is what lets Build store each word once.
	 */
	String[] db_inits = {
		"CREATE TABLE dictionary(word TEXT, type TEXT, class TEXT)",
		"CREATE TABLE responses(question TEXT, answer TEXT, intent TEXT)",
		"CREATE TABLE results(word TEXT, type TEXT, class TEXT)",
		"CREATE TABLE words(word TEXT UNIQUE, dict_id INT)",
		"CREATE TABLE associations(word_id INT NOT NULL, sentence_id INT NOT NULL)",
		"CREATE TABLE preferences(user_id INT NOT NULL, word TEXT NOT NULL, preference TEXT NOT NULL)"
	}; 
	
	public static void main(String[] args)  throws Exception
	{
		AssociativeBuilder associativeBuilder = new AssociativeBuilder();
		try {
			associativeBuilder.InitDatabase();
			associativeBuilder.Build();
		} catch (Exception e)
		{ e.printStackTrace(); }
		
	}
	
	public AssociativeBuilder() throws Exception
	{
		LngLoader.LoadLng("en");
		// Deleting the old file means the CREATE TABLE statements never meet existing tables; a
		// failed delete aborts construction.
		File db = new File("database/associative.sqlite");
		
		if (db.exists())
			if (!db.delete())
				throw new Exception("Database is in use.");
		
		aiDatabase = new SQLiteDatabaseManager("database/associative.sqlite");
		try {
			// An open failure is only printed, so the later steps then fail on their own
			// statements.
			aiDatabase.openConnection();
		} catch (Exception e) { e.printStackTrace(); }
	}	
	
	public void InitDatabase() throws Exception
	{
		System.out.println();
		System.out.println("Initializing DB...");
		for (String sql : db_inits) {
			System.out.println(sql);
			aiDatabase.Execute(sql);
		}
		System.out.println();
	}
	
	@SneakyThrows
	public void Build()
	{

		// A missing resource makes getResourceAsStream return null, and the Scanner constructor
		// then throws NullPointerException, which is rethrown and stops Build.
		ClassLoader cl = Core.class.getClassLoader();
		
		System.out.println("Populating dictionary...");
		
		String line = "";
		try (Scanner sc = new Scanner(cl.getResourceAsStream("de/pelsalin/ai/resolvers/associative/builder/dictionary.txt"))) { 
			
			while(sc.hasNextLine()) {
				line = sc.nextLine();
				if (line == null) continue;
				// Lines shorter than five characters are skipped.
				if (line.length() < 5) continue;
				
				// Fields are separated by one or more tabs. For example, "cat\t\tnoun" gives two
				// fields and is padded to word "cat", type "noun", class "". Fields after the
				// third are ignored.
				String[] splits = line.split("\\t+");
				
				if (splits.length < 2) continue;
				if (splits.length == 2)
					splits = new String[] { splits[0], splits[1], ""};
							
				try (PreparedStatement stmt = aiDatabase.prepareStatement("INSERT INTO dictionary(word, type, class) VALUES (?, ?, ?)");)
				{
					stmt.setString(1, splits[0]);
					stmt.setString(2, splits[1]);
					stmt.setString(3, splits[2]);
					// A failed insert is printed, and the loop goes on with the next line.
					stmt.execute();
				} catch (SQLException e) { e.printStackTrace(); }
			}
		
		} catch (NullPointerException e) { throw e; }

		
		// responses & associations
		
		System.out.println("Populating static responses...");
		
		try (Scanner sc = new Scanner(cl.getResourceAsStream("de/pelsalin/ai/resolvers/associative/builder/sentences.txt"))) {
			
	
			while (sc.hasNextLine())
			{
				line = sc.nextLine();
				if (line == null) continue;
				if (line.length() < 5) continue;
				String[] splits = line.split("\\t+");
				
				if (splits.length < 2) continue;
				if (splits.length == 2)
					splits = new String[] { splits[0], splits[1], ""};
				
				try {
					try (PreparedStatement stmt = aiDatabase.prepareStatement("INSERT INTO responses(question, answer, intent) VALUES (?, ?, ?)")) {
						stmt.setString(1, splits[0]);
						stmt.setString(2, splits[1]);
						stmt.setString(3, splits[2]);
						stmt.execute();
						
						// The generated key is the new responses ROWID, used as sentence_id in
						// associations.
						try (ResultSet keys = stmt.getGeneratedKeys();) {
							if (keys.next()) {
								int sentence_id = keys.getInt(1);
								
								// Splitting on single spaces keeps punctuation attached to words,
								// and a double space yields an empty word, which is stored like
								// any other.
								for (String word : splits[0].split(" ")) {
									
									// INSERT OR IGNORE keeps only the first row for a repeated
									// word. dict_id is the ROWID of a dictionary row with the same
									// word, or NULL when none matches.
									try (PreparedStatement word_stmt = aiDatabase.prepareStatement("INSERT OR IGNORE INTO words (word, dict_id) SELECT ?, (SELECT ROWID FROM dictionary WHERE word = ?)");) {
										word_stmt.setString(1, word);
										word_stmt.setString(2, word);
										word_stmt.execute();
									} catch (Exception e) { e.printStackTrace(); }
									
									// This runs after the words insert so the lookup finds the
									// word's ROWID. A word repeated in one question adds one
									// association per occurrence.
									try (PreparedStatement assoc_stmt = aiDatabase.prepareStatement("INSERT INTO associations (word_id, sentence_id) SELECT (SELECT ROWID FROM words WHERE word = ?), ?");) {
										assoc_stmt.setString(1, word);
										assoc_stmt.setInt(2, sentence_id);
										assoc_stmt.execute();
									} catch (Exception e) { e.printStackTrace(); }
								}
								
							}
						} catch (Exception e) { e.printStackTrace(); }
					}
				} catch (SQLException e) { e.printStackTrace(); }
			}
		} catch (NullPointerException e) 
		{ throw e; }
		

		
		// Processed exactly like sentences.txt and sharing the same words table, so a word seen in
		// either file gets a single words row.
		try (Scanner sc = new Scanner(cl.getResourceAsStream("de/pelsalin/ai/resolvers/associative/builder/aitext.txt"))) {
			
	
			while (sc.hasNextLine())
			{
				line = sc.nextLine();
				if (line == null) continue;
				if (line.length() < 5) continue;
				String[] splits = line.split("\\t+");
				
				if (splits.length < 2) continue;
				if (splits.length == 2)
					splits = new String[] { splits[0], splits[1], ""};
				
				
				try {
					try (PreparedStatement stmt = aiDatabase.prepareStatement("INSERT INTO responses(question, answer, intent) VALUES (?, ?, ?)")) {
						stmt.setString(1, splits[0]);
						stmt.setString(2, splits[1]);
						stmt.setString(3, splits[2]);
						stmt.execute();
						
						try (ResultSet keys = stmt.getGeneratedKeys();) {
							if (keys.next()) {
								int sentence_id = keys.getInt(1);
								
								for (String word : splits[0].split(" ")) {
									
									try (PreparedStatement word_stmt = aiDatabase.prepareStatement("INSERT OR IGNORE INTO words (word, dict_id) SELECT ?, (SELECT ROWID FROM dictionary WHERE word = ?)");) {
										word_stmt.setString(1, word);
										word_stmt.setString(2, word);
										word_stmt.execute();
									} catch (Exception e) { e.printStackTrace(); }
									
									try (PreparedStatement assoc_stmt = aiDatabase.prepareStatement("INSERT INTO associations (word_id, sentence_id) SELECT (SELECT ROWID FROM words WHERE word = ?), ?");) {
										assoc_stmt.setString(1, word);
										assoc_stmt.setInt(2, sentence_id);
										assoc_stmt.execute();
									} catch (Exception e) { e.printStackTrace(); }
								}
								
							}
						} catch (Exception e) { e.printStackTrace(); }
					}
				} catch (SQLException e) { e.printStackTrace(); }
			}
		} catch (NullPointerException e) 
		{ throw e; }
		
		System.out.println();
		
		aiDatabase.closeConnection();
	}
}
