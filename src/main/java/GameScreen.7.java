import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 遊戲畫面
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private static ByteReader reader;
    private static ByteReader auxReader;
    private static int[] colorTable;
    private static int colorMode;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] tileBuffer = new byte[6252];
    private static int readPos;
    private static int readLength;
    private static byte[] pixelBuffer = new byte[6252];
    private static int fontHeight;
    private static int activeNodeId = -1;
    private static int lastNodeId = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int previousTime;
    private static int currentTime;
    private static int inputX;
    private static int inputY;
    private static int inputState;
    private static int inputKey;
    private static byte[] flagBytes;
    private static byte[] stateBytes;
    private static boolean isDirty;
    private static String[] strings = new String[334];
    private static boolean initialized = false;
    private static int[] cooldowns = new int[20];
    private static ByteArrayOutputStream outputBuffer;
    private static boolean timerActive;
    private static boolean needsRepaint = false;
    private static int[] keyBuffer = new int[5];
    private static Sprite[] nodePool;
    private static int[] slotTable;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    private static int[] idTable;
    private static int[] eventQueue;

    private static int getNodeValue(int id, int index) {
        if (nodePool[findSpriteIndex(id)].values != null && nodePool[findSpriteIndex(id)].valueCount > index) {
            return nodePool[findSpriteIndex(id)].values[index];
        }
        return 0;
    }

    private static void drawNode(Sprite node) {
        if ((node.flags & 1) != 0) {
            int savedClipX = clipX;
            int savedClipY = clipY;
            int savedClipWidth = clipWidth;
            int savedClipHeight = clipHeight;
            int screenX = getAbsoluteX(node.id, 0);
            int screenY = getAbsoluteY(node.id, 0);
            // background pass
            if ((node.flags & 0x40) != 0) {
                if (node.kind != 0) {
                    drawStyledFrame(node.id, 0, screenX, screenY, node.width, node.height);
                } else {
                    drawFrame(node.id, node.values, 0, screenX, screenY, node.width, node.height);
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
            setClip(left, top, right - left, bottom - top);
            for (int i = node.childCount - 1; i >= 0; i--) {
                drawNode(nodePool[childSlot(node, i)]);
            }
            setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            // foreground pass
            if ((node.flags & 0x40) != 0) {
                if (node.kind != 0) {
                    drawStyledFrame(node.id, 1, screenX, screenY, node.width, node.height);
                    return;
                }
                drawFrame(node.id, node.values, 1, screenX, screenY, node.width, node.height);
            }
        }
    }

    /**
     * Shifts the node's stored x and y directly, without checking them against the motion limits.
     */
    private static void moveBy(int id, int dx, int dy) {
        Sprite node = nodePool[findSpriteIndex(id)];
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
            if (!(node = nodePool[i]).free && node.spawnTime != -1
                    && (currentTime - node.spawnTime >= node.lifetime || node.spawnTime == -2)) {
                releaseNode(node.id, false);
                return;
            }
        }
    }

    private static void updateMotionState(Sprite node) {
        int index = 0;
        // The index wraps with a modulo, so after the last child childId returns to children[0]
        // and the loop ends. Each child is visited exactly once, and before its parent.
        int childId = nodePool[findSpriteIndex(node.id)].childCount > 0 ? nodePool[findSpriteIndex(node.id)].children[0] : -1;
        while (index < nodePool[findSpriteIndex(node.id)].childCount) {
            updateMotionState(nodePool[findSpriteIndex(childId)]);
            int[] children = nodePool[findSpriteIndex(node.id)].children;
            index++;
            childId = children[index % nodePool[findSpriteIndex(node.id)].childCount];
        }
        if (node.motion != null && node.id >= 0) {
            // Speeds are in 1/256 pixel units, so 128 means at least half a pixel per step. State
            // 3 counts as moving whatever the speed.
            boolean movingX = (getSpeedX(node.id) < 0 ? -getSpeedX(node.id) : getSpeedX(node.id)) >= 128 || getState(node.id) == 3;
            boolean movingY = (getSpeedY(node.id) < 0 ? -getSpeedY(node.id) : getSpeedY(node.id)) >= 128 || getState(node.id) == 3;
            boolean moving = movingX || movingY;
            boolean wasMoving = (node.stateBits & 1) != 0;
            // notify when the node has just come to rest
            if (!moving && wasMoving) {
                postEvent(node.id, 8388608);
            }
            // Bit 0 of stateBits holds this step's result, so the rest event fires only once, on
            // the moving-to-still transition.
            node.stateBits &= ~1;
            if (moving) {
                node.stateBits |= 1;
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
            switch (nodePool[findSpriteIndex(id)].kind) {
                case 1:
                    updateLabel(id);
                    break;
                case 3: {
                    int flagIndex;
                    // A kind 3 node's checked state is copied from flagBytes, and only when the
                    // node has a flag index.
                    if ((flagIndex = findFlagIndex(id, 0)) != -1) {
                        setChecked(id, flagBytes[flagIndex] != 0);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        for (int i = 0; i < node.childCount; i++) {
            int slot;
            if ((slot = childSlot(node, i)) >= 0) {
                refreshNode(nodePool[slot]);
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
        Sprite node = nodePool[findSpriteIndex(id)];
        for (int i = 0; i < node.childCount; i++) {
            Sprite child = nodePool[findSpriteIndex(node.children[i])];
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

    private static int createBox(int style, int heroIdx, int x, int y, int width, int height, boolean framed) {
        Sprite node;
        (node = allocateNode(style, heroIdx)).x = x;
        node.y = y;
        node.width = width;
        node.height = height;
        // Bit 0x40 makes drawNode draw the frame around the children.
        node.flags |= 0x40;
        return node.id;
    }

    private static void highlightWithAncestors(int id) {
        setState(id, 1);
        // Ancestors are promoted only from state 0, so any other state they are in is kept.
        for (int parent = nodePool[findSpriteIndex(id)].parentId; parent != -1; parent = nodePool[findSpriteIndex(parent)].parentId) {
            if (getState(parent) == 0) {
                setState(parent, 1);
            }
        }
    }

    private static void resetWithAncestors(int id) {
        if (!isInactive(id)) {
            setState(id, 0);
        }
        for (int parent = nodePool[findSpriteIndex(id)].parentId; parent != -1; parent = nodePool[findSpriteIndex(parent)].parentId) {
            if (!isInactive(parent)) {
                setState(parent, 0);
            }
        }
    }

    private static int createLabel(int style, int heroIdx, String text, int x, int y, int width, int height) {
        int id;
        setNodeName(id = createBox(style, heroIdx, x, y, width, 29, true), text);
        addFlag(id, 128);
        addFlag(id, 2048);
        addFlag(id, 4096);
        return id;
    }

    /**
     * States 4 and 5 are inactive. resetWithAncestors leaves them alone, and hitTest stops at
     * them.
     */
    private static boolean isInactive(int id) {
        int state;
        if ((state = getState(id)) != 5 && state != 4) {
            return false;
        }
        return true;
    }

    private static int hitTest(Sprite node, int x, int y) {
        int left = getAbsoluteX(node.id, 0);
        int top = getAbsoluteY(node.id, 0);
        int width = node.width;
        int height = node.height;
        // enlarged touch area
        if ((node.flags & 0x1000) != 0 && node.hitStyle == 2) {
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
                if ((slot = childSlot(node, i)) >= 0 && (hit = hitTest(nodePool[slot], x, y)) != -1) {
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
        ensureMotion(node = nodePool[findSpriteIndex(id)]);
        node.motion[8] = maxX;
        node.motion[10] = maxY;
        node.motion[9] = minX;
        node.motion[11] = minY;
    }

    private static boolean isValidId(int id) {
        if (findSpriteIndex(id) != -1) {
            if (nodePool[findSpriteIndex(id)].id == id) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void setFromPoint(int id, int x, int y) {
        Sprite node = nodePool[findSpriteIndex(id)];
        // -1 leaves an axis unchanged. If that axis is not enabled (0x10 for x, 0x20 for y), the
        // start point copies the end point, so there is no travel on that axis.
        if (x != -1) {
            if ((node.flags & 0x10) != 0) {
                // Points are stored in 8.8 fixed point: pixel 5 becomes 1280.
                node.motion[4] = resolveX(id, x) << 8;
            } else {
                node.motion[4] = node.motion[6];
            }
        }
        if (y != -1) {
            if ((node.flags & 0x20) != 0) {
                node.motion[5] = resolveY(id, y) << 8;
                return;
            }
            node.motion[5] = node.motion[7];
        }
    }

    private static void setToPoint(int id, int x, int y) {
        Sprite node = nodePool[findSpriteIndex(id)];
        if (x != -1) {
            if ((node.flags & 0x10) != 0) {
                node.motion[6] = resolveX(id, x) << 8;
            } else {
                // When the axis is not enabled, the end point copies the start point, matching
                // setFromPoint.
                node.motion[6] = node.motion[4];
            }
        }
        if (y != -1) {
            if ((node.flags & 0x20) != 0) {
                node.motion[7] = resolveY(id, y) << 8;
                return;
            }
            node.motion[7] = node.motion[5];
        }
    }

    private static int findNodeAt(int x, int y) {
        // Hit testing starts at the root, which is in pool slot 0.
        return hitTest(nodePool[0], x, y);
    }

    private static void setMotionValue(int id, int index, int value) {
        // bit 0x8000 marks a value given in whole pixels
        if ((index & 0x8000) != 0) {
            index &= ~0x8000;
            value <<= 8;
        }
        ensureMotion(nodePool[findSpriteIndex(id)]);
        nodePool[findSpriteIndex(id)].motion[index] = value;
    }

    private static int overshootY(Sprite node, int position) {
        int correction = 0;
        if (node.motion != null) {
            int min = node.motion[11];
            int max = node.motion[10];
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
        if (node.motion != null) {
            int min = node.motion[9];
            int max = node.motion[8];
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
        Sprite node = nodePool[findSpriteIndex(id)];
        // Integer.MIN_VALUE leaves an axis untouched. The value is clamped in pixels before the
        // shift to fixed point.
        if (x != Integer.MIN_VALUE) {
            if (x < node.motion[9]) {
                x = node.motion[9];
            }
            if (x > node.motion[8]) {
                x = node.motion[8];
            }
            // Current and previous positions are set together so the jump carries no velocity. The
            // pending target is cleared with Integer.MIN_VALUE.
            node.motion[2] = node.motion[0] = x << 8;
            node.motion[28] = Integer.MIN_VALUE;
        }
        if (y != Integer.MIN_VALUE) {
            if (y < node.motion[11]) {
                y = node.motion[11];
            }
            if (y > node.motion[10]) {
                y = node.motion[10];
            }
            node.motion[3] = node.motion[1] = y << 8;
            node.motion[29] = Integer.MIN_VALUE;
        }
    }

    private static void setTarget(int id, int x, int y) {
        Sprite node = nodePool[findSpriteIndex(id)];
        if (x != Integer.MIN_VALUE) {
            if (x < node.motion[9]) {
                x = node.motion[9];
            }
            if (x > node.motion[8]) {
                x = node.motion[8];
            }
            // Only the target is set, and the position is left unchanged.
            node.motion[28] = x << 8;
        }
        if (y != Integer.MIN_VALUE) {
            if (y < node.motion[11]) {
                y = node.motion[11];
            }
            if (y > node.motion[10]) {
                y = node.motion[10];
            }
            node.motion[29] = y << 8;
        }
    }

    /**
     * Absolute x is the sum of x over the node and all its ancestors. Example: a node x 5 under a
     * parent x 20 gives 25 + x.
     */
    private static int sumX(int id, int x) {
        int parent;
        for (; id != -1; id = parent) {
            Sprite node = nodePool[findSpriteIndex(id)];
            parent = nodePool[findSpriteIndex(id)].parentId;
            x += node.x;
        }
        return x;
    }

    private static int sumY(int id, int y) {
        int parent;
        for (; id != -1; id = parent) {
            Sprite node = nodePool[findSpriteIndex(id)];
            int scroll = 0;
            if (node.motion != null) {
                // Each node's motion[1] is added as a whole-pixel offset, including the node's
                // own.
                scroll = node.motion[1] >> 8;
            }
            parent = nodePool[findSpriteIndex(id)].parentId;
            y = y + scroll + node.y;
        }
        return y;
    }
}
