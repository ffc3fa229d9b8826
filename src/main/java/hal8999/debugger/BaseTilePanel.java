/*
 * Draws a grid of tile sprites into an off-screen buffer and copies it to the panel, switching
 * between two frame images on each isRunning call. Each sprite's cell value picks a tile from the
 * current frame, with the low nibble as column and the next nibble as row. Bits 8 to 15 add up to
 * eight dimmed overlay tiles. The cells array caches what was last drawn, so setMode can repaint
 * just the sprites whose value or flag bit 16 changed. readBlock must run first to create the
 * buffer; until then paintComponent falls back to drawStatic.
 */
package hal8999.debugger;

import app.t88.EmulatorControl;

import hal8999.util.ChoiceOption;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public abstract class BaseTilePanel extends JPanel implements EmulatorControl {
    /**
     * Labels for the three flicker settings, with mode passed to ChoiceOption as the initial
     * choice.
     */
    public static final ChoiceOption createFlickerOptions(int mode) {
        return new ChoiceOption(new String[]{"Flicker[ free ]", "Flicker[Type A]", "Flicker[Type B]"}, mode);
    }

    /**
     * Indexed by flickerToggle: element 0 when false, element 1 when true.
     */
    public BufferedImage[] frames;
    public BufferedImage currentFrame;
    private BufferedImage dimmedTiles;
    public int tileWidth;
    public int tileHeight;
    public BufferedImage background;
    public int width;
    public int height;
    /**
     * Destination corners passed to drawImage as x1, y1, x2, y2, so destRight and destBottom are
     * coordinates, not sizes.
     */
    public int[] destX;
    public int[] destY;
    public int[] destRight;
    public int[] destBottom;
    /**
     * Each entry is x, y, width, height for fillRect, painted in colors[0] or colors[1] according
     * to flickerToggle.
     */
    public int[][] rects;
    public Color[] colors;
    public int shiftAmount;
    /**
     * offsetA and flagsA apply to every sprite except the one setMode selects, which uses offsetB
     * and flagsB; a flag of 65536 sets bit 16 in the cached cell, so a change of offset forces a
     * redraw even when the tile is the same.
     */
    private int offsetA;
    private int offsetB;
    private int flagsA;
    private int flagsB;
    /**
     * 255 drops the overlay bits when no dimmed tiles exist; 65535 keeps them; either value strips
     * bit 16.
     */
    private int cellMask;
    public boolean flickerToggle;
    public int spriteCount;
    /**
     * The caller's array, stored by reference in readBlock; pause and setMode read sprite values
     * from it.
     */
    private int[] cellData;
    /**
     * Last value drawn per sprite, including the flag bit; drawStatic resets each entry to 0.
     */
    public int[] cells;
    private BufferedImage buffer;

    /**
     * Copies the eight tiles in columns 1 to 8 of the second tile row into one strip, then fades
     * them so they can be stacked over a sprite.
     */
    protected final void createDimmedTiles(Image tiles, double brightness) {
        dimmedTiles = new BufferedImage(tileWidth << 3, tileHeight, BufferedImage.TYPE_INT_ARGB);

        Graphics g = dimmedTiles.getGraphics();
        g.drawImage(tiles, 0, 0, tileWidth<<3, tileHeight, tileWidth, tileHeight, tileWidth*9, tileHeight+tileHeight, null);
        g.dispose();

        // reduce the alpha of every pixel to a quarter, leaving the colour as it is
        for (int i=0; i<tileHeight; i++)
            for (int j=0; j<tileWidth<<3; j++) {
                int p = dimmedTiles.getRGB(j, i);
                // Shifting right first keeps the int non-negative for the multiply; alpha 0xFF
                // becomes 0x3F000000. A pixel whose reduced alpha is 0 keeps its original value.
                int a = (int)((p >>> 1) * 0.25) << 1 & 0xFF000000;
                if (a != 0)
                    dimmedTiles.setRGB(j, i, p & 0x00FFFFFF | a);
            }
    }

    /**
     * Fills a 16 by 16 grid twice, side by side, with mask counting 0 to 255 row by row. Each cell
     * gets the tile at (0, baseY), then, for each set bit i, column i+1 from tile row 0 on the
     * left copy and from tile row 1 on the right copy. For example, the cell at row 0, column 3
     * has mask 3 and gets columns 1 and 2.
     */
    public void renderTileSheet(BufferedImage target, Image tiles, int baseY) {
        int mask = 0;
        int w = tileWidth << 4;
        int h = tileHeight << 4;
        Graphics g = target.getGraphics();
        for (int y=0; y<h; y+=tileHeight) {
            for (int x=0; x<w; x+=tileWidth) {
                int x2 = x + w;
                int y2 = y + tileHeight;
                int sy1 = baseY + tileHeight;
                g.drawImage(tiles, x, y, x + tileWidth, y2, 0, baseY, tileWidth, sy1, null);
                g.drawImage(tiles, x2, y, x2 + tileWidth, y2, 0, baseY, tileWidth, sy1, null);

                for (int i=0; i<8; i++) {
                    if ((mask >>> i & 1) == 0)
                        continue;
                    int sx1;
                    g.drawImage(tiles, x, y, x + tileWidth, y2, sx1=tileWidth*(i+1), 0, sx1+tileWidth, tileHeight, null);
                    g.drawImage(tiles, x2, y, x2 + tileWidth, y2, sx1, tileHeight, sx1+tileWidth, tileHeight+tileHeight, null);
                }
                mask++;
            }
        }
        g.dispose();
    }

    /**
     * Until readBlock creates the buffer there is nothing cached, so the static layout is drawn
     * straight to the screen.
     */
    protected void paintComponent(Graphics g) {
        BufferedImage buffer;
        if ((buffer = this.buffer) == null) {
            drawStatic(g);
            return;
        }
        g.drawImage(buffer, 0, 0, width, height, 0, 0, width, height, null);
    }

    /**
     * Flips the flicker state and rebuilds the whole buffer from background, rectangles and
     * sprites, all drawn with offsetA and flagsA. It then paints synchronously and returns the new
     * flicker state.
     */
    public final boolean isRunning() {
        flickerToggle = !flickerToggle;
        currentFrame = frames[flickerToggle ? 1 : 0];

        if (buffer != null) {
            Graphics g = buffer.getGraphics();

            g.drawImage(background, 0, 0, null);

            g.setColor(colors[flickerToggle ? 1 : 0]);
            for (int i=0; i<rects.length; i++)
                g.fillRect(rects[i][0], rects[i][1], rects[i][2], rects[i][3]);

            for (int i=0; i<spriteCount; i++) {
                int c = cells[i];
                // Overlay bit 8+k survives only if tile bit k is clear. Example: 0x0312 becomes
                // 0x0112, which is tile column 2, row 1, with one overlay from strip column 0.
                c &= ~(c<<8) & cellMask;
                c |= flagsA;
                cells[i] = c;

                int dx = destX[i];
                int dy = destY[i];
                int dw = destRight[i];
                int dh = destBottom[i];

                int srcX = (c&0x000F) * tileWidth + offsetA;
                int srcY = ((c & 0x00F0) >>> 4) * tileHeight;

                g.drawImage(currentFrame, dx, dy, dw, dh, srcX, srcY, srcX+tileWidth, srcY+tileHeight, null);

                if ((c & 0xFF00) != 0) {
                    srcX = 0;
                    for (int j=0; j<8; j++) {
                        if ((c & 0x0100) == 0x0100) {
                            // srcX is read before the += takes effect, so the source spans srcX to
                            // srcX+tileWidth; shifting c then moves the next overlay bit into bit
                            // 8.
                            g.drawImage(dimmedTiles, dx, dy, dw, dh, srcX, 0, srcX+=tileWidth, tileHeight, null);
                        } else
                            srcX += tileWidth;
                        c >>>= 1;
                    }
                }
            }
            g.dispose();
        }
        paintImmediately(0, 0, width, height);
        return flickerToggle;
    }

    /**
     * Key 1 shifts just the sprite setMode selects by shiftAmount, key 2 shifts all the others,
     * and any other key shifts none; the returned value is the key itself.
     */
    public final int getValue(int key) {
        switch (key) {
            case 1:
                offsetB = shiftAmount;
                offsetA = 0;
                flagsA = 0;
                flagsB = 65536;
                break;
            case 2:
                offsetA = shiftAmount;
                offsetB = 0;
                flagsA = 65536;
                flagsB = 0;
                break;
            default:
                offsetB = 0;
                offsetA = 0;
                flagsA = 0;
                flagsB = 0;
                break;
        }
        // Read when this runs, so createDimmedTiles must come earlier for overlays to be kept.
        cellMask = dimmedTiles == null ? 255 : 65535;
        return key;
    }

    /**
     * Creates the off-screen buffer and fills it with the static layout; getGraphicsConfiguration
     * requires the panel to be displayable.
     */
    public final int readBlock(int[] data) {
        cellData = data;
        buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        buffer = getGraphicsConfiguration().createCompatibleImage(width, height);

        Graphics g = buffer.getGraphics();
        drawStatic(g);
        g.dispose();

        return 320;
    }
    /**
     * Expects readBlock to have created the buffer.
     */
    public final void exit() {
        frames[0].flush();
        frames[1].flush();
        background.flush();
        buffer.flush();
    }

    /**
     * Redraws every sprite from cellData over the existing buffer with offsetA and flagsA, without
     * repainting the background first.
     */
    public final void pause() {
        Graphics g = buffer.getGraphics();
        for (int i=0; i<spriteCount; i++) {
            int c = cellData[i];
            c &= ~(c<<8) & cellMask;
            cells[i] = c | flagsA;

            int dx = destX[i];
            int dy = destY[i];
            int dw = destRight[i];
            int dh = destBottom[i];

            int srcX = (c&0x000F) * tileWidth + offsetA;
            int srcY = ((c & 0x00F0) >>> 4) * tileHeight;

            g.drawImage(currentFrame, dx, dy, dw, dh, srcX, srcY, srcX+tileWidth, srcY+tileHeight, null);

            if ((c & 0xFF00) != 0) {
                srcX = 0;
                for (int j=0; j<8; j++) {
                    if ((c & 0x0100) == 0x0100) {
                        g.drawImage(dimmedTiles, dx, dy, dw, dh, srcX, 0, srcX+=tileWidth, tileHeight, null);
                    } else
                        srcX += tileWidth;
                    c >>>= 1;
                }
            }
        }
        g.dispose();
        paintImmediately(0, 0, width, height);
    }

    /**
     * Sprite number mode uses offsetB and flagsB, the rest offsetA and flagsA; a sprite is redrawn
     * only when its masked value plus flag differs from cells.
     */
    public final void setMode(int mode) {
        int i;
        int n = spriteCount - 1;
        // Returns early when every raw value with its flag already matches the cache. It compares
        // unmasked cellData, so values altered by masking fall through to the second loop, which
        // skips them one by one. With no sprites this loop is empty and just the repaint runs.
        for (i=0; i<spriteCount && (cellData[i] | (i==mode ? flagsB : flagsA)) == cells[i]; i++)
            if (i == n) return;

        Graphics g = buffer.getGraphics();
        for (i=0; i<spriteCount; i++) {
            int c = cellData[i];
            c &= ~(c<<8) & cellMask;
            int srcX;
            if (i == mode) {
                if ((c | flagsB) == cells[i])
                    continue;
                cells[i] = c | flagsB;
                srcX = (c&0x000F) * tileWidth + offsetB;
            } else {
                if ((c | flagsA) == cells[i])
                    continue;
                cells[i] = c | flagsA;
                srcX = (c&0x000F) * tileWidth + offsetA;
            }

            int dx = destX[i];
            int dy = destY[i];
            int dw = destRight[i];
            int dh = destBottom[i];

            int srcY = ((c & 0x00F0) >>> 4) * tileHeight;

            g.drawImage(currentFrame, dx, dy, dw, dh, srcX, srcY, srcX+tileWidth, srcY+tileHeight, null);

            if ((c & 0xFF00) != 0) {
                srcX = 0;
                for (int j=0; j<8; j++) {
                    if ((c & 0x0100) == 0x0100) {
                        g.drawImage(dimmedTiles, dx, dy, dw, dh, srcX, 0, srcX+=tileWidth, tileHeight, null);
                    } else
                        srcX += tileWidth;
                    c >>>= 1;
                }
            }
        }
        g.dispose();
        paintImmediately(0, 0, width, height);
    }

    /**
     * Draws each sprite as tile (0,0) and zeroes cells, so any nonzero value later counts as
     * changed in setMode.
     */
    private void drawStatic(Graphics g) {
        g.drawImage(background, 0, 0, null);

        g.setColor(colors[flickerToggle ? 1 : 0]);
        for (int i=0; i<rects.length; i++)
            g.fillRect(rects[i][0], rects[i][1], rects[i][2], rects[i][3]);

        for (int i=0; i<spriteCount; i++) {
            cells[i] = 0;
            g.drawImage(currentFrame, destX[i], destY[i], destRight[i], destBottom[i], 0, 0, tileWidth, tileHeight, null);
        }
    }

    public final void softReset() {
        paintImmediately(0, 0, width, height);
    }
}
