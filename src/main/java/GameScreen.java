import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static ByteReader reader;

    private static ByteReader currentReader;

    /**
     * CRC-32 lookup table, built lazily by updateCrc.
     */
    private static int[] colorTable;

    /**
     * Running CRC register for the chunk being written.
     */
    private static int bufferTop;

    /**
     * Write position in tileBuffer while a PNG is built.
     */
    private static int chunkLength;

    /**
     * Length of the last PNG built by encodePng.
     */
    private static int pendingCount;

    /**
     * True when the current tile is RGBA at 4 bytes per pixel; set by encodePng.
     */
    private static boolean loaded;

    private static byte[] ihdrType = "IHDR".getBytes();

    private static byte[] plteType = "PLTE".getBytes();

    private static byte[] chunkTagTrns = "tRNS".getBytes();

    private static byte[] iendChunk = "IEND".getBytes();

    private static byte[] idatTag = "IDAT".getBytes();

    private static short[][] palette;

    private static boolean dataLoaded = false;

    /**
     * Staging area for one chunk's data. Its 4096 bytes bound the stored-block sizes in encodePng.
     */
    private static byte[] inflateBuffer = new byte[4096];

    /**
     * Holds source pixels and the generated PNG at the same time.
     */
    private static byte[] tileBuffer = new byte[6252];

    /**
     * 255 selects RGBA output; any other value indexes palette.
     */
    private static int colorMode;

    /**
     * True when the last copy was transposed by copyRotated.
     */
    private static boolean dirty;

    private static int fontHeight2;

    private static int blockHeight;

    private static byte[] bufferB = new byte[6252];

    private static int currentIndex;

    private static Image[] sprites2 = new Image[292];

    private static Image[] images = new Image[32];

    private static int[] frameSequence = new int[30];

    private static int copyLength;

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

    private static boolean enabled;

    private static long frameStartTime;

    private static boolean dirty3;

    private static int hoverOffset;

    private static int touchX;

    private static int touchY;

    private static int lastPointerX;

    private static int dragState;

    private static String[] strings = new String[334];

    private static boolean initialized = false;

    private static int[] cooldowns = new int[20];

    private static boolean[] booleanTable = new boolean[304];

    private static boolean[] flags2 = new boolean[20];

    private static int animationTick = 0;

    private static boolean refreshPending;

    private static Graphics graphics2;

    private static Graphics backGraphics;

    private static boolean started = false;

    private static boolean stopped;

    private static ByteArrayOutputStream byteBuffer;

    private static DataOutputStream dataOut;

    private static boolean canExit;

    private static boolean accumulating;

    private static boolean inputLocked;

    public static boolean debugMode;

    private static boolean needsRedraw;

    private static boolean holding = false;

    private static DeviceHost controller;

    public static Thread gameThread;

    private static GameScreen instance;

    private static int eventCode;

    private static Object inputLock = new Object();

    private static boolean drawnFrame;

    private static boolean autoSave;

    private static boolean paused;

    private static boolean gameOver;

    private static boolean leftToRight;

    private static boolean hasSelection;

    private static int currentState;

    private static String pendingText;

    private static int[] keyBuffer = new int[5];

    private static int[] scrollHistory = new int[5];

    private static int[] childIds = new int[10];

    private static int focusSlot;

    private static int scrollPos;

    private static int childCount;

    private static int boxLeft;

    private static int boxTop;

    private static int lastPage;

    private static int mode;

    private static int menuBottom;

    private static int count;

    private static String messageText;

    private static boolean clipped;

    private static int nodeCount;

    private static int mode2;

    private static boolean canUpdate;

    private static int[] rootSlots;

    private static Sprite[] sprites;

    private static int lastKey;

    private static int[] cardIds;

    private static int nextNodeId;

    private static int[] freeNodeStack;

    private static int boardLeft;

    private static int boardTop;

    private static int currentMode;

    private static int bonusValue;

    private static int dragStartY;

    private static int anchorX;

    private static int anchorY;

    private static int focusNode;

    private static int lastNode;

    private static int actionCount;

    private static int depth;

    private static int dragDeltaY2;

    private static int activeSprite;

    private static int focusMode;

    private static int animStep;

    private static Actor[] actions;

    private static int actionCount2;

    private static int actorBase;

    private static int boundsMinX;

    private static int animTick;

    private static int boundsMaxX;

    private static int boundsMaxY;

    private static int activeMode;

    private static int pageIndex;

    private static int savedScene;

    private static boolean buttonPressed;

    private static int lastSelection;

    private static String cachedText;

    private static short[] glyphRuns = new short[1320];

    private static short[] glyphWidths = new short[220];

    private static int runCount;

    private static int itemCount;

    private static int lineCount;

    private static int viewHeight;

    private static int totalHeight;

    private static int startY;

    private static int viewX;

    private static int highlightLine;

    private static int linesPerPage;

    private static int pageCount;

    private static int maxPage;

    private static int viewWidth;

    private static int lineMaxWidth;

    private static int viewGap;

    private static String message;

    private static boolean isTutorial;

    private static int boxLeft2;

    private static int boxTop2;

    private static int boxWidth;

    private static int boxHeight;

    private static int anchorX2;

    private static int anchorY2;

    private static int contentWidth;

    private static int cursorCol;

    private static int cursorRow;

    private static boolean cursorVisible;

    private static Level[] episodes;

    private static String[] episodeKeys;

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

    private static int[] animFrames2;

    private static int[] animTimers;

    private static int trailLength;

    private static int spawnCount;

    private static int maxSpawn;

    private static int totalSpawn;

    private static Random random;

    private static int[] animStates;

    private static int[] cosTable;

    private static int[] counters;

    private static int[] sinTable;

    private static int episodeSave;

    private static int savedTick;

    private static boolean dialogOpen;

    private static int slotCount;

    private static int slotIndex;

    private static boolean canScrollBack;

    private static int scrollHandle;

    private static int backHandle;

    private static int pendingAction;

    private static int menuHandle;

    private static int selectedLabel;

    private static String currentText;

    private static boolean fadeIn;

    private static boolean canScrollForward;

    private static boolean lastResult;

    private static boolean downBlocked;

    private static int pendingArg;

    private static boolean isReady;

    private static boolean keyDownHeld;

    private static int mode3;

    private static int bottomLimit;

    private static int dragLimit;

    private static int scrollTicks;

    private static int lastPosY;

    private static int lastPosX;

    private static int touchStartX;

    private static int touchStartY;

    private static int holdTicks;

    private static boolean fireHeld;

    private static int overlayHandle;

    private static int[] segmentIndex;

    private static int[] segmentData;

    private static int segmentIndexCount;

    private static int segmentDataCount;

    private static int lastSpriteId;

    private static int lastSpriteX;

    private static int lastSpriteY;

    private static int[] spriteX;

    private static int[] spriteY;

    private static int[] spriteFlags;

    private static int[] spriteLinks;

    private static int[] spriteParents;

    private static int[] spriteDepths;

    private static int[] velocityX;

    private static int[] velocityY;

    private static boolean[] spriteActive;

    private static boolean[] flags3;

    private static boolean moveLocked;

    private static boolean dialogDone;

    private static boolean waitingInput;

    private static int cursorX;

    private static int cursorY;

    private static int savedPointer;

    private static int cameraX;

    private static int cameraY;

    private static boolean wasPaused;

    private static int difficulty;

    private static boolean dragging;

    private static int rowCount;

    private static boolean sceneLoaded;

    private static int lastUpdateTime;

    private static int stepTimer;

    private static boolean blocked;

    private static byte align;

    private static boolean wasHidden;

    private static int backgroundId;

    private static int foregroundId;

    private static int scrollOffsetX;

    private static int scrollOffsetY;

    private static int centerX;

    private static int centerY;

    private static int anchorX3;

    private static int anchorY3;

    private static int[] frameData;

    private static int frameDataCount;

    private static int scrollPos2;

    private static String[] hintLabels;

    private static int boxWidth2;

    private static int boxHeight2;

    private static int boxX;

    private static int boxY;

    private static int[] scriptData;

    private static int scriptPos;

    private static int choiceOffset;

    private static int state;

    private static int timeout;

    private static boolean autoAdvance;

    private static int[] messageSlots;

    private static int[] speakerSlots;

    private static int speaker;

    private static boolean speakerIsPlayer;

    private static boolean pendingDialog;

    private static int header;

    private static boolean hasTimer;

    private static boolean timerLeft;

    private static int textStart;

    private static int textEnd;

    private static int[] choiceTargets;

    private static int animStep2;

    private static int choiceIndex;

    private static int focusIndex;

    private static int holdStartX;

    private static int holdStartY;

    private static boolean isLoaded;

    private static boolean isBusy;

    private static int cfgLevel;

    private static int cfgSound;

    private static int cfgVibration;

    private static int ammo;

    private static int cfgLives;

    private static int cfgSpeed;

    private static int cfgScore;

    private static int cfgTime;

    private static int cfgStage;

    private static int[] entryTable;

    private static int entryCount;

    private static int[] tileIds;

    private static int[] enemyData;

    private static int enemyCount;

    private static int current;

    private static int nextIndex;

    private static int finishLevel;

    private static int bonusLevel;

    private static int fallbackIndex;

    private static int homeCell;

    private static boolean hasFocus;

    private static int[] animFrames;

    private static int animCount;

    private static int[] frameIds;

    private static int frameCount;

    private static int[] hooks;

    private static int hookCount;

    private static int[] musicIds;

    private static int musicCount;

    private static int[] paletteIds;

    private static int paletteCount;

    private static int pendingScene;

    private static int blockedTicks;

    private static int pickX;

    private static int pickY;

    private static int clickX;

    private static int clickY;

    private static int clickId;

    private static int clickTicks;

    private static boolean rotating;

    private static boolean armed;

    private static int[] orientations;

    private static boolean hasTextSlots;

    private static boolean arrived;

    private static boolean hasTopLabel;

    private static boolean hasBottomLabel;

    private static int labelCount;

    private static boolean isCompact;

    private static int labelStart;

    private static int idleTicks;

    private static int cursorLeft;

    private static int cameraX2;

    private static int cameraY2;

    private static int velocityX2;

    private static int posX;

    private static int posY;

    private static boolean needsRebuild;

    private static int lockTimer;

    private static int subState;

    private static int menuOffsetX;

    private static int menuOffsetY;

    private static int menuWidth;

    private static int firstVisible;

    private static int menuY;

    private static int menuStepX;

    private static int menuStepY;

    private static boolean isAnimating;

    private static int animTarget;

    private static int lastSelection2;

    private static int pairFirst;

    private static int pairSecond;

    private static int pairSelected;

    private static int fontHeight;

    private static int cachedTop;

    private static boolean choiceActive;

    private static boolean choiceDone;

    private static boolean actionPending;

    private static boolean hasPreview;

    private static boolean hasHint;

    private static boolean hasPlayed;

    private static int actionDelay;

    private static int cardDrawX;

    private static int cardDrawY;

    private static int pendingAction2;

    private static boolean isFaceUp;

    private static String[] labels;

    private static String[] bodyLines;

    private static int scrollPixel;

    private static int scrollRange;

    private static int scrollEnabled;

    private static int scrollStart;

    private static int listTotalSize;

    private static int listViewSize;

    private static boolean drawBackdrop;

    private static boolean closingMenu;

    private static boolean bonusReady;

    private static boolean keepOpen;

    private static int dragDx;

    private static int dragDy;

    private static int dragTimer;

    private static int hudX;

    private static int hudY;

    private static int[] bgIndices;

    private static int[] rectX;

    private static int[] rectY;

    private static int[] rectWidth;

    private static int[] rectHeight;

    private static int[] rectKeys;

    private static int[] rectFlags;

    private static int commandIndex;

    private static int currentValue;

    private static int cursorCol2;

    private static int targetRow;

    private static int offsetX;

    private static int originRow;

    private static int maxProgress;

    private static int dpadIndex;

    private static boolean puzzleDragging;

    private static boolean busy;

    private static boolean branchFlag;

    private static int repeatTimer;

    private static int maxTicks;

    private static boolean frameReady;

    private static boolean firstFrame;

    private static boolean moved;

    private static int dialogueCount;

    private static int hintRow;

    private static int[] geometry;

    private static int[] kinds;

    private static int[] order;

    private static int[] positions;

    private static int[] objectItems;

    private static int flag;

    private static int puzzleTarget;

    private static int puzzleOriginX;

    private static int puzzleMode;

    private static int puzzleHeaderLen;

    private static int expand;

    private static int puzzleBodyStart;

    private static int puzzleBranchCount;

    private static int puzzleTableStart;

    private static int count2;

    private static int puzzleSelected;

    private static int puzzleSpan;

    private static int puzzleLeft;

    private static int puzzleTop;

    private static int originX;

    private static int puzzleDragX;

    private static int puzzleDragY;

    private static int puzzleSnap;

    private static int evidenceCursor;

    private static int evidenceScroll;

    private static int evidenceLimit;

    private static int evidenceChoice;

    private static boolean changed;

    private static int evidenceCount;

    private static int objectCursor;

    private static int focus;

    private static int objectScroll;

    private static boolean compact;

    private static int objectX;

    private static int objectY;

    private static int cooldown;

    private static int objectIndex;

    private static int[] sceneData;

    private static String[] choiceLabels;

    private static int cellLength;

    private static int[] preloadIds;

    private static String[] itemNames;

    private static int currentScene;

    private static int maxState;

    private static boolean suspended;

    private static int episodeId;

    private static int lastEpisodeNo;

    private static int[] branchData;

    private static int sceneDataId;

    private static int touchedId;

    private static int branchMode;

    private static boolean scanning;

    private static boolean scriptEnded;

    private static int branchX;

    private static int[] scriptBuffer;

    private static int branchY;

    private static int branchW;

    private static int branchH;

    private static int branchMarker;

    private static int branchSlot;

    private static int branchOptionStart;

    private static int branchCount;

    private static int branchPartStart;

    private static int branchPartCount;

    private static int blinkCounter;

    private static int branchHover;

    private static int branchPressed;

    private static boolean branchVisible;

    private static int scriptPosition;

    private static int scriptTarget;

    private static int[] frameTable;

    private static boolean scriptRunning;

    private static int scriptTrigger;

    private static int scriptStartIndex;

    private static int frameTableSize;

    private static int frameDataSize;

    private static int[] frameData2;

    private static int[] tiltTable;

    private static int lineHeight;

    private static int scriptLength;

    private static boolean ensureAvailable(ByteReader reader, int length) {
        reader.fill(length);
        return reader.pos + length <= reader.limit;
    }

    /**
     * Steps pos back by length and checks those bytes can be made readable again. pos moves
     * forward again only when the check passes, so on false it stays length bytes earlier.
     */
    private static boolean tryPeek(ByteReader reader, int length) {
        reader.pos -= length;
        reader.fill(length);
        if (reader.pos + length <= reader.limit) {
            reader.pos += length;
            return true;
        }
        return false;
    }

    /**
     * Reads a two-byte big-endian byte count followed by that many UTF-8 style bytes, the layout
     * DataOutputStream.writeUTF produces. Returns null when the count or the whole body cannot be
     * made available.
     */
    private static String readUtf(ByteReader reader) {
        String result = "";
        int length;
        if (reader.pos + 2 > reader.limit && !ensureAvailable(reader, 2)) {
            length = -1;
        } else {
            length = (reader.data[reader.pos] & 255) << 8 | reader.data[reader.pos + 1] & 255;
        }
        // This check covers the two count bytes plus the body, because pos has not yet moved past
        // the count.
        if (length < 0 || (reader.pos + (length + 2) > reader.limit && !ensureAvailable(reader, length + 2)))
            return null;
        reader.pos += 2;
        while (length > 0) {
            int b0 = reader.data[reader.pos++] & 255;
            length--;
            // A lead byte 0xxxxxxx has no continuation bytes, 110xxxxx has one, 1110xxxx two and
            // 1111xxxx three.
            int extraBytes = ((b0 & 128) != 0) ? (((b0 & 32) != 0) ? (((b0 & 16) != 0) ? 3 : 2) : 1) : 0;
            // Shift binds tighter than &, so the mask is 127 >> extraBytes: 127, 63, 31 or 15.
            // Example: bytes C3 A9 give 0xC3 & 63 = 3, then 3 << 6 | 0x29 = 0xE9.
            int codePoint = b0 & 127 >> extraBytes;
            while (extraBytes-- > 0) {
                int bx = reader.data[reader.pos++] & 255;
                length--;
                // Continuation bytes count against length too, so length tracks the remaining
                // encoded bytes, not characters.
                codePoint = codePoint << 6 | bx & 63;
            }
            // The cast to char keeps only the low 16 bits, so values above 0xFFFF do not survive.
            result = (new StringBuffer()).append(result).append((char) codePoint).toString();
        }
        return result;
    }

    /**
     * Copies up to len bytes into buf at off and returns how many were copied. The count is less
     * than len when the reader runs out.
     */
    private static int readBytes(ByteReader reader, byte[] buf, int off, int len) {
        int copied = 0;
        while (len > 0) {
            int limit = (('\u1000' < len) ? '\u1000' : len);
            if (reader.pos + limit > reader.limit)
                ensureAvailable(reader, limit);
            int available = reader.limit - reader.pos;
            if (available > len)
                available = len;
            // Nothing is buffered even after the fill request, so stop and report a short count.
            if (available <= 0)
                break;
            System.arraycopy(reader.data, reader.pos, buf, off + copied, available);
            reader.pos += available;
            copied += available;
            len -= available;
        }
        return copied;
    }

    /**
     * Returns null so callers can close and clear a field in one assignment.
     */
    private static ByteReader closeReader(ByteReader reader) {
        if (reader != null)
            reader.close();
        return null;
    }

    // CRC-32 over PNG chunk data, accumulated in bufferTop
    private static void updateCrc(byte[] data, int length) {
        // The lookup table is built on first use with the reflected CRC-32 polynomial 0xEDB88320
        // and reused after that.
        if (colorTable == null) {
            colorTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 0x1) != 0) {
                        c = 0xedb88320 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }
                colorTable[n] = c;
            }
        }
        // bufferTop is the running register; the caller presets it to -1 and inverts the result.
        // Bytes are signed, but the & 0xFF after the XOR keeps the table index in 0-255.
        for (int i = 0; i < length; i++)
            bufferTop = colorTable[(bufferTop ^ data[i]) & 0xFF] ^ bufferTop >>> 8;
    }

    /**
     * Big-endian, as PNG stores all multi-byte integers.
     */
    private static void putInt(int off, int value) {
        inflateBuffer[off] = (byte) (value >> 24);
        inflateBuffer[off + 1] = (byte) (value >>> 16);
        inflateBuffer[off + 2] = (byte) (value >>> 8);
        inflateBuffer[off + 3] = (byte) value;
    }

    /**
     * Appends at chunkLength with no bounds check, so the whole PNG must fit in tileBuffer's 6252
     * bytes.
     */
    private static void writeBytes(byte[] src, int len) {
        for (int n = 0; n < len; n++)
            tileBuffer[chunkLength++] = src[n];
    }

    private static void writeInt2(int value) {
        tileBuffer[chunkLength++] = (byte) (value >> 24);
        tileBuffer[chunkLength++] = (byte) (value >>> 16);
        tileBuffer[chunkLength++] = (byte) (value >>> 8);
        tileBuffer[chunkLength++] = (byte) value;
    }

    /**
     * Emits one PNG chunk: length, type, data from inflateBuffer, then the CRC. The CRC covers
     * type and data but not the length field, hence the two updateCrc calls.
     */
    private static void writeChunk(byte[] type, int dataLen) {
        bufferTop = -1;
        writeInt2(dataLen);
        writeBytes(type, 4);
        writeBytes(inflateBuffer, dataLen);
        updateCrc(type, 4);
        updateCrc(inflateBuffer, dataLen);
        writeInt2(bufferTop ^ 0xFFFFFFFF);
    }

    // Builds a PNG into tileBuffer using uncompressed (stored) deflate blocks with an Adler-32 trailer
    private static int encodePng(int inputOffset) {
        // Output is written to tileBuffer from index 0 while pixels are read from the same array
        // at inputOffset. The source must sit far enough ahead that the output never overwrites
        // unread pixels.
        chunkLength = 0;
        byte[] PNG_HEADER = { -119, 80, 78, 71, 13, 10, 26, 10 };
        writeBytes(PNG_HEADER, 8);
        // dirty is set by copyRotated, whose output is transposed, so width and height swap.
        int width = dirty ? blockHeight : fontHeight2;
        int height = dirty ? fontHeight2 : blockHeight;
        int i = colorMode;
        putInt(0, width);
        putInt(4, height);
        // IHDR holds bit depth 8, then colour type 6 (RGBA) for colorMode 255 or 3 (indexed)
        // otherwise. Compression, filter and interlace are all 0.
        inflateBuffer[8] = 8;
        // loaded records the RGBA case for the copy routines, which then move 4 bytes per pixel.
        if (loaded = (i == 255)) {
            inflateBuffer[9] = 6;
        } else {
            inflateBuffer[9] = 3;
        }
        inflateBuffer[10] = 0;
        inflateBuffer[11] = 0;
        inflateBuffer[12] = 0;
        writeChunk(ihdrType, 13);
        if (i != 255) {
            // Palette entries are RGB565. Each field is widened to 8 bits by repeating its top
            // bits, so 5-bit 31 becomes 248 + 7 = 255 and 6-bit 63 becomes 252 + 3 = 255. Entry 0
            // is not written here; bytes 0-2 still hold the top three bytes of width from IHDR.
            for (int j = 1; j < (palette[i]).length; j++) {
                short s = palette[i][j];
                int k = s >> 11 & 0x1F;
                inflateBuffer[j * 3] = (byte) ((k << 3) + (k >> 2));
                k = s >> 5 & 0x3F;
                inflateBuffer[j * 3 + 1] = (byte) ((k << 2) + (k >> 4));
                k = s & 0x1F;
                inflateBuffer[j * 3 + 2] = (byte) ((k << 3) + (k >> 2));
            }
            writeChunk(plteType, (palette[i]).length * 3 + 3);
            // The one tRNS byte is inflateBuffer[0], still the top byte of width from IHDR. That
            // byte is 0 for any width below 2^24, so palette index 0 is fully transparent.
            writeChunk(chunkTagTrns, 1);
        }
        // Records where the source pixels sit relative to currentIndex. The copy routines use it
        // as their bufferB read offset and tileBuffer write offset.
        copyLength = inputOffset - currentIndex;
        // zlib header 0x78 0xDA means deflate with a 32K window; 0x78DA = 30938 = 31 * 998, which
        // passes the header check. It goes out as its own IDAT chunk because decoders join all
        // IDAT data into one stream.
        inflateBuffer[0] = 120;
        inflateBuffer[1] = -38;
        writeChunk(idatTag, 2);
        // Adler-32 sums run over the uncompressed bytes, filter bytes included.
        int s1 = 1;
        int s2 = 0;
        int bytesRemaining;
        // One filter byte leads each row, so a 10 x 4 indexed tile has 44 bytes to store. A zero
        // height still produces one empty final block.
        int totalBytes = bytesRemaining = (width + 1) * height;
        int bytesRead = 0;
        while (true) {
            int chunkSize = bytesRemaining;
            // These caps keep the block header plus data within inflateBuffer's 4096 bytes.
            // Indexed: 5 + 4087 = 4092. RGBA: each counted position can emit 4 bytes, so 5 + 1015
            // * 4 = 4065.
            if (i == 255) {
                if (chunkSize > 1015)
                    chunkSize = 1015;
            } else if (chunkSize > 4087) {
                chunkSize = 4087;
            }
            bytesRemaining -= chunkSize;
            if (i == 255) {
                int outPos = 0;
                int bytesWritten = 0;
                while (bytesWritten < chunkSize) {
                    int value = 0;
                    // Position 0 of each row is the filter byte. It is written as 0 (no filter)
                    // and consumes no source byte.
                    if (bytesRead % (width + 1) != 0) {
                        int first = tileBuffer[inputOffset++];
                        int second = tileBuffer[inputOffset++];
                        int third = tileBuffer[inputOffset++];
                        int alpha = tileBuffer[inputOffset++];
                        if (alpha < 0)
                            alpha += 256;
                        if (third < 0)
                            third += 256;
                        if (second < 0)
                            second += 256;
                        if (first < 0)
                            first += 256;
                        // the first three source bytes are written in reverse order, alpha last
                        inflateBuffer[outPos + 5] = (byte) third;
                        s1 += third;
                        s2 += s1;
                        // Reducing after every byte keeps both sums below 65521, so they cannot
                        // overflow an int.
                        s1 %= 65521;
                        s2 %= 65521;
                        outPos++;
                        inflateBuffer[outPos + 5] = (byte) second;
                        s1 += second;
                        s2 += s1;
                        s1 %= 65521;
                        s2 %= 65521;
                        outPos++;
                        inflateBuffer[outPos + 5] = (byte) first;
                        s1 += first;
                        s2 += s1;
                        s1 %= 65521;
                        s2 %= 65521;
                        outPos++;
                        value = alpha;
                    }
                    bytesRead++;
                    inflateBuffer[outPos + 5] = (byte) value;
                    // Bytes are signed, so shift them into 0-255 before adding to the sums.
                    if (value < 0)
                        value += 256;
                    s1 += value;
                    s2 += s1;
                    s1 %= 65521;
                    s2 %= 65521;
                    bytesWritten++;
                    outPos++;
                }
                // For RGBA the block length is the number of bytes actually written, not the
                // number of positions counted.
                chunkSize = outPos;
            } else {
                for (int n = 0; n < chunkSize; n++) {
                    int value = 0;
                    if (bytesRead % (width + 1) != 0)
                        value = tileBuffer[inputOffset++];
                    bytesRead++;
                    inflateBuffer[n + 5] = (byte) value;
                    if (value < 0)
                        value += 256;
                    s1 += value;
                    s2 += s1;
                    s1 %= 65521;
                    s2 %= 65521;
                }
            }
            // Stored deflate block header: BFINAL is set only on the last block, then LEN
            // little-endian and NLEN as its ones' complement.
            if (bytesRemaining == 0) {
                inflateBuffer[0] = 1;
            } else {
                inflateBuffer[0] = 0;
            }
            inflateBuffer[1] = (byte) chunkSize;
            inflateBuffer[2] = (byte) (chunkSize >>> 8);
            inflateBuffer[3] = (byte) (65535 - chunkSize);
            inflateBuffer[4] = (byte) (65535 - chunkSize >>> 8);
            writeChunk(idatTag, chunkSize + 5);
            if (bytesRemaining <= 0) {
                // The big-endian s2:s1 Adler-32 trailer closes the zlib stream in its own IDAT
                // chunk before IEND.
                putInt(0, s2 << 16 | s1);
                writeChunk(idatTag, 4);
                writeChunk(iendChunk, 0);
                // pendingCount is the total PNG length in tileBuffer. The return value is the
                // first source byte not consumed.
                pendingCount = chunkLength;
                return inputOffset;
            }
        }
    }

    private static Image createImage(byte[] buf, int off, int len) {
        Image img = Image.createImage(buf, 0, len);
        return img;
    }

    /**
     * Copies a fontHeight2-wide, blockHeight-tall block from bufferB at copyLength into tileBuffer
     * at currentIndex + copyLength, mirrored as asked. Pixels are 4 bytes when loaded and 1
     * otherwise, so offsets are scaled by 4 for RGBA.
     */
    private static void copyMirrored(boolean flipH, boolean flipV) {
        // Output keeps the source orientation, so encodePng keeps width = fontHeight2.
        dirty = false;
        int horizontalStep = 1;
        int verticalStep2 = 0;
        int dstPos = currentIndex + copyLength;
        int srcPos = copyLength;
        if (flipH) {
            horizontalStep = -1;
            // Precedence makes this (fontHeight2 - 1) << 2, which starts at the last pixel of the
            // first row.
            dstPos += loaded ? fontHeight2 - 1 << 2 : fontHeight2 - 1;
            if (!flipV)
                verticalStep2 = fontHeight2 << 1;
        }
        if (flipV) {
            // Start at the first pixel of the last row.
            dstPos += loaded ? fontHeight2 * (blockHeight - 1) << 2 : fontHeight2 * (blockHeight - 1);
            // Walking forwards leaves dstPos at the start of the next row, and subtracting two
            // widths moves to the previous row. With both flips the plain backward walk already
            // reverses the rows, so no extra step is needed.
            if (!flipH)
                verticalStep2 = -fontHeight2 << 1;
        }
        for (int y = 0; y < blockHeight; y++) {
            for (int x = 0; x < fontHeight2; x++) {
                tileBuffer[dstPos] = bufferB[srcPos];
                if (loaded) {
                    tileBuffer[dstPos + 1] = bufferB[srcPos + 1];
                    tileBuffer[dstPos + 2] = bufferB[srcPos + 2];
                    tileBuffer[dstPos + 3] = bufferB[srcPos + 3];
                    dstPos += horizontalStep << 2;
                    srcPos += 4;
                } else {
                    dstPos += horizontalStep;
                    srcPos++;
                }
            }
            // verticalStep2 is counted in pixels and scaled to bytes here for RGBA.
            dstPos += loaded ? verticalStep2 << 2 : verticalStep2;
        }
    }

    // Copies the source block transposed (rotated), so width and height swap in the output
    private static void copyRotated(boolean flipH, boolean flipV) {
        // Output is transposed, blockHeight wide and fontHeight2 tall; encodePng reads dirty to
        // swap its dimensions.
        dirty = true;
        // The step to the next source column moves one output row down. After a source row,
        // dstStep2 returns to the top of the next output column. Example with fontHeight2 2 and
        // blockHeight 3: row 0 goes to 0 and 3, dstPos reaches 6, and 6 - 6 + 1 = 1 starts row 1.
        int dstStep1 = blockHeight;
        int dstStep2 = -blockHeight * fontHeight2 + 1;
        int dstPos = currentIndex + copyLength;
        int srcPos = copyLength;
        // The flips pick the starting corner and the walk direction. flipH fills columns right to
        // left, flipV fills each column bottom to top, and both together start at the last pixel
        // and walk backwards.
        if (flipH && flipV) {
            dstStep1 = -blockHeight;
            dstStep2 = blockHeight * fontHeight2 - 1;
            dstPos += loaded ? fontHeight2 * blockHeight - 1 << 2 : fontHeight2 * blockHeight - 1;
        } else if (flipH) {
            dstStep2 = -blockHeight * fontHeight2 - 1;
            dstPos += loaded ? blockHeight - 1 << 2 : blockHeight - 1;
        } else if (flipV) {
            dstStep2 = blockHeight * fontHeight2 + 1;
            dstStep1 = -blockHeight;
            dstPos += loaded ? blockHeight * (fontHeight2 - 1) << 2 : blockHeight * (fontHeight2 - 1);
        }
        for (int y = 0; y < blockHeight; y++) {
            for (int x = 0; x < fontHeight2; x++) {
                tileBuffer[dstPos] = bufferB[srcPos];
                if (loaded) {
                    tileBuffer[dstPos + 1] = bufferB[srcPos + 1];
                    tileBuffer[dstPos + 2] = bufferB[srcPos + 2];
                    tileBuffer[dstPos + 3] = bufferB[srcPos + 3];
                    dstPos += dstStep1 << 2;
                    srcPos += 4;
                } else {
                    dstPos += dstStep1;
                    srcPos++;
                }
            }
            // Scaled to bytes for RGBA, like the per-pixel step.
            dstPos += loaded ? dstStep2 << 2 : dstStep2;
        }
    }
}
