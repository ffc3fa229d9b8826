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
	private int					rowLimit, rowStart;
	private int[]				pixels;
	private MemoryImageSource	pixelSource;
	private Image				image;
	private boolean				paintColor;
	private boolean				recalcDirtyRect;
	private int					dirtyKeyX, dirtyKeyY;
	private int					limit_min_x, limit_max_x;
	private int					limit_min_y, limit_max_y;
	private boolean				fullRedraw;
	private int					bkcol;
	private int					bgcol			= -1;
	private float				scaleHai;
	private float				scaleM;
	private float				scaleN;
	private final int			scalePercent;
	private int					width, height;
	private int					rotation;
	private final int			imageH, imageV;
	protected int				viewH, viewV;
	private File				screenshotFile;
	private int[]				screenshotHa520;
	private int					saveAsPngCount;
	private int					interval;
	private boolean				saveAsBigGif;
	private Image				boardImage;
	private Robot				HaRobot;
	private int					eventMask;

	private app.t88.EmulatorControl Monitor;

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
			HaRobot = new Robot();
		} catch (AWTException e)
		{
			e.printStackTrace();
		}
	}

	public final void setContainer( Container container )
	{
		this.container = container;
	}

	public final void setScale( int size, int attr )
	// 0:default 1:clockwise 2:counterclockwise
	{
		if (scalePercent == 100)
		{
			scaleHai = size / 100f;
			width = imageH * size / 100;
			height = imageV * size / 100;
		} else
		{
			scaleM = size / 100f;
			scaleN = scaleM * scalePercent / 100f;
			width = (int) (imageH * scaleM);
			height = (int) (imageV * scaleN);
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
		if (scalePercent == 100)
		{
			if (scaleHai == 1)
			{
				if (rotation == 0) return x;
				if (rotation == 1) return y;
				else return imageH - y;
			} else
			{
				if (rotation == 0) return (int) (x / scaleHai);
				if (rotation == 1) return (int) (y / scaleHai);
				else return imageH - (int) (y / scaleHai);
			}
		} else
		{
			if (rotation == 0) return (int) (x / scaleM);
			if (rotation == 1) return (int) (y / scaleN);
			else return imageH - (int) (y / scaleN);
		}
	}

	private int mapMouseX( MouseEvent e )
	{
		if (scalePercent == 100)
		{
			if (scaleHai == 1)
			{
				if (rotation == 0) return e.getX();
				if (rotation == 1) return e.getY();
				else return imageH - e.getY();
			} else
			{
				if (rotation == 0) return (int) (e.getX() / scaleHai);
				if (rotation == 1) return (int) (e.getY() / scaleHai);
				else return imageH - (int) (e.getY() / scaleHai);
			}
		} else
		{
			if (rotation == 0) return (int) (e.getX() / scaleM);
			if (rotation == 1) return (int) (e.getY() / scaleN);
			else return imageH - (int) (e.getY() / scaleN);
		}
	}

	/*
	 * 垂直スケーリング
	 */
	protected final int mapY( int x, int y )
	{
		if (scalePercent == 100)
		{
			if (scaleHai == 1)
			{
				if (rotation == 0) return y;
				else if (rotation == 2) return x;
				else return imageV - x;
			} else
			{
				if (rotation == 0) return (int) (y / scaleHai);
				else if (rotation == 2) return (int) (x / scaleHai);
				else return imageV - (int) (x / scaleHai);
			}
		} else
		{
			if (rotation == 0) return (int) (y / scaleN);
			else if (rotation == 2) return (int) (x / scaleM);
			else return imageV - (int) (x / scaleM);
		}
	}

	private int mapMouseY( MouseEvent e )
	{
		if (scalePercent == 100)
		{
			if (scaleHai == 1)
			{
				if (rotation == 0) return e.getY();
				else if (rotation == 2) return e.getX();
				else return imageV - e.getX();
			} else
			{
				if (rotation == 0) return (int) (e.getY() / scaleHai);
				else if (rotation == 2) return (int) (e.getX() / scaleHai);
				else return imageV - (int) (e.getX() / scaleHai);
			}
		} else
		{
			if (rotation == 0) return (int) (e.getY() / scaleN);
			else if (rotation == 2) return (int) (e.getX() / scaleM);
			else return imageV - (int) (e.getX() / scaleM);
		}
	}

	public final void setOverlay( Image image )
	{
		boardImage = image;
		repaintRegion( 0, 0, width, height );
	}

	private void repaintRegion( int ha, int rowStart, int rx, int yr )
	{
		if (rotation == 0) paintImmediately( ha, rowStart, rx, yr );
		else if (rotation == 1) paintImmediately( height - rowStart - yr, ha, yr, rx );
		else paintImmediately( rowStart, width - ha - rx, yr, rx );

	}

	protected final void paintComponent( Graphics g )
	{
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
		if (Monitor == null) return null;
		else return Monitor.getRange( mapMouseX( e ), mapMouseY( e ) );
	}

	protected final void setListenerFlag( int flag, boolean on )
	{
		int bit = 1 << flag;
		int m;
		if (on) m = (eventMask | bit);
		else m = (eventMask & ~bit);

		if ((m & bit) == (eventMask & bit)) return;

		if (m == 0) removeMouseListener( this );
		else if (eventMask == 0) addMouseListener( this );

		if ((m & ~1) == 0 && (eventMask & ~1) > 0) removeMouseMotionListener( this );
		else if ((m & ~1) > 0 && (eventMask & ~1) == 0) addMouseMotionListener( this );

		eventMask = m;
	}

	public void mousePressed( MouseEvent e )
	{
		if (Monitor == null) return;
		Monitor.setRange( mapMouseX( e ), mapMouseY( e ) );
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
		initColors( pixels, true );
		setSpeed( color );
	}

	public final void setColorsEnabled( int[] pixels, int color, boolean enabled )
	{
		bkcol = color;
		paintColor = enabled;
		initColors( pixels, false );
	}

	private void initColors( int[] pixels, boolean defaultColor )
	{
		this.pixels = pixels;

		screenshotHa520 = new int[pixels.length];
		rowLimit = imageV;
		rowStart = 0;

		if (defaultColor) Arrays.fill( pixels, bkcol );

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
		bgcol = bgcolor;
		container.setBackground( new Color( bgcolor ) );
		bkcol = bgcolor;
		paintColor = true;
		repaintRegion( 0, 0, width, height );
	}

	public final void setKeyState( int minA, int minB )
	{
		// startUpdate
		dirtyKeyX = minA;
		dirtyKeyY = minB;
		recalcDirtyRect = fullRedraw;
		if (recalcDirtyRect)
		{
			limit_min_x = 0;
			limit_max_x = imageH - minA;
			limit_min_y = 0;
			limit_max_y = imageV - minB;
		} else
		{
			limit_min_x = imageH;
			limit_max_x = 0;
			limit_min_y = imageV;
			limit_max_y = 0;
		}
	}

	public final void setJoystick( int posY, int posX )
	{
		if (!recalcDirtyRect)
		{
			if (posY < limit_min_x) limit_min_x = posY;
			if (posY > limit_max_x) limit_max_x = posY;
			if (posX < limit_min_y) limit_min_y = posX;
			if (posX > limit_max_y) limit_max_y = posX;
		}
	}

	public final void setMode( int color )
	{
		if (saveAsPngCount > 0)
		{
			File fileName = Log.makeFile( screenshotFile, ".png" );
			Log.info( "ScreenShot", fileName );
			PngWriter.write( fileName, pixels, imageH, rowLimit, rowStart );
			saveAsPngCount--;
			if (interval >= 0)
			{
				if (screenshotHa520[0] == 0)
				{
					System.arraycopy( pixels, 0, screenshotHa520, 0, screenshotHa520.length );
				} else
				{
					PngWriter.merge( screenshotHa520, imageH, imageV, pixels, interval, saveAsBigGif );
					if (saveAsPngCount == 0)
					{
						fileName = Log.makeFile( screenshotFile, ".png" );
						Log.info( "ScreenShot", fileName );
						PngWriter.write( fileName, screenshotHa520, imageH, rowLimit, rowStart );
					}
				}
			}
		}
		if (color != bgcol)
		{
			container.setBackground( new Color( bgcol = color ) );
		}

		if (limit_max_x < limit_min_x) return;
		int ha = limit_min_x;
		int ho = limit_min_y;
		int rx = (limit_max_x + dirtyKeyX - limit_min_x);
		int yr = (limit_max_y + dirtyKeyY - limit_min_y);
		pixelSource.newPixels( ha, ho, rx, yr );
		paintColor = false;
		if (scalePercent == 100)
		{
			if (scaleHai == 1)
			{
				repaintRegion( ha, ho, rx, yr );
				return;
			}
			repaintRegion( (int) (ha * scaleHai), (int) (ho * scaleHai),(int) (rx * scaleHai), (int) (yr * scaleHai) );
		}
		repaintRegion( (int) (ha * scaleM), (int) (ho * scaleN), (int) (rx * scaleM), 1 + (int) (yr * scaleN) );
	}

	public final void setDisplayMode( int colorvalue )
	{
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
		if (saveAsPngCount > 0) Log.warn( "ScreenShot", "busy" );
		else
		{
			File filename = Log.makeFile( image, ".png" );
			Log.info( "ScreenShot", filename );
			PngWriter.write( filename, pixels, imageH, rowLimit, rowStart );
		}
	}

	public final void saveImage( File filename, int count, int interval, boolean status )
	{
		if (saveAsPngCount > 0) Log.warn( "ScreenShot", "busy" );
		else
		{
			screenshotFile = filename;
			screenshotHa520[0] = 0; // clear
			saveAsPngCount = count;
			this.interval = (count == 1) ? -1 : interval;
			saveAsBigGif = status;
		}
	}

	public final void setCursorShape( Cursor cursor, boolean hide )
	{
		setCursor( cursor );
	}

	public final boolean toggleMirror()
	{
		return this.fullRedraw = !this.fullRedraw;
	}

	public final void copyFrom( app.t88.EmulatorControl listener )
	{
		if (listener == null)
		{
			setListenerFlag( 0, false );
			setToolTipText( null );
			Monitor = null;
		} else
		{
			Monitor = listener;
			setListenerFlag( 0, true );
			setToolTipText( "" );
		}
	}


}
