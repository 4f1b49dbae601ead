/*
 * Timed event carrying a note and a velocity; the constructor and setNoteAndVelocity store both
 * without checking their ranges.
 */
package com.tordetix.ui.midi;

public class NoteEvent extends MidiEvent {
    
    protected int note; 
    protected int velocity; 
    
    public NoteEvent(int tick, int note, int velocity) { 
        super(tick); setNoteAndVelocity(note,velocity);
    }
    
    public void setNoteAndVelocity(int note, int velocity) {
        this.note     = note;
        this.velocity = velocity;
    }
    
    public int getNote()     { return note; } 
    public int getVelocity() { return velocity; }
    
}
