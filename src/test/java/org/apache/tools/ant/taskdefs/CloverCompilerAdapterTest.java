/*
 * Exercises the Clover compiler adapter end to end. compile runs build.xml's compile target with
 * CloverCompilerAdapter as build.compiler, and run executes the result in a separate java process.
 * The test then opens the coverage database and compares describe's text for each file with the
 * expected counts. Properties given to compile reach the build as Ant user properties, and every
 * logged build message is appended to the shared log buffer, which the syntax-error test reads.
 */
package org.apache.tools.ant.taskdefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norralio.tools.clover.ClassData;
import com.norralio.tools.clover.CoverageDbFactory;
import com.norralio.tools.clover.FileData;
import com.norralio.tools.clover.Logger;
import com.norralio.tools.clover.ProjectRevision;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Properties;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The instrumentation job: Ant's javac through CloverCompilerAdapter, the instrumented classes run
 * in a forked JVM, and the recording read back through the database.
 */
public class CloverCompilerAdapterTest {
    /**
     * A fresh folder for each test; compile always builds into its classes subfolder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by the listener that compile adds; JUnit creates a new test instance for each method,
     * so each test starts with it empty.
     */
    private final StringBuffer log = new StringBuffer();

    /** The adapter binds the logger to its Ant project; later tests in this JVM log to stderr. */
    @After
    public void unbindLogger() {
        Logger.bind(null, null);
    }

    @Test
    public void instrumentsCompilesAndRecordsWhatRan() throws Exception {
        File db = new File(tmp.getRoot(), "clover.db");
        File work = tmp.newFolder("work");
        Properties props = new Properties();
        // Points the adapter's temporary copies at work, so the check below can find it empty
        // after the build.
        props.setProperty("clover.tmpdir", work.getPath());
        File classes = compile(resource("job"), db, props);

        assertEquals("temp copies are removed", 0, work.list().length);
        // The nested loops add 1 + 2 + 3 = 6, case 6 adds 10, the caught exception adds 1000 and
        // finally adds 10000, giving 11016. animals[0] is a Kitten and count is 4, so it says mew.
        assertEquals("11016 mew\n", run(classes, "zoo.Main"));

        ProjectRevision project = CoverageDbFactory.openStore(null, db.getPath()).getRevision(0);
        assertEquals(3, project.getFileCount());
        // Main.java's for-loop condition is true 4 times and false once (6=4/1). Tally.add runs 9
        // times: 6 in the loops plus one each for the switch, the catch and the finally.
        assertEquals("Main.java loc=37 ncloc=36\n"
            + "zoo.Main@3 ctx=0 s[5=1 6=1 7=4 7=1 8=3 8=1 9=2 15=1 16=1 18=3 19=8 19=2 20=6 23=1 24=1 24=1"
            + " 25=0 27=1 28=1 29=1 31=1 33=1 35=1] c[6=4/1 7=1/3 8=1/2 17=3/1 18=8/1 19=2/6] m[4=1]\n"
            + "zoo.Main.Tally@11 ctx=8 s[13=9] c[] m[13=9]\n", describe(file(project, "Main.java")));
        // Cat's constructor runs 4 times, once through Kitten and three times directly. Cat.sound
        // never runs because only animals[0] is asked for its sound.
        assertEquals("Cat.java loc=21 ncloc=17\n"
            + "zoo.Cat@3 ctx=0 s[9=0] c[] m[4=4 8=0]\n"
            + "zoo.Cat.Kitten@12 ctx=1 s[18=1] c[] m[13=1 17=1]\n", describe(file(project, "Cat.java")));
        // The static initializer statement runs once, and the constructor runs once per animal.
        assertEquals("Animal.java loc=16 ncloc=13\n"
            + "zoo.Animal@3 ctx=0 s[6=1 11=4 12=4] c[] m[10=4]\n", describe(file(project, "Animal.java")));
    }

    @Test
    public void directivesTurnCountingOffAndFlush() throws Exception {
        File db = new File(tmp.getRoot(), "clover.db");
        File classes = compile(resource("probe"), db, new Properties());

        // the FLUSH at the end of save() writes the recording while the program runs
        assertEquals("saving\nrecorded true\n", run(classes, "Probe", db.getPath(), "flush"));

        ProjectRevision project = CoverageDbFactory.openStore(null, db.getPath()).getRevision(0);
        // nothing between OFF and ON (the method recorded) is registered
        assertEquals("Probe.java loc=36 ncloc=28\n"
            + "Probe@4 ctx=0 s[6=1 7=1 8=1 9=1 11=0 12=0 13=0 15=0 33=1] c[7=1/0 12=0/0] m[5=1 32=1]\n",
            describe(file(project, "Probe.java")));
    }

    @Test
    public void intervalFlushRecordsWhileTheProgramRuns() throws Exception {
        File db = new File(tmp.getRoot(), "clover.db");
        Properties props = new Properties();
        // Selects the interval flush policy, with the interval passed as the string 100.
        props.setProperty("clover.flushpolicy", "interval");
        props.setProperty("clover.flushpolicy.interval", "100");
        File classes = compile(resource("probe"), db, props);

        // Probe waits up to 10 s for a recording to appear; only the interval flush writes one
        assertEquals("recorded true\n", run(classes, "Probe", db.getPath(), "wait"));
    }

    @Test
    public void syntaxErrorIsReportedWithFileLineAndColumn() throws Exception {
        File src = tmp.newFolder("src");
        FileWriter out = new FileWriter(new File(src, "Bad.java"));
        // The operand after + is missing; the expected column is the semicolon, the 20th character
        // of that line after eight spaces of indent.
        out.write("public class Bad {\n    void f() {\n        int x = 1 +;\n    }\n}\n");
        out.close();
        try {
            compile(src, new File(tmp.getRoot(), "clover.db"), new Properties());
            fail("the build must fail");
        } catch (BuildException e) {
            // The compiler's error must be logged as path:line:column; on failure the whole log is
            // shown.
            assertTrue(log.toString(), log.indexOf(new File(src, "Bad.java").getPath() + ":3:20:") >= 0);
        }
    }

    @Test
    public void missingInitStringFailsTheBuild() throws Exception {
        try {
            // A null database leaves clover.initstring unset, so the build is expected to fail
            // with this message.
            compile(resource("probe"), null, new Properties());
            fail("the build must fail");
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("\"clover.initstring\" must be set") >= 0);
        }
    }

    /** Runs build.xml's compile target over srcDir through the adapter, into a new classes folder. */
    private File compile(File srcDir, File db, Properties props) throws Exception {
        File classes = new File(tmp.getRoot(), "classes");
        Project project = new Project();
        project.init();
        project.setUserProperty("src.dir", srcDir.getPath());
        project.setUserProperty("classes.dir", classes.getPath());
        project.setUserProperty("test.classpath", System.getProperty("java.class.path"));
        // Setting build.compiler to the adapter's class name makes Ant's javac task use it as its
        // compiler.
        project.setUserProperty("build.compiler", CloverCompilerAdapter.class.getName());
        if (db != null) {
            project.setUserProperty("clover.initstring", db.getPath());
        }
        // Extra properties are set after clover.initstring, so one given here replaces the
        // database path.
        for (String name : props.stringPropertyNames()) {
            project.setUserProperty(name, props.getProperty(name));
        }
        // Only messageLogged records anything: each message is appended to the shared log, one per
        // line.
        project.addBuildListener(new BuildListener() {
            public void messageLogged(BuildEvent event) {
                log.append(event.getMessage()).append('\n');
            }
            public void buildStarted(BuildEvent event) { }
            public void buildFinished(BuildEvent event) { }
            public void targetStarted(BuildEvent event) { }
            public void targetFinished(BuildEvent event) { }
            public void taskStarted(BuildEvent event) { }
            public void taskFinished(BuildEvent event) { }
        });
        // Parses the build.xml resource into this project and runs its compile target; a failing
        // build throws BuildException out of this method.
        ProjectHelper.configureProject(project, resource("build.xml"));
        project.executeTarget("compile");
        return classes;
    }

    /** Runs a class in a forked JVM and returns its output. */
    private static String run(File classes, String mainClass, String... args) throws Exception {
        // Command layout: java from the running JRE, -cp, the classpath, the main class, then the
        // arguments copied from index 4 on.
        String[] command = new String[4 + args.length];
        command[0] = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
        command[1] = "-cp";
        // The compiled classes come first, followed by this test's own classpath.
        command[2] = classes.getPath() + File.pathSeparator + System.getProperty("java.class.path");
        command[3] = mainClass;
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(false).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        // Reads standard output byte by byte until the process closes it; standard error is not
        // merged into it and is not read.
        for (int c = in.read(); c >= 0; c = in.read()) {
            out.write(c);
        }
        assertEquals(0, process.waitFor());
        return out.toString();
    }

    private static File resource(String name) throws Exception {
        // Resources under /instr become File objects through their URI, which works only when they
        // sit in a directory rather than a jar.
        return new File(CloverCompilerAdapterTest.class.getResource("/instr/" + name).toURI());
    }

    private static FileData file(ProjectRevision project, String name) {
        for (int i = 0; i < project.getFileCount(); i++) {
            // Matching on separator plus name keeps Cat.java from matching a longer name that
            // merely ends with it; the first match is returned.
            if (project.getFile(i).getName().endsWith(File.separator + name)) {
                return project.getFile(i);
            }
        }
        // fail throws, so the return below is never reached.
        fail("no " + name);
        return null;
    }

    /**
     * A file's loc and ncloc, then per class: package.name@start line, context, statements
     * (line=hits), conditionals (line=true/false hits) and methods (line=hits).
     */
    private static String describe(FileData file) {
        StringBuffer out = new StringBuffer(new File(file.getName()).getName());
        out.append(" loc=").append(file.getLoc()).append(" ncloc=").append(file.getNcloc()).append('\n');
        for (int c = 0; c < file.getClassCount(); c++) {
            ClassData cls = file.getClassData(c);
            assertNotNull(cls);
            // Classes in the default package get no prefix, as in Probe@4.
            out.append(cls.getPackageName().length() > 0 ? cls.getPackageName() + "." : "").append(cls.getClassName());
            out.append('@').append(cls.getStartLine()).append(" ctx=").append(cls.getStatementFlags(0)).append(" s[");
            for (int i = 0; i < cls.getStatementCount(); i++) {
                // Statements are listed in index order, so two statements starting on one line
                // appear twice, as in 7=4 7=1.
                out.append(i > 0 ? " " : "").append(cls.getStatementStartLine(i)).append('=').append(cls.getStatementHits(i));
            }
            out.append("] c[");
            for (int i = 0; i < cls.getConditionalCount(); i++) {
                out.append(i > 0 ? " " : "").append(cls.getConditionalStartLine(i)).append('=')
                    .append(cls.getConditionalTrueHits(i)).append('/').append(cls.getConditionalFalseHits(i));
            }
            out.append("] m[");
            for (int i = 0; i < cls.getMethodCount(); i++) {
                out.append(i > 0 ? " " : "").append(cls.getMethodStartLine(i)).append('=').append(cls.getMethodHits(i));
            }
            out.append("]\n");
        }
        return out.toString();
    }
}
