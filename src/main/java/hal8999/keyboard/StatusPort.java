/*
 * Tape channel exposed as a status and data port. Status value 1 marks write readiness and value 2
 * a readable tape. getStatus adds bit 2 only on every divisor-th counted poll, and the same
 * counter gates reads in getFlag and writes in setFlag. stepFrame and onClose reset the counter.
 */
package hal8999.keyboard;

import app.t88.EmulatorControl;
import app.t88.TapeChannel;
import app.panel.MachineConfig;
import hal8999.util.ChoiceOption;

public final class StatusPort extends TapeChannel implements EmulatorControl {
   private int status;
   private int counter;
   private int divisor;

   /**
    * index is ignored; the choices are 0..4.
    */
   public static final ChoiceOption createSettings(int index) {
      return new ChoiceOption(new int[]{0, 1, 2, 3, 4}, "", "", 2);
   }

   public StatusPort(MachineConfig config) {
      super(config, 255);
      this.setDivisor(config.dataDelayOption.value);
   }

   protected final void onUnload() {
      this.status &= -3;
   }

   /**
    * Monitoring hides the tape from reads by clearing value 2.
    */
   protected final void onMonitorChanged(boolean z) {
      if (z) {
         this.status &= -3;
      } else {
         this.status |= 2;
      }

   }

   protected final void onWriteLoad() {
      this.status &= -2;
   }

   protected final void onWriteReady() {
      this.status |= 1;
   }

   public final void onClose() {
      this.counter = 0;
   }

   protected final String getSubLabel() {
      return "BS";
   }

   /**
    * Returns 255 with no tape or while counter is 0, 0 when mask bit 2 is clear, and otherwise the
    * next tape byte.
    */
   public final int getFlag(int mask) {
      if (this.isEmpty()) {
         return 255;
      } else if ((mask & 4) == 0) {
         return 0;
      } else {
         return this.counter == 0 ? 255 : this.read(this.tape.read());
      }
   }

   public final int getStatus() {
      if (this.status == 0) {
         return 0;
      } else {
         // Example: divisor 3 reports status | 4 at counter 0, 3 and 6 and returns 0 in between;
         // counter only advances while status is non-zero.
         return this.counter++ % this.divisor == 0 ? this.status | 4 : 0;
      }
   }

   public final void setFlag(int value) {
      if (this.counter != 0) {
         this.write(value);
      }

   }

   public final void stepFrame() {
      this.counter = 0;
   }

   /**
    * Setting 0 gives divisor 1, so every poll reports status; the argument is returned unchanged.
    */
   public final int setDivisor(int value) {
      this.divisor = value + 1;
      return value;
   }

}
