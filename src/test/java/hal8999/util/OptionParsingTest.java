/*
 * Checks how Log reads numbers and indexes out of option tokens, and how ChoiceOption selects
 * entries and rejects commands.
 */
package hal8999.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The number and index rules of option tokens and menu commands, and ChoiceOption's matching. */
public class OptionParsingTest {

	@Test
	public void readsTheNumberOfAnOptionToken() {
		// The number is taken from the end of the token or after '='. It is read as hex after 0x
		// and may be negative. A token with no number gives 0.
		assertEquals(3, Log.getInt("-smooth3"));
		assertEquals(2, Log.getInt("Debug.step=2"));
		assertEquals(0x12AB34, Log.getInt("-bg=0x12AB34"));
		assertEquals(-1, Log.getInt("-bg=-1"));
		assertEquals(0, Log.getInt("-power"));
	}

	@Test
	public void readsTheIndexOfACommand() {
		assertEquals(3, Log.getIndex("KEY:3"));
		// A colon wins over a later '='. Otherwise '=' or a bracket gives the index, and a bare
		// name gives -1.
		assertEquals(2, Log.getIndex("SYS.slot:2=5"));
		assertEquals(1, Log.getIndex("CRT=1"));
		assertEquals(4, Log.getIndex("table[4]"));
		assertEquals(-1, Log.getIndex("Exit"));
	}

	@Test
	public void readsCommaSeparatedValues() {
		final int[] values = { -1, -1 };
		Log.parseInts("-test=5,0x10", values);
		assertEquals(5, values[0]);
		assertEquals(16, values[1]);
	}

	@Test
	public void radioListSelectsOnlyAvailableValues() {
		final ChoiceOption speed = new ChoiceOption(new String[] { "x1/4", "x1/2", "x1", "x2" }, -2, 0);
		assertEquals(2, speed.selected);
		assertEquals(1, speed.select(1));
		assertEquals(1, speed.select(7));
		// After these two selects, selected is 3, the last of the four labels.
		assertEquals(3, speed.selected);
		assertFalse(speed.rejectValue("Doubler=-2"));
		assertTrue(speed.rejectValue("Doubler=5"));
	}

	@Test
	public void checkItemsMatchCommandsByBit() {
		final ChoiceOption modes = new ChoiceOption(new String[] { "STEP Mode", null, "WAIT@RdROM" }, null, 0xff);
		assertFalse(modes.isExclusive());
		assertFalse(modes.rejectFlag("MODE:2"));
		// Index 1 has a null label and is rejected, and removeChoice(2) makes index 2 rejected as
		// well.
		assertTrue(modes.rejectFlag("MODE:1"));
		modes.removeChoice(2);
		assertTrue(modes.rejectFlag("MODE:2"));
		assertEquals(5, modes.select(5));
	}
}
