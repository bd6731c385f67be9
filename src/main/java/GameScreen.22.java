import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static final int FONT_NORMAL = 1024;

    private static final int COLOR_BLACK = 0;
    private static final int COLOR_WHITE = 16777215;

    private static DataReader mainReader;
    private static DataReader auxReader;
    private static int loadStep;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[6252];
    private static int imageLength;
    private static byte[] scratchBuffer = new byte[6252];
    private static Font largeBoldFont = Font.getFont(64, 1, 16);
    private static int selection = -1;
    private static int previousSelection = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int tick;
    private static int frameDelta;
    private static int areaX;
    private static int areaY;
    private static int cursorCol3;
    private static int cursorCol2;
    private static int pressX;
    private static int pressY;
    private static int screenMode = 0;
    private static Graphics currentGraphics;
    private static boolean dirty;
    private static int phase;
    private static int resultCode;
    private static int holdTime;
    private static int holdKey;
    private static int holdCount;
    private static int[] valueTable;
    private static boolean holdActive;
    private static boolean inputBlocked;
    private static boolean needsLayout;
    private static boolean needsRepaint;
    private static boolean finished;
    private static boolean scrolledByKey;
    private static boolean scriptActive;
    private static byte layoutMode;
    private static int scrollX;
    private static int scrollY;
    private static int contentWidth;
    private static int contentHeight;
    private static int scriptStep;
    private static boolean altEntryTaken;
    private static int panelHeight;
    private static int viewSprite;
    private static int viewWidth;
    private static int viewHeight;
    private static int holdFrames;
    private static int velocityX;
    private static int velocityY;
    private static int[] scriptData;
    private static boolean scriptStarted;
    private static int pendingEntry;
    private static int altEntry;
    private static int flagRecord;
    private static int entryStart;
    private static int[] shapeIndex;
    private static int[] shapeData;
    private static int shapeIndexLength;
    private static int shapeDataLength;

    // Accelerates the view with the direction keys (velocities are in 1/32 pixel) and keeps it
    // inside the content bounds.
    private static void updateScrolling() {
        if (!scrolledByKey && !scriptActive) {
            // Per-frame acceleration in 1/32 pixel, scaled by elapsed time. For example,
            // frameDelta 64 gives 240*64>>10 = 15. It is at least 1 so the view always comes back
            // to rest.
            int step = 240 * frameDelta >> 10;
            if (step < 1) {
                step = 1;
            }
            if (isKeyDownAny(131084)) {
                // Pressing against the current motion restarts at 32 (one pixel per frame) instead
                // of braking first. Speed then grows by step per frame up to step<<5.
                if (velocityX <= 0) {
                    velocityX = 32;
                } else if (velocityX < step << 5) {
                    velocityX += step;
                }
                scrolledByKey = true;
            } else if (isKeyDownAny(131086)) {
                if (velocityX >= 0) {
                    velocityX = -32;
                } else if (velocityX > -(step << 5)) {
                    velocityX -= step;
                }
                scrolledByKey = true;
            } else if (velocityX > 0) {
                if ((velocityX -= step) < 0) {
                    velocityX = 0;
                }
            } else if (velocityX < 0 && (velocityX += step) > 0) {
                velocityX = 0;
            }
            if (isKeyDownAny(131080)) {
                if (velocityY <= 0) {
                    velocityY = 32;
                } else if (velocityY < step << 5) {
                    velocityY += step;
                }
                scrolledByKey = true;
            } else if (isKeyDownAny(131082)) {
                if (velocityY >= 0) {
                    velocityY = -32;
                } else if (velocityY > -(step << 5)) {
                    velocityY -= step;
                }
                scrolledByKey = true;
            } else if (velocityY > 0) {
                if ((velocityY -= step) < 0) {
                    velocityY = 0;
                }
            } else if (velocityY < 0 && (velocityY += step) > 0) {
                velocityY = 0;
            }
            scrollX += (velocityX < 0 ? -1 : 1) * (scaleValue(velocityX) >> 5);
            scrollY += (velocityY < 0 ? -1 : 1) * (scaleValue(velocityY) >> 5);
        }
        // maxX centers a view of viewWidth in the 240-wide screen, and minX stops the far edge of
        // the content at the same line.
        int maxX = 240 - viewWidth >> 1;
        int minX = -contentWidth + (240 + viewWidth >> 1);
        scrollX = clampOffset(3, scrollX, minX, maxX, false, true);
        getSpriteWidth(viewSprite);
        getSpriteHeight(viewSprite);
        int maxY = 149 - (panelHeight >> 1) - viewHeight;
        int minY = -contentHeight + (149 - (panelHeight >> 1) + (viewHeight >> 1));
        scrollY = clampOffset(3, scrollY, minY, maxY, true, true);
    }

    /**
     * Counts consecutive held frames. On the fifth it fires action 3, switches to state 1 and
     * restarts the count. Any frame without the hold resets the count to 0.
     */
    private static void updateHoldCounter(boolean held) {
        if (held) {
            if (++holdFrames >= 5) {
                holdFrames = 0;
                fireAction(3);
                changeState(1);
                return;
            }
        } else {
            holdFrames = 0;
        }
    }

    // Breaks text into lines no wider than maxWidth. With lineCount -1 only the number of lines
    // is found and an array of that size is returned.
    private static String[] wrapText(String text, int maxWidth, int font, int lineCount) {
        // A non-positive width yields null rather than an empty array, so splitText must never be
        // given one.
        if (maxWidth <= 0) {
            return null;
        }
        int length = text.length();
        int lineWidth = 0;
        int lineStart = 0;
        int pos = 0;
        int lines = 0;
        boolean lineDone = false;
        String[] result = null;
        if (lineCount != -1) {
            result = new String[lineCount];
        }
        String line = "";
        // line always mirrors text from lineStart up to pos, so an index in line plus lineStart is
        // the same character's index in text. The rewind below relies on this.
        for (; pos < length; pos++) {
            char ch = text.charAt(pos);
            String chText = text.substring(pos, pos + 1);
            lineWidth += measureText(font, chText);
            // A newline ends the line without being added to it.
            if (ch == '\n') {
                lineDone = true;
            } else if (lineWidth > maxWidth) {
                int breakAt;
                int spaceAt = breakAt = line.lastIndexOf(' ');
                char next;
                for (String head = line; breakAt != -1 && breakAt < head.length() - 2
                        && ((next = head.charAt(breakAt + 1)) == '?' || next == '!' || next == ':'); head = line.substring(0,
                        breakAt)) {}
                int skip = 1;
                // With no usable space, the line breaks after the last punctuation mark and keeps
                // the mark (skip 0). With no mark either, it hard-breaks before the character that
                // overflowed.
                if (breakAt == -1) {
                    int lastMark = -1;
                    char[] marks = {'.', ',', '/', '-', ':', '&'};
                    for (int markIndex = 0; markIndex < 6; markIndex++) {
                        int markAt;
                        if ((markAt = line.lastIndexOf(marks[markIndex])) > lastMark) {
                            lastMark = markAt;
                        }
                    }
                    if (lastMark != -1) {
                        breakAt = lastMark;
                        skip = 0;
                    } else {
                        breakAt = spaceAt;
                        if (spaceAt == -1) {
                            breakAt = line.length() - 1;
                            skip = 0;
                        }
                    }
                }
                lineDone = true;
                // skip 1 drops the space at the break. With skip 0 the mark or last character
                // stays on the line.
                line = line.substring(0, breakAt + 1 - skip);
                // Rewinds so the loop's pos++ resumes right after the break character. The
                // overflowing character is measured again on the next line.
                pos = lineStart + breakAt;
            } else {
                line = new StringBuffer().append(line).append(chText).toString();
            }
            // The last character flushes the pending line, so text without a trailing newline
            // still yields its final line. Empty text gives zero lines.
            if (lineDone || pos == length - 1) {
                if (lineCount != -1) {
                    result[lines] = line;
                }
                lines++;
                lineWidth = 0;
                lineDone = false;
                lineStart = pos + 1;
                line = "";
            }
        }
        // In counting mode only the size matters, and the returned array holds only nulls.
        if (lineCount == -1) {
            result = new String[lines];
        }
        return result;
    }

    /**
     * The first pass counts lines and the second fills an array of exactly that size. Both measure
     * with FONT_NORMAL, so the two counts agree.
     */
    private static String[] splitText(String text, int maxWidth, int font) {
        String[] counted = wrapText(text, maxWidth, FONT_NORMAL, -1);
        return wrapText(text, maxWidth, FONT_NORMAL, counted.length);
    }

    // Tiles a sprite over the given area.
    private static void fillWithSprite(int sprite, int x, int y, int width, int height, int unused) {
        if (width > 0 && height > 0) {
            // The clip cuts the last row and column of tiles to the area. The clip is left set
            // afterwards, so callers restore it, as drawSpriteBar does.
            clipTo(x, y, width, height);
            int tileWidth = getSpriteWidth(sprite);
            int tileHeight = getSpriteHeight(sprite);
            int right = x + width;
            int bottom = y + height;
            int left = x;
            for (; y < bottom; y += tileHeight) {
                for (int tileX = left; tileX < right; tileX += tileWidth) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    drawSprite(sprite, tileX, y, 20, 0);
                }
            }
        }
    }

    private static void drawButton(int sprite, int pressedSprite, int x, int y, int width) {
        drawSpriteBar(sprite, pressedSprite, x, y, width, true, false);
    }

    // Draws a bar from a sprite: left cap, mirrored right cap and the next sprite tiled between
    // them, or a plain colored box for the negative ids. The pressed sprite is used while the
    // pointer holds the bar.
    private static void drawSpriteBar(int sprite, int pressedSprite, int x, int y, int width, boolean highlight,
            boolean forcePressed) {
        if (width <= 0) {
            return;
        }
        int height;
        switch (sprite) {
            // The negative ids are plain boxes with a fixed height of 29 px.
            case -1024:
            case -1023:
            case -1022:
            case -1021:
            case -1020:
                height = 29;
                break;
            default:
                height = getSpriteHeight(sprite);
                break;
        }
        // The pressed look shows only while key state 251 is down and both the current point and
        // the press point lie inside the bar, with the current point also inside the clip.
        // Dragging off the bar drops it.
        if (!(isKeyDownAny(251) && isPointInRect(cursorCol3, cursorCol2, x, y, width, height)
                && isPointInRect(pressX, pressY, x, y, width, height)
                && isPointInRect(cursorCol3, cursorCol2, clipX, clipY, clipWidth, clipHeight))) {
            highlight = false;
        }
        if (highlight | forcePressed) {
            sprite = pressedSprite;
        }
        switch (sprite) {
            // Sprites 13 and 14 are whole images drawn without caps.
            case 13:
            case 14:
                drawSprite(sprite, x, y, 20, 0);
                return;
            default:
                {
                    int color = -1;
                    switch (sprite) {
                        case -1024:
                            color = 7303023;
                            break;
                        case -1023:
                            color = 2841699;
                            break;
                        case -1022:
                            color = 9614282;
                            break;
                        case -1021:
                            color = 11893;
                            break;
                        case -1020:
                            color = 14208150;
                            break;
                        default:
                            break;
                    }
                    if (color != -1) {
                        currentGraphics.setColor(color);
                        currentGraphics.fillRect(x, y, width, height);
                        currentGraphics.setColor(COLOR_BLACK);
                        currentGraphics.drawRect(x, y, width - 1, height - 1);
                        return;
                    }
                    saveClip();
                    int capWidth = getSpriteWidth(sprite);
                    // If two caps don't fit, each is cut to half the width. For example, width 20
                    // and cap 15 give caps 10 wide: the left one is clipped to x..x+10 and the
                    // right one is drawn from x+10.
                    boolean narrow = capWidth << 1 > width;
                    if (narrow) {
                        capWidth = width >> 1;
                        clipTo(x, 0, capWidth + 1, 298);
                    }
                    int rightX = x + width - capWidth;
                    drawSprite(sprite, x, y, 20, 0);
                    if (narrow) {
                        clipTo(rightX, 0, width - capWidth, 298);
                    }
                    drawSprite(sprite, rightX, y, 20, 4);
                    if (!narrow) {
                        // The middle tile must be the sprite id directly after the cap sprite.
                        sprite++;
                        fillWithSprite(sprite, x + capWidth, y, width - (capWidth << 1), height, 0);
                    }
                    // Restores the clip changed by the narrow case and by fillWithSprite.
                    restoreClip();
                    return;
                }
        }
    }

    private static int lineHeight(int font) {
        return getFontHeight(FONT_NORMAL) + 4;
    }

    private static int textBoxWidth(int font, String text) {
        return measureText(FONT_NORMAL, text) + 8 + 8;
    }

    // Draws a tab of width |tabWidth| (right-aligned when positive) on top of a panel.
    private static void drawTabPanel(int style, int x, int y, int width, int height, int tabWidth, int tabHeight) {
        // A tab that leaves less than 8 px of top edge beside it is widened to the full panel
        // width. It keeps its sign, and so its side.
        if (tabWidth != 0 && width - scaleValue(tabWidth) < 8) {
            tabWidth = tabWidth > 0 ? width : -width;
        }

        // Positive tabWidth puts the tab on the right, negative on the left.
        int tabX = tabWidth > 0 ? x + (width - tabWidth) : x;
        // The style argument is not used here, and both parts are drawn with -2048.
        drawRaisedBox(-2048, tabX, y, scaleValue(tabWidth), tabHeight);
        drawPanel(-2048, x, y + tabHeight, width, height - tabHeight, false, false, tabWidth);
    }

    private static void drawPanel(int style, int x, int y, int width, int height, boolean topEdge, boolean pointerSide,
            int tabOffset) {
        currentGraphics.setColor(style == -2046 ? 8958209 : 138066);
        currentGraphics.fillRect(x, y, width, height);
        currentGraphics.setColor(COLOR_WHITE);
        if (tabOffset == 0 && !topEdge) {
            currentGraphics.drawRect(x, y, width - 1, height - 1);
        } else {
            currentGraphics.fillRect(x, y, 1, height);
            currentGraphics.fillRect(x + width - 1, y, 1, height);
            int edgeY = topEdge ? 0 : height - 1;
            currentGraphics.fillRect(x, y + edgeY, width, 1);
            if (tabOffset != 0) {
                // The top edge is drawn only beside the tab, so a left tab (negative offset)
                // shifts the line to start after it. The +1 makes the line overlap the tab's
                // border by one pixel.
                if (tabOffset < 0) {
                    tabOffset = -tabOffset;
                    x += tabOffset;
                }

                currentGraphics.fillRect(x, y, width - tabOffset + 1, 1);
            } else {
                // A speech-bubble pointer is cut into the bottom edge when it fits.
                int pointerX = getTextX(pointerSide);
                // The pointer is 12 px wide and 12 px tall and needs 8 px of straight edge on both
                // sides. Otherwise a plain bottom edge is drawn.
                boolean hasPointer = pointerX >= x + 8 && pointerX + 12 < x + width - 8;
                int bottom = y + height - 1;
                if (!hasPointer) {
                    currentGraphics.fillRect(x, bottom, width, 1);
                } else {
                    currentGraphics.fillRect(x, bottom, pointerX - x, 1);
                    currentGraphics.setColor(style == -2046 ? 8958209 : 138066);
                    // The triangle is filled in the panel color so it joins the panel, and only
                    // its two slanted sides get the white edge.
                    fillTriangle(pointerX, bottom, pointerX + 12 / 2, bottom + 12, pointerX + 12, bottom);
                    currentGraphics.setColor(COLOR_WHITE);
                    currentGraphics.drawLine(pointerX, bottom, pointerX + 12 / 2, bottom + 12);
                    currentGraphics.drawLine(pointerX + 12 / 2, bottom + 12, pointerX + 12, bottom);
                    currentGraphics.fillRect(pointerX + 12, bottom, x + width - (pointerX + 12), 1);
                }
            }
        }

    }

    private static void drawPlainPanel(int style, int x, int y, int width, int height) {
        drawPanel(-2048, x, y, width, height, false, false, 0);
    }

    private static void drawRaisedBox(int style, int x, int y, int width, int height) {
        currentGraphics.setColor(COLOR_WHITE);
        // The outline is height+1 rows tall, and the fill starting at y+1 covers its bottom row.
        // This leaves the tab open toward the panel drawn below it.
        currentGraphics.drawRect(x, y, width - 1, height);
        currentGraphics.setColor(style == -2046 ? 8958209 : 138066);
        currentGraphics.fillRect(x + 1, y + 1, width - 2, height);
    }

    private static boolean isPointInRect(int pointX, int pointY, int x, int y, int width, int height) {
        // The test is inclusive on all sides, so a rect of width w accepts w+1 columns.
        if (pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height) {
            return true;
        } else {
            return false;
        }
    }

    // Draws a thick line with a darker outer layer, skipped when it lies fully outside the clip.
    private static void drawThickLine(int x1, int y1, int x2, int y2, int color) {
        int left = clipX;
        int right = left + clipWidth;
        int top = clipY;
        int bottom = top + clipHeight;
        // Trivial reject when both endpoints lie past the same clip edge.
        if (x1 < left && x2 < left || x1 >= right && x2 >= right || y1 < top && y2 < top || y1 >= bottom && y2 >= bottom) {
            return;
        }
        // Radius 2 draws a 4x4 block of offset lines darkened by 20 per channel (clamped at 0).
        // Radius 1 then draws a 2x2 block in the given color. For example, 0x646464 gives an outer
        // layer of 0x505050.
        for (int radius = 2; radius > 0; --radius) {
            if (radius != 0) {
                int shaded = 0;

                for (int channel = 0; channel < 3; ++channel) {
                    int value = (color >> (channel << 3) & 255) - (radius - 1) * 20;
                    if (value < 0) {
                        value = 0;
                    }

                    shaded |= value << (channel << 3);
                }

                currentGraphics.setColor(shaded);
            } else {
                currentGraphics.setColor(color);
            }

            for (int dx = -radius; dx < radius; ++dx) {
                for (int dy = -radius; dy < radius; ++dy) {
                    currentGraphics.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
                }
            }
        }
    }

    /**
     * depth runs toward the tip and span across the base. Direction 1 points up, 3 down, 4 right,
     * and any other value left.
     */
    private static void drawArrow(int x, int y, int depth, int span, int direction) {
        int ax;
        int ay;
        int bx;
        int by;
        int cx;
        int cy;
        switch (direction) {
            case 1:
                ax = x;
                ay = y + depth;
                bx = x + (span >> 1);
                by = y;
                cx = x + span;
                cy = ay;
                break;
            case 3:
                ax = x;
                ay = y;
                bx = x + span;
                by = y;
                cx = x + (span >> 1);
                cy = y + depth;
                break;
            case 4:
                ax = x;
                ay = y;
                bx = x + depth;
                by = y + (span >> 1);
                cx = x;
                cy = y + span;
                break;
            default:
                ax = x + depth;
                ay = y;
                bx = x;
                by = y + (span >> 1);
                cx = ax;
                cy = y + span;
                break;
        }

        currentGraphics.setColor(9737364);
        fillTriangle(ax, ay, bx, by, cx, cy);
        currentGraphics.setColor(15790320);
        drawTriangleOutline(ax, ay, bx, by, cx, cy);
    }

    /**
     * Header words 1, 2 and 11 give the pending entry, the alternate entry and the flag record.
     * The copy runs from index 0 through the end marker, so the header stays in scriptData. offset
     * is not used. Both markers must be present or the scan runs off the array.
     */
    private static int loadScript(int[] data, int offset) {
        pendingEntry = data[1];
        altEntry = data[2];
        flagRecord = data[11];

        int pos;
        for (pos = 0; data[pos] != -16777210; ++pos) {
        }

        entryStart = pos + 1;

        while (data[pos] != -16776905) {
            ++pos;
        }

        int size = pos + 1;
        scriptData = null;
        scriptData = new int[size];
        System.arraycopy(data, 0, scriptData, 0, size);
        scriptStarted = false;
        // Returns the index just after the end marker.
        return pos + 1;
    }

    private static void clearScript() {
        scriptData = null;
    }

    // Returns the position of the n-th entry marker of the loaded script.
    private static int findEntry(int index) {
        // Counts entry markers from entryStart. If there are fewer than index+1, the position of
        // the terminating marker is returned instead.
        int pos = entryStart;

        while (scriptData[pos] != -16777209) {
            if (scriptData[pos] == -16777212) {
                if (index == 0) {
                    return pos;
                }

                --index;
            }

            ++pos;
        }

        return pos;
    }

    private static boolean updateScript() {
        // A requested entry takes priority over auto-start, and a set bit 1 in the flag record
        // picks the entry after it.
        if (pendingEntry != -1) {
            if (flagRecord >= 0 && hasRecordFlag(flagRecord, 1)) {
                ++pendingEntry;
            }

            startScript(scriptData, findEntry(pendingEntry));
            resetNodesFor(pendingEntry);
            scriptActive = true;
            pendingEntry = -1;
            scriptStep = 0;
            return true;
        } else {
            // The running script ends when updateScroll reports false.
            if (scriptActive && !updateScroll()) {
                scriptActive = false;
            }

            // Auto-start runs once per loaded script. With a negative flag record nothing starts,
            // and the call returns false at once.
            if (!scriptActive && !scriptStarted) {
                if (flagRecord >= 0) {
                    int entry = 0;
                    if (hasRecordFlag(flagRecord, 1)) {
                        entry = altEntry;
                        altEntryTaken = true;
                    }

                    startScript(scriptData, findEntry(entry));
                    scriptActive = true;
                    resetNodesFor(entry);
                }

                scriptStarted = true;
            }

            // True while a script is running or has not yet started; false once it has started and
            // finished.
            if (scriptStarted && !scriptActive) {
                return false;
            } else {
                return true;
            }
        }
    }

    // Appends shape records (each ending with -16776957) until the list end marker; the index
    // holds pairs of shape id and record offset.
    private static int loadShapes(int[] data, int offset) {
        // Skips the list start token at offset. Each record is: a word, the id, the packed size,
        // the background color, the commands, then -16776957.
        ++offset;

        do {
            int start = offset;
            int end;
            for (end = start; data[end] != -16776957; ++end) {
            }

            int size = end - start + 1;
            if (shapeData == null) {
                shapeIndexLength = 0;
                shapeDataLength = 0;
                shapeData = new int[size];
                System.arraycopy(data, start, shapeData, 0, size);
                shapeIndex = new int[2];
                shapeIndex[0] = shapeData[1];
                shapeIndex[1] = 0;
            } else {
                int oldLength = shapeDataLength;
                int[] oldData = new int[shapeDataLength];
                System.arraycopy(shapeData, 0, oldData, 0, shapeDataLength);
                shapeData = null;
                shapeData = new int[shapeDataLength + size];
                System.arraycopy(oldData, 0, shapeData, 0, shapeDataLength);
                System.arraycopy(data, start, shapeData, shapeDataLength, size);
                int[] oldIndex = new int[shapeIndexLength];
                System.arraycopy(shapeIndex, 0, oldIndex, 0, shapeIndexLength);
                shapeIndex = null;
                shapeIndex = new int[shapeIndexLength + 2];
                System.arraycopy(oldIndex, 0, shapeIndex, 0, shapeIndexLength);
                // The index pair holds the new record's id (its word 1) and its start offset in
                // shapeData.
                shapeIndex[shapeIndexLength] = shapeData[oldLength + 1];
                shapeIndex[shapeIndexLength + 1] = oldLength;
            }

            shapeDataLength += size;
            shapeIndexLength += 2;
            offset = end + 1;
        } while (data[offset] != -16776959);

        // Returns the index just after the list end marker.
        return offset + 1;
    }

    /**
     * Removes ids from `from` up to but not including `to`; ids not present are skipped.
     */
    private static void removeShapes(int from, int to) {
        for (int id = from; id < to; ++id) {
            removeShape(id);
        }

    }

    private static void removeShape(int id) {
        int start = -1;
        int indexPos = -1;
        int nextIndexPos = -1;
        // Only the first entry with a matching id is removed. An unknown id leaves everything
        // unchanged.
        for (int pos = 0; pos < shapeIndexLength; pos += 2) {
            if (shapeIndex[pos] == id) {
                start = shapeIndex[pos + 1];
                indexPos = pos;
                nextIndexPos = pos + 2;
                break;
            }
        }
        if (start == -1) {
            return;
        }
        int end;
        for (end = start; shapeData[end] != -16776957; end++) {
        }
        end++;
        int size = end - start;
        // Removing the only record resets the store to empty through clearShapes.
        if (size == shapeDataLength) {
            shapeData = null;
            shapeIndex = null;
            clearShapes();
            return;
        }
        int[] remaining = new int[shapeDataLength - size];
        System.arraycopy(shapeData, 0, remaining, 0, start);
        System.arraycopy(shapeData, end, remaining, start, shapeDataLength - size - start);
        shapeData = null;
        shapeData = new int[shapeDataLength - size];
        System.arraycopy(remaining, 0, shapeData, 0, shapeDataLength - size);
        // Records after the removed one move down by size, so their index offsets shift by the
        // same amount.
        for (int pos = nextIndexPos; pos < shapeIndexLength; pos += 2) {
            shapeIndex[pos + 1] -= size;
        }
        int[] remainingIndex = new int[shapeIndexLength - 2];
        System.arraycopy(shapeIndex, 0, remainingIndex, 0, indexPos);
        System.arraycopy(shapeIndex, nextIndexPos, remainingIndex, indexPos, shapeIndexLength - 2 - indexPos);
        shapeIndex = null;
        shapeIndex = new int[shapeIndexLength - 2];
        System.arraycopy(remainingIndex, 0, shapeIndex, 0, shapeIndexLength - 2);
        shapeDataLength -= size;
        shapeIndexLength -= 2;
    }

    private static void clearShapes() {
        shapeIndex = null;
        shapeData = null;
        shapeDataLength = 0;
        shapeIndexLength = 0;
    }

    private static int shapeOffset(int id) {
        int offset = -1;

        for (int pos = 0; pos < shapeIndexLength; pos += 2) {
            if (shapeIndex[pos] == id) {
                offset = shapeIndex[pos + 1];
                break;
            }
        }

        return offset;
    }

    private static int shapeWidth(int id) {
        // The packed size holds the width in the low 16 bits and the height in the high bits. For
        // example, 0x00200010 gives 16 wide and 32 high.
        return shapeData[shapeOffset(id) + 2] & 65535;
    }

    private static int shapeHeight(int id) {
        return shapeData[shapeOffset(id) + 2] >> 16;
    }

    // Plays back a shape record: an optional background fill, then drawing commands with packed
    // (y << 16 | x) coordinates until the end marker.
    private static void drawShape(int id, int x, int y) {
        int pos = shapeOffset(id);
        // A background of 16711935 means no background fill.
        if (shapeData[pos + 3] != 16711935) {
            currentGraphics.setColor(shapeData[pos + 3]);
            currentGraphics.fillRect(x, y, shapeWidth(id), shapeHeight(id));
        }

        // Commands start after the 4 header words. Each command begins with an opcode and a color,
        // followed by its arguments.
        pos += 4;
        int[] pointX = new int[]{0, 0, 0};
        int[] pointY = new int[]{0, 0, 0};

        do {
            int op = shapeData[pos];
            currentGraphics.setColor(shapeData[pos + 1]);
            switch (op) {
                case -16776956:
                    {
                        int from = shapeData[pos + 2];
                        int to = shapeData[pos + 3];
                        currentGraphics.drawLine(x + (from & 65535), y + (from >> 16), x + (to & 65535), y + (to >> 16));
                        break;
                    }
                case -16776955:
                case -16776954:
                case -16776953:
                case -16776952:
                case -16776946:
                case -16776945:
                    {
                        int origin = shapeData[pos + 2];
                        int top = origin >> 16;
                        int left = origin & 65535;
                        int size = shapeData[pos + 3];
                        int height = size >> 16;
                        int width = size & 65535;
                        switch (op) {
                            case -16776955:
                                currentGraphics.drawRect(x + left, y + top, width, height);
                                break;
                            case -16776954:
                                currentGraphics.fillRect(x + left, y + top, width, height);
                                break;
                            case -16776946:
                                currentGraphics.drawArc(x + left, y + top, width, height, 0, 360);
                                break;
                            case -16776945:
                                currentGraphics.fillArc(x + left, y + top, width, height, 0, 360);
                                break;
                            default:
                                break;
                        }

                        // Ops -16776953 and -16776952 draw nothing here but take one extra word,
                        // so they advance by 5.
                        pos += op != -16776952 && op != -16776953 ? 4 : 5;
                        continue;
                    }
                case -16776951:
                case -16776950:
                    for (int corner = 0; corner < 3; ++corner) {
                        pointX[corner] = shapeData[pos + 2 + corner];
                        // Each point is unpacked with x from the low 16 bits and y from the high
                        // bits, sign-extended.
                        pointY[corner] = pointX[corner] >> 16;
                        pointX[corner] &= 65535;
                    }

                    if (op == -16776951) {
                        drawTriangleOutline(x + pointX[0], y + pointY[0], x + pointX[1], y + pointY[1], x + pointX[2], y + pointY[2]);
                    } else {
                        fillTriangle(x + pointX[0], y + pointY[0], x + pointX[1], y + pointY[1], x + pointX[2], y + pointY[2]);
                    }

                    pos += 5;
                    continue;
                case -16776949:
                    {
                        // Filled polygon drawn as a triangle fan from its first point.
                        int count = shapeData[pos + 2];
                        pos += 3;
                        int end = pos + count;
                        int first = shapeData[pos];
                        int firstY = first >> 16;
                        int firstX = first & 65535;
                        int previous = shapeData[pos + 1];
                        for (int point = pos + 2; point < end; point++) {
                            int current = shapeData[point];
                            fillTriangle(x + firstX, y + firstY, x + (previous & 65535), y + (previous >> 16),
                                    x + (current & 65535), y + (current >> 16));
                            previous = current;
                        }

                        pos = end;
                        continue;
                    }
                case -16776948:
                case -16776947:
                    {
                        int origin = shapeData[pos + 2];
                        int top = origin >> 16;
                        int left = origin & 65535;
                        // For circles, word 3 is used as both width and height.
                        if (op == -16776948) {
                            currentGraphics.drawArc(x + left, y + top, shapeData[pos + 3], shapeData[pos + 3], 0, 360);
                            break;
                        }
                        currentGraphics.fillArc(x + left, y + top, shapeData[pos + 3], shapeData[pos + 3], 0, 360);
                        break;
                    }
                default:
                    continue;
            }
            pos += 4;
        } while (shapeData[pos] != -16776957);
    }
}
