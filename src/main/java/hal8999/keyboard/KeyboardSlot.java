/*
 * Holds one public NullPeripheral field, left null by the empty constructor, on a SoundBase
 * subclass.
 */
package hal8999.keyboard;

import app.t88.SoundBase;
import hal8999.u80.sound.NullPeripheral;

public final class KeyboardSlot extends SoundBase {
	public NullPeripheral slot;
	public KeyboardSlot() {}
}//KeyboardSlot
