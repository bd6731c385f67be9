import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static ByteReader reader;
    private static ByteReader secondaryReader;
    private static int readerMode;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static int inflateLength;
    private static byte[] imageBuffer = new byte[6252];
    private static Font boldFont = Font.getFont(64, 1, 16);
    private static int pendingScreen = -1;
    private static int frameDelta;
    private static int inputState;
    private static int keyStates;
    private static int lastKeyStates;
    private static int touchX;
    private static int touchY;
    private static int pressX;
    private static int pressY;
    private static String[] strings = new String[334];
    private static Graphics graphics;
    private static boolean canExit;
    private static boolean accumulating;
    private static int tickCount;
    private static int frameCount;
    private static int levelIndex;
    private static int pageIndex;
    private static int pageCount;
    private static Actor[] actors;
    private static int actorCount;
    private static int[] actorFlags;
    private static int entityCount;
    private static int entityIndex;
    private static Entity[] entities;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int[] hitRects;
    private static int mode3;
    private static boolean animating;
    private static boolean inputLocked;
    private static int releaseX;
    private static int releaseY;
    private static int cursorX;
    private static int cursorY;
    private static boolean inputConsumed;
    private static int keyHoldTime;
    private static int gameState;
    private static boolean animating2;
    private static int scrollOffsetX;
    private static int scrollOffsetY;
    private static int[] particles;
    private static int animStep2;
    private static int subState;
    private static int menuOffsetX;
    private static int menuOffsetY;
    private static int childCount;
    private static int firstVisible;
    private static int draggedItem;
    private static int menuStepX;
    private static int menuStepY;
    private static boolean isAnimating;
    private static int animTarget;
    private static int pairSelected;
    private static int pairFirst;
    private static int pairSecond;
    private static int pairDelay;
    private static int focusedRect;
    private static boolean choiceActive;
    private static boolean choiceDone;
    private static boolean actionPending;
    private static boolean hasPreview;
    private static boolean hasPlayed;
    private static boolean hasHint;
    private static int actionDelay;
    private static int cardDrawX;
    private static int cardDrawY;
    private static int infoItem;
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
    private static boolean cursorMoving;
    private static boolean keyNavigation;
    private static int dragDx;
    private static int dragDy;
    private static int dragTimer;

    // Hit-test ids: 0..8 are the panel controls, 9..499 are list items (item index + 9).
    private static boolean updateFrame2() {
        // The timer runs only while the info panel (rect 6) is not focused, and stops once it
        // passes 1650 ms. The first frame past that ends the card animation and, in game state 2,
        // closes the open panel.
        if (focusedRect != 6 && actionDelay <= 1650) {
            actionDelay += frameDelta;
            if (isAnimating && actionDelay > 1650) {
                isAnimating = false;
                animTarget = -1;
                if (gameState == 2) {
                    enterIdle(true);
                }
            }
        }
        // While busy, touch and key input is skipped for the frame, but the screen stays marked as
        // animating and the choice as active.
        if (isBusy()) {
            animating = true;
            choiceActive = true;
            return true;
        }
        // Set only when a release selects a rect. It sends a plain tap down the select/deselect
        // path in the default case instead of starting a drag.
        int tapped = 0;
        int previousFocus = focusedRect;
        if (subState == 0) {
            updateDragState(0);
        }
        if (subState == 1 || subState == 2) {
            updateDragState(1);
        }
        // Reads as (subState 0 with a list item focused) or the info panel focused, because &&
        // binds tighter than ||.
        if (subState == 0 && focusedRect >= 9 || focusedRect == 6) {
            updateDragState(2);
        }
        if (isTapHeld(true) && !animating) {
            if (draggedItem == -1) {
                int rect;
                // A tap counts only if press and release land on the same rect. A release anywhere
                // else clears focus.
                if ((rect = findRectAt(releaseX, releaseY)) == findRectAt(pressX, pressY)) {
                    // List items (9..498) are accepted whatever isTapHeld(false) returns. Panel
                    // controls 0..8 need it to be true.
                    if (isTapHeld(false) && rect >= 0 && rect < 9 || 9 <= rect && rect < 499) {
                        tapped = 1;
                        actionPending = true;
                        focusedRect = rect;
                        choiceDone = true;
                    } else {
                        focusedRect = -1;
                        choiceDone = false;
                    }
                } else {
                    focusedRect = -1;
                    choiceDone = false;
                }
            } else {
                // During a drag a release only raises the action, so the drop is handled in the
                // default case below.
                actionPending = true;
            }
            cursorMoving = false;
            dragTimer = -1;
        } else if (isKeyDownAny(251) && !animating && !inputLocked) {
            int rect = findRectAt(touchX, touchY);
            // Only a touch on a list item with nothing dragged starts the pick-up timer. A touch
            // outside every rect clears focus.
            if (draggedItem == -1 && 9 <= rect && rect <= 499) {
                dragDx = 0;
                dragDy = 0;
                dragTimer = 0;
            } else if (rect < 0 || 499 < rect) {
                focusedRect = -1;
                choiceDone = false;
            }
            cursorMoving = false;
        } else if (isKeyDownAny(251)) {
            if (dragTimer >= 0 && dragTimer <= 175) {
                // A long still press or a quick vertical swipe picks up the touched item.
                if ((dragTimer += frameDelta) >= 175 && -3 <= dragDx && dragDx <= 3 || dragTimer < 175 && (dragDy <= -3 || 3 <= dragDy)) {
                    // Resetting to -1 makes the pick-up fire at most once per touch. After 175 ms
                    // with too much sideways drift, the timer is dropped.
                    dragTimer = -1;
                    int rect = findRectAt(touchX, touchY);
                    if (draggedItem == -1 && 9 <= rect && rect <= 499) {
                        actionPending = true;
                        focusedRect = rect;
                        choiceDone = true;
                    }
                } else if (dragTimer > 175) {
                    dragTimer = -1;
                }
            }
            if (draggedItem != -1 || actionPending) {
                // The dragged cursor is drawn 35 px left of the finger. The arrow hit-test below
                // adds those 35 px back.
                cursorX = touchX - 35;
                cursorY = touchY;
            }
            cursorMoving = false;
        } else {
            dragTimer = -1;
        }
        if (previousFocus != focusedRect) {
            keyNavigation = false;
            // Focus may leave the info panel only for controls 0, 3, 7 or 8. Any other target is
            // reverted and its action cancelled. A tap on 3 keeps focus on 6, so the pending
            // action closes the panel rather than the mode.
            if (previousFocus == 6) {
                if (focusedRect != 0 && focusedRect != 3 && focusedRect != 7 && focusedRect != 8) {
                    actionPending = false;
                    focusedRect = previousFocus;
                    choiceDone = true;
                } else if (focusedRect == 3) {
                    focusedRect = previousFocus;
                    choiceDone = true;
                }
            }
            // Moving from a list item to a control outside 0, 3, 7 and 8 snaps focus back to the
            // item, with the action still pending.
            if (previousFocus >= 9 && focusedRect < 9 && focusedRect != 0 && focusedRect != 3 && focusedRect != 7 && focusedRect != 8) {
                focusedRect = previousFocus;
                choiceDone = true;
            }
            if (previousFocus != focusedRect && draggedItem == -1) {
                // With nothing dragged, focusing an item shows its info face down. Leaving the
                // item or the panel for a control clears the info rect.
                if (focusedRect >= 9) {
                    showCardInfo(getTableValue(focusedRect - 9, 0), false);
                } else if (previousFocus == 6 || previousFocus >= 9) {
                    markInfoDirty();
                }
            }
        }
        if (draggedItem != -1) {
            markInfoDirty();
        }
        if (draggedItem != -1 && keyNavigation) {
            // Cursor speed grows with how long the key has been held.
            int step = (240 * frameDelta + (keyHoldTime << 6 > 25600 ? 25600 : keyHoldTime << 6)) >> 12;
            if (step < 1) {
                step = 1;
            }
            if (isKeyDownAny(131084)) {
                cursorMoving = true;
                // The cursor is kept within 0..240 by 0..294. In game state 2 with animStep2 at 0,
                // pushing past an edge scrolls the view the other way instead.
                if ((cursorX -= step) < 0) {
                    cursorX = 0;
                    if (gameState == 2 && animStep2 == 0) {
                        scrollOffsetX += step;
                    }
                }
            } else if (isKeyDownAny(131086)) {
                cursorMoving = true;
                if ((cursorX += step) > 240) {
                    cursorX = 240;
                    if (gameState == 2 && animStep2 == 0) {
                        scrollOffsetX -= step;
                    }
                }
            }
            if (isKeyDownAny(131080)) {
                cursorMoving = true;
                if ((cursorY -= step) < 0) {
                    cursorY = 0;
                    if (gameState == 2 && animStep2 == 0) {
                        scrollOffsetY += step;
                    }
                }
            } else if (isKeyDownAny(131082)) {
                cursorMoving = true;
                if ((cursorY += step) > 294) {
                    cursorY = 294;
                    if (gameState == 2 && animStep2 == 0) {
                        scrollOffsetY -= step;
                    }
                }
            }
            // The scroll is re-clamped only when one of the four direction keys actually moved it.
            if ((isKeyDownAny(131084) || isKeyDownAny(131086) || isKeyDownAny(131080) || isKeyDownAny(131082)) && gameState == 2 && animStep2 == 0) {
                clampScroll(false);
            }
        }
        // Example: frameDelta 50 gives 12000 >> 11 = 5 px per frame, never less than 1.
        int scrollStep = 240 * frameDelta >> 11;
        if (scrollStep < 1) {
            scrollStep = 1;
        }
        if (subState == 0) {
            if (draggedItem != -1 && !keyNavigation) {
                int rect;
                // Holding a drag over arrow rect 7 or 8 scrolls the card list continuously.
                if ((rect = findRectAt(cursorX + 35, cursorY)) == 7) {
                    menuOffsetX -= scrollStep;
                } else if (rect == 8) {
                    menuOffsetX += scrollStep;
                }
            }
            int oldOffset = menuOffsetX;
            // The offset stays within 0..(content width - view width). Both widths are measured by
            // paintCardList.
            menuOffsetX = clampWithInertia(0, menuOffsetX, 0, menuStepY - menuStepX, false, false);
            if (menuStepX < menuStepY) {
                dragDx += menuOffsetX - oldOffset;
            }
            int inertia = clampWithInertia(0, 0, -7, 7, true, true);
            dragDy += inertia;
        }
        if (subState == 1 || subState == 2) {
            if (!inputConsumed) {
                if (isKeyDownAny(131072)) {
                    scrollStart -= scrollStep;
                    inputConsumed = true;
                } else if (isKeyDownAny(131074)) {
                    scrollStart += scrollStep;
                    inputConsumed = true;
                }
            }
            // Keeps scrollStart within the range that clampToRange derives from listViewSize and
            // listTotalSize.
            scrollStart = clampToRange(1, scrollStart, listViewSize, listTotalSize, true);
            // In key navigation an open mode with nothing focused focuses its own button, so the
            // keys always have a target.
            if (focusedRect == -1 && keyNavigation) {
                if (subState == 1) {
                    focusedRect = 1;
                } else {
                    focusedRect = 2;
                }
                choiceDone = true;
            }
        }
        // Info text scrolls only once scrollEnabled is 1, and stays within 0..scrollRange.
        // showCardInfo sets scrollEnabled back to 0.
        if ((subState == 0 && focusedRect >= 9 || focusedRect == 6) && scrollEnabled == 1) {
            if (!inputConsumed) {
                if (isKeyDownAny(131072)) {
                    scrollPixel -= scrollStep;
                    inputConsumed = true;
                } else if (isKeyDownAny(131074)) {
                    scrollPixel += scrollStep;
                    inputConsumed = true;
                }
            }
            scrollPixel = clampWithInertia(2, scrollPixel, 0, scrollRange, true, false);
        }
        if (actionPending) {
            switch (focusedRect) {
                // Buttons 0, 1 and 2 toggle. Pressing the button of the mode already open closes
                // it; otherwise that mode opens.
                case 0:
                    if (subState == 0) {
                        enterIdle(!drawBackdrop);
                        break;
                    }
                    startNewGame();
                    break;
                case 1:
                    if (subState == 1) {
                        stopMode();
                        break;
                    }
                    startModeOne();
                    break;
                case 2:
                    if (subState == 2) {
                        stopMode();
                        break;
                    }
                    startModeTwo();
                    break;
                case 3:
                    // Close (3) shuts whichever mode is open and leaves focus on that mode's
                    // button. With no mode open, it clears the selection instead.
                    if (subState == 0) {
                        focusedRect = 0;
                        enterIdle(!drawBackdrop);
                        break;
                    }
                    if (subState == 1) {
                        focusedRect = 1;
                        stopMode();
                        break;
                    }
                    if (subState == 2) {
                        focusedRect = 2;
                        stopMode();
                        break;
                    }
                    choiceDone = false;
                    focusedRect = -1;
                    mode3 = -1;
                    clearSelection();
                    break;
                case 4:
                    stopMode();
                    focusedRect = 1;
                    break;
                case 5:
                    stopMode();
                    focusedRect = 2;
                    break;
                case 6:
                    markInfoDirty();
                    break;
                case 7:
                    // Queues a 38 px list scroll that paintCardList uses up gradually.
                    menuOffsetY = -38;
                    break;
                case 8:
                    menuOffsetY = 38;
                    break;
                default:
                    if (9 <= focusedRect && focusedRect <= 499) {
                        int releasedRect = findRectAt(releaseX, releaseY);
                        // A pending action on an item that did not come from a tap picks the item
                        // up. In key navigation the cursor starts at the card's recorded draw
                        // point, 35 px above it.
                        if (draggedItem == -1 && tapped == 0) {
                            draggedItem = focusedRect - 9;
                            markInfoDirty();
                            // If key navigation is on and isFireHeld is true for the item, nothing
                            // breaks out here. The pick-up is then undone by the reset at the end
                            // of this case.
                            if (!keyNavigation || !isFireHeld(getTableValue(draggedItem, 0))) {
                                if (keyNavigation) {
                                    cursorX = cardDrawX;
                                    cursorY = cardDrawY - 35;
                                }
                                resetSprite(2);
                                resetSprite(0);
                                break;
                            }
                        } else {
                            // A second tap on the item already focused deselects it.
                            if (draggedItem == -1 && focusedRect == releasedRect && previousFocus == releasedRect) {
                                markInfoDirty();
                                focusedRect = -1;
                                choiceDone = false;
                                break;
                            }
                            if (draggedItem == -1) {
                                break;
                            }
                            boolean handled = false;
                            int scrolled = 0;
                            // The drop point is the cursor itself, without the 35 px finger
                            // offset.
                            int dropRect = findRectAt(cursorX, cursorY);
                            if (9 <= dropRect && dropRect <= 499) {
                                // Dropping an item on itself does nothing. Dropping on another
                                // item tries matchPair. Dropping on an arrow scrolls and keeps the
                                // drag alive. Anywhere else calls beginDrag at the cursor.
                                if (dropRect != focusedRect) {
                                    handled = matchPair(getTableValue(draggedItem, 0), getTableValue(dropRect - 9, 0));
                                }
                            } else if (dropRect == 7) {
                                menuOffsetY = -38;
                                scrolled = 1;
                            } else if (dropRect == 8) {
                                menuOffsetY = 38;
                                scrolled = 1;
                            } else {
                                handled = beginDrag(getTableValue(draggedItem, 0), cursorX, cursorY);
                            }
                            if (scrolled != 0) {
                                break;
                            }
                            // In key navigation a failed drop shows the last info again and keeps
                            // focus.
                            if (keyNavigation && !handled) {
                                showCardInfo(infoItem, isFaceUp);
                            } else {
                                focusedRect = -1;
                                choiceDone = false;
                            }
                        }
                        draggedItem = -1;
                    }
                    break;
            }
            // After a touch action, a control never keeps focus. Key navigation keeps it so the
            // cursor has a position.
            if ((focusedRect < 9 || 499 < focusedRect) && !keyNavigation) {
                focusedRect = -1;
                choiceDone = false;
            }
            animating = true;
        }
        actionPending = false;
        // The choice goes inactive only with no mode open, no item or panel focused, nothing
        // dragged and (accumulating or !canExit). Every other case keeps redrawing.
        if (subState != 1 && subState != 2 && (subState != 0 || focusedRect < 9) && focusedRect != 6 && draggedItem == -1 && (accumulating || !canExit)) {
            choiceActive = false;
        } else {
            animating = true;
            choiceActive = true;
        }
        if (choiceDone) {
            // A frame that leaves a choice selected blocks the scroll keys above for as long as
            // inputConsumed stays set.
            inputConsumed = true;
        }
        return true;
    }

    private static void startNewGame() {
        // While animating2 is set the list never opens, and focus is cleared.
        if (animating2) {
            focusedRect = -1;
            choiceDone = false;
            return;
        }
        if (closingMenu && !drawBackdrop) {
            focusedRect = 0;
            choiceDone = true;
        }
        subState = 0;
        menuOffsetX = 0;
        // Equal steps give the offset clamp a zero range until the next paint measures the real
        // widths.
        menuStepX = 1;
        menuStepY = 1;
        draggedItem = -1;
        hasPreview = false;
        resetSprite(0);
        // Clearing every hit rect makes the next paint register fresh ones. Stale ids would
        // otherwise stay tappable.
        clearRectRange(0, 499);
    }

    private static void enterIdle(boolean clearFocus) {
        draggedItem = -1;
        // subState -1 means no panel is open.
        subState = -1;
        if (clearFocus) {
            focusedRect = -1;
            choiceDone = false;
        }
        clearRectRange(0, 499);
    }

    private static void startModeOne() {
        subState = 1;
        layoutMenu();
        scrollStart = 0;
        // A one-unit view and total give clampToRange a valid range before any list has been laid
        // out.
        listViewSize = 1;
        listTotalSize = 1;
        hasHint = false;
        resetSprite(1);
        clearRectRange(0, 499);
    }

    private static void stopMode() {
        subState = -1;
        clearRectRange(0, 499);
    }

    private static void startModeTwo() {
        subState = 2;
        layoutMenu();
        scrollStart = 0;
        listViewSize = 1;
        listTotalSize = 1;
        hasPlayed = false;
        resetSprite(1);
        clearRectRange(0, 499);
    }

    private static void showCardInfo(int item, boolean faceUp) {
        infoItem = item;
        isFaceUp = faceUp;
        int titleIndex = getTableValue(findRowIndex(item), 2);
        int bodyIndex = getTableValue(findRowIndex(item), 3);
        getFontHeight(1024);
        int headerWidth;
        // Example: a 210 px header gives a wrap width of 210 - 19 = 191. Any header narrower than
        // 195 gives 176, and widths above 240 are capped.
        if ((headerWidth = measureTextWidth(1024, strings[(isFaceUp ? 71 : 72) % 65440])) > 240) {
            headerWidth = 240;
        }
        int textWidth = 195;
        if (headerWidth > 195) {
            textWidth = headerWidth;
        }
        textWidth -= 19;
        String title = strings[titleIndex % 65440];
        // The previous lines are cleared before the arrays are replaced.
        clearStrings(labels);
        labels = null;
        labels = wrapTextToWidth(title, textWidth, 1024);
        String body = strings[bodyIndex % 65440];
        clearStrings(bodyLines);
        bodyLines = null;
        bodyLines = wrapTextToWidth(body, textWidth, 1024);
        // Scrolling starts disabled and at the top for every card shown.
        scrollPixel = 0;
        scrollRange = 1;
        scrollEnabled = 0;
        // Showing a card face up closes an open card list and moves focus to the info panel.
        if (isFaceUp) {
            if (subState == 0) {
                enterIdle(true);
            }
            focusedRect = 6;
            choiceDone = true;
        }
        choiceActive = true;
        resetSprite(2);
    }

    private static void markInfoDirty() {
        if (isFaceUp && focusedRect == 6) {
            focusedRect = -1;
            choiceDone = false;
        }
        // Rect 6 is removed so the info panel registers again on its next paint.
        clearRectRange(6, 6);
    }

    private static void startCardAnimation(int item) {
        // Rows whose column 1 is 0 never animate.
        if (getTableValue(findRowIndex(item), 1) == 0) {
            return;
        }
        if (gameState != 4) {
            startNewGame();
        }
        // Restarting the delay drives the 1650 ms timeout in updateFrame2 and the blink in
        // paintCardList.
        actionDelay = 0;
        isAnimating = true;
        animTarget = findRowIndex(item);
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
        clearRectRange(0, 499);
        setRect(3, top, buttonWidth, 29, 0);
        drawPanel(-1024, -1023, 3, top, buttonWidth, (accumulating || !canExit) & !isBusy(), focusedRect == 0);
        drawSprite(subState == 0 ? 8 : 9, 3 + (buttonWidth >> 1), labelY, 3, 0);
        int closeX = 217;
        int closeY = 267;
        boolean closeFocused = focusedRect == 3 & !isBusy();
        setRect(213, 267, 28, 28, 3);
        // The close icon shifts 3 px only while both the press point and the current touch are
        // inside its 28 px box.
        if ((accumulating || !canExit) && !isBusy() && isKeyDownAny(251) && isPointInRect(touchX, touchY, 213, 267, 28, 28) && isPointInRect(pressX, pressY, 213, 267, 28, 28)) {
            closeX += 3;
            closeY += 3;
        }
        drawPanel(-1022, -1021, closeX, closeY, 20, (accumulating || !canExit) & !isBusy(), closeFocused);
        drawSprite(0, closeX + 10, closeY + 14, 3, 0);
        int listX = 3 + (buttonWidth + 3);
        // Example: a 40 px button leaves 240 - 40 - 32 = 168 px of list starting at x 46.
        int listWidth = 240 - buttonWidth - 20 - 12;
        childCount = getTableField(1);
        int slotWidth = listWidth - 4;
        firstVisible = 1;
        if (1 > childCount) {
            firstVisible = childCount;
        }
        int clipX = 0;
        int clipWidth = 240;
        int extraSlots = 0;
        int itemX;
        // When the items overflow, 19 px arrows take each end (38 px in all). Drawing is clipped
        // to the list and shifted by menuOffsetX. Each arrow appears only while the list can still
        // scroll that way.
        if (childCount > firstVisible) {
            top = 266;
            if (menuOffsetX > 0) {
                setRect(listX, 266, 15, 35, 7);
                drawBevelEdges(listX + 7 - 7, 269, 15, 28, 0);
            }
            if (menuOffsetX < menuStepY - menuStepX) {
                int rightArrowX;
                setRect(rightArrowX = listX + listWidth - 15, 266, 15, 35, 8);
                drawBevelEdges(rightArrowX + 7 - 7, 269, 15, 28, 4);
            }
            listX += 19;
            firstVisible = ((listWidth -= 38) - 4) / (slotWidth + 4);
            extraSlots++;
            clipX = listX;
            clipWidth = listWidth;
            itemX = listX - menuOffsetX;
            slotWidth = listWidth - 4;
        } else {
            // Items that fit are centred, with 4 px between slots.
            itemX = listX + (listWidth >> 1);
            if (firstVisible > 0) {
                itemX -= (firstVisible * slotWidth + ((firstVisible - 1) << 2)) >> 1;
            }
        }
        int slotCount;
        // The extra slot on overflow is harmless because the loop stops once no next row exists.
        // With no items at all, the empty-list text is shown.
        if ((slotCount = extraSlots + childCount) == 0) {
            drawScrollingText(1024, strings[82], 17, itemX - (listWidth >> 1) + 3, top, listWidth - 6, 16777215);
        }
        slotWidth += 4;
        int row = findNextRowWithType(-1, 1);
        menuStepX = listWidth;
        // Content width: slots plus gaps, minus the trailing 4 px gap. These two widths bound
        // menuOffsetX in updateFrame2.
        menuStepY = childCount * slotWidth - 4;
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
            if (focusedRect == row + 9 && draggedItem == -1) {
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
                int hitWidth = panelX + (slotWidth - 6 - 4);
                if (hitX + hitWidth > clipX + clipWidth) {
                    hitWidth = clipX + clipWidth - hitX;
                }
                setRect(hitX, 266, hitWidth, 29, row + 9);
            } else {
                clearRectRange(row + 9, row + 9);
            }
            if (focusedRect == row + 9) {
                // Saved for the key-navigation pick-up, which starts the cursor here.
                cardDrawX = itemX + 17;
                cardDrawY = 280;
            }
            if (isAnimating && animTarget == row) {
                // Blinks on a 600 ms cycle, lit for the first 300 ms.
                drawPanel(-1024, -1023, panelX, 266, slotWidth - 6 - 4, true, actionDelay % 600 < 300);
            } else if (pairSelected >= 0) {
                int pairItem;
                // Even steps highlight pairFirst and odd steps pairSecond.
                if ((pairItem = pairSelected % 2 == 0 ? pairFirst : pairSecond) == row) {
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
                boolean selected = focusedRect == row + 9;
                if (pairItem == row) {
                    selected = true;
                }
                drawPanel(-1024, -1023, panelX, 266, slotWidth - 6 - 4, false, selected);
            } else {
                drawPanel(-1024, -1023, panelX, 266, slotWidth - 6 - 4, false, draggedItem == -1 && focusedRect == row + 9);
            }
            drawScrollingText(1024, strings[getTableValue(row, 2) % 65440], 17, panelX, 280 - (getFontHeight(1024) >> 1), listWidth - 6 - 4, 16777215);
            if (pairSelected >= 0 && (pairSelected % 2 == 0 ? pairFirst : pairSecond) == row) {
                getFontHeight(1024);
                // Each highlight lasts 1000 ms. The step after 4 ends the sequence, clears the
                // flags and closes the panel.
                if ((pairDelay += frameDelta) > 1000) {
                    pairDelay = -1;
                    pairSelected++;
                }
                if (pairSelected > 4) {
                    pairSelected = -1;
                    clearFlags();
                    enterIdle(true);
                }
            }
            if ((row = findNextRowWithType(row, 1)) == -1) {
                break;
            }
            itemX += slotWidth;
        }
        if (pairSelected >= 0) {
            graphics.setColor(16777215);
            // Each particle takes four ints: color, x, y, remaining life.
            for (int p = 0; p < 600; p += 4) {
                if (particles[p + 3] > 0) {
                    graphics.setColor(particles[p]);
                    graphics.fillArc(particles[p + 1], particles[p + 2], 4, 4, 0, 360);
                }
            }
        }
        // Restores the clip to the full 240 x 298 play area.
        setClipRect(0, 0, 240, 298);
        drawOverlay();
        if (draggedItem != -1) {
            if (cursorMoving) {
                drawSprite(16, cursorX - 5, cursorY, 20, 0);
                drawScrollingText(1024, strings[83], 20, cursorX + 8, cursorY + 10, 120, 16777215);
            } else {
                drawScrollingText(1024, strings[83], 17, cursorX - 15, cursorY, 120, 16777215);
                drawSprite(17, cursorX + 17 - 8, cursorY + 17 - 10, 20, 0);
                // Draws a cross when the dragged item can't be used in the current game state. The
                // black strokes one pixel to each side outline the orange cross.
                if (gameState == 2 && !hitsTrigger(getTableValue(draggedItem, 0)) || gameState == 4 && !canPlaceAt(getTableValue(draggedItem, 0))) {
                    int crossX = cursorX;
                    int crossY = cursorY;
                    graphics.setColor(0);
                    drawThickLine(crossX - 5 - 1, crossY - 1, crossX + 5 + 1, crossY - 1);
                    drawThickLine(crossX - 5 - 1, crossY + 1, crossX + 5 + 1, crossY + 1);
                    drawThickLine(crossX - 1, crossY - 5 - 1, crossX - 1, crossY + 5 + 1);
                    drawThickLine(crossX + 1, crossY - 5 - 1, crossX + 1, crossY + 5 + 1);
                    graphics.setColor(16755200);
                    drawThickLine(crossX - 5, crossY, crossX + 5, crossY);
                    drawThickLine(crossX, crossY - 5, crossX, crossY + 5);
                }
            }
        }
        if (scrollDelta == 0) {
            // The queued arrow scroll is used up at speed px per frame, with the last step trimmed
            // to land on 0. Any follow-scroll this frame cancels it.
            if (menuOffsetY < 0) {
                scrollDelta = -speed;
                if ((menuOffsetY += speed) > 0) {
                    scrollDelta += menuOffsetY;
                    menuOffsetY = 0;
                }
            } else if (menuOffsetY > 0) {
                scrollDelta = speed;
                if ((menuOffsetY -= speed) < 0) {
                    scrollDelta += menuOffsetY;
                    menuOffsetY = 0;
                }
            }
        } else {
            menuOffsetY = 0;
        }
        // Only the last scrollDelta set this frame is applied. updateFrame2 clamps the result.
        menuOffsetX += scrollDelta;
    }
}
