/*
 * Interrupt controller with a signal source, three maskable levels and a base request, each a bit
 * of requests: 16 is the signal, 2, 4 and 8 are the levels, and 1 is the base. setMask and getMask
 * translate between a control value and priorityMask, and acceptFlag reports whether anything
 * unmasked is pending. takeVector and peekVector pick the winner in the order 16, 2, 4, 8, 1. In
 * step mode with the level set, request 2 is raised by the delay countdown in acceptFlag.
 */
package hal8999.keyboard;

import hal8999.util.Log;

public final class PriorityConfig extends Config {
   private int enableBits;
   /**
    * Delay that setStepMode loads: 2 after setLevel(true), 0 after setLevel(false).
    */
   private int maskDefault;
   private int delay;
   private int requests;
   private int priorityMask;

   public PriorityConfig(int mode) {
      this.setStepMode(mode);
      this.reset();
   }

   /**
    * Step mode (mode bit 0 clear) lets the delay countdown raise request 2; leaving step mode
    * drops any pending request 2.
    */
   public final void setStepMode(int mode) {
      boolean step = (mode & 1) == 0;
      Log.flag("StepMode", step);
      if (step) {
         this.enableBits = 2;
         this.delay = this.maskDefault;
      } else {
         this.enableBits = 0;
         this.delay = 0;
         this.requests &= -3;
      }

   }

   public final void setLevel(boolean level) {
      if (level) {
         this.maskDefault = 2;
         this.delay = 2;
      } else {
         this.maskDefault = 0;
         this.delay = 0;
         this.requests &= -3;
      }

   }

   /**
    * Leaves enableBits and maskDefault as setStepMode and setLevel set them.
    */
   public final void reset() {
      this.delay = 0;
      this.priorityMask = 1;
      this.requests = 0;
   }

   public final void interrupt() {
      this.requests |= 1;
   }

   /**
    * The signal argument is ignored; any call raises request 16.
    */
   public final void onSignal(int signal) {
      this.requests |= 16;
   }

   /**
    * Bit 4 cancels request 2. With bit 3 set, bits 0, 1 and 2 mask requests 8, 4 and 2 when set;
    * e.g. 0x08 gives mask 15 and 0x0F gives 1, so request 1 is never masked.
    */
   protected final void setMask(int value) {
      if ((value & 16) == 16) {
         this.requests &= -3;
      }

      if ((value & 8) == 8) {
         this.priorityMask = (value & 1 ^ 1) << 3 | (value & 2 ^ 2) << 1 | (value & 4 ^ 4) >>> 1 | 1;
      }

   }

   /**
    * Inverse of setMask: requests 8, 4 and 2 appear at bits 4, 5 and 6, and bits 0..2 are set for
    * each masked level; e.g. mask 15 with request 4 pending gives 0x20.
    */
   protected final int getMask() {
      return (this.requests & 8) << 1 | (this.requests & 4) << 3 | (this.requests & 2) << 5 | (this.priorityMask & 8) >>> 3 ^ 1 | (this.priorityMask & 4) >>> 1 ^ 2 | (this.priorityMask & 2) << 1 ^ 4;
   }

   /**
    * A pending signal is accepted even when z is true; otherwise z blocks acceptance and skips the
    * delay countdown, which raises enableBits once it reaches 0.
    */
   protected final boolean acceptFlag(boolean z) {
      if ((this.requests & 16) == 16) {
         return true;
      } else if (z) {
         return false;
      } else {
         if (this.delay > 0 && --this.delay == 0) {
            this.requests |= this.enableBits;
         }

         return (this.requests & this.priorityMask) != 0;
      }
   }

   /**
    * When nothing unmasked is active, falls through to clearing request 1 and returning 255.
    */
   protected final int takeVector() {
      int active;
      if ((this.requests & 16) == 16) {
         this.requests &= -17;
         return 1024;
      } else {
         active = this.requests & this.priorityMask;
         if ((active & 2) == 2) {
            this.requests &= -3;
            return 256;
         } else if ((active & 4) == 4) {
            this.requests &= -5;
            return 512;
         } else if ((active & 8) == 8) {
            this.requests &= -9;
            return 768;
         } else {
            this.requests &= -2;
            return 255;
         }
      }
   }

   protected final int peekVector() {
      int active;
      if ((this.requests & 16) == 16) {
         return 1024;
      } else {
         active = this.requests & this.priorityMask;
         if ((active & 2) == 2) {
            return 256;
         } else if ((active & 4) == 4) {
            return 512;
         } else {
            return (active & 8) == 8 ? 768 : 255;
         }
      }
   }
}
