/*
 * Declares an empty package-private final class that has no members.
 */
package com.mivorio.dev316020.app332983;

final class LiveEnumSwitchMap {}
