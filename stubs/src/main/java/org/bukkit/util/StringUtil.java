// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.util;

import java.util.Collection;

public final class StringUtil {
    private StringUtil() {}

    /** Adds to collection each original that starts with token, ignoring case. */
    public static <T extends Collection<? super String>> T copyPartialMatches(String token, Iterable<String> originals, T collection) {
        for (String s : originals) if (s.regionMatches(true, 0, token, 0, token.length())) collection.add(s);
        return collection;
    }
}
