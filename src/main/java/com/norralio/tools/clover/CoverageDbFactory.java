package com.norralio.tools.clover;

import java.io.IOException;

public class CoverageDbFactory {
    private static final Logger log = Logger.getLogger(CoverageDbFactory.class.getName());
    /**
     * dbVersion is ignored, and every call gets a new CoverageStoreFactory.
     */
    private static CoverageStoreFactory createFactory(final String dbVersion) {
        return new CoverageStoreFactory();
    }
    public static CoverageSession openSession(final String dbVersion, final String file) throws IOException {
        return createFactory(dbVersion).openSession(file);
    }
    public static CoverageDatabase openStore(final String dbVersion, final String file) throws IOException {
        return createFactory(dbVersion).openStore(file);
    }
}
