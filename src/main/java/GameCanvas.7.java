import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.DataListener;

// The game canvas: tile map drawing, mission score and high-score table, debug cheats,
// key input and menu rendering.
public final class GameCanvas extends Canvas implements Runnable, DataListener {
    private static byte[] rawData;
    public static int screenState;
    public static Graphics screenGraphics;
    private static Sprite uiSprite;
    private static long frameDuration;
    public static long frameCounter;
    public static int inputState;
    private static int inputCounter;
    public static int inputTimer;
    private static int lastKeyOffset;
    private static int pressedKeyFlags;
    private static int releasedKeyFlags;
    private static int currentKeyFlag;
    public static int keyIdleTime;
    public static int[] valueTable;
    public static int stateCounter;
    public static Actor player;
    /**
     * One array of 13-byte records for each of the 111 levels, filled by readRecords.
     */
    public static byte[][][] levelTiles = new byte[111][][];
    public static int selectedItem = -1;
    public static int previousItem = -1;
    public static int nextScreen;
    public static int screenParam;
    public static int optionToggle;
    public static Sprite[] sprites = new Sprite[63];
    public static int levelIndex;
    private static int lastState = -2;
    private static int pauseCounter = 0;
    static int comboCount;
    static int charIndex;
    private static byte[] planeLayers = {5, 6, 58, 7, 41};
    private static Sprite backdropSprite;
    static Actor cameraEntity;
    private static byte[] tileMap;
    private static int mapWidth;
    private static int mapHeight;
    private static int scrollY;
    private static int scrollX;
    private static Sprite backgroundLayer;
    private static Sprite foregroundLayer;
    private static Image backImage;
    private static Graphics backImageGfx;
    public static int maxValue;
    public static int completionPercent;
    public static int totalScore;
    public static int missionScore;
    public static int itemCount;
    public static int bestTime;
    private static int bonusCount;
    public static int missionGrade;
    private static int highScoreRank;
    private static String cheatInput;
    private static int[] keyDigits;
    private static boolean inputComplete;
    private static int cheatFlags;
    private static int keyDigitCount;
    private static String[] cheatCodes;
    private static boolean isInputLocked;
    private static byte[] menuData;
    private static int menuId;
    private static int menuSelection;
    private static int menuStyle;
    private static boolean inGameMenu;
    private static int menuCursorY;
    private static int textScroll;
    private static int textScrollStep;
    private static int blinkCounter;
    public static int fontHeight;
    private static char[] nameChars;
    private static int nameCursor;
    static boolean isFirstRun;
    static byte[] saveData;
    private static byte[] profileData;
    private static byte[] highScoreTable;
    public static int currentSlot;

    // Draws the visible 16x16 tiles of both map layers into the wrapping back buffer.
    private static void drawTiles(int startX, int startY, int endX, int endY) {
        int drawY;
        // The back buffer is used as a 256x336 ring (16 by 21 tiles). Java's % keeps the sign, so
        // negative positions are moved up: startY -1 with scrollY 4 gives -12, drawn at 324.
        if ((drawY = ((startY << 4) + scrollY) % 336) < 0) {
            drawY += 336;
        }
        for (int row = startY; row <= endY; row++) {
            int drawX;
            if ((drawX = ((startX << 4) + scrollX) % 256) < 0) {
                drawX += 256;
            }
            for (int col = startX; col <= endX; col++) {
                int cell;
                // Each map cell is 3 bytes: transform bits, then a module index for layer 0 and
                // one for layer 1. Cells outside the map leave their buffer square as it was.
                if ((cell = col >= 0 && col < mapWidth && row >= 0 && row < mapHeight ? (row * mapWidth + col) * 3 : -1) >= 0) {
                    for (int layer = 0; layer < 2; layer++) {
                        int module;
                        // 255 marks an empty layer in the cell.
                        if ((module = tileMap[cell + 1 + layer] & 0xff) != 255) {
                            // each layer keeps two transform bits in the cell's first byte
                            int mirror = tileMap[cell] & 128 / (1 << (layer << 1));
                            int flip = tileMap[cell] & 64 / (1 << (layer << 1));
                            Sprite tiles = layer == 0 ? backgroundLayer : foregroundLayer;
                            if (tiles != null) {
                                int transform = 0;
                                if (mirror != 0) {
                                    transform = 1;
                                }
                                if (flip != 0) {
                                    transform |= 2;
                                }
                                // The clip keeps each tile inside its 16x16 square, so nothing
                                // spills across the wrap edge.
                                backImageGfx.setClip(drawX, drawY, 16, 16);
                                // Module indices at or beyond the sprite's module count are
                                // skipped.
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

    private static void drawSprite(int xSrc, int ySrc, int width, int height, int x, int y) {
        setClipRect(screenGraphics, x, y, width, y + height <= 320 ? height : 320 - y);
        Image image = backImage;
        // Anchor 20 is TOP|LEFT. Offsetting by the source point places backImage's (xSrc, ySrc) at
        // (x, y), and the clip height stops at the 320-pixel screen bottom.
        screenGraphics.drawImage(image, x - xSrc, y - ySrc, 20);
    }

    public static void drawFramedRect(int fillColor, int borderColor, int x, int y, int w, int h) {
        setClipRect(screenGraphics, 0, 0, 240, 320);
        screenGraphics.setColor(fillColor);
        screenGraphics.fillRect(x, y, w, h);
        // A border colour of -1 means no border. Only top and bottom lines are drawn, just outside
        // the fill.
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
        // Reaching maxValue, or a maxValue of zero with non-negative progress, gives 100 without
        // dividing. Progress that rounds down to 0 becomes 1: 1 of 150 gives 100 / 150 = 0, raised
        // to 1.
        if ((percent = completionPercent >= maxValue ? 100 : 100 * completionPercent / maxValue) == 0 && completionPercent > 0) {
            percent = 1;
        }
        completionPercent = percent;
        // scoreTable holds 7 ints per level: [0] flat award at 100%, [1] points per percent, [2]
        // per item, [3] per unit of bestTime, [4] per bonus, [5] extra when Actor.cooldown is 300,
        // [6] a percentage applied to missionScore and to the grade thresholds.
        int pointsAwarded = percent == 100 ? GameData.scoreTable[levelIndex * 7] : GameData.scoreTable[levelIndex * 7 + 1] * completionPercent;
        totalScore = (missionScore = missionScore * GameData.scoreTable[levelIndex * 7 + 6] / 100) + pointsAwarded
                + itemCount * GameData.scoreTable[levelIndex * 7 + 2] + bestTime * GameData.scoreTable[levelIndex * 7 + 3]
                + bonusCount * GameData.scoreTable[levelIndex * 7 + 4];
        if (Actor.cooldown == 300) {
            totalScore += GameData.scoreTable[levelIndex * 7 + 5];
        }
        // Each of the 9 slots keeps its best total as a big-endian int at profileData[20 + slot *
        // 4], and only a higher total replaces it.
        int slotBest = readInt(profileData, 20 + (currentSlot << 2));
        if (totalScore > slotBest) {
            writeInt(profileData, 20 + (currentSlot << 2), totalScore);
        }
        int totalScoreAllSlots = 0;
        for (int slot = 0; slot < 9; slot++) {
            totalScoreAllSlots += readInt(profileData, 20 + (slot << 2));
        }
        // From here missionScore holds this mission's total and totalScore the sum of all slot
        // bests, the same sum addHighScore ranks.
        missionScore = totalScore;
        totalScore = totalScoreAllSlots;
        // 14 is the grade when no threshold is met. Each threshold passed overwrites it, so the
        // last one met wins.
        missionGrade = 14;
        int threshold1 = GameData.gradeThresholds[currentSlot * 3] * GameData.scoreTable[levelIndex * 7 + 6] / 100;
        if (missionScore >= threshold1) {
            missionGrade = 13;
        }
        int threshold2 = GameData.gradeThresholds[currentSlot * 3 + 1] * GameData.scoreTable[levelIndex * 7 + 6] / 100;
        if (missionScore >= threshold2) {
            missionGrade = 12;
        }
        int threshold3 = GameData.gradeThresholds[currentSlot * 3 + 2] * GameData.scoreTable[levelIndex * 7 + 6] / 100;
        if (missionScore >= threshold3) {
            missionGrade = 11;
        }
    }

    private static void resetRecords() {
        for (int slot = 0; slot < 9; slot++) {
            writeInt(profileData, 20 + (slot << 2), 0);
        }
    }

    // Finds the rank of the summed slot scores in the 10-entry table (12 bytes per entry)
    // and, if insert is set, shifts the lower entries down and stores it.
    public static boolean addHighScore(boolean insert) {
        int totalScore = 0;
        highScoreRank = 0;
        for (int slot = 0; slot < 9; slot++) {
            totalScore += readInt(profileData, 20 + (slot << 2));
        }
        int rank;
        for (rank = 0; rank < 10; rank++) {
            // An empty entry ends the search. In an empty table the score takes rank 0; otherwise
            // reaching an empty entry counts as no placement (rank 10).
            if (highScoreTable[rank * 12] == 0) {
                if (rank != 0) {
                    rank = 10;
                }
                break;
            }
            // A score equal to an entry ranks above it. Offset 8 of an entry holds its big-endian
            // score.
            if (totalScore >= readInt(highScoreTable, rank * 12 + 2 + 6)) {
                break;
            }
        }
        // highScoreRank is 1-based, and 11 means the score was not placed.
        highScoreRank = rank + 1;
        if (rank < 10) {
            if (insert) {
                // Copies from the end backwards so overlapping bytes are read before they are
                // overwritten. Byte 107 is the last byte of entry 8, so entry 9 falls off:
                // inserting at rank 2 moves bytes 24..107 to 36..119.
                for (int shift = 107; shift >= rank * 12; shift--) {
                    highScoreTable[shift + 12] = highScoreTable[shift];
                }
                // Entry layout: byte 0 marks it used, byte 1 copies profileData[10], bytes 2..7
                // copy profileData[14..19], bytes 8..11 hold the score.
                highScoreTable[rank * 12] = 1;
                highScoreTable[rank * 12 + 1] = profileData[10];
                System.arraycopy(profileData, 14, highScoreTable, rank * 12 + 2, 6);
                writeInt(highScoreTable, rank * 12 + 2 + 6, totalScore);
            }
            // The name buffer starts as "AAA" with the cursor after it, whether or not the entry
            // was stored.
            nameCursor = 3;
            nameChars = new char[6];
            nameChars[0] = 'A';
            nameChars[1] = 'A';
            nameChars[2] = 'A';
            return true;
        }
        return false;
    }

    private static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }

    private static void writeInt(byte[] bytes, int offset, int value) {
        // Writes big-endian, the order readInt expects.
        bytes[offset + 3] = (byte) value;
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) (value >> 16);
        bytes[offset] = (byte) (value >>> 24);
    }

    static int readShort(byte[] bytes, int offset) {
        // Reads an unsigned 16-bit big-endian value.
        return (bytes[offset] & 0xff) << 8 | bytes[offset + 1] & 0xff;
    }

    private static void readRecords(DataInputStream stream) {
        try {
            int numRecords = stream.readUnsignedShort();
            // The count gives 2-byte records that are skipped unread.
            stream.readFully(new byte[numRecords << 1]);
            for (int i = 0; i < 111; i++) {
                // The count is a signed byte, so counts above 127 come out negative and make the
                // allocation throw. Each record is 13 bytes.
                byte count = stream.readByte();
                levelTiles[i] = new byte[count][13];
                for (int j = 0; j < count; j++) {
                    stream.read(levelTiles[i][j], 0, 13);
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
        // Negative codes map to the same flags as their positive values.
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
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // Keys '0'..'9' take bits 8..17: '5' (53) gives 256 << 5 = 8192. Unlisted keys
                // give 0 and set no flag.
                return 256 << key - 48;
            default:
                return 0;
        }
    }

    // Matches typed digit codes against the cheat list and applies the active cheats.
    private static void updateCheats() {
        if (inputComplete) {
            cheatInput = "";
            // The last stored digit is the '#' that completed the input (stored as 35 - 48 = -13),
            // so it is left out: typing 1234# gives "1234".
            for (int i = 0; i < keyDigitCount - 1; i++) {
                cheatInput = new StringBuffer().append(cheatInput).append(Integer.toString(keyDigits[i])).toString();
            }
            keyDigitCount = 0;
            inputComplete = false;
        }
        for (int i = 0; i < cheatCodes.length; i++) {
            if (cheatInput.equals(cheatCodes[i])) {
                // A matching code toggles the cheat bit with the same index, and cheatInput is
                // cleared so the same code does not toggle it back on the next call, since the
                // list is checked on every call.
                cheatFlags ^= 1 << i;
                cheatInput = "";
            }
        }
        if (isFlagSet(6)) {
            Graphics graphics;
            (graphics = screenGraphics).setColor(0);
            graphics.fillRect(0, 0, 240, 24);
            graphics.setColor(16711680);
            // A zero frame duration is counted as 1 to avoid dividing by zero.
            graphics.drawString(new StringBuffer().append("fps: ").append(1000L / (frameDuration + (frameDuration == 0L ? 1 : 0))).toString(),
                    2, 2, 0);
        }
        if (isFlagSet(7)) {
            Graphics graphics = screenGraphics;
            long total = Runtime.getRuntime().totalMemory() / 1024L;
            long free = Runtime.getRuntime().freeMemory() / 1024L;
            // Anchor 24 is TOP|RIGHT, so the text ends at x 238.
            graphics.drawString(new StringBuffer().append("U:").append(total - free).append(" T:").append(total).append(" F:")
                    .append(free).toString(), 238, 2, 24);
        }
        // Every cheat except bits 6 and 7 clears its own bit after acting, so each code entry
        // triggers it once.
        if (isFlagSet(0)) {
            profileData[1] = (byte) (profileData[1] | 0x20);
            profileData[2] = (byte) (profileData[2] | 0x20);
            profileData[3] = (byte) (profileData[3] | 0x20);
            profileData[4] = (byte) (profileData[4] | 0x20);
            profileData[5] = (byte) (profileData[5] | 0x20);
            profileData[6] = (byte) (profileData[6] | 0x20);
            profileData[7] = (byte) (profileData[7] | 0x20);
            profileData[8] = (byte) (profileData[8] | 0x20);
            cheatFlags ^= 1;
        }
        if (isFlagSet(2)) {
            Actor.clearEnemies();
            cheatFlags ^= 4;
        }
        if (isFlagSet(1)) {
            Actor.invulnerable = !Actor.invulnerable;
            cheatFlags ^= 2;
        }
        if (isFlagSet(3)) {
            // Together with the lower cheat, this keeps the weapon level within 0..3.
            if (player != null && Actor.weaponLevel < 3) {
                Actor.weaponLevel++;
                player.setFlag(2097152);
                player.weapon = GameData.weaponTable[charIndex][Actor.weaponLevel];
            }
            cheatFlags ^= 8;
        }
        if (isFlagSet(4)) {
            if (player != null && Actor.weaponLevel > 0) {
                Actor.weaponLevel--;
                player.weapon = GameData.weaponTable[charIndex][Actor.weaponLevel];
            }
            cheatFlags ^= 0x10;
        }
        if (isFlagSet(8)) {
            isFirstRun = false;
            cheatFlags ^= 0x100;
        }
        if (isFlagSet(9)) {
            nextScreen = 101;
            cheatFlags ^= 0x200;
        }
    }

    public static final boolean isFlagSet(int i) {
        if ((cheatFlags & 1 << i) != 0) {
            return true;
        }
        return false;
    }

    protected final void keyPressed(int key) {
        if (isInputLocked) {
            return;
        }
        lastKeyOffset = key - 50;
        currentKeyFlag = keyToFlag(key);
        pressedKeyFlags |= currentKeyFlag;
        keyIdleTime = 0;
    }

    protected final void keyReleased(int key) {
        // Every release is stored as key - 48, even while input is locked or in state 15, so digit
        // codes can be typed on any screen. The index wraps to 0 at the end of the buffer.
        keyDigits[keyDigitCount] = key - 48;
        if (key == 35) {
            inputComplete = true;
        }
        if (++keyDigitCount >= keyDigits.length) {
            keyDigitCount = 0;
        }
        // In state 15 a release only resets pauseCounter, and no release flag is recorded.
        if (screenState == 15) {
            pauseCounter = 0;
            return;
        }
        releasedKeyFlags |= keyToFlag(key);
        keyIdleTime = 0;
        currentKeyFlag = 0;
    }

    public static void resetInput() {
        // In state 15 the key flags and timers are kept; only pauseCounter is reset.
        if (screenState == 15) {
            pauseCounter = 0;
            return;
        }
        pressedKeyFlags = 0;
        inputState = 0;
        currentKeyFlag = 0;
        inputCounter = 0;
        inputTimer = 0;
    }

    private static void changeScene(int scene, int param) {
        menuId = scene;
        menuSelection = 0;
        if (scene == 3) {
            // planeLayers has 5 entries, so charIndex must be 0..4 here.
            unloadLayer(planeLayers[charIndex]);
            inGameMenu = false;
            // Starts on the second entry when profileData[11] is 0, the same byte that hides
            // label-0 entries in drawMenu.
            menuSelection = profileData[11] == 0 ? 1 : 0;
        } else if (scene == 16) {
            inGameMenu = true;
        }
        menuCursorY = 0;
    }

    // Menu entries take 7 bytes each in menuData.
    private static void setMenuField(int entry, int field, int value) {
        // The value is cut to 8 bits; getMenuField reads it back as 0..255.
        menuData[entry * 7 + field] = (byte) value;
    }

    private static int getMenuField(int entry, int field) {
        return menuData[entry * 7 + field] & 0xff;
    }

    private static void drawMenu() {
        if (!inGameMenu) {
            drawMenuFrame(0);
            if (menuId != 12) {
                paintOverlay();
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
        if (menuStyle == 0) {
            // With menuStyle 0 only the backdrop and a blinking prompt are drawn, and the entries
            // are skipped.
            if (backdropSprite != null) {
                backdropSprite.paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
                if (blinkCounter++ % 10 < 5) {
                    drawText(getString(1006), 0, 280, 240, 1, false, 1);
                }
                paintOverlay();
                return;
            }
        } else {
            int y = 88;
            int spacing = 26;
            // A menu's header entry holds its entry count in field 5. Its items follow from menuId
            // + 1, each with its label in field 0 and its type in field 4.
            int entryCount = getMenuField(menuId, 5);
            if (inGameMenu) {
                // In-game menus are centred vertically: 4 entries give (320 - 104) / 2 = 108.
                y = (320 - entryCount * 26) / 2;
                spacing = 26;
                drawSpriteFrame(37, 7, frameCounter, 120, 98);
            } else if (!inGameMenu && getMenuField(menuId + 1, 4) == 3) {
                // Centres the list in a 200-pixel band starting at 51 with a 30-pixel pitch: 4
                // entries with fontHeight 20 give 51 + (200 - 80 - 30) / 2 = 96.
                y = 51 + (200 - entryCount * fontHeight - (entryCount - 1) * (30 - fontHeight)) / 2;
                spacing = 30;
                drawText(getString(219), 0, 70, 240, 1, false, 2);
                drawSpriteFrame(37, 7, 0L, 120, 100);
            }
            if (menuId == 3) {
                int frame = 6;
                if (profileData[11] == 0) {
                    frame--;
                }
                if (!Features.isAvailable()) {
                    frame--;
                }
                drawSpriteFrame(37, frame, frameCounter, 120, y);
            }
            for (int item = 0; item < entryCount; item++) {
                int entry;
                int label = getMenuField(entry = menuId + 1 + item, 0);
                int type = getMenuField(entry, 4);
                int highlight = 0;
                // Label-0 entries are hidden while profileData[11] is 0, and label-2 entries while
                // Features is unavailable. Hidden entries do not advance y, so the later ones
                // close the gap.
                if (label + 8 != 8 || profileData[11] != 0) {
                    String text = getString(label + 207 + 8);
                    int mode;
                    if ((mode = Features.getMode()) != -1 && label + 8 == 10) {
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
                                if (optionToggle == 0) {
                                    value = getString(1208);
                                } else {
                                    value = getString(1207);
                                }
                                text = new StringBuffer().append(text).append(": ").append(value).toString();
                            }
                        } else {
                            // Labels 9 and 10 show the chosen option: field 5 names the option
                            // list and field 6 the choice within it.
                            int choice = getMenuField(getMenuField(entry, 5) + 1 + getMenuField(entry, 6), 0);
                            text = new StringBuffer().append(text).append(": ").append(getString(choice + 207)).toString();
                        }
                    }
                    if (label + 8 != 10 || Features.isAvailable()) {
                        if (menuSelection == item) {
                            // The highlight is on for 5 of every 10 frames.
                            highlight = frameCounter % 10L < 5L ? 1 : 0;
                            cursorTarget = y + fontHeight / 2 - 1;
                        }
                        drawSpriteFrame(37, menuSelection == item ? 3 : 2, frameCounter, 120, y + fontHeight / 2 - 1);
                        if (type != 3 && type != 2) {
                            drawText(text, 0, y, 240, 1, false, highlight);
                        } else {
                            sprites[20].measureText(text);
                            if (Sprite.textWidth < 100) {
                                drawText(text, 0, y, 240, 1, false, highlight);
                            } else if (menuSelection != item) {
                                String shortened;
                                drawText(shortened = new StringBuffer().append(text.substring(0, 10)).append("...").toString(), 0, y,
                                        240, 1, false, highlight);
                            } else {
                                // the selected long entry scrolls back and forth inside a clipped box
                                screenGraphics.setClip(70, y - 4, 100, 20);
                                int limit;
                                // The text scrolls back and forth between -limit and limit, with
                                // limit at least 10: text 130 wide scrolls between -30 and 30. The
                                // 100-wide clip at x 70 is centred on the 240-pixel screen.
                                if ((limit = Sprite.textWidth - 100) < 10) {
                                    limit = 10;
                                }
                                if ((textScroll += textScrollStep) >= limit) {
                                    textScrollStep = -1;
                                } else if (textScroll <= -limit) {
                                    textScrollStep = 1;
                                }
                                drawText(text, textScroll, y, 240, 1, false, highlight);
                                screenGraphics.setClip(0, 0, 240, 320);
                            }
                        }
                        if (menuSelection == item) {
                            drawSpriteFrame(37, 1, frameCounter, 120, y + fontHeight / 2 - 1);
                        }
                        if (label + 8 == 10) {
                            if (!Features.isAvailable()) {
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

    private static void drawMenuFrame(int mode) {
        setClipRect(screenGraphics, 0, 0, 240, 320);
        if (mode == 0 && menuStyle != 0) {
            if (backdropSprite != null) {
                // && binds before ||. Frame 1 is used in state 8, or when the last state is not 3,
                // 5 or 6 and the current state is not 4; otherwise frame 3 is used.
                if (lastState != 6 && lastState != 5 && lastState != 3 && screenState != 4 || screenState == 8) {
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
                // Centres the title vertically in the 25-pixel top bar.
                drawText(getString(1218), 0, (25 - fontHeight) / 2, 240, 1, false, 2);
                return;
            }
            if (menuId == 12) {
                drawText(getString(1219), 0, (25 - fontHeight) / 2, 240, 1, false, 2);
                return;
            }
            if (screenState == 3) {
                drawText(getString(1031), 0, (25 - fontHeight) / 2, 240, 1, false, 2);
            }
        }
    }

    private static void resetTextScroll() {
        textScroll = 0;
        textScrollStep = 1;
    }
}
