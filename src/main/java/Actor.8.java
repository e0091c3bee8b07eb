/**
 * Boss progress (bossPhase, linkState, explosionTimer, trail data) lives in static fields, so all
 * actors share a single fight's state.
 */
public final class Actor {

    private static int[] bankAddrsA = {0x2A0000, 0x2B0000, 0x2C0000, 0x2D0000, 0x2E0000};
    private static int[] bankAddrsB = {0x2F0000, 0x300000, 0x310000, 0x320000, 0x330000};
    private static int[] pulseFrames = {0x020000, 0x030000, 0x040000, 0x050000};
    private static int[][] slotPositions = {{15360, 12800}, {15360, 38400}, {15360, 64000}, {46080, 12800}, {46080, 38400},
            {46080, 64000}};

    public int kind;
    public int subtype;
    public int action = -1;
    private boolean enabled = true;
    public boolean animationDone;
    public boolean linked;
    public boolean marked;
    public int recordIndex;
    public int index;
    public int spawnX;
    public int spawnY;

    public int posX;

    public int posY;

    public int[] frameSequence;

    /**
     * Edge offsets from posX/posY: indexes 0 and 2 bound X, and 1 and 3 bound Y, as the edge tests
     * use them.
     */
    public int hitbox[] = new int[4];
    public int[] params;

    public Actor parent;
    public boolean removed;
    public boolean busy;

    public boolean initialized;
    public boolean entering;
    public boolean active;
    public boolean hittable;
    public int frame = -1;
    public int health;
    public int effectOverride = -1;
    public int targetIndex = -1;
    public int timer;
    private int lastX;
    private int frameCount;
    public int state;

    public static int counter;
    public static boolean hitLocked;
    public static int scrollSpeed;
    public static int stageValue;
    private static int effectX;
    private static int effectY;
    public static Actor current;
    public static boolean pendingReset = false;
    public static int globalPhase;
    private static boolean firstFlag;
    private static boolean secondFlag = false;
    private static boolean thirdFlag = false;
    private static boolean fourthFlag = false;
    private static int[][] slotData = new int[5][3];
    public static Actor[] group = new Actor[5];
    public static Actor[] pair = new Actor[2];
    private static boolean bossEntered;
    private static boolean bossExited;
    private static byte[] lookup;
    private static int explosionTimer;
    /**
     * -1 at start. Only from 0 can a slot 1 death advance it to 1.
     */
    static int linkState = -1;
    static int triggerSlot = -1;
    private static int savedX;
    private static int savedY;
    private int maxHealth = -1;
    private static boolean finalTriggered = false;

    // Action ids per attached part
    private static byte[] startActions;
    private static byte[] attackActions;
    private static byte[] idleActions;
    private static byte[] returnActions;
    private static byte[] deathActions;

    public static int bossPhase;
    static int patternStep;
    static boolean phaseChanged;
    private static int chargeStartAction;
    private static int chargeAction;
    private static int chargeEndAction;
    private static int burstStartAction;
    private static int burstAction;
    private static int burstEndAction;
    private static int restAction;

    // Action ids per arm
    private static byte[] armIntroActions;
    private static byte[] armAttackActions;
    private static byte[] armIdleActions;
    private static byte[] armDeathActions;

    private static int stepKind;
    private static int coreStage;
    private static int coreFrame;
    private static int moveSpeed;
    private static int resumeState;
    private static int subState;
    private static int baseY;
    /**
     * Slot of each cannon, or -1 for none.
     */
    public static int leftCannon;
    public static int rightCannon;
    public static boolean leftCannonSpawned;
    public static boolean rightCannonSpawned;
    public static int leftMissile;
    public static int rightMissile;
    public static int escapeTimer;
    private static boolean trailActive;
    private static int trailCount;
    private static int trailTick;
    private static int[] trailX;
    private static int[] trailY;
    private int slotIndex;
    public static Actor lastEffect;
    int frameIndex = -1;
    int frameTime;
    private boolean struck;

    private void updatePart() {
        if (!initialized) {
            initialized = true;
            hittable = true;
            state = 0;
            // The part's slot follows from the action it was created with
            if (action >= 0 && action <= 4) {
                slotIndex = 0;
            } else if (action >= 6 && action <= 11) {
                slotIndex = 1;
            } else if (action >= 12 && action <= 18) {
                slotIndex = 2;
            } else if (action >= 19 && action <= 26) {
                slotIndex = 3;
            } else if (action >= 27 && action <= 33) {
                slotIndex = 4;
            } else if (action >= 34) {
                // Action 34 and above marks the final part, handled separately below. Actions
                // outside all these ranges, such as 5, keep slotIndex unchanged.
                slotIndex = 7;
                finalTriggered = false;
            }
        }
        if (slotIndex == 7) {
            if (GameCanvas.boss.state == 3) {
                hittable = false;
            } else {
                hittable = true;
            }
            // Offsets from params are scaled by 256 into position units; params[2] = 10 places the
            // part 2560 from its parent along X.
            posX = this.parent.posX + (params[2] << 8);
            posY = this.parent.posY + (params[3] << 8);
            // The final part wakes only after the first slot 1 part has died (linkState 1) and
            // both actors in the parent's params[7] and params[8] are in state 5. finalTriggered
            // keeps this to once, and health is reset to 200.
            if (linkState == 1 && !finalTriggered && GameCanvas.actors[this.parent.params[7]].state == 5
                    && GameCanvas.actors[this.parent.params[8]].state == 5) {
                finalTriggered = true;
                setAction(35);
                health = 200;
            }
            // Death is checked only after waking, so damage taken before the health reset has no
            // effect.
            if (finalTriggered && health <= 0 && state != 5) {
                state = 5;
                hittable = false;
                spawnEffect(65536);
                setAction(36);
                // Sends the parent into state 2 with action 17 and restarts the shared explosion
                // counter.
                this.parent.state = 2;
                this.parent.setAction(17);
                explosionTimer = 0;
            }
            updateBounds();
            return;
        }
        // Slot 3 parts on a kind 22 parent track the parent's X and take params[9] as their Y
        // offset. On any other parent kind except 23, they are not moved here.
        if (slotIndex == 3 && this.parent.kind != 23) {
            if (this.parent.kind == 22) {
                posX = this.parent.posX;
                posY = this.parent.posY + (params[9] << 8);
            }
        } else {
            posX = this.parent.posX + (params[2] << 8);
            posY = this.parent.posY + (params[3] << 8);
        }
        // A slot 1 part is frozen while its parent is in state 1: no hittable update, death check,
        // state step or bounds update.
        if (slotIndex == 1 && this.parent.state == 1) {
            return;
        }
        if (GameCanvas.boss.state != 3 && GameCanvas.boss.state != 5) {
            hittable = true;
        } else {
            hittable = false;
        }
        if (health <= 0 && state != 5) {
            state = 5;
            hittable = false;
            setAction(deathActions[slotIndex]);
            if (params[4] != -1) {
                spawnEffect(params[4] << 24);
                lastEffect.setMode(1001);
                lastEffect.variant = GameCanvas.random.nextInt() & 3;
            }
            // Only a slot 1 part dying while linkState is 0 advances the link. The parent goes to
            // state 2, its position is saved, and the params[3] actor is spawned under it.
            if (slotIndex == 1 && linkState == 0) {
                spawnEffect(65536);
                this.parent.state = 2;
                linkState = 1;
                savedX = this.parent.posX;
                savedY = this.parent.posY;
                int slot = GameCanvas.spawnActor(this.parent.params[3] & 0xffff, 0);
                GameCanvas.actors[slot].parent = this.parent;
                GameCanvas.actors[slot].linked = true;
                // params[3] now holds the spawned slot, cast to a byte, instead of the spawn
                // record.
                this.parent.params[3] = (byte) slot;
            } else {
                spawnEffect(65536);
            }
        }
        switch (state) {
            case 0:
                // Slot 3 on a kind 22 parent ignores triggerSlot. It starts instead when the
                // parent plays its slot 3 attack action while this part is idle.
                if (slotIndex == triggerSlot && (slotIndex != 3 || this.parent.kind == 23)) {
                    setAction(startActions[slotIndex]);
                }
                if (slotIndex == 3 && this.parent.kind == 22 && this.parent.action == attackActions[3]
                        && action == idleActions[3]) {
                    setAction(startActions[slotIndex]);
                }
                // Once the start animation has finished, the attack begins from frame 0.
                if (action == startActions[slotIndex] && animationDone) {
                    state = 1;
                    frameIndex = 0;
                    frameTime = 0;
                    hittable = true;
                    setAction(attackActions[slotIndex]);
                }
                break;
            case 1:
                if (slotIndex == 1) {
                    advanceAttack(3328, false);
                } else {
                    advanceAttack(2560, false);
                }
                // An attack ends when frameIndex reaches the last frame, frameCount - 1.
                if (frameIndex == frameCount - 1) {
                    state = 4;
                    // Each slot 3 attack adds one position to the trail; trailCount is reset when
                    // the core initializes.
                    if (slotIndex == 3) {
                        trailActive = true;
                        trailCount++;
                    }
                }
                break;
            case 4:
                setAction(returnActions[slotIndex]);
                if (animationDone) {
                    state = 0;
                    setAction(idleActions[slotIndex]);
                }
                break;
            case 5:
                hittable = false;
                break;
            default:
                break;
        }
        updateBounds();
    }

    /**
     * Switches the game to state 10 and starts script id from step 1 with a limit of 240.
     * scriptFlag is set when params[0] is not -1.
     */
    private void beginScript(int id) {
        GameCanvas.scriptFlag = params[0] != -1;
        GameCanvas.scriptPos = 0;
        GameCanvas.scriptRunning = true;
        GameCanvas.scriptPaused = false;
        GameCanvas.scriptId = id;
        GameCanvas.scriptStep = 1;
        GameCanvas.scriptTimer = 0;
        GameCanvas.scriptLimit = 240;
        GameCanvas.gameState = 10;
    }

    private void updateBoss() {
        // An actor whose params[2] is 4 is a separate piece. When destroyed, it pushes the current
        // boss into state 2 and then deactivates.
        if (params[2] == 4) {
            switch (state) {
                case -1:
                    if (health <= 0) {
                        phaseChanged = true;
                        spawnEffect(3932160);
                        state = 2;
                        setAction(21);
                        GameCanvas.boss.state = 2;
                        GameCanvas.flashTimer = 6;
                        explosionTimer = 0;
                    }
                    updateBounds();
                    return;
                case 2:
                    active = false;
                    break;
                default:
                    break;
            }
            return;
        }
        // Only the actor whose params[2] matches bossPhase runs the boss logic. A leftover phase 1
        // actor keeps falling instead.
        if (bossPhase == params[2]) {
            if (!initialized) {
                initialized = true;
                linked = true;
                resumeState = 0;
                subState = 0;
                GameCanvas.boss = this;
                state = -1;
                entering = true;
                switch (bossPhase) {
                    case 0:
                        if (params[10] != -1) {
                            int slot = GameCanvas.spawnActor(params[10] & 0xffff, index);
                            GameCanvas.actors[slot].parent = this;
                            GameCanvas.actors[slot].linked = true;
                            params[10] = (byte) slot;
                        }
                        break;
                    case 1:
                        setAction(2);
                        state = 1;
                        break;
                    case 2:
                        state = 1;
                        break;
                    case 3:
                        slotIndex = 0;
                        break;
                    default:
                        break;
                }
            }
            // Phase 1 ends once all four attached parts are destroyed
            if (bossPhase == 1 && state != 5 && GameCanvas.actors[params[12]].state == 5
                    && GameCanvas.actors[params[13]].state == 5 && GameCanvas.actors[params[14]].state == 5
                    && GameCanvas.actors[params[15]].state == 5) {
                // This reads params[12..15] as actor slots, which they become when the phase 1
                // intro spawns the parts. state != 5 keeps the shutdown from repeating.
                state = 5;
                subState = 0;
                setAction(10);
                spawnEffect(917504);
                GameCanvas.flashTimer = 6;
                GameCanvas.soundPlayers[8].stop();
                GameCanvas.soundPlayers[8].clear();
                GameCanvas.soundPlayers[8].reset();
                GameCanvas.soundPlayers[18].stop();
                GameCanvas.soundPlayers[18].clear();
                GameCanvas.soundPlayers[18].reset();
            }
            // Phases 1 and 3 set their own action ids; other phases keep whatever was set last.
            if (bossPhase == 1) {
                chargeStartAction = 4;
                chargeAction = 5;
                chargeEndAction = 6;
                burstStartAction = 13;
                burstAction = 14;
                burstEndAction = 15;
                restAction = 3;
            } else if (bossPhase == 3) {
                chargeStartAction = 7;
                chargeAction = 8;
                chargeEndAction = 9;
                burstStartAction = 16;
                burstAction = 17;
                burstEndAction = 18;
                restAction = 12;
            }
            states: switch (state) {
                case -1:
                    // Phase 2 stays in state -1. It leaves only through a strike on its target or
                    // by losing its health, and it hurts the player on contact.
                    if (bossPhase == 2) {
                        if (targetIndex != -1) {
                            checkTarget(false);
                            if (struck) {
                                beginScript(1144);
                                state = 6;
                            }
                        }
                        if (health <= 0) {
                            spawnEffect(65536);
                            state = 2;
                        }
                        if (collides(index, GameCanvas.playerIndex) && !GameCanvas.player.busy && !hitLocked
                                && !GameCanvas.player.entering) {
                            GameCanvas.player.takeDamage(10);
                            applyPenalty(-2);
                        }
                        updateBounds();
                        break;
                    }
                    // Other phases go straight into the pattern with a fresh timer.
                    timer = 0;
                    state = 0;
                    break;
                case 0:
                    if (state == -1) {
                        return;
                    }
                    // Post-increment: a step with duration d advances on the tick the timer
                    // reaches d, so it lasts d + 1 ticks. With d = 30 the step changes on the 31st
                    // tick after the timer was reset.
                    if (timer++ >= BossPatterns.stepDurations[BossPatterns.phaseSteps[bossPhase][slotIndex]]) {
                        timer = 0;
                        slotIndex++;
                        if (slotIndex >= BossPatterns.phaseSteps[bossPhase].length) {
                            slotIndex = 0;
                        }
                        if ((patternStep = BossPatterns.phaseSteps[bossPhase][slotIndex]) == 5) {
                            resumeState = state;
                            state = 3;
                            subState = 0;
                            timer = 0;
                            setAction(chargeStartAction);
                        }
                        if (patternStep == 6) {
                            resumeState = state;
                            state = 4;
                            subState = 0;
                            timer = 0;
                            setAction(burstStartAction);
                        }
                        break;
                    }
                    // patternStep carries the new step only on the tick it was chosen and is -1 on
                    // every other tick, so arms waiting in state 0 react to it exactly once.
                    patternStep = -1;
                    break;
                case 1:
                    switch (bossPhase) {
                        case 0:
                            state = -1;
                            break states;
                        case 1:
                            // Phase 1 waits until intro action 2 finishes, then spawns the
                            // params[10..15] parts and stores their slots back in params.
                            if (action == 2 && animationDone) {
                                setAction(3);
                                state = -1;
                                for (int i = 10; i <= 15; i++) {
                                    if (params[i] != -1) {
                                        int slot = GameCanvas.spawnActor(params[i] & 0xffff, index);
                                        GameCanvas.actors[slot].parent = this;
                                        GameCanvas.actors[slot].linked = true;
                                        params[i] = (byte) slot;
                                    }
                                }
                            }
                            break states;
                        case 2:
                            // Phase 2 is placed at a fixed start position before falling through
                            // to state -1.
                            posX = 30720;
                            posY = -2560;
                            break;
                        case 3:
                            break;
                        default:
                            break states;
                    }
                    state = -1;
                    break;
                case 2:
                    if (bossPhase == 0) {
                        if (action == 0) {
                            setAction(1);
                            spawnEffect(983040);
                            GameCanvas.flashTimer = 6;
                        }
                        // When the phase 0 death animation ends, a new phase 1 actor is spawned
                        // from params[3] with this actor's spawn position, and this actor is
                        // removed.
                        if (action == 1 && animationDone) {
                            bossPhase = 1;
                            int slot = GameCanvas.spawnActor(params[3] & 0xffff, index);
                            GameCanvas.actors[slot].parent = this;
                            GameCanvas.actors[slot].linked = true;
                            params[3] = (byte) slot;
                            GameCanvas.actors[slot].spawnX = spawnX;
                            GameCanvas.actors[slot].spawnY = spawnY;
                            removed = true;
                        }
                        break;
                    }
                    if (bossPhase == 2) {
                        removed = true;
                        bossPhase = 3;
                        beginScript(1143);
                        break;
                    }
                    // Same 10-tick cycle through bankAddrsA as the core's death sequence;
                    // explosionTimer is shared by all actors.
                    if (bossPhase == 3 && ++explosionTimer % 10 == 0) {
                        spawnEffect(bankAddrsA[explosionTimer / 10 % 5]);
                    }
                    break;
                case 3:
                    switch (subState) {
                        case 0:
                            if (action == chargeStartAction && animationDone) {
                                subState = 1;
                                GameCanvas.spawnChild(params[4], 13, this);
                                GameCanvas.spawnChild(params[5], 13, this);
                                setAction(chargeAction);
                            }
                            break;
                        case 1:
                            if (action == chargeAction && animationDone) {
                                setAction(chargeEndAction);
                            }
                            if (action == chargeEndAction && animationDone) {
                                setAction(restAction);
                                subState = 2;
                            }
                            break;
                        case 2:
                            // Setting timer to the full duration makes the next state 0 tick
                            // advance straight to the following step instead of repeating this
                            // one.
                            timer = BossPatterns.stepDurations[BossPatterns.phaseSteps[bossPhase][slotIndex]];
                            state = resumeState;
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (subState) {
                        case 0:
                            if (action == burstStartAction && animationDone) {
                                subState = 1;
                                GameCanvas.spawnChild(params[6], 10, this);
                                GameCanvas.spawnChild(params[7], 10, this);
                                GameCanvas.spawnChild(params[8], 10, this);
                                GameCanvas.spawnChild(params[9], 10, this);
                                setAction(burstAction);
                            }
                            break;
                        case 1:
                            if (action == burstAction && animationDone) {
                                setAction(burstEndAction);
                            }
                            if (action == burstEndAction && animationDone) {
                                setAction(restAction);
                                subState = 2;
                            }
                            break;
                        case 2:
                            // Same immediate advance as at the end of the charge sequence.
                            timer = BossPatterns.stepDurations[BossPatterns.phaseSteps[bossPhase][slotIndex]];
                            state = resumeState;
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    if (bossPhase == 1) {
                        switch (subState) {
                            case 0:
                                // The phase 1 shutdown runs script 1142 once action 10 ends, then
                                // plays action 11 before switching to phase 2.
                                if (action == 10 && animationDone) {
                                    beginScript(1142);
                                    subState = 1;
                                }
                                break;
                            case 1:
                                setAction(11);
                                if (action == 11 && animationDone) {
                                    phaseChanged = true;
                                    bossPhase = 2;
                                    setAction(12);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 6:
                    // Entered from the phase 2 strike. It spends one credit, records the score and
                    // sets player health to -1.
                    GameCanvas.playMusic(6);
                    GameCanvas.credits--;
                    GameCanvas.menuSelection = 2;
                    GameCanvas.stopAll();
                    GameCanvas.gameState = 6;
                    GameCanvas.updateScore();
                    GameCanvas.newRecord = GameCanvas.addHighScore(false);
                    GameCanvas.saveRecordStore(true);
                    GameCanvas.player.health = -1;
                    break;
                default:
                    break;
            }
            // Phase 2 keeps its position; every other active phase moves.
            if (params[2] != 2) {
                updatePosition(false);
                return;
            }
        } else if (params[2] == 1) {
            updatePosition(false);
            // Once the hitbox top passes 81920, this actor and its spawned parts are removed. A
            // new actor from params[3] then appears with 90 health and will reinitialize.
            if (posY + hitbox[1] > 81920) {
                removed = true;
                for (int i = 10; i <= 15; i++) {
                    if (params[i] != -1) {
                        GameCanvas.actors[params[i]].removed = true;
                    }
                }
                int slot = GameCanvas.spawnActor(params[3] & 0xffff, index);
                GameCanvas.actors[slot].parent = this;
                GameCanvas.actors[slot].linked = true;
                params[3] = (byte) slot;
                GameCanvas.actors[slot].hittable = true;
                GameCanvas.actors[slot].health = 90;
                GameCanvas.actors[slot].initialized = false;
            }
        }
    }

    private void updateArm() {
        if (!initialized) {
            initialized = true;
            hittable = true;
            state = 2;
            // Actions other than these keep slotIndex as it is.
            if (action == 2) {
                slotIndex = 0;
            } else if (action == 7) {
                slotIndex = 1;
            } else if (action == 11) {
                slotIndex = 2;
            } else if (action == 15) {
                slotIndex = 3;
            } else if (action == 19) {
                slotIndex = 4;
            }
            setAction(armIntroActions[slotIndex]);
        }
        // Arms take their offsets from params[3] and params[4], not params[2] and params[3] as
        // parts do.
        posX = parent.posX + (params[3] << 8);
        posY = parent.posY + (params[4] << 8);
        // Death runs once. A phase 0 arm in slot 0 also puts the parent into state 2.
        if (health <= 0 && state != 5) {
            state = 5;
            hittable = false;
            setAction(armDeathActions[slotIndex]);
            if (bossPhase == 0 && slotIndex == 0) {
                parent.state = 2;
            }
            // (slotIndex - 1) << 16 is added, so slot 0 gives 3604480 and slot 2 gives 3735552.
            spawnEffect(3670016 + (slotIndex - 1 << 16));
        }
        switch (state) {
            case 0:
                // patternStep is non-negative only on the tick the boss picks a new step. The arm
                // whose slot matches that step starts its attack.
                if (slotIndex == patternStep) {
                    setAction(armAttackActions[slotIndex]);
                    state = 1;
                    frameIndex = 0;
                    frameTime = 0;
                    hittable = true;
                    setAction(armAttackActions[slotIndex]);
                }
                break;
            case 1:
                advanceAttack(2560, false);
                if (frameIndex == frameCount - 1) {
                    state = 4;
                }
                break;
            case 2:
                if (action == armIntroActions[slotIndex] && animationDone) {
                    setAction(armIdleActions[slotIndex]);
                    state = 0;
                }
                break;
            case 4:
                setAction(armIdleActions[slotIndex]);
                state = 0;
                break;
            case 5:
                hittable = false;
                break;
            default:
                break;
        }
        updateBounds();
    }

    private void updateCore() {
        // Actors created with actions 2 to 5 skip the core logic. They only move and animate, and
        // are removed once off screen.
        if (action != 2 && action != 3 && action != 4 && action != 5) {
            if (!initialized) {
                initialized = true;
                linked = true;
                hittable = false;
                coreStage = 0;
                // Starts sweeping left at 256 per tick; the sign flips at the screen edges.
                moveSpeed = -256;
                // params[1..5] are linked here and all set to health -1 in the death sequence.
                for (int i = 1; i <= 5; i++) {
                    GameCanvas.actors[params[i] & 0xffff].linked = true;
                }
                trailActive = false;
                trailCount = 0;
                trailTick = 0;
                entering = true;
                leftCannonSpawned = false;
                rightCannonSpawned = false;
            }
            // Waits above the screen until the entry is done
            if (entering) {
                // The entry ends once posY + hitbox[1] passes -8192. Only then does the params[1]
                // actor become hittable and the escape count start.
                if (posY + hitbox[1] <= -8192) {
                    updatePosition(false);
                    return;
                }
                entering = false;
                escapeTimer = 0;
                GameCanvas.actors[params[1]].hittable = true;
            }
            // Every 7th frame spawns a pulse from a random entry of pulseFrames, tagged with this
            // actor's kind.
            if (GameCanvas.frameCounter % 7L == 0L) {
                spawnEffect(pulseFrames[GameCanvas.randomRange(0, pulseFrames.length - 1)]);
                lastEffect.kind = kind;
                lastEffect.frame = 0;
            }
            switch (state) {
                case -1:
                    state = coreStage;
                    // On entering a stage, timer starts at the full duration and slotIndex at -1,
                    // so the first state 0-2 tick advances to step 0 at once. A coreStage of 3 or
                    // more leaves timer and slotIndex untouched.
                    if (state < 3) {
                        timer = BossPatterns.coreDurations[state];
                        stepKind = -1;
                        slotIndex = -1;
                        if (pendingReset) {
                            pendingReset = false;
                            GameCanvas.restartMusic();
                        }
                    }
                    break;
                case 0:
                case 1:
                case 2:
                    if (timer++ >= BossPatterns.coreDurations[state]) {
                        timer = 0;
                        slotIndex++;
                        if (slotIndex >= BossPatterns.coreSteps[state].length) {
                            slotIndex = 0;
                        }
                        if ((stepKind = BossPatterns.coreSteps[state][slotIndex]) == 4) {
                            resumeState = state;
                            state = 6;
                            subState = 0;
                            baseY = posY;
                            timer = 0;
                            // A missile is respawned only when its slot is -1, or the old one is
                            // off screen, out of health or removed. Otherwise the existing missile
                            // is kept.
                            if (leftMissile == -1 || leftMissile != -1 && !GameCanvas.isOnScreen(GameCanvas.actors[leftMissile])
                                    || leftMissile != -1 && GameCanvas.actors[leftMissile].health <= 0
                                    || leftMissile != -1 && GameCanvas.actors[leftMissile].removed) {
                                leftMissile = GameCanvas.spawnChild(params[8], 13, this);
                            }
                            if (rightMissile == -1 || rightMissile != -1 && !GameCanvas.isOnScreen(GameCanvas.actors[rightMissile])
                                    || rightMissile != -1 && GameCanvas.actors[rightMissile].health <= 0
                                    || rightMissile != -1 && GameCanvas.actors[rightMissile].removed) {
                                rightMissile = GameCanvas.spawnChild(params[9], 13, this);
                            }
                        }
                        if (stepKind == 5) {
                            // -1 marks a cannon side as absent. With both absent, the cannon step
                            // is skipped by forcing the next tick to advance.
                            if (leftCannon == -1 && rightCannon == -1) {
                                timer = BossPatterns.coreDurations[state];
                            } else {
                                resumeState = state;
                                state = 7;
                                subState = 0;
                                baseY = posY;
                                if (leftCannon != -1 && !leftCannonSpawned) {
                                    leftCannon = GameCanvas.spawnChild(params[6], 34, this);
                                    leftCannonSpawned = true;
                                }
                                if (rightCannon != -1 && !rightCannonSpawned) {
                                    rightCannon = GameCanvas.spawnChild(params[7], 34, this);
                                    rightCannonSpawned = true;
                                }
                            }
                        }
                    } else {
                        // stepKind stays 1 or 2 only until the tick after the step was chosen,
                        // because it is cleared below. The early advance is therefore checked on
                        // that one tick only.
                        if (stepKind == 1 || stepKind == 2) {
                            if (stepKind == 1 && GameCanvas.actors[params[2] & 0xffff].state == 4
                                    && GameCanvas.actors[params[3] & 0xffff].state == 4) {
                                timer = BossPatterns.coreDurations[state];
                            }
                            if (stepKind == 2 && GameCanvas.actors[params[4] & 0xffff].state == 4
                                    && GameCanvas.actors[params[5] & 0xffff].state == 4) {
                                timer = BossPatterns.coreDurations[state];
                            }
                        }
                        stepKind = -1;
                    }
                    // The pre-increment with == makes the escape fire once, on the 160th counted
                    // tick. escapeTimer counts only in states 0-2 and is reset when the entry
                    // finishes.
                    if (GameCanvas.mode == 0 && ++escapeTimer == 160) {
                        state = 8;
                    }
                    break;
                case 3:
                    // explosionTimer is 0 only on the first death tick. Setting it to 1 runs this
                    // setup once, and the increment below takes it to 2 on the same tick.
                    if (explosionTimer == 0) {
                        GameCanvas.flashTimer = 10;
                        spawnEffect(983040);
                        startShake(20);
                        GameCanvas.inputEnabled = false;
                        GameCanvas.stageCleared = true;
                        GameCanvas.playMusic(11);
                        GameCanvas.stageFlags[recordIndex] |= 4;
                        explosionTimer = 1;
                        for (int i = 1; i <= 5; i++) {
                            GameCanvas.actors[params[i] & 0xffff].health = -1;
                        }
                        if (leftCannon != -1) {
                            GameCanvas.actors[leftCannon].health = -1;
                        }
                        if (rightCannon != -1) {
                            GameCanvas.actors[rightCannon].health = -1;
                        }
                        trailActive = false;
                        coreFrame = 2;
                    }
                    // Every 10th tick uses the next entry of bankAddrsA. An explosionTimer of 10
                    // gives index 1, 40 gives 4, and 50 wraps to 0.
                    if (++explosionTimer % 10 == 0) {
                        spawnEffect(bankAddrsA[explosionTimer / 10 % 5]);
                    }
                    if (posY + hitbox[1] > 81920) {
                        removed = true;
                        endStage(0);
                        bossExited = true;
                    }
                    break;
                case 4:
                    if (coreStage != 2) {
                        if (coreFrame == coreStage) {
                            coreFrame = coreStage - 1;
                            break;
                        }
                        coreFrame = coreStage;
                    }
                    break;
                case 5:
                    state = -1;
                    // Restores the params[1] actor to its recorded maxHealth before the stage
                    // restarts from state -1.
                    GameCanvas.actors[params[1] & 0xffff].health = GameCanvas.actors[params[1] & 0xffff].maxHealth;
                    break;
                case 6:
                    // Waits until timer passes 40, i.e. 41 ticks. It then resumes with a full
                    // timer, so the next tick advances the pattern.
                    timer++;
                    if (timer > 40) {
                        timer = BossPatterns.coreDurations[resumeState];
                        state = resumeState;
                    }
                    break;
                case 7:
                    posY -= scrollSpeed;
                    switch (subState) {
                        case 0:
                            // The dive moves 1280 per tick down to 43520; from a baseY of 0 and
                            // ignoring scrollSpeed, that takes 34 ticks. It then holds for 70
                            // ticks and climbs at the same rate until posY is back at baseY or
                            // less.
                            posY += 1280;
                            if (posY >= 43520) {
                                subState = 1;
                                timer = 0;
                                stepKind = 1;
                            }
                            break;
                        case 1:
                            timer++;
                            if (timer >= 70) {
                                subState = 2;
                            }
                            break;
                        case 2:
                            posY -= 1280;
                            if (posY <= baseY) {
                                state = resumeState;
                            }
                            break;
                        default:
                            break;
                    }
                    // Missiles touched during the dive are destroyed and their slot set to -1,
                    // which lets the next step-4 spawn replace them.
                    if (leftMissile != -1 && collides(index, leftMissile)) {
                        GameCanvas.actors[leftMissile].health = -1;
                        leftMissile = -1;
                    }
                    if (rightMissile != -1 && collides(index, rightMissile)) {
                        GameCanvas.actors[rightMissile].health = -1;
                        rightMissile = -1;
                    }
                    break;
                case 8:
                    if (GameCanvas.mode == 0 && posY + hitbox[3] < 0) {
                        removed = true;
                        endStage(0);
                        bossExited = true;
                    }
                    break;
                default:
                    break;
            }
            if (state != 3 && state != 4) {
                setAction(1);
            } else {
                setAction(0);
            }
            // In stages 1 and 2, coreFrame alternates every tick between coreStage and coreStage -
            // 1; stage 2 flips between 2 and 1.
            if (coreStage == 2 || coreStage == 1) {
                if (coreFrame == coreStage) {
                    coreFrame = coreStage - 1;
                } else {
                    coreFrame = coreStage;
                }
            }
            // Sweeps sideways and turns at the screen edges
            if (state != 6 && state != 7 && state != 3 && state != 8) {
                // Moves by moveSpeed each tick and reverses when the hitbox's left edge passes 0
                // or its right edge passes 61440. Skipped while pausing, diving, dying or
                // escaping.
                posX += moveSpeed;
                if (moveSpeed < 0 && posX + hitbox[0] < 0 || moveSpeed > 0 && posX + hitbox[2] > 61440) {
                    moveSpeed = -moveSpeed;
                }
            }
            lastX = posX;
            if (state != 3) {
                updatePosition(true);
            } else {
                updatePosition(false);
            }
            // In mode 0 the escape climbs 1280 per tick after the position update, until the
            // hitbox bottom is above 0.
            if (GameCanvas.mode == 0 && state == 8) {
                posY -= 1280;
            }
            updateTrail();
            return;
        }
        updatePosition(false);
        animate();
        if (!GameCanvas.isOnScreen(this)) {
            removed = true;
        }
    }

    // Records the player's position every fifth tick and strikes it three records later
    private void updateTrail() {
        if (trailActive) {
            // Record i is taken on tick 5i. For example, trailTick 15 gives i = 3, which records
            // the fourth position if trailCount exceeds 3 and strikes record 0.
            int i = trailTick / 5;
            int remainder;
            if ((remainder = trailTick % 5) == 0) {
                if (i < trailCount) {
                    trailX[i] = GameCanvas.player.posX;
                    trailY[i] = GameCanvas.player.posY;
                    effectX = trailX[i];
                    effectY = trailY[i];
                    spawnEffect(1310720);
                }
                // A strike clears its record's X to 0, and records with X 0 are skipped, so each
                // record strikes at most once. The strike lands at the recorded position, not
                // where the player is now.
                if (i < 3 + trailCount && i >= 3 && trailX[i - 3] != 0) {
                    // effectOverride is forced to 36 for the strike effect only and restored right
                    // after.
                    int savedOverride = this.effectOverride;
                    this.effectOverride = 36;
                    effectX = trailX[i - 3];
                    effectY = trailY[i - 3];
                    spawnEffect(3072);
                    this.effectOverride = savedOverride;
                    trailX[i - 3] = 0;
                }
                // The trail ends three records after the last one taken, once every recorded
                // position has had its strike tick.
                if (i >= 3 + trailCount) {
                    trailActive = false;
                }
            }
            trailTick++;
        }
    }
}
