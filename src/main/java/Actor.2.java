import javax.microedition.lcdui.Graphics;

public final class Actor {
    private static int[] spawnPoints = new int[] { 2752512, 2818048, 2883584, 2949120, 3014656 };
    private static int[][] stepTable = new int[][] { { 15360, 12800 }, { 15360, 38400 },
            { 15360, 64000 }, { 46080, 12800 }, { 46080, 38400 }, { 46080, 64000 } };
    public int frameIndex2;
    public int direction;
    public int action = -1;
    private int frameIndex;
    private int frameTimer;
    private boolean active4 = true;
    public boolean finished;
    public int ownerId;
    public int posX;
    public int posY;
    public int posX2;
    public int posY2;
    public int[] frameSequence;
    public int[] hitbox = new int[4];
    public int[] config;
    public Actor parent;
    public boolean dead2;
    public boolean active3;
    public boolean hidden;
    private int lastX;
    public int state;
    public static int bonusCount;
    public static int globalCounter;
    private static int[] frameSizes = new int[4];
    private static boolean finishing;
    private static int[][] slotTable = new int[5][3];
    private static byte[] byteBufferA;
    private static byte[] byteBufferB;
    private static int defaultState;
    private int animIndex2;
    Actor[] children;

    public final void draw(Graphics graphics, boolean z1) {
        if (GameCanvas.layers[frameIndex2] == null) {
            return;
        }
        // Inactive actors whose animation has finished are skipped entirely.
        if (!active4 && finished) {
            return;
        }
        if (hidden)
            GameCanvas.layers[frameIndex2].setPalette(1);
        else
            GameCanvas.layers[frameIndex2].setPalette(0);
        if (frameIndex2 == 41) {
            if (this == GameCanvas.player || this == GameCanvas.menuItems[4]) {
                // Bit 14 is forced on for the player and menu item 4 whatever their action.
                GameCanvas.layers[frameIndex2].flags |= 1 << 14;
            } else {
                if (action == 35 || action == 36 || action == 42 || action == 22) {
                    GameCanvas.layers[frameIndex2].flags |= 1 << 14;
                } else {
                    GameCanvas.layers[frameIndex2].flags &= ~(1 << 14);
                }
            }
        }
        if (frameIndex2 == 46) {
            if (config[2] == 2 || config[2] == 4) {
                GameCanvas.layers[frameIndex2].flags &= ~(1 << 14);
            } else {
                GameCanvas.layers[frameIndex2].flags |= 1 << 14;
            }
        }
        if (frameIndex2 == 22 && animIndex2 == 7 && GameCanvas.enemyJet.state == 3) {
            return;
        }
        if (frameIndex2 == 22 && animIndex2 == 4 && GameCanvas.enemyJet.state == 3) {
            return;
        }
        if (frameIndex2 == 22 && GameCanvas.enemyJet.state == 2
                && GameCanvas.enemyJet.config[2] == 1) {
            return;
        }
        if (frameIndex2 == 22 && GameCanvas.enemyJet.config[2] == 0
                && GameCanvas.enemyJet.active3) {
            return;
        }
        if (frameIndex2 == 25 && action == 0) {
            GameCanvas.drawFramedRect(0, -1, 0, (0 + posY2 >> 8) - 20, 240, 42);
            // The string is tiled from lastX to the 240-pixel screen edge, stepping 10 pixels per
            // character.
            for (int i5 = 0; this.lastX + i5 < 240; i5 += GameCanvas.getString(1016).length() * 10) {
                GameCanvas.drawText(GameCanvas.getString(1016), this.lastX + i5, (0 + posY2 >> 8) - 5,
                        240, 4, false, 1);
            }
            // The clip is restored to the full 240x320 screen after the framed banner.
            GameCanvas.setClipRect(graphics, 0, 0, 240, 320);
        } else if (frameIndex2 != 33 && frameIndex2 != 34) {
            if (frameIndex2 == 22) {
                Sprite sprite = GameCanvas.layers[frameIndex2];
                Sprite sprite2 = GameCanvas.layers[GameCanvas.enemyJet.frameIndex2];
                if (GameCanvas.enemyJet.state == 3) {
                    if (GameCanvas.enemyJet.action == 8) {
                        // Maps the remaining share of the jet's animation to palettes 2..5. For
                        // example, with 12 frames and frameIndex 2, (12 - 2) / 2 = 5.
                        int i = (sprite2.getFrameIndex(GameCanvas.enemyJet.action)
                                - GameCanvas.enemyJet.frameIndex)
                                / (sprite2.getFrameIndex(GameCanvas.enemyJet.action) / 6);
                        if (i <= 1)
                            i = 2;
                        else if (i > 5)
                            i = 5;
                        sprite.setPalette(i);
                    }
                    if (GameCanvas.enemyJet.action == 9) {
                        int i = GameCanvas.enemyJet.frameIndex
                                / (sprite2.getFrameIndex(GameCanvas.enemyJet.action) / 6);
                        if (i <= 1)
                            i = 2;
                        else if (i > 5)
                            i = 5;
                        sprite.setPalette(i);
                    }
                    if (GameCanvas.enemyJet.action == 13)
                        sprite.setPalette(2);
                }
                if (GameCanvas.enemyJet.state == 5) {
                    int i = GameCanvas.enemyJet.frameIndex
                            / (sprite2.getFrameIndex(GameCanvas.enemyJet.action) / 6);
                    if (i <= 1)
                        i = 2;
                    else if (i > 5)
                        i = 5;
                    sprite.setPalette(i);
                }
            } else if (frameIndex2 == 41 && finishing && ownerId != GameCanvas.hitCount) {
                int i = 0;
                int i2;
                if (GameData.stateModes[state] == 4) {
                    i2 = posY2 + 3840;
                } else {
                    // The beam runs from the screen bottom (320 << 8) when the mode is not 4, and
                    // from the top (0) when it is. It ends 15 pixels (3840 = 15 << 8) beyond
                    // posY2.
                    i = 320 << 8;
                    i2 = posY2 - 3840;
                }
                int i3 = 19;
                // Two beams are drawn, mirrored at +19 and -19 pixels. Each is 9 lines wide,
                // brightening towards a white centre line.
                for (int i4 = 0; i4 < 2; i4++) {
                    graphics.setColor(936954);
                    GameCanvas.drawLine((posX2 >> 8) - 4 + i3, i >> 8, (posX2 >> 8) - 4 + i3,
                            i2 >> 8);
                    GameCanvas.drawLine((posX2 >> 8) + 4 + i3, i >> 8, (posX2 >> 8) + 4 + i3,
                            i2 >> 8);
                    graphics.setColor(1087221);
                    GameCanvas.drawLine((posX2 >> 8) - 3 + i3, i >> 8, (posX2 >> 8) - 3 + i3,
                            i2 >> 8);
                    GameCanvas.drawLine((posX2 >> 8) + 3 + i3, i >> 8, (posX2 >> 8) + 3 + i3,
                            i2 >> 8);
                    graphics.setColor(1752319);
                    GameCanvas.drawLine((posX2 >> 8) - 2 + i3, i >> 8, (posX2 >> 8) - 2 + i3,
                            i2 >> 8);
                    GameCanvas.drawLine((posX2 >> 8) + 2 + i3, i >> 8, (posX2 >> 8) + 2 + i3,
                            i2 >> 8);
                    graphics.setColor(11665407);
                    GameCanvas.drawLine((posX2 >> 8) - 1 + i3, i >> 8, (posX2 >> 8) - 1 + i3,
                            i2 >> 8);
                    GameCanvas.drawLine((posX2 >> 8) + 1 + i3, i >> 8, (posX2 >> 8) + 1 + i3,
                            i2 >> 8);
                    graphics.setColor(16777215);
                    GameCanvas.drawLine((posX2 >> 8) + i3, i >> 8, (posX2 >> 8) + i3, i2 >> 8);
                    i3 = -i3;
                }
            } else if (frameIndex2 == 54) {
                if (config[12] >= 0)
                    GameCanvas.layers[frameIndex2].setPalette(1);
                else
                    GameCanvas.layers[frameIndex2].setPalette(0);
            } else if (this == GameCanvas.player && action <= 4) {
                Graphics graphics2 = graphics;
                Actor actor = this;
                if (actor.children != null) {
                    for (int i = 0; i < actor.children.length
                            && actor.children[i] != null; i++) {
                        actor.children[i].syncPosition(false);
                        Sprite sprite3 = GameCanvas.layers[actor.children[i].frameIndex2];
                        // Trail children fade with index: alpha 114 for i = 0, down to 114 - 5 *
                        // 94 / 5 = 20 for i = 5.
                        sprite3.setAlpha(sprite3.getPalette(), 114 - i * 94 / 5);
                        // Only children at or below the player's y are drawn here. Passing true
                        // also advances their animation.
                        if (actor.children[i].posY2 >= GameCanvas.player.posY2)
                            actor.children[i].draw(graphics2, true);
                        // The layer is shared with every actor using this frame set, so alpha goes
                        // back to opaque before anything else draws with it.
                        sprite3.setAlpha(sprite3.getPalette(), 255);
                        // move the child towards the player's position by at most i << 7
                        Actor actor2 = actor.children[i];
                        int i3 = GameCanvas.player.posX;
                        int i4 = GameCanvas.player.posY;
                        // The cap is i << 7, half a pixel in 8.8 fixed point per index. Child 0
                        // never moves and child 4 moves at most 2 pixels.
                        int i5 = i << 7;
                        int i6 = i4;
                        int i8 = i3;
                        Actor actor3 = actor2;
                        int i9 = actor2.approxDistance(i8, i6);
                        int i11;
                        int i10 = Math.abs(i5);
                        i11 = i10;
                        if (i11 > i9)
                            i11 = i9;
                        if (i11 == 0) {
                            if (actor3.posX == i8 && actor3.posY == i6) {
                            }
                        } else if (i9 >> 8 != 0) {
                            // Each axis gets its share of the capped step, scaled by that axis's
                            // pixel offset over the pixel distance. The check above keeps a
                            // distance under one pixel from dividing by zero.
                            int i12 = i11 * (i8 - actor3.posX >> 8) / (i9 >> 8);
                            int i13 = i11 * (i6 - actor3.posY >> 8) / (i9 >> 8);
                            // A share that rounds to 0 snaps that axis straight to the target, so
                            // the child cannot stall a fraction of a pixel away.
                            if (i12 == 0)
                                actor3.posX = i8;
                            if (i13 == 0)
                                actor3.posY = i6;
                            int i14 = i12 + actor3.posX;
                            int i15 = i13 + actor3.posY;
                            // If the step moved the child past the player on an axis, its side of
                            // the target flips, so it is snapped onto the target instead.
                            if (actor3.posX <= i8 != i14 <= i8)
                                i14 = i8;
                            if (actor3.posY <= i6 != i15 <= i6)
                                i15 = i6;
                            actor3.posX = i14;
                            actor3.posY = i15;
                        }
                    }
                }
            }
        } else {
            GameCanvas.layers[frameIndex2].setPalette(hidden ? 3 : defaultState);
        }
        // Positions are 8.8 fixed point, so shifting right by 8 gives pixels.
        int i = 0 + posX2 >> 8;
        int i2 = 0 + posY2 >> 8;
        int i3 = 0;
        // While a key is held, the sprite shifts 3 pixels up on even key codes and 3 pixels down
        // on odd ones.
        if (GameCanvas.heldKey >= 0)
            i3 = GameCanvas.heldKey % 2 == 0 ? -3 : 3;
        i2 += i3;
        Actor actor = this;
        Sprite sprite = GameCanvas.layers[actor.frameIndex2];
        boolean z2 = sprite != null && sprite
                .getPointCount(sprite.getModuleRef(actor.action, actor.frameIndex)) > 1;
        if (z2) {
            Sprite sprite4 = GameCanvas.layers[frameIndex2];
            sprite4.getPoint(sprite4.getModuleRef(action, frameIndex), 1, frameSizes, 0);
            // Point 1 of the module carries the target size in tenths, where 10 means unscaled.
            int i6 = frameSizes[2] & 0xFF;
            int i7 = frameSizes[3] & 0xFF;
            if (i6 != 10 || i7 != 10) {
                Actor actor2 = this;
                // Inside this branch at least one size differs from 10, so scaled always ends up
                // true here.
                if (i6 == 10 && i7 == 10)
                    GameCanvas.layers[actor2.frameIndex2].scaled = false;
                else
                    GameCanvas.layers[actor2.frameIndex2].scaled = true;
                GameCanvas.layers[actor2.frameIndex2].sourceWidth = Math.abs(10);
                GameCanvas.layers[actor2.frameIndex2].sourceHeight = Math.abs(10);
                GameCanvas.layers[actor2.frameIndex2].targetWidth = Math.abs(i6);
                GameCanvas.layers[actor2.frameIndex2].targetHeight = Math.abs(i7);
                // The position is divided by the same ratio as the size. For example, x = 100 at
                // width 20 becomes 50.
                i = i * 10 / i6;
                i2 = i2 * 10 / i7;
            }
        }
        if (frameIndex2 == 23) {
            if ((GameCanvas.enemyJet.state != 3
                    || GameCanvas.enemyJet.action != 9 && GameCanvas.enemyJet.action != 8
                    && GameCanvas.enemyJet.action != 13) && config[2] != -1) {
                int i5 = config[2] == 0 ? 10 : 11;
                GameCanvas.layers[frameIndex2].paintFrame(graphics, i5,
                        (int) GameCanvas.frameCounter
                                % GameCanvas.layers[frameIndex2].getFrameIndex(10),
                        i, i2, direction, 0, 0);
            }
            if (action == 0 || action == 12 || action == 14) {
                int i5 = 16;
                GameCanvas.layers[frameIndex2].paintFrame(graphics, i5,
                        (int) GameCanvas.frameCounter
                                % GameCanvas.layers[frameIndex2].getFrameIndex(i5),
                        i, i2, direction, 0, 0);
            }
        }
        GameCanvas.layers[frameIndex2].paintFrame(graphics, action, frameIndex, i, i2, direction,
                0, 0);
        // Scaling is cleared after every paint so the shared layer does not scale the next actor
        // that uses it.
        GameCanvas.layers[frameIndex2].scaled = false;
        if (z1) {
            Actor actor2 = this;
            boolean z3;
            if (GameCanvas.layers[actor2.frameIndex2] == null)
                z3 = false;
            else
                z3 = true;
            // A negative frameTimer freezes the animation on its current frame.
            if (z3 && actor2.frameTimer >= 0) {
                int i5 = GameCanvas.layers[actor2.frameIndex2].getFrameIndex(actor2.action,
                        actor2.frameIndex);
                // A frame duration of 0 holds the frame indefinitely.
                if (i5 == 0)
                    return;
                actor2.frameTimer++;
                if (i5 <= actor2.frameTimer) {
                    actor2.frameTimer = 0;
                    actor2.frameIndex++;
                    if (actor2.frameIndex >= GameCanvas.layers[actor2.frameIndex2]
                            .getFrameIndex(actor2.action))
                        actor2.frameIndex = 0;
                    // finished is only ever set here, never cleared, once the last frame of the
                    // action is reached.
                    if (actor2.frameIndex == GameCanvas.layers[actor2.frameIndex2]
                            .getFrameIndex(actor2.action) - 1)
                        actor2.finished = true;
                }
            }
        }
    }
}
