/*
 * SoundInterface mixes a CodecFactory master with three sinks and keeps emulation in step with
 * real time. The constructor builds a ten-entry table of scaled CPU cycles per output sample.
 * decodeCycles uses that table to make every channel skip samples as cycles arrive, and it also
 * totals the cycles. flushStepping then sleeps silentMs for each workTime of those cycles.
 * applyStepping measures the real sleep length and sets the starting workTime, and flushStepping
 * retunes workTime every 30 calls from a five-slot history of times. resetState, decodeCycles and
 * the accessors call every sink, so assignSink must fill channels 1 to 3 first.
 */
package app.t88;

import hal8999.util.ChoiceOption;
import hal8999.util.Log;

abstract public class SoundInterface
{
	/**
	 * Entries run from the highest level down to 0.
	 */
	private static final String[] levelLabels = new String[]
	{
		"5 : #####",
		"4 : ####" ,
		"3 : ###"  ,
		"2 : ##"   ,
		"1 : #"    ,
		"0 :"
	};

	/**
	 * Only opts 0 and 1 build labels; any other value returns null.
	 */
	public static final ChoiceOption createLevelLabels( int opts )
	{
		ChoiceOption result = null;

		switch ( opts )
		{
		case 0 :
			result = new ChoiceOption( levelLabels, true, 3 );
			break;
		case 1 :
			result = new ChoiceOption(
				new String[]
				{
					"none",
					"Level 1",
					"Level 2",
					"Level 3",
					"Level 4",
					"Level 5"
				},
				0 );
			break;
		}
		return result;
	}


	// ============================================================//
	//  Mixer Parameters.
	// ------------------------------------------------------------//
	protected final int smoothMs;
	protected final int rate;
	protected int   state;
	protected int   threshold;
	protected int[] stepTable = new int[ 10 ];
	protected int   stepIndex = 1;
	protected CodecFactory    master;
	protected EmulatorControl sink1;
	protected EmulatorControl sink2;
	protected EmulatorControl sink3;
	private   int   cycles50ms;
	private   int   cycles100ms;
	// ============================================================//
	//  Timing Parameters.
	// ------------------------------------------------------------//
	private   int   pendingCycles;
	private   int   workTime;
	private   int   scaledTime;
	private   int   delayTime;
	private   int   counter = 0;
	private   int   index = 0;
	private   long[]  baseTime  = new long[ 5 ];
	private   int[]   intervals = new int[ 5 ];
	private   long    time;
	protected boolean enabled;

	private final int  silentMs;




	/**
	 * Measures how long Thread.sleep( silent ) actually takes on this system.
	 *
	 * @return int measured sleep time in msec, at least 1
	 */
	private static final int calibrate( int silent )
	{
		long chk;
		long end;
		float retval = 0;
		float data   = 10f;

		try
		{
			chk = System.currentTimeMillis();
			Thread.sleep( silent );
			Thread.sleep( silent );
			Thread.sleep( silent );
			Thread.sleep( silent );
			Thread.sleep( silent );
			Thread.sleep( silent );
			Thread.sleep( silent );
			Thread.sleep( silent );
			Thread.sleep( silent );
			Thread.sleep( silent );
			// If ten sleeps take under 100 ms, fifty more are timed and averaged over 50 instead;
			// for example, 50 sleeps totalling 100 ms give 2.
			if ( ( ( end = System.currentTimeMillis() ) - chk ) < 100 )
			{
				// too coarse: measure again with more sleeps.
				data = 50f;
				chk = System.currentTimeMillis();
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );

				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );

				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );

				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );

				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				Thread.sleep( silent );
				end = System.currentTimeMillis();
			}
			// Divides the timed span by the number of sleeps in the last timed run, 10 or 50.
			retval = ( end - chk ) / data;
		}
		catch ( InterruptedException e )
		{
			Log.error( "SoundIF", e );
			// The interrupt flag is restored; retval is still 0 here and is raised to 1 below.
			Thread.currentThread().interrupt();
		}
		// The floor of 1 keeps delayTime positive, which the division in flushStepping relies on.
		if ( retval < 1 )
			retval = 1;
		return (int)retval;
	}


	public SoundInterface(
		final SettingsLoader opts,
		      CodecFactory    codecs )
	{
		this.master = codecs;
		// configure parameters.
		final int clock = opts.cpuClock;
		this.rate     = opts.soundValues[ 1 ];
			// configure smooth rate from setting.

		this.smoothMs = opts.smoothLevel;
		Log.info( "SoundIF", new StringBuffer()
			.append( "SMOOTH = " )
			.append( this.smoothMs )
			.append( "msec" )
			.toString() );
		this.silentMs = opts.silentLevel;
		Log.info( "SoundIF", new StringBuffer()
			.append( "SILENT = " )
			.append( this.silentMs )
			.append( "msec" )
			.toString() );

		// Scaled by 64 like the cycle counts; for example, a clock of 4000000 at rate 44100 gives
		// about 5804.99 per sample.
		final float cyclesPerSample = ( clock << 6 ) / (float)rate;
		float temp  = 0;
		int   table = 0;

		for ( int index = 0; index < this.stepTable.length; index++ )
		{
			temp += cyclesPerSample;
			// Each entry is the step between successive truncated running sums, which spreads the
			// fraction over the table: 5804.99 gives 5804, then 11609 - 5804 = 5805. The ten
			// entries add up to floor(10 * cyclesPerSample).
			this.stepTable[ index ] = (int)( temp - table );
			table = (int)temp;
		}
		// The first threshold uses entry 0, which is why stepIndex starts at 1.
		this.threshold  = this.stepTable[ 0 ];
		// clock * 30 / 600 is one twentieth of a second of cycles, scaled by 64; a clock of
		// 4000000 gives 200000 << 6 = 12800000.
		this.cycles50ms = clock * 30 / 600 << 6;
		this.cycles100ms = ( this.cycles50ms << 1 );
	}


	/**
	 * The master and all three sinks are resumed before the subclass reset, so the sinks must
	 * already be assigned.
	 */
	public final void resetState( boolean silence )
	{
		this.master.resume();
		this.sink1.resume();
		this.sink2.resume();
		this.sink3.resume();
		reset();
	}
	protected abstract void reset();
	public abstract void exit();

	public abstract void flush();
	public abstract boolean isStepEnabled();

	public abstract int runOp( int samples );
	public abstract void executeStep() throws InterruptedException;


	public final void applyStepping( boolean pause )
	{
		if ( pause )
		{
			// Pausing only resets the subclass and the sample state; the timing fields keep their
			// values until the next unpaused call.
			reset();
			this.state = 0;
			return;
		}
		// ============================================================//
		//  calibrate timer.
		// ------------------------------------------------------------//
		this.delayTime = calibrate( this.silentMs );
		this.scaledTime  = delayTime * this.cycles50ms;
		this.workTime  = ( this.cycles100ms );
		this.time = System.currentTimeMillis();
		// Seeds the history as if windows had ended 50 ms apart: for time T, slots 0 to 4 hold
		// T-200, T-150, T-100, T-50 and T.
		this.baseTime[ 4 ] = this.time;
		for ( int i = 4; i > 0; i-- )
			this.baseTime[ i - 1 ] = ( this.baseTime[ i ] - 50 );
		this.pendingCycles  = 0;
		this.counter  = 0;
		this.index = 0;
	}


	/**
	 * 渡されたサンプル数ステートを進める
	 *
	 * @return int 渡されたサンプル数
	 */
	public final int decodeCycles( int samples )
	{
		this.state += samples;
		// One skip happens for each threshold reached; for example, state 12000 against thresholds
		// 5804 and then 5805 skips twice and keeps 391 for the next call.
		while ( this.state >= this.threshold )
		{
			this.master.skipSample();
			this.sink1.skipSample();
			this.sink2.skipSample();
			this.sink3.skipSample();
			this.state -= this.threshold;
			this.threshold = this.stepTable[ this.stepIndex ];
			this.stepIndex = ( this.stepIndex + 1 ) % this.stepTable.length;
		}
		// pendingCycles grows by the raw input, which flushStepping pays off in sleeps.
		this.pendingCycles += samples;
		return samples;
	}


	public final void flushStepping( boolean multi_thread )
	throws InterruptedException
	{
		if ( multi_thread )
			return;

		// ============================================================//
		//  smooth system vsync.
		// ------------------------------------------------------------//
		while ( this.pendingCycles >= this.workTime )
		{
			// Sleeps once for each full workTime of pending cycles; any remainder carries over to
			// the next call.
			Thread.sleep( this.silentMs );
			this.pendingCycles -= this.workTime;
		}
		this.counter++;
		if ( this.counter == 30 )
		{
			this.time = System.currentTimeMillis();
			// ============================================================//
			//  ベーステーブル変更
			// ------------------------------------------------------------//
			final int deltaTime = 50 - ( (int)( this.time - this.baseTime[ this.index ] - this.intervals[ this.index ] ) / 5 );
			this.baseTime[ this.index ] = this.time;
			this.intervals[ this.index ] = 0;
			this.index = ( this.index + 1 ) % 5;
			// delayTime is at least 1, so a zero or negative deltaTime takes the else branch,
			// which resets workTime to 100 ms of cycles, and the division never sees zero. With
			// delayTime 2 and cycles50ms 12800000, a deltaTime of 10 gives 25600000 / 10 =
			// 2560000.
			if ( deltaTime >= this.delayTime )
			{
				this.workTime = this.scaledTime / deltaTime;
				// Every slot, including the one just reset, records this delta, and it is
				// subtracted from that slot's elapsed time when the slot is next used.
				for ( int i = 0; i < 5; i++ )
					this.intervals[ i ] += ( deltaTime );
			}
			else
				this.workTime = ( this.cycles50ms << 1 );
			this.counter  = 0;
		}
	}


	/*
	**
	**  ********** sound hardware accessors **********
	**
	*/
	public final boolean isEnabled()
	{
		return this.enabled;
	}


	public abstract void handle( int level );


	public final void setParam( int channel, int param, int value )
	{
		// Channel 0 is the master and channels 1 to 3 are the sinks; any other channel is ignored.
		switch ( channel )
		{
		case 0 :
			this.master.setRegister( param, value );
			break;
		case 1 :
			this.sink1.setRegister( param, value );
			break;
		case 2 :
			this.sink2.setRegister( param, value );
			break;
		case 3 :
			this.sink3.setRegister( param, value );
			break;
		}
	}


	public final String getParamText( int channel, int value )
	{
		switch ( channel )
		{
		case 0 : return this.master.getNameOf( value );
		case 1 : return this.sink1.getNameOf( value );
		case 2 : return this.sink2.getNameOf( value );
		case 3 : return this.sink3.getNameOf( value );
		}
		return null;
	}


	public final String getLabel( int channel )
	{
		switch ( channel )
		{
		case 0 : return this.master.getTitle();
		case 1 : return this.sink1.getTitle();
		case 2 : return this.sink2.getTitle();
		case 3 : return this.sink3.getTitle();
		}
		return null;
	}


	/*
	**
	**  ********** sound receiver accessors **********
	**
	*/
	public final void assignSink(
		int channel,
		int type,
		int[] properties )
	{
		// The factory is called even for channels that are not stored below. Channel 3 is neither
		// slot 1 nor slot 2 in createSink, so it always gets a NullPeripheral that also replaces
		// systemSource.slot.
		EmulatorControl sink = master.createSink( channel, type, properties );

		switch ( channel )
		{
		case 1 :
			this.sink1 = sink;
			break;
		case 2 :
			this.sink2 = sink;
			break;
		case 3 :
			this.sink3 = sink;
			break;
		}
	}

} /* End Of Class */
