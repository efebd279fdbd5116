/*
 * Exercises the card screen after a full start. Before each test the network is WiFi, a DataServer
 * serves the sample, the splash is launched with permissions allowed and the download settled, and
 * the splash picture is tapped so a scanner request is pending. Cards are opened either by
 * scanning a picture from stubs/scans and starting the screen the splash launches, or by starting
 * MainActivity directly with a code extra. The assertions cover texts, visibility and styling, the
 * recording handed to the shadowed MediaPlayer, the translation menu and the scan button's flows.
 */
package com.elnefen.smartfiszki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.elnefen.smartfiszki.smpak.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import stubs.DataServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private DataServer server;
	private Activity splash;
	/**
	 * Filled by the shadow's create listener, so it holds the last MediaPlayer the app created.
	 */
	private MediaPlayer player;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer(true);
		// Registered before the launch so that a player created at any later step is captured.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		Host.network(ConnectivityManager.TYPE_WIFI);
		splash = Host.launch();
		Host.answerPermissions(splash, true);
		Host.settle();
		// This tap starts the scanner request that openCard's scan later answers.
		splash.findViewById(R.id.ImgSplash).performClick();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Scans the picture from the splash and opens the card screen it starts. */
	private Activity openCard(String picture) throws Exception {
		// Answers the scanner request that the tap in setUp started.
		Host.scan(splash, "stubs/scans/" + picture);
		Activity card = Host.next(splash);
		Host.settle();
		return card;
	}

	/** Opens the card screen for the code, as the splash does with a scan. */
	private Activity openCode(String code) throws Exception {
		Activity card = Host.start(new Intent(splash, MainActivity.class).putExtra("code", code));
		Host.settle();
		return card;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void pageCodeShowsItsCard() throws Exception {
		Activity card = openCard("page1.png");
		TextView bar = card.findViewById(R.id.color_bar);
		assertEquals(MyApp.getApp().getTitle(), bar.getText().toString());
		assertEquals(Utils.getChapterColor(1), ((ColorDrawable) bar.getBackground()).getColor());
		assertEquals("apple", text(card, R.id.txtWord));
		assertEquals("jabłko", text(card, R.id.txtTranslation));
		// The translation starts hidden on the first card.
		assertEquals(View.GONE, card.findViewById(R.id.txtTranslation).getVisibility());
		Spanned sentence = (Spanned) ((TextView) card.findViewById(R.id.txtDescription)).getText();
		// Takes the first StyleSpan found; the word in brackets in the sentence is expected to
		// come out bold.
		StyleSpan bold = sentence.getSpans(0, sentence.length(), StyleSpan.class)[0];
		assertEquals(Typeface.BOLD, bold.getStyle());
		assertEquals("apple", sentence.subSequence(sentence.getSpanStart(bold), sentence.getSpanEnd(bold)).toString());
		assertEquals(View.VISIBLE, card.findViewById(R.id.img).getVisibility());
		assertNotNull(((android.widget.ImageView) card.findViewById(R.id.img)).getDrawable());
	}

	@Test
	public void badCodeShowsTheBoxWhoseOkOpensTheScanner() throws Exception {
		Activity card = openCard("other_lang.png");
		assertEquals(card.getString(R.string.error_code_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The box starts no scanner by itself; only its OK button does.
		assertNull(Host.scanner(card));
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertNotNull(Host.scanner(card));
	}

	@Test
	public void tapsPlayTheRecordingsAndAFailureShowsTheBox() throws Exception {
		// Media info with a 1000 ms duration lets the shadowed player load and play; the null info
		// set below makes loading fail, which the app reports with the box.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Activity card = openCard("page1.png");
		card.findViewById(R.id.lWord).performClick();
		assertPlaying("stubs/content/words/w1.wav");
		card.findViewById(R.id.lDescription).performClick();
		assertPlaying("stubs/content/sentences/s1.wav");

		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		card.findViewById(R.id.lWord).performClick();
		assertEquals(card.getString(R.string.error_unpack_mp3_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private void assertPlaying(String recording) throws Exception {
		assertTrue(player.isPlaying());
		byte[] expected = Files.readAllBytes(new File(recording).toPath());
		File played = null;
		// Looks for the temp file whose path is the player's data source, which is the extracted
		// copy of the recording.
		for (File file : Storage.getTempDir().listFiles()) {
			if (DataSource.toDataSource(file.getAbsolutePath()).equals(shadowOf(player).getDataSource())) {
				played = file;
			}
		}
		// The played file must equal the source recording byte for byte, so extraction kept it
		// whole.
		assertArrayEquals(expected, Files.readAllBytes(played.toPath()));
	}

	@Test
	public void menuFlipsTheTranslationAndTheChoiceIsKept() throws Exception {
		Activity card = openCard("page1.png");
		assertNotNull(card.getWindow().getDecorView().findViewById(R.id.menu_translation));
		shadowOf(card).clickMenuItem(R.id.menu_translation);
		assertEquals(View.VISIBLE, card.findViewById(R.id.txtTranslation).getVisibility());

		// A new card screen opened after the toggle shows the translation straight away, so the
		// choice outlives the activity.
		Activity later = openCode("fiszki_en_fce_3");
		assertEquals(View.VISIBLE, later.findViewById(R.id.txtTranslation).getVisibility());
		// Page 3's card has no picture, so its image view is hidden.
		assertEquals(View.GONE, later.findViewById(R.id.img).getVisibility());
		shadowOf(later).clickMenuItem(R.id.menu_translation);
		assertEquals(View.GONE, later.findViewById(R.id.txtTranslation).getVisibility());

		Activity noTranslation = openCode("fiszki_en_fce_2");
		// A card without a translation gets no translation menu item at all.
		assertNull(noTranslation.getWindow().getDecorView().findViewById(R.id.menu_translation));
	}

	@Test
	public void scanButtonLoadsTheNextCardAndBackOpensTheScanner() throws Exception {
		Activity card = openCode("fiszki_en_fce_3");
		// bScan starts a scanner request on the card itself; answering it reloads this same
		// activity instead of opening a new one.
		card.findViewById(R.id.bScan).performClick();
		Host.scan(card, "stubs/scans/page2.png");
		Host.settle();
		assertEquals("to borrow", text(card, R.id.txtWord));
		// Page 3 has no picture and page 2 no translation.
		assertEquals(View.VISIBLE, card.findViewById(R.id.img).getVisibility());
		assertNull(card.getWindow().getDecorView().findViewById(R.id.menu_translation));

		// Back on a card opens the scanner rather than closing the card.
		card.onBackPressed();
		Host.scan(card, "stubs/scans/other_lang.png");
		// An unknown code keeps the card open and shows the not-found box.
		assertEquals(card.getString(R.string.error_code_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		card.findViewById(R.id.bScan).performClick();
		// A picture with no readable code gives a scan result that closes the card.
		Host.scan(card, "stubs/content/images/p1.png");
		assertTrue(card.isFinishing());
	}
}
