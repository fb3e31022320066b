/*
 * Stand-in for the Cyberon TTS engine's Java API (com.cyberon.engine), which can't be had here.
 * It keeps the language it is given; nothing else.
 */
package com.cyberon.engine;

public class TTSUtil {
	private static short sLanguage = 0;

	public static void specifyLanguage(short language) {
		sLanguage = language;
	}
}
