import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
  extends GameCanvas
  implements Runnable
{
  static Graphics graphics;
  static int gameMode;
  static boolean isRunning;
  static Sprite[] sprites;
  static int cameraX;
  private static int cameraDistance2;
  static int cooldown2;
  private static int pathX;
  private static int baseAngle;
  private static int lastIndex2;
  static int baseX;
  private static int lastSeed;
  private static int fadeTimer;
  static int anchorY;
  private static Image farBackground;
  private static Image nearBackground;
  private static int farScrollX;
  private static int farScrollY;
  private static int nearScrollX;
  private static int buttonY;
  private static int bias;
  private static int colorPrimary;
  private static int colorSecondary;
  private static int colorQuaternary;
  private static int colorQuinary;
  private static int cursorFrame;
  private static Image[][] fontImages;
  private static int colorSenary;
  private static int colorSeptenary;
  static int cameraDepth;
  private static int colorOctonary;
  private static int colorNonary;
  private static int accentColor;
  static byte splitCount;
  private static short[] frameWidths;
  static int bulletCount;
  static int[] bonusTable;
  static int[] angles;
  static byte[] mapBytes;
  private static byte[] groupSizes;
  private static short[][][] groupShapes;
  private static int[] indexListA;
  private static int[][] indexGrid;
  private static byte[] drawFlags;
  static int[] edgeSeeds;
  static byte[] flagBytes;
  static short[] curveBuffer;
  static short[] animFrames;
  static byte[] byteListA;
  private static int[] heightTable;
  static int[] hpList;
  static int[] attackList;
  static int[] bonusCounts;
  static int[] bonusScores;
  static int[] bonusTimes;
  static int[] expList;
  private static int[] counterA;
  private static int[] clipBottom;
  private static int[] clipLeft;
  private static int[] clipWidth;
  private static short[] collideCounts;
  private static GameObject[][] channelGroups;
  private static short[] gainTable;
  private static int activeChannels;
  static int[] channelPriority;
  private static int[] channelVolume;
  static int[] channelPan;
  private static int lifeTime;
  private static int barCount;
  private static int[] extraColors;
  private static short[] extraA;
  private static int altColorA;
  private static int accentColor2;
  private static int colorA;
  private static int colorB;
  static GameObject player;
  static GameObject companion;
  static GameObject bonus;
  static GameObject ghostPlayer;
  static GameObject allyEntity;
  static GameObject backActor;
  static GameObject[] lanes;
  static boolean gameOver;
  private static int[][] lapMarkers;
  private static int speedLineShift;
  static int animFrame;
  private static int dragDelta;
  private static int dragTime;
  private static int[] buttonCodes;
  private static int[][] buttonGroups;

  /**
   * Projects 10 road slices ahead of the camera, then draws ground, walls and road front to back
   * while narrowing the open window. Backgrounds fill what is left, and scenery and objects follow
   * back to front, each clipped to the window its row recorded.
   */
  private static void drawMainView()
  {
    int endX = 0;
    int endY = 0;
    int endZ = 0;
    int segment = lastIndex2;
    int heading = pathX;
    // Angle indexes are masked to 0..2047, and sin[512 - a] is used as the cosine term. Products
    // are shifted down by 12, which treats table values as scaled by 4096.
    int pitch = angles[segment] - baseAngle;
    int posX = -lastSeed;
    int posY = -baseX;
    int posZ = -cameraDistance2;
    int lift = player.speed * Resources.sin[512 - (angles[player.heading] - baseAngle) & 0x7ff] >> 12;
    if (player.heading != lastIndex2) {
      // If the player is on a different segment than the camera, a quarter of the camera segment's
      // slope term is added to the lift.
      lift += Resources.sin[512 - (angles[lastIndex2] - baseAngle) & 0x7ff] << 10 >> 12;
    }
    posZ -= lift + fadeTimer;
    // The road is 2 * cameraDepth wide, and nearX and endX subtract cameraDepth to reach its left
    // edge.
    int width = cameraDepth << 1;
    int dirY = 0;
    int slice;
    // project the road slices ahead of the camera onto the screen
    for (slice = 0; slice < 10; slice++) {
      collideCounts[slice] = 0;
      gainTable[slice] = 0;
      int dirX = -Resources.sin[512 - heading & 0x7ff];
      dirY = Resources.sin[heading & 0x7ff] * Resources.sin[pitch & 0x7ff] >> 12;
      short dirZ = Resources.sin[512 - pitch & 0x7ff];
      heightTable[slice] = segment;
      hpList[slice] = posX;
      attackList[slice] = posY;
      bonusCounts[slice] = posZ;
      bonusScores[slice] = dirX;
      bonusTimes[slice] = dirY;
      expList[slice] = dirZ;
      int nearX = posX - cameraDepth;
      int nearY = posY;
      int nearZ = posZ;
      // Each slice advances a quarter of its direction vector.
      posX += dirX >> 2;
      posY += dirY >> 2;
      posZ += dirZ >> 2;
      endX = posX - cameraDepth;
      endY = posY;
      endZ = posZ;
      channelPan[slice] = 0;
      counterA[slice] = 0;
      // 500 is the near plane on the depth axis. A slice whose far end is nearer keeps channelPan
      // 0, which marks it as not drawable in the later passes.
      if (endY >= 500) {
        // clip the slice against the near plane
        if (nearY < 500) {
          // The near end is moved along the slice to depth 500. With nearY 300 and endY 700 it
          // moves half way toward the far end.
          nearX = (endX - nearX) * (500 - nearY) / (endY - nearY) + nearX;
          nearZ = (endZ - nearZ) * (500 - nearY) / (endY - nearY) + nearZ;
          nearY = 500;
        }
        // The perspective scale is cameraX / depth in 12-bit fixed point. For example, cameraX 256
        // at depth 1024 gives 1024, a quarter. 320 is the horizontal centre of the 640 px view.
        int scale = (cameraX << 12) / nearY;
        int screenY = anchorY - (nearZ * scale >> 12);
        int screenX = 320 + (nearX * scale >> 12);
        int screenWidth;
        // Width is clamped to 22..518 px. When the width is clamped at 518, the strip is shifted
        // by half the excess plus a share proportional to lastSeed over the full road width.
        if ((screenWidth = width * scale >> 12) < 22) {
          screenX += screenWidth - 22 >> 1;
          screenWidth = 22;
        } else if (screenWidth > 518) {
          int excess = screenWidth - 518;
          screenX += (excess >> 1) + excess * lastSeed / (cameraDepth << 1);
          screenWidth = 518;
        }
        channelPriority[slice] = screenX;
        channelVolume[slice] = screenY;
        channelPan[slice] = screenWidth;
        counterA[slice] = scale;
      }
      // Segment indexes wrap at bulletCount.
      segment++;
      if (segment >= bulletCount) {
        segment = 0;
      }
      heading += bonusTable[segment];
      pitch = angles[segment] - baseAngle;
    }
    // slice is 10 here. Entry 10 gets the far end of the last slice so that every row 0..9 has a
    // far edge at row + 1, which means these tables need 11 entries. No upper width clamp is
    // applied to this entry, and it is kept only while the road still rises away (dirY > 0).
    channelPan[slice] = 0;
    counterA[slice] = 0;
    if (endY >= 500 && dirY > 0) {
      int scale = (cameraX << 12) / endY;
      int screenY = anchorY - (endZ * scale >> 12);
      int screenX = 320 + (endX * scale >> 12);
      int screenWidth = width * scale >> 12;
      hpList[slice] = posX;
      attackList[slice] = posY;
      bonusCounts[slice] = posZ;
      if (screenWidth < 22) {
        screenX += screenWidth - 22 >> 1;
        screenWidth = 22;
      }
      channelPriority[slice] = screenX;
      channelVolume[slice] = screenY;
      channelPan[slice] = screenWidth;
      counterA[slice] = scale;
    }
    setDefaultClip();
    int lastEdgeFlags1 = 0;
    int lastEdgeFlags2 = 0;
    int leftEdge = 0;
    int rightEdge = 0;
    boolean alreadyPainted = false;
    boolean filledL = false;
    boolean filledR = false;
    int drawSegment = lastIndex2;
    // activeChannels is the top of everything painted so far. It starts at 360, the bottom of the
    // 52..360 view band.
    activeChannels = 360;
    int horizonY = 360;
    // clipX..clipRight is the span still open. Side fills shrink it so that later rows and the
    // backgrounds stay inside.
    int clipX = 0 - dragDelta;
    int clipW = 640;
    int clipRight = clipX + 640;
    graphics.setColor(0xff0000);
    setDefaultClip();
    // ground, side walls and road surface, front to back
    for (int row = 0; row < 10; row++) {
      boolean leftDone = false;
      boolean rightDone = false;
      if (channelPan[row] != 0 && channelPan[row + 1] != 0) {
        clipBottom[row] = horizonY;
        clipLeft[row] = clipX;
        clipWidth[row] = clipW;
        int x1 = channelPriority[row];
        int y1 = channelVolume[row];
        int w1 = channelPan[row];
        int x2 = channelPriority[row + 1];
        int y2 = channelVolume[row + 1];
        int w2 = channelPan[row + 1];
        // Bits 2-3 and 4-5 remove lanes out of splitCount from the left and right. For example,
        // with splitCount 4, 1 and 1, and w1 200, left1 is x1 + 50 and span1 is 100. If they add
        // up to splitCount or more, the road collapses to a zero-width line at its centre.
        int splitLeft = mapBytes[drawSegment] >> 2 & 3;
        int splitRight = mapBytes[drawSegment] >> 4 & 3;
        int left1;
        int left2;
        int span1;
        int span2;
        if (splitLeft <= 0 && splitRight <= 0) {
          left1 = x1;
          left2 = x2;
          span1 = w1;
          span2 = w2;
        } else if (splitLeft + splitRight >= splitCount) {
          left1 = x1 + (w1 >> 1);
          left2 = x2 + (w2 >> 1);
          span1 = 0;
          span2 = 0;
        } else {
          int part1 = w1 / splitCount;
          int part2 = w2 / splitCount;
          int offset1 = part1 * splitLeft;
          int offset2 = part2 * splitLeft;
          left1 = x1 + offset1;
          span1 = w1 - (offset1 + part1 * splitRight);
          left2 = x2 + offset2;
          span2 = w2 - (offset2 + part2 * splitRight);
        }
        // When the split changes, the edge flags are read again for the new section.
        if (splitLeft != lastEdgeFlags1 || splitRight != lastEdgeFlags2) {
          alreadyPainted = false;
        }
        lastEdgeFlags1 = splitLeft;
        lastEdgeFlags2 = splitRight;
        byte eflags = byteListA[drawSegment];
        if (y1 >= 52 && y2 <= 360) {
          int depth;
          int fog;
          if ((depth = attackList[row]) > cursorFrame) {
            // Fog runs from 0 at depth cursorFrame to 256 at depth 10240. For example, with
            // cursorFrame 2048 and depth 6144 the fog is 128.
            fog = (depth - cursorFrame << 8) / (10240 - cursorFrame);
          } else {
            fog = 0;
          }
          // The top two bits of eflags give the row's kind: 10 is filled ground, 01 is a wall of
          // the side type in the low 4 bits, and 11 is a band.
          if ((eflags & 0xc0) == 128) {
            if (!alreadyPainted) {
              filledL = (eflags & 1) != 0;
              filledR = (eflags & 2) != 0;
            }
            int groundColor = (drawSegment & 1) == 0 ? colorA : colorB;
            int color = blendColor(colorQuinary, groundColor, fog);
            graphics.setColor(color);
            int fillBottom = activeChannels;
            if (filledL) {
              int from;
              int to;
              if (left1 < left2) {
                from = left1;
                to = left2;
              } else {
                from = left2;
                to = left1;
                if (left1 > clipX) {
                  clipWidth[row] += clipLeft[row] - to;
                  clipLeft[row] = to;
                }
              }
              if (to > clipRight) {
                to = clipRight;
              }
              if (to > clipX) {
                // The first row of a run, and row 0, extend the fill to the screen edge.
                if (!alreadyPainted || row == 0) {
                  from = 0 - dragDelta;
                }
                if (from < clipX) {
                  from = clipX;
                }
                graphics.fillRect(from, 52, to - from, fillBottom - 52);
                clipW += clipX - to;
                clipX = to;
              }
              leftDone = true;
            }
            if (filledR) {
              int from = left1 + span1;
              int to;
              if ((to = left2 + span2) > from) {
                int swap = from;
                from = to;
                to = swap;
                if (swap < clipRight) {
                  clipWidth[row] = to - clipLeft[row];
                }
              }
              if (to < clipX) {
                to = clipX;
              }
              if (to < clipRight) {
                if (!alreadyPainted || row == 0) {
                  from = 640 - dragDelta;
                }
                if (from > clipRight) {
                  from = clipRight;
                }
                graphics.fillRect(to, 52, from - to, fillBottom - 52);
                clipW = to - clipX;
              }
              rightDone = true;
            }
            alreadyPainted = true;
          }
          clipRight = clipX + clipW;
          // When the near edge is higher on screen than the far edge, the surface faces away. Only
          // the horizon is lowered, so that scenery in this and later rows is clipped at the
          // crest.
          if (y1 < y2) {
            if (y1 < horizonY) {
              horizonY = y1 + 1;
            }
            clipBottom[row] = horizonY;
          } else if (y1 >= y2) {
            int scanY = y1;
            // The scan starts at the near edge but never below activeChannels - 1, so the road
            // already drawn for nearer rows is not painted over.
            if (y1 >= activeChannels) {
              scanY = activeChannels - 1;
            } else if (scanY >= 360) {
              scanY = 359;
            }
            if (y2 < 52) {
              y2 = 52;
            }
            if (scanY >= y2 && clipWidth[row] > 0) {
              int wallBase = (drawSegment & 1) == 0 ? colorSenary : colorSeptenary;
              int wallColor = blendColor(colorQuaternary, wallBase, fog);
              if ((eflags & 0xc0) == 64) {
                int type = eflags & 0xf;
                int sideBase = indexGrid[type][drawSegment & 1];
                int sideColor = blendColor(colorQuinary, sideBase, fog);
                int sideSize = indexListA[type];
                int nextScale = counterA[row + 1];
                if (!alreadyPainted) {
                  filledL = false;
                  filledR = false;
                  byte sideFlags = drawFlags[type];
                  int scaledSize = sideSize * counterA[row] >> 12;
                  if ((sideFlags & 1) != 0) {
                    leftEdge = left1 - scaledSize;
                    filledL = true;
                  }
                  if ((sideFlags & 2) != 0) {
                    rightEdge = left1 + span1 + scaledSize;
                    filledR = true;
                  }
                  alreadyPainted = true;
                }
                int scaledNextSize = sideSize * nextScale >> 12;
                int leftLimit = 0;
                if (filledL) {
                  int prevEdge = leftEdge;
                  int edge;
                  leftEdge = edge = left2 - scaledNextSize;
                  int farEdge = edge;
                  int nearEdge = prevEdge;
                  int nearY = y1;
                  int cornerX;
                  int cornerY;
                  int innerX;
                  if (farEdge > nearEdge) {
                    if (nearEdge < clipX) {
                      nearY = y2 + (y1 - y2) * (clipX - farEdge) / (nearEdge - farEdge) + 1;
                      nearEdge = clipX;
                    }
                    cornerX = nearEdge;
                    cornerY = y2;
                    innerX = farEdge;
                  } else {
                    if (farEdge < clipX) {
                      farEdge = clipX;
                    }
                    cornerX = farEdge;
                    cornerY = y1;
                    innerX = nearEdge;
                  }
                  int max;
                  if ((max = Math.max(left1 + 2, left2 + 2)) > clipX) {
                    if (max > innerX) {
                      graphics.setColor(wallColor);
                      graphics.fillRect(cornerX, y2, max - cornerX, y1 - y2);
                    }
                    graphics.setColor(sideColor);
                    if (innerX > clipX) {
                      graphics.fillTriangle(nearEdge, nearY, farEdge, y2, cornerX, cornerY);
                    }
                    if (cornerX > clipX) {
                      graphics.fillRect(clipX, y2, cornerX - clipX, y1 - y2);
                    }
                  }
                  leftDone = true;
                  leftLimit = Math.max(left1, left2);
                }
                if (filledR) {
                  int prevEdge = rightEdge;
                  int edge;
                  rightEdge = edge = left2 + span2 + scaledNextSize;
                  int farEdge = edge;
                  int nearEdge = prevEdge;
                  int nearY = y1;
                  int cornerX;
                  int innerX;
                  int cornerY;
                  if (farEdge < nearEdge) {
                    if (nearEdge > clipRight) {
                      nearY = y2 + (y1 - y2) * (clipRight - farEdge) / (nearEdge - farEdge) + 1;
                      nearEdge = clipRight;
                    }
                    cornerX = nearEdge;
                    innerX = farEdge;
                    cornerY = y2;
                  } else {
                    if (farEdge > clipRight) {
                      farEdge = clipRight;
                    }
                    cornerX = farEdge;
                    innerX = nearEdge;
                    cornerY = y1;
                  }
                  int min;
                  if ((min = Math.min(left1 + span1 - 2, left2 + span2 - 2)) < clipRight) {
                    if (min < innerX) {
                      graphics.setColor(wallColor);
                      if (min < leftLimit) {
                        min = leftLimit;
                      }
                      graphics.fillRect(min, y2, cornerX - min, y1 - y2);
                    }
                    graphics.setColor(sideColor);
                    if (innerX < clipRight) {
                      graphics.fillTriangle(nearEdge, nearY, farEdge, y2, cornerX, cornerY);
                    }
                    if (cornerX < clipRight) {
                      graphics.fillRect(cornerX, y2, clipRight - cornerX, y1 - y2);
                    }
                  }
                  rightDone = true;
                }
              }
              if (!leftDone) {
                int min = Math.min(Math.max(left1, left2) + 2, clipRight);
                if (clipX < min) {
                  graphics.setColor(wallColor);
                  graphics.fillRect(clipX, y2, min - clipX, y1 - y2);
                }
              }
              if (!rightDone) {
                int max = Math.max(Math.min(left1 + span1, left2 + span2) - 2, clipX);
                if (clipRight > max) {
                  graphics.setColor(wallColor);
                  graphics.fillRect(max, y2, clipRight - max, y1 - y2);
                }
              }
              // road surface, one scanline at a time in 16.16 fixed point
              int stepX = (x2 - x1 << 16) / (y2 - y1 - 1);
              int stepW = (w2 - w1 << 16) / (y2 - y1 - 1);
              int rowX = (x1 << 16) + (scanY - y1) * stepX;
              int rowW = (w1 << 16) + (scanY - y1) * stepW;
              if (splitLeft + splitRight < splitCount) {
                Image[] segmentImages = fontImages[drawSegment & 1];
                while (scanY >= y2) {
                  int lineWidth = rowW >> 16;
                  // Each road image is 4 px wider than the one before, starting at 22 px. A 62 px
                  // line uses frame (62 - 22) >> 2 = 10. The 22 px minimum set in the projection
                  // keeps this index from going negative for clamped rows.
                  int frame = lineWidth - 22 >> 2;
                  int imageWidth;
                  int drawX = (rowX >> 16) - ((imageWidth = segmentImages[frame].getWidth()) - lineWidth >> 1);
                  // frameWidths holds one lane's width in this frame. splitLeft lanes are skipped
                  // from the left of the image and splitRight lanes from the right.
                  int srcX = frameWidths[frame] * splitLeft;
                  int destX = drawX + srcX;
                  int drawW = imageWidth - (srcX + frameWidths[frame] * splitRight);
                  int overLeft;
                  // The clip uses the window saved for this row before its side fills narrowed
                  // clipX and clipW.
                  if ((overLeft = destX - clipLeft[row]) < 0) {
                    drawW += overLeft;
                    srcX -= overLeft;
                    destX = clipLeft[row];
                  }
                  int overRight;
                  if ((overRight = clipLeft[row] + clipWidth[row] - (destX + drawW)) < 0) {
                    drawW += overRight;
                  }
                  if (drawW > 0) {
                    // Anchor 20 is TOP | LEFT.
                    graphics.drawRegion(segmentImages[frame], srcX, 0, drawW, 1, 0, destX, scanY, 20);
                  }
                  scanY--;
                  rowX -= stepX;
                  rowW -= stepW;
                }
                // The road's top becomes the new limit for farther rows and the backgrounds.
                activeChannels = scanY + 1;
              } else {
                activeChannels = y2;
              }
            }
          }
        }
        drawSegment++;
        if (drawSegment >= bulletCount) {
          drawSegment = 0;
        }
        // Bit 0x20 makes the next row read its edge flags again.
        if ((eflags & 0x20) != 0) {
          alreadyPainted = false;
        }
      } else {
        drawSegment++;
        if (drawSegment >= bulletCount) {
          drawSegment = 0;
        }
      }
    }
    // Entry 10 keeps the span left open after all rows, which the backgrounds use.
    clipLeft[10] = clipX;
    clipWidth[10] = clipW;
    setDefaultClip();
    int nearHeight = nearBackground.getHeight();
    int nearBottom;
    // The near layer is cut so that it never extends below the road's top.
    if ((nearBottom = buttonY + nearHeight) > activeChannels) {
      nearHeight = activeChannels - buttonY;
      nearBottom = activeChannels;
    }
    // sky and background layers above the horizon
    if (clipWidth[10] > 0) {
      setDefaultClip();
      // A positive dragTime fills the band above the view top, and a negative one fills below 360.
      if (dragTime > 0) {
        graphics.setColor(colorPrimary);
        graphics.fillRect(0 - dragDelta, 52 - dragTime, 640, dragTime);
      } else if (dragTime < 0) {
        graphics.setColor(accentColor);
        graphics.fillRect(0 - dragDelta, 360, 640, -dragTime);
      }
      graphics.clipRect(clipLeft[10], 52, clipWidth[10], 308);
      int farHeight = farBackground.getHeight();
      int farBottom;
      if ((farBottom = farScrollY + farHeight) > activeChannels) {
        farHeight = activeChannels - farScrollY;
        farBottom = activeChannels;
      }
      if (farScrollY > 52) {
        graphics.setColor(colorPrimary);
        graphics.fillRect(0 - dragDelta, 52, 640, Math.min(farScrollY, activeChannels) - 52);
      }
      if (farBottom < nearBottom) {
        graphics.setColor(colorSecondary);
        fillClipped(0 - dragDelta, farBottom, 640, nearBottom - farBottom);
      } else {
        farHeight = nearBottom - farScrollY;
      }
      if (farHeight > 0) {
        // The layer is drawn as 640 columns that wrap. With farScrollX 100, columns 0..539 go to x
        // 100 and columns 540..639 go to x 0.
        graphics.drawRegion(farBackground, 0, 0, 640 - farScrollX, farHeight, 0, farScrollX - dragDelta, farScrollY, 0);
        if (farScrollX > 0) {
          graphics.drawRegion(farBackground, 640 - farScrollX, 0, farScrollX, farHeight, 0, -dragDelta, farScrollY, 0);
        }
      }
      if (nearHeight > 0) {
        graphics.drawRegion(nearBackground, 0, 0, 640 - nearScrollX, nearHeight, 0, nearScrollX - dragDelta,
          buttonY + activeChannels - nearBottom, 0);
        if (nearScrollX > 0) {
          graphics.drawRegion(nearBackground, 640 - nearScrollX, 0, nearScrollX, nearHeight, 0, -dragDelta,
            buttonY + activeChannels - nearBottom, 0);
        }
      }
    }
    // Lane objects are added only while the game is running. The other actors are skipped in modes
    // 2 and 3, and the player is always added.
    if (!gameOver) {
      for (int i = 0; i < lanes.length; i++) {
        insertSprite(lanes[i]);
      }
    }
    if (gameMode != 2 && gameMode != 3) {
      insertSprite(backActor);
    }
    if (gameMode != 2 && gameMode != 3) {
      insertSprite(companion);
    }
    if (gameMode != 2 && gameMode != 3) {
      insertSprite(allyEntity);
    }
    if (gameMode != 2 && gameMode != 3) {
      insertSprite(bonus);
    }
    insertSprite(player);
    boolean drawBand = false;
    // A tenth of the road's sideways drift between rows 0 and 3 bends the speed lines with the
    // curve.
    speedLineShift = (hpList[3] - hpList[0]) / 10;
    // roadside decorations and objects, back to front
    for (int row = 9; row >= 0; row--) {
      setDefaultClip();
      // Each row is clipped to the span and horizon recorded in the front-to-back pass.
      graphics.clipRect(clipLeft[row], 52, clipWidth[row], clipBottom[row] - 52);
      int seg = heightTable[row];
      int x = hpList[row];
      int y = attackList[row];
      int z = bonusCounts[row];
      int scale = counterA[row];
      int fog;
      if (y > cursorFrame) {
        fog = (y - cursorFrame << 8) / (10240 - cursorFrame);
      } else {
        fog = 0;
      }
      // checkered banner on the first segment
      if (seg == 0 && y > 500) {
        // The banner spans heights 500..800 above the road, in 2 bands of 8 alternating black and
        // white cells. The +1 closes gaps left by rounding.
        int top = z + 800;
        int bottom = z + 500;
        int left;
        int right = (left = channelPriority[row]) + channelPan[row];
        int topY = anchorY - (top * scale >> 12);
        int bottomY = anchorY - (bottom * scale >> 12);
        for (int band = 0; band < 2; band++) {
          int tile = band & 1;
          for (int column = 0; column < 8; column++) {
            if (tile == 0) {
              graphics.setColor(0);
            } else {
              graphics.setColor(16777215);
            }
            fillClipped(((right - left) * column >> 3) + left, ((bottomY - topY) * band >> 1) + topY,
              (right - left >> 3) + 1, (bottomY - topY >> 1) + 1);
            tile = tile + 1 & 1;
          }
        }
        graphics.setColor(0);
        graphics.drawLine(left, topY, left, channelVolume[row]);
        graphics.drawLine(right, topY, right, channelVolume[row]);
      }
      // The ghost is drawn at row 2 so that rows 1 and 0 paint over it.
      if (ghostPlayer.visible && row == 2) {
        ghostPlayer.render();
      }
      byte flags;
      if ((flags = byteListA[seg]) != 0 && (flags & 0xc0) == 192) {
        if (drawBand) {
          int bandColor;
          if ((seg & 1) == 0) {
            bandColor = altColorA;
          } else {
            bandColor = accentColor2;
          }
          if (fog > 0) {
            bandColor = blendColor(colorQuinary, bandColor, fog);
          }
          graphics.setColor(bandColor);
        }
        drawBand = true;
        if ((flags & 0x10) != 0) {
          drawBand = false;
        }
      }
      short spriteObj;
      // The top 4 bits of the entry select the kind (0x3000 vector shape, 0x1000 sprite), bit
      // 0x800 mirrors it, and the low 11 bits give its id.
      if ((spriteObj = animFrames[seg]) != 0 && y > 500) {
        // vector shapes: colour, rectangle, triangle and line records
        if ((spriteObj & 0xf000) == 12288 && row != 0 && row < 15) {
          boolean mirrored = (spriteObj & 0x800) != 0;
          int shapeId = spriteObj & 0x7ff;
          int shapeColor = 0;
          for (int part = 0; part < groupSizes[shapeId]; part++) {
            short[] data;
            // Record 0 sets a colour from bytes in data[1..3], record 1 is a rectangle, 2 a
            // triangle and 3 a line. Mirroring negates the x offsets.
            if ((data = groupShapes[shapeId][part])[0] == 0) {
              shapeColor = data[3] + (data[2] << 8) + (data[1] << 16);
              if (fog != 0) {
                shapeColor = blendColor(colorQuinary, shapeColor, fog);
              }
            } else if (data[0] == 1) {
              int rectRight;
              int rectLeft;
              if (mirrored) {
                rectLeft = (rectRight = -data[1] + x) - data[3];
              } else {
                rectRight = (rectLeft = data[1] + x) + data[3];
              }
              int rectBottom;
              int rectTop = (rectBottom = data[2] + z) + data[4];
              int sx1 = 320 + (rectLeft * scale >> 12);
              int sx2 = 320 + (rectRight * scale >> 12);
              int sy1 = anchorY - (rectTop * scale >> 12);
              int sy2 = anchorY - (rectBottom * scale >> 12);
              graphics.setColor(shapeColor);
              fillClipped(sx1, sy1, sx2 - sx1, sy2 - sy1);
            } else if (data[0] == 2) {
              // The top bits of each height word pick a row offset (a signed short >> 14 gives
              // -2..1), and the low 13 bits hold the height. A triangle needs all three rows below
              // 10, while a line may use row 10.
              int row1 = row + (data[2] >> 14);
              int row2 = row + (data[4] >> 14);
              int row3 = row + (data[6] >> 14);
              if (row1 < 10 && row2 < 10 && row3 < 10) {
                int scale1 = counterA[row1];
                int scale2 = counterA[row2];
                int scale3 = counterA[row3];
                if (scale1 != 0 && scale2 != 0 && scale3 != 0) {
                  int pz1 = (data[2] & 0x1fff) + bonusCounts[row1];
                  int pz2 = (data[4] & 0x1fff) + bonusCounts[row2];
                  int pz3 = (data[6] & 0x1fff) + bonusCounts[row3];
                  int px1;
                  int px2;
                  int px3;
                  if (mirrored) {
                    px1 = -data[1] + hpList[row1];
                    px2 = -data[3] + hpList[row2];
                    px3 = -data[5] + hpList[row3];
                  } else {
                    px1 = data[1] + hpList[row1];
                    px2 = data[3] + hpList[row2];
                    px3 = data[5] + hpList[row3];
                  }
                  int sx1 = 320 + (px1 * scale1 >> 12);
                  int sx2 = 320 + (px2 * scale2 >> 12);
                  int sx3 = 320 + (px3 * scale3 >> 12);
                  int sy1 = anchorY - (pz1 * scale1 >> 12);
                  int sy2 = anchorY - (pz2 * scale2 >> 12);
                  int sy3 = anchorY - (pz3 * scale3 >> 12);
                  graphics.setColor(shapeColor);
                  fillTriangle(sx1, sy1, sx2, sy2, sx3, sy3);
                }
              }
            } else if (data[0] == 3) {
              int row1 = row + (data[2] >> 14);
              int row2 = row + (data[4] >> 14);
              if (row1 <= 10 && row2 <= 10) {
                int scale1 = counterA[row1];
                int scale2 = counterA[row2];
                if (scale1 != 0 && scale2 != 0) {
                  int pz1 = (data[2] & 0x1fff) + bonusCounts[row1];
                  int pz2 = (data[4] & 0x1fff) + bonusCounts[row2];
                  int px1;
                  int px2;
                  if (mirrored) {
                    px1 = -data[1] + hpList[row1];
                    px2 = -data[3] + hpList[row2];
                  } else {
                    px1 = data[1] + hpList[row1];
                    px2 = data[3] + hpList[row2];
                  }
                  int sx1 = 320 + (px1 * scale1 >> 12);
                  int sx2 = 320 + (px2 * scale2 >> 12);
                  int sy1 = anchorY - (pz1 * scale1 >> 12);
                  int sy2 = anchorY - (pz2 * scale2 >> 12);
                  graphics.setColor(shapeColor);
                  graphics.drawLine(sx1, sy1, sx2, sy2);
                }
              }
            }
          }
        }
        if ((spriteObj & 0xf000) == 8192) {
          if (row >= 9) {
            continue;
          }
          boolean mirrored = (spriteObj & 0x800) != 0;
          int objId = spriteObj & 0x7ff;
          int objX = cameraDepth + lifeTime;
          short objSize = extraA[objId];
          if (mirrored) {
            objX = -objX - objSize;
          }
          int edgeX = objX + objSize;
          int screenX = 320 + ((x + edgeX) * scale >> 12);
          int nextScale = counterA[row + 1];
          int nextScreenX = 320 + ((hpList[row + 1] + edgeX) * nextScale >> 12);
          if (nextScreenX <= screenX) {
            int color = blendColor(extraColors[objId], 0, barCount);
            if (fog != 0) {
              color = blendColor(colorQuinary, color, fog);
            }
            graphics.setColor(color);
          }
        }
        if ((spriteObj & 0xf000) == 4096) {
          boolean mirrored = (spriteObj & 0x800) != 0;
          int spriteIndex = spriteObj & 0x7ff;
          short offsetX = curveBuffer[spriteIndex];
          int spriteType = flagBytes[spriteIndex] & 0xff;
          int spriteX = offsetX + x;
          int spriteY = edgeSeeds[spriteType] + z;
          // The scale is (840 + cooldown2) / depth in 12 bits, capped at full size. For example,
          // depth 3360 with cooldown2 0 gives 1024, a quarter size.
          drawSprite(spriteType + 10, Math.min(4096, (840 + cooldown2 << 12) / y), 320 + (spriteX * scale >> 12),
            anchorY - (spriteY * scale >> 12), mirrored ? 1 : 0);
        }
      }
      // The per-row counts were cleared during projection, so only objects added since then are
      // ticked here, layered between the rows' scenery.
      if (row <= 12) {
        GameObject[] list = channelGroups[row];
        short count = collideCounts[row];
        for (int i = 0; i < count; i++) {
          list[i].tick();
        }
      }
    }
    setDefaultClip();
    // speed lines from the third lap, star streaks from the fourth
    if (!gameOver && player.lap > 1) {
      setDefaultClip();
      graphics.clipRect(1 - dragDelta, 53 - dragTime, 638, 306);
      for (int line = 0; line < 5; line++) {
        int lineDx = Resources.sin[512 - lapMarkers[line][0] & 0x7ff] << 4;
        int lineDy = Resources.sin[lapMarkers[line][0] & 0x7ff] << 4;
        int length = (60 - bias + lapMarkers[line][1]) / 10;
        // Lines at angles 624..1416 use the other colour.
        if (lapMarkers[line][0] >= 624 && lapMarkers[line][0] <= 1416) {
          graphics.setColor(colorOctonary);
        } else {
          graphics.setColor(colorNonary);
        }
        graphics.drawLine(320 + (lineDx * 20 >> 12), 190 + bias + (lineDy * 20 >> 12),
          320 + speedLineShift + (lineDx * length >> 12), 190 + bias + (lineDy * length >> 12));
      }
      if (player.lap > 2) {
        // The streak group changes every 2 frames and cycles through 8 groups.
        int group = animFrame >> 1 & 7;
        int[] points = buttonGroups[group];
        for (int i = 0; i < points.length; i++) {
          int index = points[i] * 3;
          int startX = buttonCodes[index] + player.x - player.lean * 15;
          int startY = buttonCodes[index + 1] + player.y;
          int rayEndY = 360 - buttonCodes[index + 2];
          int rayEndX;
          if (startY == 125) {
            rayEndX = startX;
          } else {
            // The end point lies on the line from (320, 125) through the start point, extended to
            // rayEndY. A start at y 125 would divide by zero, so that ray stays vertical.
            rayEndX = 320 - ((320 - startX << 12) / (125 - startY) * (125 - rayEndY) >> 12);
          }
          graphics.setColor(14600869);
          graphics.drawLine(startX, startY, rayEndX, rayEndY);
        }
      }
    }
  }
}
