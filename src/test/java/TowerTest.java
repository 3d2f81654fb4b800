/*
 * Takes a new game to the tower door, waits for scene state 2 with sceneType 3, then drives the
 * map viewer and the battle chooser with keys. The chooser test plays one timed battle and checks
 * bestScores in memory. It then saves at the stone and continues from the main menu to see the
 * score come back from the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tower (a type-3 map): the map viewer, and the battle chooser with its info panel and timed battles. */
public class TowerTest {
	static void toTheTower() throws Exception {
		Phone.toMainMenu();
		Phone.newGame();
		Phone.walkTo(336, 48); // the tower door
		// Walking onto the door changes the scene, so the wait needs both the new state and the
		// running mode, not the position alone.
		Phone.waitFor(() -> (Short) Phone.get(Phone.world(), "currentState") == 2 && Phone.mode() == 101);
		assertEquals((short) 3, Phone.get(Phone.world(), "sceneType"));
	}

	static boolean panelOpen() throws Exception {
		// inputEnabled is read as whether the chooser's info panel is open.
		return (Boolean) Phone.get(Phone.world(), "inputEnabled");
	}

	@Test
	public void theMapViewerOpensScrollsWithinThePictureAndFireClosesIt() throws Exception {
		toTheTower();
		Phone.walkTo(64, 200);
		Phone.waitFor(() -> (Boolean) Phone.get(Phone.world(), "cameraLocked"));
		// Once cameraLocked is set, DOWN and UP move cameraTargetY. 3000 ms of DOWN reaches the
		// bottom, and 1000 ms more must leave it unchanged.
		int start = (Integer) Phone.get(Phone.world(), "cameraTargetY");
		Phone.hold(Phone.DOWN, 3000);
		int bottom = (Integer) Phone.get(Phone.world(), "cameraTargetY");
		Phone.hold(Phone.DOWN, 1000);
		assertEquals("stops at the picture's edge", bottom, Phone.get(Phone.world(), "cameraTargetY"));
		assertTrue(bottom > start);
		Phone.hold(Phone.UP, 500);
		assertTrue((Integer) Phone.get(Phone.world(), "cameraTargetY") < bottom);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> !(Boolean) Phone.get(Phone.world(), "cameraLocked"));
		assertFalse((Boolean) Phone.get(Phone.player(), "dead"));
	}

	@Test
	public void theChooserRunsATimedBattleAndKeepsTheBestScoreInThePanelAndTheSave() throws Exception {
		toTheTower();
		Phone.walkTo(128, 112); // the field pass
		Phone.walkTo(160, 112); // the marsh pass
		Phone.walkTo(216, 112);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.string(0x21FF01C7).concat(" ").concat(Phone.string(0x21FF01CA)).equals(Phone.get(Phone.world(), "choiceTitle")));
		Phone.press(Phone.FIRE);
		Phone.waitFor(TowerTest::panelOpen);
		Phone.press(Phone.DOWN); // the second row leaves
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> !panelOpen());
		Phone.press(Phone.FIRE); // the second pass
		Phone.press(Phone.FIRE);
		Phone.waitFor(TowerTest::panelOpen);
		// After the second pass two players are counted, and RIGHT then LEFT step battleIndex to 1
		// and back to 0.
		assertEquals((byte) 2, Phone.get(Phone.world(), "playerCount"));
		Phone.press(Phone.RIGHT);
		assertEquals((byte) 1, Phone.get(Phone.world(), "battleIndex"));
		Phone.press(Phone.LEFT);
		assertEquals((byte) 0, Phone.get(Phone.world(), "battleIndex"));

		Phone.press(Phone.FIRE); // start
		Phone.waitFor(() -> (Integer) Phone.get(Phone.world(), "mode") == 1);
		int left = (Integer) Phone.get(Phone.world(), "timeLeft");
		Thread.sleep(2000);
		// After a 2000 ms sleep, timeLeft must have fallen by more than 1000, so the clock runs
		// while mode is 1. The loop below then waits up to 70 s for the battle to end.
		assertTrue((Integer) Phone.get(Phone.world(), "timeLeft") < left - 1000);
		long end = System.currentTimeMillis() + 70000;
		while ((Integer) Phone.get(Phone.world(), "mode") == 1 && System.currentTimeMillis() < end)
			Thread.sleep(200);
		byte score = (Byte) Phone.get(Phone.world(), "battleScore");
		assertTrue("beastlings defeated: " + score, score > 0);
		Phone.waitFor(() -> (Boolean) Phone.get(Phone.world(), "choiceTop")); // the result
		// The score lands in bestScores at index 0, the battleIndex chosen before the start.
		assertEquals(score, ((byte[]) Phone.get(Phone.world(), "bestScores"))[0]);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitFor(TowerTest::panelOpen); // the panel shows the best score again
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> !panelOpen());

		Phone.walkTo(100, 300); // past the map viewer's spot
		Phone.walkTo(64, 312); // below the save point: the step up still ends inside its box (y 292 to 324)
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.recordStoreExists(1) && (Boolean) Phone.get(Phone.world(), "messageActive"));
		while ((Boolean) Phone.get(Phone.world(), "messageActive"))
			Phone.press(Phone.FIRE);
		Phone.pauseAndChoose(0x21FF02AF);
		Phone.waitScreen(31);
		Phone.choose(Phone.string(0x21FF02E9));
		Phone.waitScreen(18);
		// Continuing loads the save written at the stone, so the tower state and the best score
		// both come back from store 1.
		Phone.newGame(); // Continue
		assertEquals((short) 2, Phone.get(Phone.world(), "currentState"));
		assertEquals(score, ((byte[]) Phone.get(Phone.world(), "bestScores"))[0]);
	}
}
