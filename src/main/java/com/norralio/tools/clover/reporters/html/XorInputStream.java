/*
 * Wraps another stream and xors each byte read from it with a key that repeats from its start. One
 * position counter is shared by the single-byte read, the array read and skip. That counter keeps
 * the key byte in step with the offset in the underlying stream.
 */
package com.norralio.tools.clover.reporters.html;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream which xor's its data with a repeating
 * variable length key.
 */
public class XorInputStream extends FilterInputStream 
{
    private byte[] key;
    /**
     * Index of the next key byte to use; each advance wraps it back into the range 0 to key.length
     * - 1.
     */
    private long keyPosition = 0;
    
    public XorInputStream( InputStream in, byte[] key )
    {
        super( in );
        this.key = key;
    }

    public int read() throws IOException
    {
        int val = in.read();
        
        // End of stream (-1) is returned unchanged and uses up no key byte.
        if ( val >= 0 )
        {
            val = ((val ^ key[ (int)keyPosition ]) & 0xFF);
            keyPosition = (keyPosition + 1) % key.length;
        }
        
        return val;
    }
    
    public int read( byte[] b ) throws IOException
    {
        return read( b, 0, b.length );
    }

    public int read( byte[] b, int off, int len ) throws IOException
    {
        int numread = in.read(b, off, len);

        // Only the numread bytes actually filled from off onward are decoded; on -1 the buffer is
        // left untouched.
        if ( numread >= 0 )
        {
            for ( int i = off; i < off + numread; i++ )
            {
                b[i] = (byte)((b[i] ^ key[ (int)keyPosition ]) & 0xFF);
                keyPosition = (keyPosition + 1) % key.length;
            }
        }
        
        return numread;
    }

    public long skip( long n ) throws IOException
    {
        long s = in.skip(n);
        
        // Skipped bytes still use up key bytes, so the next read stays aligned; with a key of
        // length 4 at position 3, skipping 6 gives (3 + 6) % 4 = 1.
        keyPosition = (keyPosition + s) % key.length;
        
        return s;
    }

    public boolean markSupported()
    {
        // Mark and reset are refused, because a reset would rewind the underlying stream but not
        // keyPosition.
        return false;
    }

}
