package app.t88;

import hal8999.util.ChoiceOption;
import hal8999.util.Log;
import hal8999.util.RegionBase;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Turns host key events into output bytes through a small state machine and loads keymaps,
 * touch-panel regions and files to be typed into the buffer.
 */
public abstract class AbstractKeyboard implements EmulatorControl {
	// 0xF000 が立っていれば (値 >>> 4) & 0xFF をそのまま出力、それ以外は上位が行、下位 4 ビットが列
	private static final int[] keyRows = new int[] {
	0xFB10, 0x000F, 0x001F, 0x002F, 0xFB43, 0x003F, 0x004F, 0x0056,
	0xFB21, 0x006F, 0x007F, 0x008F, 0x009F, 0x00AF, 0xFB54, 0x00BF,
	0x00CF, 0x00DF, 0x00E8, 0x00F9, 0xFB32, 0x010F, 0x0117, 0x012F,
	0x0135, 0x014F, 0xFA1F, 0xFA2F, 0xFA3F, 0xFA4F, 0xFA5F, 0xFB0F,

	};

	/**
	 * Ten entries per first key: the index is the first key's middle byte times 10 plus the second
	 * key's column. -1 means no such pair. A top byte of 0xff marks a finished code; otherwise the
	 * top byte picks a row of shiftCodes.
	 */
	private static final int[] keyCodes = new int[] {
	-16720182, -16720181, -16720180, -16720179, -16720178, 33611467, -1, -1, -1, -1,
	-16777034, -16777028, -16777032, -16777026, -16777030, 33554625, 50331841, -1, -1, -1,
	-16720192, -16720191, -16720190, -16720189, -16720188, 33611457, 33611459, 57028, -1, -1,
	-16734260, -16734004, -16777012, -16733492, -16733236, 33554636, -1, -1, -1, -1,
	-16720202, -16720201, -16720200, -16720199, -16720198, 33611447, -1, -1, -1, -1,
	-16777014, -16777013, -16777012, -16777011, -16777010, 33554635, -1, -1, -1, -1,
	-5448004, -16720196, -5382468, -5579076, -5316932, 33611452, -1, -1, -1, -1,
	-16777034, -16777033, -16777032, -16777031, -16777030, 33554615, -1, -1, -1, -1,
	-16777049, -16777048, -16777047, -16777046, -16777045, 67108864, -1, -1, -1, 83886080,
	-16777009, -16777008, -16777007, -16777006, -16777005, 33554640, -1, -1, -1, -1,
	-16777019, -16777018, -16777017, -16777016, -16777015, 33554630, -1, -1, -1, -1,
	-16719926, -16719925, -16719924, -16719923, -16719922, 33611723, -1, -1, -1, -1,
	-16734280, -16734024, -16777032, -16733512, -16733256, 33554616, -1, 184, -1, -1,
	-16777001, -16777000, -16776999, -16776998, -16776997, 33554648, -1, -1, -1, -1,
	-16777029, -16777028, -16777027, -16777026, -16777025, 33554620, 50331836, -1, -1, -1,
	-16777024, -16777023, -16777022, -16777021, -16777020, 33554625, 33554627, 196, 16777410, -1,
	-5775693, -5710157, -16720205, -5579085, -5513549, 33611443, -1, -1, -1, -1,
	-16776996, -16734029, -16777037, -16733517, -16777050, 16777395, -1, -1, -1, -1,
	-16777049, -16777048, -16777047, -16777046, -16777045, 67108864, -1, -1, -1, 83886080,
	-16777004, -16777038, -16777003, -16733518, -16777002, -1, -1, -1, -1, -1,
	-16720197, -16720196, -16720195, -16720194, -16720193, 33611452, -1, -1, -1, -1

	};

	/**
	 * Rows of five entries, picked by the top byte of a keyCodes entry and indexed by the third
	 * key's column (0 to 4). The entry is ORed into bits 16 to 23; 0 adds nothing.
	 */
	private static final int[] shiftCodes = new int[] {
	0xA70000, 0xA80000, 0xA90000, 0xAA0000, 0xAB0000,
	0xA70000, 0xA80000, 0,        0xAA0000, 0xAB0000,
	0xAC0000, 0xA80000, 0xAD0000, 0xAA0000, 0xAE0000,
	0xAC0000, 0,        0xAD0000, 0xAA0000, 0xAE0000,
	0xAC0000, 0,        0xAD0000, 0,        0xAE0000,
	0,        0,        0xAF0000, 0,        0
	};



	// Memories

	protected int[] keyTable = new int[1024];

	/**
	 * 0 means idle, 1 means a first key is held in row, and 2 means a partial code waits for a
	 * third key.
	 */
	protected int state;

	private int code, row;

	private EmulatorControl listener;
	private String panelFileName;
	private RegionBase touchPanel;
	private int defaultCode;
	protected T88Stream buffer;
	private String mapName;
	protected boolean autoBlaster;
	protected int blastInterval;
	private boolean trace;



	// Constructor
	public AbstractKeyboard(SettingsLoader prefs, String mapName, int defaultCode, int patternSize, int dotIndex) {

		this(prefs, mapName);

		// When keyboardOption is null, buffer and touchPanel stay null, but the blaster is already
		// configured; resetState returns early for this case.
		if(prefs.keyboardOption == null) {
			return;
		}

		this.buffer = new T88Stream();
		this.defaultCode = defaultCode;

		this.touchPanel = new RegionBase(patternSize, dotIndex);

		{

			final ChoiceOption choice = prefs.typerRange;

			setRate(choice.value);

		}

	}

	public AbstractKeyboard(SettingsLoader prefs, String mapName) {

		{

			final ChoiceOption choice = prefs.blasterOption;

			if(choice != null) {

				int period = choice.value;

				int n = Math.abs( period );

				// The sign decides whether auto-blaster is switched on. The magnitude becomes the
				// divisor in configureBlaster, so 0 would throw.
				configureBlaster(n, period > 0);

			}

		}

		this.mapName = mapName;

	}

	// Method

	public void resetState(boolean interrupted) {
		if(buffer == null)
			return;

		state = 0;
		buffer.clear();

	}

	@Override
	public final void exit() {
		listener = null;
	}

	public final void setListener(EmulatorControl proxy) {
		if(proxy == null) {
			return;
		}

		listener = proxy;

		// The listener gets this object only while a panel file is loaded, and null otherwise.
		listener.copyFrom((panelFileName == null) ? null : this);

	}


	protected final void handleKey(int keyCode, int vkeyCode) {
		switch (this.state) {

		case 0 : // Base
		{

			// Rows above 31 fall outside keyRows and are passed through as vkeyCode.
			row = (keyCode >>> 16);

			if (row > 31) {
				pushByte(vkeyCode);
				return;
			}
			final int keyRowsRow;
			if (((keyRowsRow = this.keyRows[row]) & 0xf000) == 0) {

				this.state = 1;
				return;
			}

			pushByte((keyRowsRow >>> 4) & 0xff);

			return;
		}
		case 1 : // 1 ST Key
		{

			int row1;

			// Pressing the same key again gives 0xdd and ends the sequence for row 0x0d. For any
			// other row it gives 0xaf and stays in state 1.
			if (row == (row1 = (keyCode >>> 16))) {

				if (row1 == 0x0d) {

					pushByte(0xdd);

					state = 0;

					return;
				}

				pushByte(0xaf);

				return;
			}

			int rows;
			int code;
			rows = keyRows[row];
			rows = (rows >>> 4) & 0xff;

			// The second key needs a column of 0 to 9. Otherwise the sequence is dropped and
			// vkeyCode passes through.
			if (row1 > 31
					|| ((code = this.keyRows[row1] & 0x0f) > 9)) {
				pushByte(vkeyCode);

				state = 0;

				return;

			}

			// For example, first key 0x001F (middle byte 0x01) and second key 0x0135 (column 5)
			// give index 15.
			this.code = keyCodes[rows * 10 + code];

			if(this.code == -1)  {
				pushByte(vkeyCode);
				state = 0;

				return;

			}


			if((this.code & 0xff000000) == 0xff000000) {

				flushCode();

			} else {

				this.state = 2;

			}


			return;

		}
		case 2 : // 2 ND Key
		{

			int rows;
			int key1;

			// The third key's column must fit the five-wide shiftCodes row.
			if ((rows = keyCode >>> 16) > 31
					|| ((key1 = this.keyRows[rows] & 0x0f) > 4)) {

				pushByte(vkeyCode);

				state = 0;

				return;

			}



			// For example, top byte 2 and column 1 read shiftCodes[11].
			this.code |= shiftCodes[(this.code >>> 24) * 5 + key1];

			flushCode();

			return;

		}
		}
	}


	protected final void pushByte(int code) {
		// A true result from offer is logged as a full buffer, and the byte is not retried.
		if(buffer.offer(toCode(code)))
			Log.info("Keyboard[Util]", "InternalBuffer FULL");
	}

	/**
	 * Pushes the low three bytes, lowest first, and skips zero bytes, so 0 is never pushed from
	 * here. The top byte, which chose the shift row, is dropped.
	 */
	private void flushCode() {
		int b;
		for(int i=0; i < 3; ++i) {
			if((b = this.code & 0xff) != 0) {
				pushByte(b);

			}
			this.code >>>= 8;
		}

		this.state = 0;

	}

	/////////////////////////////////////////////////////
	//
	public final File loadTable(int typeIndex, File source) {
		resetState(true);

		String name;

		switch(typeIndex) {
			case 0: {

				name = "Keymap";

				clearTable();
				// Runs after clearTable, so keyTable ends as all -1 before the file fills it.
				Arrays.fill(keyTable, -1);
			} break;

			default: {
				name = "TouchPanel";
				touchPanel.clear();
				// A null source unloads the panel and tells the listener without reading anything.
				if(source == null) {
					if(panelFileName != null) {
						Log.info(name, null);
						panelFileName = null;
					}
					if(listener != null)
						listener.copyFrom(null);
					return null;
				}
			} break;
		}

		source = Log.resolve(name, source);
		if(source.isDirectory())
			return source;

		Log.info(name, source);

		int lineNo = 0;
		String line = "";

		BufferedReader in = null;
		// A parse error ends reading at that line. Entries before it stay loaded, and a panel file
		// name is still recorded below.
		try {
			in = Log.openReader(source);

			while((line = in.readLine()) != null) {

				lineNo++;

				if(line.length() == 0)
					continue;

				StringTokenizer st = new StringTokenizer(line, "\t");

				if(!st.hasMoreTokens())
					continue;

				String input = st.nextToken();

				if(input.startsWith("//"))
					continue;

				// Lines starting with ## only echo their optional second field to the log.
				if(input.startsWith("##")) {

					if(st.hasMoreTokens()) {

						Log.print(": ");
						Log.print(st.nextToken());

					}
					Log.print("\n");
					continue;

				}

				if(typeIndex == 0) {

					int keyIndex = Integer.parseInt(input); // 0 - 1023
					if(keyIndex == -1) {
						// 特殊パラメーター
						int delay = Integer.parseInt(st.nextToken());
						int intervals = Integer.parseInt(st.nextToken());
						setRepeat(delay, intervals);
						continue;

					} else if(keyIndex < keyTable.length) {
						int type = Integer.parseInt(st.nextToken());
						// Long.decode accepts 0x, # and a leading 0 for octal. The narrowing cast
						// keeps the low 32 bits, so 0xFFFFFFFF is accepted.
						int code = (int)(Long.decode(st.nextToken()).longValue());
						int row;
						// A row outside keyRows is stored as 0xff.
						if((row = Integer.parseInt(st.nextToken())) < 0 || row >= keyRows.length) {
							row = 0xff;
						}
						defineKey(keyIndex, type, code, row);

					} else {
						Log.errorLine(name, "Unknown Key = " + keyIndex, "Line(" + lineNo + ") : " + line);

					}
					continue;

				}

				int index, dotIndex;

				// Panel line fields are index, dot index, x, y, code string and an optional label.
				index = Integer.parseInt(input);
				dotIndex = Integer.parseInt(st.nextToken());
				int x, y;
				x = Integer.parseInt(st.nextToken());
				y = Integer.parseInt(st.nextToken());

				char ch;

				input = st.nextToken();
				char[] chars = input.toCharArray();

				long code = 0L, code1;

				// 最大 4 文字分のコードを 16 ビットずつ詰める
				for(int i=0, bits = 0, mapCode; i < chars.length; ) {

					if((ch = chars[i++]) == '\\') {
						// \xHH and \XHH take two hex digits. \p gives 0 and skips three more
						// characters. Any other escaped character goes to toCode without the map.
						// A trailing backslash throws IndexOutOfBoundsException and ends the load.
						switch(chars[i++]) {
							case 'x' : {
								code1 = toCode( Integer.parseInt(input.substring(i, i+=2), 16) );
								break;
							}
							case 'X' : {
								code1 = toCode( Integer.parseInt(input.substring(i, i+=2), 16) );
								break;
							}
							case 'p' : {
								code1 = 0L; // パス・コードを 0 に
								i +=3;
								break;
							}
							default: {
								code1 = toCode( chars[i-1] );
							}
						}

					} else {

						// A character mapping above 0xff stops the string, but the region is still
						// added with the codes gathered so far.
						if((mapCode = Log.charValue(mapName, ch)) > 0xff) {

							Log.errorLine(name, "Unknown CHR <U+" +  Log.hex(mapCode, 2) + ">", "Line(" + lineNo + ") : " + line);

							break;
						}

						code1 = toCode( mapCode );
					}
					// Each character fills a 16-bit slot, the first one lowest; characters after
					// the fourth are ignored.
					code |= code1 << bits;

					bits += 16;

					if(bits == 64) {
						break;
					}

				}

				// With no label field, input still holds the code string, and that string becomes
				// the label.
				if(st.hasMoreTokens()) {

					input = st.nextToken();

				}

				touchPanel.addRegion(index, dotIndex, x, y, code, input);

			}

		} catch (IOException e) {

			Log.errorLine(name, e, "Line(" + lineNo + ") : " + line);


		} catch (NoSuchElementException e) {

			Log.errorLine(name, e, "Line(" + lineNo + ") : " + line);


		} catch (IndexOutOfBoundsException e) {

			Log.errorLine(name, e, "Line(" + lineNo + ") : " + line);

		} catch (NumberFormatException e) {
				// File Format Error

			Log.errorLine(name, e, "Line(" + lineNo + ") : " + line);


		} finally {

			if(in != null) {
				try {
					in.close();

				} catch (IOException e) {
					Log.warn(name, e);

				}
			}
		}

		switch(typeIndex) {

			case 0: {

			} break;
			case 1: {

				panelFileName = source.getName();

				if(listener != null) {
					listener.copyFrom(this);
				}

			} break;

		}

		return source;

	}

	protected int mapChar(int charCode) {

		return charCode;
	}

	protected abstract int toCode(int b);

	protected abstract void clearTable();

	protected abstract void setRepeat(int delay, int intervals);

	protected abstract void defineKey(int keyCode, int type, int rep, int row);

	public final String getPanelFileName() {
		return panelFileName;
	}

	public final File loadKeyboard(File source) {
		resetState(true);
		if(source == null)
			return null;

		source = Log.resolve("Keyboard", source);

		if(source.isDirectory())
			return source;

		Log.info("Keyboard", source);

		if(source.length() == 0L)
			return source;

		String charName = null;

		try {
			charName = Log.bomCharset(source);

			String charSet = Log.detectCharset(source);

			// With no BOM and no detected charset, the file is typed as raw bytes.
			if(charName == null && charSet == null) {

				return loadRaw( source );

			}

			return loadText(source, charName, charSet);



		} catch (IOException e) {
			Log.errorLine(null, e, source.getPath());

		}

		return Log.failure(source);

	}

	private File loadRaw(File source)  {
		Log.info("Keyboard", "RAW mode");

		BufferedInputStream in = null;

		int value, charCode, rawIndex, lastCharCode = 0;

		try {
			in = new BufferedInputStream( new FileInputStream(source));

			int[] codeSet = new int[(int)source.length()];
			rawIndex = 0;

			while((value = in.read()) != -1) {

				if(value == '\n') {
					// CR gives defaultCode, LF right after CR gives 0, and a lone LF gives
					// defaultCode. So CRLF yields defaultCode followed by toCode(0).
					charCode = (lastCharCode != '\r') ? defaultCode : 0;

				} else if(value == '\r') {
					charCode  = defaultCode;

				} else {
					charCode = mapChar(value);

				}

				lastCharCode = value;

				codeSet[rawIndex++] = toCode(charCode);

			}

			buffer.setSource(codeSet);


		} catch (IOException e) {
			Log.error(null, e);
			return Log.failure(source);

		} finally {

			if(in != null){
				try {
					in.close();

				} catch (IOException e2) {
					Log.warn("Keyboard[Util]", e2);

				}
			}
		}

		return source;

	}


	private File loadText(File source, String charName, String charSet) {

		String charCode = Log.charsetName(charSet);

		Log.info("Keyboard", "TXT mode (" + ((charName != null) ? (charName + "[BOM]") : charCode) + ")");

		BufferedReader in = null;

		try {
			StringBuffer source_	= new StringBuffer();
			in = Log.openReader(source, charName, charSet);

			Log.prepare(in, charSet);

			int code;

			while( (code  = in.read()) != -1 ) {
				source_.append( (char)code );
			}

			feedText(source_.toString());


		} catch (IOException e) {
			Log.error(null, e);
			return Log.failure(source);

		} finally {

			if(in != null){

				try {
					in.close();

				} catch (IOException e2) {
					Log.warn("Keyboard[Util]", e2);

				}
			}
		}

		return source;

	}


	private void feedText(String text) {
		if(text == null || text.length() == 0)
			return;


		text = Log.normalize(text);

		final int length;

		int prev = '\0';

		// The length is taken after normalize, which may change it.
		int[] codeSet = new int[length = text.length()];

		int charCode, charIndex = 0;

		for(int i=0; i < length; i++) {

			charCode = Log.charValue(mapName, text.charAt(i));


			if(charCode == '\n') {
				charIndex = (prev != '\r') ? defaultCode : 0;
				prev = '\0';

			} else if(charCode == '\r') {
				charIndex  = defaultCode;
				prev = charCode;

			} else if( charCode >= 0x100 ) {

				Log.info("Keyboard[Util]", "SKIP  <U+" + Log.hex(charCode, 2 /* マルチプレーン */ )  + ">  : " + (char)charCode);

				// A skipped character leaves a plain 0 in its slot, not toCode(0), so the array
				// keeps the text length.
				continue;

			} else {
				charIndex = mapChar( charCode );
				prev = '\0';

			}

			codeSet[i] = toCode(charIndex);

		}

		buffer.setSource( codeSet );

	}

	// Abstract Method



	public final void typeText(String text) {
		resetState(true);
		feedText( text );

	}


	public abstract void setRate(int entranceType);

	public final boolean toggleAutoBlaster() {

		return setAutoBlaster(!autoBlaster);

	}

	private boolean setAutoBlaster(boolean flag) {

		Log.flag("AutoBlaster", flag);

		return (autoBlaster = flag);

	}

	public final boolean startBlaster(int blaster_count) {
		return configureBlaster(blaster_count, true);

	}

	private boolean configureBlaster(int blaster_count, boolean flag) {
		// For example, 3 gives 100. Counts above 300 give 0, and a count of 0 throws
		// ArithmeticException.
		this.blastInterval = 300 / blaster_count;

		if(flag) {
			return setAutoBlaster( true );

		} else {
			// With the flag off, only the interval changes and the current autoBlaster state is
			// kept.
			return autoBlaster;

		}

	}

	public final void setEnabled(boolean flag) {
		Log.flag("Keyboard[TRACE]", flag);

		this.trace = flag;

	}

	public final String getLabel() {
		return mapName;

	}

	public final void setRange(int x, int y) {
		// Taps are ignored while input is pending, so their codes never interleave with it.
		if(!buffer.isEmpty())
			return;

		int i = touchPanel.find(x, y);

		if(i == -1)
			return;

		long n = touchPanel.codeAt(i);

		// 16 ビットずつ 4 つのコードをバッファへ送る
		for(int j=0; j < 4; ++j) {
			// All four slots are offered, zeros included, lowest first, and the offer result is
			// ignored.
			buffer.offer((int)(n & 0xffff));

			n >>>= 16;

		}

	}

	public final String getRange(int x, int y) {

		if(trace)
			Log.log(1, "TouchPanel", "X=" + x + " Y=" + y + "    ", false);

		return touchPanel.labelAt(x, y);

	}

}
