public final class Actor {

    private static int[] bankAddrsB = {2752512, 2818048, 2883584, 2949120, 3014656};
    private static int[] bankAddrsA = {3080192, 3145728, 3211264, 3276800, 3342336};
    /**
     * These x values match the 60 and 180 unit patrol bounds the boss uses.
     */
    private static int[][] spawnPoints = {{15360, 12800}, {15360, 38400}, {15360, 64000}, {46080, 12800},
            {46080, 38400}, {46080, 64000}};

    public int frameIndex;
    public int animFrame;
    public int action = -1;
    public boolean finished;
    public boolean active;
    public boolean dead;
    public int ownerId;
    public int posX2;
    public int posY;
    public int posX;
    public int posY2;
    public int[] frameSequence;
    public int[] config;
    public Actor parent;
    public boolean dead2;
    public boolean initialized;
    public boolean active3;
    public boolean hidden;
    public boolean animating;
    public int animIndex3 = -1;
    public int health;
    public int step = -1;
    public int attackCount;
    private int animDuration;
    public int state;

    public static boolean paused;
    public static int xMaxLeft;
    private static int attackCenterX;
    private static int peakY;
    public static boolean attackOn = false;
    private static boolean musicPlaying = false;
    private static int attackOrIndex2;
    private static int bossHitCount = 1537;
    private static int strideX = 1025;
    private static int targetPosX;
    private static int targetPosY;
    private static int moveDir;
    private static boolean bossInitialized = false;
    private static boolean flag2 = false;
    private static boolean enteredBossArena;
    private static boolean bossDefeated;
    private static boolean autoAlignX = true;
    private static boolean autoAlignY = true;
    private static int baseY = 0;
    /**
     * This starting value of 30 is shared by all actors because the field is static.
     */
    private static int countdown = 30;
    private static int xDir = -1;
    private static boolean volleyActive;
    private static int volleyCount;
    private static int volleyIndex;
    private static int[] slotA;
    private static int[] slotB;

    public static Actor player;

    int actionTimer = -1;
    int animStep;
    int bossRayIndex;

    /**
     * Until the object is dead, this waits on the linked entities. Once dead, it sets the camera
     * from config[0] a single time and sets dead2.
     */
    private void updateLinkState() {
        if (!this.dead) {
            // Waits until both linked entities carry flag 8
            if (config[1] != -1) {
                // Entity ids are kept in the low 16 bits of the config entries.
                if ((GameCanvas.entityFlags[config[1] & 0xffff] & 8) == 0) {
                    return;
                }
                if (config[2] != -1 && (GameCanvas.entityFlags[config[2] & 0xffff] & 8) == 0) {
                    return;
                }
                this.dead = true;
                return;
            }
        } else if (!this.initialized) {
            // A positive config[0] sets both camera coordinates to that value. Otherwise only
            // cameraX is reset and cameraY keeps its value.
            if (config[0] > 0) {
                GameCanvas.cameraY = GameCanvas.cameraX = config[0];
            } else {
                GameCanvas.cameraX = 0;
            }
            this.initialized = true;
            this.dead2 = true;
        }
    }

    /**
     * Scripted boss behaviour, driven by {@code state}.
     */
    private void updateBossAi() {
        if (!this.initialized) {
            this.initialized = true;
            this.active = true;
            syncPosition(false);
            attackOn = true;
            this.animating = false;
        }
        flipLatch();

        switch (this.state) {
            case -1:
                syncPosition(false);
                // The fight waits here until posY2 passes 20480 (80 units).
                if (this.posY2 > 20480) {
                    this.state = 0;
                    this.actionTimer = 0;
                    this.animStep = 0;
                    musicPlaying = false;
                    attackOrIndex2 = 50;
                    attackOn = false;
                    GameCanvas.resetInput();
                    this.animating = true;
                    return;
                }
                break;
            case 0:
                // Changing state does not stop this frame, so the rest of case 0 still runs.
                if (this.health <= 0) {
                    this.state = 1;
                }
                if (this.posX <= 15360) {
                    xDir = 1;
                }
                if (this.posX >= 46080) {
                    xDir = -1;
                }
                // Positions use 8 fractional bits: 768 per frame is 3 units, and the bounds 15360
                // and 46080 are 60 and 180 units.
                this.posX += xDir * 768;
                syncPosition(true);

                // The increment comes after the comparison, so the counter reaches the threshold
                // before it is reset. With attackOrIndex2 at 50, a new step starts every 51
                // frames.
                if (this.attackCount++ >= attackOrIndex2) {
                    this.attackCount = 0;
                    this.step++;
                    this.actionTimer = 0;
                    this.animStep = 0;
                    musicPlaying = false;
                    // Once step reaches 62, the attacks cycle 62, 63, 64, then back to 62.
                    if (this.step > 64) {
                        this.step = 62;
                    }
                    setAction(0);
                }

                // musicPlaying works as a latch for each step. It is set true when the attack
                // ends, so this branch idles until the next step bump clears it.
                if (this.step == 62 && !musicPlaying) {
                    this.animDuration = 20;
                    advanceAnimation(2560, false);
                    setAction(1);
                    if (this.animStep == 0 && this.finished) {
                        setAction(0);
                        musicPlaying = true;
                    }
                    attackOrIndex2 = 50;
                }

                if (this.step == 63 && !musicPlaying) {
                    if (this.action == 0) {
                        setAction(2);
                    }
                    if (this.action == 2 && this.finished) {
                        advanceAnimation(512, false);
                        setAction(3);
                    }
                    if (this.action == 3 && this.finished) {
                        setAction(0);
                        musicPlaying = true;
                    }
                    attackOrIndex2 = 50;
                }

                if (this.step == 64 && !musicPlaying) {
                    if (this.action == 0) {
                        setAction(4);
                    }
                    if (this.action == 4 && this.finished) {
                        setAction(5);
                        // The four slots are cleared before the volley starts.
                        for (int slot = 0; slot < 4; slot++) {
                            slotA[slot] = 0;
                            slotB[slot] = 0;
                        }
                        volleyCount = 0;
                        volleyIndex = 0;
                    }
                    if (this.action == 5) {
                        advanceAnimation(2560, false);
                        if (this.animStep == 0 && !musicPlaying) {
                            volleyActive = true;
                            volleyCount += 4;
                            this.bossRayIndex = 0;
                            musicPlaying = true;
                        }
                        if (this.finished) {
                            setAction(6);
                        }
                    }
                    if (this.action == 6 && this.finished) {
                        setAction(0);
                        musicPlaying = true;
                    }
                    // The gap after the volley is longer, at 71 frames.
                    attackOrIndex2 = 70;
                }

                moveAlongRouteOrTrail();
                return;
            case 1:
                // countdown starts at 30, so the effect plays 10 frames in and state 2 begins 21
                // frames after that.
                if (countdown == 20) {
                    spawnEffect(983040);
                    this.animating = false;
                    setAction(7);
                    bossDefeated = true;
                }
                if (countdown < 0) {
                    this.state = 2;
                    this.animating = true;
                    // Health is twice the low byte of config[6]; for example 0x05 gives 10.
                    this.health = (config[6] & 0xff) << 1;
                    this.step = 65;
                    // countdown is reset to 20 so the next phase's check fires on its first frame.
                    countdown = 20;
                    this.actionTimer = 0;
                    this.animStep = 0;
                    musicPlaying = false;
                    baseY = 15360;
                    peakY = 15360;
                    autoAlignY = false;
                }
                countdown--;
                return;
            case 2:
                if (this.health <= 0) {
                    this.state = 5;
                    countdown = 20;
                }

                if (this.action == 7 || this.action == 10) {
                    // Line up horizontally with the player first
                    if (autoAlignY) {
                        if (autoAlignX) {
                            // The player's x is sampled once per approach and is not tracked
                            // afterwards.
                            attackCenterX = GameCanvas.player.posX;
                            autoAlignX = false;
                        } else {
                            // The actor steps 512 toward the sampled x. The window of ±512 around
                            // it is as wide as one step, so the snap below always catches it.
                            if (this.posX <= attackCenterX - 512) {
                                this.posX += 512;
                                xDir = 1;
                            } else if (this.posX >= attackCenterX + 512) {
                                this.posX -= 512;
                                xDir = -1;
                            }
                            if (this.posX > attackCenterX - 512 && this.posX < attackCenterX + 512) {
                                this.posX = attackCenterX;
                                autoAlignX = true;
                                setAction(10);
                            }
                        }
                    }

                    // Then rise to the peak and drop back to the base height
                    if (autoAlignX) {
                        if (autoAlignY) {
                            // On the first climb the peak is raised to 270 units and the current
                            // height is kept as the floor to return to.
                            if (peakY < 69120) {
                                peakY = 69120;
                                baseY = this.posY2;
                            }
                            autoAlignY = false;
                        } else {
                            if (this.posY2 <= peakY) {
                                this.posY2 += 2560;
                            } else {
                                // Once above the peak, the actor falls at half the climb speed.
                                // Setting peakY to baseY keeps it falling on later frames.
                                this.posY2 -= 1280;
                                peakY = baseY;
                            }
                            if (this.posY2 <= baseY) {
                                autoAlignY = true;
                                this.actionTimer = 0;
                                this.animStep = 0;
                                musicPlaying = false;
                                // Steps 65 and 77 alternate the two ground attacks, 9 and 8.
                                if (this.step == 65) {
                                    setAction(9);
                                }
                                if (this.step == 77) {
                                    setAction(8);
                                }
                            }
                            if (this.posX < 12288) {
                                xDir = 1;
                            }
                            if (this.posX > 49152) {
                                xDir = -1;
                            }
                            // The actor drifts 256 (one unit) per frame while airborne and turns
                            // at 48 and 192 units.
                            this.posX += xDir << 8;
                        }
                    }
                }

                this.attackCount++;

                if (this.action == 9) {
                    this.animDuration = 40;
                    advanceAnimation(2560, false);
                    setAction(9);
                    if (this.animStep == 0) {
                        setAction(7);
                        this.attackCount = 0;
                        this.step++;
                        this.actionTimer = 0;
                        this.animStep = 0;
                        musicPlaying = false;
                        this.step = 77;
                    }
                }

                if (this.action == 8) {
                    this.animDuration = 40;
                    advanceAnimation(2560, false);
                    setAction(8);
                    if (this.animStep == 0) {
                        setAction(7);
                        this.attackCount = 0;
                        this.step++;
                        this.actionTimer = 0;
                        this.animStep = 0;
                        musicPlaying = false;
                        this.step = 65;
                    }
                }

                syncPosition(true);
                return;
            case 5:
                if (countdown == 20) {
                    spawnEffect(983040);
                    this.animating = false;
                }
                if (countdown == 7) {
                    setAction(11);
                }
                if (countdown < 0) {
                    setAction(11);
                    // The actor drops by 60 units as the next phase starts.
                    this.posY2 -= 15360;
                    syncPosition(true);
                    this.state = 6;
                    this.animating = true;
                    // Health for the last phase is the low byte of config[7], not doubled.
                    this.health = config[7] & 0xff;
                    this.step = 79;
                    countdown = 20;
                    this.actionTimer = 0;
                    this.animStep = 0;
                    musicPlaying = false;
                }
                countdown--;
                return;
            case 6:
                this.animIndex3 = GameCanvas.player.animIndex3;

                if (this.health <= 0) {
                    this.state = 12;
                    countdown = 20;
                }

                // Vertical movement only happens while the space 8192 (32 units) above is free.
                // Otherwise posY2 is reduced by xMaxLeft and the x target switches to the far
                // side.
                if (!isBlocked(this.posX2, this.posY - 8192, 0)) {
                    if (this.posY2 != targetPosY) {
                        if (this.posY2 > targetPosY) {
                            // Steps by bossHitCount (1537 per frame) without overshooting. Landing
                            // exactly on targetPosY lets the else branch pick a new target.
                            this.posY2 -= bossHitCount;
                            this.posY2 = this.posY2 < targetPosY ? targetPosY : this.posY2;
                        } else {
                            this.posY2 += bossHitCount;
                            this.posY2 = this.posY2 > targetPosY ? targetPosY : this.posY2;
                        }
                    } else {
                        // Pick a new random height, clamped to 40..125
                        int roll = GameCanvas.random.nextInt() % 30;
                        int offset = roll > 0 ? roll + 50 : roll - 50;
                        int next = offset + (targetPosY >> 8);
                        next = next > 125 ? 125 : next;
                        next = next < 40 ? 40 : next;
                        targetPosY = next << 8;
                    }
                } else {
                    this.posY2 -= xMaxLeft;
                    if (this.posX < 30720) {
                        moveDir = 1;
                        targetPosX = 61440;
                    } else {
                        moveDir = -1;
                        targetPosX = 0;
                    }
                }

                // moveDir * strideX << 1 means (moveDir * strideX) * 2, so the probe looks two
                // strides (2050) ahead. If that spot is blocked, the direction flips.
                if (isBlocked(this.posX2 + (moveDir * strideX << 1), this.posY, 0)) {
                    targetPosX = (moveDir = -moveDir) == -1 ? 5120 : 15728640;
                }

                if (this.posX != targetPosX) {
                    if (this.posX > targetPosX) {
                        this.posX -= strideX;
                        this.posX = this.posX < targetPosX ? targetPosX : this.posX;
                    } else {
                        this.posX += strideX;
                        this.posX = this.posX > targetPosX ? targetPosX : this.posX;
                    }
                } else {
                    // Pick a new random x target, clamped to 20..156
                    int roll = GameCanvas.random.nextInt() % 30;
                    int offset = roll > 0 ? roll + 50 : roll - 50;
                    int next = offset + (targetPosX >> 8);
                    next = next > 156 ? 156 : next;
                    next = next < 20 ? 20 : next;
                    targetPosX = next << 8;
                    moveDir = this.posX < targetPosX ? 1 : -1;
                }

                // attackCount is zeroed here and incremented below, so this fires every 60 frames
                // and advances the attack cycle 11, 12, 13, 14, 11.
                if (this.attackCount % 60 == 0) {
                    this.attackCount = 0;
                    if (this.action == 11) {
                        this.step = 86;
                        setAction(12);
                    } else if (this.action == 12) {
                        this.step = -1;
                        setAction(13);
                    } else if (this.action == 14) {
                        this.step = 79;
                        setAction(11);
                    }
                    musicPlaying = true;
                }
                this.attackCount++;

                if (this.action == 13 && this.finished) {
                    setAction(14);
                }

                if (musicPlaying) {
                    this.animDuration = 60;
                    advanceAnimation(2560, false);
                    if (this.animStep == 0) {
                        this.actionTimer = 0;
                        this.animStep = 0;
                        musicPlaying = false;
                    }
                }

                // The counter is incremented before this check, so action 14 spawns at counts 7,
                // 14, 21, 28 and 35, which makes five shots.
                if (this.action == 14 && this.attackCount % 7 == 0 && this.attackCount <= 35) {
                    spawnEffect(-2147483552);
                }

                syncPosition(true);
                return;
            case 12:
                this.animIndex3 = GameCanvas.player.animIndex3 - 1;
                // One-time end-of-fight work runs on the first frame of this state.
                if (countdown == 20) {
                    GameCanvas.heldKey = 10;
                    spawnEffect(983040);
                    alertNearby(20);
                    this.animating = false;
                    recordStat(0);
                    GameCanvas.playing = false;
                    GameCanvas.checkpointReached = true;
                    GameCanvas.sendCommand(11);
                }
                if (countdown < 0) {
                    this.dead2 = true;
                    // The result of spawnLinked is used as an index into GameCanvas.actors.
                    int next = GameCanvas.spawnLinked(config[8] & 0xffff, 0);
                    GameCanvas.actors[next].active = true;
                }
                countdown--;
                return;
            case 13: {
                // countdown is a shared static, and this object is dropped once it falls below 19.
                if (countdown < 19) {
                    this.dead2 = true;
                    return;
                }
                moveAndAnimate(false);
                if (overlaps(this.ownerId, GameCanvas.hitCount)) {
                    this.dead2 = true;
                    // Damage is dealt only when the player is not attacking, active3 is off and
                    // the game is not paused.
                    if (!GameCanvas.player.attacking && !paused && !GameCanvas.player.active3) {
                        GameCanvas.player.takeDamage(10);
                        adjustLevel(-2);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void finishEntry() {
        if (this.health <= 0) {
            spawnEffect(131072);
            this.dead2 = true;
            this.animating = false;
            this.hidden = false;
            if (config[6] != -1) {
                // config[6] is placed in the top byte of the effect code.
                spawnEffect(config[6] << 24);
                player.resetFrame(1001);
                // The & 3 keeps variant in 0..3 even when nextInt is negative.
                player.variant = GameCanvas.random.nextInt() & 3;
            }
            recordStat(0);
            return;
        }
        setAction(moveAndAnimate(false));
        flipLatch();
    }

    /**
     * Moves towards random targets, rising while blocked above, and returns the
     * frame code for the current horizontal direction.
     */
    private int steerAndPickFrame(int step) {
        int rval = step;

        if (!isBlocked(this.posX2, this.posY - 8192, 0)) {
            flag2 = false;
            if (this.posY2 != targetPosY) {
                if (this.posY2 > targetPosY) {
                    this.posY2 -= bossHitCount;
                    this.posY2 = this.posY2 < targetPosY ? targetPosY : this.posY2;
                } else {
                    this.posY2 += bossHitCount;
                    this.posY2 = this.posY2 > targetPosY ? targetPosY : this.posY2;
                }
            } else {
                // Pick a new random height, clamped to 20..125
                int roll = GameCanvas.random.nextInt() % 30;
                int offset = roll > 0 ? roll + 50 : roll - 50;
                int next = offset + (targetPosY >> 8);
                next = next > 125 ? 125 : next;
                next = next < 20 ? 20 : next;
                targetPosY = next << 8;
            }

            // The subtraction binds before the shift, so this is the distance from x 120 in units.
            // Beyond 40 units, the target switches to the opposite side (40 or 200).
            if (!flag2 && Math.abs(this.posX - 30720 >> 8) > 40) {
                if (this.posX <= 30720) {
                    moveDir = 1;
                    targetPosX = 51200;
                } else {
                    moveDir = -1;
                    targetPosX = 10240;
                }
            }
        } else {
            this.posY2 -= xMaxLeft;
            // flag2 latches the escape direction while the space above is blocked, so the side is
            // chosen once and not on every frame.
            if (!flag2) {
                flag2 = true;
                if (this.posX <= 30720) {
                    moveDir = 1;
                    targetPosX = 51200;
                } else {
                    moveDir = -1;
                    targetPosX = 10240;
                }
            }
        }

        if (isBlocked(this.posX2 + (moveDir * strideX << 1), this.posY, 0)) {
            targetPosX = (moveDir = -moveDir) == -1 ? 10240 : 51200;
        }

        // While escaping, the actor moves a full stride with no clamp to the target.
        if (flag2) {
            if (moveDir == 1) {
                this.posX += strideX;
            } else {
                this.posX -= strideX;
            }
        } else if (this.posX != targetPosX) {
            if (this.posX > targetPosX) {
                this.posX -= strideX;
                this.posX = this.posX < targetPosX ? targetPosX : this.posX;
            } else {
                this.posX += strideX;
                this.posX = this.posX > targetPosX ? targetPosX : this.posX;
            }
        } else {
            // Reaching the target sets moveDir to 0, which selects the rest frame 16.
            moveDir = 0;
        }

        // The frame code is 18 when moving right, 17 when moving left and 16 at rest.
        if (moveDir == 1) {
            rval = 18;
        } else if (moveDir == -1) {
            rval = 17;
        } else if (moveDir == 0) {
            rval = 16;
        }
        return rval;
    }
}
