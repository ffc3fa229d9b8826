package hal8999.u80.sound;

import hal8999.sound.SoundChannel;
import hal8999.sound.StepGenerator;
import hal8999.sound.TableStepGenerator;
import hal8999.util.Log;

public final class SoundGeneratorBoard extends BaseBoard {
   public static final String NAME = "Sound Generator - SN76477 (PPI2@M02K:GrA)";
   private static final int[] noiseFreqTable = new int[]{47000, 56400, 65800, 75200, 84600, 94000};
   private static final int[] attackTable = new int[]{4700, 14100, 23500, 32900, 42300, 51700};
   private static final int[] controlMap = new int[]{0, 4, 2, 6, 1, 5, 3, 7};
   private int[] noiseRates;
   private int[] attackRates;
   private int attackStep;
   private int decayStep;
   private int[][] slfTables;
   private StepGenerator[] voices;
   private SoundChannel chip;
   private int lastSample;

   public SoundGeneratorBoard(int clockHz, int[] settings) {
      Log.info("OPT", NAME);
      this.noiseRates = new int[4];
      this.noiseRates[0] = SoundChannel.computeRate(5600, 47000, clockHz);
      this.noiseRates[1] = SoundChannel.computeRate(5600, 10000000, clockHz);
      this.noiseRates[2] = SoundChannel.computeRate(10000, 47000, clockHz);
      this.noiseRates[3] = SoundChannel.computeRate(10000, 10000000, clockHz);
      int envelopeRate = SoundChannel.computeEnvelopeRate(noiseFreqTable[settings[1]], 1000, 390, clockHz);
      this.attackRates = new int[2];
      this.attackRates[0] = SoundChannel.computeDelay(470000, 470000, clockHz);
      this.attackRates[1] = SoundChannel.computeDelay(3000000, 470000, clockHz);
      this.attackStep = SoundChannel.computePeriod(attackTable[settings[2]], 10000000, clockHz);
      this.decayStep = SoundChannel.computeReleaseRate(attackTable[settings[3]], 10000000, clockHz);
      this.slfTables = new int[2][];
      this.slfTables[0] = SoundChannel.buildSineTable(100);
      this.slfTables[1] = SoundChannel.buildSineTable(60);
      this.voices = new StepGenerator[4];
      this.voices[0] = new TableStepGenerator(100000, 100000, clockHz);
      this.voices[1] = new TableStepGenerator(68000, 100000, clockHz);
      this.voices[2] = new TableStepGenerator(100000, 10000, clockHz);
      this.voices[3] = new TableStepGenerator(68000, 10000, clockHz);
      this.chip = new SoundChannel(this.noiseRates[0], envelopeRate, this.attackRates[0], this.attackStep, this.decayStep, this.voices[3], this.slfTables[0], clockHz, settings[0]);
   }

   public final void writeControl(int value) {
      // Control lines are active low.
      value = ~value;
      this.chip.setEnvelopeState(value & 3);
      this.chip.setEnabled((value & 4) == 0);
      this.chip.outputMode = controlMap[value >>> 3 & 7];
      this.chip.attackRate = this.attackRates[value >>> 6 & 1];
      this.chip.sineTable = this.slfTables[value >>> 7 & 1];
   }

   public final void writeDataPair(int value, int port) {
      if ((port & 240) == 0) {
         this.chip.stepSource = this.voices[(value & 16) >>> 3 | value >>> 7];
         this.chip.phaseStep = this.noiseRates[(value & 96) >>> 5];
      }

   }

   public final void resume() {
      this.chip.reset();
   }

   public final int getCounter() {
      return this.chip.nextSample();
   }

   public final int getLimit() {
      return this.lastSample = this.chip.nextSample();
   }

   public final int getCount() {
      return this.lastSample;
   }

   public final void setRegister(int index, int value) {
      switch(index) {
      case 0:
         this.chip.setOutputShift(value);
         return;
      case 1:
         this.chip.setEnvelopeRate(noiseFreqTable[value], 1000, 390);
         return;
      case 2:
         this.chip.setFastRate(attackTable[value], 10000000);
         return;
      case 3:
         this.chip.setSlowRate(attackTable[value], 10000000);
         return;
      default:
         return;
      }
   }

   public final String getNameOf(int index) {
      switch(index) {
      case 0:
         return "Sound Generator : Volume";
      case 1:
         return "Sound Generator : Noise freq.";
      case 2:
         return "Sound Generator : Attack";
      case 3:
         return "Sound Generator : Decay";
      default:
         return null;
      }
   }
}
