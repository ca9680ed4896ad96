import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	static Graphics graphics;
	private static int GAME_COUNT;
	private static int screenId;
	static boolean exitGame;
	private static int deltaTime;
	static byte[] settings;
	static int GAME_MODE;
	private static int[] itemParams;
	static boolean active;
	private static boolean useMetric;
	static int bestTimeTotal;
	static int score;
	private static int gpsStatus;
	private static int messageId;
	private static int messageValue;
	static int GAME_FLAG;
	private static int gaugeValue;
	private static int gaugeMax;
	private static int gaugeTarget;
	private static int drawnMax;
	private static int drawnTarget;
	private static int currentPosition;
	private static int lastCirclePoint;
	static Sprite[] sprites;
	private static int animTick;
	private static Image flashImage;
	private static int messageLines;
	static int gameState;
	private static Sprite[] fonts;
	static Sprite activeEffect;
	private static int recordPosition;
	private static boolean isMenuOpen;
	private static int colorPrimary;
	private static int colorSecond;
	static int stageIndex;
	static GameObject player;
	static int attempt;
	static int currentTime;
	private static String bonusText;
	private static int bonusTextTicks;
	static long timeDelta;
	private static int tickCount;
	private static int SUMMON_TICK;
	static boolean isGameOver;
	private static int isGameOverCountDown;
	static int lapTotal;
	static int cyc;
	private static byte[] valueText;
	private static int valueStart;
	private static int valueEnd;
	private static Image boostUpIcon0;
	private static Image boostUpIcon1;
	private static Image brakeDownIcon0;
	private static Image brakeDownIcon1;
	private static Image turnLeft0;
	private static Image left1;
	private static Image turnRight0;
	private static Image right1;
	private static long stealTime;
	private static long steealEnd;
	private static boolean stealArrow;
	private static boolean keyDown;
	private static boolean resultsAdjusted;
	private static boolean CONTROL_UP;
	private static boolean CONTROL_DOWN;
	private static boolean CONTROL_RIGHT;
	private static boolean CONTROL_LEFT;
	private static boolean backPressed;

	private static void paintScreen() {
		try {
			translateOrigin(0, 0);

			// start animation
			if (tickCount < 3276 && settings[4] == 0) {
				if (gaugeValue < gaugeMax) {
					fonts[2].setFrame(0);
					drawTextBlock(wrapText(Resources.getString(98), 2, 560), 2, 320, 180, 17);
				}
				// Over the intro window of 3276 ticks this sprite's x moves from 540 to 639; at
				// tickCount 1638 it is 590.
				int speed = 540 + 100 * tickCount / 3276;
				sprites[Layouts.spriteIds[0][1]].draw(graphics, 0, speed, 360, 0);
			}
			if (SUMMON_TICK > 0) {
				activeEffect.draw(graphics, 20, 320, 180, 0);
			}
			// game over
			if (isGameOver) {
				int topBarH = 0;
				int bottomBarH = 0;
				int logoStripY = 0;
				// The game-over sequence runs on flyGauge, counting up as isGameOverCountDown
				// falls: 0–2048 opens the bars, 2048–3686 extends the line and wipe, and after
				// that the sprite animation loops.
				int flyGauge = 14336 - isGameOverCountDown;
				setClipRegion(0, 0, 640, 360);
				if (flyGauge < 2048) {
					// open
					topBarH = flyGauge * 52 / 2048;
					bottomBarH = flyGauge * 35 / 2048;
					logoStripY = 0;
				} else {
					topBarH = 52;
					bottomBarH = 35;
					if (flyGauge < 3686) {
						// The line grows over 1638 steps, so at flyGauge 2867 it reaches
						// 569*819/1638 = 284.
						logoStripY = 569 * (flyGauge - 2048) / 1638;
					} else {
						logoStripY = 569;
					}
				}
				byte animated;
				if ((animated = settings[4]) == 1) {
					fonts[2].setFrame(0);
					drawTextBlock(wrapText(Resources.getString(99), 2, 560), 2, 320, 60, 17);
					sprites[Layouts.spriteIds[animated][1]].draw(graphics, 0, -20, 360, 0);
				}
				//   ------------------------top bar----------------------------
				graphics.setColor(0);
				graphics.fillRect(0, 0, 640, topBarH);

				//   ------------------------bottom bar----------------------------
				graphics.fillRect(0, 360 - bottomBarH, 640, 360);
				// The sprite and title are offset by topBarH-52, so they slide in together with
				// the top bar.
				sprites[28].draw(graphics, 0, 0, topBarH - 52, 0);

				// --- line
				graphics.setColor(7704471);
				graphics.drawLine(640, 20, 640 - logoStripY, 20);
				fonts[0].setFrame(0);
				drawTextAt(74, 0, 320, 26 - (52 - topBarH), 17);
				if (screenId != 43) {
					fonts[2].setFrame(0);
					drawTextAt(76, 2, 320, 336 + (35 - bottomBarH), 3);
				}
				if (flyGauge > 2048) {
					if (flyGauge < 3686) {
						GameObject.drawWipe(sprites[28], 0, 0, 325, flyGauge - 2048, 3686);
					} else {
						int length = sprites[28].getLength(1);
						sprites[28].drawFrame(graphics, 1, cyc % length, 0, 325, 0);
					}
				}
			} else if (isMenuOpen) {
				setClipRegion(0, 0, 640, 360);
				byte[] tutorial = Resources.getBytes(messageId);

				graphics.setColor(0);
				fillClipped(0, 0, 640, 52);
				fillClipped(0, 336, 640, 24);
				if (tutorial != null && screenId != 43) {
					drawBytesAt(wrapBytes(tutorial, 2, 630), 2, 320, 340, 17);
				}
				drawnTarget = 4096;
				drawnMax = 0;
			} else {
				// blinkMask rotates through bits 0–5, one per frame. Bit 0x40 is always added, so
				// every check below against a mask that contains 0x40 passes on every frame.
				int blinkMask = 1 << GAME_COUNT % 6;
				setClipRegion(0, 0, 640, 360);
				// Resetting these every frame makes drawGauge repaint unless gaugeTarget is 4096
				// and gaugeMax is 0.
				drawnTarget = 4096;
				drawnMax = 0;
				int visibleMask = blinkMask | 0x40;
				graphics.setColor(colorPrimary);
				fillClipped(0, 0, 640, 52);
				graphics.setColor(colorSecond);
				fillClipped(0, 360, 640, 0);
				if (GAME_MODE == 0 || GAME_MODE == 1) {
					fonts[2].mask = 0;
					fonts[2].draw(graphics, 134, 245, 10, 0);
				}
				// A touch in the top-left 64x64 box latches backPressed; nothing in this method
				// clears it.
				if (isPressedIn(0, 0, 64, 64))
					backPressed = true;

				if (!backPressed)
					sprites[50].draw(graphics, 12, 12, 13, 0);
				if (backPressed)
					sprites[50].draw(graphics, 13, 12, 13, 0);

				// paint arrows
				if (boostUpIcon0 != null && !CONTROL_UP)
					graphics.drawImage(boostUpIcon1, 140, 305, 0);
				if (boostUpIcon1 != null && CONTROL_UP)
					graphics.drawImage(boostUpIcon0, 140, 305, 0);
				if (brakeDownIcon0 != null && !CONTROL_DOWN)
					graphics.drawImage(brakeDownIcon1, 462, 305, 0);
				if (brakeDownIcon1 != null && CONTROL_DOWN)
					graphics.drawImage(brakeDownIcon0, 462, 305, 0);
				// The turn arrows are drawn on only 4 of every 16 frames, which makes them flash.
				if (GAME_COUNT % 16 < 4) {
					if (turnLeft0 != null && !CONTROL_LEFT)
						graphics.drawImage(left1, 20, 194, 0);
					if (left1 != null && CONTROL_LEFT)
						graphics.drawImage(turnLeft0, 20, 194, 0);
					if (turnRight0 != null && !CONTROL_RIGHT)
						graphics.drawImage(right1, 562, 194, 0);
					if (right1 != null && CONTROL_RIGHT)
						graphics.drawImage(turnRight0, 562, 194, 0);
				}
				// The turn images are loaded only when requested, and loading starts a 10 s timer.
				// A failed load leaves that image null.
				if (stealArrow) {
					try {
						if (turnLeft0 == null)
							turnLeft0 = Image.createImage("/turnLeft0");
						if (left1 == null)
							left1 = Image.createImage("/turnLeft1");
						if (turnRight0 == null)
							turnRight0 = Image.createImage("/turnRight0");
						if (right1 == null)
							right1 = Image.createImage("/turnRight1");
					} catch (Exception e) {}

					stealTime = System.currentTimeMillis();
					stealArrow = false;
				}
				// After 10000 ms, and only once a key has been down, the turn images are released.
				// They are reloaded the next time stealArrow is set.
				if ((steealEnd = System.currentTimeMillis()) - stealTime >= 10000L && keyDown) {
					turnLeft0 = null;
					left1 = null;
					turnRight0 = null;
					right1 = null;
					keyDown = false;
				}
				// mark the top bar parts to redraw
				if (GAME_MODE != 3 && GAME_MODE != 2) {
					GAME_FLAG |= 0x100f8;
				} else {
					GAME_FLAG |= 0x138c8;
				}
				if (GAME_MODE != 4 && GAME_MODE != 5 && GAME_MODE != 3 && GAME_MODE != 2) {
					GAME_FLAG |= 4;
				}
				if (gpsStatus > 0 && GAME_MODE != 3 && GAME_MODE != 2) {
					GAME_FLAG |= 1;
				}

				if ((GAME_FLAG & 0x10) != 0) {
					fonts[2].mask = 0;
					drawStringAt("/", 2, 128, 1, 17);
				}

				fonts[2].mask = 0;
				int labelX;
				int lapX;
				if (GAME_MODE != 2 && GAME_MODE != 3) {
					labelX = 165;
					lapX = 180;
				} else {
					labelX = 83;
					lapX = 100;
				}
				drawTextAt(27, 2, labelX, 1, 20);
				drawStringAt("/" + lapTotal, 2, lapX, 20, 20);

				if (GAME_FLAG != 0) {
					graphics.setColor(colorPrimary);
					if ((visibleMask & 0x42) != 0) {
						if ((GAME_FLAG & 2) != 0) {
							fonts[2].mask = 0;
							fonts[2].draw(graphics, 134, 245, 10, 0);
							GAME_FLAG &= ~2;
						}
						if ((GAME_FLAG & 4) != 0) {
							int barWidth;
							// The highlighted part of the bar scales with bestTimeTotal: 600 gives
							// the full 68 px and 300 gives 34 px. At 0 nothing is clipped or
							// drawn.
							if ((barWidth = bestTimeTotal * 68 / 600) > 0) {
								setClipRegion(245, 0, barWidth, 52);
								fonts[2].mask = 1;
								fonts[2].draw(graphics, 134, 245, 10, 0);
								setClipRegion(0, 0, 640, 360);
								fonts[2].mask = 0;
							}
							GAME_FLAG &= ~4;
						}
					}
					if ((GAME_FLAG & 8) != 0 && (visibleMask & 0x44) != 0) {
						// The lap shown is clamped to 1..lapTotal, so lap 0 and laps past the end
						// stay in range.
						int lap = Math.min(Math.max(player.currentLap, 1), lapTotal);
						fonts[2].mask = 0;
						int x = 180;
						if (GAME_MODE == 3 || GAME_MODE == 2) {
							x = 100;
						}
						fillClipped(x - 7, 20, 7, 9);
						drawStringAt("" + lap, 2, x, 20, 24);
						GAME_FLAG &= ~8;
					}
					if (GAME_MODE != 3 && GAME_MODE != 2 && (GAME_FLAG & 0x10) != 0 && (visibleMask & 0x48) != 0) {
						fillClipped(81, 0, 25, 25);
						int position;
						if (GAME_MODE == 1) {
							position = recordPosition;
							fonts[2].mask = 0;
						} else {
							position = attempt + 1;
							fonts[2].mask = 0;
						}
						fonts[2].draw(graphics, position + 135, 81, 0, 0);
						GAME_FLAG &= ~0x10;
					}
					if (GAME_MODE != 3 && GAME_MODE != 2 && (GAME_FLAG & 0x20) != 0 && (visibleMask & 0x48) != 0) {
						int index;
						if (GAME_MODE == 1) {
							// In mode 1, itemParams[0] is 1-based, so it is shifted to match
							// stageIndex.
							index = itemParams[0] - 1;
						} else {
							index = stageIndex;
						}
						fillClipped(133, 1, 12, 9);
						fonts[2].mask = 0;
						drawStringAt("" + (index + 1), 2, 133, 1, 20);
						GAME_FLAG &= ~0x20;
					}
					if ((GAME_FLAG & 0x40) != 0 && (visibleMask & 0x50) != 0) {
						fillClipped(586, 0, 52, 9);
						fonts[2].mask = 1;
						drawNumber(score, 112, 0, 2, 638, 0, 24);
						GAME_FLAG &= ~0x40;
						fonts[2].mask = 0;
					}
					if ((GAME_FLAG & 0x200) != 0) {
						GAME_FLAG &= ~0x200;
					}
					if ((GAME_FLAG & 0x400) != 0) {
						fillClipped(0, 40, 0, 19);
						GAME_FLAG &= ~0x400;
					}
					if ((visibleMask & 0x41) != 0) {
						if ((GAME_FLAG & 0x80) != 0) {
							GAME_FLAG &= ~0x80;
						}
						if ((GAME_FLAG & 1) != 0) {
							if (messageId != -1) {
								String message = Resources.getString(messageId);
								fonts[2].measureText(message, 0, message.length());
								int messageWidth = Sprite.textWidth;
								// The message is centred on x 320. Except in modes 4 and 5, text
								// wider than the screen is pinned to the left edge.
								int x = 320 - (messageWidth >> 1);
								if (GAME_MODE != 4 && GAME_MODE != 5 && x < 0) {
									x = 0;
								}
								if (messageId == 92) {
									// message followed by a distance in metric or imperial units
									int value = messageValue;
									if (!useMetric) {
										// An imperial value is scaled by 1000/914, so 914 becomes
										// 1000.
										value = value * 1000 / 914;
									}
									formatValue(value, useMetric ? 110 : 111, 0);
									fonts[2].measureText(new String(valueText, "UTF-8"), valueStart, valueEnd);
									// Shifting left by half the value's width keeps the message
									// and value centred as a pair.
									x -= Sprite.textWidth >> 1;
									Sprite.drawStart = valueStart;
									Sprite.drawEnd = valueEnd;
									drawBytesAt(valueText, 2, x + messageWidth, 35, 20);
									// The draw range must be reset to -1, or later text draws
									// would be cut to this range.
									Sprite.drawStart = -1;
									Sprite.drawEnd = -1;
								}
								drawTextAt(messageId, 2, x, 35, 20);
								if (messageId != 92) {
									Math.min(messageLines, 3);
								}
							}
							GAME_FLAG &= ~1;
						}
					}
					if (player.status != -1) {
						if ((GAME_FLAG & 0x800) != 0) {
							if (GAME_MODE == 3) {
								int rank;
								// rank is capped at 2 because it indexes both itemParams[0..2] and
								// text ids 70..72.
								if ((rank = attempt) > 2) {
									rank = 2;
								}
								fonts[2].setFrame(2);
								drawTextAt(rank + 70, 2, 320, 1, 17);
								drawStringAt(formatTime((long) itemParams[rank], 11), 2, 320, 20, 17);
							} else if (GAME_MODE == 2) {
								int rank;
								// Mode 2 ranks from attempt-1 and reads itemParams in reverse
								// order.
								if ((rank = attempt > 0 ? attempt - 1 : attempt) > 2) {
									rank = 2;
								}
								fonts[2].setFrame(2);
								drawTextAt(rank + 70, 2, 320, 1, 17);
								drawStringAt(formatTime((long) itemParams[2 - rank], 11), 2, 320, 20, 17);
							}
							GAME_FLAG &= ~0x800;
						}
						if ((GAME_FLAG & 0x1000) != 0) {
							fonts[2].setFrame(3);
							if (GAME_MODE == 3) {
								drawTextAt(51, 2, 320, 40, 17);
								fonts[2].setFrame(2);
								drawTextAt(73, 2, 635, 40, 24);
							} else if (GAME_MODE == 2) {
								drawTextAt(52, 2, 320, 40, 17);
							}
							fonts[2].setFrame(3);
							drawStringAt(formatTime((long) currentTime, 11), 2, 320, 59, 17);
						}
						if ((GAME_FLAG & 0x2000) != 0) {
							if (GAME_MODE == 3) {
								if (timeDelta > 0L) {
									drawStringAt("+" + timeDelta + ".0 S", 2, 635, 59, 24);
								} else {
									drawStringAt("0.0 S", 2, 635, 59, 24);
								}
							} else if (GAME_MODE == 2 && bonusText != null && bonusTextTicks > 0) {
								fonts[2].setFrame(1);
								drawStringAt(bonusText, 2, 320, 120, 17);
								bonusTextTicks--;
							}
						}
					}
					if (exitGame == false) setClipRegion(480, 294, 160, 24);
					activeEffect.draw(graphics, 7, 575, 360, 0);
					if (GAME_MODE == 4)
						activeEffect.draw(graphics, 8, 575, 360, 0);
					fonts[0].mask = 0;
					drawTextAt(useMetric ? 29 : 30, 0, 580, 346, 20);
					fonts[2].setFrame(0);
					int gas;
					// Speed has 12 fractional bits. It is scaled by 3.6 or 2.237, then shifted
					// down: 40960 gives 36 metric or 22 imperial.
					if (player.speed == 0)
						gas = 0;
					else if (useMetric)
						gas = player.speed * 36 / 10 >> 12;
					else
						gas = player.speed * 2237 / 1000 >> 12;

					drawNumber(gas, -1, 0, 2, 565, 336, 24);
					drawStringAt("" + GameObject.lapCount, 0, 600, 330, 24);

					// needle of the small dial
					int posXCircle = 598 + (Resources.sinTable[currentPosition & 0x7ff] * 11 >> 12);
					int posYCircle = 356 + (Resources.sinTable[512 - currentPosition & 0x7ff] * 11 >> 12);
					// The black lines drawn one pixel off form a shadow. The four coloured lines
					// that follow thicken the needle.
					graphics.setColor(0);
					graphics.drawLine(598, 358, posXCircle, posYCircle);
					graphics.drawLine(600, 356, posXCircle, posYCircle);
					graphics.setColor(9575936);
					graphics.drawLine(598, 356, posXCircle, posYCircle);
					graphics.drawLine(598, 357, posXCircle, posYCircle);
					graphics.drawLine(599, 356, posXCircle, posYCircle);
					graphics.drawLine(599, 357, posXCircle, posYCircle);
					lastCirclePoint = currentPosition;
					setClipRegion(0, 0, 640, 360);

					GAME_FLAG &= ~0x10000;
				}
				drawGauge();
				setClipRegion(0, 0, 640, 360);
				// When bestTimeTotal reaches its 600 maximum, the icon blinks on these screens,
				// switching mask every 8 cycles.
				if ((GAME_MODE == 0 || GAME_MODE == 1) && bestTimeTotal == 600) {
					if (screenId == 47 || screenId == 48 || screenId == 49 || screenId == 51) {
						if ((cyc >> 3 & 1) == 0)
							fonts[2].mask = 0;
						else
							fonts[2].mask = 1;
					}
					fonts[2].draw(graphics, 134, 245, 10, 0);
				}
				fonts[2].mask = 0;
				// The flash image stays up while animTick is positive, counting down by deltaTime.
				if (animTick > 0) {
					animTick -= deltaTime;
					graphics.drawImage(flashImage, 205, 151, 0);
				}
			}

			// results table
			if (player.status == -1) {
				fonts[2].setFrame(0);
				drawTextAt(53, 2, 320, 65, 17);
				int y = 95;
				String str = "";
				if (GAME_MODE == 4) {
					fonts[2].setFrame(1);
					return;
				}
				// Painting runs every frame, so this flag makes the 20000 subtraction happen only
				// once.
				if (!resultsAdjusted) {
					resultsAdjusted = true;
					for (int i = 0; i < 3; i++) {
						if (GAME_MODE == 2) {
							itemParams[2 - i] = itemParams[2 - i] - 20000;
						}
					}
				}
				for (int i = 0; i < 3; i++) {
					fonts[2].setFrame(1);
					drawTextAt(i + 70, 2, 310, y, 24);
					if (GAME_MODE == 1) {
						str = itemParams[2 - i] + " ";
					} else if (GAME_MODE == 2) {
						str = formatTime((long) itemParams[2 - i], 11);
					} else if (GAME_MODE == 3) {
						str = formatTime((long) itemParams[i], 11);
					}
					drawStringAt(str, 2, 330, y, 20);
					y += 18;
				}
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	/**
	 * The gauge is repainted only when the target or maximum has changed since the last draw.
	 */
	private static void drawGauge() {
		if (drawnTarget == gaugeTarget && drawnMax == gaugeMax)
			return;

		// The clip starts at the lower of the old and new maximum, so the stale region is covered
		// too.
		setClipRegion((Math.min(drawnMax, gaugeMax) * 91 >> 12) + 21, 345, 103, 12);
		activeEffect.draw(graphics, 6, 21, 359, 0);
		// Values 0..4096 map onto 91 px starting at x 30. 4096 reaches 121, the bar's right end,
		// and 2048 maps to 75.
		int valueX = (gaugeValue * 91 >> 12) + 21 + 9;
		int maxX = (gaugeMax * 91 >> 12) + 21 + 9;
		int targetX = (gaugeTarget * 91 >> 12) + 21 + 9;
		for (int y = 0; y < 9; y++) {
			graphics.setColor(Palette.colors[0][y]);
			// Each row starts one pixel further left to give a slanted edge. The layers are
			// colors[0] from value to end, colors[1] between target and value, and colors[2]
			// between max and value.
			graphics.drawLine(valueX - y, y + 346, 121 - y, y + 346);
			if (gaugeValue != gaugeTarget) {
				graphics.setColor(Palette.colors[1][y]);
				graphics.drawLine(targetX - y, y + 346, valueX - y, y + 346);
			}
			if (gaugeValue != gaugeMax) {
				graphics.setColor(Palette.colors[2][y]);
				graphics.drawLine(maxX - y, y + 346, valueX - y, y + 346);
			}
		}
		drawnTarget = gaugeTarget;
		drawnMax = gaugeMax;
	}

	/**
	 * Draws a centred black box and the soft-key labels, and returns the box's top y. With 2
	 * lines, h is 84 and y is 138.
	 */
	private static int drawDialogBox(int lines, int type, int label, int menuLabel) {
		int h = 26 * (lines + 1) + 6;
		int y = (360 - h) / 2;
		graphics.setColor(0);
		fillClipped(0, y, 640, h + 10);
		// During game over the bottom strip is 35 px tall to cover the bottom bar; otherwise it is
		// 25 px.
		if (isGameOver)
			fillClipped(0, 325, 640, 35);
		else
			fillClipped(0, 335, 640, 25);

		String str = null;
		String strMenu = null;
		// A negative id, or a failed lookup, leaves that soft-key label null.
		try {
			if (menuLabel >= 0) {
				strMenu = Resources.getString(menuLabel);
			}
			if (label >= 0) {
				str = Resources.getString(label);
			}
		} catch (Exception e) {
		}
		drawSoftkeys(str, strMenu, 0);
		return y;
	}
}
