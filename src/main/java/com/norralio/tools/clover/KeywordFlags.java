/*
 * Maps keyword names to distinct single-bit int flags, the powers of two from 1 to 8192, so
 * several can be combined with | into one mask. The table is filled once in the static initializer
 * and only read afterwards.
 */
package com.norralio.tools.clover;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class KeywordFlags {
    private static final HashMap keywordFlags = new HashMap();
    private static final List keywordNames;
    static {
        keywordFlags.put("static",new Integer(1));
        keywordFlags.put("instance",new Integer(2));
        keywordFlags.put("constructor",new Integer(4));
        keywordFlags.put("method",new Integer(8));
        keywordFlags.put("switch",new Integer(16));
        keywordFlags.put("while",new Integer(32));
        keywordFlags.put("do",new Integer(64));
        keywordFlags.put("for",new Integer(128));
        keywordFlags.put("if",new Integer(256));
        keywordFlags.put("else",new Integer(512));
        keywordFlags.put("try",new Integer(1024));
        keywordFlags.put("catch",new Integer(2048));
        keywordFlags.put("finally",new Integer(4096));
        keywordFlags.put("sync",new Integer(8192));
        // The names list is an unmodifiable copy of the key set, in HashMap iteration order rather
        // than the insertion order above.
        keywordNames = Collections.unmodifiableList(new LinkedList(keywordFlags.keySet()));
    }
    public static List getKeywordNames() {
        return keywordNames;
    }
    public static int getFlag(final String keyword) {
        final Object flag = keywordFlags.get(keyword);
        // An unknown or null keyword gives 0, which adds no bit when or-ed into a mask.
        return flag != null ? ((Integer)flag).intValue() : 0;
    }
}
