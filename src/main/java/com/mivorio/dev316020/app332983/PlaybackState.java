package com.mivorio.dev316020.app332983;

/**
 * Indicates the state of the streaming music
 */
enum PlaybackState {
    /**
     * Also set once stream checks pass, before the posted preparation runs.
     */
    Stopped,
    Preparing,
    Playing,
	Paused
}
