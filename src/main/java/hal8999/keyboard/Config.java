/*
 * Single-source interrupt controller whose base methods deliver vector 255. interrupt sets
 * pending, hasRequest reports it only while the controller is enabled, and takeVector or reset
 * clear it.
 */
package hal8999.keyboard;

import hal8999.emu.core.Controller;
import hal8999.util.Log;

public class Config extends Controller {
   private boolean stepEnabled;
   private boolean pending;
   private boolean enabled;

   protected Config() {
   }

   public Config(int mode) {
      this.setStepMode(mode);
      this.reset();
   }

   public void setStepMode(int mode) {
      // Step mode is on when mode bit 0 is clear; turning it off cancels a pending request.
      boolean step = (mode & 1) == 0;
      Log.flag("StepMode", step);
      this.stepEnabled = step;
      if (!step) {
         this.pending = false;
      }

   }

   /**
    * No-op here; PriorityConfig overrides it.
    */
   public void setLevel(boolean level) {
   }

   public void disable() {
      this.enabled = false;
   }

   public void enable() {
      this.enabled = true;
   }

   public void reset() {
      this.pending = false;
      this.enabled = true;
   }

   public void interrupt() {
      this.pending = true;
   }

   /**
    * A request raised while disabled is kept for a later poll, and step mode sets pending again on
    * each poll, so requests repeat.
    */
   protected boolean hasRequest() {
      boolean busy = this.pending && this.enabled;
      this.pending = this.stepEnabled || this.pending && !this.enabled;
      return busy;
   }

   protected int takeVector() {
      this.pending = false;
      return 255;
   }

   protected int peekVector() {
      return 255;
   }
}
