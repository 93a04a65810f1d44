/*
 * Writes log messages to System.err, dropping debug messages unless debug is on and verbose
 * messages unless verbose or debug is on. Both switches are static and shared by every logger.
 * Once bind has supplied a project, getLogger returns an AntLogger instead. A logger obtained
 * earlier, such as a static field set up at class load, keeps writing to the console.
 */
package com.norralio.tools.clover;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class Logger {
    private static Project antProject = null;
    private static Task antTask = null;
    private String loggerName;
    private static boolean debug = false;
    private static boolean verbose = false;

    /**
     * Both tables are indexed by Ant's message level, which runs from MSG_ERR at 0 to MSG_DEBUG at
     * 4.
     */
    private static int[] levelIndexes = new int[] {
        Project.MSG_ERR,
        Project.MSG_WARN,
        Project.MSG_INFO,
        Project.MSG_VERBOSE,
        Project.MSG_DEBUG
    };

    private static String[] levelNames = new String[] {
        "ERROR",
        "WARN",
        "INFO",
        "VERBOSE",
        "DEBUG"
    };

    Logger(String name) {
        this.loggerName = name;
    }

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static void setVerbose(boolean on) {
        verbose = on;
    }

    public static void bind(Project project, Task task) {
        antProject = project;
        antTask = task;
    }

    public static Logger getLogger(String name) {
        if (antProject == null) {
            return new Logger(name);
        } else {
            return new AntLogger(name, antProject, antTask);
        }
    }

    public void error(String message) {
        log(Project.MSG_ERR, message, null);
    }

    public void errorCause(String message, Throwable t) {
        log(Project.MSG_ERR, message, t);
    }

    public void warn(String message) {
        log(Project.MSG_WARN, message, null);
    }

    public void info(String message) {
        log(Project.MSG_INFO, message, null);
    }

    public void verbose(String message) {
        log(Project.MSG_VERBOSE, message, null);
    }

    public void debug(String message) {
        log(Project.MSG_DEBUG, message, null);
    }

    public void debugCause(String message, Throwable t) {
        log(Project.MSG_DEBUG, message, t);
    }

    public void log(int level, String message, Throwable t) {
        if (!debug && (level == Project.MSG_DEBUG)) {
            return;
        }
        if (!verbose && !debug && (level == Project.MSG_VERBOSE)) {
            return;
        }

        // INFO lines carry no level prefix; other levels print, for example, "WARN: text".
        if (level == Project.MSG_INFO) {
            System.err.print(message);
        } else {
            System.err.print(levelNames[level] + ": " + message);
        }
        // The throwable's message and stack trace appear only with verbose or debug on; otherwise
        // errorCause prints just the message line.
        if (t != null && (verbose || debug)) {
            System.err.println(": " + t.getMessage());
            t.printStackTrace();
        } else {
            System.err.println();
        }
    }

    static int[] getLevelIndexes() {
        return levelIndexes;
    }
}
