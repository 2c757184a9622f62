/*
 * Pairs a row position with the callback that will receive its icon. Position and callback are
 * assigned after construction.
 */
package com.mivorio.dev316020.app332983;

/**
 * One icon to load for one dashboard row.
 */
final class IconRequest {
    final IconLoader loader;
    int position;
    ImageViewCallback callback;

    IconRequest(IconLoader loader) {
        this.loader = loader;
    }
}
