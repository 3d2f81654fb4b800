import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes DRAGON's data files, in their plainest working form, into the folder
 * given as the only argument; the build puts them at the root of the MIDlet JAR.
 * A plain resource is the file named by the low 15 bits of its id in hex; an
 * archive N is the file hex(N) holding entries keyed by those bits. Art is
 * single-colour placeholders and rectangles, music is silent MIDI.
 */
public class DataGen {
	/**
	 * Output folder, set once by main before any file is written; every later write goes into it.
	 */
	static File out;

	/**
	 * Order matters: frontEnd adds to misc but only world writes it as archive 0x1F, so anything
	 * put into misc after that call never reaches a file.
	 */
	public static void main(String[] args) throws IOException {
		out = new File(args[0]);
		out.mkdirs();
		frontEnd();
		world();
	}

	// ---- the start, the menus and the strings ----

	static final int EN = 1, DE = 2; // locale archive files

	/**
	 * Writes locale archives 1 and 2, the front-end images and sounds, the tables and sets 4, 23
	 * and 29. The misc entries added here are written later by world.
	 */
	static void frontEnd() throws IOException {
		// /1f: resource table, preload lists, splash images
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(table);
		// Entry 0x293 is an int, then the locale count as a byte, then per locale its code, name
		// and archive number. The count byte must match the number of triples that follow.
		d.writeInt(0);
		d.writeByte(2);
		d.writeUTF("en");
		d.writeUTF("English");
		d.writeInt(EN);
		d.writeUTF("de");
		d.writeUTF("Deutsch");
		d.writeInt(DE);
		misc.put(0x293, table.toByteArray());
		// The low 16 bits, 0x2E6, are the id of the logo written below.
		misc.put(0x286, ints(0x020002E6));
		// Empty lists are just a count of 0.
		misc.put(0x28A, ints());
		misc.put(0x28B, ints());

		plain(0x2DD, png(30, 10, 0x404040)); // soft-key strip, 3 cells
		plain(0x27B, png(16, 8, 0x2E8B57)); // ground strip
		plain(0x2B4, png(6, 8, 0xFFFFFF)); // select arrow
		plain(0x27C, png(4, 6, 0xFFD700)); // loading bar fill
		plain(0x27D, png(4, 2, 0x202020)); // loading bar top
		plain(0x27E, png(4, 2, 0x202020)); // loading bar bottom
		plain(0x2BF, png(8, 5, 0xFFFFFF)); // scroll arrow up
		plain(0x297, png(8, 5, 0xFFFFFF)); // scroll arrow down
		plain(0x27A, png(8, 8, 0x1E3F66)); // menu background tile
		plain(0x2E6, png(100, 40, 0xC02020)); // publisher logo
		// One silent track serves every music id in the loop.
		byte[] silent = midi();
		for (int id : new int[] { 0x2A3, 0x2A5, 0x29F, 0x100, 0x101, 0x102, 0x103, 0x104 })
			plain(id, silent);

		// Both locales get the same title images; only the strings differ.
		for (int loc = EN; loc <= DE; loc++) {
			TreeMap<Integer, byte[]> a = loc == EN ? en : de;
			a.put(0x26F, png(120, 20, 0xF0C020)); // title logo
			a.put(0x26D, png(60, 6, 0xA0A0A0)); // title top
			a.put(0x270, png(16, 16, 0xE04040)); // title badge
			a.put(0x26E, png(80, 6, 0xA0A0A0)); // title overlay
		}
		strings();

		tables();
		// set 23: title animation; seq 0 still, seq 1 the intro, played once
		section(23, new int[][] { { O_SUN, 0, 0 }, { O_BIRD, 0, 0 } },
				new int[][][] { { { 0, 130, 30 } }, { { 0, 130, 30 }, { 1, 20, 100 } }, { { 0, 130, 30 }, { 1, 80, 90 } } },
				new int[][][] { { { 0, 50 } }, { { 1, 40 }, { 2, 40 } } });
		// set 29: main menu background
		section(29, new int[][] { { O_SUN, 0, 0 } }, new int[][][] { { { 0, 130, 30 } } },
				new int[][][] { { { 0, 50 } }, { { 0, 50 } } });
		// set 4: panels of the messages (seq 0), menus and the info panel (seq 1), heart pulses (seq 3, 4)
		section(4, new int[][] { { O_PANEL, 0, 0 }, { O_TEXT, 4, 4 }, { O_PULSE, 0, 0 }, { O_BIGPANEL, 0, 0 }, { O_BIGTEXT, 4, 4 } },
				new int[][][] { { { 0, -80, -28 }, { 1, -80, -28 } }, { { 3, -80, -80 }, { 4, -80, -80 } }, { { 2, 0, 0 } } },
				new int[][][] { { { 0, 10 } }, { { 1, 10 } }, { { 2, 10 } }, { { 2, 30 } }, { { 2, 30 } } });

		// Runs last, after strings() and the title images have filled en and de. An entry added to
		// either map after this is in no file.
		for (int f = 0; f < 2; f++)
			archive(f == 0 ? EN : DE, f == 0 ? en : de);
	}

	static final TreeMap<Integer, byte[]> misc = new TreeMap<>(), en = new TreeMap<>(), de = new TreeMap<>();

	/**
	 * Stores one UTF-8 string per locale under the low 15 bits of its id, the same key plain()
	 * uses for names. A repeated id replaces the earlier text in both locales.
	 */
	static void s(int id, String english, String german) throws IOException {
		en.put(id & 0x7FFF, english.getBytes("UTF-8"));
		de.put(id & 0x7FFF, german.getBytes("UTF-8"));
	}

	static void strings() throws IOException {
		s(0x2BB, "OK", "OK");
		s(0x2A2, "Back", "Zurück");
		s(0x2F2, "Done", "Fertig");
		s(0x2AD, "New Game", "Neues Spiel");
		s(0x295, "Continue", "Weiter");
		s(0x2CD, "Options", "Optionen");
		s(0x2EB, "Help", "Hilfe");
		s(0x2D2, "About", "Info");
		s(0x2C9, "Exit", "Beenden");
		s(0x2A1, "High Scores", "Bestenliste");
		s(0x2DF, "More Games", "Mehr Spiele");
		s(0x2D9, "Resume", "Fortsetzen");
		s(0x2D1, "Restart", "Neu starten");
		s(0x14B, "Controls", "Steuerung");
		s(0x2AF, "Main Menu", "Hauptmenü");
		s(0x2DA, "Easy", "Leicht");
		s(0x2D5, "Normal", "Normal");
		s(0x2B1, "Hard", "Schwer");
		s(0x2D4, "No", "Nein");
		s(0x2E9, "Yes", "Ja");
		s(0x2CB, "Enable sound?", "Ton einschalten?");
		s(0x2B6, "Dragon", "Drache");
		s(0x29D, "DRAGON", "DRACHE");
		s(0x298, "A quest of fire", "Eine Reise im Feuer");
		s(0x296, "Press 5", "Drücke 5");
		s(0x2EC, "Press 5 to try", "Drücke 5 zum Testen");
		s(0x2BA, "Exit game?", "Spiel beenden?");
		s(0x2CF, "Sound", "Ton");
		s(0x2D3, "On", "An");
		s(0x2B9, "Off", "Aus");
		s(0x2C4, "Music", "Musik");
		s(0x2B8, "Reset", "Zurücksetzen");
		s(0x29E, "Reset all data?|Scores and saved game", "Alles löschen?|Bestenliste und Spielstand");
		s(0x2A0, "All data cleared.", "Alle Daten gelöscht.");
		s(0x14E, "The beast has taken the valley. Find the elder, take the fire he gives you and face the beast in its cave.\n"
				+ "Keys:\nArrows or 2, 4, 6, 8 walk.\n5 or FIRE talks, opens and shoots.\n0 changes the ability.\n"
				+ "The right soft key pauses the game.\nThe left soft key picks a menu entry.\n"
				+ "Hearts show your life. When none is left the game is over.\n"
				+ "Items you find show at the top right with their count.\n"
				+ "Stand on a save stone to save the game; Continue in the main menu goes back to it.",
				"Das Biest hat das Tal genommen. Finde den Ältesten, nimm das Feuer, das er dir gibt, und stelle dich dem Biest in seiner Höhle.\n"
						+ "Tasten:\nPfeile oder 2, 4, 6, 8 laufen.\n5 oder FIRE redet, öffnet und schießt.\n0 wechselt die Fähigkeit.\n"
						+ "Der rechte Softkey pausiert das Spiel.\nDer linke Softkey wählt einen Menüeintrag.\n"
						+ "Herzen zeigen dein Leben. Ist keines mehr übrig, ist das Spiel vorbei.\n"
						+ "Gefundenes zeigt sich oben rechts mit seiner Anzahl.\n"
						+ "Stelle dich auf einen Speicherstein, um zu speichern; Weiter im Hauptmenü kehrt dorthin zurück.");
		s(0x2F1, "%6s\n%7s\nVersion %1s\n%0s\n%2s %3s\n%4s\n%5s\n%8s", "%6s\n%7s\nVersion %1s\n%0s\n%2s %3s\n%4s\n%5s\n%8s");
		s(0x2CE, "A game for your phone", "Ein Spiel für dein Telefon");
		s(0x2B7, "Made by", "Von");
		s(0x2A4, "the DRAGON team", "dem DRACHE-Team");
		s(0x299, "All rights reserved", "Alle Rechte vorbehalten");
		s(0x2BC, "Thanks for playing", "Danke fürs Spielen");
		s(0x2BD, "Get more games?|Opens the web", "Mehr Spiele?|Öffnet das Web");
		s(0x2C5, "More games at %0s", "Mehr Spiele unter %0s");
		s(0x2AC, "Restart?|From the last save", "Neu starten?|Vom letzten Speichern");
		s(0x2DC, "Quit to main menu?", "Zum Hauptmenü?");
		s(0x2EA, "Loading", "Lädt");
		s(0x2DB, "Buy Game", "Spiel kaufen");
		s(0x2E7, "Play Demo", "Demo spielen");
		s(0x2DE, "This is a demo.|Buy the game to play on.", "Dies ist eine Demo.|Kaufe das Spiel zum Weiterspielen.");
		s(0x2F0, "The demo has expired.", "Die Demo ist abgelaufen.");
		s(0x2EF, "Buy the full game?", "Vollversion kaufen?");
		s(0x2C2, "Demo time is up.", "Demozeit ist um.");
		s(0x2EE, "Not available in the demo.", "In der Demo nicht verfügbar.");
		s(0x105, "Take the fire of the dragon. Press 0 to choose it, 5 to shoot.",
				"Nimm das Feuer des Drachen. Wähle es mit 0, schieße mit 5.");
		s(0x106, "Elder: The beast waits in the cave to the south-east.", "Ältester: Das Biest wartet in der Höhle im Südosten.");
		s(0x107, "You: Then I will go and face it.", "Du: Dann gehe ich und stelle mich ihm.");
		s(0x109, "The beast is gone and the valley is free. THE END", "Das Biest ist fort, das Tal ist frei. ENDE");
		s(0x14C, "Find the elder, take his fire and face the beast.", "Finde den Ältesten, nimm sein Feuer und stelle dich dem Biest.");
		s(0x2E2, "Game saved.", "Spiel gespeichert.");
		// the tower: battle passes, the battle chooser and its info panel
		s(0x11F, "Bring a battle pass to open a battle.", "Bring einen Kampfpass, um einen Kampf zu öffnen.");
		s(0x1C7, "The field pass:", "Der Feldpass:");
		s(0x1C8, "The ridge pass:", "Der Gratpass:");
		s(0x1C9, "The marsh pass:", "Der Sumpfpass:");
		s(0x1CA, "the first battle is open.", "der erste Kampf ist offen.");
		s(0x1CB, "the second battle is open.", "der zweite Kampf ist offen.");
		s(0x1CC, "the third battle is open.", "der dritte Kampf ist offen.");
		s(0x1CD, "You reached the score needed!", "Du hast die nötige Wertung erreicht!");
		s(0x1CE, "Field", "Feld");
		s(0x1CF, "Marsh", "Sumpf");
		s(0x1D0, "Ridge", "Grat");
		s(0x1D1, "Info: ", "Info: ");
		s(0x1D2, "Beastlings cross the field.", "Biestlinge ziehen über das Feld.");
		s(0x1D3, "Beastlings wade the marsh.", "Biestlinge waten durch den Sumpf.");
		s(0x1D4, "Beastlings climb the ridge.", "Biestlinge erklimmen den Grat.");
		s(0x1D5, "Best: ", "Bestwert: ");
		s(0x1D6, "Foes: ", "Gegner: ");
		s(0x1D7, "walkers", "Läufer");
		s(0x1D8, "waders", "Water");
		s(0x1D9, "climbers", "Kletterer");
		s(0x1DA, "Needed: ", "Nötig: ");
		s(0x1DB, "Time is up. Not enough this time.", "Die Zeit ist um. Diesmal nicht genug.");
		s(0x1DC, "Time is up. Well fought again.", "Die Zeit ist um. Wieder gut gekämpft.");
		s(0x201, "Start", "Start");
	}

	// ---- the world: map 0, scene 0 (the valley) and scene 1 (the beast's cave) ----

	static final int PLAYER = 6, SHOTS = 7, ENEMY = 8, BOSS = 9, CHEST = 10, PROPS = 11, SAVE_POINT = 12, HUD = 20, DIALOG = 19,
			BATTLE_SHOTS = 31;
	/**
	 * The world is 24 x 28 tiles, 384 x 448 pixels. scene() writes that size as the unit layer's
	 * origin.
	 */
	static final int T = 16, COLS = 24, ROWS = 28; // tile size and world size in tiles

	/**
	 * Finishes misc and writes it, then writes the tile and HUD images, the world's animation
	 * sets, its scripts and its scenes.
	 */
	static void world() throws IOException {
		misc.put(0x28C, ints(0x03000700, 0x03000701, 0x03000702, 0x03000700, 0x03000701, 0x03000702, 0x03000700, 0x03000701,
				0x03000702, 0x03000700, 0x03000701)); // level -> script: levels 3 to 10 name the three scripts in turn
		misc.put(0x28E, ints(0x02000720, 0x02000721)); // map 0 -> tile images
		misc.put(0x291, ints(0x02000722, 0x02000723)); // map 3 (the tower) -> tile images
		misc.put(0x292, ints(0x03000710, 0x03000711, 0x03000712)); // scene -> layers and units
		// misc must be complete by this line, including the entries frontEnd added.
		archive(0x1F, misc);
		plain(0x720, png(T, T, 0x5DA130)); // grass
		plain(0x721, png(T, T, 0x7A6A5A)); // rock
		plain(0x722, png(T, T, 0xB8B0A0)); // tower floor
		plain(0x723, png(T, T, 0x505068)); // tower wall

		plain(0x271, png(8, 8, 0xE02030)); // heart
		plain(0x272, png(92, 20, 0x3A3A5A)); // HUD frame
		plain(0x273, png(4, 20, 0x20203A)); // its left cap
		plain(0x274, png(4, 20, 0x20203A)); // its right cap
		plain(0x275, frame(16, 16, 0xFFFFFF)); // ability cursor
		plain(0x276, png(10, 10, 0xFF6020)); // ability 0: fire
		plain(0x277, png(10, 10, 0x40A0FF)); // ability 1
		plain(0x278, png(10, 10, 0x60E060)); // ability 2
		plain(0x279, png(10, 10, 0xE0E040)); // ability 3
		plain(0x27F, png(40, 16, 0x303050)); // battle timer panel
		plain(0x280, png(40, 16, 0x303050)); // battle score panel
		plain(0x281, png(10, 10, 0x40E040)); // info panel: best reaches the required score
		plain(0x282, png(6, 10, 0xFFFFFF)); // info panel: arrow
		plain(0x283, png(6, 10, 0x808080)); // info panel: arrow, off
		plain(0x284, png(240, 320, 0xF8E8B0)); // ending picture
		plain(0x285, png(16, 14, 0x806040)); // ending footer

		// objects of the world, from O_PLAYER on
		// player: stand (its type-0 box is where the shots of the timed battle leave from), attack (with the type-0 box
		// the shot leaves from) down, up, side; hurt; dead
		section(PLAYER, new int[][] { { O_PLAYER, -6, -16 }, { O_BODY, -6, -16 }, { O_PUSH, -5, -4 }, { O_SHOT_FROM, -2, 2 },
				{ O_SHOT_FROM, -2, -22 }, { O_SHOT_FROM, 8, -10 }, { O_HURT, -6, -16 }, { O_DEAD, -8, -6 } },
				new int[][][] { { { 0, 0, 0 }, { 1, 0, 0 }, { 2, 0, 0 }, { 4, 0, 0 } }, { { 0, 0, 0 }, { 1, 0, 0 }, { 2, 0, 0 }, { 3, 0, 0 } },
						{ { 0, 0, 0 }, { 1, 0, 0 }, { 2, 0, 0 }, { 4, 0, 0 } }, { { 0, 0, 0 }, { 1, 0, 0 }, { 2, 0, 0 }, { 5, 0, 0 } },
						{ { 6, 0, 0 }, { 1, 0, 0 }, { 2, 0, 0 } }, { { 7, 0, 0 }, { 2, 0, 0 } } },
				unitSequences(17, new int[][] { null, { 1, 2, 3 }, { 4, 4, 4 }, { 5, 5, 5 } }, new int[] { 10, 30, 30, 60 }));
		// shots: flying and hitting, 3 directions each, for every ability
		int[][][] shot = new int[27][][];
		// Sequences 0-14 show frame 0 (flying) and 15-26 show frame 1 (hitting).
		for (int q = 0; q < shot.length; q++)
			shot[q] = new int[][] { { q < 15 ? 0 : 1, 10 } };
		section(SHOTS, new int[][] { { O_SHOT, -2, -2 }, { O_SHOT_FROM, -2, -2 }, { O_SPARK, -4, -4 } },
				new int[][][] { { { 0, 0, 0 }, { 1, 0, 0 } }, { { 2, 0, 0 } } }, shot);
		// in the beast's cave: flying 0-2, hitting 3-5, the beast's own shots 6-18
		int[][][] battleShot = new int[19][][];
		for (int q = 0; q < battleShot.length; q++)
			battleShot[q] = new int[][] { { q >= 3 && q < 6 ? 1 : 0, 10 } };
		section(BATTLE_SHOTS, new int[][] { { O_SHOT, -2, -2 }, { O_SHOT_FROM, -2, -2 }, { O_SPARK, -4, -4 } },
				new int[][][] { { { 0, 0, 0 }, { 1, 0, 0 } }, { { 2, 0, 0 } } }, battleShot);
		// enemy: sequence 3 * state + direction; hurt, dying, winding up and resting end
		section(ENEMY, new int[][] { { O_ENEMY, -7, -14 }, { O_BODY_SMALL, -7, -14 }, { O_HIT_SMALL, -7, -14 }, { O_HURT, -6, -14 } },
				new int[][][] { { { 0, 0, 0 }, { 1, 0, 0 }, { 2, 0, 0 } }, { { 3, 0, 0 }, { 1, 0, 0 } } },
				unitSequences(7, new int[][] { null, null, { 1, 1, 1 }, { 1, 1, 1 } }, new int[] { 10, 10, 30, 40, 10, 30, 30 }));
		// the beast (sequences 0-7) and its partner, an invisible marker (8)
		int[][][] beast = new int[9][][];
		// All eight show frame 0. Sequences 3 and 7 last 40 (400 ms) and the rest last 30.
		for (int q = 0; q < 8; q++)
			beast[q] = new int[][] { { 0, q == 3 || q == 7 ? 40 : 30 } };
		beast[8] = new int[][] { { 1, 10 } };
		section(BOSS, new int[][] { { O_BOSS, -20, -40 }, { O_BOSS_BODY, -20, -40 }, { O_MARK, 0, 0 }, { O_MARK3, -16, -8 }, { O_MARK4, 14, -8 } },
				new int[][][] { { { 0, 0, 0 }, { 1, 0, 0 }, { 3, 0, 0 }, { 4, 0, 0 } }, { { 2, 0, 0 } } }, beast);
		// chest: closed, opening, then the item of each kind (GameScreen.itemSequences)
		int[][][] chest = new int[18][][];
		chest[0] = new int[][] { { 0, 10 } };
		chest[1] = new int[][] { { 1, 20 } };
		// Sequences 2-17 all show the item frame.
		for (int q = 2; q < 18; q++)
			chest[q] = new int[][] { { 2, 20 } };
		section(CHEST, new int[][] { { O_CHEST, -8, -12 }, { O_CHEST_OPEN, -8, -12 }, { O_ITEM, -5, -10 }, { O_BODY_ITEM, -6, -12 } },
				new int[][][] { { { 0, 0, 0 }, { 3, 0, 0 } }, { { 1, 0, 0 }, { 3, 0, 0 } }, { { 2, 0, 0 }, { 3, 0, 0 } } }, chest);
		// props: the elder, the save stone, the cave mouth (also the tower door), the battle flag, the battle chooser
		section(PROPS, new int[][] { { O_ELDER, -6, -16 }, { O_PUSH, -5, -4 }, { O_SAVE, -10, -6 }, { O_CAVE, -12, -12 },
				{ O_FLAG, -4, -16 }, { O_SIGN, -8, -20 } },
				new int[][][] { { { 0, 0, 0 }, { 1, 0, 0 } }, { { 2, 0, 0 } }, { { 3, 0, 0 } }, { { 4, 0, 0 } }, { { 5, 0, 0 } } },
				new int[][][] { { { 0, 50 } }, { { 1, 50 } }, { { 2, 50 } }, { { 3, 50 } }, { { 4, 50 } } });
		// the tower's save point: idle, then lit while it saves
		section(SAVE_POINT, new int[][] { { O_SAVE, -10, -6 }, { O_SPARK, -4, -10 } }, new int[][][] { { { 0, 0, 0 } }, { { 0, 0, 0 }, { 1, 0, 0 } } },
				new int[][][] { { { 0, 50 } }, { { 1, 30 } } });
		// the map viewer (map 3): its frame with the view (type 0) as sequence 19, the picture as 20
		int[][][] viewer = new int[21][][];
		// Sequences 0-18 stay null and are written with no entries.
		viewer[19] = new int[][] { { 0, 50 } };
		viewer[20] = new int[][] { { 1, 50 } };
		section(2, new int[][] { { O_VIEWER, 0, 0 }, { O_VIEW, 6, 6 }, { O_MAP_TOP, 0, 0 }, { O_MAP_MIDDLE, 0, 0 }, { O_MAP_BOTTOM, 0, 0 } },
				new int[][][] { { { 0, -70, -76 }, { 1, -70, -76 } }, { { 2, -60, -150 }, { 3, -60, -50 }, { 4, -60, 50 } } }, viewer);
		section(5, new int[][] { { O_MARK, 0, 0 } }, new int[][][] { { { 0, 0, 0 } } }, new int[][][] { { { 0, 10 } } });
		// HUD: item icons (sequences 10-19) and their counts 1-9 as rows of dots (20-28)
		int[][][] hudSeqs = new int[29][][];
		// Sequence q shows frame q - 10. Sequences 10-19 are the icons, frames 0-9, and 20-28 are
		// the count frames 10-18.
		for (int q = 10; q < 29; q++)
			hudSeqs[q] = new int[][] { { q - 10, 50 } };
		int[][][] hudFrames = new int[19][][];
		for (int k = 0; k < 10; k++)
			hudFrames[k] = new int[][] { { 0, -5, -12 } };
		// Frame 9 + c holds c dots, five to a row, 3 px apart. For c = 7 they sit at x -5, -2, 1,
		// 4, 7 on y 1 and at x -5, -2 on y 4.
		for (int c = 1; c <= 9; c++) {
			hudFrames[9 + c] = new int[c][];
			for (int i = 0; i < c; i++)
				hudFrames[9 + c][i] = new int[] { 1, -5 + (i % 5) * 3, 1 + (i / 5) * 3 };
		}
		section(HUD, new int[][] { { O_ITEM, 0, 0 }, { O_DOT, 0, 0 } }, hudFrames, hudSeqs);
		// two-sided dialog: left box higher, right box lower; speakers beside them (sequences 2 + 2 * side and 3 + 2 * side)
		section(DIALOG, new int[][] { { O_BOX, 0, 0 }, { O_BOX_TEXT, 3, 3 }, { O_FACE, 0, 0 } },
				new int[][][] { { { 0, 2, -120 }, { 1, 2, -120 } }, { { 0, -122, -62 }, { 1, -122, -62 } }, { { 2, 126, -120 } },
						{ { 2, -170, -62 } }, {} },
				new int[][][] { { { 0, 10 } }, { { 1, 10 } }, { { 2, 10 } }, { { 3, 10 } }, { { 2, 10 } }, { { 3, 10 } }, { { 4, 10 } },
						{ { 4, 10 } }, { { 4, 10 } }, { { 4, 10 } } }); // side 3: nobody speaks
		section(0, new int[][] { { O_MARK, 0, 0 } }, new int[][][] { { { 0, 0, 0 } } }, new int[][][] { { { 0, 10 } } });

		// scripts: {event id, start?, ops...}; op = {opcode, args...}
		script(0x700, new int[][][] { { { 1, 1 }, { 0, 0, 0, 64, 112, -1, -1 } },
				{ { 2, 0 }, { 8, 0 }, { 19, 1, 0, 0 }, { 19, 2, 1, 1 }, { 31, 0 }, { 31, 1 }, { 15, 721 }, { 21, 0 } },
				{ { 3, 0 }, { 0, 0, 1, 64, 352, -1, -1 } }, { { 4, 0 }, { 0, 3, 2, 64, 112, -1, -1 } } });
		script(0x701, new int[][][] { { { 1, 1 }, { 0, 0, 1, 64, 352, -1, -1 } } });
		// the tower: the map viewer; each battle enlists the beastlings and runs with the player firing by itself (combat
		// controls), the script waiting meanwhile; then the player turns back to the chooser, which tells the result
		script(0x702, new int[][][] { { { 1, 1 }, { 0, 3, 2, 64, 112, -1, -1 } }, { { 2, 0 }, { 20, 0 } },
				{ { 3, 0 }, { 30, 20 }, { 30, 21 }, { 27, 1 }, { 17 }, { 16, 1 }, { 27, 0 }, { 32, 721, 3 }, { 4, 30, 8 } },
				{ { 4, 0 }, { 30, 20 }, { 30, 21 }, { 27, 1 }, { 17 }, { 16, 1 }, { 27, 0 }, { 32, 721, 3 }, { 4, 30, 8 } } });

		// Border cells are 1 (rock) and the inside is -1.
		int[] walls = new int[COLS * ROWS];
		for (int r = 0; r < ROWS; r++)
			for (int c = 0; c < COLS; c++)
				walls[r * COLS + c] = r == 0 || c == 0 || r == ROWS - 1 || c == COLS - 1 ? 1 : -1;
		int[] rock = walls.clone(); // the valley and the cave: the walls and a rock ridge in column 8
		// Rows 8 to 14 of column 8 cover pixels x 128-143, y 128-239.
		for (int r = 8; r <= 14; r++)
			rock[r * COLS + 8] = 1;
		// units: {x, y, set, seq, kind, actor id, direction, fields...}; kind 1 fields start with the behaviour
		scene(0x710, rock, new int[][] { { 64, 112, PLAYER, 0, 0, 721, 1, 25, 3, 0, 25, 25, 0, 25 },
				{ 64, 48, PROPS, 0, 13, 10, 1, 2, -16, -8, 32, 48 },
				{ 128, 112, CHEST, 2, 3, 11, 1, 1, 5 },
				{ 176, 64, CHEST, 2, 3, 15, 1, 1, 1, 0 },
				{ 64, 176, PROPS, 1, 33, 12, 1, -16, -16, 32, 32, 0 },
				{ 256, 176, ENEMY, 0, 1, 13, 1, 0, 15, 1, -48, -48, 96, 96, 0, 0, 96, 96, 300, 40 },
				{ 336, 400, PROPS, 2, 5, 14, 1, -16, -16, 32, 32, 3 },
				{ 336, 48, PROPS, 2, 5, 16, 1, -16, -16, 32, 32, 4 } });
		scene(0x711, rock, new int[][] { { 64, 352, PLAYER, 0, 0, 721, 0, 25, 3, 0, 25, 25, 0, 25 },
				{ 192, 128, BOSS, 0, 1, 50, 1, 6, 32767, 0, 0, 32767, 32767, 3, 0, 0, 0, 0, 0, 0, 0, 0, 20 },
				{ 192, 128, BOSS, 8, 20, 51, 1 } });
		// The tower uses the bare walls, without the ridge.
		scene(0x712, walls, new int[][] { { 64, 112, PLAYER, 0, 0, 721, 1, 25, 3, 0, 25, 25, 0, 25 },
				{ 64, 200, PROPS, 2, 5, 23, 1, -16, -16, 32, 32, 2 },
				{ 128, 112, CHEST, 2, 3, 24, 1, 1, 10 },
				{ 160, 112, CHEST, 2, 3, 25, 1, 1, 11 },
				{ 240, 112, PROPS, 4, 32, 30, 1, 0, 0, 3, 4, 0, 0, -40, -16, 32, 32 },
				{ 320, 48, ENEMY, 0, 1, 20, 2, 0, 10, 1, -16, -16, 32, 32, 0, 0, 0, 0, 0, 5 },
				{ 360, 48, ENEMY, 0, 1, 21, 2, 0, 10, 1, -16, -16, 32, 32, 0, 0, 0, 0, 0, 5 },
				{ 336, 200, PROPS, 3, 28, 22, 1, -8, -16, 16, 16 },
				{ 64, 300, SAVE_POINT, 0, 27, 26, 1, -16, -8, 32, 32, -1 } });
	}

	/** Sequences of a unit laid out as 3 * state + direction; frames[s] are the down, up and side frames of state s. */
	static int[][][] unitSequences(int states, int[][] frames, int[] durations) {
		// The index is 3 * st + dir, so 17 states give 51 sequences, and state 2 with direction 1
		// is sequence 7.
		int[][][] seqs = new int[states * 3][][];
		for (int st = 0; st < states; st++)
			for (int dir = 0; dir < 3; dir++) {
				// A state past the frames array, or with a null row, uses frame 0 in every
				// direction. States past durations last 10.
				int f = st < frames.length && frames[st] != null ? frames[st][dir] : 0;
				int dur = st < durations.length ? durations[st] : 10;
				// State 13 always lasts 30, whatever durations holds.
				if (st == 13)
					dur = 30;
				seqs[st * 3 + dir] = new int[][] { { f, dur } };
			}
		return seqs;
	}

	/**
	 * Each event is {id, start flag} followed by its ops. Events per script, ops per event and
	 * args per op are each counted in one byte, so at most 255. Every arg is a short.
	 */
	static void script(int id, int[][][] events) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(events.length);
		for (int[][] e : events) {
			d.writeShort(e[0][0]);
			d.writeShort(0);
			d.writeBoolean(e[0][1] != 0);
			d.writeBoolean(false);
			d.writeByte(0);
			d.writeByte(e.length - 1);
			for (int i = 1; i < e.length; i++) {
				d.writeShort(e[i][0]);
				d.writeByte(e[i].length - 1);
				for (int k = 1; k < e[i].length; k++)
					d.writeShort(e[i][k]);
			}
		}
		plain(id, b.toByteArray());
	}

	/** Layers: 0 the ground, 1 the rocks (collision), 2 empty, 3 the units; layer 3's origin is the world's size. */
	static void scene(int id, int[] rock, int[][] units) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// This is the layer count; four layers must follow in order.
		d.writeByte(4);
		// Layers 0 and 1 share a header: type 0, two zero shorts, then tile width, tile height,
		// rows and columns as bytes.
		for (int layer = 0; layer < 2; layer++) {
			d.writeByte(0);
			d.writeShort(0);
			d.writeShort(0);
			d.write(new byte[] { T, T, ROWS, COLS });
			for (int cell : rock)
				d.writeShort(layer == 0 ? (cell == 1 ? 1 : 0) : cell);
		}
		// Layer 2 has the unit-layer layout, with origin 0,0 and a count of 0.
		d.writeByte(1);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		// Layer 3 has the same layout, with origin 384, 448 and then the units.
		d.writeByte(1);
		d.writeShort(COLS * T);
		d.writeShort(ROWS * T);
		d.writeShort(units.length);
		for (int[] u : units) {
			d.writeShort(u[0]);
			d.writeShort(u[1]);
			// Set and sequence are narrowed to one byte, followed by three fixed zero bytes. From
			// index 4 on, every field is a short.
			d.write(new byte[] { (byte) u[2], (byte) u[3], 0, 0, 0 });
			for (int i = 4; i < u.length; i++)
				d.writeShort(u[i]);
		}
		plain(id, b.toByteArray());
	}

	// ---- tables and animation sets ----

	// objects: tile id 1272 + m; colour -1 is an invisible box whose type says what it is
	static final int O_PANEL = 1272, O_TEXT = 1273, O_PULSE = 1274, O_SUN = 1275, O_BIRD = 1276, O_BIGPANEL = 1277,
			O_BIGTEXT = 1278, O_PLAYER = 1279, O_BODY = 1280, O_PUSH = 1281, O_SHOT_FROM = 1282, O_SHOT = 1283, O_SPARK = 1284,
			O_HURT = 1285, O_DEAD = 1286, O_ENEMY = 1287, O_BODY_SMALL = 1288, O_HIT_SMALL = 1289, O_BOSS = 1290,
			O_BOSS_BODY = 1291, O_MARK = 1292, O_MARK3 = 1293, O_MARK4 = 1294, O_CHEST = 1295, O_CHEST_OPEN = 1296, O_ITEM = 1297,
			O_BODY_ITEM = 1298, O_ELDER = 1299, O_SAVE = 1300, O_CAVE = 1301, O_DOT = 1302, O_BOX = 1303, O_BOX_TEXT = 1304,
			O_FACE = 1305, O_FLAG = 1306, O_SIGN = 1307, O_VIEWER = 1308, O_VIEW = 1309, O_MAP_TOP = 1310, O_MAP_MIDDLE = 1311,
			O_MAP_BOTTOM = 1312;
	static final int[][] OBJECTS = {
			{ 0xF0E6C8, 160, 56, 15 }, // message panel
			{ -1, 152, 48, 2 }, // its text area
			{ 0xFF4060, 8, 8, 15 }, // heart pulse
			{ 0xFFE080, 24, 24, 15 }, // title sun
			{ 0x303030, 10, 4, 15 }, // title bird
			{ 0xF0E6C8, 160, 160, 15 }, // menu and info panel
			{ -1, 152, 152, 2 }, // its text area
			{ 0xD03020, 12, 16, 15 }, // player
			{ -1, 12, 16, 1 }, // player's body box
			{ -1, 10, 4, 2 }, // push box
			{ -1, 4, 4, 0 }, // where a shot leaves from
			{ 0xFFFFFF, 4, 4, 15 }, // shot
			{ 0xFFA000, 8, 8, 15 }, // shot hitting
			{ 0xFFFFFF, 12, 16, 15 }, // hurt flash
			{ 0x501010, 16, 6, 15 }, // fallen player
			{ 0x208020, 14, 14, 15 }, // enemy
			{ -1, 14, 14, 1 }, // enemy's body box
			{ -1, 14, 14, 0 }, // enemy's hit box
			{ 0xA020A0, 40, 40, 15 }, // the beast
			{ -1, 40, 40, 1 }, // its body box
			{ -1, 1, 1, 15 }, // invisible marker
			{ -1, 2, 2, 3 }, // beast's first mouth
			{ -1, 2, 2, 4 }, // beast's second mouth
			{ 0x8B5A2B, 16, 12, 15 }, // chest
			{ 0x5A3A1B, 16, 12, 15 }, // open chest
			{ 0xFFD700, 10, 10, 15 }, // item
			{ -1, 12, 12, 1 }, // item's body box
			{ 0x3050C0, 12, 16, 15 }, // the elder
			{ 0x40C0C0, 20, 12, 15 }, // save stone
			{ 0x202020, 24, 24, 15 }, // cave mouth
			{ 0xFFFFFF, 2, 2, 15 }, // count dot
			{ 0xF0E6C8, 120, 58, 15 }, // dialog box
			{ -1, 114, 52, 2 }, // its text area
			{ 0x3050C0, 16, 16, 15 }, // speaker
			{ 0xE04040, 8, 12, 15 }, // battle flag
			{ 0x8B6914, 16, 20, 15 }, // battle chooser's sign
			{ 0x303048, 140, 152, 15 }, // map viewer frame
			{ -1, 128, 140, 0 }, // its view
			{ 0xC04040, 120, 100, 15 }, // map picture: the top
			{ 0x40A040, 120, 100, 15 }, // the middle
			{ 0x4060C0, 120, 100, 15 }, // the bottom
	};

	static void tables() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(950);
		for (int g = 1; g < 23; g++)
			d.writeShort(0);
		// There are 1272 empty tile records of 4 bytes each, so the objects below get ids 1272 to
		// 1312, matching the O_ constants.
		for (int t = 0; t < 1272; t++) {
			d.writeShort(0);
			d.writeByte(0);
			d.writeByte(0);
		}
		// OBJECTS has 41 rows, one per O_ constant in the same order. Reordering either one moves
		// every piece that names an object.
		for (int m = 0; m < 41; m++) {
			int[] o = m < OBJECTS.length ? OBJECTS[m] : new int[] { -1, 0, 0, 15 };
			// Colour -1 is written as 0xFFFFFFFF.
			d.writeInt(o[0]);
			d.writeShort(o[1]);
			d.writeShort(o[2]);
			d.writeByte(o[3]);
		}
		plain(0x2F3, b.toByteArray());
	}

	/**
	 * Animation set n: pieces are {object id, x, y}; frames list {piece, x, y};
	 * sequences list {frame, duration in 10 ms}.
	 */
	static void section(int n, int[][] pieces, int[][][] frames, int[][][] seqs) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// Each piece is a fixed byte 1, then object id, x and y.
		d.writeShort(pieces.length);
		for (int[] p : pieces) {
			d.writeByte(1);
			d.writeShort(p[0]);
			d.writeShort(p[1]);
			d.writeShort(p[2]);
		}
		// Frames and sequences share one layout: a short row count, then per row a byte entry
		// count and every value as a short. A null row is written as 0 entries, so unused sequence
		// numbers may stay null. A row holds at most 255 entries.
		for (int[][][] rows : new int[][][][] { frames, seqs }) {
			d.writeShort(rows.length);
			for (int[][] row : rows) {
				d.writeByte(row == null ? 0 : row.length);
				if (row != null)
					for (int[] e : row)
						for (int v : e)
							d.writeShort(v);
			}
		}
		d.writeByte(1);
		d.writeShort(1272);
		d.writeShort(0);
		d.write(new byte[159]);
		// Set n goes to resource 0x2F4 + n, so set 4 becomes file 2f8.
		plain(0x2F4 + n, b.toByteArray());
	}

	// ---- containers ----

	static byte[] ints(int... v) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// The format is a short count, then each value as a big-endian int. ints() with no values
		// gives only the two count bytes.
		d.writeShort(v.length);
		for (int x : v)
			d.writeInt(x);
		return b.toByteArray();
	}

	static void plain(int id, byte[] data) throws IOException {
		// The name is the lower-case hex of the low 15 bits, so 0x2DD becomes file 2dd.
		write(Integer.toHexString(id & 0x7FFF), data);
	}

	/** Archive: flags 0x4000 (32-bit offsets), count, {id, offset}, end offset, entries. */
	static void archive(int no, TreeMap<Integer, byte[]> entries) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(0x4000);
		d.writeShort(entries.size());
		// Offsets count from the start of the file: 4 header bytes, 6 per entry and 4 for the end
		// offset. With two entries the first one starts at 20.
		int off = 4 + entries.size() * 6 + 4;
		// The TreeMap's keySet and values run in the same ascending order, so each offset matches
		// the data written below. Ids are written as shorts.
		for (Integer id : entries.keySet()) {
			d.writeShort(id);
			d.writeInt(off);
			off += entries.get(id).length;
		}
		// After the loop off equals the total file length.
		d.writeInt(off);
		for (byte[] e : entries.values())
			d.write(e);
		// The name is the hex of no, so 0x1F becomes 1f and locale 1 becomes 1.
		write(Integer.toHexString(no), b.toByteArray());
	}

	static void write(String name, byte[] data) throws IOException {
		// Replaces any file of the same name.
		FileOutputStream f = new FileOutputStream(new File(out, name));
		f.write(data);
		f.close();
	}

	/** A single-colour RGB PNG. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		return png(w, h, rgb, false);
	}

	static byte[] png(int w, int h, int rgb, boolean border) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// Each row is filter byte 0 (none) followed by w pixels of 3 bytes, or 4 with alpha. A 4 x
		// 6 RGB image is 6 rows of 13 bytes, 78 in all.
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				// write(int) keeps only the low 8 bits, so the shifts pick out red, green and
				// blue.
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
				if (border)
					raw.write(x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 255 : 0);
			}
		}
		// The default Deflater writes the zlib stream that PNG requires.
		Deflater z = new Deflater();
		z.setInput(raw.toByteArray());
		z.finish();
		// The whole stream must come out of this single deflate call. A single colour compresses
		// far below its raw size, and the 64 spare bytes hold the zlib header and trailer.
		byte[] buf = new byte[raw.size() + 64];
		byte[] idat = java.util.Arrays.copyOf(buf, z.deflate(buf));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream i = new DataOutputStream(ihdr);
		i.writeInt(w);
		i.writeInt(h);
		// Bit depth is 8. Colour type is 6 (RGBA) with a border and 2 (RGB) without. Compression,
		// filter and interlace are all 0.
		i.write(new byte[] { 8, (byte) (border ? 6 : 2), 0, 0, 0 });
		chunk(d, "IHDR", ihdr.toByteArray());
		chunk(d, "IDAT", idat);
		chunk(d, "IEND", new byte[0]);
		return b.toByteArray();
	}

	/** A single-colour RGBA PNG: a one-pixel border, transparent inside. */
	static byte[] frame(int w, int h, int rgb) throws IOException {
		return png(w, h, rgb, true);
	}

	static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		// The CRC covers the type and the data but not the length.
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	/** A silent MIDI file: one track holding a single rest and its end. */
	static byte[] midi() {
		// The header gives format 0, one track and 96 ticks per quarter note. The track is a
		// 96-tick delta followed by the end-of-track event FF 2F 00.
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0x60, (byte) 0xFF,
				0x2F, 0 };
	}
}
