import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.sensor.DataListener;

public final class GameCanvas extends Canvas implements Runnable, DataListener {
    private static short[] lookupShorts;
    public static Graphics screenGraphics;
    private static Sprite activeLayer;
    public static long frameCounter;
    public static int[] activeIndexList;
    public static Actor[] actors;
    private static int firstActiveSlot;
    private static int bombCount;
    public static int enemyCount;
    public static int gameMode;
    public static int hitCount;
    public static int firstActor;
    public static int ammo;
    public static int enemySlot;
    public static int jumpCount;
    public static Actor player;
    public static int cameraX2;
    public static int animTick2;
    private static String[] labelTexts;
    public static Sprite[] layers = new Sprite[63];
    private static boolean isPaused;
    public static int levelIndex;
    // bit set of the entity types found in the level
    private static long frameBudget;
    static int charIndex;
    // entity types that share a single bit in frameBudget
    private static byte[] keyCodes = {5, 6, 58, 7, 41};
    private static byte[] flagBytes;
    static int[] animOffsets;
    private static int entityCount;
    private static int frameCount;
    public static byte[] entityFlags;
    private static int[] boundsBuffer;
    private static byte[] activeFlags;
    public static Actor activeSprite;
    public static byte[][] blobTable;
    private static int blobCount;
    static Actor cameraEntity;
    public static int[] chainPositions;
    public static int[] chainParams;
    private static int[] defaultOffsets;
    // offsets of the records and of their entries in dataBlob
    static short[] pitchTable;
    // entry data
    static byte[] dataBlob;
    // offset of each record's header bytes in dictBytes
    static short[] offsetTable;
    // header bytes of all records
    static byte[] dictBytes;
    static int recordCount;
    public static int currentSlot;

        /**
         * Positions are fixed point with 8 fraction bits, and frameSequence holds left, top, right
         * and bottom offsets in whole units. The view spans 240 by 320 units from (cameraX2,
         * animTick2), since 61440 >> 8 = 240 and 81920 >> 8 = 320. Returns false when the box lies
         * fully outside the view.
         */
        public static boolean updateVisibility(final Actor actor) {
            if (actor.frameIndex2 == 23 && actor.config[2] != -1) {
                if (GameCanvas.animTick2 > actor.posY + (GameData.yOffsets[actor.config[2]] << 8)) {
                    return false;
                }
            }
            else if (GameCanvas.animTick2 > actor.posY + (actor.frameSequence[3] << 8)) {
                return false;
            }
            if (GameCanvas.animTick2 + 81920 < actor.posY + (actor.frameSequence[1] << 8)) {
                return false;
            }
            if (GameCanvas.cameraX2 > actor.posX + (actor.frameSequence[2] << 8)) {
                return false;
            }
            if (GameCanvas.cameraX2 + 61440 < actor.posX + (actor.frameSequence[0] << 8)) {
                return false;
            }
            // This only ever sets active2; nothing here clears it when the actor leaves the view.
            actor.active2 = true;
            return true;
        }

    /**
     * Loads entity n into the first free pool slot and returns that slot. Returns -1 when n is
     * negative, the pool is full or the entity is not blocking.
     */
    static int spawnSprite(final int n) {
        int freeSlot;
        if (n < 0) {
            freeSlot = -1;
        }
        else if ((freeSlot = findFreeSlot(0)) == -1) {
            freeSlot = -1;
        }
        else {
            GameCanvas.actors[freeSlot].load(n, GameCanvas.flagBytes);
            GameCanvas.activeFlags[freeSlot] |= Byte.MIN_VALUE;
            // Type 4 with action 1 becomes activeSprite and keeps the position load gave it, with
            // no camera placement and no children.
            if (GameCanvas.actors[freeSlot].frameIndex2 == 4 && GameCanvas.actors[freeSlot].action == 1) {
                (GameCanvas.activeSprite = GameCanvas.actors[freeSlot]).loadRoute();
            }
            else if (!GameCanvas.actors[freeSlot].blocking) {
                // Non-blocking entities are not kept, and their slot is freed again.
                GameCanvas.activeFlags[freeSlot] = 0;
                freeSlot = -1;
            }
            else {
                // Blocking entities are placed relative to the camera, with offsetX and hitTimer
                // as the offset from its top-left corner.
                GameCanvas.actors[freeSlot].posX = GameCanvas.cameraX2 + GameCanvas.actors[freeSlot].offsetX;
                GameCanvas.actors[freeSlot].posY = GameCanvas.animTick2 + GameCanvas.actors[freeSlot].hitTimer;
                GameCanvas.actors[freeSlot].syncPosition(false);
                spawnChildren(freeSlot);
                // Type 29 spawns up to five linked entities from config[4..8] and replaces each id
                // with the slot it got. Pool slots are below 86, so the byte cast keeps the value.
                // Their health is 4 * levelScale / 100, so a levelScale of 150 gives 6.
                if (GameCanvas.actors[freeSlot].frameIndex2 == 29) {
                    for (int i = 0; i <= 4; ++i) {
                        if (GameCanvas.actors[freeSlot].config[i + 4] != -1) {
                            final int spawnLinked = spawnLinked(GameCanvas.actors[freeSlot].config[i + 4] & 0xFF, 0);
                            GameCanvas.actors[spawnLinked].parent = GameCanvas.actors[freeSlot];
                            GameCanvas.actors[spawnLinked].health = 4 * GameData.levelScale[GameCanvas.levelIndex] / 100;
                            GameCanvas.actors[spawnLinked].blocking = true;
                            GameCanvas.actors[freeSlot].config[i + 4] = (byte)spawnLinked;
                        }
                    }
                }
            }
        }
        return freeSlot;
    }

        /**
         * Works like spawnSprite, except that placement depends on the spawning actor and on the
         * mode n2.
         */
        static int spawnChild(final int n, final int n2, final Actor actor) {
            int freeSlot;
            if ((freeSlot = findFreeSlot(0)) == -1) {
                freeSlot = -1;
            }
            else {
                GameCanvas.actors[freeSlot].load(n, GameCanvas.flagBytes);
                GameCanvas.activeFlags[freeSlot] |= Byte.MIN_VALUE;
                if (GameCanvas.actors[freeSlot].frameIndex2 == 4 && GameCanvas.actors[freeSlot].action == 1) {
                    (GameCanvas.activeSprite = GameCanvas.actors[freeSlot]).loadRoute();
                }
                else if (!GameCanvas.actors[freeSlot].blocking) {
                    GameCanvas.activeFlags[freeSlot] = 0;
                    freeSlot = -1;
                }
                else {
                    // Parents of type 33 or 46 place the child at their own position plus offsetX
                    // and hitTimer, unless n2 is 10. Mode 34 also links the child to that parent.
                    if ((actor.frameIndex2 != 33 && actor.frameIndex2 != 46) || n2 == 10) {
                        if (actor.frameIndex2 == 46 && n2 == 10) {
                            // For a type 46 parent in mode 10, the offsets are config[3] and
                            // config[4] doubled, so config[3] = 5 puts the child 10 units (2560)
                            // to the right.
                            GameCanvas.actors[freeSlot].posX = actor.posX + (GameCanvas.actors[freeSlot].config[3] << 1 << 8);
                            GameCanvas.actors[freeSlot].posY = actor.posY + (GameCanvas.actors[freeSlot].config[4] << 1 << 8);
                        }
                        else {
                            GameCanvas.actors[freeSlot].posX = GameCanvas.cameraX2 + GameCanvas.actors[freeSlot].offsetX;
                            GameCanvas.actors[freeSlot].posY = GameCanvas.animTick2 + GameCanvas.actors[freeSlot].hitTimer;
                        }
                    }
                    else {
                        GameCanvas.actors[freeSlot].posX = actor.posX + GameCanvas.actors[freeSlot].offsetX;
                        GameCanvas.actors[freeSlot].posY = actor.posY + GameCanvas.actors[freeSlot].hitTimer;
                        if (n2 == 34) {
                            GameCanvas.actors[freeSlot].parent = actor;
                        }
                    }
                    GameCanvas.actors[freeSlot].syncPosition(false);
                    spawnChildren(freeSlot);
                    if (GameCanvas.actors[freeSlot].frameIndex2 == 29) {
                        for (int i = 0; i <= 4; ++i) {
                            if (GameCanvas.actors[freeSlot].config[i + 4] != -1) {
                                final int spawnLinked = spawnLinked(GameCanvas.actors[freeSlot].config[i + 4] & 0xFFFF, 0);
                                GameCanvas.actors[spawnLinked].parent = GameCanvas.actors[freeSlot];
                                GameCanvas.actors[spawnLinked].health = 4 * GameData.levelScale[GameCanvas.levelIndex] / 100;
                                GameCanvas.actors[spawnLinked].blocking = true;
                                GameCanvas.actors[freeSlot].config[i + 4] = (byte)spawnLinked;
                            }
                        }
                    }
                }
            }
            return freeSlot;
        }

    /**
     * Takes the next slot of the top-down region, from 215 down to 86. Once 86 is reached it stays
     * there, so every further call reuses slot 86. The slot is fully reset and becomes
     * Actor.player.
     */
    static void initSprite(final int n, final int animState) {
        if (GameCanvas.firstActor == GameCanvas.bombCount) {
            ++GameCanvas.firstActor;
        }
        --GameCanvas.firstActor;
        // Any bit from 16 to 30 of animState selects type 28, which copies animIndex3 from actor n
        // (6 when that actor is type 33 or 34). Otherwise the type is 9.
        if ((animState & 0x7FFF0000) != 0x0) {
            GameCanvas.actors[GameCanvas.firstActor].frameIndex2 = 28;
            GameCanvas.actors[GameCanvas.firstActor].animIndex3 = GameCanvas.actors[n].animIndex3;
            if (GameCanvas.actors[n].frameIndex2 == 33 || GameCanvas.actors[n].frameIndex2 == 34) {
                GameCanvas.actors[GameCanvas.firstActor].animIndex3 = 6;
            }
        }
        else {
            GameCanvas.actors[GameCanvas.firstActor].frameIndex2 = 9;
            GameCanvas.actors[GameCanvas.firstActor].animIndex3 = 6;
        }
        GameCanvas.actors[GameCanvas.firstActor].animState = animState;
        GameCanvas.actors[GameCanvas.firstActor].dead2 = false;
        GameCanvas.actors[GameCanvas.firstActor].animating = false;
        GameCanvas.actors[GameCanvas.firstActor].moving = false;
        GameCanvas.actors[GameCanvas.firstActor].active = false;
        GameCanvas.actors[GameCanvas.firstActor].hidden = false;
        GameCanvas.actors[GameCanvas.firstActor].bonusFlag = false;
        GameCanvas.actors[GameCanvas.firstActor].active2 = false;
        GameCanvas.actors[GameCanvas.firstActor].attacking = false;
        GameCanvas.actors[GameCanvas.firstActor].braking = false;
        GameCanvas.actors[GameCanvas.firstActor].active3 = true;
        GameCanvas.actors[GameCanvas.firstActor].initialized = false;
        GameCanvas.actors[GameCanvas.firstActor].parent = null;
        GameCanvas.actors[GameCanvas.firstActor].action = -1;
        GameCanvas.actors[GameCanvas.firstActor].actionIndex = -1;
        GameCanvas.actors[GameCanvas.firstActor].variant = 0;
        GameCanvas.actors[GameCanvas.firstActor].animFrame = -1;
        GameCanvas.actors[GameCanvas.firstActor].lastTargetId = -1;
        // Every actor set up here shares the one defaultOffsets array, so a write into its
        // frameSequence changes them all.
        GameCanvas.actors[GameCanvas.firstActor].frameSequence = GameCanvas.defaultOffsets;
        GameCanvas.actors[GameCanvas.firstActor].health = 0;
        GameCanvas.actors[GameCanvas.firstActor].direction = 0;
        GameCanvas.actors[GameCanvas.firstActor].knockX = 0;
        GameCanvas.actors[GameCanvas.firstActor].frameCursor = 0;
        GameCanvas.actors[GameCanvas.firstActor].attackEnd = 0;
        GameCanvas.actors[GameCanvas.firstActor].attackCount = 0;
        GameCanvas.actors[GameCanvas.firstActor].actionTimer = -1;
        Actor.player = GameCanvas.actors[GameCanvas.firstActor];
    }

        /**
         * Layout: a short blob count, then for each blob a short length followed by that many
         * bytes.
         */
        private static void readBlobs(final DataInputStream dataInputStream) {
            try {
                GameCanvas.blobTable = new byte[GameCanvas.blobCount = dataInputStream.readShort()][];
                for (int i = 0; i < GameCanvas.blobCount; ++i) {
                    final short short1 = dataInputStream.readShort();
                    GameCanvas.blobTable[i] = new byte[short1];
                    dataInputStream.read(GameCanvas.blobTable[i], 0, short1);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Walks every entity record in flagBytes once. It fills entityFlags, boundsBuffer,
         * animOffsets, the fixed actor slots 0 to 5 and the chain tables.
         */
        private static void loadSpriteTable() {
            try {
                GameCanvas.actors = null;
                // frameBudget is not cleared here, so its bits only accumulate.
                GameCanvas.frameCount = 0;
                entityFlags = new byte[GameCanvas.entityCount = readShort(GameCanvas.flagBytes, 0)];
                GameCanvas.boundsBuffer = new int[GameCanvas.entityCount << 2];
                GameCanvas.animOffsets = new int[GameCanvas.entityCount];
                GameCanvas.actors = new Actor[216];
                GameCanvas.activeFlags = new byte[216];
                // Records start after the two-byte entity count. Each record is prefixed by its
                // length byte, so n advances by 1 + length.
                int n = 2;
                // One Actor serves as scratch for every record. A new one is made only after the
                // current one has been stored in a fixed slot.
                Actor actor = new Actor();
                for (int i = 0; i < GameCanvas.entityCount; ++i) {
                    GameCanvas.animOffsets[i] = n;
                    actor.load(i, GameCanvas.flagBytes);
                    final int frameIndex2 = actor.frameIndex2;
                    int n2 = 0;
                    for (int j = 0; j < GameCanvas.keyCodes.length; ++j) {
                        if (frameIndex2 == GameCanvas.keyCodes[j]) {
                            n2 = 1;
                            break;
                        }
                    }
                    // All types listed in keyCodes set the bit of keyCodes[charIndex] instead of
                    // their own bit.
                    if (n2 != 0) {
                        GameCanvas.frameBudget |= 1L << GameCanvas.keyCodes[GameCanvas.charIndex];
                    }
                    else {
                        GameCanvas.frameBudget |= 1L << frameIndex2;
                    }
                    // entityFlags bits: 0x80 active, 0x40 bonusFlag, 0x20 blocking, 0x10 not
                    // blocking, 0x01 present.
                    if (actor.active) {
                        final byte[] entityFlags = GameCanvas.entityFlags;
                        final int n3 = i;
                        entityFlags[n3] |= Byte.MIN_VALUE;
                    }
                    if (actor.bonusFlag) {
                        final byte[] entityFlags2 = entityFlags;
                        final int n4 = i;
                        entityFlags2[n4] |= 0x40;
                    }
                    if (actor.blocking) {
                        final byte[] entityFlags3 = entityFlags;
                        final int n5 = i;
                        entityFlags3[n5] |= 0x20;
                    }
                    else {
                        final byte[] entityFlags4 = entityFlags;
                        final int n6 = i;
                        entityFlags4[n6] |= 0x10;
                    }
                    final byte[] entityFlags5 = entityFlags;
                    final int n7 = i;
                    entityFlags5[n7] |= 0x1;
                    // Entities that are neither blocking nor active lose bit 0x01 and keep a box
                    // here: four ints per entity for left, top, right and bottom, in 8-bit fixed
                    // point.
                    if (!actor.blocking && !actor.active) {
                        final byte[] entityFlags6 = entityFlags;
                        final int n8 = i;
                        entityFlags6[n8] &= -2;
                        GameCanvas.boundsBuffer[i << 2] = actor.posX + (actor.frameSequence[0] << 8);
                        GameCanvas.boundsBuffer[(i << 2) + 1] = actor.posY + (actor.frameSequence[1] << 8);
                        GameCanvas.boundsBuffer[(i << 2) + 2] = actor.posX + (actor.frameSequence[2] << 8);
                        // Type 23 with config[2] set takes its bottom edge from GameData.yOffsets,
                        // the same rule updateVisibility uses.
                        if (actor.frameIndex2 == 23 && actor.config[2] != -1) {
                            GameCanvas.boundsBuffer[(i << 2) + 3] = actor.posY + (GameData.yOffsets[actor.config[2]] << 8);
                        }
                        else {
                            GameCanvas.boundsBuffer[(i << 2) + 3] = actor.posY + (actor.frameSequence[3] << 8);
                        }
                    }
                    switch (frameIndex2) {
                        case 0: {
                            GameCanvas.cameraEntity = actor;
                            GameCanvas.actors[0] = actor;
                            actor = new Actor();
                            break;
                        }
                        case 1: {
                            ++GameCanvas.frameCount;
                            break;
                        }
                        case 3: {
                            GameCanvas.actors[1] = actor;
                            actor = new Actor();
                            break;
                        }
                        case 5: {
                            GameCanvas.hitCount = 2;
                            GameCanvas.actors[2] = actor;
                            GameCanvas.player = actor;
                            actor = new Actor();
                            GameCanvas.player.children = new Actor[5];
                            break;
                        }
                        case 12: {
                            // ammo and enemySlot double as markers. The first type 12 entity goes
                            // to slot 4 facing left and any later one to slot 5 facing right, so a
                            // third one replaces the second.
                            if (GameCanvas.ammo == 0) {
                                GameCanvas.ammo = 4;
                                GameCanvas.actors[4] = actor;
                                GameCanvas.actors[4].facingLeft = true;
                            }
                            else {
                                GameCanvas.enemySlot = 5;
                                GameCanvas.actors[5] = actor;
                                GameCanvas.actors[5].facingLeft = false;
                            }
                            actor = new Actor();
                            break;
                        }
                        case 9: {
                            // Only an active type 9 entity takes slot 3. An inactive one leaves
                            // the scratch actor to be reused.
                            if (actor.active) {
                                GameCanvas.actors[3] = actor;
                                GameCanvas.actors[3].animIndex3 = -1;
                                actor = new Actor();
                                break;
                            }
                            break;
                        }
                    }
                    n += 1 + GameCanvas.flagBytes[n];
                }
                if (GameCanvas.currentSlot == 5) {
                    // This sets bit 41, one of the keyCodes types.
                    GameCanvas.frameBudget |= 0x20000000000L;
                }
                // Type 1 entities form a chain, walked from entity Actor.cameraY through
                // lastTargetId. Each node keeps two position ints and nine config ints, and a -1
                // pair marks the end of the chain.
                GameCanvas.chainPositions = new int[(GameCanvas.frameCount << 1) + 2];
                GameCanvas.chainParams = new int[9 * GameCanvas.frameCount];
                actor.load(Actor.cameraY, GameCanvas.flagBytes);
                for (int k = 0; k < GameCanvas.frameCount + 1; ++k) {
                    GameCanvas.chainPositions[k << 1] = actor.posX;
                    GameCanvas.chainPositions[(k << 1) + 1] = actor.posY;
                    System.arraycopy(actor.config, 1, GameCanvas.chainParams, 9 * k, 9);
                    if (actor.lastTargetId == -1) {
                        GameCanvas.chainPositions[(k << 1) + 2] = -1;
                        GameCanvas.chainPositions[(k << 1) + 3] = -1;
                        break;
                    }
                    actor.load(actor.lastTargetId, GameCanvas.flagBytes);
                }
                // Actor.cameraY is cleared once the chain has been read.
                Actor.cameraY = 0;
            }
            catch (Exception ex) {
                // A failure only paints one black pixel at the origin; the tables keep whatever
                // was filled so far.
                GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.fillRect(0, 0, 1, 1);
            }
        }

        private static void readStrings(final DataInputStream dataInputStream) {
            try {
                GameCanvas.labelTexts = new String[readStreamShort(dataInputStream)];
                for (int i = 0; i < GameCanvas.labelTexts.length; ++i) {
                    // From index 227 on, each string is stored one slot lower. The string read at
                    // 226 is replaced by the one read at 227, and the last slot stays null.
                    if (i > 226) {
                        GameCanvas.labelTexts[i - 1] = dataInputStream.readUTF();
                    }
                    else {
                        GameCanvas.labelTexts[i] = dataInputStream.readUTF();
                    }
                }
            }
            catch (Exception ex) {
                GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.fillRect(0, 0, 1, 1);
            }
        }

        /**
         * Ids from 1000 up map into the same table with 1000 subtracted, so 1000 and 0 give the
         * same text.
         */
        public static String getString(final int n) {
            if (n >= 1000) {
                return GameCanvas.labelTexts[n - 1000];
            }
            return GameCanvas.labelTexts[n];
        }

        /**
         * Pool layout of actors: slots 0 to 5 hold the fixed roles from loadSpriteTable, 6 to 85
         * are handed out by findFreeSlot, and 86 to 215 are taken top down by initSprite.
         */
        private static void initPools() {
            GameCanvas.enemyCount = 6;
            GameCanvas.firstActiveSlot = 6;
            GameCanvas.bombCount = 86;
            GameCanvas.firstActor = 216;
            // Only slots from 6 up are created here. resetPools needs slots 0 to 5 already filled
            // by loadSpriteTable, or it throws.
            for (int i = GameCanvas.firstActiveSlot; i < GameCanvas.firstActor; ++i) {
                GameCanvas.actors[i] = new Actor();
            }
            resetPools();
            GameCanvas.activeIndexList = new int[216];
            for (int j = 0; j < GameCanvas.firstActiveSlot; ++j) {
                GameCanvas.activeIndexList[j] = j;
            }
        }

        private static void resetPools() {
            for (int i = 0; i < GameCanvas.firstActiveSlot; ++i) {
                GameCanvas.actors[i].ownerId = i;
            }
            for (int j = GameCanvas.firstActiveSlot; j < GameCanvas.firstActor; ++j) {
                GameCanvas.actors[j].frameSequence = new int[4];
                GameCanvas.actors[j].hitbox = new int[4];
                // Only the initSprite slots get a fresh ten-int config.
                if (j >= GameCanvas.bombCount) {
                    GameCanvas.actors[j].config = new int[10];
                }
                GameCanvas.actors[j].frameIndex2 = 9;
                GameCanvas.actors[j].slot = -1;
                GameCanvas.actors[j].ownerId = j;
                GameCanvas.activeFlags[j] = 0;
            }
        }

    /**
     * Spawns entity n, starting the slot search at n2 (0 means the first pool slot), and marks it
     * present in entityFlags. It then spawns, recursively, the entities this one refers to.
     */
    public static int spawnLinked(final int n, final int n2) {
        final int freeSlot;
        if ((freeSlot = findFreeSlot(n2)) == -1) {
            return -1;
        }
        GameCanvas.actors[freeSlot].load(n, GameCanvas.flagBytes);
        GameCanvas.activeFlags[freeSlot] |= Byte.MIN_VALUE;
        final byte[] entityFlags = GameCanvas.entityFlags;
        final int n3 = n;
        entityFlags[n3] |= 0x1;
        spawnChildren(freeSlot);
        // Type 2 spawns up to four entities from config[0..3] through spawnSprite unless it is
        // already initialized. While isPaused it is only marked dead2.
        if (GameCanvas.actors[freeSlot].frameIndex2 == 2) {
            if (GameCanvas.isPaused) {
                GameCanvas.actors[freeSlot].dead2 = true;
            }
            else if (!GameCanvas.actors[freeSlot].initialized) {
                for (int i = 0; i < 4; ++i) {
                    if (GameCanvas.actors[freeSlot].config[i] != -1) {
                        spawnSprite(GameCanvas.actors[freeSlot].config[i] & 0xFFFF);
                    }
                }
            }
        }
        else if (GameCanvas.actors[freeSlot].frameIndex2 == 35) {
            if (GameCanvas.actors[freeSlot].lastTargetId != -1) {
                final int spawnLinked = spawnLinked(GameCanvas.actors[freeSlot].lastTargetId, 0);
                GameCanvas.actors[spawnLinked].parent = GameCanvas.actors[freeSlot];
            }
        }
        else if (GameCanvas.actors[freeSlot].frameIndex2 == 33) {
            if (GameCanvas.actors[freeSlot].config[1] != -1) {
                final int spawnLinked2 = spawnLinked(GameCanvas.actors[freeSlot].config[1] & 0xFFFF, 0);
                GameCanvas.actors[spawnLinked2].parent = GameCanvas.actors[freeSlot];
                GameCanvas.actors[freeSlot].config[1] = (byte)spawnLinked2;
            }
            // With a ten-int config this walks from config[4] down to config[2].
            for (int j = GameCanvas.actors[freeSlot].config.length - 6; j >= 2; --j) {
                if (GameCanvas.actors[freeSlot].config[j] != -1) {
                    final int spawnLinked3 = spawnLinked(GameCanvas.actors[freeSlot].config[j] & 0xFFFF, 0);
                    GameCanvas.actors[spawnLinked3].parent = GameCanvas.actors[freeSlot];
                    GameCanvas.actors[freeSlot].config[j] = (byte)spawnLinked3;
                }
            }
        }
        else if (GameCanvas.actors[freeSlot].frameIndex2 == 16) {
            // lastTargetId is an entity index on entry and becomes a pool slot index on exit.
            if (GameCanvas.actors[freeSlot].lastTargetId != -1) {
                // If the target is already present, find the pool actor whose slot equals the
                // target entity index instead of spawning it again, or use -1 when none matches.
                if ((GameCanvas.entityFlags[GameCanvas.actors[freeSlot].lastTargetId] & 0x1) != 0x0) {
                    int k;
                    for (k = GameCanvas.firstActiveSlot; k < GameCanvas.bombCount; ++k) {
                        if (GameCanvas.actors[k].slot == GameCanvas.actors[freeSlot].lastTargetId) {
                            GameCanvas.actors[freeSlot].lastTargetId = k;
                            break;
                        }
                    }
                    if (k == GameCanvas.bombCount) {
                        GameCanvas.actors[freeSlot].lastTargetId = -1;
                    }
                    return freeSlot;
                }
                final int spawnLinked4 = spawnLinked(GameCanvas.actors[freeSlot].lastTargetId, 0);
                GameCanvas.actors[freeSlot].lastTargetId = spawnLinked4;
            }
        }
        else if (GameCanvas.actors[freeSlot].frameIndex2 == 50) {
            for (int l = 3; l <= 5; ++l) {
                if (GameCanvas.actors[freeSlot].config[l] != -1) {
                    final int spawnLinked5 = spawnLinked(GameCanvas.actors[freeSlot].config[l] & 0xFFFF, 0);
                    GameCanvas.actors[spawnLinked5].parent = GameCanvas.actors[freeSlot];
                    // Type 50 children are marked active.
                    GameCanvas.actors[spawnLinked5].active = true;
                    GameCanvas.actors[freeSlot].config[l] = (byte)spawnLinked5;
                }
            }
        }
        else if (GameCanvas.actors[freeSlot].frameIndex2 == 18) {
            GameCanvas.actors[freeSlot].posX = GameCanvas.cameraX2 + GameCanvas.actors[freeSlot].offsetX;
            GameCanvas.actors[freeSlot].posY = GameCanvas.animTick2 + GameCanvas.actors[freeSlot].hitTimer;
            GameCanvas.actors[freeSlot].syncPosition(false);
        }
        return freeSlot;
    }

        /**
         * Returns the first slot from n up to 85 whose activeFlags bit 0x80 is clear, or -1. A
         * start of 0 means slot 6, so the fixed slots 0 to 5 are never returned. The bit is not
         * set here; callers set it.
         */
        private static int findFreeSlot(int n) {
            int n2 = -1;
            if (n == 0) {
                n = GameCanvas.firstActiveSlot;
            }
            for (int i = n; i < GameCanvas.bombCount; ++i) {
                if ((GameCanvas.activeFlags[i] & 0x80) == 0x0) {
                    n2 = i;
                    break;
                }
            }
            if (n2 == -1) {
                System.out.println("OUT OF POOL SIZE");
            }
            return n2;
        }

        /**
         * For a bonusFlag actor, spawns config[countSlots[type]] clones as a chain. Each clone
         * sits at the previous one's position plus its own config offsets, and the previous actor
         * links to it through lastTargetId. Stops early when the pool is full.
         */
        private static void spawnChildren(final int n) {
            if (GameCanvas.actors[n].bonusFlag) {
                final byte[] entityFlags = GameCanvas.entityFlags;
                final int slot = GameCanvas.actors[n].slot;
                entityFlags[slot] |= 0x8;
                int freeSlot;
                Actor actor = GameCanvas.actors[n];
                final int n2 = actor.config[GameData.countSlots[actor.frameIndex2]];
                // The first actor's type is kept, and every clone is checked against it rather
                // than against its own type.
                int frameIndex2 = actor.frameIndex2;
                for (int i = 0; i < n2; ++i) {
                    if ((freeSlot = findFreeSlot(0)) == -1) {
                        break;
                    }
                    GameCanvas.activeFlags[freeSlot] |= Byte.MIN_VALUE;
                    actor.lastTargetId = freeSlot;
                    final Actor cloneSprite = actor.cloneSprite(freeSlot);
                    cloneSprite.posX = actor.posX + (cloneSprite.config[GameData.countSlots[cloneSprite.frameIndex2] + 1] << 8);
                    cloneSprite.posY = actor.posY + (cloneSprite.config[GameData.countSlots[cloneSprite.frameIndex2] + 2] << 8);
                    cloneSprite.syncPosition(false);
                    cloneSprite.blocking = true;
                    actor = cloneSprite;
                    // For types 8 and 54 with spawnLimit > 0, every (limit + 1)th clone keeps its
                    // animFrame and the rest get -1. With a limit of 2, clones 3, 6 and 9 keep
                    // theirs.
                    if ((frameIndex2 == 8 || frameIndex2 == 54) && GameData.spawnLimit[GameCanvas.levelIndex] > 0) {
                        if ((i + 1) % (GameData.spawnLimit[GameCanvas.levelIndex] + 1) == 0) {
                            continue;
                        }
                        actor.animFrame = -1;
                    }
                }
            }
        }

    private static void readLzTables(final DataInputStream dataInputStream) {
        try {
            final int unsignedShort = dataInputStream.readUnsignedShort();
            final byte[] array = new byte[unsignedShort << 1];
            dataInputStream.readFully(array);
            final int[] array2 = new int[unsignedShort];
            // These are fixed scratch buffers. The record count plus all entries must fit in 2048
            // shorts, all entry data in 16384 bytes and all headers in 2048 bytes. Otherwise a
            // copy throws and the tables are left untrimmed.
            GameCanvas.pitchTable = new short[2048];
            GameCanvas.dataBlob = new byte[16384];
            GameCanvas.offsetTable = new short[unsignedShort];
            GameCanvas.dictBytes = new byte[2048];
            GameCanvas.recordCount = unsignedShort;
            int n = unsignedShort;
            int n2 = 0;
            int n3 = 0;
            // The index stores cumulative end offsets, so a record's length is its end minus the
            // previous end. Ends of 40 and 100 give lengths 40 and 60.
            for (int i = 0; i < unsignedShort; ++i) {
                int n4 = 0;
                if (i > 0) {
                    n4 = readShort(array, i - 1 << 1);
                }
                array2[i] = readShort(array, i << 1) - n4;
            }
            // Each record holds a header length byte, then that many header bytes, then a short
            // entry count, then one cumulative end offset per entry as shorts, and then the entry
            // data.
            for (int j = 0; j < unsignedShort; ++j) {
                // The first recordCount slots of pitchTable give, for each record, the index
                // inside pitchTable where that record's entry offsets begin. The dataBlob offsets
                // of all entries follow from index recordCount on. For two records with 3 and 1
                // entries, pitchTable starts 2, 5 and then holds four dataBlob offsets, so entry k
                // of record j sits at pitchTable[pitchTable[j] + k].
                GameCanvas.pitchTable[j] = (short)n;
                final byte[] array3 = new byte[array2[j]];
                dataInputStream.readFully(array3);
                final int n5 = array3[0] & 0xFF;
                final int n6 = readShort(array3, n5 + 1);
                // A record with no header bytes still gets an offset, which equals where the next
                // header will start.
                if (n5 == 0) {
                    GameCanvas.offsetTable[j] = (short)n3;
                }
                else {
                    GameCanvas.offsetTable[j] = (short)n3;
                    System.arraycopy(array3, 1, GameCanvas.dictBytes, n3, n5);
                    n3 += n5;
                }
                for (int k = 0; k < n6; ++k) {
                    int n7 = 0;
                    // The first entry starts at offset 0 of the data area, so only later entries
                    // read a previous end offset.
                    if (k > 0) {
                        n7 = readShort(array3, (k << 1) + 1 + n5);
                    }
                    final int n8 = readShort(array3, (k + 1 << 1) + 1 + n5) - n7;
                    GameCanvas.pitchTable[n++] = (short)n2;
                    // The data area starts after the length byte, the header, the count short and
                    // the n6 end-offset shorts.
                    System.arraycopy(array3, n7 + 2 + (n6 << 1) + 1 + n5, GameCanvas.dataBlob, n2, n8);
                    n2 += n8;
                }
            }
            // Trim the scratch buffers to the filled lengths so the large temporaries can be
            // collected.
            final short[] pitchTable = new short[n];
            System.arraycopy(GameCanvas.pitchTable, 0, pitchTable, 0, n);
            GameCanvas.pitchTable = null;
            GameCanvas.pitchTable = pitchTable;
            final byte[] dataBlob = new byte[n2];
            System.arraycopy(GameCanvas.dataBlob, 0, dataBlob, 0, n2);
            GameCanvas.dataBlob = null;
            GameCanvas.dataBlob = dataBlob;
            final byte[] dictBytes = new byte[n3];
            System.arraycopy(GameCanvas.dictBytes, 0, dictBytes, 0, n3);
            GameCanvas.dictBytes = null;
            GameCanvas.dictBytes = dictBytes;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
