/*
 * Loads one row of the phrases table, chosen by id, into a MainModel. It uses the shared DbFile
 * connection, which it takes when a DataBase is constructed.
 */
package com.elnefen.smartfiszki.db;

import android.database.Cursor;

public class DataBase {
	protected DbFile db = null;

	public DataBase() {
		// This is null when DbFile.init has not run or found no database file, and getData then
		// fails on its first query.
		db = DbFile.getInstance();

	}

	public class MainModel {
		public String recWord;
		public String recSentence;
		public String word;
		public String translation;
		public String sentence;
		public String photo;
		public int chapter;
		public String title;
		public String comment;
	}

	public MainModel getData(int id) {
		Cursor c = db.rawSQL("SELECT id, rec_word, rec_sentence, word, word_translation, sentence, photo, chapter FROM phrases WHERE id=? ",	new String[] { Integer.toString(id) });
		MainModel ret = null;
		// Only an exact single match fills the model. Zero rows, or more than one, give null.
		if (c.getCount() == 1) {
			c.moveToFirst();
			ret = new MainModel();

			ret.recWord = c.getString(1);
			ret.recSentence = c.getString(2);
			ret.word = c.getString(3);
			ret.translation = c.getString(4);
			ret.sentence = c.getString(5);
			ret.photo = c.getString(6);
			ret.chapter = c.getInt(7);

			ret.title = null;
			ret.comment = null;
		}
		c.close();
		return ret;
	}
}
