/*
 * Keeps a registry of instrumented files, each holding classes whose methods, statements and
 * conditionals get consecutive global indexes from static counters. save writes the three counts
 * and then every file as text, and load reads them back. mergeRecordings sums binary recording
 * files found beside the database into static hit arrays, which the element records read through
 * the package getters. Counters and hit arrays are static, so all instances and recorders in the
 * JVM share them, and each merge or count read replaces them. getRecorder hands out one
 * CoverageRecorder per database path.
 */
package com.norralio.tools.clover;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CoverageDatabase2 implements CoverageSession, CoverageDatabase, ProjectRevision {
    private static final Logger log = Logger.getLogger(CoverageDatabase2.class.getName());

    /**
     * Stays 0 until mergeRecordings accepts a recording, then holds that recording's numeric
     * suffix.
     */
    private long timestamp;
    /**
     * The two maps are kept in step, with each file id appearing once in each, as checked in
     * addFile.
     */
    private Map fileInfosById = new HashMap();
    private Map fileIdsByName = new HashMap();
    /**
     * Id for the next unseen file name; readFiles sets it to one past the largest loaded id.
     */
    private int nextFileId = 0;
    private String databasePath;
    private boolean loaded = false;

    /**
     * Global element counters: each add call hands out the current value and then increments it,
     * so indexes run 0, 1, 2 and so on across all files.
     */
    private static int statementCount = 0;
    private static int conditionalCount = 0;
    private static int methodCount = 0;
    private static int[] methodHits;
    private static int[] statementHits;
    private static int[] conditionalTrueHits;
    private static int[] conditionalFalseHits;

    /**
     * Recorders cached by database path string and created lazily by getRecorder.
     */
    private static HashMap recorders;

    /**
     * With create true, a missing file is accepted and the instance starts empty for
     * instrumentation. With create false, the file must load and its recordings are merged at
     * once, so hit queries work afterwards.
     */
    public CoverageDatabase2(String databasePath, boolean create) throws IOException {
        this.databasePath = databasePath;
        this.loaded = load();
        if (create) {
            if (loaded) {
                log.info("Updating database at '" + databasePath + "'");
            } else {
                log.info("No coverage database '" + databasePath + "' found. Creating a fresh one.");
            }
        } else {
            if (loaded) {
                log.info("Reading data for database at '" + databasePath + "'");
                mergeRecordings();
            } else {
                throw new IOException("Unable to load database at '" + databasePath + "'");
            }
        }
    }

    public CoverageDatabase2(String databasePath) throws IOException {
        this(databasePath, false);
    }

    public FileData getFile(int fileId) {
        return (FileData) fileInfosById.get(new Integer(fileId));
    }

    /**
     * A repeated name keeps its old id, but the new empty FileInfo replaces the old entry and
     * drops its classes; for example, adding "A", "B", then "A" again yields ids 0, 1, 0 and
     * leaves nextFileId at 2.
     */
    public int addFile(String name, long lastModified) {
        Integer fileId = (Integer) fileIdsByName.get(name);
        FileInfo fileInfo = new FileInfo(name);

        if (fileId == null) {
            fileId = new Integer(nextFileId);
            fileIdsByName.put(name, fileId);
            nextFileId++;
        }
        fileInfo.setFileId(fileId.intValue());
        fileInfosById.put(fileId, fileInfo);
        // Both maps gain an entry only for a new name, so their sizes stay equal.
        Checks.assertTrue(fileInfosById.size() == fileIdsByName.size());
        return fileInfo.getFileId();
    }

    /**
     * fileId must be one returned by addFile or read by load; otherwise the lookup yields null.
     */
    public int addClass(int fileId, int context, String packageName, String name, int start) {
        FileInfo fileInfo = (FileInfo) fileInfosById.get(new Integer(fileId));

        return fileInfo.addClass(context, packageName, name, start);
    }

    /**
     * Returns the global index just assigned; for example, with methodCount at 5 the method gets
     * index 5 and the counter becomes 6.
     */
    public int addMethod(int fileId, int classId, int start, int end) {
        FileInfo fileInfo = (FileInfo) fileInfosById.get(new Integer(fileId));

        fileInfo.addMethod(classId, start, end, methodCount);
        methodCount++;
        return methodCount - 1;
    }

    public int addConditional(int fileId, int classId, int startLine, int startColumn, int endLine, boolean inverted) {
        FileInfo fileInfo = (FileInfo) fileInfosById.get(new Integer(fileId));

        fileInfo.addConditional(classId, startLine, startColumn, endLine, inverted, conditionalCount);
        conditionalCount++;
        return conditionalCount - 1;
    }

    public int addStatement(int fileId, int classId, int startLine, int column, int endLine) {
        FileInfo fileInfo = (FileInfo) fileInfosById.get(new Integer(fileId));

        fileInfo.addStatement(classId, startLine, column, endLine, statementCount);
        statementCount++;
        return statementCount - 1;
    }

    public void setLoc(int fileId, int loc) {
        FileInfo fileInfo = (FileInfo) fileInfosById.get(new Integer(fileId));

        fileInfo.setLoc(loc);
    }

    public void setNcloc(int fileId, int ncloc) {
        FileInfo fileInfo = (FileInfo) fileInfosById.get(new Integer(fileId));

        fileInfo.setNcloc(ncloc);
    }

    /**
     * Counts are written first because createRecorder reads only those three lines to size a
     * recorder. An IOException is printed rather than thrown, so callers see no failure.
     */
    public void save() {
        try {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(databasePath)));

            writeCounts(out);
            writeFiles(out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeCounts(PrintWriter out) throws IOException {
        out.println(methodCount);
        out.println(statementCount);
        out.println(conditionalCount);
    }

    /**
     * A missing line hands parseInt a null, which also throws NumberFormatException and so becomes
     * the corruption IOException.
     */
    private static void readCounts(BufferedReader in) throws IOException {
        try {
            methodCount = Integer.parseInt(in.readLine());
            statementCount = Integer.parseInt(in.readLine());
            conditionalCount = Integer.parseInt(in.readLine());
        } catch (NumberFormatException nfe) {
            log.debugCause("Problem reading database. Attempting to read element counts but got ", nfe);
            throw new IOException("The Clover database is corrupt. Try deleting it to force Clover to rebuild it.");
        }
    }

    public static synchronized CoverageRecorder getRecorder(char[] dbstring) {
        // Passes -1 as the flush interval when none is given.
        return getRecorder(dbstring, -1);
    }

    /**
     * Returns one recorder per database path for the life of the class. startRun is called only
     * when the recorder is first created, and flushInterval has no effect on later calls for the
     * same path.
     */
    public static synchronized CoverageRecorder getRecorder(char[] dbstring, int flushInterval) {
        String key = new String(dbstring);
        CoverageRecorder recorder;

        // On the first call the map is new and empty, so the lookup is skipped.
        if (recorders == null) {
            recorders = new HashMap();
        } else {
            recorder = (CoverageRecorder) recorders.get(key);
            if (recorder != null) {
                return recorder;
            }
        }
        recorder = createRecorder(key, flushInterval);
        recorders.put(key, recorder);
        recorder.startRun();
        return recorder;
    }

    /**
     * Reads only the count header, which also overwrites the static counters, and sizes the
     * recorder from those counts.
     */
    public static CoverageRecorder createRecorder(String key, int flushInterval) {
        CoverageRecorder recorder;

        try {
            File db = new File(key);
            BufferedReader in = new BufferedReader(new FileReader(db));

            try {
                readCounts(in);
            } finally {
                in.close();
            }
            recorder = new CoverageRecorder(key, methodCount, statementCount, conditionalCount, flushInterval);
        } catch (IOException ioe) {
            log.error("*** Unable to load coverage database.");
            log.error("*** No coverage data will be gathered.");
            log.errorCause("*** Error is ", ioe);
            // if we can't open the db, then we will track nothing. However, we must still
            // create a CoverageRecorder so that instrumented code can run successfully
            recorder = new CoverageRecorder(null, 100000, 300000, 100000);
        }
        return recorder;
    }

    /**
     * Returns false only when the file does not exist. A read failure is logged with the line
     * reached, the reader is closed and the exception is rethrown.
     */
    public boolean load() throws IOException {
        LineNumberReader in = null;

        try {
            File db = new File(databasePath);

            if (db.exists()) {
                in = new LineNumberReader(new BufferedReader(new FileReader(db)));
                readCounts(in);
                readFiles(in);
                in.close();
            } else {
                return false;
            }
        } catch (IOException ioe) {
            log.debug("Error occured at " + databasePath + ":" + (in == null ? "?" : "" + in.getLineNumber()));
            log.error("IOException while loading coverage database: " + ioe.getMessage());
            if (in != null) {
                in.close();
            }
            throw ioe;
        }

        //success
        return true;
    }

    /**
     * Fresh arrays sized from the loaded counts are allocated on every call, so a reload counts
     * hits from zero instead of adding to earlier totals.
     */
    public void mergeRecordings() throws IOException {
        if (loaded) {
            methodHits = new int[methodCount];
            statementHits = new int[statementCount];
            conditionalTrueHits = new int[conditionalCount];
            conditionalFalseHits = new int[conditionalCount];

            // get the modified date of the base db file
            File db = new File(databasePath);
            // Recordings whose suffix is not later than this modification time predate the current
            // database and are skipped.
            final long lastModified = db.lastModified();

            // now get the parent directory
            final File parentDir = db.getParentFile();

            if (parentDir == null) {
                log.debug("unable to obtain parent directory");
                log.error("problem reading coverage db '" + databasePath + "'.");
                log.error("please check that the coverage db is specified correctly");
                return;
            }

            // list the recordings named after this db whose numeric suffix
            // is a timestamp later than the modification date of this db.
            final String name = db.getName();

            String[] children = parentDir.list(new FilenameFilter() {
                public boolean accept(File dir, String file) {
                    // For a database named cov.db last modified at 1000, cov.db1500 is accepted,
                    // cov.db900 is ignored with a warning, and cov.dbx is rejected because its
                    // suffix is not a number.
                    boolean accept = file.startsWith(name) && !file.equals(name);

                    if (accept) {
                        try {
                            long modified = Long.parseLong(file.substring(name.length()));

                            // File.list gives no ordering guarantee, so "first" means first in
                            // whatever order the filter is called.
                            accept = (modified > lastModified);
                            if (!accept) {
                                getLog().warn("ignoring out of date db file: " + file);
                            } else if (readTimestamp(CoverageDatabase2.this) == 0) {
                                // remember the timestamp of the first accepted recording
                                writeTimestamp(CoverageDatabase2.this, modified);
                            }
                        } catch (NumberFormatException e) {
                            accept = false;
                        }
                    }
                    return accept;
                }
            });

            // File.list returns null when the parent is not a directory or cannot be read.
            if (children == null) {
                log.error("unable to find recordings for coverage db '" +
                          databasePath + "'.");
                log.error("please check that the coverage db is specified correctly");
                return;
            } else if (children.length == 0) {
                log.warn("no coverage recordings found for coverage db '" +
                         databasePath + "'.");
                return;
            }

            // merge recordings
            for (int i = 0; i < children.length; i++) {
                // Every recording adds into the same arrays, so hits from several runs sum.
                mergeRecording(new File(parentDir, children[i]));
            }
        } else {
            throw new IllegalStateException("Can't load coverage data because base data" +
                                            " has not been sucessfully loaded.");
        }
    }

    /**
     * Expects big-endian ints in this order: one per method, one per statement, then all the
     * conditional true counts and all the false counts; for example, 2 methods, 3 statements and 1
     * conditional mean 7 ints. Any ints beyond that are not read.
     */
    private void mergeRecording(File recording) throws IOException {
        DataInputStream in =
            new DataInputStream(new BufferedInputStream(
                                        new FileInputStream(recording)));

        try {
            for (int i = 0; i < methodCount; i++) {
                methodHits[i] += in.readInt();
            }
            for (int i = 0; i < statementCount; i++) {
                statementHits[i] += in.readInt();
            }
            for (int i = 0; i < conditionalCount; i++) {
                conditionalTrueHits[i] += in.readInt();
            }
            for (int i = 0; i < conditionalCount; i++) {
                conditionalFalseHits[i] += in.readInt();
            }
        } catch (EOFException e) {
            log.warn("database file is corrupt. partial results merged.");
        } finally {
            // close the stream
            in.close();
        }
    }

    private void readFiles(BufferedReader in) throws IOException {
        // Starting at -1 makes an empty database yield nextFileId 0, while loaded ids 0 and 3
        // yield 4.
        nextFileId = -1;
        Integer tmp;

        // FileInfo.read returns null at end of input, which ends the loop.
        for (FileInfo file = FileInfo.read(in); file != null; file = FileInfo.read(in)) {
            tmp = new Integer(file.getFileId());
            fileIdsByName.put(file.getName(), tmp);
            fileInfosById.put(tmp, file);
            if (tmp.intValue() > nextFileId) {
                nextFileId = tmp.intValue();
            }
        }
        nextFileId++;
    }

    private void writeFiles(PrintWriter out) throws IOException {
        // HashMap order is arbitrary, which does not matter because readFiles keys each file by
        // its stored id.
        for (Iterator iter = fileInfosById.values().iterator(); iter.hasNext();) {
            FileInfo element = (FileInfo) iter.next();

            element.write(out);
        }
    }

    /**
     * Re-reads the database and merges recordings into the hit arrays.
     * Throws if the file is missing.
     */
    public void reload() throws IOException {
        if (load()) {
            log.info("Reading data for database at '" + databasePath + "'");
            mergeRecordings();
        } else {
            throw new IOException("Unable to load database at '" + databasePath + "'");
        }
    }

    /**
     * The whole database is presented as a single revision, which is this object itself; getRevision
     * ignores its index.
     */
    public int getRevisionCount() {
        return 1;
    }

    public ProjectRevision getRevision(int index) {
        return this;
    }

    /**
     * The index is ignored; filtering is handed to FilteredProjectRevision wrapping this database.
     */
    public ProjectRevision getFilteredRevision(int index, int filterFlags) {
        return new FilteredProjectRevision(this, filterFlags);
    }

    public int getFileCount() {
        return fileInfosById.size();
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * These arrays are null until mergeRecordings runs.
     */
    static int[] getStatementHits() {
        return statementHits;
    }

    static int[] getConditionalTrueHits() {
        return conditionalTrueHits;
    }

    static int[] getConditionalFalseHits() {
        return conditionalFalseHits;
    }

    static int[] getMethodHits() {
        return methodHits;
    }

    static Logger getLog() {
        return log;
    }

    /**
     * Used by the anonymous filter in mergeRecordings to read and set the instance timestamp;
     * writeTimestamp returns the value it stored.
     */
    static long readTimestamp(CoverageDatabase2 coverageDatabase2) {
        return coverageDatabase2.timestamp;
    }

    static long writeTimestamp(CoverageDatabase2 coverageDatabase2, long modified) {
        return coverageDatabase2.timestamp = modified;
    }
}
