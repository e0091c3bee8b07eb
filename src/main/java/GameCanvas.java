/*
 * Runs the whole game on one full-screen canvas. A thread in run merges key events once per frame,
 * calls repaint and paces frames. paint hands each frame to updateAndRender, which switches on
 * screenState between loading, menus, play, results and the ending. Data files are LZMA-compressed
 * resources that openFile decodes into dataInput, and loaders read them one step per frame, so
 * each step must read in the file's order. During play, entities from entityRecords are spawned
 * into a 216-slot actor pool, updated through activeIndexList and drawn by layer over a map kept
 * in a wrapping back buffer. Progress and settings live in saveData, stored by persistSettings,
 * and accelerometer tilt is turned into synthetic key events.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public final class GameCanvas extends Canvas implements Runnable, DataListener {

   // LZMA decoder state
   private static byte[] dataBuffer;
   /**
    * readNextByte compares lzmaInputPos against this length to know when the compressed input is
    * used up.
    */
   private static int lzmaInputLength;
   /**
    * Range coder width, held in a long so the unsigned 32-bit start value 4294967295 fits; it is
    * shifted left 8 whenever it falls below 2^24.
    */
   private static long lzmaRange;
   /**
    * Code value compared against split points in decodeBit; loaded from the first five input bytes
    * and refilled one byte per renormalisation.
    */
   private static long lzmaCode;
   /**
    * Whole decompressed file, sized from the length in the 13-byte header. openCompressedResource
    * wraps it in a stream and then clears this field.
    */
   private static byte[] lzmaOutput;
   /**
    * Read position in dataBuffer, advanced only by readNextByte.
    */
   private static int lzmaInputPos;
   /**
    * Adaptive probabilities at the fixed LZMA layout offsets used in decompressLzma; each starts
    * at 1024, half of 2048, and the array is dropped after decoding.
    */
   private static short[] lzmaProbs;

   /**
    * Nine x,y pixel pairs, one per mission, read at index mission * 2. drawMissionMap draws each
    * mission marker there and eases the crosshair toward the current mission's pair.
    */
   private static int[] layoutPoints = {136, 138, 148, 133, 89, 172, 87, 161, 80, 200, 76, 125, 72, 138, 58, 134, 52, 129};
   public static GloftHAWX midlet;
   /**
    * Selects the branch updateAndRender runs each frame: 0 boot, 17 file loading, 1 intro, 2 core
    * data, 3 menus, 4 mission loading, 5 play, 6 game over or mission end, 7 quit prompt, 8
    * results, 10 radio message, 12 text page, 13 credits, 14 high scores, 15 link screen, 16 new
    * game and mission select, 19 ending, 20 movie.
    */
   public static int screenState;
   /**
    * Graphics that every drawing helper uses; paint sets it each frame, and captureBackground and
    * updateEnding swap in an off-screen Graphics and restore it afterwards.
    */
   public static Graphics screenGraphics;
   /**
    * Holds the real screen Graphics while captureBackground draws into bufferGraphics; drawWorld
    * draws the HUD through it while blurActive.
    */
   private static Graphics savedScreenGraphics;
   private static Sprite radioSprite;
   
   /**
    * Stored in saveData[182], so state 8 enters the ending in state 19 once per save.
    */
   private static boolean endingShown = false;
   /**
    * The run loop exits when this is false and then destroys the midlet; the quit prompt in state
    * 7 clears it.
    */
   private static boolean running;
   
   /**
    * Time the current frame began; run paces frames from it and showNotify resets it.
    */
   private static long frameStartTime;
   /**
    * Milliseconds spent in repaint for the last frame, shown by the fps overlay of cheat bit 6.
    */
   private static long frameDuration;
   
   /**
    * Counts drawn frames and serves as the animation tick for sprites and blinking; unloadMission
    * resets it to 0.
    */
   public static long frameCounter;
   /**
    * Set false when the results tally starts and true once stateStep has passed every row.
    */
   private static boolean tallyComplete = true;
   /**
    * Keys currently down, built by run from pendingPresses and pendingReleases, one flag bit per
    * key as given by keyToFlag.
    */
   public static int keysHeld;
   /**
    * Keys that went down since the last frame. isKeyPressed tests only this mask, and run
    * overwrites it each frame, so a press is seen for one frame.
    */
   private static int keysPressed;
   public static int keysHeldOrNew;
   /**
    * keyPressed stores key - KEY_NUM2 here; updateNameEntry uses it as the index into
    * keypadLetters, so it is meaningful only for KEY_NUM2 to KEY_NUM9.
    */
   private static int letterKeyIndex;
   private static int keysReleased;
   /**
    * Filled by keyPressed on the event thread and moved into keysPressed by run once per frame, so
    * presses that arrive between frames are kept until then.
    */
   private static int pendingPresses;
   private static int pendingReleases;
   /**
    * Flag of the last pressed key, read and cleared by updateNameEntry; keyReleased and resetInput
    * clear it as well.
    */
   private static int pressedKeyFlag;
   /**
    * Frames since the last key press or release; run increments it and both key handlers reset it
    * to 0.
    */
   public static int keyHoldFrames;
   
   /**
    * Slot indices to update this frame. The first fixedSlotCount entries are 0 to 5, written by
    * initPools, and state 5 rebuilds the rest every frame.
    */
   public static int[] activeIndexList;
   /**
    * The actor pool of 216 slots, laid out as described at initPools; slots hold reused Actor
    * objects, and objects change slots only through the compaction swap in state 5.
    */
   public static Actor[] actors;
   /**
    * firstActiveSlot (6) and spawnPoolEnd (86) bound the range findFreeSlot searches and state 5
    * walks.
    */
   private static int firstActiveSlot;
   private static int spawnPoolEnd;
   /**
    * Number of entries at the front of activeIndexList that state 5 leaves untouched.
    */
   public static int fixedSlotCount;
   public static int nonEffectCount;
   
   /**
    * Length of activeIndexList filled this frame.
    */
   public static int activeCount;
   /**
    * One index list per draw layer. drawWorld draws layer 0 first, so later layers cover earlier
    * ones; startMission sizes six lists at 100 entries and the last at 300.
    */
   public static int[][] drawBuckets;
   /**
    * Fill level of each drawBuckets list; state 5 allocates a fresh zeroed array each frame.
    */
   public static int[] bucketCounts;
   /**
    * Slot of the player actor, set to 2 by loadSpriteTable.
    */
   public static int playerSlot;
   
   /**
    * Lower bound of the effect region at the top of actors. initEffectActor moves it down to take
    * a slot, and state 5 moves it up past expired effects.
    */
   public static int firstEffectSlot;
   /**
    * Slots 4 and 5, set by loadSpriteTable from type 12 entities; 0 means not assigned yet.
    */
   public static int leftWingmanSlot;
   public static int rightWingmanSlot;
   public static int bossSlot;
   
   public static int bossPart4Slot;
   public static int bossPart6Slot;
   public static int bossPart8Slot;
   public static int bossPart12Slot;
   
   public static int bossPart16Slot;
   public static int bossPart21Slot;
   
   /**
    * Player actor, also actors[playerSlot]; the tutorial temporarily replaces it with a preview
    * actor.
    */
   public static Actor player;
   public static Actor currentBoss;
   
   /**
    * 111 groups of 13-byte rows filled by readShotPatterns; each group's row count comes from the
    * file.
    */
   public static byte[][][] effectPatterns = new byte[111][][];
   
   /**
    * Camera top-left in 8.8 fixed point; the view is 240 by 320 pixels, i.e. 61440 by 81920 units.
    */
   public static int viewLeft;
   public static int viewTop;
   
   /**
    * -1 when idle; drawWorld counts it down and flashes the screen white on even values.
    */
   public static int flashCounter = -1;
   /**
    * -1 when idle; drawWorld counts it down, moving the view 3 pixels up and down on alternate
    * frames.
    */
   public static int shakeTimer = -1;
   
   /**
    * Set to 101 by cheat bit 9 and cleared by unloadMission.
    */
   public static int wingmanTimer;
   public static int bonusFireTimer;
   
   /**
    * drawWorld draws livesLeft + 1 life icons; saved in profileBytes[12].
    */
   public static int livesLeft;
   /**
    * Saved in profileBytes[11]; 0 means no continue is offered, and a negative value is held at -1
    * after a continue.
    */
   public static int continuesLeft;
   
   /**
    * Saved in saveData[180] and mirrored in field 6 of menu entry 14, 0 for on and 1 for off.
    */
   public static boolean autoFire = true;
   /**
    * 0 means muted: playSound does nothing then, and the sound entry toggles between 0 and
    * DeviceProfile.soundOnVolume. Saved in saveData[181].
    */
   public static int volumeLevel;
   /**
    * Supplies the random byte stored in each default high score entry.
    */
   public static Random random = new Random();
   /**
    * All text loaded by readStrings; getString maps ids from 1000 up onto the same array.
    */
   private static String[] labelTexts;
   /**
    * Sprites by id, 63 slots. unloadMission keeps ids 3, 9, 20, 28 and 37 and releases the rest;
    * id 20 is the font that drawText uses.
    */
   public static Sprite[] layers = new Sprite[63];
   
   /**
    * Set by startMission(true); while it is set, spawnLinked marks new type 2 actors expired.
    * State 5 clears it after one spawn pass.
    */
   private static boolean checkpointRestart;
   /**
    * Difficulty level 0 to 3, saved in profileBytes[9]; it indexes the GameData tables, with seven
    * scoreTable ints per level.
    */
   public static int difficulty;
   /**
    * Cleared during unskipped route scenes and the blur sequence; the pause key in state 5 and the
    * pause in showNotify check it.
    */
   public static boolean pauseAllowed = true;
   
   /**
    * True between hideNotify and showNotify; run does not repaint while it is set.
    */
   private static boolean paused;
   static int countdownLeft;
   static int countdownLength;
   
   private static Display display = null;
   /**
    * Highest selectable mission index on the map; step 6 of state 16 derives it from the unlocked
    * bits each frame.
    */
   private static int lastUnlockedMission = 0;
   /**
    * This canvas, used by static code to load resources, attach the movie video and register the
    * sensor listener.
    */
   private static GameCanvas instance;
   /**
    * True while the canvas width is not 240; paint then draws only a message.
    */
   private static boolean hidden = false;
   
   /**
    * Set once the intro starts drawing; paint draws the hidden-screen message only after it is
    * set.
    */
   private static boolean assetsLoaded = false;
   /**
    * Time of the last backlight flash; run flashes again after two seconds.
    */
   private static long lastBacklightTime;
   /**
    * Step counter reused by most states with a different meaning in each. Its start value -2 is
    * the first step of the state 17 loader.
    */
   private static int stateStep = -2;
   
   /**
    * Action code passed to KeyInput.isActionPressed in state 15; cleared after each check and on
    * key release.
    */
   private static int keyInputAction = 0;
   /**
    * Intro sprite loaded by the state 17 loader and released when the intro ends.
    */
   private static Sprite splashSprite = null;
   
   private static String splashText = null;
   private static String splashCaption = null;
   
   /**
    * Makes KeyInput.init run only on the first intro frame.
    */
   private static boolean keyInputReady = false;
   /**
    * Frames spent in the intro; updateAndRender changes the picture at 48, 83, 118 and 166.
    */
   private static int introTimer;
   /**
    * 0 to 5; drawWorld draws black bars 4 pixels tall per level. Route scenes raise it by one per
    * frame and normal play lowers it again.
    */
   static int slowMotionLevel;
   /**
    * Set when the player skips a route scene; run stops frame pacing and state 5 stops drawing
    * until the route finishes.
    */
   private static boolean skippingCutscene;
   /**
    * Cleared at mission start and unload; while it is set, state 5 does not start sound 0.
    */
   static boolean checkpointReached;
   
   /**
    * One bit per sprite id from 0 to 63 that the runLoaderStep sprite steps must load.
    */
   private static long spriteLoadMask;
   /**
    * Video control, player, volume and stream of the movie; startPlayer creates them and
    * releaseMovie clears them.
    */
   private static VideoControl videoControl;
   private static Player moviePlayer;
   private static VolumeControl volumeControl;
   private static InputStream movieStream = null;
   
   /**
    * screenState seen on the previous frame; -1 at start, so the first frame also counts as a
    * change.
    */
   private static int prevScreenState = -1;
   
   /**
    * Five preview actors for the aircraft select screen, created while loading in step 7 of state
    * 16.
    */
   static Actor[] menuItems = new Actor[5];
   /**
    * Index 0 to 4 into planeTypes for the chosen aircraft; saved in profileBytes[10].
    */
   static int planeIndex;
   /**
    * Actor and sprite type of each selectable aircraft, also the sprite ids loaded for the select
    * screen.
    */
   private static byte[] planeTypes = {0x5, 0x6, 0x3a, 0x7, 0x29};
   /**
    * Two star ratings per aircraft, read at planeIndex * 2 and planeIndex * 2 + 1;
    * drawAircraftSelect fills that many of four stars.
    */
   private static byte[] menuStars;
   /**
    * Per aircraft, the action of sprite 9 shown as its shot in the select screen and the tutorial.
    */
   private static byte[] planeShotActions;
   /**
    * X of the scrolling aircraft description; lowered 2 per frame, reset to 240 once the text has
    * passed, and to 0 on a new selection.
    */
   private static int planeTextX;
   /**
    * Crosshair position on the mission map, eased toward layoutPoints with scaleStep.
    */
   private static int stageCursorX;
   private static int stageCursorY;
   /**
    * Y of the scrolling mission description; 286 is the start value set whenever a new mission is
    * shown.
    */
   private static int descScrollY;
   /**
    * Second preview actor in the tutorial that shows the lesson's shot or effect.
    */
   private static Actor tutorialEffect;
   private static boolean tutorialShotFired;
   /**
    * Tutorial step timer; once above 0 it counts every frame, and past 30 the lesson advances as
    * if confirmed.
    */
   private static int previewStepTimer;
   /**
    * Set once the star key press of the last tutorial lesson has been seen.
    */
   private static boolean confirmed;
   /**
    * Credits scroll in pixels per frame, -2 to 8, changed by held keys in drawCredits.
    */
   private static int creditsScrollSpeed;
   /**
    * A radio message uses string radioTextBase + radioPage for each page.
    */
   static int radioTextBase;
   /**
    * radioShowing makes state 10 draw the dialog; radioFinished makes it return to play.
    */
   static boolean radioShowing;
   static boolean radioFinished;
   /**
    * Frames on the current radio page part; at 50 the next part or page is shown.
    */
   static int radioPageTimer;
   static boolean abortRequested;
   static int radioPageCount;
   static int radioPage;
   /**
    * X of the radio portrait, starting off screen at 240 and sliding in to 7; the text is drawn
    * only once it reaches 7.
    */
   static int radioPanelX;
   /**
    * Lives value the HUD last showed; a difference from livesLeft starts the life icon animation.
    */
   private static int shownLives;
   private static int lifeAnimFrame;
   private static int lifeAnimLimit;
   private static boolean lifeIconAnimating;
   private static int animatedLifeSlot;
   /**
    * Loop index of unloadMission, kept as a field and set back to 0 after the loop.
    */
   private static int unloadIndex;
   /**
    * Menu backdrop loaded from /S.bs with three palettes; its frames are painted behind menus, the
    * loader and the ending.
    */
   private static Sprite backdropSprite;
   /**
    * Set to 5 when the game returns to view during mission loading.
    */
   private static int msgTimer;
   /**
    * Counter reused by several states: the results count-up, the radio return delay and the
    * aircraft loading in state 16.
    */
   private static int stepCounter;
   /**
    * Weapon level, lives and continues at the start of the mission, restored when the player quits
    * to the menu from state 7.
    */
   private static int missionStartWeaponLevel;
   private static int missionStartLives;
   private static int missionStartContinues;
   /**
    * Entity records of the current mission: a two-byte big-endian count, then records each
    * prefixed by a length byte.
    */
   private static byte[] entityRecords;
   /**
    * Byte offset of each entity's record in entityRecords.
    */
   static int[] recordOffsets;
   private static int entityCount;
   /**
    * Number of type 1 entities, which form the camera route chain.
    */
   private static int chainNodeCount;
   /**
    * Per entity flags. Besides the bits listed in loadSpriteTable, 0x08 marks an entity whose
    * clone chain was spawned and 0x02 one whose actor has died; state 5 spawns no entity with
    * 0x01, 0x02, 0x20 or 0x80 set.
    */
   public static byte[] entityFlags;
   /**
    * Four ints per entity, left, top, right and bottom in 8.8 fixed point, tested by isInView.
    */
   private static int[] boundsBuffer;
   /**
    * Per slot flags of actors; bit 0x80 marks a slot in use.
    */
   private static byte[] activeFlags;
   /**
    * Actor running a route scene; while it is non-null, state 5 moves the camera along the route
    * and limits which actors update.
    */
   public static Actor cutsceneActor;
   /**
    * Byte arrays read by readBlobs, indexed by their order in the file.
    */
   public static byte[][] blobTable;
   private static int blobCount;
   /**
    * Type 0 entity kept in slot 0; startMission places it at the route node and the view follows
    * from there.
    */
   static Actor cameraEntity;
   /**
    * Two ints per route node, x and y in 8.8 fixed point, followed by a -1,-1 end pair.
    */
   public static int[] chainPositions;
   /**
    * Nine config ints per route node, copied from config[1..9] of each type 1 entity.
    */
   public static int[] chainParams;
   /**
    * Left, top, right and bottom offsets in pixels, shared by every actor that is given one of
    * these arrays.
    */
   public static final int[] shotBounds;
   private static int[] defaultOffsets;
   public static final int[] actionEffectBounds;
   /**
    * Path of the map layer 0 tileset read from the level file; playLevelMusic also picks the level
    * music from substrings of it.
    */
   private static String backgroundTilesetPath;
   /**
    * Path of the map layer 1 tileset.
    */
   private static String secondaryPath;
   
   /**
    * Three bytes per map tile, row by row. The first holds transform bits for both layers and a
    * solidity value in its low four bits; the second and third hold the module of layer 0 and
    * layer 1, 255 for none.
    */
   private static byte[] collisionData;
   /**
    * Map size in 16-pixel tiles.
    */
   private static int mapWidth;
   private static int mapHeight;
   
   private static int mapPixelWidth;
   private static int mapPixelHeight;
   
   /**
    * Map width in 8.8 fixed point.
    */
   public static int mapWidthFixed;
   
   /**
    * Path tables built by readLzTables: pathOffsets maps records to entries and entries to
    * pathBytes offsets, and pathTriggerStarts gives each record's start in pathTriggerTicks.
    */
   static short[] pathOffsets;
   static byte[] pathBytes;
   static short[] pathTriggerStarts;
   static byte[] pathTriggerTicks;
   static int pathCount;
   
   /**
    * Tile rectangle last drawn into backImage; drawWorld compares it with the current view so only
    * newly exposed rows and columns are drawn.
    */
   private static int camTileX;
   private static int camTileY;
   private static int camTileRight;
   private static int camTileBottom;
   /**
    * Makes drawWorld redraw every visible tile on its next call; startMission sets it.
    */
   private static boolean camDirty;
   
   /**
    * Offset added to map positions before wrapping into backImage; changed on a route jump so
    * tiles already drawn stay usable.
    */
   private static int backScrollY;
   private static int backScrollX;
   /**
    * Tileset sprites for map layers 0 and 1.
    */
   private static Sprite backgroundLayer;
   private static Sprite overlayTileset;
   /**
    * 256 by 336 pixel ring buffer holding the drawn map; the ending reuses the field for a 240 by
    * 224 text image.
    */
   private static Image backImage;
   private static Graphics backImageGfx;
   /**
    * Enemies counted for the mission; updateScore turns killCount into a percentage of it.
    */
   public static int enemyTotal;
   public static int killCount;
   /**
    * After updateScore, the sum of all nine slot best scores.
    */
   public static int campaignScore;
   /**
    * Points collected during the mission; updateScore replaces it with the mission total.
    */
   public static int missionPoints;
   public static int itemCount;
   public static int medalCount;
   static int tallyLives;
   /**
    * 0 to 3; the HUD shows a partial bar below 3 and an animation at 3.
    */
   public static int specialCharge;
   // Spent with the special charge when the special attack fires.
   static int powerCharge;
   /**
    * Sprite 37 frame for the result grade: 14 by default, then 13, 12 or 11 as more thresholds are
    * met.
    */
   public static int missionGrade;
   /**
    * Set when a high score must be entered; state 6 shows the name entry until updateNameEntry
    * stores it.
    */
   public static boolean highScorePending;
   private static int scoreRank;
   /**
    * Digits typed before the last pound key, joined into a string and compared with cheatCodes.
    */
   private static String inputBuffer;
   /**
    * Ring of the last 32 released key codes minus KEY_NUM0.
    */
   private static int[] typedDigits;
   private static boolean inputComplete;
   /**
    * One bit per cheat code index, toggled by a matching code and read by updateCheats.
    */
   private static int cheatFlags;
   private static int typedDigitCount;
   /**
    * Code at index i toggles bit i of cheatFlags.
    */
   private static String[] cheatCodes;
   /**
    * Blocks keyPressed while set; entering the results screen sets it and the first finished tally
    * row clears it.
    */
   private static boolean isInputLocked;
   /**
    * Menu definitions, seven bytes per entry, read at the end of the state 17 loader. A header
    * entry gives its menu's entry count in field 5 and holds the parent scene and cursor in fields
    * 3 and 4; item entries give label (0), soft keys (2, 3), type (4), target (5) and option value
    * (6).
    */
   private static byte[] menuRecords;
   /**
    * Set when the game over screen ends at mission 8; the next results screen then enters the
    * ending.
    */
   private static boolean campaignFinished;
   /**
    * Frames left of the map blink started by completeCurrentMission at 12; mission map input waits
    * until it reaches 0.
    */
   private static int mapBlinkTimer;
   /**
    * Current tutorial lesson, 0 to 4.
    */
   private static int lessonStep;
   /**
    * Entry index of the shown menu; 3 is the main menu and 16 the in-game menu.
    */
   private static int menuScene;
   /**
    * Selected item within the menu, 0 to the entry count minus 1.
    */
   private static int cursorOffset;
   /**
    * 0 while the title prompt is shown; any key sets it to 1 and the menu entries appear.
    */
   private static int menuPhase;
   /**
    * True when the menu is drawn over the paused mission.
    */
   private static boolean inGameMenu;
   private static int dialogOffset;
   /**
    * Cursor sprite y, eased toward the selected entry.
    */
   private static int menuCursorY;
   /**
    * Shared back-and-forth scroll of text wider than its box; resetTextScroll sets it back on each
    * state change.
    */
   private static int textScrollX;
   private static int textScrollStep;
   /**
    * Counter used for blinking prompts.
    */
   private static int animTick;
   /**
    * Menus and select screens read keys only while this is true.
    */
   private static boolean menuInputEnabled;
   /**
    * A confirm or back key latched by updateMenu and handled after the cursor keys.
    */
   private static int pendingMenuKey;
   /**
    * Set when the game was started from the continue item; aircraft select then skips the tutorial
    * prompt.
    */
   private static boolean continueSelected;
   /**
    * Checked by showNotify in state 3 to keep the music off.
    */
   private static boolean isSubMenu;
   /**
    * ARGB pixels of the 240 by 224 text image that the ending fades.
    */
   private static int[] frameBuffer;
   private static String creditsText;
   /**
    * Fade level 0 to 255 for fadeOverlay.
    */
   private static int textFadeLevel;
   /**
    * Frame counter of the current ending step.
    */
   private static int endingTimer;
   /**
    * Y of the credits text when it stopped, reused for the final prompt.
    */
   private static int creditsStopY;
   /**
    * Pixel height of creditsText measured by measureLine.
    */
   private static int creditsHeight;
   /**
    * Carries a skip pressed during an ending fade-in into the following hold and fade-out.
    */
   private static boolean skipPressed;
   /**
    * Line height of the font; menus use it to centre entries.
    */
   public static int fontHeight;
   /**
    * Character range of the radio page part currently drawn.
    */
   public static int pageStart;
   public static int pageEnd;
   public static boolean lastPageShown;
   /**
    * Six name characters; 0 marks an empty slot.
    */
   private static char[] nameChars;
   /**
    * Characters drawn for the name, with spaces in empty slots.
    */
   private static char[] nameDisplay;
   /**
    * Name slot being edited, 0 to 5.
    */
   private static int nameCursor;
   /**
    * Time of the last name key; a second without input moves the cursor on.
    */
   private static long lastInputTime;
   /**
    * Flag of the key whose letters are being cycled; 0 when none.
    */
   private static int multiTapKey;
   private static boolean nameCharTyped;
   /**
    * First letter of each key from KEY_NUM2 to KEY_NUM9, plus a last entry bounding key 9's range;
    * key index i cycles from keypadLetters[i] up to one below keypadLetters[i + 1].
    */
   private static final char[] keypadLetters;
   /**
    * While true the fifth aircraft cannot be chosen and is drawn as locked; cheat bit 8 clears it,
    * and it is saved in saveData[176].
    */
   static boolean lastPlaneLocked;
   private static RecordStore recordStore;
   /**
    * Byte index and bit number in profileBytes of each mission's completion flag; every entry of
    * missionFlagBit is 0, so mission i uses bit 0 of byte i.
    */
   private static int[] missionFlagByte;
   private static int[] missionFlagBit;
   /**
    * Record image of 184 bytes: profile at 0..55, high score table at 56..175, then 176 plane
    * lock, 177 and 178 marks drawn with sprite 37 frame 15, 179 fourth difficulty shown, 180 auto
    * fire, 181 volume, 182 ending seen, 183 tilt.
    */
   static byte[] saveData;
   /**
    * Working profile of 56 bytes: 0..8 one byte per mission (0x20 unlocked, bit 0 done), 9
    * difficulty, 10 aircraft, 11 continues, 12 lives, 13 weapon level, 14..19 name, 20..55 nine
    * big-endian best scores.
    */
   private static byte[] profileBytes;
   /**
    * Ten 12-byte high score entries; the layout is given in addHighScore.
    */
   private static byte[] highScoreTable;
   /**
    * Loop index for writing default profiles when the record is created.
    */
   private static byte loopIndex;
   
   /**
    * Track currently playing, -1 at start; state 5 stops track 17 once the countdown is over.
    */
   public static int musicTrack;
   /**
    * Audio engine, started in the constructor.
    */
   private static DeviceProfile audioPlayer;
   public static boolean actionMusicOn;
   /**
    * Set by hideNotify and showNotify; paint then clears the screen and input on the next frame
    * with screenState 1 or higher.
    */
   private static boolean wasInterrupted;
   /**
    * Track to play again after showNotify or after leaving the pause menu; -1 when none.
    */
   private static int musicToResume;
   /**
    * Movie position saved by hideNotify and restored by showNotify.
    */
   private static long movieMediaTime;
   /**
    * Stream of the file opened by openFile; loader steps read from it in the file's own order.
    */
   public static DataInputStream dataInput;
   /**
    * Seeded from the clock and used by randomInt.
    */
   private static final Random sharedRandom;
   /**
    * One ARGB row of the fill colour reused by fillAlphaRect; replaced when a wider row is needed.
    */
   private static int[] rowBuffer;
   private static Image alphaRowImage;
   /**
    * Frames in the blur sequence, 60 as set by startBlurEffect.
    */
   private static int blurLength;
   /**
    * Box blur radius for the current frame.
    */
   private static int blurLevel;
   /**
    * Off-screen 240 by 320 image the world is drawn into for the blur; released when the sequence
    * ends.
    */
   private static Image blurImage;
   /**
    * blurPixels holds the captured band and the final result; blurBuffer holds the transposed
    * output of the first pass.
    */
   private static int[] blurPixels;
   private static int[] blurBuffer;
   /**
    * Graphics of blurImage; drawWorld leaves out the player, type 9 actors and the HUD when
    * drawing into it.
    */
   private static Graphics bufferGraphics;
   public static int currentMission;
   /**
    * Frame index of the blur sequence.
    */
   private static int blurFrame;
   /**
    * True while the blur sequence runs; drawWorld then shows the captured image instead of the
    * world.
    */
   public static boolean blurActive;
   /**
    * Top of the captured band, 40; captureHeight is 320 - 80 = 240.
    */
   private static int captureTop;
   private static int captureHeight;
   /**
    * Height of the top and bottom black bars in the blur sequence.
    */
   private static int letterboxHeight;
   /**
    * While true, state 5 skips all spawning and updating, so the world stays as captured.
    */
   private static boolean worldFrozen;
   /**
    * Division table of 51 * 256 entries, enough for sums of up to 51 bytes, the window of radius
    * 25.
    */
   private static byte[] blurTable;
   /**
    * Radius blurTable was last built for.
    */
   private static int blurRadius;
   /**
    * Snow of mission 4: five ints per particle (x, y, dx, dy, size), then three trailing values
    * read by getFromEnd.
    */
   private static int[] snowParticles;
   /**
    * Tilt input on or off, mirrored in field 6 of menu entry 15 and saved in saveData[183].
    */
   private static boolean tiltEnabled;
   
   /**
    * Latest sensor readings divided by 10.
    */
   private static int tiltX;
   private static int tiltY;
   /**
    * Key synthesised from the tilt on the last reading and now; a change releases the old key.
    */
   private static int previousTiltKey;
   private static int currentTiltKey;
   /**
    * URL of the acceleration sensor found by initSensor.
    */
   private static String sensorUrl;
   /**
    * Channel names of that sensor; the first is read as x and the second as y.
    */
   private static String[] sensorChannels;
   /**
    * Tilt x at the start and end of a possible swing; -1000 means no swing has started.
    */
   private static int[] swingTiltX;
   /**
    * Tilt values of the last accepted swing.
    */
   private static int[] lastSwingTiltX;
   /**
    * Times of the swing start and end readings.
    */
   private static long[] tiltTimes;

   static {
      String[] aircraftNames = {"F22", "Rafale", "EF-2000", "Saab-35", "Su-47"};
      menuStars = new byte[]{4, 1, 1, 4, 2, 3, 2, 2, 3, 4};
      planeShotActions = new byte[]{50, 37, 36, 38, 48};
      descScrollY = 286;
      creditsScrollSpeed = 1;
      radioPanelX = 240;
      int[] darkColors = {9945270, 9945270, 5930416, 3098673, 1979736, 3098673, 3098673};
      int[] lightColors = {16777215, 16777215, 16234260, 16152576, 11749632, 16152576, 16152576};
      unloadIndex = 0;
      msgTimer = 0;
      stepCounter = 0;
      missionStartWeaponLevel = 0;
      missionStartLives = 0;
      missionStartContinues = 0;
      shotBounds = new int[]{-5, -15, 5, 15};
      defaultOffsets = new int[]{-5, -30, 5, 30};
      actionEffectBounds = new int[]{-8, -30, 8, 80};
      highScorePending = false;
      scoreRank = 0;
      inputBuffer = "";
      typedDigits = new int[32];
      inputComplete = false;
      cheatCodes = new String[]{"37", "46", "79", "41", "42", "66", "99", "98", "123", "133"};
      isInputLocked = false;
      campaignFinished = false;
      menuPhase = 0;
      dialogOffset = 0;
      menuCursorY = 0;
      textScrollX = 0;
      textScrollStep = 0;
      animTick = 0;
      menuInputEnabled = true;
      continueSelected = false;
      isSubMenu = false;
      frameBuffer = null;
      creditsText = null;
      textFadeLevel = 0;
      endingTimer = 0;
      creditsStopY = 0;
      creditsHeight = 0;
      skipPressed = false;
      fontHeight = 11;
      lastPageShown = false;
      nameChars = new char[6];
      nameDisplay = new char[6];
      lastInputTime = 0L;
      multiTapKey = 0;
      nameCharTyped = false;
      keypadLetters = new char[]{'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};
      lastPlaneLocked = true;
      recordStore = null;
      missionFlagByte = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
      missionFlagBit = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
      saveData = new byte[184];
      profileBytes = new byte[56];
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
      musicTrack = -1;
      musicToResume = -1;
      sharedRandom = new Random(System.currentTimeMillis());
      captureTop = 40;
      captureHeight = 320 - 2 * captureTop;
      letterboxHeight = 0;
      blurTable = new byte[13056];
      tiltEnabled = true;
      tiltX = 0;
      tiltY = 0;
      previousTiltKey = 0;
      currentTiltKey = 0;
      sensorChannels = new String[3];
      swingTiltX = new int[]{-1000, -1000, -1000, -1000};
      lastSwingTiltX = new int[4];
      tiltTimes = new long[4];
   }
   
   /**
    * Feeds decodeBit one input byte; past the end it returns 255 instead of failing, so decoding
    * still runs to the requested length.
    */
   private static int readNextByte() {
      if (lzmaInputPos == lzmaInputLength) {
         return 255;   
      }
      return dataBuffer[lzmaInputPos++] & 255;
   }

   /**
    * Decodes one bit with adaptive probability lzmaProbs[index], an 11-bit chance (out of 2048)
    * that the bit is 0. The split point is (range >> 11) * prob; e.g. range 0xFFFFFFFF and the
    * starting prob 1024 give 2097151 * 1024 = 2147482624, about half the range.
    */
   private static int decodeBit(int index) {
      long modelTable = (lzmaRange >> 11) * lzmaProbs[index];
      if (lzmaCode < modelTable) {
         lzmaRange = modelTable;
         int prob = 2048 - lzmaProbs[index];
         // On a 0 the probability moves 1/32 of the way toward 2048; 1024 becomes 1024 + 1024 / 32
         // = 1056.
         lzmaProbs[index] += prob >> 5;
         // Renormalise: once the range falls below 2^24 one more input byte is shifted into the
         // code, keeping at least 24 bits of precision.
         if (lzmaRange < 16777216L) {
            lzmaCode = lzmaCode << 8 | readNextByte();
            lzmaRange <<= 8;
         }
         return 0;
      }
      // On a 1 the lower part is removed from both range and code, and the probability drops by
      // 1/32 of itself.
      lzmaRange -= modelTable;
      lzmaCode -= modelTable;
      lzmaProbs[index] -= lzmaProbs[index] >> 5;
      if (lzmaRange < 16777216L) {
         lzmaCode = lzmaCode << 8 | readNextByte();
         lzmaRange <<= 8;
      }
      return 1;
   }


   /**
    * Decodes bits most significant first through a tree of 2^bits probabilities starting at index;
    * m is the tree node, and subtracting 2^bits leaves the value. With bits 3 and decoded bits 1,
    * 0, 1, m goes 1, 3, 6, 13 and the result is 13 - 8 = 5.
    */
   private static int decodeBitTree(int index, int bits) {
      int m = 1;
      for (int i = bits; i > 0; --i) {
         m = (m << 1) + decodeBit(index + m);
      }
      return m - (1 << bits);
   }


   /**
    * Decodes a 0-based match length: choice bit at index, second choice bit at index + 1, then a
    * 3-bit low tree per posState, a 3-bit mid tree per posState, or one 8-bit high tree. Results
    * are 0..7, 8..15 or 16..271.
    */
   private static int decodeDistance(int index, int base) {
      if (decodeBit(index) == 0) {
         // The low trees start after the two choice bits, eight probabilities per posState.
         return decodeBitTree(index + 2 + (base << 3), 3);
      }
      if (decodeBit(index + 1) == 0) {
         // The mid trees start 128 further on, after sixteen low trees of eight.
         return 8 + decodeBitTree(index + 130 + (base << 3), 3);
      }
      // The high tree is shared by every posState and follows the sixteen mid trees.
      return 16 + decodeBitTree(index + 258, 8);
   }


   /**
    * Like decodeBitTree but bits arrive least significant first, so the result is assembled in
    * value separately from the tree position bitm.
    */
   private static int decodeReverseBitTree(int index, int bits) {
      // With bits 2 and decoded bits 1 then 0, bitm walks 1, 3, 6 while value becomes 1, since the
      // first bit is the lowest.
      int bitm = 1;
      int value = 0;
      for (int i = 0; i < bits; ++i) {
         int bit = decodeBit(index + bitm);
         bitm = (bitm << 1) + bit;
         value |= bit << i;
      }
      return value;
   }


   /**
    * Decodes a complete LZMA stream, a 13-byte header followed by range-coded data, into
    * lzmaOutput. skip is the 0..11 coder state, afterMatch marks that the last packet was a match
    * so the next literal is coded against the byte at rep0, and rep0 to rep3 are the last four
    * distances.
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
      // The uncompressed size comes from header bytes 5 to 8, little endian; the upper four bytes
      // of the 8-byte size field are not read.
      int len = 0;
      for (int i = 0; i < 4; i++) {
         len += (propsAndLen[i + 5] & 0xff) << (i << 3);
      }
      // props[0] = (pb * 5 + lp) * 9 + lc
      int remainder = props[0];
      int pb = 0;
      for (; remainder >= 45; remainder -= 45) {
         pb++;
      }
      int lp = 0;
      for (; remainder >= 9; remainder -= 9) {
         lp++;
      }
      int lc = remainder;
      // 1846 probabilities for the fixed models plus 768 per literal context; lc 3 and lp 0 give
      // 1846 + 6144 = 7990.
      int probCount = 1846 + (768 << lc + lp);
      lzmaOutput = new byte[len];
      lzmaProbs = new short[probCount];
      int probBytes = probCount << 1;
      int requiredProbs = 1846 + (768 << lc + lp);
      int skip = 0;
      int afterMatch = 0;
      int prevData = 0;
      int rep0 = 1;
      int rep1 = 1;
      int rep2 = 1;
      int rep3 = 1;
      int outPos = 0;
      // posMask and literalPosMask keep the low pb and lp bits of the output position.
      int posMask = (1 << pb) - 1;
      int literalPosMask = (1 << lp) - 1;
      if (probBytes >= requiredProbs << 1) {
         for (int i = 0; i < requiredProbs; i++) {
            lzmaProbs[i] = 1024;
         }
         dataBuffer = input;
         lzmaInputLength = input.length;
         lzmaInputPos = 0;
         lzmaCode = 0L;
         lzmaRange = 4294967295L;
         // The first five input bytes fill the code.
         for (int i = 0; i < 5; i++) {
            lzmaCode = lzmaCode << 8 | readNextByte();
         }
         while (outPos < len) {
            // posState picks per-position models; the isMatch probabilities start at index 0,
            // sixteen per state.
            int posState = outPos & posMask;
            if (decodeBit(0 + (skip << 4) + posState) == 0) {
               // The literal context picks a 768-probability block from the position's low lp bits
               // and the top lc bits of the previous byte; with lc 3 and lp 0, a previous byte
               // 0xE0 gives context 7 and base 1846 + 5376.
               int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevData & 0xff) >> 8 - lc));
               // State after a literal: 0..3 become 0, 4..9 drop by 3, 10 and 11 drop by 6.
               if (skip < 4) {
                  skip = 0;
               } else if (skip < 10) {
                  skip -= 3;
               } else {
                  skip -= 6;
               }
               // Matched literal: while decoded bits agree with the byte at rep0 the probabilities
               // at offset 256 or 512 of the block are used, picked by the match bit; after the
               // first difference decoding continues as a plain literal.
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
                  // Plain literal: eight bits through the tree; symbol starts at 1 and ends
                  // between 256 and 511, and its low byte is the value.
                  int symbol = 1;
                  while ((symbol = symbol << 1 | decodeBit(literalBase + symbol)) < 256) {}
                  prevData = symbol & 0xff;
               }
               lzmaOutput[outPos++] = (byte) prevData;
               continue;
            }
            afterMatch = 1;
            int matchLength;
            // isRep at 192 + state; 1 means the match reuses one of the stored distances.
            if (decodeBit(skip + 192) == 1) {
               // isRepG0 at 204; 0 keeps rep0 as the distance.
               if (decodeBit(skip + 204) == 0) {
                  // isRep0Long at 240 + state * 16 + posState; 0 means a single byte is copied
                  // from rep0.
                  if (decodeBit(240 + (skip << 4) + posState) == 0) {
                     // short rep: copy a single byte at rep0
                     skip = skip < 7 ? 9 : 11;
                     prevData = lzmaOutput[outPos - rep0] & 0xff;
                     lzmaOutput[outPos++] = (byte) prevData;
                     continue;
                  }
               } else {
                  int distance;
                  // isRepG1 at 216 and isRepG2 at 228 choose rep1, rep2 or rep3; the chosen
                  // distance moves to rep0 and the ones in front of it shift down.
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
               // Repeat matches use the length coder at 1332, new matches the one at 818.
               matchLength = decodeDistance(1332, posState);
               skip = skip < 7 ? 8 : 11;
            } else {
               // A new match pushes the old distances down one place before rep0 is decoded.
               rep3 = rep2;
               rep2 = rep1;
               rep1 = rep0;
               skip = skip < 7 ? 7 : 10;
               matchLength = decodeDistance(818, posState);
               int posSlot;
               // The 6-bit position slot comes from one of four trees of 64 probabilities at 432,
               // chosen by the length; lengths of 3 or more share the last tree.
               if ((posSlot = decodeBitTree(432 + ((matchLength < 4 ? matchLength : 3) << 6), 6)) >= 4) {
                  // Slots below 4 are the distance itself. From slot 4 on, the slot gives the top
                  // two bits and the count of lower bits: slot 6 gives directBits 2 and distBase
                  // 8, so distances 8 to 11.
                  int directBits = (posSlot >> 1) - 1;
                  int distBase = (2 | posSlot & 1) << directBits;
                  if (posSlot < 14) {
                     rep0 = distBase + decodeReverseBitTree(distBase + 688 - posSlot - 1, directBits);
                  } else {
                     // Large slots take directBits - 4 bits straight from the range coder at even
                     // odds, then four aligned bits from the reverse tree at 802.
                     int count = directBits - 4;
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
                  rep0 = posSlot;
               }
               // rep0 is kept as distance + 1, so the copy reads outPos - rep0; its start value 1
               // means the previous byte.
               rep0++;
            }
            matchLength += 2;
            // Copies one byte at a time so a distance shorter than the length repeats recent
            // output; e.g. rep0 1 with length 5 repeats the last byte five times. The copy stops
            // at len even if the match is longer.
            do {
               prevData = lzmaOutput[outPos - rep0] & 0xff;
               lzmaOutput[outPos++] = (byte) prevData;
            } while (--matchLength > 0 && outPos < len);
         }
      }
      // Tables and input are released once the stream is decoded; lzmaOutput stays for the caller.
      lzmaProbs = null;
      dataBuffer = null;
      System.gc();
   }


   /**
    * Reads a resource holding a 4-byte big-endian length followed by that many LZMA bytes,
    * decompresses it in memory and returns a stream over the result, or null if any step throws.
    */
   private static InputStream openCompressedResource(String path) {
      try {
         DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
         byte[] buf = new byte[dis.readInt()];
         dis.readFully(buf);
         dis.close();
         decompressLzma(buf);
         InputStream is = new ByteArrayInputStream(lzmaOutput);
         // The stream holds the only reference to the output, so the next decompression starts
         // from a cleared field.
         lzmaOutput = null;
         return is;
      } catch (Exception ex) {
         return null;
      }
   }

   /**
    * Makes this canvas full screen and current, starts the audio engine and the game loop thread,
    * applies the current size and looks for an accelerometer.
    */
   public GameCanvas(GloftHAWX midlet) {
      super();
      this.setFullScreenMode(true);
      GameCanvas.midlet = midlet;
      GameCanvas.running = true;
      
      display = Display.getDisplay(GameCanvas.midlet);
      display.setCurrent(this);
      
      audioPlayer = new DeviceProfile();
      audioPlayer.start();
      // The game loop runs in its own thread and drives paint through repaint and serviceRepaints.
      new Thread(this).start();
      
      instance = this;
      assetsLoaded = false;
      // The starting size is handled like a resize, so hidden matches the real width from the
      // first frame.
      this.sizeChanged(this.getWidth(), this.getHeight());
      initSensor();
   }


    /**
     * Sleeps the calling thread for at least 1 ms; interruptions are ignored.
     */
    public static void pauseFor(int millis) {
        if (millis <= 0) {
            millis = 1;
        }

        try {
            Thread.sleep(millis);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only a 240-pixel width counts as playable. Any other width hides the game and pauses it
     * through hideNotify, and returning to 240 resumes it through showNotify.
     */
    protected final void sizeChanged(int width, int height) {
        if (width == 240) {
            hidden = false;
            showNotify();
        } else {
            hidden = true;
            hideNotify();
        }
    }

    /**
     * Game loop: per pass it merges queued key events, repaints synchronously and holds the frame
     * to 62 ms; when running becomes false it tears the midlet down.
     */
    public final void run() {
        try {
            while (running) {
                frameStartTime = System.currentTimeMillis();

                // Flashing the backlight every two seconds keeps the screen lit during play.
                if (System.currentTimeMillis() - lastBacklightTime > 2000L) {
                    Display.getDisplay(midlet).flashBacklight(0);
                    Display.getDisplay(midlet).flashBacklight(100);
                    lastBacklightTime = System.currentTimeMillis();
                }

                // Bits in pendingPresses are added to keysHeld and bits in pendingReleases are
                // removed, once per frame. Removal comes second, so a bit in both ends up cleared.
                keysPressed = pendingPresses;
                keysReleased = pendingReleases;
                keysHeld |= keysPressed;
                keysHeld &= ~keysReleased;
                pendingPresses = 0;
                pendingReleases = 0;
                ++keyHoldFrames;

                // keysHeldOrNew also keeps this frame's new bits even if they were cleared in the
                // same frame, so they are seen for at least one frame.
                keysHeldOrNew = 0;
                keysHeldOrNew |= keysHeld;
                keysHeldOrNew |= keysPressed;

                // While the canvas is hidden or paused only key merging runs, with a 1 ms sleep
                // per pass.
                if (isShown() && !paused) {
                    repaint();
                    serviceRepaints();
                    frameDuration = System.currentTimeMillis() - frameStartTime;

                    // Frames are held to at least 62 ms, about 16 per second. Pacing is skipped
                    // only while cutsceneActor is set and skippingCutscene is true.
                    if (cutsceneActor == null || !skippingCutscene) {
                        // wait until at least 62 ms have passed since the frame started
                        do {
                            pauseFor(1);
                        }
                        while (System.currentTimeMillis() < frameStartTime + 62L);
                    }

                    // frameCounter counts only frames that were drawn.
                    ++frameCounter;
                } else {
                    pauseFor(1);
                }
            }

            // Stops the audio engine's activity and destroys the midlet once running is false.
            DeviceProfile.active = false;
            Display.getDisplay(midlet).setCurrent(null);
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
            midlet = null;
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    public final void paint(Graphics graphics) {
        screenGraphics = graphics;
        // The message needs layers[20] for its text, so it waits until the font is loaded and the
        // intro has started.
        if (hidden && assetsLoaded && layers[20] != null) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, getWidth(), getHeight());
            String text = getString(1062);
            drawText(text, 0, (getHeight() >> 1) - 20, getWidth(), 1, false, 1);
        } else {
            // The first frame after wasInterrupted, once screenState is at least 1, clears the whole
            // 240x320 screen and resets input.
            if (wasInterrupted && screenState >= 1) {
                resetInput();
                wasInterrupted = false;
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
            }

            try {
                // blurFrame is the frame index from 0 to blurLength-1. The first and last 15
                // frames ease player.localY toward -8192 and 40960. The screen is captured at frame
                // 15 and at the midpoint.
                if (blurActive && screenState == 5) {
                    // captureTop / 15 is 2, so the bars grow 2 pixels per frame while closing.
                    if (blurFrame < 15) {
                        letterboxHeight += captureTop / 15;
                        player.localY += (blurFrame * (-8192 - player.localY) / 15);
                    } else if (blurFrame == 15) {
                        captureBackground();
                        worldFrozen = false;
                        player.setAction(9);
                    } else if (blurFrame > blurLength - 15) {
                        letterboxHeight -= captureTop / 15;
                        player.localY += ((blurFrame - (blurLength - 15)) * (40960 - player.localY) / 15);
                        player.localX = 30976;
                    } else {
                        if (blurFrame == blurLength / 2) {
                            captureBackground();
                            player.setAction(9);
                            player.localX = 30976;
                            player.localY = 81920;
                            worldFrozen = true;
                        }

                        letterboxHeight = captureTop;
                        if (blurFrame < blurLength / 2) {
                            // Blur radius rises from 1 to 25 and falls back. With blurLength 60
                            // and blurFrame 15, the radius is 1+24*15/30 = 13.
                            blurLevel = 1 + 24 * blurFrame / (blurLength / 2);
                            player.localY -= 3072;
                        } else {
                            blurLevel = 1 + 24 * (blurLength - blurFrame) / (blurLength / 2);
                        }

                        // Each middle frame copies the band back from blurImage, so the blur
                        // starts from the unblurred capture and not from last frame's result.
                        blurImage.getRGB(blurPixels, 0, 240, 0, captureTop, 240, captureHeight);
                        // Two box-blur passes swap width and height. The result ends up back in
                        // blurPixels.
                        blurPass(blurPixels, blurBuffer, 240, 0, captureHeight, blurLevel);
                        blurPass(blurBuffer, blurPixels, captureHeight, 0, 240, blurLevel);
                    }

                    // When the sequence ends the buffers are released and play and pausing resume.
                    if (++blurFrame >= blurLength) {
                        bufferGraphics = null;
                        blurPixels = null;
                        blurBuffer = null;
                        blurImage = null;
                        blurFrame = 0;
                        blurActive = false;
                        worldFrozen = false;
                        pauseAllowed = true;
                    }
                }

                updateAndRender();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Starts the movie, reusing the player prefetched during loading when it still exists.
     */
    private static void playMovie() {
        if (moviePlayer != null) {
            startPlayer(false, true);
        } else {
            startPlayer(true, true);
        }
    }

    /**
     * Hides the video, stops and frees the player and closes its stream; a failure at any point
     * still clears all four fields, so later code can test moviePlayer for null.
     */
    private static void releaseMovie() {
        try {
            volumeControl = null;
            if (videoControl != null) {
                videoControl.setVisible(false);
            }
            videoControl = null;
            moviePlayer.stop();
            moviePlayer.deallocate();
            movieStream.close();
            movieStream = null;
            moviePlayer.close();
            moviePlayer = null;
        } catch (Exception ignored) {
            movieStream = null;
            videoControl = null;
            volumeControl = null;
            moviePlayer = null;
        }
    }

    /**
     * load creates and prefetches a player for /movie.3gp fitted to the screen; play shows the
     * video and starts it at volumeLevel. Loading step 1 calls it with load only, and playMovie
     * later calls it with play only.
     */
    private static void startPlayer(boolean load, boolean play) {
        resetInput();

        try {
            if (load) {
                movieStream = instance.getClass().getResourceAsStream("/movie.3gp");
                moviePlayer = Manager.createPlayer(movieStream, "video/3gpp");
                moviePlayer.realize();
                videoControl = (VideoControl) moviePlayer.getControl("VideoControl");
                if (videoControl != null) {
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, instance);
                    int width = videoControl.getSourceWidth();
                    int height = videoControl.getSourceHeight();
                    if (width > 240) {
                        width = 240;
                    }

                    if (height > 320) {
                        height = 320;
                    }

                    // Centres the video; a 176 by 144 source sits at 32, 88.
                    int offsetX = (240 - width) / 2;
                    int offsetY = (320 - height) / 2;
                    videoControl.setDisplayLocation(offsetX, offsetY);
                    videoControl.setDisplaySize(width, height);
                }

                moviePlayer.prefetch();
            }

            if (play) {
                if (videoControl != null) {
                    videoControl.setVisible(true);
                }

                volumeControl = (VolumeControl) moviePlayer.getControl("VolumeControl");
                volumeControl.setLevel(volumeLevel);
                moviePlayer.start();
            }
        } catch (Exception error) {
            // On any failure the stream is closed and the player released. If playback was
            // requested, the screen is framed and control moves to screenState 3.
            if (movieStream != null) {
                try {
                    movieStream.close();
                } catch (Exception ignored) {
                }
            }
            releaseMovie();

            if (play) {
                drawFramedRect(0, -1, 0, 0, 240, 320);
                screenState = 3;
                playSound(18);
            }

        }
    }


	/**
	 * Per-frame dispatcher on screenState: each branch draws its screen, reads keys through
	 * isKeyPressed and sets the next state. Afterwards updateCheats runs and an optional caption
	 * is drawn; any throwable is rethrown unchecked through sneakyThrow.
	 */
	private void updateAndRender()
	{
		try
		{
			// Caption drawn at the end of the frame: -1 for none, a plain string id, or a group
			// number in the upper 16 bits.
			int siText = -1;
			// prevScreenState remembers the state seen last frame, so resetTextScroll runs once on the
			// first frame of each new state.
			if(prevScreenState != screenState)
			{
				prevScreenState = screenState;
				resetTextScroll();
			}
			// State 0 goes straight to the state 17 file loader.
			if(screenState == 0)
			{
				screenState = 17;
			}
			else if(screenState == 1)
			{
				if(keyInputReady == false)
				{
					// keyInputReady guards this so KeyInput is initialised only once.
					KeyInput.init(midlet, this, 240, 320);
					keyInputReady = true;
				}
				// The intro shows four pictures by frame count: a white splash until 48, text
				// until 83, a logo with caption until 118 and a last image until 166.
				if(introTimer < 48)
				{
					drawFramedRect(16777215, -1, 0, 0, getWidth(), getHeight());
					splashSprite.paintModules(screenGraphics, 0, getWidth() >> 1, getHeight() >> 1, 0);
					assetsLoaded = true;
				}
				else if(introTimer < 83)
				{
					drawFramedRect(0, -1, 0, 0, 240, 320);
					drawText(splashText, 10, 65, 220, 1, false, 1);
				}
				else if(introTimer < 118)
				{
					drawFramedRect(0, -1, 0, 0, 240, 320);
					splashSprite.paintModules(screenGraphics, 1, 120, 160, 0);
					drawText(splashCaption, 0, 200, 240, 1, false, 1);
				}
				else if(introTimer < 166)
				{
					drawFramedRect(0, -1, 0, 0, 240, 320);
					splashSprite.paintModules(screenGraphics, 2, 120, 160, 0);
				}
				else
				{
					// After the intro the splash assets are dropped and state 2 starts at
					// stateStep 1.
					drawFramedRect(0, -1, 0, 0, 240, 320);
					splashSprite = null;
					splashText = splashCaption = null;
					screenState = 2;
					stateStep = 1;
					drawProgressBar(1, 4);
					System.gc();
					pauseFor(1);
				}
				introTimer++;
			}
			else if(screenState == 2)
			{
				// State 2 loads the core data one step per frame, drawing progress out of 4, and
				// then asks whether to enable sound.
				drawFramedRect(0, -1, 0, 0, 240, 320);
				if(stateStep > 0)
				{
					drawProgressBar(stateStep, 4);
				}
				// When stateStep reaches 0, steps 1 to 5 have run in order. The skipInt/read pairs
				// must match the order in which the data appears in the file.
				if(stateStep == 0)
				{
					drawText(new StringBuffer().append(getString(1007)).append(getString(1008)).toString(), 0, 156, 240, 1, false, 1);
					drawSoftKeys(true, 290, 289);
					// Mask 2097152 is keyToFlag's flag for code 6 and chooses sound on; 1048576,
					// code 7, chooses sound off. A stored volume of 0 is replaced by the default
					// when sound is turned on.
					if(isKeyPressed(2097152))
					{
						if(saveData[181] == 0)
						{
							volumeLevel = DeviceProfile.defaultVolume;
							saveData[181] = (byte)DeviceProfile.defaultVolume;
						}
						else
						{
							volumeLevel = saveData[181] & 255;
						}
						setMenuField(13, 6, 0);
						screenState = 20;
						// Either answer starts the movie in state 20 with the main menu prepared
						// for when it ends.
						playMovie();
						openMenu(3, 0);
					}
					if(isKeyPressed(1048576))
					{
						volumeLevel = 0;
						saveData[181] = 0;
						setMenuField(13, 6, 1);
						screenState = 20;
						playMovie();
						openMenu(3, 0);
					}
				}
				else if(stateStep == 1)
				{
					// Step 1 loads the backdrop and map sprite and prefetches the movie.
					loadCoreResources();
					startPlayer(true, false);
				}
				else if(stateStep == 2)
				{
					try
					{
						// /cm2 holds three sections, each preceded by an int that skipInt
						// discards: shot patterns, path tables and blobs.
						openFile("/cm2");
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				else if(stateStep == 3)
				{
					skipInt(dataInput);
					readShotPatterns(dataInput);
				}
				else if(stateStep == 4)
				{
					skipInt(dataInput);
					readLzTables(dataInput);
				}
				else if(stateStep == 5)
				{
					skipInt(dataInput);
					readBlobs(dataInput);
					stateStep = 0;
				}
				// stateStep 0 means loading has finished, so it is no longer advanced; otherwise
				// the next step runs on the next frame.
				if(stateStep > 0)
				{
					stateStep++;
					System.gc();
					pauseFor(1);
				}
			}
			else if(screenState == 3)
			{
				renderMenu();
				updateMenu();
			}
			else if(screenState == 4)
			{
				// State 4 loads the chosen mission with the map still shown; a bar shows stateStep
				// as a percentage, and from 100 a blinking prompt waits for the key runLoaderStep
				// checks.
				drawMenuFrame(0);
				drawMissionMap(lastUnlockedMission);
				if(stateStep >= 100)
				{
					if((animTick++) % 10 < 5)
					{
						drawText(getString(1043), 0, 299, 240, 1, false, 3);
					}
				}
				else
				{
					// stateStep is a percentage here. For example, 50 with a frame width of 200
					// fills 100 pixels.
					layers[3].paintFrame(screenGraphics, 4, stateStep * layers[3].getFrameCount(4) / 100, 120, 303, 0, 0, 0);
				}
				runLoaderStep();
				drawSoftKeys(true, 255, 255);
			}
			else
			{
				if(screenState == 5)
				{
					if(!worldFrozen)
					{
						// Entries below fixedSlotCount in activeIndexList are left as they are. This
						// frame's actors are appended after them.
						int newCount = fixedSlotCount;

						// countdownLeft counts down a timer. While it runs, normal input is replaced by
						// command 17.
						if(countdownLeft > 0)
						{
							countdownLeft--;
							// While the countdown runs, sound is reset and effect 17 started again
							// every frame.
							audioPlayer.reset();
							playSound(17);
						}
						else
						{
							// After the countdown, track 17 is stopped and either sound 0 or the
							// level music is kept playing.
							if(musicTrack == 17)
							{
								DeviceProfile.stopTrack(17);
							}
							if(!DeviceProfile.isSoundActive(0) && !player.expired && actionMusicOn && !checkpointReached)
							{
								playSound(0);
							}
							else if(audioPlayer.isPlaying() == false)
							{
								playLevelMusic();
							}
						}

						// Reset bucket counts, then add the player to its bucket
						bucketCounts = new int[drawBuckets.length];
						// The player is the first entry of its bucket, so within its layer it is
						// drawn under the other actors.
						drawBuckets[player.drawLayer][bucketCounts[player.drawLayer]++] = playerSlot;

						// Spawn entities that came into view
						for(int i = 0; i < entityCount; i++)
						{
							// The entity scan loads each visible entity that is not yet present,
							// dead, on-demand or active.
							if((entityFlags[i] & 2) != 0 || (entityFlags[i] & 0x20) != 0 || (entityFlags[i] & 1) != 0 || (entityFlags[i] & 0x80) != 0)
							{
								continue;
							}
							if(!isInView(i))
							{
								continue;
							}

							spawnLinked(i, 0);
						}

						// Walk the in-use pool slots: dead actors free their slot, and live ones
						// are listed for update and drawing.
						for(int i = firstActiveSlot; i < spawnPoolEnd; i++)
						{
							if((activeFlags[i] & 0x80) == 0)
							{
								continue;
							}

							if(actors[i].expired)
							{
								// Unlink the dead actor from its chain
								if(actors[i].chained)
								{
									if(actors[i].parent != null)
									{
										actors[i].parent.linkId = actors[i].linkId;
									}
									if(actors[i].linkId != -1)
									{
										actors[actors[i].linkId].parent = actors[i].parent;
									}
									// Clearing 0x08 undoes the mark spawnChildren set, only when
									// the actor still had health.
									if(actors[i].health > 0)
									{
										entityFlags[actors[i].entityIndex] &= 247;
									}
								}
								// Clearing the flags frees the slot for findFreeSlot.
								activeFlags[i] = 0;
								if(actors[i].entityIndex != -1)
								{
									// 0x02 keeps the entity scan from loading this entity again.
									entityFlags[actors[i].entityIndex] |= 2;
								}
							}
							else if(actors[i].active)
							{
								// Actors with active set are listed and drawn wherever they are.
								activeIndexList[newCount++] = i;

								int tileIndex;
								if((tileIndex = actors[i].drawLayer) >= 0)
								{
									drawBuckets[tileIndex][bucketCounts[tileIndex]++] = i;
								}
							}
							else if(!actors[i].onDemand)
							{
								// Placed actors are listed while in view, type 2 without drawing.
								// Ones never seen are kept unlisted, and ones seen and now outside
								// are killed.
								if(updateVisibility(actors[i]))
								{
									if(actors[i].actorType == 2)
									{
										activeIndexList[newCount++] = i;
									}
									else
									{
										// Other placed actors get their screen position refreshed
										// before drawing.
										actors[i].syncPosition(false);
										int tileIdx;
										if((tileIdx = actors[i].drawLayer) >= 0)
										{
											drawBuckets[tileIdx][bucketCounts[tileIdx]++] = i;
										}
										activeIndexList[newCount++] = i;
									}
									continue;
								}
								else if(actors[i].seenOnScreen == false)
								{
									continue;
								}

								// Mark actors that left the view as dead
								actors[i].expired = true;
							}
							else if(updateVisibility(actors[i]) == false && actors[i].seenOnScreen)
							{
								// Mark actors that left the view as dead
								actors[i].expired = true;
							}
							else
							{
								// On-demand actors stay listed until they have been seen and then
								// leave the view.
								activeIndexList[newCount++] = i;
								int tileIdx;
								if((tileIdx = actors[i].drawLayer) >= 0)
								{
									drawBuckets[tileIdx][bucketCounts[tileIdx]++] = i;
								}
							}
						}

						// The restart flag only has to last through this one spawn pass.
						if(checkpointRestart)
						{
							checkpointRestart = false;
						}

						// nonEffectCount marks where the effect slots begin in activeIndexList.
						nonEffectCount = newCount;

						// Move dead actors in front of firstEffectSlot
						for(int slotIndex = firstEffectSlot; slotIndex < actors.length; slotIndex++)
						{
							if(!actors[slotIndex].expired)
							{
								// This exact effectCode also needs seenOnScreen before it can be
								// dropped. Other states are dropped only when bits 16 to 23 are
								// clear.
								if(actors[slotIndex].effectCode == -2147483568)
								{
									if(updateVisibility(actors[slotIndex]) == false && actors[slotIndex].seenOnScreen && !actors[slotIndex].active)
									{
										actors[slotIndex].expired = true;
									}
								}
								else if((actors[slotIndex].effectCode & 16711680) == 0)
								{
									if(updateVisibility(actors[slotIndex]) == false && !actors[slotIndex].active)
									{
										actors[slotIndex].expired = true;
									}
								}
							}

							// Swapping a dead effect to firstEffectSlot and raising the bound
							// keeps live effects in firstEffectSlot..length-1. With effects in
							// 210..215 and 212 dead, 212 swaps with 210 and the live range becomes
							// 211..215.
							if(actors[slotIndex].expired)
							{
								Actor temp = actors[slotIndex];
								actors[slotIndex] = actors[firstEffectSlot];
								actors[firstEffectSlot] = temp;
								// poolIndex must follow the swap because it records the array index.
								// Without this, any lookup by poolIndex would hit the wrong actor
								// after compaction.
								actors[slotIndex].poolIndex = slotIndex;
								actors[firstEffectSlot].poolIndex = firstEffectSlot;
								firstEffectSlot++;
							}
						}

						// Append the remaining live actors to the active list
						for(int slotIndex = firstEffectSlot; slotIndex < actors.length; slotIndex++)
						{
							// drawLayer is used unchecked as a bucket index here, so every live
							// effect needs a value from 0 to 6.
							activeIndexList[newCount++] = slotIndex;
							int tileIdx = actors[slotIndex].drawLayer;
							drawBuckets[tileIdx][bucketCounts[tileIdx]++] = slotIndex;
						}

						// nonEffectCount covers only the flagged range plus the fixedSlotCount prefix.
						// activeCount also counts the pooled live actors appended just above.
						activeCount = newCount;

						// Update all active actors
						if(cutsceneActor == null)
						{
							for(int idx = 0; idx < newCount; idx++)
							{
								// Normal play: each listed actor updates once, in list order.
								actors[activeIndexList[idx]].update();
							}
							// The slow-motion level decays by one per frame while the player is alive, and
							// climbs back toward 5 during a route scene.
							if(!player.expired && slowMotionLevel > 0)
							{
								slowMotionLevel--;
							}
						}
						else
						{
							pauseAllowed = false;

							// Move the camera entity along its route
							cameraEntity.moveAlongRoute();
							// During a route scene the player is held at action 0 unless it is in
							// action 10, 11 or 12.
							if(player.action != 10 && player.action != 11 && player.action != 12)
							{
								player.setAction(0);
							}
							Actor.updateRoutes();
							if(isKeyPressed(1048576))
							{
								skippingCutscene = true;
								keysPressed = 0;
								pauseAllowed = true;
								while(Actor.routeFinished == false)
								{
									Actor.updateRoutes();
								}
							}
							// When the route ends the scene actor dies, and skipping, pausing and
							// drawing return to normal.
							if(Actor.routeFinished)
							{
								cutsceneActor.expired = true;
								cutsceneActor = null;
								Actor.releaseRoute();
								skippingCutscene = false;
								pauseAllowed = true;
							}

							actors[leftWingmanSlot].update();
							actors[rightWingmanSlot].update();
							// In a route scene only types 2, 4 and 51 update fully. Type 28 is
							// only synced, except in three effectCode values. Type 9 follows the
							// player while in effectCode 21 and is killed otherwise.
							for(int i = 0; i < newCount; i++)
							{
								if(actors[activeIndexList[i]].actorType == 2 || actors[activeIndexList[i]].actorType == 4 || actors[activeIndexList[i]].actorType == 51)
								{
									actors[activeIndexList[i]].update();
								}
								else if(actors[activeIndexList[i]].actorType == 28 && actors[activeIndexList[i]].effectCode != 603979776 && actors[activeIndexList[i]].effectCode != 620756992 && actors[activeIndexList[i]].effectCode != 637534208)
								{
									actors[activeIndexList[i]].syncPosition(true);
								}
								else if(actors[activeIndexList[i]].actorType == 9)
								{
									if(actors[activeIndexList[i]].effectCode == 21)
									{
										actors[activeIndexList[i]].localX = player.localX;
										actors[activeIndexList[i]].localY = player.localY;
									}
									else
									{
										actors[activeIndexList[i]].expired = true;
									}
								}
							}
							if(slowMotionLevel < 5)
							{
								slowMotionLevel++;
							}
						}
					}
					if(screenState == 5 && (cutsceneActor == null || !skippingCutscene))
					{
						// Drawing is skipped while a route scene is fast-forwarded.
						drawWorld(true);
					}
					// Pausing is refused while pauseAllowed is false, which is the case during an
					// unskipped route scene.
					if(isKeyPressed(2097152) && pauseAllowed && screenState != 10)
					{
						// Pausing remembers the music track and opens the in-game menu, scene 16.
						screenState = 3;
						DeviceProfile.setResumeTrack(musicTrack);
						audioPlayer.reset();
						openMenu(16, 0);
					}
					if(countdownLeft > 0)
					{
						layers[20].drawText(getString(1118), -5, 30, 240, 8, false, 1);
						drawSpriteFrame(14, 8, frameCounter, 150, 45);
						// countdownLength is the timer's full length and must be non-zero while countdownLeft >
						// 0. With countdownLength 100 and countdownLeft 25, the bar shows 75% of the frame
						// width.
						layers[14].paintFrame(screenGraphics, 9, (countdownLength - countdownLeft) * layers[14].getFrameCount(9) / countdownLength, 150, 45, 0, 0, 0);
					}
				}
				else if(screenState == 6)
				{
					// State 6 draws the frozen world under a dark overlay and serves three cases:
					// name entry for a new high score, the continue prompt when the player is dead
					// with continues left, and a short message before the results or the menu.
					actionMusicOn = false;
					drawWorld(false);
					drawTransition();
					drawMenuFrame(1);
					if(highScorePending)
					{
						drawFramedRect(0, 16777215, 0, 40, 240, 130);
						screenGraphics.setColor(16777215);
						if(frameCounter % 6 < 3)
						{
							drawText(getString(1033), 0, 50, 240, 1, false, 1);
						}
						int totalScore = 0;

						for(int counterIndex = 0; counterIndex < 9; counterIndex++)
						{
							// The score is the sum of nine ints at profileBytes offsets 20, 24, and
							// so on up to 52.
							totalScore += readInt(profileBytes, 20 + (counterIndex << 2));
						}
						drawText(new StringBuffer().append(getString(1029)).append("").append(formatNumber(totalScore)).toString(), 0, 75, 240, 1, false, 0);
						drawText(new StringBuffer().append(getString(1028)).append("").append(scoreRank).toString(), 0, 90, 240, 1, false, 0);
						drawText(getString(1034), 0, 110, 240, 1, false, 0);
						updateNameEntry();
						// This early return skips updateCheats and the siText overlay for the
						// rest of this frame.
						return;
					}
					// Only a continuesLeft of exactly 0 skips this prompt, so -1 also offers a
					// continue.
					if(player.health <= 0 && continuesLeft != 0)
					{
						if(stateStep >= 0)
						{
							drawSoftKeys(true, 290, 289);
						}
						else
						{
							drawSoftKeys(true, 288, 289);
						}
						drawFramedRect(0, 16777215, 0, 100, 240, 100);
						drawText(stateStep >= 0 ? getString(1017) : getString(1018), 0, 115, 240, 1, false, 0);
						drawText(stateStep >= 0 ? getString(1019) : getString(1020), 0, 135, 240, 1, false, 1);
						if(stateStep >= 0)
						{
							drawText(continuesLeft > 0 ? new StringBuffer().append("").append(continuesLeft).toString() : getString(1021), 0, 152, 240, 1, false, 1);
						}
						drawText(new StringBuffer().append(getString(1029)).append("").append(formatNumber(campaignScore)).toString(), 0, 170, 240, 1, false, 0);
						if(isKeyPressed(2105360))
						{
							// Either choice first clears the nine slot best scores.
							resetRecords();
							if(stateStep >= 0)
							{
								// Confirming the first dialog restarts the mission from its
								// checkpoint; the second unloads the mission and opens the mission
								// map.
								startMission(true);
								screenState = 5;
								stopSound();
							}
							else
							{
								unloadMission();
								loadCoreResources();
								Actor.weaponLevel = 0;
								screenState = 16;
								stateStep = 6;
								descScrollY = 286;
							}
							// A negative continuesLeft is pinned to -1 rather than decremented.
							if(continuesLeft < 0)
							{
								continuesLeft = -1;
							}
						}
						else if(isKeyPressed(1048576))
						{
							// stateStep toggles between the two dialogs here: 0 or above for one,
							// -1 for the other.
							stateStep = stateStep >= 0 ? -1 : 0;
						}
					}
					else if(stateStep++ < 20)
					{
						// stateStep counts 20 frames of the end message before unloading.
						drawFramedRect(0, 16777215, 0, 135, 240, 28);
						if(continuesLeft == 0)
						{
							drawText(getString(1014), 0, 143, 240, 1, false, 1);
						}
						else
						{
							drawText(new StringBuffer().append(getString(1072)).append(" ").append(currentMission + 1).append(" ").append(getString(1035)).toString(), 0, 143, 240, 1, false, 1);
						}
						slowMotionLevel = 0;
					}
					else
					{
						unloadMission();
						loadCoreResources();
						// With no continues the game returns to the main menu with a fresh
						// profile; otherwise the results screen starts and counts the remaining
						// lives plus one.
						if(continuesLeft == 0)
						{
							currentMission = 0;
							screenState = 3;
							openMenu(3, 0);
							playSound(18);
							resetProgress();
						}
						else
						{
							stateStep = 0;
							tallyLives = livesLeft + 1;
							screenState = 8;
							tallyComplete = false;
							isInputLocked = true;
						}
						// All key state is cleared so the key that ended the mission does not act
						// on the next screen.
						keysPressed = 0;
						keysHeldOrNew = 0;
						keysHeld = 0;
						pendingReleases = 0;
						resetInput();
						// Mission 8 is the last one; the results screen then checks
						// campaignFinished.
						if(currentMission == 8)
						{
							campaignFinished = true;
						}
					}
				}
				else if(screenState == 7)
				{
					// State 7 asks for confirmation: stateStep 1 quits to the main menu, any other
					// value exits the application. It is drawn over the world when reached from
					// the in-game menu.
					if(!inGameMenu)
					{
						drawMenuFrame(0);
						drawSpriteFrame(37, 4, 0, 120, 100);
						drawText(getString(1115), 0, 90, 240, 1, false, 1);
						drawText(new StringBuffer().append(getString(1007)).append(getString(1011)).toString(), 0, 140, 240, 1, false, 3);
					}
					else
					{
						drawWorld(false);
						drawTransition();
						drawMenuFrame(1);
						setClipRect(screenGraphics, 0, 0, 240, 320);
						drawSpriteFrame(37, 7, 0, 120, 100);
						drawText(getString(1115), 0, (25 - fontHeight) / 2, 240, 1, false, 1);
						if(stateStep == 1)
						{
							drawText(new StringBuffer().append(getString(1007)).append(getString(1010)).toString(), 45, 120, 150, 1, false, 1);
						}
						else
						{
							drawText(new StringBuffer().append(getString(1007)).append(getString(1011)).toString(), 45, 130, 150, 1, false, 1);
						}
					}
					if(isKeyPressed(2097152))
					{
						if(stateStep == 1)
						{
							// Returning to the menu restores the weapon level, lives and continues
							// saved at mission start.
							screenState = 3;
							Actor.weaponLevel = missionStartWeaponLevel;
							livesLeft = missionStartLives;
							continuesLeft = missionStartContinues;
							unloadMission();
							loadCoreResources();
							openMenu(3, 0);
							playSound(18);
							stateStep = 0;
						}
						else
						{
							// Exiting resets sound, ends the run loop and saves the settings.
							audioPlayer.reset();
							running = false;
							persistSettings(true);
						}
					}
					else if(isKeyPressed(1048576))
					{
						stateStep = 0;
						screenState = 3;
						if(!inGameMenu)
						{
							openMenu(3, 0);
						}
						else
						{
							openMenu(16, 0);
						}
					}
					drawSoftKeys(true, 288, 289);
				}
				else if(screenState == 8)
				{
					// State 8 tallies the results one row per step: the row for the current step
					// counts up with stepCounter and earlier rows show their final value. Confirm
					// first reveals every row, then continues.
					drawMenuFrame(0);
					siText = 1113;
					if(stateStep >= 0)
					{
						drawText(getString(1023), 15, 91, 240, 4, false, 4);
						// countUpValue gives the partial value of the row being counted.
						drawText(new StringBuffer().append(stateStep > 0 ? killCount : countUpValue(killCount, stepCounter, 10)).append("%").toString(), 0, 91, 225, 8, false, 3);
					}
					if(stateStep >= 1)
					{
						drawText(getString(1024), 15, 115, 240, 4, false, 4);
						// The strike row shows 1 when the strike gauge is full at 300 and 0
						// otherwise.
						drawText(new StringBuffer().append(formatNumber(Actor.strikeGauge == 300 ? 1 : 0)).append(" x ").append(formatNumber(GameData.scoreTable[difficulty * 7 + 5])).toString(), 0, 115, 225, 8, false, 3);
					}
					if(stateStep >= 2)
					{
						drawText(getString(1025), 15, 139, 240, 4, false, 4);
						drawText(new StringBuffer().append(formatNumber(stateStep > 2 ? tallyLives : countUpValue(tallyLives, stepCounter, 5))).append(" x ").append(formatNumber(GameData.scoreTable[difficulty * 7 + 4])).toString(), 0, 139, 225, 8, false, 3);
					}
					if(stateStep >= 3)
					{
						drawText(getString(1026), 15, 163, 240, 4, false, 4);
						drawText(new StringBuffer().append(formatNumber(stateStep > 3 ? medalCount : countUpValue(medalCount, stepCounter, 10))).append(" x ").append(formatNumber(GameData.scoreTable[difficulty * 7 + 3])).toString(), 0, 163, 225, 8, false, 3);
					}
					if(stateStep >= 4)
					{
						drawText(getString(1027), 15, 187, 240, 4, false, 4);
						drawText(new StringBuffer().append(formatNumber(stateStep > 4 ? itemCount : countUpValue(itemCount, stepCounter, 5))).append(" x ").append(formatNumber(GameData.scoreTable[difficulty * 7 + 2])).toString(), 0, 187, 225, 8, false, 3);
					}
					if(stateStep >= 5)
					{
						drawText(getString(1029), 15, 211, 240, 4, false, 4);
						drawText(formatNumber(stateStep > 5 ? missionPoints : countUpValue(missionPoints, stepCounter, 10)), 0, 211, 225, 8, false, 3);
					}
					if(stateStep >= 6)
					{
						drawText(getString(1028), 15, 251, 240, 4, false, 4);
						drawSpriteFrame(37, missionGrade, frameCounter, 220, 251);
					}
					if(stateStep >= 7)
					{
						drawText(getString(1030), 15, 275, 240, 4, false, 4);
						drawText(formatNumber(stateStep > 7 ? campaignScore : countUpValue(campaignScore, stepCounter, 10)), 0, 275, 225, 8, false, 3);
					}
					// stepCounter runs 0 to 10, so each row takes 11 frames.
					if(stepCounter++ == 10)
					{
						stepCounter = 0;
						stateStep++;
						isInputLocked = false;
					}
					if(stateStep > 7)
					{
						tallyComplete = true;
					}
					if(isKeyPressed(2105360) && stateStep > 7)
					{
						stateStep = 0;
						stepCounter = 0;
						// After the last needed mission the game plays the ending once or returns
						// to the menu; otherwise the mission map opens on the next unlocked
						// mission not yet completed.
						if(completeCurrentMission())
						{
							// endingShown makes the move to state 19 happen only once.
							if(campaignFinished && !endingShown)
							{
								screenState = 19;
								endingShown = true;
							}
							else
							{
								currentMission = 0;
								resetInput();
								screenState = 3;
								openMenu(3, 0);
								playSound(18);
							}
							stateStep = 0;
						}
						else
						{
							screenState = 16;
							int counter = 0;
							// Steps forward from the current mission; a locked mission sets -1 so
							// the next pass starts at 0. From 2, with 3 completed and 4 open, it
							// stops at 4.
							while(counter == 0)
							{
								currentMission = (currentMission + 1) % 9;
								int buttonSlot = missionFlagByte[currentMission];
								int bit = missionFlagBit[currentMission];
								if((profileBytes[buttonSlot] & 32) == 0)
								{
									currentMission = -1;
								}
								else if((profileBytes[buttonSlot] & (1 << bit)) == 0)
								{
									counter = 1;
								}
							}
							stateStep = 6;
							descScrollY = 286;
							// Memory is collected and keys cleared before the map appears.
							flushMemory();
							keysPressed = 0;
							keysHeld = 0;
							pendingPresses = 0;
							pendingReleases = 0;
						}
					}
					else if(isKeyPressed(2105360) && stateStep <= 7)
					{
						// Confirm during the tally jumps to the finished step at once.
						stateStep = 8;
						keysPressed = 0;
						pendingPresses = 0;
					}
					drawSoftKeys(true, 255, 289);
				}
				else if(screenState == 10)
				{
					// State 10 shows a radio message over the world until it finishes or is
					// dropped with the code 7 key.
					drawWorld(false);
					drawMenuFrame(1);
					if(radioShowing && !radioFinished)
					{
						drawDialog();
					}
					if(radioFinished)
					{
						// The first frame sets missionStartWeaponLevel to 5 and shows the hint. The next frame
						// resumes play, so the hint is visible for a single frame.
						if(stepCounter > 4)
						{
							screenState = 5;
							stepCounter = 0;
							radioFinished = false;
							radioShowing = false;
							keysPressed = 0;
						}
						else
						{
							if(abortRequested && !radioShowing)
							{
								drawFramedRect(0, -1, 0, 236, 240, 21);
								drawText(getString(1056), 0, 240, 240, 1, false, 0);
							}
							stepCounter = 5;
						}
					}
					else if(isKeyPressed(1048576))
					{
						// The back key ends the whole message at once.
						radioFinished = true;
						radioShowing = false;
						pageStart = 0;
						pageEnd = 0;
						lastPageShown = false;
					}
				}
				else if(screenState == 12)
				{
					// State 12 shows four strings joined with '^' separators, over the world from
					// the in-game menu or over the backdrop from the main menu.
					int textY;
					if(inGameMenu)
					{
						drawWorld(false);
						drawTransition();
						drawMenuFrame(1);
						siText = -1;
						textY = 105;
					}
					else
					{
						drawMenuFrame(0);
						siText = 720896;
						textY = 115;
					}
					drawSpriteFrame(37, 6, 0, 120, 90);
					drawText(new StringBuffer().append(getString(1201)).append("^").append(getString(1160)).append("^").append(getString(1161)).append("^").append(getString(1203)).toString(), 40, textY, 160, 1, false, 0);
					if(isKeyPressed(1048576))
					{
						screenState = 3;
						if(inGameMenu)
						{
							openMenu(16, 0);
						}
						else
						{
							openMenu(3, 0);
						}
					}
					drawSoftKeys(true, 288, 255);
				}
				else if(screenState == 13)
				{
					// State 13 scrolls the credits; back returns to the main menu.
					if(backdropSprite != null)
					{
						backdropSprite.paintFrame(screenGraphics, 1, 0, 0, 0, 0, 0, 0);
					}
					siText = 917504;
					drawCredits();
					if(isKeyPressed(1048576))
					{
						screenState = 3;
						stateStep = 0;
						creditsText = null;
						openMenu(3, 0);
					}
					drawSoftKeys(true, 288, 255);
				}
				else if(screenState == 14)
				{
					// State 14 shows the ten-entry high score table; the menu enters it with
					// stateStep -140, so the rows move down into place from above.
					drawMenuFrame(0);
					siText = 851968;
					setClipRect(screenGraphics, 0, 87, 240, 233);
					if(stateStep < 90)
					{
						stateStep += 10;
					}
					// Rows slide in as stateStep climbs by 10 to 90, and a row is drawn only once
					// its y reaches 70. Each table row is 12 bytes: byte 0 non-zero marks it as
					// used, the name starts at +2, and the score at +8.
					for(int row = 0; row < 10; row++)
					{
						if(stateStep + row * 20 >= 70)
						{
							drawText(new StringBuffer().append(getString(1036)).append(row + 1).toString(), 4, stateStep + row * 20, 240, 4, false, 0);
							if(highScoreTable[row * 12] != 0)
							{
								drawText(readName(highScoreTable, row * 12 + 2), 68, stateStep + row * 20, 240, 4, false, 0);
								drawText(formatNumber(readInt(highScoreTable, row * 12 + 2 + 6)), 0, stateStep + row * 20, 236, 8, false, 1);
							}
							else
							{
								drawText("--", 68, stateStep + row * 20, 240, 4, false, 0);
								drawText("--", 0, stateStep + row * 20, 236, 8, false, 1);
							}
						}
					}
					// Any key ends the slide at once.
					if(keysPressed != 0)
					{
						stateStep = 90;
					}
					if(isKeyPressed(1048576))
					{
						screenState = 3;
						openMenu(3, 0);
						stateStep = 0;
					}
					drawSoftKeys(true, 288, 255);
				}
				else if(screenState == 15)
				{
					// State 15 hands the screen to KeyInput and turns pressed keys into its action
					// codes; when KeyInput reports the action, the main menu returns.
					stopSound();
					keyInputAction = 0;
					// Only the first matching key sets keyInputAction, and it is cleared again after
					// the check.
					if(isKeyPressed(4100))
					{
						keyInputAction = 23;
					}
					else if(isKeyPressed(1025))
					{
						keyInputAction = 21;
					}
					else if(isKeyPressed(65538))
					{
						keyInputAction = 32;
					}
					else if(isKeyPressed(16392))
					{
						keyInputAction = 24;
					}
					else if(isKeyPressed(2105360))
					{
						keyInputAction = 25;
					}
					else if(isKeyPressed(1048576))
					{
						keyInputAction = 26;
					}
					if(KeyInput.isActionPressed(keyInputAction) == true)
					{
						screenState = 3;
						loadCoreResources();
						openMenu(3, 0);
						playSound(18);
					}
					keyInputAction = 0;
					KeyInput.render(screenGraphics);
				}
				else if(screenState == 16)
				{
					// State 16 is the new game flow: stateStep 0 confirms overwriting progress, 1
					// picks the difficulty, 7 loads the aircraft previews, 3 picks the aircraft, 4
					// offers the tutorial, 5 runs it, 8 asks about auto fire and 6 shows the
					// mission map.
					drawMenuFrame(0);
					if(stateStep == 0)
					{
						siText = 1115;
						drawText(getString(1012), 0, 110, 240, 1, false, 2);
						drawSoftKeys(true, 288, 289);
						if(isKeyPressed(2097152))
						{
							// Confirming resets the profile, saves it and moves to difficulty
							// selection.
							resetProgress();
							persistSettings(true);
							difficulty = 1;
							stateStep = 1;
						}
						if(isKeyPressed(1048576))
						{
							screenState = 3;
							openMenu(3, 0);
						}
					}
					else if(stateStep == 1)
					{
						drawSpriteFrame(37, 4, 0, 120, 100);
						siText = 1116;
						// The fourth difficulty is listed only once saveData[179] is 1.
						int entryCount = saveData[179] == 1 ? 4 : 3;
						int startY = 51;
						int availableHeight = 206;
						int spacing = 30;
						int entryHeight = fontHeight;
						// Centres the entries in the 206-pixel area: with fontHeight 11 and three
						// entries, entryTop is 51 + (206 - 33 - 38) / 2 = 118.
						int entryTop = startY + (availableHeight - entryCount * entryHeight - (entryCount - 1) * (spacing - entryHeight)) / 2;
						int cursorYTarget = 0;
						for(int i = 0; i < entryCount; i++)
						{
							if(difficulty == i)
							{
								cursorYTarget = entryTop + entryHeight / 2 - 1;
								drawSpriteFrame(37, 3, frameCounter, 120, cursorYTarget);
								drawSpriteFrame(37, 1, frameCounter, 120, cursorYTarget);
								drawText(getString(i + 1100), 0, entryTop, 240, 1, false, frameCounter % 10 < 5 ? 1 : 0);
							}
							else
							{
								drawSpriteFrame(37, 2, frameCounter, 120, entryTop + entryHeight / 2 - 1);
								drawText(getString(i + 1100), 0, entryTop, 240, 1, false, 0);
							}
							if(saveData[178] == 1 && saveData[179] == 1 && i == 3)
							{
								drawSpriteFrame(37, 15, frameCounter, 187, entryTop);
							}
							entryTop += spacing;
						}

						// The cursor eases toward the selected entry through scaleStep.
						menuCursorY = menuCursorY + scaleStep(cursorYTarget - menuCursorY);
						drawSpriteFrame(37, 0, frameCounter, 0, menuCursorY);
						drawText(new StringBuffer().append(getString(1019)).append("  ").append(GameData.startContinues[difficulty] == -1 ? getString(1021) : new StringBuffer().append("").append(GameData.startContinues[difficulty]).toString()).toString(), 0, 215, 240, 1, false, 1);
						if(menuInputEnabled)
						{
							if(isKeyPressed(2105360))
							{
								// resetProgress overwrites difficulty, so the chosen level is
								// kept and restored.
								int savedLevel = difficulty;
								resetProgress();
								difficulty = savedLevel;
								stateStep = 7;
								profileBytes[9] = (byte)difficulty;
								stepCounter = 0;
								// Choosing difficulty 3 clears its new-item mark.
								if(difficulty == 3)
								{
									saveData[178] = 0;
								}
								Actor.weaponLevel = 0;
								currentMission = 0;
								livesLeft = 2;
								planeIndex = 0;
								for(int idx = 0; idx < 6; idx++)
								{
									profileBytes[idx + 14] = (byte)nameChars[idx];
								}
								persistSettings(true);
							}
							else if(isKeyPressed(1048576))
							{
								screenState = 3;
								openMenu(3, 0);
							}
							else if(isKeyPressed(1025))
							{
								// Adding entryCount - 1 steps back without a negative result, so 0
								// wraps to the last entry.
								difficulty = (difficulty + entryCount - 1) % entryCount;
							}
							else if(isKeyPressed(65538))
							{
								difficulty = (difficulty + 1) % entryCount;
							}
						}
						drawSoftKeys(true, 288, 289);
					}
					else if(stateStep == 7)
					{
						drawFramedRect(0, -1, 0, 0, 240, 320);
						stopSound();
						drawProgressBar(stepCounter, 5);
						// Frames 1 to 5 each load one character from planeTypes, and frame 6 moves
						// to character select. missionStartWeaponLevel is set to -1 so the increment brings it to
						// 0.
						if(stepCounter != 0)
						{
							if(stepCounter >= 1 && stepCounter <= 5)
							{
								menuItems[stepCounter - 1] = new Actor();
								menuItems[stepCounter - 1].actorType = planeTypes[stepCounter - 1];
								menuItems[stepCounter - 1].localX = 30720;
								menuItems[stepCounter - 1].localY = 79360;
								// Each aircraft sprite is loaded, cached in slot 3 and its preview
								// set to action 7.
								layers[planeTypes[stepCounter - 1]] = new Sprite(planeTypes[stepCounter - 1]);
								layers[planeTypes[stepCounter - 1]].setCacheSlot(3);
								Sprite.blendPalettes(layers[planeTypes[stepCounter - 1]]);
								menuItems[stepCounter - 1].setAction(7);
							}
							else if(stepCounter == 6)
							{
								Sprite.initCache(3, 300);
								planeIndex = 0;
								stateStep = 3;
								planeTextX = 0;
								stepCounter = -1;
							}
						}
						stepCounter++;
						flushMemory();
					}
					else if(stateStep == 3)
					{
						siText = -1;
						drawAircraftSelect();
						if(menuInputEnabled)
						{
							if(isKeyPressed(2105360))
							{
								// Confirm keeps only the chosen aircraft sprite and starts the
								// campaign at mission 0 with two lives and the difficulty's
								// continues.
								for(int idx = 0; idx < planeTypes.length; idx++)
								{
									menuItems[idx] = null;
									if(idx != planeIndex)
									{
										unloadLayer(planeTypes[idx]);
									}
								}
								Actor.weaponLevel = 0;
								currentMission = 0;
								continuesLeft = GameData.startContinues[difficulty];
								livesLeft = 2;
								// Continue goes straight to the map; a new game first offers the
								// tutorial.
								if(continueSelected)
								{
									stateStep = 6;
									descScrollY = 286;
								}
								else
								{
									stateStep = 4;
									descScrollY = 286;
								}
								for(int idx = 0; idx < 6; idx++)
								{
									profileBytes[idx + 14] = (byte)nameChars[idx];
								}
								persistSettings(true);
							}
							else if(isKeyPressed(1048576))
							{
								// Back drops every preview sprite and returns to difficulty
								// selection.
								for(int idx = 0; idx < planeTypes.length; idx++)
								{
									menuItems[idx] = null;
									unloadLayer(planeTypes[idx]);
								}
								stateStep = 1;
							}
							else if(isKeyPressed(16392))
							{
								planeTextX = 0;
								planeIndex = (planeIndex + 1) % planeTypes.length;
								// With the last aircraft locked, stepping right from 3 wraps to 0
								// and stepping left from 0 lands on 3.
								if(lastPlaneLocked && planeIndex == 4)
								{
									planeIndex = 0;
								}
							}
							else if(isKeyPressed(4100))
							{
								planeTextX = 0;
								if(planeIndex == 0)
								{
									planeIndex = planeTypes.length;
								}
								planeIndex = (planeIndex - 1) % planeTypes.length;
								if(lastPlaneLocked && planeIndex == 4)
								{
									planeIndex = 3;
								}
							}
						}
						drawSoftKeys(true, 288, 289);
					}
					else if(stateStep == 4)
					{
						siText = -1;
						// Step 4: back skips the tutorial and shows the map, confirm starts it at
						// lesson 0.
						drawText(new StringBuffer().append(getString(1007)).append(getString(1009)).toString(), 0, 140, 240, 1, false, 3);
						if(isKeyPressed(1048576))
						{
							stateStep = 6;
							descScrollY = 286;
						}
						else if(isKeyPressed(2105360))
						{
							stateStep = 5;
							lessonStep = 0;
						}
						drawSoftKeys(true, 290, 289);
					}
					else if(stateStep == 8)
					{
						// Step 8 sets auto fire from the answer, saves it and shows the map.
						siText = -1;
						drawSpriteFrame(37, 4, 0, 120, 100);
						drawText(getString(1206), 45, 140, 150, 1, false, 3);
						if(isKeyPressed(1048576))
						{
							stateStep = 6;
							descScrollY = 286;
							autoFire = false;
							persistSettings(true);
						}
						else if(isKeyPressed(2097152))
						{
							stateStep = 6;
							descScrollY = 286;
							autoFire = true;
							persistSettings(true);
						}
						setMenuField(14, 6, autoFire ? 0 : 1);
						drawSoftKeys(true, 290, 289);
					}
					else if(stateStep == 5)
					{
						// Step 5 runs the tutorial: back returns to the previous lesson or leaves
						// from lesson 1, and confirm or the timer advances, with lesson 4 moving
						// on to step 8.
						siText = -1;
						drawSpriteFrame(37, 24, frameCounter, 120, 89);
						drawSpriteFrame(37, 0, frameCounter, 0, 120);
						drawText(getString(1163), 0, 34, 240, 1, false, 2);
						setClipRect(screenGraphics, 0, 0, 240, 320);
						drawTutorial();
						if(isKeyPressed(1048576))
						{
							if(lessonStep > 1)
							{
								lessonStep--;
							}
							else
							{
								lessonStep = 0;
								player = null;
								tutorialEffect = null;
								stateStep = 6;
								descScrollY = 286;
							}
							previewStepTimer = 0;
						}
						else if(isKeyPressed(2097152) || previewStepTimer > 30)
						{
							if(lessonStep == 4)
							{
								stateStep = 8;
								confirmed = false;
								lessonStep = 0;
								player = null;
								tutorialEffect = null;
								keysPressed = 0;
							}
							else
							{
								lessonStep++;
							}
							previewStepTimer = 0;
						}
						// Once previewStepTimer has been started, it ticks every frame. Past 30
						// frames it advances as if the key were pressed.
						if(previewStepTimer > 0)
						{
							previewStepTimer++;
						}
						drawSoftKeys(true, 288, 289);
					}
					else if(stateStep == 6)
					{
						// The map allows missions 0 to lastUnlockedMission, with left and right
						// wrapping; input waits while the blink timer runs.
						lastUnlockedMission = 0;
						// weights[0] is 0, so lastUnlockedMission ends one below the number of
						// leading unlocked missions, the index of the last one.
						int[] weights = { 0, 1, 1, 1, 1, 1, 1, 1, 1 };
						// Count the unlocked slots, stopping at the first locked one
						for(int idx = 0; idx < 9 && (profileBytes[idx] & 32) != 0; idx++)
						{
							lastUnlockedMission += weights[idx];
						}
						siText = -1;
						drawMissionMap(lastUnlockedMission);
						if(lastUnlockedMission >= 1)
						{
							drawSpriteFrame(37, 10, frameCounter, 24, 20);
							drawSpriteFrame(37, 9, frameCounter, 207, 20);
						}
						if(mapBlinkTimer <= 0 && stateStep == 6)
						{
							if(isKeyPressed(1048576))
							{
								screenState = 3;
								openMenu(3, 0);
							}
							else if(isKeyPressed(2105360))
							{
								// Confirm starts the mission loader in state 4.
								screenState = 4;
								stateStep = 0;
							}
							else if(isKeyPressed(4100))
							{
								int prevMission = currentMission;
								if(currentMission == 0)
								{
									currentMission = lastUnlockedMission;
								}
								else
								{
									currentMission--;
								}
								if(currentMission != prevMission)
								{
									descScrollY = 286;
								}
							}
							else if(isKeyPressed(16392))
							{
								int prevMission = currentMission;
								if(currentMission == lastUnlockedMission)
								{
									currentMission = 0;
								}
								else
								{
									currentMission++;
								}
								if(currentMission != prevMission)
								{
									descScrollY = 286;
								}
							}
						}
						drawSoftKeys(true, 288, 289);
					}
				}
				else if(screenState == 17)
				{
					// State 17 reads /cm one record per frame on a white screen; when the list
					// ends it loads the menu table and moves to the intro.
					screenGraphics.setClip(0, 0, 240, 320);
					screenGraphics.setColor(16777215);
					screenGraphics.fillRect(0, 0, 240, 320);
					// Startup loads one step per frame. stateStep starts at -2 and opens the file,
					// -1 reads the strings, and after that each record is a command byte. A value
					// of 1 is the menu sprite, -1 ends the list, and anything else is a layer id
					// followed by a size.
					if(stateStep == -2)
					{
						try
						{
							openFile("/cm");
						}
						catch(Exception ex)
						{
							System.out.println("Load file 'cm' fail !");
						}
					}
					else if(stateStep == -1)
					{
						// Settings are loaded before the strings, so the menu setup at the end
						// sees the stored autoFire and tiltEnabled.
						persistSettings(false);
						readStrings(dataInput);
					}
					else if(dataInput != null)
					{
						byte cmd;
						if((cmd = dataInput.readByte()) == 1)
						{
							// The size int is read and not used; Sprite.load reads the sprite
							// itself.
							dataInput.readInt();
							splashSprite = new Sprite();
							splashSprite.load(dataInput);
							splashSprite.buildImages(0, 0, -1, -1, true);
						}
						else if(cmd == -1)
						{
							try
							{
								try
								{
									// The menu table is a count followed by seven bytes per entry;
									// the file is closed after it.
									int count = dataInput.readUnsignedShort();
									menuRecords = new byte[count * 7];
									dataInput.readFully(menuRecords);
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}
								// Option entries 14 and 15 are set to match the loaded settings.
								setMenuField(14, 6, autoFire ? 0 : 1);
								setMenuField(15, 6, tiltEnabled ? 0 : 1);
								closeFile();
								splashText = getString(1003);
								splashCaption = getString(1002);
							}
							catch(Exception ex)
							{
								System.out.println("menu resource or logo error!");
							}
							screenGraphics.setColor(0);
							screenGraphics.fillRect(0, 0, 240, 320);
							// The menu sprite 37 is loaded with cache slot 2 and the cache built
							// with 300 before the intro.
							screenState = 1;
							if(layers[37] == null)
							{
								layers[37] = new Sprite(37);
								Sprite.blendPalettes(layers[37]);
								layers[37].setCacheSlot(2);
							}
							Sprite.initCache(2, 300);
						}
						else
						{
							int size;
							if((size = dataInput.readInt()) > 0)
							{
								layers[cmd] = new Sprite();
								layers[cmd].load(dataInput);
								// The same bit set that runLoaderStep uses decides which sprites
								// get palettes blended; sprite 28 gets its images built now, the
								// others use cache slot 2.
								if((0x508422200c442e0L & 1L << cmd) != 0L)
								{
									Sprite.blendPalettes(layers[cmd]);
								}
								if(cmd == 28)
								{
									layers[cmd].buildImages(0, 0, -1, -1, true);
								}
								else
								{
									layers[cmd].setCacheSlot(2);
								}
							}
						}
					}
					// One step per frame, with a collection pass between steps.
					stateStep++;
					System.gc();
					pauseFor(1);
				}
				else if(screenState == 19)
				{
					updateEnding();
				}
				else if(screenState == 20)
				{
					// State 20 plays the movie with a skip hint; the menu returns when back is
					// pressed, the player is gone or the movie has reached its end.
					pauseFor(10);
					drawFramedRect(0, -1, 0, 0, 240, 320);
					drawText(getString(1013), -1, 305, 240, 8, false, 1);
					if(isKeyPressed(1048576) || moviePlayer == null || moviePlayer.getMediaTime() >= moviePlayer.getDuration())
					{
						resetInput();
						releaseMovie();
						screenState = 3;
						playSound(18);
					}
				}
			}
			// Runs after every state, including the fps and memory overlays of cheat bits 6 and 7.
			updateCheats();
			if(siText != -1)
			{
				setClipRect(screenGraphics, 0, 0, 240, 320);
				int siTextGroup;
				// Captures with a group in the upper 16 bits use string group + 207, and group 11
				// is drawn lower; 720896 is 11 << 16, giving string 218 at y 90.
				if((siTextGroup = siText >> 16) == 11)
				{
					drawText(siText >= 65536 ? getString((siText >> 16) + 207) : getString(siText), 0, 90, 240, 1, false, 2);
				}
				else
				{
					drawText(siText >= 65536 ? getString((siText >> 16) + 207) : getString(siText), 0, 70, 240, 1, false, 2);
				}
			}
		}
		catch(Throwable throwable)
		{
			throw sneakyThrow(throwable);
		}
	}


    /**
     * Picks a level track from markers in the tileset path and starts it unless it is already
     * active. Earlier tests win, so a path with "D_" gets track 2 even if it also contains "C_";
     * with no marker id stays -1, which playSound ignores.
     */
    private static void playLevelMusic() {
        int id = -1;

        if (backgroundTilesetPath.indexOf("D_") != -1 || backgroundTilesetPath.indexOf("A_") != -1) {
            id = 2;
        } else if (backgroundTilesetPath.indexOf("J_") != -1 || backgroundTilesetPath.indexOf("M_") != -1) {
            id = 4;
        } else if (backgroundTilesetPath.indexOf("CT_") != -1) {
            id = 3;
        } else if (backgroundTilesetPath.indexOf("C_") != -1) {
            id = 1;
        }

        if (!DeviceProfile.isSoundActive(id)) {
            playSound(id);
        }
    }

    // Runs one step of the staged loader per call.
    private static void runLoaderStep() {
        try {
            audioPlayer.update();
            // Step 0 unloads the last mission, 1 to 11 build the back buffer and read the level
            // and tilesets, 12 to 79 read sprites, 80 and 81 build the cache and pools. From 100
            // the loader waits for mask 8208, code 5 or KEY_NUM5.
            if (stateStep == 0) {
                unloadMission();
            } else if (stateStep == 1) {
                // 256 by 336 is 16 by 21 tiles, the tile span drawWorld keeps drawn for a 240 by
                // 320 view that straddles tile edges.
                backImageGfx = (backImage = Image.createImage(256, 336)).getGraphics();
                if (backdropSprite != null) {
                    backdropSprite.paintFrame(backImageGfx, 3, 0, 0, 0, 0, 0, 0);
                    backdropSprite = null;
                }
            } else if (stateStep == 2) {
                // Level files are named /lv followed by the mission number.
                openFile(new StringBuffer().append("/lv").append(currentMission).toString());
            } else if (stateStep == 3) {
                // Level header: an int and two shorts are discarded, then the map width and height
                // in tiles and three bytes per tile.
                dataInput.readInt();
                try {
                    dataInput.readUnsignedShort();
                    dataInput.readUnsignedShort();

                    mapWidth = dataInput.readUnsignedShort();
                    mapHeight = dataInput.readUnsignedShort();

                    // Sizes are in 16-pixel tiles. mapPixelWidth and mapPixelHeight are pixels, and
                    // mapWidthFixed is pixels in 8.8 fixed point. For example, a width of 40 gives
                    // 640, and 640 << 8 = 163840.
                    mapPixelWidth = mapWidth << 4;
                    mapPixelHeight = mapHeight << 4;
                    mapWidthFixed = mapPixelWidth << 8;

                    collisionData = new byte[mapWidth * mapHeight * 3];
                    dataInput.readFully(collisionData);
                } catch (Exception ex) {
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 1, 1);
                }

                bossPart12Slot = 0;
            } else if (stateStep == 4) {
                dataInput.readInt();
                // Entity records: a byte count and that many bytes, followed by the tileset paths
                // that step 5 reads.
                entityRecords = new byte[dataInput.readUnsignedShort()];
                dataInput.readFully(entityRecords);
                // loadSpriteTable also adds the sprite ids the entities need to spriteLoadMask.
                loadSpriteTable();
            } else if (stateStep == 5) {
                backgroundTilesetPath = null;
                secondaryPath = null;
                backgroundTilesetPath = dataInput.readUTF();
                secondaryPath = dataInput.readUTF();
                closeFile();
            } else if (stateStep == 6) {
                DeviceProfile.prepare(0);
            } else if (stateStep == 7) {
                try {
                    backgroundLayer = new Sprite();
                    openFile(backgroundTilesetPath);
                    backgroundLayer.readSprite(dataInput);
                    closeFile();
                } catch (Exception ex) {
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 1, 1);
                }
            } else if (stateStep == 8) {
                try {
                    overlayTileset = new Sprite();
                    openFile(secondaryPath);
                    overlayTileset.readSprite(dataInput);
                    closeFile();
                } catch (Exception ex) {
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 1, 1);
                }
            } else if (stateStep == 9) {
                // Mission 5 uses palette 1 for both tilesets.
                int backPalette = 0;
                int overlayPalette = 0;
                if (isMissionSlotFive()) {
                    backPalette = 1;
                    overlayPalette = 1;
                }
                backgroundLayer.buildImages(backPalette, 0, -1, -1, true);
                backgroundLayer.setPalette(backPalette);
                overlayTileset.buildImages(overlayPalette, 0, -1, -1, true);
                overlayTileset.setPalette(overlayPalette);
            } else if (stateStep == 10) {
                radioSprite = new Sprite();
                openFile("/H.bs");
                radioSprite.readSprite(dataInput);
                closeFile();
            } else if (stateStep == 11) {
                openFile("/spr");
                // A fixed set of ids is loaded on top of those the entities asked for.
                spriteLoadMask |= 0x1000000400c000L;
            } else if (stateStep >= 12 && stateStep < 80) {
                // Each record is an id byte followed, for ids of 0 or more, by an int size and the
                // sprite data.
                if (dataInput != null) {
                    byte id;
                    if ((id = dataInput.readByte()) >= 0) {
                        int size;
                        if ((size = dataInput.readInt()) > 0) {
                            // spriteLoadMask holds one bit per sprite id that has to be loaded
                            if ((spriteLoadMask & 1L << id) != 0L && id < layers.length) {
                                if (layers[id] == null) {
                                    System.out.println(new StringBuffer().append("Loading sprite id = ").append(id).toString());
                                    layers[id] = new Sprite(dataInput);
                                    // Each of these long constants is a set of sprite ids, one bit
                                    // per id, tested the same way as spriteLoadMask.
                                    if ((0x508422200c442e0L & 1L << id) != 0L) {
                                        Sprite.blendPalettes(layers[id]);
                                    }
                                    // Sprites in this set use cache slot 3 instead of building
                                    // images now; those in 0x10000000400000L get neither here.
                                    if ((0x4000200008408e0L & 1L << id) != 0L) {
                                        layers[id].setCacheSlot(3);
                                    } else {
                                        if ((0x10000000400000L & 1L << id) == 0L) {
                                            if (id == 55) {
                                                layers[id].setAlpha(0, 128);
                                            }
                                            if (id == 51) {
                                                layers[id].buildImages(1, 0, -1, -1, true);
                                            } else {
                                                if (id == 56) {
                                                    if (isMissionSlotFive()) {
                                                        layers[id].buildImages(5, 0, -1, -1, false);
                                                        layers[id].buildImages(6, 0, -1, -1, true);
                                                    } else {
                                                        layers[id].buildImages(0, 0, -1, -1, false);
                                                        layers[id].buildImages(1, 0, -1, -1, false);
                                                        layers[id].buildImages(2, 0, -1, -1, false);
                                                        layers[id].buildImages(3, 0, -1, -1, false);
                                                        layers[id].buildImages(4, 0, -1, -1, true);
                                                    }
                                                } else {
                                                    // Other sprites build images for every palette,
                                                    // passing true only on the last call.
                                                    for (int i = 0; i < layers[id].paletteCount; i++) {
                                                        if (i == layers[id].paletteCount - 1) {
                                                            layers[id].buildImages(i, 0, -1, -1, true);
                                                        } else {
                                                            layers[id].buildImages(i, 0, -1, -1, false);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Sprites already loaded or not wanted are skipped by their
                                    // size.
                                    dataInput.skipBytes(size);
                                }
                            } else {
                                dataInput.skipBytes(size);
                            }
                        }
                    } else if (id <= -2) {
                        // Ids of -2 or less continue the sprite list in another file, /spr
                        // followed by the negated id.
                        System.out.println("Close stream");
                        openFile(new StringBuffer().append("/spr").append(-id).toString());
                        System.out.println(new StringBuffer().append("Open stream: /spr").append(-id).toString());
                    } else if (id == -1) {
                        closeFile();
                    }
                }
            } else if (stateStep == 80) {
                Sprite.initCache(3, 300);
                spriteLoadMask = 0L;
            } else if (stateStep == 81) {
                initPools();
            } else if (stateStep >= 100 && isKeyPressed(8208)) {
                // Starting play closes the level file, starts the mission fresh and frees map
                // sprite 3.
                closeFile();
                startMission(false);
                resetInput();
                screenState = 5;
                backdropSprite = null;
                stateStep = -1;
                unloadLayer(3);
            }
            // stateStep stops at 100, where the wait for the key happens.
            if (stateStep < 100) {
                stateStep++;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Draws the playfield: updates the map ring buffer for the current view, copies it to the
     * screen in up to four pieces, draws actors by bucket, the snow of mission 4 and the HUD.
     * While blurActive it shows the captured image instead; slow motion bars are drawn in both
     * cases.
     */
    private static void drawWorld(boolean animate) {
        if (!blurActive) {
            Graphics g = screenGraphics;
            // flashCounter-- runs only when shakeTimer is negative and flashCounter is at least 0, and it runs
            // before animate is checked. The counter therefore still falls on frames that do not
            // animate, and the screen flashes white on even counts.
            if (shakeTimer < 0 && flashCounter >= 0 && flashCounter-- % 2 == 0 && animate) {
                drawFramedRect(16777215, -1, 0, 0, 240, 320);
            } else {
                int viewY = viewTop >> 8;
                if (shakeTimer >= 0 && animate) {
                    viewY += shakeTimer % 2 == 0 ? -3 : 3;
                    shakeTimer--;
                }
                int viewX = viewLeft >> 8;
                // The view covers tiles startC..startC + 15 and startR..startR + 20, the 16 by 21
                // tiles the ring holds.
                int startC = viewX >> 4;
                int endC = startC + 15;
                int startR = viewY >> 4;
                int endR = startR + 20;
                // A jump larger than the ring, or camDirty, redraws every tile; smaller moves draw
                // only the exposed strips handled below.
                if (camDirty || ((camTileX > startC) ? (camTileX - startC) : (startC - camTileX)) > 16
                        || ((camTileY > startR) ? (camTileY - startR) : (startR - camTileY)) > 21) {
                    camDirty = false;
                    if (!Actor.routeJumped) {
                        camTileX = startC;
                        camTileY = startR;
                        camTileRight = endC;
                        camTileBottom = endR;
                        drawTiles(startC, startR, endC, endR);
                    }
                }
                // After a route jump the ring offset moves by the tile difference, so tiles
                // already drawn line up with the new view.
                if (Actor.routeJumped) {
                    if (camTileY != startR) {
                        backScrollY += (camTileY << 4) - (startR << 4);
                    } else {
                        backScrollX += (camTileX << 4) - (startC << 4);
                    }
                    camTileX = startC;
                    camTileY = startR;
                    camTileRight = endC;
                    camTileBottom = endR;
                    Actor.routeJumped = false;
                }
                // Moving right draws the columns past the last drawn one; moving left draws from
                // the new left edge up to the old one.
                if (camTileX != startC) {
                    int from;
                    int to;
                    if (camTileX < startC) {
                        from = camTileRight + 1;
                        to = endC;
                    } else {
                        from = startC;
                        to = camTileX - 1;
                    }
                    drawTiles(from, startR, to, endR);
                    camTileX = startC;
                    camTileRight = endC;
                }
                if (camTileY != startR) {
                    int from;
                    int to;
                    if (camTileY < startR) {
                        from = camTileBottom + 1;
                        to = endR;
                    } else {
                        from = startR;
                        to = camTileY - 1;
                    }
                    drawTiles(startC, from, endC, to);
                    camTileY = startR;
                    camTileBottom = endR;
                }
                // copy the wrapped back image onto the screen
                int srcX = (viewX + backScrollX) % 256;
                int srcY;
                if ((srcY = (viewY + backScrollY) % 336) < 0) {
                    srcY += 336;
                }
                if (srcX < 0) {
                    srcX += 256;
                }
                int srcEndX = (viewX + 240 + backScrollX) % 256;
                int srcEndY;
                if ((srcEndY = (viewY + 320 + backScrollY) % 336) < 0) {
                    srcEndY += 336;
                }
                if (srcEndX < 0) {
                    srcEndX += 256;
                }
                // srcEndX can never equal srcX, because 240 is not a multiple of 256. Likewise
                // srcEndY never equals srcY, because 320 is not a multiple of 336. So each test
                // picks between an unwrapped copy and a copy split at the image edge. For example,
                // with srcX = 100, srcEndX = 340 % 256 = 84, so 156 columns are taken from x = 100
                // and 84 from x = 0.
                if (srcEndX > srcX) {
                    if (srcEndY > srcY) {
                        drawSprite(srcX, srcY, 240, 320, 0, 0);
                    } else {
                        drawSprite(srcX, srcY, 240, 320 - srcEndY, 0, 0);
                        drawSprite(srcX, 0, 240, srcEndY, 0, 320 - srcEndY);
                    }
                } else if (srcEndY > srcY) {
                    drawSprite(srcX, srcY, 240 - srcEndX, 320, 0, 0);
                    drawSprite(0, srcY, srcEndX, 320, 240 - srcEndX, 0);
                } else {
                    drawSprite(srcX, srcY, 240 - srcEndX, 320 - srcEndY, 0, 0);
                    drawSprite(srcX, 0, 240 - srcEndX, srcEndY, 0, 320 - srcEndY);
                    drawSprite(0, srcY, srcEndX, 320 - srcEndY, 240 - srcEndX, 0);
                    drawSprite(0, 0, srcEndX, srcEndY, 240 - srcEndX, 320 - srcEndY);
                }
            }
            setClipRect(g, 0, 0, 240, 320);
            for (int j = 0; j < drawBuckets.length; j++) {
                for (int k = 0; k < bucketCounts[j]; k++) {
                    // When drawing into the blur buffer the player and type 9 actors are left out;
                    // the player is drawn over the blurred image later.
                    if (screenGraphics != bufferGraphics || (actors[drawBuckets[j][k]] != player && actors[drawBuckets[j][k]].actorType != 9)) {
                        actors[drawBuckets[j][k]].draw(g, animate);
                    }
                }
            }

            // Mission 4 adds snow, created on first use and dropped by unloadMission.
            if (currentMission == 4) {
                if (snowParticles == null) {
                    int[] buffer = new int[353];
                    for (int i = 0; i < 350; i += 5) {
                        buffer[i + 0] = randomInt(0, 240);
                        buffer[i + 1] = randomInt(0, 320);
                        buffer[i + 2] = randomInt(-2, 2);
                        buffer[i + 3] = randomInt(3, 9);
                        buffer[i + 4] = randomInt(1, 3);
                    }
                    // 70 particles fill 350 ints; the trailing values give drift 3 and wrap sizes
                    // 240 and 320.
                    setFromEnd(buffer, 0, 3);
                    setFromEnd(buffer, 1, 240);
                    setFromEnd(buffer, 2, 320);
                    snowParticles = buffer;
                }

                int[] data;
                if ((data = snowParticles) != null) {
                    int limit = data.length - 3;
                    int wrapX = getFromEnd(data, 1);
                    int wrapY = getFromEnd(data, 2);
                    int drift = getFromEnd(data, 0);
                    for (int idx = 0; idx < limit; idx += 5) {
                        // Each particle's speed changes by at most 1 per frame, clamped to dx
                        // -2..2 and dy 3..9, plus a rightward drift of 0 to 3, and positions wrap
                        // around the screen.
                        data[idx + 2] += randomInt(-1, 1);
                        data[idx + 3] += randomInt(-1, 1);
                        if (data[idx + 2] > 2) {
                            data[idx + 2] = 2;
                        } else if (data[idx + 2] < -2) {
                            data[idx + 2] = -2;
                        }
                        if (data[idx + 3] > 9) {
                            data[idx + 3] = 9;
                        } else if (data[idx + 3] < 3) {
                            data[idx + 3] = 3;
                        }
                        data[idx + 0] += data[idx + 2];
                        data[idx + 1] += data[idx + 3];
                        data[idx + 0] += randomInt(0, drift);
                        if (data[idx + 0] < 0) {
                            data[idx + 0] += wrapX;
                        } else if (data[idx + 0] >= wrapX) {
                            data[idx + 0] -= wrapX;
                        }
                        if (data[idx + 1] < 0) {
                            data[idx + 1] += wrapY;
                        } else if (data[idx + 1] >= wrapY) {
                            data[idx + 1] -= wrapY;
                        }
                    }
                }
                int[] flightBuffer;
                if ((flightBuffer = snowParticles) != null) {
                    int limit = flightBuffer.length - 3;
                    screenGraphics.setColor(16777215);
                    for (int idx = 0; idx < limit; idx += 5) {
                        int x = flightBuffer[idx + 0];
                        int y = flightBuffer[idx + 1];
                        screenGraphics.fillRect(x, y, flightBuffer[idx + 4], flightBuffer[idx + 4]);
                    }
                }
            }

            // A capture into the blur buffer stops before the HUD.
            if (screenGraphics == bufferGraphics) {
                return;
            }
            Graphics graphics;
            setClipRect(graphics = blurActive ? savedScreenGraphics : screenGraphics, 0, 0, 240, 320);
            drawSpriteFrame(14, 0, 0L, 0, 0);

            // The loop runs through livesLeft inclusively. Slots 0 to 2 run from the left at
            // 14-pixel steps, and slots 3 and up are placed from the right edge, so j = 3, 4, 5
            // give x = 200, 214, 228.
            for (int j = 0; j <= livesLeft; j++) {
                if (j < 3) {
                    drawSpriteFrame(14, 1, 0L, 11 + j * 14, 9);
                } else {
                    drawSpriteFrame(14, 1, 0L, 229 - (5 - j) * 14 - 1, 9);
                }
            }

            // A change in lives animates the slot that changed: a loss plays up to frame 9 on the
            // old top slot, a gain up to frame 8 on the new one.
            if (shownLives != livesLeft) {
                lifeIconAnimating = true;
                animatedLifeSlot = Math.max(shownLives, livesLeft);
                lifeAnimLimit = shownLives > livesLeft ? 9 : 8;
                shownLives = livesLeft;
                lifeAnimFrame = 0;
            }

            if (lifeIconAnimating) {
                int iconX = 11 + animatedLifeSlot * 14;
                if (animatedLifeSlot >= 3) {
                    iconX = 229 - (5 - animatedLifeSlot) * 14 - 1;
                }
                drawSpriteFrame(14, 2, lifeAnimFrame, iconX, 9);
                if (lifeAnimFrame++ >= lifeAnimLimit) {
                    lifeAnimFrame = 0;
                    lifeIconAnimating = false;
                }
            }
            if (specialCharge < 3) {
                // The frame is in proportion to specialCharge out of 3. For example, a charge of 2 with 6
                // frames shows frame 4. The cooldown bar below works the same way out of 300.
                layers[14].paintFrame(graphics, 6, specialCharge * layers[14].getFrameCount(6) / 3, 40, 310, 0, 0, 0);
            } else {
                drawSpriteFrame(14, 7, frameCounter, 40, 310);
            }

            if (Actor.strikeGauge < 300) {
                layers[14].paintFrame(graphics, 4, Actor.strikeGauge * layers[14].getFrameCount(4) / 300, 130, 310, 0, 0, 0);
            } else {
                drawSpriteFrame(14, 5, frameCounter, 130, 310);
            }

            if (Actor.bossIntro) {
                setClipRect(screenGraphics, 0, 0, 240, 320);
                drawSpriteFrame(25, 3, frameCounter, 120, 0);
                drawSpriteFrame(25, 4, frameCounter, 120, 320);
            }
        } else {
            // During the blur the captured frame is shown: the whole image while the bars move,
            // the blurred band once they are fully closed.
            Graphics g = screenGraphics;
            if (letterboxHeight != captureTop) {
                g.drawImage(blurImage, 0, 0, 0);
            } else {
                g.drawRGB(blurPixels, 0, 240, 0, captureTop, 240, captureHeight, true);
            }
            player.draw(screenGraphics, true);
            g.setColor(0);
            // Black bars of letterboxHeight pixels close in from the top and bottom edges.
            g.fillRect(0, 0, 240, letterboxHeight);
            g.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
        }
        if (slowMotionLevel > 0) {
            // Bars are 4 pixels per slow-motion step, so level 5 gives a top bar 25 pixels tall
            // before shake.
            int barHeight = slowMotionLevel << 2;
            int shake = 0;
            if (shakeTimer >= 0 && animate) {
                shake = shakeTimer % 2 == 0 ? 2 : -2;
            }
            // Both bars shift by the shake offset, and the top one is drawn 5 pixels taller.
            drawFramedRect(0, -1, 0, 0, 240, barHeight - shake + 5);
            drawFramedRect(0, -1, 0, 320 - barHeight - shake, 240, 320);
            if (slowMotionLevel == 5 && !player.expired && animate) {
                // At full slow motion the skip hint is drawn through drawSoftKeys code 100.
                drawSoftKeys(true, 100, 255);
            }
        }
    }

    /**
     * Paints one animation frame of sprite spriteId: tick modulo the animation's frame count picks
     * the frame, so tick 23 with 5 frames shows frame 3. A missing sprite draws nothing.
     */
    private static void drawSpriteFrame(int spriteId, int frame, long tick, int x, int y) {
        if (layers[spriteId] != null) {
            layers[spriteId].paintFrame(screenGraphics, frame, (int) (tick % layers[spriteId].getFrameCount(frame)), x, y, 0, 0, 0);
        }
    }

    /**
     * Aircraft select: icons along the bottom, the selected aircraft's preview in a clipped window
     * with its shot, two star ratings and a scrolling description.
     */
    private static void drawAircraftSelect() {
        // 160 / 4 places the five icons 40 pixels apart, at x 40 to 200.
        int dist = 160 / (planeTypes.length - 1);
        setClipRect(screenGraphics, 0, 0, 240, 320);
        drawSpriteFrame(37, 8, frameCounter, 0, 0);
        drawText(getString(1057), 0, 20, 240, 1, false, 2);
        for (int i = 0; i < planeTypes.length; i++) {
            if (lastPlaneLocked && i == planeTypes.length - 1) {
                drawSpriteFrame(37, 22, frameCounter, 40 + i * dist, 230);
            } else {
                drawSpriteFrame(planeTypes[i], 7, frameCounter, 40 + i * dist, 230);
            }
            if (i == planeIndex) {
                drawSpriteFrame(37, 16, frameCounter, 40 + i * dist, 230);
            }
        }
        setClipRect(screenGraphics, 80, 56, 80, 157);
        // Previews move up 7680 (30 px) per frame. The selected one starts at 79360 and stops at
        // 40960 after five frames; the others leave the window upward, wrap below 0 and wait again
        // at 79360.
        for (int i = 0; i < planeTypes.length; i++) {
            if (i == planeIndex) {
                if (menuItems[i].localY != 40960) {
                    menuItems[i].localY -= 7680;
                }
            } else if (menuItems[i].localY != 79360) {
                menuItems[i].localY -= 7680;
            }
            if (menuItems[i].localY < 0) {
                menuItems[i].localY = 79360;
            }
            menuItems[i].draw(screenGraphics, true);
        }
        // The shot is drawn only once the selected preview is in place.
        if (menuItems[planeIndex].localY == 40960) {
            drawSpriteFrame(9, planeShotActions[planeIndex], frameCounter,
                    menuItems[planeIndex].localX >> 8,
                    menuItems[planeIndex].localY >> 8);
        }
        setClipRect(screenGraphics, 0, 0, 240, 320);
        drawSpriteFrame(37, planeIndex + 17, frameCounter, 5, 185);
        drawText(getString(1058), 180, 151, 240, 4, false, 1);
        drawText(getString(1059), 180, 185, 240, 4, false, 1);
        int x = 180;
        // Four stars per rating: module 294 up to the rating, 293 for the rest.
        for (int j = 1; j <= 4; j++) {
            int topModule = 294;
            if (menuStars[planeIndex << 1] < j) {
                topModule = 293;
            }
            layers[20].paintModules(screenGraphics, topModule, x, 168, 0);
            int bottomModule = 294;
            if (menuStars[(planeIndex << 1) + 1] < j) {
                bottomModule = 293;
            }
            layers[20].paintModules(screenGraphics, bottomModule, x, 200, 0);
            x += 14;
        }
        int textEnd = drawText(getString(1154 + planeIndex), planeTextX, 286, 65535, 4, false, 1);
        planeTextX -= 2;
        if (textEnd < 0) {
            planeTextX = 240;
        }
        setClipRect(screenGraphics, 0, 0, 240, 320);
    }

    /**
     * Darkens the whole screen with black at 50% opacity.
     */
    public static void drawTransition() {
        setClipRect(screenGraphics, 0, 0, 240, 320);
        fillAlphaRect(screenGraphics, 0, 0, 240, 320, 0, 50);
    }


   /**
    * Draws the mission map: a marker per mission, a blinking marker at index, the crosshair easing
    * toward the current mission, and the mission's title, details and scrolling description.
    */
   private static void drawMissionMap(int index) {
      stageCursorX += scaleStep(layoutPoints[currentMission << 1] - stageCursorX);
      stageCursorY += scaleStep(layoutPoints[(currentMission << 1) + 1] - stageCursorY);
      int atTarget = stageCursorX == layoutPoints[currentMission << 1] && stageCursorY == layoutPoints[(currentMission << 1) + 1] ? 1 : 0;
      drawSpriteFrame(3, 0, frameCounter, 120, 0);

      for(int slot = 0; slot < 9; ++slot) {
         int frame = 6;
         int byteIndex = missionFlagByte[slot];
         int bitIndex = missionFlagBit[slot];
         // Completed and open missions both use frame 6; locked missions use 7.
         if ((profileBytes[byteIndex] & 1 << bitIndex) != 0) {
            frame = 6;
         }

         if ((profileBytes[byteIndex] & 32) == 0) {
            frame = 7;
         }

         // Blink during the last 8 mapBlinkTimer frames, 2 on and 2 off, only when the selection is one
         // of the four slots with stage resources.
         if (mapBlinkTimer > 0 && mapBlinkTimer <= 8 && mapBlinkTimer % 4 < 2 && (currentMission == 1 || currentMission == 3 || currentMission == 6 || currentMission == 8)) {
            frame = 7;
         }

         drawSpriteFrame(3, frame, frameCounter, layoutPoints[slot << 1], layoutPoints[(slot << 1) + 1]);
      }

      // The blinking marker is hidden once every mission is complete.
      if (frameCounter % 6L < 3L && !allMissionsCompleted()) {
         drawSpriteFrame(3, 5, frameCounter, layoutPoints[index << 1], layoutPoints[(index << 1) + 1]);
      }

      screenGraphics.setClip(19, 73, 201, 140);
      drawSpriteFrame(3, atTarget != 0 ? 3 : 2, frameCounter / 2L, stageCursorX, stageCursorY);
      if (mapBlinkTimer > 0) {
         --mapBlinkTimer;
      }

      screenGraphics.setColor(16763904);
      drawLine(stageCursorX, 73, stageCursorX, 213);
      drawLine(19, stageCursorY, 220, stageCursorY);
      screenGraphics.setClip(0, 0, 240, 320);
      String label = getString(1073 + currentMission * 3);
      layers[20].measureText(label);
      if (Sprite.maxLineWidth < 162) {
         drawText(label, 0, 20, 240, 1, false, 2);
      } else {
         // title too wide: scroll it back and forth inside the clip
         screenGraphics.setClip(38, 16, 162, 20);
         int range;
         if ((range = Sprite.maxLineWidth - 162) < 10) {
            range = 10;
         }

         if ((textScrollX += textScrollStep) >= range) {
            textScrollStep = -1;
         } else if (textScrollX <= -range) {
            textScrollStep = 1;
         }

         drawText(label, textScrollX, 20, 240, 1, false, 2);
         screenGraphics.setClip(0, 0, 240, 320);
      }

      drawText(getString(1073 + currentMission * 3 + 1), 0, 40, 240, 1, false, 1);

      drawText(getString(1170 + (currentMission << 1)), 21, 40 + fontHeight + 4, 240, 4, false, 1);

      drawText(getString(1171 + (currentMission << 1)), 0, 40 + fontHeight + 4, 218, 8, false, 1);
      drawSpriteFrame(3, 1, frameCounter, 120, 260);
      --descScrollY;
      screenGraphics.setClip(0, 234, 240, 52);
      int textEndPos;
      // The upper 16 bits of drawText's result are compared with 234, the clip top; once below it,
      // the description starts again at 286.
      if ((textEndPos = drawText(getString(1073 + currentMission * 3 + 2), 5, descScrollY, 230, 1, false, 1)) >> 16 < 234) {
         descScrollY = 286;
      }

      screenGraphics.setClip(0, 0, 240, 320);
   }

   /**
    * Tutorial preview with lessons 1 to 4: the player moves through applyInput, tutorialEffect
    * shows the lesson's shot or effect, and the player is kept inside the preview box. textKey
    * picks the caption string.
    */
   private static void drawTutorial() {
      int textKey = 1204;
      int showCursor = 0;
      // lessonStep 0 builds the preview actors once and moves straight to step 1. The other
      // steps advance only when something outside this method changes lessonStep.
      switch(lessonStep) {
         case 0:
            (player = new Actor()).actorType = planeTypes[planeIndex];
            player.setAction(0);
            player.localX = 30976;
            player.localY = 40960;
            (tutorialEffect = new Actor()).actorType = 50;
            tutorialEffect.localX = -61440;
            tutorialEffect.localY = -81920;
            lessonStep = 1;
            previewStepTimer = 0;
            break;
         case 1:
            textKey = 1204;
            tutorialEffect.actorType = 50;
            player.setAction(player.applyInput(true));
            // Mask 87055 covers codes 1 to 4 and KEY_NUM2, 4, 6 and 8, so any move starts the
            // lesson timer.
            if (isKeyPressed(87055)) {
               ++previewStepTimer;
            }
            break;
         case 2:
            textKey = 1165;
            player.setAction(player.applyInput(true));
            if (tutorialEffect.actorType != 9) {
               tutorialEffect.actorType = 9;
               tutorialEffect.setAction(planeShotActions[planeIndex]);
               tutorialEffect.animFinished = true;
               player.tick = 0;
               tutorialShotFired = false;
            }

            // Mask 8208 is code 5 or KEY_NUM5; the shot replays only after the previous one has
            // finished.
            if (isKeyPressed(8208) && tutorialEffect.animFinished) {
               tutorialEffect.action = -1;
               tutorialEffect.setAction(planeShotActions[planeIndex]);
               ++previewStepTimer;
               tutorialShotFired = true;
            }

            if (tutorialShotFired) {
               textKey = 1168;
            }

            // The timer is held at 29 while the shot plays, so the lesson advances shortly after
            // it ends.
            if (previewStepTimer > 0 && !tutorialEffect.animFinished) {
               previewStepTimer = 29;
            }

            showCursor = 1;
            if (tutorialEffect.animFinished) {
               showCursor = 0;
               tutorialEffect.localX = -61440;
               tutorialEffect.localY = -81920;
            }
            break;
         case 3:
            textKey = 1205;
            if (tutorialEffect.actorType != 28) {
               tutorialEffect.actorType = 28;
               tutorialEffect.setAction(29);
               tutorialEffect.animFinished = true;
            }

            // Mask 256 is KEY_NUM0; it plays action 62 of the type 28 effect at the player.
            if (isKeyPressed(256) && tutorialEffect.animFinished) {
               tutorialEffect.action = -1;
               tutorialEffect.setAction(62);
               tutorialEffect.localX = 30976;
               tutorialEffect.localY = 40960;
               ++previewStepTimer;
            }

            if (tutorialEffect.animFinished) {
               tutorialEffect.localX = -61440;
               tutorialEffect.localY = -81920;
            }

            player.setAction(player.applyInput(true));
            break;
         case 4:
            textKey = 1167;
            if (tutorialEffect.actorType != 9) {
               tutorialEffect.actorType = 9;
               tutorialEffect.setAction(0);
               tutorialEffect.animFinished = true;
            }

            // Mask 262144 is KEY_STAR.
            if (isKeyPressed(262144) && !confirmed) {
               tutorialEffect.setAction(73);
               confirmed = true;
            }

            if (confirmed) {
               textKey = 1169;
            }

            showCursor = 1;
            if (tutorialEffect.animFinished) {
               showCursor = 0;
               tutorialEffect.localX = -61440;
               tutorialEffect.localY = -81920;
               // When the confirmed effect ends, stateStep becomes 8, the auto fire question.
               if (confirmed) {
                  ++previewStepTimer;
                  stateStep = 8;
               }
            }

            player.setAction(player.applyInput(true));
      }

      // keep the player inside the preview box
      if (player.localX + player.hitbox[2] + 5632 > 51200) {
         player.localX = 51200 - player.hitbox[2] - 5632;
      } else if (player.localX + player.hitbox[0] - 5632 < 10240) {
         player.localX = 10240 - player.hitbox[0] + 5632;
      }

      // The box is 10240..51200 by 20480..68608 in 8.8 fixed point, i.e. x 40 to 200 and y 80 to
      // 268, the clip set below; the hitbox and margins keep the sprite inside it.
      if (player.localY + player.hitbox[3] + 6400 + 1536 > 68608) {
         player.localY = 68608 - player.hitbox[3] - 6400 - 1536;
      } else if (player.localY + player.hitbox[1] - 1536 < 20480) {
         player.localY = 20480 - player.hitbox[1] + 1536;
      }

      setClipRect(screenGraphics, 40, 80, 160, 188);
      player.draw(screenGraphics, true);
      // While an effect plays it follows the player.
      if (showCursor != 0) {
         tutorialEffect.localX = player.localX;
         tutorialEffect.localY = player.localY;
      }

      tutorialEffect.draw(screenGraphics, true);
      setClipRect(screenGraphics, 0, 0, 240, 320);
      drawText(getString(textKey), 0, 280, 240, 1, false, 0);
   }

   /**
    * Credits scroll: held keys change the speed, the text is built and measured once, and
    * stateStep is the scroll offset.
    */
   private static void drawCredits() {
      setClipRect(screenGraphics, 0, 90, 240, 190);
      // Mask 65538 (code 2 or KEY_NUM8) speeds up to 8 per frame; 1025 (code 1 or KEY_NUM2) slows
      // down, to 0 within the first 160 pixels and to -2 after. With neither held, only a speed of
      // 0 goes back to 1.
      if (Actor.isKeyDown(65538)) {
         ++creditsScrollSpeed;
         if (creditsScrollSpeed >= 8) {
            creditsScrollSpeed = 8;
         }
      } else if (Actor.isKeyDown(1025)) {
         --creditsScrollSpeed;
         if (stateStep < 160) {
            if (creditsScrollSpeed <= 0) {
               creditsScrollSpeed = 0;
            }
         } else if (creditsScrollSpeed <= -2) {
            creditsScrollSpeed = -2;
         }
      } else if (creditsScrollSpeed == 0) {
         creditsScrollSpeed = 1;
      }

      // The text is built on first use and kept until the screen is left.
      if (creditsText == null) {
         creditsText = getString(1148);
         creditsText = creditsText + "^";
         creditsText = creditsText + getString(1147) + GloftHAWX.separator;
         creditsText = creditsText + "^";

         for(int i = 1; i < 6; ++i) {
            creditsText = creditsText + getString(i + 1148);
            creditsText = creditsText + "^";
         }

         creditsHeight = layers[20].measureLine(creditsText, 240);
      }

      // stateStep is reused here as the credits scroll offset. Text starts at y 320 and moves up.
      // Restart once its bottom passes the clip top at 90, i.e. after 320 + height - 90 px.
      if (stateStep < 320 + creditsHeight - 90) {
         if (creditsScrollSpeed < 0 && stateStep < 160) {
            creditsScrollSpeed = 0;
         }

         stateStep += creditsScrollSpeed;
      } else {
         stateStep = 0;
      }

      drawText(creditsText, 0, 320 - stateStep, 240, 1, false, 1);
      setClipRect(screenGraphics, 0, 0, 240, 320);
   }

   /**
    * Radio dialog: pages advance every 50 frames or on mask 0x202010, and a page too long for the
    * box is shown in parts from pageStart. Finishing the last part of the last page ends the
    * message.
    */
   private static void drawDialog() {
      if ((keysPressed & 0x202010) != 0) {
         radioPageTimer = 50;
      }

      if (radioPageTimer >= 50) {
         radioPageTimer = 0;
         if (lastPageShown) {
            if (radioPage == radioPageCount - 1) {
               radioFinished = true;
               radioShowing = false;
               pageStart = 0;
               pageEnd = 0;
               lastPageShown = false;
               return;
            }

            getString(radioTextBase + radioPage).substring(pageStart, pageEnd);
            lastPageShown = false;
            ++radioPage;
            pageStart = 0;
            pageEnd = 0;
         } else {
            // A part that did not end the page continues where the last draw stopped.
            pageStart = pageEnd;
         }
      }

      int baseY = 140;
      // A single-page message is drawn near the top instead of mid screen.
      if (radioPageCount == 1) {
         baseY = 40;
      }

      int midY = 70;
      int panelHeight = 71;
      int screenWidth = 240;
      int zero = 0;
      int white = 16777215;
      int fillColor = 50943;
      setClipRect(screenGraphics, 0, 0, 240, 320);
      fillAlphaRect(screenGraphics, 0, baseY, 240, 71, fillColor, 70);
      screenGraphics.setColor(white);
      drawLine(0, baseY - 1, 240, baseY - 1);
      drawLine(0, baseY + 71, 240, baseY + 71);
      radioSprite.paintFrame(screenGraphics, 0, 0, radioPanelX, baseY + 5, 0, 0, 0);
      if (radioPanelX == 7) {
         int textHeight;
         // The text is centred in the 71-pixel box, its height capped at the box height.
         if ((textHeight = layers[20].measureLine(getString(radioTextBase + radioPage).substring(pageStart), 172)) > 71) {
            textHeight = 71;
         }

         drawText(getString(radioTextBase + radioPage), 65, baseY + 3 + (71 - textHeight) / 2, 172, 4, true, 3);
      }

      // The panel graphic slides in 50 per frame until it rests at 7. radioPageTimer is held back
      // during the slide so the slide does not count toward the 50-frame timer.
      if (radioPanelX > 7) {
         if ((radioPanelX -= 50) < 7) {
            radioPanelX = 7;
         }

         --radioPageTimer;
      }

      setClipRect(screenGraphics, 0, 0, 240, 320);
      drawText(getString(1013), -1, 305, 240, 8, false, 1);
      drawText(getString(1210), 0, 305, 240, 4, false, 1);
   }

   /**
    * Draws a status text and a 240-pixel bar; 2 of 4 fills 120 pixels.
    */
   private static void drawProgressBar(int done, int total) {
      drawText(getString(1056), 0, 260, 240, 1, false, 1);
      drawFramedRect(16777215, -1, 0, 277, 240, 1);
      drawFramedRect(65503, -1, 0, 277, done * 240 / total, 1);
   }

   /**
    * Frees what the mission loaded: pools, tables, the map buffer and most sprites. Slot indices
    * and counters go back to their start values and sound is stopped.
    */
   private static void unloadMission() {
      entityRecords = null;
      recordOffsets = null;
      entityFlags = null;
      boundsBuffer = null;
      activeIndexList = null;
      actors = null;
      activeFlags = null;
      chainPositions = null;
      chainParams = null;
      playerSlot = 0;
      firstEffectSlot = 0;
      leftWingmanSlot = 0;
      rightWingmanSlot = 0;
      bossSlot = 0;
      bossPart4Slot = 0;
      bossPart6Slot = 0;
      bossPart8Slot = 0;
      bossPart12Slot = 0;
      firstActiveSlot = 0;
      spawnPoolEnd = 0;
      fixedSlotCount = 0;
      nonEffectCount = 0;
      activeCount = 0;
      flashCounter = -1;
      shakeTimer = -1;
      wingmanTimer = 0;
      bonusFireTimer = 0;
      unloadIndex = 0;

      // unload every layer except the shared ones
      for(; unloadIndex < layers.length; ++unloadIndex) {
         if (unloadIndex != 28 && unloadIndex != 9 && unloadIndex != 20 && unloadIndex != 37 && unloadIndex != 3) {
            unloadLayer(unloadIndex);
         }
      }

      unloadIndex = 0;
      Sprite.clearCache(3);
      backImage = null;
      backImageGfx = null;
      collisionData = null;
      backgroundLayer = null;
      overlayTileset = null;
      Actor.spawnedActor = null;
      Actor.cachedActor = null;
      drawBuckets = null;
      player = null;
      currentBoss = null;
      cutsceneActor = null;
      cameraEntity = null;
      frameCounter = 0L;
      actionMusicOn = false;
      checkpointReached = false;
      int idx;
      if (Actor.activeEnemies != null) {
         for(idx = 0; idx < Actor.activeEnemies.length; ++idx) {
            Actor.activeEnemies[idx] = null;
         }
      }

      if (Actor.activeActors != null) {
         for(idx = 0; idx < Actor.activeActors.length; ++idx) {
            Actor.activeActors[idx] = null;
         }
      }

      if (Actor.carriers != null) {
         for(idx = 0; idx < Actor.carriers.length; ++idx) {
            Actor.carriers[idx] = null;
         }
      }

      radioSprite = null;
      snowParticles = null;
      audioPlayer.stopAll();
      Actor.strikeWaves = 0;
      System.gc();
      pauseFor(1);
   }

   /**
    * Resets and drops a sprite slot; an empty slot is just set to null.
    */
   private static void unloadLayer(int slot) {
      if (layers[slot] != null) {
         layers[slot].reset();
      }

      layers[slot] = null;
   }

   /**
    * Loads the menu backdrop and map sprite 3 when they are missing; both stay loaded across
    * missions.
    */
   private static void loadCoreResources() {
      if (backdropSprite == null) {
         try {
            backdropSprite = new Sprite();
            openFile("/S.bs");
            backdropSprite.readSprite(dataInput);
            backdropSprite.buildImages(0, 0, -1, -1, false);
            backdropSprite.buildImages(1, 0, -1, -1, false);
            backdropSprite.buildImages(2, 0, -1, -1, true);
            closeFile();
         } catch (Exception e) {
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 1, 1);
         }
      }

      if (layers[3] == null) {
         layers[3] = new Sprite(3);
         Sprite.blendPalettes(layers[3]);
         layers[3].buildImages(0, 0, -1, -1, false);
         layers[3].buildImages(1, 0, -1, -1, true);
      }

      audioPlayer.playTrack(-2);
   }

   /**
    * Releases extra per-mission sprites for missions 1, 3, 6 and 8; other missions release nothing
    * here.
    */
   public static void unloadStageResources() {
      if (currentMission == 1) {
         unloadLayer(21);
         unloadLayer(11);
         unloadLayer(13);
         unloadLayer(15);
         unloadLayer(29);
         unloadLayer(16);
      } else if (currentMission == 3) {
         unloadLayer(21);
         unloadLayer(8);
         unloadLayer(32);
         unloadLayer(35);
         unloadLayer(26);
         unloadLayer(40);
         unloadLayer(12);
         unloadLayer(43);
      } else if (currentMission == 6) {
         unloadLayer(11);
         unloadLayer(26);
         unloadLayer(32);
         unloadLayer(21);
         unloadLayer(13);
         unloadLayer(15);
         unloadLayer(45);
         unloadLayer(43);
         unloadLayer(17);
      } else if (currentMission == 8) {
         unloadLayer(18);
         unloadLayer(8);
         unloadLayer(21);
         unloadLayer(13);
         unloadLayer(15);
         unloadLayer(43);
         unloadLayer(32);
         unloadLayer(49);
      }

      System.gc();
      pauseFor(1);
   }

   /**
    * Requests a collection and yields for 1 ms.
    */
   public static void flushMemory() {
      System.gc();
      pauseFor(1);
   }

   /**
    * fromCheckpoint false starts the stage fresh and snapshots its state. fromCheckpoint true
    * restarts from that snapshot. player, cameraEntity, actors, chainPositions and chainParams must already be loaded
    * either way.
    */
   private static void startMission(boolean fromCheckpoint) {
      // Pausing is allowed at once only when restarting from a checkpoint.
      pauseAllowed = fromCheckpoint;
      pageStart = 0;
      pageEnd = 0;
      lastPageShown = false;
      currentBoss = null;
      Actor.escapeCount = 0;
      Actor.cannonIdA = 0;
      Actor.cannonIdB = 0;
      Actor.cannonASpawned = false;
      Actor.cannonBSpawned = false;
      Actor.missileIdA = -1;
      Actor.missileIdB = -1;
      Actor.stage = -1;
      Actor.newPatternStep = -1;
      Actor.secondWaveSpawned = false;
      Actor.bossPhaseIndex = 0;
      Actor.newPhaseStep = -1;
      Actor.bossPhaseChanged = false;
      checkpointReached = false;
      int zIndex;
      if (!fromCheckpoint) {
         missionStartWeaponLevel = Actor.weaponLevel;
         missionStartLives = livesLeft;
         missionStartContinues = continuesLeft;
         drawBuckets = null;
         System.gc();
         pauseFor(1);
         // Six draw layers of 100 entries and a seventh of 300.
         drawBuckets = new int[7][];

         for(int i = 0; i < 7; ++i) {
            if (i == 6) {
               drawBuckets[i] = new int[300];
            } else {
               drawBuckets[i] = new int[100];
            }
         }

         zIndex = Actor.routeNode;
         cameraEntity.posX = chainPositions[zIndex << 1];
         cameraEntity.posY = chainPositions[(zIndex << 1) + 1];
         // The view is placed so the camera entity sits 121 pixels from the left (30976) and 160
         // from the top (40960).
         viewLeft = cameraEntity.posX - 30976;
         viewTop = cameraEntity.posY - 40960;
         // Scroll speeds come from the node's config[8] and config[7], divided by 8.
         Actor.scrollDY = chainParams[zIndex * 9 + 8 - 1] / 8;
         Actor.scrollDX = chainParams[zIndex * 9 + 7 - 1] / 8;
         // Snapshot of the checkpoint state. The fromCheckpoint branch below restores from exactly
         // these fields, so they must be written here first.
         Actor.checkpointNode = Actor.routeNode;
         Actor.checkpointScrollDX = Actor.scrollDX;
         Actor.checkpointScrollDY = Actor.scrollDY;
         player.syncPosition(false);
         player.active3 = false;
         player.initialized = true;
         player.actorType = planeTypes[planeIndex];
         player.updateDrawRect();
         Actor.checkpointWeaponLevel = Actor.weaponLevel;
         // The two other characters of three. For planeIndex 0 these get actions 1 and 2; for
         // planeIndex 2, actions 0 and 1.
         actors[leftWingmanSlot].setAction((planeIndex + 1) % 3);
         actors[rightWingmanSlot].setAction((planeIndex + 2) % 3);
         missionGrade = 0;
         enemyTotal = 0;
         msgTimer = 0;
         checkpointRestart = false;
      } else {
         // restart from the saved checkpoint
         zIndex = Actor.routeNode = Actor.checkpointNode;
         cameraEntity.posX = chainPositions[zIndex << 1];
         cameraEntity.posY = chainPositions[(zIndex << 1) + 1];
         viewLeft = cameraEntity.posX - 30976;
         viewTop = cameraEntity.posY - 40960;
         Actor.scrollDX = Actor.checkpointScrollDX;
         Actor.scrollDY = Actor.checkpointScrollDY;
         enemyTotal = missionGrade;
         player.health = GameData.baseHealth[5];
         Actor.weaponLevel = Actor.checkpointWeaponLevel;
         actors[leftWingmanSlot].state = -1;
         actors[rightWingmanSlot].state = -1;
         actors[1].marked = false;

         // Only the high four flag bits survive, so every entity can spawn again.
         for(int i = 0; i < entityCount; ++i) {
            entityFlags[i] = (byte)(entityFlags[i] & 240);
         }

         for(int i = 0; i < activeFlags.length; ++i) {
            activeFlags[i] = 0;
         }

         checkpointRestart = true;
      }

      // The effect region starts empty.
      firstEffectSlot = actors.length;
      camDirty = true;
      shownLives = livesLeft;
      lifeIconAnimating = false;
      backScrollY = 0;
      backScrollX = 0;
      Actor.bossIntro = false;
      resetPools();
      Actor.resetMissionState();
      // Value 16 in the node's config[9] turns automatic fire off.
      Actor.noAutoFire = (chainParams[zIndex * 9 + 9 - 1] & 16) != 0;
   }

   private static boolean isInView(int index) {
      if (viewTop > boundsBuffer[(index << 2) + 3]) {
         return false;
      } else if (viewTop + 81920 < boundsBuffer[(index << 2) + 1]) {
         return false;
      } else if (viewLeft > boundsBuffer[(index << 2) + 2]) {
         return false;
      } else {
         // Boxes in boundsBuffer are four ints per index: left, top, right, bottom. The view is
         // 61440 by 81920, which is 240x320 px shifted left 8 bits. Reject only boxes lying fully
         // above, below, left or right of the view, so a box that just touches an edge still
         // counts as visible.
         return viewLeft + 61440 >= boundsBuffer[index << 2];
      }
   }


        /**
         * Positions are fixed point with 8 fraction bits, and viewBounds holds left, top, right
         * and bottom offsets in whole units. The view spans 240 by 320 units from (viewLeft,
         * viewTop), since 61440 >> 8 = 240 and 81920 >> 8 = 320. Returns false when the box lies
         * fully outside the view.
         */
        public static boolean updateVisibility(final Actor actor) {
            if (actor.actorType == 23 && actor.config[2] != -1) {
                if (GameCanvas.viewTop > actor.posY + (GameData.yOffsets[actor.config[2]] << 8)) {
                    return false;
                }
            }
            else if (GameCanvas.viewTop > actor.posY + (actor.viewBounds[3] << 8)) {
                return false;
            }
            if (GameCanvas.viewTop + 81920 < actor.posY + (actor.viewBounds[1] << 8)) {
                return false;
            }
            if (GameCanvas.viewLeft > actor.posX + (actor.viewBounds[2] << 8)) {
                return false;
            }
            if (GameCanvas.viewLeft + 61440 < actor.posX + (actor.viewBounds[0] << 8)) {
                return false;
            }
            // This only ever sets seenOnScreen; nothing here clears it when the actor leaves the view.
            actor.seenOnScreen = true;
            return true;
        }

    /**
     * Loads entity entityId into the first free pool slot and returns that slot. Returns -1 when
     * entityId is negative, the pool is full or the entity is not onDemand.
     */
    static int spawnInView(final int entityId) {
        int freeSlot;
        if (entityId < 0) {
            freeSlot = -1;
        }
        else if ((freeSlot = findFreeSlot(0)) == -1) {
            freeSlot = -1;
        }
        else {
            GameCanvas.actors[freeSlot].load(entityId, GameCanvas.entityRecords);
            GameCanvas.activeFlags[freeSlot] |= Byte.MIN_VALUE;
            // Type 4 with action 1 becomes cutsceneActor and keeps the position load gave it, with
            // no camera placement and no children.
            if (GameCanvas.actors[freeSlot].actorType == 4 && GameCanvas.actors[freeSlot].action == 1) {
                (GameCanvas.cutsceneActor = GameCanvas.actors[freeSlot]).loadRoute();
            }
            else if (!GameCanvas.actors[freeSlot].onDemand) {
                // Entities that are not onDemand are not kept, and their slot is freed again.
                GameCanvas.activeFlags[freeSlot] = 0;
                freeSlot = -1;
            }
            else {
                // On-demand entities are placed relative to the camera, with spawnOffsetX and
                // spawnOffsetY as the offset from its top-left corner.
                GameCanvas.actors[freeSlot].posX = GameCanvas.viewLeft + GameCanvas.actors[freeSlot].spawnOffsetX;
                GameCanvas.actors[freeSlot].posY = GameCanvas.viewTop + GameCanvas.actors[freeSlot].spawnOffsetY;
                GameCanvas.actors[freeSlot].syncPosition(false);
                spawnChildren(freeSlot);
                // Type 29 spawns up to five linked entities from config[4..8] and replaces each id
                // with the slot it got. Pool slots are below 86, so the byte cast keeps the value.
                // Their health is 4 * GameData.healthScale[difficulty] / 100, so a healthScale
                // of 150 gives 6.
                if (GameCanvas.actors[freeSlot].actorType == 29) {
                    for (int i = 0; i <= 4; ++i) {
                        if (GameCanvas.actors[freeSlot].config[i + 4] != -1) {
                            final int linkedSlot = spawnLinked(GameCanvas.actors[freeSlot].config[i + 4] & 0xFF, 0);
                            GameCanvas.actors[linkedSlot].parent = GameCanvas.actors[freeSlot];
                            GameCanvas.actors[linkedSlot].health = 4 * GameData.healthScale[GameCanvas.difficulty] / 100;
                            GameCanvas.actors[linkedSlot].onDemand = true;
                            GameCanvas.actors[freeSlot].config[i + 4] = (byte)linkedSlot;
                        }
                    }
                }
            }
        }
        return freeSlot;
    }

        /**
         * Works like spawnInView, except that placement depends on the spawning actor and on the
         * mode.
         */
        static int spawnChild(final int entityId, final int mode, final Actor actor) {
            int freeSlot;
            if ((freeSlot = findFreeSlot(0)) == -1) {
                freeSlot = -1;
            }
            else {
                GameCanvas.actors[freeSlot].load(entityId, GameCanvas.entityRecords);
                GameCanvas.activeFlags[freeSlot] |= Byte.MIN_VALUE;
                if (GameCanvas.actors[freeSlot].actorType == 4 && GameCanvas.actors[freeSlot].action == 1) {
                    (GameCanvas.cutsceneActor = GameCanvas.actors[freeSlot]).loadRoute();
                }
                else if (!GameCanvas.actors[freeSlot].onDemand) {
                    GameCanvas.activeFlags[freeSlot] = 0;
                    freeSlot = -1;
                }
                else {
                    // Parents of type 33 or 46 place the child at their own position plus spawnOffsetX
                    // and spawnOffsetY, unless mode is 10. Mode 34 also links the child to that parent.
                    if ((actor.actorType != 33 && actor.actorType != 46) || mode == 10) {
                        if (actor.actorType == 46 && mode == 10) {
                            GameCanvas.actors[freeSlot].posX = actor.posX + (GameCanvas.actors[freeSlot].config[3] << 1 << 8);
                            GameCanvas.actors[freeSlot].posY = actor.posY + (GameCanvas.actors[freeSlot].config[4] << 1 << 8);
                        }
                        else {
                            GameCanvas.actors[freeSlot].posX = GameCanvas.viewLeft + GameCanvas.actors[freeSlot].spawnOffsetX;
                            GameCanvas.actors[freeSlot].posY = GameCanvas.viewTop + GameCanvas.actors[freeSlot].spawnOffsetY;
                        }
                    }
                    else {
                        GameCanvas.actors[freeSlot].posX = actor.posX + GameCanvas.actors[freeSlot].spawnOffsetX;
                        GameCanvas.actors[freeSlot].posY = actor.posY + GameCanvas.actors[freeSlot].spawnOffsetY;
                        if (mode == 34) {
                            GameCanvas.actors[freeSlot].parent = actor;
                        }
                    }
                    GameCanvas.actors[freeSlot].syncPosition(false);
                    spawnChildren(freeSlot);
                    if (GameCanvas.actors[freeSlot].actorType == 29) {
                        for (int i = 0; i <= 4; ++i) {
                            if (GameCanvas.actors[freeSlot].config[i + 4] != -1) {
                                final int linkedSlot = spawnLinked(GameCanvas.actors[freeSlot].config[i + 4] & 0xFFFF, 0);
                                GameCanvas.actors[linkedSlot].parent = GameCanvas.actors[freeSlot];
                                GameCanvas.actors[linkedSlot].health = 4 * GameData.healthScale[GameCanvas.difficulty] / 100;
                                GameCanvas.actors[linkedSlot].onDemand = true;
                                GameCanvas.actors[freeSlot].config[i + 4] = (byte)linkedSlot;
                            }
                        }
                    }
                }
            }
            return freeSlot;
        }

    /**
     * Takes the next effect slot below firstEffectSlot and resets it as a type 9 or type 28
     * effect. When the region reaches spawnPoolEnd, slot spawnPoolEnd is reused and its effect
     * replaced.
     */
    static void initEffectActor(final int sourceSlot, final int animState) {
        // With firstEffectSlot at 86 the increment and decrement leave it at 86.
        if (GameCanvas.firstEffectSlot == GameCanvas.spawnPoolEnd) {
            ++GameCanvas.firstEffectSlot;
        }
        --GameCanvas.firstEffectSlot;
        // Any bit from 16 to 30 of effectCode selects type 28, which copies drawLayer from actor
        // sourceSlot (6 when that actor is type 33 or 34). Otherwise the type is 9.
        if ((animState & 0x7FFF0000) != 0x0) {
            GameCanvas.actors[GameCanvas.firstEffectSlot].actorType = 28;
            GameCanvas.actors[GameCanvas.firstEffectSlot].drawLayer = GameCanvas.actors[sourceSlot].drawLayer;
            if (GameCanvas.actors[sourceSlot].actorType == 33 || GameCanvas.actors[sourceSlot].actorType == 34) {
                GameCanvas.actors[GameCanvas.firstEffectSlot].drawLayer = 6;
            }
        }
        else {
            GameCanvas.actors[GameCanvas.firstEffectSlot].actorType = 9;
            GameCanvas.actors[GameCanvas.firstEffectSlot].drawLayer = 6;
        }
        GameCanvas.actors[GameCanvas.firstEffectSlot].effectCode = animState;
        GameCanvas.actors[GameCanvas.firstEffectSlot].expired = false;
        GameCanvas.actors[GameCanvas.firstEffectSlot].shootable = false;
        GameCanvas.actors[GameCanvas.firstEffectSlot].worldAnchored = false;
        GameCanvas.actors[GameCanvas.firstEffectSlot].active = false;
        GameCanvas.actors[GameCanvas.firstEffectSlot].hitFlash = false;
        GameCanvas.actors[GameCanvas.firstEffectSlot].chained = false;
        GameCanvas.actors[GameCanvas.firstEffectSlot].seenOnScreen = false;
        GameCanvas.actors[GameCanvas.firstEffectSlot].wasHit = false;
        GameCanvas.actors[GameCanvas.firstEffectSlot].attackMode = false;
        GameCanvas.actors[GameCanvas.firstEffectSlot].active3 = true;
        GameCanvas.actors[GameCanvas.firstEffectSlot].initialized = false;
        GameCanvas.actors[GameCanvas.firstEffectSlot].parent = null;
        GameCanvas.actors[GameCanvas.firstEffectSlot].action = -1;
        GameCanvas.actors[GameCanvas.firstEffectSlot].pathId = -1;
        GameCanvas.actors[GameCanvas.firstEffectSlot].heading = 0;
        GameCanvas.actors[GameCanvas.firstEffectSlot].firePattern = -1;
        GameCanvas.actors[GameCanvas.firstEffectSlot].linkId = -1;
        // Every actor set up here shares the one defaultOffsets array, so a write into its
        // viewBounds changes them all.
        GameCanvas.actors[GameCanvas.firstEffectSlot].viewBounds = GameCanvas.defaultOffsets;
        GameCanvas.actors[GameCanvas.firstEffectSlot].health = 0;
        GameCanvas.actors[GameCanvas.firstEffectSlot].direction = 0;
        GameCanvas.actors[GameCanvas.firstEffectSlot].velocityX = 0;
        GameCanvas.actors[GameCanvas.firstEffectSlot].velocityY = 0;
        GameCanvas.actors[GameCanvas.firstEffectSlot].patternRow = 0;
        GameCanvas.actors[GameCanvas.firstEffectSlot].attackCount = 0;
        GameCanvas.actors[GameCanvas.firstEffectSlot].fireTimer = -1;
        // Actor.spawnedActor hands the new effect to the caller.
        Actor.spawnedActor = GameCanvas.actors[GameCanvas.firstEffectSlot];
    }

        /**
         * Reads the blob table: a short count, then for each blob a short length and its bytes.
         */
        private static void readBlobs(final DataInputStream dataInputStream) {
            try {
                GameCanvas.blobTable = new byte[GameCanvas.blobCount = dataInputStream.readShort()][];
                for (int i = 0; i < GameCanvas.blobCount; ++i) {
                    final short length = dataInputStream.readShort();
                    GameCanvas.blobTable[i] = new byte[length];
                    dataInputStream.read(GameCanvas.blobTable[i], 0, length);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Walks every entity record in entityRecords once. It fills entityFlags, boundsBuffer,
         * recordOffsets, the fixed actor slots 0 to 5 and the chain tables.
         */
        private static void loadSpriteTable() {
            try {
                GameCanvas.actors = null;
                // spriteLoadMask is not cleared here, so its bits only accumulate.
                GameCanvas.chainNodeCount = 0;
                entityFlags = new byte[GameCanvas.entityCount = readShort(GameCanvas.entityRecords, 0)];
                GameCanvas.boundsBuffer = new int[GameCanvas.entityCount << 2];
                GameCanvas.recordOffsets = new int[GameCanvas.entityCount];
                GameCanvas.actors = new Actor[216];
                GameCanvas.activeFlags = new byte[216];
                // Records start after the two-byte entity count. Each record is prefixed by its
                // length byte, so recordPos advances by 1 + length.
                int recordPos = 2;
                // One Actor is loaded record by record; when a record takes a fixed role the
                // object stays there and a new one is allocated.
                Actor actor = new Actor();
                for (int i = 0; i < GameCanvas.entityCount; ++i) {
                    GameCanvas.recordOffsets[i] = recordPos;
                    actor.load(i, GameCanvas.entityRecords);
                    int isPlaneType = 0;
                    for (int j = 0; j < GameCanvas.planeTypes.length; ++j) {
                        if (actor.actorType == GameCanvas.planeTypes[j]) {
                            isPlaneType = 1;
                            break;
                        }
                    }
                    // All types listed in planeTypes set the bit of planeTypes[planeIndex] instead of
                    // their own bit.
                    if (isPlaneType != 0) {
                        GameCanvas.spriteLoadMask |= 1L << GameCanvas.planeTypes[GameCanvas.planeIndex];
                    }
                    else {
                        GameCanvas.spriteLoadMask |= 1L << actor.actorType;
                    }
                    // entityFlags bits: 0x80 active, 0x40 chained, 0x20 onDemand, 0x10 not
                    // onDemand, 0x01 present.
                    if (actor.active) {
                        entityFlags[i] |= Byte.MIN_VALUE;
                    }
                    if (actor.chained) {
                        entityFlags[i] |= 0x40;
                    }
                    if (actor.onDemand) {
                        entityFlags[i] |= 0x20;
                    }
                    else {
                        entityFlags[i] |= 0x10;
                    }
                    entityFlags[i] |= 0x1;
                    // Entities that are neither onDemand nor active lose bit 0x01 and keep a box
                    // here: four ints per entity for left, top, right and bottom, in 8-bit fixed
                    // point.
                    if (!actor.onDemand && !actor.active) {
                        entityFlags[i] &= -2;
                        GameCanvas.boundsBuffer[i << 2] = actor.posX + (actor.viewBounds[0] << 8);
                        GameCanvas.boundsBuffer[(i << 2) + 1] = actor.posY + (actor.viewBounds[1] << 8);
                        GameCanvas.boundsBuffer[(i << 2) + 2] = actor.posX + (actor.viewBounds[2] << 8);
                        if (actor.actorType == 23 && actor.config[2] != -1) {
                            GameCanvas.boundsBuffer[(i << 2) + 3] = actor.posY + (GameData.yOffsets[actor.config[2]] << 8);
                        }
                        else {
                            GameCanvas.boundsBuffer[(i << 2) + 3] = actor.posY + (actor.viewBounds[3] << 8);
                        }
                    }
                    // Fixed roles by type: 0 camera in slot 0, 3 in slot 1, 5 the player in slot
                    // 2, an active 9 in slot 3 (not drawn, drawLayer -1), 12 the wingmen in slots
                    // 4 and 5. Type 1 nodes are only counted.
                    switch (actor.actorType) {
                        case 0: {
                            GameCanvas.cameraEntity = actor;
                            GameCanvas.actors[0] = actor;
                            actor = new Actor();
                            break;
                        }
                        case 1: {
                            ++GameCanvas.chainNodeCount;
                            break;
                        }
                        case 3: {
                            GameCanvas.actors[1] = actor;
                            actor = new Actor();
                            break;
                        }
                        case 5: {
                            GameCanvas.playerSlot = 2;
                            GameCanvas.actors[2] = actor;
                            GameCanvas.player = actor;
                            actor = new Actor();
                            GameCanvas.player.children = new Actor[5];
                            break;
                        }
                        case 12: {
                            // leftWingmanSlot and rightWingmanSlot double as markers. The first
                            // type 12 entity goes to slot 4 facing left and any later one to slot 5
                            // facing right, so a third one replaces the second.
                            if (GameCanvas.leftWingmanSlot == 0) {
                                GameCanvas.leftWingmanSlot = 4;
                                GameCanvas.actors[4] = actor;
                                GameCanvas.actors[4].facingLeft = true;
                            }
                            else {
                                GameCanvas.rightWingmanSlot = 5;
                                GameCanvas.actors[5] = actor;
                                GameCanvas.actors[5].facingLeft = false;
                            }
                            actor = new Actor();
                            break;
                        }
                        case 9: {
                            if (actor.active) {
                                GameCanvas.actors[3] = actor;
                                GameCanvas.actors[3].drawLayer = -1;
                                actor = new Actor();
                                break;
                            }
                            break;
                        }
                    }
                    recordPos += 1 + GameCanvas.entityRecords[recordPos];
                }
                if (GameCanvas.currentMission == 5) {
                    // This sets bit 41, one of the planeTypes types.
                    GameCanvas.spriteLoadMask |= 0x20000000000L;
                }
                // Type 1 entities form a chain, walked from entity Actor.routeNode through
                // linkId. Each node keeps two position ints and nine config ints, and a -1
                // pair marks the end of the chain.
                GameCanvas.chainPositions = new int[(GameCanvas.chainNodeCount << 1) + 2];
                GameCanvas.chainParams = new int[9 * GameCanvas.chainNodeCount];
                actor.load(Actor.routeNode, GameCanvas.entityRecords);
                // Walks the chain from Actor.routeNode, copying each node and loading the next
                // through linkId.
                for (int k = 0; k < GameCanvas.chainNodeCount + 1; ++k) {
                    GameCanvas.chainPositions[k << 1] = actor.posX;
                    GameCanvas.chainPositions[(k << 1) + 1] = actor.posY;
                    System.arraycopy(actor.config, 1, GameCanvas.chainParams, 9 * k, 9);
                    if (actor.linkId == -1) {
                        GameCanvas.chainPositions[(k << 1) + 2] = -1;
                        GameCanvas.chainPositions[(k << 1) + 3] = -1;
                        break;
                    }
                    actor.load(actor.linkId, GameCanvas.entityRecords);
                }
                // Actor.routeNode is cleared once the chain has been read.
                Actor.routeNode = 0;
            }
            catch (Exception ex) {
                GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.fillRect(0, 0, 1, 1);
            }
        }

        /**
         * Reads a little-endian count and then that many UTF strings; from index 227 on, each
         * string is stored one slot lower than its place in the file.
         */
        private static void readStrings(final DataInputStream dataInputStream) {
            try {
                GameCanvas.labelTexts = new String[readShortLE(dataInputStream)];
                for (int i = 0; i < GameCanvas.labelTexts.length; ++i) {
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
         * Ids from 1000 up and ids below 1000 address the same array, so 1062 and 62 give the same
         * string.
         */
        public static String getString(final int id) {
            if (id >= 1000) {
                return GameCanvas.labelTexts[id - 1000];
            }
            return GameCanvas.labelTexts[id];
        }

        /**
         * Pool layout of actors: slots 0 to 5 hold the fixed roles from loadSpriteTable, 6 to 85
         * are handed out by findFreeSlot, and 86 to 215 are taken top down by initEffectActor.
         */
        private static void initPools() {
            GameCanvas.fixedSlotCount = 6;
            GameCanvas.firstActiveSlot = 6;
            GameCanvas.spawnPoolEnd = 86;
            GameCanvas.firstEffectSlot = 216;
            for (int i = GameCanvas.firstActiveSlot; i < GameCanvas.firstEffectSlot; ++i) {
                GameCanvas.actors[i] = new Actor();
            }
            resetPools();
            GameCanvas.activeIndexList = new int[216];
            // The fixed slots always fill the front of activeIndexList.
            for (int j = 0; j < GameCanvas.firstActiveSlot; ++j) {
                GameCanvas.activeIndexList[j] = j;
            }
        }

        /**
         * Gives every pool slot fresh bounds and hitbox arrays, type 9, no entity and its own
         * index, and frees it; fixed slots 0 to 5 only get their index.
         */
        private static void resetPools() {
            for (int i = 0; i < GameCanvas.firstActiveSlot; ++i) {
                GameCanvas.actors[i].poolIndex = i;
            }
            for (int j = GameCanvas.firstActiveSlot; j < GameCanvas.firstEffectSlot; ++j) {
                GameCanvas.actors[j].viewBounds = new int[4];
                GameCanvas.actors[j].hitbox = new int[4];
                // Only the initEffectActor slots get a fresh ten-int config.
                if (j >= GameCanvas.spawnPoolEnd) {
                    GameCanvas.actors[j].config = new int[10];
                }
                GameCanvas.actors[j].actorType = 9;
                GameCanvas.actors[j].entityIndex = -1;
                GameCanvas.actors[j].poolIndex = j;
                GameCanvas.activeFlags[j] = 0;
            }
        }

    /**
     * Spawns entity entityId, starting the slot search at startSlot (0 means the first pool slot),
     * and marks it present in entityFlags. It then spawns, recursively, the entities this one
     * refers to.
     */
    public static int spawnLinked(final int entityId, final int startSlot) {
        final int freeSlot;
        if ((freeSlot = findFreeSlot(startSlot)) == -1) {
            return -1;
        }
        GameCanvas.actors[freeSlot].load(entityId, GameCanvas.entityRecords);
        GameCanvas.activeFlags[freeSlot] |= Byte.MIN_VALUE;
        GameCanvas.entityFlags[entityId] |= 0x1;
        spawnChildren(freeSlot);
        // Type 2 spawns up to four entities from config[0..3] through spawnInView unless it is
        // already initialized. While checkpointRestart it is only marked expired.
        if (GameCanvas.actors[freeSlot].actorType == 2) {
            if (GameCanvas.checkpointRestart) {
                GameCanvas.actors[freeSlot].expired = true;
            }
            else if (!GameCanvas.actors[freeSlot].initialized) {
                for (int i = 0; i < 4; ++i) {
                    if (GameCanvas.actors[freeSlot].config[i] != -1) {
                        spawnInView(GameCanvas.actors[freeSlot].config[i] & 0xFFFF);
                    }
                }
            }
        }
        else if (GameCanvas.actors[freeSlot].actorType == 35) {
            if (GameCanvas.actors[freeSlot].linkId != -1) {
                // Type 35 spawns the entity its linkId names and becomes its parent.
                final int linkedSlot = spawnLinked(GameCanvas.actors[freeSlot].linkId, 0);
                GameCanvas.actors[linkedSlot].parent = GameCanvas.actors[freeSlot];
            }
        }
        else if (GameCanvas.actors[freeSlot].actorType == 33) {
            // Type 33 spawns config[1] and config[2] up to config[length - 6], storing each new
            // slot back into config.
            if (GameCanvas.actors[freeSlot].config[1] != -1) {
                final int linkedSlot = spawnLinked(GameCanvas.actors[freeSlot].config[1] & 0xFFFF, 0);
                GameCanvas.actors[linkedSlot].parent = GameCanvas.actors[freeSlot];
                GameCanvas.actors[freeSlot].config[1] = (byte)linkedSlot;
            }
            for (int j = GameCanvas.actors[freeSlot].config.length - 6; j >= 2; --j) {
                if (GameCanvas.actors[freeSlot].config[j] != -1) {
                    final int linkedSlot = spawnLinked(GameCanvas.actors[freeSlot].config[j] & 0xFFFF, 0);
                    GameCanvas.actors[linkedSlot].parent = GameCanvas.actors[freeSlot];
                    GameCanvas.actors[freeSlot].config[j] = (byte)linkedSlot;
                }
            }
        }
        else if (GameCanvas.actors[freeSlot].actorType == 16) {
            // linkId is an entity index on entry and becomes a pool slot index on exit.
            if (GameCanvas.actors[freeSlot].linkId != -1) {
                // When the linked entity is already present, its pool slot is looked up instead of
                // spawning it again; -1 when no slot holds it.
                if ((GameCanvas.entityFlags[GameCanvas.actors[freeSlot].linkId] & 0x1) != 0x0) {
                    int k;
                    for (k = GameCanvas.firstActiveSlot; k < GameCanvas.spawnPoolEnd; ++k) {
                        if (GameCanvas.actors[k].entityIndex == GameCanvas.actors[freeSlot].linkId) {
                            GameCanvas.actors[freeSlot].linkId = k;
                            break;
                        }
                    }
                    if (k == GameCanvas.spawnPoolEnd) {
                        GameCanvas.actors[freeSlot].linkId = -1;
                    }
                    return freeSlot;
                }
                final int linkedSlot = spawnLinked(GameCanvas.actors[freeSlot].linkId, 0);
                GameCanvas.actors[freeSlot].linkId = linkedSlot;
            }
        }
        else if (GameCanvas.actors[freeSlot].actorType == 50) {
            // Type 50 spawns config[3..5] as active children.
            for (int l = 3; l <= 5; ++l) {
                if (GameCanvas.actors[freeSlot].config[l] != -1) {
                    final int linkedSlot = spawnLinked(GameCanvas.actors[freeSlot].config[l] & 0xFFFF, 0);
                    GameCanvas.actors[linkedSlot].parent = GameCanvas.actors[freeSlot];
                    GameCanvas.actors[linkedSlot].active = true;
                    GameCanvas.actors[freeSlot].config[l] = (byte)linkedSlot;
                }
            }
        }
        else if (GameCanvas.actors[freeSlot].actorType == 18) {
            // Type 18 is placed relative to the view.
            GameCanvas.actors[freeSlot].posX = GameCanvas.viewLeft + GameCanvas.actors[freeSlot].spawnOffsetX;
            GameCanvas.actors[freeSlot].posY = GameCanvas.viewTop + GameCanvas.actors[freeSlot].spawnOffsetY;
            GameCanvas.actors[freeSlot].syncPosition(false);
        }
        return freeSlot;
    }

        /**
         * Returns the first slot from startSlot up to 85 whose activeFlags bit 0x80 is clear, or -1.
         * A start of 0 means slot 6, so the fixed slots 0 to 5 are never returned. The bit is not
         * set here; callers set it.
         */
        private static int findFreeSlot(int startSlot) {
            int freeSlot = -1;
            if (startSlot == 0) {
                startSlot = GameCanvas.firstActiveSlot;
            }
            for (int i = startSlot; i < GameCanvas.spawnPoolEnd; ++i) {
                if ((GameCanvas.activeFlags[i] & 0x80) == 0x0) {
                    freeSlot = i;
                    break;
                }
            }
            if (freeSlot == -1) {
                System.out.println("OUT OF POOL SIZE");
            }
            return freeSlot;
        }

        /**
         * For a chained actor, spawns config[cloneParam[type]] clones as a chain. Each clone
         * sits at the previous one's position plus its own config offsets, and the previous actor
         * links to it through linkId. Stops early when the pool is full.
         */
        private static void spawnChildren(final int poolSlot) {
            if (GameCanvas.actors[poolSlot].chained) {
                GameCanvas.entityFlags[GameCanvas.actors[poolSlot].entityIndex] |= 0x8;
                int freeSlot;
                Actor actor = GameCanvas.actors[poolSlot];
                final int cloneCount = actor.config[GameData.cloneParam[actor.actorType]];
                int firstType = actor.actorType;
                for (int i = 0; i < cloneCount; ++i) {
                    if ((freeSlot = findFreeSlot(0)) == -1) {
                        break;
                    }
                    GameCanvas.activeFlags[freeSlot] |= Byte.MIN_VALUE;
                    actor.linkId = freeSlot;
                    final Actor cloneSprite = actor.cloneSprite(freeSlot);
                    cloneSprite.posX = actor.posX + (cloneSprite.config[GameData.cloneParam[cloneSprite.actorType] + 1] << 8);
                    cloneSprite.posY = actor.posY + (cloneSprite.config[GameData.cloneParam[cloneSprite.actorType] + 2] << 8);
                    cloneSprite.syncPosition(false);
                    cloneSprite.onDemand = true;
                    actor = cloneSprite;
                    // For types 8 and 54 with fireSpacing > 0, every (limit + 1)th clone keeps its
                    // firePattern and the rest get -1. With a limit of 2, clones 3, 6 and 9 keep
                    // theirs.
                    if ((firstType == 8 || firstType == 54) && GameData.fireSpacing[GameCanvas.difficulty] > 0) {
                        if ((i + 1) % (GameData.fireSpacing[GameCanvas.difficulty] + 1) == 0) {
                            continue;
                        }
                        actor.firePattern = -1;
                    }
                }
            }
        }

    /**
     * Reads path records. The index gives each record's end offset as a big-endian short, so ends
     * 10 and 25 give lengths 10 and 15. A record holds a header length byte, that many trigger
     * bytes, an entry count, the entries' end offsets and the entry data; tables are filled in
     * fixed-size arrays and trimmed at the end.
     */
    private static void readLzTables(final DataInputStream dataInputStream) {
        try {
            final int recordCount = dataInputStream.readUnsignedShort();
            final byte[] indexBytes = new byte[recordCount << 1];
            dataInputStream.readFully(indexBytes);
            final int[] recordLengths = new int[recordCount];
            GameCanvas.pathOffsets = new short[2048];
            GameCanvas.pathBytes = new byte[16384];
            GameCanvas.pathTriggerStarts = new short[recordCount];
            GameCanvas.pathTriggerTicks = new byte[2048];
            GameCanvas.pathCount = recordCount;
            int offsetPos = recordCount;
            int dataPos = 0;
            int headerPos = 0;
            for (int i = 0; i < recordCount; ++i) {
                int prevEnd = 0;
                if (i > 0) {
                    prevEnd = readShort(indexBytes, i - 1 << 1);
                }
                recordLengths[i] = readShort(indexBytes, i << 1) - prevEnd;
            }
            for (int j = 0; j < recordCount; ++j) {
                // The first pathCount slots of pathOffsets give, for each record, the index
                // inside pathOffsets where that record's entry offsets begin. The pathBytes offsets
                // of all entries follow from index pathCount on. For two records with 3 and 1
                // entries, pathOffsets starts 2, 5 and then holds four pathBytes offsets, so entry k
                // of record j sits at pathOffsets[pathOffsets[j] + k].
                GameCanvas.pathOffsets[j] = (short)offsetPos;
                final byte[] record = new byte[recordLengths[j]];
                dataInputStream.readFully(record);
                final int headerLength = record[0] & 0xFF;
                final int entryCount = readShort(record, headerLength + 1);
                if (headerLength == 0) {
                    GameCanvas.pathTriggerStarts[j] = (short)headerPos;
                }
                else {
                    GameCanvas.pathTriggerStarts[j] = (short)headerPos;
                    System.arraycopy(record, 1, GameCanvas.pathTriggerTicks, headerPos, headerLength);
                    headerPos += headerLength;
                }
                for (int k = 0; k < entryCount; ++k) {
                    int entryStart = 0;
                    if (k > 0) {
                        entryStart = readShort(record, (k << 1) + 1 + headerLength);
                    }
                    final int entryLength = readShort(record, (k + 1 << 1) + 1 + headerLength) - entryStart;
                    GameCanvas.pathOffsets[offsetPos++] = (short)dataPos;
                    // The data area starts after the length byte, the header, the count short and
                    // the entryCount end-offset shorts.
                    System.arraycopy(record, entryStart + 2 + (entryCount << 1) + 1 + headerLength, GameCanvas.pathBytes, dataPos, entryLength);
                    dataPos += entryLength;
                }
            }
            // Each table is trimmed to its used length.
            final short[] pitchTable = new short[offsetPos];
            System.arraycopy(GameCanvas.pathOffsets, 0, pitchTable, 0, offsetPos);
            GameCanvas.pathOffsets = null;
            GameCanvas.pathOffsets = pitchTable;
            final byte[] dataBlob = new byte[dataPos];
            System.arraycopy(GameCanvas.pathBytes, 0, dataBlob, 0, dataPos);
            GameCanvas.pathBytes = null;
            GameCanvas.pathBytes = dataBlob;
            final byte[] dictBytes = new byte[headerPos];
            System.arraycopy(GameCanvas.pathTriggerTicks, 0, dictBytes, 0, headerPos);
            GameCanvas.pathTriggerTicks = null;
            GameCanvas.pathTriggerTicks = dictBytes;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    // Draws the visible 16x16 tiles of both map layers into the wrapping back buffer.
    private static void drawTiles(int startX, int startY, int endX, int endY) {
        int drawY;
        // The back buffer is used as a 256x336 ring (16 by 21 tiles). Java's % keeps the sign, so
        // negative positions are moved up: startY -1 with backScrollY 4 gives -12, drawn at 324.
        if ((drawY = ((startY << 4) + backScrollY) % 336) < 0) {
            drawY += 336;
        }
        for (int row = startY; row <= endY; row++) {
            int drawX;
            if ((drawX = ((startX << 4) + backScrollX) % 256) < 0) {
                drawX += 256;
            }
            for (int col = startX; col <= endX; col++) {
                int cell;
                // Cells outside the map get -1, which leaves that ring cell as drawn before.
                if ((cell = col >= 0 && col < mapWidth && row >= 0 && row < mapHeight ? (row * mapWidth + col) * 3 : -1) >= 0) {
                    for (int layer = 0; layer < 2; layer++) {
                        int module;
                        if ((module = collisionData[cell + 1 + layer] & 0xff) != 255) {
                            // each layer keeps two transform bits in the cell's first byte
                            int mirror = collisionData[cell] & 128 / (1 << (layer << 1));
                            int flip = collisionData[cell] & 64 / (1 << (layer << 1));
                            Sprite tiles = layer == 0 ? backgroundLayer : overlayTileset;
                            if (tiles != null) {
                                int transform = 0;
                                if (mirror != 0) {
                                    transform = 1;
                                }
                                if (flip != 0) {
                                    transform |= 2;
                                }
                                // The clip keeps each module inside its 16 by 16 cell.
                                backImageGfx.setClip(drawX, drawY, 16, 16);
                                if (module < tiles.moduleCount) {
                                    tiles.paintModule(backImageGfx, module, drawX, drawY, transform);
                                }
                            }
                        }
                    }
                }
                drawX += 16;
                if (drawX >= 256) {
                    drawX -= 256;
                }
            }
            drawY += 16;
            if (drawY >= 336) {
                drawY -= 336;
            }
        }
    }

    /**
     * Copies the region at xSrc, ySrc of backImage to x, y by clipping and offsetting the whole
     * image; the height is cut at the screen bottom.
     */
    private static void drawSprite(int xSrc, int ySrc, int width, int height, int x, int y) {
        setClipRect(screenGraphics, x, y, width, y + height <= 320 ? height : 320 - y);
        screenGraphics.drawImage(backImage, x - xSrc, y - ySrc, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills a rectangle; a border colour other than -1 adds a line above and below it.
     */
    public static void drawFramedRect(int fillColor, int borderColor, int x, int y, int w, int h) {
        setClipRect(screenGraphics, 0, 0, 240, 320);
        screenGraphics.setColor(fillColor);
        screenGraphics.fillRect(x, y, w, h);
        if (borderColor != -1) {
            screenGraphics.setColor(borderColor);
            drawLine(x, y - 1, x + w, y - 1);
            drawLine(x, y + h, x + w, y + h);
        }
    }

    public static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        screenGraphics.drawLine(x1, y1, x2, y2);
    }

    // Computes the mission score, stores the slot's best score and sets the grade.
    public static void updateScore() {
        int percent;
        // Reaching enemyTotal, or a enemyTotal of zero with non-negative progress, gives 100 without
        // dividing. Progress that rounds down to 0 becomes 1: 1 of 150 gives 100 / 150 = 0, raised
        // to 1.
        if ((percent = killCount >= enemyTotal ? 100 : 100 * killCount / enemyTotal) == 0 && killCount > 0) {
            percent = 1;
        }
        killCount = percent;
        // scoreTable holds 7 ints per level: [0] flat award at 100%, [1] points per percent, [2]
        // per item, [3] per unit of medalCount, [4] per bonus, [5] extra when Actor.strikeGauge is 300,
        // [6] a percentage applied to missionPoints and to the grade thresholds.
        int pointsAwarded = percent == 100 ? GameData.scoreTable[difficulty * 7] : GameData.scoreTable[difficulty * 7 + 1] * killCount;
        campaignScore = (missionPoints = missionPoints * GameData.scoreTable[difficulty * 7 + 6] / 100) + pointsAwarded
                + itemCount * GameData.scoreTable[difficulty * 7 + 2] + medalCount * GameData.scoreTable[difficulty * 7 + 3]
                + tallyLives * GameData.scoreTable[difficulty * 7 + 4];
        if (Actor.strikeGauge == 300) {
            campaignScore += GameData.scoreTable[difficulty * 7 + 5];
        }
        // Each of the 9 slots keeps its best total as a big-endian int at profileBytes[20 + slot
        // * 4], and only a higher total replaces it.
        int slotBest = readInt(profileBytes, 20 + (currentMission << 2));
        if (campaignScore > slotBest) {
            writeInt(profileBytes, 20 + (currentMission << 2), campaignScore);
        }
        int totalScoreAllSlots = 0;
        for (int slot = 0; slot < 9; slot++) {
            totalScoreAllSlots += readInt(profileBytes, 20 + (slot << 2));
        }
        // From here missionPoints holds this mission's total and campaignScore the sum of all
        // slot bests, the same sum addHighScore ranks.
        missionPoints = campaignScore;
        campaignScore = totalScoreAllSlots;
        missionGrade = 14;
        // Each mission has three thresholds scaled by the level's percentage; each one met lowers
        // the grade frame by one.
        int threshold1 = GameData.gradeThresholds[currentMission * 3] * GameData.scoreTable[difficulty * 7 + 6] / 100;
        if (missionPoints >= threshold1) {
            missionGrade = 13;
        }
        int threshold2 = GameData.gradeThresholds[currentMission * 3 + 1] * GameData.scoreTable[difficulty * 7 + 6] / 100;
        if (missionPoints >= threshold2) {
            missionGrade = 12;
        }
        int threshold3 = GameData.gradeThresholds[currentMission * 3 + 2] * GameData.scoreTable[difficulty * 7 + 6] / 100;
        if (missionPoints >= threshold3) {
            missionGrade = 11;
        }
    }

    /**
     * Clears the nine slot best scores.
     */
    private static void resetRecords() {
        for (int slot = 0; slot < 9; slot++) {
            writeInt(profileBytes, 20 + (slot << 2), 0);
        }
    }

    // Finds the rank of the summed slot scores in the 10-entry table (12 bytes per entry)
    // and, if insert is set, shifts the lower entries down and stores it.
    public static boolean addHighScore(boolean insert) {
        int totalScore = 0;
        scoreRank = 0;
        for (int slot = 0; slot < 9; slot++) {
            totalScore += readInt(profileBytes, 20 + (slot << 2));
        }
        int rank;
        for (rank = 0; rank < 10; rank++) {
            // An empty first entry gives rank 0; an empty entry after it sets rank 10, so the
            // score is not placed.
            if (highScoreTable[rank * 12] == 0) {
                if (rank != 0) {
                    rank = 10;
                }
                break;
            }
            if (totalScore >= readInt(highScoreTable, rank * 12 + 2 + 6)) {
                break;
            }
        }
        // scoreRank is 1-based, and 11 means the score was not placed.
        scoreRank = rank + 1;
        if (rank < 10) {
            if (insert) {
                // Moves entries rank to 8 down one entry; entry 9 falls off.
                for (int shift = 107; shift >= rank * 12; shift--) {
                    highScoreTable[shift + 12] = highScoreTable[shift];
                }
                // Entry layout: byte 0 marks it used, byte 1 copies profileBytes[10], bytes 2..7
                // copy profileBytes[14..19], bytes 8..11 hold the score.
                highScoreTable[rank * 12] = 1;
                highScoreTable[rank * 12 + 1] = profileBytes[10];
                System.arraycopy(profileBytes, 14, highScoreTable, rank * 12 + 2, 6);
                writeInt(highScoreTable, rank * 12 + 2 + 6, totalScore);
            }
            // Name entry starts at the fourth character with "AAA" already filled in.
            nameCursor = 3;
            nameChars = new char[6];
            nameChars[0] = 'A';
            nameChars[1] = 'A';
            nameChars[2] = 'A';
            return true;
        }
        return false;
    }

    /**
     * Big-endian 32-bit read.
     */
    private static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }

    /**
     * Big-endian 32-bit write.
     */
    private static void writeInt(byte[] bytes, int offset, int value) {
        bytes[offset + 3] = (byte) value;
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) (value >> 16);
        bytes[offset] = (byte) (value >>> 24);
    }

    /**
     * Big-endian unsigned 16-bit read.
     */
    static int readShort(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 8 | bytes[offset + 1] & 0xff;
    }

    /**
     * Skips an index of numRecords shorts, then reads 111 groups: a row count byte and that many
     * 13-byte rows.
     */
    private static void readShotPatterns(DataInputStream stream) {
        try {
            int numRecords = stream.readUnsignedShort();
            stream.readFully(new byte[numRecords << 1]);
            for (int i = 0; i < 111; i++) {
                byte count = stream.readByte();
                effectPatterns[i] = new byte[count][13];
                for (int j = 0; j < count; j++) {
                    stream.read(effectPatterns[i][j], 0, 13);
                }
            }
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    // Maps a key code to its bit in the key flag masks.
    private static int keyToFlag(int key) {
        // Negative codes are mirrored. Codes 1 to 5 give bits 1 to 16, 6 and 7 two high bits;
        // KEY_NUM0 to KEY_NUM9 give 256 << digit, so KEY_NUM5 is 8192. Unknown keys give 0.
        if (key < 0) {
            key = -key;
        }
        switch (key) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 8;
            case 5:
                return 16;
            case 6:
                return 2097152;
            case 7:
                return 1048576;
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                return 256 << key - KEY_NUM0;
            default:
                return 0;
        }
    }

    // Matches typed digit codes against the cheat list and applies the active cheats.
    private static void updateCheats() {
        // After a pound key, the codes typed before it are joined into inputBuffer.
        if (inputComplete) {
            inputBuffer = "";
            for (int i = 0; i < typedDigitCount - 1; i++) {
                inputBuffer = new StringBuffer().append(inputBuffer).append(Integer.toString(typedDigits[i])).toString();
            }
            typedDigitCount = 0;
            inputComplete = false;
        }
        for (int i = 0; i < cheatCodes.length; i++) {
            if (inputBuffer.equals(cheatCodes[i])) {
                // A matching code toggles the cheat bit with the same index, and inputBuffer is
                // cleared so the same code does not toggle it back on the next call, since the
                // list is checked on every call.
                cheatFlags ^= 1 << i;
                inputBuffer = "";
            }
        }
        // Bits 6 and 7 stay on and draw fps and memory readouts; the other cheats act once and
        // clear their own bit.
        if (isFlagSet(6)) {
            Graphics graphics;
            (graphics = screenGraphics).setColor(0);
            graphics.fillRect(0, 0, 240, 24);
            graphics.setColor(16711680);
            // A frameDuration of 50 shows 20; 0 is divided as 1.
            graphics.drawString(new StringBuffer().append("fps: ").append(1000L / (frameDuration + (frameDuration == 0L ? 1 : 0))).toString(),
                    2, 2, 0);
        }
        if (isFlagSet(7)) {
            Graphics graphics = screenGraphics;
            long total = Runtime.getRuntime().totalMemory() / 1024L;
            long free = Runtime.getRuntime().freeMemory() / 1024L;
            graphics.drawString(new StringBuffer().append("U:").append(total - free).append(" T:").append(total).append(" F:")
                    .append(free).toString(), 238, 2, 24);
        }
        // Bit 0 unlocks missions 1 to 8.
        if (isFlagSet(0)) {
            profileBytes[1] = (byte) (profileBytes[1] | 0x20);
            profileBytes[2] = (byte) (profileBytes[2] | 0x20);
            profileBytes[3] = (byte) (profileBytes[3] | 0x20);
            profileBytes[4] = (byte) (profileBytes[4] | 0x20);
            profileBytes[5] = (byte) (profileBytes[5] | 0x20);
            profileBytes[6] = (byte) (profileBytes[6] | 0x20);
            profileBytes[7] = (byte) (profileBytes[7] | 0x20);
            profileBytes[8] = (byte) (profileBytes[8] | 0x20);
            cheatFlags ^= 1;
        }
        if (isFlagSet(2)) {
            Actor.clearEnemies();
            cheatFlags ^= 4;
        }
        if (isFlagSet(1)) {
            Actor.invulnerableCheat = !Actor.invulnerableCheat;
            cheatFlags ^= 2;
        }
        // Bits 3 and 4 raise or lower the weapon level within 0 to 3 and update the player's fire
        // pattern.
        if (isFlagSet(3)) {
            if (player != null && Actor.weaponLevel < 3) {
                Actor.weaponLevel++;
                player.spawnEffect(2097152);
                player.firePattern = GameData.weaponPatterns[planeIndex][Actor.weaponLevel];
            }
            cheatFlags ^= 8;
        }
        if (isFlagSet(4)) {
            if (player != null && Actor.weaponLevel > 0) {
                Actor.weaponLevel--;
                player.firePattern = GameData.weaponPatterns[planeIndex][Actor.weaponLevel];
            }
            cheatFlags ^= 0x10;
        }
        if (isFlagSet(8)) {
            lastPlaneLocked = false;
            cheatFlags ^= 0x100;
        }
        if (isFlagSet(9)) {
            wingmanTimer = 101;
            cheatFlags ^= 0x200;
        }
    }

    public static final boolean isFlagSet(int bit) {
        if ((cheatFlags & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Queues the key's flag for the next frame and records it for name entry; ignored while input
     * is locked.
     */
    protected final void keyPressed(int key) {
        if (isInputLocked) {
            return;
        }
        letterKeyIndex = key - KEY_NUM2;
        pressedKeyFlag = keyToFlag(key);
        pendingPresses |= pressedKeyFlag;
        keyHoldFrames = 0;
    }

    /**
     * Records the code for cheat input, even in state 15; a pound key completes a code, and the
     * ring wraps after 32 codes.
     */
    protected final void keyReleased(int key) {
        typedDigits[typedDigitCount] = key - KEY_NUM0;
        if (key == KEY_POUND) {
            inputComplete = true;
        }
        if (++typedDigitCount >= typedDigits.length) {
            typedDigitCount = 0;
        }
        // In state 15 a release only resets keyInputAction, and no release flag is recorded.
        if (screenState == 15) {
            keyInputAction = 0;
            return;
        }
        pendingReleases |= keyToFlag(key);
        keyHoldFrames = 0;
        pressedKeyFlag = 0;
    }

    /**
     * Clears pressed and held keys; queued releases are kept.
     */
    public static void resetInput() {
        // In state 15 the key flags and timers are kept; only keyInputAction is reset.
        if (screenState == 15) {
            keyInputAction = 0;
            return;
        }
        pendingPresses = 0;
        keysHeld = 0;
        pressedKeyFlag = 0;
        keysPressed = 0;
        keysHeldOrNew = 0;
    }

    /**
     * Switches to menu entry scene with the cursor on the first item; scene 3 leaves the in-game
     * menu mode and scene 16 enters it.
     */
    private static void openMenu(int scene, int param) {
        menuScene = scene;
        cursorOffset = 0;
        if (scene == 3) {
            // planeTypes has 5 entries, so planeIndex must be 0..4 here.
            unloadLayer(planeTypes[planeIndex]);
            inGameMenu = false;
            // Starts on the second entry when profileBytes[11] is 0, the same byte that hides
            // label-0 entries in renderMenu.
            cursorOffset = profileBytes[11] == 0 ? 1 : 0;
        } else if (scene == 16) {
            inGameMenu = true;
        }
        menuCursorY = 0;
    }

    // Menu entries take 7 bytes each in menuRecords.
    private static void setMenuField(int entry, int field, int value) {
        // Values are stored as bytes and read back as 0 to 255.
        menuRecords[entry * 7 + field] = (byte) value;
    }

    private static int getMenuField(int entry, int field) {
        return menuRecords[entry * 7 + field] & 0xff;
    }

    /**
     * Draws the menu of menuScene: the title prompt in phase 0, otherwise the entries with the
     * selection highlighted, option values appended, long labels shortened or scrolled, and the
     * cursor sprite eased to the selection.
     */
    private static void renderMenu() {
        if (!inGameMenu) {
            drawMenuFrame(0);
            if (menuScene != 12) {
                drawFooterText();
            }
        } else {
            drawWorld(false);
            drawTransition();
            drawMenuFrame(1);
            setClipRect(screenGraphics, 0, 0, 240, 320);
        }
        closeFile();
        int cursorTarget = 0;
        setClipRect(screenGraphics, 0, 0, 240, 320);
        if (menuPhase == 0) {
            // With menuPhase 0 only the backdrop and a blinking prompt are drawn, and the entries
            // are skipped.
            if (backdropSprite != null) {
                backdropSprite.paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
                if (animTick++ % 10 < 5) {
                    drawText(getString(1006), 0, 280, 240, 1, false, 1);
                }
                drawFooterText();
                return;
            }
        } else {
            int y = 88;
            int spacing = 26;
            // A menu's header entry holds its entry count in field 5. Its items follow from
            // menuScene + 1, each with its label in field 0 and its type in field 4.
            int entryCount = getMenuField(menuScene, 5);
            if (inGameMenu) {
                // In-game menus are centred vertically with 26 pixels per entry.
                y = (320 - entryCount * 26) / 2;
                spacing = 26;
                drawSpriteFrame(37, 7, frameCounter, 120, 98);
            } else if (!inGameMenu && getMenuField(menuScene + 1, 4) == 3) {
                y = 51 + (200 - entryCount * fontHeight - (entryCount - 1) * (30 - fontHeight)) / 2;
                spacing = 30;
                drawText(getString(219), 0, 70, 240, 1, false, 2);
                drawSpriteFrame(37, 7, 0L, 120, 100);
            }
            // The main menu backdrop frame depends on which entries are hidden.
            if (menuScene == 3) {
                int frame = 6;
                if (profileBytes[11] == 0) {
                    frame--;
                }
                if (!KeyInput.isLinkAvailable()) {
                    frame--;
                }
                drawSpriteFrame(37, frame, frameCounter, 120, y);
            }
            for (int item = 0; item < entryCount; item++) {
                int entry;
                int label = getMenuField(entry = menuScene + 1 + item, 0);
                int type = getMenuField(entry, 4);
                int highlight = 0;
                // Label-0 entries are hidden while profileBytes[11] is 0, and label-2 entries while
                // Features is unavailable. Hidden entries do not advance y, so the later ones
                // close the gap.
                if (label + 8 != 8 || profileBytes[11] != 0) {
                    // Labels map to string label + 215; label 2 has alternative strings for
                    // KeyInput modes 1 and 2.
                    String text = getString(label + 207 + 8);
                    int mode;
                    if ((mode = KeyInput.getMode()) != -1 && label + 8 == 10) {
                        if (mode == 1) {
                            text = getString(label + 207 + 24 - 10 + 8);
                        } else if (mode == 2) {
                            text = getString(label + 207 + 25 - 10 + 8);
                        }
                    }
                    if (type == 3) {
                        if (label + 8 != 17 && label + 8 != 18) {
                            if (label + 8 == 16) {
                                String value;
                                if (volumeLevel == 0) {
                                    value = getString(1208);
                                } else {
                                    value = getString(1207);
                                }
                                text = new StringBuffer().append(text).append(": ").append(value).toString();
                            }
                        } else {
                            // Labels 9 and 10 show the chosen option: the label of the option
                            // entry selected by field 6 within the menu named by field 5. Label 8
                            // shows the sound state instead.
                            int choice = getMenuField(getMenuField(entry, 5) + 1 + getMenuField(entry, 6), 0);
                            text = new StringBuffer().append(text).append(": ").append(getString(choice + 207)).toString();
                        }
                    }
                    if (label + 8 != 10 || KeyInput.isLinkAvailable()) {
                        if (cursorOffset == item) {
                            highlight = frameCounter % 10L < 5L ? 1 : 0;
                            cursorTarget = y + fontHeight / 2 - 1;
                        }
                        drawSpriteFrame(37, cursorOffset == item ? 3 : 2, frameCounter, 120, y + fontHeight / 2 - 1);
                        if (type != 3 && type != 2) {
                            drawText(text, 0, y, 240, 1, false, highlight);
                        } else {
                            layers[20].measureText(text);
                            // Texts under 100 pixels are drawn whole; longer unselected ones show
                            // their first 10 characters and "...".
                            if (Sprite.maxLineWidth < 100) {
                                drawText(text, 0, y, 240, 1, false, highlight);
                            } else if (cursorOffset != item) {
                                String shortened;
                                drawText(shortened = new StringBuffer().append(text.substring(0, 10)).append("...").toString(), 0, y,
                                        240, 1, false, highlight);
                            } else {
                                // the selected long entry scrolls back and forth inside a clipped box
                                screenGraphics.setClip(70, y - 4, 100, 20);
                                int limit;
                                if ((limit = Sprite.maxLineWidth - 100) < 10) {
                                    limit = 10;
                                }
                                if ((textScrollX += textScrollStep) >= limit) {
                                    textScrollStep = -1;
                                } else if (textScrollX <= -limit) {
                                    textScrollStep = 1;
                                }
                                drawText(text, textScrollX, y, 240, 1, false, highlight);
                                screenGraphics.setClip(0, 0, 240, 320);
                            }
                        }
                        if (cursorOffset == item) {
                            drawSpriteFrame(37, 1, frameCounter, 120, y + fontHeight / 2 - 1);
                        }
                        if (label + 8 == 10) {
                            if (!KeyInput.isLinkAvailable()) {
                                continue;
                            }
                            if (saveData[177] == 1) {
                                drawSpriteFrame(37, 15, frameCounter, 187, y);
                            }
                        }
                        y += spacing;
                    }
                }
            }
            menuCursorY += scaleStep(cursorTarget - menuCursorY);
            drawSpriteFrame(37, 0, frameCounter, 0, menuCursorY);
            drawSoftKeys(false, 255, 255);
        }
    }

    /**
     * mode 0 draws the backdrop for full-screen menus and a black footer; mode 1 draws black bars
     * at top and bottom for overlays, with a title in the in-game menus.
     */
    private static void drawMenuFrame(int mode) {
        setClipRect(screenGraphics, 0, 0, 240, 320);
        if (mode == 0 && menuPhase != 0) {
            if (backdropSprite != null) {
                if (stateStep != 6 && stateStep != 5 && stateStep != 3 && screenState != 4 || screenState == 8) {
                    backdropSprite.paintFrame(screenGraphics, 1, 0, 0, 0, 0, 0, 0);
                } else {
                    backdropSprite.paintFrame(screenGraphics, 3, 0, 0, 0, 0, 0, 0);
                }
            } else if (backImage != null) {
                screenGraphics.drawImage(backImage, 0, 0, 0);
            }
        }
        if (mode == 0) {
            drawFramedRect(0, -1, 0, 304, 240, 16);
            return;
        }
        drawFramedRect(0, -1, 0, 0, 240, 25);
        drawFramedRect(0, -1, 0, 299, 240, 21);
        if (inGameMenu) {
            if (screenState == 12) {
                drawText(getString(1218), 0, (25 - fontHeight) / 2, 240, 1, false, 2);
                return;
            }
            if (menuScene == 12) {
                drawText(getString(1219), 0, (25 - fontHeight) / 2, 240, 1, false, 2);
                return;
            }
            if (screenState == 3) {
                drawText(getString(1031), 0, (25 - fontHeight) / 2, 240, 1, false, 2);
            }
        }
    }

    private static void resetTextScroll() {
        textScrollX = 0;
        textScrollStep = 1;
    }


    // keeps the sign of the value and maps its size onto a few fixed steps
    private static int scaleStep(int value) {
        // Turns a distance into an easing step: above 40 moves 20, 20 to 40 moves 14, 7 to 19
        // moves 40% plus 1, 2 to 6 moves 1, and 0 or 1 stay as they are. 10 gives 5 and 30 gives
        // 14; the sign is kept.
        int sign = 0;
        if (value > 0) sign = 1;
        else if (value == 0) sign = 0;
        else sign = -1;
        value *= sign;
        if(value > 40)
        {
            value = 20;
        } else
        if(value >= 20)
        {
            value = 14;
        } else
        if(value >= 7)
        {
            value = (40 * value) / 100 + 1;
        } else
        if(value > 1)
        {
            value = 1;
        }
        return sign * value;
    }

    /**
     * Draws the soft key labels as modules of the font sprite in palette 1, with 255 meaning none;
     * rightKey 100 draws string 1013 instead.
     */
    private static void drawSoftKeys(boolean useGivenKeys, int rightKey, int leftKey)
    {
        layers[20].setPalette(1);
        if(!useGivenKeys)
        {
            // For menus, field 2 value 2 becomes module 288 and value 3 module 290.
            rightKey = getMenuField(menuScene + 1 + cursorOffset, 2);
            leftKey = getMenuField(menuScene + 1 + cursorOffset, 3);
            // When useGivenKeys is false, both keys come from fields 2 and 3 of the entry under
            // the cursor.
            if(rightKey == 2)
            {
                rightKey = 288;
            }
            if(rightKey == 3)
            {
                rightKey = 290;
            }
            // 255 leaves that key blank; any other leftKey value draws module 289.
            if(leftKey != 255)
            {
                leftKey = 289;
            }
        }
        int rightKeyX = 228;
        if(rightKey == 288)
        {
            rightKeyX = 226;
        }
        if(rightKey != 255)
        {
          if ( rightKey == 100 )
            drawText(getString(1013), -1, 305, 240, 8, false, 1);
          else
            layers[20].paintModules(screenGraphics, rightKey, rightKeyX, 307, 0);
        }
        if(leftKey != 255)
        {
            layers[20].paintModules(screenGraphics, leftKey, 2, 307, 0);
        }
        layers[20].setPalette(0);
    }

    /**
     * Phase 0 waits for any key. Then up and down move the cursor with wrap, skipping hidden
     * entries, and confirm or back act on the current entry by type: 1 opens a submenu, 2 runs an
     * action, 3 cycles an option.
     */
    private static void updateMenu()
    {
        if(menuPhase == 0)
        {
            if(keysPressed != 0)
            {
                menuPhase = 1;
            }
            return;
        }
        int entryCount = getMenuField(menuScene, 5);
        int item = menuScene + cursorOffset + 1;
        int type = getMenuField(item, 4);
        if(menuInputEnabled)
        {
            // Mask 0x10002, code 2 or KEY_NUM8, moves down; 0x401, code 1 or KEY_NUM2, moves up.
            if(isKeyPressed(0x10002))
            {
                // Adding entryCount before the modulo keeps the result non-negative when stepping
                // back. With 4 entries, offset 0 minus 1 gives (0 - 1 + 4) % 4 = 3. The entry count
                // must not be zero.
                cursorOffset = (cursorOffset + 1 + entryCount) % entryCount;
                // skip entries that are not available
                if(getMenuField(menuScene + cursorOffset + 1, 0) + 8 == 8 && profileBytes[11] == 0)
                {
                    cursorOffset = (cursorOffset + 1 + entryCount) % entryCount;
                }
                if(!KeyInput.isLinkAvailable() &&
                        getMenuField(menuScene + cursorOffset + 1, 0) + 8 == 10)
                {
                    cursorOffset = (cursorOffset + 1 + entryCount) % entryCount;
                }
            }
            if(isKeyPressed(0x401))
            {
                cursorOffset = (cursorOffset - 1 + entryCount) % entryCount;
                if(getMenuField(menuScene + cursorOffset + 1, 0) + 8 == 8 && profileBytes[11] == 0)
                {
                    cursorOffset = (cursorOffset - 1 + entryCount) % entryCount;
                }
                if(!KeyInput.isLinkAvailable() &&
                        getMenuField(menuScene + cursorOffset + 1, 0) + 8 == 10)
                {
                    cursorOffset = (cursorOffset - 1 + entryCount) % entryCount;
                }
            }
            // These keys only latch pendingMenuKey here. The blocks below act on it and clear it
            // first, so each press is handled once.
            if(isKeyPressed(0x202010))
            {
                pendingMenuKey = 0x202010;
            }
            if(isKeyPressed(0x100000))
            {
                pendingMenuKey = 0x100000;
            }
        }
        if(pendingMenuKey == 0x202010)
        {
            pendingMenuKey = 0;
            switch(type)
            {
                default:
                    break;
                case 1: // '\001'
                    int targetMenu = getMenuField(item, 5);
                    // The current menuScene and cursor are written into fields 3 and 4 of the
                    // target entry before the scene changes.
                    setMenuField(targetMenu, 3, menuScene);
                    setMenuField(targetMenu, 4, cursorOffset);
                    openMenu(targetMenu, 0);
                    handleScreenEnter(false);
                    break;
                case 2: // '\002'
                    // Action entries: field 5 picks the action. 2 and 0 open the quit prompt to
                    // exit or to the menu, 7 continues, 1 starts a new game, 6 opens the link
                    // screen, 5 the high scores, 3 the text page and 4 the credits.
                    switch(getMenuField(item, 5))
                    {
                        case 2: // '\002'
                            screenState = 7;
                            stateStep = 0;
                            break;
                        default:
                            break;
                        case 0: // '\0'
                            screenState = 7;
                            stateStep = 1;
                            break;
                        case 7: // '\007'
                            screenState = 16;
                            continueSelected = true;
                            stateStep = 6;
                            descScrollY = 286;
                            break;
                        case 1: // '\001'
                            screenState = 16;
                            continueSelected = false;
                            difficulty = 1;
                            if(profileBytes[11] != 0)
                            {
                                stateStep = 0;
                            }
                            else
                            {
                                stateStep = 1;
                            }
                            isSubMenu = false;
                            difficulty = 1;
                            handleScreenEnter(false);
                            break;
                        case 6: // '\006'
                            backdropSprite = null;
                            audioPlayer.stopAll();
                            KeyInput.openLink(getString(1056), 0);
                            screenState = 15;
                            saveData[177] = 0;
                            persistSettings(true);
                            break;
                        case 5: // '\005'
                            screenState = 14;
                            stateStep = -140;
                            break;
                        case 3: // '\003'
                            screenState = 12;
                            break;
                        case 4: // '\004'
                            screenState = 13;
                            stateStep = 0;
                            break;
                    }
                    handleScreenEnter(true);
                    break;
                case 3: // '\003'
                    // cycle the option value of this entry
                    int optionValue = getMenuField(item, 6);
                    int optionCount = getMenuField(getMenuField(item, 5), 5);
                    setMenuField(item, 6, (optionValue + 1 + optionCount) % optionCount);
                    handleScreenEnter(true);
                    resetTextScroll();
                    break;
            }
        }
        if(pendingMenuKey == 0x100000)
        {
            pendingMenuKey = 0;
            handleScreenEnter(false);
            byte nextId;
            // Byte 3 of the 7-byte record for menuScene gives the scene to switch to. A 0 or
            // negative byte (stored value above 127) leaves the scene unchanged.
            if ((nextId = menuRecords[menuScene * 7 + 3]) > 0) {
                openMenu( nextId, 0);
            }
        }
    }

    /**
     * Applies menu entry effects by entry id: 5 resets the mission, 13 toggles sound, 14 auto
     * fire, 15 tilt, 17 resumes play. With apply false, leaving menu 16 resumes play and music.
     */
    private static void handleScreenEnter(boolean apply)
    {
        // This is the same entry id as item in updateMenu. With apply true the chosen entry is
        // applied; with apply false only leaving menuScene 16 is handled.
        int item = menuScene + 1 + cursorOffset;
        if(apply)
        {
            switch(item)
            {
                case 5:
                    currentMission = 0;
                    return;
                case 13:
                    if(volumeLevel == 0)
                    {
                        // Toggles between 0 and DeviceProfile.soundOnVolume.
                        volumeLevel = DeviceProfile.soundOnVolume;
                    } else
                    {
                        volumeLevel = 0;
                    }
                    audioPlayer.stopAll();
                    try
                    {
                        // Sound 19 is prepared and played after a short wait so the new volume is
                        // heard.
                        DeviceProfile.prepare(19);
                        for(int timer = 0; timer < 10; timer++)
                        {
                            pauseFor(1);
                        }
                    }
                    catch(Exception ex)
                    {
                    }
                    playSound(19);
                    persistSettings(true);
                    break;
                case 14:
                    autoFire = getMenuField(14, 6) == 0;
                    persistSettings(true);
                    return;
                case 15:
                    tiltEnabled = getMenuField(15, 6) == 0;
                    persistSettings(true);
                    return;
                case 17:
                    screenState = 5;
                    inGameMenu = false;
                    if(wasInterrupted && musicToResume >= 0)
                    {
                        DeviceProfile.play(musicToResume);
                        musicToResume = -1;
                        return;
                    }
                    break;
                case 21:
                    return;
                default:
                    break;
            }
            return;
        }
        if(menuScene == 16)
        {
            screenState = 5;
            if(musicToResume >= 0)
            {
                DeviceProfile.play(musicToResume);
                musicToResume = -1;
            }
            inGameMenu = false;
        }
    }

    /**
     * True when any bit of mask went down this frame.
     */
    public static boolean isKeyPressed(int mask)
    {
        if((keysPressed & mask) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    // applies the fade level as alpha to every pixel that is not the magenta key colour
    private static void fadeOverlay(int level)
    {
        // Level 128 gives 50 percent and alpha 127.
        int percent = (level * 100) / 256;
        int alpha = (percent * 255) / 100;
        int length = frameBuffer.length;
        for(int l = 0; l < length; l++)
        {
            // Magenta pixels keep alpha 0 and stay transparent.
            frameBuffer[l] &= 0xffffff;
            if(frameBuffer[l] != 0xff00ff)
            {
                frameBuffer[l] |= alpha << 24;
            }
        }
        // The faded image is drawn at y 76.
        screenGraphics.drawRGB(frameBuffer, 0, 240, 0, 76, 240, 224, true);
    }

    private static void updateEnding()
    {
        // Steps of the sequence: 0 builds the first text, 1, 4 and 7 fade in through the code
        // after the switch, 2, 5 and 8 hold, 3 and 6 fade out and build the next text, 9 scrolls
        // the credits, and 10 waits on the prompt. Step 0 also falls through to the fade-in on the
        // same frame. Every step moves on by incrementing stateStep.
        switch(stateStep)
        {
            case 0: // '\0'
            {
                // The backdrop images of palette 1 are released before the text image is made.
                if( backdropSprite.images[1] != null )
                {
                    for( int i = 0; i < backdropSprite.images[1].length; i++ )
                    {
                        backdropSprite.images[1][ i ] = null;
                    }
                    backdropSprite.images[1] = null;
                }
                if(backImage == null)
                {
                    // The text image is 240 by 224, filled magenta so only the text shows through
                    // fadeOverlay.
                    backImage = Image.createImage(240, 224);
                }
                // render the text into the off-screen image and grab its pixels
                backImageGfx = screenGraphics;
                screenGraphics = backImage.getGraphics();
                screenGraphics.setColor(0xff00ff);
                screenGraphics.fillRect(0, 0, 240, 224);
                drawText(getString(1000), 0, 5, 240, 1, false, 1);
                frameBuffer = new int[240 * 224];
                backImage.getRGB(frameBuffer, 0, 240, 0, 0, 240, 224);

                screenGraphics = backImageGfx;
                stateStep++;
                textFadeLevel = 0;
                endingTimer = 0;
                skipPressed = false;
                break;
            }
            case 1: // '\001'
            case 4: // '\004'
            case 7: // '\007'
                break;

            case 2: // '\002'
            case 5: // '\005'
            case 8: // '\b'
                endingTimer++;
                if(isKeyPressed(0x100000))
                {
                    skipPressed = true;
                }
                if(skipPressed)
                {
                    endingTimer = 99999;
                }
                // Holds 2 and 5 last 220 frames; hold 8 lasts 30 and then builds the credits text.
                if(stateStep != 2 && stateStep != 5)
                {
                    if(endingTimer >= 30)
                    {
                        endingTimer = 0;
                        stateStep++;
                        creditsText = null;
                        creditsText = new StringBuffer().append(getString(1001)).append("^^^^^^^^").toString();
                        for(int i = 0; i < 6; i++)
                        {
                            creditsText = new StringBuffer().append(creditsText).append(
                                              getString(i + 1148)).toString();
                            creditsText = new StringBuffer().append(creditsText).append("^").toString();
                        }
                        // With the link available the credits end with string 1042, otherwise with
                        // extra blank lines.
                        if(KeyInput.isLinkAvailable())
                        {
                            creditsText = new StringBuffer().append(creditsText).append("^").toString();
                            creditsText = new StringBuffer().append(creditsText).append(getString(1042)).toString();
                        } else
                        {
                            creditsText = new StringBuffer().append(creditsText).append("^^^").toString();
                        }
                        creditsHeight = layers[20].measureLine(creditsText, 240);
                    }
                } else
                if(endingTimer >= 220)
                {
                    endingTimer = 0;
                    stateStep++;
                }
                if(backdropSprite != null)
                {
                    backdropSprite.paintFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
                }
                fadeOverlay(textFadeLevel);
                drawSoftKeys(true, 100, 255);
                return;

            case 3: // '\003'
            case 6: // '\006'
                if(backdropSprite != null)
                {
                    backdropSprite.paintFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
                }
                fadeOverlay(textFadeLevel);
                textFadeLevel -= 6;
                if(isKeyPressed(0x100000))
                {
                    skipPressed = true;
                }
                if(skipPressed)
                {
                    textFadeLevel = -1;
                    skipPressed = false;
                }
                if(textFadeLevel < 0)
                {
                    backImageGfx = screenGraphics;
                    screenGraphics = backImage.getGraphics();
                    screenGraphics.setColor(0xff00ff);
                    screenGraphics.fillRect(0, 0, 240, 224);
                    if(stateStep == 3)
                    {
                        drawText(getString(1071), 0, 55, 240, 1, false, 1);
                    } else
                    {
                        drawText(getString(1001), 0, 55, 240, 1, false, 1);
                    }
                    frameBuffer = new int[240 * 224];
                    backImage.getRGB(frameBuffer, 0, 240, 0, 0, 240, 224);

                    screenGraphics = backImageGfx;
                    textFadeLevel = 0;
                    endingTimer = 0;
                    stateStep++;
                }
                drawSoftKeys(true, 100, 255);
                return;

            case 9: // '\t'
            {
                // scroll the credits text upwards
                screenGraphics.setClip(0, 0, 240, 320);
                if(backdropSprite != null)
                {
                    backdropSprite.paintFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
                }
                screenGraphics.setClip(0, 76, 240, 224);
                drawText(creditsText, 0, 131 - endingTimer, 240, 1, false, 1);
                // The text moves up 2 pixels per frame. On the step that passes creditsHeight it
                // is moved back, so creditsStopY keeps the last drawn position for the prompt step.
                if((endingTimer += 2) > creditsHeight)
                {
                    endingTimer -= 2;
                    creditsStopY = 131 - endingTimer;
                    backImage = null;
                    backImageGfx = null;
                    frameBuffer = null;
                    endingTimer = 0;
                    stateStep++;
                    screenGraphics.setClip(0, 0, 240, 320);
                    return;
                }
                return;
            }

            case 10: // '\n'
            {
                if(!KeyInput.isLinkAvailable())
                {
                    // Without the link the sequence ends here, and stateStep 0 makes the next run
                    // start from the set-up step.
                    stateStep = 0;
                    creditsText = null;
                    screenState = 3;
                    backdropSprite = null;
                    loadCoreResources();
                    openMenu(3, 0);
                    playSound(18);
                    return;
                }
                if(backdropSprite != null)
                {
                    backdropSprite.paintFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
                }
                screenGraphics.setClip(0, 76, 240, 224);
                drawText(creditsText, 0, creditsStopY, 240, 1, false, 1);
                screenGraphics.setClip(0, 0, 240, 320);
                // blinking prompt
                if(++endingTimer > 5)
                {
                    // endingTimer runs from 1 to 6 before the reset, and the prompt is drawn for 2
                    // to 5, so it shows 4 frames out of every 6.
                    endingTimer = 0;
                } else
                if(endingTimer >= 2)
                {
                    drawText(getString(1043), 0, 226, 240, 1, false, 1);
                }
                if(isKeyPressed(0x2010))
                {
                    creditsText = null;
                    stateStep = 0;
                    backdropSprite = null;
                    audioPlayer.stopAll();
                    KeyInput.openLink(getString(1056), 0);
                    screenState = 15;
                }
                return;
            }

            default:
                return;
        }
        // fade in
        if(backdropSprite != null)
        {
            backdropSprite.paintFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
        }
        fadeOverlay(textFadeLevel);
        textFadeLevel += 6;
        // One skip press carries through the whole step. skipPressed stays true, so the following
        // hold ends at once, and the fade-out after it jumps to its end and clears the flag.
        if(isKeyPressed(0x100000))
        {
            textFadeLevel = 256;
            skipPressed = true;
        }
        if(textFadeLevel > 255)
        {
            textFadeLevel = 255;
            endingTimer = 0;
            stateStep++;
        }
        drawSoftKeys(true, 100, 255);
    }

    /**
     * All text goes through the font sprite layers[20].
     */
    public static int drawText(String text, int x, int y, int limit, int align, boolean look4PageBreaks, int palette)
    {
        return layers[20].drawText(text, x, y, limit, align, look4PageBreaks, palette);
    }

    // fixed-point coordinates are turned into 16-pixel tile indices
    public static boolean isSolidTile(int x, int y)
    {
        // x 8192 is 32 pixels, tile 2. Cells outside the map count as not solid.
        x >>= 8;
        y >>= 8;
        x >>= 4;
        y >>= 4;
        int solid;
        if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
        {
            solid = collisionData[(y * mapWidth + x) * 3] & 0xf;
        } else
        {
            solid = 0;
        }
        if(solid != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * High score name entry: draws six slots with a blinking cursor and handles multi-tap letters,
     * advance (code 4), delete (code 7) and confirm (code 6), which stores the name and the score.
     */
    private static void updateNameEntry()
    {
        if(nameChars[0] != 0)
        {
            drawSoftKeys(true, 292, 289);
        } else
        {
            drawSoftKeys(true, 255, 255);
        }
        drawFramedRect(0x51413d, -1, 82, 140, 76, 15);
        for(int i = 0; i < 6; i++)
        {
            nameDisplay[i] = nameChars[i] != 0 ? nameChars[i] : ' ';
            int glyphWidth = layers[20].getGlyphWidth(nameChars[i] != 0 ? nameChars[i] : 32);
            if(glyphWidth > 12)
            {
                drawText(String.valueOf(nameDisplay[i]), (84 + i * 12) - (glyphWidth - 12) / 2, 142, glyphWidth, 1, false, 1);
            } else
            {
                drawText(String.valueOf(nameDisplay[i]), 84 + i * 12, 142, 12, 1, false, 1);
            }
            if(i == nameCursor && frameCounter % 12L >= 6L)
            {
                drawText("-", 84 + i * 12, 149, 12, 1, false, 1);
            }
        }

        if(pressedKeyFlag == 0)
        {
            // after a second without input the cursor moves on to the next character
            long now = System.currentTimeMillis();
            if(now < lastInputTime)
            {
                lastInputTime = 0L;
            }
            if(now - lastInputTime > 1000L)
            {
                // The cursor only moves on from a filled slot after a character key was typed.
                // multiTapKey 0 makes the next key start a new character.
                if(nameCursor < 5 && nameChars[nameCursor] != 0 && nameCharTyped)
                {
                    nameCharTyped = false;
                    nameCursor++;
                    multiTapKey = 0;
                }
                lastInputTime = now;
            }
            return;
        }
        // Flag 8 is code 4 and moves to the next slot when the current one is filled.
        if((pressedKeyFlag & 8) != 0)
        {
            if(nameChars[nameCursor] != 0)
            {
                nameCursor++;
                if(nameCursor > 5)
                {
                    nameCursor = 5;
                } else
                {
                    multiTapKey = 0;
                }
                nameCharTyped = false;
            }
        } else if((pressedKeyFlag & 0x100000) != 0)
        {
            // Flag 0x100000, code 7, clears the current slot, first stepping back when it is
            // already empty.
            multiTapKey = 0;
            if(nameChars[nameCursor] == 0 && nameCursor > 0)
            {
                nameCursor--;
            }
            nameChars[nameCursor] = 0;
            nameCharTyped = true;
            if(nameCursor < 0)
            {
                nameCursor = 0;
            }
        } else if((pressedKeyFlag & 0x200000) != 0)
        {
            // Flag 0x200000, code 6, confirms only when the name has a first character.
            if(nameChars[0] == 0)
            {
                return;
            }
            multiTapKey = 0;
            for(int k = 0; k < 6; k++)
            {
                profileBytes[k + 14] = (byte)nameChars[k];
            }

            addHighScore(true);
            persistSettings(true);
            highScorePending = false;
            keysPressed = 0;
            resetInput();
        }
        else if((pressedKeyFlag & 0x3fc00) != 0)
        {
            // 0x3fc00 covers KEY_NUM2 to KEY_NUM9.
            int nameLength = 6;
            nameCharTyped = true;
            // the same key again cycles the character, another key starts a new one
            if((pressedKeyFlag & multiTapKey) != 0 || multiTapKey == 0)
            {
                // multiTapKey holds the mask of the last character key, and 0 means none is being
                // cycled. The slot is set one below the first character so the increment lands on
                // it. Characters run from keypadLetters[letterKeyIndex] to
                // keypadLetters[letterKeyIndex + 1] minus 1; if those are 'a' and 'd', presses give
                // a, b, c, a.
                if(multiTapKey == 0 && keypadLetters[letterKeyIndex] != nameChars[nameCursor])
                {
                    nameChars[nameCursor] = (char)(keypadLetters[letterKeyIndex] - 1);
                }
                nameChars[nameCursor]++;
                if(nameChars[nameCursor] >= keypadLetters[letterKeyIndex + 1] || nameChars[nameCursor] <= keypadLetters[letterKeyIndex] - 1)
                {
                    nameChars[nameCursor] = keypadLetters[letterKeyIndex];
                }
                multiTapKey = pressedKeyFlag;
            } else
            if(nameCursor < 5)
            {
                // A different letter key while cycling moves to the next slot and starts it at
                // that key's first letter.
                nameCursor++;
                nameChars[nameCursor] = keypadLetters[letterKeyIndex];
                multiTapKey = pressedKeyFlag;
            }
            pressedKeyFlag = 0;
        }
        lastInputTime = System.currentTimeMillis();
        pressedKeyFlag = 0;
    }

    /**
     * Reads up to six bytes as characters, stopping at a zero byte.
     */
    private static String readName(byte[] data, int offset)
    {
        char[] chars = new char[6];
        int length;
        for( length = 0; length < 6; length++ )
        {
            if( (char) data[ offset + length ] == '\0')
            {
                break;
            }
            else
            {
                chars[ length ] = (char)data[ offset + length ];
            }
        }
        return String.valueOf( chars, 0, length );
    }

    // each mission is one bit in the progress bytes
    static boolean completeCurrentMission()
    {
        // missionFlagByte gives the byte and missionFlagBit the bit for each mission.
        int byteIndex = missionFlagByte[currentMission];
        int bit = missionFlagBit[currentMission];
        profileBytes[byteIndex] = (byte)(profileBytes[byteIndex] | 1 << bit);
        int bonus = 0;
        if(currentMission == 0)
        {
            // All nine branches test bit 0 of the mission's byte after its own bit was added, so
            // for a mission whose bit is 0 this is always true. Missions above 8 get no bonus.
            bonus = (profileBytes[byteIndex] & 1) == 1 ? 1 : 0;
        } else if(currentMission == 1)
        {
            bonus = (profileBytes[byteIndex] & 1) == 1 ? 1 : 0;
        } else if(currentMission == 2)
        {
            bonus = (profileBytes[byteIndex] & 1) == 1 ? 1 : 0;
        } else if(currentMission == 3)
        {
            bonus = (profileBytes[byteIndex] & 1) == 1 ? 1 : 0;
        } else if(currentMission == 4)
        {
            bonus = (profileBytes[byteIndex] & 1) == 1 ? 1 : 0;
        } else if(currentMission == 5)
        {
            bonus = (profileBytes[byteIndex] & 1) == 1 ? 1 : 0;
        } else if(currentMission == 6)
        {
            bonus = (profileBytes[byteIndex] & 1) == 1 ? 1 : 0;
        } else if(currentMission == 7)
        {
            bonus = (profileBytes[byteIndex] & 1) == 1 ? 1 : 0;
        } else if(currentMission == 8)
        {
            bonus = (profileBytes[byteIndex] & 1) == 1 ? 1 : 0;
        }
        if(bonus != 0)
        {
            // The bonus sets bit 0x20 in the byte after the mission's byte.
            profileBytes[byteIndex + 1] = (byte)(profileBytes[byteIndex + 1] | 0x20);
            mapBlinkTimer = 12;
        }
        return allMissionsCompleted();
    }

    private static boolean allMissionsCompleted()
    {
        boolean all = true;
        // Only the first nine missions count, and the loop stops at the first missing bit.
        for(int i = 0; i < 9; i++)
        {
            int byteIndex = missionFlagByte[i];
            int bit = missionFlagBit[i];
            if((profileBytes[byteIndex] & 1 << bit) == 0)
            {
                all = false;
                break;
            }
        }
        return all;
    }

    // A loaded profile is unusable when its first mission is locked or a choice is out of range.
    private static boolean isProfileInvalid() {
        return (profileBytes[0] & 32) == 0 || profileBytes[9] < 0 || profileBytes[9] > 3 || profileBytes[10] < 0
                || profileBytes[10] > 4 || profileBytes[13] < 0 || profileBytes[13] > 3;
    }

    /**
     * Default profile: only mission 0 unlocked, difficulty 1, first aircraft, no continues.
     */
    private static void resetProgress()
    {
        profileBytes = new byte[56];
        profileBytes[0] = 32;
        profileBytes[9] = 1;
        profileBytes[10] = 0;
        profileBytes[11] = 0;
        profileBytes[13] = 0;
        planeIndex = 0;
        continuesLeft = 0;
        difficulty = 1;
    }


    // Copies the profile block, the high score table and the locked-plane flag between saveData and their working copies.
    private static void copySaveBlocks(boolean fromSave) {
        // fromSave true copies saveData into the working arrays and the plane lock flag; false
        // copies them back.
        if (fromSave) {
            System.arraycopy(saveData, 0, profileBytes, 0, 56);
        } else {
            System.arraycopy(profileBytes, 0, saveData, 0, 56);
        }
        if (fromSave) {
            System.arraycopy(saveData, 56, highScoreTable, 0, 120);
        } else {
            System.arraycopy(highScoreTable, 0, saveData, 56, 120);
        }
        if (fromSave) {
            lastPlaneLocked = saveData[176] == 1;
            return;
        }
        saveData[176] = lastPlaneLocked ? (byte) 1 : (byte) 0;
    }

    /**
     * Opens the record store and writes a default record first when it has none. save true writes
     * the current settings into record 1; false reads record 1 back, checks it and sets the game
     * values from it.
     */
    static void persistSettings(boolean save) {
        try {
            if ((recordStore = RecordStore.openRecordStore("/hawx", true)).getNumRecords() < 1) {
                recordStore.addRecord(null, 0, 0);
                // Three default profiles are written from offset 0; the default table written next
                // replaces everything from offset 56, so only the first remains.
                loopIndex = 0;
                while (loopIndex < 3) {
                    resetProgress();
                    for (int i = 0; i < profileBytes.length; i++) {
                        saveData[loopIndex * profileBytes.length + i] = profileBytes[i];
                    }
                    loopIndex++;
                }
                loopIndex = 0;
                for (int entry = 0; entry < 10; entry++) {
                    saveData[56 + entry * 12] = 1;
                    // Each default entry gets a random byte 0 to 2 in its second byte and a fixed
                    // name and score, from 50000 down to 5000.
                    saveData[56 + entry * 12 + 1] = (byte) (Math.abs(random.nextInt()) % 3);
                    char[][] defaultNames = {"HUNTER".toCharArray(), "VIPERS".toCharArray(), "FALCON".toCharArray(),
                            "RAPTOR".toCharArray(), "EAGLES".toCharArray(), "TALONS".toCharArray(), "COBRAS".toCharArray(),
                            "WOLVES".toCharArray(), "GHOSTS".toCharArray(), "ARROWS".toCharArray()};
                    byte[] nameBytes = new byte[6];
                    for (int c = 0; c < 6; c++) {
                        nameBytes[c] = (byte) defaultNames[entry][c];
                    }
                    System.arraycopy(nameBytes, 0, saveData, 56 + entry * 12 + 2, 6);
                    int[] defaultScores = {50000, 45000, 40000, 35000, 30000, 25000, 20000, 15000, 10000, 5000};
                    writeInt(saveData, 56 + entry * 12 + 2 + 6, defaultScores[entry]);
                }
                saveData[176] = 1;
                saveData[177] = 1;
                saveData[178] = 1;
                saveData[179] = 0;
                saveData[180] = 1;
                saveData[183] = 1;
                saveData[181] = (byte) DeviceProfile.defaultVolume;
                saveData[182] = 0;
                recordStore.setRecord(1, saveData, 0, saveData.length);
            }
            if (save) {
                profileBytes[12] = (byte) livesLeft;
                profileBytes[13] = (byte) Actor.weaponLevel;
                profileBytes[10] = (byte) planeIndex;
                profileBytes[11] = (byte) continuesLeft;
                profileBytes[9] = (byte) difficulty;
                saveData[180] = (byte) (autoFire ? 1 : 0);
                saveData[183] = (byte) (tiltEnabled ? 1 : 0);
                saveData[181] = (byte) volumeLevel;
                saveData[182] = (byte) (endingShown ? 1 : 0);
                copySaveBlocks(false);
                recordStore.setRecord(1, saveData, 0, saveData.length);
            } else if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, saveData, 0);
                copySaveBlocks(true);
                if (isProfileInvalid()) {
                    resetProgress();
                }
                // Count the stages whose completion bit is set, stopping at the first missing one.
                int stage;
                // currentMission becomes the number of missions completed from the start, so play
                // resumes at the first one not done.
                for (stage = 0; stage < 9; stage++) {
                    int index = missionFlagByte[stage];
                    int bit = missionFlagBit[stage];
                    if ((profileBytes[index] & 1 << bit) == 0) {
                        break;
                    }
                }
                currentMission = stage;
                planeIndex = profileBytes[10];
                livesLeft = profileBytes[12];
                continuesLeft = profileBytes[11];
                difficulty = profileBytes[9];
                Actor.weaponLevel = profileBytes[13];
                autoFire = saveData[180] == 1;
                tiltEnabled = saveData[183] == 1;
                endingShown = saveData[182] == 1;
            }
            recordStore.closeRecordStore();
            return;
        } catch (Exception e) {
            // A record store failure draws one black pixel and leaves the data as it was.
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 1, 1);
            return;
        }
    }

    /**
     * Plays effect soundId unless muted; negative ids are ignored.
     */
    public static void playSound(int soundId) {
        if (volumeLevel != 0 && soundId >= 0) {
            audioPlayer.playEffect(soundId);
            return;
        }
    }

    static void stopSound() {
        audioPlayer.reset();
    }

    // The keys held when the game is hidden are let go: their release events will not arrive.
    private static void pauseGame() {
        resetInput();
    }

    /**
     * On hide: clears keys, saves the movie position and releases the player, and remembers a
     * playing music track for showNotify before resetting audio. Runs once until showNotify clears
     * paused.
     */
    protected final void hideNotify() {
        pauseGame();
        if (paused) {
            return;
        }
        if (screenState == 20) {
            movieMediaTime = 0L;
            try {
                movieMediaTime = moviePlayer.getMediaTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
            releaseMovie();
        }
        wasInterrupted = true;
        paused = true;
        if (musicTrack == -1 && DeviceProfile.queuedTrack == -1) {
            musicToResume = -1;
            return;
        }
        if (audioPlayer.isPlaying()) {
            musicToResume = musicTrack;
        } else {
            musicToResume = -1;
        }
        if (!DeviceProfile.isMusicTrack(musicTrack)) {
            musicToResume = -1;
        }
        audioPlayer.reset();
        DeviceProfile.queuedTrack = -1;
        DeviceProfile.preloadTrack = -1;
    }

    // Gives the display the given number of milliseconds before the game runs again.
    private static void setFrameDelay(int millis) {
        pauseFor(millis);
    }

    /**
     * On show: restarts the movie where it stopped, clears key state and timers, and either opens
     * the pause menu during play or resumes the music.
     */
    protected final void showNotify() {
        if (!paused) {
            return;
        }
        if (screenState == 20) {
            playMovie();
            try {
                moviePlayer.setMediaTime(movieMediaTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setFrameDelay(10);
        paused = false;
        frameStartTime = System.currentTimeMillis();
        lastInputTime = System.currentTimeMillis();
        System.currentTimeMillis();
        keysPressed = 0;
        pendingPresses = 0;
        keysHeld = 0;
        pendingReleases = 0;
        pressedKeyFlag = 0;
        if (screenState == 4) {
            msgTimer = 5;
        }
        // Play returning to view is paused with the in-game menu when pausing is allowed.
        if (screenState == 5 && pauseAllowed) {
            screenState = 3;
            openMenu(16, 0);
            audioPlayer.reset();
        } else if (wasInterrupted) {
            if (screenState == 3 && isSubMenu || screenState == 12 || screenState == 4 || screenState == 15 || screenState == 6 || screenState == 8 || screenState == 7) {
                audioPlayer.reset();
            } else if (musicToResume >= 0) {
                DeviceProfile.play(musicToResume);
            }
        }
        // wasInterrupted is set again, so paint clears the screen and input on the next frame.
        wasInterrupted = true;
    }

    // Rounds value down to a multiple of step based on the given number of divisions.
    private static int countUpValue(int value, int step, int divisions) {
        // Value 75 with step 4 and divisions 10 gives 4 * 7 = 28; step 10 gives 70, and the full
        // 75 shows once the row is done. Values below divisions count 1 per step, so 3 shows 0, 1,
        // 2, 3.
        if (value == 0) {
            return value;
        }
        if (value < divisions) {
            divisions = value;
        }
        int result;
        if ((result = step * (value / divisions)) > value) {
            return value;
        }
        return result;
    }

    /**
     * Closes the current file and opens path as the new dataInput.
     */
    static void openFile(String path) {
        try {
            closeFile();
            dataInput = new DataInputStream(openCompressedResource(path));
            return;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Open File Error...").append(path).toString());
            e.printStackTrace();
            return;
        }
    }

    static void closeFile() {
        if (dataInput != null) {
            try {
                dataInput.close();
            } catch (Exception e) {
                System.out.println("Close File Error...");
                e.printStackTrace();
            }
            dataInput = null;
        }
    }

    /**
     * Little-endian reads; a byte past the end of the stream reads as 255, since read returns -1.
     */
    public static int readUnsignedShortLE(DataInputStream stream) {
        try {
            return (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static short readShortLE(DataInputStream stream) {
        try {
            return (short) ((stream.read() & 0xff) + ((stream.read() & 0xff) << 8));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Big-endian signed 16-bit read.
     */
    static short readShortBE(byte[] bytes, int offset) {
        return (short) ((bytes[offset] & 0xff) << 8 | bytes[offset + 1] & 0xff);
    }

    public static int readIntLE(DataInputStream stream) {
        try {
            return (stream.read() & 0xff) + ((stream.read() & 0xff) << 8) + ((stream.read() & 0xff) << 16)
                    + ((stream.read() & 0xff) << 24);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Discards a 4-byte int, the size field before each section.
     */
    private static void skipInt(DataInputStream stream) {
        try {
            stream.readInt();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Returns a value from min to max inclusive; randomInt(3, 9) picks one of 7 values, and equal
     * bounds return max without drawing.
     */
    public static final int randomInt(int min, int max) {
        if (max != min) {
            int nextInt;
            if ((nextInt = sharedRandom.nextInt()) < 0) {
                nextInt = -nextInt;
            }
            return min + nextInt % (max - min + 1);
        }
        return max;
    }

    // Fills a rectangle with a translucent colour by drawing a one-pixel-high RGB image row by row.
    private static void fillAlphaRect(Graphics graphics, int x, int y, int width, int height, int color, int opacityPercent) {
        int blue = color & 0xff;
        int green = color >> 8 & 0xff;
        int red = color >> 16 & 0xff;
        int alpha = opacityPercent * 255 / 100;
        if (rowBuffer == null || rowBuffer.length < width) {
            rowBuffer = new int[width];
        }
        int length = rowBuffer.length;
        int argb = (alpha << 24) + (red << 16) + (green << 8) + blue;
        // The refill stops at the first entry that already holds argb, which after an earlier call
        // with the same colour is the first one.
        for (int i = 0; i < length && rowBuffer[i] != argb; i++) {
            rowBuffer[i] = argb;
        }
        alphaRowImage = Image.createRGBImage(rowBuffer, width, 1, true);
        for (int row = 0; row < height; row++) {
            graphics.drawRegion(alphaRowImage, 0, 0, width, 1, 0, x, y + row, 0);
        }
    }

    /**
     * Starts the 60-frame blur sequence unless one is running; a level below 2 does nothing.
     * Buffers are allocated on first use and freed when the sequence ends.
     */
    public static void startBlurEffect(int level) {
        if (!blurActive && level >= 2) {
            if (blurImage == null) {
                blurImage = Image.createImage(240, 320);
                blurPixels = new int[240 * captureHeight];
                blurBuffer = new int[240 * captureHeight];
                bufferGraphics = blurImage.getGraphics();
            }
            letterboxHeight = 0;
            blurLength = 60;
            blurFrame = 0;
            captureBackground();
            worldFrozen = true;
            pauseAllowed = false;
            return;
        }
    }

    // Renders the scene into the off-screen buffer and grabs its pixels.
    private static void captureBackground() {
        // Effects with any of the low 16 bits of effectCode set are killed before the capture.
        for (int i = firstEffectSlot; i < actors.length; i++) {
            if ((actors[i].effectCode & 0xffff) != 0) {
                actors[i].expired = true;
            }
        }
        // blurActive is cleared so drawWorld draws the world into bufferGraphics, and set again
        // afterwards.
        blurActive = false;
        savedScreenGraphics = screenGraphics;
        screenGraphics = bufferGraphics;
        drawWorld(false);
        blurImage.getRGB(blurPixels, 0, 240, 0, captureTop, 240, captureHeight);
        screenGraphics = savedScreenGraphics;
        blurActive = true;
    }

    // Horizontal box blur; the output is written transposed so a second pass blurs the other axis.
    private static void blurPass(int[] source, int[] target, int width, int height, int rows, int radius) {
        int lastColumn = width - 1;
        int windowSize = radius * 2 + 1;
        if (blurRadius != radius) {
            // blurTable[s] is s / windowSize; radius 2 gives a window of 5, and a sum of 500 gives
            // 100.
            for (int i = 0; i < windowSize * 256; i++) {
                blurTable[i] = (byte) (i / windowSize);
            }
            blurRadius = radius;
        }
        int rowStart = width * 0;
        for (int row = 0; row < rows; row++) {
            int out = row;
            int sumA = 0;
            int sumR = 0;
            int sumG = 0;
            int sumB = 0;
            for (int k = -radius; k <= radius; k++) {
                // Pixels beyond the row edges repeat the edge pixel.
                int pixel = source[rowStart + (k < 0 ? 0 : k > lastColumn ? lastColumn : k)];
                sumA += pixel >>> 24;
                sumR += pixel >> 16 & 0xff;
                sumG += pixel >> 8 & 0xff;
                sumB += pixel & 0xff;
            }
            for (int column = 0; column < width; column++) {
                target[out] = (blurTable[sumA] & 0xff) << 24 | (blurTable[sumR] & 0xff) << 16 | (blurTable[sumG] & 0xff) << 8 | blurTable[sumB] & 0xff;
                int next;
                if ((next = column + radius + 1) > lastColumn) {
                    next = lastColumn;
                }
                int previous;
                if ((previous = column - radius) < 0) {
                    previous = 0;
                }
                int entering = source[rowStart + next];
                int leaving = source[rowStart + previous];
                sumA += (entering >>> 24) - (leaving >>> 24);
                sumR += (entering & 0xff0000) - (leaving & 0xff0000) >> 16;
                sumG += (entering & 0xff00) - (leaving & 0xff00) >> 8;
                sumB += (entering & 0xff) - (leaving & 0xff);
                // Output runs down a column of target, so the second pass reads the blurred rows
                // as columns.
                out += rows;
            }
            rowStart += width;
        }
    }

    /**
     * Index 0 is the last element.
     */
    private static void setFromEnd(int[] values, int index, int value) {
        values[values.length - 1 - index] = value;
    }

    private static int getFromEnd(int[] values, int index) {
        return values[values.length - 1 - index];
    }

    // Formats a number with a comma between every group of three digits.
    private static String formatNumber(int value) {
        // 1234567 gives "1,234,567" and -5000 gives "-5,000".
        String separator = ",";
        String text = "";
        int remaining = value;
        if (value <= 0) {
            remaining = -value;
        }
        int digits = 0;
        do {
            if (digits == 3) {
                text = new StringBuffer().append(separator).append(text).toString();
                digits = 0;
            }
            text = new StringBuffer().append("").append(remaining % 10).append(text).toString();
            digits++;
        } while ((remaining /= 10) > 0);
        if (value < 0) {
            text = new StringBuffer().append("-").append(text).toString();
        }
        return text;
    }

    private static void drawFooterText() {
        drawText(getString(1032), 0, 320 - fontHeight, 240, 1, false, 1);
    }

    private static boolean isMissionSlotFive() {
        if (currentMission == 5) {
            return true;
        }
        return false;
    }

    // Maps accelerometer tilt and quick swings to key presses.
    public final void dataReceived(SensorConnection connection, Data[] datas, boolean dataLost) {
        if (tiltEnabled) {
            try {
                for (int i = 0; i < datas.length; i++) {
                    if (datas[i].getChannelInfo().getName().compareTo(sensorChannels[0]) == 0) {
                        tiltX = datas[i].getIntValues()[0] / 10;
                    } else if (datas[i].getChannelInfo().getName().compareTo(sensorChannels[1]) == 0) {
                        tiltY = datas[i].getIntValues()[0] / 10;
                    }
                }
            } catch (Exception e) {}
            if (screenState == 5 || screenState == 16 && stateStep == 5) {
                currentTiltKey = -1;
                if (tiltX >= 25) {
                    currentTiltKey = 3;
                }
                if (tiltX <= -25) {
                    currentTiltKey = 4;
                }
                if (tiltY <= 5) {
                    currentTiltKey = 1;
                }
                if (tiltY >= 50) {
                    currentTiltKey = 2;
                }
                if (tiltX >= 25 && tiltY <= 5) {
                    currentTiltKey = 49;
                }
                if (tiltX >= 25 && tiltY >= 50) {
                    currentTiltKey = 55;
                }
                if (tiltX <= -25 && tiltY <= 5) {
                    currentTiltKey = 51;
                }
                if (tiltX <= -25 && tiltY >= 50) {
                    currentTiltKey = 57;
                }
                long currentTimeMillis = System.currentTimeMillis();
                // A swing starts when |tiltX| passes 30 and counts when tiltX then changes by more
                // than 80 within 600 ms; either way the pair is reset afterwards.
                if (Math.abs(tiltX) > 30 && swingTiltX[0] == -1000) {
                    swingTiltX[0] = tiltX;
                    tiltTimes[0] = currentTimeMillis;
                }
                if (swingTiltX[0] != -1000 && Math.abs(swingTiltX[0] - tiltX) > 80) {
                    swingTiltX[1] = tiltX;
                    tiltTimes[1] = currentTimeMillis;
                    if (tiltTimes[1] - tiltTimes[0] < 600L) {
                        currentTiltKey = 48;
                        lastSwingTiltX[0] = swingTiltX[0];
                        lastSwingTiltX[1] = swingTiltX[1];
                    }
                    swingTiltX[1] = -1000;
                    swingTiltX[0] = -1000;
                }
                // A new key first releases the previous one; with no tilt, code 0 is released.
                if (currentTiltKey != previousTiltKey) {
                    keyReleased(previousTiltKey);
                    previousTiltKey = currentTiltKey;
                }
                if (currentTiltKey == -1) {
                    keyReleased(0);
                    return;
                }
                keyPressed(currentTiltKey);
                return;
            }
        } else if (previousTiltKey != -1) {
            // With tilt turned off, the last synthesised key is released once.
            keyReleased(previousTiltKey);
            previousTiltKey = -1;
            currentTiltKey = -1;
        }
    }

    /**
     * Runs only when the sensor API is present. Takes the last acceleration sensor found, records
     * its channel names in order and registers this canvas as listener with a buffer size of 1.
     */
    private static void initSensor() {
        String property;
        if ((property = System.getProperty("microedition.sensor.version")) == null) {
            return;
        }
        try {
            SensorInfo[] infos = SensorManager.findSensors("acceleration", "user");
            for (int i = 0; i < infos.length; i++) {
                SensorInfo info;
                sensorUrl = (info = infos[i]).getUrl();
                info.getPropertyNames();
                ChannelInfo[] channelInfos = info.getChannelInfos();
                for (int c = 0; c < channelInfos.length; c++) {
                    ChannelInfo channelInfo = channelInfos[c];
                    sensorChannels[c] = channelInfo.getName();
                    channelInfo.getDataType();
                }
            }
            SensorConnection connection;
            (connection = (SensorConnection) Connector.open(sensorUrl)).setDataListener(instance, 1);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Rethrows any throwable without declaring it; the cast to T is unchecked, so no cast happens
     * at run time.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
