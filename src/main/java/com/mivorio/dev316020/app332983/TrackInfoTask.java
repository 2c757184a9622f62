package com.mivorio.dev316020.app332983;

/**
 * A running track-info lookup, as the screens keep it to cancel it.
 */
interface TrackInfoTask extends Cancellable {
}
