/*
 * A fixed, empty list of server host names; Collections.emptyList() is immutable, so entries can
 * only be added in this declaration.
 */
package com.mivorio.dev316020.app332983;

import java.util.Collections;
import java.util.List;

/**
 * The host names of servers whose streams carry no ICY metadata to search for (see IcyStreamDetector).
 * None is known.
 */
final class BlockedHostRegistry {
    static final List<String> entries = Collections.emptyList();

    private BlockedHostRegistry() {
    }
}
