/*
 * Plays the world from a new game with key presses, reading world, player and actor fields to
 * check each job: the start, walking, talking, items, fighting, saving, scene changes and the
 * ending. play and talk bring the player onto the map and in front of the elder. dieByTheBeastling
 * is shared by the game-over test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jobs of the world, from "New game" on, played with the keys. */
public class WorldTest {
	/**
	 * These ids are the strings of the elder's first message and of the two lines of the two-sided
	 * dialog.
	 */
	static final int ELDER_EVENT_SHOWN = 0x21FF0105, LEFT_LINE = 0x21FF0106, RIGHT_LINE = 0x21FF0107;

	static void play() throws Exception {
		Phone.toMainMenu();
		Phone.newGame();
	}

	/** Stands below the elder facing up and talks: the message opens. */
	static void talk() throws Exception {
		// Standing at (64, 84) and facing up puts the elder in front of the player, so FIRE opens
		// his message.
		Phone.walkTo(64, 84);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> (Boolean) Phone.get(Phone.world(), "messageActive"));
	}

	@Test
	public void newGameLoadsTheValleyWithTheHud() throws Exception {
		Phone.toMainMenu();
		Phone.press(Phone.FIRE);
		Phone.waitMode(103);
		// loadStep is read once while mode 103 lasts, so it is caught part way, below 9.
		int step = (Short) Phone.get(Phone.world(), "loadStep");
		Phone.waitMode(101);
		assertTrue(step < 9);
		assertEquals((short) 0, Phone.get(Phone.world(), "currentState"));
		Object player = Phone.player();
		assertEquals(64, Phone.x(player));
		assertEquals(112, Phone.y(player));
		assertEquals((short) 3, Phone.get(player, "hits"));
		assertNotNull(Phone.get(Phone.world(), "titleSprite")); // heart
		assertEquals(4, ((Object[]) Phone.get(Phone.world(), "menuSprites")).length); // ability icons
		assertEquals(9, ((Object[]) Phone.get(Phone.world(), "pulseAnims")).length); // counts
	}

	@Test
	public void arrowsWalkAndRocksStop() throws Exception {
		play();
		Phone.walkTo(64, 200);
		// walkTo stops within 4 pixels of the target, so the y check allows 4.
		assertEquals(200, Phone.y(Phone.player()), 4);
		Phone.walkTo(300, 200); // the rock wall of column 8 stands between x 128 and 143
		int x = Phone.x(Phone.player());
		assertTrue("stopped at " + x, x > 100 && x < 128);
	}

	@Test
	public void fireAtTheElderShowsHisMessageAndFirePagesAndClosesIt() throws Exception {
		play();
		talk();
		assertEquals(Phone.string(ELDER_EVENT_SHOWN), Phone.get(Phone.world(), "messageKey"));
		assertTrue((Boolean) Phone.get(Phone.player(), "dead")); // the player waits while it is read
		while ((Boolean) Phone.get(Phone.world(), "messageActive"))
			Phone.press(Phone.FIRE);
	}

	@Test
	public void theTwoSidedDialogShowsEachSpeakerInItsBox() throws Exception {
		play();
		talk();
		while ((Boolean) Phone.get(Phone.world(), "messageActive"))
			Phone.press(Phone.FIRE);
		Phone.waitFor(() -> (Boolean) Phone.get(Phone.world(), "choiceTop"));
		assertEquals(Phone.string(LEFT_LINE), Phone.get(Phone.world(), "choiceTitle"));
		Phone.press(Phone.FIRE);
		// phase turns true when the second speaker's box shows choiceTitle2. The next FIRE clears
		// both flags and frees the player.
		Phone.waitFor(() -> (Boolean) Phone.get(Phone.world(), "phase"));
		assertEquals(Phone.string(RIGHT_LINE), Phone.get(Phone.world(), "choiceTitle2"));
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> !(Boolean) Phone.get(Phone.world(), "phase") && !(Boolean) Phone.get(Phone.world(), "choiceTop"));
		assertFalse((Boolean) Phone.get(Phone.player(), "dead"));
	}

	@Test
	public void theItemInTheChestJoinsTheInventory() throws Exception {
		play();
		Phone.walkTo(128, 112);
		// Touching the chest at (128, 112) adds one to actionCounts[0] and fills slot 0. It also
		// deactivates actor 11.
		Phone.waitFor(() -> ((byte[]) Phone.get(Phone.player(), "actionCounts"))[0] == 1);
		assertEquals(0, ((byte[]) Phone.get(Phone.player(), "actionSlots"))[0]);
		assertFalse((Boolean) Phone.get(Phone.actor(11), "active"));
	}

	@Test
	public void theElderGivesFireZeroCyclesAndAShotKillsTheBeastling() throws Exception {
		play();
		// abilities is the player's own array, so the loops below see it change only if the game
		// writes into it in place.
		boolean[] abilities = (boolean[]) Phone.get(Phone.player(), "actionFlags");
		assertFalse(abilities[0]);
		talk();
		while (!abilities[0])
			Phone.press(Phone.FIRE);
		Phone.walkTo(176, 64); // the chest of the second ability
		Phone.waitFor(() -> abilities[1]);
		Phone.press(Phone.KEY0);
		// KEY0 switches the player's mode between 0 and 1.
		assertEquals(1, Phone.get(Phone.player(), "mode"));
		Phone.press(Phone.KEY0);
		assertEquals(0, Phone.get(Phone.player(), "mode"));

		Object beastling = Phone.actor(13);
		Phone.walkTo(100, 270);
		Phone.walkTo(256, 270); // below it, out of its reach
		Phone.press(Phone.UP);
		// Up to 10 holds of FIRE, 600 ms each, shoot upward until the beastling turns inactive
		// with 0 hits.
		for (int i = 0; i < 10 && (Boolean) Phone.get(beastling, "active"); i++)
			Phone.hold(Phone.FIRE, 600);
		assertFalse("the beastling is gone", (Boolean) Phone.get(beastling, "active"));
		assertEquals((short) 0, Phone.get(beastling, "hits"));
	}

	/** Walks straight at the beastling until the game-over dialog shows. */
	static void dieByTheBeastling() throws Exception {
		Object beastling = Phone.actor(13);
		Phone.walkTo(100, 260); // round the rocks
		long end = System.currentTimeMillis() + 90000;
		while (Phone.screen() != 31 && System.currentTimeMillis() < end) {
			// The beastling moves, so each pass walks to its current position again, for up to 90
			// s or until screen 31 opens.
			Phone.walkTo(Phone.x(beastling), Phone.y(beastling));
			Thread.sleep(200);
		}
		Phone.waitScreen(31);
		// hits is a Short; the casts make this a numeric comparison with 0.
		assertEquals(0, (short) (Short) Phone.get(Phone.player(), "hits"));
		assertEquals(Phone.string(0x21FF02AC).split("\\|")[0], Phone.get(Phone.sprite(), "menuTitle"));
	}

	@Test
	public void theBeastlingHurtsUntilGameOverWhereYesRestartsFromTheSaveAndNoQuits() throws Exception {
		play();
		Phone.walkTo(64, 176); // the save stone
		Phone.waitFor(() -> Phone.recordStoreExists(1));
		dieByTheBeastling();
		// The answer 0x21FF02E9 restarts from store 1, with three hits again and y within 16 of
		// the stone's 176. No after the second death returns to the main menu.
		Phone.choose(Phone.string(0x21FF02E9));
		Phone.waitMode(101);
		assertEquals((short) 3, Phone.get(Phone.player(), "hits"));
		assertEquals(176, Phone.y(Phone.player()), 16);
		dieByTheBeastling();
		Phone.choose(Phone.string(0x21FF02D4));
		Phone.waitScreen(18);
	}

	@Test
	public void theSaveStoneSavesAndContinueRestoresSceneHeartsAndItems() throws Exception {
		play();
		Phone.walkTo(128, 112); // the item
		Phone.walkTo(64, 176); // the save stone
		Phone.waitFor(() -> Phone.recordStoreExists(1));
		Phone.walkTo(100, 250);
		// Leaving through the pause entry 0x21FF02AF and its dialog returns to the main menu. Its
		// first entry is then the one shown when a save exists.
		Phone.pauseAndChoose(0x21FF02AF);
		Phone.waitScreen(31);
		Phone.choose(Phone.string(0x21FF02E9));
		Phone.waitScreen(18);
		assertEquals(Phone.string(0x21FF0295), Phone.selected());
		Phone.newGame();
		Object player = Phone.player();
		assertEquals(64, Phone.x(player), 16); // on the save stone
		assertEquals(176, Phone.y(player), 16);
		assertEquals((short) 3, Phone.get(player, "hits"));
		assertEquals(1, ((byte[]) Phone.get(player, "actionCounts"))[0]);
	}

	@Test
	public void theCaveMouthChangesSceneThroughTheLoadingScreen() throws Exception {
		play();
		Phone.walkTo(100, 300);
		Phone.walkTo(336, 370);
		// DOWN stays held through keyDown until mode 103 begins, then is released. The new scene
		// is state 1, with the player at (64, 352).
		Phone.keyDown(Phone.DOWN);
		Phone.waitMode(103);
		Phone.keyUp(Phone.DOWN);
		Phone.waitMode(101);
		assertEquals((short) 1, Phone.get(Phone.world(), "currentState"));
		assertEquals(64, Phone.x(Phone.player()));
		assertEquals(352, Phone.y(Phone.player()));
	}

	@Test
	public void beatingTheBeastShowsTheEndingAndFiveLeavesIt() throws Exception {
		play();
		talk();
		boolean[] abilities = (boolean[]) Phone.get(Phone.player(), "actionFlags");
		while (!abilities[0])
			Phone.press(Phone.FIRE);
		Phone.walkTo(100, 300);
		Phone.walkTo(336, 370);
		Phone.keyDown(Phone.DOWN);
		Phone.waitFor(() -> (Short) Phone.get(Phone.world(), "currentState") == 1 && Phone.mode() == 101);
		Phone.keyUp(Phone.DOWN);
		Phone.walkTo(192, 240);
		Phone.press(Phone.UP);
		// FIRE is held up to 20 times while the world runs, and leaving mode 101 ends the loop.
		// Mode 104 then shows titleText 0x21FF0109 before 0x21FF0296.
		for (int i = 0; i < 20 && Phone.mode() == 101; i++)
			Phone.hold(Phone.FIRE, 600);
		Phone.waitMode(104);
		assertEquals(Phone.string(0x21FF0109), Phone.get(Phone.world(), "titleText"));
		Phone.waitFor(() -> Phone.string(0x21FF0296).equals(Phone.get(Phone.world(), "titleText")));
		Phone.press(Phone.KEY5);
		Phone.waitScreen(18);
	}
}
