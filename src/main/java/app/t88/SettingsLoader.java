/*
 * Reads a tab-separated settings file into public fields. The constructor sets default paths under
 * the working directory. A subclass must set entryNames and boardSettings before calling load.
 * load snapshots the current values, then dispatches each line on its first token, either to
 * built-in handlers or to subclass hooks: handleOption, handleFile, parseLine, applyOption and
 * indexOfKey. Section keys pull lines in from further files. A key given without a value restores
 * the value held when load began. The first parse error is logged and ends reading, and close runs
 * afterwards.
 */
package app.t88;

import hal8999.util.AssemblerException;
import hal8999.util.ChoiceOption;
import hal8999.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

public abstract class SettingsLoader
{
  private static final String ID_SMOOTH = "SMOOTH";
  private static final String ID_SILENT = "SILENT";
  private static final int SMOOTH_MIN = 2;
  private static final int SMOOTH_DEFAULT = 2;
  private static final int SILENT_MIN = 1;
  private static final int SILENT_DEFAULT = 1;

  protected final String logTag;
  protected final String userDir;
  protected final File userDirFile;
  public String configName = null;
  public String systemName;
  public String[] entryNames;
  public long[] entryOffsets;
  /**
   * Holds the last token starting with "-" that followed an entry's path, or null.
   */
  private String[] entryFlags;
  public int cpuClock;
  public int lineCount;
  public boolean powerOn = false;
  public boolean clearOnStart = false;
  public boolean consoleAttributes = false;
  public ChoiceOption mainRange;
  public ChoiceOption debugOption;
  public ChoiceOption traceOption;
  public ChoiceOption doublerRange;
  public int mask = 0xFFFFF;
  public int offset = 0;
  protected long timestamp;
  private String slot1Prefix;
  private String slot2Prefix;
  private String slot3Prefix;
  /**
   * Filled by -boot; every OPTION line resets both slots to 0 first.
   */
  private int[] bootValues = new int[2];
  public ChoiceOption levelOption = SoundInterface.createLevelLabels(0);
  public ChoiceOption smoothOption = SoundInterface.createLevelLabels(1);
  /**
   * The three numbers of a SOUND line, in order.
   */
  public int[] soundValues = {100, 48000, 1};
  public int smoothLevel = 2;
  public int silentLevel = 1;
  public String slot1Name;
  public String slot2Name;
  public String slot3Name;
  public ChoiceOption slot1Board;
  public ChoiceOption slot2Board;
  public ChoiceOption slot3Board;
  /**
   * Row 0 is written by SYS lines and rows 1 to 3 by the three slots; load resets every cell to
   * levelOption.value before reading.
   */
  public int[][][] boardSettings;
  public int tableM;
  public int tableN;
  public int volume = 100;
  public File[] displayFiles;
  public File pngDir;
  public ChoiceOption burstControl;
  public ChoiceOption mixerControl;
  public boolean noiseOn = false;
  public File[] keyboardFiles;
  public ChoiceOption keyboardOption;
  public ChoiceOption typerRange;
  public ChoiceOption blasterOption;
  public File[] cassetteFiles;
  /**
   * Index 0 belongs to -CMT:1 and index 1 to -CMT:3; the same holds for cassettePause.
   */
  public int[] cassetteBlocks = {1, 1};
  public boolean[] cassettePause = {false, false};
  public File printFile;
  public File dumpDir;
  /**
   * Filled by -test; every OPTION line resets both slots to -1 first.
   */
  public int[] testValues = {-1, -1};
  public File debugFile;

  public SettingsLoader(File file, String logTag)
  {
    this.logTag = logTag;

    userDir = System.getProperty("user.dir");
    userDirFile = new File(userDir);
    Log.info(logTag, new StringBuffer("appPath = ").append(userDir).toString());
    Log.info(logTag, file.getPath());
    // If the default path exists as a regular file, its parent directory is used instead; dumpDir
    // follows the same rule.
    pngDir = new File(userDir, "./_png");
    if (pngDir.isFile())
      pngDir = pngDir.getParentFile();

    // The second display file stays null until a -CRT:2 line sets it.
    displayFiles = new File[]{
      new File(userDir, "./display/default.rgb"),
      null
    };

    // 鍵盤キーコードファイル
    keyboardFiles = new File[]{
      new File(userDir, "./keyboard/default.key"),
      userDirFile,
      userDirFile,
      null,
      null,
      userDirFile
    };

    cassetteFiles = new File[]{
      userDirFile,
      userDirFile,
      userDirFile,
      userDirFile
    };

    // プリンタ領域の指定
    printFile = userDirFile;

    dumpDir = new File(userDir, "./_dmp");
    if (dumpDir.isFile())
      dumpDir = dumpDir.getParentFile();

    // デバッグ表示領域の指定
    debugFile = userDirFile;
  }

  /**
   * Precondition: entryNames and boardSettings are non-null, and boardSettings has rows 0 to 3 if
   * SYS or slot lines appear. The prefixes end with ":", so a slot's own name opens a section file
   * while "name:..." fills a table row.
   */
  protected final void load(File file, String slot1Name, String slot2Name, String slot3Name)
  {
    this.slot1Name = slot1Name;
    this.slot2Name = slot2Name;
    this.slot3Name = slot3Name;
    slot1Prefix = new StringBuffer().append(slot1Name).append(":").toString();
    slot2Prefix = new StringBuffer().append(slot2Name).append(":").toString();
    slot3Prefix = new StringBuffer().append(slot3Name).append(":").toString();
    entryOffsets = new long[entryNames.length];
    entryFlags = new String[entryNames.length];

    int lineNo = 0;

    BufferedReader reader = null;
    String line = null;

    try
    {
      // A failure here raises IOException, which is caught below, so no line is read.
      displayFiles[0] = displayFiles[0].getCanonicalFile();
      if (displayFiles[1] != null)
        displayFiles[1] = displayFiles[1].getCanonicalFile();

      // 設定ファイルの読み込みの直前に
      // すべてのレジスタをリセット状態にしておく
      int zero = levelOption.value;
      for (int i = 0; i < boardSettings.length; ++i)
        for (int j = 0; j < boardSettings[i].length; ++j)
          for (int k = 0; k < boardSettings[i][j].length; ++k)
            boardSettings[i][j][k] = zero;

      // 初期化する前に現在の設定を複製
      String[] entryNamesBackup = new String[entryNames.length];
      for (int i = 0; i < entryNames.length; ++i)
        entryNamesBackup[i] = entryNames[i];

      // 値が省略された項目のために現在の設定を保持しておく
      File[] files = getFiles();
      String[] texts = {configName, systemName};
      int[] values = {soundValues[0], soundValues[1], soundValues[2]};

      reader = Log.openReader(file);
      while ((line = reader.readLine()) != null)
      {
        ++lineNo;
        if (line.length() == 0)
          continue;

        StringTokenizer tokens = new StringTokenizer(line, "\t");
        if (!tokens.hasMoreTokens())
          continue;

        String token = tokens.nextToken();
        if (token.startsWith("//"))
          continue;

        // File entries take "-KEY [*text] [path] [value] [*text]". For example
        // "-CMT:1<tab>a.cas<tab>3<tab>*pause" sets f to a.cas resolved under userDir, value to 3
        // and text to "*pause".
        if (token.startsWith("-"))
        {
          String entry = token;
          String text = null;
          File f = null;
          int value = 1;
          token = nextToken(tokens);
          if (token != null)
          {
            if (token.startsWith("*"))
            {
              text = token;
              token = nextToken(tokens);
              if (token != null)
              {
                f = Log.resolveFile(userDir, token);
                token = nextToken(tokens);
                if (token != null)
                  value = Integer.parseInt(token);
              }
            }
            else
            {
              f = Log.resolveFile(userDir, token);
              token = nextToken(tokens);
              if (token != null)
              {
                if (token.startsWith("*"))
                  text = token;
                else
                {
                  value = Integer.parseInt(token);
                  token = nextToken(tokens);
                  if (token != null && token.startsWith("*"))
                    text = token;
                }
              }
            }
          }

          // 共通の設定の読み出し
          if (!handleOption(entry, text, f))
          {
            // Reached only when handleOption returned false, so a subclass can take over any of
            // these keys. A null f means the line named no path, and the field is reset from the
            // snapshot; for example, a bare "-PRN" line restores files[9].
            if (entry.equals("-KEY"))
              keyboardFiles[0] = (f == null) ? files[0] : f;
            else if (entry.equals("-PNL"))
              keyboardFiles[1] = (f == null) ? files[1] : f;
            else if (entry.equals("-INP"))
              keyboardFiles[2] = (f == null) ? files[2] : f;
            else if (entry.equals("-MOD"))
              keyboardFiles[5] = (f == null) ? files[13] : f;
            else if (entry.equals("-CMT:2"))
              cassetteFiles[1] = (f == null) ? files[4] : f;
            else if (entry.equals("-CMT:4"))
              cassetteFiles[3] = (f == null) ? files[6] : f;
            else if (entry.equals("-CRT:1"))
              displayFiles[0] = (f == null) ? files[7] : f;
            else if (entry.equals("-CRT:2"))
              displayFiles[1] = (f == null) ? files[8] : f;
            else if (entry.equals("-PRN"))
              printFile = (f == null) ? files[9] : f;
            else if (entry.equals("-DBG"))
              debugFile = (f == null) ? files[12] : f;
            else if (entry.equals("-CMT:1"))
            {
              cassetteFiles[0] = (f == null) ? files[3] : f;
              // A block count of 0 or less becomes 1. cassettePause is only ever switched on here,
              // never back off.
              cassetteBlocks[0] = (value <= 0) ? 1 : value;
              if (text != null && text.indexOf("pause") != -1)
                cassettePause[0] = true;
            }
            else if (entry.equals("-CMT:3"))
            {
              cassetteFiles[2] = (f == null) ? files[5] : f;
              cassetteBlocks[1] = (value <= 0) ? 1 : value;
              if (text != null && text.indexOf("pause") != -1)
                cassettePause[1] = true;
            }
            else if (entry.equals("-PNG"))
            {
              // A path that is an existing file is reduced to its directory; any other path is
              // kept as given.
              if (f == null)
                pngDir = files[10];
              else if (f.isFile())
                pngDir = f.getParentFile();
              else
                pngDir = f;
            }
            else if (entry.equals("-DMP"))
            {
              if (f == null)
                dumpDir = files[11];
              else if (f.isFile())
                dumpDir = f.getParentFile();
              else
                dumpDir = f;
            }

            // 共通以外の設定の読み出し
            else
              handleFile(entry, f, files);
          }
        }
        else if (token.equals("OPTION"))
          parseOptions(tokens);
        else if (token.equals("CONFIG"))
        {
          // With no name on the line, the value from the start of load is restored; SYSTEM works
          // the same way.
          token = nextToken(tokens);
          if (token != null)
            configName = token;
          else
            configName = texts[0];
        }
        else if (token.equals("SYSTEM"))
        {
          token = nextToken(tokens);
          if (token != null)
            systemName = token;
          else
            systemName = texts[1];
        }
        else if (token.equals("SOUND"))
        {
          // Missing fields reset individually; for example, "SOUND<tab>80" sets soundValues[0] to
          // 80 and puts slots 1 and 2 back to their values from the start of load.
          for (int i = 0; i < soundValues.length; ++i)
          {
            token = nextToken(tokens);
            if (token != null)
              soundValues[i] = Integer.parseInt(token);
            else
              soundValues[i] = values[i];
          }
        }
        else if (token.equals("Patch"))
          parseSection(token, tokens, 0);
        else if (token.startsWith("Patch."))
          parseSmoothSilent(token, tokens, 6);
        else if (token.equals("SYS"))
        {
          // A SYS line without a value acts as "-1", which fills the whole row with the level for
          // -1.
          token = nextToken(tokens);
          if (token == null)
            token = "-1";
          parseValues(boardSettings[0][0], token);
        }
        else if (token.equals(slot1Name))
          parseSection(token, tokens, 1);
        else if (token.startsWith(slot1Prefix))
          parseTable(token, tokens, boardSettings[1]);
        else if (token.equals(slot2Name))
          parseSection(token, tokens, 2);
        else if (token.startsWith(slot2Prefix))
          parseTable(token, tokens, boardSettings[2]);
        else if (token.equals(slot3Name))
          parseSection(token, tokens, 3);
        else if (token.startsWith(slot3Prefix))
          parseTable(token, tokens, boardSettings[3]);
        else if (!parseLine(token, tokens))
        {
          // Reached only when the token matched no built-in key, slot name or slot prefix, and
          // parseLine declined it.
          int opt = indexOfKey(token);
          if (opt != -1)
          {
            token = nextToken(tokens);
            if (token != null)
            {
              // Later tokens starting with "-" become the flag; the others are decoded as offsets,
              // so "0x2000" gives 8192. When several of either kind appear, the last one wins.
              entryNames[opt] = Log.resolvePath(userDir, token);
              entryOffsets[opt] = 0;
              entryFlags[opt] = null;
              while ((token = nextToken(tokens)) != null)
              {
                if (token.startsWith("-"))
                  entryFlags[opt] = token;
                else
                  entryOffsets[opt] = Long.decode(token).longValue();
              }
            }
            else
            {
              // 値が省略された場合は元の設定に戻す
              entryNames[opt] = entryNamesBackup[opt];
              entryOffsets[opt] = 0;
              entryFlags[opt] = null;
            }
          }
        }
      }
    }
    catch (IOException ex)
    {
      Log.errorLine(null, ex, new StringBuffer("Line(").append(lineNo).append(") : ").append(line == null ? "" : line.trim()).toString());
    }
    catch (NumberFormatException ex)
    {
      // Parsing happens only after a line is read, so line is non-null here; the remaining lines
      // of the file are skipped.
      Log.errorLine(null, ex, new StringBuffer("Line(").append(lineNo).append(") : ").append(line.trim()).toString());
    }
    catch (AssemblerException ex)
    {
      // Raised by parseSection for a bad number in an included file; its message already carries
      // the line number and the file.
      Log.info(null, ex.getMessage());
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
          Log.warn(null, ex);
        }
      }
    }

    // Runs after the caught errors as well, once the reader is closed.
    close();
  }

  // コメント以外の次のトークン、なければ null
  private static String nextToken(StringTokenizer tokens)
  {
    // A "//" token ends the line's values: null is returned, and callers stop asking for more
    // tokens.
    if (tokens.hasMoreTokens())
    {
      String token = tokens.nextToken();
      if (!token.startsWith("//"))
        return token;
    }
    return null;
  }

  /**
   * Like nextToken, but the token is resolved as a path under userDir.
   */
  protected final String readToken(StringTokenizer tokens) throws IOException
  {
    String token;
    if (tokens.hasMoreTokens())
    {
      token = tokens.nextToken();
      if (!token.startsWith("//"))
        return Log.resolvePath(userDir, token);
    }
    return null;
  }

  /**
   * The line's next token names another settings file, which is read with this loader's rules; id
   * selects which kind of line the file may hold. A missing name does nothing.
   */
  private void parseSection(String token, StringTokenizer tokens, int id) throws AssemblerException, IOException
  {
    String name = readToken(tokens);
    if (name == null)
      return;
    File f = new File(name);

    int lineNo = 0;

    BufferedReader reader = null;
    String line = null;

    try
    {
      reader = Log.openReader(f);
      while ((line = reader.readLine()) != null)
      {
        ++lineNo;
        if (line.length() == 0)
          continue;

        tokens = new StringTokenizer(line, "\t");
        if (!tokens.hasMoreTokens())
          continue;

        token = tokens.nextToken();
        if (token.startsWith("//"))
          continue;

        switch (id)
        {
        // Patch files accept SMOOTH and SILENT with or without the "Patch." prefix.
        case 0:
          // Patch
          int ofs = (token.startsWith("Patch.")) ? 6 : 0;
          parseSmoothSilent(token, tokens, ofs);
          break;
        case 1:
          // Lines that lack this slot's prefix are ignored, including lines for other slots.
          if (token.startsWith(slot1Prefix))
            parseTable(token, tokens, boardSettings[1]);
          break;
        case 2:
          if (token.startsWith(slot2Prefix))
            parseTable(token, tokens, boardSettings[2]);
          break;
        case 3:
          if (token.startsWith(slot3Prefix))
            parseTable(token, tokens, boardSettings[3]);
          break;
        }
      }
    }
    catch (NumberFormatException ex)
    {
      // Wraps the error with the line number and file, so load can log it and stop.
      throw new AssemblerException(null, ex, new StringBuffer("Line(").append(lineNo).append(") : ").append(line.trim()).toString(), f);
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
          Log.warn(null, ex);
        }
      }
    }
  }

  /**
   * The key must be exactly SMOOTH or SILENT after ofs. For example, "Patch.SMOOTH" has length 12,
   * and indexOf from 6 finds it at 6, leaving 6 characters, which matches; "Patch.SMOOTHX" leaves
   * 7 characters and is ignored.
   */
  private void parseSmoothSilent(String token, StringTokenizer tokens, int ofs)
  {
    // SMOOTH または SILENT (Patch. が前に付く場合は ofs 以降)
    int limit = token.length();
    int opt = token.indexOf(ID_SMOOTH, ofs);
    if (opt == ofs && limit - opt == ID_SMOOTH.length())
    {
      token = nextToken(tokens);
      if (token != null)
      {
        smoothLevel = Integer.parseInt(token);
        // Values below the minimum fall back to the default, so "SMOOTH<tab>1" gives 2. A missing
        // value also gives the default, but a non-number throws.
        if (smoothLevel >= SMOOTH_MIN)
          return;
      }
      smoothLevel = SMOOTH_DEFAULT;
      return;
    }
    opt = token.indexOf(ID_SILENT, ofs);
    if (opt == ofs && limit - opt == ID_SILENT.length())
    {
      token = nextToken(tokens);
      if (token != null)
      {
        silentLevel = Integer.parseInt(token);
        // Accepts any value of 1 or more; 0 or less, or a missing value, gives 1.
        if (silentLevel > SILENT_MIN - 1)
          return;
      }
      silentLevel = SILENT_DEFAULT;
      return;
    }
  }

  protected File[] getFiles()
  {
    return getFilesWithExtra(0);
  }

  /**
   * Slots 0 to 13 follow a fixed layout: keyboard 0 to 2, cassettes 1 to 4, both displays, print
   * file, png and dump directories, debug file, then keyboardFiles[5]. The count extra slots are
   * left null.
   */
  protected final File[] getFilesWithExtra(int count)
  {
    File[] files = new File[14 + count];

    files[0] = keyboardFiles[0];
    files[1] = keyboardFiles[1];
    files[2] = keyboardFiles[2];
    files[3] = cassetteFiles[0];
    files[4] = cassetteFiles[1];
    files[5] = cassetteFiles[2];
    files[6] = cassetteFiles[3];
    files[7] = displayFiles[0];
    files[8] = displayFiles[1];
    files[9] = printFile;
    files[10] = pngDir;
    files[11] = dumpDir;
    files[12] = debugFile;
    files[13] = keyboardFiles[5];

    return files;
  }

  /**
   * Return true to stop the common file handling in load for this key.
   */
  protected boolean handleOption(String key, String text, File f)
  {
    return false; // true when handled
  }

  protected void handleFile(String key, File f, File[] files)
  {
  }

  /**
   * Flags and boot and test values are cleared first, so each OPTION line replaces earlier ones
   * rather than adding to them.
   */
  private void parseOptions(StringTokenizer tokens)
  {
    powerOn = false;
    clearOnStart = false;
    noiseOn = false;
    Arrays.fill(bootValues, 0);
    Arrays.fill(testValues, -1);

    resetOptions();

    String token;
    while (tokens.hasMoreTokens())
    {
      token = tokens.nextToken();
      // A "//" token ends the option list; tokens that no built-in option recognizes go to
      // applyOption.
      if (token.startsWith("//"))
        break;
      else if (token.equals("-power"))
        powerOn = true;
      else if (token.equals("-clear"))
        clearOnStart = true;
      else if (token.equals("-debug"))
        continue; // SKIP
      else if (token.startsWith("-smooth"))
        smoothOption.select(Log.getInt(token));
      else if (token.startsWith("-boot"))
      {
        Log.parseInts(token, bootValues);
        continue;
      }
      else if (token.startsWith("-test"))
      {
        Log.parseInts(token, testValues);
        continue;
      }
      else if (token.startsWith("-doubler"))
        doublerRange.select(Log.getInt(token));
      else if (token.equals("-noise"))
        noiseOn = true;
      else if (token.startsWith("-typer"))
        typerRange.select(Log.getInt(token));
      else if (token.startsWith("-trace"))
        traceOption.select(Log.getInt(token));
      else
        applyOption(token);
    }
  }

  protected abstract void resetOptions();
  protected abstract void applyOption(String token);

  protected abstract boolean parseLine(String token, StringTokenizer tokens) throws AssemblerException, IOException;

  /**
   * The default recognizes no key, so entry lines are ignored unless a subclass overrides this.
   */
  public int indexOfKey(String token)
  {
    return -1; // NOT FOUND
  }

  protected abstract void close();

  private void parseTable(String key, StringTokenizer tokens, int[][] table)
  {
    // Keys whose index falls outside the table are ignored. A missing value or a "//" comment
    // counts as "-1".
    int index = Log.getIndex(key);
    if (index < 0 || index >= table.length)
      return;

    String value = "-1";
    if (tokens.hasMoreTokens())
    {
      value = tokens.nextToken();
      if (value.startsWith("//"))
        value = "-1";
    }
    parseValues(table[index], value);
  }

  /**
   * The first comma field is a default level for every cell; later fields overwrite cells 0, 1, 2
   * and on in order, and an empty field keeps the default. For example, "3,,5" fills every cell
   * with the level for 3, then sets cell 1 to the level for 5.
   */
  private void parseValues(int[] table, String token)
  {
    StringTokenizer tokens = new StringTokenizer(token, ",", true);

    String value = "-1";
    if (tokens.hasMoreTokens())
    {
      value = tokens.nextToken();
      if (value.startsWith("//"))
        value = "-1";
    }

    // A leading comma means an empty default field, read as -1. The comma itself is that
    // separator, so none is consumed.
    if (value.equals(","))
      value = "-1";
    else
    {
      value = value.trim();
      if (value.equals(""))
        value = "-1";
      if (tokens.hasMoreTokens())
        tokens.nextToken();
    }

    // Cells hold whatever levelOption.select returns, not the raw number.
    int level = levelOption.select(Integer.parseInt(value));

    for (int i = 0; i < table.length; ++i)
      table[i] = level;

    int ofs = 0;
    while (tokens.hasMoreTokens())
    {
      value = tokens.nextToken();
      if (value.startsWith("//"))
        break;

      // A bare comma is an empty field: the cell keeps the default and only the position advances.
      if (!value.equals(","))
      {
        value = value.trim();
        if (value.equals(""))
          value = "-1";
        table[ofs] = levelOption.select(Integer.parseInt(value));
        if (tokens.hasMoreTokens())
          tokens.nextToken();
      }

      // Fields beyond the table's length are ignored.
      if (++ofs == table.length)
        break;
    }
  }
}
