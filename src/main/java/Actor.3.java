/**
 * One game object. update() runs its per-frame behaviour, chosen by frameIndex2. The statics below
 * are shared by every actor. For example, phase, countdown, canPause and introPending form one set
 * used by all type 18 actors at once.
 */
public final class Actor {

    private static int[] bankAddrsA = {0x2A0000, 0x2B0000, 0x2C0000, 0x2D0000, 0x2E0000};
    private static int[] bankAddrsB = {0x2F0000, 0x300000, 0x310000, 0x320000, 0x330000};
    private static int[][] spawnOffsets = {{15360, 12800}, {15360, 38400}, {15360, 64000}, {46080, 12800}, {46080, 38400},
            {46080, 64000}};

    public int frameIndex2;
    public int direction;
    public int action = -1;

    private int frameIndex;

    private boolean active4 = true;

    public boolean finished;
    public boolean active;
    public boolean dead;
    public boolean moving;

    public int slot;
    public int ownerId;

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
    public boolean done;
    public boolean hidden;
    public boolean braking;
    public boolean animating;
    public boolean facingLeft;
    public int animIndex3 = -1;
    public int lastTargetId = -1;
    public int health;
    public int animFrame = -1;
    public int actionIndex = -1;
    public int hitTimer;
    public int tick;
    private int lastX;
    private int lastY;
    public int variant;
    private int cooldown2;
    public int state;

    public static int frameCounter2;
    public static int keyState;
    public static int bonusCount;
    public static int level;
    public static boolean paused;
    public static int cameraX;
    public static int coins;
    public static int cameraY;
    public static int globalCounter;
    private static boolean deathPending;
    private static int cooldown3;
    public static int cooldown;
    private static int anchorX;
    private static int animIndex;
    public static Actor cachedActor;
    private static int hideTime;
    public static boolean attackOn = false;
    public static int cameraLimit;
    private static int brightness;
    private static boolean gameOver;
    private static boolean chargeFlag = false;
    private static boolean dialogOpen = false;
    private static boolean forceFire = false;
    public static Actor[] activeActors = new Actor[5];
    private static boolean bossActive = false;
    public static Actor[] carriers = new Actor[2];
    private boolean bumped = false;
    private boolean settled = false;
    private static boolean debugOn;
    private static boolean armed;
    public static boolean fastMode;
    private static boolean cleared;
    private static boolean blocked;
    private static int fadeStep;
    private static int fadeTarget;
    private static byte[] byteBuffer;
    private static boolean[] flags;
    private static int frameCounter;
    private static int phase;
    /**
     * One-shot flag for the parts with actions 4 and 5 of type 18. When they first drop to zero
     * health, it is cleared and phase is advanced once.
     */
    private static boolean canPause = true;
    /**
     * One-shot flag for the main body of type 18. Its first drop to zero health advances phase and
     * plays action 1.
     */
    private static boolean introPending = true;
    /**
     * Both flags start true, so the first attack frame of type 18 captures a fresh anchor at the
     * hero's x.
     */
    private static boolean atHomeX = true;
    private static boolean atHomeY = true;
    private static int lastLevel = 0;
    private static int lastStage2 = -1;
    private static int stageMarker = -1;
    /**
     * Type 18's death sequence runs its one-time setup while this is still 30. It then counts down
     * by one per frame and removes the actor after reaching 0.
     */
    private static int countdown = 30;
    private static int hiScoreRow = -1;
    private static int hiScoreCol = -1;
    private static boolean alternate = true;
    private static boolean bonusActive = false;
    private static boolean aligned = false;
    private static int hitCount = 0;
    private static int missCount = 0;
    private static int dirSign = -1;
    private static int repeatCount = 0;
    private static int minPos;
    private static int colOffset;
    private static byte[] byteTable;

    static boolean linkHeld;

    private static byte[] animTableJ;

    private static int aimX2;
    private static int aimY2;

    int actionTimer2;

    public static Actor player;
    int actionTimer = -1;
    int attackCount;
    int knockX;
    int frameCursor;
    private int bulletCount;
    private boolean chasing;
    private int ammo;
    private int gearLevel;

    private static boolean dialogDone;
    private static boolean bonusLocked;

    /**
     * Every case ends in break, so the slow-motion scaling after the switch always runs, whatever
     * the branch.
     */
    public final void update() {
        // Taken before any movement, so the final block can shrink exactly this frame's step.
        int startX = this.posX;
        int startY = this.posY;
        switch (frameIndex2) {
            case 0:
                moveAlongRoute();
                break;
            case 2:
                {
                    // Gate: while any listed object lacks both flag 2 and flag 4, the camera
                    // shifts are zeroed. Once all are flagged, the saved shifts are restored and
                    // the actor is removed.
                    if (config[6] != 0) {
                        active = true;
                        blocked = false;
                        // A config value of -1 marks an unused entry. Only the low 16 bits index
                        // objectFlags.
                        for (int i = 0; i < 4; i++) {
                            if (config[i] != -1 && (GameCanvas.objectFlags[config[i] & 0xffff] & 2) == 0
                                    && (GameCanvas.objectFlags[config[i] & 0xffff] & 4) == 0) {
                                blocked = true;
                                break;
                            }
                        }
                        // Holding the link in slot 8 opens the gate regardless of the listed
                        // objects.
                        if (linkHeld && GameCanvas.currentSlot == 8) {
                            blocked = false;
                        }
                        if (!blocked) {
                            dead2 = true;
                            cameraX = fadeStep;
                            coins = fadeTarget;
                            bonusLocked = true;
                            if (linkHeld) {
                                linkHeld = false;
                            }
                        } else {
                            // Saves the shifts only on the first pass, before they are zeroed.
                            // Later blocked frames would otherwise overwrite the saved values with
                            // 0.
                            if (!initialized) {
                                fadeStep = cameraX;
                                fadeTarget = coins;
                            }
                            cameraX = 0;
                            coins = 0;
                        }
                    } else if (config[5] != -1 && config[5] != 0) {
                        active = true;
                        if ((GameCanvas.objectFlags[config[4] & 0xffff] & 2) == 0
                                && (GameCanvas.objectFlags[config[4] & 0xffff] & 4) == 0) {
                            // tick advances only on frames where every listed object has flag 2.
                            // With config[5] = 40 and a level delay of 10, the respawn happens on
                            // the frame after tick reaches 50.
                            if (tick < (config[5] & 0xffff) + GameData.delayByLevel[GameCanvas.levelIndex]) {
                                boolean allDone = true;
                                for (int i = 0; i < 4; i++) {
                                    if (config[i] != -1 && (GameCanvas.objectFlags[config[i] & 0xffff] & 2) == 0) {
                                        allDone = false;
                                        break;
                                    }
                                }
                                if (allDone) {
                                    tick++;
                                }
                            } else {
                                tick = 0;
                                for (int i = 0; i < 4; i++) {
                                    if (config[i] != -1) {
                                        GameCanvas.spawnSprite(config[i] & 0xffff);
                                    }
                                }
                            }
                        } else {
                            dead2 = true;
                        }
                    } else {
                        dead2 = true;
                    }
                    // Set after the first pass whichever branch ran. This is what limits the shift
                    // save above to one frame.
                    initialized = true;
                    break;
                }
            case 3:
                {
                    if (!dead) {
                        // With config[1] set, only the listed objects decide the checkpoint, and
                        // the position test is skipped.
                        if (config[1] != -1) {
                            if ((GameCanvas.objectFlags[config[1] & 0xffff] & 2) != 0
                                    && (config[2] == -1 || (GameCanvas.objectFlags[config[2] & 0xffff] & 2) != 0)) {
                                tick = 0;
                                dead = true;
                                GameCanvas.playing = false;
                                GameCanvas.checkpointReached = true;
                            }
                            break;
                        }
                        // Triggers once the camera entity is at most 4096 below this actor: posY
                        // 10000 fires when the camera entity's posY is 14096 or less.
                        if (posY + 2048 >= GameCanvas.cameraEntity.posY - 2048) {
                            tick = 0;
                            dead = true;
                            GameCanvas.playing = false;
                            GameCanvas.checkpointReached = true;
                        }
                        break;
                    }
                    // tick is compared before it grows, so the reset runs on the 16th frame after
                    // death. It runs only if the hero still has health; otherwise the actor keeps
                    // waiting.
                    if (tick++ >= 15 && GameCanvas.hero.health > 0) {
                        resetGame();
                        dead = false;
                        dead2 = true;
                    }
                    break;
                }
            case 4:
                updateFloater();
                break;
            case 5:
            case 6:
            case 7:
            case 58:
                {
                    int startXX = this.posX2;
                    int startYY = this.posY2;
                    updateMotion();
                    // the hero moves slower while slow motion runs
                    if (this == GameCanvas.hero && GameCanvas.slowMotion > 0) {
                        this.posX2 = startXX + (this.posX2 - startXX << 3) / 10;
                        this.posY2 = startYY + (this.posY2 - startYY << 3) / 10;
                    }
                    break;
                }
            case 8:
            case 10:
            case 24:
            case 32:
            case 54:
                {
                    if (health <= 0) {
                        // dead2 and animating are cleared before the chain walk, so this actor
                        // itself counts as down when the walk reaches it.
                        spawnEffect(65536);
                        dead2 = true;
                        animating = false;
                        cachedActor = this;
                        boolean lastOfChain = false;
                        // drops only once every actor of the linked chain is down
                        search: {
                            // The walk climbs parent links to the root, then follows lastTargetId.
                            // It stops with lastOfChain true only on reaching an actor with
                            // lastTargetId -1. Any actor still alive or still animating along the
                            // way ends it with false.
                            if ((GameCanvas.objectFlags[slot] & 8) != 0
                                    && (frameIndex2 == 24 || config[GameData.dropSlot[frameIndex2]] > 1)) {
                                lastOfChain = true;
                                while (cachedActor.parent != null) {
                                    cachedActor = cachedActor.parent;
                                }
                                while (cachedActor.health <= 0 && !cachedActor.animating) {
                                    if (cachedActor.lastTargetId == -1) {
                                        break search;
                                    }
                                    cachedActor = GameCanvas.actors[cachedActor.lastTargetId];
                                }
                                lastOfChain = false;
                            }
                        }
                        // The non-short-circuit & still reads the drop config even when
                        // lastOfChain is false. The flag is true only for the last of a chain
                        // whose drop config exceeds 2.
                        dialogDone = lastOfChain & config[GameData.dropSlot[frameIndex2]] > 2;
                        if (lastOfChain) {
                            if (frameIndex2 == 24) {
                                // Shifting by 24 puts the value in the high byte, the byte the
                                // pickup case switches on.
                                spawnEffect(config[6] << 24);
                                player.resetFrame(1001);
                                player.variant = GameCanvas.random.nextInt() & 3;
                            } else if (frameIndex2 != 54 && frameIndex2 != 8 || config[12] < 0 || config[12] == 18) {
                                if (frameIndex2 != 32 && dialogDone) {
                                    spawnEffect(301989888);
                                    player.resetFrame(89);
                                    dialogDone = false;
                                }
                            } else {
                                spawnEffect(config[12] << 24);
                                player.resetFrame(1001);
                                player.variant = GameCanvas.random.nextInt() & 3;
                            }
                        }
                        recordStat(0);
                        break;
                    }
                    // Types 32 and 10 keep their own direction; the others are forced to 32 each
                    // frame.
                    if (frameIndex2 != 32 && frameIndex2 != 10) {
                        direction = 32;
                    }
                    // Types 8 and 54 become animating once hitbox[1] + posY2 is no longer
                    // negative, and stay idle while active.
                    if (frameIndex2 == 8 || frameIndex2 == 54) {
                        if (hitbox[1] + posY2 >= 0) {
                            animating = true;
                        }
                        if (active) {
                            break;
                        }
                    }
                    setAction(moveAndAnimate(false));
                    break;
                }
            case 9:
                updateAi2();
                break;
            case 11:
                {
                    int newAction = this.action;
                    if (health > 0) {
                        int move;
                        switch (move = moveAndAnimate(false)) {
                            case 0:
                            case 2:
                                // moveAndAnimate's result 2 starts braking. While braking, a
                                // result of 1 is ignored, and a finished animation during 1 forces
                                // action 2.
                                braking = move == 2;
                                newAction = move;
                                break;
                            case 1:
                                if (!braking) {
                                    newAction = move;
                                }
                                if (finished) {
                                    newAction = 2;
                                    braking = true;
                                }
                                break;
                            default:
                                break;
                        }
                        // An attack gives one hidden frame, unless the action is already 1. The
                        // next frame clears it again.
                        if (hidden) {
                            hidden = false;
                        } else if (attacking) {
                            if (action != 1) {
                                hidden = true;
                            }
                            attacking = false;
                        }
                        if (braking) {
                            advanceAnimation(2560, false);
                        }
                    } else {
                        // The first dead frame starts the death sequence. Actions 3, 4 and 5
                        // follow each other as each finishes; command 11 goes out when 5 starts,
                        // and the actor is removed when 5 finishes.
                        if (animating) {
                            tick = 22;
                            animating = false;
                            hidden = false;
                            animIndex3--;
                            newAction = 3;
                            finished = false;
                            spawnEffect(config[6] << 24);
                            player.resetFrame(1001);
                            player.variant = GameCanvas.random.nextInt() & 3;
                        }
                        if (newAction == 3 && finished) {
                            newAction = 4;
                        } else if (newAction == 4 && finished) {
                            newAction = 5;
                            GameCanvas.sendCommand(11);
                        } else if (newAction == 5 && finished) {
                            dead2 = true;
                            recordStat(0);
                            break;
                        }
                        // While dying, the actor drifts 256 right and 256 down per frame.
                        posX += 256;
                        posY += 256;
                        syncPosition(false);
                        tick--;
                        forEachMatch(201, 2, 5);
                    }
                    setAction(newAction);
                    break;
                }
            case 12:
                {
                    // partnerTimer 0 plays the exit animation. Once state is -1, the partner only
                    // keeps the hero as parent.
                    if (GameCanvas.partnerTimer == 0) {
                        if (state == -1) {
                            parent = GameCanvas.hero;
                            break;
                        }
                        chasing = false;
                        config[GameData.frameSlot[frameIndex2]] = 113;
                        resetFrame(config[GameData.frameSlot[frameIndex2]]);
                        animFrame = -1;
                        state = 2;
                        animIndex3 = 6;
                        tick = 0;
                    } else if (GameCanvas.partnerTimer == 101) {
                        if (!facingLeft) {
                            GameCanvas.partnerTimer--;
                            posX2 = GameCanvas.hero.posX2 + 61440;
                            posY2 = GameCanvas.hero.posY2;
                        } else {
                            posX2 = GameCanvas.hero.posX2 - 61440;
                            posY2 = GameCanvas.hero.posY2;
                        }
                        chasing = false;
                        state = 0;
                        config[GameData.frameSlot[frameIndex2]] = 112;
                        resetFrame(config[GameData.frameSlot[frameIndex2]]);
                        animIndex3 = config[GameData.layerSlot[frameIndex2]];
                        animFrame = -1;
                        break;
                    }
                    // States: 0 records the parent's position, 1 runs the route until chasing is
                    // set, 2 is the exit, and 3 to 5 hold a fixed offset beside the hero.
                    switch (state) {
                        case 0:
                            ammo = parent.posX2;
                            gearLevel = parent.posY2;
                            state = 1;
                            break;
                        case 1:
                            if (!chasing) {
                                moveAndAnimate(true);
                                break;
                            }
                            state = 3;
                            aimX2 = -7680;
                            aimY2 = 7680;
                            animIndex3 = GameCanvas.hero.animIndex3;
                            animFrame = GameData.weaponFrames[GameCanvas.charIndex][0];
                            cooldown2 = GameData.weaponCooldown[GameCanvas.charIndex];
                            actionTimer = 0;
                            attackCount = 0;
                            chasing = false;
                            break;
                        case 2:
                            if (!chasing) {
                                moveAndAnimate(false);
                                break;
                            }
                            config[GameData.frameSlot[frameIndex2]] = 112;
                            actionIndex = config[GameData.frameSlot[frameIndex2]];
                            state = -1;
                            animIndex3 = -1;
                            chasing = false;
                            break;
                        case 3:
                            // The offset grows by 512 per frame up to 7680. aimX2 is used when
                            // facing left and aimY2 otherwise.
                            if (facingLeft && aimX2 > -7680) {
                                aimX2 -= 512;
                            } else if (!facingLeft && aimY2 < 7680) {
                                aimY2 += 512;
                            }
                            if (attacking) {
                                state = 4;
                            }
                            break;
                        case 4:
                            if (facingLeft && aimX2 > -7680) {
                                aimX2 -= 512;
                            } else if (!facingLeft && aimY2 < 7680) {
                                aimY2 += 512;
                            }
                            if (finished) {
                                state = 3;
                                attacking = false;
                            }
                            break;
                        case 5:
                            if (finished) {
                                state = 3;
                            }
                            break;
                        default:
                            break;
                    }
                    if (state >= 3 && state <= 5) {
                        // The partner sits 4096 below the hero's posY2 at the current side offset.
                        posX2 = (facingLeft ? aimX2 : aimY2) + GameCanvas.hero.posX2;
                        posY2 = GameCanvas.hero.posY2 + 4096;
                        if (!facingLeft) {
                            GameCanvas.partnerTimer--;
                        }
                        syncPosition(true);
                        // When blocked, the partner returns to last frame's spot and pushes the
                        // hero back by the same amount. The offset then shrinks by 512 per blocked
                        // frame, stopping at 2560: from 7680 it takes 10 frames.
                        if (isBlocked(posX, posY, 0)) {
                            state = 5;
                            GameCanvas.hero.posX2 += lastX - posX2;
                            GameCanvas.hero.posY2 += lastY - posY2;
                            posX2 = lastX;
                            posY2 = lastY;
                            if (facingLeft && aimX2 < -2560) {
                                aimX2 += 512;
                            } else if (!facingLeft && aimY2 > 2560) {
                                aimY2 -= 512;
                            }
                        }
                    }
                    // Appends one entry per frame to layer animIndex3. Only the step into state -1
                    // sets animIndex3 to -1, so the guard keeps the index from going negative.
                    if (state != -1) {
                        if (facingLeft) {
                            GameCanvas.entityRefs[animIndex3][GameCanvas.refOffsetCounts3[animIndex3]++] = GameCanvas.weaponData;
                        } else {
                            GameCanvas.entityRefs[animIndex3][GameCanvas.refOffsetCounts3[animIndex3]++] = GameCanvas.weaponIndex;
                        }
                    }
                    syncPosition(true);
                    if (animIndex3 == GameCanvas.hero.animIndex3 && !GameCanvas.hero.done && GameCanvas.activeSprite == null
                            && state > 2 && (GameCanvas.soundOn || debugOn)) {
                        advanceAnimation(hideTime, false);
                    }
                    // States 0 and 1 flicker by toggling hidden every frame.
                    if (state < 2) {
                        hidden = !hidden;
                    } else {
                        hidden = false;
                    }
                    forEachMatch(197, 66, 1);
                    // Saved last, so the next frame's blocked check can roll back to this spot.
                    lastX = posX2;
                    lastY = posY2;
                    break;
                }
            case 13:
                {
                    // After the first dead frame, the actor is removed on the 101st following
                    // frame. Meanwhile it keeps shifting by cameraX and coins.
                    if (health <= 0) {
                        if (animating) {
                            spawnEffect(65536);
                            recordStat(0);
                            animating = false;
                            hidden = false;
                            setAction(13);
                            spawnEffect(301989888);
                            player.resetFrame(1000);
                            tick = 0;
                        } else if (tick++ >= 100) {
                            dead2 = true;
                        }
                        posX2 -= cameraX;
                        posY2 -= coins;
                        syncPosition(true);
                        break;
                    }
                    if (initialized) {
                        int newAction = action;
                        if (actionIndex >= 0) {
                            direction = 0;
                            newAction = moveAndAnimate(false);
                        } else {
                            posX2 -= cameraX;
                            posY2 -= coins;
                            syncPosition(true);
                        }
                        // On an action change with bulletCount nonzero, the first frame shows the
                        // average of the two actions. The next three frames keep the old one, and
                        // the fifth lets the new one through: 2 to 6 shows 4, then 2, 2, 2, then
                        // 6.
                        if (newAction != action && bulletCount != 0) {
                            if (!done) {
                                newAction = (newAction + action) / 2;
                                done = true;
                                posX2 = lastX - cameraX;
                                posY2 = lastY - coins;
                            } else if (tick++ == 3) {
                                tick = 0;
                                done = false;
                            } else {
                                newAction = action;
                                posX2 = lastX - cameraX;
                                posY2 = lastY - coins;
                            }
                        } else {
                            action = newAction;
                            tick = 0;
                        }
                        flipLatch();
                        setAction(newAction);
                        syncPosition(true);
                        lastX = posX2;
                        lastY = posY2;
                        break;
                    }
                    // The first update only spawns its effect and arms the actor; it does not move
                    // that frame.
                    spawnEffect(-2147483568);
                    initialized = true;
                    done = false;
                    animFrame = -1;
                    break;
                }
            case 15:
                {
                    // The attachment lives only as long as its parent. It copies the parent's
                    // position each frame and is removed once the parent dies.
                    if (parent.health > 0 && !parent.dead2) {
                        if (health <= 0) {
                            spawnEffect(65536);
                            recordStat(0);
                            dead2 = true;
                            parent.resetFrame(-1);
                            break;
                        }
                        posX = parent.posX;
                        posY = parent.posY;
                        posX2 = parent.posX2;
                        posY2 = parent.posY2;
                        int newAction = action;
                        // Because of !initialized, the flag stays false only until it is first
                        // set. After that it is always true.
                        if (parent.parent != null && parent.parent.health > 0 && !parent.braking && !initialized) {
                            initialized = false;
                        } else {
                            initialized = true;
                        }
                        if (parent.chasing) {
                            animFrame = -1;
                        }
                        if (initialized) {
                            int dx = GameCanvas.hero.posX2 - posX2;
                            int dy = GameCanvas.hero.posY2 - posY2;
                            direction = 32;
                            newAction = directionTo(dx, dy, true, 0);
                        }
                        moveAndAnimate(false);
                        // The parent's braking flag is handed over once: this actor takes it and
                        // clears it on the parent.
                        if (!braking && parent.braking) {
                            braking = true;
                            parent.braking = false;
                            actionTimer = -1;
                        }
                        if (braking) {
                            // While braking, the action is offset by 5 into the braking set.
                            newAction += 5;
                        }
                        flipLatch();
                        parent.hidden = hidden;
                        setAction(newAction);
                        if (braking && finished) {
                            braking = false;
                        }
                        // The parent's hitbox is copied last, so this actor's collision matches
                        // the parent's.
                        System.arraycopy(parent.hitbox, 0, hitbox, 0, 4);
                        break;
                    }
                    dead2 = true;
                    break;
                }
            case 16:
            case 35:
            case 45:
                {
                    syncPosition(false);
                    // Type 16 with action 1 counts tick down and is removed on the frame it goes
                    // from 2 to 1. A tick of 1 or less never hits 1, so such an actor waits.
                    if (frameIndex2 == 16 && action == 1) {
                        tick--;
                        if (tick == 1) {
                            dead2 = true;
                            spawnEffect(131072);
                            recordStat(0);
                        }
                        break;
                    }
                    if (frameIndex2 == 35) {
                        if (action == 24 || action == 26) {
                            // An actor of type 9 whose actionTimer2 has a nonzero low 16 bits
                            // switches this one to action 25. It also sets flag 8 on its object.
                            for (int i = GameCanvas.firstActorIndex; i < GameCanvas.actors.length; i++) {
                                if (GameCanvas.actors[i].frameIndex2 == 9 && (GameCanvas.actors[i].actionTimer2 & 0xffff) != 0
                                        && hasBoxOverlap(ownerId, i)) {
                                    setAction(25);
                                    GameCanvas.objectFlags[slot] |= 8;
                                }
                            }
                            if (health <= 0 && animating) {
                                setAction(25);
                                GameCanvas.objectFlags[slot] |= 8;
                            } else if (health >= 1) {
                                // Health is refilled to 10 each frame. Only damage that brings it
                                // to zero within a single frame destroys it.
                                health = 10;
                            }
                            boolean touchesHero = hasBoxOverlap(ownerId, GameCanvas.playerSlot);
                            // Contact is checked against the hero and against the actor at index
                            // brightness.
                            if (action == 24 && (touchesHero || hasBoxOverlap(ownerId, brightness))) {
                                if (!GameCanvas.hero.attacking && !paused && !GameCanvas.hero.done) {
                                    if (touchesHero) {
                                        GameCanvas.hero.takeDamage(10);
                                    }
                                    adjustLevel(-2);
                                }
                                setAction(25);
                                GameCanvas.objectFlags[slot] |= 8;
                            }
                            break;
                        }
                        if (action == 25) {
                            if (finished) {
                                dead2 = true;
                            }
                            break;
                        }
                        if (action == 4) {
                            moveAndAnimate(false);
                        }
                    }
                    if (health <= 0 && animating) {
                        animating = false;
                        if (frameIndex2 == 16 && action == 2) {
                            spawnEffect(1245184);
                        } else {
                            spawnEffect(131072);
                        }
                        spawnEffect(1966080);
                        // Type 45 reads its drop from config[1]; types 16 and 35 read it from
                        // config[2].
                        int dropIndex = frameIndex2 == 45 ? 1 : 2;
                        if (config[dropIndex] >= 0) {
                            spawnEffect(config[dropIndex] << 24);
                            player.resetFrame(1001);
                            player.variant = GameCanvas.random.nextInt() & 3;
                        }
                        recordStat(0);
                        if (frameIndex2 == 16) {
                            if (action == 2) {
                                setAction(0);
                            } else {
                                dead2 = true;
                            }
                            // A waiting neighbour of type 16 (tick below 0) gets tick 6. Counting
                            // down from there, it is removed on its fifth update, so destruction
                            // moves along the chain.
                            if (lastTargetId != -1 && GameCanvas.actors[lastTargetId].frameIndex2 == 16
                                    && GameCanvas.actors[lastTargetId].action == 1 && GameCanvas.actors[lastTargetId].tick < 0) {
                                GameCanvas.actors[lastTargetId].tick = 6;
                            }
                            break;
                        }
                        if (frameIndex2 == 35) {
                            if (action == 4) {
                                setAction(5);
                                GameCanvas.objectFlags[slot] |= 4;
                                break;
                            }
                            dead2 = true;
                            break;
                        }
                        dead2 = true;
                    }
                    break;
                }
            case 17:
            case 43:
                finishEntry();
                break;
            case 18:
                {
                    if (done && armed) {
                        done = false;
                        dirSign = 0;
                        animIndex3 = GameCanvas.hero.animIndex3;
                        anchorX = 0;
                        animIndex = 0;
                        animating = true;
                        attackOn = false;
                        GameCanvas.resetInput();
                    }
                    if (!initialized && action == 0) {
                        initialized = true;
                        GameCanvas.hitPoints = ownerId;
                        // Parts come from config[7] to config[12]. Each spawned index is written
                        // back into config and also filed under the GameCanvas field picked by the
                        // part's starting action. The removal code below reads those fields.
                        for (int i = 7; i <= 12; i++) {
                            if (config[i] != -1) {
                                int spawned = GameCanvas.spawnLinked(config[i] & 0xffff, ownerId);
                                GameCanvas.actors[spawned].parent = this;
                                GameCanvas.actors[spawned].active = true;
                                config[i] = (byte) spawned;
                                if (GameCanvas.actors[spawned].action == 4) {
                                    GameCanvas.bonusTimer = spawned;
                                } else if (GameCanvas.actors[spawned].action == 6) {
                                    GameCanvas.coins = spawned;
                                } else if (GameCanvas.actors[spawned].action == 8) {
                                    GameCanvas.bonusTimer2 = spawned;
                                } else if (GameCanvas.actors[spawned].action == 12) {
                                    GameCanvas.levelTimer = spawned;
                                } else if (GameCanvas.actors[spawned].action == 16) {
                                    GameCanvas.cameraTargetX = spawned;
                                } else if (GameCanvas.actors[spawned].action == 21) {
                                    GameCanvas.jumpCount = spawned;
                                }
                            }
                        }
                    }
                    // Without a route, parts other than actions 0, 26, 27 and 28 snap to the
                    // parent. Actions 0 and 26 descend 1024 per frame until posY2 reaches 19968.
                    if (done && actionIndex == -1) {
                        if (action != 0 && action != 26) {
                            if (action != 27 && action != 28) {
                                posX2 = parent.posX2;
                                posY2 = parent.posY2;
                                posX = parent.posX;
                                posY = parent.posY;
                            }
                        } else {
                            if (posY2 < 19968) {
                                if (action == 26) {
                                    posX2 += cameraX;
                                }
                                if (action == 0) {
                                    // Action 0 sways 512 per frame and turns when more than 10240
                                    // from 30720, so it stays near 20480 to 40960.
                                    if (Math.abs(posX2 - 30720) > 10240) {
                                        dirSign = -dirSign;
                                    }
                                    posX2 += dirSign << 9;
                                }
                                posY2 += 1024;
                            }
                            syncPosition(true);
                        }
                        if (action == 0) {
                            attackOn = true;
                        }
                    }
                    if (action <= 3) {
                        animating = phase >= 3;
                        int newAction = action;
                        if (actionIndex != -1) {
                            moveAndAnimate(false);
                            // Once the route sets chasing, the body, all six filed parts and the
                            // session state are removed or reset together.
                            if (chasing) {
                                dead2 = true;
                                GameCanvas.actors[GameCanvas.bonusTimer].dead2 = true;
                                GameCanvas.actors[GameCanvas.coins].dead2 = true;
                                GameCanvas.actors[GameCanvas.cameraTargetX].dead2 = true;
                                GameCanvas.actors[GameCanvas.jumpCount].dead2 = true;
                                GameCanvas.actors[GameCanvas.bonusTimer2].dead2 = true;
                                GameCanvas.actors[GameCanvas.levelTimer].dead2 = true;
                                resetSessionState();
                            }
                        } else if (phase < 4) {
                            // A nonzero repeatCount is a knock-back glide that loses 3 each frame.
                            // It reaches zero only from a multiple of 3: 15 gives steps of 3840,
                            // 3072, 2304, 1536 and 768, which is 11520 over five frames.
                            if (repeatCount == 0) {
                                minPos = 12288;
                                colOffset = 49152;
                                // Patrol limits: phase 2 uses 49152 to 61440 (centre 55296), phase
                                // 1 uses 0 to 12288 (centre 6144), and other phases use 12288 to
                                // 49152.
                                if (phase == 2) {
                                    minPos = 49152;
                                    colOffset = 61440;
                                    missCount = (minPos + colOffset) / 2;
                                    bonusActive = false;
                                    aligned = true;
                                } else if (phase == 1) {
                                    minPos = 0;
                                    colOffset = 12288;
                                    missCount = (minPos + colOffset) / 2;
                                    bonusActive = false;
                                    aligned = true;
                                } else if ((hasFlag(4100) || hasFlag(16392)) && GameCanvas.gameState != hitCount
                                        && (posX2 > minPos || posX2 < colOffset)) {
                                    bonusActive = true;
                                    hitCount = GameCanvas.gameState;
                                    bonusActive = false;
                                }
                                if (bonusActive) {
                                    if (hasFlag(37380)) {
                                        posX2 += 1024;
                                    } else {
                                        posX2 -= 1024;
                                    }
                                    if (posX2 < minPos || posX2 > colOffset) {
                                        bonusActive = false;
                                        aligned = false;
                                    }
                                }
                                // Within 10240 of the hero, the current x becomes the patrol
                                // centre, and the body swings 512 per frame up to 12800 either
                                // side. Outside phases 1 and 2 the lock is dropped once the hero
                                // is more than 10240 from that centre.
                                if (!aligned && Math.abs(posX2 - GameCanvas.hero.posX2) < 10240) {
                                    aligned = true;
                                    missCount = posX2;
                                    dirSign = posX2 - GameCanvas.hero.posX2 <= 0 ? -1 : 1;
                                }
                                if (aligned) {
                                    if (Math.abs(posX2 - missCount) > 12800) {
                                        dirSign = -dirSign;
                                    }
                                    if (posX2 < minPos) {
                                        dirSign = 1;
                                    } else if (posX2 > colOffset) {
                                        dirSign = -1;
                                    }
                                    posX2 += dirSign << 9;
                                    if (Math.abs(missCount - GameCanvas.hero.posX2) > 10240 && phase != 2 && phase != 1) {
                                        aligned = false;
                                    }
                                } else if (posX2 - GameCanvas.hero.posX2 < 0) {
                                    posX2 += 512;
                                } else {
                                    posX2 -= 512;
                                }
                            } else {
                                posX2 += repeatCount << 8;
                                repeatCount = repeatCount > 0 ? repeatCount - 3 : repeatCount + 3;
                            }
                            syncPosition(true);
                        }
                        if (phase < 4) {
                            // frameCounter starts at 0, so the markers are first reset on the very
                            // first frame, then every 50.
                            if (frameCounter % 50 == 0) {
                                switch (phase) {
                                    case 0:
                                        if (hiScoreRow != -2) {
                                            hiScoreRow = 0;
                                        }
                                        if (hiScoreCol != -2) {
                                            hiScoreCol = 0;
                                        }
                                        if (hiScoreRow == -2 && hiScoreCol == -2) {
                                            phase = 1;
                                        }
                                        break;
                                    case 1:
                                        stageMarker = 0;
                                        break;
                                    case 2:
                                        lastStage2 = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            frameCounter++;
                        }
                        if (health > 0) {
                            if (phase == 3) {
                                phase = 4;
                            }
                            if (phase < 4) {
                                newAction = 0;
                            } else {
                                // In the attack phase, both config[1] and config[2] are spawned
                                // every 70 frames.
                                if (frameCounter++ % 70 == 0) {
                                    GameCanvas.spawnSprite(config[1]);
                                    GameCanvas.spawnSprite(config[2]);
                                }
                                // Attack cycle: the body moves 512 per frame toward an anchor
                                // taken at the hero's x, and snaps onto it within 512. It then
                                // dives.
                                if (atHomeY) {
                                    if (atHomeX) {
                                        anchorX = GameCanvas.hero.posX2;
                                        atHomeX = false;
                                    } else {
                                        if (posX2 <= anchorX - 512) {
                                            posX2 += 512;
                                            dirSign = 1;
                                        } else if (posX2 >= anchorX + 512) {
                                            posX2 -= 512;
                                            dirSign = -1;
                                        }
                                        if (posX2 > anchorX - 512 && posX2 < anchorX + 512) {
                                            posX2 = anchorX;
                                            atHomeX = true;
                                        }
                                    }
                                }
                                if (atHomeX) {
                                    if (atHomeY) {
                                        // The dive drops 2560 per frame past animIndex, then
                                        // climbs 1280 per frame back to lastLevel. From 15360 it
                                        // reaches 53760 in 15 frames and climbs back in 30. It
                                        // drifts 256 per frame sideways between 12288 and 49152
                                        // throughout.
                                        if (animIndex < 51200) {
                                            animIndex = 51200;
                                            lastLevel = 15360;
                                        }
                                        atHomeY = false;
                                    } else {
                                        if (posY2 <= animIndex) {
                                            posY2 += 2560;
                                        } else {
                                            posY2 -= 1280;
                                            animIndex = lastLevel;
                                        }
                                        if (posY2 <= lastLevel) {
                                            atHomeY = true;
                                        }
                                        if (posX2 < 12288) {
                                            dirSign = 1;
                                        }
                                        if (posX2 > 49152) {
                                            dirSign = -1;
                                        }
                                        posX2 += dirSign << 8;
                                    }
                                }
                                syncPosition(true);
                                if (action != 1 || finished) {
                                    newAction = 2;
                                }
                            }
                            flipLatch();
                        } else {
                            hidden = false;
                            if (introPending) {
                                introPending = false;
                                phase++;
                                newAction = 1;
                            }
                            if (actionIndex != -1) {
                                // A set route forces the final phase.
                                phase = 5;
                            }
                            if (phase == 5) {
                                newAction = 3;
                                // The one-time setup runs on the first frame of phase 5, while
                                // countdown is still 30.
                                if (countdown == 30) {
                                    GameCanvas.shakeTimer = 10;
                                    spawnEffect(983040);
                                    alertNearby(20);
                                    if (actionIndex == -1) {
                                        GameCanvas.playing = false;
                                        GameCanvas.checkpointReached = true;
                                    }
                                    GameCanvas.sendCommand(11);
                                    GameCanvas.actors[GameCanvas.hitPoints].animIndex3 = GameCanvas.hero.animIndex3 - 1;
                                    GameCanvas.actors[GameCanvas.bonusTimer].animIndex3 = GameCanvas.hero.animIndex3 - 1;
                                    GameCanvas.actors[GameCanvas.coins].animIndex3 = GameCanvas.hero.animIndex3 - 1;
                                    GameCanvas.actors[GameCanvas.bonusTimer].dead2 = true;
                                    GameCanvas.actors[GameCanvas.coins].dead2 = true;
                                    GameCanvas.actors[GameCanvas.cameraTargetX].dead2 = true;
                                    GameCanvas.actors[GameCanvas.jumpCount].dead2 = true;
                                }
                                if (countdown <= 0) {
                                    recordStat(0);
                                    dead2 = true;
                                    cleared = true;
                                    resetSessionState();
                                }
                                // While a route is set, three effects are spawned whenever
                                // countdown is a multiple of 3: at 30, 27 and so on down to 0.
                                if (actionIndex != -1 && countdown % 3 == 0) {
                                    spawnEffect(301989888);
                                    player.actionIndex = 87 + GameCanvas.randomRange(0, 1);
                                    player.moving = true;
                                    spawnEffect(301989888);
                                    player.actionIndex = 89 + GameCanvas.randomRange(-1, 1);
                                    player.moving = true;
                                    spawnEffect(301989888);
                                    player.actionIndex = 92 + GameCanvas.randomRange(0, 1);
                                    player.moving = true;
                                }
                                countdown--;
                            }
                            if (phase == 4) {
                                // The refill is scaled per level: a scale of 120 gives 180 health.
                                health = 150 * GameData.bossHealthScale[GameCanvas.levelIndex] / 100;
                                phase++;
                            }
                            syncPosition(true);
                        }
                        setAction(newAction);
                    } else if (action <= 5) {
                        animating = phase == 2;
                        if (shouldRemove()) {
                            dead2 = true;
                        } else {
                            int newAction;
                            if (health > 0) {
                                newAction = 4;
                                flipLatch();
                            } else {
                                hidden = false;
                                if (canPause) {
                                    canPause = false;
                                    phase++;
                                    spawnEffect(786432);
                                    recordStat(0);
                                    GameCanvas.actors[GameCanvas.bonusTimer2].setAction(27);
                                    GameCanvas.actors[GameCanvas.bonusTimer2].health = 40;
                                    repeatCount = 15;
                                    GameCanvas.spawnSprite(config[1]);
                                    GameCanvas.spawnSprite(config[2]);
                                }
                                newAction = 5;
                            }
                            setAction(newAction);
                            GameCanvas.actors[GameCanvas.bonusTimer2].hidden = hidden;
                        }
                    } else if (action <= 7) {
                        updateAi();
                    } else if (action <= 11) {
                        updateSeqA();
                    } else if (action <= 15) {
                        updateSeqB();
                    } else if (action <= 20) {
                        updateSeqC();
                    } else if (action <= 25) {
                        updateSeqD();
                    } else if (action >= 27) {
                        updateFalling();
                    }
                    // Contact with any boss part costs the hero 10, unless the hero is attacking,
                    // the game is paused, or the hero is done.
                    if (hasBoxOverlap(ownerId, GameCanvas.playerSlot) && !GameCanvas.hero.attacking && !paused
                            && !GameCanvas.hero.done) {
                        GameCanvas.hero.takeDamage(10);
                        adjustLevel(-2);
                    }
                    if (GameCanvas.currentSlot == 2 && actionIndex == -1 && this.action == 0) {
                        GameCanvas.playing = true;
                    }
                    break;
                }
            case 19:
            case 27:
            case 30:
            case 40:
            case 49:
            case 56:
                performAction();
                break;
            case 21:
                updateDefeat();
                break;
            case 22:
                updateBehavior();
                break;
            case 23:
                if (GameCanvas.currentSlot != 8) {
                    GameCanvas.playing = true;
                    updateStage();
                }
                break;
            case 25:
                {
                    // tick is compared before it grows. With config[3] = 20, the actor is removed
                    // on its 21st update.
                    if (tick++ == 0) {
                        lastX = 88;
                    }
                    if (actionTimer2 == -2147483600) {
                        if (tick > 15) {
                            dead2 = true;
                        }
                    } else if (tick > (config[3] & 0xff)) {
                        dead2 = true;
                    }
                    lastX -= 10;
                    syncPosition(true);
                    break;
                }
            case 26:
                updateChase();
                break;
            case 28:
                {
                    // pickups: the high byte of actionTimer2 selects the kind
                    if ((actionTimer2 & 0x7f000000) != 0) {
                        // This pickup clears deathPending on every frame it exists.
                        if (actionTimer2 == 150994944) {
                            deathPending = false;
                        }
                        // After collection (done false), the pickup moves by knockX and
                        // frameCursor each frame. On its third frame it sends command 19 and is
                        // removed.
                        if (!done) {
                            posX2 += knockX;
                            posY2 += frameCursor;
                            syncPosition(true);
                            if (tick++ == 2) {
                                GameCanvas.sendCommand(19);
                                dead2 = true;
                            }
                            break;
                        }
                        moveAndAnimate(false);
                        if (isBlocked(posX, posY, 1)) {
                            bounce(2);
                        }
                        if (hasBoxOverlap(ownerId, GameCanvas.playerSlot) && GameCanvas.hero.health > 0) {
                            // tick is reset on every touch, so the three-frame glide always starts
                            // from 0.
                            tick = 0;
                            switch (actionTimer2) {
                                case 100663296:
                                    // Pickups are counted up to 5; past that, each one records a
                                    // stat and plays a different effect instead.
                                    if (GameCanvas.pickupCount < 5) {
                                        GameCanvas.pickupCount++;
                                        GameCanvas.hero.spawnEffect(2031616);
                                        GameCanvas.sendCommand(16);
                                    } else {
                                        recordStat(2);
                                        GameCanvas.hero.spawnEffect(2162688);
                                        GameCanvas.sendCommand(14);
                                    }
                                    dead2 = true;
                                    break;
                                case 117440512:
                                    // This starts the partner (partnerTimer 101); the next kind
                                    // ends it, with a cooldown of 300.
                                    GameCanvas.partnerCooldown = 0;
                                    GameCanvas.partnerTimer = 101;
                                    GameCanvas.sendCommand(14);
                                    dead2 = true;
                                    break;
                                case 134217728:
                                    GameCanvas.partnerTimer = 0;
                                    GameCanvas.partnerCooldown = 300;
                                    GameCanvas.sendCommand(14);
                                    dead2 = true;
                                    break;
                                case 150994944:
                                    {
                                        adjustLevel(1);
                                        GameCanvas.hero.spawnEffect(1572864);
                                        GameCanvas.sendCommand(14);
                                        dead2 = true;
                                        break;
                                    }
                                case 167772160:
                                    {
                                        spawnEffect(21);
                                        cooldown3 = 100;
                                        player.active = true;
                                        dead2 = true;
                                        GameCanvas.sendCommand(14);
                                        break;
                                    }
                                case 301989888:
                                    {
                                        recordStat(3);
                                        // A third of the distance per frame brings the pickup to
                                        // the hero's position as of this frame in three frames. A
                                        // distance of 3000 moves 1000 per frame; integer division
                                        // drops up to 2 of the remainder.
                                        knockX = (GameCanvas.hero.posX2 - posX2) / 3;
                                        frameCursor = (GameCanvas.hero.posY2 - posY2) / 3;
                                        GameCanvas.hero.spawnEffect(1572864);
                                        GameCanvas.sendCommand(19);
                                        break;
                                    }
                                case 603979776:
                                case 620756992:
                                case 637534208:
                                    {
                                        recordStat(2);
                                        dead2 = true;
                                        GameCanvas.objectFlags[slot] |= 8;
                                        int effect = 2555904;
                                        if (actionTimer2 == 620756992) {
                                            effect = 2621440;
                                        } else if (actionTimer2 == 637534208) {
                                            effect = 2686976;
                                        }
                                        spawnEffect(effect);
                                        player.direction = direction;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // This switches to the glide branch above. Kinds that were not removed
                            // fly to the hero and vanish there.
                            done = false;
                        }
                        break;
                    }
                    // Values with zero in bits 24 to 30 but a nonzero third byte come here, for
                    // example 1441792 = 22 << 16.
                    if ((actionTimer2 & 0xff0000) != 0) {
                        if (actionTimer2 == 1441792) {
                            if (finished) {
                                animIndex3 = 1;
                                // The actor turns itself into type 27 with a random action (roll
                                // modulo 6, the absolute value taken first) and moves 23040 down.
                                // From the next frame, the type 27 handler runs it.
                                frameIndex2 = 27;
                                int roll = GameCanvas.random.nextInt();
                                setAction((roll > 0 ? roll : -roll) % 6);
                                posY2 += 23040;
                                syncPosition(true);
                                if (alternate) {
                                    alternate = false;
                                }
                                break;
                            }
                            posX2 = posX2;
                            posY2 = posY2;
                            syncPosition(true);
                            break;
                        }
                        if (actionTimer2 == 2293760) {
                            if (finished) {
                                dead2 = true;
                                break;
                            }
                            posX2 = lastX;
                            posY2 = lastY;
                            syncPosition(true);
                            if (frameIndex == 7) {
                                alertNearby(5);
                            }
                            break;
                        }
                        if (actionTimer2 == 2228224) {
                            if (finished) {
                                dead2 = true;
                            }
                            break;
                        }
                        if (actionTimer2 != 1572864 && actionTimer2 != 1638400 && actionTimer2 != 2031616
                                && actionTimer2 != 2097152 && actionTimer2 != 2162688) {
                            if (actionTimer2 != 2555904 && actionTimer2 != 2621440 && actionTimer2 != 2686976) {
                                // Touching this effect costs the hero 999.
                                if (actionTimer2 == 3997696) {
                                    if (finished) {
                                        dead2 = true;
                                    }
                                    if (hasBoxOverlap(ownerId, GameCanvas.playerSlot) && GameCanvas.hero.health > 0) {
                                        GameCanvas.hero.takeDamage(999);
                                    }
                                    syncPosition(true);
                                    break;
                                }
                                if (finished) {
                                    dead2 = true;
                                    break;
                                }
                                // Effects 262144 and 65536 do not shake their host. Others do, but
                                // only when the host is of type 11.
                                if (actionTimer2 != 262144 && actionTimer2 != 65536 && parent != null && parent.frameIndex2 == 11) {
                                    // shake the host around its last position
                                    Actor host = parent;
                                    host.posX2 = host.lastX;
                                    host.posY2 = host.lastY;
                                    // nextInt() % 2 is -1, 0 or 1, so each axis jitters by -256, 0
                                    // or 256.
                                    host.posX2 += GameCanvas.random.nextInt() % 2 << 8;
                                    host.posY2 += GameCanvas.random.nextInt() % 2 << 8;
                                    host.syncPosition(true);
                                    posX2 = parent.lastX;
                                    posY2 = parent.lastY;
                                }
                                break;
                            }
                            if (finished) {
                                dead2 = true;
                            }
                            syncPosition(false);
                            break;
                        }
                        // These effects follow the hero until their animation finishes.
                        if (finished) {
                            dead2 = true;
                        }
                        posX2 = GameCanvas.hero.posX2;
                        posY2 = GameCanvas.hero.posY2;
                        syncPosition(true);
                    }
                    break;
                }
            case 29:
                updateExpiring();
                break;
            case 31:
                updateWander();
                break;
            case 33:
                updateCarrier();
                GameCanvas.playing = true;
                break;
            case 34:
                updateBehavior2();
                break;
            case 39:
                updateBlink();
                break;
            case 41:
                // Owned by the player slot, this type stays hidden and only moves.
                if (ownerId == GameCanvas.playerSlot) {
                    hidden = true;
                    updateMotion();
                    break;
                }
                updateGuard();
                GameCanvas.playing = true;
                break;
            case 42:
                if (this.action == 3) {
                    updateAi2();
                    break;
                }
                updateTurret();
                break;
            case 44:
                updateAttack();
                break;
            case 46:
                GameCanvas.playing = true;
                updateEscort();
                break;
            case 47:
                updateSwinger();
                break;
            case 50:
                GameCanvas.playing = true;
                updateBossAi();
                break;
            case 51:
                {
                    if (config[6] != 0) {
                        active = true;
                    }
                    if (actionIndex == -1) {
                        // Without a route, it falls config[1] << 8 per frame: config[1] = 4 gives
                        // 1024.
                        posY += config[1] << 8;
                    } else {
                        setAction(moveAndAnimate(false));
                    }
                    if (fastMode && config[6] != 0) {
                        syncPosition(true);
                    } else {
                        syncPosition(false);
                    }
                    if (config[6] != 0) {
                        // wrap back to the top once below the screen
                        if (posY2 > 81920) {
                            posY2 = -7680;
                        }
                        syncPosition(true);
                    }
                    break;
                }
            case 53:
                updateLinkState();
                break;
            case 60:
                GameCanvas.triggerEvent(config[0]);
                dead2 = true;
                break;
            default:
                break;
        }
        // while slow motion runs, other actors only cover a fraction of their step
        if (this != GameCanvas.hero && (frameIndex2 != 9 || actionTimer2 != 21) && GameCanvas.slowMotion > 0) {
            // k 8 keeps an eighth of the step and k 16 a sixteenth: 1000 becomes 125 or 62.
            // Integer division drops steps smaller than k entirely. The hero gets the milder 8/10
            // scaling in the motion case instead.
            int k = 8;
            if (frameIndex2 == 9 && (actionTimer2 & 0xff) != 0) {
                k = 16;
            }
            this.posX = startX + (this.posX - startX) / k;
            this.posY = startY + (this.posY - startY) / k;
            syncPosition(false);
        }
    }
}
