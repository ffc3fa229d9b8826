/*
 * A placeholder PPI device that models no hardware: writes are ignored, readStatus hands back its
 * argument unchanged, the sample methods return 0 and getNameOf returns null.
 */
package hal8999.u80.sound;

import app.t88.EmulatorControl;
import hal8999.util.Log;

public class NullBoard implements EmulatorControl {
   public NullBoard() {
   }

   /**
    * Only this constructor logs the null board; the no-argument one is silent.
    */
   public NullBoard(byte flag) {
      Log.info("PPI", "== Null Board ==");
   }

   public void writePort(int value) {
   }

   public void writePortMasked(int value, int mask) {
   }

   public int readStatus(int value) {
      return value;
   }

   public void resume() {
   }

   public int skipSample() {
      return 0;
   }

   public int nextSample() {
      return 0;
   }

   public int getLastSample() {
      return 0;
   }

   public void setRegister(int index, int value) {
   }

   public String getNameOf(int index) {
      return null;
   }

   public final String getTitle() {
      return "PPI : == NC ==";
   }
}
