/*
 * Starts the MIDlet with application properties that turn on the trial, the upsell or the cheats,
 * and checks what each adds to the menus and the game. Tests that leave the MIDlet end through
 * endsHandingOver, which waits for the URL to arrive in Phone.requests after the MIDlet is
 * replaced.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The variants the application properties turn on: the trial, the upsell and the cheats. */
public class VariantTest {
	static final String DEMO = "Glu-Demo-Enabled: true", URL = "Glu-Demo-URL: http://localhost/buy";

	static void endsHandingOver(String url) throws Exception {
		// The current MIDlet is kept so the wait can see it replaced once the answer 0x21FF02E9 is
		// given. The URL is read from the emulator messages that Phone listens to.
		Object dragon = MIDletBridge.getCurrentMIDlet();
		Phone.choose(Phone.string(0x21FF02E9));
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != dragon);
		Phone.waitFor(() -> Phone.requests.contains(url));
	}

	@Test
	public void theTrialCountsPlaysAndWhenUsedUpOffersTheUpgradeThatHandsOverTheUrl() throws Exception {
		Phone.toMainMenu(DEMO, URL, "Glu-Demo-Play-Limit: 1");
		assertTrue(Arrays.asList(Phone.entries()).containsAll(Arrays.asList(Phone.string(0x21FF02DB), Phone.string(0x21FF02E7))));
		Phone.choose(Phone.string(0x21FF02E7));
		Phone.waitScreen(32); // what the demo is
		Phone.press(Phone.FIRE);
		Phone.waitMode(101);
		// The play writes store 2. With a play limit of 1, the first byte of record 1 in it is 0
		// after this play.
		Phone.waitFor(() -> Phone.recordStoreExists(2));
		assertEquals(0, ((byte[]) Phone.call(Phone.sprite(), "readRecord", 2, 1))[0]);

		// restart keeps store 2, so the same limit now leads to screen 34 and then the dialog
		// titled 0x21FF02EF.
		Phone.restart(DEMO, URL, "Glu-Demo-Play-Limit: 1");
		Phone.waitScreen(31);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(18);
		Phone.choose(Phone.string(0x21FF02E7));
		Phone.waitScreen(34); // expired
		Phone.press(Phone.FIRE);
		Phone.waitScreen(31);
		assertEquals(Phone.string(0x21FF02EF), Phone.get(Phone.sprite(), "menuTitle"));
		endsHandingOver("http://localhost/buy");
	}

	@Test
	public void theTrialStopsPlayAtItsTimeLimitAndPastItsLastLevel() throws Exception {
		Phone.toMainMenu(DEMO, URL, "Glu-Demo-Time-Limit: 3000");
		Phone.choose(Phone.string(0x21FF02E7));
		Phone.waitScreen(32);
		Phone.press(Phone.FIRE);
		Phone.waitMode(101);
		// With a time limit of 3000, screen 34 opens during play without any key.
		Phone.waitScreen(34);

		// start, not restart, wipes the stores, so nothing the first part wrote carries into this
		// trial.
		Phone.start(DEMO, URL, "Glu-Demo-Game-Limit: 1");
		Phone.waitScreen(31);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(18);
		Phone.choose(Phone.string(0x21FF02E7));
		Phone.waitScreen(32);
		Phone.press(Phone.FIRE);
		Phone.waitMode(101);
		Phone.walkTo(336, 48); // the tower, level 2
		Phone.waitScreen(34);
		assertEquals((short) 0, Phone.get(Phone.world(), "currentState"));
	}

	@Test
	public void theUpsellShowsItsUrlOrAsksAndHandsItOver() throws Exception {
		Phone.toMainMenu("Glu-Upsell-Enabled: true", "Glu-Upsell-URL: http://localhost/more");
		Phone.choose(Phone.string(0x21FF02DF));
		// Without a wap type, the upsell opens screen 36 and shows the URL. With the wap type
		// property set to 2, it asks in screen 31 and hands the URL over.
		Phone.waitScreen(36);
		String text = new String(((char[][]) Phone.get(Phone.sprite(), "textLines"))[0]);
		assertTrue(text, text.contains("http://localhost/more"));

		Phone.start("Glu-Upsell-Enabled: true", "Glu-Upsell-URL: http://localhost/more", "Glu-Wap-Type: 2");
		Phone.waitScreen(31);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(18);
		Phone.choose(Phone.string(0x21FF02DF));
		Phone.waitScreen(31);
		assertEquals(Phone.string(0x21FF02BD).split("\\|")[0], Phone.get(Phone.sprite(), "menuTitle"));
		endsHandingOver("http://localhost/more");
	}

	@Test
	public void cheatsToggleTheOverlayPickTheLevelActInGameAndTagTheAbout() throws Exception {
		Phone.toMainMenu("Glu-Cheats-Enable: true");
		Phone.choose(Phone.string(0x21FF02D2));
		Phone.waitScreen(27);
		assertTrue(new String(((char[][]) Phone.get(Phone.sprite(), "textLines"))[0]).contains("DRAGON_20100211"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitScreen(18);
		Phone.press(Phone.STAR);
		// STAR on the main menu sets showDebug, and five HASH presses bring debugLevel to 5.
		assertTrue((Boolean) Phone.get(Phone.sprite(), "showDebug"));
		for (int i = 0; i < 5; i++)
			Phone.press(Phone.HASH);
		assertEquals(5, Phone.get(Phone.sprite(), "debugLevel"));
		Phone.choose(Phone.string(0x21FF02AD));
		Phone.waitFor(() -> Phone.mode() == 101 && (Short) Phone.get(Phone.world(), "currentState") == 2); // level 5: the tower
		Phone.press(Phone.STAR);
		assertTrue((Boolean) Phone.get(Phone.world(), "showBoxes")); // unit boxes shown
		Phone.press(Phone.HASH);
		assertTrue((Boolean) Phone.get(Phone.world(), "noClip")); // walking through rocks
		// KEY0 + 7 is 55, the key code of the 7 key, and it must turn on all four entries of
		// actionFlags.
		Phone.press(Phone.KEY0 + 7);
		boolean[] abilities = (boolean[]) Phone.get(Phone.player(), "actionFlags");
		assertTrue(abilities[0] && abilities[1] && abilities[2] && abilities[3]);
		assertFalse((Boolean) Phone.get(Phone.sprite(), "showDebug"));
	}
}
