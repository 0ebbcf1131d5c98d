/*
 * Answers messages through an AIML bot and keeps one Chat per conversation, so its predicates and
 * history carry over between calls. A chat is keyed by "ID-" plus the speaker id when a speaker is
 * given, otherwise by the session's device name. With neither, a new Chat is built for this one
 * reply and is not kept.
 */
package de.pelsalin.ai.resolvers.aiml;

import de.pelsalin.ai.ReturnMessage;
import de.pelsalin.ai.resolvers.Resolver;
import de.pelsalin.filesystem.ServerConfig;
import de.pelsalin.security.Session;
import de.pelsalin.security.ident.Speaker;

import java.util.HashMap;

import org.alicebot.ab.Bot;
import org.alicebot.ab.Chat;

public class AIMLResolver implements Resolver {

	Bot bot;
	HashMap<String, Chat> chatSessions = new HashMap<>();

	public AIMLResolver() {
		this.bot = new Bot(ServerConfig.Get("language"), ".");
	}

	@Override
	public ReturnMessage resolve(String message, Session.SessionData session, Speaker speaker) {

		Chat chatSession = null;

		if (speaker != null) {

			if (chatSessions.containsKey("ID-" + speaker.id)) {
				chatSession = chatSessions.get("ID-" + speaker.id);
			} else {
				// The display name is set as the name predicate only when the chat is created, so
				// a later name change never reaches an existing chat.
				chatSession = new Chat(bot);
				chatSession.predicates.put("name", speaker.getDisplayName());
				chatSessions.put("ID-" + speaker.id, chatSession);
			}

		} else if (session != null) {

			if (chatSessions.containsKey(session.getDeviceName())) {
				chatSession = chatSessions.get(session.getDeviceName());
			} else {
				chatSession = new Chat(bot);
				chatSessions.put(session.getDeviceName(), chatSession);
			}

		} else {
			chatSession = new Chat(bot);
		}

		String response = chatSession.multisentenceRespond(message);

		return new ReturnMessage(response);
	}

}
