package com.mivorio.dev316020.app332983;

/**
 * Indicates the state of audio focus that our app currently has.
 */
enum AudioFocusState {
    // We don't have audio focus, and can't duck
    NoFocusNoDuck,
    // we don't have focus, but can play at a low volume ("ducking")
    NoFocusCanDuck,
    // we have full audio focus
    Focused
}
