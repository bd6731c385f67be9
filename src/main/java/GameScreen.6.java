import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static ByteReader reader;
    private static ByteReader chunkReader;
    private static int width;
    private static int stride;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] sharedByteBuffer = new byte[4096];
    private static byte[] tileCanvasBuffer = new byte[6252];
    private static boolean decodePending;
    private static byte[] spareCanvasBuffer = new byte[6252];
    private static int expectedPixelCount;
    private static int outputSize;
    private static int selectedIndex = -1;
    private static int hoverIndex = -1;
    private static int selectionIndent;
    private static int uiClipX;
    private static int pendingTileIndex;
    private static int pendingTileCount;
    private static int channelHeaderLen;
    private static int pendingColorType;
    private static int chunkLength;
    private static boolean redrawPending;
    private static int fileSignature;
    private static int[] scratchValues = new int[4];
    private static byte[] activeFlags;
    private static byte[] savedActiveFlags;
    private static int[] bytesPerRow;
    private static boolean bgInitialized;
    private static boolean bgPending;
    private static boolean bgVisible;
    private static String[] strings = new String[334];
    private static boolean stringsLoaded = false;
    private static boolean[] flagTable = new boolean[304];
    private static boolean exitRequested;
    private static boolean touchActive = false;
    private static boolean loadTransition;
    private static ByteArrayOutputStream recordStore_byteArrayOutputStream;
    private static DataOutputStream recordStore_dataOutputStream;
    private static boolean gameOverPending;
    private static boolean highScorePending;
    private static boolean loadFlash;
    private static int[] keyBuffer = new int[5];
    private static int rootCount;
    private static int mode2;
    private static int[] slotById;
    private static Sprite[] sprites;
    private static int liveNodeCount;
    private static int[] eventArgs;
    private static int nextNodeId;
    private static int[] freeSlots;
    private static int freeNodeCount;
    private static int tweenStep;
    private static int currentMode;
    private static int focusNode;
    private static int lastNode;
    private static int actionCount;
    private static int stepCount;
    private static int moveCount;
    private static int selectedSprite;
    private static int activeLayer;
    private static int brX;
    private static int currentNode;
    private static int[] episodeSlots;
    private static int[] attributeBuffer;

    /** Maps the node's interpolated position to a step level clamped to [min, max]. */
    private static int computeOutputLevel(int id) {
        Sprite n = sprites[findSpriteIndex(id)];
        int min = getFlagValue(id, 1);
        int max = getFlagValue(id, 2);
        int step = n.envelope[24];

        boolean vertical = getFlagValue(id, 4) != 0;
        int offset;
        if (vertical) {
            Sprite r = sprites[findSpriteIndex(id)];
            int pos;
            if (r.envelope == null) {
                pos = 0;
            } else {
                // t = tweenStep * 16, so tweenStep 0..16 weights envelope[3] fully down to
                // envelope[1] fully. For example, tweenStep 8 gives t 128, the midpoint; values
                // above 16 extrapolate.
                long t = ((long) tweenStep << 8) / 16L;
                pos = (int) (r.envelope[1] * t + r.envelope[3] * (256L - t) >> 8);
            }
            // Rounds to the nearest step for non-negative pos. For example, pos 250 with step 100
            // gives (250 + 50) / 100 = 3. envelope[24] must be non-zero, and ensureEnvelope leaves
            // it 0.
            offset = (pos + (step >> 1)) / step;
        } else {
            Sprite r = sprites[findSpriteIndex(id)];
            int pos;
            if (r.envelope == null) {
                pos = 0;
            } else {
                long t = ((long) tweenStep << 8) / 16L;
                pos = (int) (r.envelope[0] * t + r.envelope[2] * (256L - t) >> 8);
            }
            offset = (pos + (step >> 1)) / step;
        }
        int r = offset + min;
        // Levels are flag 1 + rounded offset, kept within flag 1 (min) and flag 2 (max).
        return (r < min) ? min : (r > max) ? max : r;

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
            applyFrameFlags(id, 4194304);
        }
    }

    private static void applyPan(int id, int pos) {
        int offRound = pos - getFlagValue(id, 1);
        boolean vertical = getFlagValue(id, 4) != 0;
        Sprite nodeRound = sprites[findSpriteIndex(id)];
        int spanRound = ((nodeRound.envelope[24]));
        if (vertical) {
            int cx = computeX(id);
            // This is the inverse of computeOutputLevel. For example, level 5 with min 2 and
            // envelope[24] 768 gives 3 * 768 >> 8 = 9 on the slider axis. The other axis keeps its
            // current position.
            setClampedPosition(id, cx, (offRound * spanRound) >> 8);
            return;
        }
        setClampedPosition(id, (offRound * spanRound) >> 8, computeY(id));
    }

    private static int createNode(int valueSlot, int parentId, int optionIndex, int posX, int posY, int size, int flags) {
        int id = createSprite(10, parentId, posX, posY, size, 17, true);
        Sprite n = sprites[findSpriteIndex(id)];
        n.kind = 3;
        setFlagValue(id, 0, optionIndex);
        // A negative optionIndex means the node is not backed by a stored option and starts
        // disabled.
        boolean initiallyShown = optionIndex >= 0 && activeFlags[optionIndex] != 0;
        setFlagValue(id, 1, initiallyShown ? 1 : 0);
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
        applyFrameFlags(id, 4194304);
        int option = getFlagValue(id, 0);
        if (option >= 0) {
            activeFlags[option] = (byte) v;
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
        applyFrameFlags(id, 131072);
        
        Sprite nodeR = sprites[findSpriteIndex(id)];
        
        // Recursively delete children first (depth-first)
        for (int i = 0; i < nodeR.childCount; i++) {
            // Children are removed with parentRemoved true so they do not splice themselves out of
            // this children array while the loop is walking it; the splice would shift later
            // children down and the loop would skip them.
            removeNode(nodeR.children[i], true);
        }
        
        // If deleting the selected node, select the nearest ancestor flagged 0x80 (or the root)
        if (selectedSprite == id) {
            // Walks up to the nearest ancestor flagged 0x80, stopping at the root (id 0). Removing
            // the root itself leaves the selection at 0.
            int fallback = selectedSprite;
            if (fallback != 0) {
                while ((fallback = sprites[findSpriteIndex(fallback)].parent) != 0
                        && (sprites[findSpriteIndex(fallback)].flags & 0x80) == 0) {
                }
            }
            setSelectedSprite(fallback);
        }
        
        // Detach from parent's child array
        Sprite parentNode = sprites[findSpriteIndex(nodeR.parent)];
        if (nodeR.parent != -1 && !parentRemoved) {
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
        freeSlots[freeNodeCount] = findSpriteIndex(id);
        freeNodeCount++;
        setSlotValue(id, -1);
        
        // clearNode runs last because it nulls the children array used by the loop above.
        clearNode(nodeR);
        liveNodeCount--;
    }

    private static boolean isNodeValid(int key) {
        return findSpriteIndex(key) != -1;
    }

    private static int getChildSlot(Sprite z, int ind) {
        return findSpriteIndex(z.children[ind]);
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
            Sprite which = sprites[findSpriteIndex(id)];
            if (which.parent == -1) break;
            Sprite parent = sprites[findSpriteIndex(which.parent)];
            int pos = -1;
            for (int i = 0; i < parent.childCount; i++) {
                if (parent.children[i] == which.id) {
                    pos = i;
                    break;
                }
            }
            int dst = -1;
            for (int i = pos; i >= 0; i--) {
                if (i == 0 || sprites[findSpriteIndex(parent.children[i - 1])].level > which.level) {
                    dst = i;
                    break;
                }
            }
            for (int i = pos; i > dst; i--) parent.children[i] = parent.children[i - 1];
            parent.children[dst] = which.id;

            if (which.parent == -1) break;
            id = which.parent;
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
        Sprite z = (sprites[findSpriteIndex(id)]);
        setNodeState(id, state);
        for (int i = 0; i < z.childCount; i++) {
            setStateRecursive(z.children[i], state);
        }
    }

    private static void resetNode(int id) {
        if (findSpriteIndex(id) != -1) {
            Sprite n = (sprites[findSpriteIndex(id)]);
            n.anchorX = n.anchorY = -2;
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
        Sprite n = sprites[freeSlots[freeNodeCount - 1]];
        freeNodeCount--;
        n.free = false;

        n.id = isRoot ? (0) : (nextNodeId++);

        // After the decrement, freeSlots[freeNodeCount] still holds the slot just popped, so this
        // maps the new id to its own slot.
        setSlotValue(n.id, freeSlots[freeNodeCount]);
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
        n.height = n.width = n.y = n.x = n.anchorX = 0;
        // A freshly allocated node always starts with these flag and mask bits.
        n.flags = 831;
        n.mask = 12520575;
        n.anchorY = -1;
        n.envelope = null;
        n.extra = 0;
        n.children = null;
        n.childCount = 0;
        n.slots = new int[24];
        liveNodeCount++;

        // The state is forced to -1 first. clearNode leaves the old state on a freed slot, and a
        // leftover 4 or 0 would make setNodeState skip the transition.
        n.state = -1;
        setNodeState(n.id, 0);

        if (parent != -1) {
            Sprite par = sprites[findSpriteIndex(parent)];
            Sprite chi = sprites[findSpriteIndex(n.id)];

            chi.parent = par.id;
            if (par.children == null || par.childCount >= par.children.length)
                par.children = growIntArray(par.children);
            par.children[par.childCount] = chi.id;
            par.childCount++;
        }
        // The creation event fires after the node is linked into its parent.
        applyFrameFlags(n.id, 1024);

        return n;
    }

    private static int findNearestNode(int parentId, int px, int py, int anchorFlags) {
        Sprite parent = sprites[findSpriteIndex(parentId)];
        int pX = parent.envelope[0] >> 8;
        int pY = parent.envelope[1] >> 8;
        // Distances are squared in long to avoid int overflow. Ties keep the earlier child, and -1
        // means the parent has no children. The parent must already have an envelope.
        long min = 2147483647L;
        int nearI = -1;
        for (int i = 0; i < parent.childCount; i++) {
            Sprite n = sprites[findSpriteIndex(parent.children[i])];

            int neX = n.x + resolveX(n.id, pX);
            int neY = n.y + resolveY(n.id, pY);
            // Bits 1 and 8 both add to X, so both set gives 1.5 widths. Bits 2 and 0x20 do the
            // same for Y.
            if ((anchorFlags & 1) != 0) neX += n.width >> 1;
            if ((anchorFlags & 8) != 0) neX += n.width;
            if ((anchorFlags & 2) != 0) neY += n.height >> 1;
            if ((anchorFlags & 0x20) != 0) neY += n.height;

            long dx = neX - px;
            long dy = neY - py;
            long sqrDst = dx * dx + dy * dy;
            if (sqrDst < min) {
                min = sqrDst;
                nearI = n.id;
            }

        }
        return nearI;
    }

    private static void setNodeState(int id, int state) {

        if (id == -1) return;
        Sprite n = sprites[findSpriteIndex(id)];
        // State 4 is terminal: once a node is in it, later state changes are ignored. This makes
        // resetNode irreversible.
        if (n.state == 4)
            return;
        if (n.state == state) return;
        int old = n.state;
        if (state == 4)
            applyFrameFlags(id, 2048);

        if (state == 5) {
            applyFrameFlags(id, 524288);
        } else if (n.state == 5) {
            applyFrameFlags(id, 262144);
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
                    applyFrameFlags(id, 32);
            } else if (n.state == 0) {
                if (state == 1) {
                    applyFrameFlags(id, 4);
                } else if (state == 2) {
                    applyFrameFlags(id, 16);
                }
            } else if (n.state == 1) {
                if (state == 0) {
                    applyFrameFlags(id, 8);
                } else if (state == 2) {
                    applyFrameFlags(id, 16);
                }
            }
        }
        // Entering state 2 brings the node forward among its siblings.
        if (state == 2)
            reorderChildren(n.id);
        n.state = state;
        // The state is stored before the root event, which passes old and new state in
        // eventArgs[0..1].
        if (isRootSprite(id)) {
            eventArgs[0] = old;
            eventArgs[1] = state;
            applyFrameFlags(id, 1048576);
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

    private static int resolveValue(int id, int value, int[] g) {
        if (id == -1) return -1;
        int r = Integer.MIN_VALUE;
        Sprite n = (sprites[findSpriteIndex(id)]);
        // Only a kind-1 node queried with value 2 can return non-sentinel. It returns its id when
        // the drag vector g runs mainly along its axis; equal components give MIN_VALUE.
        switch (n.kind) {
            case 1: {
                boolean vertical = getFlagValue(id, 4) != 0;
                if (value == 2) {
                    int dx = g[0];
                    int dy = g[1];
                    int absX = dx < 0 ? -dx : dx;
                    int absY = dy < 0 ? -dy : dy;
                    r = vertical ?
                            (absX < absY ? id : Integer.MIN_VALUE) :
                            (absX > absY ? id : Integer.MIN_VALUE);
                } else {
                    r = Integer.MIN_VALUE;
                }
                break;
            }

            case 2:
                r = Integer.MIN_VALUE;
                break;

            case 3:
                r = Integer.MIN_VALUE;
                break;

            default:
                break;
        }
        if (r == Integer.MIN_VALUE) {
            r = Integer.MIN_VALUE;
        }
        return r;
    }

    private static int resolveX(int id, int x) {
        // resolveValue is never asked for value 2 here, so the parent offset x passes through
        // unchanged.
        int g = resolveValue(id, 0, null);
        x = g != Integer.MIN_VALUE ? g : x;
        return x;
    }

    private static int resolveY(int id, int y) {
        if (-1 == findSpriteIndex(id)) return -1;
        int g = resolveValue(id, 1, null);
        y = g != Integer.MIN_VALUE ? g : y;
        return y;
    }

    private static int computeX(int id) {
        Sprite n = sprites[findSpriteIndex(id)];
        if (n.envelope == null) return 0;
        long t = ((long) tweenStep << 8) / 16L;
        // The envelope holds 8.8 fixed point, and >> 16 drops both the weight and the fraction.
        // For example, envelope[0] 2560 (10.0), envelope[2] 0 and tweenStep 8 give 2560 * 128 >>
        // 16 = 5.
        return (int) (n.envelope[0] * t + n.envelope[2] * (256L - t) >> 16);
    }

    private static int computeY(int id) {
        Sprite n = sprites[findSpriteIndex(id)];
        if (n.envelope == null) return 0;
        long o = ((long) tweenStep << 8) / 16L;
        return (int) (n.envelope[1] * o + n.envelope[3] * (256L - o) >> 16);
    }

    /**
     * Adds each node's x plus its parent's interpolated offset, from the node up to the root.
     */
    private static int absoluteX(int id, int w) {
        while (id != -1) {
            Sprite n = sprites[findSpriteIndex(id)];
            int base = 0;
            if (n.parent != -1) {
                base = resolveX(n.id, computeX(n.parent));
            }
            w += n.x + base;
            id = n.parent;
        }
        return w;
    }

    private static int absoluteY(int id, int h) {
        while (id != -1) {
            Sprite n = sprites[findSpriteIndex(id)];
            int o = 0;
            if (n.parent != -1) {
                o = resolveY(n.id, computeY(n.parent));
            }
            h += n.y + o;
            id = n.parent;
        }
        return h;
    }

    private static int localX(int id, int w) {
        while (true) {
            Sprite n = sprites[findSpriteIndex(id)];
            // Subtracts the current envelope offset, not the interpolated one, for the node and
            // every ancestor.
            if (n.envelope != null) w -= n.envelope[0] >> 8;
            w -= n.x;
            if (n.parent == -1) break;
            id = n.parent;
        }
        return w;
    }

    private static int localY(int id, int h) {
        while (true) {
            Sprite n = sprites[findSpriteIndex(id)];
            if (n.envelope != null) h -= n.envelope[1] >> 8;
            h -= n.y;
            if (n.parent == -1) break;
            id = n.parent;
        }
        return h;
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
        currentNode = id;
        // The current node also becomes selected, unless the existing selection is flagged 0x80.
        if (mode2 == 1 && currentNode != -1 && (selectedSprite == -1 || (sprites[findSpriteIndex(selectedSprite)].flags & 0x80) == 0))
            setSelectedSprite(currentNode);
    }

    private static void initTree() {
        int i;
        for (i = 0; i < 250; i++) clearNode(sprites[i]);
        freeNodeCount = 0;
        // Slots are pushed from 249 down to 0, so slot 0 is on top and the root allocated below
        // always lands in slot 0.
        for (i = 249; i >= 0; i--) {
            freeSlots[freeNodeCount] = i;
            freeNodeCount++;
        }

        rootCount = 0;
        liveNodeCount = 0;
        for (i = 0; i < 250; i++) slotById[i] = -1;

        tweenStep = 0;

        Sprite n = allocateNode(0, (-1));
        n.id = 0;

        n.y = n.x = 0;
        n.width = 240;
        n.height = 298;
        setFlagBits(0, 1024, true);
        setNodeName(0, "ROOT");
        mode2 = 1;
        setCurrentNode(-1);

        mode2 = 0;
        currentMode = 1;
        focusNode = -1;
        moveCount = 0;
        stepCount = 0;
        lastNode = -1;
        actionCount = -1;
        selectedSprite = -1;
        setSelectedSprite(0);
        setMode2(1);

        brX = 0;
        currentNode = -1;
        activeLayer = 0;
    }

    private static void setNodeName(int id, String s) {
        (sprites[findSpriteIndex(id)]).name = "" + s;
    }

    private static String getNodeName(int id) {
        return (sprites[findSpriteIndex(id)]).name;
    }

    private static void setFlagValue(int id, int index, int v) {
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
        (sprites[findSpriteIndex(id)].flagValues[index]) = v;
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
}
