/*
 * Holds input state in static fields: packed pointer positions and two 64-bit key masks with two
 * bits per key slot. pressKey, tapKey and releaseKey take a slot number directly, while
 * updateKeyState and clearKey take a key code and map it to a slot through keyToIndex. Presses set
 * both bits of a slot, and releases clear only the high bit, so a short press is still seen until
 * it is read and cleared. saveMask copies the live mask into savedMask, and isKeyPressed,
 * isAnyPressed and findPressed read only that copy. updateKeyState also matches incoming codes
 * against a debug key sequence held by GameLoop.
 */
package com.tordetix.util;

import com.tordetix.cache2.CacheManager;
import com.tordetix.cache2.ScriptRunner;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.engine.EventScheduler;
import com.tordetix.network.Connection;
import com.tordetix.ui.RenderContext;
import com.tordetix.ui.midi.Sequence;

public class KeyState {
    /**
     * Each position packs x in bits 0 to 14 and y from bit 15 upward; resetKeys sets it to
     * Integer.MIN_VALUE.
     */
    public static int pressPoint;
    public static int secondPressPoint;
    public static int releasePoint;
    public static int secondReleasePoint;
    public static int dragPoint;
    /**
     * Only resetKeys writes this field.
     */
    public static int sizeChange;
    /**
     * Slot i uses bits 2i and 2i+1, so 64 bits hold slots 0 to 31.
     */
    public static long pressedMask = 0;
    /**
     * Snapshot taken by saveMask; all queries read this value and not the live mask.
     */
    public static long savedMask = 0;

    public static void resetKeys() {
        pressPoint = Integer.MIN_VALUE;
        secondPressPoint = Integer.MIN_VALUE;
        dragPoint = Integer.MIN_VALUE;
        sizeChange = Integer.MIN_VALUE;
        releasePoint = Integer.MIN_VALUE;
        secondReleasePoint = Integer.MIN_VALUE;
        // Scheduled events with ids 6, 7 and 8 are cancelled together with the positions.
        EventScheduler.cancelById(6);
        EventScheduler.cancelById(7);
        EventScheduler.cancelById(8);
    }

    public static void setPressPoint(int x, int y) {
        pressPoint = x;
        // y starts at bit 15, so x must fit in 15 bits: x 5 with y 1 gives 32773.
        pressPoint |= y << 15;
    }

    public static void setSecondPressPoint(int x, int y) {
        secondPressPoint = x;
        secondPressPoint |= y << 15;
    }

    public static void setReleasePoint(int x, int y) {
        releasePoint = x;
        releasePoint |= y << 15;
    }

    public static void setSecondReleasePoint(int x, int y) {
        secondReleasePoint = x;
        secondReleasePoint |= y << 15;
    }

    public static void setDragPoint(int x, int y) {
        dragPoint = x;
        dragPoint |= y << 15;
    }

    /**
     * Scans in array order and returns the first slot set in savedMask, or -1 if none is set. With
     * clear set to true, only that first match is cleared.
     */
    public static int findPressed(int[] keys, boolean clear) {
        for (int i = 0; i < keys.length; i++) {
            if (isKeyPressed(keys[i], clear)) {
                return keys[i];
            }
        }
        return -1;
    }

    public static void saveMask() {
        savedMask = pressedMask;
    }

    public static void reset() {
        savedMask = 0;
        pressedMask = 0;
    }

    /**
     * Clears only the high bit of the slot (bit 2i+1), so the key still reads as pressed through
     * its low bit. For example, code 48 maps to slot 11 and clears bit 23, leaving bit 22.
     */
    public static void clearKey(int key) {
        int idx = keyToIndex(Math.abs(key));
        if (idx >= 0) {
            pressedMask &= ~(2L << (idx << 1));
        }
    }

    // Maps a key code to its two-bit slot in the key masks, or -1.
    public static int keyToIndex(int key) {
        switch (key) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 9;
            case 7:
                return 10;
            case 35:
                return 21;
            case 42:
                return 22;
            default:
                if (key < 48 || key > 57) {
                    return -1;
                }
                // Digit codes 48 to 57 fill slots 11 to 20, so 53 gives slot 16. Slots 5 to 8 are
                // never produced by this mapping.
                return (key - 48) + 11;
        }
    }

    /**
     * A negative key skips the mask but can still record event 9, which is added only when events
     * are enabled and CacheManager reports a playing entry.
     */
    public static void pressKey(int key) {
        if (key >= 0) {
            pressedMask |= 3L << (key * 2);
        }
        if (!GameLoop.noEvents) {
            Sequence seq = RenderContext.getInstance().getSequence();
            if (CacheManager.hasPlayingEntry()) {
                seq.addEvent(9, key, -1);
            }
        }
    }

    /**
     * Codes are made non-negative first. A code with no slot changes no mask but still takes part
     * in the debug sequence match.
     */
    public static void updateKeyState(int keyCode) {
        keyCode = Math.abs(keyCode);
        int idx = keyToIndex(keyCode);
        if (idx >= 0) {
            pressedMask |= 3L << (idx << 1);
        }
        // Each matching code advances the counter and a mismatch resets it. With a sequence of
        // length 5, the fourth match flips debugOverlay, and the fifth flips debugToggle and resets
        // the counter.
        if (keyCode == GameLoop.debugKeyOrder[GameLoop.debugKeyIndex]) {
            GameLoop.debugKeyIndex++;
            if (GameLoop.debugKeyIndex == GameLoop.debugKeyOrder.length - 1) {
                GameLoop.debugOverlay = !GameLoop.debugOverlay;
                ScriptRunner.setVariable("varDebugModel", new Integer(GameLoop.debugOverlay ? 1 : 0));
            }
            if (GameLoop.debugKeyIndex >= GameLoop.debugKeyOrder.length) {
                GameLoop.debugKeyIndex = 0;
                Connection.debugToggle = !Connection.debugToggle;
                return;
            }
            return;
        }
        GameLoop.debugKeyIndex = 0;
    }

    /**
     * Sets both bits and then clears the high one, leaving only the low bit. For slot 2, bits 4
     * and 5 are set and bit 5 is cleared, so the mask gains 16. Events 9 and 10 are recorded in
     * that order.
     */
    public static void tapKey(int key) {
        if (key >= 0) {
            pressedMask |= 3L << (key * 2);
        }
        if (key >= 0) {
            pressedMask &= ~(2L << (key * 2));
        }
        if (!GameLoop.noEvents) {
            Sequence seq = RenderContext.getInstance().getSequence();
            if (CacheManager.hasPlayingEntry()) {
                seq.addEvent(9, key, -1);
                seq.addEvent(10, key, -1);
            }
        }
    }

    /**
     * Only the high bit is cleared, so a press that has not been read yet still shows up in the
     * next snapshot.
     */
    public static void releaseKey(int key) {
        if (key >= 0) {
            pressedMask &= ~(2L << (key * 2));
        }
        if (!GameLoop.noEvents) {
            Sequence seq = RenderContext.getInstance().getSequence();
            if (CacheManager.hasPlayingEntry()) {
                seq.addEvent(10, key, -1);
            }
        }
    }

    /**
     * Returns true only for bits present at the last saveMask, so presses made after that snapshot
     * are not counted.
     */
    public static final boolean isAnyPressed() {
        return savedMask != 0;
    }

    /**
     * Tests both bits of the slot in the snapshot. Clearing removes them from the live mask as
     * well, so the next saveMask does not bring them back. Slots must be 0 to 31, because Java
     * uses only the low six bits of a long shift count, which makes slot 32 land on slot 0.
     */
    public static final boolean isKeyPressed(int key, boolean clearAfter) {
        long bit = 3L << (key << 1);
        boolean pressed = (savedMask & bit) != 0;
        if (clearAfter && pressed) {
            pressedMask &= ~bit;
            savedMask &= ~bit;
        }
        return pressed;
    }
}
