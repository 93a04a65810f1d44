package com.norralio.tools.clover;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

class AntLogger extends Logger {
    private Project antProject2;
    private Task antTask2;

    AntLogger(String name, Project antProject2, Task antTask2) {
        super(name);
        this.antProject2 = antProject2;
        this.antTask2 = antTask2;
    }

    /**
     * Filtering is left to Ant; the debug and verbose flags are not consulted. The throwable is
     * appended with no separator.
     */
    public void log(int level, String message, Throwable t) {
        if (t != null) {
            message += t;
        }
        antProject2.log(antTask2,
                        message,
                        getLevelIndexes()[level]);
    }
}
