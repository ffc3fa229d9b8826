/*
 * Port handler behind the sound PpiController that forwards each write to the sound board: setPage
 * and setCursor2 go to the two chip registers, and setWindow goes to the frequency write. setBank
 * is ignored and every read returns 0; setTarget must be called before any write.
 */
package hal8999.keyboard;

import app.t88.EmulatorControl;
import hal8999.u80.sound.BaseBoard;

public final class SoundControl implements EmulatorControl {
   public static final String label = null;
   private BaseBoard target;

   SoundControl() {
   }

   final void setTarget(BaseBoard target) {
      this.target = target;
   }

   public final void setBank(int bank) {
   }

   public final void setPage(int page) {
      this.target.writeChip1(page);
   }

   public final void setCursor2(int i) {
      this.target.writeChip2(i);
   }

   public final void setWindow(int index, int flags) {
      this.target.writeFrequency(index, flags);
   }

   public final int getWidth() {
      return 0;
   }

   public final int getHeight() {
      return 0;
   }

   public final int getDepth() {
      return 0;
   }
}
