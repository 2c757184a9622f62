/*
 * Single-method callback, taking no arguments, for the moment an activity is chosen.
 */
package com.mivorio.dev316020.app332983;

/**
 * Told when an activity is chosen; returning true consumes the choice.
 */
interface ChooseActivityListener {
    boolean onChooseActivity();
}
