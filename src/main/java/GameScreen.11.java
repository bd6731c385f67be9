import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static DataBuffer mainBuffer;
    private static DataBuffer readBuffer;
    private static int[] intTable;
    private static byte[] trnsTag = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] ioBuffer = new byte[4096];
    private static byte[] chunkBuffer = new byte[6252];
    private static byte[] chunkBufferCopy = new byte[6252];
    private static Image[] images = new Image[292];
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static int currentTime;
    private static int frameCount;
    private static byte[] stats;
    private static int pointerX;
    private static int pointerY;
    private static int stateIndex = 0;
    private static Graphics graphics;
    private static boolean menuVisible;
    private static boolean menuSuppressed;
    private static int stateTimer;
    private static boolean paused;
    private static boolean inputLocked;
    private static boolean needsRepaint;
    private static int frameDelay;
    private static GameEntity[] entities;
    private static int entityCount;
    private static int scrollX;
    private static int scrollY;
    private static int viewWidth;
    private static int viewHeight;
    private static short[] shortTable = new short[220];
    private static String statusText;
    private static GameItem[] items;
    private static int[] sceneData;
    private static boolean[] itemFlags;
    private static boolean progressDirty;
    private static boolean dragging;
    private static boolean pointerDown;
    private static int pressX;
    private static int pressY;
    private static int pressTime;
    private static boolean selectionActive;
    private static int keyRepeatTimer;
    private static boolean keyRepeating;
    private static int sceneType;
    private static boolean scriptActive;
    private static int[] markerX;
    private static int[] markerY;
    private static int scriptStep;
    private static int responseId;
    private static int cursorIndex;
    private static int cursorRow;
    private static int cursorColumn;
    private static int pageIndex;
    private static int pageCount;
    private static int hintIndex;
    private static int hintCount;
    private static int attemptCount;
    private static int[] objectRecords;
    private static int objectCount;
    private static int[] scriptBuffer;
    private static int[] eventPairs;
    private static int eventCount;
    private static int pendingEvent;
    private static int lastEvent;
    private static int defaultEvent;
    private static int[] combinations;
    private static int combinationLength;
    private static int selectedObject;
    private static int selectedX;
    private static int selectedY;
    private static boolean targetSelected;
    private static boolean hiddenSolved;
    private static int hiddenProgress;
    private static int dialogState;
    private static String[] messages;
    private static int[] layoutData;
    private static int[] interactionScript;
    private static int posX;
    private static int posYFixed;
    private static int posY;
    private static int posXFixed;
    private static boolean moving;
    private static boolean hasMarkers;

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
                            readBuffer = openBuffer(data);
                            for (int i = 0; i < objectCount; i++) {
                                // Each field is one signed byte taken after advancing the
                                // position. If the position passes the limit and ensureAvailable
                                // reports false, the field becomes -1. A stored 0xFF also reads
                                // back as -1, so both cases look the same.
                                objectRecords[offset + 8] = ++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                                objectRecords[offset + 9] = ++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                                objectRecords[offset + 10] = ++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                                // Big-endian 4-byte int. Only the first byte keeps its sign. For
                                // example, bytes 00 00 01 2C give 300.
                                objectRecords[offset + 12] = (readBuffer.position += 4) > readBuffer.limit && !ensureAvailable(readBuffer, 4) ? -1
                                        : readBuffer.data[readBuffer.position - 4] << 24 | (readBuffer.data[readBuffer.position - 3] & 0xff) << 16
                                        | (readBuffer.data[readBuffer.position - 2] & 0xff) << 8 | readBuffer.data[readBuffer.position - 1] & 0xff;
                                // The record kind at objectRecords[offset] decides whether one
                                // more byte follows. Kind 0 fills slot 13, kind 2 fills slot 14,
                                // and other kinds read nothing more. The read order must match the
                                // stored layout exactly.
                                if (objectRecords[offset] == 0) {
                                    objectRecords[offset + 13] = ++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                                } else if (objectRecords[offset] == 2) {
                                    objectRecords[offset + 14] = ++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                                }
                                // Records vary in length, so the next offset comes from
                                // nextObjectOffset rather than a fixed stride.
                                offset = nextObjectOffset(offset);
                            }
                            // Only the second slot of each event pair is restored. The first slot,
                            // used as the script reference by loadScript, stays as it is.
                            for (int i = 0; i < eventCount; i++) {
                                eventPairs[(i << 1) + 1] = ++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                            }
                            // These single-byte fields are read in a fixed sequence. Reordering
                            // them shifts every later value.
                            hiddenProgress = ++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                            pendingEvent = ++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                            lastEvent = ++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                            hintIndex = ++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                            hintCount = ++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                            responseId = ++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                            cursorIndex = ++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                            cursorRow = ++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                            attemptCount = ++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                            pageIndex = ++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                            pageCount = ++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                            cursorColumn = ++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                            hiddenSolved = (++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? (byte) -1 : readBuffer.data[readBuffer.position - 1]) != 0;
                            // A pendingEvent of -1 means no event was in progress. Otherwise its
                            // script restarts from step 0.
                            if (pendingEvent != -1) {
                                loadScript(scriptBuffer, eventPairs[2 * pendingEvent]);
                                scriptActive = true;
                                scriptStep = 0;
                            }
                            readBuffer = closeBuffer(readBuffer);
                        } catch (Exception e) {}
                    }
                    break;
                }
            case 4:
                {
                    byte[] data;
                    if ((data = loadRecord("nciInt")) != null) {
                        try {
                            DataBuffer buffer = openBuffer(data);
                            readBuffer = buffer;
                            // buffer and readBuffer are the same object here, so advancing either
                            // moves the shared position.
                            posX = ++buffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                            posY = ++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                            // A nonzero flag byte means two marker pairs follow (4 bytes).
                            // Otherwise those 4 bytes are skipped so the ints read below stay
                            // aligned.
                            if (hasMarkers = (++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? (byte) -1 : readBuffer.data[readBuffer.position - 1]) != 0) {
                                for (int i = 0; i <= 1; i++) {
                                    markerX[i] = ++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                                    markerY[i] = ++readBuffer.position > readBuffer.limit && !ensureAvailable(readBuffer, 1) ? -1 : (int) readBuffer.data[readBuffer.position - 1];
                                }
                            } else {
                                readBuffer.position += 4;
                            }
                            // 16.16 fixed-point copies of the restored position
                            posYFixed = posY << 16;
                            posXFixed = posX << 16;
                            for (int i = 0; i < interactionScript.length; i++) {
                                // Each slot equal to this marker value takes the next saved int
                                // into the slot after it, in the order the markers appear in the
                                // script.
                                if (interactionScript[i] == -16777164) {
                                    interactionScript[i + 1] = (readBuffer.position += 4) > readBuffer.limit && !ensureAvailable(readBuffer, 4) ? -1
                                            : readBuffer.data[readBuffer.position - 4] << 24 | (readBuffer.data[readBuffer.position - 3] & 0xff) << 16
                                            | (readBuffer.data[readBuffer.position - 2] & 0xff) << 8 | readBuffer.data[readBuffer.position - 1] & 0xff;
                                }
                            }
                            setLocation(posX);
                            moving = false;
                            readBuffer = closeBuffer(readBuffer);
                        } catch (Exception e) {}
                        // This runs after the buffer is closed and only when markers were
                        // restored. Its result decides whether a script is active.
                        if (hasMarkers) {
                            scriptActive = runScript(interactionScript);
                        }
                    }
                    break;
                }
            case 8:
                loadAlternateState();
                break;
            default:
                break;
        }
        // Object states are refreshed for every scene type, including when no record was found.
        updateObjectStates();
        switch (sceneType) {
            // Scene type 7 skips rebuilding the inventory and the view.
            case 7:
                return;
            default:
                rebuildInventory();
                rebuildView();
                return;
        }
    }

    /**
     * Zeroes stats[3] and stats[4], resets progress data and deletes all seven scene records,
     * including the two read by restoreSceneState.
     */
    private static void clearSavedGame() {
        stats[4] = 0;
        stats[3] = 0;
        resetProgressData();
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
            releaseImages();
        }
        // Scene data is unloaded only for a nonzero scene type, but the references below are
        // cleared in every case.
        if (sceneType != 0) {
            unloadSceneData();
        }
        sceneData = null;
        layoutData = null;
        freeGroup(5);
        freeBank(8);
        freeBank(4);
        freeGroup(1);
        changeScreen(11);
        // Progress is committed after the screen change, and only when it was marked dirty.
        if (progressDirty) {
            commitProgress();
        }
    }

    /**
     * amount is cast to byte before subtracting, and the result is floored at 0. For example,
     * stats[5] = 3 with amount 5 gives -2, which becomes 0.
     */
    private static void consumeEnergy(int amount) {
        stats[5] -= (byte) amount;
        if (stats[5] < 0) {
            stats[5] = 0;
        }
    }

    /**
     * Levels 0, 1 and 2 add 100, 200 and 300 points. Any other level adds nothing.
     */
    private static void awardBonus(int level) {
        switch (level) {
            case 0:
                addScore(100);
                return;
            case 1:
                addScore(200);
                return;
            case 2:
                addScore(300);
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
        // Bit 1 applies while the menu is shown and not suppressed, bit 2 while dialogState is 1
        // or 2, and bit 4 while a script is active.
        if (!menuSuppressed && menuVisible && (flags & 1) != 0) {
            return alternative;
        }
        if ((flags & 2) != 0 && (dialogState == 1 || dialogState == 2)) {
            return alternative;
        }
        if (scriptActive && (flags & 4) != 0) {
            return alternative;
        }
        return normal;
    }

    /**
     * Returns 0 for non-positive values, while the menu is shown and not suppressed, or while
     * dialogState is 1 or 2. Otherwise the value passes through.
     */
    private static int filterValue(int value) {
        if (value <= 0) {
            return 0;
        }
        if (!menuSuppressed && menuVisible) {
            return 0;
        }
        if (dialogState != 1 && dialogState != 2) {
            return value;
        }
        return 0;
    }

    private static void resetRepeatIfReleased() {
        // Repeat state clears only once all four keys are released.
        if (!isKeyHeld(131084) && !isKeyHeld(131086) && !isKeyHeld(131080) && !isKeyHeld(131082)) {
            keyRepeating = false;
            keyRepeatTimer = 0;
        }
    }

    private static boolean isTap() {
        return isTapOrForced(false);
    }

    // A tap is a short press that stayed within 20 pixels of where it started.
    private static boolean isTapOrForced(boolean force) {
        // Key 251 held blocks every tap. force skips the time and distance limits but still
        // requires the pointer down and no drag. The 700 limit is measured in currentTime units.
        if (!isKeyHeld(251) && pointerDown && !dragging && (force || currentTime - pressTime <= 700 && abs(pressX - pointerX) <= 20 && abs(pressY - pointerY) <= 20)) {
            return true;
        }
        return false;
    }

    /**
     * Scene 2 records the selection and cancels any drag. Scene 4 passes only y on to
     * interactWith. Other scenes reject the selection.
     */
    private static boolean selectTarget(int object, int x, int y) {
        switch (sceneType) {
            case 2:
                dragging = false;
                selectionActive = false;
                targetSelected = true;
                selectedObject = object;
                selectedX = x;
                selectedY = y;
                return true;
            case 4:
                return interactWith(object, y);
            default:
                return false;
        }
    }

    // Looks up the pair in the combination table (either order) and starts the resulting event.
    private static boolean combineItems(int first, int second) {
        switch (sceneType) {
            case 2:
                {
                    pendingEvent = -1;
                    int found = 0;
                    // Entries have a stride of 4: first item, second item, response, event. The
                    // loop does not stop at a match, so a later matching entry overrides
                    // responseId and pendingEvent. Every match also clears both item flags and
                    // updates the dialogue.
                    for (int i = 0; i < combinationLength; i += 4) {
                        if (first == combinations[i]) {
                            if (second == combinations[i + 1]) {
                                setItemFlag(first, 0);
                                setItemFlag(second, 0);
                                responseId = combinations[i + 2];
                                updateDialogue(false);
                                pendingEvent = combinations[i + 3];
                                found = 1;
                            }
                        } else if (first == combinations[i + 1] && second == combinations[i]) {
                            setItemFlag(first, 0);
                            setItemFlag(second, 0);
                            responseId = combinations[i + 2];
                            updateDialogue(false);
                            pendingEvent = combinations[i + 3];
                            found = 1;
                        }
                    }
                    // The default event is used only when no entry matched.
                    if (pendingEvent == -1 && found == 0 && defaultEvent != -1) {
                        pendingEvent = defaultEvent;
                        loadScript(scriptBuffer, eventPairs[2 * pendingEvent]);
                        scriptActive = true;
                        scriptStep = 0;
                    }
                    if (pendingEvent != -1) {
                        loadScript(scriptBuffer, eventPairs[2 * pendingEvent]);
                        scriptActive = true;
                        scriptStep = 0;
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
                return interactWith(item, -1);
            default:
                return false;
        }
    }
}
