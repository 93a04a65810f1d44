/*
 * Holds license fields as public statics, filled once when the class loads from a resource named
 * ll.class beside this class. The resource holds five int lengths, then that many chars for each
 * field, each char XORed with a character of scrambleKey. If loading fails partway, fields decoded
 * so far keep their new values and the rest keep the defaults "-" or 0.
 */
package com.norralio.tools.clover;

import java.io.DataInputStream;

public class LicenseConfig {
    public static String ciLicensee = "-";
    public static String licensee = "-";
    public static String projectName = "-";
    public static long installTime = 0;
    public static int licenseType = 0;
    private static final char[] scrambleKey = "SCRAMBLE_KEY_PLACEHOLDER".toCharArray();
    // Reads the scrambled license fields from the ll.class resource; any failure selects license type 1.
    static {
        try {
            // getResourceAsStream returns null when the resource is absent, so the first readInt
            // throws and the catch runs.
            final DataInputStream dis = new DataInputStream(LicenseConfig.class.getResourceAsStream("ll.class"));
            // Each length counts the two-byte chars of one field, used in this order: ciLicensee,
            // installTime, licensee, licenseType, projectName.
            final int ciLen = dis.readInt();
            final int instLen = dis.readInt();
            final int ltLen = dis.readInt();
            final int ipLen = dis.readInt();
            final int projLen = dis.readInt();
            // keyIx keeps running across all five fields instead of restarting, so a field's
            // starting key position depends on the lengths before it. With a key of length n and a
            // first field of 6 chars, the second field starts at key index 6 % n.
            int keyIx = 0;
            char[] buff = new char[ciLen];
            for(int ix=0; ix<ciLen; ix++) {
                buff[ix] = (char)(dis.readChar() ^ scrambleKey[keyIx++ % scrambleKey.length]);
            }
            ciLicensee = new String(buff);
            buff = new char[instLen];
            for(int ix=0; ix<instLen; ix++) {
                buff[ix] = (char)(dis.readChar() ^ scrambleKey[keyIx++ % scrambleKey.length]);
            }
            // The decoded text must be a decimal long, or NumberFormatException sends control to
            // the catch.
            installTime = Long.parseLong(new String(buff));
            buff = new char[ltLen];
            for(int ix=0; ix<ltLen; ix++) {
                buff[ix] = (char)(dis.readChar() ^ scrambleKey[keyIx++ % scrambleKey.length]);
            }
            licensee = new String(buff);
            buff = new char[ipLen];
            for(int ix=0; ix<ipLen; ix++) {
                buff[ix] = (char)(dis.readChar() ^ scrambleKey[keyIx++ % scrambleKey.length]);
            }
            // Must decode to a decimal int; otherwise the catch replaces any value with 1.
            licenseType = Integer.parseInt(new String(buff));
            buff = new char[projLen];
            for(int ix=0; ix<projLen; ix++) {
                buff[ix] = (char)(dis.readChar() ^ scrambleKey[keyIx++ % scrambleKey.length]);
            }
            projectName = new String(buff);
        } catch(final Exception ex) {
            licenseType = 1;
        }
    }
}
