package hal8999.hexedit.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import hal8999.util.Log;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Panel with a hex text field and two arrow buttons that edits a value in [0, max). The listener
 * gets a "spinnerChanged" event only when the committed value changes, never for typing alone.
 */
public final class AddressSpinner
	extends
	JPanel
	implements
	ActionListener,
	FocusListener,
	MouseWheelListener,
	DocumentListener{

	// *************************
	// ***** Private Fields *****
	// *************************

	/** 
	    The text field
	 */
	private JTextField textField;

	/** 
	    The decrease button
	 */
	private JButton	decButton;

	/** 
	    The increase button
	 */
	private JButton	incButton;

	/** 
	    Monospaced font used for normal text
	 */
	private Font	monoFont;
    
	/** 
	    Bold font used when value matches
	 */
	private Font	boldFont;

	/** 
	    Action listener
	 */
	private ActionListener	listener;

	/** 
	    Minimum range from 0
	 */
	private int			min;

	/** 
	    Maximum range from 0
	 */
	private int			max;

	/** 
	    Value shown in text
	 */
	private int			shownValue;

	/** 
	    Value used
	 */
	private int			value;

	// **************************
	// ***** Public Methods *****
	// **************************

	/**
	   Construct a new panel

	   @param listener  Listener used to receive 'spinnerChanged' actions
	*/
	public AddressSpinner(ActionListener listener) {
		super(new BorderLayout());
		this.listener = listener;
		
		// Create the text field without input methods
		textField = new JTextField(5);
		textField.enableInputMethods(false);

		// Set up key bindings
		textField.registerKeyboardAction(this, "dec", KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_FOCUSED);
		// Up maps to "dec" and Down to "inc", matching the north button that decreases and the
		// south button that increases. Page Up and Page Down step by 16.
		textField.registerKeyboardAction(this, "inc", KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_FOCUSED);
		textField.registerKeyboardAction(this, "sub", KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), JComponent.WHEN_FOCUSED);
		textField.registerKeyboardAction(this, "add", KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), JComponent.WHEN_FOCUSED);
		textField.registerKeyboardAction(this, "cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_FOCUSED);
        
		// Change fonts
		Font prevFont = textField.getFont();
		// Plain monospaced text marks text that differs from the committed value. Bold DialogInput
		// marks text that equals it.
		monoFont = new Font("Monospaced", Font.PLAIN, prevFont.getSize());
		boldFont = new Font("DialogInput", Font.BOLD, prevFont.getSize());
		textField.setFont(boldFont);

		// listener & doc listener
		textField.addActionListener(this);
		// Any edit to the document switches to the plain font, so bold lasts only until the user
		// types.
		textField.getDocument().addDocumentListener(this);

		// Make the decrease button
		decButton = new BasicArrowButton(SwingConstants.NORTH);
		decButton.setActionCommand("dec");
		decButton.addActionListener(this);

		// Make the increase button
		incButton = new BasicArrowButton(SwingConstants.SOUTH);
		incButton.setActionCommand("inc");
		incButton.addActionListener(this);

		// Layout the buttons
		Box p = new Box(BoxLayout.Y_AXIS);
        
		p.add(Box.createGlue());
		p.add(decButton);
		p.add(Box.createGlue());
		p.add(new JSeparator(SwingConstants.HORIZONTAL));
		p.add(Box.createGlue());
		p.add(incButton);
		p.add(Box.createGlue());

		// Layout the whole thing
		add(textField, BorderLayout.CENTER);
		add(p, BorderLayout.EAST);
		setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.gray));

		// Listen to focus and mouse wheel
		textField.addFocusListener(this);
		addMouseWheelListener(this);
	}

	/**
	   Returns the JTextField

	   @return	The text field
	*/
	public final JTextField getTextField() {
		return textField;
	}

	/**
	   Sets the range for the spinner. The minimum is always 0.

	   @param min	 Minimum value (not used)
	   @param max	 Maximum value exclusive
	   @param value  Initial value
	*/
	public final void setRange(int min, int max, int value) {
		// The min argument is ignored and min is always 0, so getValue returns value unchanged.
		this.min	 = 0;
		this.max	 = max;
		// The initial value is stored as given. Only later changes go through setValueChecked.
		this.shownValue = this.value = value;

		// With max of 0 or 1 there is nothing to step, so everything is disabled and the field
		// shows empty text.
		boolean enabled = max > 1; 
        
		textField.setEnabled(enabled);
		decButton.setEnabled(enabled);
		incButton.setEnabled(enabled);
        
		updateText(this.value);
	}

	/**
	   Returns the value of the spinner

	   @return	Spinner value
	*/
	public final int getValue() {
		return value - min;
	}

	/**
	   Set the value in a checked manner. Also fires an event. If cancelIfInvalid is true then the value will be
	   cancelled if invalid, otherwise it will be clamped to the range.

	   @param newValue New value
	   @param cancelIfInvalid   Cancel instead of clamping
	*/
	private void setValueChecked(int newValue, boolean cancelIfInvalid) {
		// Only the mouse wheel passes true, so scrolling out of range restores the old text.
		// Buttons, keys and typed entries clamp instead. For example, with max 0x100 and 0xFE
		// shown, "add" gives 0x10E, which is clamped to 0xFF.
		if (cancelIfInvalid) {
			if (newValue < min || newValue >= max) {
				cancel();
				return;
			}
		} else {
			if (newValue < min)
				newValue = min;
			else if (newValue >= max)
				newValue = max - 1;
		}

		// The text is rewritten even when the value is unchanged, so an equal typed entry returns
		// to the bold canonical form.
		if (newValue == value) {
			updateText(newValue);
		} else {
			value = newValue;
			updateText(newValue);
			listener.actionPerformed(new ActionEvent(this, 1002, "spinnerChanged"));
		}
	}

	/**
		Update the text in the text field

		@param newValue The new value
	*/
	private void updateText(int newValue) {
		// While disabled, shownValue keeps its old value and the field is blank.
		if (textField.isEnabled()) {
			shownValue = newValue;

			// The 0x prefix lets Integer.decode in actionPerformed read the text back as hex.
			textField.setText("0x"+Log.hex(shownValue, 1));
			// setText fires remove and insert document events that set the plain font, so the font
			// must be chosen after setText.
			textField.setFont(shownValue == value ? boldFont : monoFont);
		} else {
			textField.setText("");
		}
	}

	/**
		Cancel out the last change.
	*/
	private void cancel() {
		updateText(value);
	}

	// ************************************
	// ***** MouseWheelListener Methods ****
	// ************************************

	/**
	   Invoked when the mouse wheel is rotated.

	   @see MouseWheelEvent
	   @param e The MouseWheelEvent instance
	*/
	public final void mouseWheelMoved(MouseWheelEvent e) {
		if (!textField.isEnabled())
			return;
		// Steps from shownValue, not value, so scrolling continues from what is on screen.
		// Positive units scroll down and increase the value, like the Down key.
		setValueChecked(shownValue + e.getUnitsToScroll(), true);
	}

	// ****************************
	// ***** ActionListener Methods ****
	// ****************************

	/**
	   Handles all of the UI action events on the spinner

	   @param e	 The ActionEvent
	*/
	public final void actionPerformed(ActionEvent e) {
		// Enter in the text field fires an event whose command is the field's text, so any command
		// that is not a step or cancel is parsed as a number.
		String cmd = e.getActionCommand();

		if (cmd.equals("dec"))
			setValueChecked(shownValue - 1, false);
		else if (cmd.equals("inc"))
			setValueChecked(shownValue + 1, false);
		else if (cmd.equals("sub"))
			setValueChecked(shownValue - 16, false);
		else if (cmd.equals("add"))
			setValueChecked(shownValue + 16, false);
		else if (cmd.equals("cancel"))
			cancel();
		else {
			// This is an attempt to parse the number from the textfield
			int newValue = -1;
			try {
				// Integer.decode accepts 0x, # and decimal forms. A leading 0 means octal, so
				// "010" gives 8. Negative input clamps to 0. Empty or malformed text restores the
				// committed value.
				newValue = Integer.decode(cmd).intValue();
			} catch (NumberFormatException ex) {
				cancel();
				return;
			}
			setValueChecked(newValue, false);
		}
	}
	// ************************................
	// ***** DocumentListener Methods ****
	// ************************................

	public final void insertUpdate(DocumentEvent e) {
		// Editing drops the bold font to mark the text as not yet committed.
		textField.setFont(monoFont);
	}

	public final void removeUpdate(DocumentEvent e) {
		textField.setFont(monoFont);
	}

	public final void changedUpdate(DocumentEvent e) {
	}

	// ******************************
	// ***** FocusListener Methods ****
	// ******************************

	/**
		Invoked when the focus is gained

		@param e	The focus event
	*/
	public final void focusGained(FocusEvent e) {
	}

	public final void focusLost(FocusEvent e) {
		// Leaving the field discards uncommitted text and shows the committed value again.
		cancel();
	}

} // AddressSpinner
