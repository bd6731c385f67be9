import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static ByteReader dataReader;
    private static ByteReader recordReader;
    private static int[] valueTable;
    private static int valueCount;
    private static byte[] pngEndTag = "IEND".getBytes();
    private static byte[] pngDataTag = "IDAT".getBytes();
    private static int pngDataLength;
    private static Graphics imageGraphics = null;
    private static int gameTime;
    private static int gameState;
    private static byte[] settings;
    private static int loadStage;
    private static int loadStep;
    private static int loadTotal;
    /** Общий пул сообщений */
    private static String[] strings = new String[334];
    private static Graphics graphics;
    private static ByteArrayOutputStream byteOutput;
    private static DataOutputStream dataOutput;
    private static boolean isPause;
    private static int tickCount;
    private static int frameDelay;
    private static int lastKey;
    private static int keyMask;
    private static int pointerX;
    private static int pointerY;
    private static int pointerTime;
    private static Actor[] actors;
    private static String text;
    private static Level[] levels;
    private static boolean canHaggle;
    private static int[] extraValues;
    private static boolean dirty;
    private static String statusText;
    private static boolean isVisible;
    private static int targetX;
    private static int targetY;
    private static boolean inputConsumed;
    private static int gameMode;
    private static boolean puzzleSolved;
    private static int scrollX;
    private static int scrollY;
    private static int viewWidth;
    private static int viewHeight;
    private static int[] savedFirst;
    private static int[] savedSecond;
    private static boolean menuLocked;
    private static boolean selectionHidden;
    private static int[] introScript;
    private static int[] script;
    private static int scriptPos;
    private static int currentValue;
    private static int targetValue;
    private static int progressMax;
    private static int progressValue;
    private static int savedStage;
    private static int progressGoal;
    private static int menuSelection;
    private static boolean progressBlink;
    private static boolean showTarget;
    private static int menuSlide;
    private static int panelSlide;
    private static boolean stackedButtons;
    private static int hintIndex;
    private static int[] pieceData;
    private static int[] pieceState;
    private static int[] pieceIndex;
    private static int[] pieceRotation;
    private static int[] piecePosition;
    private static int puzzleMode;
    private static int selectedPiece;
    private static int zoomMode;
    private static int spacingMode;
    private static int slotStart;
    private static int pieceCount;
    private static int slotSize;
    private static int stripLength;
    private static int stripOffset;
    private static boolean exitRequested;
    private static int focus;
    private static boolean moved;
    private static int savedScrollX;
    private static int savedScrollY;
    private static int cooldown;
    private static int screenState;
    private static int messageKind;
    private static int messageDelay;

    /**
     * Runs only when introScript is set. Record layout: currentValue and savedStage as bytes, the
     * showTarget flag, then savedFirst[0], savedSecond[0], savedFirst[1], savedSecond[1] as bytes,
     * then one int per save marker. Values outside -128..127 wrap when cast to a byte.
     */
    private static void saveIntState() {
        if (introScript == null) {
            return;
        }
        try {
            byteOutput = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(byteOutput);
            dataOutput.writeByte((byte) currentValue);
            dataOutput.writeByte((byte) savedStage);
            dataOutput.writeBoolean(showTarget);
            for (int index = 0; index <= 1; index++) {
                dataOutput.writeByte((byte) savedFirst[index]);
                dataOutput.writeByte((byte) savedSecond[index]);
            }
            // Values that follow the save marker in the script are stored
            for (int count = 0; count < script.length; count++) {
                if (script[count] == -16777164) {
                    // Reads the entry after the marker, so a save marker must never be the last
                    // script entry.
                    dataOutput.writeInt(script[count + 1]);
                }
            }
        } catch (Exception exception) {
            // ignored
        }
        // byteOutput exists before any write, so after an exception the bytes written so far are
        // still saved.
        byte[] bytearray = byteOutput.toByteArray();
        byteOutput = null;
        dataOutput = null;
        saveRecord("nciInt", bytearray);
    }

    private static void drawSelectionMenu() {
        if (!puzzleSolved) {
            drawChoice(1, false);
            drawChoice(0, false);
        } else {
            paintDialog();
            setClipRect(0, 0, 240, 298);
        }
        // Panel with the target title and the progress bar
        if (showTarget && panelSlide <= 0) {
            int titleId = targetValue > 2 ? 94 : 95;
            int textWidth = measureText(1024, strings[titleId % 65440]);
            int fontHeight = getFontHeight(1024);
            if (textWidth > 208) {
                textWidth = 208;
            }
            // The text is clamped to 208 and the panel is at least 80 + 32 = 112 wide, so it never
            // exceeds the 240 screen width. For example, text 150 gives a panel of 182.
            int panelWidth = (textWidth >= 80 ? textWidth : 80) + 32;
            int panelHeight = fontHeight + 16 + 12;
            // The panel slides in from the top only when it is shorter than 89 (89 + 209 = 298);
            // otherwise it comes from the bottom.
            boolean fromTop = panelHeight + 205 + 4 < 298;
            // Shift binds looser than minus, so this is (240 - panelWidth) / 2. A width of 182
            // gives 29.
            int middleX = 240 - panelWidth >> 1;
            int startY;
            int travel;
            if (fromTop) {
                startY = -panelHeight;
                travel = panelHeight + 4;
            } else {
                startY = 298;
                travel = -panelHeight - 4 - 15;
            }
            if (menuSlide != 0) {
                // A menuSlide magnitude of 300 means the full travel. 150 moves the panel halfway.
                startY += travel * absValue(menuSlide) / 300;
            }
            if (panelSlide < -1500) {
                // This branch runs only below -1500, so the excess beyond 1500 retracts the panel
                // at the same 300-per-travel rate.
                startY -= travel * (absValue(panelSlide) - (panelSlide > 0 ? 0 : 1500)) / 300;
            }
            int panelY;
            if ((panelY = pickByFlags(startY, fromTop ? -travel : 298, 3)) > -travel && panelY < 298) {
                if (fromTop) {
                    drawFrameOutline(-2048, middleX, panelY, panelWidth, panelHeight);
                }
                panelY += 4;
                drawScrollingText(1024, strings[titleId % 65440], 17, 240 - textWidth >> 1, panelY, textWidth, 58878);

                // Progress bar
                int barY = panelY + (fontHeight + 4);
                // Both values carry a 65536 offset. For example, progress 65536+30 of max 65536+60
                // gives a 40 pixel bar.
                int barWidth = 80 * (progressValue - 65536) / (progressMax - 65536);
                graphics.setColor(16777215); // Frame.
                graphics.drawRect(80, barY, 79, 15);
                graphics.setColor(138066); // Fill.
                barY++;
                graphics.fillRect(81, barY, 78, 14);
                // The fill is steady at the goal or when blinking is off. Otherwise it shows for
                // 150 of every 300 ticks.
                if (progressValue == progressGoal // If equal to the final result
                        || !progressBlink || gameTime % 300 < 150) { // Or blinks
                    graphics.setColor(13697281);
                    // Two pixels narrower than the bar so the fill stays inside the frame.
                    graphics.fillRect(81, barY, barWidth - 2, 14);
                }
                setClipRect(0, 0, 240, 298);
            }
        }

        // Buttons are skipped once the menu has slid a full 300.
        if (absValue(menuSlide) < 300) {
            // Choice buttons:

            // Text inset inside a button and gap between button columns
            int outerMargin = 14;
            // Gap between button rows
            int innerMargin = 14;
            // Button titles
            int[] titles = {86, 87, 88, 89};

            // Maximum button width
            int buttonWidth = 0;
            for (int cnt = 0; cnt < 4; cnt++) {
                int width;
                if ((width = measureText(1024, strings[titles[cnt] % 65440])) > buttonWidth) {
                    buttonWidth = width;
                }
            }
            // Adds the 14 pixel text inset on both sides.
            buttonWidth += 28;
            int rowHeight = getRowHeight(1024);
            int headerWidth = measureTextWidth(1024, strings[93]);
            stackedButtons = false;
            int panelWidth;
            // The panel is as wide as two buttons plus 42, or the header plus 8, whichever is
            // larger. A widest title of 60 gives buttons of 88 and a panel of 218.
            if ((panelWidth = (buttonWidth << 1) + 42 >= headerWidth + 8 ? (buttonWidth << 1) + 42 : headerWidth + 8) > 240) {
                panelWidth = 240;
                int textWidth = buttonWidth - 28;
                // The remaining 226 pixels are split into 7 equal gaps. Text 100 gives (226 - 200)
                // / 7 = 3, below 4, so the buttons stack.
                if ((outerMargin = (226 - (textWidth << 1)) / 7) < 4) {
                    // Two columns do not fit: buttons are placed one below another
                    outerMargin = 14;
                    innerMargin = 4;
                    stackedButtons = true;
                    if (headerWidth > 240) {
                        headerWidth = 240;
                    }
                    int headerSpace = headerWidth + 8;
                    // Clamping the text to 198 keeps textWidth + 42 within the 240 screen.
                    if (textWidth > 198) {
                        textWidth = 198;
                    }
                    panelWidth = textWidth + 42 >= (headerSpace > 240 ? headerWidth : headerSpace)
                            ? textWidth + 42 : headerSpace > 240 ? headerWidth : headerSpace;
                }
                // Button width becomes the text width plus the recomputed margin on each side.
                buttonWidth = textWidth + (outerMargin << 1);
            } else if (panelWidth < 196) {
                // Narrow panels are widened by 112, but never beyond 196.
                panelWidth = panelWidth + 112 <= 196 ? panelWidth + 112 : 196;
            }

            int panelX = 240 - panelWidth >> 1;
            int panelHeight;
            if (stackedButtons) {
                panelHeight = rowHeight + innerMargin * 6 + 116;
            } else {
                panelHeight = rowHeight + 16 + (innerMargin << 1) + 58;
            }
            int panelY;
            if ((panelY = pickByFlags(4 + (-panelHeight - 4) * absValue(menuSlide) / 300, -panelHeight, 3)) > -panelHeight) {
                // If the panel is at least partially on the screen
                drawPanel(-2048, panelX, panelY, panelWidth, panelHeight, headerWidth, rowHeight);
                drawScrollingText(1024, strings[93], 17, panelX + panelWidth - headerWidth + 8,
                        panelY + rowHeight - getFontHeight(1024), headerWidth - 16, 58878);

                int contentY = panelY + rowHeight;
                int buttonsY;
                if (stackedButtons) {
                    buttonsY = contentY + (innerMargin * 3 >> 1);
                } else {
                    buttonsY = contentY + ((innerMargin + 16 >> 1) + 3);
                }
                // Centers one column when stacked, or two buttons with one gap between them.
                int buttonsX = panelX + (panelWidth - (stackedButtons ? buttonWidth : (buttonWidth << 1) + outerMargin) >> 1);
                boolean isActive = !menuLocked && !isPopupShown() && menuSlide == 0;
                for (int cnt = 0; cnt < 4; cnt++) {
                    // In two columns, odd buttons go to the right column.
                    int x = buttonsX + ((cnt & 1) == 1 && !stackedButtons ? buttonWidth + outerMargin : 0);
                    // The row pitch is the 29 pixel button height plus the row gap. Stacked
                    // buttons use one row each; otherwise two buttons share a row.
                    int y = buttonsY + (innerMargin + 29) * (cnt >> (stackedButtons ? 0 : 1));
                    boolean isSelected = !selectionHidden && menuSelection == cnt
                            || cnt == 3 && settings[6] == 1 && hintIndex >= 0 && gameTime % 600 < 300;
                    drawButton(-1022, -1021, x, y, buttonWidth, isActive, isActive & isSelected);
                    // Area ids 1000..1003 correspond to buttons 0..3.
                    setRect(x, y, buttonWidth, 29, cnt + 1000);
                    graphics.setColor(isActive & isSelected ? 16777215 : 11367);
                    drawScrollingText(isActive & isSelected ? 1024 : 0, strings[titles[cnt] % 65440], 17, x + outerMargin,
                            y + (29 - getFontHeight(1024) >> 1), buttonWidth - (outerMargin << 1),
                            isActive & isSelected ? 16777215 : 11367);
                }
            }
        }
    }

    private static void drawMessage() {
        // Nothing is drawn until messageDelay reaches zero.
        if (messageDelay != 0) {
            return;
        }
        String mesText = "";
        // Screen state 7 shows a single string for message kinds 1, 2 and 4.
        if (screenState == 7 && (messageKind == 1 || messageKind == 2 || messageKind == 4)) {
            switch (messageKind) {
                case 1:
                case 4:
                    mesText = strings[325];
                    break;
                case 2:
                    mesText = strings[(65535 + lookupValue(screenState, 0)) % 65440];
                    break;
                default:
                    break;
            }
        } else {
            // The kind 1 text and the mode 4 suffix are joined by a blank line only when both are
            // present.
            mesText =
                (messageKind == 1 ? strings[(65535 + lookupValue(screenState, 0)) % 65440] : "")
                + (gameMode == 4 ? (""
                    + (messageKind == 1 ? "\n\n" : "")
                    + strings[(targetValue > 2 ? 90 : 91) % 65440]) : "");
        }
        // Breaking text into lines
        String[] messageLines = wrapTextToWidth(mesText, 237, 1024);
        int lonT = 0;
        // Text length
        for (int cnt = 0; cnt < messageLines.length; cnt++) {
            lonT += messageLines[cnt].length();
        }

        // textLength is the full character total, so every line below is drawn whole. A smaller
        // value would cut the text after that many characters.
        int textLength = lonT;
        // Centers the block vertically. For example, 3 lines of height 20 start at (298 - 60) / 2
        // = 119.
        int textY = 298 - getFontHeight(1024) * messageLines.length >> 1;
        int rendered = 0;
        for (int cnt2 = 0; cnt2 < messageLines.length; cnt2++) {
            int rendersLine = textLength - rendered;
            if (rendersLine <= 0) {
                break;
            }
            int currLength = messageLines[cnt2].length();
            if (rendersLine > currLength) {
                rendersLine = currLength;
            }
            graphics.setColor(16777215);
            // x = 120 is the screen center; anchor 17 is Graphics.HCENTER | Graphics.TOP.
            drawText(1024, messageLines[cnt2].substring(0, rendersLine), 120, textY, 17);
            // Remember how many characters have been rendered already
            rendered += currLength;
            textY += getFontHeight(1024);
        }
        clearStrings(messageLines);
    }

    /**
     * Scans the current script block for a step command keyed by paramWith and adds its step,
     * stopping at the target value. Returns false only when findStateCommand reports a match. A
     * matching step command, or the end case with paramWith -1, always returns true.
     */
    private static boolean canPlaceAt(int paramWith) {
        boolean wlpath = false;
        int p = scriptPos + 2;
        int curCA = currentValue;
        // The loop checks at least one entry and relies on the end marker being present in the
        // script.
        do {
            if (script[p] == -16777156 && script[p + 2] == paramWith) {
                int previous = curCA;
                curCA += script[p + 1];
                // Do not step past the target value
                int direction = targetValue > previous ? 1 : -1;
                if (curCA * direction > targetValue * direction) {
                    curCA = targetValue;
                }
                wlpath = true;
                break;
            }
            p++;
        } while (script[p] != -16777163);

        // Only the low byte of the entry is compared.
        boolean isEnd = (script[scriptPos + 1] & 0xff) == 100;
        boolean wlpath2 = false;
        if (!wlpath && !(isEnd && paramWith == -1)) {
            if (isEnd && paramWith != -1) {
                wlpath2 = findStateCommand(curCA);
            } else {
                wlpath2 = findStateCommand(100);
            }
        }

        if (!wlpath2) {
            return true;
        }
        return false;
    }

    private static void savePuzzleState() {
        try {
            byteOutput = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(byteOutput);
            // The first byte lets loadPuzzleState reject a record saved for a different piece
            // count.
            dataOutput.writeByte((byte) (2 + pieceCount));
            dataOutput.writeByte((byte) selectedPiece);
            dataOutput.writeByte((byte) puzzleMode);
            for (int count = 0; count < pieceCount; count++) {
                // Only placed pieces (state 3) are stored. Every other state loads back as 1.
                dataOutput.writeBoolean(pieceState[count] == 3);
            }
        } catch (Exception exception) {
            // ignored
        }
        byte[] bytearray = byteOutput.toByteArray();
        byteOutput = null;
        dataOutput = null;
        saveRecord("nciPuz", bytearray);
    }

    private static void loadPuzzleState() {
        byte[] bytearray = loadRecord("nciPuz");
        if (bytearray == null) {
            return;
        }
        try {
            recordReader = openReader(bytearray);
            // Size of the record
            if ((++recordReader.position > recordReader.limit && !tryPeek(recordReader, 1)
                    ? (byte) -1 : recordReader.data[recordReader.position - 1]) != 2 + pieceCount) {
                return;
            }
            selectedPiece = ++recordReader.position > recordReader.limit && !tryPeek(recordReader, 1)
                    ? -1 : (int) recordReader.data[recordReader.position - 1];
            puzzleMode = ++recordReader.position > recordReader.limit && !tryPeek(recordReader, 1)
                    ? -1 : (int) recordReader.data[recordReader.position - 1];
            for (int count = 0; count < pieceCount; count++) {
                if ((++recordReader.position > recordReader.limit && !tryPeek(recordReader, 1)
                        ? (byte) -1 : recordReader.data[recordReader.position - 1]) != 0) {
                    // Restored placed pieces always get rotation 0.
                    pieceState[count] = 3;
                    pieceRotation[count] = 0;
                } else {
                    pieceState[count] = 1;
                }
            }
            recordReader = reopenReader(recordReader);
        } catch (Exception exception) {
            // ignored
        }

        // Resetting slotSize forces layoutPieces to recompute slot sizes and reshuffle the strip.
        slotSize = 0;
        stripLength = layoutPieces(1, 0);
        // A strip shorter than 182 is centered. Length 100 gives an offset of 70.
        if (182 > stripLength) {
            stripOffset = 240 - stripLength >> 1;
        }

        // An unsolved puzzle never stays in mode 0 after loading.
        if (!(puzzleSolved = restoreState(pieceData)) && puzzleMode == 0) {
            puzzleMode = 1;
        }

        focus = -1;
        moved = false;

        // Center the view on the selected piece
        int pieceX = (viewWidth >> 1) + pieceData[pieceIndex[selectedPiece] + 1];
        int pieceY = (viewHeight >> 1) + pieceData[pieceIndex[selectedPiece] + 2];
        int ox = 120 - scrollX;
        int oy = 223 - scrollY;
        // Net effect: scrollX = 120 - pieceX and scrollY = 223 - pieceY. The previous scroll
        // cancels out.
        scrollX -= pieceX - ox;
        scrollY -= pieceY - oy;

        clampScroll(false);

        // Stored after clamping, so the saved view is always within bounds.
        savedScrollX = scrollX;
        savedScrollY = scrollY;
    }

    private static int countKind(int kind) {
        int total = 0;
        for (int cnt = 0; cnt < pieceCount; cnt++) {
            if (pieceState[cnt] == kind) {
                total++;
            }
        }
        return total;
    }

    private static int findNextOf(int paramCurLev, int paramKind) {
        // Pieces of kind 1 are ordered by their position in the strip, wrapping around
        while (paramKind == 1) {
            int tarParel = stripLength + slotSize;
            int offset = -slotSize;
            if (paramCurLev >= 0 && paramCurLev < pieceCount) {
                offset = piecePosition[paramCurLev];
            }
            int curNew = -1;
            for (int cnt = 0; cnt < pieceCount; cnt++) {
                if (pieceState[cnt] == paramKind && tarParel > piecePosition[cnt] && piecePosition[cnt] > offset) {
                    tarParel = piecePosition[cnt];
                    curNew = cnt;
                }
            }
            if (curNew != -1) {
                return curNew;
            }
            paramCurLev = -1;
        }

        // Other kinds go by index. From the last index or an invalid one the search restarts at 0.
        // From any other index it returns -1 when nothing follows.
        if (paramCurLev < 0 || pieceCount - 1 <= paramCurLev) {
            paramCurLev = -1;
        }
        paramCurLev++;
        for (; paramCurLev < pieceCount; paramCurLev++) {
            if (pieceState[paramCurLev] == paramKind) {
                return paramCurLev;
            }
        }
        return -1;
    }

    private static int findPrevOf(int paramCurLev, int paramKind) {
        // Pieces of kind 1 are ordered by their position in the strip, wrapping around
        while (paramKind == 1) {
            int offset = -slotSize;
            int tarParel = stripLength + slotSize;
            if (paramCurLev >= 0 && paramCurLev < pieceCount) {
                tarParel = piecePosition[paramCurLev];
            }
            int curNew = -1;
            for (int cnt = 0; cnt < pieceCount; cnt++) {
                if (pieceState[cnt] == paramKind && offset < piecePosition[cnt] && piecePosition[cnt] < tarParel) {
                    offset = piecePosition[cnt];
                    curNew = cnt;
                }
            }
            if (curNew != -1) {
                return curNew;
            }
            paramCurLev = pieceCount;
        }

        // Index 0 or an invalid index restarts the search from the last piece.
        if (paramCurLev <= 0 || pieceCount <= paramCurLev) {
            paramCurLev = pieceCount;
        }
        paramCurLev--;
        for (; paramCurLev >= 0; paramCurLev--) {
            if (pieceState[paramCurLev] == paramKind) {
                return paramCurLev;
            }
        }
        return -1;
    }

    /**
     * Returns the strip length: one slot plus a 7 pixel gap per kind 1 piece, minus the last gap.
     * For example, 4 pieces with slot 30 give 4 * 37 - 7 = 141. With no such piece the result is
     * -7.
     */
    private static int layoutPieces(int flag4, int orient) {
        // Largest sprite size among the pieces other than the selected one
        int dopData = 0;
        for (int cnt = 0; cnt < pieceCount; cnt++) {
            int hM;
            int width = getSpriteWidth(hM = pieceData[pieceIndex[cnt]]);
            int height = getSpriteHeight(hM);
            int spacing = width > height ? width : height;
            // The selected piece is left out of the slot size.
            if (dopData < spacing && cnt != selectedPiece) {
                dopData = spacing;
            }
        }
        int total;
        // Slots only grow. A larger sprite triggers a full relayout and shuffle; otherwise the
        // strip is only compacted.
        if (dopData > slotSize) {
            if (spacingMode > 0) {
                // With extra spacing the slot is 1.5 times the largest sprite. 40 gives 60.
                slotSize = dopData + (dopData >> 1);
            } else {
                slotSize = dopData;
            }

            total = 0;
            for (int cnt = 0; cnt < pieceCount; cnt++) {
                if (1 == pieceState[cnt]) {
                    // Positions are slot centers.
                    piecePosition[cnt] = total + (slotSize >> 1);
                    total += slotSize + 7;
                }
            }

            // Shuffle the positions of pieces with the same state
            for (int cnt = 0; cnt < 25; cnt++) {
                int first = nextRandom() % pieceCount;
                int second = nextRandom() % pieceCount;
                // Only pieces in the same state trade positions.
                if (pieceState[first] == pieceState[second]) {
                    int position = piecePosition[first];
                    piecePosition[first] = piecePosition[second];
                    piecePosition[second] = position;
                }
            }
        } else {
            // Close the gap left behind the given position
            total = 0;
            for (int cnt = 0; cnt < pieceCount; cnt++) {
                if (1 == pieceState[cnt]) {
                    total += slotSize + 7;
                    // Every kind 1 piece after orient moves back by one slot, closing the gap at
                    // orient.
                    if (orient < piecePosition[cnt]) {
                        piecePosition[cnt] -= slotSize + 7;
                    }
                }
            }
        }
        total -= 7;
        return total;
    }

    private static boolean canSlide(int row) {
        // A rotated piece never fits.
        if (pieceRotation[row] != 0) {
            return false;
        }

        int centerX = scrollX + (viewWidth >> 1);
        int centerY = scrollY + (viewHeight >> 1);
        int dxCenter = centerX - targetX;
        int dyCenter = centerY - targetY;

        // In spacing mode 0, identical pieces are interchangeable. The one nearest the target, by
        // summed x and y distance, takes this row's data. To count as identical, pieces need the
        // same sprite and the same link list.
        if (spacingMode == 0) {
            // Among identical pieces take the one closest to the target
            int best = row;
            int sprite = pieceData[pieceIndex[row]];
            for (int cnt = 0; cnt < pieceCount; cnt++) {
                if (pieceState[cnt] == 1 && sprite == pieceData[pieceIndex[cnt]]) {
                    int bestX = dxCenter + pieceData[pieceIndex[best] + 1];
                    int bestY = dyCenter + pieceData[pieceIndex[best] + 2];
                    int otherX = dxCenter + pieceData[pieceIndex[cnt] + 1];
                    int otherY = dyCenter + pieceData[pieceIndex[cnt] + 2];
                    if (absValue(bestX) + absValue(bestY) > absValue(otherX) + absValue(otherY)) {
                        boolean sameLinks = true;
                        int links = pieceData[pieceIndex[best] + 5];
                        if (links == pieceData[pieceIndex[cnt] + 5]) {
                            for (int cnt2 = 0; cnt2 < links; cnt2++) {
                                if (pieceData[pieceIndex[best] + 6 + cnt2] != pieceData[pieceIndex[cnt] + 6 + cnt2]) {
                                    sameLinks = false;
                                    break;
                                }
                            }
                        } else {
                            sameLinks = false;
                        }
                        if (sameLinks) {
                            best = cnt;
                        }
                    }
                }
            }
            if (row != best) {
                int index = pieceIndex[row];
                pieceIndex[row] = pieceIndex[best];
                pieceIndex[best] = index;
            }
        }

        int offsetX = dxCenter + pieceData[pieceIndex[row] + 1];
        int offsetY = dyCenter + pieceData[pieceIndex[row] + 2];
        int wA = 0;
        int wA2 = 0;
        // In zoom mode 1, the tolerance grows by half the size gain of sprite + 4 over the sprite.
        if (zoomMode == 1) {
            int sprite;
            int width = getSpriteWidth(sprite = pieceData[pieceIndex[row]]);
            int zoomedWidth;
            if ((zoomedWidth = getSpriteWidth(sprite + 4)) > width) {
                wA = zoomedWidth - width >> 1;
            }
            int height = getSpriteHeight(sprite);
            int zoomedHeight;
            if ((zoomedHeight = getSpriteHeight(sprite + 4)) > height) {
                wA2 = zoomedHeight - height >> 1;
            }
        }
        // Within 18 pixels plus the zoom allowance on each axis.
        if (absValue(offsetX) <= wA + 18 && absValue(offsetY) <= wA2 + 18) {
            // The piece fits only if one of its linked pieces is already placed
            int links = pieceData[pieceIndex[row] + 5];
            // A piece with no links never fits.
            for (int cnt = 0; cnt < links; cnt++) {
                int linked = pieceData[pieceIndex[row] + 6 + cnt];
                if (pieceState[linked] == 3) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private static void rotatePiece(
            int paramRole,
            int paramPower) {
        int oldPo2 = 0;

        switch (pieceRotation[paramRole]) {
            case 0:
                {
                    oldPo2 = 0;
                    break;
                }
            case 1:
                {
                    oldPo2 = 1;
                    break;
                }
            case 2:
                {
                    oldPo2 = 2;
                    break;
                }
            case 3:
                {
                    oldPo2 = 3;
                    break;
                }
            default:
                break;
        }

        // Rotation is kept within 0..3, so power 3 is one step back. A negative sum matches no
        // case and leaves the rotation unchanged.
        oldPo2 = (oldPo2 + paramPower) % 4;

        switch (oldPo2) {
            case 0:
                {
                    pieceRotation[paramRole] = 0;
                    return;
                }
            case 1:
                {
                    pieceRotation[paramRole] = 1;
                    return;
                }
            case 2:
                {
                    pieceRotation[paramRole] = 2;
                    return;
                }
            case 3:
                {
                    pieceRotation[paramRole] = 3;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Returns the index of the paramZone-th slot marker counted from 0. If there are fewer
     * markers, it returns the index of the end marker, which must exist.
     */
    private static int findSlot(int paramZone) {
        int t = slotStart;
        // Walk to the end marker, counting slot markers
        while (pieceData[t] != -16777209) {
            if (pieceData[t] == -16777212) {
                if (paramZone == 0) {
                    return t;
                }
                paramZone--;
            }
            t++;
        }

        return t;
    }

    private static void handleKey(int paramKeyCode) {
        // Acts on at most one key until inputConsumed is cleared, and never after the puzzle is
        // solved.
        if (!inputConsumed && !puzzleSolved) {
            if (isKeyPressed(paramKeyCode, 199)) {
                inputConsumed = true;
                exitRequested = true;
                return;
            }

            if (focus != -1) {
                if (isKeyPressed(paramKeyCode, 204)) {
                    inputConsumed = true;
                    rotatePiece(focus, 3);
                    // Rotation starts a 3000 cooldown.
                    cooldown = 3000;
                    return;
                }
                if (isKeyPressed(paramKeyCode, 204)) {
                    inputConsumed = true;
                    rotatePiece(focus, 1);
                    cooldown = 3000;
                    return;
                }
            }

            int wMo = 0;
            // Strip navigation is allowed only while no piece is in state 2 and the strip is not
            // empty. This also keeps findPrevOf and findNextOf from looping forever.
            if (countKind(2) == 0) {
                wMo = countKind(1);
            }

            if (isKeyPressed(paramKeyCode, 131076) && wMo > 0) {
                inputConsumed = true;
                focus = findPrevOf(focus, 1);
                moved = true;
                return;
            }

            if (isKeyPressed(paramKeyCode, 131078) && wMo > 0) {
                inputConsumed = true;
                focus = findNextOf(focus, 1);
                moved = true;
                return;
            }
        }
    }
}
