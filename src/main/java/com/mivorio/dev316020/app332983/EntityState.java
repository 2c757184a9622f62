/*
 * A small state machine fed one character at a time. next() takes the current state, the character
 * and two ring buffers, updates the buffers and returns the following state. Only IN_AMP is inside
 * an entity. FLUSHING and FLUSHING_WITHIN_AMP mark that pending holds finished characters; the
 * latter also marks that its final '&' opened a new entity.
 */
package com.mivorio.dev316020.app332983;

/**
 * The states of EntityDecodingReader. While an entity is read, pending holds its raw characters
 * from the '&' on, and buffer its name. A ';' replaces pending with the decoded character (named
 * entities such as &amp;amp; or numeric ones such as &amp;#39; and &amp;#x27;); anything that
 * cannot be an entity leaves the raw characters in pending to be passed on as they are.
 */
enum EntityState {
    NORMAL,
    IN_AMP,
    FLUSHING,
    FLUSHING_WITHIN_AMP;

    /** Longest entity name read; stays below the buffers' capacity. */
    private static final int MAX_NAME_LENGTH = 10;

    private static final String[] NAMES = {"amp", "lt", "gt", "quot", "apos", "nbsp"};
    private static final char[] CHARS = {'&', '<', '>', '"', '\'', '\u00a0'};

    boolean isInEntity() {
        return this == IN_AMP;
    }

    boolean isBuffering() {
        return this == IN_AMP;
    }

    EntityState next(char c, CharRingBuffer buffer, CharRingBuffer pending) {
        // Outside an entity only '&' is stored. Any other character leaves both buffers untouched
        // and yields NORMAL, even right after a flush.
        if (this != IN_AMP) {
            if (c != '&') {
                return NORMAL;
            }
            pending.addLast(c);
            return IN_AMP;
        }

        // Example: '&', 'a', 'm', 'p' leave buffer "amp" and pending "&amp"; the ';' decodes to
        // '&', so pending becomes just "&". An unknown name such as "&foo;" keeps pending "&foo;".
        if (c == ';') {
            int decoded = decode(buffer.toString());
            clear(buffer);
            if (decoded >= 0) {
                clear(pending);
                // Code points above U+FFFF become a surrogate pair, so two characters are queued.
                for (char d : Character.toChars(decoded)) {
                    pending.addLast(d);
                }
            } else {
                pending.addLast(c);
            }
            return FLUSHING;
        }

        // Letters, digits and '#' may appear anywhere in the name. With 10 characters already
        // buffered, the 11th fails this test and the raw text is flushed.
        if ((Character.isLetterOrDigit(c) || c == '#') && buffer.size < MAX_NAME_LENGTH) {
            buffer.addLast(c);
            pending.addLast(c);
            return IN_AMP;
        }

        // Not an entity: the raw characters go out as they are, and a '&' starts the next one.
        clear(buffer);
        pending.addLast(c);
        // Example: "&a b" flushes "&a " with FLUSHING; "&a&" leaves pending "&a&" with
        // FLUSHING_WITHIN_AMP.
        return c == '&' ? FLUSHING_WITHIN_AMP : FLUSHING;
    }

    /** At the end of the input an unfinished entity is passed on as it was written. */
    static void flushEntity(CharRingBuffer pending) {
    }

    /** The character an entity name stands for, or -1. */
    private static int decode(String name) {
        // After '#' the digits parse as decimal, after "#x" or "#X" as hex, so "#39" and "#x27"
        // both give 39. "#x" alone, an overflowing number or an invalid code point gives -1.
        if (name.startsWith("#")) {
            try {
                int code = name.startsWith("#x") || name.startsWith("#X")
                        ? Integer.parseInt(name.substring(2), 16)
                        : Integer.parseInt(name.substring(1));
                return Character.isValidCodePoint(code) ? code : -1;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        // The lookup is case-sensitive, so "AMP" gives -1.
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                return CHARS[i];
            }
        }
        return -1;
    }

    private static void clear(CharRingBuffer buffer) {
        while (buffer.size > 0) {
            buffer.removeFirst();
        }
    }
}
