import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static ByteReader mainReader;
    private static ByteReader recordReader;
    private static int[] NCI_COLOR_TABLE;
    private static int moduleCounter;
    private static byte[] IEND_TYPE = "IEND".getBytes();
    private static byte[] SCRATCH = new byte[4096];
    private static int savePanelBaseY;
    private static byte[] DEFLATE_OUT = new byte[6252];
    private static Font SMALL_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static int timer2;
    private static int heldKey;
    private static int heldAction;
    private static int heldEnter;
    private static int pressX;
    private static int pressY;
    private static int pointerX;
    private static int pointerY;
    private static String[] STRINGS = new String[334];
    private static int tickCount = 0;
    private static Graphics textGfx;
    private static ByteArrayOutputStream stringBuffer;
    private static DataOutputStream dataWriter;
    private static boolean inputLocked;
    private static boolean lockOverride;
    private static boolean slotsReady;
    private static int[] slotStates = new int[5];
    private static int slotIndex;
    private static int layoutX;
    private static int layoutY;
    private static int layoutW;
    private static int scrollX;
    private static int scrollY;
    private static int scrollLimit;
    private static String message;
    private static boolean redrawPending;
    private static boolean layoutDirty;
    private static int[] rowOffsets;
    private static int[] rowHeights;
    private static boolean menuOpen;
    private static boolean helpShown;
    private static boolean keyLocked;
    private static boolean scriptRan;
    private static int[] markerIds;
    private static int[] markerValues;
    private static int activeTab;
    private static int popupId;
    private static int bottomBarHeight;
    private static int focusIndex;
    private static boolean blinkHint;
    private static int hintTimer;
    private static int cursorX;
    private static int cursorY;
    private static int selectedItem;
    private static boolean useAltTitle;
    private static String[] headerLines;
    private static String[] bodyLines;
    private static int bodyScroll;
    private static int bodyScrollMax;
    private static int scrollHintShown;
    private static int listScroll;
    private static int listContentHeight;
    private static int listViewHeight;
    private static boolean showFirstButton;
    private static boolean hideCornerButton;
    private static int dialogWidth;
    private static int dialogHeight;
    /** Inventory records, five ints per entry. */
    private static int[] inventory;
    private static int[] hitX;
    private static int[] hitY;
    private static int[] hitW;
    private static int[] hitH;
    private static int[] hitId;
    private static int[] scriptData;
    private static int scriptPos;
    private static int currentNode;
    private static int targetNode;
    private static int maxNodeFixed;
    private static int prevNodeFixed;
    private static int lastNode;
    private static int currentNodeFixed;
    private static int pendingNode;
    private static boolean nodeEntered;
    private static boolean nodeMoving;
    private static boolean noIntroScript;
    private static int exitTimer;
    private static int enterTimer;
    private static boolean stayedOnNode;
    private static boolean nodeFinished;
    private static int stepMarker;
    private static String[] goalLines;
    private static String[] taskLines;

    private static void drawGoalList(int arg) {
        // Shift binds looser than minus, so this is (298 - bottomBarHeight) / 2: 149 with no
        // bottom bar, 129 with a 40-pixel bar.
        int centerY = 298 - bottomBarHeight >> 1;
        int width = dialogWidth;
        int height = dialogHeight;
        boolean goals = activeTab == 1;
        String title = STRINGS[(goals ? 80 : 79) % 65440];
        int titleH = titleHeight(1024);
        int titleW;
        // A wide title widens the dialog. A 150-wide title in a 120-wide dialog gives width 166,
        // while from 224 up the title area takes the whole width, at least 240.
        if ((titleW = titleWidth(1024, title)) > width - 16) {
            if (titleW < 224) {
                titleW = (width = titleW + 16) - 16;
            } else {
                if (width < 240) {
                    width = 240;
                }
                titleW = width;
            }
        }
        // While the open animation runs, nothing else is drawn this frame.
        if (openAnimation(0, 300, 1) > 0) {
            return;
        }
        int left = 120 - (width >> 1);
        int top = centerY - (height >> 1);
        drawDialogFrame(-2048, left, top, width, height, titleW, titleH);
        int goalTotal = countGoals(1) + countGoals(0);
        int taskTotal = countTasks(0) + countTasks(1);
        addHitArea(left, top + titleH, width, height - titleH, goals ? 4 : 5);
        drawTitleText(1024, title, 17, left + width - titleW + 8, top + titleH - lineHeight(1024), titleW - 16, 58878);
        int areaTop = top + titleH;
        int areaHeight = height - titleH;
        areaTop += 9;
        areaHeight -= 18;
        int iconX;
        int textX = (iconX = left + 7) + 17 + 7;
        int group = -1;
        int count = goals ? goalLines.length : taskLines.length;
        int rowH = lineHeight(1024);
        int groupGap;
        if ((groupGap = 17 - lineHeight(1024)) < 0) {
            groupGap = 0;
        }
        listViewHeight = areaHeight;
        listContentHeight = count * rowH;
        int groups = goals ? goalTotal : taskTotal;
        // Group gaps fall only between groups, hence the -9. Ten rows of 14 in two groups with
        // groupGap 3 give 140 + 2 × 12 - 9 = 155.
        if ((listContentHeight += groups * (groupGap + 9) - 9) <= listViewHeight) {
            // When the list fits, listScroll becomes zero or negative, which centres it. Content
            // 100 in a 140 view gives -20, so the rows start 20 below areaTop and no scroll range
            // remains.
            listScroll = listContentHeight - listViewHeight >> 1;
            listContentHeight = listViewHeight;
        } else {
            int barX = left + width - 17 + 3;
            int barY = areaTop + 7;
            int barH = areaHeight - 14;
            drawScrollTrack(15, barX, barY, 3, barH, 0);
            resetClip();
            int range;
            if ((range = listContentHeight - listViewHeight) != 0) {
                // The thumb moves in proportion to the scroll: barH 100, listScroll 30 and range
                // 60 give an offset of 50.
                barY += barH * listScroll / range;
            }
            barX++;
            drawSprite(6, barX, barY, 3, 0);
        }
        setClip(0, areaTop, 240, areaHeight);
        int y = areaTop - listScroll;
        int row = 0;
        for (; row < count && y <= areaTop + areaHeight; y += rowH, row++) {
            String line;
            if (goals) {
                line = goalLines[row];
            } else {
                line = taskLines[row];
            }
            // Lines may start with "<group id> "; a new group gets a header icon
            int space;
            if ((space = line.indexOf(32)) != -1) {
                // Any line with a space is read as "<id> text", so the text before the first space
                // must parse as an int, or NumberFormatException ends the draw.
                int id = Integer.parseInt(line.substring(0, space));
                line = line.substring(space + 1);
                if (group != id) {
                    if (group != -1) {
                        // Later groups are pushed down by half the gap plus 9. The first line of a
                        // group shares the icon row, lowered by the other half of the gap.
                        y += (groupGap >> 1) + 9;
                    }
                    group = id;
                    drawSprite(1, iconX, y, 20, 0);
                    int mark;
                    if (goals) {
                        mark = goalState(id, 1) == 1 ? 2 : 3;
                    } else {
                        mark = taskState(id, 1) == 1 ? 2 : 3;
                    }
                    if (mark == 2) {
                        drawSprite(mark, iconX + 8, y + 8, 3, 0);
                    }
                    y += groupGap >> 1;
                }
            }
            if (!goals) {
                // A trailing "(n/m)" counter is drawn in a separate colour
                String counter = line;
                // The loop leaves counter at the text from the last '(' on. "Get keys (a) (2/3)"
                // gives "(2/3)", which is cut from the line and drawn right after it.
                for (int paren = line.indexOf(40); paren != -1; paren = (counter = counter.substring(paren))
                        .indexOf(40, 1)) {}
                if (counter.indexOf(40) < counter.indexOf(47) && counter.indexOf(47) < counter.indexOf(41)) {
                    line = line.substring(0, line.length() - counter.length());
                    textGfx.setColor(58878);
                    drawText(1024, counter, textX + textWidth(1024, line), y, 20);
                }
            }
            textGfx.setColor(16777215);
            drawText(1024, line, textX, y, 20);
        }
        resetClip();
    }

    private static void drawItemPopup() {
        if (popupId == -1 && selectedItem != -1) {
            int centerY = 298 - bottomBarHeight >> 1;
            String title = STRINGS[(useAltTitle ? 71 : 72) % 65440];
            int titleH = titleHeight(1024);
            int titleW = titleWidth(1024, title);
            int width = 195;
            int height = 149;
            int sprite = inventoryValue(findInventoryIndex(selectedItem), 4);
            int rowH;
            int gap = rowH = lineHeight(1024);
            int headerH = rowH * headerLines.length;
            int spriteH = sprite != -1 ? imageHeight(sprite) : 0;
            int bodyH = rowH * bodyLines.length;
            int topH;
            int totalH;
            // Layout first tries full-row padding around the picture and the body, and shrinks it
            // to a quarter row when the total exceeds 149. With rowH 16 the padding drops from 64
            // pixels to 16.
            if ((totalH = (topH = headerH + spriteH + (rowH << 1)) + bodyH + (rowH << 1)) > 149) {
                gap = rowH >> 2;
                totalH = (topH = headerH + spriteH + (gap << 1)) + bodyH + (gap << 1);
            }
            // This grows the box by at most three rows, so height stays within 149 + 3 × rowH.
            for (int i = 0; i < 3; i++) {
                if (totalH > height) {
                    height += rowH;
                }
            }
            int overflow;
            // When the frame top would rise above 0, height shrinks by that overshoot, and top is
            // still clamped to 0 further down.
            if ((overflow = centerY - (height >> 1) - titleH) < 0) {
                height += overflow;
            }
            // If it still does not fit, 17 extra pixels make room for the scroll bar.
            if (totalH > height) {
                width += 17;
            }
            if (titleW > width - 16) {
                if (titleW < 224) {
                    titleW = (width = titleW + 16) - 16;
                } else {
                    if (width < 240) {
                        width = 240;
                    }
                    titleW = width;
                }
            }
            if (openAnimation(0, 400, 1) > 0) {
                return;
            }
            int left = 120 - (width >> 1);
            int top = centerY - (height >> 1) - titleH;
            int frameH = height + titleH;
            if (top < 0) {
                top = 0;
            }
            drawDialogFrame(-2048, left, top, width, frameH, titleW, titleH);
            int y = top + titleH;
            int innerH = frameH - titleH;
            drawTitleText(1024, title, 17, left + width - titleW + 8, y - lineHeight(1024), titleW - 16, 58878);
            if (focusIndex == 6) {
                addHitArea(left, y, width, innerH, 6);
            }
            if (totalH <= innerH) {
                y += innerH - totalH >> 1;
            }
            int x = left + (width >> 1);
            // The first header line sits a full gap below the title when everything fits, and half
            // a gap below when the body scrolls.
            int lineY = y + (gap >> (totalH <= innerH ? 0 : 1));
            textGfx.setColor(16777215);
            for (int i = 0; i < headerLines.length; i++) {
                drawText(1024, headerLines[i], x, lineY, 17);
                lineY += rowH;
            }
            int spriteY = lineY + gap;
            if (sprite != -1) {
                drawBox(13, 13, x - 17, spriteY + (spriteH - 35 >> 1), 35);
                drawSprite(sprite, x, spriteY, 17, 0);
            }
            int bodyY = spriteY + (spriteH + gap);
            if (totalH > innerH) {
                // Body does not fit: draw a scroll bar and clip the body text
                x -= 7;
                int maxW = 0;
                for (int i = 0; i < bodyLines.length; i++) {
                    int lineW;
                    if ((lineW = textWidth(1024, bodyLines[i])) > maxW) {
                        maxW = lineW;
                    }
                }
                // The bar sits right of the widest body line, at the centre x plus half of (widest
                // + 15).
                int barX = x + (maxW + 7 + 8 >> 1);
                int barY = bodyY + gap;
                int barH;
                // viewH equals innerH - topH - 2 × gap, and totalH > innerH means bodyH exceeds
                // it. bodyScrollMax is therefore always positive, and the thumb position below
                // never divides by zero.
                int viewH = (barH = innerH - topH - (gap << 2)) + (gap << 1);
                bodyScrollMax = bodyH - viewH;
                drawScrollTrack(15, barX, barY, 3, barH, 0);
                resetClip();
                drawSprite(6, barX + 1, barY + bodyScroll * barH / bodyScrollMax, 3, 0);
                // The highlight is started only while scrollHintShown is 0, and setting it here
                // keeps the highlight from repeating.
                if (scrollHintShown == 0) {
                    scrollHintShown = 1;
                    startHighlight(2, left - (titleH >> 1), bodyY - (titleH >> 1), width + titleH,
                            innerH - topH + titleH, true);
                }
                setClip(left, bodyY, width, viewH);
            }
            textGfx.setColor(16777215);
            for (int i = 0; i < bodyLines.length; i++) {
                drawText(1024, bodyLines[i], x, bodyY - bodyScroll, 17);
                bodyY += rowH;
            }
            resetClip();
        }
    }

    private static void drawTopButtons(int top) {
        int iconY = top + 14;
        int x = 3;
        int firstW = imageWidth(9);
        int iconW = imageWidth(9);
        firstW += 12;
        // The first button is at least twice the icon width.
        if (firstW < iconW << 1) {
            firstW = iconW << 1;
        }
        if (showFirstButton) {
            boolean focused = focusIndex == 0;
            boolean enabled;
            if (enabled = activeTab != 1 && activeTab != 2 && ((lockOverride || !inputLocked) & !isBusy())) {
                addHitArea(3, top, firstW, 29, 0);
            } else {
                focused = false;
            }
            // The first button looks enabled only while no script has run.
            drawButton(-1024, -1023, 3, top, firstW, enabled && !scriptRan, focused);
            drawSprite(activeTab == 0 ? 8 : 9, 3 + (firstW >> 1), iconY, 3, 0);
            x = 3 + (firstW + 3);
        }
        int goalW = imageWidth(10);
        goalW += 6;
        int goalsDone = countGoals(1);
        int goalsOpen = countGoals(0);
        // The text reads done/total, e.g. "2/5" for 2 done and 3 open.
        String goalText = "" + goalsDone + "/" + (goalsOpen + goalsDone);
        int goalTextW = textWidth(1024, goalText);
        int goalButtonW = goalW + (goalTextW + 3);
        if (goalsDone + goalsOpen > 0) {
            boolean focused = focusIndex == 1;
            boolean enabled = focusIndex != 6 && ((lockOverride || !inputLocked) & !isBusy());
            if (blinkHint) {
                // Focus shows while hintTimer % 600 < 300, and blinking ends past 1650. That gives
                // three lit phases: 0-299, 600-899 and 1200-1499.
                if (hintTimer % 600 < 300) {
                    focused = true;
                }
                if (hintTimer > 1650) {
                    blinkHint = false;
                }
            }
            if (activeTab == 1) {
                // The centre of the open tab's button becomes the cursor position.
                cursorX = x + (goalButtonW >> 1);
                cursorY = iconY;
            }
            if (enabled) {
                addHitArea(x, top, goalButtonW, 29, 1);
            } else {
                focused = false;
            }
            drawButton(-1024, -1023, x, top, goalButtonW, enabled, focused);
            // The icon is centred in the space to the right of the count text.
            drawSprite(10, x + (goalButtonW + goalTextW >> 1), iconY, 3, 0);
            textGfx.setColor(16777215);
            drawText(1024, goalText, x + 3, iconY - (lineHeight(1024) >> 1), 20);
            x += goalButtonW + 3;
        }
        int tasksOpen = countTasks(0);
        int tasksDone = countTasks(1);
        String taskText = "" + tasksDone + "/" + (tasksDone + tasksOpen);
        int taskW = imageWidth(12);
        taskW += 6;
        int taskTextW = textWidth(1024, taskText);
        int taskButtonW = taskW + (taskTextW + 3);
        if (tasksDone + tasksOpen > 0) {
            boolean focused = focusIndex == 2;
            boolean enabled = focusIndex != 6 && ((lockOverride || !inputLocked) & !isBusy());
            if (activeTab == 2) {
                cursorX = x + (taskButtonW >> 1);
                cursorY = iconY;
            }
            if (enabled) {
                addHitArea(x, top, taskButtonW, 29, 2);
            } else {
                focused = false;
            }
            drawButton(-1024, -1023, x, top, taskButtonW, enabled, focused);
            drawSprite(12, x + (taskButtonW + taskTextW >> 1), iconY, 3, 0);
            textGfx.setColor(16777215);
            drawText(1024, taskText, x + 3, iconY - (lineHeight(1024) >> 1), 20);
        }
        // The corner button is hidden while input is locked, unless the current slot state is 2.
        // The slot state counts as 0 before the slots are ready or when no slot is chosen, and the
        // button is also hidden on tab 0 when hideCornerButton is set.
        if (!lockOverride && inputLocked && (slotsReady && slotIndex >= 0 ? slotStates[slotIndex] : 0) != 2
                || activeTab == 0 && hideCornerButton) {
            return;
        }
        int cornerIcon = 11;
        if (activeTab == 1 || activeTab == 2 || focusIndex == 6) {
            cornerIcon = 0;
        }
        int cornerX = 217;
        boolean pressed = false;
        int hitTop = top;
        addHitArea(213, hitTop, 28, 28, 3);
        // The button is drawn pressed, shifted 3 pixels, only when both the press point and the
        // current pointer lie inside the 28 × 28 box.
        if ((lockOverride || !inputLocked) && !isBusy() && isInputEnabled(251)
                && pointInRect(pressX, pressY, 213, hitTop, 28, 28)
                && pointInRect(pointerX, pointerY, 213, hitTop, 28, 28)) {
            cornerX += 3;
            top += 3;
            pressed = true;
        }
        boolean focused = pressed | (focusIndex == 3 && !isBusy());
        drawButton(-1022, -1021, cornerX, top, 20, (lockOverride || !inputLocked) & !isBusy(), focused);
        drawSprite(cornerIcon, cornerX + 10, top + 14, 3, 0);
    }

    private static void saveInventory() {
        if (inventory == null) {
            return;
        }
        int length = inventory.length;
        try {
            // The record holds the int field count (entries × 5), then every field in order,
            // big-endian as DataOutputStream writes it.
            stringBuffer = new ByteArrayOutputStream();
            (dataWriter = new DataOutputStream(stringBuffer)).writeInt(length);
            for (int i = 0; i < length; i++) {
                // The first two fields of each entry are stored as bytes
                if (i % 5 <= 1) {
                    // writeByte keeps only the low 8 bits and loadInventory sign-extends them.
                    // Columns 0 and 1 therefore round-trip only within -128..127; 200, for
                    // example, comes back as -56.
                    dataWriter.writeByte(inventory[i]);
                } else {
                    dataWriter.writeInt(inventory[i]);
                }
            }
        } catch (Exception e) {}
        byte[] data = stringBuffer.toByteArray();
        stringBuffer = null;
        dataWriter = null;
        writeRecord("nciInv", data);
    }

    private static void loadInventory() {
        byte[] data;
        if ((data = readRecord("nciInv")) == null) {
            return;
        }
        try {
            // Values go into the existing inventory array, which must already hold at least the
            // stored count. A larger count throws, and the catch keeps the entries read so far.
            ByteReader reader = openReader(data);
            recordReader = reader;
            // If the reader cannot supply the bytes, the count becomes -1 and the loop does not
            // run.
            int count = (reader.pos += 4) > recordReader.limit && !fillReader(recordReader, 4) ? -1
                    : recordReader.data[recordReader.pos - 4] << 24
                    | (recordReader.data[recordReader.pos - 3] & 0xff) << 16
                    | (recordReader.data[recordReader.pos - 2] & 0xff) << 8
                    | recordReader.data[recordReader.pos - 1] & 0xff;
            for (int i = 0; i < count; i++) {
                int[] target = inventory;
                int value;
                if (i % 5 <= 1) {
                    // A short read yields -1. Otherwise the (int) cast sign-extends the byte,
                    // matching the signed writeByte range.
                    value = ++recordReader.pos > recordReader.limit && !fillReader(recordReader, 1) ? -1
                            : (int) recordReader.data[recordReader.pos - 1];
                } else {
                    value = (recordReader.pos += 4) > recordReader.limit && !fillReader(recordReader, 4) ? -1
                            : recordReader.data[recordReader.pos - 4] << 24
                            | (recordReader.data[recordReader.pos - 3] & 0xff) << 16
                            | (recordReader.data[recordReader.pos - 2] & 0xff) << 8
                            | recordReader.data[recordReader.pos - 1] & 0xff;
                }
                target[i] = value;
            }
            recordReader = closeReader(recordReader);
        } catch (Exception e) {}
    }

    private static int countInventory(int item) {
        return tableCount(inventory, 5, item);
    }

    private static boolean changeInventory(int item, int mode) {
        boolean added = false;
        if (mode == 1) {
            notifyItem(item, true);
            // The item must be in the table, because index -1 would read before the array start.
            // Bit 5 of column 1 makes mode 1 return false after the notification has already gone
            // out.
            int index = tableFind(inventory, 5, item);
            if ((inventory[index * 5 + 1] >> 5 & 1) != 0) {
                return false;
            }
            added = true;
        }
        return tableSet(inventory, 5, item, mode, added);
    }

    private static int inventoryValue(int index, int column) {
        return inventory[index * 5 + column];
    }

    private static int findInventoryIndex(int item) {
        return tableFind(inventory, 5, item);
    }

    private static int nextInventoryEntry(int index, int type) {
        int[] table = inventory;
        int wanted = 1;
        index++;
        int offset = index * 5;
        int entries = table.length / 5;
        while (index < entries) {
            // Column 1 holds a type in its low 5 bits, and only type 1 entries are returned. The
            // search starts after index and gives -1 when none is left.
            if ((table[offset + 1] & 0x1f) == wanted) {
                return index;
            }
            index++;
            offset += 5;
        }
        return -1;
    }

    private static int previousInventoryEntry(int index, int type) {
        int[] table = inventory;
        int wanted = 1;
        index--;
        int offset = index * 5;
        while (index >= 0) {
            if ((table[offset + 1] & 0x1f) == wanted) {
                return index;
            }
            index--;
            offset -= 5;
        }
        return -1;
    }

    private static void addHitArea(int x, int y, int width, int height, int id) {
        // Each id keeps one slot: an existing id is moved, otherwise the first free (-1) slot is
        // used. When all 64 slots are taken the area is silently dropped, and hitId must be filled
        // with -1 before first use.
        for (int i = 0; i < 64; i++) {
            if (hitId[i] == id) {
                hitX[i] = x;
                hitY[i] = y;
                hitW[i] = width;
                hitH[i] = height;
                return;
            }
        }
        int slot = 0;
        while (hitId[slot] != -1) {
            if (++slot >= 64) {
                return;
            }
        }
        hitX[slot] = x;
        hitY[slot] = y;
        hitW[slot] = width;
        hitH[slot] = height;
        hitId[slot] = id;
    }

    private static int findHitArea(int x, int y) {
        int found = -1;
        for (int i = 0; i < 64; i++) {
            // Edges are inclusive, so a 28-wide area at 213 accepts x from 213 to 241. Among
            // overlapping areas the first id up to 999 wins, while an id above 999 is replaced by
            // any later match.
            if (hitId[i] != -1 && hitX[i] <= x && hitX[i] + hitW[i] >= x && hitY[i] <= y && hitY[i] + hitH[i] >= y
                    && (found == -1 || found > 999)) {
                found = hitId[i];
            }
        }
        return found;
    }

    private static void removeHitArea(int id) {
        removeHitAreas(id, id);
    }

    /** Clears hit areas with ids in [from, to]; from == -1 clears all. */
    private static void removeHitAreas(int from, int to) {
        for (int i = 0; i < 64; i++) {
            if (hitId[i] >= from && hitId[i] <= to || from == -1) {
                hitId[i] = -1;
            }
        }
    }

    private static int loadScript(int[] script, int pos) {
        clearState(5);
        int length = 0;
        currentNode = script[pos + 1];
        targetNode = script[pos + 2];
        lastNode = currentNode;
        // Node positions are 16.16 fixed point, and maxNodeFixed is the larger of the start and
        // target nodes.
        currentNodeFixed = prevNodeFixed = currentNode << 16;
        maxNodeFixed = (currentNode >= targetNode ? currentNode : targetNode) << 16;
        pos += 3;
        scriptRan = false;
        // Header commands run until the first node marker
        while (script[pos] != -16777164) {
            switch (script[pos]) {
                case -16777212:
                    pos = runScript(script, pos, -1, false, true, false);
                    scriptRan = true;
                    continue;
                case -16777208:
                case -16777207:
                    {
                        // A marker command is three words and fills slot 0 or 1 with an id and a
                        // value.
                        int slot = script[pos] == -16777208 ? 0 : 1;
                        markerIds[slot] = script[pos + 1];
                        markerValues[slot] = script[pos + 2];
                        pos += 3;
                        continue;
                    }
                default:
                    continue;
            }
        }
        // scriptData receives the node section from the first marker up to, but not including, the
        // -16777165 end word, so length is end - pos. The return value points just past that end
        // word.
        int end = pos;
        do {
            length++;
            end++;
        } while (script[end] != -16777165);
        scriptData = null;
        scriptData = new int[length];
        System.arraycopy(script, pos, scriptData, 0, length);
        // Marker slots 2 and 3 are cleared only when no header script ran. A header script also
        // sets scriptRan, which blocks useItemAtNode.
        if (noIntroScript = !scriptRan) {
            for (int i = 0; i < 2; i++) {
                markerIds[i + 2] = -1;
            }
        }
        enterTimer = 300;
        exitTimer = 300;
        scriptPos = 0;
        seekNode(currentNode);
        pendingNode = -1;
        nodeEntered = false;
        nodeFinished = false;
        stayedOnNode = false;
        stepMarker = -1;
        return end + 1;
    }

    private static boolean seekNode(int node) {
        scriptPos = 0;
        while (scriptPos < scriptData.length) {
            // The word after a node marker holds the node number in its low 8 bits and the
            // per-action seen flags from bit 8 up, so node numbers run 0..255. If no node matches,
            // scriptPos ends at scriptData.length.
            if (scriptData[scriptPos] == -16777164 && (scriptData[scriptPos + 1] & 0xff) == node) {
                return true;
            }
            scriptPos++;
        }
        return false;
    }

    private static void runNodeAction(int action, int item) {
        boolean found = false;
        int pos = scriptPos + 2;
        do {
            // Entries of the current node are scanned up to the next -16777163 word. The item
            // action matches only when its third word is the same item, and its fourth word
            // decides whether the item is passed to changeInventory with mode 0.
            if (scriptData[pos] == action && (action != -16777156 || scriptData[pos + 2] == item)) {
                int step = scriptData[pos + 1];
                // Each action and item pair owns one bit of the node word. The action -16777162
                // with item -1 maps to bit 8, and the item action -16777156 maps to bit 11 + (item
                // + 1). Item ids must stay at or below 19 to keep that bit inside the int, because
                // Java masks the shift count to five bits and a larger id would land in the low
                // byte that holds the node number.
                int bit = 8 + (action - -16777162 >> 1) + (item - -1);
                boolean seenBefore = (scriptData[scriptPos + 1] & 1 << bit) != 0;
                scriptData[scriptPos + 1] |= 1 << bit;
                if (action == -16777156 && scriptData[pos + 3] != 0) {
                    changeInventory(item, 0);
                }
                // The item action carries two extra words (item and flag) before its body.
                int body = pos + (action == -16777156 ? 4 : 2);
                int previous = currentNode;
                currentNode += step;
                int direction = targetNode > previous ? 1 : -1;
                // Do not step past the target node
                if (currentNode * direction > targetNode * direction) {
                    currentNode = targetNode;
                }
                // A step that points away from the target plays effect 1.
                if (step * direction < 0) {
                    playEffect(1);
                }
                if (step != 0) {
                    stepMarker = -1;
                }
                runScript(scriptData, body, seenBefore ? 92 : -1, false, false, currentNode == targetNode);
                scriptRan = true;
                found = true;
                break;
            }
            pos++;
        } while (scriptData[pos] != -16777163);
        boolean fallbackNode = (scriptData[scriptPos + 1] & 0xff) == 100;
        boolean retried = false;
        // On a miss the lookup order is: this node with the item, node 100 with the item, this
        // node with the generic action (item -1), then node 100 generic. A miss on the last one
        // stops here, so the recursion is at most three levels deep.
        if (!found & !(fallbackNode && item == -1)) {
            // Retry with the generic action, then with the fallback node 100
            if (fallbackNode && item != -1) {
                item = -1;
                retried = seekNode(currentNode);
            } else {
                retried = seekNode(100);
            }
            if (retried) {
                runNodeAction(action, item);
            }
        }
        // Only the innermost call commits the move, since every caller that recursed has retried
        // set. Fixed-point positions and scriptPos are therefore updated once per action.
        if (!retried) {
            nodeMoving = false;
            // Positions are 16.16 fixed point. Moving from node 3 to 5 leaves lastNode at 3 and
            // currentNodeFixed at 5 << 16 (327680).
            prevNodeFixed = currentNodeFixed;
            lastNode = currentNodeFixed >> 16;
            currentNodeFixed = currentNode << 16;
            seekNode(currentNode);
            if (exitTimer >= 0) {
                exitTimer = -1;
            }
        }
    }

    private static boolean useItemAtNode(int item, int position) {
        // Items can be used only while no script has run yet. stayedOnNode then records whether
        // the action left the integer node unchanged.
        if (!scriptRan && position < 259) {
            runNodeAction(-16777156, item);
            stayedOnNode = lastNode == currentNodeFixed >> 16;
            return true;
        }
        return false;
    }
}
