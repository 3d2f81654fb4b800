/*
 * Checks the pause menu from inside the world. openedFrom runs a given pause action after a new
 * game, expects the six entries in order, and resumes with the first. The other tests reach
 * options, help and the hint through pauseAndChoose, or restart from a save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause menu: opened by the right soft key or by the phone pausing the MIDlet. */
public class PauseTest {
	/**
	 * The pause action is a Runnable, so each caller wraps its checked exceptions in a
	 * RuntimeException.
	 */
	static void openedFrom(Runnable pause) throws Exception {
		Phone.toMainMenu();
		Phone.newGame();
		pause.run();
		Phone.waitScreen(30);
		assertEquals(Arrays.asList(Phone.string(0x21FF02D9), Phone.string(0x21FF02D1), Phone.string(0x21FF02CD),
				Phone.string(0x21FF02EB), Phone.string(0x21FF014B), Phone.string(0x21FF02AF)), Arrays.asList(Phone.entries()));
		Phone.choose(Phone.string(0x21FF02D9));
		Phone.waitFor(() -> !(Boolean) Phone.get(Phone.sprite(), "menuVisible"));
		assertEquals(101, Phone.mode());
	}

	@Test
	public void theRightSoftKeyPausesAndResumeGoesBack() throws Exception {
		openedFrom(() -> {
			try {
				Phone.press(Phone.RIGHT_SOFT);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void pauseAppAndHideNotifyOpenThePauseMenu() throws Exception {
		openedFrom(() -> {
			try {
				MIDletBridge.getMIDletAccess().pauseApp();
				// After pauseApp and then startApp, the MIDlet must show the pause menu rather
				// than the world.
				MIDletBridge.getMIDletAccess().startApp();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Object canvas = Phone.get(Phone.sprite(), "canvas");
		// After the resume above, hideNotify then showNotify on the canvas field must open the
		// pause menu again.
		Phone.call(canvas, "hideNotify");
		Phone.call(canvas, "showNotify");
		Phone.waitScreen(30);
	}

	@Test
	public void optionsHaveNoResetAndControlsShowTheHint() throws Exception {
		Phone.toMainMenu();
		Phone.newGame();
		Phone.pauseAndChoose(0x21FF02CD);
		Phone.waitScreen(23);
		// The entry 0x21FF02B8, which MenuTest picks from the options reached through the main
		// menu, is absent here.
		assertFalse(Arrays.asList(Phone.entries()).contains(Phone.string(0x21FF02B8)));
		Phone.pauseAndChoose(0x21FF02EB);
		Phone.waitScreen(25);
		Phone.pauseAndChoose(0x21FF014B);
		Phone.waitScreen(26);
		assertEquals(Phone.string(0x21FF014C), Phone.get(Phone.world(), "messageKey"));
		// FIRE pages the hint message until screen 26 closes, and the pause menu then returns.
		while (Phone.screen() == 26)
			Phone.press(Phone.FIRE);
		Phone.waitScreen(30);
		assertFalse((Boolean) Phone.get(Phone.world(), "messageActive"));
	}

	@Test
	public void restartAsksThenGoesBackToTheSave() throws Exception {
		Phone.toMainMenu();
		Phone.newGame();
		Phone.walkTo(64, 176); // the save stone
		Phone.waitFor(() -> Phone.recordStoreExists(1));
		Phone.walkTo(100, 260);
		Phone.pauseAndChoose(0x21FF02D1);
		Phone.waitScreen(31);
		// The dialog title is the part of the string before the first '|', the same title
		// WorldTest expects at game over.
		assertEquals(Phone.string(0x21FF02AC).split("\\|")[0], Phone.get(Phone.sprite(), "menuTitle"));
		Phone.choose(Phone.string(0x21FF02E9));
		Phone.waitFor(() -> Phone.mode() == 101 && Phone.y(Phone.player()) < 200);
		assertEquals(176, Phone.y(Phone.player()), 16);
		assertTrue((Boolean) Phone.get(Phone.player(), "active"));
	}
}
