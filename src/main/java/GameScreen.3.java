import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private static ByteReader reader;
   private static int[] intTable;
   private static byte[] pngIendTag = "IEND".getBytes();
   private static byte[] pngIdatTag = "IDAT".getBytes();
   private static byte[] workBuffer = new byte[4096];
   private static byte[] imageBuffer = new byte[6252];
   private static byte[] backupImageBuffer = new byte[6252];
   private static Font largeFont = Font.getFont(64, 1, 16);
   private static Font smallFont = Font.getFont(0, 0, 8);
   private static int paintState = -1;
   private static Graphics bufferGraphics = null;
   private static int frameCounter;
   private static int tickCount;
   private static int currentTime;
   private static int elapsedTime;
   private static int gameMode;
   private static int lastKeyTime;
   private static int scrollOffset;
   private static int scrollLimit;
   private static short[] shortTable;
   private static int[] resourceIds;
   private static boolean showLoadingBox;
   private static int loadingDots;
   private static int pointerX;
   private static int pointerY;
   private static int pressX;
   private static int pressY;
   private static String[] texts = new String[334];
   private static boolean pointerEvent = false;
   private static int[] keyQueue = new int[20];
   private static boolean[] keyStates = new boolean[304];
   private static boolean[] keyQueuePressed = new boolean[20];
   private static int keyQueueLength = 0;
   private static boolean keyActivity;
   private static Graphics graphics;
   private static Graphics screenGraphics;
   private static boolean repaintRequested = false;
   private static boolean paintDone;
   private static boolean inGame;
   private static boolean overlayPaint;
   private static boolean pendingOverlay;
   private static GameMidlet midlet;
   public static Thread gameThread;
   private static GameScreen instance;
   private static int lastInputTime;
   private static Object inputLock = new Object();
   private static boolean titleShown;
   private static boolean menuBusy;
   private static boolean waitingForStart;
   private static boolean splashActive;
   private static boolean startAllowed;
   private static boolean hasSelection;
   private static int introCounter;
   private static int[] selectionValues = new int[5];
   private static int[] selectionExtras = new int[5];
   private static int selectionIndex;
   private static int selectionCount;
   private static int screenId;
   private static int menuIndex;
   private static boolean fullRedraw;
   private static int touchMode;
   private static int dragStartX;
   private static int dragStartY;
   private static int dragOffsetX;
   private static int dragOffsetY;
   private static int overlayFlags;
   private static boolean overlayButtonPressed;
   private static int overlayAction;
   private static String overlayText;
   private static boolean overlayVisible;
   private static int overlayButtonX;
   private static int overlayButtonY;
   private static int overlayButtonWidth;
   private static int overlayButtonHeight;
   private static int overlayButtonAction;
   private static int[] touchKeys;
   private static int[] touchStates;
   private static int touchTime;
   private static int cursorX;
   private static int cursorY;
   private static boolean inputHandled;
   private static int moveTime;
   private static boolean moving;
   private static int hudMode;
   private static boolean popupOpen;
   private static boolean hudLocked;
   private static boolean popupConfirmed;
   private static boolean panelOpen;
   private static boolean panelToggle;
   private static boolean panelFixed;
   private static boolean panelActive;
   private static int tabIndex;
   private static int activeItem;
   private static int toolbarHeight;
   private static int selectedSlot;
   private static boolean slotFocused;
   private static boolean slotConfirmed;
   private static boolean itemSelected;
   private static boolean selectionChanged;
   private static int rotation;
   private static boolean rotationConfirmed;
   private static int rotationLock;
   private static boolean halfStep;
   private static boolean actionConfirmed;

   // Loads the strings of one text group unless they are already loaded.
   private static void loadTexts(int group) {
      // Groups from 7 up go to the extra loader, renumbered from 0.
      if(group >= 7) {
         loadExtraTexts(group - 7);
         return;
      }
      // shortTable[46 + group] is the first text index of the group and shortTable[47 + group] is
      // one past its last. A non-null first entry marks the group as loaded.
      if(texts[shortTable[group + 46]] != null) {
         return;
      }
      try {
         // Any reader left in the shared field is released before the field is reused.
         releaseReader(reader);
         reader = openResource("l", resourceIds[group + 0]);
         for(int index = shortTable[group + 46]; index < shortTable[46 + (group + 1)]; ++index) {
            texts[index] = readString(reader);
         }
         reader = releaseReader(reader);
      } catch (Exception e) {
      }
   }

   private static String replaceParam(String text, String value, int paramIndex) {
      String marker = "%" + 1;
      int position;
      // Only the first occurrence of the marker is replaced. Text without the marker is returned
      // unchanged.
      if((position = text.indexOf(marker)) == -1) {
         return text;
      }
      return text.substring(0, position) + value + text.substring(position + marker.length(), text.length());
   }

   public final void pointerDragged(int x, int y) {
      pointerX = x;
      pointerY = y;
      pointerEvent = true;
   }

   public final void pointerPressed(int x, int y) {
      pointerX = x;
      pointerY = y;
      pressX = x;
      pressY = y;
      pointerEvent = true;
      // A press inside the 240 by 298 play area is queued as key 47, which the +204 shift stores
      // as 251; that is why processInput tests for 251 as the touch key.
      if(pointerX >= 0 && pointerX < 240 && pointerY >= 0 && pointerY < 298) {
         this.keyPressed(47);
      }
   }

   public final void pointerReleased(int x, int y) {
      pointerX = x;
      pointerY = y;
      pointerEvent = true;
      // The release goes through the same 47 key, so it pairs with the press queued in
      // pointerPressed.
      if(pointerX >= 0 && pointerX < 240 && pointerY >= 0 && pointerY < 298) {
         this.keyReleased(47);
      }
   }

   /**
    * Pointer coordinates of -1 lie outside every touch area and button.
    */
   private static void clearInput() {
      keyQueueLength = 0;
      for(int index = 0; index < 304; ++index) {
         keyStates[index] = false;
      }
      pointerX = -1;
      pointerY = -1;
      pressX = -1;
      pressY = -1;
   }

   // Key codes are shifted by 204 so that negative codes index the key state table.
   public final void keyPressed(int keyCode) {
      lastInputTime = (int) System.currentTimeMillis();
      boolean tooHigh;
      boolean tooLow;
      synchronized(inputLock) {
         inputLock.notifyAll();
         // Accepted codes run from -204 to 99, which the +204 shift maps to slots 0 to 303 of
         // keyStates; for example -204 becomes 0 and 99 becomes 303.
         tooHigh = keyCode + 204 >= 304;
         tooLow = keyCode < -204;
      }
      if(tooHigh | tooLow) {
         return;
      }
      keyActivity = true;
      // The queue holds 20 entries, and reaching 19 wipes the queue and all held key states first,
      // so the write index stays below 20. A key held across the wipe loses its state, and its
      // later release is then ignored.
      if(keyQueueLength >= 19) {
         clearInput();
      }
      keyCode += 204;
      keyQueue[keyQueueLength] = keyCode;
      keyQueuePressed[keyQueueLength] = true;
      ++keyQueueLength;
   }

   public final void keyReleased(int keyCode) {
      if((keyCode + 204 >= 304) | (keyCode < -204)) {
         return;
      }
      keyActivity = true;
      if(keyQueueLength >= 19) {
         clearInput();
      }
      keyCode += 204;
      keyQueue[keyQueueLength] = keyCode;
      keyQueuePressed[keyQueueLength] = false;
      ++keyQueueLength;
   }

   private static void processInput() {
      if(pointerEvent) {
         pointerEvent = false;
      }

      // Events run in arrival order. A press sets the held state, and a release acts only if that
      // state is still set.
      for(int index = 0; index < keyQueueLength; ++index) {
         int key = keyQueue[index];
         if(keyQueuePressed[index]) {
            keyStates[key] = true;
            if(overlayFlags != 0) {
               if(overlayFlags == 0) {
                  continue;
               }
               boolean overlayHandled;
               overlay: {
                  if((overlayFlags & 1) == 1) {
                     if(keyMatches(key, 131096)) {
                        pressOverlayButton(4);
                        overlayHandled = true;
                        break overlay;
                     }
                     if(keyMatches(key, 131098)) {
                        pressOverlayButton(2);
                        overlayHandled = true;
                        break overlay;
                     }
                  }
                  if((overlayFlags & 2) == 2 && keyMatches(key, 251)) {
                     overlayButtonPressed = false;
                     // The button bounds are exclusive, so a touch exactly on an edge is a miss.
                     if(pointerX > overlayButtonX && pointerY > overlayButtonY && pointerX < overlayButtonX + overlayButtonWidth && pointerY < overlayButtonY + overlayButtonHeight) {
                        if(!hasRightSoftkey() && !hasLeftSoftkey()) {
                           overlayButtonPressed = true;
                        }
                        overlayAction = overlayButtonAction;
                     }
                  }
                  // The pointer test on overlay bit 2 does not consume the key, so the touch still
                  // goes on to the touch area handling below.
                  overlayHandled = false;
               }
               if(overlayHandled) {
                  continue;
               }
            }

            boolean handled;
            // A touch press resets the drag origin to the pointer. It counts as handled only when
            // it lands in a nonzero touch area.
            if(keyMatches(key, 251)) {
               setTouchLayer(2);
               dragStartX = pointerX;
               dragStartY = pointerY;
               dragOffsetY = 0;
               dragOffsetX = 0;
               int area = findTouchArea(pointerX, pointerY);
               setTouchKey(0, 251);
               sendTouchEvent(area, 1);
               setTouchPhase(2);
               boolean touched = area != 0;
               finishTouch();
               handled = touched;
            } else {
               handled = handleUiKey(key, true);
            }

            if(!handled) {
               if(!inGame) {
                  // Leaving the title screen needs every condition at once: waiting for start,
                  // start allowed, no menu work and no splash.
                  if(!menuBusy && !splashActive && waitingForStart && startAllowed && keyMatches(key, 327717)) {
                     waitingForStart = false;
                     changeScreen(1);
                     resetScreen();
                     clearInput();
                  }
               } else {
                  if(keyMatches(key, 251)) {
                     touchTime = currentTime;
                  }

                  // Each direction press adds the current elapsedTime to moveTime.
                  if(keyMatches(key, 131084) || keyMatches(key, 131086) || keyMatches(key, 131080) || keyMatches(key, 131082)) {
                     moving = true;
                     moveTime += elapsedTime;
                  }

                  if(!isInputLocked() && hudMode != 0 && !hudLocked) {
                     if(hudMode != 2 || !panelActive || !keyMatches(key, 196629)) {
                        int leftKey = 131076;
                        int rightKey = 131078;
                        if(!inputHandled) {
                           int previousSlot = selectedSlot;
                           if(slotFocused && keyMatches(key, 199)) {
                              slotConfirmed = true;
                              inputHandled = true;
                              selectionChanged = true;
                              // Slots 9 to 499 are item rows, whose table row is slot minus 9.
                              if(9 <= selectedSlot && selectedSlot <= 499) {
                                 itemSelected = true;
                              }
                           } else {
                              if(keyMatches(key, 196629)) {
                                 slotConfirmed = true;
                                 selectedSlot = 3;
                                 slotFocused = true;
                                 inputHandled = true;
                              }

                              if(!inputHandled && slotFocused && selectedSlot != 6) {
                                 switch(tabIndex) {
                                    case -1:
                                       if(keyMatches(key, 131091)) {
                                          selectedSlot = -1;
                                          slotFocused = false;
                                          break;
                                       }
                                       if(keyMatches(key, leftKey)) {
                                          // On tab -1, left and right cycle through slots 0 to 2,
                                          // wrapping from 0 to 2 and from 2 to 0. The boolean
                                          // tells findEnabledSlot which direction to search.
                                          selectedSlot = findEnabledSlot(selectedSlot == 0 ? 2 : selectedSlot - 1, false);
                                          break;
                                       }
                                       if(keyMatches(key, rightKey)) {
                                          selectedSlot = findEnabledSlot(selectedSlot == 2 ? 0 : selectedSlot + 1, true);
                                       }
                                       break;
                                    case 0:
                                       {
                                          int rowCount;
                                          // totalCount adds the rows of type 1 and type 0.
                                          // rowCount is forced to 0 while an item is active, which
                                          // turns off left and right.
                                          int totalCount = (rowCount = countItems(1)) + countItems(0);
                                          if(activeItem != -1) {
                                             rowCount = 0;
                                          }
                                          if(keyMatches(key, 131091)) {
                                             selectedSlot = 0;
                                             slotConfirmed = true;
                                             break;
                                          }
                                          if(keyMatches(key, leftKey) && rowCount > 0) {
                                             if(selectedSlot == 0) {
                                                // Item slots are row index plus 9. From slot 0, or
                                                // when no earlier row is found, the search starts
                                                // again from the end of the list.
                                                selectedSlot = 9 + findPrevRowWithType(totalCount, 1);
                                                break;
                                             }
                                             if((selectedSlot = findPrevRowWithType(selectedSlot - 9, 1)) == -1) {
                                                selectedSlot = findPrevRowWithType(totalCount, 1);
                                             }
                                             selectedSlot += 9;
                                             break;
                                          }
                                          if(keyMatches(key, rightKey) && rowCount > 0) {
                                             if(selectedSlot == 0) {
                                                selectedSlot = 9 + findNextRowWithType(-1, 1);
                                                break;
                                             }
                                             // When no later row is found, the search wraps to the
                                             // start, from index -1.
                                             if((selectedSlot = findNextRowWithType(selectedSlot - 9, 1)) == -1) {
                                                selectedSlot = findNextRowWithType(-1, 1);
                                             }
                                             selectedSlot += 9;
                                          }
                                          break;
                                       }
                                    case 1:
                                       if(keyMatches(key, 131091)) {
                                          slotConfirmed = true;
                                          break;
                                       }
                                       // On tabs 1 and 2, either direction jumps straight to slot
                                       // 2 or slot 1, but only if that slot is enabled.
                                       if(!keyMatches(key, leftKey) && !keyMatches(key, rightKey) || 2 != findEnabledSlot(2, true)) {
                                          break;
                                       }
                                       selectedSlot = 2;
                                       slotConfirmed = true;
                                       break;
                                    case 2:
                                       if(keyMatches(key, 131091)) {
                                          slotConfirmed = true;
                                          break;
                                       }
                                       if(!keyMatches(key, leftKey) && !keyMatches(key, rightKey) || 1 != findEnabledSlot(1, false)) {
                                          break;
                                       }
                                       selectedSlot = 1;
                                       slotConfirmed = true;
                                       break;
                                    default:
                                       break;
                                 }
                                 // Any key reaching a focused slot is consumed, even one that
                                 // matched nothing.
                                 inputHandled = true;
                              } else if(!inputHandled && keyMatches(key, 131091)) {
                                 if((selectedSlot = findEnabledSlot(0, true)) != -1) {
                                    slotFocused = true;
                                 }
                                 inputHandled = true;
                                 if(previousSlot == 6) {
                                    slotConfirmed = true;
                                 }
                              }

                              if(previousSlot != selectedSlot) {
                                 selectionChanged = true;
                                 // A move from slot 6 to slot 3 is undone, and focus stays on slot
                                 // 6.
                                 if(previousSlot == 6 && selectedSlot == 3) {
                                    selectedSlot = previousSlot;
                                    slotFocused = true;
                                 }
                                 // The cursor follows item rows only while no item is active.
                                 // Leaving slot 6 or an item row for a lower slot clears it.
                                 if(previousSlot != selectedSlot && activeItem == -1) {
                                    if(selectedSlot >= 9) {
                                       onCursorMoved(getTableField(selectedSlot - 9, 0), false);
                                    } else if(previousSlot == 6 || previousSlot >= 9) {
                                       clearCursor();
                                    }
                                 }
                              }

                              if(activeItem != -1) {
                                 clearCursor();
                              }
                           }
                        }
                     }

                     if(popupOpen && (!inputHandled && !isPopupBusy() && keyMatches(key, 199))) {
                        popupConfirmed = true;
                        inputHandled = true;
                     }

                     switch(hudMode) {
                        case 2:
                           {
                              if(!popupOpen && !inputHandled && keyMatches(key, 199)) {
                                 boolean slotHit;
                                 // Only touches inside the toolbar strip, the bottom toolbarHeight
                                 // pixels of the 298-pixel area, can pick a slot.
                                 if(cursorY >= 298 - toolbarHeight) {
                                    int slot = slotAt(cursorX, cursorY);
                                    if(slot >= 0 && slot < 9 || 9 <= slot && slot < 499) {
                                       slotConfirmed = true;
                                       selectedSlot = slot;
                                       slotFocused = true;
                                       selectionChanged = true;
                                       slotHit = true;
                                    } else {
                                       slotHit = false;
                                    }
                                 } else {
                                    slotHit = false;
                                 }
                                 if(slotHit) {
                                    panelOpen = false;
                                    break;
                                 }
                              }
                              // While the panel is fixed and active, the toggle below is skipped.
                              if(panelFixed && panelActive) {
                                 break;
                              }
                              if(!popupOpen && keyMatches(key, 199) && !inputHandled) {
                                 panelToggle = true;
                                 inputHandled = true;
                              }
                              if(!popupOpen && panelToggle && !panelOpen) {
                                 panelOpen = true;
                                 panelToggle = false;
                              }
                              break;
                           }
                        case 4:
                           {
                              if(!inputHandled && !popupOpen && rotationLock == 0) {
                                 if(keyMatches(key, 199)) {
                                    rotationConfirmed = true;
                                    inputHandled = true;
                                    break;
                                 }
                                 // When halfStep is set, left and right are ignored and the 131072
                                 // and 131074 keys step by 1. Otherwise left and right step by 1
                                 // and those keys step by 2.
                                 if(!(!halfStep & (keyMatches(key, 131076) || keyMatches(key, 131078)))
                                       && !keyMatches(key, 131072) && !keyMatches(key, 131074)) {
                                    break;
                                 }
                                 inputHandled = true;
                                 // While rotation is -1, the first turning key only sets it to 0.
                                 if(rotation == -1) {
                                    rotation = 0;
                                    break;
                                 }
                                 if(keyMatches(key, 131076) & !halfStep) {
                                    rotation--;
                                 } else if(keyMatches(key, 131078) & !halfStep) {
                                    rotation = rotation + 1;
                                 } else if(keyMatches(key, 131072)) {
                                    rotation -= halfStep ? 1 : 2;
                                 } else if(keyMatches(key, 131074)) {
                                    rotation = rotation + (halfStep ? 1 : 2);
                                 }
                                 // Rotation wraps into 0 to 3. For example, 1 minus 2 gives -1,
                                 // which becomes 3, and 3 plus 2 gives 5, which the mask below
                                 // reduces to 1.
                                 if(rotation < 0) {
                                    rotation = 4 + rotation;
                                    break;
                                 }
                                 if(rotation >= 4) {
                                    rotation &= 3;
                                 }
                              }
                              break;
                           }
                        case 7:
                           if(!inputHandled && !popupOpen && keyMatches(key, 199)) {
                              inputHandled = true;
                              actionConfirmed = true;
                           }
                           break;
                        case 8:
                           handleListKey(key);
                           break;
                        default:
                           break;
                     }
                  }
               }
            }
         } else if(keyStates[key]) {
            keyStates[key] = false;
            boolean handled;
            if(keyMatches(key, 251)) {
               setTouchLayer(2);
               int area = findTouchArea(pointerX, getReleaseY());
               setTouchKey(0, 251);
               sendTouchEvent(area, 2);
               setTouchPhase(1);
               boolean touched = area != 0;
               finishTouch();
               handled = touched;
            } else {
               handled = handleUiKey(key, false);
            }

            if(!handled) {
               if(!inGame) {
                  // A touch release on screen 0 or 5 with no overlay fires the left softkey (58),
                  // or else the right one (59), as a press and release pair. The loop bound
                  // rereads keyQueueLength, so these two events are handled later in this same
                  // pass.
                  if(keyMatches(key, 251) && overlayFlags == 0 && (screenId == 0 || screenId == 5) && screenId != 2) {
                     if(hasLeftSoftkey()) {
                        instance.keyPressed(58);
                        instance.keyReleased(58);
                     } else if(hasRightSoftkey()) {
                        instance.keyPressed(59);
                        instance.keyReleased(59);
                     }
                  }
               } else {
                  onGameKeyReleased();
               }
            }
         }
      }

      // All queued events, including ones added during this pass, are dropped once handled.
      keyQueueLength = 0;
   }

   // Values of 65536 and above encode a group of keys: count in the high half, table offset in the low half.
   private static boolean isKeyDown(int keyCode) {
      // Plain codes below 304 read keyStates directly, and codes from 304 to 65535 always give
      // false. A group code such as 131076 (2 << 16 | 4) checks the two members stored at
      // shortTable[4] and shortTable[5].
      if(keyCode < 65536) {
         if(keyCode < 304) {
            return keyStates[keyCode];
         }
      } else {
         for(int index = 0; index < keyCode >> 16; ++index) {
            short member;
            if((member = shortTable[(keyCode & 0xffff) + index]) < 304 && keyStates[member]) {
               return true;
            }
         }
      }

      return false;
   }

   private static boolean keyMatches(int key, int keyCode) {
      if(keyCode < 65536) {
         if(key == keyCode) {
            return true;
         }
         return false;
      }
      for(int index = 0; index < keyCode >> 16; ++index) {
         // Group members are compared as they are, without the 304 bound that isKeyDown applies.
         if(shortTable[(keyCode & 0xffff) + index] == key) {
            return true;
         }
      }
      return false;
   }

   private void repaintNow() {
      // paint draws only when repaintRequested is set, so repaints the system starts on its own
      // draw nothing. serviceRepaints returns only after the requested paint has run.
      paintDone = false;
      repaintRequested = true;
      this.repaint();
      this.serviceRepaints();
   }

   public final void paint(Graphics g) {
      paintState = -1;
      if(!repaintRequested) {
         return;
      }
      repaintRequested = false;
      graphics = g;
      screenGraphics = g;
      if(overlayPaint) {
         if(showLoadingBox) {
            String label = texts[25];
            // loadingDots cycles the label through 1, 2 and 3 dots, then back to 1.
            for(int dot = 0; dot < 1 + loadingDots % 3; ++dot) {
               label = label + ".";
            }
            ++loadingDots;
            int labelWidth;
            // The width is measured with three dots, so the box keeps one size while the dots
            // change. A quarter is added as margin, so a 100-pixel label gets a 125-pixel box.
            int boxWidth = (labelWidth = textWidth(0, texts[25] + "...")) + (labelWidth >> 2);
            int height = largeFont.getHeight();
            // The box is two font heights tall. With a height of 20, it runs from y 119 to 159.
            int boxY = 149 - (height >> 1) - height;
            graphics.setColor(0);
            // The black copy is shifted 1 left and 2 down to form a shadow behind the grey box.
            graphics.fillRect(120 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
            graphics.setColor(7829367);
            graphics.fillRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
            graphics.setColor(16777215);
            graphics.drawRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
            drawText(0, label, 120 - (textWidth(0, texts[25] + "...") >> 1), 149, 36);
            // The loading box is drawn once per request. The next overlay paint draws the regular
            // overlay unless the flag is set again.
            showLoadingBox = false;
         } else {
            paintOverlay();
         }
      } else if(!inGame) {
         fullRedraw = false;
         clipArea(0, 0, 240, 298);
         if(splashActive) {
            // The title receives the selected value, or 0 when there is no valid selection.
            paintTitle(hasSelection && selectionIndex >= 0 ? selectionValues[selectionIndex] : 0);
         } else if(!waitingForStart) {
            titleShown = true;
            paintTitle(hasSelection && selectionIndex >= 0 ? selectionValues[selectionIndex] : 0);
         }
      } else {
         paintGame();
      }
      paintDone = true;
   }

   // Paints the overlay and waits until the paint has finished.
   private static void paintOverlayNow() {
      // Nothing happens while another paint is unfinished. Otherwise this polls every 10 ms until
      // paint sets paintDone again.
      if(!paintDone) {
         return;
      }
      pendingOverlay = false;
      overlayPaint = true;
      instance.repaintNow();
      do {
         try {
            Thread.sleep(10L);
         } catch (Exception e) {
         }
      } while(!paintDone);
      overlayPaint = false;
   }

   /**
    * The reader keeps a reference to the given array, so later writes to that array show through
    * it.
    */
   private static ByteReader openReader(byte[] bytes) {
      ByteReader result = new ByteReader();
      result.data = bytes;
      result.position = 0;
      result.length = bytes.length;
      return result;
   }

   public GameScreen() {
      super(false);
   }

   /**
    * The static fields set here serve the static methods. The thread is created but not started.
    */
   public GameScreen(GameMidlet owner) {
      super(false);
      midlet = owner;
      instance = this;
      this.setFullScreenMode(true);
      gameThread = new Thread(this);
   }
}
