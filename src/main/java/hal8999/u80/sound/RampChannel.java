/*
 * Generates a square wave whose pitch sweeps: each nextStep adds a ramp-table step to a 16-bit
 * phase while a position counter moves through the table and stops at its end. Parameters 2 and 3
 * rebuild the table, 1 sets the sweep speed, and bit 3 in parameter 0 restarts the sweep.
 */
package hal8999.u80.sound;

import hal8999.sound.StepGenerator;

public final class RampChannel extends StepGenerator {
   private int sampleRate;
   private int[] ramp;
   private int position;
   private int rate;
   private int phase;
   private int baseStep;
   private int maxStep;
   private int limit;
   private int sweepValue;

   // Fills a falling ramp from end down to start; the last entry is silence.
   private static void fillRamp(int[] ramp, int start, int end) {
      int range = end - start;

      for(int i = 0; i < ramp.length; ++i) {
         // Entry 0 equals end and later entries fall toward start, so the pitch drops as the sweep
         // advances.
         ramp[i] = start + (ramp.length - i) * range / ramp.length;
      }

      ramp[ramp.length - 1] = 0;
   }

   public RampChannel(int resistor, int capacitance, int sampleRate, int limit, int speed, int sweepValue) {
      this.baseStep = computeStepRate(750000, 1500, sampleRate);
      this.maxStep = this.baseStep * 10;
      this.sampleRate = sampleRate;
      this.ramp = new int[65536];
      this.sweepValue = sweepValue;
      this.setParameter(2, limit);
      this.setParameter(1, speed);
   }

   public final void setParameter(int index, int value) {
      switch(index) {
      case 0:
         if ((value & 8) == 8) {
            this.position = 0;
         }
         break;
      case 1:
         // rate spreads the 2^22 position range over value*sampleRate/1000 samples, e.g. value 100
         // at 44100 Hz gives 4410 samples and rate 951.
         this.rate = 4194304 / (value * this.sampleRate / 1000);
         break;
      case 2:
         this.limit = value;
         fillRamp(this.ramp, this.baseStep, this.baseStep + this.limit * (this.maxStep - this.baseStep) / 100);
         break;
      case 3:
         this.sweepValue = value;
         fillRamp(this.ramp, this.baseStep, this.baseStep + this.limit * (this.maxStep - this.baseStep) / 100);
      }

   }

   public final int nextStep(int tick) {
      int output = (this.phase >>> 15) - 1;
      this.phase = this.phase + this.ramp[this.position >>> 6] & 0xffff;
      // position>>>6 indexes the 65536 ramp entries; once clamped at 4194303 the position stays
      // put, and the zeroed last entry stops the phase from moving.
      if (this.position < 4194303 && (this.position += this.rate) > 4194303) {
         this.position = 4194303;
      }

      return output;
   }
}
