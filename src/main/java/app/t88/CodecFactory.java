/*
 * CodecFactory has two roles. It is the master channel, whose sample, register and name methods do
 * nothing and return 0 or null. It also builds peripherals for numbered slots: createSink picks a
 * board class from num and passes it to one of the context objects stored by the constructor. Slot
 * 2 goes to bankSource, slot 1 goes to mapper, and any other slot becomes a NullPeripheral stored
 * in systemSource. getBoardName returns the title of the board that createSink would choose,
 * without building it, except for the fallback boards.
 */
package app.t88;

import app.panel.MachineConfig;
import hal8999.keyboard.Context;
import hal8999.keyboard.KeyboardSlot;
import hal8999.u80.mapper.AbstractMapperPort;
import hal8999.u80.memory.AbstractMemory;
import hal8999.u80.sound.BaseBoard;
import hal8999.u80.sound.CassetteBoard;
import hal8999.u80.sound.NullBoard;
import hal8999.u80.sound.NullPeripheral;
import hal8999.u80.sound.Pcm2Channel;
import hal8999.u80.sound.Pcm8Channel;
import hal8999.u80.sound.PcmMonoChannel;
import hal8999.u80.sound.SoundBasicBoard;
import hal8999.u80.sound.SoundEffectorBoard;
import hal8999.u80.sound.SoundGeneratorBoard;
import hal8999.u80.sound.SpaceInvadersBoard;
import hal8999.u80.sound.SplitPcm2Channel;

public class CodecFactory
{
	/**
	 * Sample rate taken from the second entry of soundValues and passed to every board that takes
	 * a rate.
	 */
	public int rate;


	/*
	**
	*/
	public void resume()
	{
	}
	/*
	**
	*/
	public int skipSample()
	{
		return 0;
	}
	/*
	**
	*/
	public int nextSample()
	{
		return 0;
	}
	/*
	**
	*/
	public int getLastSample()
	{
		return 0;
	}
	/*
	**
	*/
	public void setRegister( int index, int value )
	{
	}
	/*
	**
	*/
	public String getNameOf( int index )
	{
		return null;
	}
	/*
	**
	*/
	public String getTitle()
	{
		return "SYS : == NC ==";
	}


	/*
	** constructor.
	*/
	public CodecFactory(
		final MachineConfig       opt,
		      AbstractMapperPort  sink,
		      AbstractMemory      mem,
		      KeyboardSlot        sys,
		      Context             drv )
	{
		this.rate = opt.soundValues[ 1 ];
		this.mapper = sink;
		this.bankSource = mem;
		this.systemSource = sys;
		this.tapeDeck = drv;
	}


	/*
	** creates the sink for the given slot.
	**
	*/
	public EmulatorControl createSink(
		int   slot,
		int   num,
		int[] props )
	{
		EmulatorControl peripheral;

		if ( slot == 2 )
		{
			BaseBoard tmp = null;
			switch ( num )
			{
			case 1 : tmp = new SoundBasicBoard(       this.rate, props ); break;
			case 2 : tmp = new SoundEffectorBoard(    this.rate, props ); break;
			case 3 : tmp = new SoundGeneratorBoard(   this.rate, props ); break;
			case 4 : tmp = new SpaceInvadersBoard( this.rate, props ); break;
			// Any other num gets a plain BaseBoard, so slot 2 never yields null.
			default : tmp = new BaseBoard( (byte)0 );
			}
			// Callers receive whatever bankSource.attach returns for the board.
			peripheral = this.bankSource.attach( tmp );
		}
		else if ( slot == 1 )
		{
			NullBoard tmp = null;
			switch ( num )
			{
			// The last argument, 0 or 1, tells the two cassette variants apart; getBoardName
			// indexes CassetteBoard.NAMES the same way.
			case  1 : tmp = new CassetteBoard( props, this.tapeDeck,    0 ); break;
			case  2 : tmp = new CassetteBoard( props, this.tapeDeck,    1 ); break;
			// Nums 3 to 7 map to PcmMonoChannel variants 0 to 4, matching nameOf( num - 3 ) in
			// getBoardName.
			case  3 : tmp = new PcmMonoChannel( this.rate, props, 0 ); break;
			case  4 : tmp = new PcmMonoChannel( this.rate, props, 1 ); break;
			case  5 : tmp = new PcmMonoChannel( this.rate, props, 2 ); break;
			case  6 : tmp = new PcmMonoChannel( this.rate, props, 3 ); break;
			case  7 : tmp = new PcmMonoChannel( this.rate, props, 4 ); break;
			case  8 : tmp = new Pcm2Channel( this.rate, props ); break;
			case  9 : tmp = new SplitPcm2Channel( this.rate, props ); break;
			case 10 : tmp = new Pcm8Channel( this.rate, props, 0 ); break;
			case 11 : tmp = new Pcm8Channel( this.rate, props, 1 ); break;
			default :
				tmp = new NullBoard( (byte)0 );
			}
			peripheral = this.mapper.attach( tmp );
		}
		else
		{
			NullPeripheral none = new NullPeripheral( (byte)0 );
			// Any slot other than 1 or 2 also replaces systemSource.slot as a side effect.
			this.systemSource.slot = none;
			peripheral = none;
		}
		return peripheral;
	}


	/*
	** the name of the board that createSink builds for num in the slot.
	**
	*/
	public static String getBoardName(
		int slot,
		int num )
	{
		if ( slot == 2 )
		{
			switch ( num )
			{
			case 1 : return SoundBasicBoard.NAME;
			case 2 : return SoundEffectorBoard.NAME;
			case 3 : return SoundGeneratorBoard.NAME;
			case 4 : return SpaceInvadersBoard.NAME;
			default : return new BaseBoard( (byte)0 ).getTitle();
			}
		}
		if ( slot != 1 )
			return new NullPeripheral( (byte)0 ).getTitle();
		switch ( num )
		{
		case  1 :
		// num - 1 maps nums 1 and 2 to indexes 0 and 1.
		case  2 : return CassetteBoard.NAMES[ num - 1 ];
		case  3 :
		case  4 :
		case  5 :
		case  6 :
		case  7 : return PcmMonoChannel.nameOf( num - 3 );
		case  8 : return Pcm2Channel.NAME;
		case  9 : return SplitPcm2Channel.NAME;
		case 10 :
		// num - 10 maps nums 10 and 11 to indexes 0 and 1, matching the last Pcm8Channel
		// constructor argument in createSink.
		case 11 : return Pcm8Channel.NAMES[ num - 10 ];
		default : return new NullBoard().getTitle();
		}
	}


	/*
	**  ********** Context Objects **********
	*/
	public KeyboardSlot         systemSource;
	public AbstractMemory       bankSource;
	public AbstractMapperPort   mapper;
	public Context tapeDeck;
	/* End Of Class */
}
