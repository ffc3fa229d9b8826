/*
 * Models a sound-generator board on one SoundChannel whose settings are picked from precomputed
 * choices. The constructor computes four noise rates, two one-shot lengths, attack and decay
 * steps, two level tables and four step generators; writeControl and writeDataPair then only
 * switch the channel among these, while setRegister recomputes volume, noise, attack and decay
 * from knob tables.
 */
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
   private int[] oneShotLengths;
   private int attackStep;
   private int decayStep;
   private int[][] levelTables;
   private StepGenerator[] voices;
   private SoundChannel chip;
   private int lastSample;

   public SoundGeneratorBoard(int sampleRate, int[] settings) {
      Log.info("OPT", NAME);
      this.noiseRates = new int[4];
      this.noiseRates[0] = SoundChannel.computeRate(5600, 47000, sampleRate);
      this.noiseRates[1] = SoundChannel.computeRate(5600, 10000000, sampleRate);
      this.noiseRates[2] = SoundChannel.computeRate(10000, 47000, sampleRate);
      this.noiseRates[3] = SoundChannel.computeRate(10000, 10000000, sampleRate);
      int noiseRate = SoundChannel.computeNoiseRate(noiseFreqTable[settings[1]], 1000, 390, sampleRate);
      this.oneShotLengths = new int[2];
      this.oneShotLengths[0] = SoundChannel.computeOneShot(470000, 470000, sampleRate);
      this.oneShotLengths[1] = SoundChannel.computeOneShot(3000000, 470000, sampleRate);
      this.attackStep = SoundChannel.computeAttackRate(attackTable[settings[2]], 10000000, sampleRate);
      this.decayStep = SoundChannel.computeDecayRate(attackTable[settings[3]], 10000000, sampleRate);
      this.levelTables = new int[2][];
      this.levelTables[0] = SoundChannel.buildLevelTable(100);
      this.levelTables[1] = SoundChannel.buildLevelTable(60);
      this.voices = new StepGenerator[4];
      this.voices[0] = new TableStepGenerator(100000, 100000, sampleRate);
      this.voices[1] = new TableStepGenerator(68000, 100000, sampleRate);
      this.voices[2] = new TableStepGenerator(100000, 10000, sampleRate);
      this.voices[3] = new TableStepGenerator(68000, 10000, sampleRate);
      // The channel starts on noise rate 0, one-shot length 0, level table 0 and voice 3 until the
      // ports are written.
      this.chip = new SoundChannel(this.noiseRates[0], noiseRate, this.oneShotLengths[0], this.attackStep, this.decayStep, this.voices[3], this.levelTables[0], sampleRate, settings[0]);
   }

   public final void writeControl(int value) {
      // Control lines are active low.
      value = ~value;
      // After inversion, bits 0 and 1 give the envelope state and a clear bit 2 enables the
      // channel, so writing 0xFF yields envelope 0, enabled, output mode 0, one-shot 0 and level
      // table 0.
      this.chip.setEnvelopeState(value & 3);
      this.chip.setEnabled((value & 4) == 0);
      // controlMap reverses the three bits, e.g. inverted bits 001 become mode 4 and 011 become
      // mode 6.
      this.chip.outputMode = controlMap[value >>> 3 & 7];
      this.chip.oneShotLength = this.oneShotLengths[value >>> 6 & 1];
      this.chip.levelTable = this.levelTables[value >>> 7 & 1];
   }

   public final void writeDataPair(int value, int port) {
      // Only ports whose bits 4 to 7 are clear are handled; other ports are ignored.
      if ((port & 240) == 0) {
         // Bit 4 gives the 2s place and bit 7 the 1s place of the voice index, so 0x90 selects
         // voice 3; bits 5 and 6 form the noise-rate index.
         this.chip.stepSource = this.voices[(value & 16) >>> 3 | value >>> 7];
         this.chip.phaseStep = this.noiseRates[(value & 96) >>> 5];
      }

   }

   public final void resume() {
      this.chip.reset();
   }

   public final int skipSample() {
      return this.chip.nextSample();
   }

   public final int nextSample() {
      return this.lastSample = this.chip.nextSample();
   }

   public final int getLastSample() {
      return this.lastSample;
   }

   public final void setRegister(int index, int value) {
      switch(index) {
      case 0:
         this.chip.setOutputShift(value);
         return;
      case 1:
         // Knob values index noiseFreqTable or attackTable, so only 0 to 5 are accepted; decay
         // shares the attack table.
         this.chip.setNoiseRate(noiseFreqTable[value], 1000, 390);
         return;
      case 2:
         this.chip.setAttackRate(attackTable[value], 10000000);
         return;
      case 3:
         this.chip.setDecayRate(attackTable[value], 10000000);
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
