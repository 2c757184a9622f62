package com.mivorio.dev316020.app332983;

/**
 * The states of EntityDecodingReader. While an entity is read its raw characters, from the '&'
 * on, are held back in pending and its name is collected in buffer; a complete entity is replaced
 * by the character it names, anything else is handed out as it came.
 */
enum EntityState {
    NORMAL, IN_AMP, IN_NAME, FLUSHING, FLUSHING_WITHIN_AMP;

    /** Longest entity name read, well below the buffers' capacity of 32. */
    private static final int MAX_NAME = 10;

    boolean isInEntity() {
        return this == IN_AMP || this == IN_NAME;
    }

    boolean isBuffering() {
        return isInEntity();
    }

    EntityState next(char c, CharRingBuffer buffer, CharRingBuffer pending) {
        if (!isInEntity()) {
            if (c != '&') {
                return NORMAL;
            }
            clear(buffer);
            pending.addLast(c);
            return IN_AMP;
        }
        if (c == ';' && this == IN_NAME) {
            int decoded = decode(buffer.toString());
            if (decoded >= 0) {
                clear(pending);
                for (char d : Character.toChars(decoded)) {
                    pending.addLast(d);
                }
            } else {
                pending.addLast(c);
            }
            return FLUSHING;
        }
        pending.addLast(c);
        if (c == '&') {
            // The held-back text is handed out and this '&' opens the next entity.
            clear(buffer);
            return FLUSHING_WITHIN_AMP;
        }
        if ((Character.isLetterOrDigit(c) || c == '#') && buffer.size < MAX_NAME) {
            buffer.addLast(c);
            return IN_NAME;
        }
        return FLUSHING;
    }

    /** At the end of the input an unfinished entity stays as it was written, e.g. "&amp". */
    static void flushEntity(CharRingBuffer pending) {
        // pending already holds the raw characters; the reader hands them out.
    }

    private static void clear(CharRingBuffer chars) {
        while (chars.size > 0) {
            chars.removeFirst();
        }
    }

    /** The code point an entity name stands for, or -1. */
    private static int decode(String name) {
        if (name.startsWith("#")) {
            boolean hex = name.startsWith("#x") || name.startsWith("#X");
            try {
                int code = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
                return Character.isValidCodePoint(code) ? code : -1;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        switch (name) {
            case "amp": return '&';
            case "lt": return '<';
            case "gt": return '>';
            case "quot": return '"';
            case "apos": return '\'';
            case "nbsp": return '\u00a0';
            default: return -1;
        }
    }
}
