/**
 * Per-actor state built from a level record, plus static tables and game-wide state that every
 * actor reads and writes.
 */
public final class Actor
{
    // ======================= FIELDS =======================
    private static int[] bankAddrsA = { 2752512, 2818048, 2883584, 2949120, 3014656 };
    private static int[] bankAddrsB = { 3080192, 3145728, 3211264, 3276800, 3342336 };
    private static int[] pulseFrames = { 131072, 196608, 262144, 327680 };
    private static int[][] gridPositions = { { 15360, 12800 }, { 15360, 38400 }, { 15360, 64000 }, { 46080, 12800 },
            { 46080, 38400 }, { 46080, 64000 } };
    public int frameIndex2;
    public int direction;
    public int action = -1;
    private int animStep;
    private int animTick;
    private boolean active4 = true;
    public boolean animFinished;
    public boolean active;
    public boolean blocking;
    public boolean bonusFlag;
    public boolean marked;
    public boolean moving;
    public int slot;
    public int ownerId;
    /**
     * Positions are fixed point with 8 fractional bits; load shifts the stored whole units left by
     * 8, so 100 becomes 25600.
     */
    public int posX;
    public int posY;
    public int localX;
    public int localY;
    public int[] frameSequence;
    public int[] hitbox = new int[4];
    public int[] config;
    public Actor parent;
    public boolean active2;
    public boolean dead2;
    public boolean attacking;
    public boolean initialized;
    public boolean active3;
    public boolean hidden;
    public boolean braking;
    public boolean animating;
    public boolean facingLeft;
    public int animIndex3 = -1;
    public int lastTargetId = -1;
    public int health;
    public int animFrame = -1;
    public int actionIndex = -1;
    public int offsetX;
    public int hitTimer;
    public int tick;
    private int lastX;
    private int lastY;
    public int stateExtra;
    private int baseIndex;
    private int cooldown2;
    public int state;
    public static int frameCounter2;
    public static int keyState;
    public static int cameraX2;
    public static int coins;
    public static boolean paused;
    public static int cameraX;
    public static int scrollY;
    public static int cameraY;
    public static int levelTimer;
    private static boolean deathPending;
    private static int cooldown3;
    public static int cooldown;
    private static int spawnCount;
    private static int spawnDelay;
    public static Actor cachedActor;
    private static boolean bossSpawned;
    private static int bossTimer;
    public static boolean attackOn = false;
    public static int score;
    private static int spawnTimer;
    private static int[] frameSizes = new int[4];
    private static boolean musicPlaying = false;
    private static int phaseLength;
    private static int fadeDirection = 4;
    private static int pendingIndex = -1;
    private static int accelStep = 1537;
    private static int accelY = 1025;
    private static int targetX;
    private static int targetY;
    private static boolean finishing;
    private static int soundVolume;
    private static int brightness;
    private static boolean nab;
    private static boolean chargeFlag = false;
    private static boolean dialogOpen = false;
    private static boolean doorOpen = false;
    private static int[][] slotTable = new int[5][3];
    private static int queueA = 0;
    private static int counter = 0;
    private static int fireAnim = 0;
    private static boolean forceFire = false;
    public static Actor[] activeEnemies = new Actor[5];
    public static Actor[] activeActors = new Actor[5];
    private static boolean bossActive = false;
    public static Actor[] carriers = new Actor[2];
    private boolean bumped = false;
    private boolean done = false;
    private static boolean debugOn;
    private static boolean armed;
    public static boolean fastMode;
    private static boolean cleared;
    private static int anchorX2;
    private static int anchorY;
    private static int baseSpeed;
    private static int anchorOffset;
    private static boolean blocked;
    private static int fadeStep;
    private static int fadeTarget;
    public static boolean bgmEnabled = false;
    private static byte[] byteBuffer;
    private static int routeIndex;
    private static int routeDelay;
    private static boolean[] flags;
    private static boolean[] routeStarted;
    private static int[] routeLastFrame;
    static boolean routeFinished;
    private static int frameCounter;
    private static int phase;
    private static boolean canResume = true;
    private static boolean canSave = true;
    private static boolean canContinue = true;
    private static boolean canRestart = true;
    private static boolean canSkip = true;
    private static boolean atHomeX = true;
    private static boolean atHomeY = true;
    private static int lastLimit = 0;
    private static int lastLevel = -1;
    private static int lastStage2 = -1;
    private static int countdown = 30;
    private static int hiScoreRow = -1;
    private static int hiScoreCol = -1;
    private static boolean alternate = true;
    private static boolean pendingReset = false;
    private static int comboCount = 0;
    private static int comboTimer = 0;
    private static boolean bonusActive = false;
    private static boolean aligned = false;
    private static int hitCount = 0;
    private static int missCount = 0;
    private static int dirSign = -1;
    private static int lastInput = 0;
    private static int repeatCount = 0;
    private static int minPos;
    private static int colOffset;
    private static int chargeCount;
    static int stage = -1;
    static int lastStage = -1;
    private static int frameRate;
    private static int frameBudget;
    static boolean resumeFlag = false;
    private static int bgmTrack;
    private static int[] colorTable;
    private static int patternIndex;
    private static int[] spriteSlots = new int[9];
    private static int[] spriteOrder = new int[9];
    /**
     * burstX and burstY pair up by index.
     */
    private static int[] burstX = { 10240, 30720, 51200 };
    private static int[] burstY = { 13653, 40959, 68265 };
    /**
     * All six orderings of 0, 1 and 2, one per row.
     */
    private static int[][] permutations = { { 0, 1, 2 }, { 0, 2, 1 }, { 1, 0, 2 }, { 1, 2, 0 }, { 2, 0, 1 }, { 2, 1, 0 } };
    private int savedHealth = -1;
    private static boolean spriteEnabled = false;
    private static byte[] frameListB;
    private static byte[] activeAnims;
    private static byte[] byteTable;
    private static byte[] byteBufferA;
    private static byte[] byteBufferB;
    public static int currentFrameSeq;
    static int lastFrameSeq;
    static boolean bossMode;
    private static int idleAnim;
    private static int phaseAnimB;
    private static int jumpAnim;
    private static int attackAnim;
    private static int hurtAnim;
    private static int deathAnim;
    private static int phaseEnd;
    private static byte[] animTableG;
    private static byte[] animTableH;
    private static byte[] animData;
    private static byte[] animTableJ;
    private static int currentAnim;
    private static int pendingState;
    private static int defaultState;
    private static int blinkTimer;
    private static int prevMode;
    private static int modeTimer;
    private static int recoilY;
    public static int bonusIdA;
    public static int bonusIdB;
    public static boolean bonusAReady;
    public static boolean bonusBReady;
    public static int focusIndex;
    public static int focusSub;
    public static int comboStep;
    private static boolean chargeReady;
    private static int chargeProgress;
    private static int chargeStep;
    private static int[] slotA;
    private static int[] slotB;
    private int animIndex2;
    private int baseDamage;
    private static byte[] animTableK;
    private static byte[] animTableL;
    private static byte[] animTableM;
    private static byte[] animTableN;
    private static byte[] animTableO;
    private static int aimX2;
    private static int aimY2;
    private static int[] childOffsetX;
    private static int[] childOffsetY;
    int animState;
    public static Actor focusActor;
    int actionTimer = -1;
    int attackCount;
    int attackEnd;
    private boolean keepsVelocity;
    int knockX;
    int frameCursor;
    private int bounceDir;
    private int carrySprite;
    private int ammo;
    private boolean chasing;
    private int bulletCount;
    private int cursorY;
    private static int gearLevel;
    private static boolean bonusLocked;
    private static boolean fallFrame;
    Actor[] children;


    static
    {
        int[] timings = { 30, 30, 100, 50 };
        frameListB = new byte[] { 1, 7, 15, 23, 29 };
        activeAnims = new byte[] { 3, 10, 17, 25, 31 };
        byteTable = new byte[] { 0, 6, 12, 19, 27 };
        byte[] unusedFrames = { 1, 7, 15, 22, 28 };
        byteBufferA = new byte[] { 1, 7, 15, 24, 30 };
        byteBufferB = new byte[] { 4, 11, 18, 26, 32 };
        currentFrameSeq = 0;
        lastFrameSeq = -1;
        bossMode = false;
        animTableG = new byte[] { 0, 5, 9, 13, 17 };
        animTableH = new byte[] { 1, 6, 10, 14, 18 };
        animData = new byte[] { 2, 7, 11, 15, 19 };
        animTableJ = new byte[] { 4, 8, 12, 16, 20 };
        currentAnim = -1;
        pendingState = 0;
        defaultState = 0;
        blinkTimer = 0;
        prevMode = 0;
        modeTimer = 0;
        recoilY = 0;
        bonusIdA = 0;
        bonusIdB = 0;
        bonusAReady = false;
        bonusBReady = false;
        focusIndex = -1;
        focusSub = -1;
        comboStep = 0;
        slotA = new int[6];
        slotB = new int[6];
        animTableK = new byte[] { 1, 11, 6, 16 };
        animTableL = new byte[] { 3, 13, 8, 18 };
        animTableM = new byte[] { 2, 12, 7, 17 };
        animTableN = new byte[] { 0, 10, 5, 15 };
        animTableO = new byte[] { 4, 14, 9, 19 };
        // childOffsetX and childOffsetY pair up by index; each pair moves along one axis only, by
        // the same distance.
        childOffsetX = new int[] { 11520, 0, -11520, 0 };
        childOffsetY = new int[] { 0, 11520, 0, -11520 };
        bonusLocked = false;
    }

    // ======================= MEMBERS =====================

    // Reads the actor record for the given slot from the level data.
    public final void load(final int n, final byte[] array) {
        final int n2;
        // Record layout from the offset: +1 type, +2 action (unsigned), +3 flag bits, +4 config
        // count, +5 and +7 position shorts, +9 four frame shorts, +17 config pairs.
        this.frameIndex2 = array[(n2 = GameCanvas.animOffsets[n]) + 1];
        this.slot = n;
        this.direction = array[n2 + 3];
        final boolean facingLeft = (this.direction & 0x1) != 0x0;
        this.active = (this.direction & 0x4) != 0x0;
        this.blocking = (this.direction & 0x8) != 0x0;
        this.bonusFlag = (this.direction & 0x10) != 0x0;
        this.marked = (this.direction & 0x20) != 0x0;
        this.moving = (this.direction & 0x40) != 0x0;
        // Only bit 0 of the flag byte stays in direction; the other bits now live in the boolean
        // fields.
        this.direction = 0;
        if (facingLeft) {
            this.direction |= 0x1;
        }
        // setAction does nothing when the action is unchanged, so it is cleared first to force the
        // frames to reload.
        this.action = -1;
        this.setAction(array[n2 + 2] & 0xFF);
        this.posX = GameCanvas.readShort(array, n2 + 5) << 8;
        this.posY = GameCanvas.readShort(array, n2 + 7) << 8;
        if (this.frameSequence == null) {
            this.frameSequence = new int[4];
        }
        for (int i = 0; i < 4; ++i) {
            this.frameSequence[i] = GameCanvas.readShortAt(array, n2 + 9 + (i << 1));
        }
        final byte n4;
        // When the count is 0, config keeps the array it already had.
        if ((n4 = array[n2 + 4]) > 0) {
            final byte[] array2 = new byte[n4 << 1];
            System.arraycopy(array, n2 + 17, array2, 0, array2.length);
            this.config = new int[n4];
            for (int j = 0; j < this.config.length; ++j) {
                // High byte is signed and low byte unsigned, giving -32768..32767; bytes 0xFF 0xFE
                // give -2.
                this.config[j] = array2[j << 1] << 8 | (array2[(j << 1) + 1] & 0xFF);
            }
        }
        this.lastTargetId = -1;
        if (ActorTypes.targetParam[this.frameIndex2] > -1) {
            this.lastTargetId = this.config[ActorTypes.targetParam[this.frameIndex2]];
            if (this.lastTargetId != -1) {
                // -1 stays as the "no target" marker; other negatives become unsigned, so -2
                // becomes 65534.
                this.lastTargetId &= 0xFFFF;
            }
        }
        // The test is > 0, so a type whose level parameter sits at index 0 gets no level bonus.
        if (ActorTypes.levelParam[this.frameIndex2] > 0) {
            this.config[ActorTypes.levelParam[this.frameIndex2]] += ActorTypes.levelBonus[GameCanvas.levelIndex];
        }
        // Loaded actors start at base index 0 with no parent; cloneSprite sets both for copies.
        this.baseIndex = 0;
        this.parent = null;
        this.initState();
    }

    /**
     * Resets runtime state from the type tables and config. It is also called on clones, so it
     * must not change config.
     */
    private void initState() {
        this.active4 = true;
        this.animIndex3 = -1;
        if (ActorTypes.animParam[this.frameIndex2] > -1) {
            this.animIndex3 = this.config[ActorTypes.animParam[this.frameIndex2]];
        }
        this.actionIndex = -1;
        if (ActorTypes.frameParam[this.frameIndex2] > -1) {
            this.actionIndex = this.config[ActorTypes.frameParam[this.frameIndex2]];
            if (this.actionIndex != -1) {
                // Keeps only the low byte unless the value is the -1 marker. resetFrame is called
                // even with -1.
                this.actionIndex &= 0xFF;
            }
            this.resetFrame(this.actionIndex);
        }
        this.animFrame = -1;
        if (ActorTypes.spriteParam[this.frameIndex2] > -1) {
            this.animFrame = this.config[ActorTypes.spriteParam[this.frameIndex2]];
            if (this.animFrame != -1) {

                this.animFrame &= 0xFFFF;
            }
        }
        this.actionTimer = -1;
        this.attackCount = 0;
        this.attackEnd = 0;
        this.keepsVelocity = false;
        this.knockX = 0;
        this.frameCursor = 0;
        this.cooldown2 = 0;
        if (ActorTypes.speedParam[this.frameIndex2] > -1) {
            // Two consecutive config entries, shifted left by 9, so 3 becomes 1536.
            this.offsetX = this.config[ActorTypes.speedParam[this.frameIndex2]] << 9;
            this.hitTimer = this.config[ActorTypes.speedParam[this.frameIndex2] + 1] << 9;
        }
        this.health = ActorTypes.baseHealth[this.frameIndex2];
        final Actor actor = this;
        this.dead2 = false;
        this.active2 = false;
        this.initialized = false;
        this.tick = 0;
        this.animating = true;
        this.active3 = true;
        this.hidden = false;
        this.attacking = false;
        this.braking = false;
        this.state = -1;
        // 1 when the health scale for special actors applies
        int n = 0;
        switch (this.frameIndex2) {
            case 0: {
                cameraY = this.config[0];
                break;
            }
            case 8:
            case 54: {
                this.animating = false;
                this.cooldown2 = 100;
                break;
            }
            case 9: {
                if (this.action == 17) {
                    this.animState = -2147483644;
                    break;
                }
                break;
            }
            case 34: {
                this.animating = false;
                this.cooldown2 = 50;
                this.actionTimer = 0;
                this.health = this.config[1] & 0xFFFF;
                n = 1;
                break;
            }
            case 33:
            case 23:
            case 46: {
                this.animating = false;
                if (this.frameIndex2 == 46 && this.config[2] == 4) {
                    this.animating = true;
                    this.health = 350;
                    this.state = -1;
                    break;
                }
                break;
            }
            case 35: {
                this.cooldown2 = 70;
                this.actionTimer = 30;
                if (this.action == 4) {
                    // Doubled before the level scale, so the scale applies to the doubled value.
                    actor.health <<= 1;
                    break;
                }
                break;
            }
            case 44: {
                this.cooldown2 = 45;
                break;
            }
            case 18: {
                this.lastX = this.posX;
                this.cooldown2 = 50;
                this.health = this.config[13] & 0xFFFF;
                break;
            }
            case 10: {
                this.cooldown2 = 200;
                break;
            }
            case 11: {
                this.cooldown2 = 20;
                break;
            }
            case 13: {
                this.syncPosition(false);
                break;
            }
            case 17: {
                this.cooldown2 = 50;
                break;
            }
            case 41: {
                this.animFrame = 46;
                this.actionTimer = 0;
                this.cooldown2 = 30;
                n = 1;
                if (this.ownerId != GameCanvas.hitCount) {
                    // Taken before the health scaling below, so it holds the unscaled base health.
                    this.savedHealth = this.health;
                    break;
                }
                break;
            }
            case 50: {
                this.animFrame = 62;
                actor.health <<= 1;
                n = 1;
                break;
            }
            case 21: {
                this.actionTimer = 10;
                this.cooldown2 = 35;
                break;
            }
            case 22: {
                this.actionTimer = 0;
                this.health = this.config[5] & 0xFFFF;
                n = 1;
                if (this.action != 7) {
                    this.cooldown2 = 25;
                    break;
                }
                this.cooldown2 = 50;
                break;
            }
            case 28: {
                // Puts the action in the top byte of animState.
                this.animState = this.action << 24;
                this.animIndex3 = 6;
                break;
            }
            case 32: {
                this.cooldown2 = 45;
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
                this.cooldown2 = 400;
                break;
            }
            case 47: {
                this.actionTimer = (this.config[2] & 0xFF);
                this.cooldown2 = (this.config[7] & 0xFF);
                actor.health = (this.config[6] & 0xFFFF);
                n = 1;
                break;
            }
            default:
                break;
        }
        // Scales every case's cooldown by a percentage of the level, truncating; 50 at 80 gives
        // 40. Types that set none stay 0.
        this.cooldown2 = this.cooldown2 * ActorTypes.cooldownScale[GameCanvas.levelIndex] / 100;
        if (ActorTypes.countFlags[this.frameIndex2] > 0 && GameCanvas.activeSprite == null) {
            // Counted only when no sprite is active.
            ++GameCanvas.maxValue;
        }
        // Health of 0 or 1 is never scaled, so one-hit actors stay one-hit. Otherwise 350 at 120
        // gives 420.
        if (actor.health > 1) {
            actor.health = actor.health * ((n == 1) ? ActorTypes.specialHealthScale[GameCanvas.levelIndex] : ActorTypes.healthScale[GameCanvas.levelIndex]) / 100;
        }

    }

    // Copies this actor's setup into the pooled actor at the given index.
    public final Actor cloneSprite(final int n) {
        (cachedActor = GameCanvas.actorPool[n]).frameIndex2 = this.frameIndex2;
        cachedActor.slot = this.slot;
        cachedActor.parent = this;
        // Copies have no target, whatever the source had.
        cachedActor.lastTargetId = -1;
        cachedActor.direction = this.direction;
        cachedActor.active = this.active;
        cachedActor.blocking = this.blocking;
        cachedActor.bonusFlag = this.bonusFlag;
        cachedActor.marked = this.marked;
        cachedActor.moving = this.moving;
        // Cleared so that setAction reloads frames for the copied action.
        cachedActor.action = -1;
        cachedActor.setAction(this.action);
        System.arraycopy(this.frameSequence, 0, cachedActor.frameSequence, 0, 4);
        // A fresh array, so later changes to the copy's config do not reach the parent. The level
        // bonus is already in the copied values and is not added again.
        cachedActor.config = new int[this.config.length];
        System.arraycopy(this.config, 0, cachedActor.config, 0, this.config.length);
        // The offset comes from the entry three after the level parameter, so the type needs a
        // level parameter and a config long enough to reach it.
        cachedActor.baseIndex = this.baseIndex + this.config[ActorTypes.levelParam[cachedActor.frameIndex2] + 3];
        cachedActor.initState();
        return cachedActor;
    }

    // true: position from the view-relative offset; false: offset from the position
    public final void syncPosition(final boolean b) {
        if (b) {
            // The low 8 bits of the view position are cleared, so offsets are taken from the
            // whole-unit view position; 0x1234 becomes 0x1200. Both directions use the same base,
            // so a round trip gives back posX exactly.
            this.posX = (GameCanvas.viewX >> 8 << 8) + this.localX;
            this.posY = (GameCanvas.viewY >> 8 << 8) + this.localY;
            return;
        }
        this.localX = this.posX - (GameCanvas.viewX >> 8 << 8);
        this.localY = this.posY - (GameCanvas.viewY >> 8 << 8);
    }

    /**
     * Types with no action frames only store the number. For the others, a new action restarts the
     * animation and reloads frames; repeating the current action changes nothing.
     */
    public final void setAction(final int action) {
        if (GameCanvas.actionFrames[this.frameIndex2] == null) {
            this.action = action;
            return;
        }
        if (this.frameIndex2 == 41 && this.ownerId != GameCanvas.hitCount) {
            // This checks the current action, before the new one is stored below: animating is
            // true only when it is 35 or 16..20.
            if (this.action != 35 && (this.action < 16 || this.action > 20)) {
                this.animating = false;
            } else {
                this.animating = true;
            }
        }
        if (action != this.action) {
            this.action = action;
            this.animStep = 0;
            this.animTick = 0;
            this.animFinished = false;
            try {
                this.loadActionFrames();
                return;
            } catch (Exception e) {
                // A load failure is swallowed after a 1x1 black fill at the top-left. The new
                // action stays set with step 0.
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, 1, 1);
                return;
            }
        }
    }
}
