/*
 * An 8-bit mono PCM channel, built like Pcm2Channel but passing 255, the 8-bit maximum.
 */
package hal8999.u80.sound;

public final class Pcm8Channel extends PcmMonoChannel {
   public static final String[] NAMES = new String[]{"PCM 8bit (PB)", "PCM 8bit (PC)"};

   public Pcm8Channel(int rate, int[] settings, int port) {
      // Port must be 0 (PB) or 1 (PC); any other value fails indexing NAMES.
      super(NAMES[port], port == 1, 255, settings);
   }
}
