/*
 * Runs the in-game world: it builds a scene's tile layers and units from resource streams,
 * interprets per-level event scripts, moves a clamped camera and draws message and choice panels.
 * init() prepares shared assets and save defaults, optionally restores the save record, then
 * enterLevel loads the event tables with loadState and starts the entry event. stepEvent executes
 * one instruction at an event's program counter; instructions that must wait are polled each frame
 * by update() until they call advanceEvent, and finished events start their successors through
 * jumpEvent. Per-scene persistence lives in stateBytes and the flag, trigger and event pair arrays
 * indexed by currentState: packActors fills them from the units, loadScene applies them back, and
 * saveGame writes them with the party state in the same field order init reads. Camera fields are
 * clamped in followCamera and copied into the TileMap, and Sprite2 reaches this instance through
 * static fields set by the constructor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

	// 1 while a timed battle is running
	int mode;

	// camera coordinates
	int camX, camY;
	/**
	 * Pixels the camera moves per followCamera call on each axis; setScrollSpeed keeps it at 0 or
	 * more.
	 */
	private int scrollSpeed;
	/**
	 * Camera destination as the view's top-left pixel; followCamera clamps it to 0..maxCamX and
	 * 0..limitY before the camera moves toward it.
	 */
	int targetX, targetY;
	/**
	 * Largest camera position, set at the end of loadScene from layer 3's origin minus the view
	 * size.
	 */
	private int maxCamX, limitY;
	/**
	 * When true, the next followCamera call jumps the camera straight to the target and then
	 * clears the flag.
	 */
	private boolean snapCamera;
	/**
	 * Set once the camera has reached the player while following it; from then on every
	 * followCamera call snaps instead of scrolling.
	 */
	private boolean followLocked;
	/**
	 * Unit whose position sets the camera target each frame; null while the camera is driven by
	 * jumpCamera.
	 */
	private Sprite2 focusActor;

	TileMap tileMap;

	/**
	 * Kept across scene loads: when a later scene loads object 0, loadScene keeps this object and
	 * only takes the new animation and inCombat value.
	 */
	GameUnit player;
	/**
	 * Pixel position taken from an opcode 0 operand, or from the restored save as savedX >> 10.
	 */
	int mapX;
	int mapY;
	/**
	 * Holds player.dead while opcode 18 walks the player with control blocked; update writes it
	 * back when the walk ends.
	 */
	private boolean inCombat;
	/**
	 * Kind 15 unit loaded in state 1, or restored in state 4; saveGame stores its position and
	 * targetUnit.
	 */
	GameUnit exitActor;
	int entryCamX;
	int entryCamY;

	/**
	 * Units of the current scene in load order, at most 512; after loadScene the player sits at
	 * index 0.
	 */
	GameUnit[] actors;
	/**
	 * Array slot where the player was loaded; loadScene swaps it to 0 and resets this to 0.
	 */
	byte actorIndex;
	/**
	 * Pool of sheetCount inactive kind-2 units added to layer 3; findFreeActor hands out the first
	 * inactive one.
	 */
	GameUnit[] menuItems;
	private int sheetCount;
	/**
	 * Set while loading a kind 1, phase 6 unit; it makes the pool use animation set 31 instead of
	 * 7.
	 */
	boolean useBattleSprites;
	/**
	 * Pool of MAX_SLOTS inactive units, built only when the scene contained an object 24.
	 */
	GameUnit[] menuSlots;
	int actorCount;

	static final int MAX_SLOTS = 30;

	/**
	 * Becomes true only after loadState has read every event; runEvent does nothing until then.
	 */
	boolean loaded;

	// event script storage
	private int eventCount;
	/**
	 * Id of the event flagged as the entry event in the script; enterLevel runs it.
	 */
	private int startEvent;
	/**
	 * Index of the event being executed; stepEvent, advanceEvent and jumpEvent all act on this
	 * slot.
	 */
	private int currentEvent;
	/**
	 * eventCode[event][instruction] is an array whose element 0 is the opcode and the rest are its
	 * operands.
	 */
	short[][][] eventCode;
	short[] eventLengths;
	private short[][] currentCode;
	boolean[] eventActive;
	/**
	 * Program counter per event, an index into that event's instruction list.
	 */
	short[] pcTable;
	/**
	 * Opcode being executed or waited on per event; 99 means the previous instruction finished and
	 * the next one has not run yet, -1 means the event ran off its end.
	 */
	short[] opTable;
	boolean[] eventDelays2;
	/**
	 * Keys of the events to start when this event ends; jumpEvent matches each one against
	 * eventTargets.
	 */
	short[][] eventArgs;
	byte[] eventArgCounts;
	/**
	 * Ids used by runEvent to find an event; eventTargets holds the separate key that other
	 * events' eventArgs refer to.
	 */
	short[] eventIds;
	short[] eventTargets;
	/**
	 * Milliseconds counted by opcodes 9 and 16 for each event.
	 */
	short[] timerTable;
	/**
	 * Per-millisecond step in 10-bit fixed point for an opcode 9 timed move, applied in update.
	 */
	int[] eventDx;
	int[] eventDy;

	short sceneType;
	/**
	 * Scene index 0..10 into the per-scene save arrays; loadScene copies it from nextLevel.
	 */
	short currentState;
	short nextSceneType;
	short nextLevel;
	short loadStep;

	/**
	 * Fifteen values read by opcode 5 in a ring, stepCounter choosing the entry.
	 */
	int[] savedRegisters;
	/**
	 * Ring index into savedRegisters; opcode 5 decrements it and wraps -1 back to 14.
	 */
	int stepCounter;
	/**
	 * Cleared by a failing opcode 5 compare, set or cleared by opcode 29, tested by opcodes 6 and
	 * 7.
	 */
	boolean conditionFlag;

	boolean messageActive;
	String messageKey;
	/**
	 * Number of wrapped lines that fit in the panel at once, capped at messageLineCount.
	 */
	int messageVisible;
	int messageLineCount;
	int messageScroll;
	/**
	 * Result of wrapText: [0] holds the characters, [1] the length of each line and [2] each
	 * line's start offset, so [1].length is the line count.
	 */
	char[][] messageLines;
	int messageIndex;

	/**
	 * Message panel animation; its piece 2 gives the text box offset and size.
	 */
	private Animation panelAnim;
	private Animation textAnim;
	private Animation textCursorAnim;
	private Animation textCursorAnim2;
	private Animation textCursorAnim3;

	/**
	 * 0 routes startChoiceEx and tickChoice to the first text box, any other value to the second.
	 */
	private int choiceMode;
	/**
	 * Visibility of the first choice box; phase is the matching flag for the second box.
	 */
	boolean choiceTop;
	private String choiceTitle;
	private int choiceVisible;
	private int choiceCount;
	private int choiceScroll;
	private char[][] choiceLines;
	private boolean phase;
	private String choiceTitle2;
	private int choiceVisible2;
	private int choiceCount2;
	private int choiceScroll2;
	private char[][] choiceLines2;

	Sprite titleSprite;
	Sprite menuSprite;
	Sprite optionSprite, optionSprite2;
	Sprite optionSprite3;
	Sprite[] menuSprites;
	/**
	 * Plays one pulse when pulsePending is 1; any other nonzero value repeats the pulse once per
	 * player hit, counted in pulseCount.
	 */
	Animation pulseAnim;
	int pulsePending;
	byte pulseCount;
	Animation[] spinAnims;
	Animation[] pulseAnims;
	TextRenderer fontRenderer;
	GameUnit selectedActor;
	byte battleScore;
	/**
	 * Milliseconds left in the timed battle; update counts it down while mode is 1.
	 */
	int timeLeft;
	int stackSize;
	/**
	 * Units put under control by opcode 30, at most eight; the references are dropped when the
	 * battle timer runs out.
	 */
	GameUnit[] stack;
	Sprite timerPanel;
	Sprite scorePanel;
	Sprite cursorSprite;
	Sprite arrowSprite, arrowSprite2;
	Animation fadeAnim;
	/**
	 * Score needed per battle index; battleTimes holds each battle's length in milliseconds.
	 */
	int[] requiredScores = new int[] { 15, 25, 20 };
	private int[] battleTimes = new int[] { 60000, 60000, 60000 };
	/**
	 * While true, a press of mask 256 or 128 flips startSelected in update.
	 */
	boolean inputEnabled;
	boolean[] partySlots;
	byte playerCount;
	byte battleIndex;
	byte[] bestScores;
	boolean startSelected;
	/**
	 * Set by opcode 20 while the player pans the picture; cleared when that instruction ends.
	 */
	boolean cameraLocked;
	Animation dialogAnim;
	Animation choiceAnim;
	/**
	 * Screen position of the opcode 20 picture; only cameraTargetY changes, by one pixel per
	 * frame.
	 */
	int cameraTargetX, cameraTargetY;
	short musicTrack;

	// saved game data
	private short saveState;
	private short saveMode;
	private byte mapFlagByte;
	/**
	 * Player world position and targetUnit; the positions are 10-bit fixed point and shifted down
	 * when restored.
	 */
	private int savedX, savedY, savedZ;
	private boolean[] saveSwitches;
	private byte[] saveVars, saveVarBytes;
	private boolean aliasFlag;
	private byte saveAlertLevel;
	/**
	 * One byte per unit slot for 11 scenes of 512 slots, 5632 bytes: low five bits state, 32 dead,
	 * 64 active, -1 nothing stored.
	 */
	private byte[] stateBytes;
	int partyGold;
	private int partyItem;
	private byte partySize;
	private short saveMusic;
	private byte[] saveFlags;
	/**
	 * Per scene count of flag pairs, -1 until loadScene first sizes them.
	 */
	private byte[] flagCounts;
	/**
	 * Per scene targetUnit and childIndex of each kind 8 unit, in load order.
	 */
	private short[][] flagFirsts, flagSeconds;
	private byte[] triggerCounts;
	/**
	 * Per scene pixel positions of each kind 9 unit, in load order.
	 */
	private short[][] triggerFirsts, triggerSeconds;
	private byte[] eventCounts;
	/**
	 * Per scene pixel positions of each kind 4 unit, in load order.
	 */
	private short[][] eventFirsts, eventSeconds;
	/**
	 * Last sequences opcode 12 set on units 666 and 333 in scene 2; -1 when none.
	 */
	private byte actor666Sequence, actor333Sequence;
	private int exitX, exitY, exitZ;
	/**
	 * Scratch for opcode 28: which of up to five listed units are in state 3.
	 */
	private boolean[] choiceFlags;
	/**
	 * The one unit listed by opcode 28 that was last seen not yet in state 3.
	 */
	private int lastTarget;
	int[] stateCodes = { 0x8, -1, -1, -1, 0 };
	// sequence of the chest's animation set that shows each item kind 0..15
	int[] itemSequences = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 };
	/**
	 * When set, loadMessage's current message is drawn at the panel's horizontal centre instead of
	 * the box's left edge.
	 */
	private boolean messageFlag2;
	/**
	 * Set when loadMessage gets its one special id; copied into messageFlag2 and cleared for that
	 * message only.
	 */
	private boolean messageFlag;
	/**
	 * Short read by readExtra for object type 1 ahead of the unit's own data; -1 means none was
	 * read, so kind 1 reads its phase from the stream.
	 */
	private int lastParam;
	Sprite backgroundSprite;
	private Sprite footerSprite;
	String titleText;
	int titleScroll, titleWidth;
	/**
	 * Per scene value from setSavedLevel, -1 when unset; while set, scene loads and dialog opcodes
	 * put the player in state 8.
	 */
	private short[] savedLevels;
	boolean showBoxes;
	boolean noClip;
	boolean actionsUnlocked;
	boolean[] savedActionFlags;
	int fadeLevel;
	/**
	 * Scales horizontal layout read from scene data by the view width over 240.
	 */
	boolean widescreen;
	/**
	 * One entry per screen column; fillLayer writes a colour into every entry.
	 */
	int[] colorBuffer;
	/**
	 * Colour value that fillLayer ignores, leaving the buffer unchanged.
	 */
	private int blankValue = -1;

	/**
	 * Prepares shared animations, sprites and save defaults, then enters the debug level, level 0
	 * or the level stored in the save record.
	 */
	final void init(){
		// Allocates the save arrays first; the restore below reads into them with readFully, which
		// fills each array's whole length.
		resetSave();
		sceneType = -1;
		currentState = -1;
		savedRegisters = new int[15];
		stepCounter = 0;

		titleSprite = new Sprite(Sprite.loadData(33555057));

		messageActive = false;

		// Each animation set is loaded before Animations are created from it.
		Sprite.loadAnimSet(4, 0);
		panelAnim = new Animation(4, 0);
		panelAnim.playSequence(0);

		pulseAnim = new Animation(4, 0);
		pulsePending = 0;

		spinAnims = new Animation[10];
		pulseAnims = new Animation[9];

		Sprite.loadAnimSet(20, 0);
		for (int i = 0; i < 10; i++) {
			spinAnims[i] = new Animation(20, 0);
			spinAnims[i].playSequence(i + 10);
		}
		for (int i = 0; i < 9; i++) {
			pulseAnims[i] = new Animation(20, 0);
			pulseAnims[i].playSequence(i + 20);
		}

		Sprite.loadAnimSet(19, 0);

		textAnim = new Animation(19, 0);
		textAnim.playSequence(0);
		textCursorAnim = new Animation(19, 0);
		textCursorAnim2 = new Animation(19, 0);
		textCursorAnim2.playSequence(1);
		textCursorAnim3 = new Animation(19, 0);

		fontRenderer = Sprite.mainFont;

		new Animation(0, 0);

		cameraLocked = false;

		stackSize = 0;
		stack = new GameUnit[8];

		partySlots = new boolean[3];
		bestScores = new byte[3];

		cursorSprite = new Sprite(Sprite.loadData(33555073));
		arrowSprite = new Sprite(Sprite.loadData(33555074));
		arrowSprite2 = new Sprite(Sprite.loadData(33555075));

		Sprite.loadAnimSet(4, 0);
		fadeAnim = new Animation(4, 0);
		fadeAnim.playSequence(1);

		musicTrack = 71;

		// Chained assignment zeroes the camera, its target and both limits.
		targetX = camX = targetY = camY = limitY = maxCamX = 0;
		snapCamera = false;
		focusActor = null;
		setScrollSpeed(24);
		// Restore path: continue from the saved record unless debug mode picks a fixed level.
		if (Sprite.restorePending) {
			if (Sprite.showDebug) {
				Sprite.restorePending = false;
				enterLevel(Sprite.debugLevel);
			} 
			else {
				boolean success = false;
		        if (Sprite.recordStoreExists(1)) {
		            ByteArrayInputStream bais = null;
		            DataInputStream dis = null;
		            try {
		                // Fields are read in exactly the order saveGame writes them; a change to
		                // one side shifts every later field.
		                byte[] data = Sprite.readRecord(1, 1);
		                bais = new ByteArrayInputStream(data);
		                dis = new DataInputStream(bais);
		                saveState = dis.readShort();
		                saveMode = dis.readShort();
		                mapFlagByte = dis.readByte();
		                savedX = dis.readInt();
		                savedY = dis.readInt();
		                savedZ = dis.readInt();
		                for (int i = 0; i < 4; i++)
		                    saveSwitches[i] = dis.readBoolean();
		                // Ten bytes each, since resetSave sized both arrays to 10.
		                dis.readFully(saveVars);
		                dis.readFully(saveVarBytes);
		                aliasFlag = dis.readBoolean();
		                saveAlertLevel = dis.readByte();
		                partyGold = dis.readInt();
		                partyItem = dis.readInt();
		                // Reads all 5632 state bytes, the length resetSave allocated.
		                dis.readFully(stateBytes);
		                partySize = dis.readByte();
		                saveMusic = dis.readShort();
		                for (int i = 0; i < 3; i++)
		                    saveFlags[i] = dis.readByte();
		                // A count of 0 or -1 reads no pairs and leaves the scene's arrays as
		                // resetSave left them, so loadScene sizes them on the first visit.
		                for (int i = 0; i < 11; i++) {
		                    flagCounts[i] = dis.readByte();
		                    if (flagCounts[i] > 0) {
		                        flagFirsts[i] = new short[flagCounts[i]];
		                        flagSeconds[i] = new short[flagCounts[i]];
		                        for (int j = 0; j < flagCounts[i]; j++) {
		                            flagFirsts[i][j] = dis.readShort();
		                            flagSeconds[i][j] = dis.readShort();
		                        }
		                    }
		                }
		                for (int i = 0; i < 11; i++) {
		                    triggerCounts[i] = dis.readByte();
		                    if (triggerCounts[i] > 0) {
		                        triggerFirsts[i] = new short[triggerCounts[i]];
		                        triggerSeconds[i] = new short[triggerCounts[i]];
		                        for (int j = 0; j < triggerCounts[i]; j++) {
		                            triggerFirsts[i][j] = dis.readShort();
		                            triggerSeconds[i][j] = dis.readShort();
		                        }
		                    }
		                }
		                for (int i = 0; i < 11; i++) {
		                    eventCounts[i] = dis.readByte();
		                    if (eventCounts[i] > 0) {
		                        eventFirsts[i] = new short[eventCounts[i]];
		                        eventSeconds[i] = new short[eventCounts[i]];
		                        for (int j = 0; j < eventCounts[i]; j++) {
		                            eventFirsts[i][j] = dis.readShort();
		                            eventSeconds[i][j] = dis.readShort();
		                        }
		                    }
		                }
		                actor666Sequence = dis.readByte();
		                actor333Sequence = dis.readByte();
		                for (int i = 0; i < 15; i++)
		                    savedRegisters[i] = dis.readInt();
		                // stepCounter was written as a single byte.
		                stepCounter = dis.readByte();
		                exitX = dis.readInt();
		                exitY = dis.readInt();
		                exitZ = dis.readInt();
		                // May already exist from an earlier init.
		                if (savedLevels == null)
		                    savedLevels = new short[11];
		                for (int i = 0; i < 11; i++)
		                    savedLevels[i] = dis.readShort();
		                success = true;
		            } catch (IOException e) {
		                // Any read failure, a short record included, deletes the store, and
		                // success stays false.
		                Sprite.deleteRecordStore(1);
		            } finally {
		                try {
		                    if (bais != null)
		                        bais.close();
		                    if (dis != null)
		                        dis.close();
		                } catch (IOException ignored) {
		                }
		            }
		        }
		        // Clearing restorePending stops loadScene from applying the half-read values to
		        // the player.
		        if (!success) {
		            Sprite.restorePending = false;
		            resetSave();
		        }
		        // After a failed restore resetSave put saveState back to 0, so this enters level
		        // 0.
		        enterLevel(saveState);
			}
		} 
		else {
		if (Sprite.showDebug) {
			enterLevel(Sprite.debugLevel);
		}
		else
			enterLevel(0);
		}

		// Sized to the screen width, one entry per column.
		colorBuffer = new int[Sprite.screenWidth];
		// A fresh game marks all 11 scenes as having no saved level.
		if (savedLevels == null) {
			savedLevels = new short[11];
			for (int i = 0; i < 11; i++)
				savedLevels[i] = -1;
		}

	}

 	/**
 	 * Drops level-wide sprites, the map's buffer image and the per-scene save arrays, empties both
 	 * unit pools and unloads animation sets. Afterwards stateBytes and the pair arrays are null,
 	 * so packActors, saveGame and loadScene need resetSave or init to run again before use.
 	 */
 	final void reset(){
		menuSprite = null;
		menuSprites = null;
		titleSprite = null;
		pulseAnim = null;
		TileMap map = tileMap;
		map.releaseArrays();
		map.bufferImage = null;
		map.targetGraphics = null;
		stateBytes = null;
		scorePanel = null;
		timerPanel = null;
		flagFirsts = null;
		flagSeconds = null;
		triggerFirsts = null;
		triggerSeconds = null;
		eventFirsts = null;
		eventSeconds = null;

		clearActors();
		clearMenu();
		clearCaches();
		clearBaseCaches();

		Sprite.unloadAnimSet(6, 0);
		Sprite.unloadAnimSet(20, 0);
		Sprite.unloadAnimSet(25, 0);
	}

	/**
	 * Publishes this screen and its map through Sprite2's static fields; unit parsing in loadScene
	 * reads widescreen, lastParam and view sizes through Sprite2.camera.
	 */
	public GameScreen() {
		tileMap = new TileMap();

		Sprite2.camera = this;
		Sprite2.tileMap = tileMap;
	}

	/**
	 * Looks up the event resource for the level index, loads its event tables, clears opcode 28's
	 * scratch flags and starts the entry event.
	 */
	private void enterLevel(int index) {
		int id = Sprite.getIntArray(622789260)[index];

		loadState(id);

		choiceFlags = new boolean[5];

		runEvent(startEvent);

	}

	/**
	 * Per-frame tick with dt in milliseconds. Units and active pool units update first, then
	 * either waiting script instructions are polled (mode != 1) or the battle timer runs, then the
	 * camera follows, the map updates, the pulse animation plays and the selection toggle is read.
	 */
	final void update(int dt) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) actors[i].update(dt);
        }
		if (menuItems != null) {
			// Only active pool units are updated.
			for (int i = 0; i < sheetCount; i++) {
				if (menuItems[i] != null) {
					if (menuItems[i].active) menuItems[i].update(dt);
				}
			}
		}
        if (menuSlots != null) {
            for (int i = 0; i < MAX_SLOTS; i++) {
                if (menuSlots[i] != null) {
                    if (menuSlots[i].active) menuSlots[i].update(dt);
                }
            }
        }

		if (mode != 1) {

			// Events are polled in index order; an event that jumpEvent starts at a higher index
			// can also run in this same frame.
			for (int i = 0; i < eventCount; i++) {

				if (eventActive[i]) {
					currentEvent = i;
					// The loop below runs stepEvent until an instruction waits: each finished
					// instruction sets opTable back to 99, and when the last one ends advanceEvent
					// stores -1, which stops the loop.
					currentCode = eventCode[currentEvent];
					// opcode 99 marks a finished step
					while (opTable[currentEvent] == 99) {
						 stepEvent();
					}
					int pc = pcTable[currentEvent];

					int op = opTable[currentEvent];

					// Waits until the camera has reached its clamped target.
					if (op == 2) {

						if (atTarget()) {
							advanceEvent();

						}
					}

					else if (op == 3) {

						// Waits until unit a is in state b; a missing unit ends the wait at once.
						int a = currentCode[pc][1];
						int b = currentCode[pc][2];

						GameUnit target;

						if ((target = findActor(a)) == null || target.state == b) {
							advanceEvent();
						}
					}

					else if (op == 8) {

						// tickMessage returns true after the last page has been passed.
						if (tickMessage()) {

							endMessage();

							advanceEvent();
						}

					} 

					else if (op == 19) {

						if (tickChoice()) {
							// Clears pressed keys so the confirming press does not act again this
							// frame.
							Sprite.keysPressed = 0;

							Sprite.clearPressed(-1);

							advanceEvent();

						}
					} else if (op == 9) {

						// Operand 4 is the move length in milliseconds. For example, 100 pixels
						// (102400 fixed) over 500 ms gives eventDx 204, so a 16 ms frame moves
						// 3264 units.
						int actorId = currentCode[pc][1];

						int targetY = currentCode[pc][4];

						Sprite2 sprite;

						if ((sprite = findActor(actorId)) != null) {

							sprite.worldX += eventDx[currentEvent] * dt;

							sprite.worldY += eventDy[currentEvent] * dt;

						}

						timerTable[currentEvent] += dt;

						if (timerTable[currentEvent] >= targetY) {

							advanceEvent();

						}

					} else if (op == 13) {
						// wait for the camera to reach its focus
						boolean clear = currentCode[pc][2] == 1;

						// With operand 2 equal to 1 stepEvent already advanced after snapping, so
						// only the scrolling case waits here.
						if (!clear) {
							if (atTarget()) {
								advanceEvent();
							}
						}
					} else if (op == 16) {
						// wait until the timer expires
						int i7 = currentCode[pc][1];

						// Operand 1 is the wait in milliseconds, counted from the 0 stepEvent
						// stored.
						timerTable[currentEvent] += dt;
						if (timerTable[currentEvent] >= i7) {

							advanceEvent();
						}
					} else if (op == 18) {

						// Operands are pixels turned into 10-bit fixed point; moveTo runs each
						// frame and state 0 marks arrival.
						int a = currentCode[pc][1];

						int b = currentCode[pc][2] << 10;

						int c = currentCode[pc][3] << 10;

						GameUnit target;
						if ((target = findActor(a)) != null) {

							target.moveTo(b, c);

							if (target.state == 0) {
								// On arrival a kind 1 unit re-places its attack box and takes the
								// point as its new home; the player gets back the dead flag saved
								// by stepEvent.
								if (target.kind == 1) {
									target.placeAttackBox();
									target.homeX = target.worldX;
									target.homeY = target.worldY;
								} else if (target == player) {
									player.dead = inCombat;
								}
								advanceEvent();
							}
						}
					}

					else if (op == 33) {

						// Moves c pixels from home: b 0 up, 1 down, 2 left, 3 right. Example: home
						// x 5120, b 3, operand 4 gives c 4096 and a target x of 9216.
						int a = currentCode[pc][1];
						int b = currentCode[pc][2];
						int c = (currentCode[pc][3]) << 10;

						GameUnit target;
						if ((target = findActor(a)) != null) {
							int x = target.homeX;
							int y = target.homeY;
							if (b == 0) {
								y -= c;
							} else if (b == 1) {
								y += c;
							} else if (b == 2) {
								x -= c;
							} else if (b == 3) {
								x += c;
							}
							target.moveTo(x, y);
							if (target.state == 0) {
								advanceEvent();
							}
						}
					} else if (op == 20) {

						// computeBounds fills Animation.boundsResult and findPieceAt(0) fills
						// queryBuffer; both are read by the checks below.
						choiceAnim.computeBounds();

						dialogAnim.findPieceAt(0);

						boolean up = false;
						boolean down = false;

						if (Sprite.isHeld(256)) {
							up = true;
						} else if (Sprite.isHeld(128)) {
							down = true;
						}
						// Holding mask 256 moves the picture up and mask 128 moves it down, one
						// pixel per frame, while its edge stays inside the panel; a press of mask
						// 16 with neither held ends the instruction and returns control.
						if (up) {
							if (cameraTargetY + Animation.boundsResult[3] > (Sprite.screenHeight >> 1)
									+ Animation.queryBuffer[3]
									+ Animation.queryBuffer[1]) {
								cameraTargetY--;
							}
						} else if (down) {
							if (cameraTargetY + Animation.boundsResult[1] < (Sprite.screenHeight >> 1)
									+ Animation.queryBuffer[1]) {
								cameraTargetY++;
							}
						} else {
							if (Sprite.isKeyPressed(16)) {
								advanceEvent();
								player.dead = false;
								cameraLocked = false;
							}
						}
					} else if (op == 25) {

						// Operand 1 is a 1-based action index; waits until that action count
						// equals operand 2.
						int a = currentCode[pc][1] - 1;
						int b = currentCode[pc][2];
						if (player.actionCounts[a] == b) {

							advanceEvent();

						}
					} else if (op == 28) {

						// Lists up to five unit ids, ending early at -1. Example: ids 10, 11, 12
						// with 10 and 12 in state 3 stores 11 in lastTarget; once 11 also reaches
						// state 3 and turns inactive, unit a becomes active at 11's position.
						int a = currentCode[pc][1];
						int count = 0;
						int countDead = 0;
						for (byte j2 = 0; j2 < 5; j2++) {
							choiceFlags[j2] = false;
						}

						for (byte j2 = 0; j2 < 5; j2++) {
							short id = currentCode[pc][2 + j2];
							if (id == -1)
								break;
							count++;
							if (findActor(id).state == 3) {
								choiceFlags[j2] = true;
								countDead++;
							}
						}
						if (countDead == count - 1) {
							// remember the one actor not yet in state 3
							for (byte j2 = 0; j2 < count; j2++) {
								short id = currentCode[pc][2 + j2];
								if (choiceFlags[j2] == false) {
									if (lastTarget != id) {
										lastTarget = id;
									}
								}
							}
						}
						if (countDead == count) {

							if (!findActor(lastTarget).active) {
								findActor(a).active = true;
								findActor(a).worldY = findActor(lastTarget).worldY;
								findActor(a).worldX = findActor(lastTarget).worldX;
								advanceEvent();
							}
						}
					} else if (op == 34) {

						// Waits until unit b turns inactive, then activates unit a at b's
						// position.
						int a = currentCode[pc][1];
						int b = currentCode[pc][2];
						if (!findActor(b).active) {
							findActor(a).active = true;
							findActor(a).worldY = findActor(b).worldY;
							findActor(a).worldX = findActor(b).worldX;

							advanceEvent();
						}

					} else if (op == 41) {
						// Waits until unit a turns inactive.
						int a = currentCode[pc][1];

						if (!findActor(a).active) {
							advanceEvent();
						}
					}

				}
			}

		} else {

			// Battle mode polls no scripts; when time runs out the controlled units are released
			// and script polling resumes.
			timeLeft -= dt;

			if (timeLeft <= 0) {

				for (int i = 0; i < stackSize; i++) {
					stack[i] = null;
				}

				stackSize = 0;

				timeLeft = 0;

				mode = 0;

			}

		}

		// Runs after the units so the camera follows positions updated this frame.
		followCamera();

		tileMap.update(dt);

		if (pulsePending != 0) {

			// pulseCount keeps counting from its current value, which update never resets.
			pulseAnim.advanceFrames(dt);
			if (pulsePending == 1) {

				if (pulseAnim.isFinished()) {

					pulseAnim.stepForward();
					pulsePending = 0;
				}
			} 

			else {
				// Example: with player.hits 3 the second finished pulse switches to sequence 4 and
				// the third ends the pulses.
				if (pulseAnim.isFinished()) {

					pulseCount++;
					pulseAnim.stepForward();
					if (pulseCount == player.hits - 1) {
						pulseAnim.playSequence(4);
					}

					if (pulseCount == player.hits) {
						pulsePending = 0;
					}
				}
			}
		}

		// Either mask flips the two-way selection.
		if (inputEnabled) {
			if (Sprite.isKeyPressed(256)
					|| Sprite.isKeyPressed(128))
				startSelected = !startSelected;
		}

	}

	/**
	 * Linear search by the unit's script index, not by array slot; the first match wins and null
	 * means absent.
	 */
	final GameUnit findActor(int i) {
		for (int j = 0; j < actorCount; j++) {
			if (actors[j] != null) {
				if (actors[j].index == i) {
					return actors[j];
				}
			}
		}
		return null;
	}

	/**
	 * Opens the selection with startSelected on and the battle index at 0.
	 */
	final void resetInput() {
		battleIndex = 0;
		inputEnabled = true;
		startSelected = true;
	}

	/**
	 * Passing blankValue leaves the buffer as it was.
	 */
	public final void fillLayer(int color) {
		if (color != blankValue) {
			for (int i = 0; i < colorBuffer.length; i++) {
				colorBuffer[i] = color;
			}
		}
	}

	/**
	 * Sets the scene type for the next load, builds the tile sprites from an id list chosen by
	 * index, and loads the menu and option sprites except for scene type 2.
	 */
	final void loadMap(int index) {

		sceneType = nextSceneType;

		int[] tValue = Sprite.getIntArray(index + 622789262);

		int tCount = tValue.length;
		Sprite[] tSprites = new Sprite[tCount];
		for (int i = 0; i < tCount; i++) {
			byte[] data = Sprite.loadData(tValue[i]);
			tSprites[i] = new Sprite(data);
		}
		tileMap.tileTypes = tSprites;

		if (nextSceneType != 2) {
			menuSprite = new Sprite(Sprite.loadData(33555058));

			optionSprite = new Sprite(Sprite.loadData(33555059));
			optionSprite2 = new Sprite(Sprite.loadData(33555060));
			optionSprite3 = new Sprite(Sprite.loadData(33555061));

			menuSprites = new Sprite[4];
			for (int i = 0; i < 4; i++) {
				menuSprites[i] = new Sprite(Sprite
						.loadData(33555062 + i));
			}
		}

	}

	/**
	 * Resets the map to eight empty layer slots and reads the scene stream: a layer count, then
	 * per layer a tile grid (type 0) or an object layer (type 1) of scenery and units. It then
	 * moves the player to index 0, sizes or applies per-scene saved state, applies a pending
	 * restore and sets the camera limits from layer 3. Errors are swallowed and the stream is
	 * closed in finally.
	 */
	final void loadScene(int index){

		currentState = nextLevel;

		TileMap map = this.tileMap;

		// All layer tables hold eight entries, so a scene can have at most eight layers.
		map.layerCount = 0;
		map.currentLayer = -1;
		map.layerTypes = new byte[8];
		map.layerCounts = new short[8];
		map.scaleY = new byte[8];
		map.scaleX = new byte[8];
		map.layerOriginX = new short[8];
		map.layerOriginY = new short[8];
		map.layerWidths = new short[8];
		map.layerHeights = new short[8];
		map.tileGrid = new short[8][];
		map.layerSorted = new boolean[8];
		map.visibleCounts = new short[8];
		map.sortedIndices = new short[8][];
		map.pixelX = 0;
		map.pixelY = 0;
		map.viewWidth = 0;
		map.viewHeight = 0;
		map.visibleRows = new byte[8];
		map.visibleCols = new byte[8];
		map.layerSprites = new Sprite2[8][];
		map.lastCellX = -2147483647;
		map.lastCellY = -2147483647;
		map.activeLayer = -1;
		map.scrollOffset = 0;
		map.scrollSpeed = 0;
		map.autoScroll = false;

		// Sets the view size before layers are read; the visible cell counts below use it.
		this.tileMap.setDimensions(Sprite.screenWidth, Sprite.screenHeight);

		actorCount = 0;
		// 512 slots match the 512 state bytes each scene has in stateBytes.
		actors = new GameUnit[512];

		// Counts of objects 8, 9 and 4 in this scene; they size the per-scene pair arrays after
		// the loop.
		byte flagCounter2 = 0;

		byte x8 = 0;

		byte x5 = 0;

		useBattleSprites = false;

			DataInputStream dis = Sprite
					.openStream(Sprite.getIntArray(622789266)[index]);
			try {

				int x7 = 0;
				int ELC_count = dis.readByte();

				for (int i = 0; i < ELC_count; i++) {

					byte layerType = dis.readByte();

					if (layerType == 0) {

						// Tile header: origin x and y, two cell sizes, then two grid counts; the
						// byte values are masked with 0xFF so 128..255 stay positive.
						int drawX = dis.readShort();
						short drawY = dis.readShort();
						int offsetX = dis.readByte() & 0xFF;
						int offsetY = dis.readByte() & 0xFF;
						int drawCount = dis.readByte() & 0xFF;
						int rowCount = dis.readByte() & 0xFF;

						int count = 0;
						int original = rowCount;
						// Widescreen scales the origin x and the row count by screenWidth / 240,
						// e.g. 30 becomes 40 at width 320.
						if (widescreen) {
							drawX = drawX * Sprite.screenWidth / 240;

							rowCount = rowCount * Sprite.screenWidth / 240;
						}

						short[] indices = new short[drawCount * rowCount];
						short idx;
						for (int j = 0; j < indices.length; j++) {

							// For widescreen, count tracks the position in the current run: the
							// first `original` entries are read from the stream, further ones are
							// copied from earlier entries, and once count passes rowCount the next
							// value is read and count restarts at 1.
							if (widescreen) {
								if (++count > original) {

									if (count > rowCount) {

										idx = dis.readShort();

										indices[j] = idx;
										count = 1;
									} else {

										indices[j] = indices[j / drawCount + j
												% rowCount];
									}
								} else {
									idx = dis.readShort();

									indices[j] = idx;

								}
							} else {
								idx = dis.readShort();

							indices[j] = idx;
							}

						}

						map.layerTypes[map.layerCount] = 0;
						map.layerOriginX[map.layerCount] = (short) drawX;
						map.layerOriginY[map.layerCount] = (short) drawY;
						map.scaleY[map.layerCount] = (byte) offsetX;
						map.scaleX[map.layerCount] = (byte) offsetY;
						map.layerWidths[map.layerCount] = (short) drawCount;
						map.layerHeights[map.layerCount] = (short) rowCount;
						map.tileGrid[map.layerCount] = indices;

						// Ceiling division plus one, e.g. view height 320 with cell size 16 gives
						// (320 + 15) / 16 + 1 = 21 cells.
						map.visibleRows[map.layerCount] = (byte) ((map.viewHeight + (offsetY - 1)) / offsetY + 1);
						map.visibleCols[map.layerCount] = (byte) ((map.viewWidth + (offsetX - 1)) / offsetX + 1);

						// The first tile layer sizes the shared buffer image; later tile layers
						// reuse it.
						if (map.bufferImage == null) {
							map.viewRadiusX = map.visibleRows[map.layerCount];
							map.viewRadiusY = map.visibleCols[map.layerCount];
							map.bufferWidth = map.viewRadiusY
									* map.scaleY[map.layerCount];
							map.bufferHeight = map.viewRadiusX
									* map.scaleX[map.layerCount];
							map.bufferImage = Image.createImage(
									map.bufferWidth, map.bufferHeight);
							map.targetGraphics = map.bufferImage
									.getGraphics();

						}
						// The first tile layer read becomes the active layer.
						if (map.activeLayer < 0) {

							map.activeLayer = map.layerCount;

						}
						map.layerCount++;

					} else if (layerType == 1) {

						int drawX = dis.readShort();
						short drawY = dis.readShort();
						if (widescreen) {
							drawX = drawX * Sprite.screenWidth / 240;
						}

					short propCount = dis.readShort();

					sheetCount = 40;

					// Room for the objects plus the 40-unit pool and the 30-unit slot pool, e.g.
					// 100 objects give 172 entries.
					int capacity = propCount + 2 + sheetCount + MAX_SLOTS;

					map.layerOriginX[map.layerCount] = (short) drawX;
					map.layerOriginY[map.layerCount] = (short) drawY;
					map.layerTypes[map.layerCount] = 1;

					map.layerTypes[map.layerCount] |= 16;
					map.layerCounts[map.layerCount] = 0;

					map.layerSprites[map.layerCount] = new Sprite2[capacity];
					map.layerSorted[map.layerCount] = true;

					map.visibleCounts[map.layerCount] = 0;

					map.sortedIndices[map.layerCount] = new short[capacity];

					map.layerCount++;

					int totalCount = 0;
					// A player carried over from the previous scene restarts its first-tick and
					// box-lock flags.
					if (player != null) {
						player.firstTick = true;

						player.boxLocked = false;

					}

					// Each record holds x, y, animation group, sequence, layer, mode, one skipped
					// byte and an object id; -1 marks plain scenery.
					while (totalCount++ < propCount) {
						short posX = dis.readShort();

						short posY = dis.readShort();

						byte animGroup = dis.readByte();

						byte animSequence = dis.readByte();

						byte animLayer = dis.readByte();
						byte animMode = dis.readByte();

						dis.readByte();

						short objectId = dis.readShort();

						if (objectId == -1) {

							Sprite2 scenery = new Sprite2();

							scenery.setPosition(posX, posY);

							scenery.active = true;
							scenery.setAnimation(animGroup, animSequence, animLayer, animMode);

							this.tileMap.addSprite(i, scenery);

						} else {
							// Units also carry a parameter and a variant; readExtra may take one
							// more short before the kind's own data.
							short unitParam = dis.readShort();
							byte unitVariant = (byte) dis.readShort();
							// Reset before readExtra so a value from an earlier unit is not
							// reused.
							lastParam = -1;
							readExtra(objectId, dis);
							actors[actorCount] = new GameUnit();

							actors[actorCount].setup((byte) objectId, unitParam,
									unitVariant, posX, posY);
							actors[actorCount].setAnimation(animGroup, animSequence, animLayer, animMode);

							actors[actorCount].id = actorCount;

							GameUnit objProto = actors[actorCount];

							// A case that ends with break parse skips the shared box read below
							// the switch; a plain break runs it.
							parse: {
							try {
								// frameBase remembers the animation index the unit started with.
								if (objProto.animation != null) {
									objProto.frameBase = objProto.animation.currentIndex;
								}

								if (dis != null) {
									switch (objProto.kind) {
									case 0:

										// Scales the stream value by 24 / 100 into 10-bit fixed
										// point, e.g. 50 gives 1228800 / 100 = 12288.
										objProto.speed = (dis
												.readShort() * 24) << 10;
										objProto.speed = objProto.speed / 100;

										objProto.maxHits = dis.readShort();

										objProto.inCombat = dis.readShort() > 0;
										// This form divides before shifting, so the fraction is
										// lost: 51 gives 12 << 10 = 12288, while the form above
										// gives 12533.
										objProto.reach = dis.readShort() * 24 / 100 << 10;

										objProto.stepSize = (dis.readShort() * 24) << 10;
										objProto.stepSize = objProto.stepSize / 100;

										if (objProto.inCombat)
											objProto.aggressive = false;

										objProto.alertLevel = (byte) dis
												.readShort();

										objProto.chaseStep = (dis.readShort() * 24) << 10;
										objProto.chaseStep = objProto.chaseStep / 100;
										break parse;

									case 1: {

										// Uses the phase readExtra read ahead of the unit data,
										// else reads it here.
										if (Sprite2.camera.lastParam == -1)
											objProto.phase = dis.readShort();
										else
											objProto.phase = Sprite2.camera.lastParam;


										// A failure inside the phase data is printed, and loading
										// goes on with break parse.
										try {
											if (dis != null) {
												switch (objProto.phase) {
													case 0:

														// The attack box is stored in pixels as offset plus
														// the unit's position; entries 2 and 3 are its size
														// and entry 4 is set to 1.
														objProto.attackBox = new int[6];
														objProto.speed = dis.readShort() * 24 / 100 << 10;

														objProto.maxHits = dis.readShort();

														objProto.homeX = objProto.worldX;
														objProto.homeY = objProto.worldY;
														objProto.attackOffset = new int[2];

														objProto.attackOffset[0] = dis.readShort();

														objProto.attackOffset[1] = dis.readShort();

														objProto.attackBox[0] = objProto.attackOffset[0]
																+ (objProto.worldX >> 10);
														objProto.attackBox[1] = objProto.attackOffset[1]
																+ (objProto.worldY >> 10);
														objProto.attackBox[2] = dis.readShort();

														objProto.attackBox[3] = dis.readShort();

														objProto.attackBox[4] = 1;

														objProto.spawnBoxCount = 2;

														objProto.readSpawnBoxes(dis);
														objProto.pursuitLimit = dis.readShort() * 24 / 100 << 10;

														objProto.pursuitStep = dis.readShort() * 24 / 100 << 10;

														break;

													case 1:

														objProto.hasMoved = dis.readShort();

														objProto.maxHits = dis.readShort();

														objProto.stateLimit = dis.readShort();

														objProto.spawnBoxCount = 2;

														objProto.readSpawnBoxes(dis);
														objProto.idleLimit = dis.readShort();

														// A positive stream value starts the unit in state
														// 5.
														if (objProto.hasMoved > 0)
															objProto.setState(5);

														objProto.variant = (byte) dis.readShort();

														objProto.mode = 0;

														break;

													case 2:

														// When a widescreen view is under 320 pixels tall,
														// speed is scaled by viewHeight / 320, e.g. raw 50
														// at height 240 gives 9216.
														if (Sprite2.camera.widescreen) {
															if (Sprite2.camera.tileMap.viewHeight < 320) {
																objProto.speed = (dis
																		.readShort()
																		* 24 << 10)
																		* Sprite2.camera.tileMap.viewHeight
																		/ 320 / 100;
															} else {
																objProto.speed = dis.readShort() * 24 / 100 << 10;
															}
														} else {
															objProto.speed = dis.readShort() * 24 / 100 << 10;
														}

														objProto.state = (byte) dis.readShort();

														objProto.searchRange = dis.readShort() * 24 / 100 << 10;

														break;

													case 3:

														objProto.attackBox = new int[6];
														objProto.speed = dis.readShort() * 24 / 100 << 10;

														objProto.maxHits = dis.readShort();

														objProto.attackOffset = new int[2];

														objProto.attackOffset[0] = dis.readShort();

														objProto.attackOffset[1] = dis.readShort();

														objProto.attackBox[0] = objProto.attackOffset[0]
																+ (objProto.worldX >> 10);
														objProto.attackBox[1] = objProto.attackOffset[1]
																+ (objProto.worldY >> 10);
														objProto.attackBox[2] = dis.readShort();

														objProto.attackBox[3] = dis.readShort();

														objProto.attackBox[4] = 1;

														objProto.spawnBoxCount = 2;

														objProto.readSpawnBoxes(dis);
														objProto.readHurtBoxes(dis);

														objProto.readGuardBoxes(dis);
														objProto.mode = 4;

														break;

													case 4:
													case 7:

														objProto.attackBox = new int[6];
														objProto.speed = dis.readShort() * 24 / 100 << 10;

														objProto.maxHits = dis.readShort();

														objProto.homeX = objProto.worldX;
														objProto.homeY = objProto.worldY;
														objProto.attackOffset = new int[2];

														objProto.attackOffset[0] = dis.readShort();

														objProto.attackOffset[1] = dis.readShort();

														objProto.attackBox[0] = objProto.attackOffset[0]
																+ (objProto.worldX >> 10);
														objProto.attackBox[1] = objProto.attackOffset[1]
																+ (objProto.worldY >> 10);
														objProto.attackBox[2] = dis.readShort();

														objProto.attackBox[3] = dis.readShort();

														objProto.attackBox[4] = 1;

														objProto.spawnBoxCount = 1;

														objProto.readSpawnBoxes(dis);
														objProto.readHurtBoxes(dis);

														if (objProto.phase == 7) {
															objProto.sideRange = dis.readShort() * 24 / 100 << 10;

															objProto.frontRange = dis.readShort() * 24 / 100 << 10;

														}
														break;

													case 5: {

														objProto.stateTimer = 0;
														objProto.stateLimit = dis.readShort();
														dis.readShort();

														objProto.flashLimit = dis.readShort();
														objProto.flashLimit2 = dis.readShort();

														objProto.readHurtBoxes(dis);
														objProto.readGuardBoxes(dis);

														objProto.leftBox = objProto
																.readBox(dis, objProto.leftBox);
														objProto.rightBox = objProto
																.readBox(dis, objProto.rightBox);

														objProto.leftFlag = true;
														objProto.rightFlag = true;

														break;
													}
													case 6: {

														objProto.params = new int[17];
														objProto.homeX = objProto.worldX;
														objProto.homeY = objProto.worldY;
														// A widescreen view taller than 320 lifts home by
														// half the extra height, e.g. height 400 gives (80
														// >> 1) << 10 = 40960.
														if (Sprite2.camera.widescreen
																&& 320 < Sprite2.camera.tileMap.viewHeight) {
															objProto.homeY -= Sprite2.camera.tileMap.viewHeight
																	- 320 >> 1 << 10;
														}

														objProto.params[0] = 0;
														objProto.params[2] = 0;
														objProto.params[4] = 0;
														objProto.params[1] = dis.readShort();
														objProto.params[3] = dis.readShort();
														objProto.params[5] = dis.readShort();

														objProto.flashLimit = dis.readShort();
														objProto.flashLimit2 = dis.readShort();

														objProto.mode = 6;

														// hits and maxHits share one value; params[6] is
														// that percentage of maxHits, e.g. 25 of 200 gives
														// 50.
														objProto.hits = objProto.maxHits = dis.readShort();
														objProto.params[6] = dis.readShort()
																* objProto.maxHits / 100;

														objProto.variant = 1;

														objProto.extraBoxes = new int[5][6];

														objProto.travelLimit = dis.readShort() * 24 / 100 << 10;
														objProto.params[13] = dis.readShort() * 24 / 100 << 10;
														objProto.params[14] = dis.readShort() * 24 / 100 << 10;
														objProto.params[15] = dis.readShort() * 24 / 100 << 10;

														objProto.params[8] = dis.readShort();
														objProto.params[10] = dis.readShort();
														objProto.params[11] = dis.readShort();

														objProto.speed = dis.readShort() * 24 / 100 << 10;
														objProto.suppressed = true;
														// Makes the pool built after the object loop use
														// animation set 31.
														Sprite2.camera.useBattleSprites = true;

														break;
													}
													default:
														break;
												}
											}

										} catch (Exception e) {
											e.printStackTrace();
										}

										break parse;
									}

									case 3:

										// A paused unit starts in state 2; action kinds 1, 2, 3
										// and 15 also carry a linked unit.
										objProto.paused = dis.readShort() > 0;
										objProto.actionKind = (byte) dis.readShort();

										if (objProto.paused)
											objProto.setState(2);

										if (objProto.actionKind == 1
												|| objProto.actionKind == 2
												|| objProto.actionKind == 3
												|| objProto.actionKind == 15) {
											objProto.linkedUnit = dis.readShort();
										}
										break parse;

									case 4:

										// Whole pixels shifted into fixed point without the 24 /
										// 100 scaling.
										objProto.targetY = dis.readShort() << 10;

										objProto.speed = dis.readShort() << 10;

										objProto.walkable = true;
										objProto.boxDirty = true;
										break parse;

									case 5:
									case 27:
									case 31:
									case 33: {
										objProto.setState(0);
										int hitBox0 = dis.readShort();
										// Widescreen scales the box x offset and width by
										// viewWidth / 240 and keeps the box x at 0 or more, e.g.
										// offset 120 at width 320 becomes 160.
										if (Sprite2.camera.widescreen) {
											hitBox0 = hitBox0
													* Sprite2.camera.tileMap.viewWidth / 240;
										}
										objProto.hitBox[0] = hitBox0
												+ (objProto.worldX >> 10);
										objProto.hitBox[1] = dis.readShort()
												+ (objProto.worldY >> 10);
										objProto.hitBox[2] = dis.readShort();
										objProto.hitBox[3] = dis.readShort();
										objProto.hitBox[4] = 0;
										objProto.hitBox[5] = 0;

										objProto.linkedUnit = dis.readShort();
										if (Sprite2.camera.widescreen) {
											if (objProto.hitBox[0] < 0) {
												objProto.hitBox[0] = 0;
											}
											objProto.hitBox[2] = objProto.hitBox[2]
													* Sprite2.camera.tileMap.viewWidth / 240;
										}
										objProto.keepBoxes = true;
										objProto.boxDirty = true;
										break parse;
									}

									case 6: {

										short value = dis.readShort();

										// Each entry keeps the masked bit's value, not 1, e.g. 10
										// gives 8, 0, 2, 0.
										objProto.hitBox[0] = value & 8;
										objProto.hitBox[1] = value & 4;
										objProto.hitBox[2] = value & 2;
										objProto.hitBox[3] = value & 1;

										objProto.bodyBox[0] = dis.readShort() + (objProto.worldX >> 10);
										objProto.bodyBox[1] = dis.readShort() + (objProto.worldY >> 10);
										objProto.bodyBox[2] = dis.readShort();
										objProto.bodyBox[3] = dis.readShort();
										objProto.bodyBox[4] = 1;
										objProto.bodyBox[5] = 1;

										objProto.blocked = dis.readShort() > 0;

										objProto.boxDirty = true;
										break parse;
									}

									case 7:

										objProto.mode = dis.readShort();
										objProto.linkedUnit = dis.readShort();
										break parse;

									case 8:

										objProto.linkedUnit = dis.readShort();
										objProto.soundId = dis.readShort();
										objProto.childIndex = dis.readShort();

										if (objProto.childIndex >= 0) {
											objProto.state = 1;
											objProto.setState(objProto.state);
										}

										objProto.boxDirty = true;
										break parse;

									case 9:

										objProto.active = dis.readShort() > 0;
										objProto.updateBoxes();
										break parse;

									case 10: {

										// Animation sets 1 and 2 override the frame base taken at
										// setup.
										if (objProto.animation.animSetId == 1) {

											objProto.frameBase = 19;
										} else if (objProto.animation.animSetId == 2) {

											objProto.frameBase = 28;
										}

										short value = dis.readShort();

										objProto.pushBox[0] = dis.readShort() + (objProto.worldX >> 10);
										objProto.pushBox[1] = dis.readShort() + (objProto.worldY >> 10);
										objProto.pushBox[2] = dis.readShort();
										objProto.pushBox[3] = dis.readShort();
										objProto.pushBox[4] = 2;
										objProto.pushBox[5] = 2;

										objProto.headingSet = dis.readShort() > 0;

										objProto.setState(value);
										break parse;
									}

									case 11:

										objProto.setState(dis.readShort());

										objProto.pushBox[0] = dis.readShort()
												+ (objProto.worldX >> 10);
										objProto.pushBox[1] = dis.readShort()
												+ (objProto.worldY >> 10);
										objProto.pushBox[2] = dis.readShort();
										objProto.pushBox[3] = dis.readShort();
										objProto.pushBox[4] = 2;
										objProto.pushBox[5] = 2;
										break parse;

									case 13:

										objProto.linkedUnit = dis.readShort();

										objProto.hitBox[0] = dis.readShort() + (objProto.worldX >> 10);
										objProto.hitBox[1] = dis.readShort() + (objProto.worldY >> 10);
										objProto.hitBox[2] = dis.readShort();
										objProto.hitBox[3] = dis.readShort();
										objProto.hitBox[4] = 0;
										objProto.hitBox[5] = 0;

										objProto.keepBoxes = true;

										objProto.boxDirty = true;
										break parse;

									case 14:

										objProto.hitBox[0] = dis.readShort()
												+ (objProto.worldX >> 10);
										objProto.hitBox[1] = dis.readShort()
												+ (objProto.worldY >> 10);
										objProto.hitBox[2] = dis.readShort();
										objProto.hitBox[3] = dis.readShort();
										objProto.hitBox[4] = 0;
										objProto.hitBox[5] = 0;

										objProto.keepBoxes = true;

										objProto.boxDirty = true;
										break parse;

									case 15: {

										// Only a stream value of 1 gives state 1; the starting hit
										// box covers the camera's current view.
										objProto.state = dis.readShort() == 1 ? (byte) 1
												: (byte) 0;
										objProto.linkIndex = dis.readShort();

										objProto.hitBox[0] = Sprite2.camera.camX;
										objProto.hitBox[1] = Sprite2.camera.camY;
										objProto.hitBox[2] = Sprite2.camera.tileMap.viewWidth;
										objProto.hitBox[3] = Sprite2.camera.tileMap.viewHeight;
										objProto.hitBox[4] = 0;
										objProto.hitBox[5] = 0;

										objProto.spawnBoxCount = 1;

										objProto.readSpawnBoxes(dis);

										if (objProto.state == 1) {
											Sprite2.camera.exitActor = null;
											Sprite2.camera.exitActor = objProto;
										}

										dis.readShort();
										dis.readShort();
										dis.readShort();
										dis.readShort();

										int rangeX = (dis.readShort() * 24) << 10;

										// Widescreen scales the horizontal push by viewWidth / 240
										// and, under 320 pixels of height, the vertical push by
										// viewHeight / 320.
										if (Sprite2.camera.widescreen) {
											objProto.pushDx = rangeX
													* Sprite2.camera.tileMap.viewWidth
													/ 240 / 100;
											if (Sprite2.camera.tileMap.viewHeight < 320) {
												objProto.pushDy = (dis
														.readShort() * 24 << 10)
														* Sprite2.camera.tileMap.viewHeight
														/ 320 / 100;
											} else {
												objProto.pushDy = (dis
														.readShort() * 24) << 10;
												objProto.pushDy = objProto.pushDy / 100;
											}
										} else {
											objProto.pushDx = rangeX / 100;
											objProto.pushDy = (dis
													.readShort() * 24) << 10;
											objProto.pushDy = objProto.pushDy / 100;
										}

										objProto.linkedUnit = dis.readShort();

										objProto.keepBoxes = true;
										objProto.suppressed = true;
										objProto.boxDirty = true;
										break parse;
									}

									case 16:

										objProto.hitBox[0] = dis.readShort() + (objProto.worldX >> 10);
										objProto.hitBox[1] = dis.readShort() + (objProto.worldY >> 10);
										objProto.hitBox[2] = dis.readShort();
										objProto.hitBox[3] = dis.readShort();
										objProto.hitBox[4] = 0;
										objProto.hitBox[5] = 0;

										objProto.keepBoxes = true;
										break parse;

									case 17:

										objProto.speed = (dis.readShort() * 24) << 10;
										objProto.speed = objProto.speed / 100;

										objProto.chance = dis.readShort();
										objProto.retreat = 50;

										objProto.suppressed = true;
										objProto.waitFlag = true;
										break parse;

									case 18:

										objProto.pushBox[0] = dis.readShort() + (objProto.worldX >> 10);
										objProto.pushBox[1] = dis.readShort() + (objProto.worldY >> 10);
										objProto.pushBox[2] = dis.readShort();
										objProto.pushBox[3] = dis.readShort();
										objProto.pushBox[4] = 2;
										objProto.pushBox[5] = 2;
										objProto.collidable = true;
										objProto.boxDirty = true;
										break parse;

									case 19:

										dis.readShort();
										dis.readShort();

										objProto.hitBox[0] = dis.readShort() + (objProto.worldX >> 10);
										objProto.hitBox[1] = dis.readShort() + (objProto.worldY >> 10);
										objProto.hitBox[2] = dis.readShort();
										objProto.hitBox[3] = dis.readShort();
										objProto.hitBox[4] = 0;
										objProto.hitBox[5] = 0;

										objProto.keepBoxes = true;
										break parse;

									case 21:

										objProto.setState(dis.readShort());

										objProto.pushBox[0] = dis.readShort() + (objProto.worldX >> 10);
										objProto.pushBox[1] = dis.readShort() + (objProto.worldY >> 10);
										objProto.pushBox[2] = dis.readShort();
										objProto.pushBox[3] = dis.readShort();
										objProto.pushBox[4] = 2;
										objProto.pushBox[5] = 2;
										objProto.collidable = true;
										objProto.boxDirty = true;

										objProto.childIndex = dis.readShort();
										break parse;

									case 22:

										objProto.setState(0);
										objProto.spawnBoxCount = 1;
										objProto.readSpawnBoxes(dis);
										break parse;

									case 24:
										objProto.speed = (dis.readShort() * 24) << 10;

										objProto.speed = objProto.speed / 100;
										// A stream value of 1 starts the unit in state 4, anything
										// else in state 0.
										objProto.state = (byte) (dis
												.readShort() == 1 ? 4 : 0);
										break parse;

									case 25:

										// Reclassified as kind 3 before its data is read.
										objProto.kind = 3;
										objProto.paused = dis.readShort() > 0;
										objProto.actionKind = (byte) dis.readShort();
										if (objProto.paused)
											objProto.setState(2);
										objProto.flagged = dis.readShort() > 0;
										objProto.childIndex = dis.readShort();
										objProto.boxDirty = true;
										break parse;

									case 26:

										objProto.setState(dis.readShort());
										objProto.active = false;
										break parse;

									// No fields of its own; the plain break reaches the shared box
									// read.
									case 28:
										break;

									case 29:
										objProto.speed = (dis.readShort() * 24) << 10;
										objProto.speed = objProto.speed / 100;
										break parse;

									case 32:
										dis.readShort();
										dis.readShort();

										objProto.spawnTimes[0] = dis.readShort();
										objProto.spawnTimes[1] = dis.readShort();
										objProto.spawnTimes[2] = dis.readShort();

										objProto.linkedUnit = dis.readShort();
										break;

									default:
										break parse;
									}

									// kinds 28 and 32 also carry a trigger box
									objProto.hitBox[0] = dis.readShort() + (objProto.worldX >> 10);
									objProto.hitBox[1] = dis.readShort() + (objProto.worldY >> 10);
									objProto.hitBox[2] = dis.readShort();
									objProto.hitBox[3] = dis.readShort();
									objProto.hitBox[4] = 0;
									objProto.hitBox[5] = 0;
									objProto.keepBoxes = true;
									// Set only on the shared box path.
									objProto.boxSynced = true;
								} 

							} catch (Exception e) {
								// Errors in one unit's data are printed and the unit is kept with
								// what was read.
								e.printStackTrace();
							}
							}

							// Units start with full hits.
							objProto.hits = objProto.maxHits;
							// Object 0 is the player; a later scene keeps the existing player
							// object, places it in this slot and starts it in state 8 when the
							// scene has a saved level.
							if (objectId == 0) {
									if (player == null) {
										player = actors[actorCount];
									} else {
										player.animation = actors[actorCount].animation;

										player.inCombat = actors[actorCount].inCombat;
										actors[actorCount] = player;
										if (getSavedLevel() != -1) {
											player.setState(8);
										} else {
											player.setState(0);
										}
									}
									// Lets findActor(721) return the player.
									player.index = 721;
									player.dead = false;
									actorIndex = (byte) actorCount;
							} else if (objectId == 28) {
									// Object 28 becomes the selected unit; the timer and score
									// panels load once and are kept.
									selectedActor = actors[actorCount];

									if (timerPanel == null) {
										timerPanel = new Sprite(
												Sprite.loadData(33555071));
									}
									if (scorePanel == null) {
										scorePanel = new Sprite(
												Sprite.loadData(33555072));
									}
							}

							if (objectId == 15) {
								this.tileMap.setDimensions(Sprite.screenWidth,
										Sprite.screenHeight);

							}
							this.tileMap.addSprite(i, actors[actorCount]);
							actorCount++;
						}
						// x7 marks that the slot pool is needed; the other counters size the
						// per-scene pair arrays.
						if (objectId == 24) {
							x7 = 1;
						} else if (objectId == 8) {
							flagCounter2++;
						} else if (objectId == 9) {
							x8++;
						} else if (objectId == 4) {
							x5++;
						}

					}

					// The pools are added only while layer 3 is read.
					if (i == 3) {

						// Forty pool units, all created inactive.
						menuItems = new GameUnit[sheetCount];
						for (byte k = 0; k < sheetCount; k++) {
							menuItems[k] = new GameUnit();
							menuItems[k].id = k;
							menuItems[k].setup((byte) 2, -1, (byte) -1,
									-1, -1);
							menuItems[k].active = false;

							if (useBattleSprites) {
								menuItems[k].setAnimation(31, 0, 0, 0);
							} else {
								menuItems[k].setAnimation(7, 0, 0, 0);
							}
						}

						int slot = 0;
						int poolEnd = totalCount + sheetCount;

						// totalCount continues from the object loop above
						while (totalCount++ < poolEnd) {

							if (menuItems[slot] != null) {

								this.tileMap.addSprite(i, menuItems[slot]);
							}
							slot++;
						}

						// The slot pool is built only when an object 24 was read.
						if (x7 != 0) {

							menuSlots = new GameUnit[MAX_SLOTS];
							for (byte k = 0; k < MAX_SLOTS; k++) {
								menuSlots[k] = new GameUnit();
								menuSlots[k].setup((byte) 23, -1, (byte) -1,
										-1, -1);
								menuSlots[k].active = false;
								menuSlots[k].setAnimation(14, 8, 0, 0);
							}

							int slot2 = 0;
							poolEnd = totalCount + MAX_SLOTS;
							while (totalCount++ < poolEnd) {

								if (menuSlots[slot2] != null) {

									this.tileMap.addSprite(i, menuSlots[slot2]);
								}
								slot2++;
							}

						}
					}

					}
				}
				// Scene type 3 creates the dialog and choice animations that opcode 20 needs.
				if (sceneType == 3) {
					dialogAnim = new Animation(2, 0);
					dialogAnim.playSequence(19);
					choiceAnim = new Animation(2, 0);
				}

				// Swaps the player into slot 0, e.g. a player loaded at 5 moves the unit from slot
				// 0 to 5 with id 5.
				actors[actorIndex] = actors[0];
				actors[0] = player;
				actors[actorIndex].id = actorIndex;
				actorIndex = 0;
				player.id = 0;

				// On a first visit (count -1) or with arrays missing, each pair array is sized
				// from this scene's object count and filled with -1, meaning nothing saved yet.
				if (flagCounts[currentState] == -1
						|| flagFirsts[currentState] == null
						|| flagSeconds[currentState] == null) {
					flagCounts[currentState] = flagCounter2;
					flagFirsts[currentState] = new short[flagCounter2];
					flagSeconds[currentState] = new short[flagCounter2];
					for (int i = 0; i < flagCounter2; i++) {
						flagFirsts[currentState][i] = -1;
						flagSeconds[currentState][i] = -1;
					}
				}
				if (triggerCounts[currentState] == -1
						|| triggerFirsts[currentState] == null
						|| triggerSeconds[currentState] == null) {
					triggerCounts[currentState] = x8;
					triggerFirsts[currentState] = new short[x8];
					triggerSeconds[currentState] = new short[x8];
					for (int i = 0; i < x8; i++) {
						triggerFirsts[currentState][i] = -1;
						triggerSeconds[currentState][i] = -1;
					}
				}
				if (eventCounts[currentState] == -1
						|| eventFirsts[currentState] == null
						|| eventSeconds[currentState] == null) {
					eventCounts[currentState] = x5;
					eventFirsts[currentState] = new short[x5];
					eventSeconds[currentState] = new short[x5];
					for (int i = 0; i < x5; i++) {
						eventFirsts[currentState][i] = -1;
						eventSeconds[currentState][i] = -1;
					}
				}

				int flagSlot = 0;

				int triggerSlot = 0;
				int eventSlot = 0;

				// A state byte of -1 leaves the unit as loaded; otherwise bit 64 sets active, bit
				// 32 dead and the low five bits the state, e.g. 99 gives active, dead, state 3.
				for (int i = 0; i < actorCount; i++) {
					byte state;
					if ((state = stateBytes[(currentState << 9) + i]) != -1) {
						actors[i].active = (state & 64) == 64;
						actors[i].dead = (state & 32) == 32;
						// Kinds 22 and 31 always restart in state 0, whatever was stored.
						if (actors[i].kind == 22) {
							actors[i].setState(0);
						} else if (actors[i].kind == 31) {
							actors[i].setState(0);
						} else {
							actors[i].setState(state & 31);
							if (actors[i].kind == 15) {
								if ((state & 31) == 4) {
									exitActor = actors[i];
								}
							}
						}
						actors[i].animation.reverse();
					}
					// Kinds 8, 9 and 4 take their saved pairs in load order, the order packActors
					// writes them; a pair of -1 keeps the loaded values.
					if (actors[i].kind == 8) {

						if (flagFirsts[currentState][flagSlot] != -1
								|| flagSeconds[currentState][flagSlot] != -1) {
							actors[i].targetUnit = flagFirsts[currentState][flagSlot];
							actors[i].childIndex = flagSeconds[currentState][flagSlot];
						}
						flagSlot++;
					}

					else if (actors[i].kind == 9) {

						if (triggerFirsts[currentState][triggerSlot] != -1
								|| triggerSeconds[currentState][triggerSlot] != -1) {
							actors[i].setPosition(triggerFirsts[currentState][triggerSlot],
									triggerSeconds[currentState][triggerSlot]);
						}
						triggerSlot++;
					} else if (actors[i].kind == 4) {

						if (eventFirsts[currentState][eventSlot] != -1
								|| eventSeconds[currentState][eventSlot] != -1) {
							actors[i].setPosition(eventFirsts[currentState][eventSlot],
									eventSeconds[currentState][eventSlot]);
						}
						eventSlot++;
					}
				}
				// A player marked inCombat starts this scene in state 0.
				if (player.inCombat) {
					player.setState(0);
				}

				// Scene 2 restores the sequences that opcode 12 recorded for units 666 and 333.
				if (currentState == 2) {
					if (actor666Sequence != -1) {
						findActor(666).animation.setSequence(
								actor666Sequence, true, 0);
					}
					if (actor333Sequence != -1) {
						findActor(333).animation.setSequence(
								actor333Sequence, true, 0);
					}

				}

				// The restore applies once; clearing the flag makes later scene loads keep live
				// state.
				if (Sprite.restorePending) {

					Sprite.restorePending = false;

					player.maxHits = saveMode;
					player.hits = player.maxHits;
					player.mode = mapFlagByte;
					// Saved positions are fixed point; mapX and mapY hold pixels.
					mapX = savedX >> 10;
					mapY = savedY >> 10;

					player.targetUnit = savedZ;

					for (int i = 0; i < 4; i++) {
						player.actionFlags[i] = saveSwitches[i];
					}

					for (int i = 0; i < 10; i++) {
						player.actionCounts[i] = saveVars[i];
						player.actionSlots[i] = saveVarBytes[i];
					}
					player.inCombat = aliasFlag;

					player.alertLevel = saveAlertLevel;
					playerCount = partySize;
					for (int i = 0; i < playerCount; i++) {

						partySlots[i] = true;
					}

					for (int i = 0; i < 3; i++) {

						bestScores[i] = saveFlags[i];
					}

					musicTrack = saveMusic;

					// Scene type 2 expects an exit unit, and it receives the saved exit position
					// and target.
					if (sceneType == 2) {
						exitActor.setPosition(exitX, exitY);

						exitActor.targetUnit = exitZ;

					}

				}

					// The camera limit is layer 3's origin minus the view size, e.g. origin x 960
					// with view width 240 gives maxCamX 720.
					this.tileMap.currentLayer = 1;
					int x = this.tileMap.layerOriginX[3] - this.tileMap.viewWidth;
					int y = this.tileMap.layerOriginY[3] - this.tileMap.viewHeight;

					maxCamX = x;
					limitY = y;

			} catch (Exception e) {

			}

			finally {
				try {
					// Closing happens even after an error; a close failure is ignored.
					dis.close();
				} catch (Exception e) {
				}
			}
	}

		/**
		 * Unloads the per-scene animation sets; when the next scene is type 2, sets 6, 20 and 25
		 * are unloaded too.
		 */
		final void clearCaches() {
					if (nextSceneType == 2) {
						Sprite.unloadAnimSet(6, 0);
			Sprite.unloadAnimSet(20, 0);
						Sprite.unloadAnimSet(25, 0);
					}

					Sprite.unloadAnimSet(5, 0);
			Sprite.unloadAnimSet(8, 0);
			Sprite.unloadAnimSet(9, 0);
			Sprite.unloadAnimSet(10, 0);
			Sprite.unloadAnimSet(11, 0);
			Sprite.unloadAnimSet(13, 0);
			Sprite.unloadAnimSet(14, 0);
			Sprite.unloadAnimSet(16, 0);
			Sprite.unloadAnimSet(18, 0);
			Sprite.unloadAnimSet(21, 0);
			Sprite.unloadAnimSet(22, 0);
			Sprite.unloadAnimSet(24, 0);
			Sprite.unloadAnimSet(26, 0);
			Sprite.unloadAnimSet(27, 0);
			Sprite.unloadAnimSet(28, 0);
			Sprite.unloadAnimSet(30, 0);
			Sprite.unloadAnimSet(31, 0);
			Sprite.unloadAnimSet(15, 0);

		}

		/**
		 * Unloads animation sets 0 to 3.
		 */
		static void clearBaseCaches() {
			Sprite.unloadAnimSet(0, 0);
			Sprite.unloadAnimSet(1, 0);
			Sprite.unloadAnimSet(2, 0);
			Sprite.unloadAnimSet(3, 0);
		}

		/**
		 * Centres the target on the focus unit, clamps it, then snaps or steps the camera by
		 * scrollSpeed on each axis and copies the result into the map. Example: camX 100, targetX
		 * 150, speed 24 gives 124, 148, then 150, since the last gap of 2 is within one step.
		 */
		final void followCamera() {
			if (focusActor != null) {
				targetX = (focusActor.worldX >> 10) - (tileMap.viewWidth >> 1);
				targetY = (focusActor.worldY >> 10)
						- (tileMap.viewHeight >> 1);

				if (followLocked) {
					snapCamera = true;
				}
			}
			// The lower bound is checked first, so a negative maxCamX moves any target of 0 or
			// more to maxCamX.
			if (targetX < 0) {
				targetX = 0;

			} else if (targetX > maxCamX) {
				targetX = maxCamX;
			}

			if (targetY < 0) {
				targetY = 0;

			} else if (targetY > limitY) {
				targetY = limitY;
			}

			if (snapCamera) {
				camX = targetX;
				camY = targetY;

				snapCamera = false;
			}

			if (camX != targetX) {

				if (Math.abs(targetX - camX) <= scrollSpeed) {

					camX = targetX;
				} else {

					camX += scrollSpeed * (targetX > camX ? 1 : -1);
				}

			}
			if (camY != targetY) {

				if (Math.abs(targetY - camY) <= scrollSpeed) {
					camY = targetY;
				} else
					camY += scrollSpeed * (targetY > camY ? 1 : -1);
			}

			// Reaching the player locks following, so later frames snap to the player.
			if (camX == targetX && camY == targetY) {
				if (focusActor == player) {
					followLocked = true;
				}

			}
			TileMap map = this.tileMap;
			int px = camX;
			int py = camY;
			map.pixelX = px;
			map.pixelY = py;
		}

		/**
		 * Centres the target on pixel (x, y) and drops any focus; followCamera clamps it later,
		 * and opcode 2 waits in update until it is reached.
		 */
		final void jumpCamera(final int x, final int y, final boolean snap) {
			focusActor = null;
			followLocked = false;
			targetX = x - (tileMap.viewWidth >> 1);
			targetY = y - (tileMap.viewHeight >> 1);
			snapCamera = snap;
		}

		/**
		 * Follows a unit and updates the camera at once; snapping to the player also turns the
		 * follow lock on.
		 */
		final void setFocus(final Sprite2 sprite, final boolean snap) {

			focusActor = sprite;
			snapCamera = snap;

			if (focusActor == player && snap) {
				followLocked = true;
			} else {
				followLocked = false;
			}

			followCamera();

		}

		/**
		 * Compares against the clamped target, so a point outside the limits still counts as
		 * reached once the camera stops at the edge.
		 */
		private boolean atTarget() {
			if (camX == targetX && camY == targetY)
				return true;
			return false;
		}

		/**
		 * A speed of 0 means the camera moves only when snapped.
		 */
		final void setScrollSpeed(final int j) {
			scrollSpeed = Math.max(0, j);
		}

		/**
		 * Releases every pool unit; loadScene creates all sheetCount entries, so none is null
		 * here.
		 */
		final void clearActors() {
			if (menuItems != null) {
				for (byte i = 0; i < sheetCount; i++) {
					menuItems[i].releaseArrays();
					menuItems[i] = null;
				}
				menuItems = null;
			}
		}

		/**
		 * Returns the first inactive pool index, or -1 when all sheetCount units are active;
		 * menuItems must exist.
		 */
		final int findFreeActor() {
			byte j = -1;
			for (byte i = 0; i < sheetCount; i++) {
				if (!menuItems[i].active) {
					j = i;
					break;
				}
			}
			return j;
		}

		final void clearMenu() {
			if (menuSlots != null) {
				for (byte i = 0; i < MAX_SLOTS; i++) {
					menuSlots[i].releaseArrays();
					menuSlots[i] = null;
				}
				menuSlots = null;
			}
		}

		/**
		 * Wraps the text to the panel box's width; visible lines are box height over font height,
		 * capped at the line count, e.g. height 48 with font 12 gives 4, or 3 for a three-line
		 * text.
		 */
		final void loadMessage(int id) {
			if (id == 570360546)
				messageFlag = true;
			panelAnim.findPieceAt(2);
			final int bx = Animation.queryBuffer[2];
			final int by = Animation.queryBuffer[3];

			messageActive = true;
			messageKey = Sprite.getString(id);
			messageIndex = id;
			messageLines = fontRenderer.wrapText(messageKey, bx);
			messageLineCount = (messageLines[1].length);
			messageVisible = (by / fontRenderer.getHeight());
			messageVisible = Math.min(messageVisible, messageLineCount);
			messageScroll = 0;
			if (messageFlag) {
				messageFlag = false;
				messageFlag2 = true;

			} else {
				messageFlag2 = false;
			}

		}
		final void endMessage() {
			messageActive = false;
			messageKey = null;
			messageLines = null;
		}
		/**
		 * Each press of mask 16 pages by messageVisible; true once the page start reaches the end,
		 * e.g. 10 lines at 4 per page end on the third press, at 12.
		 */
		final boolean tickMessage() {
			if (Sprite.isKeyPressed(16)) {
				messageScroll += messageVisible;

				if (messageScroll >= messageLineCount) {
					Sprite.keysPressed = 0;

					Sprite.clearPressed(-1);
					return true;
				}
			}
			return false;

		}

		/**
		 * The panel is drawn around (screenWidth / 2, screenHeight / 4) and the lines start at its
		 * piece 2 offset.
		 */
		final void drawMessage(final Graphics g) {
			if (!messageActive || messageLines == null)
				return;
			final TextRenderer renderer = fontRenderer;
			final int fh = renderer.getHeight();
			final char[] chars = messageLines[0];
			final char[] lineLens = messageLines[1];
			final char[] lineOffsets = messageLines[2];

			panelAnim.findPieceAt(2);
			final int mx = (Sprite.screenWidth >> 1) + Animation.queryBuffer[0];

			int my = (Sprite.screenHeight >> 2) + Animation.queryBuffer[1];
			final int bx = Animation.queryBuffer[2];
			final int by = Animation.queryBuffer[3];

			panelAnim
					.draw(g, Sprite.screenWidth >> 1, Sprite.screenHeight >> 2);
			for (int i = messageScroll; i < messageScroll + messageVisible; i++) {
				if (i >= messageLineCount)
					break;
				if (messageFlag2) {
					renderer.drawTextLine(g, chars, lineLens[i], lineOffsets[i],
							Sprite.screenWidth >> 1, my, mx, my, bx, by, 17);
				} else {

					renderer.drawTextLine(g, chars, lineLens[i], lineOffsets[i],
							mx, my, mx, my, bx, by, 20);
				}
				my += fh;
			}
		}

		/**
		 * An extra of -1 adds no second string.
		 */
		final void startChoice(int titleId, int side, int messageId) {

			startChoiceEx(titleId, side, messageId, -1);

		}
		/**
		 * titleId 0 fills the first box, drawn from the bottom-left corner; any other value fills
		 * the second, drawn from the bottom-right. Showing one box hides the other; the cursor
		 * sequence is 2 + 2 * side or 3 + 2 * side, e.g. side 1 gives 4 or 5.
		 */
		final void startChoiceEx(int titleId, int side, int messageId,
				int extra) {
			choiceMode = titleId;
			if (titleId == 0) {
				choiceTitle = null;
				choiceLines = null;

				choiceTitle = Sprite.getString(messageId);

				if (extra >= 0) {
					choiceTitle = choiceTitle + " "
							+ Sprite.getString(extra);
				}

				if (choiceTitle == null)
					return;
				choiceTop = true;
				phase = false;
				textAnim.findPieceAt(2);
				final int bx = Animation.queryBuffer[2];
				final int by = Animation.queryBuffer[3];

				choiceLines = fontRenderer.wrapText(choiceTitle, bx);
				choiceCount = choiceLines[1].length;
				choiceVisible = by / fontRenderer.getHeight();
				choiceVisible = Math.min(choiceVisible, choiceCount);
				choiceScroll = 0;
				textCursorAnim.playSequence(2 + (side << 1));
				return;
			}
			choiceTitle2 = null;
			choiceLines2 = null;
			choiceTitle2 = Sprite.getString(messageId);
			if (extra >= 0) {
				choiceTitle2 = choiceTitle2 + " "
						+ Sprite.getString(extra);
			}

			if (choiceTitle2 == null)
				return;
			phase = true;
			choiceTop = false;
			textCursorAnim2.findPieceAt(2);
			final int bx = Animation.queryBuffer[2];
			final int by = Animation.queryBuffer[3];

			choiceLines2 = fontRenderer.wrapText(choiceTitle2, bx);
			choiceCount2 = choiceLines2[1].length;
			choiceVisible2 = by / fontRenderer.getHeight();
			choiceVisible2 = Math.min(choiceVisible2, choiceCount2);
			choiceScroll2 = 0;
			textCursorAnim3.playSequence(3 + (side << 1));

		}
		/**
		 * Unlike tickMessage it checks before scrolling, so it returns true on the press made
		 * while the last page shows, e.g. 10 lines at 4 per page need three presses. It leaves key
		 * state to the caller.
		 */
		final boolean tickChoice() {
			if (Sprite.isKeyPressed(16)) {
				if (choiceMode == 0) {
					if (choiceScroll + choiceVisible >= choiceCount) {
						return true;
					}
					choiceScroll += choiceVisible;
				} else {
					if (choiceScroll2 + choiceVisible2 >= choiceCount2) {
						return true;
					}
					choiceScroll2 += choiceVisible2;
				}
			}
			return false;
		}

		/**
		 * Draws nothing unless at least one box is visible with its lines wrapped.
		 */
		final void drawChoice(final Graphics g) {
			if ((!choiceTop || choiceLines == null)
					&& (!phase || choiceLines2 == null))
				return;
			final TextRenderer renderer = fontRenderer;
			final int fh = renderer.getHeight();
			if (choiceTop) {
				final char[] chars = choiceLines[0];
				final char[] lineLens = choiceLines[1];
				final char[] lineOffsets = choiceLines[2];

				textAnim.draw(g, 0, Sprite.screenHeight);
				textAnim.findPieceAt(2);
				final int mx = Animation.queryBuffer[0];
				int my = Sprite.screenHeight + Animation.queryBuffer[1];
				final int bx = Animation.queryBuffer[2];
				final int by = Animation.queryBuffer[3];
				textCursorAnim.draw(g, 0, Sprite.screenHeight);
				for (int i = choiceScroll; i < choiceScroll + choiceVisible; i++) {
					if (i >= choiceCount)
						break;
					renderer.drawTextLine(g, chars, lineLens[i], lineOffsets[i], mx,
							my, mx, my, bx, by, 20);
					my += fh;
				}
			}
			if (phase) {
				final char[] chars = choiceLines2[0];
				final char[] lineLens = choiceLines2[1];
				final char[] lineOffsets = choiceLines2[2];

				textCursorAnim2.draw(g, Sprite.screenWidth, Sprite.screenHeight);
				textCursorAnim2.findPieceAt(2);
				final int mx = Sprite.screenWidth + Animation.queryBuffer[0];
				int my = Sprite.screenHeight + Animation.queryBuffer[1];
				final int bx = Animation.queryBuffer[2];
				final int by = Animation.queryBuffer[3];
				textCursorAnim3.draw(g, Sprite.screenWidth, Sprite.screenHeight);
				for (int i = choiceScroll2; i < choiceScroll2 + choiceVisible2; i++) {
					if (i >= choiceCount2)
						break;
					renderer.drawTextLine(g, chars, lineLens[i], lineOffsets[i], mx,
							my, mx, my, bx, by, 20);
					my += fh;
				}
			}

		}

		/**
		 * Reads the event count, then per event: id, target key, entry flag, one unused-here
		 * boolean, successor keys, and instructions as an opcode, an operand count and the
		 * operands. Counts are signed bytes.
		 */
		final void loadState(final int i) {

			currentEvent = 0;

			DataInputStream dis = null;
			try {
				dis = Sprite.openStream(i);

				eventCount = dis.readByte();

				eventCode = new short[eventCount][][];
				eventActive = new boolean[eventCount];
				pcTable = new short[eventCount];
				opTable = new short[eventCount];
				eventDelays2 = new boolean[eventCount];
				eventArgs = new short[eventCount][];
				eventArgCounts = new byte[eventCount];
				eventIds = new short[eventCount];
				eventTargets = new short[eventCount];
				eventLengths = new short[eventCount];
				timerTable = new short[eventCount];
				eventDx = new int[eventCount];
				eventDy = new int[eventCount];

				for (int j = 0; j < eventCount; j++) {

					eventIds[j] = dis.readShort();

					eventTargets[j] = dis.readShort();

					// marks the event that runs when the state is entered
					if (dis.readBoolean()) {
						// When several events carry the flag, the last one read wins.
						startEvent = eventIds[j];
					}

					eventDelays2[j] = dis.readBoolean();

					eventArgCounts[j] = dis.readByte();
					eventArgs[j] = new short[eventArgCounts[j]];
					for (int i2 = 0; i2 < eventArgCounts[j]; i2++) {
						eventArgs[j][i2] = dis.readShort();

					}

					byte len = dis.readByte();

					eventCode[j] = new short[len][];

					eventLengths[j] = len;
					for (int k = 0; k < len; k++) {

						short opcode = dis.readShort();
						short args[] = new short[dis.readByte() + 1];
						args[0] = opcode;

						for (int l = 1; l < args.length; l++) {

							args[l] = dis.readShort();
						}

						eventCode[j][k] = args;

					}

				}

				// Set only after a full read; an exception leaves the tables partly filled and
				// loaded as it was.
				loaded = true;
			} catch (final Exception e) {

			} finally {
				try {
					dis.close();
				} catch (final Exception e) {
				}
			}

		}

		/**
		 * Searches from the last event to the first, so with duplicate ids the highest index runs;
		 * an unknown id does nothing.
		 */
		final void runEvent(final int interactRecord) {

			if (!loaded) {
				return;
			}
			int loopCounter = -1;
			int ind = interactRecord;
			for (int i = eventCount - 1; i >= 0; --i) {
				if (eventIds[i] == ind) {
					loopCounter = i;
					break;
				}
			}
			if (loopCounter >= 0) {
				runEventIndex(loopCounter);

			}
		}

		/**
		 * Restarts the event at instruction 0, even if it is running, and executes that
		 * instruction at once.
		 */
		private void runEventIndex(int p) {
			currentEvent = p;
			pcTable[p] = 0;
			currentCode = eventCode[currentEvent];
			eventActive[p] = true;

			stepEvent();

		}

		/**
		 * Executes the instruction at the event's counter. Instant ones call advanceEvent; waiting
		 * ones leave their opcode in opTable for update to poll. Opcodes with no branch here, such
		 * as 3, 25, 28, 34 and 41, wait that way too.
		 */
		private void stepEvent() {

			opTable[currentEvent] = currentCode[pcTable[currentEvent]][0];

			int pc = pcTable[currentEvent];

			int op = opTable[currentEvent];

			// Scene change: stores the destination and entry camera, packs unit state for the
			// current scene, asks Sprite for the next state and ends this event. With flag 2 set
			// and a demo limit of 1 or 2, a level above the limit selects state 102.
			if (op == 0) {

				short index = currentCode[pc][1];

				short levelId = currentCode[pc][2];
				mapX = currentCode[pc][3];
				mapY = currentCode[pc][4];
				entryCamX = currentCode[pc][5];
				entryCamY = currentCode[pc][6];
				this.nextSceneType = index;
				this.nextLevel = levelId;
				loadStep = 0;

				packActors();

				if (Sprite.enabledFlags[2]) {

					if (Sprite.demoGameLimit <= 0 || Sprite.demoGameLimit >= 3) {

						Sprite.changeState(103);

					} else if (levelId > Sprite.demoGameLimit) {

						Sprite.changeState(102);

					} else {

						Sprite.changeState(103);

					}

				} else {

					Sprite.changeState(103);

				}

				jumpEvent();

			} else if (op == 40) {

				// The song number is an offset from a base id; the result is kept in levelMusic.
				int song = currentCode[pc][1];

				Sprite.stopMusic();

				Sprite.playMusic(song + 184549632, true);
				Sprite.levelMusic = song + 184549632;

				advanceEvent();
			}

			else if (op == 1) {

				setScrollSpeed(currentCode[pc][1]);

				advanceEvent();

			}

			else if (op == 2) {

				int x = currentCode[pc][1];
				int y = currentCode[pc][2];

				// The wait happens in update through opcode 2's atTarget check.
				jumpCamera(x, y, currentCode[pc][3] == 1);

			}

			else if (op == 4) {

				int a = currentCode[pc][1];

				int b = currentCode[pc][2];

				GameUnit actor;

				if ((actor = findActor(a)) != null) {

					actor.setState(b);

				}

				advanceEvent();
			} 
			else if (op == 32) {
				int a = currentCode[pc][1];

				int b = currentCode[pc][2];

				GameUnit actor;

				if ((actor = findActor(a)) != null) {

					actor.setDirection(b);
					actor.setState(actor.state);

				}

				advanceEvent();

			} else if (op == 5) {

				// Reads the ring backwards, e.g. stepCounter 0 wraps to 14. A mismatch clears
				// conditionFlag but a match never sets it, so a run of opcode 5 acts as an AND.
				int compare = currentCode[pc][1];

					--stepCounter;

				if (stepCounter < 0) {

					stepCounter = 14;

				}

				int val = savedRegisters[stepCounter];

				if (val != compare) {

					conditionFlag = false;

				}

				advanceEvent();

			} else if (op == 6) {
				// True continues, false ends the event and starts its successors; opcode 7 does
				// the reverse.
				if (conditionFlag) {

					advanceEvent();
				} else {

					jumpEvent();
				}
			}

			else if (op == 7) {
				if (!conditionFlag) {
					advanceEvent();
				} else {

					jumpEvent();

				}
			}

			else if (op == 29) {

				int a = currentCode[pc][1];

				int b = currentCode[pc][2];

				GameUnit target;

				// Unit a in state b clears the flag and ends the event; otherwise, a missing unit
				// included, the flag is set and the event goes on.
				if ((target = findActor(a)) != null && target.state == b) {
					conditionFlag = false;
					jumpEvent();
					return;
				}
				conditionFlag = true;
				advanceEvent();

			}

			else if (op == 8) {
				// The operand is an offset from the message base id. The player is made idle, with
				// state 99 left alone, its timers are cleared and dead blocks control until update
				// finishes the message.
				int a = 570360069 + currentCode[pc][1];

				loadMessage(a);
				if (player.state != 99) {
					if (getSavedLevel() != -1) {
						player.setState(8);
					} else if (player.state != 0) {
						player.setState(0);
					}
				}
				player.clearTimers();
				player.dead = true;

			}

			else if (op == 44) {

				short a = currentCode[pc][1];

				musicTrack = a;
				player.clearTimers();
				if (player.state != 99) {
					if (getSavedLevel() != -1) {
						player.setState(8);
					} else if (player.state != 0) {
						player.setState(0);
					}
				}
				advanceEvent();
			}

			else if (op == 19) {
				// Operand 3 picks the box and operand 2 the cursor side; the player is idled and
				// blocked as for opcode 8.
				int a = 570360069 + currentCode[pc][1];
				int side = currentCode[pc][2];

				int b = currentCode[pc][3];

				player.clearTimers();
				if (player.state != 99) {
					if (getSavedLevel() != -1) {
						player.setState(8);
					} else if (player.state != 0) {
						player.setState(0);
					}
				}
				startChoice(b, side, a);
				player.dead = true;
			} else if (op == 31) {
				// Type 0 hides the first box, any other type the second.
				int type = currentCode[pc][1];
				int result = 0;
				if (type == 0) {
					choiceTop = false;
				} else {
					phase = false;
				}
				advanceEvent();
			} else if (op == 10 || op == 11) {

				int a = currentCode[pc][1];

				Sprite2 sprite;
				if ((sprite = findActor(a)) != null) {
					sprite.active = op == 10;

				}

				advanceEvent();
			}

			else if (op == 12) {

				// In scene 2 the sequence of unit 666 or 333 is recorded so a save or reload
				// restores it.
				int actorId = currentCode[pc][1];

				int sequence = currentCode[pc][2];

				boolean loop = currentCode[pc][3] == 1;

				int speed = currentCode[pc][4];

				Sprite2 sprite;

				if ((sprite = findActor(actorId)) != null) {

					sprite.animation.setSequence(sequence, loop, speed);
					if (currentState == 2) {
						if (actorId == 666 || actorId == 333) {

							if (actorId == 666) {

								actor666Sequence = (byte) sequence;
							} else {
								actor333Sequence = (byte) sequence;
							}

						}
					}

				}
				advanceEvent();
			}

			else if (op == 9) {

				// A duration of 0 moves the unit at once; otherwise the per-millisecond step is
				// distance over duration and update finishes the move.
				int actorId = currentCode[pc][1];

				int x = currentCode[pc][2] << 10;
				int y = currentCode[pc][3] << 10;

		int targetY = currentCode[pc][4];

				GameUnit actor = findActor(actorId);

				// In widescreen a kind 1, phase 6 unit moves to the view's centre x, which also
				// becomes its home, and is lifted as in loadScene.
				if (widescreen && actor != null) {
					if (actor.kind == 1
							&& actor.phase == 6) {
						x = tileMap.pixelX + (tileMap.viewWidth >> 1) << 10;
						actor.homeX = x;
						if (320 < tileMap.viewHeight) {
							y -= tileMap.viewHeight - 320 >> 1 << 10;
						}
					}
				}

				if (actor != null) {

					if (targetY != 0) {
						timerTable[currentEvent] = 0;
						eventDx[currentEvent] = (x - actor.worldX)
								/ targetY;
						eventDy[currentEvent] = (y - actor.worldY)
								/ targetY;
						return;
					}
					actor.worldX = x;
					actor.worldY = y;

				}

				advanceEvent();

			}

			else if (op == 13) {
				// With operand 2 equal to 1 the camera snaps and the event goes on; otherwise
				// update waits for the camera, or at once if the unit is missing.
				int a = currentCode[pc][1];
				boolean clear = currentCode[pc][2] == 1;
				GameUnit actor;
				if ((actor = findActor(a)) != null) {

					setFocus(actor, clear);
					if (clear) {
						advanceEvent();
					}
				}

			} else if (op == 14 || op == 15) {

				// 14 sets dead and 15 clears it; setting dead on the player also resets it to
				// state 0.
				int a = currentCode[pc][1];

				GameUnit actor;
				if ((actor = findActor(a)) != null) {

					actor.dead = op == 14;
					if (actor.dead) {
						if (actor == player) {
							actor.setState(0);
						}
					}
				}
				advanceEvent();
			} else if (op == 16) {
				timerTable[currentEvent] = 0;
			} else if (op == 17) {

				// Starts the timed battle with the length for battleIndex, e.g. 60000 ms for index
				// 0, and frees the player.
				mode = 1;

				timeLeft = battleTimes[battleIndex];

				player.dead = false;

				player.alerted = true;

				battleScore = 0;

				advanceEvent();

			} else if (op == 18) {

				// Turns the unit toward the point and starts its walk in state 4; for the player,
				// its dead flag is kept in inCombat and control stays blocked until arrival.
				int a = currentCode[pc][1];

				int x = currentCode[pc][2] << 10;
				int y = currentCode[pc][3] << 10;

				GameUnit actor;

				if ((actor = findActor(a)) != null) {

					if (actor == player) {
						inCombat = player.dead;
						player.dead = true;
					}

					if (actor.attackBox != null) {

						actor.attackBox[4] = -1;

					}

					actor.setDirection(actor.directionToPoint(x, y));

					actor.setState(4);

				}

			}

			else if (op == 33) {

			// The current position becomes home, and update moves the unit relative to it.
			int a = currentCode[pc][1];

				int direction = currentCode[pc][2];

				GameUnit target;

				if ((target = findActor(a)) != null) {

					target.homeX = target.worldX;
					target.homeY = target.worldY;

					target.setDirection(direction);

					target.setState(4);

				}

			} else if (op == 20) {
				// Needs choiceAnim, which loadScene creates only for scene type 3; the picture
				// starts at the screen centre and the player is blocked.
				int id = currentCode[pc][1];

				choiceAnim.playSequence(id + 20);

				cameraTargetX = Sprite.screenWidth >> 1;
				cameraTargetY = Sprite.screenHeight >> 1;
				player.dead = true;
				cameraLocked = true;

			}

			else if (op == 30) {
				// Adds the unit to the eight-entry stack; a kind 1 unit not in phase 1 returns
				// home, is suppressed and goes idle.
				int a = currentCode[pc][1];

				GameUnit target;
				if ((target = findActor(a)) != null) {

					target.controlled = true;

				stack[stackSize++] = target;

				if (target.kind == 1 && target.phase != 1) {

					target.worldX = target.homeX;
					target.worldY = target.homeY;

					target.suppressed = true;
					target.updateBoxes();

					target.setState(0);
				}
				}

				advanceEvent();

			}

			else if (op == 21 || op == 22) {
				int id = currentCode[pc][1];

				// 21 sets the flag and 22 clears it.
				player.actionFlags[id] = op == 21;

				advanceEvent();

			} else if (op == 23) {

				player.aggressive = true;

				advanceEvent();

			} else if (op == 24) {

				// The operand is 1-based, as in opcode 25.
				int index = currentCode[pc][1] - 1;

				int num = currentCode[pc][2];

				player.consumeAction((byte) index, (byte) num);

				advanceEvent();

			} else if (op == 43) {

				int i = currentCode[pc][1];
				tileMap.autoScroll = true;
				tileMap.scrollOffset = 0;
				tileMap.scrollSpeed = i;
				advanceEvent();
			}
			else if (op == 26) {
				int b = currentCode[pc][1];

				player.alertLevel = (byte) b;

				advanceEvent();

			} else if (op == 27) {
				int b = currentCode[pc][1];

				player.inCombat = b > 0;

				advanceEvent();

			} else if (op == 35) {

				int b = currentCode[pc][1];

				partyGold = b;

				advanceEvent();

			} else if (op == 38) {

				int b = currentCode[pc][1];

				partyItem = b;

				advanceEvent();

			} else if (op == 36) {
				int b = currentCode[pc][1];

				// An equal value continues; any other value ends the event. Opcode 39 does the
				// same for partyItem.
				if (partyGold == b) {

					advanceEvent();

				} else {
					jumpEvent();
				}
			} else if (op == 39 ) {

				int b = currentCode[pc][1];

				if (partyItem == b) {

					advanceEvent();

				} else {
					jumpEvent();
				}
			} else if (op == 37) {
				int b = currentCode[pc][1];

				player.alerted = b > 0;

				advanceEvent();

			} 

		}

		/**
		 * Marks the step done so update's loop runs the next instruction; past the last one the
		 * event ends, starts its successors, and -1 stops the loop.
		 */
		private void advanceEvent() {
			opTable[currentEvent] = 99;
			pcTable[currentEvent]++;
			if (pcTable[currentEvent] >= eventLengths[currentEvent]) {
				jumpEvent();
				opTable[currentEvent] = -1;
			}
		}

		/**
		 * Ends the event, then for each successor key starts the first event whose target key
		 * matches. Those events run their first instruction inside this call, so currentEvent is
		 * restored afterwards.
		 */
		private void jumpEvent() {
			final int p = currentEvent;
			eventActive[p] = false;
			for (int k = 0; k < eventArgCounts[p]; k++) {
				for (int j = 0; j < eventCount; j++) {
					if (eventArgs[p][k] == eventTargets[j]) {
						runEventIndex(j);
						break;
					}
				}
			}
			currentEvent = p;
		}

	/**
	 * Refreshes the save fields from the player and live state, packs unit state, writes every
	 * field in the order init reads it, pads to 10240 bytes and stores it as record 1. Write
	 * errors are dropped.
	 */
	final void saveGame() {

								ByteArrayOutputStream baos = null;
								DataOutputStream dos = null;

									try {
										baos = new ByteArrayOutputStream(10240);
										dos = new DataOutputStream(baos);

										// The restore enters this value as the level index.
										saveState = currentState;

										dos.writeShort(saveState);

										saveMode = player.maxHits;
										mapFlagByte = (byte) player.mode;

										savedX = player.worldX;
										savedY = player.worldY;

										savedZ = player.targetUnit;

										for (int i = 0; i < 4; i++) {
											saveSwitches[i] = player.actionFlags[i];
										}

										for (int i = 0; i < 10; i++) {
											saveVars[i] = player.actionCounts[i];
											saveVarBytes[i] = player.actionSlots[i];
										}
										aliasFlag = player.inCombat;
										saveAlertLevel = player.alertLevel;

										dos.writeShort(saveMode);
										dos.writeByte(mapFlagByte);
										dos.writeInt(savedX);
										dos.writeInt(savedY);
										dos.writeInt(savedZ);
										for (int i = 0; i < 4; i++) {
											dos.writeBoolean(saveSwitches[i]);
										}
										dos.write(saveVars);
										dos.write(saveVarBytes);
										dos.writeBoolean(aliasFlag);
										dos.writeByte(saveAlertLevel);
										dos.writeInt(partyGold);
										dos.writeInt(partyItem);
										// Packs first so the current scene's bytes are up to date.
										packActors();
										dos.write(stateBytes);

										partySize = playerCount;
										// write(int) stores one byte, matching readByte on
										// restore.
										dos.write(partySize);
										saveMusic = musicTrack;
										dos.writeShort(saveMusic);
										for (int i = 0; i < 3; i++) {
											saveFlags[i] = bestScores[i];
										}
										dos.write(saveFlags);

										for (int i = 0; i < 11; i++) {
											dos.writeByte(flagCounts[i]);
											// A count of -1 writes no pairs.
											for (int j = 0; j < flagCounts[i]; j++) {

												dos.writeShort(flagFirsts[i][j]);
												dos.writeShort(flagSeconds[i][j]);
											}
										}

										for (int i = 0; i < 11; i++) {
											dos.writeByte(triggerCounts[i]);
											for (int j = 0; j < triggerCounts[i]; j++) {
												dos.writeShort(triggerFirsts[i][j]);
												dos.writeShort(triggerSeconds[i][j]);
											}
										}

										for (int i = 0; i < 11; i++) {
											dos.writeByte(eventCounts[i]);
											for (int j = 0; j < eventCounts[i]; j++) {
												dos.writeShort(eventFirsts[i][j]);
												dos.writeShort(eventSeconds[i][j]);
											}
										}

										dos.writeByte(actor666Sequence);
										dos.writeByte(actor333Sequence);
										for (int i = 0; i < 15; i++) {
											dos.writeInt(savedRegisters[i]);
										}

										dos.writeByte(stepCounter);

										// Without an exit unit the previous exit values are
										// written again.
										if (exitActor != null) {
											exitX = exitActor.worldX >> 10;
											exitY = exitActor.worldY >> 10;

											exitZ = exitActor.targetUnit;
										}
										dos.writeInt(exitX);
										dos.writeInt(exitY);
										dos.writeInt(exitZ);

										for (int i = 0; i < 11; i++) {

											dos.writeShort(savedLevels[i]);
										}

										// pad the record to a fixed size
										int remaining = 10240 - baos.size();

										// DataOutputStream passes writes straight to baos, so
										// size() is exact; a record already over 10240 bytes gets
										// no padding.
										while (remaining-- > 0) {
											baos.write(0);
										}

					baos.close();
					// toByteArray still works after a ByteArrayOutputStream is closed.
					Sprite.writeRecord(1, 1, baos.toByteArray());

				}

										catch (IOException e) {
										}

									finally{
										try {
									if(baos != null){

											baos.close(); 
										} 
										if(dos != null) {

											dos.close(); 
										} 
										} 
										catch (IOException e) {} 
									}

	}

		/**
		 * Encodes each unit into its scene's slot of stateBytes and copies kind 8, 9 and 4 values
		 * into the pair arrays in load order. The scene's pair arrays must already be sized by
		 * loadScene.
		 */
		private void packActors() {
			int flagSlot = 0;

			int triggerSlot = 0;
			int eventSlot = 0;
			for (int i = 0; i < actorCount; i++) {

				// currentState << 9 picks the scene's 512-byte block. Only the low five state bits
				// fit, e.g. state 4, active, alive gives 0x44.
				stateBytes[(currentState << 9) + i] = (byte) (actors[i].state & 0x1f
						| (actors[i].active ? 0x40 : 0) | (actors[i].dead ? 0x20
						: 0));

				if (actors[i].kind == 8 || actors[i].kind == 9
						|| actors[i].kind == 4) {
					if (actors[i].kind == 8) {
						flagFirsts[currentState][flagSlot] = (short) actors[i].targetUnit;
						flagSeconds[currentState][flagSlot] = (short) actors[i].childIndex;
						flagSlot++;
					} else if (actors[i].kind == 9) {

						triggerFirsts[currentState][triggerSlot] = (short) (actors[i].worldX >> 10);
						triggerSeconds[currentState][triggerSlot] = (short) (actors[i].worldY >> 10);
						triggerSlot++;

					} else if (actors[i].kind == 4) {

						eventFirsts[currentState][eventSlot] = (short) (actors[i].worldX >> 10);
						eventSeconds[currentState][eventSlot] = (short) (actors[i].worldY >> 10);

						eventSlot++;
					}
				}
			}

		}
		/**
		 * Defaults for a new game: every state byte and pair count is -1, meaning nothing stored.
		 */
		private void resetSave() {

			saveSwitches = new boolean[4];
			saveVars = new byte[10];
			saveVarBytes = new byte[10];

			saveFlags =  new byte[3];

			saveState = 0;
			// Becomes the player's maxHits when a restore applies it.
			saveMode = 3;
			mapFlagByte = 0;
			savedX = -1;
			savedY = -1;
			savedZ = -1;
			for (int i = 0; i < 4; i++) {
				// Only the first four entries get -1; the other six stay 0.
				saveVarBytes[i] = -1;
			}
			aliasFlag = false;
			saveAlertLevel = 0;
			partyGold = 0;
			partyItem = 0;
			partySize = 0;
			saveMusic = 0;
			for (int i = 0; i < 3; i++) {
				saveFlags[i] = 0;
			}
			stateBytes = new byte[5632];
			for (int i = 0; i < 5632; i++) {
				stateBytes[i] = -1;
			}
			flagCounts = new byte[11];
			for (int i = 0; i < 11; i++) {
				flagCounts[i] = -1;
			}
			flagFirsts = new short[11][];
			flagSeconds = new short[11][];
			triggerCounts = new byte[11];
			for (int i = 0; i < 11; i++) {
				triggerCounts[i] = -1;
			}
			eventCounts = new byte[11];
			for (int i = 0; i < 11; i++) {
				eventCounts[i] = -1;
			}
			triggerFirsts = new short[11][];
			triggerSeconds = new short[11][];
			eventFirsts = new short[11][];
			eventSeconds = new short[11][];
			actor666Sequence = -1;
			actor333Sequence = -1;

		}

		/**
		 * Frees memory, then loads the title background, footer and text once; titleScroll
		 * restarts only when the background is first loaded.
		 */
		final void resetTimers() {
			Sprite.collectGarbage();
			if (backgroundSprite == null) {
				backgroundSprite = new Sprite(
						Sprite.loadData(33555076));
				titleScroll = 0;
			}

			if (footerSprite == null) {
				footerSprite = new Sprite(Sprite.loadData(33555077));
			}

			if (titleText == null) {
				titleText = Sprite.getString(570360073);
			}
			// Measured each call, so titleWidth follows the current font.
			titleWidth = fontRenderer.stringWidth(titleText);

		}

		/**
		 * Draws the background, tiles the footer along the bottom and scrolls the title in from
		 * the right until it has crossed the screen, then centres it.
		 */
		final void drawTitle(final Graphics g) {
			int y = Sprite.screenHeight - footerSprite.getHeight() - 2;
			backgroundSprite.draw(g, 0, 0);

			// Goes one tile past the screen width, e.g. width 240 with 50-pixel tiles draws 6
			// tiles.
			for (int i = 0; i < Sprite.screenWidth + footerSprite.getWidth(); i += footerSprite.getWidth()) {

				footerSprite.draw(g, i, y);

			}

			TextRenderer r = Sprite.mainFont;
			// The text starts at the right edge and moves left as titleScroll grows.
			if (titleScroll < titleWidth + Sprite.screenWidth) {
				// skewed left as opposed to centered
				r.drawString(g, titleText, Sprite.screenWidth - titleScroll, y
						+ (footerSprite.getHeight() >> 1), 6);
			} else {
				r.drawString(g, titleText, Sprite.screenWidth >> 1, y
						+ (footerSprite.getHeight() >> 1), 3);

			}

		}

		/**
		 * Object type 1 reads one short into lastParam ahead of the unit's own data; other types
		 * read nothing. It always returns true and prints read errors.
		 */
		private boolean readExtra(final int objType,
				final DataInputStream stream) {
			try {
				if (stream != null) {
					switch (objType) {
						case 1: {
							lastParam = stream.readShort();
							break;
						}
						default:
							break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		/**
		 * Stores the value for the current scene.
		 */
		public final void setSavedLevel(int zindex) {
			savedLevels[currentState] = (short) zindex;
		}

		/**
		 * Returns -1 for a scene with nothing stored.
		 */
		public final int getSavedLevel() {
			return savedLevels[currentState];
		}

	}
