/*
 * Models a sound-effect board built on one SoundChannel fed by either a ToneChannel or a
 * TableStepGenerator. writeSelect routes the port bits to the channel, and the ToneChannel calls
 * back into setGate, which switches the channel only in one select mode. setRegister maps knob
 * positions through fixed tables to the channel or the ToneChannel.
 */
package hal8999.u80.sound;

import hal8999.sound.SoundChannel;
import hal8999.sound.StepGenerator;
import hal8999.sound.TableStepGenerator;
import hal8999.util.Log;

public final class SoundEffectorBoard extends BaseBoard {
   public static final String NAME = "Sound Effector - SN76477 (PPI@TKBS:PB0-5)";
   private static final int[] slfTable = new int[]{560000, 600000, 640000, 680000, 720000, 760000};
   private static final int[] oneShotTable = new int[]{1000, 201000, 401000, 601000, 801000, 1001000};
   private static final int[] tempoTable = new int[]{25, 50, 75, 100, 125, 150};
   private static final int[] freqTable = new int[]{0, 10, 20, 30, 40, 50};
   private SoundChannel chip;
   private StepGenerator[] voices;
   private int mode;
   private int lastSample;

   public SoundEffectorBoard(int sampleRate, int[] settings) {
      Log.info("OPT", NAME);
      this.voices = new StepGenerator[2];
      // The board passes itself so the ToneChannel can gate the channel; setGate leaves the
      // channel alone while mode is 0, which it is until the first writeSelect.
      this.voices[0] = new ToneChannel(750000, 1500, sampleRate, this, tempoTable[settings[1]], freqTable[settings[2]], freqTable[settings[3]]);
      this.voices[1] = new TableStepGenerator(750000, 1500, sampleRate);
      this.chip = new SoundChannel(slfTable[settings[5]], 5600, 300000, 1000000, 500, oneShotTable[settings[4]], 2200000, 1000, 1000000, 2200000, this.voices[0], 100, sampleRate, settings[0]);
      this.setRegister(1, settings[1]);
      this.setRegister(2, settings[2]);
      this.setRegister(3, settings[3]);
   }

   public final void writeSelect(int value) {
      this.chip.stepSource = this.voices[value & 1];
      this.chip.outputMode = value & 6;
      // Bit 3 clear selects envelope state 2 and set selects 1; bits 1 and 2 go to outputMode
      // unshifted.
      this.chip.setEnvelopeState((value & 8) == 0 ? 2 : 1);
      // mode keeps bits 3 and 4, and the channel is on whenever either is set.
      this.mode = value & 24;
      this.chip.setEnabled(this.mode != 0);
      // Bit 5 picks which ToneChannel slot sequence is used.
      this.voices[0].setParameter(0, (value & 32) >>> 5);
   }

   public final void setGate(boolean enabled) {
      // Only with bit 3 set and bit 4 clear does the tone sequence switch the channel on and off.
      if (this.mode == 8) {
         this.chip.setEnabled(enabled);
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
         // Each knob value indexes a six-entry table, so only 0 to 5 are accepted.
         this.voices[0].setParameter(1, tempoTable[value]);
         return;
      case 2:
         this.voices[0].setParameter(2, freqTable[value]);
         return;
      case 3:
         this.voices[0].setParameter(3, freqTable[value]);
         return;
      case 4:
         this.chip.setOneShot(oneShotTable[value], 2200000);
         return;
      case 5:
         this.chip.setFrequency(slfTable[value], 5600);
         return;
      default:
         return;
      }
   }

   public final String getNameOf(int index) {
      switch(index) {
      case 0:
         return "Sound Effector : Volume";
      case 1:
         return "Sound Effector : VR1(Tempo)";
      case 2:
         return "Sound Effector : VR2(freq.1)";
      case 3:
         return "Sound Effector : VR3(freq.2)";
      case 4:
         return "Sound Effector : VR4(One-shot)";
      case 5:
         return "Sound Effector : VR5(SLF)";
      default:
         return null;
      }
   }
}
