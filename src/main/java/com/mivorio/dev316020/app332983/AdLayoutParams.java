/*
 * Two constants, UP and DOWN, with no other state or behaviour.
 */
package com.mivorio.dev316020.app332983;

/**
 * Stand-in for the ads (not rebuilt): the way a banner slides out.
 */
public enum AdLayoutParams {
    UP,
    DOWN
}
