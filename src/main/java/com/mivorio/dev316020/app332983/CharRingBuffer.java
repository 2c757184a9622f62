package com.mivorio.dev316020.app332983;

import java.util.NoSuchElementException;

/**
 * A simple fixed-capacity ring buffer of chars backed by an array.
 * When full, adding at the end overwrites the oldest element.
 */
public final class CharRingBuffer {
	/**
	 * Capacity is always a power of two, so indices wrap with & mask instead of %.
	 */
	final char[] buffer;
    /** Index of the first element */
    int head;
    /** Index mask; always {@code buffer.length - 1} */
    int mask;
    /** The number of elements stored. */
    int size = 0;

	/**
	 * Examples: 3 gives 4, 5 gives 8, 8 gives 8. Sizes above 1073741824 round to a negative
	 * capacity and the allocation throws.
	 */
	public CharRingBuffer(int size)  {
		// Capacity is at least 4 and rounded up to a power of two
		int min;
		if (size < 4) {
			min = 4;
		} else {
			int mod = size - 1;
			mod |= mod >>> 1;
			mod |= mod >>> 2;
			mod |= mod >>> 4;
			mod |= mod >>> 8;
			mod |= mod >>> 16;
			min = mod + 1;
		}
		this.buffer = new char[min];
		this.mask = this.buffer.length - 1;
	}

    /**
     * Returns the number of free slots in the buffer.
     *
     * @return capacity minus the number of stored elements.
     */
    public final int remaining() {
        return buffer.length - size;
    }

    /**
     * Inserts the specified element at the front of this buffer.
     *
     * @param e the element to add
     */
    public final void addFirst(char e) {
        // Wraps below zero. For capacity 8: (0 - 1) & 7 = 7.
        head = (head - 1) & mask;
        buffer[head] = e;
        // When full, the new front overwrites the slot of the last element, which is dropped.
        if (size != buffer.length) {
            size++;
        }
    }

    /**
     * Tests whether the contents of this buffer end with the given sequence.
     *
     * @param c the sequence to compare with the last elements of this buffer
     * @return <code>true</code> if the last elements of this buffer equal the
     *          argument; <code>false</code> otherwise.
     */
	public final boolean endsWith(CharSequence c) {
		boolean endsWith;
		if (size < c.length()) {
			endsWith = false;
		} else {
			endsWith = true;
			int len = c.length();
			// i may pass the array end; & mask wraps it. Capacity 8, head 6, size 5, length 2: i =
			// 9, so slots 1 and 2 are read. An empty c gives true.
			int i = head + (size - c.length());

			for (int j = 0; j < len; j++) {
				if (buffer[(i + j) & mask] != c.charAt(j)) {
					endsWith = false;
					break;
				}
			}
		}
		return endsWith;
	}

    /**
     * Tests whether the contents of this buffer end with the given characters.
     *
     * @param c the characters to compare with the last elements of this buffer
     * @return <code>true</code> if the last elements of this buffer equal the
     *          argument; <code>false</code> otherwise.
     */
	public final boolean endsWith(char[] c) {
		boolean endsWith;
		if (size < c.length) {
			endsWith = false;
		} else {
			endsWith = true;
			int len = c.length;
			int i = head + (size - c.length);

			for (int j = 0; j < len; j++) {
				if (buffer[(i + j) & mask] != c[j]) {
					endsWith = false;
					break;
				}
			}
		}
		return endsWith;
	}

    /**
     * Retrieves and removes the first element of this buffer.
     *
     * @return the first element of this buffer
     * @throws NoSuchElementException if this buffer is empty
     */
    public final char removeFirst() {
        if (size == 0) {
            throw new NoSuchElementException();
        }
        final char result = buffer[head];
        head = (head + 1) & mask;
        size--;
        return (result);
    }

    /**
     * Inserts the specified element at the end of this buffer, overwriting
     * the first element if the buffer is full.
     *
     * @param e the element to add
     * @return the value true
     */
    public final boolean addLast(char e) {
        // When full, head + size wraps to head itself, so the oldest element is overwritten and
        // head advances.
        final int newTail = (head + size) & mask;
        buffer[newTail] = e;
        if (size == buffer.length) {
            head = (head + 1) & mask;
        } else {
            size++;
        }
        return true;
    }

    /**
     * Retrieves, but does not remove, the first element of this buffer,
     * or returns {@code '\0'} if this buffer is empty.
     *
     * @return the first element of this buffer, or {@code '\0'} if it is empty
     */
    public final char peekFirst() {
		final char pFirst;
		if (size == 0) {
			// '\0' can also be stored, so use size to tell an empty buffer apart.
			pFirst = 0;
		} else {
			pFirst = buffer[head];
		}
        return pFirst;
    }

    /**
     * Retrieves, but does not remove, the last element of this buffer,
     * or returns {@code '\0'} if this buffer is empty.
     *
     * @return the last element of this buffer, or {@code '\0'} if it is empty
     */
    public final char peekLast() {
        final char pLast;
        if (size == 0) {
            pLast = 0;
        } else {
            pLast = buffer[(head + size - 1) & mask];
        }
        return pLast;
    }

	/**
	 * Returns the stored characters, first to last, as a string.
	 *
	 * @return the contents of this buffer
	 */
	@Override
    public final String toString() {
		final char[] ret = new char[size];
		
		if (size > 0) {
			// t is the slot after the last element. When full, it equals head.
			final int t = (head + size) & mask;
			
			// If we can read all the data without wrapping just copy it directly
			if (head < t) {
				System.arraycopy(buffer, 
					 head, 
					 ret, 
					 0, 
					 size);
			} else if (head == 0) {
				System.arraycopy(buffer, 
					 0, 
					 ret, 
					 0, 
					 size);
			} else if (head >= t) {
				// Copy from head to the end of the array
				int cnt = buffer.length - head;
					 
				System.arraycopy(buffer, 
					 head, 
					 ret, 
					 0, 
					 cnt);
					 
				// Then the wrapped part from the start of the array
				System.arraycopy(buffer, 
					 0, 
					 ret, 
					 cnt, 
					 t);
			}
		} // otherwise the array gets returned blank
		
		// An empty buffer yields an empty string.
		return new String(ret);
	}
}
