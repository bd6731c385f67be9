import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static ByteReader reader;
    private static ByteReader currentReader;
    private static int pendingCount;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static int fontHeight2;
    private static Image[] images = new Image[32];
    private static Font smallFont = Font.getFont(64, 1, 16);
    private static int clipHeight;
    private static int clipX2;
    private static int clock;
    private static int frameDelta;
    private static int animTick2;
    private static int cursorCol3;
    private static byte[] flags4;
    private static boolean flagH;
    private static int hoverOffset;
    private static int touchX;
    private static int touchY;
    private static int lastPointerX;
    private static int dragState;
    private static String[] strings = new String[334];
    private static int animationTick = 0;
    private static Graphics graphics2;
    private static boolean canExit;
    private static boolean accumulating;
    private static boolean needsRedraw;
    private static boolean paused;
    private static boolean gameOver;
    private static boolean hasSelection;
    private static int[] keyBuffer = new int[5];
    private static int focusSlot;
    private static int scrollPos;
    private static int childCount;
    private static int boxLeft;
    private static int boxTop;
    private static int mode2;
    private static int[] cardIds;
    private static int currentMode;
    private static int anchorY;
    private static int focusNode;
    private static int depth;
    private static Actor[] actions;
    private static int actorBase;
    private static int boundsMinX;
    private static boolean buttonPressed;
    private static int[] animFrames2;
    private static int[] animTimers;
    private static int[] cosTable;
    private static int[] sinTable;
    private static int[] counters;
    private static boolean downBlocked;
    private static boolean isReady;
    private static int pendingArg;
    private static int mode3;
    private static int scrollTicks;
    private static int lastSpriteX;
    private static int lastSpriteY;
    private static boolean hasTopMarker;
    private static boolean animating;
    private static boolean inputLocked;
    private static int cursorX;
    private static int cursorY;
    private static int cameraX;
    private static int cameraY;
    private static boolean inputConsumed;
    private static int difficulty;
    private static boolean holding;
    private static int gameState;
    private static boolean animating2;
    private static int lastUpdateTime;
    private static int dotTick;
    private static boolean blocked;
    private static byte align;
    private static int backgroundId;
    private static int foregroundId;
    private static int scrollOffsetX;
    private static int scrollOffsetY;
    private static int anchorX3;
    private static int anchorY3;
    private static int[] frameData;
    private static int frameDataCount;
    private static int animStep2;
    private static int[] entryTable;
    private static int entryCount;
    private static int activeRow;
    private static int pendingScene;
    private static int blockedTicks;
    private static int pickX;
    private static int pickY;
    private static boolean rotating;
    private static boolean hasTextSlots;
    private static boolean hasBottomLabel;
    private static int cameraX2;
    private static int cameraY2;
    private static int velocityX2;
    private static int posX;
    private static int posY;
    private static int subState;
    private static int menuY;
    private static int fontHeight;
    private static int cachedTop;
    private static String[] bodyLines;
    private static boolean closingMenu;
    private static int[] rectX;
    private static int[] rectY;
    private static int[] rectWidth;
    private static int[] rectHeight;
    private static int[] rectKeys;
    private static int[] chunkTable;
    private static int commandIndex;
    private static int currentValue;
    private static int cursorCol2;
    private static int offsetX;
    private static int originRow;
    private static int maxProgress;
    private static int dpadIndex;
    private static boolean animActive;
    private static boolean animating3;
    private static boolean hasExtra;
    private static int repeatTimer;
    private static int maxTicks;
    private static boolean reachedTarget;
    private static boolean suspended;
    private static int dialogueCount;
    private static int hintRow;
    private static int flag;
    private static int episodeId;
    private static int lastEpisodeNo;
    private static int sceneDataId;
    private static boolean firstFrame;
    private static int busy;
    private static int[] branchData;
    private static int branchMode;
    private static int branchImage;
    private static int branchTargets;
    private static int branchW;
    private static int branchH;
    private static int barBase;
    private static int barLimit;
    private static int branchPartStart;
    private static int branchPartCount;
    private static boolean branchFlag;

    /**
     * Per-frame update. It returns false while hasTopMarker is set, checked both before and after
     * the work. Otherwise it sets needsRedraw and returns true. scrollTicks advances by frameDelta
     * even on the early return.
     */
    private static boolean updateFrame() {
        scrollTicks += frameDelta;
        if (hasTopMarker) {
            return false;
        }
        if (blocked) {
            blocked = false;
        }
        if (gameState != 0) {
            advanceEffects();
        }
        boolean running = true;
        // State handlers run only while not busy. A handler that returns false ends the scene
        // through changeScene(sceneDataId) below.
        if (!isBusy()) {
            switch (gameState) {
                case 1:
                    running = updateDialog();
                    break;
                case 2:
                    running = updateRoom();
                    break;
                case 4: {
                    // suspended still holds last frame's "subState == 0", so this detects subState
                    // leaving 0. A pending negative repeatTimer then turns positive, e.g. -300
                    // becomes 300.
                    if (suspended && subState != 0 && !animating2) {
                        repeatTimer = abs(repeatTimer);
                    }
                    suspended = subState == 0;
                    if (repeatTimer != 0) {
                        if (repeatTimer > 0) {
                            if (!animating2 && subState != 0) {
                                repeatTimer = 0;
                            }
                        } else {
                            // Any negative repeatTimer is pinned to -300, so the abs() above
                            // always restores exactly 300.
                            repeatTimer = -300;
                        }
                    }
                    // The assignment inside the condition latches animating3. This block does not
                    // run again while animating3 stays true.
                    if (animating2 && !animating3 && (animating3 = !isMoving())) {
                        // offsetX is 16.16 fixed point, so offsetX >> 16 is its whole column. A
                        // step is applied only if currentValue is farther from the target than
                        // that column.
                        if (abs(cursorCol2 - currentValue) > abs(cursorCol2 - (offsetX >> 16))) {
                            applyStep(1);
                        }
                        if (currentValue == cursorCol2) {
                            triggerEvent(0, 1);
                        }
                    }
                    // Once hasExtra is set, a negative maxTicks is pinned to -65536 and a positive
                    // one is cleared.
                    if (maxTicks != 0 && hasExtra) {
                        if (maxTicks < 0) {
                            maxTicks = -65536;
                        } else {
                            maxTicks = 0;
                        }
                    }
                    // The target is compared in fixed point. For example, cursorCol2 = 3 matches
                    // offsetX = 196608.
                    if (offsetX == cursorCol2 << 16 && maxTicks == 0) {
                        maxTicks = -1;
                    }
                    // slide the 16.16 fixed-point position towards its target
                    if (animating3 && offsetX != maxProgress) {
                        int direction = maxProgress > offsetX ? 1 : -1;
                        // The step per frame is frameDelta << 6. With frameDelta = 16 that is
                        // 1024, which is 1/64 of a column.
                        offsetX += (frameDelta << 6) * direction;
                        // Multiplying both sides by direction lets one test catch overshoot either
                        // way, so offsetX snaps to maxProgress instead of passing it.
                        if (offsetX * direction > maxProgress * direction) {
                            offsetX = maxProgress;
                        }
                    }
                    boolean stillRunning;
                    if (animating2) {
                        // When the dialog ends on the target column the state handler returns
                        // false and the scene changes. Otherwise the selection resets, or
                        // repeatTimer is armed at 300.
                        if (!updateDialog()) {
                            hasExtra = true;
                            originRow = currentValue;
                            if (currentValue == cursorCol2) {
                                stillRunning = false;
                            } else {
                                animating2 = false;
                                if (reachedTarget) {
                                    reachedTarget = false;
                                    resetSelection();
                                    suspended = true;
                                } else {
                                    repeatTimer = 300;
                                }
                                stillRunning = true;
                            }
                        } else {
                            stillRunning = true;
                        }
                    } else {
                        // While negative, hintRow is a countdown. It drops by frameDelta each
                        // frame in which no move command points toward the target.
                        if (flags4[6] == 1 && hintRow < 0) {
                            int pos = commandIndex + 2;
                            int direction = cursorCol2 > currentValue ? 1 : -1;
                            boolean found = false;
                            // look for a move command pointing the way we are heading
                            do {
                                switch (chunkTable[pos]) {
                                    case -16777162:
                                    case -16777160:
                                    case -16777158:
                                        found = direction * chunkTable[pos + 1] > 0;
                                        break;
                                    default:
                                        break;
                                }
                                pos++;
                            } while (!found && chunkTable[pos] != -16777163);
                            // Once the countdown passes -10000, hintRow is reset to -1 and the
                            // list is searched for a hint entry.
                            if (!found && (hintRow -= frameDelta) < -10000) {
                                hintRow = -1;
                                int savedIndex = commandIndex;
                                for (int pass = 0; pass < 2; pass++) {
                                    int hintPos = commandIndex + 2;
                                    do {
                                        // A -16777156 entry holds a direction in the next slot and
                                        // a script index in the slot after that.
                                        if (chunkTable[hintPos] == -16777156 && direction * chunkTable[hintPos + 1] > 0) {
                                            hintRow = chunkTable[hintPos + 2];
                                        }
                                        hintPos++;
                                    } while (hintRow == -1 && chunkTable[hintPos] != -16777163);
                                    // A second scan runs only when the first found nothing and
                                    // rollChance(100) succeeds.
                                    if (pass != 0 || hintRow != -1 || !rollChance(100)) {
                                        break;
                                    }
                                }
                                commandIndex = savedIndex;
                                if (suspended) {
                                    startScript(hintRow);
                                }
                            }
                        }
                        if (repeatTimer == 0) {
                            if (isTapHeld(true) || isKeyPressed(251)) {
                                // cursorX/cursorY hold last frame's touch position, and
                                // inputLocked holds last frame's key 251 state. Which point is
                                // tested depends on that key.
                                int hit = findRectAt(inputLocked ? cursorX : touchX, inputLocked ? cursorY : touchY);
                                // The hit only counts when the rect under lastPointerX/dragState
                                // is the same one. Keys 1000 to 1010 map to dpadIndex 0 to 10.
                                if (hit == findRectAt(lastPointerX, dragState) && hit >= 1000 && hit <= 1010) {
                                    dpadIndex = hit - 1000;
                                    if (isTapHeld(true)) {
                                        animActive = true;
                                    }
                                } else {
                                    dpadIndex = -1;
                                }
                            }
                            if (animActive) {
                                animActive = false;
                                if (dpadIndex != -1) {
                                    // Each index is two codes apart: 0 gives -16777162, 1 gives
                                    // -16777160, 2 gives -16777158, and 3 gives -16777156. Index 3
                                    // is handled as the hint request.
                                    int command = -16777162 + (dpadIndex << 1);
                                    if (command == -16777156) {
                                        repeatTimer = -1;
                                        resetSelection();
                                        suspended = true;
                                        if (flags4[6] == 1 && hintRow >= 0) {
                                            startScript(hintRow);
                                        }
                                    } else {
                                        runCommand(command, -1);
                                    }
                                    dpadIndex = -1;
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
                    switch (branchMode) {
                        case 0:
                        case 2:
                        case 3:
                            // Modes 0 and 2 return to mode 1 when their dialog ends. Mode 3 ends
                            // the scene.
                            if (!updateDialog()) {
                                animating2 = false;
                                if (branchMode != 3) {
                                    branchMode = 1;
                                    stillRunning = true;
                                    break;
                                }
                                stillRunning = false;
                                break;
                            }
                            stillRunning = true;
                            break;
                        case 1: {
                            prepareLayer(3);
                            updateLayout();
                            // The circle is centred at x 120, the middle of the 240-wide screen.
                            // Its vertical centre is 149 less half a font height.
                            int centerY = 149 - (fontHeight >> 1);
                            // This is compared against squared distances. For example, branchW 100
                            // and branchH 80 give 50 * 40 = 2000.
                            int radius = (branchW >> 1) * (branchH >> 1);
                            int touched = -1;
                            if (isTapHeld(false) && (120 - cursorX) * (120 - cursorX)
                                    + (centerY - cursorY) * (centerY - cursorY) < radius) {
                                touched = findRectAt(cursorX, cursorY);
                            }
                            // walk the parts from the last one back to the first
                            int rp = branchPartStart + (branchPartCount - 1) * 9;
                            int part = branchPartCount - 1;
                            int outcome;
                            while (true) {
                                if (part >= 0) {
                                    boolean visible = true;
                                    int segmentValue = getSegmentValue(branchData[rp]);
                                    int minValue = branchData[rp + 7];
                                    int maxValue = branchData[rp + 8];
                                    // A min or max of -1 disables the range check for the part.
                                    if (minValue != -1 && maxValue != -1
                                            && (segmentValue < minValue || maxValue < segmentValue)) {
                                        visible = false;
                                    }
                                    // Untouched parts are skipped unless branchFlag is set, in
                                    // which case every part is examined.
                                    if (touched != part + 4000 && !branchFlag) {
                                        rp -= 9;
                                        part--;
                                        continue;
                                    }
                                    animating = true;
                                    if (branchData[rp + 1] == 1) {
                                        // the first rect of this part decides whether it lies inside the circle
                                        boolean inside = false;
                                        int half = branchW >> 1;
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
                                            branchFlag = false;
                                            int id = branchData[rp];
                                            int other = branchPartStart;
                                            // Every part sharing the id is retired at once. Its
                                            // kind becomes -1, which the painter skips, and its
                                            // rect is removed.
                                            for (int i = 0; i < branchPartCount; i++) {
                                                if (id == branchData[other]) {
                                                    branchData[other + 1] = -1;
                                                    branchTargets--;
                                                    removeRects(i + 4000, i + 4000);
                                                }
                                                other += 9;
                                            }
                                            runScript(branchData, findLabel(branchData[rp + 2]));
                                            finishBranch(false);
                                            // Outcome 1 means no targets remain, and -1 means play
                                            // the script and come back to mode 1.
                                            outcome = branchTargets <= 0 ? 1 : -1;
                                            break;
                                        }
                                    }
                                    // A touched kind-1 part that is not fully inside the circle
                                    // falls through to outcome 0 and stops the walk.
                                    if (branchData[rp + 1] != 1 || touched != part + 4000) {
                                        if (touched == part + 4000 && visible) {
                                            runScript(branchData, findLabel(branchData[rp + 2]));
                                            finishBranch(true);
                                            outcome = -1;
                                            break;
                                        }
                                        rp -= 9;
                                        part--;
                                        continue;
                                    }
                                } else if (branchFlag) {
                                    branchFlag = false;
                                    runScript(branchData, findLabel(branchData[branchPartStart + 2]));
                                    finishBranch(true);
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
                                    branchMode = 2;
                                } else {
                                    triggerEvent(0, 1);
                                    branchMode = 3;
                                    resetActors(false);
                                }
                                animating2 = true;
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
                    running = updateBoard();
                    break;
                default:
                    break;
            }
            if (!running) {
                changeScene(sceneDataId);
            }
        } else {
            // In these states the overlay stays until dialogueCount, summed from frameDelta,
            // exceeds 2000. Elsewhere it closes at once.
            if ((gameState == 4 || lastEpisodeNo == 1 || episodeId == 7 && (lastEpisodeNo == 2 || lastEpisodeNo == 4))
                    && firstFrame) {
                boolean waiting;
                if (dialogueCount > 2000) {
                    waiting = false;
                } else {
                    dialogueCount += frameDelta;
                    waiting = true;
                }
                if (!waiting) {
                    closeOverlay();
                }
            } else {
                closeOverlay();
            }
            animating = true;
            advanceEffects();
        }
        // This frame's input is stored for the next frame, which reads it as cursorX, cursorY and
        // inputLocked.
        inputLocked = isKeyPressed(251);
        cursorX = touchX;
        cursorY = touchY;
        animating = false;
        inputConsumed = false;
        // difficulty accumulates elapsed time for as long as holding is set.
        if (holding) {
            difficulty += frameDelta;
        }
        if (hasTopMarker) {
            return false;
        }
        needsRedraw = true;
        return true;
    }

    private static void paintScreen() {
        int xk, yk;
        int now_script;

        // Drawing is clipped to the full 240 by 298 screen.
        setClipRect(0, 0, 240, 298);

        if (gameState == 0) {
            drawLoading();
            // The loading screen keeps lastUpdateTime equal to clock.
            lastUpdateTime = clock;
            return;
        }

        // When the background is scrolled off an edge, the uncovered area is first filled with
        // foregroundId.
        if (anchorX3 < 0 || anchorY3 < 0 || scrollOffsetX > 0
                || scrollOffsetY > 0) {
            graphics2.setColor(foregroundId);
            graphics2.fillRect(0, 0, 240, 298);
        }
        if (backgroundId != -1) {
            drawSprite(backgroundId, scrollOffsetX, scrollOffsetY, Graphics.TOP | Graphics.LEFT, 0);
        }
        // frameData holds triples of code, x and y. Codes at or below -4096 name frame -4096 minus
        // the code, so -4100 draws frame 4.
        for (int i = 0; i < frameDataCount; i++) {
            int ofs = i * 3;
            if (frameData[ofs] <= -4096) {
                drawFrame(-4096 - (frameData[ofs]), frameData[ofs + 1]
                        + scrollOffsetX, frameData[ofs + 2] + scrollOffsetY);
            }
        }

        switch (gameState) {
            case 1:
                paintDialog();
                break;
            case 2:
                graphics2.setColor(0xffffff);
                switch (animStep2) {
                    case 0:
                    case 1: {
                        int s = 0;
                        int re = entryCount;
                        // Entries are walked as a linked list through getNodeY.
                        for (int rei = 0; rei < re; rei++) {
                            int inter_x = entryTable[s + 1]
                                    + scrollOffsetX;
                            int inter_y = entryTable[s + 2]
                                    + scrollOffsetY;

                            now_script = findSpriteAtCursor(s);

                            // A type-2 entry whose slot 14 is nonzero draws its alternate tile
                            // from slot 13.
                            int dx = entryTable[s + 12];
                            if (entryTable[s] == 2
                                    && entryTable[s + 14] != 0) {
                                dx = entryTable[s + 13];
                            }

                            // An entry attached to another is drawn relative to it, and only when
                            // that one passes the type-2 check.
                            if (now_script == -1) {
                                drawTile(dx, inter_x, inter_y);
                            } else if (isTypeAt(
                                    now_script, 2, true, true)) {
                                drawTile(dx, inter_x
                                        + (entryTable[now_script + 1]),
                                        inter_y
                                        + (entryTable[now_script + 2]));
                            }
                            s = getNodeY(s);
                        }
                        if (animStep2 == 1) {
                            if (blockedTicks == 0) {
                                drawSprite(pendingScene, pickX, pickY,
                                        Graphics.TOP | Graphics.LEFT, 0);
                                // Multiplying by 256 and shifting right by 8 keeps the size at
                                // 1:1.
                                int boxW = getSpriteWidth(pendingScene) * 256;
                                boxW >>= 8;
                                int boxH = getSpriteHeight(pendingScene) * 256;
                                boxH >>= 8;
                                graphics2.setColor(0);
                                graphics2.drawRect(pickX, pickY, boxW, boxH);
                                graphics2.setColor(0xffffff);
                                // A black outer rect and a white inner rect inset by one pixel
                                // give a two-tone border.
                                graphics2.drawRect(pickX + 1, pickY + 1,
                                        boxW - 2, boxH - 2);
                            }
                            graphics2.setColor(0xffffff);
                            if (blockedTicks == 0) {
                                s = 0;
                                for (int rei = 0; rei < re; rei++) {
                                    int inter_x = pickX
                                            + (entryTable[s + 1] * 256 >> 8);
                                    int inter_y = pickY
                                            + (entryTable[s + 2] * 256 >> 8);

                                    now_script = findSpriteAtCursor(s);

                                    int dx = entryTable[s + 12];

                                    if (entryTable[s] == 2
                                            && entryTable[s + 14] != 0) {
                                        dx = entryTable[s + 13];
                                    }

                                    // In the picked view only the active row and entries attached
                                    // to it are drawn.
                                    if (dx != -1 || entryTable[s] == 2) {
                                        if (activeRow == now_script) {
                                            drawTile(dx, inter_x, inter_y);
                                        } else if (now_script != -1
                                                && isTypeAt(
                                                now_script,
                                                2, false, true)
                                                && entryTable[now_script
                                                + 16] == activeRow) {
                                            drawTile(
                                                    dx,
                                                    inter_x
                                                            + (entryTable[now_script
                                                            + 1] * 256 >> 8),
                                                    inter_y
                                                            + (entryTable[now_script
                                                            + 2] * 256 >> 8));
                                        }
                                    }
                                    s = getNodeY(s);
                                }
                            }
                        }
                        break;
                    }
                }
                if (cameraX2 > 0) {
                    int wx = scrollOffsetX;
                    int wy = scrollOffsetY;

                    int angle;
                    // Twelve dots 30 degrees apart. Angles are degrees times 256, wrapped below
                    // 92160, so angle >> 8 indexes whole degrees 0 to 359.
                    for (int i = 0; i < 12; ++i) {
                        angle = cameraY2 + i * 30 * 256;

                        if (angle >= 360 * 256) {
                            angle %= 360 * 256;
                        }

                        int rx = posX
                                + (cosTable[angle >> 8] * (velocityX2 >> 14) >> 16);
                        int ry = posY
                                + (sinTable[angle >> 8] * (velocityX2 >> 14) >> 16);

                        if (animStep2 == 1) {
                            if (blockedTicks == 0) {
                                wx = pickX;
                                wy = pickY;
                            }
                        }
                        // Dot colours alternate between cyan and white.
                        graphics2.setColor((i & 1) == 0 ? 0x00FFFF : 0xffffff);
                        graphics2.fillArc(rx + wx, ry + wy, 4, 4, 0, 360);
                    }
                }
                if (animStep2 == 1) {
                    if (blockedTicks == 0) {
                        int baseNo = -1022;

                        int rx = pickX + getSpriteWidth(pendingScene) - 20;
                        int ry = pickY + getSpriteHeight(pendingScene) - 29;

                        drawSlot(baseNo, baseNo + 1, rx, ry, Graphics.TOP | Graphics.LEFT);

                        drawSprite(0, rx + 10, ry + 14, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                }

                if (hasTextSlots && hasBottomLabel) {
                    if (animating2) {
                        paintDialog();
                    }
                } else if (animating2) {
                    paintDialog();
                }
                break;
            case 4:
                drawSelectionMenu();
                break;
            case 7:
                int h = 149 - (fontHeight >> 1);
                int xx = scrollOffsetX;
                int yy = scrollOffsetY;
                // barLimit starts at anchorX3 + anchorY3. It shrinks to the smallest x-plus-y
                // distance from the circle centre to a visible kind-1 part.
                barLimit = barBase = anchorX3 + anchorY3;
                int now_id = -1;
                int rp = branchPartStart;
                for (int rs = 0; rs < branchPartCount; ++rs) {
                    // Retired parts (kind -1) are skipped, and in mode 0 nothing is laid out.
                    if (branchData[rp + 1] == -1 || branchMode == 0) {
                    } else {
                        int delta = frameDelta;
                        // Kind-1 parts stop animating once no targets remain.
                        if (branchData[rp + 1] == 1 && branchTargets <= 0) {
                            delta = 0;
                        }
                        int id = branchData[rp];
                        // updateSegment runs once per run of equal ids, so parts sharing an id
                        // must be adjacent. It sets lastSpriteX/lastSpriteY for their offsets.
                        if (now_id != id) {
                            now_id = id;
                            updateSegment(id, delta, xx, yy);
                        }
                        int dx = lastSpriteX + branchData[rp + 3];
                        int dy = lastSpriteY + branchData[rp + 4];
                        int w = branchData[rp + 5];
                        int g = branchData[rp + 6];
                        if (w > 0 && g > 0) {
                            // These rects are what findRectAt hits during the next update, so
                            // painting must register them before input is read.
                            setRect(dx, dy, w, g, 4000 + rs);
                        }
                        boolean _visible = true;
                        int startNum = getSegmentValue(id);
                        if (branchData[rp + 7] != -1
                                && branchData[rp + 8] != -1) {
                            if (startNum < branchData[rp + 7]
                                    || branchData[rp + 8] < startNum) {
                                _visible = false;
                            }
                        }
                        if (branchData[rp + 1] == 1 && _visible) {
                            int dist = abs(120 - (dx + (w >> 1)))
                                    + abs(h - (dy + (g >> 1)));
                            if (barLimit > dist) {
                                barLimit = dist;
                            }
                        }
                    }
                    rp += 9;
                }
                if (branchMode == 3 || branchMode == 0) {
                } else {
                    int boxW = getSpriteWidth(branchImage);
                    int boxH = getSpriteHeight(branchImage);

                    // The image is centred above the font-height footer. For example, boxW 200
                    // gives xk 20.
                    xk = (240 - boxW) >> 1;
                    yk = (298 - fontHeight - boxH) >> 1;

                    drawSprite(branchImage, xk, yk, Graphics.TOP | Graphics.LEFT, 0);
                    graphics2.setColor(0);
                    // Four black fills mask everything outside the image.
                    graphics2.fillRect(0, 0, 240, yk);
                    graphics2.fillRect(0, yk + boxH, 240, 298 - (yk + boxH));
                    graphics2.fillRect(0, yk, xk, boxH);
                    graphics2.fillRect(xk + boxW, yk, 240, boxH);
                }
                if (branchMode != 1) {
                    paintDialog();
                }
                break;
            case 8:
                drawBoard();
                switch (flag) {
                    case 0:
                    case 2:
                        paintDialog();
                        break;
                }
                break;
        }

        setClipRect(0, 0, 240, 298);
        drawHud();

        // The menu top is 267, or 345 whenever accumulating is false and canExit is true.
        yk = 0x10b;
        boolean flag2 = false;
        if (!accumulating && canExit
                && ((hasSelection && focusSlot >= 0) ? keyBuffer[focusSlot] : 0) == 2
                && (isReady && mode3 == -1 || pendingArg == 7)) {
            flag2 = true;
        } else if (!accumulating && canExit) {
            flag2 = true;
        }
        if (flag2) {
            yk += 78;
        }
        fillTiledRegion(
                7, 0, 16 + 267, 240, 15, 0);
        drawFooter();

        // Panels are drawn in layer order, so later calls cover earlier ones.
        if (closingMenu && subState == 0) {
            paintCardList(yk);
            if (cachedTop >= 9) {
                drawTargetMenu();
            }
        }
        if (subState == 1 || subState == 2) {
            drawItemMenu(yk);
        }
        if (cachedTop == 6) {
            drawTargetMenu();
        }

        if (!closingMenu || subState != 0) {
            drawStatusPanel(yk);
        }

        if (gameState == 2 && rotating && !animating2 && cachedTop == -1) {
            drawSprite(16, cameraX - 5, cameraY, Graphics.TOP
                    | Graphics.LEFT, 0);
            if (menuY != -1) {
                drawSprite(getTableValue(menuY, 4), cameraX, cameraY, Graphics.TOP
                        | Graphics.LEFT, 0);
            }
        }

        if (isBusy()) {
            int sum = busy;
            boolean falg = firstFrame;
            int state = sum;
            setClipRect(0, 0, 240, 298);
            // The screen is blacked out when firstFrame disagrees with busy being nonzero.
            if (falg ^ (state != 0)) {
                graphics2.setColor(0);
                graphics2.fillRect(0, 0, 240, 298);
            }
            if (gameState == 4 || lastEpisodeNo == 1
                    || (episodeId == 7 && (lastEpisodeNo == 2 || lastEpisodeNo == 4))) {
                if (firstFrame) {
                    drawMessage();
                }
            }
        }
    }

    private static void drawLoading() {
        graphics2.setColor(0);
        graphics2.fillRect(0, 0, 240, 298);

        getFontHeight(1025);
        int temp23 = 99 + (getFontHeight(1025) >> 1);

        if (flagH) {
            // The dot count cycles through 0 to 3, one step per painted frame.
            int i = dotTick & 3;
            dotTick += 1;
            String text = strings[25];
            int width = 0;
            width += measureText(1024, text);
            // The width includes three dots, so the text does not shift as dots appear. It is
            // right-aligned with a 15-pixel margin, and x never goes below 15.
            width += 3 * measureText(1024, ".");

            for (int c = 0; c < i; ++c) {
                text += ".";
            }

            graphics2.setColor(0xffffff);

            drawScrollingText(1024, text, 20, 240 - width - 15 > 0 ? 240 - width
                    - 15 : 15, 261, 210, 0xFFFFFF);

        }

        // This works out to 99, or 149 when align is 1. The label is centred vertically on that
        // value.
        int temp = temp23 - (getFontHeight(1025) >> 1);

        if (align == 1) {
            temp = 149;
        }

        graphics2.setColor(0xffffff);
        drawText(1025, strings[6], 120, temp - (getFontHeight(1025) >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    private static void clearScene() {
        frameData = null;
        // A backgroundId of -1 means paintScreen draws no background sprite.
        backgroundId = -1;
        frameDataCount = 0;
        foregroundId = 0;
        clearSegments(300, 399);
        removeFrames(0, 99);
        images[30] = null;
    }
}
