package de.pelsalin.functions;

import com.mysql.cj.util.StringUtils;

import de.pelsalin.main.Core;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

public class Friends {
	
	//This class manages all Friends on the server,
	//especially the MySQL Database tables 
	//with their data

	public enum FriendStatus {ALREADY, ACCEPTED, PENDING, NONE};
	
	//Escapes a value for use inside a single-quoted SQL string literal
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * 
	 * @param username Username, welcher nach FriendList gefragt wird
	 * @return Liste der Freunde des Users im Format "username#shortdesc"
	 */
	public static ArrayList<String> GetFriendListOfUser(String username) {
		ArrayList<String> friends = new ArrayList<String>();

		try (Statement statement = Core.databaseManager.createStatement()){
			try (ResultSet result = statement.executeQuery("SELECT friend1, friend2, ul1.shortdesc as friend1desc, ul2.shortdesc as friend2desc FROM FRIENDLIST join USERLIST ul1 on friend1 = ul1.username join USERLIST ul2 on friend2 = ul2.username WHERE accepted=1 and (friend1='" + escapeSql(username) + "' or friend2='" + escapeSql(username) + "')")) {
				while (result.next()) {
					if (result.getString("friend1").equalsIgnoreCase(username)) {
						friends.add(result.getString("friend2") + "#" + result.getString("friend2desc"));
					} else {
						friends.add(result.getString("friend1") + "#" + result.getString("friend1desc"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return friends;
	}

	/**
	 * 
	 * @param username Username, welcher nach Friendrequests gefragt wird
	 * @return Liste der offenen Friend Requests an den User im Format "username#shortdesc"
	 */
	public static ArrayList<String> GetFriendRequestsOfUser(String username) {
		ArrayList<String> friends = new ArrayList<String>();

		try (Statement statement = Core.databaseManager.createStatement()){
			try (ResultSet result = statement.executeQuery("SELECT friend1, ul.shortdesc as friend1desc FROM FRIENDLIST join USERLIST ul on ul.username=friend2 WHERE accepted=0 and friend2='" + escapeSql(username) + "'")) {
				while (result.next()) {
					friends.add(result.getString("friend1") + "#" + result.getString("friend1desc"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return friends;
	}

	/**
	 * 
	 * @param searchstring String, nachdem nach Usern gesucht werden soll
	 * @return Alle User, die im Usernamen diesen Substring beinhalten, im Format "username#shortdesc"
	 */
	public static ArrayList<String> GetUsersFromString(String searchstring) {
		ArrayList<String> friends = new ArrayList<String>();

		try (Statement statement = Core.databaseManager.createStatement()){
			try (ResultSet result = statement.executeQuery("SELECT username, shortdesc FROM USERLIST WHERE lower(username) like lower('%" + escapeSql(searchstring) + "%')")) {
				while (result.next()) {
					friends.add(result.getString("username") + "#" + result.getString("shortdesc"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return friends;
	}

	/**
	 * 
	 * @param list Liste von Einträgen, bei denen alles ab dem "#" entfernt wird
	 * @return Liste mit nur den Usernamen
	 */
	public static ArrayList<String> GetUsernamesFromList(ArrayList<String> list) {
		ArrayList<String> friends = new ArrayList<String>();

		for (String line: list) {
			friends.add(line.split("\\#")[0]);
		}

		return friends;
	}

	/**
	 * 
	 * @param username User, der den Request sendet
	 * @param toadd	User, dem ein Friend Request gesendet wird
	 * @return Enum FriendStatus: ALREADY, wenn die Freundschaft bereits besteht; ACCEPTED, wenn ein offener Request von toadd akzeptiert wird; PENDING, wenn bereits ein Request aussteht (wird nicht nochmal geschickt) oder ein neuer Request angelegt wird
	 */

	public static FriendStatus AddFriendRequest(final String username, final String toadd) {
		String alreadyfriends = Core.databaseManager.GetFirstValue_String("SELECT accepted from FRIENDLIST WHERE friend1='" + escapeSql(toadd) + "' and friend2='" + escapeSql(username) + "'", "accepted");
		if (!StringUtils.isEmptyOrWhitespaceOnly(alreadyfriends)) {
			if (alreadyfriends.equals("1")) {
				return FriendStatus.ALREADY;
			} else {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							Core.databaseManager.Execute("UPDATE FRIENDLIST SET accepted=1 WHERE friend1='" + escapeSql(toadd) + "' and friend2='" + escapeSql(username) + "'");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				t.start();
				return FriendStatus.ACCEPTED;
			}
		}

		alreadyfriends = Core.databaseManager.GetFirstValue_String("SELECT accepted from FRIENDLIST WHERE friend1='" + escapeSql(username) + "' and friend2='" + escapeSql(toadd) + "'", "accepted");
		if (!StringUtils.isEmptyOrWhitespaceOnly(alreadyfriends)) {
			if (alreadyfriends.equals("1")) {
				return FriendStatus.ALREADY;
			} else {
				return FriendStatus.PENDING;
			}
		}

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					Core.databaseManager.Execute("INSERT INTO FRIENDLIST (friend1, friend2, accepted) VALUES ('" + escapeSql(username) + "', '" + escapeSql(toadd) + "', 0 )");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
		return FriendStatus.PENDING;
	}

	/**
	 * 
	 * @param username1 Username des Benutzers, welcher angfragt wird
	 * @param username2	Username mit dem verglichen wird
	 * @return FriendStatus: ALREADY, es sind Freunde; PENDING, es besteht eine Freundschaftsanfrage; NONE, es sind keine Freunde
	 */
	public static FriendStatus GetFriendStatus(String username1, String username2) {
		String alreadyfriends = Core.databaseManager.GetFirstValue_String("SELECT accepted from FRIENDLIST WHERE (friend1='" + escapeSql(username1) + "' and friend2='" + escapeSql(username2) + "') or (friend1='" + escapeSql(username2) + "' and friend2='" + escapeSql(username1) + "')", "accepted");
		if (alreadyfriends == null) return FriendStatus.NONE;
		if (alreadyfriends.equalsIgnoreCase("1")) {
			return FriendStatus.ALREADY;
		} else if (alreadyfriends.equalsIgnoreCase("0")) {
			return FriendStatus.PENDING;
		} else {
			return FriendStatus.NONE;
		}
	}

	/**
	 * 
	 * @param username1 User, der die Freundschaft beendet/ent Anfrage
	 * @param username2 User, dem die Freundschaft entzogen wird
	 * Löscht die Freundschaftsbeziehung/-anfrage aus der Friendlist
	 */
	public static void RemoveFriends(final String username1, final String username2) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					Core.databaseManager.Execute("DELETE FROM FRIENDLIST WHERE (friend1='" + escapeSql(username1) + "' and friend2='" + escapeSql(username2) + "') or (friend1='" + escapeSql(username2) + "' and friend2='" + escapeSql(username1) + "')");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}
}
