/*
 * Abstract base with a logFile field; the public constructor delegates to an empty private one.
 */
package app.t88;

abstract public class SoundBase
{
	String logFile;

	public SoundBase()
	{
		this( 3338 );
	}


	private SoundBase( int value )
	{
	}


} /* End Of Class */
