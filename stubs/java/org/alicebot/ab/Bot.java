/*
 * Stand-in for the Program AB chat bot library, which no registry serves. A small AIML
 * interpreter: it reads the categories of <path>/bots/<name>/aiml/*.aiml and finds the one whose
 * pattern fits a sentence. Pattern words are matched after the same normalization as the input;
 * "_" and "*" stand for one or more words, "_" before an exact word and "*" after it.
 */
package org.alicebot.ab;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Bot {

	static class Category {
		final String[] pattern;
		final Element template;

		Category(String[] pattern, Element template) {
			this.pattern = pattern;
			this.template = template;
		}
	}

	final List<Category> categories = new ArrayList<>();

	public Bot(String name, String path) {
		File[] files = new File(path, "bots/" + name + "/aiml").listFiles((dir, file) -> file.toLowerCase().endsWith(".aiml"));
		if (files == null)
			return;
		Arrays.sort(files);
		for (File file : files) {
			try {
				NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("category");
				for (int i = 0; i < list.getLength(); i++) {
					Element category = (Element) list.item(i);
					String pattern = category.getElementsByTagName("pattern").item(0).getTextContent();
					categories.add(new Category(normalize(pattern, true), (Element) category.getElementsByTagName("template").item(0)));
				}
			} catch (Exception e) {
				System.out.println("AIML file " + file + " could not be read: " + e);
			}
		}
		// More specific patterns first: at the first position where two patterns differ,
		// "_" comes before a word and a word before "*".
		categories.sort(Comparator.comparing(c -> rank(c.pattern)));
	}

	private static String rank(String[] pattern) {
		StringBuilder sb = new StringBuilder();
		for (String word : pattern)
			sb.append(word.equals("_") ? '0' : word.equals("*") ? '2' : '1');
		return sb.append('1').toString();
	}

	/**
	 * Upper case words without punctuation; in patterns "*" and "_" are kept as words.
	 */
	static String[] normalize(String text, boolean isPattern) {
		String cleaned = text.toUpperCase(Locale.GERMAN).replaceAll(isPattern ? "[^\\p{L}\\p{N}*_]+" : "[^\\p{L}\\p{N}]+", " ").trim();
		return cleaned.isEmpty() ? new String[0] : cleaned.split(" ");
	}

	/**
	 * Matches the words against the pattern from the given positions and collects the words that
	 * each wildcard stands for.
	 */
	static boolean match(String[] pattern, int p, String[] words, String[] original, int w, List<String> stars) {
		if (p == pattern.length)
			return w == words.length;
		String token = pattern[p];
		if (token.equals("*") || token.equals("_")) {
			for (int end = w + 1; end <= words.length; end++) {
				stars.add(String.join(" ", Arrays.copyOfRange(original, w, end)));
				if (match(pattern, p + 1, words, original, end, stars))
					return true;
				stars.remove(stars.size() - 1);
			}
			return false;
		}
		return w < words.length && token.equals(words[w]) && match(pattern, p + 1, words, original, w + 1, stars);
	}
}
