import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static ByteReader reader;
    private static ByteReader currentReader;
    private static int pendingCount;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static boolean dataLoaded = false;
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] bufferB = new byte[6252];
    private static int currentIndex;
    private static int copyLength;
    private static int selectedIndex = -1;
    private static int clipWidth;
    private static int clipHeight;
    private static int clipX2;
    private static int clock;
    private static int accumulatedTime;
    private static int frameDelta;
    private static boolean dirty2;
    private static int timer;
    private static int cursorY2;
    private static int animTick2;
    private static int[] channelIndexes = new int[4];
    private static byte[] flags4;
    private static byte[] activeFlags;
    private static short[] commandTable;
    private static int touchX;
    private static int touchY;
    private static boolean[] booleanTable = new boolean[304];
    private static int animationTick = 0;
    private static boolean flagM;
    private static boolean canExit;
    private static boolean accumulating;
    private static boolean dragOffset;
    public static boolean debugMode;
    private static boolean needsRedraw;
    private static boolean isActive = false;
    private static int currentState;
    private static int[] keyBuffer = new int[5];
    private static int mode2;
    private static boolean canUpdate;
    private static Sprite[] sprites;
    private static int[] cardIds;
    private static int currentMode;
    private static int focusNode;
    private static int lastNode;
    private static int actionCount;
    private static int activeSprite;
    private static Action[] actions;
    private static int actionCount2;
    private static int actorBase;
    private static int[] episodeSlotB;
    private static int[] attributeBuffer;
    private static int pendingAction;
    private static boolean fadeIn;
    private static boolean canScrollForward;
    private static boolean lastResult;
    private static boolean downBlocked;
    private static int animPhase;
    private static boolean isReady;
    private static boolean keyDownHeld;
    private static int pendingArg;
    private static int mode3;
    private static boolean fireHeld;

    // One motion step for the sprite in 24.8 fixed point, then for its children.
    private static void updateFrame(Sprite sprite) {
        int[] attrs = sprite.attrs;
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
            // Anchors are stored in whole pixels and are shifted into 24.8 here. updateSprite
            // refreshes them on events 128 and 4096.
            int anchorX = attrs[30] << 8;
            int anchorY = attrs[31] << 8;
            int allowInputY = (sprite.flags & 0x200) != 0 ? 1 : 0;
            int allowInputX = (sprite.flags & 0x100) != 0 ? 1 : 0;
            int startX = x;
            int startY = y;
            int pullX = targetX - baseX;
            int pullY = targetY - baseY;
            int inputX = readInputX(sprite, x);
            int inputY = readInputY(sprite, y);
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
                    int targetCell = findObjectAt(sprite.id, leadX + probeX >> 8, leadY + probeY >> 8, alignFlags);
                    int currentCell = findObjectAt(sprite.id, (leadX >> 8) + snapCellX, (leadY >> 8) + snapCellY, alignFlags);
                    // Snapping engages only when the predicted rest cell and the current cell hit
                    // the same object. A miss on either (-1) leaves the deltas at zero.
                    if (targetCell != -1 && currentCell != -1 && targetCell == currentCell) {
                        Sprite cell = sprites[findSpriteIndex(targetCell)];
                        // A change of snapped cell writes the cell into cardIds[0] and sends event
                        // 65536 once per change, not once per frame.
                        if (snapIndex != currentCell) {
                            setFlags(0, targetCell);
                            attrs[27] = targetCell;
                            updateSprite(sprite.id, 65536);
                            snapIndex = currentCell;
                        }
                        if (sprite.state == 0 || sprite.state == 1) {
                            int cellLeft = cell.x + (x >> 8);
                            int cellTop = cell.y + (y >> 8);
                            // Align bits: 1 centres horizontally, 8 aligns the right edge, 2
                            // centres vertically and 0x20 aligns the bottom edge.
                            if ((alignFlags & 1) != 0) {
                                cellLeft += cell.w >> 1;
                            }
                            if ((alignFlags & 8) != 0) {
                                cellLeft += cell.w;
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
                        int snapped = snapToStep(-leadX + x, step);
                        int snappedNow = snapToStep(-leadX + x, step);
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
                            setFlags(0, (snapped + step / 2) / step);
                            updateSprite(sprite.id, 65536);
                            snapIndex = snapped + 128 >> 8;
                        }
                        if (snapped == snappedNow && (sprite.state == 0 || sprite.state == 1)) {
                            snapDeltaX = snapped - x;
                        }
                    }
                    if (snapMode == 3) {
                        int snapped = snapToStep(-leadY + y + (int) brakeY, step);
                        int snappedNow = snapToStep(-leadY + y, step);
                        if (snapped < minY) {
                            snapped = minY << 8;
                        }
                        if (snappedNow < minY) {
                            snappedNow = minY << 8;
                        }
                        if (snapped > maxY) {
                            snapped = maxY << 8;
                        }
                        if (snappedNow > maxY) {
                            snappedNow = maxY << 8;
                        }
                        if (snapIndex != snapped >> 8) {
                            setFlags(0, snapped / step);
                            updateSprite(sprite.id, 65536);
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
            int oldX = startX;
            int oldY = startY;
            // The start position becomes the previous one, so the next frame's implicit velocity
            // equals the step just taken.
            attrs[2] = oldX;
            attrs[3] = oldY;
            attrs[6] = targetX;
            attrs[7] = targetY;
            attrs[0] = newX;
            attrs[1] = newY;
            attrs[27] = snapIndex;
        }

        // Iterate through children
        for (int i = 0; i < sprite.childCount; i++) {
            int childId = sprite.childIds[i];
            // Children are moved after their parent, even when the parent itself has no attrs.
            // Recursion depth equals the tree depth.
            Sprite child = sprites[findSpriteIndex(childId)];
            updateFrame(child);
        }
    }

    private static int getVelocityX(int id) {
        return sprites[findSpriteIndex(id)].attrs[34];
    }

    private static int getVelocityY(int id) {
        return sprites[findSpriteIndex(id)].attrs[35];
    }

    private static void switchMode(int mode) {
        if (mode != mode2) {
            int previous = mode2;
            mode2 = mode;
            // Leaving touch mode (2) releases the focused node if it still exists.
            if (previous == 2 && focusNode != -1 && exists(focusNode)) {
                releaseFocus(focusNode);
            }
            // mode2 is assigned before these calls, so the callees already see the new mode.
            // Entering mode 1 activates actorBase, or sprite 0 when there is none.
            if (mode == 1) {
                if (actorBase != -1) {
                    setActiveSprite(actorBase);
                } else {
                    setActiveSprite(0);
                }
            }
            // Leaving mode 1 clears the active sprite with -1.
            if (previous == 1) {
                setActiveSprite(-1);
            }
        }
    }

    private static void processMode() {
        if (mode2 == 2) {
            switch (currentMode) {
                case 3:
                    if (lastNode != -1) {
                        moveTo(lastNode, touchX, -1);
                    }
                    if (actionCount != -1) {
                        moveTo(actionCount, -1, touchY);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Falls back to sprite 0 when the active sprite no longer exists.
        if (mode2 == 1 && !exists(activeSprite)) {
            activeSprite = 0;
        }
    }

    // Walks up the parent chain to the first sprite that listens for all bits of the mask.
    private static int findHandler(int id, int mask) {
        Sprite node;
        for (; id != -1; id = node.parentId) {
            // Every bit of mask must be present in eventMask, not just one. Returns -1 when no
            // ancestor up to the root qualifies.
            if (((node = sprites[findSpriteIndex(id)]).eventMask & mask) == mask) {
                return node.id;
            }
        }
        return -1;
    }

    private static int findHandlerAt(int mask, int x, int y) {
        int hitId;
        // A miss (-1) from objectAt yields -1 without any lookup.
        return findHandler(hitId = objectAt(x, y), mask);
    }

    private static void setFlags(int index, int value) {
        cardIds[index] = value;
    }

    // Delivers an event to the sprite, or passes it to the parent if the sprite does not listen for it.
    private static void updateSprite(int id, int event) {
        if (!canUpdate) {
            return;
        }
        if (id == -1) {
            return;
        }
        Sprite sprite = sprites[findSpriteIndex(id)];
        // A sprite that listens for none of the event's bits passes it to its parent. The chain
        // ends at -1, and nothing is delivered at all while canUpdate is false.
        if ((event & sprite.eventMask) == 0) {
            updateSprite(sprite.parentId, event);
            return;
        }
        int bits = event;
        // Records the clock for each of the low 24 event bits that is set.
        for (int bit = 0; bit < 24; bit++) {
            if ((bits & 1) == 1) {
                sprite.eventTimes[bit] = clock;
            }
            bits >>= 1;
        }
        if (event == 128) {
            sprite.attrs[30] = getAnchorX(id);
        }
        if (event == 4096) {
            sprite.attrs[31] = getAnchorY(id);
        }
        if ((event == 4 || event == 16) && (sprite.flags & 0x800) != 0) {
            refreshHighlight(sprite.id);
        }
        int eventBits = event;
        int ownerId = id;
        if (eventBits == 131072) {
            // Drop every queued action owned by this sprite
            for (int index = 0; index < actionCount2; index++) {
                if (actions[index].ownerId == ownerId) {
                    int removed = index;
                    actionCount2--;
                    for (int j = removed; j < actionCount2; j++) {
                        int next = j + 1;
                        int slot = j;
                        actions[slot].type = actions[next].type;
                        actions[slot].ownerId = actions[next].ownerId;
                        actions[slot].param = actions[next].param;
                        actions[slot].value = actions[next].value;
                    }
                    index--;
                }
            }
        }
        if (sprite.widgetType != 0) {
            int widgetEvent = event;
            int widgetId = id;
            Sprite widget;
            switch ((widget = sprites[findSpriteIndex(widgetId)]).widgetType) {
                case 1:
                    {
                        int sliderEvent = widgetEvent;
                        int sliderId = widgetId;
                        int subtype = getSubtype(widgetId);
                        if (sliderEvent == 4194304) {
                            int slot = getParam(sliderId, 0);
                            int owner = sliderId;
                            byte slotValue = (byte) getParam(sliderId, 3);
                            // Event 4194304 stores parameter 3 as a byte into flags4 at slot
                            // parameter 0. A negative slot disables this.
                            if (slot >= 0) {
                                flags4[slot] = slotValue;
                            }
                        }
                        // Event 65536 refreshes the value unless the subtype is 3. Events 256 and
                        // 8192 always refresh it.
                        if (sliderEvent == 65536 ? subtype != 3 : sliderEvent == 256 || sliderEvent == 8192) {
                            updateValue(sliderId);
                        }
                        if (sliderEvent == 2097152) {
                            int deltaX = cardIds[0];
                            int deltaY = cardIds[1];
                            int vertical = getParam(sliderId, 4) != 0 ? 1 : 0;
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
                            int stepSize = getParam(sliderId, 5);
                            if (increase != 0) {
                                setValue(sliderId, getValue(sliderId) + stepSize);
                            }
                            if (decrease != 0) {
                                setValue(sliderId, getValue(sliderId) - stepSize);
                            }
                        }
                        if (sliderEvent == 64) {
                            int minValue = getParam(sliderId, 1);
                            int maxValue = getParam(sliderId, 2);
                            int width = getWidth(sliderId);
                            int height = getHeight(sliderId);
                            int range = maxValue - minValue + 1;
                            int vertical = getParam(sliderId, 4) != 0 ? 1 : 0;
                            if (mode2 == 2) {
                                int left = getScreenX(sliderId, 0);
                                int top = getScreenY(sliderId, 0);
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
                                setValue(sliderId, newValue);
                            }
                        }
                        break;
                    }
                case 3:
                    {
                        int toggleEvent = widgetEvent;
                        int toggleId = widgetId;
                        if (toggleEvent == 64) {
                            setChecked(toggleId, !isChecked(toggleId));
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        int[] command = sprite.command;
        int commandEvent = event;
        int[] args = command;
        // Commands run only when no transition flag is set, no action is pending, and canExit and
        // accumulating are not both true.
        if (!isReady && !keyDownHeld && !lastResult && !downBlocked && !fadeIn && !canScrollForward && pendingAction == -1 && (!canExit || !accumulating && canExit)) {
            int commandType = args[0];
            // Only event 64 triggers commands.
            if (commandEvent == 64) {
                switch (commandType) {
                    case 3:
                        onBackCommand();
                        return;
                    case 4:
                        if (fireHeld && downBlocked) {
                            break;
                        }
                        // With fire held, the command takes the mode 7 path. Otherwise it takes
                        // mode 4 and sets keyDownHeld.
                        if (fireHeld) {
                            mode3 = 7;
                            pendingArg = -1;
                            lastResult = false;
                            downBlocked = true;
                        } else {
                            isReady = false;
                            keyDownHeld = true;
                            mode3 = 4;
                        }
                        pendingArg = -1;
                        return;
                    case 6:
                        if (currentState == 5) {
                            openScreen(10, 1);
                            return;
                        }
                        mode3 = 6;
                        pendingArg = -1;
                        lastResult = false;
                        downBlocked = true;
                        switch (currentState) {
                            case 8:
                            case 13:
                            case 14:
                                isReady = false;
                                keyDownHeld = true;
                                fadeIn = false;
                                canScrollForward = true;
                                break;
                            default:
                                break;
                        }
                        return;
                    case 7:
                        pendingArg = -1;
                        lastResult = false;
                        mode3 = 7;
                        downBlocked = true;
                        // In state 13, the mode 7 path resets the dialog and continues as mode 6.
                        if (currentState == 13) {
                            resetDialog();
                            mode3 = 6;
                            isReady = false;
                            keyDownHeld = true;
                            fadeIn = false;
                            canScrollForward = true;
                            return;
                        }
                        break;
                    case 11:
                        {
                            int target = -1;
                            openScreen(-1, 1);
                            return;
                        }
                    case 12:
                        openMenu();
                        return;
                    default:
                        if (2 == commandType && animPhase != 200) {
                            // commandTable holds four shorts per target starting at 198. The first
                            // is the kind and the second the subkind.
                            short kind = commandTable[198 + (args[1] << 2)];
                            short subKind = commandTable[198 + ((args[1] << 2) + 1)];
                            if (kind == 1) {
                                isReady = false;
                                keyDownHeld = true;
                            }
                            if ((kind == 3 || kind == 2) && subKind == 0) {
                                switch (args[1]) {
                                    case 0:
                                    case 12:
                                        fadeIn = false;
                                        canScrollForward = true;
                                        isReady = false;
                                        keyDownHeld = true;
                                        break;
                                    case 7:
                                        isReady = false;
                                        keyDownHeld = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // When keyDownHeld has been set, the screen change is deferred: mode3
                            // = 2 and the target is kept in pendingArg. Otherwise the screen opens
                            // at once.
                            if (keyDownHeld) {
                                mode3 = 2;
                                pendingArg = args[1];
                                return;
                            }
                            int target;
                            openScreen(target = args[1], 1);
                        }
                        break;
                }
            }
            return;
        }
    }
}
