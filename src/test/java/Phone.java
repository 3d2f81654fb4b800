import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;

/**
 * Runs DRAGON in MicroEmulator's headless phone, as the emulator loads it:
 * keys go to the display, and the game's classes are read through the
 * MIDlet's own class loader. Record stores are files under target/phone-home,
 * so a second start in the same JVM reads what the first one wrote.
 */
public class Phone {
	/**
	 * Number, star and hash keys are sent as their character codes (KEY0 + 7 is '7'); arrows, fire
	 * and the soft keys as negative codes.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY0 = 48,
			KEY5 = 53, STAR = 42, HASH = 35;

	/**
	 * Set by every restart; null until the first start, so game() fails before it.
	 */
	static ClassLoader loader;

	/** What the MIDlet handed to the phone with platformRequest. */
	public static final java.util.List<String> requests = new java.util.Vector<String>();

	static {
		// The emulator reports a platformRequest as a message; the text after "URL: " (five
		// characters) is kept.
		org.microemu.app.ui.Message.addListener((level, title, text, e) -> {
			if (text != null && text.contains("URL: "))
				requests.add(text.substring(text.indexOf("URL: ") + 5));
		});
	}

	/** Starts the MIDlet with no record stores and the given application properties ("Name: value" lines). */
	public static void start(String... properties) throws Exception {
		File home = new File("target/phone-home");
		System.setProperty("user.home", home.getAbsolutePath());
		// This directory is absent on a first run, so listFiles returns null and nothing is
		// deleted.
		File[] stores = new File(home, ".microemulator/suite-null").listFiles();
		for (int i = 0; stores != null && i < stores.length; i++)
			stores[i].delete();
		restart(properties);
	}

	/** Starts the MIDlet again, on the record stores the last run left. */
	public static void restart(String... properties) throws Exception {
		File jad = File.createTempFile("dragon", ".jad");
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: DRAGON, , DRAGON\nMIDlet-Name: DRAGON\nMIDlet-Vendor: DRAGON\nMIDlet-Version: 1.0.0\n");
		for (String p : properties)
			w.write(p + "\n");
		w.close();
		// Kept so the wait below does not end on the MIDlet of the previous run.
		final Object before = MIDletBridge.getCurrentMIDlet();
		// The emulator runs on its own daemon thread, so the test thread stays free to send keys
		// and the emulator never keeps the JVM alive.
		Thread t = new Thread(() -> org.microemu.app.Headless
				.main(new String[] { "--rms", "file", "--propertiesjad", jad.getAbsolutePath(), "DRAGON" }));
		t.setDaemon(true);
		t.start();
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != before);
		// Taken again on every restart, so fields are read from the classes this run loaded.
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/** Starts the game and answers the sound prompt with No: the main menu is shown. */
	public static void toMainMenu(String... properties) throws Exception {
		start(properties);
		waitScreen(31);
		press(FIRE);
		waitScreen(18);
	}

	/** From the main menu: the first item, then waits until the world runs. */
	public static void newGame() throws Exception {
		press(FIRE);
		waitMode(101);
	}

	public static void press(int key) throws Exception {
		hold(key, 100);
	}

	public static void hold(int key, int ms) throws Exception {
		// One press lasts about 500 ms: 250 before, 100 held, 150 after, giving the game time to
		// see the key go down and up.
		Thread.sleep(250);
		keyDown(key);
		Thread.sleep(ms);
		keyUp(key);
		Thread.sleep(150);
	}

	public static void keyDown(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	public static void keyUp(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	/** In the world: opens the pause menu and picks the entry with this string. */
	public static void pauseAndChoose(int entry) throws Exception {
		press(RIGHT_SOFT);
		waitScreen(30);
		choose(string(entry));
	}

	/** Walks the player with the arrow keys, first across then up or down, until it stands near (x, y) or is stopped. */
	public static void walkTo(int x, int y) throws Exception {
		walk(true, x);
		walk(false, y);
	}

	static void walk(boolean across, int to) throws Exception {
		// Gives up after 200 steps, or after 4 steps in a row that leave the position unchanged,
		// as against a wall.
		int stuck = 0;
		for (int i = 0; i < 200 && stuck < 4; i++) {
			int at = across ? x(player()) : y(player());
			// Within 4 pixels counts as arrived.
			if (Math.abs(at - to) <= 4)
				return;
			// The key is held 8 ms per pixel left, capped at 400: 30 pixels away holds it 240 ms.
			hold(across ? (at < to ? RIGHT : LEFT) : (at < to ? DOWN : UP), Math.min(400, Math.abs(at - to) * 8));
			stuck = (across ? x(player()) : y(player())) == at ? stuck + 1 : 0;
		}
	}

	/** Moves the selection of the menu shown to the entry with this text and picks it. */
	public static void choose(String entry) throws Exception {
		// At most 10 presses. An entry not in the menu has index -1, so UP is pressed until the
		// limit and then the entries are listed in the failure.
		for (int i = 0; i < 10 && !entry.equals(selected()); i++)
			press(java.util.Arrays.asList(entries()).indexOf(entry) < (Integer) get(sprite(), "selectedIndex") ? UP : DOWN);
		if (!entry.equals(selected()))
			throw new AssertionError(entry + " not in " + java.util.Arrays.toString(entries()));
		press(FIRE);
	}

	public static String[] entries() throws Exception {
		return (String[]) get(sprite(), "menuEntries");
	}

	public static String selected() throws Exception {
		String[] entries = entries();
		// null while no menu is shown.
		return entries == null ? null : entries[(Integer) get(sprite(), "selectedIndex")];
	}

	public static Class<?> sprite() throws Exception {
		return game("Sprite");
	}

	public static Class<?> game(String name) throws Exception {
		return loader.loadClass(name);
	}

	public static Object world() throws Exception {
		return get(sprite(), "gameScreen");
	}

	public static Object player() throws Exception {
		return get(world(), "player");
	}

	public static int screen() throws Exception {
		return (Integer) get(sprite(), "screenId");
	}

	public static int mode() throws Exception {
		return (Integer) get(sprite(), "gameMode");
	}

	public static void waitScreen(int id) throws Exception {
		waitFor(() -> screen() == id);
	}

	public static void waitMode(int id) throws Exception {
		waitFor(() -> mode() == id);
	}

	public static String string(int id) throws Exception {
		return (String) call(sprite(), "getString", id);
	}

	public static boolean recordStoreExists(int id) throws Exception {
		return (Boolean) call(sprite(), "recordStoreExists", id);
	}

	/** Pixel position of a unit (its fixed-point world position shifted back). */
	public static int x(Object unit) throws Exception {
		// worldX is fixed-point with 10 fraction bits: 65536 >> 10 is pixel 64.
		return (Integer) get(unit, "worldX") >> 10;
	}

	public static int y(Object unit) throws Exception {
		return (Integer) get(unit, "worldY") >> 10;
	}

	/** The unit whose script handle is id. */
	public static Object actor(int id) throws Exception {
		return call(world(), "findActor", id);
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Waits up to 20 s, polling every 50 ms; an exception from the condition ends the wait at
		// once.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}

	public static Object get(Object owner, String name) throws Exception {
		// A Class owner means a static field, read with no instance.
		return field(owner, name).get(owner instanceof Class ? null : owner);
	}

	public static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner instanceof Class ? null : owner, value);
	}

	static Field field(Object owner, String name) throws Exception {
		// Walks up the superclasses, since getDeclaredField sees only a class's own fields.
		for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static Object call(Object owner, String name, Object... args) throws Exception {
		for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Matches on name and argument count only, so among overloads with the same count
				// the first one found is called.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(owner instanceof Class ? null : owner, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
