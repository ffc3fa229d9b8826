/*
 * Produces a square wave for SoundEffectorBoard while stepping through an eight-slot sequence:
 * each slot either switches to one of two frequency steps and opens the board's gate, or closes
 * the gate and keeps the previous step. Parameter 0 selects the sequence, 1 the slot length, and 2
 * and 3 the two steps.
 */
package hal8999.u80.sound;

import hal8999.sound.StepGenerator;

public final class ToneChannel extends StepGenerator {
   // Step index per slot; -1 gates the output off.
   private static final int[][] sequences = new int[][]{{0, -1, 0, -1, 0, -1, 0, -1}, {0, 1, 0, -1, 0, -1, 0, -1}};
   private SoundEffectorBoard effector;
   private int sampleRate;
   private int phase;
   private int baseStep;
   private int maxStep;
   private int currentStep;
   private int[] steps;
   private int delay;
   private int period;
   private int counter;
   private int mode;

   public ToneChannel(int resistor, int capacitance, int sampleRate, SoundEffectorBoard effector, int tempo, int freq1, int freq2) {
      this.baseStep = computeStepRate(750000, 1500, sampleRate);
      this.maxStep = this.baseStep * 10;
      this.steps = new int[2];
      this.effector = effector;
      this.sampleRate = sampleRate;
      this.setParameter(1, tempo);
      this.setParameter(2, freq1);
      this.setParameter(3, freq2);
   }

   public final void setParameter(int index, int value) {
      switch(index) {
      case 0:
         this.mode = value;
         break;
      case 1:
         // Slot length in samples, e.g. 100 at 44100 Hz gives 4410; a slot then lasts period + 1
         // calls because the loading call also counts.
         this.period = value * this.sampleRate / 1000;
         break;
      case 2:
      case 3:
         // The value is a percentage between baseStep and ten times baseStep: 50 gives 5.5 times
         // baseStep.
         this.steps[index - 2] = this.baseStep + value * (this.maxStep - this.baseStep) / 100;
      }

   }

   public final int nextStep(int tick) {
      if (this.delay == 0) {
         int slot = sequences[this.mode][this.counter];
         this.counter = this.counter + 1 & 7;
         if (slot == -1) {
            this.effector.setGate(false);
         } else {
            this.currentStep = this.steps[slot];
            this.effector.setGate(true);
         }

         this.delay = this.period;
      } else {
         --this.delay;
      }

      int output = (this.phase >>> 15) - 1;
      this.phase = this.phase + this.currentStep & 0xffff;
      return output;
   }
}
