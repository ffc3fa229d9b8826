/*
 * Models two NE555 oscillators, A and B, summed into one sample. Each has a 256-entry table
 * holding one pulse period at the current volume and a 16-bit phase whose top byte indexes it;
 * writeSelect starts or parks both from bits 7 and 6, and setRegister rebuilds tables and steps
 * when volume or a frequency knob changes.
 */
package hal8999.u80.sound;

import hal8999.util.Log;

public final class SoundBasicBoard extends BaseBoard {
   public static final String NAME = "Sound BASIC - NE555 x2 (PPI@TKBS:PB6,7)";
   private static final int[] vr1Steps = new int[]{100000, 80000, 60000, 40000, 20000, 0};
   private static final int[] vr2Steps = new int[]{50000, 40000, 30000, 20000, 10000, 0};
   private int sampleRate;
   private int volume;
   private int resistorA;
   private int phaseA;
   private int stepA;
   private int rateA;
   private int resistorB;
   private int phaseB;
   private int stepB;
   private int rateB;
   private int[] tableA;
   private int[] tableB;
   private int lastSample;

   // Fills the table with the NE555 duty cycle and returns the phase step per sample.
   private static final int fillTable(int[] table, int level, int resistor1, int resistor2, int capacitance, int sampleRate) {
      // High time uses both resistors and low time only resistor2, with capacitance in picofarads:
      // VR1 at 5 gives A 15000 + 15000 ohms and 10000 pF, a high time near 208 and a period near
      // 312 microseconds, so 170 of 256 entries hold the level.
      double highTime = 0.693D * (resistor1 + resistor2) * capacitance / 1.0E12D;
      double period = highTime + 0.693D * resistor2 * capacitance / 1.0E12D;
      int highCount = (int)(table.length * highTime / period);

      for(int i = 0; i < highCount; ++i) {
         table[i] = level;
      }

      for(int i = highCount; i < table.length; ++i) {
         table[i] = 0;
      }

      // The returned step makes the 16-bit phase wrap once per period; for that example at 44100
      // Hz it is 65536 / (0.000312 * 44100), about 4765.
      highCount = (int)(65536.0D / (period * sampleRate));
      return highCount;
   }

   public SoundBasicBoard(int sampleRate, int[] settings) {
      Log.info("OPT", NAME);
      this.sampleRate = sampleRate;
      // Volume is stored while the tables are still null, so case 0 stops early; the knobs that
      // follow then fill the tables with that volume, which is why this order must be kept.
      this.setRegister(0, settings[0]);
      this.tableA = new int[256];
      this.tableB = new int[256];
      this.setRegister(1, settings[1]);
      this.setRegister(2, settings[2]);
      // Phase 65535 points at entry 255, which always falls in the zero part because the high time
      // is shorter than the period, so both oscillators start silent.
      this.phaseA = 65535;
      this.phaseB = 65535;
   }

   public final void writeSelect(int value) {
      // A set bit restarts its oscillator from phase 0; a clear bit parks it on the silent entry
      // 255 with step 0.
      if ((value & 64) == 64) {
         this.phaseB = 0;
         this.stepB = this.rateB;
      } else {
         this.phaseB = 65535;
         this.stepB = 0;
      }

      if ((value & 128) == 128) {
         this.phaseA = 0;
         this.stepA = this.rateA;
      } else {
         this.phaseA = 65535;
         this.stepA = 0;
      }

   }

   public final void resume() {
      this.phaseA = 65535;
      this.phaseB = 65535;
      this.stepA = 0;
      this.stepB = 0;
   }

   public final int skipSample() {
      int sample = this.tableA[this.phaseA >>> 8] + this.tableB[this.phaseB >>> 8];
      this.phaseA = this.phaseA + this.stepA & 0xffff;
      this.phaseB = this.phaseB + this.stepB & 0xffff;
      return sample;
   }

   public final int nextSample() {
      this.lastSample = this.tableA[this.phaseA >>> 8] + this.tableB[this.phaseB >>> 8];
      this.phaseA = this.phaseA + this.stepA & 0xffff;
      this.phaseB = this.phaseB + this.stepB & 0xffff;
      return this.lastSample;
   }

   public final int getLastSample() {
      return this.lastSample;
   }

   public final void setRegister(int index, int value) {
      switch(index) {
      case 0:
         // Knob 5 gives 16384, knob 1 gives 1024 and knob 0 gives silence.
         this.volume = value == 0 ? 0 : 16384 >>> 5 - value;
         if (this.tableA == null) {
            break;
         }

         this.rateA = fillTable(this.tableA, this.volume, 15000, this.resistorA, 10000, this.sampleRate);
         this.rateB = fillTable(this.tableB, this.volume, 5600, this.resistorB, 22000, this.sampleRate);
         // Only running oscillators pick up the new rate, so a stopped one stays parked at
         // silence.
         if (this.stepA != 0) {
            this.stepA = this.rateA;
         }

         if (this.stepB != 0) {
            this.stepB = this.rateB;
         }
         break;
      case 1:
         this.resistorA = 15000 + vr1Steps[value];
         this.rateA = fillTable(this.tableA, this.volume, 15000, this.resistorA, 10000, this.sampleRate);
         if (this.stepA != 0) {
            this.stepA = this.rateA;
         }
         break;
      case 2:
         this.resistorB = 47000 + vr2Steps[value];
         this.rateB = fillTable(this.tableB, this.volume, 5600, this.resistorB, 22000, this.sampleRate);
         if (this.stepB != 0) {
            this.stepB = this.rateB;
         }
      }

   }

   public final String getNameOf(int index) {
      switch(index) {
      case 0:
         return "Sound BASIC : Volume";
      case 1:
         return "Sound BASIC : VR1(freq.)";
      case 2:
         return "Sound BASIC : VR2(freq.)";
      default:
         return null;
      }
   }
}
