import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	private static int menuItems[];
	
	static Graphics graphics;
	static byte keyState[];
	private static int screenId;
	private static int previousScreenId;
	private static int nextScreenId;
	static boolean firstUpdateInScene;
	private static boolean skipSplash;
	private static boolean redrawMenu;
	private static boolean resetMenuSelection;
	private static int deltaTime;
	private static int selections[];
	private static boolean softkeysVisible;
	private static boolean changedSelection[];
	static byte settings[];
	static int gameMode;
	private static boolean isResultPositive;
	static boolean keepMusic;
	static int stats[];
	private static boolean gameReady;
	private static boolean hasBonus;
	private static int bonusLevel;
	static int progressStep;
	static int coins;
	static int boostAmount;
	private static long frameCount;
	static int eventFlags;
	private static int gaugeLevel;
	private static int gaugeTarget;
	private static int gaugeDisplay;
	private static int engineRevs;
	private static int launchRevs;
	static boolean paused;
	static Sprite sprites[];
	static int messageTimer;
	private static Sprite fonts[];
	private static byte extraPageText[];
	static int screenLeft;
	private static int cameraRadius;
	static int screenTop;
	static short shortTables[][];
	static int valueTable[];
	static Racer player;
	static Racer rival;
	private static int introTimer;
	private static int introStep;
	private static int gaugeFillTime;
	private static int countdownDelay;
	static boolean raceRunning;
	private static int failTimer;
	private static boolean reloadLevel;
	private static boolean reloadAssets;
	private static int buttonFrame;
	private static boolean leftPagePressed;
	private static boolean rightPagePressed;
	private static boolean leftArrowPressed;
	private static boolean rightArrowPressed;
	private static boolean centerPanelPressed;
	private static boolean highlightSelection;
	private static int buttonsTop;
	
	private static void updateMenuScreens()
	{
		int posX = 0;
		int posY = 0;
		int width = 0;
		int height = 0;
		int index = 0;
		switch(screenId)
		{
		case 42:
		{
			if(skipSplash)
			{
				setScene(43);
				clearKeys();
				return;
			}
			// within the first moments after a race the result jingle is used instead of the menu music
			if(frameCount > 0L && frameCount < 20480L)
			{
				Resources.loadSound(isResultPositive ? 5 : 6, 0);
			} else
			if(!keepMusic)
			{
				Resources.loadSound(2 + settings[5], 0);
			}
			boolean musicStarted = true;
			if(!Resources.isPlaying(0))
			{
				if(frameCount > 0L && frameCount < 20480L)
				{
					musicStarted = Resources.playSound(isResultPositive ? 5 : 6, 0, 1);
				} else
				if(!keepMusic)
				{
					musicStarted = Resources.playSound(2 + settings[5], 0, 0);
				}
			}
			// The scene only changes once music is running or was not needed. If playSound fails,
			// the same screen tries again on the next tick.
			if(musicStarted)
			{
				setScene(nextScreenId);
				clearKeys();
				return;
			}
			break;
		}

		case 43:
		{
			int column = 0;
			if(firstUpdateInScene)
			{
				if(skipSplash || redrawMenu || resetMenuSelection)
				{
					int selectionsRef[] = selections;
					selections[1] = 0;
					selectionsRef[0] = 0;
				}
				changedSelection[0] = true;
			}
			if(skipSplash || redrawMenu)
			{
				renderBackground();
				renderForeground();
			}
			setClipRegion(0, 0, 640, 360);
			fonts[0].setPalette(1);
			int y = drawDialogBox(7, 0, 2, 1);
			y += 16;
			fonts[2].setPalette(0);
			drawTextAt(3, 2, 320, y - 6, 3);
			firstUpdateInScene = false;
			changedSelection[0] = true;
			graphics.setColor(2446686);
			graphics.fillRect(0, 100, 640, 175);
			if(changedSelection[1])
			{
				graphics.fillRect(320, 112 + selections[0] * 26, 320, 26);
			}
			if(isPressedIn(150, 133, 340, 94))
			{
				centerPanelPressed = true;
			}
			boolean panelPressed = centerPanelPressed;
			int panelHeight = 64;
			int labelY = 180;
			drawPanel(165, 148, 310, 64, panelPressed);
			int selected = selections[0];
			int textY = 180;
			if(selections[0] == selected)
			{
				if(centerPanelPressed)
				{
					fonts[2].setPalette(1);
				} else
				{
					fonts[2].setPalette(0);
				}
			} else
			{
				fonts[2].setPalette(0);
			}
			// some entries show their current value after the label
			int suffixText = -1;
			if(selected == 2)
			{
				suffixText = hasBonus ? 13 + bonusLevel : 13;
			} else
			if(selected == 3)
			{
				suffixText = gameReady ? 29 : 30;
			}
			if(suffixText == -1)
			{
				drawTextAt(menuItems[selected], 2, 320, 180, 3);
			} else
			{
				drawStringAt((new StringBuffer()).append(Resources.getString(menuItems[selected])).append(Resources.getString(suffixText)).toString(), 2, 320, 180, 3);
			}
			changedSelection[0] = true;
			if(selections[0] == 2)
			{
				changedSelection[0] = drawOptionToggle(0);
				changedSelection[0] = true;
			} else
			if(selections[0] == 3)
			{
				changedSelection[0] = drawOptionToggle(1);
				changedSelection[0] = true;
			}
			softkeysVisible = selections[0] != 0;
			selections[1] = selections[0];
			if(isPressedIn(3, 133, 94, 94))
			{
				leftArrowPressed = true;
			}
			if(isPressedIn(543, 133, 94, 94))
			{
				rightArrowPressed = true;
			}
			if(leftArrowPressed)
			{
				drawSideArrow(false, 55, 174, true);
			} else
			{
				drawArrow(false, 55, 174, true);
			}
			if(rightArrowPressed)
			{
				drawSideArrow(true, 585, 174, true);
			} else
			{
				drawArrow(true, 585, 174, true);
			}
			// touch areas are turned into key events
			if(isReleasedIn(3, 133, 94, 94))
			{
				// The press and release are sent as the same key codes the navigation check reads,
				// so touch and keys go through one path.
				GloftASP4.gameScreen.keyPressed(1);
				GloftASP4.gameScreen.keyReleased(1);
				leftArrowPressed = false;
			}
			if(isReleasedIn(543, 133, 94, 94))
			{
				GloftASP4.gameScreen.keyPressed(2);
				GloftASP4.gameScreen.keyReleased(2);
				rightArrowPressed = false;
			}
			if(isReleasedIn(150, 133, 340, 94))
			{
				GloftASP4.gameScreen.keyPressed(5);
				GloftASP4.gameScreen.keyReleased(5);
				centerPanelPressed = false;
				firstUpdateInScene = false;
			}
			// Entries 2 and 3 have no action here and only change their toggle. Entries 1, 5 and 6
			// share confirm screen 44, which reads selections[0] to know what to do.
			if(checkNavKeys(0, menuItems.length, 11, 12, true))
			{
				switch(selections[0])
				{
				case 0:
					softkeysVisible = true;
					setScene(42);
					break;

				case 1:
					setScene(44);
					break;

				case 4:
					setScene(46);
					break;

				case 5:
					setScene(44);
					break;

				case 6:
					setScene(44);
					break;

				default:
					break;
				}
			}
			if(keyState[19] < 0)
			{
				setScene(42);
			}
			return;
		}

		case 44:
		{
			if(firstUpdateInScene)
			{
				renderBackground();
				renderForeground();
				selections[1] = 0;
				changedSelection[1] = true;
				firstUpdateInScene = false;
			}
			setClipRegion(0, 0, 640, 360);
			int y = drawDialogBox(7, 0, 2, -1);
			graphics.setColor(2446686);
			graphics.fillRect(0, 95, 640, 185);
			y += 16;
			if(selections[0] == 5 || selections[0] == 6 || selections[0] == 1)
			{
				fonts[2].setPalette(0);
				drawTextAt(menuItems[selections[0]], 2, 320, y - 9, 3);
			}
			y += 19;
			fonts[2].setPalette(0);
			drawTextAt(21, 2, 320, y, 3);
			y += 49;
			buttonsTop = y - 6;
			for(int i = 0; i < 2; i++)
			{
				if(i == selections[1])
				{
					sprites[50].paintFrame(graphics, 0, 195, y - 3 + i * 84, 0);
					if(highlightSelection)
					{
						fonts[2].setPalette(1);
					} else
					{
						fonts[2].setPalette(0);
					}
				} else
				{
					fonts[2].setPalette(0);
				}
				sprites[50].paintFrame(graphics, buttonFrame, 320, y + i * 84, 3);
				drawTextAt(i == 0 ? 22 : 23, 2, 320, y + i * 84, 3);
			}

			changedSelection[1] = false;
			if(keyState[19] < 0)
			{
				setScene(43);
				return;
			}
			if(selections[0] == 1 && selections[1] != 0)
			{
				softkeysVisible = false;
			} else
			{
				softkeysVisible = true;
			}
			if(checkNavKeys(1, 2, 11, 12, true))
			{
				softkeysVisible = true;
				// Button 0 is the cancel button. Every other choice clears the reload flags and
				// result state before leaving.
				if(selections[1] == 0)
				{
					setScene(43);
					return;
				}
				isResultPositive = false;
				keepMusic = false;
				reloadLevel = true;
				reloadAssets = true;
				if(selections[0] == 5)
				{
					setScene(41);
					return;
				}
				if(selections[0] == 6)
				{
					setScene(0);
					return;
				}
				if(selections[0] == 1)
				{
					resetLevel();
					setScene(50);
					return;
				}
			}
			break;
		}

		case 45:
		{
			if(firstUpdateInScene)
			{
				Resources.stop(0);
				renderBackground();
				renderForeground();
				// The second button starts selected, so confirming at once restarts the level,
				// while button 0 returns to scene 41.
				selections[1] = 1;
				changedSelection[1] = true;
				firstUpdateInScene = false;
			}
			setClipRegion(0, 0, 640, 360);
			int y = drawDialogBox(6, 0, -1, -1);
			y += 16;
			graphics.setColor(14607345);
			graphics.fillRect(0, 106, 640, 158);
			fonts[2].setPalette(0);
			drawLocalized(wrapTextBytes(Resources.getText(28), 2, 640), 2, 320, y - 9, 3);
			y += 39;
			buttonsTop = y - 3;
			for(int i = 0; i < 2; i++)
			{
				if(i == selections[1])
				{
					sprites[50].paintFrame(graphics, 0, 195, y - 3 + i * 84, 0);
					fonts[2].setPalette(1);
				} else
				{
					fonts[2].setPalette(0);
				}
				sprites[50].paintFrame(graphics, buttonFrame, 320, y + i * 79, 3);
				drawTextAt(i == 0 ? 22 : 23, 2, 320, y + i * 79, 3);
			}

			changedSelection[1] = false;
			softkeysVisible = selections[1] == 0;
			if(checkNavKeys(1, 2, 11, 12, true))
			{
				softkeysVisible = true;
				if(selections[1] == 0)
				{
					setScene(41);
					return;
				}
				resetLevel();
				setScene(50);
				return;
			}
			break;
		}

		case 46:
		{
			if(firstUpdateInScene)
			{
				if(redrawMenu)
				{
					selections[1] = 0;
				}
				renderBackground();
				renderForeground();
				changedSelection[1] = true;
				firstUpdateInScene = false;
			}
			// two pages of text, the page index is kept in selections[1]
			byte text[];
			if(selections[1] == 0)
			{
				text = Resources.getText(24);
			} else
			{
				text = extraPageText;
			}
			byte wrapped[] = wrapTextBytes(text, 0, 360);
			// Lines are counted by newline bytes, plus one for the last line.
			int lineCount = 1;
			for(int i = 0; i < wrapped.length; i++)
			{
				if(wrapped[i] == 10)
				{
					lineCount++;
				}
			}

			renderBackground();
			// The foreground is redrawn as on a first tick each frame, because the whole page is
			// repainted every update. The flag must be false again before the rest of the page is
			// drawn.
			firstUpdateInScene = true;
			renderForeground();
			firstUpdateInScene = false;
			setClipRegion(0, 0, 640, 360);
			int y = drawDialogBox(7, 0, 2, -1);
			y += 16;
			fonts[2].setPalette(0);
			drawTextAt(menuItems[selections[0]], 2, 320, y, 3);
			// Text is centred by half its height, at 26 pixels per line: 4 lines start at y + 52 +
			// 26.
			int textY = y + (lineCount * 26 / 2 + 26);
			fonts[0].setPalette(1);
			drawWrappedText(wrapped, 0, 320, textY, 3);
			changedSelection[1] = false;
			sprites[50].cacheModule(9);
			sprites[50].cacheFrame(9);
			graphics.setColor(0);
			if(isPressedIn(5, 124, 94, 105))
			{
				leftPagePressed = true;
			} else
			if(isPressedIn(535, 124, 94, 105))
			{
				rightPagePressed = true;
			}
			GloftASP4.gameScreen.drawArrowSlots(55, 585, 174);
			// The page index stays in the range 0 to 1. The left arrow is shown only on page 1 and
			// the right arrow only on page 0.
			if(selections[1] >= 1)
			{
				if(leftPagePressed)
				{
					drawSideArrow(false, 55, 174, true);
				} else
				{
					drawArrow(false, 55, 174, true);
				}
			}
			if(selections[1] < 1)
			{
				if(rightPagePressed)
				{
					drawSideArrow(true, 585, 174, true);
				} else
				{
					drawArrow(true, 585, 174, true);
				}
			}
			if((keyState[13] < 0 || keyState[5] < 0) && selections[1] >= 1)
			{
				selections[1]--;
				changedSelection[1] = true;
			}
			if((keyState[14] < 0 || keyState[7] < 0) && selections[1] < 1)
			{
				selections[1]++;
				changedSelection[1] = true;
			}
			if(keyState[19] < 0)
			{
				setScene(previousScreenId);
				return;
			}
			break;
		}

		case 48:
			updateGame();
			renderBackground();
			renderForeground();
			if((failTimer -= deltaTime) <= 0)
			{
				keyState[15] = 0;
				progressStep = 0;
				Racer.resetRace();
				Racer.resetEffects();
				rival.active = false;
				raceRunning = false;
				messageTimer = 819;
				setSpriteAlpha(51, 47);
				int penalty;
				if(settings[4] == 1)
				{
					penalty = 1;
				} else
				{
					// Integer halving, so 7 coins lose 3. Stats 14 drops by the same amount and
					// stats 15 counts the failures.
					penalty = coins / 2;
				}
				coins -= penalty;
				stats[14] -= penalty;
				stats[15]++;
				return;
			}
			break;

		case 50:
		{
			if(introStep >= 3)
			{
				// Steps 0 to 2 advance once per tick without using the timer. The timer only runs
				// from the camera swing onwards.
				introTimer += deltaTime;
			}
			Racer.tickAll(deltaTime);
			int overlayFrame = -1;
			// Both values are forced on every tick of the intro. countdownDelay only becomes 3000
			// on the tick that leaves for scene 47.
			countdownDelay = 0;
			player.speed = 200;
			// start sequence: camera swing, gauge fill, then the countdown frames 9, 8 and 7
			introDone:
			{
				finalCount:
				{
					// Cases 5 and 6 leave only this switch and so fall into the frame 8 step
					// below, while case 7 jumps straight to the frame 7 step. Each countdown step
					// waits until introTimer passes 2457, and the next step's code runs on that
					// same tick with the timer back at 0.
					switch(introStep)
					{
					case 0:
						countdownDelay = 0;
						introStep++;
						engineRevs = 1024;
						break introDone;

					case 1:
					{
						if(Resources.isPlaying(0))
						{
							Resources.stop(0);
						}
						Resources.playSound(2 + settings[5], 0, 0);
						introStep++;
						break introDone;
					}

					case 2:
						introStep++;
						introTimer = 0;
						break introDone;

					case 3:
					{
						cameraRadius = 400;
						int progress;
						// Progress runs from 0 to 4096 over 6144 timer units, and the camera eases
						// in quadratically from 1200 to 400. At introTimer 3072, progress is 2048
						// and the remainder is 2048, so eased is 1024 and the radius is 400 + 200
						// = 600. cameraRadius is set to 400 first on every tick, so the value does
						// not build up across ticks.
						if((progress = (introTimer << 12) / 6144) > 4096)
						{
							progress = 4096;
						}
						int remaining;
						int eased = (remaining = 4096 - progress) * remaining >> 12;
						if((cameraRadius += eased * 800 >> 12) < 400)
						{
							cameraRadius = 400;
						}
						if(player.animState != -1)
						{
							player.animState = 0;
						}
						if(introTimer > 6144)
						{
							if(settings[4] == 0)
							{
								gaugeTarget = 4096;
								boostAmount = 4096;
							}
							introTimer = 0;
							introStep++;
						}
						break introDone;
					}

					case 4:
						cameraRadius = 400;
						// Gauge time runs at half the frame rate until 3276. While the gauge is
						// still below its target, introTimer is reset, so the 2457 wait starts
						// once filling is done.
						if(gaugeFillTime < 3276)
						{
							if(gaugeLevel < gaugeTarget)
							{
								introTimer = 0;
								if((gaugeLevel += deltaTime >> 1) > gaugeTarget)
								{
									gaugeLevel = gaugeTarget;
								}
								gaugeDisplay = gaugeLevel;
							}
							gaugeFillTime += deltaTime >> 1;
							break introDone;
						}
						if(introTimer > 2457)
						{
							introTimer = 0;
							// Modes 2 and 3 skip the 9-8-7 countdown and go straight to the start
							// step.
							if(gameMode != 2 && gameMode != 3)
							{
								introStep++;
							} else
							{
								introStep = 8;
							}
						}
						break introDone;

					case 5:
						cameraRadius = 400;
						overlayFrame = 9;
						if(introTimer > 2457)
						{
							introTimer = 0;
							introStep++;
							break;
						}
						break introDone;

					case 6:
						break;

					case 7:
						break finalCount;

					case 8:
					{
						overlayFrame = -1;
						if(gameMode == 1 || gameMode == 5 || gameMode == 0)
						{
							player.inputState = 0;
						}
						countdownDelay = 3000;
						// revs held in the right band at the start give a boost
						int revsOffset;
						// The boost window is an offset of 2048 to 4096, which means launchRevs of
						// 1280 to 1536. For example, 1408 gives ((1408 - 1024) << 12) / 512 =
						// 3072, which is inside the window.
						if((revsOffset = (launchRevs - 1024 << 12) / 512) >= 2048 && revsOffset <= 4096)
						{
							boostAmount = 4096;
							eventFlags |= 0x80000;
						}
						setScene(47);
						eventFlags |= 0x40000;
						break introDone;
					}

					default:
						break introDone;
					}
					// This is the frame 8 step, reached from the last tick of case 5 and from case
					// 6.
					cameraRadius = 400;
					overlayFrame = 8;
					if(introTimer <= 2457)
					{
						break introDone;
					}
					introTimer = 0;
					introStep++;
				}
				// This is the frame 7 step, reached through case 7 or when the frame 8 wait ends.
				if(player.animState != -1)
				{
					player.animState = 1;
				}
				overlayFrame = 7;
				if(introTimer > 2457)
				{
					introTimer = 0;
					introStep++;
					overlayFrame = -1;
				}
			}
			if(gameMode == 2 || gameMode == 3)
			{
				updateAi(deltaTime);
			}
			renderBackground();
			renderForeground();
			drawRaceOverlay();
			if(overlayFrame != -1)
			{
				// countdown frame fades out and grows in
				int alpha;
				if(introTimer > 1638)
				{
					int remaining;
					// The frame stays opaque until 1638 and then fades over the last 819 units. At
					// 2048 this gives (409 << 8) / 819 = 127. The clamp keeps alpha at 1 or more,
					// because at 2457 the formula gives 0.
					alpha = ((remaining = 2457 - introTimer) << 8) / 819;
				} else
				{
					alpha = 255;
				}
				setOverlayAlpha(overlayFrame, Math.min(Math.max(alpha, 1), 255));
				int scale;
				if(introTimer < 1638)
				{
					// The scale grows from 341 at timer 0 to 341 + 3755 = 4096 at timer 1638, then
					// holds at 4096.
					scale = 341 + introTimer * 3755 / 1638;
				} else
				{
					scale = 4096;
				}
				drawScaledFrame(overlayFrame, scale, 320, 180, 0);
			}
			if(keyState[15] <= 0 && keyState[11] <= 0 && keyState[6] <= 0 && keyState[3] <= 0)
			{
				// revs settle back towards idle when no key is held
				engineRevs += Math.min(Math.max(deltaTime * 3, 0), 4096) * (1024 - engineRevs) >> 12;
				return;
			}
			if(keyState[15] == 1 || keyState[11] == 1 || keyState[6] == 1 || keyState[3] == 1)
			{
				// Only key state 1 starts the rev sound; other held states just drive the player
				// update.
				Racer.playSound(18, 4096, false, 10);
			}
			player.update(deltaTime);
			// This is the same easing as the idle case, but towards 1792 while any throttle key is
			// held.
			engineRevs += Math.min(Math.max(deltaTime * 3, 0), 4096) * (1792 - engineRevs) >> 12;
			return;
		}

		default:
			updateOtherScreens();
			break;
		}
	}
}
