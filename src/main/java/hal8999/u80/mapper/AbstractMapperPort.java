/*
 * Base for the I/O port mappers: it keeps the joystick hook and the board that subclass port
 * callbacks read and write, and makes each subclass supply its own reset.
 */
package hal8999.u80.mapper;

import app.t88.EmulatorControl;
import hal8999.emu.core.MemoryBus;
import hal8999.keyboard.Joystick;
import hal8999.u80.sound.NullBoard;

/**
 * Base for the I/O port mappers.
 */
public abstract class AbstractMapperPort extends MemoryBus implements EmulatorControl {

    static final String label = null;

    Joystick portHook;
    NullBoard board;

    public abstract void reset();

    public final EmulatorControl attach(NullBoard board) {
        this.board = board;
        return board;
    }

    public final void attachDevice(Joystick portHook) {
        this.portHook = portHook;
    }

}
