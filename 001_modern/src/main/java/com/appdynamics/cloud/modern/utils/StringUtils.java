package com.appdynamics.cloud.modern.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

/**
 * String and file helpers. Split and replace take their separator and target literally, not as
 * regular expressions.
 */
public class StringUtils {

	public static String[] split(String str, String separator) {
		// Quoting makes "." or "|" split literally, so split("a.b", ".") gives ["a", "b"].
		// Trailing empty strings are dropped, so "a,b," with "," gives two items.
		return str.split(Pattern.quote(separator));
	}

	public static String replaceAll(String str, String target, String replacement) {
		// String.replace swaps every occurrence, matching the target literally.
		return str.replace(target, replacement);
	}

	public static String getFileAsString(String filePath) throws Throwable {
		return new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8);
	}

	public static String[] getFileAsArrayOfLines(String filePath) throws Throwable {
		return Files.readAllLines(new File(filePath).toPath(), StandardCharsets.UTF_8).toArray(new String[0]);
	}

	public static InputStream getFileAsStream(String filePath) throws Throwable {
		// The caller must close this stream.
		return new FileInputStream(filePath);
	}

	/**
	 * Writes the string to the file, replacing it, and makes the parent folders that are missing.
	 */
	public static void saveStringAsFile(String filePath, String str) throws Throwable {
		// Making the path absolute gives even a bare file name a parent, so getParentFile is not
		// null.
		File file = new File(filePath).getAbsoluteFile();
		file.getParentFile().mkdirs();
		// With no options, Files.write creates the file or truncates an existing one.
		Files.write(file.toPath(), str.getBytes(StandardCharsets.UTF_8));
	}

}
