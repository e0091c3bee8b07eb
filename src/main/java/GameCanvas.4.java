import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.DataListener;

public final class GameCanvas extends Canvas implements Runnable, DataListener {

    public static Graphics screenGraphics;
    public static int screenState;
    public static boolean fadeEnabled = true;
    public static long frameCounter;

    private static boolean isFullyLoaded = false;
    private static int lastState = -2;
    private static long frameBudget;

    public static int lastKey = -1;
    public static int heldKey = -1;
    public static int dragX;

    public static int gameMode;

    public static Random random = new Random();

    public static int ammo;
    public static int enemySlot;
    public static int levelTimer;
    public static int animTick2;

    public static boolean fadeActive;
    private static boolean isMuted;
    private static int fadeLevel;

    public static int cameraX2;
    static int comboCount;
    private static int prevMenuSel;
    private static int selAnimFrame;
    private static int selAnimLimit;

    public static Actor player;
    public static Actor[] actors;
    public static int[][] tileMap;
    public static int[] bucketCounts;

    public static Sprite[] layers = new Sprite[63];

    private static int mapWidth;
    private static int mapHeight;
    private static int spawnDelay;
    private static int mapPxH;
    public static int mapPxW;

    private static int bannerY;
    private static int bannerTimer;

    private static Sprite backgroundLayer;
    private static Sprite altScene;
    private static Sprite backdropSprite;

    private static Sprite activeLayer;
    private static Image backImage;
    private static Graphics backImageGfx;

    private static Graphics backBuffer;
    private static Graphics bufferGraphics;

    public static int hearts;
    static boolean isFirstRun;

    private static DeviceProfile audioPlayer;

    private static byte[] dataBuffer;
    public static DataInputStream dataInput;
    public static int currentSlot;

    private static boolean camDirty;
    private static int camTileX;
    private static int camTileY;
    private static int camTileX2;
    private static int camTileY2;

    private static Image fadeImage;
    private static int[] frameBuffer2;
    private static int captureStep;
    private static int captureTop;
    private static int captureHeight;

    private static int bulletCount;
    private static int[] frequencyTable;

    public static int mushroomCount;

    static Actor[] menuItems = new Actor[5];
    static int charIndex;
    /**
     * Entries are used as sprite ids for the menu icons, with one per entry of menuItems.
     */
    private static byte[] keyCodes = {5, 6, 58, 7, 41};
    private static byte[] menuStars;
    private static byte[] enemyTypes;
    private static byte[] flagBytes;
    private static String languageCode;
    private static String secondaryPath;

    private static byte[] collisionData;

    private static void detectDevice() {
        int id = -1;

        // Tests run in this order, so a code matching several prefixes takes the first id. A code
        // matching none keeps -1.
        if (languageCode.indexOf("D_") != -1 || languageCode.indexOf("A_") != -1) {
            id = 2;
        } else if (languageCode.indexOf("J_") != -1 || languageCode.indexOf("M_") != -1) {
            id = 4;
        } else if (languageCode.indexOf("CT_") != -1) {
            id = 3;
        } else if (languageCode.indexOf("C_") != -1) {
            id = 1;
        }

        if (!DeviceProfile.isKnownDevice(id)) {
            sendCommand(id);
        }
    }

    // Runs one step of the staged loader per call.
    private static void runLoaderStep() {
        try {
            audioPlayer.update();
            if (lastState == 0) {
                resetGameState2();
            } else if (lastState == 1) {
                // 256 by 336 is the screen plus one tile in each direction, matching the 16 by 21
                // tile window drawWorld keeps in it.
                backImageGfx = (backImage = Image.createImage(256, 336)).getGraphics();
                if (backdropSprite != null) {
                    backdropSprite.paintFrame(backImageGfx, 3, 0, 0, 0, 0, 0, 0);
                    backdropSprite = null;
                }
            } else if (lastState == 2) {
                openFile(new StringBuffer().append("/lv").append(currentSlot).toString());
            } else if (lastState == 3) {
                dataInput.readInt();
                DataInputStream in = dataInput;
                try {
                    in.readUnsignedShort();
                    in.readUnsignedShort();

                    mapWidth = in.readUnsignedShort();
                    mapHeight = in.readUnsignedShort();

                    // Sizes are in 16-pixel tiles. spawnDelay and mapPxH are pixels, and mapPxW is
                    // pixels in 8.8 fixed point. For example, a width of 40 gives 640, and 640 <<
                    // 8 = 163840.
                    spawnDelay = mapWidth << 4;
                    mapPxH = mapHeight << 4;
                    mapPxW = spawnDelay << 8;

                    // Three bytes per tile, so a 40 by 30 map reads 3600 bytes.
                    collisionData = new byte[mapWidth * mapHeight * 3];
                    in.readFully(collisionData);
                } catch (Exception ex) {
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 1, 1);
                }

                levelTimer = 0;
            } else if (lastState == 4) {
                dataInput.readInt();
                // The block length is an unsigned short, so it is at most 65535 bytes.
                dataBuffer = new byte[dataInput.readUnsignedShort()];
                dataInput.readFully(dataBuffer);
                loadSpriteTable();
            } else if (lastState == 5) {
                languageCode = null;
                secondaryPath = null;
                languageCode = dataInput.readUTF();
                secondaryPath = dataInput.readUTF();
                closeFile();
            } else if (lastState == 6) {
                audioPlayer.startTrack(0);
            } else if (lastState == 7) {
                try {
                    backgroundLayer = new Sprite();
                    openFile(languageCode);
                    backgroundLayer.readSprite(dataInput);
                    closeFile();
                } catch (Exception ex) {
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 1, 1);
                }
            } else if (lastState == 8) {
                try {
                    altScene = new Sprite();
                    openFile(secondaryPath);
                    altScene.readSprite(dataInput);
                    closeFile();
                } catch (Exception ex) {
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 1, 1);
                }
            } else if (lastState == 9) {
                int i = 0;
                int j = 0;
                if (useAltPalette()) {
                    i = 1;
                    j = 1;
                }
                backgroundLayer.buildImages(i, 0, -1, -1, true);
                backgroundLayer.setPalette(i);
                altScene.buildImages(j, 0, -1, -1, true);
                altScene.setPalette(j);
            } else if (lastState == 10) {
                activeLayer = new Sprite();
                openFile("/H.bs");
                activeLayer.readSprite(dataInput);
                closeFile();
            } else if (lastState == 11) {
                openFile("/spr");
                // Adds a fixed set of sprite ids to the bits the record stages load.
                frameBudget |= 0x1000000400c000L;
            } else if (lastState >= 12 && lastState < 80) {
                if (dataInput != null) {
                    byte id;
                    // Each stage handles one record. A non-negative id is followed by a size; an
                    // id of -2 or lower switches to file "/spr" + (-id), so -3 opens "/spr3"; an
                    // id of -1 closes the stream.
                    if ((id = dataInput.readByte()) >= 0) {
                        int size;
                        // A size of zero or less consumes only the header, and nothing is skipped.
                        if ((size = dataInput.readInt()) > 0) {
                            // frameBudget holds one bit per sprite id that has to be loaded
                            if ((frameBudget & 1L << id) != 0L && id < layers.length) {
                                if (layers[id] == null) {
                                    System.out.println(new StringBuffer().append("Loading sprite id = ").append(id).toString());
                                    layers[id] = new Sprite(dataInput);
                                    // Each of these long constants is a set of sprite ids, one bit
                                    // per id, tested the same way as frameBudget.
                                    if ((0x508422200c442e0L & 1L << id) != 0L) {
                                        Sprite.blendPalettes(layers[id]);
                                    }
                                    if ((0x4000200008408e0L & 1L << id) != 0L) {
                                        layers[id].setCacheSlot(3);
                                    } else {
                                        // Ids in this set and in the cache-slot set above get no
                                        // images built during loading.
                                        if ((0x10000000400000L & 1L << id) == 0L) {
                                            if (id == 55) {
                                                layers[id].setAlpha(0, 128);
                                            }
                                            if (id == 51) {
                                                layers[id].buildImages(1, 0, -1, -1, true);
                                            } else {
                                                if (id == 56) {
                                                    if (useAltPalette()) {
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
                                                    // Every palette gets images, and only the call for
                                                    // the last palette passes true.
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
                                    dataInput.skipBytes(size);
                                }
                            } else {
                                dataInput.skipBytes(size);
                            }
                        }
                    } else if (id <= -2) {
                        System.out.println("Close stream");
                        openFile(new StringBuffer().append("/spr").append(-id).toString());
                        System.out.println(new StringBuffer().append("Open stream: /spr").append(-id).toString());
                    } else if (id == -1) {
                        closeFile();
                    }
                }
            } else if (lastState == 80) {
                Sprite.initCache(3, 300);
                // Clearing the bits means the next pass loads only ids requested again.
                frameBudget = 0L;
            } else if (lastState == 81) {
                initPools();
            } else if (lastState >= 100 && isKeyPressed(8208)) {
                closeFile();
                enterStage(false);
                resetInput();
                screenState = 5;
                backdropSprite = null;
                lastState = -1;
                unloadLayer(3);
            }
            // Stages climb by one per call up to 100, where the loader waits for the key test. The
            // -1 set on completion becomes 0 here, and the first call from the initial -2 lands on
            // -1, so no stage runs on those calls.
            if (lastState < 100) {
                lastState++;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static void drawWorld(boolean animate) {
        if (!fadeActive) {
            Graphics g = screenGraphics;
            // lastKey-- runs only when heldKey is negative and lastKey is at least 0, and it runs
            // before animate is checked. The counter therefore still falls on frames that do not
            // animate, and the screen flashes white on even counts.
            if (heldKey < 0 && lastKey >= 0 && lastKey-- % 2 == 0 && animate) {
                drawFramedRect(16777215, -1, 0, 0, 240, 320);
            } else {
                int viewY = animTick2 >> 8;
                if (heldKey >= 0 && animate) {
                    viewY += heldKey % 2 == 0 ? -3 : 3;
                    heldKey--;
                }
                int viewX = cameraX2 >> 8;
                int startC = viewX >> 4;
                int endC = startC + 15;
                int startR = viewY >> 4;
                int endR = startR + 20;
                // The back image holds 16 by 21 tiles and the view spans 16 by 21
                // (startC..startC+15, startR..startR+20), so when the camera has moved more than
                // that since the last draw, no strip can be reused and the whole window is
                // redrawn.
                if (camDirty || ((camTileX > startC) ? (camTileX - startC) : (startC - camTileX)) > 16
                        || ((camTileY > startR) ? (camTileY - startR) : (startR - camTileY)) > 21) {
                    camDirty = false;
                    if (!Actor.fastMode) {
                        camTileX = startC;
                        camTileY = startR;
                        camTileX2 = endC;
                        camTileY2 = endR;
                        drawTiles(startC, startR, endC, endR);
                    }
                }
                // After a jump that skipped the tile redraw, the back image is reused by shifting
                // the wrap offsets by the tile change in pixels. Only the vertical offset is
                // shifted when the row changed; otherwise only the horizontal one is.
                if (Actor.fastMode) {
                    if (camTileY != startR) {
                        bannerY += (camTileY << 4) - (startR << 4);
                    } else {
                        bannerTimer += (camTileX << 4) - (startC << 4);
                    }
                    camTileX = startC;
                    camTileY = startR;
                    camTileX2 = endC;
                    camTileY2 = endR;
                    Actor.fastMode = false;
                }
                // Only the strip of newly exposed columns is drawn. Its range starts past the old
                // right edge when moving right, and ends before the old left edge when moving
                // left.
                if (camTileX != startC) {
                    int from;
                    int to;
                    if (camTileX < startC) {
                        from = camTileX2 + 1;
                        to = endC;
                    } else {
                        from = startC;
                        to = camTileX - 1;
                    }
                    drawTiles(from, startR, to, endR);
                    camTileX = startC;
                    camTileX2 = endC;
                }
                if (camTileY != startR) {
                    int from;
                    int to;
                    if (camTileY < startR) {
                        from = camTileY2 + 1;
                        to = endR;
                    } else {
                        from = startR;
                        to = camTileY - 1;
                    }
                    drawTiles(startC, from, endC, to);
                    camTileY = startR;
                    camTileY2 = endR;
                }
                // copy the wrapped back image onto the screen
                int i = (viewX + bannerTimer) % 256;
                int j;
                if ((j = (viewY + bannerY) % 336) < 0) {
                    j += 336;
                }
                if (i < 0) {
                    i += 256;
                }
                int n = (viewX + 240 + bannerTimer) % 256;
                int m;
                if ((m = (viewY + 320 + bannerY) % 336) < 0) {
                    m += 336;
                }
                if (n < 0) {
                    n += 256;
                }
                // n can never equal i, because 240 is not a multiple of 256. Likewise m never
                // equals j, because 320 is not a multiple of 336. So each test picks between an
                // unwrapped copy and a copy split at the image edge. For example, with i = 100, n
                // = 340 % 256 = 84, so 156 columns are taken from x = 100 and 84 from x = 0.
                if (n > i) {
                    if (m > j) {
                        drawSprite(i, j, 240, 320, 0, 0);
                    } else {
                        drawSprite(i, j, 240, 320 - m, 0, 0);
                        drawSprite(i, 0, 240, m, 0, 320 - m);
                    }
                } else if (m > j) {
                    drawSprite(i, j, 240 - n, 320, 0, 0);
                    drawSprite(0, j, n, 320, 240 - n, 0);
                } else {
                    drawSprite(i, j, 240 - n, 320 - m, 0, 0);
                    drawSprite(i, 0, 240 - n, m, 0, 320 - m);
                    drawSprite(0, j, n, 320 - m, 240 - n, 0);
                    drawSprite(0, 0, n, m, 240 - n, 320 - m);
                }
            }
            setClipRect(g, 0, 0, 240, 320);
            for (int j = 0; j < tileMap.length; j++) {
                for (int k = 0; k < bucketCounts[j]; k++) {
                    // When drawing into bufferGraphics, the player and actors of type 9 are left
                    // out.
                    if (screenGraphics != bufferGraphics || (actors[tileMap[j][k]] != player && actors[tileMap[j][k]].actorType != 9)) {
                        actors[tileMap[j][k]].draw(g, animate);
                    }
                }
            }

            if (currentSlot == 4) {
                if (frequencyTable == null) {
                    // 70 particles of five ints each (x, y, x step, y step, size), plus three
                    // trailing ints for the drift and wrap settings. The particle loops stop at
                    // length - 3 so those three are not read as particles.
                    int[] buffer = new int[353];
                    for (int i = 0; i < 350; i += 5) {
                        buffer[i + 0] = randomRange(0, 240);
                        buffer[i + 1] = randomRange(0, 320);
                        buffer[i + 2] = randomRange(-2, 2);
                        buffer[i + 3] = randomRange(3, 9);
                        buffer[i + 4] = randomRange(1, 3);
                    }
                    setReversed(buffer, 0, 3);
                    setReversed(buffer, 1, 240);
                    setReversed(buffer, 2, 320);
                    frequencyTable = buffer;
                }

                int[] data;
                if ((data = frequencyTable) != null) {
                    int limit = data.length - 3;
                    int wrapX = getReversed(data, 1);
                    int wrapY = getReversed(data, 2);
                    int drift = getReversed(data, 0);
                    for (int idx = 0; idx < limit; idx += 5) {
                        data[idx + 2] += randomRange(-1, 1);
                        data[idx + 3] += randomRange(-1, 1);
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
                        data[idx + 0] += randomRange(0, drift);
                        // The x step is clamped to -2..2, the drift adds at most 3, and the y step
                        // is clamped to 3..9. A single add or subtract of the wrap size therefore
                        // always brings a particle back into 0..240 or 0..320.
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
                if ((flightBuffer = frequencyTable) != null) {
                    int limit = flightBuffer.length - 3;
                    screenGraphics.setColor(16777215);
                    for (int idx = 0; idx < limit; idx += 5) {
                        int x = flightBuffer[idx + 0];
                        int y = flightBuffer[idx + 1];
                        screenGraphics.fillRect(x, y, flightBuffer[idx + 4], flightBuffer[idx + 4]);
                    }
                }
            }

            if (screenGraphics == bufferGraphics) {
                return;
            }
            Graphics graphics;
            setClipRect(graphics = fadeActive ? backBuffer : screenGraphics, 0, 0, 240, 320);
            drawSpriteFrame(14, 0, 0L, 0, 0);

            // The loop runs through mushroomCount inclusively. Slots 0 to 2 run from the left at
            // 14-pixel steps, and slots 3 and up are placed from the right edge, so j = 3, 4, 5
            // give x = 200, 214, 228.
            for (int j = 0; j <= mushroomCount; j++) {
                if (j < 3) {
                    drawSpriteFrame(14, 1, 0L, 11 + j * 14, 9);
                } else {
                    drawSpriteFrame(14, 1, 0L, 229 - (5 - j) * 14 - 1, 9);
                }
            }

            // A change animates the higher of the old and new slots: 9 frames of limit when the
            // count drops, 8 when it rises. Because the frame counter is compared before it is
            // incremented, limit + 1 frames are shown.
            if (prevMenuSel != mushroomCount) {
                isMuted = true;
                fadeLevel = Math.max(prevMenuSel, mushroomCount);
                selAnimLimit = prevMenuSel > mushroomCount ? 9 : 8;
                prevMenuSel = mushroomCount;
                selAnimFrame = 0;
            }

            if (isMuted) {
                int i = 11 + fadeLevel * 14;
                if (fadeLevel >= 3) {
                    i = 229 - (5 - fadeLevel) * 14;
                }
                drawSpriteFrame(14, 2, selAnimFrame, i, 9);
                if (selAnimFrame++ >= selAnimLimit) {
                    selAnimFrame = 0;
                    isMuted = false;
                }
            }
            if (hearts < 3) {
                // The frame is in proportion to hearts out of 3. For example, 2 hearts with 6
                // frames shows frame 4. The cooldown bar below works the same way out of 300.
                layers[14].paintFrame(graphics, 6, hearts * layers[14].getFrameIndex(6) / 3, 40, 310, 0, 0, 0);
            } else {
                drawSpriteFrame(14, 7, frameCounter, 40, 310);
            }

            if (Actor.cooldown < 300) {
                layers[14].paintFrame(graphics, 4, Actor.cooldown * layers[14].getFrameIndex(4) / 300, 130, 310, 0, 0, 0);
            } else {
                drawSpriteFrame(14, 5, frameCounter, 130, 310);
            }

            if (Actor.attackOn) {
                setClipRect(screenGraphics, 0, 0, 240, 320);
                drawSpriteFrame(25, 3, frameCounter, 120, 0);
                drawSpriteFrame(25, 4, frameCounter, 120, 320);
            }
        } else {
            Graphics g = screenGraphics;
            if (captureStep != captureTop) {
                g.drawImage(fadeImage, 0, 0, 0);
            } else {
                g.drawRGB(frameBuffer2, 0, 240, 0, captureTop, 240, captureHeight, true);
            }
            player.draw(screenGraphics, true);
            g.setColor(0);
            // Black bars of captureStep pixels close in from the top and bottom edges.
            g.fillRect(0, 0, 240, captureStep);
            g.fillRect(0, 320 - captureStep, 240, captureStep);
        }
        if (comboCount > 0) {
            // Bars are 4 pixels per combo step, so a combo of 5 gives a top bar 25 pixels tall
            // before shake.
            int n = comboCount << 2;
            int shake = 0;
            if (heldKey >= 0 && animate) {
                shake = heldKey % 2 == 0 ? 2 : -2;
            }
            drawFramedRect(0, -1, 0, 0, 240, n - shake + 5);
            drawFramedRect(0, -1, 0, 320 - n - shake, 240, 320);
            if (comboCount == 5 && !player.dead2 && animate) {
                drawSoftKeys(true, 100, 255);
            }
        }
    }

    /**
     * Missing sprites are skipped. The frame count must not be zero, or the modulo throws
     * ArithmeticException.
     */
    private static void drawSpriteFrame(int spriteId, int frame, long tick, int x, int y) {
        if (layers[spriteId] != null) {
            layers[spriteId].paintFrame(screenGraphics, frame, (int) (tick % layers[spriteId].getFrameIndex(frame)), x, y, 0, 0, 0);
        }
    }

    private static void drawMenu() {
        // Icons are spread over 160 pixels, so five entries sit 40 pixels apart, from x = 40 to x
        // = 200.
        int dist = 160 / (keyCodes.length - 1);
        setClipRect(screenGraphics, 0, 0, 240, 320);
        drawSpriteFrame(37, 8, frameCounter, 0, 0);
        drawText(getString(1057), 0, 20, 240, 1, false, 2);
        for (int i = 0; i < keyCodes.length; i++) {
            if (isFirstRun && i == keyCodes.length - 1) {
                drawSpriteFrame(37, 22, frameCounter, 40 + i * dist, 230);
            } else {
                drawSpriteFrame(keyCodes[i], 7, frameCounter, 40 + i * dist, 230);
            }
            if (i == charIndex) {
                drawSpriteFrame(37, 16, frameCounter, 40 + i * dist, 230);
            }
        }
        setClipRect(screenGraphics, 80, 56, 80, 157);
        for (int i = 0; i < keyCodes.length; i++) {
            if (i == charIndex) {
                // Items move 30 pixels (7680 in 8.8) per frame. 79360 - 40960 is exactly five
                // steps, so the selected item stops at 160 px. Others keep moving and wrap back to
                // 310 px once they go below 0.
                if (menuItems[i].posY2 != 40960) {
                    menuItems[i].posY2 -= 7680;
                }
            } else if (menuItems[i].posY2 != 79360) {
                menuItems[i].posY2 -= 7680;
            }
            if (menuItems[i].posY2 < 0) {
                menuItems[i].posY2 = 79360;
            }
            menuItems[i].draw(screenGraphics, true);
        }
        if (menuItems[charIndex].posY2 == 40960) {
            drawSpriteFrame(9, enemyTypes[charIndex], frameCounter,
                    menuItems[charIndex].posX2 >> 8,
                    menuItems[charIndex].posY2 >> 8);
        }
        setClipRect(screenGraphics, 0, 0, 240, 320);
        drawSpriteFrame(37, charIndex + 17, frameCounter, 5, 185);
        drawText(getString(1058), 180, 151, 240, 4, false, 1);
        drawText(getString(1059), 180, 185, 240, 4, false, 1);
        int x = 180;
        for (int j = 1; j <= 4; j++) {
            int k = 294;
            // Two bytes per character select filled or empty stars, four per row.
            if (menuStars[charIndex << 1] < j) {
                k = 293;
            }
            layers[20].paintModules(screenGraphics, k, x, 168, 0);
            int m = 294;
            if (menuStars[(charIndex << 1) + 1] < j) {
                m = 293;
            }
            layers[20].paintModules(screenGraphics, m, x, 200, 0);
            x += 14;
        }
        // The text scrolls left 2 pixels per frame and restarts at 240 when drawText returns a
        // negative value.
        int textEnd = drawText(getString(1154 + charIndex), bulletCount, 286, 65535, 4, false, 1);
        bulletCount -= 2;
        if (textEnd < 0) {
            bulletCount = 240;
        }
        setClipRect(screenGraphics, 0, 0, 240, 320);
    }

    public static void drawTransition() {
        setClipRect(screenGraphics, 0, 0, 240, 320);
        fillTranslucentRect(screenGraphics, 0, 0, 240, 320, 0, 50);
    }

}
