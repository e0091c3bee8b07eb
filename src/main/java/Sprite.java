/*
 * Loads one sprite resource from a stream and draws it. Modules are rectangles of palette-indexed
 * pixels, frames place lists of modules (or nested frames) at offsets with flip bits, and
 * animation entries in frameData point at frames with their own offset, flips and duration.
 * readSprite fills every table once, and the flags word decides which optional arrays exist and
 * how wide their fields are. Drawing runs paintFrame, then paintModules, then paintModule, which
 * takes a module image from the prebuilt images array, from a static per-slot ring cache, or by
 * decoding pixels into a shared static buffer and drawing them raw. drawText and measureText treat
 * frames as font glyphs, with four bytes per frame in glyphTable giving glyph bounds.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    /**
     * Shared scratch output of decodePixels for every Sprite instance. A returned array must be
     * drawn or copied before the next decode by any sprite, and modules larger than 16000 pixels
     * are rejected.
     */
    private static int[] decodeBuffer = new int[16000];
    /**
     * Format bits read by readSprite and tested while drawing: 2 adds source x/y per module, 4
     * adds an image index per module, 0x200 widens placement indices to 16 bits, 0x400 widens
     * placement offsets to 16 bits, 0x4000 adds a palette group byte, 0x8000 adds point data,
     * 0x40000 makes frameData entries 7 bytes instead of 5, 0x1000000 selects palettes plus packed
     * pixels, and 0x20000000 selects pre-encoded images.
     */
    int flags;
    int moduleCount;
    private byte[] moduleSrcX;
    private byte[] moduleSrcY;
    private byte[] moduleImageIndex;
    private byte[] moduleWidth;
    private byte[] moduleHeight;
    /**
     * Per frame: how many placements it has and where they start in the placement arrays
     * (moduleIndex, offsets, moduleFlags, moduleGroup).
     */
    private byte[] frameModuleCount;
    private short[] frameModuleStart;
    /**
     * Four bytes per frame: signed x, signed y, unsigned width and unsigned height, used as glyph
     * bounds by the text code and as the fallback rectangle in computePoint.
     */
    private byte[] glyphTable;
    /**
     * Four bytes per point with the same layout as a glyphTable record. pointOffsets holds prefix
     * sums of the per-frame point counts, with one extra closing entry.
     */
    private byte[] pointData;
    private short[] pointOffsets;
    /**
     * Per placement target, already including the two high bits taken from the placement's
     * moduleFlags byte. A placement's flags byte holds XOR flip bits in its low nibble, 0x10 for
     * "target is a nested frame", and index bits in 0xC0.
     */
    private short[] moduleIndex;
    /**
     * Only one pair of offset arrays is allocated: these 16-bit ones when flag 0x400 is set,
     * otherwise moduleDx and moduleDy.
     */
    private short[] moduleOffsetX;
    private short[] moduleOffsetY;
    private byte[] moduleDx;
    private byte[] moduleDy;
    private byte[] moduleFlags;
    private byte[] moduleGroup;
    /**
     * Per animation: the entry count (animLengths) and the first entry index (frameStart) into
     * frameData.
     */
    private byte[] animLengths;
    private short[] frameStart;
    /**
     * Animation entries of 5 bytes (7 with flag 0x40000). Byte 0 holds the low frame index bits
     * and byte 1 the duration. The next 2 bytes (or 4, as two little-endian shorts) hold the x and
     * y offset, and the last byte holds flip bits plus high index bits in 0xC0.
     */
    private byte[] frameData;
    /**
     * Indexed as [image][palette][colour], each colour a 32-bit ARGB int.
     */
    private int[][][] palettes;
    int paletteCount;
    /**
     * Palette row used by decodePixels and by image lookup. setPalette, group bytes in
     * paintModules, '|' codes in drawText and the range fallback in paintModule all change it, and
     * none of these restore it.
     */
    private int currentPalette;
    /**
     * Passed as the alpha flag to drawRGB when pixels are drawn directly.
     */
    private boolean processAlpha = true;
    /**
     * Selects the pixel unpacking scheme in decodePixels. It stays 0 when no palettes were read.
     */
    private short compression;
    /**
     * Per image, used only by scheme 0x64f0: mask picks the colour index bits of a byte and shift
     * moves the run count down.
     */
    private int[] paletteMask;
    private int[] paletteShift;
    /**
     * Pixel bytes of all modules concatenated, with pixelOffsets giving each module's start.
     */
    private byte[] pixelData;
    private int[] pixelOffsets;
    /**
     * For pre-encoded sprites this is [image][palette]. For buildImages it is [palette][module].
     */
    Image[][] images;
    /**
     * Written by decodePixels (scaled size if scaling is on) and read back by paintModule right
     * after, so both rely on the call order.
     */
    static private int decodedWidth,decodedHeight;
    static private int lastPalette;
    /**
     * Up to four independent cache slots. Per slot: decoded images by cache index, a ring of the
     * cache indices in insertion order, the next free cache index handed out by setCacheSlot, the
     * ring write position, and the ring length.
     */
    static private Image[][] rgbImageCache = new Image[4][];
    static private short[][] cacheKeys = new short[4][];
    static private int[] cacheBase = new int[4];
    static private int[] cacheNext = new int[4];
    static private int[] cacheSize = new int[4];
    /**
     * First cache index reserved for this sprite in its slot. A slot of -1 means no cache, so
     * paintModule decodes and draws every call.
     */
    private int cacheOffset;
    private int cacheSlot = -1;
    /**
     * A negative start means measure from 0, and an end not above 0 means measure to the string
     * end.
     */
    static private int textStart = -1;
    static private int textEnd = -1;
    /**
     * Widest line in pixels found by the last measureText call.
     */
    static int maxLineWidth;
    static private int textY;
    /**
     * When scaled is true, module positions and pixels are stretched by targetWidth/sourceWidth
     * and targetHeight/sourceHeight.
     */
    boolean scaled = false;
    int sourceWidth;
    int sourceHeight;
    int targetWidth;
    int targetHeight;
    /**
     * Shared output of scaleImage, holding at most 30000 pixels.
     */
    private static int[] scaleBuffer = new int[30000];

    Sprite() {}

    /**
     * Sprites are stored 20 per file: index 0 to 19 in "/spr", 20 to 39 in "/spr2" (20 / 20 = 1,
     * plus 1), 40 to 59 in "/spr3". Each record is an id byte, an int size and the payload, and
     * records with other ids are skipped by their size.
     */
    Sprite(int spriteIndex) {
        try {
            String fileName = (spriteIndex / 20 <= 0) ? "/spr" : "/spr" + ((spriteIndex / 20) + 1);
            GameCanvas.openFile(fileName);
            byte index;
            int size;
            // The id is read as a signed byte and compared with the int index.
            while ((index = GameCanvas.dataInput.readByte()) != spriteIndex) {
                if ((size = GameCanvas.dataInput.readInt()) > 0) GameCanvas.dataInput.skip(size);
            }
            // A record of size 0 is consumed but nothing is loaded, which leaves the sprite empty.
            if ((size = GameCanvas.dataInput.readInt()) > 0) load(GameCanvas.dataInput);
            GameCanvas.closeFile();
        } catch (Exception ex) {
            // On failure it paints one black pixel at the origin with the clip reset, logs, and
            // still closes the file, leaving the sprite partly filled.
            GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
            GameCanvas.screenGraphics.setColor(0x000000);
            GameCanvas.screenGraphics.fillRect(0, 0, 1, 1);
            System.out.println(ex + ": can't load image " + spriteIndex);
            ex.printStackTrace();
            GameCanvas.closeFile();
        }
    }

    Sprite(DataInputStream in) {
        // readSprite catches its own exceptions, so this constructor never throws from a bad
        // stream.
        readSprite(in);
    }

    /**
     * Same as the stream constructor but usable on an existing instance; readSprite replaces
     * arrays and leaves images and paletteCount as they are.
     */
    final void load(final DataInputStream in) {
        try {
            readSprite(in);
        } catch (Exception ex) {
            System.out.println("Asprite Load");
            ex.printStackTrace();
        }
    }

    /**
     * Sections are read in a fixed order: header, modules, placements, points, frames with glyph
     * bounds, animation entries, animations, then either pre-encoded images or palettes with pixel
     * data. Each optional field is read only if its flag bit is set, so a wrong flags word shifts
     * every later read.
     */
    final void readSprite(final DataInputStream in) {
        try {
            final short version;
            // A wrong version is only logged and reading carries on.
            if ((version = GameCanvas.readShortLE(in)) != 0x3df) System.out.println("ERROR: Invalid BSprite version !");
            flags = GameCanvas.readIntLE(in);
            moduleCount = GameCanvas.readUnsignedShortLE(in);
            int maxImageIndex = 0;
            int i, j;
            if (moduleCount > 0) {
                // Arrays are allocated only for the flag bits present, so code that reads
                // moduleImageIndex or moduleSrcX relies on the same bits.
                if ((flags & 4) != 0) moduleImageIndex = new byte[moduleCount];
                if ((flags & 2) != 0) {
                    moduleSrcX = new byte[moduleCount];
                    moduleSrcY = new byte[moduleCount];
                }
                moduleWidth = new byte[moduleCount];
                moduleHeight = new byte[moduleCount];
                for (i = 0; i < moduleCount; i++) {
                    if ((flags & 2) != 0) {
                        moduleSrcX[i] = in.readByte();
                        moduleSrcY[i] = in.readByte();
                    }
                    if ((flags & 4) != 0) {
                        moduleImageIndex[i] = in.readByte();
                        // Image indices are signed bytes and only values above 0 raise the
                        // maximum.
                        if (moduleImageIndex[i] > maxImageIndex) maxImageIndex = moduleImageIndex[i];
                    }
                    moduleWidth[i] = in.readByte();
                    moduleHeight[i] = in.readByte();
                }
            }
            // Turns the highest image index into an image count, e.g. indices 0 to 2 give 3.
            // Without flag 4 it is 1.
            maxImageIndex++;
            int moduleIndexCount;
            if ((moduleIndexCount = GameCanvas.readUnsignedShortLE(in)) > 0) {
                moduleIndex = new short[moduleIndexCount];
                if ((flags & 0x400) == 0) {
                    moduleDx = new byte[moduleIndexCount];
                    moduleDy = new byte[moduleIndexCount];
                } else {
                    moduleOffsetX = new short[moduleIndexCount];
                    moduleOffsetY = new short[moduleIndexCount];
                }
                moduleFlags = new byte[moduleIndexCount];
                if ((flags & 0x4000) != 0) moduleGroup = new byte[moduleIndexCount];
                for (i = 0; i < moduleIndexCount; i++) {
                    if ((flags & 0x200) != 0) moduleIndex[i] = (short) GameCanvas.readUnsignedShortLE(in);
                    else moduleIndex[i] = (short) in.readUnsignedByte();
                    if ((flags & 0x400) == 0) {
                        moduleDx[i] = in.readByte();
                        moduleDy[i] = in.readByte();
                    } else {
                        moduleOffsetX[i] = GameCanvas.readShortLE(in);
                        moduleOffsetY[i] = GameCanvas.readShortLE(in);
                    }
                    if ((flags & 0x4000) != 0) moduleGroup[i] = in.readByte();
                    moduleFlags[i] = in.readByte();
                    // Bits 0xC0 of the flags byte add 256, 512 or 768, e.g. index byte 5 with
                    // flags 0x40 becomes 5 + 256 = 261. This is also added when the index was read
                    // as 16 bits.
                    moduleIndex[i] += (short) ((moduleFlags[i] & 0xc0) << 2);
                }
            }
            if ((flags & 0x8000) != 0) {
                // The stored count is of points, and each point takes 4 bytes.
                pointData = new byte[GameCanvas.readUnsignedShortLE(in) << 2];
                in.read(pointData);
            }
            int frameModuleCountLength;
            if ((frameModuleCountLength = GameCanvas.readUnsignedShortLE(in)) > 0) {
                frameModuleCount = new byte[frameModuleCountLength];
                frameModuleStart = new short[frameModuleCountLength];
                // One extra slot so that pointOffsets[f + 1] - pointOffsets[f] is always frame f's
                // point count.
                if ((flags & 0x8000) != 0) pointOffsets = new short[frameModuleCount.length + 1];
                short totalPoints = 0;
                for (i = 0; i < frameModuleCountLength; i++) {
                    frameModuleCount[i] = in.readByte();
                    // Padding byte after the placement count, read and dropped.
                    in.readByte();
                    frameModuleStart[i] = GameCanvas.readShortLE(in);
                    if ((flags & 0x8000) != 0) {
                        pointOffsets[i] = totalPoints;
                        // Running sum of per-frame point counts, e.g. counts 2, 0, 3 give offsets
                        // 0, 2, 2 and closing value 5.
                        totalPoints += (short) in.readByte();
                    }
                }
                if ((flags & 0x8000) != 0) pointOffsets[pointOffsets.length - 1] = totalPoints;
                // Four bounds bytes per frame, read as one block after the frame list.
                glyphTable = new byte[frameModuleCountLength << 2];
                in.read(glyphTable);
            }
            int frameDataLength = GameCanvas.readUnsignedShortLE(in);
            // Entry size follows flag 0x40000, the same test every frameData reader repeats.
            if ((flags & 0x40000) == 0) frameData = new byte[frameDataLength * 5];
            else {
                frameData = new byte[frameDataLength * 7];
            }
            if (frameDataLength > 0) in.read(frameData);
            int frameIdsLength = GameCanvas.readUnsignedShortLE(in);
            animLengths = new byte[frameIdsLength];
            frameStart = new short[frameIdsLength];
            if (frameIdsLength > 0) {
                for (i = 0; i < frameIdsLength; i++) {
                    animLengths[i] = in.readByte();
                    // Padding byte after each animation length, read and dropped.
                    in.readByte();
                    frameStart[i] = GameCanvas.readShortLE(in);
                }
            }
            if (moduleCount <= 0) {
                System.out.println("WARNING: sprite with num modules = " + moduleCount);
            } else {
                // Pre-encoded path: each image has its bytes, then a palette count. With zero
                // palettes the bytes become a single image as they are. Otherwise each palette's
                // colour and alpha bytes are copied over the same byte array at fixed offsets and
                // a new image is created from it, so the variants share one buffer that is patched
                // in place.
                if ((flags & 0x20000000) != 0) {
                    int imageCount = in.readUnsignedByte();
                    // An images array already present is kept, and its filled entries are not
                    // recreated.
                    if (images == null) images = new Image[imageCount][];
                    for (i = 0; i < imageCount; ++i) {
                        byte[] bitmap = new byte[GameCanvas.readShortLE(in) & 0xffff];
                        in.read(bitmap);
                        int paletteCountInImage;
                        if ((paletteCountInImage = in.readUnsignedByte()) == 0) {
                            paletteCountInImage = 1;
                            images[i] = new Image[1];
                            images[i][0] = Image.createImage(bitmap, 0, bitmap.length);
                        } else {
                            if (images[i] == null) images[i] = new Image[paletteCountInImage];
                            int paletteBytesCount;
                            // A stored colour count of 0 means 256.
                            if ((paletteBytesCount = in.readUnsignedByte()) == 0) paletteBytesCount = 0x100;
                            for (j = 0; j < paletteCountInImage; ++j) {
                                final int paletteToReadSize;
                                // Colour bytes are three per colour plus 4, e.g. 16 colours give
                                // 52 bytes copied at offset 41.
                                byte[] palette = new byte[(paletteToReadSize = (paletteBytesCount * 3) + 4)];
                                in.read(palette);
                                System.arraycopy(palette, 0, bitmap, 41, paletteToReadSize);
                                // Alpha bytes are one per colour plus 4, placed 8 bytes after the
                                // end of the colour block.
                                final byte[] alpha = new byte[paletteBytesCount + 4];
                                in.read(alpha);
                                System.arraycopy(alpha, 0, bitmap, 41 + paletteToReadSize + 8, alpha.length);
                                if (images[i][j] == null) images[i][j] = Image.createImage(bitmap, 0, bitmap.length);
                            }
                        }
                        // paletteCount ends as the largest palette count of any image, which
                        // buildImages and setCacheSlot use for sizing.
                        if (paletteCountInImage > paletteCount) paletteCount = paletteCountInImage;
                    }
                } else if ((flags & 0x1000000) != 0) {
                    final short paletteFormat;
                    // A palette format of -1 ends loading here, so the sprite has no palettes,
                    // compression or pixel data.
                    if ((paletteFormat = GameCanvas.readShortLE(in)) == -1) return;
                    // Each image row is created with 16 slots but replaced below by an array of
                    // exactly nump palettes.
                    palettes = new int[maxImageIndex][16][];
                    final int[] numpalettes = new int[maxImageIndex];
                    for (i = 0; i < maxImageIndex; i++) {
                        final int nump = in.readUnsignedByte();
                        palettes[i] = new int[nump][];
                        if (nump > paletteCount) paletteCount = nump;
                        if (nump > 0) {
                            final int colorCount;
                            if ((colorCount = in.readUnsignedByte()) == 0) {
                                numpalettes[i] = 0x100;
                            } else {
                                numpalettes[i] = colorCount;
                            }
                            for (j = 0; j < nump; j++) {
                                palettes[i][j] = new int[numpalettes[i]];
                                // Format -30584 stores each colour as a 32-bit int used as is.
                                // Format 0x4444 stores 16 bits per colour. Any other format leaves
                                // the palettes zero-filled.
                                if (paletteFormat == -30584) {
                                    for (int k = 0; k < numpalettes[i]; k++) {
                                        int color;
                                        if (((color = GameCanvas.readIntLE(in)) & 0xff000000) != 0xff000000) processAlpha = true;
                                        palettes[i][j][k] = color;
                                    }
                                } else if (paletteFormat == 0x4444) {
                                    for (int k = 0; k < numpalettes[i]; k++) {
                                        int color;
                                        if (((color = GameCanvas.readUnsignedShortLE(in)) & 0xf000) != 0xf000) processAlpha = true;
                                        // Each 4-bit channel is doubled into 8 bits, e.g. 0xF80C
                                        // gives alpha 0xFF, red 0x88, green 0x00, blue 0xCC, so
                                        // 0xFF8800CC.
                                        palettes[i][j][k] = ((color & 0xf000) << 16) | ((color & 0xf000) << 12) | ((color & 0xf00) << 12) | ((color & 0xf00) << 8) | ((color & 0xf0) << 8) | ((color & 0xf0) << 4) | ((color & 0xf) << 4) | (color & 0xf);
                                    }
                                }
                            }
                        }
                    }
                    // The scheme word is only read when some image has palettes. For scheme 0x64f0
                    // the mask and shift are the fewest bits that hold colour count - 1.
                    if (paletteCount > 0 && (compression = GameCanvas.readShortLE(in)) == 0x64f0) {
                        paletteMask = new int[maxImageIndex];
                        paletteShift = new int[maxImageIndex];
                        for (i = 0; i < maxImageIndex; i++) {
                            int palette = numpalettes[i] - 1;
                            paletteMask[i] = 1;
                            paletteShift[i] = 0;
                            // E.g. 16 colours: 15 needs 4 shifts, so mask 15 and shift 4. With 256
                            // colours it is mask 255 and shift 8, and with 1 colour it is mask 0
                            // and shift 0.
                            while (palette != 0) {
                                palette >>= 1;
                                paletteMask[i] <<= 1;
                                ++paletteShift[i];
                            }
                            --paletteMask[i];
                        }
                    }
                    // Each module's block is read into its own array, then all are joined into
                    // one, e.g. lengths 10, 0, 6 give offsets 0, 10, 10 and a 16-byte pixelData.
                    if (moduleCount > 0) {
                        pixelOffsets = new int[moduleCount];
                        final byte[][] temp = new byte[moduleCount][];
                        int size = 0;
                        for (i = 0; i < moduleCount; i++) {
                            final int len;
                            temp[i] = new byte[len = GameCanvas.readUnsignedShortLE(in)];
                            in.read(temp[i], 0, len);
                            pixelOffsets[i] = size;
                            size += len;
                        }
                        pixelData = new byte[size];
                        for (i = 0; i < moduleCount; i++) {
                            System.arraycopy(temp[i], 0, pixelData, pixelOffsets[i], temp[i].length);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any read error is logged and the fields filled so far are kept.
            System.out.println("ASprite.Load()" + e);
        }
    }

    /**
     * Drops packed pixels once decoded images exist. Later calls to decodePixels on this sprite
     * read these arrays, so only prebuilt images can be drawn after this.
     */
    final void clearPixelData() {
        pixelOffsets = null;
        pixelData = null;
    }

    /**
     * Clears the loaded tables but keeps images, paletteCount, currentPalette, processAlpha and
     * the scaling fields.
     */
    final void reset() {
        flags = 0;
        moduleCount = 0;
        moduleImageIndex = null;
        moduleSrcX = null;
        moduleSrcY = null;
        moduleWidth = null;
        moduleHeight = null;
        moduleIndex = null;
        moduleOffsetX = null;
        moduleOffsetY = null;
        moduleDx = null;
        moduleDy = null;
        moduleFlags = null;
        moduleGroup = null;
        pointData = null;
        frameModuleCount = null;
        frameModuleStart = null;
        pointOffsets = null;
        glyphTable = null;
        frameData = null;
        animLengths = null;
        frameStart = null;
        palettes = null;
        compression = 0;
        pixelOffsets = null;
        pixelData = null;
    }

    final void clearImages() {
        images = null;
    }

    /**
     * Builds one RGB image per non-empty module for the given palette. currentPalette is switched
     * only for the decode and then restored. Sprites using pre-encoded images (flag 0x20000000) are
     * left unchanged.
     */
    final void buildImages(final int palette, final int xFlip, final int yFlip, final int minPaletteIndex, final boolean clearData) {
        int[] data;
        // Sprites with pre-encoded images already have their images.
        if ((flags & 0x20000000) != 0) return;
        if (moduleCount == 0) return;
        final int last = moduleCount - 1;
        // The outer array has one row per palette, so palette must be below paletteCount, or be 0
        // when there are no palettes.
        if (images == null) images = new Image[paletteCount > 0 ? paletteCount : 1][];
        // A row is created once and reused, so building the same palette again overwrites its
        // entries.
        if (images[palette] == null) images[palette] = new Image[moduleCount];
        final int oldPalette = currentPalette;
        currentPalette = palette;
        for (int i = 0; i <= last; i++) {
            final int moduleWidth = this.moduleWidth[i] & 0xFF;
            final int moduleHeight = this.moduleHeight[i] & 0xFF;
            // Empty modules or failed decodes leave a null entry, and paintModule then falls back
            // to the cache or direct decoding for that module.
            if (moduleWidth > 0 && moduleHeight > 0 && (data = decodePixels(i)) != null) images[palette][i] = Image.createRGBImage(data, moduleWidth, moduleHeight, true);
        }
        // Restoring keeps palette changes made for the build from leaking into later drawing.
        currentPalette = oldPalette;
        if (clearData) clearPixelData();
    }

    /**
     * Duration is byte 1 of the entry, e.g. frameStart[2] = 10 and module 3 with 5-byte entries
     * reads byte 65 + 1 = 66.
     */
    final int getFrameDuration(final int frame, final int module) {
        if ((flags & 0x40000) == 0) return frameData[(frameStart[frame] + module) * 5 + 1] & 0xFF;
        return frameData[(frameStart[frame] + module) * 7 + 1] & 0xFF;
    }

    final int getFrameCount(final int frame) {
        return animLengths[frame] & 0xFF;
    }

    /**
     * Byte 2 of the frame's 4-byte record, e.g. glyph 32 reads glyphTable[130].
     */
    final int getGlyphWidth(final int glyph) {
        return glyphTable[(glyph << 2) + 2] & 0xFF;
    }

    /**
     * Frame index from byte 0 plus bits 0xC0 of the entry's last byte shifted up 2, e.g. byte 0 =
     * 5 and last byte 0x80 give 5 | 0x200 = 517.
     */
    final int getModuleRef(final int frame, final int module) {
        int entryOffset;
        if ((flags & 0x40000) == 0) entryOffset = (frameStart[frame] + module) * 5;
        else {
            entryOffset = (frameStart[frame] + module) * 7;
        }
        return ((frameData[entryOffset] & 0xFF) | ((frameData[entryOffset + (((flags & 0x40000) == 0) ? 4 : 6)] & 0xC0) << 2));
    }

    /**
     * Writes into dst the bounds of the frame named by an animation entry, moved by that entry's
     * offset, as four values scaled by 256 (left, top, right, bottom). The x, y, modulesX and
     * modulesY arguments do not affect the result.
     */
    final void fillModuleRect(final int[] dst, final int frame, final int module, final int x, final int y, final int flags, final int modulesX, final int modulesY) {
        int entryOffset;
        if ((this.flags & 0x40000) == 0) entryOffset = (frameStart[frame] + module) * 5;
        else {
            entryOffset = (frameStart[frame] + module) * 7;
        }
        final int moduleIndex = (frameData[entryOffset] & 0xFF) | ((frameData[entryOffset + (((this.flags & 0x40000) == 0) ? 4 : 6)] & 0xC0) << 2);
        int modulePosX, modulePosY;
        // Entry offsets are negated unless the matching flip bit is set, and computePoint then
        // subtracts them, so without flips they add to the bounds.
        if ((this.flags & 0x40000) == 0) {
            if ((flags & 0x1) != 0) modulePosX = frameData[entryOffset + 2];
            else modulePosX = -frameData[entryOffset + 2];
            if ((flags & 0x2) != 0) modulePosY = frameData[entryOffset + 3];
            else modulePosY = -frameData[entryOffset + 3];
        } else {
            if ((flags & 0x1) != 0) modulePosX = (short) ((frameData[entryOffset + 2] & 0xFF) + ((frameData[entryOffset + 3] & 0xFF) << 8));
            else modulePosX = -(short) ((frameData[entryOffset + 2] & 0xFF) + ((frameData[entryOffset + 3] & 0xFF) << 8));
            if ((flags & 0x2) != 0) modulePosY = (short) ((frameData[entryOffset + 4] & 0xFF) + ((frameData[entryOffset + 5] & 0xFF) << 8));
            else modulePosY = -(short) ((frameData[entryOffset + 4] & 0xFF) + ((frameData[entryOffset + 5] & 0xFF) << 8));
        }
        // Caller flags XOR the entry's low four bits give the combined flips, so a flipped entry
        // inside a flipped call is drawn unflipped.
        if ((this.flags & 0x40000) == 0) computePoint(dst, moduleIndex, 0, 0, flags ^ (frameData[entryOffset + 4] & 0xF), modulePosX, modulePosY);
        else computePoint(dst, moduleIndex, 0, 0, flags ^ (frameData[entryOffset + 6] & 0xF), modulePosX, modulePosY);
    }

    final int getPointCount(final int frame) {
        // The difference of two prefix sums, e.g. offsets 2 and 5 give 3 points. It is 0 when the
        // sprite has no point data.
        if ((flags & 32768) != 0 && pointOffsets != null) return pointOffsets[frame + 1] - pointOffsets[frame];
        return 0;
    }

    final void getPoint(final int frame, final int index, final int[] dst, final int xy) {
        // Copies point number index of the frame as signed x, y and unsigned width, height. An
        // index at or past the count zeroes dst.
        if ((flags & 32768) != 0 && pointOffsets != null && dst != null) {
            final short firstPoint = pointOffsets[frame];
            final int count;
            if ((count = pointOffsets[frame + 1] - firstPoint) > 0 && index < count) {
                // This parses as (firstPoint + index) << 2, the byte offset of the point.
                final int pointOffset = firstPoint + index << 2;
                // With no point bytes loaded dst is left as the caller passed it.
                if (pointData != null) {
                    dst[0] = pointData[pointOffset];
                    dst[1] = pointData[pointOffset + 1];
                    dst[2] = (pointData[pointOffset + 2] & 0xFF);
                    dst[3] = (pointData[pointOffset + 3] & 0xFF);
                }
            } else {
                dst[3] = (dst[2] = (dst[1] = (dst[0] = 0)));
            }
        }
    }

    /**
     * Uses the point record starting at pointOffsets[index] when one exists, otherwise the
     * glyphTable bounds of frame index. Flipping mirrors the rectangle around the translate
     * position, e.g. px = -3 and pw = 10 give pixels -3 to 7 unflipped but -7 to 3 flipped.
     */
    private void computePoint(final int[] temp, final int index, int modulePosX, int modulePosY, final int moduleFlags, int TranslatePosX, int TranslatePosY) {
        // pointOffsets is only read when pointData exists, and both come from flag 0x8000.
        if (pointData != null && pointOffsets[index] << 2 < pointData.length) {
            final byte px = pointData[pointOffsets[index] << 2];
            final byte py = pointData[(pointOffsets[index] << 2) + 1];
            final int pw = pointData[(pointOffsets[index] << 2) + 2] & 0xFF;
            final int ph = pointData[(pointOffsets[index] << 2) + 3] & 0xFF;
            if ((moduleFlags & 0x1) != 0) TranslatePosX += px + pw;
            else TranslatePosX -= px;
            if ((moduleFlags & 0x2) != 0) TranslatePosY += py + ph;
            else TranslatePosY -= py;
            // Results are scaled by 256, e.g. a left edge of -3 pixels is stored as -768.
            temp[0] = modulePosX - (TranslatePosX << 8);
            temp[1] = modulePosY - (TranslatePosY << 8);
            temp[2] = temp[0] + (pw << 8);
            temp[3] = temp[1] + (ph << 8);
        } else {
            int tablePos = index << 2;
            final byte px = glyphTable[tablePos++];
            final byte py = glyphTable[tablePos++];
            final int pw = glyphTable[tablePos++] & 0xFF;
            final int ph = glyphTable[tablePos] & 0xFF;
            if ((moduleFlags & 0x1) != 0) TranslatePosX += px + pw;
            else TranslatePosX -= px;
            if ((moduleFlags & 0x2) != 0) TranslatePosY += py + ph;
            else TranslatePosY -= py;
            temp[0] = modulePosX - (TranslatePosX << 8);
            temp[1] = modulePosY - (TranslatePosY << 8);
            temp[2] = temp[0] + (pw << 8);
            temp[3] = temp[1] + (ph << 8);
        }
    }

    /**
     * Draws entry module of animation frame at (x, y). The entry offset is added normally and
     * subtracted on the flipped axis, e.g. dx = 5 at x = 100 draws the frame at 105, or at 95 with
     * flip bit 1.
     */
    final void paintFrame(final Graphics backBuffer, final int frame, final int module, final int x, final int y, final int flags, final int modulesX, final int modulesY) {
        int entryOffset;
        if ((this.flags & 0x40000) == 0) entryOffset = (frameStart[frame] + module) * 5;
        else {
            entryOffset = (frameStart[frame] + module) * 7;
        }
        final int moduleIndex = (frameData[entryOffset] & 0xFF) | ((frameData[entryOffset + (((this.flags & 0x40000) == 0) ? 4 : 6)] & 0xC0) << 2);
        int modulePosX, modulePosY;
        if ((this.flags & 0x40000) == 0) {
            if ((flags & 0x1) != 0) modulePosX = frameData[entryOffset + 2];
            else modulePosX = -frameData[entryOffset + 2];
            if ((flags & 0x2) != 0) modulePosY = frameData[entryOffset + 3];
            else modulePosY = -frameData[entryOffset + 3];
        } else {
            if ((flags & 0x1) != 0) modulePosX = (short) ((frameData[entryOffset + 2] & 0xFF) + ((frameData[entryOffset + 3] & 0xFF) << 8));
            else modulePosX = -(short) ((frameData[entryOffset + 2] & 0xFF) + ((frameData[entryOffset + 3] & 0xFF) << 8));
            if ((flags & 0x2) != 0) modulePosY = (short) ((frameData[entryOffset + 4] & 0xFF) + ((frameData[entryOffset + 5] & 0xFF) << 8));
            else modulePosY = -(short) ((frameData[entryOffset + 4] & 0xFF) + ((frameData[entryOffset + 5] & 0xFF) << 8));
        }
        // Here the entry's whole last byte is XORed into the flags passed on, not only its low
        // nibble.
        if ((this.flags & 0x40000) == 0) paintModules(backBuffer, moduleIndex, x - modulePosX, y - modulePosY, flags ^ frameData[entryOffset + 4]);
        else paintModules(backBuffer, moduleIndex, x - modulePosX, y - modulePosY, flags ^ frameData[entryOffset + 6]);
    }

    /**
     * Draws every placement of a frame. An offset is added, or subtracted on a flipped axis, and a
     * flipped module is also shifted left or up by its own size so that it mirrors exactly, e.g. x
     * = 100, dx = 10, width 16 with flip X gives 74, mirroring 110 to 126. A frame index past the
     * table draws nothing.
     */
    final void paintModules(final Graphics backBuffer, final int frame, final int x, final int y, final int flags) {
        if (frame >= frameModuleCount.length) return;
        final int count = frameModuleCount[frame] & 0xFF;
        int index;
        int moduleX, moduleY;
        int attr, module;
        for (int j = 0; j < count; j++) {
            index = frameModuleStart[frame] + j;
            if ((this.flags & 0x400) == 0) {
                if ((flags & 0x1) != 0) moduleX = x - moduleDx[index];
                else moduleX = x + moduleDx[index];
                if ((flags & 0x2) != 0) moduleY = y - moduleDy[index];
                else moduleY = y + moduleDy[index];
            } else {
                if ((flags & 0x1) != 0) moduleX = x - moduleOffsetX[index];
                else moduleX = x + moduleOffsetX[index];
                if ((flags & 0x2) != 0) moduleY = y - moduleOffsetY[index];
                else moduleY = y + moduleOffsetY[index];
            }
            attr = moduleFlags[index] & 0xFF;
            module = moduleIndex[index] | ((attr & 0xC0) << 2);
            // Palette switching by group is skipped when caller flag 0x10 is set. Nested frames
            // get 0x10 from their placement byte, so only top-level placements switch the palette,
            // and the switch persists after return.
            if ((this.flags & 0x4000) != 0 && (flags & 0x10) == 0) {
                final int grp = (moduleGroup != null) ? (moduleGroup[index] & 0xFF) : 0;
                setPalette(grp);
            }
            // attribute 0x10 marks a nested frame instead of a module
            if ((attr & 0x10) != 0) paintModules(backBuffer, module, moduleX, moduleY, flags ^ (attr & 0xF) | (attr & 0xF0));
            else if (module >= moduleWidth.length) System.out.println("Error, module index out of bounds");
            else {
                if ((flags & 0x1) != 0) moduleX -= moduleWidth[module] & 0xFF;
                if ((flags & 0x2) != 0) moduleY -= moduleHeight[module] & 0xFF;
                // The flags passed on are the caller flips XOR the placement's low nibble, OR its
                // high bits.
                paintModule(backBuffer, module, moduleX, moduleY, flags ^ (attr & 0xF) | (attr & 0xF0));
            }
        }
    }

    /**
     * Draws one module with its top-left at (modulesX, modulesY). When scaled, the position is
     * stretched first, e.g. x = 120 with target 480 over source 240 becomes 240, and the clip test
     * is skipped.
     */
    final void paintModule(final Graphics backBuffer, final int index, int modulesX, int modulesY, final int flags) {
        if (scaled) {
            modulesX = modulesX * targetWidth / sourceWidth;
            modulesY = modulesY * targetHeight / sourceHeight;
        }
        // Set before decoding so the clip test and the pre-encoded region use the unscaled module
        // size.
        decodedWidth = moduleWidth[index] & 0xFF;
        decodedHeight = moduleHeight[index] & 0xFF;
        if (decodedWidth > 0 && decodedHeight > 0) {
            final int carx = backBuffer.getClipX();
            final int cary = backBuffer.getClipY();
            final int carwidth = backBuffer.getClipWidth();
            final int carheight = backBuffer.getClipHeight();
            final int ec_width = moduleWidth[index] & 0xFF;
            final int ec_height = moduleHeight[index] & 0xFF;
            // Inclusive comparisons keep a module whose right edge just touches the clip's left
            // edge.
            if ((modulesX + ec_width >= carx && modulesY + ec_height >= cary && modulesX < carx + carwidth && modulesY < cary + carheight) || scaled) {
                Image image = null;
                // Prebuilt images are used only when not scaling and either the sprite is
                // pre-encoded or buildImages filled this palette and module.
                if (!scaled && images != null && ((this.flags & 0x20000000) != 0 || images.length > currentPalette && images[currentPalette] != null && images[currentPalette][index] != null)) {
                    if ((this.flags & 0x20000000) != 0) {
                        if ((this.flags & 4) != 0) {
                            // The fallback to palette 0 is written back to currentPalette, so it
                            // persists for later calls.
                            if (currentPalette >= images[moduleImageIndex[index]].length) currentPalette = 0;
                            image = images[moduleImageIndex[index]][currentPalette];
                        } else {
                            // Without flag 4 every module is cut from image 0 at its source x and
                            // y.
                            image = images[0][currentPalette];
                        }
                    } else if (images[currentPalette] != null) {
                        image = images[currentPalette][index];
                    }
                } else {
                    // Scaling always goes this way, because cached and prebuilt images hold
                    // unscaled pixels.
                    if (cacheSlot < 0 || scaled) {
                        // no image cache: decode and draw the pixels directly
                        final int[] pixels = decodePixels(index);
                        final int tw = decodedWidth;
                        final int th = decodedHeight;
                        if (pixels == null) {
                            System.out.println("DecodeImage() FAILED !");
                            return;
                        }
                        // Mirrors each row in place in the shared buffer, which is safe because
                        // that buffer is rewritten by the next decode anyway.
                        if ((flags & 0x1) != 0) {
                            int yy = 0;
                            for (int y = 0; y < th; y++) {
                                int k = yy + (tw - 1);
                                for (int x = yy; x < k; x++, k--) {
                                    final int pixel = pixels[x];
                                    pixels[x] = pixels[k];
                                    pixels[k] = pixel;
                                }
                                yy += tw;
                            }
                        }
                        // Swaps the first and last rows, moving inward, through a temporary row.
                        if ((flags & 0x2) != 0) {
                            final int[] row = new int[tw];
                            for (int y = 0, z = (th - 1) * tw; y < z; y += tw, z -= tw) {
                                System.arraycopy(pixels, y, row, 0, tw);
                                System.arraycopy(pixels, z, pixels, y, tw);
                                System.arraycopy(row, 0, pixels, z, tw);
                            }
                        }
                        // On the screen the drawn area is clipped by hand to 240 by 320. E.g.
                        // modulesX = -5 and tw = 20 give width 15 from column 5. skipX = 230 with
                        // width 20 is cut to 20 - (230 - 240 + 20) = 10.
                        if (backBuffer == GameCanvas.screenGraphics) {
                            int skipX = modulesX;
                            int skipY = modulesY;
                            int mth = th;
                            int mtw = tw;
                            if (skipX < 0) {
                                mtw += skipX;
                                skipX = 0;
                            }
                            if (skipY < 0) {
                                mth += skipY;
                                skipY = 0;
                            }
                            if (skipX + mtw >= 240) mtw -= skipX - 240 + mtw;
                            if (skipY + mth >= 320) mth -= skipY - 320 + mth;
                            if (mtw > 0 && mth > 0) {
                                // The source offset skips the clipped columns plus the clipped
                                // rows times the row stride tw.
                                backBuffer.drawRGB(pixels, skipX - modulesX + ((skipY - modulesY) * tw), tw, skipX, skipY, mtw, mth, processAlpha);
                                return;
                            }
                        } else {
                            // Other targets get the whole block, and their own clip trims it.
                            backBuffer.drawRGB(pixels, 0, tw, modulesX, modulesY, tw, th, processAlpha);
                        }
                        return;
                    }
                    // Each sprite owns paletteCount × moduleCount consecutive cache indices
                    // starting at cacheOffset, e.g. offset 100, 20 modules, palette 1 and module 3
                    // give index 123.
                    lastPalette = currentPalette;
                    final int cacheIndex = index + cacheOffset + lastPalette * moduleCount;
                    if (rgbImageCache[cacheSlot][cacheIndex] == null) {
                        // evict the image that last used this ring slot
                        final int next = cacheNext[cacheSlot];
                        final short cacheId;
                        if ((cacheId = cacheKeys[cacheSlot][next]) >= 0) rgbImageCache[cacheSlot][cacheId] = null;
                        cacheKeys[cacheSlot][next] = (short) cacheIndex;
                        cacheNext[cacheSlot] = (cacheNext[cacheSlot] + 1) % cacheSize[cacheSlot];
                        final int[] pixels;
                        if ((pixels = decodePixels(index)) == null) {
                            System.out.println("DecodeImage() FAILED !");
                            return;
                        }
                        // Cached images are unflipped. Flips are applied by the drawRegion
                        // transform below.
                        rgbImageCache[cacheSlot][cacheIndex] = Image.createRGBImage(pixels, decodedWidth, decodedHeight, true);
                    }
                    image = rgbImageCache[cacheSlot][cacheIndex];
                }
                if (image == null) return;
                int offset_x = 0;
                int offset_y = 0;
                int tw = decodedWidth;
                int th = decodedHeight;
                // Pre-encoded modules are a region of a shared image at their source x and y.
                // Other images are one module each, so the whole image is drawn.
                if ((this.flags & 0x20000000) != 0) {
                    offset_x = moduleSrcX[index] & 0xFF;
                    offset_y = moduleSrcY[index] & 0xFF;
                } else {
                    tw = image.getWidth();
                    th = image.getHeight();
                }
                // The transform values come from javax.microedition.lcdui.game.Sprite: 0 is none,
                // 2 mirrors horizontally, 1 mirrors with a 180 turn (a vertical flip), and 3 turns
                // 180 (both flips). Anchor 0 is top-left.
                if ((flags & 0x1) != 0) {
                    if ((flags & 0x2) != 0) backBuffer.drawRegion(image, offset_x, offset_y, tw, th, 3, modulesX, modulesY, 0);
                    else backBuffer.drawRegion(image, offset_x, offset_y, tw, th, 2, modulesX, modulesY, 0);
                } else if ((flags & 0x2) != 0) backBuffer.drawRegion(image, offset_x, offset_y, tw, th, 1, modulesX, modulesY, 0);
                else backBuffer.drawRegion(image, offset_x, offset_y, tw, th, 0, modulesX, modulesY, 0);
            }
        }
    }

    /**
     * Unpacks one module into decodeBuffer using the current palette and returns it (or
     * scaleBuffer when scaled), or null on failure. With flag 4 the palette comes from the
     * module's image and falls back to palette 0 when currentPalette is too high. Without it,
     * palettes[0][currentPalette] is used directly.
     */
    private int[] decodePixels(final int module) {
        final int[] temp = decodeBuffer;
        int[] palette;
        if ((flags & 0x4) != 0) {
            lastPalette = currentPalette;
            if (palettes != null) {
                if (currentPalette >= palettes[moduleImageIndex[module]].length) palette = palettes[moduleImageIndex[module]][0];
                else {
                    palette = palettes[moduleImageIndex[module]][currentPalette];
                }
            } else return null;
        } else {
            lastPalette = currentPalette;
            palette = palettes[0][currentPalette];
        }
        if (palette == null) {
            System.out.println("DecodeImage() FAILED !");
            return null;
        }
        decodedWidth = (moduleWidth[module] & 0xFF);
        decodedHeight = (moduleHeight[module] & 0xFF);
        // Blocks over the buffer size are refused rather than written past its end.
        if (decodedWidth * decodedHeight > decodeBuffer.length) {
            System.out.println("ERROR: sizeX x sizeY > temp.length (" + decodedWidth + " x " + decodedHeight + " = " + (decodedWidth * decodedHeight) + " > " + decodeBuffer.length + ") !!!");
            return null;
        }
        final byte[] data = pixelData;
        int offset = pixelOffsets[module];
        int index = 0;
        final int len = decodedWidth * decodedHeight;
        // One byte per run: low bits index the colour, high bits hold the run length minus 1. E.g.
        // with mask 15 and shift 4, byte 0x35 writes colour 5 four times.
        if (compression == 0x64f0) {
            int v, color;
            while (index < len) {
                v = data[offset++] & 0xFF;
                if ((flags & 0x4) != 0) {
                    color = palette[v & paletteMask[moduleImageIndex[module]]];
                    v = v >> paletteShift[moduleImageIndex[module]];
                } else {
                    color = palette[v & paletteMask[0]];
                    v = v >> paletteShift[0];
                }
                while (v-- >= 0) temp[index++] = color;
            }
        } else if (compression == 0x27f1) {
            // A byte above 127 starts a run of (byte - 128) copies of the next byte's colour. Any
            // other byte is itself a colour index, e.g. 0x83 0x07 writes colour 7 three times.
            int v;
            while (index < len) {
                if ((v = data[offset++] & 0xFF) > 127) {
                    v -= 128;
                    final int color = palette[data[offset++] & 0xFF];
                    while (v-- > 0) temp[index++] = color;
                } else {
                    temp[index++] = palette[v];
                }
            }
        } else if (compression == 0x56f2) {
            int count;
            while (index < len) {
                // 0x56f2: a byte above 127 starts (byte - 128) literal indices. Any other byte
                // count repeats the next byte's colour count times.
                if ((count = data[offset++] & 0xFF) > 127) {
                    // E.g. 0x82 0x01 0x02 writes colours 1 and 2, and 0x03 0x09 writes colour 9
                    // three times.
                    count -= 128;
                    while (count-- > 0) temp[index++] = palette[data[offset++] & 0xFF];
                } else {
                    final int v = palette[data[offset++] & 0xFF];
                    while (count-- > 0) temp[index++] = v;
                }
            }
        } else if (compression == 0x1600) {
            // Two 4-bit indices per byte, high nibble first, e.g. 0xA3 gives colours 10 then 3.
            // The masks drop the sign bits of the byte.
            int packed;
            while (index < len) {
                packed = data[offset];
                temp[index++] = palette[packed >> 4 & 0xF];
                temp[index++] = palette[packed & 0xF];
                offset++;
            }
        } else if (compression == 0x400) {
            // Four 2-bit indices per byte, highest bits first.
            int packed;
            while (index < len) {
                packed = data[offset];
                temp[index++] = palette[packed >> 6 & 0x3];
                temp[index++] = palette[packed >> 4 & 0x3];
                temp[index++] = palette[packed >> 2 & 0x3];
                temp[index++] = palette[packed & 0x3];
                offset++;
            }
        } else if (compression == 0x200) {
            // Eight 1-bit indices per byte, highest bit first.
            int packed;
            while (index < len) {
                packed = data[offset];
                temp[index++] = palette[packed >> 7 & 0x1];
                temp[index++] = palette[packed >> 6 & 0x1];
                temp[index++] = palette[packed >> 5 & 0x1];
                temp[index++] = palette[packed >> 4 & 0x1];
                temp[index++] = palette[packed >> 3 & 0x1];
                temp[index++] = palette[packed >> 2 & 0x1];
                temp[index++] = palette[packed >> 1 & 0x1];
                temp[index++] = palette[packed & 0x1];
                offset++;
            }
        } else if (compression == 0x5602) {
            // One byte per pixel as a direct palette index.
            while (index < len) {
                temp[index++] = palette[data[offset++] & 0xFF];
            }
        }
        // Width rounds to nearest and height rounds up, both at least 1, e.g. width 10 with target
        // 480 over source 240 gives 4920 / 240 = 20. decodedWidth and decodedHeight are replaced
        // so callers draw the scaled size.
        if (scaled) {
            final int newWidth = Math.max(1, (decodedWidth * targetWidth + sourceWidth / 2) / sourceWidth);
            final int newHeight = Math.max(1, (decodedHeight * targetHeight + sourceHeight - 1) / sourceHeight);
            final int[] scaledPixels = Sprite.scaleImage(temp, moduleWidth[module] & 0xFF, moduleHeight[module] & 0xFF, newWidth, newHeight);
            decodedWidth = newWidth;
            decodedHeight = newHeight;
            return scaledPixels;
        }
        return temp;
    }

    final void setPalette(final int palette) {
        // Negative values are ignored and the current palette is kept.
        if (palette >= 0) currentPalette = palette;
    }

    final int getPalette() {
        return currentPalette;
    }

    /**
     * Sets up a ring of 300 keys, all marked empty with -1. The image array is sized from
     * cacheBase, the total reserved by setCacheSlot calls since the last clearCache, so every
     * sprite using the slot must call setCacheSlot before this.
     */
    static public void initCache(final int cacheType, final int size) {
        cacheSize[cacheType] = 300;
        cacheKeys[cacheType] = new short[300];
        for (int i = 0; i < cacheKeys[cacheType].length; i++) cacheKeys[cacheType][i] = -1;
        rgbImageCache[cacheType] = new Image[cacheBase[cacheType]];
    }

    /**
     * Drops the slot's images and ring and sets its reservation total back to 0.
     */
    static public void clearCache(final int cacheType) {
        cacheKeys[cacheType] = null;
        cacheNext[cacheType] = 0;
        cacheSize[cacheType] = 0;
        rgbImageCache[cacheType] = null;
        cacheBase[cacheType] = 0;
    }

    /**
     * Reserves the next paletteCount × moduleCount indices in the slot, e.g. a sprite with 2
     * palettes and 20 modules then one with 1 palette and 30 modules get offsets 0 and 40, leaving
     * base 70. A sprite with paletteCount 0 reserves none.
     */
    final void setCacheSlot(final int cacheType) {
        cacheOffset = cacheBase[cacheType];
        cacheBase[cacheType] += paletteCount * moduleCount;
        cacheSlot = cacheType;
    }

    /**
     * Sets maxLineWidth to the widest line and textY to the total height, starting from module 0's
     * height. A space adds glyph 32's width (glyphTable[130]), and each '\n' or '^' ends a line
     * and adds glyph 32's height byte (glyphTable[131]).
     */
    final void measureText(final String txt) {
        maxLineWidth = 0;
        textY = (moduleHeight[0] & 0xFF);
        int lineWidth = 0;
        final int start = (textStart >= 0) ? textStart : 0;
        final int len = (textEnd > 0) ? textEnd : txt.length();
        for (int k = start; k < len; k++) {
            final char c = txt.charAt(k);
            if (c == ' ') {
                lineWidth += (glyphTable[130] & 0xFF);
            } else if (c == '\n' || c == '^') {
                if (lineWidth > maxLineWidth) maxLineWidth = lineWidth;
                lineWidth = 0;
                textY += glyphTable[131] & 0xFF;
            } else {
                int glyph;
                if (c < ' ') {
                    // Code 1 skips itself and the next character.
                    if (c == 1) {
                        k++;
                        continue;
                    }
                    // Code 2 makes the next character's code the glyph index. Other control codes
                    // are ignored.
                    if (c != 2) continue;
                    // the next character is taken as a raw glyph index
                    k++;
                    glyph = txt.charAt(k);
                } else if (c >= '\u0410' && c <= '\u044f') {
                    glyph = ((c >= '\u0430') ? (c + 256 - 1072) : (c + 256 - 1040));
                } else if (c > '\u00ff') {
                    // Other characters above 0xFF use their position in the first string as the
                    // glyph, or their position in the second string plus 295. Characters in
                    // neither string use glyph 0.
                    if ((glyph = "\u011e\u015e\u0130\u0104\u0118\u015a\u0106\u0179\u017b\u0141\u0143\u011f\u015f\u0131\u0105\u0119\u015b\u0107\u017a\u017c\u0142\u0144".indexOf(c)) < 0
                            && (glyph = "\u010c\u010e\u010d\u010f\u011a\u0147\u011b\u0148\u0158\u0160\u0164\u0159\u0161\u0165\u016e\u017d\u016f\u017e".indexOf(c)) >= 0) {
                        glyph += 295;
                    }
                    if (glyph < 0) glyph = 0;
                } else {
                    // Characters up to 0xFF are their own glyph index.
                    glyph = ((c > '\u00ff') ? 0 : (c & 0xFF));
                }
                lineWidth += (glyphTable[(glyph << 2) + 2] & 0xFF);
            }
        }
        if (lineWidth > maxLineWidth) maxLineWidth = lineWidth;
    }

    /**
     * The len argument is passed as the pixel width limit. The result is the y reached after
     * laying out every line from y = 0, taken from the packed return, e.g. 3 lines with glyph 0
     * height 12 (line height 16) give 48.
     */
    final int measureLine(final String txt, final int len) {
        final int packed = drawText(txt, 480, 0, len, 0x4, false, 0);
        return packed >> 16;
    }

    /**
     * Word-wraps txt to limit pixels and paints each line at x, y with glyphs drawn by
     * paintModules. align 8 right-aligns, 1 centres, anything else left-aligns. Returns (final y
     * << 16) | (x + widest line), or just the y in page mode when the fourth line ends.
     */
    public final int drawText(final String txt, final int x, int y, final int limit, final int align, final boolean look4PageBreaks, final int palette) {
        setPalette(palette);
        if (txt == null) return y;
        final int len = txt.length();
        int beginIndex = 0;
        int index = 0;
        // Page mode starts at GameCanvas.pageStart instead of the string start.
        if (look4PageBreaks) {
            index = GameCanvas.pageStart;
            beginIndex = GameCanvas.pageStart;
        }
        // Line height is glyph 0's height plus 4 pixels of spacing. Glyph 0's height is also stored in
        // GameCanvas.fontHeight for callers.
        int lineHeight = GameCanvas.fontHeight = glyphTable[3] & 0xFF;
        lineHeight += 4;
        int maxWidth = 0;
        int lineCount = 0;
        while (beginIndex < len) {
            int textsize = 0;
            // breakIndex and breakSize record the last space or period that still fits. A
            // breakSize of 0 means none was seen.
            int breakIndex = index + 1;
            int breakSize = 0;
            // find where the current line ends, breaking after a space or a period
            while (index < len) {
                final char c;
                // '^' forces a line end and is consumed.
                if ((c = txt.charAt(index)) == '^') {
                    index++;
                    break;
                }
                // '|' and the digit after it are a palette code with no width.
                if (c == '|') {
                    index += 2;
                    continue;
                }
                // '$' has no width and is never drawn.
                if (c == '$') {
                    index++;
                    continue;
                }
                int glyph;
                if (c >= '\u0410' && c <= '\u044f') {
                    glyph = ((c >= '\u0430') ? (c + 256 - 1072) : (c + 256 - 1040));
                } else if (c > '\u00ff') {
                    if ((glyph = "\u011e\u015e\u0130\u0104\u0118\u015a\u0106\u0179\u017b\u0141\u0143\u011f\u015f\u0131\u0105\u0119\u015b\u0107\u017a\u017c\u0142\u0144".indexOf(c)) < 0
                            && (glyph = "\u010c\u010e\u010d\u010f\u011a\u0147\u011b\u0148\u0158\u0160\u0164\u0159\u0161\u0165\u016e\u017d\u016f\u017e".indexOf(c)) >= 0) {
                        glyph += 295;
                    }
                    if (glyph < 0) glyph = 0;
                } else {
                    glyph = ((c > '\u00ff') ? 0 : (c & 0xFF));
                }
                // While the running width fits, the character joins the line.
                if ((textsize += getGlyphWidth(glyph)) <= limit) {
                    // A space is a break point unless the next character is '!' or '?'. Its width
                    // is left out of the line width, so trailing spaces do not affect alignment.
                    if (glyph == 32 && index < txt.length() - 1 && txt.charAt(index + 1) != '!' && txt.charAt(index + 1) != '?') {
                        breakIndex = index;
                        breakSize = textsize - (glyphTable[130] & 0xFF);
                    } else if (glyph == 46) {
                        breakIndex = index;
                        breakSize = textsize;
                    }
                    index++;
                    continue;
                }
                // On overflow the line normally ends after the overflowing character. If a break
                // point was seen, it ends just after that point instead, with its width.
                if (index > 0) index++;
                if (breakSize > 0) {
                    textsize = breakSize;
                    index = breakIndex + 1;
                }
                break;
            }
            // Lines further than one line height above 0 or below 320 are only measured, not
            // painted.
            if (y >= -lineHeight && y <= lineHeight + 320) {
                int penX = x;
                // E.g. limit 200 and width 150: right alignment starts at x + 50, centring at x +
                // 25.
                if (align == 8) penX = x + (limit - textsize);
                else if (align == 1) penX = x + (limit - textsize) / 2;
                char ch;
                for (int j = beginIndex; j < index && (ch = txt.charAt(j)) != '^'; ++j) {
                    if (ch == '|') {
                        // A digit after '|' selects that palette, e.g. "|2" selects palette 2, and
                        // it stays selected for later lines.
                        setPalette(txt.charAt(j + 1) - 48);
                        ++j;
                    } else if (ch != '$') {
                        if (ch == ' ') {
                            penX += (glyphTable[130] & 0xFF);
                        } else {
                            int glyph;
                            if (ch >= '\u0410' && ch <= '\u044f') {
                                glyph = ((ch >= '\u0430') ? (ch + 256 - 1072) : (ch + 256 - 1040));
                            } else if (ch > '\u00ff') {
                                if ((glyph = "\u011e\u015e\u0130\u0104\u0118\u015a\u0106\u0179\u017b\u0141\u0143\u011f\u015f\u0131\u0105\u0119\u015b\u0107\u017a\u017c\u0142\u0144".indexOf(ch)) < 0
                                        && (glyph = "\u010c\u010e\u010d\u010f\u011a\u0147\u011b\u0148\u0158\u0160\u0164\u0159\u0161\u0165\u016e\u017d\u016f\u017e".indexOf(ch)) >= 0) {
                                    glyph += 295;
                                }
                                if (glyph < 0) glyph = 0;
                            } else {
                                glyph = ((ch > '\u00ff') ? 0 : (ch & 0xFF));
                            }
                            // Glyphs are drawn only at y ≥ 0 and penX ≥ 0, and the pen moves only
                            // when y ≥ 0, so a line partly above the screen is skipped.
                            if (y >= 0) {
                                if (penX >= 0) paintModules(GameCanvas.screenGraphics, glyph, penX, y, 0);
                                penX += getGlyphWidth(glyph);
                            }
                        }
                    }
                }
            }
            // The next line starts where this one ended, which is after the consumed '^' or break
            // character.
            beginIndex = index;
            y += lineHeight;
            maxWidth = ((maxWidth < textsize) ? textsize : maxWidth);
            if (look4PageBreaks) {
                lineCount++;
                if (beginIndex >= len) {
                    GameCanvas.pageEnd = index;
                    GameCanvas.lastPageShown = true;
                }
                // Page mode stops after 4 lines and stores the resume index in GameCanvas.pageEnd;
                // the caller passes it back as GameCanvas.pageStart.
                if (lineCount == 4) {
                    GameCanvas.pageEnd = index;
                    return y;
                }
            }
        }
        return y << 16 | x + maxWidth;
    }

    /**
     * Nearest-neighbour resize: each target pixel takes source (x × srcWidth / newWidth, y ×
     * srcHeight / newHeight), e.g. 10 to 20 wide maps x = 7 to 3. The result goes into the shared
     * scaleBuffer, so it is overwritten by the next scale.
     */
    private static int[] scaleImage(final int[] src, final int srcWidth, final int srcHeight, final int newWidth, final int newHeight) {
        int index = 0;
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                int srcX;
                if ((srcX = x * srcWidth / newWidth) < 0) srcX = 0;
                int srcY;
                if ((srcY = y * srcHeight / newHeight) < 0) srcY = 0;
                final int pixel = src[srcX + srcY * srcWidth];
                Sprite.scaleBuffer[x + index * newWidth] = pixel;
            }
            index++;
        }
        return Sprite.scaleBuffer;
    }

    /**
     * Sets the alpha of one palette in every image. That palette must exist in each image row.
     * newAlpha is cut to 8 bits, e.g. 0x180 becomes 0x80.
     */
    final void setAlpha(final int palette, final int newAlpha) {
        final int alpha = 0xff & newAlpha;
        for (int i = 0; i < palettes.length; i++) {
            for (int j = 0; j < palettes[i][palette].length; j++) {
                // The magenta key 0xFF00FF and fully transparent entries keep their alpha. All
                // other entries take alpha newAlpha.
                if ((palettes[i][palette][j] & 0xFFFFFF) != 0xFF00FF) {
                    if (palettes[i][palette][j] >> 24 != 0) palettes[i][palette][j] = ((alpha & 0xFF) << 24) | (palettes[i][palette][j] & 0xFFFFFF);
                }
            }
        }
    }

    /**
     * For each palette index from 1 up, checks each image's palette at that index. If all its
     * non-key, non-transparent colours have equal red, green and blue, it is replaced by a copy of
     * palette 0 whose alpha is 255 minus that grey level, e.g. grey 0x404040 gives alpha 0xBF.
     */
    static void blendPalettes(final Sprite sprite) {
        int palettesNumber = 0;
        for (int j = 0; j < sprite.palettes.length; j++) {
            if (palettesNumber < sprite.palettes[j].length) palettesNumber = sprite.palettes[j].length;
        }
        for (int i = 1; i < palettesNumber; i++) {
            // Set so the blended alpha is honoured when pixels are drawn with drawRGB.
            sprite.processAlpha = true;
            for (int m = 0; m < sprite.palettes.length; m++) {
                if (0 < sprite.palettes[m].length && i < sprite.palettes[m].length) {
                    boolean isGrey = true;
                    for (int j = 0; j < sprite.palettes[m][i].length; j++) {
                        if ((sprite.palettes[m][i][j] & 0xffffff) != 0xff00ff && (sprite.palettes[m][i][j] >>> 24) != 0x00) {
                            // This is the red channel, compared with green and blue to test for
                            // grey.
                            final int gray = ((sprite.palettes[m][i][j] >> 16) & 0xff);
                            final int green = ((sprite.palettes[m][i][j] >> 8) & 0xff);
                            final int blue = (sprite.palettes[m][i][j] & 0xff);
                            if (gray != green || gray != blue) {
                                isGrey = false;
                                break;
                            }
                        }
                    }
                    // a grey palette becomes the first palette with its brightness as inverted alpha
                    if (isGrey) {
                        final int[] dark = sprite.palettes[m][0];
                        final int[] grey = new int[dark.length];
                        for (int j = 0; j < dark.length; j++) {
                            // Entries transparent in palette 0 are copied as they are. The grey
                            // palette is read by position, so it needs at least as many colours as
                            // palette 0.
                            if ((dark[j] >>> 24) != 0x00) grey[j] = ((0xff - (sprite.palettes[m][i][j] & 0xff)) << 24 & 0xff000000) | (dark[j] & 0xFFFFFF);
                            else grey[j] = dark[j];
                        }
                        sprite.palettes[m][i] = grey;
                    }
                }
            }
        }
    }
}
