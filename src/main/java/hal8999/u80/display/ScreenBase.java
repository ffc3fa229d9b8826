/*
 * Base of the displays: it owns up to two palettes, the frame buffer handed to the EmulatorControl
 * sink, and lineCache, the last value drawn per cell. Subclasses implement clock to draw into
 * frameBuffer. A palette change, refresh or attach fills lineCache with -1 to force redraws.
 * frameBuffer and sink are set only by attach, so clock must not run before it.
 */
package hal8999.u80.display;

import app.panel.MachineConfig;
import app.t88.ColorPaletteLoader;
import app.t88.EmulatorControl;

import java.io.File;
import java.util.Arrays;

public abstract
class ScreenBase extends ColorPaletteLoader
{
	static final String[]
	SCREEN_NAMES =
	{
		"CRT",
		"CRT[VIDEO(b/w)]",
		"CRT[DigitalRGB]",
	};

	EmulatorControl
	sink;

	int
	color;

	private int[][]
	palettes;

	int[]
	currentPalette;

	int
	fgColor;

	int
	bgColor;

	int
	altColor;

	private boolean
	dirty;

	private boolean
	attached;

	private int
	width;

	private int
	height;

	int[]
	frameBuffer;

	int[]
	lineCache;

	ScreenBase(MachineConfig p, int[] def, int[] alt)
	{
		this.width = p.screenWidth;
		this.height = p.screenHeight;
		this.palettes = new int[2][];
		this.palettes[0] = def;
		// Slot 1 stays null without an alternate palette, and updatePalette then falls back to
		// slot 0.
		if(alt != null){
			this.palettes[1] = alt;
		}
	}

	public void
	refresh(boolean full)
	{
		if(this.attached){
			this.sink.setSpeed(this.bgColor);
		}
		this.dirty = false;
		this.clearFrame();
	}

	public void
	exit()
	{
		// A second exit finds no sink and does nothing.
		if(this.sink == null){
			return;
		}
		this.sink.exit();
		this.sink = null;
		this.attached = false;
	}

	public void
	attachSink(EmulatorControl sink)
	{
	}

	public final void
	attach(EmulatorControl sink, boolean video)
	{
		// The first attach allocates and registers the buffer. A later attach to a different sink
		// hands over the same buffer through setColorsEnabled with false.
		if(!this.attached){
			this.frameBuffer = new int[this.width * this.height];
			sink.setColors(this.frameBuffer, this.bgColor);
			this.sink = sink;
			this.attached = true;
		}
		else if(sink != this.sink){
			sink.setColorsEnabled(this.frameBuffer, this.bgColor, false);
			this.sink = sink;
		}
		this.clearFrame();
	}

	private void
	clearFrame()
	{
		// A cell is skipped only when its new value equals the cached one, so -1 entries get
		// redrawn.
		Arrays.fill(this.lineCache, -1);
	}

	public abstract int
	clock(int c);

	protected final File
	loadFile(int n, File f, int[] palette)
	{
		// Loads the palette file for slot n, lets the subclass derive its own tables through
		// setPalette, then makes slot n current.
		File result = loadPalette(getScreenName(n), n, f, palette);
		setPalette(n, this.palettes[n]);
		selectPalette(n);
		return result;
	}

	protected String
	getScreenName(int n)
	{
		return (SCREEN_NAMES[0]);
	}

	protected final void
	setColor(int n, int index, int value)
	{
		this.palettes[n][index] = value;
	}

	protected void
	setPalette(int n, int[] onOff)
	{
	}

	public final void
	selectPalette(int n)
	{
		updatePalette(n);
		this.color = currentColor();
		this.clearFrame();
	}

	void
	updatePalette(int n)
	{
		// Entry 0 is the background, 7 the foreground, and 8 the colour getBorderColor returns
		// when not running.
		this.currentPalette = (this.palettes[n] == null) ? this.palettes[0] : this.palettes[n];
		this.bgColor = this.currentPalette[0];
		this.fgColor = this.currentPalette[7];
		this.altColor = this.currentPalette[8];
	}

	public int
	setColorMode(int v)
	{
		return v;
	}

	public int
	getBorderColor(boolean running)
	{
		return (running) ? this.bgColor : altColor;
	}

	int
	currentColor()
	{
		return this.bgColor;
	}

	public int
	setVramBank(int v)
	{
		return v;
	}

	public boolean
	togglePen()
	{
		return false;
	}

	public boolean
	toggleHold()
	{
		return false;
	}

	public void
	setSpeed(int speed)
	{
	}

	public final void
	saveScreenShot(File f)
	{
		// Ignored until attach has run.
		if(!this.attached){
			return;
		}
		this.sink.loadImage(f);
	}

	public final void
	saveScreenShots(File f, int count, int interval)
	{
		if(!this.attached){
			return;
		}
		this.sink.saveImage(f, count, interval, false);
	}

	public String
	getName()
	{
		return "u80";
	}

}
