import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static ByteReader reader;
    private static byte[] iendChunk = "IEND".getBytes();
    private static int animTick2;
    private static int dragState;
    private static int animationTick = 0;
    private static boolean hasSelection;
    private static int currentState;
    private static int focusSlot;
    private static int scrollPos;
    private static int mode;
    private static int menuBottom;
    private static int count;
    private static boolean buttonPressed;
    private static boolean cursorVisible;
    private static String currentText;
    private static boolean animating2;
    private static int animStep2;
    private static int choiceIndex;
    private static int cfgLevel;
    private static int cfgSound;
    private static int cfgVibration;
    private static int ammo;
    private static int cfgStage;
    private static int[] entryTable;
    private static int entryCount;
    private static int[] tileIds;
    private static int[] enemyData;
    private static int current;
    private static int finishLevel;
    private static int bonusLevel;
    private static int homeCell;
    private static boolean hasFocus;
    private static int[] frameIds;
    private static int frameCount;
    private static int[] hooks;
    private static int hookCount;
    private static int blockedTicks;
    private static int clickX;
    private static boolean hasTextSlots;
    private static boolean arrived;
    private static boolean hasTopLabel;
    private static int labelCount;
    private static int idleTicks;
    private static int cameraX2;
    private static int cameraY2;
    private static int velocityX2;
    private static int posX;
    private static int posY;
    private static boolean needsRebuild;

    /**
     * An entry counts as linked to target if it points at target through its type's reference
     * field and has an action in field 8 or 9. For types 2 and 3 it also counts if it has no
     * action of its own but is itself linked to something, checked recursively. A target of -1
     * means no entry and ends the recursion.
     */
    private static boolean isLinkedTo(int target) {
        if (target == -1) {
            return false;
        }
        int offset = 0;
        for (int i = 0; i < entryCount; ++i) {
            boolean hasLinks = true;
            if (entryTable[offset + 8] == -1 && entryTable[offset + 9] == -1) {
                hasLinks = false;
            }
            // The reference field depends on type: 0 and 3 use field 14, 1 uses field 13, 2 uses
            // field 16.
            int type = entryTable[offset];
            if (type != 0) {
                if (type != 1) {
                    if (type != 2) {
                        if (type == 3) {
                            if (hasLinks && entryTable[offset + 14] == target) {
                                return true;
                            }
                            if (entryTable[offset + 14] == target && GameScreen.isLinkedTo(offset)) {
                                return true;
                            }
                        }
                    } else {
                        if (hasLinks && entryTable[offset + 16] == target) {
                            return true;
                        }
                        if (entryTable[offset + 16] == target && GameScreen.isLinkedTo(offset)) {
                            return true;
                        }
                    }
                } else if (hasLinks && entryTable[offset + 13] == target) {
                    return true;
                }
            } else if (hasLinks && entryTable[offset + 14] == target) {
                return true;
            }
            // Records vary in length, so the next record's offset must come from getSpriteOffset
            // rather than from i times a fixed size.
            offset = GameScreen.getSpriteOffset(offset);
        }
        return false;
    }

    private static void spawnRandom() {
        int offset = 0;
        int candidateCount = 0;
        // three ints per candidate: x, y, card id
        int[] candidates = new int[3 * entryCount];
        int total = entryCount;
        for (int i = 0; i < total; ++i) {
            boolean eligible = false;
            int cardId = entryTable[offset + 11];
            // Only the low 16 bits of fields 3 and 4 count as the size. For example, x = 10 and
            // field 3 = 0x00070014 give 10 + (20 >> 1) = 20.
            int centerX = entryTable[offset + 1] + ((entryTable[offset + 3] & 0xFFFF) >> 1);
            int centerY = entryTable[offset + 2] + ((entryTable[offset + 4] & 0xFFFF) >> 1);
            int sceneParam = GameScreen.getSceneParam(offset);
            if (sceneParam == -1 && GameScreen.animStep2 == 0) {
                eligible = true;
            } else if (sceneParam != -1 && GameScreen.animStep2 == 0 && GameScreen.isTypeAt(sceneParam, 2, true, true)) {
                // An entry with a parent has a position relative to that parent, so the parent's x
                // and y are added.
                centerX += entryTable[sceneParam + 1];
                centerY += entryTable[sceneParam + 2];
                eligible = true;
            } else if (sceneParam != -1 && GameScreen.animStep2 == 1 && entryTable[offset] <= 1 && GameScreen.isTypeAt(sceneParam, 2, false, true) && entryTable[sceneParam + 16] != -1 && entryTable[entryTable[sceneParam + 16]] == 3) {
                centerX += entryTable[sceneParam + 1];
                centerY += entryTable[sceneParam + 2];
                eligible = true;
            } else if (sceneParam != -1 && entryTable[offset] <= 2 && GameScreen.animStep2 == 1 && blockedTicks == 0 && GameScreen.isTypeAt(sceneParam, 3, false, true)) {
                eligible = true;
            }
            // A type-2 entry whose field 14 is 1 is never a candidate. resetNodesFor toggles this
            // field.
            if (entryTable[offset] == 2 && entryTable[offset + 14] == 1) {
                eligible = false;
            }
            if (entryTable[offset + 7] > -1 && GameScreen.hasRecordFlag(entryTable[offset + 7], 0)) {
                eligible = false;
            }
            if (eligible && (cardId == -1 || GameScreen.getTableValue(GameScreen.findRowIndex(cardId), 1) == 1) && (entryTable[offset + 8] != -1 || entryTable[offset + 9] != -1 || GameScreen.isLinkedTo(offset))) {
                int base = candidateCount * 3;
                candidates[base] = centerX;
                candidates[base + 1] = centerY;
                candidates[base + 2] = cardId;
                ++candidateCount;
            }
            offset = GameScreen.getSpriteOffset(offset);
        }
        if (candidateCount > 0) {
            GameScreen.resetState();
            boolean spawn = true;
            // About half the time findPair runs first, and if it succeeds no candidate is spawned.
            if (GameScreen.nextRandom() % 100 < 50) {
                if (GameScreen.findPair()) {
                    spawn = false;
                }
            }
            if (spawn) {
                int pick = GameScreen.nextRandom() % candidateCount;
                int pickX = candidates[pick * 3];
                int pickY = candidates[pick * 3 + 1];
                int targetX = pickX;
                cameraX2 = 0x10000;
                cameraY2 = 0;
                velocityX2 = 0;
                posX = targetX;
                posY = pickY;
                if (candidates[pick * 3 + 2] != -1) {
                    GameScreen.startCardAnimation(candidates[pick * 3 + 2]);
                }
            }
            return;
        }
        // With no candidates, findPair still runs.
        GameScreen.findPair();
    }

    private static void resetNodesFor(int target) {
        if (target == -1) {
            return;
        }
        int offset = 0;
        for (int i = 0; i < entryCount; ++i) {
            boolean matched = false;
            if (entryTable[offset + 7] == -2 && entryTable[offset + 6] == target) {
                if (entryTable[offset + 10] != -1) {
                    cfgLevel = entryTable[offset + 10];
                }
                if (entryTable[offset + 9] != -1) {
                    GameScreen.tryLoadLevel(entryTable[offset + 9], 1, true);
                }
                if (entryTable[offset + 8] != -1) {
                    GameScreen.tryActivateScene(entryTable[offset + 8], 1);
                }
                matched = true;
            }
            if (matched) {
                // Each matched entry changes state by type. Type 0 sets field 13, type 1 clears
                // field 12, and type 2 flips field 14, where any value other than 1 becomes 1.
                switch (entryTable[offset]) {
                    case 0:
                        entryTable[offset + 13] = 1;
                        break;
                    case 1:
                        entryTable[offset + 12] = -1;
                        break;
                    case 2:
                        if (entryTable[offset + 14] == 1) {
                            entryTable[offset + 14] = 0;
                        } else {
                            entryTable[offset + 14] = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
            offset = GameScreen.getSpriteOffset(offset);
        }
    }

    private static void clearTriggerTarget(int target) {
        int offset = 0;
        for (int i = 0; i < entryCount; i++) {
            if (entryTable[offset + 9] == target) {
                entryTable[offset + 9] = -1;
            }
            offset = GameScreen.getSpriteOffset(offset);
        }
    }

    private static boolean updateNode(int node) {
        boolean finished = true;
        // Field 5 is the start and field 6 the end of an inclusive index range into enemyData.
        // Each index holds two ints: a script id at 2*i and a flag at 2*i+1.
        current = entryTable[node + 5];
        if (current >= 0) {
            if (entryTable[node + 7] == -1 && entryTable[node + 11] == -1 && entryTable[node + 6] != -1) {
                // The first index whose flag is 0 is picked. If it is not the last index, the node
                // is unfinished and its field 9 is dropped. If every flag is set, the last index
                // is used.
                for (int index = current; index <= entryTable[node + 6]; index++) {
                    if (enemyData[index * 2 + 1] == 0) {
                        current = index;
                        if (index != entryTable[node + 6]) {
                            finished = false;
                            if (entryTable[node + 9] != -1) {
                                entryTable[node + 9] = -1;
                            }
                        }
                        break;
                    }
                    if (index == entryTable[node + 6]) {
                        current = index;
                        break;
                    }
                }
            } else if (entryTable[node + 7] != -2 && entryTable[node + 7] != -1) {
                if (GameScreen.hasRecordFlag(entryTable[node + 7], 1)) {
                    current = entryTable[node + 6];
                } else {
                    current = entryTable[node + 5];
                    finished = false;
                }
            }
            if (entryTable[node + 11] != -1) {
                if (clickX == entryTable[node + 11]) {
                    current = entryTable[node + 5];
                    clickX = -1;
                } else if (clickX != -1 && bonusLevel != -1) {
                    clickX = -1;
                    current = bonusLevel;
                    finished = false;
                    needsRebuild = true;
                } else if (clickX != -1) {
                    clickX = -1;
                    // When bonusLevel is -1, current becomes -1, so no script runs below.
                    current = bonusLevel;
                    finished = false;
                    needsRebuild = true;
                } else {
                    current = entryTable[node + 6];
                    finished = false;
                }
            } else if (clickX != -1 && bonusLevel != -1) {
                current = bonusLevel;
                finished = false;
                needsRebuild = true;
            } else if (clickX != -1) {
                needsRebuild = true;
            }
            if (current != -1 && !hasTopLabel && hasTextSlots && labelCount == current) {
                arrived = true;
            }
        }
        if (finished) {
            // A finished node's actions in fields 8, 9 and 10 fire once and are then cleared to
            // -1, so the next call cannot repeat them.
            if (entryTable[node + 8] != -1) {
                cfgVibration = entryTable[node + 8];
                entryTable[node + 8] = -1;
            }
            if (entryTable[node + 9] != -1) {
                cfgSound = entryTable[node + 9];
                entryTable[node + 9] = -1;
            }
            if (entryTable[node + 10] != -1) {
                cfgLevel = entryTable[node + 10];
                entryTable[node + 10] = -1;
            }
            for (int i = 0; i < 2 * frameCount; i += 2) {
                if (frameIds[i] == node) {
                    // The pairs are (node, value). If several pairs match, the last one wins.
                    ammo = frameIds[i + 1];
                }
            }
            for (int i = 0; i < 2 * hookCount; i += 2) {
                if (hooks[i] != -1) {
                    if (hooks[i] == node) {
                        cfgStage = hooks[i + 1];
                        // A hook is one-shot: its key is set to -1 after use, so it never matches
                        // again.
                        hooks[i] = -1;
                    }
                }
            }
            GameScreen.resetState();
        }
        // If the chosen index's flag is set and the node has no action or link, the home cell's
        // script is used instead.
        if (current != -1 && homeCell != -1 && enemyData[2 * current + 1] != 0) {
            int linked = 0;
            if (entryTable[node + 8] != -1 || entryTable[node + 9] != -1 || GameScreen.isLinkedTo(node)) {
                linked = 1;
            }
            if (linked == 0) {
                current = homeCell;
            }
        }
        if (current != -1) {
            int allClear = 1;
            int offset = 0;
            for (int i = 0; i < entryCount; ++i) {
                if (entryTable[offset + 8] != -1) {
                    allClear = 0;
                }
                if (entryTable[offset + 9] != -1) {
                    allClear = 0;
                }
                offset = GameScreen.getSpriteOffset(offset);
            }
            // The dialog path is taken only when no entry has a pending field 8 or 9, finishLevel
            // is set and ammo is -1. Otherwise the script runs directly.
            if (allClear == 0 || finishLevel == -1 || ammo != -1) {
                GameScreen.runScript(tileIds, enemyData[2 * current]);
            } else {
                GameScreen.beginDialog(tileIds, enemyData[2 * current], -1, false, true, false);
                hasFocus = false;
            }
            animating2 = true;
            choiceIndex = 0;
            // This matches entries whose field 6 equals the chosen index, not a record offset.
            GameScreen.resetNodesFor(current);
            GameScreen.resetState();
        }
        return finished;
    }

    private static void advanceCycle() {
        ++idleTicks;
        // The penalty applies on every fifth call (the 5th, 10th, 15th and so on), and the counter
        // then restarts at 0.
        if (idleTicks >= 5) {
            GameScreen.reduceEnergy(1);
            GameScreen.applyBonus(0);
            idleTicks = 0;
        }
    }
}
