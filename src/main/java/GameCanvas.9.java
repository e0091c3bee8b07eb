import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public final class GameCanvas extends Canvas implements Runnable, DataListener {
    private static byte[] rawData;
    private static int[] lookupTable = {};
    public static int gameState;
    public static Graphics screenGraphics;
    private static Graphics savedGraphics;
    private static Sprite currentSprite;
    private static boolean secondaryOption = false;
    private static long lastFrameTime;
    public static int frameCounter;
    private static int frameTicks;
    public static int selectionIndex;
    private static int skippedFrames;
    private static int frameAccumulator;
    private static int frameDelta;
    public static Entity[] entities;
    public static int entityCount;
    public static int[] spawnTable;
    public static int firstEntity;
    public static Entity player;
    public static byte[][][] animationData = new byte[111][][];
    public static int profileSelection;
    public static int profileOption;
    public static boolean primaryOption = true;
    public static int soundLevel;
    public static Random random = new Random();
    private static String[] texts;
    public static Sprite[] sprites = new Sprite[63];
    public static int profileMission;
    public static boolean pauseOnShow = true;
    private static boolean hidden;
    static int scrollX;
    static int scrollY;
    private static Display display = null;
    private static GameCanvas instance;
    private static int previousState = -2;
    private static Sprite overlaySprite = null;
    static int fontHeight;
    static boolean busy;
    private static Player musicPlayer;
    static int profileMode;
    private static Sprite backdropSprite;
    private static int resumeDelay;
    public static int timer;
    private static boolean inSubMenu;
    public static int softkeyBarHeight;
    private static long resumeTime;
    static boolean isFirstRun;
    private static RecordStore recordStore;
    private static int[] stageFlagIndex;
    private static int[] stageFlagBit;
    static byte[] saveData;
    private static byte[] profileData;
    private static byte[] highScoreTable;
    private static byte saveSlot;
    public static int currentMusic;
    private static SoundManager sound;
    private static boolean wasHidden;
    private static int resumeTrack;
    private static long musicPosition;
    public static DataInputStream fileStream;
    private static final Random numberGenerator;
    private static int[] rowBuffer;
    private static Image fadeImage;
    private static int blurFrames;
    private static Image bufferImage;
    private static int[] captureBuffer;
    private static int[] blurBuffer;
    private static Graphics bufferGraphics;
    public static int unlockedStage;
    private static int blurCounter;
    public static boolean backgroundCaptured;
    private static int captureTop;
    private static int captureHeight;
    private static int blurStep;
    private static boolean blurActive;
    private static byte[] blurTable;
    private static int blurRadius;
    private static boolean sensorEnabled;
    private static int tiltX;
    private static int tiltY;
    private static int lastSensorKey;
    private static int sensorKey;
    private static String sensorUrl;
    private static String[] channelNames;
    private static int[] swingSamples;
    private static int[] swingPeaks;
    private static long[] swingTimes;

    // Copies the profile block, the high score table and the first-run flag between saveData and their working copies.
    private static void copySaveBlocks(boolean fromSave) {
        if (fromSave) {
            System.arraycopy(saveData, 0, profileData, 0, 56);
        } else {
            System.arraycopy(profileData, 0, saveData, 0, 56);
        }
        if (fromSave) {
            System.arraycopy(saveData, 56, highScoreTable, 0, 120);
        } else {
            System.arraycopy(highScoreTable, 0, saveData, 56, 120);
        }
        if (fromSave) {
            isFirstRun = saveData[176] == 1;
            return;
        }
        saveData[176] = isFirstRun ? (byte) 1 : (byte) 0;
    }

    static void persistSettings(boolean save) {
        try {
            if ((recordStore = RecordStore.openRecordStore("/hawx", true)).getNumRecords() < 1) {
                recordStore.addRecord(null, 0, 0);
                saveSlot = 0;
                while (saveSlot < 3) {
                    resetProfile();
                    for (int i = 0; i < profileData.length; i++) {
                        saveData[saveSlot * profileData.length + i] = profileData[i];
                    }
                    saveSlot++;
                }
                saveSlot = 0;
                for (int entry = 0; entry < 10; entry++) {
                    saveData[56 + entry * 12] = 1;
                    saveData[56 + entry * 12 + 1] = (byte) (Math.abs(random.nextInt()) % 3);
                    char[][] defaultNames = {};
                    byte[] nameBytes = new byte[6];
                    for (int c = 0; c < 6; c++) {
                        nameBytes[c] = (byte) defaultNames[entry][c];
                    }
                    System.arraycopy(nameBytes, 0, saveData, 56 + entry * 12 + 2, 6);
                    int[] defaultScores = {};
                    writeInt(saveData, 56 + entry * 12 + 2 + 6, defaultScores[entry]);
                }
                saveData[176] = 1;
                saveData[177] = 1;
                saveData[178] = 1;
                saveData[179] = 0;
                saveData[180] = 1;
                saveData[183] = 1;
                saveData[181] = (byte) SoundManager.defaultVolume;
                saveData[182] = 0;
                recordStore.setRecord(1, saveData, 0, saveData.length);
            }
            if (save) {
                profileData[12] = (byte) profileSelection;
                profileData[13] = (byte) Entity.inputMode;
                profileData[10] = (byte) profileMode;
                profileData[11] = (byte) profileOption;
                profileData[9] = (byte) profileMission;
                saveData[180] = (byte) (primaryOption ? 1 : 0);
                saveData[183] = (byte) (sensorEnabled ? 1 : 0);
                saveData[181] = (byte) soundLevel;
                saveData[182] = (byte) (secondaryOption ? 1 : 0);
                copySaveBlocks(false);
                recordStore.setRecord(1, saveData, 0, saveData.length);
            } else if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, saveData, 0);
                copySaveBlocks(true);
                if (isProfileInvalid()) {
                    resetProfile();
                }
                // Count the stages whose completion bit is set, stopping at the first missing one.
                int stage;
                for (stage = 0; stage < 9; stage++) {
                    int index = stageFlagIndex[stage];
                    int bit = stageFlagBit[stage];
                    if ((profileData[index] & 1 << bit) == 0) {
                        break;
                    }
                }
                unlockedStage = stage;
                profileMode = profileData[10];
                profileSelection = profileData[12];
                profileOption = profileData[11];
                profileMission = profileData[9];
                Entity.inputMode = profileData[13];
                primaryOption = saveData[180] == 1;
                sensorEnabled = saveData[183] == 1;
                secondaryOption = saveData[182] == 1;
            }
            recordStore.closeRecordStore();
            return;
        } catch (Exception e) {
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 1, 1);
            return;
        }
    }

    public static void playSound(int soundId) {
        if (soundLevel != 0 && soundId >= 0) {
            sound.playEffect(soundId);
            return;
        }
    }

    private static void stopSound() {
        sound.stop();
    }

    protected final void hideNotify() {
        pauseGame();
        if (hidden) {
            return;
        }
        if (gameState == 20) {
            musicPosition = 0L;
            try {
                musicPosition = musicPlayer.getMediaTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
            stopPlayer();
        }
        wasHidden = true;
        hidden = true;
        if (currentMusic == -1 && SoundManager.queuedTrack == -1) {
            resumeTrack = -1;
            return;
        }
        if (sound.isPlaying()) {
            resumeTrack = currentMusic;
        } else {
            resumeTrack = -1;
        }
        if (!SoundManager.canResume(currentMusic)) {
            resumeTrack = -1;
        }
        sound.stop();
        SoundManager.queuedTrack = -1;
        SoundManager.pendingTrack = -1;
    }

    protected final void showNotify() {
        if (!hidden) {
            return;
        }
        if (gameState == 20) {
            resumePlayer();
            try {
                musicPlayer.setMediaTime(musicPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setFrameDelay(10);
        hidden = false;
        lastFrameTime = System.currentTimeMillis();
        resumeTime = System.currentTimeMillis();
        System.currentTimeMillis();
        frameTicks = 0;
        skippedFrames = 0;
        frameCounter = 0;
        frameAccumulator = 0;
        frameDelta = 0;
        if (gameState == 4) {
            resumeDelay = 5;
        }
        if (gameState == 5 && pauseOnShow) {
            gameState = 3;
            switchScreen(16, 0);
            sound.stop();
        } else if (wasHidden) {
            if (gameState == 3 && inSubMenu || gameState == 12 || gameState == 4 || gameState == 15 || gameState == 6 || gameState == 8 || gameState == 7) {
                sound.stop();
            } else if (resumeTrack >= 0) {
                SoundManager.play(resumeTrack);
            }
        }
        wasHidden = true;
    }

    // Rounds value down to a multiple of step based on the given number of divisions.
    private static int quantize(int value, int step, int divisions) {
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

    static void openFile(String path) {
        try {
            closeFile();
            fileStream = new DataInputStream(openResource(path));
            return;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Open File Error...").append(path).toString());
            e.printStackTrace();
            return;
        }
    }

    static void closeFile() {
        if (fileStream != null) {
            try {
                fileStream.close();
            } catch (Exception e) {
                System.out.println("Close File Error...");
                e.printStackTrace();
            }
            fileStream = null;
        }
    }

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

    private static void skipInt(DataInputStream stream) {
        try {
            stream.readInt();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public static final int randomInt(int min, int max) {
        if (max != min) {
            int nextInt;
            if ((nextInt = numberGenerator.nextInt()) < 0) {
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
        for (int i = 0; i < length && rowBuffer[i] != argb; i++) {
            rowBuffer[i] = argb;
        }
        fadeImage = Image.createRGBImage(rowBuffer, width, 1, true);
        for (int row = 0; row < height; row++) {
            graphics.drawRegion(fadeImage, 0, 0, width, 1, 0, x, y + row, 0);
        }
    }

    public static void startBlurEffect(int level) {
        if (!backgroundCaptured && level >= 2) {
            if (bufferImage == null) {
                bufferImage = Image.createImage(240, 320);
                captureBuffer = new int[240 * captureHeight];
                blurBuffer = new int[240 * captureHeight];
                bufferGraphics = bufferImage.getGraphics();
            }
            blurStep = 0;
            blurFrames = 60;
            blurCounter = 0;
            captureBackground();
            blurActive = true;
            pauseOnShow = false;
            return;
        }
    }

    // Renders the scene into the off-screen buffer and grabs its pixels.
    private static void captureBackground() {
        for (int i = firstEntity; i < entities.length; i++) {
            if ((entities[i].flags & 0xffff) != 0) {
                entities[i].needsRedraw = true;
            }
        }
        backgroundCaptured = false;
        savedGraphics = screenGraphics;
        screenGraphics = bufferGraphics;
        drawScene(false);
        bufferImage.getRGB(captureBuffer, 0, 240, 0, captureTop, 240, captureHeight);
        screenGraphics = savedGraphics;
        backgroundCaptured = true;
    }

    // Horizontal box blur; the output is written transposed so a second pass blurs the other axis.
    private static void blurPass(int[] source, int[] target, int width, int height, int rows, int radius) {
        int lastColumn = width - 1;
        int windowSize = radius * 2 + 1;
        if (blurRadius != radius) {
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
                out += rows;
            }
            rowStart += width;
        }
    }

    private static void setFromEnd(int[] values, int index, int value) {
        values[values.length - 1 - index] = value;
    }

    private static int getFromEnd(int[] values, int index) {
        return values[values.length - 1 - index];
    }

    // Formats a number with a comma between every group of three digits.
    private static String formatNumber(int value) {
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
        drawString(getText(1032), 0, 320 - softkeyBarHeight, 240, 1, false, 1);
    }

    private static boolean isStageFiveReached() {
        if (unlockedStage == 5) {
            return true;
        }
        return false;
    }

    // Maps accelerometer tilt and quick swings to key presses.
    public final void dataReceived(SensorConnection connection, Data[] datas, boolean dataLost) {
        if (sensorEnabled) {
            try {
                for (int i = 0; i < datas.length; i++) {
                    if (datas[i].getChannelInfo().getName().compareTo(channelNames[0]) == 0) {
                        tiltX = datas[i].getIntValues()[0] / 10;
                    } else if (datas[i].getChannelInfo().getName().compareTo(channelNames[1]) == 0) {
                        tiltY = datas[i].getIntValues()[0] / 10;
                    }
                }
            } catch (Exception e) {}
            if (gameState == 5 || gameState == 16 && previousState == 5) {
                sensorKey = -1;
                if (tiltX >= 25) {
                    sensorKey = 3;
                }
                if (tiltX <= -25) {
                    sensorKey = 4;
                }
                if (tiltY <= 5) {
                    sensorKey = 1;
                }
                if (tiltY >= 50) {
                    sensorKey = 2;
                }
                if (tiltX >= 25 && tiltY <= 5) {
                    sensorKey = 49;
                }
                if (tiltX >= 25 && tiltY >= 50) {
                    sensorKey = 55;
                }
                if (tiltX <= -25 && tiltY <= 5) {
                    sensorKey = 51;
                }
                if (tiltX <= -25 && tiltY >= 50) {
                    sensorKey = 57;
                }
                long currentTimeMillis = System.currentTimeMillis();
                if (Math.abs(tiltX) > 30 && swingSamples[0] == -1000) {
                    swingSamples[0] = tiltX;
                    swingTimes[0] = currentTimeMillis;
                }
                if (swingSamples[0] != -1000 && Math.abs(swingSamples[0] - tiltX) > 80) {
                    swingSamples[1] = tiltX;
                    swingTimes[1] = currentTimeMillis;
                    if (swingTimes[1] - swingTimes[0] < 600L) {
                        sensorKey = 48;
                        swingPeaks[0] = swingSamples[0];
                        swingPeaks[1] = swingSamples[1];
                    }
                    swingSamples[1] = -1000;
                    swingSamples[0] = -1000;
                }
                if (sensorKey != lastSensorKey) {
                    keyReleased(lastSensorKey);
                    lastSensorKey = sensorKey;
                }
                if (sensorKey == -1) {
                    keyReleased(0);
                    return;
                }
                keyPressed(sensorKey);
                return;
            }
        } else if (lastSensorKey != -1) {
            keyReleased(lastSensorKey);
            lastSensorKey = -1;
            sensorKey = -1;
        }
    }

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
                    channelNames[c] = channelInfo.getName();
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

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
