/*
 * Gives access to a store's project revisions by index, either plain or filtered by a flag mask.
 * Reloading may throw IOException.
 */
package com.norralio.tools.clover;

import java.io.IOException;

public interface CoverageDatabase {
    int getRevisionCount();
    ProjectRevision getRevision(int revisionIx);
    ProjectRevision getFilteredRevision(int revisionIx, int filterFlags);
    void reload() throws IOException;
}
