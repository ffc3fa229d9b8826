/*
 * Emulates paddle controllers on a mapper port. For single-paddle devices, attach builds a table
 * of toggle periods, and tick counts down CPU cycles, flipping one fire bit after each period
 * chosen by the paddle position. applyFire merges that bit into a port value. For the two-paddle
 * device no bit toggles; readDirections instead compares both positions with a threshold.
 */
package hal8999.keyboard;

import app.t88.EmulatorControl;
import hal8999.u80.mapper.AbstractMapperPort;
import hal8999.util.ChoiceOption;
import hal8999.util.Log;

public final class Joystick {
   private static final String[] deviceNames = new String[]{"== No Item ==", "Paddle x1 (PB2) [I/O:1979.9]", "Paddle x1 (PB7) [ASCII:1979.4]", "Paddle x2 (PB0-4,PC0-1) [マイコン応用プログラム集]"};
   /**
    * Per device: first and last period in cycles, a third value where -1 means no device, and the
    * toggled bit number, where -1 means no toggled bit.
    */
   private static final int[][] deviceParams = new int[][]{{-1, -1, -1}, {6528, 163840, 0, 2}, {32768, 458752, 0, 7}, {-1, -1, 0, -1}};
   private int device;
   private EmulatorControl port;
   private int bits;
   private int fireMask;
   /**
    * Cycles left until the next toggle; -1 stops tick.
    */
   private int counter = -1;
   private int[] table;
   private int threshold;

   public static final ChoiceOption getDeviceList() {
      return new ChoiceOption(deviceNames, 0);
   }

   public final void exit() {
      this.port = null;
   }

   /**
    * Each toggle adds the table entry for the current position of stride 0, which must be 0..1023;
    * the cycle count passed in is returned unchanged.
    */
   public final int tick(int cycles) {
      if (this.counter < 0) {
         return cycles;
      } else if ((this.counter -= cycles) > 0) {
         return cycles;
      } else {
         this.bits ^= this.fireMask;
         this.counter += this.table[this.port.getStride(0)];
         return cycles;
      }
   }

   /**
    * Example for device 1: step = (163840 - 6528) / 1024 = 153.625, so table[0] is 6528 and
    * table[512] is 85184. fireMask becomes 1 << 2 = 4, and counter 0 makes the first tick toggle
    * at once.
    */
   public final void attach(AbstractMapperPort mapper, EmulatorControl port, int device) {
      if (device != this.device) {
         if (device != 0) {
            Log.warn("Joystick[DEV]", deviceNames[device]);
         } else {
            Log.warn("Joystick[DEV]", null);
         }
      }

      this.device = device;
      this.port = port;
      int[] params;
      // Device 0 detaches from the mapper; device 3 attaches with fireMask 0, so applyFire passes
      // values through and readDirections is active.
      if ((params = deviceParams[device])[2] == -1) {
         this.bits = 0;
         this.counter = -1;
         mapper.attachDevice(null);
      } else {
         int fire;
         if ((fire = params[3]) == -1) {
            this.fireMask = 0;
            this.bits = 0;
            this.counter = -1;
            mapper.attachDevice(this);
         } else {
            if (this.table == null) {
               this.table = new int[1024];
            }

            int[] table = this.table;
            int start = params[0];
            int end = params[1];
            double step = (double)(end - start) / table.length;

            for(int n = 0; n < table.length; ++n) {
               table[n] = (int)(start + step * n);
            }

            this.fireMask = 1 << fire;
            this.bits = 0;
            this.counter = 0;
            mapper.attachDevice(this);
         }
      }
   }

   /**
    * Replaces the fire bit of value with the current toggle state; e.g. value 0xFF with fireMask 4
    * and bits 0 gives 0xFB.
    */
   public final int applyFire(int value) {
      return value & ~this.fireMask | this.bits;
   }

   public final void setThreshold(int value) {
      this.threshold = value & 31;
   }

   /**
    * Positions 0..1023 shifted right by 5 give 0..31, compared with the 5-bit threshold: bit 0 is
    * for stride 0 and bit 1 for stride 1, set when at or above it. E.g. position 640 gives 20, so
    * threshold 16 sets the bit. Returns 0 whenever a fire bit is in use.
    */
   public final int readDirections() {
      return this.fireMask != 0 ? 0 : (this.port.getStride(0) >>> 5 < this.threshold ? 0 : 1) | (this.port.getStride(1) >>> 5 < this.threshold ? 0 : 2);
   }
}
