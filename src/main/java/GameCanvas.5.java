import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.DataListener;

/**
 * All game state lives in static fields, so there is one game per process. Large arrays are
 * released only by nulling them in resetGameState2.
 */
public final class GameCanvas extends Canvas implements Runnable, DataListener {
   private static byte[] dataBuffer;
   // x/y pairs, one per stage slot on the map screen
   private static int[] emptyIntArray = new int[]{136, 138, 148, 133, 89, 172, 87, 161, 80, 200, 76, 125, 72, 138, 58, 134, 52, 129};
   public static Graphics screenGraphics;
   private static Graphics backBuffer;
   private static Sprite activeLayer;
   private static boolean running;
   private static long frameDuration;
   public static long frameCounter;
   private static boolean isActive = true;
   public static int gameState;
   private static int actionCounter;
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
   public static int hitPoints;
   public static int bonusTimer;
   public static int coins;
   public static int bonusTimer2;
   public static int levelTimer;
   public static int cameraTargetX;
   public static Actor player;
   public static Actor enemyJet;
   public static int cameraX2;
   public static int animTick2;
   public static int lastKey = -1;
   public static int heldKey = -1;
   public static int mapOffsetX;
   public static int mapOffsetY;
   public static int dragX;
   public static int dragY;
   public static Random random = new Random();
   public static Sprite[] layers = new Sprite[63];
   private static boolean isPaused;
   public static boolean fadeEnabled = true;
   static int cameraX;
   private static int lastState = -2;
   static boolean checkpointReached;
   static int charIndex;
   private static byte[] keyCodes = new byte[]{5, 6, 58, 7, 41};
   private static byte[] enemyTypes;
   private static int cursorX2;
   private static int cursorY2;
   private static int messageTimer;
   private static Actor cursorEntity;
   private static boolean hasTarget;
   private static int explosionTimer;
   private static boolean confirmed;
   private static int difficulty2;
   static int soundIndex;
   static boolean isLoading;
   static boolean isRecording;
   static int buttonState;
   static int streak;
   static int deathCount;
   static int maxLevel;
   private static int prevMenuSel;
   private static boolean isMuted;
   private static int fadeTarget;
   private static Sprite backdropSprite;
   private static int aux1;
   private static int layoutWidth;
   private static int layoutHeight;
   private static int layoutPadding;
   private static byte[] flagBytes;
   static int[] animOffsets;
   private static int entityCount;
   public static byte[] entityFlags;
   private static int[] boundsBuffer;
   private static byte[] activeFlags;
   public static Actor activeSprite;
   static Actor cameraEntity;
   public static int[] chainPositions;
   public static int[] chainParams;
   private static byte[] collisionData;
   private static boolean camDirty;
   private static int bannerY;
   private static int bannerTimer;
   private static Sprite backgroundLayer;
   private static Sprite altScene;
   private static Image backImage;
   private static Graphics backImageGfx;
   public static int maxValue;
   public static int flashTimer;
   private static int cooldown;
   private static int confirmIndex;
   private static int bobOffset;
   private static int bobStep;
   private static String creditsText;
   private static int creditsHeight;
   public static int fontHeight;
   public static int maxFuel;
   public static int maxHealth;
   public static boolean isTimeAttack;
   private static int[] buttonSlots;
   private static int[] buttonBits;
   private static byte[] buttonFlags;
   private static DeviceProfile audioPlayer;
   public static boolean playing;
   public static DataInputStream dataInput;
   public static int currentSlot;
   private static int[] frequencyTable;

   private static void drawStage(int index) {
      // Ease the cursor toward the selected slot's pair. Its crosshair is only drawn as "arrived"
      // once both axes match exactly.
      cursorX2 += scaleStep(emptyIntArray[currentSlot << 1] - cursorX2);
      cursorY2 += scaleStep(emptyIntArray[(currentSlot << 1) + 1] - cursorY2);
      int atTarget = cursorX2 == emptyIntArray[currentSlot << 1] && cursorY2 == emptyIntArray[(currentSlot << 1) + 1] ? 1 : 0;
      drawSpriteFrame(3, 0, frameCounter, 120, 0);

      for(int slot = 0; slot < 9; ++slot) {
         int frame = 6;
         int byteIndex = buttonSlots[slot];
         int bitIndex = buttonBits[slot];
         if ((buttonFlags[byteIndex] & 1 << bitIndex) != 0) {
            frame = 6;
         }

         if ((buttonFlags[byteIndex] & 32) == 0) {
            frame = 7;
         }

         // Blink during the last 8 cooldown frames, 2 on and 2 off, only when the selection is one
         // of the four slots with stage resources.
         if (cooldown > 0 && cooldown <= 8 && cooldown % 4 < 2 && (currentSlot == 1 || currentSlot == 3 || currentSlot == 6 || currentSlot == 8)) {
            frame = 7;
         }

         drawSpriteFrame(3, frame, frameCounter, emptyIntArray[slot << 1], emptyIntArray[(slot << 1) + 1]);
      }

      // Blink the marker 3 frames on, 3 off, and stop once every flag is set.
      if (frameCounter % 6L < 3L && !allFlagsSet()) {
         drawSpriteFrame(3, 5, frameCounter, emptyIntArray[index << 1], emptyIntArray[(index << 1) + 1]);
      }

      // The crosshair lines span 73..213 and 19..220, which matches this clip box.
      screenGraphics.setClip(19, 73, 201, 140);
      drawSpriteFrame(3, atTarget != 0 ? 3 : 2, frameCounter / 2L, cursorX2, cursorY2);
      if (cooldown > 0) {
         --cooldown;
      }

      screenGraphics.setColor(16763904);
      drawLine(cursorX2, 73, cursorX2, 213);
      drawLine(19, cursorY2, 220, cursorY2);
      screenGraphics.setClip(0, 0, 240, 320);
      // Three strings per slot from 1073: title, subtitle and scrolling description.
      String label = getString(1073 + currentSlot * 3);
      layers[20].measureText(label);
      if (Sprite.maxLineWidth < 162) {
         drawText(label, 0, 20, 240, 1, false, 2);
      } else {
         // title too wide: scroll it back and forth inside the clip
         screenGraphics.setClip(38, 16, 162, 20);
         int range;
         // Floor the bounce range at 10 so a title only slightly wider than 162 px still visibly
         // moves.
         if ((range = Sprite.maxLineWidth - 162) < 10) {
            range = 10;
         }

         if ((bobOffset += bobStep) >= range) {
            bobStep = -1;
         } else if (bobOffset <= -range) {
            bobStep = 1;
         }

         drawText(label, bobOffset, 20, 240, 1, false, 2);
         screenGraphics.setClip(0, 0, 240, 320);
      }

      drawText(getString(1073 + currentSlot * 3 + 1), 0, 40, 240, 1, false, 1);

      // Two strings per slot from 1170, drawn on the same line with anchors 4 and 8.
      drawText(getString(1170 + (currentSlot << 1)), 21, 40 + fontHeight + 4, 240, 4, false, 1);

      drawText(getString(1171 + (currentSlot << 1)), 0, 40 + fontHeight + 4, 218, 8, false, 1);
      drawSpriteFrame(3, 1, frameCounter, 120, 260);
      --messageTimer;
      screenGraphics.setClip(0, 234, 240, 52);
      int textEndPos;
      // The high 16 bits of drawText's result carry the text's end y. Once the end has scrolled
      // above the clip top (234), restart the text at 286, the clip bottom (234 + 52), so the
      // description loops.
      if ((textEndPos = drawText(getString(1073 + currentSlot * 3 + 2), 5, messageTimer, 230, 1, false, 1)) >> 16 < 234) {
         messageTimer = 286;
      }

      screenGraphics.setClip(0, 0, 240, 320);
   }

   private static void drawShopScreen() {
      int textKey = 1204;
      int showCursor = 0;
      // confirmIndex 0 builds the preview actors once and moves straight to step 1. The other
      // steps advance only when something outside this method changes confirmIndex.
      switch(confirmIndex) {
         case 0:
            (player = new Actor()).frameIndex2 = keyCodes[charIndex];
            player.setAction(0);
            player.posX2 = 30976;
            player.posY2 = 40960;
            (cursorEntity = new Actor()).frameIndex2 = 50;
            // Parking at -61440/-81920 (one full 240x320 screen up and left) hides the sprite
            // without removing it. The same spot is reused whenever its animation finishes.
            cursorEntity.posX2 = -61440;
            cursorEntity.posY2 = -81920;
            confirmIndex = 1;
            explosionTimer = 0;
            break;
         case 1:
            textKey = 1204;
            cursorEntity.frameIndex2 = 50;
            player.setAction(player.applyInput(true));
            if (isKeyPressed(87055)) {
               ++explosionTimer;
            }
            break;
         case 2:
            textKey = 1165;
            player.setAction(player.applyInput(true));
            if (cursorEntity.frameIndex2 != 9) {
               cursorEntity.frameIndex2 = 9;
               cursorEntity.setAction(enemyTypes[charIndex]);
               cursorEntity.finished = true;
               player.tick = 0;
               hasTarget = false;
            }

            // A new animation starts only after the previous one has finished, so holding the key
            // cannot restart it every frame.
            if (isKeyPressed(8208) && cursorEntity.finished) {
               cursorEntity.action = -1;
               cursorEntity.setAction(enemyTypes[charIndex]);
               ++explosionTimer;
               hasTarget = true;
            }

            if (hasTarget) {
               textKey = 1168;
            }

            if (explosionTimer > 0 && !cursorEntity.finished) {
               explosionTimer = 29;
            }

            showCursor = 1;
            if (cursorEntity.finished) {
               showCursor = 0;
               cursorEntity.posX2 = -61440;
               cursorEntity.posY2 = -81920;
            }
            break;
         case 3:
            textKey = 1205;
            if (cursorEntity.frameIndex2 != 28) {
               cursorEntity.frameIndex2 = 28;
               cursorEntity.setAction(29);
               cursorEntity.finished = true;
            }

            if (isKeyPressed(256) && cursorEntity.finished) {
               cursorEntity.action = -1;
               cursorEntity.setAction(62);
               cursorEntity.posX2 = 30976;
               cursorEntity.posY2 = 40960;
               ++explosionTimer;
            }

            if (cursorEntity.finished) {
               cursorEntity.posX2 = -61440;
               cursorEntity.posY2 = -81920;
            }

            player.setAction(player.applyInput(true));
            break;
         case 4:
            textKey = 1167;
            if (cursorEntity.frameIndex2 != 9) {
               cursorEntity.frameIndex2 = 9;
               cursorEntity.setAction(0);
               cursorEntity.finished = true;
            }

            if (isKeyPressed(262144) && !confirmed) {
               cursorEntity.setAction(73);
               confirmed = true;
            }

            if (confirmed) {
               textKey = 1169;
            }

            showCursor = 1;
            if (cursorEntity.finished) {
               showCursor = 0;
               cursorEntity.posX2 = -61440;
               cursorEntity.posY2 = -81920;
               // Confirmation takes effect only once the confirm animation has finished playing.
               if (confirmed) {
                  ++explosionTimer;
                  lastState = 8;
               }
            }

            player.setAction(player.applyInput(true));
      }

      // keep the player inside the preview box
      if (player.posX2 + player.hitbox[2] + 5632 > 51200) {
         player.posX2 = 51200 - player.hitbox[2] - 5632;
      } else if (player.posX2 + player.hitbox[0] - 5632 < 10240) {
         player.posX2 = 10240 - player.hitbox[0] + 5632;
      }

      if (player.posY2 + player.hitbox[3] + 6400 + 1536 > 68608) {
         player.posY2 = 68608 - player.hitbox[3] - 6400 - 1536;
      } else if (player.posY2 + player.hitbox[1] - 1536 < 20480) {
         player.posY2 = 20480 - player.hitbox[1] + 1536;
      }

      setClipRect(screenGraphics, 40, 80, 160, 188);
      player.draw(screenGraphics, true);
      if (showCursor != 0) {
         cursorEntity.posX2 = player.posX2;
         cursorEntity.posY2 = player.posY2;
      }

      cursorEntity.draw(screenGraphics, true);
      setClipRect(screenGraphics, 0, 0, 240, 320);
      drawText(getString(textKey), 0, 280, 240, 1, false, 0);
   }

   private static void drawCredits() {
      setClipRect(screenGraphics, 0, 90, 240, 190);
      if (Actor.hasFlag(65538)) {
         ++difficulty2;
         if (difficulty2 >= 8) {
            difficulty2 = 8;
         }
      } else if (Actor.hasFlag(1025)) {
         --difficulty2;
         // Scrolling backwards is only allowed once 160 px have scrolled, and then by at most 2 px
         // per frame.
         if (lastState < 160) {
            if (difficulty2 <= 0) {
               difficulty2 = 0;
            }
         } else if (difficulty2 <= -2) {
            difficulty2 = -2;
         }
      } else if (difficulty2 == 0) {
         difficulty2 = 1;
      }

      // Built once and cached. Later calls only scroll it.
      if (creditsText == null) {
         creditsText = getString(1148);
         creditsText = creditsText + "^";
         creditsText = creditsText + getString(1147) + GloftHAWX.separator;
         creditsText = creditsText + "^";

         for(int i = 1; i < 6; ++i) {
            creditsText = creditsText + getString(i + 1148);
            creditsText = creditsText + "^";
         }

         creditsHeight = layers[20].measureLine(creditsText, 240);
      }

      // lastState is reused here as the credits scroll offset. Text starts at y 320 and moves up.
      // Restart once its bottom passes the clip top at 90, i.e. after 320 + height - 90 px.
      if (lastState < 320 + creditsHeight - 90) {
         if (difficulty2 < 0 && lastState < 160) {
            difficulty2 = 0;
         }

         lastState += difficulty2;
      } else {
         lastState = 0;
      }

      drawText(creditsText, 0, 320 - lastState, 240, 1, false, 1);
      setClipRect(screenGraphics, 0, 0, 240, 320);
   }

   private static void drawDialog() {
      // Any of these action bits jumps the timer straight to its limit.
      if ((actionCounter & 0x202010) != 0) {
         buttonState = 50;
      }

      if (buttonState >= 50) {
         buttonState = 0;
         if (isTimeAttack) {
            if (deathCount == streak - 1) {
               isRecording = true;
               isLoading = false;
               maxFuel = 0;
               maxHealth = 0;
               isTimeAttack = false;
               return;
            }

            getString(soundIndex + deathCount).substring(maxFuel, maxHealth);
            isTimeAttack = false;
            ++deathCount;
            maxFuel = 0;
            maxHealth = 0;
         } else {
            maxFuel = maxHealth;
         }
      }

      int baseY = 140;
      if (streak == 1) {
         baseY = 40;
      }

      int midY = 70;
      int panelHeight = 71;
      int screenWidth = 240;
      int panelTop = baseY;
      int zero = 0;
      int white = 16777215;
      int fillColor = 50943;
      setClipRect(screenGraphics, 0, 0, 240, 320);
      fillTranslucentRect(screenGraphics, 0, panelTop, 240, 71, fillColor, 70);
      screenGraphics.setColor(white);
      drawLine(0, panelTop - 1, 240, panelTop - 1);
      drawLine(0, panelTop + 71, 240, panelTop + 71);
      activeLayer.paintFrame(screenGraphics, 0, 0, maxLevel, baseY + 5, 0, 0, 0);
      if (maxLevel == 7) {
         int textHeight;
         // Clamp to the 71 px panel so the text's y offset never goes negative.
         if ((textHeight = layers[20].measureLine(getString(soundIndex + deathCount).substring(maxFuel), 172)) > 71) {
            textHeight = 71;
         }

         drawText(getString(soundIndex + deathCount), 65, baseY + 3 + (71 - textHeight) / 2, 172, 4, true, 3);
      }

      // The panel graphic slides in 50 per frame until it rests at 7. buttonState is held back
      // during the slide so the slide does not count toward the 50-frame timer.
      if (maxLevel > 7) {
         if ((maxLevel -= 50) < 7) {
            maxLevel = 7;
         }

         --buttonState;
      }

      setClipRect(screenGraphics, 0, 0, 240, 320);
      drawText(getString(1013), -1, 305, 240, 8, false, 1);
      drawText(getString(1210), 0, 305, 240, 4, false, 1);
   }

   private static void drawProgressBar(int done, int total) {
      drawText(getString(1056), 0, 260, 240, 1, false, 1);
      drawFramedRect(16777215, -1, 0, 277, 240, 1);
      // total must be non-zero. done == total fills all 240 px.
      drawFramedRect(65503, -1, 0, 277, done * 240 / total, 1);
   }

   private static void resetGameState2() {
      flagBytes = null;
      animOffsets = null;
      entityFlags = null;
      boundsBuffer = null;
      activeIndexList = null;
      actors = null;
      activeFlags = null;
      chainPositions = null;
      chainParams = null;
      hitCount = 0;
      firstActor = 0;
      ammo = 0;
      enemySlot = 0;
      hitPoints = 0;
      bonusTimer = 0;
      coins = 0;
      bonusTimer2 = 0;
      levelTimer = 0;
      firstActiveSlot = 0;
      bombCount = 0;
      enemyCount = 0;
      drawCount = 0;
      gameMode = 0;
      lastKey = -1;
      heldKey = -1;
      mapOffsetX = 0;
      mapOffsetY = 0;
      fadeTarget = 0;

      // unload every layer except the shared ones
      for(; fadeTarget < layers.length; ++fadeTarget) {
         if (fadeTarget != 28 && fadeTarget != 9 && fadeTarget != 20 && fadeTarget != 37 && fadeTarget != 3) {
            unloadLayer(fadeTarget);
         }
      }

      fadeTarget = 0;
      Sprite.clearCache(3);
      backImage = null;
      backImageGfx = null;
      collisionData = null;
      backgroundLayer = null;
      altScene = null;
      Actor.activeSprite = null;
      Actor.cachedActor = null;
      tileMap = null;
      player = null;
      enemyJet = null;
      activeSprite = null;
      cameraEntity = null;
      frameCounter = 0L;
      playing = false;
      checkpointReached = false;
      int idx;
      // These arrays are cleared in place rather than replaced, so Actor keeps its allocated
      // capacity.
      if (Actor.activeEnemies != null) {
         for(idx = 0; idx < Actor.activeEnemies.length; ++idx) {
            Actor.activeEnemies[idx] = null;
         }
      }

      if (Actor.activeActors != null) {
         for(idx = 0; idx < Actor.activeActors.length; ++idx) {
            Actor.activeActors[idx] = null;
         }
      }

      if (Actor.carriers != null) {
         for(idx = 0; idx < Actor.carriers.length; ++idx) {
            Actor.carriers[idx] = null;
         }
      }

      activeLayer = null;
      frequencyTable = null;
      DeviceProfile.reset();
      Actor.cameraLimit = 0;
      // Collect right after dropping the references, then yield briefly.
      System.gc();
      pauseFor(1);
   }

   private static void unloadLayer(int slot) {
      if (layers[slot] != null) {
         layers[slot].reset();
      }

      layers[slot] = null;
   }

   private static void loadCoreResources() {
      if (backdropSprite == null) {
         try {
            // The field is assigned before reading. After a failed read it stays non-null, so
            // later calls never retry the load.
            backdropSprite = new Sprite();
            openFile("/S.bs");
            backdropSprite.readSprite(dataInput);
            backdropSprite.buildImages(0, 0, -1, -1, false);
            backdropSprite.buildImages(1, 0, -1, -1, false);
            backdropSprite.buildImages(2, 0, -1, -1, true);
            closeFile();
         } catch (Exception e) {
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 1, 1);
         }
      }

      if (layers[3] == null) {
         layers[3] = new Sprite(3);
         Sprite.blendPalettes(layers[3]);
         layers[3].buildImages(0, 0, -1, -1, false);
         layers[3].buildImages(1, 0, -1, -1, true);
      }

      audioPlayer.playTrack(-2);
   }

   public static void unloadStageResources() {
      // Only slots 1, 3, 6 and 8 own stage layers. Any other slot just collects.
      if (currentSlot == 1) {
         unloadLayer(21);
         unloadLayer(11);
         unloadLayer(13);
         unloadLayer(15);
         unloadLayer(29);
         unloadLayer(16);
      } else if (currentSlot == 3) {
         unloadLayer(21);
         unloadLayer(8);
         unloadLayer(32);
         unloadLayer(35);
         unloadLayer(26);
         unloadLayer(40);
         unloadLayer(12);
         unloadLayer(43);
      } else if (currentSlot == 6) {
         unloadLayer(11);
         unloadLayer(26);
         unloadLayer(32);
         unloadLayer(21);
         unloadLayer(13);
         unloadLayer(15);
         unloadLayer(45);
         unloadLayer(43);
         unloadLayer(17);
      } else if (currentSlot == 8) {
         unloadLayer(18);
         unloadLayer(8);
         unloadLayer(21);
         unloadLayer(13);
         unloadLayer(15);
         unloadLayer(43);
         unloadLayer(32);
         unloadLayer(49);
      }

      System.gc();
      pauseFor(1);
   }

   public static void flushMemory() {
      System.gc();
      pauseFor(1);
   }

   /**
    * fadeOn false starts the stage fresh and snapshots its state. fadeOn true restarts from that
    * snapshot. player, cameraEntity, actors, chainPositions and chainParams must already be loaded
    * either way.
    */
   private static void enterStage(boolean fadeOn) {
      fadeEnabled = fadeOn;
      maxFuel = 0;
      maxHealth = 0;
      isTimeAttack = false;
      enemyJet = null;
      Actor.comboStep = 0;
      Actor.bonusIdA = 0;
      Actor.bonusIdB = 0;
      Actor.bonusAReady = false;
      Actor.bonusBReady = false;
      Actor.focusIndex = -1;
      Actor.focusSub = -1;
      Actor.stage = -1;
      Actor.lastStage = -1;
      Actor.resumeFlag = false;
      Actor.currentFrameSeq = 0;
      Actor.lastFrameSeq = -1;
      Actor.bossMode = false;
      checkpointReached = false;
      int zIndex;
      if (!fadeOn) {
         layoutWidth = Actor.globalCounter;
         layoutHeight = dragX;
         layoutPadding = dragY;
         // Drop the old map and collect before allocating the new one, so both never have to fit
         // in the heap at once.
         tileMap = null;
         System.gc();
         pauseFor(1);
         // Six rows of 100 ints and a seventh of 300.
         tileMap = new int[7][];

         for(int i = 0; i < 7; ++i) {
            if (i == 6) {
               tileMap[i] = new int[300];
            } else {
               tileMap[i] = new int[100];
            }
         }

         zIndex = Actor.cameraY;
         // chainPositions holds an x,y pair per checkpoint. chainParams holds 9 ints per
         // checkpoint, and fields 6 and 7 (zero-based) are stored divided by 8.
         cameraEntity.posX = chainPositions[zIndex << 1];
         cameraEntity.posY = chainPositions[(zIndex << 1) + 1];
         // Camera origin sits 121 px left and 160 px up from the checkpoint (30976 = 121<<8, 40960
         // = 160<<8), which roughly centres it on a 240x320 screen.
         cameraX2 = cameraEntity.posX - 30976;
         animTick2 = cameraEntity.posY - 40960;
         Actor.coins = chainParams[zIndex * 9 + 8 - 1] / 8;
         Actor.cameraX = chainParams[zIndex * 9 + 7 - 1] / 8;
         // Snapshot of the checkpoint state. The fadeOn branch below restores from exactly these
         // fields, so they must be written here first.
         Actor.frameCounter2 = Actor.cameraY;
         Actor.keyState = Actor.cameraX;
         Actor.bonusCount = Actor.coins;
         player.syncPosition(false);
         player.active3 = false;
         player.initialized = true;
         player.frameIndex2 = keyCodes[charIndex];
         player.updateDrawRect();
         Actor.level = Actor.globalCounter;
         // The two other characters of three. For charIndex 0 these get actions 1 and 2; for
         // charIndex 2, actions 0 and 1.
         actors[ammo].setAction((charIndex + 1) % 3);
         actors[enemySlot].setAction((charIndex + 2) % 3);
         flashTimer = 0;
         maxValue = 0;
         aux1 = 0;
         isPaused = false;
      } else {
         // restart from the saved checkpoint
         zIndex = Actor.cameraY = Actor.frameCounter2;
         cameraEntity.posX = chainPositions[zIndex << 1];
         cameraEntity.posY = chainPositions[(zIndex << 1) + 1];
         cameraX2 = cameraEntity.posX - 30976;
         animTick2 = cameraEntity.posY - 40960;
         Actor.cameraX = Actor.keyState;
         Actor.coins = Actor.bonusCount;
         maxValue = flashTimer;
         player.health = GameData.defaults[5];
         Actor.globalCounter = Actor.level;
         actors[ammo].state = -1;
         actors[enemySlot].state = -1;
         actors[1].dead = false;

         for(int i = 0; i < entityCount; ++i) {
            // Keep only the high nibble of each entity's flags. The low 4 bits are per-attempt
            // state.
            entityFlags[i] = (byte)(entityFlags[i] & 240);
         }

         for(int i = 0; i < activeFlags.length; ++i) {
            activeFlags[i] = 0;
         }

         isPaused = true;
      }

      firstActor = actors.length;
      camDirty = true;
      prevMenuSel = dragX;
      isMuted = false;
      bannerY = 0;
      bannerTimer = 0;
      Actor.attackOn = false;
      resetPools();
      Actor.resetGame2();
      // Bit 16 of field 8 of the checkpoint's params.
      Actor.bgmEnabled = (chainParams[zIndex * 9 + 9 - 1] & 16) != 0;
   }

   private static boolean isInView(int index) {
      if (animTick2 > boundsBuffer[(index << 2) + 3]) {
         return false;
      } else if (animTick2 + 81920 < boundsBuffer[(index << 2) + 1]) {
         return false;
      } else if (cameraX2 > boundsBuffer[(index << 2) + 2]) {
         return false;
      } else {
         // Boxes in boundsBuffer are four ints per index: minX, minY, maxX, maxY. The view is
         // 61440 by 81920, which is 240x320 px shifted left 8 bits. Reject only boxes lying fully
         // above, below, left or right of the view, so a box that just touches an edge still
         // counts as visible.
         return cameraX2 + 61440 >= boundsBuffer[index << 2];
      }
   }
}
