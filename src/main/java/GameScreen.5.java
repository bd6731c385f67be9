import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static ByteReader reader;
    private static ByteReader secondReader;
    private static int streamPos;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static boolean decodeFlag = false;
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[6252];
    private static boolean bufferReady;
    private static int bufferLength;
    private static byte[] backBuffer = new byte[6252];
    private static int backLength;
    private static Image[] imageCache = new Image[32];
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int hoverIndex = -1;
    private static int selectedIndex = -1;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static int lastKey;
    private static int frameCount;
    private static int tick;
    private static int frameDelay;
    private static boolean repaintNeeded;
    private static int textScroll;
    private static boolean soundOn;
    private static int textLength;
    private static int textOffset;
    private static int[] channelIndexes = new int[4];
    private static byte[] styleBytes;
    private static byte[] saveData;
    private static short[] commandTable;
    private static boolean paused;
    private static boolean menuEnabled;
    private static long oldTime;
    private static boolean initialized;
    private static int touchX;
    private static int touchY;
    private static String[] strings = new String[334];
    private static boolean loaded = false;
    private static int[] pendingEvents = new int[20];
    private static Graphics graphics2;
    private static boolean layoutDirty;
    private static DataOutputStream dataOut;
    private static boolean canExit;
    private static boolean soundMuted;
    private static boolean vibrationOn;
    public static boolean debugMode;
    private static boolean autoSave;
    private static boolean accumulating;
    private static boolean gameOver;
    private static boolean trackScreens;
    private static int[] screenStack = new int[5];
    private static int[] scrollHistory = new int[5];
    private static int[] childIds = new int[10];
    private static int focusSlot;
    private static int scrollPos;
    private static int childCount;
    private static int boxLeft;
    private static int boxTop;
    private static int lastPage;
    private static int count;
    private static String messageText;
    private static int[] slotValues;
    private static Sprite[] sprites;
    /**
     * Event parameters passed to applyFrameFlags: [0] and [1] hold a delta or direction, and [2]
     * and [3] hold the cursor offset from the node's origin.
     */
    private static int[] cardIds;
    private static int currentMode;
    private static int dragStartX;
    private static int dragStartY;
    private static int anchorX;
    private static int anchorY;
    private static int dragNodeX;
    private static int dragNodeY;
    private static int activeSprite;
    private static int focusMode;
    private static int nearestSprite;
    private static Actor[] actions;
    private static int actionCount;
    private static int stepRight;
    private static int stepDown;
    private static int stepLeft;
    private static int stepUp;
    private static int[] nodeBuffer;

    private static int getChildAt(int screen, int index) {
        short base = commandTable[screen + 184];
        int found = 0;

        // Entries 3 .. count+2 of the screen record are child ids, with the count at entry 2.
        // Empty slots (-1) and children whose state is 2 are skipped. Returns -1 when fewer than
        // index + 1 visible children exist.
        for (int slot = 3; slot < commandTable[113 + (base + 2)] + 3; ++slot) {
            short child;
            if ((child = commandTable[113 + (base + slot)]) != -1
                    && commandTable[198 + ((child << 2) + 2)] != 2) {
                if (found == index) {
                    return child;
                }

                ++found;
            }
        }

        return -1;
    }

    private static void refreshCurrentScreen() {
        int unused = 0;
        if (focusSlot >= 0) {
            int screen = screenStack[focusSlot];
            short base = commandTable[screen + 184];
            // Bit 15 of the first entry is masked off before the value is used as the layout kind.
            boxLeft = (short) (commandTable[113 + base] & ~0x8000);
            boxTop = commandTable[113 + (base + 1)];
            childCount = 0;
            lastPage = 0;
            setCurrentScene(0, false);
            int lineHeight = getFontHeight(1024);
            // A zero line height leaves count at its previous value.
            if (lineHeight != 0) {
                // Number of list lines that fit between the header and footer.
                count = (297 - getFontHeight(0) - (22 + getFontHeight(1)))
                        / lineHeight;
            }

            // Keeps scrollPos inside the visible window: lastPage <= scrollPos <= lastPage + count
            // - 1. With count 5 and scrollPos 7, lastPage becomes 3.
            if (lastPage > scrollPos) {
                lastPage = scrollPos;
            }

            if (lastPage <= scrollPos - count) {
                lastPage = scrollPos - count + 1;
            }

            // Kind 0 is a list of children and kind 1 a single message; for a message childCount
            // becomes 1.
            if (boxLeft == 0) {
                for (int slot = 3; slot < commandTable[113 + (base + 2)] + 3; ++slot) {
                    short child;
                    if ((child = commandTable[113 + (base + slot)]) != -1
                            && commandTable[198 + ((child << 2) + 2)] != 2) {
                        childIds[childCount] = child;
                        ++childCount;
                    }
                }
            } else if (boxLeft == 1) {
                String str = "";
                short kind = commandTable[113 + (base + 2)];
                short resID = commandTable[113 + (base + 3)];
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
                ++childCount;
            }

            if (!accumulating && !gameOver) {
                setNodeStateAt(screen, 0, 0);
            }

            if (boxLeft == 0) {
                getFontHeight(1024);
                getFontHeight(1);
            }
        }
    }

    private static void pushScreen(int screen) {
        // The screen being covered is notified with state 1 before the new screen is pushed.
        if (focusSlot >= 0) {
            setNodeStateAt(trackScreens && focusSlot >= 0 ? screenStack[focusSlot]
                    : 0, 1, 0);
        }

        // screenStack holds 5 levels, so at most 5 screens can be open.
        screenStack[++focusSlot] = screen;
        scrollPos = 0;
        refreshCurrentScreen();
    }

    private static void goBack() {
        if (focusSlot > 0) {
            popScreen();
        } else if (!canExit) {
            openScreen(5, 1);
        } else {
            autoSave = true;
        }
    }

    private static void popScreen() {
        setNodeStateAt(trackScreens && focusSlot >= 0 ? screenStack[focusSlot] : 0, 1, 0);
        --focusSlot;
        // The revealed screen gets back its own scroll position from scrollHistory.
        scrollPos = scrollHistory[focusSlot];
        refreshCurrentScreen();
    }

    private static int getMenuState() {
        // The order matters: a disabled menu and game over override the stack depth.
        if (!menuEnabled) {
            return -1;
        } else if (gameOver) {
            return 9;
        } else if (focusSlot > 0) {
            return 12;
        } else {
            return canExit ? 15 : 14;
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

        slotValues[slot] = value;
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
        // dx and dy are measured before setMode, which moves the anchor and drag start to the
        // current touch; later reads of anchorX and anchorY see the new value.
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
            int hit = findFrame(896, anchorX, anchorY);
            if (dragNodeX == -1 && hit != -1 && getNodeState(hit) != 5) {
                setMode(3);
                dragNodeX = hit;
                setNodeState(hit, 3);
                setScaleMin(dragNodeX, anchorX, -1);
                cardIds[0] = dx;
                cardIds[2] = touchX - sumWidths(dragNodeX, 0);
                cardIds[3] = touchY - sumHeights(dragNodeX, 0);
                applyFrameFlags(dragNodeX, 512);
                setScaleMax(dragNodeX, touchX, -1);
                applyFrameFlags(dragNodeX, 128);
            }

            cardIds[0] = dx;
            applyFrameFlags(dragNodeX, 512);
        }

        if (movedY) {
            int hit = findFrame(28672, anchorX, anchorY);
            if (dragNodeY == -1 && hit != -1 && getNodeState(hit) != 5) {
                setMode(3);
                dragNodeY = findFrame(28672, anchorX, anchorY);
                setNodeState(dragNodeY, 3);
                // A vertical drag is kept only on a root sprite; otherwise the axis returns to no
                // drag node.
                if (!isRootSprite(dragNodeY)) {
                    dragNodeY = -1;
                } else {
                    setScaleMin(dragNodeY, -1, anchorY);
                    cardIds[1] = dy;
                    cardIds[2] = touchX - sumWidths(dragNodeY, 0);
                    cardIds[3] = touchY - sumHeights(dragNodeY, 0);
                    applyFrameFlags(dragNodeY, 16384);
                    setScaleMax(dragNodeY, -1, touchY);
                    applyFrameFlags(dragNodeY, 4096);
                }
            }

            cardIds[1] = dy;
            applyFrameFlags(dragNodeY, 16384);
        }
    }

    private static void setMode(int mode) {
        // Nothing happens when the mode is unchanged, including the re-anchoring at the end.
        if (mode != currentMode) {
            if (mode == 2) {
                setNodeState(findSpriteAtCursor(), 2);
            }

            if (currentMode == 2) {
                int node = findSpriteAtCursor();
                if (mode != 3 && getNodeState(node) == 2) {
                    cardIds[2] = touchX - sumWidths(node, 0);
                    cardIds[3] = touchY - sumHeights(node, 0);
                    applyFrameFlags(node, 64);
                }
            }

            // Leaving drag mode releases both axes: their scale limits are cleared, their state is
            // reset, end flags are fired with the cursor offset, and the axis is marked as not
            // dragging.
            if (currentMode == 3) {
                if (dragNodeX != -1) {
                    setScaleMax(dragNodeX, 0, 0);
                    setScaleMin(dragNodeX, 0, 0);
                    setNodeState(dragNodeX, 0);
                    cardIds[2] = touchX - sumWidths(dragNodeX, 0);
                    cardIds[3] = touchY - sumHeights(dragNodeX, 0);
                    applyFrameFlags(dragNodeX, 256);
                    dragNodeX = -1;
                }

                if (dragNodeY != -1) {
                    setScaleMax(dragNodeY, 0, 0);
                    setScaleMin(dragNodeY, 0, 0);
                    setNodeState(dragNodeY, 0);
                    cardIds[2] = touchX - sumWidths(dragNodeY, 0);
                    cardIds[3] = touchY - sumHeights(dragNodeY, 0);
                    applyFrameFlags(dragNodeY, 8192);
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
        return hitTestRoot(touchX, touchY);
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
        if (isRootSprite(activeSprite) && activeSprite != -1) {
            hideSprite(activeSprite);
        }

        if (spriteID != -1 && (sprites[findSpriteIndex(spriteID)].flags & 0x80) != 0 && !isContainerType(spriteID)) {
            showSprite(spriteID);
        }

        activeSprite = spriteID;
        // After selecting, ancestors are scrolled so the new sprite is inside their visible area.
        if (spriteID != -1) {
            clampChildren(activeSprite);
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
        cardIds[0] = dirX;
        cardIds[1] = dirY;
        applyFrameFlags(current.id, 2097152);

        int start = activeSprite;
        int target;
        if (start == -1) {
            target = -1;
        } else {
            int[] direction = new int[2];
            direction[0] = dirX;
            direction[1] = dirY;
            target = findNearestSprite(start, 2, direction);
        }

        // Integer.MIN_VALUE from findNearestSprite means no answer, so the geometric search below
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

    private static void clampChildren(int spriteID) {
        Sprite sprite;
        // Walks from the sprite toward the root and stops at the first ancestor without a scroll
        // offset. Offsets are 8.8 fixed point, hence >> 8.
        for (; (sprite = sprites[findSpriteIndex(spriteID)]).parent != -1; spriteID = sprite.parent) {
            Sprite parent;
            if ((parent = sprites[findSpriteIndex(sprite.parent)]).scrollOffset == null) {
                return;
            }

            int offsetX = resolveX(sprite.id, parent.scrollOffset[0] >> 8);
            int offsetY = resolveY(sprite.id, parent.scrollOffset[1] >> 8);
            // The left and top checks take precedence over right and bottom when a child is larger
            // than its parent. Integer.MIN_VALUE leaves that axis of the target position
            // unchanged.
            if (sprite.x + offsetX < 0) {
                setTargetPosition(sprite.parent, -sprite.x, Integer.MIN_VALUE);
            } else if (sprite.x + sprite.width + offsetX > parent.width) {
                setTargetPosition(sprite.parent, parent.width - sprite.width - sprite.x, Integer.MIN_VALUE);
            }

            if (sprite.y + offsetY < 0) {
                setTargetPosition(sprite.parent, Integer.MIN_VALUE, -sprite.y);
            } else if (sprite.y + sprite.height + offsetY > parent.height) {
                setTargetPosition(sprite.parent, Integer.MIN_VALUE, parent.height - sprite.height - sprite.y);
            }
        }
    }

    private static int searchNearestSprite(int node, int x, int y, int dirX, int dirY, int spriteFlags, int mode) {
        nearestSprite = -1;
        switch (mode) {
            case 0:
                collectHitSprites(node, x, y, dirX, dirY, spriteFlags, Integer.MIN_VALUE);
                break;
            // Mode 1 ignores the hierarchy and scans all 250 slots. On the dominant axis it takes
            // the sprite whose centre is strictly ahead and closest. A tie in |dirX| and |dirY|
            // counts as vertical, and equal distances keep the first sprite found.
            case 1: {
                int best = Integer.MAX_VALUE;
                int bestId = -1;
                int centerX = sumWidths(node, 0) + x;
                int centerY = sumHeights(node, 0) + y;
                boolean horizontal = (dirX < 0 ? -dirX : dirX) > (dirY < 0 ? -dirY : dirY);
                int index = 0;
                int candidate = sprites[0].id;
                while (index < 250) {
                    if (!sprites[index].free && candidate != node
                            && (sprites[findSpriteIndex(candidate)].flags & spriteFlags) == spriteFlags) {
                        if (horizontal) {
                            int position = sumWidths(candidate, 0) + (spriteWidth(candidate) >> 1);
                            if ((dirX <= 0 || position > centerX) && (dirX >= 0 || position < centerX)
                                    && (centerX - position < 0 ? -(centerX - position) : centerX - position) < best) {
                                best = centerX - position < 0 ? -(centerX - position) : centerX - position;
                                bestId = candidate;
                            }
                        } else {
                            int position = sumHeights(candidate, 0) + (spriteHeight(candidate) >> 1);
                            if ((dirY <= 0 || position > centerY) && (dirY >= 0 || position < centerY)
                                    && (centerY - position < 0 ? -(centerY - position) : centerY - position) < best) {
                                best = centerY - position < 0 ? -(centerY - position) : centerY - position;
                                bestId = candidate;
                            }
                        }
                    }
                    index++;
                    candidate = sprites[index % 250].id;
                }
                nearestSprite = bestId;
                break;
            }
            default:
                break;
        }

        return nearestSprite;
    }

    private static int collectHitSprites(int node, int x, int y, int dirX, int dirY, int spriteFlags, int best) {
        Sprite container = sprites[findSpriteIndex(node)];
        for (int index = 0; index < container.childCount; index++) {
            Sprite child;
            if ((child = sprites[findSpriteIndex(container.children[index])]).id != activeSprite
                    && !isContainerType(child.id)) {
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
                    layoutSprite(child.id);
                    int padX = 0;
                    int padY = 0;
                    if ((dirY < 0 ? -dirY : dirY) > (dirX < 0 ? -dirX : dirX)) {
                        if (dirY > 0) {
                            padY = 0 + stepDown;
                        } else {
                            padY = 0 + stepUp;
                        }
                    } else if (dirX > 0) {
                        padX = 0 + stepRight;
                    } else {
                        padX = 0 + stepLeft;
                    }
                    best = collectHitSprites(child.id, x - left + padX, y - top + padY, dirX, dirY, spriteFlags, best);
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
                            // scores lie behind the origin and are rejected. best is threaded
                            // through the recursion, so the comparison covers the whole subtree.
                            if ((distanceSquared = toX * toX + toY * toY) != 0
                                    && (score = ((dot = toX * dirX + toY * dirY) << 8) / distanceSquared) >= 0
                                    && score > best) {
                                best = score;
                                nearestSprite = child.id;
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    private static void clearActions() {
        actionCount = 0;
    }

    /**
     * No bounds check is done: actions must hold preallocated Actors beyond actionCount. The third
     * argument is not read.
     */
    private static void queueAction(int type, int param, int unused) {
        actions[actionCount].param = param;
        actions[actionCount].type = type;
        actions[actionCount].state = 1;
        actions[actionCount].time = tick;
        actionCount++;
    }

    private static void drawSprite(int spriteID, int layer, int x, int y, int width, int height) {
        // A custom draw handler takes precedence; the built-in drawing by type runs only when it
        // returns false.
        if (!drawCustom(spriteID, sprites[findSpriteIndex(spriteID)].drawHandler, layer, x, y, width, height)) {
            switch (sprites[findSpriteIndex(spriteID)].type) {
                // Type 1 is a bar: a grey track with a white fill whose length comes from
                // getSpriteValue.
                case 1:
                    graphics2.setColor(11184810);
                    graphics2.fillRect(x, y, width, height);
                    graphics2.setColor(16777215);
                    graphics2.fillRect(x, y, getSpriteValue(spriteID, 0), height);
                    return;

                case 2:
                    if (layer == 0) {
                        drawItem(getFlagValue(spriteID, 0), getNodeName(spriteID), x, y, 20);
                    }
                    break;

                // Type 3 is a box that shows a cross when enabled.
                case 3:
                    graphics2.setColor(0);
                    graphics2.fillRect(x, y, width, height);
                    graphics2.setColor(16777215);
                    graphics2.drawRect(x, y, width, height);
                    if (isEnabled(spriteID)) {
                        graphics2.drawLine(x, y, x + width, y + height);
                        graphics2.drawLine(x + width, y, x, y + height);
                    }
                    return;

                default:
                    break;
            }
        }
    }

    private static int getSpriteValue(int spriteID, int part) {
        int value = 0;
        switch (sprites[findSpriteIndex(spriteID)].type) {
            case 1: {
                int query = 0;
                int result;
                switch (query) {
                    case 0: {
                        // Flag 4 selects the vertical axis. The fill is clamped to 0 .. width, or
                        // 0 .. height when vertical.
                        boolean vertical = getFlagValue(spriteID, 4) != 0;
                        result = !vertical
                                ? getValueX(spriteID) < 0 ? 0
                                        : getValueX(spriteID) > sprites[findSpriteIndex(spriteID)].width
                                                ? sprites[findSpriteIndex(spriteID)].width : getValueX(spriteID)
                                : getValueY(spriteID) < 0 ? 0
                                        : getValueY(spriteID) > sprites[findSpriteIndex(spriteID)].height
                                                ? sprites[findSpriteIndex(spriteID)].height : getValueY(spriteID);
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

    private static int createProgressBar(int style, int parent, int minimum, int maximum, int value, int step,
            int color, boolean enabled, int x, int y, int width, int height) {
        int spriteID = createNode(8, parent, x, y, width, height, true);
        sprites[findSpriteIndex(spriteID)].type = 1;
        setFlagValue(spriteID, 0, 1);
        setFlagValue(spriteID, 1, 0);
        setFlagValue(spriteID, 2, 64);
        setFlagValue(spriteID, 3, value);
        setFlagValue(spriteID, 4, 0);
        setFlagValue(spriteID, 5, 8);
        setSpriteValue(spriteID, 21, 2);
        // Width scaled by 256/65: a width of 130 gives 512.
        setSpriteValue(spriteID, 24, (width << 8) / 65);
        addFlags(spriteID, 896);
        setBounds(spriteID, 0, 0, width, 0);
        addFlags(spriteID, 4194304);
        // styleBytes must already be loaded.
        setStyle(spriteID, styleBytes[1]);
        return spriteID;
    }
}
