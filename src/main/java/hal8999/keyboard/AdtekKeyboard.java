/*
 * Turns key-matrix events into the bytes a keyboard port presents, with modifier-selected bytes,
 * kana locking and a paced output queue. Presses arrive through onKeyDown or onWideKeyDown, and
 * handleScan picks a byte from the scan word by modifier state. That byte either becomes the
 * current key directly or, under kana lock, goes to pushByte or handleKey. getStatus2 presents
 * queued bytes and tick retires them in two timed phases, while readData returns the byte
 * currently shown. keyDown and keyLatched hold per-modifier held and locked state shared by all of
 * these paths.
 */
package hal8999.keyboard;

import app.panel.MachineConfig;
import hal8999.util.ChoiceOption;
import hal8999.util.Log;

import java.util.Arrays;

public final class AdtekKeyboard extends KeyMatrix {
   private static final String MAP = Log.KEYMAP;
   /**
    * Scan words for table entries set up with scan == -1, indexed like keyTable; each packs up to
    * three key bytes, and handleScan picks one by modifier state.
    */
   private int[] scanCodes = new int[1024];
   private int lastKey = 0;
   /**
    * Held state of four modifiers indexed by (code & 7) - 1, so codes 65281..65284 map to 0..3;
    * keyLatched uses the same indexing for locks toggled by hasOption.
    */
   private boolean[] keyDown = new boolean[4];
   private boolean[] keyLatched = new boolean[4];
   /**
    * Status returned by getStatus2: bit 0 means a key is available, and bit 1 is added for shifted
    * or kana bytes.
    */
   private int repeatState;
   private int currentKey;
   private boolean shifted;
   private boolean kanaLocked;
   private int repeatDelay;
   /**
    * Countdown in tick calls for the current phase: 0 idle, 1 a buffered byte is shown, 2 the gap
    * after it was consumed.
    */
   private int timer;
   private int phase;

   /**
    * Choice values 0, 1 and 2 match the keyLatched indices that hasOption toggles.
    */
   public static final ChoiceOption getLockItems() {
      return new ChoiceOption(new String[]{"SHIFT Lock", "CTRL Lock", "KANA Lock", null}, new int[]{0, 1, 2, -1}, 255);
   }

   public AdtekKeyboard(MachineConfig config) {
      super(config, 0, MAP, 13, 256, 192);
      this.loadTable(0, config.keyboardFiles[0]);
   }

   /**
    * Timing, queue phase and the presented key are cleared on every reset; held modifiers are
    * cleared only when clear is true, and latched modifiers and kana lock are left as they are.
    */
   public final void resetState(boolean clear) {
      super.resetState(clear);
      this.timer = 0;
      this.phase = 0;
      this.currentKey = 0;
      this.repeatState = 0;
      this.shifted = false;
      if (clear) {
         Arrays.fill(this.keyDown, false);
         Log.info("KB-02(ADTEK)", "CLEAR");
      }

      this.lastKey = 0;
   }

   /**
    * Drops the available bit and keeps bit 1, so status 3 becomes 2 and 1 becomes 0.
    */
   private void clearRepeat() {
      this.repeatState &= 2;
   }

   /**
    * Takes the next buffered byte only while the queue is idle, arming the timer for phase 1
    * without consuming it. A zero byte still runs the timing but keeps the previous status and
    * key. Bytes 161..223 report status 3 and others 1; e.g. 177 gives 3 and 65 gives 1.
    */
   public final int getStatus2() {
      if (this.phase <= 0 && !this.buffer.isEmpty()) {
         int peek = this.buffer.peek();
         this.timer = this.repeatDelay;
         this.phase = 1;
         if (peek != 0) {
            this.lastKey = peek;
            boolean isKana = peek > 160 && peek < 224;
            this.currentKey = peek;
            this.repeatState = isKana ? 3 : 1;
         }
      }

      return this.repeatState;
   }

   public final int readData() {
      return this.currentKey;
   }

   private void releaseAll() {
      this.lastKey = 0;
      this.clearRepeat();
   }

   /**
    * Modifier 1 (held or latched) selects bits 16..23, else modifier 0 selects bits 8..15, else
    * bits 0..7; e.g. scan 0x00C14161 gives 0x41 with modifier 0 held and 0x61 with none.
    */
   private void handleScan(int row, int scan) {
      int key;
      if (!this.keyDown[1] && !this.keyLatched[1]) {
         if (!this.keyDown[0] && !this.keyLatched[0]) {
            key = scan & 255;
         } else {
            key = scan >>> 8 & 255;
         }
      } else {
         key = scan >>> 16 & 255;
      }

      // Under kana lock, keys whose row has all of bits 16..23 set, or any press with modifier 0
      // or 1 active, skip kana handling: the byte is queued with bit 7 cleared and state is reset.
      if (this.kanaLocked) {
         if ((row & 16711680) == 16711680 || this.keyDown[0] || this.keyLatched[0] || this.keyDown[1] || this.keyLatched[1]) {
            this.pushByte(key & 127);
            this.state = 0;
            return;
         }

         this.handleKey(row, key);
      } else {
         // Without kana lock the key is shown at once; pressing the same byte again changes
         // nothing until releaseAll resets lastKey on key-up.
         int previous = this.lastKey;
         this.lastKey = key;
         if (previous != key) {
            this.currentKey = this.lastKey;
            this.repeatState = this.shifted ? 3 : 1;
         }
      }

   }

   /**
    * Phase 1 ends after repeatDelay ticks by consuming the shown byte and starting a gap of
    * another repeatDelay; phase 2 then resamples shifted from modifier 2 and returns to idle. Each
    * buffered byte thus takes two delays.
    */
   public final void tick() {
      if (this.timer > 0 && --this.timer <= 0) {
         switch (this.phase) {
            case 1:
               this.lastKey = 0;
               this.buffer.consume();
               this.timer = this.repeatDelay;
               this.phase = 2;
               this.clearRepeat();
               break;
            case 2:
               this.shifted = this.keyLatched[2] || this.keyDown[2];
               this.phase = 0;
         }
      }

      super.tick();
   }

   /**
    * Delay per phase in tick calls; e.g. rate 60 gives 300 and rate 100 gives 180. A rate of 0
    * throws ArithmeticException from the integer division.
    */
   public final void setRate(int rate) {
      this.repeatDelay = 18000 / rate;
   }

   /**
    * An entry with scan == -1 leaves its low byte 0, which matches the 65280 case, and keeps the
    * real scan word in scanCodes; other entries store code + 1, so codes 0..3 reach the
    * 65281..65284 modifier cases.
    */
   protected final void setKeyEntry(int index, int scan, int code, int flags) {
      if (scan == -1) {
         this.keyTable[index] = flags << 16 | 0xff00;
         this.scanCodes[index] = code;
      } else {
         this.keyTable[index] = flags << 16 | 0xff00 | code + 1;
      }

   }

   /**
    * Returns true when the code was handled here; 65283 is modifier 2, which also sets shifted
    * immediately.
    */
   protected final boolean onKeyDown(int index, int row, int code) {
      switch (code) {
         case 65280:
            this.handleScan(row, this.scanCodes[index]);
            return true;
         case 65281:
         case 65282:
         case 65284:
            this.keyDown[(code & 7) - 1] = true;
            return true;
         case 65283:
            this.shifted = true;
            this.keyDown[(code & 7) - 1] = true;
            return true;
         default:
            return false;
      }
   }

   /**
    * Releasing a scan key under kana lock leaves lastKey and status unchanged.
    */
   protected final boolean onKeyUp(int code) {
      switch (code) {
         case 65280:
            if (this.kanaLocked) {
               return true;
            }

            this.releaseAll();
            return true;
         case 65281:
         case 65282:
         case 65284:
            this.keyDown[(code & 7) - 1] = false;
            return true;
         case 65283:
            this.shifted = this.keyLatched[2];
            this.keyDown[(code & 7) - 1] = false;
            return true;
         default:
            return false;
      }
   }

   /**
    * Same as onKeyDown, except that the scan word comes from bits 24 and up of the packed entry
    * instead of scanCodes.
    */
   protected final void onWideKeyDown(long packed, int row, int code) {
      switch (code) {
         case 65280:
            this.handleScan(row, (int)(packed >>> 24));
            return;
         case 65281:
         case 65282:
         case 65284:
            this.keyDown[(code & 7) - 1] = true;
            return;
         case 65283:
            this.shifted = true;
            this.keyDown[(code & 7) - 1] = true;
            return;
         default:
            return;
      }
   }

   protected final void onWideKeyUp(int code) {
      switch (code) {
         case 65280:
            if (this.kanaLocked) {
               return;
            }

            this.releaseAll();
            return;
         case 65281:
         case 65282:
         case 65284:
            this.keyDown[(code & 7) - 1] = false;
            return;
         case 65283:
            this.shifted = this.keyLatched[2];
            this.keyDown[(code & 7) - 1] = false;
            return;
         default:
      }
   }

   /**
    * Toggles the latch of modifier index 0..3 and returns its new state; for index 2, shifted is
    * computed before the flip from the state the latch is about to take or a held modifier 2.
    */
   public final boolean hasOption(int option) {
      if (option == 2) {
         this.shifted = !this.keyLatched[2] || this.keyDown[2];
      }

      return this.keyLatched[option] = !this.keyLatched[option];
   }

   /**
    * Toggles kana lock and returns the new state.
    */
   public final boolean isPaused() {
      return this.kanaLocked = !this.kanaLocked;
   }
}
