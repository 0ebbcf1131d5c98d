/*
 * Stand-in for the Program AB chat session, which no registry serves. It answers each sentence
 * of the input from the bot's AIML categories; a template may hold <star/> (the words of the
 * first wildcard) and <get name="..."/> (a predicate of this chat).
 */
package org.alicebot.ab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Chat {

	public HashMap<String, String> predicates = new HashMap<>();
	private final Bot bot;

	public Chat(Bot bot) {
		this.bot = bot;
	}

	/**
	 * Answers each sentence and joins the answers with a space; never null.
	 */
	public String multisentenceRespond(String request) {
		List<String> answers = new ArrayList<>();
		for (String sentence : request.split("[.!?;]+")) {
			String answer = respond(sentence);
			if (!answer.isEmpty())
				answers.add(answer);
		}
		return String.join(" ", answers);
	}

	private String respond(String sentence) {
		String[] original = sentence.replaceAll("[^\\p{L}\\p{N}]+", " ").trim().split(" ");
		String[] words = Bot.normalize(sentence, false);
		if (words.length == 0)
			return "";
		for (Bot.Category category : bot.categories) {
			List<String> stars = new ArrayList<>();
			if (Bot.match(category.pattern, 0, words, original, 0, stars))
				return render(category.template, stars).trim().replaceAll("\\s+", " ");
		}
		return "";
	}

	private String render(Node node, List<String> stars) {
		StringBuilder sb = new StringBuilder();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(child.getNodeValue());
			} else if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) child;
				switch (element.getTagName().toLowerCase(Locale.ROOT)) {
					case "star":
						if (!stars.isEmpty())
							sb.append(stars.get(0));
						break;
					case "get":
						sb.append(predicates.getOrDefault(element.getAttribute("name"), ""));
						break;
					default:
						sb.append(render(element, stars));
				}
			}
		}
		return sb.toString();
	}
}
