package com.mivorio.dev316020.app332983;

/** Ordinal lookup tables used by switch statements over enums. */
final class EnumSwitchMaps {

    /**
     * Each table maps an enum ordinal to a case number starting at 1. Slots left at 0 match no
     * case.
     */
    static final int[] $SwitchMap$com$mivorio$dev316020$app332983$PlaylistStatus = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$mivorio$dev316020$app332983$PlaybackState;
    static final int[] $SwitchMap$com$mivorio$dev316020$app332983$RepeatMode;

    static {
        // Each store is guarded on its own, so a constant missing from the runtime enum skips only
        // its entry and the rest are still filled.
        try {
            $SwitchMap$com$mivorio$dev316020$app332983$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$mivorio$dev316020$app332983$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$mivorio$dev316020$app332983$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // Sized from values(), so every ordinal has a slot. For example, an enum with four
        // constants gives a length-4 array.
        $SwitchMap$com$mivorio$dev316020$app332983$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$mivorio$dev316020$app332983$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$mivorio$dev316020$app332983$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$mivorio$dev316020$app332983$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$mivorio$dev316020$app332983$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$mivorio$dev316020$app332983$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$mivorio$dev316020$app332983$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$mivorio$dev316020$app332983$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$mivorio$dev316020$app332983$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
