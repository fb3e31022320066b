/*
 * Helpers that print each captured regex group through a subclass-supplied print method, and count
 * digit characters in text.
 */
package tw.com.velrenia.util;

import java.util.regex.Matcher;

public abstract class HelperUtil {

	public void debugDumpMatches(Matcher m) {
		int total = m.groupCount();
		// Starts at 1 to skip group 0, the whole match; m must already hold a successful match, or
		// group throws IllegalStateException.
		for(int i = 1; i <= total; i++) {
			print("group #" + i + " = " + m.group(i));
		}
	}

	public abstract void print(String string);

	public static int countDigits(final CharSequence text) {
		assert text != null;
		final int textLength = text.length();
		int digitCount = 0;
		for(int pos = 0; pos < textLength; pos++) {
			// Character.isDigit also accepts non-ASCII decimal digits, so they count too.
			if(Character.isDigit(text.charAt(pos)))
				digitCount++;
		}
		return digitCount;
	}
}
