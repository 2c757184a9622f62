/*
 * Single-constant enum, so switches over it have only AUTOMATIC to handle.
 */
package com.mivorio.dev316020.app332983;

/** When a playlist's expandable entries are expanded; the builders always ask for AUTOMATIC. */
enum ExpandMode {
    AUTOMATIC
}
