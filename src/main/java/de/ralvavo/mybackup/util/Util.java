/*
 * Escapes a CSV field by doubling each double quote; adds no enclosing quotes.
 */
package de.ralvavo.mybackup.util;

public class Util {
	public static String quoteForCSV(String input) {
		return input.replaceAll("\"", "\"\"");
	}
}
