/*
 * Used as copy, assign one field, then build. For example, starting from null, setting url and
 * calling build gives a PlayItem whose search and lookup keys are both "".
 */
package com.mivorio.dev316020.app332983;

/**
 * Copies a PlayItem (or starts empty from null) so that one of its fields can be changed.
 */
final class PlayItemBuilder {
    String url;
    String searchKey;
    String lookupKey;

    PlayItemBuilder(PlayItem source) {
        url = source == null ? "" : source.getUrl();
        searchKey = source == null ? "" : source.getSearchKey();
        lookupKey = source == null ? "" : source.getLookupKey();
    }

    PlayItem build() {
        return new PlayItem(url, searchKey, lookupKey);
    }
}
