/*
 * A do-nothing base for the optional sound boards: each write method ignores its input, every
 * sample method returns 0 and getNameOf returns null, so a subclass overrides just the ports,
 * sample methods and knobs it models.
 */
package hal8999.u80.sound;

import app.t88.EmulatorControl;
import hal8999.util.ChoiceOption;

public class BaseBoard implements EmulatorControl {
   /**
    * Adds the values 1 to 4, in that order, as the choices of the given option.
    */
   public static final void initPorts(ChoiceOption option) {
      option.addChoice(1);
      option.addChoice(2);
      option.addChoice(3);
      option.addChoice(4);
   }

   BaseBoard() {
   }

   public BaseBoard(byte flag) {
   }

   public void writeControl(int value) {
   }

   public void writeDataPair(int value, int port) {
   }

   public void writeChip1(int value) {
   }

   public void writeChip2(int value) {
   }

   public void writeFrequency(int value, int port) {
   }

   public void writeSelect(int value) {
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
      return "OPT : == NC ==";
   }
}
