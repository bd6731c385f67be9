import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    private static Buffer reader;

    private static Buffer currentReader;

    /**
     * CRC-32 lookup table, built lazily by updateCrc.
     */
    private static int[] crcTable;

    /**
     * Running CRC register for the chunk being written.
     */
    private static int crc;

    /**
     * Write position in tileBuffer while a PNG is built.
     */
    private static int pngWritePos;

    /**
     * Length of the last PNG built by encodePng.
     */
    private static int pngLength;

    /**
     * True when the current tile is RGBA at 4 bytes per pixel; set by encodePng.
     */
    private static boolean rgbaPixels;

    private static byte[] ihdrType = "IHDR".getBytes();

    private static byte[] plteType = "PLTE".getBytes();

    private static byte[] chunkTagTrns = "tRNS".getBytes();

    private static byte[] iendChunk = "IEND".getBytes();

    private static byte[] idatTag = "IDAT".getBytes();

    private static short[][] palette;

    private static boolean paletteLoaded = false;

    /**
     * Staging area for one chunk's data. Its 4096 bytes bound the stored-block sizes in encodePng.
     */
    private static byte[] chunkData = new byte[4096];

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
    private static boolean transposed;

    private static int blockWidth;

    private static int blockHeight;

    private static byte[] sourcePixels = new byte[6252];

    private static int pixelStart;

    private static Image[] packImages = new Image[292];

    private static Image[] images = new Image[32];

    private static int[] variantTransforms = new int[30];

    private static int pixelOffset;

    private static Font systemFont0 = Font.getFont(64, 1, 16);

    private static Font systemFont1 = Font.getFont(64, 1, 16);

    private static Font systemFont2 = Font.getFont(64, 1, 16);

    private static Font systemFont16 = Font.getFont(0, 0, 8);

    private static int cachedFontId = -1;

    private static int cachedFontFrame = -1;

    private static Graphics cachedFontGraphics = null;

    private static int clipX;

    private static int clipY;

    private static int clipWidth;

    private static int clipHeight;

    private static int frameNumber;

    private static int clock;

    private static int playTime;

    private static int frameDelta;

    private static boolean blinkOn;

    private static int lastBlinkTime;

    private static boolean unusedTimerFlag;

    private static int rawTime;

    private static int previousClock;

    private static int timeSampleCount;

    private static int averageFrameTime;

    private static int startTime;

    private static int[] recentTimes = new int[4];

    private static byte[] options;

    private static byte[] fontTable;

    private static short[] shortTable;

    private static int[] intTable;

    private static boolean active;

    private static boolean enabled;

    private static long lastTickTime;

    private static boolean showLoadingLabel;

    private static int loadingDots;

    private static int touchX;

    private static int touchY;

    private static int pressX;

    private static int pressY;

    private static String[] strings = new String[334];

    private static boolean pointerEventSeen = false;

    private static int[] keyQueue = new int[20];

    private static boolean[] keyStates = new boolean[304];

    private static boolean[] keyQueuePressed = new boolean[20];

    private static int keyQueueLength = 0;

    private static boolean keyEventArrived;

    private static Graphics currentGraphics;

    private static Graphics screenGraphics;

    private static boolean repaintRequested = false;

    private static boolean paintDone;

    private static ByteArrayOutputStream byteBuffer;

    private static DataOutputStream dataOut;

    private static boolean gameInProgress;

    private static boolean playing;

    private static boolean paintingOverlay;

    public static boolean canvasHidden;

    private static boolean needsRedraw;

    private static boolean switchingScreens = false;

    private static S controller;

    public static Thread gameThread;

    private static GameScreen instance;

    private static int lastKeyTime;

    private static Object inputLock = new Object();

    private static boolean idleAllowed;

    private static boolean leaveMenu;

    private static boolean waitingForStart;

    private static boolean confirmActive;

    private static boolean introKeySent;

    private static boolean menuBuilt;

    private static int commandToConfirm;

    private static String pendingText;

    private static int[] screenStack = new int[5];

    private static int[] scrollHistory = new int[5];

    private static int[] childIds = new int[10];

    private static int screenStackTop;

    private static int scrollPos;

    private static int screenChildCount;

    private static int screenKind;

    private static int screenTitleId;

    private static int firstVisibleRow;

    private static int pendingScreen;

    private static int resumeScreen;

    private static int visibleRows;

    private static String messageText;

    private static boolean clipped;

    private static int lastElapsed;

    private static int inputMode;

    private static boolean canUpdate;

    private static int[] slotById;

    private static Sprite[] sprites;

    private static int liveNodeCount;

    private static int[] eventArgs;

    private static int nextNodeId;

    private static int[] freeNodeStack;

    private static int freeNodeCount;

    private static int pendingStepTime;

    private static int currentMode;

    private static int dragStartX;

    private static int dragStartY;

    private static int anchorX;

    private static int anchorY;

    private static int focusNode;

    private static int dragNodeX;

    private static int dragNodeY;

    private static int pointerSpeedX;

    private static int pointerSpeedY;

    private static int activeSprite;

    private static int focusMode;

    private static int foundSprite;

    private static KeyAction[] actions;

    private static int queuedActionCount;

    private static int defaultSprite;

    private static int boundsMinX;

    private static int boundsMinY;

    private static int boundsMaxX;

    private static int boundsMaxY;

    private static int activeMode;

    private static int modeBeforeConfirm;

    private static int savedActiveMode;

    private static boolean textDragging;

    private static int dragStartRow;

    private static String cachedText;

    private static short[] glyphRuns = new short[1320];

    private static short[] lineTops = new short[220];

    private static int runCount;

    private static int scrollRowCount;

    private static int lineCount;

    private static int viewHeight;

    private static int totalHeight;

    private static int lastLayoutX;

    private static int viewX;

    private static int highlightLine;

    private static int linesPerPage;

    private static int pageCount;

    private static int maxScrollRow;

    private static int layoutFont;

    private static int lineMaxWidth;

    private static int layoutMaxHeight;

    private static String message;

    private static boolean layoutAligned;

    private static int textAreaLeft;

    private static int textAreaTop;

    private static int textAreaWidth;

    private static int textAreaHeight;

    private static int textOriginX;

    private static int textOriginY;

    private static int contentWidth;

    private static int textFont;

    private static int scrollRow;

    private static boolean layoutReady;

    private static Level[] episodes;

    private static String[] episodeKeys;

    private static Buffer activeBuffer;

    private static boolean dataReady;

    private static int[] packImageWidths;

    private static int[] packImageHeights;

    private static short[][] packPalettes;

    private static int[] packImageIds;

    private static int[] packColorModes;

    private static int[] packDataOffsets;

    private static int packImageCount;

    private static int packSlot;

    private static int[] intSectionOffsets;

    private static int[] intSectionLengths;

    private static int previousClipX;

    private static int previousClipY;

    private static int previousClipWidth;

    private static int previousClipHeight;

    private static Random random;

    private static int[] sineTable;

    private static int[] cosTable;

    private static int[] characterTable;

    private static int[] progressTable;

    private static int selectedEpisode;

    private static int pendingEpisode;

    private static boolean dialogOpen;

    private static int slotCount;

    private static int slotIndex;

    private static boolean mainMenuShown;

    private static int scrollHandle;

    private static int backHandle;

    private static int pendingAction;

    private static int menuHandle;

    private static int dialogLabelId;

    private static String currentText;

    private static boolean fadeIn;

    private static boolean canScrollForward;

    private static boolean menuOpening;

    private static boolean menuClosing;

    private static int animPhase;

    private static boolean screenChanged;

    private static boolean actionDeferred;

    private static int deferredCommand;

    private static int deferredAction;

    private static int checkLabelWidth;

    private static int scrollTicks;

    private static int menuTime;

    private static int secondaryListY;

    private static int primaryListY;

    private static int secondarySelection;

    private static int primarySelection;

    private static boolean choiceDialog;

    private static int overlayHandle;

    private static int[] segmentIndex;

    private static int[] segmentData;

    private static int segmentIndexCount;

    private static int segmentDataCount;

    private static int lastSpriteId;

    private static int lastSpriteX;

    private static int lastSpriteY;

    private static int[] dragAreaX;

    private static int[] dragAreaY;

    private static int[] dragAreaWidths;

    private static int[] dragAreaHeights;

    private static int[] inertiaX;

    private static int[] inertiaY;

    private static int[] velocityX;

    private static int[] velocityY;

    private static boolean[] dragAreaReady;

    private static boolean[] dragAreaGrabbed;

    private static boolean episodeFinished;

    private static boolean touchConsumed;

    private static boolean touchWasDown;

    private static int lastTouchX;

    private static int lastTouchY;

    private static int pressTime;

    private static int gameCursorX;

    private static int gameCursorY;

    private static boolean keyHandled;

    private static int keyHoldTime;

    private static boolean directionHeld;

    private static int sceneType;

    private static boolean sceneLoaded;

    private static int lastUpdateTime;

    private static int loadingDotStep;

    private static boolean blocked;

    private static byte startupStage;

    private static boolean wasHidden;

    private static int backgroundId;

    private static int backdropColor;

    private static int scrollOffsetX;

    private static int scrollOffsetY;

    private static int centerX;

    private static int centerY;

    private static int sceneWidth;

    private static int sceneHeight;

    private static int[] shapePlacements;

    private static int shapePlacementCount;

    private static int dialogScroll;

    private static String[] dialogLines;

    private static int dialogBoxWidth;

    private static int dialogBoxHeight;

    private static int boxX;

    private static int boxY;

    private static int[] scriptData;

    private static int scriptPos;

    private static int choiceOffset;

    private static int state;

    private static int timeout;

    private static boolean autoAdvance;

    private static int[] portraitSlots;

    private static int[] speakerSlots;

    private static int speaker;

    private static boolean speakerIsPlayer;

    private static boolean advanceRequested;

    private static int dialogStart;

    private static boolean portraitPanelShown;

    private static boolean portraitPanelLeft;

    private static int textStart;

    private static int textEnd;

    private static int[] particles;

    private static int viewMode;

    private static int scriptElapsed;

    private static int pressTimer;

    private static int holdStartX;

    private static int holdStartY;

    private static boolean isLoaded;

    private static boolean sceneIdle;

    private static int pendingEnable;

    private static int pendingGoal;

    private static int pendingTask;

    private static int pendingSceneChange;

    private static int pendingNotice;

    private static int unusedSaveValue;

    private static int pendingSwitchSlot;

    private static int pendingSwitchValue;

    private static int pendingDisable;

    private static int[] entryTable;

    private static int entryCount;

    private static int[] scriptCode;

    private static int[] scriptLabels;

    private static int scriptLabelCount;

    private static int currentScript;

    private static int queuedScript;

    private static int idleScript;

    private static int defaultScript;

    private static int fallbackIndex;

    private static int repeatScript;

    private static boolean portraitResetPending;

    private static int[] combinations;

    private static int combinationCount;

    private static int[] linkRecords;

    private static int linkCount;

    private static int[] hooks;

    private static int hookCount;

    private static int[] moveRecords;

    private static int moveCount;

    private static int[] pathRecords;

    private static int pathCount;

    private static int closeUpEntry;

    private static int closeUpImage;

    private static int closeUpState;

    private static int closeUpX;

    private static int closeUpY;

    private static int usedItem;

    private static int usedItemX;

    private static int usedItemY;

    private static boolean cursorShown;

    private static boolean selectPending;

    private static int[] endScriptCode;

    private static boolean hasEndScript;

    private static boolean endScriptDue;

    private static boolean hasTopLabel;

    private static boolean endScriptRunning;

    private static int endScriptTrigger;

    private static boolean isCompact;

    private static int inputDelay;

    private static int missCount;

    private static int hintIdleTime;

    private static int pulseTime;

    private static int pulsePhase;

    private static int pulseRadius;

    private static int pulseX;

    private static int pulseY;

    private static boolean reopenCardList;

    private static int lockTimer;

    private static int subState;

    private static int barScroll;

    private static int barSlide;

    private static int barItemCount;

    private static int visibleSlots;

    private static int selectedItem;

    private static int barViewWidth;

    private static int barContentWidth;

    private static boolean isAnimating;

    private static int animTarget;

    private static int pairHintStep;

    private static int pairFirst;

    private static int pairSecond;

    private static int pairHintTimer;

    private static int bottomBarHeight;

    private static int focusedSlot;

    private static boolean choiceActive;

    private static boolean slotFocused;

    private static boolean actionPending;

    private static boolean hasPreview;

    private static boolean hasHint;

    private static boolean goalButtonBlinks;

    private static int blinkTime;

    private static int cardDrawX;

    private static int cardDrawY;

    private static int infoCardItem;

    private static boolean isFaceUp;

    private static String[] titleLines;

    private static String[] bodyLines;

    private static int scrollPixel;

    private static int scrollRange;

    private static int scrollEnabled;

    private static int scrollStart;

    private static int listTotalSize;

    private static int listViewSize;

    private static boolean cardButtonShown;

    private static boolean cardListEnabled;

    private static boolean keyCursorActive;

    private static boolean keyNavigation;

    private static int dragDx;

    private static int dragDy;

    private static int dragTimer;

    private static int listPanelWidth;

    private static int listPanelHeight;

    private static int[] inventoryTable;

    private static int[] rectX;

    private static int[] rectY;

    private static int[] rectWidth;

    private static int[] rectHeight;

    private static int[] rectKeys;

    private static int[] nodeCommands;

    private static int commandIndex;

    private static int currentNode;

    private static int goalNode;

    private static int progressMax;

    private static int nodePosition;

    private static int originNode;

    private static int nodeTarget;

    private static int selectedButton;

    private static boolean buttonActivated;

    private static boolean moveEvaluated;

    private static boolean branchFlag;

    private static int repeatTimer;

    private static int maxTicks;

    private static boolean buttonsStacked;

    private static boolean nodeUnchanged;

    private static boolean cardListWasOpen;

    private static int overlayTime;

    private static int hintItem;

    private static int[] geometry;

    private static int[] kinds;

    private static int[] pieceOffsets;

    private static int[] pieceRotations;

    private static int[] trayPositions;

    private static int puzzlePhase;

    private static int puzzleTarget;

    private static int puzzleTitle;

    private static int puzzleMode;

    private static int puzzleHeaderLen;

    private static int lineColorCount;

    private static int puzzleBodyStart;

    private static int puzzleBranchCount;

    private static int puzzleTableStart;

    private static int pieceCount;

    private static int pieceSlotSize;

    private static int trayWidth;

    private static int trayScrollMin;

    private static int trayScrollMax;

    private static int trayScroll;

    private static int trayY;

    private static int pieceSlidingOut;

    private static int boardScrollStep;

    private static int dragAreasPending;

    private static int trayLeft;

    private static int trayBottom;

    private static int trayViewWidth;

    private static boolean pieceActionPending;

    private static int trayPressTimer;

    private static int trayMoved;

    private static int traySwipeY;

    private static int selectedPiece;

    private static boolean pieceKeySelected;

    private static int panelReveal;

    private static int targetScrollX;

    private static int targetScrollY;

    private static int trayHintTime;

    private static int[] goalTable;

    private static String[] goalLabels;

    private static int goalLabelWidth;

    private static int[] taskTable;

    private static String[] taskLabels;

    private static int preloadRowWidth;

    private static int taskLabelWidth;

    private static boolean findingReadyScene;

    private static int lastSceneId;

    private static int lastEpisodeNo;

    private static int[] scenePreloads;

    private static int sceneDataId;

    private static int nextSceneId;

    private static int targetSceneId;

    private static boolean sceneStarting;

    private static boolean sceneChangeQueued;

    private static int transitionTime;

    private static int[] lensScript;

    private static int lensPhase;

    private static int lensImage;

    private static int partsLeft;

    private static int lensWidth;

    private static int lensHeight;

    private static int branchOptionStart;

    private static int branchCount;

    private static int maxTargetDistance;

    private static int nearestTargetDistance;

    private static int partTableStart;

    private static int partCount;

    private static int holdFrames;

    private static boolean lensSelectPressed;

    private static int scrollSpeedX;

    private static int scrollSpeedY;

    private static int[] sequenceScript;

    private static boolean autoStartDone;

    private static int scriptTrigger;

    private static int scriptStartIndex;

    private static int sequenceFlagRecord;

    private static int sequenceBodyStart;

    private static int[] shapeIndex;

    private static int[] shapeData;

    private static int shapeIndexLength;

    private static int shapeDataLength;

    private static boolean ensureAvailable(Buffer reader, int length) {
        reader.ensure(length);
        return reader.position + length <= reader.limit;
    }

    /**
     * Steps position back by length and checks those bytes can be made readable again. position
     * moves forward again only when the check passes, so on false it stays length bytes earlier.
     */
    private static boolean refillAndAdvance(Buffer reader, int length) {
        reader.position -= length;
        reader.ensure(length);
        if (reader.position + length <= reader.limit) {
            reader.position += length;
            return true;
        }
        return false;
    }

    /**
     * Reads a two-byte big-endian byte count followed by that many UTF-8 style bytes, the layout
     * DataOutputStream.writeUTF produces. Returns null when the count or the whole body cannot be
     * made available.
     */
    private static String readUtf(Buffer reader) {
        String result = "";
        int length;
        if (reader.position + 2 > reader.limit && !ensureAvailable(reader, 2)) {
            length = -1;
        } else {
            length = (reader.buffer[reader.position] & 255) << 8 | reader.buffer[reader.position + 1] & 255;
        }
        // This check covers the two count bytes plus the body, because position has not yet moved
        // past the count.
        if (length < 0 || (reader.position + (length + 2) > reader.limit && !ensureAvailable(reader, length + 2)))
            return null;
        reader.position += 2;
        while (length > 0) {
            int leadByte = reader.buffer[reader.position++] & 255;
            length--;
            // A lead byte 0xxxxxxx has no continuation bytes, 110xxxxx has one, 1110xxxx two and
            // 1111xxxx three.
            int extraBytes = ((leadByte & 128) != 0) ? (((leadByte & 32) != 0) ? (((leadByte & 16) != 0) ? 3 : 2) : 1) : 0;
            // Shift binds tighter than &, so the mask is 127 >> extraBytes: 127, 63, 31 or 15.
            // Example: bytes C3 A9 give 0xC3 & 63 = 3, then 3 << 6 | 0x29 = 0xE9.
            int codePoint = leadByte & 127 >> extraBytes;
            while (extraBytes-- > 0) {
                int continuation = reader.buffer[reader.position++] & 255;
                length--;
                // Continuation bytes count against length too, so length tracks the remaining
                // encoded bytes, not characters.
                codePoint = codePoint << 6 | continuation & 63;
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
    private static int readBytes(Buffer reader, byte[] buf, int off, int len) {
        int copied = 0;
        while (len > 0) {
            int limit = (('\u1000' < len) ? '\u1000' : len);
            if (reader.position + limit > reader.limit)
                ensureAvailable(reader, limit);
            int available = reader.limit - reader.position;
            if (available > len)
                available = len;
            // Nothing is buffered even after the fill request, so stop and report a short count.
            if (available <= 0)
                break;
            System.arraycopy(reader.buffer, reader.position, buf, off + copied, available);
            reader.position += available;
            copied += available;
            len -= available;
        }
        return copied;
    }

    /**
     * Returns null so callers can close and clear a field in one assignment.
     */
    private static Buffer closeReader(Buffer reader) {
        if (reader != null)
            reader.finish();
        return null;
    }

    // CRC-32 over PNG chunk data, accumulated in crc
    private static void updateCrc(byte[] data, int length) {
        // The lookup table is built on first use with the reflected CRC-32 polynomial 0xEDB88320
        // and reused after that.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 0x1) != 0) {
                        c = 0xedb88320 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        // crc is the running register; the caller presets it to -1 and inverts the result.
        // Bytes are signed, but the & 0xFF after the XOR keeps the table index in 0-255.
        for (int i = 0; i < length; i++)
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ crc >>> 8;
    }

    /**
     * Big-endian, as PNG stores all multi-byte integers.
     */
    private static void putInt(int off, int value) {
        chunkData[off] = (byte) (value >> 24);
        chunkData[off + 1] = (byte) (value >>> 16);
        chunkData[off + 2] = (byte) (value >>> 8);
        chunkData[off + 3] = (byte) value;
    }

    /**
     * Appends at pngWritePos with no bounds check, so the whole PNG must fit in tileBuffer's 6252
     * bytes.
     */
    private static void writeBytes(byte[] src, int len) {
        for (int n = 0; n < len; n++)
            tileBuffer[pngWritePos++] = src[n];
    }

    private static void writeInt(int value) {
        tileBuffer[pngWritePos++] = (byte) (value >> 24);
        tileBuffer[pngWritePos++] = (byte) (value >>> 16);
        tileBuffer[pngWritePos++] = (byte) (value >>> 8);
        tileBuffer[pngWritePos++] = (byte) value;
    }

    /**
     * Emits one PNG chunk: length, type, data from chunkData, then the CRC. The CRC covers
     * type and data but not the length field, hence the two updateCrc calls.
     */
    private static void writeChunk(byte[] type, int dataLen) {
        crc = -1;
        writeInt(dataLen);
        writeBytes(type, 4);
        writeBytes(chunkData, dataLen);
        updateCrc(type, 4);
        updateCrc(chunkData, dataLen);
        writeInt(crc ^ 0xFFFFFFFF);
    }

    // Builds a PNG into tileBuffer using uncompressed (stored) deflate blocks with an Adler-32 trailer
    private static int encodePng(int inputOffset) {
        // Output is written to tileBuffer from index 0 while pixels are read from the same array
        // at inputOffset. The source must sit far enough ahead that the output never overwrites
        // unread pixels.
        pngWritePos = 0;
        byte[] PNG_HEADER = { -119, 80, 78, 71, 13, 10, 26, 10 };
        writeBytes(PNG_HEADER, 8);
        // transposed is set by copyRotated, whose output is transposed, so width and height swap.
        int width = transposed ? blockHeight : blockWidth;
        int height = transposed ? blockWidth : blockHeight;
        int paletteIndex = colorMode;
        putInt(0, width);
        putInt(4, height);
        // IHDR holds bit depth 8, then colour type 6 (RGBA) for colorMode 255 or 3 (indexed)
        // otherwise. Compression, filter and interlace are all 0.
        chunkData[8] = 8;
        // rgbaPixels records the RGBA case for the copy routines, which then move 4 bytes per
        // pixel.
        if (rgbaPixels = (paletteIndex == 255)) {
            chunkData[9] = 6;
        } else {
            chunkData[9] = 3;
        }
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(ihdrType, 13);
        if (paletteIndex != 255) {
            // Palette entries are RGB565. Each field is widened to 8 bits by repeating its top
            // bits, so 5-bit 31 becomes 248 + 7 = 255 and 6-bit 63 becomes 252 + 3 = 255. Entry 0
            // is not written here; bytes 0-2 still hold the top three bytes of width from IHDR.
            for (int j = 1; j < (palette[paletteIndex]).length; j++) {
                short color = palette[paletteIndex][j];
                int component = color >> 11 & 0x1F;
                chunkData[j * 3] = (byte) ((component << 3) + (component >> 2));
                component = color >> 5 & 0x3F;
                chunkData[j * 3 + 1] = (byte) ((component << 2) + (component >> 4));
                component = color & 0x1F;
                chunkData[j * 3 + 2] = (byte) ((component << 3) + (component >> 2));
            }
            writeChunk(plteType, (palette[paletteIndex]).length * 3);
            // The one tRNS byte is chunkData[0], still the top byte of width from IHDR. That
            // byte is 0 for any width below 2^24, so palette index 0 is fully transparent.
            writeChunk(chunkTagTrns, 1);
        }
        // Records where the source pixels sit relative to pixelStart. The copy routines use it
        // as their sourcePixels read offset and tileBuffer write offset.
        pixelOffset = inputOffset - pixelStart;
        // zlib header 0x78 0xDA means deflate with a 32K window; 0x78DA = 30938 = 31 * 998, which
        // passes the header check. It goes out as its own IDAT chunk because decoders join all
        // IDAT data into one stream.
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(idatTag, 2);
        // Adler-32 sums run over the uncompressed bytes, filter bytes included.
        int s1 = 1;
        int s2 = 0;
        // One filter byte leads each row, so a 10 x 4 indexed tile has 44 bytes to store. A zero
        // height still produces one empty final block.
        int bytesRemaining = (width + 1) * height;
        int bytesRead = 0;
        while (true) {
            int chunkSize = bytesRemaining;
            // These caps keep the block header plus data within chunkData's 4096 bytes.
            // Indexed: 5 + 4087 = 4092. RGBA: each counted position can emit 4 bytes, so 5 + 1015
            // * 4 = 4065.
            if (paletteIndex == 255) {
                if (chunkSize > 1015)
                    chunkSize = 1015;
            } else if (chunkSize > 4087) {
                chunkSize = 4087;
            }
            bytesRemaining -= chunkSize;
            if (paletteIndex == 255) {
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
                        chunkData[outPos + 5] = (byte) third;
                        s1 += third;
                        s2 += s1;
                        // Reducing after every byte keeps both sums below 65521, so they cannot
                        // overflow an int.
                        s1 %= 65521;
                        s2 %= 65521;
                        outPos++;
                        chunkData[outPos + 5] = (byte) second;
                        s1 += second;
                        s2 += s1;
                        s1 %= 65521;
                        s2 %= 65521;
                        outPos++;
                        chunkData[outPos + 5] = (byte) first;
                        s1 += first;
                        s2 += s1;
                        s1 %= 65521;
                        s2 %= 65521;
                        outPos++;
                        value = alpha;
                    }
                    bytesRead++;
                    chunkData[outPos + 5] = (byte) value;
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
                    chunkData[n + 5] = (byte) value;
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
                chunkData[0] = 1;
            } else {
                chunkData[0] = 0;
            }
            chunkData[1] = (byte) chunkSize;
            chunkData[2] = (byte) (chunkSize >>> 8);
            chunkData[3] = (byte) (65535 - chunkSize);
            chunkData[4] = (byte) (65535 - chunkSize >>> 8);
            writeChunk(idatTag, chunkSize + 5);
            if (bytesRemaining <= 0) {
                // The big-endian s2:s1 Adler-32 trailer closes the zlib stream in its own IDAT
                // chunk before IEND.
                putInt(0, s2 << 16 | s1);
                writeChunk(idatTag, 4);
                writeChunk(iendChunk, 0);
                // pngLength is the total PNG length in tileBuffer. The return value is the
                // first source byte not consumed.
                pngLength = pngWritePos;
                return inputOffset;
            }
        }
    }

    private static Image createImage(byte[] buf, int off, int len) {
        return Image.createImage(buf, 0, len);
    }

    /**
     * Copies a blockWidth-wide, blockHeight-tall block from sourcePixels at pixelOffset into
     * tileBuffer at pixelStart + pixelOffset, mirrored as asked. Pixels are 4 bytes when rgbaPixels
     * is set and 1 otherwise, so offsets are scaled by 4 for RGBA.
     */
    private static void copyMirrored(boolean flipH, boolean flipV) {
        // Output keeps the source orientation, so encodePng keeps width = blockWidth.
        transposed = false;
        int horizontalStep = 1;
        int rowStep = 0;
        int dstPos = pixelStart + pixelOffset;
        int srcPos = pixelOffset;
        if (flipH) {
            horizontalStep = -1;
            // Precedence makes this (blockWidth - 1) << 2, which starts at the last pixel of the
            // first row.
            dstPos += rgbaPixels ? blockWidth - 1 << 2 : blockWidth - 1;
            if (!flipV)
                rowStep = blockWidth << 1;
        }
        if (flipV) {
            // Start at the first pixel of the last row.
            dstPos += rgbaPixels ? blockWidth * (blockHeight - 1) << 2 : blockWidth * (blockHeight - 1);
            // Walking forwards leaves dstPos at the start of the next row, and subtracting two
            // widths moves to the previous row. With both flips the plain backward walk already
            // reverses the rows, so no extra step is needed.
            if (!flipH)
                rowStep = -blockWidth << 1;
        }
        for (int y = 0; y < blockHeight; y++) {
            for (int x = 0; x < blockWidth; x++) {
                tileBuffer[dstPos] = sourcePixels[srcPos];
                if (rgbaPixels) {
                    tileBuffer[dstPos + 1] = sourcePixels[srcPos + 1];
                    tileBuffer[dstPos + 2] = sourcePixels[srcPos + 2];
                    tileBuffer[dstPos + 3] = sourcePixels[srcPos + 3];
                    dstPos += horizontalStep << 2;
                    srcPos += 4;
                } else {
                    dstPos += horizontalStep;
                    srcPos++;
                }
            }
            // rowStep is counted in pixels and scaled to bytes here for RGBA.
            dstPos += rgbaPixels ? rowStep << 2 : rowStep;
        }
    }

    // Copies the source block transposed (rotated), so width and height swap in the output
    private static void copyRotated(boolean flipH, boolean flipV) {
        // Output is transposed, blockHeight wide and blockWidth tall; encodePng reads transposed to
        // swap its dimensions.
        transposed = true;
        // The step to the next source column moves one output row down. After a source row,
        // rowStep returns to the top of the next output column. Example with blockWidth 2 and
        // blockHeight 3: row 0 goes to 0 and 3, dstPos reaches 6, and 6 - 6 + 1 = 1 starts row 1.
        int pixelStep = blockHeight;
        int rowStep = -blockHeight * blockWidth + 1;
        int dstPos = pixelStart + pixelOffset;
        int srcPos = pixelOffset;
        // The flips pick the starting corner and the walk direction. flipH fills columns right to
        // left, flipV fills each column bottom to top, and both together start at the last pixel
        // and walk backwards.
        if (flipH && flipV) {
            pixelStep = -blockHeight;
            rowStep = blockHeight * blockWidth - 1;
            dstPos += rgbaPixels ? blockWidth * blockHeight - 1 << 2 : blockWidth * blockHeight - 1;
        } else if (flipH) {
            rowStep = -blockHeight * blockWidth - 1;
            dstPos += rgbaPixels ? blockHeight - 1 << 2 : blockHeight - 1;
        } else if (flipV) {
            rowStep = blockHeight * blockWidth + 1;
            pixelStep = -blockHeight;
            dstPos += rgbaPixels ? blockHeight * (blockWidth - 1) << 2 : blockHeight * (blockWidth - 1);
        }
        for (int y = 0; y < blockHeight; y++) {
            for (int x = 0; x < blockWidth; x++) {
                tileBuffer[dstPos] = sourcePixels[srcPos];
                if (rgbaPixels) {
                    tileBuffer[dstPos + 1] = sourcePixels[srcPos + 1];
                    tileBuffer[dstPos + 2] = sourcePixels[srcPos + 2];
                    tileBuffer[dstPos + 3] = sourcePixels[srcPos + 3];
                    dstPos += pixelStep << 2;
                    srcPos += 4;
                } else {
                    dstPos += pixelStep;
                    srcPos++;
                }
            }
            // Scaled to bytes for RGBA, like the per-pixel step.
            dstPos += rgbaPixels ? rowStep << 2 : rowStep;
        }
    }

    private static int resolveFrame(int frame, int transform) {
        if (frame > 65535) {
            return frame;
        }
        // Ids from 25 to 65535 are used as image indexes directly. Only ids below 25 are mapped
        // through shortTable from offset 57, and ids above 65535 belong to the episode tables.
        if (frame >= 25) {
            return frame;
        }
        int index = shortTable[frame + 57];
        // transformed variants follow the base frame; their ids end with 15
        if (transform != 0) {
            // variantTransforms[i] holds the transform of image i + 1, so a match returns the image
            // after the entry. With transform 0 the base index itself is returned.
            int variant;
            while ((variant = variantTransforms[index]) != 15) {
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
            return packImageHeights[sprite % 65536];
        }
        int index = resolveFrame(sprite, 0);
        return images[index].getHeight();
    }

    private static int getSpriteWidth(int sprite) {
        if (sprite > 65535) {
            return packImageWidths[sprite % 65536];
        }
        int index = resolveFrame(sprite, 0);
        return images[index].getWidth();
    }

    private static void loadSection(int section) {
        if (section >= 4) {
            int slot = section - 4;
            if (dataReady) {
                releaseImageRange(slot);
                // A zero entry at 124 + slot * 4 + 1 leaves the slot empty, with its images
                // already cleared. Example: slot 2 checks intTable[133].
                if (intTable[124 + ((slot << 2) + 1)] != 0) {
                    try {
                        if (openEpisodeData(slot, 0)) {
                            // Values are big-endian. An exhausted stream yields -1, which here and
                            // for count below makes the array allocation throw, ending the load in
                            // the catch.
                            packColorModes = new int[packImageCount = (activeBuffer.position += 4) > activeBuffer.limit && !refillAndAdvance(activeBuffer, 4) ? -1
                                    : activeBuffer.buffer[activeBuffer.position - 4] << 24 | (activeBuffer.buffer[activeBuffer.position - 3] & 0xff) << 16
                                    | (activeBuffer.buffer[activeBuffer.position - 2] & 0xff) << 8 | activeBuffer.buffer[activeBuffer.position - 1] & 0xff];
                            packDataOffsets = new int[packImageCount];
                            packImageIds = new int[packImageCount];
                            for (int k = 0; k < packImageCount; k++) {
                                // packImageIds holds each frame's sprite id. The width and
                                // height tables below are indexed by that id modulo 65536.
                                packImageIds[k] = (activeBuffer.position += 4) > activeBuffer.limit && !refillAndAdvance(activeBuffer, 4) ? -1
                                        : activeBuffer.buffer[activeBuffer.position - 4] << 24 | (activeBuffer.buffer[activeBuffer.position - 3] & 0xff) << 16
                                        | (activeBuffer.buffer[activeBuffer.position - 2] & 0xff) << 8 | activeBuffer.buffer[activeBuffer.position - 1] & 0xff;
                            }
                            for (int k = 0; k < packImageCount; k++) {
                                packColorModes[k] = ++activeBuffer.position > activeBuffer.limit && !refillAndAdvance(activeBuffer, 1) ? -1
                                        : activeBuffer.buffer[activeBuffer.position - 1] & 0xff;
                            }
                            for (int k = 0; k < packImageCount; k++) {
                                packImageWidths[packImageIds[k] % 65536] = (activeBuffer.position += 4) > activeBuffer.limit && !refillAndAdvance(activeBuffer, 4) ? -1
                                        : activeBuffer.buffer[activeBuffer.position - 4] << 24 | (activeBuffer.buffer[activeBuffer.position - 3] & 0xff) << 16
                                        | (activeBuffer.buffer[activeBuffer.position - 2] & 0xff) << 8 | activeBuffer.buffer[activeBuffer.position - 1] & 0xff;
                            }
                            for (int k = 0; k < packImageCount; k++) {
                                packImageHeights[packImageIds[k] % 65536] = (activeBuffer.position += 4) > activeBuffer.limit && !refillAndAdvance(activeBuffer, 4) ? -1
                                        : activeBuffer.buffer[activeBuffer.position - 4] << 24 | (activeBuffer.buffer[activeBuffer.position - 3] & 0xff) << 16
                                        | (activeBuffer.buffer[activeBuffer.position - 2] & 0xff) << 8 | activeBuffer.buffer[activeBuffer.position - 1] & 0xff;
                            }
                            for (int k = 0; k < packImageCount; k++) {
                                packDataOffsets[k] = (activeBuffer.position += 4) > activeBuffer.limit && !refillAndAdvance(activeBuffer, 4) ? -1
                                        : activeBuffer.buffer[activeBuffer.position - 4] << 24 | (activeBuffer.buffer[activeBuffer.position - 3] & 0xff) << 16
                                        | (activeBuffer.buffer[activeBuffer.position - 2] & 0xff) << 8 | activeBuffer.buffer[activeBuffer.position - 1] & 0xff;
                            }
                            int count;
                            packPalettes = new short[count = ++activeBuffer.position > activeBuffer.limit && !refillAndAdvance(activeBuffer, 1) ? -1
                                    : activeBuffer.buffer[activeBuffer.position - 1] & 0xff][];
                            for (int row = 0; row < count; row++) {
                                int length = ++activeBuffer.position > activeBuffer.limit && !refillAndAdvance(activeBuffer, 1) ? -1
                                        : activeBuffer.buffer[activeBuffer.position - 1] & 0xff;
                                packPalettes[row] = new short[length];
                                // Entry 0 of each row is never read and stays 0. A length byte L
                                // reads L - 1 shorts, so 5 reads four shorts.
                                for (int k = 1; k < length; k++) {
                                    packPalettes[row][k] = (activeBuffer.position += 2) > activeBuffer.limit && !refillAndAdvance(activeBuffer, 2) ? (short) -1
                                            : (short) (activeBuffer.buffer[activeBuffer.position - 2] << 8 | activeBuffer.buffer[activeBuffer.position - 1] & 0xff);
                                }
                            }
                            // These tables are only needed by loadPackImages and are released right
                            // after it.
                            clearPendingReader();
                            packSlot = slot;
                            loadPackImages();
                            for (int row = 0; row < count; row++) {
                                packPalettes[row] = null;
                            }
                            packPalettes = null;
                            packImageIds = null;
                            packColorModes = null;
                            packDataOffsets = null;
                        }
                    } catch (Exception e) {}
                }
            }
            return;
        }
        int imageIndex = shortTable[section + 53];
        // The palette from "p" is read once. paletteLoaded is set only after every row is read, so
        // a failed read is retried on the next call.
        if (!paletteLoaded) {
            try {
                closeReader(reader);
                reader = openResource("p", 0);
                int count;
                palette = new short[count = ++reader.position > reader.limit && !refillAndAdvance(reader, 1) ? -1
                        : reader.buffer[reader.position - 1] & 0xff][];
                for (int row = 0; row < count; row++) {
                    int length = ++reader.position > reader.limit && !refillAndAdvance(reader, 1) ? -1 : reader.buffer[reader.position - 1] & 0xff;
                    palette[row] = new short[length];
                    // As with the sprite table, entry 0 of each palette row stays 0.
                    for (int k = 1; k < length; k++) {
                        palette[row][k] = (reader.position += 2) > reader.limit && !refillAndAdvance(reader, 2) ? (short) -1
                                : (short) (reader.buffer[reader.position - 2] << 8 | reader.buffer[reader.position - 1] & 0xff);
                    }
                }
                paletteLoaded = true;
            } catch (Exception e) {}
        }
        // A filled first image marks the whole section as loaded.
        if (images[imageIndex] != null) {
            return;
        }
        try {
            closeReader(reader);
            reader = openResource("g" + section, 0);
            // shortTable[53 + section] up to shortTable[54 + section] is the section's image
            // range, end exclusive. tick keeps the screen updating between images.
            for (; imageIndex < shortTable[53 + (section + 1)]; imageIndex = decodeImage(imageIndex)) {
                tick(2, imageIndex);
            }
            reader = closeReader(reader);
        } catch (Exception e) {}
    }

    private static void releaseSection(int section) {
        if (section >= 4) {
            releaseImageRange(section - 4);
            return;
        }
        // Clears the same range that loadSection fills.
        for (int index = shortTable[section + 53]; index < shortTable[53 + (section + 1)]; index++) {
            images[index] = null;
        }
    }

    private static int decodeImage(int index) {
        try {
            blockWidth = (reader.position += 2) > reader.limit && !refillAndAdvance(reader, 2) ? -1
                    : (reader.buffer[reader.position - 2] & 0xff) << 8 | reader.buffer[reader.position - 1] & 0xff;
            blockHeight = (reader.position += 2) > reader.limit && !refillAndAdvance(reader, 2) ? -1
                    : (reader.buffer[reader.position - 2] & 0xff) << 8 | reader.buffer[reader.position - 1] & 0xff;
            // mode 255 makes each row four times as long
            int size = ((colorMode = ++reader.position > reader.limit && !refillAndAdvance(reader, 1) ? -1
                    : reader.buffer[reader.position - 1] & 0xff) == 255 ? blockWidth << 2 : blockWidth) * blockHeight;
            // Pixels go at the tail of tileBuffer, one byte short of its end. This leaves the
            // front for encodePng, whose output is read from offset 0 for pngLength bytes.
            // Example: 40 by 30 is 1200 bytes at offset 5051; with mode 255 it is 4800 bytes at
            // 1451. size must stay below 6252 for the offset to be non-negative.
            int offset = 6252 - size - 1;
            readBytes(reader, tileBuffer, offset, size);
            transposed = false;
            pixelStart = offset;
            // Keeps the untransformed pixels in sourcePixels so every variant below starts from the
            // same source.
            for (int k = 0; k < size; k++) {
                sourcePixels[k] = tileBuffer[k + offset];
            }
            encodePng(offset);
            images[index] = createImage(tileBuffer, 0, pngLength);
            int variantCount;
            if ((variantCount = (++reader.position > reader.limit && !refillAndAdvance(reader, 1) ? (byte) -1
                    : reader.buffer[reader.position - 1]) & 0xf) > 0) {
                int[] transforms = new int[variantCount];
                for (int k = 0; k < variantCount; k++) {
                    transforms[k] = ++reader.position > reader.limit && !refillAndAdvance(reader, 1) ? -1 : (int) reader.buffer[reader.position - 1];
                }
                for (int k = 0; k < variantCount; k++) {
                    int transform = transforms[k];
                    // restore the untransformed pixels before each variant
                    for (int pos = 0; pos < pixelOffset; pos++) {
                        tileBuffer[pos + pixelStart] = sourcePixels[pos];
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
                    encodePng(pixelStart);
                    images[index + 1] = createImage(tileBuffer, 0, pngLength);
                    variantTransforms[index] = transforms[k];
                    index++;
                }
                variantTransforms[index] = 15;
            }
        } catch (Exception e) {}
        // Returns the slot after the base image and its variants, even after a failed read, so the
        // loop in loadSection always moves on. Example: base 10 with two variants fills images 11
        // and 12, writes variantTransforms 10 to 12 (the last one 15) and returns 13.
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
        // Episode sprites come from packImages and ignore transform; their size comes from
        // packImageWidths and packImageHeights.
        if (sprite > 65535) {
            currentGraphics.drawImage(packImages[sprite % 65536], left, top, 0);
            return;
        }
        int index = resolveFrame(sprite, transform);
        // Anchor 0 because the offsets above already applied the anchor.
        currentGraphics.drawImage(images[index], left, top, 0);
    }

    private static void createSprite(int index, int width, int height) {
        images[index] = Image.createImage(width, height);
    }

    private static void clearSprite(int index) {
        images[index] = null;
    }

    private static void selectGraphics(int index) {
        currentGraphics = images[index].getGraphics();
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
        // Ids 3 and up, but for 16, are bitmap fonts, aligned here by hand and drawn without an
        // anchor. System fonts 0, 1, 2 and 16 pass the anchor to Graphics.
        if ((font & 0x7f) >= 3 && (font & 0x7f) != 16) {
            x -= alignOffsetX(anchor, measureText(font, text));
            y -= alignOffsetY(anchor, getFontHeight(font));
        }
        int fontId = font & 0x7f;
        Graphics current = currentGraphics;
        int cachedFont = fontId & 0x7f;
        // the font is only set again when the graphics, frame or font changed
        if (cachedFontGraphics != current || cachedFontFrame != frameNumber || cachedFontId != cachedFont) {
            // frameNumber counts frames in updateTimer, so the cached font also lapses once per
            // frame.
            cachedFontGraphics = current;
            cachedFontFrame = frameNumber;
            cachedFontId = cachedFont;
            current.setFont(getFont(cachedFont));
        }
        // The caller's color is restored after the black outline pass.
        int color = currentGraphics.getColor();
        currentGraphics.setColor(0);
        // outlined text: draw the black shadow one pixel off in each direction
        if ((font & 0x400) != 0) {
            if ((font & 0x7f) >= 3 && (font & 0x7f) != 16) {
                drawString(font & 0x7f, text, x - 1, y);
            } else {
                currentGraphics.drawString(text, x - 1, y, anchor);
            }
            if ((font & 0x7f) >= 3 && (font & 0x7f) != 16) {
                drawString(font & 0x7f, text, x, y - 1);
            } else {
                currentGraphics.drawString(text, x, y - 1, anchor);
            }
            if ((font & 0x7f) >= 3 && (font & 0x7f) != 16) {
                drawString(font & 0x7f, text, x + 1, y);
            } else {
                currentGraphics.drawString(text, x + 1, y, anchor);
            }
            if ((font & 0x7f) >= 3 && (font & 0x7f) != 16) {
                drawString(font & 0x7f, text, x, y + 1);
            } else {
                currentGraphics.drawString(text, x, y + 1, anchor);
            }
        }
        currentGraphics.setColor(color);
        if ((font & 0x7f) >= 3 && (font & 0x7f) != 16) {
            drawString(font & 0x7f, text, x, y);
            return;
        }
        currentGraphics.drawString(text, x, y, anchor);
    }

    private static int measureText(int font, String text) {
        if ((font & 0x7f) >= 3 && (font & 0x7f) != 16) {
            int fontId = font & 0x7f;
            int width = 0;
            for (int k = 0; k < text.length(); k++) {
                int glyph = glyphIndex(fontId, text.charAt(k));
                // fontTable[fontId - 3] is the base of that font's width table; each width sits
                // one past base plus glyph.
                width += fontTable[1 + (fontTable[0 + (fontId - 3)] + glyph)];
            }
            return width;
        }
        return getFont(font).stringWidth(text);
    }

    private static Font getFont(int font) {
        switch (font & 0x7f) {
            case 0: {
                return systemFont0;
            }
            case 1: {
                return systemFont1;
            }
            case 2: {
                return systemFont2;
            }
            case 16: {
                return systemFont16;
            }
            default: {
                return null;
            }
        }
    }

    private static int getFontHeight(int font) {
        int fontId;
        if ((fontId = font & 0x7f) >= 3 && fontId != 16) {
            // Heights start at index 4. Font ids 3 to 6 use base entries 0 to 3 and heights 4 to
            // 7.
            return fontTable[4 + (fontId - 3)];
        }
        switch (fontId) {
            case 0: {
                return systemFont0.getHeight();
            }
            case 1: {
                return systemFont1.getHeight();
            }
            case 2: {
                return systemFont2.getHeight();
            }
            case 16: {
                return systemFont16.getHeight();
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
        currentGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            // XOR swap so that x1 <= x2.
            x1 = (x2 ^ x1);
            x2 ^= x1;
            x1 ^= x2;
        }
        // x2 is exclusive; equal ends fill nothing.
        currentGraphics.fillRect(x1, y, x2 - x1, 1);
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
        currentGraphics.drawLine(x1, y1, x2, y2);
        currentGraphics.drawLine(x2, y2, x3, y3);
        currentGraphics.drawLine(x3, y3, x1, y1);
    }

    private static void drawThickLine(final int x1, final int y1, final int x2, final int y2) {
        for (int dx = 0; dx <= 1; ++dx) {
            for (int dy = 0; dy <= 1; ++dy) {
                // Four copies shifted by 0 or 1 pixel right and down give a 2 by 2 pen.
                currentGraphics.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
            }
        }
    }

    private static void resetTimer() {
        frameNumber = 0;
        timeSampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        unusedTimerFlag = false;
        // clock and rawTime are both measured relative to startTime.
        clock = (int) System.currentTimeMillis() - startTime;
        for (int k = 0; k < 4; ++k) {
            // History of the last four raw times used by updateTimer.
            recentTimes[k] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }

    private static void updateTimer() {
        ++frameNumber;
        previousClock = clock;
        int elapsed = (rawTime = (int) System.currentTimeMillis() - startTime) - previousClock;
        // keep the last four frame times
        for (int k = 0; k < 3; k++) {
            recentTimes[k] = recentTimes[k + 1];
        }
        recentTimes[3] = rawTime;
        // timeSampleCount counts the samples kept, capped at four.
        if (timeSampleCount < 4) {
            ++timeSampleCount;
        }
        if (timeSampleCount > 1) {
            // With four samples this is the mean interval, (newest - oldest) / 3; times 100, 150,
            // 210 and 260 give 53. With fewer samples the oldest kept one is used.
            averageFrameTime = (rawTime - recentTimes[4 - timeSampleCount]) / (timeSampleCount - 1);
        } else {
            averageFrameTime = 0;
        }
        // advance the clock by the average step and pull it a quarter toward real time
        frameDelta = clock;
        // Java evaluates the += first, so the quarter pull is measured against the already
        // advanced clock. Example: clock 1000, average step 50, real time 1090 gives 1050, then
        // 1050 + (40 >> 2) = 1060, so frameDelta is 60.
        frameDelta = (clock = (clock += averageFrameTime) + (rawTime - clock >> 2)) - frameDelta;
        // elapsed compares real time with the previous smoothed clock. A jump of more than a
        // second either way yields a fixed 10 ms step, though clock itself has still moved.
        if (elapsed < -1000 || elapsed > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (playing) {
            playTime += frameDelta;
        }
        // blinkOn flips once more than 300 ms of clock have passed since lastBlinkTime.
        if (clock - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = clock;
        }
    }

    private static void saveOptions() {
        saveRecord("ropt", options);
    }

    private static void tick(final int stage, final int progress) {
        final long sinceLast;
        // Runs at most once per 50 ms of wall time. A negative gap, from the system clock going
        // back, is let through.
        if ((sinceLast = System.currentTimeMillis() - lastTickTime) >= 0L && sinceLast < 50L) {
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
            paintLoadingNow();
            lastUpdateTime = clock;
            blocked = true;
        }
        lastTickTime = System.currentTimeMillis();
    }

    public final void hideNotify() {
        wasHidden = true;
        if (waitingForStart && !confirmActive && !switchingScreens) {
            // The same computed key code is sent on hide and on show while waitingForStart, not
            // confirmActive and not switchingScreens.
            instance.keyPressed(shortTable[28] - 204);
        }
        if (playing && !switchingScreens) {
            returnToMenu();
        }
        // canvasHidden stays true while the canvas is hidden.
        canvasHidden = true;
    }

    public final void showNotify() {
        clearInput();
        needsRedraw = true;
        if (waitingForStart && !confirmActive && !switchingScreens) {
            instance.keyPressed(shortTable[28] - 204);
        }
        canvasHidden = false;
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

    private static Buffer openResource(final String name, final int skip) {
        final StreamBuffer buffer = new StreamBuffer();
        buffer.buffer = new byte[4096];
        buffer.position = 0;
        buffer.limit = 0;
        buffer.input = instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
        // Null when the resource is missing; the leading slash makes the name absolute.
        if (buffer.input == null) {
            return null;
        }
        // skip only moves position while limit stays 0, so the first read finds position past
        // limit and goes through refillAndAdvance.
        buffer.position += skip;
        return buffer;
    }

    private static byte[] readResource(final int resource, final int offset, final int length, final byte[] buffer) {
        final byte[] result = new byte[length];
        try {
            closeReader(reader);
            reader = openResource("b" + resource, offset);
            readBytes(reader, result, 0, length);
            reader = closeReader(reader);
        }
        catch (Exception e) {}
        // On failure the array is returned zero-filled at the requested length.
        return result;
    }

    private static void vibrate(final int duration) {
        // options is stored as "ropt" by saveOptions; a zero in options[0] turns vibration off.
        if (options[0] != 0) {
            S.display.vibrate(duration);
        }
    }

    private static void clearStrings(final int group) {
        if (group >= 7) {
            clearPackStrings(group - 7);
            return;
        }
        // Groups below 7 clear strings from shortTable[46 + group] up to shortTable[47 +
        // group], end exclusive. Higher groups map to scene tiles.
        for (int index = shortTable[group + 46]; index < shortTable[46 + (group + 1)]; ++index) {
            strings[index] = null;
        }
    }

   // Loads the strings of one text group unless they are already loaded.
   private static void loadTexts(int group) {
      // Groups from 7 up go to the extra loader, renumbered from 0.
      if(group >= 7) {
         loadPackStrings(group - 7);
         return;
      }
      // shortTable[46 + group] is the first text index of the group and shortTable[47 + group] is
      // one past its last. A non-null first entry marks the group as loaded.
      if(strings[shortTable[group + 46]] != null) {
         return;
      }
      try {
         // Any reader left in the shared field is released before the field is reused.
         closeReader(reader);
         reader = openResource("l", intTable[group + 0]);
         for(int index = shortTable[group + 46]; index < shortTable[46 + (group + 1)]; ++index) {
            strings[index] = readUtf(reader);
         }
         reader = closeReader(reader);
      } catch (Exception e) {
      }
   }

   private static String replaceParam(String text, String value, int paramIndex) {
      String marker = "%" + 1;
      int position;
      // Only the first occurrence of the marker is replaced. Text without the marker is returned
      // unchanged.
      if((position = text.indexOf(marker)) == -1) {
         return text;
      }
      return text.substring(0, position) + value + text.substring(position + marker.length(), text.length());
   }

   public final void pointerDragged(int x, int y) {
      touchX = x;
      touchY = y;
      pointerEventSeen = true;
   }

   public final void pointerPressed(int x, int y) {
      touchX = x;
      touchY = y;
      pressX = x;
      pressY = y;
      pointerEventSeen = true;
      // A press inside the 240 by 298 play area is queued as key 47, which the +204 shift stores
      // as 251; that is why processInput tests for 251 as the touch key.
      if(touchX >= 0 && touchX < 240 && touchY >= 0 && touchY < 298) {
         this.keyPressed(47);
      }
   }

   public final void pointerReleased(int x, int y) {
      touchX = x;
      touchY = y;
      pointerEventSeen = true;
      // The release goes through the same 47 key, so it pairs with the press queued in
      // pointerPressed: a touch held (251) is released wherever it ends.
      if(keyStates[251] || touchX >= 0 && touchX < 240 && touchY >= 0 && touchY < 298) {
         this.keyReleased(47);
      }
   }

   /**
    * Pointer coordinates of -1 lie outside every touch area and button.
    */
   private static void clearInput() {
      keyQueueLength = 0;
      for(int index = 0; index < 304; ++index) {
         keyStates[index] = false;
      }
      touchX = -1;
      touchY = -1;
      pressX = -1;
      pressY = -1;
   }

   // Key codes are shifted by 204 so that negative codes index the key state table.
   public final void keyPressed(int keyCode) {
      lastKeyTime = (int) System.currentTimeMillis();
      boolean tooHigh;
      boolean tooLow;
      synchronized(inputLock) {
         inputLock.notifyAll();
         // Accepted codes run from -204 to 99, which the +204 shift maps to slots 0 to 303 of
         // keyStates; for example -204 becomes 0 and 99 becomes 303.
         tooHigh = keyCode + 204 >= 304;
         tooLow = keyCode < -204;
      }
      if(tooHigh | tooLow) {
         return;
      }
      keyEventArrived = true;
      // The queue holds 20 entries, and reaching 19 wipes the queue and all held key states first,
      // so the write index stays below 20. A key held across the wipe loses its state, and its
      // later release is then ignored.
      if(keyQueueLength >= 19) {
         clearInput();
      }
      keyCode += 204;
      keyQueue[keyQueueLength] = keyCode;
      keyQueuePressed[keyQueueLength] = true;
      ++keyQueueLength;
   }

   public final void keyReleased(int keyCode) {
      if((keyCode + 204 >= 304) | (keyCode < -204)) {
         return;
      }
      keyEventArrived = true;
      if(keyQueueLength >= 19) {
         clearInput();
      }
      keyCode += 204;
      keyQueue[keyQueueLength] = keyCode;
      keyQueuePressed[keyQueueLength] = false;
      ++keyQueueLength;
   }

   private static void processInput() {
      if(pointerEventSeen) {
         pointerEventSeen = false;
      }

      // Events run in arrival order. A press sets the held state, and a release acts only if that
      // state is still set.
      for(int index = 0; index < keyQueueLength; ++index) {
         int key = keyQueue[index];
         if(keyQueuePressed[index]) {
            keyStates[key] = true;
            if(activeMode != 0) {
               if(activeMode == 0) {
                  continue;
               }
               boolean overlayHandled;
               overlay: {
                  if((activeMode & 1) == 1) {
                     if(keyMatches(key, 131096)) {
                        scrollBy(4);
                        overlayHandled = true;
                        break overlay;
                     }
                     if(keyMatches(key, 131098)) {
                        scrollBy(2);
                        overlayHandled = true;
                        break overlay;
                     }
                  }
                  if((activeMode & 2) == 2 && keyMatches(key, 251)) {
                     textDragging = false;
                     // The button bounds are exclusive, so a touch exactly on an edge is a miss.
                     if(touchX > textAreaLeft && touchY > textAreaTop && touchX < textAreaLeft + textAreaWidth && touchY < textAreaTop + textAreaHeight) {
                        if(!isDownArrowTouched() && !isUpArrowTouched()) {
                           textDragging = true;
                        }
                        dragStartRow = scrollRow;
                     }
                  }
                  // The pointer test on overlay bit 2 does not consume the key, so the touch still
                  // goes on to the touch area handling below.
                  overlayHandled = false;
               }
               if(overlayHandled) {
                  continue;
               }
            }

            boolean handled;
            // A touch press resets the drag origin to the pointer. It counts as handled only when
            // it lands in a nonzero touch area.
            if(keyMatches(key, 251)) {
               setInputMode(2);
               dragStartX = touchX;
               dragStartY = touchY;
               pointerSpeedY = 0;
               pointerSpeedX = 0;
               int area = findNodeAt(touchX, touchY);
               setEventArg(0, 251);
               sendEvent(area, 1);
               setPointerMode(2);
               boolean touched = area != 0;
               processMode();
               handled = touched;
            } else {
               handled = handleNodeKey(key, true);
            }

            if(!handled) {
               if(!playing) {
                  // Leaving the title screen needs every condition at once: waiting for start,
                  // start allowed, no menu work and no splash.
                  if(!leaveMenu && !confirmActive && waitingForStart && introKeySent && keyMatches(key, 327717)) {
                     waitingForStart = false;
                     releaseSection(1);
                     returnToMenu();
                     clearInput();
                  }
               } else {
                  if(keyMatches(key, 251)) {
                     pressTime = playTime;
                  }

                  // Each direction press adds the current frameDelta to keyHoldTime.
                  if(keyMatches(key, 131084) || keyMatches(key, 131086) || keyMatches(key, 131080) || keyMatches(key, 131082)) {
                     directionHeld = true;
                     keyHoldTime += frameDelta;
                  }

                  if(!isBusy() && sceneType != 0 && !blocked) {
                     if(sceneType != 2 || !hasTopLabel || !keyMatches(key, 196629)) {
                        int leftKey = 131076;
                        int rightKey = 131078;
                        if(!keyHandled) {
                           int previousSlot = focusedSlot;
                           if(slotFocused && keyMatches(key, 199)) {
                              actionPending = true;
                              keyHandled = true;
                              keyNavigation = true;
                              // Slots 9 to 499 are item rows, whose table row is slot minus 9.
                              if(9 <= focusedSlot && focusedSlot <= 499) {
                                 keyCursorActive = true;
                              }
                           } else {
                              if(keyMatches(key, 196629)) {
                                 actionPending = true;
                                 focusedSlot = 3;
                                 slotFocused = true;
                                 keyHandled = true;
                              }

                              if(!keyHandled && slotFocused && focusedSlot != 6) {
                                 switch(subState) {
                                    case -1:
                                       if(keyMatches(key, 131091)) {
                                          focusedSlot = -1;
                                          slotFocused = false;
                                          break;
                                       }
                                       if(keyMatches(key, leftKey)) {
                                          // On tab -1, left and right cycle through slots 0 to 2,
                                          // wrapping from 0 to 2 and from 2 to 0. The boolean
                                          // tells findAvailableTab which direction to search.
                                          focusedSlot = findAvailableTab(focusedSlot == 0 ? 2 : focusedSlot - 1, false);
                                          break;
                                       }
                                       if(keyMatches(key, rightKey)) {
                                          focusedSlot = findAvailableTab(focusedSlot == 2 ? 0 : focusedSlot + 1, true);
                                       }
                                       break;
                                    case 0:
                                       {
                                          int itemRowCount;
                                          // totalCount adds the rows of type 1 and type 0.
                                          // itemRowCount is forced to 0 while an item is active,
                                          // which turns off left and right.
                                          int totalCount = (itemRowCount = countInventory(1)) + countInventory(0);
                                          if(selectedItem != -1) {
                                             itemRowCount = 0;
                                          }
                                          if(keyMatches(key, 131091)) {
                                             focusedSlot = 0;
                                             actionPending = true;
                                             break;
                                          }
                                          if(keyMatches(key, leftKey) && itemRowCount > 0) {
                                             if(focusedSlot == 0) {
                                                // Item slots are row index plus 9. From slot 0, or
                                                // when no earlier row is found, the search starts
                                                // again from the end of the list.
                                                focusedSlot = 9 + previousInventoryEntry(totalCount, 1);
                                                break;
                                             }
                                             if((focusedSlot = previousInventoryEntry(focusedSlot - 9, 1)) == -1) {
                                                focusedSlot = previousInventoryEntry(totalCount, 1);
                                             }
                                             focusedSlot += 9;
                                             break;
                                          }
                                          if(keyMatches(key, rightKey) && itemRowCount > 0) {
                                             if(focusedSlot == 0) {
                                                focusedSlot = 9 + nextInventoryEntry(-1, 1);
                                                break;
                                             }
                                             // When no later row is found, the search wraps to the
                                             // start, from index -1.
                                             if((focusedSlot = nextInventoryEntry(focusedSlot - 9, 1)) == -1) {
                                                focusedSlot = nextInventoryEntry(-1, 1);
                                             }
                                             focusedSlot += 9;
                                          }
                                          break;
                                       }
                                    case 1:
                                       if(keyMatches(key, 131091)) {
                                          actionPending = true;
                                          break;
                                       }
                                       // On tabs 1 and 2, either direction jumps straight to slot
                                       // 2 or slot 1, but only if that slot is enabled.
                                       if(!keyMatches(key, leftKey) && !keyMatches(key, rightKey) || 2 != findAvailableTab(2, true)) {
                                          break;
                                       }
                                       focusedSlot = 2;
                                       actionPending = true;
                                       break;
                                    case 2:
                                       if(keyMatches(key, 131091)) {
                                          actionPending = true;
                                          break;
                                       }
                                       if(!keyMatches(key, leftKey) && !keyMatches(key, rightKey) || 1 != findAvailableTab(1, false)) {
                                          break;
                                       }
                                       focusedSlot = 1;
                                       actionPending = true;
                                       break;
                                    default:
                                       break;
                                 }
                                 // Any key reaching a focused slot is consumed, even one that
                                 // matched nothing.
                                 keyHandled = true;
                              } else if(!keyHandled && keyMatches(key, 131091)) {
                                 if((focusedSlot = findAvailableTab(0, true)) != -1) {
                                    slotFocused = true;
                                 }
                                 keyHandled = true;
                                 if(previousSlot == 6) {
                                    actionPending = true;
                                 }
                              }

                              if(previousSlot != focusedSlot) {
                                 keyNavigation = true;
                                 // A move from slot 6 to slot 3 is undone, and focus stays on slot
                                 // 6.
                                 if(previousSlot == 6 && focusedSlot == 3) {
                                    focusedSlot = previousSlot;
                                    slotFocused = true;
                                 }
                                 // The cursor follows item rows only while no item is active.
                                 // Leaving slot 6 or an item row for a lower slot clears it.
                                 if(previousSlot != focusedSlot && selectedItem == -1) {
                                    if(focusedSlot >= 9) {
                                       showCardInfo(inventoryValue(focusedSlot - 9, 0), false);
                                    } else if(previousSlot == 6 || previousSlot >= 9) {
                                       markInfoDirty();
                                    }
                                 }
                              }

                              if(selectedItem != -1) {
                                 markInfoDirty();
                              }
                           }
                        }
                     }

                     if(sceneLoaded && (!keyHandled && !isDialogBoxChanging() && keyMatches(key, 199))) {
                        advanceRequested = true;
                        keyHandled = true;
                     }

                     switch(sceneType) {
                        case 2:
                           {
                              if(!sceneLoaded && !keyHandled && keyMatches(key, 199)) {
                                 boolean slotHit;
                                 // Only touches inside the toolbar strip, the bottom
                                 // bottomBarHeight pixels of the 298-pixel area, can pick a slot.
                                 if(gameCursorY >= 298 - bottomBarHeight) {
                                    int slot = findHitArea(gameCursorX, gameCursorY);
                                    if(slot >= 0 && slot < 9 || 9 <= slot && slot < 499) {
                                       actionPending = true;
                                       focusedSlot = slot;
                                       slotFocused = true;
                                       keyNavigation = true;
                                       slotHit = true;
                                    } else {
                                       slotHit = false;
                                    }
                                 } else {
                                    slotHit = false;
                                 }
                                 if(slotHit) {
                                    cursorShown = false;
                                    break;
                                 }
                              }
                              // While the panel is fixed and active, the toggle below is skipped.
                              if(hasEndScript && hasTopLabel) {
                                 break;
                              }
                              if(!sceneLoaded && keyMatches(key, 199) && !keyHandled) {
                                 selectPending = true;
                                 keyHandled = true;
                              }
                              if(!sceneLoaded && selectPending && !cursorShown) {
                                 cursorShown = true;
                                 selectPending = false;
                              }
                              break;
                           }
                        case 4:
                           {
                              if(!keyHandled && !sceneLoaded && repeatTimer == 0) {
                                 if(keyMatches(key, 199)) {
                                    buttonActivated = true;
                                    keyHandled = true;
                                    break;
                                 }
                                 // When buttonsStacked is set, left and right are ignored and the
                                 // 131072 and 131074 keys step by 1. Otherwise left and right step
                                 // by 1 and those keys step by 2.
                                 if(!(!buttonsStacked & (keyMatches(key, 131076) || keyMatches(key, 131078)))
                                       && !keyMatches(key, 131072) && !keyMatches(key, 131074)) {
                                    break;
                                 }
                                 keyHandled = true;
                                 // While rotation is -1, the first turning key only sets it to 0.
                                 if(selectedButton == -1) {
                                    selectedButton = 0;
                                    break;
                                 }
                                 if(keyMatches(key, 131076) & !buttonsStacked) {
                                    selectedButton--;
                                 } else if(keyMatches(key, 131078) & !buttonsStacked) {
                                    selectedButton = selectedButton + 1;
                                 } else if(keyMatches(key, 131072)) {
                                    selectedButton -= buttonsStacked ? 1 : 2;
                                 } else if(keyMatches(key, 131074)) {
                                    selectedButton = selectedButton + (buttonsStacked ? 1 : 2);
                                 }
                                 // Rotation wraps into 0 to 3. For example, 1 minus 2 gives -1,
                                 // which becomes 3, and 3 plus 2 gives 5, which the mask below
                                 // reduces to 1.
                                 if(selectedButton < 0) {
                                    selectedButton = 4 + selectedButton;
                                    break;
                                 }
                                 if(selectedButton >= 4) {
                                    selectedButton &= 3;
                                 }
                              }
                              break;
                           }
                        case 7:
                           if(!keyHandled && !sceneLoaded && keyMatches(key, 199)) {
                              keyHandled = true;
                              lensSelectPressed = true;
                           }
                           break;
                        case 8:
                           handlePuzzleKey(key);
                           break;
                        default:
                           break;
                     }
                  }
               }
            }
         } else if(keyStates[key]) {
            keyStates[key] = false;
            boolean handled;
            if(keyMatches(key, 251)) {
               setInputMode(2);
               int area = findNodeAt(touchX, getCursorY());
               setEventArg(0, 251);
               sendEvent(area, 2);
               setPointerMode(1);
               boolean touched = area != 0;
               processMode();
               handled = touched;
            } else {
               handled = handleNodeKey(key, false);
            }

            if(!handled) {
               if(!playing) {
                  // A touch release on screen 0 or 5 with no overlay fires the left softkey (58),
                  // or else the right one (59), as a press and release pair. The loop bound
                  // rereads keyQueueLength, so these two events are handled later in this same
                  // pass.
                  if(keyMatches(key, 251) && activeMode == 0 && (pendingScreen == 0 || pendingScreen == 5) && pendingScreen != 2) {
                     if(isUpArrowTouched()) {
                        instance.keyPressed(58);
                        instance.keyReleased(58);
                     } else if(isDownArrowTouched()) {
                        instance.keyPressed(59);
                        instance.keyReleased(59);
                     }
                  }
               } else {
                  resetRepeatIfReleased();
               }
            }
         }
      }

      // All queued events, including ones added during this pass, are dropped once handled.
      keyQueueLength = 0;
   }

   // Values of 65536 and above encode a group of keys: count in the high half, table offset in the low half.
   private static boolean isKeyDown(int keyCode) {
      // Plain codes below 304 read keyStates directly, and codes from 304 to 65535 always give
      // false. A group code such as 131076 (2 << 16 | 4) checks the two members stored at
      // shortTable[4] and shortTable[5].
      if(keyCode < 65536) {
         if(keyCode < 304) {
            return keyStates[keyCode];
         }
      } else {
         for(int index = 0; index < keyCode >> 16; ++index) {
            short member;
            if((member = shortTable[(keyCode & 0xffff) + index]) < 304 && keyStates[member]) {
               return true;
            }
         }
      }

      return false;
   }

   private static boolean keyMatches(int key, int keyCode) {
      if(keyCode < 65536) {
         if(key == keyCode) {
            return true;
         }
         return false;
      }
      for(int index = 0; index < keyCode >> 16; ++index) {
         // Group members are compared as they are, without the 304 bound that isKeyDown applies.
         if(shortTable[(keyCode & 0xffff) + index] == key) {
            return true;
         }
      }
      return false;
   }

   private void repaintNow() {
      // paint draws only when repaintRequested is set, so repaints the system starts on its own
      // draw nothing. serviceRepaints returns only after the requested paint has run.
      paintDone = false;
      repaintRequested = true;
      this.repaint();
      this.serviceRepaints();
   }

   public final void paint(Graphics g) {
      cachedFontFrame = -1;
      if(!repaintRequested) {
         return;
      }
      repaintRequested = false;
      currentGraphics = g;
      screenGraphics = g;
      if(paintingOverlay) {
         if(showLoadingLabel) {
            String label = strings[25];
            // loadingDots cycles the label through 1, 2 and 3 dots, then back to 1.
            for(int dot = 0; dot < 1 + loadingDots % 3; ++dot) {
               label = label + ".";
            }
            ++loadingDots;
            int labelWidth;
            // The width is measured with three dots, so the box keeps one size while the dots
            // change. A quarter is added as margin, so a 100-pixel label gets a 125-pixel box.
            int boxWidth = (labelWidth = measureText(0, strings[25] + "...")) + (labelWidth >> 2);
            int height = systemFont2.getHeight();
            // The box is two font heights tall. With a height of 20, it runs from y 119 to 159.
            int boxY = 149 - (height >> 1) - height;
            currentGraphics.setColor(0);
            // The black copy is shifted 1 left and 2 down to form a shadow behind the grey box.
            currentGraphics.fillRect(120 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
            currentGraphics.setColor(7829367);
            currentGraphics.fillRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
            currentGraphics.setColor(16777215);
            currentGraphics.drawRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
            drawText(0, label, 120 - (measureText(0, strings[25] + "...") >> 1), 149, 36);
            // The loading box is drawn once per request. The next overlay paint draws the regular
            // overlay unless the flag is set again.
            showLoadingLabel = false;
         } else {
            drawLoading();
         }
      } else if(!playing) {
         clipped = false;
         setClipRect(0, 0, 240, 298);
         if(confirmActive) {
            // The title receives the selected value, or 0 when there is no valid selection.
            paintTitle(menuBuilt && screenStackTop >= 0 ? screenStack[screenStackTop] : 0);
         } else if(!waitingForStart) {
            idleAllowed = true;
            paintTitle(menuBuilt && screenStackTop >= 0 ? screenStack[screenStackTop] : 0);
         }
      } else {
         paintScreen();
      }
      paintDone = true;
   }

   // Paints the overlay and waits until the paint has finished.
   private static void paintLoadingNow() {
      // Nothing happens while another paint is unfinished. Otherwise this polls every 10 ms until
      // paint sets paintDone again.
      if(!paintDone) {
         return;
      }
      needsRedraw = false;
      paintingOverlay = true;
      instance.repaintNow();
      do {
         try {
            Thread.sleep(10L);
         } catch (Exception e) {
         }
      } while(!paintDone);
      paintingOverlay = false;
   }

   /**
    * The reader keeps a reference to the given array, so later writes to that array show through
    * it.
    */
   private static Buffer openReader(byte[] bytes) {
      Buffer result = new Buffer();
      result.buffer = bytes;
      result.position = 0;
      result.limit = bytes.length;
      return result;
   }

   public GameScreen() {
      super(false);
   }

   /**
    * The static fields set here serve the static methods. The thread is created but not started.
    */
   public GameScreen(S owner) {
      super(false);
      controller = owner;
      instance = this;
      this.setFullScreenMode(true);
      gameThread = new Thread(this);
   }

    public final void run() {
        active = false;
        paintDone = true;
        activeMode = 0;
        closeReader(reader);
        reader = openResource("i", 0);
        // The file is read in a fixed order: a 36-byte header, then 310 shorts (620 bytes), then
        // 218 ints (872 bytes). Reordering these reads shifts every table.
        fontTable = new byte[36];
        readBytes(reader, fontTable, 0, 36);
        shortTable = new short[310];
        // big-endian values, -1 once the data runs out
        for (int i = 0; i < 310; i++) {
            // The position is advanced before the bounds check, so the value comes from the two
            // bytes just behind the new position. Only the low byte is masked. The short cast
            // drops any sign bits from the high byte, so bytes 0x01 0xF4 give 500.
            shortTable[i] = (reader.position += 2) > reader.limit && !refillAndAdvance(reader, 2) ? (short) -1
                    : (short) (reader.buffer[reader.position - 2] << 8 | reader.buffer[reader.position - 1] & 0xff);
        }
        intTable = new int[218];
        for (int i = 0; i < 218; i++) {
            // The top byte needs no mask because shifting by 24 pushes its sign bits out. Bytes 00
            // 00 01 00 give 256.
            intTable[i] = (reader.position += 4) > reader.limit && !refillAndAdvance(reader, 4) ? -1
                    : reader.buffer[reader.position - 4] << 24 | (reader.buffer[reader.position - 3] & 0xff) << 16
                    | (reader.buffer[reader.position - 2] & 0xff) << 8 | reader.buffer[reader.position - 1] & 0xff;
        }
        reader = closeReader(reader);
        gameInProgress = false;
        playing = false;
        paintingOverlay = false;
        needsRedraw = false;
        if (!active) {
            startTime = (int) System.currentTimeMillis();
            clock = 0;
            timeSampleCount = 0;
            averageFrameTime = 0;
            clearInput();
            // Only a stored record of exactly 7 bytes is used. Otherwise the defaults are all zero
            // except options 0 and 6.
            if ((options = loadRecord("ropt")) == null || options.length != 7) {
                if (options != null) {
                    options = null;
                }
                options = new byte[7];
                for (int i = 0; i < 7; i++) {
                    options[i] = 0;
                }
                options[0] = 1;
                options[6] = 1;
            }
            canUpdate = true;
            sprites = new Sprite[250];
            for (int i = 0; i < 250; i++) {
                sprites[i] = new Sprite();
            }
            // -1 marks an empty slot. The 250 here must match the 250-object scans in updateMenu.
            slotById = new int[250];
            for (int i = 0; i < 250; i++) {
                slotById[i] = -1;
            }
            freeNodeStack = new int[250];
            freeNodeCount = 0;
            eventArgs = new int[4];
            actions = new KeyAction[25];
            for (int i = 0; i < 25; i++) {
                actions[i] = new KeyAction();
            }
            clearActions();
            nextNodeId = 1;
            setPointerMode(1);
            focusNode = -1;
            pointerSpeedY = 0;
            pointerSpeedX = 0;
            dragNodeX = -1;
            dragNodeY = -1;
            initTree();
            waitingForStart = true;
            pendingScreen = -1;
            introKeySent = false;
            menuBuilt = false;
            firstVisibleRow = -1;
            resumeScreen = -1;
            confirmActive = false;
            touchConsumed = false;
            touchWasDown = false;
            keyHandled = false;
            keyHoldTime = -1400;
            progressTable = null;
            selectedEpisode = 0;
            pendingEpisode = 0;
            dialogOpen = false;
            slotCount = -1;
            slotIndex = -1;
            mainMenuShown = false;
            scrollHandle = -1;
            backHandle = -1;
            pendingAction = -1;
            menuHandle = -1;
            dialogLabelId = -1;
            currentText = "";
            fadeIn = false;
            canScrollForward = false;
            menuOpening = false;
            menuClosing = false;
            animPhase = 0;
            screenChanged = false;
            actionDeferred = false;
            deferredCommand = -1;
            deferredAction = -1;
            checkLabelWidth = 0;
            scrollTicks = 0;
            menuTime = 0;
            secondaryListY = 0;
            primaryListY = 0;
            secondarySelection = -1;
            primarySelection = -1;
            choiceDialog = false;
            characterTable = null;
            shapeData = null;
            shapePlacements = null;
            nodeCommands = null;
            shapeIndex = null;
            titleLines = null;
            bodyLines = null;
            inventoryTable = null;
            entryTable = null;
            scriptLabels = null;
            scriptCode = null;
            endScriptCode = null;
            combinations = null;
            linkRecords = null;
            hooks = null;
            moveRecords = null;
            pathRecords = null;
            scriptData = null;
            dialogLines = null;
            portraitSlots = new int[4];
            speakerSlots = new int[4];
            resetEffects();
            dragAreaX = new int[10];
            dragAreaY = new int[10];
            dragAreaWidths = new int[10];
            dragAreaHeights = new int[10];
            inertiaX = new int[10];
            inertiaY = new int[10];
            velocityX = new int[10];
            velocityY = new int[10];
            dragAreaReady = new boolean[10];
            dragAreaGrabbed = new boolean[10];
            rectX = new int[64];
            rectY = new int[64];
            rectWidth = new int[64];
            rectHeight = new int[64];
            rectKeys = new int[64];
            for (int i = 0; i < 64; i++) {
                rectKeys[i] = -1;
            }
            resetLinks();
            taskLabels = null;
            taskTable = null;
            goalLabels = null;
            goalTable = null;
            geometry = null;
            kinds = null;
            pieceOffsets = null;
            pieceRotations = null;
            trayPositions = null;
            sceneLoaded = false;
            sceneType = 0;
            lastUpdateTime = clock;
            clearSegments();
            blocked = false;
            startupStage = 1;
            wasHidden = false;
            int[] commands = {11, 13, 12};
            for (int i = 0; i < 3; i++) {
                selectEpisode(commands[i], "R");
            }
            loadAssets(0);
            active = true;
            enabled = true;
        }
        gameInProgress = false;
        playing = false;
        paintingOverlay = false;
        needsRedraw = false;
        showLoadingLabel = false;
        canvasHidden = false;
        openMenu();
        resetTimer();
        while (gameThread != null) {
            idleAllowed = false;
            // While canvasHidden is set, the loop sleeps in 100 ms steps but still checks
            // gameThread, so shutdown ends it from here too.
            while (canvasHidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    return;
                }
            }
            processInput();
            updateTimer();
            if (gameThread == null) {
                return;
            }
            if (activeMode != 0 && (activeMode & 2) != 0) {
                // While dragging, the selection becomes the last entry whose offset is at or below
                // the anchor's offset plus the drag distance. lineTops must ascend for this to
                // pick the entry under the pointer. For example, offsets 0, 40, 80 with anchor 0
                // and a drag of 50 select entry 1.
                if (isKeyDown(251) && textDragging) {
                    int delta = pressY - touchY;
                    short anchor = lineTops[dragStartRow];
                    for (int i = 0; i < scrollRowCount; i++) {
                        if (anchor + delta >= lineTops[i]) {
                            scrollRow = i;
                        }
                    }
                } else if ((activeMode & 4) != 0 && isKeyDown(251)) {
                    // Keys move the selection only while it stays inside 0 to scrollRowCount - 1.
                    if (isUpArrowTouched() && scrollRow > 0) {
                        scrollBy(4);
                    }
                    if (isDownArrowTouched() && scrollRow < scrollRowCount - 1) {
                        scrollBy(2);
                    }
                }
            }
            if (inputMode == 2) {
                int touched = findSpriteAtCursor();
                int dx = getCursorX() - anchorX;
                int dy = getCursorY() - anchorY;
                // Speed in pixels per second, kept in 22.10 fixed point for the division. For
                // example, dx 5 over a 20 ms frame gives (5120000 / 20) >> 10 = 250. A zero
                // frameDelta gives 0 instead of dividing. The product stays within int only while
                // |dx| is under about 2097 pixels.
                int speedX = frameDelta > 0 ? (dx * 1000 << 10) / frameDelta >> 10 : 0;
                int speedY = frameDelta > 0 ? (dy * 1000 << 10) / frameDelta >> 10 : 0;
                // smoothing weight in 16.16 fixed point
                int weight;
                // Blend weight is frameDelta / 50 ms, capped at 1.0. For example, a 20 ms frame
                // gives weight 26214 (0.4) and rest 39322, so velocity becomes 0.4 of the new
                // speed plus 0.6 of the old one. Frames of 50 ms or longer replace the velocity
                // outright.
                if ((weight = (frameDelta << 16) / 50) > 65536) {
                    weight = 65536;
                }
                int rest = 65536 - weight;
                pointerSpeedX = (weight * speedX >> 16) + (rest * pointerSpeedX >> 16);
                pointerSpeedY = (weight * speedY >> 16) + (rest * pointerSpeedY >> 16);
                // The hovered object can die between frames, so it is dropped before any release.
                if (!isValidId(focusNode)) {
                    focusNode = -1;
                }
                // When the pointer is over no object, the held object is released.
                if (touched == -1 && focusNode != -1) {
                    resetWithAncestors(focusNode);
                    focusNode = -1;
                }
                switch (currentMode) {
                    case 3:
                        handleTouchDrag();
                        // falls through
                    case 1:
                        // An object in state 3 stays held when the pointer moves off it.
                        if (focusNode != touched && focusNode != -1 && getNodeState(focusNode) != 3) {
                            resetWithAncestors(focusNode);
                        }
                        if (isNodeValid(touched)) {
                            // Objects already in state 1 or 3 are not pressed again, so a press
                            // fires once per hold.
                            if (getNodeState(touched) != 1 && getNodeState(touched) != 3) {
                                highlightWithAncestors(touched);
                            }
                        } else {
                            // Touching a non-selectable object counts as touching nothing, so
                            // focusNode becomes -1 below.
                            touched = -1;
                        }
                        break;
                    case 2:
                        if (touched != focusNode) {
                            setNodeState(focusNode, 0);
                        }
                        handleTouchDrag();
                        break;
                    default:
                        break;
                }
                // The pointer position is stored after use so the next dx and dy measure only one
                // frame of motion.
                anchorX = getCursorX();
                anchorY = getCursorY();
                focusNode = touched;
            }
            int elapsed = frameDelta;
            pendingStepTime += frameDelta;
            // fixed 16 ms simulation steps
            while (pendingStepTime >= 16) {
                processMode();
                updateFrame(sprites[0]);
                updateMotionState(sprites[0]);
                pendingStepTime -= 16;
            }
            refreshNode(sprites[0]);
            releaseExpired();
            lastElapsed = elapsed;
            if (playing) {
                if (!updateScene()) {
                    switchingScreens = true;
                    // gameThread is checked before tearing the game down, so a shutdown during the
                    // switch does not rebuild the menu.
                    if (gameThread == null) {
                        return;
                    }
                    leaveScene();
                    clearInput();
                    gameInProgress = false;
                    playing = false;
                    needsRedraw = false;
                    openMenu();
                    resetTimer();
                    switchingScreens = false;
                }
            } else if (!updateMenu()) {
                switchingScreens = true;
                if (gameThread == null) {
                    return;
                }
                needsRedraw = false;
                playing = true;
                if (!gameInProgress) {
                    closeMenu();
                    clearInput();
                    gameInProgress = true;
                    loadEpisode();
                } else if (message != null) {
                    layoutText(viewX, layoutFont, message, lineMaxWidth, layoutMaxHeight, false, layoutAligned);
                    activeMode = savedActiveMode;
                }
                resetTimer();
                switchingScreens = false;
            }
            if (gameThread == null) {
                return;
            }
            if (needsRedraw) {
                instance.repaintNow();
                // keyEventArrived is cleared before each 10 ms sleep. The wait continues until
                // painting has finished and no new repaint was flagged during the sleep.
                do {
                    keyEventArrived = false;
                    try {
                        Thread.sleep(10L);
                    } catch (Exception e) {}
                } while (!paintDone || keyEventArrived);
                needsRedraw = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {}
            }
            // The plain & evaluates all three conditions. idleAllowed is cleared at the top of
            // every pass, so it must be set again within the pass for this wait to happen. The
            // wait lasts at most 10 s. lastKeyTime changes only when the wait throws.
            if (!playing & idleAllowed & lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (inputLock) {
                    try {
                        inputLock.wait(10000L);
                    } catch (Exception e) {
                        lastKeyTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void shutdown() {
        // Clearing gameThread first makes the run loop return at its next check.
        gameThread = null;
        saveOptions();
        // Resources are released only if they were loaded, in 14 groups matching the image group
        // table.
        if (dataReady) {
            for (int i = 0; i < 14; i++) {
                episodes[i].name = null;
                episodes[i] = null;
            }
            episodes = null;
            for (int i = 0; i < episodeKeys.length; i++) {
                episodeKeys[i] = null;
            }
            episodeKeys = null;
            for (int i = 0; i < 14; i++) {
                releaseImageRange(i);
            }
            packImageWidths = null;
            packImageHeights = null;
            for (int i = 0; i < 14; i++) {
                clearPackStrings(i);
            }
            intSectionLengths = null;
            intSectionOffsets = null;
            dataReady = false;
        }
    }

    private static void returnToMenu() {
        playing = false;
        openMenu();
    }

    private static void loadPackImages() {
        int slot = packSlot;
        if (packImageCount < 1) {
            return;
        }
        int length = tileBuffer.length;
        // The palettes are deep-copied and swapped for packPalettes while the pack images are
        // built, then restored at the end.
        short[][] backup = new short[palette.length][0];
        for (int i = 0; i < palette.length; i++) {
            backup[i] = new short[palette[i].length];
            for (int j = 0; j < palette[i].length; j++) {
                backup[i][j] = palette[i][j];
            }
        }
        palette = packPalettes;
        openEpisodeData(slot, 0);
        activeBuffer.position += packDataOffsets[0];
        for (int i = 0; i < packImageCount; i++) {
            // Only the remainder modulo 65536 is used as the image index. For example, 131077
            // gives 5.
            int index = packImageIds[i] % 65536;
            tick(10, i);
            int width = packImageWidths[index];
            int height = packImageHeights[index];
            if (width > 0 && height > 0) {
                colorMode = packColorModes[i];
                blockWidth = width;
                blockHeight = height;
                int dataSize;
                int needed;
                // color type 255 takes four bytes per pixel
                if ((needed = (dataSize = (colorMode == 255 ? blockWidth << 2 : blockWidth) * blockHeight) + (dataSize >> 7) + 500 + 768) > tileBuffer.length) {
                    tileBuffer = null;
                    tileBuffer = new byte[needed];
                }
                // Raw pixels go at the end of the buffer with one byte left spare. The finished
                // image is read back from offset 0 for pngLength bytes.
                int start = tileBuffer.length - dataSize - 1;
                readBytes(activeBuffer, tileBuffer, start, dataSize);
                try {
                    encodePng(start);
                    // If one image fails to build, its slot is left unchanged and loading
                    // continues with the next image.
                    packImages[index] = Image.createImage(tileBuffer, 0, pngLength);
                } catch (Exception e) {}
                // An enlarged buffer is dropped back to its original size after each image, so the
                // larger allocation is not kept between images.
                if (length != tileBuffer.length) {
                    tileBuffer = null;
                    tileBuffer = new byte[length];
                }
            }
        }
        clearPendingReader();
        palette = backup;
    }

    private static void releaseImageRange(int group) {
        // Each of the 14 groups has its first image index at intTable[96 + group] and its image
        // count 14 entries later, at intTable[110 + group]. This is why shutdown loops over
        // exactly 14 groups.
        int first = intTable[group + 96];
        int count = intTable[group + 110];
        for (int i = 0; i < count; i++) {
            packImages[first % 65536 + i] = null;
        }
    }

    private static void openMenu() {
        if (waitingForStart) {
            loadAssets(1);
            return;
        }
        leaveMenu = false;
        screenStackTop = -1;
        if (gameInProgress) {
            // When resuming, a stored resumeScreen is shown once and then forgotten. Without one,
            // screen 2 is shown.
            if (resumeScreen != -1) {
                pushScreen(resumeScreen);
                resumeScreen = -1;
                return;
            }
            pushScreen(2);
            return;
        }
        loadAssets(3);
        // The menu is built only once. Later calls just show screen 0 again.
        if (!menuBuilt) {
            loadAssets(2);
            setFocusMode(0);
            buildMenu();
            mainMenuShown = true;
            startupStage = 2;
            menuBuilt = true;
        }
        pushScreen(0);
        // A pending screen opens on top of screen 0 and is consumed.
        if (pendingScreen != -1) {
            pushScreen(pendingScreen);
            pendingScreen = -1;
        }
    }

    private static void closeMenu() {
        // Asset group 3 is loaded again every time openMenu runs outside the intro.
        releaseSection(3);
        pendingText = null;
    }

    private static boolean updateMenu() {
        if (waitingForStart) {
            if (!introKeySent && !confirmActive) {
                initTree();
                // Only one synthetic key press is sent during the intro. introKeySent blocks
                // repeats.
                instance.keyPressed(shortTable[28] - 204);
                introKeySent = true;
            }
            needsRedraw = true;
            return true;
        }
        if (leaveMenu) {
            // The current screen is the top of screenStack once the menu is built and the stack is
            // non-empty. Otherwise it is screen 0.
            int screen = menuBuilt && screenStackTop >= 0 ? screenStack[screenStackTop] : 0;
            onMenuEvent(screen, 1, 1);
            return false;
        }
        int screen = menuBuilt && screenStackTop >= 0 ? screenStack[screenStackTop] : 0;
        // Menu processing is skipped while the menu is locked on screens 0 or 5 once the main menu
        // has been shown.
        if (!blocked || !mainMenuShown || screen != 0 && screen != 5) {
            if (wasHidden) {
                wasHidden = false;
            }
            // Later matching objects overwrite earlier ones, so the last match in slot order wins.
            // Screens 4 and 6 set the secondary target and screens 0 and 2 set the primary one.
            if ((screen == 0 || screen == 4 || screen == 2 || screen == 6) && !actionDeferred) {
                int index = 0;
                int objectId = sprites[0].id;
                while (index < 250) {
                    if (!sprites[index].free) {
                        int state = getNodeState(objectId);
                        if (getNodeValue(objectId, 0) == 2 && (state == 2 || state == 1)) {
                            int value = getNodeValue(objectId, 1);
                            if (screen != 4 && screen != 6) {
                                primarySelection = value;
                            } else {
                                secondarySelection = value;
                            }
                        }
                    }
                    index++;
                    // index reaches 250 on the final pass, and the modulo keeps that last read
                    // inside the array.
                    objectId = sprites[index % 250].id;
                }
            }
            if (pendingAction != -1) {
                // -3 sends event 4 only while a dialog is open. Otherwise it is simply cleared
                // below.
                if (pendingAction == -3) {
                    if (scrollHandle != -1) {
                        onMenuEvent(menuBuilt && screenStackTop >= 0 ? screenStack[screenStackTop] : 0, 4, 0);
                        pendingAction = -1;
                        needsRedraw = true;
                        return true;
                    }
                } else if (pendingAction == -2) {
                    goBack();
                    screenChanged = true;
                    actionDeferred = false;
                } else {
                    pushScreen(pendingAction);
                    screenChanged = true;
                    actionDeferred = false;
                }
                pendingAction = -1;
            }
            menuTime += frameDelta;
            if (fadeIn || canScrollForward || screenChanged || actionDeferred || screen == 5) {
                idleAllowed = false;
            }
            if (fadeIn) {
                menuTime = 0;
                fadeIn = false;
            }
            if (screenChanged) {
                menuTime = 0;
                screenChanged = false;
            } else {
                if (menuClosing && !actionDeferred) {
                    animPhase = 0;
                    menuClosing = false;
                    if (pendingAction == -1) {
                        // Setting -3 makes a later pass send the dialog event, unless another
                        // command is already pending.
                        pendingAction = -3;
                    }
                    switch (deferredAction) {
                        case 6:
                            // Commands 10 and 11 are the dialog's confirm and cancel in
                            // executeCommand.
                            executeCommand(10, 1);
                            needsRedraw = true;
                            return true;
                        case 7:
                            executeCommand(11, 1);
                            needsRedraw = true;
                            return true;
                        default:
                            break;
                    }
                }
                if (!menuOpening && !menuClosing) {
                    if (!actionDeferred && !canScrollForward) {
                        if (screen == 5 && (isKeyDown(131072) || isKeyDown(131074))) {
                            int index = 0;
                            int objectId = sprites[0].id;
                            while (index < 250) {
                                if (!sprites[index].free && getNodeValue(objectId, 0) == 13 && getNodeHeight(objectId) < getNodeValue(objectId, 2)) {
                                    int step;
                                    // The step is frameDelta * 298 / 256, at least 1 pixel. A 16 ms
                                    // frame moves 18 pixels. Key 131072 moves down and 131074
                                    // moves up.
                                    if ((step = 298 * frameDelta >> 8) <= 0) {
                                        step = 1;
                                    }
                                    setTarget(objectId, computeX(objectId), computeY(objectId) + (isKeyDown(131072) ? step : -step));
                                }
                                index++;
                                objectId = sprites[index % 250].id;
                            }
                        }
                    } else {
                        // A queued action is consumed exactly once. Both flags are cleared before
                        // it runs.
                        actionDeferred = false;
                        canScrollForward = false;
                        switch (deferredAction) {
                            case 2:
                                {
                                    executeCommand(deferredCommand, 1);
                                    break;
                                }
                            case 4:
                                goBack();
                                break;
                            case 6:
                                executeCommand(10, 1);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        needsRedraw = true;
        return true;
    }

    // opens a confirmation dialog for commands that need one; true when the command may run now
    private static boolean confirmCommand(int command) {
        // The command table starts at 198 with four shorts per command. Command 7 uses entries 226
        // to 229. Here the second short of the entry equal to 1 means the command needs a
        // confirmation dialog.
        short kind = shortTable[198 + ((command << 2) + 1)];
        if (!confirmActive && kind == 1) {
            confirmActive = true;
            // The command is remembered so the dialog's confirm command (10) can run it later.
            // Command 11 closes the dialog without running it.
            commandToConfirm = command;
            modeBeforeConfirm = activeMode;
            pendingText = replaceParam(strings[10], strings[shortTable[198 + ((command << 2) + 3)] % 65440], 1);
            int screen = menuBuilt && screenStackTop >= 0 ? screenStack[screenStackTop] : 0;
            onMenuEvent(screen, 2, command);
            return false;
        }
        return true;
    }

    private static void executeCommand(int command, int flag) {
        short kind = shortTable[198 + (command << 2)];
        short value = shortTable[198 + ((command << 2) + 1)];
        if (kind == 1) {
            pushScreen(value);
        }
        if (kind == 4) {
            // The option byte flips between 0 and 1 and is saved at once. Switching option 0 on
            // vibrates for 200 ms.
            options[value] = (byte) (1 - options[value]);
            saveOptions();
            if (value == 0 && options[0] != 0) {
                vibrate(200);
            }
        }
        if (kind == 5) {
            saveOptions();
        }
        if (kind == 2 && confirmCommand(command)) {
            if (command == 7) {
                leaveMenu = true;
            }
            if (command == 5) {
                controller.destroyApp(false);
            }
            if (command == 9) {
                goBack();
            }
            if (command == 10) {
                // confirmActive stays true while the confirmed command runs again. That lets
                // confirmCommand pass it through instead of asking a second time. It is cleared
                // only after that call returns.
                if (commandToConfirm != -1) {
                    executeCommand(commandToConfirm, 1);
                    confirmActive = false;
                    setCurrentScene(modeBeforeConfirm, false);
                } else {
                    confirmActive = false;
                }
                int screen = menuBuilt && screenStackTop >= 0 ? screenStack[screenStackTop] : 0;
                onMenuEvent(screen, 3, commandToConfirm);
            }
            if (command == 11) {
                confirmActive = false;
                if (commandToConfirm != -1) {
                    setCurrentScene(modeBeforeConfirm, false);
                }
                int screen = menuBuilt && screenStackTop >= 0 ? screenStack[screenStackTop] : 0;
                onMenuEvent(screen, 3, commandToConfirm);
            }
        }
        if (kind == 3 && confirmCommand(command)) {
            switch (command) {
                case 0:
                case 13:
                    leaveMenu = true;
                    return;
                case 1:
                    pendingEpisode = 8;
                    // The saved progress becomes 8 either way. Command 13 is used when it is
                    // already 8, and 12 otherwise.
                    executeCommand(selectedEpisode == pendingEpisode ? 13 : 12, 1);
                    return;
                case 8:
                    leaveMenu = true;
                    touchConsumed = true;
                    return;
                case 12:
                case 14:
                    selectedEpisode = pendingEpisode;
                    leaveMenu = true;
                    return;
                case 26:
                    // This requires progressTable to be loaded. Every fourth field, starting at
                    // offset 3, is reset to -1.
                    for (int i = 0; i < progressTable.length; i += 4) {
                        progressTable[i + 3] = -1;
                    }
                    selectedEpisode = 0;
                    shortTable[200] = 2;
                    clearSavedGame();
                    saveProgress();
                    break;
                default:
                    break;
            }
        }
    }

    private static int lookupEntry(int index) {
        short slot = shortTable[index + 184];
        // The top bit is cleared, so the result lies in 0 to 32767. For example, 0x8005 gives 5.
        return (short) (shortTable[113 + slot] & ~0x8000);
    }

    private static int getChildAt(int screen, int index) {
        short base = shortTable[screen + 184];
        int found = 0;

        // Entries 3 .. count+2 of the screen record are child ids, with the count at entry 2.
        // Empty slots (-1) and children whose state is 2 are skipped. Returns -1 when fewer than
        // index + 1 visible children exist.
        for (int slot = 3; slot < shortTable[113 + (base + 2)] + 3; ++slot) {
            short child;
            if ((child = shortTable[113 + (base + slot)]) != -1
                    && shortTable[198 + ((child << 2) + 2)] != 2) {
                if (found == index) {
                    return child;
                }

                ++found;
            }
        }

        return -1;
    }

    private static void refreshCurrentScreen() {
        if (screenStackTop >= 0) {
            int screen = screenStack[screenStackTop];
            short base = shortTable[screen + 184];
            // Bit 15 of the first entry is masked off before the value is used as the layout kind.
            screenKind = (short) (shortTable[113 + base] & ~0x8000);
            screenTitleId = shortTable[113 + (base + 1)];
            screenChildCount = 0;
            firstVisibleRow = 0;
            setCurrentScene(0, false);
            int lineHeight = getFontHeight(1024);
            // A zero line height leaves count at its previous value.
            if (lineHeight != 0) {
                // Number of list lines that fit between the header and footer.
                visibleRows = (297 - getFontHeight(0) - (22 + getFontHeight(1)))
                        / lineHeight;
            }

            // Keeps scrollPos inside the visible window: firstVisibleRow <= scrollPos <=
            // firstVisibleRow + visibleRows - 1. With visibleRows 5 and scrollPos 7,
            // firstVisibleRow becomes 3.
            if (firstVisibleRow > scrollPos) {
                firstVisibleRow = scrollPos;
            }

            if (firstVisibleRow <= scrollPos - visibleRows) {
                firstVisibleRow = scrollPos - visibleRows + 1;
            }

            // Kind 0 is a list of children and kind 1 a single message; for a message
            // screenChildCount becomes 1.
            if (screenKind == 0) {
                for (int slot = 3; slot < shortTable[113 + (base + 2)] + 3; ++slot) {
                    short child;
                    if ((child = shortTable[113 + (base + slot)]) != -1
                            && shortTable[198 + ((child << 2) + 2)] != 2) {
                        childIds[screenChildCount] = child;
                        ++screenChildCount;
                    }
                }
            } else if (screenKind == 1) {
                String str = "";
                short kind = shortTable[113 + (base + 2)];
                short resID = shortTable[113 + (base + 3)];
                switch (kind) {
                    case 1:
                        str = strings[resID % 65440];
                        // Screen 3 appends strings[64] after a blank line.
                        if (screen == 3) {
                            str = (new StringBuffer()).append(str)
                                    .append("\n\n").append(strings[64]).toString();
                        }
                        break;
                    default:
                        break;
                }

                messageText = str;
                ++screenChildCount;
            }

            if (!waitingForStart && !confirmActive) {
                onMenuEvent(screen, 0, 0);
            }

            if (screenKind == 0) {
                getFontHeight(1024);
                getFontHeight(1);
            }
        }
    }

    private static void pushScreen(int screen) {
        // The screen being covered is notified with state 1 before the new screen is pushed.
        if (screenStackTop >= 0) {
            onMenuEvent(menuBuilt && screenStackTop >= 0 ? screenStack[screenStackTop]
                    : 0, 1, 0);
            scrollHistory[screenStackTop] = scrollPos;
        }

        // screenStack holds 5 levels, so at most 5 screens can be open.
        screenStack[++screenStackTop] = screen;
        scrollPos = 0;
        refreshCurrentScreen();
    }

    private static void goBack() {
        if (screenStackTop > 0) {
            popScreen();
        } else if (!gameInProgress) {
            executeCommand(5, 1);
        } else {
            leaveMenu = true;
        }
    }

    private static void popScreen() {
        onMenuEvent(menuBuilt && screenStackTop >= 0 ? screenStack[screenStackTop] : 0, 1, 0);
        --screenStackTop;
        // The revealed screen gets back its own scroll position from scrollHistory.
        scrollPos = scrollHistory[screenStackTop];
        refreshCurrentScreen();
    }

    private static int getMenuState() {
        // The order matters: a disabled menu and game over override the stack depth.
        if (!enabled) {
            return -1;
        } else if (confirmActive) {
            return 9;
        } else if (screenStackTop > 0) {
            return 12;
        } else {
            return gameInProgress ? 15 : 14;
        }
    }

    private static int[] growIntArray(int[] source) {
        int[] grown;
        // A null array starts at 8 entries; otherwise capacity doubles, e.g. 8 → 16, and existing
        // entries are copied.
        if (source == null) {
            grown = new int[8];
        } else {
            grown = new int[source.length << 1];
            for (int index = 0; index < source.length; index++) {
                grown[index] = source[index];
            }
        }

        return grown;
    }

    private static int roundToMultiple(int value, int step) {
        int remainder;
        if (value >= 0) {
            remainder = value % step;
        } else {
            // For negative values this yields a remainder in 0..step-1. With -7 and 5: (-6 / 5 -
            // 1) = -2, so the remainder is -7 + 10 = 3.
            remainder = value - step * ((value + 1) / step - 1);
        }

        // Rounds to the nearest multiple of step, with halves going up: 7 → 5, 8 → 10, 6 with step
        // 4 → 8, and -7 with step 5 → -5. step must be positive; zero divides by zero.
        return remainder * 2 < step ? value - remainder : value - remainder + step;
    }

    private static void setSlotValue(int key, int value) {
        int slot;
        // Keys of 250 and above fold into the table as key % 249 + 1, e.g. 260 → 12. Smaller keys
        // index directly, so negative keys throw.
        if (key >= 250) {
            slot = key % 249 + 1;
        } else {
            slot = key;
        }

        slotById[slot] = value;
    }

    private static int findSpriteIndex(int spriteID) {
        if (spriteID < 0) {
            return -1;
        } else {
            // Sprite ids hash to slot id % 250. The search probes downward from there, then
            // upward, so a sprite can sit in any free slot. Callers that index sprites with the
            // result assume the id exists, because -1 throws.
            for (int index = spriteID % 250; index >= 0; --index) {
                if (!sprites[index].free && sprites[index].id == spriteID) {
                    return index;
                }
            }

            for (int index = spriteID % 250 + 1; index < 250; ++index) {
                if (!sprites[index].free && sprites[index].id == spriteID) {
                    return index;
                }
            }

            return -1;
        }
    }

    private static void handleTouchDrag() {
        // dx and dy are measured before setPointerMode, which moves the anchor and drag start to
        // the current touch; later reads of anchorX and anchorY see the new value.
        int dx = touchX - anchorX;
        int dy = touchY - anchorY;
        // Until an axis has a drag node, movement must exceed 10 px from the drag start. Once
        // dragging, any change from the anchor counts.
        boolean movedX = dragNodeX == -1
                ? (touchX - dragStartX < 0 ? -(touchX - dragStartX) : touchX - dragStartX) > 10
                : dx != 0;
        boolean movedY = dragNodeY == -1
                ? (touchY - dragStartY < 0 ? -(touchY - dragStartY) : touchY - dragStartY) > 10
                : dy != 0;
        if (movedX) {
            int hit = findHandlerAt(896, anchorX, anchorY);
            if (dragNodeX == -1 && hit != -1 && getNodeState(hit) != 5) {
                setPointerMode(3);
                dragNodeX = hit;
                setNodeState(hit, 3);
                setFromPoint(dragNodeX, anchorX, -1);
                eventArgs[0] = dx;
                eventArgs[2] = touchX - absoluteX(dragNodeX, 0);
                eventArgs[3] = touchY - absoluteY(dragNodeX, 0);
                sendEvent(dragNodeX, 512);
                setToPoint(dragNodeX, touchX, -1);
                sendEvent(dragNodeX, 128);
            }

            eventArgs[0] = dx;
            sendEvent(dragNodeX, 512);
        }

        if (movedY) {
            int hit = findHandlerAt(28672, anchorX, anchorY);
            if (dragNodeY == -1 && hit != -1 && getNodeState(hit) != 5) {
                setPointerMode(3);
                dragNodeY = hit;
                setNodeState(dragNodeY, 3);
                // A vertical drag is kept only on a root sprite; otherwise the axis returns to no
                // drag node.
                if (!isValidId(dragNodeY)) {
                    dragNodeY = -1;
                } else {
                    setFromPoint(dragNodeY, -1, anchorY);
                    eventArgs[1] = dy;
                    eventArgs[2] = touchX - absoluteX(dragNodeY, 0);
                    eventArgs[3] = touchY - absoluteY(dragNodeY, 0);
                    sendEvent(dragNodeY, 16384);
                    setToPoint(dragNodeY, -1, touchY);
                    sendEvent(dragNodeY, 4096);
                }
            }

            eventArgs[1] = dy;
            sendEvent(dragNodeY, 16384);
        }
    }

    private static void setPointerMode(int mode) {
        // Nothing happens when the mode is unchanged, including the re-anchoring at the end.
        if (mode != currentMode) {
            if (mode == 2) {
                setNodeState(findSpriteAtCursor(), 2);
            }

            if (currentMode == 2) {
                int node = findSpriteAtCursor();
                if (mode != 3 && getNodeState(node) == 2) {
                    eventArgs[2] = touchX - absoluteX(node, 0);
                    eventArgs[3] = touchY - absoluteY(node, 0);
                    sendEvent(node, 64);
                }
            }

            // Leaving drag mode releases both axes: their scale limits are cleared, their state is
            // reset, end flags are fired with the cursor offset, and the axis is marked as not
            // dragging.
            if (currentMode == 3) {
                if (dragNodeX != -1) {
                    setToPoint(dragNodeX, 0, 0);
                    setFromPoint(dragNodeX, 0, 0);
                    setNodeState(dragNodeX, 0);
                    eventArgs[2] = touchX - absoluteX(dragNodeX, 0);
                    eventArgs[3] = touchY - absoluteY(dragNodeX, 0);
                    sendEvent(dragNodeX, 256);
                    dragNodeX = -1;
                }

                if (dragNodeY != -1) {
                    setToPoint(dragNodeY, 0, 0);
                    setFromPoint(dragNodeY, 0, 0);
                    setNodeState(dragNodeY, 0);
                    eventArgs[2] = touchX - absoluteX(dragNodeY, 0);
                    eventArgs[3] = touchY - absoluteY(dragNodeY, 0);
                    sendEvent(dragNodeY, 8192);
                    dragNodeY = -1;
                }
            }

            // Re-anchoring here makes the 10 px drag threshold count from the mode change.
            anchorX = dragStartX = touchX;
            anchorY = dragStartY = touchY;
            currentMode = mode;
        }
    }

    private static int findSpriteAtCursor() {
        return findNodeAt(touchX, touchY);
    }

    private static int getCursorX() {
        return touchX;
    }

    private static int getCursorY() {
        return touchY;
    }

    private static void setFocusMode(int mode) {
        focusMode = mode;
    }

    private static void setSelectedSprite(int spriteID) {
        // The previous selection is hidden only if it is a root sprite; the new one is shown only
        // if it has flag 0x80 and is not a container.
        if (isValidId(activeSprite) && activeSprite != -1) {
            resetWithAncestors(activeSprite);
        }

        if (spriteID != -1 && (sprites[findSpriteIndex(spriteID)].flags & 0x80) != 0 && !isInactive(spriteID)) {
            highlightWithAncestors(spriteID);
        }

        activeSprite = spriteID;
        // After selecting, ancestors are scrolled so the new sprite is inside their visible area.
        if (spriteID != -1) {
            scrollIntoView(activeSprite);
        }
    }

    private static void steerSelection(int relX, int relY) {
        if (activeSprite == -1) {
            return;
        }

        int lengthSquared = relX * relX + relY * relY;
        int magnitude = 0;
        int shift = 0;

        // Shrinking by 4 per round keeps the square root within 8 bits so the bit loop cannot
        // overflow; the root is scaled back by 2^shift. For (200, 0): 40000 becomes 10000 with
        // shift 1, the root is 100, and the length is 200.
        while (lengthSquared >= 32768) {
            lengthSquared >>= 2;
            ++shift;
        }

        // integer square root, bit by bit
        for (int bit = 15; bit >= 0; --bit) {
            int candidate;
            if ((candidate = magnitude | 1 << bit) * candidate <= lengthSquared) {
                magnitude |= candidate;
            }
        }

        // The direction is normalised to length 256 in 8.8 fixed point. For (3, 4) the length is
        // 5, so dir = (153, 204). A zero vector gives length 0 and the division throws, so callers
        // must pass a non-zero offset.
        int length = magnitude << shift;
        int dirX = (relX << 8) / length;
        int dirY = (relY << 8) / length;

        Sprite current = sprites[findSpriteIndex(activeSprite)];
        eventArgs[0] = dirX;
        eventArgs[1] = dirY;
        sendEvent(current.id, 2097152);

        int start = activeSprite;
        int target;
        if (start == -1) {
            target = -1;
        } else {
            int[] direction = new int[2];
            direction[0] = dirX;
            direction[1] = dirY;
            target = resolveValue(start, 2, direction);
        }

        // Integer.MIN_VALUE from resolveValue means no answer, so the geometric search below
        // runs; any other value, even the current sprite, ends the call.
        if (target != Integer.MIN_VALUE) {
            if (target != activeSprite) {
                setSelectedSprite(target);
            }
            return;
        }

        int from = activeSprite;
        Sprite origin = sprites[findSpriteIndex(from)];
        int originX = origin.width >> 1;
        int originY = origin.height >> 1;
        int node = from;
        int found = -1;
        // In focus mode 0 the search starts at the sprite's centre in local coordinates and climbs
        // one parent per round. The node's x and y are added each time so the origin stays in the
        // next ancestor's coordinates.
        if (focusMode == 0) {
            for (; found == -1 && node != -1; node = sprites[findSpriteIndex(node)].parent) {
                found = searchNearestSprite(node, originX, originY, dirX, dirY, 128, focusMode);
                originX += sprites[findSpriteIndex(node)].x;
                originY += sprites[findSpriteIndex(node)].y;
            }
        } else {
            found = searchNearestSprite(from, originX, originY, dirX, dirY, 128, focusMode);
        }

        if (found == -1) {
            // nothing in that direction: wrap around from the opposite edge
            Sprite root = sprites[findSpriteIndex(0)];
            int backX = -dirX;
            int backY = -dirY;
            int wrapX = originX;
            int wrapY = originY;
            // Mode 0 moves the origin to the root edge the direction points away from, along the
            // line through the origin with slope dirY/dirX. Mode 1 puts it far outside on that
            // side, so the whole layout lies ahead of it.
            if (focusMode == 0) {
                if (backX < 0) {
                    wrapX = root.x;
                }

                if (backX > 0) {
                    wrapX = root.x + root.width;
                }

                if (backY < 0) {
                    wrapY = root.y;
                }

                if (backY > 0) {
                    wrapY = root.y + root.height;
                }

                if (dirY != 0) {
                    wrapX = (dirX * (wrapY - originY) + originX * dirY) / dirY;
                }

                if (dirX != 0) {
                    wrapY = (dirY * (wrapX - originX) + originY * dirX) / dirX;
                }
            } else {
                if (dirY < 0) {
                    wrapY = 25600000;
                }

                if (dirY > 0) {
                    wrapY = -25600000;
                }

                if (dirX < 0) {
                    wrapX = 25600000;
                }

                if (dirX > 0) {
                    wrapX = -25600000;
                }
            }

            found = searchNearestSprite(0, wrapX, wrapY, dirX, dirY, 128, focusMode);
        }

        if (found != -1) {
            setSelectedSprite(found);
        }
    }

    private static void scrollIntoView(int spriteID) {
        Sprite sprite;
        // Walks from the sprite toward the root and stops at the first ancestor without a scroll
        // offset. Offsets are 8.8 fixed point, hence >> 8.
        for (; (sprite = sprites[findSpriteIndex(spriteID)]).parent != -1; spriteID = sprite.parent) {
            Sprite parent;
            if ((parent = sprites[findSpriteIndex(sprite.parent)]).envelope == null) {
                return;
            }

            int offsetX = resolveX(sprite.id, parent.envelope[0] >> 8);
            int offsetY = resolveY(sprite.id, parent.envelope[1] >> 8);
            // The left and top checks take precedence over right and bottom when a child is larger
            // than its parent. Integer.MIN_VALUE leaves that axis of the target position
            // unchanged.
            if (sprite.x + offsetX < 0) {
                setTarget(sprite.parent, -sprite.x, Integer.MIN_VALUE);
            } else if (sprite.x + sprite.width + offsetX > parent.width) {
                setTarget(sprite.parent, parent.width - sprite.width - sprite.x, Integer.MIN_VALUE);
            }

            if (sprite.y + offsetY < 0) {
                setTarget(sprite.parent, Integer.MIN_VALUE, -sprite.y);
            } else if (sprite.y + sprite.height + offsetY > parent.height) {
                setTarget(sprite.parent, Integer.MIN_VALUE, parent.height - sprite.height - sprite.y);
            }
        }
    }

    private static int searchNearestSprite(int node, int x, int y, int dirX, int dirY, int spriteFlags, int mode) {
        foundSprite = -1;
        switch (mode) {
            case 0:
                scoreChildrenInDirection(node, x, y, dirX, dirY, spriteFlags, Integer.MIN_VALUE);
                break;
            // Mode 1 ignores the hierarchy and scans all 250 slots. On the dominant axis it takes
            // the sprite whose centre is strictly ahead and closest. A tie in |dirX| and |dirY|
            // counts as vertical, and equal distances keep the first sprite found.
            case 1: {
                int bestDistance = Integer.MAX_VALUE;
                int bestId = -1;
                int centerX = absoluteX(node, 0) + x;
                int centerY = absoluteY(node, 0) + y;
                boolean horizontal = (dirX < 0 ? -dirX : dirX) > (dirY < 0 ? -dirY : dirY);
                int index = 0;
                int candidate = sprites[0].id;
                while (index < 250) {
                    if (!sprites[index].free && candidate != node
                            && (sprites[findSpriteIndex(candidate)].flags & spriteFlags) == spriteFlags) {
                        if (horizontal) {
                            int position = absoluteX(candidate, 0) + (getNodeWidth(candidate) >> 1);
                            if ((dirX <= 0 || position > centerX) && (dirX >= 0 || position < centerX)
                                    && (centerX - position < 0 ? -(centerX - position) : centerX - position) < bestDistance) {
                                bestDistance = centerX - position < 0 ? -(centerX - position) : centerX - position;
                                bestId = candidate;
                            }
                        } else {
                            int position = absoluteY(candidate, 0) + (getNodeHeight(candidate) >> 1);
                            if ((dirY <= 0 || position > centerY) && (dirY >= 0 || position < centerY)
                                    && (centerY - position < 0 ? -(centerY - position) : centerY - position) < bestDistance) {
                                bestDistance = centerY - position < 0 ? -(centerY - position) : centerY - position;
                                bestId = candidate;
                            }
                        }
                    }
                    index++;
                    candidate = sprites[index % 250].id;
                }
                foundSprite = bestId;
                break;
            }
            default:
                break;
        }

        return foundSprite;
    }

    private static int scoreChildrenInDirection(int node, int x, int y, int dirX, int dirY, int spriteFlags, int bestScore) {
        Sprite container = sprites[findSpriteIndex(node)];
        for (int index = 0; index < container.childCount; index++) {
            Sprite child;
            if ((child = sprites[findSpriteIndex(container.children[index])]).id != activeSprite
                    && !isInactive(child.id)) {
                int left = child.x;
                int top = child.y;
                int width = child.width;
                int height = child.height;
                int right = left + width;
                int centerX = left + (width >> 1);
                int centerY = top + (height >> 1);
                // Children lacking the required flags are not candidates themselves; their
                // children are searched instead, with the origin moved into the child's
                // coordinates plus a step padding on the dominant axis.
                if ((child.flags & spriteFlags) != spriteFlags) {
                    // not selectable itself: descend into it
                    computeChildBounds(child.id);
                    int padX = 0;
                    int padY = 0;
                    if ((dirY < 0 ? -dirY : dirY) > (dirX < 0 ? -dirX : dirX)) {
                        if (dirY > 0) {
                            padY = 0 + boundsMinY;
                        } else {
                            padY = 0 + boundsMaxY;
                        }
                    } else if (dirX > 0) {
                        padX = 0 + boundsMinX;
                    } else {
                        padX = 0 + boundsMaxX;
                    }
                    bestScore = scoreChildrenInDirection(child.id, x - left + padX, y - top + padY, dirX, dirY, spriteFlags, bestScore);
                } else {
                    int relX = x - centerX;
                    int relY = y - centerY;
                    if (relX != 0 || relY != 0) {
                        int cornerX = right - centerX;
                        int cornerY = top - centerY;
                        // which quadrant (split by the diagonals) the origin lies in
                        boolean beyondFirst = cornerX * relY < cornerY * relX;
                        boolean beyondSecond = cornerX * relY < -cornerY * relX;
                        if (beyondFirst && beyondSecond ? dirY > 0
                                : !beyondFirst && !beyondSecond ? dirY < 0
                                : beyondFirst && !beyondSecond ? dirX > 0 : dirX < 0) {
                            int toX = -relX;
                            int toY = -relY;
                            int distanceSquared;
                            int dot;
                            int score;
                            // Score is dot * 256 / distance squared, so nearer and better-aligned
                            // children win. For dir (256, 0), a child 10 px to the right scores
                            // 2560 * 256 / 100 = 6553, and one 20 px away scores 3276. Negative
                            // scores lie behind the origin and are rejected. bestScore is threaded
                            // through the recursion, so the comparison covers the whole subtree.
                            if ((distanceSquared = toX * toX + toY * toY) != 0
                                    && (score = ((dot = toX * dirX + toY * dirY) << 8) / distanceSquared) >= 0
                                    && score > bestScore) {
                                bestScore = score;
                                foundSprite = child.id;
                            }
                        }
                    }
                }
            }
        }
        return bestScore;
    }

    private static void clearActions() {
        queuedActionCount = 0;
    }

    /**
     * No bounds check is done: actions must hold preallocated entries beyond queuedActionCount. The
     * third argument is not read.
     */
    private static void queueAction(int spriteId, int key, int unused) {
        actions[queuedActionCount].keyCode = key;
        actions[queuedActionCount].targetId = spriteId;
        actions[queuedActionCount].type = 1;
        actions[queuedActionCount].queuedAt = clock;
        queuedActionCount++;
    }

    private static void drawSprite(int spriteID, int layer, int x, int y, int width, int height) {
        // A custom draw handler takes precedence; the built-in drawing by type runs only when it
        // returns false.
        if (!drawStyledNode(spriteID, sprites[findSpriteIndex(spriteID)].values, layer, x, y, width, height)) {
            switch (sprites[findSpriteIndex(spriteID)].kind) {
                // Type 1 is a bar: a grey track with a white fill whose length comes from
                // getSpriteValue.
                case 1:
                    currentGraphics.setColor(11184810);
                    currentGraphics.fillRect(x, y, width, height);
                    currentGraphics.setColor(16777215);
                    currentGraphics.fillRect(x, y, getSpriteValue(spriteID, 0), height);
                    return;

                case 2:
                    if (layer == 0) {
                        drawText(getFlagValue(spriteID, 0), getNodeName(spriteID), x, y, 20);
                    }
                    break;

                // Type 3 is a box that shows a cross when enabled.
                case 3:
                    currentGraphics.setColor(0);
                    currentGraphics.fillRect(x, y, width, height);
                    currentGraphics.setColor(16777215);
                    currentGraphics.drawRect(x, y, width, height);
                    if (isEnabled(spriteID)) {
                        currentGraphics.drawLine(x, y, x + width, y + height);
                        currentGraphics.drawLine(x + width, y, x, y + height);
                    }
                    return;

                default:
                    break;
            }
        }
    }

    private static int getSpriteValue(int spriteID, int part) {
        int value = 0;
        switch (sprites[findSpriteIndex(spriteID)].kind) {
            case 1: {
                int query = 0;
                int result;
                switch (query) {
                    case 0: {
                        // Flag 4 selects the vertical axis. The fill is clamped to 0 .. width, or
                        // 0 .. height when vertical.
                        boolean vertical = getFlagValue(spriteID, 4) != 0;
                        result = !vertical
                                ? computeX(spriteID) < 0 ? 0
                                        : computeX(spriteID) > sprites[findSpriteIndex(spriteID)].width
                                                ? sprites[findSpriteIndex(spriteID)].width : computeX(spriteID)
                                : computeY(spriteID) < 0 ? 0
                                        : computeY(spriteID) > sprites[findSpriteIndex(spriteID)].height
                                                ? sprites[findSpriteIndex(spriteID)].height : computeY(spriteID);
                        break;
                    }
                    case 1:
                        result = getFlagValue(spriteID, 3);
                        break;
                    default:
                        result = 0;
                        break;
                }
                value = result;
                break;
            }
            case 2:
                value = 0;
                break;
            case 3:
                value = 0;
                break;
            default:
                break;
        }
        return value;
    }

    private static int createSlider(int style, int parent, int minimum, int maximum, int value, int step,
            int color, boolean enabled, int x, int y, int width, int height) {
        int spriteID = createBox(8, parent, x, y, width, height, true);
        sprites[findSpriteIndex(spriteID)].kind = 1;
        setFlagValue(spriteID, 0, 1);
        setFlagValue(spriteID, 1, 0);
        setFlagValue(spriteID, 2, 64);
        setFlagValue(spriteID, 3, value);
        setFlagValue(spriteID, 4, 0);
        setFlagValue(spriteID, 5, 8);
        setMotionValue(spriteID, 21, 2);
        // Width scaled by 256/65: a width of 130 gives 512.
        setMotionValue(spriteID, 24, (width << 8) / 65);
        setMaskFlags(spriteID, 896);
        setMoveLimits(spriteID, 0, 0, width, 0);
        setMaskFlags(spriteID, 4194304);
        // options must already be loaded.
        setSliderLevel(spriteID, options[1]);
        return spriteID;
    }

    /** Maps the node's interpolated position to a step level clamped to [min, max]. */
    private static int computeOutputLevel(int id) {
        Sprite n = sprites[findSpriteIndex(id)];
        int min = getFlagValue(id, 1);
        int max = getFlagValue(id, 2);
        int step = n.envelope[24];

        boolean vertical = getFlagValue(id, 4) != 0;
        int offset;
        if (vertical) {
            Sprite sprite = sprites[findSpriteIndex(id)];
            int pos;
            if (sprite.envelope == null) {
                pos = 0;
            } else {
                // t = pendingStepTime * 16, so pendingStepTime 0..16 weights envelope[3] fully down
                // to envelope[1] fully. For example, pendingStepTime 8 gives t 128, the midpoint;
                // values above 16 extrapolate.
                long t = ((long) pendingStepTime << 8) / 16L;
                pos = (int) (sprite.envelope[1] * t + sprite.envelope[3] * (256L - t) >> 8);
            }
            // Rounds to the nearest step for non-negative pos. For example, pos 250 with step 100
            // gives (250 + 50) / 100 = 3. envelope[24] must be non-zero, and ensureEnvelope leaves
            // it 0.
            offset = (pos + (step >> 1)) / step;
        } else {
            Sprite sprite = sprites[findSpriteIndex(id)];
            int pos;
            if (sprite.envelope == null) {
                pos = 0;
            } else {
                long t = ((long) pendingStepTime << 8) / 16L;
                pos = (int) (sprite.envelope[0] * t + sprite.envelope[2] * (256L - t) >> 8);
            }
            offset = (pos + (step >> 1)) / step;
        }
        int level = offset + min;
        // Levels are flag 1 + rounded offset, kept within flag 1 (min) and flag 2 (max).
        return (level < min) ? min : (level > max) ? max : level;

    }

    /** Stores the current level and fires a change event when it moved. */
    private static void syncLevel(int id) {
        int prevLevel = getFlagValue(id, 3);
        int newLevel = computeOutputLevel(id);
        if (prevLevel != newLevel) {
            // The new level is stored before the event, so handlers see it in flag 3 and the old
            // one in eventArgs[0]. No event fires when the level is unchanged.
            setFlagValue(id, 3, newLevel);
            eventArgs[0] = prevLevel;
            sendEvent(id, 4194304);
        }
    }

    private static void setSliderLevel(int id, int pos) {
        int offset = pos - getFlagValue(id, 1);
        boolean vertical = getFlagValue(id, 4) != 0;
        Sprite node = sprites[findSpriteIndex(id)];
        int step = ((node.envelope[24]));
        if (vertical) {
            int cx = computeX(id);
            // This is the inverse of computeOutputLevel. For example, level 5 with min 2 and
            // envelope[24] 768 gives 3 * 768 >> 8 = 9 on the slider axis. The other axis keeps its
            // current position.
            moveTo(id, cx, (offset * step) >> 8);
            return;
        }
        moveTo(id, (offset * step) >> 8, computeY(id));
    }

    private static int createCheckBox(int style, int parentId, int optionIndex, int posX, int posY, int width, int height) {
        int id = createBox(10, parentId, posX, posY, width, 17, true);
        Sprite n = sprites[findSpriteIndex(id)];
        n.kind = 3;
        setFlagValue(id, 0, optionIndex);
        // A negative optionIndex means the node is not backed by a stored option and starts
        // disabled.
        boolean initiallyEnabled = optionIndex >= 0 && options[optionIndex] != 0;
        setFlagValue(id, 1, initiallyEnabled ? 1 : 0);
        return id;
    }

    private static boolean isEnabled(int id) {
        return getFlagValue(id, 1) != 0;
    }

    private static void setEnabled(int id, boolean value) {
        int v = value ? 1 : 0;
        // An unchanged value returns early, so it fires no event and does no save.
        if (v == getFlagValue(id, 1)) return;
        setFlagValue(id, 1, v);
        sendEvent(id, 4194304);
        int option = getFlagValue(id, 0);
        if (option >= 0) {
            options[option] = (byte) v;
            // Enabling option 0 vibrates. Every change to a backed option is then persisted.
            if (option == 0 && v > 0) vibrate(100);
            saveOptions();
        }
    }

    private static void setFlagBits(int id, int flags, boolean value) {
        if (value) addFlags(id, flags);
        else removeFlags(id, flags);
    }

    private static void addFlags(int id, int flags) {
        Sprite n = sprites[findSpriteIndex(id)];
        n.flags |= flags;
    }

    private static void removeFlags(int id, int flags) {
        Sprite n = sprites[findSpriteIndex(id)];
        n.flags &= ~flags;
    }

    private static void setMaskFlags(int id, int flags) {
        Sprite n = sprites[findSpriteIndex(id)];
        // These mask bits need the envelope data.
        if ((flags & 0x7380) != 0) {
            ensureEnvelope(n);
        }
        n.mask |= flags;
    }

    private static int getKind(int id) {
        return (sprites[findSpriteIndex(id)]).kind;
    }

    private static void removeNode(int id, boolean parentRemoved) {
        // The removal event fires before any child is removed, so handlers still see the whole
        // subtree.
        sendEvent(id, 131072);
        
        Sprite node = sprites[findSpriteIndex(id)];
        
        // Recursively delete children first (depth-first)
        for (int i = 0; i < node.childCount; i++) {
            // Children are removed with parentRemoved true so they do not splice themselves out of
            // this children array while the loop is walking it; the splice would shift later
            // children down and the loop would skip them.
            removeNode(node.children[i], true);
        }
        
        // If deleting the selected node, select the nearest ancestor flagged 0x80 (or the root)
        if (activeSprite == id) {
            // Walks up to the nearest ancestor flagged 0x80, stopping at the root (id 0). Removing
            // the root itself leaves the selection at 0.
            int fallback = activeSprite;
            if (fallback != 0) {
                while ((fallback = sprites[findSpriteIndex(fallback)].parent) != 0
                        && (sprites[findSpriteIndex(fallback)].flags & 0x80) == 0) {
                }
            }
            setSelectedSprite(fallback);
        }
        
        // Detach from parent's child array
        if (node.parent != -1 && !parentRemoved) {
            Sprite parentNode = sprites[findSpriteIndex(node.parent)];
            for (int i = 0; i < parentNode.childCount; i++) {
                if (parentNode.children[i] == id) {
                    // Shift remaining children down
                    for (int j = i; j < parentNode.childCount - 1; j++) {
                        parentNode.children[j] = parentNode.children[j + 1];
                    }
                    parentNode.childCount--;
                    break;
                }
            }
        }
        
        // Return node slot to free stack for reuse
        freeNodeStack[freeNodeCount] = findSpriteIndex(id);
        freeNodeCount++;
        setSlotValue(id, -1);
        
        // clearNode runs last because it nulls the children array used by the loop above.
        clearNode(node);
        liveNodeCount--;
    }

    private static boolean isNodeValid(int id) {
        return findSpriteIndex(id) != -1;
    }

    private static int getChildSlot(Sprite node, int index) {
        return findSpriteIndex(node.children[index]);
    }

    private static void setLevel(int id, int level) {
        Sprite n = sprites[findSpriteIndex(id)];
        // Only a raised level reorders. A lowered level keeps the node's current position among
        // its siblings.
        boolean relevelNeeded = level > n.level;
        n.level = level;
        if (relevelNeeded) {
            // A raised level moves the node towards the front of its siblings.
            reorderChildren(id);
        }
    }

    /**
     * Moves the node left past siblings with a level at most its own, stopping behind the first
     * higher one. The same is then done for each ancestor up to the root. For example, levels
     * [5,2,2,3] become [5,3,2,2].
     */
    private static void reorderChildren(int id) {
        while (true) {
            Sprite node = sprites[findSpriteIndex(id)];
            if (node.parent == -1) break;
            Sprite parent = sprites[findSpriteIndex(node.parent)];
            int pos = -1;
            for (int i = 0; i < parent.childCount; i++) {
                if (parent.children[i] == node.id) {
                    pos = i;
                    break;
                }
            }
            int dst = -1;
            for (int i = pos; i >= 0; i--) {
                if (i == 0 || sprites[findSpriteIndex(parent.children[i - 1])].level > node.level) {
                    dst = i;
                    break;
                }
            }
            for (int i = pos; i > dst; i--) parent.children[i] = parent.children[i - 1];
            parent.children[dst] = node.id;

            if (node.parent == -1) break;
            id = node.parent;
        }
    }

    /**
     * The envelope is allocated once and kept. Entries not set here, such as 24, 27 and 36, start
     * at 0.
     */
    private static void ensureEnvelope(Sprite n) {
        if (n.envelope == null) {
            n.envelope = new int[37];
            n.envelope[0] = n.envelope[1] = 0;
            n.envelope[2] = n.envelope[3] = 0;
            n.envelope[4] = n.envelope[5] = 0;
            n.envelope[6] = n.envelope[7] = 0;
            n.envelope[11] = n.envelope[9] = Integer.MIN_VALUE;
            n.envelope[10] = n.envelope[8] = Integer.MAX_VALUE;
            n.envelope[28] = n.envelope[29] = Integer.MIN_VALUE;
            n.envelope[12] = n.envelope[13] = 1024;
            n.envelope[32] = n.envelope[33] = 0;
            n.envelope[14] = n.envelope[15] = 256;
            n.envelope[16] = n.envelope[17] = 256;
            n.envelope[18] = 256;
            n.envelope[19] = n.envelope[20] = 1024;
            n.envelope[21] = 0;
            n.envelope[22] = n.envelope[23] = 256;
        }
    }

    /**
     * The parent's state is set before its children's.
     */
    private static void setStateRecursive(int id, int state) {
        Sprite node = (sprites[findSpriteIndex(id)]);
        setNodeState(id, state);
        for (int i = 0; i < node.childCount; i++) {
            setStateRecursive(node.children[i], state);
        }
    }

    private static void scheduleRemoval(int id) {
        if (findSpriteIndex(id) != -1) {
            Sprite n = (sprites[findSpriteIndex(id)]);
            n.lifetime = n.spawnTime = -2;
            setStateRecursive(id, 4);
        }
    }

    private static void setActiveState(int id, boolean active) {
        if (!active) {
            setStateRecursive(id, 5);
        } else if (getNodeState(id) == 5) {
            setStateRecursive(id, 0);
        }
    }

    private static Sprite allocateNode(int index, int parent) {
        boolean isRoot = parent == -1;

        // Pops the top of the free stack without checking it. At least one of the 250 slots must
        // be free.
        Sprite n = sprites[freeNodeStack[freeNodeCount - 1]];
        freeNodeCount--;
        n.free = false;

        n.id = isRoot ? (0) : (nextNodeId++);

        // After the decrement, freeNodeStack[freeNodeCount] still holds the slot just popped, so
        // this maps the new id to its own slot.
        setSlotValue(n.id, freeNodeStack[freeNodeCount]);
        n.parent = parent;
        n.values = null;
        n.valueCount = 0;
        n.flagValues = null;
        n.flagCount = 0;

        // The first entry of values is always the index argument.
        if (n.values == null || n.valueCount >= n.values.length)
            n.values = growIntArray(n.values);
        (n.values[n.valueCount]) = index;
        n.valueCount++;

        n.kind = 0;
        n.name = null;
        n.level = 0;
        n.height = n.width = n.y = n.x = n.lifetime = 0;
        // A freshly allocated node always starts with these flag and mask bits.
        n.flags = 831;
        n.mask = 12520575;
        n.spawnTime = -1;
        n.envelope = null;
        n.motionFlags = 0;
        n.children = null;
        n.childCount = 0;
        n.slots = new int[24];
        liveNodeCount++;

        // The state is forced to -1 first. clearNode leaves the old state on a freed slot, and a
        // leftover 4 or 0 would make setNodeState skip the transition.
        n.state = -1;
        setNodeState(n.id, 0);

        if (parent != -1) {
            Sprite parentNode = sprites[findSpriteIndex(parent)];
            Sprite child = sprites[findSpriteIndex(n.id)];

            child.parent = parentNode.id;
            if (parentNode.children == null || parentNode.childCount >= parentNode.children.length)
                parentNode.children = growIntArray(parentNode.children);
            parentNode.children[parentNode.childCount] = child.id;
            parentNode.childCount++;
        }
        // The creation event fires after the node is linked into its parent.
        sendEvent(n.id, 1024);

        return n;
    }

    private static int findNearestNode(int parentId, int px, int py, int anchorFlags) {
        Sprite parent = sprites[findSpriteIndex(parentId)];
        int scrollX = parent.envelope[0] >> 8;
        int scrollY = parent.envelope[1] >> 8;
        // Distances are squared in long to avoid int overflow. Ties keep the earlier child, and -1
        // means the parent has no children. The parent must already have an envelope.
        long min = 2147483647L;
        int nearestId = -1;
        for (int i = 0; i < parent.childCount; i++) {
            Sprite n = sprites[findSpriteIndex(parent.children[i])];

            int nodeX = n.x + resolveX(n.id, scrollX);
            int nodeY = n.y + resolveY(n.id, scrollY);
            // Bits 1 and 8 both add to X, so both set gives 1.5 widths. Bits 2 and 0x20 do the
            // same for Y.
            if ((anchorFlags & 1) != 0) nodeX += n.width >> 1;
            if ((anchorFlags & 8) != 0) nodeX += n.width;
            if ((anchorFlags & 2) != 0) nodeY += n.height >> 1;
            if ((anchorFlags & 0x20) != 0) nodeY += n.height;

            long dx = nodeX - px;
            long dy = nodeY - py;
            long distanceSquared = dx * dx + dy * dy;
            if (distanceSquared < min) {
                min = distanceSquared;
                nearestId = n.id;
            }

        }
        return nearestId;
    }

    private static void setNodeState(int id, int state) {

        if (id == -1) return;
        Sprite n = sprites[findSpriteIndex(id)];
        // State 4 is terminal: once a node is in it, later state changes are ignored. This makes
        // scheduleRemoval irreversible.
        if (n.state == 4)
            return;
        if (n.state == state) return;
        int old = n.state;
        if (state == 4)
            sendEvent(id, 2048);

        if (state == 5) {
            sendEvent(id, 524288);
        } else if (n.state == 5) {
            sendEvent(id, 262144);
        }
        if (state == 3) {
            ensureEnvelope(sprites[findSpriteIndex(n.id)]);
            if (sprites[findSpriteIndex(n.id)].envelope[21] != 0) {
                int[] envelope = n.envelope;
                Sprite src = sprites[findSpriteIndex(n.id)];
                int raw = src.envelope[27];
                int start;
                switch (src.envelope[21]) {
                    case 1:
                        start = raw;
                        break;
                    case 2:
                    case 3:
                        // Modes 2 and 3 rescale by envelope[24]. For example, raw 768 with
                        // envelope[24] 256 gives start 768 * 256 / 256 = 768, and raw 3 with 768
                        // gives 0. envelope[24] must be non-zero here.
                        start = (raw << 8) / src.envelope[24];
                        break;
                    default:
                        start = 0;
                        break;
                }
                envelope[36] = start;
            }
        } else if (n.state != 3) {
            if (n.state == 2) {
                // This condition holds only for state 0, so leaving state 2 fires 32 only when
                // going back to 0.
                if (state != 1 && state == 0)
                    sendEvent(id, 32);
            } else if (n.state == 0) {
                if (state == 1) {
                    sendEvent(id, 4);
                } else if (state == 2) {
                    sendEvent(id, 16);
                }
            } else if (n.state == 1) {
                if (state == 0) {
                    sendEvent(id, 8);
                } else if (state == 2) {
                    sendEvent(id, 16);
                }
            }
        }
        // Entering state 2 brings the node forward among its siblings.
        if (state == 2)
            reorderChildren(n.id);
        n.state = state;
        // The state is stored before the root event, which passes old and new state in
        // eventArgs[0..1].
        if (isValidId(id)) {
            eventArgs[0] = old;
            eventArgs[1] = state;
            sendEvent(id, 1048576);
        }
    }

    private static int getNodeState(int id) {
        if (id == -1) return -1;
        return (sprites[findSpriteIndex(id)]).state;
    }

    private static int getNodeX(int id) {
        if (id == -1) return 0;
        return (sprites[findSpriteIndex(id)]).x;
    }

    private static int getNodeY(int id) {
        if (id == -1) return 0;
        return (sprites[findSpriteIndex(id)]).y;
    }

    private static int getNodeWidth(int id) {
        if (id == -1) return 0;
        return (sprites[findSpriteIndex(id)]).width;
    }

    private static int getNodeHeight(int id) {
        if (id == -1) return 0;
        return (sprites[findSpriteIndex(id)]).height;
    }

    private static int resolveValue(int id, int query, int[] direction) {
        if (id == -1) return -1;
        int result = Integer.MIN_VALUE;
        Sprite n = (sprites[findSpriteIndex(id)]);
        // Only a kind-1 node given query 2 can return non-sentinel. It returns its id when the
        // direction vector runs mainly along its axis; equal components give MIN_VALUE.
        switch (n.kind) {
            case 1: {
                boolean vertical = getFlagValue(id, 4) != 0;
                if (query == 2) {
                    int dx = direction[0];
                    int dy = direction[1];
                    int absX = dx < 0 ? -dx : dx;
                    int absY = dy < 0 ? -dy : dy;
                    result = vertical ?
                            (absX < absY ? id : Integer.MIN_VALUE) :
                            (absX > absY ? id : Integer.MIN_VALUE);
                } else {
                    result = Integer.MIN_VALUE;
                }
                break;
            }

            case 2:
                result = Integer.MIN_VALUE;
                break;

            case 3:
                result = Integer.MIN_VALUE;
                break;

            default:
                break;
        }
        if (result == Integer.MIN_VALUE) {
            result = Integer.MIN_VALUE;
        }
        return result;
    }

    private static int resolveX(int id, int x) {
        // resolveValue is never given query 2 here, so the parent offset x passes through
        // unchanged.
        int resolved = resolveValue(id, 0, null);
        x = resolved != Integer.MIN_VALUE ? resolved : x;
        return x;
    }

    private static int resolveY(int id, int y) {
        if (-1 == findSpriteIndex(id)) return -1;
        int resolved = resolveValue(id, 1, null);
        y = resolved != Integer.MIN_VALUE ? resolved : y;
        return y;
    }

    private static int computeX(int id) {
        Sprite n = sprites[findSpriteIndex(id)];
        if (n.envelope == null) return 0;
        long t = ((long) pendingStepTime << 8) / 16L;
        // The envelope holds 8.8 fixed point, and >> 16 drops both the weight and the fraction. For
        // example, envelope[0] 2560 (10.0), envelope[2] 0 and pendingStepTime 8 give 2560 * 128 >>
        // 16 = 5.
        return (int) (n.envelope[0] * t + n.envelope[2] * (256L - t) >> 16);
    }

    private static int computeY(int id) {
        Sprite n = sprites[findSpriteIndex(id)];
        if (n.envelope == null) return 0;
        long t = ((long) pendingStepTime << 8) / 16L;
        return (int) (n.envelope[1] * t + n.envelope[3] * (256L - t) >> 16);
    }

    /**
     * Adds each node's x plus its parent's interpolated offset, from the node up to the root.
     */
    private static int absoluteX(int id, int x) {
        while (id != -1) {
            Sprite n = sprites[findSpriteIndex(id)];
            int base = 0;
            if (n.parent != -1) {
                base = resolveX(n.id, computeX(n.parent));
            }
            x += n.x + base;
            id = n.parent;
        }
        return x;
    }

    private static int absoluteY(int id, int y) {
        while (id != -1) {
            Sprite n = sprites[findSpriteIndex(id)];
            int base = 0;
            if (n.parent != -1) {
                base = resolveY(n.id, computeY(n.parent));
            }
            y += n.y + base;
            id = n.parent;
        }
        return y;
    }

    private static int localX(int id, int x) {
        while (true) {
            Sprite n = sprites[findSpriteIndex(id)];
            // Subtracts the current envelope offset, not the interpolated one, for the node and
            // every ancestor.
            if (n.envelope != null) x -= n.envelope[0] >> 8;
            x -= n.x;
            if (n.parent == -1) break;
            id = n.parent;
        }
        return x;
    }

    private static int localY(int id, int y) {
        while (true) {
            Sprite n = sprites[findSpriteIndex(id)];
            if (n.envelope != null) y -= n.envelope[1] >> 8;
            y -= n.y;
            if (n.parent == -1) break;
            id = n.parent;
        }
        return y;
    }

    /**
     * Scalar fields and state are left as they are. allocateNode resets them on reuse.
     */
    private static void clearNode(Sprite n) {
        if (n.children != null) {
            n.children = null;
        }
        if (n.values != null) {
            n.values = null;
            n.valueCount = 0;
        }
        if (n.flagValues != null) {
            n.flagValues = null;
            n.flagCount = 0;
        }
        if (n.slots != null) {
            n.slots = null;
        }
        if (n.envelope != null) {
            n.envelope = null;
        }
        if (n.name != null) {
            n.name = null;
        }
        n.free = true;
    }

    private static void setCurrentNode(int id) {
        defaultSprite = id;
        // The current node also becomes selected, unless the existing selection is flagged 0x80.
        if (inputMode == 1 && defaultSprite != -1 && (activeSprite == -1 || (sprites[findSpriteIndex(activeSprite)].flags & 0x80) == 0))
            setSelectedSprite(defaultSprite);
    }

    private static void initTree() {
        int i;
        for (i = 0; i < 250; i++) clearNode(sprites[i]);
        freeNodeCount = 0;
        // Slots are pushed from 249 down to 0, so slot 0 is on top and the root allocated below
        // always lands in slot 0.
        for (i = 249; i >= 0; i--) {
            freeNodeStack[freeNodeCount] = i;
            freeNodeCount++;
        }

        lastElapsed = 0;
        liveNodeCount = 0;
        for (i = 0; i < 250; i++) slotById[i] = -1;

        pendingStepTime = 0;

        Sprite root = allocateNode(0, (-1));
        root.id = 0;

        root.y = root.x = 0;
        root.width = 240;
        root.height = 298;
        setFlagBits(0, 1024, true);
        setNodeName(0, "ROOT");
        inputMode = 1;
        setCurrentNode(-1);

        inputMode = 0;
        currentMode = 1;
        focusNode = -1;
        pointerSpeedY = 0;
        pointerSpeedX = 0;
        dragNodeX = -1;
        dragNodeY = -1;
        activeSprite = -1;
        setSelectedSprite(0);
        setInputMode(1);

        queuedActionCount = 0;
        defaultSprite = -1;
        focusMode = 0;
    }

    private static void setNodeName(int id, String s) {
        (sprites[findSpriteIndex(id)]).name = "" + s;
    }

    private static String getNodeName(int id) {
        return (sprites[findSpriteIndex(id)]).name;
    }

    private static void setFlagValue(int id, int index, int value) {
        // Growth zero-fills, so after the call flagCount is always greater than index.
        if (sprites[findSpriteIndex(id)].flagCount <= index) {
            int needed = index + 1;
            for (int i = 0; i < needed; i++) {
                if (sprites[findSpriteIndex(id)].flagValues == null || sprites[findSpriteIndex(id)].flagCount >= sprites[findSpriteIndex(id)].flagValues.length)
                    sprites[findSpriteIndex(id)].flagValues = growIntArray(sprites[findSpriteIndex(id)].flagValues);
                (sprites[findSpriteIndex(id)].flagValues[sprites[findSpriteIndex(id)].flagCount]) = 0;
                sprites[findSpriteIndex(id)].flagCount++;
            }
        }
        (sprites[findSpriteIndex(id)].flagValues[index]) = value;
    }

    private static int getFlagValue(int id, int index) {
        // There is no growth here. An index must be written with setFlagValue before it is read.
        return (sprites[findSpriteIndex(id)].flagValues[index]);
    }

    private static void setArrayValue(int id, int index, int value) {
        // Growth zero-fills the same way as setFlagValue, so afterwards valueCount exceeds index.
        if (sprites[findSpriteIndex(id)].valueCount <= index) {
            int needed = index + 1;
            for (int i = 0; i < needed; i++) {
                if (sprites[findSpriteIndex(id)].values == null
                        || sprites[findSpriteIndex(id)].valueCount >= sprites[findSpriteIndex(id)].values.length)
                    sprites[findSpriteIndex(id)].values = growIntArray(sprites[findSpriteIndex(id)].values);
                (sprites[findSpriteIndex(id)].values[sprites[findSpriteIndex(id)].valueCount]) = 0;
                sprites[findSpriteIndex(id)].valueCount++;
            }
        }
        (sprites[findSpriteIndex(id)].values[index]) = value;
    }

    private static int getNodeValue(int id, int index) {
        if (sprites[findSpriteIndex(id)].values != null && sprites[findSpriteIndex(id)].valueCount > index) {
            return sprites[findSpriteIndex(id)].values[index];
        }
        return 0;
    }

    private static void drawNode(Sprite node) {
        if ((node.flags & 1) != 0) {
            int savedClipX = clipX;
            int savedClipY = clipY;
            int savedClipWidth = clipWidth;
            int savedClipHeight = clipHeight;
            int screenX = absoluteX(node.id, 0);
            int screenY = absoluteY(node.id, 0);
            // background pass
            if ((node.flags & 0x40) != 0) {
                if (node.kind != 0) {
                    drawSprite(node.id, 0, screenX, screenY, node.width, node.height);
                } else {
                    drawStyledNode(node.id, node.values, 0, screenX, screenY, node.width, node.height);
                }
            }
            int boxWidth = node.width + 1;
            int boxHeight = node.height + 1;
            int currentClipX = clipX;
            int currentClipY = clipY;
            int clipRight = currentClipX + clipWidth;
            int clipBottom = currentClipY + clipHeight;
            int left = screenX;
            int top = screenY;
            int right = screenX + boxWidth;
            int bottom = screenY + boxHeight;
            if (screenX < currentClipX) {
                left = currentClipX;
            }
            if (right > clipRight) {
                right = clipRight;
            }
            if (screenY < currentClipY) {
                top = currentClipY;
            }
            if (bottom > clipBottom) {
                bottom = clipBottom;
            }
            setClipRect(left, top, right - left, bottom - top);
            for (int i = node.childCount - 1; i >= 0; i--) {
                drawNode(sprites[getChildSlot(node, i)]);
            }
            setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            // foreground pass
            if ((node.flags & 0x40) != 0) {
                if (node.kind != 0) {
                    drawSprite(node.id, 1, screenX, screenY, node.width, node.height);
                    return;
                }
                drawStyledNode(node.id, node.values, 1, screenX, screenY, node.width, node.height);
            }
        }
    }

    /**
     * Shifts the node's stored x and y directly, without checking them against the motion limits.
     */
    private static void moveBy(int id, int dx, int dy) {
        Sprite node = sprites[findSpriteIndex(id)];
        node.x += dx;
        node.y += dy;
    }

    /**
     * Frees at most one node per call, the first expired one in the 250 pool slots. A spawnTime of
     * -1 means the node never expires, and -2 means it expires at once.
     */
    private static void releaseExpired() {
        for (int i = 0; i < 250; i++) {
            Sprite node;
            if (!(node = sprites[i]).free && node.spawnTime != -1
                    && (clock - node.spawnTime >= node.lifetime || node.spawnTime == -2)) {
                removeNode(node.id, false);
                return;
            }
        }
    }

    private static void updateMotionState(Sprite node) {
        int index = 0;
        // The index wraps with a modulo, so after the last child childId returns to children[0]
        // and the loop ends. Each child is visited exactly once, and before its parent.
        int childId = sprites[findSpriteIndex(node.id)].childCount > 0 ? sprites[findSpriteIndex(node.id)].children[0] : -1;
        while (index < sprites[findSpriteIndex(node.id)].childCount) {
            updateMotionState(sprites[findSpriteIndex(childId)]);
            int[] children = sprites[findSpriteIndex(node.id)].children;
            index++;
            childId = children[index % sprites[findSpriteIndex(node.id)].childCount];
        }
        if (node.envelope != null && node.id >= 0) {
            // Speeds are in 1/256 pixel units, so 128 means at least half a pixel per step. State
            // 3 counts as moving whatever the speed.
            boolean movingX = (getVelocityX(node.id) < 0 ? -getVelocityX(node.id) : getVelocityX(node.id)) >= 128 || getNodeState(node.id) == 3;
            boolean movingY = (getVelocityY(node.id) < 0 ? -getVelocityY(node.id) : getVelocityY(node.id)) >= 128 || getNodeState(node.id) == 3;
            boolean moving = movingX || movingY;
            boolean wasMoving = (node.motionFlags & 1) != 0;
            // notify when the node has just come to rest
            if (!moving && wasMoving) {
                sendEvent(node.id, 8388608);
            }
            // Bit 0 of node.motionFlags holds this step's result, so the rest event fires only
            // once, on the moving-to-still transition.
            node.motionFlags &= ~1;
            if (moving) {
                node.motionFlags |= 1;
            }
        }
    }

    private static void refreshNode(Sprite node) {
        if (node.free) {
            return;
        }
        // Nodes with negative ids are not refreshed themselves, but their children still are.
        if (node.id >= 0) {
            int id = node.id;
            switch (sprites[findSpriteIndex(id)].kind) {
                case 1:
                    syncLevel(id);
                    break;
                case 3: {
                    int flagIndex;
                    // A kind 3 node's checked state is copied from options, and only when the
                    // node has a flag index.
                    if ((flagIndex = getFlagValue(id, 0)) != -1) {
                        setEnabled(id, options[flagIndex] != 0);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        for (int i = 0; i < node.childCount; i++) {
            int slot;
            if ((slot = getChildSlot(node, i)) >= 0) {
                refreshNode(sprites[slot]);
            }
        }
    }

    /**
     * Child coordinates are relative to this node. With no children the bounds keep their MAX/MIN
     * start values, so min is greater than max.
     */
    private static void computeChildBounds(int id) {
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        Sprite node = sprites[findSpriteIndex(id)];
        for (int i = 0; i < node.childCount; i++) {
            Sprite child = sprites[findSpriteIndex(node.children[i])];
            if (boundsMinX > child.x) {
                boundsMinX = child.x;
            }
            if (boundsMinY > child.y) {
                boundsMinY = child.y;
            }
            if (boundsMaxX < child.x + child.width) {
                boundsMaxX = child.x + child.width;
            }
            if (boundsMaxY < child.y + child.height) {
                boundsMaxY = child.y + child.height;
            }
        }
    }

    private static int createBox(int style, int parentId, int x, int y, int width, int height, boolean framed) {
        Sprite node;
        (node = allocateNode(style, parentId)).x = x;
        node.y = y;
        node.width = width;
        node.height = height;
        // Bit 0x40 makes drawNode draw the frame around the children.
        node.flags |= 0x40;
        return node.id;
    }

    private static void highlightWithAncestors(int id) {
        setNodeState(id, 1);
        // Ancestors are promoted only from state 0, so any other state they are in is kept.
        for (int parent = sprites[findSpriteIndex(id)].parent; parent != -1; parent = sprites[findSpriteIndex(parent)].parent) {
            if (getNodeState(parent) == 0) {
                setNodeState(parent, 1);
            }
        }
    }

    private static void resetWithAncestors(int id) {
        if (!isInactive(id)) {
            setNodeState(id, 0);
        }
        for (int parent = sprites[findSpriteIndex(id)].parent; parent != -1; parent = sprites[findSpriteIndex(parent)].parent) {
            if (!isInactive(parent)) {
                setNodeState(parent, 0);
            }
        }
    }

    private static int createLabel(int style, int parentId, String text, int x, int y, int width, int height) {
        int id;
        setNodeName(id = createBox(style, parentId, x, y, width, 29, true), text);
        addFlags(id, 128);
        addFlags(id, 2048);
        addFlags(id, 4096);
        return id;
    }

    /**
     * States 4 and 5 are inactive. resetWithAncestors leaves them alone, and hitTest stops at
     * them.
     */
    private static boolean isInactive(int id) {
        int state;
        if ((state = getNodeState(id)) != 5 && state != 4) {
            return false;
        }
        return true;
    }

    private static int hitTest(Sprite node, int x, int y) {
        int left = absoluteX(node.id, 0);
        int top = absoluteY(node.id, 0);
        int width = node.width;
        int height = node.height;
        // enlarged touch area
        if ((node.flags & 0x1000) != 0 && node.state == 2) {
            left -= 26;
            top -= 26;
            width += 52;
            height += 52;
        }
        if (x >= left && y >= top && x < left + width && y < top + height && !isInactive(node.id)) {
            // Children are tested in forward order, while drawNode paints them in reverse. Child 0
            // is painted last, on top, and is also hit first. The deepest hit node is returned.
            for (int i = 0; i < node.childCount; i++) {
                int slot;
                int hit;
                if ((slot = getChildSlot(node, i)) >= 0 && (hit = hitTest(sprites[slot], x, y)) != -1) {
                    return hit;
                }
            }
            return node.id;
        }
        return -1;
    }

    /** Motion slots 8..11 hold maxX, minX, maxY, minY. */
    private static void setMoveLimits(int id, int minX, int minY, int maxX, int maxY) {
        Sprite node;
        ensureEnvelope(node = sprites[findSpriteIndex(id)]);
        node.envelope[8] = maxX;
        node.envelope[10] = maxY;
        node.envelope[9] = minX;
        node.envelope[11] = minY;
    }

    private static boolean isValidId(int id) {
        if (findSpriteIndex(id) != -1) {
            if (sprites[findSpriteIndex(id)].id == id) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void setFromPoint(int id, int x, int y) {
        Sprite node = sprites[findSpriteIndex(id)];
        // -1 leaves an axis unchanged. If that axis is not enabled (0x10 for x, 0x20 for y), the
        // start point copies the end point, so there is no travel on that axis.
        if (x != -1) {
            if ((node.flags & 0x10) != 0) {
                // Points are stored in 8.8 fixed point: pixel 5 becomes 1280.
                node.envelope[4] = resolveX(id, x) << 8;
            } else {
                node.envelope[4] = node.envelope[6];
            }
        }
        if (y != -1) {
            if ((node.flags & 0x20) != 0) {
                node.envelope[5] = resolveY(id, y) << 8;
                return;
            }
            node.envelope[5] = node.envelope[7];
        }
    }

    private static void setToPoint(int id, int x, int y) {
        Sprite node = sprites[findSpriteIndex(id)];
        if (x != -1) {
            if ((node.flags & 0x10) != 0) {
                node.envelope[6] = resolveX(id, x) << 8;
            } else {
                // When the axis is not enabled, the end point copies the start point, matching
                // setFromPoint.
                node.envelope[6] = node.envelope[4];
            }
        }
        if (y != -1) {
            if ((node.flags & 0x20) != 0) {
                node.envelope[7] = resolveY(id, y) << 8;
                return;
            }
            node.envelope[7] = node.envelope[5];
        }
    }

    private static int findNodeAt(int x, int y) {
        // Hit testing starts at the root, which is in pool slot 0.
        return hitTest(sprites[0], x, y);
    }

    private static void setMotionValue(int id, int index, int value) {
        // bit 0x8000 marks a value given in whole pixels
        if ((index & 0x8000) != 0) {
            index &= ~0x8000;
            value <<= 8;
        }
        ensureEnvelope(sprites[findSpriteIndex(id)]);
        sprites[findSpriteIndex(id)].envelope[index] = value;
    }

    private static int overshootY(Sprite node, int position) {
        int correction = 0;
        if (node.envelope != null) {
            int min = node.envelope[11];
            int max = node.envelope[10];
            // Limits are whole pixels and positions are 1/256 pixel units. Integer.MIN_VALUE << 8
            // is 0, so the sentinel check is what keeps an unset limit from acting as 0. Example:
            // min 10 and position 2000 give a correction of 2560 - 2000 = 560.
            if (position < min << 8 && min != Integer.MIN_VALUE) {
                correction = (min << 8) - position;
            }
            if (position > max << 8 && max != Integer.MAX_VALUE) {
                correction = (max << 8) - position;
            }
        }
        return correction;
    }

    private static int overshootX(Sprite node, int position) {
        int correction = 0;
        if (node.envelope != null) {
            int min = node.envelope[9];
            int max = node.envelope[8];
            if (position < min << 8 && min != Integer.MIN_VALUE) {
                correction = (min << 8) - position;
            }
            if (position > max << 8 && max != Integer.MAX_VALUE) {
                correction = (max << 8) - position;
            }
        }
        return correction;
    }

    private static void moveTo(int id, int x, int y) {
        Sprite node = sprites[findSpriteIndex(id)];
        // Integer.MIN_VALUE leaves an axis untouched. The value is clamped in pixels before the
        // shift to fixed point.
        if (x != Integer.MIN_VALUE) {
            if (x < node.envelope[9]) {
                x = node.envelope[9];
            }
            if (x > node.envelope[8]) {
                x = node.envelope[8];
            }
            // Current and previous positions are set together so the jump carries no velocity. The
            // pending target is cleared with Integer.MIN_VALUE.
            node.envelope[2] = node.envelope[0] = x << 8;
            node.envelope[28] = Integer.MIN_VALUE;
        }
        if (y != Integer.MIN_VALUE) {
            if (y < node.envelope[11]) {
                y = node.envelope[11];
            }
            if (y > node.envelope[10]) {
                y = node.envelope[10];
            }
            node.envelope[3] = node.envelope[1] = y << 8;
            node.envelope[29] = Integer.MIN_VALUE;
        }
    }

    private static void setTarget(int id, int x, int y) {
        Sprite node = sprites[findSpriteIndex(id)];
        if (x != Integer.MIN_VALUE) {
            if (x < node.envelope[9]) {
                x = node.envelope[9];
            }
            if (x > node.envelope[8]) {
                x = node.envelope[8];
            }
            // Only the target is set, and the position is left unchanged.
            node.envelope[28] = x << 8;
        }
        if (y != Integer.MIN_VALUE) {
            if (y < node.envelope[11]) {
                y = node.envelope[11];
            }
            if (y > node.envelope[10]) {
                y = node.envelope[10];
            }
            node.envelope[29] = y << 8;
        }
    }

    /**
     * Absolute x is the sum of x over the node and all its ancestors. Example: a node x 5 under a
     * parent x 20 gives 25 + x.
     */
    private static int sumX(int id, int x) {
        int parent;
        for (; id != -1; id = parent) {
            Sprite node = sprites[findSpriteIndex(id)];
            parent = sprites[findSpriteIndex(id)].parent;
            x += node.x;
        }
        return x;
    }

    private static int sumY(int id, int y) {
        int parent;
        for (; id != -1; id = parent) {
            Sprite node = sprites[findSpriteIndex(id)];
            int scroll = 0;
            if (node.envelope != null) {
                // Each node's motion[1] is added as a whole-pixel offset, including the node's
                // own.
                scroll = node.envelope[1] >> 8;
            }
            parent = sprites[findSpriteIndex(id)].parent;
            y = y + scroll + node.y;
        }
        return y;
    }

    // One motion step for the sprite in 24.8 fixed point, then for its children.
    private static void updateFrame(Sprite sprite) {
        int[] attrs = sprite.envelope;
        if (attrs != null) {
            int x = attrs[0];
            int y = attrs[1];
            int targetX = attrs[6];
            int targetY = attrs[7];
            int baseX = attrs[4];
            int baseY = attrs[5];
            int minX = attrs[9];
            int maxX = attrs[8];
            int minY = attrs[11];
            int maxY = attrs[10];
            int prevX = attrs[2];
            int prevY = attrs[3];
            int destX = attrs[28];
            int destY = attrs[29];
            int pullGainX = attrs[12];
            int pullGainY = attrs[13];
            int inputGainX = attrs[14];
            int inputGainY = attrs[15];
            int frictionX = attrs[16];
            int frictionY = attrs[17];
            int frictionScale = attrs[18];
            int seekGainX = attrs[22];
            int seekGainY = attrs[23];
            int snapIndex = attrs[27];
            // Anchors are stored in whole pixels and are shifted into 24.8 here. sendEvent
            // refreshes them on events 128 and 4096.
            int anchorX = attrs[30] << 8;
            int anchorY = attrs[31] << 8;
            int allowInputY = (sprite.flags & 0x200) != 0 ? 1 : 0;
            int allowInputX = (sprite.flags & 0x100) != 0 ? 1 : 0;
            int startX = x;
            int startY = y;
            int pullX = targetX - baseX;
            int pullY = targetY - baseY;
            int inputX = overshootX(sprite, x);
            int inputY = overshootY(sprite, y);
            if (allowInputY == 0) {
                inputY = 0;
            }
            if (allowInputX == 0) {
                inputX = 0;
            }
            // Velocity is not stored. It is the difference between the current and previous
            // position, both in 24.8 fixed point.
            int velocityX = x - prevX;
            int velocityY = y - prevY;
            long inputForceY = inputGainY * inputY;
            long pullForceY = pullGainY * pullY;
            long inputForceX = inputGainX * inputX;
            long pullForceX = pullGainX * pullX;
            int snapMode;
            int snapping = (snapMode = attrs[21]) != 0 ? 1 : 0;
            int snapDeltaX = 0;
            int snapDeltaY = 0;
            if (snapping != 0) {
                int snapCellY = attrs[26];
                int snapCellX = attrs[25];
                long slowedX = velocityX - (long) (velocityX == 0 ? 0 : velocityX < 0 ? -1 : 1) * frictionX;
                long slowedY = velocityY - (long) (velocityY == 0 ? 0 : velocityY < 0 ? -1 : 1) * frictionY;
                // Brake is the distance the sprite still travels before friction stops it: with
                // velocity 1024 (4 px per frame) and friction 256, slowed is 768, 768*768/256 =
                // 2304, halved is 1152, about 4.5 px. frictionX and frictionY must be nonzero
                // whenever attrs[21] is set, or this divides by zero.
                long brakeX = (velocityX == 0 ? 0 : velocityX < 0 ? -1 : 1) * (slowedX * slowedX / frictionX) >> 1;
                long brakeY = (velocityY == 0 ? 0 : velocityY < 0 ? -1 : 1) * (slowedY * slowedY / frictionY) >> 1;
                int leadX = 0;
                int leadY = 0;
                // Lead offsets the probe by attrs[32]/[33] pixels back toward the anchor. It is
                // zero when the sprite sits exactly on the anchor.
                if (x - anchorX > 0) {
                    leadX = -attrs[32] << 8;
                }
                if (x - anchorX < 0) {
                    leadX = attrs[32] << 8;
                }
                if (y - anchorY > 0) {
                    leadY = -attrs[33] << 8;
                }
                if (y - anchorY < 0) {
                    leadY = attrs[33] << 8;
                }
                if (snapMode == 1) {
                    // Probes the cell where the sprite would come to rest once braking has
                    // consumed its remaining motion.
                    int probeX = (snapCellX << 8) - (int) brakeX;
                    int probeY = (snapCellY << 8) - (int) brakeY;
                    int alignFlags = attrs[24];
                    int targetCell = findNearestNode(sprite.id, leadX + probeX >> 8, leadY + probeY >> 8, alignFlags);
                    int currentCell = findNearestNode(sprite.id, (leadX >> 8) + snapCellX, (leadY >> 8) + snapCellY, alignFlags);
                    // Snapping engages only when the predicted rest cell and the current cell hit
                    // the same object. A miss on either (-1) leaves the deltas at zero.
                    if (targetCell != -1 && currentCell != -1 && targetCell == currentCell) {
                        Sprite cell = sprites[findSpriteIndex(targetCell)];
                        // A change of snapped cell writes the cell into eventArgs[0] and sends
                        // event 65536 once per change, not once per frame.
                        if (snapIndex != currentCell) {
                            setEventArg(0, targetCell);
                            attrs[27] = targetCell;
                            sendEvent(sprite.id, 65536);
                            snapIndex = currentCell;
                        }
                        if (sprite.state == 0 || sprite.state == 1) {
                            int cellLeft = cell.x + (x >> 8);
                            int cellTop = cell.y + (y >> 8);
                            // Align bits: 1 centres horizontally, 8 aligns the right edge, 2
                            // centres vertically and 0x20 aligns the bottom edge.
                            if ((alignFlags & 1) != 0) {
                                cellLeft += cell.width >> 1;
                            }
                            if ((alignFlags & 8) != 0) {
                                cellLeft += cell.width;
                            }
                            if ((alignFlags & 2) != 0) {
                                cellTop += cell.height >> 1;
                            }
                            if ((alignFlags & 0x20) != 0) {
                                cellTop += cell.height;
                            }
                            snapDeltaX = snapCellX - cellLeft << 8;
                            snapDeltaY = snapCellY - cellTop << 8;
                        }
                    }
                }
                if (snapMode == 2 || snapMode == 3) {
                    int step = attrs[24];
                    if (snapMode == 2) {
                        int snapped = roundToMultiple(-leadX + x + (int) brakeX, step);
                        int snappedNow = roundToMultiple(-leadX + x, step);
                        if (snapped >> 8 < minX) {
                            snapped = minX << 8;
                        }
                        if (snappedNow >> 8 < minX) {
                            snappedNow = minX << 8;
                        }
                        if (snapped >> 8 > maxX) {
                            snapped = maxX << 8;
                        }
                        if (snappedNow >> 8 > maxX) {
                            snappedNow = maxX << 8;
                        }
                        // The snap index is the rounded whole pixel, for example 4736 (18.5 px) +
                        // 128 >> 8 = 19. The value passed on is the step count rounded to the
                        // nearest step.
                        if (snapIndex != snapped + 128 >> 8) {
                            setEventArg(0, (snapped + step / 2) / step);
                            sendEvent(sprite.id, 65536);
                            snapIndex = snapped + 128 >> 8;
                        }
                        if (snapped == snappedNow && (sprite.state == 0 || sprite.state == 1)) {
                            snapDeltaX = snapped - x;
                        }
                    }
                    if (snapMode == 3) {
                        int snapped = roundToMultiple(-leadY + y + (int) brakeY, step);
                        int snappedNow = roundToMultiple(-leadY + y, step);
                        if (snapped >> 8 < minY) {
                            snapped = minY << 8;
                        }
                        if (snappedNow >> 8 < minY) {
                            snappedNow = minY << 8;
                        }
                        if (snapped >> 8 > maxY) {
                            snapped = maxY << 8;
                        }
                        if (snappedNow >> 8 > maxY) {
                            snappedNow = maxY << 8;
                        }
                        if (snapIndex != snapped >> 8) {
                            setEventArg(0, snapped / step);
                            sendEvent(sprite.id, 65536);
                            snapIndex = snapped >> 8;
                        }
                        if (snapped == snappedNow && (sprite.state == 0 || sprite.state == 1)) {
                            snapDeltaY = snapped - y;
                        }
                    }
                }
            }
            int seekX = 0;
            int seekY = 0;
            // Integer.MIN_VALUE in attrs[28]/[29] means there is no destination. Arithmetic shift
            // counts only differences of 0..255 as arrival, so a small negative difference keeps
            // seeking. On arrival seekX keeps its last value for this frame.
            if (destX != Integer.MIN_VALUE && (seekX = destX - x) >> 8 == 0) {
                attrs[28] = Integer.MIN_VALUE;
            }
            if (destY != Integer.MIN_VALUE && (seekY = destY - y) >> 8 == 0) {
                attrs[29] = Integer.MIN_VALUE;
            }
            // An active seek overrides snapping on the same axis, so the two never pull against
            // each other.
            if (seekX != 0) {
                snapDeltaX = 0;
            }
            if (seekY != 0) {
                snapDeltaY = 0;
            }
            long snapForceX = seekGainX * snapDeltaX;
            long snapForceY = seekGainY * snapDeltaY;
            long seekForceX = seekGainX * seekX;
            long seekForceY = seekGainY * seekY;
            // The summed forces carry a gain factor, and the shift by 8 removes it. The result is
            // then limited to 35 times attrs[19]/[20]; for example, a limit attribute of 4 allows
            // 140 units, about 0.55 px per frame.
            int forceX = (int) (pullForceX + inputForceX + snapForceX + seekForceX >> 8);
            int forceY = (int) (pullForceY + inputForceY + snapForceY + seekForceY >> 8);
            int maxSpeedX = 35 * attrs[19];
            int maxSpeedY = 35 * attrs[20];
            int accelX = forceX < -maxSpeedX ? -maxSpeedX : forceX > maxSpeedX ? maxSpeedX : forceX;
            int accelY = forceY < -maxSpeedY ? -maxSpeedY : forceY > maxSpeedY ? maxSpeedY : forceY;
            int newVelX = velocityX + accelX;
            int newVelY = velocityY + accelY;
            int dampX = frictionX;
            int dampY = frictionY;
            // Friction is multiplied by attrs[18] while input or pull acts on the axis, so driven
            // motion and free coasting can use different damping.
            if (inputX != 0 || pullX != 0) {
                dampX = frictionX * frictionScale;
            }
            if (inputY != 0 || pullY != 0) {
                dampY = frictionY * frictionScale;
            }
            // Drag always opposes the new velocity. It is capped at the velocity's magnitude so
            // friction can stop the sprite but never reverse it.
            int dragX = dampX * -(newVelX == 0 ? 0 : newVelX < 0 ? -1 : 1);
            int dragY = dampY * -(newVelY == 0 ? 0 : newVelY < 0 ? -1 : 1);
            if ((dragX < 0 ? -dragX : dragX) > (newVelX < 0 ? -newVelX : newVelX)) {
                dragX = -newVelX;
            }
            if ((dragY < 0 ? -dragY : dragY) > (newVelY < 0 ? -newVelY : newVelY)) {
                dragY = -newVelY;
            }
            int dampedVelX = newVelX + dragX;
            int dampedVelY = newVelY + dragY;
            // Weighted average of the offsets that are pulling on this axis: the summed
            // gain*offset divided by the gains that are actually active. Pull gain is always
            // counted, input, snap and seek gains only when their offset is nonzero.
            int averageForceY = (int) ((seekForceY + snapForceY + inputForceY + pullForceY)
                    / ((inputY != 0 ? inputGainY : 0) + pullGainY + (snapDeltaY != 0 ? seekGainY : 0) + (seekY != 0 ? seekGainY : 0)));
            int speedY;
            // Applies only when the half-step motion points the same way as the weighted target
            // offset and would travel farther than that offset. Acceleration and velocity are then
            // scaled by |average| / speed and halved, so the sprite eases into the target instead
            // of passing it.
            if (accelY != 0
                    && (dampedVelY + (accelY >> 1) == 0 ? 0 : dampedVelY + (accelY >> 1) < 0 ? -1 : 1) == (averageForceY == 0 ? 0 : averageForceY < 0 ? -1 : 1)
                    && (averageForceY < 0 ? -averageForceY : averageForceY) < (dampedVelY + (accelY >> 1) < 0 ? -(dampedVelY + (accelY >> 1)) : dampedVelY + (accelY >> 1))
                    && (speedY = dampedVelY + (accelY >> 1) < 0 ? -(dampedVelY + (accelY >> 1)) : dampedVelY + (accelY >> 1)) > 0) {
                // With average 256, acceleration 512 and velocity 1024, the speed is 1280.
                // Acceleration becomes (512<<8)/1280 >> 1 = 51 and velocity becomes (1024<<8)/1280
                // >> 1 = 102, so the step drops from 5 px to about half a pixel.
                accelY = (int) (((long) (int) ((long) (averageForceY < 0 ? -averageForceY : averageForceY) * accelY >> 8) << 8) / speedY) >> 1;
                dampedVelY = (int) (((long) (int) ((long) (averageForceY < 0 ? -averageForceY : averageForceY) * dampedVelY >> 8) << 8) / speedY) >> 1;
            }
            int averageForceX = (int) ((seekForceX + snapForceX + inputForceX + pullForceX)
                    / ((inputX != 0 ? inputGainX : 0) + pullGainX + (snapDeltaX != 0 ? seekGainX : 0) + (seekX != 0 ? seekGainX : 0)));
            int speedX;
            if (accelX != 0
                    && (dampedVelX + (accelX >> 1) == 0 ? 0 : dampedVelX + (accelX >> 1) < 0 ? -1 : 1) == (averageForceX == 0 ? 0 : averageForceX < 0 ? -1 : 1)
                    && (averageForceX < 0 ? -averageForceX : averageForceX) < (dampedVelX + (accelX >> 1) < 0 ? -(dampedVelX + (accelX >> 1)) : dampedVelX + (accelX >> 1))
                    && (speedX = dampedVelX + (accelX >> 1) < 0 ? -(dampedVelX + (accelX >> 1)) : dampedVelX + (accelX >> 1)) > 0) {
                accelX = (int) (((long) (int) ((long) (averageForceX < 0 ? -averageForceX : averageForceX) * accelX >> 8) << 8) / speedX) >> 1;
                dampedVelX = (int) (((long) (int) ((long) (averageForceX < 0 ? -averageForceX : averageForceX) * dampedVelX >> 8) << 8) / speedX) >> 1;
            }
            int clampedVelX = dampedVelX < -maxSpeedX ? -maxSpeedX : dampedVelX > maxSpeedX ? maxSpeedX : dampedVelX;
            int clampedVelY = dampedVelY < -maxSpeedY ? -maxSpeedY : dampedVelY > maxSpeedY ? maxSpeedY : dampedVelY;
            // The step is velocity plus half the acceleration. It is saved in attrs[34]/[35] for
            // getVelocityX/Y.
            int stepX = clampedVelX + (accelX >> 1);
            int stepY = clampedVelY + (accelY >> 1);
            attrs[34] = stepX;
            attrs[35] = stepY;
            int newX = x + stepX;
            int newY = y + stepY;
            // The start position becomes the previous one, so the next frame's implicit velocity
            // equals the step just taken.
            attrs[2] = startX;
            attrs[3] = startY;
            attrs[6] = targetX;
            attrs[7] = targetY;
            attrs[0] = newX;
            attrs[1] = newY;
            attrs[27] = snapIndex;
        }

        // Iterate through children
        for (int i = 0; i < sprite.childCount; i++) {
            int childId = sprite.children[i];
            // Children are moved after their parent, even when the parent itself has no attrs.
            // Recursion depth equals the tree depth.
            Sprite child = sprites[findSpriteIndex(childId)];
            updateFrame(child);
        }
    }

    private static int getVelocityX(int id) {
        return sprites[findSpriteIndex(id)].envelope[34];
    }

    private static int getVelocityY(int id) {
        return sprites[findSpriteIndex(id)].envelope[35];
    }

    private static void setInputMode(int mode) {
        if (mode != inputMode) {
            int previous = inputMode;
            inputMode = mode;
            // Leaving touch mode (2) releases the focused node if it still exists.
            if (previous == 2 && focusNode != -1 && isNodeValid(focusNode)) {
                resetWithAncestors(focusNode);
            }
            // inputMode is assigned before these calls, so the callees already see the new mode.
            // Entering mode 1 activates defaultSprite, or sprite 0 when there is none.
            if (mode == 1) {
                if (defaultSprite != -1) {
                    setSelectedSprite(defaultSprite);
                } else {
                    setSelectedSprite(0);
                }
            }
            // Leaving mode 1 clears the active sprite with -1.
            if (previous == 1) {
                setSelectedSprite(-1);
            }
        }
    }

    private static void processMode() {
        if (inputMode == 2) {
            switch (currentMode) {
                case 3:
                    if (dragNodeX != -1) {
                        setToPoint(dragNodeX, touchX, -1);
                    }
                    if (dragNodeY != -1) {
                        setToPoint(dragNodeY, -1, touchY);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Falls back to sprite 0 when the active sprite no longer exists.
        if (inputMode == 1 && !isNodeValid(activeSprite)) {
            activeSprite = 0;
        }
    }

    // Walks up the parent chain to the first sprite that listens for all bits of the mask.
    private static int findHandler(int id, int mask) {
        Sprite node;
        for (; id != -1; id = node.parent) {
            // Every bit of mask must be present in the node's mask, not just one. Returns -1 when
            // no ancestor up to the root qualifies.
            if (((node = sprites[findSpriteIndex(id)]).mask & mask) == mask) {
                return node.id;
            }
        }
        return -1;
    }

    private static int findHandlerAt(int mask, int x, int y) {
        // A miss (-1) from findNodeAt yields -1 without any lookup.
        return findHandler(findNodeAt(x, y), mask);
    }

    private static void setEventArg(int index, int value) {
        eventArgs[index] = value;
    }

    // Delivers an event to the sprite, or passes it to the parent if the sprite does not listen for it.
    private static void sendEvent(int id, int event) {
        if (!canUpdate) {
            return;
        }
        if (id == -1) {
            return;
        }
        Sprite sprite = sprites[findSpriteIndex(id)];
        // A sprite that listens for none of the event's bits passes it to its parent. The chain
        // ends at -1, and nothing is delivered at all while canUpdate is false.
        if ((event & sprite.mask) == 0) {
            sendEvent(sprite.parent, event);
            return;
        }
        int bits = event;
        // Records the clock for each of the low 24 event bits that is set.
        for (int bit = 0; bit < 24; bit++) {
            if ((bits & 1) == 1) {
                sprite.slots[bit] = clock;
            }
            bits >>= 1;
        }
        if (event == 128) {
            sprite.envelope[30] = computeX(id);
        }
        if (event == 4096) {
            sprite.envelope[31] = computeY(id);
        }
        if ((event == 4 || event == 16) && (sprite.flags & 0x800) != 0) {
            scrollIntoView(sprite.id);
        }
        if (event == 131072) {
            // Drop every queued action owned by this sprite
            for (int index = 0; index < queuedActionCount; index++) {
                if (actions[index].targetId == id) {
                    queuedActionCount--;
                    for (int j = index; j < queuedActionCount; j++) {
                        actions[j].keyCode = actions[j + 1].keyCode;
                        actions[j].targetId = actions[j + 1].targetId;
                        actions[j].type = actions[j + 1].type;
                        actions[j].queuedAt = actions[j + 1].queuedAt;
                    }
                    index--;
                }
            }
        }
        if (sprite.kind != 0) {
            switch (sprites[findSpriteIndex(id)].kind) {
                case 1:
                    {
                        int subtype = getSnapMode(id);
                        if (event == 4194304) {
                            int slot = getFlagValue(id, 0);
                            byte slotValue = (byte) getFlagValue(id, 3);
                            // Event 4194304 stores parameter 3 as a byte into options at slot
                            // parameter 0. A negative slot disables this.
                            if (slot >= 0) {
                                options[slot] = slotValue;
                            }
                        }
                        // Event 65536 refreshes the value unless the subtype is 3. Events 256 and
                        // 8192 always refresh it.
                        if (event == 65536 ? subtype != 3 : event == 256 || event == 8192) {
                            syncLevel(id);
                        }
                        if (event == 2097152) {
                            int deltaX = eventArgs[0];
                            int deltaY = eventArgs[1];
                            int vertical = getFlagValue(id, 4) != 0 ? 1 : 0;
                            int increase = 0;
                            int decrease = 0;
                            // A swipe counts only along the slider's axis, and only when that axis
                            // dominates. Up increases a vertical slider and right increases a
                            // horizontal one, each by parameter 5.
                            if (vertical != 0) {
                                if ((deltaX < 0 ? -deltaX : deltaX) < (deltaY < 0 ? -deltaY : deltaY)) {
                                    if (deltaY < 0) {
                                        increase = 1;
                                    }
                                    if (deltaY > 0) {
                                        decrease = 1;
                                    }
                                }
                            } else if ((deltaX < 0 ? -deltaX : deltaX) > (deltaY < 0 ? -deltaY : deltaY)) {
                                if (deltaX > 0) {
                                    increase = 1;
                                }
                                if (deltaX < 0) {
                                    decrease = 1;
                                }
                            }
                            int stepSize = getFlagValue(id, 5);
                            if (increase != 0) {
                                setSliderLevel(id, computeOutputLevel(id) + stepSize);
                            }
                            if (decrease != 0) {
                                setSliderLevel(id, computeOutputLevel(id) - stepSize);
                            }
                        }
                        if (event == 64) {
                            int minValue = getFlagValue(id, 1);
                            int maxValue = getFlagValue(id, 2);
                            int width = getNodeWidth(id);
                            int height = getNodeHeight(id);
                            int range = maxValue - minValue + 1;
                            int vertical = getFlagValue(id, 4) != 0 ? 1 : 0;
                            if (inputMode == 2) {
                                int left = absoluteX(id, 0);
                                int top = absoluteY(id, 0);
                                int relX = touchX - left;
                                int relY = touchY - top;
                                int newValue;
                                if (vertical != 0) {
                                    // Maps the touch position onto the value range. With min 0,
                                    // max 299, width 100 and relX 50, this gives 300*50/100 = 150
                                    // minus (301/100 >> 1) = 1, so 149.
                                    newValue = minValue + range * relY / height - ((range + 1) / height >> 1);
                                } else {
                                    newValue = minValue + range * relX / width - ((range + 1) / width >> 1);
                                }
                                setSliderLevel(id, newValue);
                            }
                        }
                        break;
                    }
                case 3:
                    {
                        if (event == 64) {
                            setEnabled(id, !isEnabled(id));
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        int[] args = sprite.values;
        // Commands run only when no transition flag is set, no action is pending, and
        // gameInProgress and playing are not both true.
        if (!screenChanged && !actionDeferred && !menuOpening && !menuClosing && !fadeIn && !canScrollForward && pendingAction == -1 && (!gameInProgress || !playing && gameInProgress)) {
            int commandType = args[0];
            // Only event 64 triggers commands.
            if (event == 64) {
                switch (commandType) {
                    case 3:
                        goBack();
                        return;
                    case 4:
                        if (choiceDialog && menuClosing) {
                            break;
                        }
                        // With fire held, the command takes the mode 7 path. Otherwise it takes
                        // mode 4 and sets actionDeferred.
                        if (choiceDialog) {
                            deferredAction = 7;
                            deferredCommand = -1;
                            menuOpening = false;
                            menuClosing = true;
                        } else {
                            screenChanged = false;
                            actionDeferred = true;
                            deferredAction = 4;
                        }
                        deferredCommand = -1;
                        return;
                    case 6:
                        if (commandToConfirm == 5) {
                            executeCommand(10, 1);
                            return;
                        }
                        deferredAction = 6;
                        deferredCommand = -1;
                        menuOpening = false;
                        menuClosing = true;
                        switch (commandToConfirm) {
                            case 8:
                            case 13:
                            case 14:
                                screenChanged = false;
                                actionDeferred = true;
                                fadeIn = false;
                                canScrollForward = true;
                                break;
                            default:
                                break;
                        }
                        return;
                    case 7:
                        deferredCommand = -1;
                        menuOpening = false;
                        deferredAction = 7;
                        menuClosing = true;
                        // In state 13, the mode 7 path resets the dialog and continues as mode 6.
                        if (commandToConfirm == 13) {
                            clearSavedGame();
                            deferredAction = 6;
                            screenChanged = false;
                            actionDeferred = true;
                            fadeIn = false;
                            canScrollForward = true;
                            return;
                        }
                        break;
                    case 11:
                        {
                            executeCommand(-1, 1);
                            return;
                        }
                    case 12:
                        openMenu();
                        return;
                    default:
                        if (2 == commandType && animPhase != 200) {
                            // shortTable holds four shorts per target starting at 198. The first
                            // is the kind and the second the subkind.
                            short kind = shortTable[198 + (args[1] << 2)];
                            short subKind = shortTable[198 + ((args[1] << 2) + 1)];
                            if (kind == 1) {
                                screenChanged = false;
                                actionDeferred = true;
                            }
                            if ((kind == 3 || kind == 2) && subKind == 0) {
                                switch (args[1]) {
                                    case 0:
                                    case 12:
                                        fadeIn = false;
                                        canScrollForward = true;
                                        screenChanged = false;
                                        actionDeferred = true;
                                        break;
                                    case 7:
                                        screenChanged = false;
                                        actionDeferred = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // When actionDeferred has been set, the screen change is deferred:
                            // deferredCommand = 2 and the target is kept in animPhase. Otherwise
                            // the screen opens at once.
                            if (actionDeferred) {
                                deferredAction = 2;
                                deferredCommand = args[1];
                                return;
                            }
                            executeCommand(args[1], 1);
                        }
                        break;
                }
            }
            return;
        }
    }

  private static int getUpperButtonY() {
    // While animPhase is nonzero the arrow sits 3 px inside the box's top edge. Otherwise it sits
    // 8 px above it.
    return textAreaTop - 6 - (animPhase != 0 ? -9 : 2);
  }

  private static int getLowerButtonY() {
    // Mirrors getUpperButtonY: the arrow is 9 px inside the bottom edge during animation and 2 px
    // below it otherwise.
    return textAreaTop + textAreaHeight + (animPhase != 0 ? -9 : 2);
  }

  private static boolean isUpArrowTouched() {
    // The touch area is 27x18 px, starting 9 px left of and 6 px above the arrow's position. It is
    // larger than the 6x9 arrow drawn in paintMenu.
    return isPointInRect(touchX, touchY, getButtonX() - 9, getUpperButtonY() - 6, 27, 18);
  }

  private static boolean isDownArrowTouched() {
    return isPointInRect(touchX, touchY, getButtonX() - 9, getLowerButtonY() - 6, 27, 18);
  }

  private static boolean drawStyledNode(int id, int[] values, int phase, int x, int y, int w, int h) {
    int state = getNodeState(id);
    int style = values[0];
    // While any open, close, slide or transition is running, every item paints as unpressed.
    // States 1 and 2 are the highlighted ones, and state 2 is also drawn 3 px down and right.
    if (screenChanged || actionDeferred || menuOpening || menuClosing || fadeIn || canScrollForward)
      state = 0;
    if (phase == 0) { // paint
      int kind;
      if ((kind = getKind(id)) == 0 || kind == 1 || kind == 3) {
        switch (style) {
          case 1:
            {
              int scale = 300;
              if (menuOpening || menuClosing || animPhase == 200)
                scale = 0;
              if (deferredAction == 6 && leavesMenu(commandToConfirm) || menuOpening && replacesMenu(commandToConfirm))
                scale = 0;
              // moveBy takes a delta, so the distance from the current position is computed. The
              // call is skipped once the node is in place.
              int dx = 0 - getNodeX(id);
              // scale is either 300 (shown) or 0 (hidden), so targetY is either 0 or 298 px below.
              // The branch below sends the node 298 px up instead.
              int targetY = 298 - scale * 298 / 300;
              if (gameInProgress && screenChanged || menuClosing)
                targetY = scale * 298 / 300 - 298;
              int dy = targetY - getNodeY(id);
              if (dx != 0 || dy != 0)
                moveBy(id, dx, dy);
            }
            return true;
          case 2:
            break;
          case 3:
          case 4: // button
          case 11:
            {
              int scale = 300;
              // While choiceDialog is set, the style-4 button stays in place even during open or
              // close.
              if ((menuOpening || menuClosing || animPhase == 200) && (!choiceDialog || style != 4))
                scale = 0;
              if (deferredAction == 6 && leavesMenu(commandToConfirm) || menuOpening && replacesMenu(commandToConfirm))
                scale = 0;
              int frame;
              if (state == 2 || state == 1)
                frame = style == 4 ? -1021 : -1023;
              else
                frame = style == 4 ? -1022 : -1024;
              // Hidden buttons are pushed 74 px down, so they slide up as scale reaches 300.
              y += 74 - scale * 74 / 300;
              int barWidth;
              if (style == 4) {
                barWidth = 20;
                // Shift binds looser than minus, so this is (w - barWidth) / 2, centring the
                // sprite.
                x += w - barWidth >> 1;
                y += h - 29 >> 1;
              } else {
                barWidth = measureText(1024, getNodeName(id)) + 28;
                // The side margin is 9 px in narrow mode and 13 px otherwise. The width is capped
                // so width plus margin stays within 120; for example, with margin 13 the width is
                // at most 107.
                int margin = 6 + (gameInProgress ? 3 : 7);
                if (barWidth + margin > 120)
                  barWidth = 120 - margin;
                x += w - barWidth >> 1;
                y += h - 29 >> 1;
              }

              if (state == 2) {
                x += 3;
                y += 3;
              }
              drawSpriteBar(frame, frame, x, y, barWidth, true, true);
              y += 14;
              if (style == 4) {
                drawSprite(0, x + (barWidth >> 1), y, 3, 0);
              } else {
                // y was advanced 14 px, so the text is vertically centred on the panel's middle.
                drawScrollingText(1024, getNodeName(id), 17, x + 7, y - (getFontHeight(1024) >> 1), barWidth - 14,
                    state == 2 || state == 1 ? 16777215 : 58878);
              }
            }
            return true;
          case 5: // dialog background painting
            {
              paintMenu(x, y, w, h);
              return true;
            }
          case 6:
          case 7:
            {
              if (!menuOpening && !menuClosing && animPhase != 0) {
                break;
              }
              return true;
            }
          case 8: // slider
            {
              // The knob's x comes from getSpriteValue for value 0.
              int knobX = x + getSpriteValue(id, 0);
              int trackY = y + (h - 6 >> 1);
              int knobY = y + (h - 10 >> 1);
              // The track is widened 5 px on each side. The label then occupies the checkLabelWidth
              // - w - 14 px to its left.
              w += 10;
              x -= 5;
              drawSpriteBar(4, 4, x, trackY, w, true, true);
              drawSprite(6, knobX, knobY, 17, 0);
              int labelWidth = checkLabelWidth - w - 14;
              int labelX = x - (labelWidth + 14);
              int labelY = y + (h - getFontHeight(1024) >> 1);
              drawScrollingText(1024, getNodeName(id), 20, labelX, labelY, labelWidth, state != 2 && state != 1 ? 16777215 : 58878);
            }
            return true;
          case 9: // label
            {
              int font = 1024;
              if (state == 2 || state == 1)
                font = 0;
              String text = getNodeName(id);
              int textY = y + (29 - getFontHeight(font) >> 1);
              currentGraphics.setColor(state != 2 && state != 1 ? 16777215 : 11367);
              drawText(font, text, x, textY, 20);
            }
            return true;
          case 10: // label with check box
            {
              int checkX;
              int checkY;
              int textY;
              int textWidth;
              // values[2] is set by addCheckBox: 0 puts the box at the right edge, 1 puts it
              // at the left with the text after it.
              if (values[2] == 0) {
                checkX = x + w - 8;
                checkY = y + (h >> 1);
                int textHeight = getFontHeight(1024);
                int iconHeight = 17;
                // Text is centred in a row as tall as the larger of the font and the 17 px icon.
                textY = y + ((textHeight > iconHeight ? textHeight : iconHeight) - textHeight >> 1);
                textWidth = checkLabelWidth - 28 - 17;
              } else {
                checkX = x + 8;
                checkY = y + (h >> 1);
                int textHeight = getFontHeight(1024);
                int iconHeight = 17;
                int rowHeight = textHeight > iconHeight ? textHeight : iconHeight;
                int iconWidth = 17;
                int gap = 7;
                x = checkX + iconWidth + gap;
                textY = y + (rowHeight - textHeight >> 1);
                textWidth = checkLabelWidth - 28 - 17;
              }
              int textColor = state != 2 && state != 1 ? 16777215 : 58878;
              drawScrollingText(1024, getNodeName(id), 20, x, textY, textWidth, textColor);
              int frameWhite = 1;
              int frameGreen = 2;
              int frameRed = 3;
              // The box frame is drawn first, then frameGreen or frameRed is drawn over it at the
              // same point, depending on isEnabled.
              drawSprite(frameWhite, checkX, checkY, 3, 0);
              int statusFrame;
              statusFrame = isEnabled(id) ? frameGreen : frameRed;
              drawSprite(statusFrame, checkX, checkY, 3, 0);
            }
            return true;
          case 12: // filled text box
            {
              if (state == 2) {
                x += 3;
                y += 3;
              }
              currentGraphics.setColor(state == 2 || state == 1 ? 3713675 : 7427351);
              currentGraphics.fillRect(x, y, w, h);
              currentGraphics.setColor(16777215);
              currentGraphics.drawRect(x, y, w, h);
              currentGraphics.setColor(16777215);
              drawText(1024, getNodeName(id), x + w / 2, y + (h - getFontHeight(1024)) / 2, 17);
            }
            return true;
          case 14:
            {
              int textWidth = measureText(1024, getNodeName(id));
              textWidth += 28; // include horizontal padding
              if (textWidth > w)
                textWidth = w;
              drawPanel(-2048, x, y, w, h, false, false, textWidth);
            }
            return true;
          case 15:
            {
              drawRaisedBox(-2048, x, y, w, h);
              x += 14;
              w -= 28; // H-padding
              y += 6;
              y++;
              drawScrollingText(1024, getNodeName(id), 17, x, y, w, 58878);
            }
            return true;
          case 21:
            {
              currentGraphics.setColor(16777215);
              // The quote is wrapped to 224 px and each line is centred, advancing one font height
              // per line.
              String[] quote = splitText(new StringBuffer().append("\"").append(strings[(65535 + getProgressValue(
                  lastEpisodeNo, 0))
                  % 65440]).append("\"").toString(), 224, 1024);
              int wrappedPaintX = x + (w >> 1);
              for (int i = 0; i < quote.length; i++) {
                drawText(1024, quote[i], wrappedPaintX, y, 17);
                y += getFontHeight(1024);
              }
              clearStrings(quote);
            }
            return true;
          case 22:
            {
              int wrappedPaintX = x + (w >> 1);
              int stringIndex = -1;
              // The message is chosen by bands of options[5]: 90 and up, 60 to 89, 35 to 59, and
              // anything lower.
              if (options[5] >= 90)
                stringIndex = 39;
              else if (options[5] >= 60)
                stringIndex = 40;
              else if (options[5] >= 35)
                stringIndex = 41;
              else if (options[5] == options[5])
                stringIndex = 38;
              if (stringIndex != -1) {
                String[] wrapped = splitText(strings[stringIndex % 65440], w, 1024);
                // The block is centred vertically. For example, h 100 with three 20 px lines
                // starts 20 px below y.
                int wrappedPaintY = y + (h - getFontHeight(1024) * (wrapped.length) >> 1);
                currentGraphics.setColor(58878);
                for (int i = 0; i < wrapped.length; ++i) {
                  drawText(1024, wrapped[i], wrappedPaintX, wrappedPaintY, 17);
                  wrappedPaintY += getFontHeight(1024);
                }
                clearStrings(wrapped);
              }
            }
            return true;
          case 23:
            {
              currentGraphics.setColor(16777215);
              // Anchor 33 (HCENTER|BOTTOM) puts the text's bottom on the box's bottom edge.
              drawText(1024, new StringBuffer().append(strings[37]).append(" ").append(
                  options[5]).append("%").toString(), x + (w >> 1), y + h, 33);
            }
            return true;
          default:
            return false;
        }
        // plain text button
        int frame;
        int font;
        if (state != 2 && state != 1) {
          frame = -1022;
          font = 0;
        } else {
          frame = -1021;
          font = 1024;
        }
        if (state == 2) {
          x += 3;
          y += 3;
        }
        drawSpriteBar(frame, frame, x, y, w, true, true);
        x += 14;
        w -= 28;
        int textY = y + (h - getFontHeight(font) >> 1);
        drawScrollingText(font, getNodeName(id), 17, x, textY, w, state != 2 && state != 1 ? 11367 : 16777215);
        return true;
      }
    } else if (phase == 1) {
      int kind;
      if ((kind = getKind(id)) == 0 || kind == 1 || kind == 3)
        switch (style) {
          case 8:
          case 10:
            return true;
          case 13: // list scroll arrows
            {
              // minScroll is negative only when values[2] exceeds h. Arrows are shown only in
              // that case.
              int minScroll = h - values[2];
              int yPos = computeY(id);
              int screen;
              if (!menuBuilt || screenStackTop < 0) {
                screen = 0;
              } else {
                screen = screenStack[screenStackTop];
              }
              if (screen == 4 || screen == 6)
                secondaryListY = yPos;
              else if (screen == 0)
                primaryListY = yPos;
              if (minScroll < 0) {
                int iconX = x + (w >> 1);
                // The step scales with frame time: 298*frameDelta/256, with a floor of 1 so
                // scrolling never stalls. For example, frameDelta 16 gives 18.
                int step = (298 * frameDelta) >> 8;
                if (step <= 0)
                  step = 1;
                int arrowWidth = 24;
                int arrowHeight = 14;
                int arrowX = iconX - (arrowWidth >> 1);
                // The down arrow shows while yPos is above minScroll+1. The up arrow below
                // shows while yPos is under -1.
                if (yPos > minScroll + 1) {
                  drawArrow(iconX - 3, y + h + 14 - 4, 6, 9, 3);
                  int arrowY = y + h + 14 - 4 - 1;
                  // Scrolling needs both the current touch point and the point held in
                  // pressX and pressY to be inside the arrow. A drag that starts
                  // elsewhere does not scroll.
                  if (isKeyDown(251) && isPointInRect(touchX, touchY, arrowX, arrowY, arrowWidth, arrowHeight) && isPointInRect(pressX, pressY,
                      arrowX, arrowY, arrowWidth, arrowHeight))
                    setTarget(id, computeX(id), computeY(id) - step);
                }
                if (yPos < -1) {
                  drawArrow(iconX - 3, y - 14 - 4, 6, 9, 1);
                  int arrowY = y - 14 - 4 - 4;
                  if (isKeyDown(251) && isPointInRect(touchX, touchY, arrowX, arrowY, arrowWidth, arrowHeight) && isPointInRect(pressX, pressY,
                      arrowX, arrowY, arrowWidth, arrowHeight))
                    setTarget(id, computeX(id), computeY(id) + step);
                }
              }
            }
            return true;
          default:
            break;
        }
    }
    return false;
  }

  // draws text in a region, scrolling it back and forth when it is wider than the region
  private static void drawScrollingText(int font, String text, int align, int x, int y, int regionWidth,
                                        int color) {
    currentGraphics.setColor(color);
    int textWidth;
    // Scroll only when the text overshoots the region by more than a small tolerance: 4 px for
    // regions up to 236 px wide, 2 px for wider ones. Text just a few pixels too wide is drawn
    // normally and may slightly overhang.
    if ((textWidth = measureText(font, text)) > regionWidth + (regionWidth <= 236 ? 4 : 2)) { // scroll the label
      // The clip is saved here because setClipRect changes it. It must be restored before the
      // early return below, or later drawing would stay clipped.
      saveClip();
      setClipRect(x, 0, regionWidth, 298);
      // The motion is computed in hundredths of a pixel so slow scrolling stays smooth. The pause
      // at each end is one sixth of the travel. For example, text 150 px wide in a 100 px region
      // gives overflow 5000, pause 833 and period 6666.
      int overflow = (textWidth - regionWidth) * 100;
      int pause = overflow / 6;
      int period = overflow + (pause << 1);
      int pos;
      // This folds menuTime into a triangle wave over 2*period ticks: pos rises to period, then
      // falls back, so the text scrolls out and then returns.
      if ((pos = menuTime % (period << 1)) > period)
        pos = (period << 1) - pos;
      int offset;
      // This clamps offset to 0 during the first pause and to period - 2*pause (= overflow) during
      // the last. With the numbers above, the text holds still for 833 ticks at each end and moves
      // up to 50 px in between.
      if (pos > period - pause)
        offset = period - (pause << 1);
      else if (pos < pause)
        offset = 0;
      else
        offset = pos - pause;
      drawText(font, text, x - offset / 100, y, 20);
      restoreClip();
      return;
    }
    // In the non-scrolling case, anchor 17 (HCENTER|TOP) centres the text in the region and 24
    // (RIGHT|TOP) puts it at the right edge. Any other anchor draws at x as given.
    if (align == 17)
      x += regionWidth >> 1;
    if (align == 24)
      x += regionWidth;
    drawText(font, text, x, y, align);
  }

  private static void buildMessageScreen(int screen) {
    String title = strings[screenTitleId % 65440]; // dialog title
    int fontHeight = getFontHeight(1024) + 3;
    int titleWidth = measureText(1024, title) + 28;
    int dialogPaintY = getFontHeight(1025) + 14;
    int areaBottom = 262 - (getFontHeight(1025) + 14) - 7;
    int dialogWidth = 200;
    int dialogLeft = 20;
    // A title wider than 184 px grows the dialog to the title width + 16, up to 224. Beyond that
    // the dialog takes the full 240, and it is re-centred. For example, a title of 200 gives width
    // 216 and left 12.
    if (titleWidth > 184) {
      if (titleWidth < 224) {
        dialogWidth = titleWidth + 16;
        titleWidth = dialogWidth - 16;
      } else {
        dialogWidth = 240;
        titleWidth = 240;
      }
      dialogLeft = 240 - dialogWidth >> 1;
    }

    // left/right padding for text
    dialogLeft += 14;
    dialogWidth -= 28;

    int dialogTop = dialogPaintY + (fontHeight + 28);
    int dialogHeight = areaBottom - (fontHeight + 56);

    String dialogLabel = new StringBuffer().append("").append(messageText).toString();
    switch (screen) {
      case 7:
        dialogLabel = new StringBuffer().append("").append(strings[29]).append("\n\n").append(
            strings[30]).append("\n\n").append(dialogLabel).toString();
        break;
      case 8:
        dialogLabel = new StringBuffer().append("").append(strings[28]).append("\n\n").append(
            dialogLabel).toString();
        break;
      case 9:
        dialogLabel = new StringBuffer().append(dialogLabel).append("\n\n").append(strings[34])
            .toString();
        break;
      case 11:
        dialogLabel = new StringBuffer().append("").append(strings[32]).append("\n\n").append(
            dialogLabel).toString();
        break;
      default:
        break;
    }

    // An empty label returns before any sprite is created.
    if (dialogLabel.length() <= 0)
      return;

    layoutTextBox(1024, dialogLabel, dialogLeft, dialogTop, dialogWidth,
                    dialogHeight, 0, 0, 15, true);
    setCurrentScene(-1, true);

    // textAreaWidth, textAreaHeight, textAreaLeft and textAreaTop are read after layoutTextBox to
    // shrink the dialog to the laid-out text. Width is shrunk only while the title still fits
    // within it plus padding.
    if (dialogWidth > textAreaWidth && titleWidth <= textAreaWidth + 28) {
      dialogWidth = textAreaWidth;
      dialogLeft = textAreaLeft;
    }

    if (dialogHeight > textAreaHeight) {
      dialogHeight = textAreaHeight;
      dialogTop = textAreaTop;
    }

    dialogLeft -= 14;
    dialogWidth += 28;

    int outerTop = dialogTop - (fontHeight + 28);
    int outerHeight = dialogHeight + (fontHeight + 56);

    // The title sprite is right-aligned to the dialog's right edge, and the background starts one
    // title height lower.
    setNodeName(createBox(15, scrollHandle, dialogLeft + dialogWidth - titleWidth, outerTop, titleWidth,
                             fontHeight, true), title); // title sprite

    setNodeName(createBox(14, scrollHandle, dialogLeft, outerTop + fontHeight, dialogWidth, outerHeight - fontHeight,
                             true), title); // background
  }

  // creates a labelled check box; a negative width puts the box on the left
  private static int addCheckBox(int parentId, int optionIndex, String label, int x, int y, int w, int h) {
    int itemId;
    if (w >= 0) {
      itemId = createCheckBox(10, parentId, optionIndex, 7, y + (h - 17 >> 1), w, 17);
      setArrayValue(itemId, 2, 0);
    } else {
      // -w - 17 leaves room for the 17 px box. The row is 17 px high, centred in h.
      itemId = createCheckBox(10, parentId, optionIndex, 7, y + (h - 17 >> 1), -w - 17, 17);
      setArrayValue(itemId, 2, 1);
    }
    setFlagBits(itemId, 128, true);
    setNodeName(itemId, label);
    return itemId;
  }

  private static int addMenuItem(String label, int width, int parent, int x, int y, int w, int h, boolean locked) {
    // With w of 0 or less, the item is sized to its label plus 28 px padding. It is centred on x
    // and always 29 px tall.
    int itemWidth = w > 0 ? w : measureText(0, label) + 28;
    return createLabel(2, parent, label, x - (itemWidth >> 1), y, itemWidth, 29);
  }

  private static void paintMenu(int x, int y, int w, int h) {
    // Opening completes on the first paint not held by a transition or slide. animPhase 200 marks
    // the menu as fully shown.
    if (menuOpening && !fadeIn && !screenChanged) {
      animPhase = 200;
      menuOpening = false;
    }
    if (menuClosing) {
      // With a scroll handle and no deferral, closing stays in phase -1. Otherwise it finishes: -3
      // is set only if no action is pending, and modes 6 and 7 queue their follow-up.
      if (scrollHandle != -1 && !actionDeferred)
        animPhase = -1;
      else {
        animPhase = 0;
        menuClosing = false;
        if (!actionDeferred) {
          if (scrollHandle != -1 && pendingAction == -1)
            pendingAction = -3;
          switch (deferredAction) {
            case 6:
              executeCommand(10, 1);
              break;
            case 7:
              executeCommand(11, 1);
              break;
            default:
              break;
          }
        }
      }
    }
    drawPlainPanel(-2048, x, y, w, h);
    // During opening or closing only the frame is drawn.
    if (menuOpening || menuClosing || animPhase == 0) {
      return;
    }
    if (currentText.length() != 0) {
      if (!mainMenuShown)
        menuTime += frameDelta;
      drawScrollingText(1024, currentText, 17, x + 14, y + 14, w - 28, 58878);
    }
    if (dialogLabelId != -1) {
      currentGraphics.setColor(16777215);
      drawTextRuns(textFont, textOriginX, textOriginY, scrollRow);
      boolean displayScrollArrowUp;
      boolean displayScrollArrowDown;
      // The arrows show whether rows exist above or below scrollRow, and are hidden while
      // showLoadingLabel is set.
      displayScrollArrowUp = scrollRow > 0;
      displayScrollArrowDown = scrollRow < (scrollRowCount - 1);
      if (!showLoadingLabel) {
        if (displayScrollArrowDown)
          drawArrow(getButtonX(), getLowerButtonY(), 6, 9, 3);
        if (displayScrollArrowUp)
          drawArrow(getButtonX(), getUpperButtonY(), 6, 9, 1);
      }
    }
  }

  private static void showMenu(int dialogType, int labelId) {
    choiceDialog = dialogType == 1;
    deferredAction = -1;
    // A null pendingText gives an empty title. Otherwise its last character is dropped, so in
    // those cases pendingText must not be empty or substring throws.
    if ((currentText = pendingText) == null) {
      currentText = "";
    } else if (labelId != -1 || dialogType == 2 || dialogType == 1) { // drop the last character
      currentText = currentText.substring(0, currentText.length() - 1);
    }

    dialogLabelId = labelId;
    String dialogLabel = labelId != -1 ? strings[dialogLabelId % 65440] : "";
    String button1Label = strings[8];
    String button2Label = strings[9];

    if (dialogType == 2) {
      button2Label = strings[1];
    } else if (dialogType == 1) {
      button1Label = strings[2];
      button2Label = strings[3];
    }

    int menuTitleWidthTotal = measureText(1024, currentText) + 28; // dialog h-padding
    int menuTitleHeight = currentText.length() != 0 ? getFontHeight(1024) + 14 : 0;
    if (menuTitleWidthTotal > 240)
      menuTitleWidthTotal = 240;
    int menuLabelWidthTotal = 0;
    int labelHeight = 14;
    int labelTop = 57;
    int labelBottom = 205;
    if (dialogLabelId != -1) {
      // shrink the label area until the menu fits on screen
      do {
        if (labelTop > menuTitleHeight + 7)
          labelTop -= 7;
        else {
          labelTop = menuTitleHeight;
          labelBottom -= 7;
        }
        layoutTextBox(1024, dialogLabel, 14, labelTop, 212, labelBottom, 14, 14, 15, true);
        labelHeight = textAreaHeight;
      } while (textAreaTop + labelHeight + 43 > 255);

      setCurrentScene(-1, true);
      menuLabelWidthTotal = textAreaWidth;
    }

    int buttonWidth = measureText(0, button1Label) + 28; // label width
    int otherWidth;
    if ((otherWidth = measureText(0, button2Label) + 28) > buttonWidth)
      buttonWidth = otherWidth; // the greatest label width
    int menuButtonWidth;
    // Two buttons plus 42 px of gaps are capped at 240. Each button then gets 99, since 2*99 + 42
    // = 240.
    if ((menuButtonWidth = (buttonWidth << 1) + 42) > 240) {
      menuButtonWidth = 240;
      buttonWidth = 99;
    }

    int menuWidth = menuTitleWidthTotal > menuLabelWidthTotal ? menuTitleWidthTotal > menuButtonWidth ? menuTitleWidthTotal
        : menuButtonWidth
        : menuLabelWidthTotal > menuButtonWidth ? menuLabelWidthTotal
        : menuButtonWidth; // total width
    int menuHeight = menuTitleHeight + labelHeight + 43 + (dialogLabelId != -1 ? 7 : 0);

    int menuLeft = 240 - menuWidth >> 1;
    int menuTop = (dialogLabelId != -1 ? textAreaTop : 142) - menuTitleHeight;
    // The buttons are 29 px tall and sit 14 px above the menu's bottom.
    int buttonTop = menuHeight - 29 - 14;
    int menuButtonPadding = 7;
    int button1Left = (menuWidth >> 1) - menuButtonPadding - buttonWidth;
    int button2Left = (menuWidth >> 1) + menuButtonPadding;
    // The menu is put at the highest level so it draws over everything else.
    setLevel(menuHandle = createBox(5, 0, menuLeft, menuTop, menuWidth, menuHeight, true), Integer.MAX_VALUE);

    int handle = sprites[0].id;
    // Clears flag 128 on every used slot of the 250. The modulo wraps the final look-ahead to
    // slot 0 instead of running off the array.
    for (int i = 0; i < 250; i++) {
      if (!sprites[i].free)
        setFlagBits(handle, 128, false);
      handle = sprites[(1 + i) % 250].id;
    }
    if (dialogType == 0 || dialogType == 1) {
      int item = createLabel(6, menuHandle, button1Label, button1Left, buttonTop,
                                     buttonWidth, 29);
      queueAction(item, 131091, 1);
      setFlagBits(item, 128, true);
      setCurrentNode(item);
      item = createLabel(7, menuHandle, button2Label, button2Left, buttonTop,
                                 buttonWidth, 29);
      // With choiceDialog, the second button is not queued; the overlay target below gets that draw
      // instead.
      if (!choiceDialog)
        queueAction(item, 196629, 1);
      setFlagBits(item, 128, true);
    } else if (dialogType == 2) {
      int item = createLabel(7, menuHandle, button2Label, menuWidth - buttonWidth >> 1,
                                     buttonTop, buttonWidth, 29);
      setFlagBits(item, 128, true);
      queueAction(item, 199, 1);
      setCurrentNode(item);
    }
    // Scroll and back nodes are deactivated while the menu is up.
    if (scrollHandle != -1)
      setActiveState(scrollHandle, false);
    if (backHandle != -1)
      setActiveState(backHandle, false);
    if (choiceDialog) {
      overlayHandle = createBackButton(false, true);
      queueAction(overlayHandle, 196629, 1);
    }
    // paintMenu picks this up and completes the opening.
    menuOpening = true;
    menuClosing = false;
  }

    // Each segment ends with -16777013; the whole list ends with -16777015.
    private static int collectSegments(int[] values, int start)
    {
        start++;

        // The body runs before the end marker is tested, so the list must hold at least one
        // segment.
        do
        {
            int low = values[start + 7];
            int high = values[start + 8];
            int value = low;

            // The cell is rolled in [low, high). It stays at low when the range is empty or
            // reversed.
            if (high - low > 0)
                value = low + nextRandom() % (high - low);

            // This writes into the caller's array as well as the copy. The packed upper bits are
            // cleared, and the rolled cell goes into slot 6, keeping its low 12 bits. A roll of 4
            // with count 3 gives 16387.
            int kept = values[start + 3] & 0xfff;
            int oldValue = values[start + 6] & 0xfff;
            values[start + 3] = kept + 0;
            values[start + 6] = (value << 12) + oldValue;

            int end;

            for (end = start; values[end] != -16777013; end++) {}

            // Length includes the terminator, so copied segments keep their end marker for later
            // scans.
            int length = end - start + 1;

            if (segmentData == null)
            {
                segmentIndexCount = 0;
                segmentDataCount = 0;
                segmentData = new int[length];
                System.arraycopy(values, start, segmentData, segmentDataCount, length);
                (segmentIndex = new int[2])[segmentIndexCount] = segmentData[1];
                segmentIndex[segmentIndexCount + 1] = 0;
            }
            else
            {
                int[] oldData = new int[segmentDataCount];
                System.arraycopy(segmentData, 0, oldData, 0, segmentDataCount);
                segmentData = null;
                segmentData = new int[segmentDataCount + length];
                System.arraycopy(oldData, 0, segmentData, 0, segmentDataCount);
                System.arraycopy(values, start, segmentData, segmentDataCount, length);
                int[] oldIndex = new int[segmentIndexCount];
                System.arraycopy(segmentIndex, 0, oldIndex, 0, segmentIndexCount);
                segmentIndex = null;
                segmentIndex = new int[segmentIndexCount + 2];
                System.arraycopy(oldIndex, 0, segmentIndex, 0, segmentIndexCount);
                segmentIndex[segmentIndexCount] = segmentData[segmentDataCount + 1];
                segmentIndex[segmentIndexCount + 1] = segmentDataCount;
            }

            segmentDataCount += length;
            segmentIndexCount += 2;
            start = end + 1;
        }
        while (values[start] != -16777015);

        // Returns the index just past the list terminator.
        return start + 1;
    }

    private static void removeSegments(int fromId, int toId)
    {
        for (int id = fromId; id < toId; id++)
        {
            int start = -1;
            int indexPos = -1;
            int nextPos = -1;

            for (int i = 0; i < segmentIndexCount; i += 2)
            {
                if (segmentIndex[i] == id)
                {
                    start = segmentIndex[i + 1];
                    indexPos = i;
                    nextPos = i + 2;

                    break;
                }
            }

            // Ids with no segment are skipped, so the range may include gaps.
            if (start == -1)
                continue;

            int end;

            // The removed span includes the terminator.
            for (end = start; segmentData[end] != -16777013; end++) {}

            end++;
            int removed;

            // Removing the only remaining segment empties both tables rather than building
            // zero-length arrays.
            if ((removed = end - start) == segmentDataCount)
            {
                segmentData = null;
                segmentIndex = null;
                clearSegments();
            }
            else
            {
                int[] kept = new int[segmentDataCount - removed];
                System.arraycopy(segmentData, 0, kept, 0, start);
                System.arraycopy(segmentData, end, kept, start, segmentDataCount - removed - start);
                segmentData = null;
                segmentData = new int[segmentDataCount - removed];
                System.arraycopy(kept, 0, segmentData, 0, segmentDataCount - removed);

                // Later segments move left by the removed length. With offsets 0, 12 and 30,
                // dropping 18 ints at 12 turns 30 into 12.
                for (int j = nextPos; j < segmentIndexCount; j += 2)
                    segmentIndex[j + 1] -= removed;

                int[] keptIndex = new int[segmentIndexCount - 2];
                System.arraycopy(segmentIndex, 0, keptIndex, 0, indexPos);
                System.arraycopy(segmentIndex, nextPos, keptIndex, indexPos, segmentIndexCount - 2 - indexPos);
                segmentIndex = null;
                segmentIndex = new int[segmentIndexCount - 2];
                System.arraycopy(keptIndex, 0, segmentIndex, 0, segmentIndexCount - 2);
                segmentDataCount -= removed;
                segmentIndexCount -= 2;
            }
        }
    }

    private static void clearSegments()
    {
        segmentIndex = null;
        segmentData = null;
        segmentDataCount = 0;
        segmentIndexCount = 0;
    }

    /**
     * Returns the current position (slot 4). The id must exist.
     */
    private static int getSegmentValue(int id)
    {
        int pos = -1;

        for (int i = 0; i < segmentIndexCount; i += 2)
        {
            if (segmentIndex[i] == id)
            {
                pos = segmentIndex[i + 1];

                break;
            }
        }

        return segmentData[pos + 4];
    }

    // Keyframes inside a segment end with -16777011; between two keyframes the points are interpolated.
    private static void updateSegment(int id, int delta, int offsetX, int offsetY)
    {
        // Offsets found here must exist. An unknown id leaves start at -1, and every read below
        // then lands in the wrong place.
        int start = -1;

        for (int i = 0; i < segmentIndexCount; i += 2)
        {
            if (segmentIndex[i] == id)
            {
                start = segmentIndex[i + 1];

                break;
            }
        }

        int mode = segmentData[start + 2];
        int position = segmentData[start + 4];
        int limit = segmentData[start + 5];
        int loopLow = segmentData[start + 7];
        int loopHigh = segmentData[start + 8];
        int packedA;
        int countA = (packedA = segmentData[start + 3]) & 0xfff;
        int cellA = (packedA & ~0xfff) >> 12;
        int packedB;
        int countB = (packedB = segmentData[start + 6]) & 0xfff;
        int cellB = (packedB & ~0xfff) >> 12;
        // next is the candidate position. Each mode stores it back into slot 4 in its own way.
        int next = position + delta;

        switch (mode)
        {
            case 0:
                if (next > limit)
                    next = limit;

                segmentData[start + 4] = next;
                break;

            // Looping only wraps once the hold counter cellA has reached cellB. A new cellB is
            // then rolled in [loopLow, loopHigh). With limit 10, next 13 becomes 3.
            case 1:
                if (next > limit && cellA >= cellB)
                {
                    next %= limit;
                    cellA = 0;
                    cellB = loopLow;

                    if (loopHigh - loopLow > 0)
                        cellB = loopLow + nextRandom() % (loopHigh - loopLow);

                    segmentData[start + 3] = countA + 0;
                    segmentData[start + 6] = (cellB << 12) + countB;
                }

                segmentData[start + 4] = next;
                break;

            // Ping-pong: the stored position wraps at twice the limit, and the drawn position
            // folds back. With limit 10 and next 14, slot 4 keeps 14 and frame 6 is drawn.
            case 2:
                if (next > limit << 1)
                    next %= (limit << 1);

                segmentData[start + 4] = next;

                if (next > limit)
                    next = limit - (next - limit);

            default:
        }

        int entry;
        int matchStart = (entry = start + 9);
        int matchEnd = entry;

        for (int k = 0; k < countA; k++)
        {
            int keyAt = segmentData[entry + 1];

            // At keyframe countB the clock stops while cellA counts up by delta toward cellB. Only
            // the ticks left over move the position. With position 20, delta 4, cellA 3 and cellB
            // 5, cellA becomes 5 and position becomes 22.
            if (k == countB && next > keyAt && cellA < cellB)
            {
                int over;

                if ((over = cellA + delta) > cellB)
                {
                    next += over - cellB;
                    over = cellB;
                }

                next -= delta;
                segmentData[start + 3] = (over << 12) + countA;
                segmentData[start + 4] = next;
                matchStart = (matchEnd = entry);

                break;
            }

            if (next == keyAt)
            {
                matchStart = (matchEnd = entry);

                break;
            }

            if (next < keyAt)
            {
                matchEnd = entry;

                break;
            }

            matchStart = (matchEnd = entry);

            for (; segmentData[entry] != -16777011; entry++) {}

            entry++;
        }

        // Equal bounds cover an exact key hit, a position before the first keyframe and one past
        // the last. In those cases a single keyframe is drawn without interpolation.
        if (matchStart == matchEnd)
        {
            int k = matchStart + 2;
            int index = 0;

            while (segmentData[k] != -16777011)
            {
                int pointId = segmentData[k];
                int x = segmentData[k + 1] + offsetX;
                int y = segmentData[k + 2] + offsetY;

                if (index == 0)
                {
                    lastSpriteId = pointId;
                    lastSpriteX = x;
                    lastSpriteY = y;
                }

                if (pointId != -1)
                    drawSprite(pointId, x, y, 20, 0);

                k += 3;
                index++;
            }
        }
        else
        {
            int keyA = segmentData[matchStart + 1];
            int keyB = segmentData[matchEnd + 1];
            matchStart += 2;
            matchEnd += 2;
            int index = 0;

            while (segmentData[matchStart] != -16777011)
            {
                int pointId = segmentData[matchStart];
                int baseX = segmentData[matchStart + 1];
                int baseY = segmentData[matchStart + 2];
                int pointX = baseX;
                int pointY = baseY;

                // Points are paired by id. A point missing from the later keyframe stays at its
                // earlier position.
                for (int p = matchEnd; segmentData[p] != -16777011; p += 3)
                {
                    if (segmentData[p] == pointId)
                    {
                        pointX = segmentData[p + 1];
                        pointY = segmentData[p + 2];

                        break;
                    }
                }

                // Integer linear interpolation, truncated toward zero. With baseX 10, pointX 30,
                // keys 0 and 8 and next 2, x is 10 + 20 * 2 / 8 = 15. keyA < next < keyB holds
                // here, so the divisor is never zero.
                int x = baseX + (pointX - baseX) * (next - keyA) / (keyB - keyA) + offsetX;
                int y = baseY + (pointY - baseY) * (next - keyA) / (keyB - keyA) + offsetY;

                // The first point is recorded even when its id is -1, which is never drawn.
                if (index == 0)
                {
                    lastSpriteId = pointId;
                    lastSpriteX = x;
                    lastSpriteY = y;
                }

                if (pointId != -1)
                    drawSprite(pointId, x, y, 20, 0);

                matchStart += 3;
                index++;
            }
        }
    }

    private static void initDragArea(int index, int x, int y, int width, int height, boolean flag)
    {
        dragAreaX[index] = x;
        dragAreaY[index] = y;
        dragAreaWidths[index] = width;
        dragAreaHeights[index] = height;
        dragAreaGrabbed[index] = false;
        dragAreaReady[index] = true;
        inertiaX[index] = 0;
        inertiaY[index] = 0;
        velocityX[index] = 0;
        velocityY[index] = 0;
    }

    private static void resetDragArea(int index)
    {
        dragAreaGrabbed[index] = false;
        inertiaX[index] = 0;
        inertiaY[index] = 0;
        velocityX[index] = 0;
        velocityY[index] = 0;
    }

    private static boolean updateDragState(int index)
    {
        boolean held = isKeyDown(251);
        int px = touchX;
        int py = touchY;
        int dx = 0;
        int dy = 0;

        if (dragAreaGrabbed[index] && held && !touchConsumed)
        {
            // Subtraction binds before the shift, so the grab offset is in 8-bit fixed point. A
            // 3-pixel offset becomes 768.
            dx = px - lastTouchX << 8;
            dy = py - lastTouchY << 8;
            inertiaX[index] = dx;
            inertiaY[index] = dy;
            touchConsumed = true;
        }

        // After release, inertia decays to 9/10 per call. 768 becomes 691 and then 621. Truncation
        // brings small values down to 0.
        if (!held && dragAreaReady[index])
        {
            dx = inertiaX[index];
            dy = inertiaY[index];
            inertiaX[index] = inertiaX[index] * 9 / 10;
            inertiaY[index] = inertiaY[index] * 9 / 10;
        }

        // A grab, once made, lasts while the key stays held. touchWasDown and the hit test only
        // gate starting a new one.
        dragAreaGrabbed[index] = held && (!touchWasDown && isPointInRect(px, py, dragAreaX[index], dragAreaY[index], dragAreaWidths[index], dragAreaHeights[index]) || dragAreaGrabbed[index]);

        // Active sprites accumulate the offset into their velocity. Inactive ones take it as the
        // velocity directly.
        if (dragAreaReady[index])
        {
            velocityY[index] += dy;
            velocityX[index] += dx;
        }
        else
        {
            velocityY[index] = dy;
            velocityX[index] = dx;
        }

        return dragAreaGrabbed[index];
    }

    private static int clampToRange(int index, int value, int viewSize, int contentSize, boolean isY)
    {
        // The result lies in 0..contentSize-viewSize.
        return clampWithInertia(index, value, 0, contentSize - viewSize, isY, false);
    }

    private static int clampWithInertia(int index, int value, int min, int max, boolean isY, boolean invert)
    {
        boolean hitEdge = false;
        int velocity;

        // A velocity between 128 and 255 is raised to a whole 256.
        if ((velocity = isY ? velocityY[index] : velocityX[index]) >= 128 && velocity < 256)
            velocity = 256;

        int result;

        if (absValue(velocity) >= 1)
        {
            // The step runs against the velocity's sign, and invert flips the direction. The
            // velocity is consumed once it is applied.
            if ((result = value - (velocity < 0 ^ invert ? -1 : 1) * (absValue(velocity) >> 8)) <= min)
            {
                // hitEdge is set only when the value moves onto the edge from inside, not when it
                // already sat there.
                hitEdge = value > min;
                result = min;
            }
            else if (result >= max)
            {
                hitEdge = value < max;
                result = max;
            }

            if (isY)
                velocityY[index] = 0;
            else
                velocityX[index] = 0;
        }
        else
        {
            result = clamp(value, min, max);
        }

        if ((hitEdge & dragAreaReady[index]) & !isKeyDown(251))
        {
            if (isY)
            {
                velocityY[index] = 0;
                inertiaY[index] = 0;
            }
            else
            {
                velocityX[index] = 0;
                inertiaX[index] = 0;
            }
        }

        return result;
    }

    private static String getMenuLabel(int id, int kind, int index)
    {
        // Kind 0: a record whose field 1 is 0 gets a numbered default name. Index 2 shows " #3".
        String label = strings[id % 65440];

        if (kind == 0)
        {
            if (getRecordValue(index, 1) == 0)
            {
                label = new StringBuffer().append(strings[81]).append(" #").append(index +  1).toString();
            }
        }
        else if (kind == 1)
        {
            // A null return makes buildMenuLabels skip this row.
            if (getTaskRecordValue(index, 1) == 2)
                return null;

            int found;
            int total = (found = countGoals(1)) + countGoals(0);
            // Placeholder 1 becomes "found/total", for example "3/7".
            label = replaceParam(label, new StringBuffer().append("").append(found).append("/").append(total).toString(), 1);
        }

        return label;
    }

    private static String[] buildMenuLabels(int width, int[] ids, int stride, int offset, int kind)
    {
        // First pass counts wrapped lines so the result array can be sized exactly.
        int count = ids.length / stride;
        int total = 0;

        for (int i = 0; i < count; i++)
        {
            String label;

            if (((label = getMenuLabel(ids[offset], kind, i)) == null))
            {
                offset += stride;

                continue;
            }

            total += wrapText(label, width, 1024, -1).length;
            offset += stride;
        }

        String[] result = new String[total];
        int pos = 2;
        int out = 0;

        for (int i = 0; i < count; i++)
        {
            String label;

            if (((label = getMenuLabel(ids[pos], kind, i)) == null))
            {
                pos += stride;

                continue;
            }

            String[] lines;
            int length = (lines = splitText(label, width, 1024)).length;

            for (int j = 0; j < length; j++)
                result[out + j] = new StringBuffer().append("").append(i).append(" ").append(lines[j]).toString();

            clearStrings(lines);
            out += length;
            pos += stride;
        }

        return result;
    }

    private static int countRecordsWithFlag(int[] records, int stride, int flag)
    {
        int count = 0;
        int pos = 1;
        int rows = records.length / stride;

        for (int i = 0; i < rows; i++)
        {
            // The flag is the low 5 bits of field 1, giving 0..31.
            if ((records[pos] & 31) == flag)
                count++;

            pos += stride;
        }

        return count;
    }

    private static boolean setRecordFlag(int[] records, int stride, int id, int flag, boolean moveToFront)
    {
        int row;

        if ((row = findRecordIndex(records, stride, id)) != -1)
        {
            int pos = row * stride;
            // Only the low 5 bits are replaced. Field 71 with flag 3 becomes 67.
            records[pos + 1] = flag | (records[pos + 1] >> 5 << 5);

            // Bubbling the row to row 0 keeps the other rows in their relative order.
            if (moveToFront)
            {
                for (int i = row - 1; i >= 0; i--)
                {
                    pos -= stride;

                    for (int j = 0; j < stride; j++)
                    {
                        int tmp = records[pos + j];
                        records[pos + j] = records[pos + stride + j];
                        records[pos + stride + j] = tmp;
                    }
                }
            }

            return true;
        }

        return false;
    }

    private static int findRecordIndex(int[] records, int stride, int id)
    {
        int pos = 0;
        int rows = records.length / stride;

        for (int i = 0; i < rows; i++)
        {
            // Ids sit at offset 0 of each row. The first match wins. A tail shorter than stride is
            // ignored.
            if (records[pos] == id)
                return i;

            pos += stride;
        }

        return -1;
    }

    private static void clearStrings(String[] list)
    {
        if (list != null)
            for (int i = 0; i < list.length; i++)
                list[i] = null;
    }

    private static void loadEpisode()
    {
        sceneType = 0;
        initTree();
        loadTexts(4);
        loadSection(1);
        loadPackStrings(11);
        sceneLoaded = false;

        // Stored data from a different episode is discarded before loading.
        if (selectedEpisode != options[4])
            clearSavedGame();

        lastEpisodeNo = selectedEpisode;
        String name = new StringBuffer().append("EPISODE").append(lastEpisodeNo).toString();

        for (int i = 0; i < 9; i++)
            selectEpisode(i == 0 ? 1 : i + 1, name);

        loadSection(5);
        loadTexts(8);
        runScriptChunk(65542);
        loadEpisodeScript(loadIntSection(1, 65537, null), 0);
        int noSave;

        // No saved episode means a fresh start. Slot 5 is then set to 100 and scene 1 is loaded.
        if ((noSave = (options[3] == 0 ? 1 : 0)) != 0)
            options[5] = 100;

        if (loadEpisodeScene(noSave != 0 ? 1 : options[3]) == -100)
        {
            if (noSave != 0)
                saveInventory();
        }
    }

    private static void saveGameState()
    {
        // The byte cast wraps values above 127 to negatives. 200 is stored as -56.
        options[3] = (byte)sceneDataId;

        // Episode 0 saves only the options.
        if (sceneDataId == 0)
        {
            saveOptions();

            return;
        }

        options[4] = (byte)lastEpisodeNo;
        saveOptions();

        switch (sceneType)
        {
            case 2:
                {
                    int slot = 0;

                    try
                    {
                        byteBuffer = new ByteArrayOutputStream();
                        dataOut = new DataOutputStream(byteBuffer);

                        for (int i = 0; i < entryCount; i++)
                        {
                            // The field order here is the save format. A reader must follow it
                            // exactly. writeByte keeps only the low 8 bits, and slot 12 is written
                            // as a full int.
                            dataOut.writeByte(entryTable[slot +  8]);
                            dataOut.writeByte(entryTable[slot +  9]);
                            dataOut.writeByte(entryTable[slot + 10]);
                            dataOut.writeInt(entryTable[slot + 12]);

                            // Kind 0 adds slot 13 and kind 2 adds slot 14. Other kinds add
                            // nothing, so record length varies by kind.
                            if (entryTable[slot] == 0)
                                dataOut.writeByte(entryTable[slot + 13]);
                            else if (entryTable[slot] == 2)
                                dataOut.writeByte(entryTable[slot + 14]);

                            // Entries are not a fixed stride. nextEntryOffset gives the next one.
                            slot = nextEntryOffset(slot);
                        }

                        for (int i = 0; i < scriptLabelCount; i++)
                            dataOut.writeByte(scriptLabels[(i << 1) +  1]);

                        dataOut.writeByte(missCount);
                        dataOut.writeByte(currentScript);
                        dataOut.writeByte(queuedScript);
                        dataOut.writeByte(pendingSwitchSlot);
                        dataOut.writeByte(pendingSwitchValue);
                        dataOut.writeByte(pendingEnable);
                        dataOut.writeByte(pendingGoal);
                        dataOut.writeByte(pendingTask);
                        dataOut.writeByte(pendingDisable);
                        dataOut.writeByte(pendingNotice);
                        dataOut.writeByte(unusedSaveValue);
                        dataOut.writeByte(pendingSceneChange);
                        dataOut.writeBoolean(hasTopLabel);
                    }
                    catch (Exception e) {}

                    byte[] data = byteBuffer.toByteArray();
                    byteBuffer = null;
                    dataOut = null;
                    saveRecord("nciHid", data);

                    break;
                }

            case 4:
                saveIntState();

                if (sceneLoaded)
                    saveDialog();

                break;

            case 8:
                savePuzzleState();

                if (sceneLoaded)
                    saveDialog();

                break;
        }

        saveProgress();
        saveInventory();

        switch (sceneType)
        {
            // State 7 skips saving records and objects.
            case 7:
                return;

            default:
                saveRecords();

                saveObjects();
        }
    }

    // Restores the saved state of the current scene type from its record, then refreshes the scene.
    private static void restoreSceneState() {
        switch (sceneType) {
            case 2:
                {
                    byte[] data;
                    if ((data = loadRecord("nciHid")) != null) {
                        int offset = 0;
                        // Any exception is swallowed. Fields assigned before it keep their
                        // restored values, and the rest keep their current ones.
                        try {
                            currentReader = openReader(data);
                            for (int i = 0; i < entryCount; i++) {
                                // Each field is one signed byte taken after advancing the
                                // position. If the position passes the limit and refillAndAdvance
                                // reports false, the field becomes -1. A stored 0xFF also reads
                                // back as -1, so both cases look the same.
                                entryTable[offset + 8] = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                                entryTable[offset + 9] = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                                entryTable[offset + 10] = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                                // Big-endian 4-byte int. Only the first byte keeps its sign. For
                                // example, bytes 00 00 01 2C give 300.
                                entryTable[offset + 12] = (currentReader.position += 4) > currentReader.limit && !refillAndAdvance(currentReader, 4) ? -1
                                        : currentReader.buffer[currentReader.position - 4] << 24 | (currentReader.buffer[currentReader.position - 3] & 0xff) << 16
                                        | (currentReader.buffer[currentReader.position - 2] & 0xff) << 8 | currentReader.buffer[currentReader.position - 1] & 0xff;
                                // The record kind at entryTable[offset] decides whether one
                                // more byte follows. Kind 0 fills slot 13, kind 2 fills slot 14,
                                // and other kinds read nothing more. The read order must match the
                                // stored layout exactly.
                                if (entryTable[offset] == 0) {
                                    entryTable[offset + 13] = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                                } else if (entryTable[offset] == 2) {
                                    entryTable[offset + 14] = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                                }
                                // Records vary in length, so the next offset comes from
                                // nextEntryOffset rather than a fixed stride.
                                offset = nextEntryOffset(offset);
                            }
                            // Only the second slot of each event pair is restored. The first slot,
                            // used as the script reference by loadScript, stays as it is.
                            for (int i = 0; i < scriptLabelCount; i++) {
                                scriptLabels[(i << 1) + 1] = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                            }
                            // These single-byte fields are read in a fixed sequence. Reordering
                            // them shifts every later value.
                            missCount = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                            currentScript = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                            queuedScript = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                            pendingSwitchSlot = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                            pendingSwitchValue = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                            pendingEnable = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                            pendingGoal = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                            pendingTask = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                            pendingDisable = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                            pendingNotice = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                            unusedSaveValue = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                            pendingSceneChange = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                            hasTopLabel = (++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? (byte) -1 : currentReader.buffer[currentReader.position - 1]) != 0;
                            // A currentScript of -1 means no event was in progress. Otherwise its
                            // script restarts from step 0.
                            if (currentScript != -1) {
                                runScript(scriptCode, scriptLabels[2 * currentScript]);
                                sceneLoaded = true;
                                scriptElapsed = 0;
                            }
                            currentReader = closeReader(currentReader);
                        } catch (Exception e) {}
                    }
                    break;
                }
            case 4:
                {
                    byte[] data;
                    if ((data = loadRecord("nciInt")) != null) {
                        try {
                            currentReader = openReader(data);
                            currentNode = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                            originNode = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                            // A nonzero flag byte means two marker pairs follow (4 bytes).
                            // Otherwise those 4 bytes are skipped so the ints read below stay
                            // aligned.
                            if (branchFlag = (++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? (byte) -1 : currentReader.buffer[currentReader.position - 1]) != 0) {
                                for (int i = 0; i <= 1; i++) {
                                    portraitSlots[i] = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                                    speakerSlots[i] = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                                }
                            } else {
                                currentReader.position += 4;
                            }
                            // 16.16 fixed-point copies of the restored position
                            nodePosition = originNode << 16;
                            nodeTarget = currentNode << 16;
                            for (int i = 0; i < nodeCommands.length; i++) {
                                // Each slot equal to this marker value takes the next saved int
                                // into the slot after it, in the order the markers appear in the
                                // script.
                                if (nodeCommands[i] == -16777164) {
                                    nodeCommands[i + 1] = (currentReader.position += 4) > currentReader.limit && !refillAndAdvance(currentReader, 4) ? -1
                                            : currentReader.buffer[currentReader.position - 4] << 24 | (currentReader.buffer[currentReader.position - 3] & 0xff) << 16
                                            | (currentReader.buffer[currentReader.position - 2] & 0xff) << 8 | currentReader.buffer[currentReader.position - 1] & 0xff;
                                }
                            }
                            seekNode(currentNode);
                            moveEvaluated = false;
                            currentReader = closeReader(currentReader);
                        } catch (Exception e) {}
                        // This runs after the buffer is closed and only when markers were
                        // restored. Its result decides whether a script is active.
                        if (branchFlag) {
                            sceneLoaded = restoreDialog(nodeCommands);
                        }
                    }
                    break;
                }
            case 8:
                loadPuzzleState();
                break;
            default:
                break;
        }
        // Object states are refreshed for every scene type, including when no record was found.
        loadInventory();
        switch (sceneType) {
            // Scene type 7 skips rebuilding the inventory and the view.
            case 7:
                return;
            default:
                loadRecords();
                loadObjectTable();
                return;
        }
    }

    /**
     * Zeroes options[3] and options[4], resets progress data and deletes all seven scene records,
     * including the two read by restoreSceneState.
     */
    private static void clearSavedGame() {
        options[4] = 0;
        options[3] = 0;
        saveOptions();
        deleteRecord("nciHid");
        deleteRecord("nciInt");
        deleteRecord("nciPuz");
        deleteRecord("nciDia");
        deleteRecord("nciInv");
        deleteRecord("nciEvi");
        deleteRecord("nciObj");
    }

    private static void leaveScene() {
        // Playback and images are released only when not shutting down.
        if (!isShuttingDown()) {
            stopPlayback();
            clearShapes();
        }
        // Scene data is unloaded only for a nonzero scene type, but the references below are
        // cleared in every case.
        if (sceneType != 0) {
            releaseSceneData();
        }
        segmentData = null;
        inventoryTable = null;
        releaseSection(5);
        clearStrings(8);
        clearStrings(4);
        releaseSection(1);
        clearPackStrings(11);
        // Progress is committed after the screen change, and only when it was marked dirty.
        if (episodeFinished) {
            saveGameState();
            episodeFinished = false;
        }
    }

    /**
     * amount is cast to byte before subtracting, and the result is floored at 0. For example,
     * options[5] = 3 with amount 5 gives -2, which becomes 0.
     */
    private static void lowerRating(int amount) {
        options[5] -= (byte) amount;
        if (options[5] < 0) {
            options[5] = 0;
        }
    }

    /**
     * Levels 0, 1 and 2 vibrate for 100, 200 and 300 ms. Any other level does nothing.
     */
    private static void vibrateForLevel(int level) {
        switch (level) {
            case 0:
                vibrate(100);
                return;
            case 1:
                vibrate(200);
                return;
            case 2:
                vibrate(300);
                break;
            default:
                break;
        }
    }

    /**
     * min is checked first, so when min > max a value below min still returns min.
     */
    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    // Returns the alternative when one of the conditions selected by the flag bits holds.
    private static int selectByFlags(int normal, int alternative, int flags) {
        // Bit 1 applies while the menu is shown and not suppressed, bit 2 while subState is 1
        // or 2, and bit 4 while a script is active.
        if (!playing && gameInProgress && (flags & 1) != 0) {
            return alternative;
        }
        if ((flags & 2) != 0 && (subState == 1 || subState == 2)) {
            return alternative;
        }
        if (sceneLoaded && (flags & 4) != 0) {
            return alternative;
        }
        return normal;
    }

    /**
     * Returns 0 for non-positive values, while the menu is shown and not suppressed, or while
     * subState is 1 or 2. Otherwise the value passes through.
     */
    private static int filterValue(int value) {
        if (value <= 0) {
            return 0;
        }
        if (!playing && gameInProgress) {
            return 0;
        }
        if (subState != 1 && subState != 2) {
            return value;
        }
        return 0;
    }

    private static void resetRepeatIfReleased() {
        // Repeat state clears only once all four keys are released.
        if (!isKeyDown(131084) && !isKeyDown(131086) && !isKeyDown(131080) && !isKeyDown(131082)) {
            directionHeld = false;
            keyHoldTime = 0;
        }
    }

    private static boolean isTap() {
        return isTapOrForced(false);
    }

    // A tap is a short press that stayed within 20 pixels of where it started.
    private static boolean isTapOrForced(boolean force) {
        // Key 251 held blocks every tap. force skips the time and distance limits but still
        // requires the pointer down and no drag. The 700 limit is measured in playTime units.
        if (!isKeyDown(251) && touchWasDown && !touchConsumed && (force || playTime - pressTime <= 700 && absValue(lastTouchX - pressX) <= 20 && absValue(lastTouchY - pressY) <= 20)) {
            return true;
        }
        return false;
    }

    /**
     * Scene 2 records the selection and cancels any drag. Scene 4 passes only y on to
     * useItemAtNode. Other scenes reject the selection.
     */
    private static boolean selectTarget(int object, int x, int y) {
        switch (sceneType) {
            case 2:
                touchConsumed = false;
                keyHandled = false;
                selectPending = true;
                usedItem = object;
                usedItemX = x;
                usedItemY = y;
                return true;
            case 4:
                return useItemAtNode(object, y);
            default:
                return false;
        }
    }

    // Looks up the pair in the combination table (either order) and starts the resulting event.
    private static boolean combineItems(int first, int second) {
        switch (sceneType) {
            case 2:
                {
                    currentScript = -1;
                    int found = 0;
                    // Entries have a stride of 4: first item, second item, response, event. The
                    // loop does not stop at a match, so a later matching entry overrides
                    // pendingEnable and currentScript. Every match also clears both item flags and
                    // updates the dialogue.
                    for (int i = 0; i < combinationCount; i += 4) {
                        if (first == combinations[i]) {
                            if (second == combinations[i + 1]) {
                                changeInventory(first, 0);
                                changeInventory(second, 0);
                                pendingEnable = combinations[i + 2];
                                enterIdle(false);
                                currentScript = combinations[i + 3];
                                found = 1;
                            }
                        } else if (first == combinations[i + 1] && second == combinations[i]) {
                            changeInventory(first, 0);
                            changeInventory(second, 0);
                            pendingEnable = combinations[i + 2];
                            enterIdle(false);
                            currentScript = combinations[i + 3];
                            found = 1;
                        }
                    }
                    // The default event is used only when no entry matched.
                    if (currentScript == -1 && found == 0 && defaultScript != -1) {
                        currentScript = defaultScript;
                        runScript(scriptCode, scriptLabels[2 * currentScript]);
                        sceneLoaded = true;
                        scriptElapsed = 0;
                    }
                    if (currentScript != -1) {
                        runScript(scriptCode, scriptLabels[2 * currentScript]);
                        sceneLoaded = true;
                        scriptElapsed = 0;
                    }
                    // Scene 2 reports true even when nothing matched and there is no default
                    // event.
                    return true;
                }
            default:
                return false;
        }
    }

    private static boolean useItem(int item) {
        switch (sceneType) {
            case 4:
                // -1 takes the place of the y argument that selectTarget passes.
                return useItemAtNode(item, -1);
            default:
                return false;
        }
    }

    /**
     * Per-frame update. It returns false while episodeFinished is set, checked both before and
     * after the work. Otherwise it sets needsRedraw and returns true. menuTime advances by
     * frameDelta even on the early return.
     */
    private static boolean updateScene() {
        menuTime += frameDelta;
        if (episodeFinished) {
            return false;
        }
        if (blocked) {
            blocked = false;
        }
        if (sceneType != 0) {
            updateCardPanel();
        }
        boolean running = true;
        // State handlers run only while isBusy() is false. A handler that returns false ends the
        // scene through queueSceneChange(nextSceneId) below.
        if (!isBusy()) {
            switch (sceneType) {
                case 1:
                    running = updateDialog();
                    break;
                case 2:
                    running = updateGame();
                    break;
                case 4: {
                    // cardListWasOpen still holds last frame's "subState == 0", so this detects
                    // subState leaving 0. A pending negative repeatTimer then turns positive, e.g.
                    // -300 becomes 300.
                    if (cardListWasOpen && subState != 0 && !sceneLoaded) {
                        repeatTimer = absValue(repeatTimer);
                    }
                    cardListWasOpen = subState == 0;
                    if (repeatTimer != 0) {
                        if (repeatTimer > 0) {
                            if (!sceneLoaded && subState != 0) {
                                repeatTimer = 0;
                            }
                        } else {
                            // Any negative repeatTimer is pinned to -300, so the abs() above
                            // always restores exactly 300.
                            repeatTimer = -300;
                        }
                    }
                    // The assignment inside the condition latches moveEvaluated. This block does
                    // not run again while moveEvaluated stays true.
                    if (sceneLoaded && !moveEvaluated && (moveEvaluated = !isDialogBoxChanging())) {
                        // nodePosition is 16.16 fixed point, so nodePosition >> 16 is its whole
                        // column. A step is applied only if currentNode is farther from the target
                        // than that column.
                        if (absValue(goalNode - currentNode) > absValue(goalNode - (nodePosition >> 16))) {
                            lowerRating(1);
                        }
                        if (currentNode == goalNode) {
                            setTaskFlag(0, 1);
                        }
                    }
                    // Once branchFlag is set, a negative maxTicks is pinned to -65536 and a
                    // positive one is cleared.
                    if (maxTicks != 0 && branchFlag) {
                        if (maxTicks < 0) {
                            maxTicks = -65536;
                        } else {
                            maxTicks = 0;
                        }
                    }
                    // The target is compared in fixed point. For example, goalNode = 3 matches
                    // nodePosition = 196608.
                    if (nodePosition == goalNode << 16 && maxTicks == 0) {
                        maxTicks = -1;
                    }
                    // slide the 16.16 fixed-point position towards its target
                    if (moveEvaluated && nodePosition != nodeTarget) {
                        int direction = nodeTarget > nodePosition ? 1 : -1;
                        // The step per frame is frameDelta << 6. With frameDelta = 16 that is
                        // 1024, which is 1/64 of a column.
                        nodePosition += (frameDelta << 6) * direction;
                        // Multiplying both sides by direction lets one test catch overshoot either
                        // way, so nodePosition snaps to nodeTarget instead of passing it.
                        if (nodePosition * direction > nodeTarget * direction) {
                            nodePosition = nodeTarget;
                        }
                    }
                    boolean stillRunning;
                    if (sceneLoaded) {
                        // When the dialog ends on the target column the state handler returns
                        // false and the scene changes. Otherwise the selection resets, or
                        // repeatTimer is armed at 300.
                        if (!updateDialog()) {
                            branchFlag = true;
                            originNode = currentNode;
                            if (currentNode == goalNode) {
                                stillRunning = false;
                            } else {
                                sceneLoaded = false;
                                if (nodeUnchanged) {
                                    nodeUnchanged = false;
                                    openCardList();
                                    cardListWasOpen = true;
                                } else {
                                    repeatTimer = 300;
                                }
                                stillRunning = true;
                            }
                        } else {
                            stillRunning = true;
                        }
                    } else {
                        // While negative, hintItem is a countdown. It drops by frameDelta each
                        // frame in which no move command points toward the target.
                        if (options[6] == 1 && hintItem < 0) {
                            int pos = commandIndex + 2;
                            int direction = goalNode > currentNode ? 1 : -1;
                            boolean found = false;
                            // look for a move command pointing the way we are heading
                            do {
                                switch (nodeCommands[pos]) {
                                    case -16777162:
                                    case -16777160:
                                    case -16777158:
                                        found = direction * nodeCommands[pos + 1] > 0;
                                        break;
                                    default:
                                        break;
                                }
                                pos++;
                            } while (!found && nodeCommands[pos] != -16777163);
                            // Once the countdown passes -10000, hintItem is reset to -1 and the
                            // list is searched for a hint entry.
                            if (!found && (hintItem -= frameDelta) < -10000) {
                                hintItem = -1;
                                int savedIndex = commandIndex;
                                for (int pass = 0; pass < 2; pass++) {
                                    int hintPos = commandIndex + 2;
                                    do {
                                        // A -16777156 entry holds a direction in the next slot and
                                        // a script index in the slot after that.
                                        if (nodeCommands[hintPos] == -16777156 && direction * nodeCommands[hintPos + 1] > 0) {
                                            hintItem = nodeCommands[hintPos + 2];
                                        }
                                        hintPos++;
                                    } while (hintItem == -1 && nodeCommands[hintPos] != -16777163);
                                    // A second scan, of the fallback node 100, runs only when the
                                    // first found nothing and node 100 exists.
                                    if (pass != 0 || hintItem != -1 || !seekNode(100)) {
                                        break;
                                    }
                                }
                                commandIndex = savedIndex;
                                if (cardListWasOpen) {
                                    startCardAnimation(hintItem);
                                }
                            }
                        }
                        if (repeatTimer == 0) {
                            if (isTapOrForced(true) || isKeyDown(251)) {
                                // lastTouchX/lastTouchY hold last frame's touch position, and
                                // touchWasDown holds last frame's key 251 state. Which point is
                                // tested depends on that key.
                                int hit = findHitArea(touchWasDown ? lastTouchX : touchX, touchWasDown ? lastTouchY : touchY);
                                // The hit only counts when the rect under pressX/pressY
                                // is the same one. Keys 1000 to 1010 map to selectedButton 0 to 10.
                                if (hit == findHitArea(pressX, pressY) && hit >= 1000 && hit <= 1010) {
                                    selectedButton = hit - 1000;
                                    if (isTapOrForced(true)) {
                                        buttonActivated = true;
                                    }
                                } else {
                                    selectedButton = -1;
                                }
                            }
                            if (buttonActivated) {
                                buttonActivated = false;
                                if (selectedButton != -1) {
                                    // Each index is two codes apart: 0 gives -16777162, 1 gives
                                    // -16777160, 2 gives -16777158, and 3 gives -16777156. Index 3
                                    // is handled as the hint request.
                                    int command = -16777162 + (selectedButton << 1);
                                    if (command == -16777156) {
                                        repeatTimer = -1;
                                        openCardList();
                                        cardListWasOpen = true;
                                        if (options[6] == 1 && hintItem >= 0) {
                                            startCardAnimation(hintItem);
                                        }
                                    } else {
                                        runNodeAction(command, -1);
                                    }
                                    selectedButton = -1;
                                }
                            }
                        }
                        stillRunning = true;
                    }
                    running = stillRunning;
                    break;
                }
                case 7: {
                    boolean stillRunning;
                    switch (lensPhase) {
                        case 0:
                        case 2:
                        case 3:
                            // Modes 0 and 2 return to mode 1 when their dialog ends. Mode 3 ends
                            // the scene.
                            if (!updateDialog()) {
                                sceneLoaded = false;
                                if (lensPhase != 3) {
                                    lensPhase = 1;
                                    stillRunning = true;
                                    break;
                                }
                                stillRunning = false;
                                break;
                            }
                            stillRunning = true;
                            break;
                        case 1: {
                            updateDragState(3);
                            updateScrolling();
                            // The circle is centred at x 120, the middle of the 240-wide screen.
                            // Its vertical centre is 149 less half a font height.
                            int centerY = 149 - (bottomBarHeight >> 1);
                            // This is compared against squared distances. For example, lensWidth
                            // 100 and lensHeight 80 give 50 * 40 = 2000.
                            int radius = (lensWidth >> 1) * (lensHeight >> 1);
                            int touched = -1;
                            if (isTapOrForced(false) && (120 - lastTouchX) * (120 - lastTouchX)
                                    + (centerY - lastTouchY) * (centerY - lastTouchY) < radius) {
                                touched = findHitArea(lastTouchX, lastTouchY);
                            }
                            // walk the parts from the last one back to the first
                            int partOffset = partTableStart + (partCount - 1) * 9;
                            int part = partCount - 1;
                            int outcome;
                            while (true) {
                                if (part >= 0) {
                                    boolean visible = true;
                                    int segmentValue = getSegmentValue(lensScript[partOffset]);
                                    int minValue = lensScript[partOffset + 7];
                                    int maxValue = lensScript[partOffset + 8];
                                    // A min or max of -1 disables the range check for the part.
                                    if (minValue != -1 && maxValue != -1
                                            && (segmentValue < minValue || maxValue < segmentValue)) {
                                        visible = false;
                                    }
                                    // Untouched parts are skipped unless lensSelectPressed is set,
                                    // in which case every part is examined.
                                    if (touched != part + 4000 && !lensSelectPressed) {
                                        partOffset -= 9;
                                        part--;
                                        continue;
                                    }
                                    touchConsumed = true;
                                    if (lensScript[partOffset + 1] == 1) {
                                        // the first rect of this part decides whether it lies inside the circle
                                        boolean inside = false;
                                        int half = lensWidth >> 1;
                                        int key = part + 4000;
                                        // Only the first of the 64 rect slots carrying this key is
                                        // tested.
                                        for (int slot = 0; slot < 64; slot++) {
                                            if (rectKeys[slot] != key) {
                                                continue;
                                            }
                                            // All four corners must lie within this squared bound.
                                            // It widens the circle by half the rect's width and
                                            // height.
                                            int limit = (half + (rectWidth[slot] >> 1)) * (half + (rectHeight[slot] >> 1));
                                            int left = rectX[slot];
                                            int top = rectY[slot];
                                            int right = rectX[slot] + rectWidth[slot];
                                            int bottom = rectY[slot] + rectHeight[slot];
                                            inside = (120 - left) * (120 - left) + (centerY - top) * (centerY - top) <= limit
                                                    && (120 - right) * (120 - right) + (centerY - top) * (centerY - top) <= limit
                                                    && (120 - left) * (120 - left) + (centerY - bottom) * (centerY - bottom) <= limit
                                                    && (120 - right) * (120 - right) + (centerY - bottom) * (centerY - bottom) <= limit;
                                            break;
                                        }
                                        if (inside && visible) {
                                            lensSelectPressed = false;
                                            int id = lensScript[partOffset];
                                            int otherOffset = partTableStart;
                                            // Every part sharing the id is retired at once. Its
                                            // kind becomes -1, which the painter skips, and its
                                            // rect is removed.
                                            for (int i = 0; i < partCount; i++) {
                                                if (id == lensScript[otherOffset]) {
                                                    lensScript[otherOffset + 1] = -1;
                                                    partsLeft--;
                                                    removeHitAreas(i + 4000, i + 4000);
                                                }
                                                otherOffset += 9;
                                            }
                                            runScript(lensScript, findBranchPart(lensScript[partOffset + 2]));
                                            finishLensShot(false);
                                            // Outcome 1 means no targets remain, and -1 means play
                                            // the script and come back to mode 1.
                                            outcome = partsLeft <= 0 ? 1 : -1;
                                            break;
                                        }
                                    }
                                    // A touched kind-1 part that is not fully inside the circle
                                    // falls through to outcome 0 and stops the walk.
                                    if (lensScript[partOffset + 1] != 1 || touched != part + 4000) {
                                        if (touched == part + 4000 && visible) {
                                            runScript(lensScript, findBranchPart(lensScript[partOffset + 2]));
                                            finishLensShot(true);
                                            outcome = -1;
                                            break;
                                        }
                                        partOffset -= 9;
                                        part--;
                                        continue;
                                    }
                                } else if (lensSelectPressed) {
                                    lensSelectPressed = false;
                                    runScript(lensScript, findBranchPart(lensScript[partTableStart + 2]));
                                    finishLensShot(true);
                                    outcome = -1;
                                    break;
                                }
                                outcome = 0;
                                break;
                            }
                            // Outcome -1 goes to mode 2, a dialog that returns to mode 1. Outcome
                            // 1 goes to mode 3, a dialog that ends the scene.
                            if (outcome != 0) {
                                if (outcome == -1) {
                                    lensPhase = 2;
                                } else {
                                    setTaskFlag(0, 1);
                                    lensPhase = 3;
                                    enterIdle(false);
                                }
                                sceneLoaded = true;
                            }
                            stillRunning = true;
                            break;
                        }
                        default:
                            stillRunning = true;
                            break;
                    }
                    running = stillRunning;
                    break;
                }
                case 8:
                    running = updateState();
                    break;
                default:
                    break;
            }
            if (!running) {
                queueSceneChange(nextSceneId);
            }
        } else {
            // In these states the overlay stays until overlayTime, summed from frameDelta,
            // exceeds 2000. Elsewhere it closes at once.
            if ((sceneType == 4 || sceneDataId == 1 || lastEpisodeNo == 7 && (sceneDataId == 2 || sceneDataId == 4))
                    && sceneStarting) {
                boolean waiting;
                if (overlayTime > 2000) {
                    waiting = false;
                } else {
                    overlayTime += frameDelta;
                    waiting = true;
                }
                if (!waiting) {
                    updateSceneChange();
                }
            } else {
                updateSceneChange();
            }
            touchConsumed = true;
            updateCardPanel();
        }
        // This frame's input is stored for the next frame, which reads it as lastTouchX, lastTouchY
        // and touchWasDown.
        touchWasDown = isKeyDown(251);
        lastTouchX = touchX;
        lastTouchY = touchY;
        touchConsumed = false;
        keyHandled = false;
        // keyHoldTime accumulates elapsed time for as long as directionHeld is set.
        if (directionHeld) {
            keyHoldTime += frameDelta;
        }
        if (episodeFinished) {
            return false;
        }
        needsRedraw = true;
        return true;
    }

    private static void paintScreen() {
        int left, top;
        int parentEntry;

        // Drawing is clipped to the full 240 by 298 screen.
        setClipRect(0, 0, 240, 298);

        if (sceneType == 0) {
            drawLoading();
            // The loading screen keeps lastUpdateTime equal to clock.
            lastUpdateTime = clock;
            return;
        }

        // When the background is scrolled off an edge, the uncovered area is first filled with
        // backdropColor.
        if (sceneWidth < 0 || sceneHeight < 0 || scrollOffsetX > 0
                || scrollOffsetY > 0) {
            currentGraphics.setColor(backdropColor);
            currentGraphics.fillRect(0, 0, 240, 298);
        }
        if (backgroundId != -1) {
            drawSprite(backgroundId, scrollOffsetX, scrollOffsetY, Graphics.TOP | Graphics.LEFT, 0);
        }
        // shapePlacements holds triples of code, x and y. Codes at or below -4096 name frame -4096
        // minus the code, so -4100 draws frame 4.
        for (int i = 0; i < shapePlacementCount; i++) {
            int ofs = i * 3;
            if (shapePlacements[ofs] <= -4096) {
                drawShape(-4096 - (shapePlacements[ofs]), shapePlacements[ofs + 1]
                        + scrollOffsetX, shapePlacements[ofs + 2] + scrollOffsetY);
            }
        }

        switch (sceneType) {
            case 1:
                paintDialog();
                break;
            case 2:
                currentGraphics.setColor(0xffffff);
                switch (viewMode) {
                    case 0:
                    case 1: {
                        int entry = 0;
                        // Entries are walked as a linked list through nextEntryOffset.
                        for (int i = 0; i < entryCount; i++) {
                            int drawX = entryTable[entry + 1]
                                    + scrollOffsetX;
                            int drawY = entryTable[entry + 2]
                                    + scrollOffsetY;

                            parentEntry = getEntryParent(entry);

                            // A type-2 entry whose slot 14 is nonzero draws its alternate tile
                            // from slot 13.
                            int imageId = entryTable[entry + 12];
                            if (entryTable[entry] == 2
                                    && entryTable[entry + 14] != 0) {
                                imageId = entryTable[entry + 13];
                            }

                            // An entry attached to another is drawn relative to it, and only when
                            // that one passes the type-2 check.
                            if (parentEntry == -1) {
                                drawImageById(imageId, drawX, drawY);
                            } else if (isTypeAt(
                                    parentEntry, 2, true, true)) {
                                drawImageById(imageId, drawX
                                        + (entryTable[parentEntry + 1]),
                                        drawY
                                        + (entryTable[parentEntry + 2]));
                            }
                            entry = nextEntryOffset(entry);
                        }
                        if (viewMode == 1) {
                            if (closeUpState == 0) {
                                drawSprite(closeUpImage, closeUpX, closeUpY,
                                        Graphics.TOP | Graphics.LEFT, 0);
                                // Multiplying by 256 and shifting right by 8 keeps the size at
                                // 1:1.
                                int boxW = getSpriteWidth(closeUpImage) * 256;
                                boxW >>= 8;
                                int boxH = getSpriteHeight(closeUpImage) * 256;
                                boxH >>= 8;
                                currentGraphics.setColor(0);
                                currentGraphics.drawRect(closeUpX, closeUpY, boxW, boxH);
                                currentGraphics.setColor(0xffffff);
                                // A black outer rect and a white inner rect inset by one pixel
                                // give a two-tone border.
                                currentGraphics.drawRect(closeUpX + 1, closeUpY + 1,
                                        boxW - 2, boxH - 2);
                            }
                            currentGraphics.setColor(0xffffff);
                            if (closeUpState == 0) {
                                entry = 0;
                                for (int i = 0; i < entryCount; i++) {
                                    int drawX = closeUpX
                                            + (entryTable[entry + 1] * 256 >> 8);
                                    int drawY = closeUpY
                                            + (entryTable[entry + 2] * 256 >> 8);

                                    parentEntry = getEntryParent(entry);

                                    int imageId = entryTable[entry + 12];

                                    if (entryTable[entry] == 2
                                            && entryTable[entry + 14] != 0) {
                                        imageId = entryTable[entry + 13];
                                    }

                                    // In the picked view only the active row and entries attached
                                    // to it are drawn.
                                    if (imageId != -1 || entryTable[entry] == 2) {
                                        if (closeUpEntry == parentEntry) {
                                            drawImageById(imageId, drawX, drawY);
                                        } else if (parentEntry != -1
                                                && isTypeAt(
                                                parentEntry,
                                                2, false, true)
                                                && entryTable[parentEntry
                                                + 16] == closeUpEntry) {
                                            drawImageById(
                                                    imageId,
                                                    drawX
                                                            + (entryTable[parentEntry
                                                            + 1] * 256 >> 8),
                                                    drawY
                                                            + (entryTable[parentEntry
                                                            + 2] * 256 >> 8));
                                        }
                                    }
                                    entry = nextEntryOffset(entry);
                                }
                            }
                        }
                        break;
                    }
                }
                if (pulseTime > 0) {
                    int baseX = scrollOffsetX;
                    int baseY = scrollOffsetY;

                    int angle;
                    // Twelve dots 30 degrees apart. Angles are degrees times 256, wrapped below
                    // 92160, so angle >> 8 indexes whole degrees 0 to 359.
                    for (int i = 0; i < 12; ++i) {
                        angle = pulsePhase + i * 30 * 256;

                        if (angle >= 360 * 256) {
                            angle %= 360 * 256;
                        }

                        int dotX = pulseX
                                + (sineTable[angle >> 8] * (pulseRadius >> 14) >> 16);
                        int dotY = pulseY
                                + (cosTable[angle >> 8] * (pulseRadius >> 14) >> 16);

                        if (viewMode == 1) {
                            if (closeUpState == 0) {
                                baseX = closeUpX;
                                baseY = closeUpY;
                            }
                        }
                        // Dot colours alternate between cyan and white.
                        currentGraphics.setColor((i & 1) == 0 ? 0x00FFFF : 0xffffff);
                        currentGraphics.fillArc(dotX + baseX, dotY + baseY, 4, 4, 0, 360);
                    }
                }
                if (viewMode == 1) {
                    if (closeUpState == 0) {
                        int buttonSprite = -1022;

                        int buttonX = closeUpX + getSpriteWidth(closeUpImage) - 20;
                        int buttonY = closeUpY + getSpriteHeight(closeUpImage) - 29;

                        drawButton(buttonSprite, buttonSprite + 1, buttonX, buttonY, Graphics.TOP | Graphics.LEFT);

                        drawSprite(0, buttonX + 10, buttonY + 14, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                }

                if (hasEndScript && endScriptRunning) {
                    if (sceneLoaded) {
                        paintDialog();
                    }
                } else if (sceneLoaded) {
                    paintDialog();
                }
                break;
            case 4:
                drawSelectionMenu();
                break;
            case 7:
                int circleY = 149 - (bottomBarHeight >> 1);
                // nearestTargetDistance starts at sceneWidth + sceneHeight. It shrinks to the
                // smallest x-plus-y distance from the circle centre to a visible kind-1 part.
                nearestTargetDistance = maxTargetDistance = sceneWidth + sceneHeight;
                int lastId = -1;
                int partOffset = partTableStart;
                for (int part = 0; part < partCount; ++part) {
                    // Retired parts (kind -1) are skipped, and in mode 0 nothing is laid out.
                    if (lensScript[partOffset + 1] == -1 || lensPhase == 0) {
                    } else {
                        int delta = frameDelta;
                        // Kind-1 parts stop animating once no targets remain.
                        if (lensScript[partOffset + 1] == 1 && partsLeft <= 0) {
                            delta = 0;
                        }
                        int id = lensScript[partOffset];
                        // updateSegment runs once per run of equal ids, so parts sharing an id
                        // must be adjacent. It sets lastSpriteX/lastSpriteY for their offsets.
                        if (lastId != id) {
                            lastId = id;
                            updateSegment(id, delta, scrollOffsetX, scrollOffsetY);
                        }
                        int dx = lastSpriteX + lensScript[partOffset + 3];
                        int dy = lastSpriteY + lensScript[partOffset + 4];
                        int w = lensScript[partOffset + 5];
                        int h = lensScript[partOffset + 6];
                        if (w > 0 && h > 0) {
                            // These rects are what findHitArea hits during the next update, so
                            // painting must register them before input is read.
                            addHitArea(dx, dy, w, h, 4000 + part);
                        }
                        boolean visible = true;
                        int segmentValue = getSegmentValue(id);
                        if (lensScript[partOffset + 7] != -1
                                && lensScript[partOffset + 8] != -1) {
                            if (segmentValue < lensScript[partOffset + 7]
                                    || lensScript[partOffset + 8] < segmentValue) {
                                visible = false;
                            }
                        }
                        if (lensScript[partOffset + 1] == 1 && visible) {
                            int dist = absValue(120 - (dx + (w >> 1)))
                                    + absValue(circleY - (dy + (h >> 1)));
                            if (nearestTargetDistance > dist) {
                                nearestTargetDistance = dist;
                            }
                        }
                    }
                    partOffset += 9;
                }
                if (lensPhase == 3 || lensPhase == 0) {
                } else {
                    int boxW = getSpriteWidth(lensImage);
                    int boxH = getSpriteHeight(lensImage);

                    // The image is centred above the font-height footer. For example, boxW 200
                    // gives left 20.
                    left = (240 - boxW) >> 1;
                    top = (298 - bottomBarHeight - boxH) >> 1;

                    drawSprite(lensImage, left, top, Graphics.TOP | Graphics.LEFT, 0);
                    currentGraphics.setColor(0);
                    // Four black fills mask everything outside the image.
                    currentGraphics.fillRect(0, 0, 240, top);
                    currentGraphics.fillRect(0, top + boxH, 240, 298 - (top + boxH));
                    currentGraphics.fillRect(0, top, left, boxH);
                    currentGraphics.fillRect(left + boxW, top, 240, boxH);
                }
                if (lensPhase != 1) {
                    paintDialog();
                }
                break;
            case 8:
                drawBoard();
                switch (puzzlePhase) {
                    case 0:
                    case 2:
                        paintDialog();
                        break;
                }
                break;
        }

        setClipRect(0, 0, 240, 298);
        drawClosenessMeter();

        // The menu top is 267, or 345 whenever playing is false and gameInProgress is true.
        top = 0x10b;
        boolean menuShown = false;
        if (!playing && gameInProgress
                && ((menuBuilt && screenStackTop >= 0) ? screenStack[screenStackTop] : 0) == 2
                && (screenChanged && deferredAction == -1 || deferredCommand == 7)) {
            menuShown = true;
        } else if (!playing && gameInProgress) {
            menuShown = true;
        }
        if (menuShown) {
            top += 78;
        }
        fillWithSprite(
                7, 0, 16 + 267, 240, 15, 0);
        drawFooter();

        // Panels are drawn in layer order, so later calls cover earlier ones.
        if (cardListEnabled && subState == 0) {
            paintCardList(top);
            if (focusedSlot >= 9) {
                drawItemPopup();
            }
        }
        if (subState == 1 || subState == 2) {
            drawGoalOrTaskList(top);
        }
        if (focusedSlot == 6) {
            drawItemPopup();
        }

        if (!cardListEnabled || subState != 0) {
            drawTopButtons(top);
        }

        if (sceneType == 2 && cursorShown && !sceneLoaded && focusedSlot == -1) {
            drawSprite(16, gameCursorX - 5, gameCursorY, Graphics.TOP
                    | Graphics.LEFT, 0);
            if (selectedItem != -1) {
                drawSprite(inventoryValue(selectedItem, 4), gameCursorX, gameCursorY, Graphics.TOP
                        | Graphics.LEFT, 0);
            }
        }

        if (isBusy()) {
            setClipRect(0, 0, 240, 298);
            // The screen is blacked out when sceneStarting disagrees with transitionTime being
            // nonzero.
            if (sceneStarting ^ (transitionTime != 0)) {
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 0, 240, 298);
            }
            if (sceneType == 4 || sceneDataId == 1
                    || (lastEpisodeNo == 7 && (sceneDataId == 2 || sceneDataId == 4))) {
                if (sceneStarting) {
                    drawMessage();
                }
            }
        }
    }

    private static void drawLoading() {
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 240, 298);

        getFontHeight(1025);
        int labelBottom = 99 + (getFontHeight(1025) >> 1);

        if (showLoadingLabel) {
            // The dot count cycles through 0 to 3, one step per painted frame.
            int dotCount = loadingDotStep & 3;
            loadingDotStep += 1;
            String text = strings[25];
            int width = 0;
            width += measureText(1024, text);
            // The width includes three dots, so the text does not shift as dots appear. It is
            // right-aligned with a 15-pixel margin, and x never goes below 15.
            width += 3 * measureText(1024, ".");

            for (int c = 0; c < dotCount; ++c) {
                text += ".";
            }

            currentGraphics.setColor(0xffffff);

            drawScrollingText(1024, text, 20, 240 - width - 15 > 0 ? 240 - width
                    - 15 : 15, 261, 210, 0xFFFFFF);

        }

        // This works out to 99, or 149 when startupStage is 1. The label is centred vertically on
        // that value.
        int labelCenterY = labelBottom - (getFontHeight(1025) >> 1);

        if (startupStage == 1) {
            labelCenterY = 149;
        }

        currentGraphics.setColor(0xffffff);
        drawText(1025, strings[6], 120, labelCenterY - (getFontHeight(1025) >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    private static void clearScene() {
        shapePlacements = null;
        // A backgroundId of -1 means paintScreen draws no background sprite.
        backgroundId = -1;
        shapePlacementCount = 0;
        backdropColor = 0;
        removeSegments(300, 399);
        removeShapes(0, 99);
        images[30] = null;
    }

    private static int parseBlock(int[] data, int start) {
        int end = start;
        do {
            end++;
        } while (data[end] != -16777197);
        backdropColor = data[start + 1];
        backgroundId = data[start + 2];
        sceneWidth = data[start + 5];
        sceneHeight = data[start + 6];
        if (backgroundId != -1) {
            if (sceneWidth == -1) {
                sceneWidth = getSpriteWidth(backgroundId);
            }
            if (sceneHeight == -1) {
                sceneHeight = getSpriteHeight(backgroundId);
            }
        }
        centerX = data[start + 3];
        centerY = data[start + 4];
        shapePlacementCount = data[start + 7];
        shapePlacements = null;
        if (shapePlacementCount > 0) {
            start += 8;
            shapePlacements = new int[3 * shapePlacementCount];
            System.arraycopy(data, start, shapePlacements, 0, 3 * shapePlacementCount);
        }
        centerX = absValue(centerX);
        centerY = absValue(centerY);
        // 65535 centres on the area. For example, sceneWidth = 320 gives centerX = 160.
        if (centerX == 65535) {
            centerX = sceneWidth >> 1;
        }
        if (centerY == 65535) {
            centerY = sceneHeight >> 1;
        }
        // frame-based backgrounds are rendered once into sprite slot 30
        if (backgroundId <= -4096) {
            createSprite(30, sceneWidth, sceneHeight);
            selectGraphics(30);
            setClipRect(0, 0, sceneWidth, sceneHeight);
            drawShape(-4096 - backgroundId, 0, 0);
            // currentGraphics is pointed back at screenGraphics before releaseBackgroundShape is
            // called with the still-negative id. Only then is it replaced by sprite 30.
            currentGraphics = screenGraphics;
            releaseBackgroundShape(backgroundId);
            backgroundId = 30;
        }
        clampScroll(true);
        return end + 1;
    }

    private static void clampScroll(boolean recenter) {
        if (sceneWidth < 0 && sceneHeight < 0) {
            scrollOffsetX = 0;
            scrollOffsetY = 0;
            return;
        }
        if (recenter) {
            // Recentring puts the centre at screen point (120, 149) before clamping.
            scrollOffsetX = 120 - centerX;
            scrollOffsetY = 149 - centerY;
        }
        int minX = 240 - sceneWidth;
        int minY = 283 - sceneHeight;
        if (240 > sceneWidth) {
            // Narrower images are centred horizontally. For example, a width of 200 gives offset
            // 20.
            scrollOffsetX = 240 - sceneWidth >> 1;
        } else {
            // Wider images keep the offset within [240 - width, 0]. For example, a width of 400
            // allows -160 to 0.
            if (scrollOffsetX < minX) {
                scrollOffsetX = minX;
            }
            if (scrollOffsetX > 0) {
                scrollOffsetX = 0;
            }
        }
        if (283 > sceneHeight) {
            // Shorter images sit at the bottom of the 283-pixel area. For example, a height of 200
            // gives offset 83.
            scrollOffsetY = 283 - sceneHeight;
            return;
        }
        if (scrollOffsetY < minY) {
            scrollOffsetY = minY;
        }
        if (scrollOffsetY > 0) {
            scrollOffsetY = 0;
        }
    }

    private static int runScript(int[] data, int start) {
        return beginDialog(data, start, -1, false, true, true);
    }

    private static int beginDialog(int[] source, int start, int speakerId, boolean playerSpeaks, boolean resetPortraits,
            boolean autoAdvanceFlag) {
        enterIdle(true);
        int count = 0;
        // dialogStart keeps the block's start index so saveDialog can store it and restoreDialog
        // can rebuild the same dialog from the same source array.
        dialogStart = start;
        start++;
        int pos = start;
        do {
            count++;
            pos++;
        } while (source[pos] != -16777211);
        scriptData = null;
        scriptData = new int[count];
        System.arraycopy(source, start, scriptData, 0, count);
        if (resetPortraits) {
            for (int i = 0; i < 4; i++) {
                portraitSlots[i] = -1;
            }
        }
        speakerIsPlayer = playerSpeaks;
        speaker = speakerId;
        autoAdvance = autoAdvanceFlag;
        scriptPos = 0;
        portraitPanelShown = false;
        textStart = 0;
        advanceDialog(false);
        advanceRequested = false;
        return pos + 1;
    }

    private static void saveDialog() {
        try {
            byteBuffer = new ByteArrayOutputStream();
            (dataOut = new DataOutputStream(byteBuffer)).writeInt(dialogStart);
            dataOut.writeInt(speaker);
            dataOut.writeBoolean(speakerIsPlayer);
            dataOut.writeBoolean(autoAdvance);
        } catch (Exception ignored) {}
        byte[] bytes = byteBuffer.toByteArray();
        byteBuffer = null;
        dataOut = null;
        saveRecord("nciDia", bytes);
    }

    private static boolean restoreDialog(int[] source) {
        byte[] saved;
        if ((saved = loadRecord("nciDia")) == null) {
            return false;
        }
        try {
            currentReader = openReader(saved);
            // big-endian ints, -1 when the record runs short
            dialogStart = (currentReader.position += 4) > currentReader.limit && !refillAndAdvance(currentReader, 4) ? -1
                    : currentReader.buffer[currentReader.position - 4] << 24 | (currentReader.buffer[currentReader.position - 3] & 0xff) << 16
                    | (currentReader.buffer[currentReader.position - 2] & 0xff) << 8 | currentReader.buffer[currentReader.position - 1] & 0xff;
            int speakerId = (currentReader.position += 4) > currentReader.limit && !refillAndAdvance(currentReader, 4) ? -1
                    : currentReader.buffer[currentReader.position - 4] << 24 | (currentReader.buffer[currentReader.position - 3] & 0xff) << 16
                    | (currentReader.buffer[currentReader.position - 2] & 0xff) << 8 | currentReader.buffer[currentReader.position - 1] & 0xff;
            boolean playerSpeaks = (++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? (byte) -1
                    : currentReader.buffer[currentReader.position - 1]) != 0;
            // A restored dialog always restarts from its first entry, since beginDialog resets
            // scriptPos to 0. A short record reads booleans as (byte)-1, which counts as true.
            beginDialog(source, dialogStart, speakerId, playerSpeaks, true,
                    (++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? (byte) -1
                    : currentReader.buffer[currentReader.position - 1]) != 0);
            currentReader = closeReader(currentReader);
        } catch (Exception ignored) {}
        // Returns true whenever a record exists, even if reading it threw.
        return true;
    }

    private static boolean advanceDialog(boolean resume) {
        int savedPos = scriptPos;
        // Only a text entry that did not fit pages on from textEnd. System lines never continue.
        boolean continuing = resume && scriptData[scriptPos] != -16777203 && scriptData[scriptPos] != -16777202;
        if (continuing) {
            if (textEnd < getDialogText(false).length()) {
                textStart = textEnd;
            } else {
                continuing = false;
                textStart = 0;
            }
        } else {
            textStart = 0;
        }
        // run script commands until the next text entry
        while (!continuing && scriptPos < scriptData.length
                && (scriptData[scriptPos] < -16777206 || scriptData[scriptPos] > -16777202 || resume)) {
            switch (scriptData[scriptPos]) {
                case -16777208:
                case -16777207:
                    {
                        // Opcodes -16777208 and -16777207 set the left and right portrait and take
                        // three words. The portrait they replace moves to back slot 2 or 3.
                        int side = scriptData[scriptPos] == -16777208 ? 0 : 1;
                        portraitSlots[side + 2] = portraitSlots[side];
                        speakerSlots[side + 2] = speakerSlots[side];
                        portraitSlots[side] = scriptData[scriptPos + 1];
                        speakerSlots[side] = scriptData[scriptPos + 2];
                        scriptPos += 3;
                        continue;
                    }
                case -16777206:
                case -16777205:
                case -16777204:
                    resume = false;
                    // A text entry is [op, n, n>>1 string ids]. The low bit of n is the
                    // left-speaker flag, so the size is 2 + (n>>1). For example, n = 7 means left
                    // side, 3 variants, 5 words.
                    scriptPos += 2 + (scriptData[scriptPos + 1] >> 1);
                    continue;
                case -16777203:
                case -16777202:
                    resume = false;
                    scriptPos += 2;
                    continue;
                case -16777201:
                    portraitPanelShown = true;
                    portraitPanelLeft = scriptData[scriptPos + 1] != 0;
                    scriptPos += 2;
                    continue;
                case -16777200:
                    portraitPanelShown = false;
                    scriptPos++;
                    continue;
                default:
                    continue;
            }
        }
        if (scriptPos < scriptData.length) {
            boolean systemLine = scriptData[scriptPos] == -16777203 || scriptData[scriptPos] == -16777202;
            boolean panelShown = scrollOffsetX > 0 && (sceneType != 7 || lensPhase == 3 || lensPhase == 0);
            int lineHeight = getFontHeight(1024);
            dialogBoxWidth = (panelShown ? sceneWidth : 240) - 3 - 1;
            // Default height fits four and a half lines. With lineHeight 16 that is 16 + 64 + 8 +
            // 1 = 89.
            dialogBoxHeight = 16 + (lineHeight << 2) + (lineHeight >> 1) + 1;
            if (dialogBoxWidth > 0) {
                if (!systemLine && textStart == 0) {
                    // Picks one of the n>>1 variants only on the first page, so continuation pages
                    // keep the same text. n>>1 must not be 0.
                    choiceOffset = nextRandom() % (scriptData[scriptPos + 1] >> 1);
                }
                boolean leftSpeaker = isLeftSpeaker();
                boolean noOwner = portraitSlots[leftSpeaker ? 0 : 1] == -1;
                // The owner's name line comes first, then a "|" line. paintDialog uses that marker
                // to switch from name colour to text colour.
                String prefix = (noOwner ? ""
                        : strings[getCharacterValue(portraitSlots[leftSpeaker ? 0 : 1], -1, 3) % 65440] + "\n") + "|\n";
                String dialogText;
                textEnd = (dialogText = getDialogText(systemLine)).length();
                clearStrings(dialogLines);
                dialogLines = null;
                String text;
                boolean tooLong;
                do {
                    text = prefix + dialogText.substring(textStart, textEnd);
                    dialogLines = null;
                    if ((dialogLines = wrapText(text, dialogBoxWidth - 16, 1024, -1)) == null) {
                        return true;
                    }
                    // more than five lines: cut at a sentence end, else at a comma
                    if (tooLong = !noOwner && dialogLines.length > 5) {
                        int cut = -1;
                        // The cut includes the punctuation mark itself. The loop then re-wraps the
                        // shorter text, and stops once it fits, or once neither a sentence end nor
                        // a comma is left, in which case the text is kept long and scrolls.
                        for (int i = textEnd - 2; i > textStart; i--) {
                            char ch;
                            if ((ch = dialogText.charAt(i)) == '\n'
                                    || (ch == '.' || ch == '?' || ch == '!') && dialogText.charAt(i + 1) == ' ') {
                                cut = i;
                                break;
                            }
                        }
                        if (cut != -1) {
                            textEnd = cut + 1;
                        } else {
                            int comma;
                            if ((comma = dialogText.lastIndexOf(44, textEnd - 2)) != -1 && comma > textStart) {
                                textEnd = comma + 1;
                                continue;
                            }
                            tooLong = false;
                        }
                    }
                } while (tooLong);
                int lineCount = dialogLines.length;
                dialogLines = null;
                // Wraps again, limited to the final line count.
                dialogLines = wrapText(text, dialogBoxWidth - 16, 1024, lineCount);
                char next;
                // Skips the space or newline at the cut so the next page does not start with it.
                if (textEnd < dialogText.length() && ((next = dialogText.charAt(textEnd)) == ' ' || next == '\n')) {
                    textEnd++;
                }
                int maxWidth = 0;
                for (int i = 0; i < dialogLines.length; i++) {
                    int width;
                    if ((width = measureText(1024, dialogLines[i])) > maxWidth) {
                        maxWidth = width;
                    }
                }
                dialogBoxWidth = maxWidth + 16;
                if (!noOwner) {
                    boxX = 1;
                    if (panelShown) {
                        boxX += scrollOffsetX;
                    }
                    int textX = getTailX(leftSpeaker);
                    int minWidth;
                    if (leftSpeaker) {
                        // Keeps the box wide enough to reach the speaker's 12-pixel tail position
                        // from getTailX.
                        minWidth = textX + 12 - boxX + 16;
                    } else {
                        minWidth = 240 - boxX - textX + 16;
                        // Right-side boxes are mirrored against the 240-pixel width.
                        boxX = 240 - boxX - dialogBoxWidth;
                    }
                    if (dialogBoxWidth < minWidth) {
                        dialogBoxWidth = minWidth;
                        if (!leftSpeaker) {
                            boxX = 239 - dialogBoxWidth - (panelShown ? scrollOffsetX : 0);
                        }
                    }
                }
                if (dialogLines.length <= 5) {
                    // The "|" marker line takes no height, hence length - 1. For example, 3 lines
                    // at lineHeight 16 give 16 + 32 + 1 = 49.
                    dialogBoxHeight = 16 + lineHeight * (dialogLines.length - 1) + 1;
                }
                if (noOwner) {
                    boxX = 240 - dialogBoxWidth >> 1;
                    boxY = 298 - dialogBoxHeight >> 1;
                } else {
                    int tallest = 0;
                    for (int i = 0; i < 2; i++) {
                        int height;
                        if (portraitSlots[i] != -1 && (height = getSpriteHeight(getCharacterValue(portraitSlots[i], -1, 2))) > tallest) {
                            tallest = height;
                        }
                    }
                    int frameHeight = dialogBoxHeight + 12;
                    // Places the box above the tallest portrait when there is room. Otherwise it
                    // splits the leftover space. For example, tallest 180 and frameHeight 101 give
                    // boxY 103, which is less than 107, so boxY becomes 103 - 102 = 1.
                    if ((boxY = 298 - tallest - 15) >= frameHeight + 6) {
                        boxY -= frameHeight + 3;
                    } else {
                        boxY -= frameHeight + (boxY - frameHeight >> 1);
                    }
                }
                state = 250;
                int visibleHeight = dialogBoxHeight - 16;
                int textHeight;
                if ((textHeight = (dialogLines.length - 1) * lineHeight + 1) < visibleHeight) {
                    // dialogScroll is fixed point with 8 fraction bits. Short text gets a negative
                    // scroll that centres it. For example, textHeight 33 in visibleHeight 73 gives
                    // -20 << 8 = -5120.
                    dialogScroll = textHeight - visibleHeight >> 1 << 8;
                } else {
                    dialogScroll = 0;
                }
                initDragArea(4, 0, boxY, dialogBoxWidth, dialogBoxHeight, true);
            }
            return true;
        }
        // At the end of the script scriptPos goes back to the last valid entry so painting can
        // still read it, and the saved dialog record is removed.
        scriptPos = savedPos;
        deleteRecord("nciDia");
        return false;
    }

    private static String getDialogText(boolean systemLine) {
        if (systemLine) {
            return strings[(scriptData[scriptPos] == -16777203 ? 84 : 85) % 65440];
        }
        // The speaker name is prepended only when the line's side matches speakerIsPlayer.
        return (speaker != -1 && isLeftSpeaker() == speakerIsPlayer ? strings[speaker % 65440] + " " : "")
                + strings[scriptData[scriptPos + 2 + choiceOffset] % 65440];
    }

    private static int getLeftMargin() {
        if (scrollOffsetX > 0 && (sceneType != 7 || lensPhase == 3 || lensPhase == 0)) {
            return 3 + scrollOffsetX;
        }
        return 3;
    }

    private static int getTailX(boolean left) {
        int portrait = getCharacterValue(portraitSlots[left ? 0 : 1], -1, 2);
        // The tail sits under the portrait's middle. For example, portrait width 60 and margin 3
        // give 27 on the left and 240 - 27 - 12 = 201 on the right.
        int x = getLeftMargin() + (getSpriteWidth(portrait) - 12 >> 1);
        if (left) {
            return x;
        }
        return 240 - x - 12;
    }

    private static boolean isLeftSpeaker() {
        if ((scriptData[scriptPos + 1] & 1) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isDialogBoxChanging() {
        if (state != 0) {
            return true;
        }
        return false;
    }

    private static boolean updateDialog() {
        if (filterValue(1) != 1) {
            return true;
        }
        if (state < 0 && state >= -250) {
            // State -251 marks the box as closed. If advanceDialog shows another line, state goes
            // to 250 and is zeroed below.
            state = -251;
            if (!advanceDialog(true)) {
                if (!autoAdvance) {
                    return false;
                }
                // At the end of an auto-advancing dialog, the front portraits move to the back
                // slots and the front slots are cleared.
                for (int i = 0; i < 2; i++) {
                    portraitSlots[i + 2] = portraitSlots[i + 0];
                    portraitSlots[i + 0] = -1;
                }
                if (portraitPanelShown) {
                    portraitPanelShown = false;
                }
            }
        }
        if (state < -250) {
            return false;
        }
        boolean systemLine = scriptData[scriptPos] == -16777203 || scriptData[scriptPos] == -16777202;
        if (state > 0) {
            state = 0;
            timeout = 1;
        }
        if (isDialogBoxChanging()) {
            return true;
        }
        if (timeout > 0) {
            // System lines dismiss themselves after 1500 plus 125 per extra line, in frameDelta
            // units. For example, 3 lines give 1750.
            if (systemLine && timeout > 1500 + (dialogLines.length - 1) * 125) {
                advanceRequested = true;
            }
            timeout += frameDelta;
        }
        int visibleHeight = dialogBoxHeight - 16;
        int textHeight = (dialogLines.length - 1) * getFontHeight(1024) + 1;
        int scroll = dialogScroll;
        if (textHeight > visibleHeight) {
            updateDragState(4);
            int row = scroll >> 8;
            int dragged = clampToRange(4, row, visibleHeight, textHeight, true);
            if (row != dragged) {
                scroll = dragged << 8;
            }
            if (isKeyDown(131072) || isKeyDown(131074)) {
                // Holding a key scrolls frameDelta << 5 in fixed point, that is frameDelta / 8
                // pixels. A frameDelta of 40 scrolls 5 pixels.
                scroll = clamp(scroll + (frameDelta << 5) * (isKeyDown(131072) ? -1 : 1), 0,
                        textHeight - visibleHeight << 8);
            }
        }
        dialogScroll = scroll;
        if (isTapOrForced(false)) {
            advanceRequested = true;
            touchConsumed = true;
        }
        if (advanceRequested) {
            advanceRequested = false;
            if (textHeight > visibleHeight && dialogScroll < textHeight - visibleHeight << 8) {
                // page down, snapped to whole lines
                int lineHeight = getFontHeight(1024);
                dialogScroll += visibleHeight << 8;
                // Floors to a multiple of the line height so no line is cut at the top.
                dialogScroll -= dialogScroll % (lineHeight << 8);
                dialogScroll = clamp(dialogScroll, 0, textHeight - visibleHeight << 8);
            } else {
                // Negative state closes the box on the next update.
                state = -1;
            }
        }
        return true;
    }

    private static void drawPortrait(int slot, boolean unused) {
        if (portraitSlots[slot] == -1) {
            return;
        }
        int width = getSpriteWidth(getCharacterValue(portraitSlots[slot], -1, 2));
        // Slots 0 and 2 are left, 1 and 3 are right. Anchor 36 is BOTTOM|LEFT, so portraits stand
        // on y = 283.
        boolean left = slot - (slot >= 2 ? 2 : 0) == 0;
        int leftMargin = getLeftMargin();
        boolean panelShown;
        if (panelShown = scrollOffsetX > 0 && (sceneType != 7 || lensPhase == 3 || lensPhase == 0)) {
            saveClip();
            setClipRect(scrollOffsetX, 0, sceneWidth, 298);
        }
        int x = left ? leftMargin : 240 - leftMargin - width;
        int id = portraitSlots[slot];
        if (id != -1) {
            drawSprite(getCharacterValue(id, -1, 2), x, 283, 36, 0);
        }
        if (panelShown) {
            restoreClip();
        }
    }

    private static void paintDialog() {
        if (portraitPanelShown) {
            int portraitId;
            if ((portraitId = portraitSlots[portraitPanelLeft ? 0 : 1]) == -1) {
                portraitId = portraitSlots[portraitPanelLeft ? 2 : 3];
            }
            int portraitWidth = portraitId != -1 ? getSpriteWidth(getCharacterValue(portraitId, -1, 2)) : -9;
            int barWidth = portraitWidth + 6;
            int x = getLeftMargin() - 3;
            if (!portraitPanelLeft) {
                x = 240 - x - barWidth;
            }
            currentGraphics.setColor(0);
            currentGraphics.fillRect(x, 0, barWidth, 298);
            setClipRect(x, 0, barWidth, 298);
            currentGraphics.setColor(4292006);
            int barLeft = x;
            int barRight = x + barWidth;
            x -= 3;
            // grid pattern, every fifth line thicker
            do {
                currentGraphics.fillRect(x, 0, x % 30 < 6 ? 2 : 1, 298);
                x += 6;
            } while (x < barRight);
            int y = 3;
            do {
                currentGraphics.fillRect(barLeft, y, barWidth, y % 30 < 6 ? 2 : 1);
                y += 6;
            } while (y < 298);
            setClipRect(0, 0, 240, 298);
            int edgeX = barLeft + (portraitPanelLeft ? barWidth : 0);
            drawThickLine(edgeX, 0, edgeX, 298, 12697027);
        }
        boolean leftSpeaker = isLeftSpeaker();
        boolean systemLine = scriptData[scriptPos] == -16777203 || scriptData[scriptPos] == -16777202;
        // The other side's portrait is drawn first so the speaking one ends up on top.
        int backSlot = leftSpeaker ? 1 : 0;
        int frontSlot = leftSpeaker ? 0 : 1;
        drawPortrait(backSlot, false);
        boolean frontEmpty = portraitSlots[frontSlot] == -1;
        drawPortrait(frontSlot, false);
        int frameStyle = scriptData[scriptPos] == -16777206 ? -2048 : scriptData[scriptPos] == -16777205 ? -2047 : -2046;
        // The box and text are painted only when filterValue returns the full 250. Before that
        // only the portraits appear.
        if (filterValue(250 - absValue(state)) != 250) {
            return;
        }
        int width = dialogBoxWidth;
        int height = dialogBoxHeight;
        int x = boxX;
        int y = boxY;
        // The speech tail is drawn only for non-system lines whose speaker has a portrait.
        drawPanel(frameStyle, x, y, width, height, !systemLine & !frontEmpty, leftSpeaker, 0);
        y += 8;
        setClipRect(x, y, width, height - 16);
        int lineY = y - (dialogScroll >> 8);
        int nameColor = 58878;
        int textColor = 16777215;
        int centerLineX = x + (width >> 1);
        // lines up to the "|" marker hold the speaker's name
        boolean pastName = false;
        for (int i = 0; i < dialogLines.length; i++) {
            // The "|" line itself is neither drawn nor advances lineY.
            if (pastName || !(pastName = dialogLines[i].equals("|"))) {
                currentGraphics.setColor(pastName ? textColor : nameColor);
                drawText(1024, dialogLines[i], centerLineX, lineY, 17);
                lineY += getFontHeight(1024);
            }
        }
    }

    private static void clearParticles() {
        // Clears exactly 600 entries four at a time. particles must hold at least 600.
        for (int i = 0; i < 600; i += 4) {
            particles[i] = 0;
            particles[i + 1] = 0;
            particles[i + 2] = 0;
            particles[i + 3] = 0;
        }
    }

    private static void setViewMode(int mode) {
        viewMode = mode;
        scriptElapsed = 0;
        switch (viewMode) {
            case 0:
                closeUpEntry = -1;
                closeUpImage = -1;
                images[31] = null;
                return;
            case 1:
                closeUpState = 1;
                // frame-based overlays are rendered once into sprite slot 31
                if (closeUpImage <= -4096) {
                    int frameWidth = shapeWidth(-4096 - closeUpImage);
                    int frameHeight = shapeHeight(-4096 - closeUpImage);
                    createSprite(31, frameWidth, frameHeight);
                    selectGraphics(31);
                    setClipRect(0, 0, frameWidth, frameHeight);
                    drawShape(-4096 - closeUpImage, 0, 0);
                    currentGraphics = screenGraphics;
                    closeUpImage = 31;
                }
                break;
            default:
                break;
        }
    }

    private static int nextEntryOffset(int index) {
        // Each entry type keeps this field at its own offset from the type word.
        switch (entryTable[index]) {
            case 0:
                return index + 15;
            case 1:
                return index + 14;
            case 2:
                return index + 18;
            case 3:
                return index + 15;
            default:
                return index;
        }
    }

    private static boolean findPair() {
        int first = -1;
        int second = -1;
        // Looks at the first two values of each group of 4 and takes the first pair whose rows
        // both have 1 in column 1.
        for (int i = 0; i < combinationCount; i += 4) {
            first = combinations[i];
            second = combinations[i + 1];
            if (inventoryValue(findInventoryIndex(first), 1) == 1 && inventoryValue(findInventoryIndex(second), 1) == 1) {
                break;
            }
            first = -1;
            second = -1;
        }
        if (first != -1 && second != -1) {
            openCardList();
            pairHintStep = 0;
            pairFirst = findInventoryIndex(first);
            pairSecond = findInventoryIndex(second);
            pairHintTimer = -1;
            return true;
        }
        return false;
    }

    private static int widenedLeft(int position, int size) {
        if (size > 0 && size < 28) {
            // Sizes 1 to 27 are widened to 28 around the same middle. For example, position 100
            // with size 20 gives 96 with width 28. Zero or negative sizes are unchanged.
            return position - (28 - size >> 1);
        }
        return position;
    }

    private static int minimumWidth(int size) {
        if (size > 0 && size < 28) {
            return 28;
        }
        return size;
    }

    private static int widenedTop(int position, int size) {
        if (size > 0 && size < 28) {
            return position - (28 - size >> 1);
        }
        return position;
    }

    private static int minimumHeight(int size) {
        if (size > 0 && size < 28) {
            return 28;
        }
        return size;
    }

    private static boolean isTypeAt(int index, int type, boolean needsFree, boolean checkActive) {
        if (index == -1) {
            return false;
        }
        boolean matches = false;
        if (entryTable[index] == type) {
            matches = true;
            if (type == 2) {
                // Type 2 can additionally require its +16 field to be -1 and its +14 field to be
                // non-zero.
                if (needsFree && entryTable[index + 16] != -1) {
                    matches = false;
                }
                if (checkActive && entryTable[index + 14] == 0) {
                    matches = false;
                }
            } else if (type == 3 && checkActive && viewMode != 1 && closeUpEntry != index) {
                matches = false;
            }
        }
        return matches;
    }

    private static void resetHints() {
        pulseTime = 0;
        hintIdleTime = 0;
        pairHintStep = -1;
        clearParticles();
    }

    private static int getEntryParent(int index) {
        // A negative index yields -1 without touching entryTable.
        if (index < 0) {
            return -1;
        }
        switch (entryTable[index]) {
            case 0:
                return entryTable[index + 14];
            case 1:
                return entryTable[index + 13];
            case 2:
                return entryTable[index + 16];
            case 3:
                return entryTable[index + 14];
            default:
                return -1;
        }
    }

    /**
     * An entry counts as linked to target if it points at target through its type's reference
     * field and has an action in field 8 or 9. For types 2 and 3 it also counts if it has no
     * action of its own but is itself linked to something, checked recursively. A target of -1
     * means no entry and ends the recursion.
     */
    private static boolean isLinkedTo(int target) {
        if (target == -1) {
            return false;
        }
        int offset = 0;
        for (int i = 0; i < entryCount; ++i) {
            boolean hasLinks = true;
            if (entryTable[offset + 8] == -1 && entryTable[offset + 9] == -1) {
                hasLinks = false;
            }
            // The reference field depends on type: 0 and 3 use field 14, 1 uses field 13, 2 uses
            // field 16.
            int type = entryTable[offset];
            if (type != 0) {
                if (type != 1) {
                    if (type != 2) {
                        if (type == 3) {
                            if (hasLinks && entryTable[offset + 14] == target) {
                                return true;
                            }
                            if (entryTable[offset + 14] == target && GameScreen.isLinkedTo(offset)) {
                                return true;
                            }
                        }
                    } else {
                        if (hasLinks && entryTable[offset + 16] == target) {
                            return true;
                        }
                        if (entryTable[offset + 16] == target && GameScreen.isLinkedTo(offset)) {
                            return true;
                        }
                    }
                } else if (hasLinks && entryTable[offset + 13] == target) {
                    return true;
                }
            } else if (hasLinks && entryTable[offset + 14] == target) {
                return true;
            }
            // Records vary in length, so the next record's offset must come from nextEntryOffset
            // rather than from i times a fixed size.
            offset = GameScreen.nextEntryOffset(offset);
        }
        return false;
    }

    private static void showRandomHint() {
        int offset = 0;
        int candidateCount = 0;
        // three ints per candidate: x, y, card id
        int[] candidates = new int[3 * entryCount];
        int total = entryCount;
        for (int i = 0; i < total; ++i) {
            boolean eligible = false;
            int cardId = entryTable[offset + 11];
            // Only the low 16 bits of fields 3 and 4 count as the size. For example, x = 10 and
            // field 3 = 0x00070014 give 10 + (20 >> 1) = 20.
            int entryCenterX = entryTable[offset + 1] + ((entryTable[offset + 3] & 0xFFFF) >> 1);
            int entryCenterY = entryTable[offset + 2] + ((entryTable[offset + 4] & 0xFFFF) >> 1);
            int parent = GameScreen.getEntryParent(offset);
            if (parent == -1 && GameScreen.viewMode == 0) {
                eligible = true;
            } else if (parent != -1 && GameScreen.viewMode == 0 && GameScreen.isTypeAt(parent, 2, true, true)) {
                // An entry with a parent has a position relative to that parent, so the parent's x
                // and y are added.
                entryCenterX += entryTable[parent + 1];
                entryCenterY += entryTable[parent + 2];
                eligible = true;
            } else if (parent != -1 && GameScreen.viewMode == 1 && entryTable[offset] <= 1 && GameScreen.isTypeAt(parent, 2, false, true) && entryTable[parent + 16] != -1 && entryTable[entryTable[parent + 16]] == 3) {
                entryCenterX += entryTable[parent + 1];
                entryCenterY += entryTable[parent + 2];
                eligible = true;
            } else if (parent != -1 && entryTable[offset] <= 2 && GameScreen.viewMode == 1 && closeUpState == 0 && GameScreen.isTypeAt(parent, 3, false, true)) {
                eligible = true;
            }
            // A type-2 entry whose field 14 is 1 is never a candidate. triggerEntriesForScript
            // toggles this field.
            if (entryTable[offset] == 2 && entryTable[offset + 14] == 1) {
                eligible = false;
            }
            if (entryTable[offset + 7] > -1 && GameScreen.hasRecordFlag(entryTable[offset + 7], 0)) {
                eligible = false;
            }
            if (eligible && (cardId == -1 || GameScreen.inventoryValue(GameScreen.findInventoryIndex(cardId), 1) == 1) && (entryTable[offset + 8] != -1 || entryTable[offset + 9] != -1 || GameScreen.isLinkedTo(offset))) {
                int base = candidateCount * 3;
                candidates[base] = entryCenterX;
                candidates[base + 1] = entryCenterY;
                candidates[base + 2] = cardId;
                ++candidateCount;
            }
            offset = GameScreen.nextEntryOffset(offset);
        }
        if (candidateCount > 0) {
            GameScreen.resetHints();
            boolean spawn = true;
            // About half the time findPair runs first, and if it succeeds no candidate is spawned.
            if (GameScreen.nextRandom() % 100 < 50) {
                if (GameScreen.findPair()) {
                    spawn = false;
                }
            }
            if (spawn) {
                int pick = GameScreen.nextRandom() % candidateCount;
                int hintX = candidates[pick * 3];
                int hintY = candidates[pick * 3 + 1];
                pulseTime = 0x10000;
                pulsePhase = 0;
                pulseRadius = 0;
                pulseX = hintX;
                pulseY = hintY;
                if (candidates[pick * 3 + 2] != -1) {
                    GameScreen.startCardAnimation(candidates[pick * 3 + 2]);
                }
            }
            return;
        }
        // With no candidates, findPair still runs.
        GameScreen.findPair();
    }

    private static void triggerEntriesForScript(int target) {
        if (target == -1) {
            return;
        }
        int offset = 0;
        for (int i = 0; i < entryCount; ++i) {
            boolean matched = false;
            if (entryTable[offset + 7] == -2 && entryTable[offset + 6] == target) {
                if (entryTable[offset + 10] != -1) {
                    pendingEnable = entryTable[offset + 10];
                }
                if (entryTable[offset + 9] != -1) {
                    GameScreen.completeGoal(entryTable[offset + 9], 1, true);
                }
                if (entryTable[offset + 8] != -1) {
                    GameScreen.setTaskFlag(entryTable[offset + 8], 1);
                }
                matched = true;
            }
            if (matched) {
                // Each matched entry changes state by type. Type 0 sets field 13, type 1 clears
                // field 12, and type 2 flips field 14, where any value other than 1 becomes 1.
                switch (entryTable[offset]) {
                    case 0:
                        entryTable[offset + 13] = 1;
                        break;
                    case 1:
                        entryTable[offset + 12] = -1;
                        break;
                    case 2:
                        if (entryTable[offset + 14] == 1) {
                            entryTable[offset + 14] = 0;
                        } else {
                            entryTable[offset + 14] = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
            offset = GameScreen.nextEntryOffset(offset);
        }
    }

    private static void clearTriggerTarget(int target) {
        int offset = 0;
        for (int i = 0; i < entryCount; i++) {
            if (entryTable[offset + 9] == target) {
                entryTable[offset + 9] = -1;
            }
            offset = GameScreen.nextEntryOffset(offset);
        }
    }

    private static boolean activateEntry(int node) {
        boolean finished = true;
        // Field 5 is the start and field 6 the end of an inclusive index range into scriptLabels.
        // Each index holds two ints: a script id at 2*i and a flag at 2*i+1.
        currentScript = entryTable[node + 5];
        if (currentScript >= 0) {
            if (entryTable[node + 7] == -1 && entryTable[node + 11] == -1 && entryTable[node + 6] != -1) {
                // The first index whose flag is 0 is picked. If it is not the last index, the node
                // is unfinished and its field 9 is dropped. If every flag is set, the last index
                // is used.
                for (int index = currentScript; index <= entryTable[node + 6]; index++) {
                    if (scriptLabels[index * 2 + 1] == 0) {
                        currentScript = index;
                        if (index != entryTable[node + 6]) {
                            finished = false;
                            if (entryTable[node + 9] != -1) {
                                entryTable[node + 9] = -1;
                            }
                        }
                        break;
                    }
                    if (index == entryTable[node + 6]) {
                        currentScript = index;
                        break;
                    }
                }
            } else if (entryTable[node + 7] != -2 && entryTable[node + 7] != -1) {
                if (GameScreen.hasRecordFlag(entryTable[node + 7], 1)) {
                    currentScript = entryTable[node + 6];
                } else {
                    currentScript = entryTable[node + 5];
                    finished = false;
                }
            }
            if (entryTable[node + 11] != -1) {
                if (usedItem == entryTable[node + 11]) {
                    currentScript = entryTable[node + 5];
                    usedItem = -1;
                } else if (usedItem != -1 && defaultScript != -1) {
                    usedItem = -1;
                    currentScript = defaultScript;
                    finished = false;
                    reopenCardList = true;
                } else if (usedItem != -1) {
                    usedItem = -1;
                    // When defaultScript is -1, currentScript becomes -1, so no script runs below.
                    currentScript = defaultScript;
                    finished = false;
                    reopenCardList = true;
                } else {
                    currentScript = entryTable[node + 6];
                    finished = false;
                }
            } else if (usedItem != -1 && defaultScript != -1) {
                currentScript = defaultScript;
                finished = false;
                reopenCardList = true;
            } else if (usedItem != -1) {
                reopenCardList = true;
            }
            if (currentScript != -1 && !hasTopLabel && hasEndScript && endScriptTrigger == currentScript) {
                endScriptDue = true;
            }
        }
        if (finished) {
            // A finished node's actions in fields 8, 9 and 10 fire once and are then cleared to
            // -1, so the next call cannot repeat them.
            if (entryTable[node + 8] != -1) {
                pendingTask = entryTable[node + 8];
                entryTable[node + 8] = -1;
            }
            if (entryTable[node + 9] != -1) {
                pendingGoal = entryTable[node + 9];
                entryTable[node + 9] = -1;
            }
            if (entryTable[node + 10] != -1) {
                pendingEnable = entryTable[node + 10];
                entryTable[node + 10] = -1;
            }
            for (int i = 0; i < 2 * linkCount; i += 2) {
                if (linkRecords[i] == node) {
                    // The pairs are (node, value). If several pairs match, the last one wins.
                    pendingSceneChange = linkRecords[i + 1];
                }
            }
            for (int i = 0; i < 2 * hookCount; i += 2) {
                if (hooks[i] != -1) {
                    if (hooks[i] == node) {
                        pendingDisable = hooks[i + 1];
                        // A hook is one-shot: its key is set to -1 after use, so it never matches
                        // again.
                        hooks[i] = -1;
                    }
                }
            }
            GameScreen.resetHints();
        }
        // If the chosen index's flag is set and the node has no action or link, the home cell's
        // script is used instead.
        if (currentScript != -1 && repeatScript != -1 && scriptLabels[2 * currentScript + 1] != 0) {
            int linked = 0;
            if (entryTable[node + 8] != -1 || entryTable[node + 9] != -1 || GameScreen.isLinkedTo(node)) {
                linked = 1;
            }
            if (linked == 0) {
                currentScript = repeatScript;
            }
        }
        if (currentScript != -1) {
            int allClear = 1;
            int offset = 0;
            for (int i = 0; i < entryCount; ++i) {
                if (entryTable[offset + 8] != -1) {
                    allClear = 0;
                }
                if (entryTable[offset + 9] != -1) {
                    allClear = 0;
                }
                offset = GameScreen.nextEntryOffset(offset);
            }
            // The dialog path is taken only when no entry has a pending field 8 or 9, idleScript
            // is set and pendingSceneChange is -1. Otherwise the script runs directly.
            if (allClear == 0 || idleScript == -1 || pendingSceneChange != -1) {
                GameScreen.runScript(scriptCode, scriptLabels[2 * currentScript]);
            } else {
                GameScreen.beginDialog(scriptCode, scriptLabels[2 * currentScript], -1, false, true, false);
                portraitResetPending = false;
            }
            sceneLoaded = true;
            scriptElapsed = 0;
            // This matches entries whose field 6 equals the chosen index, not a record offset.
            GameScreen.triggerEntriesForScript(currentScript);
            GameScreen.resetHints();
        }
        return finished;
    }

    private static void recordMiss() {
        ++missCount;
        // The penalty applies on every fifth call (the 5th, 10th, 15th and so on), and the counter
        // then restarts at 0.
        if (missCount >= 5) {
            GameScreen.lowerRating(1);
            GameScreen.vibrateForLevel(0);
            missCount = 0;
        }
    }

    /**
     * Runs one frame of input and script handling. Returns false only when the scene is
     * idle and no idle script is left to play.
     */
    private static boolean updateGame() {
        scriptElapsed += frameDelta;
        // While the input delay counts down, nothing else is handled, and the frame still reports
        // true.
        if (inputDelay > 0) {
            inputDelay -= frameDelta;
            return true;
        }
        // While the end script runs it owns the whole frame. When it finishes, the current
        // script's done flag is set only for an index above 0.
        if (hasEndScript && endScriptRunning) {
            if (!updateScript()) {
                endScriptRunning = false;
                endScriptDue = false;
                sceneLoaded = false;
                touchWasDown = false;
                selectPending = false;
                clearScript();
                if (currentScript > 0) {
                    scriptLabels[2 * currentScript + 1] = 1;
                }
                currentScript = -1;
            }
            return true;
        }
        // The dialog height drops to 0 whenever no script runs and is held at 298 or more while
        // one does.
        if (!sceneLoaded && lockTimer > 0) {
            lockTimer = 0;
        }
        if (sceneLoaded) {
            if (!updateDialog()) {
                sceneLoaded = false;
                touchWasDown = false;
                selectPending = false;
                // Clearing these stops a finished queued or idle script from being started again.
                if (currentScript == queuedScript) {
                    queuedScript = -1;
                }
                if (currentScript == idleScript) {
                    idleScript = -1;
                }
                scriptLabels[2 * currentScript + 1] = 1;
                currentScript = -1;
            }
            if (lockTimer < 298) {
                lockTimer = 298;
            }
        }
        // The end script waits until no script runs. resetHints is called every frame while it
        // waits, and the script starts only once any zoom has fully opened or the scene view is
        // showing.
        if (hasEndScript && !sceneLoaded && endScriptDue) {
            resetHints();
            if (viewMode == 1 && closeUpState == 0 || viewMode != 1) {
                loadScript(endScriptCode, 0);
                endScriptRunning = true;
                cursorShown = false;
                return true;
            }
        }
        // A queued script whose done flag is already 1 is dropped without running. currentScript
        // is still set to it.
        if (!sceneLoaded && queuedScript != -1) {
            currentScript = queuedScript;
            if (scriptLabels[2 * currentScript + 1] == 0) {
                runScript(scriptCode, scriptLabels[2 * currentScript]);
                sceneLoaded = true;
                scriptElapsed = 0;
            }
            queuedScript = -1;
        }
        if (!selectPending && !sceneLoaded && !touchConsumed) {
            selectPending = isTap();
        }
        if (cursorShown && isKeyDown(251)) {
            cursorShown = false;
        }
        if (isTap() && !sceneLoaded && !touchConsumed) {
            gameCursorX = lastTouchX;
            gameCursorY = lastTouchY;
        }
        // The first select press is held back rather than acted on, and the cursor position is
        // saved. If no second press arrives within 200, select fires at the saved position, or at
        // the hint position when a hint target is set. A second press inside 200 in scene view
        // cancels the press and moves the cursor to the pointer instead.
        if (selectPending && pressTimer == -1) {
            selectPending = false;
            pressTimer = 0;
            holdStartX = gameCursorX;
            holdStartY = gameCursorY;
        } else if (pressTimer != -1) {
            pressTimer += frameDelta;
            if (!selectPending && pressTimer > 200) {
                selectPending = true;
                pressTimer = -1;
                gameCursorX = holdStartX;
                gameCursorY = holdStartY;
                if (usedItem != -1) {
                    gameCursorX = usedItemX;
                    gameCursorY = usedItemY;
                }
            } else if (viewMode == 0 && selectPending && pressTimer < 200) {
                selectPending = false;
                pressTimer = -1;
                gameCursorX = lastTouchX;
                gameCursorY = lastTouchY;
            }
        }
        if (!sceneLoaded && !keyHandled && !choiceActive) {
            // cursor speed grows with how long the key has been held
            int step = (240 * frameDelta + (keyHoldTime << 6 > 25600 ? 25600 : keyHoldTime << 6)) >> 12;
            if (step < 1) {
                step = 1;
            }
            if (step > 14) {
                step = 14;
            }
            if (isKeyDown(131084)) {
                // At the left edge the cursor stays at 0. In scene view the scene scrolls by the
                // step instead. The cursor is bounded to 0..240 across and 0..294 down.
                if ((gameCursorX -= step) < 0) {
                    gameCursorX = 0;
                    if (viewMode == 0) {
                        scrollOffsetX += step;
                    }
                }
            } else if (isKeyDown(131086) && (gameCursorX += step) > 240) {
                gameCursorX = 240;
                if (viewMode == 0) {
                    scrollOffsetX -= step;
                }
            }
            if (isKeyDown(131080)) {
                if ((gameCursorY -= step) < 0) {
                    gameCursorY = 0;
                    if (viewMode == 0) {
                        scrollOffsetY += step;
                    }
                }
            } else if (isKeyDown(131082) && (gameCursorY += step) > 294) {
                gameCursorY = 294;
                if (viewMode == 0) {
                    scrollOffsetY -= step;
                }
            }
            // Movement is skipped while keyHandled is set, so each move blocks further key movement
            // until keyHandled is cleared.
            if (isKeyDown(131084) || isKeyDown(131086) || isKeyDown(131080) || isKeyDown(131082)) {
                keyHandled = true;
                if (!cursorShown) {
                    cursorShown = true;
                }
                if (viewMode == 0) {
                    clampScroll(false);
                }
            }
        }
        // Before hit testing, every kind-2 object's slot 17 is recomputed. It stays 0 unless slot
        // 14 is 1 and isLinkedTo reports true.
        int offset = 0;
        if (selectPending && !sceneLoaded) {
            for (int index = 0; index < entryCount; index++) {
                if (entryTable[offset] == 2) {
                    entryTable[offset + 17] = 0;
                    if (entryTable[offset + 14] == 1) {
                        entryTable[offset + 17] = isLinkedTo(offset) ? 1 : 0;
                    }
                }
                offset = nextEntryOffset(offset);
            }
        }
        // Idle hints apply only when options[6] is 1. The timer advances only with no popup, no
        // script and input not blocked, and a hint shows once it passes 10000.
        if (options[6] == 1) {
            if (hintIdleTime > 10000) {
                showRandomHint();
                hintIdleTime = 0;
            } else if (subState == -1 && !sceneLoaded && !choiceActive) {
                hintIdleTime += frameDelta;
            }
        }
        if (pulseTime > 0) {
            pulseTime -= 25 * frameDelta;
            // pulsePhase wraps at 92160 so that phase >> 8 stays within 0..359 as an index into
            // sineTable.
            if ((pulsePhase += 50 * frameDelta) >= 92160) {
                pulsePhase -= 92160;
            }
            // The pulse offset has three stages. It rises while pulseTime is above 58983 and falls
            // at twice that rate below 6553. Between them it swings around 491520 at four times
            // the phase rate.
            if (pulseTime > 58983 && pulseRadius < 491520) {
                pulseRadius += 1600 * frameDelta;
            } else if (pulseTime < 6553 && pulseRadius > 0) {
                if ((pulseRadius -= 3200 * frameDelta) < 0) {
                    pulseRadius = 0;
                }
            } else if (pulseTime > 6553) {
                int phase;
                if ((phase = 4 * pulsePhase) >= 92160) {
                    phase %= 92160;
                }
                // The sine product is shifted right 14, so a table entry of 16384 adds the full
                // 15360.
                pulseRadius = 491520 + (sineTable[phase >> 8] * 15360 >> 14);
            }
        }
        // stays 1 while a selection hit nothing
        int nothingHit = 0;
        switch (viewMode) {
            case 0:
                if (!sceneLoaded) {
                    updateDragState(3);
                    // scrollOffsetX and scrollOffsetY hold the negated scene offset, so they are
                    // negated around clampToRange.
                    scrollOffsetX = -clampToRange(3, -scrollOffsetX, 240, sceneWidth, false);
                    scrollOffsetY = -clampToRange(3, -scrollOffsetY, 283, sceneHeight, true);
                    clampScroll(false);
                }
                // Setting index to entryCount stops the loop at the first object that takes the
                // hit, so record order decides priority. A branch that breaks without setting it
                // lets later objects still be tested.
                if (selectPending && !sceneLoaded) {
                    nothingHit = 1;
                    int obj = 0;
                    int count = entryCount;
                    for (int index = 0; index < count; index++) {
                        int x = entryTable[obj + 1] + scrollOffsetX;
                        int y = entryTable[obj + 2] + scrollOffsetY;
                        // Width and height are the low 16 bits of slots 3 and 4.
                        int w = entryTable[obj + 3] & 0xffff;
                        int h = entryTable[obj + 4] & 0xffff;
                        int parent;
                        // A child of a parent passing isTypeAt is placed relative to that
                        // parent's position.
                        if ((parent = getEntryParent(obj)) != -1 && isTypeAt(parent, 2, true, false)) {
                            x = entryTable[parent + 1] + entryTable[obj + 1] + scrollOffsetX;
                            y = entryTable[parent + 2] + entryTable[obj + 2] + scrollOffsetY;
                        }
                        int left = widenedLeft(x, w);
                        int width = minimumWidth(w);
                        int top = widenedTop(y, h);
                        int height = minimumHeight(h);
                        if (isPointInRect(gameCursorX, gameCursorY, left, top, width, height)) {
                            switch (entryTable[obj]) {
                                case 0:
                                    // A kind-0 object whose slot 13 is already 1 does not consume
                                    // the hit. nothingHit stays 1 and later objects are still
                                    // tested.
                                    if (entryTable[obj + 13] != 1) {
                                        if (parent == -1 || isTypeAt(parent, 2, true, true)) {
                                            // A range left unfinished by a tap still retires the
                                            // object; an item dropped on it (usedItem) that it does
                                            // not take leaves it.
                                            if (activateEntry(obj)) {
                                                if (entryTable[obj + 13] == 0) {
                                                    entryTable[obj + 13] = 1;
                                                }
                                            } else if (entryTable[obj + 6] != -1 && entryTable[obj + 7] == -1 && entryTable[obj + 11] == -1
                                                    && entryTable[obj + 13] == 0 && usedItem == -1) {
                                                entryTable[obj + 13] = 1;
                                            }
                                        }
                                        index = entryCount;
                                        nothingHit = 0;
                                    }
                                    break;
                                case 1:
                                    if (entryTable[obj + 12] != -1) {
                                        // let an overlapping object of the same kind and parent take the hit
                                        if (index + 1 < count) {
                                            int next;
                                            int nextParent = getEntryParent(next = nextEntryOffset(obj));
                                            if (entryTable[next] == 1 && entryTable[next + 12] != -1 && nextParent == parent) {
                                                int nextX = entryTable[next + 1] + scrollOffsetX;
                                                int nextY = entryTable[next + 2] + scrollOffsetY;
                                                int nextW = entryTable[next + 3] & 0xffff;
                                                int nextH = entryTable[next + 4] & 0xffff;
                                                if (nextParent != -1 && isTypeAt(nextParent, 2, true, false)) {
                                                    nextX = entryTable[nextParent + 1] + entryTable[next + 1] + scrollOffsetX;
                                                    nextY = entryTable[nextParent + 2] + entryTable[next + 2] + scrollOffsetY;
                                                }
                                                int nextLeft = widenedLeft(nextX, nextW);
                                                int nextWidth = minimumWidth(nextW);
                                                int nextTop = widenedTop(nextY, nextH);
                                                int nextHeight = minimumHeight(nextH);
                                                if (isPointInRect(gameCursorX, gameCursorY, nextLeft, nextTop, nextWidth, nextHeight)) {
                                                    break;
                                                }
                                            }
                                        }
                                        if (parent == -1 || isTypeAt(parent, 2, true, true)) {
                                            if (activateEntry(obj)) {
                                                entryTable[obj + 12] = -1;
                                            } else if (entryTable[obj + 6] != -1 && entryTable[obj + 7] == -1 && entryTable[obj + 11] == -1 && usedItem == -1) {
                                                entryTable[obj + 12] = -1;
                                            }
                                        }
                                        index = entryCount;
                                        nothingHit = 0;
                                    }
                                    break;
                                case 2:
                                    // In scene view a switch takes a hit only when slot 16 is -1
                                    // and slot 17 (refreshed above) is 0. Bit 0 of slot 15 makes
                                    // it toggle instead of only turning on. Bit 1 defers the write
                                    // to pendingSwitchSlot until no script runs. Only one deferred
                                    // switch is held, so a later hit replaces an earlier one.
                                    if (entryTable[obj + 16] == -1 && entryTable[obj + 17] == 0) {
                                        int toggles = (entryTable[obj + 15] & 1) == 1 ? 1 : 0;
                                        int deferred = (entryTable[obj + 15] >> 1 & 1) != 0 ? 1 : 0;
                                        if (toggles == 0) {
                                            if (entryTable[obj + 14] == 0 && activateEntry(obj)) {
                                                if (deferred != 0) {
                                                    pendingSwitchSlot = obj + 14;
                                                    pendingSwitchValue = 1;
                                                } else {
                                                    entryTable[obj + 14] = 1;
                                                }
                                            }
                                        } else if (activateEntry(obj)) {
                                            if (entryTable[obj + 14] == 1) {
                                                if (deferred != 0) {
                                                    pendingSwitchSlot = obj + 14;
                                                    pendingSwitchValue = 0;
                                                } else {
                                                    entryTable[obj + 14] = 0;
                                                }
                                            } else if (deferred != 0) {
                                                pendingSwitchSlot = obj + 14;
                                                pendingSwitchValue = 1;
                                            } else {
                                                entryTable[obj + 14] = 1;
                                            }
                                        }
                                        index = entryCount;
                                        nothingHit = 0;
                                    }
                                    break;
                                case 3:
                                    // Under an inactive parent the hit counts as handled, so no
                                    // miss is reported. The loop still goes on to later objects.
                                    if (parent != -1 && !isTypeAt(parent, 2, true, true)) {
                                        nothingHit = 0;
                                        break;
                                    }
                                    if (activateEntry(obj)) {
                                        closeUpEntry = obj;
                                        closeUpImage = entryTable[obj + 13];
                                        setViewMode(1);
                                        int imgWidth = getSpriteWidth(closeUpImage);
                                        int imgHeight = getSpriteHeight(closeUpImage);
                                        // Centers the image on x = 120 and y = 149, with
                                        // bottomBarHeight counted into the height. A 200 x 150
                                        // image with margin 0 lands at (20, 74).
                                        closeUpX = 120 - (imgWidth >> 1);
                                        closeUpY = 149 - (imgHeight + bottomBarHeight >> 1);
                                    }
                                    index = entryCount;
                                    nothingHit = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        obj = nextEntryOffset(obj);
                    }
                    // On a miss with a hint target set, the hint script plays once and the target
                    // is cleared. recordMiss below runs for any miss.
                    if (nothingHit == 0) {
                        missCount = 0;
                        break;
                    }
                    if (usedItem != -1 && defaultScript != -1) {
                        currentScript = defaultScript;
                        runScript(scriptCode, scriptLabels[2 * currentScript]);
                        sceneLoaded = true;
                        scriptElapsed = 0;
                        usedItem = -1;
                        reopenCardList = true;
                    }
                }
                break;
            case 1:
                if (closeUpState == 0 && !sceneLoaded) {
                    // close button in the zoomed image's bottom-right corner
                    int closeX = closeUpX + getSpriteWidth(closeUpImage) - 20;
                    int closeY = closeUpY + getSpriteHeight(closeUpImage) - 29;
                    if (selectPending && isPointInRect(gameCursorX, gameCursorY, closeX, closeY, 20, 29)) {
                        closeUpState = -1;
                        resetHints();
                        break;
                    }
                    if (selectPending) {
                        nothingHit = 1;
                        int obj = 0;
                        int count = entryCount;
                        for (int index = 0; index < count; index++) {
                            int x = entryTable[obj + 1] + closeUpX;
                            int y = entryTable[obj + 2] + closeUpY;
                            int w = entryTable[obj + 3] & 0xffff;
                            int h = entryTable[obj + 4] & 0xffff;
                            int parent = getEntryParent(obj);
                            // Only objects parented to the zoomed object take hits here. So do
                            // objects whose parent passes isTypeAt and whose parent's slot 16
                            // names the zoomed object. The latter also add their parent's offset.
                            if (closeUpEntry == parent || parent != -1 && isTypeAt(parent, 2, false, true) && entryTable[parent + 16] == closeUpEntry) {
                                if (closeUpEntry != parent) {
                                    x = entryTable[parent + 1] + entryTable[obj + 1] + closeUpX;
                                    y = entryTable[parent + 2] + entryTable[obj + 2] + closeUpY;
                                    w = entryTable[obj + 3] & 0xffff;
                                    h = entryTable[obj + 4] & 0xffff;
                                }
                                int left = widenedLeft(x, w);
                                int width = minimumWidth(w);
                                int top = widenedTop(y, h);
                                int height = minimumHeight(h);
                                if (isPointInRect(gameCursorX, gameCursorY, left, top, width, height)) {
                                    switch (entryTable[obj]) {
                                        case 0:
                                            if (entryTable[obj + 13] != 1) {
                                                if (activateEntry(obj)) {
                                                    if (entryTable[obj + 13] == 0) {
                                                        entryTable[obj + 13] = 1;
                                                    }
                                                } else if (entryTable[obj + 6] != -1 && entryTable[obj + 7] == -1 && entryTable[obj + 13] == 0 && usedItem == -1) {
                                                    entryTable[obj + 13] = 1;
                                                }
                                                index = entryCount;
                                                nothingHit = 0;
                                            }
                                            break;
                                        case 1:
                                            if (entryTable[obj + 12] != -1) {
                                                if (index + 1 < count) {
                                                    int next;
                                                    int nextParent = getEntryParent(next = nextEntryOffset(obj));
                                                    if (entryTable[next] == 1 && entryTable[next + 12] != -1 && nextParent == parent) {
                                                        int nextX = entryTable[next + 1] + closeUpX;
                                                        int nextY = entryTable[next + 2] + closeUpY;
                                                        int nextW = entryTable[next + 3] & 0xffff;
                                                        int nextH = entryTable[next + 4] & 0xffff;
                                                        if (closeUpEntry != nextParent) {
                                                            nextX = entryTable[nextParent + 1] + entryTable[next + 1] + closeUpX;
                                                            nextY = entryTable[nextParent + 2] + entryTable[next + 2] + closeUpY;
                                                        }
                                                        int nextLeft = widenedLeft(nextX, nextW);
                                                        int nextWidth = minimumWidth(nextW);
                                                        int nextTop = widenedTop(nextY, nextH);
                                                        int nextHeight = minimumHeight(nextH);
                                                        if (isPointInRect(gameCursorX, gameCursorY, nextLeft, nextTop, nextWidth, nextHeight)) {
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (activateEntry(obj)) {
                                                    entryTable[obj + 12] = -1;
                                                } else if (entryTable[obj + 6] != -1 && entryTable[obj + 7] == -1 && entryTable[obj + 11] == -1 && usedItem == -1) {
                                                    entryTable[obj + 12] = -1;
                                                }
                                                index = entryCount;
                                                nothingHit = 0;
                                            }
                                            break;
                                        case 2:
                                            // Unlike scene view, slot 16 is not checked here,
                                            // because slot 16 is what links objects to the zoomed
                                            // one.
                                            if (entryTable[obj + 17] == 0) {
                                                int toggles = (entryTable[obj + 15] & 1) == 1 ? 1 : 0;
                                                int deferred = (entryTable[obj + 15] >> 1 & 1) != 0 ? 1 : 0;
                                                if (toggles == 0) {
                                                    if (entryTable[obj + 14] == 0 && activateEntry(obj)) {
                                                        if (deferred != 0) {
                                                            pendingSwitchSlot = obj + 14;
                                                            pendingSwitchValue = 1;
                                                        } else {
                                                            entryTable[obj + 14] = 1;
                                                        }
                                                    }
                                                } else if (activateEntry(obj)) {
                                                    if (entryTable[obj + 14] == 1) {
                                                        if (deferred != 0) {
                                                            pendingSwitchSlot = obj + 14;
                                                            pendingSwitchValue = 0;
                                                        } else {
                                                            entryTable[obj + 14] = 0;
                                                        }
                                                    } else if (deferred != 0) {
                                                        pendingSwitchSlot = obj + 14;
                                                        pendingSwitchValue = 1;
                                                    } else {
                                                        entryTable[obj + 14] = 1;
                                                    }
                                                }
                                                index = entryCount;
                                                nothingHit = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            obj = nextEntryOffset(obj);
                        }
                        int zoomLeft = closeUpX;
                        int zoomTop = closeUpY;
                        int zoomWidth = getSpriteWidth(closeUpImage);
                        int zoomHeight = getSpriteHeight(closeUpImage);
                        // a selection outside the zoomed image closes it
                        if (!isPointInRect(gameCursorX, gameCursorY, zoomLeft, zoomTop, zoomWidth, zoomHeight)) {
                            closeUpState = -1;
                            resetHints();
                        }
                        if (nothingHit == 0) {
                            missCount = 0;
                            break;
                        }
                        if (usedItem != -1 && defaultScript != -1) {
                            currentScript = defaultScript;
                            runScript(scriptCode, scriptLabels[2 * currentScript]);
                            sceneLoaded = true;
                            scriptElapsed = 0;
                            usedItem = -1;
                            reopenCardList = true;
                        }
                    }
                    break;
                }
                // Zoom opening and closing wait while a script runs, unless the scene is already
                // idle.
                if (sceneLoaded && !sceneIdle) {
                    break;
                }
                // A positive state finishes opening by snapping the image to its centered
                // position.
                if (closeUpState > 0) {
                    closeUpState = 0;
                    closeUpX = 120 - (getSpriteWidth(closeUpImage) >> 1);
                    closeUpY = 149 - (getSpriteHeight(closeUpImage) + bottomBarHeight >> 1);
                    break;
                }
                if (closeUpState < 0) {
                    setViewMode(0);
                    clearSprite(31);
                }
                break;
            default:
                break;
        }
        if (nothingHit != 0) {
            recordMiss();
        }
        // Cleared when pendingEnable is applied this frame, so the check applied just after it
        // passes notify as false.
        boolean notify = true;
        // Deferred actions wait until no script runs and then apply in this order: switch, enable,
        // check, gain, disable, notice, hint screen, scene change.
        if (!sceneLoaded && pendingSwitchSlot != -1) {
            entryTable[pendingSwitchSlot] = pendingSwitchValue;
            pendingSwitchSlot = -1;
            pendingSwitchValue = -1;
        }
        if (!sceneLoaded && pendingEnable != -1) {
            changeInventory(pendingEnable, 1);
            notify = false;
            pendingEnable = -1;
        }
        if (!sceneLoaded && pendingGoal != -1) {
            clearTriggerTarget(pendingGoal);
            if (hasRecordFlag(pendingGoal, 0)) {
                completeGoal(pendingGoal, 1, notify);
            }
            pendingGoal = -1;
            hintIdleTime = 0;
        }
        if (!sceneLoaded && pendingTask != -1) {
            setTaskFlag(pendingTask, 1);
            pendingTask = -1;
            hintIdleTime = 0;
        }
        if (!sceneLoaded && pendingDisable != -1) {
            changeInventory(pendingDisable, 0);
            pendingDisable = -1;
        }
        if (!sceneLoaded && pendingNotice != -1) {
            pendingNotice = -1;
        }
        if (!sceneLoaded && reopenCardList) {
            openCardList();
            focusedSlot = findAvailableTab(0, true);
            slotFocused = true;
            reopenCardList = false;
        }
        // A scene change ends the frame early. Idle detection is skipped, and select is not reset
        // this frame.
        if (!sceneLoaded && !choiceActive && pendingSceneChange != -1) {
            int scene = pendingSceneChange;
            pendingSceneChange = -1;
            queueSceneChange(scene);
            return true;
        }
        // sceneIdle is set only here; a scene load clears it.
        if (!sceneLoaded && countGoals(0) == 0 && countTasks(2) == 0 && countTasks(0) == 0) {
            sceneIdle = true;
        }
        // The hint target lives only while a press timer runs, which lets the delayed select use
        // the hint position.
        if (pressTimer == -1) {
            usedItem = -1;
        }
        selectPending = false;
        // The return is false only when the scene is idle with no idle script left. After a hint
        // screen the idle script is kept but not started. Starting it in zoom view also closes the
        // zoom.
        if (!sceneLoaded && !choiceActive && sceneIdle) {
            if (idleScript == -1) {
                return false;
            }
            if (!slotFocused) {
                currentScript = idleScript;
                beginDialog(scriptCode, scriptLabels[2 * currentScript], -1, false, portraitResetPending, true);
                idleScript = -1;
                sceneLoaded = true;
                scriptElapsed = 0;
                if (viewMode == 1) {
                    closeUpState = -1;
                    resetHints();
                }
            }
        }
        return true;
    }

    /** Ids at or below -4096 name generated images; -1 draws nothing. */
    private static void drawImageById(int id, int x, int y) {
        // Generated images count down from -4096, so -4096 draws generated image 0 and -4100 draws
        // image 4.
        if (id <= -4096) {
            drawShape(-4096 - id, x, y);
            return;
        }
        if (id != -1) {
            drawSprite(id, x, y, 20, 0);
        }
    }

   /**
    * Parses one scene block from start and returns the index just past its end marker, so the
    * result can be passed back in to read the next block. The end marker must occur after start,
    * because the scan begins at start + 1 and runs off the array otherwise.
    */
   private static int parseScript(int[] script, int start) {
      int end = start;
      do {
         end++;
      } while(script[end] != -16777195);

      for(int pos = start; pos < end; pos++) {
         switch(script[pos]) {
         case -16777196: {
            pos++;
            queuedScript = script[pos];
            idleScript = script[pos + 1];
            defaultScript = script[pos + 2];
            fallbackIndex = script[pos + 3];
            repeatScript = script[pos + 4];
            inputDelay = script[pos + 5];
            currentScript = -1;
            scriptLabelCount = 0;
            int codeStart = 0;
            int codeEnd = 0;

            // The code span runs from just after one marker to just before another; label markers
            // are counted only up to whichever stop marker comes first.
            for(int i = start; i < end; i++) {
               if(script[i] == -16777210) {
                  codeStart = i + 1;
               }

               if(script[i] == -16777212) {
                  scriptLabelCount++;
               }

               if(script[i] == -16777209) {
                  codeEnd = i - 1;
                  break;
               }

               if(script[i] == -16777189) {
                  break;
               }
            }

            // The length includes both ends: codeStart 10 and codeEnd 14 give 5 values.
            scriptCode = new int[codeEnd - codeStart + 1];
            System.arraycopy(script, codeStart, scriptCode, 0, codeEnd - codeStart + 1);
            scriptLabels = new int[2 * scriptLabelCount];
            int labelPos = 0;

            // Each label gets a pair: its index within scriptCode, then a zero.
            for(int i = 0; i < codeEnd - codeStart; i++) {
               if(scriptCode[i] == -16777212) {
                  scriptLabels[labelPos] = i;
                  scriptLabels[labelPos + 1] = 0;
                  labelPos += 2;
               }
            }

            // A region block is a count followed by four values per region; the scan stops at the
            // first entry marker.
            for(int i = start; i < end; i++) {
               if(script[i] == -16777184) {
                  i++;
                  combinationCount = script[i];
                  i++;
                  combinations = new int[4 * combinationCount];

                  for(int region = 0; region < 4 * combinationCount; region += 4) {
                     System.arraycopy(script, i, combinations, region, 4);
                     i += 4;
                  }
               }

               if(script[i] == -16777194) {
                  break;
               }
            }

            entryCount = 0;
            linkCount = 0;
            hookCount = 0;
            moveCount = 0;
            pathCount = 0;
            int entrySize = 0;

            // This pass only counts, so each table can be sized before the next pass fills it.
            // Types 0 and 3 take 15 slots, type 1 takes 14 and type 2 takes 18: the copied fields
            // plus a parent slot, and for type 2 one extra slot cleared to zero.
            for(int i = start; i < end; i++) {
               if(script[i] == -16777194) {
                  entryCount++;
                  i++;
                  switch(script[i]) {
                  case 0:
                     entrySize += 15;
                     break;
                  case 1:
                     entrySize += 14;
                     break;
                  case 2:
                     entrySize += 18;
                     break;
                  case 3:
                     entrySize += 15;
                     break;
                  default:
                     break;
                  }
               } else if(script[i] == -16777182) {
                  linkCount++;
               } else if(script[i] == -16777181) {
                  hookCount++;
               } else if(script[i] == -16777178) {
                  moveCount++;
               } else if(script[i] == -16777177) {
                  pathCount++;
               }

               if(script[i] == -16777195 || script[i] == -16777186) {
                  break;
               }
            }

            // A table is reallocated only when the scene has records of that kind; otherwise the
            // previous scene's array is kept.
            if(linkCount > 0) {
               linkRecords = new int[2 * linkCount];
            }

            if(hookCount > 0) {
               hooks = new int[2 * hookCount];
            }

            if(moveCount > 0) {
               moveRecords = new int[3 * moveCount];
            }

            if(pathCount > 0) {
               pathRecords = new int[5 * pathCount];
            }

            entryTable = new int[entrySize * entryCount];
            int offset = 0;
            int depth = 0;
            // offsets of the enclosing entries, one per nesting level
            int[] parents = new int[]{-1, -1, -1};
            linkCount = 0;
            hookCount = 0;
            moveCount = 0;
            pathCount = 0;

            // This pass starts at pos, the first header value, rather than at start.
            for(int i = pos; i < end; i++) {
               if(script[i] == -16777194) {
                  i++;
                  entryTable[offset] = script[i];
                  // The copy starts at the type value, so slot 0 holds the type and the record
                  // fields follow in script order.
                  switch(script[i]) {
                  case 0:
                     System.arraycopy(script, i, entryTable, offset, 14);
                     // Top-level entries get -1 as their parent.
                     entryTable[offset + 14] = depth > 0 ? parents[depth - 1] : -1;
                     break;
                  case 1:
                     System.arraycopy(script, i, entryTable, offset, 13);
                     entryTable[offset + 13] = depth > 0 ? parents[depth - 1] : -1;
                     break;
                  case 2:
                     System.arraycopy(script, i, entryTable, offset, 16);
                     entryTable[offset + 16] = depth > 0 ? parents[depth - 1] : -1;
                     entryTable[offset + 17] = 0;
                     break;
                  case 3:
                     System.arraycopy(script, i, entryTable, offset, 14);
                     entryTable[offset + 14] = depth > 0 ? parents[depth - 1] : -1;
                     break;
                  default:
                     break;
                  }

                  // Entries and records at the next depth read this slot as their owner.
                  parents[depth] = offset;
                  int image;
                  // A width or height of -1 is filled in from the image. Image values at or below
                  // -4096 name frame -4096 - image, so -4100 gives frame 4; other values go to the
                  // sprite lookups.
                  if((image = entryTable[offset + 12]) != -1 && entryTable[offset + 3] == -1) {
                     if(image <= -4096) {
                        entryTable[offset + 3] = shapeWidth(-4096 - image);
                     } else {
                        entryTable[offset + 3] = getSpriteWidth(image);
                     }
                  }

                  if(image != -1 && entryTable[offset + 4] == -1) {
                     if(image <= -4096) {
                        entryTable[offset + 4] = shapeHeight(-4096 - image);
                     } else {
                        entryTable[offset + 4] = getSpriteHeight(image);
                     }
                  }

                  depth++;
                  // Together with the loop increment this skips the first 13 values of the record;
                  // values after those are still tested against the markers.
                  i += 12;
                  // Record length depends on the type, so the next record's offset comes from
                  // nextEntryOffset.
                  offset = nextEntryOffset(offset);
               } else if(script[i] == -16777182) {
                  // Link and action records hold the owning entry's offset followed by one value.
                  // The owner is the innermost open entry, so these markers must appear inside an
                  // entry.
                  linkRecords[(linkCount << 1) + 1] = script[i + 1];
                  linkRecords[linkCount << 1] = parents[depth - 1];
                  linkCount++;
               } else if(script[i] == -16777181) {
                  hooks[(hookCount << 1) + 1] = script[i + 1];
                  hooks[hookCount << 1] = parents[depth - 1];
                  hookCount++;
               } else if(script[i] == -16777178) {
                  // Move records hold the owner and two values; path records hold the owner and
                  // four.
                  moveRecords[moveCount * 3 + 1] = script[i + 1];
                  moveRecords[moveCount * 3 + 2] = script[i + 2];
                  moveRecords[moveCount * 3] = parents[depth - 1];
                  moveCount++;
               } else if(script[i] == -16777177) {
                  pathRecords[pathCount * 5 + 1] = script[i + 1];
                  pathRecords[pathCount * 5 + 2] = script[i + 2];
                  pathRecords[pathCount * 5 + 3] = script[i + 3];
                  pathRecords[pathCount * 5 + 4] = script[i + 4];
                  pathRecords[pathCount * 5] = parents[depth - 1];
                  pathCount++;
               } else if(script[i] == -16777193) {
                  // The closing marker clears the slot of the entry being closed and drops one
                  // level, never going below zero.
                  if(depth > 0) {
                     parents[depth - 1] = -1;
                  }

                  if(--depth < 0) {
                     depth = 0;
                  }
               }
            }

            hasEndScript = false;
            endScriptDue = false;
            endScriptRunning = false;
            hasTopLabel = false;
            int introStart = 0;
            int introEnd = 0;

            // The intro marker is followed by a delay, then the intro body up to the intro end
            // marker.
            for(int i = start; i < end; i++) {
               if(script[i] == -16777175) {
                  i++;
                  hasEndScript = true;
                  endScriptTrigger = script[i];
                  introStart = i + 1;
               }

               if(script[i] == -16777174) {
                  introEnd = i;
                  break;
               }
            }

            if(hasEndScript) {
               endScriptCode = new int[introEnd - introStart + 1];
               System.arraycopy(script, introStart, endScriptCode, 0, introEnd - introStart);
            }
            break;
         }
         default:
            break;
         }
      }

      // Everything below resets per-scene input and view state, even when the block held no scene
      // header.
      setViewMode(0);
      selectPending = false;
      // The cursor starts at the centre of the 240 by 298 view, which is 120 and 149.
      gameCursorX = 120;
      gameCursorY = 149;
      cursorShown = false;
      isLoaded = false;
      sceneIdle = false;
      pendingEnable = -1;
      pendingDisable = -1;
      pendingGoal = -1;
      pendingTask = -1;
      pendingSceneChange = -1;
      pendingNotice = -1;
      unusedSaveValue = -1;
      sceneLoaded = false;
      isCompact = false;
      missCount = 0;
      portraitResetPending = true;
      pendingSwitchSlot = -1;
      pendingSwitchValue = -1;
      reopenCardList = false;
      lockTimer = 298;
      initDragArea(3, 0, 0, 240, 298 - bottomBarHeight, true);
      pressTimer = -1;
      particles = new int[600];
      resetHints();
      prepareObjects();
      // The tables are built once and kept for later scenes.
      if(sineTable == null) {
         sineTable = new int[360];
         cosTable = new int[360];
         // cos(n+1) = 2cos(1)cos(n) - cos(n-1) in 2.30 fixed point, stored as 16.16
         long previous = 1073741824L;
         // The start values are cos 0 = 2^30 and cos 1 degree scaled by 2^30. Shifting right by 14
         // turns 2^30 into 65536, which is 1.0 in 16.16.
         long cosCurrent = 1073578287L;
         cosTable[0] = (int)(previous >> 14);
         cosTable[1] = (int)(cosCurrent >> 14);

         // Only 0 to 89 degrees come from the recurrence; the other quadrants are mirrored, so
         // rounding error does not build up past 89 steps.
         for(int angle = 2; angle < 90; angle++) {
            long next = (cosCurrent * 2147156574L >> 30) - previous;
            cosTable[angle] = (int)(next >> 14);
            previous = cosCurrent;
            cosCurrent = next;
         }

         // The values at 90 and 180 degrees are set exactly instead of being taken from the
         // recurrence.
         cosTable[90] = 0;

         for(int angle = 89; angle > 0; angle--) {
            cosTable[angle + 90] = -cosTable[90 - angle];
         }

         cosTable[180] = -65536;

         // cos(180 + a) equals cos(180 - a).
         for(int angle = 179; angle > 0; angle--) {
            cosTable[angle + 180] = cosTable[180 - angle];
         }

         // sin(a) = cos(a - 90), computed as (a + 270) mod 360 to stay in range; sin 90 reads
         // cosTable[0] = 65536.
         for(int angle = 359; angle >= 0; angle--) {
            sineTable[angle] = cosTable[(angle + 270) % 360];
         }
      }

      return end + 1;
   }

   /**
    * Returns whether the cursor lies on an entry carrying the given trigger. For types 0, 1 and 3,
    * the first entry whose box holds the cursor decides the result; a type 2 entry that fails its
    * test lets the scan go on.
    */
   private static boolean hitsTrigger(int trigger) {
      if(sceneLoaded) {
         return false;
      }
      switch(viewMode) {
      case 0: {
         int offset = 0;
         int count = entryCount;
         for(int n = 0; n < count; n++) {
            if(hasTrigger(trigger, offset)) {
               // In mode 0, entries are placed relative to the scene offset. A child is shifted by
               // its parent's position only when isTypeAt(parent, 2, true, false) holds.
               int x = entryTable[offset + 1] + scrollOffsetX;
               int y = entryTable[offset + 2] + scrollOffsetY;
               // Only the low 16 bits of width and height are used.
               int width = entryTable[offset + 3] & 0xffff;
               int height = entryTable[offset + 4] & 0xffff;
               int parent;
               if((parent = getEntryParent(offset)) != -1 && isTypeAt(parent, 2, true, false)) {
                  x += entryTable[parent + 1];
                  y += entryTable[parent + 2];
               }

               int screenX = widenedLeft(x, width);
               int screenWidth = minimumWidth(width);
               int screenY = widenedTop(y, height);
               int screenHeight = minimumHeight(height);
               if(isPointInRect(gameCursorX, gameCursorY, screenX, screenY, screenWidth, screenHeight)) {
                  switch(entryTable[offset]) {
                  case 0:
                     if(entryTable[offset + 13] != 1 && (parent == -1 || isTypeAt(parent, 2, true, true))) {
                        return true;
                     }

                     return false;
                  case 1:
                     if(entryTable[offset + 12] != -1 && (parent == -1 || isTypeAt(parent, 2, true, true))) {
                        return true;
                     }

                     return false;
                  case 2:
                     // A type 2 entry counts only with -1 in slot 16 and 0 in slot 17; if bit 0 of
                     // slot 15 is clear, slot 14 must also be 0.
                     if(entryTable[offset + 16] == -1 && entryTable[offset + 17] == 0) {
                        boolean flagged = (entryTable[offset + 15] & 1) == 1;
                        if(!flagged && entryTable[offset + 14] != 0) {
                           return false;
                        }

                        return true;
                     }
                     break;
                  case 3:
                     if(parent != -1 && !isTypeAt(parent, 2, true, true)) {
                        return false;
                     }

                     return true;
                  default:
                     break;
                  }
               }
            }

            offset = nextEntryOffset(offset);
         }
         break;
      }
      case 1:
         // Mode 1 tests only while closeUpState is 0, and only entries that sit directly in
         // closeUpEntry or in a child whose slot 16 equals closeUpEntry.
         if(closeUpState == 0) {
            int offset = 0;
            int count = entryCount;
            for(int n = 0; n < count; n++) {
               if(hasTrigger(trigger, offset)) {
                  int x = entryTable[offset + 1] + closeUpX;
                  int y = entryTable[offset + 2] + closeUpY;
                  int width = entryTable[offset + 3] & 0xffff;
                  int height = entryTable[offset + 4] & 0xffff;
                  int parent = getEntryParent(offset);
                  // This parses as closeUpEntry == parent || (parent != -1 && ...), so the
                  // parent offset below is added only for children, where parent is never -1.
                  if(closeUpEntry == parent || parent != -1 && isTypeAt(parent, 2, false, true) && entryTable[parent + 16] == closeUpEntry) {
                     if(closeUpEntry != parent) {
                        x += entryTable[parent + 1];
                        y += entryTable[parent + 2];
                     }

                     int screenX = widenedLeft(x, width);
                     int screenWidth = minimumWidth(width);
                     int screenY = widenedTop(y, height);
                     int screenHeight = minimumHeight(height);
                     if(isPointInRect(gameCursorX, gameCursorY, screenX, screenY, screenWidth, screenHeight)) {
                        switch(entryTable[offset]) {
                        case 0:
                           if(entryTable[offset + 13] != 1) {
                              return true;
                           }

                           return false;
                        case 1:
                           if(entryTable[offset + 12] != -1) {
                              return true;
                           }

                           return false;
                        case 2:
                           if(entryTable[offset + 17] == 0) {
                              boolean flagged = (entryTable[offset + 15] & 1) == 1;
                              if(!flagged && entryTable[offset + 14] != 0) {
                                 return false;
                              }

                              return true;
                           }
                           break;
                        default:
                           break;
                        }
                     }
                  }
               }

               offset = nextEntryOffset(offset);
            }
         }
         break;
      default:
         break;
      }
      return false;
   }

   private static boolean hasTrigger(int trigger, int offset) {
      // A trigger slot of -1 means none, so a trigger of -1 never matches.
      if(entryTable[offset + 11] != -1 && trigger == entryTable[offset + 11]) {
         return true;
      }
      return false;
   }

   /**
    * Sizes and centres the menu window for the current tab; both lists are laid out either way.
    */
   private static void layoutMenu() {
      listPanelWidth = 195;
      int secondWidth = 195;
      int firstWidth = listPanelWidth;
      // The margin is one space width plus 48 pixels of fixed padding.
      int margin = measureText(1024, " ") + 17 + 14 + 17;
      // widen each list until all its lines fit or the width limit is reached
      do {
         rebuildTaskLabels(secondWidth - margin);
      } while((secondWidth += measureText(1024, " ")) <= 233 && taskLabels.length > countTasks(0) + countTasks(1));

      // The loop condition adds one more step before exiting, so subtracting it gives the width of
      // the last layout. With a space width of 4 starting at 195, a fit on the first try leaves
      // 199, and this restores 195.
      int finalSecondWidth = secondWidth - measureText(1024, " ");
      do {
         rebuildGoalLabels(firstWidth - margin);
      } while((firstWidth += measureText(1024, " ")) <= 233 && goalLabels.length > countGoals(0) + countGoals(1));

      int finalFirstWidth = firstWidth - measureText(1024, " ");
      listPanelWidth = subState == 1 ? finalFirstWidth : finalSecondWidth;
      int headerHeight = lineHeight(1024);
      int rowHeight = getFontHeight(1024);
      int rowPadding;
      // Rows are at least 17 pixels high; a taller font gets no padding.
      if((rowPadding = 17 - getFontHeight(1024)) < 0) {
         rowPadding = 0;
      }

      int contentHeight;
      // The height is the header plus 9, then row height, padding and 9 for each line. Below 149
      // it is raised to 149; above that it is capped to leave 18 pixels above the bottom bar.
      if((contentHeight = headerHeight + 9 + (rowHeight + rowPadding + 9) * (subState == 1 ? goalLabels.length : taskLabels.length)) > 149) {
         listPanelHeight = contentHeight;
         int maxHeight = 298 - bottomBarHeight - 18;
         if(listPanelHeight > maxHeight) {
            listPanelHeight = maxHeight;
         }
      } else {
         listPanelHeight = 149;
      }

      // Shift binds looser than minus, so these are (240 - listPanelWidth) / 2 and (298 -
      // bottomBarHeight - listPanelHeight) / 2, then moved by half the header height. Width 195 and
      // header 20 give x = 22 - 10 = 12.
      initDragArea(1, (240 - listPanelWidth >> 1) - (headerHeight >> 1), (298 - bottomBarHeight - listPanelHeight >> 1) + (headerHeight >> 1), listPanelWidth, listPanelHeight, true);
   }

   /**
    * Finds the first available tab starting at tab, stepping 0, 1, 2 forward or 0, 2, 1 backward.
    * Returns -1 for an unknown tab or when no tab is available.
    */
   private static int findAvailableTab(int tab, boolean forward) {
      while(true) {
         int firstCount = countGoals(1) + countGoals(0);
         int secondCount = countTasks(0) + countTasks(1);
         // This test is exactly "no tab is available", which keeps the loop below from cycling
         // forever.
         if(firstCount == 0 && secondCount == 0 && (!cardListEnabled || sceneLoaded) && subState != 0) {
            return -1;
         }

         switch(tab) {
         case 0:
            // Tab 0 is available when resuming is allowed and input is not blocked, or when
            // subState is already 0.
            if(cardListEnabled && !sceneLoaded || subState == 0) {
               return 0;
            }

            tab = forward ? 1 : 2;
            continue;
         case 1:
            if(firstCount > 0) {
               return 1;
            }

            tab = forward ? 2 : 0;
            continue;
         case 2:
            if(secondCount > 0) {
               return 2;
            }

            tab = forward ? 0 : 1;
            continue;
         default:
            return -1;
         }
      }
   }

    // Hit-test ids: 0..8 are the panel controls, 9..499 are list items (item index + 9).
    private static boolean updateCardPanel() {
        // The timer runs only while the info panel (rect 6) is not focused, and stops once it
        // passes 1650 ms. The first frame past that ends the card animation and, in game state 2,
        // closes the open panel.
        if (focusedSlot != 6 && blinkTime <= 1650) {
            blinkTime += frameDelta;
            if (isAnimating && blinkTime > 1650) {
                isAnimating = false;
                animTarget = -1;
                if (sceneType == 2) {
                    enterIdle(true);
                }
            }
        }
        // While isBusy(), touch and key input is skipped for the frame, but the screen stays marked
        // as animating and the choice as active.
        if (isBusy()) {
            touchConsumed = true;
            choiceActive = true;
            return true;
        }
        // Set only when a release selects a rect. It sends a plain tap down the select/deselect
        // path in the default case instead of starting a drag.
        int tapped = 0;
        int previousFocus = focusedSlot;
        if (subState == 0) {
            updateDragState(0);
        }
        if (subState == 1 || subState == 2) {
            updateDragState(1);
        }
        // Reads as (subState 0 with a list item focused) or the info panel focused, because &&
        // binds tighter than ||.
        if (subState == 0 && focusedSlot >= 9 || focusedSlot == 6) {
            updateDragState(2);
        }
        if (isTapOrForced(true) && !touchConsumed) {
            if (selectedItem == -1) {
                int rect;
                // A tap counts only if press and release land on the same rect. A release anywhere
                // else clears focus.
                if ((rect = findHitArea(lastTouchX, lastTouchY)) == findHitArea(pressX, pressY)) {
                    // List items (9..498) are accepted whatever isTapOrForced(false) returns. Panel
                    // controls 0..8 need it to be true.
                    if (isTapOrForced(false) && rect >= 0 && rect < 9 || 9 <= rect && rect < 499) {
                        tapped = 1;
                        actionPending = true;
                        focusedSlot = rect;
                        slotFocused = true;
                    } else {
                        focusedSlot = -1;
                        slotFocused = false;
                    }
                } else {
                    focusedSlot = -1;
                    slotFocused = false;
                }
            } else {
                // During a drag a release only raises the action, so the drop is handled in the
                // default case below.
                actionPending = true;
            }
            keyCursorActive = false;
            dragTimer = -1;
        } else if (isKeyDown(251) && !touchConsumed && !touchWasDown) {
            int rect = findHitArea(touchX, touchY);
            // Only a touch on a list item with nothing dragged starts the pick-up timer. A touch
            // outside every rect clears focus.
            if (selectedItem == -1 && 9 <= rect && rect <= 499) {
                dragDx = 0;
                dragDy = 0;
                dragTimer = 0;
            } else if (rect < 0 || 499 < rect) {
                focusedSlot = -1;
                slotFocused = false;
            }
            keyCursorActive = false;
        } else if (isKeyDown(251)) {
            if (dragTimer >= 0 && dragTimer <= 175) {
                // A long still press or a quick vertical swipe picks up the touched item.
                if ((dragTimer += frameDelta) >= 175 && -3 <= dragDx && dragDx <= 3 || dragTimer < 175 && (dragDy <= -3 || 3 <= dragDy)) {
                    // Resetting to -1 makes the pick-up fire at most once per touch. After 175 ms
                    // with too much sideways drift, the timer is dropped.
                    dragTimer = -1;
                    int rect = findHitArea(touchX, touchY);
                    if (selectedItem == -1 && 9 <= rect && rect <= 499) {
                        actionPending = true;
                        focusedSlot = rect;
                        slotFocused = true;
                    }
                } else if (dragTimer > 175) {
                    dragTimer = -1;
                }
            }
            if (selectedItem != -1 || actionPending) {
                // The dragged cursor is drawn 35 px left of the finger. The arrow hit-test below
                // adds those 35 px back.
                gameCursorX = touchX - 35;
                gameCursorY = touchY;
            }
            keyCursorActive = false;
        } else {
            dragTimer = -1;
        }
        if (previousFocus != focusedSlot) {
            keyNavigation = false;
            // Focus may leave the info panel only for controls 0, 3, 7 or 8. Any other target is
            // reverted and its action cancelled. A tap on 3 keeps focus on 6, so the pending
            // action closes the panel rather than the mode.
            if (previousFocus == 6) {
                if (focusedSlot != 0 && focusedSlot != 3 && focusedSlot != 7 && focusedSlot != 8) {
                    actionPending = false;
                    focusedSlot = previousFocus;
                    slotFocused = true;
                } else if (focusedSlot == 3) {
                    focusedSlot = previousFocus;
                    slotFocused = true;
                }
            }
            // Moving from a list item to a control outside 0, 3, 7 and 8 snaps focus back to the
            // item, with the action still pending.
            if (previousFocus >= 9 && focusedSlot < 9 && focusedSlot != 0 && focusedSlot != 3 && focusedSlot != 7 && focusedSlot != 8) {
                focusedSlot = previousFocus;
                slotFocused = true;
            }
            if (previousFocus != focusedSlot && selectedItem == -1) {
                // With nothing dragged, focusing an item shows its info face down. Leaving the
                // item or the panel for a control clears the info rect.
                if (focusedSlot >= 9) {
                    showCardInfo(inventoryValue(focusedSlot - 9, 0), false);
                } else if (previousFocus == 6 || previousFocus >= 9) {
                    markInfoDirty();
                }
            }
        }
        if (selectedItem != -1) {
            markInfoDirty();
        }
        if (selectedItem != -1 && keyNavigation) {
            // Cursor speed grows with how long the key has been held.
            int step = (240 * frameDelta + (keyHoldTime << 6 > 25600 ? 25600 : keyHoldTime << 6)) >> 12;
            if (step < 1) {
                step = 1;
            }
            if (isKeyDown(131084)) {
                keyCursorActive = true;
                // The cursor is kept within 0..240 by 0..294. In game state 2 with viewMode at 0,
                // pushing past an edge scrolls the view the other way instead.
                if ((gameCursorX -= step) < 0) {
                    gameCursorX = 0;
                    if (sceneType == 2 && viewMode == 0) {
                        scrollOffsetX += step;
                    }
                }
            } else if (isKeyDown(131086)) {
                keyCursorActive = true;
                if ((gameCursorX += step) > 240) {
                    gameCursorX = 240;
                    if (sceneType == 2 && viewMode == 0) {
                        scrollOffsetX -= step;
                    }
                }
            }
            if (isKeyDown(131080)) {
                keyCursorActive = true;
                if ((gameCursorY -= step) < 0) {
                    gameCursorY = 0;
                    if (sceneType == 2 && viewMode == 0) {
                        scrollOffsetY += step;
                    }
                }
            } else if (isKeyDown(131082)) {
                keyCursorActive = true;
                if ((gameCursorY += step) > 294) {
                    gameCursorY = 294;
                    if (sceneType == 2 && viewMode == 0) {
                        scrollOffsetY -= step;
                    }
                }
            }
            // The scroll is re-clamped only when one of the four direction keys actually moved it.
            if ((isKeyDown(131084) || isKeyDown(131086) || isKeyDown(131080) || isKeyDown(131082)) && sceneType == 2 && viewMode == 0) {
                clampScroll(false);
            }
        }
        // Example: frameDelta 50 gives 12000 >> 11 = 5 px per frame, never less than 1.
        int scrollStep = 240 * frameDelta >> 11;
        if (scrollStep < 1) {
            scrollStep = 1;
        }
        if (subState == 0) {
            if (selectedItem != -1 && !keyNavigation) {
                int rect;
                // Holding a drag over arrow rect 7 or 8 scrolls the card list continuously.
                if ((rect = findHitArea(gameCursorX + 35, gameCursorY)) == 7) {
                    barScroll -= scrollStep;
                } else if (rect == 8) {
                    barScroll += scrollStep;
                }
            }
            int oldOffset = barScroll;
            // The offset stays within 0..(content width - view width). Both widths are measured by
            // paintCardList.
            barScroll = clampWithInertia(0, barScroll, 0, barContentWidth - barViewWidth, false, false);
            if (barViewWidth < barContentWidth) {
                dragDx += barScroll - oldOffset;
            }
            int inertia = clampWithInertia(0, 0, -7, 7, true, true);
            dragDy += inertia;
        }
        if (subState == 1 || subState == 2) {
            if (!keyHandled) {
                if (isKeyDown(131072)) {
                    scrollStart -= scrollStep;
                    keyHandled = true;
                } else if (isKeyDown(131074)) {
                    scrollStart += scrollStep;
                    keyHandled = true;
                }
            }
            // Keeps scrollStart within the range that clampToRange derives from listViewSize and
            // listTotalSize.
            scrollStart = clampToRange(1, scrollStart, listViewSize, listTotalSize, true);
            // In key navigation an open mode with nothing focused focuses its own button, so the
            // keys always have a target.
            if (focusedSlot == -1 && keyNavigation) {
                if (subState == 1) {
                    focusedSlot = 1;
                } else {
                    focusedSlot = 2;
                }
                slotFocused = true;
            }
        }
        // Info text scrolls only once scrollEnabled is 1, and stays within 0..scrollRange.
        // showCardInfo sets scrollEnabled back to 0.
        if ((subState == 0 && focusedSlot >= 9 || focusedSlot == 6) && scrollEnabled == 1) {
            if (!keyHandled) {
                if (isKeyDown(131072)) {
                    scrollPixel -= scrollStep;
                    keyHandled = true;
                } else if (isKeyDown(131074)) {
                    scrollPixel += scrollStep;
                    keyHandled = true;
                }
            }
            scrollPixel = clampWithInertia(2, scrollPixel, 0, scrollRange, true, false);
        }
        if (actionPending) {
            switch (focusedSlot) {
                // Buttons 0, 1 and 2 toggle. Pressing the button of the mode already open closes
                // it; otherwise that mode opens.
                case 0:
                    if (subState == 0) {
                        enterIdle(!cardButtonShown);
                        break;
                    }
                    openCardList();
                    break;
                case 1:
                    if (subState == 1) {
                        closeListPanel();
                        break;
                    }
                    openGoalList();
                    break;
                case 2:
                    if (subState == 2) {
                        closeListPanel();
                        break;
                    }
                    openTaskList();
                    break;
                case 3:
                    // Close (3) shuts whichever mode is open and leaves focus on that mode's
                    // button. With no mode open, it clears the selection instead.
                    if (subState == 0) {
                        focusedSlot = 0;
                        enterIdle(!cardButtonShown);
                        break;
                    }
                    if (subState == 1) {
                        focusedSlot = 1;
                        closeListPanel();
                        break;
                    }
                    if (subState == 2) {
                        focusedSlot = 2;
                        closeListPanel();
                        break;
                    }
                    slotFocused = false;
                    focusedSlot = -1;
                    deferredAction = -1;
                    returnToMenu();
                    break;
                case 4:
                    closeListPanel();
                    focusedSlot = 1;
                    break;
                case 5:
                    closeListPanel();
                    focusedSlot = 2;
                    break;
                case 6:
                    markInfoDirty();
                    break;
                case 7:
                    // Queues a 38 px list scroll that paintCardList uses up gradually.
                    barSlide = -38;
                    break;
                case 8:
                    barSlide = 38;
                    break;
                default:
                    if (9 <= focusedSlot && focusedSlot <= 499) {
                        int releasedRect = findHitArea(lastTouchX, lastTouchY);
                        // A pending action on an item that did not come from a tap picks the item
                        // up. In key navigation the cursor starts at the card's recorded draw
                        // point, 35 px above it.
                        if (selectedItem == -1 && tapped == 0) {
                            selectedItem = focusedSlot - 9;
                            markInfoDirty();
                            // If key navigation is on and useItem is true for the item, nothing
                            // breaks out here. The pick-up is then undone by the reset at the end
                            // of this case.
                            if (!keyNavigation || !useItem(inventoryValue(selectedItem, 0))) {
                                if (keyNavigation) {
                                    gameCursorX = cardDrawX;
                                    gameCursorY = cardDrawY - 35;
                                }
                                resetDragArea(2);
                                resetDragArea(0);
                                break;
                            }
                        } else {
                            // A second tap on the item already focused deselects it.
                            if (selectedItem == -1 && focusedSlot == releasedRect && previousFocus == releasedRect) {
                                markInfoDirty();
                                focusedSlot = -1;
                                slotFocused = false;
                                break;
                            }
                            if (selectedItem == -1) {
                                break;
                            }
                            boolean handled = false;
                            int scrolled = 0;
                            // The drop point is the cursor itself, without the 35 px finger
                            // offset.
                            int dropRect = findHitArea(gameCursorX, gameCursorY);
                            if (9 <= dropRect && dropRect <= 499) {
                                // Dropping an item on itself does nothing. Dropping on another item
                                // tries combineItems. Dropping on an arrow scrolls and keeps the
                                // drag alive. Anywhere else calls selectTarget at the cursor.
                                if (dropRect != focusedSlot) {
                                    handled = combineItems(inventoryValue(selectedItem, 0), inventoryValue(dropRect - 9, 0));
                                }
                            } else if (dropRect == 7) {
                                barSlide = -38;
                                scrolled = 1;
                            } else if (dropRect == 8) {
                                barSlide = 38;
                                scrolled = 1;
                            } else {
                                handled = selectTarget(inventoryValue(selectedItem, 0), gameCursorX, gameCursorY);
                            }
                            if (scrolled != 0) {
                                break;
                            }
                            // In key navigation a failed drop shows the last info again and keeps
                            // focus.
                            if (keyNavigation && !handled) {
                                showCardInfo(infoCardItem, isFaceUp);
                            } else {
                                focusedSlot = -1;
                                slotFocused = false;
                            }
                        }
                        selectedItem = -1;
                    }
                    break;
            }
            // After a touch action, a control never keeps focus. Key navigation keeps it so the
            // cursor has a position.
            if ((focusedSlot < 9 || 499 < focusedSlot) && !keyNavigation) {
                focusedSlot = -1;
                slotFocused = false;
            }
            touchConsumed = true;
        }
        actionPending = false;
        // The choice goes inactive only with no mode open, no item or panel focused, nothing
        // dragged and (playing or !gameInProgress). Every other case keeps redrawing.
        if (subState != 1 && subState != 2 && (subState != 0 || focusedSlot < 9) && focusedSlot != 6 && selectedItem == -1 && (playing || !gameInProgress)) {
            choiceActive = false;
        } else {
            touchConsumed = true;
            choiceActive = true;
        }
        if (slotFocused) {
            // A frame that leaves a choice selected blocks the scroll keys above for as long as
            // keyHandled stays set.
            keyHandled = true;
        }
        return true;
    }

    private static void openCardList() {
        // While sceneLoaded is set the list never opens, and focus is cleared.
        if (sceneLoaded) {
            focusedSlot = -1;
            slotFocused = false;
            return;
        }
        if (cardListEnabled && !cardButtonShown) {
            focusedSlot = 0;
            slotFocused = true;
        }
        subState = 0;
        barScroll = 0;
        // Equal steps give the offset clamp a zero range until the next paint measures the real
        // widths.
        barViewWidth = 1;
        barContentWidth = 1;
        selectedItem = -1;
        hasPreview = false;
        resetDragArea(0);
        // Clearing every hit rect makes the next paint register fresh ones. Stale ids would
        // otherwise stay tappable.
        removeHitAreas(0, 499);
    }

    private static void enterIdle(boolean clearFocus) {
        selectedItem = -1;
        // subState -1 means no panel is open.
        subState = -1;
        if (clearFocus) {
            focusedSlot = -1;
            slotFocused = false;
        }
        removeHitAreas(0, 499);
    }

    private static void openGoalList() {
        subState = 1;
        layoutMenu();
        scrollStart = 0;
        // A one-unit view and total give clampToRange a valid range before any list has been laid
        // out.
        listViewSize = 1;
        listTotalSize = 1;
        goalButtonBlinks = false;
        resetDragArea(1);
        removeHitAreas(0, 499);
    }

    private static void closeListPanel() {
        subState = -1;
        removeHitAreas(0, 499);
    }

    private static void openTaskList() {
        subState = 2;
        layoutMenu();
        scrollStart = 0;
        listViewSize = 1;
        listTotalSize = 1;
        hasHint = false;
        resetDragArea(1);
        removeHitAreas(0, 499);
    }

    private static void showCardInfo(int item, boolean faceUp) {
        infoCardItem = item;
        isFaceUp = faceUp;
        int titleIndex = inventoryValue(findInventoryIndex(item), 2);
        int bodyIndex = inventoryValue(findInventoryIndex(item), 3);
        getFontHeight(1024);
        int headerWidth;
        // Example: a 210 px header gives a wrap width of 210 - 19 = 191. Any header narrower than
        // 195 gives 176, and widths above 240 are capped.
        if ((headerWidth = textBoxWidth(1024, strings[(isFaceUp ? 71 : 72) % 65440])) > 240) {
            headerWidth = 240;
        }
        int textWidth = 195;
        if (headerWidth > 195) {
            textWidth = headerWidth;
        }
        textWidth -= 19;
        String title = strings[titleIndex % 65440];
        // The previous lines are cleared before the arrays are replaced.
        clearStrings(titleLines);
        titleLines = null;
        titleLines = splitText(title, textWidth, 1024);
        String body = strings[bodyIndex % 65440];
        clearStrings(bodyLines);
        bodyLines = null;
        bodyLines = splitText(body, textWidth, 1024);
        // Scrolling starts disabled and at the top for every card shown.
        scrollPixel = 0;
        scrollRange = 1;
        scrollEnabled = 0;
        // Showing a card face up closes an open card list and moves focus to the info panel.
        if (isFaceUp) {
            if (subState == 0) {
                enterIdle(true);
            }
            focusedSlot = 6;
            slotFocused = true;
        }
        choiceActive = true;
        resetDragArea(2);
    }

    private static void markInfoDirty() {
        if (isFaceUp && focusedSlot == 6) {
            focusedSlot = -1;
            slotFocused = false;
        }
        // Rect 6 is removed so the info panel registers again on its next paint.
        removeHitAreas(6, 6);
    }

    private static void startCardAnimation(int item) {
        // Rows whose column 1 is 0 never animate.
        if (inventoryValue(findInventoryIndex(item), 1) == 0) {
            return;
        }
        if (sceneType != 4) {
            openCardList();
        }
        // Restarting the delay drives the 1650 ms timeout in updateCardPanel and the blink in
        // paintCardList.
        blinkTime = 0;
        isAnimating = true;
        animTarget = findInventoryIndex(item);
    }

    private static void paintCardList(int top) {
        int labelY = top + 14;
        int buttonWidth = getSpriteWidth(9);
        int iconWidth = getSpriteWidth(9);
        buttonWidth += 12;
        // The button is the icon width plus 12, but at least twice the icon. Example: a 20 px icon
        // gives 32, raised to 40.
        if (buttonWidth < iconWidth << 1) {
            buttonWidth = iconWidth << 1;
        }
        removeHitAreas(0, 499);
        addHitArea(3, top, buttonWidth, 29, 0);
        drawSpriteBar(-1024, -1023, 3, top, buttonWidth, (playing || !gameInProgress) & !isBusy(), focusedSlot == 0);
        drawSprite(subState == 0 ? 8 : 9, 3 + (buttonWidth >> 1), labelY, 3, 0);
        int closeX = 217;
        int closeY = 267;
        boolean closeFocused = focusedSlot == 3 & !isBusy();
        addHitArea(213, 267, 28, 28, 3);
        // The close icon shifts 3 px only while both the press point and the current touch are
        // inside its 28 px box.
        if ((playing || !gameInProgress) && !isBusy() && isKeyDown(251) && isPointInRect(touchX, touchY, 213, 267, 28, 28) && isPointInRect(pressX, pressY, 213, 267, 28, 28)) {
            closeX += 3;
            closeY += 3;
        }
        drawSpriteBar(-1022, -1021, closeX, closeY, 20, (playing || !gameInProgress) & !isBusy(), closeFocused);
        drawSprite(0, closeX + 10, closeY + 14, 3, 0);
        int listX = 3 + (buttonWidth + 3);
        // Example: a 40 px button leaves 240 - 40 - 32 = 168 px of list starting at x 46.
        int listWidth = 240 - buttonWidth - 20 - 12;
        barItemCount = countInventory(1);
        int slotWidth = listWidth - 4;
        visibleSlots = 1;
        if (1 > barItemCount) {
            visibleSlots = barItemCount;
        }
        int clipX = 0;
        int clipWidth = 240;
        int extraSlots = 0;
        int itemX;
        // When the items overflow, 19 px arrows take each end (38 px in all). Drawing is clipped
        // to the list and shifted by barScroll. Each arrow appears only while the list can still
        // scroll that way.
        if (barItemCount > visibleSlots) {
            top = 266;
            if (barScroll > 0) {
                addHitArea(listX, 266, 15, 35, 7);
                drawArrow(listX + 7 - 7, 269, 15, 28, 0);
            }
            if (barScroll < barContentWidth - barViewWidth) {
                int rightArrowX;
                addHitArea(rightArrowX = listX + listWidth - 15, 266, 15, 35, 8);
                drawArrow(rightArrowX + 7 - 7, 269, 15, 28, 4);
            }
            listX += 19;
            visibleSlots = ((listWidth -= 38) - 4) / (slotWidth + 4);
            extraSlots++;
            clipX = listX;
            clipWidth = listWidth;
            itemX = listX - barScroll;
            slotWidth = listWidth - 4;
        } else {
            // Items that fit are centred, with 4 px between slots.
            itemX = listX + (listWidth >> 1);
            if (visibleSlots > 0) {
                itemX -= (visibleSlots * slotWidth + ((visibleSlots - 1) << 2)) >> 1;
            }
        }
        int slotCount;
        // The extra slot on overflow is harmless because the loop stops once no next row exists.
        // With no items at all, the empty-list text is shown.
        if ((slotCount = extraSlots + barItemCount) == 0) {
            drawScrollingText(1024, strings[82], 17, itemX - (listWidth >> 1) + 3, top, listWidth - 6, 16777215);
        }
        slotWidth += 4;
        int row = nextInventoryEntry(-1, 1);
        barViewWidth = listWidth;
        // Content width: slots plus gaps, minus the trailing 4 px gap. These two widths bound
        // barScroll in updateCardPanel.
        barContentWidth = barItemCount * slotWidth - 4;
        int scrollDelta = 0;
        // Example: frameDelta 50 gives 12000 >> 6 = 187 px.
        int speed = 240 * frameDelta >> 6;
        if (speed < 1) {
            speed = 1;
        }
        setClipRect(clipX, 0, clipWidth, 298);
        for (int slot = 0; slot < slotCount; slot++) {
            boolean follow = false;
            // The focused item scrolls into view at speed. The animated target scrolls 8 times
            // faster. Each scroll is trimmed to stop exactly at the clip edge.
            if (focusedSlot == row + 9 && selectedItem == -1) {
                if (itemX < clipX) {
                    scrollDelta = -speed;
                } else if (itemX + slotWidth - 4 > clipX + clipWidth) {
                    scrollDelta = speed;
                }
                follow = true;
            } else if (isAnimating && animTarget == row) {
                if (itemX < clipX) {
                    scrollDelta = -(speed << 3);
                } else if (itemX + slotWidth - 4 > clipX + clipWidth) {
                    scrollDelta = speed << 3;
                }
                follow = true;
            }
            if (follow) {
                if (scrollDelta > 0 && itemX + slotWidth - 4 - scrollDelta < clipX + clipWidth) {
                    scrollDelta = -clipX - clipWidth + itemX + slotWidth - 4;
                } else if (scrollDelta < 0 && itemX - scrollDelta > clipX) {
                    scrollDelta = -clipX + itemX;
                }
            }
            int panelX;
            // Only slots that are at least partly visible keep a hit rect. Hidden ones are cleared
            // so they can't be tapped.
            if ((panelX = itemX + 3 + 2) < clipX + clipWidth && panelX + (slotWidth - 6 - 4) > clipX) {
                int hitX = panelX > clipX ? panelX : clipX;
                int hitWidth = panelX + (slotWidth - 6 - 4) - hitX;
                if (hitX + hitWidth > clipX + clipWidth) {
                    hitWidth = clipX + clipWidth - hitX;
                }
                addHitArea(hitX, 266, hitWidth, 29, row + 9);
            } else {
                removeHitAreas(row + 9, row + 9);
            }
            if (focusedSlot == row + 9) {
                // Saved for the key-navigation pick-up, which starts the cursor here.
                cardDrawX = itemX + 17;
                cardDrawY = 280;
            }
            if (isAnimating && animTarget == row) {
                // Blinks on a 600 ms cycle, lit for the first 300 ms.
                drawSpriteBar(-1024, -1023, panelX, 266, slotWidth - 6 - 4, true, blinkTime % 600 < 300);
            } else if (pairHintStep >= 0) {
                int pairItem;
                // Even steps highlight pairFirst and odd steps pairSecond.
                if ((pairItem = pairHintStep % 2 == 0 ? pairFirst : pairSecond) == row) {
                    if (itemX < clipX) {
                        scrollDelta = -(speed << 1);
                    } else if (itemX + slotWidth - 4 > clipX + clipWidth) {
                        scrollDelta = speed << 1;
                    }
                    if (scrollDelta > 0 && itemX + slotWidth - 4 - scrollDelta < clipX + clipWidth) {
                        scrollDelta = -clipX - clipWidth + itemX + slotWidth - 4;
                    } else if (scrollDelta < 0 && itemX - scrollDelta > clipX) {
                        scrollDelta = -clipX + itemX;
                    }
                }
                boolean selected = focusedSlot == row + 9;
                if (pairItem == row) {
                    selected = true;
                }
                drawSpriteBar(-1024, -1023, panelX, 266, slotWidth - 6 - 4, false, selected);
            } else {
                drawSpriteBar(-1024, -1023, panelX, 266, slotWidth - 6 - 4, false, selectedItem == -1 && focusedSlot == row + 9);
            }
            drawScrollingText(1024, strings[inventoryValue(row, 2) % 65440], 17, panelX, 280 - (getFontHeight(1024) >> 1), listWidth - 6 - 4, 16777215);
            if (pairHintStep >= 0 && (pairHintStep % 2 == 0 ? pairFirst : pairSecond) == row) {
                getFontHeight(1024);
                // Each highlight lasts 1000 ms. The step after 4 ends the sequence, clears the
                // flags and closes the panel.
                if ((pairHintTimer += frameDelta) > 1000) {
                    pairHintTimer = -1;
                    pairHintStep++;
                }
                if (pairHintStep > 4) {
                    pairHintStep = -1;
                    clearParticles();
                    enterIdle(true);
                }
            }
            if ((row = nextInventoryEntry(row, 1)) == -1) {
                break;
            }
            itemX += slotWidth;
        }
        if (pairHintStep >= 0) {
            screenGraphics.setColor(16777215);
            // Each particle takes four ints: color, x, y, remaining life.
            for (int p = 0; p < 600; p += 4) {
                if (particles[p + 3] > 0) {
                    screenGraphics.setColor(particles[p]);
                    screenGraphics.fillArc(particles[p + 1], particles[p + 2], 4, 4, 0, 360);
                }
            }
        }
        // Restores the clip to the full 240 x 298 play area.
        setClipRect(0, 0, 240, 298);
        drawOverlay();
        if (selectedItem != -1) {
            if (keyCursorActive) {
                drawSprite(16, gameCursorX - 5, gameCursorY, 20, 0);
                drawScrollingText(1024, strings[83], 20, gameCursorX + 8, gameCursorY + 10, 120, 16777215);
            } else {
                drawScrollingText(1024, strings[83], 17, gameCursorX - 15, gameCursorY, 120, 16777215);
                drawSprite(17, gameCursorX + 17 - 8, gameCursorY + 17 - 10, 20, 0);
                // Draws a cross when the dragged item can't be used in the current game state. The
                // black strokes one pixel to each side outline the orange cross.
                if (sceneType == 2 && !hitsTrigger(inventoryValue(selectedItem, 0)) || sceneType == 4 && !canPlaceAt(inventoryValue(selectedItem, 0))) {
                    int crossX = gameCursorX;
                    int crossY = gameCursorY;
                    screenGraphics.setColor(0);
                    drawThickLine(crossX - 5 - 1, crossY - 1, crossX + 5 + 1, crossY - 1);
                    drawThickLine(crossX - 5 - 1, crossY + 1, crossX + 5 + 1, crossY + 1);
                    drawThickLine(crossX - 1, crossY - 5 - 1, crossX - 1, crossY + 5 + 1);
                    drawThickLine(crossX + 1, crossY - 5 - 1, crossX + 1, crossY + 5 + 1);
                    screenGraphics.setColor(16755200);
                    drawThickLine(crossX - 5, crossY, crossX + 5, crossY);
                    drawThickLine(crossX, crossY - 5, crossX, crossY + 5);
                }
            }
        }
        if (scrollDelta == 0) {
            // The queued arrow scroll is used up at speed px per frame, with the last step trimmed
            // to land on 0. Any follow-scroll this frame cancels it.
            if (barSlide < 0) {
                scrollDelta = -speed;
                if ((barSlide += speed) > 0) {
                    scrollDelta += barSlide;
                    barSlide = 0;
                }
            } else if (barSlide > 0) {
                scrollDelta = speed;
                if ((barSlide -= speed) < 0) {
                    scrollDelta += barSlide;
                    barSlide = 0;
                }
            }
        } else {
            barSlide = 0;
        }
        // Only the last scrollDelta set this frame is applied. updateCardPanel clamps the result.
        barScroll += scrollDelta;
    }

    private static void drawGoalOrTaskList(int buttonRowY) {
        // Shift binds looser than minus, so this is (298 - bottomBarHeight) / 2: 149 with no
        // bottom bar, 129 with a 40-pixel bar.
        int centerY = 298 - bottomBarHeight >> 1;
        int width = listPanelWidth;
        int height = listPanelHeight;
        boolean goals = subState == 1;
        String title = strings[(goals ? 80 : 79) % 65440];
        int titleH = lineHeight(1024);
        int titleW;
        // A wide title widens the dialog. A 150-wide title in a 120-wide dialog gives width 166,
        // while from 224 up the title area takes the whole width, at least 240.
        if ((titleW = textBoxWidth(1024, title)) > width - 16) {
            if (titleW < 224) {
                titleW = (width = titleW + 16) - 16;
            } else {
                if (width < 240) {
                    width = 240;
                }
                titleW = width;
            }
        }
        // While the open animation runs, nothing else is drawn this frame.
        if (selectByFlags(0, 300, 1) > 0) {
            return;
        }
        int left = 120 - (width >> 1);
        int top = centerY - (height >> 1);
        drawTabPanel(-2048, left, top, width, height, titleW, titleH);
        int goalTotal = countGoals(1) + countGoals(0);
        int taskTotal = countTasks(0) + countTasks(1);
        addHitArea(left, top + titleH, width, height - titleH, goals ? 4 : 5);
        drawScrollingText(1024, title, 17, left + width - titleW + 8, top + titleH - getFontHeight(1024), titleW - 16, 58878);
        int areaTop = top + titleH;
        int areaHeight = height - titleH;
        areaTop += 9;
        areaHeight -= 18;
        int iconX;
        int textX = (iconX = left + 7) + 17 + 7;
        int group = -1;
        int count = goals ? goalLabels.length : taskLabels.length;
        int rowH = getFontHeight(1024);
        int groupGap;
        if ((groupGap = 17 - getFontHeight(1024)) < 0) {
            groupGap = 0;
        }
        listViewSize = areaHeight;
        listTotalSize = count * rowH;
        int groups = goals ? goalTotal : taskTotal;
        // Group gaps fall only between groups, hence the -9. Ten rows of 14 in two groups with
        // groupGap 3 give 140 + 2 × 12 - 9 = 155.
        if ((listTotalSize += groups * (groupGap + 9) - 9) <= listViewSize) {
            // When the list fits, scrollStart becomes zero or negative, which centres it. Content
            // 100 in a 140 view gives -20, so the rows start 20 below areaTop and no scroll range
            // remains.
            scrollStart = listTotalSize - listViewSize >> 1;
            listTotalSize = listViewSize;
        } else {
            int barX = left + width - 17 + 3;
            int barY = areaTop + 7;
            int barH = areaHeight - 14;
            fillWithSprite(15, barX, barY, 3, barH, 0);
            resetClip();
            int range;
            if ((range = listTotalSize - listViewSize) != 0) {
                // The thumb moves in proportion to the scroll: barH 100, scrollStart 30 and range
                // 60 give an offset of 50.
                barY += barH * scrollStart / range;
            }
            barX++;
            drawSprite(6, barX, barY, 3, 0);
        }
        setClipRect(0, areaTop, 240, areaHeight);
        int y = areaTop - scrollStart;
        int row = 0;
        for (; row < count && y <= areaTop + areaHeight; y += rowH, row++) {
            String line;
            if (goals) {
                line = goalLabels[row];
            } else {
                line = taskLabels[row];
            }
            // Lines may start with "<group id> "; a new group gets a header icon
            int space;
            if ((space = line.indexOf(32)) != -1) {
                // Any line with a space is read as "<id> text", so the text before the first space
                // must parse as an int, or NumberFormatException ends the draw.
                int id = Integer.parseInt(line.substring(0, space));
                line = line.substring(space + 1);
                if (group != id) {
                    if (group != -1) {
                        // Later groups are pushed down by half the gap plus 9. The first line of a
                        // group shares the icon row, lowered by the other half of the gap.
                        y += (groupGap >> 1) + 9;
                    }
                    group = id;
                    drawSprite(1, iconX, y, 20, 0);
                    int mark;
                    if (goals) {
                        mark = getRecordValue(id, 1) == 1 ? 2 : 3;
                    } else {
                        mark = getTaskRecordValue(id, 1) == 1 ? 2 : 3;
                    }
                    if (mark == 2) {
                        drawSprite(mark, iconX + 8, y + 8, 3, 0);
                    }
                    y += groupGap >> 1;
                }
            }
            if (!goals) {
                // A trailing "(n/m)" counter is drawn in a separate colour
                String counter = line;
                // The loop leaves counter at the text from the last '(' on. "Get keys (a) (2/3)"
                // gives "(2/3)", which is cut from the line and drawn right after it.
                for (int paren = line.indexOf(40); paren != -1; paren = (counter = counter.substring(paren))
                        .indexOf(40, 1)) {}
                if (counter.indexOf(40) < counter.indexOf(47) && counter.indexOf(47) < counter.indexOf(41)) {
                    line = line.substring(0, line.length() - counter.length());
                    screenGraphics.setColor(58878);
                    drawText(1024, counter, textX + measureText(1024, line), y, 20);
                }
            }
            screenGraphics.setColor(16777215);
            drawText(1024, line, textX, y, 20);
        }
        resetClip();
    }

    private static void drawItemPopup() {
        if (selectedItem == -1 && infoCardItem != -1) {
            int centerY = 298 - bottomBarHeight >> 1;
            String title = strings[(isFaceUp ? 71 : 72) % 65440];
            int titleH = lineHeight(1024);
            int titleW = textBoxWidth(1024, title);
            int width = 195;
            int height = 149;
            int sprite = inventoryValue(findInventoryIndex(infoCardItem), 4);
            int rowH;
            int gap = rowH = getFontHeight(1024);
            int headerH = rowH * titleLines.length;
            int spriteH = sprite != -1 ? getSpriteHeight(sprite) : 0;
            int bodyH = rowH * bodyLines.length;
            int topH;
            int totalH;
            // Layout first tries full-row padding around the picture and the body, and shrinks it
            // to a quarter row when the total exceeds 149. With rowH 16 the padding drops from 64
            // pixels to 16.
            if ((totalH = (topH = headerH + spriteH + (rowH << 1)) + bodyH + (rowH << 1)) > 149) {
                gap = rowH >> 2;
                totalH = (topH = headerH + spriteH + (gap << 1)) + bodyH + (gap << 1);
            }
            // This grows the box by at most three rows, so height stays within 149 + 3 × rowH.
            for (int i = 0; i < 3; i++) {
                if (totalH > height) {
                    height += rowH;
                }
            }
            int overflow;
            // When the frame top would rise above 0, height shrinks by that overshoot, and top is
            // still clamped to 0 further down.
            if ((overflow = centerY - (height >> 1) - titleH) < 0) {
                height += overflow;
            }
            // If it still does not fit, 17 extra pixels make room for the scroll bar.
            if (totalH > height) {
                width += 17;
            }
            if (titleW > width - 16) {
                if (titleW < 224) {
                    titleW = (width = titleW + 16) - 16;
                } else {
                    if (width < 240) {
                        width = 240;
                    }
                    titleW = width;
                }
            }
            if (selectByFlags(0, 400, 1) > 0) {
                return;
            }
            int left = 120 - (width >> 1);
            int top = centerY - (height >> 1) - titleH;
            int frameH = height + titleH;
            if (top < 0) {
                top = 0;
            }
            drawTabPanel(-2048, left, top, width, frameH, titleW, titleH);
            int y = top + titleH;
            int innerH = frameH - titleH;
            drawScrollingText(1024, title, 17, left + width - titleW + 8, y - getFontHeight(1024), titleW - 16, 58878);
            if (focusedSlot == 6) {
                addHitArea(left, y, width, innerH, 6);
            }
            if (totalH <= innerH) {
                y += innerH - totalH >> 1;
            }
            int x = left + (width >> 1);
            // The first header line sits a full gap below the title when everything fits, and half
            // a gap below when the body scrolls.
            int lineY = y + (gap >> (totalH <= innerH ? 0 : 1));
            screenGraphics.setColor(16777215);
            for (int i = 0; i < titleLines.length; i++) {
                drawText(1024, titleLines[i], x, lineY, 17);
                lineY += rowH;
            }
            int spriteY = lineY + gap;
            if (sprite != -1) {
                drawButton(13, 13, x - 17, spriteY + (spriteH - 35 >> 1), 35);
                drawSprite(sprite, x, spriteY, 17, 0);
            }
            int bodyY = spriteY + (spriteH + gap);
            if (totalH > innerH) {
                // Body does not fit: draw a scroll bar and clip the body text
                x -= 7;
                int maxW = 0;
                for (int i = 0; i < bodyLines.length; i++) {
                    int lineW;
                    if ((lineW = measureText(1024, bodyLines[i])) > maxW) {
                        maxW = lineW;
                    }
                }
                // The bar sits right of the widest body line, at the centre x plus half of (widest
                // + 15).
                int barX = x + (maxW + 7 + 8 >> 1);
                int barY = bodyY + gap;
                int barH;
                // viewH equals innerH - topH - 2 × gap, and totalH > innerH means bodyH exceeds
                // it. scrollRange is therefore always positive, and the thumb position below
                // never divides by zero.
                int viewH = (barH = innerH - topH - (gap << 2)) + (gap << 1);
                scrollRange = bodyH - viewH;
                fillWithSprite(15, barX, barY, 3, barH, 0);
                resetClip();
                drawSprite(6, barX + 1, barY + scrollPixel * barH / scrollRange, 3, 0);
                // The highlight is started only while scrollEnabled is 0, and setting it here
                // keeps the highlight from repeating.
                if (scrollEnabled == 0) {
                    scrollEnabled = 1;
                    initDragArea(2, left - (titleH >> 1), bodyY - (titleH >> 1), width + titleH,
                            innerH - topH + titleH, true);
                }
                setClipRect(left, bodyY, width, viewH);
            }
            screenGraphics.setColor(16777215);
            for (int i = 0; i < bodyLines.length; i++) {
                drawText(1024, bodyLines[i], x, bodyY - scrollPixel, 17);
                bodyY += rowH;
            }
            resetClip();
        }
    }

    private static void drawTopButtons(int top) {
        int iconY = top + 14;
        int x = 3;
        int firstW = getSpriteWidth(9);
        int iconW = getSpriteWidth(9);
        firstW += 12;
        // The first button is at least twice the icon width.
        if (firstW < iconW << 1) {
            firstW = iconW << 1;
        }
        if (cardButtonShown) {
            boolean focused = focusedSlot == 0;
            boolean enabled;
            if (enabled = subState != 1 && subState != 2 && ((playing || !gameInProgress) & !isBusy())) {
                addHitArea(3, top, firstW, 29, 0);
            } else {
                focused = false;
            }
            // The first button looks enabled only while no script has run.
            drawSpriteBar(-1024, -1023, 3, top, firstW, enabled && !sceneLoaded, focused);
            drawSprite(subState == 0 ? 8 : 9, 3 + (firstW >> 1), iconY, 3, 0);
            x = 3 + (firstW + 3);
        }
        int goalW = getSpriteWidth(10);
        goalW += 6;
        int goalsDone = countGoals(1);
        int goalsOpen = countGoals(0);
        // The text reads done/total, e.g. "2/5" for 2 done and 3 open.
        String goalText = "" + goalsDone + "/" + (goalsOpen + goalsDone);
        int goalTextW = measureText(1024, goalText);
        int goalButtonW = goalW + (goalTextW + 3);
        if (goalsDone + goalsOpen > 0) {
            boolean focused = focusedSlot == 1;
            boolean enabled = focusedSlot != 6 && ((playing || !gameInProgress) & !isBusy());
            if (goalButtonBlinks) {
                // Focus shows while blinkTime % 600 < 300, and blinking ends past 1650. That
                // gives three lit phases: 0-299, 600-899 and 1200-1499.
                if (blinkTime % 600 < 300) {
                    focused = true;
                }
                if (blinkTime > 1650) {
                    goalButtonBlinks = false;
                }
            }
            if (subState == 1) {
                // The centre of the open tab's button becomes the cursor position.
                cardDrawX = x + (goalButtonW >> 1);
                cardDrawY = iconY;
            }
            if (enabled) {
                addHitArea(x, top, goalButtonW, 29, 1);
            } else {
                focused = false;
            }
            drawSpriteBar(-1024, -1023, x, top, goalButtonW, enabled, focused);
            // The icon is centred in the space to the right of the count text.
            drawSprite(10, x + (goalButtonW + goalTextW >> 1), iconY, 3, 0);
            screenGraphics.setColor(16777215);
            drawText(1024, goalText, x + 3, iconY - (getFontHeight(1024) >> 1), 20);
            x += goalButtonW + 3;
        }
        int tasksOpen = countTasks(0);
        int tasksDone = countTasks(1);
        String taskText = "" + tasksDone + "/" + (tasksDone + tasksOpen);
        int taskW = getSpriteWidth(12);
        taskW += 6;
        int taskTextW = measureText(1024, taskText);
        int taskButtonW = taskW + (taskTextW + 3);
        if (tasksDone + tasksOpen > 0) {
            boolean focused = focusedSlot == 2;
            boolean enabled = focusedSlot != 6 && ((playing || !gameInProgress) & !isBusy());
            if (subState == 2) {
                cardDrawX = x + (taskButtonW >> 1);
                cardDrawY = iconY;
            }
            if (enabled) {
                addHitArea(x, top, taskButtonW, 29, 2);
            } else {
                focused = false;
            }
            drawSpriteBar(-1024, -1023, x, top, taskButtonW, enabled, focused);
            drawSprite(12, x + (taskButtonW + taskTextW >> 1), iconY, 3, 0);
            screenGraphics.setColor(16777215);
            drawText(1024, taskText, x + 3, iconY - (getFontHeight(1024) >> 1), 20);
        }
        // The corner button is hidden while input is locked, unless the current slot state is 2.
        // The slot state counts as 0 before the slots are ready or when no slot is chosen, and the
        // button is also hidden on tab 0 when cardListEnabled is set.
        if (!playing && gameInProgress && (menuBuilt && screenStackTop >= 0 ? screenStack[screenStackTop] : 0) != 2
                || subState == 0 && cardListEnabled) {
            return;
        }
        int cornerIcon = 11;
        if (subState == 1 || subState == 2 || focusedSlot == 6) {
            cornerIcon = 0;
        }
        int cornerX = 217;
        boolean pressed = false;
        int hitTop = top;
        addHitArea(213, hitTop, 28, 28, 3);
        // The button is drawn pressed, shifted 3 pixels, only when both the press point and the
        // current pointer lie inside the 28 × 28 box.
        if ((playing || !gameInProgress) && !isBusy() && isKeyDown(251)
                && isPointInRect(touchX, touchY, 213, hitTop, 28, 28)
                && isPointInRect(pressX, pressY, 213, hitTop, 28, 28)) {
            cornerX += 3;
            top += 3;
            pressed = true;
        }
        boolean focused = pressed | (focusedSlot == 3 && !isBusy());
        drawSpriteBar(-1022, -1021, cornerX, top, 20, (playing || !gameInProgress) & !isBusy(), focused);
        drawSprite(cornerIcon, cornerX + 10, top + 14, 3, 0);
    }

    private static void saveInventory() {
        if (inventoryTable == null) {
            return;
        }
        int length = inventoryTable.length;
        try {
            // The record holds the int field count (entries × 5), then every field in order,
            // big-endian as DataOutputStream writes it.
            byteBuffer = new ByteArrayOutputStream();
            (dataOut = new DataOutputStream(byteBuffer)).writeInt(length);
            for (int i = 0; i < length; i++) {
                // The first two fields of each entry are stored as bytes
                if (i % 5 <= 1) {
                    // writeByte keeps only the low 8 bits and loadInventory sign-extends them.
                    // Columns 0 and 1 therefore round-trip only within -128..127; 200, for
                    // example, comes back as -56.
                    dataOut.writeByte(inventoryTable[i]);
                } else {
                    dataOut.writeInt(inventoryTable[i]);
                }
            }
        } catch (Exception e) {}
        byte[] data = byteBuffer.toByteArray();
        byteBuffer = null;
        dataOut = null;
        saveRecord("nciInv", data);
    }

    private static void loadInventory() {
        byte[] data;
        if ((data = loadRecord("nciInv")) == null) {
            return;
        }
        try {
            // Values go into the existing inventory array, which must already hold at least the
            // stored count. A larger count throws, and the catch keeps the entries read so far.
            currentReader = openReader(data);
            // If the reader cannot supply the bytes, the count becomes -1 and the loop does not
            // run.
            int count = (currentReader.position += 4) > currentReader.limit && !refillAndAdvance(currentReader, 4) ? -1
                    : currentReader.buffer[currentReader.position - 4] << 24
                    | (currentReader.buffer[currentReader.position - 3] & 0xff) << 16
                    | (currentReader.buffer[currentReader.position - 2] & 0xff) << 8
                    | currentReader.buffer[currentReader.position - 1] & 0xff;
            for (int i = 0; i < count; i++) {
                int value;
                if (i % 5 <= 1) {
                    // A short read yields -1. Otherwise the (int) cast sign-extends the byte,
                    // matching the signed writeByte range.
                    value = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1) ? -1
                            : (int) currentReader.buffer[currentReader.position - 1];
                } else {
                    value = (currentReader.position += 4) > currentReader.limit && !refillAndAdvance(currentReader, 4) ? -1
                            : currentReader.buffer[currentReader.position - 4] << 24
                            | (currentReader.buffer[currentReader.position - 3] & 0xff) << 16
                            | (currentReader.buffer[currentReader.position - 2] & 0xff) << 8
                            | currentReader.buffer[currentReader.position - 1] & 0xff;
                }
                inventoryTable[i] = value;
            }
            currentReader = closeReader(currentReader);
        } catch (Exception e) {}
    }

    private static int countInventory(int item) {
        return countRecordsWithFlag(inventoryTable, 5, item);
    }

    private static boolean changeInventory(int item, int mode) {
        boolean added = false;
        if (mode == 1) {
            showCardInfo(item, true);
            // The item must be in the table, because index -1 would read before the array start.
            // Bit 5 of column 1 makes mode 1 return false after the notification has already gone
            // out.
            int index = findRecordIndex(inventoryTable, 5, item);
            if ((inventoryTable[index * 5 + 1] >> 5 & 1) != 0) {
                return false;
            }
            added = true;
        }
        return setRecordFlag(inventoryTable, 5, item, mode, added);
    }

    private static int inventoryValue(int index, int column) {
        return inventoryTable[index * 5 + column];
    }

    private static int findInventoryIndex(int item) {
        return findRecordIndex(inventoryTable, 5, item);
    }

    private static int nextInventoryEntry(int index, int type) {
        int[] table = inventoryTable;
        int wanted = 1;
        index++;
        int offset = index * 5;
        int entries = table.length / 5;
        while (index < entries) {
            // Column 1 holds a type in its low 5 bits, and only type 1 entries are returned. The
            // search starts after index and gives -1 when none is left.
            if ((table[offset + 1] & 0x1f) == wanted) {
                return index;
            }
            index++;
            offset += 5;
        }
        return -1;
    }

    private static int previousInventoryEntry(int index, int type) {
        int[] table = inventoryTable;
        int wanted = 1;
        index--;
        int offset = index * 5;
        while (index >= 0) {
            if ((table[offset + 1] & 0x1f) == wanted) {
                return index;
            }
            index--;
            offset -= 5;
        }
        return -1;
    }

    private static void addHitArea(int x, int y, int width, int height, int id) {
        // Each id keeps one slot: an existing id is moved, otherwise the first free (-1) slot is
        // used. When all 64 slots are taken the area is silently dropped, and rectKeys must be
        // filled with -1 before first use.
        for (int i = 0; i < 64; i++) {
            if (rectKeys[i] == id) {
                rectX[i] = x;
                rectY[i] = y;
                rectWidth[i] = width;
                rectHeight[i] = height;
                return;
            }
        }
        int slot = 0;
        while (rectKeys[slot] != -1) {
            if (++slot >= 64) {
                return;
            }
        }
        rectX[slot] = x;
        rectY[slot] = y;
        rectWidth[slot] = width;
        rectHeight[slot] = height;
        rectKeys[slot] = id;
    }

    private static int findHitArea(int x, int y) {
        int found = -1;
        for (int i = 0; i < 64; i++) {
            // Edges are inclusive, so a 28-wide area at 213 accepts x from 213 to 241. Among
            // overlapping areas the first id up to 999 wins, while an id above 999 is replaced by
            // any later match.
            if (rectKeys[i] != -1 && rectX[i] <= x && rectX[i] + rectWidth[i] >= x && rectY[i] <= y && rectY[i] + rectHeight[i] >= y
                    && (found == -1 || found > 999)) {
                found = rectKeys[i];
            }
        }
        return found;
    }

    private static void removeHitArea(int id) {
        removeHitAreas(id, id);
    }

    /** Clears hit areas with ids in [from, to]; from == -1 clears all. */
    private static void removeHitAreas(int from, int to) {
        for (int i = 0; i < 64; i++) {
            if (rectKeys[i] >= from && rectKeys[i] <= to || from == -1) {
                rectKeys[i] = -1;
            }
        }
    }

    private static int loadScript(int[] script, int pos) {
        loadTexts(5);
        int length = 0;
        currentNode = script[pos + 1];
        goalNode = script[pos + 2];
        originNode = currentNode;
        // Node positions are 16.16 fixed point, and progressMax is the larger of the start and
        // target nodes.
        nodeTarget = nodePosition = currentNode << 16;
        progressMax = (currentNode >= goalNode ? currentNode : goalNode) << 16;
        pos += 3;
        sceneLoaded = false;
        // Header commands run until the first node marker
        while (script[pos] != -16777164) {
            switch (script[pos]) {
                case -16777212:
                    pos = beginDialog(script, pos, -1, false, true, false);
                    sceneLoaded = true;
                    continue;
                case -16777208:
                case -16777207:
                    {
                        // A marker command is three words and fills slot 0 or 1 with an id and a
                        // value.
                        int slot = script[pos] == -16777208 ? 0 : 1;
                        portraitSlots[slot] = script[pos + 1];
                        speakerSlots[slot] = script[pos + 2];
                        pos += 3;
                        continue;
                    }
                default:
                    continue;
            }
        }
        // nodeCommands receives the node section from the first marker up to, but not including,
        // the -16777165 end word, so length is end - pos. The return value points just past that
        // end word.
        int end = pos;
        do {
            length++;
            end++;
        } while (script[end] != -16777165);
        nodeCommands = null;
        nodeCommands = new int[length];
        System.arraycopy(script, pos, nodeCommands, 0, length);
        // Marker slots 2 and 3 are cleared only when no header script ran. A header script also
        // sets sceneLoaded, which blocks useItemAtNode.
        if (branchFlag = !sceneLoaded) {
            for (int i = 0; i < 2; i++) {
                portraitSlots[i + 2] = -1;
            }
        }
        maxTicks = 300;
        repeatTimer = 300;
        commandIndex = 0;
        seekNode(currentNode);
        selectedButton = -1;
        buttonActivated = false;
        cardListWasOpen = false;
        nodeUnchanged = false;
        hintItem = -1;
        return end + 1;
    }

    private static boolean seekNode(int node) {
        commandIndex = 0;
        while (commandIndex < nodeCommands.length) {
            // The word after a node marker holds the node number in its low 8 bits and the
            // per-action seen flags from bit 8 up, so node numbers run 0..255. If no node matches,
            // commandIndex ends at nodeCommands.length.
            if (nodeCommands[commandIndex] == -16777164 && (nodeCommands[commandIndex + 1] & 0xff) == node) {
                return true;
            }
            commandIndex++;
        }
        return false;
    }

    private static void runNodeAction(int action, int item) {
        boolean found = false;
        int pos = commandIndex + 2;
        do {
            // Entries of the current node are scanned up to the next -16777163 word. The item
            // action matches only when its third word is the same item, and its fourth word
            // decides whether the item is passed to changeInventory with mode 0.
            if (nodeCommands[pos] == action && (action != -16777156 || nodeCommands[pos + 2] == item)) {
                int step = nodeCommands[pos + 1];
                // Each action and item pair owns one bit of the node word. The action -16777162
                // with item -1 maps to bit 8, and the item action -16777156 maps to bit 11 + (item
                // + 1). Item ids must stay at or below 19 to keep that bit inside the int, because
                // Java masks the shift count to five bits and a larger id would land in the low
                // byte that holds the node number.
                int bit = 8 + (action - -16777162 >> 1) + (item - -1);
                boolean seenBefore = (nodeCommands[commandIndex + 1] & 1 << bit) != 0;
                nodeCommands[commandIndex + 1] |= 1 << bit;
                if (action == -16777156 && nodeCommands[pos + 3] != 0) {
                    changeInventory(item, 0);
                }
                // The item action carries two extra words (item and flag) before its body.
                int body = pos + (action == -16777156 ? 4 : 2);
                int previous = currentNode;
                currentNode += step;
                int direction = goalNode > previous ? 1 : -1;
                // Do not step past the target node
                if (currentNode * direction > goalNode * direction) {
                    currentNode = goalNode;
                }
                // A step that points away from the target plays effect 1. Its rating cost is
                // taken once, in updateScene, when the answer opens.
                if (step * direction < 0) {
                    vibrateForLevel(1);
                }
                if (step != 0) {
                    hintItem = -1;
                }
                beginDialog(nodeCommands, body, seenBefore ? 92 : -1, false, false, currentNode == goalNode);
                sceneLoaded = true;
                found = true;
                break;
            }
            pos++;
        } while (nodeCommands[pos] != -16777163);
        boolean fallbackNode = (nodeCommands[commandIndex + 1] & 0xff) == 100;
        boolean retried = false;
        // On a miss the lookup order is: this node with the item, node 100 with the item, this
        // node with the generic action (item -1), then node 100 generic. A miss on the last one
        // stops here, so the recursion is at most three levels deep.
        if (!found & !(fallbackNode && item == -1)) {
            // Retry with the generic action, then with the fallback node 100
            if (fallbackNode && item != -1) {
                item = -1;
                retried = seekNode(currentNode);
            } else {
                retried = seekNode(100);
            }
            if (retried) {
                runNodeAction(action, item);
            }
        }
        // Only the innermost call commits the move, since every caller that recursed has retried
        // set. Fixed-point positions and commandIndex are therefore updated once per action.
        if (!retried) {
            moveEvaluated = false;
            // Positions are 16.16 fixed point. Moving from node 3 to 5 leaves originNode at 3 and
            // nodeTarget at 5 << 16 (327680).
            nodePosition = nodeTarget;
            originNode = nodeTarget >> 16;
            nodeTarget = currentNode << 16;
            seekNode(currentNode);
            if (repeatTimer >= 0) {
                repeatTimer = -1;
            }
        }
    }

    private static boolean useItemAtNode(int item, int position) {
        // Items can be used only while no script has run yet. nodeUnchanged then records whether
        // the action left the integer node unchanged.
        if (!sceneLoaded && position < 259) {
            runNodeAction(-16777156, item);
            nodeUnchanged = originNode == nodeTarget >> 16;
            return true;
        }
        return false;
    }

    /**
     * Runs only when sceneType is 4. Record layout: currentNode and originNode as bytes, the
     * branchFlag flag, then portraitSlots[0], speakerSlots[0], portraitSlots[1], speakerSlots[1] as
     * bytes, then one int per save marker. Values outside -128..127 wrap when cast to a byte.
     */
    private static void saveIntState() {
        if (inventoryTable == null) {
            return;
        }
        try {
            byteBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteBuffer);
            dataOut.writeByte((byte) currentNode);
            dataOut.writeByte((byte) originNode);
            dataOut.writeBoolean(branchFlag);
            for (int index = 0; index <= 1; index++) {
                dataOut.writeByte((byte) portraitSlots[index]);
                dataOut.writeByte((byte) speakerSlots[index]);
            }
            // Values that follow the save marker in the script are stored
            for (int i = 0; i < nodeCommands.length; i++) {
                if (nodeCommands[i] == -16777164) {
                    // Reads the entry after the marker, so a save marker must never be the last
                    // script entry.
                    dataOut.writeInt(nodeCommands[i + 1]);
                }
            }
        } catch (Exception exception) {
            // ignored
        }
        // byteBuffer exists before any write, so after an exception the bytes written so far are
        // still saved.
        byte[] data = byteBuffer.toByteArray();
        byteBuffer = null;
        dataOut = null;
        saveRecord("nciInt", data);
    }

    private static void drawSelectionMenu() {
        if (!sceneLoaded) {
            drawPortrait(1, false);
            drawPortrait(0, false);
        } else {
            paintDialog();
            setClipRect(0, 0, 240, 298);
        }
        // Panel with the target title and the progress bar
        if (branchFlag && maxTicks <= 0) {
            int titleId = goalNode > 2 ? 94 : 95;
            int textWidth = measureText(1024, strings[titleId % 65440]);
            int fontHeight = getFontHeight(1024);
            if (textWidth > 208) {
                textWidth = 208;
            }
            // The text is clamped to 208 and the panel is at least 80 + 32 = 112 wide, so it never
            // exceeds the 240 screen width. For example, text 150 gives a panel of 182.
            int panelWidth = (textWidth >= 80 ? textWidth : 80) + 32;
            int panelHeight = fontHeight + 16 + 12;
            // The panel slides in from the top only when it is shorter than 89 (89 + 209 = 298);
            // otherwise it comes from the bottom.
            boolean fromTop = panelHeight + 205 + 4 < 298;
            // Shift binds looser than minus, so this is (240 - panelWidth) / 2. A width of 182
            // gives 29.
            int middleX = 240 - panelWidth >> 1;
            int startY;
            int travel;
            if (fromTop) {
                startY = -panelHeight;
                travel = panelHeight + 4;
            } else {
                startY = 298;
                travel = -panelHeight - 4 - 15;
            }
            if (repeatTimer != 0) {
                // A repeatTimer magnitude of 300 means the full travel. 150 moves the panel
                // halfway.
                startY += travel * absValue(repeatTimer) / 300;
            }
            if (maxTicks < -1500) {
                // This branch runs only below -1500, so the excess beyond 1500 retracts the panel
                // at the same 300-per-travel rate.
                startY -= travel * (absValue(maxTicks) - (maxTicks > 0 ? 0 : 1500)) / 300;
            }
            int panelY;
            if ((panelY = selectByFlags(startY, fromTop ? -travel : 298, 3)) > -travel && panelY < 298) {
                if (fromTop) {
                    drawPlainPanel(-2048, middleX, panelY, panelWidth, panelHeight);
                }
                panelY += 4;
                drawScrollingText(1024, strings[titleId % 65440], 17, 240 - textWidth >> 1, panelY, textWidth, 58878);

                // Progress bar
                int barY = panelY + (fontHeight + 4);
                // Both values carry a 65536 offset. For example, progress 65536+30 of max 65536+60
                // gives a 40 pixel bar.
                int barWidth = 80 * (nodePosition - 65536) / (progressMax - 65536);
                screenGraphics.setColor(16777215); // Frame.
                screenGraphics.drawRect(80, barY, 79, 15);
                screenGraphics.setColor(138066); // Fill.
                barY++;
                screenGraphics.fillRect(81, barY, 78, 14);
                // The fill is steady at the goal or when blinking is off. Otherwise it shows for
                // 150 of every 300 ticks.
                if (nodePosition == nodeTarget // If equal to the final result
                        || !moveEvaluated || clock % 300 < 150) { // Or blinks
                    screenGraphics.setColor(13697281);
                    // Two pixels narrower than the bar so the fill stays inside the frame.
                    screenGraphics.fillRect(81, barY, barWidth - 2, 14);
                }
                setClipRect(0, 0, 240, 298);
            }
        }

        // Buttons are skipped once the menu has slid a full 300.
        if (absValue(repeatTimer) < 300) {
            // Choice buttons:

            // Text inset inside a button and gap between button columns
            int outerMargin = 14;
            // Gap between button rows
            int innerMargin = 14;
            // Button titles
            int[] titles = {86, 87, 88, 89};

            // Maximum button width
            int buttonWidth = 0;
            for (int i = 0; i < 4; i++) {
                int width;
                if ((width = measureText(1024, strings[titles[i] % 65440])) > buttonWidth) {
                    buttonWidth = width;
                }
            }
            // Adds the 14 pixel text inset on both sides.
            buttonWidth += 28;
            int rowHeight = lineHeight(1024);
            int headerWidth = textBoxWidth(1024, strings[93]);
            buttonsStacked = false;
            int panelWidth;
            // The panel is as wide as two buttons plus 42, or the header plus 8, whichever is
            // larger. A widest title of 60 gives buttons of 88 and a panel of 218.
            if ((panelWidth = (buttonWidth << 1) + 42 >= headerWidth + 8 ? (buttonWidth << 1) + 42 : headerWidth + 8) > 240) {
                panelWidth = 240;
                int textWidth = buttonWidth - 28;
                // The remaining 226 pixels are split into 7 equal gaps. Text 100 gives (226 - 200)
                // / 7 = 3, below 4, so the buttons stack.
                if ((outerMargin = (226 - (textWidth << 1)) / 7) < 4) {
                    // Two columns do not fit: buttons are placed one below another
                    outerMargin = 14;
                    innerMargin = 4;
                    buttonsStacked = true;
                    if (headerWidth > 240) {
                        headerWidth = 240;
                    }
                    int headerSpace = headerWidth + 8;
                    // Clamping the text to 198 keeps textWidth + 42 within the 240 screen.
                    if (textWidth > 198) {
                        textWidth = 198;
                    }
                    panelWidth = textWidth + 42 >= (headerSpace > 240 ? headerWidth : headerSpace)
                            ? textWidth + 42 : headerSpace > 240 ? headerWidth : headerSpace;
                }
                // Button width becomes the text width plus the recomputed margin on each side.
                buttonWidth = textWidth + (outerMargin << 1);
            } else if (panelWidth < 196) {
                // Narrow panels are widened by 112, but never beyond 196.
                panelWidth = panelWidth + 112 <= 196 ? panelWidth + 112 : 196;
            }

            int panelX = 240 - panelWidth >> 1;
            int panelHeight;
            if (buttonsStacked) {
                panelHeight = rowHeight + innerMargin * 6 + 116;
            } else {
                panelHeight = rowHeight + 16 + (innerMargin << 1) + 58;
            }
            int panelY;
            if ((panelY = selectByFlags(4 + (-panelHeight - 4) * absValue(repeatTimer) / 300, -panelHeight, 3)) > -panelHeight) {
                // If the panel is at least partially on the screen
                drawTabPanel(-2048, panelX, panelY, panelWidth, panelHeight, headerWidth, rowHeight);
                drawScrollingText(1024, strings[93], 17, panelX + panelWidth - headerWidth + 8,
                        panelY + rowHeight - getFontHeight(1024), headerWidth - 16, 58878);

                int contentY = panelY + rowHeight;
                int buttonsY;
                if (buttonsStacked) {
                    buttonsY = contentY + (innerMargin * 3 >> 1);
                } else {
                    buttonsY = contentY + ((innerMargin + 16 >> 1) + 3);
                }
                // Centers one column when stacked, or two buttons with one gap between them.
                int buttonsX = panelX + (panelWidth - (buttonsStacked ? buttonWidth : (buttonWidth << 1) + outerMargin) >> 1);
                boolean isActive = !choiceActive && !isBusy() && repeatTimer == 0;
                for (int i = 0; i < 4; i++) {
                    // In two columns, odd buttons go to the right column.
                    int x = buttonsX + ((i & 1) == 1 && !buttonsStacked ? buttonWidth + outerMargin : 0);
                    // The row pitch is the 29 pixel button height plus the row gap. Stacked
                    // buttons use one row each; otherwise two buttons share a row.
                    int y = buttonsY + (innerMargin + 29) * (i >> (buttonsStacked ? 0 : 1));
                    boolean isSelected = !slotFocused && selectedButton == i
                            || i == 3 && options[6] == 1 && hintItem >= 0 && clock % 600 < 300;
                    drawSpriteBar(-1022, -1021, x, y, buttonWidth, isActive, isActive & isSelected);
                    // Area ids 1000..1003 correspond to buttons 0..3.
                    addHitArea(x, y, buttonWidth, 29, i + 1000);
                    screenGraphics.setColor(isActive & isSelected ? 16777215 : 11367);
                    drawScrollingText(isActive & isSelected ? 1024 : 0, strings[titles[i] % 65440], 17, x + outerMargin,
                            y + (29 - getFontHeight(1024) >> 1), buttonWidth - (outerMargin << 1),
                            isActive & isSelected ? 16777215 : 11367);
                }
            }
        }
    }

    private static void drawMessage() {
        // Nothing is drawn until transitionTime reaches zero.
        if (transitionTime != 0) {
            return;
        }
        String text = "";
        // Screen state 7 shows a single string for message kinds 1, 2 and 4.
        if (lastEpisodeNo == 7 && (sceneDataId == 1 || sceneDataId == 2 || sceneDataId == 4)) {
            switch (sceneDataId) {
                case 1:
                case 4:
                    text = strings[325];
                    break;
                case 2:
                    text = strings[(65535 + getProgressValue(lastEpisodeNo, 0)) % 65440];
                    break;
                default:
                    break;
            }
        } else {
            // The kind 1 text and the mode 4 suffix are joined by a blank line only when both are
            // present.
            text =
                (sceneDataId == 1 ? strings[(65535 + getProgressValue(lastEpisodeNo, 0)) % 65440] : "")
                + (sceneType == 4 ? (""
                    + (sceneDataId == 1 ? "\n\n" : "")
                    + strings[(goalNode > 2 ? 90 : 91) % 65440]) : "");
        }
        // Breaking text into lines
        String[] messageLines = splitText(text, 237, 1024);
        int textLength = 0;
        // Text length
        for (int i = 0; i < messageLines.length; i++) {
            textLength += messageLines[i].length();
        }

        // textLength is the full character total, so every line below is drawn whole. A smaller
        // value would cut the text after that many characters.
        // Centers the block vertically. For example, 3 lines of height 20 start at (298 - 60) / 2
        // = 119.
        int textY = 298 - getFontHeight(1024) * messageLines.length >> 1;
        int rendered = 0;
        for (int i = 0; i < messageLines.length; i++) {
            int visibleLength = textLength - rendered;
            if (visibleLength <= 0) {
                break;
            }
            int lineLength = messageLines[i].length();
            if (visibleLength > lineLength) {
                visibleLength = lineLength;
            }
            screenGraphics.setColor(16777215);
            // x = 120 is the screen center; anchor 17 is Graphics.HCENTER | Graphics.TOP.
            drawText(1024, messageLines[i].substring(0, visibleLength), 120, textY, 17);
            // Remember how many characters have been rendered already
            rendered += lineLength;
            textY += getFontHeight(1024);
        }
        clearStrings(messageLines);
    }

    /**
     * Scans the current script block for a step command keyed by item and adds its step,
     * stopping at the target value. Returns false only when seekNode reports a match. A
     * matching step command, or the end case with item -1, always returns true.
     */
    private static boolean canPlaceAt(int item) {
        boolean found = false;
        int p = commandIndex + 2;
        int value = currentNode;
        // The loop checks at least one entry and relies on the end marker being present in the
        // script.
        do {
            if (nodeCommands[p] == -16777156 && nodeCommands[p + 2] == item) {
                int previous = value;
                value += nodeCommands[p + 1];
                // Do not step past the target value
                int direction = goalNode > previous ? 1 : -1;
                if (value * direction > goalNode * direction) {
                    value = goalNode;
                }
                found = true;
                break;
            }
            p++;
        } while (nodeCommands[p] != -16777163);

        // Only the low byte of the entry is compared.
        boolean fallbackNode = (nodeCommands[commandIndex + 1] & 0xff) == 100;
        boolean fallbackFound = false;
        // Only a look-up: the current node stays the one the buttons answer from.
        int savedIndex = commandIndex;
        if (!found && !(fallbackNode && item == -1)) {
            if (fallbackNode && item != -1) {
                fallbackFound = seekNode(value);
            } else {
                fallbackFound = seekNode(100);
            }
        }
        commandIndex = savedIndex;

        if (!fallbackFound) {
            return true;
        }
        return false;
    }

    private static void savePuzzleState() {
        try {
            byteBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteBuffer);
            // The first byte lets loadPuzzleState reject a record saved for a different piece
            // count.
            dataOut.writeByte((byte) (2 + pieceCount));
            dataOut.writeByte((byte) puzzleTarget);
            dataOut.writeByte((byte) puzzlePhase);
            for (int i = 0; i < pieceCount; i++) {
                // Only placed pieces (state 3) are stored. Every other state loads back as 1.
                dataOut.writeBoolean(kinds[i] == 3);
            }
        } catch (Exception exception) {
            // ignored
        }
        byte[] data = byteBuffer.toByteArray();
        byteBuffer = null;
        dataOut = null;
        saveRecord("nciPuz", data);
    }

    private static void loadPuzzleState() {
        byte[] data = loadRecord("nciPuz");
        if (data == null) {
            return;
        }
        try {
            currentReader = openReader(data);
            // Size of the record
            if ((++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1)
                    ? (byte) -1 : currentReader.buffer[currentReader.position - 1]) != 2 + pieceCount) {
                return;
            }
            puzzleTarget = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1)
                    ? -1 : (int) currentReader.buffer[currentReader.position - 1];
            puzzlePhase = ++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1)
                    ? -1 : (int) currentReader.buffer[currentReader.position - 1];
            for (int i = 0; i < pieceCount; i++) {
                if ((++currentReader.position > currentReader.limit && !refillAndAdvance(currentReader, 1)
                        ? (byte) -1 : currentReader.buffer[currentReader.position - 1]) != 0) {
                    // Restored placed pieces always get rotation 0.
                    kinds[i] = 3;
                    pieceRotations[i] = 0;
                } else {
                    kinds[i] = 1;
                }
            }
            currentReader = closeReader(currentReader);
        } catch (Exception exception) {
            // ignored
        }

        // Resetting pieceSlotSize forces layoutPieces to recompute slot sizes and reshuffle the
        // strip.
        pieceSlotSize = 0;
        trayWidth = layoutPieces(1, 0);
        // A strip shorter than 182 is centered. Length 100 gives an offset of 70.
        if (182 > trayWidth) {
            trayScroll = 240 - trayWidth >> 1;
        }

        // An unsolved puzzle never stays in mode 0 after loading.
        if (!(sceneLoaded = restoreDialog(geometry)) && puzzlePhase == 0) {
            puzzlePhase = 1;
        }

        selectedPiece = -1;
        pieceKeySelected = false;

        // Center the view on the selected piece
        int pieceX = (sceneWidth >> 1) + geometry[pieceOffsets[puzzleTarget] + 1];
        int pieceY = (sceneHeight >> 1) + geometry[pieceOffsets[puzzleTarget] + 2];
        int targetX = 120 - scrollOffsetX;
        int targetY = 223 - scrollOffsetY;
        // Net effect: scrollOffsetX = 120 - pieceX and scrollOffsetY = 223 - pieceY. The previous
        // scroll cancels out.
        scrollOffsetX -= pieceX - targetX;
        scrollOffsetY -= pieceY - targetY;

        clampScroll(false);

        // Stored after clamping, so the saved view is always within bounds.
        targetScrollX = scrollOffsetX;
        targetScrollY = scrollOffsetY;
    }

    private static int countKind(int kind) {
        int total = 0;
        for (int i = 0; i < pieceCount; i++) {
            if (kinds[i] == kind) {
                total++;
            }
        }
        return total;
    }

    private static int findNextOf(int index, int kind) {
        // Pieces of kind 1 are ordered by their position in the strip, wrapping around
        while (kind == 1) {
            int bestPosition = trayWidth + pieceSlotSize;
            int currentPosition = -pieceSlotSize;
            if (index >= 0 && index < pieceCount) {
                currentPosition = trayPositions[index];
            }
            int best = -1;
            for (int i = 0; i < pieceCount; i++) {
                if (kinds[i] == kind && bestPosition > trayPositions[i] && trayPositions[i] > currentPosition) {
                    bestPosition = trayPositions[i];
                    best = i;
                }
            }
            if (best != -1) {
                return best;
            }
            index = -1;
        }

        // Other kinds go by index. From the last index or an invalid one the search restarts at 0.
        // From any other index it returns -1 when nothing follows.
        if (index < 0 || pieceCount - 1 <= index) {
            index = -1;
        }
        index++;
        for (; index < pieceCount; index++) {
            if (kinds[index] == kind) {
                return index;
            }
        }
        return -1;
    }

    private static int findPrevOf(int index, int kind) {
        // Pieces of kind 1 are ordered by their position in the strip, wrapping around
        while (kind == 1) {
            int bestPosition = -pieceSlotSize;
            int currentPosition = trayWidth + pieceSlotSize;
            if (index >= 0 && index < pieceCount) {
                currentPosition = trayPositions[index];
            }
            int best = -1;
            for (int i = 0; i < pieceCount; i++) {
                if (kinds[i] == kind && bestPosition < trayPositions[i] && trayPositions[i] < currentPosition) {
                    bestPosition = trayPositions[i];
                    best = i;
                }
            }
            if (best != -1) {
                return best;
            }
            index = pieceCount;
        }

        // Index 0 or an invalid index restarts the search from the last piece.
        if (index <= 0 || pieceCount <= index) {
            index = pieceCount;
        }
        index--;
        for (; index >= 0; index--) {
            if (kinds[index] == kind) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the strip length: one slot plus a 7 pixel gap per kind 1 piece, minus the last gap.
     * For example, 4 pieces with slot 30 give 4 * 37 - 7 = 141. With no such piece the result is
     * -7.
     */
    private static int layoutPieces(int kind, int gapPosition) {
        // Largest sprite size among the pieces other than the selected one
        int largest = 0;
        for (int i = 0; i < pieceCount; i++) {
            int sprite;
            int width = getSpriteWidth(sprite = geometry[pieceOffsets[i]]);
            int height = getSpriteHeight(sprite);
            int size = width > height ? width : height;
            // The selected piece is left out of the slot size.
            if (largest < size && i != puzzleTarget) {
                largest = size;
            }
        }
        int total;
        // Slots only grow. A larger sprite triggers a full relayout and shuffle; otherwise the
        // strip is only compacted.
        if (largest > pieceSlotSize) {
            if (lineColorCount > 0) {
                // With extra spacing the slot is 1.5 times the largest sprite. 40 gives 60.
                pieceSlotSize = largest + (largest >> 1);
            } else {
                pieceSlotSize = largest;
            }

            total = 0;
            for (int i = 0; i < pieceCount; i++) {
                if (1 == kinds[i]) {
                    // Positions are slot centers.
                    trayPositions[i] = total + (pieceSlotSize >> 1);
                    total += pieceSlotSize + 7;
                }
            }

            // Shuffle the positions of pieces with the same state
            for (int i = 0; i < 25; i++) {
                int first = nextRandom() % pieceCount;
                int second = nextRandom() % pieceCount;
                // Only pieces in the same state trade positions.
                if (kinds[first] == kinds[second]) {
                    int position = trayPositions[first];
                    trayPositions[first] = trayPositions[second];
                    trayPositions[second] = position;
                }
            }
        } else {
            // Close the gap left behind the given position
            total = 0;
            for (int i = 0; i < pieceCount; i++) {
                if (1 == kinds[i]) {
                    total += pieceSlotSize + 7;
                    // Every kind 1 piece after gapPosition moves back by one slot, closing the gap
                    // at gapPosition.
                    if (gapPosition < trayPositions[i]) {
                        trayPositions[i] -= pieceSlotSize + 7;
                    }
                }
            }
        }
        total -= 7;
        return total;
    }

    private static boolean canSlide(int row) {
        // A rotated piece never fits.
        if (pieceRotations[row] != 0) {
            return false;
        }

        int centerX = scrollOffsetX + (sceneWidth >> 1);
        int centerY = scrollOffsetY + (sceneHeight >> 1);
        int dxCenter = centerX - gameCursorX;
        int dyCenter = centerY - gameCursorY;

        // In spacing mode 0, identical pieces are interchangeable. The one nearest the target, by
        // summed x and y distance, takes this row's data. To count as identical, pieces need the
        // same sprite and the same link list.
        if (lineColorCount == 0) {
            // Among identical pieces take the one closest to the target
            int best = row;
            int sprite = geometry[pieceOffsets[row]];
            for (int i = 0; i < pieceCount; i++) {
                if (kinds[i] == 1 && sprite == geometry[pieceOffsets[i]]) {
                    int bestX = dxCenter + geometry[pieceOffsets[best] + 1];
                    int bestY = dyCenter + geometry[pieceOffsets[best] + 2];
                    int otherX = dxCenter + geometry[pieceOffsets[i] + 1];
                    int otherY = dyCenter + geometry[pieceOffsets[i] + 2];
                    if (absValue(bestX) + absValue(bestY) > absValue(otherX) + absValue(otherY)) {
                        boolean sameLinks = true;
                        int links = geometry[pieceOffsets[best] + 5];
                        if (links == geometry[pieceOffsets[i] + 5]) {
                            for (int j = 0; j < links; j++) {
                                if (geometry[pieceOffsets[best] + 6 + j] != geometry[pieceOffsets[i] + 6 + j]) {
                                    sameLinks = false;
                                    break;
                                }
                            }
                        } else {
                            sameLinks = false;
                        }
                        if (sameLinks) {
                            best = i;
                        }
                    }
                }
            }
            if (row != best) {
                int index = pieceOffsets[row];
                pieceOffsets[row] = pieceOffsets[best];
                pieceOffsets[best] = index;
            }
        }

        int offsetX = dxCenter + geometry[pieceOffsets[row] + 1];
        int offsetY = dyCenter + geometry[pieceOffsets[row] + 2];
        int toleranceX = 0;
        int toleranceY = 0;
        // In zoom mode 1, the tolerance grows by half the size gain of sprite + 4 over the sprite.
        if (puzzleMode == 1) {
            int sprite;
            int width = getSpriteWidth(sprite = geometry[pieceOffsets[row]]);
            int zoomedWidth;
            if ((zoomedWidth = getSpriteWidth(sprite + 4)) > width) {
                toleranceX = zoomedWidth - width >> 1;
            }
            int height = getSpriteHeight(sprite);
            int zoomedHeight;
            if ((zoomedHeight = getSpriteHeight(sprite + 4)) > height) {
                toleranceY = zoomedHeight - height >> 1;
            }
        }
        // Within 18 pixels plus the zoom allowance on each axis.
        if (absValue(offsetX) <= toleranceX + 18 && absValue(offsetY) <= toleranceY + 18) {
            // The piece fits only if one of its linked pieces is already placed
            int links = geometry[pieceOffsets[row] + 5];
            // A piece with no links never fits.
            for (int i = 0; i < links; i++) {
                int linked = geometry[pieceOffsets[row] + 6 + i];
                if (kinds[linked] == 3) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private static void rotatePiece(
            int piece,
            int turns) {
        int rotation = 0;

        switch (pieceRotations[piece]) {
            case 0:
                {
                    rotation = 0;
                    break;
                }
            case 1:
                {
                    rotation = 1;
                    break;
                }
            case 2:
                {
                    rotation = 2;
                    break;
                }
            case 3:
                {
                    rotation = 3;
                    break;
                }
            default:
                break;
        }

        // Rotation is kept within 0..3, so turns 3 is one step back. A negative sum matches no
        // case and leaves the rotation unchanged.
        rotation = (rotation + turns) % 4;

        switch (rotation) {
            case 0:
                {
                    pieceRotations[piece] = 0;
                    return;
                }
            case 1:
                {
                    pieceRotations[piece] = 1;
                    return;
                }
            case 2:
                {
                    pieceRotations[piece] = 2;
                    return;
                }
            case 3:
                {
                    pieceRotations[piece] = 3;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Returns the index of the slotNumber-th slot marker counted from 0. If there are fewer
     * markers, it returns the index of the end marker, which must exist.
     */
    private static int findSlot(int slotNumber) {
        int t = puzzleBodyStart;
        // Walk to the end marker, counting slot markers
        while (geometry[t] != -16777209) {
            if (geometry[t] == -16777212) {
                if (slotNumber == 0) {
                    return t;
                }
                slotNumber--;
            }
            t++;
        }

        return t;
    }

    private static void handlePuzzleKey(int keyCode) {
        // Acts on at most one key until keyHandled is cleared, and never after the puzzle is
        // solved.
        if (!keyHandled && !sceneLoaded) {
            if (keyMatches(keyCode, 199)) {
                keyHandled = true;
                pieceActionPending = true;
                return;
            }

            if (selectedPiece != -1) {
                if (keyMatches(keyCode, 204)) {
                    keyHandled = true;
                    rotatePiece(selectedPiece, 3);
                    // Rotation starts a 3000 cooldown.
                    trayHintTime = 3000;
                    return;
                }
                if (keyMatches(keyCode, 204)) {
                    keyHandled = true;
                    rotatePiece(selectedPiece, 1);
                    trayHintTime = 3000;
                    return;
                }
            }

            int trayCount = 0;
            // Strip navigation is allowed only while no piece is in state 2 and the strip is not
            // empty. This also keeps findPrevOf and findNextOf from looping forever.
            if (countKind(2) == 0) {
                trayCount = countKind(1);
            }

            if (keyMatches(keyCode, 131076) && trayCount > 0) {
                keyHandled = true;
                selectedPiece = findPrevOf(selectedPiece, 1);
                pieceKeySelected = true;
                return;
            }

            if (keyMatches(keyCode, 131078) && trayCount > 0) {
                keyHandled = true;
                selectedPiece = findNextOf(selectedPiece, 1);
                pieceKeySelected = true;
                return;
            }
        }
    }

    // keeps the dragged piece in view and scrolls the board and the evidence tray
    private static void scrollBoard(boolean dragging, boolean slidable) {
        // The step scales with frame time. For example, frameDelta 50 gives 240*50 >> 11 = 5 px.
        // It is floored at 1 so the board still moves on very short frames.
        final int step = 240 * frameDelta >> 11;
        boardScrollStep = step > 0 ? step : 1;
        if (pieceSlidingOut == 0 && dragging && !slidable) {
            int over;
            // The dragged piece's right edge is past the 240 px screen. Scroll the board left by
            // the overshoot, but by no more than one step per frame. The other three checks mirror
            // this for the left, bottom and top edges.
            if ((over = gameCursorX + (pieceSlotSize >> 1) - 240) > 0) {
                if (over < boardScrollStep) { gameCursorX -= over; scrollOffsetX -= over; }
                else                { gameCursorX -= boardScrollStep; scrollOffsetX -= boardScrollStep; }
                targetScrollX = scrollOffsetX;
            }
            if ((over = gameCursorX - (pieceSlotSize >> 1)) < 0) {
                if (over > -boardScrollStep) { gameCursorX -= over; scrollOffsetX -= over; }
                else                 { gameCursorX += boardScrollStep; scrollOffsetX += boardScrollStep; }
                targetScrollX = scrollOffsetX;
            }
            // The bottom limit stops bottomBarHeight above the 298 px play area.
            if ((over = gameCursorY + (pieceSlotSize >> 1) - (298 - bottomBarHeight)) > 0) {
                if (over < boardScrollStep) { gameCursorY -= over; scrollOffsetY -= over; }
                else                { gameCursorY -= boardScrollStep; scrollOffsetY -= boardScrollStep; }
                targetScrollY = scrollOffsetY;
            }
            if ((over = gameCursorY - (pieceSlotSize >> 1)) < 0) {
                if (over > -boardScrollStep) { gameCursorY -= over; scrollOffsetY -= over; }
                else                 { gameCursorY += boardScrollStep; scrollOffsetY += boardScrollStep; }
                targetScrollY = scrollOffsetY;
            }
        }
        final int prevScrollX = trayScroll;
        if (selectedPiece != -1 && kinds[selectedPiece] == 1) {
            int cardX;
            if ((cardX = trayScroll + trayPositions[selectedPiece]) - (pieceSlotSize >> 1) < trayLeft) {
                trayScroll += boardScrollStep << 1;
            } else if (cardX + (pieceSlotSize >> 1) > trayLeft + trayViewWidth) {
                trayScroll -= boardScrollStep << 1;
            }
        }
        int minOffsetX;
        // A board wider than 240 px scrolls between -(sceneWidth - 240) and 0. A narrower one is
        // centred, so sceneWidth 200 gives offset 20.
        if ((minOffsetX = -sceneWidth + 240) < 0) {
            scrollOffsetX = clampWithInertia(3, scrollOffsetX, minOffsetX, 0, false, true);
        } else {
            scrollOffsetX = (240 - sceneWidth) >> 1;
        }
        int minOffsetY;
        if ((minOffsetY = -sceneHeight + 298) < 0) {
            scrollOffsetY = clampWithInertia(3, scrollOffsetY, minOffsetY, 0, true, true);
        } else {
            scrollOffsetY = trayBottom + ((298 - sceneHeight) >> 1);
        }
        clampScroll(false);
        targetScrollY = scrollOffsetY;
        targetScrollX = scrollOffsetX;
        // trayScrollMin >= trayScrollMax means the tray content fits its window, so the tray is
        // centred instead. For example, span 150 gives trayScroll 45.
        if (trayScrollMin >= trayScrollMax) {
            trayScroll = 240 - trayWidth >> 1;
            return;
        }
        if (dragging) {
            trayScroll = clamp(trayScroll, trayScrollMin, trayScrollMax);
            return;
        }
        // Allows up to 7 px of overscroll past either end before the hard clamp below pulls it
        // back.
        trayScroll = clampWithInertia(7, trayScroll, trayScrollMin - 7, trayScrollMax + 7, false, true);
        // Accumulates tray movement in trayMoved. updateState treats movement beyond ±3 px as
        // a swipe rather than a tap on a card.
        trayMoved += trayScroll - prevScrollX;
        int hitId;
        // holding a scroll arrow (5000 left, 5001 right) keeps the tray moving
        if (isKeyDown(251) && (hitId = findHitArea(touchX, touchY)) == findHitArea(pressX, pressY) && (hitId == 5000 || hitId == 5001)) {
            trayScroll += (boardScrollStep << 1) * (hitId == 5000 ? 1 : -1);
        }
        trayScroll = clamp(trayScroll, trayScrollMin, trayScrollMax);
        // The result accumulates in traySwipeY, which updateState compares with 3 to accept a
        // held card before 250 ms have passed.
        traySwipeY += clampWithInertia(7, 0, -7, 7, true, true);
    }

    // advancer: ease toward scroll target, then run the state machine; returns whether to stay in the loop
    private static boolean updateState() {
        // Eases each offset toward its target by one step per frame without overshooting.
        if (scrollOffsetX < targetScrollX && (scrollOffsetX += boardScrollStep) > targetScrollX) scrollOffsetX = targetScrollX;
        if (scrollOffsetX > targetScrollX && (scrollOffsetX -= boardScrollStep) < targetScrollX) scrollOffsetX = targetScrollX;
        if (scrollOffsetY < targetScrollY && (scrollOffsetY += boardScrollStep) > targetScrollY) scrollOffsetY = targetScrollY;
        if (scrollOffsetY > targetScrollY && (scrollOffsetY -= boardScrollStep) < targetScrollY) scrollOffsetY = targetScrollY;
        switch (puzzlePhase) {
            case 0: if (!updateDialog()) { puzzlePhase = 1; sceneLoaded = false; } break;
            case 1: {
                int result = 0;
                if (panelReveal < 300) { panelReveal = 300; break; } // wait for scene reveal
                // No input is handled until the board has reached its scroll target.
                if (scrollOffsetX != targetScrollX || scrollOffsetY != targetScrollY) break;
                // Capped at 3000. While it is below 3000, drawBoard plays the hint animation on
                // the first tray card.
                if (trayHintTime < 3000 && (trayHintTime += frameDelta) > 3000) trayHintTime = 3000;
                // Solved when every piece has kind 3 (placed). Kinds used here: 1 is in the tray,
                // 2 is being dragged, 3 is placed.
                if (countKind(3) == pieceCount) {
                    // solved
                    runScript(geometry, findSlot(1));
                    // Targets the board centre at (120, 149), half of the 240 x 298 play area.
                    targetScrollX = 120 - centerX; targetScrollY = 149 - centerY;
                    result = 1;
                } else {
                    boolean isTap = false, isDragging = countKind(2) > 0,
                            canOfferCard = isDragging && canSlide(selectedPiece);
                    if (!isDragging) { updateDragState(7); updateDragState(3); }
                    if (isTapOrForced(true)) {
                        if (isDragging) { pieceActionPending = true; touchConsumed = true; }
                        else if (-3 <= trayMoved && trayMoved <= 3) {
                            int hit = findHitArea(lastTouchX, lastTouchY);
                            if (hit >= 5002 && hit <= 5999) {
                                // Touch ids 5002 and up map to piece index id - 5002. Ids 5000 and
                                // 5001 are the tray arrows.
                                isTap = pieceActionPending = true; selectedPiece = hit - 5000 - 2;
                                pieceKeySelected = false; touchConsumed = true;
                            }
                        }
                        trayPressTimer = -1;
                    } else if (isKeyDown(251) && !touchConsumed && !touchWasDown) {
                        int hit = findHitArea(touchX, touchY);
                        if (!isDragging && hit >= 5002 && hit <= 5999) {
                            touchConsumed = true; trayMoved = 0; traySwipeY = 0; trayPressTimer = 0;
                        } else if (isDragging) { pieceActionPending = true; touchConsumed = true; trayPressTimer = -1; }
                        else { selectedPiece = -1; pieceKeySelected = false; trayPressTimer = -1; }
                    } else if (isKeyDown(251)) {
                        if (trayPressTimer >= 0 && trayPressTimer <= 250) {
                            // A card is picked after a 250 ms hold, or sooner once trayMoved
                            // reaches 3, provided the tray has moved no more than 3 px.
                            if ((trayPressTimer += frameDelta) >= 250 && -3 <= trayMoved && trayMoved <= 3
                                    || trayPressTimer < 250 && 3 <= traySwipeY && -3 <= trayMoved && trayMoved <= 3) {
                                trayPressTimer = -1;
                                int hit = findHitArea(touchX, touchY);
                                if (!isDragging && hit >= 5002 && hit <= 5999) {
                                    pieceActionPending = true; selectedPiece = hit - 5000 - 2;
                                    pieceKeySelected = false;
                                }
                            } else if (trayPressTimer > 250) { trayPressTimer = -1; selectedPiece = -1; pieceKeySelected = false; }
                        }
                        // Keeps the dragged piece 35 px above the touch point.
                        if (isDragging) { gameCursorX = touchX; gameCursorY = touchY - 35; }
                    } else {
                        if (!pieceKeySelected) selectedPiece = -1;
                        trayPressTimer = -1;
                    }
                    if (selectedPiece != -1) {
                        if (pieceActionPending) {
                            if (kinds[selectedPiece] == 1) { // evidence -> board
                                if (isTap) {
                                    // Tapping a tray card rotates it instead of lifting it, and
                                    // ends the hint animation.
                                    rotatePiece(selectedPiece, 1);
                                    trayHintTime = 3000;
                                    selectedPiece = -1; pieceKeySelected = false;
                                } else {
                                    gameCursorX = trayScroll + trayPositions[selectedPiece]; gameCursorY = trayY; kinds[selectedPiece] = 2;
                                    if (pieceKeySelected) pieceSlidingOut = 1;
                                    resetDragArea(7); resetDragArea(3);
                                }
                                pieceActionPending = false;
                                scrollBoard(isDragging, canOfferCard);
                                result = 0;
                            } else if (isDragging) { // board piece drag
                                if (canOfferCard) {
                                    kinds[selectedPiece] = 1;
                                    // The kind is briefly set back to 1 so findNextOf still sees
                                    // this piece in the tray.
                                    int wasFirst = selectedPiece == findNextOf(-1, 1) ? 1 : 0;
                                    kinds[selectedPiece] = 3; trayWidth = layoutPieces(1, trayPositions[selectedPiece]);
                                    // Centre the newly placed piece: work out the scroll that puts
                                    // it mid-board, clamp it, store it as the easing target in
                                    // targetScrollX/targetScrollY, then restore the current offsets
                                    // so updateState slides there instead of jumping.
                                    int nextSlot = geometry[pieceOffsets[selectedPiece] + 3],
                                            savedX = scrollOffsetX, savedY = scrollOffsetY,
                                            pieceX = (sceneWidth >> 1) + geometry[pieceOffsets[selectedPiece] + 1],
                                            pieceY = (sceneHeight >> 1) + geometry[pieceOffsets[selectedPiece] + 2],
                                            targetX = 120 - scrollOffsetX,
                                            targetY = trayBottom + (298 - trayBottom >> 1) - scrollOffsetY;
                                    // The new offset moves the piece's board point onto the
                                    // target. For example, pieceX 150 with targetX 100 moves
                                    // scrollOffsetX 50 to the left.
                                    scrollOffsetX -= pieceX - targetX; scrollOffsetY -= pieceY - targetY;
                                    clampScroll(false);
                                    targetScrollX = scrollOffsetX; targetScrollY = scrollOffsetY;
                                    scrollOffsetX = savedX; scrollOffsetY = savedY;
                                    // Removes the placed card's touch rectangle so it can no
                                    // longer be picked from the tray.
                                    removeHitAreas(5002 + selectedPiece, 5002 + selectedPiece);
                                    if (countKind(1) > 0)
                                        if (wasFirst == 1) selectedPiece = findNextOf(-1, 1);
                                        else selectedPiece = findPrevOf(selectedPiece, 1);
                                    else selectedPiece = -1;
                                    pieceKeySelected = true; selectedPiece = -1; pieceKeySelected = false;
                                    pieceActionPending = false;
                                    if (nextSlot != -1) { runScript(geometry, findSlot(nextSlot)); result = -1; }
                                    else result = 0;
                                } else {
                                    kinds[selectedPiece] = 1; int nextSlot = -1;
                                    // Dropping inside the band between the header and the tray
                                    // returns the card without penalty. Dropping anywhere else
                                    // costs energy and runs the script at the piece's fifth
                                    // geometry field, if there is one.
                                    boolean inTray = getFontHeight(1024) + 9 <= gameCursorY && gameCursorY <= trayBottom;
                                    if (!inTray) { lowerRating(1); vibrateForLevel(0); nextSlot = geometry[pieceOffsets[selectedPiece] + 4]; }
                                    selectedPiece = -1; pieceKeySelected = false; pieceActionPending = false;
                                    scrollBoard(isDragging, canOfferCard);
                                    if (nextSlot != -1) { runScript(geometry, findSlot(nextSlot)); result = -1; }
                                    else result = 0;
                                }
                            } else {
                                pieceActionPending = false;
                                scrollBoard(isDragging, canOfferCard);
                                result = 0;
                            }
                        } else {
                            // direction keys move the dragged piece one step per press
                            if (isDragging && !keyHandled) {
                                if (isKeyDown(131076)) { gameCursorX -= boardScrollStep; keyHandled = true; }
                                else if (isKeyDown(131078)) { gameCursorX += boardScrollStep; keyHandled = true; }
                                else if (isKeyDown(131072)) { gameCursorY -= boardScrollStep; keyHandled = true; }
                                else if (isKeyDown(131074)) { gameCursorY += boardScrollStep; keyHandled = true; }
                            }
                            pieceActionPending = false;
                            scrollBoard(isDragging, canOfferCard);
                            result = 0;
                        }
                    } else {
                        pieceActionPending = false;
                        scrollBoard(isDragging, canOfferCard);
                        result = 0;
                    }
                }
                // -1 means a script was started, so the flow goes back to scroll phase 0. 1 means
                // solved, so phase 2 runs the closing scroll and then leaves the loop.
                if (result != 0) {
                    if (result == -1) puzzlePhase = 0;
                    else { setTaskFlag(0, 1); puzzlePhase = 2; }
                    sceneLoaded = true;
                }
                break;
            }
            // Phase 2 restarts the reveal from 0. Returning false ends the caller's loop.
            case 2: if (panelReveal > 0) { panelReveal = 0; break; } if (!updateDialog()) { sceneLoaded = false; return false; } break;
            default: break;
        }
        return true;
    }


    private static void drawCard(int sprite, int piece, int posx, int posy, boolean highlight) {
        int orientation = pieceRotations[piece];
        if (highlight && !slotFocused) drawPlainPanel(-2048, posx - (pieceSlotSize >> 1), posy - (pieceSlotSize >> 1), pieceSlotSize, pieceSlotSize);
        if (lineColorCount > 0 && sprite != -1) {
            int slot = pieceOffsets[piece], pieceX = geometry[slot + 1], pieceY = geometry[slot + 2],
                    links = geometry[slot + 5];
            // connector lines to each linked piece
            for (int link = 0; link < links; link++) {
                int member = geometry[slot + 6 + link];
                int memberSlot = pieceOffsets[member], memberX = geometry[memberSlot + 1],
                        memberY = geometry[memberSlot + 2], memberLinks = geometry[memberSlot + 5],
                        color, dx = memberX - pieceX, dy = memberY - pieceY;
                // The link colour comes from the end with more links, with ties going to the lower
                // index. Both ends therefore pick the same entry, cycling through the table modulo
                // lineColorCount.
                if (links < memberLinks)
                    color = geometry[puzzleHeaderLen + piece % lineColorCount];
                else if (links <= memberLinks && piece < member)
                    color = geometry[puzzleHeaderLen + piece % lineColorCount];
                else
                    color = geometry[puzzleHeaderLen + member % lineColorCount];
                boolean render = true;
                // If either end of a link is not placed on the board (a dragged piece that cannot
                // slide counts as not placed), the connector is drawn at half length. Otherwise it
                // is drawn only once per pair: from the lower index, and never from the dragged
                // side.
                if (kinds[piece] != 3 && (kinds[piece] != 2 || !canSlide(piece)) || kinds[member] != 3 && (kinds[member] != 2 || !canSlide(member))) {
					dx>>=1;
					dy>>=1;
                } else if (kinds[piece] == 2 || kinds[member] == 3 && piece > member) {
					render = false;
                }
                if (render) {
                    int rx = dx, ry = dy;
                    // Turns the offset by the piece's orientation in quarter turns. Case 1 maps
                    // (x, y) to (-y, x), and case 2 flips both signs.
                    switch (orientation) {
                        case 1: dx = -ry; dy = rx; break;
                        case 2: dx = -dx; dy = -dy; break;
                        case 3: dx = ry; dy = -rx; break;
                        default: break;
                    }
                    drawThickLine(posx, posy, posx + dx, posy + dy, color);
                }
            }
            drawSprite(sprite, posx, posy, 3, 0);
        } else {
            if (sprite != -1)
                drawSprite(sprite + orientation, posx, posy, 3, 0);
        }
    }

    private static void drawBoard() {
        int boardx = scrollOffsetX + (sceneWidth >> 1), boardy = scrollOffsetY + (sceneHeight >> 1),
                textHeight = getFontHeight(1024),
                panelHeight = pieceSlotSize + textHeight + 27,
                panelTop = panelHeight * panelReveal / 300 - panelHeight,
                titleY = selectByFlags(panelTop + 4, -textHeight - 9, 7),
                trayCenterY = panelTop + textHeight + (pieceSlotSize >> 1) + 18;
        // The tray window spans x 29..211. trayScrollMin lets the tray's right end reach the window
        // edge, so span 300 gives trayScroll a range of -89..29.
        trayLeft = 29; trayBottom = panelTop + panelHeight; trayViewWidth = 182; trayScrollMin = trayLeft - (trayWidth - trayViewWidth); trayScrollMax = trayLeft; trayY = trayCenterY; resetClip();
        for (int i = 0; i < pieceCount; i++)
            if (kinds[i] == 3) {
                int sprite = geometry[pieceOffsets[i]];
                // Mode 1 uses the sprite set 4 ids further on.
                if (puzzleMode == 1) sprite += 4;
                drawCard(sprite, i, boardx + geometry[pieceOffsets[i] + 1], boardy + geometry[pieceOffsets[i] + 2], false);
            }

        int panelY = panelTop + (textHeight + 9);
        int panelH = panelHeight - (textHeight + 9);
        currentGraphics.setColor(4341053);
        currentGraphics.fillRect(0, panelY, 240, panelH);
        currentGraphics.setColor(2105376);
        currentGraphics.drawRect(0, panelY, 239, panelH - 1);
        drawScrollingText(1024, strings[puzzleTitle % 65440], 17, 7, titleY, 226, 16777215);
        setClipRect(trayLeft, 0, trayViewWidth, 298);
        for (int i = 0; i < pieceCount; i++)
            if (kinds[i] == 1 || kinds[i] == 2) {
                int sprite = geometry[pieceOffsets[i]], cx = trayScroll + trayPositions[i], cy = trayY;
                if (kinds[i] == 2) {
                    sprite = -1;
                } else {
                    int cardx = cx - (pieceSlotSize >> 1);
                    // The touch rectangle is cut to the visible part of the card, so the
                    // clipped-off part cannot be hit.
                    if (cardx < trayLeft + trayViewWidth && cardx + pieceSlotSize > trayLeft) {
                        int visibleWidth = pieceSlotSize;
                        if (cardx < trayLeft) {
                            visibleWidth -= trayLeft - cardx;
                            cardx = trayLeft;
                        } else if (cardx + visibleWidth > trayLeft + trayViewWidth) {
                            visibleWidth = trayLeft + trayViewWidth - cardx;
                        }
                        addHitArea(cardx, cy - (pieceSlotSize >> 1), visibleWidth, pieceSlotSize, i + 5002);
                    }
                }
                drawCard(sprite, i, cx, cy, selectedPiece == i);
                // The hint plays on the card at tray position pieceSlotSize/2, in four 250 ms
                // phases per second. The clip is widened for the hint and restored afterwards.
                if (trayPositions[i] == pieceSlotSize >> 1 && trayHintTime < 3000) {
                    setClipRect(0, 0, 240, 298);
                    int hintTime = trayHintTime % 1000;
                    if (hintTime < 250) {
                        drawSprite(24, cx, cy, 33, 0);
                    } else if (hintTime < 500) {
                        drawSprite(24, cx, cy, 6, 1);
                    } else if (hintTime < 750) {
                        drawSprite(24, cx, cy, 17, 2);
                    } else {
                        drawSprite(24, cx, cy, 10, 3);
                    }
                    setClipRect(trayLeft, 0, trayViewWidth, 298);
                }
            }
        setClipRect(0, 0, 240, 298);
        // scroll arrows when the tray is wider than its window
        if (trayWidth > trayViewWidth) {
            // An arrow shows only when there is more tray in that direction. Its touch area is
            // twice the drawn width.
            if (trayScroll < trayScrollMax) {
                drawArrow(7, trayCenterY - 14, 15, 28, 0);
                addHitArea(-1, trayCenterY - 14, 30, 28, 5000);
            }
            if (trayScroll > trayScrollMin) {
                drawArrow(219, trayCenterY - 14, 15, 28, 0);
                addHitArea(211, trayCenterY - 14, 30, 28, 5001);
            }
        }
        for (int i = 0; i < pieceCount; i++)
            if (kinds[i] == 2) {
                int sprite = geometry[pieceOffsets[i]];
                int px = gameCursorX, py = gameCursorY;
                // A dragged piece that can slide into place is shown at its board position.
                if (selectedPiece == i && canSlide(i)) {
                    px = boardx + geometry[pieceOffsets[i] + 1];
                    py = boardy + geometry[pieceOffsets[i] + 2];
                }
                drawCard(sprite, i, px, py, false);
                if (pieceKeySelected) {
                    drawSprite(16, gameCursorX, gameCursorY + 17, 17, 0);
                } else {
                    drawSprite(17, gameCursorX, gameCursorY + 17 - 10, 17, 0);
                }
                // After a drop back onto the tray, the card falls 16 steps per frame until it
                // reaches the tray line, then pieceSlidingOut resets.
                if (pieceSlidingOut == 1 && gameCursorY < trayBottom + (pieceSlotSize >> 1)) {
                    if ((gameCursorY += boardScrollStep << 4) > trayBottom + (pieceSlotSize >> 1)) {
                        gameCursorY = trayBottom + (pieceSlotSize >> 1);
                    }
                } else if (pieceSlidingOut == 1) {
                    pieceSlidingOut = 0;
                }
            }
        // Repaints the two regions once, after the panel has fully slid in.
        if (dragAreasPending == 1 && panelReveal == 300) {
            dragAreasPending = 0;
            initDragArea(3, 0, panelY + panelH, 240, 298 - panelY - panelH - bottomBarHeight, true);
            initDragArea(7, 0, panelY, 240, panelH, true);
        }
    }
	
    // writes the evidence records (every third value as int, the rest as bytes)
    private static void saveRecords() {
        if (goalTable == null) return;
        int len = goalTable.length;
        try {
            byteBuffer = new ByteArrayOutputStream(); dataOut = new DataOutputStream(byteBuffer);
            // Layout: the count as an int, then per record a byte, a byte and an int. writeByte
            // keeps only the low 8 bits.
            dataOut.writeInt(len);
            for (int i = 0; i < len; i++)
                if (i % 3 == 2) dataOut.writeInt(goalTable[i]);
                else dataOut.writeByte(goalTable[i]);
        } catch (Exception ignored) {}
        byte[] data = byteBuffer.toByteArray();
        byteBuffer = null; dataOut = null;
        saveRecord("nciEvi", data);
    }

    // reads the evidence records back in the layout written by saveRecords
    private static void loadRecords() {
        byte[] buffer = loadRecord("nciEvi"); if (buffer == null) return;
        try {
            currentReader = openReader(buffer);
            // Big-endian int read, matching DataOutputStream. A record too short to read gives -1.
            int size = (currentReader.position += 4) > currentReader.limit && !ensureAvailable(currentReader, 4) ? -1
                    : currentReader.buffer[currentReader.position - 4] << 24 | (currentReader.buffer[currentReader.position - 3] & 0xff) << 16
                    | (currentReader.buffer[currentReader.position - 2] & 0xff) << 8 | currentReader.buffer[currentReader.position - 1] & 0xff;
            // The array is reallocated only when the stored count differs from its length.
            if (goalTable.length != size) { goalTable = null; goalTable = new int[size]; }
            for (int i = 0; i < size; i++) {
                int value;
                if (i % 3 == 2) {
                    value = (currentReader.position += 4) > currentReader.limit && !ensureAvailable(currentReader, 4) ? -1
                            : currentReader.buffer[currentReader.position - 4] << 24 | (currentReader.buffer[currentReader.position - 3] & 0xff) << 16
                            | (currentReader.buffer[currentReader.position - 2] & 0xff) << 8 | currentReader.buffer[currentReader.position - 1] & 0xff;
                } else {
                    // Bytes come back sign-extended, so a stored 200 reads as -56.
                    value = ++currentReader.position > currentReader.limit && !ensureAvailable(currentReader, 1) ? -1 : (int) currentReader.buffer[currentReader.position - 1];
                }
                goalTable[i] = value;
            }
            currentReader = closeReader(currentReader);
        } catch (Exception ignored) {}
    }

    private static void rebuildGoalLabels(int width) {
        // The old labels are cleared before the new ones are built.
        goalLabelWidth = width; clearStrings(goalLabels);
        goalLabels = null; goalLabels = buildMenuLabels(width, goalTable, 3, 2, 0);
    }

    private static int countGoals(int flagValue) {
		return countRecordsWithFlag(goalTable, 3, flagValue);
	}

    private static boolean completeGoal(int id, int flagValue, boolean override) {
        boolean set; goalButtonBlinks = true; blinkTime = 0;
        if (set = setRecordFlag(goalTable, 3, id, 1, true)) {
            while (findReadyScene());
            // Labels are rebuilt only when the flag was actually set.
            rebuildGoalLabels(goalLabelWidth);
        }
        return set;
    }

    // true if the record exists and its low five flag bits equal flagValue
    private static boolean hasRecordFlag(int id, int flagValue) {
        int index = findRecordIndex(goalTable, 3, id);
        if (index != -1) {
            // The second field of each three-value record holds the flags.
            return (goalTable[index * 3 + 1] & 0x1f) == flagValue;
        }
        return false;
    }

    /**
     * index is used directly as a record index, not looked up like in hasRecordFlag.
     */
    private static int getRecordValue(int index, int column) {
		return goalTable[index * 3 + 1];
	}
	
    private static int findGoalIndex(int id) {
        return findRecordIndex(goalTable, 3, id);
    }

    // writes the object records as ints
    private static void saveObjects() {
        if (taskTable == null) return;
        int len = taskTable.length;
        try {
            byteBuffer = new ByteArrayOutputStream(); dataOut = new DataOutputStream(byteBuffer);
            // Layout: the count followed by every value as an int.
            dataOut.writeInt(len);
            for (int i = 0; i < len; i++)
                dataOut.writeInt(taskTable[i]);
        } catch (Exception ignored) {}
        byte[] data = byteBuffer.toByteArray();
        byteBuffer = null; dataOut = null;
        saveRecord("nciObj", data);
    }

	private static void loadObjectTable() {
		byte[] data;
		if ((data = loadRecord("nciObj")) == null) {
			return;
		}
		try {
			currentReader = openReader(data);
			// big-endian int, or -1 when the reader runs out of data
			int count = (currentReader.position += 4) > currentReader.limit && !ensureAvailable(currentReader, 4) ? -1
					: currentReader.buffer[currentReader.position - 4] << 24 | (currentReader.buffer[currentReader.position - 3] & 0xff) << 16
					| (currentReader.buffer[currentReader.position - 2] & 0xff) << 8 | currentReader.buffer[currentReader.position - 1] & 0xff;
			// The record holds only the flat array and no row width, so goalLabelWidth from the
			// current scene script must match the one used when the record was written.
			if (taskTable.length != count) {
				taskTable = null;
				taskTable = new int[count];
			}
			for (int i = 0; i < count; i++) {
				taskTable[i] = (currentReader.position += 4) > currentReader.limit && !ensureAvailable(currentReader, 4) ? -1
						: currentReader.buffer[currentReader.position - 4] << 24 | (currentReader.buffer[currentReader.position - 3] & 0xff) << 16
						| (currentReader.buffer[currentReader.position - 2] & 0xff) << 8 | currentReader.buffer[currentReader.position - 1] & 0xff;
			}
			currentReader = closeReader(currentReader);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Each row of goalTable is id, type, a value the scan never reads, three list counts, and then
	 * the three lists. A type 2 row activates with flag 0 when every row named in its first list
	 * has type 1, or when every item in its second list has state 1. A type 0 row activates with
	 * flag 1 when every item in its third list has state 1.
	 */
	private static boolean findReadyScene() {
		// setTaskFlag calls back into this method, so this guard stops a scan from starting
		// inside another scan.
		if (findingReadyScene) {
			return false;
		}
		findingReadyScene = true;
		int rows = taskTable.length / preloadRowWidth;
		int row = 0;
		for (int index = 0; index < rows; index++) {
			int type;
			if ((type = taskTable[row + 1]) == 2) {
				int count;
				if ((count = taskTable[row + 3]) > 0) {
					int k = row + 6;
					int match = 1;
					for (int n = 0; n < count; n++) {
						// This gives the start of the row with the named id, and offset + 1 is
						// that row's type.
						int offset = findRowStart(taskTable, preloadRowWidth, taskTable[k++]);
						if (taskTable[offset + 1] != 1) {
							match = 0;
							break;
						}
					}
					if (match == 1 && setTaskFlag(taskTable[row], 0)) {
						findingReadyScene = false;
						return true;
					}
				}
				if ((count = taskTable[row + 4]) > 0) {
					int k = row + 6 + taskTable[row + 3];
					int match = 1;
					for (int n = 0; n < count; n++) {
						if (getRecordValue(findGoalIndex(taskTable[k++]), 1) != 1) {
							match = 0;
							break;
						}
					}
					if (match == 1 && setTaskFlag(taskTable[row], 0)) {
						findingReadyScene = false;
						return true;
					}
				}
			}
			int count;
			if (type == 0 && (count = taskTable[row + 5]) > 0) {
				int k = row + 6 + taskTable[row + 3] + taskTable[row + 4];
				int match = 1;
				for (int n = 0; n < count; n++) {
					if (getRecordValue(findGoalIndex(taskTable[k++]), 1) != 1) {
						match = 0;
						break;
					}
				}
				if (match == 1 && setTaskFlag(taskTable[row], 1)) {
					findingReadyScene = false;
					return true;
				}
			}
			row += preloadRowWidth;
		}
		findingReadyScene = false;
		return false;
	}

	/**
	 * The old labels are cleared before new ones are built for the chosen scene.
	 */
	private static void rebuildTaskLabels(int width) {
		taskLabelWidth = width;
		clearStrings(taskLabels);
		taskLabels = null;
		taskLabels = buildMenuLabels(width, taskTable, preloadRowWidth, 2, 1);
	}

	private static int findTaskIndex(int id) {
		return findRecordIndex(taskTable, preloadRowWidth, id);
	}

	private static boolean setTaskFlag(int sceneId, int flagValue) {
		boolean ok;
		// A taskLabelWidth of -1 means the task labels are not built yet, so no rescan follows the
		// flag change.
		if ((ok = setRecordFlag(taskTable, preloadRowWidth, sceneId, flagValue, true)) && taskLabelWidth != -1) {
			// keep activating until no further scene becomes ready
			while (findReadyScene()) {
			}
			rebuildTaskLabels(taskLabelWidth);
		}
		return ok;
	}

	private static int getTaskRecordValue(int row, int col) {
		return taskTable[row * preloadRowWidth + 1];
	}

	private static int loadEpisodeScript(int[] script, int start) {
		lastSceneId = script[1];
		int i = 2;
		do {
			switch (script[i]) {
			case -16777216: {
				i = skipBlock(script, i);
				break;
			}
			// The values between the opening and closing markers become inventoryTable, and parsing
			// resumes after the closing marker.
			case -16777171: {
				int n = 0;
				int begin = i + 1;
				int k = begin;
				do {
					n++;
					k++;
				} while (script[k] != -16777170);
				inventoryTable = null;
				inventoryTable = new int[n];
				System.arraycopy(script, begin, inventoryTable, 0, n);
				i = k + 1;
				break;
			}
			case -16777016: {
				i = collectSegments(script, i);
				break;
			}
			case -16776995: {
				i++;
				break;
			}
			case -16776960: {
				i = loadShapes(script, i);
				break;
			}
			default: {
				break;
			}
			}
		} while (i < script.length);
		return -100;
	}

	/**
	 * The key joins the two numbers, so episode 3 and scene 2 give "EPISODE3_SCENE2". A result of
	 * -100 means the scene is built from the resource data instead.
	 */
	private static int loadEpisodeScene(int sceneNo) {
		int result;
		sceneDataId = sceneNo;
		if ((result = selectEpisode(10, new StringBuffer().append("EPISODE").append(lastEpisodeNo).append("_SCENE").append(sceneDataId).toString())) == -100) {
			loadSection(14);
			loadTexts(17);
			result = loadSceneScript(loadIntSection(10, 65541, null), 0);
		}
		return result;
	}

	/**
	 * The script holds the next scene's id at 1, the preload count at 2 and the chunk count at 3.
	 * The preload ids start at 4, then the chunk ids, then the marked blocks. With 2 preloads and
	 * 1 chunk, the preloads sit at 4 and 5, the chunk at 6, and the blocks start at 7.
	 */
	private static int loadSceneScript(int[] script, int start) {
		nextSceneId = script[1];
		scenePreloads = null;
		scenePreloads = new int[script[2]];
		System.arraycopy(script, 4, scenePreloads, 0, scenePreloads.length);
		// This table maps a preload id to a section to load, where -1 means there is nothing to
		// load.
		int[] sectionMap = loadIntSection(packForSection(65543), 65543, null);
		for (int j = 0; j < scenePreloads.length; j++) {
			if (sectionMap[scenePreloads[j]] != -1) {
				loadSection(sectionMap[scenePreloads[j]]);
			}
		}
		int i = 4 + scenePreloads.length;
		for (int j = 0; j < script[3]; j++) {
			runScriptChunk(script[i]);
			i++;
		}
		bottomBarHeight = 33;
		subState = -1;
		removeHitArea(-1);
		overlayTime = 0;
		for (int j = 0; j < 4; j++) {
			portraitSlots[j] = -1;
		}
		do {
			switch (script[i]) {
			case -16777212:
				sceneType = 1;
				i = runScript(script, i);
				sceneLoaded = true;
				break;
			case -16777198:
				i = parseBlock(script, i);
				break;
			case -16777196:
				sceneType = 2;
				i = parseScript(script, i);
				break;
			case -16777166:
				sceneType = 4;
				i = loadScript(script, i);
				break;
			case -16777086: {
				int begin = i + 1;
				taskLabelWidth = -1;
				// A scene table therefore has rows of at least 3 ints even when every record is
				// shorter.
				preloadRowWidth = 3;
				findingReadyScene = false;
				// first pass: count records and find the widest one
				int n = 0;
				int r = begin;
				while (script[r] != -16777085) {
					int size = 6 + script[r + 3] + script[r + 4] + script[r + 5];
					if (preloadRowWidth < size) {
						preloadRowWidth = size;
					}
					r += size;
					n++;
				}
				// Every row is padded to the widest record so that row n starts at n *
				// goalLabelWidth. For example, records of 8 and 11 ints give goalLabelWidth 11 and
				// 22 ints, and the shorter row ends in zeros.
				taskTable = null;
				taskTable = new int[n * preloadRowWidth];
				int src = begin;
				int dest = 0;
				while (script[src] != -16777085) {
					int size = 6 + script[src + 3] + script[src + 4] + script[src + 5];
					System.arraycopy(script, src, taskTable, dest, size);
					src += size;
					dest += preloadRowWidth;
				}
				i = src + 1;
				break;
			}
			case -16777066: {
				sceneType = 7;
				int begin = i;
				lensImage = script[begin + 3];
				partsLeft = script[begin + 2];
				lensWidth = script[begin + 4];
				lensHeight = script[begin + 5];
				int j;
				for (j = begin; script[j] != -16777210; j++) {
				}
				// Offsets are kept relative to begin so that they index scenePreloads after the
				// copy below.
				branchOptionStart = j - begin + 1;
				for (; script[j] != -16777064; j++) {
				}
				partTableStart = j - begin + 1;
				for (; script[j] != -16777065; j++) {
				}
				int size = j - begin + 1;
				lensScript = null;
				lensScript = new int[size];
				System.arraycopy(script, begin, lensScript, 0, size);
				branchCount = 0;
				for (int k = branchOptionStart; lensScript[k] != -16777209; k++) {
					if (lensScript[k] == -16777212) {
						branchCount++;
					}
				}
				partCount = 0;
				int k = partTableStart;
				// Each branch part takes 9 ints up to the end marker.
				while (lensScript[k] != -16777063) {
					k += 9;
					partCount++;
				}
				initDragArea(3, 0, 0, 240, 298 - bottomBarHeight, true);
				// When the entry after the first option marker is this marker, no script runs and
				// mode 1 starts without animation.
				if (lensScript[findBranchPart(0) + 1] != -16777211) {
					runScript(lensScript, findBranchPart(0));
					lensPhase = 0;
					sceneLoaded = true;
				} else {
					lensPhase = 1;
					sceneLoaded = false;
				}
				holdFrames = 0;
				lensSelectPressed = false;
				scrollSpeedX = 0;
				scrollSpeedY = 0;
				i = j + 1;
				break;
			}
			case -16777056: {
				sceneType = 8;
				int begin = i;
				puzzleTarget = script[begin + 1];
				puzzleTitle = script[begin + 2];
				puzzleMode = script[begin + 3];
				int j;
				for (j = begin; script[j] != -16777136 && script[j] != -16777210; j++) {
				}
				puzzleHeaderLen = j - begin + 1;
				for (; script[j] != -16777210; j++) {
				}
				puzzleBodyStart = j - begin + 1;
				for (; script[j] != -16777054; j++) {
				}
				puzzleTableStart = j - begin + 1;
				for (; script[j] != -16777055; j++) {
				}
				int size;
				geometry = new int[size = j - begin + 1];
				System.arraycopy(script, begin, geometry, 0, size);
				lineColorCount = 0;
				int n = puzzleHeaderLen;
				if (geometry[n] != -16777212) {
					for (; geometry[n] != -16777135; n++) {
						lineColorCount++;
					}
				}
				puzzleBranchCount = 0;
				for (int k = puzzleBodyStart; geometry[k] != -16777209; k++) {
					if (geometry[k] == -16777212) {
						puzzleBranchCount++;
					}
				}
				pieceSlotSize = 0;
				trayWidth = 0;
				pieceCount = 0;
				// Each table entry is 6 ints plus the extra count stored at offset 5.
				for (int k = puzzleTableStart; geometry[k] != -16777053; k += 6 + geometry[k + 5]) {
					pieceCount++;
				}
				kinds = new int[pieceCount];
				pieceRotations = new int[pieceCount];
				for (int k = 0; k < pieceCount; k++) {
					kinds[k] = 1;
					pieceRotations[k] = 0;
					rotatePiece(k, nextRandom());
				}
				// A target of -1 picks a random piece. The chosen piece becomes kind 3 with
				// orientation 0, whatever rotation it was given above.
				if (puzzleTarget == -1) {
					puzzleTarget = nextRandom() % pieceCount;
				}
				kinds[puzzleTarget] = 3;
				pieceRotations[puzzleTarget] = 0;
				pieceOffsets = new int[pieceCount];
				trayPositions = new int[pieceCount];
				int k = puzzleTableStart;
				for (int p = 0; p < pieceCount; p++) {
					pieceOffsets[p] = k;
					k += 6 + geometry[k + 5];
				}
				pieceSlotSize = 0;
				trayWidth = layoutPieces(1, 0);
				gameCursorX = 120;
				gameCursorY = 149;
				// scroll so that the target piece sits at the screen anchor
				int targetX = (sceneWidth >> 1) + geometry[pieceOffsets[puzzleTarget] + 1];
				int targetY = (sceneHeight >> 1) + geometry[pieceOffsets[puzzleTarget] + 2];
				int anchorX = 120 - scrollOffsetX;
				int anchorY = 223 - scrollOffsetY;
				// The old scroll cancels out here, so scrollOffsetX becomes 120 - targetX and
				// scrollOffsetY becomes 223 - targetY before clamping. A targetX of 200 gives -80.
				scrollOffsetX -= targetX - anchorX;
				scrollOffsetY -= targetY - anchorY;
				clampScroll(false);
				targetScrollX = scrollOffsetX;
				targetScrollY = scrollOffsetY;
				trayScroll = 29;
				trayY = 0;
				trayScrollMin = trayScroll - 1;
				trayScrollMax = trayScroll;
				dragAreasPending = 1;
				pieceSlidingOut = 0;
				boardScrollStep = 1;
				// A row of pieces narrower than 182 is centred. A span of 100 gives (240 - 100) >>
				// 1 = 70.
				if (182 > trayWidth) {
					trayScroll = 240 - trayWidth >> 1;
				}
				runScript(geometry, findSlot(0));
				puzzlePhase = 0;
				sceneLoaded = true;
				trayHintTime = 3000;
				trayLeft = 0;
				trayBottom = 0;
				trayViewWidth = 240;
				pieceActionPending = false;
				trayPressTimer = -1;
				trayMoved = 0;
				traySwipeY = 0;
				selectedPiece = -1;
				pieceKeySelected = false;
				panelReveal = 0;
				i = j + 1;
				break;
			}
			case -16777016:
				i = collectSegments(script, i);
				break;
			case -16777001: {
				goalLabelWidth = -1;
				int n = 0;
				int begin = i + 1;
				int k;
				for (k = begin; script[k] != -16777000; k++) {
					n++;
				}
				goalTable = null;
				goalTable = new int[n];
				System.arraycopy(script, begin, goalTable, 0, n);
				i = k + 1;
				break;
			}
			case -16776960:
				i = loadShapes(script, i);
				break;
			case -16776913:
				i++;
				break;
			// The marker is followed by a count and then that many clue ids. A single clue in
			// state 2 with no hidden clue yet is only remembered, not set.
			case -16776911: {
				int n = script[i + 1];
				i += 2;
				if (n == 1 && sceneType == 2 && pendingEnable == -1) {
					if (inventoryValue(findInventoryIndex(script[i]), 1) == 0) {
						pendingEnable = script[i];
					}
					i++;
					break;
				}
				for (int k = 0; k < n; k++) {
					if (inventoryValue(findInventoryIndex(script[i]), 1) == 0) {
						changeInventory(script[i], 1);
					}
					i++;
				}
				break;
			}
			default:
				break;
			}
		} while (i < script.length);
		// The non-short-circuit | makes sure cardButtonShown is always assigned. cardListEnabled is
		// then true for states 2 and 4, and cardButtonShown only for state 2.
		cardListEnabled = (cardButtonShown = sceneType == 2) | sceneType == 4;
		subState = -1;
		selectedItem = -1;
		barItemCount = 0;
		visibleSlots = 0;
		barViewWidth = 1;
		barContentWidth = 1;
		barScroll = 0;
		barSlide = 0;
		listViewSize = 1;
		listTotalSize = 1;
		scrollStart = 0;
		initDragArea(0, 53, 259, 146, 39, true);
		lineHeight(1024);
		listPanelWidth = 195;
		listPanelHeight = 149;
		layoutMenu();
		bottomBarHeight = 33;
		// This reads as (subState == 0 && infoCardItem != -1) || focusedSlot == 6, so slot 6
		// shows the card even when infoCardItem is -1.
		if (subState == 0 && infoCardItem != -1 || focusedSlot == 6) {
			showCardInfo(infoCardItem, isFaceUp);
		}
		infoCardItem = -1;
		hasPreview = false;
		hasHint = false;
		goalButtonBlinks = false;
		blinkTime = 0;
		choiceActive = false;
		slotFocused = false;
		focusedSlot = -1;
		isAnimating = false;
		animTarget = -1;
		pairHintStep = -1;
		keyCursorActive = false;
		keyNavigation = false;
		dragDx = 0;
		dragDy = 0;
		dragTimer = -1;
		sceneStarting = true;
		sceneChangeQueued = false;
		transitionTime = 0;
		restoreSceneState();
		saveGameState();
		clearInput();
		return -100;
	}

	private static void runScriptChunk(int id) {
		int[] data;
		// Ids above 65535 name a whole section. Smaller ids index triples that start at entry 68,
		// so id 2 reads entries 74, 75 and 76.
		if (id > 65535) {
			data = loadIntSection(packForSection(id), id, null);
		} else {
			// each chunk entry is a triple: resource, offset, length
			int resource = intTable[68 + id * 3];
			int offset = intTable[68 + (id * 3 + 1)];
			int length = intTable[68 + (id * 3 + 2)];
			// The length is in bytes and is read as big-endian ints, 4 bytes each.
			data = new int[length >> 2];
			byte[] bytes = readResource(resource, offset, length, null);
			for (int i = 0; i < length; i += 4) {
				data[i >> 2] = ((bytes[i] & 255) << 24) + ((bytes[i + 1] & 255) << 16) + ((bytes[i + 2] & 255) << 8)
						+ (bytes[i + 3] & 255);
			}
		}
		int i = 0;
		do {
			switch (data[i]) {
			case -16777216: {
				i = skipBlock(data, i);
				break;
			}
			case -16777198: {
				i = parseBlock(data, i);
				break;
			}
			case -16777016: {
				i = collectSegments(data, i);
				break;
			}
			case -16776960: {
				i = loadShapes(data, i);
				break;
			}
			default: {
				break;
			}
			}
		} while (i < data.length);
	}

	/**
	 * Only the low 16 bits select the target. Choosing nextSceneId, the scene that follows this
	 * one, saves the table and deletes the progress records for this mode and the shared ones.
	 */
	private static void queueSceneChange(final int id) {
		enterIdle(true);
		targetSceneId = id & 65535;
		sceneChangeQueued = true;
		transitionTime = 0;
		if (targetSceneId == nextSceneId) {
			saveInventory();
			switch (sceneType) {
			case 2: {
				deleteRecord("nciHid");
				break;
			}
			case 4: {
				deleteRecord("nciInt");
				break;
			}
			case 8: {
				deleteRecord("nciPuz");
				break;
			}
			default: {
				break;
			}
			}
			deleteRecord("nciDia");
			deleteRecord("nciEvi");
			deleteRecord("nciObj");
		}
		// Only ids up to the last scene number are kept, and the byte cast stores their low 8
		// bits. Any later id is stored as 0.
		options[3] = targetSceneId <= lastSceneId ? (byte) targetSceneId : (byte) 0;
		saveOptions();
	}

	private static void releaseSceneData() {
		switch (sceneType) {
		case 4: {
			nodeCommands = null;
			removeHitAreas(1000, 1010);
			clearStrings(5);
			break;
		}
		case 7: {
			lensScript = null;
			removeHitAreas(4000, 4999);
			break;
		}
		case 8: {
			geometry = null;
			kinds = null;
			pieceOffsets = null;
			pieceRotations = null;
			trayPositions = null;
			removeHitAreas(5000, 5999);
			break;
		}
		case 2: {
			clearScene();
			particles = null;
			sineTable = null;
			cosTable = null;
			entryTable = null;
			scriptLabels = null;
			scriptCode = null;
			endScriptCode = null;
			combinations = null;
			linkRecords = null;
			hooks = null;
			moveRecords = null;
			pathRecords = null;
			entryCount = 0;
			scriptLabelCount = 0;
			combinationCount = 0;
			linkCount = 0;
			hookCount = 0;
			moveCount = 0;
			pathCount = 0;
			images[31] = null;
			break;
		}
		default: {
			break;
		}
		}
		clearStrings(dialogLines);
		dialogLines = null;
		scriptData = null;
		sceneLoaded = false;
		releaseSection(14);
		clearStrings(17);
		// Preloaded sections are released through the same id-to-section map that loaded them.
		if (scenePreloads != null) {
			int[] sectionMap;
			sectionMap = loadIntSection(packForSection(65543), 65543, null);
			int i = 0;
			while (i < scenePreloads.length) {
				if (sectionMap[scenePreloads[i]] != -1) {
					releaseSection(sectionMap[scenePreloads[i]]);
				}
				i++;
			}
			scenePreloads = null;
		}
		clearScene();
		taskTable = null;
		clearStrings(taskLabels);
		taskLabels = null;
		goalTable = null;
		clearStrings(goalLabels);
		goalLabels = null;
		clearStrings(titleLines);
		titleLines = null;
		clearStrings(bodyLines);
		bodyLines = null;
		removeSegments(400, 511);
		removeShapes(100, 199);
	}

	/**
	 * This stays true while the first frame after a load is pending or a scene change is queued.
	 */
	private static boolean isBusy() {
		if (!sceneStarting && !sceneChangeQueued) {
			return false;
		}
		return true;
	}

	/**
	 * transitionTime starts at 0 after a selection and grows by frameDelta from the second call.
	 * The first time it passes 1 after a scene load, that call only clears sceneStarting. A later
	 * call releases the scene and loads the queued one.
	 */
	private static void updateSceneChange() {
		if (transitionTime == 0) {
			transitionTime++;
		} else {
			transitionTime += frameDelta;
		}
		if (transitionTime > 1) {
			if (sceneStarting) {
				sceneStarting = false;
				return;
			}
			sceneChangeQueued = false;
			releaseSceneData();
			// An id past the last scene number ends the episode, clears storage and switches to
			// mode 5.
			if (targetSceneId <= lastSceneId) {
				loadEpisodeScene(targetSceneId);
			} else {
				sceneDataId = 0;
				clearSavedGame();
				// As after a reset: nothing to continue, and New game asks nothing.
				selectedEpisode = 0;
				shortTable[200] = 2;
				pendingScreen = 5;
				episodeFinished = true;
			}
		}
	}

	/**
	 * This returns the index of the option marker after skipping skip of them. If there are fewer
	 * options, it returns the index of the end marker.
	 */
	private static int findBranchPart(int skip) {
		int i;
		for (i = branchOptionStart; lensScript[i] != -16777209; i++) {
			if (lensScript[i] == -16777212) {
				if (skip == 0) {
					return i;
				}
				skip--;
			}
		}
		return i;
	}

    // Accelerates the view with the direction keys (velocities are in 1/32 pixel) and keeps it
    // inside the content bounds.
    private static void updateScrolling() {
        if (!keyHandled && !sceneLoaded) {
            // Per-frame acceleration in 1/32 pixel, scaled by elapsed time. For example,
            // frameDelta 64 gives 240*64>>10 = 15. It is at least 1 so the view always comes back
            // to rest.
            int step = 240 * frameDelta >> 10;
            if (step < 1) {
                step = 1;
            }
            if (isKeyDown(131084)) {
                // Pressing against the current motion restarts at 32 (one pixel per frame) instead
                // of braking first. Speed then grows by step per frame up to step<<5.
                if (scrollSpeedX <= 0) {
                    scrollSpeedX = 32;
                } else if (scrollSpeedX < step << 5) {
                    scrollSpeedX += step;
                }
                keyHandled = true;
            } else if (isKeyDown(131086)) {
                if (scrollSpeedX >= 0) {
                    scrollSpeedX = -32;
                } else if (scrollSpeedX > -(step << 5)) {
                    scrollSpeedX -= step;
                }
                keyHandled = true;
            } else if (scrollSpeedX > 0) {
                if ((scrollSpeedX -= step) < 0) {
                    scrollSpeedX = 0;
                }
            } else if (scrollSpeedX < 0 && (scrollSpeedX += step) > 0) {
                scrollSpeedX = 0;
            }
            if (isKeyDown(131080)) {
                if (scrollSpeedY <= 0) {
                    scrollSpeedY = 32;
                } else if (scrollSpeedY < step << 5) {
                    scrollSpeedY += step;
                }
                keyHandled = true;
            } else if (isKeyDown(131082)) {
                if (scrollSpeedY >= 0) {
                    scrollSpeedY = -32;
                } else if (scrollSpeedY > -(step << 5)) {
                    scrollSpeedY -= step;
                }
                keyHandled = true;
            } else if (scrollSpeedY > 0) {
                if ((scrollSpeedY -= step) < 0) {
                    scrollSpeedY = 0;
                }
            } else if (scrollSpeedY < 0 && (scrollSpeedY += step) > 0) {
                scrollSpeedY = 0;
            }
            scrollOffsetX += (scrollSpeedX < 0 ? -1 : 1) * (absValue(scrollSpeedX) >> 5);
            scrollOffsetY += (scrollSpeedY < 0 ? -1 : 1) * (absValue(scrollSpeedY) >> 5);
        }
        // maxX centers a view of layoutFont in the 240-wide screen, and minX stops the far edge of
        // the content at the same line.
        int maxX = 240 - lensWidth >> 1;
        int minX = -sceneWidth + (240 + lensWidth >> 1);
        scrollOffsetX = clampWithInertia(3, scrollOffsetX, minX, maxX, false, true);
        getSpriteWidth(lensImage);
        getSpriteHeight(lensImage);
        int maxY = 149 - (bottomBarHeight >> 1) - lensHeight;
        int minY = -sceneHeight + (149 - (bottomBarHeight >> 1) + (lensHeight >> 1));
        scrollOffsetY = clampWithInertia(3, scrollOffsetY, minY, maxY, true, true);
    }

    /**
     * Counts consecutive held frames. On the fifth it fires action 3, switches to state 1 and
     * restarts the count. Any frame without the hold resets the count to 0.
     */
    private static void updateHoldCounter(boolean held) {
        if (held) {
            if (++holdFrames >= 5) {
                holdFrames = 0;
                resetDragArea(3);
                setInputMode(1);
                return;
            }
        } else {
            holdFrames = 0;
        }
    }

    // Breaks text into lines no wider than maxWidth. With lineCount -1 only the number of lines
    // is found and an array of that size is returned.
    private static String[] wrapText(String text, int maxWidth, int font, int lineCount) {
        // A non-positive width yields null rather than an empty array, so splitText must never be
        // given one.
        if (maxWidth <= 0) {
            return null;
        }
        int length = text.length();
        int lineWidth = 0;
        int lineStart = 0;
        int pos = 0;
        int lines = 0;
        boolean lineDone = false;
        String[] result = null;
        if (lineCount != -1) {
            result = new String[lineCount];
        }
        String line = "";
        // line always mirrors text from lineStart up to pos, so an index in line plus lineStart is
        // the same character's index in text. The rewind below relies on this.
        for (; pos < length; pos++) {
            char ch = text.charAt(pos);
            String chText = text.substring(pos, pos + 1);
            lineWidth += measureText(font, chText);
            // A newline ends the line without being added to it.
            if (ch == '\n') {
                lineDone = true;
            } else if (lineWidth > maxWidth) {
                int breakAt;
                int spaceAt = breakAt = line.lastIndexOf(' ');
                char next;
                for (String head = line; breakAt != -1 && breakAt < head.length() - 2
                        && ((next = head.charAt(breakAt + 1)) == '?' || next == '!' || next == ':'); head = line.substring(0,
                        breakAt)) {}
                int skip = 1;
                // With no usable space, the line breaks after the last punctuation mark and keeps
                // the mark (skip 0). With no mark either, it hard-breaks before the character that
                // overflowed.
                if (breakAt == -1) {
                    int lastMark = -1;
                    char[] marks = {'.', ',', '/', '-', ':', '&'};
                    for (int markIndex = 0; markIndex < 6; markIndex++) {
                        int markAt;
                        if ((markAt = line.lastIndexOf(marks[markIndex])) > lastMark) {
                            lastMark = markAt;
                        }
                    }
                    if (lastMark != -1) {
                        breakAt = lastMark;
                        skip = 0;
                    } else {
                        breakAt = spaceAt;
                        if (spaceAt == -1) {
                            breakAt = line.length() - 1;
                            skip = 0;
                        }
                    }
                }
                lineDone = true;
                // skip 1 drops the space at the break. With skip 0 the mark or last character
                // stays on the line.
                line = line.substring(0, breakAt + 1 - skip);
                // Rewinds so the loop's pos++ resumes right after the break character. The
                // overflowing character is measured again on the next line.
                pos = lineStart + breakAt;
            } else {
                line = new StringBuffer().append(line).append(chText).toString();
            }
            // The last character flushes the pending line, so text without a trailing newline
            // still yields its final line. Empty text gives zero lines.
            if (lineDone || pos == length - 1) {
                if (lineCount != -1) {
                    result[lines] = line;
                }
                lines++;
                lineWidth = 0;
                lineDone = false;
                lineStart = pos + 1;
                line = "";
            }
        }
        // In counting mode only the size matters, and the returned array holds only nulls.
        if (lineCount == -1) {
            result = new String[lines];
        }
        return result;
    }

    /**
     * The first pass counts lines and the second fills an array of exactly that size. Both measure
     * with FONT_NORMAL, so the two counts agree.
     */
    private static String[] splitText(String text, int maxWidth, int font) {
        String[] counted = wrapText(text, maxWidth, 1024, -1);
        return wrapText(text, maxWidth, 1024, counted.length);
    }

    // Tiles a sprite over the given area.
    private static void fillWithSprite(int sprite, int x, int y, int width, int height, int unused) {
        if (width > 0 && height > 0) {
            // The clip cuts the last row and column of tiles to the area. The clip is left set
            // afterwards, so callers restore it, as drawSpriteBar does.
            setClipRect(x, y, width, height);
            int tileWidth = getSpriteWidth(sprite);
            int tileHeight = getSpriteHeight(sprite);
            int right = x + width;
            int bottom = y + height;
            int left = x;
            for (; y < bottom; y += tileHeight) {
                for (int tileX = left; tileX < right; tileX += tileWidth) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    drawSprite(sprite, tileX, y, 20, 0);
                }
            }
        }
    }

    private static void drawButton(int sprite, int pressedSprite, int x, int y, int width) {
        drawSpriteBar(sprite, pressedSprite, x, y, width, true, false);
    }

    // Draws a bar from a sprite: left cap, mirrored right cap and the next sprite tiled between
    // them, or a plain colored box for the negative ids. The pressed sprite is used while the
    // pointer holds the bar.
    private static void drawSpriteBar(int sprite, int pressedSprite, int x, int y, int width, boolean highlight,
            boolean forcePressed) {
        if (width <= 0) {
            return;
        }
        int height;
        switch (sprite) {
            // The negative ids are plain boxes with a fixed height of 29 px.
            case -1024:
            case -1023:
            case -1022:
            case -1021:
            case -1020:
                height = 29;
                break;
            default:
                height = getSpriteHeight(sprite);
                break;
        }
        // The pressed look shows only while key state 251 is down and both the current point and
        // the press point lie inside the bar, with the current point also inside the clip.
        // Dragging off the bar drops it.
        if (!(isKeyDown(251) && isPointInRect(touchX, touchY, x, y, width, height)
                && isPointInRect(pressX, pressY, x, y, width, height)
                && isPointInRect(touchX, touchY, clipX, clipY, clipWidth, clipHeight))) {
            highlight = false;
        }
        if (highlight | forcePressed) {
            sprite = pressedSprite;
        }
        switch (sprite) {
            // Sprites 13 and 14 are whole images drawn without caps.
            case 13:
            case 14:
                drawSprite(sprite, x, y, 20, 0);
                return;
            default:
                {
                    int color = -1;
                    switch (sprite) {
                        case -1024:
                            color = 7303023;
                            break;
                        case -1023:
                            color = 2841699;
                            break;
                        case -1022:
                            color = 9614282;
                            break;
                        case -1021:
                            color = 11893;
                            break;
                        case -1020:
                            color = 14208150;
                            break;
                        default:
                            break;
                    }
                    if (color != -1) {
                        currentGraphics.setColor(color);
                        currentGraphics.fillRect(x, y, width, height);
                        currentGraphics.setColor(0);
                        currentGraphics.drawRect(x, y, width - 1, height - 1);
                        return;
                    }
                    saveClip();
                    int capWidth = getSpriteWidth(sprite);
                    // If two caps don't fit, each is cut to half the width. For example, width 20
                    // and cap 15 give caps 10 wide: the left one is clipped to x..x+10 and the
                    // right one is drawn from x+10.
                    boolean narrow = capWidth << 1 > width;
                    if (narrow) {
                        capWidth = width >> 1;
                        setClipRect(x, 0, capWidth + 1, 298);
                    }
                    int rightX = x + width - capWidth;
                    drawSprite(sprite, x, y, 20, 0);
                    if (narrow) {
                        setClipRect(rightX, 0, width - capWidth, 298);
                    }
                    drawSprite(sprite, rightX, y, 20, 4);
                    if (!narrow) {
                        // The middle tile must be the sprite id directly after the cap sprite.
                        sprite++;
                        fillWithSprite(sprite, x + capWidth, y, width - (capWidth << 1), height, 0);
                    }
                    // Restores the clip changed by the narrow case and by fillWithSprite.
                    restoreClip();
                    return;
                }
        }
    }

    private static int lineHeight(int font) {
        return getFontHeight(1024) + 4;
    }

    private static int textBoxWidth(int font, String text) {
        return measureText(1024, text) + 8 + 8;
    }

    // Draws a tab of width |tabWidth| (right-aligned when positive) on top of a panel.
    private static void drawTabPanel(int style, int x, int y, int width, int height, int tabWidth, int tabHeight) {
        // A tab that leaves less than 8 px of top edge beside it is widened to the full panel
        // width. It keeps its sign, and so its side.
        if (tabWidth != 0 && width - absValue(tabWidth) < 8) {
            tabWidth = tabWidth > 0 ? width : -width;
        }

        // Positive tabWidth puts the tab on the right, negative on the left.
        int tabX = tabWidth > 0 ? x + (width - tabWidth) : x;
        // The style argument is not used here, and both parts are drawn with -2048.
        drawRaisedBox(-2048, tabX, y, absValue(tabWidth), tabHeight);
        drawPanel(-2048, x, y + tabHeight, width, height - tabHeight, false, false, tabWidth);
    }

    private static void drawPanel(int style, int x, int y, int width, int height, boolean topEdge, boolean pointerSide,
            int tabOffset) {
        currentGraphics.setColor(style == -2046 ? 8958209 : 138066);
        currentGraphics.fillRect(x, y, width, height);
        currentGraphics.setColor(16777215);
        if (tabOffset == 0 && !topEdge) {
            currentGraphics.drawRect(x, y, width - 1, height - 1);
        } else {
            currentGraphics.fillRect(x, y, 1, height);
            currentGraphics.fillRect(x + width - 1, y, 1, height);
            int edgeY = topEdge ? 0 : height - 1;
            currentGraphics.fillRect(x, y + edgeY, width, 1);
            if (tabOffset != 0) {
                // The top edge is drawn only beside the tab, so a left tab (negative offset)
                // shifts the line to start after it. The +1 makes the line overlap the tab's
                // border by one pixel.
                if (tabOffset < 0) {
                    tabOffset = -tabOffset;
                    x += tabOffset;
                }

                currentGraphics.fillRect(x, y, width - tabOffset + 1, 1);
            } else {
                // A speech-bubble pointer is cut into the bottom edge when it fits.
                int pointerX = getTailX(pointerSide);
                // The pointer is 12 px wide and 12 px tall and needs 8 px of straight edge on both
                // sides. Otherwise a plain bottom edge is drawn.
                boolean hasPointer = pointerX >= x + 8 && pointerX + 12 < x + width - 8;
                int bottom = y + height - 1;
                if (!hasPointer) {
                    currentGraphics.fillRect(x, bottom, width, 1);
                } else {
                    currentGraphics.fillRect(x, bottom, pointerX - x, 1);
                    currentGraphics.setColor(style == -2046 ? 8958209 : 138066);
                    // The triangle is filled in the panel color so it joins the panel, and only
                    // its two slanted sides get the white edge.
                    fillTriangle(pointerX, bottom, pointerX + 12 / 2, bottom + 12, pointerX + 12, bottom);
                    currentGraphics.setColor(16777215);
                    currentGraphics.drawLine(pointerX, bottom, pointerX + 12 / 2, bottom + 12);
                    currentGraphics.drawLine(pointerX + 12 / 2, bottom + 12, pointerX + 12, bottom);
                    currentGraphics.fillRect(pointerX + 12, bottom, x + width - (pointerX + 12), 1);
                }
            }
        }

    }

    private static void drawPlainPanel(int style, int x, int y, int width, int height) {
        drawPanel(-2048, x, y, width, height, false, false, 0);
    }

    private static void drawRaisedBox(int style, int x, int y, int width, int height) {
        currentGraphics.setColor(16777215);
        // The outline is height+1 rows tall, and the fill starting at y+1 covers its bottom row.
        // This leaves the tab open toward the panel drawn below it.
        currentGraphics.drawRect(x, y, width - 1, height);
        currentGraphics.setColor(style == -2046 ? 8958209 : 138066);
        currentGraphics.fillRect(x + 1, y + 1, width - 2, height);
    }

    private static boolean isPointInRect(int pointX, int pointY, int x, int y, int width, int height) {
        // The test is inclusive on all sides, so a rect of width w accepts w+1 columns.
        if (pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height) {
            return true;
        } else {
            return false;
        }
    }

    // Draws a thick line with a darker outer layer, skipped when it lies fully outside the clip.
    private static void drawThickLine(int x1, int y1, int x2, int y2, int color) {
        int left = clipX;
        int right = left + clipWidth;
        int top = clipY;
        int bottom = top + clipHeight;
        // Trivial reject when both endpoints lie past the same clip edge.
        if (x1 < left && x2 < left || x1 >= right && x2 >= right || y1 < top && y2 < top || y1 >= bottom && y2 >= bottom) {
            return;
        }
        // Radius 2 draws a 4x4 block of offset lines darkened by 20 per channel (clamped at 0).
        // Radius 1 then draws a 2x2 block in the given color. For example, 0x646464 gives an outer
        // layer of 0x505050.
        for (int radius = 2; radius > 0; --radius) {
            if (radius != 0) {
                int shaded = 0;

                for (int channel = 0; channel < 3; ++channel) {
                    int value = (color >> (channel << 3) & 255) - (radius - 1) * 20;
                    if (value < 0) {
                        value = 0;
                    }

                    shaded |= value << (channel << 3);
                }

                currentGraphics.setColor(shaded);
            } else {
                currentGraphics.setColor(color);
            }

            for (int dx = -radius; dx < radius; ++dx) {
                for (int dy = -radius; dy < radius; ++dy) {
                    currentGraphics.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
                }
            }
        }
    }

    /**
     * depth runs toward the tip and span across the base. Direction 1 points up, 3 down, 4 right,
     * and any other value left.
     */
    private static void drawArrow(int x, int y, int depth, int span, int direction) {
        int ax;
        int ay;
        int bx;
        int by;
        int cx;
        int cy;
        switch (direction) {
            case 1:
                ax = x;
                ay = y + depth;
                bx = x + (span >> 1);
                by = y;
                cx = x + span;
                cy = ay;
                break;
            case 3:
                ax = x;
                ay = y;
                bx = x + span;
                by = y;
                cx = x + (span >> 1);
                cy = y + depth;
                break;
            case 4:
                ax = x;
                ay = y;
                bx = x + depth;
                by = y + (span >> 1);
                cx = x;
                cy = y + span;
                break;
            default:
                ax = x + depth;
                ay = y;
                bx = x;
                by = y + (span >> 1);
                cx = ax;
                cy = y + span;
                break;
        }

        currentGraphics.setColor(9737364);
        fillTriangle(ax, ay, bx, by, cx, cy);
        currentGraphics.setColor(15790320);
        drawTriangleOutline(ax, ay, bx, by, cx, cy);
    }

    /**
     * Header words 1, 2 and 11 give the pending entry, the alternate entry and the flag record.
     * The copy runs from index 0 through the end marker, so the header stays in scriptData. offset
     * is not used. Both markers must be present or the scan runs off the array.
     */
    private static int startSequence(int[] data, int offset) {
        scriptTrigger = data[1];
        scriptStartIndex = data[2];
        sequenceFlagRecord = data[11];

        int pos;
        for (pos = 0; data[pos] != -16777210; ++pos) {
        }

        sequenceBodyStart = pos + 1;

        while (data[pos] != -16776905) {
            ++pos;
        }

        int size = pos + 1;
        sequenceScript = null;
        sequenceScript = new int[size];
        System.arraycopy(data, 0, sequenceScript, 0, size);
        autoStartDone = false;
        // Returns the index just after the end marker.
        return pos + 1;
    }

    private static void clearScript() {
        sequenceScript = null;
    }

    // Returns the position of the n-th entry marker of the loaded script.
    private static int findEntry(int index) {
        // Counts entry markers from sequenceBodyStart. If there are fewer than index+1, the
        // position of the terminating marker is returned instead.
        int pos = sequenceBodyStart;

        while (sequenceScript[pos] != -16777209) {
            if (sequenceScript[pos] == -16777212) {
                if (index == 0) {
                    return pos;
                }

                --index;
            }

            ++pos;
        }

        return pos;
    }

    private static boolean updateScript() {
        // A requested entry takes priority over auto-start, and a set bit 1 in the flag record
        // picks the entry after it.
        if (scriptTrigger != -1) {
            if (sequenceFlagRecord >= 0 && hasRecordFlag(sequenceFlagRecord, 1)) {
                ++scriptTrigger;
            }

            runScript(sequenceScript, findEntry(scriptTrigger));
            triggerEntriesForScript(scriptTrigger);
            sceneLoaded = true;
            scriptTrigger = -1;
            scriptElapsed = 0;
            return true;
        } else {
            // The running script ends when updateDialog reports false.
            if (sceneLoaded && !updateDialog()) {
                sceneLoaded = false;
            }

            // Auto-start runs once per loaded script. With a negative flag record nothing starts,
            // and the call returns false at once.
            if (!sceneLoaded && !autoStartDone) {
                if (sequenceFlagRecord >= 0) {
                    int entry = 0;
                    if (hasRecordFlag(sequenceFlagRecord, 1)) {
                        entry = scriptStartIndex;
                        hasTopLabel = true;
                    }

                    runScript(sequenceScript, findEntry(entry));
                    sceneLoaded = true;
                    triggerEntriesForScript(entry);
                }

                autoStartDone = true;
            }

            // True while a script is running or has not yet started; false once it has started and
            // finished.
            if (autoStartDone && !sceneLoaded) {
                return false;
            } else {
                return true;
            }
        }
    }

    // Appends shape records (each ending with -16776957) until the list end marker; the index
    // holds pairs of shape id and record offset.
    private static int loadShapes(int[] data, int offset) {
        // Skips the list start token at offset. Each record is: a word, the id, the packed size,
        // the background color, the commands, then -16776957.
        ++offset;

        do {
            int start = offset;
            int end;
            for (end = start; data[end] != -16776957; ++end) {
            }

            int size = end - start + 1;
            if (shapeData == null) {
                shapeIndexLength = 0;
                shapeDataLength = 0;
                shapeData = new int[size];
                System.arraycopy(data, start, shapeData, 0, size);
                shapeIndex = new int[2];
                shapeIndex[0] = shapeData[1];
                shapeIndex[1] = 0;
            } else {
                int oldLength = shapeDataLength;
                int[] oldData = new int[shapeDataLength];
                System.arraycopy(shapeData, 0, oldData, 0, shapeDataLength);
                shapeData = null;
                shapeData = new int[shapeDataLength + size];
                System.arraycopy(oldData, 0, shapeData, 0, shapeDataLength);
                System.arraycopy(data, start, shapeData, shapeDataLength, size);
                int[] oldIndex = new int[shapeIndexLength];
                System.arraycopy(shapeIndex, 0, oldIndex, 0, shapeIndexLength);
                shapeIndex = null;
                shapeIndex = new int[shapeIndexLength + 2];
                System.arraycopy(oldIndex, 0, shapeIndex, 0, shapeIndexLength);
                // The index pair holds the new record's id (its word 1) and its start offset in
                // shapeData.
                shapeIndex[shapeIndexLength] = shapeData[oldLength + 1];
                shapeIndex[shapeIndexLength + 1] = oldLength;
            }

            shapeDataLength += size;
            shapeIndexLength += 2;
            offset = end + 1;
        } while (data[offset] != -16776959);

        // Returns the index just after the list end marker.
        return offset + 1;
    }

    /**
     * Removes ids from `from` up to but not including `to`; ids not present are skipped.
     */
    private static void removeShapes(int from, int to) {
        for (int id = from; id < to; ++id) {
            removeShape(id);
        }

    }

    private static void removeShape(int id) {
        int start = -1;
        int indexPos = -1;
        int nextIndexPos = -1;
        // Only the first entry with a matching id is removed. An unknown id leaves everything
        // unchanged.
        for (int pos = 0; pos < shapeIndexLength; pos += 2) {
            if (shapeIndex[pos] == id) {
                start = shapeIndex[pos + 1];
                indexPos = pos;
                nextIndexPos = pos + 2;
                break;
            }
        }
        if (start == -1) {
            return;
        }
        int end;
        for (end = start; shapeData[end] != -16776957; end++) {
        }
        end++;
        int size = end - start;
        // Removing the only record resets the store to empty through clearShapes.
        if (size == shapeDataLength) {
            shapeData = null;
            shapeIndex = null;
            clearShapes();
            return;
        }
        int[] remaining = new int[shapeDataLength - size];
        System.arraycopy(shapeData, 0, remaining, 0, start);
        System.arraycopy(shapeData, end, remaining, start, shapeDataLength - size - start);
        shapeData = null;
        shapeData = new int[shapeDataLength - size];
        System.arraycopy(remaining, 0, shapeData, 0, shapeDataLength - size);
        // Records after the removed one move down by size, so their index offsets shift by the
        // same amount.
        for (int pos = nextIndexPos; pos < shapeIndexLength; pos += 2) {
            shapeIndex[pos + 1] -= size;
        }
        int[] remainingIndex = new int[shapeIndexLength - 2];
        System.arraycopy(shapeIndex, 0, remainingIndex, 0, indexPos);
        System.arraycopy(shapeIndex, nextIndexPos, remainingIndex, indexPos, shapeIndexLength - 2 - indexPos);
        shapeIndex = null;
        shapeIndex = new int[shapeIndexLength - 2];
        System.arraycopy(remainingIndex, 0, shapeIndex, 0, shapeIndexLength - 2);
        shapeDataLength -= size;
        shapeIndexLength -= 2;
    }

    private static void clearShapes() {
        shapeIndex = null;
        shapeData = null;
        shapeDataLength = 0;
        shapeIndexLength = 0;
    }

    private static int shapeOffset(int id) {
        int offset = -1;

        for (int pos = 0; pos < shapeIndexLength; pos += 2) {
            if (shapeIndex[pos] == id) {
                offset = shapeIndex[pos + 1];
                break;
            }
        }

        return offset;
    }

    private static int shapeWidth(int id) {
        // The packed size holds the width in the low 16 bits and the height in the high bits. For
        // example, 0x00200010 gives 16 wide and 32 high.
        return shapeData[shapeOffset(id) + 2] & 65535;
    }

    private static int shapeHeight(int id) {
        return shapeData[shapeOffset(id) + 2] >> 16;
    }

    // Plays back a shape record: an optional background fill, then drawing commands with packed
    // (y << 16 | x) coordinates until the end marker.
    private static void drawShape(int id, int x, int y) {
        int pos = shapeOffset(id);
        // A background of 16711935 means no background fill.
        if (shapeData[pos + 3] != 16711935) {
            currentGraphics.setColor(shapeData[pos + 3]);
            currentGraphics.fillRect(x, y, shapeWidth(id), shapeHeight(id));
        }

        // Commands start after the 4 header words. Each command begins with an opcode and a color,
        // followed by its arguments.
        pos += 4;
        int[] pointX = new int[]{0, 0, 0};
        int[] pointY = new int[]{0, 0, 0};

        do {
            int op = shapeData[pos];
            currentGraphics.setColor(shapeData[pos + 1]);
            switch (op) {
                case -16776956:
                    {
                        int from = shapeData[pos + 2];
                        int to = shapeData[pos + 3];
                        currentGraphics.drawLine(x + (from & 65535), y + (from >> 16), x + (to & 65535), y + (to >> 16));
                        break;
                    }
                case -16776955:
                case -16776954:
                case -16776953:
                case -16776952:
                case -16776946:
                case -16776945:
                    {
                        int origin = shapeData[pos + 2];
                        int top = origin >> 16;
                        int left = origin & 65535;
                        int size = shapeData[pos + 3];
                        int height = size >> 16;
                        int width = size & 65535;
                        switch (op) {
                            case -16776955:
                                currentGraphics.drawRect(x + left, y + top, width, height);
                                break;
                            case -16776954:
                                currentGraphics.fillRect(x + left, y + top, width, height);
                                break;
                            case -16776946:
                                currentGraphics.drawArc(x + left, y + top, width, height, 0, 360);
                                break;
                            case -16776945:
                                currentGraphics.fillArc(x + left, y + top, width, height, 0, 360);
                                break;
                            default:
                                break;
                        }

                        // Ops -16776953 and -16776952 draw nothing here but take one extra word,
                        // so they advance by 5.
                        pos += op != -16776952 && op != -16776953 ? 4 : 5;
                        continue;
                    }
                case -16776951:
                case -16776950:
                    for (int corner = 0; corner < 3; ++corner) {
                        pointX[corner] = shapeData[pos + 2 + corner];
                        // Each point is unpacked with x from the low 16 bits and y from the high
                        // bits, sign-extended.
                        pointY[corner] = pointX[corner] >> 16;
                        pointX[corner] &= 65535;
                    }

                    if (op == -16776951) {
                        drawTriangleOutline(x + pointX[0], y + pointY[0], x + pointX[1], y + pointY[1], x + pointX[2], y + pointY[2]);
                    } else {
                        fillTriangle(x + pointX[0], y + pointY[0], x + pointX[1], y + pointY[1], x + pointX[2], y + pointY[2]);
                    }

                    pos += 5;
                    continue;
                case -16776949:
                    {
                        // Filled polygon drawn as a triangle fan from its first point.
                        int count = shapeData[pos + 2];
                        pos += 3;
                        int end = pos + count;
                        int first = shapeData[pos];
                        int firstY = first >> 16;
                        int firstX = first & 65535;
                        int previous = shapeData[pos + 1];
                        for (int point = pos + 2; point < end; point++) {
                            int current = shapeData[point];
                            fillTriangle(x + firstX, y + firstY, x + (previous & 65535), y + (previous >> 16),
                                    x + (current & 65535), y + (current >> 16));
                            previous = current;
                        }

                        pos = end;
                        continue;
                    }
                case -16776948:
                case -16776947:
                    {
                        int origin = shapeData[pos + 2];
                        int top = origin >> 16;
                        int left = origin & 65535;
                        // For circles, word 3 is used as both width and height.
                        if (op == -16776948) {
                            currentGraphics.drawArc(x + left, y + top, shapeData[pos + 3], shapeData[pos + 3], 0, 360);
                            break;
                        }
                        currentGraphics.fillArc(x + left, y + top, shapeData[pos + 3], shapeData[pos + 3], 0, 360);
                        break;
                    }
                default:
                    continue;
            }
            pos += 4;
        } while (shapeData[pos] != -16776957);
    }

    private static boolean handleNodeKey(int key, boolean pressed) {
        // inputMode is forced to 1 for the whole call; the mode on entry decides below whether only
        // key 196 is handled.
        int previousSprite = activeSprite;
        int previousMode = inputMode;
        setInputMode(1);
        eventArgs[0] = key;
        sendEvent(activeSprite, pressed ? 1 : 2);
        int outcome = 0;
        if (previousMode == 1 || keyMatches(key, 196)) {
            int pressOutcome = 0;
            if (pressed) {
                boolean fired = false;
                int pass = 0;
                int firedTarget;
                // each pass fires the next matching action until none is left
                do {
                    int matchIndex = 0;
                    firedTarget = -1;
                    for (int actionIndex = 0; actionIndex < queuedActionCount; actionIndex++) {
                        // The list is rescanned on every pass, so pass n fires the n-th action
                        // that still qualifies at that moment. An action qualifies only while its
                        // key is held, its target is a root sprite and the clock is past its
                        // queuedAt.
                        if (!keyMatches(key, actions[actionIndex].keyCode) || !isValidId(actions[actionIndex].targetId) || clock <= actions[actionIndex].queuedAt) continue;
                        // Only the qualifying action numbered pass fires in this pass; the others
                        // are just counted.
                        if (matchIndex == pass) {
                            int target = actions[actionIndex].targetId;
                            int actionType = actions[actionIndex].type;
                            if (!isInactive(target)) {
                                switch (actionType) {
                                    case 0:
                                        if (inputMode == 1) {
                                            setSelectedSprite(target);
                                        }
                                        break;
                                    case 1:
                                        // Half the node position goes out through eventArgs[2] and
                                        // eventArgs[3]; node x 90 gives 45.
                                        eventArgs[2] = getNodeX(target) >> 1;
                                        eventArgs[3] = getNodeY(target) >> 1;
                                        sendEvent(target, 64);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            firedTarget = actions[actionIndex].targetId;
                        }
                        matchIndex++;
                    }

                    // The target fired last decides the result: 2 for a root sprite without flag
                    // 0x400, 3 otherwise.
                    if (firedTarget != -1) {
                        fired = true;
                        if (isValidId(firedTarget) && (sprites[findSpriteIndex(firedTarget)].flags & 0x400) == 0)
                            pressOutcome = 2;
                        else
                            pressOutcome = 3;
                    }
                    pass++;
                } while (firedTarget != -1);

                // Directional keys steer the selection only when no action fired.
                if (!fired) {
                    boolean moved = false;
                    int startSprite = activeSprite;
                    if (keyMatches(key, 0x20002)) {
                        steerSelection(0, 1);
                        moved = true;
                    } else if (keyMatches(key, 0x20000)) {
                        steerSelection(0, -1);
                        moved = true;
                    } else if (keyMatches(key, 0x20004)) {
                        steerSelection(-1, 0);
                        moved = true;
                    } else if (keyMatches(key, 0x20006)) {
                        steerSelection(1, 0);
                        moved = true;
                    } else if (keyMatches(key, 0x30010)) {
                        sendEvent(activeSprite, 64);
                    }
                    // A move between two sprites that both carry 0x400 gives 3, and any other real
                    // move gives 1; a key that leaves the selection in place changes nothing.
                    if (moved && startSprite != activeSprite) {
                        boolean fromMarked = (sprites[findSpriteIndex(startSprite)].flags & 0x400) != 0;
                        boolean toMarked = (sprites[findSpriteIndex(activeSprite)].flags & 0x400) != 0;
                        if (fromMarked && toMarked) pressOutcome = 3;
                        else pressOutcome = 1;
                    }
                }
            }
            outcome = pressOutcome;
        }
        boolean entryMarked = false;
        if (previousSprite != -1 && isValidId(previousSprite))
            entryMarked = (sprites[findSpriteIndex(previousSprite)].flags & 0x400) != 0;
        processMode();
        // True when the selection moved (1), or when nothing gave 3 and the sprite selected on
        // entry lacks 0x400; entryMarked reads that entry sprite, not the current one.
        return outcome != 3 && !entryMarked || outcome == 1;
    }

    /**
     * The first two limits are never positive and the last two never negative. Example: node x 100
     * with boundsMaxX 140 gives -40; with boundsMaxX 80 it gives 0.
     */
    private static void setMoveLimitsFromChildren(int id, int unused) {
        computeChildBounds(id);
        int nodeY = getNodeY(id);
        int nodeX = getNodeX(id);
        int maxY = -boundsMinY;
        int minY = nodeY - boundsMaxY;
        int maxX = -boundsMinX;
        int minX = nodeX - boundsMaxX;
        setMoveLimits(id, minX < 0 ? minX : 0, minY < 0 ? minY : 0, maxX > 0 ? maxX : 0, maxY > 0 ? maxY : 0);
    }

    /**
     * savedActiveMode changes only when save is set; activeMode always does.
     */
    private static void setCurrentScene(int scene, boolean save) {
        if (save)
            savedActiveMode = scene;
        activeMode = scene;
    }

    /**
     * Lays text out into glyphRuns and line tops in lineTops. With store set, the arguments are
     * kept in the view fields. glyphRuns holds 1320 shorts, six per run plus one per font or color
     * code; lineTops holds 220 line tops.
     */
    private static void layoutText(int x, int font, String text, int maxWidth, int maxHeight, boolean store, boolean aligned) {
        scrollRow = 0;
        lineCount = 0;
        int millis = (int) System.currentTimeMillis();
        // drawTextRuns draws nothing until this turns true again at the end, because the layout
        // can yield to a paint halfway through.
        layoutReady = false;
        if (store) {
            viewX = x;
            layoutFont = font;
            lineMaxWidth = maxWidth;
            layoutMaxHeight = maxHeight;
            message = text;
            layoutAligned = aligned;
        }

        lastLayoutX = x;
        cachedText = null;
        cachedText = text;
        viewHeight = maxHeight;
        runCount = 0;
        scrollRowCount = 0;
        contentWidth = 0;
        highlightLine = -1;
        int runPos = 0;
        int pos = 0;
        int lineY = 0;
        int currentFontHeight = getFontHeight(font);
        int spaceWidth = measureText(font, " ");
        int lineHeight = 0;
        // alignment: 0 left, 1 right, 2 centered
        int segmentAlign = aligned ? 2 : 0;
        lineTops[0] = 0;
        int lines = 1;
        int lineX = 0;
        int lineEnd = maxWidth;
        int wordWidth = 0;
        int centerIndex = 0;
        int alignChanged = 0;
        int segmentStart = 0;
        int segmentX = 0;
        int segmentEnd = 0;
        int nextAlign = segmentAlign;
        int length = text.length();
        while (pos < length) {
            // Every 250 ms of layout the screen gets a paint so long texts do not freeze it; this
            // is skipped only while gameInProgress and playing are both set.
            if ((!gameInProgress || !playing && gameInProgress) && (int) (System.currentTimeMillis() - millis) > 250) {
                showLoadingLabel = true;
                paintLoadingNow();
                millis = (int) System.currentTimeMillis();
            }
            char c = text.charAt(pos);
            pos++;
            int lineBreak = 0;
            switch (c) {
                case '\n':
                    lineBreak = 1;
                    break;

                // '\u0013' switches the font, '\u001b' the color; both carry a number ended by ':'
                case '\u0013':
                case '\u001b': {
                    int number = 0;
                    // The digits run up to ':', which is then skipped; the digits '12:' read as
                    // 12.
                    for (; text.charAt(pos) != ':'; pos++)
                        number = number * 10 + (text.charAt(pos) - 48);

                    pos++;
                    if (c == '\u001b') {
                        // Color codes are stored below -16383 so drawTextRuns can tell them from
                        // font codes: color 1 is stored as -16385, font 1 as -2.
                        glyphRuns[runPos++] = (short) -(number + 1 + 16383);
                        break;
                    }
                    glyphRuns[runPos++] = (short) -(number + 1);
                    // Layout continues in font 1024 after any font code. A switch at the start of
                    // a segment also sets the line height.
                    font = 1024;
                    spaceWidth = measureText(1024, " ");
                    currentFontHeight = getFontHeight(1024);
                    if (lineX == segmentX)
                        lineHeight = currentFontHeight;
                    break;
                }

                case '\u0014':
                case '\u0015':
                case '\u0016':
                    // An alignment code always closes the current segment so the old alignment is
                    // applied to it; c - 20 gives 0, 1 or 2.
                    alignChanged = 1;
                    nextAlign = c - 20;
                    if (aligned && segmentAlign == 1 && nextAlign == 0 && lineX > segmentX)
                        lineBreak = 1;
                    if (segmentAlign == 2 && nextAlign != 2 && lineX > segmentX)
                        lineBreak = 1;
                    break;

                case ' ':
                    // A space adds width only after content in the segment, and a row of spaces
                    // counts once.
                    if (lineX > segmentX)
                        lineX += spaceWidth;
                    for (; pos < length && text.charAt(pos) == ' '; pos++) ;
                    break;

                default: {
                    pos--;
                    int wordStart = pos;
                    int lastFit = -1;
                    // freeWidth is the width still free on this line.
                    int freeWidth = lineEnd - lineX;
                    int endLine = 0;
                    for (; pos <= length; pos++) {
                        int ch = pos == length ? -1 : text.charAt(pos);
                        // Characters 19 to 28 also end a word, so control codes never fall inside
                        // a run.
                        if (ch == ' ' || ch == '\n' || ch == '\t' || ch >= 19 && ch <= 28 || ch == -1) {
                            int width = measureText(font, text.substring(wordStart, pos));
                            if (width > freeWidth) {
                                // Part of the text already fitted, so the run ends at the last
                                // delimiter that fitted.
                                if (lastFit >= 0) {
                                    pos = lastFit;
                                    if (ch == ' ' && width - wordWidth < maxWidth)
                                        endLine = 1;
                                    break;
                                }
                                // The word fits a fresh line but not the rest of this one: wrap
                                // and read it again.
                                if (freeWidth < maxWidth && width < maxWidth) {
                                    pos = wordStart;
                                    lineBreak = 1;
                                    break;
                                }
                                // the word does not fit on any line: cut it where the space ends
                                pos = wordStart + 1;
                                int partWidth;
                                int prevWidth = partWidth = measureText(font, text.substring(wordStart, pos));
                                // Grow the piece one character at a time until it reaches the free
                                // width, then drop the last character. Example: free width 30 and
                                // widths 12, 24, 36 keep two characters.
                                for (; partWidth < freeWidth; partWidth = measureText(font, text.substring(wordStart, pos))) {
                                    pos++;
                                    prevWidth = partWidth;
                                }
                                wordWidth = prevWidth;
                                // No character fits: wrap if one character fits a whole line,
                                // otherwise place one anyway so the loop always advances.
                                if (wordStart == --pos) {
                                    if (partWidth < maxWidth) {
                                        lineBreak = 1;
                                        break;
                                    }
                                    pos++;
                                    wordWidth = measureText(font, text.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastFit = pos;
                            wordWidth = width;
                            // A non-space delimiter ends the run, and trailing spaces are trimmed
                            // from both the run and its width.
                            if (ch != ' ') {
                                for (; text.charAt(pos - 1) == ' '; pos--) ;
                                wordWidth = pos > wordStart ? measureText(font, text.substring(wordStart, pos)) : 0;
                                break;
                            }
                        }
                    }
                    if (lineBreak == 0) {
                        int runX = lineX;
                        segmentEnd = lineX += wordWidth;
                        glyphRuns[runPos++] = (short) wordStart;
                        glyphRuns[runPos++] = (short) (pos - wordStart);
                        glyphRuns[runPos++] = (short) runX;
                        glyphRuns[runPos++] = (short) lineY;
                        glyphRuns[runPos++] = (short) wordWidth;
                        // The run height is the current font height, which is used for vertical
                        // centering.
                        glyphRuns[runPos++] = (short) currentFontHeight;
                        if (endLine != 0)
                            lineBreak = 1;
                        if (lineHeight < currentFontHeight)
                            lineHeight = currentFontHeight;
                    }
                    break;
                }
            }
            // The end of the text always closes the last line, so lineTops[lineCount - 1]
            // equals totalHeight.
            if (pos == length)
                lineBreak = 1;
            if (alignChanged != 0 || lineBreak != 0) {
                if (contentWidth < lineX)
                    contentWidth = lineX;
                if (segmentAlign != 0) {
                    // The free space shifts the runs of this segment, and centering rounds up: 39
                    // free pixels move the runs by 20.
                    int shift = lineEnd - segmentEnd;
                    if (segmentAlign == 2)
                        shift = (shift + 1) / 2;
                    while (segmentStart < runPos) {
                        // Font and color entries are one short long, and runs are six.
                        if (glyphRuns[segmentStart] >= 0) {
                            glyphRuns[segmentStart + 2] += shift;
                            segmentStart += 6;
                            continue;
                        }
                        segmentStart++;
                    }

                    // After a right-aligned segment, the next one must fit into the space left of
                    // it.
                    if (segmentAlign == 1) {
                        contentWidth = lineEnd;
                        lineX = segmentX;
                        lineEnd = segmentX + shift;
                    } else if (nextAlign == 1) {
                        lineX = segmentEnd;
                    } else {
                        lineX = segmentX;
                        lineEnd -= segmentEnd;
                    }
                } else {
                    // Left alignment moves nothing; the start marker just follows the runs written
                    // so far.
                    segmentStart = runPos;
                }
                segmentX = lineX;
                alignChanged = 0;
                segmentAlign = nextAlign;
            }
            if (lineBreak != 0) {
                // center every run vertically within its line
                while (centerIndex < runPos) {
                    if (glyphRuns[centerIndex] >= 0) {
                        // Centering uses the tallest run of the line: a run 10 high on a line 14
                        // high moves down 2.
                        glyphRuns[centerIndex + 3] += (lineHeight - glyphRuns[centerIndex + 5]) / 2;
                        centerIndex += 6;
                        continue;
                    }
                    centerIndex++;
                }

                lineY += lineHeight;
                lineHeight = currentFontHeight;
                lineX = 0;
                lineEnd = maxWidth;
                segmentX = 0;
                segmentEnd = 0;
                // lineTops[k] is the top of line k, so lineTops[0] is 0.
                lineTops[lines] = (short) lineY;
                lines++;
            }
        }

        totalHeight = lineY;
        runCount = runPos;
        lineCount = lines;
        // scrollRowCount - 1 becomes the smallest line whose text down to the end fits in
        // maxHeight, which is the last scroll stop; text that fits whole gives 1.
        while (lines > 1) {
            lines--;
            if (lineTops[lineCount - 1] - lineTops[lines - 1] > maxHeight) {
                lines++;
                break;
            }
        }
        scrollRowCount = lines;
        layoutReady = true;
        showLoadingLabel = false;
    }

    /**
     * Draws the runs from line row on, with the start clamped so the view never scrolls past the
     * end of the text. Font and color entries are applied even while runs are skipped, so later
     * runs get the right state.
     */
    private static void drawTextRuns(int font, int x, int y, int row) {
        if (!layoutReady) return;

        int entryColor = currentGraphics.getColor();
        int originalFont = font;
        int entry = 0;
        int scrollY = lineTops[row];
        // With highlightLine set, drawing stops at that line's top; otherwise viewHeight + 1 lies
        // past any run that passes the height test.
        int stopY = highlightLine >= 0 ? (int) lineTops[highlightLine] : viewHeight + 1;
        int maxScrollY;
        if ((maxScrollY = totalHeight - viewHeight) > 0 && scrollY > maxScrollY) {
            scrollY = maxScrollY;
        }
        while (entry < runCount) {
            if (glyphRuns[entry] < 0) {
                int code = -glyphRuns[entry] - 1;
                if (code < 16383) {
                    font = code == 0 ? originalFont : 1024;
                } else {
                    code -= 16383;
                    int color;
                    if (code == 0) {
                        color = entryColor;
                    } else {
                        color = code == 1 ? 16777215 : 58878;
                    }
                    currentGraphics.setColor(color);
                }
                entry++;
                continue;
            }
            int runY = glyphRuns[entry + 3] - scrollY;
            if (runY >= stopY)
                break;
            // The first run below the visible area ends drawing.
            if (runY >= 0 && runY <= viewHeight - glyphRuns[entry + 5]) {
                short start = glyphRuns[entry];
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                drawText(font, cachedText.substring(start, start + glyphRuns[entry + 1]), x + glyphRuns[entry + 2], runY + y, 20);
            } else if (runY >= 0) {
                break;
            }
            entry += 6;
        }
        // The color on entry is restored whatever codes the runs held.
        currentGraphics.setColor(entryColor);
    }

    /**
     * Lays text out for the padded box, counts pages, then shrinks the box around the text and
     * keeps it centered.
     */
    private static void layoutTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int option, boolean flag) {
        int textHeight = height - (padY << 1);
        int textWidth = width - (padX << 1);
        layoutText(-1, 1024, text, textWidth - 2, textHeight, true, true);
        linesPerPage = textHeight / getFontHeight(1024);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        // scrollRow serves as the top of the current page while counting and is reset to 0 at the
        // end.
        for (int l = 1; l < lineCount; l++) {
            if (lineTops[l] - lineTops[scrollRow] >= viewHeight) {
                scrollRow = l - 1;
                pageCount++;
            }
        }
        maxScrollRow = scrollRowCount - 1;
        textAreaLeft = x + padX;
        textAreaTop = y + padY;
        textAreaWidth = width - (padX << 1);
        textAreaHeight = height - (padY << 1);
        textOriginX = textAreaLeft;
        textOriginY = textAreaTop;

        int laidOutHeight = totalHeight;
        if (laidOutHeight < textAreaHeight) {
            textOriginY += textAreaHeight - laidOutHeight >> 1;
        }
        // For single-page text, the box height shrinks to the text and stays centered.
        if (pageCount == 1) {
            int spareHeight = height - (padY << 1) - laidOutHeight;
            textAreaTop += spareHeight >> 1;
            textAreaHeight -= spareHeight;
        }
        // The width shrinks to the widest line and is centered, then padding is added back.
        // Example: width 200, padX 10, contentWidth 120 give textAreaLeft = x + 30 and
        // textAreaWidth = 140.
        int spareWidth = width - (padX << 1) - contentWidth;
        textAreaLeft += spareWidth >> 1;
        textAreaWidth -= spareWidth;
        textAreaLeft -= padX;
        textAreaTop -= padY;
        textAreaWidth += padX << 1;
        textAreaHeight += padY << 1;
        textFont = 1024;
        scrollRow = 0;
    }

    /**
     * Code 2 moves down and 4 moves up, within 0 to maxScrollRow; false when already at the limit.
     * Any other code returns true without moving.
     */
    private static boolean scrollBy(int direction) {
        if (direction == 2) {
            if (++scrollRow > maxScrollRow) {
                scrollRow = maxScrollRow;
                return false;
            }
        } else if (direction == 4 && --scrollRow < 0) {
            scrollRow = 0;
            return false;
        }
        return true;
    }

    /**
     * fontTable[font] and fontTable[font + 1] bound the glyph list of this font; an unknown
     * character maps to glyph 0.
     */
    private static int glyphIndex(int font, char ch) {
        for (int i = 0; i < fontTable[3 + (font + 1 - 3)] - fontTable[3 + (font - 3)]; i++)
            if (fontTable[4 + (fontTable[3 + (font - 3)] + i)] == ch)
                return i;

        return 0;
    }

    /**
     * Each glyph has a sprite number (0 draws nothing, n draws sprite n - 1), x and y offsets, and
     * an advance, which is added even when nothing is drawn.
     */
    private static void drawString(int font, String text, int x, int y) {
        for (int j = 0; j < text.length(); j++) {
            int glyph = glyphIndex(font, text.charAt(j));
            byte spriteNo = fontTable[36 + (fontTable[35 + (font - 3)] + glyph)];
            if (spriteNo > 0)
                drawSprite(spriteNo - 1, x + fontTable[2 + (fontTable[1 + (font - 3)] + glyph)], y + fontTable[3 + (fontTable[2 + (font - 3)] + glyph)], 20, 0);
            x += fontTable[1 + (fontTable[0 + (font - 3)] + glyph)];
        }

    }

    /**
     * Returns -100 when "<episodeNumber>_<NAME>" is a known key and -103 otherwise, ignoring case.
     * Example: 10 with "episode8_scene3" matches "10_EPISODE8_SCENE3". episodeNumber must be below
     * 14.
     */
    private static int selectEpisode(int episodeNumber, String name) {
        // The tables are built once, on the first call.
        if (!dataReady) {
            episodes = new Level[14];
            for (int k = 0; k < 14; k++) {
                episodes[k] = new Level();
                episodes[k].name = "";
            }

            episodeKeys = new String[30];
            episodeKeys[0] = "0_CATALOG";
            episodeKeys[1] = "1_EPISODE8";
            episodeKeys[2] = "2_EPISODE8";
            episodeKeys[3] = "3_EPISODE8";
            episodeKeys[4] = "4_EPISODE8";
            episodeKeys[5] = "5_EPISODE8";
            episodeKeys[6] = "6_EPISODE8";
            episodeKeys[7] = "7_EPISODE8";
            episodeKeys[8] = "8_EPISODE8";
            episodeKeys[9] = "9_EPISODE8";
            episodeKeys[10] = "10_EPISODE8_SCENE1";
            episodeKeys[11] = "10_EPISODE8_SCENE2";
            episodeKeys[12] = "10_EPISODE8_SCENE3";
            episodeKeys[13] = "10_EPISODE8_SCENE4";
            episodeKeys[14] = "10_EPISODE8_SCENE5";
            episodeKeys[15] = "10_EPISODE8_SCENE6";
            episodeKeys[16] = "10_EPISODE8_SCENE7";
            episodeKeys[17] = "10_EPISODE8_SCENE8";
            episodeKeys[18] = "10_EPISODE8_SCENE9";
            episodeKeys[19] = "10_EPISODE8_SCENE10";
            episodeKeys[20] = "10_EPISODE8_SCENE11";
            episodeKeys[21] = "10_EPISODE8_SCENE12";
            episodeKeys[22] = "10_EPISODE8_SCENE13";
            episodeKeys[23] = "10_EPISODE8_SCENE14";
            episodeKeys[24] = "10_EPISODE8_SCENE15";
            episodeKeys[25] = "10_EPISODE8_SCENE16";
            episodeKeys[26] = "10_EPISODE8_SCENE17";
            episodeKeys[27] = "11_R";
            episodeKeys[28] = "12_R";
            episodeKeys[29] = "13_R";
            packImageWidths = new int[292];
            packImageHeights = new int[292];
            for (int l = 0; l < 292; l++) {
                packImageWidths[l] = -1;
                packImageHeights[l] = -1;
            }

            intSectionOffsets = new int[10];
            intSectionLengths = new int[10];
            for (int i = 0; i < 10; i++) {
                intSectionLengths[i] = 0;
                intSectionOffsets[i] = 0;
            }

            dataReady = true;
            activeBuffer = null;
        }
        boolean known = false;
        name = name.toUpperCase();
        String baseName = name;
        name = (episodeNumber + "_" + name).toUpperCase();
        for (int i = 0; i < episodeKeys.length; i++)
            if (episodeKeys[i].equals(name)) {
                known = true;
                break;
            }

        if (!known)
            return -103;
        // Only the name without the number is kept; openEpisodeData builds file names from it.
        episodes[episodeNumber].name = baseName;
        // Each episode owns four ints in intTable starting at 124; a nonzero first one
        // triggers indexIntSections.
        if (intTable[124 + (episodeNumber << 2)] != 0)
            indexIntSections(episodeNumber);
        return -100;
    }

    private static void clearPendingReader() {
        reader = closeReader(reader);
        activeBuffer = null;
    }

    /**
     * Opens "<episode>_<NAME>_0.<fileIndex>", for example "3_EPISODE8_0.1". On success it replaces
     * reader; on any failure it returns false with reader unchanged.
     */
    private static boolean openEpisodeData(int episode, int fileIndex) {
        boolean opened = false;
        try {
            String suffix = "_0";
            String fileName = "";
            fileName = "" + episode + "_";
            fileName = "" + fileName + episodes[episode].name.toUpperCase();
            fileName = "" + fileName + suffix;
            fileName = "" + fileName + ".";
            activeBuffer = openResource(fileName += fileIndex, 0);
            if (activeBuffer == null) {
                return opened;
            }
            closeReader(reader);
            reader = activeBuffer;
            opened = true;
        } catch (Exception exception) {
        }
        return opened;
    }

    private static void loadPackStrings(int episode) { // scene 글자 불러오기
        // Strings are loaded only when the third of the episode's four ints is nonzero.
        if (intTable[124 + (episode << 2) + 2] == 0)
            return;
        // Old strings are cleared first, so none remain when the file cannot be opened.
        clearPackStrings(episode);
        try {
            if (openEpisodeData(episode, 1)) {
                // big-endian int from the buffer, -1 when not enough data is left
                int idCount = (activeBuffer.position += 4) > activeBuffer.limit && !refillAndAdvance(activeBuffer, 4) ? -1
                        : activeBuffer.buffer[activeBuffer.position - 4] << 24 | (activeBuffer.buffer[activeBuffer.position - 3] & 0xff) << 16
                        | (activeBuffer.buffer[activeBuffer.position - 2] & 0xff) << 8 | activeBuffer.buffer[activeBuffer.position - 1] & 0xff;
                if (idCount > 0) {
                    int[] ids = new int[idCount];
                    // All ids come first, then one UTF string for each id that is not -1.
                    for (int l = 0; l < idCount; l++)
                        ids[l] = (activeBuffer.position += 4) > activeBuffer.limit && !refillAndAdvance(activeBuffer, 4) ? -1
                                : activeBuffer.buffer[activeBuffer.position - 4] << 24 | (activeBuffer.buffer[activeBuffer.position - 3] & 0xff) << 16
                                | (activeBuffer.buffer[activeBuffer.position - 2] & 0xff) << 8 | activeBuffer.buffer[activeBuffer.position - 1] & 0xff;

                    for (int i = 0; i < idCount; i++)
                        if (ids[i] != -1) {
                            tick(10, i);
                            // Ids wrap modulo 65440 and must land below 334, the size of strings.
                            strings[ids[i] % 65440] = readUtf(activeBuffer);
                        }

                }
                clearPendingReader();
            }
        } catch (Exception exception) {
        }
    }

    private static void clearPackStrings(int episode) { // scene글자 지우기
        // intTable[82 + episode] is the count and intTable[68 + episode] the first id;
        // slots wrap the same way loadPackStrings stores them.
        if (intTable[82 + episode] > 0) {
            for (int k = 0; k < intTable[82 + episode]; k++) {
                int slot = (intTable[68 + episode] + k) % 65440;
                strings[slot] = null;
            }

        }
    }

    /**
     * 65542 and up give 11, 65541 gives 10, 65537 to 65540 give 1, and anything lower gives -1.
     */
    private static int packForSection(int sectionId) {
        if (sectionId >= 65542) {
            return 11;
        }
        if (sectionId >= 65541) {
            return 10;
        }
        if (sectionId >= 65537) {
            return 1;
        }
        return -1;
    }

    // Character rows, four ints each: character id, unused, portrait sprite id, name string id.
    // They are int section 65545 of pack "R", read once into characterTable (an int[] nothing else
    // fills or reads). Every caller passes row -1: the row is then found by id, and it must exist.
    private static int getCharacterValue(int id, int row, int column) {
        if (characterTable == null) {
            characterTable = loadIntSection(packForSection(65545), 65545, null);
        }
        if (row == -1) {
            row = findRecordIndex(characterTable, 4, id);
        }
        return characterTable[row * 4 + column];
    }

    // parseBlock has drawn the background shape into image 30, so its shape record is not used
    // again. Image ids at or below -4096 name shapes.
    private static void releaseBackgroundShape(int id) {
        if (id <= -4096) {
            removeShape(-4096 - id);
        }
    }

    // Start of the row whose first value is id, or -1 when there is none (the same -1 as
    // findRecordIndex).
    private static int findRowStart(int[] table, int stride, int id) {
        int row = findRecordIndex(table, stride, id);
        return row == -1 ? -1 : row * stride;
    }

    // Snap mode of a slider node (envelope[21]); a node without an envelope has the default 0.
    private static int getSnapMode(int id) {
        Sprite n = sprites[findSpriteIndex(id)];
        if (n.envelope == null) return 0;
        return n.envelope[21];
    }

    // shutdown clears the thread first, so a null thread means the application is exiting.
    private static boolean isShuttingDown() {
        return gameThread == null;
    }

    // The game has no sound or other playback, so there is nothing to stop.
    private static void stopPlayback() {
    }

    // Ends a lens shot. A miss counts as a room miss does (recordMiss: every fifth one costs
    // energy); a hit clears the miss count, as updateGame does in the room.
    private static void finishLensShot(boolean missed) {
        if (missed) {
            recordMiss();
        } else {
            missCount = 0;
        }
    }

    // Closeness meter of the lens scene. paintScreen's case 7 leaves the distance from the circle
    // to the nearest visible target in nearestTargetDistance and the largest distance in
    // maxTargetDistance; nothing else reads them. Shown while the lens image is, drawn like the
    // interrogation progress bar.
    private static void drawClosenessMeter() {
        if (sceneType != 7 || lensPhase == 3 || lensPhase == 0 || maxTargetDistance <= 0) {
            return;
        }
        currentGraphics.setColor(16777215);
        currentGraphics.drawRect(80, 4, 79, 15);
        currentGraphics.setColor(138066);
        currentGraphics.fillRect(81, 5, 78, 14);
        currentGraphics.setColor(13697281);
        currentGraphics.fillRect(81, 5, 80 * (maxTargetDistance - nearestTargetDistance) / maxTargetDistance - 2, 14);
    }


    // Nothing in the code is left for this layer of the card list to show.
    private static void drawOverlay() {
    }

    // The room parser leaves nothing further to prepare.
    private static void prepareObjects() {
    }

    // No effect state exists outside what run() already resets.
    private static void resetEffects() {
    }

    // Nothing is left to reset here: run() sets the hit areas to -1 just before.
    private static void resetLinks() {
    }

    private static int absValue(int value) {
        return value < 0 ? -value : value;
    }

    // A non-negative pseudo-random int, for "nextRandom() % n".
    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return random.nextInt() >>> 1;
    }

    // Keeps the current clip for restoreClip; one level deep.
    private static void saveClip() {
        previousClipX = clipX;
        previousClipY = clipY;
        previousClipWidth = clipWidth;
        previousClipHeight = clipHeight;
    }

    private static void restoreClip() {
        setClipRect(previousClipX, previousClipY, previousClipWidth, previousClipHeight);
    }

    private static void resetClip() {
        setClipRect(0, 0, 240, 298);
    }

    // An asset group is a text group and an image section of the same number.
    private static void loadAssets(int group) {
        loadTexts(group);
        loadSection(group);
    }

    private static int countTasks(int flag) {
        return countRecordsWithFlag(taskTable, preloadRowWidth, flag);
    }

    // x of the text box's scroll arrows, which are 6 px wide: the middle of the box.
    private static int getButtonX() {
        return textAreaLeft + (textAreaWidth >> 1) - 3;
    }

    /**
     * Indexes the int sections of a pack. Its file "<slot>_<NAME>_0.2" is a run of sections, each
     * an id (65537 and up), a count and that many big-endian ints; intSectionOffsets and
     * intSectionLengths keep, by id - 65537, the byte offset of a section's ints and their count.
     */
    private static void indexIntSections(int slot) {
        if (openEpisodeData(slot, 2)) {
            int offset = 0;
            int id;
            while ((id = (activeBuffer.position += 4) > activeBuffer.limit && !refillAndAdvance(activeBuffer, 4) ? -1
                    : activeBuffer.buffer[activeBuffer.position - 4] << 24 | (activeBuffer.buffer[activeBuffer.position - 3] & 0xff) << 16
                    | (activeBuffer.buffer[activeBuffer.position - 2] & 0xff) << 8 | activeBuffer.buffer[activeBuffer.position - 1] & 0xff) != -1) {
                int count = (activeBuffer.position += 4) > activeBuffer.limit && !refillAndAdvance(activeBuffer, 4) ? 0
                        : activeBuffer.buffer[activeBuffer.position - 4] << 24 | (activeBuffer.buffer[activeBuffer.position - 3] & 0xff) << 16
                        | (activeBuffer.buffer[activeBuffer.position - 2] & 0xff) << 8 | activeBuffer.buffer[activeBuffer.position - 1] & 0xff;
                offset += 8;
                intSectionOffsets[id - 65537] = offset;
                intSectionLengths[id - 65537] = count;
                // Moving past limit makes the buffer skip the section's ints in the stream.
                activeBuffer.position += count << 2;
                offset += count << 2;
            }
            clearPendingReader();
        }
    }

    // Reads int section id of the pack in slot, as indexed by indexIntSections; buf is reused when
    // it has the section's length.
    private static int[] loadIntSection(int slot, int id, int[] buf) {
        int count = intSectionLengths[id - 65537];
        if (buf == null || buf.length != count) {
            buf = new int[count];
        }
        if (openEpisodeData(slot, 2)) {
            activeBuffer.position += intSectionOffsets[id - 65537];
            for (int i = 0; i < count; i++) {
                buf[i] = (activeBuffer.position += 4) > activeBuffer.limit && !refillAndAdvance(activeBuffer, 4) ? -1
                        : activeBuffer.buffer[activeBuffer.position - 4] << 24 | (activeBuffer.buffer[activeBuffer.position - 3] & 0xff) << 16
                        | (activeBuffer.buffer[activeBuffer.position - 2] & 0xff) << 8 | activeBuffer.buffer[activeBuffer.position - 1] & 0xff;
            }
            clearPendingReader();
        }
        return buf;
    }

    // Steps over a block opened by -16777216, up to and including its closing -16777215.
    private static int skipBlock(int[] script, int i) {
        while (script[i] != -16777215) {
            i++;
        }
        return i + 1;
    }

    /**
     * Readies the main menu once: the progress table (four ints per episode: [0] the string offset
     * of its title, [3] its progress, -1 when reset) from section 65544 of pack "R", with the
     * record "rprg" over it when saved; the saved episode to continue; and "continue" (command 0)
     * hidden while nothing is saved.
     */
    private static void buildMenu() {
        progressTable = loadIntSection(11, 65544, null);
        byte[] saved = loadRecord("rprg");
        if (saved != null && saved.length == progressTable.length << 2) {
            currentReader = openReader(saved);
            for (int i = 0; i < progressTable.length; i++) {
                progressTable[i] = (currentReader.position += 4) > currentReader.limit && !refillAndAdvance(currentReader, 4) ? -1
                        : currentReader.buffer[currentReader.position - 4] << 24 | (currentReader.buffer[currentReader.position - 3] & 0xff) << 16
                        | (currentReader.buffer[currentReader.position - 2] & 0xff) << 8 | currentReader.buffer[currentReader.position - 1] & 0xff;
            }
            currentReader = closeReader(currentReader);
        }
        selectedEpisode = options[4];
        if (options[3] == 0) {
            shortTable[200] = 2;
        }
    }

    private static void saveProgress() {
        try {
            byteBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteBuffer);
            for (int i = 0; i < progressTable.length; i++) {
                dataOut.writeInt(progressTable[i]);
            }
        } catch (Exception e) {}
        byte[] data = byteBuffer.toByteArray();
        byteBuffer = null;
        dataOut = null;
        saveRecord("rprg", data);
    }

    // Column of an episode's row in the progress table.
    private static int getProgressValue(int episode, int column) {
        return progressTable[(episode << 2) + column];
    }

    // Commands that leave the menu once confirmed: their items slide away while the dialog closes.
    private static boolean leavesMenu(int command) {
        return command == 8 || command == 13 || command == 14;
    }

    // Commands whose confirmation replaces the menu: its items slide away while the dialog opens.
    private static boolean replacesMenu(int command) {
        return command == 5 || leavesMenu(command);
    }

    /**
     * Creates a back target: an action-4 node (it closes the dialog, or leaves the screen) in the top-right
     * corner, above the screen's nodes; undrawn unless shown, above every node when onTop.
     */
    private static int createBackButton(boolean shown, boolean onTop) {
        int id = createBox(4, 0, 216, 4, 20, 29, true);
        if (!shown) {
            removeFlags(id, 1);
        }
        // Above the screen's nodes, or above every node.
        setLevel(id, onTop ? Integer.MAX_VALUE : 1);
        return id;
    }

    /**
     * The menu screens' nodes. Events: 0 = screen shown (build it from the record that
     * refreshCurrentScreen read), 1 = screen covered or left (arg 1: the menu closes), 2 = the
     * confirmation of command arg opens, 3 = it was answered, 4 = its dialog has closed.
     */
    private static void onMenuEvent(int screen, int event, int arg) {
        switch (event) {
            case 0:
                scrollHandle = createBox(0, 0, 0, 0, 240, 298, true);
                int first = -1;
                if (screenKind == 1) {
                    buildMessageScreen(screen);
                } else {
                    // The title, then one button per visible command, the list centred in the rest.
                    String title = strings[screenTitleId % 65440];
                    int titleWidth = measureText(1024, title) + 28;
                    setNodeName(createBox(15, scrollHandle, 120 - (titleWidth >> 1), 14, titleWidth, getFontHeight(1024) + 14, true), title);
                    // 29 px buttons 36 px apart, or closer when many, centred below the title
                    int pitch = screenChildCount > 6 ? 238 / screenChildCount : 36;
                    int y = 149 - (screenChildCount * pitch - 7 >> 1);
                    if (y < 52) {
                        y = 52;
                    }
                    // the width the check boxes' labels share
                    checkLabelWidth = 200;
                    for (int i = 0; i < screenChildCount; i++) {
                        int command = childIds[i];
                        String label = strings[shortTable[198 + ((command << 2) + 3)] % 65440];
                        int item;
                        if (shortTable[198 + (command << 2)] == 4) {
                            // An option command is a check box on its option byte.
                            item = addCheckBox(scrollHandle, shortTable[198 + ((command << 2) + 1)], label, 20, y, 200, 29);
                        } else {
                            item = addMenuItem(label, 0, scrollHandle, 120, y, 200, 29, false);
                            setArrayValue(item, 1, command);
                        }
                        if (first == -1) {
                            first = item;
                        }
                        y += pitch;
                    }
                    // Screen 5 closes an episode: its quote, the verdict on the rating, the rating.
                    if (screen == 5) {
                        createBox(21, scrollHandle, 8, 70, 224, 60, true);
                        createBox(22, scrollHandle, 20, 140, 200, 60, true);
                        createBox(23, scrollHandle, 20, 210, 200, 30, true);
                    }
                }
                backHandle = createBackButton(true, false);
                queueAction(backHandle, 196629, 1);
                // Keys start on the first entry, or on the back button of a screen without one.
                setCurrentNode(first != -1 ? first : backHandle);
                break;
            case 1:
                if (scrollHandle != -1) {
                    removeNode(scrollHandle, false);
                    removeNode(backHandle, false);
                }
                scrollHandle = -1;
                backHandle = -1;
                // Its text is gone too, so closing the menu lays none out again (run).
                message = null;
                setCurrentNode(-1);
                if (arg == 1 && menuHandle != -1) {
                    onMenuEvent(screen, 4, 0);
                }
                break;
            case 2:
                showMenu(1, -1);
                break;
            case 4:
                if (menuHandle != -1) {
                    removeNode(menuHandle, false);
                }
                if (overlayHandle != -1) {
                    removeNode(overlayHandle, false);
                }
                menuHandle = -1;
                overlayHandle = -1;
                // Back leaves the screen again instead of answering the closed dialog.
                choiceDialog = false;
                setCurrentNode(-1);
                // The answer may have hidden or shown commands, so the screen is built again.
                if (scrollHandle != -1) {
                    onMenuEvent(screen, 1, 0);
                    refreshCurrentScreen();
                }
                break;
            default:
                break;
        }
    }

    // The title and menu screens: the paused game, or a black backdrop, under the node tree. Once
    // a menu frame is drawn, the lock a long load set is lifted, as each game frame lifts it.
    private static void paintTitle(int screen) {
        blocked = false;
        if (gameInProgress) {
            paintScreen();
            resetClip();
        } else {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 240, 298);
            drawFooter();
        }
        drawNode(sprites[0]);
        // A message screen's text, laid out by buildMessageScreen, with its scroll arrows.
        if (screenKind == 1) {
            currentGraphics.setColor(16777215);
            drawTextRuns(textFont, textOriginX, textOriginY, scrollRow);
            if (scrollRow < scrollRowCount - 1) {
                drawArrow(getButtonX(), getLowerButtonY(), 6, 9, 3);
            }
            if (scrollRow > 0) {
                drawArrow(getButtonX(), getUpperButtonY(), 6, 9, 1);
            }
        }
    }

    // The soft-key label in the footer strip while a menu is up: the string getMenuState names for
    // the current state (9 cancel, 12 back, 14 exit, 15 menu); in play the bar's buttons stand there.
    private static void drawFooter() {
        int label = getMenuState();
        if (label != -1 && !playing) {
            currentGraphics.setColor(16777215);
            drawText(0, strings[label], 236, 298, 40);
        }
        // The footer tiles left the clip on the strip; the panels drawn next use the whole screen.
        resetClip();
    }
}
