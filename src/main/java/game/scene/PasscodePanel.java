/*
 * Runs a small modal panel in one of three modes chosen by the constructor: mode 0 pages through
 * cards stored as three bytes each, mode 1 collects up to four digits and checks them against
 * GameData.passcode, and mode 2 shows a blackout. The constructor sets up the chosen mode, then
 * the owner calls handleKey for each key and paint for each frame. handleKey returning true means
 * the panel is finished. In mode 1 the outcome is written into GameScene.states[22] to [25].
 */
package game.scene;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class PasscodePanel {
   private GameScene game;
   private byte mode;
   private byte[] frames;
   private static Random random = new Random();
   private int frameCount;
   private int frameIndex;
   private int digitCount;
   private byte[] digits;
   private int failCount;

   public PasscodePanel(GameScene game, byte mode, byte[] frames) {
      this.game = game;
      this.mode = mode;
      this.frames = frames;
      if(mode == 0) {
         // each frame takes three bytes
         this.frameCount = frames.length / 3;
         this.frameIndex = 0;
      }

      if(mode == 1) {
         this.startPasscode();
      }

      if(mode == 2) {
         this.startBlackout();
      }

   }

   private void startPasscode() {
      this.digits = new byte[4];
      this.digitCount = 0;
      this.failCount = 0;
      this.game.loadLevel(100);
   }

   private void startBlackout() {
      this.game.ktuNachricht = -1;
      this.game.loadLevel(101);
   }

   /**
    * Returns true once the panel should close. Key -22 closes modes 1 and 2 at once, but in mode 0
    * it first advances one frame. With frameCount 2, the first press moves frameIndex to 1 and
    * returns false, and the second moves it to 2 and returns true.
    */
   public boolean handleKey(int key) {
      if(key == -22) {
         if(this.mode == 0) {
            ++this.frameIndex;
            if(this.frameIndex < this.frameCount) {
               return false;
            }
         }

         return true;
      }

      if(this.mode == 1) {
         // A submit with fewer than four digits, or any wrong digit, counts as one failure,
         // because the loop breaks at the first mismatch.
         if(key == -21) {
            boolean matches = true;
            int index = 0;

            while(true) {
               if(index >= 4) {
                  break;
               }

               // The digitCount check keeps digits left over from an earlier, longer entry from
               // being compared.
               if(index >= this.digitCount || GameData.passcode[index] != this.digits[index]) {
                  matches = false;
                  ++this.failCount;
                  // third wrong attempt ends the entry
                  if(this.failCount >= 3) {
                     GameScene.states[22] = 0;
                     GameScene.states[23] = 100;
                     GameScene.states[24] = 100;
                     return true;
                  }
                  break;
               }

               ++index;
            }

            if(!matches) {
               // The entry is cleared, but the fail count is kept across attempts.
               this.digitCount = 0;
               return false;
            } else {
               GameScene.states[22] = 100;
               GameScene.states[23] = 100;
               GameScene.states[24] = 0;
               // states[25] is set only while states[26] is still zero.
               if(GameScene.states[26] == 0) {
                  GameScene.states[25] = 1;
               }

               return true;
            }
         } else {
            // '#' deletes the last digit, '0'..'9' append one
            if(key == 35 && this.digitCount != 0) {
               --this.digitCount;
            } else if(this.digitCount != 4 && key >= 48 && key <= 57) {
               // Typing more than four digits is ignored.
               this.digits[this.digitCount] = (byte)(key - 48);
               ++this.digitCount;
            }

            return false;
         }
      } else {
         return false;
      }
   }

   public boolean paint(Graphics graphics) {
      if(this.mode == 0) {
         this.game.drawCard(graphics, this.frames[this.frameIndex * 3 + 1], this.frames[this.frameIndex * 3], this.frames[this.frameIndex * 3 + 2]);
      } else if(this.mode == 1) {
         this.game.drawOptionBox(graphics, 30, 19, this.digitCount);
      } else if(this.mode == 2) {
         this.game.drawBlackout(graphics);
      }

      // Always false, whatever mode was drawn.
      return false;
   }

   /**
    * Takes a random int, makes it non-negative and reduces it by bound with integer division. For
    * example, value 17 with bound 5 gives 17 - 3 * 5 = 2.
    */
   public byte randomByte(int bound) {
      int value = random.nextInt();
      if(value < 0) {
         value *= -1;
      }

      // value modulo bound
      return (byte)(value - value / bound * bound);
   }

   public byte getMode() {
      return this.mode;
   }

   public byte getFirstFrame() {
      // In mode 0 this is the byte that paint passes as drawCard's second argument for the first
      // card.
      return this.frames[0];
   }
}
