import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static ByteReader reader;
    private static ByteReader currentReader;
    private static int pendingCount;
    /**
     * The four-byte type name of the PNG end chunk.
     */
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static int loadStep;
    /**
     * Proportional face, bold style, large size, using the MIDP Font constants.
     */
    private static Font font = Font.getFont(64, 1, 16);
    private static int selectedIndex = -1;
    private static int frameCount;
    private static int lastFrameTime;
    /** Time elapsed since the previous frame; scales every timer and movement. */
    private static int frameDelta;
    private static int canvasWidth;
    private static int canvasHeight;
    private static byte[] settings;
    private static int gameState;
    private static boolean paused;
    private static int menuIndex;
    private static int menuScroll;
    private static int menuCount;
    private static int menuTop;
    private static boolean soundEnabled;
    private static int soundVolume;
    private static boolean vibrationEnabled;
    private static int[] keyStates;
    private static Entity[] entities;
    private static int layerCount;
    private static boolean loaded;
    private static int[] sineTable;
    private static boolean redrawNeeded;
    private static boolean fullRedraw;
    private static boolean[] flags;
    private static boolean pointerLocked;
    private static boolean scriptBlocking;
    private static int pointerX;
    private static int pointerY;
    private static int cursorX;
    private static int cursorY;
    private static boolean keyMoved;
    private static int keyHoldTime;
    private static boolean scriptRunning;
    private static int scrollX;
    private static int scrollY;
    private static int sceneWidth;
    private static int sceneHeight;
    /** 0 = scene view, 1 = zoomed view of a single object. */
    private static int viewMode;
    private static int scriptTime;
    /** Time since the select press began, or -1 when no press is being tracked. */
    private static int pressTimer;
    private static int savedCursorX;
    private static int savedCursorY;
    private static boolean sceneIdle;
    /**
     * These pending values use -1 for nothing pending and are applied near the end of updateGame.
     */
    private static int pendingEnable;
    private static int pendingCheck;
    private static int pendingGain;
    private static int pendingSceneChange;
    private static int pendingNotice;
    /**
     * Holds an index straight into objects (an object offset plus 14), not an object offset.
     */
    private static int pendingSwitchSlot;
    private static int pendingSwitchValue;
    private static int pendingDisable;
    /** Packed object records, walked with {@code nextObject}. */
    private static int[] objects;
    private static int objectCount;
    private static int[] scriptData;
    /** Pairs of {@code [script offset, done flag]} per script index. */
    private static int[] scriptTable;
    private static int currentScript;
    private static int queuedScript;
    private static int idleScript;
    private static int hintScript;
    private static boolean idleScriptFlag;
    private static int zoomObject;
    private static int zoomImage;
    /** 0 = zoom open, positive = opening, negative = closing. */
    private static int zoomState;
    private static int zoomX;
    private static int zoomY;
    private static int hintTarget;
    private static int hintX;
    private static int hintY;
    private static boolean cursorMoved;
    private static boolean selectPressed;
    private static int[] endScript;
    private static boolean endScriptEnabled;
    private static boolean endScriptPending;
    private static boolean endScriptRunning;
    private static int inputDelay;
    private static int missCount;
    private static int idleTimer;
    private static int pulseTime;
    private static int pulsePhase;
    private static int pulseOffset;
    private static boolean hintShown;
    private static int dialogHeight;
    private static int popupIndex;
    private static int zoomBottomMargin;
    private static int hintResult;
    private static boolean inputBlocked;
    private static boolean idleScriptSuppressed;

    /**
     * Runs one frame of input and script handling. Returns false only when the scene is
     * idle and no idle script is left to play.
     */
    private static boolean updateGame() {
        scriptTime += frameDelta;
        // While the input delay counts down, nothing else is handled, and the frame still reports
        // true.
        if (inputDelay > 0) {
            inputDelay -= frameDelta;
            return true;
        }
        // While the end script runs it owns the whole frame. When it finishes, the current
        // script's done flag is set only for an index above 0.
        if (endScriptEnabled && endScriptRunning) {
            if (!runEndScript()) {
                endScriptRunning = false;
                endScriptPending = false;
                scriptRunning = false;
                scriptBlocking = false;
                selectPressed = false;
                finishEndScript();
                if (currentScript > 0) {
                    scriptTable[2 * currentScript + 1] = 1;
                }
                currentScript = -1;
            }
            return true;
        }
        // The dialog height drops to 0 whenever no script runs and is held at 298 or more while
        // one does.
        if (!scriptRunning && dialogHeight > 0) {
            dialogHeight = 0;
        }
        if (scriptRunning) {
            if (!runScript()) {
                scriptRunning = false;
                scriptBlocking = false;
                selectPressed = false;
                // Clearing these stops a finished queued or idle script from being started again.
                if (currentScript == queuedScript) {
                    queuedScript = -1;
                }
                if (currentScript == idleScript) {
                    idleScript = -1;
                }
                scriptTable[2 * currentScript + 1] = 1;
                currentScript = -1;
            }
            if (dialogHeight < 298) {
                dialogHeight = 298;
            }
        }
        // The end script waits until no script runs. resetZoom is called every frame while it
        // waits, and the script starts only once any zoom has fully opened or the scene view is
        // showing.
        if (endScriptEnabled && !scriptRunning && endScriptPending) {
            resetZoom();
            if (viewMode == 1 && zoomState == 0 || viewMode != 1) {
                startSequence(endScript, 0);
                endScriptRunning = true;
                cursorMoved = false;
                return true;
            }
        }
        // A queued script whose done flag is already 1 is dropped without running. currentScript
        // is still set to it.
        if (!scriptRunning && queuedScript != -1) {
            currentScript = queuedScript;
            if (scriptTable[2 * currentScript + 1] == 0) {
                loadScript(scriptData, scriptTable[2 * currentScript]);
                scriptRunning = true;
                scriptTime = 0;
            }
            queuedScript = -1;
        }
        if (!selectPressed && !scriptRunning && !pointerLocked) {
            selectPressed = isPointerPressed();
        }
        if (cursorMoved && isKeyPressed(251)) {
            cursorMoved = false;
        }
        if (isPointerPressed() && !scriptRunning && !pointerLocked) {
            cursorX = pointerX;
            cursorY = pointerY;
        }
        // The first select press is held back rather than acted on, and the cursor position is
        // saved. If no second press arrives within 200, select fires at the saved position, or at
        // the hint position when a hint target is set. A second press inside 200 in scene view
        // cancels the press and moves the cursor to the pointer instead.
        if (selectPressed && pressTimer == -1) {
            selectPressed = false;
            pressTimer = 0;
            savedCursorX = cursorX;
            savedCursorY = cursorY;
        } else if (pressTimer != -1) {
            pressTimer += frameDelta;
            if (!selectPressed && pressTimer > 200) {
                selectPressed = true;
                pressTimer = -1;
                cursorX = savedCursorX;
                cursorY = savedCursorY;
                if (hintTarget != -1) {
                    cursorX = hintX;
                    cursorY = hintY;
                }
            } else if (viewMode == 0 && selectPressed && pressTimer < 200) {
                selectPressed = false;
                pressTimer = -1;
                cursorX = pointerX;
                cursorY = pointerY;
            }
        }
        if (!scriptRunning && !keyMoved && !inputBlocked) {
            // cursor speed grows with how long the key has been held
            int step = (240 * frameDelta + (keyHoldTime << 6 > 25600 ? 25600 : keyHoldTime << 6)) >> 12;
            if (step < 1) {
                step = 1;
            }
            if (step > 14) {
                step = 14;
            }
            if (isKeyPressed(131084)) {
                // At the left edge the cursor stays at 0. In scene view the scene scrolls by the
                // step instead. The cursor is bounded to 0..240 across and 0..294 down.
                if ((cursorX -= step) < 0) {
                    cursorX = 0;
                    if (viewMode == 0) {
                        scrollX += step;
                    }
                }
            } else if (isKeyPressed(131086) && (cursorX += step) > 240) {
                cursorX = 240;
                if (viewMode == 0) {
                    scrollX -= step;
                }
            }
            if (isKeyPressed(131080)) {
                if ((cursorY -= step) < 0) {
                    cursorY = 0;
                    if (viewMode == 0) {
                        scrollY += step;
                    }
                }
            } else if (isKeyPressed(131082) && (cursorY += step) > 294) {
                cursorY = 294;
                if (viewMode == 0) {
                    scrollY -= step;
                }
            }
            // Movement is skipped while keyMoved is set, so each move blocks further key movement
            // until keyMoved is cleared.
            if (isKeyPressed(131084) || isKeyPressed(131086) || isKeyPressed(131080) || isKeyPressed(131082)) {
                keyMoved = true;
                if (!cursorMoved) {
                    cursorMoved = true;
                }
                if (viewMode == 0) {
                    updateScroll(false);
                }
            }
        }
        // Before hit testing, every kind-2 object's slot 17 is recomputed. It stays 0 unless slot
        // 14 is 1 and isSwitchBlocked reports true.
        int offset = 0;
        if (selectPressed && !scriptRunning) {
            for (int index = 0; index < objectCount; index++) {
                if (objects[offset] == 2) {
                    objects[offset + 17] = 0;
                    if (objects[offset + 14] == 1) {
                        objects[offset + 17] = isSwitchBlocked(offset) ? 1 : 0;
                    }
                }
                offset = nextObject(offset);
            }
        }
        // Idle hints apply only when settings[6] is 1. The timer advances only with no popup, no
        // script and input not blocked, and a hint shows once it passes 10000.
        if (settings[6] == 1) {
            if (idleTimer > 10000) {
                showHint();
                idleTimer = 0;
            } else if (popupIndex == -1 && !scriptRunning && !inputBlocked) {
                idleTimer += frameDelta;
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
            if (pulseTime > 58983 && pulseOffset < 491520) {
                pulseOffset += 1600 * frameDelta;
            } else if (pulseTime < 6553 && pulseOffset > 0) {
                if ((pulseOffset -= 3200 * frameDelta) < 0) {
                    pulseOffset = 0;
                }
            } else if (pulseTime > 6553) {
                int phase;
                if ((phase = 4 * pulsePhase) >= 92160) {
                    phase %= 92160;
                }
                // The sine product is shifted right 14, so a table entry of 16384 adds the full
                // 15360.
                pulseOffset = 491520 + (sineTable[phase >> 8] * 15360 >> 14);
            }
        }
        // stays 1 while a selection hit nothing
        int nothingHit = 0;
        switch (viewMode) {
            case 0:
                if (!scriptRunning) {
                    stepScroll(3);
                    // scrollX and scrollY hold the negated scene offset, so they are negated
                    // around clampOffset.
                    scrollX = -clampOffset(3, -scrollX, 240, sceneWidth, false);
                    scrollY = -clampOffset(3, -scrollY, 283, sceneHeight, true);
                    updateScroll(false);
                }
                // Setting index to objectCount stops the loop at the first object that takes the
                // hit, so record order decides priority. A branch that breaks without setting it
                // lets later objects still be tested.
                if (selectPressed && !scriptRunning) {
                    nothingHit = 1;
                    int obj = 0;
                    int count = objectCount;
                    for (int index = 0; index < count; index++) {
                        int x = objects[obj + 1] + scrollX;
                        int y = objects[obj + 2] + scrollY;
                        // Width and height are the low 16 bits of slots 3 and 4.
                        int w = objects[obj + 3] & 0xffff;
                        int h = objects[obj + 4] & 0xffff;
                        int parent;
                        // A child of a parent passing checkParent is placed relative to that
                        // parent's position.
                        if ((parent = parentOf(obj)) != -1 && checkParent(parent, 2, true, false)) {
                            x = objects[parent + 1] + objects[obj + 1] + scrollX;
                            y = objects[parent + 2] + objects[obj + 2] + scrollY;
                        }
                        int left = hitLeft(x, w);
                        int width = hitWidth(w);
                        int top = hitTop(y, h);
                        int height = hitHeight(h);
                        if (contains(cursorX, cursorY, left, top, width, height)) {
                            switch (objects[obj]) {
                                case 0:
                                    // A kind-0 object whose slot 13 is already 1 does not consume
                                    // the hit. nothingHit stays 1 and later objects are still
                                    // tested.
                                    if (objects[obj + 13] != 1) {
                                        if (parent == -1 || checkParent(parent, 2, true, true)) {
                                            if (canActivate(obj)) {
                                                if (objects[obj + 13] == 0) {
                                                    objects[obj + 13] = 1;
                                                }
                                            } else if (objects[obj + 6] != -1 && objects[obj + 7] == -1 && objects[obj + 11] == -1
                                                    && objects[obj + 13] == 0) {
                                                objects[obj + 13] = 1;
                                            }
                                        }
                                        index = objectCount;
                                        nothingHit = 0;
                                    }
                                    break;
                                case 1:
                                    if (objects[obj + 12] != -1) {
                                        // let an overlapping object of the same kind and parent take the hit
                                        if (index + 1 < count) {
                                            int next;
                                            int nextParent = parentOf(next = nextObject(obj));
                                            if (objects[next] == 1 && objects[next + 12] != -1 && nextParent == parent) {
                                                int nextX = objects[next + 1] + scrollX;
                                                int nextY = objects[next + 2] + scrollY;
                                                int nextW = objects[next + 3] & 0xffff;
                                                int nextH = objects[next + 4] & 0xffff;
                                                if (nextParent != -1 && checkParent(nextParent, 2, true, false)) {
                                                    nextX = objects[nextParent + 1] + objects[next + 1] + scrollX;
                                                    nextY = objects[nextParent + 2] + objects[next + 2] + scrollY;
                                                }
                                                int nextLeft = hitLeft(nextX, nextW);
                                                int nextWidth = hitWidth(nextW);
                                                int nextTop = hitTop(nextY, nextH);
                                                int nextHeight = hitHeight(nextH);
                                                if (contains(cursorX, cursorY, nextLeft, nextTop, nextWidth, nextHeight)) {
                                                    break;
                                                }
                                            }
                                        }
                                        if (parent == -1 || checkParent(parent, 2, true, true)) {
                                            if (canActivate(obj)) {
                                                objects[obj + 12] = -1;
                                            } else if (objects[obj + 6] != -1 && objects[obj + 7] == -1 && objects[obj + 11] == -1) {
                                                objects[obj + 12] = -1;
                                            }
                                        }
                                        index = objectCount;
                                        nothingHit = 0;
                                    }
                                    break;
                                case 2:
                                    // In scene view a switch takes a hit only when slot 16 is -1
                                    // and slot 17 (refreshed above) is 0. Bit 0 of slot 15 makes
                                    // it toggle instead of only turning on. Bit 1 defers the write
                                    // to pendingSwitchSlot until no script runs. Only one deferred
                                    // switch is held, so a later hit replaces an earlier one.
                                    if (objects[obj + 16] == -1 && objects[obj + 17] == 0) {
                                        int toggles = (objects[obj + 15] & 1) == 1 ? 1 : 0;
                                        int deferred = (objects[obj + 15] >> 1 & 1) != 0 ? 1 : 0;
                                        if (toggles == 0) {
                                            if (objects[obj + 14] == 0 && canActivate(obj)) {
                                                if (deferred != 0) {
                                                    pendingSwitchSlot = obj + 14;
                                                    pendingSwitchValue = 1;
                                                } else {
                                                    objects[obj + 14] = 1;
                                                }
                                            }
                                        } else if (canActivate(obj)) {
                                            if (objects[obj + 14] == 1) {
                                                if (deferred != 0) {
                                                    pendingSwitchSlot = obj + 14;
                                                    pendingSwitchValue = 0;
                                                } else {
                                                    objects[obj + 14] = 0;
                                                }
                                            } else if (deferred != 0) {
                                                pendingSwitchSlot = obj + 14;
                                                pendingSwitchValue = 1;
                                            } else {
                                                objects[obj + 14] = 1;
                                            }
                                        }
                                        index = objectCount;
                                        nothingHit = 0;
                                    }
                                    break;
                                case 3:
                                    // Under an inactive parent the hit counts as handled, so no
                                    // miss is reported. The loop still goes on to later objects.
                                    if (parent != -1 && !checkParent(parent, 2, true, true)) {
                                        nothingHit = 0;
                                        break;
                                    }
                                    if (canActivate(obj)) {
                                        zoomObject = obj;
                                        zoomImage = objects[obj + 13];
                                        setViewMode(1);
                                        int imgWidth = imageWidth(zoomImage);
                                        int imgHeight = imageHeight(zoomImage);
                                        // Centers the image on x = 120 and y = 149, with
                                        // zoomBottomMargin counted into the height. A 200 x 150
                                        // image with margin 0 lands at (20, 74).
                                        zoomX = 120 - (imgWidth >> 1);
                                        zoomY = 149 - (imgHeight + zoomBottomMargin >> 1);
                                    }
                                    index = objectCount;
                                    nothingHit = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        obj = nextObject(obj);
                    }
                    // On a miss with a hint target set, the hint script plays once and the target
                    // is cleared. onMiss below runs for any miss.
                    if (nothingHit == 0) {
                        missCount = 0;
                        break;
                    }
                    if (hintTarget != -1 && hintScript != -1) {
                        currentScript = hintScript;
                        loadScript(scriptData, scriptTable[2 * currentScript]);
                        scriptRunning = true;
                        scriptTime = 0;
                        hintTarget = -1;
                        hintShown = true;
                    }
                }
                break;
            case 1:
                if (zoomState == 0 && !scriptRunning) {
                    // close button in the zoomed image's bottom-right corner
                    int closeX = zoomX + imageWidth(zoomImage) - 20;
                    int closeY = zoomY + imageHeight(zoomImage) - 20;
                    if (selectPressed && contains(cursorX, cursorY, closeX, closeY, 20, 29)) {
                        zoomState = -1;
                        resetZoom();
                        break;
                    }
                    if (selectPressed) {
                        nothingHit = 1;
                        int obj = 0;
                        int count = objectCount;
                        for (int index = 0; index < count; index++) {
                            int x = objects[obj + 1] + zoomX;
                            int y = objects[obj + 2] + zoomY;
                            int w = objects[obj + 3] & 0xffff;
                            int h = objects[obj + 4] & 0xffff;
                            int parent = parentOf(obj);
                            // Only objects parented to the zoomed object take hits here. So do
                            // objects whose parent passes checkParent and whose parent's slot 16
                            // names the zoomed object. The latter also add their parent's offset.
                            if (zoomObject == parent || parent != -1 && checkParent(parent, 2, false, true) && objects[parent + 16] == zoomObject) {
                                if (zoomObject != parent) {
                                    x = objects[parent + 1] + objects[obj + 1] + zoomX;
                                    y = objects[parent + 2] + objects[obj + 2] + zoomY;
                                    w = objects[obj + 3] & 0xffff;
                                    h = objects[obj + 4] & 0xffff;
                                }
                                int left = hitLeft(x, w);
                                int width = hitWidth(w);
                                int top = hitTop(y, h);
                                int height = hitHeight(h);
                                if (contains(cursorX, cursorY, left, top, width, height)) {
                                    switch (objects[obj]) {
                                        case 0:
                                            if (objects[obj + 13] != 1) {
                                                if (canActivate(obj)) {
                                                    if (objects[obj + 13] == 0) {
                                                        objects[obj + 13] = 1;
                                                    }
                                                } else if (objects[obj + 6] != -1 && objects[obj + 7] == -1 && objects[obj + 13] == 0) {
                                                    objects[obj + 13] = 1;
                                                }
                                                index = objectCount;
                                                nothingHit = 0;
                                            }
                                            break;
                                        case 1:
                                            if (objects[obj + 12] != -1) {
                                                if (index + 1 < count) {
                                                    int next;
                                                    int nextParent = parentOf(next = nextObject(obj));
                                                    if (objects[next] == 1 && objects[next + 12] != -1 && nextParent == parent) {
                                                        int nextX = objects[next + 1] + zoomX;
                                                        int nextY = objects[next + 2] + zoomY;
                                                        int nextW = objects[next + 3] & 0xffff;
                                                        int nextH = objects[next + 4] & 0xffff;
                                                        if (zoomObject != nextParent) {
                                                            nextX = objects[nextParent + 1] + objects[next + 1] + zoomX;
                                                            nextY = objects[nextParent + 2] + objects[next + 2] + zoomY;
                                                        }
                                                        int nextLeft = hitLeft(nextX, nextW);
                                                        int nextWidth = hitWidth(nextW);
                                                        int nextTop = hitTop(nextY, nextH);
                                                        int nextHeight = hitHeight(nextH);
                                                        if (contains(cursorX, cursorY, nextLeft, nextTop, nextWidth, nextHeight)) {
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (canActivate(obj)) {
                                                    objects[obj + 12] = -1;
                                                } else if (objects[obj + 6] != -1 && objects[obj + 7] == -1 && objects[obj + 11] == -1) {
                                                    objects[obj + 12] = -1;
                                                }
                                                index = objectCount;
                                                nothingHit = 0;
                                            }
                                            break;
                                        case 2:
                                            // Unlike scene view, slot 16 is not checked here,
                                            // because slot 16 is what links objects to the zoomed
                                            // one.
                                            if (objects[obj + 17] == 0) {
                                                int toggles = (objects[obj + 15] & 1) == 1 ? 1 : 0;
                                                int deferred = (objects[obj + 15] >> 1 & 1) != 0 ? 1 : 0;
                                                if (toggles == 0) {
                                                    if (objects[obj + 14] == 0 && canActivate(obj)) {
                                                        if (deferred != 0) {
                                                            pendingSwitchSlot = obj + 14;
                                                            pendingSwitchValue = 1;
                                                        } else {
                                                            objects[obj + 14] = 1;
                                                        }
                                                    }
                                                } else if (canActivate(obj)) {
                                                    if (objects[obj + 14] == 1) {
                                                        if (deferred != 0) {
                                                            pendingSwitchSlot = obj + 14;
                                                            pendingSwitchValue = 0;
                                                        } else {
                                                            objects[obj + 14] = 0;
                                                        }
                                                    } else if (deferred != 0) {
                                                        pendingSwitchSlot = obj + 14;
                                                        pendingSwitchValue = 1;
                                                    } else {
                                                        objects[obj + 14] = 1;
                                                    }
                                                }
                                                index = objectCount;
                                                nothingHit = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            obj = nextObject(obj);
                        }
                        int zoomLeft = zoomX;
                        int zoomTop = zoomY;
                        int zoomWidth = imageWidth(zoomImage);
                        int zoomHeight = imageHeight(zoomImage);
                        // a selection outside the zoomed image closes it
                        if (!contains(cursorX, cursorY, zoomLeft, zoomTop, zoomWidth, zoomHeight)) {
                            zoomState = -1;
                            resetZoom();
                        }
                        if (nothingHit == 0) {
                            missCount = 0;
                            break;
                        }
                        if (hintTarget != -1 && hintScript != -1) {
                            currentScript = hintScript;
                            loadScript(scriptData, scriptTable[2 * currentScript]);
                            scriptRunning = true;
                            scriptTime = 0;
                            hintTarget = -1;
                            hintShown = true;
                        }
                    }
                    break;
                }
                // Zoom opening and closing wait while a script runs, unless the scene is already
                // idle.
                if (scriptRunning && !sceneIdle) {
                    break;
                }
                // A positive state finishes opening by snapping the image to its centered
                // position.
                if (zoomState > 0) {
                    zoomState = 0;
                    zoomX = 120 - (imageWidth(zoomImage) >> 1);
                    zoomY = 149 - (imageHeight(zoomImage) + zoomBottomMargin >> 1);
                    break;
                }
                if (zoomState < 0) {
                    setViewMode(0);
                    playSound(31);
                }
                break;
            default:
                break;
        }
        if (nothingHit != 0) {
            onMiss();
        }
        // Cleared when pendingEnable is applied this frame, so the check applied just after it
        // passes notify as false.
        boolean notify = true;
        // Deferred actions wait until no script runs and then apply in this order: switch, enable,
        // check, gain, disable, notice, hint screen, scene change.
        if (!scriptRunning && pendingSwitchSlot != -1) {
            objects[pendingSwitchSlot] = pendingSwitchValue;
            pendingSwitchSlot = -1;
            pendingSwitchValue = -1;
        }
        if (!scriptRunning && pendingEnable != -1) {
            setState(pendingEnable, 1);
            notify = false;
            pendingEnable = -1;
        }
        if (!scriptRunning && pendingCheck != -1) {
            checkState(pendingCheck);
            if (hasState(pendingCheck, 0)) {
                updateState(pendingCheck, 1, notify);
            }
            pendingCheck = -1;
            idleTimer = 0;
        }
        if (!scriptRunning && pendingGain != -1) {
            setOwned(pendingGain, 1);
            pendingGain = -1;
            idleTimer = 0;
        }
        if (!scriptRunning && pendingDisable != -1) {
            setState(pendingDisable, 0);
            pendingDisable = -1;
        }
        if (!scriptRunning && pendingNotice != -1) {
            pendingNotice = -1;
        }
        if (!scriptRunning && hintShown) {
            showHintScreen();
            hintResult = countHints(0, true);
            idleScriptSuppressed = true;
            hintShown = false;
        }
        // A scene change ends the frame early. Idle detection is skipped, and select is not reset
        // this frame.
        if (!scriptRunning && !inputBlocked && pendingSceneChange != -1) {
            int scene = pendingSceneChange;
            pendingSceneChange = -1;
            changeScene(scene);
            return true;
        }
        // sceneIdle is only ever set here, never cleared.
        if (!scriptRunning && activeAnimations(0) == 0 && pendingEffects(2) == 0 && pendingEffects(0) == 0) {
            sceneIdle = true;
        }
        // The hint target lives only while a press timer runs, which lets the delayed select use
        // the hint position.
        if (pressTimer == -1) {
            hintTarget = -1;
        }
        selectPressed = false;
        // The return is false only when the scene is idle with no idle script left. After a hint
        // screen the idle script is kept but not started. Starting it in zoom view also closes the
        // zoom.
        if (!scriptRunning && !inputBlocked && sceneIdle) {
            if (idleScript == -1) {
                return false;
            }
            if (!idleScriptSuppressed) {
                currentScript = idleScript;
                playScript(scriptData, scriptTable[2 * currentScript], -1, false, idleScriptFlag, true);
                idleScript = -1;
                scriptRunning = true;
                scriptTime = 0;
                if (viewMode == 1) {
                    zoomState = -1;
                    resetZoom();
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
            drawGeneratedImage(-4096 - id, x, y);
            return;
        }
        if (id != -1) {
            drawImage(id, x, y, 20, 0);
        }
    }
}
