/*
 * Checks Utils' plain helpers without an Android runtime: extensions and base names, including a
 * name that is only an extension or ends in a dot, joining paths with one slash whether or not the
 * first part ends in one, turning a bracketed word into bold tags, and chapter colours, where 16
 * falls back to red.
 */
package com.elnefen.smartfiszki;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void pathAndNameRules() {
		assertEquals("jpg", Utils.getExtension("/data/images/test.jpg"));
		assertEquals("notes", Utils.getFileNameWithoutExtension("/data/notes.txt"));
		assertEquals("", Utils.getFileNameWithoutExtension("/data/.cfg"));
		assertEquals("", Utils.getFileNameWithoutExtension("/data/notes."));
		assertEquals("a/b", Utils.pathCombine("a", "b"));
		assertEquals("a/b", Utils.pathCombine("a/", "b"));
	}

	@Test
	public void sentenceAndChapterRules() {
		assertEquals("An <b>apple</b> a day", Utils.format("An [apple] a day"));
		assertEquals(Color.rgb(232, 101, 33), Utils.getChapterColor(1));
		assertEquals(Color.rgb(255, 243, 0), Utils.getChapterColor(15));
		assertEquals(Color.RED, Utils.getChapterColor(16));
	}
}
