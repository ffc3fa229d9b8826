/*
 * T88Stream has two roles. An instance is a 256-slot ring queue of ints in which -1 marks an empty
 * slot; isEmpty and consume refill it lazily from a source array. The static methods read a tape
 * image. parseFile checks the range and opens the file. parseStream then checks a 4-byte signature
 * and walks tags made of a 2-byte id and a 2-byte length. It writes gaps and data bytes to the
 * CmuWriter and adds one tag for each run of consecutive data blocks.
 */
package app.t88;

import hal8999.t88.tape.CmuWriter;
import hal8999.t88.tape.TagBuilder;
import hal8999.util.AssemblerException;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class T88Stream
{
	/**
	 * The length must stay 256, because indexes wrap with & 0xFF.
	 */
	private int[] buffer    = new int[256];
	private int   head;
	private int   tail;
	private int[] source;
	private int   sourcePos;

	public T88Stream()
	{
		clear();
	}


	public final void clear()
	{
		this.head   = 0;
		this.tail   = 0;
		Arrays.fill( buffer, -1 );
		this.source = null;
	}


	public final void setSource ( int[] source )
	{
		// An empty array is stored as null so that fill never indexes into it.
		this.source = source.length == 0 ? null : source;
		this.sourcePos = 0;
	}


	public final boolean isEmpty()
	{
		fill();
		if ( buffer[ head ] == -1 )
			return true;
		return false;
	}


	public final boolean offer( int item )
	{
		// Returns true when the tail slot is still occupied, meaning the queue is full and the
		// item was not stored; false means the item was queued.
		if ( buffer[ tail ] != -1 )
			return true;
		buffer[ tail ] = item;
		tail = ( tail + 1 ) & 0xFF;
		return false;
	}


	public final int peek()
	{
		// Unlike isEmpty, this does not pull from the source first.
		if ( buffer[ head ] == -1 )
			return -1;
		return buffer[ head ];
	}


	public final void consume()
	{
		if ( buffer[ head ] == -1 )
			return;
		buffer[ head ] = -1;
		head = ( head + 1 ) & 0xFF;
		fill();
	}


	private void fill()
	{
		int word;

		if ( this.source == null )
			return;

		while ( buffer[ tail ] == -1 )
		{
			// Negative words are dropped, so -1 never enters the queue from the source. The loop
			// stops when the tail slot is occupied and leaves the rest of the source for later
			// calls.
			word = source[ sourcePos++ ];
			if ( word >= 0 )
			{
				buffer[ tail ] = word;
				tail = ( tail + 1 ) & 0xFF;
			}
			if ( sourcePos == source.length )
			{
				source = null;
				break;
			}
		}
	}


	public static void fail ( String emsg )
	throws AssemblerException
	{
		throw new AssemblerException( "T88Util", emsg );
	}




	/**
	 *		Read the CMT data of a T88 file into the writer.
	 */
	public static String parseFile(
		final CmuWriter   cmuwriter,
		final File        srcfile,
		      long        offset,
		      long        size )
	throws AssemblerException
	{
		long file_size;
		// 1. check file_size and offset and size.
		if ( ( file_size = srcfile.length() ) < ( 24L ) )
			throw new AssemblerException( "T88Util", "No Data / File Not Found", srcfile );
		// File.length returns 0 for a missing file, so a missing file fails the check above.
		if ( offset < ( 24L ) )
			offset = 24L;
		if ( size == -1 )
			size = file_size;
		if ( size > file_size )
			size = file_size;
		if ( size <= offset )
			throw new AssemblerException(
				"T88Util",
				"Illegal Parameter",
				new StringBuffer()
					.append( "Start : "  ).append( offset      )
					.append( "\nEnd : " ).append( size - 1L )
					.toString(),
				srcfile );
		// 2. read CMT data.
		String dir  = srcfile.getParent();
		String name  = srcfile.getName();
		BufferedInputStream istream = null;
		try
		{
			istream = new BufferedInputStream( new FileInputStream( srcfile ) );
			return parseStream( cmuwriter, istream, offset, name, dir );
		}
		catch ( IOException e )
		{
			throw new AssemblerException( "T88Util", e, srcfile );
		}
		catch ( AssemblerException e )
		{
			// Rewraps the exception with the file attached.
			throw new AssemblerException( e, srcfile );
		}
		finally
		{
			// The writer is closed on every exit, whether parsing succeeded or failed.
			cmuwriter.close();
			if ( istream != null )
			{
				try { istream.close(); }
				catch ( IOException e ) { Log.error( "T88Util", e ); }
			}
		}
	}


	/**
	 *		Read the T88 tags of the stream and pass the CMT data to the writer.
	 */
	public static String parseStream(
		final CmuWriter           cmuwriter,
		      BufferedInputStream is,
		      long                offset,
		final String              srcfile_name,
		final String              srcfile_path )
	throws
		AssemblerException,
		IOException
	{
		String  result = "";
		long    total  = 0L;
		// bufs[0] collects the leading bytes of each run for its tag.
		int[][] bufs   = TagBuilder.newHeadBuffers();
		int[]   headBytes   = bufs[ 0 ];
		int     headCount   = 0;
		// 1. check T88 file.
		if ( readLittleEndian( is, 4 ) != 0x382D4350  // "PC-8"
		  || !skipBytes( is, offset - 4L ) )
			fail( "Bad T88 File" );
		// Reading now sits at absolute position offset: the 4 signature bytes plus the offset - 4
		// bytes skipped.
		int type    = 0;
		int blks    = 0;
		int chained = 0;
		int nofb    = 0;
		// 2. gather info.
		while ( true )
		{
			int tnum;
			// 2.1 read tag id.
			if ( ( tnum = readLittleEndian( is, 2 ) ) == -1 )
				fail( "Bad T88 File" );
			// 2.2 a run of data blocks has ended: emit its tag.
			if ( ( tnum != 0x101 ) && ( headCount > 0 ) )
			{
				// chained counts the blocks after the first, so a run of three ending at block 3
				// is named with the range 3 - 2 = 1 to 3; a single block gets one number.
				if ( chained == 0 )
					cmuwriter.addTag(
						TagBuilder.build(
							bufs,
							headCount,
							nofb,
							type,
							new StringBuffer()
								.append( "DataTag#" )
								.append( Log.pad( '0', blks, 3 ) )
								.toString() ) );
				else
					cmuwriter.addTag(
						TagBuilder.build(
							bufs,
							headCount,
							nofb,
							type,
							new StringBuffer()
								.append( "DataTag#" )
								.append( Log.pad( '0', blks - chained, 3 ) )
								.append( "-" )
								.append( Log.pad( '0', blks, 3 ) )
								.toString() ) );
				// Resetting headCount makes the next 0x101 block start a new run.
				headCount = 0;
			}
			int dlen;
			if ( ( dlen = readLittleEndian( is, 2 ) ) == -1 )
				fail( "Bad T88 File" );
			// body is the absolute position just past the 4-byte tag header.
			long body = offset + 4L;
			switch ( tnum )
			{
			case 0x000 : // end of tags.
				// The end tag is an error if no data byte was written; any pending run was already
				// tagged above, since 0 is not 0x101.
				if ( total == 0L )
					fail( "No CMT Data" );
				return result;

			case 0x100 :
			case 0x102 :
			case 0x103 :
			{
				if ( !skipBytes( is, 4L ) )
					fail( "Bad T88 File" );
				int len;
				if ( ( len = readLittleEndian( is, 4 ) ) == -1 )
					fail( "Bad T88 File" );
				// For gap lengths of 47 or less, the length is read but nothing is written.
				if ( len > 47 )
				{
					switch ( tnum )
					{
					case 0x102 :
						cmuwriter.writeSpace( len );
						break;
					case 0x103 :
						cmuwriter.writeMark( len );
						break;
					default :
						cmuwriter.writeBlank( len );
						break;
					}
				}
				offset = body + dlen;
				continue;
			}

			case 0x101 : // data block.
			{
				if ( !skipBytes( is, 4L ) )
					fail( "Bad T88 File" );
				if ( !skipBytes( is, 4L ) )
					fail( "Bad T88 File" );
				int len;
				if ( ( len = readLittleEndian( is, 2 ) ) == -1 )
					fail( "Bad T88 File" );
				int flags;
				if ( ( flags = is.read() ) == -1 )
					fail( "Bad T88 File" );

				// set CMT option.
				int mode;
				// Example: flags 0x70 gives 512, clear bits 2 and 3 add 0x60, and an odd parity
				// byte adds 6, so type is 0x266.
				if ( ( flags & 0x30 ) == 0x30 )
				{
					if ( ( flags & 0x40 ) == 0x40 )
						mode = 512;
					else
						mode = 256;
				}
				else
					mode = 0;
				switch ( flags & 0x0C )
				{
				case 0x00 :
					mode |= 0x60;
					break;
				case 0x04 :
					mode |= 0x40;
					break;
				case 0x08 :
					mode |= 0x20;
					break;
				case 0x0C :
					break;
				default :
					break;
				}
				int parity;
				if ( ( parity = is.read() ) == -1 )
					fail( "Bad T88 File" );
				if ( ( parity & 0x01 ) == 0x01 )
					type = mode | 0x06;
				else
					type = mode | 0x05;

				// The 12 header bytes are 4 + 4 skipped, 2 for len, 1 for flags and 1 for parity.
				long data = body + 12L; // 12 = size of block header
				// A zero-length first block leaves headCount at 0, so the next block opens a new
				// run again.
				if ( headCount == 0 )
				{
					cmuwriter.setFormat( type );
					cmuwriter.begin( srcfile_name, srcfile_path, data );
					for ( int idx = 0; idx < len; idx++ )
					{
						int value;
						if ( ( value = is.read() ) == -1 )
							fail( "Bad T88 File" );
						cmuwriter.write( value );
						// Only the first headBytes.length bytes of a run are kept for its tag.
						if ( headCount < headBytes.length )
							headBytes[ headCount++ ] = value;
						total++;
					}
					nofb = len;
					chained = 0;
				}
				else
				{
					for ( int idx = 0; idx < len; idx++ )
					{
						int value;
						if ( ( value = is.read() ) == -1 )
							fail( "Bad T88 File" );
						cmuwriter.write( value );
						total++;
					}
					nofb += len;
					chained++;
				}
				blks++;
				offset = data + len;
				continue;
			}

			default : // skip data block.
				if ( !skipBytes( is, (long)dlen ) )
					fail( "Bad T88 File" );
				offset = body + dlen;
				continue;
			}
		}
	}


	public static boolean skipBytes( BufferedInputStream is, long bytes )
	throws IOException
	{
		for ( long ptr = 0; ptr < bytes; ptr++ )
		{
			if ( is.read() == -1 )
				return false;
		}
		return true;
	}


	public static int readLittleEndian( BufferedInputStream is, int bytes )
	throws IOException
	{
		int value = 0;
		int bit   = 0;
		// bit is recomputed after ptr advances, giving shifts of 0, 8, 16 and 24, so bytes 0x34,
		// 0x12 read as 0x1234. Reaching the end of the stream partway through a value yields -1.
		for ( int ptr = 0, tmp; ptr < bytes; ptr++, bit = ptr * 8 )
		{
			if ( ( tmp = is.read() ) == -1 )
			{
				value = -1;
				break;
			}
			value |= ( tmp << bit );
		}
		return value;
	}

} /* End Of Class */
