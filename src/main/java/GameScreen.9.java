import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  private static ResourceStream resourceStream;
  private static ResourceStream secondaryStream;
  private static int[] scratchInts;
  private static int bufferPos;
  private static byte[] iendTag = "IEND".getBytes();
  private static byte[] idatTag = "IDAT".getBytes();
  private static boolean decoding = false;
  private static byte[] chunkBuffer = new byte[4096];
  private static int chunkPos;
  private static byte[] dataBuffer = new byte[6252];
  private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  private static int selectedIndex = -1;
  private static int counter;
  private static int frameDelta;
  private static int status;
  private static int markerX;
  private static int markerY;
  private static int[] savedClip = new int[4];
  private static byte[] flags4;
  private static byte[] optionBytes;
  private static boolean dirty3;
  private static int touchX;
  private static int touchY;
  private static int lastPointerX;
  private static int dragState;
  private static String[] strings = new String[334];
  private static boolean[] keyStates = new boolean[20];
  private static boolean optionEnabled;
  private static Graphics graphics2;
  private static boolean initialized = false;
  private static ByteArrayOutputStream byteOut;
  private static DataOutputStream dataOut;
  private static boolean narrowMode;
  private static boolean listenerActive;
  private static boolean updatePending;
  private static Object lock = new Object();
  private static boolean hasSelection;
  private static int currentState;
  private static String pendingText;
  private static int[] keyBuffer = new int[5];
  private static int[] slotStates = new int[10];
  private static int focusSlot;
  private static int boxTop;
  private static String messageText;
  private static int[] lockedSlots;
  private static UiNode[] sprites;
  private static String titleText;
  private static int itemCount;
  private static int boxLeft2;
  private static int boxTop2;
  private static int boxWidth;
  private static int boxHeight;
  private static int anchorX2;
  private static int anchorY2;
  private static int cursorCol;
  private static int cursorRow;
  private static int[] layoutData;
  private static boolean scrollPaused;
  private static int scrollHandle;
  private static int backHandle;
  private static int pendingAction;
  private static int menuHandle;
  private static int selectedLabel;
  private static String currentText;
  private static boolean transitionHold;
  private static boolean transitionLock;
  private static boolean menuOpening;   // menu opening animation
  private static boolean menuClosing;   // menu closing animation
  private static int animPhase;
  private static boolean slideActive;
  private static boolean closeDeferred;
  private static int mode3;
  private static int bottomLimit;
  private static int scrollTicks;
  private static int lastPosY;
  private static int lastPosX;
  private static boolean fireHeld;
  private static int overlayHandle;
  private static String[] wrappedLines;
  private static String[] spareLines;
  private static int episodeId;

  private static int getUpperButtonY() {
    // While animPhase is nonzero the arrow sits 3 px inside the box's top edge. Otherwise it sits
    // 8 px above it.
    return boxTop2 - 6 - (animPhase != 0 ? -9 : 2);
  }

  private static int getLowerButtonY() {
    // Mirrors getUpperButtonY: the arrow is 9 px inside the bottom edge during animation and 2 px
    // below it otherwise.
    return boxTop2 + boxHeight + (animPhase != 0 ? -9 : 2);
  }

  private static boolean isUpArrowTouched() {
    // The touch area is 27x18 px, starting 9 px left of and 6 px above the arrow's position. It is
    // larger than the 6x9 arrow drawn in paintMenu.
    return isPointInRect(touchX, touchY, getButtonX() - 9, getUpperButtonY() - 6, 27, 18);
  }

  private static boolean isDownArrowTouched() {
    return isPointInRect(touchX, touchY, getButtonX() - 9, getLowerButtonY() - 6, 27, 18);
  }

  private static boolean applyItemAction(int slot, int[] actions, int phase, int x, int y, int w, int h) {
    int state = getNodeState(slot);
    int action = actions[0];
    // While any open, close, slide or transition is running, every item paints as unpressed.
    // States 1 and 2 are the highlighted ones, and state 2 is also drawn 3 px down and right.
    if (slideActive || closeDeferred || menuOpening || menuClosing || transitionHold || transitionLock)
      state = 0;
    if (phase == 0) { // paint
      int kind;
      if ((kind = getCountQ(slot)) == 0 || kind == 1 || kind == 3) {
        switch (action) {
          case 1:
            {
              int scale = 300;
              if (menuOpening || menuClosing || animPhase == 200)
                scale = 0;
              if (mode3 == 6 && isSlotBusy(currentState) || menuOpening && isSlotLocked(currentState))
                scale = 0;
              // moveNode takes a delta, so the distance from the current position is computed. The
              // call is skipped once the node is in place.
              int dx = 0 - getNodeX(slot);
              // scale is either 300 (shown) or 0 (hidden), so targetY is either 0 or 298 px below.
              // The branch below sends the node 298 px up instead.
              int targetY = 298 - scale * 298 / 300;
              if (narrowMode && slideActive || menuClosing)
                targetY = scale * 298 / 300 - 298;
              int dy = targetY - getNodeY(slot);
              if (dx != 0 || dy != 0)
                moveNode(slot, dx, dy);
            }
            return true;
          case 2:
            break;
          case 3:
          case 4: // button
          case 11:
            {
              int scale = 300;
              // While fireHeld is set, the action-4 button stays in place even during open or
              // close.
              if ((menuOpening || menuClosing || animPhase == 200) && (!fireHeld || action != 4))
                scale = 0;
              if (mode3 == 6 && isSlotBusy(currentState) || menuOpening && isSlotLocked(currentState))
                scale = 0;
              int frame;
              if (state == 2 || state == 1)
                frame = action == 4 ? -1021 : -1023;
              else
                frame = action == 4 ? -1022 : -1024;
              // Hidden buttons are pushed 74 px down, so they slide up as scale reaches 300.
              y += 74 - scale * 74 / 300;
              int spritewidth;
              if (action == 4) {
                spritewidth = 20;
                // Shift binds looser than minus, so this is (w - spritewidth) / 2, centring the
                // sprite.
                x += w - spritewidth >> 1;
                y += h - 29 >> 1;
              } else {
                spritewidth = measureText(1024, getNodeName(slot)) + 28;
                // The side margin is 9 px in narrow mode and 13 px otherwise. The width is capped
                // so width plus margin stays within 120; for example, with margin 13 the width is
                // at most 107.
                int _tmp = 6 + (narrowMode ? 3 : 7);
                if (spritewidth + _tmp > 120)
                  spritewidth = 120 - _tmp;
                x += w - spritewidth >> 1;
                y += h - 29 >> 1;
              }

              if (state == 2) {
                x += 3;
                y += 3;
              }
              drawPanel(frame, frame, x, y, spritewidth, true, true);
              y += 14;
              if (action == 4) {
                drawSprite(0, x + (spritewidth >> 1), y, 3, 0);
              } else {
                // y was advanced 14 px, so the text is vertically centred on the panel's middle.
                drawScrollingText(1024, getNodeName(slot), 17, x + 7, y - (getFontHeight(1024) >> 1), spritewidth - 14,
                    state == 2 || state == 1 ? 16777215 : 58878);
              }
            }
            return true;
          case 5: // dialog background painting
            {
              paintMenu(x, y, w, h);
              return true;
            }
          case 6:
          case 7:
            {
              if (!menuOpening && !menuClosing && animPhase != 0) {
                break;
              }
              return true;
            }
          case 8: // slider
            {
              // icony holds the knob's x and iconx the track's y, both taken from the node's value
              // 0.
              int icony = x + getSpriteValue(slot, 0);
              int iconx = y + (h - 6 >> 1);
              int progy = y + (h - 10 >> 1);
              // The track is widened 5 px on each side. The label then occupies the bottomLimit -
              // w - 14 px to its left.
              w += 10;
              x -= 5;
              drawPanel(4, 4, x, iconx, w, true, true);
              drawSprite(6, icony, progy, 17, 0);
              int txtw = bottomLimit - w - 14;
              int txtx = x - (txtw + 14);
              int txty = y + (h - getFontHeight(1024) >> 1);
              drawScrollingText(1024, getNodeName(slot), 20, txtx, txty, txtw, state != 2 && state != 1 ? 16777215 : 58878);
            }
            return true;
          case 9: // label
            {
              int fnt = 1024;
              if (state == 2 || state == 1)
                fnt = 0;
              String text = getNodeName(slot);
              int textY = y + (29 - getFontHeight(fnt) >> 1);
              graphics2.setColor(state != 2 && state != 1 ? 16777215 : 11367);
              drawText(fnt, text, x, textY, 20);
            }
            return true;
          case 10: // label with check box
            {
              int checkX;
              int checkY;
              int textY;
              int textWidth;
              // actions[2] is set by addLabeledItem: 0 puts the box at the right edge, 1 puts it
              // at the left with the text after it.
              if (actions[2] == 0) {
                checkX = x + w - 8;
                checkY = y + (h >> 1);
                int fh = getFontHeight(1024);
                int iconHeight = 17;
                // Text is centred in a row as tall as the larger of the font and the 17 px icon.
                textY = y + ((fh > iconHeight ? fh : iconHeight) - fh >> 1);
                textWidth = bottomLimit - 28 - 17;
              } else {
                checkX = x + 8;
                checkY = y + (h >> 1);
                int fh = getFontHeight(1024);
                int iconHeight = 17;
                int rowHeight = fh > iconHeight ? fh : iconHeight;
                int iconWidth = 17;
                int gap = 7;
                x = checkX + iconWidth + gap;
                textY = y + (rowHeight - fh >> 1);
                textWidth = bottomLimit - 28 - 17;
              }
              int textColor = state != 2 && state != 1 ? 16777215 : 58878;
              drawScrollingText(1024, getNodeName(slot), 20, x, textY, textWidth, textColor);
              int frameWhite = 1;
              int frameGreen = 2;
              int frameRed = 3;
              // The box frame is drawn first, then frameGreen or frameRed is drawn over it at the
              // same point, depending on isEnabled.
              drawSprite(frameWhite, checkX, checkY, 3, 0);
              int statusFrame;
              statusFrame = isEnabled(slot) ? frameGreen : frameRed;
              drawSprite(statusFrame, checkX, checkY, 3, 0);
            }
            return true;
          case 12: // filled text box
            {
              if (state == 2) {
                x += 3;
                y += 3;
              }
              graphics2.setColor(state == 2 || state == 1 ? 3713675 : 7427351);
              graphics2.fillRect(x, y, w, h);
              graphics2.setColor(16777215);
              graphics2.drawRect(x, y, w, h);
              graphics2.setColor(16777215);
              drawText(1024, getNodeName(slot), x + w / 2, y + (h - getFontHeight(1024)) / 2, 17);
            }
            return true;
          case 14:
            {
              int textWidth = measureText(1024, getNodeName(slot));
              textWidth += 28; // include horizontal padding
              if (textWidth > w)
                textWidth = w;
              drawButtonFrame(-2048, x, y, w, h, false, false, textWidth);
            }
            return true;
          case 15:
            {
              drawRaisedBox(-2048, x, y, w, h);
              x += 14;
              w -= 28; // H-padding
              y += 6;
              y++;
              drawScrollingText(1024, getNodeName(slot), 17, x, y, w, 58878);
            }
            return true;
          case 21:
            {
              graphics2.setColor(16777215);
              // The quote is wrapped to 224 px and each line is centred, advancing one font height
              // per line.
              String[] quote = wrapTextToWidth(new StringBuffer().append("\"").append(strings[(65535 + readValue(
                  episodeId, 0))
                  % 65440]).append("\"").toString(), 224, 1024);
              int wrappedPaintX = x + (w >> 1);
              for (int i = 0; i < quote.length; i++) {
                drawText(1024, quote[i], wrappedPaintX, y, 17);
                y += getFontHeight(1024);
              }
              releaseLines(quote);
            }
            return true;
          case 22:
            {
              int wrappedPaintX = x + (w >> 1);
              int stringIndex = -1;
              // The message is chosen by bands of flags4[5]: 90 and up, 60 to 89, 35 to 59, and
              // anything lower.
              if (flags4[5] >= 90)
                stringIndex = 39;
              else if (flags4[5] >= 60)
                stringIndex = 40;
              else if (flags4[5] >= 35)
                stringIndex = 41;
              else if (flags4[5] == flags4[5])
                stringIndex = 38;
              if (stringIndex != -1) {
                String[] wrapped = wrapTextToWidth(strings[stringIndex % 65440], w, 1024);
                // The block is centred vertically. For example, h 100 with three 20 px lines
                // starts 20 px below y.
                int wrappedPaintY = y + (h - getFontHeight(1024) * (wrapped.length) >> 1);
                graphics2.setColor(58878);
                for (int i = 0; i < wrapped.length; ++i) {
                  drawText(1024, wrapped[i], wrappedPaintX, wrappedPaintY, 17);
                  wrappedPaintY += getFontHeight(1024);
                }
                releaseLines(wrapped);
              }
            }
            return true;
          case 23:
            {
              graphics2.setColor(16777215);
              // Anchor 33 (HCENTER|BOTTOM) puts the text's bottom on the box's bottom edge.
              drawText(1024, new StringBuffer().append(strings[37]).append(" ").append(
                  flags4[5]).append("%").toString(), x + (w >> 1), y + h, 33);
            }
            return true;
          default:
            return false;
        }
        // plain text button
        int frame;
        int fnt;
        if (state != 2 && state != 1) {
          frame = -1022;
          fnt = 0;
        } else {
          frame = -1021;
          fnt = 1024;
        }
        if (state == 2) {
          x += 3;
          y += 3;
        }
        drawPanel(frame, frame, x, y, w, true, true);
        x += 14;
        w -= 28;
        int textY = y + (h - getFontHeight(fnt) >> 1);
        drawScrollingText(fnt, getNodeName(slot), 17, x, textY, w, state != 2 && state != 1 ? 11367 : 16777215);
        return true;
      }
    } else if (phase == 1) {
      int kind;
      if ((kind = getCountQ(slot)) == 0 || kind == 1 || kind == 3)
        switch (action) {
          case 8:
          case 10:
            return true;
          case 13: // list scroll arrows
            {
              // removeHeight is negative only when actions[2] exceeds h. Arrows are shown only in
              // that case.
              int removeHeight = h - actions[2];
              int yPos = computeY(slot);
              int keyDown;
              if (!hasSelection || focusSlot < 0) {
                keyDown = 0;
              } else {
                keyDown = keyBuffer[focusSlot];
              }
              if (keyDown == 4 || keyDown == 6)
                lastPosY = yPos;
              else if (keyDown == 0)
                lastPosX = yPos;
              if (removeHeight < 0) {
                int iconX = x + (w >> 1);
                // The step scales with frame time: 298*frameDelta/256, with a floor of 1 so
                // scrolling never stalls. For example, frameDelta 16 gives 18.
                int step = (298 * frameDelta) >> 8;
                if (step <= 0)
                  step = 1;
                int spriteWidth = 24;
                int spriteHeight = 14;
                int readyX = iconX - (spriteWidth >> 1);
                // The down arrow shows while yPos is above removeHeight+1. The up arrow below
                // shows while yPos is under -1.
                if (yPos > removeHeight + 1) {
                  drawBevelEdges(iconX - 3, y + h + 14 - 4, 6, 9, 3);
                  int readyY = y + h + 14 - 4 - 1;
                  // Scrolling needs both the current touch point and the point held in
                  // lastPointerX and dragState to be inside the arrow. A drag that starts
                  // elsewhere does not scroll.
                  if (isKeyDownAny(251) && isPointInRect(touchX, touchY, readyX, readyY, spriteWidth, spriteHeight) && isPointInRect(lastPointerX, dragState,
                      readyX, readyY, spriteWidth, spriteHeight))
                    setTargetPosition(slot, computeX(slot), computeY(slot) - step);
                }
                if (yPos < -1) {
                  drawBevelEdges(iconX - 3, y - 14 - 4, 6, 9, 1);
                  int readyY = y - 14 - 4 - 4;
                  if (isKeyDownAny(251) && isPointInRect(touchX, touchY, readyX, readyY, spriteWidth, spriteHeight) && isPointInRect(lastPointerX, dragState,
                      readyX, readyY, spriteWidth, spriteHeight))
                    setTargetPosition(slot, computeX(slot), computeY(slot) + step);
                }
              }
            }
            return true;
          default:
            break;
        }
    }
    return false;
  }

  // draws text in a region, scrolling it back and forth when it is wider than the region
  private static void drawScrollingText(int font, String text, int align, int x, int y, int horRegion,
                                        int color) {
    graphics2.setColor(color);
    int pixWidth;
    // Scroll only when the text overshoots the region by more than a small tolerance: 4 px for
    // regions up to 236 px wide, 2 px for wider ones. Text just a few pixels too wide is drawn
    // normally and may slightly overhang.
    if ((pixWidth = measureText(font, text)) > horRegion + (horRegion <= 236 ? 4 : 2)) { // scroll the label
      // The clip is saved here because clearRegion changes it. It must be restored before the
      // early return below, or later drawing would stay clipped.
      saveClip();
      clearRegion(x, 0, horRegion, 298);
      // The motion is computed in hundredths of a pixel so slow scrolling stays smooth. The pause
      // at each end is one sixth of the travel. For example, text 150 px wide in a 100 px region
      // gives overflow 5000, pause 833 and period 6666.
      int overflow = (pixWidth - horRegion) * 100;
      int pause = overflow / 6;
      int period = overflow + (pause << 1);
      int pos;
      // This folds scrollTicks into a triangle wave over 2*period ticks: pos rises to period, then
      // falls back, so the text scrolls out and then returns.
      if ((pos = scrollTicks % (period << 1)) > period)
        pos = (period << 1) - pos;
      int offset;
      // This clamps offset to 0 during the first pause and to period - 2*pause (= overflow) during
      // the last. With the numbers above, the text holds still for 833 ticks at each end and moves
      // up to 50 px in between.
      if (pos > period - pause)
        offset = period - (pause << 1);
      else if (pos < pause)
        offset = 0;
      else
        offset = pos - pause;
      drawText(font, text, x - offset / 100, y, 20);
      restoreClip();
      return;
    }
    // In the non-scrolling case, anchor 17 (HCENTER|TOP) centres the text in the region and 24
    // (RIGHT|TOP) puts it at the right edge. Any other anchor draws at x as given.
    if (align == 17)
      x += horRegion >> 1;
    if (align == 24)
      x += horRegion;
    drawText(font, text, x, y, align);
  }

  private static void drawDialog(int dtype) {
    String title = strings[boxTop % 65440]; // dialog title
    int fontHeight = getFontHeight(1024) + 3;
    int titleWidth = measureText(1024, title) + 28;
    int dialogPaintY = getFontHeight(1025) + 14;
    int areaBottom = 262 - (getFontHeight(1025) + 14) - 7;
    int dialogWidth = 200;
    int dialogLeft = 20;
    // A title wider than 184 px grows the dialog to the title width + 16, up to 224. Beyond that
    // the dialog takes the full 240, and it is re-centred. For example, a title of 200 gives width
    // 216 and left 12.
    if (titleWidth > 184) {
      if (titleWidth < 224) {
        dialogWidth = titleWidth + 16;
        titleWidth = dialogWidth - 16;
      } else {
        dialogWidth = 240;
        titleWidth = 240;
      }
      dialogLeft = 240 - dialogWidth >> 1;
    }

    // left/right padding for text
    dialogLeft += 14;
    dialogWidth -= 28;

    int dialogTop = dialogPaintY + (fontHeight + 28);
    int dialogHeight = areaBottom - (fontHeight + 56);

    String dialogLabel = new StringBuffer().append("").append(messageText).toString();
    switch (dtype) {
      case 7:
        dialogLabel = new StringBuffer().append("").append(strings[29]).append("\n\n").append(
            strings[30]).append("\n\n").append(dialogLabel).toString();
        break;
      case 8:
        dialogLabel = new StringBuffer().append("").append(strings[28]).append("\n\n").append(
            dialogLabel).toString();
        break;
      case 9:
        dialogLabel = new StringBuffer().append(dialogLabel).append("\n\n").append(strings[34])
            .toString();
        break;
      case 11:
        dialogLabel = new StringBuffer().append("").append(strings[32]).append("\n\n").append(
            dialogLabel).toString();
        break;
      default:
        break;
    }

    // An empty label returns before any sprite is created.
    if (dialogLabel.length() <= 0)
      return;

    drawWrappedText(1024, dialogLabel, dialogLeft, dialogTop, dialogWidth,
                    dialogHeight, 0, 0, 15, true);
    setCurrentScene(-1, true);

    // boxWidth, boxHeight, boxLeft2 and boxTop2 are read after drawWrappedText to shrink the
    // dialog to the laid-out text. Width is shrunk only while the title still fits within it plus
    // padding.
    if (dialogWidth > boxWidth && titleWidth <= boxWidth + 28) {
      dialogWidth = boxWidth;
      dialogLeft = boxLeft2;
    }

    if (dialogHeight > boxHeight) {
      dialogHeight = boxHeight;
      dialogTop = boxTop2;
    }

    dialogLeft -= 14;
    dialogWidth += 28;

    int tblTop = dialogTop - (fontHeight + 28);
    int tblHeight = dialogHeight + (fontHeight + 56);

    // The title sprite is right-aligned to the dialog's right edge, and the background starts one
    // title height lower.
    setNodeName(createSprite(15, scrollHandle, dialogLeft + dialogWidth - titleWidth, tblTop, titleWidth,
                             fontHeight, true), title); // title sprite

    setNodeName(createSprite(14, scrollHandle, dialogLeft, tblTop + fontHeight, dialogWidth, tblHeight - fontHeight,
                             true), title); // background
  }

  // creates a labelled check box; a negative width puts the box on the left
  private static int addLabeledItem(int groupid, int handler, String label, int x, int y, int w, int h) {
    int itemid;
    if (w >= 0) {
      itemid = createNode(10, groupid, handler, 7, y + (h - 17 >> 1), w, 17);
      setArrayValue(itemid, 2, 0);
    } else {
      // -w - 17 leaves room for the 17 px box. The row is 17 px high, centred in h.
      itemid = createNode(10, groupid, handler, 7, y + (h - 17 >> 1), -w - 17, 17);
      setArrayValue(itemid, 2, 1);
    }
    setFlagBits(itemid, 128, true);
    setNodeName(itemid, label);
    return itemid;
  }

  private static int addMenuItem(String label, int width, int parent, int x, int y, int w, int h, boolean locked) {
    // With w of 0 or less, the item is sized to its label plus 28 px padding. It is centred on x
    // and always 29 px tall.
    int itemWidth = w > 0 ? w : measureText(0, label) + 28;
    return createLabeledSprite(2, parent, label, x - (itemWidth >> 1), y, itemWidth, 29);
  }

  private static void paintMenu(int x, int y, int w, int h) {
    // Opening completes on the first paint not held by a transition or slide. animPhase 200 marks
    // the menu as fully shown.
    if (menuOpening && !transitionHold && !slideActive) {
      animPhase = 200;
      menuOpening = false;
    }
    if (menuClosing) {
      // With a scroll handle and no deferral, closing stays in phase -1. Otherwise it finishes: -3
      // is set only if no action is pending, and modes 6 and 7 queue their follow-up.
      if (scrollHandle != -1 && !closeDeferred)
        animPhase = -1;
      else {
        animPhase = 0;
        menuClosing = false;
        if (!closeDeferred) {
          if (scrollHandle != -1 && pendingAction == -1)
            pendingAction = -3;
          switch (mode3) {
            case 6:
              queueAction(10, 1);
              break;
            case 7:
              queueAction(11, 1);
              break;
            default:
              break;
          }
        }
      }
    }
    drawFrameOutline(-2048, x, y, w, h);
    // During opening or closing only the frame is drawn.
    if (menuOpening || menuClosing || animPhase == 0) {
      return;
    }
    if (currentText.length() != 0) {
      if (!scrollPaused)
        scrollTicks += frameDelta;
      drawScrollingText(1024, currentText, 17, x + 14, y + 14, w - 28, 58878);
    }
    if (selectedLabel != -1) {
      graphics2.setColor(16777215);
      drawTextRuns(cursorCol, anchorX2, anchorY2, cursorRow);
      boolean displayScrollArrowUp;
      boolean displayScrollArrowDown;
      // The arrows show whether rows exist above or below cursorRow, and are hidden while dirty3
      // is set.
      displayScrollArrowUp = cursorRow > 0;
      displayScrollArrowDown = cursorRow < (itemCount - 1);
      if (!dirty3) {
        if (displayScrollArrowDown)
          drawBevelEdges(getButtonX(), getLowerButtonY(), 6, 9, 3);
        if (displayScrollArrowUp)
          drawBevelEdges(getButtonX(), getUpperButtonY(), 6, 9, 1);
      }
    }
  }

  private static void showMenu(int dialogType, int labelId) {
    fireHeld = dialogType == 1;
    mode3 = -1;
    // A null pendingText gives an empty title. Otherwise its last character is dropped, so in
    // those cases pendingText must not be empty or substring throws.
    if ((currentText = pendingText) == null) {
      currentText = "";
    } else if (labelId != -1 || dialogType == 2 || dialogType == 1) { // drop the last character
      currentText = currentText.substring(0, currentText.length() - 1);
    }

    selectedLabel = labelId;
    String dialogLabel = labelId != -1 ? strings[selectedLabel % 65440] : "";
    String button1Label = strings[8];
    String button2Label = strings[9];

    if (dialogType == 2) {
      button2Label = strings[1];
    } else if (dialogType == 1) {
      button1Label = strings[2];
      button2Label = strings[3];
    }

    int menuTitleWidthTotal = measureText(1024, currentText) + 28; // dialog h-padding
    int menuTitleHeight = currentText.length() != 0 ? getFontHeight(1024) + 14 : 0;
    if (menuTitleWidthTotal > 240)
      menuTitleWidthTotal = 240;
    int menuLabelWidthTotal = 0;
    int labelHeight = 14;
    int labelTop = 57;
    int labelBottom = 205;
    if (selectedLabel != -1) {
      // shrink the label area until the menu fits on screen
      do {
        if (labelTop > menuTitleHeight + 7)
          labelTop -= 7;
        else {
          labelTop = menuTitleHeight;
          labelBottom -= 7;
        }
        drawWrappedText(1024, dialogLabel, 14, labelTop, 212, labelBottom, 14, 14, 15, true);
        labelHeight = boxHeight;
      } while (boxTop2 + labelHeight + 43 > 255);

      setCurrentScene(-1, true);
      menuLabelWidthTotal = boxWidth;
    }

    int buttonWidth = measureText(0, button1Label) + 28; // label width
    int otherWidth;
    if ((otherWidth = measureText(0, button2Label) + 28) > buttonWidth)
      buttonWidth = otherWidth; // the greatest label width
    int menuButtonWidth;
    // Two buttons plus 42 px of gaps are capped at 240. Each button then gets 99, since 2*99 + 42
    // = 240.
    if ((menuButtonWidth = (buttonWidth << 1) + 42) > 240) {
      menuButtonWidth = 240;
      buttonWidth = 99;
    }

    int menuWidth = menuTitleWidthTotal > menuLabelWidthTotal ? menuTitleWidthTotal > menuButtonWidth ? menuTitleWidthTotal
        : menuButtonWidth
        : menuLabelWidthTotal > menuButtonWidth ? menuLabelWidthTotal
        : menuButtonWidth; // total width
    int menuHeight = menuTitleHeight + labelHeight + 43 + (selectedLabel != -1 ? 7 : 0);

    int menuInitX = 240 - menuWidth >> 1;
    int menuInitY = (selectedLabel != -1 ? boxTop2 : 142) - menuTitleHeight;
    // The buttons are 29 px tall and sit 14 px above the menu's bottom.
    int menuButtonNewtop = menuHeight - 29 - 14;
    int menuButtonPadding = 7;
    int button1Newleft = (menuWidth >> 1) - menuButtonPadding - buttonWidth;
    int button2Newleft = (menuWidth >> 1) + menuButtonPadding;
    // The menu is put at the highest level so it draws over everything else.
    setLevel(menuHandle = createSprite(5, 0, menuInitX, menuInitY, menuWidth, menuHeight, true), Integer.MAX_VALUE);

    int handle = sprites[0].handle;
    // Clears flag 128 on every unused slot of the 250. The modulo wraps the final look-ahead to
    // slot 0 instead of running off the array.
    for (int i = 0; i < 250; i++) {
      if (!sprites[i].used)
        setFlagBits(handle, 128, false);
      handle = sprites[(1 + i) % 250].handle;
    }
    if (dialogType == 0 || dialogType == 1) {
      int item = createLabeledSprite(6, menuHandle, button1Label, button1Newleft, menuButtonNewtop,
                                     buttonWidth, 29);
      queueDraw(item, 131091, 1);
      setFlagBits(item, 128, true);
      setCurrentNode(item);
      item = createLabeledSprite(7, menuHandle, button2Label, button2Newleft, menuButtonNewtop,
                                 buttonWidth, 29);
      // With fireHeld, the second button is not queued; the overlay target below gets that draw
      // instead.
      if (!fireHeld)
        queueDraw(item, 196629, 1);
      setFlagBits(item, 128, true);
    } else if (dialogType == 2) {
      int item = createLabeledSprite(7, menuHandle, button2Label, menuWidth - buttonWidth >> 1,
                                     menuButtonNewtop, buttonWidth, 29);
      setFlagBits(item, 128, true);
      queueDraw(item, 199, 1);
      setCurrentNode(item);
    }
    // Scroll and back nodes are deactivated while the menu is up.
    if (scrollHandle != -1)
      setActiveState(scrollHandle, false);
    if (backHandle != -1)
      setActiveState(backHandle, false);
    if (fireHeld) {
      overlayHandle = pickTarget(false, true);
      queueDraw(overlayHandle, 196629, 1);
    }
    // paintMenu picks this up and completes the opening.
    menuOpening = true;
    menuClosing = false;
  }
}
