/**
 * Positions are in 1/256 pixel, so pixel = value >> 8. Static fields are shared by every instance
 * and carry state between the update routines.
 */
public final class Actor {
    private static int[] lowEffectCodes = {2752512, 2818048, 2883584, 2949120, 3014656};
    private static int[] highEffectCodes = {3080192, 3145728, 3211264, 3276800, 3342336};
    /** Spawn positions (x, y) for the two carriers; indices 0-2 and 3-5 are the two columns. */
    private static int[][] spawnPoints = {{15360, 12800}, {15360, 38400}, {15360, 64000}, {46080, 12800}, {46080, 38400},
            {46080, 64000}};
    public int frameIndex2;
    public int kind;
    public int action = -1;
    private int frameIndex;
    public boolean finished;
    public boolean active;
    public int objectIndex;
    public int ownerId;
    public int posX;
    public int posY;
    public int[] frameSequence;
    public int[] config;
    public boolean dead;
    public boolean initialized;
    public boolean hidden;
    public boolean braking;
    public boolean animating;
    public boolean enabled;
    public int animIndex3 = -1;
    public int health;
    public int animFrame = -1;
    public int baseFrame = -1;
    public int state;
    public int tick;
    public int variant;
    private int delay;
    public int step;
    public static boolean paused;
    public static int cameraY;
    private static int savedPlayerX;
    private static int savedPlayerY;
    private static int behaviorMode = 4;
    private static int lastChainParam = -1;
    /**
     * These are per-tick speeds in the same fixed point: 1537 >> 8 = 6 px vertically and 1025 >> 8
     * = 4 px horizontally. updateChase2 overwrites them.
     */
    private static int egg_reel_vy = 1537;
    private static int egg_reel_late = 1025;
    private static int targetX;
    private static int targetY;
    private static boolean finishing;
    private static int approachDir;
    private static int linkedActor;
    private static boolean arrived;
    private static boolean scriptedEntry = false;
    private static boolean autoFire = false;
    private static boolean flyAway = false;
    private static int waitCounter = 0;
    private static int particleFrame = 0;
    private static boolean eggAnimDone = false;
    /**
     * Both arrays are cleared in one loop bounded by activeEnemies.length, so activeActors must be
     * at least as long.
     */
    public static Actor[] activeEnemies = new Actor[5];
    public static Actor[] activeActors = new Actor[5];
    public static Actor[] carriers = new Actor[2];
    private boolean bumped = false;
    private boolean done = false;
    private static boolean armed;
    private static boolean levelCleared;
    private int savedHealth = -1;
    public static Actor lastSpawned;
    int actionTimer = -1;
    int attackCount;
    private int bulletCount;
    private boolean chasing;

    /**
     * Scripted controller driven by the current chain parameters: the mode bits select
     * a fly-away, a scripted entry, a simple auto-firing walker or a stepped attack pattern.
     */
    private void updateAi() {
        // The two carriers only run their own fire timers.
        for (int i = 0; i < carriers.length; i++) {
            if (carriers[i] == this) {
                if (!finished) {
                    syncPosition(true);
                    return;
                }
                frameIndex = GameCanvas.layers[41].getFrameIndex(47) - 1;
                // A bumped carrier spawns an effect every 20 ticks. The other plays its animation
                // every delay ticks, 16 as set at spawn.
                if (bumped) {
                    tick++;
                    if (tick >= 20) {
                        tick = 0;
                        spawnEffect(3997696);
                    }
                } else {
                    tick++;
                    if (tick >= delay) {
                        tick = 0;
                        braking = true;
                        advanceAnimation(2560, true);
                    }
                }
                syncPosition(true);
                return;
            }
        }
        if (!initialized) {
            // Runs once per actor. linkedActor, finishing, arrived and approachDir are static, so
            // this also resets state seen by other actors.
            initialized = true;
            active = true;
            linkedActor = ownerId;
            finishing = false;
            arrived = false;
            approachDir = -1;
            lastChainParam = -1;
            health = savedHealth;
        }
        // The controlling word is the ninth and last entry of the current camera row, index
        // cameraY * 9 + 8. Bits 2-3 give the mode, 4 or 8 below. Values 0 and 12 run no pattern
        // unless one of the flag bits below is set.
        behaviorMode = GameCanvas.chainParams[cameraY * 9 + 9 - 1] & 0xc;
        // Any change of the word restarts the pattern, zeroing timers, step and firing state.
        // lastChainParam is set to -1 on the first update, so the first word counts as a change
        // unless the word itself is -1.
        if (lastChainParam != GameCanvas.chainParams[cameraY * 9 + 9 - 1]) {
            tick = 0;
            step = 0;
            lastChainParam = GameCanvas.chainParams[cameraY * 9 + 9 - 1];
            finishing = false;
            waitCounter = 0;
            attackCount = 0;
            delay = 0;
            actionTimer = delay;
            particleFrame = 0;
        }
        // Order matters here: fly-away is tested first, then scripted entry, then the mode. With
        // several bits set, only the first runs. Auto-fire only affects mode 4.
        scriptedEntry = (GameCanvas.chainParams[cameraY * 9 + 9 - 1] & 0x80) != 0;
        autoFire = (GameCanvas.chainParams[cameraY * 9 + 9 - 1] & 0x40) != 0;
        flyAway = (GameCanvas.chainParams[cameraY * 9 + 9 - 1] & 0x20) != 0;
        int act = action;
        if (health > 0) {
            behavior: {
                if (flyAway) {
                    // tick is not advanced here. It stays below 10 until the actor leaves above
                    // -40 px or past x 240 px, then parks at (-30, 160) px and stops moving.
                    if (tick < 10) {
                        act = 18;
                        posY -= egg_reel_vy;
                        posX += egg_reel_late;
                        if (posY >> 8 < -40 || posX > 61440) {
                            act = 16;
                            posX = -7680;
                            posY = 40960;
                            tick = 10;
                        }
                    }
                } else if (scriptedEntry) {
                    // Health is restored every tick, so it cannot drop while this mode runs.
                    health = savedHealth;
                    if (tick < 10) {
                        targetY = 33280;
                        targetX = 30720;
                        act = 16;
                        // Y moves only while more than 8 px from 130 px. The phase ends on the x
                        // test alone (within 5 px of 120 px), so y may still be off.
                        if (Math.abs(posY - targetY) >> 8 > 8) {
                            if (posY > targetY) {
                                posY -= egg_reel_vy;
                            } else {
                                posY += egg_reel_vy;
                            }
                        }
                        if (Math.abs(posX - targetX) >> 8 <= 5) {
                            tick = 10;
                            waitCounter = 0;
                        } else if (posX <= targetX) {
                            act = 18;
                            posX += egg_reel_late;
                        } else {
                            act = 17;
                            posX -= egg_reel_late;
                        }
                    } else if (tick == 10) {
                        // Holds for four ticks, then on the fifth plays frame 101 once. animFrame
                        // and braking are restored so the normal frame is kept.
                        if (waitCounter < 4) {
                            act = 16;
                            waitCounter++;
                        } else {
                            act = 16;
                            tick = 11;
                            waitCounter = 0;
                            int savedFrame = animFrame;
                            animFrame = 101;
                            braking = true;
                            advanceAnimation(2560, true);
                            animFrame = savedFrame;
                            braking = false;
                        }
                    } else if (tick < 31) {
                        tick++;
                        act = 16;
                    } else if (tick == 31) {
                        // Climbs at twice the vertical speed to y -10 px, clamped so it does not
                        // overshoot. A final phase then parks it at (-30, 320) px.
                        targetY = -2560;
                        act = 35;
                        if (posY > targetY) {
                            posY -= egg_reel_vy << 1;
                            posY = posY < targetY ? targetY : posY;
                        } else {
                            tick++;
                        }
                    } else {
                        act = 16;
                        posX = -7680;
                        posY = 81920;
                    }
                } else if (behaviorMode == 4) {
                    health = savedHealth;
                    // targetY follows the actor only while it is above y 20 px.
                    if (posY < 5120) {
                        targetY = posY;
                    }
                    act = steerAndPickFrame(act);
                    finishing = false;
                    tick++;
                    resetFrame(baseFrame);
                    if (autoFire) {
                        // A new shot is chosen only when the previous particle animation ended or
                        // none has started. The delay cycles through fireDelays, and the frame is
                        // 46 or 102 with equal chance.
                        if (eggAnimDone || particleFrame == 0) {
                            eggAnimDone = false;
                            actionTimer = delay = GameData.fireDelays[step];
                            step++;
                            if (step >= GameData.fireDelays.length) {
                                step = 0;
                            }
                            particleFrame = 46;
                            if ((GameCanvas.random.nextInt() & 1) != 0) {
                                particleFrame = 102;
                            }
                        }
                        int savedFrame = animFrame;
                        animFrame = particleFrame;
                        advanceAnimation(2560, false);
                        animFrame = savedFrame;
                    }
                } else if (behaviorMode == 8) {
                    if (action == 42) {
                        if (!finished) {
                            syncPosition(true);
                            return;
                        }
                        // Once action 42 has finished, the actor drops by 200 px (51200 >> 8).
                        posY += 51200;
                        syncPosition(true);
                    }
                    targetY = 10240;
                    int hitType;
                    // Type 1 has no duration and ends by its own logic. Other types run
                    // stepDurations[step] ticks, then play closing actions: 45 or 44 for types 5
                    // and 4, then 42 for types 3 and 5. Each is waited out before the step
                    // advances and wraps to 0.
                    if ((hitType = GameData.stepTypes[step]) != 1) {
                        tick++;
                        if (tick >= GameData.stepDurations[step]) {
                            if (action != 44 && action != 45 && action != 42 && (hitType == 4 || hitType == 5)) {
                                if (hitType == 5) {
                                    setAction(45);
                                } else {
                                    setAction(44);
                                }
                                syncPosition(true);
                                finishing = false;
                                return;
                            }
                            if (action != 42 && (hitType == 3 || hitType == 5)) {
                                if (!finished && action == 45) {
                                    syncPosition(true);
                                    return;
                                }
                                setAction(42);
                                syncPosition(true);
                                finishing = false;
                                return;
                            }
                            if (!finished) {
                                syncPosition(true);
                                return;
                            }
                            // advance to the next step of the pattern
                            tick = 0;
                            step++;
                            if (step >= GameData.stepTypes.length) {
                                step = 0;
                            }
                            chasing = false;
                            arrived = false;
                            finishing = false;
                            attackCount = 0;
                            delay = 0;
                            actionTimer = delay;
                            particleFrame = 0;
                            waitCounter = 0;
                            done = false;
                        }
                    }
                    act = 16;
                    switch (GameData.stepTypes[step]) {
                        case 0: {
                            act = steerAndPickFrame(16);
                            // Same firing cycle as mode 4, but with a fixed 30-tick delay.
                            if (eggAnimDone || particleFrame == 0) {
                                eggAnimDone = false;
                                delay = 30;
                                actionTimer = 30;
                                particleFrame = 46;
                                if ((GameCanvas.random.nextInt() & 1) != 0) {
                                    particleFrame = 102;
                                }
                            }
                            int savedFrame = animFrame;
                            animFrame = particleFrame;
                            advanceAnimation(2560, false);
                            animFrame = savedFrame;
                            break behavior;
                        }
                        case 1:
                            if (chasing) {
                                arrived = false;
                                finishing = false;
                                act = 35;
                                if (tick < 12) {
                                    // Moves 3 px (768 >> 8) a tick toward targetX for 12 ticks,
                                    // then goes to the next step.
                                    if (posX < targetX - 768) {
                                        posX += 768;
                                        act = 18;
                                    } else if (posX > targetX + 768) {
                                        posX -= 768;
                                        act = 17;
                                    }
                                } else {
                                    step++;
                                    if (step >= GameData.stepTypes.length) {
                                        step = 0;
                                    }
                                    chasing = false;
                                    arrived = false;
                                    finishing = false;
                                    // -2 plus the increment below gives -1. The step-timer
                                    // increment on the next tick then brings it to 0, so the next
                                    // step's first tick sees tick 0.
                                    tick = -2;
                                    waitCounter = 0;
                                }
                                tick++;
                                break behavior;
                            }
                            if (!arrived) {
                                // first frame of the approach: lock onto the player's position
                                if (tick != -1) {
                                    resetFrame(baseFrame);
                                    savedPlayerX = targetX = GameCanvas.player.posX;
                                    savedPlayerY = GameCanvas.player.posY;
                                    act = 35;
                                }
                                if (posY > targetY) {
                                    posY -= egg_reel_vy;
                                    posY = posY < targetY ? targetY : posY;
                                    act = 35;
                                } else if (posY < targetY) {
                                    posY += egg_reel_vy;
                                    posY = posY > targetY ? targetY : posY;
                                    act = 36;
                                }
                                if (posX > targetX) {
                                    posX -= egg_reel_late;
                                    posX = posX < targetX ? targetX : posX;
                                    act = 17;
                                } else if (posX < targetX) {
                                    posX += egg_reel_late;
                                    posX = posX > targetX ? targetX : posX;
                                    act = 18;
                                }
                                if (posX == targetX && posY == targetY) {
                                    arrived = true;
                                }
                            } else {
                                braking = false;
                                act = moveAndAnimate(false);
                                // braking is cleared just before moveAndAnimate, so a set value
                                // comes from that call.
                                if (braking && bulletCount == 0) {
                                    spawnEffect(1310720);
                                    braking = false;
                                } else if (braking && bulletCount != 0) {
                                    braking = false;
                                    spawnEffect(-2147483600);
                                }
                            }
                            // This marks the approach as started. On later ticks the tick != -1
                            // test fails, so the player's position is captured only on the first
                            // tick of the approach.
                            tick = -1;
                            break behavior;
                        case 4:
                            break;
                        case 5:
                            // Rises to y 0 first, then takes action 29 with target y 40 px, and
                            // plays 32 while above 40 px. After that it waits 20 ticks and falls
                            // through to the approach code below.
                            if (!done) {
                                if (action != 29 && action != 32) {
                                    if (posY > 0) {
                                        targetY = 0;
                                        act = steerAndPickFrame(16);
                                        break behavior;
                                    }
                                    targetY = 10240;
                                    act = 29;
                                    break behavior;
                                }
                                if (posY < 10240) {
                                    act = 32;
                                    steerAndPickFrame(32);
                                    break behavior;
                                }
                            }
                            done = true;
                            if (waitCounter < 20) {
                                waitCounter++;
                                syncPosition(true);
                                return;
                            }
                            break;
                        case 6:
                            // This cancels the increment made when the step timer was checked. In
                            // this step, tick only advances through the explicit increment further
                            // down, so the carrier spawn runs while tick is still at most 1.
                            tick--;
                            if (!finished) {
                                syncPosition(true);
                                return;
                            }
                            if (action == 47) {
                                tick = 0;
                                step++;
                                if (step >= GameData.stepTypes.length) {
                                    step = 0;
                                }
                                chasing = false;
                                arrived = false;
                                finishing = false;
                                attackCount = 0;
                                delay = 0;
                                actionTimer = delay;
                                particleFrame = 0;
                            } else if (action == 46) {
                                frameIndex = GameCanvas.layers[41].getFrameIndex(46) - 1;
                                if (tick <= 1) {
                                    // spawn two carriers on different rows of the two columns
                                    int firstSpot;
                                    int secondSpot;
                                    // Draws two different rows 0-2 and moves the second to the
                                    // right column (+3). The carriers end up at x 60 and 180 px,
                                    // on different rows of y 50, 150 and 250 px.
                                    for (secondSpot = firstSpot = Math.abs(GameCanvas.random.nextInt()) % 3; firstSpot == secondSpot; secondSpot = Math.abs(GameCanvas.random.nextInt())
                                            % 3) {}
                                    secondSpot += 3;
                                    // coin picks which carrier is bumped and gets action 48; the
                                    // other gets 47, so exactly one is bumped.
                                    int coin = GameCanvas.random.nextInt() & 1;
                                    // Everything below writes to lastSpawned. The second
                                    // initSprite call replaces it, so the first carrier must be
                                    // stored in carriers[0] before that call.
                                    GameCanvas.initSprite(ownerId, 0);
                                    lastSpawned.animIndex3 = animIndex3;
                                    lastSpawned.frameIndex2 = 41;
                                    lastSpawned.posX = spawnPoints[firstSpot][0];
                                    lastSpawned.posY = spawnPoints[firstSpot][1];
                                    lastSpawned.syncPosition(true);
                                    if (coin == 0) {
                                        lastSpawned.bumped = true;
                                        lastSpawned.setAction(48);
                                    } else {
                                        lastSpawned.bumped = false;
                                        lastSpawned.setAction(47);
                                    }
                                    lastSpawned.delay = 16;
                                    lastSpawned.animFrame = 105;
                                    lastSpawned.syncPosition(true);
                                    carriers[0] = null;
                                    carriers[0] = lastSpawned;
                                    GameCanvas.initSprite(ownerId, 0);
                                    lastSpawned.animIndex3 = animIndex3;
                                    lastSpawned.frameIndex2 = 41;
                                    lastSpawned.setAction(47);
                                    lastSpawned.posX = spawnPoints[secondSpot][0];
                                    lastSpawned.posY = spawnPoints[secondSpot][1];
                                    lastSpawned.syncPosition(true);
                                    if (coin == 0) {
                                        lastSpawned.bumped = false;
                                        lastSpawned.setAction(47);
                                    } else {
                                        lastSpawned.bumped = true;
                                        lastSpawned.setAction(48);
                                    }
                                    lastSpawned.delay = 16;
                                    lastSpawned.animFrame = 105;
                                    lastSpawned.syncPosition(true);
                                    carriers[1] = null;
                                    carriers[1] = lastSpawned;
                                    // The increment below then moves tick past 1, so carriers are
                                    // spawned only once per step.
                                    tick = 1;
                                }
                                // Two ticks before the step's duration, living carriers are sent
                                // to action 46 and marked dead once it finishes. When neither is
                                // alive, this actor plays 47, which advances the step above.
                                if (tick + 2 >= GameData.stepDurations[step]) {
                                    if (carriers[0] != null && !carriers[0].dead || carriers[1] != null && !carriers[1].dead) {
                                        for (int slot = 0; slot < 2; slot++) {
                                            if (carriers[slot] != null) {
                                                if (carriers[slot].finished && carriers[slot].action == 46) {
                                                    carriers[slot].dead = true;
                                                } else {
                                                    carriers[slot].setAction(46);
                                                }
                                            }
                                        }
                                    } else {
                                        setAction(47);
                                    }
                                } else {
                                    tick++;
                                }
                            } else {
                                setAction(46);
                            }
                            syncPosition(true);
                            return;
                        default:
                            break behavior;
                    }
                    // While finishing is set, the player takes 10 damage on every tick they stand
                    // within 24 px (6144 >> 8) of the actor's x. Attacking, paused and
                    // invulnerable players are spared. finishing is cleared only when the step
                    // changes.
                    if (finishing) {
                        if (!finished) {
                            syncPosition(true);
                            return;
                        }
                        if (GameData.stepTypes[step] == 4) {
                            setAction(31);
                        }
                        if (GameCanvas.player.posX + GameCanvas.player.hitbox[0] < posX + 6144
                                && GameCanvas.player.posX + GameCanvas.player.hitbox[2] > posX - 6144
                                && !GameCanvas.player.attacking && !paused && !GameCanvas.player.invulnerable) {
                            GameCanvas.player.takeDamage(10);
                            adjustLevel(-2);
                        }
                        syncPosition(true);
                        return;
                    }
                    // The approach phase lasts at most 10 ticks, since tick also rises with the
                    // step timer. Below y 260 px the actor climbs first and tick is held back.
                    if (tick < 10) {
                        int idleAction = 16;
                        if (GameData.stepTypes[step] == 5) {
                            idleAction = 29;
                        }
                        if (posY > 66560) {
                            act = steerAndPickFrame(idleAction);
                            tick--;
                        } else {
                            setAction(idleAction);
                            // On the phase's first tick the player's x is locked as the target.
                            if (tick == 0) {
                                targetX = GameCanvas.player.posX;
                                spawnEffect(-2147483616);
                            }
                            // Slides 3 px a tick. Within 3 px of the target, the attack phase
                            // starts at once.
                            if (posX < targetX - 768) {
                                posX += 768;
                            } else if (posX > targetX + 768) {
                                posX -= 768;
                            } else {
                                tick = 10;
                            }
                            braking = false;
                            act = moveAndAnimate(false);
                            if (braking && bulletCount != 0) {
                                braking = false;
                                spawnEffect(-2147483600);
                            }
                        }
                    } else {
                        attackCount = 0;
                        actionTimer = 0;
                        act = 43;
                        // Type 5 attacks with action 32 and starts finishing at once. Other types
                        // wait until action 43 has finished.
                        if (GameData.stepTypes[step] == 5) {
                            act = 32;
                        } else if (!finished || action != 43) {
                            setAction(43);
                            syncPosition(true);
                            return;
                        }
                        finishing = true;
                    }
                }
            }
            flipLatch();
        } else {
            finishing = false;
            // Runs once at the start of the defeat, since action is then 40 or 21. Clearing both
            // slot arrays removes every other enemy and actor.
            if (action != 21 && action != 40) {
                for (int i = 0; i < activeEnemies.length; i++) {
                    if (activeEnemies[i] != null) {
                        activeEnemies[i].dead = true;
                        activeEnemies[i] = null;
                    }
                    if (activeActors[i] != null) {
                        activeActors[i].dead = true;
                        activeActors[i] = null;
                    }
                }
                act = 40;
                alertNearby(20);
                GameCanvas.playing = false;
                GameCanvas.checkpointReached = true;
                GameCanvas.sendCommand(11);
            }
            // Action 40, then 21, each played to its end before the actor is removed and the level
            // marked cleared.
            if (action == 40 && finished) {
                act = 21;
                GameCanvas.heldKey = 10;
            }
            if (action == 21 && finished) {
                recordStat(0);
                dead = true;
                levelCleared = true;
            }
        }
        setAction(act);
        syncPosition(true);
    }

    /**
     * Waits config[2] ticks, blinks between actions 0 and 3 for six ticks,
     * switches to action 4 and is removed once that finishes.
     */
    private void updateBlink() {
        syncPosition(false);
        if (!initialized) {
            initialized = true;
            setAction(3);
        }
        // Post-increment: with config[2] = 10, ticks 11 to 15 alternate between actions 3 and 0.
        // Tick 16 switches to 4, and the actor dies once 4 finishes.
        boolean out = tick++ >= config[2];
        if (out) {
            if (tick < config[2] + 6) {
                if (tick % 2 == 0) {
                    setAction(0);
                    return;
                }
                setAction(3);
            } else if (tick == config[2] + 6) {
                setAction(4);
            } else {
                if (finished) {
                    dead = true;
                    advanceAnimation(2560, true);
                }
            }
        }
    }

    /**
     * Activates once on screen, then follows the linked actor until they overlap;
     * plays the defeat sequence when health runs out.
     */
    private void updateChase2() {
        // active follows the static armed flag each tick and decides below whether the actor
        // re-arms after defeat.
        active = armed;
        syncPosition(false);

        if (!initialized) {
            // Starts only once the lower edge, posY plus frameSequence[1] pixels, is above y 0.
            if (posY + (frameSequence[1] << 8) < 0) {
                initialized = true;
                // Takes the low 16 bits of config[0] and scales them by the level's percentage,
                // truncated: 200 at 75 gives 150.
                this.health = (this.config[0] & 0xffff) * GameData.healthPercent[GameCanvas.levelIndex] / 100;
                tick = 0;
                setAction(0);
                return;
            }
        } else if (health <= 0) {
            // tick was reset to 0 at activation, so the defeat effects run only on the first tick.
            // A negative config[3] spawns no drop.
            if (tick++ == 0) {
                setAction(1);
                recordStat(0);
                advanceAnimation(3584, true);
                if (this.config[3] >= 0) {
                    spawnEffect(this.config[3] << 24);
                    lastSpawned.resetFrame(1001);
                    lastSpawned.variant = GameCanvas.random.nextInt() & 3;
                    return;
                }
            } else if (finished) {
                if (!active) {
                    setAction(2);
                    return;
                }
                // Clearing initialized lets the actor start again through the activation test.
                initialized = false;
                setAction(2);
                return;
            }
        } else if (linkedActor > 0) {
            if (GameCanvas.updateVisibility(this)) {
                if (posY <= GameCanvas.actors[linkedActor].posY) {
                    targetX = posX;
                    targetY = posY;
                    // These change the static speeds updateAi uses for every actor. They are 8 and
                    // 6 px a tick while this actor is at or above the linked actor, otherwise 6
                    // and 4 px.
                    egg_reel_vy = 2048;
                    egg_reel_late = 1536;
                } else {
                    egg_reel_vy = 1536;
                    egg_reel_late = 1024;
                }
            }
            // Health -1 sends the next update into the defeat branch. approachDir is 1 when the
            // linked actor is at or left of x 120 px, else -1.
            if (boxesOverlap(ownerId, linkedActor)) {
                health = -1;
                targetX = 30720;
                approachDir = GameCanvas.actors[linkedActor].posX - targetX <= 0 ? 1 : -1;
                egg_reel_vy = 1536;
                egg_reel_late = 1024;
            }
        }
    }

    /**
     * Cycles between idle and active phases whose lengths come from config[1..3].
     */
    private void updateWander() {
        // Actions 0 to 3 run the cycle and return without syncPosition. Other actions only sync.
        if (action <= 3) {
            if (step == -1) {
                step = 0;
                animating = false;
            }
            moveAndAnimate(false);
            switch (step) {
                case 0:
                    // Post-increment: the idle phase lasts config[1] + 1 ticks.
                    if (tick++ >= config[1]) {
                        step = 1;
                        tick = 0;
                        animating = true;
                        setAction(1);
                        GameCanvas.sendCommand(8);
                        return;
                    }
                    break;
                case 1:
                    if (tick++ >= config[2]) {
                        step = 2;
                        tick = 0;
                        animating = false;
                        setAction(0);
                        return;
                    }
                    break;
                case 2:
                    if (finished) {
                        setAction(0);
                    }
                    if (tick++ >= config[3]) {
                        // Returns to the active phase without passing step 0, so command 8 is sent
                        // only on the first activation.
                        step = 1;
                        tick = 0;
                        animating = true;
                        setAction(1);
                    }
                    break;
                default:
                    break;
            }
            return;
        } else if (action == 6) {
            if (finished) {
                setAction(7);
            }
        } else if (action == 7 && finished) {
            // config[1] + 1 makes the next step-0 check pass at once, skipping the idle wait.
            tick = config[1] + 1;
            setAction(0);
            step = 0;
        }
        syncPosition(false);
    }

    /**
     * Waits config[1] ticks, plays the attack, and on death spawns its effects
     * and is removed a few ticks later.
     */
    private void updateAttack() {
        if (step == -1) {
            step = 0;
        }
        moveAndAnimate(false);
        // Death switches to step 2 once. tick restarts, so removal comes on the sixth tick of that
        // step.
        if (health <= 0 && step != 2) {
            step = 2;
            tick = 0;
            animFrame = -1;
        }
        switch (step) {
            case 0:
                if (tick++ >= config[1]) {
                    step = 1;
                    tick = 0;
                    setAction(1);
                    return;
                }
                break;
            case 1:
                if (action != 2 && finished) {
                    setAction(2);
                    actionTimer = 0;
                    return;
                }
                break;
            case 2:
                if (tick++ == 5) {
                    dead = true;
                }
                // animating guards the stat and effects so they run only once. A negative
                // config[2] spawns no drop.
                if (animating) {
                    recordStat(0);
                    animating = false;
                    spawnEffect(196608);
                    if (config[2] >= 0) {
                        spawnEffect(config[2] << 24);
                        lastSpawned.resetFrame(1001);
                        lastSpawned.variant = GameCanvas.random.nextInt() & 3;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * One-shot trigger: action 3 starts loading the stage given by config,
     * action 0 sets the canvas key state.
     */
    private void enterStage() {
        // Removed on its first update whatever the action.
        dead = true;
        if (action == 3) {
            // config[0] == -1 keeps the current stage resources and requests no abort.
            if (config[0] != -1) {
                GameCanvas.unloadStageResources();
            }
            GameCanvas.abortRequested = config[0] != -1;
            GameCanvas.buttonState = 0;
            GameCanvas.isLoading = true;
            GameCanvas.isRecording = false;
            GameCanvas.soundIndex = config[1] & 0xff;
            GameCanvas.streak = config[4] & 0xff;
            GameCanvas.deathCount = 0;
            GameCanvas.maxLevel = 240;
            GameCanvas.screenState = 10;
            if (config[6] == 1) {
                GameCanvas.playing = true;
                return;
            }
        } else if (action == 0) {
            GameCanvas.heldKey = 6;
            GameCanvas.lastKey = 4;
            GameCanvas.maxValue = 0;
        }
    }

    /**
     * Waits config[2] ticks before activating, then moves until defeated or
     * until it has passed the lower screen limit.
     */
    private void updateDefeat() {
        if (!initialized) {
            animating = false;
            // config[2] <= 0 activates at once. Otherwise the actor counts config[2] ticks, plays
            // action 0, and activates when it finishes.
            if (config[2] <= 0) {
                initialized = true;
                animating = true;
            } else if (tick++ >= config[2]) {
                setAction(0);
                if (finished) {
                    initialized = true;
                    animating = true;
                    tick = 0;
                }
            }
            if (!initialized) {
                syncPosition(false);
                return;
            }
        }
        if (health <= 0) {
            // animating ensures the defeat effect, flag bit 4 and stat are applied only once.
            if (animating) {
                spawnEffect(65536);
                animating = false;
                hidden = false;
                GameCanvas.objectFlags[objectIndex] |= 4;
                recordStat(0);
                setAction(4);
            }
            syncPosition(false);
            return;
        }
        // The lower limit is 213 px (54613 >> 8). Past it the actor plays 1, then 3, and stops
        // moving.
        if (posY <= 54613) {
            int nextAction = 5;
            // Below 140 px (35840 >> 8), animFrame is reset on every tick.
            if (posY > 35840) {
                animFrame = -1;
            }
            moveAndAnimate(false);
            if (braking) {
                nextAction = 2;
            }
            flipLatch();
            setAction(nextAction);
            if (braking && finished) {
                braking = false;
                return;
            }
        } else {
            hidden = false;
            animating = false;
            if (action != 1 && action != 3) {
                setAction(1);
            }
            if (action == 1 && finished) {
                setAction(3);
            }
            syncPosition(false);
        }
    }
}
