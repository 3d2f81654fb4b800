/*
 * Follows start-up after answering Yes to the sound prompt. It records each distinct screen id
 * until the main menu, then checks their order, the music and the first entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Start: "..." -> sound prompt -> logo -> splash -> title -> intro -> main menu with its music. */
public class StartTest {
	@Test
	public void startsThroughLogoSplashTitleAndIntroToTheMainMenu() throws Exception {
		Phone.start();
		Phone.waitScreen(31);
		assertEquals(Phone.string(0x21FF02CB), Phone.get(Phone.sprite(), "menuTitle"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // Yes: sound on
		List<Integer> seen = new ArrayList<Integer>();
		long end = System.currentTimeMillis() + 20000;
		while (Phone.screen() != 18 && System.currentTimeMillis() < end) {
			// Only changes are recorded, so many polls on one screen add it once. For example,
			// [31, 9, 12, 15, 14, 17, 18] matches the pattern below, and extra ids between those
			// are allowed.
			if (seen.isEmpty() || seen.get(seen.size() - 1) != Phone.screen())
				seen.add(Phone.screen());
			Thread.sleep(20);
		}
		seen.add(Phone.screen());
		String order = seen.toString();
		assertTrue(order, order.matches(".*\\b9\\b.*\\b12\\b.*\\b15\\b.*\\b14\\b.*\\b17\\b.*\\b18\\]"));
		assertEquals(0x0B0002A5, Phone.get(Phone.sprite(), "currentMusic"));
		assertEquals(Phone.string(0x21FF02AD), Phone.selected());
	}
}
