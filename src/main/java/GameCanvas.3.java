import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.sensor.DataListener;

public final class GameCanvas extends Canvas implements Runnable, DataListener
{
	private static byte[] byteBuffer;
	private static short[] shortTable;
	private static int[] mapPoints = {136, 138, 148, 133, 89, 172, 87, 161, 80, 200, 76, 125, 72, 138, 58, 134, 52, 129};
	public static GloftHAWX midlet;
	public static int gameState;
	public static Graphics screenGraphics;
	private static Graphics backBuffer;
	private static Sprite mainSprite;
	private static boolean isFullyLoaded = false;
	private static boolean running;
	private static long lastTickTime;
	public static long frameCounter;
	private static boolean isActive = true;
	public static int bonusIndex;
	private static int actionCounter;
	public static int bonusCount2;
	private static int cursorX;
	private static int cursorY;
	public static int extraCount;
	public static int[] activeIndexList;
	public static Actor[] actors;
	private static int firstActiveSlot;
	private static int bombCount;
	public static int enemyCount;
	public static int drawCount;
	public static int gameMode;
	public static int[][] tileMap;
	public static int[] bucketCounts;
	public static int hitCount;
	public static int firstActor;
	public static int ammo;
	public static int enemySlot;
	public static int stageCounter;
	public static int spareCount;
	public static int spareIndex;
	public static int spareValue;
	public static Actor player;
	public static byte[][][] resourceData = new byte[111][][];
	public static int lastKey = -1;
	public static int heldKey = -1;
	public static int pointerX;
	public static int pointerY;
	public static int dragX;
	public static int dragY;
	public static boolean soundOn = true;
	public static int difficulty;
	public static Random random = new Random();
	public static Sprite[] layers = new Sprite[63];
	private static boolean isPaused;
	public static int levelIndex;
	public static boolean fadeEnabled = true;
	static int cameraX;
	static int cameraY;
	private static int loadStep = 0;
	private static boolean assetsLoaded = false;
	private static int lastState = -2;
	private static int keyAction = 0;
	private static Sprite currentMenu = null;
	private static String playerName = null;
	private static String cheatCode = null;
	private static boolean hasSave = false;
	private static int bossScrollDown;
	static int comboCount;
	private static boolean isSaving;
	static boolean checkpointReached;
	private static long storedTime;
	private static Player musicPlayer;
	private static int currentTrack = -1;
	static Actor[] menuItems = new Actor[5];
	static int charIndex;
	private static byte[] keyCodes = {5, 6, 58, 7, 41};
	private static int bulletCount;
	private static int messageTimer;
	private static Actor cursorEntity;
	private static int explosionTimer;
	private static boolean confirmed;
	static boolean abortRequested;
	static boolean isRecording;
	static boolean showResumeHint;
	private static Sprite backdropSprite;
	private static int layoutY;
	private static int layoutWidth;
	private static int layoutHeight;
	private static int layoutPadding;
	private static byte[] stageBytes;
	private static int entityCount;
	public static byte[] entityFlags;
	private static byte[] activeFlags;
	public static Actor activeSprite;
	static Actor cameraEntity;
	public static int mineralTotal;
	public static int creditsTotal;
	public static int ammoCount;
	public static int gemCount;
	public static int bestTime;
	private static int bonusC;
	public static int flashTimer;
	public static boolean finishedFlag;
	private static int cursorBlink2;
	private static boolean isInputLocked;
	private static byte[] fontBytes;
	private static boolean isTransitioning;
	private static int cooldown;
	private static int confirmIndex;
	private static boolean bonusPending;
	private static int cursorY3;
	private static int animTick;
	private static boolean confirmPressed;
	private static boolean bossMode2;
	private static String creditsText;
	public static int fontHeight;
	public static int maxFuel;
	public static int maxHealth;
	public static boolean isTimeAttack;
	private static char[] charBufferA;
	static boolean isFirstRun;
	private static int[] buttonSlots;
	private static int[] buttonBits;
	static byte[] saveData;
	private static byte[] buttonFlags;
	private static byte[] highScoreTable;
	public static int lastEvent;
	private static DeviceProfile audioPlayer;
	public static boolean playing;
	public static DataInputStream dataInput;
	public static int currentSlot;
	private static boolean fadeHalfway;

	private void updateAndRender()
	{
		try
		{
			int siText = -1;
			// currentTrack remembers the state seen last frame, so resetBob runs once on the first
			// frame of each new state.
			if(currentTrack != gameState)
			{
				currentTrack = gameState;
				resetBob();
			}
			if(gameState == 0)
			{
				gameState = 17;
			}
			else if(gameState == 1)
			{
				if(hasSave == false)
				{
					// hasSave guards this so KeyInput is initialised only once.
					KeyInput.init(midlet, this, 240, 320);
					hasSave = true;
				}
				// The splash is timed in frames: 48 for the logo, 35 for the name text, 35 for the
				// second module, and 48 for the third. Frame 166 frees the menu resources and
				// moves to loading.
				if(bossScrollDown < 48)
				{
					drawFramedRect(16777215, -1, 0, 0, getWidth(), getHeight());
					currentMenu.paintModules(screenGraphics, 0, getWidth() >> 1, getHeight() >> 1, 0);
					assetsLoaded = true;
				}
				else if(bossScrollDown < 83)
				{
					drawFramedRect(0, -1, 0, 0, 240, 320);
					drawText(playerName, 10, 65, 220, 1, false, 1);
				}
				else if(bossScrollDown < 118)
				{
					drawFramedRect(0, -1, 0, 0, 240, 320);
					currentMenu.paintModules(screenGraphics, 1, 120, 160, 0);
					drawText(cheatCode, 0, 200, 240, 1, false, 1);
				}
				else if(bossScrollDown < 166)
				{
					drawFramedRect(0, -1, 0, 0, 240, 320);
					currentMenu.paintModules(screenGraphics, 2, 120, 160, 0);
				}
				else
				{
					drawFramedRect(0, -1, 0, 0, 240, 320);
					currentMenu = null;
					playerName = cheatCode = null;
					gameState = 2;
					lastState = 1;
					drawProgressBar(1, 4);
					System.gc();
					pauseFor(1);
				}
				bossScrollDown++;
			}
			else if(gameState == 2)
			{
				drawFramedRect(0, -1, 0, 0, 240, 320);
				if(lastState > 0)
				{
					drawProgressBar(lastState, 4);
				}
				// When lastState reaches 0, steps 1 to 5 have run in order. The skipInt/read pairs
				// must match the order in which the data appears in the file.
				if(lastState == 0)
				{
					drawText(new StringBuffer().append(getString(1007)).append(getString(1008)).toString(), 0, 156, 240, 1, false, 1);
					drawSoftKeys(true, 290, 289);
					if(isKeyPressed(2097152))
					{
						// A stored 0 means no choice was made, so the default is used and saved.
						// The other key stores 0, so the default is applied again on the next
						// start.
						if(saveData[181] == 0)
						{
							difficulty = DeviceProfile.defaultDifficulty;
							saveData[181] = (byte)DeviceProfile.defaultDifficulty;
						}
						else
						{
							difficulty = saveData[181] & 255;
						}
						setUnitField(13, 6, 0);
						gameState = 20;
						resetFrame();
						changeScene(3, 0);
					}
					if(isKeyPressed(1048576))
					{
						difficulty = 0;
						saveData[181] = 0;
						setUnitField(13, 6, 1);
						gameState = 20;
						resetFrame();
						changeScene(3, 0);
					}
				}
				else if(lastState == 1)
				{
					loadCoreResources();
					startPlayer(true, false);
				}
				else if(lastState == 2)
				{
					try
					{
						openFile("/cm2");
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				else if(lastState == 3)
				{
					skipInt(dataInput);
					readRecords(dataInput);
				}
				else if(lastState == 4)
				{
					skipInt(dataInput);
					readLzTables(dataInput);
				}
				else if(lastState == 5)
				{
					skipInt(dataInput);
					readBlobs(dataInput);
					// Setting 0 here stops the increment below, so the next frame shows the prompt
					// instead of another step.
					lastState = 0;
				}
				if(lastState > 0)
				{
					lastState++;
					System.gc();
					pauseFor(1);
				}
			}
			else if(gameState == 3)
			{
				renderMenu();
				updateMenu();
			}
			else if(gameState == 4)
			{
				drawHud(0);
				drawStage(loadStep);
				if(lastState >= 100)
				{
					// The prompt blinks, visible 5 frames out of every 10.
					if((animTick++) % 10 < 5)
					{
						drawText(getString(1043), 0, 299, 240, 1, false, 3);
					}
				}
				else
				{
					// lastState is a percentage here. For example, 50 with a frame width of 200
					// fills 100 pixels.
					layers[3].paintFrame(screenGraphics, 4, lastState * layers[3].getFrameWidth(4) / 100, 120, 303, 0, 0, 0);
				}
				drawLoadingOverlay();
				drawSoftKeys(true, 255, 255);
			}
			else
			{
				if(gameState == 5)
				{
					if(!fadeHalfway)
					{
						// Entries below enemyCount in activeIndexList are left as they are. This
						// frame's actors are appended after them.
						int newCount = enemyCount;

						// cameraX counts down a timer. While it runs, normal input is replaced by
						// command 17.
						if(cameraX > 0)
						{
							cameraX--;
							audioPlayer.reset();
							sendCommand(17);
						}
						else
						{
							if(lastEvent == 17)
							{
								DeviceProfile.applyMode(17);
							}
							if(!DeviceProfile.isKeyHeld(0) && !player.dead2 && playing && !checkpointReached)
							{
								sendCommand(0);
							}
							else if(audioPlayer.isPlaying() == false)
							{
								detectDevice();
							}
						}

						// Reset bucket counts, then add the player to its bucket
						bucketCounts = new int[tileMap.length];
						tileMap[player.animIndex3][bucketCounts[player.animIndex3]++] = hitCount;

						// Spawn entities that came into view
						for(int i = 0; i < entityCount; i++)
						{
							if((entityFlags[i] & 2) != 0 || (entityFlags[i] & 0x20) != 0 || (entityFlags[i] & 1) != 0 || (entityFlags[i] & 0x80) != 0)
							{
								continue;
							}
							if(!isInView(i))
							{
								continue;
							}

							spawnLinked(i, 0);
						}

						for(int i = firstActiveSlot; i < bombCount; i++)
						{
							if((activeFlags[i] & 0x80) == 0)
							{
								continue;
							}

							if(actors[i].dead2)
							{
								// Unlink the dead actor from its chain
								if(actors[i].bonusFlag)
								{
									if(actors[i].parent != null)
									{
										actors[i].parent.lastTargetId = actors[i].lastTargetId;
									}
									if(actors[i].lastTargetId != -1)
									{
										actors[actors[i].lastTargetId].parent = actors[i].parent;
									}
									if(actors[i].health > 0)
									{
										// 247 clears only bit 0x08 of the entity's flags. It is
										// done only while the dead actor still had health left.
										entityFlags[actors[i].slot] &= 247;
									}
								}
								activeFlags[i] = 0;
								if(actors[i].slot != -1)
								{
									// Setting bit 2 makes the spawn loop above skip this entity
									// from now on. A dead actor is not respawned from its slot.
									entityFlags[actors[i].slot] |= 2;
								}
							}
							else if(actors[i].active)
							{
								activeIndexList[newCount++] = i;

								int tileIndex;
								if((tileIndex = actors[i].animIndex3) >= 0)
								{
									tileMap[tileIndex][bucketCounts[tileIndex]++] = i;
								}
							}
							else if(!actors[i].blocking)
							{
								if(updateVisibility(actors[i]))
								{
									// Type-2 actors are listed for update but are neither
									// position-synced nor put in a tile bucket.
									if(actors[i].frameIndex2 == 2)
									{
										activeIndexList[newCount++] = i;
									}
									else
									{
										actors[i].syncPosition(false);
										int tileIdx;
										if((tileIdx = actors[i].animIndex3) >= 0)
										{
											tileMap[tileIdx][bucketCounts[tileIdx]++] = i;
										}
										activeIndexList[newCount++] = i;
									}
									continue;
								}
								else if(actors[i].active2 == false)
								{
									continue;
								}

								// Mark actors that left the view as dead
								actors[i].dead2 = true;
							}
							else if(updateVisibility(actors[i]) == false && actors[i].active2)
							{
								// Mark actors that left the view as dead
								actors[i].dead2 = true;
							}
							else
							{
								activeIndexList[newCount++] = i;
								int tileIdx;
								if((tileIdx = actors[i].animIndex3) >= 0)
								{
									tileMap[tileIdx][bucketCounts[tileIdx]++] = i;
								}
							}
						}

						if(isPaused)
						{
							isPaused = false;
						}

						drawCount = newCount;

						// Move dead actors in front of firstActor
						for(int slotIndex = firstActor; slotIndex < actors.length; slotIndex++)
						{
							if(!actors[slotIndex].dead2)
							{
								// This exact animState also needs active2 before it can be
								// dropped. Other states are dropped only when bits 16 to 23 are
								// clear.
								if(actors[slotIndex].animState == -2147483568)
								{
									if(updateVisibility(actors[slotIndex]) == false && actors[slotIndex].active2 && !actors[slotIndex].active)
									{
										actors[slotIndex].dead2 = true;
									}
								}
								else if((actors[slotIndex].animState & 16711680) == 0)
								{
									if(updateVisibility(actors[slotIndex]) == false && !actors[slotIndex].active)
									{
										actors[slotIndex].dead2 = true;
									}
								}
							}

							if(actors[slotIndex].dead2)
							{
								Actor temp = actors[slotIndex];
								actors[slotIndex] = actors[firstActor];
								actors[firstActor] = temp;
								// ownerId must follow the swap because it records the array index.
								// Without this, any lookup by ownerId would hit the wrong actor
								// after compaction.
								actors[slotIndex].ownerId = slotIndex;
								actors[firstActor].ownerId = firstActor;
								firstActor++;
							}
						}

						// Append the remaining live actors to the active list
						for(int slotIndex = firstActor; slotIndex < actors.length; slotIndex++)
						{
							activeIndexList[newCount++] = slotIndex;
							int tileIdx = actors[slotIndex].animIndex3;
							tileMap[tileIdx][bucketCounts[tileIdx]++] = slotIndex;
						}

						// drawCount covers only the flagged range plus the enemyCount prefix.
						// gameMode also counts the pooled live actors appended just above.
						gameMode = newCount;

						// Update all active actors
						if(activeSprite == null)
						{
							for(int idx = 0; idx < newCount; idx++)
							{
								actors[activeIndexList[idx]].update();
							}
							// The combo decays by one per frame while the player is alive, and
							// climbs back toward 5 during a route scene.
							if(!player.dead2 && comboCount > 0)
							{
								comboCount--;
							}
						}
						else
						{
							fadeEnabled = false;

							// Move the camera entity along its route
							cameraEntity.moveAlongRoute();
							// During a route scene the player is forced to action 0 unless it is
							// already in action 10, 11 or 12.
							if(player.action != 10 && player.action != 11 && player.action != 12)
							{
								player.setAction(0);
							}
							Actor.updateRoutes();
							if(isKeyPressed(1048576))
							{
								isSaving = true;
								actionCounter = 0;
								fadeEnabled = true;
								// Skipping runs the route to completion within this frame, then
								// the block below releases it.
								while(Actor.routeFinished == false)
								{
									Actor.updateRoutes();
								}
							}
							if(Actor.routeFinished)
							{
								activeSprite.dead2 = true;
								activeSprite = null;
								Actor.releaseRoute();
								isSaving = false;
								fadeEnabled = true;
							}

							actors[ammo].update();
							actors[enemySlot].update();
							// In a route scene only types 2, 4 and 51 update fully. Type 28 is
							// only synced, except in three animStates. Type 9 follows the player
							// while in animState 21 and is killed otherwise.
							for(int i = 0; i < newCount; i++)
							{
								if(actors[activeIndexList[i]].frameIndex2 == 2 || actors[activeIndexList[i]].frameIndex2 == 4 || actors[activeIndexList[i]].frameIndex2 == 51)
								{
									actors[activeIndexList[i]].update();
								}
								else if(actors[activeIndexList[i]].frameIndex2 == 28 && actors[activeIndexList[i]].animState != 603979776 && actors[activeIndexList[i]].animState != 620756992 && actors[activeIndexList[i]].animState != 637534208)
								{
									actors[activeIndexList[i]].syncPosition(true);
								}
								else if(actors[activeIndexList[i]].frameIndex2 == 9)
								{
									if(actors[activeIndexList[i]].animState == 21)
									{
										actors[activeIndexList[i]].posX2 = player.posX2;
										actors[activeIndexList[i]].posY2 = player.posY2;
									}
									else
									{
										actors[activeIndexList[i]].dead2 = true;
									}
								}
							}
							if(comboCount < 5)
							{
								comboCount++;
							}
						}
					}
					// The world is not drawn while a route scene is being skipped.
					if(gameState == 5 && (activeSprite == null || !isSaving))
					{
						drawWorld(true);
					}
					// Pausing is refused while fadeEnabled is false, which is the case during an
					// unskipped route scene.
					if(isKeyPressed(2097152) && fadeEnabled && gameState != 10)
					{
						gameState = 3;
						DeviceProfile.storeEvent(lastEvent);
						audioPlayer.reset();
						changeScene(16, 0);
					}
					if(cameraX > 0)
					{
						layers[20].drawText(getString(1118), -5, 30, 240, 8, false, 1);
						drawSpriteFrame(14, 8, frameCounter, 150, 45);
						// cameraY is the timer's full length and must be non-zero while cameraX >
						// 0. With cameraY 100 and cameraX 25, the bar shows 75% of the frame
						// width.
						layers[14].paintFrame(screenGraphics, 9, (cameraY - cameraX) * layers[14].getFrameWidth(9) / cameraY, 150, 45, 0, 0, 0);
					}
				}
				else if(gameState == 6)
				{
					playing = false;
					drawWorld(false);
					drawTransition();
					drawHud(1);
					if(finishedFlag)
					{
						drawFramedRect(0, 16777215, 0, 40, 240, 130);
						screenGraphics.setColor(16777215);
						if(frameCounter % 6 < 3)
						{
							drawText(getString(1033), 0, 50, 240, 1, false, 1);
						}
						int totalScore = 0;

						for(int counterIndex = 0; counterIndex < 9; counterIndex++)
						{
							// The score is the sum of nine ints at buttonFlags offsets 20, 24, and
							// so on up to 52.
							totalScore += readInt2(buttonFlags, 20 + (counterIndex << 2));
						}
						drawText(new StringBuffer().append(getString(1029)).append("").append(formatNumber(totalScore)).toString(), 0, 75, 240, 1, false, 0);
						drawText(new StringBuffer().append(getString(1028)).append("").append(cursorBlink2).toString(), 0, 90, 240, 1, false, 0);
						drawText(getString(1034), 0, 110, 240, 1, false, 0);
						updateNameEntry();
						// This early return skips processDebugInput and the siText overlay for the
						// rest of this frame.
						return;
					}
					if(player.health <= 0 && dragY != 0)
					{
						if(lastState >= 0)
						{
							drawSoftKeys(true, 290, 289);
						}
						else
						{
							drawSoftKeys(true, 288, 289);
						}
						drawFramedRect(0, 16777215, 0, 100, 240, 100);
						drawText(lastState >= 0 ? getString(1017) : getString(1018), 0, 115, 240, 1, false, 0);
						drawText(lastState >= 0 ? getString(1019) : getString(1020), 0, 135, 240, 1, false, 1);
						if(lastState >= 0)
						{
							drawText(dragY > 0 ? new StringBuffer().append("").append(dragY).toString() : getString(1021), 0, 152, 240, 1, false, 1);
						}
						drawText(new StringBuffer().append(getString(1029)).append("").append(formatNumber(creditsTotal)).toString(), 0, 170, 240, 1, false, 0);
						if(isKeyPressed(2105360))
						{
							resetRecords();
							if(lastState >= 0)
							{
								enterStage(true);
								gameState = 5;
								stopAudio();
							}
							else
							{
								resetGameState2();
								loadCoreResources();
								Actor.globalCounter = 0;
								gameState = 16;
								lastState = 6;
								messageTimer = 286;
							}
							// A negative dragY is pinned to -1 rather than decremented.
							if(dragY < 0)
							{
								dragY = -1;
							}
						}
						else if(isKeyPressed(1048576))
						{
							// lastState toggles between the two dialogs here: 0 or above for one,
							// -1 for the other.
							lastState = lastState >= 0 ? -1 : 0;
						}
					}
					else if(lastState++ < 20)
					{
						drawFramedRect(0, 16777215, 0, 135, 240, 28);
						if(dragY == 0)
						{
							drawText(getString(1014), 0, 143, 240, 1, false, 1);
						}
						else
						{
							drawText(new StringBuffer().append(getString(1072)).append(" ").append(currentSlot + 1).append(" ").append(getString(1035)).toString(), 0, 143, 240, 1, false, 1);
						}
						comboCount = 0;
					}
					else
					{
						resetGameState2();
						loadCoreResources();
						if(dragY == 0)
						{
							currentSlot = 0;
							gameState = 3;
							changeScene(3, 0);
							sendCommand(18);
							resetGameState();
						}
						else
						{
							lastState = 0;
							bonusC = dragX + 1;
							gameState = 8;
							isActive = false;
							isInputLocked = true;
						}
						actionCounter = 0;
						bonusCount2 = 0;
						bonusIndex = 0;
						cursorY = 0;
						resetInput();
						// Slot 8 is the last of the nine, so finishing it arms the one-time move
						// to state 19.
						if(currentSlot == 8)
						{
							isTransitioning = true;
						}
					}
				}
				else if(gameState == 7)
				{
					if(!bonusPending)
					{
						drawHud(0);
						drawSpriteFrame(37, 4, 0, 120, 100);
						drawText(getString(1115), 0, 90, 240, 1, false, 1);
						drawText(new StringBuffer().append(getString(1007)).append(getString(1011)).toString(), 0, 140, 240, 1, false, 3);
					}
					else
					{
						drawWorld(false);
						drawTransition();
						drawHud(1);
						setClipRect(screenGraphics, 0, 0, 240, 320);
						drawSpriteFrame(37, 7, 0, 120, 100);
						drawText(getString(1115), 0, (25 - fontHeight) / 2, 240, 1, false, 1);
						if(lastState == 1)
						{
							drawText(new StringBuffer().append(getString(1007)).append(getString(1010)).toString(), 45, 120, 150, 1, false, 1);
						}
						else
						{
							drawText(new StringBuffer().append(getString(1007)).append(getString(1011)).toString(), 45, 130, 150, 1, false, 1);
						}
					}
					if(isKeyPressed(2097152))
					{
						if(lastState == 1)
						{
							gameState = 3;
							Actor.globalCounter = layoutWidth;
							dragX = layoutHeight;
							dragY = layoutPadding;
							resetGameState2();
							loadCoreResources();
							changeScene(3, 0);
							sendCommand(18);
							lastState = 0;
						}
						else
						{
							audioPlayer.reset();
							running = false;
							saveRecordStore(true);
						}
					}
					else if(isKeyPressed(1048576))
					{
						lastState = 0;
						gameState = 3;
						if(!bonusPending)
						{
							changeScene(3, 0);
						}
						else
						{
							changeScene(16, 0);
						}
					}
					drawSoftKeys(true, 288, 289);
				}
				else if(gameState == 8)
				{
					drawHud(0);
					siText = 1113;
					if(lastState >= 0)
					{
						drawText(getString(1023), 15, 91, 240, 4, false, 4);
						drawText(new StringBuffer().append(lastState > 0 ? mineralTotal : scaleClamped(mineralTotal, layoutY, 10)).append("%").toString(), 0, 91, 225, 8, false, 3);
					}
					if(lastState >= 1)
					{
						drawText(getString(1024), 15, 115, 240, 4, false, 4);
						drawText(new StringBuffer().append(formatNumber(Actor.cooldown == 300 ? 1 : 0)).append(" x ").append(formatNumber(GameData.statTable[levelIndex * 7 + 5])).toString(), 0, 115, 225, 8, false, 3);
					}
					if(lastState >= 2)
					{
						drawText(getString(1025), 15, 139, 240, 4, false, 4);
						drawText(new StringBuffer().append(formatNumber(lastState > 2 ? bonusC : scaleClamped(bonusC, layoutY, 5))).append(" x ").append(formatNumber(GameData.statTable[levelIndex * 7 + 4])).toString(), 0, 139, 225, 8, false, 3);
					}
					if(lastState >= 3)
					{
						drawText(getString(1026), 15, 163, 240, 4, false, 4);
						drawText(new StringBuffer().append(formatNumber(lastState > 3 ? bestTime : scaleClamped(bestTime, layoutY, 10))).append(" x ").append(formatNumber(GameData.statTable[levelIndex * 7 + 3])).toString(), 0, 163, 225, 8, false, 3);
					}
					if(lastState >= 4)
					{
						drawText(getString(1027), 15, 187, 240, 4, false, 4);
						drawText(new StringBuffer().append(formatNumber(lastState > 4 ? gemCount : scaleClamped(gemCount, layoutY, 5))).append(" x ").append(formatNumber(GameData.statTable[levelIndex * 7 + 2])).toString(), 0, 187, 225, 8, false, 3);
					}
					if(lastState >= 5)
					{
						drawText(getString(1029), 15, 211, 240, 4, false, 4);
						drawText(formatNumber(lastState > 5 ? ammoCount : scaleClamped(ammoCount, layoutY, 10)), 0, 211, 225, 8, false, 3);
					}
					if(lastState >= 6)
					{
						drawText(getString(1028), 15, 251, 240, 4, false, 4);
						drawSpriteFrame(37, flashTimer, frameCounter, 220, 251);
					}
					if(lastState >= 7)
					{
						drawText(getString(1030), 15, 275, 240, 4, false, 4);
						drawText(formatNumber(lastState > 7 ? creditsTotal : scaleClamped(creditsTotal, layoutY, 10)), 0, 275, 225, 8, false, 3);
					}
					// Each row animates for 11 frames, because the comparison uses the value
					// before the increment (0 to 10). Then the next row appears.
					if(layoutY++ == 10)
					{
						layoutY = 0;
						lastState++;
						isInputLocked = false;
					}
					if(lastState > 7)
					{
						isActive = true;
					}
					if(isKeyPressed(2105360) && lastState > 7)
					{
						lastState = 0;
						layoutY = 0;
						if(recordPuzzleStep())
						{
							// isFullyLoaded makes the move to state 19 happen only once.
							if(isTransitioning && !isFullyLoaded)
							{
								gameState = 19;
								isFullyLoaded = true;
							}
							else
							{
								currentSlot = 0;
								resetInput();
								gameState = 3;
								changeScene(3, 0);
								sendCommand(18);
							}
							lastState = 0;
						}
						else
						{
							gameState = 16;
							int counter = 0;
							// This looks for the next unlocked slot (bit 32) whose own bit is
							// clear, wrapping modulo 9. A locked slot sends the search back to 0,
							// so at least one matching slot must exist.
							while(counter == 0)
							{
								currentSlot = (currentSlot + 1) % 9;
								int buttonSlot = buttonSlots[currentSlot];
								int bit = buttonBits[currentSlot];
								if((buttonFlags[buttonSlot] & 32) == 0)
								{
									currentSlot = -1;
								}
								else if((buttonFlags[buttonSlot] & (1 << bit)) == 0)
								{
									counter = 1;
								}
							}
							lastState = 6;
							messageTimer = 286;
							flushMemory();
							actionCounter = 0;
							bonusIndex = 0;
							cursorX = 0;
							cursorY = 0;
						}
					}
					else if(isKeyPressed(2105360) && lastState <= 7)
					{
						lastState = 8;
						actionCounter = 0;
						cursorX = 0;
					}
					drawSoftKeys(true, 255, 289);
				}
				else if(gameState == 10)
				{
					drawWorld(false);
					drawHud(1);
					if(abortRequested && !isRecording)
					{
						drawDialog();
					}
					if(isRecording)
					{
						// The first frame sets layoutY to 5 and shows the hint. The next frame
						// resumes play, so the hint is visible for a single frame.
						if(layoutY > 4)
						{
							gameState = 5;
							layoutY = 0;
							isRecording = false;
							abortRequested = false;
							actionCounter = 0;
						}
						else
						{
							if(showResumeHint && !abortRequested)
							{
								drawFramedRect(0, -1, 0, 236, 240, 21);
								drawText(getString(1056), 0, 240, 240, 1, false, 0);
							}
							layoutY = 5;
						}
					}
					else if(isKeyPressed(1048576))
					{
						isRecording = true;
						abortRequested = false;
						maxFuel = 0;
						maxHealth = 0;
						isTimeAttack = false;
					}
				}
				else if(gameState == 12)
				{
					int textY;
					if(bonusPending)
					{
						drawWorld(false);
						drawTransition();
						drawHud(1);
						siText = -1;
						textY = 105;
					}
					else
					{
						drawHud(0);
						siText = 720896;
						textY = 115;
					}
					drawSpriteFrame(37, 6, 0, 120, 90);
					drawText(new StringBuffer().append(getString(1201)).append("^").append(getString(1160)).append("^").append(getString(1161)).append("^").append(getString(1203)).toString(), 40, textY, 160, 1, false, 0);
					if(isKeyPressed(1048576))
					{
						gameState = 3;
						if(bonusPending)
						{
							changeScene(16, 0);
						}
						else
						{
							changeScene(3, 0);
						}
					}
					drawSoftKeys(true, 288, 255);
				}
				else if(gameState == 13)
				{
					if(backdropSprite != null)
					{
						backdropSprite.paintFrame(screenGraphics, 1, 0, 0, 0, 0, 0, 0);
					}
					siText = 917504;
					drawCredits();
					if(isKeyPressed(1048576))
					{
						gameState = 3;
						lastState = 0;
						creditsText = null;
						changeScene(3, 0);
					}
					drawSoftKeys(true, 288, 255);
				}
				else if(gameState == 14)
				{
					drawHud(0);
					siText = 851968;
					setClipRect(screenGraphics, 0, 87, 240, 233);
					if(lastState < 90)
					{
						lastState += 10;
					}
					// Rows slide in as lastState climbs by 10 to 90, and a row is drawn only once
					// its y reaches 70. Each table row is 12 bytes: byte 0 non-zero marks it as
					// used, the name starts at +2, and the score at +8.
					for(int row = 0; row < 10; row++)
					{
						if(lastState + row * 20 >= 70)
						{
							drawText(new StringBuffer().append(getString(1036)).append(row + 1).toString(), 4, lastState + row * 20, 240, 4, false, 0);
							if(highScoreTable[row * 12] != 0)
							{
								drawText(readName(highScoreTable, row * 12 + 2), 68, lastState + row * 20, 240, 4, false, 0);
								drawText(formatNumber(readInt2(highScoreTable, row * 12 + 2 + 6)), 0, lastState + row * 20, 236, 8, false, 1);
							}
							else
							{
								drawText("--", 68, lastState + row * 20, 240, 4, false, 0);
								drawText("--", 0, lastState + row * 20, 236, 8, false, 1);
							}
						}
					}
					if(actionCounter != 0)
					{
						lastState = 90;
					}
					if(isKeyPressed(1048576))
					{
						gameState = 3;
						changeScene(3, 0);
						lastState = 0;
					}
					drawSoftKeys(true, 288, 255);
				}
				else if(gameState == 15)
				{
					stopAudio();
					keyAction = 0;
					// Only the first matching key sets keyAction, and it is cleared again after
					// the check.
					if(isKeyPressed(4100))
					{
						keyAction = 23;
					}
					else if(isKeyPressed(1025))
					{
						keyAction = 21;
					}
					else if(isKeyPressed(65538))
					{
						keyAction = 32;
					}
					else if(isKeyPressed(16392))
					{
						keyAction = 24;
					}
					else if(isKeyPressed(2105360))
					{
						keyAction = 25;
					}
					else if(isKeyPressed(1048576))
					{
						keyAction = 26;
					}
					if(KeyInput.isActionPressed(keyAction) == true)
					{
						gameState = 3;
						loadCoreResources();
						changeScene(3, 0);
						sendCommand(18);
					}
					keyAction = 0;
					KeyInput.render(screenGraphics);
				}
				else if(gameState == 16)
				{
					drawHud(0);
					if(lastState == 0)
					{
						siText = 1115;
						drawText(getString(1012), 0, 110, 240, 1, false, 2);
						drawSoftKeys(true, 288, 289);
						if(isKeyPressed(2097152))
						{
							resetGameState();
							saveRecordStore(true);
							levelIndex = 1;
							lastState = 1;
						}
						if(isKeyPressed(1048576))
						{
							gameState = 3;
							changeScene(3, 0);
						}
					}
					else if(lastState == 1)
					{
						drawSpriteFrame(37, 4, 0, 120, 100);
						siText = 1116;
						int entryCount = saveData[179] == 1 ? 4 : 3;
						int startY = 51;
						int availableHeight = 206;
						int spacing = 30;
						int entryHeight = fontHeight;
						// This centres the entries in 206 pixels. For example, with fontHeight 16
						// and three entries, 51 + (206 - 48 - 28) / 2 = 116.
						int entryTop = startY + (availableHeight - entryCount * entryHeight - (entryCount - 1) * (spacing - entryHeight)) / 2;
						int cursorYTarget = 0;
						for(int i = 0; i < entryCount; i++)
						{
							if(levelIndex == i)
							{
								cursorYTarget = entryTop + entryHeight / 2 - 1;
								drawSpriteFrame(37, 3, frameCounter, 120, cursorYTarget);
								drawSpriteFrame(37, 1, frameCounter, 120, cursorYTarget);
								drawText(getString(i + 1100), 0, entryTop, 240, 1, false, frameCounter % 10 < 5 ? 1 : 0);
							}
							else
							{
								drawSpriteFrame(37, 2, frameCounter, 120, entryTop + entryHeight / 2 - 1);
								drawText(getString(i + 1100), 0, entryTop, 240, 1, false, 0);
							}
							if(saveData[178] == 1 && saveData[179] == 1 && i == 3)
							{
								drawSpriteFrame(37, 15, frameCounter, 187, entryTop);
							}
							entryTop += spacing;
						}

						cursorY3 = cursorY3 + scaleStep(cursorYTarget - cursorY3);
						drawSpriteFrame(37, 0, frameCounter, 0, cursorY3);
						drawText(new StringBuffer().append(getString(1019)).append("  ").append(GameData.levelValues[levelIndex] == -1 ? getString(1021) : new StringBuffer().append("").append(GameData.levelValues[levelIndex]).toString()).toString(), 0, 215, 240, 1, false, 1);
						if(confirmPressed)
						{
							if(isKeyPressed(2105360))
							{
								// resetGameState overwrites levelIndex, so the chosen level is
								// kept and restored.
								int savedLevel = levelIndex;
								resetGameState();
								levelIndex = savedLevel;
								lastState = 7;
								buttonFlags[9] = (byte)levelIndex;
								layoutY = 0;
								if(levelIndex == 3)
								{
									saveData[178] = 0;
								}
								Actor.globalCounter = 0;
								currentSlot = 0;
								dragX = 2;
								charIndex = 0;
								for(int idx = 0; idx < 6; idx++)
								{
									buttonFlags[idx + 14] = (byte)charBufferA[idx];
								}
								saveRecordStore(true);
							}
							else if(isKeyPressed(1048576))
							{
								gameState = 3;
								changeScene(3, 0);
							}
							else if(isKeyPressed(1025))
							{
								// Adding entryCount before taking the remainder keeps the result
								// non-negative when stepping back from 0.
								levelIndex = (levelIndex + entryCount - 1) % entryCount;
							}
							else if(isKeyPressed(65538))
							{
								levelIndex = (levelIndex + 1) % entryCount;
							}
						}
						drawSoftKeys(true, 288, 289);
					}
					else if(lastState == 7)
					{
						drawFramedRect(0, -1, 0, 0, 240, 320);
						stopAudio();
						drawProgressBar(layoutY, 5);
						// Frames 1 to 5 each load one character from keyCodes, and frame 6 moves
						// to character select. layoutY is set to -1 so the increment brings it to
						// 0.
						if(layoutY != 0)
						{
							if(layoutY >= 1 && layoutY <= 5)
							{
								menuItems[layoutY - 1] = new Actor();
								menuItems[layoutY - 1].frameIndex2 = keyCodes[layoutY - 1];
								menuItems[layoutY - 1].posX2 = 30720;
								menuItems[layoutY - 1].posY2 = 79360;
								layers[keyCodes[layoutY - 1]] = new Sprite(keyCodes[layoutY - 1]);
								layers[keyCodes[layoutY - 1]].setCacheSlot(3);
								Sprite.blendPalettes(layers[keyCodes[layoutY - 1]]);
								menuItems[layoutY - 1].setAction(7);
							}
							else if(layoutY == 6)
							{
								Sprite.initCache(3, 300);
								charIndex = 0;
								lastState = 3;
								bulletCount = 0;
								layoutY = -1;
							}
						}
						layoutY++;
						flushMemory();
					}
					else if(lastState == 3)
					{
						siText = -1;
						drawCharacterSelect();
						if(confirmPressed)
						{
							if(isKeyPressed(2105360))
							{
								// Confirming keeps only the chosen character's layer, while going
								// back unloads all of them.
								for(int idx = 0; idx < keyCodes.length; idx++)
								{
									menuItems[idx] = null;
									if(idx != charIndex)
									{
										unloadLayer(keyCodes[idx]);
									}
								}
								Actor.globalCounter = 0;
								currentSlot = 0;
								dragY = GameData.levelValues[levelIndex];
								dragX = 2;
								if(bossMode2)
								{
									lastState = 6;
									messageTimer = 286;
								}
								else
								{
									lastState = 4;
									messageTimer = 286;
								}
								for(int idx = 0; idx < 6; idx++)
								{
									buttonFlags[idx + 14] = (byte)charBufferA[idx];
								}
								saveRecordStore(true);
							}
							else if(isKeyPressed(1048576))
							{
								for(int idx = 0; idx < keyCodes.length; idx++)
								{
									menuItems[idx] = null;
									unloadLayer(keyCodes[idx]);
								}
								lastState = 1;
							}
							else if(isKeyPressed(16392))
							{
								bulletCount = 0;
								charIndex = (charIndex + 1) % keyCodes.length;
								if(isFirstRun && charIndex == 4)
								{
									charIndex = 0;
								}
							}
							else if(isKeyPressed(4100))
							{
								bulletCount = 0;
								if(charIndex == 0)
								{
									// Stepping back from 0 goes to 5, then (5 - 1) % 5 = 4. On a
									// first run, index 4 is skipped: forward it wraps to 0 and
									// backward it goes to 3.
									charIndex = keyCodes.length;
								}
								charIndex = (charIndex - 1) % keyCodes.length;
								if(isFirstRun && charIndex == 4)
								{
									charIndex = 3;
								}
							}
						}
						drawSoftKeys(true, 288, 289);
					}
					else if(lastState == 4)
					{
						siText = -1;
						drawText(new StringBuffer().append(getString(1007)).append(getString(1009)).toString(), 0, 140, 240, 1, false, 3);
						if(isKeyPressed(1048576))
						{
							lastState = 6;
							messageTimer = 286;
						}
						else if(isKeyPressed(2105360))
						{
							lastState = 5;
							confirmIndex = 0;
						}
						drawSoftKeys(true, 290, 289);
					}
					else if(lastState == 8)
					{
						siText = -1;
						drawSpriteFrame(37, 4, 0, 120, 100);
						drawText(getString(1206), 45, 140, 150, 1, false, 3);
						if(isKeyPressed(1048576))
						{
							lastState = 6;
							messageTimer = 286;
							soundOn = false;
							saveRecordStore(true);
						}
						else if(isKeyPressed(2097152))
						{
							lastState = 6;
							messageTimer = 286;
							soundOn = true;
							saveRecordStore(true);
						}
						setUnitField(14, 6, soundOn ? 0 : 1);
						drawSoftKeys(true, 290, 289);
					}
					else if(lastState == 5)
					{
						siText = -1;
						drawSpriteFrame(37, 24, frameCounter, 120, 89);
						drawSpriteFrame(37, 0, frameCounter, 0, 120);
						drawText(getString(1163), 0, 34, 240, 1, false, 2);
						setClipRect(screenGraphics, 0, 0, 240, 320);
						drawShopScreen();
						if(isKeyPressed(1048576))
						{
							if(confirmIndex > 1)
							{
								confirmIndex--;
							}
							else
							{
								confirmIndex = 0;
								player = null;
								cursorEntity = null;
								lastState = 6;
								messageTimer = 286;
							}
							explosionTimer = 0;
						}
						else if(isKeyPressed(2097152) || explosionTimer > 30)
						{
							if(confirmIndex == 4)
							{
								lastState = 8;
								confirmed = false;
								confirmIndex = 0;
								player = null;
								cursorEntity = null;
								actionCounter = 0;
							}
							else
							{
								confirmIndex++;
							}
							explosionTimer = 0;
						}
						// Once explosionTimer has been started, it ticks every frame. Past 30
						// frames it advances as if the key were pressed.
						if(explosionTimer > 0)
						{
							explosionTimer++;
						}
						drawSoftKeys(true, 288, 289);
					}
					else if(lastState == 6)
					{
						loadStep = 0;
						int[] weights = { 0, 1, 1, 1, 1, 1, 1, 1, 1 };
						// Count the unlocked slots, stopping at the first locked one
						for(int idx = 0; idx < 9 && (buttonFlags[idx] & 32) != 0; idx++)
						{
							loadStep += weights[idx];
						}
						siText = -1;
						drawStage(loadStep);
						if(loadStep >= 1)
						{
							drawSpriteFrame(37, 10, frameCounter, 24, 20);
							drawSpriteFrame(37, 9, frameCounter, 207, 20);
						}
						if(cooldown <= 0 && lastState == 6)
						{
							if(isKeyPressed(1048576))
							{
								gameState = 3;
								changeScene(3, 0);
							}
							else if(isKeyPressed(2105360))
							{
								gameState = 4;
								lastState = 0;
							}
							else if(isKeyPressed(4100))
							{
								int prevZ = currentSlot;
								if(currentSlot == 0)
								{
									currentSlot = loadStep;
								}
								else
								{
									currentSlot--;
								}
								if(currentSlot != prevZ)
								{
									messageTimer = 286;
								}
							}
							else if(isKeyPressed(16392))
							{
								int prevZ = currentSlot;
								if(currentSlot == loadStep)
								{
									currentSlot = 0;
								}
								else
								{
									currentSlot++;
								}
								if(currentSlot != prevZ)
								{
									messageTimer = 286;
								}
							}
						}
						drawSoftKeys(true, 288, 289);
					}
				}
				else if(gameState == 17)
				{
					screenGraphics.setClip(0, 0, 240, 320);
					screenGraphics.setColor(16777215);
					screenGraphics.fillRect(0, 0, 240, 320);
					// Startup loads one step per frame. lastState starts at -2 and opens the file,
					// -1 reads the strings, and after that each record is a command byte. A value
					// of 1 is the menu sprite, -1 ends the list, and anything else is a layer id
					// followed by a size.
					if(lastState == -2)
					{
						try
						{
							openFile("/cm");
						}
						catch(Exception ex)
						{
							System.out.println("Load file 'cm' fail !");
						}
					}
					else if(lastState == -1)
					{
						saveRecordStore(false);
						readStrings(dataInput);
					}
					else if(dataInput != null)
					{
						byte cmd;
						if((cmd = dataInput.readByte()) == 1)
						{
							dataInput.readInt();
							currentMenu = new Sprite();
							currentMenu.load(dataInput);
							currentMenu.buildImages(0, 0, -1, -1, true);
						}
						else if(cmd == -1)
						{
							try
							{
								DataInputStream input = dataInput;
								try
								{
									int count = input.readUnsignedShort();
									// Each font entry is 7 bytes, and the entry count is an
									// unsigned 16-bit value read first.
									fontBytes = new byte[count * 7];
									input.readFully(fontBytes);
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}
								setUnitField(14, 6, soundOn ? 0 : 1);
								closeFile();
								playerName = getString(1003);
								cheatCode = getString(1002);
							}
							catch(Exception ex)
							{
								System.out.println("menu resource or logo error!");
							}
							screenGraphics.setColor(0);
							screenGraphics.fillRect(0, 0, 240, 320);
							gameState = 1;
							if(layers[37] == null)
							{
								layers[37] = new Sprite(37);
								Sprite.blendPalettes(layers[37]);
								layers[37].setCacheSlot(2);
							}
							Sprite.initCache(2, 300);
						}
						else
						{
							int size;
							if((size = dataInput.readInt()) > 0)
							{
								layers[(int)cmd] = new Sprite();
								layers[(int)cmd].load(dataInput);
								// Only layer ids whose bit is set in this 64-bit mask get palette
								// blending. Java uses only the low six bits of cmd for a long
								// shift.
								if((0x508422200c442e0L & 1L << cmd) != 0L)
								{
									Sprite.blendPalettes(layers[(int)cmd]);
								}
								// Layer 28 builds its images now. All others are deferred to cache
								// slot 2.
								if(cmd == 28)
								{
									layers[(int)cmd].buildImages(0, 0, -1, -1, true);
								}
								else
								{
									layers[(int)cmd].setCacheSlot(2);
								}
							}
						}
					}
					// Advancing once per frame, with gc and a short pause, keeps each frame to a
					// single load step.
					lastState++;
					System.gc();
					pauseFor(1);
				}
				else if(gameState == 19)
				{
					updateTransition();
				}
				else if(gameState == 20)
				{
					pauseFor(10);
					drawFramedRect(0, -1, 0, 0, 240, 320);
					drawText(getString(1013), -1, 305, 240, 8, false, 1);
					// The movie ends on the key press, when there is no player, or when playback
					// reaches its duration.
					if(isKeyPressed(1048576) || musicPlayer == null || musicPlayer.getMediaTime() >= musicPlayer.getDuration())
					{
						resetInput();
						releaseMovie();
						gameState = 3;
						sendCommand(18);
					}
				}
			}
			processDebugInput();
			// Values of 65536 and above select a grouped string by their top 16 bits plus 207. For
			// example, 720896 >> 16 = 11 gives getString(218) drawn at y 90. 851968 gives 13, so
			// getString(220) at y 70. Smaller values are direct string ids.
			if(siText != -1)
			{
				setClipRect(screenGraphics, 0, 0, 240, 320);
				int siTextGroup;
				if((siTextGroup = siText >> 16) == 11)
				{
					drawText(siText >= 65536 ? getString((siText >> 16) + 207) : getString(siText), 0, 90, 240, 1, false, 2);
				}
				else
				{
					drawText(siText >= 65536 ? getString((siText >> 16) + 207) : getString(siText), 0, 70, 240, 1, false, 2);
				}
			}
		}
		catch(Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

}
