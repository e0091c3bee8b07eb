import java.io.InputStream;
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
import javax.microedition.sensor.DataListener;

public final class GameCanvas extends Canvas implements Runnable, DataListener {

    public static int screenState;
    private static int actionCounter;
    private static int cursorX;
    private static int cursorY;
    public static long frameCounter;

    private static boolean running;
    public static boolean fadeEnabled = true;

    private static long frameStartTime;
    private static long frameDuration;

    public static Graphics screenGraphics;

    private static GameCanvas instance;

    private static boolean paused;
    private static boolean hidden = false;
    private static boolean assetsLoaded = false;

    private static int keysReleased;

    public static int gameState;

    public static int keyLatch;

    private static Player musicPlayer;

    private static VideoControl videoControl;

    private static VolumeControl volumeControl;

    private static InputStream audioStream = null;

    private static boolean isSaving;

    private static int[] frameBuffer2;

    private static int captureStep;

    private static long lastBacklightTime;
    private static int bonusCount;

    public static GloftHAWX midlet;

    public static int firstActor;

    public static int gameMode;

    public static Actor player;

    public static Actor activeSprite;

    private static boolean fadeHalfway;

    private static byte[] dataBuffer;
    private static int[] blurBuffer;
    private static Image fadeImage;
    private static int fadeStrip;
    private static int captureTop;
    private static int captureHeight;
    private static Graphics bufferGraphics;

    static int cameraY;

    private static int[] pathPoints = {136, 138, 148, 133, 89, 172, 87, 161, 80, 200, 76, 125, 72, 138, 58, 134, 52, 129};

    private static Sprite mainSprite;

    private static boolean isActive = true;

    public static int bonusCount2;

    public static int[] objectCounters;

    public static int difficulty;

    public static Sprite[] layers = new Sprite[63];

    private static boolean fadingIn;

    private static int fadeLength;

    public static boolean fadeActive;

    /**
     * Waits at least 1 ms even for zero or negative input; an interrupt only shortens the wait,
     * because every exception is swallowed.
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
     * Only a width of exactly 240 counts as visible; any other width hides the game.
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

    public final void run() {
        try {
            while (running) {
                frameStartTime = System.currentTimeMillis();

                // Every 2000 ms the backlight is flashed off and then fully on.
                if (System.currentTimeMillis() - lastBacklightTime > 2000L) {
                    Display.getDisplay(midlet).flashBacklight(0);
                    Display.getDisplay(midlet).flashBacklight(100);
                    lastBacklightTime = System.currentTimeMillis();
                }

                // Bits in cursorX are added to gameState and bits in cursorY are removed, once per
                // frame. Removal comes second, so a bit in both ends up cleared.
                actionCounter = cursorX;
                keysReleased = cursorY;
                gameState |= actionCounter;
                gameState &= ~keysReleased;
                cursorX = 0;
                cursorY = 0;
                ++keyLatch;

                // bonusCount2 also keeps this frame's new bits even if they were cleared in the
                // same frame, so they are seen for at least one frame.
                bonusCount2 = 0;
                bonusCount2 |= gameState;
                bonusCount2 |= actionCounter;

                if (isShown() && !paused) {
                    repaint();
                    serviceRepaints();
                    frameDuration = System.currentTimeMillis() - frameStartTime;

                    // Frames are held to at least 62 ms, about 16 per second. Pacing is skipped
                    // only while activeSprite is set and isSaving is true.
                    if (activeSprite == null || !isSaving) {
                        // wait until at least 62 ms have passed since the frame started
                        do {
                            pauseFor(1);
                        }
                        while (System.currentTimeMillis() < frameStartTime + 62L);
                    }

                    ++frameCounter;
                } else {
                    pauseFor(1);
                }
            }

            // Runs once running turns false: release the display, then destroy and notify, then
            // drop the midlet reference.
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
        // The hidden-state message needs loaded assets and layers[20]; without them the normal
        // frame is drawn.
        if (hidden && assetsLoaded && layers[20] != null) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, getWidth(), getHeight());
            String text = getString(1062);
            drawText(text, 0, (getHeight() >> 1) - 20, getWidth(), 1, false, 1);
        } else {
            // The first frame after fadingIn, once screenState is at least 1, clears the whole
            // 240x320 screen and resets input.
            if (fadingIn && screenState >= 1) {
                resetInput();
                fadingIn = false;
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
            }

            try {
                // bonusCount is the frame index from 0 to fadeLength-1. The first and last 15
                // frames ease player.posY2 toward -8192 and 40960. The screen is captured at frame
                // 15 and at the midpoint.
                if (fadeActive && screenState == 5) {
                    if (bonusCount < 15) {
                        captureStep += captureTop / 15;
                        player.posY2 += (bonusCount * (-8192 - player.posY2) / 15);
                    } else if (bonusCount == 15) {
                        captureScreenBuffer();
                        fadeHalfway = false;
                        player.setAction(9);
                    } else if (bonusCount > fadeLength - 15) {
                        captureStep -= captureTop / 15;
                        player.posY2 += ((bonusCount - (fadeLength - 15)) * (40960 - player.posY2) / 15);
                        player.posX2 = 30976;
                    } else {
                        if (bonusCount == fadeLength / 2) {
                            captureScreenBuffer();
                            player.setAction(9);
                            player.posX2 = 30976;
                            player.posY2 = 81920;
                            fadeHalfway = true;
                        }

                        captureStep = captureTop;
                        if (bonusCount < fadeLength / 2) {
                            // Blur radius rises from 1 to 25 and falls back. With fadeLength 60
                            // and bonusCount 15, the radius is 1+24*15/30 = 13.
                            fadeStrip = 1 + 24 * bonusCount / (fadeLength / 2);
                            player.posY2 -= 3072;
                        } else {
                            fadeStrip = 1 + 24 * (fadeLength - bonusCount) / (fadeLength / 2);
                        }

                        fadeImage.getRGB(frameBuffer2, 0, 240, 0, captureTop, 240, captureHeight);
                        // Two box-blur passes swap width and height. The result ends up back in
                        // frameBuffer2.
                        boxBlur(frameBuffer2, blurBuffer, 240, 0, captureHeight, fadeStrip);
                        boxBlur(blurBuffer, frameBuffer2, captureHeight, 0, 240, fadeStrip);
                    }

                    // When the fade ends, its buffers are dropped and fading is allowed again.
                    if (++bonusCount >= fadeLength) {
                        bufferGraphics = null;
                        frameBuffer2 = null;
                        blurBuffer = null;
                        fadeImage = null;
                        bonusCount = 0;
                        fadeActive = false;
                        fadeHalfway = false;
                        fadeEnabled = true;
                    }
                }

                updateAndRender();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    private static void playMovie() {
        // An existing player is restarted; otherwise the movie is loaded first.
        if (musicPlayer != null) {
            startPlayer(false, true);
        } else {
            startPlayer(true, true);
        }
    }

    private static void releaseMovie() {
        try {
            volumeControl = null;
            videoControl.setVisible(false);
            videoControl = null;
            musicPlayer.stop();
            musicPlayer.deallocate();
            audioStream.close();
            audioStream = null;
            musicPlayer.close();
            musicPlayer = null;
        } catch (Exception ignored) {
            audioStream = null;
            videoControl = null;
            volumeControl = null;
            musicPlayer = null;
        }
    }

    private static void startPlayer(boolean load, boolean play) {
        resetInput();

        try {
            if (load) {
                audioStream = instance.getClass().getResourceAsStream("/movie.3gp");
                musicPlayer = Manager.createPlayer(audioStream, "video/3gpp");
                musicPlayer.realize();
                videoControl = (VideoControl) musicPlayer.getControl("VideoControl");
                if (videoControl != null) {
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, instance);
                    int width = videoControl.getSourceWidth();
                    int height = videoControl.getSourceHeight();
                    // The video is clamped to 240x320 and centered. For example, a 176x144 source
                    // is placed at (32, 88).
                    if (width > 240) {
                        width = 240;
                    }

                    if (height > 320) {
                        height = 320;
                    }

                    int offsetX = (240 - width) / 2;
                    int offsetY = (320 - height) / 2;
                    videoControl.setDisplayLocation(offsetX, offsetY);
                    videoControl.setDisplaySize(width, height);
                }

                musicPlayer.prefetch();
            }

            if (play) {
                if (videoControl != null) {
                    videoControl.setVisible(true);
                }

                volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
                volumeControl.setLevel(difficulty);
                musicPlayer.start();
            }
        } catch (Exception error) {
            // On any failure the stream is closed. If playback was requested, the screen is framed
            // and control moves to screenState 3.
            if (audioStream != null) {
                try {
                    audioStream.close();
                } catch (Exception ignored) {
                }
            }

            if (play) {
                drawFramedRect(0, -1, 0, 0, 240, 320);
                screenState = 3;
                sendCommand(18);
            }

        }
    }

}
