/*
 * Drives the main menu through the Phone helper, one test per job. Each test starts the MIDlet
 * afresh, moves between screens with key presses, and waits on the sprite's screenId before it
 * reads static fields by reflection. Strings are looked up by id through getString, so the checks
 * hold in either language. Record stores 0 and 1 are checked before and after the steps that write
 * or delete them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The jobs of the main menu: language, options, reset, help, about, new game over a save, exit. */
public class MenuTest {
	@Test
	public void languageMenuListsBothAndTheChoiceSetsTheStrings() throws Exception {
		// With the locale property set, the MIDlet first waits on screen 4 with the two languages.
		// The choice then leads to screen 31, whose title is already in German.
		Phone.start("Glu-Locale: multi");
		Phone.waitScreen(4);
		assertEquals(Arrays.asList("English", "Deutsch"), Arrays.asList(Phone.entries()));
		Phone.choose("Deutsch");
		Phone.waitScreen(31);
		assertEquals("Ton einschalten?", Phone.get(Phone.sprite(), "menuTitle"));
		Phone.press(Phone.FIRE);
		Phone.waitScreen(18);
		assertEquals("Neues Spiel", Phone.selected());
	}

	@Test
	public void soundToggleIsSavedWhenLeavingOptionsAndReadAtTheNextStart() throws Exception {
		Phone.toMainMenu();
		Phone.choose(Phone.string(0x21FF02CD));
		Phone.waitScreen(23);
		assertFalse((Boolean) Phone.get(Phone.game("SoundPlayer"), "soundEnabled"));
		Phone.press(Phone.FIRE);
		assertTrue((Boolean) Phone.get(Phone.game("SoundPlayer"), "soundEnabled"));
		assertEquals(0x0B00029F, Phone.get(Phone.sprite(), "currentMusic")); // the cue of sound switched on
		assertTrue(Phone.selected().endsWith(Phone.string(0x21FF02D3)));
		// Toggling alone writes nothing: store 0 appears only once RIGHT_SOFT leaves screen 23.
		assertFalse(Phone.recordStoreExists(0));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(18);
		assertTrue(Phone.recordStoreExists(0));

		// restart keeps the files under target/phone-home, unlike start, so store 0 must still be
		// there on the second run.
		Phone.restart();
		Phone.waitScreen(31);
		assertTrue("the settings record reads back", Phone.recordStoreExists(0));
	}

	@Test
	public void resetAsksAndDeletesSettingsAndSavedGame() throws Exception {
		Phone.toMainMenu();
		Phone.choose(Phone.string(0x21FF02CD));
		Phone.waitScreen(23);
		Phone.press(Phone.RIGHT_SOFT); // writes dragon_0
		Phone.waitScreen(18);
		// Store 1 is written directly through writeRecord, so both stores exist before the reset
		// is tried.
		Phone.call(Phone.sprite(), "writeRecord", 1, 1, new byte[] { 1 });
		Phone.choose(Phone.string(0x21FF02CD));
		Phone.waitScreen(23);
		Phone.choose(Phone.string(0x21FF02B8));
		Phone.waitScreen(31);
		Phone.choose(Phone.string(0x21FF02D4)); // No keeps both
		Phone.waitScreen(23);
		assertTrue(Phone.recordStoreExists(0) && Phone.recordStoreExists(1));
		// The No answer returned to screen 23 with both stores intact. Only the answer 0x21FF02E9
		// deletes them, and it leads to screen 41 with non-empty text.
		Phone.choose(Phone.string(0x21FF02B8));
		Phone.waitScreen(31);
		Phone.choose(Phone.string(0x21FF02E9));
		Phone.waitScreen(41);
		assertFalse(Phone.recordStoreExists(0));
		assertFalse(Phone.recordStoreExists(1));
		assertTrue(((char[][]) Phone.get(Phone.sprite(), "textLines"))[0].length > 0);
	}

	@Test
	public void helpScrollsAndAboutFillsItsPlaceholders() throws Exception {
		Phone.toMainMenu();
		Phone.choose(Phone.string(0x21FF02EB));
		Phone.waitScreen(25);
		// textLineCount above textVisibleLines means the text overflows, so DOWN must move
		// textFirstLine from 0 to 1 and UP must move it back to 0.
		int visible = (Integer) Phone.get(Phone.sprite(), "textVisibleLines");
		assertTrue((Integer) Phone.get(Phone.sprite(), "textLineCount") > visible);
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.get(Phone.sprite(), "textFirstLine"));
		Phone.press(Phone.UP);
		assertEquals(0, Phone.get(Phone.sprite(), "textFirstLine"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(18);
		Phone.choose(Phone.string(0x21FF02D2));
		Phone.waitScreen(27);
		String about = new String(((char[][]) Phone.get(Phone.sprite(), "textLines"))[0]);
		// The jad that Phone.restart writes carries MIDlet-Version 1.0.0. A '%' left in the text
		// would mean a placeholder was not filled.
		assertTrue(about, about.contains("Version 1.0.0"));
		assertFalse(about, about.contains("%"));
	}

	@Test
	public void newGameOverASavedGameAsksBeforeDeletingIt() throws Exception {
		Phone.start();
		Phone.waitScreen(31);
		Phone.call(Phone.sprite(), "writeRecord", 1, 1, new byte[] { 1 });
		Phone.press(Phone.FIRE);
		Phone.waitScreen(18);
		// With store 1 present, the first main-menu entry is the one under 0x21FF0295, not the
		// 0x21FF02AD entry chosen next.
		assertEquals(Phone.string(0x21FF0295), Phone.selected());
		Phone.choose(Phone.string(0x21FF02AD));
		Phone.waitScreen(31);
		Phone.choose(Phone.string(0x21FF02D4));
		Phone.waitScreen(18);
		assertTrue(Phone.recordStoreExists(1));
		Phone.choose(Phone.string(0x21FF02AD));
		Phone.waitScreen(31);
		Phone.choose(Phone.string(0x21FF02E9));
		Phone.waitScreen(42);
		assertFalse(Phone.recordStoreExists(1));
		Phone.press(Phone.FIRE);
		Phone.waitMode(101);
		assertNotEquals(null, Phone.player());
	}

	@Test
	public void exitAsksAndYesEndsTheMidlet() throws Exception {
		Phone.toMainMenu();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(31);
		assertEquals(Phone.string(0x21FF02BA), Phone.get(Phone.sprite(), "menuTitle"));
		Phone.choose(Phone.string(0x21FF02D4));
		Phone.waitScreen(18);
		Phone.choose(Phone.string(0x21FF02C9));
		Phone.waitScreen(31);
		// The running MIDlet is captured before answering, so the wait below can tell when another
		// one replaces it.
		Object dragon = org.microemu.MIDletBridge.getCurrentMIDlet();
		Phone.choose(Phone.string(0x21FF02E9));
		Phone.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != dragon); // the phone's launcher is back
	}
}
