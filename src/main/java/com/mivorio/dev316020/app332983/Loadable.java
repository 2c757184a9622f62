/*
 * Contract for something that reports whether it is ready and can then be executed.
 */
package com.mivorio.dev316020.app332983;

public interface Loadable {
    boolean isReady();

    void execute();
}
