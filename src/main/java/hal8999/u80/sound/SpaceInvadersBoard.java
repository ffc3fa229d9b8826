/*
 * Mixes two SoundChannels and a square-wave beeper into one sample. Channel 1 takes steps from a
 * RampChannel or a TableStepGenerator, channel 2 from a LinearStepGenerator or a
 * TableStepGenerator; writeChip1 and writeChip2 route one control byte each, writeFrequency picks
 * one of four beeper pitches, and setRegister maps twelve knobs through fixed six-entry tables.
 * skipSample sums both channels minus the beeper.
 */
package hal8999.u80.sound;

import hal8999.sound.LinearStepGenerator;
import hal8999.sound.SoundChannel;
import hal8999.sound.StepGenerator;
import hal8999.sound.TableStepGenerator;
import hal8999.util.Log;

public final class SpaceInvadersBoard extends BaseBoard {
   public static final String NAME = "Space Invaders Sound - SN76477 x2 (PPI@TKBS:7DF0-3)";
   private static final int[] slfTable1 = new int[]{1004700, 804700, 604700, 404700, 204700, 4700};
   private static final int[] noiseTable1 = new int[]{504700, 404700, 304700, 204700, 104700, 4700};
   private static final int[] oneShotTable1 = new int[]{4700, 104700, 204700, 304700, 404700, 504700};
   private static final int[] slfTable2 = new int[]{1004700, 804700, 604700, 404700, 204700, 4700};
   private static final int[] oneShotTable2 = new int[]{4700, 204700, 404700, 604700, 804700, 1004700};
   private static final int[] percentLevels = new int[]{0, 20, 40, 60, 80, 100};
   private static final int[] speedSteps = new int[]{50, 75, 100, 125, 150, 175};
   private static final int[] curveSteps = new int[]{0, 10, 20, 30, 40, 50};
   /**
    * controlMap and selectMap swap the two low bits of their index, e.g. 1 becomes 2 and 5 becomes
    * 6.
    */
   private static final int[] controlMap = new int[]{0, 2, 1, 3, 4, 6, 5, 7};
   private static final int[] selectMap = new int[]{0, 2, 1, 3};
   private SoundChannel chip1;
   private SoundChannel chip2;
   private StepGenerator[] voices1;
   private StepGenerator[] voices2;
   private int noiseResistor;
   private int phase;
   private int step;
   private int volume;
   private int stepSlot1;
   private int stepSlot2;
   private int stepSlot3;
   private int stepSlot4;
   private int lastSample;

   public SpaceInvadersBoard(int sampleRate, int[] settings) {
      Log.info("OPT", NAME);
      this.voices1 = new StepGenerator[2];
      this.voices1[0] = new RampChannel(750000, 1500, sampleRate, percentLevels[settings[4]], speedSteps[settings[3]], curveSteps[settings[5]]);
      this.voices1[1] = new TableStepGenerator(750000, 1500, sampleRate);
      // The same 47000 value is reused by setRegister case 7, so noise retuning keeps this
      // resistor.
      this.noiseResistor = 47000;
      this.chip1 = new SoundChannel(slfTable1[settings[6]], 47000, this.noiseResistor, noiseTable1[settings[7]], 300, oneShotTable1[settings[8]], 2200000, 1000, 10000000, 300000, this.voices1[0], 100, sampleRate, settings[0]);
      this.voices2 = new StepGenerator[2];
      this.voices2[0] = new LinearStepGenerator(750000, 1000, sampleRate, percentLevels[settings[10]]);
      this.voices2[1] = new TableStepGenerator(750000, 1000, sampleRate);
      this.chip2 = new SoundChannel(slfTable2[settings[9]], 100000, 100000, 1000000, 470, oneShotTable2[settings[11]], 2200000, 1000, 2200000, 1000000, this.voices2[0], 100, sampleRate, settings[1]);
      // Each slot is a per-sample step for the 16-bit beeper phase, so the beeper frequency is the
      // constant divided by 65536: slot 1 gives about 65.4 Hz, slot 4 exactly 49 Hz, and at 44100
      // Hz slot 1's step is 97.
      this.stepSlot1 = (int)(4286054.4D / sampleRate);
      this.stepSlot2 = (int)(4046192.64D / sampleRate);
      this.stepSlot3 = (int)(3604480.0D / sampleRate);
      this.stepSlot4 = (int)(3211264.0D / sampleRate);
      // Only the beeper volume is applied here; the other knobs already went into the constructors
      // above.
      this.setRegister(2, settings[2]);
   }

   public final void writeChip1(int value) {
      // The whole byte goes to the RampChannel, whose bit 3 restarts its sweep.
      this.voices1[0].setParameter(0, value);
      this.chip1.setEnvelopeState(selectMap[value & 3]);
      this.chip1.stepSource = this.voices1[value >>> 2 & 1];
      this.chip1.outputMode = controlMap[value >>> 4 & 7];
      // Bit 7 set disables the channel; bits 0 and 1 choose the envelope, bit 2 the step source
      // and bits 4 to 6 the output mode.
      this.chip1.setEnabled((value & 128) == 0);
   }

   public final void writeChip2(int value) {
      // Same bit layout as writeChip1, but with no sweep restart.
      this.chip2.setEnvelopeState(selectMap[value & 3]);
      this.chip2.stepSource = this.voices2[value >>> 2 & 1];
      this.chip2.outputMode = controlMap[value >>> 4 & 7];
      this.chip2.setEnabled((value & 128) == 0);
   }

   public final void writeFrequency(int value, int port) {
      if ((port & 15) == 0) {
         // Exactly one cleared bit in the low nibble picks a pitch (7, 11, 13 and 14 for slots 1
         // to 4) without touching the phase; any other nibble stops the beeper at phase 0.
         switch(value & 15) {
         case 7:
            this.step = this.stepSlot1;
            break;
         case 11:
            this.step = this.stepSlot2;
            break;
         case 13:
            this.step = this.stepSlot3;
            break;
         case 14:
            this.step = this.stepSlot4;
            break;
         default:
            this.phase = 0;
            this.step = 0;
         }
      }

   }

   public final void resume() {
      this.chip1.reset();
      this.chip2.reset();
   }

   public final int skipSample() {
      // The beeper subtracts 0x8000 >>> volume while phase bit 15 is set; volume 16 shifts that to
      // 0.
      int sample = this.chip1.nextSample() + this.chip2.nextSample() - ((this.phase & 0x8000) >>> this.volume);
      this.phase = this.phase + this.step & 0xffff;
      return sample;
   }

   public final int nextSample() {
      // The stored value comes from skipSample itself, so both paths advance channels and beeper
      // alike.
      return this.lastSample = this.skipSample();
   }

   public final int getLastSample() {
      return this.lastSample;
   }

   public final void setRegister(int index, int value) {
      switch(index) {
      case 0:
         this.chip1.setOutputShift(value);
         return;
      case 1:
         this.chip2.setOutputShift(value);
         return;
      case 2:
         // Knob 0 mutes the beeper through a 16-bit shift, knob 5 gives the full 32768 and knob 1
         // gives 2048.
         this.volume = value == 0 ? 16 : 5 - value;
         return;
      case 3:
         this.voices1[0].setParameter(1, speedSteps[value]);
         return;
      case 4:
         this.voices1[0].setParameter(2, percentLevels[value]);
         return;
      case 5:
         this.voices1[0].setParameter(3, curveSteps[value]);
         return;
      case 6:
         this.chip1.setFrequency(slfTable1[value], 47000);
         return;
      case 7:
         this.chip1.setNoiseRate(this.noiseResistor, noiseTable1[value], 300);
         return;
      case 8:
         this.chip1.setOneShot(oneShotTable1[value], 2200000);
         return;
      case 9:
         this.chip2.setFrequency(slfTable2[value], 100000);
         return;
      case 10:
         this.voices2[0].setParameter(0, percentLevels[value]);
         return;
      case 11:
         this.chip2.setOneShot(oneShotTable2[value], 2200000);
         return;
      default:
      }
   }

   public final String getNameOf(int index) {
      switch(index) {
      case 0:
         return "Space Invaders : 76477#1 Volume";
      case 1:
         return "Space Invaders : 76477#2 Volume";
      case 2:
         return "Space Invaders : BEEPER Volume";
      case 3:
         return "Space Invaders : 76477#1 VR1(speed)";
      case 4:
         return "Space Invaders : 76477#1 VR2(freq.)";
      case 5:
         return "Space Invaders : 76477#1 VR3(curve)";
      case 6:
         return "Space Invaders : 76477#1 SLF freq.";
      case 7:
         return "Space Invaders : 76477#1 Noise freq.";
      case 8:
         return "Space Invaders : 76477#1 One-shot";
      case 9:
         return "Space Invaders : 76477#2 SLF freq.";
      case 10:
         return "Space Invaders : 76477#2 Ext freq.";
      case 11:
         return "Space Invaders : 76477#2 One-shot";
      default:
         return null;
      }
   }
}
