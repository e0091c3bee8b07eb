final public class Actor {
	private static int[] effectCodesLow = {2752512, 2818048, 2883584, 2949120, 3014656};
	private static int[] effectCodesHigh = {3080192, 3145728, 3211264, 3276800, 3342336};
	private static int[][] slotPositions = {{15360, 12800}, {15360, 38400}, {15360, 64000}, {46080, 12800}, {46080, 38400},
			{46080, 64000}};
	public int kind;
	public int direction;
	public int frame = -1;//current frame
	private int frameId;//current anim frame id
	private int frameTimeLeft;//current frame remaining duration
	public boolean pendingSync;
	public int index;//slot in GameCanvas.actors
	public int x2;
	public int y2;
	public int x;
	public int y;
	public int[] hitbox = new int[4];
	public int[] params;
	public Actor parent;
	public boolean enabled;
	public boolean dead;
	public boolean animating;
	public boolean latch;
	public boolean braking;
	public boolean hittable;
	public int animIndex3 = -1;
	public int health;
	public int animFrame = -1;
	public int channelUntil = -1;//current path id
	public int tick;
	public int variant;
	private int editLock;//delay before the next path step
	private int moveSpeed;
	public int points;
	public static int level;
	public static int speedX;
	public static int speedY;
	public static int globalCounter;
	private static boolean paused;
	private static int cooldown3;
	public static int timeLeft;
	private static int tickCount;
	private static int frameCount;
	public static Actor cachedActor;
	private static int animIndex;
	public static int spawnTimer;
	private static boolean musicPlaying = false;
	private static int gridSize = 4;
	private static boolean hideActor;
	private static int colorIndex;
	private static boolean inAir = false;
	private static boolean battling = false;
	public static Actor[] activeEnemies = new Actor[5];
	private static boolean opening;
	private static boolean openChoice;
	public static boolean useAI2;
	private static boolean autoClimb;
	private static int maxSpeed;
	private static boolean showMap;
	public static boolean showLoop = false;
	private static byte[] saveData;
	private static boolean[] stageFlags;
	private static int starCount;
	private static int starTotal;
	private static boolean hintMove = true;
	private static boolean hintFire = true;
	private static boolean hintItem = true;
	private static boolean hintPower = true;
	private static boolean hintShield = true;
	private static boolean hintBomb = true;
	private static boolean hintBoss = true;
	private static int eventIndex = 0;
	private static int eventId = -1;
	private static int eventTarget = -1;
	private static int eventDelay = 30;
	private static int eventX = -1;
	private static int eventY = -1;
	private static boolean eventsEnabled = true;
	private static boolean eventRunning = false;
	private static boolean eventDone = false;
	private static int eventActor = -1;
	private static int waveIndex;
	private int savedHealth = -1;
	private static int waveTimer;
	private static boolean waveActive;
	private static int waveX;
	private static int waveY;
	private static int waveKills;
	private static int waveSpawns;
	int attrFlags;
	public static Actor droppedItem;
	int hitTarget = -1;
	int hitTimer;
	int velX;
	int velY;
	private int bulletCount;
	private int cursorY;
	private int fireCooldown;
	private boolean chasing;
	private int parentLastX;
	private int parentLastY;
	private static int edgeHits;
	private static boolean velocitySet;

	// Moves the actor one step along its current path and returns the frame to show.
	private int stepPath(boolean followParent) {
		int nextFrame = this.frame;
		int dx = 0;
		int dy = 0;
		this.chasing = false;

		if (this.pendingSync) {
			this.syncPosition(false);
		}
		// The post-decrement means a path step runs only once editLock is already 0 or less. The
		// lock keeps counting down below zero after that.
		if (this.channelUntil >= 0 && this.editLock-- <= 0) {
			if (this.channelUntil == 1000) {
				this.x -= speedX;
				this.y -= speedY;
				this.syncPosition(true);
				return 0;
			} else if (this.channelUntil >= 1001) {//straight flight, 1002 is the fast one
				if ((this.variant & 1) != 0)//+x
					this.x += this.channelUntil == 1002 ? 2048 : 512;
				else
					this.x -= this.channelUntil == 1002 ? 2048 : 512;
				if ((this.variant & 2) != 0)//+y
					this.y += this.channelUntil == 1002 ? 2048 : 512;
				else
					this.y -= this.channelUntil == 1002 ? 2048 : 512;
				//bounce off the screen edges a few times
				if (this.bulletCount < 5) {
					this.clampToBounds();
					if (edgeHits > 0) {
						this.bulletCount++;
						// Edge bit 1 (left) forces +x and bit 4 (right) clears it. Bit 2 (top)
						// forces +y and bit 8 (bottom) clears it.
						if ((edgeHits & 1) != 0)
							this.variant |= 1;
						else if ((edgeHits & 4) != 0)
							this.variant &= 2;

						if ((edgeHits & 2) != 0)
							this.variant |= 2;
						else if ((edgeHits & 8) != 0)
							this.variant &= 1;
					}
				}
				this.syncPosition(true);
				return 0;
			}
			// Path records are two-level: pathIndex[id] points back into pathIndex at the record's
			// segment list, and each of those entries is a segment start in pathData. The last
			// record or segment runs to the end of its array.
			short pathStart = GameCanvas.pathIndex[this.channelUntil];
			int segCount = this.channelUntil == GameCanvas.recordCount - 1 ? GameCanvas.pathIndex.length - pathStart : GameCanvas.pathIndex[this.channelUntil + 1] - pathStart;
			if (this.bulletCount < segCount) {
				short segStart = GameCanvas.pathIndex[pathStart + this.bulletCount];
				int segLen = pathStart + this.bulletCount == GameCanvas.pathIndex.length - 1 ? GameCanvas.pathData.length - segStart : GameCanvas.pathIndex[pathStart + this.bulletCount + 1] - segStart;
				nextFrame = GameCanvas.pathData[segStart];
				// A segment is one frame byte followed by triples of dx, dy and duration (low 8
				// bits). For example, segLen 7 gives 2 steps.
				int steps = (segLen - 1) / 3;
				int elapsed = 0;
				this.cursorY++;
				this.fireCooldown++;
				int step;
				// cursorY counts ticks inside the segment. This finds the first step whose running
				// duration reaches it. With durations 4 and 3, ticks 1-4 use step 1 and ticks 5-7
				// use step 2.
				for (step = 1; step <= steps; step++) {
					elapsed += GameCanvas.pathData[segStart + step * 3] & 255;
					if (this.cursorY <= elapsed)
						break;
				}
				// The segment advances only when the cursor lands exactly on the end of the last
				// step. Then cursorY restarts at 0 on the next segment.
				if (step == steps && this.cursorY == elapsed) {
					this.cursorY = 0;
					this.bulletCount++;
				}
				// Path offsets are shifted by 8 bits into the position scale, the same scale that
				// dist undoes with >> 8 below.
				dx = GameCanvas.pathData[segStart + step * 3 - 2] << 8;
				dy = GameCanvas.pathData[segStart + step * 3 - 1] << 8;
				if (GameData.flipSlot[this.kind] > -1 && this.kind != 23 && this.index != GameCanvas.playerIndex) {
					if ((this.params[GameData.flipSlot[this.kind] + 1] & 1) != 0 && this.kind != 46)
						dx = -dx;
					if ((this.params[GameData.flipSlot[this.kind] + 1] & 2) != 0 && this.kind != 46)
						dy = -dy;
				}
				// This adds the parent's movement since parentLastX/Y were last stored, so those
				// must hold the parent's position before the first call.
				if (followParent) {
					dx += this.parent.x - this.parentLastX;
					dy += this.parent.y - this.parentLastY;
					this.parentLastX = this.parent.x;
					this.parentLastY = this.parent.y;
				}
				//steer toward the player while keeping the speed
				if ((this.kind == 8 || this.kind == 54 || this.kind == 10 && nextFrame == 0) && this.params[10] > 0) {
					int speed = Math.abs(dx) + Math.abs(dy);
					int pull = this.params[10];
					int toX = GameCanvas.player.x - this.x;//distance
					int toY = GameCanvas.player.y - this.y;//distance
					int dist = Math.abs(toX) + Math.abs(toY) >> 8;
					if (dist != 0) {
						int newX = dx + pull * toX / dist;
						int newY = dy + pull * toY / dist;
						int len = Math.abs(newX) + Math.abs(newY);
						if (len != 0) {
							dx = newX * speed / len;
							dy = newY * speed / len;
						}
					}
				}
				this.x += dx;
				this.y += dy;
				// fireCooldown counts ticks over the whole path and never resets per segment. The
				// first trigger byte equal to it starts braking and clears the hit and velocity
				// state.
				short trigStart = GameCanvas.triggerIndex[this.channelUntil];
				int trigCount = this.channelUntil == GameCanvas.recordCount - 1 ? GameCanvas.triggerData.length - trigStart : GameCanvas.triggerIndex[this.channelUntil + 1] - trigStart;
				for (int t = 0; t < trigCount; t++) {
					if (this.fireCooldown == (GameCanvas.triggerData[trigStart + t] & 255)) {
						this.braking = true;
						this.hitTarget = -1;
						this.hitTimer = 0;
						this.velX = 0;
						this.velY = 0;
						break;
					}
				}
			} else {
				// When the segments run out, chasing stops pickFrame from choosing a facing frame
				// below.
				this.chasing = true;
			}
		}
		this.syncPosition(true);

		if (this.kind != 11 && this.index != GameCanvas.playerIndex && this.kind != 41)
			this.advanceAnimation(2560, false);

		// kind 8/54 frames 7 and 8, and 10 and 11, are paired. The frame is chosen by the sign of
		// dx.
		if (((this.kind == 8 || this.kind == 54) && nextFrame >= 7) || this.kind == 24 && nextFrame == 6) {
			if ((this.kind == 8 || this.kind == 54) && dx >= 0 && (nextFrame == 8 || nextFrame == 11))
				nextFrame--;
			if ((this.kind == 8 || this.kind == 54) && dx < 0 && (nextFrame == 7 || nextFrame == 10))
				nextFrame++;
		} else if ((this.kind == 8 || this.kind == 54 || this.kind == 24) && !this.chasing && (dx != 0 || dy != 0))
			nextFrame = pickFrame(dx, dy, this.kind != 8 && this.kind != 54, this.kind == 13 ? 1 : 0);
		else if (this.kind == 10 && nextFrame == 0) {
			// kind 10 keeps a new facing frame from showing until tick has run down from 5, which
			// damps flicker.
			if ((nextFrame = pickFrame(dx, dy, false, 1)) != this.frame && this.tick <= 0)
				this.tick = 5;
			this.tick--;
			if (this.tick > 0)
				nextFrame = this.frame;
		}

		return nextFrame;
	}
	private void alertNearby(int mode) {
		for (int i = GameCanvas.firstActor; i < GameCanvas.actors.length; i++)
			if ((GameCanvas.actors[i].attrFlags & 0xff00) != 0)
				GameCanvas.actors[i].dead = true;
		// Filter 626 limits the damage to enabled, hittable, alive (or saved-health) actors at or
		// below the player's animIndex3.
		forEachMatch(626, 2, mode);
	}
	private void adjustLevel(int mode) {
		// Losses clamp the level at 0 and always cost a life. droppedItem must exist whenever a
		// level is lost. It is launched on fast-flight path 1001 in a random diagonal.
		if (mode < 0) {
			if (globalCounter > 0) {
				globalCounter += mode;
				if (globalCounter < 0)
					globalCounter = 0;
				GameCanvas.player.spawnEffect(150994944);
				droppedItem.resetFrame(1001);
				droppedItem.variant = GameCanvas.random.nextInt() & 3;
			}
			GameCanvas.lives--;
		} else if (mode > 0) {
			if (globalCounter < 3) {
				globalCounter++;
				GameCanvas.player.spawnEffect(2097152);
			} else {
				this.recordStat(2);
				GameCanvas.player.spawnEffect(2162688);
			}
		}
		GameCanvas.player.animFrame = GameData.levelFrames[GameCanvas.charIndex][globalCounter];
	}
	private static boolean boxesOverlap(int a, int b) {
		// The comparisons are strict, so boxes that only touch edges still count as overlapping.
		if (GameCanvas.actors[a].x + GameCanvas.actors[a].hitbox[0] > GameCanvas.actors[b].x + GameCanvas.actors[b].hitbox[2])
			return false;
		if (GameCanvas.actors[a].x + GameCanvas.actors[a].hitbox[2] < GameCanvas.actors[b].x + GameCanvas.actors[b].hitbox[0])
			return false;
		if (GameCanvas.actors[a].y + GameCanvas.actors[a].hitbox[1] > GameCanvas.actors[b].y + GameCanvas.actors[b].hitbox[3])
			return false;
		if (GameCanvas.actors[a].y + GameCanvas.actors[a].hitbox[3] < GameCanvas.actors[b].y + GameCanvas.actors[b].hitbox[1])
			return false;
		return true;
	}
	final void updateDrawRect() {
		if (hitbox == null) {
			hitbox = new int[4];
		}
		// Bounds refresh only while frameTimeLeft is non-negative. Otherwise the previous hitbox
		// stays.
		if (this.frameTimeLeft >= 0)
			GameCanvas.sprites[this.kind].getBounds(hitbox, this.frame, this.frameId, 0, 0, this.direction, 0, 0);
	}

	// Picks a frame for the given movement; mirrored frames set the flip bit of direction.
	private int pickFrame(int dx, int dy, boolean isEnemy, int offset) {
		int fIndex = 0;
		int absDx = Math.abs(dx);
		int absDy = Math.abs(dy);
		variant = 0;
		if (dx > 0)
			variant |= 1;
		if (dy > 0)
			variant |= 2;
		// Bits 1 and 2 mark +x and +y. Enemies add 4 or 8 when one axis is over twice the other.
		// Others add 0x10 or 0x80 above a 4:1 ratio, otherwise 0x40 or 0x20. For example, dx=512,
		// dy=-100 (non-enemy) gives 0x81, which is frame 3.
		if (isEnemy) {
			if (absDx > 2 * absDy)
				variant |= 4;
			else if (absDy > 2 * absDx)
				variant |= 8;
		} else if (absDy > 4 * absDx)
			variant |= 0x10;
		else if (absDx > 4 * absDy)
			variant |= 0x80;
		else if (absDx > absDy)
			variant |= 0x40;
		else
			variant |= 0x20;
		switch (variant) {
			case 0:
				fIndex = 7; break;
			case 1:
				fIndex = 1; break;
			case 2:
				fIndex = 5; break;
			case 3:
				fIndex = 3; break;
			case 4:
			case 6:
				fIndex = 6; break;
			case 5:
			case 7:
				fIndex = 2; break;
			case 8:
			case 9:
				fIndex = 0; break;
			case 10:
			case 11:
				fIndex = 4; break;
			case 16:
			case 17:
				fIndex = 0; break;
			case 18:
			case 19:
				fIndex = 6; break;
			case 32:
				fIndex = 11; break;
			case 33:
				fIndex = 1; break;
			case 34:
				fIndex = 7; break;
			case 35:
				fIndex = 5; break;
			case 64:
				fIndex = 10; break;
			case 65:
				fIndex = 2; break;
			case 66:
				fIndex = 8; break;
			case 67:
				fIndex = 4; break;
			case 128:
			case 130:
				fIndex = 9; break;
			case 129:
			case 131:
				fIndex = 3; break;
			default:
				break;
		}
		// variant ends up holding the unmirrored frame index and no longer the direction bits.
		variant = fIndex;
		// High frames are mirrored onto low ones. Enemy 5-7 become 3-1 and others 7-11 become 5-1,
		// and the flip bit is set. Nothing here clears that bit.
		if (isEnemy && fIndex > 4) {
			fIndex = 8 - fIndex;
			direction |= 1;
		} else if (!isEnemy && fIndex > 6) {
			fIndex = 12 - fIndex;
			direction |= 1;
		}
		return fIndex + offset;
	}
	public static boolean setKey(int mode) {
		return ((GameCanvas.keyState & mode) != 0);
	}
	public final int applyInput(boolean protect) {
		int index = 0;
		int leftKeys = 37380;
		int rightKeys = 149512;
		// Up wins over down and left over right. Holding the second key mask gives the full step,
		// otherwise 70%, so a step of 1000 becomes 700.
		if (setKey(3585)) {
			if (setKey(1025)) {
				this.y -= GameData.stepSizes[GameCanvas.charIndex];
				index = 13;
			} else
				this.y -= GameData.stepSizes[GameCanvas.charIndex] * 7 / 10;
		} else if (setKey(229378)) {
			if (setKey(65538))
				this.y += GameData.stepSizes[GameCanvas.charIndex];
			else
				this.y += GameData.stepSizes[GameCanvas.charIndex] * 7 / 10;
		}
		if (setKey(leftKeys)) {
			index = 1;
			if (GameCanvas.temperatures >= 7)
				index = 3;
			if (setKey(4100))
				this.x -= GameData.stepSizes[GameCanvas.charIndex];
			else
				this.x -= GameData.stepSizes[GameCanvas.charIndex] * 7 / 10;
		} else if (setKey(rightKeys)) {
			index = 2;
			if (GameCanvas.temperatures >= 7)
				index = 4;
			if (setKey(16392))
				this.x += GameData.stepSizes[GameCanvas.charIndex];
			else
				this.x += GameData.stepSizes[GameCanvas.charIndex] * 7 / 10;
		}
		if (setKey(512))
			index = 14;
		else if (setKey(2048))
			index = 15;
		return index;
	}
	// Pushes the actor back inside the play field; edgeHits records the edges touched.
	private void clampToBounds() {
		edgeHits = 0;
		int x2 = 0;
		int y2 = 0;
		// The field is 61440 wide and 81920 high, with 6400 extra kept clear at the bottom. The +1
		// leaves the hitbox one unit inside the edge.
		if (this.x + hitbox[2] > 61440) {
			edgeHits |= 4;
			x2 = this.x + hitbox[2] - 61440 + 1;
		} else if (this.x + hitbox[0] < 0) {
			edgeHits |= 1;
			x2 = this.x + hitbox[0];
		}
		if (this.y + hitbox[3] + 6400 > 81920) {
			edgeHits |= 8;
			y2 = this.y + hitbox[3] + 6400 - (81920) + 1;
		} else if (this.y + hitbox[1] < 0) {
			edgeHits |= 2;
			y2 = this.y + hitbox[1];
		}
		this.x -= x2;
		this.y -= y2;
		syncPosition(true);
	}
	private boolean isBlocked(int x, int y, int mode) {
		boolean blocked = false;
		if (mode != 0) {//range mode
			// Probes sit 2048 to each side. Left is checked before right and up before down, so
			// only one of each pair can steer. Mode 1 turns variant away from the wall.
			if (GameCanvas.isSolidTile(x - 2048, y)) {
				if (mode == 1)
					this.variant |= 1;
				blocked = true;
			} else if (GameCanvas.isSolidTile(x + 2048, y)) {
				if (mode == 1)
					this.variant &= 2;
				blocked = true;
			}
			if (GameCanvas.isSolidTile(x, y - 2048)) {
				if (mode == 1)
					this.variant |= 2;
				blocked = true;
			} else if (GameCanvas.isSolidTile(x, y + 2048)) {
				if (mode == 1)
					this.variant &= 1;
				blocked = true;
			}
		} else {//hitbox mode
			if (GameCanvas.isSolidTile(x + hitbox[0], y + hitbox[1]))
				blocked = true;
			if (GameCanvas.isSolidTile(x + hitbox[2], y + hitbox[1]))
				blocked = true;
			if (GameCanvas.isSolidTile(x + hitbox[0], y + hitbox[3]))
				blocked = true;
			if (GameCanvas.isSolidTile(x + hitbox[2], y + hitbox[3]))
				blocked = true;
		}
		return blocked;
	}
	private void findClearX(int mode) {
		int next = 0;
		// Offsets grow by 4096 per try, up to 15 tries. At each distance right is tried before
		// left. If nothing is clear, x2 is left unchanged.
		while (++next <= 15) {//try right, then left, moving further out
			int testX;
			if ((testX = this.x2 + (next << 12)) < GameCanvas.mapPxW && !isBlocked(testX, this.y2, mode)) {
				this.x2 = testX;
				syncPosition(false);
				return;
			} else if ((testX = this.x2 - (next << 12)) > 0 && !isBlocked(testX, this.y2, mode)) {
				this.x2 = testX;
				syncPosition(false);
				break;
			}
		}
	}
	private void flipLatch() {
		if (this.latch) {
			this.latch = false;
		} else {
			// A running animation is moved into latch. The next call clears latch.
			if (this.animating) {
				this.latch = true;
				this.animating = false;
			}
		}
	}
	private int aimAtTarget(int speed, int target) {
		int xx;
		int yy;
		xx = GameCanvas.actors[target].x - this.x;
		yy = GameCanvas.actors[target].y - this.y;
		// The distance is Manhattan, so |velX|+|velY| is roughly speed. A target at the same point
		// gets a straight +y velocity.
		int distance = Math.abs(xx) + Math.abs(yy);
		if (distance != 0) {
			this.velX = speed * xx / distance;
			this.velY = speed * yy / distance;
		} else {
			this.velX = 0;
			this.velY = speed;
		}
		return distance;
	}
	private static void resetSessionState() {
		starCount = 0;
		starTotal = 0;
		hintMove = true;
		hintFire = true;
		hintItem = true;
		hintPower = true;
		hintShield = true;
		hintBomb = true;
		hintBoss = true;
		eventIndex = 0;
		eventId = -1;
		eventTarget = -1;
		eventX = -1;
		eventY = -1;
		eventDelay = 31;
		eventRunning = false;
		eventDone = false;
		eventActor = -1;
	}
	public static void resetGame2() {
		openChoice = false;
		useAI2 = false;
		autoClimb = false;
		tickCount = 0;
		frameCount = 0;
		showLoop = false;
		resetSessionState();
		opening = false;
		paused = false;
		// globalCounter is not reset here, so the player's frame follows the level that is kept.
		GameCanvas.player.animFrame = GameData.levelFrames[GameCanvas.charIndex][globalCounter];
		GameCanvas.player.moveSpeed = GameData.baseSpeeds[GameCanvas.charIndex];
		animIndex = 1 + (GameCanvas.charIndex << 2);
		GameCanvas.player.hitTarget = 0;
		GameCanvas.player.hitTimer = 0;
		cooldown3 = 0;
		timeLeft = 300;
		eventsEnabled = true;
		waveKills = 0;
		waveSpawns = 0;
		waveActive = false;
		waveX = 0;
		waveY = 0;
		waveTimer = 0;
		cachedActor = null;
		droppedItem = null;
		gridSize = 4;
		colorIndex = 0;
		hideActor = false;
		waveIndex = 0;
		GameCanvas.roundScore = 0;
		GameCanvas.roundKills = 0;
		musicPlaying = false;
		resetStage();
		GameCanvas.roundItems = 0;
		GameCanvas.roundCoins = 0;
		GameCanvas.roundShots = 0;
		GameCanvas.roundHits = 0;
		GameCanvas.roundMisses = 0;
		GameCanvas.roundCombo = 0;
		GameCanvas.roundBonus = 0;
	}
	// Cheap distance estimate from (x2, y2) to the target point.
	private int approxDistance(int targetX, int targetY) {
		int d1 = targetX - x2;
		int d2 = targetY - y2;
		if (d1 < 0)
			d1 = -d1;
		if (d2 < 0)
			d2 = -d2;
		if (d2 >= d1) {
			if (d2 == 0)
				return 0;
			// This is the larger axis plus about 0.43*minor²/major. For example, 300,400 gives
			// 400+96=496, against a true distance of 500.
			return d2 + (d1 * d1 * 110 / d2 >> 8);
		} else {
			if (d1 == 0)
				return 0;
			return d1 + (d2 * d2 * 110 / d1 >> 8);
		}
	}
	private void setVelocityToward(int targetX, int targetY) {
		int dy = targetY - y2;
		int dx = targetX - x2;
		int distance = approxDistance(targetX, targetY);
		if (distance == 0) {
			speedX = speedY = 0;
			return;
		}
		// A target within maxSpeed is reached in one step. A farther target is approached at
		// maxSpeed. velocitySet is set only when there is movement.
		if (distance <= maxSpeed) {
			speedX = dx;
			speedY = dy;
		} else {
			speedX = dx * maxSpeed / distance;
			speedY = dy * maxSpeed / distance;
		}
		velocitySet = true;
	}
	// Applies the action bits to every active actor that passes the filter bits.
	private void forEachMatch(int filter, int action, int action2) {
		int from = GameCanvas.enemyCount;
		// Filter bit 1 widens the scan end from gameMode to drawCount. cachedActor is left
		// pointing at the last actor visited.
		int to = (filter & 1) != 0 ? GameCanvas.drawCount : GameCanvas.gameMode;
		for (int i = from; i < to; i++) {
			cachedActor = GameCanvas.actors[GameCanvas.activeIndexList[i]];
			if ((filter & 4) != 0 && cachedActor.animIndex3 != animIndex3)
				continue;
			if ((filter & 8L) != 0 && cachedActor.animIndex3 != GameCanvas.player.animIndex3)
				continue;
			if ((filter & 16) != 0 && cachedActor.animIndex3 > GameCanvas.player.animIndex3)
				continue;
			if ((filter & 32) != 0 && cachedActor.health <= 0 && cachedActor.savedHealth <= 0) {
				continue;
			}
			if ((filter & 64) != 0 && !cachedActor.hittable && !(index == GameCanvas.playerIndex && (cachedActor.kind == 8 || cachedActor.kind == 54)))
				continue;
			if ((filter & 256) != 0 && cachedActor.index == index)
				continue;
			if ((filter & 512) != 0 && !cachedActor.enabled)
				continue;
			if ((filter & 128) != 0 && !boxesOverlap(index, GameCanvas.activeIndexList[i])) {
				continue;
			}
			if ((filter & 1024) != 0) {
				boolean p1 = cachedActor.y < y - 5120;
				boolean p2 = cachedActor.x - this.x < 15360;
				boolean p3 = cachedActor.x - this.x > -15360;
				if (!(p1 && p2 && p3)) {
					continue;
				}
			}
			if ((action & 2) != 0) {
				cachedActor.takeDamage(action2);
			}
			if ((action & 4) != 0 && !animating) {
				if (cooldown3 == 0) {
					takeDamage(40);
					adjustLevel(-2);
				} else if (cooldown3 == 100)
					for (int k = GameCanvas.firstActor; k < GameCanvas.actors.length; k++)
						if (GameCanvas.actors[k].attrFlags == 21) {
							GameCanvas.actors[k].dead = true;
							cooldown3 = 10;
							// This return ends the whole scan, as does action bit 16, which adopts
							// the first match as parent.
							return;
						}
			}
			if ((action & 8) != 0)
				braking = true;
			if ((action & 16) != 0) {
				parent = cachedActor;
				return;
			}
			if ((action & 64) != 0)
				animating = true;
		}
	}

}
