/*
 * Port handler behind the screen PpiController. Writes drive screen flipping, the color bits and
 * the board's select register, and reads are answered by the keyboard. bsScreen is null except on
 * the color variant, so each color call is guarded.
 */
package hal8999.keyboard;

import app.t88.EmulatorControl;
import hal8999.u80.display.BasicStationScreen;
import hal8999.u80.display.BsCa01Screen;
import hal8999.u80.sound.BaseBoard;

public final class ScreenControl implements EmulatorControl {
   public static final String label = null;
   private BsKeyboard keyboard;
   private BasicStationScreen basicScreen;
   private BsCa01Screen bsScreen;
   private BaseBoard target;

   ScreenControl(BsKeyboard keyboard, BasicStationScreen basicScreen, BsCa01Screen bsScreen) {
      this.keyboard = keyboard;
      this.basicScreen = basicScreen;
      this.bsScreen = bsScreen;
   }

   public final BasicStationScreen getScreen() {
      return this.basicScreen;
   }

   final BsCa01Screen getColorScreen() {
      return this.bsScreen;
   }

   final void setTarget(BaseBoard target) {
      this.target = target;
   }

   /**
    * Ignores bank; sets all four color bits on the color screen and calls setFlip(2).
    */
   public final void setBank(int bank) {
      if (this.bsScreen != null) {
         this.bsScreen.setColorBits(15);
      }

      this.basicScreen.setFlip(2);
   }

   public final void setPage(int page) {
   }

   /**
    * The same value goes to the board select and, on the color variant, to the color bits.
    */
   public final void setCursor2(int i) {
      this.target.writeSelect(i);
      if (this.bsScreen != null) {
         this.bsScreen.setColorBits(i);
      }

   }

   /**
    * index reaches setFlip only when the low four bits of flags are all zero.
    */
   public final void setWindow(int index, int flags) {
      if ((flags & 15) == 0) {
         this.basicScreen.setFlip(index);
      }
   }

   /**
    * The three reads return keyboard data, the extra row and the status poll from BsKeyboard.
    */
   public final int getWidth() {
      return this.keyboard.consumeData();
   }

   public final int getHeight() {
      return this.keyboard.getExtraRow();
   }

   public final int getDepth() {
      return this.keyboard.pollStatus();
   }
}
