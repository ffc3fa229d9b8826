package hal8999.u80.sound;

public final class Pcm8Channel extends PcmMonoChannel {
   public Pcm8Channel(int rate, int[] settings, int port) {
      super(port == 0 ? "PCM 8bit (PB)" : "PCM 8bit (PC)", port == 1, 255, settings);
   }
}
