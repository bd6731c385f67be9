import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static ByteReader reader;
    private static ByteReader currentReader;
    private static int[] colorTable;
    private static int pendingCount;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] tileBuffer = new byte[6252];
    private static int fontHeight2;
    private static Image[] sprites2 = new Image[292];
    private static Image[] images = new Image[32];
    private static Font smallFont = Font.getFont(64, 1, 16);
    private static Font fontMedium = Font.getFont(64, 1, 16);
    private static int clipX2;
    private static int frameDelta;
    private static int timer;
    private static int cursorY2;
    private static int animTick2;
    private static int cursorCol3;
    private static String[] strings = new String[334];
    private static Graphics graphics2;
    private static Graphics backGraphics;
    private static ByteArrayOutputStream byteBuffer;
    private static DataOutputStream dataOut;
    private static int eventCode;
    private static boolean paused;
    private static boolean leftToRight;
    private static boolean hasSelection;
    private static int boxLeft;
    private static int boxTop;
    private static int lastPage;
    private static int mode;
    private static boolean clipped;
    private static int mode2;
    private static boolean canUpdate;
    private static int spriteCount;
    private static int[] cardIds;
    private static Actor[] actions;
    private static boolean buttonPressed;
    private static short[] glyphWidths = new short[220];
    private static boolean cursorVisible;
    private static Level[] episodes;
    private static Random random;
    private static String currentText;
    private static boolean hasTopMarker;
    private static boolean animating;
    private static int gameState;
    private static byte align;
    private static int backgroundId;
    private static int foregroundId;
    private static int scrollOffsetX;
    private static int scrollOffsetY;
    private static int centerX;
    private static int centerY;
    private static int anchorX3;
    private static int anchorY3;
    private static int[] frameData;
    private static int frameDataCount;
    private static int scrollPos2;
    private static String[] textLines;
    private static int boxWidth2;
    private static int boxHeight2;
    private static int boxX;
    private static int boxY;
    private static int[] hotspotIds;
    private static int scriptPos;
    private static int choiceOffset;
    private static int state;
    private static int timeout;
    private static boolean autoAdvance;
    private static int[] choiceIds;
    private static int[] choiceArgs;
    private static int speaker;
    private static boolean speakerIsPlayer;
    private static boolean pendingDialog;
    private static int header;
    private static boolean hasTimer;
    private static boolean timerLeft;
    private static int textStart;
    private static int textEnd;
    private static int[] flags;
    private static int pendingScene;
    private static int activeRow;
    private static int[] entryTable;
    private static int[] animFrames;
    private static int animCount;
    private static int selectedEntry;
    private static int overlaySpriteId;
    private static int blockedTicks;
    private static int cursorLeft;
    private static int cameraX2;
    private static int lastSelection2;
    private static int pairFirst;
    private static int pairSecond;
    private static int pairSelected;
    private static int branchMode;

    private static int parseBlock(int[] data, int start) {
        int end = start;
        do {
            end++;
        } while (data[end] != -16777197);
        foregroundId = data[start + 1];
        backgroundId = data[start + 2];
        anchorX3 = data[start + 5];
        anchorY3 = data[start + 6];
        if (backgroundId != -1) {
            if (anchorX3 == -1) {
                anchorX3 = getSpriteWidth(backgroundId);
            }
            if (anchorY3 == -1) {
                anchorY3 = getSpriteHeight(backgroundId);
            }
        }
        centerX = data[start + 3];
        centerY = data[start + 4];
        frameDataCount = data[start + 7];
        frameData = null;
        if (frameDataCount > 0) {
            start += 8;
            frameData = new int[3 * frameDataCount];
            System.arraycopy(data, start, frameData, 0, 3 * frameDataCount);
        }
        centerX = normalizeCoord(centerX);
        centerY = normalizeCoord(centerY);
        // 65535 centres on the area. For example, anchorX3 = 320 gives centerX = 160.
        if (centerX == 65535) {
            centerX = anchorX3 >> 1;
        }
        if (centerY == 65535) {
            centerY = anchorY3 >> 1;
        }
        // frame-based backgrounds are rendered once into sprite slot 30
        if (backgroundId <= -4096) {
            createSprite(30, anchorX3, anchorY3);
            selectGraphics(30);
            setClipRect(0, 0, anchorX3, anchorY3);
            drawFrame(-4096 - backgroundId, 0, 0);
            // graphics2 is pointed back at backGraphics before drawBackground is called with the
            // still-negative id. Only then is it replaced by sprite 30.
            graphics2 = backGraphics;
            drawBackground(backgroundId);
            backgroundId = 30;
        }
        clampScroll(true);
        return end + 1;
    }

    private static void clampScroll(boolean recenter) {
        if (anchorX3 < 0 && anchorY3 < 0) {
            scrollOffsetX = 0;
            scrollOffsetY = 0;
            return;
        }
        if (recenter) {
            // Recentring puts the centre at screen point (120, 149) before clamping.
            scrollOffsetX = 120 - centerX;
            scrollOffsetY = 149 - centerY;
        }
        int minX = 240 - anchorX3;
        int minY = 283 - anchorY3;
        if (240 > anchorX3) {
            // Narrower images are centred horizontally. For example, a width of 200 gives offset
            // 20.
            scrollOffsetX = 240 - anchorX3 >> 1;
        } else {
            // Wider images keep the offset within [240 - width, 0]. For example, a width of 400
            // allows -160 to 0.
            if (scrollOffsetX < minX) {
                scrollOffsetX = minX;
            }
            if (scrollOffsetX > 0) {
                scrollOffsetX = 0;
            }
        }
        if (283 > anchorY3) {
            // Shorter images sit at the bottom of the 283-pixel area. For example, a height of 200
            // gives offset 83.
            scrollOffsetY = 283 - anchorY3;
            return;
        }
        if (scrollOffsetY < minY) {
            scrollOffsetY = minY;
        }
        if (scrollOffsetY > 0) {
            scrollOffsetY = 0;
        }
    }

    private static int runScript(int[] data, int start) {
        return beginDialog(data, start, -1, false, true, true);
    }

    private static int beginDialog(int[] source, int start, int speakerId, boolean playerSpeaks, boolean resetChoices,
            boolean autoAdvanceFlag) {
        enterIdle(true);
        int count = 0;
        // header keeps the block's start index so saveState can store it and restoreState can
        // rebuild the same dialog from the same source array.
        header = start;
        start++;
        int pos = start;
        do {
            count++;
            pos++;
        } while (source[pos] != -16777211);
        hotspotIds = null;
        hotspotIds = new int[count];
        System.arraycopy(source, start, hotspotIds, 0, count);
        if (resetChoices) {
            for (int i = 0; i < 4; i++) {
                choiceIds[i] = -1;
            }
        }
        speakerIsPlayer = playerSpeaks;
        speaker = speakerId;
        autoAdvance = autoAdvanceFlag;
        scriptPos = 0;
        hasTimer = false;
        textStart = 0;
        advanceDialog(false);
        pendingDialog = false;
        return pos + 1;
    }

    private static void saveState() {
        try {
            byteBuffer = new ByteArrayOutputStream();
            (dataOut = new DataOutputStream(byteBuffer)).writeInt(header);
            dataOut.writeInt(speaker);
            dataOut.writeBoolean(speakerIsPlayer);
            dataOut.writeBoolean(autoAdvance);
        } catch (Exception ignored) {}
        byte[] bytes = byteBuffer.toByteArray();
        byteBuffer = null;
        dataOut = null;
        saveRecord("nciDia", bytes);
    }

    private static boolean restoreState(int[] source) {
        byte[] saved;
        if ((saved = loadRecord("nciDia")) == null) {
            return false;
        }
        try {
            currentReader = openReader(saved);
            // big-endian ints, -1 when the record runs short
            header = (currentReader.pos += 4) > currentReader.limit && !ensureBytes(currentReader, 4) ? -1
                    : currentReader.data[currentReader.pos - 4] << 24 | (currentReader.data[currentReader.pos - 3] & 0xff) << 16
                    | (currentReader.data[currentReader.pos - 2] & 0xff) << 8 | currentReader.data[currentReader.pos - 1] & 0xff;
            int speakerId = (currentReader.pos += 4) > currentReader.limit && !ensureBytes(currentReader, 4) ? -1
                    : currentReader.data[currentReader.pos - 4] << 24 | (currentReader.data[currentReader.pos - 3] & 0xff) << 16
                    | (currentReader.data[currentReader.pos - 2] & 0xff) << 8 | currentReader.data[currentReader.pos - 1] & 0xff;
            boolean playerSpeaks = (++currentReader.pos > currentReader.limit && !ensureBytes(currentReader, 1) ? (byte) -1
                    : currentReader.data[currentReader.pos - 1]) != 0;
            // A restored dialog always restarts from its first entry, since beginDialog resets
            // scriptPos to 0. A short record reads booleans as (byte)-1, which counts as true.
            beginDialog(source, header, speakerId, playerSpeaks, true,
                    (++currentReader.pos > currentReader.limit && !ensureBytes(currentReader, 1) ? (byte) -1
                    : currentReader.data[currentReader.pos - 1]) != 0);
            currentReader = closeReader(currentReader);
        } catch (Exception ignored) {}
        // Returns true whenever a record exists, even if reading it threw.
        return true;
    }

    private static boolean advanceDialog(boolean resume) {
        int savedPos = scriptPos;
        // Only a text entry that did not fit pages on from textEnd. System lines never continue.
        boolean continuing = resume && hotspotIds[scriptPos] != -16777203 && hotspotIds[scriptPos] != -16777202;
        if (continuing) {
            if (textEnd < getDialogText(false).length()) {
                textStart = textEnd;
            } else {
                continuing = false;
                textStart = 0;
            }
        } else {
            textStart = 0;
        }
        // run script commands until the next text entry
        while (!continuing && scriptPos < hotspotIds.length
                && (hotspotIds[scriptPos] < -16777206 || hotspotIds[scriptPos] > -16777202 || resume)) {
            switch (hotspotIds[scriptPos]) {
                case -16777208:
                case -16777207:
                    {
                        // Opcodes -16777208 and -16777207 set the left and right portrait and take
                        // three words. The portrait they replace moves to back slot 2 or 3.
                        int side = hotspotIds[scriptPos] == -16777208 ? 0 : 1;
                        choiceIds[side + 2] = choiceIds[side];
                        choiceArgs[side + 2] = choiceArgs[side];
                        choiceIds[side] = hotspotIds[scriptPos + 1];
                        choiceArgs[side] = hotspotIds[scriptPos + 2];
                        scriptPos += 3;
                        continue;
                    }
                case -16777206:
                case -16777205:
                case -16777204:
                    resume = false;
                    // A text entry is [op, n, n>>1 string ids]. The low bit of n is the
                    // left-speaker flag, so the size is 2 + (n>>1). For example, n = 7 means left
                    // side, 3 variants, 5 words.
                    scriptPos += 2 + (hotspotIds[scriptPos + 1] >> 1);
                    continue;
                case -16777203:
                case -16777202:
                    resume = false;
                    scriptPos += 2;
                    continue;
                case -16777201:
                    hasTimer = true;
                    timerLeft = hotspotIds[scriptPos + 1] != 0;
                    scriptPos += 2;
                    continue;
                case -16777200:
                    hasTimer = false;
                    scriptPos++;
                    continue;
                default:
                    continue;
            }
        }
        if (scriptPos < hotspotIds.length) {
            boolean systemLine = hotspotIds[scriptPos] == -16777203 || hotspotIds[scriptPos] == -16777202;
            boolean panelShown = scrollOffsetX > 0 && (gameState != 7 || branchMode == 3 || branchMode == 0);
            int lineHeight = getFontHeight(1024);
            boxWidth2 = (panelShown ? anchorX3 : 240) - 3 - 1;
            // Default height fits four and a half lines. With lineHeight 16 that is 16 + 64 + 8 +
            // 1 = 89.
            boxHeight2 = 16 + (lineHeight << 2) + (lineHeight >> 1) + 1;
            if (boxWidth2 > 0) {
                if (!systemLine && textStart == 0) {
                    // Picks one of the n>>1 variants only on the first page, so continuation pages
                    // keep the same text. n>>1 must not be 0.
                    choiceOffset = randomValue() % (hotspotIds[scriptPos + 1] >> 1);
                }
                boolean leftSpeaker = isLeftSpeaker();
                boolean noOwner = choiceIds[leftSpeaker ? 0 : 1] == -1;
                // The owner's name line comes first, then a "|" line. paintDialog uses that marker
                // to switch from name colour to text colour.
                String prefix = (noOwner ? ""
                        : strings[lookupIndex(choiceIds[leftSpeaker ? 0 : 1], -1, 3) % 65440] + "\n") + "|\n";
                String dialogText;
                textEnd = (dialogText = getDialogText(systemLine)).length();
                clearStrings(textLines);
                textLines = null;
                String text;
                boolean tooLong;
                do {
                    text = prefix + dialogText.substring(textStart, textEnd);
                    textLines = null;
                    if ((textLines = wrapText(text, boxWidth2 - 16, 1024, -1)) == null) {
                        return true;
                    }
                    // more than five lines: cut at a sentence end, else at a comma
                    if (tooLong = !noOwner && textLines.length > 5) {
                        int cut = -1;
                        // The cut includes the punctuation mark itself. The loop then re-wraps the
                        // shorter text, and stops once it fits, or once neither a sentence end nor
                        // a comma is left, in which case the text is kept long and scrolls.
                        for (int i = textEnd - 2; i > textStart; i--) {
                            char ch;
                            if ((ch = dialogText.charAt(i)) == '\n'
                                    || (ch == '.' || ch == '?' || ch == '!') && dialogText.charAt(i + 1) == ' ') {
                                cut = i;
                                break;
                            }
                        }
                        if (cut != -1) {
                            textEnd = cut + 1;
                        } else {
                            int comma;
                            if ((comma = dialogText.lastIndexOf(44, textEnd - 2)) != -1 && comma > textStart) {
                                textEnd = comma + 1;
                                continue;
                            }
                            tooLong = false;
                        }
                    }
                } while (tooLong);
                int lineCount = textLines.length;
                textLines = null;
                // Wraps again, limited to the final line count.
                textLines = wrapText(text, boxWidth2 - 16, 1024, lineCount);
                char next;
                // Skips the space or newline at the cut so the next page does not start with it.
                if (textEnd < dialogText.length() && ((next = dialogText.charAt(textEnd)) == ' ' || next == '\n')) {
                    textEnd++;
                }
                int maxWidth = 0;
                for (int i = 0; i < textLines.length; i++) {
                    int width;
                    if ((width = measureText(1024, textLines[i])) > maxWidth) {
                        maxWidth = width;
                    }
                }
                boxWidth2 = maxWidth + 16;
                if (!noOwner) {
                    boxX = 1;
                    if (panelShown) {
                        boxX += scrollOffsetX;
                    }
                    int textX = getTextX(leftSpeaker);
                    int minWidth;
                    if (leftSpeaker) {
                        // Keeps the box wide enough to reach the speaker's 12-pixel tail position
                        // from getTextX.
                        minWidth = textX + 12 - boxX + 16;
                    } else {
                        minWidth = 240 - boxX - textX + 16;
                        // Right-side boxes are mirrored against the 240-pixel width.
                        boxX = 240 - boxX - boxWidth2;
                    }
                    if (boxWidth2 < minWidth) {
                        boxWidth2 = minWidth;
                        if (!leftSpeaker) {
                            boxX = 239 - boxWidth2 - (panelShown ? scrollOffsetX : 0);
                        }
                    }
                }
                if (textLines.length <= 5) {
                    // The "|" marker line takes no height, hence length - 1. For example, 3 lines
                    // at lineHeight 16 give 16 + 32 + 1 = 49.
                    boxHeight2 = 16 + lineHeight * (textLines.length - 1) + 1;
                }
                if (noOwner) {
                    boxX = 240 - boxWidth2 >> 1;
                    boxY = 298 - boxHeight2 >> 1;
                } else {
                    int tallest = 0;
                    for (int i = 0; i < 2; i++) {
                        int height;
                        if (choiceIds[i] != -1 && (height = getSpriteHeight(lookupIndex(choiceIds[i], -1, 2))) > tallest) {
                            tallest = height;
                        }
                    }
                    int frameHeight = boxHeight2 + 12;
                    // Places the box above the tallest portrait when there is room. Otherwise it
                    // splits the leftover space. For example, tallest 180 and frameHeight 101 give
                    // boxY 103, which is less than 107, so boxY becomes 103 - 102 = 1.
                    if ((boxY = 298 - tallest - 15) >= frameHeight + 6) {
                        boxY -= frameHeight + 3;
                    } else {
                        boxY -= frameHeight + (boxY - frameHeight >> 1);
                    }
                }
                state = 250;
                int visibleHeight = boxHeight2 - 16;
                int textHeight;
                if ((textHeight = (textLines.length - 1) * lineHeight + 1) < visibleHeight) {
                    // scrollPos2 is fixed point with 8 fraction bits. Short text gets a negative
                    // scroll that centres it. For example, textHeight 33 in visibleHeight 73 gives
                    // -20 << 8 = -5120.
                    scrollPos2 = textHeight - visibleHeight >> 1 << 8;
                } else {
                    scrollPos2 = 0;
                }
                startBoxAnimation(4, 0, boxY, boxWidth2, boxHeight2, true);
            }
            return true;
        }
        // At the end of the script scriptPos goes back to the last valid entry so painting can
        // still read it, and the saved dialog record is removed.
        scriptPos = savedPos;
        deleteRecord("nciDia");
        return false;
    }

    private static String getDialogText(boolean systemLine) {
        if (systemLine) {
            return strings[(hotspotIds[scriptPos] == -16777203 ? 84 : 85) % 65440];
        }
        // The speaker name is prepended only when the line's side matches speakerIsPlayer.
        return (speaker != -1 && isLeftSpeaker() == speakerIsPlayer ? strings[speaker % 65440] + " " : "")
                + strings[hotspotIds[scriptPos + 2 + choiceOffset] % 65440];
    }

    private static int getLeftMargin() {
        if (scrollOffsetX > 0 && (gameState != 7 || branchMode == 3 || branchMode == 0)) {
            return 3 + scrollOffsetX;
        }
        return 3;
    }

    private static int getTextX(boolean left) {
        int portrait = lookupIndex(choiceIds[left ? 0 : 1], -1, 2);
        // The tail sits under the portrait's middle. For example, portrait width 60 and margin 3
        // give 27 on the left and 240 - 27 - 12 = 201 on the right.
        int x = getLeftMargin() + (getSpriteWidth(portrait) - 12 >> 1);
        if (left) {
            return x;
        }
        return 240 - x - 12;
    }

    private static boolean isLeftSpeaker() {
        if ((hotspotIds[scriptPos + 1] & 1) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isScrolling() {
        if (state != 0) {
            return true;
        }
        return false;
    }

    private static boolean updateScroll() {
        if (scaleIfAllowed(1) != 1) {
            return true;
        }
        if (state < 0 && state >= -250) {
            // State -251 marks the box as closed. If advanceDialog shows another line, state goes
            // to 250 and is zeroed below.
            state = -251;
            if (!advanceDialog(true)) {
                if (!autoAdvance) {
                    return false;
                }
                // At the end of an auto-advancing dialog, the front portraits move to the back
                // slots and the front slots are cleared.
                for (int i = 0; i < 2; i++) {
                    choiceIds[i + 2] = choiceIds[i + 0];
                    choiceIds[i + 0] = -1;
                }
                if (hasTimer) {
                    hasTimer = false;
                }
            }
        }
        if (state < -250) {
            return false;
        }
        boolean systemLine = hotspotIds[scriptPos] == -16777203 || hotspotIds[scriptPos] == -16777202;
        if (state > 0) {
            state = 0;
            timeout = 1;
        }
        if (isScrolling()) {
            return true;
        }
        if (timeout > 0) {
            // System lines dismiss themselves after 1500 plus 125 per extra line, in frameDelta
            // units. For example, 3 lines give 1750.
            if (systemLine && timeout > 1500 + (textLines.length - 1) * 125) {
                pendingDialog = true;
            }
            timeout += frameDelta;
        }
        int visibleHeight = boxHeight2 - 16;
        int textHeight = (textLines.length - 1) * getFontHeight(1024) + 1;
        int scroll = scrollPos2;
        if (textHeight > visibleHeight) {
            updateDragState(4);
            int row = scroll >> 8;
            int dragged = clampToRange(4, row, visibleHeight, textHeight, true);
            if (row != dragged) {
                scroll = dragged << 8;
            }
            if (isKeyDownAny(131072) || isKeyDownAny(131074)) {
                // Holding a key scrolls frameDelta << 5 in fixed point, that is frameDelta / 8
                // pixels. A frameDelta of 40 scrolls 5 pixels.
                scroll = clampValue(scroll + (frameDelta << 5) * (isKeyDownAny(131072) ? -1 : 1), 0,
                        textHeight - visibleHeight << 8);
            }
        }
        scrollPos2 = scroll;
        if (isTapHeld(false)) {
            pendingDialog = true;
            animating = true;
        }
        if (pendingDialog) {
            pendingDialog = false;
            if (textHeight > visibleHeight && scrollPos2 < textHeight - visibleHeight << 8) {
                // page down, snapped to whole lines
                int lineHeight = getFontHeight(1024);
                scrollPos2 += visibleHeight << 8;
                // Floors to a multiple of the line height so no line is cut at the top.
                scrollPos2 -= scrollPos2 % (lineHeight << 8);
                scrollPos2 = clampValue(scrollPos2, 0, textHeight - visibleHeight << 8);
            } else {
                // Negative state closes the box on the next update.
                state = -1;
            }
        }
        return true;
    }

    private static void drawChoice(int slot, boolean unused) {
        if (choiceIds[slot] == -1) {
            return;
        }
        int width = getSpriteWidth(lookupIndex(choiceIds[slot], -1, 2));
        // Slots 0 and 2 are left, 1 and 3 are right. Anchor 36 is BOTTOM|LEFT, so portraits stand
        // on y = 283.
        boolean left = slot - (slot >= 2 ? 2 : 0) == 0;
        int leftMargin = getLeftMargin();
        boolean panelShown;
        if (panelShown = scrollOffsetX > 0 && (gameState != 7 || branchMode == 3 || branchMode == 0)) {
            beginClipPanel();
            setClipRect(scrollOffsetX, 0, anchorX3, 298);
        }
        int x = left ? leftMargin : 240 - leftMargin - width;
        int id = choiceIds[slot];
        if (id != -1) {
            drawSprite(lookupIndex(id, -1, 2), x, 283, 36, 0);
        }
        if (panelShown) {
            endClipPanel();
        }
    }

    private static void paintDialog() {
        if (hasTimer) {
            int portraitId;
            if ((portraitId = choiceIds[timerLeft ? 0 : 1]) == -1) {
                portraitId = choiceIds[timerLeft ? 2 : 3];
            }
            int portraitWidth = portraitId != -1 ? getSpriteWidth(lookupIndex(portraitId, -1, 2)) : -9;
            int barWidth = portraitWidth + 6;
            int x = getLeftMargin() - 3;
            if (!timerLeft) {
                x = 240 - x - barWidth;
            }
            graphics2.setColor(0);
            graphics2.fillRect(x, 0, barWidth, 298);
            setClipRect(x, 0, barWidth, 298);
            graphics2.setColor(4292006);
            int barLeft = x;
            int barRight = x + barWidth;
            x -= 3;
            // grid pattern, every fifth line thicker
            do {
                graphics2.fillRect(x, 0, x % 30 < 6 ? 2 : 1, 298);
                x += 6;
            } while (x < barRight);
            int y = 3;
            do {
                graphics2.fillRect(barLeft, y, barWidth, y % 30 < 6 ? 2 : 1);
                y += 6;
            } while (y < 298);
            setClipRect(0, 0, 240, 298);
            int edgeX = barLeft + (timerLeft ? barWidth : 0);
            drawThickLine(edgeX, 0, edgeX, 298, 12697027);
        }
        boolean leftSpeaker = isLeftSpeaker();
        boolean systemLine = hotspotIds[scriptPos] == -16777203 || hotspotIds[scriptPos] == -16777202;
        // The other side's portrait is drawn first so the speaking one ends up on top.
        int backSlot = leftSpeaker ? 1 : 0;
        int frontSlot = leftSpeaker ? 0 : 1;
        drawChoice(backSlot, false);
        boolean frontEmpty = choiceIds[frontSlot] == -1;
        drawChoice(frontSlot, false);
        int frameStyle = hotspotIds[scriptPos] == -16777206 ? -2048 : hotspotIds[scriptPos] == -16777205 ? -2047 : -2046;
        // The box and text are painted only when scaleIfAllowed returns the full 250. Before that
        // only the portraits appear.
        if (scaleIfAllowed(250 - normalizeCoord(state)) != 250) {
            return;
        }
        int width = boxWidth2;
        int height = boxHeight2;
        int x = boxX;
        int y = boxY;
        // The speech tail is drawn only for non-system lines whose speaker has a portrait.
        drawButtonFrame(frameStyle, x, y, width, height, !systemLine & !frontEmpty, leftSpeaker, 0);
        y += 8;
        setClipRect(x, y, width, height - 16);
        int lineY = y - (scrollPos2 >> 8);
        int nameColor = 58878;
        int textColor = 16777215;
        int centerLineX = x + (width >> 1);
        // lines up to the "|" marker hold the speaker's name
        boolean pastName = false;
        for (int i = 0; i < textLines.length; i++) {
            // The "|" line itself is neither drawn nor advances lineY.
            if (pastName || !(pastName = textLines[i].equals("|"))) {
                graphics2.setColor(pastName ? textColor : nameColor);
                drawText(1024, textLines[i], centerLineX, lineY, 17);
                lineY += getFontHeight(1024);
            }
        }
    }

    private static void clearFlags() {
        // Clears exactly 600 entries four at a time. flags must hold at least 600.
        for (int i = 0; i < 600; i += 4) {
            flags[i] = 0;
            flags[i + 1] = 0;
            flags[i + 2] = 0;
            flags[i + 3] = 0;
        }
    }

    private static void setScene(int scene) {
        pendingScene = scene;
        activeRow = 0;
        switch (pendingScene) {
            case 0:
                selectedEntry = -1;
                overlaySpriteId = -1;
                images[31] = null;
                return;
            case 1:
                blockedTicks = 1;
                // frame-based overlays are rendered once into sprite slot 31
                if (overlaySpriteId <= -4096) {
                    int frameWidth = getFrameWidth(-4096 - overlaySpriteId);
                    int frameHeight = getFrameHeight(-4096 - overlaySpriteId);
                    createSprite(31, frameWidth, frameHeight);
                    selectGraphics(31);
                    setClipRect(0, 0, frameWidth, frameHeight);
                    drawFrame(-4096 - overlaySpriteId, 0, 0);
                    graphics2 = backGraphics;
                    overlaySpriteId = 31;
                }
                break;
            default:
                break;
        }
    }

    private static int getSpriteOffset(int index) {
        // Each entry type keeps this field at its own offset from the type word.
        switch (entryTable[index]) {
            case 0:
                return index + 15;
            case 1:
                return index + 14;
            case 2:
                return index + 18;
            case 3:
                return index + 15;
            default:
                return index;
        }
    }

    private static boolean findPair() {
        int first = -1;
        int second = -1;
        // Looks at the first two values of each group of 4 and takes the first pair whose rows
        // both have 1 in column 1.
        for (int i = 0; i < animCount; i += 4) {
            first = animFrames[i];
            second = animFrames[i + 1];
            if (getTableValue(findRowIndex(first), 1) == 1 && getTableValue(findRowIndex(second), 1) == 1) {
                break;
            }
            first = -1;
            second = -1;
        }
        if (first != -1 && second != -1) {
            startNewGame();
            lastSelection2 = 0;
            pairFirst = findRowIndex(first);
            pairSecond = findRowIndex(second);
            pairSelected = -1;
            return true;
        }
        return false;
    }

    private static int centerInSpan(int position, int size) {
        if (size > 0 && size < 28) {
            // Sizes 1 to 27 are widened to 28 around the same middle. For example, position 100
            // with size 20 gives 96 with width 28. Zero or negative sizes are unchanged.
            return position - (28 - size >> 1);
        }
        return position;
    }

    private static int minimumWidth(int size) {
        if (size > 0 && size < 28) {
            return 28;
        }
        return size;
    }

    private static int centerInRange(int position, int size) {
        if (size > 0 && size < 28) {
            return position - (28 - size >> 1);
        }
        return position;
    }

    private static int minimumHeight(int size) {
        if (size > 0 && size < 28) {
            return 28;
        }
        return size;
    }

    private static boolean isTypeAt(int index, int type, boolean needsFree, boolean checkActive) {
        if (index == -1) {
            return false;
        }
        boolean matches = false;
        if (entryTable[index] == type) {
            matches = true;
            if (type == 2) {
                // Type 2 can additionally require its +16 field to be -1 and its +14 field to be
                // non-zero.
                if (needsFree && entryTable[index + 16] != -1) {
                    matches = false;
                }
                if (checkActive && entryTable[index + 14] == 0) {
                    matches = false;
                }
            } else if (type == 3 && checkActive && pendingScene != 1 && selectedEntry != index) {
                matches = false;
            }
        }
        return matches;
    }

    private static void resetState() {
        cameraX2 = 0;
        cursorLeft = 0;
        lastSelection2 = -1;
        clearFlags();
    }

    private static int getSceneParam(int index) {
        // A negative index yields -1 without touching entryTable.
        if (index < 0) {
            return -1;
        }
        switch (entryTable[index]) {
            case 0:
                return entryTable[index + 14];
            case 1:
                return entryTable[index + 13];
            case 2:
                return entryTable[index + 16];
            case 3:
                return entryTable[index + 14];
            default:
                return -1;
        }
    }
}
