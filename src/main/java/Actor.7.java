/**
 * World coordinates carry 8 fraction bits: table values are shifted left by 8, and 61440 is 240
 * whole units.
 */
public final class Actor {

	public static boolean attackOn = false;

	private static int gridSize = 4;

	private static int[] bankAddrsA = {
		0x2A0000, 0x2B0000, 0x2C0000,
			0x2D0000, 0x2E0000
	};

	private static int[] bankAddrsB = {
		0x2F0000, 0x300000, 0x310000,
			0x320000, 0x330000
	};

	private static int[][] spawnPoints = {
		{ 0x3C00, 0x3200 },
		{ 0x3C00, 0x9600 },
		{ 0x3C00, 0xFA00 },
		{ 0xB400, 0x3200 },
		{ 0xB400, 0x9600 },
		{ 0xB400, 0xFA00 }
	};

	public int frameIndex;
	public int action = -1;
	private int frameIndex2;

	private boolean active4 = true;
	public boolean finished;
	public boolean linked;

	public int index;
	public int x;
	public int y;
	public int worldX;
	public int worldY;
	public int[] frameSequence;
	/**
	 * Offsets from worldX/worldY, as the edge tests use them: [0] left, [1] top, [2] right, [3]
	 * bottom.
	 */
	public int[] hitbox = new int[4];
	public int[] config;
	public Actor parent;
	public boolean dead;
	public boolean initialized;
	public boolean entering;
	public boolean hidden;
	public boolean vulnerable;
	public int layer = -1;
	public int targetId = -1;
	public int health;
	public int spriteSet = -1;
	public int offsetX;
	public int offsetY;
	public int tick;
	public int state;

	public static int keyState;
	public static int score;
	public static int level;
	public static boolean paused;
	public static int cameraX;
	public static int cameraY;
	public static int frameCount;
	private static int cooldown3;
	public static int cooldown;
	private static int anchorX;
	private static int anchorY;
	public static Actor cachedActor;
	private static boolean frozen;
	private static boolean finishing;
	private static int[][] slotTable = new int[5][3];
	public static Actor[] activeActors = new Actor[5];
	private static boolean armed;
	private static boolean cleared;
	public static boolean bgmEnabled;
	private static byte[] byteBuffer;
	private static int phase;
	private static boolean canSave;
	private static boolean canRestart;
	private static boolean canSkip;
	private static int seqStateA;
	private static int seqStateB;
	private static int seqStateC;
	private static int seqStateD;
	private static int repeatCount;
	private static int chargeCount;
	static int stage;
	static int lastStage;
	private static int spawnX;
	private static int spawnY;
	static boolean resumeFlag;
	private static int speedX;
	private static int[] currentOrder;
	private static int patternIndex;
	private static int[] volleyX;
	private static int[] volleyY;
	private static int[] burstX;
	private static int[] burstY;
	private static int[][] permutations;

	static {
		bgmEnabled = false;
		canSave = true;
		canRestart = true;
		canSkip = true;
		seqStateA = -1;
		seqStateB = -1;
		seqStateC = -1;
		seqStateD = -1;
		repeatCount = 0;
		stage = -1;
		lastStage = -1;
		resumeFlag = false;
		volleyX = new int[9];
		volleyY = new int[9];
		burstX = new int[] { 0x2800, 0x7800, 0xC800 };
		burstY = new int[] { 0x3555, 0x9FFF, 0x10AA9 };
		permutations = new int[][] { { 0, 1, 2 }, { 0, 2, 1 }, { 1, 0, 2 }, { 1, 2, 0 }, { 2, 0, 1 }, { 2, 1, 0 } };
	}

	private int savedHealth = -1;
	private static int prevMode;
	private static int modeTimer;
	private int stepIndex;
	int kind;
	int actionTimer = -1;
	int attackCount;
	private boolean keepsVelocity;
	int velX;
	int velY;

	private void updateAi2() {
		if (kind > 0) {
			if ((kind & 0xffff) == 0) {
				return;
			}
			if (vulnerable && health <= 0) {
				dead = true;
				if (kind == 2816 || kind == 3072 || kind == 256) {
					spawnSprite(65536);
					return;
				}
			}
			if (config[0] != 0 && config[0] != 1) {
				if (config[0] == 2) {
					if (initialized) {
						if (tick % config[1] == 0 && worldY < Game.player.worldY - 25600) {
							aimAtTarget(config[3] << 8, Game.playerIndex);
						}
						worldX += velX;
						worldY += velY;
						tick++;
					} else {
						velX = 0;
						velY = config[3] << 8;
					}
				} else if (kind == 21) {
					worldX = Game.player.worldX;
					worldY = Game.player.worldY;
					if (cooldown3 <= 0) {
						dead = true;
					} else {
						for (int i = Game.firstActor; i < Game.actors.length; i++) {
							if ((Game.actors[i].kind & 0xff00) != 0 && boxesOverlap(this.index, i)) {
								if (Game.actors[i].kind != 3328 && Game.actors[i].kind != 512) {
									Game.actors[i].dead = true;
								}
								cooldown3 = 10;
								dead = true;
							}
						}
					}
				} else if (kind == 22) {
					if (!initialized) {
						worldY += 1536;
						velX = 0;
						parent = null;
						// pick the first reachable enemy above this actor as the homing target
						for (int e = Game.firstEnemy; e < Game.enemyLimit; e++) {
							// A target parked with health -1 and a saved health still counts. It
							// must be at least 20 units above and within 60 units sideways.
							if ((cachedActor = Game.actors[Game.enemyTargets[e]]).layer <= Game.player.layer
									&& (cachedActor.health > 0 || cachedActor.savedHealth > 0) && cachedActor.vulnerable
									&& cachedActor.worldY < worldY - 5120 && Math.abs(cachedActor.worldX - worldX) <= 15360) {
								parent = cachedActor;
								aimAtTarget(-velY, parent.index);
								break;
							}
						}
						forEachMatch(1137, 16, 0);
						if (parent != null) {
							targetId = parent.id;
						}
					} else {
						// The config[1] == 0 test comes first so the modulo never divides by zero.
						// Starting tick at climbSpeeds.length - 1 makes the first homing frame a
						// retarget frame.
						if (config[1] == 0 || (tick - (GameData.climbSpeeds.length - 1)) % config[1] == 0) {
							// The target's id no longer matches the one recorded at lock-on, so
							// homing is given up and the missile climbs straight.
							if (parent != null && parent.id != targetId) {
								velX = 0;
								velY = -GameData.climbSpeeds[GameData.climbSpeeds.length - 1];
							} else if (parent != null && !parent.dead && parent.vulnerable && parent.worldY < worldY - 5120) {
								aimAtTarget(2048, parent.index);
							} else if (parent != null && velX == 0) {
								velY = -GameData.climbSpeeds[GameData.climbSpeeds.length - 1];
							}
						}
						if (parent == null || parent.dead || parent.worldY >= worldY - 5120) {
							velX = 0;
							velY = -GameData.climbSpeeds[GameData.climbSpeeds.length - 1];
						}
						if (tick < GameData.climbSpeeds.length - 1) {
							velY = -GameData.climbSpeeds[tick];
						}
						worldX += velX;
						worldY += velY;
						tick++;
					}
				} else if (kind != 3328 && kind != 512) {
					// With tick starting at 0, this dies on its second update.
					if (kind == 1024 && tick++ == 1) {
						dead = true;
					}
				} else if (action == 31) {
					if (parent.health <= 0) {
						dead = true;
					}
					worldX = parent.worldX + offsetX;
					worldY = parent.worldY + offsetY;
					updateDrawRect();
					if (finished) {
						dead = true;
					}
				} else if (action == 55) {
					updateDrawRect();
					if (parent.health <= 0) {
						dead = true;
					}
					if (finished) {
						dead = true;
					}
				} else if (finished) {
					dead = true;
				} else if (frameIndex2 == 7) {
					spriteSet = 37;
					advanceAnimation(2560, true);
				}
			} else {
				if (initialized) {
					worldX += velX;
					worldY += velY;
				}
				if (config[0] == 0 && config[6] == 0) {
					actionTimer++;
					// steer toward the player for a limited window, keeping the current speed
					if (actionTimer < (config[8] & 0xff) + (config[9] & 0xff) && actionTimer >= (config[8] & 0xff)) {
						int speed = Math.abs(velX) + Math.abs(velY);
						int dx = Game.player.worldX - worldX;
						int dy = Game.player.worldY - worldY;
						int dist;
						if ((dist = (Math.abs(dx) + Math.abs(dy)) >> 8) != 0) {
							// dist is in whole units (>> 8), so the added vector has an L1 length
							// of about 256 toward the player. The result is then rescaled to the
							// old L1 speed. For example, vel (512, 0) with the player 100 units
							// straight below gives (512, 256), then (341, 170).
							int newVelX = velX + dx * 1 / dist;
							int newVelY = velY + dy * 1 / dist;
							int length;
							if ((length = Math.abs(newVelX) + Math.abs(newVelY)) != 0) {
								velX = newVelX * speed / length;
								velY = newVelY * speed / length;
							}
						}
					}
				} else if (config[8] > 0) {
					velY -= config[8];
				}
				// For kind 22, config[8] is reused as a launch time. Switching config[0] to 3
				// sends later frames into the homing branch. With tick at climbSpeeds.length - 1,
				// the climb ramp at the top of that branch is skipped.
				if (kind == 22 && tick++ > (config[8] & 0xff)) {
					config[0] = 3;
					tick = GameData.climbSpeeds.length - 1;
					initialized = false;
					syncPosition(true);
					return;
				}
				if (action == 25 && worldY >= 75776) {
					dead = true;
					spriteSet = 20;
					advanceAnimation(2560, true);
					spawnSprite(262144);
				} else if (action == 29) {
					if (tick++ >= 15 || health <= 0) {
						dead = true;
						spriteSet = 38;
						advanceAnimation(2560, true);
						spawnSprite(262144);
					}
				} else if (kind == 3072) {
					// Counts down and dies on the update where tick reaches 0, after tick + 1
					// updates.
					if (tick-- == 0) {
						dead = true;
						spawnSprite(131072);
					}
				} else if (kind == 256) {
					if (worldY >= 74240) {
						dead = true;
						spawnSprite(131072);
					}
				} else if (kind == 1280 && action == 59 && finished) {
					dead = true;
					spriteSet = 50;
					advanceAnimation(1536, true);
				}
			}
			if (action == 39) {
				spriteSet = 70;
				keepsVelocity = true;
				spawnSprite(1024);
			} else if (action == 41) {
				spriteSet = 78;
				keepsVelocity = true;
				spawnSprite(1024);
			}
			// initialized is set only after the first update. The first frame only sets velocity,
			// and movement starts on the next frame.
			syncPosition(true);
			initialized = true;
			// Kinds with a zero low byte damage the player or shields. All other kinds damage
			// enemies instead.
			if ((kind & 0xff) == 0) {
				if (dead) {
					return;
				}
				if (kind == 1280) {
					return;
				}
				if (Game.shieldCount > 0) {
					if (boxesOverlap(this.index, Game.shieldA)) {
						Game.actors[Game.shieldA].takeDamage(0);
						dead = true;
					}
					if (boxesOverlap(this.index, Game.shieldB)) {
						Game.actors[Game.shieldB].takeDamage(0);
						dead = true;
					}
				}
				if (!dead && boxesOverlap(this.index, Game.playerIndex)) {
					// Kinds 3328 and 512 survive touching the player and can hit again on later
					// frames.
					if (kind != 3328 && kind != 512) {
						dead = true;
					}
					if (!Game.player.attacking && !paused && cooldown3 <= 0 && !Game.player.entering) {
						Game.player.takeDamage(10);
						adjustLevel(-2);
						return;
					}
				}
				return;
			}
			for (int e = Game.firstEnemy; e < Game.enemyEnd; e++) {
				if (((cachedActor = Game.actors[Game.enemyTargets[e]]).health > 0 || cachedActor.savedHealth > 0)
						&& cachedActor.vulnerable && boxesOverlap(this.index, Game.enemyTargets[e])) {
					if (kind != 21) {
						if (config[9] > 0) {
							cachedActor.takeDamage(config[9]);
						} else {
							cachedActor.takeDamage(GameData.damage[kind - 1]);
						}
						// nextInt() % 3 can be negative, but == 0 still holds about one time in
						// three.
						if (Game.random.nextInt() % 3 == 0) {
							spawnSprite(-2147483640);
						}
					} else if (layer == cachedActor.layer) {
						cachedActor.takeDamage(GameData.damage[kind - 1]);
						cooldown3 = 0;
						dead = true;
					}
					if (kind != 21) {
						dead = true;
					}
				}
			}
			if (kind == 21 || !isBlocked(x, y, 0)) {
				return;
			}
			spawnSprite(-2147483639);
		} else if (kind != -2147483640 && kind != -2147483639) {
			if (kind == -2147483644) {
				setAction(17);
				if (!Game.player.entering && Game.player.health > 0 && !attackOn) {
					if (Game.soundOn & !bgmEnabled) {
						if (!frozen) {
							layer = Game.player.layer;
							Game.tileMap[layer][Game.bucketCounts[layer]++] = Game.playerIndex + 1;
						}
					} else if (hasFlag(8208)) {
						layer = Game.player.layer;
						Game.tileMap[layer][Game.bucketCounts[layer]++] = Game.playerIndex + 1;
					}
				}
				worldX = Game.player.worldX;
				worldY = Game.player.worldY - 512;
				return;
			}
			if (kind != -2147483616) {
				return;
			}
			worldX = parent.worldX;
			worldY = parent.worldY - 512;
			setAction(24);
			// Anything that does not return here falls through to dead = true.
			if (!finishing && parent.health > 0 && gridSize == 8) {
				return;
			}
		} else if (!finished) {
			return;
		}
		dead = true;
	}

	private boolean loadTarget() {
		worldX = parent.worldX;
		worldY = parent.worldY;
		x = parent.x;
		y = parent.y;
		return parent.dead;
	}

	private void updateIdle() {
		vulnerable = phase == 1;
		if (loadTarget()) {
			dead = true;
			return;
		}
		int i;
		if (health > 0) {
			i = 6;
			flipLatch();
		} else {
			hidden = false;
			// canSave is static, so only the first actor to reach zero health runs this block
			// until something sets it back to true.
			if (canSave) {
				canSave = false;
				phase++;
				spawnSprite(851968);
				recordStat(0);
				Game.actors[Game.coreIndex].setAction(28);
				// The core gets 40 percent of the difficulty's table health; for example, 500
				// gives 200.
				Game.actors[Game.coreIndex].health = 40 * GameData.healthTable[Game.difficulty] / 100;
				repeatCount = -15;
				Game.triggerEvent(config[1]);
				Game.triggerEvent(config[2]);
			}
			i = 7;
		}
		setAction(i);
		Game.actors[Game.coreIndex].hidden = hidden;
	}

	private void updateSeqA() {
		if (loadTarget()) {
			dead = true;
			return;
		}
		// seqStateA is shared by all instances. Only 0, set from outside, starts the sequence: 1
		// waits for the intro, 2 fires, -1 idles.
		if (seqStateA == 0) {
			setAction(9);
			seqStateA = 1;
		}
		if (action == 9 && finished) {
			seqStateA = 2;
			setAction(10);
			spriteSet = 8;
			actionTimer = 0;
			attackCount = 0;
		}
		if (seqStateA == 2) {
			advanceAnimation(2560, false);
			if (attackCount == 0) {
				seqStateA = -1;
				setAction(11);
				return;
			}
		} else if (action == 11 && finished) {
			setAction(8);
		}
	}

	private void updateSeqB() {
		if (loadTarget()) {
			dead = true;
			return;
		}
		if (seqStateB == 0) {
			setAction(13);
			seqStateB = 1;
		}
		if (action == 13 && finished) {
			seqStateB = 2;
			setAction(14);
			spriteSet = 7;
			actionTimer = 0;
			attackCount = 0;
		}
		if (seqStateB == 2) {
			advanceAnimation(2560, false);
			if (attackCount == 0) {
				seqStateB = -1;
				setAction(15);
				return;
			}
		} else if (action == 15 && finished) {
			setAction(12);
		}
	}

	private void updateSeqC() {
		if (loadTarget()) {
			dead = true;
			return;
		}
		if (health > 0) {
			vulnerable = true;
			flipLatch();
			if (seqStateC == 0) {
				setAction(17);
				seqStateC = 1;
			}
			if (action == 17 && finished) {
				seqStateC = 2;
				setAction(18);
				spriteSet = 97;
				actionTimer = 0;
				attackCount = 0;
			}
			if (seqStateC == 2) {
				advanceAnimation(2560, false);
				if (attackCount == 0) {
					seqStateC = -1;
					setAction(19);
					return;
				}
			} else if (action == 19 && finished) {
				setAction(16);
				return;
			}
		} else {
			if (canRestart) {
				canRestart = false;
				spawnSprite(3473408);
			}
			setAction(20);
			// -2 marks the part as defeated, so the firing sequence does not restart.
			seqStateC = -2;
			vulnerable = false;
			hidden = false;
		}
	}

	private void updateSeqD() {
		if (loadTarget()) {
			dead = true;
			return;
		}
		if (health > 0) {
			vulnerable = true;
			flipLatch();
			if (seqStateD == 0) {
				setAction(22);
				seqStateD = 1;
			}
			if (action == 22 && finished) {
				seqStateD = 2;
				setAction(23);
				spriteSet = 98;
				actionTimer = 0;
				attackCount = 0;
			}
			if (seqStateD == 2) {
				advanceAnimation(2560, false);
				if (attackCount == 0) {
					seqStateD = -1;
					setAction(24);
					return;
				}
			} else if (action == 24 && finished) {
				setAction(21);
				return;
			}
		} else {
			if (canSkip) {
				canSkip = false;
				spawnSprite(3538944);
			}
			setAction(25);
			seqStateD = -2;
			vulnerable = false;
			hidden = false;
		}
	}

	private void updateFalling() {
		// The drop goes 2 units down and 1 sideways per frame. The actor is removed once its top
		// edge passes 320 units.
		worldY += 512;
		if (action == 27) {
			worldX -= 256;
		} else {
			worldX += 256;
		}
		syncPosition(true);
		if (health <= 0) {
			dead = true;
			recordStat(0);
			if (action == 27) {
				spawnSprite(786432);
				return;
			}
			spawnSprite(851968);
			return;
		}
		if (worldY + hitbox[1] > 81920) {
			dead = true;
		}
	}

	private void updateStage() {
		if (stage == config[2]) {
			if (!initialized) {
				if (stage == -1) {
					Game.boss = this;
					setAction(15);
					// Starts just off the left edge, with its right edge at 0.
					worldX = 0 - hitbox[2];
					worldY = 5120;
					initialized = true;
					linked = true;
					state = 1;
					modeTimer = 0;
					return;
				}
				if (stage == 0) {
					worldX = spawnX;
					worldY = spawnY;
					syncPosition(true);
				}
				if (stage > 0) {
					worldX = parent.worldX;
					worldY = parent.worldY - (GameData.entryOffsets[stage] << 8);
					syncPosition(true);
				}
				initialized = true;
				linked = true;
				prevMode = 0;
				modeTimer = 0;
				Game.boss = this;
				for (int i = 4; i < config.length; i++) {
					// In stage 0, slots 7 and 8 are not spawned on entry. They are spawned only
					// once children 5 and 6 both reach state 5.
					if (config[i] != -1 && (stage != 0 || i != 7 && i != 8)) {
						int child = Game.spawnLinked(config[i] & 0xffff, index);
						Game.actors[child].parent = this;
						Game.actors[child].linked = true;
						config[i] = (byte) child;
					}
				}
				if (stage == 1) {
					speedX = -256;
				}
				entering = true;
			}
			if (entering) {
				if (stage == 0) {
					if (worldY + hitbox[1] + (GameData.entryHeights[stage] << 8) <= 0) {
						syncPosition(false);
						return;
					}
					worldY = -(GameData.entryHeights[stage] << 8) - hitbox[1];
					entering = false;
					resumeFlag = false;
					state = 5;
					setAction(14);
				} else if (stage == 1) {
					if (worldY + hitbox[1] + (GameData.entryHeights[stage] << 8) <= 0) {
						syncPosition(false);
						return;
					}
					worldY = -(GameData.entryHeights[stage] << 8) - hitbox[1];
					entering = false;
					resumeFlag = false;
				}
			}
			switch (state) {
			case -1:
				tick = 0;
				state = 0;
				break;
			case 0:
				if (state == -1) {
					return;
				}
				// fire a V-shaped volley of nine shots across the screen
				if (GameData.patterns[stage][stepIndex] == 3 && tick == GameData.patternDurations[3]
						&& (Game.actors[config[7]].state != 5 || Game.actors[config[8]].state != 5)) {
					Actor self = this;
					volleyX[0] = 3840;
					volleyY[0] = 81920;
					// Only entries 1 to 8 are spawned; entry 0 is just the start point. X steps 24
					// units from 15. Y goes 320, 300, 280, 260, then 280, 300, 320, 340, 360.
					for (int i = 1; i < 9; i++) {
						// spawnSprite is called while spriteSet and the anchor hold the shot's
						// values, so the actor's own set must be restored after each shot.
						int savedSet = self.spriteSet;
						self.spriteSet = 36;
						volleyX[i] = volleyX[i - 1] + 6144;
						if (i < 4) {
							volleyY[i] = volleyY[i - 1] - 5120;
						} else {
							volleyY[i] = volleyY[i - 1] + 5120;
						}
						anchorX = volleyX[i];
						anchorY = volleyY[i];
						self.spawnSprite(256);
						self.spriteSet = savedSet;
					}
				}
				if (tick++ >= GameData.patternDurations[GameData.patterns[stage][stepIndex]]) {
					tick = 0;
					stepIndex++;
					if (stepIndex >= GameData.patterns[stage].length) {
						stepIndex = 0;
					}
					// Step 5 opens the lane burst only in stage 1. Step 6 pauses in any stage.
					// lastStage is -1 on frames without a step change.
					if ((lastStage = GameData.patterns[stage][stepIndex]) == 5 && stage == 1) {
						prevMode = state;
						state = 3;
						setAction(7);
						modeTimer = 0;
						tick = 0;
					}
					if (lastStage == 6) {
						prevMode = state;
						state = 4;
						modeTimer = 0;
						tick = 0;
					}
				} else {
					lastStage = -1;
				}
				if (stage == 0 && !resumeFlag && Game.actors[config[5]].state == 5
						&& Game.actors[config[6]].state == 5) {
					state = 1;
					resumeFlag = true;
					// Health is parked as -1 with savedHealth kept, so the child cannot be killed.
					// It is restored when the boss comes back into view in state 1.
					Game.actors[config[4]].savedHealth = Game.actors[config[4]].health;
					Game.actors[config[4]].health = -1;
					for (int i = 7; i <= 8; i++) {
						if (config[i] != -1) {
							int child = Game.spawnLinked(config[i] & 0xffff, index);
							Game.actors[child].parent = this;
							Game.actors[child].linked = true;
							config[i] = (byte) child;
						}
					}
				}
				break;
			case 1:
				if (stage == -1) {
					worldY -= 1024;
					worldX += 512;
					// Flies up 4 and right 2 units per frame until it is past x = 240 units and
					// fully above the screen. Then the stage-0 boss takes over.
					if (worldX > 61440 && worldY + hitbox[3] < 0) {
						if (config[3] != -1) {
							int child = Game.spawnLinked(config[3] & 0xffff, index);
							Game.actors[child].parent = this;
							Game.actors[child].linked = true;
							config[3] = (byte) child;
							stage = 0;
						}
						spawnX = 30976 - hitbox[2] / 2;
						spawnY = 0 - (GameData.entryOffsets[stage] << 8);
					}
				}
				if (config[2] == 0 && worldY + hitbox[1] > 0) {
					state = 0;
					worldY = -hitbox[1];
					Game.actors[config[4]].health = Game.actors[config[4]].savedHealth;
				}
				break;
			case 2:
				if (stage == 1) {
					if (chargeCount == 0) {
						for (int i = 4; i < config.length; i++) {
							if (config[i] != -1) {
								Game.actors[config[i] & 0xffff].health = -1;
							}
						}
						speedX <<= 1;
					}
					// Every 5th charge frame spawns from bankAddrsB, cycling 1, 2, 3, 4, 0 for
					// counts 5, 10, 15, 20, 25.
					if (++chargeCount % 5 == 0) {
						spawnSprite(bankAddrsB[chargeCount / 5 % 5]);
					}
					// The boss stays until its box is fully outside 0..240 units, then is cleared.
					if (worldX + hitbox[2] >= 0 && worldX + hitbox[0] <= 61440) {
						break;
					}
					dead = true;
					recordStat(0);
					cleared = true;
				}
				break;
			case 3:
				if (action == 7 && finished) {
					setAction(8);
				}
				if (action == 8 && finished) {
					setAction(13);
					tick = 0;
					tick++;
					patternIndex = Game.randomRange(0, 5);
					currentOrder = permutations[patternIndex];
				}
				if (action == 13) {
					tick++;
					if (tick % 18 == 0) {
						int round;
						if ((round = tick / 18) % 3 == 0) {
							// pick a different lane order than the previous one
							int next;
							// Redraws until the index differs, so the same lane order never
							// repeats back to back.
							while ((next = Game.randomRange(0, 5)) == patternIndex) {}
							// Lanes cycle 1, 2, 3 as round goes 1, 2, 3, 4... The order is redrawn
							// on rounds 3, 6, 9, so the third shot of each cycle already uses the
							// new order. For example, tick 54 gives round 3: a new order, then
							// lane 3.
							patternIndex = next;
							currentOrder = permutations[patternIndex];
						}
						int lane = (round - 1) % 3 + 1;
						int laneX = burstX[lane - 1];
						int laneY = burstY[currentOrder[lane - 1]];
						int targetX = laneX;
						Actor self = this;
						int savedSet = this.spriteSet;
						self.spriteSet = 96;
						anchorX = targetX;
						anchorY = laneY;
						self.spawnSprite(3407872);
						self.spawnSprite(1280);
						self.spriteSet = savedSet;
					}
					if (tick == GameData.patternDurations[5]) {
						setAction(9);
					}
				}
				if (action == 9 && finished) {
					setAction(6);
				}
				if (action == 6 && finished) {
					setAction(1);
					// Resumes the interrupted mode at that mode's resume tick.
					tick = GameData.resumeTicks[prevMode];
					state = prevMode;
				}
				break;
			case 4:
				tick++;
				if (tick > GameData.patternDurations[6]) {
					state = prevMode;
				}
				break;
			case 5:
				if (stage == 0 && action == 14 && finished) {
					setAction(0);
					state = -1;
				}
				break;
			default:
				break;
			}
			if (state == 2 && stage == 0) {
				syncPosition(false);
			} else {
				syncPosition(true);
			}
			if (stage == 1) {
				worldX += speedX;
				// Bounces off the screen edges except while charging, so a charging boss can leave
				// the screen.
				if ((speedX < 0 && worldX + hitbox[0] < 0 || speedX > 0 && worldX + hitbox[2] > 61440) && state != 2) {
					speedX = -speedX;
				}
			}
			if (stage == 0 && state == 1) {
				worldY += 256;
				return;
			}
		} else {
			// Bosses not in the current stage drop initialized, so their setup runs again when
			// their stage comes.
			initialized = false;
			if (state == 2 && config[2] == 0) {
				if (chargeCount == 0) {
					for (int i = 4; i < config.length; i++) {
						if (config[i] != -1) {
							Game.actors[config[i] & 0xffff].health = -1;
						}
					}
					if (config[2] == 0) {
						setAction(4);
					}
				}
				chargeCount++;
				syncPosition(false);
			}
			if (config[2] == -1) {
				// Parks stage -1 bosses 740 units to the right while they are inactive.
				worldX = 189440;
			}
		}
	}
}
