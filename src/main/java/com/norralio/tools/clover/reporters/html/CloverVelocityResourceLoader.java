/*
 * Loads Velocity templates from the classpath, then wraps each one in an XorInputStream keyed with
 * xorKey. The caller reads the stored bytes xored with that repeating key.
 */
package com.norralio.tools.clover.reporters.html;

import java.io.InputStream;

import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class CloverVelocityResourceLoader extends ClasspathResourceLoader {

    public static final byte[] xorKey = "sdf;ghserptghxdf;gjklhsdf;gkjhxl;kjnsb09y450yrf/bmgnx;gf0e568t;'fdkbncv,mbn;5e6oghx/dflbn".getBytes();
    
    public InputStream getResourceStream (String name) throws ResourceNotFoundException
    {
        InputStream in = super.getResourceStream(name);

        // Each call makes a new wrapper, so the key position starts again at zero for every
        // template.
        return new XorInputStream(in, xorKey);
    }
}
