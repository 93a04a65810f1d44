/*
 * Static entry points that open a coverage session or a coverage store for a file path. Each one
 * hands the path to a fresh CoverageStoreFactory, which builds a CoverageDatabase2.
 */
package com.norralio.tools.clover;

import java.io.IOException;

public class CoverageDbFactory {
    private static final Logger log = Logger.getLogger(CoverageDbFactory.class.getName());
    /**
     * factoryClass is ignored, and every call gets a new CoverageStoreFactory.
     */
    private static CoverageStoreFactory createFactory(final String factoryClass) {
        return new CoverageStoreFactory();
    }
    /**
     * An IOException from opening the file passes straight through to the caller.
     */
    public static CoverageSession openSession(final String factoryClass, final String file) throws IOException {
        return createFactory(factoryClass).openSession(file);
    }
    public static CoverageDatabase openStore(final String factoryClass, final String file) throws IOException {
        return createFactory(factoryClass).openStore(file);
    }
}
