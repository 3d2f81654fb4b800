/*
 * Runs game objects as per-kind state machines: setup prepares a unit for its kind code, update
 * dispatches each tick by kind (and by phase for kind 1), setState stores a state and runs its
 * entry actions, and updateSequence picks the matching animation. Positions are fixed point with
 * 10 fractional bits; hit, body and push boxes are whole pixels refreshed by updateBoxes from
 * pieces of the current animation frame. Movement goes through moveBy, which clips against a
 * confining box, tile cells and other units' push boxes. Units interact through camera's actor
 * arrays, player reference and runEvent; projectiles are recycled from camera.menuItems.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Game object used for the player, enemies, projectiles and level objects.
 * The behaviour is selected by {@link #kind} (and {@link #phase} for enemies).
 */
public final class GameUnit extends Sprite2 {
	/**
	 * Selects the branch that setup, update, setState and updateSequence run; kind 0 ticks through
	 * tickPlayer, kind 1 branches further on phase, and kind 2 is what attachTo and spawnChild
	 * create as projectiles.
	 */
	byte kind;
	/**
	 * While set, update runs no per-kind behaviour for this unit, and kinds 7 and 8 skip their
	 * state-entry actions; kinds 27 and 32 set it on the player to hold it still during messages
	 * and choices.
	 */
	boolean dead;
	/**
	 * Controlled enemies run a scripted loop: when their death animation ends they add to
	 * camera.battleScore, refill hits and start over (most also back at home) instead of
	 * deactivating.
	 */
	boolean controlled;
	/**
	 * Current state code. Write it through setState so entry actions and the animation sequence
	 * follow; a few branches assign it directly to change behaviour without touching the
	 * animation.
	 */
	byte state;
	/**
	 * Level index; partner units are looked up with camera.findActor(index + 1) and
	 * camera.findActor(index + 2).
	 */
	int index;
	/** Hit points. */
	short hits;
	/** Maximum hit points. */
	short maxHits;
	/**
	 * Facing used by moveForward: 0 moves towards negative y, 1 towards positive y, 2 towards
	 * negative x and 3 towards positive x.
	 */
	private byte direction;
	/** Movement step in 1/1024 pixel units. */
	int speed;
	/** Box as {x, y, width, height, ...}; index 4 is -1 while unused. */
	int[] hitBox;
	/**
	 * Body box in pixels, laid out like hitBox; updateBoxes fills it from animation piece 1 or,
	 * failing that, from the frame bounds.
	 */
	int[] bodyBox;
	/** Push box; indices 6 and 7 hold the offset from the position. */
	int[] pushBox;
	/**
	 * Slot of this unit in camera.actors; other units store it (targetSlot, partnerIndex,
	 * targetUnit) to reach this unit later.
	 */
	int id;
	/**
	 * Set for the player by setup; the first updateBoxes that finds a push piece clears it and
	 * sets boxLocked, so the push box offset and size come from that one frame.
	 */
	boolean firstTick;
	/**
	 * While set, updateBoxes keeps the stored push box offset and size and only re-positions the
	 * box.
	 */
	boolean boxLocked;
	/**
	 * Whether this unit's push box stops other units in moveBy; updateBoxes sets it whenever a
	 * push piece exists, and kinds 10 and 11 switch it by state.
	 */
	boolean collidable;
	boolean walkable;
	/**
	 * When set, boxes keep their last values on frames that lack the matching piece instead of
	 * being marked unused.
	 */
	boolean keepBoxes;
	/**
	 * Makes moveBy skip every collision test; controlled enemies of phase 4 or 7 set it while
	 * walking.
	 */
	boolean suppressed;
	/**
	 * Once set, the next updateBoxes sets boxSynced, after which update no longer refreshes boxes
	 * each tick for this in-view unit.
	 */
	boolean boxDirty;
	boolean boxSynced;
	/**
	 * Event id handed to camera.runEvent; -1 means none. On the player it holds the event of the
	 * kind-13 unit it faces.
	 */
	int linkedUnit;
	/**
	 * For the player, the selected action 0 to 3; for a projectile, its pattern, copied from the
	 * shooter or set to 5, 6, 7 or 8, which picks its animation and what it may affect.
	 */
	int mode;
	/**
	 * Elapsed milliseconds used as a wait: the player may fire once it reaches 500 and phase-3
	 * enemies once it reaches 1000; phase-1 enemies and kind 22 compare it with idleLimit.
	 */
	private int idleTimer;
	int idleLimit;
	/**
	 * 0 for projectiles fired by kind 0, 1 for all others; the hit scan skips actors whose kind
	 * equals this value.
	 */
	private byte side;
	/**
	 * Distance covered so far in world units; compared with travelLimit by projectiles and the
	 * combat dash, and reused as a rise counter by phase-6 units.
	 */
	private int travelled;
	/**
	 * Distance after which a projectile stops (0 means no limit) or the player's combat dash ends;
	 * setup gives the player 86016 units, which is 84 pixels.
	 */
	int travelLimit;
	/**
	 * Ticks a new projectile waits before it starts moving: 2 from attachTo for most shooters, 0
	 * for phase-3 enemies and for spawnChild.
	 */
	private int cooldown;
	/**
	 * Angle code of a spawned projectile; updateSequence turns it into a sequence offset for modes
	 * 6 and 8.
	 */
	private int moveKind;
	/**
	 * For kind 3 in state 2, keeps the current sequence instead of the one from
	 * camera.itemSequences.
	 */
	boolean paused;
	/**
	 * For kind 3, what touching the shown item does (0 to 15); -1 makes the unit vanish after it
	 * opens.
	 */
	byte actionKind;
	/**
	 * A flagged kind-3 unit opens only for projectiles of mode 3.
	 */
	boolean flagged;
	int targetY;
	/**
	 * While index 4 isn't -1, moveBy keeps the unit from leaving this box once inside it; kind 4
	 * copies its body box here for the player. Enemies test the player against it in
	 * touchesAttack.
	 */
	int[] attackBox;
	/**
	 * Index in camera.actors of a carried, held or followed unit; -1 when none.
	 */
	int targetUnit;
	/**
	 * Set by kind 12 when the player stands in its body; while set, direction keys don't start
	 * walking, and it clears when state 5 ends.
	 */
	private boolean waiting;
	/**
	 * Unlocked actions of the player; mode only cycles onto unlocked entries, and entry 0 gates
	 * the normal attack.
	 */
	boolean[] actionFlags;
	/**
	 * Position taken on stepping onto a cell of value 2, restored by state 11 when the new spot is
	 * such a cell.
	 */
	private int savedX;
	private int savedY;
	/**
	 * Step used in states 10 and 14 to walk on across cells of value 2.
	 */
	int reach;
	/**
	 * Step used while carrying an object (state 9).
	 */
	int stepSize;
	/**
	 * Set by kind 14 to its id; state 11 places the player beside that unit's hit box.
	 */
	private int partnerIndex;
	/**
	 * On the player, makes it fire on its own in combat; phase-2 enemies vanish while it is set,
	 * and a phase-6 death clears it.
	 */
	boolean alerted;
	/**
	 * Per-action counts for actions 0 to 9, raised by pickups and lowered by consumeAction.
	 */
	byte[] actionCounts;
	/** Slot list of owned actions; -1 marks an empty slot. */
	byte[] actionSlots;
	/**
	 * On the player, attacks outside combat need this; kinds 27 and 32 clear it while the player
	 * faces them. Phase-2 enemies set it once seen, so leaving view then removes them.
	 */
	boolean aggressive;
	/**
	 * Puts the player into battle controls, battle sequences and battle projectiles.
	 */
	boolean inCombat;
	/**
	 * Milliseconds spent in the timed period, which ends at 2000.
	 */
	private int actionTimer;
	/**
	 * While set, isBusy reports true, draw blinks and actionTimer counts towards 2000 ms.
	 */
	private boolean timed;
	private boolean blink;
	/**
	 * Player combat level: 1 allows state 5, 2 allows the dash states 7 and 8.
	 */
	byte alertLevel;
	/**
	 * Per-tick distance of the player's combat dash.
	 */
	int chaseStep;
	/**
	 * Event run by kinds 7 and 8 on entering state 0; a kind-8 unit with index above 0 and a
	 * negative value sets dead on itself after triggering.
	 */
	int soundId;
	/**
	 * Level index of a unit that kinds 3 and 21 activate when they finish opening, and that a
	 * kind-8 holder can hand to the player.
	 */
	int childIndex;
	/**
	 * First animation sequence for kinds 7, 8, 10, 11 and 14; their states are added to it.
	 */
	int frameBase;
	/**
	 * Behaviour branch for kind 1 enemies; setup sets -1.
	 */
	int phase;
	/**
	 * Detection areas; touchesSpawn re-centres them on the unit before each test.
	 */
	private int[][] spawnBoxes;
	byte spawnBoxCount;
	/**
	 * Milliseconds in the current sub-behaviour, compared with stateLimit.
	 */
	int stateTimer;
	int stateLimit;
	/**
	 * Distance charged so far by a phase-0 enemy, compared with pursuitLimit; pursuitStep is the
	 * per-tick charge step.
	 */
	private int pursuitProgress;
	int pursuitLimit;
	int pursuitStep;
	/**
	 * Offset from the unit's pixel position at which placeAttackBox puts attackBox.
	 */
	int[] attackOffset;
	/**
	 * When above 0, a phase-1 enemy enters state 7 each time stateLimit passes.
	 */
	int hasMoved;
	/**
	 * Phase 1: 0 deals contact damage, other values fire projectiles. Phase 6: 1 or 3 picks the
	 * attack pattern, and a hit at low hits switches it to 3.
	 */
	byte variant;
	/**
	 * Phase 0: set after the first charge, switching idling to wandering. Phases 4 and 7: chasing
	 * the player rather than walking home.
	 */
	private boolean ranged;
	/**
	 * Box counts set by readHurtBoxes and readGuardBoxes: 2, or 1 for phase 5.
	 */
	private byte hurtBoxCount;
	private int[][] hurtBoxes;
	private byte guardBoxCount;
	private int[][] guardBoxes;
	/**
	 * Home position in world units, returned to by walks, patrols and respawns.
	 */
	int homeX;
	int homeY;
	/**
	 * Delta of the last successful moveBy; pursue and moveTo subtract it to undo a probe step, and
	 * kind 24 sums it as distance moved.
	 */
	private int lastDx;
	private int lastDy;
	/**
	 * Patrol half-widths in world units for phases 4 and 7: frontRange along y, sideRange along x;
	 * both 0 means no patrol.
	 */
	int sideRange;
	int frontRange;
	/**
	 * For phase 5, which sides are still open; on the player, which side it stands ready to use.
	 */
	boolean leftFlag;
	boolean rightFlag;
	/**
	 * Phases 5 and 6 advance these up to flashLimit and flashLimit2; phase 6 fires a volley when
	 * one gets there.
	 */
	private int flashTimer;
	private int flashTimer2;
	int flashLimit;
	int flashLimit2;
	/**
	 * Pixel areas a phase-5 unit tests the player against for each side.
	 */
	int[] leftBox;
	int[] rightBox;
	/**
	 * camera.actors index of the phase-5 unit the player uses in state 16; -1 when none.
	 */
	private int targetSlot;
	/** Optional boxes taken from animation pieces 3 to 7. */
	int[][] extraBoxes;
	/**
	 * Scratch values for phase-6 enemies and battle projectiles: timers, limits, a bounce count,
	 * projectile speeds (13 to 15) and a bob counter (16); setup allocates 17 for projectiles only
	 * with camera.useBattleSprites.
	 */
	int[] params;
	/**
	 * World units added to the y position when a phase-2 enemy checks whether the view has reached
	 * it.
	 */
	int searchRange;
	/**
	 * On the player, set while riding a kind-4 unit and checked by kind 6; on kind 6 itself, lets
	 * the player enter without pressing towards it.
	 */
	boolean blocked;
	/**
	 * Sideways drift a projectile adds each tick, or per-tick movement of a kind-15 unit.
	 */
	int pushDx;
	int pushDy;
	/**
	 * Level index of the unit a kind-15 unit moves towards.
	 */
	int linkIndex;
	/**
	 * Chance out of 1000 per tick that kind 17 appears.
	 */
	int chance;
	/**
	 * Margin passed to updateVisibility; kinds 2 and 17 set it.
	 */
	int retreat;
	/**
	 * Keeps the unit out of view in refreshVisibility; also lets the player's death state end
	 * without waiting for the animation.
	 */
	boolean waitFlag;
	/**
	 * For kind 10, set by the first state 2; afterwards the state-1 and state-3 sequences use
	 * their other family.
	 */
	boolean headingSet;
	/**
	 * Counts hurt animations of phase-3 enemies; it resets at 1, so each one starts the timed
	 * period.
	 */
	private byte toggle;
	/**
	 * World units moved by a kind-24 unit since it last left a drop.
	 */
	private int distance;
	/**
	 * Set when kinds 7, 8 or 11 enter a state while showing either of two specific sequences; kind
	 * 7 then advances one sequence when the animation ends.
	 */
	private boolean flagHit;
	/**
	 * For kind 32, one event id per battle index, run when a battle starts.
	 */
	short[] spawnTimes;
	/**
	 * Draw calls since the last blink toggle.
	 */
	private byte blinkTicks;

	GameUnit() {
	}

	/** Per-kind initialisation. */
	final void setup(byte kind, int index, byte direction, int x, int y) {
		// Every kind becomes active and gets fresh boxes and -1 markers; kinds 19 and 22 are
		// switched off again below.
		super.active = true;
		this.kind = kind;
		this.index = index;
		setPosition(x, y);
		// In widescreen mode non-projectile x positions are rescaled by viewWidth / 240, e.g. with
		// a view 320 pixels wide an x of 120 pixels becomes 160 pixels; projectiles take positions
		// from units already placed.
		if (camera.widescreen && kind != 2) {
			worldX = worldX * camera.tileMap.viewWidth / 240;
		}
		setDirection(direction);
		hitBox = new int[6];
		bodyBox = new int[6];
		pushBox = new int[8];
		// Index 4 of -1 marks a box unused; box tests and drawBox skip such boxes until
		// updateBoxes fills them.
		hitBox[4] = -1;
		bodyBox[4] = -1;
		// Starts at the player's 500 ms firing threshold so the first shot needs no wait.
		idleTimer = 500;
		linkedUnit = -1;
		soundId = -1;
		phase = -1;
		targetUnit = -1;
		partnerIndex = -1;
		childIndex = -1;
		travelLimit = 0;
		switch (this.kind) {
			case 0:
				actionFlags = new boolean[4];
				attackBox = new int[6];
				attackBox[4] = -1;
				// The saved copy starts fully unlocked, for the cheat key that swaps it with
				// actionFlags.
				camera.savedActionFlags = new boolean[4];
				for (int i3 = 0; i3 < 4; i3++) {
					camera.savedActionFlags[i3] = true;
				}
				actionCounts = new byte[10];
				actionSlots = new byte[10];
				// Slots start empty (-1); addAction fills them in order.
				for (byte b2 = 0; b2 < 10; b2++) {
					actionSlots[b2] = -1;
				}
				travelled = 0;
				travelLimit = 86016;
				aggressive = true;
				firstTick = true;
				return;
			case 1:
				return;
			case 2:
				// Projectiles step 10321 units (about 10 pixels) per tick unless spawnChild or the
				// mode-4 rule overrides it; retreat gives updateVisibility a margin of 15.
				speed = 10321;
				retreat = 15;
				// params is allocated only with battle sprites, where spawnChild pattern 7 writes
				// into the child's params.
				if (camera.useBattleSprites) {
					params = new int[17];
					return;
				}
				break;
			case 19:
			case 22:
				super.active = false;
				break;
			case 32:
				// Three event ids, one per battle index.
				spawnTimes = new short[3];
				return;
			default:
				break;
		}
	}

	/** Per-kind tick. */
	final void update(int elapsed) {
		if (active) {
			// In-view units re-read their boxes from the current frame each tick until boxSynced
			// is set.
			if (inView && !boxSynced) {
				updateBoxes();
			}
			int delta = elapsed;
			GameUnit self = this;
			// In no-clip mode only the player moves; every other unit is frozen.
			if (camera.noClip) {
				switch (self.kind) {
					case 0:
						self.tickPlayer(delta);
						break;
					default:
						break;
				}
				return;
			}
			if (!self.dead) {
				switch (self.kind) {
					case 0:
						self.tickPlayer(delta);
						return;
					case 1:
						switch (self.phase) {
							case 0: {
								int step = delta;
								GameUnit self2 = self;
								switch (self2.state) {
									case 0:
										self2.stateTimer += step;
										// Scripted loop: after a wait drawn with randomRange(1000,
										// 3000), find the first other stacked unit on the same
										// row; if it isn't walking (state 4), face the player
										// along x and walk. If it is walking, nothing happens
										// until the next wait.
										if (self2.controlled) {
											if (self2.stateLimit == 0) {
												self2.stateLimit = Sprite.randomRange(1000, 3000);
											}
											if (self2.stateTimer >= self2.stateLimit) {
												self2.stateTimer = 0;
												self2.stateLimit = 0;
												int i4 = 0;
												while (i4 < camera.stackSize) {
													if (camera.stack[i4] == self2 || camera.stack[i4].worldY != self2.worldY) {
														i4++;
														continue;
													}
													if (camera.stack[i4].state != 4) {
														if (self2.worldX < camera.player.worldX) {
															self2.setDirection(3);
														} else {
															self2.setDirection(2);
														}
														self2.setState(4);
														return;
													}
													break;
												}
												return;
											}
											return;
										}
										// Before the first charge the unit stands still until the
										// player enters a spawn box, then falls through to the
										// windup below; afterwards it wanders.
										if (!self2.ranged) {
											if (self2.touchesSpawn(camera.player)) {
												break;
											}
											return;
										}
										// Every 800 ms pick a different random facing and walk for
										// 500 or 600 ms; the empty loop redraws until the facing
										// changes.
										if (self2.stateTimer >= 800) {
											int newDir;
											for (newDir = self2.direction; newDir == self2.direction; newDir = Sprite.randomRange(0, 4)) {
											}
											self2.setDirection(newDir);
											self2.setState(4);
											self2.stateTimer = 0;
											if (Sprite.randomRange(0, 2) > 0) {
												self2.stateLimit = 500;
												return;
											}
											self2.stateLimit = 600;
											return;
										}
										return;
									// Charging: touching the player hurts it and ends the charge;
									// so do a blocked step and covering pursuitLimit.
									case 1:
										self2.ranged = true;
										if (self2.hitsBody(camera.player)) {
											camera.player.setState(2);
											self2.setState(6);
											return;
										}
										if (!self2.moveForward(self2.pursuitStep)) {
											self2.setState(6);
											return;
										}
										self2.pursuitProgress += self2.pursuitStep;
										if (self2.pursuitProgress >= self2.pursuitLimit) {
											self2.setState(6);
											return;
										}
										return;
									case 2:
										// After the hurt animation, randomRange(0, 4) above 1
										// returns to idle; otherwise it falls through to a
										// counter-charge.
										if (self2.animation.isFinished()) {
											if (Sprite.randomRange(0, 4) > 1) {
												self2.setState(0);
												return;
											}
											break;
										}
										return;
									case 3:
										// Death: controlled units score and restart at home at
										// full hits; others are removed.
										if (self2.animation.isFinished()) {
											if (self2.controlled) {
												camera.battleScore++;
												self2.hits = self2.maxHits;
												self2.worldY = self2.homeY;
												self2.worldX = self2.homeX;
												self2.setState(0);
												return;
											}
											self2.active = false;
											return;
										}
										return;
									case 4:
										// Controlled units walk on until more than a screen width
										// from home and out of view, then jump home; screenWidth
										// << 10 turns pixels into world units, e.g. 240 pixels is
										// 245760 units.
										if (self2.controlled) {
											self2.moveForward(self2.pursuitStep);
											if (Math.abs(self2.worldX - self2.homeX) > Sprite.screenWidth << 10) {
												if (!self2.inView) {
													self2.worldX = self2.homeX;
													self2.worldY = self2.homeY;
													self2.setState(0);
													return;
												}
											}
											return;
										}
										// Free walking times out after stateLimit or stops when
										// blocked; a player inside a spawn box falls through to
										// the windup.
										if (!self2.touchesSpawn(camera.player)) {
											self2.stateTimer += step;
											if (self2.stateTimer > self2.stateLimit) {
												self2.setState(0);
											}
											if (!self2.moveForward(self2.speed)) {
												self2.setState(0);
												return;
											}
											return;
										}
										break;
									case 5:
										// Windup done: start the charge from zero and mark the
										// attack box unused.
										if (self2.animation.isFinished()) {
											self2.pursuitProgress = 0;
											self2.setState(1);
											self2.attackBox[4] = -1;
											return;
										}
										return;
									case 6:
										// Recovery done: reset the charge and put the attack box
										// back at attackOffset from the current position.
										if (self2.animation.isFinished()) {
											self2.pursuitProgress = 0;
											self2.setState(0);
											self2.placeAttackBox();
											return;
										}
										return;
									default:
										return;
								}
								// Shared exit for idle, hurt and walking: face the player along
								// the longer axis and start the windup (state 5).
								self2.setDirection(self2.directionTo(camera.player));
								self2.setState(5);
								return;
							}
							case 1: {
								int step = delta;
								GameUnit self2 = self;
								switch (self2.state) {
									case 0:
										// Free units attack once idleLimit has passed and the
										// player stands in a spawn box; the timer restarts with
										// each attack.
										if (!self2.controlled) {
											self2.idleTimer += step;
											if (self2.idleTimer >= self2.idleLimit && self2.touchesSpawn(camera.player)) {
												self2.setDirection(self2.directionTo(camera.player));
												self2.idleTimer = 0;
												self2.setState(1);
											}
										}
										// Units with hasMoved above 0 switch to state 7 each time
										// stateLimit passes, unless an attack began this tick.
										if (self2.hasMoved > 0) {
											self2.stateTimer += step;
											if (self2.stateTimer > self2.stateLimit) {
												self2.stateTimer = 0;
												if (self2.state != 1) {
													self2.setState(7);
													return;
												}
											}
										}
										break;
									case 1:
										// Variant 0 hurts on contact; other variants fire through
										// attachTo while the hit piece is present and a free
										// projectile slot exists.
										if (self2.variant == 0) {
											if (self2.hitsBody(camera.player)) {
												camera.player.setState(2);
											}
										} else {
											int free;
											if (self2.hitBox[4] != -1 && (free = camera.findFreeActor()) != -1) {
												self2.attachTo(camera.menuItems[free]);
												self2.idleTimer = 0;
											}
										}
										if (self2.animation.isFinished()) {
											self2.setState(0);
											return;
										}
										break;
									case 2:
										if (self2.animation.isFinished()) {
											if (self2.hasMoved > 0) {
												self2.setState(0);
												return;
											}
											self2.setState(0);
											return;
										}
										break;
									case 3:
										// Controlled units score and restart in state 5 at full
										// hits; others are removed.
										if (self2.animation.isFinished()) {
											if (self2.controlled) {
												camera.battleScore++;
												self2.hits = self2.maxHits;
												self2.setState(5);
												return;
											}
											self2.active = false;
											return;
										}
										break;
									case 4:
										return;
									case 5:
										// Controlled units rise again after stateLimit with a new
										// random limit; free ones wait for the player to enter a
										// spawn box and rise facing it.
										if (self2.controlled) {
											self2.stateTimer += step;
											if (self2.stateTimer > self2.stateLimit) {
												self2.stateTimer = 0;
												self2.stateLimit = Sprite.randomRange(1000, 3000);
												self2.setDirection(1);
												self2.setState(6);
												return;
											}
											break;
										}
										if (self2.touchesSpawn(camera.player)) {
											self2.setDirection(self2.directionTo(camera.player));
											self2.setState(6);
											return;
										}
										break;
									case 6:
										// After rising, controlled units idle and free ones attack
										// at once.
										if (self2.animation.isFinished()) {
											if (self2.controlled) {
												self2.setState(0);
												return;
											}
											self2.setState(1);
											return;
										}
										break;
									case 7:
										if (self2.animation.isFinished()) {
											self2.setState(5);
										}
										break;
									default:
										break;
								}
								return;
							}
							case 2: {
								GameUnit self2 = self;
								switch (self2.state) {
									case 0:
										// Waits until (worldY + searchRange) in pixels passes
										// camera.camY, then sets state 1 directly; setState skips
										// animation changes for this phase anyway.
										if (self2.worldY + self2.searchRange >> 10 > camera.camY) {
											self2.state = 1;
										}
										break;
									case 1:
										// Moves every tick; it vanishes when the player is
										// alerted, and once it has been seen, leaving the view
										// removes it.
										self2.moveForward(self2.speed);
										if (camera.player.alerted) {
											self2.active = false;
										}
										if (self2.inView) {
											self2.aggressive = true;
											break;
										}
										if (self2.aggressive) {
											self2.active = false;
										}
										break;
									default:
										break;
								}
								// Contact with a live player hurts it in every state.
								if (self2.hitsBody(camera.player) && !camera.player.dead) {
									camera.player.setState(2);
								}
								return;
							}
							case 3: {
								int step = delta;
								GameUnit self2 = self;
								// Fire cooldown capped at 1000 ms; the timed period after a hit
								// lasts 2000 ms.
								if (self2.idleTimer < 1000) {
									self2.idleTimer += step;
								}
								if (self2.timed) {
									if (self2.actionTimer < 2000) {
										self2.actionTimer += step;
									} else {
										self2.clearTimers();
									}
								}
								switch (self2.state) {
									case 0:
										// Idle: every 800 ms choose a different random facing and
										// walk for 500 or 600 ms.
										self2.stateTimer += step;
										if (self2.stateTimer >= 800) {
											int newDir;
											for (newDir = self2.direction; newDir == self2.direction; newDir = Sprite.randomRange(0, 4)) {
											}
											self2.setDirection(newDir);
											self2.setState(4);
											self2.stateTimer = 0;
											if (Sprite.randomRange(0, 2) > 0) {
												self2.stateLimit = 500;
												return;
											}
											self2.stateLimit = 600;
											return;
										}
										break;
									case 1:
										// Contact during the attack animation hurts the player and
										// ends the attack.
										if (self2.hitsBody(camera.player)) {
											camera.player.setState(2);
											self2.setState(0);
										}
										if (self2.animation.isFinished()) {
											self2.setState(0);
											return;
										}
										break;
									case 2:
										// Each hurt animation starts the 2000 ms timed period,
										// since toggle reaches 1 and resets at once.
										if (self2.animation.isFinished()) {
											self2.setState(0);
											self2.toggle++;
											if (self2.toggle == 1) {
												self2.timed = true;
												self2.actionTimer = 0;
												self2.toggle = 0;
											}
										}
										break;
									case 3:
										if (self2.animation.isFinished()) {
											self2.active = false;
											return;
										}
										break;
									case 4: {
										// A player in a spawn box starts pursue; otherwise the
										// guard boxes, re-centred on the unit, trigger a windup
										// facing the player (state 5), and failing that the walk
										// times out or stops when blocked.
										if (self2.touchesSpawn(camera.player)) {
											self2.pursue();
											return;
										}
										Sprite2 player = camera.player;
										GameUnit other = self2;
										boolean z = false;
										for (int i4 = 0; i4 < other.hurtBoxCount; i4++) {
											other.guardBoxes[i4][0] = (other.worldX >> 10) - other.guardBoxes[i4][2] / 2;
											other.guardBoxes[i4][1] = (other.worldY >> 10) - other.guardBoxes[i4][3] / 2;
											if (z = pointInBox(player.worldX >> 10, player.worldY >> 10, other.guardBoxes[i4])) {
												break;
											}
										}
										if (z) {
											self2.setDirection(self2.directionTo(camera.player));
											self2.setState(5);
											return;
										}
										self2.stateTimer += step;
										if (self2.stateTimer > self2.stateLimit) {
											self2.setState(0);
										}
										if (!self2.moveForward(self2.speed)) {
											self2.setState(0);
											return;
										}
										break;
									}
									case 5: {
										int free;
										// Fires when the 1000 ms cooldown has passed and the hit
										// piece is present; the shot's travelLimit is the distance
										// to the player along the firing axis, e.g. facing 3 with
										// the shot at x 100 px and the player at 160 px gives
										// 61440 units.
										if (self2.idleTimer >= 1000 && self2.hitBox[4] != -1 && (free = camera.findFreeActor()) != -1) {
											self2.attachTo(camera.menuItems[free]);
											Sprite2 player = camera.player;
											GameUnit target = camera.menuItems[free];
											if (self2.direction != 2 && self2.direction != 3) {
												target.travelLimit = Math.abs(target.worldY - player.worldY);
											} else {
												target.travelLimit = Math.abs(target.worldX - player.worldX);
											}
											target.travelled = 0;
											self2.idleTimer = 0;
										}
										if (self2.animation.isFinished()) {
											self2.setState(0);
											return;
										}
										break;
									}
									default:
										break;
								}
								return;
							}
							case 4:
							case 7: {
								int step = delta;
								GameUnit self2 = self;
								switch (self2.state) {
									case 0:
										// Controlled units wait a time drawn with randomRange(0,
										// 10000), then walk in direction 1.
										if (self2.controlled) {
											self2.stateTimer += step;
											if (self2.stateLimit == 0) {
												self2.stateLimit = Sprite.randomRange(0, 10000);
											}
											if (self2.stateTimer > self2.stateLimit) {
												self2.stateTimer = 0;
												self2.setDirection(1);
												self2.setState(4);
												return;
											}
											break;
										}
										// Chasing starts when the player is both inside a spawn
										// box and inside the attack box; otherwise units with a
										// patrol range start patrolling.
										if (self2.touchesSpawn(camera.player) && self2.touchesAttack(camera.player)) {
											self2.setDirection(self2.directionTo(camera.player));
											self2.ranged = true;
											self2.setState(4);
											return;
										}
										if (self2.frontRange == 0 && self2.sideRange == 0) {
											break;
										}
										self2.setState(5);
										return;
									case 1:
										// While the hit piece is present the player is put into
										// state 15, which costs one hit when its animation ends;
										// after the attack the unit keeps chasing.
										if (self2.hitBox[4] != -1) {
											camera.player.setState(15);
										}
										if (self2.animation.isFinished()) {
											self2.ranged = true;
											self2.setState(4);
											return;
										}
										break;
									case 2:
										if (self2.animation.isFinished()) {
											self2.setState(0);
											return;
										}
										break;
									case 3:
										if (self2.animation.isFinished()) {
											if (self2.controlled) {
												camera.battleScore++;
												self2.hits = self2.maxHits;
												self2.stateLimit = Sprite.randomRange(0, 10000);
												self2.worldY = self2.homeY;
												self2.worldX = self2.homeX;
												self2.setState(0);
												return;
											}
											self2.active = false;
											return;
										}
										break;
									case 4:
										// Controlled walkers ignore collisions; in camera.mode 1
										// they advance until camera.selectedActor's hit box
										// reaches them, which ends the round by clearing mode,
										// stack and timer.
										if (self2.controlled) {
											self2.suppressed = true;
											if (camera.mode == 1) {
												self2.moveForward(self2.speed);
												if (camera.selectedActor != null && camera.selectedActor.hitsBody(self2)) {
													camera.mode = 0;
													camera.stackSize = 0;
													camera.timeLeft = 0;
													return;
												}
											}
											break;
										}
										// Chasing units call pursue; others walk home with moveTo,
										// which idles them on arrival.
										if (self2.ranged) {
											self2.pursue();
											return;
										}
										self2.moveTo(self2.homeX, self2.homeY);
										return;
									case 5:
										// Patrol along y when frontRange is set, else along x; the
										// unit turns back past home plus or minus the range, or
										// when blocked. E.g. homeY 102400 and frontRange 20480
										// turn it to direction 0 once worldY passes 122880.
										if (self2.frontRange != 0) {
											if (self2.direction == 2 || self2.direction == 3) {
												self2.setDirection(1);
											}
											if (self2.moveForward(self2.speed)) {
												if (self2.worldY > self2.homeY + self2.frontRange) {
													self2.setDirection(0);
												} else if (self2.worldY < self2.homeY - self2.frontRange) {
													self2.setDirection(1);
												}
											} else if (self2.direction == 0) {
												self2.setDirection(1);
											} else {
												self2.setDirection(0);
											}
											// Re-entering state 5 each tick refreshes the sequence
											// for the new facing.
											self2.setState(5);
										} else if (self2.sideRange != 0) {
											if (self2.direction == 1 || self2.direction == 0) {
												self2.setDirection(2);
											}
											if (self2.moveForward(self2.speed)) {
												if (self2.worldX > self2.homeX + self2.sideRange) {
													self2.setDirection(2);
												} else if (self2.worldX < self2.homeX - self2.sideRange) {
													self2.setDirection(3);
												}
											} else if (self2.direction == 2) {
												self2.setDirection(3);
											} else {
												self2.setDirection(2);
											}
											self2.setState(5);
										}
										// The same player test as in idle can break off the
										// patrol.
										if (self2.touchesSpawn(camera.player) && self2.touchesAttack(camera.player)) {
											self2.setDirection(self2.directionTo(camera.player));
											self2.ranged = true;
											self2.setState(4);
										}
										break;
									default:
										break;
								}
								return;
							}
							case 5: {
								int step = delta;
								GameUnit self2 = self;
								if (self2.flashTimer < self2.flashLimit) {
									self2.flashTimer += step;
								}
								if (self2.flashTimer2 < self2.flashLimit2) {
									self2.flashTimer2 += step;
								}
								switch (self2.state) {
									case 0:
										if (self2.animation.isFinished()) {
											self2.setState(5);
											return;
										}
										break;
									case 5: {
										// Each tick clears the player's side flags, then sets one
										// again if the player faces direction 0 inside leftBox or
										// rightBox of an open side; the units at index + 1 and
										// index + 2 stay active only while their side is open.
										camera.player.leftFlag = false;
										camera.player.rightFlag = false;
										camera.player.targetSlot = -1;
										int i4 = camera.player.worldX >> 10;
										int i5 = camera.player.worldY >> 10;
										if (self2.leftFlag) {
											int i6 = self2.index + 1;
											if (camera.findActor(i6) != null) {
												camera.findActor(i6).active = true;
											}
											if (camera.player.direction == 0 && pointInBox(i4, i5, self2.leftBox)) {
												camera.player.leftFlag = true;
												camera.player.targetSlot = self2.id;
											}
										} else {
											int i6 = self2.index + 1;
											if (camera.findActor(i6) != null) {
												camera.findActor(i6).active = false;
											}
										}
										if (self2.rightFlag) {
											int i6 = self2.index + 2;
											if (camera.findActor(i6) != null) {
												camera.findActor(i6).active = true;
											}
											if (camera.player.direction == 0 && pointInBox(i4, i5, self2.rightBox)) {
												camera.player.rightFlag = true;
												camera.player.targetSlot = self2.id;
											}
											return;
										}
										int i6 = self2.index + 2;
										if (camera.findActor(i6) != null) {
											camera.findActor(i6).active = false;
										}
										return;
									}
									case 7:
										// Closing animation done: with both sides closed go to
										// state 9, else back to state 0.
										if (self2.animation.isFinished()) {
											if (!self2.leftFlag && !self2.rightFlag) {
												self2.setState(9);
												camera.player.leftFlag = false;
												camera.player.rightFlag = false;
												return;
											}
											self2.setState(0);
											return;
										}
										break;
									case 8:
										if (self2.animation.isFinished()) {
											self2.setState(7);
										}
										break;
									default:
										break;
								}
								return;
							}
							case 6: {
								int step = delta;
								GameUnit self2 = self;
								if (self2.flashTimer < self2.flashLimit) {
									self2.flashTimer += step;
								}
								if (self2.flashTimer2 < self2.flashLimit2) {
									self2.flashTimer2 += step;
								}
								// Body or hit contact hurts the player unless the player is busy.
								if ((self2.bodyTouches(camera.player) || self2.hitsBody(camera.player)) && !camera.player.isBusy()) {
									camera.player.setState(2);
								}
								switch (self2.state) {
									case 0:
										// Every 100 ms the bob counter params[16] steps 1, 2, 3,
										// 4, -3, -2, -1, 0: positive values move up 1 pixel and
										// the rest move down, so the unit is back at its start
										// every 8 steps.
										if (self2.stateTimer < 100) {
											self2.stateTimer += step;
										} else {
											if (self2.params[16] > 3) {
												self2.params[16] = -3;
											} else {
												self2.params[16]++;
											}
											if (self2.params[16] > 0) {
												self2.worldY -= 1024;
											} else {
												self2.worldY += 1024;
											}
											self2.stateTimer = 0;
										}
										// Variant 1 chases after params[1] ms (state 10) and
										// volleys when flashTimer reaches its limit; variant 3
										// attacks after params[5] ms (state 1) and fires pattern 7
										// when flashTimer2 reaches its limit. A later setState in
										// the same tick wins.
										if (self2.variant == 1) {
											if (self2.params[0] < self2.params[1]) {
												self2.params[0] += step;
											}
											if (self2.flashTimer >= self2.flashLimit) {
												self2.setState(6);
											}
											if (self2.params[0] >= self2.params[1]) {
												self2.params[0] = 0;
												self2.setState(10);
											}
										} else if (self2.variant == 3) {
											if (self2.params[4] < self2.params[5]) {
												self2.params[4] += step;
											} else {
												self2.setState(1);
												self2.params[4] = 0;
											}
											if (self2.flashTimer2 >= self2.flashLimit2) {
												self2.setState(8);
											}
										}
										// The first time hits drop to params[6] or below,
										// params[12] records it and the unit rises (state 12).
										if (self2.hits <= self2.params[6] && self2.params[12] <= 0) {
											self2.params[12] = 1;
											self2.setState(12);
											return;
										}
										break;
									case 1:
										// Variant 1 waits (state 7); others set a horizontal
										// facing from the player's side, reset the bounce count
										// params[7] and sweep (state 11).
										if (self2.animation.isFinished()) {
											if (self2.variant == 1) {
												self2.setState(7);
												return;
											}
											if (self2.worldX >= camera.player.worldX) {
												self2.setDirection(3);
											} else {
												self2.setDirection(2);
											}
											self2.params[7] = 0;
											self2.setState(11);
											return;
										}
										break;
									case 2:
										if (self2.animation.isFinished()) {
											self2.setState(0);
											return;
										}
										break;
									case 3: {
										// Death: the unit and its partner at index + 1 rise until
										// 196608 units (192 pixels) are covered; then the fade
										// grows by 10 per tick, reaching 260 after 26 ticks, and
										// at 255 or more both animation sets are unloaded and the
										// screen state and music change.
										Sprite.titleTimer += step;
										self2.travelled += self2.speed;
										if (self2.travelled < 196608) {
											self2.setDirection(0);
											self2.moveForward(self2.speed);
											int i4 = self2.index + 1;
											camera.findActor(i4).setDirection(0);
											camera.findActor(i4).moveForward(self2.speed);
											return;
										}
										camera.fadeLevel += 10240;
										if (camera.fadeLevel >> 10 >= 255) {
											camera.fadeLevel = 0;
											self2.active = false;
											int i4 = self2.index + 1;
											Sprite.unloadAnimSet(self2.animation.animSetId, 0);
											Sprite.unloadAnimSet(camera.findActor(i4).animation.animSetId, 0);
											camera.tileMap.bufferImage = null;
											Sprite.changeState(104);
											Sprite.stopMusic();
											Sprite.playMusic(184549632, true);
										}
										return;
									}
									case 6:
										// Volley when flashTimer reaches its limit and the hit
										// piece is present. With params[7] 0 it fires single
										// shots, otherwise pairs; pattern-6 code 4 goes straight
										// in direction 1, 158 and 150 drift towards positive x by
										// half and a quarter of the speed, 203 and 195 towards
										// negative x.
										if (self2.flashTimer >= self2.flashLimit && self2.hitBox[4] != -1) {
											self2.params[7] = Sprite.randomRange(0, 2);
											int i4 = self2.hitBox[0];
											int i5 = self2.hitBox[1];
											if (self2.params[7] == 0) {
												self2.spawnChild(6, i4, i5, 4);
											}
											int i6 = self2.extraBoxes[0][0];
											int i7 = self2.extraBoxes[0][1];
											if (self2.params[7] == 0) {
												self2.spawnChild(6, i6, i7, 203);
											} else {
												self2.spawnChild(6, i6, i7, 195);
												self2.spawnChild(6, i6, i7, 203);
											}
											int i8 = self2.extraBoxes[1][0];
											int i9 = self2.extraBoxes[1][1];
											if (self2.params[7] == 0) {
												self2.spawnChild(6, i8, i9, 158);
											} else {
												self2.spawnChild(6, i8, i9, 150);
												self2.spawnChild(6, i8, i9, 158);
											}
											self2.flashTimer = 0;
											if (self2.params[7] == 0) {
												self2.params[7] = 1;
											} else {
												self2.params[7] = 0;
											}
										}
										if (self2.animation.isFinished()) {
											self2.setState(0);
											self2.flashTimer = 0;
											return;
										}
										break;
									case 7:
										// Waits params[3] ms, counted in params[2], before
										// recovering (state 9).
										if (self2.params[2] < self2.params[3]) {
											self2.params[2] += step;
											return;
										}
										self2.setState(9);
										return;
									case 8:
										// Fires one pattern-7 shot from the hit piece each time
										// flashTimer2 reaches its limit.
										if (self2.flashTimer2 >= self2.flashLimit2 && self2.hitBox[4] != -1) {
											self2.flashTimer2 = 0;
											self2.spawnChild(7, self2.hitBox[0], self2.hitBox[1], 4);
											self2.flashTimer = 0;
											if (self2.params[7] == 0) {
												self2.params[7] = 1;
											} else {
												self2.params[7] = 0;
											}
										}
										if (self2.animation.isFinished()) {
											self2.setState(0);
											self2.flashTimer2 = 0;
											return;
										}
										break;
									case 9:
										// Recovery resets counters and timers; variant 1 walks
										// home first (state 13).
										if (self2.animation.isFinished()) {
											self2.setDirection(1);
											self2.params[7] = 0;
											self2.params[2] = 0;
											self2.flashTimer = 0;
											self2.flashTimer2 = 0;
											if (self2.variant == 1) {
												self2.setState(13);
												return;
											}
											self2.setState(0);
											return;
										}
										break;
									case 10: {
										// For params[8] ms it follows the player's x together with
										// its partner, each step clamped not to overshoot, e.g.
										// worldX 102400, player 104448 and speed 5120 give a 2048
										// step; facing then returns to 1. Once level, it waits
										// params[10] ms, then attacks.
										if (self2.params[2] < self2.params[8]) {
											self2.params[2] += step;
											int speed = self2.speed;
											if (self2.worldX != camera.player.worldX) {
												if (self2.worldX < camera.player.worldX) {
													if (self2.worldX + speed > camera.player.worldX) {
														speed = camera.player.worldX - self2.worldX;
													}
													self2.setDirection(3);
												} else {
													if (self2.worldX - speed < camera.player.worldX) {
														speed = self2.worldX - camera.player.worldX;
													}
													self2.setDirection(2);
												}
												self2.moveForward(speed);
												int i4 = self2.index + 1;
												camera.findActor(i4).setDirection(self2.direction);
												camera.findActor(i4).moveForward(speed);
												self2.setDirection(1);
												return;
											}
											if (self2.params[9] <= self2.params[10]) {
												self2.params[9] += step;
												return;
											}
											self2.params[9] = 0;
											self2.setState(1);
											return;
										}
										self2.params[2] = 0;
										self2.setState(1);
										return;
									}
									case 11: {
										// Sweeps between edges 83558 units (about 81.6 pixels)
										// inside each side of the view, counting bounces in
										// params[7]; after params[11] bounces it heads for homeX
										// with a clamped step and recovers on arrival.
										int leftEdge = (camera.camX << 10) + 83558;
										int rightEdge = (camera.camX + Sprite2.tileMap.viewWidth << 10) - 83558;
										if (self2.params[7] < self2.params[11]) {
											if (self2.worldX <= leftEdge && self2.direction == 2) {
												self2.setDirection(3);
												self2.params[7]++;
											}
											if (self2.worldX >= rightEdge && self2.direction == 3) {
												self2.setDirection(2);
												self2.params[7]++;
											}
											int i6 = self2.index + 1;
											camera.findActor(i6).setDirection(self2.direction);
											camera.findActor(i6).moveForward(self2.speed);
											self2.moveForward(self2.speed);
											return;
										}
										int speed = self2.speed;
										if (self2.worldX == self2.homeX) {
											self2.setState(9);
											return;
										}
										if (self2.worldX < self2.homeX) {
											if (self2.worldX + speed > self2.homeX) {
												speed = self2.homeX - self2.worldX;
											}
										} else if (self2.worldX - speed < self2.homeX) {
											speed = self2.worldX - self2.homeX;
										}
										self2.moveForward(speed);
										int i6 = self2.index + 1;
										camera.findActor(i6).setDirection(self2.direction);
										camera.findActor(i6).moveForward(self2.speed);
										return;
									}
									case 12: {
										// Rises 30720 units (30 pixels) with the partner, then
										// makes the new height home.
										self2.travelled += self2.speed;
										if (self2.travelled < 30720) {
											self2.setDirection(0);
											self2.moveForward(self2.speed);
											int i4 = self2.index + 1;
											camera.findActor(i4).setDirection(0);
											camera.findActor(i4).moveForward(self2.speed);
											return;
										}
										self2.homeY = self2.worldY;
										self2.setDirection(1);
										self2.setState(0);
										return;
									}
									case 13: {
										// Walks back to homeX with a clamped step, moving the
										// partner too, and idles facing direction 1 on arrival.
										int speed = self2.speed;
										if (self2.worldX == self2.homeX) {
											self2.setDirection(1);
											self2.setState(0);
											return;
										}
										if (self2.worldX < self2.homeX) {
											self2.setDirection(3);
											if (self2.worldX + speed > self2.homeX) {
												speed = self2.homeX - self2.worldX;
											}
										} else {
											self2.setDirection(2);
											if (self2.worldX - speed < self2.homeX) {
												speed = self2.worldX - self2.homeX;
											}
										}
										self2.moveForward(speed);
										int i4 = self2.index + 1;
										camera.findActor(i4).setDirection(self2.direction);
										camera.findActor(i4).moveForward(self2.speed);
										break;
									}
									default:
										break;
								}
								break;
							}
							default:
								break;
						}
						return;
					case 2: {
						GameUnit self2 = self;
						switch (self2.state) {
							case 0:
								// A fresh projectile waits cooldown ticks in place.
								if (self2.cooldown > 0) {
									self2.cooldown--;
									return;
								}
								if (self2.mode == 4) {
									// Mode 4 sets its step so travelLimit is covered in about 1200
									// ms whatever the tick length, e.g. travelLimit 61440 with 50
									// ms ticks gives 2560 per tick, 24 ticks.
									self2.speed = self2.travelLimit * delta / 1200;
								}
								if (self2.travelLimit > 0) {
									// With a limit, passing it ends the flight in state 1.
									self2.travelled += self2.speed;
									if (self2.travelled > self2.travelLimit) {
										self2.setState(1);
									}
								}
								// A blocked step, or a blocked sideways drift, ends the flight in
								// state 1.
								if (!self2.moveForward(self2.speed)) {
									self2.setState(1);
								} else if (self2.pushDx != 0 && !self2.moveBy(self2.pushDx, 0)) {
									self2.setState(1);
								}
								// Leaving the view frees the projectile for reuse.
								if (!self2.inView) {
									self2.active = false;
									self2.travelled = 0;
								}
								break;
							case 1:
								if (self2.animation.isFinished() && self2.active) {
									// burst of child projectiles
									if (self2.mode == 7) {
										// Mode 7 bursts into pattern-8 shots: params[7] 0 uses
										// angle codes 1 to 7, 1 uses the eight wider codes;
										// spawnChild maps them to direction and drift.
										int i3 = self2.worldX >> 10;
										int i4 = self2.worldY >> 10;
										switch (self2.params[7]) {
											case 0:
												self2.spawnChild(8, i3, i4, 1);
												self2.spawnChild(8, i3, i4, 2);
												self2.spawnChild(8, i3, i4, 3);
												self2.spawnChild(8, i3, i4, 4);
												self2.spawnChild(8, i3, i4, 5);
												self2.spawnChild(8, i3, i4, 6);
												self2.spawnChild(8, i3, i4, 7);
												break;
											case 1:
												self2.spawnChild(8, i3, i4, 23);
												self2.spawnChild(8, i3, i4, 78);
												self2.spawnChild(8, i3, i4, 113);
												self2.spawnChild(8, i3, i4, 158);
												self2.spawnChild(8, i3, i4, 203);
												self2.spawnChild(8, i3, i4, 248);
												self2.spawnChild(8, i3, i4, 293);
												self2.spawnChild(8, i3, i4, 338);
												break;
											default:
												break;
										}
									}
									self2.active = false;
									self2.travelled = 0;
								}
								break;
							default:
								break;
						}
						// hit detection against the other side's actors
						if (self2.hitBox[4] != -1 && self2.active) {
							int i3;
							int end;
							// Player shots (side 0) scan every actor; others scan only the slot
							// camera.actorIndex.
							if (self2.side == 0) {
								i3 = 0;
								end = camera.actorCount;
							} else {
								end = (i3 = camera.actorIndex) + 1;
							}
							for (; i3 < end; i3++) {
								// Actors whose kind equals side are skipped, so side-0 shots pass
								// kind 0 and side-1 shots pass kind 1.
								if (camera.actors[i3] != null && camera.actors[i3].active && self2.side != camera.actors[i3].kind) {
									if (camera.actors[i3].kind == 0) {
										if (self2.hitsBody(camera.actors[i3])) {
											camera.actors[i3].setState(2);
											self2.setState(1);
											return;
										}
									} else if (camera.actors[i3].kind == 1) {
										// Phases 4 and 7 are hurt only by mode-1 shots; phase 5
										// stops shots without reacting.
										if (camera.actors[i3].phase != 4 && camera.actors[i3].phase != 7) {
											if (self2.hitsBody(camera.actors[i3])) {
												// Phase 6 loses one hit per shot and shows its
												// partner at index + 1: above params[6] the partner
												// plays state 0, at or below it state 1 and the unit
												// switches to variant 3; at 0 the unit dies, the
												// partner is hidden, and alert and fade reset.
												if (camera.actors[i3].phase == 6) {
													camera.actors[i3].hits--;
													short hitsLeft = camera.actors[i3].hits;
													int threshold = camera.actors[i3].params[6];
													int partner = camera.actors[i3].index + 1;
													if (hitsLeft > 0) {
														camera.findActor(partner).active = true;
														if (hitsLeft > threshold) {
															camera.findActor(partner).setState(0);
														} else {
															camera.findActor(partner).setState(1);
															camera.actors[i3].variant = 3;
														}
													} else {
														camera.actors[i3].setState(3);
														camera.player.alerted = false;
														camera.actors[i3].travelled = 0;
														camera.findActor(partner).active = false;
														camera.fadeLevel = 0;
													}
												} else if (camera.actors[i3].phase != 5) {
													camera.actors[i3].setState(2);
												}
												self2.setState(1);
												return;
											}
										} else if (self2.mode == 1 && self2.hitsBody(camera.actors[i3])) {
											camera.actors[i3].setState(2);
											self2.setState(1);
											return;
										}
									} else if (camera.actors[i3].kind == 3) {
										if (camera.actors[i3].state == 0 && self2.hitsBody(camera.actors[i3])) {
											// Kind 3 opens unless flagged while the shot isn't
											// mode 3; the shot stops either way.
											boolean open = true;
											if (camera.actors[i3].flagged && self2.mode != 3) {
												open = false;
											}
											if (open) {
												camera.actors[i3].setState(1);
											}
											self2.setState(1);
											return;
										}
									} else if (camera.actors[i3].kind == 7) {
										if (camera.actors[i3].state == 0 && self2.hitsBody(camera.actors[i3])) {
											// Kind 7 reacts only to a shot of the same mode.
											if (self2.mode == camera.actors[i3].mode) {
												camera.actors[i3].setState(1);
											}
											self2.setState(1);
											return;
										}
									} else if (camera.actors[i3].kind == 10) {
										// Kind 10: a mode-1 shot resets a unit in state 1.
										if (self2.mode == 1 && camera.actors[i3].state == 1 && self2.hitsBody(camera.actors[i3])) {
											camera.actors[i3].setState(3);
											self2.setState(1);
											return;
										}
										if (self2.mode == 2 && camera.actors[i3].state == 0 && self2.hitsBody(camera.actors[i3])
												&& !camera.actors[i3].bodyTouches(camera.player)) {
											// A mode-2 shot turns an idle unit the player isn't
											// touching to face against the shot's travel, but only
											// if the unit already faces along the same axis.
											boolean turned = false;
											switch (self2.direction) {
												case 0:
													if (camera.actors[i3].direction < 2) {
														turned = true;
														camera.actors[i3].setDirection(1);
													}
													break;
												case 1:
													if (camera.actors[i3].direction < 2) {
														turned = true;
														camera.actors[i3].setDirection(0);
													}
													break;
												case 2:
													if (camera.actors[i3].direction >= 2) {
														turned = true;
														camera.actors[i3].setDirection(3);
													}
													break;
												case 3:
													if (camera.actors[i3].direction >= 2) {
														turned = true;
														camera.actors[i3].setDirection(2);
													}
													break;
												default:
													break;
											}
											// If the unit faces across the shot's axis nothing
											// turns and the shot flies on, but the scan stops for
											// this tick.
											if (turned) {
												camera.actors[i3].setState(2);
												self2.setState(1);
												return;
											}
											return;
										}
									} else if (camera.actors[i3].kind == 21) {
										if (camera.actors[i3].state == 0 && self2.hitsBody(camera.actors[i3])) {
											// Kind 21 opens only for mode 3; kinds 11 (unless in
											// state 1), 18 and 9 just stop shots.
											if (self2.mode == 3) {
												camera.actors[i3].setState(1);
											}
											self2.setState(1);
											return;
										}
									} else if (camera.actors[i3].kind == 11) {
										if (camera.actors[i3].state != 1 && self2.hitsBody(camera.actors[i3])) {
											self2.setState(1);
											return;
										}
									} else if (camera.actors[i3].kind == 18) {
										if (self2.hitsBody(camera.actors[i3])) {
											self2.setState(1);
											return;
										}
									} else if (camera.actors[i3].kind == 9 && self2.hitsBody(camera.actors[i3])) {
										self2.setState(1);
										return;
									}
								}
							}
						}
						return;
					}
					case 3: {
						GameUnit self2 = self;
						switch (self2.state) {
							case 0:
								return;
							case 1:
								// Opening done: show the item (state 2, push box marked unused) or
								// vanish when actionKind is -1; a childIndex unit is switched on
								// in both cases.
								if (self2.animation.isFinished()) {
									if (self2.actionKind != -1) {
										self2.setState(2);
										self2.pushBox[4] = -1;
									} else {
										self2.active = false;
									}
									if (self2.childIndex != -1) {
										camera.findActor(self2.childIndex).active = true;
										return;
									}
								}
								break;
							case 2: {
								GameUnit player = camera.player;
								// Pickup happens when the item's body box overlaps the player's
								// push box and the player isn't in state 5.
								if ((self2.bodyBox[4] != -1 && player.pushBox[4] != -1 ? overlaps(self2.bodyBox, player.pushBox) : false)
										&& camera.player.state != 5) {
									switch (self2.actionKind) {
										case 0:
											// Heals one hit if below the maximum and starts a
											// pulse.
											if (camera.player.hits < camera.player.maxHits) {
												camera.player.hits++;
												camera.pulsePending = 1;
												camera.pulseAnim.playSequence(3);
											}
											break;
										case 1:
											camera.player.actionFlags[1] = true;
											if (self2.linkedUnit > 0) {
												camera.runEvent(self2.linkedUnit);
											}
											break;
										case 2:
											camera.player.actionFlags[2] = true;
											if (self2.linkedUnit > 0) {
												camera.runEvent(self2.linkedUnit);
											}
											break;
										case 3:
											camera.player.actionFlags[3] = true;
											if (self2.linkedUnit > 0) {
												camera.runEvent(self2.linkedUnit);
											}
											break;
										case 4:
											// Raises the maximum by one and refills; sequence 4
											// plays when the old hits were exactly one below the
											// new maximum, e.g. 3 of 3 gives 3 == 4 - 1, while 2
											// of 3 plays sequence 3.
											camera.pulseCount = (byte) camera.player.hits;
											camera.player.maxHits++;
											camera.player.hits = camera.player.maxHits;
											camera.player.setState(13);
											camera.pulsePending = 2;
											if (camera.pulseCount == camera.player.hits - 1) {
												camera.pulseAnim.playSequence(4);
												break;
											}
											camera.pulseAnim.playSequence(3);
											break;
										case 5:
											// Kinds 5 to 14 each raise the count of action
											// actionKind - 5 and register it in a slot.
											camera.player.actionCounts[0]++;
											camera.player.addAction((byte) 0);
											break;
										case 6:
											camera.player.actionCounts[1]++;
											camera.player.addAction((byte) 1);
											break;
										case 7:
											camera.player.actionCounts[2]++;
											camera.player.addAction((byte) 2);
											break;
										case 8:
											camera.player.actionCounts[3]++;
											camera.player.addAction((byte) 3);
											break;
										case 9:
											camera.player.actionCounts[4]++;
											camera.player.addAction((byte) 4);
											break;
										case 10:
											camera.player.actionCounts[5]++;
											camera.player.addAction((byte) 5);
											break;
										case 11:
											camera.player.actionCounts[6]++;
											camera.player.addAction((byte) 6);
											break;
										case 12:
											camera.player.actionCounts[7]++;
											camera.player.addAction((byte) 7);
											break;
										case 13:
											camera.player.actionCounts[8]++;
											camera.player.addAction((byte) 8);
											break;
										case 14:
											camera.player.actionCounts[9]++;
											camera.player.addAction((byte) 9);
											break;
										case 15:
											camera.player.actionFlags[0] = true;
											if (self2.linkedUnit > 0) {
												camera.runEvent(self2.linkedUnit);
											}
											break;
										default:
											break;
									}
									// Every pickup ends with the player in state 13 and the item
									// removed.
									camera.player.setState(13);
									self2.active = false;
								}
								break;
							}
							default:
								break;
						}
						return;
					}
					case 4: {
						GameUnit self2 = self;
						// Position before this tick's move, in world units.
						int i3 = self2.worldY;
						switch (self2.state) {
							case 0:
								if (self2.bodyTouches(camera.player)) {
									// While the player touches it, the player is confined to this
									// body box. If not at targetY, kind-6 units overlapping a
									// strip from two body widths left of the box to two widths
									// right of it are switched off and the unit starts moving.
									camera.player.setAttackBox(self2.bodyBox);
									if (i3 != self2.targetY) {
										for (int i4 = 0; i4 < camera.actorCount; i4++) {
											if (camera.actors[i4] != null && camera.actors[i4].active && camera.actors[i4].kind == 6) {
												int left = self2.bodyBox[0] - (self2.bodyBox[2] << 1);
												int width = (self2.bodyBox[2] << 2) + self2.bodyBox[2];
												if (rectOverlap(left, self2.bodyBox[1], width, self2.bodyBox[3], camera.actors[i4].bodyBox[0],
														camera.actors[i4].bodyBox[1], camera.actors[i4].bodyBox[2],
														camera.actors[i4].bodyBox[3])) {
													camera.actors[i4].active = false;
												}
											}
										}
										self2.setState(4);
										return;
									}
								}
								break;
							case 2:
								// After stopping on an opened unit, it starts again once the
								// player, not hurt, touches it.
								if (self2.bodyTouches(camera.player) && camera.player.state != 2) {
									self2.setState(4);
								}
								break;
							case 4: {
								boolean stopped = false;
								// Touching an unopened kind-3 unit opens it and stops this unit,
								// hurting a player aboard.
								for (int i5 = 0; i5 < camera.actorCount; i5++) {
									if (camera.actors[i5].kind == 3 && camera.actors[i5].state == 0 && self2.bodyTouches(camera.actors[i5])) {
										camera.actors[i5].setState(1);
										self2.setState(2);
										stopped = true;
										break;
									}
								}
								if (stopped) {
									if (self2.bodyTouches(camera.player)) {
										camera.player.setState(2);
									}
									return;
								}
								// Moves towards targetY by speed, clamped, carrying the player and
								// keeping it confined and blocked; on arrival it releases the
								// player and idles.
								if (i3 < self2.targetY) {
									int speed = self2.speed;
									if (i3 + speed > self2.targetY) {
										speed = self2.targetY - i3;
									}
									self2.moveBy(0, speed);
									camera.player.moveBy(0, speed);
									camera.player.setAttackBox(self2.bodyBox);
									camera.player.blocked = true;
									return;
								}
								if (i3 > self2.targetY) {
									int i5 = -self2.speed;
									if (i3 + i5 < self2.targetY) {
										i5 = self2.targetY - i3;
									}
									self2.moveBy(0, i5);
									camera.player.moveBy(0, i5);
									camera.player.setAttackBox(self2.bodyBox);
									camera.player.blocked = true;
									return;
								}
								camera.player.blocked = false;
								self2.setState(0);
								return;
							}
							default:
								break;
						}
						return;
					}
					case 5:
					case 31: {
						GameUnit self2 = self;
						// Fires its event once when the player enters the hit box; kind 31 re-arms
						// when the player leaves.
						if (self2.state == 0 && self2.attackHits(camera.player)) {
							self2.state = 1;
							camera.runEvent(self2.linkedUnit);
						}
						if (self2.kind == 31 && !self2.attackHits(camera.player)) {
							self2.state = 0;
						}
						return;
					}
					case 6:
						// Entry works only for an idle or walking player whose position lies in
						// this body box and who isn't blocked. Key bits 64, 32, 256 and 128 map to
						// directions 2, 3, 0 and 1 as in tickPlayer.
						if ((camera.player.state == 0 || camera.player.state == 4) && self.pointInBody(camera.player) && !camera.player.blocked) {
							int i3 = -1;
							if (Sprite.isKeyPressed(64)) {
								i3 = 2;
							} else if (Sprite.isKeyPressed(32)) {
								i3 = 3;
							} else if (Sprite.isKeyPressed(256)) {
								i3 = 0;
							} else if (Sprite.isKeyPressed(128)) {
								i3 = 1;
							}
							// Here hitBox is read per direction: a positive entry at the player's
							// facing enables entry from that side. With blocked set the player
							// enters at once, otherwise only while pressing its facing; entering
							// snaps it here and puts it in state 5.
							if (self.hitBox[camera.player.direction] > 0) {
								if (self.blocked) {
									camera.player.worldX = self.worldX;
									camera.player.worldY = self.worldY;
									camera.player.setState(5);
									camera.setFocus(null, true);
									return;
								}
								if (i3 == camera.player.direction) {
									camera.player.worldX = self.worldX;
									camera.player.worldY = self.worldY;
									camera.player.setState(5);
									camera.setFocus(null, true);
								}
							}
						}
						return;
					case 7: {
						GameUnit self2 = self;
						switch (self2.state) {
							case 0:
								return;
							case 1:
								// After a flagged sequence ends, advance to the next one and clear
								// the flag.
								if (self2.flagHit && self2.animation.isFinished()) {
									self2.flagHit = false;
									self2.animation.setSequence(self2.animation.currentIndex + 1, true, self2.animation.transform);
								}
								break;
							default:
								break;
						}
						return;
					}
					case 10: {
						GameUnit self2 = self;
						switch (self2.state) {
							// Return from the turning (2) and reset (3) animations to states 1 and
							// 0.
							case 2:
								if (self2.animation.isFinished()) {
									self2.setState(1);
									return;
								}
								break;
							case 3:
								if (self2.animation.isFinished()) {
									self2.setState(0);
								}
								break;
							default:
								break;
						}
						return;
					}
					case 11: {
						GameUnit self2 = self;
						if (self2.state == 2 && self2.animation.isFinished()) {
							self2.setState(1);
							return;
						}
						if (self2.state == 3 && self2.animation.isFinished()) {
							self2.setState(0);
						}
						return;
					}
					case 12:
						// Sets the player's waiting flag once it stands in this body; tickPlayer
						// clears it at the end of state 5.
						if (!camera.player.waiting && self.pointInBody(camera.player)) {
							camera.player.waiting = true;
						}
						return;
					case 13: {
						GameUnit self2 = self;
						// While the player stands in the hit box facing direction 0, key 16 in
						// tickPlayer runs this event; stepping away clears the link only if it is
						// still this one.
						if (self2.attackHits(camera.player) && camera.player.direction == 0) {
							camera.player.linkedUnit = self2.linkedUnit;
							return;
						}
						if (camera.player.linkedUnit == self2.linkedUnit) {
							camera.player.linkedUnit = -1;
						}
						return;
					}
					case 14: {
						GameUnit self2 = self;
						// Takes a player not already in state 11 or 3: this unit enters state 1
						// and the player is held at its position in state 11, remembering this
						// unit through partnerIndex.
						if (self2.attackHits(camera.player) && camera.player.state != 11 && camera.player.state != 3) {
							if (self2.state == 0) {
								self2.setState(1);
							}
							camera.player.setState(11);
							camera.player.partnerIndex = self2.id;
							camera.player.worldX = self2.worldX;
							camera.player.worldY = self2.worldY;
						}
						return;
					}
					case 15: {
						GameUnit self2 = self;
						if (self2.state == 1) {
							// Starts moving towards the linkIndex unit, makes this unit the camera
							// focus with a scroll speed one more than the pixel value of whichever
							// coordinate is larger in absolute value, and runs its event once.
							if (self2.linkIndex != -1 && camera.findActor(self2.linkIndex) != null) {
								self2.targetUnit = camera.findActor(self2.linkIndex).id;
								self2.setState(4);
							}
							camera.exitActor = null;
							camera.exitActor = self2;
							if (Math.abs(self2.worldX) > Math.abs(self2.worldY)) {
								camera.setScrollSpeed((self2.worldX >> 10) + 1);
							} else {
								camera.setScrollSpeed((self2.worldY >> 10) + 1);
							}
							camera.setFocus(camera.exitActor, true);
							if (self2.linkedUnit >= 0) {
								camera.runEvent(self2.linkedUnit);
								self2.linkedUnit = -1;
								return;
							}
						} else if (self2.state == 4) {
							if (self2.pushDx != 0) {
								boolean moving = false;
								int targetX;
								// pushDx is trimmed so the last step lands exactly on the target
								// x.
								if ((targetX = camera.findActor(self2.linkIndex).worldX) != self2.worldX) {
									if (self2.pushDx > 0) {
										if (self2.worldX + self2.pushDx >= targetX) {
											self2.pushDx = targetX - self2.worldX;
										}
									} else if (self2.worldX + self2.pushDx <= targetX) {
										self2.pushDx = targetX - self2.worldX;
									}
									moving = true;
								}
								if (moving) {
									// The carry test runs only when camX minus the unit's pixel x
									// is the same after followCamera as before; the player is then
									// moved by pushDx unless a point offset from it by pushDx lies
									// inside the re-centred hit box.
									int i5 = camera.camX - (self2.worldX >> 10);
									self2.moveBy(self2.pushDx, 0);
									camera.followCamera();
									// carry the player along unless the camera moved with us
									if (i5 == camera.camX - (self2.worldX >> 10)) {
										self2.hitBox[0] = (self2.worldX >> 10) - self2.hitBox[2] / 2;
										self2.hitBox[1] = (self2.worldY >> 10) - self2.hitBox[3] / 2;
										int i6;
										if (self2.pushDx > 0) {
											i6 = camera.player.worldX - self2.pushDx >> 10;
										} else {
											i6 = camera.player.worldX + self2.pushDx >> 10;
										}
										if (!pointInBox(i6, camera.player.worldY >> 10, self2.hitBox)) {
											camera.player.moveBy(self2.pushDx, 0);
										}
									}
								}
							}
							if (self2.pushDy != 0) {
								self2.moveBy(0, self2.pushDy);
								camera.player.moveBy(0, self2.pushDy);
							}
							// After moving, hitBox's corner holds the camera position.
							self2.hitBox[0] = camera.camX;
							self2.hitBox[1] = camera.camY;
							camera.player.updateBoxes();
							// Arrives when within one pixel of the target's x and above it: this
							// unit stops (state 3) and the target enters state 1.
							if (self2.targetUnit != -1 && camera.actors[self2.targetUnit] != null
									&& Math.abs(camera.actors[self2.targetUnit].worldX - self2.worldX) < 1024
									&& self2.worldY < camera.actors[self2.targetUnit].worldY) {
								self2.setState(3);
								camera.actors[self2.targetUnit].setState(1);
							}
						}
						return;
					}
					case 16:
						if (self.hitsBody(camera.player)) {
							camera.player.setState(2);
						}
						return;
					case 17: {
						GameUnit self2 = self;
						switch (self2.state) {
							case 0:
								// Appears with the given chance each tick: facing 3 enters at the
								// view's left edge at a random height drawn between 30 pixels from
								// top and bottom, facing 1 at the top edge between 50 pixels from
								// the sides; other facings never appear.
								if (Sprite.randomRange(0, 1000) < self2.chance) {
									if (self2.direction == 3) {
										self2.retreat = self2.bodyBox[2] >> 1;
										int offsetY = Sprite.randomRange(30, Sprite2.tileMap.viewHeight - 30);
										self2.setPosition(camera.camX - (self2.bodyBox[2] >> 1), camera.camY + offsetY);
										self2.setState(4);
										self2.inView = true;
										self2.waitFlag = false;
										return;
									}
									if (self2.direction == 1) {
										int offsetX = Sprite.randomRange(50, Sprite2.tileMap.viewWidth - 50);
										int startX = camera.camX + offsetX;
										int startY = camera.camY - (self2.bodyBox[3] >> 1);
										self2.retreat = self2.bodyBox[3] >> 1;
										self2.setPosition(startX, startY);
										self2.setState(4);
										self2.inView = true;
										self2.waitFlag = false;
										return;
									}
								}
								break;
							case 4:
								// Flies until out of view, then hides and waits again.
								self2.moveForward(self2.speed);
								if (!self2.inView) {
									self2.setState(0);
									self2.waitFlag = true;
								}
								break;
							default:
								break;
						}
						return;
					}
					case 19:
						return;
					case 21: {
						GameUnit self2 = self;
						if (self2.state == 1 && self2.animation.isFinished()) {
							self2.active = false;
							if (self2.childIndex != -1) {
								camera.findActor(self2.childIndex).active = true;
							}
						}
						return;
					}
					case 22: {
						GameUnit self2 = self;
						if (self2.state == 0) {
							// Waits idleLimit ms hidden (waitFlag), then plays its animation.
							self2.idleTimer += delta;
							if (self2.idleTimer >= self2.idleLimit) {
								self2.waitFlag = false;
								self2.setState(1);
								return;
							}
							self2.waitFlag = true;
							return;
						}
						if (self2.state == 1) {
							// Animates even out of view; after each cycle it jumps to a random
							// point in spawn box 0, converted to world units, and steps the
							// animation on, hurting the player on contact.
							if (!self2.inView) {
								self2.updateAnimation(delta);
							}
							if (self2.animation.isFinished()) {
								self2.worldX = self2.spawnBoxes[0][0] + Sprite.randomRange(0, self2.spawnBoxes[0][2]) << 10;
								self2.worldY = self2.spawnBoxes[0][1] + Sprite.randomRange(0, self2.spawnBoxes[0][3]) << 10;
								self2.animation.stepForward();
							}
							if (self2.hitsBody(camera.player)) {
								camera.player.setState(2);
							}
						}
						return;
					}
					case 23: {
						GameUnit self2 = self;
						switch (self2.state) {
							case 0:
								// Plays once, then vanishes a tick after reaching state 3.
								if (self2.animation.isFinished()) {
									self2.setState(3);
									return;
								}
								break;
							case 3:
								self2.active = false;
								break;
							default:
								break;
						}
						return;
					}
					case 24: {
						GameUnit self2 = self;
						switch (self2.state) {
							case 0:
								return;
							case 4:
								if (self2.state == 4) {
									// Every 18432 units (18 pixels) of movement leave a kind-23
									// unit at this position in the first inactive camera.menuSlots
									// entry; with none free the drop is skipped but the count
									// still resets.
									self2.distance += Math.abs(self2.lastDx);
									self2.distance += Math.abs(self2.lastDy);
									// leave a drop behind after this distance
									if (self2.distance >= 18432) {
										byte freeSlot = -1;
										byte slot;
										if (camera.menuSlots != null) {
											for (byte i = 0; i < GameScreen.MAX_SLOTS; i++) {
												if (!camera.menuSlots[i].active) {
													freeSlot = i;
													break;
												}
											}
											slot = freeSlot;
										} else {
											slot = -1;
										}
										if (slot != -1) {
											GameUnit target = camera.menuSlots[slot];
											int i3 = self2.worldX >> 10;
											int i4 = self2.worldY >> 10;
											target.setup((byte) 23, -1, self2.direction, i3, i4);
											target.setState(0);
											target.worldX = self2.worldX;
											target.worldY = self2.worldY;
											target.active = true;
											target.refreshVisibility();
										}
										self2.distance = 0;
									}
								}
								break;
							default:
								break;
						}
						return;
					}
					case 26: {
						GameUnit self2 = self;
						switch (self2.state) {
							case 0:
								if (self2.animation.isFinished()) {
									self2.setState(3);
								}
								break;
							default:
								break;
						}
						return;
					}
					case 27: {
						GameUnit self2 = self;
						if (self2.state == 0) {
							// Facing away keeps the player able to attack; facing direction 0
							// blocks attacks, and key 16 refills hits, freezes the player and
							// plays this unit's animation.
							if (self2.attackHits(camera.player)) {
								if (camera.player.direction != 0) {
									camera.player.aggressive = true;
									return;
								}
								camera.player.aggressive = false;
								if (Sprite.isKeyPressed(16)) {
									camera.player.hits = camera.player.maxHits;
									camera.player.setState(13);
									self2.setState(2);
									camera.player.dead = true;
									return;
								}
							}
						} else if (self2.state == 2) {
							// Then shows the message and moves to state 1.
							if (self2.animation.isFinished()) {
								camera.player.clearTimers();
								camera.loadMessage(570360546);
								self2.setState(1);
								return;
							}
						} else {
							if (self2.state == 1) {
								// Clears dead only around saveGame so a live player is stored,
								// then freezes again until the message is acknowledged.
								self2.setState(0);
								camera.player.dead = false;
								camera.saveGame();
								camera.player.dead = true;
								self2.setState(3);
								return;
							}
							// Once the animation ends and tickMessage reports done, it runs its
							// event, closes the message and frees the player.
							if (self2.state == 3 && self2.animation.isFinished() && camera.tickMessage()) {
								if (self2.linkedUnit >= 0) {
									camera.runEvent(self2.linkedUnit);
								}
								camera.endMessage();
								camera.player.aggressive = true;
								camera.player.dead = false;
								self2.setState(0);
							}
						}
						return;
					}
					case 32: {
						GameUnit self2 = self;
						// Works only in camera.mode 0 with the player in the hit box; facing 3
						// blocks attacks and drives the menu, other facings restore attacks.
						if (self2.attackHits(camera.player) && camera.mode == 0) {
							if (camera.player.direction == 3) {
								camera.player.aggressive = false;
								int i3 = 570360095;
								switch (self2.state) {
									case 0:
										if (Sprite.isKeyPressed(16)) {
											// Key 16 spends one of actions 5, 6 or 7, first
											// available, to add a party member and show a choice;
											// with none to spend and no party it shows a message,
											// and otherwise it goes to battle selection.
											if (camera.player.actionCounts[5] > 0) {
												int i5 = 570360263;
												int i6 = 570360266 + camera.playerCount;
												camera.startChoiceEx(0, 3, i5, i6);
												camera.player.consumeAction((byte) 5, (byte) 1);
												camera.partySlots[camera.playerCount++] = true;
												self2.setState(5);
												return;
											}
											if (camera.player.actionCounts[6] > 0) {
												int i5 = 570360265;
												int i6 = 570360266 + camera.playerCount;
												camera.startChoiceEx(0, 3, i5, i6);
												camera.player.consumeAction((byte) 6, (byte) 1);
												camera.partySlots[camera.playerCount++] = true;
												self2.setState(5);
												return;
											}
											if (camera.player.actionCounts[7] > 0) {
												int i5 = 570360264;
												int i6 = 570360266 + camera.playerCount;
												camera.startChoiceEx(0, 3, i5, i6);
												camera.player.consumeAction((byte) 7, (byte) 1);
												camera.partySlots[camera.playerCount++] = true;
												self2.setState(5);
												return;
											}
											if (!camera.partySlots[0] && !camera.partySlots[1] && !camera.partySlots[2]) {
												camera.player.dead = true;
												camera.startChoice(0, 3, i3);
												self2.setState(6);
												return;
											}
											camera.player.dead = true;
											camera.resetInput();
											self2.setState(7);
											return;
										}
										break;
									case 5:
										camera.player.dead = true;
										// When the choice closes, go on to battle selection.
										if (camera.tickChoice()) {
											camera.choiceTop = false;
											camera.resetInput();
											self2.setState(7);
											return;
										}
										break;
									case 6:
										if (camera.tickChoice()) {
											camera.choiceTop = false;
											camera.player.dead = false;
											self2.setState(0);
											return;
										}
										break;
									case 7:
										if (Sprite.isKeyPressed(64)) {
											// Keys 64 and 32 step battleIndex backwards and
											// forwards modulo playerCount, e.g. with 3 members
											// index 0 goes back to 2.
											camera.battleIndex = (byte) ((camera.battleIndex + camera.playerCount - 1) % camera.playerCount);
											return;
										}
										if (Sprite.isKeyPressed(32)) {
											camera.battleIndex = (byte) ((camera.battleIndex + 1) % camera.playerCount);
											return;
										}
										// Key 16 starts the selected battle's event when
										// startSelected is set, otherwise leaves; input is
										// disabled either way.
										if (Sprite.isKeyPressed(16)) {
											if (camera.startSelected) {
												camera.player.setDirection(0);
												camera.runEvent(self2.spawnTimes[camera.battleIndex]);
												self2.setState(9);
											} else {
												camera.player.dead = false;
												self2.setState(0);
											}
											camera.inputEnabled = false;
											return;
										}
										break;
									case 8:
										// Result shown by setState 8: free the player once the
										// choice closes.
										if (camera.tickChoice()) {
											camera.player.dead = false;
											camera.choiceTop = false;
											self2.setState(0);
										}
										break;
									default:
										break;
								}
								return;
							}
							camera.player.aggressive = true;
						}
						break;
					}
					case 33: {
						GameUnit self2 = self;
						// Saves once on first contact.
						if (self2.state == 0 && self2.attackHits(camera.player)) {
							self2.setState(1);
							camera.saveGame();
						}
						return;
					}
					default:
						break;
				}
			}
		}
	}

	/** Player tick. */
	private void tickPlayer(int elapsed) {
		// Cheat keys: 512 toggles box drawing, 1024 toggles no-clip and refills hits, 8192 swaps
		// the action flags with all-unlocked and back.
		if (Sprite.cheatsEnabled) {
			if (Sprite.isKeyPressed(512)) {
				camera.showBoxes = !camera.showBoxes;
			}
			if (Sprite.isKeyPressed(1024)) {
				camera.noClip = !camera.noClip;
				hits = maxHits;
			}
			if (Sprite.isKeyPressed(8192)) {
				if (camera.actionsUnlocked) {
					for (int i = 0; i < 4; i++) {
						actionFlags[i] = camera.savedActionFlags[i];
					}
					mode = 0;
				} else {
					for (int i = 0; i < 4; i++) {
						camera.savedActionFlags[i] = actionFlags[i];
						actionFlags[i] = true;
					}
				}
				camera.actionsUnlocked = !camera.actionsUnlocked;
			}
		}
		if (camera.noClip) {
			// No-clip moves at twice the speed; moveBy skips collision in this mode.
			if (Sprite.isHeld(64)) {
				setDirection(2);
				moveBy(-(speed << 1), 0);
				return;
			}
			if (Sprite.isHeld(32)) {
				setDirection(3);
				moveBy(speed << 1, 0);
				return;
			}
			if (Sprite.isHeld(256)) {
				setDirection(0);
				moveBy(0, -(speed << 1));
				return;
			}
			if (Sprite.isHeld(128)) {
				setDirection(1);
				moveBy(0, speed << 1);
			}
			return;
		}
		// Cooldown counts up to 500 ms, the threshold every firing check here uses.
		if (idleTimer < 500) {
			idleTimer += elapsed;
		}
		// The timed period after a hit ends after 2000 ms.
		if (timed) {
			if (actionTimer < 2000) {
				actionTimer += elapsed;
			} else {
				clearTimers();
			}
		}
		boolean attackAllowed = true;
		// In combat an alerted, non-busy player fires on its own each time the 500 ms cooldown
		// passes, if a projectile slot is free.
		if (inCombat && !isBusy() && alerted && idleTimer >= 500) {
			idleTimer = 0;
			int idx;
			if ((idx = camera.findFreeActor()) != -1) {
				attachTo(camera.menuItems[idx]);
			}
		}
		switch (state) {
			case 0: {
				// In combat at alertLevel 2 or more, long holds of key 64 or 32 start the dash
				// states 7 and 8.
				if (inCombat && alertLevel >= 2) {
					if (Sprite.isKeyHeldLong(64)) {
						setState(7);
						return;
					}
					if (Sprite.isKeyHeldLong(32)) {
						setState(8);
						return;
					}
				}
				boolean moving = false;
				// Key bits 64, 32, 256 and 128 set facing 2, 3, 0 and 1; only the first pressed
				// one counts.
				if (Sprite.isKeyPressed(64)) {
					setDirection(2);
					moving = true;
				} else if (Sprite.isKeyPressed(32)) {
					setDirection(3);
					moving = true;
				} else if (Sprite.isKeyPressed(256)) {
					setDirection(0);
					moving = true;
				} else if (Sprite.isKeyPressed(128)) {
					setDirection(1);
					moving = true;
				} else if (Sprite.isKeyPressed(1048576)) {
					// cycle through the available actions
					mode++;
					// A locked next action falls back to 0 rather than skipping ahead, e.g. mode 1
					// with action 2 locked goes to 0 even if action 3 is open.
					if (mode >= 4) {
						mode = 0;
					}
					if (!actionFlags[mode]) {
						mode = 0;
					}
				} else if (Sprite.isKeyPressed(16)) {
					// With no linked event, key 16 tries in turn to pick up a kind-9 unit it faces
					// and touches, take an object out of a holder, or use a phase-5 side; each
					// blocks the attack this tick.
					if (linkedUnit <= 0) {
						// pick up an object in front of the player
						GameUnit self = this;
						// The picked object is hidden and its index stored through
						// camera.setSavedLevel, which the other states read as the carried object.
						boolean pickedUp = false;
						for (int i4 = 0; i4 < camera.actorCount; i4++) {
							if (camera.actors[i4] != null && camera.actors[i4].active && camera.actors[i4].kind == 9
									&& self.bodyTouches(camera.actors[i4]) && self.directionTo(camera.actors[i4]) == self.direction) {
								camera.actors[i4].active = false;
								self.targetUnit = i4;
								camera.setSavedLevel(self.targetUnit);
								pickedUp = true;
								break;
							}
						}
						if (pickedUp) {
							setState(6);
							attackAllowed = false;
						} else if (linkNearby()) {
							setState(6);
							attackAllowed = false;
						} else if (leftFlag || rightFlag) {
							setState(16);
							attackAllowed = false;
						}
					} else {
						// A linked event consumes the key press and runs once.
						Sprite.keysPressed = 0;
						camera.runEvent(linkedUnit);
						linkedUnit = -1;
						attackAllowed = false;
					}
				}
				// Holding key 16 attacks: in combat at alertLevel 1 or more, else when aggressive,
				// off cooldown and action 0 unlocked.
				if (attackAllowed && Sprite.isHeld(16)) {
					if (inCombat) {
						if (alertLevel >= 1) {
							setState(5);
						}
					} else if (aggressive && idleTimer >= 500 && actionFlags[0]) {
						setState(1);
					}
				}
				// Walking starts only when no kind-12 unit has set waiting.
				if (moving) {
					if (!waiting) {
						setState(4);
						return;
					}
					setState(0);
					return;
				}
				break;
			}
			case 1:
				// In combat, state 1 lasts while key 16 is held.
				if (inCombat) {
					if (!Sprite.isHeld(16)) {
						setState(6);
						return;
					}
					break;
				}
				// Fires once the hit piece appears and the cooldown has passed, then returns to
				// idle after the animation.
				if (idleTimer >= 500 && hitBox[4] != -1) {
					int idx;
					if ((idx = camera.findFreeActor()) != -1) {
						attachTo(camera.menuItems[idx]);
						idleTimer = 0;
					}
					return;
				}
				if (animation.isFinished()) {
					setState(0);
					return;
				}
				break;
			case 2:
				// After a hurt, return to carrying or idle and start the 2000 ms timed period.
				if (animation.isFinished()) {
					if (camera.getSavedLevel() != -1) {
						setState(8);
					} else {
						setState(0);
					}
					timed = true;
					actionTimer = 0;
					return;
				}
				break;
			case 3:
				// Death waits for the animation or waitFlag, then sets up the next screen and
				// stops music.
				if (!animation.isFinished() && !waitFlag) {
					break;
				}
				Sprite.stringTable[0] = Sprite.getString(570360492);
				Sprite.cancelState = 18;
				Sprite.confirmState = 100;
				Sprite.changeScreen(31);
				Sprite.titleMenuLayout = false;
				Sprite.stopMusic();
				return;
			case 4:
				if (inCombat && alertLevel >= 2) {
					if (Sprite.isKeyHeldLong(64)) {
						setState(7);
						return;
					}
					if (Sprite.isKeyHeldLong(32)) {
						setState(8);
						return;
					}
				}
				// Stepping onto a cell of value 2 saves the position and walks on through state
				// 10.
				if (onExit()) {
					setState(10);
					savedX = worldX;
					savedY = worldY;
					return;
				}
				// With a push box the player stays inside the view: a move towards negative x
				// happens only while worldX - speed exceeds (camX + half the push box width) <<
				// 10, e.g. camX 0 and width 16 need more than 8192 units. Releasing all keys
				// returns to idle.
				if (Sprite.isHeld(64)) {
					setDirection(2);
					setState(4);
					if (pushBox[4] != -1) {
						if (worldX - speed > camera.camX + (pushBox[2] >> 1) << 10) {
							moveBy(-speed, 0);
							return;
						}
						break;
					}
					moveBy(-speed, 0);
					return;
				}
				if (Sprite.isHeld(32)) {
					setDirection(3);
					setState(4);
					if (pushBox[4] != -1) {
						if (worldX + speed < camera.camX + camera.tileMap.viewWidth - (pushBox[2] >> 1) << 10) {
							moveBy(speed, 0);
							return;
						}
						break;
					}
					moveBy(speed, 0);
					return;
				}
				if (Sprite.isHeld(256)) {
					setDirection(0);
					setState(4);
					if (pushBox[4] != -1) {
						if (worldY - speed > camera.camY + (pushBox[3] >> 1) << 10) {
							moveBy(0, -speed);
							return;
						}
						break;
					}
					moveBy(0, -speed);
					return;
				}
				if (Sprite.isHeld(128)) {
					setDirection(1);
					setState(4);
					if (pushBox[4] != -1) {
						if (worldY + speed < camera.camY + camera.tileMap.viewHeight - (pushBox[3] >> 1) << 10) {
							moveBy(0, speed);
							return;
						}
						break;
					}
					moveBy(0, speed);
					return;
				}
				setState(0);
				return;
			case 5:
				// In combat, state 5 leads to state 1 when its animation ends.
				if (inCombat) {
					if (animation.isFinished()) {
						setState(1);
						return;
					}
					break;
				}
				// Entering a kind-6 unit ends by moving the player to the hit box edge for its
				// facing, refreshing boxes, releasing the confinement and refocusing the camera on
				// the player.
				if (animation.isFinished()) {
					if (hitBox[4] != -1) {
						switch (direction) {
							case 0:
							case 1:
								worldY = hitBox[1] << 10;
								break;
							case 2:
								worldX = hitBox[0] + hitBox[2] << 10;
								break;
							case 3:
								worldX = hitBox[0] << 10;
								break;
							default:
								break;
						}
					}
					updateBoxes();
					camera.player.attackBox[4] = -1;
					waiting = false;
					setState(0);
					camera.setFocus(this, false);
					return;
				}
				// While it plays, the camera target moves elapsed * 4320 / 100 / 700 per tick
				// vertically or elapsed * 5280 / 100 / 700 horizontally in integer steps; e.g. 70
				// ms gives 3024 / 700 = 4 vertically and 3696 / 700 = 5 horizontally.
				switch (direction) {
					case 0:
						camera.targetY -= elapsed * 4320 / 100 / 700;
						return;
					case 1:
						camera.targetY += elapsed * 4320 / 100 / 700;
						return;
					case 2:
						camera.targetX -= elapsed * 5280 / 100 / 700;
						break;
					case 3:
						camera.targetX += elapsed * 5280 / 100 / 700;
						return;
					default:
						break;
				}
				return;
			case 6:
				// After lifting, carry (state 8); in combat, return to idle.
				if (inCombat) {
					if (animation.isFinished()) {
						setState(0);
						return;
					}
					break;
				}
				if (animation.isFinished()) {
					setState(8);
					return;
				}
				break;
			case 7:
				// Combat dash towards negative x by chaseStep, kept inside the view when a push
				// box exists, until travelLimit is covered.
				if (inCombat) {
					if (pushBox[4] != -1) {
						if (worldX - chaseStep > camera.camX + (pushBox[2] >> 1) << 10) {
							moveBy(-chaseStep, 0);
						}
					} else {
						moveBy(-chaseStep, 0);
					}
					travelled += chaseStep;
					if (travelled >= travelLimit) {
						setState(0);
						travelled = 0;
						return;
					}
					break;
				}
				// Outside combat this ends putting an object down: unless linkNearby stores it in
				// a holder, the carried unit reappears where the drop code put it.
				if (animation.isFinished()) {
					GameUnit self = this;
					if (!linkNearby()) {
						self.targetUnit = camera.getSavedLevel();
						camera.actors[self.targetUnit].active = true;
						self.targetUnit = -1;
						camera.setSavedLevel(self.targetUnit);
					}
					setState(0);
					return;
				}
				break;
			case 8:
				// Combat dash towards positive x, like state 7.
				if (inCombat) {
					if (pushBox[4] != -1) {
						if (worldX + chaseStep < camera.camX + camera.tileMap.viewWidth - (pushBox[2] >> 1) << 10) {
							moveBy(chaseStep, 0);
						}
					} else {
						moveBy(chaseStep, 0);
					}
					travelled += chaseStep;
					if (travelled >= travelLimit) {
						setState(0);
						travelled = 0;
						return;
					}
					break;
				}
				// While carrying, direction keys start carry-walking (state 9).
				if (Sprite.isKeyPressed(64)) {
					setDirection(2);
					setState(9);
					return;
				}
				if (Sprite.isKeyPressed(32)) {
					setDirection(3);
					setState(9);
					return;
				}
				if (Sprite.isKeyPressed(256)) {
					setDirection(0);
					setState(9);
					return;
				}
				if (Sprite.isKeyPressed(128)) {
					setDirection(1);
					setState(9);
					return;
				}
				if (Sprite.isKeyPressed(16)) {
					// put the carried object down in front of the player
					GameUnit self = this;
					// All 24 pixels in the facing direction must be standable; the object is then
					// placed beside the player on that side, and its own push box is rebuilt from
					// its stored offset.
					int px = worldX >> 10;
					int py = self.worldY >> 10;
					self.updateBoxes();
					self.targetUnit = camera.getSavedLevel();
					camera.actors[self.targetUnit].updateBoxes();
					boolean dropped;
					drop: {
						switch (self.direction) {
							case 0:
								for (int i5 = 24; i5 > 0; i5--) {
									if (!self.canStand(px, py - i5)) {
										dropped = false;
										break drop;
									}
								}
								camera.actors[self.targetUnit].worldY = self.pushBox[1] - 2 << 10;
								camera.actors[self.targetUnit].worldX = self.worldX;
								break;
							case 1:
								for (int i5 = 24; i5 > 0; i5--) {
									if (!self.canStand(px, py + i5)) {
										dropped = false;
										break drop;
									}
								}
								camera.actors[self.targetUnit].worldY = self.worldY + (camera.actors[self.targetUnit].pushBox[3] + 1 << 10);
								camera.actors[self.targetUnit].worldX = self.worldX;
								break;
							case 2:
								for (int i5 = 24; i5 > 0; i5--) {
									if (!self.canStand(px - i5, py)) {
										dropped = false;
										break drop;
									}
								}
								camera.actors[self.targetUnit].worldX = self.pushBox[0] - (camera.actors[self.targetUnit].pushBox[2] >> 1) - 2 << 10;
								camera.actors[self.targetUnit].worldY = self.worldY;
								break;
							default:
								for (int i5 = 24; i5 > 0; i5--) {
									if (!self.canStand(px + i5, py)) {
										dropped = false;
										break drop;
									}
								}
								camera.actors[self.targetUnit].worldX = self.pushBox[0] + self.pushBox[2]
										+ (camera.actors[self.targetUnit].pushBox[2] + 2 >> 1) << 10;
								camera.actors[self.targetUnit].worldY = self.worldY;
								break;
						}
						GameUnit carried = camera.actors[self.targetUnit];
						carried.pushBox[0] = (carried.worldX >> 10) + carried.pushBox[6];
						carried.pushBox[1] = (carried.worldY >> 10) + carried.pushBox[7];
						carried.pushBox[4] = 2;
						carried.pushBox[5] = 2;
						// A holder (kind 8) in state 0 whose body contains the object's box takes
						// it; otherwise the drop succeeds if the object can move 2 pixels towards
						// positive y, which it then does.
						int i5 = 0;
						while (true) {
							if (i5 >= camera.actorCount) {
								dropped = camera.actors[self.targetUnit].moveBy(0, 2048);
								break;
							}
							if (camera.actors[i5] != null && camera.actors[i5].active && camera.actors[i5].kind == 8
									&& camera.actors[i5].bodyFits(camera.actors[self.targetUnit].pushBox) && camera.actors[i5].state == 0) {
								camera.actors[i5].targetUnit = self.targetUnit;
								dropped = true;
								break;
							}
							i5++;
						}
					}
					// A successful drop plays the put-down animation.
					if (dropped) {
						setState(7);
						return;
					}
				}
				break;
			case 9:
				if (onExit()) {
					setState(14);
					savedX = worldX;
					savedY = worldY;
					return;
				}
				// Carry-walk moves by stepSize, with the view bounds checked against speed;
				// releasing keys returns to carrying.
				if (Sprite.isHeld(64)) {
					setDirection(2);
					setState(9);
					if (pushBox[4] != -1) {
						if (worldX - speed > camera.camX + (pushBox[2] >> 1) << 10) {
							moveBy(-stepSize, 0);
							return;
						}
						break;
					}
					moveBy(-stepSize, 0);
					return;
				}
				if (Sprite.isHeld(32)) {
					setDirection(3);
					setState(9);
					if (pushBox[4] != -1) {
						if (worldX + speed < camera.camX + camera.tileMap.viewWidth - (pushBox[2] >> 1) << 10) {
							moveBy(stepSize, 0);
							return;
						}
						break;
					}
					moveBy(stepSize, 0);
					return;
				}
				if (Sprite.isHeld(256)) {
					setDirection(0);
					setState(9);
					if (pushBox[4] != -1) {
						if (worldY - speed > camera.camY + (pushBox[3] >> 1) << 10) {
							moveBy(0, -stepSize);
							return;
						}
						break;
					}
					moveBy(0, -stepSize);
					return;
				}
				if (Sprite.isHeld(128)) {
					setDirection(1);
					setState(9);
					if (pushBox[4] != -1) {
						if (worldY + speed < camera.camY + camera.tileMap.viewHeight - (pushBox[3] >> 1) << 10) {
							moveBy(0, stepSize);
							return;
						}
						break;
					}
					moveBy(0, stepSize);
					return;
				}
				setState(8);
				return;
			case 10:
				// Keeps walking by reach while on cells of value 2, then idles.
				if (moveForward(reach) && onExit()) {
					break;
				}
				setState(0);
				return;
			case 11:
				// After the animation the player loses a hit. Alive, it is placed 10 pixels below,
				// 5 above, 10 right of or 10 left of the partner's hit box for facings 0, 1, 2, 3;
				// a cell of value 2 there sends it back to savedX and savedY instead.
				if (animation.isFinished()) {
					if (--hits > 0) {
						setState(12);
						GameUnit self = this;
						int px = worldX >> 10;
						int py = self.worldY >> 10;
						int tx = camera.actors[self.partnerIndex].hitBox[0];
						int ty = camera.actors[self.partnerIndex].hitBox[1];
						int tw = camera.actors[self.partnerIndex].hitBox[2];
						int th = camera.actors[self.partnerIndex].hitBox[3];
						switch (self.direction) {
							case 0:
								py = ty + th + 10;
								break;
							case 1:
								py = ty - 5;
								break;
							case 2:
								px = tx + tw + 10;
								break;
							case 3:
								px = tx - 10;
								break;
							default:
								break;
						}
						if (cellAt(px, py) == 2) {
							self.worldX = self.savedX;
							self.worldY = self.savedY;
							return;
						}
						self.worldX = px << 10;
						self.worldY = py << 10;
						return;
					}
					// Out of hits: death state, hidden, with waitFlag set.
					setState(3);
					waitFlag = true;
					super.inView = false;
					return;
				}
				break;
			case 12:
				if (animation.isFinished()) {
					if (camera.getSavedLevel() != -1) {
						setState(8);
						return;
					}
					setState(0);
					return;
				}
				break;
			case 13:
				if (animation.isFinished()) {
					if (camera.getSavedLevel() != -1) {
						setState(8);
						return;
					}
					setState(0);
					return;
				}
				break;
			case 14:
				// Like state 10, but returns to carrying.
				if (moveForward(reach) && onExit()) {
					break;
				}
				setState(8);
				return;
			case 15:
				// Hurt by a phase-4 or phase-7 attack: one hit is lost when the animation ends,
				// since state 15 has no entry action in setState; at 0 the player dies, otherwise
				// the timed period starts.
				if (animation.isFinished()) {
					if (camera.getSavedLevel() != -1) {
						setState(8);
					} else {
						setState(0);
					}
					hits--;
					if (hits <= 0) {
						setState(3);
						return;
					}
					timed = true;
					actionTimer = 0;
					return;
				}
				break;
			case 16:
				// Using a phase-5 side waits for the animation and for that unit to be in state 5;
				// each used side is closed on both, its partner unit is switched off, and the unit
				// plays state 7 if its other side is still open, else state 8.
				if (animation.isFinished() && camera.actors[targetSlot].state == 5) {
					if (leftFlag) {
						leftFlag = false;
						camera.actors[targetSlot].leftFlag = false;
						int idx = camera.actors[targetSlot].index + 1;
						if (camera.findActor(idx) != null) {
							camera.findActor(idx).active = false;
						}
						if (camera.actors[targetSlot].rightFlag) {
							camera.actors[targetSlot].setState(7);
						} else {
							camera.actors[targetSlot].setState(8);
						}
					}
					if (rightFlag) {
						rightFlag = false;
						int idx = camera.actors[targetSlot].index + 2;
						if (camera.findActor(idx) != null) {
							camera.findActor(idx).active = false;
						}
						camera.actors[targetSlot].rightFlag = false;
						if (camera.actors[targetSlot].leftFlag) {
							camera.actors[targetSlot].setState(7);
						} else {
							camera.actors[targetSlot].setState(8);
						}
					}
					targetSlot = -1;
					setState(0);
				}
				break;
			default:
				break;
		}
	}

	/** Sets up the given free unit as a projectile fired by this unit. */
	private GameUnit attachTo(GameUnit other) {
		// Shots from kind 0 get side 0, all others side 1.
		if (kind == 0) {
			other.side = 0;
		} else {
			other.side = 1;
		}
		int x;
		// The shot starts at the hit box top, on its far edge (x + width) when facing 2, else on
		// its left edge.
		if (direction == 2) {
			x = hitBox[0] + hitBox[2];
		} else {
			x = hitBox[0];
		}
		int y = hitBox[1];
		// Combat player shots always go in direction 0 as mode 5; mode-5 shooters fire in
		// direction 1; the rest go along the shooter's facing with its mode.
		if (kind == 0 && inCombat) {
			other.setup((byte) 2, -1, (byte) 0, x, y);
		} else if (mode == 5) {
			other.setup((byte) 2, -1, (byte) 1, x, y);
		} else {
			other.setup((byte) 2, -1, direction, x, y);
		}
		if (kind == 0 && inCombat) {
			other.mode = 5;
		} else {
			other.mode = mode;
		}
		// Phase-3 enemy shots leave at once and stop level with the player; all other shots wait 2
		// ticks.
		if (other.side == 1 && phase == 3) {
			other.cooldown = 0;
			if (direction != 2 && direction != 3) {
				other.travelLimit = Math.abs(other.worldY - camera.player.worldY);
			} else {
				other.travelLimit = Math.abs(other.worldX - camera.player.worldX);
			}
			other.travelled = 0;
		} else {
			other.cooldown = 2;
		}
		other.setState(0);
		other.refreshVisibility();
		// Clears drift left from an earlier spawnChild use of the recycled unit.
		other.pushDx = 0;
		return other;
	}

	/** Changes the state and runs the state-entry actions of the kind. */
	final void setState(int state) {
		// The byte is stored first so nested calls and updateSequence see it; a nested setState(3)
		// from the hit check replaces the 2.
		this.state = (byte) state;
		switch (kind) {
			case 0:
			case 1:
				switch (this.state) {
					case 2:
						// Kinds 0 and 1 lose one hit on entering state 2; e.g. at 1 hit it reaches
						// 0 and the unit enters state 3.
						hits--;
						if (hits <= 0) {
							setState(3);
						}
						break;
					default:
						break;
				}
				break;
			case 7:
			case 8:
				// For kinds 7 and 8, entering 0 runs soundId as an event when positive; entering 1
				// records the index in the 15-entry ring camera.savedRegisters (after slot 14 it
				// wraps to 0), raises conditionFlag and runs linkedUnit.
				if (!dead) {
					switch (this.state) {
						case 0:
							if (soundId > 0) {
								camera.runEvent(soundId);
							}
							break;
						case 1: {
							camera.savedRegisters[camera.stepCounter] = index;
							camera.conditionFlag = true;
							if (++camera.stepCounter >= 15) {
								camera.stepCounter = 0;
							}
							if (linkedUnit > 0) {
								camera.runEvent(linkedUnit);
							}
							if (kind == 8 && index > 0 && soundId < 0) {
								dead = true;
							}
							break;
						}
						default:
							break;
					}
				}
				break;
			case 10:
				switch (this.state) {
					// Kind 10 blocks movement only in state 1, kind 11 in every state but 1.
					case 0:
						collidable = false;
						break;
					case 1:
						collidable = true;
						break;
					default:
						break;
				}
				break;
			case 11:
				collidable = this.state != 1;
				break;
			case 15:
				switch (this.state) {
					case 0:
						// Entering state 0 releases the player's confinement box.
						camera.player.attackBox[4] = -1;
						break;
					default:
						break;
				}
				break;
			case 22:
				switch (this.state) {
					case 0:
						// New random idle wait drawn with randomRange(0, 2000).
						idleLimit = Sprite.randomRange(0, 2000);
						idleTimer = 0;
						break;
					default:
						break;
				}
				break;
			case 32:
				switch (this.state) {
					case 8: {
						// A score reaching the requirement runs the linked event and its message
						// only while the best score was still below the requirement; a repeat
						// success and a miss get other messages. The best is updated after that
						// test.
						camera.player.dead = true;
						int messageId = 570360283;
						if (camera.battleScore >= camera.requiredScores[camera.battleIndex]) {
							if (camera.bestScores[camera.battleIndex] < camera.requiredScores[camera.battleIndex]) {
								if (linkedUnit > 0) {
									camera.runEvent(linkedUnit);
								}
								messageId = 570360269;
							} else {
								messageId = 570360284;
							}
						}
						if (camera.bestScores[camera.battleIndex] < camera.battleScore) {
							camera.bestScores[camera.battleIndex] = camera.battleScore;
						}
						camera.startChoice(0, 3, messageId);
						break;
					}
					default:
						break;
				}
				break;
			default:
				break;
		}
		// No sequence change for units without animation, phase-2 enemies or kind 20.
		if (super.animation != null && (kind != 1 || phase != 2) && kind != 20) {
			updateSequence(this.state);
		}
	}

	/** Selects the animation sequence for the current state and direction. */
	final void updateSequence(byte requested) {
		if (requested == 99) {
			return;
		}
		// Starts from the current sequence, so combinations without a rule keep it.
		int newSequence = animation.currentIndex;
		boolean loop = false;
		int transform = 0;
		select: switch (kind) {
			case 0:
			case 1:
				// Kinds 0 and 1 mostly use the state number as the base sequence; loop flags mark
				// idle, walking and other repeating states.
				switch (state) {
					case 0:
						newSequence = 0;
						loop = true;
						break;
					case 1:
						if (phase == 0) {
							loop = true;
						}
						newSequence = 1;
						break;
					case 2:
						newSequence = 2;
						break;
					case 3:
						newSequence = 3;
						break;
					case 4:
						newSequence = 4;
						loop = true;
						break;
					case 5:
						if (phase == 7) {
							loop = true;
							newSequence = 4;
							break;
						}
						newSequence = 5;
						break;
					case 6:
						newSequence = 6;
						break;
					case 7:
						newSequence = 7;
						if (inCombat) {
							loop = true;
						}
						break;
					case 8:
						newSequence = 8;
						if (inCombat) {
							loop = true;
						}
						break;
					case 9:
						newSequence = 9;
						loop = true;
						break;
					case 10:
						newSequence = 10;
						loop = true;
						break;
					case 11:
						newSequence = 11;
						break;
					case 12:
						newSequence = 12;
						break;
					case 13:
						newSequence = 13;
						break;
					case 14:
						if (kind == 0 && !inCombat) {
							loop = true;
						}
						newSequence = 14;
						break;
					case 15:
						newSequence = 15;
						break;
					case 16:
						newSequence = 16;
						break;
					default:
						break;
				}
				break;
			case 2:
				switch (state) {
					// Mode 5 uses sequences 0 and 1; other modes fly with sequence mode and impact
					// with mode + 5, or mode + 1 with battle sprites, e.g. mode 2 without battle
					// sprites impacts with 7. Mode 4 plays its flight once.
					case 0:
						if (mode == 5) {
							newSequence = 0;
						} else {
							newSequence = mode;
						}
						if (mode != 4) {
							loop = true;
						}
						break;
					case 1:
						if (mode == 5) {
							newSequence = 1;
						} else if (!camera.useBattleSprites) {
							newSequence = mode + 5;
						} else {
							newSequence = mode + 1;
						}
						loop = false;
						break;
					default:
						break;
				}
				break;
			case 3:
				switch (state) {
					case 1:
						// Opening advances one sequence; the shown item uses its entry in
						// camera.itemSequences and loops for kinds 5 to 14.
						newSequence = animation.currentIndex + 1;
						break;
					case 2:
						if (!paused) {
							newSequence = camera.itemSequences[actionKind];
						} else {
							newSequence = animation.currentIndex;
						}
						if (actionKind >= 5 && actionKind <= 14) {
							loop = true;
						}
						break;
					default:
						break;
				}
				break;
			case 4:
			case 6:
				// Kinds 4 and 6 never change their animation here.
				return;
			case 7:
			case 8:
			case 11:
				newSequence = frameBase + state;
				if (animation.animSetId == 2 && animation.currentIndex == 41 || animation.animSetId == 1 && animation.currentIndex == 32) {
					flagHit = true;
				}
				break;
			case 10:
				switch (state) {
					case 0:
						// Kind 10 uses base + 0 to 4 when facing along y and base + 5 to 8 along
						// x; before headingSet, states 1 and 3 use base + 9 to 12 instead. Facing
						// 3 mirrors the turn with transform 2.
						if (direction != 2 && direction != 3) {
							newSequence = frameBase;
							break;
						}
						newSequence = frameBase + 5;
						break;
					case 1:
						if (direction != 2 && direction != 3) {
							if (headingSet) {
								newSequence = frameBase + 1;
								break;
							}
							newSequence = frameBase + 9;
							break;
						}
						if (headingSet) {
							newSequence = frameBase + 6;
							break;
						}
						newSequence = frameBase + 10;
						break;
					case 2:
						if (direction != 2 && direction != 3) {
							if (direction == 0) {
								newSequence = frameBase + 3;
							} else {
								newSequence = frameBase + 2;
							}
						} else if (direction == 3) {
							transform = 2;
							newSequence = frameBase + 7;
						} else {
							newSequence = frameBase + 7;
						}
						headingSet = true;
						break;
					case 3:
						if (direction != 2 && direction != 3) {
							if (headingSet) {
								newSequence = frameBase + 4;
								break;
							}
							newSequence = frameBase + 11;
							break;
						}
						if (headingSet) {
							newSequence = frameBase + 8;
							break;
						}
						newSequence = frameBase + 12;
						break;
					default:
						break;
				}
				break;
			case 14:
				switch (state) {
					case 0:
						newSequence = frameBase;
						break;
					case 1:
						newSequence = frameBase + 1;
						break;
					default:
						break;
				}
				break;
			case 21:
				if (state == 1) {
					newSequence = animation.currentIndex + 1;
				}
				break;
			case 23:
				switch (state) {
					case 0:
						newSequence = 2;
						break;
					case 3:
						newSequence = 3;
						break;
					default:
						break;
				}
				break;
			case 24:
				switch (state) {
					case 0:
						newSequence = 0;
						break;
					case 4:
						loop = true;
						newSequence = 1;
						break;
					default:
						break;
				}
				break;
			case 27:
				switch (state) {
					case 0:
						loop = true;
						break;
					// State 1 loops and falls through to share sequence 1 with state 2; states 0
					// and 3 use sequence 0; others keep the current one.
					case 1:
						loop = true;
					case 2:
						newSequence = 1;
						break select;
					case 3:
						break;
					default:
						break select;
				}
				newSequence = 0;
				break;
			case 29:
				switch (state) {
					case 0:
						newSequence = 0;
						loop = true;
						break;
					case 4:
						newSequence = 1;
						loop = true;
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		// sequences laid out per direction
		if (kind == 0 && !inCombat || kind == 1 || kind == 2 || kind == 24 || kind == 23 || kind == 29) {
			// Four sequences per state for phase-1 enemies and kinds 23 and 24 (offsets 0 to 3 for
			// facings 1, 0, 2, 3); three for the others, where facings 2 and 3 share offset 2 and
			// facing 2 is mirrored, e.g. walking (4) facing 2 gives 14 mirrored.
			if (kind == 1 && phase == 1 || kind == 24 || kind == 23) {
				newSequence <<= 2;
				switch (direction) {
					case 0:
						newSequence++;
						break;
					case 2:
						newSequence += 2;
						break;
					case 3:
						newSequence += 3;
						break;
					default:
						break;
				}
			} else {
				newSequence *= 3;
				switch (direction) {
					case 0:
						newSequence++;
						break;
					case 2:
						transform = 2;
						newSequence += 2;
						break;
					case 3:
						newSequence += 2;
						break;
					default:
						break;
				}
			}
		}
		if (kind == 0 && inCombat) {
			// Battle sequences for the player replace the direction layout, looping only in states
			// 0 and 1.
			loop = false;
			switch (state) {
				case 0:
					newSequence = 0;
					loop = true;
					break;
				case 1:
					newSequence = 4;
					loop = true;
					break;
				case 2:
					newSequence = 6;
					break;
				case 4:
					switch (direction) {
						case 0:
							newSequence = 0;
							break;
						case 1:
							newSequence = 0;
							break;
						case 2:
							newSequence = 1;
							break;
						case 3:
							newSequence = 2;
							break;
						default:
							break;
					}
					break;
				case 5:
					newSequence = 3;
					break;
				case 6:
					newSequence = 5;
					break;
				case 7:
					newSequence = 7;
					break;
				case 8:
					newSequence = 8;
					break;
				default:
					break;
			}
		} else if (kind == 1 && phase == 5) {
			loop = false;
			switch (state) {
				case 0:
					newSequence = 1;
					loop = false;
					break;
				case 5:
					newSequence = 5;
					loop = true;
					break;
				case 7:
					newSequence = 2;
					break;
				case 8:
					newSequence = 3;
					break;
				case 9:
					newSequence = 4;
					break;
				default:
					break;
			}
			// Exactly one open side shifts the sequence: 12 for only left, 6 for only right, e.g.
			// state 5 with only rightFlag plays 11.
			if (!leftFlag || !rightFlag) {
				if (leftFlag) {
					newSequence += 12;
				} else if (rightFlag) {
					newSequence += 6;
				}
			}
		} else if (kind == 1 && phase == 6) {
			loop = false;
			switch (state) {
				case 0:
					newSequence = 0;
					break;
				case 1:
					newSequence = 2;
					break;
				case 2:
					newSequence = 5;
					break;
				case 3:
					newSequence = 7;
					break;
				case 6:
					newSequence = 1;
					break;
				case 7:
					newSequence = 3;
					loop = true;
					break;
				case 8:
					newSequence = 1;
					break;
				case 9:
					newSequence = 4;
					break;
				case 10:
					newSequence = 0;
					break;
				case 11:
					newSequence = 3;
					loop = true;
					break;
				case 12:
					newSequence = 0;
					break;
				case 13:
					newSequence = 0;
					break;
				default:
					break;
			}
		} else if (kind == 26) {
			loop = false;
			switch (state) {
				case 0:
					newSequence = 0;
					break;
				case 1:
					newSequence = 1;
					loop = true;
					break;
				case 3:
					newSequence = 2;
					break;
				default:
					break;
			}
		} else if (kind == 2 && mode == 7) {
			transform = 0;
			switch (state) {
				case 0:
					newSequence = 6;
					loop = true;
					break;
				case 1:
					newSequence = 7;
					loop = false;
					break;
				default:
					break;
			}
		} else if (kind == 2 && mode == 6) {
			transform = 0;
			switch (state) {
				case 0:
					newSequence = 8;
					// Mode 6 flies with 8, 9 for angle code 5, or 10 for angle code 3.
					switch (moveKind) {
						case 3:
							newSequence += 2;
							break;
						case 5:
							newSequence++;
							break;
						default:
							break;
					}
					loop = true;
					break;
				case 1:
					newSequence = animation.currentIndex;
					loop = false;
					break;
				default:
					break;
			}
		} else if (kind == 2 && mode == 8) {
			transform = 0;
			switch (state) {
				case 0:
					// Folds wide angle codes onto 0 to 7 (e.g. 113 becomes 3, sequence 14) and
					// stores the result in moveKind.
					switch (moveKind) {
						case 0:
							moveKind = 0;
							break;
						case 1:
						case 23:
						case 78:
							moveKind = 1;
							break;
						case 2:
							moveKind = 2;
							break;
						case 3:
						case 113:
						case 158:
							moveKind = 3;
							break;
						case 4:
							moveKind = 4;
							break;
						case 5:
						case 203:
						case 248:
							moveKind = 5;
							break;
						case 6:
							moveKind = 6;
							break;
						case 7:
						case 293:
						case 338:
							moveKind = 7;
							break;
						default:
							break;
					}
					newSequence = 11 + moveKind;
					loop = true;
					break;
				case 1:
					newSequence = animation.currentIndex;
					loop = false;
					break;
				default:
					break;
			}
		}
		// The animation restarts only when sequence, mirroring or looping change, so repeated
		// calls keep the frame.
		if (newSequence != animation.currentIndex || animation.transform != transform || animation.isLooping() != loop) {
			animation.setSequence(newSequence, loop, transform);
		}
	}

	/** Draws the unit; blinks while {@link #timed} and shows boxes in debug mode. */
	final void draw(Graphics graphics) {
		if (active) {
			// While timed, visibility toggles every 3 draws, so the unit flickers.
			if (timed) {
				blinkTicks++;
				if (blinkTicks >= 3) {
					blinkTicks = 0;
					blink = !blink;
				}
				if (blink) {
					return;
				}
			}
			super.draw(graphics);
			// Debug overlay (cheat key 512): the position point and each box in use in its own
			// colour.
			if (camera.player != null && camera.showBoxes) {
				updateBoxes();
				graphics.setColor(0x00FF00FF);
				graphics.drawRect((worldX >> 10) - camera.camX, (worldY >> 10) - camera.camY, 1, 1);
				drawBox(graphics, hitBox, 0x00FF00FF);
				drawBox(graphics, pushBox, 0x0000FFFF);
				drawBox(graphics, attackBox, 0x00FF0000);
				drawBox(graphics, bodyBox, 0x000000FF);
				if (spawnBoxes != null) {
					drawBox(graphics, spawnBoxes[0], 0x0000FF00);
					if (spawnBoxCount == 2) {
						drawBox(graphics, spawnBoxes[1], 0x0000FF00);
					}
				}
				if (hurtBoxes != null) {
					drawBox(graphics, hurtBoxes[0], 0x0);
					if (hurtBoxCount == 2) {
						drawBox(graphics, hurtBoxes[1], 0x0);
					}
				}
				if (guardBoxes != null) {
					drawBox(graphics, guardBoxes[0], 0xF0FFFF);
					if (guardBoxCount == 2) {
						drawBox(graphics, guardBoxes[1], 0xF0FFFF);
					}
				}
				if (leftBox != null) {
					drawBox(graphics, leftBox, 0xFFFFFF);
				}
				if (rightBox != null) {
					drawBox(graphics, rightBox, 0xFFFFFF);
				}
				if (extraBoxes != null) {
					for (int i = 0; i < 5; i++) {
						drawBox(graphics, extraBoxes[i], 0x00FF00FF);
					}
				}
			}
		}
	}

	/** Frees the array data. */
	final void releaseArrays() {
		// setup allocates the hit, body and push boxes again; the other arrays come back only for
		// the kinds that set them.
		super.animation = null;
		hitBox = null;
		bodyBox = null;
		pushBox = null;
		attackBox = null;
		actionFlags = null;
		actionCounts = null;
		actionSlots = null;
		spawnBoxes = null;
		hurtBoxes = null;
		guardBoxes = null;
		attackOffset = null;
		leftBox = null;
		rightBox = null;
		extraBoxes = null;
	}

	/**
	 * Moves by the given delta, limited by the attack box, the tile map and
	 * the push boxes of other collidable units. Returns false when blocked.
	 */
	private boolean moveBy(int dx, int dy) {
		// No-clip or suppressed units move without checks and without refreshing boxes.
		if (!camera.noClip && !suppressed) {
			// Confinement works only while already inside the box: a move past an edge is cut to
			// reach that edge, e.g. at the left edge a further move left becomes 0 and fails.
			if (attackBox != null && attackBox[4] != -1) {
				int nextX = worldX + dx;
				int nextY = worldY + dy;
				int right = attackBox[0] + attackBox[2] << 10;
				int left = attackBox[0] << 10;
				int bottom = attackBox[1] + attackBox[3] << 10;
				int top = attackBox[1] << 10;
				if (dx != 0) {
					if (worldX <= right && worldX >= left) {
						if (nextX >= right) {
							dx = right - worldX;
						} else if (nextX <= left) {
							dx = left - worldX;
						}
					}
					if (dx == 0) {
						return false;
					}
				}
				if (dy != 0) {
					if (worldY <= bottom && worldY >= top) {
						if (nextY >= bottom) {
							dy = bottom - worldY;
						} else if (nextY <= top) {
							dy = top - worldY;
						}
					}
					if (dy == 0) {
						return false;
					}
				}
			}
			boolean walk = true;
			// Outside widescreen the destination cell is tested with canStand along each moved
			// axis.
			if (!camera.widescreen) {
				if (dx != 0) {
					walk = canStand(worldX + dx >> 10, worldY >> 10);
				}
				if (dy != 0) {
					walk = canStand(worldX >> 10, worldY + dy >> 10);
				}
			}
			// Push-box collision applies to non-projectiles outside combat, and only for moves of
			// at least one pixel on that axis.
			if (walk && pushBox != null && pushBox[4] != -1 && kind != 2 && !inCombat) {
				int sx = Math.abs(dx) >> 10;
				if (dx != 0 && sx != 0) {
					if (dx < 0) {
						// The sub-pixel part of the position is added before cutting to whole
						// pixels, e.g. worldX 10752 (10.5 px) with dx 1536 gives 2048, 2 pixel
						// steps, ending on 12.5 px.
						dx -= fraction(worldX);
					} else {
						dx += fraction(worldX);
					}
					int steps = Math.abs(dx) >> 10;
					if (dx < 0) {
						steps = -steps;
					}
					int back = 1;
					if (steps > 0) {
						back = -1;
					}
					boolean hit = false;
					int i = 0;
					while (true) {
						if (i < camera.actorCount) {
							if (camera.actors[i] == null || !camera.actors[i].active || !camera.actors[i].collidable
									|| kind == camera.actors[i].kind) {
								i++;
								continue;
							}
							// Against the first other-kind collidable actor whose push box
							// overlaps, the step count shrinks one pixel at a time until clear.
							for (int k = steps; k != 0 && boxOverlaps(steps, 0, camera.actors[i]); k += back, steps += back) {
								hit = true;
							}
							if (!hit) {
								i++;
								continue;
							}
						}
						// No pixel left means blocked; otherwise the move becomes whole pixels.
						if (steps == 0) {
							walk = false;
							break;
						}
						if (steps > 0) {
							dx = steps << 10;
							break;
						}
						dx = -(-steps << 10);
						break;
					}
				}
				int sy = Math.abs(dy) >> 10;
				if (dy != 0 && sy != 0) {
					if (dy < 0) {
						dy -= fraction(worldY);
					} else {
						dy += fraction(worldY);
					}
					int steps = Math.abs(dy) >> 10;
					if (dy < 0) {
						steps = -steps;
					}
					int back = 1;
					if (steps > 0) {
						back = -1;
					}
					boolean hit = false;
					int i = 0;
					while (true) {
						if (i < camera.actorCount) {
							if (camera.actors[i] == null || !camera.actors[i].active || !camera.actors[i].collidable
									|| kind == camera.actors[i].kind) {
								i++;
								continue;
							}
							for (int k = steps; k != 0 && boxOverlaps(0, steps, camera.actors[i]); k += back, steps += back) {
								hit = true;
							}
							if (!hit) {
								i++;
								continue;
							}
						}
						if (steps == 0) {
							walk = false;
							break;
						}
						if (steps > 0) {
							dy = steps << 10;
							break;
						}
						dy = -(-steps << 10);
						break;
					}
				}
			}
			// Only a successful move updates lastDx, lastDy and the boxes.
			if (walk) {
				lastDx = dx;
				lastDy = dy;
				worldX += dx;
				worldY += dy;
				updateBoxes();
			}
			return walk;
		}
		lastDx = dx;
		lastDy = dy;
		worldX += dx;
		worldY += dy;
		return true;
	}

	/**
	 * Only the stored facing changes; callers call setState afterwards when the animation should
	 * follow.
	 */
	final void setDirection(int dir) {
		if (direction != dir) {
			direction = (byte) dir;
		}
	}

	/** Whether this hit box overlaps the body box of the other unit. */
	private boolean hitsBody(GameUnit other) {
		// A busy target is never hit; both boxes must be in use.
		boolean z = false;
		if (other.isBusy()) {
			return false;
		}
		if (hitBox[4] != -1 && other.bodyBox[4] != -1) {
			z = overlaps(hitBox, other.bodyBox);
		}
		return z;
	}

	/** Whether the body boxes of both units overlap. */
	private boolean bodyTouches(GameUnit other) {
		if (bodyBox[4] != -1 && other.bodyBox[4] != -1) {
			return overlaps(bodyBox, other.bodyBox);
		}
		return false;
	}

	private static boolean overlaps(int[] a, int[] b) {
		// Edges are inclusive: a box at x 0 with width 10 and one at x 10 overlap.
		return rectOverlap(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
	}

	/** Whether this push box, offset by the delta, overlaps the other push box. */
	private boolean boxOverlaps(int dx, int dy, GameUnit other) {
		// moveBy uses this to probe pixel offsets before moving.
		if (pushBox[4] != -1 && other.pushBox[4] != -1) {
			return rectOverlap(pushBox[0] + dx, pushBox[1] + dy, pushBox[2], pushBox[3], other.pushBox[0], other.pushBox[1],
					other.pushBox[2], other.pushBox[3]);
		}
		return false;
	}

	/** Whether the other unit's position lies in this body box. */
	private boolean pointInBody(GameUnit other) {
		boolean z = false;
		if (bodyBox[4] != -1) {
			z = pointInBox(other.worldX >> 10, other.worldY >> 10, bodyBox);
		}
		return z;
	}

	/** Whether three corners of the given box lie in this body box. */
	private boolean bodyFits(int[] box) {
		// Only the top-left, top-right and bottom-left corners are tested, edges included.
		int x = box[0];
		int y = box[1];
		int w = box[2];
		int h = box[3];
		if (!pointInBox(x, y, bodyBox)) {
			return false;
		}
		if (!pointInBox(x + w, y, bodyBox)) {
			return false;
		}
		if (!pointInBox(x, y + h, bodyBox)) {
			return false;
		}
		return true;
	}

	/** Whether the other unit's position lies in this hit box. */
	private boolean attackHits(GameUnit other) {
		// Unlike hitsBody, the other unit's busy state is ignored.
		boolean z = false;
		if (hitBox[4] != -1) {
			z = pointInBox(other.worldX >> 10, other.worldY >> 10, hitBox);
		}
		return z;
	}

	private static boolean pointInBox(int x, int y, int[] box) {
		// A zero-size box at the point, so points on the edge count.
		return rectOverlap(x, y, 0, 0, box[0], box[1], box[2], box[3]);
	}

	private static boolean rectOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		if (ax + aw >= bx && bx + bw >= ax && ay + ah >= by && by + bh >= ay) {
			return true;
		}
		return false;
	}

	/** Returns the tile-map cell value at the given pixel position, clamped to the map. */
	private static int cellAt(int x, int y) {
		// Row is y / scaleX and column x / scaleY for the current layer; the row is clamped to
		// layerWidths - 1, the column to layerHeights - 1, and the grid is read with layerHeights
		// entries per row. E.g. scales 16 and layerHeights 20 map pixel (40, 35) to index 2 * 20 +
		// 2 = 42.
		int row = y / Sprite2.tileMap.scaleX[Sprite2.tileMap.currentLayer];
		int column = x / Sprite2.tileMap.scaleY[Sprite2.tileMap.currentLayer];
		if (row < 0) {
			row = 0;
		}
		if (row >= Sprite2.tileMap.layerWidths[Sprite2.tileMap.currentLayer]) {
			row = Sprite2.tileMap.layerWidths[Sprite2.tileMap.currentLayer] - 1;
		}
		if (column < 0) {
			column = 0;
		}
		if (column >= Sprite2.tileMap.layerHeights[Sprite2.tileMap.currentLayer]) {
			column = Sprite2.tileMap.layerHeights[Sprite2.tileMap.currentLayer] - 1;
		}
		return Sprite2.tileMap.tileGrid[Sprite2.tileMap.currentLayer][row * Sprite2.tileMap.layerHeights[Sprite2.tileMap.currentLayer] + column];
	}

	/** Refreshes the boxes from the pieces of the current animation frame. */
	final void updateBoxes() {
		// boxDirty makes this refresh mark the boxes synced.
		if (boxDirty) {
			boxSynced = true;
		}
		// Each findPieceAt fills the shared Animation.queryBuffer, so it is read straight after
		// the call: piece 0 feeds hitBox, pieces 3 to 7 the extra boxes, 1 the body box and 2 the
		// push box. Entries 0 and 1 are offsets added to the pixel position.
		if (super.animation.findPieceAt(0) != -1) {
			for (byte b1 = 2; b1 < 6; b1++) {
				hitBox[b1] = Animation.queryBuffer[b1];
			}
			hitBox[0] = (worldX >> 10) + Animation.queryBuffer[0];
			hitBox[1] = (worldY >> 10) + Animation.queryBuffer[1];
		} else if (!keepBoxes) {
			hitBox[4] = -1;
		}
		if (extraBoxes != null) {
			for (byte b1 = 0; b1 < 5; b1++) {
				if (super.animation.findPieceAt(b1 + 3) != -1) {
					for (byte b2 = 2; b2 < 6; b2++) {
						extraBoxes[b1][b2] = Animation.queryBuffer[b2];
					}
					extraBoxes[b1][0] = (worldX >> 10) + Animation.queryBuffer[0];
					extraBoxes[b1][1] = (worldY >> 10) + Animation.queryBuffer[1];
				} else if (!keepBoxes) {
					extraBoxes[b1][4] = -1;
				}
			}
		}
		if (super.animation.findPieceAt(1) != -1) {
			for (byte b1 = 0; b1 < 6; b1++) {
				bodyBox[b1] = Animation.queryBuffer[b1];
			}
			bodyBox[0] = (worldX >> 10) + Animation.queryBuffer[0];
			bodyBox[1] = (worldY >> 10) + Animation.queryBuffer[1];
		} else {
			// Kind 6 keeps its old body box when the frame has no body piece.
			if (kind == 6) {
				return;
			}
			// fall back to the frame bounds
			super.animation.computeBounds();
			// Frame bounds give the offset at 0 and 1 and the size at 4 and 5.
			bodyBox[0] = (worldX >> 10) + Animation.boundsResult[0];
			bodyBox[1] = (worldY >> 10) + Animation.boundsResult[1];
			bodyBox[2] = Animation.boundsResult[4];
			bodyBox[3] = Animation.boundsResult[5];
			bodyBox[4] = 1;
			bodyBox[5] = 1;
		}
		if (super.animation.findPieceAt(2) != -1) {
			if (!boxLocked) {
				pushBox[6] = Animation.queryBuffer[0];
				pushBox[7] = Animation.queryBuffer[1];
				pushBox[2] = Animation.queryBuffer[2];
				pushBox[3] = Animation.queryBuffer[3];
			}
			if (firstTick) {
				firstTick = false;
				boxLocked = true;
			}
			// The push box is re-positioned on every refresh that finds its piece, and marks the
			// unit collidable.
			pushBox[0] = (worldX >> 10) + pushBox[6];
			pushBox[1] = (worldY >> 10) + pushBox[7];
			pushBox[4] = 2;
			pushBox[5] = 2;
			collidable = true;
		}
	}

	private void setAttackBox(int[] box) {
		// Copies all six entries, including the in-use marker at index 4.
		for (byte b1 = 0; b1 < 6; b1++) {
			attackBox[b1] = box[b1];
		}
	}

	/**
	 * Puts the carried object into a nearby holder (kind 8) or takes it out of
	 * one. Returns true when an object was placed or taken.
	 */
	private boolean linkNearby() {
		// In state 7 the first holder in state 0 with a stored target receives the carried object,
		// hidden at its position. Otherwise the scan stops at the first holder whose body contains
		// the player's push box corners: in state 1 it returns to 0 and hands over its stored
		// object or child unit as the carried object; in any other state the result is false.
		for (int i = 0; i < camera.actorCount; i++) {
			if (camera.actors[i] != null && camera.actors[i].active && camera.actors[i].kind == 8) {
				if (state == 7) {
					if (camera.actors[i].state == 0 && camera.actors[i].targetUnit != -1) {
						camera.actors[targetUnit].worldX = camera.actors[i].worldX;
						camera.actors[targetUnit].worldY = camera.actors[i].worldY;
						camera.actors[targetUnit].active = false;
						camera.actors[i].setState(1);
						camera.actors[i].targetUnit = targetUnit;
						targetUnit = -1;
						camera.setSavedLevel(targetUnit);
						return true;
					}
				} else if (camera.actors[i].bodyFits(pushBox)) {
					if (camera.actors[i].state == 1) {
						camera.actors[i].setState(0);
						if (camera.actors[i].targetUnit != -1) {
							targetUnit = camera.actors[i].targetUnit;
							camera.actors[targetUnit].active = false;
							camera.setSavedLevel(targetUnit);
							camera.actors[i].targetUnit = -1;
						} else if (camera.actors[i].childIndex > -1) {
							targetUnit = camera.findActor(camera.actors[i].childIndex).id;
							camera.actors[targetUnit].active = false;
							camera.setSavedLevel(targetUnit);
							camera.actors[i].childIndex = -1;
						}
						return true;
					}
					return false;
				}
			}
		}
		return false;
	}

	/** Whether the other unit's position lies in one of the spawn boxes centred on this unit. */
	private boolean touchesSpawn(GameUnit other) {
		// Re-centres each spawn box on this unit before the point test and stops at the first hit.
		boolean z = false;
		for (int i = 0; i < spawnBoxCount; i++) {
			spawnBoxes[i][0] = (worldX >> 10) - spawnBoxes[i][2] / 2;
			spawnBoxes[i][1] = (worldY >> 10) - spawnBoxes[i][3] / 2;
			if (z = pointInBox(other.worldX >> 10, other.worldY >> 10, spawnBoxes[i])) {
				break;
			}
		}
		return z;
	}

	/** Whether the other unit's position lies in this attack box. */
	private boolean touchesAttack(GameUnit other) {
		// The attack box isn't re-centred here; it stays where placeAttackBox put it.
		return pointInBox(other.worldX >> 10, other.worldY >> 10, attackBox);
	}

	private static void drawBox(Graphics graphics, int[] box, int color) {
		// Converts world pixels to screen pixels by subtracting the camera position; unused boxes
		// are skipped.
		if (box != null && box[4] != -1) {
			int rx = box[0] - camera.camX;
			int ry = box[1] - camera.camY;
			graphics.setColor(color);
			graphics.drawRect(rx, ry, box[2], box[3]);
		}
	}

	/** Reads one box; with a count of 2 a second box with swapped width and height follows. */
	private int[][] readBoxes(DataInputStream ds, int cnt, int[][] current) {
		try {
			// Positions in the data are relative to the unit's pixel position, sizes absolute; the
			// second box shares the corner. A read failure prints the trace and returns null.
			int[][] r;
			(r = new int[cnt][6])[0][0] = ds.readShort() + (worldX >> 10);
			r[0][1] = ds.readShort() + (worldY >> 10);
			r[0][2] = ds.readShort();
			r[0][3] = ds.readShort();
			r[0][4] = 1;
			if (cnt == 2) {
				r[1][0] = r[0][0];
				r[1][1] = r[0][1];
				r[1][3] = r[0][2];
				r[1][2] = r[0][3];
				r[1][4] = 1;
			}
			return r;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	final int[] readBox(DataInputStream ds, int[] current) {
		try {
			// Same layout as one entry of readBoxes.
			int[] r;
			(r = new int[6])[0] = ds.readShort() + (worldX >> 10);
			r[1] = ds.readShort() + (worldY >> 10);
			r[2] = ds.readShort();
			r[3] = ds.readShort();
			r[4] = 1;
			return r;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	final void readSpawnBoxes(DataInputStream ds) {
		// spawnBoxCount must be set first; it is the number of boxes read.
		spawnBoxes = readBoxes(ds, spawnBoxCount, spawnBoxes);
	}

	final void readHurtBoxes(DataInputStream ds) {
		// Phase-5 enemies read one box, others two.
		hurtBoxCount = 2;
		if (phase == 5) {
			hurtBoxCount = 1;
		}
		hurtBoxes = readBoxes(ds, hurtBoxCount, hurtBoxes);
	}

	final void readGuardBoxes(DataInputStream ds) {
		guardBoxCount = 2;
		if (phase == 5) {
			guardBoxCount = 1;
		}
		guardBoxes = readBoxes(ds, guardBoxCount, guardBoxes);
	}

	/** Returns the direction from this unit towards the other along the longer axis. */
	private byte directionTo(GameUnit other) {
		// Ties go horizontal. E.g. this at (100, 50) and the other at (80, 60) give dx 20 and dy
		// -10, so direction 2.
		int x1 = this.worldX >> 10;
		int y1 = this.worldY >> 10;
		int x2 = other.worldX >> 10;
		int y2 = other.worldY >> 10;
		int dx = x1 - x2;
		int dy = y1 - y2;
		int dir;
		if (Math.abs(dx) >= Math.abs(dy)) {
			if (dx > 0) {
				dir = 2;
			} else {
				dir = 3;
			}
		} else if (dy > 0) {
			dir = 0;
		} else {
			dir = 1;
		}
		return (byte) dir;
	}

	final byte directionToPoint(int x, int y) {
		// Same rule as directionTo, for a point in world units.
		int x1 = this.worldX >> 10;
		int y1 = this.worldY >> 10;
		int x2 = x >> 10;
		int y2 = y >> 10;
		int dx = x1 - x2;
		int dy = y1 - y2;
		int dir;
		if (Math.abs(dx) >= Math.abs(dy)) {
			if (dx > 0) {
				dir = 2;
			} else {
				dir = 3;
			}
		} else if (dy > 0) {
			dir = 0;
		} else {
			dir = 1;
		}
		return (byte) dir;
	}

	/** Moves the given distance in the facing direction. */
	private boolean moveForward(int distance) {
		// Unknown facings move nothing and report success.
		boolean ok = true;
		switch (direction) {
			case 0:
				if (!moveBy(0, -distance)) {
					ok = false;
				}
				break;
			case 1:
				if (!moveBy(0, distance)) {
					ok = false;
				}
				break;
			case 2:
				if (!moveBy(-distance, 0)) {
					ok = false;
				}
				break;
			case 3:
				if (!moveBy(distance, 0)) {
					ok = false;
				}
				break;
			default:
				break;
		}
		return ok;
	}

	/** Whether the unit is in a state in which it can't be hit. */
	private boolean isBusy() {
		// Timed units and states 2 and 3 are busy; kind-1 enemies also in state 1, in any state
		// but 0 for phase 1, and in state 5 for phase 0.
		if (timed) {
			return true;
		}
		if (state != 2 && state != 3) {
			if (kind == 1) {
				if (state == 1) {
					return true;
				}
				if (phase == 1 && state != 0) {
					return true;
				}
				if (phase == 0 && state == 5) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/** Whether the unit stands on a cell of value 2. */
	private boolean onExit() {
		// Never true in no-clip mode.
		if (camera.noClip) {
			return false;
		}
		if (cellAt(worldX >> 10, worldY >> 10) == 2) {
			return true;
		}
		return false;
	}

	/** Whether the unit may stand on the cell at the given pixel position. */
	private boolean canStand(int x, int y) {
		// Non-walkable units stand only on cells -1 and 2.
		int tile = cellAt(x, y);
		boolean ok;
		if (!walkable && tile != -1 && tile != 2) {
			ok = false;
		} else {
			ok = true;
		}
		// projectiles pass some cells, some only in one direction
		if (kind == 2 && !ok) {
			// Shots pass cells of value 1, and cells 3, 4, 5, 6 only when travelling in direction
			// 0, 1, 2, 3 respectively.
			switch (tile) {
				case 1:
					ok = true;
					break;
				case 3:
					if (direction == 0) {
						ok = true;
					}
					break;
				case 4:
					if (direction == 1) {
						ok = true;
					}
					break;
				case 5:
					if (direction == 2) {
						ok = true;
					}
					break;
				case 6:
					if (direction == 3) {
						ok = true;
					}
					break;
				default:
					break;
			}
		}
		return ok;
	}

	final void refreshVisibility() {
		// waitFlag hides the unit; kind 23 always shows; others use the retreat margin.
		if (waitFlag) {
			super.inView = false;
			return;
		}
		if (kind == 23) {
			super.inView = true;
			return;
		}
		super.updateVisibility(retreat, retreat);
	}

	final int getWorldY() {
		// Reports 0 instead of the real y for kinds 4 and 23 and for phase-1 enemies in state 5.
		if (kind == 1 && phase == 1 && state == 5) {
			return 0;
		}
		if (kind != 23 && kind != 4) {
			return super.getWorldY();
		}
		return 0;
	}

	/** Chases the player: attacks within the hurt boxes, otherwise walks towards the player or back home. */
	private void pursue() {
		// Hurt boxes are re-centred on the unit; a player inside one makes both face each other
		// and the unit attacks, or idles if the player is busy.
		Sprite2 player = camera.player;
		GameUnit self = this;
		boolean z = false;
		for (int i = 0; i < self.hurtBoxCount; i++) {
			self.hurtBoxes[i][0] = (self.worldX >> 10) - self.hurtBoxes[i][2] / 2;
			self.hurtBoxes[i][1] = (self.worldY >> 10) - self.hurtBoxes[i][3] / 2;
			if (z = pointInBox(player.worldX >> 10, player.worldY >> 10, self.hurtBoxes[i])) {
				break;
			}
		}
		if (z) {
			setDirection(directionTo(camera.player));
			// turn the player to face this unit
			switch (this.direction) {
				case 0:
					camera.player.setDirection(1);
					break;
				case 1:
					camera.player.setDirection(0);
					break;
				case 2:
					camera.player.setDirection(3);
					break;
				case 3:
					camera.player.setDirection(2);
					break;
				default:
					break;
			}
			if (camera.player.isBusy()) {
				setState(0);
				return;
			}
			setState(1);
			return;
		}
		// A player outside the attack box sends the unit home and ends the chase.
		if (!touchesAttack(camera.player)) {
			setDirection(directionToPoint(homeX, homeY));
			this.ranged = false;
			return;
		}
		byte oldDirection = this.direction;
		// Probe: face the player and try a step; a blocked step restores the old facing, a free
		// one is undone.
		setDirection(directionTo(camera.player));
		// probe the move and undo it
		if (!moveForward(speed)) {
			setDirection(oldDirection);
		} else {
			worldX -= lastDx;
			worldY -= lastDy;
			updateBoxes();
		}
		// If the real step is blocked, turn to the other axis towards the player and probe there;
		// success undoes the probe and leaves the unit walking, failure sends it home.
		if (!moveForward(speed)) {
			switch (this.direction) {
				case 0:
				case 1:
					if (worldX > camera.player.worldX) {
						setDirection(2);
						break;
					}
					setDirection(3);
					break;
				case 2:
				case 3:
					if (worldY > camera.player.worldY) {
						setDirection(0);
						break;
					}
					setDirection(1);
					break;
				default:
					break;
			}
			setState(4);
			if (!moveForward(speed)) {
				setDirection(directionToPoint(homeX, homeY));
				this.ranged = false;
				return;
			}
			worldX -= lastDx;
			worldY -= lastDy;
			updateBoxes();
			return;
		}
		setState(4);
	}

	/** Walks towards the given position, snapping to it when closer than one pixel. */
	final void moveTo(int x, int y) {
		// Each axis snaps to the target when within one pixel (1024 units); arriving idles the
		// unit.
		int dx = Math.abs(worldX - x);
		int dy = Math.abs(worldY - y);
		if (dx < 1024) {
			worldX = x;
		}
		if (dy < 1024) {
			worldY = y;
		}
		if (worldX == x && worldY == y) {
			setState(0);
			return;
		}
		int speed = this.speed;
		// Keeps the axis of the current facing and switches only when already aligned on it; the
		// step is clamped to the remaining distance, e.g. facing 1 at y 102400 with target 104448
		// and speed 5120 gives 2048. Some branches compute it negative, so moveForward gets its
		// absolute value.
		switch (direction) {
			case 0:
				if (worldY == y) {
					if (worldX > x) {
						setDirection(2);
						if (worldX - this.speed < x) {
							speed = x - worldX;
						}
						break;
					}
					setDirection(3);
					if (worldX + this.speed > x) {
						speed = x - worldX;
					}
					break;
				}
				if (worldY - this.speed < y) {
					speed = worldY - y;
				}
				break;
			case 1:
				if (worldY == y) {
					if (worldX > x) {
						setDirection(2);
						if (worldX - this.speed < x) {
							speed = x - worldX;
						}
						break;
					}
					setDirection(3);
					if (worldX + this.speed > x) {
						speed = x - worldX;
					}
					break;
				}
				if (worldY + this.speed > y) {
					speed = y - worldY;
				}
				break;
			case 2:
				if (worldX == x) {
					if (worldY > y) {
						setDirection(0);
						if (worldY - this.speed < y) {
							speed = worldY - y;
						}
						break;
					}
					setDirection(1);
					if (worldY + this.speed > y) {
						speed = y - worldY;
					}
					break;
				}
				if (worldX - this.speed < x) {
					speed = x - worldX;
				}
				break;
			case 3:
				if (worldX == x) {
					if (worldY > y) {
						setDirection(0);
						if (worldY - this.speed < y) {
							speed = worldY - y;
						}
						break;
					}
					setDirection(1);
					if (worldY + this.speed > y) {
						speed = y - worldY;
					}
					break;
				}
				if (worldX + this.speed > x) {
					speed = x - worldX;
				}
				break;
			default:
				break;
		}
		// When blocked, turn to the other axis if more than a pixel off on it and probe a step,
		// undoing it; if the probe fails or no turn is possible, the unit jumps to the target and
		// idles.
		if (!moveForward(Math.abs(speed))) {
			int distX = Math.abs(worldX - x);
			int distY = Math.abs(worldY - y);
			boolean turned = true;
			switch (direction) {
				case 0:
				case 1:
					if (distX < 1024) {
						turned = false;
						break;
					}
					if (worldX > x) {
						setDirection(2);
						break;
					}
					setDirection(3);
					break;
				case 2:
				case 3:
					if (distY < 1024) {
						turned = false;
						break;
					}
					if (worldY > y) {
						setDirection(0);
						break;
					}
					setDirection(1);
					break;
				default:
					break;
			}
			setState(4);
			if (moveForward(this.speed) && turned) {
				worldX -= lastDx;
				worldY -= lastDy;
				updateBoxes();
				return;
			}
			worldX = x;
			worldY = y;
			setState(0);
			return;
		}
		setState(4);
	}

	final void addAction(byte action) {
		// Duplicates are ignored; with all 10 slots used the action isn't added.
		for (byte b2 = 0; b2 < 10; b2++) {
			if (actionSlots[b2] == action) {
				return;
			}
		}
		for (byte b2 = 0; b2 < 10; b2++) {
			if (actionSlots[b2] == -1) {
				actionSlots[b2] = action;
				return;
			}
		}
	}

	final void consumeAction(byte action, byte decrement) {
		// At 0 or below every slot holding the action is cleared; otherwise the action keeps its
		// slot or takes the first free one.
		actionCounts[action] -= decrement;
		if (actionCounts[action] <= 0) {
			for (byte b3 = 0; b3 < 10; b3++) {
				if (actionSlots[b3] == action) {
					actionSlots[b3] = -1;
				}
			}
			return;
		}
		byte b3 = -1;
		for (byte b4 = 0; b4 < 10; b4++) {
			if (actionSlots[b4] == action) {
				b3 = b4;
			}
		}
		if (b3 >= 0) {
			actionSlots[b3] = action;
			return;
		}
		for (byte b4 = 0; b4 < 10; b4++) {
			if (actionSlots[b4] == -1) {
				actionSlots[b4] = action;
				return;
			}
		}
	}

	final void placeAttackBox() {
		// The box is placed but stays marked unused.
		if (attackBox != null) {
			attackBox[0] = attackOffset[0] + (worldX >> 10);
			attackBox[1] = attackOffset[1] + (worldY >> 10);
			attackBox[4] = -1;
		}
	}

	/**
	 * Fires a projectile of the given pattern (6, 7 or 8) from the given
	 * position; the angle code selects its direction and sideways drift.
	 */
	private GameUnit spawnChild(int pattern, int x, int y, int angle) {
		// A projectile never reuses its own slot; without a free slot nothing is fired.
		int free = camera.findFreeActor();
		if (kind == 2 && free == id) {
			free = -1;
		}
		if (free != -1) {
			GameUnit child;
			(child = camera.menuItems[free]).pushDx = 0;
			if (kind == 0) {
				child.side = 0;
			} else {
				child.side = 1;
			}
			// setup uses the child's old facing; the pattern below overwrites it.
			child.setup((byte) 2, -1, child.direction, x, y);
			switch (pattern) {
				case 6:
					// Pattern 6 uses params[13] as speed; the angle code sets direction and drift,
					// e.g. code 1 goes in direction 0 drifting towards positive x by the full
					// speed.
					child.speed = params[13];
					child.moveKind = angle;
					switch (angle) {
						case 0:
							child.direction = 0;
							break;
						case 1:
							child.direction = 0;
							child.pushDx = child.speed;
							break;
						case 2:
							child.direction = 3;
							break;
						case 3:
							child.direction = 1;
							child.pushDx = child.speed;
							break;
						case 4:
							child.direction = 1;
							break;
						case 5:
							child.direction = 1;
							child.pushDx = -child.speed;
							break;
						case 6:
							child.direction = 2;
							break;
						case 7:
							child.direction = 0;
							child.pushDx = -child.speed;
							break;
						case 150:
							child.direction = 1;
							child.pushDx = child.speed >> 2;
							break;
						case 158:
							child.direction = 1;
							child.pushDx = child.speed >> 1;
							break;
						case 195:
							child.direction = 1;
							child.pushDx = -(child.speed >> 2);
							break;
						case 203:
							child.direction = 1;
							child.pushDx = -(child.speed >> 1);
							break;
						default:
							break;
					}
					child.mode = 6;
					break;
				case 7:
					// Pattern 7 uses params[14] and copies travelLimit, params[15] and params[7],
					// so the shot bursts into pattern 8 when it stops; writing child.params needs
					// camera.useBattleSprites, under which setup allocates it.
					child.speed = params[14];
					child.params[15] = params[15];
					child.mode = 7;
					child.direction = 1;
					child.travelLimit = travelLimit;
					child.params[7] = params[7];
					break;
				case 8:
					// Pattern 8 uses params[15]; codes 1, 3, 5, 7 drift by half the speed, 23,
					// 113, 203, 293 by 1.25 times it, and 78, 158, 248, 338 by a quarter, e.g.
					// speed 4096 with code 23 goes in direction 0 with drift 5120.
					child.speed = params[15];
					child.moveKind = angle;
					switch (angle) {
						case 0:
							child.direction = 0;
							break;
						case 1:
						case 7:
							child.direction = 0;
							break;
						case 2:
							child.direction = 3;
							break;
						case 3:
						case 5:
							child.direction = 1;
							break;
						case 4:
							child.direction = 1;
							break;
						case 6:
							child.direction = 2;
							break;
						case 23:
						case 78:
						case 293:
						case 338:
							child.direction = 0;
							break;
						case 113:
						case 158:
						case 203:
						case 248:
							child.direction = 1;
							break;
						default:
							break;
					}
					switch (angle) {
						case 1:
						case 3:
							child.pushDx = child.speed >> 1;
							break;
						case 5:
						case 7:
							child.pushDx = -(child.speed >> 1);
							break;
						case 23:
						case 113:
							child.pushDx = child.speed + (child.speed >> 2);
							break;
						case 78:
						case 158:
							child.pushDx = child.speed >> 2;
							break;
						case 203:
						case 293:
							child.pushDx = -(child.speed + (child.speed >> 2));
							break;
						case 248:
						case 338:
							child.pushDx = -(child.speed >> 2);
							break;
						default:
							break;
					}
					child.mode = 8;
					break;
				default:
					break;
			}
			// Spawned shots start moving at once.
			child.cooldown = 0;
			child.setState(0);
			child.refreshVisibility();
		}
		return null;
	}

	/** Returns the sub-pixel part (low 10 bits) of the absolute value. */
	private static int fraction(int value) {
		// E.g. -3000 gives 3000 - 2048 = 952.
		if (value < 0) {
			value = -value;
		}
		return value - (value >> 10 << 10);
	}

	final void clearTimers() {
		// Ends the timed period and shows the unit again.
		timed = false;
		actionTimer = 0;
		blink = false;
	}
}
