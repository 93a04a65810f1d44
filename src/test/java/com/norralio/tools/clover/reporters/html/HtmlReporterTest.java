/*
 * Runs HtmlReporter.main end to end over a SampleProject written to a temporary folder, then
 * checks the written pages by searching their text. report builds the command line and returns the
 * output directory. read loads a page, and hasCount finds the count cell of one source line. The
 * usage test captures standard output instead. Each test writes its own project, so every run
 * starts from a fresh database and recording.
 */
package com.norralio.tools.clover.reporters.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norralio.tools.clover.SampleProject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HtmlReporterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The output directory and the database always come first, then any extra options; e.g.
     * report("-l", "catch") runs with -o <tmp>/report -i <db> -l catch.
     */
    private File report(String... more) throws Exception {
        SampleProject project = new SampleProject(tmp.getRoot());
        File out = new File(tmp.getRoot(), "report");
        String[] args = new String[4 + more.length];
        args[0] = "-o";
        args[1] = out.getPath();
        args[2] = "-i";
        args[3] = project.db.getPath();
        System.arraycopy(more, 0, args, 4, more.length);
        HtmlReporter.main(args);
        return out;
    }

    private static String read(File dir, String page) throws Exception {
        // Pages are decoded as US-ASCII, so the checks look only for ASCII text.
        return new String(Files.readAllBytes(new File(dir, page).toPath()), "US-ASCII");
    }

    /**
     * The count cell of a source line: the line number's cell, then the cell holding the count.
     */
    private static boolean hasCount(String page, int line, String count) {
        return Pattern.compile(">" + line + "</td><td[^>]*>" + Pattern.quote(count) + "</td>").matcher(page).find();
    }

    @Test
    public void writesEveryPageWithTheCountsAndPercentagesOfTheRecording() throws Exception {
        File out = report("-t", "Sample");

        // Every page must exist as a regular file, for both packages and both classes, along with
        // the stylesheet and images.
        String[] pages = {"index.html", "style.css", "all-pkgs.html", "all-classes.html", "pkgs-summary.html",
            "a/pkg-classes.html", "a/pkg-summary.html", "a/Foo.html", "b/pkg-classes.html", "b/pkg-summary.html",
            "b/Bar.html", "img/trans.gif", "img/logo.gif"};
        for (String page : pages) {
            assertTrue(page, new File(out, page).isFile());
        }
        assertTrue(read(out, "index.html").contains("<frame src=\"pkgs-summary.html\""));

        // Foo.twice(1) ran once: the if ran, the last return did not
        String foo = read(out, "a/Foo.html");
        assertTrue(hasCount(foo, 5, "1"));
        assertTrue(hasCount(foo, 8, "0"));
        assertTrue(foo.contains("title=\"statement not executed\""));
        assertTrue(foo.contains("Your 30 day evaluation period has expired."));

        // package a: 4 of 6 elements, b: 4 of 7, the project 8 of 13
        String summary = read(out, "pkgs-summary.html");
        assertTrue(summary.contains("<a href=\"a/pkg-summary.html\">a</a>"));
        // Without DOTALL, .* stops at a line end, so the percentage must sit on the same line as
        // the package's link. 66.7% is 4/6 rounded to one decimal.
        assertTrue(Pattern.compile("a/pkg-summary.html\">a</a>.*>66.7%<").matcher(summary).find());
        assertTrue(Pattern.compile("b/pkg-summary.html\">b</a>.*>57.1%<").matcher(summary).find());
        // The project's 8 of 13 elements.
        assertTrue(summary.contains(">61.5%<"));
        // Bar.Handler starts on line 8 of Bar.java, where the class list's link points
        assertTrue(read(out, "all-classes.html").contains("href=\"b/Bar.html#Handler\""));
        assertTrue(read(out, "b/Bar.html").contains("<a name=\"Handler\">"));

        // every source read for its page is closed again (Linux lists open files in /proc)
        File fds = new File("/proc/self/fd");
        // Skipped where /proc/self/fd is absent. The root is made canonical because the descriptor
        // links hold resolved paths.
        if (fds.isDirectory()) {
            String root = tmp.getRoot().getCanonicalPath();
            try (Stream<Path> open = Files.list(fds.toPath())) {
                // Counts this process's descriptors whose target lies inside the temporary folder.
                // Any source left open fails the test with that count.
                assertEquals(0, open.filter(fd -> target(fd).startsWith(root)).count());
            }
        }
    }

    /**
     * A descriptor that closes between listing and reading, or whose link can't be read, gives an
     * empty target and is not counted.
     */
    private static String target(Path fd) {
        try {
            return Files.readSymbolicLink(fd).toString();
        } catch (Exception gone) {
            return "";
        }
    }

    @Test
    public void withoutAnOutputDirectoryItPrintsItsUsageAndWritesNothing() throws Exception {
        SampleProject project = new SampleProject(tmp.getRoot());
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Standard output is swapped for a buffer and restored in finally, so a failure in main
        // can't leave later tests printing into it.
        System.setOut(new PrintStream(printed, true));
        try {
            HtmlReporter.main(new String[] {"-i", project.db.getPath()});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().startsWith("clover.htmlreporter.outputdir not set"));
        assertTrue(printed.toString().contains("-o, --outputdir"));
        // Only the folder's top level is checked for .html files.
        assertEquals(0, tmp.getRoot().listFiles((dir, name) -> name.endsWith(".html")).length);
    }

    @Test
    public void ignoringCatchLeavesOutTheStatementsOfTheClassInsideTheCatchBlock() throws Exception {
        File out = report("-l", "catch");

        // Bar.Handler's statement on line 10 is gone, so package b covers 4 of 6 elements
        String bar = read(out, "b/Bar.html");
        assertFalse(hasCount(bar, 10, "0"));
        assertTrue(hasCount(bar, 10, "&nbsp;"));
        // The run2() call in run() keeps its count of 1, so only the class inside the catch block
        // lost its statement.
        assertTrue(hasCount(bar, 6, "1"));
        assertTrue(Pattern.compile("b/pkg-summary.html\">b</a>.*>66.7%<").matcher(read(out, "pkgs-summary.html")).find());
    }
}
