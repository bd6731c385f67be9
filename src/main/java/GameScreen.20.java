import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static ByteReader dataReader;
    private static ByteReader reader;
    private static int[] intTable;
    private static int stateCode;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] imageBuffer = new byte[6252];
    private static int byteCount;
    private static byte[] tileBuffer = new byte[6252];
    private static Font font = Font.getFont(64, 1, 16);
    // per-frame delta (ms)
    private static int frameDelta;
    private static int viewMode;
    private static int inputState;
    private static int touchX;
    private static int touchY;
    private static int lastPointerX;
    private static int lastPointerY;
    private static String[] strings = new String[334];
    private static int sceneMode = 0;
    private static Graphics graphics2;
    private static ByteArrayOutputStream byteBuffer;
    private static DataOutputStream dataOut;
    private static int counter;
    private static int[] dragTable;
    private static int regionX;
    private static int regionY;
    private static int regionWidth;
    private static int regionHeight;
    private static Actor[] actions;
    private static short[] glyphWidths = new short[220];
    private static String message;
    private static boolean scenePrepared;
    private static int[] rectTable;
    private static int[] rotations;
    private static boolean hoverActive;
    private static boolean inputBlocked;
    private static boolean redrawFlag;
    private static boolean animating;
    private static boolean inputLocked;
    private static int cursorX;
    private static int cursorY;
    private static int cameraX;
    private static int cameraY;
    private static boolean inputConsumed;
    private static boolean animating2;
    // running scroll offsets (from board movement)
    private static int scrollOffsetX;
    private static int scrollOffsetY;
    private static int centerX;
    private static int centerY;
    private static int anchorX3;
    private static int anchorY3;
    private static int fontHeight;
    private static boolean choiceDone;
    private static boolean hasPlayed;
    private static int actionDelay;
    private static int[] geometry;
    private static int[] kinds;
    private static int[] order;
    private static int[] orientations;
    private static int[] positions;
    private static int flag;
    private static int messageIndex;
    private static int mode22;
    private static int colorTableStart;
    private static int expand;
    private static int count2;
    private static int puzzleSelected;
    private static int puzzleSpan;
    private static int puzzleLeft;
    private static int puzzleTop;
    private static int originX;
    private static int trayY;
    private static int dropState;
    private static int puzzleDragging;
    private static int redrawPending;
    private static int evidenceCursor;
    private static int evidenceScroll;
    private static int evidenceLimit;
    private static boolean changed;
    private static int evidenceChoice;
    private static int evidenceCount;
    private static int objectCursor;
    private static int focus;
    private static boolean moved;
    private static int objectScroll;
    private static int objectX;
    private static int objectY;
    private static int cooldown;
    private static int[] objectItems;
    private static String[] helpLabels;
    private static int objectIndex;
    private static int[] sceneData;

    // keeps the dragged piece in view and scrolls the board and the evidence tray
    private static void scrollBoard(boolean dragging, boolean slidable) {
        // The step scales with frame time. For example, frameDelta 50 gives 240*50 >> 11 = 5 px.
        // It is floored at 1 so the board still moves on very short frames.
        final int slow = 240 * frameDelta >> 11;
        puzzleDragging = slow > 0 ? slow : 1;
        if (dropState == 0 && dragging && !slidable) {
            int over;
            // The dragged piece's right edge is past the 240 px screen. Scroll the board left by
            // the overshoot, but by no more than one step per frame. The other three checks mirror
            // this for the left, bottom and top edges.
            if ((over = cameraX + (puzzleSelected >> 1) - 240) > 0) {
                if (over < puzzleDragging) { cameraX -= over; scrollOffsetX -= over; }
                else                { cameraX -= puzzleDragging; scrollOffsetX -= puzzleDragging; }
                objectX = scrollOffsetX;
            }
            if ((over = cameraX - (puzzleSelected >> 1)) < 0) {
                if (over > -puzzleDragging) { cameraX -= over; scrollOffsetX -= over; }
                else                 { cameraX += puzzleDragging; scrollOffsetX += puzzleDragging; }
                objectX = scrollOffsetX;
            }
            // The bottom limit stops fontHeight above the 298 px play area.
            if ((over = cameraY + (puzzleSelected >> 1) - (298 - fontHeight)) > 0) {
                if (over < puzzleDragging) { cameraY -= over; scrollOffsetY -= over; }
                else                { cameraY -= puzzleDragging; scrollOffsetY -= puzzleDragging; }
                objectY = scrollOffsetY;
            }
            if ((over = cameraY - (puzzleSelected >> 1)) < 0) {
                if (over > -puzzleDragging) { cameraY -= over; scrollOffsetY -= over; }
                else                 { cameraY += puzzleDragging; scrollOffsetY += puzzleDragging; }
                objectY = scrollOffsetY;
            }
        }
        final int prevScrollX = originX;
        if (focus != -1 && kinds[focus] == 1) {
            int nx;
            if ((nx = originX + positions[focus]) - (puzzleSelected >> 1) < evidenceCursor) {
                originX += puzzleDragging << 1;
            } else if (nx + (puzzleSelected >> 1) > evidenceCursor + evidenceLimit) {
                originX -= puzzleDragging << 1;
            }
        }
        int overX;
        // A board wider than 240 px scrolls between -(anchorX3 - 240) and 0. A narrower one is
        // centred, so anchorX3 200 gives offset 20.
        if ((overX = -anchorX3 + 240) < 0) {
            scrollOffsetX = clampWithInertia(3, scrollOffsetX, overX, 0, false, true);
        } else {
            scrollOffsetX = (240 - anchorX3) >> 1;
        }
        int overY;
        if ((overY = -anchorY3 + 298) < 0) {
            scrollOffsetY = clampWithInertia(3, scrollOffsetY, overY, 0, true, true);
        } else {
            scrollOffsetY = evidenceScroll + ((298 - anchorY3) >> 1);
        }
        clampScroll(false);
        objectY = scrollOffsetY;
        objectX = scrollOffsetX;
        // puzzleLeft >= puzzleTop means the tray content fits its window, so the tray is centred
        // instead. For example, span 150 gives originX 45.
        if (puzzleLeft >= puzzleTop) {
            originX = 240 - puzzleSpan >> 1;
            return;
        }
        if (dragging) {
            originX = clampValue(originX, puzzleLeft, puzzleTop);
            return;
        }
        // Allows up to 7 px of overscroll past either end before the hard clamp below pulls it
        // back.
        originX = clampWithInertia(7, originX, puzzleLeft - 7, puzzleTop + 7, false, true);
        // Accumulates tray movement in evidenceCount. updateState treats movement beyond ±3 px as
        // a swipe rather than a tap on a card.
        evidenceCount += originX - prevScrollX;
        int hitKind;
        // holding a scroll arrow (5000 left, 5001 right) keeps the tray moving
        if (isKeyDownAny(251) && (hitKind = findRectAt(touchX, touchY)) == findRectAt(lastPointerX, lastPointerY) && (hitKind == 5000 || hitKind == 5001)) {
            originX += (puzzleDragging << 1) * (hitKind == 5000 ? 1 : -1);
        }
        originX = clampValue(originX, puzzleLeft, puzzleTop);
        // The result accumulates in objectCursor, which updateState compares with 3 to accept a
        // held card before 250 ms have passed.
        int moved_f = clampWithInertia(7, 0, -7, 7, true, true);
        objectCursor += moved_f;
    }

    // advancer: ease toward scroll target, then run the state machine; returns whether to stay in the loop
    private static boolean updateState() {
        // Eases each offset toward its target by one step per frame without overshooting.
        if (scrollOffsetX < objectX && (scrollOffsetX += puzzleDragging) > objectX) scrollOffsetX = objectX;
        if (scrollOffsetX > objectX && (scrollOffsetX -= puzzleDragging) < objectX) scrollOffsetX = objectX;
        if (scrollOffsetY < objectY && (scrollOffsetY += puzzleDragging) > objectY) scrollOffsetY = objectY;
        if (scrollOffsetY > objectY && (scrollOffsetY -= puzzleDragging) < objectY) scrollOffsetY = objectY;
        switch (flag) {
            case 0: if (!updateScroll()) { flag = 1; animating2 = false; } break;
            case 1: {
                int result = 0;
                if (objectScroll < 300) { objectScroll = 300; break; } // wait for scene reveal
                // No input is handled until the board has reached its scroll target.
                if (scrollOffsetX != objectX || scrollOffsetY != objectY) break;
                // Capped at 3000. While it is below 3000, drawBoard plays the hint animation on
                // the first tray card.
                if (cooldown < 3000 && (cooldown += frameDelta) > 3000) cooldown = 3000;
                // Solved when every piece has kind 3 (placed). Kinds used here: 1 is in the tray,
                // 2 is being dragged, 3 is placed.
                if (countKind(3) == count2) {
                    // solved
                    runScript(geometry, findSlot(1));
                    // Targets the board centre at (120, 149), half of the 240 x 298 play area.
                    objectX = 120 - centerX; objectY = 149 - centerY;
                    result = 1;
                } else {
                    boolean isTap = false, isDragging = countKind(2) > 0,
                            canOfferCard = isDragging && canSlide(focus);
                    if (!isDragging) { updateDragState(7); updateDragState(3); }
                    if (isTapHeld(true)) {
                        if (isDragging) { changed = true; animating = true; }
                        else if (-3 <= evidenceCount && evidenceCount <= 3) {
                            int hit = findRectAt(cursorX, cursorY);
                            if (hit >= 5002 && hit <= 5999) {
                                // Touch ids 5002 and up map to piece index id - 5002. Ids 5000 and
                                // 5001 are the tray arrows.
                                isTap = changed = true; focus = hit - 5000 - 2;
                                moved = false; animating = true;
                            }
                        }
                        evidenceChoice = -1;
                    } else if (isKeyDownAny(251) && !animating && !inputLocked) {
                        int hit = findRectAt(touchX, touchY);
                        if (!isDragging && hit >= 5002 && hit <= 5999) {
                            animating = true; evidenceCount = 0; objectCursor = 0; evidenceChoice = 0;
                        } else if (isDragging) { changed = true; animating = true; evidenceChoice = -1; }
                        else { focus = -1; moved = false; evidenceChoice = -1; }
                    } else if (isKeyDownAny(251)) {
                        if (evidenceChoice >= 0 && evidenceChoice <= 250) {
                            // A card is picked after a 250 ms hold, or sooner once objectCursor
                            // reaches 3, provided the tray has moved no more than 3 px.
                            if ((evidenceChoice += frameDelta) >= 250 && -3 <= evidenceCount && evidenceCount <= 3
                                    || evidenceChoice < 250 && 3 <= objectCursor && -3 <= evidenceCount && evidenceCount <= 3) {
                                evidenceChoice = -1;
                                int hit = findRectAt(touchX, touchY);
                                if (!isDragging && hit >= 5002 && hit <= 5999) {
                                    changed = true; focus = hit - 5000 - 2;
                                    moved = false;
                                }
                            } else if (evidenceChoice > 250) { evidenceChoice = -1; focus = -1; moved = false; }
                        }
                        // Keeps the dragged piece 35 px above the touch point.
                        if (isDragging) { cameraX = touchX; cameraY = touchY - 35; }
                    } else {
                        if (!moved) focus = -1;
                        evidenceChoice = -1;
                    }
                    if (focus != -1) {
                        if (changed) {
                            if (kinds[focus] == 1) { // evidence -> board
                                if (isTap) {
                                    // Tapping a tray card rotates it instead of lifting it, and
                                    // ends the hint animation.
                                    rotatePiece(focus, 1);
                                    cooldown = 3000;
                                    focus = -1; moved = false;
                                } else {
                                    cameraX = originX + positions[focus]; cameraY = trayY; kinds[focus] = 2;
                                    if (moved) dropState = 1;
                                    resetSprite(7); resetSprite(3);
                                }
                                changed = false;
                                scrollBoard(isDragging, canOfferCard);
                                result = 0;
                            } else if (isDragging) { // board piece drag
                                if (canOfferCard) {
                                    kinds[focus] = 1;
                                    // The kind is briefly set back to 1 so findNextOf still sees
                                    // this piece in the tray.
                                    int wasFirst = focus == findNextOf(-1, 1) ? 1 : 0;
                                    kinds[focus] = 3; puzzleSpan = layoutPieces(1, positions[focus]);
                                    // Centre the newly placed piece: work out the scroll that puts
                                    // it mid-board, clamp it, store it as the easing target in
                                    // objectX/objectY, then restore the current offsets so
                                    // updateState slides there instead of jumping.
                                    int nextSlot = geometry[order[focus] + 3],
                                            savedX = scrollOffsetX, savedY = scrollOffsetY,
                                            pieceX = (anchorX3 >> 1) + geometry[order[focus] + 1],
                                            pieceY = (anchorY3 >> 1) + geometry[order[focus] + 2],
                                            targetX = 120 - scrollOffsetX,
                                            targetY = evidenceScroll + (298 - evidenceScroll >> 1) - scrollOffsetY;
                                    // The new offset moves the piece's board point onto the
                                    // target. For example, pieceX 150 with targetX 100 moves
                                    // scrollOffsetX 50 to the left.
                                    scrollOffsetX -= pieceX - targetX; scrollOffsetY -= pieceY - targetY;
                                    clampScroll(false);
                                    objectX = scrollOffsetX; objectY = scrollOffsetY;
                                    scrollOffsetX = savedX; scrollOffsetY = savedY;
                                    // Removes the placed card's touch rectangle so it can no
                                    // longer be picked from the tray.
                                    clearRectRange(5002 + focus, 5002 + focus);
                                    if (countKind(1) > 0)
                                        if (wasFirst == 1) focus = findNextOf(-1, 1);
                                        else focus = findPrevOf(focus, 1);
                                    else focus = -1;
                                    moved = true; focus = -1; moved = false;
                                    changed = false;
                                    if (nextSlot != -1) { runScript(geometry, findSlot(nextSlot)); result = -1; }
                                    else result = 0;
                                } else {
                                    kinds[focus] = 1; int nextSlot = -1;
                                    // Dropping inside the band between the header and the tray
                                    // returns the card without penalty. Dropping anywhere else
                                    // costs energy and runs the script at the piece's fifth
                                    // geometry field, if there is one.
                                    boolean inTray = getFontHeight(1024) + 9 <= cameraY && cameraY <= evidenceScroll;
                                    if (!inTray) { reduceEnergy(1); applyBonus(0); nextSlot = geometry[order[focus] + 4]; }
                                    focus = -1; moved = false; changed = false;
                                    scrollBoard(isDragging, canOfferCard);
                                    if (nextSlot != -1) { runScript(geometry, findSlot(nextSlot)); result = -1; }
                                    else result = 0;
                                }
                            } else {
                                changed = false;
                                scrollBoard(isDragging, canOfferCard);
                                result = 0;
                            }
                        } else {
                            // direction keys move the dragged piece one step per press
                            if (isDragging && !inputConsumed) {
                                if (isKeyDownAny(131076)) { cameraX -= puzzleDragging; inputConsumed = true; }
                                else if (isKeyDownAny(131078)) { cameraX += puzzleDragging; inputConsumed = true; }
                                else if (isKeyDownAny(131072)) { cameraY -= puzzleDragging; inputConsumed = true; }
                                else if (isKeyDownAny(131074)) { cameraY += puzzleDragging; inputConsumed = true; }
                            }
                            changed = false;
                            scrollBoard(isDragging, canOfferCard);
                            result = 0;
                        }
                    } else {
                        changed = false;
                        scrollBoard(isDragging, canOfferCard);
                        result = 0;
                    }
                }
                // -1 means a script was started, so the flow goes back to scroll phase 0. 1 means
                // solved, so phase 2 runs the closing scroll and then leaves the loop.
                if (result != 0) {
                    if (result == -1) flag = 0;
                    else { tryActivateScene(0, 1); flag = 2; }
                    animating2 = true;
                }
                break;
            }
            // Phase 2 restarts the reveal from 0. Returning false ends the caller's loop.
            case 2: if (objectScroll > 0) { objectScroll = 0; break; } if (!updateScroll()) { animating2 = false; return false; } break;
            default: break;
        }
        return true;
    }


    private static void drawCard(int imgId, int kindId, int posx, int posy, boolean highlight) {
        int orientation = orientations[kindId];
        if (highlight && !choiceDone) drawHighlight(-2048, posx - (puzzleSelected >> 1), posy - (puzzleSelected >> 1), puzzleSelected, puzzleSelected);
        if (expand > 0 && imgId != -1) {
            int slot = order[kindId], shape = geometry[slot + 1], amplitude = geometry[slot + 2],
                    links = geometry[slot + 5];
            // connector lines to each linked piece
            for (int pi = 0; pi < links; pi++) {
                int member = geometry[slot + 6 + pi];
                int msl = order[member], mshape = geometry[msl + 1],
                        mamp = geometry[msl + 2], mlinks = geometry[msl + 5],
                        phase, dx = mshape - shape, dy = mamp - amplitude;
                // The link colour comes from the end with more links, with ties going to the lower
                // index. Both ends therefore pick the same entry, cycling through the table modulo
                // expand.
                if (links < mlinks)
                    phase = geometry[colorTableStart + kindId % expand];
                else if (links <= mlinks && kindId < member)
                    phase = geometry[colorTableStart + kindId % expand];
                else
                    phase = geometry[colorTableStart + member % expand];
                boolean render = true;
                // If either end of a link is not placed on the board (a dragged piece that cannot
                // slide counts as not placed), the connector is drawn at half length. Otherwise it
                // is drawn only once per pair: from the lower index, and never from the dragged
                // side.
                if (kinds[kindId] != 3 && (kinds[kindId] != 2 || !canSlide(kindId)) || kinds[member] != 3 && (kinds[member] != 2 || !canSlide(member))) {
					dx>>=1;
					dy>>=1;
                } else if (kinds[kindId] == 2 || kinds[member] == 3 && kindId > member) {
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
                    drawThickLine(posx, posy, posx + dx, posy + dy, phase);
                }
            }
            drawSprite(imgId, posx, posy, 3, 0);
        } else {
            if (imgId != -1)
                drawSprite(imgId + orientation, posx, posy, 3, 0);
        }
    }

    private static void drawBoard() {
        int boardx = scrollOffsetX + (anchorX3 >> 1), boardy = scrollOffsetY + (anchorY3 >> 1),
                textHeight = getFontHeight(1024),
                panelHeight = puzzleSelected + textHeight + 27,
                scaled = panelHeight * objectScroll / 300 - panelHeight,
                m = pickByFlags(scaled + 4, -textHeight - 9, 7),
                timg = scaled + textHeight + (puzzleSelected >> 1) + 18;
        // The tray window spans x 29..211. puzzleLeft lets the tray's right end reach the window
        // edge, so span 300 gives originX a range of -89..29.
        evidenceCursor = 29; evidenceScroll = scaled + panelHeight; evidenceLimit = 182; puzzleLeft = evidenceCursor - (puzzleSpan - evidenceLimit); puzzleTop = evidenceCursor; trayY = timg; resetLayout();
        for (int i = 0; i < count2; i++)
            if (kinds[i] == 3) {
                int sprite = geometry[order[i]];
                // Mode 1 uses the sprite set 4 ids further on.
                if (mode22 == 1) sprite += 4;
                drawCard(sprite, i, boardx + geometry[order[i] + 1], boardy + geometry[order[i] + 2], false);
            }

        int panelY = scaled + (textHeight + 9);
        int panelH = panelHeight - (textHeight + 9);
        graphics2.setColor(4341053);
        graphics2.fillRect(0, panelY, 240, panelH);
        graphics2.setColor(2105376);
        graphics2.drawRect(0, panelY, 239, panelH - 1);
        drawScrollingText(1024, strings[messageIndex % 65440], 17, 7, m, 226, 16777215);
        setClipRect(evidenceCursor, 0, evidenceLimit, 298);
        for (int i = 0; i < count2; i++)
            if (kinds[i] == 1 || kinds[i] == 2) {
                int sprite = geometry[order[i]], cx = originX + positions[i], cy = trayY;
                if (kinds[i] == 2) {
                    sprite = -1;
                } else {
                    int cardx = cx - (puzzleSelected >> 1);
                    // The touch rectangle is cut to the visible part of the card, so the
                    // clipped-off part cannot be hit.
                    if (cardx < evidenceCursor + evidenceLimit && cardx + puzzleSelected > evidenceCursor) {
                        int wf = puzzleSelected;
                        if (cardx < evidenceCursor) {
                            wf -= evidenceCursor - cardx;
                            cardx = evidenceCursor;
                        } else if (cardx + wf > evidenceCursor + evidenceLimit) {
                            wf = evidenceCursor + evidenceLimit - cardx;
                        }
                        addTouchRect(cardx, cy - (puzzleSelected >> 1), wf, puzzleSelected, i + 5002);
                    }
                }
                drawCard(sprite, i, cx, cy, focus == i);
                // The hint plays on the card at tray position puzzleSelected/2, in four 250 ms
                // phases per second. The clip is widened for the hint and restored afterwards.
                if (positions[i] == puzzleSelected >> 1 && cooldown < 3000) {
                    setClipRect(0, 0, 240, 298);
                    int modms = cooldown % 1000;
                    if (modms < 250) {
                        drawSprite(24, cx, cy, 33, 0);
                    } else if (modms < 500) {
                        drawSprite(24, cx, cy, 6, 1);
                    } else if (modms < 750) {
                        drawSprite(24, cx, cy, 17, 2);
                    } else {
                        drawSprite(24, cx, cy, 10, 3);
                    }
                    setClipRect(evidenceCursor, 0, evidenceLimit, 298);
                }
            }
        setClipRect(0, 0, 240, 298);
        // scroll arrows when the tray is wider than its window
        if (puzzleSpan > evidenceLimit) {
            // An arrow shows only when there is more tray in that direction. Its touch area is
            // twice the drawn width.
            if (originX < puzzleTop) {
                drawArrow(7, timg - 14, 15, 28, 0);
                addTouchRect(-1, timg - 14, 30, 28, 5000);
            }
            if (originX > puzzleLeft) {
                drawArrow(219, timg - 14, 15, 28, 0);
                addTouchRect(211, timg - 14, 30, 28, 5001);
            }
        }
        for (int i = 0; i < count2; i++)
            if (kinds[i] == 2) {
                int sprite = geometry[order[i]];
                int px = cameraX, py = cameraY;
                // A dragged piece that can slide into place is shown at its board position.
                if (focus == i && canSlide(i)) {
                    px = boardx + geometry[order[i] + 1];
                    py = boardy + geometry[order[i] + 2];
                }
                drawCard(sprite, i, px, py, false);
                if (moved) {
                    drawSprite(16, cameraX, cameraY + 17, 17, 0);
                } else {
                    drawSprite(17, cameraX, cameraY + 17 - 10, 17, 0);
                }
                // After a drop back onto the tray, the card falls 16 steps per frame until it
                // reaches the tray line, then dropState resets.
                if (dropState == 1 && cameraY < evidenceScroll + (puzzleSelected >> 1)) {
                    if ((cameraY += puzzleDragging << 4) > evidenceScroll + (puzzleSelected >> 1)) {
                        cameraY = evidenceScroll + (puzzleSelected >> 1);
                    }
                } else if (dropState == 1) {
                    dropState = 0;
                }
            }
        // Repaints the two regions once, after the panel has fully slid in.
        if (redrawPending == 1 && objectScroll == 300) {
            redrawPending = 0;
            repaintRegion(3, 0, panelY + panelH, 240, 298 - panelY - panelH - fontHeight, true);
            repaintRegion(7, 0, panelY, 240, panelH, true);
        }
    }
	
    // writes the evidence records (every third value as int, the rest as bytes)
    private static void saveRecords() {
        if (objectItems == null) return;
        int len = objectItems.length;
        try {
            byteBuffer = new ByteArrayOutputStream(); dataOut = new DataOutputStream(byteBuffer);
            // Layout: the count as an int, then per record a byte, a byte and an int. writeByte
            // keeps only the low 8 bits.
            dataOut.writeInt(len);
            for (int i = 0; i < len; i++)
                if (i % 3 == 2) dataOut.writeInt(objectItems[i]);
                else dataOut.writeByte(objectItems[i]);
        } catch (Exception ignored) {}
        byte[] data = byteBuffer.toByteArray();
        byteBuffer = null; dataOut = null;
        saveRecord("nciEvi", data);
    }

    // reads the evidence records back in the layout written by saveRecords
    private static void loadRecords() {
        byte[] buffer = loadRecord("nciEvi"); if (buffer == null) return;
        try {
            reader = openReader(buffer);
            // Big-endian int read, matching DataOutputStream. A record too short to read gives -1.
            int size = (reader.position += 4) > reader.limit && !ensureAvailable(reader, 4) ? -1
                    : reader.data[reader.position - 4] << 24 | (reader.data[reader.position - 3] & 0xff) << 16
                    | (reader.data[reader.position - 2] & 0xff) << 8 | reader.data[reader.position - 1] & 0xff;
            // The array is reallocated only when the stored count differs from its length.
            if (objectItems.length != size) { objectItems = null; objectItems = new int[size]; }
            for (int i = 0; i < size; i++) {
                int value;
                if (i % 3 == 2) {
                    value = (reader.position += 4) > reader.limit && !ensureAvailable(reader, 4) ? -1
                            : reader.data[reader.position - 4] << 24 | (reader.data[reader.position - 3] & 0xff) << 16
                            | (reader.data[reader.position - 2] & 0xff) << 8 | reader.data[reader.position - 1] & 0xff;
                } else {
                    // Bytes come back sign-extended, so a stored 200 reads as -56.
                    value = ++reader.position > reader.limit && !ensureAvailable(reader, 1) ? -1 : (int) reader.data[reader.position - 1];
                }
                objectItems[i] = value;
            }
            reader = closeReader(reader);
        } catch (Exception ignored) {}
    }

    private static void rebuildLabels(int index) {
        // The old labels are cleared before the new ones are built.
        objectIndex = index; clearStrings(helpLabels);
        helpLabels = null; helpLabels = buildMenuLabels(index, objectItems, 3, 2, 0);
    }

    private static int countSceneRecords(int sceneIndex) {
		return countRecordsWithFlag(objectItems, 3, sceneIndex);
	}

    private static boolean tryLoadLevel(int mask, int ax, boolean override) {
        boolean res; hasPlayed = true; actionDelay = 0;
        if (res = setRecordFlag(objectItems, 3, mask, 1, true)) {
            while (findReadyScene());
            // Labels are rebuilt only when the flag was actually set.
            rebuildLabels(objectIndex);
        }
        return res;
    }

    // true if the record exists and its low five flag bits equal mask
    private static boolean hasRecordFlag(int scene, int mask) {
        int index = findRecordIndex(objectItems, 3, scene);
        if (index != -1) {
            // The second field of each three-value record holds the flags.
            return (objectItems[index * 3 + 1] & 0x1f) == mask;
        }
        return false;
    }

    /**
     * scene is used directly as a record index, not looked up like in hasRecordFlag.
     */
    private static int getRecordValue(int scene, int val) {
		return objectItems[scene * 3 + 1];
	}
	
    private static int findObjectRecord(int sceneId) {
        return findRecordIndex(objectItems, 3, sceneId);
    }

    // writes the object records as ints
    private static void saveObjects() {
        if (sceneData == null) return;
        int len = sceneData.length;
        try {
            byteBuffer = new ByteArrayOutputStream(); dataOut = new DataOutputStream(byteBuffer);
            // Layout: the count followed by every value as an int.
            dataOut.writeInt(len);
            for (int i = 0; i < len; i++)
                dataOut.writeInt(sceneData[i]);
        } catch (Exception ignored) {}
        byte[] data = byteBuffer.toByteArray();
        byteBuffer = null; dataOut = null;
        saveRecord("nciObj", data);
    }
}
