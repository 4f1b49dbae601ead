/*
 * Tests single bits of an Anchor slot or a MidiEvent tick, each method masking one fixed bit and
 * reporting whether it is set.
 */
package com.tordetix.geom;

import com.tordetix.ui.constraint.Anchor;
import com.tordetix.ui.midi.MidiEvent;

public class FlagTests {
	public static boolean isStatic(Anchor m) {
		return (m.getSlot() & 8) != 0;
	}

	public static boolean isStatic(MidiEvent e) {
		// The MidiEvent overloads return false for null, while the Anchor overloads dereference
		// their argument directly.
		return (e != null && (e.getTick() & 8) != 0);
	}

	public static boolean isVarargs(Anchor m) {
		return (m.getSlot() & 0x80) != 0;
	}

	public static boolean isVarargs(MidiEvent e) {
		return (e != null && (e.getTick() & 0x80) != 0);
	}

	public static boolean isStrict(Anchor m) {
		return (m.getSlot() & 0x800) != 0;
	}

	public static boolean isMarked(Anchor e) {
		return (e.getSlot() & 0x80000) != 0;
	}
}
