import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static ByteReader reader;
    private static ByteReader currentReader;
    private static int chunkLength;
    /**
     * PNG chunk type that marks the image end.
     */
    private static byte[] pngEndTag = "IEND".getBytes();

    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] tileBuffer = new byte[6252];
    private static byte[] bufferB = new byte[6252];
    /**
     * Proportional face, bold style, large size in MIDP Font constants.
     */
    private static Font smallFont = Font.getFont(64, 1, 16);

    private static int frameDelta;
    private static int cursorCol3;
    private static byte[] flags4;

    private static int hoverOffset;
    private static int touchX;
    private static int touchY;

    private static int dragState;
    private static int animationTick;
    private static String[] strings = new String[334];
    private static int stringCursor = 0;

    private static ByteArrayOutputStream byteBuffer;
    private static DataOutputStream dataOut;

    public static Thread gameThread;

    private static boolean paused;
    private static boolean toggled;
    private static boolean needsRepaint;

    private static String pendingText;
    private static int boxLeft;
    private static int bonusValue;
    private static int[] valueTable;
    private static int anchorX;
    private static int lastNode;
    private static int focusMode;
    private static int anchorY;
    private static int focusTarget;
    private static short[] glyphWidths = new short[220];
    private static int[] indexTable;
    private static int episodeSave;
    private static boolean ready;

    private static String currentText;
    private static boolean visible;

    private static int[] segmentIndex;
    private static int[] segmentData;
    private static int segmentIndexCount;
    private static int segmentDataCount;

    private static int lastSpriteId;
    private static int lastSpriteX;
    private static int lastSpriteY;

    private static int[] spriteX;
    private static int[] spriteY;
    private static int[] spriteWidth;
    private static int[] spriteHeight;
    private static int[] dragDeltaX;
    private static int[] dragDeltaY;
    private static int[] velocityX;
    private static int[] velocityY;
    private static boolean[] spriteActive;
    private static boolean[] flags3;

    private static boolean saveExtraState;

    private static int cfgLevel;
    private static int cfgSound;
    private static int cfgVibration;
    private static int ammo;
    private static int cfgLives;
    private static int cfgSpeed;
    private static int cfgScore;
    private static int cfgTime;
    private static int cfgStage;

    private static int[] entryTable;
    private static int entryCount;
    private static int[] enemyData;
    private static int enemyCount;
    private static int idleTicks;
    private static int episodeId;
    private static int lastEpisodeNo;

    // Each segment ends with -16777013; the whole list ends with -16777015.
    private static int collectSegments(int[] values, int start)
    {
        start++;

        // The body runs before the end marker is tested, so the list must hold at least one
        // segment.
        do
        {
            int index = start;
            int[] source = values;
            int low = values[index + 7];
            int high = source[index + 8];
            int value = low;

            // The cell is rolled in [low, high). It stays at low when the range is empty or
            // reversed.
            if (high - low > 0)
                value = low + nextRandom() % (high - low);

            // This writes into the caller's array as well as the copy. The packed upper bits are
            // cleared, and the rolled cell goes into slot 6, keeping its low 12 bits. A roll of 4
            // with count 3 gives 16387.
            int kept = source[index + 3] & 0xfff;
            int oldValue = source[index + 6] & 0xfff;
            source[index + 3] = kept + 0;
            source[index + 6] = (value << 12) + oldValue;

            int end;

            for (end = index; source[end] != -16777013; end++) {}

            // Length includes the terminator, so copied segments keep their end marker for later
            // scans.
            int length = end - index + 1;

            if (segmentData == null)
            {
                segmentIndexCount = 0;
                segmentDataCount = 0;
                int zero = 0;
                segmentData = new int[length];
                System.arraycopy(source, index, segmentData, segmentDataCount, length);
                (segmentIndex = new int[2])[segmentIndexCount] = segmentData[zero + 1];
                segmentIndex[segmentIndexCount + 1] = zero;
            }
            else
            {
                int[] oldData = new int[segmentDataCount];
                System.arraycopy(segmentData, 0, oldData, 0, segmentDataCount);
                segmentData = null;
                segmentData = new int[segmentDataCount + length];
                System.arraycopy(oldData, 0, segmentData, 0, segmentDataCount);
                System.arraycopy(source, index, segmentData, segmentDataCount, length);
                int[] oldIndex = new int[segmentIndexCount];
                System.arraycopy(segmentIndex, 0, oldIndex, 0, segmentIndexCount);
                segmentIndex = null;
                segmentIndex = new int[segmentIndexCount + 2];
                System.arraycopy(oldIndex, 0, segmentIndex, 0, segmentIndexCount);
                segmentIndex[segmentIndexCount] = segmentData[segmentDataCount + 1];
                segmentIndex[segmentIndexCount + 1] = segmentDataCount;
            }

            segmentDataCount += length;
            segmentIndexCount += 2;
            start = end + 1;
        }
        while (values[start] != -16777015);

        // Returns the index just past the list terminator.
        return start + 1;
    }

    private static void removeSegments(int fromId, int toId)
    {
        for (int id = fromId; id < toId; id++)
        {
            int key = id;
            int start = -1;
            int indexPos = -1;
            int nextPos = -1;

            for (int i = 0; i < segmentIndexCount; i += 2)
            {
                if (segmentIndex[i] == key)
                {
                    start = segmentIndex[i + 1];
                    indexPos = i;
                    nextPos = i + 2;

                    break;
                }
            }

            // Ids with no segment are skipped, so the range may include gaps.
            if (start == -1)
                continue;

            int end;

            // The removed span includes the terminator.
            for (end = start; segmentData[end] != -16777013; end++) {}

            end++;
            int removed;

            // Removing the only remaining segment empties both tables rather than building
            // zero-length arrays.
            if ((removed = end - start) == segmentDataCount)
            {
                segmentData = null;
                segmentIndex = null;
                clearSegments();
            }
            else
            {
                int[] kept = new int[segmentDataCount - removed];
                System.arraycopy(segmentData, 0, kept, 0, start);
                System.arraycopy(segmentData, end, kept, start, segmentDataCount - removed - start);
                segmentData = null;
                segmentData = new int[segmentDataCount - removed];
                System.arraycopy(kept, 0, segmentData, 0, segmentDataCount - removed);

                // Later segments move left by the removed length. With offsets 0, 12 and 30,
                // dropping 18 ints at 12 turns 30 into 12.
                for (int j = nextPos; j < segmentIndexCount; j += 2)
                    segmentIndex[j + 1] -= removed;

                int[] keptIndex = new int[segmentIndexCount - 2];
                System.arraycopy(segmentIndex, 0, keptIndex, 0, indexPos);
                System.arraycopy(segmentIndex, nextPos, keptIndex, indexPos, segmentIndexCount - 2 - indexPos);
                segmentIndex = null;
                segmentIndex = new int[segmentIndexCount - 2];
                System.arraycopy(keptIndex, 0, segmentIndex, 0, segmentIndexCount - 2);
                segmentDataCount -= removed;
                segmentIndexCount -= 2;
            }
        }
    }

    private static void clearSegments()
    {
        segmentIndex = null;
        segmentData = null;
        segmentDataCount = 0;
        segmentIndexCount = 0;
    }

    /**
     * Returns the current position (slot 4). The id must exist.
     */
    private static int getSegmentValue(int id)
    {
        int pos = -1;

        for (int i = 0; i < segmentIndexCount; i += 2)
        {
            if (segmentIndex[i] == id)
            {
                pos = segmentIndex[i + 1];

                break;
            }
        }

        return segmentData[pos + 4];
    }

    // Keyframes inside a segment end with -16777011; between two keyframes the points are interpolated.
    private static void updateSegment(int id, int delta, int offsetX, int offsetY)
    {
        // Offsets found here must exist. An unknown id leaves start at -1, and every read below
        // then lands in the wrong place.
        int start = -1;

        for (int i = 0; i < segmentIndexCount; i += 2)
        {
            if (segmentIndex[i] == id)
            {
                start = segmentIndex[i + 1];

                break;
            }
        }

        int mode = segmentData[start + 2];
        int position = segmentData[start + 4];
        int limit = segmentData[start + 5];
        int loopLow = segmentData[start + 7];
        int loopHigh = segmentData[start + 8];
        int packedA;
        int countA = (packedA = segmentData[start + 3]) & 0xfff;
        int cellA = (packedA & ~0xfff) >> 12;
        int packedB;
        int countB = (packedB = segmentData[start + 6]) & 0xfff;
        int cellB = (packedB & ~0xfff) >> 12;
        // next is the candidate position. Each mode stores it back into slot 4 in its own way.
        int next = position + delta;

        switch (mode)
        {
            case 0:
                if (next > limit)
                    next = limit;

                segmentData[start + 4] = next;
                break;

            // Looping only wraps once the hold counter cellA has reached cellB. A new cellB is
            // then rolled in [loopLow, loopHigh). With limit 10, next 13 becomes 3.
            case 1:
                if (next > limit && cellA >= cellB)
                {
                    next %= limit;
                    cellA = 0;
                    cellB = loopLow;

                    if (loopHigh - loopLow > 0)
                        cellB = loopLow + nextRandom() % (loopHigh - loopLow);

                    segmentData[start + 3] = countA + 0;
                    segmentData[start + 6] = (cellB << 12) + countB;
                }

                segmentData[start + 4] = next;
                break;

            // Ping-pong: the stored position wraps at twice the limit, and the drawn position
            // folds back. With limit 10 and next 14, slot 4 keeps 14 and frame 6 is drawn.
            case 2:
                if (next > limit << 1)
                    next %= (limit << 1);

                segmentData[start + 4] = next;

                if (next > limit)
                    next = limit - (next - limit);

            default:
        }

        int entry;
        int matchStart = (entry = start + 9);
        int matchEnd = entry;

        for (int k = 0; k < countA; k++)
        {
            int keyAt = segmentData[entry + 1];

            // At keyframe countB the clock stops while cellA counts up by delta toward cellB. Only
            // the ticks left over move the position. With position 20, delta 4, cellA 3 and cellB
            // 5, cellA becomes 5 and position becomes 22.
            if (k == countB && next > keyAt && cellA < cellB)
            {
                int over;

                if ((over = cellA + delta) > cellB)
                {
                    next += over - cellB;
                    over = cellB;
                }

                next -= delta;
                segmentData[start + 3] = (over << 12) + countA;
                segmentData[start + 4] = next;
                matchStart = (matchEnd = entry);

                break;
            }

            if (next == keyAt)
            {
                matchStart = (matchEnd = entry);

                break;
            }

            if (next < keyAt)
            {
                matchEnd = entry;

                break;
            }

            matchStart = (matchEnd = entry);

            for (; segmentData[entry] != -16777011; entry++) {}

            entry++;
        }

        // Equal bounds cover an exact key hit, a position before the first keyframe and one past
        // the last. In those cases a single keyframe is drawn without interpolation.
        if (matchStart == matchEnd)
        {
            int k = matchStart + 2;
            int first = 0;

            while (segmentData[k] != -16777011)
            {
                int id2 = segmentData[k];
                int x = segmentData[k + 1] + offsetX;
                int y = segmentData[k + 2] + offsetY;

                if (first == 0)
                {
                    lastSpriteId = id2;
                    lastSpriteX = x;
                    lastSpriteY = y;
                }

                if (id2 != -1)
                    drawSprite(id2, x, y, 20, 0);

                k += 3;
                first++;
            }
        }
        else
        {
            int keyA = segmentData[matchStart + 1];
            int keyB = segmentData[matchEnd + 1];
            matchStart += 2;
            matchEnd += 2;
            int index = 0;

            while (segmentData[matchStart] != -16777011)
            {
                int id3 = segmentData[matchStart];
                int baseX = segmentData[matchStart + 1];
                int baseY = segmentData[matchStart + 2];
                int pointX = baseX;
                int pointY = baseY;

                // Points are paired by id. A point missing from the later keyframe stays at its
                // earlier position.
                for (int p = matchEnd; segmentData[p] != -16777011; p += 3)
                {
                    if (segmentData[p] == id3)
                    {
                        pointX = segmentData[p + 1];
                        pointY = segmentData[p + 2];

                        break;
                    }
                }

                // Integer linear interpolation, truncated toward zero. With baseX 10, pointX 30,
                // keys 0 and 8 and next 2, x is 10 + 20 * 2 / 8 = 15. keyA < next < keyB holds
                // here, so the divisor is never zero.
                int x = baseX + (pointX - baseX) * (next - keyA) / (keyB - keyA) + offsetX;
                int y = baseY + (pointY - baseY) * (next - keyA) / (keyB - keyA) + offsetY;

                // The first point is recorded even when its id is -1, which is never drawn.
                if (index == 0)
                {
                    lastSpriteId = id3;
                    lastSpriteX = x;
                    lastSpriteY = y;
                }

                if (id3 != -1)
                    drawSprite(id3, x, y, 20, 0);

                matchStart += 3;
                index++;
            }
        }
    }

    private static void initSprite(int index, int x, int y, int width, int height, boolean flag)
    {
        spriteX[index] = x;
        spriteY[index] = y;
        spriteWidth[index] = width;
        spriteHeight[index] = height;
        flags3[index] = false;
        spriteActive[index] = true;
        dragDeltaX[index] = 0;
        dragDeltaY[index] = 0;
        velocityX[index] = 0;
        velocityY[index] = 0;
    }

    private static void resetSprite(int index)
    {
        flags3[index] = false;
        dragDeltaX[index] = 0;
        dragDeltaY[index] = 0;
        velocityX[index] = 0;
        velocityY[index] = 0;
    }

    private static boolean updateDragState(int index)
    {
        boolean held = isKeyDownAny(251);
        int px = touchX;
        int py = touchY;
        int dx = 0;
        int dy = 0;

        if (flags3[index] && held && !animating)
        {
            // Subtraction binds before the shift, so the grab offset is in 8-bit fixed point. A
            // 3-pixel offset becomes 768.
            dx = px - cursorX << 8;
            dy = py - cursorY << 8;
            dragDeltaX[index] = dx;
            dragDeltaY[index] = dy;
            animating = true;
        }

        // After release, inertia decays to 9/10 per call. 768 becomes 691 and then 621. Truncation
        // brings small values down to 0.
        if (!held && spriteActive[index])
        {
            dx = dragDeltaX[index];
            dy = dragDeltaY[index];
            dragDeltaX[index] = dragDeltaX[index] * 9 / 10;
            dragDeltaY[index] = dragDeltaY[index] * 9 / 10;
        }

        // A grab, once made, lasts while the key stays held. inputLocked and the hit test only
        // gate starting a new one.
        flags3[index] = held && (!inputLocked && isPointInRect(px, py, spriteX[index], spriteY[index], spriteWidth[index], spriteHeight[index]) || flags3[index]);

        // Active sprites accumulate the offset into their velocity. Inactive ones take it as the
        // velocity directly.
        if (spriteActive[index])
        {
            velocityY[index] += dy;
            velocityX[index] += dx;
        }
        else
        {
            velocityY[index] = dy;
            velocityX[index] = dx;
        }

        return flags3[index];
    }

    private static int clampToRange(int index, int value, int min, int max, boolean isY)
    {
        // The result lies in 0..max-min.
        return clampWithInertia(index, value, 0, max - min, isY, false);
    }

    private static int clampWithInertia(int index, int value, int min, int max, boolean isY, boolean invert)
    {
        boolean hitEdge = false;
        int velocity;

        // A velocity between 128 and 255 is raised to a whole 256.
        if ((velocity = isY ? velocityY[index] : velocityX[index]) >= 128 && velocity < 256)
            velocity = 256;

        int result;

        if (getMomentum(velocity) >= 1)
        {
            int original = value;

            // The step runs against the velocity's sign, and invert flips the direction. The
            // velocity is consumed once it is applied.
            if ((result = value - (velocity < 0 ^ invert ? -1 : 1) * (getMomentum(velocity) >> 8)) <= min)
            {
                // hitEdge is set only when the value moves onto the edge from inside, not when it
                // already sat there.
                hitEdge = original > min;
                result = min;
            }
            else if (result >= max)
            {
                hitEdge = original < max;
                result = max;
            }

            if (isY)
                velocityY[index] = 0;
            else
                velocityX[index] = 0;
        }
        else
        {
            result = clampValue(value, min, max);
        }

        if ((hitEdge & spriteActive[index]) & !isKeyDownAny(251))
        {
            if (isY)
            {
                velocityX[index] = 0;
                dragDeltaX[index] = 0;
            }
            else
            {
                velocityY[index] = 0;
                dragDeltaY[index] = 0;
            }
        }

        return result;
    }

    private static String getMenuLabel(int id, int kind, int index)
    {
        // Kind 0: a record whose field 1 is 0 gets a numbered default name. Index 2 shows " #3".
        String label = strings[id % 65440];

        if (kind == 0)
        {
            if (getRecordValue(index, 1) == 0)
            {
                String prefix = strings[81];
                label = new StringBuffer().append(prefix).append(" #").append(index +  1).toString();
            }
        }
        else if (kind == 1)
        {
            // A null return makes buildMenuLabels skip this row.
            if (getCellValue(index, 1) == 2)
                return null;

            int found;
            int total = (found = findRecordValue(1)) + findRecordValue(0);
            // Placeholder 1 becomes "found/total", for example "3/7".
            label = replacePlaceholder(label, new StringBuffer().append("").append(found).append("/").append(total).toString(), 1);
        }

        return label;
    }

    private static String[] buildMenuLabels(int width, int[] ids, int stride, int offset, int kind)
    {
        // First pass counts wrapped lines so the result array can be sized exactly.
        int count = ids.length / stride;
        int total = 0;

        for (int i = 0; i < count; i++)
        {
            String label;

            if (((label = getMenuLabel(ids[offset], kind, i)) == null))
            {
                offset += stride;

                continue;
            }

            total += wrapText(label, width, 1024, -1).length;
            offset += stride;
        }

        String[] result = new String[total];
        int pos = 2;
        int out = 0;

        for (int i = 0; i < count; i++)
        {
            String label;

            if (((label = getMenuLabel(ids[pos], kind, i)) == null))
            {
                pos += stride;

                continue;
            }

            String[] lines;
            int length = (lines = wrapTextToWidth(label, width, 1024)).length;

            for (int j = 0; j < length; j++)
                result[out + j] = new StringBuffer().append("").append(i).append(" ").append(lines[j]).toString();

            clearStrings(lines);
            out += length;
            pos += stride;
        }

        return result;
    }

    private static int countRecordsWithFlag(int[] records, int stride, int flag)
    {
        int count = 0;
        int pos = 1;
        int rows = records.length / stride;

        for (int i = 0; i < rows; i++)
        {
            // The flag is the low 5 bits of field 1, giving 0..31.
            if ((records[pos] & 31) == flag)
                count++;

            pos += stride;
        }

        return count;
    }

    private static boolean setRecordFlag(int[] records, int stride, int id, int flag, boolean moveToFront)
    {
        int row;

        if ((row = findRecordIndex(records, stride, id)) != -1)
        {
            int pos = row * stride;
            // Only the low 5 bits are replaced. Field 71 with flag 3 becomes 67.
            records[pos + 1] = flag | (records[pos + 1] >> 5 << 5);

            // Bubbling the row to row 0 keeps the other rows in their relative order.
            if (moveToFront)
            {
                for (int i = row - 1; i >= 0; i--)
                {
                    pos -= stride;

                    for (int j = 0; j < stride; j++)
                    {
                        int tmp = records[pos + j];
                        records[pos + j] = records[pos + stride + j];
                        records[pos + stride + j] = tmp;
                    }
                }
            }

            return true;
        }

        return false;
    }

    private static int findRecordIndex(int[] records, int stride, int id)
    {
        int pos = 0;
        int rows = records.length / stride;

        for (int i = 0; i < rows; i++)
        {
            // Ids sit at offset 0 of each row. The first match wins. A tail shorter than stride is
            // ignored.
            if (records[pos] == id)
                return i;

            pos += stride;
        }

        return -1;
    }

    private static void clearStrings(String[] list)
    {
        if (list != null)
            for (int i = 0; i < list.length; i++)
                list[i] = null;
    }

    private static void loadEpisode()
    {
        gameState = 0;
        initTree();
        loadStringGroup(4);
        loadSection(1);
        loadSceneTiles(11);
        animating2 = false;

        // Stored data from a different episode is discarded before loading.
        if (episodeSave != flags4[4])
            resetStorage();

        int episode;
        episodeId = (episode = episodeSave);
        String name = new StringBuffer().append("EPISODE").append(episodeId).toString();

        for (int i = 0; i < 9; i++)
            selectEpisode(i == 0 ? 1 : i + 1, name);

        loadSection(5);
        loadStringGroup(8);
        runScriptChunk(65542);
        int[] table;
        parseScript2((table = buildTable(1, 65537, null)), 0);
        int zeroFlag = 0;
        int noSave;

        // No saved episode means a fresh start. Slot 5 is then set to 100 and scene 1 is loaded.
        if ((noSave = (flags4[3] == 0 ? 1 : 0)) != 0)
            flags4[5] = 100;

        int state;

        if ((state = loadEpisodeScene(noSave != 0 ? 1 : flags4[3])) == -100)
        {
            if (noSave != 0)
                saveDataTable();
        }
    }

    private static void saveGameState()
    {
        // The byte cast wraps values above 127 to negatives. 200 is stored as -56.
        flags4[3] = (byte)lastEpisodeNo;

        // Episode 0 saves only the options.
        if (lastEpisodeNo == 0)
        {
            saveOptions();

            return;
        }

        flags4[4] = (byte)episodeId;
        saveOptions();

        switch (gameState)
        {
            case 2:
                {
                    int pos = 0;
                    int slot = 0;

                    try
                    {
                        byteBuffer = new ByteArrayOutputStream();
                        dataOut = new DataOutputStream(byteBuffer);

                        for (int i = 0; i < entryCount; i++)
                        {
                            // The field order here is the save format. A reader must follow it
                            // exactly. writeByte keeps only the low 8 bits, and slot 12 is written
                            // as a full int.
                            dataOut.writeByte(entryTable[slot +  8]);
                            dataOut.writeByte(entryTable[slot +  9]);
                            dataOut.writeByte(entryTable[slot + 10]);
                            dataOut.writeInt(entryTable[slot + 12]);

                            // Kind 0 adds slot 13 and kind 2 adds slot 14. Other kinds add
                            // nothing, so record length varies by kind.
                            if (entryTable[slot] == 0)
                                dataOut.writeByte(entryTable[slot + 13]);
                            else if (entryTable[slot] == 2)
                                dataOut.writeByte(entryTable[slot + 14]);

                            // Entries are not a fixed stride. getSpriteOffset gives the next one.
                            slot = getSpriteOffset(slot);
                        }

                        for (int i = 0; i < enemyCount; i++)
                            dataOut.writeByte(enemyData[(i << 1) +  1]);

                        dataOut.writeByte(idleTicks);
                        dataOut.writeByte(current);
                        dataOut.writeByte(nextIndex);
                        dataOut.writeByte(cfgScore);
                        dataOut.writeByte(cfgTime);
                        dataOut.writeByte(cfgLevel);
                        dataOut.writeByte(cfgSound);
                        dataOut.writeByte(cfgVibration);
                        dataOut.writeByte(cfgStage);
                        dataOut.writeByte(cfgLives);
                        dataOut.writeByte(cfgSpeed);
                        dataOut.writeByte(ammo);
                        dataOut.writeBoolean(hasTopLabel);
                    }
                    catch (Exception e1) {}

                    byte[] data = byteBuffer.toByteArray();
                    byteBuffer = null;
                    dataOut = null;
                    saveRecord("nciHid", data);

                    break;
                }

            case 4:
                saveIntState();

                if (saveExtraState)
                    saveState();

                break;

            case 8:
                savePuzzleState();

                if (saveExtraState)
                    saveState();

                break;
        }

        saveProgress();
        saveDataTable();

        switch (gameState)
        {
            // State 7 skips saving records and objects.
            case 7:
                return;

            default:
                saveRecords();

                saveObjects();
        }
    }

    private static boolean animating;

    private static boolean inputLocked;

    private static int cursorX;
    private static int cursorY;

    private static int gameState;
    private static boolean animating2;

    private static int current;

    private static int nextIndex;

    private static boolean hasTopLabel;
}
