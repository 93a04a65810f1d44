package com.norralio.tools.clover.reporters.jfc;

import java.awt.Rectangle;

/**
 * Moves a CoverageView to a line, as the navigator asks. Lines are 1-based, rows 0-based.
 */
public class CoverageController {
    private final CoverageView view;
    private final CoverageContainer container;

    public CoverageController(CoverageView view, CoverageContainer container) {
        this.view = view;
        this.container = container;
    }

    /**
     * Selects the line and scrolls it to the top of the container, or as near as the file's end
     * allows.
     */
    public void scrollToLine(int line) {
        // Selection comes first and is skipped for a line outside the file, but the scroll still
        // runs.
        selectLine(line);
        Rectangle rect = view.getCellRect(line - 1, 0, true);
        // Stretching the rect to the viewport's height makes scrolling bring its row to the top;
        // near the end the view stops at its last row.
        rect.height = container.getViewport().getExtentSize().height;
        view.scrollRectToVisible(rect);
    }

    /**
     * A line outside 1 to the row count leaves the selection as it was.
     */
    public void selectLine(int line) {
        if (line >= 1 && line <= view.getRowCount()) {
            view.setRowSelectionInterval(line - 1, line - 1);
        }
    }

    /**
     * Redraws the view after the file's browse filter changed.
     */
    public void refresh() {
        view.refreshRows();
    }
}
