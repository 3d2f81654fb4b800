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
	static File out;

	public static void main(String[] args) throws IOException {
		out = new File(args[0]);
		out.mkdirs();
		frontEnd();
	}

	// ---- the start, the menus and the strings ----

	static final int EN = 1, DE = 2; // locale archive files

	static void frontEnd() throws IOException {
		// /1f: resource table, preload lists, splash images
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(table);
		d.writeInt(0);
		d.writeByte(2);
		d.writeUTF("en");
		d.writeUTF("English");
		d.writeInt(EN);
		d.writeUTF("de");
		d.writeUTF("Deutsch");
		d.writeInt(DE);
		misc.put(0x293, table.toByteArray());
		misc.put(0x286, ints(0x020002E6));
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
		byte[] silent = midi();
		for (int id : new int[] { 0x2A3, 0x2A5, 0x29F, 0x100, 0x101, 0x102, 0x103, 0x104 })
			plain(id, silent);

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

		for (int f = 0; f < 2; f++)
			archive(f == 0 ? EN : DE, f == 0 ? en : de);
		archive(0x1F, misc);
	}

	static final TreeMap<Integer, byte[]> misc = new TreeMap<>(), en = new TreeMap<>(), de = new TreeMap<>();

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
		s(0x2CF, "Sound: ", "Ton: ");
		s(0x2D3, "On", "An");
		s(0x2B9, "Off", "Aus");
		s(0x2C4, "Music: ", "Musik: ");
		s(0x2B8, "Reset", "Zurücksetzen");
		s(0x29E, "Reset all data?|Scores and saved game", "Alles löschen?|Bestenliste und Spielstand");
		s(0x2A0, "All data cleared.", "Alle Daten gelöscht.");
		s(0x14E, "Walk with the arrows or 2, 4, 6, 8.\nAct, talk and shoot with 5 or FIRE.\n0 changes the ability.\nThe right soft key pauses.",
				"Laufen mit den Pfeilen oder 2, 4, 6, 8.\nHandeln, reden und schießen mit 5 oder FIRE.\n0 wechselt die Fähigkeit.\nDer rechte Softkey pausiert.");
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
	}

	// ---- tables and animation sets ----

	// objects: tile id 1272 + m; colour -1 is an invisible box whose type says what it is
	static final int O_PANEL = 1272, O_TEXT = 1273, O_PULSE = 1274, O_SUN = 1275, O_BIRD = 1276, O_BIGPANEL = 1277,
			O_BIGTEXT = 1278;
	static final int[][] OBJECTS = {
			{ 0xF0E6C8, 160, 56, 15 }, // message panel
			{ -1, 152, 48, 2 }, // its text area
			{ 0xFF4060, 8, 8, 15 }, // heart pulse
			{ 0xFFE080, 24, 24, 15 }, // title sun
			{ 0x303030, 10, 4, 15 }, // title bird
			{ 0xF0E6C8, 160, 160, 15 }, // menu and info panel
			{ -1, 152, 152, 2 }, // its text area
	};

	static void tables() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(950);
		for (int g = 1; g < 23; g++)
			d.writeShort(0);
		for (int t = 0; t < 1272; t++) {
			d.writeShort(0);
			d.writeByte(0);
			d.writeByte(0);
		}
		for (int m = 0; m < 41; m++) {
			int[] o = m < OBJECTS.length ? OBJECTS[m] : new int[] { -1, 0, 0, 15 };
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
		d.writeShort(pieces.length);
		for (int[] p : pieces) {
			d.writeByte(1);
			d.writeShort(p[0]);
			d.writeShort(p[1]);
			d.writeShort(p[2]);
		}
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
		plain(0x2F4 + n, b.toByteArray());
	}

	// ---- containers ----

	static byte[] ints(int... v) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(v.length);
		for (int x : v)
			d.writeInt(x);
		return b.toByteArray();
	}

	static void plain(int id, byte[] data) throws IOException {
		write(Integer.toHexString(id & 0x7FFF), data);
	}

	/** Archive: flags 0x4000 (32-bit offsets), count, {id, offset}, end offset, entries. */
	static void archive(int no, TreeMap<Integer, byte[]> entries) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(0x4000);
		d.writeShort(entries.size());
		int off = 4 + entries.size() * 6 + 4;
		for (Integer id : entries.keySet()) {
			d.writeShort(id);
			d.writeInt(off);
			off += entries.get(id).length;
		}
		d.writeInt(off);
		for (byte[] e : entries.values())
			d.write(e);
		write(Integer.toHexString(no), b.toByteArray());
	}

	static void write(String name, byte[] data) throws IOException {
		FileOutputStream f = new FileOutputStream(new File(out, name));
		f.write(data);
		f.close();
	}

	/** A single-colour RGB PNG. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
			}
		}
		Deflater z = new Deflater();
		z.setInput(raw.toByteArray());
		z.finish();
		byte[] buf = new byte[raw.size() + 64];
		byte[] idat = java.util.Arrays.copyOf(buf, z.deflate(buf));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream i = new DataOutputStream(ihdr);
		i.writeInt(w);
		i.writeInt(h);
		i.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(d, "IHDR", ihdr.toByteArray());
		chunk(d, "IDAT", idat);
		chunk(d, "IEND", new byte[0]);
		return b.toByteArray();
	}

	static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	/** A silent MIDI file: one track holding a single rest and its end. */
	static byte[] midi() {
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0x60, (byte) 0xFF,
				0x2F, 0 };
	}
}
