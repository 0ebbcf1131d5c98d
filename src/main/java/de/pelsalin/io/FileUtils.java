/*
 * Reads and writes whole files as UTF-8 text by path string, and turns each IOException into an
 * UncheckedIOException so callers need no throws clause.
 */
package de.pelsalin.io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileUtils {

	/**
	 * Writes the text as UTF-8 and makes the missing folders on the way.
	 */
	public static void WriteAllText(String path, String text) {
		try {
			Path p = Paths.get(path);
			// A bare file name has no parent, so no folders are created then.
			if (p.getParent() != null)
				Files.createDirectories(p.getParent());
			Files.write(p, text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String ReadAllText(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
