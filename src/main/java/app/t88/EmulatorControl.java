package app.t88;

import hal8999.hexedit.ui.EditorPopupMenu;

import java.io.File;

/**
 * エミュレータを操作するためのインターフェース。
 */
public interface EmulatorControl
{
  void setColors(int[] values, int kind);
  void setColorsEnabled(int[] values, int kind, boolean enabled);

  void exit();

  void setSpeed(int pressed);

  void setKeyState(int keyIndex, int modifiers);

  void setJoystick(int index, int state);

  void setMode(int index);

  void setDisplayMode(int mode);

  void softReset();

  void setTimer(int option);

  void loadImage(File file);

  void saveImage(File file, int option, int id, boolean multiScale);

  void copyFrom(EmulatorControl other);

  boolean isRunning();

  int getValue(int offset);

  int readBlock(int[] array);

  void pause();

  int getFlag(int offset);

  int getStatus();

  void setFlag(int offset);

  void stepFrame();

  void resume();

  int getCounter();

  int getCycles();

  int getFrames();

  void setRegister(int offset, int value);

  String getNameOf(int index);

  String getTitle();

  boolean isEnabledAt(int index);

  boolean isVisible(int index);

  void setDelay(long time);

  void setDeadline(long time);

  void clearBuffer();

  boolean hasOption(int option);

  boolean isPaused();

  String getPath();

  boolean isMuted();

  boolean setMuted(boolean muted);

  String getLabel();

  String getDescription();

  void setRange(int start, int end);

  String getRange(int option, int offset);

  int getType();

  int getId();

  void setNames(String[] names);

  void setEnabled(boolean enabled);

  void setInverted(boolean inverted);

  boolean isLocked();

  int findIndex(String text, int index);

  void setRect(int x, int y, int width, int height);

  void setRectNames(int offset, int index, int count, String[] names);

  void update();

  void setLevel(int level);

  int getSlot();

  boolean setShown(boolean shown);

  void setBank(int bank);

  void setPage(int page);

  int getCommand();

  int getPosition();

  boolean isDone();

  void setCursor2(int value);

  void setWindow(int width, int height);

  int getWidth();

  int getHeight();

  int getDepth();

  int getStride(int option);

  void setActive(boolean active);

  boolean isOverlay();

  int getBase();

  void setProperty(int key, Object value);

  boolean isBusy();

  int loadEntry(String tag, int[] buffer, int drive, File binFile, int offset);

  int getIndexOf(int index);

  int getOffset(int offset, int option);

  int formatLine(StringBuffer buffer, int[] values, int offset, int length, boolean outputSeparator);

  int lookupIndex(String text);

  int getScaled(int index, int offset);

  int[] getSlice(int x, int width);

  int[][] getTable();

  String[] getNames();

  int readValues(int[] values, int offset);

  void writeValues(int[] values, int offset);

  boolean matchBlock(int offset, int[] values, int length, int mask);

  String formatValues(int[] values, int offset, int length, int mask, int option);

  String getSummary();

  int parseEntries(int[] buffer, String value, int index);

  int read();
  void write(int c);

  void attachListener(EditorPopupMenu handler);
  void setSize2(int width, int height);
}
