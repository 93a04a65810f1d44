/*
 * Runs the XML reporter's main method over a sample coverage database built in a temporary folder
 * and checks the output as text. One test matches the metrics written for classes, a file, a
 * package and the project. The other checks that without -o the reporter prints usage to standard
 * output and writes no XML file.
 */
package com.norralio.tools.clover.reporters.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norralio.tools.clover.SampleProject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLReporterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesTheCountsOfTheRecordingPerClassFilePackageAndProject() throws Exception {
        SampleProject project = new SampleProject(tmp.getRoot());
        File out = new File(tmp.getRoot(), "coverage.xml");

        XMLReporter.main(new String[] {"-o", out.getPath(), "-i", project.db.getPath(), "-t", "Sample"});

        // The checks are plain substring matches, so attribute order, indentation and newlines in
        // the expected text must match the reporter's output exactly.
        String xml = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertTrue(xml.contains("<coverage clover=\"1.0\" name=\"Sample\">"));
        // Foo: 1 method hit, 2 of 3 statements, the true outcome of its one conditional
        assertTrue(xml.contains("<class name=\"Foo\">\n"
            + "          <metrics conditionals=\"2\" coveredconditionals=\"1\" coveredelements=\"4\""
            + " coveredmethods=\"1\" coveredstatements=\"2\" elements=\"6\" methods=\"1\" statements=\"3\">"));
        // Elements are methods plus statements plus conditionals: for Bar.Handler 1 + 1 + 0 = 2,
        // and for Foo 1 + 3 + 2 = 6, with 1 + 2 + 1 = 4 covered.
        assertTrue(xml.contains("<class name=\"Bar.Handler\">\n"
            + "          <metrics conditionals=\"0\" coveredconditionals=\"0\" coveredelements=\"0\""
            + " coveredmethods=\"0\" coveredstatements=\"0\" elements=\"2\" methods=\"1\" statements=\"1\">"));
        // Bar.java holds Bar (5 elements, 4 covered) and Bar.Handler
        assertTrue(xml.contains("<metrics classes=\"2\" conditionals=\"0\" coveredconditionals=\"0\""
            + " coveredelements=\"4\" coveredmethods=\"2\" coveredstatements=\"2\" elements=\"7\""
            + " loc=\"18\" methods=\"3\" ncloc=\"16\" statements=\"4\">"));
        assertTrue(xml.contains("<package name=\"a\">\n"
            + "      <metrics classes=\"1\" conditionals=\"2\" coveredconditionals=\"1\" coveredelements=\"4\""
            + " coveredmethods=\"1\" coveredstatements=\"2\" elements=\"6\" files=\"1\" loc=\"10\""));
        // Project totals add both files, for example elements 6 + 7 = 13, covered elements 4 + 4 =
        // 8 and loc 10 + 18 = 28.
        assertTrue(xml.contains("<project>\n"
            + "    <metrics classes=\"3\" conditionals=\"2\" coveredconditionals=\"1\" coveredelements=\"8\""
            + " coveredmethods=\"3\" coveredstatements=\"4\" elements=\"13\" files=\"2\" loc=\"28\""
            + " methods=\"4\" ncloc=\"25\" packages=\"2\" statements=\"7\">"));
    }

    @Test
    public void withoutAnOutputFileItPrintsItsUsageAndWritesNothing() throws Exception {
        SampleProject project = new SampleProject(tmp.getRoot());
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Standard output is captured so the usage text can be read, and it is restored in finally
        // so that a throwing main still leaves it intact for later tests.
        System.setOut(new PrintStream(printed, true));
        try {
            XMLReporter.main(new String[] {"-i", project.db.getPath()});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().startsWith("clover.xmlreporter.outfile not set"));
        assertTrue(printed.toString().contains("-o, --outfile"));
        // Only names ending in .xml are counted, so other files SampleProject left in the folder
        // do not count.
        assertEquals(0, tmp.getRoot().listFiles((dir, name) -> name.endsWith(".xml")).length);
    }
}
