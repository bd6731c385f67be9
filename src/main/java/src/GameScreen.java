import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static ByteReader reader;
    private static ByteReader secondaryReader;
    private static int[] intTable;
    private static int currentIndex;
    private static boolean initialized;
    private static byte[] pngEndMarker = "IEND".getBytes();
    private static int gameState;
    private static byte[] readBuffer = new byte[6252];
    private static int frameCounter;
    private static int[] slotValues = new int[30];
    private static Graphics graphics = null;
    private static int keyState;
    private static int clock;
    private static boolean redrawNeeded;
    private static int scrollX;
    private static int scrollY;
    private static int cursorX;
    private static int cursorY;
    private static int delayTicks;
    private static byte[] activeFlags;
    private static int[] chunkOffsets;
    private static boolean dirty3;
    private static String[] strings = new String[334];
    private static int[] cooldowns = new int[20];
    private static Graphics graphics2;
    private static boolean drawnFrame;
    private static boolean flagM;
    private static boolean accumulating;
    private static DeviceHost controller;
    private static boolean successful;
    private static boolean canExit;
    private static int[] scrollHistory = new int[5];
    private static int[] keyBuffer = new int[5];
    private static int mode2;
    private static Sprite[] sprites;
    private static int[] cardIds;
    private static int activeSprite;
    private static Actor[] actions;
    private static int actionCount2;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    private static int activeMode;
    private static int savedScene;
    private static String cachedText;
    // runs of six shorts (start, length, x, y, width, height); negative entries are font or color switches
    private static short[] glyphRuns = new short[1320];
    // y offset at which each line starts
    private static short[] glyphWidths = new short[220];
    private static int runCount;
    private static int itemCount;
    private static int lineCount;
    private static int viewHeight;
    private static int totalHeight;
    private static int startY;
    private static int viewX;
    private static int highlightLine;
    private static int linesPerPage;
    private static int pageCount;
    private static int maxPage;
    private static int viewWidth;
    private static int lineMaxWidth;
    private static int viewGap;
    private static String message;
    private static boolean isTutorial;
    private static int boxLeft2;
    private static int boxTop2;
    private static int boxWidth;
    private static int boxHeight;
    private static int anchorX2;
    private static int anchorY2;
    private static int contentWidth;
    private static int cursorCol;
    private static int cursorRow;
    private static boolean cursorVisible;

    private static boolean canMoveTo(int index, boolean moveOn) {
        // mode2 is forced to 1 for the whole call; the mode on entry decides below whether only
        // key 196 is handled.
        int previousSprite = activeSprite;
        int previousMode = mode2;
        setMode2(1);
        cardIds[0] = index;
        applyFrameFlags(activeSprite, moveOn ? 1 : 2);
        int lactinfo = 0;
        if (previousMode == 1 || isKeyPressed(index, 196)) {
            int lactinfoloop = 0;
            if (moveOn) {
                boolean flag = false;
                int l3 = 0;
                int m;
                // each pass fires the next matching action until none is left
                do {
                    int i1 = 0;
                    m = -1;
                    for (int lgactflag3 = 0; lgactflag3 < actionCount2; lgactflag3++) {
                        // The list is rescanned on every pass, so pass n fires the n-th action
                        // that still qualifies at that moment. An action qualifies only while its
                        // key is held, its target is a root sprite and the clock is past its
                        // minTick.
                        if (!isKeyPressed(index, actions[lgactflag3].key) || !isRootSprite(actions[lgactflag3].target) || clock <= actions[lgactflag3].minTick) continue;
                        // Only the l3-th qualifying action fires in this pass; the others are just
                        // counted.
                        if (i1 == l3) {
                            int j1 = actions[lgactflag3].target;
                            int i2 = actions[lgactflag3].type;
                            if (!isContainerType(j1)) {
                                switch (i2) {
                                    case 0:
                                        if (mode2 == 1) {
                                            setSelectedSprite(j1);
                                        }
                                        break;
                                    case 1:
                                        // Half the node position goes out through cardIds[2] and
                                        // cardIds[3]; node x 90 gives 45.
                                        cardIds[2] = getNodeX(j1) >> 1;
                                        cardIds[3] = getNodeY(j1) >> 1;
                                        applyFrameFlags(j1, 64);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            m = actions[lgactflag3].target;
                        }
                        i1++;
                    }

                    // The target fired last decides the result: 2 for a root sprite without flag
                    // 0x400, 3 otherwise.
                    if (m != -1) {
                        flag = true;
                        if (isRootSprite(m) && (sprites[findSpriteIndex(m)].flags & 0x400) == 0)
                            lactinfoloop = 2;
                        else
                            lactinfoloop = 3;
                    }
                    l3++;
                } while (m != -1);

                // Directional keys steer the selection only when no action fired.
                if (!flag) {
                    boolean moved = false;
                    int j3 = activeSprite;
                    if (isKeyPressed(index, 0x20002)) {
                        steerSelection(0, 1);
                        moved = true;
                    } else if (isKeyPressed(index, 0x20000)) {
                        steerSelection(0, -1);
                        moved = true;
                    } else if (isKeyPressed(index, 0x20004)) {
                        steerSelection(-1, 0);
                        moved = true;
                    } else if (isKeyPressed(index, 0x20006)) {
                        steerSelection(1, 0);
                        moved = true;
                    } else if (isKeyPressed(index, 0x30010)) {
                        applyFrameFlags(activeSprite, 64);
                    }
                    // A move between two sprites that both carry 0x400 gives 3, and any other real
                    // move gives 1; a key that leaves the selection in place changes nothing.
                    if (moved && j3 != activeSprite) {
                        boolean flag1 = (sprites[findSpriteIndex(j3)].flags & 0x400) != 0;
                        boolean flag2 = (sprites[findSpriteIndex(activeSprite)].flags & 0x400) != 0;
                        if (flag1 && flag2) lactinfoloop = 3;
                        else lactinfoloop = 1;
                    }
                }
            }
            lactinfo = lactinfoloop;
        }
        boolean flag3 = false;
        if (previousSprite != -1 && isRootSprite(previousSprite))
            flag3 = (sprites[findSpriteIndex(previousSprite)].flags & 0x400) != 0;
        refreshAnimation();
        // True when the selection moved (1), or when nothing gave 3 and the sprite selected on
        // entry lacks 0x400; flag3 reads that entry sprite, not the current one.
        boolean flag4 = lactinfo != 3 && !flag3 || lactinfo == 1;
        return flag4;
    }

    /**
     * The first two limits are never positive and the last two never negative. Example: node x 100
     * with boundsMaxX 140 gives -40; with boundsMaxX 80 it gives 0.
     */
    private static void clampCamera(int i, int j) {
        computeBounds(i);
        int l = getNodeY(i);
        int i1 = getNodeX(i);
        int j1 = -boundsMinY;
        int k1 = l - boundsMaxY;
        int l1 = -boundsMinX;
        int i2 = i1 - boundsMaxX;
        setLimits(i, i2 < 0 ? i2 : 0, k1 < 0 ? k1 : 0, l1 > 0 ? l1 : 0, j1 > 0 ? j1 : 0);
    }

    /**
     * savedScene changes only when flag is set; activeMode always does.
     */
    private static void setCurrentScene(int scene, boolean flag) {
        if (flag)
            savedScene = scene;
        activeMode = scene;
    }

    /**
     * Lays text out into glyphRuns and line tops in glyphWidths. With store set, the arguments are
     * kept in the view fields. glyphRuns holds 1320 shorts, six per run plus one per font or color
     * code; glyphWidths holds 220 line tops.
     */
    private static void layoutText(int x, int font, String text, int maxWidth, int maxHeight, boolean store, boolean aligned) {
        cursorRow = 0;
        lineCount = 0;
        int millis = (int) System.currentTimeMillis();
        // drawTextRuns draws nothing until this turns true again at the end, because the layout
        // can yield to a paint halfway through.
        cursorVisible = false;
        if (store) {
            viewX = x;
            viewWidth = font;
            lineMaxWidth = maxWidth;
            viewGap = maxHeight;
            message = text;
            isTutorial = aligned;
        }

        startY = x;
        cachedText = null;
        cachedText = text;
        viewHeight = maxHeight;
        runCount = 0;
        itemCount = 0;
        contentWidth = 0;
        highlightLine = -1;
        int dup = 0;
        int msgindex = 0;
        int lineY = 0;
        int linetypeflagmod = getFontHeight(font);
        int k5 = measureText(font, " ");
        int lineHeight = 0;
        // alignment: 0 left, 1 right, 2 centered
        int unkflag2 = aligned ? 2 : 0;
        glyphWidths[0] = 0;
        int linelen = 1;
        int currentwidth = 0;
        int lineEnd = maxWidth;
        int wordWidth = 0;
        int centerIndex = 0;
        int flagunit19 = 0;
        int l3 = 0;
        int dup3 = 0;
        int segmentEnd = 0;
        int linetypeflag = unkflag2;
        int msg_len = text.length();
        while (msgindex < msg_len) {
            // Every 250 ms of layout the screen gets a paint so long texts do not freeze it; this
            // is skipped only while flagM and accumulating are both set.
            if ((!flagM || !accumulating && flagM) && (int) (System.currentTimeMillis() - millis) > 250) {
                dirty3 = true;
                waitForPaint();
                millis = (int) System.currentTimeMillis();
            }
            char c = text.charAt(msgindex);
            msgindex++;
            int skip_cap = 0;
            switch (c) {
                case '\n':
                    skip_cap = 1;
                    break;

                // '\u0013' switches the font, '\u001b' the color; both carry a number ended by ':'
                case '\u0013':
                case '\u001b': {
                    int diff = 0;
                    // The digits run up to ':', which is then skipped; the digits '12:' read as
                    // 12.
                    for (; text.charAt(msgindex) != ':'; msgindex++)
                        diff = diff * 10 + (text.charAt(msgindex) - 48);

                    msgindex++;
                    if (c == '\u001b') {
                        // Color codes are stored below -16383 so drawTextRuns can tell them from
                        // font codes: color 1 is stored as -16385, font 1 as -2.
                        glyphRuns[dup++] = (short) -(diff + 1 + 16383);
                        break;
                    }
                    glyphRuns[dup++] = (short) -(diff + 1);
                    // Layout continues in font 1024 after any font code. A switch at the start of
                    // a segment also sets the line height.
                    font = 1024;
                    k5 = measureText(1024, " ");
                    linetypeflagmod = getFontHeight(1024);
                    if (currentwidth == dup3)
                        lineHeight = linetypeflagmod;
                    break;
                }

                case '\u0014':
                case '\u0015':
                case '\u0016':
                    // An alignment code always closes the current segment so the old alignment is
                    // applied to it; c - 20 gives 0, 1 or 2.
                    flagunit19 = 1;
                    linetypeflag = c - 20;
                    if (aligned && unkflag2 == 1 && linetypeflag == 0 && currentwidth > dup3)
                        skip_cap = 1;
                    if (unkflag2 == 2 && linetypeflag != 2 && currentwidth > dup3)
                        skip_cap = 1;
                    break;

                case ' ':
                    // A space adds width only after content in the segment, and a row of spaces
                    // counts once.
                    if (currentwidth > dup3)
                        currentwidth += k5;
                    for (; msgindex < msg_len && text.charAt(msgindex) == ' '; msgindex++) ;
                    break;

                default: {
                    msgindex--;
                    int msgindex2 = msgindex;
                    int mvabsadd = -1;
                    // ysh is the width still free on this line.
                    int ysh = lineEnd - currentwidth;
                    int endLine = 0;
                    for (; msgindex <= msg_len; msgindex++) {
                        int ch = msgindex == msg_len ? -1 : text.charAt(msgindex);
                        // Characters 19 to 28 also end a word, so control codes never fall inside
                        // a run.
                        if (ch == ' ' || ch == '\n' || ch == '\t' || ch >= 19 && ch <= 28 || ch == -1) {
                            int width = measureText(font, text.substring(msgindex2, msgindex));
                            if (width > ysh) {
                                // Part of the text already fitted, so the run ends at the last
                                // delimiter that fitted.
                                if (mvabsadd >= 0) {
                                    msgindex = mvabsadd;
                                    if (ch == ' ' && width - wordWidth < maxWidth)
                                        endLine = 1;
                                    break;
                                }
                                // The word fits a fresh line but not the rest of this one: wrap
                                // and read it again.
                                if (ysh < maxWidth && width < maxWidth) {
                                    msgindex = msgindex2;
                                    skip_cap = 1;
                                    break;
                                }
                                // the word does not fit on any line: cut it where the space ends
                                msgindex = msgindex2 + 1;
                                int partWidth;
                                int prevWidth = partWidth = measureText(font, text.substring(msgindex2, msgindex));
                                // Grow the piece one character at a time until it reaches the free
                                // width, then drop the last character. Example: free width 30 and
                                // widths 12, 24, 36 keep two characters.
                                for (; partWidth < ysh; partWidth = measureText(font, text.substring(msgindex2, msgindex))) {
                                    msgindex++;
                                    prevWidth = partWidth;
                                }
                                wordWidth = prevWidth;
                                // No character fits: wrap if one character fits a whole line,
                                // otherwise place one anyway so the loop always advances.
                                if (msgindex2 == --msgindex) {
                                    if (partWidth < maxWidth) {
                                        skip_cap = 1;
                                        break;
                                    }
                                    msgindex++;
                                    wordWidth = measureText(font, text.substring(msgindex2, msgindex));
                                }
                                break;
                            }
                            mvabsadd = msgindex;
                            wordWidth = width;
                            // A non-space delimiter ends the run, and trailing spaces are trimmed
                            // from both the run and its width.
                            if (ch != ' ') {
                                for (; text.charAt(msgindex - 1) == ' '; msgindex--) ;
                                wordWidth = msgindex > msgindex2 ? measureText(font, text.substring(msgindex2, msgindex)) : 0;
                                break;
                            }
                        }
                    }
                    if (skip_cap == 0) {
                        int runX = currentwidth;
                        segmentEnd = currentwidth += wordWidth;
                        glyphRuns[dup++] = (short) msgindex2;
                        glyphRuns[dup++] = (short) (msgindex - msgindex2);
                        glyphRuns[dup++] = (short) runX;
                        glyphRuns[dup++] = (short) lineY;
                        glyphRuns[dup++] = (short) wordWidth;
                        // The run height is the current font height, which is used for vertical
                        // centering.
                        glyphRuns[dup++] = (short) linetypeflagmod;
                        if (endLine != 0)
                            skip_cap = 1;
                        if (lineHeight < linetypeflagmod)
                            lineHeight = linetypeflagmod;
                    }
                    break;
                }
            }
            // The end of the text always closes the last line, so glyphWidths[lineCount - 1]
            // equals totalHeight.
            if (msgindex == msg_len)
                skip_cap = 1;
            if (flagunit19 != 0 || skip_cap != 0) {
                if (contentWidth < currentwidth)
                    contentWidth = currentwidth;
                if (unkflag2 != 0) {
                    // The free space shifts the runs of this segment, and centering rounds up: 39
                    // free pixels move the runs by 20.
                    int rglinehit = lineEnd - segmentEnd;
                    if (unkflag2 == 2)
                        rglinehit = (rglinehit + 1) / 2;
                    while (l3 < dup) {
                        // Font and color entries are one short long, and runs are six.
                        if (glyphRuns[l3] >= 0) {
                            glyphRuns[l3 + 2] += rglinehit;
                            l3 += 6;
                            continue;
                        }
                        l3++;
                    }

                    // After a right-aligned segment, the next one must fit into the space left of
                    // it.
                    if (unkflag2 == 1) {
                        contentWidth = lineEnd;
                        currentwidth = dup3;
                        lineEnd = dup3 + rglinehit;
                    } else if (linetypeflag == 1) {
                        currentwidth = segmentEnd;
                    } else {
                        currentwidth = dup3;
                        lineEnd -= segmentEnd;
                    }
                } else {
                    // Left alignment moves nothing; the start marker just follows the runs written
                    // so far.
                    l3 = dup;
                }
                dup3 = currentwidth;
                flagunit19 = 0;
                unkflag2 = linetypeflag;
            }
            if (skip_cap != 0) {
                // center every run vertically within its line
                while (centerIndex < dup) {
                    if (glyphRuns[centerIndex] >= 0) {
                        // Centering uses the tallest run of the line: a run 10 high on a line 14
                        // high moves down 2.
                        glyphRuns[centerIndex + 3] += (lineHeight - glyphRuns[centerIndex + 5]) / 2;
                        centerIndex += 6;
                        continue;
                    }
                    centerIndex++;
                }

                lineY += lineHeight;
                lineHeight = linetypeflagmod;
                currentwidth = 0;
                lineEnd = maxWidth;
                dup3 = 0;
                segmentEnd = 0;
                // glyphWidths[k] is the top of line k, so glyphWidths[0] is 0.
                glyphWidths[linelen] = (short) lineY;
                linelen++;
            }
        }

        totalHeight = lineY;
        runCount = dup;
        lineCount = linelen;
        // itemCount - 1 becomes the smallest line whose text down to the end fits in maxHeight,
        // which is the last scroll stop; text that fits whole gives 1.
        while (linelen > 1) {
            linelen--;
            if (glyphWidths[lineCount - 1] - glyphWidths[linelen - 1] > maxHeight) {
                linelen++;
                break;
            }
        }
        itemCount = linelen;
        cursorVisible = true;
        dirty3 = false;
    }

    /**
     * Draws the runs from line row on, with the start clamped so the view never scrolls past the
     * end of the text. Font and color entries are applied even while runs are skipped, so later
     * runs get the right state.
     */
    private static void drawTextRuns(int font, int x, int y, int row) {
        if (!cursorVisible) return;

        int k2 = graphics2.getColor();
        int originalFont = font;
        int step = 0;
        int msgindex = glyphWidths[row];
        // With highlightLine set, drawing stops at that line's top; otherwise viewHeight + 1 lies
        // past any run that passes the height test.
        int l6 = highlightLine >= 0 ? (int) glyphWidths[highlightLine] : viewHeight + 1;
        int j2;
        if ((j2 = totalHeight - viewHeight) > 0 && msgindex > j2) {
            msgindex = j2;
        }
        while (step < runCount) {
            if (glyphRuns[step] < 0) {
                int kk38 = -glyphRuns[step] - 1;
                if (kk38 < 16383) {
                    font = kk38 == 0 ? originalFont : 1024;
                } else {
                    kk38 -= 16383;
                    int color;
                    if (kk38 == 0) {
                        color = k2;
                    } else {
                        color = kk38 == 1 ? 16777215 : 58878;
                    }
                    graphics2.setColor(color);
                }
                step++;
                continue;
            }
            int k1 = glyphRuns[step + 3] - msgindex;
            if (k1 >= l6)
                break;
            // The first run below the visible area ends drawing.
            if (k1 >= 0 && k1 <= viewHeight - glyphRuns[step + 5]) {
                short start = glyphRuns[step];
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                drawText(font, cachedText.substring(start, start + glyphRuns[step + 1]), x + glyphRuns[step + 2], k1 + y, 20);
            } else if (k1 >= 0) {
                break;
            }
            step += 6;
        }
        // The color on entry is restored whatever codes the runs held.
        graphics2.setColor(k2);
    }

    /**
     * Lays text out for the padded box, counts pages, then shrinks the box around the text and
     * keeps it centered.
     */
    private static void drawWrappedText(int font, String view, int x, int y, int width, int height, int padX, int padY, int option, boolean flag) {
        int textHeight = height - (padY << 1);
        int textWidth = width - (padX << 1);
        layoutText(-1, 1024, view, textWidth - 2, textHeight, true, true);
        linesPerPage = textHeight / getFontHeight(1024);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        // cursorRow serves as the top of the current page while counting and is reset to 0 at the
        // end.
        for (int l = 1; l < lineCount; l++) {
            if (glyphWidths[l] - glyphWidths[cursorRow] >= viewHeight) {
                cursorRow = l - 1;
                pageCount++;
            }
        }
        maxPage = itemCount - 1;
        boxLeft2 = x + padX;
        boxTop2 = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        anchorX2 = boxLeft2;
        anchorY2 = boxTop2;

        int laidOutHeight = totalHeight;
        if (laidOutHeight < boxHeight) {
            anchorY2 += boxHeight - laidOutHeight >> 1;
        }
        // For single-page text, the box height shrinks to the text and stays centered.
        if (pageCount == 1) {
            int l = height - (padY << 1) - laidOutHeight;
            boxTop2 += l >> 1;
            boxHeight -= l;
        }
        // The width shrinks to the widest line and is centered, then padding is added back.
        // Example: width 200, padX 10, contentWidth 120 give boxLeft2 = x + 30 and boxWidth = 140.
        int l = width - (padX << 1) - contentWidth;
        boxLeft2 += l >> 1;
        boxWidth -= l;
        boxLeft2 -= padX;
        boxTop2 -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        cursorCol = 1024;
        cursorRow = 0;
    }

    /**
     * Code 2 moves down and 4 moves up, within 0 to maxPage; false when already at the limit. Any
     * other code returns true without moving.
     */
    private static boolean scrollBy(int i) {
        if (i == 2) {
            if (++cursorRow > maxPage) {
                cursorRow = maxPage;
                return false;
            }
        } else if (i == 4 && --cursorRow < 0) {
            cursorRow = 0;
            return false;
        }
        return true;
    }

    /**
     * activeFlags[font] and activeFlags[font + 1] bound the glyph list of this font; an unknown
     * character maps to glyph 0.
     */
    private static int glyphIndex(int font, char ch) {
        for (int i = 0; i < activeFlags[3 + (font + 1 - 3)] - activeFlags[3 + (font - 3)]; i++)
            if (activeFlags[4 + (activeFlags[3 + (font - 3)] + i)] == ch)
                return i;

        return 0;
    }

    /**
     * Each glyph has a sprite number (0 draws nothing, n draws sprite n - 1), x and y offsets, and
     * an advance, which is added even when nothing is drawn.
     */
    private static void drawString(int font, String view, int i, int y) {
        for (int j = 0; j < view.length(); j++) {
            int idx = glyphIndex(font, view.charAt(j));
            byte byteVal = activeFlags[36 + (activeFlags[35 + (font - 3)] + idx)];
            if (byteVal > 0)
                drawSprite(byteVal - 1, i + activeFlags[2 + (activeFlags[1 + (font - 3)] + idx)], y + activeFlags[3 + (activeFlags[2 + (font - 3)] + idx)], 20, 0);
            i += activeFlags[1 + (activeFlags[0 + (font - 3)] + idx)];
        }

    }

    private static String[] episodeKeys;
    private static int[] episodeSlotA;
    private static int[] episodeSlotB;
    private static int[] attributeBuffer;
    private static Level[] episodes;
    private static boolean dataReady;
    private static int[] frameDurations;
    private static int[] animFrames2;
    private static int[] animTimers;
    private static ByteReader activeBuffer;

    /**
     * Returns -100 when "<episodeNumber>_<NAME>" is a known key and -103 otherwise, ignoring case.
     * Example: 10 with "episode8_scene3" matches "10_EPISODE8_SCENE3". episodeNumber must be below
     * 14.
     */
    private static int selectEpisode(int episodeNumber, String name) {
        // The tables are built once, on the first call.
        if (!dataReady) {
            episodes = new Level[14];
            for (int k = 0; k < 14; k++) {
                episodes[k] = new Level();
                episodes[k].name = "";
            }

            episodeKeys = new String[30];
            episodeKeys[0] = "0_CATALOG";
            episodeKeys[1] = "1_EPISODE8";
            episodeKeys[2] = "2_EPISODE8";
            episodeKeys[3] = "3_EPISODE8";
            episodeKeys[4] = "4_EPISODE8";
            episodeKeys[5] = "5_EPISODE8";
            episodeKeys[6] = "6_EPISODE8";
            episodeKeys[7] = "7_EPISODE8";
            episodeKeys[8] = "8_EPISODE8";
            episodeKeys[9] = "9_EPISODE8";
            episodeKeys[10] = "10_EPISODE8_SCENE1";
            episodeKeys[11] = "10_EPISODE8_SCENE2";
            episodeKeys[12] = "10_EPISODE8_SCENE3";
            episodeKeys[13] = "10_EPISODE8_SCENE4";
            episodeKeys[14] = "10_EPISODE8_SCENE5";
            episodeKeys[15] = "10_EPISODE8_SCENE6";
            episodeKeys[16] = "10_EPISODE8_SCENE7";
            episodeKeys[17] = "10_EPISODE8_SCENE8";
            episodeKeys[18] = "10_EPISODE8_SCENE9";
            episodeKeys[19] = "10_EPISODE8_SCENE10";
            episodeKeys[20] = "10_EPISODE8_SCENE11";
            episodeKeys[21] = "10_EPISODE8_SCENE12";
            episodeKeys[22] = "10_EPISODE8_SCENE13";
            episodeKeys[23] = "10_EPISODE8_SCENE14";
            episodeKeys[24] = "10_EPISODE8_SCENE15";
            episodeKeys[25] = "10_EPISODE8_SCENE16";
            episodeKeys[26] = "10_EPISODE8_SCENE17";
            episodeKeys[27] = "11_R";
            episodeKeys[28] = "12_R";
            episodeKeys[29] = "13_R";
            episodeSlotA = new int[292];
            episodeSlotB = new int[292];
            for (int l = 0; l < 292; l++) {
                episodeSlotA[l] = -1;
                episodeSlotB[l] = -1;
            }

            animFrames2 = new int[10];
            animTimers = new int[10];
            for (int j1 = 0; j1 < 10; j1++) {
                animTimers[j1] = 0;
                animFrames2[j1] = 0;
            }

            dataReady = true;
            activeBuffer = null;
        }
        boolean flag = false;
        name = name.toUpperCase();
        String s1 = name;
        name = (episodeNumber + "_" + name).toUpperCase();
        for (int k1 = 0; k1 < episodeKeys.length; k1++)
            if (episodeKeys[k1].equals(name)) {
                flag = true;
                break;
            }

        if (!flag)
            return -103;
        // Only the name without the number is kept; openEpisodeData builds file names from it.
        episodes[episodeNumber].name = s1;
        // Each episode owns four ints in chunkOffsets starting at 124; a nonzero first one
        // triggers saveAutoSave.
        if (chunkOffsets[124 + (episodeNumber << 2)] != 0)
            saveAutoSave(episodeNumber);
        return -100;
    }

    private static void clearPendingReader() {
        reader = releaseReader(reader);
        activeBuffer = null;
    }

    /**
     * Opens "<episode>_<NAME>_0.<fileIndex>", for example "3_EPISODE8_0.1". On success it replaces
     * reader; on any failure it returns false with reader unchanged.
     */
    private static boolean openEpisodeData(int episode, int fileIndex) {
        boolean flag = false;
        try {
            String s = "_0";
            String dd = "";
            dd = "" + episode + "_";
            dd = "" + dd + episodes[episode].name.toUpperCase();
            dd = "" + dd + s;
            dd = "" + dd + ".";
            activeBuffer = openResource(dd += fileIndex, 0);
            if (activeBuffer == null) {
                return flag;
            }
            releaseReader(reader);
            reader = activeBuffer;
            flag = true;
        } catch (Exception exception) {
        }
        return flag;
    }

    private static void loadSceneTiles(int episode) { // scene 글자 불러오기
        // Strings are loaded only when the third of the episode's four ints is nonzero.
        if (chunkOffsets[124 + (episode << 2) + 2] == 0)
            return;
        // Old strings are cleared first, so none remain when the file cannot be opened.
        clearSceneTiles(episode);
        try {
            if (openEpisodeData(episode, 1)) {
                // big-endian int from the buffer, -1 when not enough data is left
                int k = (activeBuffer.position += 4) > activeBuffer.limit && !tryPeek(activeBuffer, 4) ? -1
                        : activeBuffer.data[activeBuffer.position - 4] << 24 | (activeBuffer.data[activeBuffer.position - 3] & 0xff) << 16
                        | (activeBuffer.data[activeBuffer.position - 2] & 0xff) << 8 | activeBuffer.data[activeBuffer.position - 1] & 0xff;
                if (k > 0) {
                    int[] ai = new int[k];
                    // All ids come first, then one UTF string for each id that is not -1.
                    for (int l = 0; l < k; l++)
                        ai[l] = (activeBuffer.position += 4) > activeBuffer.limit && !tryPeek(activeBuffer, 4) ? -1
                                : activeBuffer.data[activeBuffer.position - 4] << 24 | (activeBuffer.data[activeBuffer.position - 3] & 0xff) << 16
                                | (activeBuffer.data[activeBuffer.position - 2] & 0xff) << 8 | activeBuffer.data[activeBuffer.position - 1] & 0xff;

                    for (int j1 = 0; j1 < k; j1++)
                        if (ai[j1] != -1) {
                            tick(10, j1);
                            // Ids wrap modulo 65440 and must land below 334, the size of strings.
                            strings[ai[j1] % 65440] = readUtf(activeBuffer);
                        }

                }
                clearPendingReader();
            }
        } catch (Exception exception) {
        }
    }

    private static void clearSceneTiles(int episode) { // scene글자 지우기
        // chunkOffsets[82 + episode] is the count and chunkOffsets[68 + episode] the first id;
        // slots wrap the same way loadSceneTiles stores them.
        if (chunkOffsets[82 + episode] > 0) {
            for (int k = 0; k < chunkOffsets[82 + episode]; k++) {
                int l = (chunkOffsets[68 + episode] + k) % 65440;
                strings[l] = null;
            }

        }
    }

    /**
     * 65542 and up give 11, 65541 gives 10, 65537 to 65540 give 1, and anything lower gives -1.
     */
    private static int mapEventCode(int inputId) {
        if (inputId >= 65542) {
            return 11;
        }
        if (inputId >= 65541) {
            return 10;
        }
        if (inputId >= 65537) {
            return 1;
        }
        return -1;
    }
}
