import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static ByteReader level;
    private static ByteReader auxReader;
    private static int[] colorTable;
    private static int pngPosition;
    private static int pngLength;
    private static boolean pngPending;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static short[][] palettes;
    private static byte[] workBuffer = new byte[4096];
    private static byte[] pngBuffer = new byte[6252];
    private static int pngColorType;
    private static int pngWidth;
    private static int pngHeight;
    private static byte[] spareBuffer = new byte[6252];
    private static Image[] images = new Image[32];
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int selection = -1;
    private static int previousSelection = -1;
    private static int screenWidth;
    private static int screenHeight;
    private static int baseTime;
    private static int frameCounter;
    private static int frameTime;
    private static int fps;
    private static int tickCount;
    private static int tickRemainder;
    private static int startTime;
    private static byte[] options;
    private static byte[] header;
    private static short[] shortTable;
    private static int[] intTable;
    private static boolean initialized;
    private static boolean justInitialized;
    private static boolean pointerDown;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragY;
    private static boolean[] keyStates = new boolean[20];
    private static boolean repaintPending;
    private static boolean paintDone;
    private static boolean gameStarted;
    private static boolean inGame;
    private static boolean suspended;
    public static boolean loaded;
    private static boolean repaintRequested;
    private static boolean transitioning = false;
    public static Thread thread;
    private static GameScreen instance;
    private static int lastSleepTime;
    private static Object lock = new Object();
    private static boolean idleAllowed;
    private static boolean introActive;
    private static boolean confirmActive;
    private static boolean introKeySent;
    private static boolean menuBuilt;
    private static int[] screenStack = new int[5];
    private static int[] screenCursor = new int[5];
    private static int linkCursor;
    private static int lastScreen;
    private static int pendingScreen;
    private static int gameScreen;
    private static int lastFrameTime;
    private static int inputType;
    private static boolean objectsEnabled;
    private static int[] objectSlots;
    private static Star[] pStar;
    private static int[] viewBounds;
    private static int mode;
    private static int[] objectOrder;
    private static int objectCount;
    private static int tickAccumulator;
    private static int touchMode;
    private static int lastPointerX;
    private static int lastPointerY;
    private static int hoveredObject;
    private static int anchorX;
    private static int anchorY;
    private static int velocityX;
    private static int velocityY;
    private static Actor[] actor;
    private static int markCount;
    private static int screenFlags;
    private static int pendingScreenFlags;
    private static boolean dragging;
    private static int listAnchor;
    private static String statusText;
    private static short[] listOffsets = new short[220];
    private static int listSize;
    private static int dialogType;
    private static int dialogIcon;
    private static int dialogTimeout;
    private static int dialogAction;
    private static String dialogText;
    private static boolean dialogModal;
    private static int listSelection;
    private static Resource[] resources;
    private static String[] resourceNames;
    private static boolean resourcesLoaded;
    private static int[] imageWidths;
    private static int[] imageHeights;
    private static int[] resourceOffsets;
    private static int[] resourceSizes;
    private static int[] levelEntries;
    private static int[] progressEntries;
    private static int savedProgress;
    private static int chosenProgress;
    private static boolean eventActive;
    private static int markerX;
    private static int markerY;
    private static boolean mainMenuShown;
    private static int dialogId;
    private static int dialogParam;
    private static int pendingCommand;
    private static int commandArgA;
    private static int commandArgB;
    private static String inputText;
    private static boolean timerReset;
    private static boolean actionPending;
    private static boolean actionBlocked;
    private static boolean confirmPending;
    private static int confirmTimer;
    private static boolean commandDone;
    private static boolean actionQueued;
    private static int actionArg;
    private static int actionType;
    private static int scrollX;
    private static int scrollY;
    private static int menuTimer;
    private static int scrollTarget;
    private static int scrollSpeed;
    private static int secondaryTarget;
    private static int primaryTarget;
    private static boolean listDirty;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVX;
    private static int[] particleVY;
    private static int[] particleLife;
    private static int[] particleType;
    private static int[] particleColor;
    private static int[] particleSize;
    private static boolean[] particleActive;
    private static boolean[] particleVisible;
    private static boolean alternateStart;
    private static boolean secondaryOption;
    private static boolean tertiaryOption;
    private static int scrollOffset;
    private static int linkCount;
    private static boolean linksVisible;
    private static int linkTime;
    private static boolean menuLocked;
    private static byte menuStage;
    private static boolean menuChanged;
    private static int[] levelIds;
    private static String[] labels;
    private static int[] labelIds;
    private static int[] boundsMin;
    private static int[] boundsMax;
    private static int[] itemX;
    private static int[] itemTypes;
    private static int[] itemY;
    private static int[] itemWidths;
    private static int[] itemHeights;
    private static int[] itemFlags;
    private static int[] itemStates;
    private static int[] itemTimers;
    private static int[] itemValues;
    private static String[] levelNames;
    private static String[] levelDescriptions;
    private static int[] itemIds;
    private static int[] canPlaceX;
    private static int[] canPlaceY;
    private static int[] canPlaceWidth;
    private static int[] canPlaceHeight;
    private static int[] canPlaceBuildings;
    private static int[] levelScores;
    private static int[] linkX;
    private static int[] linkY;
    private static int[] linkWidth;
    private static int[] linkHeight;
    private static int[] linkFlags;
    private static int[] linkTargets;
    private static String[] linkLabels;
    private static int[] linkIds;
    private static String[] linkNames;
    private static int[] levelTimes;
    private static int[] levelFlags;

    public final void run() {
        initialized = false;
        paintDone = true;
        screenFlags = 0;
        rewindReader(level);
        level = openResource("i", 0);
        // The file is read in a fixed order: a 36-byte header, then 310 shorts (620 bytes), then
        // 218 ints (872 bytes). Reordering these reads shifts every table.
        header = new byte[36];
        readBytes(level, header, 0, 36);
        shortTable = new short[310];
        // big-endian values, -1 once the data runs out
        for (int i = 0; i < 310; i++) {
            // The position is advanced before the bounds check, so the value comes from the two
            // bytes just behind the new position. Only the low byte is masked. The short cast
            // drops any sign bits from the high byte, so bytes 0x01 0xF4 give 500.
            shortTable[i] = (level.position += 2) > level.limit && !fillReader(level, 2) ? (short) -1
                    : (short) (level.data[level.position - 2] << 8 | level.data[level.position - 1] & 0xff);
        }
        intTable = new int[218];
        for (int i = 0; i < 218; i++) {
            // The top byte needs no mask because shifting by 24 pushes its sign bits out. Bytes 00
            // 00 01 00 give 256.
            intTable[i] = (level.position += 4) > level.limit && !fillReader(level, 4) ? -1
                    : level.data[level.position - 4] << 24 | (level.data[level.position - 3] & 0xff) << 16
                    | (level.data[level.position - 2] & 0xff) << 8 | level.data[level.position - 1] & 0xff;
        }
        level = rewindReader(level);
        gameStarted = false;
        inGame = false;
        suspended = false;
        repaintRequested = false;
        if (!initialized) {
            startTime = (int) System.currentTimeMillis();
            baseTime = 0;
            tickCount = 0;
            tickRemainder = 0;
            resetState();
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
            objectsEnabled = true;
            pStar = new Star[250];
            for (int i = 0; i < 250; i++) {
                pStar[i] = new Star();
            }
            // -1 marks an empty slot. The 250 here must match the 250-object scans in updateMenu.
            objectSlots = new int[250];
            for (int i = 0; i < 250; i++) {
                objectSlots[i] = -1;
            }
            objectOrder = new int[250];
            objectCount = 0;
            viewBounds = new int[4];
            actor = new Actor[25];
            for (int i = 0; i < 25; i++) {
                actor[i] = new Actor();
            }
            resetDrawQueue();
            mode = 1;
            setMode(1);
            hoveredObject = -1;
            velocityY = 0;
            velocityX = 0;
            anchorX = -1;
            anchorY = -1;
            resetView();
            introActive = true;
            pendingScreen = -1;
            introKeySent = false;
            menuBuilt = false;
            lastScreen = -1;
            gameScreen = -1;
            confirmActive = false;
            alternateStart = false;
            secondaryOption = false;
            tertiaryOption = false;
            scrollOffset = -1400;
            progressEntries = null;
            savedProgress = 0;
            chosenProgress = 0;
            eventActive = false;
            markerX = -1;
            markerY = -1;
            mainMenuShown = false;
            dialogId = -1;
            dialogParam = -1;
            pendingCommand = -1;
            commandArgA = -1;
            commandArgB = -1;
            inputText = "";
            timerReset = false;
            actionPending = false;
            actionBlocked = false;
            confirmPending = false;
            confirmTimer = 0;
            commandDone = false;
            actionQueued = false;
            actionArg = -1;
            actionType = -1;
            scrollX = 0;
            scrollY = 0;
            menuTimer = 0;
            scrollTarget = 0;
            scrollSpeed = 0;
            secondaryTarget = -1;
            primaryTarget = -1;
            listDirty = false;
            levelEntries = null;
            levelFlags = null;
            levelIds = null;
            levelScores = null;
            levelTimes = null;
            levelNames = null;
            levelDescriptions = null;
            itemIds = null;
            itemX = null;
            itemY = null;
            itemTypes = null;
            itemValues = null;
            itemWidths = null;
            itemHeights = null;
            itemFlags = null;
            itemStates = null;
            itemTimers = null;
            labelIds = null;
            labels = null;
            boundsMin = new int[4];
            boundsMax = new int[4];
            resetEffects();
            particleX = new int[10];
            particleY = new int[10];
            particleVX = new int[10];
            particleVY = new int[10];
            particleLife = new int[10];
            particleType = new int[10];
            particleColor = new int[10];
            particleSize = new int[10];
            particleActive = new boolean[10];
            particleVisible = new boolean[10];
            canPlaceX = new int[64];
            canPlaceY = new int[64];
            canPlaceWidth = new int[64];
            canPlaceHeight = new int[64];
            canPlaceBuildings = new int[64];
            for (int i = 0; i < 64; i++) {
                canPlaceBuildings[i] = -1;
            }
            resetLinks();
            linkNames = null;
            linkIds = null;
            linkLabels = null;
            linkTargets = null;
            linkX = null;
            linkY = null;
            linkWidth = null;
            linkHeight = null;
            linkFlags = null;
            linksVisible = false;
            linkCount = 0;
            linkTime = baseTime;
            clearMarks();
            menuLocked = false;
            menuStage = 1;
            menuChanged = false;
            int[] commands = {11, 13, 12};
            for (int i = 0; i < 3; i++) {
                registerCommand(commands[i], "R");
            }
            loadAssets(0);
            initialized = true;
            justInitialized = true;
        }
        gameStarted = false;
        inGame = false;
        suspended = false;
        repaintRequested = false;
        pointerDown = false;
        loaded = false;
        openMenu();
        refreshScreen();
        while (thread != null) {
            idleAllowed = false;
            // While loaded is set, the loop sleeps in 100 ms steps but still checks thread, so
            // shutdown ends it from here too.
            while (loaded) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (thread == null) {
                    return;
                }
            }
            pollInput();
            updateTimer();
            if (thread == null) {
                return;
            }
            if (screenFlags != 0 && (screenFlags & 2) != 0) {
                // While dragging, the selection becomes the last entry whose offset is at or below
                // the anchor's offset plus the drag distance. listOffsets must ascend for this to
                // pick the entry under the pointer. For example, offsets 0, 40, 80 with anchor 0
                // and a drag of 50 select entry 1.
                if (isKeyDown(251) && dragging) {
                    int delta = dragY - dragStartY;
                    short anchor = listOffsets[listAnchor];
                    for (int i = 0; i < listSize; i++) {
                        if (anchor + delta >= listOffsets[i]) {
                            listSelection = i;
                        }
                    }
                } else if ((screenFlags & 4) != 0 && isKeyDown(251)) {
                    // Keys move the selection only while it stays inside 0 to listSize - 1.
                    if (isUpPressed() && listSelection > 0) {
                        sendKey(4);
                    }
                    if (isDownPressed() && listSelection < listSize - 1) {
                        sendKey(2);
                    }
                }
            }
            if (inputType == 2) {
                int touched = findObjectAtPointer();
                int dx = getPointerX() - lastPointerX;
                int dy = getPointerY() - lastPointerY;
                // Speed in pixels per second, kept in 22.10 fixed point for the division. For
                // example, dx 5 over a 20 ms frame gives (5120000 / 20) >> 10 = 250. A zero
                // frameTime gives 0 instead of dividing. The product stays within int only while
                // |dx| is under about 2097 pixels.
                int speedX = frameTime > 0 ? (dx * 1000 << 10) / frameTime >> 10 : 0;
                int speedY = frameTime > 0 ? (dy * 1000 << 10) / frameTime >> 10 : 0;
                // smoothing weight in 16.16 fixed point
                int weight;
                // Blend weight is frameTime / 50 ms, capped at 1.0. For example, a 20 ms frame
                // gives weight 26214 (0.4) and rest 39322, so velocity becomes 0.4 of the new
                // speed plus 0.6 of the old one. Frames of 50 ms or longer replace the velocity
                // outright.
                if ((weight = (frameTime << 16) / 50) > 65536) {
                    weight = 65536;
                }
                int rest = 65536 - weight;
                velocityX = (weight * speedX >> 16) + (rest * velocityX >> 16);
                velocityY = (weight * speedY >> 16) + (rest * velocityY >> 16);
                // The hovered object can die between frames, so it is dropped before any release.
                if (!isObjectAlive(hoveredObject)) {
                    hoveredObject = -1;
                }
                // When the pointer is over no object, the held object is released.
                if (touched == -1 && hoveredObject != -1) {
                    releaseObject(hoveredObject);
                    hoveredObject = -1;
                }
                switch (touchMode) {
                    case 3:
                        dragView();
                        // falls through
                    case 1:
                        // An object in state 3 stays held when the pointer moves off it.
                        if (hoveredObject != touched && hoveredObject != -1 && getObjectState(hoveredObject) != 3) {
                            releaseObject(hoveredObject);
                        }
                        if (isSelectable(touched)) {
                            // Objects already in state 1 or 3 are not pressed again, so a press
                            // fires once per hold.
                            if (getObjectState(touched) != 1 && getObjectState(touched) != 3) {
                                pressObject(touched);
                            }
                        } else {
                            // Touching a non-selectable object counts as touching nothing, so
                            // hoveredObject becomes -1 below.
                            touched = -1;
                        }
                        break;
                    case 2:
                        if (touched != hoveredObject) {
                            setObjectState(hoveredObject, 0);
                        }
                        dragView();
                        break;
                    default:
                        break;
                }
                // The pointer position is stored after use so the next dx and dy measure only one
                // frame of motion.
                lastPointerX = getPointerX();
                lastPointerY = getPointerY();
                hoveredObject = touched;
            }
            int elapsed = frameTime;
            tickAccumulator += frameTime;
            // fixed 16 ms simulation steps
            while (tickAccumulator >= 16) {
                tick();
                updateObjects(pStar[0]);
                moveObjects(pStar[0]);
                tickAccumulator -= 16;
            }
            layoutObjects(pStar[0]);
            finishFrame();
            lastFrameTime = elapsed;
            if (inGame) {
                if (!updateGameplay()) {
                    transitioning = true;
                    // thread is checked before tearing the game down, so a shutdown during the
                    // switch does not rebuild the menu.
                    if (thread == null) {
                        return;
                    }
                    endGame();
                    resetState();
                    gameStarted = false;
                    inGame = false;
                    repaintRequested = false;
                    openMenu();
                    refreshScreen();
                    transitioning = false;
                }
            } else if (!updateMenu()) {
                transitioning = true;
                if (thread == null) {
                    return;
                }
                repaintRequested = false;
                inGame = true;
                if (!gameStarted) {
                    closeMenu();
                    resetState();
                    gameStarted = true;
                    startGame();
                } else if (dialogText != null) {
                    showDialog(dialogType, dialogIcon, dialogText, dialogTimeout, dialogAction, false, dialogModal);
                    screenFlags = pendingScreenFlags;
                }
                refreshScreen();
                transitioning = false;
            }
            if (thread == null) {
                return;
            }
            if (repaintRequested) {
                instance.requestRepaint();
                // repaintPending is cleared before each 10 ms sleep. The wait continues until
                // painting has finished and no new repaint was flagged during the sleep.
                do {
                    repaintPending = false;
                    try {
                        Thread.sleep(10L);
                    } catch (Exception e) {}
                } while (!paintDone || repaintPending);
                repaintRequested = false;
            } else {
                if (thread == null) {
                    return;
                }
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {}
            }
            // The plain & evaluates all three conditions. idleAllowed is cleared at the top of
            // every pass, so it must be set again within the pass for this wait to happen. The
            // wait lasts at most 10 s. lastSleepTime changes only when the wait throws.
            if (!inGame & idleAllowed & lastSleepTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (lock) {
                    try {
                        lock.wait(10000L);
                    } catch (Exception e) {
                        lastSleepTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void shutdown() {
        // Clearing thread first makes the run loop return at its next check.
        thread = null;
        saveOptions();
        // Resources are released only if they were loaded, in 14 groups matching the image group
        // table.
        if (resourcesLoaded) {
            for (int i = 0; i < 14; i++) {
                resources[i].data = null;
                resources[i] = null;
            }
            resources = null;
            for (int i = 0; i < resourceNames.length; i++) {
                resourceNames[i] = null;
            }
            resourceNames = null;
            for (int i = 0; i < 14; i++) {
                releaseImageRange(i);
            }
            imageWidths = null;
            imageHeights = null;
            for (int i = 0; i < 14; i++) {
                unloadResource(i);
            }
            resourceSizes = null;
            resourceOffsets = null;
            resourcesLoaded = false;
        }
    }

    private static void returnToMenu() {
        int value = 1;
        inGame = false;
        openMenu();
    }

    private static void loadPackImages() {
        int set = imageSet;
        if (imageCount < 1) {
            return;
        }
        int length = pngBuffer.length;
        // The palettes are deep-copied and swapped for altPalettes while the pack images are
        // built, then restored at the end.
        short[][] backup = new short[palettes.length][0];
        for (int i = 0; i < palettes.length; i++) {
            backup[i] = new short[palettes[i].length];
            for (int j = 0; j < palettes[i].length; j++) {
                backup[i][j] = palettes[i][j];
            }
        }
        palettes = altPalettes;
        openPack(set, 0);
        packReader.position += packOffsets[0];
        for (int i = 0; i < imageCount; i++) {
            // Only the remainder modulo 65536 is used as the image index. For example, 131077
            // gives 5.
            int index = imageIndices[i] % 65536;
            reportProgress(10, i);
            int width = imageWidths[index];
            int height = imageHeights[index];
            if (width > 0 && height > 0) {
                pngColorType = imageColorTypes[i];
                pngWidth = width;
                pngHeight = height;
                int dataSize;
                int needed;
                // color type 255 takes four bytes per pixel
                if ((needed = (dataSize = (pngColorType == 255 ? pngWidth << 2 : pngWidth) * pngHeight) + (dataSize >> 7) + 500 + 768) > pngBuffer.length) {
                    pngBuffer = null;
                    pngBuffer = new byte[needed];
                }
                // Raw pixels go at the end of the buffer with one byte left spare. The finished
                // image is read back from offset 0 for pngLength bytes.
                int start = pngBuffer.length - dataSize - 1;
                readBytes(packReader, pngBuffer, start, dataSize);
                try {
                    buildPng(start);
                    // If one image fails to build, its slot is left unchanged and loading
                    // continues with the next image.
                    loadedImages[index] = Image.createImage(pngBuffer, 0, pngLength);
                } catch (Exception e) {}
                // An enlarged buffer is dropped back to its original size after each image, so the
                // larger allocation is not kept between images.
                if (length != pngBuffer.length) {
                    pngBuffer = null;
                    pngBuffer = new byte[length];
                }
            }
        }
        finishImageLoad();
        palettes = backup;
    }

    private static void releaseImageRange(int group) {
        // Each of the 14 groups has its first image index at intTable[96 + group] and its image
        // count 14 entries later, at intTable[110 + group]. This is why shutdown loops over
        // exactly 14 groups.
        int first = intTable[group + 96];
        int count = intTable[group + 110];
        for (int i = 0; i < count; i++) {
            loadedImages[first % 65536 + i] = null;
        }
    }

    private static void openMenu() {
        if (introActive) {
            loadAssets(1);
            return;
        }
        exitRequested = false;
        screenDepth = -1;
        if (gameStarted) {
            // When resuming, a stored gameScreen is shown once and then forgotten. Without one,
            // screen 2 is shown.
            if (gameScreen != -1) {
                showScreen(gameScreen);
                gameScreen = -1;
                return;
            }
            showScreen(2);
            return;
        }
        loadAssets(3);
        // The menu is built only once. Later calls just show screen 0 again.
        if (!menuBuilt && !menuBuilt) {
            loadAssets(2);
            setMenuPage(0);
            buildMenu();
            mainMenuShown = true;
            menuStage = 2;
            menuBuilt = true;
        }
        showScreen(0);
        // A pending screen opens on top of screen 0 and is consumed.
        if (pendingScreen != -1) {
            showScreen(pendingScreen);
            pendingScreen = -1;
        }
    }

    private static void closeMenu() {
        // Asset group 3 is loaded again every time openMenu runs outside the intro.
        unloadAssets(3);
        dialog = null;
    }

    private static boolean updateMenu() {
        if (introActive) {
            if (!introKeySent && !confirmActive) {
                resetView();
                // Only one synthetic key press is sent during the intro. introKeySent blocks
                // repeats.
                instance.keyPressed(shortTable[28] - 204);
                introKeySent = true;
            }
            repaintRequested = true;
            return true;
        }
        if (exitRequested) {
            // The current screen is the top of screenStack once the menu is built and the stack is
            // non-empty. Otherwise it is screen 0.
            int screen = menuBuilt && screenDepth >= 0 ? screenStack[screenDepth] : 0;
            int arg = 1;
            int event = 1;
            int current = screen;
            onMenuEvent(screen, event, arg);
            return false;
        }
        int screen = menuBuilt && screenDepth >= 0 ? screenStack[screenDepth] : 0;
        // Menu processing is skipped while the menu is locked on screens 0 or 5 once the main menu
        // has been shown.
        if (!menuLocked || !mainMenuShown || screen != 0 && screen != 5) {
            if (menuChanged) {
                menuChanged = false;
            }
            // Later matching objects overwrite earlier ones, so the last match in slot order wins.
            // Screens 4 and 6 set the secondary target and screens 0 and 2 set the primary one.
            if ((screen == 0 || screen == 4 || screen == 2 || screen == 6) && !actionQueued) {
                int index = 0;
                int objectId = pStar[0].id;
                while (index < 250) {
                    if (!pStar[index].empty) {
                        int state = getObjectState(objectId);
                        if (getObjectProperty(objectId, 0) == 2 && (state == 2 || state == 1)) {
                            int value = getObjectProperty(objectId, 1);
                            if (screen != 4 && screen != 6) {
                                primaryTarget = value;
                            } else {
                                secondaryTarget = value;
                            }
                        }
                    }
                    index++;
                    // index reaches 250 on the final pass, and the modulo keeps that last read
                    // inside the array.
                    objectId = pStar[index % 250].id;
                }
            }
            if (pendingCommand != -1) {
                // -3 sends event 4 only while a dialog is open. Otherwise it is simply cleared
                // below.
                if (pendingCommand == -3) {
                    if (dialogId != -1) {
                        onMenuEvent(menuBuilt && screenDepth >= 0 ? screenStack[screenDepth] : 0, 4, 0);
                        pendingCommand = -1;
                        repaintRequested = true;
                        return true;
                    }
                } else if (pendingCommand == -2) {
                    restartLevel();
                    commandDone = true;
                    actionQueued = false;
                } else {
                    showScreen(pendingCommand);
                    commandDone = true;
                    actionQueued = false;
                }
                pendingCommand = -1;
            }
            menuTimer += frameTime;
            if (timerReset || actionPending || commandDone || actionQueued || screen == 5) {
                idleAllowed = false;
            }
            if (timerReset) {
                menuTimer = 0;
                timerReset = false;
            }
            if (commandDone) {
                menuTimer = 0;
                commandDone = false;
            } else {
                if (confirmPending && !actionQueued) {
                    confirmTimer = 0;
                    confirmPending = false;
                    if (pendingCommand == -1) {
                        // Setting -3 makes a later pass send the dialog event, unless another
                        // command is already pending.
                        pendingCommand = -3;
                    }
                    switch (actionType) {
                        case 6:
                            // Commands 10 and 11 are the dialog's confirm and cancel in
                            // executeCommand.
                            executeCommand(10, 1);
                            repaintRequested = true;
                            return true;
                        case 7:
                            executeCommand(11, 1);
                            repaintRequested = true;
                            return true;
                        default:
                            break;
                    }
                }
                if (!actionBlocked && !confirmPending) {
                    if (!actionQueued && !actionPending) {
                        if (screen == 5 && (isKeyDown(131072) || isKeyDown(131074))) {
                            int index = 0;
                            int objectId = pStar[0].id;
                            while (index < 250) {
                                if (!pStar[index].empty && getObjectProperty(objectId, 0) == 13 && getObjectValue(objectId) < getObjectProperty(objectId, 2)) {
                                    int step;
                                    // The step is frameTime * 298 / 256, at least 1 pixel. A 16 ms
                                    // frame moves 18 pixels. Key 131072 moves down and 131074
                                    // moves up.
                                    if ((step = 298 * frameTime >> 8) <= 0) {
                                        step = 1;
                                    }
                                    moveObject(objectId, getObjectX(objectId), getObjectY(objectId) + (isKeyDown(131072) ? step : -step));
                                }
                                index++;
                                objectId = pStar[index % 250].id;
                            }
                        }
                    } else {
                        // A queued action is consumed exactly once. Both flags are cleared before
                        // it runs.
                        actionQueued = false;
                        actionPending = false;
                        switch (actionType) {
                            case 2:
                                {
                                    int arg;
                                    executeCommand(arg = actionArg, 1);
                                    break;
                                }
                            case 4:
                                advanceLevel();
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
        repaintRequested = true;
        return true;
    }

    // opens a confirmation dialog for commands that need one; true when the command may run now
    private static boolean confirmCommand(int command) {
        int index = command;
        // The command table starts at 198 with four shorts per command. Command 7 uses entries 226
        // to 229. Here the second short of the entry equal to 1 means the command needs a
        // confirmation dialog.
        short kind = shortTable[198 + ((index << 2) + 1)];
        if (!confirmActive && kind == 1) {
            confirmActive = true;
            // The command is remembered so the dialog's confirm command (10) can run it later.
            // Command 11 drops it.
            confirmedCommand = index;
            previousScreenFlags = screenFlags;
            dialog = createDialog(texts[10], texts[shortTable[198 + ((index << 2) + 3)] % 65440], 1);
            int screen = menuBuilt && screenDepth >= 0 ? screenStack[screenDepth] : 0;
            int arg = index;
            int event = 2;
            int current = screen;
            onMenuEvent(screen, event, arg);
            return false;
        }
        return true;
    }

    private static void executeCommand(int command, int flag) {
        short kind = shortTable[198 + (command << 2)];
        short value = shortTable[198 + ((command << 2) + 1)];
        if (kind == 1) {
            showScreen(value);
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
            int id = command;
            if (command == 7) {
                exitRequested = true;
            }
            if (id == 5) {
                DeviceHost host;
                (host = midlet).destroyApp(false);
            }
            if (id == 9) {
                restartLevel();
            }
            if (id == 10) {
                // confirmActive stays true while the confirmed command runs again. That lets
                // confirmCommand pass it through instead of asking a second time. It is cleared
                // only after that call returns.
                if (confirmedCommand != -1) {
                    executeCommand(confirmedCommand, 1);
                    confirmActive = false;
                    restoreScreen(previousScreenFlags, false);
                } else {
                    confirmActive = false;
                }
                int screen = menuBuilt && screenDepth >= 0 ? screenStack[screenDepth] : 0;
                int arg = confirmedCommand;
                int event = 3;
                int current = screen;
                onMenuEvent(screen, event, arg);
            }
            if (id == 11) {
                confirmActive = false;
                if (confirmedCommand != -1) {
                    restoreScreen(previousScreenFlags, false);
                }
                int screen = menuBuilt && screenDepth >= 0 ? screenStack[screenDepth] : 0;
                int arg = confirmedCommand;
                int event = 3;
                int current = screen;
                onMenuEvent(screen, event, arg);
            }
        }
        if (kind == 3 && confirmCommand(command)) {
            int id = command;
            switch (command) {
                case 0:
                case 13:
                    exitRequested = true;
                    return;
                case 1:
                    chosenProgress = 8;
                    // The saved progress becomes 8 either way. Command 13 is used when it is
                    // already 8, and 12 otherwise.
                    executeCommand(savedProgress == chosenProgress ? 13 : 12, 1);
                    return;
                case 8:
                    exitRequested = true;
                    alternateStart = true;
                    return;
                case 12:
                case 14:
                    savedProgress = chosenProgress;
                    exitRequested = true;
                    return;
                case 26:
                    // This requires progressEntries to be loaded. Every fourth field, starting at
                    // offset 3, is reset to -1.
                    for (int i = 0; i < progressEntries.length; i += 4) {
                        progressEntries[i + 3] = -1;
                    }
                    savedProgress = 0;
                    shortTable[200] = 2;
                    clearProgress();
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
}
