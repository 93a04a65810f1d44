package com.norralio.tools.clover;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Counts the hits of an instrumented run. Instrumented code adds to the hit arrays, whose indices
 * are the global element indices of the database, and calls branch for each conditional. flush
 * writes the running totals to a recording beside the database, named the database path plus the
 * run's start time, as CoverageDatabase2.mergeRecordings reads it.
 */
public class CoverageRecorder {
    private static final Logger log = Logger.getLogger(CoverageRecorder.class.getName());

    /**
     * Instrumented code increments these directly, without locking, so a flush writes whatever
     * counts exist at that moment.
     */
    public final int[] methodHits;
    public final int[] statementHits;
    public final int[] conditionalTrueHits;
    public final int[] conditionalFalseHits;

    /**
     * null when the database could not be read: hits are counted but never written.
     */
    private final String dbPath;
    /**
     * The flush interval in milliseconds; zero or less means directed flushing only.
     */
    private final int flushInterval;
    /**
     * Set by startRun; while null, flush writes nothing.
     */
    private String recordingPath;

    public CoverageRecorder(String dbPath, int methodCount, int statementCount, int conditionalCount) {
        // -1 turns interval flushing off.
        this(dbPath, methodCount, statementCount, conditionalCount, -1);
    }

    public CoverageRecorder(String dbPath, int methodCount, int statementCount, int conditionalCount,
                            int flushInterval) {
        this.dbPath = dbPath;
        this.flushInterval = flushInterval;
        methodHits = new int[methodCount];
        statementHits = new int[statementCount];
        conditionalTrueHits = new int[conditionalCount];
        conditionalFalseHits = new int[conditionalCount];
    }

    /**
     * Names this run's recording, flushes it when the JVM exits and, with a flush interval, also
     * every interval from a daemon thread.
     */
    public void startRun() {
        if (dbPath == null) {
            return;
        }
        // The run's start time in milliseconds goes straight after the path: "cov.db" started at
        // 1000 writes "cov.db1000".
        recordingPath = dbPath + System.currentTimeMillis();
        // Writes the final totals when the JVM shuts down normally.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                flush();
            }
        });
        if (flushInterval > 0) {
            Thread flusher = new Thread("coverage flusher") {
                public void run() {
                    try {
                        while (true) {
                            // The first interval flush comes one full interval after startRun.
                            Thread.sleep(flushInterval);
                            flush();
                        }
                    } catch (InterruptedException e) {
                        // stop flushing
                    }
                }
            };
            // A daemon thread does not keep the JVM alive; the shutdown hook still writes the last
            // totals.
            flusher.setDaemon(true);
            flusher.start();
        }
    }

    /**
     * Counts one outcome of conditional ix and yields the value unchanged.
     */
    public boolean branch(int ix, boolean value) {
        // Returns the value so that the call can stand in for the condition it counts; an index
        // outside the arrays throws ArrayIndexOutOfBoundsException.
        if (value) {
            conditionalTrueHits[ix]++;
        } else {
            conditionalFalseHits[ix]++;
        }
        return value;
    }

    /**
     * Overwrites this run's recording with the running totals.
     */
    public synchronized void flush() {
        if (recordingPath == null) {
            return;
        }
        try {
            // FileOutputStream truncates, so every flush replaces the file with the full running
            // totals.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                                           new FileOutputStream(recordingPath)));
            try {
                writeInts(out, methodHits);
                writeInts(out, statementHits);
                writeInts(out, conditionalTrueHits);
                writeInts(out, conditionalFalseHits);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Logged and not thrown, so a failed write never stops the instrumented program.
            log.errorCause("Unable to write coverage recording '" + recordingPath + "'", e);
        }
    }

    /**
     * Big-endian four-byte ints with no header: 2 methods, 3 statements and 1 conditional make 4 *
     * (2 + 3 + 1 + 1) = 28 bytes.
     */
    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }
}
