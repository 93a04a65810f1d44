package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.SourceFile;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The selected class's source file with the count of each line, under a navigator over its
 * uncovered lines.
 */
public class SourcePanel extends JPanel {
    /**
     * Built in this order because each needs the ones before it.
     */
    private final CoverageView view = new CoverageView();
    private final CoverageContainer container = new CoverageContainer(view);
    private final CoverageController controller = new CoverageController(view, container);
    private final CoverageNavigatorPanel navigator = new CoverageNavigatorPanel(controller, container);

    public SourcePanel() {
        navigator.setView(view);
        setLayout(new BorderLayout());
        add(navigator, BorderLayout.NORTH);
        add(container, BorderLayout.CENTER);
    }

    /**
     * Shows a file at a line, e.g. a class's first line.
     */
    public void showFile(SourceFile file, String className, int line) {
        // The rows must exist before the navigator and the scroll look at them.
        view.setFile(file);
        navigator.showFile(file, className, line);
        controller.scrollToLine(line);
    }
}
