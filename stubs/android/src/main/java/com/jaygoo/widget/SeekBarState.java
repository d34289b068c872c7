// Stand-in for RangeSeekBar (com.jaygoo.widget): the value one thumb stands at.
package com.jaygoo.widget;

public class SeekBarState {
    public float value;
    public boolean isMin;

    @Override
    public String toString() {
        return "SeekBarState{value=" + value + ", isMin=" + isMin + "}";
    }
}
