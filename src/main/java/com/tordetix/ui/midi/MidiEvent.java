/*
 * Base of timed events; holds only the tick given at construction.
 */
package com.tordetix.ui.midi;

public class MidiEvent extends Object {
    protected MidiEvent(int tick) { this.tick = tick; }
    public int getTick() { return tick; }
    protected int tick; 
}
