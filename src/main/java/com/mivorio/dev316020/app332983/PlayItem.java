/*
 * A plain value with three final strings and their getters. Nothing is validated, so a field is
 * null only when the constructor received null. A PlayItemBuilder started from null fills each
 * field with "".
 */
package com.mivorio.dev316020.app332983;

/**
 * What AudioService knows about the stream it plays: the URL its title lookups read, the current
 * song title they found (the search key), and the key of a further lookup. Immutable; changed
 * through PlayItemBuilder.
 */
final class PlayItem {
    private final String url;
    private final String searchKey;
    private final String lookupKey;

    PlayItem(String url, String searchKey, String lookupKey) {
        this.url = url;
        this.searchKey = searchKey;
        this.lookupKey = lookupKey;
    }

    String getUrl() {
        return url;
    }

    /** The current song title, "" while none is known. */
    String getSearchKey() {
        return searchKey;
    }

    /** The URL a status lookup reads when the stream's own one found no title. */
    String getLookupKey() {
        return lookupKey;
    }
}
