package com.norralio.tools.clover;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes two source files, a coverage database describing them and one recording of a run, as the
 * instrumenter and the instrumented code would. Package a holds Foo: twice(1) ran, so its last
 * statement and the false outcome of its condition were missed. Package b holds Bar, whose run()
 * ran without throwing, and Bar.Handler, a class declared inside a catch block that never ran.
 */
public class SampleProject {
    public static final String FOO =
        "package a;\n"
        + "\n"
        + "public class Foo {\n"
        + "    public int twice(int x) {\n"
        + "        if (x > 0) {\n"
        + "            return 2 * x;\n"
        + "        }\n"
        + "        return 0;\n"
        + "    }\n"
        + "}\n";

    public static final String BAR =
        "package b;\n"
        + "\n"
        + "public class Bar {\n"
        + "    public void run() {\n"
        + "        try {\n"
        + "            run2();\n"
        + "        } catch (RuntimeException e) {\n"
        + "            class Handler {\n"
        + "                void handle() {\n"
        + "                    System.out.println(e);\n"
        + "                }\n"
        + "            }\n"
        + "            new Handler().handle();\n"
        + "        }\n"
        + "    }\n"
        + "    void run2() {\n"
        + "    }\n"
        + "}\n";

    public final File db;
    public final File foo;
    public final File bar;

    public SampleProject(File dir) throws IOException, InterruptedException {
        db = new File(dir, "clover.db");
        foo = write(new File(dir, "a/Foo.java"), FOO);
        bar = write(new File(dir, "b/Bar.java"), BAR);

        // Elements: Foo has 1 method, 3 statements and a conditional counted as two outcomes, 6 in
        // all. Bar has 2 methods and 3 statements, and Bar.Handler 1 method and 1 statement, 13 in
        // total.
        CoverageSession session = CoverageDbFactory.openSession(null, db.getPath());
        int file = session.addFile(foo.getPath(), 0);
        int c = session.addClass(file, 0, "a", "Foo", 3);
        int twice = session.addMethod(file, c, 4, 9);
        int ifStmt = session.addStatement(file, c, 5, 9, 7);
        int ret2x = session.addStatement(file, c, 6, 13, 6);
        session.addStatement(file, c, 8, 9, 8);
        int cond = session.addConditional(file, c, 5, 13, 5, false);
        session.setLoc(file, 10);
        session.setNcloc(file, 9);

        file = session.addFile(bar.getPath(), 0);
        c = session.addClass(file, 0, "b", "Bar", 3);
        int run = session.addMethod(file, c, 4, 15);
        int run2 = session.addMethod(file, c, 16, 17);
        int tryStmt = session.addStatement(file, c, 5, 9, 14);
        int callRun2 = session.addStatement(file, c, 6, 13, 6);
        session.addStatement(file, c, 13, 13, 13);
        // These flags put Handler's statement under catch, so ignoring catch removes it and 13
        // elements become 12.
        int handler = session.addClass(file, KeywordFlags.getFlag("method") | KeywordFlags.getFlag("catch"),
                                       "b", "Bar.Handler", 8);
        session.addMethod(file, handler, 9, 11);
        session.addStatement(file, handler, 10, 21, 10);
        session.setLoc(file, 18);
        session.setNcloc(file, 16);
        session.save();

        // a recording counts only when it is newer than the database
        Thread.sleep(20);
        CoverageRecorder recorder = CoverageDatabase2.createRecorder(db.getPath(), -1);
        recorder.startRun();
        // Covered are twice, its if, its return 2 * x, the true outcome, run, the try, the call
        // and run2: 8 of 13.
        recorder.methodHits[twice]++;
        recorder.statementHits[ifStmt]++;
        // Only the true outcome is recorded; the false one stays missed.
        recorder.branch(cond, true);
        recorder.statementHits[ret2x]++;
        recorder.methodHits[run]++;
        recorder.statementHits[tryStmt]++;
        recorder.statementHits[callRun2]++;
        recorder.methodHits[run2]++;
        recorder.flush();
    }

    private static File write(File file, String text) throws IOException {
        // Creates the package directory the file goes into.
        file.getParentFile().mkdirs();
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        return file;
    }
}
