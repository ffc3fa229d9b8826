package hal8999.u80.sound;

public final class SplitPcm2Channel extends PcmMonoChannel {
   public static final String NAME = "PCM 1bit x2 (PC0+PC1)";

   // PC0 and PC1 are two 1-bit voices of half the level each.
   public SplitPcm2Channel(int rate, int[] settings) {
      super(NAME, true, 3, settings);
   }

   final int toSample(int latch, int level) {
      return ((latch & 1) + (latch >>> 1)) * (level >>> 1);
   }
}
