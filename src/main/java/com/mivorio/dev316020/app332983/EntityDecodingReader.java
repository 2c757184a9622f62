/*
 * Filtering reader that passes characters through an EntityState machine. Characters are held back
 * while state.next reports buffering, and handed out from the pending buffer while in a flushing
 * state. Each read() call pulls underlying characters one at a time until it can return either a
 * pass-through character or one from pending. read(char[], int, int) just repeats read().
 */
package com.mivorio.dev316020.app332983;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

public final class EntityDecodingReader extends FilterReader {
    private EntityState state = EntityState.NORMAL;
    private CharRingBuffer buffer = new CharRingBuffer(32);
    private CharRingBuffer pending = new CharRingBuffer(32);

    public EntityDecodingReader(Reader in) {
        super(in);
    }

    @Override
    public final int read() throws IOException {
        while (true) {
            if (state == EntityState.FLUSHING_WITHIN_AMP) {
                // When the last pending character is '&', it is left in pending and the state
                // becomes IN_AMP, so it starts the next entity instead of being emitted.
                if (pending.size == 1) {
                    char c = pending.peekFirst();
                    if (c != '&') {
                        return pending.removeFirst();
                    }

                    // A remaining '&' starts the next entity
                    state = EntityState.IN_AMP;
                } else if (pending.size > 0) {
                    return pending.removeFirst();
                } else {
                    state = EntityState.NORMAL;
                }
            } else if (state == EntityState.FLUSHING) {
                if  (pending.size > 0) {
                    return pending.removeFirst();
                }

                state = EntityState.NORMAL;
            }

            int read = in.read();

            EntityState newState;
            if (read == -1) {
                // At end of input an unfinished entity goes to flushEntity with pending, and
                // whatever lands there is drained through FLUSHING before -1 is returned.
                if (state.isInEntity()) {
                    EntityState.flushEntity(pending);
                }

                newState = pending.size > 0 ? EntityState.FLUSHING : EntityState.NORMAL;
            } else {
                newState = state.next((char) read, buffer, pending);
            }

            state = newState;

            // Keep reading while characters are held back or still being flushed
            if (state != EntityState.FLUSHING && state != EntityState.FLUSHING_WITHIN_AMP && !state.isBuffering()) {
                return read;
            }
        }
    }

    @Override
    public final int read(char[] buffer, int offset, int count) throws IOException {
        int i;

        for (i = offset; i < offset + count; ++i) {
            int ch = read();
            if (ch == -1) {
                break;
            }

            buffer[i] = (char) ch;
        }

        // Returns -1 when no character was stored, which also happens for a count of 0.
        return i - offset > 0 ? i - offset : -1;
    }
}
