/*
 * An EmulatorControl that ignores its constructor flag and only supplies a fixed title.
 */
package hal8999.u80.sound;

import app.t88.EmulatorControl;

public final class NullPeripheral implements EmulatorControl {
   public NullPeripheral(byte flag) {
   }

   public final String getTitle() {
      return "PRN : == NC ==";
   }
}
