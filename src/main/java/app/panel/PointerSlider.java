/*
 * Records mouse state over a PixelCanvas so that callers can poll it as an EmulatorControl. The
 * readings are raw and 1024-scaled pointer positions, the cell under the pointer, a pressed flag,
 * and a separate 0-to-1023 value stepped by the wheel. The handlers only store state, and the
 * wheel listener is attached only while setWheelStep holds a non-zero step.
 */
package app.panel;

import hal8999.debugger.DebugSettings;
import hal8999.debugger.PixelCanvas;
import app.t88.EmulatorControl;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * 1024 位置のポインタスライダ．
 * ホイールでの値変更にも対応する．
 */
public final class PointerSlider
       extends PixelCanvas
       implements EmulatorControl,
                  MouseWheelListener {

    private boolean pressed;
    private int mouseX;
    private int mouseY;
    private int value;
    private int wheelStepBase;
    private int wheelStepScale;


    public PointerSlider(U80Window window, DebugSettings settings) {
        super(window, settings);
    }


    ////////////////////////////////////////////////////////////
    // マウスイベント
    ////////////////////////////////////////////////////////////

    public final void mouseExited(MouseEvent e) {
        // Leaving the canvas clears pressed even with a button held, so isOverlay stays false
        // until the next press.
        pressed = false;
    }

    public final void mouseEntered(MouseEvent e) {
        mouseX = e.getX();
        mouseY = e.getY();
    }

    public final void mouseReleased(MouseEvent e) {
        pressed = false;
    }

    public final void mousePressed(MouseEvent e) {
        pressed = true;
        super.mousePressed(e);
    }

    public final void mouseMoved(MouseEvent e) {
        mouseX = e.getX();
        mouseY = e.getY();
    }

    public final void mouseDragged(MouseEvent e) {
        // Only drags are clamped to the view; moves and enters store raw coordinates.
        mouseX = Math.max(0, Math.min(e.getX(), viewH - 1));
        mouseY = Math.max(0, Math.min(e.getY(), viewV - 1));
    }

    public final void setActive(boolean active) {
        setListenerFlag(1, active);
    }

    public final boolean isOverlay() {
        return pressed;
    }

    public final int getBase() {
        // Builds a cell index with 32 columns: mapped (20, 35) gives row 35 / 10 = 3 and column 20
        // / 6 = 3, so 3 << 5 | 3 = 99.
        return (mapY(mouseX, mouseY) / 10 << 5) | (mapX(mouseX, mouseY) / 6);
    }

    public final void setRightHeld(boolean held) {
        setListenerFlag(2, held);
    }


    ////////////////////////////////////////////////////////////
    // マウス座標
    ////////////////////////////////////////////////////////////

    public final int getNormalizedX() {
        // Scales by 1024 over the view width: x 128 in a 256-wide view gives 512.
        return (mouseX << 10) / viewH;
    }

    public final int getNormalizedY() {
        return (mouseY << 10) / viewV;
    }


    ////////////////////////////////////////////////////////////
    // スライダー値変更
    ////////////////////////////////////////////////////////////

    public final void mouseWheelMoved(MouseWheelEvent e) {
        int n = e.getWheelRotation();
        if (n < 0) {
            // Each event moves by base once plus scale per notch. With value 500, base 8 and scale
            // 4, rotation -2 gives 484 and rotation 1 gives 512, and the result is then clamped to
            // 0 to 1023.
            n = value - wheelStepBase + wheelStepScale * n;
        }
        else if (n > 0) {
            n = value + wheelStepBase + wheelStepScale * n;
        }
        else {
            n = value;
        }

        if (n < 0) {
            value = 0;
        }
        else if (n > 1023) {
            value = 1023;
        }
        else {
            value = n;
        }
    }

    public final void setWheelStep(int base, int scale) {
        boolean enabled = (base != 0 || scale != 0);
        // The listener is added or removed only when the enabled state flips, so repeated non-zero
        // calls never register it twice.
        if (enabled != (wheelStepBase != 0 || wheelStepScale != 0)) {
            try {
                if (enabled) {
                    addMouseWheelListener(this);
                }
                else {
                    removeMouseWheelListener(this);
                }
                wheelStepBase = base;
                wheelStepScale = scale;
            }
            catch (NoSuchMethodError ex) {
                // MouseWheelEvent がサポートされない JRE
                wheelStepBase = 0;
                // With both steps zeroed the wheel counts as disabled, so a later non-zero call
                // tries to add the listener again.
                wheelStepScale = 0;
            }
        }
        else {
            wheelStepBase = base;
            wheelStepScale = scale;
        }
    }

    public final int getValue() {
        return value;
    }
}
