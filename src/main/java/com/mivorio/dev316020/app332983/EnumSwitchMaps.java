/*
 * Builds int tables indexed by enum ordinal that map chosen constants to small case numbers, for
 * switch statements over PlaylistStatus, PlaybackState and RepeatMode. Each slot is filled in its
 * own try, so a NoSuchFieldError for one constant leaves that slot at 0 and the rest are still
 * filled.
 */
package com.mivorio.dev316020.app332983;

/** Ordinal lookup tables used by switch statements over enums. */
final class EnumSwitchMaps {

    /**
     * Sized by values().length, so every ordinal has a slot, and a slot that is never set reads 0.
     */
    static final int[] PLAYLIST_STATUS_CASES = new int[PlaylistStatus.values().length];
    static final int[] PLAYBACK_STATE_CASES;
    static final int[] REPEAT_MODE_CASES;

    static {
        try {
            PLAYLIST_STATUS_CASES[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYLIST_STATUS_CASES[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYLIST_STATUS_CASES[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        PLAYBACK_STATE_CASES = new int[PlaybackState.values().length];
        try {
            // For example, Preparing maps to 1 and Paused to 4, whatever their ordinals are.
            PLAYBACK_STATE_CASES[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYBACK_STATE_CASES[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYBACK_STATE_CASES[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYBACK_STATE_CASES[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        REPEAT_MODE_CASES = new int[RepeatMode.values().length];
        try {
            REPEAT_MODE_CASES[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            REPEAT_MODE_CASES[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            REPEAT_MODE_CASES[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
