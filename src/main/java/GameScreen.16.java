import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas whose scene, menu and input state live in static fields, shared by all instances;
 * each parseScript call replaces the previous scene's tables.
 */
public final class GameScreen extends GameCanvas implements Runnable {
   private static ByteReader primaryReader;
   private static ByteReader secondaryReader;
   private static int readerOffset;
   private static byte[] iendChunk = "IEND".getBytes();
   private static byte[] idatChunk = "IDAT".getBytes();
   private static int frameCounter;
   private static int tickCount;
   private static int elapsedTime;
   private static int sceneIndex;
   private static boolean sceneLoaded;
   private static int layerCount;
   private static int activeLayer;
   private static int pendingLayer;
   private static int lastLayer;
   private static boolean redrawNeeded;
   private static int transitionStep;
   private static boolean transitionActive;
   private static boolean soundEnabled;
   private static int[] sinTable;
   private static int[] cosTable;
   private static boolean menuVisible;
   private static boolean dialogVisible;
   private static boolean hintVisible;
   private static boolean levelCompleted;
   private static boolean gameOver;
   private static int cursorX;
   private static int cursorY;
   private static boolean inputBlocked;
   private static int offsetX;
   private static int offsetY;
   private static int[] eventQueue;
   private static int interactionMode;
   private static int focusedEntry;
   private static boolean actionPending;
   private static boolean actionHandled;
   private static int selectedItem;
   private static int heldItem;
   private static int targetItem;
   private static int sourceItem;
   private static int hoverItem;
   private static int dropItem;
   private static int pressedEntry;
   private static int releasedEntry;
   private static int lastItem;
   /**
    * Flat entry records: slot 0 is the type, 1 and 2 are the position, 3 and 4 the size, 11 the
    * trigger and 12 the image, followed after the copied fields by the offset of the enclosing
    * entry.
    */
   private static int[] entries;
   private static int entryCount;
   private static int[] scriptCode;
   private static int[] labelTable;
   private static int labelCount;
   private static int currentLabel;
   private static int sceneId;
   private static int sceneWidth;
   private static int sceneHeight;
   private static int backgroundColor;
   private static int musicId;
   private static boolean sceneActive;
   private static int[] regionTable;
   private static int regionCount;
   private static int[] linkTable;
   private static int linkCount;
   private static int[] actionTable;
   private static int actionCount;
   private static int[] moveTable;
   private static int moveCount;
   private static int[] pathTable;
   private static int pathCount;
   private static int activeContainer;
   private static int containerState;
   private static int containerOffsetX;
   private static int containerOffsetY;
   private static boolean dialogOpen;
   private static boolean hintShown;
   private static int[] introScript;
   private static boolean hasIntro;
   private static boolean introStarted;
   private static boolean introFinished;
   private static boolean introSkipped;
   private static int introDelay;
   private static boolean inventoryOpen;
   private static int sceneFlags;
   private static int inventoryScroll;
   private static boolean zoomed;
   private static int viewHeight;
   private static int menuTab;
   private static int bottomBarHeight;
   private static boolean canResume;
   private static int menuWidth;
   private static int menuHeight;
   private static String[] firstList;
   private static String[] secondList;

   /**
    * Parses one scene block from start and returns the index just past its end marker, so the
    * result can be passed back in to read the next block. The end marker must occur after start,
    * because the scan begins at start + 1 and runs off the array otherwise.
    */
   private static int parseScript(int[] script, int start) {
      int end = start;
      do {
         end++;
      } while(script[end] != -16777195);

      for(int pos = start; pos < end; pos++) {
         switch(script[pos]) {
         case -16777196: {
            pos++;
            sceneId = script[pos];
            sceneWidth = script[pos + 1];
            sceneHeight = script[pos + 2];
            backgroundColor = script[pos + 3];
            musicId = script[pos + 4];
            sceneFlags = script[pos + 5];
            currentLabel = -1;
            labelCount = 0;
            int codeStart = 0;
            int codeEnd = 0;

            // The code span runs from just after one marker to just before another; label markers
            // are counted only up to whichever stop marker comes first.
            for(int i = start; i < end; i++) {
               if(script[i] == -16777210) {
                  codeStart = i + 1;
               }

               if(script[i] == -16777212) {
                  labelCount++;
               }

               if(script[i] == -16777209) {
                  codeEnd = i - 1;
                  break;
               }

               if(script[i] == -16777189) {
                  break;
               }
            }

            // The length includes both ends: codeStart 10 and codeEnd 14 give 5 values.
            scriptCode = new int[codeEnd - codeStart + 1];
            System.arraycopy(script, codeStart, scriptCode, 0, codeEnd - codeStart + 1);
            labelTable = new int[2 * labelCount];
            int labelPos = 0;

            // Each label gets a pair: its index within scriptCode, then a zero.
            for(int i = 0; i < codeEnd - codeStart; i++) {
               if(scriptCode[i] == -16777212) {
                  labelTable[labelPos] = i;
                  labelTable[labelPos + 1] = 0;
                  labelPos += 2;
               }
            }

            // A region block is a count followed by four values per region; the scan stops at the
            // first entry marker.
            for(int i = start; i < end; i++) {
               if(script[i] == -16777184) {
                  i++;
                  regionCount = script[i];
                  i++;
                  regionTable = new int[4 * regionCount];

                  for(int region = 0; region < 4 * regionCount; region += 4) {
                     System.arraycopy(script, i, regionTable, region, 4);
                     i += 4;
                  }
               }

               if(script[i] == -16777194) {
                  break;
               }
            }

            entryCount = 0;
            linkCount = 0;
            actionCount = 0;
            moveCount = 0;
            pathCount = 0;
            int entrySize = 0;

            // This pass only counts, so each table can be sized before the next pass fills it.
            // Types 0 and 3 take 15 slots, type 1 takes 14 and type 2 takes 18: the copied fields
            // plus a parent slot, and for type 2 one extra slot cleared to zero.
            for(int i = start; i < end; i++) {
               if(script[i] == -16777194) {
                  entryCount++;
                  i++;
                  switch(script[i]) {
                  case 0:
                     entrySize += 15;
                     break;
                  case 1:
                     entrySize += 14;
                     break;
                  case 2:
                     entrySize += 18;
                     break;
                  case 3:
                     entrySize += 15;
                     break;
                  default:
                     break;
                  }
               } else if(script[i] == -16777182) {
                  linkCount++;
               } else if(script[i] == -16777181) {
                  actionCount++;
               } else if(script[i] == -16777178) {
                  moveCount++;
               } else if(script[i] == -16777177) {
                  pathCount++;
               }

               if(script[i] == -16777195 || script[i] == -16777186) {
                  break;
               }
            }

            // A table is reallocated only when the scene has records of that kind; otherwise the
            // previous scene's array is kept.
            if(linkCount > 0) {
               linkTable = new int[2 * linkCount];
            }

            if(actionCount > 0) {
               actionTable = new int[2 * actionCount];
            }

            if(moveCount > 0) {
               moveTable = new int[3 * moveCount];
            }

            if(pathCount > 0) {
               pathTable = new int[5 * pathCount];
            }

            entries = new int[entrySize * entryCount];
            int offset = 0;
            int depth = 0;
            // offsets of the enclosing entries, one per nesting level
            int[] parents = new int[]{-1, -1, -1};
            linkCount = 0;
            actionCount = 0;
            moveCount = 0;
            pathCount = 0;

            // This pass starts at pos, the first header value, rather than at start.
            for(int i = pos; i < end; i++) {
               if(script[i] == -16777194) {
                  i++;
                  entries[offset] = script[i];
                  // The copy starts at the type value, so slot 0 holds the type and the record
                  // fields follow in script order.
                  switch(script[i]) {
                  case 0:
                     System.arraycopy(script, i, entries, offset, 14);
                     // Top-level entries get -1 as their parent.
                     entries[offset + 14] = depth > 0 ? parents[depth - 1] : -1;
                     break;
                  case 1:
                     System.arraycopy(script, i, entries, offset, 13);
                     entries[offset + 13] = depth > 0 ? parents[depth - 1] : -1;
                     break;
                  case 2:
                     System.arraycopy(script, i, entries, offset, 16);
                     entries[offset + 16] = depth > 0 ? parents[depth - 1] : -1;
                     entries[offset + 17] = 0;
                     break;
                  case 3:
                     System.arraycopy(script, i, entries, offset, 14);
                     entries[offset + 14] = depth > 0 ? parents[depth - 1] : -1;
                     break;
                  default:
                     break;
                  }

                  // Entries and records at the next depth read this slot as their owner.
                  parents[depth] = offset;
                  int image;
                  // A width or height of -1 is filled in from the image. Image values at or below
                  // -4096 name frame -4096 - image, so -4100 gives frame 4; other values go to the
                  // sprite lookups.
                  if((image = entries[offset + 12]) != -1 && entries[offset + 3] == -1) {
                     if(image <= -4096) {
                        entries[offset + 3] = getFrameWidth(-4096 - image);
                     } else {
                        entries[offset + 3] = getSpriteWidth(image);
                     }
                  }

                  if(image != -1 && entries[offset + 4] == -1) {
                     if(image <= -4096) {
                        entries[offset + 4] = getFrameHeight(-4096 - image);
                     } else {
                        entries[offset + 4] = getSpriteHeight(image);
                     }
                  }

                  depth++;
                  // Together with the loop increment this skips the first 13 values of the record;
                  // values after those are still tested against the markers.
                  i += 12;
                  // Record length depends on the type, so the next record's offset comes from
                  // getSpriteOffset.
                  offset = getSpriteOffset(offset);
               } else if(script[i] == -16777182) {
                  // Link and action records hold the owning entry's offset followed by one value.
                  // The owner is the innermost open entry, so these markers must appear inside an
                  // entry.
                  linkTable[(linkCount << 1) + 1] = script[i + 1];
                  linkTable[linkCount << 1] = parents[depth - 1];
                  linkCount++;
               } else if(script[i] == -16777181) {
                  actionTable[(actionCount << 1) + 1] = script[i + 1];
                  actionTable[actionCount << 1] = parents[depth - 1];
                  actionCount++;
               } else if(script[i] == -16777178) {
                  // Move records hold the owner and two values; path records hold the owner and
                  // four.
                  moveTable[moveCount * 3 + 1] = script[i + 1];
                  moveTable[moveCount * 3 + 2] = script[i + 2];
                  moveTable[moveCount * 3] = parents[depth - 1];
                  moveCount++;
               } else if(script[i] == -16777177) {
                  pathTable[pathCount * 5 + 1] = script[i + 1];
                  pathTable[pathCount * 5 + 2] = script[i + 2];
                  pathTable[pathCount * 5 + 3] = script[i + 3];
                  pathTable[pathCount * 5 + 4] = script[i + 4];
                  pathTable[pathCount * 5] = parents[depth - 1];
                  pathCount++;
               } else if(script[i] == -16777193) {
                  // The closing marker clears the slot of the entry being closed and drops one
                  // level, never going below zero.
                  if(depth > 0) {
                     parents[depth - 1] = -1;
                  }

                  if(--depth < 0) {
                     depth = 0;
                  }
               }
            }

            hasIntro = false;
            introStarted = false;
            introSkipped = false;
            introFinished = false;
            int introStart = 0;
            int introEnd = 0;

            // The intro marker is followed by a delay, then the intro body up to the intro end
            // marker.
            for(int i = start; i < end; i++) {
               if(script[i] == -16777175) {
                  i++;
                  hasIntro = true;
                  introDelay = script[i];
                  introStart = i + 1;
               }

               if(script[i] == -16777174) {
                  introEnd = i;
                  break;
               }
            }

            if(hasIntro) {
               introScript = new int[introEnd - introStart + 1];
               System.arraycopy(script, introStart, introScript, 0, introEnd - introStart);
            }
            break;
         }
         default:
            break;
         }
      }

      // Everything below resets per-scene input and view state, even when the block held no scene
      // header.
      resetScene(0);
      hintShown = false;
      // The cursor starts at the centre of the 240 by 298 view, which is 120 and 149.
      cursorX = 120;
      cursorY = 149;
      dialogOpen = false;
      actionPending = false;
      actionHandled = false;
      selectedItem = -1;
      lastItem = -1;
      heldItem = -1;
      targetItem = -1;
      sourceItem = -1;
      hoverItem = -1;
      dropItem = -1;
      inputBlocked = false;
      inventoryOpen = false;
      inventoryScroll = 0;
      sceneActive = true;
      pressedEntry = -1;
      releasedEntry = -1;
      zoomed = false;
      viewHeight = 298;
      setViewport(3, 0, 0, 240, 298 - bottomBarHeight, true);
      focusedEntry = -1;
      eventQueue = new int[600];
      prepareScene();
      prepareObjects();
      // The tables are built once and kept for later scenes.
      if(sinTable == null) {
         sinTable = new int[360];
         cosTable = new int[360];
         // cos(n+1) = 2cos(1)cos(n) - cos(n-1) in 2.30 fixed point, stored as 16.16
         long previous = 1073741824L;
         // The start values are cos 0 = 2^30 and cos 1 degree scaled by 2^30. Shifting right by 14
         // turns 2^30 into 65536, which is 1.0 in 16.16.
         long current = 1073578287L;
         cosTable[0] = (int)(previous >> 14);
         cosTable[1] = (int)(current >> 14);

         // Only 0 to 89 degrees come from the recurrence; the other quadrants are mirrored, so
         // rounding error does not build up past 89 steps.
         for(int angle = 2; angle < 90; angle++) {
            long next = (current * 2147156574L >> 30) - previous;
            cosTable[angle] = (int)(next >> 14);
            previous = current;
            current = next;
         }

         // The values at 90 and 180 degrees are set exactly instead of being taken from the
         // recurrence.
         cosTable[90] = 0;

         for(int angle = 89; angle > 0; angle--) {
            cosTable[angle + 90] = -cosTable[90 - angle];
         }

         cosTable[180] = -65536;

         // cos(180 + a) equals cos(180 - a).
         for(int angle = 179; angle > 0; angle--) {
            cosTable[angle + 180] = cosTable[180 - angle];
         }

         // sin(a) = cos(a - 90), computed as (a + 270) mod 360 to stay in range; sin 90 reads
         // cosTable[0] = 65536.
         for(int angle = 359; angle >= 0; angle--) {
            sinTable[angle] = cosTable[(angle + 270) % 360];
         }
      }

      return end + 1;
   }

   /**
    * Returns whether the cursor lies on an entry carrying the given trigger. For types 0, 1 and 3,
    * the first entry whose box holds the cursor decides the result; a type 2 entry that fails its
    * test lets the scan go on.
    */
   private static boolean hitsTrigger(int trigger) {
      if(inputBlocked) {
         return false;
      }
      switch(interactionMode) {
      case 0: {
         int offset = 0;
         int count = entryCount;
         for(int n = 0; n < count; n++) {
            if(hasTrigger(trigger, offset)) {
               // In mode 0, entries are placed relative to the scene offset. A child is shifted by
               // its parent's position only when checkEntry(parent, 2, true, false) holds.
               int x = entries[offset + 1] + offsetX;
               int y = entries[offset + 2] + offsetY;
               // Only the low 16 bits of width and height are used.
               int width = entries[offset + 3] & 0xffff;
               int height = entries[offset + 4] & 0xffff;
               int parent;
               if((parent = getParent(offset)) != -1 && checkEntry(parent, 2, true, false)) {
                  x += entries[parent + 1];
                  y += entries[parent + 2];
               }

               int screenX = toScreenX(x, width);
               int screenWidth = scaleWidth(width);
               int screenY = toScreenY(y, height);
               int screenHeight = scaleHeight(height);
               if(containsPoint(cursorX, cursorY, screenX, screenY, screenWidth, screenHeight)) {
                  switch(entries[offset]) {
                  case 0:
                     if(entries[offset + 13] != 1 && (parent == -1 || checkEntry(parent, 2, true, true))) {
                        return true;
                     }

                     return false;
                  case 1:
                     if(entries[offset + 12] != -1 && (parent == -1 || checkEntry(parent, 2, true, true))) {
                        return true;
                     }

                     return false;
                  case 2:
                     // A type 2 entry counts only with -1 in slot 16 and 0 in slot 17; if bit 0 of
                     // slot 15 is clear, slot 14 must also be 0.
                     if(entries[offset + 16] == -1 && entries[offset + 17] == 0) {
                        boolean flagged = (entries[offset + 15] & 1) == 1;
                        if(!flagged && entries[offset + 14] != 0) {
                           return false;
                        }

                        return true;
                     }
                     break;
                  case 3:
                     if(parent != -1 && !checkEntry(parent, 2, true, true)) {
                        return false;
                     }

                     return true;
                  default:
                     break;
                  }
               }
            }

            offset = getSpriteOffset(offset);
         }
         break;
      }
      case 1:
         // Mode 1 tests only while containerState is 0, and only entries that sit directly in
         // activeContainer or in a child whose slot 16 equals activeContainer.
         if(containerState == 0) {
            int offset = 0;
            int count = entryCount;
            for(int n = 0; n < count; n++) {
               if(hasTrigger(trigger, offset)) {
                  int x = entries[offset + 1] + containerOffsetX;
                  int y = entries[offset + 2] + containerOffsetY;
                  int width = entries[offset + 3] & 0xffff;
                  int height = entries[offset + 4] & 0xffff;
                  int parent = getParent(offset);
                  // This parses as activeContainer == parent || (parent != -1 && ...), so the
                  // parent offset below is added only for children, where parent is never -1.
                  if(activeContainer == parent || parent != -1 && checkEntry(parent, 2, false, true) && entries[parent + 16] == activeContainer) {
                     if(activeContainer != parent) {
                        x += entries[parent + 1];
                        y += entries[parent + 2];
                     }

                     int screenX = toScreenX(x, width);
                     int screenWidth = scaleWidth(width);
                     int screenY = toScreenY(y, height);
                     int screenHeight = scaleHeight(height);
                     if(containsPoint(cursorX, cursorY, screenX, screenY, screenWidth, screenHeight)) {
                        switch(entries[offset]) {
                        case 0:
                           if(entries[offset + 13] != 1) {
                              return true;
                           }

                           return false;
                        case 1:
                           if(entries[offset + 12] != -1) {
                              return true;
                           }

                           return false;
                        case 2:
                           if(entries[offset + 17] == 0) {
                              boolean flagged = (entries[offset + 15] & 1) == 1;
                              if(!flagged && entries[offset + 14] != 0) {
                                 return false;
                              }

                              return true;
                           }
                           break;
                        default:
                           break;
                        }
                     }
                  }
               }

               offset = getSpriteOffset(offset);
            }
         }
         break;
      default:
         break;
      }
      return false;
   }

   private static boolean hasTrigger(int trigger, int offset) {
      // A trigger slot of -1 means none, so a trigger of -1 never matches.
      if(entries[offset + 11] != -1 && trigger == entries[offset + 11]) {
         return true;
      }
      return false;
   }

   /**
    * Sizes and centres the menu window for the current tab; both lists are laid out either way.
    */
   private static void layoutMenu() {
      menuWidth = 195;
      int secondWidth = 195;
      int firstWidth = menuWidth;
      // The margin is one space width plus 48 pixels of fixed padding.
      int margin = textWidth(1024, " ") + 17 + 14 + 17;
      // widen each list until all its lines fit or the width limit is reached
      do {
         layoutSecondList(secondWidth - margin);
      } while((secondWidth += textWidth(1024, " ")) <= 233 && secondList.length > secondListCount(0) + secondListCount(1));

      // The loop condition adds one more step before exiting, so subtracting it gives the width of
      // the last layout. With a space width of 4 starting at 195, a fit on the first try leaves
      // 199, and this restores 195.
      int finalSecondWidth = secondWidth - textWidth(1024, " ");
      do {
         layoutFirstList(firstWidth - margin);
      } while((firstWidth += textWidth(1024, " ")) <= 233 && firstList.length > firstListCount(0) + firstListCount(1));

      int finalFirstWidth = firstWidth - textWidth(1024, " ");
      menuWidth = menuTab == 1 ? finalFirstWidth : finalSecondWidth;
      int headerHeight = titleHeight(1024);
      int rowHeight = lineHeight(1024);
      int rowPadding;
      // Rows are at least 17 pixels high; a taller font gets no padding.
      if((rowPadding = 17 - lineHeight(1024)) < 0) {
         rowPadding = 0;
      }

      int contentHeight;
      // The height is the header plus 9, then row height, padding and 9 for each line. Below 149
      // it is raised to 149; above that it is capped to leave 18 pixels above the bottom bar.
      if((contentHeight = headerHeight + 9 + (rowHeight + rowPadding + 9) * (menuTab == 1 ? firstList.length : secondList.length)) > 149) {
         menuHeight = contentHeight;
         int maxHeight = 298 - bottomBarHeight - 18;
         if(menuHeight > maxHeight) {
            menuHeight = maxHeight;
         }
      } else {
         menuHeight = 149;
      }

      // Shift binds looser than minus, so these are (240 - menuWidth) / 2 and (298 -
      // bottomBarHeight - menuHeight) / 2, then moved by half the header height. Width 195 and
      // header 20 give x = 22 - 10 = 12.
      setViewport(1, (240 - menuWidth >> 1) - (headerHeight >> 1), (298 - bottomBarHeight - menuHeight >> 1) + (headerHeight >> 1), menuWidth, menuHeight, true);
   }

   /**
    * Finds the first available tab starting at tab, stepping 0, 1, 2 forward or 0, 2, 1 backward.
    * Returns -1 for an unknown tab or when no tab is available.
    */
   private static int Search(int tab, boolean forward) {
      while(true) {
         int firstCount = firstListCount(1) + firstListCount(0);
         int secondCount = secondListCount(0) + secondListCount(1);
         // This test is exactly "no tab is available", which keeps the loop below from cycling
         // forever.
         if(firstCount == 0 && secondCount == 0 && (!canResume || inputBlocked) && menuTab != 0) {
            return -1;
         }

         switch(tab) {
         case 0:
            // Tab 0 is available when resuming is allowed and input is not blocked, or when
            // menuTab is already 0.
            if(canResume && !inputBlocked || menuTab == 0) {
               return 0;
            }

            tab = forward ? 1 : 2;
            continue;
         case 1:
            if(firstCount > 0) {
               return 1;
            }

            tab = forward ? 2 : 0;
            continue;
         case 2:
            if(secondCount > 0) {
               return 2;
            }

            tab = forward ? 0 : 1;
            continue;
         default:
            return -1;
         }
      }
   }
}
