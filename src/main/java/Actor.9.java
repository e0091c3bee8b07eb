public final class Actor {

    private static int[] bankAddrsA = {0x2A0000, 0x2B0000, 0x2C0000, 0x2D0000, 0x2E0000};
    private static int[] bankAddrsB = {0x2F0000, 0x300000, 0x310000, 0x320000, 0x330000};
    private static int[][] spawnPoints = {{15360, 12800}, {15360, 38400}, {15360, 64000}, {46080, 12800},
            {46080, 38400}, {46080, 64000}};

    public static Actor cachedActor;
    
    private static int anchorX;

    private static int animIndex;
    
    private static boolean deathPending;

    private static int targetSlot;

    public int frameIndex2;
    public int direction;
    public boolean animating;
    public boolean initialized;
    public boolean braking;
    public boolean hidden;
    public int animFrame = -1;
    public int tick;
    public static int coins;
    private int lastX;
    private int lastY;
    public int action = -1;
    public int actionIndex = -1;
    private int cooldown2;
    public int health;
    public boolean finished;
    public boolean active;
    public boolean dead2;
    public boolean attacking;
    public boolean active2;
    public int ownerId;
    public int posX;
    public int posY;
    public int posX2;
    public int posY2;
    public int[] frameSequence;

    public int[] config;

    public Actor parent;
    
    private boolean bumped = false;
    private boolean done = false;

    private int savedHealth = -1;
    
    public int variant;
    public int state;
    
    private static int currentAnim;
    private static int pendingState;
    private static int defaultState;
    private static boolean forceFire = false;

    public static int bonusIdA;
    public static int bonusIdB;

    public static Actor[] activeEnemies = new Actor[5];
    private static boolean armed;
    private static boolean chargeReady;
    private static int chargeProgress;
    private static int chargeStep;
    private static int[] slotA;
    private static int[] slotB;
    private static int[][] slotTable = new int[5][3];
    private static boolean bossActive = false;
    private static boolean alternate = true;

    public static Actor player;

    private int animIndex2;

    private int baseDamage;
    private static byte[] readyActions;
    private static byte[] attackActions;
    private static byte[] recoverActions;
    private static byte[] idleActions;
    /** action shown when the part is destroyed */
    private static byte[] deathActions;

    private static int[] childOffsetX;

    private static int[] childOffsetY;

    int actionTimer = -1;
    int attackCount;
    int attackEnd;
    private boolean keepsVelocity;
    int knockX;
    int frameCursor;
    private boolean chasing;

    private int brightness;

    
    private void updateBehavior2() {
        if (!initialized) {
            initialized = true;
            braking = false;
            state = 0;
            if (action == 0) {
                animIndex2 = 0;
                // Integer scaling, e.g. config[1] 200 at scale 150 gives 300.
                baseDamage = config[1] * Tables.levelScale[Game.levelIndex] / 100;
            } else if (action == 10) {
                animIndex2 = 1;
            } else if (action == 5) {
                animIndex2 = 2;
            } else if (action == 15) {
                animIndex2 = 3;
            }
        }

        // Offsets are config[5] and config[6] times 256, e.g. 4 gives 1024. Position follows the
        // parent even after dead2.
        posX2 = parent.posX2 + (config[5] << 8);
        posY2 = parent.posY2 + (config[6] << 8);
        syncPosition(true);
        lastX = posX2;
        
        if (dead2) {
            return;
        }
        
        // The state != 4 check makes the death handling run once.
        if (health <= 0 && state != 4) {
            state = 4;
            braking = false;
            setAction(deathActions[animIndex2]);
            // The part with index 0 sets the parent to state 3 on the death where pendingState is
            // 2, otherwise to state 4. Clearing currentAnim stops every part from re-arming in
            // state 0.
            if (animIndex2 == 0) {
                if (pendingState == 2) {
                    parent.state = 3;
                } else {
                    parent.state = 4;
                }
                parent.moving = true;
                currentAnim = -1;
                spawnEffect(1 << 17);
                pendingState++;
            } else {
                spawnEffect(1 << 16);
            }
        }
        switch (state) {
        case 0: {
            // Index 3 also answers when currentAnim is 2.
            if (animIndex2 == currentAnim
                    || (currentAnim == 2 && animIndex2 == 3)) {
                // Under currentAnim 1, parts holding a bonus id wait until the parent reaches
                // state 7.
                if (currentAnim != 1
                        || (ownerId != bonusIdA && ownerId != bonusIdB)
                        || parent.state == 7) {
                    setAction(readyActions[animIndex2]);
                }
            }
            if (action == readyActions[animIndex2] && finished) {
                state = 1;
                actionTimer = 0;
                attackCount = 0;
                braking = true;
                setAction(attackActions[animIndex2]);
                if (animIndex2 == 2 || animIndex2 == 3) {
                    // slotA and slotB are shared by all parts and need at least 4 entries.
                    for (int k = 0; k < 4; k++) {
                        slotA[k] = 0;
                        slotB[k] = 0;
                    }
                    chargeProgress = 0;
                    chargeStep = 0;
                } else if (animIndex2 == 1) {
                    // alternate is static, so successive index-1 starts across all parts
                    // alternate. Every second start delays its first shot by 20 calls.
                    alternate = !alternate;
                    if (alternate) {
                        actionTimer = 20;
                    }
                }
            }
            break;
        }
        case 1: {
            if (animIndex2 == 0) {
                advanceAnimation(3328, false);
            } else {
                advanceAnimation(2560, false);
            }
            // advanceAnimation reloads actionTimer with cooldown2 at the end of a burst and its
            // loop test then decrements it once, so it reads cooldown2 - 1 only on the tick a
            // burst completes.
            if (actionTimer == cooldown2 - 1) {
                state = 3;
                if (animIndex2 == 2 || animIndex2 == 3) {
                    chargeReady = true;
                    chargeProgress += 3;
                }
            }
            break;
        }
        case 2: {
            setAction(recoverActions[animIndex2]);
            if (finished) {
                state = 0;
                setAction(idleActions[animIndex2]);
            }
            break;
        }
        case 3: {
            // animIndex2 is only set to 0-3, so state 3 always lasts a single call.
            if (animIndex2 >= 0) {
                state = 2;
            }
            break;
        }
        case 4: {
            // The delay is config[4] read as 0-255, counted from tick's value on entry.
            if (tick++ > (config[4] & 0xff)) {
                if (animIndex2 == 1) {
                    if (ownerId == bonusIdA) {
                        bonusIdA = -1;
                    }
                    if (ownerId == bonusIdB) {
                        bonusIdB = -1;
                    }
                }
                // Unless the parent is in state 3, the index-0 part revives. Example: baseDamage
                // 300 becomes 420, and pendingState 1 at scale 100 adds 50, giving health 470.
                // Other parts stay in state 4.
                if (animIndex2 == 0 && parent.state != 3) {
                    baseDamage = baseDamage * 14 / 10;
                    health = baseDamage;
                    tick = 0;
                    state = 0;
                    parent.state = 5;
                    parent.moving = false;
                    braking = true;
                    defaultState = pendingState;
                    health += pendingState * 50 * Tables.levelScale[Game.levelIndex] / 100;
                    savedHealth = health;
                    setAction(idleActions[animIndex2]);
                }
            }
            break;
        }
        }
        if (parent.state != 5) {
            flipLatch();
        } else {
            hidden = false;
        }
    }
    
    private void performAction() {
        int move = moveAndAnimate(false);
        if (frameIndex2 == 19) {
            if (active2 && !initialized) {
                initialized = true;
                // Random.nextInt() % 3 ranges from -2 to 2, so the drift is -512 to 512 per call,
                // chosen once.
                lastX = (Game.random.nextInt() % 3) << 8;
                lastY = (Game.random.nextInt() % 3) << 8;
            }
            posX2 += lastX;
            posY2 += lastY;
        } else if (frameIndex2 == 30 || frameIndex2 == 56 || frameIndex2 == 59) {
            if (frameIndex2 == 30 && move == 11) {
                spawnEffect(0x1B0000);
            } else {
                setAction(move);
            }
            if (frameIndex2 == 56 && (move == 15 || move == 16)) {
                if (boxesOverlap(ownerId, Game.activeIndexList[targetSlot]) || boxesOverlap(ownerId, Game.activeIndexList[Game.hitCount])) {
                    setAction(16);
                } else {
                    setAction(15);
                }
            }
            if (action == 15 || action == 16) {
                active = true;
                if (chasing) {
                    resetFrame(actionIndex);
                    posX = lastX;
                    posY = lastY;
                    syncPosition(false);
                }
            }
        } else if (frameIndex2 == 40 && move == 14) {
            spawnEffect(1 << 16);
            dead2 = true;
        } else if (frameIndex2 == 27) {
            // The actor is removed once posY2 exceeds 0x15E00 (89600).
            posY2 -= coins;
            if (posY2 - 0x1e00 > 0x14000) {
                dead2 = true;
            }
        }
        syncPosition(true);
    }
    
    private void updateChase() {
        if (health <= 0) {
            setAction(2);
            spawnEffect(0x30000);
            dead2 = true;
            braking = false;
            recordStat(0);
            forEachMatch(453, 2, 5);
            return;
        }
        if (!chasing) {
            moveAndAnimate(false);
        } else {
            if (frameCursor == 0) {
                knockX = (posX2 < Game.player.posX2) ? 1024 : -1024;
                posX2 += knockX;
                // The 1024 step cannot jump the 1025-wide window of ±512, so the horizontal
                // approach always ends in the window. After that frameCursor is the per-tick
                // vertical speed.
                if (posX2 >= Game.player.posX2 - 512 && posX2 <= Game.player.posX2 + 512) {
                    knockX = 0;
                    frameCursor = 2048;
                }
            } else {
                posY2 += frameCursor;
            }
            syncPosition(true);
        }
        flipLatch();
    }

    private void updateExpiring() {
        if (health <= 0) {
            syncPosition(true);
            if (tick == 0) {
                hidden = false;
                braking = false;
                setAction(2);
                spawnEffect(0x1C0000);
                if (config[9] >= 0) {
                    // For config[9] from 0 to 127 the shifted id stays positive and falls in the
                    // top-byte branch of spawnEffect; a negative value skips it.
                    spawnEffect(config[9] << 24);
                    player.resetFrame(89);
                }
                for (int k = 0; k < 4; k++) {
                    // config[4]-config[7] hold child actor indexes in their low 16 bits, with -1
                    // for an empty slot. Children are cut loose here so they do not outlive this
                    // actor.
                    if (config[k + 4] != -1) {
                        cachedActor = Game.actors[config[k + 4] & 0xFFFF];
                        cachedActor.health = -1;
                        config[k + 4] = -1;
                        cachedActor.active = false;
                    }
                }
            }
            tick++;
            // The setup runs on the call where tick is 0. forEachMatch then runs on 14 calls, and
            // the 15th call removes the actor.
            if (tick >= 15) {
                dead2 = true;
                recordStat(0);
                return;
            }
            forEachMatch(481, 10, 5);
            return;
        }
        
        int move;
        if ((move = moveAndAnimate(false)) == 2) {
            // Health is only marked here; the death sequence runs on the next call.
            health = -1;
        } else {
            setAction(move);
            flipLatch();
        }
        for (int k = 0; k < 4; k++) {
            if (config[k + 4] != -1) {
                if (!(cachedActor = Game.actors[config[k + 4] & 0xFFFF]).dead2) {
                    if (cachedActor.health <= 0) {
                        config[k + 4] = -1;
                        cachedActor.dead2 = true;
                        cachedActor.active = false;
                    } else {
                        cachedActor.active = true;
                        // childOffsetX and childOffsetY need at least 4 entries.
                        cachedActor.posX2 = posX2 + childOffsetX[k];
                        cachedActor.posY2 = posY2 + childOffsetY[k];
                    }
                }
            }
        }
    }
    
    private void takeDamage(int amount) {
        health -= amount;
        attacking = true;
        // deathPending is static, so this fires once across all actors until it is set again.
        // Frame kind 5 is excluded.
        if (frameIndex2 != 5 && deathPending & health <= 0) {
            spawnEffect(0x09000000);
            player.resetFrame(1001);
            deathPending = false;
        }
    }

    private void recordStat(int kind) {
        switch (kind) {
        case 0: {
            Game.mineralTotal++;
            // frameIndex2 must be a valid index into Tables.unitCost.
            Game.ammoCount += Tables.unitCost[frameIndex2];
            return;
        }
        case 2: {
            Game.kills++;
            return;
        }
        case 3: {
            Game.bestTime++;
            Game.hearts++;
            // hearts are capped at 3.
            if (Game.hearts > 3) {
                Game.hearts = 3;
            }
            return;
        }
        default:
            return;
        }
    }

    public final int spawnEffect(int effect) {
        // the effect id's set bit ranges select which kind of actor is spawned
        if (effect > 0) {
            if ((effect & 0xFFFF) != 0 && animFrame >= 0) {
                Game.initSprite(ownerId, effect);
                player.setAction(Game.levelTiles[animFrame][attackEnd][0]);
                player.posX2 = posX2 + (Game.levelTiles[animFrame][attackEnd][1] << 8);
                player.posY2 = posY2 + (Game.levelTiles[animFrame][attackEnd][2] << 8);
                // Copies row entries 3-12 into config, sign-extended from bytes; config entries
                // past index 9 become 0. Row entries 7-9, which advanceAnimation reads as burst
                // length, delay and keep-velocity flag, therefore land in config[4]-config[6].
                byte[] cfg = new byte[player.config.length];
                System.arraycopy(Game.levelTiles[animFrame][attackEnd], 3, cfg, 0, 10);
                for (int j = 0; j < cfg.length; j++) {
                    player.config[j] = cfg[j];
                }
                player.tick = 0;
                player.health = player.config[7];
                player.braking = player.health > 0;
                // A nonzero low byte takes precedence over the exact ids below, which all have a
                // zero low byte.
                if ((effect & 0xFF) != 0) {
                    player.frameSequence = Game.offsetsX;
                    player.animIndex3 = Game.player.animIndex3;
                } else if (effect == 0xC00) {
                    // config[2] must be nonzero here. Example: config[2] = 40 gives 10240;
                    // animIndex 25000 gives posY2 4520 and tick 3.
                    player.posY2 = animIndex % (player.config[2] << 8);
                    player.posX2 = anchorX;
                    player.tick = animIndex / (player.config[2] << 8) + 1;
                } else if (effect == 0x100) {
                    player.posY2 = animIndex % (player.config[2] << 8);
                    player.posX2 = anchorX;
                } else if (effect == 0x500) {
                    player.posY2 = animIndex;
                    player.posX2 = anchorX;
                } else if (effect == 0x600) {
                    player.posY2 -= 17920;
                } else if (effect == 0xD00 || effect == 0x200) {
                    player.parent = this;
                    player.offsetX = Game.levelTiles[animFrame][attackEnd][1] << 8;
                    player.hitTimer = Game.levelTiles[animFrame][attackEnd][2] << 8;
                } else if (effect == 0xE00) {
                    player.frameIndex2 = 42;
                    player.setAction(3);
                }
                if (frameIndex2 == 15) {
                    int dx = Game.levelTiles[animFrame][attackEnd][1] << 8;
                    int dy = Game.levelTiles[animFrame][attackEnd][2] << 8;
                    // Offsets are rotated by variant and mirrored on x when direction is 32.
                    // Example: dx 2560, dy 1280 gives mid 1920, so variant 1 lands at x - 640, y +
                    // 1920. Variants outside 0-7 keep the placement set above.
                    int mid = (dx + dy) / 2;
                    if (variant == 0) {
                        player.posX2 = posX2 + dx;
                        player.posY2 = posY2 + dy;
                    } else if (variant == 4) {
                        player.posX2 = posX2 + dx;
                        player.posY2 = posY2 - dy;
                    } else if (variant == 1 || variant == 7) {
                        player.posX2 = posX2 + ((direction == 32 ? -mid + dx : mid - dx));
                        player.posY2 = posY2 + mid;
                    } else if (variant == 3 || variant == 5) {
                        player.posX2 = posX2 + ((direction == 32 ? -mid + dx : mid - dx));
                        player.posY2 = posY2 - mid;
                    } else if (variant == 2 || variant == 6) {
                        player.posX2 = posX2 + (direction == 32 ? -dy : dy);
                        player.posY2 = posY2 + dx;
                    }
                }
                player.syncPosition(true);
                if (player.config[0] == 0) {
                    player.knockX = player.config[1] << 8;
                    player.frameCursor = player.config[2] << 8;
                    if (effect == 0x100) {
                        player.frameCursor -= 0x800;
                    }
                } else if (player.config[0] == 1) {
                    // The first shot of a burst aims with aimAtTarget and stores the direction
                    // here. Later shots keep that direction scaled to config[3] << 8 by its summed
                    // absolute length. Example: 300 and -400 at speed 1400 give 600 and -800.
                    if (knockX == 0 && frameCursor == 0) {
                        player.aimAtTarget(player.config[3] << 8, Game.hitCount);
                        knockX = player.knockX;
                        frameCursor = player.frameCursor;
                    } else {
                        int total = Math.abs(knockX) + Math.abs(frameCursor);
                        int speed = player.config[3] << 8;
                        player.knockX = speed * knockX / total;
                        player.frameCursor = speed * frameCursor / total;
                    }
                }
                // Without the row 0 keep-velocity flag the stored direction is cleared, so every
                // shot re-aims.
                if (!keepsVelocity) {
                    knockX = 0;
                    frameCursor = 0;
                }
                switch (player.action) {
                case 21:
                case 22:
                case 58:
                case 60: {
                    Game.sendCommand(15);
                }
                default:
                    break;
                }
            } else if (effect == 0x15) {
                Game.initSprite(ownerId, effect);
                player.animIndex3 = Game.player.animIndex3;
                player.setAction(27);
                player.posX2 = Game.player.posX2;
                player.posY2 = Game.player.posY2;
                player.syncPosition(true);
                player.config[0] = 3;
            } else if ((effect & 0xFF0000) != 0) {
                if (effect == 1769472 || effect == (1 << 16)) {
                    Game.sendCommand(9);
                } else if (effect == 1835008 || effect == (2 << 16) || effect == 196608 || effect == 917504 || effect == 786432 || effect == 851968 || effect == 1245184 || effect == 720896 || effect == 983040) {
                    Game.sendCommand(10);
                } else if (effect == 2228224) {
                    Game.sendCommand(12);
                } else if (effect >= bankAddrsB[0] && effect <= bankAddrsB[4]) {
                    Game.sendCommand(10);
                }
                Game.initSprite(ownerId, effect);
                player.parent = this;
                // The upper bits give the action. Example: 1441792 >> 16 = 22.
                player.setAction(effect >> 16);
                if (effect == 1441792) {
                    player.animIndex3 = 1;
                    player.posY2 = posY2 + 7680;
                    player.posX2 = posX2 + 7680;
                } else if (effect == (1 << 20)) {
                    player.posX2 = posX2 + Tables.spawnOffset[0];
                    player.posY2 = posY2 + Tables.spawnOffset[1];
                } else if (effect == 2228224) {
                    player.posX2 = 30720;
                    player.posY2 = 40960;
                } else if (effect == 1310720) {
                    player.posX2 = anchorX;
                    player.posY2 = animIndex;
                    player.parent = null;
                } else if (effect == 3407872) {
                    player.posX2 = anchorX;
                    player.posY2 = animIndex;
                    player.parent = null;
                } else if (effect == 1966080) {
                    player.posX2 = posX2;
                    player.posY2 = posY2;
                    player.animIndex3 = 6;
                } else {
                    player.posX2 = posX2;
                    player.posY2 = posY2;
                }
                player.syncPosition(true);
                lastX = posX2;
                lastY = posY2;
            } else if ((effect & 0x7F000000) != 0) {
                Game.initSprite(ownerId, effect);
                // The top byte is the action, e.g. 0x09000000 gives 9.
                player.setAction(effect >> 24);
                player.animIndex3 = 6;
                player.posX2 = posX2;
                player.posY2 = posY2;
                player.frameSequence = Game.hitBoxes;
                if (ownerId == Game.hitCount) {
                    player.posY2 -= 2560;
                }
                player.syncPosition(true);
            }
        } else if (effect == 0x80000008 || effect == 0x80000009) {
            Game.initSprite(ownerId, effect);
            player.animIndex3 = Game.player.animIndex3;
            player.setAction(18);
            player.posX2 = posX2;
            player.posY2 = posY2;
            player.posY2 = (effect == 0x80000008) ? posY2 : posY2;
            player.syncPosition(true);
        } else if (effect == 0x80000020) {
            Game.initSprite(ownerId, effect);
            player.parent = this;
            player.active = true;
            player.posX2 = posX2;
            player.posY2 = posY2 - 512;
            player.syncPosition(true);
        } else if (effect == 0x80000060) {
            Game.initSprite(ownerId, effect);
            player.parent = this;
            player.frameIndex2 = 50;
            player.setAction(15);
            player.resetFrame(1002);
            // Masking with 3 gives 0-3 even for negative values.
            player.variant = (Game.random.nextInt() & 3);
            player.state = 13;
            player.initialized = true;
            player.posX2 = posX2;
            player.posY2 = posY2 - 16896;
            player.syncPosition(true);
        } else if (effect == 0x80000050) {
            Game.initSprite(ownerId, effect);
            player.parent = this;
            player.frameIndex2 = 15;
            player.setAction(4);
            player.animFrame = animFrame;
            player.cooldown2 = 2000;
            player.animIndex3 = config[5];
            player.health = Tables.unitHealth[15] * Tables.levelScale[Game.levelIndex] / 100;
            player.braking = true;
            player.posX2 = posX2;
            player.posY2 = posY2;
            player.syncPosition(true);
        } else if (effect == 0x80000030) {
            Game.initSprite(ownerId, effect);
            player.frameIndex2 = 25;
            player.setAction(2);
            player.posX2 = 30720;
            player.posY2 = 69120;
            player.syncPosition(true);
        } else if (effect == 0x80000070) {
            Game.initSprite(ownerId, effect);
            player.frameIndex2 = 41;
            player.setAction(37);
            player.posX2 = slotTable[0][1];
            player.posY2 = slotTable[0][2];
            // slotTable rows hold an in-use flag, x and y.
            slotTable[0][0] = 1;
            player.syncPosition(true);
            activeEnemies[0] = player;
        }
        return Game.firstActor;
    }

    private void advanceAnimation(int effect, boolean all) {
        if (animFrame < 0) {
            return;
        }
        if (all) {
            int savedFrame = attackEnd;
            attackEnd = 0;
            while (attackEnd < Game.levelTiles[animFrame].length) {
                spawnEffect(effect);
                attackEnd++;
            }
            // Every row fires once, and attackEnd is restored afterwards.
            attackEnd = savedFrame;
            return;
        }
        attackEnd = attackCount % Game.levelTiles[animFrame].length;
        byte delay = Game.levelTiles[animFrame][attackEnd][8];
        keepsVelocity = Game.levelTiles[animFrame][0][9] != 0;
        // A negative timer while animating fires at once. Row 0 entry 7 is the burst length; a
        // length of 1 or less goes straight to the cooldown.
        if (actionTimer < 0 && animating) {
            spawnEffect(effect);
            if (Game.levelTiles[animFrame][0][7] > 1) {
                actionTimer = delay;
                attackCount++;
            } else {
                actionTimer = cooldown2;
                attackCount = 0;
                if (frameIndex2 == 41) {
                    if (ownerId != Game.hitCount) {
                        forceFire = true;
                    }
                }
            }
            attackEnd = attackCount % Game.levelTiles[animFrame].length;
            delay = Game.levelTiles[animFrame][attackEnd][8];
        }
        // The post-decrement fires a shot when the timer reaches 0. A row delay of d gives one
        // shot every d calls, and a delay of 0 fires the next shot within the same call. Example:
        // burst 3, delay 5 fires on calls 1, 6 and 11.
        while (actionTimer-- == 0) {
            spawnEffect(effect);
            animating = true;
            attackCount++;
            if (attackCount >= Game.levelTiles[animFrame][0][7]) {
                actionTimer = cooldown2;
                attackCount = 0;
                knockX = 0;
                frameCursor = 0;
                if (frameIndex2 == 41) {
                    if (ownerId != Game.hitCount) {
                        forceFire = true;
                    }
                }
            } else {
                actionTimer = delay;
                attackEnd = attackCount % Game.levelTiles[animFrame].length;
                delay = Game.levelTiles[animFrame][attackEnd][8];
            }
        }
    }

}
