/*
 * Tape channel that encodes outgoing bytes as square-wave samples and decodes tape input. The
 * constructor sizes the wave buffers from the sound clock divided by 2400 and hands them to a
 * CmuCodec. A TapeEncoder turns written bytes into signal, and advance rebuilds buffers 0, 1 and 3
 * when the output level changes.
 */
package hal8999.keyboard;

import app.t88.TapeChannel;
import app.t88.TapeEncoder;
import hal8999.device.cmu.CmuCodec;
import hal8999.t88.tape.CmuWriter;
import app.panel.MachineConfig;

public final class BusPort extends TapeChannel {
   private int[][] waveBuffers;
   private TapeEncoder signalOut;

   // fills the buffer with a square wave taken from the sign of a sine
   private static void fillWave(int[] buffer, int level, boolean phase, int cycles) {
      // With phase false the sine starts at pi, so the first half of the buffer is low and the
      // second half high; samples within 0.01 of a crossing take the cosine sign, which puts each
      // crossing sample in the half that follows it.
      double offset = phase ? 0.0 : Math.PI;
      double step = 6.283185307179586 * cycles / buffer.length;

      for(int i = 0; i < buffer.length; ++i) {
         double wave = Math.sin(step * i + offset);
         int value;
         if (wave < -0.01) {
            value = 0;
         } else if (wave > 0.01) {
            value = level;
         } else {
            value = Math.cos(step * i + offset) > 0.0 ? level : 0;
         }

         buffer[i] = value;
      }

   }

   public BusPort(MachineConfig config, int reserved) {
      super(config, 6, 16383, 15);
      int clockRate;
      // Example: a 48000 clock gives divisor 20, halfPeriod 40 and sinkSize (40 + 20) / 4 = 15.
      int divisor = (int)Math.round((clockRate = config.soundValues[1]) / 2400.0);
      int halfPeriod = divisor << 1;
      this.waveBuffers = CmuWriter.createBuffers(halfPeriod, divisor, 1, 2);
      this.codec = new CmuCodec(this.waveBuffers, 0, clockRate);
      int sinkSize = (halfPeriod + divisor) / 4;
      this.signalOut = new TapeEncoder(this, this.codec.getTablesPerBit(6), sinkSize);
   }

   public final int readNext() {
      // Returns 0 when no tape is loaded or the channel is monitoring.
      return this.tape != null && !this.monitoring ? this.read(this.tape.read()) : 0;
   }

   public final void writeByte(int value) {
      this.signalOut.write(value);
   }

   /**
    * Level 1..5 becomes 16384 >>> (5 - level), e.g. 1 gives 1024 and 5 gives 16384. Bit 7 is then
    * set on every result, so level 0 yields 128. Buffer 3 gets two cycles, buffers 0 and 1 one
    * each.
    */
   public final int advance(int level, boolean phase) {
      if (level > 0) {
         level = 16384 >>> 5 - level;
      }

      level |= 128;
      fillWave(this.waveBuffers[0], level, false, 1);
      fillWave(this.waveBuffers[1], level, false, 1);
      fillWave(this.waveBuffers[3], level, false, 2);
      return level;
   }

   public final void reset() {
      super.reset();
      this.setActive(false);
   }

   /**
    * Clears bytes pending in the encoder before the base class start runs.
    */
   public final void onRunStart() {
      this.signalOut.clear();
      super.onRunStart();
   }

   protected final String getSubLabel() {
      return "85";
   }
}
