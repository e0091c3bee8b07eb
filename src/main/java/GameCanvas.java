import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.sensor.DataListener;

public final class GameCanvas extends Canvas implements Runnable, DataListener {

   // LZMA decoder state
   private static byte[] dataBuffer;
   private static int lzmaInputLength;
   private static long lzmaRange;
   private static long lzmaCode;
   private static byte[] lzmaOutput;
   private static int lzmaInputPos;
   private static short[] lookupShorts;

   private static int[] layoutPoints = {136, 138, 148, 133, 89, 172, 87, 161, 80, 200, 76, 125, 72, 138, 58, 134, 52, 129};
   public static GloftHAWX midlet;
   public static int screenState;
   public static Graphics screenGraphics;
   private static Graphics backBuffer;
   private static Sprite activeLayer;
   
   private static boolean isFullyLoaded = false;
   private static boolean running;
   
   private static long frameStartTime;
   private static long frameDuration;
   
   public static long frameCounter;
   private static boolean isActive = true;
   public static int gameState;
   private static int actionCounter;
   public static int bonusCount2;
   private static int charIndex2;
   private static int keysReleased;
   private static int cursorX;
   private static int cursorY;
   private static int fireCooldown;
   public static int keyLatch;
   
   public static int[] activeIndexList;
   public static Actor[] actors;
   private static int firstActiveSlot;
   private static int bombCount;
   public static int enemyCount;
   public static int drawCount;
   
   public static int gameMode;
   public static int[][] tileMap;
   public static int[] bucketCounts;
   public static int hitCount;
   
   public static int firstActor;
   public static int ammo;
   public static int enemySlot;
   public static int hitPoints;
   
   public static int bonusTimer;
   public static int coins;
   public static int bonusTimer2;
   public static int levelTimer;
   
   public static int cameraTargetX;
   public static int jumpCount;
   
   public static Actor player;
   public static Actor enemyJet;
   
   public static byte[][][] levelTiles = new byte[111][][];
   
   public static int cameraX2;
   public static int animTick2;
   
   public static int lastKey = -1;
   public static int heldKey = -1;
   
   public static int mapOffsetX;
   public static int mapOffsetY;
   
   public static int dragX;
   public static int dragY;
   
   public static boolean soundOn = true;
   public static int difficulty;
   public static Random random = new Random();
   private static String[] labelTexts;
   public static Sprite[] layers = new Sprite[63];
   
   private static boolean isPaused;
   public static int levelIndex;
   public static boolean fadeEnabled = true;
   
   private static boolean paused;
   static int cameraX;
   static int cameraY;
   
   private static Display display = null;
   private static int loadStep = 0;
   private static GameCanvas instance;
   private static boolean hidden = false;
   
   private static boolean assetsLoaded = false;
   private static long lastBacklightTime;
   private static int lastState = -2;
   
   private static int pauseCounter = 0;
   private static Sprite currentMenu = null;
   
   private static String playerName = null;
   private static String cheatCode = null;
   
   private static boolean hasSave = false;
   private static int introTimer;
   static int comboCount;
   private static boolean isSaving;
   static boolean checkpointReached;
   
   private static long frameBudget;
   private static VideoControl videoControl;
   private static Player musicPlayer;
   private static VolumeControl volumeControl;
   private static InputStream audioStream = null;
   
   private static int currentTrack = -1;
   
   static Actor[] menuItems = new Actor[5];
   static int charIndex;
   private static byte[] keyCodes = {0x5, 0x6, 0x3a, 0x7, 0x29};
   private static byte[] menuStars;
   private static byte[] enemyTypes;
   private static int bulletCount;
   private static int cursorX2;
   private static int cursorY2;
   private static int messageTimer;
   private static Actor cursorEntity;
   private static boolean hasTarget;
   private static int explosionTimer;
   private static boolean confirmed;
   private static int difficulty2;
   static int soundIndex;
   static boolean isLoading;
   static boolean isRecording;
   static int buttonState;
   static boolean abortRequested;
   static int streak;
   static int deathCount;
   static int maxLevel;
   private static int prevMenuSel;
   private static int selAnimFrame;
   private static int selAnimLimit;
   private static boolean isMuted;
   private static int fadeLevel;
   private static int fadeTarget;
   private static Sprite backdropSprite;
   private static int msgTimer;
   private static int aux1;
   private static int layoutY;
   private static int layoutWidth;
   private static int layoutHeight;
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
   public static final int[] offsetsX;
   private static int[] defaultOffsets;
   public static final int[] hitBoxes;
   private static String languageCode;
   private static String secondaryPath;
   
   private static byte[] collisionData;
   private static int mapWidth;
   private static int mapHeight;
   
   private static int spawnDelay;
   private static int spawnCount;
   
   public static int mapPxW;
   
   static short[] samples;
   static byte[] dataBlob;
   static short[] offsetTable;
   static byte[] dictBytes;
   static int recordCount;
   
   private static int camTileX;
   private static int camTileY;
   private static int camTileX2;
   private static int camTileY2;
   private static boolean camDirty;
   
   private static int bannerY;
   private static int bannerTimer;
   private static Sprite backgroundLayer;
   private static Sprite altScene;
   private static Image backImage;
   private static Graphics backImageGfx;
   public static int maxValue;
   public static int mineralTotal;
   public static int creditsTotal;
   public static int ammoCount;
   public static int fuelLeft;
   public static int bestTime;
   private static int flashTimer;
   public static int hearts;
   public static int statValue;
   public static boolean finishedFlag;
   private static int cursorBlink2;
   private static String inputBuffer;
   private static int[] colorTableCache;
   private static boolean inputComplete;
   private static int hudWidth;
   private static int hudHeight;
   private static String[] buttonLabels;
   private static boolean isInputLocked;
   private static byte[] fontBytes;
   private static boolean isTransitioning;
   private static int cooldown;
   private static int confirmIndex;
   private static int subState;
   private static int cursorOffset;
   private static int menuPhase;
   private static boolean menuLocked;
   private static int dialogOffset;
   private static int cursorY3;
   private static int bobOffset;
   private static int bobStep;
   private static int animTick;
   private static boolean confirmPressed;
   private static int lastSoundId;
   private static boolean bossMode;
   private static boolean isSubMenu;
   private static int[] frameBuffer;
   private static String creditsText;
   private static int fadeLevel2;
   private static int messageX;
   private static int messageY;
   private static int creditsHeight;
   private static boolean isReplay;
   public static int fontHeight;
   public static int lineSpacing;
   public static int textOffset;
   public static boolean isTimeAttack;
   private static char[] charBufferA;
   private static char[] charBufferB;
   private static int charIndex3;
   private static long lastInputTime;
   private static int bossPhase;
   private static boolean cursorBlink;
   private static final char[] gridLetters;
   static boolean isFirstRun;
   private static RecordStore recordStore;
   private static int[] buttonSlots;
   private static int[] buttonBits;
   static byte[] saveData;
   private static byte[] buttonFlags;
   private static byte[] highScoreTable;
   private static byte loopIndex;
   
   public static int lastEvent;
   private static DeviceProfile audioPlayer;
   public static boolean playing;
   private static boolean fadingIn;
   private static int lastWeapon;
   private static long lastFrameMillis;
   public static DataInputStream dataInput;
   private static final Random sharedRandom;
   private static int[] rowBuffer;
   private static Image backgroundImage;
   private static int fadeLength;
   private static int fadeStrip;
   private static Image fadeImage;
   private static int[] frameBuffer2;
   private static int[] blurBuffer;
   private static Graphics bufferGraphics;
   public static int currentSlot;
   private static int bonusCount;
   public static boolean fadeActive;
   private static int captureTop;
   private static int captureHeight;
   private static int captureStep;
   private static boolean fadeHalfway;
   private static byte[] blurTable;
   private static int blurRadius;
   private static int[] frequencyTable;
   private static boolean isReady;
   
   private static int tiltX;
   private static int tiltY;
   private static int previousTiltKey;
   private static int currentTiltKey;
   private static String gameUrl;
   private static String[] messages;
   private static int[] enemyPositions;
   private static int[] enemyHealth;
   private static long[] tiltTimes;

   static {
      String[] aircraftNames = {"F22", "Rafale", "EF-2000", "Saab-35", "Su-47"};
      menuStars = new byte[]{4, 1, 1, 4, 2, 3, 2, 2, 3, 4};
      enemyTypes = new byte[]{50, 37, 36, 38, 48};
      messageTimer = 286;
      difficulty2 = 1;
      maxLevel = 240;
      int[] darkColors = {9945270, 9945270, 5930416, 3098673, 1979736, 3098673, 3098673};
      int[] lightColors = {16777215, 16777215, 16234260, 16152576, 11749632, 16152576, 16152576};
      fadeTarget = 0;
      msgTimer = 0;
      aux1 = 0;
      layoutY = 0;
      layoutWidth = 0;
      layoutHeight = 0;
      offsetsX = new int[]{-5, -15, 5, 15};
      defaultOffsets = new int[]{-5, -30, 5, 30};
      hitBoxes = new int[]{-8, -30, 8, 80};
      finishedFlag = false;
      cursorBlink2 = 0;
      inputBuffer = "";
      colorTableCache = new int[32];
      inputComplete = false;
      buttonLabels = new String[]{"37", "46", "79", "41", "42", "66", "99", "98", "123", "133"};
      isInputLocked = false;
      isTransitioning = false;
      menuPhase = 0;
      dialogOffset = 0;
      cursorY3 = 0;
      bobOffset = 0;
      bobStep = 0;
      animTick = 0;
      confirmPressed = true;
      bossMode = false;
      isSubMenu = false;
      frameBuffer = null;
      creditsText = null;
      fadeLevel2 = 0;
      messageX = 0;
      messageY = 0;
      creditsHeight = 0;
      isReplay = false;
      fontHeight = 11;
      isTimeAttack = false;
      charBufferA = new char[6];
      charBufferB = new char[6];
      lastInputTime = 0L;
      bossPhase = 0;
      cursorBlink = false;
      gridLetters = new char[]{'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};
      isFirstRun = true;
      recordStore = null;
      buttonSlots = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
      buttonBits = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
      saveData = new byte[184];
      buttonFlags = new byte[56];
      highScoreTable = new byte[120];
      loopIndex = 0;
      // IMA ADPCM index and step tables
      byte[] adpcmIndexTable = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
      short[] adpcmStepTable = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73,
            80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544,
            598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
            3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
      // WAV header pieces
      byte[] riffTag = {82, 73, 70, 70};
      byte[] waveTag = {87, 65, 86, 69};
      byte[] fmtTag = {102, 109, 116, 32};
      byte[] dataTag = {100, 97, 116, 97};
      byte[] fmtChunkSize = {16, 0, 0, 0};
      byte[] audioFormat = {1, 0};
      byte[] channelCount = {1, 0};
      byte[] sampleRate = {64, 31, 0, 0};
      byte[] byteRate = {64, 31, 0, 0};
      byte[] blockAlign = {1, 0};
      byte[] bitsPerSample = {8, 0};
      lastEvent = -1;
      lastWeapon = -1;
      sharedRandom = new Random(System.currentTimeMillis());
      captureTop = 40;
      // 320 - 2 * 40 = 240 rows.
      captureHeight = 320 - 2 * captureTop;
      captureStep = 0;
      blurTable = new byte[13056];
      isReady = true;
      tiltX = 0;
      tiltY = 0;
      previousTiltKey = 0;
      currentTiltKey = 0;
      messages = new String[3];
      enemyPositions = new int[]{-1000, -1000, -1000, -1000};
      enemyHealth = new int[4];
      tiltTimes = new long[4];
   }
   
   /**
    * Past the end of input this yields 255 instead of throwing, so decoding continues rather than
    * failing.
    */
   private static int readNextByte() {
      if (lzmaInputPos == lzmaInputLength) {
         return 255;   
      }
      return dataBuffer[lzmaInputPos++] & 255;
   }

   /**
    * Decodes one bit with adaptive probability lookupShorts[index], an 11-bit chance (out of 2048)
    * that the bit is 0. The split point is (range >> 11) * prob; e.g. range 0xFFFFFFFF and the
    * starting prob 1024 give 2097151 * 1024 = 2147482624, about half the range.
    */
   private static int decodeBit(int index) {
      long modelTable = (lzmaRange >> 11) * lookupShorts[index];
      if (lzmaCode < modelTable) {
         lzmaRange = modelTable;
         int prob = 2048 - lookupShorts[index];
         // A 0 moves the probability 1/32 of the way toward 2048 and a 1 moves it 1/32 toward 0,
         // so frequent outcomes cost fewer bits.
         lookupShorts[index] += prob >> 5;
         // Keeps range at or above 2^24 by shifting in one more input byte. Range and code are
         // longs so they can hold unsigned 32-bit values without going negative.
         if (lzmaRange < 16777216L) {
            lzmaCode = lzmaCode << 8 | readNextByte();
            lzmaRange <<= 8;
         }
         return 0;
      }
      lzmaRange -= modelTable;
      lzmaCode -= modelTable;
      lookupShorts[index] -= lookupShorts[index] >> 5;
      if (lzmaRange < 16777216L) {
         lzmaCode = lzmaCode << 8 | readNextByte();
         lzmaRange <<= 8;
      }
      return 1;
   }


   /**
    * Reads bits most significant first through a tree of 2^bits - 1 probabilities starting at
    * index + 1; the leading 1 in m is removed at the end, so 6 bits give 0..63.
    */
   private static int decodeBitTree(int index, int bits) {
      int m = 1;
      for (int i = bits; i > 0; --i) {
         m = (m << 1) + decodeBit(index + m);
      }
      return m - (1 << bits);
   }


   /**
    * Decodes a 0-based match length: choice bit at index, choice2 at index + 1, then a 3-bit low
    * tree per posState, a 3-bit mid tree per posState, or one 8-bit high tree. Results are 0..7,
    * 8..15 or 16..271.
    */
   private static int decodeDistance(int index, int base) {
      if (decodeBit(index) == 0) {
         return decodeBitTree(index + 2 + (base << 3), 3);
      }
      if (decodeBit(index + 1) == 0) {
         return 8 + decodeBitTree(index + 130 + (base << 3), 3);
      }
      return 16 + decodeBitTree(index + 258, 8);
   }


   /**
    * Like decodeBitTree but bits arrive least significant first, so the value is assembled in s
    * separately from the tree position bitm.
    */
   private static int decodeReverseBitTree(int index, int bits) {
      int bitm = 1;
      int s = 0;
      for (int i = 0; i < bits; ++i) {
         int ab = decodeBit(index + bitm);
         bitm = (bitm << 1) + ab;
         s |= ab << i;
      }
      return s;
   }


   /**
    * Decodes a raw LZMA stream (13-byte header: properties byte, 4-byte dictionary size, 8-byte
    * size) into lzmaOutput. The whole output stays in memory, so every earlier byte is reachable
    * and the dictionary size is never read.
    */
   private static void decompressLzma(byte[] data) {
      byte[] propsAndLen = new byte[13];
      byte[] input = new byte[data.length - 13];
      System.arraycopy(data, 0, propsAndLen, 0, 13);
      System.arraycopy(data, 13, input, 0, input.length);
      int[] props = new int[5];
      for (int i = 0; i < 5; i++) {
         props[i] = propsAndLen[i] & 0xff;
      }
      int len = 0;
      for (int i = 0; i < 4; i++) {
         // Output length is the low 32 bits of the little-endian size field at offset 5; the upper
         // four bytes are ignored.
         len += (propsAndLen[i + 5] & 0xff) << (i << 3);
      }
      // props[0] = (pb * 5 + lp) * 9 + lc
      int remainder = props[0];
      // E.g. 93 = 2*45 + 0*9 + 3 gives pb 2, lp 0, lc 3.
      int pb = 0;
      for (; remainder >= 45; remainder -= 45) {
         pb++;
      }
      int lp = 0;
      for (; remainder >= 9; remainder -= 9) {
         lp++;
      }
      int lc = remainder;
      // Java precedence makes this 768 << (lc + lp); with lc 3 and lp 0 that is 1846 + 6144 = 7990
      // probabilities. The fixed 1846 cover the match, rep, length and distance models; literal
      // coders start at 1846, 768 each.
      int probCount = 1846 + (768 << lc + lp);
      lzmaOutput = new byte[len];
      lookupShorts = new short[probCount];
      int outLimit = len;
      int probBytes = probCount << 1;
      int inputLength = input.length;
      int requiredProbs = 1846 + (768 << lc + lp);
      short[] probs = lookupShorts;
      int skip = 0;
      int afterMatch = 0;
      int prevData = 0;
      // Distances are kept plus one, so outPos - rep0 is the source index; 1 means the byte just
      // written.
      int rep0 = 1;
      int rep1 = 1;
      int rep2 = 1;
      int rep3 = 1;
      int outPos = 0;
      int posMask = (1 << pb) - 1;
      int literalPosMask = (1 << lp) - 1;
      if (probBytes >= requiredProbs << 1) {
         for (int i = 0; i < requiredProbs; i++) {
            // 1024 is half of 2048, i.e. even odds for every bit before any adaptation.
            probs[i] = 1024;
         }
         dataBuffer = input;
         lzmaInputLength = inputLength;
         lzmaInputPos = 0;
         lzmaCode = 0L;
         lzmaRange = 4294967295L;
         // Five bytes are primed; in a valid stream the first is zero, so code still fits in 32
         // bits.
         for (int i = 0; i < 5; i++) {
            lzmaCode = lzmaCode << 8 | readNextByte();
         }
         while (outPos < outLimit) {
            int posState = outPos & posMask;
            // skip is the LZMA state (0..11); together with posState it selects the is-match
            // probability, 16 per state.
            if (decodeBit(0 + (skip << 4) + posState) == 0) {
               // Precedence gives prevData >> (8 - lc): the top lc bits of the previous byte plus
               // the low lp bits of the position choose one 768-entry literal coder.
               int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevData & 0xff) >> 8 - lc));
               // State after a literal: 0..3 become 0, 4..9 drop by 3, 10 and 11 drop by 6.
               if (skip < 4) {
                  skip = 0;
               } else if (skip < 10) {
                  skip -= 3;
               } else {
                  skip -= 6;
               }
               // Right after a match the literal is coded against the byte at rep0. While the
               // decoded bits agree with that byte's bits, the probabilities at offset 256 or 512
               // (by match bit) are used; after the first mismatch decoding falls back to the
               // plain tree.
               if (afterMatch != 0) {
                  byte matchByte = lzmaOutput[outPos - rep0];
                  int symbol = 1;
                  do {
                     int matchBit = matchByte >> 7 & 1;
                     matchByte <<= 1;
                     int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
                     symbol = symbol << 1 | bit;
                     if (matchBit != bit) {
                        for (; symbol < 256; symbol = symbol << 1 | decodeBit(literalBase + symbol)) {}
                        break;
                     }
                  } while (symbol < 256);
                  prevData = symbol & 0xff;
                  afterMatch = 0;
               } else {
                  int symbol = 1;
                  while ((symbol = symbol << 1 | decodeBit(literalBase + symbol)) < 256) {}
                  prevData = symbol & 0xff;
               }
               lzmaOutput[outPos++] = (byte) prevData;
               continue;
            }
            afterMatch = 1;
            int matchLength;
            // Index 192 is is-rep, 204 rep-G0, 216 rep-G1, 228 rep-G2 and 240 is-rep0-long.
            if (decodeBit(skip + 192) == 1) {
               if (decodeBit(skip + 204) == 0) {
                  if (decodeBit(240 + (skip << 4) + posState) == 0) {
                     // short rep: copy a single byte at rep0
                     skip = skip < 7 ? 9 : 11;
                     prevData = lzmaOutput[outPos - rep0] & 0xff;
                     lzmaOutput[outPos++] = (byte) prevData;
                     continue;
                  }
               } else {
                  int distance;
                  if (decodeBit(skip + 216) == 0) {
                     distance = rep1;
                  } else {
                     if (decodeBit(skip + 228) == 0) {
                        distance = rep2;
                     } else {
                        distance = rep3;
                        rep3 = rep2;
                     }
                     rep2 = rep1;
                  }
                  rep1 = rep0;
                  rep0 = distance;
               }
               // A long rep0 match reaches here with rep0 unchanged; other reps have already been
               // moved to the front. Rep lengths use their own coder at 1332.
               matchLength = decodeDistance(1332, posState);
               skip = skip < 7 ? 8 : 11;
            } else {
               // A new match shifts the rep history before rep0 is overwritten.
               rep3 = rep2;
               rep2 = rep1;
               rep1 = rep0;
               skip = skip < 7 ? 7 : 10;
               matchLength = decodeDistance(818, posState);
               int posSlot;
               // The 6-bit slot tree (64 slots) is chosen by length: 0-based lengths 0, 1, 2 and
               // 3-or-more each have their own tree.
               if ((posSlot = decodeBitTree(432 + ((matchLength < 4 ? matchLength : 3) << 6), 6)) >= 4) {
                  // Slots 4 and up encode (2 | low bit) << directBits plus extra bits; e.g. slot 9
                  // gives directBits 3, base 24, distances 24..31.
                  int directBits = (posSlot >> 1) - 1;
                  int distBase = (2 | posSlot & 1) << directBits;
                  // Below slot 14 the extra bits use adaptive reverse trees from index 688. From
                  // slot 14, all but the last four are fixed-probability direct bits and the last
                  // four come from the align tree at 802.
                  if (posSlot < 14) {
                     rep0 = distBase + decodeReverseBitTree(distBase + 688 - posSlot - 1, directBits);
                  } else {
                     int count = directBits - 4;
                     // Works on local copies of range and code and writes them back before
                     // decodeReverseBitTree, which reads the statics.
                     long range = lzmaRange;
                     long code = lzmaCode;
                     int direct = 0;
                     for (int i = count; i > 0; i--) {
                        range >>= 1;
                        direct <<= 1;
                        if (code >= range) {
                           code -= range;
                           direct |= 1;
                        }
                        if (range < 16777216L) {
                           range <<= 8;
                           code = code << 8 | readNextByte();
                        }
                     }
                     lzmaRange = range;
                     lzmaCode = code;
                     rep0 = distBase + (direct << 4) + decodeReverseBitTree(802, 4);
                  }
               } else {
                  // Slots 0..3 are the distance itself.
                  rep0 = posSlot;
               }
               rep0++;
            }
            // Lengths are stored minus 2, so the copied length is 2..273.
            matchLength += 2;
            // Copies one byte at a time so a distance shorter than the length repeats recent
            // output; e.g. rep0 1 with length 5 repeats the last byte five times. The copy stops
            // at outLimit even if the match is longer.
            do {
               prevData = lzmaOutput[outPos - rep0] & 0xff;
               lzmaOutput[outPos++] = (byte) prevData;
            } while (--matchLength > 0 && outPos < outLimit);
         }
      }
      // The probability table and input are released; lzmaOutput remains for the caller to take.
      lookupShorts = null;
      dataBuffer = null;
      System.gc();
   }


   /**
    * Resource layout: a 4-byte big-endian length followed by that many bytes of LZMA data. Any
    * failure, including a missing resource, returns null.
    */
   private static InputStream openCompressedResource(String path) {
      try {
         // The lookup goes through String's class, so a path without a leading slash resolves
         // relative to the java.lang package.
         DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
         byte[] buf = new byte[dis.readInt()];
         dis.readFully(buf);
         dis.close();
         decompressLzma(buf);
         InputStream is = new ByteArrayInputStream(lzmaOutput);
         // The returned stream reads from the decoded array; clearing the static leaves that
         // stream as its only holder.
         lzmaOutput = null;
         return is;
      } catch (Exception ex) {
         return null;
      }
   }

   public GameCanvas(GloftHAWX midlet) {
      super();
      // Full-screen mode is requested before getWidth and getHeight are read for sizeChanged, so
      // the layout starts from the full-screen size.
      this.setFullScreenMode(true);
      GameCanvas.midlet = midlet;
      GameCanvas.running = true;
      
      display = Display.getDisplay(GameCanvas.midlet);
      display.setCurrent(this);
      
      audioPlayer = new DeviceProfile();
      audioPlayer.start();
      new Thread(this).start();
      
      instance = this;
      assetsLoaded = false;
      this.sizeChanged(this.getWidth(), this.getHeight());
      initSensors();
   }

}
