/*
 * Declares the operations a caller can apply to an emulator. Every method has a default body that
 * does nothing and returns 0, false or null. An implementation therefore overrides only the
 * operations it supports, and callers can invoke any method on any implementation without first
 * checking whether it is provided.
 */
package app.t88;

import hal8999.hexedit.ui.EditorPopupMenu;

import java.io.File;

/**
 * エミュレータを操作するためのインターフェース。
 */
public interface EmulatorControl
{
  /**
   * Both color setters are no-ops by default, so an implementation that ignores color changes need
   * override neither.
   */
  default void setColors(int[] values, int kind) { }
  default void setColorsEnabled(int[] values, int kind, boolean enabled) { }

  default void exit() { }

  default void setSpeed(int pressed) { }

  default void setKeyState(int keyIndex, int modifiers) { }

  default void setJoystick(int index, int state) { }

  default void setMode(int index) { }

  default void setDisplayMode(int mode) { }

  default void softReset() { }

  default void setTimer(int option) { }

  default void loadImage(File file) { }

  default void saveImage(File file, int option, int id, boolean multiScale) { }

  /**
   * By default nothing is copied, so the receiver keeps its own state when given another control.
   */
  default void copyFrom(EmulatorControl other) { }

  /**
   * A bare implementation reports that it is not running, not paused, not busy and not done.
   */
  default boolean isRunning() { return false; }

  default int getValue(int offset) { return 0; }

  default int readBlock(int[] array) { return 0; }

  default void pause() { }

  default int getFlag(int offset) { return 0; }

  default int getStatus() { return 0; }

  default void setFlag(int offset) { }

  default void stepFrame() { }

  default void resume() { }

  default int skipSample() { return 0; }

  default int nextSample() { return 0; }

  default int getLastSample() { return 0; }

  default void setRegister(int offset, int value) { }

  /**
   * String getters default to null rather than an empty string, so callers must check for null
   * before using the result.
   */
  default String getNameOf(int index) { return null; }

  default String getTitle() { return null; }

  default boolean isEnabledAt(int index) { return false; }

  default boolean isVisible(int index) { return false; }

  default void setDelay(long time) { }

  default void setDeadline(long time) { }

  default void clearBuffer() { }

  default boolean hasOption(int option) { return false; }

  default boolean isPaused() { return false; }

  default String getPath() { return null; }

  default boolean isMuted() { return false; }

  /**
   * Both setMuted and setShown return false by default, whatever argument is passed.
   */
  default boolean setMuted(boolean muted) { return false; }

  default String getLabel() { return null; }

  default String getDescription() { return null; }

  default void setRange(int start, int end) { }

  default String getRange(int option, int offset) { return null; }

  default int getType() { return 0; }

  default int getId() { return 0; }

  default void setNames(String[] names) { }

  default void setEnabled(boolean enabled) { }

  default void setInverted(boolean inverted) { }

  default boolean isDebugEnabled() { return false; }

  default int findIndex(String text, int index) { return 0; }

  default void setRect(int x, int y, int width, int height) { }

  default void setRectNames(int offset, int index, int count, String[] names) { }

  default void update() { }

  default void setLevel(int level) { }

  default int getSlot() { return 0; }

  default boolean setShown(boolean shown) { return false; }

  default void setBank(int bank) { }

  default void setPage(int page) { }

  default int getCommand() { return 0; }

  default int getPosition() { return 0; }

  default boolean isDone() { return false; }

  default void setCursor2(int value) { }

  default void setWindow(int width, int height) { }

  default int getWidth() { return 0; }

  default int getHeight() { return 0; }

  default int getDepth() { return 0; }

  default int getStride(int option) { return 0; }

  default void setActive(boolean active) { }

  default boolean isOverlay() { return false; }

  default int getBase() { return 0; }

  default void setProperty(int key, Object value) { }

  default boolean isBusy() { return false; }

  /**
   * The default returns 0 and leaves buffer untouched.
   */
  default int loadEntry(String tag, int[] buffer, int drive, File binFile, int offset) { return 0; }

  default int getIndexOf(int index) { return 0; }

  default int getOffset(int offset, int option) { return 0; }

  default int formatLine(StringBuffer buffer, int[] values, int offset, int length, boolean outputSeparator) { return 0; }

  default int lookupIndex(String text) { return 0; }

  default int getScaled(int index, int offset) { return 0; }

  /**
   * Array getters return null rather than empty arrays, so callers must check for null before
   * indexing.
   */
  default int[] getSlice(int x, int width) { return null; }

  default int[][] getTable() { return null; }

  default String[] getNames() { return null; }

  default int readValues(int[] values, int offset) { return 0; }

  default void writeValues(int[] values, int offset) { }

  /**
   * The default reports no match for any block.
   */
  default boolean matchBlock(int offset, int[] values, int length, int mask) { return false; }

  default String formatValues(int[] values, int offset, int length, int mask, int option) { return null; }

  default String getSummary() { return null; }

  default int parseEntries(int[] buffer, String value, int index) { return 0; }

  /**
   * read always returns 0 and write discards its argument unless overridden.
   */
  default int read() { return 0; }
  default void write(int c) { }

  /**
   * The handler is ignored unless an implementation overrides this.
   */
  default void attachListener(EditorPopupMenu handler) { }
  default void setSize2(int width, int height) { }
}
