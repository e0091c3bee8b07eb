public final class Actor {

    private static int[] bankAddrsA = {0x2A0000, 0x2B0000, 0x2C0000, 0x2D0000, 0x2E0000};
    private static int[] bankAddrsB = {0x2F0000, 0x300000, 0x310000, 0x320000, 0x330000};
    private static int[][] spawnPoints = {{0x3C00, 0x3200}, {0x3C00, 0x9600}, {0x3C00, 0xFA00}, {0xB400, 0x3200}, {0xB400, 0x9600}, {0xB400, 0xFA00}};

    public int frameIndex2;
    public int variant;
    public int action = -1;
    private int subState;
    private boolean visible = true;
    public boolean finished;
    public boolean active;
    public boolean bonusFlag;
    public int posX;
    public int posY;
    public int posX2;
    public int posY2;
    public int[] frameSequence;
    public int[] hitbox = new int[4];
    public int[] config;
    public Actor parent;
    public boolean dead2;
    public boolean attacking;
    public boolean initialized;
    public boolean active3;
    public boolean braking;
    public boolean animating;
    public boolean facingLeft;
    public int health;
    public int spawnVariant = -1;
    public int actionIndex = -1;
    public int tick;
    private int prevX;
    private int prevY;
    public static int frameCounter2;
    public static int keyState;
    public static int bonusCount;
    public static int savedGlobalCounter;
    public static boolean paused;
    public static int cameraX;
    public static int coins;
    public static int level;
    public static int globalCounter;
    private static boolean deathPending;
    private static int cooldown3;
    public static int cooldown;
    public static Actor cachedActor;
    private static boolean frozen;
    private static int hideTime;
    public static boolean attackOn = false;
    public static int cameraLimit;
    private static int lastEvent;
    private static boolean chargeFlag = false;
    private static boolean dialogOpen = false;
    public static Actor[] activeEnemies = new Actor[5];
    public static Actor[] activeActors = new Actor[5];
    private static boolean debugOn;
    private static boolean armed;
    public static boolean fastMode;
    private static boolean cleared;
    private static int anchorX2;
    private static int anchorY;
    private static int baseSpeed;
    private static int anchorLane;
    public static boolean bgmEnabled = false;
    private static byte[] byteBuffer;
    private static int routeIndex;
    private static int routeDelay;
    private static boolean[] flags;
    private static boolean[] routeStarted;
    private static int[] routeLastFrame;
    static boolean routeFinished;
    private static byte[] animData;
    private static byte[] animTableK;
    public static Actor lastSpawned;
    int actionTimer = -1;
    int attackCount;
    private int bulletCount;
    private int cursorY;
    private int fireCooldown;
    private boolean chasing;
    private static boolean bonusLocked;
    Actor[] children;

    /**
     * Runs once per frame for every actor, but only the actor held in Game.player gets past the
     * second check. The shared cooldown3 countdown still ticks for any caller while it is in
     * 1..10.
     */
    private void updatePlayer() {
        if (cooldown3 > 0 && cooldown3 <= 10) {
            cooldown3--;
        }
        if (Game.player != this) {
            return;
        }
        if (Game.suspended) {
            return;
        }
        // cooldown counts up to 300 and then stops. Command 13 goes out exactly once, on the frame
        // it reaches 299. The value 300 is also what lets the 256 key spawn below fire again.
        if (cooldown < 300 && ++cooldown == 299) {
            Game.sendCommand(13);
        }
        if (cameraLimit > 0) {
            cameraLimit--;
            spawnObject(2293760);
            lastSpawned.prevX = lastSpawned.posX2 = Game.randomBetween(10240, 51200);
            // Ten spawns rise from the bottom to the top, one per frame. With cameraLimit 9 after
            // the decrement, y = 81920 - 1*81920/10 = 73728. At 0 it is y = 0.
            lastSpawned.prevY = lastSpawned.posY2 = 81920 - (10 - cameraLimit) * 81920 / 10;
            lastSpawned.syncPosition(true);
        }
        int nextAction = 0;
        if (active3) {
            if (initialized) {
                if (dead2) {
                    nextAction = 0;
                    if (tick <= 0) {
                        // slide towards the exit spot before leaving
                        boolean settled = true;
                        // The target window is 29952 < x < 32000 and 39936 < y < 41984. That
                        // window is 2047 wide, more than the 1536 step, so the loop can never jump
                        // over it and always settles.
                        if (posX2 <= 29952) {
                            posX2 += 1536;
                            settled = false;
                        } else if (posX2 >= 32000) {
                            posX2 -= 1536;
                            settled = false;
                        }
                        if (posY2 >= 41984) {
                            posY2 -= 1536;
                            settled = false;
                        } else if (posY2 <= 39936) {
                            posY2 += 1536;
                            settled = false;
                        }
                        if (settled) {
                            tick = 1;
                        }
                    } else {
                        nextAction = 8;
                        // The actor holds for the first 17 frames, then climbs at twice the
                        // vertical speed.
                        if (tick++ > 16) {
                            posY2 -= Tables.verticalSpeeds[Game.speedLevel] << 1;
                        }
                        // Once the bottom edge plus 5120 is above y = 0, the level ends. tick goes
                        // back to 0 so the exit sequence starts fresh next time.
                        if (posY2 + hitbox[3] + 5120 < 0) {
                            tick = 0;
                            Game.gameState = 6;
                            if (Game.checkProgress()) {
                                Game.pendingScreen = Game.pickScreen(false);
                                Game.resumePending = false;
                                Game.saveData[179] = 1;
                            }
                            Game.clearLevel();
                            Game.setLoading(true);
                            Game.reloadLevel();
                        }
                    }
                    if (Game.exitFrames <= 5) {
                        Game.exitFrames++;
                    }
                } else {
                    if (posX2 <= 30208) {
                        posX2 += Tables.horizontalSpeeds[Game.speedLevel];
                        nextAction = 2;
                    }
                    if (posX2 >= 31744) {
                        posX2 -= Tables.horizontalSpeeds[Game.speedLevel];
                        nextAction = 1;
                    }
                    posY2 += Tables.verticalSpeeds[Game.speedLevel];
                    // Clamp so the bottom edge stays 6400 above the 81920 floor.
                    if (posY2 + hitbox[3] + 6400 > 81920) {
                        posY2 = 81920 - hitbox[3] - 6400;
                    }
                }
                setAction(nextAction);
                return;
            }
            // Entry sequence. Ticks 1..29 lift the actor 1412 per frame (29*1412 = 41 948 in
            // total). Ticks 30..57 wait, ending early only when the level's flag is set. Tick 58
            // always finishes entry.
            health = Tables.defaults[5];
            tick++;
            if (tick < 30) {
                posY2 -= 1412;
                setAction(6);
                return;
            }
            if (tick < 58) {
                // chainParams holds 9 values per level. Index 1 of the row decides whether the
                // player stays in the scripted mode after entry.
                if (Game.chainParams[level * 9 + 2 - 1] != 0) {
                    initialized = true;
                }
            } else {
                initialized = true;
                if (Game.chainParams[level * 9 + 2 - 1] == 0) {
                    active3 = false;
                }
                tick = -1;
            }
        }
        boolean autoFiring = Game.autoFire & !bgmEnabled;
        if (health > 0) {
            nextAction = pickAction(true);
            if (!initialized) {
                nextAction = 6;
            }
            if (!attackOn) {
                if (Game.keyDown(8208)) {
                    if (!autoFiring) {
                        if (!debugOn) {
                            actionTimer = 0;
                        }
                        debugOn = true;
                    }
                } else if (wasPressed(256) && cooldown == 300) {
                    spawnObject(2228224);
                    cooldown = 0;
                    Game.overlayState = 6;
                    cameraLimit = 10;
                }
            }
        }
        if (attacking) {
            nextAction = 5;
            setAction(5);
            if (action == 5) {
                if (Game.lives < 0) {
                    Game.bucketCounts = false;
                }
                if (subState == 0) {
                    Game.sendCommand(7);
                    cooldown = 300;
                    Game.overlayState = 6;
                    Game.mapOffsetX = 0;
                    Game.mapOffsetY = 0;
                    cooldown3 = 0;
                } else if (subState == 1) {
                    spawnObject(1900544);
                } else if (finished) {
                    attacking = false;
                    initialized = false;
                    active3 = true;
                    cooldown = 300;
                    tick = 0;
                    posY2 = 102400;
                    posX2 = 30720;
                    debugOn = false;
                    if (Game.lives < 0) {
                        Game.sendCommand(6);
                        Game.continues--;
                        Game.lives = 2;
                        Game.reloadLevel();
                        Game.gameState = 6;
                        Game.clearLevel();
                        Game.pendingScreen = Game.pickScreen(false);
                        Game.setLoading(true);
                        health = -1;
                        return;
                    }
                    spawnObject(2228224);
                    cameraLimit = 10;
                    return;
                }
            }
        }
        setAction(nextAction);
        // This condition is the same as initialized || tick >= 30, so controls stay off during the
        // rising part of entry.
        if (initialized || !initialized && tick >= 30) {
            applyControls();
        }
        if (collidesAt(posX, posY, 0)) {
            if (!attacking && !paused && !active3) {
                damage(40);
                knockBack(-2);
            }
            if (paused || active3 && !initialized) {
                resolveCollision(0);
            }
        }
        prevX = posX2;
        prevY = posY2;
        syncPosition(true);
        if (health > 0) {
            // Both automatic and held firing run only on every 4th frame.
            boolean fireFrame = Game.frameCount % 4 == 0;
            if ((autoFiring || debugOn) && !attackOn && fireFrame) {
                fire(globalCounter + hideTime, false);
            }
            if (!autoFiring && fireFrame && attackCount == 0 && wasPressed(8208)) {
                actionTimer = 0;
                fire(globalCounter + hideTime, false);
            }
            if (attackCount == 0) {
                frozen = true;
                debugOn = false;
            } else {
                frozen = false;
            }
            if (!attacking && !paused && !active3) {
                checkContacts(197, 6, 10);
            }
            if (Game.mapOffsetY > 0 && !attackOn) {
                if (Game.mapOffsetY % 32 == 0) {
                    // spawnVariant is borrowed so fire() uses variant 1. It must be restored
                    // before anything else reads it.
                    int savedVariant = spawnVariant;
                    spawnVariant = 1;
                    fire(22, true);
                    spawnVariant = savedVariant;
                }
                Game.mapOffsetY--;
            }
            if (!attackOn && Game.powerLevel >= 3 && Game.keyDown(262144) && lastEvent == 0) {
                lastEvent = 16;
            }
            // Precedence groups this as (!attackOn && lastEvent == 12) || lastEvent == 16. The
            // first shot at 16 therefore fires even while attackOn is set.
            if (!attackOn && lastEvent == 12 || lastEvent == 16) {
                int savedVariant = spawnVariant;
                spawnVariant = 95;
                fire(22, true);
                spawnVariant = savedVariant;
                // lastEvent is only set to 16 here, and it counts down 16, 15, 14, 13, 12. That
                // gives two shots four frames apart. The second one spends the power.
                if (lastEvent == 12) {
                    Game.powerLevel = 0;
                    Game.powerCharge = 0;
                }
                Game.sendCommand(15);
            }
            if (lastEvent > 0) {
                lastEvent--;
            }
        }
        // push a copy of the current pose onto the trail history
        Actor trail = new Actor();
        trail.frameIndex2 = 52;
        trail.setAction(action);
        trail.subState = subState;
        trail.posX = posX;
        trail.posY = posY;
        for (int k = children.length - 1; k > 0; k--) {
            children[k] = children[k - 1];
        }
        children[0] = trail;
    }

    /**
     * chainPositions stores an x, y pair per level, and an x of -1 marks the end of the chain. The
     * actor advances to the next level once it is within chainParams[level*9] << 8 of the next
     * point. Flag 5 widens that distance five times.
     */
    public final void moveAlongRoute() {
        if (Game.overlayState >= 0) return;
        int next = level + 1;
        if (Game.chainPositions[next << 1] != -1 && approxDistance(Game.chainPositions[next << 1], Game.chainPositions[(next << 1) + 1]) < (((int)Game.chainParams[level * 9]) << 8) * (Game.isFlagSet(5) ? 5 : 1)) {
            if ((Game.chainParams[next * 9 + 9 - 1] & 1) != 0 && (Game.levelIndex == 0 && globalCounter <= 1 || Game.levelIndex == 1 && globalCounter == 0)) {
                deathPending = true;
            }
            bgmEnabled = (Game.chainParams[next * 9 + 9 - 1] & 16) != 0;
            if (!armed) {
                level = next;
                next = level + 1;
                posX = Game.chainPositions[level << 1];
                posY = Game.chainPositions[(level << 1) + 1];
                syncPosition(false);
                baseSpeed = ((int)Game.chainParams[level * 9]) << 8;
                if (Game.chainPositions[next << 1] != -1) {
                    setVelocityToward(Game.chainPositions[next << 1], Game.chainPositions[(next << 1) + 1]);
                }
                if (Game.chainParams[level * 9 + 3 - 1] != 0 && Game.chainParams[level * 9 + 5 - 1] == -1 && !cleared) {
                    armed = true;
                    fastMode = false;
                    if (Game.chainPositions[next << 1] != -1 && Game.chainPositions[next << 1] == Game.chainPositions[level << 1]) {
                        anchorX2 = posX;
                        // Rounds down to a multiple of 4096. For example, posY 10000 becomes
                        // 50960, which becomes 12*4096 = 49152.
                        anchorY = (posY + 40960) >> 12 << 12;
                        facingLeft = true;
                    } else if (Game.chainPositions[next << 1] != -1 && Game.chainPositions[(next << 1) + 1] == Game.chainPositions[(level << 1) + 1]) {
                        anchorY = posY;
                        anchorX2 = (posX + 30976) >> 12 << 12;
                        facingLeft = false;
                    }
                    // anchorLane remembers where the loop starts. When the actor runs out of lane
                    // with the level unfinished, it returns here.
                    anchorLane = level;
                } else if (Game.chainParams[level * 9 + 4 - 1] != 0) {
                    // Snapshot of route and counters, restored from these static fields later.
                    frameCounter2 = level;
                    keyState = cameraX;
                    bonusCount = coins;
                    savedGlobalCounter = globalCounter;
                    Game.flashTimer = Game.maxValue;
                }
                if (!Game.player.dead2 && Game.player.initialized) {
                    Game.player.active3 = Game.chainParams[level * 9 + 2 - 1] != 0;
                }
            } else {
                // While armed, reaching the next point either continues forward, when the level is
                // cleared or its index-4 value is nonzero, or wraps back to anchorLane.
                level = next;
                if (cleared || Game.chainParams[level * 9 + 5 - 1] != 0) {
                    posX = Game.chainPositions[level << 1];
                    posY = Game.chainPositions[(level << 1) + 1];
                    syncPosition(false);
                    if (cleared) {
                        fastMode = false;
                        armed = false;
                        cleared = false;
                    }
                } else {
                    if (facingLeft) {
                        // The offset is ((posY >> 8) % 16 - 16) << 8, which for non-negative posY
                        // lies in -4096..-256. For example, posY 5000 gives 19 % 16 = 3, then -13,
                        // then -3328.
                        posY = anchorY + ((((posY >> 8) % 16) - 16) << 8);
                    } else {
                        posX = anchorX2 + ((((posX >> 8) % 16) - 16) << 8);
                    }
                    fastMode = true;
                    level = anchorLane;
                }
                baseSpeed = ((int)Game.chainParams[level * 9]) << 8;
                next = level + 1;
                if (Game.chainPositions[next << 1] != -1) {
                    setVelocityToward(Game.chainPositions[next << 1], Game.chainPositions[(next << 1) + 1]);
                }
            }
        }
        // The fivefold speed from flag 5 is skipped for the single frame after bonusLocked was
        // set.
        int stepX = cameraX * (!Game.isFlagSet(5) || bonusLocked ? 1 : 5);
        int stepY = coins * (!Game.isFlagSet(5) || bonusLocked ? 1 : 5);
        if (bonusLocked) {
            bonusLocked = false;
        }
        posX += stepX;
        posY += stepY;
        // The camera trails the actor by the same 30976, 40960 offset that anchors use above.
        Game.cameraX2 = posX - 30976;
        Game.animTick2 = posY - 40960;
    }

    /**
     * Each route entry takes 4 bytes, so every per-entry array has length / 4 slots.
     */
    public final void loadRoute() {
        byte blobIndex = (byte) config[3];
        byteBuffer = Game.blobTable[blobIndex];
        flags = new boolean[byteBuffer.length / 4];
        routeStarted = new boolean[byteBuffer.length / 4];
        routeLastFrame = new int[byteBuffer.length / 4];
    }

    public static void releaseRoute() {
        byteBuffer = null;
        flags = null;
        routeStarted = null;
        routeLastFrame = null;
        routeIndex = 0;
        routeDelay = 0;
        routeFinished = false;
    }

    /**
     * Byte 0 of an entry holds flags: 2 teleports first, 4 keeps the current action, 1 marks the
     * actor dead2 at the end. A high nibble of 16 skips the entry. Byte 1 is the start delay, byte
     * 2 the actor slot, byte 3 the action index.
     */
    public static void updateRoutes() {
        routeFinished = true;

        for (int offset = 0; offset < byteBuffer.length; offset += 4) {
            int entry = offset / 4;
            if ((byteBuffer[offset] & 240) != 16 && !flags[entry]) {

                cachedActor = null;
                int slotId = byteBuffer[offset + 2] & 0xFF;
                int index;
                // Only the first Game.firstActor actors are searched by slot. If none matches, a
                // linked actor is spawned, unless bit 1 of its entityFlags says not to.
                for (index = 0; index < Game.firstActor; ++index) {
                    if (Game.actors[index].slot == slotId) {
                        cachedActor = Game.actors[index];
                        break;
                    }
                }

                if (cachedActor == null) {
                    if ((Game.entityFlags[byteBuffer[offset + 2] & 0xFF] & 1) != 0) {
                        continue;
                    }

                    index = Game.spawnLinked(byteBuffer[offset + 2] & 0xFF, 0);
                    cachedActor = Game.actors[index];
                }

                // Entries start strictly in order: an entry starts only once the previous one has
                // started or finished. routeDelay goes back to 0 on every start, so byte 1 counts
                // frames since the previous start.
                if (byteBuffer[offset + 1] == routeDelay && !routeStarted[entry] && !flags[entry]
                        && (entry == 0 || routeStarted[entry - 1] || flags[entry - 1])) {

                    if ((byteBuffer[offset] & 2) != 0) {
                        flags[entry + 1] = true;
                        if (Game.currentSlot == 5 && cachedActor.frameIndex2 == 41 && cachedActor.ownerId != Game.hitCount) {
                            cachedActor.posX2 = 61440;
                            cachedActor.posY2 = 81920;
                        } else {
                            cachedActor.posX2 = ((int) byteBuffer[offset + 4 + 2] << 9) + 30976;
                            cachedActor.posY2 = ((int) byteBuffer[offset + 4 + 3] << 9) + 40960;
                        }
                    }

                    // The actor's current action is kept so it can be restored when a non-killing
                    // entry ends.
                    routeLastFrame[entry] = cachedActor.actionIndex;
                    cachedActor.resetFrame(byteBuffer[offset + 3]);
                    routeStarted[entry] = true;
                    routeDelay = 0;
                    ++routeIndex;
                }

                if (!flags[entry] && !routeStarted[entry] && !cachedActor.blocking && (byteBuffer[offset] & 2) == 0) {
                    cachedActor.syncPosition(true);
                }

                if (routeStarted[entry]) {
                    int moveAction = cachedActor.moveAndAnimate(false);
                    if ((byteBuffer[offset] & 4) == 0) {
                        cachedActor.setAction(moveAction);
                    }

                    if (cachedActor.chasing) {
                        if ((byteBuffer[offset] & 1) != 0) {
                            cachedActor.dead2 = true;
                        } else {
                            cachedActor.resetFrame(routeLastFrame[entry]);
                        }

                        flags[entry] = true;
                        routeStarted[entry] = false;
                    }
                }

                // routeFinished stays true only if every entry that was looked at this frame is
                // flagged done.
                if (!flags[entry]) {
                    routeFinished = false;
                }
            }
        }

        if (routeFinished) {
            flags = null;
            routeStarted = null;
        }

        ++routeDelay;
    }

    /**
     * Clears the counters a route step uses, so each new action starts from zero.
     */
    private void resetFrame(int actionIndex) {
        cursorY = 0;
        bulletCount = 0;
        fireCooldown = 0;
        this.actionIndex = actionIndex;
        chasing = false;
    }

    public static void resetGame() {
        Game.player.active3 = true;
        Game.player.dead2 = true;
        Game.mapOffsetX = 0;
        Game.mapOffsetY = 0;
        cooldown3 = 0;
        Game.bucketCounts = false;
        Game.sendCommand(5);
    }
}
