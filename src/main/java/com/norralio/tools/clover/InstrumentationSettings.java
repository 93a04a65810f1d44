package com.norralio.tools.clover;

/**
 * How the instrumenter treats the files of one compile, as the compiler adapter reads it from the
 * Ant properties.
 */
public class InstrumentationSettings {
    /** assert is a keyword (javac's source is exactly 1.4). */
    public boolean sourceLevel14;
    /** the recorder also flushes every flushInterval milliseconds while the program runs. */
    public boolean intervalFlush;
    /**
     * Read only when intervalFlush is set; otherwise the recorder is given -1.
     */
    public int flushInterval;
    /** the recorder lives in a static nested holder class rather than a static field. */
    public boolean useClass;
}
