/*
 * Builds a CoverageDatabase2 over a file. openSession passes an extra true argument to the
 * constructor, while openStore uses the one-argument constructor.
 */
package com.norralio.tools.clover;

import java.io.IOException;

public class CoverageStoreFactory {
    public CoverageSession openSession(final String file) throws IOException {
        return new CoverageDatabase2(file, true);
    }

    public CoverageDatabase openStore(final String file) throws IOException {
        return new CoverageDatabase2(file);
    }
}
