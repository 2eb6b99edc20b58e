package com.miridor.analogretro.commonview;

public class EnumState {

    /** The camera's self-timer delay. */
    public enum TimeState {
        TIME_NONE, TIME_1, TIME_2, TIME_3, TIME_5
    }
}
