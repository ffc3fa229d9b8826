package app.t88;

import java.util.Arrays;

public class Channel
{
	public int[]             table;
	public int[]             state;
	public boolean           attached;
	public EmulatorControl            envelope;
	public int               offset;
	public int               pointer;
	public int               seed;
	public int               bitCount;
	public int               accumulator;
	public int               step;
	public int               counter;
	public int               period;
	public int               shift;
	public int               lastValue;
	public boolean           muted;
	public int               feedback;
	public int               phase;


	/*
	**  ********** Constructor Method **********
	**
	*/


	public Channel()
	{
	}


	public Channel( final int[] table, final int size, final int clock )
	{
		this( table, 0x83F8, clock, 16 );
	}


	public Channel(
		final int[] table,
		final int   size,
		final int   clock,
		final int   shift )
	{
		this();
		this.state = new int[ 8 ];
		this.seed = 0x12C0132;
		this.bitCount = this.seed & 0x7F;
		this.table = table;
		Arrays.fill( this.state, 0 );
		this.step = ( clock << 6 ) / ( 32 * 80 );
		this.accumulator = 0;
		this.shift = shift << 6;
		this.offset = size;
	}


	public void reset()
	{
		int value = this.table[ this.offset + 7 ];
		this.muted = false;
		for ( int i = 0; i < 8; i++ )
		{
			this.state[ i ] = ( value << 8 ) | ( value = this.table[ this.offset + i ] );
		}
		this.envelope.pause();
		this.lastValue = -1;
	}


	public void exit()
	{
		if ( this.envelope == null )
			return;
		this.envelope.exit();
		this.envelope = null;
	}


	/*
	**  ********** Setup Method **********
	**
	*/


	public void attach( final EmulatorControl newEnvelope, final boolean reset )
	{
		if ( !attached )
		{
			this.period = ( 32 * 80 / newEnvelope.readBlock( this.state ) - 1 );
			this.envelope = newEnvelope;
			this.attached = true;
			return;
		}

		if ( newEnvelope != this.envelope )
		{
			this.period = ( 32 * 80 / newEnvelope.readBlock( this.state ) - 1 );
			newEnvelope.softReset();
			this.envelope = newEnvelope;
			return;
		}
		
		if ( reset )
		{
			newEnvelope.softReset();
		}
	}


	public void setMuted( final boolean newValue )
	{
		this.muted = newValue;
		if ( muted )
			this.lastValue = -1;
	}

	/*
	**  Advances the channel by the given ticks. Once the accumulator runs out the
	**  next table value is merged into the state, and once per period the envelope
	**  is switched to its next phase.
	**
	*/

	public int advance( int wholeTicks )
	{
		if ( ( this.accumulator -= wholeTicks ) > 0 )
			return wholeTicks;

		this.accumulator += this.step;

		if ( !this.muted )
		{
			this.state[ this.pointer & 0x07 ] |= ( this.lastValue = this.table[ this.pointer ] ) | this.feedback;
			this.pointer = ( this.pointer + 1 & 0x07 ) | this.offset;
			this.feedback = this.lastValue << 8;
			wholeTicks += this.shift;
		}

		if ( this.counter == this.period )
		{
			this.envelope.setMode( this.phase );
			Arrays.fill( this.state, 0 );
			this.counter = 0;
			this.phase = ( this.phase + 1 ) & 0x07;
		}
		else
			this.counter++;

		return wholeTicks;
	}


	public int pickValue( int amplitude )
	{
		if ( this.lastValue == -1 )
			return amplitude;

		if ( --this.bitCount < 0 )
		{
			amplitude = this.lastValue;
			// xorshift step for the next countdown.
			this.seed ^= this.seed << 13;
			this.seed ^= this.seed >> 17;
			this.seed ^= this.seed << 15;
			this.bitCount = this.seed & 0x7F;
		}

		this.lastValue = -1;

		return amplitude;
	}

} /* End Of Class */
