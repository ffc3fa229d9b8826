/*
 * Tape channel built like BusPort but with a 2420 divisor and bit-level output through a
 * CmuEncoder. Samples carry a low value in bit 0, so buffers 1 and 3 idle at 1 and buffer 0 at 0.
 * advance rebuilds the buffers when the level or cycle count changes, writeBits pushes bits to the
 * encoder, and drain clears it.
 */
package hal8999.keyboard;

import app.t88.CmuEncoder;
import app.t88.TapeChannel;
import hal8999.device.cmu.CmuCodec;
import hal8999.t88.tape.CmuWriter;
import app.panel.MachineConfig;

import java.util.Arrays;

public final class Context extends TapeChannel {
   private int[][] waveBuffers;
   private CmuEncoder signalOut;

   // fills the buffer with a square wave taken from the sign of a sine
   private static void fillWave(int[] buffer, int highBit, int lowValue, boolean phase, int cycles) {
      // cycles 0 fills with 0 regardless of lowValue; otherwise high samples are highBit |
      // lowValue, so a lowValue of 1 sets bit 0 on every sample.
      int highValue = highBit | lowValue;
      if (cycles == 0) {
         Arrays.fill(buffer, 0);
      } else {
         double offset = phase ? 0.0 : Math.PI;
         double step = 6.283185307179586 * cycles / buffer.length;

         for(int i = 0; i < buffer.length; ++i) {
            double wave = Math.sin(step * i + offset);
            int value;
            if (wave < -0.01) {
               value = lowValue;
            } else if (wave > 0.01) {
               value = highValue;
            } else {
               value = Math.cos(step * i + offset) > 0.0 ? highValue : lowValue;
            }

            buffer[i] = value;
         }
      }

   }

   public Context(MachineConfig config, int reserved) {
      super(config, 1, 16383, 15);
      int clockRate;
      int divisor;
      // Example: a 48000 clock gives divisor round(19.83) = 20 and buffers sized from 40 and 20;
      // the encoder gets clockRate << 2, here 192000.
      this.waveBuffers = CmuWriter.createBuffers((divisor = (int)Math.round((clockRate = config.soundValues[1]) / 2420.0)) << 1, divisor, 1, 2);
      this.codec = new CmuCodec(this.waveBuffers, 0, clockRate);
      this.signalOut = new CmuEncoder(this, this.waveBuffers, this.codec.getTablesPerBit(1), clockRate << 2);
   }

   /**
    * True under the same condition readNext checks before reading: a tape is loaded and not being
    * monitored.
    */
   public final boolean hasData() {
      return this.tape != null && !this.monitoring;
   }

   public final int readNext() {
      return this.tape != null && !this.monitoring ? this.read(this.tape.read()) : 0;
   }

   public final int writeBits(int bits) {
      return this.signalOut.encodeBit(bits, this.outputPath == null ? 0 : 0xff00);
   }

   /**
    * level uses the same 1..5 scaling as BusPort but without adding bit 7. Buffer 0 takes the
    * caller's cycles and low value 0; buffers 1 and 3 use one and two cycles with low value 1.
    */
   public final int advance(int level, boolean phase, int cycles) {
      if (level > 0) {
         level = 16384 >>> 5 - level;
      }

      fillWave(this.waveBuffers[0], level, 0, false, cycles);
      fillWave(this.waveBuffers[1], level, 1, false, 1);
      fillWave(this.waveBuffers[3], level, 1, false, 2);
      return level;
   }

   public final void drain() {
      this.signalOut.clear();
   }

   public final void reset() {
      super.reset();
      this.setActive(false);
   }

   protected final String getSubLabel() {
      return "80";
   }
}
