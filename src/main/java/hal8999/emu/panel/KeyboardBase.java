package hal8999.emu.panel;

import app.t88.EmulatorControl;
import hal8999.hexedit.ui.RegionList;
import hal8999.hexedit.ui.SwingUtil;
import hal8999.util.Log;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A keypad or keyboard drawn from its image. The key regions come from a .map file,
 * tab-separated lines "x y w h code [label]" ("//" starts a comment); a code >= 0 is a
 * key-matrix code, a negative one a lock or special key (see handleKeyEvent).
 * A left click presses and releases a key, a right click leaves it pressed.
 */
public abstract class KeyboardBase
       extends JPanel
       implements MouseListener {

    private static final Color pressedColor = new Color(0, 0, 0, 0x60);
    private static final Color lockedColor = new Color(0xff, 0x80, 0, 0x60);

    protected final EmulatorControl keyboard;
    protected BufferedImage keyboardImage;
    private RegionList regions;

    // keyStates: 0 = up, 1 = pressed, 2 = locked
    protected int[] keyStates = new int[0];
    // the key the mouse holds, -1 for none
    protected int lastKey = -1;


    public KeyboardBase(KeyListener window, EmulatorControl keyboard) {
        this.keyboard = keyboard;
        setOpaque(true);
        enableInputMethods(false);
        addKeyListener(window);
        addMouseListener(this);
    }

    public KeyboardBase(KeyListener window, EmulatorControl keyboard, String imageBase, String userPath, Color color) {
        this(window, keyboard);
        configure(imageBase, userPath, color);
    }

    /**
     * Shows the image at userPath (or imageBase.png when there is none) with the keys of imageBase.map.
     */
    public final void configure(String imageBase, String userPath, Color color) {
        Image image = (userPath != null && new File(userPath).isFile())
            ? SwingUtil.loadImage(userPath, this)
            : SwingUtil.waitForImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource(imageBase + ".png")), this);
        keyboardImage = new BufferedImage(image.getWidth(this), image.getHeight(this), BufferedImage.TYPE_INT_ARGB);
        Graphics g = keyboardImage.getGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        setKeyMap(getClass().getResourceAsStream(imageBase + ".map"), color);
    }

    /**
     * Reads the key regions of keyboardImage from map.
     */
    protected final void setKeyMap(InputStream map, Color color) {
        int width = keyboardImage.getWidth();
        int height = keyboardImage.getHeight();
        regions = new RegionList(width, height);
        int count = 0;
        String line = null;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(map, "UTF-8"));
            while ((line = in.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(line, "\t");
                if (!st.hasMoreTokens()) {
                    continue;
                }
                String x = st.nextToken();
                if (x.startsWith("//")) {
                    continue;
                }
                count = 1 + regions.addRegion(Integer.parseInt(x), Integer.parseInt(st.nextToken()),
                        Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()),
                        Long.decode(st.nextToken()).longValue(), st.hasMoreTokens() ? st.nextToken() : null);
            }
        }
        catch (IOException ex) {
            Log.error("KeyMap", ex);
        }
        catch (NumberFormatException ex) {
            Log.errorLine("KeyMap", ex, line);
        }
        catch (NoSuchElementException ex) {
            Log.errorLine("KeyMap", ex, line);
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ex) {
                    Log.error("KeyMap", ex);
                }
            }
        }
        keyStates = new int[count];
        lastKey = -1;
        setBackground(color);
        Dimension size = new Dimension(width, height);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
        revalidate();
        repaint();
    }

    public final int getKeyboardWidth() {
        return keyboardImage.getWidth();
    }

    /** Shows every key up. */
    public final void init() {
        Arrays.fill(keyStates, 0);
        lastKey = -1;
        repaint();
    }

    /** Shows the lock keys (codes -1..-15, lock index -1-code) as the mask has them. */
    public final void setLocks(boolean[] mask) {
        for (int i = 0; i < keyStates.length; i++) {
            long code = regions.codeAt(i);
            if (code < 0 && -1 - code < mask.length) {
                keyStates[i] = mask[(int) (-1 - code)] ? 2 : 0;
            }
        }
        repaint();
    }

    /** Shows key pressed and held by the mouse; returns hold. */
    protected final boolean applyKey(int key, boolean hold) {
        keyStates[key] = 1;
        lastKey = key;
        repaint();
        return hold;
    }

    protected final void releaseKey(int key, int state) {
        keyStates[key] = state;
        repaint();
    }

    /** True while the mouse holds key (init() lets go of it). */
    protected final boolean isKeyHeld(int key) {
        return key == lastKey;
    }

    /**
     * A mouse press on key whose region has code: >= 0 a key-matrix code, -1..-15 a lock
     * (index -1-code), -16 BREAK, -17/-18 RESET/MON. hold: the key is to stay pressed (right button).
     */
    protected abstract boolean handleKeyEvent(int key, long code, boolean hold);

    /** The mouse lets go of key; release is false when the key is to stay pressed (right button). */
    protected abstract boolean handleKeyRelease(int key, long code, boolean release);

    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(keyboardImage, 0, 0, null);
        for (int i = 0; i < keyStates.length; i++) {
            if (keyStates[i] != 0) {
                Rectangle r = regions.getRegion(i);
                g.setColor(keyStates[i] == 2 ? lockedColor : pressedColor);
                g.fillRect(r.x, r.y, r.width, r.height);
            }
        }
    }

    public final void mousePressed(MouseEvent e) {
        int key = regions.find(e.getX(), e.getY());
        if (key < 0) {
            return;
        }
        lastKey = key;
        handleKeyEvent(key, regions.codeAt(key), SwingUtilities.isRightMouseButton(e));
    }

    public final void mouseReleased(MouseEvent e) {
        int key = lastKey;
        if (key < 0) {
            return;
        }
        handleKeyRelease(key, regions.codeAt(key), !SwingUtilities.isRightMouseButton(e));
        lastKey = -1;
    }

    public final void mouseClicked(MouseEvent e) {
    }

    public final void mouseEntered(MouseEvent e) {
    }

    public final void mouseExited(MouseEvent e) {
    }
}
