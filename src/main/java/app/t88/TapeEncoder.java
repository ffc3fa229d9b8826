/*
 * Turns a sampled tape signal into bytes and builds tape images from BIN, raw data and TK8 files.
 * For each sample, write measures high runs, classes each completed cycle as a long or short
 * pulse, and gathers pulses into bits and bits into framed bytes, passing each byte to the owner
 * channel's write. The static writers read a file range and emit records through a CmuWriter:
 * begin, then the bytes, then tags, with the writer closed at the end. The decoder state lives in
 * instance fields, so each channel needs its own instance.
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

public class TapeEncoder
{
    /**
     * Receives each decoded byte through TapeChannel.write, which appends it to the recording.
     */
    TapeChannel owner;
    
    /**
     * A high run longer than this is a long pulse; any shorter run is a short pulse.
     */
    int threshold;
    /**
     * cycle long pulses make a zero bit, and pulseLength, twice cycle, short pulses make a one
     * bit.
     */
    int cycle;
    int pulseLength;
    boolean inverted;
    
    /**
     * Long pulses toward the current zero bit.
     */
    int halfCount;
    /**
     * Short pulses toward the current one bit.
     */
    int bitCount;
    int zeroRun;
    int oneRun;
    /**
     * Position of the next bit, where -1 means it is waiting for a start bit.
     */
    int bitIndex;
    int byteValue;
    
    public TapeEncoder() {}
    
    /**
     * Returns the decoder to waiting for a start bit with no pulses counted.
     */
    public void clear()
    {
        oneRun = 0;
        zeroRun = 0;
        bitCount = 0;
        halfCount = 0;
        bitIndex = -1;
        byteValue = 0;
    }
    
    // decodes pulse lengths into bits and hands each completed byte to the owner
    public void write(int a_signal)
    {
        // Low samples only count once a high run has begun, so leading silence is ignored.
        if (a_signal == 0)
        {
            if (oneRun > 0)
            {
                zeroRun += 1;
            }
            return;
        }
        if (zeroRun == 0)
        {
            oneRun += 1;
            return;
        }
        // A high sample after low ones ends a cycle. Its length is the previous high run, and the
        // current sample begins the next one.
        int cycleLength = oneRun;
        zeroRun = 0;
        oneRun = 1;

        // A long pulse after unfinished short ones discards them. A full set of long pulses only
        // advances bitIndex, so the first zero bit, the start bit, moves it from -1 to 0.
        if (cycleLength > threshold)
        {
            if (bitCount > 0)
            {
                bitCount = 0;
                return;
            }
            halfCount += 1;
            if (halfCount == cycle)
            {
                bitIndex += 1;
                halfCount = 0;
            }
        }
        else
        {
            // A short pulse after unfinished long ones discards them.
            if (halfCount > 0)
            {
                halfCount = 0;
                return;
            }
            // In inverted mode, short pulses are counted even before a start bit, but a finished
            // one bit only sets a bit once bitIndex is at least 0.
            if (inverted == true)
            {
                bitCount += 1;
                if (bitCount == pulseLength)
                {
                    if (bitIndex >= 0)
                    {
                        byteValue |= (1 << bitIndex);
                        bitIndex += 1;
                    }
                    bitCount = 0;
                }
            }
            else
            {
                if (bitIndex == -1) return;
                bitCount += 1;
                if (bitCount == pulseLength)
                {
                    byteValue |= (1 << bitIndex);
                    bitIndex += 1;
                    bitCount = 0;
                }
            }
        }

        // The frame is done when bitIndex reaches 9 with bit 8 set. With bitCycle 4: four long
        // pulses give the start bit, eight data bits follow least significant first, and eight
        // short pulses set bit 8, so bits 0 to 7 go to the owner.
        if (bitIndex < 9) return;
        if ((byteValue & 0x100) == 0) return;
        owner.write(byteValue & 0xff);
        byteValue = 0;
        bitIndex = -1;
        bitCount = 0;
        halfCount = 0;
    }
    
    public TapeEncoder(TapeChannel owner, int bitCycle, int threshold)
    {
        this(owner, bitCycle, threshold, false);
    }
    
    public TapeEncoder(TapeChannel owner, int bitCycle, int threshold, boolean inverted)
    {
        this();
        this.owner = owner;
        this.threshold = threshold;
        this.inverted = inverted;
        setCycle(bitCycle);
        clear();
    }

    /**
     * For example, bitCycle 4 gives 4 long pulses per zero bit and 8 short pulses per one bit.
     */
    public void setCycle(int bitCycle)
    {
        cycle = bitCycle;
        pulseLength = (cycle << 1);
    }
    
    public static void fail(String s) throws AssemblerException
    {
        throw new AssemblerException("BinUtil", s);
    }
    
    public static String writeBinFile(CmuWriter a_writer, File a_file, long a_start, long a_end, int a_overrideAddr, String a_volName) throws AssemblerException
    {
        long fileSize = a_file.length();
        if (fileSize == 0) throw new AssemblerException("BinUtil", "No Data / File Not Found", a_file);
        // A null or empty name means no volume record is written; otherwise Log.toCodes gets
        // length 6 and fill 32.
        boolean isAutoVolume = (a_volName == null || a_volName.equals("") == true ? true:false);
        int volumeNameLength = 6;
        int[] volumeAsciiCode = null;
        if (isAutoVolume == false)
        {
            try
            {
                volumeAsciiCode = Log.toCodes(a_volName, volumeNameLength, 32);
            }
            catch (NumberFormatException e)
            {
                throw new AssemblerException("BinUtil", e);
            }
        }
        if (a_start == -1)
        {
            a_start = 0;
        }
        // -1 means the whole file. The end is exclusive and is capped at the file size.
        if (a_end == -1)
        {
            a_end = fileSize;
        }
        if (a_end > fileSize)
        {
            a_end = fileSize;
        }
        String basePath = a_file.getParent();
        // The fields appear only when they differ from the defaults, and the end is shown
        // inclusive. A whole file "a.bin" with no options gives "*BIN\ta.bin".
        String comment = "*BIN\t" + a_file.getName()
            + (a_start == 0 && a_end == fileSize ? "" : ("\t0x" + Long.toHexString(a_start).toUpperCase()))
            + (a_end == fileSize ? "" : ("\t0x" + Long.toHexString(a_end - 1).toUpperCase()))
            + (a_overrideAddr == -1 ? "" : ("\taddress=0x" + Log.hex(a_overrideAddr, 2)))
            + (isAutoVolume == true ? "" : ("\tname=" + a_volName));
        BufferedInputStream reader = null;
        try
        {
            reader = new BufferedInputStream(new FileInputStream(a_file));
            return writeBinStream(a_writer, reader, a_start, a_end, a_overrideAddr, volumeAsciiCode, comment, basePath);
        }
        catch (IOException e)
        {
            throw new AssemblerException("BinUtil", e, a_file);
        }
        catch (AssemblerException e)
        {
            throw new AssemblerException(e, a_file);
        }
        finally
        {
            // The writer is closed on every exit, including failures.
            a_writer.close();
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    Log.error("BinUtil", e);
                }
            }
        }
    }

    public static String writeBinStream(CmuWriter a_writer, BufferedInputStream a_reader, long binStart, long binEnd, int a_overrideAddr, int[] a_volume, String a_commentText, String a_outputDirPath) throws AssemblerException, IOException
    {
        long skipCount = 0;
        // Bytes before binStart are consumed one read at a time.
        while (skipCount < binStart)
        {
            a_reader.read();
            skipCount += 1;
        }
        int binAddr = a_overrideAddr;
        int binHeadSize = 0;
        int binFootSize = 0;

        int data0;
        int data1;
        int data2;
        int data3;

        if (binAddr == -1)
        {
            // the file starts with the start and end addresses (little endian)
            data0 = a_reader.read();
            if (data0 == -1) fail("Bad BIN File");
            data1 = a_reader.read();
            if (data1 == -1) fail("Bad BIN File");
            binAddr = (data1 << 8) | data0;
            binHeadSize = 4;
            data2 = a_reader.read();
            if (data2 == -1) fail("Bad BIN File");
            data3 = a_reader.read();
            if (data3 == -1) fail("Bad BIN File");
            int binEndAddr = (data3 << 8) | data2;
            // The trailing bytes beyond the declared range are removed from binEnd. For example, a
            // range of 264 bytes with header 0x9000 to 0x9100 gives dataSize 260, dataDistance
            // 0xff, binFootSize 4 and binEnd 256.
            int dataSize = (int)(binEnd - binStart - 4);
            int dataDistance = (binEndAddr - 1 - binAddr) & 0xffff;
            binFootSize = (dataSize - (dataDistance + 1)) & 0xffff;
            binEnd -= binFootSize + binHeadSize;
        }
        // One past the last address, so 0x9000 plus 256 bytes gives 0x9100.
        int binEndAddr = (int)(binAddr + binEnd - binStart);
        int lastAddr = binEndAddr - 1;
        
        a_writer.setGap(-1);
        a_writer.setLeader(-1);
        a_writer.setFormat(-1);
        a_writer.begin(a_commentText, a_outputDirPath, -1);
        
        // An optional name record is written first: three '$' and six name codes, tagged with the
        // name, followed by a second begin with a longer leader.
        if (a_volume != null)
        {
            for (int i = 0;i < 3;i++) a_writer.write('$');
            for (int i = 0;i < 6;i++) a_writer.write(a_volume[i]);
            a_writer.addTag(CmuWriter.makeTag("MONITOR", -1, CmuWriter.textValue(Log.toText(a_volume))));
            a_writer.setLeader(0x1e0);
            a_writer.begin("//\t" + a_commentText, a_outputDirPath, -1);
        }

        // Address record: the high byte, the low byte and a checksum that makes the three sum to
        // zero modulo 256. For 0x9000 that is 0x90, 0x00 and 0x70.
        a_writer.write(':');
        data0 = (binAddr >>> 8);
        int chk = -data0;
        a_writer.write(data0);
        data1 = binAddr & 0xff;
        chk -= data1;
        a_writer.write(data1 &0xff);
        a_writer.write(chk &0xff);

        // Data is split into records of at most 255 bytes, so 600 bytes become 255, 255 and 90.
        for (int dataIndex = binAddr;dataIndex < binEndAddr;)
        {
            int blockSize = binEndAddr - dataIndex;
            if (blockSize > 255) blockSize = 255;
            a_writer.write(':');
            a_writer.write(blockSize);
            chk = 0;
            for (int i = 0;i < blockSize;i++)
            {
                data0 = a_reader.read();
                if (data0 == -1) fail("Bad BIN File");
                // The checksum sums each byte's complement, so a single byte 0x01 gives 0xfe.
                chk += (data0 ^ 0xff);
                a_writer.write(data0);
            }
            a_writer.write(chk &0xff);
            dataIndex += blockSize;
        }

        // A record of length zero ends the data.
        a_writer.write(':');
        a_writer.write(0x00);
        a_writer.write(0x00);
        String memRange = Log.hex(binAddr, 2) + "-" + Log.hex(lastAddr, 2);
        // Past 0xffff, a second rendering of the last address, from Log.hex with width 3, is added
        // in parentheses.
        if (binEndAddr > 0xffff)
        {
            memRange += "(" + Log.hex(lastAddr, 3) + ")";
        }
        a_writer.addTag(CmuWriter.makeTag("MONITOR", -1, CmuWriter.textValue(memRange)));
        a_writer.setLeader(-1);
        a_writer.setGap(-1);
        a_writer.setFormat(-1);

        return "[" + memRange + "]";
    }
    
    public static String writeDatFile(CmuWriter a_writer, File a_file, long a_start, long a_end) throws AssemblerException
    {
        long fileSize = a_file.length();
        if (fileSize == 0) throw new AssemblerException("DatUtil", "No Data / File Not Found", a_file);
        if (a_start == -1)
        {
            a_start = 0;
        }
        if (a_end == -1)
        {
            a_end = fileSize;
        }
        if (a_end > fileSize)
        {
            a_end = fileSize;
        }
        // An empty or reversed range is rejected, with the end shown inclusive.
        if (a_end <= a_start) throw new AssemblerException("DatUtil", "Illegal Parameter", "Start : " + a_start + "\nEnd : " + (a_end - 1L), a_file);
        String basePath = a_file.getParent();
        String originalFileName = a_file.getName();
        BufferedInputStream reader = null;
        try
        {
            reader = new BufferedInputStream(new FileInputStream(a_file));
            return writeDatStream(a_writer, reader, a_start, a_end, originalFileName, basePath);
        }
        catch (IOException e)
        {
            throw new AssemblerException("DatUtil", e, a_file);
        }
        finally
        {
            a_writer.close();
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    Log.error("DatUtil", e);
                }
            }
        }
    }
    
    public static String writeDatStream(CmuWriter a_writer, BufferedInputStream a_reader, long a_start, long a_end, String a_sourceFileName, String a_outputDirPath) throws IOException
    {
        // The writer's byte count before this block is taken first and passed to the tag.
        int savedBytes = a_writer.getByteCount();
        
        // A name ending in ".cmt" is used as it is; any other name gets the "*CMT\t" prefix.
        a_writer.begin(a_sourceFileName.toLowerCase().endsWith(".cmt") ? a_sourceFileName:("*CMT\t" + a_sourceFileName), a_outputDirPath, a_start);

        long skipCount = 0;
        while (skipCount < a_start)
        {
            a_reader.read();
            skipCount += 1;
        }

        int[][] dataChecker = TagBuilder.newHeadBuffers();
        int[] headBuffer = dataChecker[0];
        int headIndex = 0;
        // Raw bytes are copied unchanged, and the first ones also fill the head buffer up to its
        // length for TagBuilder.build.
        for (long i = a_start;i < a_end;i++)
        {
            int data0 = a_reader.read();
            a_writer.write(data0);
            if (headIndex < headBuffer.length)
            {
                headBuffer[headIndex++] = data0;
            }
        }
        a_writer.addTag(TagBuilder.build(dataChecker, headIndex, (int)(a_end - a_start), savedBytes, a_sourceFileName));
        
        return "";
    }
    
    public static String writeTk8File(CmuWriter a_writer, File a_file) throws AssemblerException
    {
        long fileSize = a_file.length();
        // Exactly 1024 bytes are required, which matches the fixed range written below.
        if (fileSize != 1024) throw new AssemblerException("Tk8Util", "Bad TK8 File", a_file);
        String basePath = a_file.getParent();
        String base = "*TK8\t" + a_file.getName();
        BufferedInputStream a_reader = null;
        try
        {
            a_reader = new BufferedInputStream(new FileInputStream(a_file));
            return writeTk8Stream(a_writer, a_reader, base, basePath);
        }
        catch (IOException e)
        {
            throw new AssemblerException("Tk8Util", e, a_file);
        }
        catch (AssemblerException e)
        {
            throw new AssemblerException(e, a_file);
        }
        finally
        {
            a_writer.close();
            if (a_reader != null)
            {
                try
                {
                    a_reader.close();
                }
                catch (IOException e)
                {
                    Log.error("Tk8Util", e);
                }
            }
        }
    }

    public static String writeTk8Stream(CmuWriter a_writer, BufferedInputStream a_reader, String commentText, String outputDirPath) throws AssemblerException, IOException
    {
        a_writer.setLeader(0x4b00);
        a_writer.setFormat(1);
        a_writer.begin(commentText, outputDirPath, -1);

        // header: start address 0x8000, end address 0x83ff
        a_writer.write(0x80);
        a_writer.write(0x00);
        a_writer.write(0x83);
        a_writer.write(0xff);
        
        // -514 subtracts the header bytes 0x80 + 0x00 + 0x83 + 0xff; each data byte then adds its
        // complement.
        int chk = -514;
        // 0x400 iterations, one for each byte of the 1024-byte file.
        for (int i = 0x8000;i < 0x8400;i++)
        {
            int a_data = a_reader.read();
            chk += (a_data ^ 0xff);
            a_writer.write(a_data);
        }
        a_writer.write(chk &0xff);
        
        a_writer.addTag(CmuWriter.makeTag("TK-80:MONITOR", 1, CmuWriter.textValue("8000-83FF")));
        a_writer.setLeader(-1);

        return "[TK-80:MONITOR]";
    }
}
