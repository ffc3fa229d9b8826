/*
 * Builds a fixed-size digit display in one of four layouts: 0 default, 1 tk85, 2 tk80a and 3
 * mtk80. A static block derives digit positions, window rectangles and colors for each layout. The
 * constructor copies the chosen layout into BaseTilePanel fields, paints a flat background, and
 * loads a digit image from a user file or a bundled resource. It then cuts that image into two
 * tile sheets. Every per-layout array is indexed by the same displayIndex, so all must keep the
 * same length and order.
 */
package app.panel;

import hal8999.debugger.BaseTilePanel;
import hal8999.util.ChoiceOption;
import hal8999.hexedit.ui.SwingUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

/**
 * ディスプレイ．
 */
public final class LcdDisplay
       extends BaseTilePanel {

    /**
     * Layouts 0 and 3 share one resource.
     */
    private static final String[] imagePaths = {
        "/res/display/sn713a.png",
        "/res/display/sn713b.png",
        "/res/display/tk80a.png",
        "/res/display/sn713a.png",
    };

    /**
     * Only mtk80 is narrower and taller, because it stacks two rows of four digits.
     */
    private static final int[] widths  = { 320, 320, 320, 200 };
    private static final int[] heights = {  60,  84,  60, 164 };

    private static final int[][] digitLeft;
    private static final int[][] digitTop;
    private static final int[][][] windowRects;
    private static final Color[] backgroundColors;
    private static final Color[][] windowColors;

    static {
        int offset, left, top;

        // Centers eight 32-px digits with 2-px gaps and a 16-px gap after the fourth: (320 - 4 -
        // 256 - 12 - 16 - 4) / 2 = 14. The digits therefore start at 18, 52, 86, 120, 168, 202,
        // 236 and 270, the last ending at 302.
        offset = 4 + (widths[0] - 4 - 256 - 12 - 16 - 4) / 2;
        left = offset;
        offset += 32 + 2;
        int left2 = offset;
        offset += 34;
        int left3 = offset;
        offset += 34;
        int left4 = offset;
        offset += 32 + 16;
        int left5 = offset;
        offset += 32 + 2;
        int left6 = offset;
        offset += 34;
        int left7 = offset;
        offset += 34;
        int left8 = offset;

        // The tk80a layout leaves 1-px gaps only after the second and sixth digits: (320 - 4 - 256
        // - 2 - 16 - 4) / 2 = 19. That gives 23, 55, 88, 120, 168, 200, 233 and 265.
        int leftA = 4 + (widths[2] - 4 - 256 - 2 - 16 - 4) / 2;

        // 2 段表示の下段の上端
        int lowerTop = heights[3] - 4 - 2 - 48;

        // The mtk80 entry reuses four x positions for both rows; its lower row's y is lowerTop =
        // 164 - 4 - 2 - 48 = 110.
        digitLeft = new int[][] {
            { left, left2, left3, left4, left5, left6, left7, left8 },
            { left, left2, left3, left4, left5, left6, left7, left8 },
            { leftA, leftA + 32, leftA + 64 + 1, leftA + 96 + 1,
              leftA + 128 + 1 + 16, leftA + 128 + 1 + 16 + 32,
              leftA + 128 + 1 + 16 + 64 + 1, leftA + 128 + 1 + 16 + 96 + 1 },
            { 31, 65, 103, 137, 31, 65, 103, 137 },
        };

        top = 6;
        digitTop = new int[][] {
            { top, top, top, top, top, top, top, top },
            { top, top, top, top, top, top, top, top },
            { top, top, top, top, top, top, top, top },
            { top, top, top, top, lowerTop, lowerTop, lowerTop, lowerTop },
        };

        offset = 4;
        // The third value is the panel width minus both 4-px margins, for example 320 - 4 - 4 =
        // 312. mtk80 gets two 144-wide rectangles, the second at y 108, 2 px above lowerTop.
        windowRects = new int[][][] {
            { { offset, offset, widths[0] - offset - 4, 52 }, },
            { { offset, offset, widths[1] - offset - 4, 52 }, },
            { { offset, offset, widths[2] - offset - 4, 52 }, },
            { { 28, 4, widths[3] - 28 - 28, 52 },
              { 28, lowerTop - 2, widths[3] - 28 - 28, 52 }, },
        };

        backgroundColors = new Color[] {
            U80Window.panelGreen,
            U80Window.panelGreen,
            U80Window.panelGreen,
            U80Window.panelLightGray,
        };

        windowColors = new Color[][] {
            { U80Window.panelGreen, U80Window.panelDarkGreen },
            { U80Window.panelGreen, U80Window.panelDarkGreen },
            { U80Window.panelGreen, U80Window.panelGreen },
            { U80Window.panelDarkGray, U80Window.panelDarkGray },
        };
    }


    /**
     * LCD 表示パネルを作成します．
     *
     * @param config 表示設定
     */
    public LcdDisplay(MachineConfig config) {

        // Flags are tested in the order mtk80, tk80a, tk85, so the first match wins; with no flag
        // set, layout 0 is used.
        int displayIndex = config.mtk80 ? 3 : config.tk80a ? 2 : config.tk85 ? 1 : 0;


        ////////////////////
        // フィールド初期化
        ////////////////////

        int width   = widths[displayIndex];
        int height  = heights[displayIndex];
        Color bgColor = backgroundColors[displayIndex];
        int[] digitX  = digitLeft[displayIndex];
        int[] digitY  = digitTop[displayIndex];
        int[][] windowRect = windowRects[displayIndex];
        Color[] windowColor = windowColors[displayIndex];

        // Tiles are 32×48 in every layout; destRight and destBottom hold each digit's x + 32 and y
        // + 48, for example 18 + 32 = 50.
        tileWidth  = 32;
        tileHeight = 48;
        destX      = digitX;
        destY      = digitY;
        spriteCount = digitX.length;
        shiftAmount = 512;
        destRight  = new int[spriteCount];
        destBottom = new int[spriteCount];
        for (int i = 0; i < spriteCount; i++) {
            destRight [i] = digitX[i] + tileWidth;
            destBottom[i] = digitY[i] + tileHeight;
        }

        this.width  = width;
        this.height = height;
        rects      = windowRect;
        colors     = windowColor;


        ////////////////////
        // 背景イメージ
        ////////////////////

        background = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_RGB);
        Graphics g = background.getGraphics();
        g.setColor(bgColor);
        g.fillRect(0, 0, width, height);
        g.dispose();

        // Equal minimum, maximum and preferred sizes stop layout managers from stretching the
        // panel off its pixel layout.
        Dimension size = new Dimension(width, height);
        setMaximumSize(size);
        setMinimumSize(size);
        setPreferredSize(size);
        setOpaque(true);
        setDoubleBuffered(false);
        enableInputMethods(false);


        ////////////////////
        // 表示セル初期化
        ////////////////////

        cells = new int[spriteCount];
        Arrays.fill(cells, -1);


        ////////////////////
        // 表示画像
        ////////////////////

        String resourcePath = imagePaths[displayIndex];
        String imagePath = config.imagePath;
        Toolkit toolkit = Toolkit.getDefaultToolkit();

        File file = null;
        // The user image is used only if imagePath names an existing regular file; otherwise file
        // is reset and the layout's resource loads.
        if (imagePath != null
            && (!(file = new File(imagePath)).exists()
                || !file.isFile())) {
            file = null;
        }

        Image image =
            (file == null)
            ? SwingUtil.waitForImage(
                  toolkit.getImage(getClass().getResource(resourcePath)),
                  this)
            : SwingUtil.loadImage(imagePath, this);


        ////////////////////
        // 表示フレーム
        ////////////////////

        frames = new BufferedImage[2];
        // Both sheets are 1024×768 (32 << 5 by 48 << 4); the second is cut from the source
        // starting 48 px lower.
        frames[0] =
            new BufferedImage(tileWidth << 5, tileHeight << 4,
                    BufferedImage.TYPE_INT_ARGB);
        frames[1] =
            new BufferedImage(tileWidth << 5, tileHeight << 4,
                    BufferedImage.TYPE_INT_ARGB);

        super.renderTileSheet(frames[0], image, 0);
        super.renderTileSheet(frames[1], image, tileHeight);
        createDimmedTiles(image, 0.25);


        ////////////////////
        // TK-85 追加表示
        ////////////////////

        if (config.tk85) {
            // On TK-85, a 24-px strip from source row 96 is copied into the background at y 56 to
            // 80, just below the window. Its width is nine tiles (288 px), capped at the panel
            // width minus the first digit's x: 320 - 18 = 302, so no cap applies.
            int sy = tileHeight << 1;
            int w = tileWidth * 9;
            int dx = destX[0];
            if (w > this.width - dx) {
                w = this.width - dx;
            }
            g = background.getGraphics();
            g.drawImage(image, dx, 56, dx + w, 80,
                    0, sy, w, sy + 24, null);
            g.dispose();
        }


        ////////////////////
        // その他
        ////////////////////

        ChoiceOption choice = config.ledFlicker;
        // ledFilter picks the sheet shown first: frame 1 when true, frame 0 otherwise.
        flickerToggle = config.ledFilter;
        currentFrame = frames[flickerToggle ? 1 : 0];
        getValue(choice.value);
    }

}
