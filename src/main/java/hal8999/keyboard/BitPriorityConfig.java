/*
 * Interrupt controller with eight request levels held as a bitmask, delivering the lowest set
 * level as an 8-bit restart opcode. interrupt raises level 0, hasRequest reports the request and
 * re-arms level 0 in step mode, and takeVector and peekVector scan for the lowest set bit.
 */
package hal8999.keyboard;

import hal8999.util.Log;

public final class BitPriorityConfig extends Config {
   /**
    * Level n maps to bitValues[n] and rstOpcodes[n]; level 0 gives 255 and level 7 gives 199.
    */
   private static final int[] bitValues = new int[]{1, 2, 4, 8, 16, 32, 64, 128};
   private static final int[] rstOpcodes = new int[]{255, 247, 239, 231, 223, 215, 207, 199};
   private boolean stepEnabled;
   private boolean pending;
   private boolean enabled;
   private int requests;

   protected BitPriorityConfig() {
   }

   public BitPriorityConfig(int mode) {
      this.setStepMode(mode);
      this.reset();
   }

   public final void setStepMode(int mode) {
      // Step mode is on when mode bit 0 is clear; turning it off drops the level 0 request and
      // recomputes pending from the rest.
      boolean step = (mode & 1) == 0;
      Log.flag("StepMode", step);
      this.stepEnabled = step;
      if (!step) {
         this.requests &= ~bitValues[0];
         this.pending = this.requests != 0;
      }

   }

   public final void setLevel(boolean level) {
   }

   public final void disable() {
      this.enabled = false;
   }

   public final void enable() {
      this.enabled = true;
   }

   public final void reset() {
      this.pending = false;
      this.requests = 0;
      this.enabled = true;
   }

   public final void interrupt() {
      this.pending = true;
      this.requests |= bitValues[0];
   }

   /**
    * The result uses pending as it was before the call; pending is then overwritten with
    * stepEnabled, so step mode re-raises level 0 on every poll and otherwise pending is cleared.
    */
   protected final boolean hasRequest() {
      boolean busy = this.pending && this.enabled;
      if ((this.pending = this.stepEnabled)) {
         this.requests |= bitValues[0];
      }

      return busy;
   }

   /**
    * Example: requests 0b0110 stops at bit 1, returns 247 and leaves 0b0100 with pending true.
    * With no requests the scan stops at bit 7 and returns 199.
    */
   protected final int takeVector() {
      int remaining = this.requests;

      int bit;
      for(bit = 0; bit < 7 && (remaining & 1) != 1; remaining >>>= 1) {
         ++bit;
      }

      this.requests &= ~bitValues[bit];
      this.pending = this.requests != 0;
      return rstOpcodes[bit];
   }

   protected final int peekVector() {
      int remaining = this.requests;

      int bit;
      for(bit = 0; bit < 7 && (remaining & 1) != 1; remaining >>>= 1) {
         ++bit;
      }

      return rstOpcodes[bit];
   }
}
