package com.norralio.tools.clover;

import java.io.IOException;

/**
 * Read side of a coverage store, as returned by CoverageStoreFactory.openStore.
 */
public interface CoverageDatabase {
    int getPackageCount();
    ProjectRevision getPackage(int revisionIx);
    ProjectRevision getFilteredPackage(int revisionIx, int filterFlags);
    void save() throws IOException;
}
