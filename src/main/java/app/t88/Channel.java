/*
 * Channel copies an eight-entry window of memory, starting at ledAddress, into eight segment
 * words, timed by a tick accumulator scaled by 64. Every period refills it tells the attached
 * EmulatorControl to switch to the next of eight phases and clears the segments. reset and advance
 * both call the panel, so attach must run after construction and before either of them. advance
 * and setMuted set lastValue, and pickValue may return it once in place of its argument.
 */
package app.t88;

import java.util.Arrays;

public class Channel
{
	public int[]             memory;
	public int[]             segments;
	public boolean           attached;
	public EmulatorControl            panel;
	public int               ledAddress;
	public int               pointer;
	public int               seed;
	public int               countdown;
	public int               accumulator;
	public int               step;
	public int               counter;
	public int               period;
	public int               dmaCycles;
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


	public Channel( final int[] memory, final int address, final int clock )
	{
		// Uses the fixed address 0x83F8 and 16 DMA cycles; the address argument is not passed on.
		this( memory, 0x83F8, clock, 16 );
	}


	public Channel(
		final int[] memory,
		final int   address,
		final int   clock,
		final int   dmaCycles )
	{
		this();
		this.segments = new int[ 8 ];
		this.seed = 0x12C0132;
		// The countdown always stays in 0..127; with this seed it starts at 0x32.
		this.countdown = this.seed & 0x7F;
		this.memory = memory;
		Arrays.fill( this.segments, 0 );
		// For example, a clock of 4000000 gives 256000000 / 2560 = 100000 scaled ticks per refill.
		this.step = ( clock << 6 ) / ( 32 * 80 );
		this.accumulator = 0;
		this.dmaCycles = dmaCycles << 6;
		this.ledAddress = address;
	}


	public void reset()
	{
		int value = this.memory[ this.ledAddress + 7 ];
		this.muted = false;
		for ( int i = 0; i < 8; i++ )
		{
			// The right side is evaluated after the old value is shifted, so each slot holds the
			// previous byte high and the current byte low; slot 0 pairs memory[ledAddress+7] with
			// memory[ledAddress].
			this.segments[ i ] = ( value << 8 ) | ( value = this.memory[ this.ledAddress + i ] );
		}
		this.panel.pause();
		this.lastValue = -1;
	}


	public void exit()
	{
		if ( this.panel == null )
			return;
		this.panel.exit();
		this.panel = null;
	}


	/*
	**  ********** Setup Method **********
	**
	*/


	public void attach( final EmulatorControl newPanel, final boolean reset )
	{
		if ( !attached )
		{
			// Division binds before the subtraction: a readBlock result of 8 gives 2560 / 8 - 1 =
			// 319, so one phase lasts 320 refills. A result of zero throws ArithmeticException.
			this.period = ( 32 * 80 / newPanel.readBlock( this.segments ) - 1 );
			this.panel = newPanel;
			this.attached = true;
			return;
		}

		if ( newPanel != this.panel )
		{
			this.period = ( 32 * 80 / newPanel.readBlock( this.segments ) - 1 );
			newPanel.softReset();
			this.panel = newPanel;
			return;
		}
		
		if ( reset )
		{
			newPanel.softReset();
		}
	}


	public void setMuted( final boolean newValue )
	{
		this.muted = newValue;
		// Clearing lastValue makes pickValue pass its argument through unchanged.
		if ( muted )
			this.lastValue = -1;
	}

	/*
	**  Advances the channel by the given ticks. Once the accumulator runs out the
	**  next LED byte is merged into the segments, and once per period the panel
	**  is switched to its next phase.
	**
	*/

	public int advance( int wholeTicks )
	{
		// A refill happens only when the accumulator reaches zero or below; otherwise the ticks
		// are returned unchanged.
		if ( ( this.accumulator -= wholeTicks ) > 0 )
			return wholeTicks;

		this.accumulator += this.step;

		if ( !this.muted )
		{
			this.segments[ this.pointer & 0x07 ] |= ( this.lastValue = this.memory[ this.pointer ] ) | this.feedback;
			// Addition binds before the mask, so the pointer cycles through ledAddress+0..7 when
			// the low three bits of ledAddress are zero.
			this.pointer = ( this.pointer + 1 & 0x07 ) | this.ledAddress;
			// The byte just read becomes the high half that is merged into the next slot.
			this.feedback = this.lastValue << 8;
			// Each refill adds the scaled DMA cycles to the ticks returned.
			wholeTicks += this.dmaCycles;
		}

		if ( this.counter == this.period )
		{
			this.panel.setMode( this.phase );
			Arrays.fill( this.segments, 0 );
			this.counter = 0;
			this.phase = ( this.phase + 1 ) & 0x07;
		}
		else
			this.counter++;

		return wholeTicks;
	}


	public int pickValue( int data )
	{
		if ( this.lastValue == -1 )
			return data;

		// A pending byte replaces data only on the call where the countdown drops below zero.
		if ( --this.countdown < 0 )
		{
			data = this.lastValue;
			// xorshift step for the next countdown.
			this.seed ^= this.seed << 13;
			this.seed ^= this.seed >> 17;
			this.seed ^= this.seed << 15;
			this.countdown = this.seed & 0x7F;
		}

		// Clearing lastValue lets each byte read by advance be returned at most once.
		this.lastValue = -1;

		return data;
	}

} /* End Of Class */
