package hal8999.u80.sound;

public final class Pcm2Channel extends PcmMonoChannel {
   // PC1 is the high bit, PC0 the low bit.
   public Pcm2Channel(int rate, int[] settings) {
      super("PCM 2bit (PC1,PC0)", true, 3, settings);
   }
}
