/*
 * Timed event storing the controller number in data.x and its value in data.y.
 */
package com.tordetix.ui.midi;

import com.tordetix.geom.Point2;

public class ControlEvent extends MidiEvent {
    Point2 data;
    public ControlEvent(int tick, int controller, int value) {
        super(tick);
        data = new Point2();
        data.x   = controller;
        data.y = value;
    }
    public Point2 getData() { return data; }
}
