/*
 * Abstract base that loads raw byte images into int arrays and reads color tables from
 * tab-separated text, handing each parsed color to the subclass through setColor. loadRom is
 * static and fills the caller's array directly. loadPalette walks the file line by line, advancing
 * a color index, and fills any index the file did not reach from the caller's defaults. The shared
 * palette table holds nine ARGB values: eight pure colors followed by a dark gray. Subclasses
 * supply file resolution, palette selection, border color and screenshots.
 */
package app.t88;

import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public abstract class ColorPaletteLoader
{
  // color0 color1 color2 color3 color4 color5 color6 color7  flat
  // -16777216   -16711936   -16776961  -16711681   -65536   -256   -65281  -1 -12566464  palette_n88
  // -16777216  -16776961    -65536    -65281  -16711936  -16711681   -256      -1 -12566464  palette_f88

  protected static final int[] palette;

  static
  {
    int[] palette_x88 = {
      0xFF000000, 0xFF0000FF, 0xFF00FF00, 0xFF00FFFF, 0xFFFF0000, 0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF, 0xFF404040
    };
    // Same order as the palette_n88 row in the comment above: black, green, blue, cyan, red,
    // yellow, magenta, white, then the flat gray.
    palette = new int[]{
      0xFF000000, 0xFF00FF00, 0xFF0000FF, 0xFF00FFFF, 0xFFFF0000, 0xFFFFFF00, 0xFFFF00FF, 0xFFFFFFFF, 0xFF404040
    };
    int[] palette_f88 = {
      0xFF000000, 0xFF0000FF, 0xFFFF0000, 0xFFFF00FF, 0xFF00FF00, 0xFF00FFFF, 0xFFFFFF00, 0xFFFFFFFF, 0xFF404040
    };
  }

  /**
   * Fills every slot of data with an unsigned byte value from 0 to 255, starting offset bytes into
   * the file. A null filename returns at once. A file that ends early raises EOFException, which
   * is logged; the slots already read keep their new values and the rest keep their old ones.
   */
  protected static final void loadRom(String tag, int[] data, String filename, long offset)
  {
    boolean failed = true;
    BufferedInputStream in = null;
    if (filename == null)
      return;

    try
    {
      in = new BufferedInputStream(new FileInputStream(filename));
      // Skips the offset one byte at a time; the skipped values are discarded.
      for (long i = 0; i < offset; ++i)
        in.read();
      for (int i = 0, c; i < data.length; ++i)
      {
        if ((c = in.read()) < 0)
          throw new EOFException(filename);
        data[i] = c;
      }
      failed = false;
    }
    catch (IOException ex)
    {
      Log.error(new StringBuffer("CRTC[").append(tag).append("]").toString(), ex);
    }
    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (IOException ex)
        {
          Log.warn(new StringBuffer("CRTC[").append(tag).append("]").toString(), ex);
        }
      }
    }
    // Only a complete read reaches the info log.
    if (failed)
      return;

    Log.info(new StringBuffer("CRTC[").append(tag).append("]").toString(), filename);
  }

  public abstract File resolveFile(int option, File file);

  /**
   * Returns file unchanged on every path. Each usable line sets the next color index, counting
   * from 0, until defaults.length colors are set. Blank lines, lines starting with "//" and lines
   * starting with "##" do not advance the index.
   */
  protected final File loadPalette(String tag, int option, File file, int[] defaults)
  {
    Log.info(tag, file);

    int length = defaults.length;
    int color = 0;
    int r;
    int g;
    int b;

    BufferedReader reader = null;
    String line;

    try
    {
      // The finally block still runs on this return, so a null file or a directory sets every
      // color from defaults.
      if (file == null || file.isDirectory())
        return file;
      reader = Log.openReader(file);
      while ((line = reader.readLine()) != null)
      {
        if (line.length() == 0)
          continue;

        StringTokenizer tokens = new StringTokenizer(line, "\t");
        if (!tokens.hasMoreTokens())
          continue;

        String token = tokens.nextToken();
        // A "##" line echoes its second field to the log output, followed by a newline.
        if (token.startsWith("//"))
          continue;
        else if (token.startsWith("##"))
        {
          if (tokens.hasMoreTokens())
            Log.print(": ");
          if (tokens.hasMoreTokens())
            Log.print(tokens.nextToken());
          Log.print("\n");
          continue;
        }
        else
        {
          // A first value of -1 marks a flat entry, which takes the gray 0xFF404040 without
          // reading g or b. Otherwise the three values are packed, so 255, 128 and 0 give
          // 0xFFFF8000. Integer.decode also accepts 0x and # hex, and a leading 0 makes the value
          // octal.
          r = Integer.decode(token).intValue();
          if (r == 0xFFFFFFFF)
            setColor(option, color, 0xFF404040);
          else
          {
            g = Integer.decode(tokens.nextToken()).intValue();
            b = Integer.decode(tokens.nextToken()).intValue();
            setColor(option, color, 0xFF000000 | r << 16 | g << 8 | b);
          }
        }

        // Lines after the last color are never read.
        if (++color == length)
          return file;
      }
    }
    catch (IOException ex)
    {
      Log.error(tag, ex);
    }
    catch (NoSuchElementException ex)
    {
      // A color line with fewer than three fields throws here when g or b is fetched.
      Log.error(tag, ex);
    }
    catch (NumberFormatException ex)
    {
      Log.error(tag, ex);
    }
    finally
    {
      if (reader != null)
      {
        try
        {
          reader.close();
        }
        catch (IOException ex)
        {
          Log.warn(tag, ex);
        }
      }

      // 足りない分をデフォルトから補充する
      while (color < length)
      {
        setColor(option, color, defaults[color]);
        ++color;
      }
    }

    return file;
  }

  protected abstract void setColor(int option, int color, int rgb);

  public abstract void selectPalette(int index);

  public abstract int getBorderColor(boolean running);

  public boolean toggleNoise()
  {
    return false;
  }

  public abstract void saveScreenShot(File file);
  public abstract void saveScreenShots(File file, int count, int interval);

  public String getName()
  {
    return null;
  }
}
