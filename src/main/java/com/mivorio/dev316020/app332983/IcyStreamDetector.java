/*
 * Checks a connection against a list of string rules; a match on any one rule is enough. A rule
 * matches the host or the Server header ignoring case, a prefix of the full URL, or the exact path
 * with case counting.
 */
package com.mivorio.dev316020.app332983;

import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Tells whether a connection that sent no icy-metaint header belongs to a server listed as one
 * whose body holds no ICY header block either, so that searching the body is pointless.
 */
final class IcyStreamDetector {
    private IcyStreamDetector() {
    }

    /**
     * @param rules the entries of the Blocked*Registry lists: a host name, a server (agent) name,
     *              a URL prefix or a URL path
     */
    static boolean matches(URLConnection connection, List rules) {
        URL url = connection.getURL();
        String server = connection.getHeaderField("Server");
        for (Object entry : rules) {
            // Every entry must be a String; anything else throws ClassCastException.
            String rule = (String) entry;
            // When the Server header is absent, server is null and equalsIgnoreCase returns false,
            // so only the URL tests remain.
            if (rule.equalsIgnoreCase(url.getHost()) || rule.equalsIgnoreCase(server)
                    || url.toString().startsWith(rule) || rule.equals(url.getPath())) {
                return true;
            }
        }
        return false;
    }
}
