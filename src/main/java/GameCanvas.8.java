import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.DataListener;

/**
 * State is held in static fields and shared by every instance.
 */
public final class GameCanvas extends Canvas implements Runnable, DataListener
{

    private static byte[] dataBuffer;
    private static int[] emptyIntArray = {
        136, 138, 148, 133, 89, 172, 87, 161, 80, 200, 76, 125, 72, 138, 58, 134, 52, 129
    };
    public static int screenState;
    public static Graphics graphics;
    private static Graphics backBuffer;
    private static Sprite activeLayer;
    private static long frameDuration;
    public static long frameCounter;
    public static int gameState;
    private static int actionCounter;
    public static int bonusCount2;
    private static int charIndex2;
    private static int fireCooldown;
    public static Actor[] actors;
    public static int gameMode;
    public static int tileMap[][];
    public static int gravityMap[];
    public static int cameraTargetX;
    public static Actor player;
    public static byte roomMap[][][] = new byte[111][][];
    public static int minY;
    public static int So;
    public static int So2;
    public static boolean isSoundOn = true;
    public static int easy;
    public static Sprite layers[] = new Sprite[63];
    public static int levelIndex;
    /**
     * updateTransition moves through its steps by incrementing this, and 0 starts the sequence
     * from the set-up step.
     */
    private static int lastState = -2;
    static int charIndex;
    private static int messageTimer;
    private static Sprite backdropSprite;
    private static byte[] phySettings;
    private static int screenWidth;
    private static int screenHeight;
    private static Image backImage;
    private static Graphics backImageGfx;
    public static boolean isNameEntryActive;
    private static byte[] fontBytes;
    private static int cooldown;
    private static int subState;
    private static int cursorOffset;
    private static int menuPhase;
    private static boolean bonusPending;
    private static boolean confirmPressed;
    private static int dMGear;
    private static boolean bossMode;
    private static boolean isSubMenu;
    private static int colorData[];
    private static String creditsText;
    private static int fadeLevel;
    private static int creditsY;
    private static int lblPosY;
    private static int creditsHeight;
    private static boolean isReplay;
    private static char moveTo[];
    private static char moveTo2[];
    private static int charIndex3;
    private static long lastInputTime;
    private static int bossPhase;
    private static boolean cursorBlink;
    private static final char chLib[];
    private static int switchTimer[];
    private static int orderTimer[];
    static byte saves[];
    /**
     * Item bits are found through switchTimer and orderTimer, and bytes 14 to 19 hold the entered
     * name.
     */
    private static byte fails[];
    private static DeviceProfile audioPlayer;
    private static boolean wasTouching;
    private static int param;
    public static int currentItem;
    private static boolean isSecondOptionOn;

    // keeps the sign of the value and maps its size onto a few fixed steps
    private static int scaleStep(int value) {
        int sign = 0;
        if (value > 0) sign = 1;
        else if (value == 0) sign = 0;
        else sign = -1;
        // Multiplying by the sign makes value non-negative, and zero stays zero whatever the steps
        // below do.
        value *= sign;
        // Above 40 gives 20, 20 to 40 gives 14, and 7 to 19 gives 40 percent plus 1 (7 gives 3, 10
        // gives 5, 19 gives 8). 2 to 6 gives 1, and 0 or 1 stays as is. For -50 the result is -20.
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

    private static void drawSoftKeys(boolean flag, int i, int j)
    {
        // Palette 1 is only for the soft keys, and it is set back to 0 at the end for later
        // drawing with the same layer.
        layers[20].setPalette(1);
        if(!flag)
        {
            i = getUnitField(subState + 1 + cursorOffset, 2);
            j = getUnitField(subState + 1 + cursorOffset, 3);
            // When flag is false, both keys come from fields 2 and 3 of the entry under the
            // cursor.
            if(i == 2)
            {
                i = 288;
            }
            if(i == 3)
            {
                i = 290;
            }
            // 255 leaves that key blank; any other right-hand value draws module 289.
            if(j != 255)
            {
                j = 289;
            }
        }
        int k = 228;
        if(i == 288)
        {
            k = 226;
        }
        if(i != 255)
        {
          // 100 draws text 1013 in place of a module.
          if ( i == 100 )
            drawText(getString(1013), -1, 305, 240, 8, false, 1);
          else
            layers[20].paintModules(graphics, i, k, 307, 0);
        }
        if(j != 255)
        {
            layers[20].paintModules(graphics, j, 2, 307, 0);
        }
        layers[20].setPalette(0);
    }

    private static void updateMenu()
    {
        if(menuPhase == 0)
        {
            // The first frame with any input only moves the menu to its active phase, and that
            // input selects nothing.
            if(actionCounter != 0)
            {
                menuPhase = 1;
            }
            return;
        }
        int i = getUnitField(subState, 5);
        int item = subState + cursorOffset + 1;
        int j = getUnitField(item, 4);
        if(confirmPressed)
        {
            if(isKeyPressed(0x10002))
            {
                // Adding i before the modulo keeps the result non-negative when stepping back.
                // With 4 entries, offset 0 minus 1 gives (0 - 1 + 4) % 4 = 3. The entry count must
                // not be zero.
                cursorOffset = (cursorOffset + 1 + i) % i;
                // skip entries that are not available
                if(getUnitField(subState + cursorOffset + 1, 0) + 8 == 8 && fails[11] == 0)
                {
                    // Each rule adds one extra step in the same direction. An entry whose field 0
                    // is 0 is passed over while fails[11] is 0, and one whose field 0 is 2 while
                    // no link is available.
                    cursorOffset = (cursorOffset + 1 + i) % i;
                }
                if(!KeyInput.isLinkAvailable() &&
                        getUnitField(subState + cursorOffset + 1, 0) + 8 == 10)
                {
                    cursorOffset = (cursorOffset + 1 + i) % i;
                }
            }
            if(isKeyPressed(0x401))
            {
                cursorOffset = (cursorOffset - 1 + i) % i;
                if(getUnitField(subState + cursorOffset + 1, 0) + 8 == 8 && fails[11] == 0)
                {
                    cursorOffset = (cursorOffset - 1 + i) % i;
                }
                if(!KeyInput.isLinkAvailable() &&
                        getUnitField(subState + cursorOffset + 1, 0) + 8 == 10)
                {
                    cursorOffset = (cursorOffset - 1 + i) % i;
                }
            }
            // These keys only latch dMGear here. The blocks below act on it and clear it first, so
            // each press is handled once.
            if(isKeyPressed(0x202010))
            {
                dMGear = 0x202010;
            }
            if(isKeyPressed(0x100000))
            {
                dMGear = 0x100000;
            }
        }
        if(dMGear == 0x202010)
        {
            dMGear = 0;
            switch(j)
            {
                default:
                    break;
                case 1: // '\001'
                    int k = getUnitField(item, 5);
                    // The current subState and cursor are written into fields 3 and 4 of the
                    // target entry before the scene changes.
                    setUnitField(k, 3, subState);
                    setUnitField(k, 4, cursorOffset);
                    changeScene(k, 0);
                    handleScreenEnter(false);
                    break;
                case 2: // '\002'
                    switch(getUnitField(item, 5))
                    {
                        case 2: // '\002'
                            screenState = 7;
                            lastState = 0;
                            break;
                        default:
                            break;
                        case 0: // '\0'
                            screenState = 7;
                            lastState = 1;
                            break;
                        case 7: // '\007'
                            screenState = 16;
                            bossMode = true;
                            lastState = 6;
                            messageTimer = 286;
                            break;
                        case 1: // '\001'
                            screenState = 16;
                            bossMode = false;
                            levelIndex = 1;
                            if(fails[11] != 0)
                            {
                                lastState = 0;
                            }
                            else
                            {
                                lastState = 1;
                            }
                            isSubMenu = false;
                            levelIndex = 1;
                            handleScreenEnter(false);
                            break;
                        case 6: // '\006'
                            backdropSprite = null;
                            audioPlayer.stopAll();
                            KeyInput.openLink(getString(1056), 0);
                            screenState = 15;
                            saves[177] = 0;
                            saveRecordStore(true);
                            break;
                        case 5: // '\005'
                            screenState = 14;
                            lastState = -140;
                            break;
                        case 3: // '\003'
                            screenState = 12;
                            break;
                        case 4: // '\004'
                            screenState = 13;
                            lastState = 0;
                            break;
                    }
                    handleScreenEnter(true);
                    break;
                case 3: // '\003'
                    // cycle the option value of this entry
                    int i1 = getUnitField(item, 6);
                    int j1 = getUnitField(getUnitField(item, 5), 5);
                    // The value wraps within the count stored on the linked entry; with a count of
                    // 2 it goes 0, 1, 0. handleScreenEnter then applies the new value.
                    setUnitField(item, 6, (i1 + 1 + j1) % j1);
                    handleScreenEnter(true);
                    resetBob();
                    break;
            }
        }
        if(dMGear == 0x100000)
        {
            dMGear = 0;
            handleScreenEnter(false);
            int stateIndex = subState;
            byte nextId;
            // Byte 3 of the 7-byte record for subState gives the scene to switch to. A 0 or
            // negative byte (stored value above 127) leaves the scene unchanged.
            if ((nextId = fontBytes[stateIndex * 7 + 3]) > 0) {
                changeScene( nextId, 0);
            }
        }
    }

    private static void handleScreenEnter(boolean flag)
    {
        // This is the same entry id as item in updateMenu. With flag true the chosen entry is
        // applied; with flag false only leaving subState 16 is handled.
        int i = subState + 1 + cursorOffset;
        if(flag)
        {
            switch(i)
            {
                case 5:
                    currentItem = 0;
                    return;
                case 13:
                    if(easy == 0)
                    {
                        // Toggles between 0 and DeviceProfile.enabledValue.
                        easy = DeviceProfile.enabledValue;
                    } else
                    {
                        easy = 0;
                    }
                    audioPlayer.stopAll();
                    // Sound is stopped first, and ten short pauses follow prepare. Any exception
                    // is ignored, so the command and the save still run.
                    try
                    {
                        DeviceProfile.prepare(19);
                        for(int timer = 0; timer < 10; timer++)
                        {
                            pauseFor(1);
                        }
                    }
                    catch(Exception ex)
                    {
                    }
                    sendCommand(19);
                    saveRecordStore(true);
                    break;
                case 14:
                    // An option value of 0 means on.
                    isSoundOn = getUnitField(14, 6) == 0;
                    saveRecordStore(true);
                    return;
                case 15:
                    isSecondOptionOn = getUnitField(15, 6) == 0;
                    saveRecordStore(true);
                    return;
                case 17:
                    screenState = 5;
                    bonusPending = false;
                    if(wasTouching && param >= 0)
                    {
                        audioPlayer.stop(param);
                        // -1 marks that nothing is left to stop.
                        param = -1;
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
        if(subState == 16)
        {
            screenState = 5;
            if(param >= 0)
            {
                audioPlayer.stop(param);
                param = -1;
            }
            bonusPending = false;
        }
    }

    public static boolean isKeyPressed(int i)
    {
        // True when any bit of the mask is set, so a mask with several bits matches any of them.
        if((actionCounter & i) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    // applies the fade level as alpha to every pixel that is not the magenta key colour
    private static void fadeOverlay(int i)
    {
        int ai[] = colorData;
        // The fade level becomes an alpha by way of a percentage. 255 gives 99 and then 252, 128
        // gives 50 and then 127, so full opacity 255 is never reached.
        int j = (i * 100) / 256;
        int k = (j * 255) / 100;
        int length = ai.length;
        for(int l = 0; l < length; l++)
        {
            // The alpha byte is cleared before the new one is set. OR-ing alone could only raise
            // the alpha, so the lower levels of a fade-out would have no effect on pixels already
            // at a higher level.
            ai[l] &= 0xffffff;
            // Key-colour pixels keep alpha 0, and drawRGB with alpha processing on draws them
            // fully transparent.
            if(ai[l] != 0xff00ff)
            {
                ai[l] |= k << 24;
            }
        }
        graphics.drawRGB(colorData, 0, 240, 0, 76, 240, 224, true);
    }

    private static void updateTransition()
    {
        // Steps of the sequence: 0 builds the first text, 1, 4 and 7 fade in through the code
        // after the switch, 2, 5 and 8 hold, 3 and 6 fade out and build the next text, 9 scrolls
        // the credits, and 10 waits on the prompt. Step 0 also falls through to the fade-in on the
        // same frame. Every step moves on by incrementing lastState.
        switch(lastState)
        {
            case 0: // '\0'
            {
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
                    backImage = Image.createImage(240, 224);
                }
                // render the text into the off-screen image and grab its pixels
                backImageGfx = graphics;
                // The static graphics field points at the off-screen image while the text is
                // drawn, and it must be set back before anything else paints this frame.
                graphics = backImage.getGraphics();
                graphics.setColor(0xff00ff);
                graphics.fillRect(0, 0, 240, 224);
                drawText(getString(1000), 0, 5, 240, 1, false, 1);
                // One ARGB int per pixel of the 240 by 224 image, matching the area fadeOverlay
                // paints at y 76.
                colorData = new int[240 * 224];
                backImage.getRGB(colorData, 0, 240, 0, 0, 240, 224);

                graphics = backImageGfx;
                lastState++;
                fadeLevel = 0;
                creditsY = 0;
                isReplay = false;
                break;
            }
            case 1: // '\001'
            case 4: // '\004'
            case 7: // '\007'
                break;

            case 2: // '\002'
            case 5: // '\005'
            case 8: // '\b'
                creditsY++;
                if(isKeyPressed(0x100000))
                {
                    isReplay = true;
                }
                if(isReplay)
                {
                    // 99999 is past both hold limits, so the hold ends on this same frame.
                    creditsY = 99999;
                }
                // States 2 and 5 hold for 220 frames. State 8 holds for 30, then builds the
                // credits text and measures its height for the scroll.
                if(lastState != 2 && lastState != 5)
                {
                    if(creditsY >= 30)
                    {
                        creditsY = 0;
                        lastState++;
                        creditsText = null;
                        creditsText = new StringBuffer().append(getString(1001)).append("^^^^^^^^").toString();
                        for(int i = 0; i < 6; i++)
                        {
                            creditsText = new StringBuffer().append(creditsText).append(
                                              getString(i + 1148)).toString();
                            creditsText = new StringBuffer().append(creditsText).append("^").toString();
                        }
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
                if(creditsY >= 220)
                {
                    creditsY = 0;
                    lastState++;
                }
                if(backdropSprite != null)
                {
                    backdropSprite.paintFrame(graphics, 2, 0, 0, 0, 0, 0, 0);
                }
                fadeOverlay(fadeLevel);
                drawSoftKeys(true, 100, 255);
                return;

            case 3: // '\003'
            case 6: // '\006'
                if(backdropSprite != null)
                {
                    backdropSprite.paintFrame(graphics, 2, 0, 0, 0, 0, 0, 0);
                }
                fadeOverlay(fadeLevel);
                // From 255 the level drops below zero after 43 frames, at -3.
                fadeLevel -= 6;
                if(isKeyPressed(0x100000))
                {
                    isReplay = true;
                }
                if(isReplay)
                {
                    fadeLevel = -1;
                    isReplay = false;
                }
                if(fadeLevel < 0)
                {
                    backImageGfx = graphics;
                    graphics = backImage.getGraphics();
                    graphics.setColor(0xff00ff);
                    graphics.fillRect(0, 0, 240, 224);
                    if(lastState == 3)
                    {
                        drawText(getString(1071), 0, 55, 240, 1, false, 1);
                    } else
                    {
                        drawText(getString(1001), 0, 55, 240, 1, false, 1);
                    }
                    colorData = new int[240 * 224];
                    backImage.getRGB(colorData, 0, 240, 0, 0, 240, 224);

                    graphics = backImageGfx;
                    fadeLevel = 0;
                    creditsY = 0;
                    lastState++;
                }
                drawSoftKeys(true, 100, 255);
                return;

            case 9: // '\t'
            {
                // scroll the credits text upwards
                graphics.setClip(0, 0, 240, 320);
                if(backdropSprite != null)
                {
                    backdropSprite.paintFrame(graphics, 2, 0, 0, 0, 0, 0, 0);
                }
                graphics.setClip(0, 76, 240, 224);
                drawText(creditsText, 0, 131 - creditsY, 240, 1, false, 1);
                // The text moves up 2 pixels per frame. On the step that passes creditsHeight it
                // is moved back, so lblPosY keeps the last drawn position for the prompt step.
                if((creditsY += 2) > creditsHeight)
                {
                    creditsY -= 2;
                    lblPosY = 131 - creditsY;
                    // The overlay image and pixel array are released here, and step 0 builds them
                    // again when the sequence restarts.
                    backImage = null;
                    backImageGfx = null;
                    colorData = null;
                    creditsY = 0;
                    lastState++;
                    graphics.setClip(0, 0, 240, 320);
                    return;
                }
                return;
            }

            case 10: // '\n'
            {
                if(!KeyInput.isLinkAvailable())
                {
                    // Without the link the sequence ends here, and lastState 0 makes the next run
                    // start from the set-up step.
                    lastState = 0;
                    creditsText = null;
                    screenState = 3;
                    backdropSprite = null;
                    resetMenuState();
                    changeScene(3, 0);
                    sendCommand(18);
                    return;
                }
                if(backdropSprite != null)
                {
                    backdropSprite.paintFrame(graphics, 2, 0, 0, 0, 0, 0, 0);
                }
                graphics.setClip(0, 76, 240, 224);
                drawText(creditsText, 0, lblPosY, 240, 1, false, 1);
                graphics.setClip(0, 0, 240, 320);
                // blinking prompt
                if(++creditsY > 5)
                {
                    // creditsY runs from 1 to 6 before the reset, and the prompt is drawn for 2 to
                    // 5, so it shows 4 frames out of every 6.
                    creditsY = 0;
                } else
                if(creditsY >= 2)
                {
                    drawText(getString(1043), 0, 226, 240, 1, false, 1);
                }
                if(isKeyPressed(0x2010))
                {
                    creditsText = null;
                    lastState = 0;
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
            backdropSprite.paintFrame(graphics, 2, 0, 0, 0, 0, 0, 0);
        }
        fadeOverlay(fadeLevel);
        // At six per frame, the level goes from 0 past 255 after 43 frames.
        fadeLevel += 6;
        // One skip press carries through the whole step. isReplay stays true, so the following
        // hold ends at once, and the fade-out after it jumps to its end and clears the flag.
        if(isKeyPressed(0x100000))
        {
            fadeLevel = 256;
            isReplay = true;
        }
        if(fadeLevel > 255)
        {
            fadeLevel = 255;
            creditsY = 0;
            lastState++;
        }
        drawSoftKeys(true, 100, 255);
    }

    public static int drawText(String s, int i, int j, int k, int l, boolean flag, int i1)
    {
        return layers[20].drawText(s, i, j, k, l, flag, i1);
    }

    // fixed-point coordinates are turned into 16-pixel tile indices
    public static boolean isSolidTile(int i, int j)
    {
        // Coordinates carry 8 fraction bits, and a tile is 16 pixels; 6144 becomes 24 pixels, tile
        // 1. The shift rounds negative values down, so any negative coordinate lands outside the
        // map.
        i >>= 8;
        j >>= 8;
        i >>= 4;
        j >>= 4;
        int k;
        // screenWidth and screenHeight act as the map size in tiles here, and nothing outside it
        // is solid.
        if(i >= 0 && i < screenWidth && j >= 0 && j < screenHeight)
        {
            // Three bytes per tile. A tile is solid when the low 4 bits of its first byte are not
            // zero.
            k = phySettings[(j * screenWidth + i) * 3] & 0xf;
        } else
        {
            k = 0;
        }
        if(k != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private static void updateNameEntry()
    {
        if(moveTo[0] != 0)
        {
            drawSoftKeys(true, 292, 289);
        } else
        {
            drawSoftKeys(true, 255, 255);
        }
        drawFramedRect(0x51413d, -1, 82, 140, 76, 15);
        for(int i = 0; i < 6; i++)
        {
            // Empty slots hold 0 and are shown as a space.
            moveTo2[i] = moveTo[i] != 0 ? moveTo[i] : ' ';
            int j = 0;
            j = layers[20].getGlyphWidth(moveTo[i] != 0 ? (int)moveTo[i] : 32);
            // A glyph wider than the 12-pixel cell is centred on it, so a 16-pixel glyph starts 2
            // pixels further left.
            if(j > 12)
            {
                drawText(String.valueOf(moveTo2[i]), (84 + i * 12) - (j - 12) / 2, 142, j, 1, false, 1);
            } else
            {
                drawText(String.valueOf(moveTo2[i]), 84 + i * 12, 142, 12, 1, false, 1);
            }
            // The cursor mark blinks, 6 frames on and 6 off.
            if(i == charIndex3 && frameCounter % 12L >= 6L)
            {
                drawText("-", 84 + i * 12, 149, 12, 1, false, 1);
            }
        }

        if(fireCooldown == 0)
        {
            // after a second without input the cursor moves on to the next character
            long l = System.currentTimeMillis();
            // A clock that went backwards restarts the idle timer instead of waiting.
            if(l < lastInputTime)
            {
                lastInputTime = 0L;
            }
            if(l - lastInputTime > 1000L)
            {
                // The cursor only moves on from a filled slot after a character key was typed.
                // bossPhase 0 makes the next key start a new character.
                if(charIndex3 < 5 && moveTo[charIndex3] != 0 && cursorBlink)
                {
                    cursorBlink = false;
                    charIndex3++;
                    bossPhase = 0;
                }
                lastInputTime = l;
            }
            return;
        }
        if((fireCooldown & 8) != 0)
        {
            if(moveTo[charIndex3] != 0)
            {
                charIndex3++;
                // The cursor stays on the last of the six slots.
                if(charIndex3 > 5)
                {
                    charIndex3 = 5;
                } else
                {
                    bossPhase = 0;
                }
                cursorBlink = false;
            }
        } else if((fireCooldown & 0x100000) != 0)
        {
            bossPhase = 0;
            // With the current slot empty the cursor steps back first, so one press clears the
            // previous character.
            if(moveTo[charIndex3] == 0 && charIndex3 > 0)
            {
                charIndex3--;
            }
            moveTo[charIndex3] = 0;
            cursorBlink = true;
            if(charIndex3 < 0)
            {
                charIndex3 = 0;
            }
        } else if((fireCooldown & 0x200000) != 0)
        {
            // Confirming is ignored while the first slot is empty.
            if(moveTo[0] == 0)
            {
                return;
            }
            bossPhase = 0;
            for(int k = 0; k < 6; k++)
            {
                // Each char is stored as one byte in fails 14 to 19, where readName can read it.
                fails[k + 14] = (byte)moveTo[k];
            }

            addHighScore(true);
            saveRecordStore(true);
            isNameEntryActive = false;
            actionCounter = 0;
            resetInput();
        }
        else if((fireCooldown & 0x3fc00) != 0)
        {
            int nameLength = 6;
            cursorBlink = true;
            // the same key again cycles the character, another key starts a new one
            if((fireCooldown & bossPhase) != 0 || bossPhase == 0)
            {
                // bossPhase holds the mask of the last character key, and 0 means none is being
                // cycled. The slot is set one below the first character so the increment lands on
                // it. Characters run from chLib[charIndex2] to chLib[charIndex2 + 1] minus 1; if
                // those are 'a' and 'd', presses give a, b, c, a.
                if(bossPhase == 0 && chLib[charIndex2] != moveTo[charIndex3])
                {
                    moveTo[charIndex3] = (char)(chLib[charIndex2] - 1);
                }
                moveTo[charIndex3]++;
                if(moveTo[charIndex3] >= chLib[charIndex2 + 1] || moveTo[charIndex3] <= chLib[charIndex2] - 1)
                {
                    moveTo[charIndex3] = chLib[charIndex2];
                }
                bossPhase = fireCooldown;
            } else
            if(charIndex3 < 5)
            {
                // A different key starts its first character in the next slot, and on the last
                // slot it is ignored.
                charIndex3++;
                moveTo[charIndex3] = chLib[charIndex2];
                bossPhase = fireCooldown;
            }
            fireCooldown = 0;
        }
        // Every handled key restarts the idle timer and is consumed once.
        lastInputTime = System.currentTimeMillis();
        fireCooldown = 0;
    }

    private static String readName(byte[] data, int offset)
    {
        char[] chars = new char[6];
        int n;
        for( n = 0; n < 6; n++ )
        {
            // Reading stops at the first zero byte, so shorter names give shorter strings.
            // Otherwise offset plus 6 must lie within data.
            if( (char) data[ offset + n ] == '\0')
            {
                break;
            }
            else
            {
                // The cast sign-extends, so a byte above 127 becomes a char from 0xFF80 to 0xFFFF.
                chars[ n ] = (char)data[ offset + n ];
            }
        }
        return String.valueOf( chars, 0, n );
    }

    // each item is one bit in the progress bytes
    static boolean collectCurrentItem()
    {
        // switchTimer gives the byte and orderTimer the bit for each item.
        int byteIndex = switchTimer[currentItem];
        int bit = orderTimer[currentItem];
        fails[byteIndex] = (byte)(fails[byteIndex] | 1 << bit);
        int bonus = 0;
        if(currentItem == 0)
        {
            // All nine branches test bit 0 of the item's byte after its own bit was added, so for
            // an item whose bit is 0 this is always true. Items above 8 get no bonus.
            bonus = (fails[byteIndex] & 1) == 1 ? 1 : 0;
        } else if(currentItem == 1)
        {
            bonus = (fails[byteIndex] & 1) == 1 ? 1 : 0;
        } else if(currentItem == 2)
        {
            bonus = (fails[byteIndex] & 1) == 1 ? 1 : 0;
        } else if(currentItem == 3)
        {
            bonus = (fails[byteIndex] & 1) == 1 ? 1 : 0;
        } else if(currentItem == 4)
        {
            bonus = (fails[byteIndex] & 1) == 1 ? 1 : 0;
        } else if(currentItem == 5)
        {
            bonus = (fails[byteIndex] & 1) == 1 ? 1 : 0;
        } else if(currentItem == 6)
        {
            bonus = (fails[byteIndex] & 1) == 1 ? 1 : 0;
        } else if(currentItem == 7)
        {
            bonus = (fails[byteIndex] & 1) == 1 ? 1 : 0;
        } else if(currentItem == 8)
        {
            bonus = (fails[byteIndex] & 1) == 1 ? 1 : 0;
        }
        if(bonus != 0)
        {
            // The bonus sets bit 0x20 in the byte after the item's byte.
            fails[byteIndex + 1] = (byte)(fails[byteIndex + 1] | 0x20);
            cooldown = 12;
        }
        return allItemsCollected();
    }

    private static boolean allItemsCollected()
    {
        boolean all = true;
        // Only the first nine items count, and the loop stops at the first missing bit.
        for(int i = 0; i < 9; i++)
        {
            int byteIndex = switchTimer[i];
            int bit = orderTimer[i];
            if((fails[byteIndex] & 1 << bit) == 0)
            {
                all = false;
                break;
            }
        }
        return all;
    }

    private static void resetProgress()
    {
        // A fresh zeroed array, so every byte not set below starts at 0, including the name in 14
        // to 19. fails[11] at 0 also makes updateMenu skip entries whose field 0 is 0.
        fails = new byte[56];
        fails[0] = 32;
        fails[9] = 1;
        fails[10] = 0;
        fails[11] = 0;
        fails[13] = 0;
        charIndex = 0;
        So2 = 0;
        levelIndex = 1;
    }
}
