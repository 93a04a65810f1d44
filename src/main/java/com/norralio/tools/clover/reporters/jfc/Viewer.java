/*
 * Opens a coverage database named on the command line and shows it in a Swing window. The window
 * has a tree of coverage nodes on the left with a summary panel below it, and a source panel on
 * the right. TreeBuilder turns the database into tree nodes, using the fragmented flag and the
 * coverageFilter mask kept here. Each toolbar action that changes one of these, and the refresh
 * button, builds a new tree model and pushes the root's stats to the summary. Selecting a node
 * shows its stats; for a class it also opens the containing file at the class's start line.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.CoverageDatabase;
import com.norralio.tools.clover.CoverageDatabase2;
import com.norralio.tools.clover.CoverageDbFactory;
import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.LogSetup;
import com.norralio.tools.clover.Logger;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * The GUI version of the CoverageBrowser.
 */
public class Viewer extends JFrame {
    /**
     * Used only by main, for the license notice and for load errors.
     */
    private static final Logger LOG = Logger.getLogger(Viewer.class.getName());

    /**
     * Set by createSourcePanel and createSummaryPanel during construction; the selection listener
     * and the toolbar actions read them only when events fire.
     */
    private SourcePanel sourcePanel;
    private SummaryPanel summaryPanel;
    private JTree tree;
    private TreeBuilder treeBuilder;
    // every context flag set: nothing is filtered out
    private int coverageFilter = 16383;

    /**
     * The mode passed to TreeBuilder.build; only the toolbar radio buttons change it after
     * construction.
     */
    private boolean fragmented = false;

    public Viewer(CoverageDatabase db) {
        // The builder must exist before createTreePanel and createSummaryPanel below, since both
        // use it.
        treeBuilder = new TreeBuilder(db, fragmented);

        // The window icon comes from the classpath folder /jfc_res/, like the toolbar images.
        setIconImage(loadIcon("logo32px.gif", "icon").getImage());
        
        final JPanel topPanel = new JPanel();
        // Closing the window ends the whole JVM, not just this frame.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                System.exit(0);
            }
        });

        topPanel.setLayout(new BorderLayout());
        topPanel.setPreferredSize(new Dimension(1000, 700));

        // createTreePanel runs before createSummaryPanel, so summaryPanel is still null when the
        // toolbar is built; this works because the listeners read it only later, when events fire.
        final JSplitPane treeSplitP =
                new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                createTreePanel(),
                createSummaryPanel());

        final JSplitPane mainSplitP =
                new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                treeSplitP,
                createSourcePanel());

        treeSplitP.setPreferredSize(new Dimension(400, 700));
        topPanel.add(mainSplitP, BorderLayout.CENTER);

        // Adding, packing and showing the frame is queued on the event dispatch thread, since main
        // calls the constructor on its own thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setTitle(" Clover Code Coverage Viewer");
                getContentPane().add(topPanel, BorderLayout.CENTER);
                pack();
                // Centers the packed frame; for example, on a 1920 by 1080 screen a 1000 by 740
                // frame is placed at (460, 170).
                Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
                setLocation(d.width / 2 - getSize().width / 2,
                        d.height / 2 - getSize().height / 2);
                show();

                // Proportional divider positions only work once the split panes have a size, so
                // they are set after pack and show: 40% of the width goes to the left side and 60%
                // of its height to the tree.
                mainSplitP.setDividerLocation(0.4);
                treeSplitP.setDividerLocation(0.6);

                // Selecting the first row fires the selection listener, which fills the summary
                // panel with that node's stats.
                getTree().setSelectionRow(0);
            }
        });
    }

    private SummaryPanel createSummaryPanel() {
        summaryPanel = new SummaryPanel(treeBuilder);
        summaryPanel.setPreferredSize(new Dimension(400, 280));
        return summaryPanel;
    }

    private JPanel createToolbar() {
        // Action commands let the shared listener tell the two radio buttons apart.
        final String FRAGMENTED = "f";
        final String UNFRAGMENTED = "u";

        final JPanel toolbar = new JPanel();
        toolbar.setLayout(new BorderLayout());
        final Container toolbarLeft = new JPanel();
        toolbarLeft.setLayout(new FlowLayout(FlowLayout.LEFT));


        ActionListener fragmentActionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Starts from the current mode, so an unknown command changes nothing.
                boolean newFragmentFlag = isFragmented();
                if (e.getActionCommand().equals(FRAGMENTED))
                {
                    newFragmentFlag = true;
                }
                else if (e.getActionCommand().equals(UNFRAGMENTED))
                {
                    newFragmentFlag = false;
                }

                // The tree is rebuilt only when the mode really changes, so clicking the button
                // that is already selected does nothing.
                if (newFragmentFlag != isFragmented())
                {
                    setFragmented(newFragmentFlag);

                    getTree().setModel( new DefaultTreeModel(
                        getTreeBuilder().build(isFragmented())));
                }
            }
        };

        // The group makes selecting one mode button deselect the other.
        ButtonGroup radioGroup = new ButtonGroup();

        final JRadioButton fragmentB = new JRadioButton(loadIcon("fragment.gif", "fragged"));

        fragmentB.setFocusPainted(false);
        fragmentB.setBorderPainted(true);
        fragmentB.setContentAreaFilled(false);
        fragmentB.setActionCommand(FRAGMENTED);
        fragmentB.setSelected(fragmented);
        fragmentB.setHorizontalAlignment(SwingConstants.CENTER);
        fragmentB.addActionListener(fragmentActionListener);
        radioGroup.add(fragmentB);

        final JRadioButton unfragmentB = new JRadioButton(loadIcon("unfragment.gif", "unfragged"));

        unfragmentB.setFocusPainted(false);
        unfragmentB.setBorderPainted(true);
        unfragmentB.setContentAreaFilled(false);
        unfragmentB.setActionCommand(UNFRAGMENTED);
        unfragmentB.setSelected(!fragmented);
        unfragmentB.setHorizontalAlignment(SwingConstants.CENTER);
        unfragmentB.addActionListener(fragmentActionListener);
        radioGroup.add(unfragmentB);

        final String FILTER = "filter";
        final JButton filterB = new JButton("filter...");
        filterB.setActionCommand(FILTER);
        // One FilterPanel is made here and reused by every dialog; it starts from the current
        // filter mask.
        final FilterPanel filterPanel = new FilterPanel(coverageFilter);

        filterB.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                if (evt.getActionCommand().equals(FILTER))
                {
                    // Indices of the option labels below; showOptionDialog returns the index of
                    // the pressed option, or -1 if the dialog is closed.
                    final int BUTTON_APPLY = 0;
                    final int BUTTON_RESET = 1;

                    int choice = JOptionPane.showOptionDialog(
                        getContentPane(),
                        new Object[] {filterPanel},
                        "Change the coverage context filter",
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.PLAIN_MESSAGE,
                        null,
                        new String[] {"Apply", "Reset", "Cancel"},
                        "Apply");

                    // Cancel (2) and closing the dialog (-1) skip this block; Reset uses the
                    // all-flags mask instead of the checkbox values.
                    if (choice == BUTTON_APPLY || choice == BUTTON_RESET)
                    {
                        int newCoverageFilter = 16383;

                        if (choice == BUTTON_APPLY) {
                            newCoverageFilter = filterPanel.getMask();
                        }

                        // An unchanged mask skips the rebuild entirely.
                        if (newCoverageFilter != getCoverageFilter()) {
                            setCoverageFilter(newCoverageFilter);

                            //conditionally set the new filter and re-build
                            //the coverage tree
                            TreeBuilder tb = getTreeBuilder();
                            // The filter goes to the builder before build, so the new tree uses
                            // it.
                            tb.setFilter(getCoverageFilter());

                            TreeModel model = new DefaultTreeModel(
                                tb.build(isFragmented()));
                            getTree().setModel(model);

                            DefaultMutableTreeNode rootNode =
                                (DefaultMutableTreeNode) model.getRoot();
                            // The summary is refreshed by hand from the root's stats, because the
                            // listener ignores the removed-path event that the model swap causes.
                            CoverageNode userObject = (CoverageNode)
                                    rootNode.getUserObject();
                            getSummaryPanel().update(userObject.getStats());
                        }
                    }

                    // The checkboxes are always reset to the stored mask, so ticks that were not
                    // applied are dropped on Cancel or close.
                    filterPanel.setMask(getCoverageFilter());
                }
            }
        });

        final String REFRESH = "refresh";
        final JButton refreshB = new JButton("refresh");

        refreshB.setActionCommand(REFRESH);
        refreshB.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                if (evt.getActionCommand().equals(REFRESH))
                {
                    //get an updated version of the coverage db, and rebuild the tree.
                    TreeBuilder tb = getTreeBuilder();
                    tb.reload();

                    // Refresh keeps the current mode and filter; only the builder's data is
                    // reloaded before the rebuild.
                    TreeModel model = new DefaultTreeModel(
                                tb.build(isFragmented()));
                    getTree().setModel(model);

                    DefaultMutableTreeNode rootNode =
                                (DefaultMutableTreeNode) model.getRoot();
                    CoverageNode userObject = (CoverageNode)
                                    rootNode.getUserObject();
                    getSummaryPanel().update(userObject.getStats());
                }
            }
        });

        toolbarLeft.add(fragmentB);
        toolbarLeft.add(unfragmentB);
        toolbarLeft.add(refreshB);
        toolbarLeft.add(filterB);
        toolbar.add(toolbarLeft, BorderLayout.WEST);

        // The title image sits at the right end of the toolbar, and the buttons sit at the left.
        toolbar.add(new JLabel(loadIcon("title.gif", "title")), BorderLayout.EAST);
        toolbar.setPreferredSize(new Dimension(400, 40));
        return toolbar;
    }

    private ImageIcon loadIcon(String name, String desc) {
        // The leading slash makes getResource look from the classpath root instead of this class's
        // package.
        String resourcePath = "/jfc_res/" + name;
        return new ImageIcon(getClass().getResource(resourcePath), desc);
    }

    private JPanel createTreePanel() {
        final JPanel treePanel = new JPanel();
        treePanel.setLayout(new BorderLayout());

        // The first tree uses the initial mode; later models come from the toolbar actions.
        tree = new JTree(treeBuilder.build(fragmented));
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // A new model clears the selection, naming the old node: its stats would
                // overwrite the new root's summary.
                if (!e.isAddedPath()) {
                    return;
                }
                try {
                    // Casts fail for nodes that do not hold a CoverageNode; the ClassCastException
                    // is caught below and that selection is ignored.
                    final DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
                    final CoverageStats stats = ((CoverageNode) node.getUserObject()).getStats();
                    // Only class nodes open source; any other node only updates the summary.
                    if (stats.isClass()) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // The file is fetched through treeBuilder by its containing-file
                                // path; the shown name joins package and class, so package a.b and
                                // class C give a.b.C, and the view starts at the class's start
                                // line.
                                sourcePanel.showFile(
                                        treeBuilder.getFile(stats.getContainingFile()),
                                        stats.getPackage() + "." + stats.getName(),
                                        stats.getStartLine());
                                summaryPanel.update(stats);
                            }
                        });
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                summaryPanel.update(stats);
                            }
                        });
                    }
                } catch (ClassCastException cce) {
                    //pass
                }
            }
        });


        treePanel.add(new JScrollPane(tree), BorderLayout.CENTER);
        treePanel.add(createToolbar(), BorderLayout.SOUTH);
        treePanel.setPreferredSize(new Dimension(400, 420));

        return treePanel;
    }

    private SourcePanel createSourcePanel() {
        sourcePanel = new SourcePanel();
        sourcePanel.setPreferredSize(new Dimension(600, 700));
        return sourcePanel;
    }

    public static void main(String[] args) {
        LogSetup.printLicense(LOG);

        // The database location must be the first argument; without it only an error is logged and
        // no window opens.
        if (args.length < 1) {
            LOG.error("Coverage database not specified.");
            return;
        }

        CoverageDatabase db;
        try {
            String coverageClassName = CoverageDatabase2.class.getName();

            // The store is opened by class name, here always CoverageDatabase2.
            db = CoverageDbFactory.openStore(
                coverageClassName,
                args[0]);
            // The constructor shows the window itself; main then returns, and the Swing event
            // thread keeps the program running until the window is closed.
            new Viewer(db);
        } catch (IOException exc) {
            // Full cause detail goes to debug output; the user sees only the path that failed.
            LOG.debugCause("failed to create a CoverageBrowser.", exc);
            LOG.error("Unable to load the coverage database at '"+args[0]+"'");
        }
    }

    JTree getTree() {
        return tree;
    }

    boolean isFragmented() {
        return fragmented;
    }

    /**
     * Returns the stored value, though its only caller ignores it.
     */
    private boolean setFragmented( boolean newFragmentedValue )
    {
        fragmented = newFragmentedValue;
        return fragmented;
    }

    /**
     * @return the treeBuilder
     */
    public TreeBuilder getTreeBuilder() {
        return treeBuilder;
    }

    /**
     * @return the coverageFilter
     */
    public int getCoverageFilter()
    {
        return coverageFilter;
    }

    /**
     * @param newCoverageFilter the coverageFilter to set
     */
    public int setCoverageFilter(int newCoverageFilter)
    {
        // Only stores the mask; the filter action rebuilds the tree, not this setter.
        coverageFilter = newCoverageFilter;
        return coverageFilter;
    }

    SummaryPanel getSummaryPanel() {
        return summaryPanel;
    }

    SourcePanel getSourcePanel() {
        return sourcePanel;
    }
}
