/*
 * Shows an emulated screen held in an int pixel array through an animated MemoryImageSource,
 * scaled and optionally turned a quarter turn. It also maps mouse positions back to image
 * coordinates for an attached target. setColors or setColorsEnabled must run first, because they
 * bind the array and create the image. Each frame runs setKeyState, then setJoystick once per
 * changed cell, then setMode. setMode pushes only the dirty rectangle, repaints it, and writes any
 * pending PNG screenshots.
 */
package hal8999.debugger;

import hal8999.util.ChoiceOption;
import hal8999.util.Log;
import hal8999.util.PngWriter;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.util.Arrays;

import javax.swing.JPanel;

public class PixelCanvas extends JPanel implements app.t88.EmulatorControl, MouseListener, MouseMotionListener
{
	/**
	 * Returns null for any panel number other than 0, 1 or 2.
	 */
	final static public ChoiceOption createPreset( int panel )
	{
		ChoiceOption o = null;

		switch (panel)
		{
		case 0:
			o = new ChoiceOption(
				new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, "", "F", 1
				);
			break;

		case 1:
			o = new ChoiceOption(
				new String[] { "No Mix", "Type #0", "Type #1", "Type #2" }, 0
				);
			break;

		case 2:
			o = new ChoiceOption(
				new String[] { "default :     \u20e2", "Rotate :     \u20e2  \u2938", "Rotate : \u2939  \u20e2" }, 0
				);
			break;
		}

		return o;
	}

	private Container			container;
	/**
	 * Row count and first row handed to PngWriter; initColors sets them to the whole image
	 * (imageV, 0).
	 */
	private int					rowLimit, rowStart;
	private int[]				pixels;
	private MemoryImageSource	pixelSource;
	private Image				image;
	/**
	 * When true, paintComponent fills with bkcol instead of drawing the image; setSpeed sets it
	 * and setMode clears it after pushing pixels.
	 */
	private boolean				paintColor;
	private boolean				recalcDirtyRect;
	private int					cellWidth, cellHeight;
	/**
	 * Dirty rectangle in image pixels, holding cell top-left corners, so the real extent reaches
	 * cellWidth/cellHeight past the max; max below min means nothing changed.
	 */
	private int					limit_min_x, limit_max_x;
	private int					limit_min_y, limit_max_y;
	private boolean				fullRedraw;
	private int					bkcol;
	/**
	 * Last colour given to the container background, letting setMode skip repeated setBackground
	 * calls.
	 */
	private int					bgcol			= -1;
	private float				scale;
	private float				scaleH;
	private float				scaleV;
	/**
	 * Vertical stretch in percent; at 100 a single uniform scale is used, otherwise scaleH and
	 * scaleV.
	 */
	private final int			scalePercent;
	/**
	 * Scaled size before rotation; viewH/viewV hold the component size after rotation.
	 */
	private int					width, height;
	private int					rotation;
	private final int			imageH, imageV;
	protected int				viewH, viewV;
	private File				screenshotFile;
	private int[]				mergedPixels;
	private int					saveAsPngCount;
	private int					interval;
	private boolean				mergeOption;
	private Image				boardImage;
	private Robot				robot;
	/**
	 * One bit per listener flag: any set bit needs the mouse listener, and bits above 0 also need
	 * the motion listener.
	 */
	private int					eventMask;

	private app.t88.EmulatorControl target;

	public PixelCanvas( EmulatorFrame frame, DebugSettings pref )
	{
		container = frame.getContentPane();
		imageH = pref.screenWidth;
		imageV = pref.screenHeight;
		scalePercent = pref.volume;
		fullRedraw = pref.redraw;
		ChoiceOption c = pref.pivotControl;
		setScale( pref.windowBounds[0], c.selected );
		setOpaque( true );
		setDoubleBuffered( false );
		enableInputMethods( false );
		addKeyListener( frame );
		try
		{
			robot = new Robot();
		} catch (AWTException e)
		{
			e.printStackTrace();
		}
	}

	public final void setContainer( Container container )
	{
		this.container = container;
	}

	/**
	 * Example: size 200 with a 640x200 image gives width 1280 and height 400 at scalePercent 100,
	 * or height 800 at 200; any rotation swaps them into the view size.
	 */
	public final void setScale( int size, int attr )
	// 0:default 1:clockwise 2:counterclockwise
	{
		if (scalePercent == 100)
		{
			scale = size / 100f;
			width = imageH * size / 100;
			height = imageV * size / 100;
		} else
		{
			scaleH = size / 100f;
			scaleV = scaleH * scalePercent / 100f;
			width = (int) (imageH * scaleH);
			height = (int) (imageV * scaleV);
		}

		rotation = attr;
		if (attr == 0)
		{
			viewH = width;
			viewV = height;
		} else
		{
			viewH = height;
			viewV = width;
		}
		this.setPreferredSize( new Dimension( viewH, viewV ) );
		this.setSize( viewH, viewV );
	}

	/**
	 * 水平スケーリング
	 */
	protected final int mapX( int x, int y )
	{
		// Undoes scaling and rotation: for rotation 1 image x comes from component y, for 2 from
		// imageH minus it. Example: rotation 0, scale 2, x 300 gives 150.
		if (scalePercent == 100)
		{
			if (scale == 1)
			{
				if (rotation == 0) return x;
				if (rotation == 1) return y;
				else return imageH - y;
			} else
			{
				if (rotation == 0) return (int) (x / scale);
				if (rotation == 1) return (int) (y / scale);
				else return imageH - (int) (y / scale);
			}
		} else
		{
			if (rotation == 0) return (int) (x / scaleH);
			if (rotation == 1) return (int) (y / scaleV);
			else return imageH - (int) (y / scaleV);
		}
	}

	/**
	 * Same mapping as mapX, applied to the event position.
	 */
	private int mapMouseX( MouseEvent e )
	{
		if (scalePercent == 100)
		{
			if (scale == 1)
			{
				if (rotation == 0) return e.getX();
				if (rotation == 1) return e.getY();
				else return imageH - e.getY();
			} else
			{
				if (rotation == 0) return (int) (e.getX() / scale);
				if (rotation == 1) return (int) (e.getY() / scale);
				else return imageH - (int) (e.getY() / scale);
			}
		} else
		{
			if (rotation == 0) return (int) (e.getX() / scaleH);
			if (rotation == 1) return (int) (e.getY() / scaleV);
			else return imageH - (int) (e.getY() / scaleV);
		}
	}

	/*
	 * 垂直スケーリング
	 */
	protected final int mapY( int x, int y )
	{
		// Rotation 2 takes image y from component x, any other non-zero rotation from imageV minus
		// it.
		if (scalePercent == 100)
		{
			if (scale == 1)
			{
				if (rotation == 0) return y;
				else if (rotation == 2) return x;
				else return imageV - x;
			} else
			{
				if (rotation == 0) return (int) (y / scale);
				else if (rotation == 2) return (int) (x / scale);
				else return imageV - (int) (x / scale);
			}
		} else
		{
			if (rotation == 0) return (int) (y / scaleV);
			else if (rotation == 2) return (int) (x / scaleH);
			else return imageV - (int) (x / scaleH);
		}
	}

	private int mapMouseY( MouseEvent e )
	{
		if (scalePercent == 100)
		{
			if (scale == 1)
			{
				if (rotation == 0) return e.getY();
				else if (rotation == 2) return e.getX();
				else return imageV - e.getX();
			} else
			{
				if (rotation == 0) return (int) (e.getY() / scale);
				else if (rotation == 2) return (int) (e.getX() / scale);
				else return imageV - (int) (e.getX() / scale);
			}
		} else
		{
			if (rotation == 0) return (int) (e.getY() / scaleV);
			else if (rotation == 2) return (int) (e.getX() / scaleH);
			else return imageV - (int) (e.getX() / scaleH);
		}
	}

	public final void setOverlay( Image image )
	{
		// The overlay is drawn over the screen image, stretched the same way.
		boardImage = image;
		repaintRegion( 0, 0, width, height );
	}

	private void repaintRegion( int x, int y, int w, int h )
	{
		// Takes a rectangle in unrotated scaled coordinates and turns it into component
		// coordinates. Example: height 400, rotation 1, rect (0,0,100,50) paints (350,0,50,100).
		// The paint is synchronous.
		if (rotation == 0) paintImmediately( x, y, w, h );
		else if (rotation == 1) paintImmediately( height - y - h, x, h, w );
		else paintImmediately( y, width - x - w, h, w );

	}

	protected final void paintComponent( Graphics g )
	{
		// The transform goes first, so every draw below uses unrotated coordinates 0..width,
		// 0..height.
		if (rotation != 0)
		{
			if (rotation != 1)
			{
				((Graphics2D) g).rotate( -Math.PI / 2 );
				((Graphics2D) g).translate( -width, 0 );
			} else
			{
				((Graphics2D) g).rotate( Math.PI / 2 );
				((Graphics2D) g).translate( 0, -height );
			}
		}
		// Without an image the panel paints its background; otherwise it shows a solid bkcol fill
		// or the imageH x imageV source stretched to width x height, with the overlay drawn last
		// if set.
		if (image == null)
		{
			super.paintComponent( g );
			if (boardImage == null) return;
		} else
		{
			if (paintColor)
			{
				g.setColor( new Color( bkcol ) );
				g.fillRect( 0, 0, width, height );
				if (boardImage == null) return;
			} else
			{
				g.drawImage( image, 0, 0, width, height, 0, 0, imageH, imageV, null );
				if (boardImage == null) return;
			}
		}
		g.drawImage( boardImage, 0, 0, width, height, 0, 0, imageH, imageV, null );
		return;
	}

	public String getToolTipText( MouseEvent e )
	{
		// With no target no tooltip is shown; otherwise the target describes the image position
		// under the mouse.
		if (target == null) return null;
		else return target.getRange( mapMouseX( e ), mapMouseY( e ) );
	}

	protected final void setListenerFlag( int flag, boolean on )
	{
		int bit = 1 << flag;
		int m;
		if (on) m = (eventMask | bit);
		else m = (eventMask & ~bit);

		// Returns early if the bit is already in the wanted state. Example: mask 0, flag 0 on adds
		// only the mouse listener; flag 3 then gives mask 9 and adds the motion listener.
		if ((m & bit) == (eventMask & bit)) return;

		if (m == 0) removeMouseListener( this );
		else if (eventMask == 0) addMouseListener( this );

		if ((m & ~1) == 0 && (eventMask & ~1) > 0) removeMouseMotionListener( this );
		else if ((m & ~1) > 0 && (eventMask & ~1) == 0) addMouseMotionListener( this );

		eventMask = m;
	}

	public void mousePressed( MouseEvent e )
	{
		if (target == null) return;
		// The target gets the pressed point in image coordinates.
		target.setRange( mapMouseX( e ), mapMouseY( e ) );
	}

	public void mouseReleased( MouseEvent e )
	{}

	public void mouseClicked( MouseEvent e )
	{}

	public void mouseEntered( MouseEvent e )
	{}

	public void mouseExited( MouseEvent e )
	{}

	public void mouseMoved( MouseEvent e )
	{}

	public void mouseDragged( MouseEvent e )
	{}

	public final void setColors( int[] pixels, int color )
	{
		bkcol = color;
		// Fills the array with the colour, then shows it as a solid fill through setSpeed.
		initColors( pixels, true );
		setSpeed( color );
	}

	public final void setColorsEnabled( int[] pixels, int color, boolean enabled )
	{
		bkcol = color;
		paintColor = enabled;
		// Keeps the array's contents; enabled picks the solid fill over the image.
		initColors( pixels, false );
	}

	private void initColors( int[] pixels, boolean defaultColor )
	{
		this.pixels = pixels;

		// The merge buffer is reallocated at the same length whenever colours are set.
		mergedPixels = new int[pixels.length];
		rowLimit = imageV;
		rowStart = 0;

		if (defaultColor) Arrays.fill( pixels, bkcol );

		// The scanline is imageH, so the array must hold at least imageH*imageV values; animation
		// lets newPixels refresh the image later.
		pixelSource = new MemoryImageSource( imageH, imageV, pixels, 0, imageH );
		pixelSource.setAnimated( true );

		image = createImage( pixelSource );
	}

	public final void exit()
	{
		image.flush();
	}

	public final void setSpeed( int bgcolor )
	{
		// Sets both colours and forces a full solid repaint.
		bgcol = bgcolor;
		container.setBackground( new Color( bgcolor ) );
		bkcol = bgcolor;
		paintColor = true;
		repaintRegion( 0, 0, width, height );
	}

	public final void setKeyState( int cellWidth, int cellHeight )
	{
		// startUpdate
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		// A full redraw marks the whole image dirty; otherwise min starts at the far edge and max
		// at 0, so the first setJoystick point becomes both.
		recalcDirtyRect = fullRedraw;
		if (recalcDirtyRect)
		{
			limit_min_x = 0;
			limit_max_x = imageH - cellWidth;
			limit_min_y = 0;
			limit_max_y = imageV - cellHeight;
		} else
		{
			limit_min_x = imageH;
			limit_max_x = 0;
			limit_min_y = imageV;
			limit_max_y = 0;
		}
	}

	public final void setJoystick( int x, int y )
	{
		// Ignored during a full redraw, since the rectangle already covers everything.
		if (!recalcDirtyRect)
		{
			if (x < limit_min_x) limit_min_x = x;
			if (x > limit_max_x) limit_max_x = x;
			if (y < limit_min_y) limit_min_y = y;
			if (y > limit_max_y) limit_max_y = y;
		}
	}

	public final void setMode( int color )
	{
		// Each call with shots pending writes the current frame. In a series the first frame is
		// copied into the merge buffer, later frames are merged into it, and the merged image is
		// written after the last shot.
		if (saveAsPngCount > 0)
		{
			File fileName = Log.makeFile( screenshotFile, ".png" );
			Log.info( "ScreenShot", fileName );
			PngWriter.write( fileName, pixels, imageH, rowLimit, rowStart );
			saveAsPngCount--;
			if (interval >= 0)
			{
				if (mergedPixels[0] == 0)
				{
					System.arraycopy( pixels, 0, mergedPixels, 0, mergedPixels.length );
				} else
				{
					PngWriter.merge( mergedPixels, imageH, imageV, pixels, interval, mergeOption );
					if (saveAsPngCount == 0)
					{
						fileName = Log.makeFile( screenshotFile, ".png" );
						Log.info( "ScreenShot", fileName );
						PngWriter.write( fileName, mergedPixels, imageH, rowLimit, rowStart );
					}
				}
			}
		}
		// The assignment updates bgcol inside the call.
		if (color != bgcol)
		{
			container.setBackground( new Color( bgcol = color ) );
		}

		if (limit_max_x < limit_min_x) return;
		int x = limit_min_x;
		int y = limit_min_y;
		// Example: min (8,16), max (24,16), cells 8x8 give x 8, y 16, w 24, h 8.
		int w = (limit_max_x + cellWidth - limit_min_x);
		int h = (limit_max_y + cellHeight - limit_min_y);
		pixelSource.newPixels( x, y, w, h );
		paintColor = false;
		if (scalePercent == 100)
		{
			if (scale == 1)
			{
				repaintRegion( x, y, w, h );
				return;
			}
			repaintRegion( (int) (x * scale), (int) (y * scale),(int) (w * scale), (int) (h * scale) );
		}
		// One extra row covers the part of the height lost when int truncates.
		repaintRegion( (int) (x * scaleH), (int) (y * scaleV), (int) (w * scaleH), 1 + (int) (h * scaleV) );
	}

	public final void setDisplayMode( int colorvalue )
	{
		// Applies the colour to both the container and the panel and records it in bgcol.
		bgcol = colorvalue;
		Color o = new Color( colorvalue );
		container.setBackground( o );
		setBackground( o );
	}

	public final void load()
	{}

	public final void setTimer( int colorvalue )
	{
		bgcol = colorvalue;
		Color o = new Color( 0xff000000 | colorvalue );
		container.setBackground( o );
		setBackground( o );
	}

	public final void loadImage( File image )
	{
		// Writes one PNG of the current pixels right away, unless a series is still pending.
		if (saveAsPngCount > 0) Log.warn( "ScreenShot", "busy" );
		else
		{
			File filename = Log.makeFile( image, ".png" );
			Log.info( "ScreenShot", filename );
			PngWriter.write( filename, pixels, imageH, rowLimit, rowStart );
		}
	}

	public final void saveImage( File filename, int count, int interval, boolean mergeOption )
	{
		if (saveAsPngCount > 0) Log.warn( "ScreenShot", "busy" );
		else
		{
			screenshotFile = filename;
			// Resetting the first merge pixel makes setMode copy the next frame instead of merging
			// it; a count of 1 sets interval -1, which turns merging off.
			mergedPixels[0] = 0; // clear
			saveAsPngCount = count;
			this.interval = (count == 1) ? -1 : interval;
			this.mergeOption = mergeOption;
		}
	}

	public final void setCursorShape( Cursor cursor, boolean hide )
	{
		setCursor( cursor );
	}

	public final boolean toggleMirror()
	{
		// Returns the new value; it takes effect at the next setKeyState.
		return this.fullRedraw = !this.fullRedraw;
	}

	public final void copyFrom( app.t88.EmulatorControl listener )
	{
		// Clearing the flag removes the mouse listener, and null tooltip text stops tooltips. An
		// empty tooltip text registers the panel with the tooltip manager, so getToolTipText is
		// consulted.
		if (listener == null)
		{
			setListenerFlag( 0, false );
			setToolTipText( null );
			target = null;
		} else
		{
			target = listener;
			setListenerFlag( 0, true );
			setToolTipText( "" );
		}
	}


}
