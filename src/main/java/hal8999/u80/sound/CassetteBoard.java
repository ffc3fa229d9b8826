/*
 * Connects PPI port bits to a tape context: masked port writes latch an outgoing bit, and each
 * sample call reads one tape word, keeps its bit 0 for readStatus and mixes its high byte with the
 * tape's reply to the latched bit.
 */
package hal8999.u80.sound;

import hal8999.keyboard.Context;
import hal8999.util.Log;

public final class CassetteBoard extends NullBoard {
   public static final String[] NAMES = new String[]{"CMT IF (PB0:load / PC0:save) - Tone Burst", "CMT IF (PB0:load / PC0:save) - [ IC-0006 ]"};
   private Context tape;
   private int bitIn;
   private int bitSel;
   private int mode;
   private int lastSample;

   public CassetteBoard(int[] settings, Context tape, int mode) {
      this.tape = tape;
      tape.drain();
      this.mode = mode;
      // mode must be 0 or 1 because it indexes NAMES.
      Log.info("PPI", NAMES[mode]);

      tape.showPosition();
      tape.setActive(true);
      this.setRegister(0, settings[0]);
   }

   public final void writePortMasked(int value, int mask) {
      // The bit is latched only when the low four mask bits are all clear.
      if (((mask & 15) == 0 ? 0 : 1) == 0) {
         this.bitSel = value & 1;
      }

   }

   public final int readStatus(int value) {
      return this.tape.hasData() ? value & 254 | this.bitIn : value;
   }

   public final int skipSample() {
      int input = this.tape.readNext();
      this.bitIn = input & 1;
      // Example: input 0x1201 sets bitIn to 1 and returns 0x1200 plus the writeBits result.
      return (input & 0xff00) + this.tape.writeBits(this.bitSel);
   }

   public final int nextSample() {
      int input = this.tape.readNext();
      this.bitIn = input & 1;
      return this.lastSample = (input & 0xff00) + this.tape.writeBits(this.bitSel);
   }

   public final int getLastSample() {
      return this.lastSample;
   }

   public final void setRegister(int index, int value) {
      switch(index) {
      case 0:
         this.tape.advance(value, false, this.mode);
      default:
      }
   }

   public final String getNameOf(int index) {
      switch(index) {
      case 0:
         return this.tape.getDisplayName();
      default:
         return null;
      }
   }
}
