import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
   static final int[][] armorTable;
   private static boolean confirmPending;
   private static int confirmMode;
   static Graphics graphics;
   static byte[] keyState;
   private static int frameCounter;
   private static int screenId;
   static boolean exitRequested;
   private static boolean enteringState;
   private static int[] selections;
   private static boolean[] choiceChanged;
   private static int activeSlot;
   static byte[] settings;
   static boolean globalFlag;
   private static int[] cacheIntsA;
   private static int[] cacheIntsB;
   private static byte[] cacheBytesA;
   private static int[][] cacheIntGrid;
   private static byte[][][] cacheByteCube;
   private static byte[] bonusRates;
   private static int[] hpValues;
   private static int[] cacheIntsC;
   private static byte[][] bankData;
   private static byte[] byteTable;
   private static int[][] itemColors;
   private static short[][] baseStats;
   private static boolean gameReady;
   private static int allyCount;
   private static int[] counts;
   private static byte[][] bestRanks;
   private static int bestScore;
   private static int bestTime;
   private static int labelOffset;
   static int globalCount;
   static int globalIndex;
   static Sprite[] sprites;
   private static Sprite[] fonts;
   static int regionX;
   static int regionY;
   static int regionWidth;
   static int regionHeight;
   static byte modeCode;
   static int startOffset;
   static int endOffset;
   static int[] valueTable;
   private static int[] debugValues;
   private static int backgroundFrame;
   private static int[] itemPositions;
   private static int keyIndex;
   private static boolean keyPressed;
   private static int slideOffset;
   private static String inputText;
   private static byte[] bonusClaimed;
   private static byte[] achievements;
   private static byte[][] dialogBytes;
   private static boolean leftPressed;
   private static boolean rightPressed;
   private static boolean centerHovered;
   private static boolean autoSave;

   private static void drawSoftkeys(String leftLabel, String rightLabel, int mode) {
      System.out.println("Menu_drawSoftkeys " + autoSave);
      fonts[0].setPalette(0);
      if(leftLabel != null) {
         // Once a touch lands inside the left area, autoSave stays true. This switches the icon to
         // frame 11.
         if(isPressedIn(561, 296, 79, 64)) {
            autoSave = true;
         }

         if(autoSave) {
            sprites[50].paintFrame(graphics, 11, 595, 315, 0);
         } else {
            sprites[50].paintFrame(graphics, 10, 595, 315, 0);
         }
      }

      if(rightLabel != null) {
         drawStringAt(rightLabel, 1, 3, 357, 36);
      }

   }

   private static void drawArrow(boolean right, int x, int y, boolean animated) {
      // Static frames are 0 and 2. When animated, the frame alternates every 4 ticks of an 8-tick
      // cycle, using 0/1 or 2/3.
      int frame = right?0:2;
      if(animated) {
         frame = frameCounter % 8 < 4?2:3;
         if(right) {
            frame = frameCounter % 8 < 4?0:1;
         }
      }

      sprites[50].paintFrame(graphics, frame, x, y, 0);
   }

   private static void drawSideArrow(boolean right, int x, int y, boolean animated) {
      // Same timing as drawArrow, using frames 4/5 and 6/7.
      int frame = right?4:6;
      if(animated) {
         frame = frameCounter % 8 < 4?6:7;
         if(right) {
            frame = frameCounter % 8 < 4?4:5;
         }
      }

      sprites[50].paintFrame(graphics, frame, x, y, 0);
   }

   private static void drawUpgradeScreen() {
      byte selected = settings[0];
      if(enteringState) {
         selections[activeSlot] = 0;
      }

      saveGraphics();

      // itemPositions: -1 means no marker, 0 means a marker is due but its x is not yet known, and
      // a value above 0 is the marker's x.
      for(int i = 0; i < 4; ++i) {
         itemPositions[i] = -1;
      }

      // Index 0 of bonusClaimed is not checked here.
      for(int i = 1; i < bonusClaimed.length; ++i) {
         if(bonusClaimed[i] == 1) {
            itemPositions[0] = 0;
            break;
         }
      }

      for(int i = 0; i < dialogBytes.length; ++i) {
         for(int k = 1; k < dialogBytes[i].length; ++k) {
            if(dialogBytes[i][k] == 1) {
               itemPositions[1] = 0;
               break;
            }
         }
      }

      for(int i = 0; i < achievements.length; ++i) {
         if(achievements[i] == 1) {
            itemPositions[2] = 0;
            break;
         }
      }

      drawHud(graphics, new StringBuffer().append(Resources.getString(181)).append(" ").toString(), 13, 11, 85, Resources.getString(2), null, false, true);
      fonts[1].setPalette(0);
      fonts[1].drawString(graphics, inputText,  390, 12, 6);
      int iconFrame = armorTable[selected][4];
      int spriteId = armorTable[selected][2];
      sprites[spriteId].setPalette(bankData[selected][0]);
      sprites[spriteId].paintFrame(graphics, 0, 215, 83, 0);
      sprites[51].paintFrame(graphics, iconFrame, 100, 58, 0);
      // Only a positive armorTable[selected][5] adds sprite 47. Its frame equals the selected
      // index, placed relative to the body's first module.
      if(armorTable[selected][5] > 0) {
         int offsetY = sprites[spriteId].getFrameModuleY(0, 0);
         int offsetX = sprites[spriteId].getFrameModuleX(0, 0);
         sprites[47].setPalette(bankData[selected][1]);
         sprites[47].paintFrame(graphics, selected, offsetX + 215 + 62, offsetY + 83 + 51, 0);
      }

      for(int i = 0; i < GameData.optionLabels.length; ++i) {
         if(isPressedIn(150, 133, 340, 94)) {
            centerHovered = true;
         }

         int palette;
         if(centerHovered) {
            palette = 0;
         } else {
            palette = 1;
         }

         fonts[1].setPalette(palette);
         sprites[50].paintFrame(graphics, backgroundFrame, 310, 180, 3);
         drawTextAt(GameData.optionLabels[selections[activeSlot]], 1, 250, 180, 6);
         // The marker x is taken from the measured label width plus 4 px the first time the label
         // is drawn.
         if(itemPositions[selections[activeSlot]] == 0) {
            itemPositions[selections[activeSlot]] = 250 + Sprite.lastTextWidth + 4;
         }

         sprites[34].paintFrame(graphics, GameData.optionIcons[selections[activeSlot]], 215, 175, 0);
      }

      boolean[] changed = choiceChanged;
      int slot = activeSlot;
      choiceChanged[activeSlot] = false;
      changed[slot] = false;
      restoreGraphics();
      drawCachedFrame();

      for(int i = 0; i < GameData.optionLabels.length; ++i) {
         // Markers blink, showing for 5 frames of every 10.
         if(itemPositions[i] > 0 && frameCounter % 10 < 5) {
            sprites[34].paintFrame(graphics, 24, itemPositions[i], 176, 0);
         }
      }

      // A touch inside an arrow area latches its pressed look until the touch is released there.
      if(isPressedIn(3, 133, 94, 94)) {
         leftPressed = true;
      }

      if(isPressedIn(543, 133, 94, 94)) {
         rightPressed = true;
      }

      if(leftPressed) {
         drawSideArrow(false, 55, 174, true);
      } else {
         drawArrow(false, 55, 174, true);
      }

      if(rightPressed) {
         drawSideArrow(true, 585, 174, true);
      } else {
         drawArrow(true, 585, 174, true);
      }

      // Releasing inside a touch area replays a key press and release, so touch follows the same
      // path as the keys.
      if(isReleasedIn(3, 133, 94, 94)) {
         GloftASP4.canvas.keyPressed(1);
         GloftASP4.canvas.keyReleased(1);
         leftPressed = false;
      }

      if(isReleasedIn(543, 133, 94, 94)) {
         GloftASP4.canvas.keyPressed(2);
         GloftASP4.canvas.keyReleased(2);
         rightPressed = false;
      }

      if(isReleasedIn(150, 133, 340, 94)) {
         GloftASP4.canvas.keyPressed(5);
         GloftASP4.canvas.keyReleased(5);
         centerHovered = false;
         clearPointer();
         exitRequested = true;
      }

      // Confirming an option applies it through selectOption.
      if(checkNavKeys(activeSlot, GameData.optionLabels.length, 11, 12, true)) {
         selectOption(selections[activeSlot]);
      }

      setClipRegion(570, 296, 70, 64);
      // A negative keyState entry is taken as a key hit. Entry 19 leaves the screen here.
      if(keyState[19] < 0) {
         popChoice();
         // Leaving from slot 1 also reloads resources.
         if(activeSlot == 1) {
            Resources.reload(0, 0, 1);
         }
      }

   }

   private static void drawStatsScreen() {
      if(enteringState) {
         // Counts are rebuilt and the panel is drawn only on entry. Later frames repaint the
         // cached frame.
         for(int i = 0; i < counts.length; ++i) {
            counts[i] = 0;
         }

         for(int i = 0; i < bestRanks.length; ++i) {
            for(int k = 0; k < bestRanks[i].length; ++k) {
               // Each rank value 0, 1 or 2 is tallied separately. Other values are not counted.
               if(bestRanks[i][k] == 0) {
                  ++counts[0];
               } else if(bestRanks[i][k] == 1) {
                  ++counts[1];
               } else if(bestRanks[i][k] == 2) {
                  ++counts[2];
               }
            }
         }

         for(int i = 0; i < bonusClaimed.length; ++i) {
            if(bonusClaimed[i] == 2) {
               ++counts[3];
            }
         }

         for(int i = 0; i < achievements.length; ++i) {
            if(achievements[i] != 0) {
               ++counts[4];
            }
         }

         saveGraphics();
         drawHud(graphics, Resources.getString(192), 13, 11, 0, null, null, false, true);
         if(inputText != null) {
            fonts[1].setPalette(0);
            drawStringAt(inputText, 1, 320, 50, 17);
         }

         fonts[1].setPalette(1);
         drawTextAt(310, 1, 320, 70, 17);
         fonts[1].setPalette(2);
         drawTextAt(311 + labelOffset, 1, 320, 31, 17);
         fonts[1].setPalette(1);
         drawStringAt(Resources.getString(195), 1, 332, 245, 24);
         drawStringAt(new StringBuffer().append(String.valueOf(allyCount)).append("%").toString(), 1, 337, 245, 20);
         fonts[0].setPalette(0);
         fonts[1].setPalette(1);
         int y = 105;

         for(int i = 0; i < 5; ++i) {
            drawStringAt(Resources.getString(StatLabels.ids[i]), 1, 332, y, 24);
            String text = String.valueOf(counts[i]);
            // The totals 10 and 3 are fixed in the text, not taken from the array lengths.
            if(i == 3) {
               text = new StringBuffer().append(text).append("/10").toString();
            } else if(i == 4) {
               text = new StringBuffer().append(text).append("/3").toString();
            }

            drawStringAt(text, 1, 337, y - 1, 20);
            y += 28;
         }

         restoreGraphics();
      }

      drawCachedFrame();
      String leftLabel = Resources.getString(2);
      String rightLabel = null;
      String label = leftLabel;
      drawSoftkeys(leftLabel, rightLabel, 0);
      if(keyState[19] < 0) {
         popChoice();
      }

   }

   private static void drawCarUpgrades() {
      byte selected = settings[0];
      int y = 36;
      // Count of options on the current tab. Tab 0 uses the length of itemColors instead.
      byte optionCount = cacheBytesA[keyIndex];
      drawTabPage(keyIndex);
      short[] stats = baseStats[settings[0]];
      // byteTable holds the previewed parts and bankData the equipped ones. Each stat is computed
      // from both so they can be compared.
      computeStats(cacheIntsC, byteTable);
      computeStats(hpValues, bankData[settings[0]]);
      int statY = 55;

      for(int i = 0; i < 4; ++i) {
         fonts[0].setPalette(1);
         int current = applyStat(stats[i], i + 1, hpValues);
         int preview = applyStat(stats[i], i + 1, cacheIntsC);
         drawStatBar(current, preview, i, 296, statY);
         if(i == 0) {
            int unitId = gameReady?21:22;
            int speed;
            // shown in miles unless metric units are on
            if(!gameReady) {
               // Integer division truncates. A preview of 200 is shown as 200000 / 1609 = 124.
               speed = preview * 1000 / 1609;
            } else {
               speed = preview;
            }

            drawStringDefault(new StringBuffer().append(speed).append(" ").append(Resources.getString(unitId)).toString(), 0, 360, statY, 20, false);
            if(current != preview) {
               // Palette 3 marks a preview above the equipped value and palette 4 one below it.
               fonts[0].setPalette(current < preview?3:4);
               drawStringDefault(new StringBuffer().append(speed).append("").toString(), 0, 360, statY, 20, false);
            }
         } else if(i == 2) {
            // Stat 2 is kept in tenths, so 57 is shown as "5.7".
            String decimal = new StringBuffer().append(preview / 10).append(".").append(preview % 10).toString();
            drawStringDefault(new StringBuffer().append(decimal).append(" ").append(Resources.getString(i + 22)).toString(), 0, 360, statY, 20, false);
            if(current != preview) {
               fonts[0].setPalette(current < preview?4:3);
               drawStringDefault(decimal, 0, 360, statY, 20, false);
            }
         } else {
            drawStringDefault(new StringBuffer().append(preview).append(" ").append(Resources.getString(i + 22)).toString(), 0, 360, statY, 20, false);
            if(current != preview) {
               fonts[0].setPalette(current < preview?3:4);
               drawStringDefault(new StringBuffer().append(preview).append("").toString(), 0, 360, statY, 20, false);
            }
         }

         statY += 14;
      }

      // The panel is repainted only on entry or after a choice change. Other frames rely on
      // drawCachedFrame.
      if(choiceChanged[activeSlot] || enteringState) {
         if(enteringState) {
            // On entry the cursor starts on the equipped option.
            selections[activeSlot] = bankData[selected][keyIndex];
         }

         graphics.setColor(16777215);
         graphics.fillRect(175, 30, 254, 289);
         graphics.setColor(0);
         graphics.fillRect(177, 32, 250, 285);
         if(keyIndex == 0) {
            int row = 0;

            // Each colour swatch is 60 px tall on a 70 px pitch. The highlight rectangle is 2 px
            // larger on every side.
            for(int i = 0; i < itemColors[selected].length; ++i) {
               if(i == selections[activeSlot]) {
                  graphics.setColor(5560319);
                  graphics.fillRect(223, y - 2, 164, 64);
               }

               graphics.setColor(itemColors[selected][i]);
               graphics.fillRect(225, y, 160, 60);
               y += 70;
            }
         } else {
            y += 25;

            for(int i = 0; i < optionCount; ++i) {
               graphics.setColor(5211028);
               graphics.fillRect(200, y - 25, 210, 64);
               if(selections[activeSlot] == i) {
                  fonts[0].setPalette(1);
               } else if(bankData[selected][keyIndex] == i) {
                  fonts[0].setPalette(2);
               } else {
                  fonts[0].setPalette(0);
               }

               String name;
               if(i == 0) {
                  name = Resources.getString(257);
               } else {
                  name = new StringBuffer().append(Resources.getString(cacheIntGrid[keyIndex][i])).append(" ").append(i).toString();
               }

               drawStringAt(name, 0, 210, y, 20);
               if(dialogBytes[keyIndex][i] == 1) {
                  String price;
                  // Prices are stored in thousands as a byte. The shown price therefore ranges
                  // from -128000 to 127000.
                  drawStringAt(price = formatNumber(cacheByteCube[keyIndex][i][0] * 1000), 0, 210, y + 15, 20);
               }

               y += 70;
            }
         }

         restoreGraphics();
         choiceChanged[activeSlot] = false;
      }

      drawCachedFrame();
      if(confirmPending) {
         String text = "";
         int dialogType = 1;
         int option = selections[activeSlot];
         int price = cacheByteCube[keyIndex][option][0] * 1000;
         // In dialogBytes, 0 cannot be equipped, 1 must be bought first, and 2 is set after a
         // purchase. A price and purchase prompt apply only to state 1.
         if(dialogBytes[keyIndex][option] == 1) {
            // When bestScore cannot cover the price, dialogType stays 1 and no price is drawn.
            if(bestScore < price) {
               text = Resources.getString(11);
            } else {
               text = Resources.getString(6);
               dialogType = 0;
            }
         }

         int result = showChoiceDialog(text, dialogType, 30, 250, 285);
         if(dialogType == 0) {
            fonts[0].setPalette(2);
            drawStringDefault(formatNumber(price), 0, 320, 58, 17, false);
         }

         // A result of 1 confirms the purchase. The price moves from bestScore to bestTime and the
         // list repaints with the cursor on row 0.
         if(result == 1) {
            // Any exception is ignored, and changes made before it stand.
            try {
               dialogBytes[keyIndex][option] = 2;
               bestScore -= price;
               bestTime += price;
               saveGame();
               choiceChanged[activeSlot] = true;
               keyPressed = true;
               selections[activeSlot] = 0;
            } catch (Exception e) {
            }
         }
      } else {
         for(int i = 0; i < optionCount; ++i) {
            // Matches the list layout: rows start at y 36 and are 70 px apart.
            int rowY = 36 + 70 * i - 2;
            if(selections[activeSlot] == i) {
               int bounce = frameCounter % 10 < 5?0:-2;
               sprites[50].paintFrame(graphics, 9, bounce + 180, rowY + 12, 0);
            }

            if(i > 0 && keyIndex > 1) {
               if(dialogBytes[keyIndex][i] == 0) {
                  sprites[34].paintFrame(graphics, 20, 204, rowY + 15, 0);
               } else if(dialogBytes[keyIndex][i] == 1 && frameCounter % 10 < 5) {
                  sprites[34].paintFrame(graphics, 24, 204, rowY + 15, 0);
               }
            }
         }

         if(checkNavKeys(activeSlot, keyIndex == 0?itemColors[selected].length:cacheBytesA[keyIndex], 11, 12, true)) {
            // Row 0 and tab 0 never ask for payment. Other rows in state 1 open the confirm dialog
            // instead of equipping.
            if(keyIndex != 0 && selections[activeSlot] > 0 && dialogBytes[keyIndex][selections[activeSlot]] == 1) {
               confirmPending = true;
               confirmMode = 1;
            } else if(dialogBytes[keyIndex][selections[activeSlot]] != 0) {
               bankData[selected][keyIndex] = (byte)selections[activeSlot];
               selectOption(0);
               saveGame();
            }
         }

         // Moving the cursor copies it into byteTable so the preview stats follow it.
         if(keyState[11] < 0 || keyState[3] < 0 || keyState[12] < 0 || keyState[9] < 0) {
            byteTable[keyIndex] = (byte)selections[activeSlot];
         }

         // Leaving restores the cursor to the equipped choice before the choice is popped.
         if(keyState[19] < 0) {
            selections[activeSlot] = bankData[selected][keyIndex];
            popChoice();
         }
      }

      String leftLabel = Resources.getString(2);
      String rightLabel = null;
      String label = leftLabel;
      drawSoftkeys(leftLabel, rightLabel, 0);
   }

   private static void drawTabPage(int tab) {
      byte selected = settings[0];
      if(enteringState || keyPressed) {
         saveGraphics();
         slideOffset = 0;
         drawHud(graphics, Resources.getString(187), 14, 11, 110, Resources.getString(2), null, false, true);
         int iconFrame = armorTable[selected][4];
         sprites[51].paintFrame(graphics, iconFrame, 140, 60, 0);
         short[] stats = baseStats[settings[0]];
         computeStats(cacheIntsC, byteTable);
         computeStats(hpValues, bankData[settings[0]]);
         int y = 55;

         for(int i = 0; i < 4; ++i) {
            fonts[0].setPalette(1);
            drawStringDefault(GameData.statNames[i], 0, 286, y, 24, false);
            sprites[34].paintFrame(graphics, 21, 296, y, 0);
            if(screenId == 29) {
               int current = applyStat(stats[i], i + 1, hpValues);
               int preview = applyStat(stats[i], i + 1, cacheIntsC);
               drawStatBar(current, preview, i, 296, y);
               if(i == 0) {
                  int unitId = gameReady?21:22;
                  int speed;
                  // shown in miles unless metric units are on
                  if(!gameReady) {
                     speed = preview * 1000 / 1609;
                  } else {
                     speed = preview;
                  }

                  drawStringDefault(new StringBuffer().append(speed).append(" ").append(Resources.getString(unitId)).toString(), 0, 360, y, 20, false);
                  if(current != preview) {
                     fonts[0].setPalette(current < preview?3:4);
                     drawStringDefault(new StringBuffer().append(speed).append("").toString(), 0, 360, y, 20, false);
                  }
               } else if(i == 2) {
                  String decimal = new StringBuffer().append(preview / 10).append(".").append(preview % 10).toString();
                  drawStringDefault(new StringBuffer().append(decimal).append(" ").append(Resources.getString(i + 22)).toString(), 0, 360, y, 20, false);
                  if(current != preview) {
                     fonts[0].setPalette(current < preview?4:3);
                     drawStringDefault(decimal, 0, 360, y, 20, false);
                  }
               } else {
                  drawStringDefault(new StringBuffer().append(preview).append(" ").append(Resources.getString(i + 22)).toString(), 0, 360, y, 20, false);
                  if(current != preview) {
                     fonts[0].setPalette(current < preview?3:4);
                     drawStringDefault(new StringBuffer().append(preview).append("").toString(), 0, 360, y, 20, false);
                  }
               }
            }

            y += 14;
         }

         restoreGraphics();
      }

      // The && binds first, so entering always repaints. A choice change repaints only on screen
      // 30.
      if(choiceChanged[activeSlot] && screenId == 30 || enteringState) {
         saveGraphics();
         int spriteId = armorTable[selected][2];
         sprites[spriteId].setPalette(byteTable[0]);
         sprites[spriteId].paintFrame(graphics, 0, 510, 85, 0);
         if(armorTable[selected][5] > 0) {
            int offsetY = sprites[spriteId].getFrameModuleY(0, 0);
            int offsetX = sprites[spriteId].getFrameModuleX(0, 0);
            sprites[47].setPalette(bankData[selected][1]);
            sprites[47].paintFrame(graphics, selected, offsetX + 510 + 62, offsetY + 85 + 51, 0);
         }

         restoreGraphics();
      }

      // On screen 30 after a change, the tab strip is drawn into the saved state. Otherwise the
      // cached frame is painted and the strip is drawn over it.
      if(screenId == 30 && (choiceChanged[activeSlot] || enteringState)) {
         saveGraphics();
      } else {
         drawCachedFrame();
      }

      graphics.setClip(145, 0, 340, 360);
      if(screenId != 30 || enteringState || keyPressed) {
         // The last index is an extra tab past cacheIntsB. It uses icon frame 16 and text 193
         // instead of the tables.
         int tabCount = cacheIntsB.length + 1;
         int x = 170 + slideOffset;
         // Start one tab before the current one so the current tab sits second in the strip. With
         // 5 tabs and tab 0, drawing starts at 4 and wraps to 4, 0, 1, 2.
         int first = (tabCount + (tab - 1)) % tabCount;
         if(isPressedIn(239, 145, 70, 70)) {
            centerHovered = true;
         }

         drawPanel(235, 134, 64, 64, centerHovered);

         // four visible tabs; a skipped tab widens the range by one
         for(int slot = first; slot < first + 4; ++slot) {
            int tabIndex = (slot + tabCount) % tabCount;
            // Tab 1 is hidden when armorTable[selected][5] is negative. Hidden tabs do not advance
            // x.
            if(armorTable[selected][5] >= 0 || tabIndex != 1) {
               if(tabIndex == tabCount - 1) {
                  sprites[36].setPalette(0);
                  sprites[36].paintFrame(graphics, 16, x, 145, 0);
               } else {
                  int iconId = cacheIntsB[tabIndex];
                  if(tab != tabIndex || slideOffset != 0) {
                     sprites[36].setPalette(1);
                  } else {
                     sprites[36].setPalette(0);
                  }

                  sprites[36].paintFrame(graphics, iconId, x, 145, 0);
                  if(tabIndex > 1) {
                     for(int k = 1; k < dialogBytes[tabIndex].length; ++k) {
                        if(dialogBytes[tabIndex][k] == 1 && frameCounter % 10 < 5 && screenId == 29) {
                           sprites[34].paintFrame(graphics, 24, x + 2 + 15, 142, 0);
                           break;
                        }
                     }
                  }
               }

               x += 84;
            } else {
               ++first;
            }
         }

         graphics.setClip(0, 0, 640, 337);
         sprites[30].setPalette(0);
         sprites[30].paintFrame(graphics, 0, 450, 321, 0);
         graphics.setClip(0, 0, 640, 360);
         fonts[1].setPalette(1);
         if(tab != tabCount - 1) {
            drawStringAt(Resources.getString(cacheIntsA[tab]), 1, 8, 116, 20);
            if(tab != 0) {
               fonts[0].setPalette(0);
               drawStringDefault(Resources.getString(cacheIntGrid[tab][bankData[selected][tab]]), 0, 8, 211, 20, false);
               if(bankData[selected][tab] > 0) {
                  drawStringDefault(new StringBuffer().append(" ").append(bankData[selected][tab]).toString(), 0, 8 + Sprite.lastTextWidth, 211, 20, false);
               }
            }
         } else {
            drawTextAt(193, 1, 8, 116, 20);
         }
      }

      graphics.setClip(0, 0, 640, 360);
      // keyPressed forces exactly one strip redraw and is consumed here.
      keyPressed = false;
      if(screenId == 29) {
         choiceChanged[activeSlot] = false;
      }

   }

   private static void drawStatBar(int first, int second, int stat, int x, int y) {
      // Full bar length is the base stat scaled by the bonus percentage. For example, a base of
      // 200 with debugValues 2 and bonusRates 10 gives 200 * 120 / 100 = 240. The result must be
      // nonzero, since it is used as a divisor below.
      int maxValue = baseStats[settings[0]][stat] * (100 + debugValues[stat + 1] * bonusRates[stat + 1]) / 100;
      int startLen;
      int endLen;
      int color;
      // Both values map onto a 54-pixel bar. With a maximum of 240, a value of 120 spans 27 px.
      // The shorter length is always the start, so the coloured segment marks the difference.
      if(first < second) {
         startLen = first * 54 / maxValue;
         endLen = second * 54 / maxValue;
         // For stat 2 the colours are swapped, so a rise shows red and a fall shows green. The
         // decimal readout for stat 2 uses swapped palettes in the same way.
         color = stat == 2?16711680:51200;
      } else {
         startLen = second * 54 / maxValue;
         endLen = first * 54 / maxValue;
         color = stat == 2?51200:16711680;
      }

      int startX = startLen + 296;
      int endX = endLen + 296;

      // slanted bar: light remainder, then the coloured difference
      for(int row = 1; row < 6; ++row) {
         // Row 1 is shifted 5 px right and row 5 only 1 px, which gives the bar its slant.
         int slant = 6 - row;
         if(endX < 350) {
            graphics.setColor(15790320);
            graphics.drawLine(endX + slant, y + row, slant + 350, y + row);
         }

         if(startLen < endLen) {
            graphics.setColor(color);
            graphics.drawLine(startX + slant, y + row, endX + slant, y + row);
         }
      }

   }

}
