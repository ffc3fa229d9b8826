/*
 * Builds the keyboard panel either for a built-in keyboard, handed to KeyboardBase by image path,
 * or for an external keyboard type. For an external type, a key-label image is drawn over a
 * full-panel image into keyboardImage and paired with a bundled key map. Static tables indexed by
 * key type 0 to 6 supply default images, colors and per-machine selection labels. KeyboardBase
 * then passes presses and releases to handleKeyEvent and handleKeyRelease, which split key codes
 * into bands and track lock state in keyStates.
 */
package app.panel;

import hal8999.emu.panel.KeyboardBase;
import app.t88.EmulatorControl;
import hal8999.util.ChoiceOption;
import hal8999.hexedit.ui.SwingUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;

public final class KeyboardPanel
       extends KeyboardBase {

    /**
     * Entries 0 and 1, 2 and 3, and 4 to 6 share a base path; the order must match keyboardColors
     * and the label slots in getKeyboardInfo.
     */
    private static final String[] keyboardImagePaths = {
        "/res/keyboard/kbr014",
        "/res/keyboard/kbr014",
        "/res/keyboard/kb02",
        "/res/keyboard/kb02",
        "/res/keyboard/bskey",
        "/res/keyboard/bskey",
        "/res/keyboard/bskey",
    };

    /**
     * Default key color per key type, used whenever a configured color is -1.
     */
    private static final Color[] keyboardColors = {
        U80Window.panelGreen,
        new Color(0xa0b8b8),
        new Color(0xa0b8b8),
        new Color(0xd2b48c),
        new Color(0x303030),
        new Color(0x303030),
        new Color(0xd03000),
    };


    private U80Window window;


    /**
     * Returns seven label slots aligned with the key-type tables plus a starting slot (0, 2, 4 or
     * 6); null slots carry no label. Every machine type other than 4, 7, 8, 9, 12, 13 and 14,
     * including unknown ones through default, gets null. For example, type 9 labels only slots 5
     * and 6 and starts on 6.
     */
    public static final ChoiceOption getKeyboardInfo(int machineType) {
        switch (machineType) {
        default:
        case 0:
        case 1:
            return null;
        case 2:
        case 3:
            return null;
        case 4:
        case 12:
            return new ChoiceOption(
                    new String[] {
                    "KBR-014",
                    "KBR-014 (user)",
                    null,
                    null,
                    null,
                    null,
                    null
                }, 0);
        case 5:
            return null;
        case 6:
            return null;
        case 7:
        case 13:
            return new ChoiceOption(
                    new String[] {
                    null,
                    null,
                    "KB-02",
                    "KB-02 (user)",
                    null,
                    null,
                    null
                }, 2);
        case 8:
        case 14:
            return new ChoiceOption(
                    new String[] {
                    null,
                    null,
                    null,
                    null,
                    "BS Keyboard",
                    "BS Keyboard (user)",
                    "COMPO BS/80",
                }, 4);
        case 9:
            return new ChoiceOption(
                    new String[] {
                    null,
                    null,
                    null,
                    null,
                    null,
                    "BS Keyboard (user)",
                    "COMPO BS/80",
                }, 6);
        case 10:
            return null;
        case 11:
            return null;
        }
    }

    /**
     * keyType indexes the seven-entry table directly, so values outside 0 to 6 throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final String getImagePath(int keyType) {
        return keyboardImagePaths[keyType];
    }

    /**
     * -1 falls back to the key type's default; any other value is read as packed 0xRRGGBB, so
     * 0xd03000 matches slot 6's default.
     */
    public static final Color getKeyColor(int keyType, int keyColor) {
        if (keyColor == -1) {
            return keyboardColors[keyType];
        }
        else {
            return new Color(keyColor);
        }
    }

    /**
     * When an external-keyboard flag is set and keyIndex is not -2, keyIndex selects the override
     * from keyBackgrounds, or the table default if that entry is -1; it is used directly as an
     * index, so it must lie in 0 to 6. Otherwise the built-in color is light gray on mtk80 and
     * green on every other model.
     */
    private static final Color keyColorFor(MachineConfig config) {

        Color keyColor;
        if (   (config.kbr014 || config.kbr014Tk85)
            && config.keyIndex > -2) {
            if (config.keyBackgrounds[config.keyIndex] == -1) {
                keyColor = keyboardColors[config.keyIndex];
            }
            else {
                keyColor = new Color(config.keyBackgrounds[config.keyIndex]);
            }
        }
        else if ((config.kb02 || config.kb02Tk85)
                && config.keyIndex > -2) {
            if (config.keyBackgrounds[config.keyIndex] == -1) {
                keyColor = keyboardColors[config.keyIndex];
            }
            else {
                keyColor = new Color(config.keyBackgrounds[config.keyIndex]);
            }
        }
        else if ((config.bsKey || config.bsKeyTk85)
                && config.keyIndex > -2) {
            if (config.keyBackgrounds[config.keyIndex] == -1) {
                keyColor = keyboardColors[config.keyIndex];
            }
            else {
                keyColor = new Color(config.keyBackgrounds[config.keyIndex]);
            }
        }
        else {
            if (config.mtk80) {
                keyColor = U80Window.panelLightGray;
            }
            else {
                keyColor = U80Window.panelGreen;
            }
        }

        return keyColor;
    }

    public KeyboardPanel(U80Window window, EmulatorControl control, MachineConfig config) {
        super(window, control);

        this.window = window;

        // -2: 本体内蔵キーボード
        if (config.keyIndex == -2) {
            // The built-in case skips compositing: the base path is chosen tk85 first, then tk80a,
            // then mtk80, else tk80.
            configure(
                    config.tk85
                    ? "/res/keyboard/tk85"
                    : config.tk80a
                      ? "/res/keyboard/tk80a"
                      : config.mtk80
                        ? "/res/keyboard/mtk80"
                        : "/res/keyboard/tk80",
                    config.fullImagePath, keyColorFor(config));
            return;
        }

        Toolkit toolkit = Toolkit.getDefaultToolkit();

        Image image = null;
        File file = null;

        // A user label file is used only when this slot's path is non-null and names an existing
        // regular file.
        if (config.keyLabels[config.keyIndex] != null
            && (file = new File(config.keyLabels[config.keyIndex])).exists()
            && file.isFile()) {
            image = SwingUtil.loadImage(config.keyLabels[config.keyIndex], this);
        }

        // Also covers loadImage returning null, falling back to the bundled PNG, with the BS
        // keyboard as the catch-all.
        if (image == null) {
            image = SwingUtil.waitForImage(
                    toolkit.getImage(getClass().getResource(
                    config.kbr014 || config.kbr014Tk85
                    ? "/res/keyboard/kbr014.png"
                    : config.kb02 || config.kb02Tk85
                      ? "/res/keyboard/kb02.png"
                      : "/res/keyboard/bskey.png")), this);
        }

        Image fullImage = null;
        file = null;

        if (config.fullImagePath != null
            && (file = new File(config.fullImagePath)).exists()
            && file.isFile()) {
            fullImage = SwingUtil.loadImage(config.fullImagePath, this);
        }

        if (fullImage == null) {
            fullImage = SwingUtil.waitForImage(
                    toolkit.getImage(getClass().getResource(
                    config.tk85
                    ? "/res/keyboard/tk85_full.png"
                    : "/res/keyboard/tk80_full.png")), this);
        }


        // The canvas is 688×204 for KBR-014, 704×176 for KB-02 and 640×176 otherwise; pixels left
        // undrawn stay transparent.
        keyboardImage = new BufferedImage(
                config.kbr014 || config.kbr014Tk85
                ? 688
                : config.kb02 || config.kb02Tk85
                  ? 704
                  : 640,
                config.kbr014 || config.kbr014Tk85
                ? 204
                : 176,
                BufferedImage.TYPE_INT_ARGB);
        Graphics g = keyboardImage.getGraphics();
        // The full image is drawn first, at x 512, 528, 470 or 0, so the label image drawn next
        // paints over it wherever they overlap.
        g.drawImage(fullImage,
                config.kbr014 || config.kbr014Tk85
                ? 512
                : config.kb02 || config.kb02Tk85
                  ? 528
                  : config.bsKey || config.bsKeyTk85
                    ? 470
                    : 0,
                0,
                null);
        // KB-02 labels shift 7 px right, BS labels 18 px left (their first 18 columns fall off the
        // canvas), and KBR-014 labels 4 px down.
        g.drawImage(image,
                config.kb02 || config.kb02Tk85
                ? 7
                : config.bsKey || config.bsKeyTk85
                  ? -18
                  : 0,
                config.kbr014 || config.kbr014Tk85
                ? 4
                : 0,
                null);
        g.dispose();

        // Unlike the images, the map choice separates the TK-85 flags from the plain ones;
        // bskey_hex.map covers plain bsKey and any config with no flag matched.
        setKeyMap(
                getClass().getResourceAsStream(
                config.kbr014
                ? "/res/keyboard/kbr014_hex.map"
                : config.kbr014Tk85
                  ? "/res/keyboard/kbr014_h85.map"
                  : config.kb02
                    ? "/res/keyboard/kb02_hex.map"
                    : config.kb02Tk85
                      ? "/res/keyboard/kb02_h85.map"
                      : config.bsKeyTk85
                        ? "/res/keyboard/bskey_h85.map"
                        : "/res/keyboard/bskey_hex.map"),
                keyColorFor(config));
    }

    public KeyboardPanel(U80Window window, EmulatorControl control, String imageBase, String userPath, Color color) {

        super(window, control, imageBase, userPath, color);

        this.window = window;
    }

    // keyStates: 0 = 通常, 1 = 押下, 2 = ロック
    @Override
    protected final boolean handleKeyEvent(int key, long keyCode, boolean hold) {

        // Bands: zero or above is an ordinary key whose code also sets the keyboard delay; -1 to
        // -15 are lock keys; -16 stops the machine on release; below -16 is a control key.
        if (keyCode >= 0) {
            keyboard.setDelay(keyCode);
            return applyKey(key, hold);
        }
        else if (keyCode > -16L) {
            // Every lock-key press reaches the window, but an already locked key (state 2) returns
            // true unchanged; otherwise it becomes pressed and lastKey.
            window.setLockState((int) keyCode, true);
            if (keyStates[key] == 2) {
                return true;
            }
            keyStates[key] = 1;
            lastKey = key;
            return false;
        }
        else if (keyCode == -16L) {
            return applyKey(key, true);
        }

        // The control index is keyCode + 16, so keyCode -20 sends -4.
        window.pressControl((int) keyCode + 16, true);
        return applyKey(key, true);
    }

    /**
     * Uses the same bands as handleKeyEvent; when release is false, ordinary keys and locked lock
     * keys return true with nothing changed.
     */
    @Override
    protected final boolean handleKeyRelease(int key, long keyCode, boolean release) {

        if (keyCode >= 0) {
            if (release) {
                super.releaseKey(key, 0);
            }
            else {
                return true;
            }

            // The deadline is set only if isKeyHeld still reports the key after releaseKey.
            if (isKeyHeld(key)) {
                keyboard.setDeadline(keyCode);
            }
        }
        else if (keyCode > -16L) {
            // A lock takes two press/release cycles: the first release sets state 2 and returns
            // true, so the lock stays on; the next release with release true resets it to 0 and
            // falls through.
            if (keyStates[key] == 2) {
                if (release) {
                    keyStates[key] = 0;
                }
                else {
                    return true;
                }
            }
            else {
                keyStates[key] = 2;
                return true;
            }

            if (isKeyHeld(key)) {
                window.setLockState((int) keyCode, false);
            }
        }
        else if (keyCode == -16L) {
            super.releaseKey(key, 0);
            window.stopMachine();
        }
        else {
            super.releaseKey(key, 0);
            // Releases the same control index, keyCode + 16, that the press sent.
            window.pressControl((int) keyCode + 16, false);
        }

        return false;
    }

}
