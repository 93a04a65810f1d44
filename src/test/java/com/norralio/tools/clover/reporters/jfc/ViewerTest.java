/*
 * Builds a Viewer over a coverage database, drives its tree, summary, source panel and dialogs,
 * and reads the results back from the components. Component work goes through onEdt, and after
 * each action flush runs the events it queued, so assertions see settled state. Buttons are found
 * by action command and clicked on the event thread. Most tests use SampleProject, whose Foo and
 * Bar give the percentages checked; one test builds its own database with dotted package names.
 * After each test, dispose closes any window it opened.
 */
package com.norralio.tools.clover.reporters.jfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norralio.tools.clover.CoverageDatabase2;
import com.norralio.tools.clover.CoverageDbFactory;
import com.norralio.tools.clover.CoverageRecorder;
import com.norralio.tools.clover.CoverageSession;
import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.SampleProject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the viewer's window on the event thread; needs a display (run under xvfb-run -a).
 */
public class ViewerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set only by the tests that open a window. It stays null in the test that must open none, so
     * dispose skips it.
     */
    private Viewer viewer;

    @After
    public void dispose() throws Exception {
        if (viewer != null) {
            onEdt(new Runnable() { public void run() { viewer.dispose(); } });
        }
    }

    @Test
    public void aClassShowsItsSourceWithCountsAndTheNavigatorStepsThroughItsUncoveredLines() throws Exception {
        open();
        DefaultMutableTreeNode root = root();
        // 61.5% is 8 of 13 elements. Bar's 80% is 4 of 5: both methods ran and two of three
        // statements did. Bar.Handler's method and statement never ran, so it has 0 of 2.
        assertEquals("project 61.5%", root.toString());
        assertEquals("[a 66.7%, b 57.1%]", children(root));
        assertEquals("[Bar 80%, Bar.Handler 0%]", children(child(root, 1)));

        select(child(root, 1));
        // Label texts are joined with spaces, so the name, the kind, the count and the percentage
        // read as one phrase.
        assertTrue(summaryText().contains("b elements: 4 of 7 57.1%"));

        select(child(child(root, 0), 0));
        assertTrue(summaryText().contains("Foo elements: 4 of 6 66.7%"));
        CoverageView view = (CoverageView) find(viewer.getSourcePanel(), CoverageView.class, null);
        assertEquals(10, view.getRowCount());
        assertEquals(2, view.getSelectedRow());
        assertEquals("        return 0;", view.getValueAt(7, 1));
        assertEquals("0", view.getValueAt(7, 0));
        assertEquals("1", view.getValueAt(4, 0));

        // line 5's conditional was never false, line 8's statement never ran
        assertTrue(marked(view, 4));
        // Starting from row 2, each "n" click moves to the next marked line, row 4 and then row 7.
        // "p" goes back to row 4.
        click(viewer.getSourcePanel(), "n");
        assertEquals(4, view.getSelectedRow());
        click(viewer.getSourcePanel(), "n");
        assertEquals(7, view.getSelectedRow());
        click(viewer.getSourcePanel(), "p");
        assertEquals(4, view.getSelectedRow());

        // without conditionals line 5 is covered: no longer marked, and no longer a stop
        click(viewer.getSourcePanel(), "conditionals");
        assertFalse(marked(view, 4));
        assertTrue(marked(view, 7));
        click(viewer.getSourcePanel(), "l");
        assertEquals(7, view.getSelectedRow());

        // the boxes hold for the next file, and its buttons are set from its first line on
        click(viewer.getSourcePanel(), "statements");
        select(child(child(root, 1), 0));
        assertTrue(marked(view, 8));
        assertFalse(marked(view, 12));
        // The "n" button is enabled for the new file straight away.
        assertTrue(find(viewer.getSourcePanel(), AbstractButton.class, "n").isEnabled());
    }

    @Test
    public void theFilterDialogAppliesResetsOrKeepsTheTotals() throws Exception {
        open();
        // 13 elements: 6 in Foo, 5 in Bar and 2 in Bar.Handler.
        assertEquals(13, rootStats().getTotalElements());

        // ignoring catch blocks drops Bar.Handler's statement
        filterDialog("catch", "Apply");
        assertEquals(12, rootStats().getTotalElements());
        // Cancel discards the ticked try box, so the total stays 12. Reset with nothing ticked
        // brings the total back to 13.
        filterDialog("try", "Cancel");
        assertEquals(12, rootStats().getTotalElements());
        filterDialog(null, "Reset");
        assertEquals(13, rootStats().getTotalElements());
    }

    @Test
    public void refreshShowsANewerRecording() throws Exception {
        SampleProject project = open();
        // Three of four methods ran: twice, run and run2, but not Bar.Handler's handle.
        assertEquals(3, rootStats().getMethodsCovered());
        // the new tree clears this selection; the old node's figures must not come back
        select(child(root(), 1));

        // The new recording must be newer than the database to count, as in SampleProject.
        Thread.sleep(20);
        CoverageRecorder recorder = CoverageDatabase2.createRecorder(project.db.getPath(), -1);
        recorder.startRun();
        // Every method is hit once, so handle now counts too.
        Arrays.fill(recorder.methodHits, 1);
        recorder.flush();
        click(viewer.getContentPane(), "refresh");

        assertEquals(4, rootStats().getMethodsCovered());
        // 4 of 4 is the project's figure. b alone has three methods, so this shows the summary no
        // longer reflects the old b node.
        assertTrue(summaryText(), summaryText().contains("methods: 4 of 4 100%"));
    }

    @Test
    public void theFragmentButtonsSplitPackageNamesIntoNodes() throws Exception {
        // Two packages share the prefix com, each with one class holding one method. There is no
        // recording, so every node reads 0%.
        File db = new File(tmp.getRoot(), "dotted.db");
        CoverageSession session = CoverageDbFactory.openSession(null, db.getPath());
        String[] names = {"com.a", "com.b"};
        for (int i = 0; i < names.length; i++) {
            int file = session.addFile(new File(tmp.getRoot(), i + ".java").getPath(), 0);
            session.addMethod(file, session.addClass(file, 0, names[i], "C" + i, 1), 1, 1);
            session.setLoc(file, 1);
        }
        session.save();
        viewer = new Viewer(CoverageDbFactory.openStore(null, db.getPath()));
        flush();
        assertEquals("[com.a 0%, com.b 0%]", children(root()));

        // After "f", com sums both packages, so it holds 2 methods, with a and b beneath it and
        // each class under its own part.
        click(viewer.getContentPane(), "f");
        DefaultMutableTreeNode com = child(root(), 0);
        assertEquals("[com 0%]", children(root()));
        assertEquals(2, ((CoverageNode) com.getUserObject()).getStats().getTotalMethods());
        assertEquals("[a 0%, b 0%]", children(com));
        assertEquals("C0 0%", child(child(com, 0), 0).toString());

        // "u" goes back to one node per package.
        click(viewer.getContentPane(), "u");
        assertEquals(2, root().getChildCount());
    }

    @Test
    public void withoutADatabaseItPrintsItsErrorAndOpensNoWindow() throws Exception {
        // Counting windows before and after shows that main opened none. Its error goes to the
        // swapped-in standard error.
        int windows = Window.getWindows().length;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(printed, true));
        try {
            Viewer.main(new String[0]);
        } finally {
            System.setErr(stderr);
        }
        assertTrue(printed.toString().contains("ERROR: Coverage database not specified."));
        assertEquals(windows, Window.getWindows().length);
    }

    private SampleProject open() throws Exception {
        SampleProject project = new SampleProject(tmp.getRoot());
        viewer = new Viewer(CoverageDbFactory.openStore(null, project.db.getPath()));
        flush();
        return project;
    }

    /** Lets the queued events run, and those they queue. */
    private static void flush() throws Exception {
        // Each invokeAndWait returns only after the events queued before it have run. Three rounds
        // also run events queued by those events, up to three links in a chain.
        for (int i = 0; i < 3; i++) {
            onEdt(new Runnable() { public void run() { } });
        }
    }

    private static void onEdt(Runnable r) throws Exception {
        // Blocks the test thread until r has run on the event thread. invokeAndWait needs a caller
        // that is not the event thread, and the test thread is not.
        SwingUtilities.invokeAndWait(r);
    }

    private DefaultMutableTreeNode root() {
        return (DefaultMutableTreeNode) viewer.getTree().getModel().getRoot();
    }

    private static DefaultMutableTreeNode child(DefaultMutableTreeNode node, int i) {
        return (DefaultMutableTreeNode) node.getChildAt(i);
    }

    private static String children(DefaultMutableTreeNode node) {
        // Each node prints as its CoverageNode label, e.g. "[a 66.7%, b 57.1%]".
        return Collections.list(node.children()).toString();
    }

    private CoverageStats rootStats() {
        return ((CoverageNode) root().getUserObject()).getStats();
    }

    private void select(final DefaultMutableTreeNode node) throws Exception {
        // Selecting the path from the root to the node fires the tree's selection listeners. flush
        // then lets their follow-up events finish.
        onEdt(new Runnable() { public void run() { viewer.getTree().setSelectionPath(new TreePath(node.getPath())); } });
        flush();
    }

    private String summaryText() {
        StringBuffer text = new StringBuffer();
        collect(viewer.getSummaryPanel(), text);
        // Label texts in component order, each followed by a space, trimmed at the end.
        return text.toString().trim();
    }

    private static void collect(Container c, StringBuffer text) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            // The JLabel test comes first because a JLabel is itself a Container and would
            // otherwise be searched instead of read.
            if (child instanceof JLabel) {
                text.append(((JLabel) child).getText()).append(' ');
            } else if (child instanceof Container) {
                collect((Container) child, text);
            }
        }
    }

    private static boolean marked(CoverageView view, int row) {
        // Runs the text column's renderer for the row and checks for pink. A selected row renders
        // lavender, so it reads as unmarked here.
        return view.prepareRenderer(view.getCellRenderer(row, 1), row, 1).getBackground()
            .equals(ColorPalette.PINK);
    }

    /** The first component of a type; for a button, with the given action command. */
    private static Component find(Container c, Class type, String command) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            // A command may only be given with a button type, since the match casts to
            // AbstractButton. Each component is checked before its children, so the first match in
            // depth-first order wins.
            if (type.isInstance(child)
                && (command == null || command.equals(((AbstractButton) child).getActionCommand()))) {
                return child;
            }
            if (child instanceof Container) {
                Component found = find((Container) child, type, command);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(Container c, String command) throws Exception {
        final AbstractButton button = (AbstractButton) find(c, AbstractButton.class, command);
        // Fails with the command's name when no button has that command.
        assertNotNull(command, button);
        onEdt(new Runnable() { public void run() { button.doClick(); } });
        flush();
    }

    /** Opens the filter dialog, ticks a context's box and closes it with a button. */
    private void filterDialog(String context, String choice) throws Exception {
        final AbstractButton filter = (AbstractButton) find(viewer.getContentPane(), AbstractButton.class, "filter");
        // invokeLater leaves the test thread free to poll for the dialog while the click is
        // handled.
        SwingUtilities.invokeLater(new Runnable() { public void run() { filter.doClick(); } });
        Window dialog = null;
        // Polls up to 100 times, 50 ms apart, for about five seconds. The last showing JDialog in
        // the window list is taken.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            Window[] windows = Window.getWindows();
            for (int w = 0; w < windows.length; w++) {
                dialog = windows[w] instanceof JDialog && windows[w].isShowing() ? windows[w] : dialog;
            }
        }
        assertNotNull(dialog);
        // A null context ticks no box, as the Reset case needs.
        if (context != null) {
            click(dialog, context);
        }
        click(dialog, choice);
    }
}
