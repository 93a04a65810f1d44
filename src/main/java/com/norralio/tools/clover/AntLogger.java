/*
 * Sends messages to the bound Ant project under its task and appends any throwable's string form
 * to the text. Ant's own level filtering applies, not Logger's debug and verbose switches.
 */
package com.norralio.tools.clover;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

class AntLogger extends Logger {
    private Project antProject;
    private Task antTask;

    AntLogger(String name, Project antProject, Task antTask) {
        super(name);
        this.antProject = antProject;
        this.antTask = antTask;
    }

    public void log(int level, String message, Throwable t) {
        if (t != null) {
            message += t;
        }
        antProject.log(antTask,
                        message,
                        getLevelIndexes()[level]);
    }
}
