/*
 * Implements the game's actors: the hero and its partners, enemies and bosses with their parts,
 * shots, pickups, effects and level triggers, all as one class told apart by actorType. load and
 * cloneSprite fill a pooled actor from a level record, and initState applies per-type defaults.
 * update then runs the matching handler once per frame, and draw paints the current frame and
 * advances the animation. Positions use 1/256 pixel units, kept as world (posX/posY) and
 * view-relative (localX/localY) copies that syncPosition converts. stepPath, updateFiring and
 * spawnEffect form the shared movement, firing and spawning path; spawnEffect hands its new actor
 * back through the static spawnedActor. Boss, route and hero handlers keep much of their state in
 * static fields, which resetMissionState and resetSessionState restore.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor
{
    // ======================= FIELDS =======================
    private static int[] deathBlasts = { 2752512, 2818048, 2883584, 2949120, 3014656 };
    /**
     * Effect ids spawned every 5 ticks while a stage-1 phased boss breaks up. spawnEffect also
     * plays sound 10 for any id from the first entry to the last, so the entries must stay in
     * ascending order.
     */
    private static int[] stageBossBlasts = { 3080192, 3145728, 3211264, 3276800, 3342336 };
    /**
     * Effect ids for the core's ambient pulse. updateCore spawns a random one every 7 frames.
     */
    private static int[] pulseFrames = { 131072, 196608, 262144, 327680 };
    /**
     * Six carrier spots as localX, localY pairs: a column at 60 px and one at 180 px, each with
     * rows at 50, 150 and 250 px. updateAi puts the first carrier on entries 0-2 and the second on
     * 3-5, with different row numbers, so the two never share a row or a column.
     */
    private static int[][] gridPositions = { { 15360, 12800 }, { 15360, 38400 }, { 15360, 64000 }, { 46080, 12800 },
            { 46080, 38400 }, { 46080, 64000 } };
    /**
     * Selects the update handler, the sprite layer in GameCanvas.layers and the row of every
     * per-type GameData table.
     */
    public int actorType;
    /**
     * Flip and draw bits passed to paintFrame and fillModuleRect. load keeps only bit 0 of the
     * record byte. Several handlers reset it to 32 or 0 each frame, and pickFrame then sets bit 0
     * when it picks a mirrored frame.
     */
    public int direction;
    /**
     * Current animation index. -1 means none, so the next setAction always counts as a change and
     * restarts the animation.
     */
    public int action = -1;
    /**
     * Frame index within the current action. draw advances it and setAction resets it.
     */
    private int animStep;
    /**
     * Ticks spent on the current frame, compared with the frame's duration in draw. A negative
     * value also stops updateDrawRect from refreshing the hitbox.
     */
    private int animTick;
    /**
     * When false, draw skips the actor once its animation has finished.
     */
    private boolean drawWhenFinished = true;
    /**
     * Set by draw when animStep enters the last frame. Only setAction clears it, so it stays true
     * while a looping animation keeps wrapping.
     */
    public boolean animFinished;
    /**
     * These five flags come from bits 0x4, 0x8, 0x10, 0x20 and 0x40 of the record's flag byte.
     * Each handler decides what they mean.
     */
    public boolean active;
    public boolean onDemand;
    public boolean chained;
    public boolean marked;
    /**
     * When set, stepPath first recomputes localX/localY from the world position, so the actor
     * stays fixed in the world while the view scrolls.
     */
    public boolean worldAnchored;
    /**
     * Slot of the level record this actor came from. It indexes GameCanvas.entityFlags and is what
     * route entries and link ids look up.
     */
    public int entityIndex;
    /**
     * Index of this actor in GameCanvas.actors. It is compared with GameCanvas.playerSlot and
     * passed to boxesOverlap.
     */
    public int poolIndex;
    /**
     * World position in 1/256 pixel units. syncPosition keeps it consistent with localX/localY.
     */
    public int posX;
    public int posY;
    /**
     * Position relative to the view origin in 1/256 pixel units. The screen spans 61440 by 81920
     * in these units, which is 240 by 320 px.
     */
    public int localX;
    public int localY;
    /**
     * Four values read from the record. Shots and items replace the array with bounds arrays
     * shared from GameCanvas.
     */
    public int[] viewBounds;
    public int[] hitbox = new int[4];
    public int[] config;
    public Actor parent;
    public boolean seenOnScreen;
    public boolean expired;
    public boolean wasHit;
    public boolean initialized;
    public boolean active3;
    public boolean hitFlash;
    public boolean attackMode;
    public boolean shootable;
    public boolean facingLeft;
    public int drawLayer = -1;
    public int linkId = -1;
    public int health;
    public int firePattern = -1;
    public int pathId = -1;
    public int spawnOffsetX;
    public int spawnOffsetY;
    public int tick;
    private int lastX;
    private int lastY;
    public int heading;
    private int pathDelay;
    private int burstCooldown;
    public int state;
    public static int checkpointNode;
    public static int checkpointScrollDX;
    public static int checkpointScrollDY;
    public static int checkpointWeaponLevel;
    public static boolean invulnerableCheat;
    public static int scrollDX;
    public static int scrollDY;
    public static int routeNode;
    public static int weaponLevel;
    private static boolean powerUpOwed;
    private static int shieldTimer;
    public static int strikeGauge;
    private static int spotX;
    private static int spotY;
    public static Actor cachedActor;
    private static boolean burstIdle;
    private static int shotKindBase;
    public static boolean bossIntro = false;
    public static int strikeWaves;
    private static int powerShotTimer;
    private static int[] frameSizes = new int[4];
    private static boolean attackDone = false;
    private static int attackInterval;
    private static int aiMode = 4;
    private static int prevChainParam = -1;
    private static int aiStrideY = 1537;
    private static int aiStrideX = 1025;
    private static int targetX;
    private static int targetY;
    private static boolean beamActive;
    private static int steerDir;
    private static int linkedId;
    private static boolean approachDone;
    private static boolean scriptedPass = false;
    private static boolean aiAutoFire = false;
    private static boolean flyAway = false;
    private static int[][] slotTable = new int[5][3];
    private static int queueA = 0;
    private static int holdTicks = 0;
    private static int aiFirePattern = 0;
    private static boolean aiBurstDone = false;
    public static Actor[] activeEnemies = new Actor[5];
    public static Actor[] activeActors = new Actor[5];
    private static boolean escapeActive = false;
    public static Actor[] carriers = new Actor[2];
    private boolean emitsHazard = false;
    private boolean done = false;
    private static boolean manualBurst;
    private static boolean routeLooping;
    public static boolean routeJumped;
    private static boolean cleared;
    private static int anchorX;
    private static int anchorY;
    private static int baseSpeed;
    private static int anchorNode;
    private static boolean blocked;
    private static int savedScrollDX;
    private static int savedScrollDY;
    public static boolean noAutoFire = false;
    private static byte[] routeData;
    private static int routeIndex;
    private static int routeDelay;
    private static boolean[] routeDone;
    private static boolean[] routeStarted;
    private static int[] routePrevPathIds;
    static boolean routeFinished;
    private static int frameCounter;
    private static int phase;
    private static boolean leftPartIntact = true;
    private static boolean rightPartIntact = true;
    private static boolean bodyIntact = true;
    private static boolean seqCIntact = true;
    private static boolean seqDIntact = true;
    private static boolean atHomeX = true;
    private static boolean atHomeY = true;
    private static int diveBaseY = 0;
    private static int seqAState = -1;
    private static int seqBState = -1;
    private static int countdown = 30;
    private static int seqCState = -1;
    private static int seqDState = -1;
    private static boolean alternate = true;
    private static boolean pendingReset = false;
    private static int comboCount = 0;
    private static int comboTimer = 0;
    private static boolean dodging = false;
    private static boolean aligned = false;
    private static int dodgeKeys = 0;
    private static int patrolCenterX = 0;
    private static int dirSign = -1;
    private static int lastInput = 0;
    private static int knockGlide = 0;
    private static int patrolMinX;
    private static int patrolMaxX;
    private static int explosionCount;
    static int stage = -1;
    static int newPatternStep = -1;
    private static int entryX;
    private static int entryY;
    static boolean secondWaveSpawned = false;
    private static int driftX;
    private static int[] laneOrder;
    private static int laneOrderIndex;
    private static int[] volleyX = new int[9];
    private static int[] volleyY = new int[9];
    private static int[] burstX = { 10240, 30720, 51200 };
    private static int[] burstY = { 13653, 40959, 68265 };
    private static int[][] permutations = { { 0, 1, 2 }, { 0, 2, 1 }, { 1, 0, 2 }, { 1, 2, 0 }, { 2, 0, 1 }, { 2, 1, 0 } };
    private int savedHealth = -1;
    private static boolean finalPartAwake = false;
    private static byte[] stagePartStartActions;
    private static byte[] stagePartAttackActions;
    private static byte[] stagePartIdleActions;
    private static byte[] stagePartEndActions;
    private static byte[] stagePartDeathActions;
    public static int bossPhaseIndex;
    static int newPhaseStep;
    static boolean bossPhaseChanged;
    private static int chargeStartAction;
    private static int chargeMidAction;
    private static int chargeEndAction;
    private static int burstStartAction;
    private static int burstMidAction;
    private static int burstEndAction;
    private static int restAction;
    private static byte[] armIntroActions;
    private static byte[] armAttackActions;
    private static byte[] armIdleActions;
    private static byte[] armDeathActions;
    private static int coreStepKind;
    private static int coreStageNo;
    private static int corePalette;
    private static int sweepSpeed;
    private static int prevMode;
    private static int modeStep;
    private static int diveReturnY;
    public static int cannonIdA;
    public static int cannonIdB;
    public static boolean cannonASpawned;
    public static boolean cannonBSpawned;
    public static int missileIdA;
    public static int missileIdB;
    public static int escapeCount;
    private static boolean trailActive;
    private static int trailRecords;
    private static int trailStep;
    private static int[] trailX;
    private static int[] trailY;
    private int stepIndex;
    private int reviveHealth;
    private static byte[] corePartStartActions;
    private static byte[] corePartAttackActions;
    private static byte[] corePartEndActions;
    private static byte[] corePartIdleActions;
    private static byte[] corePartDeathActions;
    private static int wingOffsetLeft;
    private static int wingOffsetRight;
    private static int[] childOffsetX;
    private static int[] childOffsetY;
    int effectCode;
    public static Actor spawnedActor;
    int fireTimer = -1;
    int attackCount;
    int patternRow;
    private boolean keepsVelocity;
    int velocityX;
    int velocityY;
    private int pathSegment;
    private int segmentTick;
    private int pathTick;
    private boolean pathDone;
    private int parentPrevX;
    private int parentPrevY;
    private static int touchedEdges;
    private static boolean chainBonus;
    private static boolean velocityJustSet;
    Actor[] children;


    static
    {
        int[] timings = { 30, 30, 100, 50 };
        stagePartStartActions = new byte[] { 1, 7, 15, 23, 29 };
        stagePartAttackActions = new byte[] { 3, 10, 17, 25, 31 };
        stagePartIdleActions = new byte[] { 0, 6, 12, 19, 27 };
        byte[] unusedFrames = { 1, 7, 15, 22, 28 };
        stagePartEndActions = new byte[] { 1, 7, 15, 24, 30 };
        stagePartDeathActions = new byte[] { 4, 11, 18, 26, 32 };
        bossPhaseIndex = 0;
        newPhaseStep = -1;
        bossPhaseChanged = false;
        armIntroActions = new byte[] { 0, 5, 9, 13, 17 };
        armAttackActions = new byte[] { 1, 6, 10, 14, 18 };
        armIdleActions = new byte[] { 2, 7, 11, 15, 19 };
        armDeathActions = new byte[] { 4, 8, 12, 16, 20 };
        coreStepKind = -1;
        coreStageNo = 0;
        corePalette = 0;
        sweepSpeed = 0;
        prevMode = 0;
        modeStep = 0;
        diveReturnY = 0;
        cannonIdA = 0;
        cannonIdB = 0;
        cannonASpawned = false;
        cannonBSpawned = false;
        missileIdA = -1;
        missileIdB = -1;
        escapeCount = 0;
        trailX = new int[6];
        trailY = new int[6];
        corePartStartActions = new byte[] { 1, 11, 6, 16 };
        corePartAttackActions = new byte[] { 3, 13, 8, 18 };
        corePartEndActions = new byte[] { 2, 12, 7, 17 };
        corePartIdleActions = new byte[] { 0, 10, 5, 15 };
        corePartDeathActions = new byte[] { 4, 14, 9, 19 };
        childOffsetX = new int[] { 11520, 0, -11520, 0 };
        childOffsetY = new int[] { 0, 11520, 0, -11520 };
        chainBonus = false;
    }

    // ======================= MEMBERS =====================

    // Reads the actor record for the given slot from the level data.
    public final void load(final int slot, final byte[] levelData) {
        final int offset;
        this.actorType = levelData[(offset = GameCanvas.recordOffsets[slot]) + 1];
        this.entityIndex = slot;
        this.direction = levelData[offset + 3];
        final boolean facingLeft = (this.direction & 0x1) != 0x0;
        this.active = (this.direction & 0x4) != 0x0;
        this.onDemand = (this.direction & 0x8) != 0x0;
        this.chained = (this.direction & 0x10) != 0x0;
        this.marked = (this.direction & 0x20) != 0x0;
        this.worldAnchored = (this.direction & 0x40) != 0x0;
        this.direction = 0;
        if (facingLeft) {
            this.direction |= 0x1;
        }
        this.action = -1;
        this.setAction(levelData[offset + 2] & 0xFF);
        this.posX = GameCanvas.readShort(levelData, offset + 5) << 8;
        this.posY = GameCanvas.readShort(levelData, offset + 7) << 8;
        if (this.viewBounds == null) {
            this.viewBounds = new int[4];
        }
        for (int i = 0; i < 4; ++i) {
            this.viewBounds[i] = GameCanvas.readShortBE(levelData, offset + 9 + (i << 1));
        }
        final byte configCount;
        if ((configCount = levelData[offset + 4]) > 0) {
            final byte[] configBytes = new byte[configCount << 1];
            System.arraycopy(levelData, offset + 17, configBytes, 0, configBytes.length);
            this.config = new int[configCount];
            for (int j = 0; j < this.config.length; ++j) {
                this.config[j] = configBytes[j << 1] << 8 | (configBytes[(j << 1) + 1] & 0xFF);
            }
        }
        this.linkId = -1;
        if (GameData.targetParam[this.actorType] > -1) {
            this.linkId = this.config[GameData.targetParam[this.actorType]];
            if (this.linkId != -1) {
                this.linkId &= 0xFFFF;
            }
        }
        if (GameData.cloneParam[this.actorType] > 0) {
            this.config[GameData.cloneParam[this.actorType]] += GameData.extraClones[GameCanvas.difficulty];
        }
        this.pathDelay = 0;
        this.parent = null;
        this.initState();
    }

    private void initState() {
        this.drawWhenFinished = true;
        this.drawLayer = -1;
        if (GameData.layerParam[this.actorType] > -1) {
            this.drawLayer = this.config[GameData.layerParam[this.actorType]];
        }
        this.pathId = -1;
        if (GameData.pathParam[this.actorType] > -1) {
            this.pathId = this.config[GameData.pathParam[this.actorType]];
            if (this.pathId != -1) {
                this.pathId &= 0xFF;
            }
            this.resetFrame(this.pathId);
        }
        this.firePattern = -1;
        if (GameData.patternParam[this.actorType] > -1) {
            this.firePattern = this.config[GameData.patternParam[this.actorType]];
            if (this.firePattern != -1) {

                this.firePattern &= 0xFFFF;
            }
        }
        this.fireTimer = -1;
        this.attackCount = 0;
        this.patternRow = 0;
        this.keepsVelocity = false;
        this.velocityX = 0;
        this.velocityY = 0;
        this.burstCooldown = 0;
        if (GameData.offsetParam[this.actorType] > -1) {
            this.spawnOffsetX = this.config[GameData.offsetParam[this.actorType]] << 9;
            this.spawnOffsetY = this.config[GameData.offsetParam[this.actorType] + 1] << 9;
        }
        this.health = GameData.baseHealth[this.actorType];
        this.expired = false;
        this.seenOnScreen = false;
        this.initialized = false;
        this.tick = 0;
        this.shootable = true;
        this.active3 = true;
        this.hitFlash = false;
        this.wasHit = false;
        this.attackMode = false;
        this.state = -1;
        // 1 when the health scale for special actors applies
        int useSpecialScale = 0;
        switch (this.actorType) {
            case 0: {
                routeNode = this.config[0];
                break;
            }
            case 8:
            case 54: {
                this.shootable = false;
                this.burstCooldown = 100;
                break;
            }
            case 9: {
                if (this.action == 17) {
                    this.effectCode = -2147483644;
                    break;
                }
                break;
            }
            case 34: {
                this.shootable = false;
                this.burstCooldown = 50;
                this.fireTimer = 0;
                this.health = this.config[1] & 0xFFFF;
                useSpecialScale = 1;
                break;
            }
            case 33:
            case 23:
            case 46: {
                this.shootable = false;
                if (this.actorType == 46 && this.config[2] == 4) {
                    this.shootable = true;
                    this.health = 350;
                    this.state = -1;
                    break;
                }
                break;
            }
            case 35: {
                this.burstCooldown = 70;
                this.fireTimer = 30;
                if (this.action == 4) {
                    this.health <<= 1;
                    break;
                }
                break;
            }
            case 44: {
                this.burstCooldown = 45;
                break;
            }
            case 18: {
                this.lastX = this.posX;
                this.burstCooldown = 50;
                this.health = this.config[13] & 0xFFFF;
                break;
            }
            case 10: {
                this.burstCooldown = 200;
                break;
            }
            case 11: {
                this.burstCooldown = 20;
                break;
            }
            case 13: {
                this.syncPosition(false);
                break;
            }
            case 17: {
                this.burstCooldown = 50;
                break;
            }
            case 41: {
                this.firePattern = 46;
                this.fireTimer = 0;
                this.burstCooldown = 30;
                useSpecialScale = 1;
                if (this.poolIndex != GameCanvas.playerSlot) {
                    this.savedHealth = this.health;
                    break;
                }
                break;
            }
            case 50: {
                this.firePattern = 62;
                this.health <<= 1;
                useSpecialScale = 1;
                break;
            }
            case 21: {
                this.fireTimer = 10;
                this.burstCooldown = 35;
                break;
            }
            case 22: {
                this.fireTimer = 0;
                this.health = this.config[5] & 0xFFFF;
                useSpecialScale = 1;
                if (this.action != 7) {
                    this.burstCooldown = 25;
                    break;
                }
                this.burstCooldown = 50;
                break;
            }
            case 28: {
                // Puts the action in the top byte of effectCode.
                this.effectCode = this.action << 24;
                this.drawLayer = 6;
                break;
            }
            case 32: {
                this.burstCooldown = 45;
                break;
            }
            case 30:
            case 56:
            case 59: {
                this.lastX = this.posX;
                this.lastY = this.posY;
                break;
            }
            case 43: {
                this.burstCooldown = 400;
                break;
            }
            case 47: {
                this.fireTimer = (this.config[2] & 0xFF);
                this.burstCooldown = (this.config[7] & 0xFF);
                this.health = (this.config[6] & 0xFFFF);
                useSpecialScale = 1;
                break;
            }
            default:
                break;
        }
        this.burstCooldown = this.burstCooldown * GameData.cooldownScale[GameCanvas.difficulty] / 100;
        if (GameData.countFlags[this.actorType] > 0 && GameCanvas.cutsceneActor == null) {
            ++GameCanvas.enemyTotal;
        }
        if (this.health > 1) {
            this.health = this.health * ((useSpecialScale == 1) ? GameData.specialHealthScale[GameCanvas.difficulty] : GameData.healthScale[GameCanvas.difficulty]) / 100;
        }

    }

    // Copies this actor's setup into the pooled actor at the given index.
    public final Actor cloneSprite(final int index) {
        (cachedActor = GameCanvas.actors[index]).actorType = this.actorType;
        cachedActor.entityIndex = this.entityIndex;
        cachedActor.parent = this;
        cachedActor.linkId = -1;
        cachedActor.direction = this.direction;
        cachedActor.active = this.active;
        cachedActor.onDemand = this.onDemand;
        cachedActor.chained = this.chained;
        cachedActor.marked = this.marked;
        cachedActor.worldAnchored = this.worldAnchored;
        cachedActor.action = -1;
        cachedActor.setAction(this.action);
        System.arraycopy(this.viewBounds, 0, cachedActor.viewBounds, 0, 4);
        cachedActor.config = new int[this.config.length];
        System.arraycopy(this.config, 0, cachedActor.config, 0, this.config.length);
        cachedActor.pathDelay = this.pathDelay + this.config[GameData.cloneParam[cachedActor.actorType] + 3];
        cachedActor.initState();
        return cachedActor;
    }

    // true: position from the view-relative offset; false: offset from the position
    public final void syncPosition(final boolean fromLocal) {
        if (fromLocal) {
            this.posX = (GameCanvas.viewLeft >> 8 << 8) + this.localX;
            this.posY = (GameCanvas.viewTop >> 8 << 8) + this.localY;
            return;
        }
        this.localX = this.posX - (GameCanvas.viewLeft >> 8 << 8);
        this.localY = this.posY - (GameCanvas.viewTop >> 8 << 8);
    }

    public final void setAction(final int action) {
        if (GameCanvas.layers[this.actorType] == null) {
            this.action = action;
            return;
        }
        if (this.actorType == 41 && this.poolIndex != GameCanvas.playerSlot) {
            // This checks the current action, before the new one is stored below: shootable is
            // true only when it is 35 or 16..20.
            if (this.action != 35 && (this.action < 16 || this.action > 20)) {
                this.shootable = false;
            } else {
                this.shootable = true;
            }
        }
        if (action != this.action) {
            this.action = action;
            this.animStep = 0;
            this.animTick = 0;
            this.animFinished = false;
            try {
                this.updateDrawRect();
                return;
            } catch (Exception e) {
                GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.fillRect(0, 0, 1, 1);
                return;
            }
        }
    }


    public final void draw(Graphics graphics, boolean animate) {
        if (GameCanvas.layers[actorType] == null) {
            return;
        }
        if (!drawWhenFinished && animFinished) {
            return;
        }
        if (hitFlash)
            GameCanvas.layers[actorType].setPalette(1);
        else
            GameCanvas.layers[actorType].setPalette(0);
        if (actorType == 41) {
            if (this == GameCanvas.player || this == GameCanvas.menuItems[4]) {
                GameCanvas.layers[actorType].flags |= 1 << 14;
            } else {
                if (action == 35 || action == 36 || action == 42 || action == 22) {
                    GameCanvas.layers[actorType].flags |= 1 << 14;
                } else {
                    GameCanvas.layers[actorType].flags &= ~(1 << 14);
                }
            }
        }
        if (actorType == 46) {
            if (config[2] == 2 || config[2] == 4) {
                GameCanvas.layers[actorType].flags &= ~(1 << 14);
            } else {
                GameCanvas.layers[actorType].flags |= 1 << 14;
            }
        }
        if (actorType == 22 && stepIndex == 7 && GameCanvas.currentBoss.state == 3) {
            return;
        }
        if (actorType == 22 && stepIndex == 4 && GameCanvas.currentBoss.state == 3) {
            return;
        }
        if (actorType == 22 && GameCanvas.currentBoss.state == 2
                && GameCanvas.currentBoss.config[2] == 1) {
            return;
        }
        if (actorType == 22 && GameCanvas.currentBoss.config[2] == 0
                && GameCanvas.currentBoss.active3) {
            return;
        }
        if (actorType == 25 && action == 0) {
            GameCanvas.drawFramedRect(0, -1, 0, (localY >> 8) - 20, 240, 42);
            for (int textOffset = 0; this.lastX + textOffset < 240; textOffset += GameCanvas.getString(1016).length() * 10) {
                GameCanvas.drawText(GameCanvas.getString(1016), this.lastX + textOffset, (localY >> 8) - 5,
                        240, 4, false, 1);
            }
            GameCanvas.setClipRect(graphics, 0, 0, 240, 320);
        } else if (actorType != 33 && actorType != 34) {
            if (actorType == 22) {
                Sprite sprite = GameCanvas.layers[actorType];
                Sprite jetSprite = GameCanvas.layers[GameCanvas.currentBoss.actorType];
                if (GameCanvas.currentBoss.state == 3) {
                    if (GameCanvas.currentBoss.action == 8) {
                        // Maps the remaining share of the jet's animation to palettes 2..5. For
                        // example, with 12 frames and animStep 2, (12 - 2) / 2 = 5.
                        int palette = (jetSprite.getFrameCount(GameCanvas.currentBoss.action)
                                - GameCanvas.currentBoss.animStep)
                                / (jetSprite.getFrameCount(GameCanvas.currentBoss.action) / 6);
                        if (palette <= 1)
                            palette = 2;
                        else if (palette > 5)
                            palette = 5;
                        sprite.setPalette(palette);
                    }
                    if (GameCanvas.currentBoss.action == 9) {
                        int palette = GameCanvas.currentBoss.animStep
                                / (jetSprite.getFrameCount(GameCanvas.currentBoss.action) / 6);
                        if (palette <= 1)
                            palette = 2;
                        else if (palette > 5)
                            palette = 5;
                        sprite.setPalette(palette);
                    }
                    if (GameCanvas.currentBoss.action == 13)
                        sprite.setPalette(2);
                }
                if (GameCanvas.currentBoss.state == 5) {
                    int palette = GameCanvas.currentBoss.animStep
                            / (jetSprite.getFrameCount(GameCanvas.currentBoss.action) / 6);
                    if (palette <= 1)
                        palette = 2;
                    else if (palette > 5)
                        palette = 5;
                    sprite.setPalette(palette);
                }
            } else if (actorType == 41 && beamActive && poolIndex != GameCanvas.playerSlot) {
                int beamStartY = 0;
                int beamEndY;
                if (GameData.stepTypes[state] == 4) {
                    beamEndY = localY + 3840;
                } else {
                    // The beam runs from the screen bottom (320 << 8) when the mode is not 4, and
                    // from the top (0) when it is. It ends 15 pixels (3840 = 15 << 8) beyond
                    // localY.
                    beamStartY = 320 << 8;
                    beamEndY = localY - 3840;
                }
                int beamOffset = 19;
                for (int side = 0; side < 2; side++) {
                    graphics.setColor(936954);
                    GameCanvas.drawLine((localX >> 8) - 4 + beamOffset, beamStartY >> 8, (localX >> 8) - 4 + beamOffset,
                            beamEndY >> 8);
                    GameCanvas.drawLine((localX >> 8) + 4 + beamOffset, beamStartY >> 8, (localX >> 8) + 4 + beamOffset,
                            beamEndY >> 8);
                    graphics.setColor(1087221);
                    GameCanvas.drawLine((localX >> 8) - 3 + beamOffset, beamStartY >> 8, (localX >> 8) - 3 + beamOffset,
                            beamEndY >> 8);
                    GameCanvas.drawLine((localX >> 8) + 3 + beamOffset, beamStartY >> 8, (localX >> 8) + 3 + beamOffset,
                            beamEndY >> 8);
                    graphics.setColor(1752319);
                    GameCanvas.drawLine((localX >> 8) - 2 + beamOffset, beamStartY >> 8, (localX >> 8) - 2 + beamOffset,
                            beamEndY >> 8);
                    GameCanvas.drawLine((localX >> 8) + 2 + beamOffset, beamStartY >> 8, (localX >> 8) + 2 + beamOffset,
                            beamEndY >> 8);
                    graphics.setColor(11665407);
                    GameCanvas.drawLine((localX >> 8) - 1 + beamOffset, beamStartY >> 8, (localX >> 8) - 1 + beamOffset,
                            beamEndY >> 8);
                    GameCanvas.drawLine((localX >> 8) + 1 + beamOffset, beamStartY >> 8, (localX >> 8) + 1 + beamOffset,
                            beamEndY >> 8);
                    graphics.setColor(16777215);
                    GameCanvas.drawLine((localX >> 8) + beamOffset, beamStartY >> 8, (localX >> 8) + beamOffset, beamEndY >> 8);
                    beamOffset = -beamOffset;
                }
            } else if (actorType == 54) {
                if (config[12] >= 0)
                    GameCanvas.layers[actorType].setPalette(1);
                else
                    GameCanvas.layers[actorType].setPalette(0);
            } else if (this == GameCanvas.player && action <= 4) {
                if (children != null) {
                    for (int i = 0; i < children.length
                            && children[i] != null; i++) {
                        children[i].syncPosition(false);
                        Sprite childSprite = GameCanvas.layers[children[i].actorType];
                        childSprite.setAlpha(childSprite.getPalette(), 114 - i * 94 / 5);
                        if (children[i].localY >= GameCanvas.player.localY)
                            children[i].draw(graphics, true);
                        childSprite.setAlpha(childSprite.getPalette(), 255);
                        // move the child towards the player's position by at most i << 7
                        Actor child = children[i];
                        int playerX = GameCanvas.player.posX;
                        int playerY = GameCanvas.player.posY;
                        int maxStep = i << 7;
                        int distance = child.approxDistance(playerX, playerY);
                        int step = Math.abs(maxStep);
                        if (step > distance)
                            step = distance;
                        if (step == 0) {
                            if (child.posX == playerX && child.posY == playerY) {
                            }
                        } else if (distance >> 8 != 0) {
                            int stepX = step * (playerX - child.posX >> 8) / (distance >> 8);
                            int stepY = step * (playerY - child.posY >> 8) / (distance >> 8);
                            if (stepX == 0)
                                child.posX = playerX;
                            if (stepY == 0)
                                child.posY = playerY;
                            int newX = stepX + child.posX;
                            int newY = stepY + child.posY;
                            if (child.posX <= playerX != newX <= playerX)
                                newX = playerX;
                            if (child.posY <= playerY != newY <= playerY)
                                newY = playerY;
                            child.posX = newX;
                            child.posY = newY;
                        }
                    }
                }
            }
        } else {
            GameCanvas.layers[actorType].setPalette(hitFlash ? 3 : corePalette);
        }
        int screenX = localX >> 8;
        int screenY = localY >> 8;
        int shakeOffset = 0;
        if (GameCanvas.shakeTimer >= 0)
            shakeOffset = GameCanvas.shakeTimer % 2 == 0 ? -3 : 3;
        screenY += shakeOffset;
        Sprite sprite = GameCanvas.layers[actorType];
        boolean hasScalePoint = sprite != null && sprite
                .getPointCount(sprite.getModuleRef(action, animStep)) > 1;
        if (hasScalePoint) {
            sprite.getPoint(sprite.getModuleRef(action, animStep), 1, frameSizes, 0);
            int widthTenths = frameSizes[2] & 0xFF;
            int heightTenths = frameSizes[3] & 0xFF;
            if (widthTenths != 10 || heightTenths != 10) {
                if (widthTenths == 10 && heightTenths == 10)
                    GameCanvas.layers[actorType].scaled = false;
                else
                    GameCanvas.layers[actorType].scaled = true;
                GameCanvas.layers[actorType].sourceWidth = 10;
                GameCanvas.layers[actorType].sourceHeight = 10;
                GameCanvas.layers[actorType].targetWidth = widthTenths;
                GameCanvas.layers[actorType].targetHeight = heightTenths;
                screenX = screenX * 10 / widthTenths;
                screenY = screenY * 10 / heightTenths;
            }
        }
        if (actorType == 23) {
            if ((GameCanvas.currentBoss.state != 3
                    || GameCanvas.currentBoss.action != 9 && GameCanvas.currentBoss.action != 8
                    && GameCanvas.currentBoss.action != 13) && config[2] != -1) {
                int overlayAction = config[2] == 0 ? 10 : 11;
                GameCanvas.layers[actorType].paintFrame(graphics, overlayAction,
                        (int) GameCanvas.frameCounter
                                % GameCanvas.layers[actorType].getFrameCount(10),
                        screenX, screenY, direction, 0, 0);
            }
            if (action == 0 || action == 12 || action == 14) {
                int overlayAction = 16;
                GameCanvas.layers[actorType].paintFrame(graphics, overlayAction,
                        (int) GameCanvas.frameCounter
                                % GameCanvas.layers[actorType].getFrameCount(overlayAction),
                        screenX, screenY, direction, 0, 0);
            }
        }
        GameCanvas.layers[actorType].paintFrame(graphics, action, animStep, screenX, screenY, direction,
                0, 0);
        GameCanvas.layers[actorType].scaled = false;
        if (animate) {
            boolean hasLayer;
            if (GameCanvas.layers[actorType] == null)
                hasLayer = false;
            else
                hasLayer = true;
            // A negative animTick freezes the animation on its current frame.
            if (hasLayer && animTick >= 0) {
                int frameDuration = GameCanvas.layers[actorType].getFrameDuration(action,
                        animStep);
                if (frameDuration == 0)
                    return;
                animTick++;
                if (frameDuration <= animTick) {
                    animTick = 0;
                    animStep++;
                    if (animStep >= GameCanvas.layers[actorType]
                            .getFrameCount(action))
                        animStep = 0;
                    if (animStep == GameCanvas.layers[actorType]
                            .getFrameCount(action) - 1)
                        animFinished = true;
                }
            }
        }
    }


    public final void update() {
        int startX = this.posX;
        int startY = this.posY;
        switch (actorType) {
            case 0:
                moveAlongRoute();
                break;
            case 2:
                {
                    if (config[6] != 0) {
                        active = true;
                        blocked = false;
                        // A config value of -1 marks an unused entry. Only the low 16 bits index
                        // GameCanvas.entityFlags.
                        for (int i = 0; i < 4; i++) {
                            if (config[i] != -1 && (GameCanvas.entityFlags[config[i] & 0xffff] & 2) == 0
                                    && (GameCanvas.entityFlags[config[i] & 0xffff] & 4) == 0) {
                                blocked = true;
                                break;
                            }
                        }
                        if (bossPhaseChanged && GameCanvas.currentMission == 8) {
                            blocked = false;
                        }
                        if (!blocked) {
                            expired = true;
                            scrollDX = savedScrollDX;
                            scrollDY = savedScrollDY;
                            velocityJustSet = true;
                            if (bossPhaseChanged) {
                                bossPhaseChanged = false;
                            }
                        } else {
                            if (!initialized) {
                                savedScrollDX = scrollDX;
                                savedScrollDY = scrollDY;
                            }
                            scrollDX = 0;
                            scrollDY = 0;
                        }
                    } else if (config[5] != -1 && config[5] != 0) {
                        active = true;
                        if ((GameCanvas.entityFlags[config[4] & 0xffff] & 2) == 0
                                && (GameCanvas.entityFlags[config[4] & 0xffff] & 4) == 0) {
                            if (tick < (config[5] & 0xffff) + GameData.delayByLevel[GameCanvas.difficulty]) {
                                boolean allDone = true;
                                for (int i = 0; i < 4; i++) {
                                    if (config[i] != -1 && (GameCanvas.entityFlags[config[i] & 0xffff] & 2) == 0) {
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
                                        GameCanvas.spawnInView(config[i] & 0xffff);
                                    }
                                }
                            }
                        } else {
                            expired = true;
                        }
                    } else {
                        expired = true;
                    }
                    initialized = true;
                    break;
                }
            case 3:
                {
                    if (!marked) {
                        if (config[1] != -1) {
                            if ((GameCanvas.entityFlags[config[1] & 0xffff] & 2) != 0
                                    && (config[2] == -1 || (GameCanvas.entityFlags[config[2] & 0xffff] & 2) != 0)) {
                                tick = 0;
                                marked = true;
                                GameCanvas.actionMusicOn = false;
                                GameCanvas.checkpointReached = true;
                            }
                            break;
                        }
                        if (posY + 2048 >= GameCanvas.cameraEntity.posY - 2048) {
                            tick = 0;
                            marked = true;
                            GameCanvas.actionMusicOn = false;
                            GameCanvas.checkpointReached = true;
                        }
                        break;
                    }
                    if (tick++ >= 15 && GameCanvas.player.health > 0) {
                        resetGame();
                        marked = false;
                        expired = true;
                    }
                    break;
                }
            case 4:
                runMessageTrigger();
                break;
            case 5:
            case 6:
            case 7:
            case 58:
                {
                    int startXX = this.localX;
                    int startYY = this.localY;
                    updatePlayer();
                    // the hero moves slower while slow motion runs
                    if (this == GameCanvas.player && GameCanvas.slowMotionLevel > 0) {
                        this.localX = startXX + (this.localX - startXX << 3) / 10;
                        this.localY = startYY + (this.localY - startYY << 3) / 10;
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
                        // expired and shootable are cleared before the chain walk, so this actor
                        // itself counts as down when the walk reaches it.
                        spawnEffect(65536);
                        expired = true;
                        shootable = false;
                        cachedActor = this;
                        boolean lastOfChain = false;
                        // drops only once every actor of the linked chain is down
                        search: {
                            // The walk climbs parent links to the root, then follows linkId.
                            // It stops with lastOfChain true only on reaching an actor with
                            // linkId -1. Any actor still alive or still shootable along the
                            // way ends it with false.
                            if ((GameCanvas.entityFlags[entityIndex] & 8) != 0
                                    && (actorType == 24 || config[GameData.cloneParam[actorType]] > 1)) {
                                lastOfChain = true;
                                while (cachedActor.parent != null) {
                                    cachedActor = cachedActor.parent;
                                }
                                while (cachedActor.health <= 0 && !cachedActor.shootable) {
                                    if (cachedActor.linkId == -1) {
                                        break search;
                                    }
                                    cachedActor = GameCanvas.actors[cachedActor.linkId];
                                }
                                lastOfChain = false;
                            }
                        }
                        chainBonus = lastOfChain & config[GameData.cloneParam[actorType]] > 2;
                        if (lastOfChain) {
                            if (actorType == 24) {
                                spawnEffect(config[6] << 24);
                                spawnedActor.resetFrame(1001);
                                spawnedActor.heading = GameCanvas.random.nextInt() & 3;
                            } else if (actorType != 54 && actorType != 8 || config[12] < 0 || config[12] == 18) {
                                if (actorType != 32 && chainBonus) {
                                    spawnEffect(301989888);
                                    spawnedActor.resetFrame(89);
                                    chainBonus = false;
                                }
                            } else {
                                spawnEffect(config[12] << 24);
                                spawnedActor.resetFrame(1001);
                                spawnedActor.heading = GameCanvas.random.nextInt() & 3;
                            }
                        }
                        recordStat(0);
                        break;
                    }
                    if (actorType != 32 && actorType != 10) {
                        direction = 32;
                    }
                    // Types 8 and 54 become shootable once hitbox[1] + localY is no longer
                    // negative, and stay idle while active.
                    if (actorType == 8 || actorType == 54) {
                        if (hitbox[1] + localY >= 0) {
                            shootable = true;
                        }
                        if (active) {
                            break;
                        }
                    }
                    setAction(stepPath(false));
                    break;
                }
            case 9:
                updateProjectile();
                break;
            case 11:
                {
                    int newAction = this.action;
                    if (health > 0) {
                        int move;
                        switch (move = stepPath(false)) {
                            case 0:
                            case 2:
                                // stepPath's result 2 sets attackMode. In attackMode, a
                                // result of 1 is ignored, and a finished animation during 1 forces
                                // action 2.
                                attackMode = move == 2;
                                newAction = move;
                                break;
                            case 1:
                                if (!attackMode) {
                                    newAction = move;
                                }
                                if (animFinished) {
                                    newAction = 2;
                                    attackMode = true;
                                }
                                break;
                            default:
                                break;
                        }
                        // A hit gives one hitFlash frame, unless the action is already 1. The
                        // next frame clears it again.
                        if (hitFlash) {
                            hitFlash = false;
                        } else if (wasHit) {
                            if (action != 1) {
                                hitFlash = true;
                            }
                            wasHit = false;
                        }
                        if (attackMode) {
                            updateFiring(2560, false);
                        }
                    } else {
                        if (shootable) {
                            tick = 22;
                            shootable = false;
                            hitFlash = false;
                            drawLayer--;
                            newAction = 3;
                            animFinished = false;
                            spawnEffect(config[6] << 24);
                            spawnedActor.resetFrame(1001);
                            spawnedActor.heading = GameCanvas.random.nextInt() & 3;
                        }
                        if (newAction == 3 && animFinished) {
                            newAction = 4;
                        } else if (newAction == 4 && animFinished) {
                            newAction = 5;
                            GameCanvas.playSound(11);
                        } else if (newAction == 5 && animFinished) {
                            expired = true;
                            recordStat(0);
                            break;
                        }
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
                    // GameCanvas.wingmanTimer 0 plays the exit animation. Once state is -1, the
                    // partner only keeps the hero as parent.
                    if (GameCanvas.wingmanTimer == 0) {
                        if (state == -1) {
                            parent = GameCanvas.player;
                            break;
                        }
                        pathDone = false;
                        config[GameData.pathParam[actorType]] = 113;
                        resetFrame(config[GameData.pathParam[actorType]]);
                        firePattern = -1;
                        state = 2;
                        drawLayer = 6;
                        tick = 0;
                    } else if (GameCanvas.wingmanTimer == 101) {
                        if (!facingLeft) {
                            GameCanvas.wingmanTimer--;
                            localX = GameCanvas.player.localX + 61440;
                            localY = GameCanvas.player.localY;
                        } else {
                            localX = GameCanvas.player.localX - 61440;
                            localY = GameCanvas.player.localY;
                        }
                        pathDone = false;
                        state = 0;
                        config[GameData.pathParam[actorType]] = 112;
                        resetFrame(config[GameData.pathParam[actorType]]);
                        drawLayer = config[GameData.layerParam[actorType]];
                        firePattern = -1;
                        break;
                    }
                    // States: 0 records the parent's position, 1 runs the route until pathDone is
                    // set, 2 is the exit, and 3 to 5 hold a fixed offset beside the hero.
                    switch (state) {
                        case 0:
                            parentPrevX = parent.localX;
                            parentPrevY = parent.localY;
                            state = 1;
                            break;
                        case 1:
                            if (!pathDone) {
                                stepPath(true);
                                break;
                            }
                            state = 3;
                            wingOffsetLeft = -7680;
                            wingOffsetRight = 7680;
                            drawLayer = GameCanvas.player.drawLayer;
                            firePattern = GameData.weaponPatterns[GameCanvas.planeIndex][0];
                            burstCooldown = GameData.weaponCooldown[GameCanvas.planeIndex];
                            fireTimer = 0;
                            attackCount = 0;
                            pathDone = false;
                            break;
                        case 2:
                            if (!pathDone) {
                                stepPath(false);
                                break;
                            }
                            config[GameData.pathParam[actorType]] = 112;
                            pathId = config[GameData.pathParam[actorType]];
                            state = -1;
                            drawLayer = -1;
                            pathDone = false;
                            break;
                        case 3:
                            // The offset grows by 512 per frame up to 7680. wingOffsetLeft is used when
                            // facing left and wingOffsetRight otherwise.
                            if (facingLeft && wingOffsetLeft > -7680) {
                                wingOffsetLeft -= 512;
                            } else if (!facingLeft && wingOffsetRight < 7680) {
                                wingOffsetRight += 512;
                            }
                            if (wasHit) {
                                state = 4;
                            }
                            break;
                        case 4:
                            if (facingLeft && wingOffsetLeft > -7680) {
                                wingOffsetLeft -= 512;
                            } else if (!facingLeft && wingOffsetRight < 7680) {
                                wingOffsetRight += 512;
                            }
                            if (animFinished) {
                                state = 3;
                                wasHit = false;
                            }
                            break;
                        case 5:
                            if (animFinished) {
                                state = 3;
                            }
                            break;
                        default:
                            break;
                    }
                    if (state >= 3 && state <= 5) {
                        // The partner sits 4096 below the hero's localY at the current side offset.
                        localX = (facingLeft ? wingOffsetLeft : wingOffsetRight) + GameCanvas.player.localX;
                        localY = GameCanvas.player.localY + 4096;
                        if (!facingLeft) {
                            GameCanvas.wingmanTimer--;
                        }
                        syncPosition(true);
                        if (isBlocked(posX, posY, 0)) {
                            state = 5;
                            GameCanvas.player.localX += lastX - localX;
                            GameCanvas.player.localY += lastY - localY;
                            localX = lastX;
                            localY = lastY;
                            if (facingLeft && wingOffsetLeft < -2560) {
                                wingOffsetLeft += 512;
                            } else if (!facingLeft && wingOffsetRight > 2560) {
                                wingOffsetRight -= 512;
                            }
                        }
                    }
                    // Appends one entry per frame to layer drawLayer. Only the step into state -1
                    // sets drawLayer to -1, so the guard keeps the index from going negative.
                    if (state != -1) {
                        if (facingLeft) {
                            GameCanvas.drawBuckets[drawLayer][GameCanvas.bucketCounts[drawLayer]++] = GameCanvas.leftWingmanSlot;
                        } else {
                            GameCanvas.drawBuckets[drawLayer][GameCanvas.bucketCounts[drawLayer]++] = GameCanvas.rightWingmanSlot;
                        }
                    }
                    syncPosition(true);
                    if (drawLayer == GameCanvas.player.drawLayer && !GameCanvas.player.active3 && GameCanvas.cutsceneActor == null
                            && state > 2 && (GameCanvas.autoFire || manualBurst)) {
                        updateFiring(shotKindBase, false);
                    }
                    // States 0 and 1 flicker by toggling hitFlash every frame.
                    if (state < 2) {
                        hitFlash = !hitFlash;
                    } else {
                        hitFlash = false;
                    }
                    forEachMatch(197, 66, 1);
                    lastX = localX;
                    lastY = localY;
                    break;
                }
            case 13:
                {
                    // After the first dead frame, the actor is removed on the 101st following
                    // frame. Meanwhile it keeps shifting by scrollDX and scrollDY.
                    if (health <= 0) {
                        if (shootable) {
                            spawnEffect(65536);
                            recordStat(0);
                            shootable = false;
                            hitFlash = false;
                            setAction(13);
                            spawnEffect(301989888);
                            spawnedActor.resetFrame(1000);
                            tick = 0;
                        } else if (tick++ >= 100) {
                            expired = true;
                        }
                        localX -= scrollDX;
                        localY -= scrollDY;
                        syncPosition(true);
                        break;
                    }
                    if (initialized) {
                        int newAction = action;
                        if (pathId >= 0) {
                            direction = 0;
                            newAction = stepPath(false);
                        } else {
                            localX -= scrollDX;
                            localY -= scrollDY;
                            syncPosition(true);
                        }
                        // On an action change with pathSegment nonzero, the first frame shows the
                        // average of the two actions. The next three frames keep the old one, and
                        // the fifth lets the new one through: 2 to 6 shows 4, then 2, 2, 2, then
                        // 6.
                        if (newAction != action && pathSegment != 0) {
                            if (!active3) {
                                newAction = (newAction + action) / 2;
                                active3 = true;
                                localX = lastX - scrollDX;
                                localY = lastY - scrollDY;
                            } else if (tick++ == 3) {
                                tick = 0;
                                active3 = false;
                            } else {
                                newAction = action;
                                localX = lastX - scrollDX;
                                localY = lastY - scrollDY;
                            }
                        } else {
                            action = newAction;
                            tick = 0;
                        }
                        updateHitFlash();
                        setAction(newAction);
                        syncPosition(true);
                        lastX = localX;
                        lastY = localY;
                        break;
                    }
                    spawnEffect(-2147483568);
                    initialized = true;
                    active3 = false;
                    firePattern = -1;
                    break;
                }
            case 15:
                {
                    if (parent.health > 0 && !parent.expired) {
                        if (health <= 0) {
                            spawnEffect(65536);
                            recordStat(0);
                            expired = true;
                            parent.resetFrame(-1);
                            break;
                        }
                        posX = parent.posX;
                        posY = parent.posY;
                        localX = parent.localX;
                        localY = parent.localY;
                        int newAction = action;
                        if (parent.parent != null && parent.parent.health > 0 && !parent.attackMode && !initialized) {
                            initialized = false;
                        } else {
                            initialized = true;
                        }
                        if (parent.pathDone) {
                            firePattern = -1;
                        }
                        if (initialized) {
                            int dx = GameCanvas.player.localX - localX;
                            int dy = GameCanvas.player.localY - localY;
                            direction = 32;
                            newAction = pickFrame(dx, dy, true, 0);
                        }
                        stepPath(false);
                        // The parent's attackMode flag is handed over once: this actor takes it and
                        // clears it on the parent.
                        if (!attackMode && parent.attackMode) {
                            attackMode = true;
                            parent.attackMode = false;
                            fireTimer = -1;
                        }
                        if (attackMode) {
                            // In attackMode, the action is offset by 5 into the attack set.
                            newAction += 5;
                        }
                        updateHitFlash();
                        parent.hitFlash = hitFlash;
                        setAction(newAction);
                        if (attackMode && animFinished) {
                            attackMode = false;
                        }
                        System.arraycopy(parent.hitbox, 0, hitbox, 0, 4);
                        break;
                    }
                    expired = true;
                    break;
                }
            case 16:
            case 35:
            case 45:
                {
                    syncPosition(false);
                    if (actorType == 16 && action == 1) {
                        tick--;
                        if (tick == 1) {
                            expired = true;
                            spawnEffect(131072);
                            recordStat(0);
                        }
                        break;
                    }
                    if (actorType == 35) {
                        if (action == 24 || action == 26) {
                            // An actor of type 9 whose effectCode has a nonzero low 16 bits
                            // switches this one to action 25. It also sets flag 8 on its object.
                            for (int i = GameCanvas.firstEffectSlot; i < GameCanvas.actors.length; i++) {
                                if (GameCanvas.actors[i].actorType == 9 && (GameCanvas.actors[i].effectCode & 0xffff) != 0
                                        && boxesOverlap(poolIndex, i)) {
                                    setAction(25);
                                    GameCanvas.entityFlags[entityIndex] |= 8;
                                }
                            }
                            if (health <= 0 && shootable) {
                                setAction(25);
                                GameCanvas.entityFlags[entityIndex] |= 8;
                            } else if (health >= 1) {
                                health = 10;
                            }
                            boolean touchesHero = boxesOverlap(poolIndex, GameCanvas.playerSlot);
                            // Contact is checked against the hero and against the actor at index
                            // linkedId.
                            if (action == 24 && (touchesHero || boxesOverlap(poolIndex, linkedId))) {
                                if (!GameCanvas.player.wasHit && !invulnerableCheat && !GameCanvas.player.active3) {
                                    if (touchesHero) {
                                        GameCanvas.player.takeDamage(10);
                                    }
                                    changeWeaponLevel(-2);
                                }
                                setAction(25);
                                GameCanvas.entityFlags[entityIndex] |= 8;
                            }
                            break;
                        }
                        if (action == 25) {
                            if (animFinished) {
                                expired = true;
                            }
                            break;
                        }
                        if (action == 4) {
                            stepPath(false);
                        }
                    }
                    if (health <= 0 && shootable) {
                        shootable = false;
                        if (actorType == 16 && action == 2) {
                            spawnEffect(1245184);
                        } else {
                            spawnEffect(131072);
                        }
                        spawnEffect(1966080);
                        int dropIndex = actorType == 45 ? 1 : 2;
                        if (config[dropIndex] >= 0) {
                            spawnEffect(config[dropIndex] << 24);
                            spawnedActor.resetFrame(1001);
                            spawnedActor.heading = GameCanvas.random.nextInt() & 3;
                        }
                        recordStat(0);
                        if (actorType == 16) {
                            if (action == 2) {
                                setAction(0);
                            } else {
                                expired = true;
                            }
                            if (linkId != -1 && GameCanvas.actors[linkId].actorType == 16
                                    && GameCanvas.actors[linkId].action == 1 && GameCanvas.actors[linkId].tick < 0) {
                                GameCanvas.actors[linkId].tick = 6;
                            }
                            break;
                        }
                        if (actorType == 35) {
                            if (action == 4) {
                                setAction(5);
                                GameCanvas.entityFlags[entityIndex] |= 4;
                                break;
                            }
                            expired = true;
                            break;
                        }
                        expired = true;
                    }
                    break;
                }
            case 17:
            case 43:
                finishEntry();
                break;
            case 18:
                {
                    if (active3 && routeLooping) {
                        active3 = false;
                        dirSign = 0;
                        drawLayer = GameCanvas.player.drawLayer;
                        spotX = 0;
                        spotY = 0;
                        shootable = true;
                        bossIntro = false;
                        GameCanvas.resetInput();
                    }
                    if (!initialized && action == 0) {
                        initialized = true;
                        GameCanvas.bossSlot = poolIndex;
                        for (int i = 7; i <= 12; i++) {
                            if (config[i] != -1) {
                                int spawned = GameCanvas.spawnLinked(config[i] & 0xffff, poolIndex);
                                GameCanvas.actors[spawned].parent = this;
                                GameCanvas.actors[spawned].active = true;
                                config[i] = (byte) spawned;
                                if (GameCanvas.actors[spawned].action == 4) {
                                    GameCanvas.bossPart4Slot = spawned;
                                } else if (GameCanvas.actors[spawned].action == 6) {
                                    GameCanvas.bossPart6Slot = spawned;
                                } else if (GameCanvas.actors[spawned].action == 8) {
                                    GameCanvas.bossPart8Slot = spawned;
                                } else if (GameCanvas.actors[spawned].action == 12) {
                                    GameCanvas.bossPart12Slot = spawned;
                                } else if (GameCanvas.actors[spawned].action == 16) {
                                    GameCanvas.bossPart16Slot = spawned;
                                } else if (GameCanvas.actors[spawned].action == 21) {
                                    GameCanvas.bossPart21Slot = spawned;
                                }
                            }
                        }
                    }
                    // Without a route, parts other than actions 0, 26, 27 and 28 snap to the
                    // parent. Actions 0 and 26 descend 1024 per frame until localY reaches 19968.
                    if (active3 && pathId == -1) {
                        if (action != 0 && action != 26) {
                            if (action != 27 && action != 28) {
                                localX = parent.localX;
                                localY = parent.localY;
                                posX = parent.posX;
                                posY = parent.posY;
                            }
                        } else {
                            if (localY < 19968) {
                                if (action == 26) {
                                    localX += scrollDX;
                                }
                                if (action == 0) {
                                    if (Math.abs(localX - 30720) > 10240) {
                                        dirSign = -dirSign;
                                    }
                                    localX += dirSign << 9;
                                }
                                localY += 1024;
                            }
                            syncPosition(true);
                        }
                        if (action == 0) {
                            bossIntro = true;
                        }
                    }
                    if (action <= 3) {
                        shootable = phase >= 3;
                        int newAction = action;
                        if (pathId != -1) {
                            stepPath(false);
                            // Once the route sets pathDone, the body, all six filed parts and the
                            // session state are removed or reset together.
                            if (pathDone) {
                                expired = true;
                                GameCanvas.actors[GameCanvas.bossPart4Slot].expired = true;
                                GameCanvas.actors[GameCanvas.bossPart6Slot].expired = true;
                                GameCanvas.actors[GameCanvas.bossPart16Slot].expired = true;
                                GameCanvas.actors[GameCanvas.bossPart21Slot].expired = true;
                                GameCanvas.actors[GameCanvas.bossPart8Slot].expired = true;
                                GameCanvas.actors[GameCanvas.bossPart12Slot].expired = true;
                                resetSessionState();
                            }
                        } else if (phase < 4) {
                            // A nonzero knockGlide is a knock-back glide that loses 3 each frame.
                            // It reaches zero only from a multiple of 3: 15 gives steps of 3840,
                            // 3072, 2304, 1536 and 768, which is 11520 over five frames.
                            if (knockGlide == 0) {
                                patrolMinX = 12288;
                                patrolMaxX = 49152;
                                if (phase == 2) {
                                    patrolMinX = 49152;
                                    patrolMaxX = 61440;
                                    patrolCenterX = (patrolMinX + patrolMaxX) / 2;
                                    dodging = false;
                                    aligned = true;
                                } else if (phase == 1) {
                                    patrolMinX = 0;
                                    patrolMaxX = 12288;
                                    patrolCenterX = (patrolMinX + patrolMaxX) / 2;
                                    dodging = false;
                                    aligned = true;
                                } else if ((isKeyDown(4100) || isKeyDown(16392)) && GameCanvas.keysHeld != dodgeKeys
                                        && (localX > patrolMinX || localX < patrolMaxX)) {
                                    dodging = true;
                                    dodgeKeys = GameCanvas.keysHeld;
                                }
                                if (dodging) {
                                    if (isKeyDown(37380)) {
                                        localX += 1024;
                                    } else {
                                        localX -= 1024;
                                    }
                                    if (localX < patrolMinX || localX > patrolMaxX) {
                                        dodging = false;
                                        aligned = false;
                                    }
                                }
                                if (!aligned && Math.abs(localX - GameCanvas.player.localX) < 10240) {
                                    aligned = true;
                                    patrolCenterX = localX;
                                    dirSign = localX - GameCanvas.player.localX <= 0 ? -1 : 1;
                                }
                                if (aligned) {
                                    if (Math.abs(localX - patrolCenterX) > 12800) {
                                        dirSign = -dirSign;
                                    }
                                    if (localX < patrolMinX) {
                                        dirSign = 1;
                                    } else if (localX > patrolMaxX) {
                                        dirSign = -1;
                                    }
                                    localX += dirSign << 9;
                                    if (Math.abs(patrolCenterX - GameCanvas.player.localX) > 10240 && phase != 2 && phase != 1) {
                                        aligned = false;
                                    }
                                } else if (localX - GameCanvas.player.localX < 0) {
                                    localX += 512;
                                } else {
                                    localX -= 512;
                                }
                            } else {
                                localX += knockGlide << 8;
                                knockGlide = knockGlide > 0 ? knockGlide - 3 : knockGlide + 3;
                            }
                            syncPosition(true);
                        }
                        if (phase < 4) {
                            if (frameCounter % 50 == 0) {
                                switch (phase) {
                                    case 0:
                                        if (seqCState != -2) {
                                            seqCState = 0;
                                        }
                                        if (seqDState != -2) {
                                            seqDState = 0;
                                        }
                                        if (seqCState == -2 && seqDState == -2) {
                                            phase = 1;
                                        }
                                        break;
                                    case 1:
                                        seqBState = 0;
                                        break;
                                    case 2:
                                        seqAState = 0;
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
                                if (frameCounter++ % 70 == 0) {
                                    GameCanvas.spawnInView(config[1]);
                                    GameCanvas.spawnInView(config[2]);
                                }
                                if (atHomeY) {
                                    if (atHomeX) {
                                        spotX = GameCanvas.player.localX;
                                        atHomeX = false;
                                    } else {
                                        if (localX <= spotX - 512) {
                                            localX += 512;
                                            dirSign = 1;
                                        } else if (localX >= spotX + 512) {
                                            localX -= 512;
                                            dirSign = -1;
                                        }
                                        if (localX > spotX - 512 && localX < spotX + 512) {
                                            localX = spotX;
                                            atHomeX = true;
                                        }
                                    }
                                }
                                if (atHomeX) {
                                    if (atHomeY) {
                                        // The dive drops 2560 per frame past spotY, then
                                        // climbs 1280 per frame back to diveBaseY. From 15360 it
                                        // reaches 53760 in 15 frames and climbs back in 30. It
                                        // drifts 256 per frame sideways between 12288 and 49152
                                        // throughout.
                                        if (spotY < 51200) {
                                            spotY = 51200;
                                            diveBaseY = 15360;
                                        }
                                        atHomeY = false;
                                    } else {
                                        if (localY <= spotY) {
                                            localY += 2560;
                                        } else {
                                            localY -= 1280;
                                            spotY = diveBaseY;
                                        }
                                        if (localY <= diveBaseY) {
                                            atHomeY = true;
                                        }
                                        if (localX < 12288) {
                                            dirSign = 1;
                                        }
                                        if (localX > 49152) {
                                            dirSign = -1;
                                        }
                                        localX += dirSign << 8;
                                    }
                                }
                                syncPosition(true);
                                if (action != 1 || animFinished) {
                                    newAction = 2;
                                }
                            }
                            updateHitFlash();
                        } else {
                            hitFlash = false;
                            if (bodyIntact) {
                                bodyIntact = false;
                                phase++;
                                newAction = 1;
                            }
                            if (pathId != -1) {
                                phase = 5;
                            }
                            if (phase == 5) {
                                newAction = 3;
                                if (countdown == 30) {
                                    GameCanvas.shakeTimer = 10;
                                    spawnEffect(983040);
                                    clearShotsAndDamageAll(20);
                                    if (pathId == -1) {
                                        GameCanvas.actionMusicOn = false;
                                        GameCanvas.checkpointReached = true;
                                    }
                                    GameCanvas.playSound(11);
                                    GameCanvas.actors[GameCanvas.bossSlot].drawLayer = GameCanvas.player.drawLayer - 1;
                                    GameCanvas.actors[GameCanvas.bossPart4Slot].drawLayer = GameCanvas.player.drawLayer - 1;
                                    GameCanvas.actors[GameCanvas.bossPart6Slot].drawLayer = GameCanvas.player.drawLayer - 1;
                                    GameCanvas.actors[GameCanvas.bossPart4Slot].expired = true;
                                    GameCanvas.actors[GameCanvas.bossPart6Slot].expired = true;
                                    GameCanvas.actors[GameCanvas.bossPart16Slot].expired = true;
                                    GameCanvas.actors[GameCanvas.bossPart21Slot].expired = true;
                                }
                                if (countdown <= 0) {
                                    recordStat(0);
                                    expired = true;
                                    cleared = true;
                                    resetSessionState();
                                }
                                if (pathId != -1 && countdown % 3 == 0) {
                                    spawnEffect(301989888);
                                    spawnedActor.pathId = 87 + GameCanvas.randomInt(0, 1);
                                    spawnedActor.worldAnchored = true;
                                    spawnEffect(301989888);
                                    spawnedActor.pathId = 89 + GameCanvas.randomInt(-1, 1);
                                    spawnedActor.worldAnchored = true;
                                    spawnEffect(301989888);
                                    spawnedActor.pathId = 92 + GameCanvas.randomInt(0, 1);
                                    spawnedActor.worldAnchored = true;
                                }
                                countdown--;
                            }
                            if (phase == 4) {
                                health = 150 * GameData.healthScale[GameCanvas.difficulty] / 100;
                                phase++;
                            }
                            syncPosition(true);
                        }
                        setAction(newAction);
                    } else if (action <= 5) {
                        shootable = phase == 2;
                        if (snapToParent()) {
                            expired = true;
                        } else {
                            int newAction;
                            if (health > 0) {
                                newAction = 4;
                                updateHitFlash();
                            } else {
                                hitFlash = false;
                                if (leftPartIntact) {
                                    leftPartIntact = false;
                                    phase++;
                                    spawnEffect(786432);
                                    recordStat(0);
                                    GameCanvas.actors[GameCanvas.bossPart8Slot].setAction(27);
                                    GameCanvas.actors[GameCanvas.bossPart8Slot].health = 40;
                                    knockGlide = 15;
                                    GameCanvas.spawnInView(config[1]);
                                    GameCanvas.spawnInView(config[2]);
                                }
                                newAction = 5;
                            }
                            setAction(newAction);
                            GameCanvas.actors[GameCanvas.bossPart8Slot].hitFlash = hitFlash;
                        }
                    } else if (action <= 7) {
                        updateIdle();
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
                    // Contact with any boss part costs the hero 10, unless the hero was just hit,
                    // the invulnerability cheat is on, or the hero is done.
                    if (boxesOverlap(poolIndex, GameCanvas.playerSlot) && !GameCanvas.player.wasHit && !invulnerableCheat
                            && !GameCanvas.player.active3) {
                        GameCanvas.player.takeDamage(10);
                        changeWeaponLevel(-2);
                    }
                    if (GameCanvas.currentMission == 2 && pathId == -1 && this.action == 0) {
                        GameCanvas.actionMusicOn = true;
                    }
                    break;
                }
            case 19:
            case 27:
            case 30:
            case 40:
            case 49:
            case 56:
                updatePathMover();
                break;
            case 21:
                updateDefeat();
                break;
            case 22:
                updatePart();
                break;
            case 23:
                if (GameCanvas.currentMission != 8) {
                    GameCanvas.actionMusicOn = true;
                    updatePhasedBoss();
                }
                break;
            case 25:
                {
                    if (tick++ == 0) {
                        lastX = 88;
                    }
                    if (effectCode == -2147483600) {
                        if (tick > 15) {
                            expired = true;
                        }
                    } else if (tick > (config[3] & 0xff)) {
                        expired = true;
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
                    // pickups: the high byte of effectCode selects the kind
                    if ((effectCode & 0x7f000000) != 0) {
                        // This pickup clears powerUpOwed on every frame it exists.
                        if (effectCode == 150994944) {
                            powerUpOwed = false;
                        }
                        // After collection (done false), the pickup moves by velocityX and
                        // velocityY each frame. On its third frame it sends command 19 and is
                        // removed.
                        if (!active3) {
                            localX += velocityX;
                            localY += velocityY;
                            syncPosition(true);
                            if (tick++ == 2) {
                                GameCanvas.playSound(19);
                                expired = true;
                            }
                            break;
                        }
                        stepPath(false);
                        if (isBlocked(posX, posY, 1)) {
                            findClearX(2);
                        }
                        if (boxesOverlap(poolIndex, GameCanvas.playerSlot) && GameCanvas.player.health > 0) {
                            tick = 0;
                            switch (effectCode) {
                                case 100663296:
                                    if (GameCanvas.livesLeft < 5) {
                                        GameCanvas.livesLeft++;
                                        GameCanvas.player.spawnEffect(2031616);
                                        GameCanvas.playSound(16);
                                    } else {
                                        recordStat(2);
                                        GameCanvas.player.spawnEffect(2162688);
                                        GameCanvas.playSound(14);
                                    }
                                    expired = true;
                                    break;
                                case 117440512:
                                    // This starts the partner (GameCanvas.wingmanTimer 101); the
                                    // next kind ends it, with a cooldown of 300.
                                    GameCanvas.bonusFireTimer = 0;
                                    GameCanvas.wingmanTimer = 101;
                                    GameCanvas.playSound(14);
                                    expired = true;
                                    break;
                                case 134217728:
                                    GameCanvas.wingmanTimer = 0;
                                    GameCanvas.bonusFireTimer = 300;
                                    GameCanvas.playSound(14);
                                    expired = true;
                                    break;
                                case 150994944:
                                    {
                                        changeWeaponLevel(1);
                                        GameCanvas.player.spawnEffect(1572864);
                                        GameCanvas.playSound(14);
                                        expired = true;
                                        break;
                                    }
                                case 167772160:
                                    {
                                        spawnEffect(21);
                                        shieldTimer = 100;
                                        spawnedActor.active = true;
                                        expired = true;
                                        GameCanvas.playSound(14);
                                        break;
                                    }
                                case 301989888:
                                    {
                                        recordStat(3);
                                        velocityX = (GameCanvas.player.localX - localX) / 3;
                                        velocityY = (GameCanvas.player.localY - localY) / 3;
                                        GameCanvas.player.spawnEffect(1572864);
                                        GameCanvas.playSound(19);
                                        break;
                                    }
                                case 603979776:
                                case 620756992:
                                case 637534208:
                                    {
                                        recordStat(2);
                                        expired = true;
                                        GameCanvas.entityFlags[entityIndex] |= 8;
                                        int effect = 2555904;
                                        if (effectCode == 620756992) {
                                            effect = 2621440;
                                        } else if (effectCode == 637534208) {
                                            effect = 2686976;
                                        }
                                        spawnEffect(effect);
                                        spawnedActor.direction = direction;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            active3 = false;
                        }
                        break;
                    }
                    if ((effectCode & 0xff0000) != 0) {
                        if (effectCode == 1441792) {
                            if (animFinished) {
                                drawLayer = 1;
                                actorType = 27;
                                int roll = GameCanvas.random.nextInt();
                                setAction((roll > 0 ? roll : -roll) % 6);
                                localY += 23040;
                                syncPosition(true);
                                if (alternate) {
                                    alternate = false;
                                }
                                break;
                            }
                            localX = localX;
                            localY = localY;
                            syncPosition(true);
                            break;
                        }
                        if (effectCode == 2293760) {
                            if (animFinished) {
                                expired = true;
                                break;
                            }
                            localX = lastX;
                            localY = lastY;
                            syncPosition(true);
                            if (animStep == 7) {
                                clearShotsAndDamageAll(5);
                            }
                            break;
                        }
                        if (effectCode == 2228224) {
                            if (animFinished) {
                                expired = true;
                            }
                            break;
                        }
                        if (effectCode != 1572864 && effectCode != 1638400 && effectCode != 2031616
                                && effectCode != 2097152 && effectCode != 2162688) {
                            if (effectCode != 2555904 && effectCode != 2621440 && effectCode != 2686976) {
                                if (effectCode == 3997696) {
                                    if (animFinished) {
                                        expired = true;
                                    }
                                    if (boxesOverlap(poolIndex, GameCanvas.playerSlot) && GameCanvas.player.health > 0) {
                                        GameCanvas.player.takeDamage(999);
                                    }
                                    syncPosition(true);
                                    break;
                                }
                                if (animFinished) {
                                    expired = true;
                                    break;
                                }
                                if (effectCode != 262144 && effectCode != 65536 && parent != null && parent.actorType == 11) {
                                    // shake the host around its last position
                                    Actor host = parent;
                                    host.localX = host.lastX;
                                    host.localY = host.lastY;
                                    host.localX += GameCanvas.random.nextInt() % 2 << 8;
                                    host.localY += GameCanvas.random.nextInt() % 2 << 8;
                                    host.syncPosition(true);
                                    localX = parent.lastX;
                                    localY = parent.lastY;
                                }
                                break;
                            }
                            if (animFinished) {
                                expired = true;
                            }
                            syncPosition(false);
                            break;
                        }
                        if (animFinished) {
                            expired = true;
                        }
                        localX = GameCanvas.player.localX;
                        localY = GameCanvas.player.localY;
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
                updateCore();
                GameCanvas.actionMusicOn = true;
                break;
            case 34:
                updateCoreTurret();
                break;
            case 39:
                updateBlink();
                break;
            case 41:
                // Owned by the player slot, this type keeps hitFlash set and only moves.
                if (poolIndex == GameCanvas.playerSlot) {
                    hitFlash = true;
                    updatePlayer();
                    break;
                }
                updateAi();
                GameCanvas.actionMusicOn = true;
                break;
            case 42:
                if (this.action == 3) {
                    updateProjectile();
                    break;
                }
                updateChase2();
                break;
            case 44:
                updateAttack();
                break;
            case 46:
                GameCanvas.actionMusicOn = true;
                updateBoss();
                break;
            case 47:
                updateArm();
                break;
            case 50:
                GameCanvas.actionMusicOn = true;
                updateBossAi();
                break;
            case 51:
                {
                    if (config[6] != 0) {
                        active = true;
                    }
                    if (pathId == -1) {
                        posY += config[1] << 8;
                    } else {
                        setAction(stepPath(false));
                    }
                    if (routeJumped && config[6] != 0) {
                        syncPosition(true);
                    } else {
                        syncPosition(false);
                    }
                    if (config[6] != 0) {
                        // wrap back to the top once below the screen
                        if (localY > 81920) {
                            localY = -7680;
                        }
                        syncPosition(true);
                    }
                    break;
                }
            case 53:
                updateLinkState();
                break;
            case 60:
                GameCanvas.startBlurEffect(config[0]);
                expired = true;
                break;
            default:
                break;
        }
        // while slow motion runs, other actors only cover a fraction of their step
        if (this != GameCanvas.player && (actorType != 9 || effectCode != 21) && GameCanvas.slowMotionLevel > 0) {
            int k = 8;
            if (actorType == 9 && (effectCode & 0xff) != 0) {
                k = 16;
            }
            this.posX = startX + (this.posX - startX) / k;
            this.posY = startY + (this.posY - startY) / k;
            syncPosition(false);
        }
    }


    /**
     * Until the object is dead, this waits on the linked entities. Once dead, it sets the camera
     * from config[0] a single time and sets expired.
     */
    private void updateLinkState() {
        if (!this.marked) {
            // Waits until both linked entities carry flag 8
            if (config[1] != -1) {
                if ((GameCanvas.entityFlags[config[1] & 0xffff] & 8) == 0) {
                    return;
                }
                if (config[2] != -1 && (GameCanvas.entityFlags[config[2] & 0xffff] & 8) == 0) {
                    return;
                }
                this.marked = true;
                return;
            }
        } else if (!this.initialized) {
            // A positive config[0] sets the countdown and its length to that value. Otherwise only
            // countdownLeft is reset and countdownLength keeps its value.
            if (config[0] > 0) {
                GameCanvas.countdownLength = GameCanvas.countdownLeft = config[0];
            } else {
                GameCanvas.countdownLeft = 0;
            }
            this.initialized = true;
            this.expired = true;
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
            bossIntro = true;
            this.shootable = false;
        }
        updateHitFlash();

        switch (this.state) {
            case -1:
                syncPosition(false);
                // The fight waits here until localY passes 20480 (80 units).
                if (this.localY > 20480) {
                    this.state = 0;
                    this.fireTimer = 0;
                    this.attackCount = 0;
                    attackDone = false;
                    attackInterval = 50;
                    bossIntro = false;
                    GameCanvas.resetInput();
                    this.shootable = true;
                    return;
                }
                break;
            case 0:
                if (this.health <= 0) {
                    this.state = 1;
                }
                if (this.localX <= 15360) {
                    dirSign = 1;
                }
                if (this.localX >= 46080) {
                    dirSign = -1;
                }
                this.localX += dirSign * 768;
                syncPosition(true);

                // The increment comes after the comparison, so the counter reaches the threshold
                // before it is reset. With attackInterval at 50, a new step starts every 51
                // frames.
                if (this.tick++ >= attackInterval) {
                    this.tick = 0;
                    this.firePattern++;
                    this.fireTimer = 0;
                    this.attackCount = 0;
                    attackDone = false;
                    if (this.firePattern > 64) {
                        this.firePattern = 62;
                    }
                    setAction(0);
                }

                // attackDone works as a latch for each step. It is set true when the attack
                // ends, so this branch idles until the next step bump clears it.
                if (this.firePattern == 62 && !attackDone) {
                    this.burstCooldown = 20;
                    updateFiring(2560, false);
                    setAction(1);
                    if (this.attackCount == 0 && this.animFinished) {
                        setAction(0);
                        attackDone = true;
                    }
                    attackInterval = 50;
                }

                if (this.firePattern == 63 && !attackDone) {
                    if (this.action == 0) {
                        setAction(2);
                    }
                    if (this.action == 2 && this.animFinished) {
                        updateFiring(512, false);
                        setAction(3);
                    }
                    if (this.action == 3 && this.animFinished) {
                        setAction(0);
                        attackDone = true;
                    }
                    attackInterval = 50;
                }

                if (this.firePattern == 64 && !attackDone) {
                    if (this.action == 0) {
                        setAction(4);
                    }
                    if (this.action == 4 && this.animFinished) {
                        setAction(5);
                        for (int slot = 0; slot < 4; slot++) {
                            trailX[slot] = 0;
                            trailY[slot] = 0;
                        }
                        trailRecords = 0;
                        trailStep = 0;
                    }
                    if (this.action == 5) {
                        updateFiring(2560, false);
                        if (this.attackCount == 0 && !attackDone) {
                            trailActive = true;
                            trailRecords += 4;
                            this.patternRow = 0;
                            attackDone = true;
                        }
                        if (this.animFinished) {
                            setAction(6);
                        }
                    }
                    if (this.action == 6 && this.animFinished) {
                        setAction(0);
                        attackDone = true;
                    }
                    attackInterval = 70;
                }

                updateTrail();
                return;
            case 1:
                if (countdown == 20) {
                    spawnEffect(983040);
                    this.shootable = false;
                    setAction(7);
                    cleared = true;
                }
                if (countdown < 0) {
                    this.state = 2;
                    this.shootable = true;
                    this.health = (config[6] & 0xff) << 1;
                    this.firePattern = 65;
                    countdown = 20;
                    this.fireTimer = 0;
                    this.attackCount = 0;
                    attackDone = false;
                    diveBaseY = 15360;
                    spotY = 15360;
                    atHomeY = false;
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
                    if (atHomeY) {
                        if (atHomeX) {
                            spotX = GameCanvas.player.localX;
                            atHomeX = false;
                        } else {
                            if (this.localX <= spotX - 512) {
                                this.localX += 512;
                                dirSign = 1;
                            } else if (this.localX >= spotX + 512) {
                                this.localX -= 512;
                                dirSign = -1;
                            }
                            if (this.localX > spotX - 512 && this.localX < spotX + 512) {
                                this.localX = spotX;
                                atHomeX = true;
                                setAction(10);
                            }
                        }
                    }

                    // Then rise to the peak and drop back to the base height
                    if (atHomeX) {
                        if (atHomeY) {
                            if (spotY < 69120) {
                                spotY = 69120;
                                diveBaseY = this.localY;
                            }
                            atHomeY = false;
                        } else {
                            if (this.localY <= spotY) {
                                this.localY += 2560;
                            } else {
                                // Once above the peak, the actor falls at half the climb speed.
                                // Setting spotY to diveBaseY keeps it falling on later frames.
                                this.localY -= 1280;
                                spotY = diveBaseY;
                            }
                            if (this.localY <= diveBaseY) {
                                atHomeY = true;
                                this.fireTimer = 0;
                                this.attackCount = 0;
                                attackDone = false;
                                if (this.firePattern == 65) {
                                    setAction(9);
                                }
                                if (this.firePattern == 77) {
                                    setAction(8);
                                }
                            }
                            if (this.localX < 12288) {
                                dirSign = 1;
                            }
                            if (this.localX > 49152) {
                                dirSign = -1;
                            }
                            this.localX += dirSign << 8;
                        }
                    }
                }

                this.tick++;

                if (this.action == 9) {
                    this.burstCooldown = 40;
                    updateFiring(2560, false);
                    setAction(9);
                    if (this.attackCount == 0) {
                        setAction(7);
                        this.tick = 0;
                        this.firePattern++;
                        this.fireTimer = 0;
                        this.attackCount = 0;
                        attackDone = false;
                        this.firePattern = 77;
                    }
                }

                if (this.action == 8) {
                    this.burstCooldown = 40;
                    updateFiring(2560, false);
                    setAction(8);
                    if (this.attackCount == 0) {
                        setAction(7);
                        this.tick = 0;
                        this.firePattern++;
                        this.fireTimer = 0;
                        this.attackCount = 0;
                        attackDone = false;
                        this.firePattern = 65;
                    }
                }

                syncPosition(true);
                return;
            case 5:
                if (countdown == 20) {
                    spawnEffect(983040);
                    this.shootable = false;
                }
                if (countdown == 7) {
                    setAction(11);
                }
                if (countdown < 0) {
                    setAction(11);
                    this.localY -= 15360;
                    syncPosition(true);
                    this.state = 6;
                    this.shootable = true;
                    this.health = config[7] & 0xff;
                    this.firePattern = 79;
                    countdown = 20;
                    this.fireTimer = 0;
                    this.attackCount = 0;
                    attackDone = false;
                }
                countdown--;
                return;
            case 6:
                this.drawLayer = GameCanvas.player.drawLayer;

                if (this.health <= 0) {
                    this.state = 12;
                    countdown = 20;
                }

                // Vertical movement only happens while the space 8192 (32 units) above is free.
                // Otherwise localY is reduced by scrollDY and the x target switches to the far
                // side.
                if (!isBlocked(this.posX, this.posY - 8192, 0)) {
                    if (this.localY != targetY) {
                        if (this.localY > targetY) {
                            // Steps by aiStrideY (1537 per frame) without overshooting. Landing
                            // exactly on targetY lets the else branch pick a new target.
                            this.localY -= aiStrideY;
                            this.localY = this.localY < targetY ? targetY : this.localY;
                        } else {
                            this.localY += aiStrideY;
                            this.localY = this.localY > targetY ? targetY : this.localY;
                        }
                    } else {
                        // Pick a new random height, clamped to 40..125
                        int roll = GameCanvas.random.nextInt() % 30;
                        int offset = roll > 0 ? roll + 50 : roll - 50;
                        int next = offset + (targetY >> 8);
                        next = next > 125 ? 125 : next;
                        next = next < 40 ? 40 : next;
                        targetY = next << 8;
                    }
                } else {
                    this.localY -= scrollDY;
                    if (this.localX < 30720) {
                        steerDir = 1;
                        targetX = 61440;
                    } else {
                        steerDir = -1;
                        targetX = 0;
                    }
                }

                // steerDir * aiStrideX << 1 means (steerDir * aiStrideX) * 2, so the probe looks
                // two strides (2050) ahead. If that spot is blocked, the direction flips.
                if (isBlocked(this.posX + (steerDir * aiStrideX << 1), this.posY, 0)) {
                    targetX = (steerDir = -steerDir) == -1 ? 5120 : 15728640;
                }

                if (this.localX != targetX) {
                    if (this.localX > targetX) {
                        this.localX -= aiStrideX;
                        this.localX = this.localX < targetX ? targetX : this.localX;
                    } else {
                        this.localX += aiStrideX;
                        this.localX = this.localX > targetX ? targetX : this.localX;
                    }
                } else {
                    // Pick a new random x target, clamped to 20..156
                    int roll = GameCanvas.random.nextInt() % 30;
                    int offset = roll > 0 ? roll + 50 : roll - 50;
                    int next = offset + (targetX >> 8);
                    next = next > 156 ? 156 : next;
                    next = next < 20 ? 20 : next;
                    targetX = next << 8;
                    steerDir = this.localX < targetX ? 1 : -1;
                }

                if (this.tick % 60 == 0) {
                    this.tick = 0;
                    if (this.action == 11) {
                        this.firePattern = 86;
                        setAction(12);
                    } else if (this.action == 12) {
                        this.firePattern = -1;
                        setAction(13);
                    } else if (this.action == 14) {
                        this.firePattern = 79;
                        setAction(11);
                    }
                    attackDone = true;
                }
                this.tick++;

                if (this.action == 13 && this.animFinished) {
                    setAction(14);
                }

                if (attackDone) {
                    this.burstCooldown = 60;
                    updateFiring(2560, false);
                    if (this.attackCount == 0) {
                        this.fireTimer = 0;
                        this.attackCount = 0;
                        attackDone = false;
                    }
                }

                if (this.action == 14 && this.tick % 7 == 0 && this.tick <= 35) {
                    spawnEffect(-2147483552);
                }

                syncPosition(true);
                return;
            case 12:
                this.drawLayer = GameCanvas.player.drawLayer - 1;
                if (countdown == 20) {
                    GameCanvas.shakeTimer = 10;
                    spawnEffect(983040);
                    clearShotsAndDamageAll(20);
                    this.shootable = false;
                    recordStat(0);
                    GameCanvas.actionMusicOn = false;
                    GameCanvas.checkpointReached = true;
                    GameCanvas.playSound(11);
                }
                if (countdown < 0) {
                    this.expired = true;
                    int next = GameCanvas.spawnLinked(config[8] & 0xffff, 0);
                    GameCanvas.actors[next].active = true;
                }
                countdown--;
                return;
            case 13: {
                if (countdown < 19) {
                    this.expired = true;
                    return;
                }
                stepPath(false);
                if (boxesOverlap(this.poolIndex, GameCanvas.playerSlot)) {
                    this.expired = true;
                    // Damage is dealt only when the player was not just hit, active3 is off and
                    // the invulnerability cheat is off.
                    if (!GameCanvas.player.wasHit && !invulnerableCheat && !GameCanvas.player.active3) {
                        GameCanvas.player.takeDamage(10);
                        changeWeaponLevel(-2);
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
            this.expired = true;
            this.shootable = false;
            this.hitFlash = false;
            if (config[6] != -1) {
                spawnEffect(config[6] << 24);
                spawnedActor.resetFrame(1001);
                spawnedActor.heading = GameCanvas.random.nextInt() & 3;
            }
            recordStat(0);
            return;
        }
        setAction(stepPath(false));
        updateHitFlash();
    }

    /**
     * Moves towards random targets, rising while blocked above, and returns the
     * frame code for the current horizontal direction.
     */
    private int steerAndPickFrame(int step) {
        int rval = step;

        if (!isBlocked(this.posX, this.posY - 8192, 0)) {
            escapeActive = false;
            if (this.localY != targetY) {
                if (this.localY > targetY) {
                    this.localY -= aiStrideY;
                    this.localY = this.localY < targetY ? targetY : this.localY;
                } else {
                    this.localY += aiStrideY;
                    this.localY = this.localY > targetY ? targetY : this.localY;
                }
            } else {
                // Pick a new random height, clamped to 20..125
                int roll = GameCanvas.random.nextInt() % 30;
                int offset = roll > 0 ? roll + 50 : roll - 50;
                int next = offset + (targetY >> 8);
                next = next > 125 ? 125 : next;
                next = next < 20 ? 20 : next;
                targetY = next << 8;
            }

            if (!escapeActive && Math.abs(this.localX - 30720 >> 8) > 40) {
                if (this.localX <= 30720) {
                    steerDir = 1;
                    targetX = 51200;
                } else {
                    steerDir = -1;
                    targetX = 10240;
                }
            }
        } else {
            this.localY -= scrollDY;
            // escapeActive latches the escape direction while the space above is blocked, so the
            // side is chosen once and not on every frame.
            if (!escapeActive) {
                escapeActive = true;
                if (this.localX <= 30720) {
                    steerDir = 1;
                    targetX = 51200;
                } else {
                    steerDir = -1;
                    targetX = 10240;
                }
            }
        }

        if (isBlocked(this.posX + (steerDir * aiStrideX << 1), this.posY, 0)) {
            targetX = (steerDir = -steerDir) == -1 ? 10240 : 51200;
        }

        if (escapeActive) {
            if (steerDir == 1) {
                this.localX += aiStrideX;
            } else {
                this.localX -= aiStrideX;
            }
        } else if (this.localX != targetX) {
            if (this.localX > targetX) {
                this.localX -= aiStrideX;
                this.localX = this.localX < targetX ? targetX : this.localX;
            } else {
                this.localX += aiStrideX;
                this.localX = this.localX > targetX ? targetX : this.localX;
            }
        } else {
            // Reaching the target sets steerDir to 0, which selects the rest frame 16.
            steerDir = 0;
        }

        if (steerDir == 1) {
            rval = 18;
        } else if (steerDir == -1) {
            rval = 17;
        } else if (steerDir == 0) {
            rval = 16;
        }
        return rval;
    }


    /**
     * Scripted controller driven by the current chain parameters: the mode bits select
     * a fly-away, a scripted entry, a simple auto-firing walker or a stepped attack pattern.
     */
    private void updateAi() {
        // The two carriers only run their own fire timers.
        for (int i = 0; i < carriers.length; i++) {
            if (carriers[i] == this) {
                if (!animFinished) {
                    syncPosition(true);
                    return;
                }
                animStep = GameCanvas.layers[41].getFrameCount(47) - 1;
                // The emitsHazard carrier spawns an effect every 20 ticks. The other plays its animation
                // every delay ticks, 16 as set at spawn.
                if (emitsHazard) {
                    tick++;
                    if (tick >= 20) {
                        tick = 0;
                        spawnEffect(3997696);
                    }
                } else {
                    tick++;
                    if (tick >= burstCooldown) {
                        tick = 0;
                        attackMode = true;
                        updateFiring(2560, true);
                    }
                }
                syncPosition(true);
                return;
            }
        }
        if (!initialized) {
            // Runs once per actor. linkedId, beamActive, approachDone and steerDir are static, so
            // this also resets state seen by other actors.
            initialized = true;
            active = true;
            linkedId = poolIndex;
            beamActive = false;
            approachDone = false;
            steerDir = -1;
            prevChainParam = -1;
            health = savedHealth;
        }
        // The controlling word is the ninth and last entry of the current camera row, index
        // routeNode * 9 + 8. Bits 2-3 give the mode, 4 or 8 below. Values 0 and 12 run no pattern
        // unless one of the flag bits below is set.
        aiMode = GameCanvas.chainParams[routeNode * 9 + 9 - 1] & 0xc;
        // Any change of the word restarts the pattern, zeroing timers, step and firing state.
        // prevChainParam is set to -1 on the first update, so the first word counts as a change
        // unless the word itself is -1.
        if (prevChainParam != GameCanvas.chainParams[routeNode * 9 + 9 - 1]) {
            tick = 0;
            state = 0;
            prevChainParam = GameCanvas.chainParams[routeNode * 9 + 9 - 1];
            beamActive = false;
            holdTicks = 0;
            attackCount = 0;
            burstCooldown = 0;
            fireTimer = burstCooldown;
            aiFirePattern = 0;
        }
        scriptedPass = (GameCanvas.chainParams[routeNode * 9 + 9 - 1] & 0x80) != 0;
        aiAutoFire = (GameCanvas.chainParams[routeNode * 9 + 9 - 1] & 0x40) != 0;
        flyAway = (GameCanvas.chainParams[routeNode * 9 + 9 - 1] & 0x20) != 0;
        int act = action;
        if (health > 0) {
            behavior: {
                if (flyAway) {
                    if (tick < 10) {
                        act = 18;
                        localY -= aiStrideY;
                        localX += aiStrideX;
                        if (localY >> 8 < -40 || localX > 61440) {
                            act = 16;
                            localX = -7680;
                            localY = 40960;
                            tick = 10;
                        }
                    }
                } else if (scriptedPass) {
                    health = savedHealth;
                    if (tick < 10) {
                        targetY = 33280;
                        targetX = 30720;
                        act = 16;
                        if (Math.abs(localY - targetY) >> 8 > 8) {
                            if (localY > targetY) {
                                localY -= aiStrideY;
                            } else {
                                localY += aiStrideY;
                            }
                        }
                        if (Math.abs(localX - targetX) >> 8 <= 5) {
                            tick = 10;
                            holdTicks = 0;
                        } else if (localX <= targetX) {
                            act = 18;
                            localX += aiStrideX;
                        } else {
                            act = 17;
                            localX -= aiStrideX;
                        }
                    } else if (tick == 10) {
                        // Holds for four ticks, then on the fifth plays frame 101 once. firePattern
                        // and attackMode are restored so the normal frame is kept.
                        if (holdTicks < 4) {
                            act = 16;
                            holdTicks++;
                        } else {
                            act = 16;
                            tick = 11;
                            holdTicks = 0;
                            int savedFrame = firePattern;
                            firePattern = 101;
                            attackMode = true;
                            updateFiring(2560, true);
                            firePattern = savedFrame;
                            attackMode = false;
                        }
                    } else if (tick < 31) {
                        tick++;
                        act = 16;
                    } else if (tick == 31) {
                        targetY = -2560;
                        act = 35;
                        if (localY > targetY) {
                            localY -= aiStrideY << 1;
                            localY = localY < targetY ? targetY : localY;
                        } else {
                            tick++;
                        }
                    } else {
                        act = 16;
                        localX = -7680;
                        localY = 81920;
                    }
                } else if (aiMode == 4) {
                    health = savedHealth;
                    if (localY < 5120) {
                        targetY = localY;
                    }
                    act = steerAndPickFrame(act);
                    beamActive = false;
                    tick++;
                    resetFrame(pathId);
                    if (aiAutoFire) {
                        if (aiBurstDone || aiFirePattern == 0) {
                            aiBurstDone = false;
                            fireTimer = burstCooldown = GameData.fireDelays[state];
                            state++;
                            if (state >= GameData.fireDelays.length) {
                                state = 0;
                            }
                            aiFirePattern = 46;
                            if ((GameCanvas.random.nextInt() & 1) != 0) {
                                aiFirePattern = 102;
                            }
                        }
                        int savedFrame = firePattern;
                        firePattern = aiFirePattern;
                        updateFiring(2560, false);
                        firePattern = savedFrame;
                    }
                } else if (aiMode == 8) {
                    if (action == 42) {
                        if (!animFinished) {
                            syncPosition(true);
                            return;
                        }
                        localY += 51200;
                        syncPosition(true);
                    }
                    targetY = 10240;
                    int hitType;
                    if ((hitType = GameData.stepTypes[state]) != 1) {
                        tick++;
                        if (tick >= GameData.stepDurations[state]) {
                            if (action != 44 && action != 45 && action != 42 && (hitType == 4 || hitType == 5)) {
                                if (hitType == 5) {
                                    setAction(45);
                                } else {
                                    setAction(44);
                                }
                                syncPosition(true);
                                beamActive = false;
                                return;
                            }
                            if (action != 42 && (hitType == 3 || hitType == 5)) {
                                if (!animFinished && action == 45) {
                                    syncPosition(true);
                                    return;
                                }
                                setAction(42);
                                syncPosition(true);
                                beamActive = false;
                                return;
                            }
                            if (!animFinished) {
                                syncPosition(true);
                                return;
                            }
                            // advance to the next step of the pattern
                            tick = 0;
                            state++;
                            if (state >= GameData.stepTypes.length) {
                                state = 0;
                            }
                            pathDone = false;
                            approachDone = false;
                            beamActive = false;
                            attackCount = 0;
                            burstCooldown = 0;
                            fireTimer = burstCooldown;
                            aiFirePattern = 0;
                            holdTicks = 0;
                            done = false;
                        }
                    }
                    act = 16;
                    switch (GameData.stepTypes[state]) {
                        case 0: {
                            act = steerAndPickFrame(16);
                            if (aiBurstDone || aiFirePattern == 0) {
                                aiBurstDone = false;
                                burstCooldown = 30;
                                fireTimer = 30;
                                aiFirePattern = 46;
                                if ((GameCanvas.random.nextInt() & 1) != 0) {
                                    aiFirePattern = 102;
                                }
                            }
                            int savedFrame = firePattern;
                            firePattern = aiFirePattern;
                            updateFiring(2560, false);
                            firePattern = savedFrame;
                            break behavior;
                        }
                        case 1:
                            if (pathDone) {
                                approachDone = false;
                                beamActive = false;
                                act = 35;
                                if (tick < 12) {
                                    if (localX < targetX - 768) {
                                        localX += 768;
                                        act = 18;
                                    } else if (localX > targetX + 768) {
                                        localX -= 768;
                                        act = 17;
                                    }
                                } else {
                                    state++;
                                    if (state >= GameData.stepTypes.length) {
                                        state = 0;
                                    }
                                    pathDone = false;
                                    approachDone = false;
                                    beamActive = false;
                                    tick = -2;
                                    holdTicks = 0;
                                }
                                tick++;
                                break behavior;
                            }
                            if (!approachDone) {
                                // first frame of the approach: lock onto the player's position
                                if (tick != -1) {
                                    resetFrame(pathId);
                                    spotX = targetX = GameCanvas.player.localX;
                                    spotY = GameCanvas.player.localY;
                                    act = 35;
                                }
                                if (localY > targetY) {
                                    localY -= aiStrideY;
                                    localY = localY < targetY ? targetY : localY;
                                    act = 35;
                                } else if (localY < targetY) {
                                    localY += aiStrideY;
                                    localY = localY > targetY ? targetY : localY;
                                    act = 36;
                                }
                                if (localX > targetX) {
                                    localX -= aiStrideX;
                                    localX = localX < targetX ? targetX : localX;
                                    act = 17;
                                } else if (localX < targetX) {
                                    localX += aiStrideX;
                                    localX = localX > targetX ? targetX : localX;
                                    act = 18;
                                }
                                if (localX == targetX && localY == targetY) {
                                    approachDone = true;
                                }
                            } else {
                                attackMode = false;
                                act = stepPath(false);
                                // attackMode is cleared just before stepPath, so a set value
                                // comes from that call.
                                if (attackMode && pathSegment == 0) {
                                    spawnEffect(1310720);
                                    attackMode = false;
                                } else if (attackMode && pathSegment != 0) {
                                    attackMode = false;
                                    spawnEffect(-2147483600);
                                }
                            }
                            tick = -1;
                            break behavior;
                        case 4:
                            break;
                        case 5:
                            if (!done) {
                                if (action != 29 && action != 32) {
                                    if (localY > 0) {
                                        targetY = 0;
                                        act = steerAndPickFrame(16);
                                        break behavior;
                                    }
                                    targetY = 10240;
                                    act = 29;
                                    break behavior;
                                }
                                if (localY < 10240) {
                                    act = 32;
                                    steerAndPickFrame(32);
                                    break behavior;
                                }
                            }
                            done = true;
                            if (holdTicks < 20) {
                                holdTicks++;
                                syncPosition(true);
                                return;
                            }
                            break;
                        case 6:
                            tick--;
                            if (!animFinished) {
                                syncPosition(true);
                                return;
                            }
                            if (action == 47) {
                                tick = 0;
                                state++;
                                if (state >= GameData.stepTypes.length) {
                                    state = 0;
                                }
                                pathDone = false;
                                approachDone = false;
                                beamActive = false;
                                attackCount = 0;
                                burstCooldown = 0;
                                fireTimer = burstCooldown;
                                aiFirePattern = 0;
                            } else if (action == 46) {
                                animStep = GameCanvas.layers[41].getFrameCount(46) - 1;
                                if (tick <= 1) {
                                    // spawn two carriers on different rows of the two columns
                                    int firstSpot;
                                    int secondSpot;
                                    for (secondSpot = firstSpot = Math.abs(GameCanvas.random.nextInt()) % 3; firstSpot == secondSpot; secondSpot = Math.abs(GameCanvas.random.nextInt())
                                            % 3) {}
                                    secondSpot += 3;
                                    // coin picks which carrier gets emitsHazard and action 48; the
                                    // other gets 47, so exactly one has it.
                                    int coin = GameCanvas.random.nextInt() & 1;
                                    // Everything below writes to spawnedActor. The second
                                    // initEffectActor call replaces it, so the first carrier must be
                                    // stored in carriers[0] before that call.
                                    GameCanvas.initEffectActor(poolIndex, 0);
                                    spawnedActor.drawLayer = drawLayer;
                                    spawnedActor.actorType = 41;
                                    spawnedActor.localX = gridPositions[firstSpot][0];
                                    spawnedActor.localY = gridPositions[firstSpot][1];
                                    spawnedActor.syncPosition(true);
                                    if (coin == 0) {
                                        spawnedActor.emitsHazard = true;
                                        spawnedActor.setAction(48);
                                    } else {
                                        spawnedActor.emitsHazard = false;
                                        spawnedActor.setAction(47);
                                    }
                                    spawnedActor.burstCooldown = 16;
                                    spawnedActor.firePattern = 105;
                                    spawnedActor.syncPosition(true);
                                    carriers[0] = null;
                                    carriers[0] = spawnedActor;
                                    GameCanvas.initEffectActor(poolIndex, 0);
                                    spawnedActor.drawLayer = drawLayer;
                                    spawnedActor.actorType = 41;
                                    spawnedActor.setAction(47);
                                    spawnedActor.localX = gridPositions[secondSpot][0];
                                    spawnedActor.localY = gridPositions[secondSpot][1];
                                    spawnedActor.syncPosition(true);
                                    if (coin == 0) {
                                        spawnedActor.emitsHazard = false;
                                        spawnedActor.setAction(47);
                                    } else {
                                        spawnedActor.emitsHazard = true;
                                        spawnedActor.setAction(48);
                                    }
                                    spawnedActor.burstCooldown = 16;
                                    spawnedActor.firePattern = 105;
                                    spawnedActor.syncPosition(true);
                                    carriers[1] = null;
                                    carriers[1] = spawnedActor;
                                    tick = 1;
                                }
                                if (tick + 2 >= GameData.stepDurations[state]) {
                                    if (carriers[0] != null && !carriers[0].expired || carriers[1] != null && !carriers[1].expired) {
                                        for (int slot = 0; slot < 2; slot++) {
                                            if (carriers[slot] != null) {
                                                if (carriers[slot].animFinished && carriers[slot].action == 46) {
                                                    carriers[slot].expired = true;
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
                    // While beamActive is set, the player takes 10 damage on every tick they stand
                    // within 24 px (6144 >> 8) of the actor's x. Just-hit players, those under
                    // the invulnerability cheat and those with active3 are spared. beamActive is
                    // cleared only when the step changes.
                    if (beamActive) {
                        if (!animFinished) {
                            syncPosition(true);
                            return;
                        }
                        if (GameData.stepTypes[state] == 4) {
                            setAction(31);
                        }
                        if (GameCanvas.player.localX + GameCanvas.player.hitbox[0] < localX + 6144
                                && GameCanvas.player.localX + GameCanvas.player.hitbox[2] > localX - 6144
                                && !GameCanvas.player.wasHit && !invulnerableCheat && !GameCanvas.player.active3) {
                            GameCanvas.player.takeDamage(10);
                            changeWeaponLevel(-2);
                        }
                        syncPosition(true);
                        return;
                    }
                    if (tick < 10) {
                        int idleAction = 16;
                        if (GameData.stepTypes[state] == 5) {
                            idleAction = 29;
                        }
                        if (localY > 66560) {
                            act = steerAndPickFrame(idleAction);
                            tick--;
                        } else {
                            setAction(idleAction);
                            if (tick == 0) {
                                targetX = GameCanvas.player.localX;
                                spawnEffect(-2147483616);
                            }
                            if (localX < targetX - 768) {
                                localX += 768;
                            } else if (localX > targetX + 768) {
                                localX -= 768;
                            } else {
                                tick = 10;
                            }
                            attackMode = false;
                            act = stepPath(false);
                            if (attackMode && pathSegment != 0) {
                                attackMode = false;
                                spawnEffect(-2147483600);
                            }
                        }
                    } else {
                        attackCount = 0;
                        fireTimer = 0;
                        act = 43;
                        // Type 5 attacks with action 32 and sets beamActive at once. Other types
                        // wait until action 43 has finished.
                        if (GameData.stepTypes[state] == 5) {
                            act = 32;
                        } else if (!animFinished || action != 43) {
                            setAction(43);
                            syncPosition(true);
                            return;
                        }
                        beamActive = true;
                    }
                }
            }
            updateHitFlash();
        } else {
            beamActive = false;
            if (action != 21 && action != 40) {
                for (int i = 0; i < activeEnemies.length; i++) {
                    if (activeEnemies[i] != null) {
                        activeEnemies[i].expired = true;
                        activeEnemies[i] = null;
                    }
                    if (activeActors[i] != null) {
                        activeActors[i].expired = true;
                        activeActors[i] = null;
                    }
                }
                act = 40;
                clearShotsAndDamageAll(20);
                GameCanvas.actionMusicOn = false;
                GameCanvas.checkpointReached = true;
                GameCanvas.playSound(11);
            }
            if (action == 40 && animFinished) {
                act = 21;
                GameCanvas.shakeTimer = 10;
            }
            if (action == 21 && animFinished) {
                recordStat(0);
                expired = true;
                cleared = true;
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
                if (animFinished) {
                    expired = true;
                    updateFiring(2560, true);
                }
            }
        }
    }

    /**
     * Activates once on screen, then follows the linked actor until they overlap;
     * plays the defeat sequence when health runs out.
     */
    private void updateChase2() {
        // active follows the static routeLooping flag each tick and decides below whether the actor
        // re-arms after defeat.
        active = routeLooping;
        syncPosition(false);

        if (!initialized) {
            // Starts only once the lower edge, posY plus viewBounds[1] pixels, is above y 0.
            if (localY + (viewBounds[1] << 8) < 0) {
                initialized = true;
                this.health = (this.config[0] & 0xffff) * GameData.healthScale[GameCanvas.difficulty] / 100;
                tick = 0;
                setAction(0);
                return;
            }
        } else if (health <= 0) {
            if (tick++ == 0) {
                setAction(1);
                recordStat(0);
                updateFiring(3584, true);
                if (this.config[3] >= 0) {
                    spawnEffect(this.config[3] << 24);
                    spawnedActor.resetFrame(1001);
                    spawnedActor.heading = GameCanvas.random.nextInt() & 3;
                    return;
                }
            } else if (animFinished) {
                if (!active) {
                    setAction(2);
                    return;
                }
                initialized = false;
                setAction(2);
                return;
            }
        } else if (linkedId > 0) {
            if (GameCanvas.updateVisibility(this)) {
                if (localY <= GameCanvas.actors[linkedId].localY) {
                    targetX = localX;
                    targetY = localY;
                    aiStrideY = 2048;
                    aiStrideX = 1536;
                } else {
                    aiStrideY = 1536;
                    aiStrideX = 1024;
                }
            }
            // Health -1 sends the next update into the defeat branch. steerDir is 1 when the
            // linked actor is at or left of x 120 px, else -1.
            if (boxesOverlap(poolIndex, linkedId)) {
                health = -1;
                targetX = 30720;
                steerDir = GameCanvas.actors[linkedId].localX - targetX <= 0 ? 1 : -1;
                aiStrideY = 1536;
                aiStrideX = 1024;
            }
        }
    }

    /**
     * Cycles between idle and active phases whose lengths come from config[1..3].
     */
    private void updateWander() {
        if (action <= 3) {
            if (state == -1) {
                state = 0;
                shootable = false;
            }
            stepPath(false);
            switch (state) {
                case 0:
                    if (tick++ >= config[1]) {
                        state = 1;
                        tick = 0;
                        shootable = true;
                        setAction(1);
                        GameCanvas.playSound(8);
                        return;
                    }
                    break;
                case 1:
                    if (tick++ >= config[2]) {
                        state = 2;
                        tick = 0;
                        shootable = false;
                        setAction(0);
                        return;
                    }
                    break;
                case 2:
                    if (animFinished) {
                        setAction(0);
                    }
                    if (tick++ >= config[3]) {
                        state = 1;
                        tick = 0;
                        shootable = true;
                        setAction(1);
                    }
                    break;
                default:
                    break;
            }
            return;
        } else if (action == 6) {
            if (animFinished) {
                setAction(7);
            }
        } else if (action == 7 && animFinished) {
            tick = config[1] + 1;
            setAction(0);
            state = 0;
        }
        syncPosition(false);
    }

    /**
     * Waits config[1] ticks, plays the attack, and on death spawns its effects
     * and is removed a few ticks later.
     */
    private void updateAttack() {
        if (state == -1) {
            state = 0;
        }
        stepPath(false);
        if (health <= 0 && state != 2) {
            state = 2;
            tick = 0;
            firePattern = -1;
        }
        switch (state) {
            case 0:
                if (tick++ >= config[1]) {
                    state = 1;
                    tick = 0;
                    setAction(1);
                    return;
                }
                break;
            case 1:
                if (action != 2 && animFinished) {
                    setAction(2);
                    fireTimer = 0;
                    return;
                }
                break;
            case 2:
                if (tick++ == 5) {
                    expired = true;
                }
                // shootable guards the stat and effects so they run only once. A negative
                // config[2] spawns no drop.
                if (shootable) {
                    recordStat(0);
                    shootable = false;
                    spawnEffect(196608);
                    if (config[2] >= 0) {
                        spawnEffect(config[2] << 24);
                        spawnedActor.resetFrame(1001);
                        spawnedActor.heading = GameCanvas.random.nextInt() & 3;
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
    private void runMessageTrigger() {
        expired = true;
        if (action == 3) {
            if (config[0] != -1) {
                GameCanvas.unloadStageResources();
            }
            GameCanvas.abortRequested = config[0] != -1;
            GameCanvas.radioPageTimer = 0;
            GameCanvas.radioShowing = true;
            GameCanvas.radioFinished = false;
            GameCanvas.radioTextBase = config[1] & 0xff;
            GameCanvas.radioPageCount = config[4] & 0xff;
            GameCanvas.radioPage = 0;
            GameCanvas.radioPanelX = 240;
            GameCanvas.screenState = 10;
            if (config[6] == 1) {
                GameCanvas.actionMusicOn = true;
                return;
            }
        } else if (action == 0) {
            GameCanvas.shakeTimer = 6;
            GameCanvas.flashCounter = 4;
            GameCanvas.enemyTotal = 0;
        }
    }

    /**
     * Waits config[2] ticks before activating, then moves until defeated or
     * until it has passed the lower screen limit.
     */
    private void updateDefeat() {
        if (!initialized) {
            shootable = false;
            if (config[2] <= 0) {
                initialized = true;
                shootable = true;
            } else if (tick++ >= config[2]) {
                setAction(0);
                if (animFinished) {
                    initialized = true;
                    shootable = true;
                    tick = 0;
                }
            }
            if (!initialized) {
                syncPosition(false);
                return;
            }
        }
        if (health <= 0) {
            // shootable ensures the defeat effect, flag bit 4 and stat are applied only once.
            if (shootable) {
                spawnEffect(65536);
                shootable = false;
                hitFlash = false;
                GameCanvas.entityFlags[entityIndex] |= 4;
                recordStat(0);
                setAction(4);
            }
            syncPosition(false);
            return;
        }
        if (localY <= 54613) {
            int nextAction = 5;
            // Below 140 px (35840 >> 8), firePattern is reset on every tick.
            if (localY > 35840) {
                firePattern = -1;
            }
            stepPath(false);
            if (attackMode) {
                nextAction = 2;
            }
            updateHitFlash();
            setAction(nextAction);
            if (attackMode && animFinished) {
                attackMode = false;
                return;
            }
        } else {
            hitFlash = false;
            shootable = false;
            if (action != 1 && action != 3) {
                setAction(1);
            }
            if (action == 1 && animFinished) {
                setAction(3);
            }
            syncPosition(false);
        }
    }


    /**
     * Runs once per frame for every actor, but only the actor held in GameCanvas.player gets past the
     * second check. The shared shieldTimer countdown still ticks for any caller while it is in
     * 1..10.
     */
    private void updatePlayer() {
        if (shieldTimer > 0 && shieldTimer <= 10) {
            shieldTimer--;
        }
        if (GameCanvas.player != this) {
            return;
        }
        if (GameCanvas.blurActive) {
            return;
        }
        if (strikeGauge < 300 && ++strikeGauge == 299) {
            GameCanvas.playSound(13);
        }
        if (strikeWaves > 0) {
            strikeWaves--;
            spawnEffect(2293760);
            spawnedActor.lastX = spawnedActor.localX = GameCanvas.randomInt(10240, 51200);
            // Ten spawns rise from the bottom to the top, one per frame. With strikeWaves 9 after
            // the decrement, y = 81920 - 1*81920/10 = 73728. At 0 it is y = 0.
            spawnedActor.lastY = spawnedActor.localY = 81920 - (10 - strikeWaves) * 81920 / 10;
            spawnedActor.syncPosition(true);
        }
        int nextAction = 0;
        if (active3) {
            if (initialized) {
                if (expired) {
                    nextAction = 0;
                    if (tick <= 0) {
                        // slide towards the exit spot before leaving
                        boolean settled = true;
                        if (localX <= 29952) {
                            localX += 1536;
                            settled = false;
                        } else if (localX >= 32000) {
                            localX -= 1536;
                            settled = false;
                        }
                        if (localY >= 41984) {
                            localY -= 1536;
                            settled = false;
                        } else if (localY <= 39936) {
                            localY += 1536;
                            settled = false;
                        }
                        if (settled) {
                            tick = 1;
                        }
                    } else {
                        nextAction = 8;
                        if (tick++ > 16) {
                            localY -= GameData.verticalSpeeds[GameCanvas.planeIndex] << 1;
                        }
                        if (localY + hitbox[3] + 5120 < 0) {
                            tick = 0;
                            GameCanvas.screenState = 6;
                            GameCanvas.updateScore();
                            if (GameCanvas.completeCurrentMission()) {
                                GameCanvas.highScorePending = GameCanvas.addHighScore(false);
                                GameCanvas.lastPlaneLocked = false;
                                GameCanvas.saveData[179] = 1;
                            }
                            GameCanvas.persistSettings(true);
                            GameCanvas.stopSound();
                        }
                    }
                    if (GameCanvas.slowMotionLevel <= 5) {
                        GameCanvas.slowMotionLevel++;
                    }
                } else {
                    if (localX <= 30208) {
                        localX += GameData.horizontalSpeeds[GameCanvas.planeIndex];
                        nextAction = 2;
                    }
                    if (localX >= 31744) {
                        localX -= GameData.horizontalSpeeds[GameCanvas.planeIndex];
                        nextAction = 1;
                    }
                    localY += GameData.verticalSpeeds[GameCanvas.planeIndex];
                    if (localY + hitbox[3] + 6400 > 81920) {
                        localY = 81920 - hitbox[3] - 6400;
                    }
                }
                setAction(nextAction);
                return;
            }
            health = GameData.baseHealth[5];
            tick++;
            if (tick < 30) {
                localY -= 1412;
                setAction(6);
                return;
            }
            if (tick < 58) {
                if (GameCanvas.chainParams[routeNode * 9 + 2 - 1] != 0) {
                    initialized = true;
                }
            } else {
                initialized = true;
                if (GameCanvas.chainParams[routeNode * 9 + 2 - 1] == 0) {
                    active3 = false;
                }
                tick = -1;
            }
        }
        boolean autoFiring = GameCanvas.autoFire & !noAutoFire;
        if (health > 0) {
            nextAction = applyInput(true);
            if (!initialized) {
                nextAction = 6;
            }
            if (!bossIntro) {
                if (GameCanvas.isKeyPressed(8208)) {
                    if (!autoFiring) {
                        if (!manualBurst) {
                            fireTimer = 0;
                        }
                        manualBurst = true;
                    }
                } else if (isKeyDown(256) && strikeGauge == 300) {
                    spawnEffect(2228224);
                    strikeGauge = 0;
                    GameCanvas.flashCounter = 6;
                    strikeWaves = 10;
                }
            }
        }
        if (wasHit) {
            nextAction = 5;
            setAction(5);
            if (action == 5) {
                if (GameCanvas.livesLeft < 0) {
                    GameCanvas.actionMusicOn = false;
                }
                if (animStep == 0) {
                    GameCanvas.playSound(7);
                    strikeGauge = 300;
                    GameCanvas.flashCounter = 6;
                    GameCanvas.wingmanTimer = 0;
                    GameCanvas.bonusFireTimer = 0;
                    shieldTimer = 0;
                } else if (animStep == 1) {
                    spawnEffect(1900544);
                } else if (animFinished) {
                    wasHit = false;
                    initialized = false;
                    active3 = true;
                    strikeGauge = 300;
                    tick = 0;
                    localY = 102400;
                    localX = 30720;
                    manualBurst = false;
                    if (GameCanvas.livesLeft < 0) {
                        GameCanvas.playSound(6);
                        GameCanvas.continuesLeft--;
                        GameCanvas.livesLeft = 2;
                        GameCanvas.stopSound();
                        GameCanvas.screenState = 6;
                        GameCanvas.updateScore();
                        GameCanvas.highScorePending = GameCanvas.addHighScore(false);
                        GameCanvas.persistSettings(true);
                        health = -1;
                        return;
                    }
                    spawnEffect(2228224);
                    strikeWaves = 10;
                    return;
                }
            }
        }
        setAction(nextAction);
        if (initialized || !initialized && tick >= 30) {
            clampToBounds();
        }
        if (isBlocked(posX, posY, 0)) {
            if (!wasHit && !invulnerableCheat && !active3) {
                takeDamage(40);
                changeWeaponLevel(-2);
            }
            if (invulnerableCheat || active3 && !initialized) {
                findClearX(0);
            }
        }
        lastX = localX;
        lastY = localY;
        syncPosition(true);
        if (health > 0) {
            boolean fireFrame = GameCanvas.frameCounter % 4 == 0;
            if ((autoFiring || manualBurst) && !bossIntro && fireFrame) {
                updateFiring(weaponLevel + shotKindBase, false);
            }
            if (!autoFiring && fireFrame && attackCount == 0 && isKeyDown(8208)) {
                fireTimer = 0;
                updateFiring(weaponLevel + shotKindBase, false);
            }
            if (attackCount == 0) {
                burstIdle = true;
                manualBurst = false;
            } else {
                burstIdle = false;
            }
            if (!wasHit && !invulnerableCheat && !active3) {
                forEachMatch(197, 6, 10);
            }
            if (GameCanvas.bonusFireTimer > 0 && !bossIntro) {
                if (GameCanvas.bonusFireTimer % 32 == 0) {
                    // firePattern is borrowed so updateFiring() uses pattern 1. It must be restored
                    // before anything else reads it.
                    int savedVariant = firePattern;
                    firePattern = 1;
                    updateFiring(22, true);
                    firePattern = savedVariant;
                }
                GameCanvas.bonusFireTimer--;
            }
            if (!bossIntro && GameCanvas.specialCharge >= 3 && GameCanvas.isKeyPressed(262144) && powerShotTimer == 0) {
                powerShotTimer = 16;
            }
            // Precedence groups this as (!bossIntro && powerShotTimer == 12) || powerShotTimer == 16. The
            // first shot at 16 therefore fires even while bossIntro is set.
            if (!bossIntro && powerShotTimer == 12 || powerShotTimer == 16) {
                int savedVariant = firePattern;
                firePattern = 95;
                updateFiring(22, true);
                firePattern = savedVariant;
                // powerShotTimer is only set to 16 above, and it counts down 16, 15, 14, 13,
                // 12. That gives two shots four frames apart. The second one spends the power.
                if (powerShotTimer == 12) {
                    GameCanvas.specialCharge = 0;
                    GameCanvas.powerCharge = 0;
                }
                GameCanvas.playSound(15);
            }
            if (powerShotTimer > 0) {
                powerShotTimer--;
            }
        }
        // push a copy of the current pose onto the trail history
        Actor trail = new Actor();
        trail.actorType = 52;
        trail.setAction(action);
        trail.animStep = animStep;
        trail.posX = posX;
        trail.posY = posY;
        for (int k = children.length - 1; k > 0; k--) {
            children[k] = children[k - 1];
        }
        children[0] = trail;
    }

    public final void moveAlongRoute() {
        if (GameCanvas.flashCounter >= 0) return;
        int next = routeNode + 1;
        if (GameCanvas.chainPositions[next << 1] != -1 && approxDistance(GameCanvas.chainPositions[next << 1], GameCanvas.chainPositions[(next << 1) + 1]) < (GameCanvas.chainParams[routeNode * 9] << 8) * (GameCanvas.isFlagSet(5) ? 5 : 1)) {
            if ((GameCanvas.chainParams[next * 9 + 9 - 1] & 1) != 0 && (GameCanvas.difficulty == 0 && weaponLevel <= 1 || GameCanvas.difficulty == 1 && weaponLevel == 0)) {
                powerUpOwed = true;
            }
            noAutoFire = (GameCanvas.chainParams[next * 9 + 9 - 1] & 16) != 0;
            if (!routeLooping) {
                routeNode = next;
                next = routeNode + 1;
                posX = GameCanvas.chainPositions[routeNode << 1];
                posY = GameCanvas.chainPositions[(routeNode << 1) + 1];
                syncPosition(false);
                baseSpeed = GameCanvas.chainParams[routeNode * 9] << 8;
                if (GameCanvas.chainPositions[next << 1] != -1) {
                    setVelocityToward(GameCanvas.chainPositions[next << 1], GameCanvas.chainPositions[(next << 1) + 1]);
                }
                if (GameCanvas.chainParams[routeNode * 9 + 3 - 1] != 0 && GameCanvas.chainParams[routeNode * 9 + 5 - 1] == -1 && !cleared) {
                    routeLooping = true;
                    routeJumped = false;
                    if (GameCanvas.chainPositions[next << 1] != -1 && GameCanvas.chainPositions[next << 1] == GameCanvas.chainPositions[routeNode << 1]) {
                        anchorX = posX;
                        anchorY = (posY + 40960) >> 12 << 12;
                        facingLeft = true;
                    } else if (GameCanvas.chainPositions[next << 1] != -1 && GameCanvas.chainPositions[(next << 1) + 1] == GameCanvas.chainPositions[(routeNode << 1) + 1]) {
                        anchorY = posY;
                        anchorX = (posX + 30976) >> 12 << 12;
                        facingLeft = false;
                    }
                    // anchorNode remembers where the loop starts. When the actor runs out of lane
                    // with the level unfinished, it returns here.
                    anchorNode = routeNode;
                } else if (GameCanvas.chainParams[routeNode * 9 + 4 - 1] != 0) {
                    checkpointNode = routeNode;
                    checkpointScrollDX = scrollDX;
                    checkpointScrollDY = scrollDY;
                    checkpointWeaponLevel = weaponLevel;
                    GameCanvas.missionGrade = GameCanvas.enemyTotal;
                }
                if (!GameCanvas.player.expired && GameCanvas.player.initialized) {
                    GameCanvas.player.active3 = GameCanvas.chainParams[routeNode * 9 + 2 - 1] != 0;
                }
            } else {
                // While routeLooping, reaching the next point either continues forward, when the level is
                // cleared or its index-4 value is nonzero, or wraps back to anchorNode.
                routeNode = next;
                if (cleared || GameCanvas.chainParams[routeNode * 9 + 5 - 1] != 0) {
                    posX = GameCanvas.chainPositions[routeNode << 1];
                    posY = GameCanvas.chainPositions[(routeNode << 1) + 1];
                    syncPosition(false);
                    if (cleared) {
                        routeJumped = false;
                        routeLooping = false;
                        cleared = false;
                    }
                } else {
                    if (facingLeft) {
                        posY = anchorY + ((((posY >> 8) % 16) - 16) << 8);
                    } else {
                        posX = anchorX + ((((posX >> 8) % 16) - 16) << 8);
                    }
                    routeJumped = true;
                    routeNode = anchorNode;
                }
                baseSpeed = GameCanvas.chainParams[routeNode * 9] << 8;
                next = routeNode + 1;
                if (GameCanvas.chainPositions[next << 1] != -1) {
                    setVelocityToward(GameCanvas.chainPositions[next << 1], GameCanvas.chainPositions[(next << 1) + 1]);
                }
            }
        }
        // The fivefold speed from flag 5 is skipped for the single frame after velocityJustSet was
        // set.
        int stepX = scrollDX * (!GameCanvas.isFlagSet(5) || velocityJustSet ? 1 : 5);
        int stepY = scrollDY * (!GameCanvas.isFlagSet(5) || velocityJustSet ? 1 : 5);
        if (velocityJustSet) {
            velocityJustSet = false;
        }
        posX += stepX;
        posY += stepY;
        GameCanvas.viewLeft = posX - 30976;
        GameCanvas.viewTop = posY - 40960;
    }

    public final void loadRoute() {
        byte blobIndex = (byte) config[3];
        routeData = GameCanvas.blobTable[blobIndex];
        routeDone = new boolean[routeData.length / 4];
        routeStarted = new boolean[routeData.length / 4];
        routePrevPathIds = new int[routeData.length / 4];
    }

    public static void releaseRoute() {
        routeData = null;
        routeDone = null;
        routeStarted = null;
        routePrevPathIds = null;
        routeIndex = 0;
        routeDelay = 0;
        routeFinished = false;
    }

    /**
     * Byte 0 of an entry holds flags: 2 teleports first, 4 keeps the current action, 1 marks the
     * actor expired at the end. A high nibble of 16 skips the entry. Byte 1 is the start delay, byte
     * 2 the actor slot, byte 3 the action index.
     */
    public static void updateRoutes() {
        routeFinished = true;

        for (int offset = 0; offset < routeData.length; offset += 4) {
            int entry = offset / 4;
            if ((routeData[offset] & 240) != 16 && !routeDone[entry]) {

                cachedActor = null;
                int slotId = routeData[offset + 2] & 0xFF;
                int index;
                // Only the first GameCanvas.firstEffectSlot actors are searched by entityIndex. If
                // none matches, a linked actor is spawned, unless bit 1 of its entityFlags says not
                // to.
                for (index = 0; index < GameCanvas.firstEffectSlot; ++index) {
                    if (GameCanvas.actors[index].entityIndex == slotId) {
                        cachedActor = GameCanvas.actors[index];
                        break;
                    }
                }

                if (cachedActor == null) {
                    if ((GameCanvas.entityFlags[routeData[offset + 2] & 0xFF] & 1) != 0) {
                        continue;
                    }

                    index = GameCanvas.spawnLinked(routeData[offset + 2] & 0xFF, 0);
                    cachedActor = GameCanvas.actors[index];
                }

                if (routeData[offset + 1] == routeDelay && !routeStarted[entry] && !routeDone[entry]
                        && (entry == 0 || routeStarted[entry - 1] || routeDone[entry - 1])) {

                    if ((routeData[offset] & 2) != 0) {
                        routeDone[entry + 1] = true;
                        if (GameCanvas.currentMission == 5 && cachedActor.actorType == 41 && cachedActor.poolIndex != GameCanvas.playerSlot) {
                            cachedActor.localX = 61440;
                            cachedActor.localY = 81920;
                        } else {
                            cachedActor.localX = (routeData[offset + 4 + 2] << 9) + 30976;
                            cachedActor.localY = (routeData[offset + 4 + 3] << 9) + 40960;
                        }
                    }

                    routePrevPathIds[entry] = cachedActor.pathId;
                    cachedActor.resetFrame(routeData[offset + 3]);
                    routeStarted[entry] = true;
                    routeDelay = 0;
                    ++routeIndex;
                }

                if (!routeDone[entry] && !routeStarted[entry] && !cachedActor.onDemand && (routeData[offset] & 2) == 0) {
                    cachedActor.syncPosition(true);
                }

                if (routeStarted[entry]) {
                    int moveAction = cachedActor.stepPath(false);
                    if ((routeData[offset] & 4) == 0) {
                        cachedActor.setAction(moveAction);
                    }

                    if (cachedActor.pathDone) {
                        if ((routeData[offset] & 1) != 0) {
                            cachedActor.expired = true;
                        } else {
                            cachedActor.resetFrame(routePrevPathIds[entry]);
                        }

                        routeDone[entry] = true;
                        routeStarted[entry] = false;
                    }
                }

                if (!routeDone[entry]) {
                    routeFinished = false;
                }
            }
        }

        if (routeFinished) {
            routeDone = null;
            routeStarted = null;
        }

        ++routeDelay;
    }

    private void resetFrame(int actionIndex) {
        segmentTick = 0;
        pathSegment = 0;
        pathTick = 0;
        this.pathId = actionIndex;
        pathDone = false;
    }

    // Cheat: every live enemy in play that shots can hit now takes a hit that no health survives.
    // Off a flight there is no player, and nothing to clear.
    static void clearEnemies() {
        if (GameCanvas.player != null)
            GameCanvas.player.forEachMatch(1 | 32 | 64, 2, 100000);
    }

    public static void resetGame() {
        GameCanvas.player.active3 = true;
        GameCanvas.player.expired = true;
        GameCanvas.wingmanTimer = 0;
        GameCanvas.bonusFireTimer = 0;
        shieldTimer = 0;
        GameCanvas.actionMusicOn = false;
        GameCanvas.playSound(5);
    }


	static {
		noAutoFire = false;
		rightPartIntact = true;
		seqCIntact = true;
		seqDIntact = true;
		seqAState = -1;
		seqBState = -1;
		seqCState = -1;
		seqDState = -1;
		knockGlide = 0;
		stage = -1;
		newPatternStep = -1;
		secondWaveSpawned = false;
		volleyX = new int[9];
		volleyY = new int[9];
		burstX = new int[] { 0x2800, 0x7800, 0xC800 };
		burstY = new int[] { 0x3555, 0x9FFF, 0x10AA9 };
		permutations = new int[][] { { 0, 1, 2 }, { 0, 2, 1 }, { 1, 0, 2 }, { 1, 2, 0 }, { 2, 0, 1 }, { 2, 1, 0 } };
	}

	private void updateProjectile() {
		if (effectCode > 0) {
			if ((effectCode & 0xffff) == 0) {
				return;
			}
			if (shootable && health <= 0) {
				expired = true;
				if (effectCode == 2816 || effectCode == 3072 || effectCode == 256) {
					spawnEffect(65536);
					return;
				}
			}
			if (config[0] != 0 && config[0] != 1) {
				if (config[0] == 2) {
					if (initialized) {
						if (tick % config[1] == 0 && localY < GameCanvas.player.localY - 25600) {
							aimAtTarget(config[3] << 8, GameCanvas.playerSlot);
						}
						localX += velocityX;
						localY += velocityY;
						tick++;
					} else {
						velocityX = 0;
						velocityY = config[3] << 8;
					}
				} else if (effectCode == 21) {
					localX = GameCanvas.player.localX;
					localY = GameCanvas.player.localY;
					if (shieldTimer <= 0) {
						expired = true;
					} else {
						for (int i = GameCanvas.firstEffectSlot; i < GameCanvas.actors.length; i++) {
							if ((GameCanvas.actors[i].effectCode & 0xff00) != 0 && boxesOverlap(this.poolIndex, i)) {
								if (GameCanvas.actors[i].effectCode != 3328 && GameCanvas.actors[i].effectCode != 512) {
									GameCanvas.actors[i].expired = true;
								}
								shieldTimer = 10;
								expired = true;
							}
						}
					}
				} else if (effectCode == 22) {
					if (!initialized) {
						localY += 1536;
						velocityX = 0;
						parent = null;
						// pick the first reachable enemy above this actor as the homing target
						for (int e = GameCanvas.fixedSlotCount; e < GameCanvas.nonEffectCount; e++) {
							if ((cachedActor = GameCanvas.actors[GameCanvas.activeIndexList[e]]).drawLayer <= GameCanvas.player.drawLayer
									&& (cachedActor.health > 0 || cachedActor.savedHealth > 0) && cachedActor.shootable
									&& cachedActor.localY < localY - 5120 && Math.abs(cachedActor.localX - localX) <= 15360) {
								parent = cachedActor;
								aimAtTarget(-velocityY, parent.poolIndex);
								break;
							}
						}
						forEachMatch(1137, 16, 0);
						if (parent != null) {
							linkId = parent.entityIndex;
						}
					} else {
						if (config[1] == 0 || (tick - (GameData.climbSpeeds.length - 1)) % config[1] == 0) {
							if (parent != null && parent.entityIndex != linkId) {
								velocityX = 0;
								velocityY = -GameData.climbSpeeds[GameData.climbSpeeds.length - 1];
							} else if (parent != null && !parent.expired && parent.shootable && parent.localY < localY - 5120) {
								aimAtTarget(2048, parent.poolIndex);
							} else if (parent != null && velocityX == 0) {
								velocityY = -GameData.climbSpeeds[GameData.climbSpeeds.length - 1];
							}
						}
						if (parent == null || parent.expired || parent.localY >= localY - 5120) {
							velocityX = 0;
							velocityY = -GameData.climbSpeeds[GameData.climbSpeeds.length - 1];
						}
						if (tick < GameData.climbSpeeds.length - 1) {
							velocityY = -GameData.climbSpeeds[tick];
						}
						localX += velocityX;
						localY += velocityY;
						tick++;
					}
				} else if (effectCode != 3328 && effectCode != 512) {
					if (effectCode == 1024 && tick++ == 1) {
						expired = true;
					}
				} else if (action == 31) {
					if (parent.health <= 0) {
						expired = true;
					}
					localX = parent.localX + spawnOffsetX;
					localY = parent.localY + spawnOffsetY;
					updateDrawRect();
					if (animFinished) {
						expired = true;
					}
				} else if (action == 55) {
					updateDrawRect();
					if (parent.health <= 0) {
						expired = true;
					}
					if (animFinished) {
						expired = true;
					}
				} else if (animFinished) {
					expired = true;
				} else if (animStep == 7) {
					firePattern = 37;
					updateFiring(2560, true);
				}
			} else {
				if (initialized) {
					localX += velocityX;
					localY += velocityY;
				}
				if (config[0] == 0 && config[6] == 0) {
					fireTimer++;
					// steer toward the player for a limited window, keeping the current speed
					if (fireTimer < (config[8] & 0xff) + (config[9] & 0xff) && fireTimer >= (config[8] & 0xff)) {
						int speed = Math.abs(velocityX) + Math.abs(velocityY);
						int dx = GameCanvas.player.localX - localX;
						int dy = GameCanvas.player.localY - localY;
						int dist;
						if ((dist = (Math.abs(dx) + Math.abs(dy)) >> 8) != 0) {
							int newVelX = velocityX + dx * 1 / dist;
							int newVelY = velocityY + dy * 1 / dist;
							int length;
							if ((length = Math.abs(newVelX) + Math.abs(newVelY)) != 0) {
								velocityX = newVelX * speed / length;
								velocityY = newVelY * speed / length;
							}
						}
					}
				} else if (config[8] > 0) {
					velocityY -= config[8];
				}
				if (effectCode == 22 && tick++ > (config[8] & 0xff)) {
					config[0] = 3;
					tick = GameData.climbSpeeds.length - 1;
					initialized = false;
					syncPosition(true);
					return;
				}
				if (action == 25 && localY >= 75776) {
					expired = true;
					firePattern = 20;
					updateFiring(2560, true);
					spawnEffect(262144);
				} else if (action == 29) {
					if (tick++ >= 15 || health <= 0) {
						expired = true;
						firePattern = 38;
						updateFiring(2560, true);
						spawnEffect(262144);
					}
				} else if (effectCode == 3072) {
					if (tick-- == 0) {
						expired = true;
						spawnEffect(131072);
					}
				} else if (effectCode == 256) {
					if (localY >= 74240) {
						expired = true;
						spawnEffect(131072);
					}
				} else if (effectCode == 1280 && action == 59 && animFinished) {
					expired = true;
					firePattern = 50;
					updateFiring(1536, true);
				}
			}
			if (action == 39) {
				firePattern = 70;
				keepsVelocity = true;
				spawnEffect(1024);
			} else if (action == 41) {
				firePattern = 78;
				keepsVelocity = true;
				spawnEffect(1024);
			}
			syncPosition(true);
			initialized = true;
			if ((effectCode & 0xff) == 0) {
				if (expired) {
					return;
				}
				if (effectCode == 1280) {
					return;
				}
				if (GameCanvas.wingmanTimer > 0) {
					if (boxesOverlap(this.poolIndex, GameCanvas.leftWingmanSlot)) {
						GameCanvas.actors[GameCanvas.leftWingmanSlot].takeDamage(0);
						expired = true;
					}
					if (boxesOverlap(this.poolIndex, GameCanvas.rightWingmanSlot)) {
						GameCanvas.actors[GameCanvas.rightWingmanSlot].takeDamage(0);
						expired = true;
					}
				}
				if (!expired && boxesOverlap(this.poolIndex, GameCanvas.playerSlot)) {
					if (effectCode != 3328 && effectCode != 512) {
						expired = true;
					}
					if (!GameCanvas.player.wasHit && !invulnerableCheat && shieldTimer <= 0 && !GameCanvas.player.active3) {
						GameCanvas.player.takeDamage(10);
						changeWeaponLevel(-2);
						return;
					}
				}
				return;
			}
			for (int e = GameCanvas.fixedSlotCount; e < GameCanvas.nonEffectCount; e++) {
				if (((cachedActor = GameCanvas.actors[GameCanvas.activeIndexList[e]]).health > 0 || cachedActor.savedHealth > 0)
						&& cachedActor.shootable && boxesOverlap(this.poolIndex, GameCanvas.activeIndexList[e])) {
					if (effectCode != 21) {
						if (config[9] > 0) {
							cachedActor.takeDamage(config[9]);
						} else {
							cachedActor.takeDamage(GameData.damage[effectCode - 1]);
						}
						if (GameCanvas.random.nextInt() % 3 == 0) {
							spawnEffect(-2147483640);
						}
					} else if (drawLayer == cachedActor.drawLayer) {
						cachedActor.takeDamage(GameData.damage[effectCode - 1]);
						shieldTimer = 0;
						expired = true;
					}
					if (effectCode != 21) {
						expired = true;
					}
				}
			}
			if (effectCode == 21 || !isBlocked(posX, posY, 0)) {
				return;
			}
			spawnEffect(-2147483639);
		} else if (effectCode != -2147483640 && effectCode != -2147483639) {
			if (effectCode == -2147483644) {
				setAction(17);
				if (!GameCanvas.player.active3 && GameCanvas.player.health > 0 && !bossIntro) {
					if (GameCanvas.autoFire & !noAutoFire) {
						if (!burstIdle) {
							drawLayer = GameCanvas.player.drawLayer;
							GameCanvas.drawBuckets[drawLayer][GameCanvas.bucketCounts[drawLayer]++] = GameCanvas.playerSlot + 1;
						}
					} else if (isKeyDown(8208)) {
						drawLayer = GameCanvas.player.drawLayer;
						GameCanvas.drawBuckets[drawLayer][GameCanvas.bucketCounts[drawLayer]++] = GameCanvas.playerSlot + 1;
					}
				}
				localX = GameCanvas.player.localX;
				localY = GameCanvas.player.localY - 512;
				return;
			}
			if (effectCode != -2147483616) {
				return;
			}
			localX = parent.localX;
			localY = parent.localY - 512;
			setAction(24);
			if (!beamActive && parent.health > 0 && aiMode == 8) {
				return;
			}
		} else if (!animFinished) {
			return;
		}
		expired = true;
	}

	private boolean snapToParent() {
		localX = parent.localX;
		localY = parent.localY;
		posX = parent.posX;
		posY = parent.posY;
		return parent.expired;
	}

	private void updateIdle() {
		shootable = phase == 1;
		if (snapToParent()) {
			expired = true;
			return;
		}
		int i;
		if (health > 0) {
			i = 6;
			updateHitFlash();
		} else {
			hitFlash = false;
			// rightPartIntact is static, so only the first actor to reach zero health runs this block
			// until something sets it back to true.
			if (rightPartIntact) {
				rightPartIntact = false;
				phase++;
				spawnEffect(851968);
				recordStat(0);
				GameCanvas.actors[GameCanvas.bossPart8Slot].setAction(28);
				GameCanvas.actors[GameCanvas.bossPart8Slot].health = 40 * GameData.healthScale[GameCanvas.difficulty] / 100;
				knockGlide = -15;
				GameCanvas.spawnInView(config[1]);
				GameCanvas.spawnInView(config[2]);
			}
			i = 7;
		}
		setAction(i);
		GameCanvas.actors[GameCanvas.bossPart8Slot].hitFlash = hitFlash;
	}

	private void updateSeqA() {
		if (snapToParent()) {
			expired = true;
			return;
		}
		// seqAState is shared by all instances. Only 0, set from outside, starts the sequence: 1
		// waits for the intro, 2 fires, -1 idles.
		if (seqAState == 0) {
			setAction(9);
			seqAState = 1;
		}
		if (action == 9 && animFinished) {
			seqAState = 2;
			setAction(10);
			firePattern = 8;
			fireTimer = 0;
			attackCount = 0;
		}
		if (seqAState == 2) {
			updateFiring(2560, false);
			if (attackCount == 0) {
				seqAState = -1;
				setAction(11);
				return;
			}
		} else if (action == 11 && animFinished) {
			setAction(8);
		}
	}

	private void updateSeqB() {
		if (snapToParent()) {
			expired = true;
			return;
		}
		if (seqBState == 0) {
			setAction(13);
			seqBState = 1;
		}
		if (action == 13 && animFinished) {
			seqBState = 2;
			setAction(14);
			firePattern = 7;
			fireTimer = 0;
			attackCount = 0;
		}
		if (seqBState == 2) {
			updateFiring(2560, false);
			if (attackCount == 0) {
				seqBState = -1;
				setAction(15);
				return;
			}
		} else if (action == 15 && animFinished) {
			setAction(12);
		}
	}

	private void updateSeqC() {
		if (snapToParent()) {
			expired = true;
			return;
		}
		if (health > 0) {
			shootable = true;
			updateHitFlash();
			if (seqCState == 0) {
				setAction(17);
				seqCState = 1;
			}
			if (action == 17 && animFinished) {
				seqCState = 2;
				setAction(18);
				firePattern = 97;
				fireTimer = 0;
				attackCount = 0;
			}
			if (seqCState == 2) {
				updateFiring(2560, false);
				if (attackCount == 0) {
					seqCState = -1;
					setAction(19);
					return;
				}
			} else if (action == 19 && animFinished) {
				setAction(16);
				return;
			}
		} else {
			if (seqCIntact) {
				seqCIntact = false;
				spawnEffect(3473408);
			}
			setAction(20);
			seqCState = -2;
			shootable = false;
			hitFlash = false;
		}
	}

	private void updateSeqD() {
		if (snapToParent()) {
			expired = true;
			return;
		}
		if (health > 0) {
			shootable = true;
			updateHitFlash();
			if (seqDState == 0) {
				setAction(22);
				seqDState = 1;
			}
			if (action == 22 && animFinished) {
				seqDState = 2;
				setAction(23);
				firePattern = 98;
				fireTimer = 0;
				attackCount = 0;
			}
			if (seqDState == 2) {
				updateFiring(2560, false);
				if (attackCount == 0) {
					seqDState = -1;
					setAction(24);
					return;
				}
			} else if (action == 24 && animFinished) {
				setAction(21);
				return;
			}
		} else {
			if (seqDIntact) {
				seqDIntact = false;
				spawnEffect(3538944);
			}
			setAction(25);
			seqDState = -2;
			shootable = false;
			hitFlash = false;
		}
	}

	private void updateFalling() {
		localY += 512;
		if (action == 27) {
			localX -= 256;
		} else {
			localX += 256;
		}
		syncPosition(true);
		if (health <= 0) {
			expired = true;
			recordStat(0);
			if (action == 27) {
				spawnEffect(786432);
				return;
			}
			spawnEffect(851968);
			return;
		}
		if (localY + hitbox[1] > 81920) {
			expired = true;
		}
	}

	private void updatePhasedBoss() {
		if (stage == config[2]) {
			if (!initialized) {
				if (stage == -1) {
					GameCanvas.currentBoss = this;
					setAction(15);
					localX = 0 - hitbox[2];
					localY = 5120;
					initialized = true;
					active = true;
					state = 1;
					modeStep = 0;
					return;
				}
				if (stage == 0) {
					localX = entryX;
					localY = entryY;
					syncPosition(true);
				}
				if (stage > 0) {
					localX = parent.localX;
					localY = parent.localY - (GameData.entryOffsets[stage] << 8);
					syncPosition(true);
				}
				initialized = true;
				active = true;
				prevMode = 0;
				modeStep = 0;
				GameCanvas.currentBoss = this;
				for (int i = 4; i < config.length; i++) {
					if (config[i] != -1 && (stage != 0 || i != 7 && i != 8)) {
						int child = GameCanvas.spawnLinked(config[i] & 0xffff, poolIndex);
						GameCanvas.actors[child].parent = this;
						GameCanvas.actors[child].active = true;
						config[i] = (byte) child;
					}
				}
				if (stage == 1) {
					driftX = -256;
				}
				active3 = true;
			}
			if (active3) {
				if (stage == 0) {
					if (localY + hitbox[1] + (GameData.entryHeights[stage] << 8) <= 0) {
						syncPosition(false);
						return;
					}
					localY = -(GameData.entryHeights[stage] << 8) - hitbox[1];
					active3 = false;
					secondWaveSpawned = false;
					state = 5;
					setAction(14);
				} else if (stage == 1) {
					if (localY + hitbox[1] + (GameData.entryHeights[stage] << 8) <= 0) {
						syncPosition(false);
						return;
					}
					localY = -(GameData.entryHeights[stage] << 8) - hitbox[1];
					active3 = false;
					secondWaveSpawned = false;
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
						&& (GameCanvas.actors[config[7]].state != 5 || GameCanvas.actors[config[8]].state != 5)) {
					volleyX[0] = 3840;
					volleyY[0] = 81920;
					for (int i = 1; i < 9; i++) {
						// spawnEffect is called while firePattern and spotX, spotY hold the shot's
						// values, so the actor's own set must be restored after each shot.
						int savedSet = firePattern;
						firePattern = 36;
						volleyX[i] = volleyX[i - 1] + 6144;
						if (i < 4) {
							volleyY[i] = volleyY[i - 1] - 5120;
						} else {
							volleyY[i] = volleyY[i - 1] + 5120;
						}
						spotX = volleyX[i];
						spotY = volleyY[i];
						spawnEffect(256);
						firePattern = savedSet;
					}
				}
				if (tick++ >= GameData.patternDurations[GameData.patterns[stage][stepIndex]]) {
					tick = 0;
					stepIndex++;
					if (stepIndex >= GameData.patterns[stage].length) {
						stepIndex = 0;
					}
					// Step 5 opens the lane burst only in stage 1. Step 6 pauses in any stage.
					// newPatternStep is -1 on frames without a step change.
					if ((newPatternStep = GameData.patterns[stage][stepIndex]) == 5 && stage == 1) {
						prevMode = state;
						state = 3;
						setAction(7);
						modeStep = 0;
						tick = 0;
					}
					if (newPatternStep == 6) {
						prevMode = state;
						state = 4;
						modeStep = 0;
						tick = 0;
					}
				} else {
					newPatternStep = -1;
				}
				if (stage == 0 && !secondWaveSpawned && GameCanvas.actors[config[5]].state == 5
						&& GameCanvas.actors[config[6]].state == 5) {
					state = 1;
					secondWaveSpawned = true;
					GameCanvas.actors[config[4]].savedHealth = GameCanvas.actors[config[4]].health;
					GameCanvas.actors[config[4]].health = -1;
					for (int i = 7; i <= 8; i++) {
						if (config[i] != -1) {
							int child = GameCanvas.spawnLinked(config[i] & 0xffff, poolIndex);
							GameCanvas.actors[child].parent = this;
							GameCanvas.actors[child].active = true;
							config[i] = (byte) child;
						}
					}
				}
				break;
			case 1:
				if (stage == -1) {
					localY -= 1024;
					localX += 512;
					if (localX > 61440 && localY + hitbox[3] < 0) {
						if (config[3] != -1) {
							int child = GameCanvas.spawnLinked(config[3] & 0xffff, poolIndex);
							GameCanvas.actors[child].parent = this;
							GameCanvas.actors[child].active = true;
							config[3] = (byte) child;
							stage = 0;
						}
						entryX = 30976 - hitbox[2] / 2;
						entryY = 0 - (GameData.entryOffsets[stage] << 8);
					}
				}
				if (config[2] == 0 && localY + hitbox[1] > 0) {
					state = 0;
					localY = -hitbox[1];
					GameCanvas.actors[config[4]].health = GameCanvas.actors[config[4]].savedHealth;
				}
				break;
			case 2:
				if (stage == 1) {
					if (explosionCount == 0) {
						for (int i = 4; i < config.length; i++) {
							if (config[i] != -1) {
								GameCanvas.actors[config[i] & 0xffff].health = -1;
							}
						}
						driftX <<= 1;
					}
					// Every 5th charge frame spawns from stageBossBlasts, cycling 1, 2, 3, 4, 0 for
					// counts 5, 10, 15, 20, 25.
					if (++explosionCount % 5 == 0) {
						spawnEffect(stageBossBlasts[explosionCount / 5 % 5]);
					}
					if (localX + hitbox[2] >= 0 && localX + hitbox[0] <= 61440) {
						break;
					}
					expired = true;
					recordStat(0);
					cleared = true;
				}
				break;
			case 3:
				if (action == 7 && animFinished) {
					setAction(8);
				}
				if (action == 8 && animFinished) {
					setAction(13);
					tick = 0;
					tick++;
					laneOrderIndex = GameCanvas.randomInt(0, 5);
					laneOrder = permutations[laneOrderIndex];
				}
				if (action == 13) {
					tick++;
					if (tick % 18 == 0) {
						int round;
						if ((round = tick / 18) % 3 == 0) {
							// pick a different lane order than the previous one
							int next;
							while ((next = GameCanvas.randomInt(0, 5)) == laneOrderIndex) {}
							laneOrderIndex = next;
							laneOrder = permutations[laneOrderIndex];
						}
						int lane = (round - 1) % 3 + 1;
						int laneX = burstX[lane - 1];
						int laneY = burstY[laneOrder[lane - 1]];
						int savedSet = this.firePattern;
						firePattern = 96;
						spotX = laneX;
						spotY = laneY;
						spawnEffect(3407872);
						spawnEffect(1280);
						firePattern = savedSet;
					}
					if (tick == GameData.patternDurations[5]) {
						setAction(9);
					}
				}
				if (action == 9 && animFinished) {
					setAction(6);
				}
				if (action == 6 && animFinished) {
					setAction(1);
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
				if (stage == 0 && action == 14 && animFinished) {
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
				localX += driftX;
				if ((driftX < 0 && localX + hitbox[0] < 0 || driftX > 0 && localX + hitbox[2] > 61440) && state != 2) {
					driftX = -driftX;
				}
			}
			if (stage == 0 && state == 1) {
				localY += 256;
				return;
			}
		} else {
			initialized = false;
			if (state == 2 && config[2] == 0) {
				if (explosionCount == 0) {
					for (int i = 4; i < config.length; i++) {
						if (config[i] != -1) {
							GameCanvas.actors[config[i] & 0xffff].health = -1;
						}
					}
					if (config[2] == 0) {
						setAction(4);
					}
				}
				explosionCount++;
				syncPosition(false);
			}
			if (config[2] == -1) {
				localX = 189440;
			}
		}
	}


    private void updatePart() {
        if (!initialized) {
            initialized = true;
            shootable = true;
            state = 0;
            // The part's slot follows from the action it was created with
            if (action >= 0 && action <= 4) {
                stepIndex = 0;
            } else if (action >= 6 && action <= 11) {
                stepIndex = 1;
            } else if (action >= 12 && action <= 18) {
                stepIndex = 2;
            } else if (action >= 19 && action <= 26) {
                stepIndex = 3;
            } else if (action >= 27 && action <= 33) {
                stepIndex = 4;
            } else if (action >= 34) {
                // Action 34 and above marks the final part, handled separately below. Actions
                // outside all these ranges, such as 5, keep stepIndex unchanged.
                stepIndex = 7;
                finalPartAwake = false;
            }
        }
        if (stepIndex == 7) {
            if (GameCanvas.currentBoss.state == 3) {
                shootable = false;
            } else {
                shootable = true;
            }
            localX = this.parent.localX + (config[2] << 8);
            localY = this.parent.localY + (config[3] << 8);
            // The final part wakes only after the first slot 1 part has died (stage 1) and both
            // actors in the parent's params[7] and params[8] are in state 5. finalPartAwake keeps
            // this to once, and health is reset to 200.
            if (stage == 1 && !finalPartAwake && GameCanvas.actors[this.parent.config[7]].state == 5
                    && GameCanvas.actors[this.parent.config[8]].state == 5) {
                finalPartAwake = true;
                setAction(35);
                health = 200;
            }
            if (finalPartAwake && health <= 0 && state != 5) {
                state = 5;
                shootable = false;
                spawnEffect(65536);
                setAction(36);
                this.parent.state = 2;
                this.parent.setAction(17);
                explosionCount = 0;
            }
            updateDrawRect();
            return;
        }
        if (stepIndex == 3 && this.parent.actorType != 23) {
            if (this.parent.actorType == 22) {
                localX = this.parent.localX;
                localY = this.parent.localY + (config[9] << 8);
            }
        } else {
            localX = this.parent.localX + (config[2] << 8);
            localY = this.parent.localY + (config[3] << 8);
        }
        if (stepIndex == 1 && this.parent.state == 1) {
            return;
        }
        if (GameCanvas.currentBoss.state != 3 && GameCanvas.currentBoss.state != 5) {
            shootable = true;
        } else {
            shootable = false;
        }
        if (health <= 0 && state != 5) {
            state = 5;
            shootable = false;
            setAction(stagePartDeathActions[stepIndex]);
            if (config[4] != -1) {
                spawnEffect(config[4] << 24);
                spawnedActor.resetFrame(1001);
                spawnedActor.heading = GameCanvas.random.nextInt() & 3;
            }
            // Only a slot 1 part dying while stage is 0 advances the link. The parent goes to
            // state 2, its position is saved, and the params[3] actor is spawned under it.
            if (stepIndex == 1 && stage == 0) {
                spawnEffect(65536);
                this.parent.state = 2;
                stage = 1;
                entryX = this.parent.localX;
                entryY = this.parent.localY;
                int slot = GameCanvas.spawnLinked(this.parent.config[3] & 0xffff, 0);
                GameCanvas.actors[slot].parent = this.parent;
                GameCanvas.actors[slot].active = true;
                this.parent.config[3] = (byte) slot;
            } else {
                spawnEffect(65536);
            }
        }
        switch (state) {
            case 0:
                // Slot 3 on a kind 22 parent ignores newPatternStep. It starts instead when the
                // parent plays its slot 3 attack action while this part is idle.
                if (stepIndex == newPatternStep && (stepIndex != 3 || this.parent.actorType == 23)) {
                    setAction(stagePartStartActions[stepIndex]);
                }
                if (stepIndex == 3 && this.parent.actorType == 22 && this.parent.action == stagePartAttackActions[3]
                        && action == stagePartIdleActions[3]) {
                    setAction(stagePartStartActions[stepIndex]);
                }
                if (action == stagePartStartActions[stepIndex] && animFinished) {
                    state = 1;
                    fireTimer = 0;
                    attackCount = 0;
                    shootable = true;
                    setAction(stagePartAttackActions[stepIndex]);
                }
                break;
            case 1:
                if (stepIndex == 1) {
                    updateFiring(3328, false);
                } else {
                    updateFiring(2560, false);
                }
                // An attack ends when fireTimer reads burstCooldown - 1, right after a burst's last
                // shot.
                if (fireTimer == burstCooldown - 1) {
                    state = 4;
                    // Each slot 3 attack adds one position to the trail; trailRecords is reset when
                    // the core initializes.
                    if (stepIndex == 3) {
                        trailActive = true;
                        trailRecords++;
                    }
                }
                break;
            case 4:
                setAction(stagePartEndActions[stepIndex]);
                if (animFinished) {
                    state = 0;
                    setAction(stagePartIdleActions[stepIndex]);
                }
                break;
            case 5:
                shootable = false;
                break;
            default:
                break;
        }
        updateDrawRect();
    }

    /**
     * Switches the game to state 10 and starts script id from step 1 with a limit of 240.
     * GameCanvas.abortRequested is set when params[0] is not -1.
     */
    private void beginScript(int id) {
        GameCanvas.abortRequested = config[0] != -1;
        GameCanvas.radioPageTimer = 0;
        GameCanvas.radioShowing = true;
        GameCanvas.radioFinished = false;
        GameCanvas.radioTextBase = id;
        GameCanvas.radioPageCount = 1;
        GameCanvas.radioPage = 0;
        GameCanvas.radioPanelX = 240;
        GameCanvas.screenState = 10;
    }

    private void updateBoss() {
        if (config[2] == 4) {
            switch (state) {
                case -1:
                    if (health <= 0) {
                        bossPhaseChanged = true;
                        spawnEffect(3932160);
                        state = 2;
                        setAction(21);
                        GameCanvas.currentBoss.state = 2;
                        GameCanvas.flashCounter = 6;
                        explosionCount = 0;
                    }
                    updateDrawRect();
                    return;
                case 2:
                    hitFlash = false;
                    break;
                default:
                    break;
            }
            return;
        }
        // Only the actor whose params[2] matches bossPhaseIndex runs the boss logic. A leftover
        // phase 1 actor keeps falling instead.
        if (bossPhaseIndex == config[2]) {
            if (!initialized) {
                initialized = true;
                active = true;
                prevMode = 0;
                modeStep = 0;
                GameCanvas.currentBoss = this;
                state = -1;
                active3 = true;
                switch (bossPhaseIndex) {
                    case 0:
                        if (config[10] != -1) {
                            int slot = GameCanvas.spawnLinked(config[10] & 0xffff, poolIndex);
                            GameCanvas.actors[slot].parent = this;
                            GameCanvas.actors[slot].active = true;
                            config[10] = (byte) slot;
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
                        stepIndex = 0;
                        break;
                    default:
                        break;
                }
            }
            // Phase 1 ends once all four attached parts are destroyed
            if (bossPhaseIndex == 1 && state != 5 && GameCanvas.actors[config[12]].state == 5
                    && GameCanvas.actors[config[13]].state == 5 && GameCanvas.actors[config[14]].state == 5
                    && GameCanvas.actors[config[15]].state == 5) {
                state = 5;
                modeStep = 0;
                setAction(10);
                spawnEffect(917504);
                GameCanvas.flashCounter = 6;
                GameCanvas.layers[8].clearImages();
                GameCanvas.layers[8].clearPixelData();
                GameCanvas.layers[8].reset();
                GameCanvas.layers[18].clearImages();
                GameCanvas.layers[18].clearPixelData();
                GameCanvas.layers[18].reset();
            }
            if (bossPhaseIndex == 1) {
                chargeStartAction = 4;
                chargeMidAction = 5;
                chargeEndAction = 6;
                burstStartAction = 13;
                burstMidAction = 14;
                burstEndAction = 15;
                restAction = 3;
            } else if (bossPhaseIndex == 3) {
                chargeStartAction = 7;
                chargeMidAction = 8;
                chargeEndAction = 9;
                burstStartAction = 16;
                burstMidAction = 17;
                burstEndAction = 18;
                restAction = 12;
            }
            states: switch (state) {
                case -1:
                    if (bossPhaseIndex == 2) {
                        if (pathId != -1) {
                            stepPath(false);
                            if (pathDone) {
                                beginScript(1144);
                                state = 6;
                            }
                        }
                        if (health <= 0) {
                            spawnEffect(65536);
                            state = 2;
                        }
                        if (boxesOverlap(poolIndex, GameCanvas.playerSlot) && !GameCanvas.player.wasHit && !invulnerableCheat
                                && !GameCanvas.player.active3) {
                            GameCanvas.player.takeDamage(10);
                            changeWeaponLevel(-2);
                        }
                        updateDrawRect();
                        break;
                    }
                    tick = 0;
                    state = 0;
                    break;
                case 0:
                    if (state == -1) {
                        return;
                    }
                    if (tick++ >= GameData.phaseDurations[GameData.phaseSteps[bossPhaseIndex][stepIndex]]) {
                        tick = 0;
                        stepIndex++;
                        if (stepIndex >= GameData.phaseSteps[bossPhaseIndex].length) {
                            stepIndex = 0;
                        }
                        if ((newPhaseStep = GameData.phaseSteps[bossPhaseIndex][stepIndex]) == 5) {
                            prevMode = state;
                            state = 3;
                            modeStep = 0;
                            tick = 0;
                            setAction(chargeStartAction);
                        }
                        if (newPhaseStep == 6) {
                            prevMode = state;
                            state = 4;
                            modeStep = 0;
                            tick = 0;
                            setAction(burstStartAction);
                        }
                        break;
                    }
                    // newPhaseStep carries the new step only on the tick it was chosen and is -1 on
                    // every other tick, so arms waiting in state 0 react to it exactly once.
                    newPhaseStep = -1;
                    break;
                case 1:
                    switch (bossPhaseIndex) {
                        case 0:
                            state = -1;
                            break states;
                        case 1:
                            if (action == 2 && animFinished) {
                                setAction(3);
                                state = -1;
                                for (int i = 10; i <= 15; i++) {
                                    if (config[i] != -1) {
                                        int slot = GameCanvas.spawnLinked(config[i] & 0xffff, poolIndex);
                                        GameCanvas.actors[slot].parent = this;
                                        GameCanvas.actors[slot].active = true;
                                        config[i] = (byte) slot;
                                    }
                                }
                            }
                            break states;
                        case 2:
                            localX = 30720;
                            localY = -2560;
                            break;
                        case 3:
                            break;
                        default:
                            break states;
                    }
                    state = -1;
                    break;
                case 2:
                    if (bossPhaseIndex == 0) {
                        if (action == 0) {
                            setAction(1);
                            spawnEffect(983040);
                            GameCanvas.flashCounter = 6;
                        }
                        if (action == 1 && animFinished) {
                            bossPhaseIndex = 1;
                            int slot = GameCanvas.spawnLinked(config[3] & 0xffff, poolIndex);
                            GameCanvas.actors[slot].parent = this;
                            GameCanvas.actors[slot].active = true;
                            config[3] = (byte) slot;
                            GameCanvas.actors[slot].posX = posX;
                            GameCanvas.actors[slot].posY = posY;
                            expired = true;
                        }
                        break;
                    }
                    if (bossPhaseIndex == 2) {
                        expired = true;
                        bossPhaseIndex = 3;
                        beginScript(1143);
                        break;
                    }
                    // Same 10-tick cycle through deathBlasts as the core's death sequence;
                    // explosionCount is shared by all actors.
                    if (bossPhaseIndex == 3 && ++explosionCount % 10 == 0) {
                        spawnEffect(deathBlasts[explosionCount / 10 % 5]);
                    }
                    break;
                case 3:
                    switch (modeStep) {
                        case 0:
                            if (action == chargeStartAction && animFinished) {
                                modeStep = 1;
                                GameCanvas.spawnChild(config[4], 13, this);
                                GameCanvas.spawnChild(config[5], 13, this);
                                setAction(chargeMidAction);
                            }
                            break;
                        case 1:
                            if (action == chargeMidAction && animFinished) {
                                setAction(chargeEndAction);
                            }
                            if (action == chargeEndAction && animFinished) {
                                setAction(restAction);
                                modeStep = 2;
                            }
                            break;
                        case 2:
                            tick = GameData.phaseDurations[GameData.phaseSteps[bossPhaseIndex][stepIndex]];
                            state = prevMode;
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (modeStep) {
                        case 0:
                            if (action == burstStartAction && animFinished) {
                                modeStep = 1;
                                GameCanvas.spawnChild(config[6], 10, this);
                                GameCanvas.spawnChild(config[7], 10, this);
                                GameCanvas.spawnChild(config[8], 10, this);
                                GameCanvas.spawnChild(config[9], 10, this);
                                setAction(burstMidAction);
                            }
                            break;
                        case 1:
                            if (action == burstMidAction && animFinished) {
                                setAction(burstEndAction);
                            }
                            if (action == burstEndAction && animFinished) {
                                setAction(restAction);
                                modeStep = 2;
                            }
                            break;
                        case 2:
                            tick = GameData.phaseDurations[GameData.phaseSteps[bossPhaseIndex][stepIndex]];
                            state = prevMode;
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    if (bossPhaseIndex == 1) {
                        switch (modeStep) {
                            case 0:
                                if (action == 10 && animFinished) {
                                    beginScript(1142);
                                    modeStep = 1;
                                }
                                break;
                            case 1:
                                setAction(11);
                                if (action == 11 && animFinished) {
                                    bossPhaseChanged = true;
                                    bossPhaseIndex = 2;
                                    setAction(12);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 6:
                    GameCanvas.playSound(6);
                    GameCanvas.continuesLeft--;
                    GameCanvas.livesLeft = 2;
                    GameCanvas.stopSound();
                    GameCanvas.screenState = 6;
                    GameCanvas.updateScore();
                    GameCanvas.highScorePending = GameCanvas.addHighScore(false);
                    GameCanvas.persistSettings(true);
                    GameCanvas.player.health = -1;
                    break;
                default:
                    break;
            }
            if (config[2] != 2) {
                syncPosition(false);
                return;
            }
        } else if (config[2] == 1) {
            syncPosition(false);
            if (localY + hitbox[1] > 81920) {
                expired = true;
                for (int i = 10; i <= 15; i++) {
                    if (config[i] != -1) {
                        GameCanvas.actors[config[i]].expired = true;
                    }
                }
                int slot = GameCanvas.spawnLinked(config[3] & 0xffff, poolIndex);
                GameCanvas.actors[slot].parent = this;
                GameCanvas.actors[slot].active = true;
                config[3] = (byte) slot;
                GameCanvas.actors[slot].shootable = true;
                GameCanvas.actors[slot].health = 90;
                GameCanvas.actors[slot].initialized = false;
            }
        }
    }

    private void updateArm() {
        if (!initialized) {
            initialized = true;
            shootable = true;
            state = 2;
            // Actions other than these keep stepIndex as it is.
            if (action == 2) {
                stepIndex = 0;
            } else if (action == 7) {
                stepIndex = 1;
            } else if (action == 11) {
                stepIndex = 2;
            } else if (action == 15) {
                stepIndex = 3;
            } else if (action == 19) {
                stepIndex = 4;
            }
            setAction(armIntroActions[stepIndex]);
        }
        localX = parent.localX + (config[3] << 8);
        localY = parent.localY + (config[4] << 8);
        if (health <= 0 && state != 5) {
            state = 5;
            shootable = false;
            setAction(armDeathActions[stepIndex]);
            if (bossPhaseIndex == 0 && stepIndex == 0) {
                parent.state = 2;
            }
            // (stepIndex - 1) << 16 is added, so index 0 gives 3604480 and index 2 gives 3735552.
            spawnEffect(3670016 + (stepIndex - 1 << 16));
        }
        switch (state) {
            case 0:
                // newPhaseStep is non-negative only on the tick the boss picks a new step. The arm
                // whose slot matches that step starts its attack.
                if (stepIndex == newPhaseStep) {
                    setAction(armAttackActions[stepIndex]);
                    state = 1;
                    fireTimer = 0;
                    attackCount = 0;
                    shootable = true;
                    setAction(armAttackActions[stepIndex]);
                }
                break;
            case 1:
                updateFiring(2560, false);
                if (fireTimer == burstCooldown - 1) {
                    state = 4;
                }
                break;
            case 2:
                if (action == armIntroActions[stepIndex] && animFinished) {
                    setAction(armIdleActions[stepIndex]);
                    state = 0;
                }
                break;
            case 4:
                setAction(armIdleActions[stepIndex]);
                state = 0;
                break;
            case 5:
                shootable = false;
                break;
            default:
                break;
        }
        updateDrawRect();
    }

    private void updateCore() {
        if (action != 2 && action != 3 && action != 4 && action != 5) {
            if (!initialized) {
                initialized = true;
                active = true;
                shootable = false;
                coreStageNo = 0;
                sweepSpeed = -256;
                for (int i = 1; i <= 5; i++) {
                    GameCanvas.actors[config[i] & 0xffff].active = true;
                }
                trailActive = false;
                trailRecords = 0;
                trailStep = 0;
                active3 = true;
                cannonASpawned = false;
                cannonBSpawned = false;
            }
            // Waits above the screen until the entry is done
            if (active3) {
                if (localY + hitbox[1] <= -8192) {
                    syncPosition(false);
                    return;
                }
                active3 = false;
                escapeCount = 0;
                GameCanvas.actors[config[1]].shootable = true;
            }
            if (GameCanvas.frameCounter % 7L == 0L) {
                spawnEffect(pulseFrames[GameCanvas.randomInt(0, pulseFrames.length - 1)]);
                spawnedActor.actorType = actorType;
                spawnedActor.drawLayer = 0;
            }
            switch (state) {
                case -1:
                    state = coreStageNo;
                    // On entering a stage, tick starts at the full duration and stepIndex at -1,
                    // so the first state 0-2 tick advances to step 0 at once. A coreStageNo of 3 or
                    // more leaves tick and stepIndex untouched.
                    if (state < 3) {
                        tick = GameData.coreDurations[state];
                        coreStepKind = -1;
                        stepIndex = -1;
                        if (bossIntro) {
                            bossIntro = false;
                            GameCanvas.resetInput();
                        }
                    }
                    break;
                case 0:
                case 1:
                case 2:
                    if (tick++ >= GameData.coreDurations[state]) {
                        tick = 0;
                        stepIndex++;
                        if (stepIndex >= GameData.coreSteps[state].length) {
                            stepIndex = 0;
                        }
                        if ((coreStepKind = GameData.coreSteps[state][stepIndex]) == 4) {
                            prevMode = state;
                            state = 6;
                            modeStep = 0;
                            diveReturnY = localY;
                            tick = 0;
                            if (missileIdA == -1 || missileIdA != -1 && !GameCanvas.updateVisibility(GameCanvas.actors[missileIdA])
                                    || missileIdA != -1 && GameCanvas.actors[missileIdA].health <= 0
                                    || missileIdA != -1 && GameCanvas.actors[missileIdA].expired) {
                                missileIdA = GameCanvas.spawnChild(config[8], 13, this);
                            }
                            if (missileIdB == -1 || missileIdB != -1 && !GameCanvas.updateVisibility(GameCanvas.actors[missileIdB])
                                    || missileIdB != -1 && GameCanvas.actors[missileIdB].health <= 0
                                    || missileIdB != -1 && GameCanvas.actors[missileIdB].expired) {
                                missileIdB = GameCanvas.spawnChild(config[9], 13, this);
                            }
                        }
                        if (coreStepKind == 5) {
                            if (cannonIdA == -1 && cannonIdB == -1) {
                                tick = GameData.coreDurations[state];
                            } else {
                                prevMode = state;
                                state = 7;
                                modeStep = 0;
                                diveReturnY = localY;
                                if (cannonIdA != -1 && !cannonASpawned) {
                                    cannonIdA = GameCanvas.spawnChild(config[6], 34, this);
                                    cannonASpawned = true;
                                }
                                if (cannonIdB != -1 && !cannonBSpawned) {
                                    cannonIdB = GameCanvas.spawnChild(config[7], 34, this);
                                    cannonBSpawned = true;
                                }
                            }
                        }
                    } else {
                        // coreStepKind stays 1 or 2 only until the tick after the step was chosen,
                        // because it is cleared below. The early advance is therefore checked on
                        // that one tick only.
                        if (coreStepKind == 1 || coreStepKind == 2) {
                            if (coreStepKind == 1 && GameCanvas.actors[config[2] & 0xffff].state == 4
                                    && GameCanvas.actors[config[3] & 0xffff].state == 4) {
                                tick = GameData.coreDurations[state];
                            }
                            if (coreStepKind == 2 && GameCanvas.actors[config[4] & 0xffff].state == 4
                                    && GameCanvas.actors[config[5] & 0xffff].state == 4) {
                                tick = GameData.coreDurations[state];
                            }
                        }
                        coreStepKind = -1;
                    }
                    // The pre-increment with == makes the escape fire once, on the 160th counted
                    // tick. escapeCount counts only in states 0-2 and is reset when the entry
                    // finishes.
                    if (GameCanvas.difficulty == 0 && ++escapeCount == 160) {
                        state = 8;
                    }
                    break;
                case 3:
                    // explosionCount is 0 only on the first death tick. Setting it to 1 runs this
                    // setup once, and the increment below takes it to 2 on the same tick.
                    if (explosionCount == 0) {
                        GameCanvas.flashCounter = 10;
                        spawnEffect(983040);
                        clearShotsAndDamageAll(20);
                        GameCanvas.actionMusicOn = false;
                        GameCanvas.checkpointReached = true;
                        GameCanvas.playSound(11);
                        GameCanvas.entityFlags[entityIndex] |= 4;
                        explosionCount = 1;
                        for (int i = 1; i <= 5; i++) {
                            GameCanvas.actors[config[i] & 0xffff].health = -1;
                        }
                        if (cannonIdA != -1) {
                            GameCanvas.actors[cannonIdA].health = -1;
                        }
                        if (cannonIdB != -1) {
                            GameCanvas.actors[cannonIdB].health = -1;
                        }
                        trailActive = false;
                        corePalette = 2;
                    }
                    // Every 10th tick uses the next entry of deathBlasts. An explosionCount of 10
                    // gives index 1, 40 gives 4, and 50 wraps to 0.
                    if (++explosionCount % 10 == 0) {
                        spawnEffect(deathBlasts[explosionCount / 10 % 5]);
                    }
                    if (localY + hitbox[1] > 81920) {
                        expired = true;
                        recordStat(0);
                        cleared = true;
                    }
                    break;
                case 4:
                    if (coreStageNo != 2) {
                        if (corePalette == coreStageNo) {
                            corePalette = coreStageNo - 1;
                            break;
                        }
                        corePalette = coreStageNo;
                    }
                    break;
                case 5:
                    state = -1;
                    // Restores the params[1] actor to its recorded savedHealth before the stage
                    // restarts from state -1.
                    GameCanvas.actors[config[1] & 0xffff].health = GameCanvas.actors[config[1] & 0xffff].savedHealth;
                    break;
                case 6:
                    tick++;
                    if (tick > 40) {
                        tick = GameData.coreDurations[prevMode];
                        state = prevMode;
                    }
                    break;
                case 7:
                    localY -= scrollDY;
                    switch (modeStep) {
                        case 0:
                            // The dive moves 1280 per tick down to 43520; from a diveReturnY of 0 and
                            // ignoring scrollDY, that takes 34 ticks. It then holds for 70
                            // ticks and climbs at the same rate until localY is back at diveReturnY or
                            // less.
                            localY += 1280;
                            if (localY >= 43520) {
                                modeStep = 1;
                                tick = 0;
                                coreStepKind = 1;
                            }
                            break;
                        case 1:
                            tick++;
                            if (tick >= 70) {
                                modeStep = 2;
                            }
                            break;
                        case 2:
                            localY -= 1280;
                            if (localY <= diveReturnY) {
                                state = prevMode;
                            }
                            break;
                        default:
                            break;
                    }
                    if (missileIdA != -1 && boxesOverlap(poolIndex, missileIdA)) {
                        GameCanvas.actors[missileIdA].health = -1;
                        missileIdA = -1;
                    }
                    if (missileIdB != -1 && boxesOverlap(poolIndex, missileIdB)) {
                        GameCanvas.actors[missileIdB].health = -1;
                        missileIdB = -1;
                    }
                    break;
                case 8:
                    if (GameCanvas.difficulty == 0 && localY + hitbox[3] < 0) {
                        expired = true;
                        recordStat(0);
                        cleared = true;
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
            // In stages 1 and 2, corePalette alternates every tick between coreStageNo and
            // coreStageNo - 1; stage 2 flips between 2 and 1.
            if (coreStageNo == 2 || coreStageNo == 1) {
                if (corePalette == coreStageNo) {
                    corePalette = coreStageNo - 1;
                } else {
                    corePalette = coreStageNo;
                }
            }
            // Sweeps sideways and turns at the screen edges
            if (state != 6 && state != 7 && state != 3 && state != 8) {
                // Moves by sweepSpeed each tick and reverses when the hitbox's left edge passes 0
                // or its right edge passes 61440. Skipped while pausing, diving, dying or
                // escaping.
                localX += sweepSpeed;
                if (sweepSpeed < 0 && localX + hitbox[0] < 0 || sweepSpeed > 0 && localX + hitbox[2] > 61440) {
                    sweepSpeed = -sweepSpeed;
                }
            }
            lastX = localX;
            if (state != 3) {
                syncPosition(true);
            } else {
                syncPosition(false);
            }
            if (GameCanvas.difficulty == 0 && state == 8) {
                localY -= 1280;
            }
            updateTrail();
            return;
        }
        syncPosition(false);
        updateHitFlash();
        if (!GameCanvas.updateVisibility(this)) {
            expired = true;
        }
    }

    // Records the player's position every fifth tick and strikes it three records later
    private void updateTrail() {
        if (trailActive) {
            // Record i is taken on tick 5i. For example, trailStep 15 gives i = 3, which records
            // the fourth position if trailRecords exceeds 3 and strikes record 0.
            int i = trailStep / 5;
            int remainder;
            if ((remainder = trailStep % 5) == 0) {
                if (i < trailRecords) {
                    trailX[i] = GameCanvas.player.localX;
                    trailY[i] = GameCanvas.player.localY;
                    spotX = trailX[i];
                    spotY = trailY[i];
                    spawnEffect(1310720);
                }
                if (i < 3 + trailRecords && i >= 3 && trailX[i - 3] != 0) {
                    // firePattern is forced to 36 for the strike effect only and restored right
                    // after.
                    int savedOverride = this.firePattern;
                    this.firePattern = 36;
                    spotX = trailX[i - 3];
                    spotY = trailY[i - 3];
                    spawnEffect(3072);
                    this.firePattern = savedOverride;
                    trailX[i - 3] = 0;
                }
                if (i >= 3 + trailRecords) {
                    trailActive = false;
                }
            }
            trailStep++;
        }
    }


    private void updateCoreTurret() {
        if (!initialized) {
            initialized = true;
            attackMode = false;
            state = 0;
            if (action == 0) {
                stepIndex = 0;
                reviveHealth = config[1] * GameData.healthScale[GameCanvas.difficulty] / 100;
            } else if (action == 10) {
                stepIndex = 1;
            } else if (action == 5) {
                stepIndex = 2;
            } else if (action == 15) {
                stepIndex = 3;
            }
        }

        // Offsets are config[5] and config[6] times 256, e.g. 4 gives 1024. Position follows the
        // parent even after expired.
        localX = parent.localX + (config[5] << 8);
        localY = parent.localY + (config[6] << 8);
        syncPosition(true);
        lastX = localX;
        
        if (expired) {
            return;
        }
        
        if (health <= 0 && state != 4) {
            state = 4;
            attackMode = false;
            setAction(corePartDeathActions[stepIndex]);
            // The part with index 0 sets the parent to state 3 on the death where coreStageNo is
            // 2, otherwise to state 4. Clearing coreStepKind stops every part from re-arming in
            // state 0.
            if (stepIndex == 0) {
                if (coreStageNo == 2) {
                    parent.state = 3;
                } else {
                    parent.state = 4;
                }
                parent.worldAnchored = true;
                coreStepKind = -1;
                spawnEffect(1 << 17);
                coreStageNo++;
            } else {
                spawnEffect(1 << 16);
            }
        }
        switch (state) {
        case 0: {
            // Index 3 also answers when coreStepKind is 2.
            if (stepIndex == coreStepKind
                    || (coreStepKind == 2 && stepIndex == 3)) {
                // Under coreStepKind 1, parts holding a bonus id wait until the parent reaches
                // state 7.
                if (coreStepKind != 1
                        || (poolIndex != cannonIdA && poolIndex != cannonIdB)
                        || parent.state == 7) {
                    setAction(corePartStartActions[stepIndex]);
                }
            }
            if (action == corePartStartActions[stepIndex] && animFinished) {
                state = 1;
                fireTimer = 0;
                attackCount = 0;
                attackMode = true;
                setAction(corePartAttackActions[stepIndex]);
                if (stepIndex == 2 || stepIndex == 3) {
                    // trailX and trailY are shared by all parts and need at least 4 entries.
                    for (int k = 0; k < 4; k++) {
                        trailX[k] = 0;
                        trailY[k] = 0;
                    }
                    trailRecords = 0;
                    trailStep = 0;
                } else if (stepIndex == 1) {
                    alternate = !alternate;
                    if (alternate) {
                        fireTimer = 20;
                    }
                }
            }
            break;
        }
        case 1: {
            if (stepIndex == 0) {
                updateFiring(3328, false);
            } else {
                updateFiring(2560, false);
            }
            // updateFiring reloads fireTimer with burstCooldown at the end of a burst and its
            // loop test then decrements it once, so it reads burstCooldown - 1 only on the tick a
            // burst completes.
            if (fireTimer == burstCooldown - 1) {
                state = 3;
                if (stepIndex == 2 || stepIndex == 3) {
                    trailActive = true;
                    trailRecords += 3;
                }
            }
            break;
        }
        case 2: {
            setAction(corePartEndActions[stepIndex]);
            if (animFinished) {
                state = 0;
                setAction(corePartIdleActions[stepIndex]);
            }
            break;
        }
        case 3: {
            // stepIndex is only set to 0-3, so state 3 always lasts a single call.
            if (stepIndex >= 0) {
                state = 2;
            }
            break;
        }
        case 4: {
            if (tick++ > (config[4] & 0xff)) {
                if (stepIndex == 1) {
                    if (poolIndex == cannonIdA) {
                        cannonIdA = -1;
                    }
                    if (poolIndex == cannonIdB) {
                        cannonIdB = -1;
                    }
                }
                // Unless the parent is in state 3, the index-0 part revives. Example: reviveHealth
                // 300 becomes 420, and coreStageNo 1 at scale 100 adds 50, giving health 470.
                // Other parts stay in state 4.
                if (stepIndex == 0 && parent.state != 3) {
                    reviveHealth = reviveHealth * 14 / 10;
                    health = reviveHealth;
                    tick = 0;
                    state = 0;
                    parent.state = 5;
                    parent.worldAnchored = false;
                    attackMode = true;
                    corePalette = coreStageNo;
                    health += coreStageNo * 50 * GameData.healthScale[GameCanvas.difficulty] / 100;
                    savedHealth = health;
                    setAction(corePartIdleActions[stepIndex]);
                }
            }
            break;
        }
        }
        if (parent.state != 5) {
            updateHitFlash();
        } else {
            hitFlash = false;
        }
    }

    private void updatePathMover() {
        int move = stepPath(false);
        if (actorType == 19) {
            if (seenOnScreen && !initialized) {
                initialized = true;
                lastX = (GameCanvas.random.nextInt() % 3) << 8;
                lastY = (GameCanvas.random.nextInt() % 3) << 8;
            }
            localX += lastX;
            localY += lastY;
        } else if (actorType == 30 || actorType == 56 || actorType == 59) {
            if (actorType == 30 && move == 11) {
                spawnEffect(0x1B0000);
            } else {
                setAction(move);
            }
            if (actorType == 56 && (move == 15 || move == 16)) {
                if (boxesOverlap(poolIndex, GameCanvas.activeIndexList[linkedId]) || boxesOverlap(poolIndex, GameCanvas.activeIndexList[GameCanvas.playerSlot])) {
                    setAction(16);
                } else {
                    setAction(15);
                }
            }
            if (action == 15 || action == 16) {
                active = true;
                if (pathDone) {
                    resetFrame(pathId);
                    posX = lastX;
                    posY = lastY;
                    syncPosition(false);
                }
            }
        } else if (actorType == 40 && move == 14) {
            spawnEffect(1 << 16);
            expired = true;
        } else if (actorType == 27) {
            // The actor is removed once localY exceeds 0x15E00 (89600).
            localY -= scrollDY;
            if (localY - 0x1e00 > 0x14000) {
                expired = true;
            }
        }
        syncPosition(true);
    }

    private void updateChase() {
        if (health <= 0) {
            setAction(2);
            spawnEffect(0x30000);
            expired = true;
            attackMode = false;
            recordStat(0);
            forEachMatch(453, 2, 5);
            return;
        }
        if (!pathDone) {
            stepPath(false);
        } else {
            if (velocityY == 0) {
                velocityX = (localX < GameCanvas.player.localX) ? 1024 : -1024;
                localX += velocityX;
                // The 1024 step cannot jump the 1025-wide window of ±512, so the horizontal
                // approach always ends in the window. After that velocityY is the per-tick
                // vertical speed.
                if (localX >= GameCanvas.player.localX - 512 && localX <= GameCanvas.player.localX + 512) {
                    velocityX = 0;
                    velocityY = 2048;
                }
            } else {
                localY += velocityY;
            }
            syncPosition(true);
        }
        updateHitFlash();
    }

    private void updateExpiring() {
        if (health <= 0) {
            syncPosition(true);
            if (tick == 0) {
                hitFlash = false;
                attackMode = false;
                setAction(2);
                spawnEffect(0x1C0000);
                if (config[9] >= 0) {
                    spawnEffect(config[9] << 24);
                    spawnedActor.resetFrame(89);
                }
                for (int k = 0; k < 4; k++) {
                    if (config[k + 4] != -1) {
                        cachedActor = GameCanvas.actors[config[k + 4] & 0xFFFF];
                        cachedActor.health = -1;
                        config[k + 4] = -1;
                        cachedActor.active = false;
                    }
                }
            }
            tick++;
            if (tick >= 15) {
                expired = true;
                recordStat(0);
                return;
            }
            forEachMatch(481, 10, 5);
            return;
        }
        
        int move;
        if ((move = stepPath(false)) == 2) {
            health = -1;
        } else {
            setAction(move);
            updateHitFlash();
        }
        for (int k = 0; k < 4; k++) {
            if (config[k + 4] != -1) {
                if (!(cachedActor = GameCanvas.actors[config[k + 4] & 0xFFFF]).expired) {
                    if (cachedActor.health <= 0) {
                        config[k + 4] = -1;
                        cachedActor.expired = true;
                        cachedActor.active = false;
                    } else {
                        cachedActor.active = true;
                        cachedActor.localX = localX + childOffsetX[k];
                        cachedActor.localY = localY + childOffsetY[k];
                    }
                }
            }
        }
    }

    private void takeDamage(int amount) {
        health -= amount;
        wasHit = true;
        // powerUpOwed is static, so this fires once across all actors until it is set again.
        // Frame kind 5 is excluded.
        if (actorType != 5 && powerUpOwed & health <= 0) {
            spawnEffect(0x09000000);
            spawnedActor.resetFrame(1001);
            powerUpOwed = false;
        }
    }

    private void recordStat(int kind) {
        switch (kind) {
        case 0: {
            GameCanvas.killCount++;
            // actorType must be a valid index into GameData.killScore.
            GameCanvas.missionPoints += GameData.killScore[actorType];
            return;
        }
        case 2: {
            GameCanvas.itemCount++;
            return;
        }
        case 3: {
            GameCanvas.medalCount++;
            GameCanvas.specialCharge++;
            if (GameCanvas.specialCharge > 3) {
                GameCanvas.specialCharge = 3;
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
            if ((effect & 0xFFFF) != 0 && firePattern >= 0) {
                GameCanvas.initEffectActor(poolIndex, effect);
                spawnedActor.setAction(GameCanvas.effectPatterns[firePattern][patternRow][0]);
                spawnedActor.localX = localX + (GameCanvas.effectPatterns[firePattern][patternRow][1] << 8);
                spawnedActor.localY = localY + (GameCanvas.effectPatterns[firePattern][patternRow][2] << 8);
                // Copies row entries 3-12 into config, sign-extended from bytes; config entries
                // past index 9 become 0. Row entries 7-9, which updateFiring reads as burst
                // length, delay and keep-velocity flag, therefore land in config[4]-config[6].
                byte[] cfg = new byte[spawnedActor.config.length];
                System.arraycopy(GameCanvas.effectPatterns[firePattern][patternRow], 3, cfg, 0, 10);
                for (int j = 0; j < cfg.length; j++) {
                    spawnedActor.config[j] = cfg[j];
                }
                spawnedActor.tick = 0;
                spawnedActor.health = spawnedActor.config[7];
                spawnedActor.attackMode = spawnedActor.health > 0;
                if ((effect & 0xFF) != 0) {
                    spawnedActor.viewBounds = GameCanvas.shotBounds;
                    spawnedActor.drawLayer = GameCanvas.player.drawLayer;
                } else if (effect == 0xC00) {
                    // config[2] must be nonzero here. Example: config[2] = 40 gives 10240;
                    // spotY 25000 gives localY 4520 and tick 3.
                    spawnedActor.localY = spotY % (spawnedActor.config[2] << 8);
                    spawnedActor.localX = spotX;
                    spawnedActor.tick = spotY / (spawnedActor.config[2] << 8) + 1;
                } else if (effect == 0x100) {
                    spawnedActor.localY = spotY % (spawnedActor.config[2] << 8);
                    spawnedActor.localX = spotX;
                } else if (effect == 0x500) {
                    spawnedActor.localY = spotY;
                    spawnedActor.localX = spotX;
                } else if (effect == 0x600) {
                    spawnedActor.localY -= 17920;
                } else if (effect == 0xD00 || effect == 0x200) {
                    spawnedActor.parent = this;
                    spawnedActor.spawnOffsetX = GameCanvas.effectPatterns[firePattern][patternRow][1] << 8;
                    spawnedActor.spawnOffsetY = GameCanvas.effectPatterns[firePattern][patternRow][2] << 8;
                } else if (effect == 0xE00) {
                    spawnedActor.actorType = 42;
                    spawnedActor.setAction(3);
                }
                if (actorType == 15) {
                    int dx = GameCanvas.effectPatterns[firePattern][patternRow][1] << 8;
                    int dy = GameCanvas.effectPatterns[firePattern][patternRow][2] << 8;
                    int mid = (dx + dy) / 2;
                    if (heading == 0) {
                        spawnedActor.localX = localX + dx;
                        spawnedActor.localY = localY + dy;
                    } else if (heading == 4) {
                        spawnedActor.localX = localX + dx;
                        spawnedActor.localY = localY - dy;
                    } else if (heading == 1 || heading == 7) {
                        spawnedActor.localX = localX + ((direction == 32 ? -mid + dx : mid - dx));
                        spawnedActor.localY = localY + mid;
                    } else if (heading == 3 || heading == 5) {
                        spawnedActor.localX = localX + ((direction == 32 ? -mid + dx : mid - dx));
                        spawnedActor.localY = localY - mid;
                    } else if (heading == 2 || heading == 6) {
                        spawnedActor.localX = localX + (direction == 32 ? -dy : dy);
                        spawnedActor.localY = localY + dx;
                    }
                }
                spawnedActor.syncPosition(true);
                if (spawnedActor.config[0] == 0) {
                    spawnedActor.velocityX = spawnedActor.config[1] << 8;
                    spawnedActor.velocityY = spawnedActor.config[2] << 8;
                    if (effect == 0x100) {
                        spawnedActor.velocityY -= 0x800;
                    }
                } else if (spawnedActor.config[0] == 1) {
                    if (velocityX == 0 && velocityY == 0) {
                        spawnedActor.aimAtTarget(spawnedActor.config[3] << 8, GameCanvas.playerSlot);
                        velocityX = spawnedActor.velocityX;
                        velocityY = spawnedActor.velocityY;
                    } else {
                        int total = Math.abs(velocityX) + Math.abs(velocityY);
                        int speed = spawnedActor.config[3] << 8;
                        spawnedActor.velocityX = speed * velocityX / total;
                        spawnedActor.velocityY = speed * velocityY / total;
                    }
                }
                if (!keepsVelocity) {
                    velocityX = 0;
                    velocityY = 0;
                }
                switch (spawnedActor.action) {
                case 21:
                case 22:
                case 58:
                case 60: {
                    GameCanvas.playSound(15);
                }
                default:
                    break;
                }
            } else if (effect == 0x15) {
                GameCanvas.initEffectActor(poolIndex, effect);
                spawnedActor.drawLayer = GameCanvas.player.drawLayer;
                spawnedActor.setAction(27);
                spawnedActor.localX = GameCanvas.player.localX;
                spawnedActor.localY = GameCanvas.player.localY;
                spawnedActor.syncPosition(true);
                spawnedActor.config[0] = 3;
            } else if ((effect & 0xFF0000) != 0) {
                if (effect == 1769472 || effect == (1 << 16)) {
                    GameCanvas.playSound(9);
                } else if (effect == 1835008 || effect == (2 << 16) || effect == 196608 || effect == 917504 || effect == 786432 || effect == 851968 || effect == 1245184 || effect == 720896 || effect == 983040) {
                    GameCanvas.playSound(10);
                } else if (effect == 2228224) {
                    GameCanvas.playSound(12);
                } else if (effect >= stageBossBlasts[0] && effect <= stageBossBlasts[4]) {
                    GameCanvas.playSound(10);
                }
                GameCanvas.initEffectActor(poolIndex, effect);
                spawnedActor.parent = this;
                spawnedActor.setAction(effect >> 16);
                if (effect == 1441792) {
                    spawnedActor.drawLayer = 1;
                    spawnedActor.localY = localY + 7680;
                    spawnedActor.localX = localX + 7680;
                } else if (effect == (1 << 20)) {
                    spawnedActor.localX = localX + GameData.spawnOffset[0];
                    spawnedActor.localY = localY + GameData.spawnOffset[1];
                } else if (effect == 2228224) {
                    spawnedActor.localX = 30720;
                    spawnedActor.localY = 40960;
                } else if (effect == 1310720) {
                    spawnedActor.localX = spotX;
                    spawnedActor.localY = spotY;
                    spawnedActor.parent = null;
                } else if (effect == 3407872) {
                    spawnedActor.localX = spotX;
                    spawnedActor.localY = spotY;
                    spawnedActor.parent = null;
                } else if (effect == 1966080) {
                    spawnedActor.localX = localX;
                    spawnedActor.localY = localY;
                    spawnedActor.drawLayer = 6;
                } else {
                    spawnedActor.localX = localX;
                    spawnedActor.localY = localY;
                }
                spawnedActor.syncPosition(true);
                lastX = localX;
                lastY = localY;
            } else if ((effect & 0x7F000000) != 0) {
                GameCanvas.initEffectActor(poolIndex, effect);
                spawnedActor.setAction(effect >> 24);
                spawnedActor.drawLayer = 6;
                spawnedActor.localX = localX;
                spawnedActor.localY = localY;
                spawnedActor.viewBounds = GameCanvas.actionEffectBounds;
                if (poolIndex == GameCanvas.playerSlot) {
                    spawnedActor.localY -= 2560;
                }
                spawnedActor.syncPosition(true);
            }
        } else if (effect == 0x80000008 || effect == 0x80000009) {
            GameCanvas.initEffectActor(poolIndex, effect);
            spawnedActor.drawLayer = GameCanvas.player.drawLayer;
            spawnedActor.setAction(18);
            spawnedActor.localX = localX;
            spawnedActor.localY = localY;
            spawnedActor.localY = (effect == 0x80000008) ? localY : localY;
            spawnedActor.syncPosition(true);
        } else if (effect == 0x80000020) {
            GameCanvas.initEffectActor(poolIndex, effect);
            spawnedActor.parent = this;
            spawnedActor.active = true;
            spawnedActor.localX = localX;
            spawnedActor.localY = localY - 512;
            spawnedActor.syncPosition(true);
        } else if (effect == 0x80000060) {
            GameCanvas.initEffectActor(poolIndex, effect);
            spawnedActor.parent = this;
            spawnedActor.actorType = 50;
            spawnedActor.setAction(15);
            spawnedActor.resetFrame(1002);
            spawnedActor.heading = (GameCanvas.random.nextInt() & 3);
            spawnedActor.state = 13;
            spawnedActor.initialized = true;
            spawnedActor.localX = localX;
            spawnedActor.localY = localY - 16896;
            spawnedActor.syncPosition(true);
        } else if (effect == 0x80000050) {
            GameCanvas.initEffectActor(poolIndex, effect);
            spawnedActor.parent = this;
            spawnedActor.actorType = 15;
            spawnedActor.setAction(4);
            spawnedActor.firePattern = firePattern;
            spawnedActor.burstCooldown = 2000;
            spawnedActor.drawLayer = config[5];
            spawnedActor.health = GameData.baseHealth[15] * GameData.healthScale[GameCanvas.difficulty] / 100;
            spawnedActor.attackMode = true;
            spawnedActor.localX = localX;
            spawnedActor.localY = localY;
            spawnedActor.syncPosition(true);
        } else if (effect == 0x80000030) {
            GameCanvas.initEffectActor(poolIndex, effect);
            spawnedActor.actorType = 25;
            spawnedActor.setAction(2);
            spawnedActor.localX = 30720;
            spawnedActor.localY = 69120;
            spawnedActor.syncPosition(true);
        } else if (effect == 0x80000070) {
            GameCanvas.initEffectActor(poolIndex, effect);
            spawnedActor.actorType = 41;
            spawnedActor.setAction(37);
            spawnedActor.localX = slotTable[0][1];
            spawnedActor.localY = slotTable[0][2];
            slotTable[0][0] = 1;
            spawnedActor.syncPosition(true);
            activeEnemies[0] = spawnedActor;
        }
        return GameCanvas.firstEffectSlot;
    }

    private void updateFiring(int effect, boolean all) {
        if (firePattern < 0) {
            return;
        }
        if (all) {
            int savedFrame = patternRow;
            patternRow = 0;
            while (patternRow < GameCanvas.effectPatterns[firePattern].length) {
                spawnEffect(effect);
                patternRow++;
            }
            // Every row fires once, and patternRow is restored afterwards.
            patternRow = savedFrame;
            return;
        }
        patternRow = attackCount % GameCanvas.effectPatterns[firePattern].length;
        byte delay = GameCanvas.effectPatterns[firePattern][patternRow][8];
        keepsVelocity = GameCanvas.effectPatterns[firePattern][0][9] != 0;
        // A negative timer while shootable fires at once. Row 0 entry 7 is the burst length; a
        // length of 1 or less goes straight to the cooldown.
        if (fireTimer < 0 && shootable) {
            spawnEffect(effect);
            if (GameCanvas.effectPatterns[firePattern][0][7] > 1) {
                fireTimer = delay;
                attackCount++;
            } else {
                fireTimer = burstCooldown;
                attackCount = 0;
                if (actorType == 41) {
                    if (poolIndex != GameCanvas.playerSlot) {
                        aiBurstDone = true;
                    }
                }
            }
            patternRow = attackCount % GameCanvas.effectPatterns[firePattern].length;
            delay = GameCanvas.effectPatterns[firePattern][patternRow][8];
        }
        while (fireTimer-- == 0) {
            spawnEffect(effect);
            shootable = true;
            attackCount++;
            if (attackCount >= GameCanvas.effectPatterns[firePattern][0][7]) {
                fireTimer = burstCooldown;
                attackCount = 0;
                velocityX = 0;
                velocityY = 0;
                if (actorType == 41) {
                    if (poolIndex != GameCanvas.playerSlot) {
                        aiBurstDone = true;
                    }
                }
            } else {
                fireTimer = delay;
                patternRow = attackCount % GameCanvas.effectPatterns[firePattern].length;
                delay = GameCanvas.effectPatterns[firePattern][patternRow][8];
            }
        }
    }


	// Moves the actor one step along its current path and returns the frame to show.
	private int stepPath(boolean followParent) {
		int nextFrame = this.action;
		int dx = 0;
		int dy = 0;
		this.pathDone = false;

		if (this.worldAnchored) {
			this.syncPosition(false);
		}
		// The post-decrement means a path step runs only once pathDelay is already 0 or less. The
		// delay keeps counting down below zero after that.
		if (this.pathId >= 0 && this.pathDelay-- <= 0) {
			if (this.pathId == 1000) {
				this.localX -= scrollDX;
				this.localY -= scrollDY;
				this.syncPosition(true);
				return 0;
			} else if (this.pathId >= 1001) {//straight flight, 1002 is the fast one
				if ((this.heading & 1) != 0)//+x
					this.localX += this.pathId == 1002 ? 2048 : 512;
				else
					this.localX -= this.pathId == 1002 ? 2048 : 512;
				if ((this.heading & 2) != 0)//+y
					this.localY += this.pathId == 1002 ? 2048 : 512;
				else
					this.localY -= this.pathId == 1002 ? 2048 : 512;
				//bounce off the screen edges a few times
				if (this.pathSegment < 5) {
					this.clampToBounds();
					if (touchedEdges > 0) {
						this.pathSegment++;
						if ((touchedEdges & 1) != 0)
							this.heading |= 1;
						else if ((touchedEdges & 4) != 0)
							this.heading &= 2;

						if ((touchedEdges & 2) != 0)
							this.heading |= 2;
						else if ((touchedEdges & 8) != 0)
							this.heading &= 1;
					}
				}
				this.syncPosition(true);
				return 0;
			}
			// Path records are two-level: pathOffsets[id] points back into pathOffsets at the
			// record's segment list, and each of those entries is a segment start in pathBytes. The
			// last record or segment runs to the end of its array.
			short pathStart = GameCanvas.pathOffsets[this.pathId];
			int segCount = this.pathId == GameCanvas.pathCount - 1 ? GameCanvas.pathOffsets.length - pathStart : GameCanvas.pathOffsets[this.pathId + 1] - pathStart;
			if (this.pathSegment < segCount) {
				short segStart = GameCanvas.pathOffsets[pathStart + this.pathSegment];
				int segLen = pathStart + this.pathSegment == GameCanvas.pathOffsets.length - 1 ? GameCanvas.pathBytes.length - segStart : GameCanvas.pathOffsets[pathStart + this.pathSegment + 1] - segStart;
				nextFrame = GameCanvas.pathBytes[segStart];
				int steps = (segLen - 1) / 3;
				int elapsed = 0;
				this.segmentTick++;
				this.pathTick++;
				int step;
				// segmentTick counts ticks inside the segment. This finds the first step whose running
				// duration reaches it. With durations 4 and 3, ticks 1-4 use step 1 and ticks 5-7
				// use step 2.
				for (step = 1; step <= steps; step++) {
					elapsed += GameCanvas.pathBytes[segStart + step * 3] & 255;
					if (this.segmentTick <= elapsed)
						break;
				}
				// The segment advances only when the cursor lands exactly on the end of the last
				// step. Then segmentTick restarts at 0 on the next segment.
				if (step == steps && this.segmentTick == elapsed) {
					this.segmentTick = 0;
					this.pathSegment++;
				}
				dx = GameCanvas.pathBytes[segStart + step * 3 - 2] << 8;
				dy = GameCanvas.pathBytes[segStart + step * 3 - 1] << 8;
				if (GameData.pathParam[this.actorType] > -1 && this.actorType != 23 && this.poolIndex != GameCanvas.playerSlot) {
					if ((this.config[GameData.pathParam[this.actorType] + 1] & 1) != 0 && this.actorType != 46)
						dx = -dx;
					if ((this.config[GameData.pathParam[this.actorType] + 1] & 2) != 0 && this.actorType != 46)
						dy = -dy;
				}
				// This adds the parent's movement since parentPrevX/Y were last stored, so those
				// must hold the parent's position before the first call.
				if (followParent) {
					dx += this.parent.localX - this.parentPrevX;
					dy += this.parent.localY - this.parentPrevY;
					this.parentPrevX = this.parent.localX;
					this.parentPrevY = this.parent.localY;
				}
				//steer toward the player while keeping the speed
				if ((this.actorType == 8 || this.actorType == 54 || this.actorType == 10 && nextFrame == 0) && this.config[10] > 0) {
					int speed = Math.abs(dx) + Math.abs(dy);
					int pull = this.config[10];
					int toX = GameCanvas.player.localX - this.localX;//distance
					int toY = GameCanvas.player.localY - this.localY;//distance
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
				this.localX += dx;
				this.localY += dy;
				// pathTick counts ticks over the whole path and never resets per segment. The
				// first trigger byte equal to it sets attackMode and clears the hit and velocity
				// state.
				short trigStart = GameCanvas.pathTriggerStarts[this.pathId];
				int trigCount = this.pathId == GameCanvas.pathCount - 1 ? GameCanvas.pathTriggerTicks.length - trigStart : GameCanvas.pathTriggerStarts[this.pathId + 1] - trigStart;
				for (int t = 0; t < trigCount; t++) {
					if (this.pathTick == (GameCanvas.pathTriggerTicks[trigStart + t] & 255)) {
						this.attackMode = true;
						this.fireTimer = -1;
						this.attackCount = 0;
						this.velocityX = 0;
						this.velocityY = 0;
						break;
					}
				}
			} else {
				// When the segments run out, pathDone stops pickFrame from choosing a facing frame
				// below.
				this.pathDone = true;
			}
		}
		this.syncPosition(true);

		if (this.actorType != 11 && this.poolIndex != GameCanvas.playerSlot && this.actorType != 41)
			this.updateFiring(2560, false);

		if (((this.actorType == 8 || this.actorType == 54) && nextFrame >= 7) || this.actorType == 24 && nextFrame == 6) {
			if ((this.actorType == 8 || this.actorType == 54) && dx >= 0 && (nextFrame == 8 || nextFrame == 11))
				nextFrame--;
			if ((this.actorType == 8 || this.actorType == 54) && dx < 0 && (nextFrame == 7 || nextFrame == 10))
				nextFrame++;
		} else if ((this.actorType == 8 || this.actorType == 54 || this.actorType == 24) && !this.pathDone && (dx != 0 || dy != 0))
			nextFrame = pickFrame(dx, dy, this.actorType != 8 && this.actorType != 54, this.actorType == 13 ? 1 : 0);
		else if (this.actorType == 10 && nextFrame == 0) {
			if ((nextFrame = pickFrame(dx, dy, false, 1)) != this.action && this.tick <= 0)
				this.tick = 5;
			this.tick--;
			if (this.tick > 0)
				nextFrame = this.action;
		}

		return nextFrame;
	}

	private void clearShotsAndDamageAll(int mode) {
		for (int i = GameCanvas.firstEffectSlot; i < GameCanvas.actors.length; i++)
			if ((GameCanvas.actors[i].effectCode & 0xff00) != 0)
				GameCanvas.actors[i].expired = true;
		// Filter 626 limits the damage to enabled, hittable, alive (or saved-health) actors at or
		// below the player's drawLayer.
		forEachMatch(626, 2, mode);
	}

	private void changeWeaponLevel(int mode) {
		// Losses clamp the level at 0 and always cost a life. spawnedActor must exist whenever a
		// level is lost. It is launched on fast-flight path 1001 in a random diagonal.
		if (mode < 0) {
			if (weaponLevel > 0) {
				weaponLevel += mode;
				if (weaponLevel < 0)
					weaponLevel = 0;
				GameCanvas.player.spawnEffect(150994944);
				spawnedActor.resetFrame(1001);
				spawnedActor.heading = GameCanvas.random.nextInt() & 3;
			}
			GameCanvas.livesLeft--;
		} else if (mode > 0) {
			if (weaponLevel < 3) {
				weaponLevel++;
				GameCanvas.player.spawnEffect(2097152);
			} else {
				this.recordStat(2);
				GameCanvas.player.spawnEffect(2162688);
			}
		}
		GameCanvas.player.firePattern = GameData.weaponPatterns[GameCanvas.planeIndex][weaponLevel];
	}

	private static boolean boxesOverlap(int a, int b) {
		if (GameCanvas.actors[a].localX + GameCanvas.actors[a].hitbox[0] > GameCanvas.actors[b].localX + GameCanvas.actors[b].hitbox[2])
			return false;
		if (GameCanvas.actors[a].localX + GameCanvas.actors[a].hitbox[2] < GameCanvas.actors[b].localX + GameCanvas.actors[b].hitbox[0])
			return false;
		if (GameCanvas.actors[a].localY + GameCanvas.actors[a].hitbox[1] > GameCanvas.actors[b].localY + GameCanvas.actors[b].hitbox[3])
			return false;
		if (GameCanvas.actors[a].localY + GameCanvas.actors[a].hitbox[3] < GameCanvas.actors[b].localY + GameCanvas.actors[b].hitbox[1])
			return false;
		return true;
	}

	final void updateDrawRect() {
		if (hitbox == null) {
			hitbox = new int[4];
		}
		// Bounds refresh only while animTick is non-negative. Otherwise the previous hitbox
		// stays.
		if (this.animTick >= 0)
			GameCanvas.layers[this.actorType].fillModuleRect(hitbox, this.action, this.animStep, 0, 0, this.direction, 0, 0);
	}

	// Picks a frame for the given movement; mirrored frames set the flip bit of direction.
	private int pickFrame(int dx, int dy, boolean isEnemy, int offset) {
		int fIndex = 0;
		int absDx = Math.abs(dx);
		int absDy = Math.abs(dy);
		heading = 0;
		if (dx > 0)
			heading |= 1;
		if (dy > 0)
			heading |= 2;
		if (isEnemy) {
			if (absDx > 2 * absDy)
				heading |= 4;
			else if (absDy > 2 * absDx)
				heading |= 8;
		} else if (absDy > 4 * absDx)
			heading |= 0x10;
		else if (absDx > 4 * absDy)
			heading |= 0x80;
		else if (absDx > absDy)
			heading |= 0x40;
		else
			heading |= 0x20;
		switch (heading) {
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
		heading = fIndex;
		if (isEnemy && fIndex > 4) {
			fIndex = 8 - fIndex;
			direction |= 1;
		} else if (!isEnemy && fIndex > 6) {
			fIndex = 12 - fIndex;
			direction |= 1;
		}
		return fIndex + offset;
	}

	public static boolean isKeyDown(int mode) {
		return ((GameCanvas.keysHeld & mode) != 0);
	}

	public final int applyInput(boolean protect) {
		int index = 0;
		int leftKeys = 37380;
		int rightKeys = 149512;
		if (isKeyDown(3585)) {
			if (isKeyDown(1025)) {
				this.localY -= GameData.stepSizes[GameCanvas.planeIndex];
				index = 13;
			} else
				this.localY -= GameData.stepSizes[GameCanvas.planeIndex] * 7 / 10;
		} else if (isKeyDown(229378)) {
			if (isKeyDown(65538))
				this.localY += GameData.stepSizes[GameCanvas.planeIndex];
			else
				this.localY += GameData.stepSizes[GameCanvas.planeIndex] * 7 / 10;
		}
		if (isKeyDown(leftKeys)) {
			index = 1;
			if (GameCanvas.keyHoldFrames >= 7)
				index = 3;
			if (isKeyDown(4100))
				this.localX -= GameData.stepSizes[GameCanvas.planeIndex];
			else
				this.localX -= GameData.stepSizes[GameCanvas.planeIndex] * 7 / 10;
		} else if (isKeyDown(rightKeys)) {
			index = 2;
			if (GameCanvas.keyHoldFrames >= 7)
				index = 4;
			if (isKeyDown(16392))
				this.localX += GameData.stepSizes[GameCanvas.planeIndex];
			else
				this.localX += GameData.stepSizes[GameCanvas.planeIndex] * 7 / 10;
		}
		if (isKeyDown(512))
			index = 14;
		else if (isKeyDown(2048))
			index = 15;
		return index;
	}

	// Pushes the actor back inside the play field; touchedEdges records the edges touched.
	private void clampToBounds() {
		touchedEdges = 0;
		int overshootX = 0;
		int overshootY = 0;
		if (this.localX + hitbox[2] > 61440) {
			touchedEdges |= 4;
			overshootX = this.localX + hitbox[2] - 61440 + 1;
		} else if (this.localX + hitbox[0] < 0) {
			touchedEdges |= 1;
			overshootX = this.localX + hitbox[0];
		}
		if (this.localY + hitbox[3] + 6400 > 81920) {
			touchedEdges |= 8;
			overshootY = this.localY + hitbox[3] + 6400 - (81920) + 1;
		} else if (this.localY + hitbox[1] < 0) {
			touchedEdges |= 2;
			overshootY = this.localY + hitbox[1];
		}
		this.localX -= overshootX;
		this.localY -= overshootY;
		syncPosition(true);
	}

	private boolean isBlocked(int x, int y, int mode) {
		boolean blocked = false;
		if (mode != 0) {//range mode
			if (GameCanvas.isSolidTile(x - 2048, y)) {
				if (mode == 1)
					this.heading |= 1;
				blocked = true;
			} else if (GameCanvas.isSolidTile(x + 2048, y)) {
				if (mode == 1)
					this.heading &= 2;
				blocked = true;
			}
			if (GameCanvas.isSolidTile(x, y - 2048)) {
				if (mode == 1)
					this.heading |= 2;
				blocked = true;
			} else if (GameCanvas.isSolidTile(x, y + 2048)) {
				if (mode == 1)
					this.heading &= 1;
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
		while (++next <= 15) {//try right, then left, moving further out
			int testX;
			if ((testX = this.posX + (next << 12)) < GameCanvas.mapWidthFixed && !isBlocked(testX, this.posY, mode)) {
				this.posX = testX;
				syncPosition(false);
				return;
			} else if ((testX = this.posX - (next << 12)) > 0 && !isBlocked(testX, this.posY, mode)) {
				this.posX = testX;
				syncPosition(false);
				break;
			}
		}
	}

	private void updateHitFlash() {
		if (this.hitFlash) {
			this.hitFlash = false;
		} else {
			// A hit (wasHit) becomes one hitFlash frame. The next call clears hitFlash.
			if (this.wasHit) {
				this.hitFlash = true;
				this.wasHit = false;
			}
		}
	}

	private int aimAtTarget(int speed, int target) {
		int dx;
		int dy;
		dx = GameCanvas.actors[target].localX - this.localX;
		dy = GameCanvas.actors[target].localY - this.localY;
		// The distance is Manhattan, so |velocityX|+|velocityY| is roughly speed. A target at the
		// same point gets a straight +y velocity.
		int distance = Math.abs(dx) + Math.abs(dy);
		if (distance != 0) {
			this.velocityX = speed * dx / distance;
			this.velocityY = speed * dy / distance;
		} else {
			this.velocityX = 0;
			this.velocityY = speed;
		}
		return distance;
	}

	private static void resetSessionState() {
		frameCounter = 0;
		phase = 0;
		leftPartIntact = true;
		rightPartIntact = true;
		bodyIntact = true;
		seqCIntact = true;
		seqDIntact = true;
		atHomeX = true;
		atHomeY = true;
		diveBaseY = 0;
		seqAState = -1;
		seqBState = -1;
		seqCState = -1;
		seqDState = -1;
		countdown = 31;
		dodging = false;
		aligned = false;
		dirSign = -1;
	}

	public static void resetMissionState() {
		routeLooping = false;
		routeJumped = false;
		cleared = false;
		spotX = 0;
		spotY = 0;
		noAutoFire = false;
		resetSessionState();
		manualBurst = false;
		powerUpOwed = false;
		// weaponLevel is not reset here, so the player's firePattern follows the level that is kept.
		GameCanvas.player.firePattern = GameData.weaponPatterns[GameCanvas.planeIndex][weaponLevel];
		GameCanvas.player.burstCooldown = GameData.weaponCooldown[GameCanvas.planeIndex];
		shotKindBase = 1 + (GameCanvas.planeIndex << 2);
		GameCanvas.player.fireTimer = 0;
		GameCanvas.player.attackCount = 0;
		shieldTimer = 0;
		strikeGauge = 300;
		alternate = true;
		wingOffsetLeft = 0;
		wingOffsetRight = 0;
		trailActive = false;
		trailRecords = 0;
		trailStep = 0;
		corePalette = 0;
		cachedActor = null;
		spawnedActor = null;
		aiMode = 4;
		linkedId = 0;
		beamActive = false;
		explosionCount = 0;
		GameCanvas.enemyTotal = 0;
		GameCanvas.killCount = 0;
		attackDone = false;
		releaseRoute();
		GameCanvas.campaignScore = 0;
		GameCanvas.missionPoints = 0;
		GameCanvas.itemCount = 0;
		GameCanvas.medalCount = 0;
		GameCanvas.tallyLives = 0;
		GameCanvas.specialCharge = 0;
		GameCanvas.missionGrade = 0;
	}

	// Cheap distance estimate from (x2, y2) to the target point.
	private int approxDistance(int targetX, int targetY) {
		int dx = targetX - posX;
		int dy = targetY - posY;
		if (dx < 0)
			dx = -dx;
		if (dy < 0)
			dy = -dy;
		if (dy >= dx) {
			if (dy == 0)
				return 0;
			return dy + (dx * dx * 110 / dy >> 8);
		} else {
			if (dx == 0)
				return 0;
			return dx + (dy * dy * 110 / dx >> 8);
		}
	}

	private void setVelocityToward(int targetX, int targetY) {
		int dy = targetY - posY;
		int dx = targetX - posX;
		int distance = approxDistance(targetX, targetY);
		if (distance == 0) {
			scrollDX = scrollDY = 0;
			return;
		}
		// A target within baseSpeed is reached in one step. A farther target is approached at
		// baseSpeed. velocityJustSet is set only when there is movement.
		if (distance <= baseSpeed) {
			scrollDX = dx;
			scrollDY = dy;
		} else {
			scrollDX = dx * baseSpeed / distance;
			scrollDY = dy * baseSpeed / distance;
		}
		velocityJustSet = true;
	}

	// Applies the action bits to every active actor that passes the filter bits.
	private void forEachMatch(int filter, int action, int damage) {
		int from = GameCanvas.fixedSlotCount;
		// Filter bit 1 widens the scan end from activeCount to nonEffectCount. cachedActor is left
		// pointing at the last actor visited.
		int to = (filter & 1) != 0 ? GameCanvas.nonEffectCount : GameCanvas.activeCount;
		for (int i = from; i < to; i++) {
			cachedActor = GameCanvas.actors[GameCanvas.activeIndexList[i]];
			if ((filter & 4) != 0 && cachedActor.drawLayer != drawLayer)
				continue;
			if ((filter & 8) != 0 && cachedActor.drawLayer != GameCanvas.player.drawLayer)
				continue;
			if ((filter & 16) != 0 && cachedActor.drawLayer > GameCanvas.player.drawLayer)
				continue;
			if ((filter & 32) != 0 && cachedActor.health <= 0 && cachedActor.savedHealth <= 0) {
				continue;
			}
			if ((filter & 64) != 0 && !cachedActor.shootable && !(poolIndex == GameCanvas.playerSlot && (cachedActor.actorType == 8 || cachedActor.actorType == 54)))
				continue;
			if ((filter & 256) != 0 && cachedActor.poolIndex == poolIndex)
				continue;
			if ((filter & 512) != 0 && !cachedActor.seenOnScreen)
				continue;
			if ((filter & 128) != 0 && !boxesOverlap(poolIndex, GameCanvas.activeIndexList[i])) {
				continue;
			}
			if ((filter & 1024) != 0) {
				boolean ahead = cachedActor.localY < localY - 5120;
				boolean nearRight = cachedActor.localX - this.localX < 15360;
				boolean nearLeft = cachedActor.localX - this.localX > -15360;
				if (!(ahead && nearRight && nearLeft)) {
					continue;
				}
			}
			if ((action & 2) != 0) {
				cachedActor.takeDamage(damage);
			}
			if ((action & 4) != 0 && !wasHit) {
				if (shieldTimer == 0) {
					takeDamage(40);
					changeWeaponLevel(-2);
				} else if (shieldTimer == 100)
					for (int k = GameCanvas.firstEffectSlot; k < GameCanvas.actors.length; k++)
						if (GameCanvas.actors[k].effectCode == 21) {
							GameCanvas.actors[k].expired = true;
							shieldTimer = 10;
							return;
						}
			}
			if ((action & 8) != 0)
				attackMode = true;
			if ((action & 16) != 0) {
				parent = cachedActor;
				return;
			}
			if ((action & 64) != 0)
				wasHit = true;
		}
	}
}
