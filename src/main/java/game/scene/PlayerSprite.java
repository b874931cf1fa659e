/*
 * Controls the player's sprite each tick. When a scripted animation runs, it defers to Sprite and
 * copies position and direction from shared GameScene state. Otherwise it moves by
 * GameScene.keyPress, 3 pixels sideways or 2 vertically, cycles walking frames and undoes any
 * blocked move. onUpdate reads contacts into GameScene.aktId and raises turnPending when a type-8
 * event for the current level and that id still has state zero. The next advanceAnimation then
 * pushes the player back and requests vibration. draw paints a shadow, only when music is on, and
 * then the sprite frame.
 */
package game.scene;

import javax.microedition.lcdui.Graphics;

import cat.ui.SoundCanvas;

public class PlayerSprite extends Sprite {
   private static short[] spriteRect = new short[]{0, 0, 24, 29};
   private static short[] shadowRect = new short[]{479, 0, 21, 7};
   private static short[] shadowRectAlt = new short[]{479, 7, 21, 7};
   /**
    * 0 moves right, 1 left, 2 down and 3 up. It indexes stepFrames, offsets and moveFrames.
    */
   private int direction;
   private short[] stepFrames = new short[]{1, 10, 12, 15};
   private int[] offsets = new int[]{2, 0, 1, 1};
   /**
    * Holds the last keyPress action, not a direction. Because it starts at 1000, the first tick
    * always restarts the walk cycle.
    */
   private int lastDirection = 1000;
   private boolean turnPending = false;
   /**
    * The horizontal rows have six frames and the vertical rows four, matching the wrap limits 5
    * and 3 below.
    */
   private byte[][] moveFrames = new byte[][]{{0, 1, 2, 3, 4, 5}, {11, 10, 9, 8, 7, 6}, {13, 12, 14, 12}, {16, 15, 17, 15}};
   private int frameStep;

   public PlayerSprite(byte kind, byte frameCount, byte state, byte ticksPerFrame, int x, int y, Stage stage, short direction) {
      super(kind, frameCount, state, ticksPerFrame, x, y, spriteRect, stage, (byte)1);
      this.direction = direction;
      this.passive = true;
   }

   public void advanceAnimation() {
      GameScene.bConfirm = false;
      if(this.hasAnimation()) {
         super.advanceAnimation();
         GameScene.xObj = this.x;
         GameScene.yObj = this.y;
         this.direction = GameScene.aktEvent;
         GameScene.bConfirm = true;
      } else {
         int oldX = this.x;
         int oldY = this.y;
         int action = GameScene.keyPress;
         // A new key restarts the cycle. Without this, a step index of 4 or 5 left over from
         // walking sideways would overrun a four-frame vertical row.
         if(this.lastDirection != action) {
            this.frameStep = 0;
         }

         if(action == 0) {
            this.frame = (byte)this.stepFrames[this.direction];
            this.frameStep = 0;
         } else if(action == 1) {
            this.direction = 1;
            this.x -= 3;
            // Holding left shows frames 11, 10, 9, 8, 7, 6 and then wraps.
            this.frame = this.moveFrames[this.direction][this.frameStep];
            ++this.frameStep;
            if(this.frameStep > 5) {
               this.frameStep = 0;
            }
         } else if(action == 2) {
            this.direction = 0;
            this.x += 3;
            this.frame = this.moveFrames[this.direction][this.frameStep];
            ++this.frameStep;
            if(this.frameStep > 5) {
               this.frameStep = 0;
            }
         } else if(action == 3) {
            this.direction = 3;
            this.y -= 2;
            this.frame = this.moveFrames[this.direction][this.frameStep];
            ++this.frameStep;
            if(this.frameStep > 3) {
               this.frameStep = 0;
            }
         } else if(action == 4) {
            this.direction = 2;
            this.y += 2;
            this.frame = this.moveFrames[this.direction][this.frameStep];
            ++this.frameStep;
            if(this.frameStep > 3) {
               this.frameStep = 0;
            }
         }

         // A blocked move reverts both axes, so the sprite simply stays put that tick.
         if(this.isBlocked(this.x, this.y)) {
            this.x = oldX;
            this.y = oldY;
         }

         // push the player back a step from the triggered spot
         if(this.turnPending) {
            // The push is horizontal even after vertical moves. For example, oldX 100 facing left
            // gives x 103, and any other direction gives 97.
            if(this.direction == 1) {
               this.x = oldX + 3;
            } else {
               this.x = oldX - 3;
            }

            this.y = oldY;
            GameScene.bVibrate = true;
            this.turnPending = false;
         } else {
            // Skipped on a push-back tick, so GameScene.xObj, yObj, aktEvent and lastDirection keep
            // their previous values then.
            this.lastDirection = action;
            GameScene.xObj = this.x;
            GameScene.yObj = this.y;
            GameScene.aktEvent = this.direction;
         }
      }
   }

   public int[] getContactKey() {
      return new int[]{this.kind, 1, this.direction, this.y, this.height};
   }

   public void onUpdate() {
      for(int row = 0; row < this.getContactCount(); ++row) {
         int[] contact = this.getContact(row);
         // Only slot values 3 to 11 are taken, and the last matching row wins. GameScene.aktId
         // keeps its old value when no row matches.
         if(contact != null && contact[1] >= 3 && contact[1] <= 11) {
            // contact[1] is the second element of each row that getContact returns.
            GameScene.aktId = contact[1];
         }
      }

      for(int index = 0; index < GameData.events.length; ++index) {
         short[] event = GameData.events[index];
         // An event matches when element 0 is 8, element 3 is the current level, element 2 is -1,
         // element 1 is aktId, and the state slot named by element 4 is still zero.
         if(event[0] == 8 && event[3] == GameScene.level && event[2] == -1 && event[1] == GameScene.aktId && GameScene.states[event[4]] == 0) {
            this.turnPending = true;
         }
      }

   }

   public void draw(Graphics graphics, int x, int y) {
      // Frame -1 draws nothing, not even the shadow.
      if(this.frame != -1) {
         if(GameScene.musicOn) {
            if(this.frame != 20) {
               SoundCanvas.drawRepeatedImage(graphics, this.stage.images[2], 0, x + this.offsets[this.direction], y + 24, shadowRect);
            } else {
               SoundCanvas.drawRepeatedImage(graphics, this.stage.images[2], 0, x + this.offsets[this.direction], y + 24, shadowRectAlt);
            }
         }

         byte frame = this.frame;
         int drawY = y;
         // Frame 20 reuses image frame 19, raised 5 pixels, with the alternate shadow rectangle.
         if(frame == 20) {
            frame = 19;
            drawY = y - 5;
         }

         SoundCanvas.drawRepeatedImage(graphics, this.stage.images[2], frame, x, drawY, spriteRect);
      }

   }

   public void setDirection(int direction) {
      this.direction = direction;
   }
}
