/*
 * Keeps events in the order they are added, turning status values into note or control events.
 */
package com.tordetix.ui.midi;

import java.util.Vector;

public class Sequence extends Object {
    
    protected Vector events = new Vector();
    
    public Sequence() {
    }
    
    /**
     * elementAt throws ArrayIndexOutOfBoundsException for a position outside 0 to getEventCount()
     * minus 1.
     */
    public MidiEvent getEvent(int position) { return (MidiEvent) events.elementAt(position); }
    
    public void clear() { 
        events.removeAllElements();
    }
    
    /**
     * Status 9 or 10 builds a NoteEvent and 144, 160 or 176 a ControlEvent, each taking data1 and
     * data2 as its values; any other status adds nothing. The status is also passed as the event's
     * tick.
     */
    public void addEvent(int midiStatus, int data1, int data2) {
        
        // add event based on its class type
        switch ( midiStatus ) {
        case 9:
        case 10:
            {
                NoteEvent noteEvent = new NoteEvent(midiStatus, data1, data2);
                events.addElement(noteEvent);
            }
            break;
        
        case 144:
        case 160:
        case 176:
            {
                ControlEvent controlEvent = new ControlEvent(midiStatus, data1, data2);
                events.addElement(controlEvent);
            }
            break;
            
        }
    }
    
    public int getEventCount() { return events.size(); }
}
