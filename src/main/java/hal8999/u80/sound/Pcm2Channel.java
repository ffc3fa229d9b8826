package hal8999.u80.sound;

public final class Pcm2Channel extends PcmMonoChannel {
   public static final String NAME = "PCM 2bit (PC1,PC0)";

   // PC1 is the high bit, PC0 the low bit.
   public Pcm2Channel(int rate, int[] settings) {
      super(NAME, true, 3, settings);
   }
}
