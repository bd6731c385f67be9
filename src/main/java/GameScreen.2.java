import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    private static ByteReader reader;

    private static ByteReader currentReader;

    private static int[] colorTable;
    private static int bufferTop;
    private static int chunkLength;
    private static int pendingCount;
    private static boolean loaded;
    private static byte[] ihdrType = "IHDR".getBytes();
    private static byte[] chunkTagTrns = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();

    private static short[][] palette;

    private static boolean dataLoaded = false;

    private static byte[] inflateBuffer = new byte[4096];
    /**
     * bufferB matches tileBuffer's size because it holds a copy of tileBuffer's pixel tail.
     */
    private static byte[] tileBuffer = new byte[6252];
    private static int colorMode;
    private static boolean dirty;
    private static int blockCount;
    private static int blockHeight;
    private static byte[] bufferB = new byte[6252];
    private static int currentIndex;

    private static Image[] sprites2 = new Image[292];
    private static Image[] images = new Image[32];
    private static int[] frameSequence = new int[30];
    private static int copyLength;

    /**
     * Font ids 0, 1 and 2 all map to a large bold proportional font; id 16 is the small plain
     * system font.
     */
    private static Font smallFont = Font.getFont(64, 1, 16);
    private static Font fontMedium = Font.getFont(64, 1, 16);
    private static Font fontLarge = Font.getFont(64, 1, 16);
    private static Font smallFont2 = Font.getFont(0, 0, 8);
    private static int selectedIndex = -1;
    private static int hoverIndex = -1;
    private static Graphics graphics = null;

    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int clipX2;

    private static int clock;
    private static int accumulatedTime;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int keyState;
    private static boolean dirty2;
    private static int timer;
    private static int cursorY2;
    private static int animTick2;
    private static int cursorCol3;
    private static int cursorX2;
    private static int[] channelIndexes = new int[4];
    private static byte[] flags4;
    private static byte[] activeFlags;
    private static short[] commandTable;

    private static int[] chunkOffsets;

    private static boolean active;
    private static long frameStartTime;
    private static String[] strings = new String[334];
    private static Graphics graphics2;
    private static boolean accumulating;
    public static boolean debugMode;
    private static boolean needsRedraw;
    private static boolean isActive = false;
    private static GameScreen instance;
    private static boolean paused;
    private static boolean gameOver;
    private static ByteReader activeBuffer;
    private static boolean dataReady;
    private static int[] episodeSlotA;
    private static int[] episodeSlotB;
    private static short[][] spriteTable;
    private static int[] attributeBuffer;
    private static int[] frameDurations;
    private static int[] frameOffsets;
    private static int frameTotal;
    private static int currentSlot;
    private static int lastUpdateTime;
    private static boolean blocked;
    private static boolean wasHidden;

    private static int resolveFrame(int frame, int transform) {
        if (frame > 65535) {
            return frame;
        }
        // Ids from 25 to 65535 are used as image indexes directly. Only ids below 25 are mapped
        // through commandTable from offset 57, and ids above 65535 belong to the episode tables.
        if (frame >= 25) {
            return frame;
        }
        int index = commandTable[frame + 57];
        // transformed variants follow the base frame; their ids end with 15
        if (transform != 0) {
            // frameSequence[i] holds the transform of image i + 1, so a match returns the image
            // after the entry. With transform 0 the base index itself is returned.
            int variant;
            while ((variant = frameSequence[index]) != 15) {
                index++;
                if (variant == transform) {
                    return index;
                }
            }
        }
        return index;
    }

    private static int getSpriteHeight(int sprite) {
        if (sprite > 65535) {
            // Episode sprite ids carry their slot in the low 16 bits; 65539 reads entry 3.
            return episodeSlotB[sprite % 65536];
        }
        int index = resolveFrame(sprite, 0);
        return images[index].getHeight();
    }

    private static int getSpriteWidth(int sprite) {
        if (sprite > 65535) {
            return episodeSlotA[sprite % 65536];
        }
        int index = resolveFrame(sprite, 0);
        return images[index].getWidth();
    }

    private static void loadSection(int section) {
        if (section >= 4) {
            int slot = section - 4;
            if (dataReady) {
                clearImageRange(slot);
                // A zero entry at 124 + slot * 4 + 1 leaves the slot empty, with its images
                // already cleared. Example: slot 2 checks chunkOffsets[133].
                if (chunkOffsets[124 + ((slot << 2) + 1)] != 0) {
                    try {
                        if (openEpisodeData(slot, 0)) {
                            // Values are big-endian. An exhausted stream yields -1, which here and
                            // for count below makes the array allocation throw, ending the load in
                            // the catch.
                            frameDurations = new int[frameTotal = (activeBuffer.position += 4) > activeBuffer.limit && !tryPeek(activeBuffer, 4) ? -1
                                    : activeBuffer.data[activeBuffer.position - 4] << 24 | (activeBuffer.data[activeBuffer.position - 3] & 0xff) << 16
                                    | (activeBuffer.data[activeBuffer.position - 2] & 0xff) << 8 | activeBuffer.data[activeBuffer.position - 1] & 0xff];
                            frameOffsets = new int[frameTotal];
                            attributeBuffer = new int[frameTotal];
                            for (int k = 0; k < frameTotal; k++) {
                                // attributeBuffer holds each frame's sprite id. The width and
                                // height tables below are indexed by that id modulo 65536.
                                attributeBuffer[k] = (activeBuffer.position += 4) > activeBuffer.limit && !tryPeek(activeBuffer, 4) ? -1
                                        : activeBuffer.data[activeBuffer.position - 4] << 24 | (activeBuffer.data[activeBuffer.position - 3] & 0xff) << 16
                                        | (activeBuffer.data[activeBuffer.position - 2] & 0xff) << 8 | activeBuffer.data[activeBuffer.position - 1] & 0xff;
                            }
                            for (int k = 0; k < frameTotal; k++) {
                                frameDurations[k] = ++activeBuffer.position > activeBuffer.limit && !tryPeek(activeBuffer, 1) ? -1
                                        : activeBuffer.data[activeBuffer.position - 1] & 0xff;
                            }
                            for (int k = 0; k < frameTotal; k++) {
                                episodeSlotA[attributeBuffer[k] % 65536] = (activeBuffer.position += 4) > activeBuffer.limit && !tryPeek(activeBuffer, 4) ? -1
                                        : activeBuffer.data[activeBuffer.position - 4] << 24 | (activeBuffer.data[activeBuffer.position - 3] & 0xff) << 16
                                        | (activeBuffer.data[activeBuffer.position - 2] & 0xff) << 8 | activeBuffer.data[activeBuffer.position - 1] & 0xff;
                            }
                            for (int k = 0; k < frameTotal; k++) {
                                episodeSlotB[attributeBuffer[k] % 65536] = (activeBuffer.position += 4) > activeBuffer.limit && !tryPeek(activeBuffer, 4) ? -1
                                        : activeBuffer.data[activeBuffer.position - 4] << 24 | (activeBuffer.data[activeBuffer.position - 3] & 0xff) << 16
                                        | (activeBuffer.data[activeBuffer.position - 2] & 0xff) << 8 | activeBuffer.data[activeBuffer.position - 1] & 0xff;
                            }
                            for (int k = 0; k < frameTotal; k++) {
                                frameOffsets[k] = (activeBuffer.position += 4) > activeBuffer.limit && !tryPeek(activeBuffer, 4) ? -1
                                        : activeBuffer.data[activeBuffer.position - 4] << 24 | (activeBuffer.data[activeBuffer.position - 3] & 0xff) << 16
                                        | (activeBuffer.data[activeBuffer.position - 2] & 0xff) << 8 | activeBuffer.data[activeBuffer.position - 1] & 0xff;
                            }
                            int count;
                            spriteTable = new short[count = ++activeBuffer.position > activeBuffer.limit && !tryPeek(activeBuffer, 1) ? -1
                                    : activeBuffer.data[activeBuffer.position - 1] & 0xff][];
                            for (int row = 0; row < count; row++) {
                                int length = ++activeBuffer.position > activeBuffer.limit && !tryPeek(activeBuffer, 1) ? -1
                                        : activeBuffer.data[activeBuffer.position - 1] & 0xff;
                                spriteTable[row] = new short[length];
                                // Entry 0 of each row is never read and stays 0. A length byte L
                                // reads L - 1 shorts, so 5 reads four shorts.
                                for (int k = 1; k < length; k++) {
                                    spriteTable[row][k] = (activeBuffer.position += 2) > activeBuffer.limit && !tryPeek(activeBuffer, 2) ? (short) -1
                                            : (short) (activeBuffer.data[activeBuffer.position - 2] << 8 | activeBuffer.data[activeBuffer.position - 1] & 0xff);
                                }
                            }
                            // These tables are only needed by rebuildImages and are released right
                            // after it.
                            clearPending();
                            currentSlot = slot;
                            rebuildImages();
                            for (int row = 0; row < count; row++) {
                                spriteTable[row] = null;
                            }
                            spriteTable = null;
                            attributeBuffer = null;
                            frameDurations = null;
                            frameOffsets = null;
                        }
                    } catch (Exception e) {}
                }
            }
            return;
        }
        int imageIndex = commandTable[section + 53];
        // The palette from "p" is read once. dataLoaded is set only after every row is read, so a
        // failed read is retried on the next call.
        if (!dataLoaded) {
            try {
                popReader(reader);
                ByteReader paletteReader = openResource("p", 0);
                reader = paletteReader;
                int count;
                palette = new short[count = ++paletteReader.position > reader.limit && !tryPeek(reader, 1) ? -1
                        : reader.data[reader.position - 1] & 0xff][];
                for (int row = 0; row < count; row++) {
                    int length = ++reader.position > reader.limit && !tryPeek(reader, 1) ? -1 : reader.data[reader.position - 1] & 0xff;
                    palette[row] = new short[length];
                    // As with the sprite table, entry 0 of each palette row stays 0.
                    for (int k = 1; k < length; k++) {
                        palette[row][k] = (reader.position += 2) > reader.limit && !tryPeek(reader, 2) ? (short) -1
                                : (short) (reader.data[reader.position - 2] << 8 | reader.data[reader.position - 1] & 0xff);
                    }
                }
                dataLoaded = true;
            } catch (Exception e) {}
        }
        // A filled first image marks the whole section as loaded.
        if (images[imageIndex] != null) {
            return;
        }
        try {
            popReader(reader);
            reader = openResource("g" + section, 0);
            // commandTable[53 + section] up to commandTable[54 + section] is the section's image
            // range, end exclusive. tick keeps the screen updating between images.
            for (; imageIndex < commandTable[53 + (section + 1)]; imageIndex = decodeImage(imageIndex)) {
                tick(2, imageIndex);
            }
            reader = popReader(reader);
        } catch (Exception e) {}
    }

    private static void releaseSection(int section) {
        if (section >= 4) {
            clearImageRange(section - 4);
            return;
        }
        // Clears the same range that loadSection fills.
        for (int index = commandTable[section + 53]; index < commandTable[53 + (section + 1)]; index++) {
            images[index] = null;
        }
    }

    private static int decodeImage(int index) {
        try {
            blockCount = (reader.position += 2) > reader.limit && !tryPeek(reader, 2) ? -1
                    : (reader.data[reader.position - 2] & 0xff) << 8 | reader.data[reader.position - 1] & 0xff;
            blockHeight = (reader.position += 2) > reader.limit && !tryPeek(reader, 2) ? -1
                    : (reader.data[reader.position - 2] & 0xff) << 8 | reader.data[reader.position - 1] & 0xff;
            // mode 255 makes each row four times as long
            int size = ((colorMode = ++reader.position > reader.limit && !tryPeek(reader, 1) ? -1
                    : reader.data[reader.position - 1] & 0xff) == 255 ? blockCount << 2 : blockCount) * blockHeight;
            // Pixels go at the tail of tileBuffer, one byte short of its end. This leaves the
            // front for encodePng, whose output is read from offset 0 for pendingCount bytes.
            // Example: 40 by 30 is 1200 bytes at offset 5051; with mode 255 it is 4800 bytes at
            // 1451. size must stay below 6252 for the offset to be non-negative.
            int offset = 6252 - size - 1;
            readBytes(reader, tileBuffer, offset, size);
            dirty = false;
            int copySize = size;
            int copyOffset = offset;
            currentIndex = offset;
            // Keeps the untransformed pixels in bufferB so every variant below starts from the
            // same source.
            for (int k = 0; k < copySize; k++) {
                bufferB[k] = tileBuffer[k + copyOffset];
            }
            encodePng(offset);
            images[index] = createImage(tileBuffer, 0, pendingCount);
            int variantCount;
            if ((variantCount = (++reader.position > reader.limit && !tryPeek(reader, 1) ? (byte) -1
                    : reader.data[reader.position - 1]) & 0xf) > 0) {
                int[] transforms = new int[variantCount];
                for (int k = 0; k < variantCount; k++) {
                    transforms[k] = ++reader.position > reader.limit && !tryPeek(reader, 1) ? -1 : (int) reader.data[reader.position - 1];
                }
                for (int k = 0; k < variantCount; k++) {
                    int transform = transforms[k];
                    // restore the untransformed pixels before each variant
                    for (int pos = 0; pos < copyLength; pos++) {
                        tileBuffer[pos + currentIndex] = bufferB[pos];
                    }
                    switch (transform) {
                        case 6: {
                            copyRotated(false, false);
                            break;
                        }
                        case 1: {
                            copyRotated(true, false);
                            break;
                        }
                        case 3: {
                            copyRotated(false, true);
                            break;
                        }
                        case 7: {
                            copyRotated(true, true);
                            break;
                        }
                        case 4: {
                            copyMirrored(true, false);
                            break;
                        }
                        case 5: {
                            copyMirrored(false, true);
                            break;
                        }
                        case 2: {
                            copyMirrored(true, true);
                            break;
                        }
                    }
                    encodePng(currentIndex);
                    images[index + 1] = createImage(tileBuffer, 0, pendingCount);
                    frameSequence[index] = transforms[k];
                    index++;
                }
                frameSequence[index] = 15;
            }
        } catch (Exception e) {}
        // Returns the slot after the base image and its variants, even after a failed read, so the
        // loop in loadSection always moves on. Example: base 10 with two variants fills images 11
        // and 12, writes frameSequence 10 to 12 (the last one 15) and returns 13.
        return index + 1;
    }

    private static void drawSprite(int sprite, int x, int y, int anchor, int transform) {
        int width = getSpriteWidth(sprite);
        int height = getSpriteHeight(sprite);
        // Transforms 1, 3, 6 and 7 are built by copyRotated, so their stored image is transposed.
        // The base width and height must swap before anchoring.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }
        int left = x - alignOffsetX(anchor, width);
        int top = y - alignOffsetY(anchor, height);
        // Episode sprites come from sprites2 and ignore transform; their size comes from
        // episodeSlotA and episodeSlotB.
        if (sprite > 65535) {
            graphics2.drawImage(sprites2[sprite % 65536], left, top, 0);
            return;
        }
        int index = resolveFrame(sprite, transform);
        // Anchor 0 because the offsets above already applied the anchor.
        graphics2.drawImage(images[index], left, top, 0);
    }

    private static void createSprite(int index, int width, int height) {
        images[index] = Image.createImage(width, height);
    }

    private static void clearSprite(int index) {
        images[index] = null;
    }

    private static void selectGraphics(int index) {
        graphics2 = images[index].getGraphics();
    }

    private static int alignOffsetX(int anchor, int width) {
        // Bits follow the Graphics anchor constants. HCENTER (1) wins over RIGHT (8), and anything
        // else is left aligned. Width 15 centred gives offset 7.
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    private static int alignOffsetY(int anchor, int height) {
        // VCENTER (2) wins over BOTTOM (0x20); TOP and BASELINE give 0.
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0) {
            return height;
        }
        return 0;
    }

    private static void drawText(int font, String text, int x, int y, int anchor) {
        if (text == null) {
            text = "";
        }
        // Ids 3 and up are bitmap fonts, aligned here by hand and drawn without an anchor. System
        // fonts 0, 1, 2 and 16 pass the anchor to Graphics.
        if ((font & 0x7f) >= 3) {
            x -= alignOffsetX(anchor, measureText(font, text));
            y -= alignOffsetY(anchor, getFontHeight(font));
        }
        Graphics target = graphics2;
        int fontId = font & 0x7f;
        Graphics current = target;
        int cachedFont = fontId & 0x7f;
        // the font is only set again when the graphics, frame or font changed
        if (graphics != current || hoverIndex != clipX2 || selectedIndex != cachedFont) {
            // clipX2 counts frames in updateTimer, so the cached font also lapses once per frame.
            graphics = current;
            hoverIndex = clipX2;
            selectedIndex = cachedFont;
            current.setFont(getFont(cachedFont));
        }
        // The caller's color is restored after the black outline pass.
        int color = graphics2.getColor();
        graphics2.setColor(0);
        // outlined text: draw the black shadow one pixel off in each direction
        if ((font & 0x400) != 0) {
            if ((font & 0x7f) >= 3) {
                drawString(font & 0x7f, text, x - 1, y);
            } else {
                graphics2.drawString(text, x - 1, y, anchor);
            }
            if ((font & 0x7f) >= 3) {
                drawString(font & 0x7f, text, x, y - 1);
            } else {
                graphics2.drawString(text, x, y - 1, anchor);
            }
            if ((font & 0x7f) >= 3) {
                drawString(font & 0x7f, text, x + 1, y);
            } else {
                graphics2.drawString(text, x + 1, y, anchor);
            }
            if ((font & 0x7f) >= 3) {
                drawString(font & 0x7f, text, x, y + 1);
            } else {
                graphics2.drawString(text, x, y + 1, anchor);
            }
        }
        graphics2.setColor(color);
        if ((font & 0x7f) >= 3) {
            drawString(font & 0x7f, text, x, y);
            return;
        }
        graphics2.drawString(text, x, y, anchor);
    }

    private static int measureText(int font, String text) {
        if ((font & 0x7f) >= 3) {
            String chars = text;
            int fontId = font & 0x7f;
            int width = 0;
            for (int k = 0; k < chars.length(); k++) {
                int glyph = glyphIndex(fontId, chars.charAt(k));
                // activeFlags[fontId - 3] is the base of that font's width table; each width sits
                // one past base plus glyph.
                width += activeFlags[1 + (activeFlags[0 + (fontId - 3)] + glyph)];
            }
            return width;
        }
        return getFont(font).stringWidth(text);
    }

    private static Font getFont(int font) {
        switch (font & 0x7f) {
            case 0: {
                return smallFont;
            }
            case 1: {
                return fontMedium;
            }
            case 2: {
                return fontLarge;
            }
            case 16: {
                return smallFont2;
            }
            default: {
                return null;
            }
        }
    }

    private static int getFontHeight(int font) {
        int fontId;
        if ((fontId = font & 0x7f) >= 3) {
            // Heights start at index 4. Font ids 3 to 6 use base entries 0 to 3 and heights 4 to
            // 7.
            return activeFlags[4 + (fontId - 3)];
        }
        switch (fontId) {
            case 0: {
                return smallFont.getHeight();
            }
            case 1: {
                return fontMedium.getHeight();
            }
            case 2: {
                return fontLarge.getHeight();
            }
            case 16: {
                return smallFont2.getHeight();
            }
            default: {
                return -1;
            }
        }
    }

    private static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        graphics2.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            // XOR swap so that x1 <= x2.
            x1 = (x2 ^ x1);
            x2 ^= x1;
            x1 ^= x2;
        }
        // x2 is exclusive; equal ends fill nothing.
        graphics2.fillRect(x1, y, x2 - x1, 1);
    }

    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // sort the corners by y
        if (y2 < y1) {
            int tmpY = y2;
            y2 = y1;
            y1 = tmpY;
            int tmpX = x2;
            x2 = x1;
            x1 = tmpX;
        }
        if (y3 < y2) {
            int tmpY = y3;
            y3 = y2;
            y2 = tmpY;
            int tmpX = x3;
            x3 = x2;
            x2 = tmpX;
        }
        if (y2 < y1) {
            int tmpY = y2;
            y2 = y1;
            y1 = tmpY;
            int tmpX = x2;
            x2 = x1;
            x1 = tmpX;
        }
        // Culls only vertically: skips when the sorted triangle lies fully above or below the clip
        // set by setClipRect.
        if (y3 < clipY || y1 >= clipY + clipHeight) {
            return;
        }
        int topHeight = y2 - y1;
        int fullHeight = y3 - y1;
        int bottomHeight = y3 - y2;
        int stepTop = 0;
        int stepFull = 0;
        int stepBottom = 0;
        // edge slopes in 8-bit fixed point
        if (topHeight != 0) {
            // The subtraction binds before the shift. Example: x from 0 to 10 over 4 rows gives
            // step 640, so the rows start at 0, 2, 5 and 7. A zero height keeps its step at 0 and
            // its loop runs no rows.
            stepTop = (x2 - x1 << 8) / topHeight;
        }
        if (fullHeight != 0) {
            stepFull = (x3 - x1 << 8) / fullHeight;
        }
        if (bottomHeight != 0) {
            stepBottom = (x3 - x2 << 8) / bottomHeight;
        }
        int offsetTop = 0;
        int offsetFull = 0;
        // Rows y1 to y2 - 1 pair the short top edge with the long edge; row y3 itself is never
        // filled.
        for (int row = y1; row < y2; ++row) {
            drawHLine(x1 + (offsetTop >> 8), row, x1 + (offsetFull >> 8));
            offsetTop += stepTop;
            offsetFull += stepFull;
        }
        int offsetBottom = 0;
        for (int row = y2; row < y3; ++row) {
            // offsetFull keeps running from the top half, so the long edge from x1 to x3 stays
            // continuous.
            drawHLine(x2 + (offsetBottom >> 8), row, x1 + (offsetFull >> 8));
            offsetBottom += stepBottom;
            offsetFull += stepFull;
        }
    }

    private static void drawTriangleOutline(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        graphics2.drawLine(x1, y1, x2, y2);
        graphics2.drawLine(x2, y2, x3, y3);
        graphics2.drawLine(x3, y3, x1, y1);
    }

    private static void drawThickLine(final int x1, final int y1, final int x2, final int y2) {
        for (int dx = 0; dx <= 1; ++dx) {
            for (int dy = 0; dy <= 1; ++dy) {
                // Four copies shifted by 0 or 1 pixel right and down give a 2 by 2 pen.
                graphics2.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
            }
        }
    }

    private static void resetTimer() {
        clipX2 = 0;
        animTick2 = 0;
        frameDelta = 0;
        accumulatedTime = 0;
        dirty2 = false;
        // clock and timer are both measured relative to cursorX2.
        clock = (int) System.currentTimeMillis() - cursorX2;
        for (int k = 0; k < 4; ++k) {
            // History of the last four raw times used by updateTimer.
            channelIndexes[k] = 0;
        }
        blinkOn = true;
        keyState = 0;
    }

    private static void updateTimer() {
        ++clipX2;
        cursorY2 = clock;
        int elapsed = (timer = (int) System.currentTimeMillis() - cursorX2) - cursorY2;
        // keep the last four frame times
        for (int k = 0; k < 3; k++) {
            channelIndexes[k] = channelIndexes[k + 1];
        }
        channelIndexes[3] = timer;
        // animTick2 counts the samples kept, capped at four.
        if (animTick2 < 4) {
            ++animTick2;
        }
        if (animTick2 > 1) {
            // With four samples this is the mean interval, (newest - oldest) / 3; times 100, 150,
            // 210 and 260 give 53. With fewer samples the oldest kept one is used.
            cursorCol3 = (timer - channelIndexes[4 - animTick2]) / (animTick2 - 1);
        } else {
            cursorCol3 = 0;
        }
        // advance the clock by the average step and pull it a quarter toward real time
        frameDelta = clock;
        // Java evaluates the += first, so the quarter pull is measured against the already
        // advanced clock. Example: clock 1000, average step 50, real time 1090 gives 1050, then
        // 1050 + (40 >> 2) = 1060, so frameDelta is 60.
        frameDelta = (clock = (clock += cursorCol3) + (timer - clock >> 2)) - frameDelta;
        // elapsed compares real time with the previous smoothed clock. A jump of more than a
        // second either way yields a fixed 10 ms step, though clock itself has still moved.
        if (elapsed < -1000 || elapsed > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (accumulating) {
            accumulatedTime += frameDelta;
        }
        // blinkOn flips once more than 300 ms of clock have passed since keyState.
        if (clock - keyState > 300) {
            blinkOn = !blinkOn;
            keyState = clock;
        }
    }

    private static void saveOptions() {
        saveRecord("ropt", flags4);
    }

    private static void tick(final int stage, final int progress) {
        final long sinceLast;
        // Runs at most once per 50 ms of wall time. A negative gap, from the system clock going
        // back, is let through.
        if ((sinceLast = System.currentTimeMillis() - frameStartTime) >= 0L && sinceLast < 50L) {
            return;
        }
        if (!active) {
            return;
        }
        updateTimer();
        // If the clock went backwards, the last update is treated as a second ago so the check
        // below paints.
        if (lastUpdateTime > clock) {
            lastUpdateTime = clock - 1000;
        }
        // During long loads this paints at least every 200 ms of clock and sets blocked.
        if (clock - lastUpdateTime > 200) {
            waitForPaint();
            lastUpdateTime = clock;
            blocked = true;
        }
        frameStartTime = System.currentTimeMillis();
    }

    public final void hideNotify() {
        wasHidden = true;
        if (paused && !gameOver && !isActive) {
            // The same computed key code is sent on hide and on show while paused, not over and
            // not isActive.
            instance.keyPressed(commandTable[28] - 204);
        }
        if (accumulating && !isActive) {
            pauseGame();
        }
        // debugMode stays true while the canvas is hidden.
        debugMode = true;
    }

    public final void showNotify() {
        resetKeys();
        needsRedraw = true;
        if (paused && !gameOver && !isActive) {
            instance.keyPressed(commandTable[28] - 204);
        }
        debugMode = false;
    }

    private static byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            // Only record 1 is read. A missing store makes openRecordStore throw, so null is
            // returned.
            data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        }
        catch (Exception e) {}
        // Closing runs in its own try so a failed close keeps the data already read.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception e) {}
        return data;
    }

    private static boolean saveRecord(final String name, final byte[] data) {
        RecordStore store = null;
        boolean saved = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(data, 0, data.length);
            final byte[] bytes = stream.toByteArray();
            // The first save adds record 1 to a fresh store, and later saves overwrite it. A null
            // data array throws and makes the result false.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            }
            else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        }
        catch (Exception e) {
            saved = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception e) {}
        return saved;
    }

    private static void deleteRecord(final String name) {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e) {}
    }

    private static ByteReader openResource(final String name, final int skip) {
        final ResourceBuffer buffer = new ResourceBuffer();
        buffer.data = new byte[4096];
        buffer.position = 0;
        buffer.limit = 0;
        buffer.stream = instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
        // Null when the resource is missing; the leading slash makes the name absolute.
        if (buffer.stream == null) {
            return null;
        }
        // skip only moves position while limit stays 0, so the first read finds position past
        // limit and goes through tryPeek.
        buffer.position += skip;
        return buffer;
    }

    private static byte[] readResource(final int resource, final int offset, final int length, final byte[] buffer) {
        final byte[] result = new byte[length];
        try {
            popReader(reader);
            reader = openResource("b" + resource, offset);
            readBytes(reader, result, 0, length);
            reader = popReader(reader);
        }
        catch (Exception e) {}
        // On failure the array is returned zero-filled at the requested length.
        return result;
    }

    private static void vibrate(final int duration) {
        // flags4 is stored as "ropt" by saveOptions; a zero in flags4[0] turns vibration off.
        if (flags4[0] != 0) {
            DeviceHost.vibrator.vibrate(duration);
        }
    }

    private static void clearStrings(final int group) {
        if (group >= 7) {
            clearSceneTiles(group - 7);
            return;
        }
        // Groups below 7 clear strings from commandTable[46 + group] up to commandTable[47 +
        // group], end exclusive. Higher groups map to scene tiles.
        for (int index = commandTable[group + 46]; index < commandTable[46 + (group + 1)]; ++index) {
            strings[index] = null;
        }
    }
}
