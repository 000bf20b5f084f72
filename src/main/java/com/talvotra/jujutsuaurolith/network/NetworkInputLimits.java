/*
 * Shared caps and checks for client-sent packet data. Decoders pass a count read from the buffer
 * through requireCount before allocating, and handlers use isExactPermutation to accept a
 * reordering only if it holds exactly the stored ids. The constants are upper bounds for counts
 * and string lengths.
 */
package com.talvotra.jujutsuaurolith.network;

import java.util.HashSet;
import java.util.Set;

public final class NetworkInputLimits {
	public static final int MAX_COPY_TECHNIQUES = 128;
	public static final int MAX_BARRIER_INTERIORS = 32768;
	public static final int MAX_BARRIER_EXCEPTIONS = 256;
	public static final int MAX_BALANCE_FIELDS = 32;
	public static final int MAX_CYCLER_ACTION_LENGTH = 32;
	public static final int MAX_BARRIER_NAME_LENGTH = 128;
	public static final int MAX_BARRIER_VALUE_LENGTH = 1024;
	public static final int MAX_BLOCK_STATE_LENGTH = 1024;
	public static final int MAX_BARRIER_ID_LENGTH = 128;
	public static final int MAX_MOVE_ID_LENGTH = 256;
	public static final int MAX_BALANCE_FIELD_LENGTH = 32;
	public static final int MAX_BALANCE_VALUE_LENGTH = 1024;

	private NetworkInputLimits() {
	}

	/**
	 * Returns count unchanged when 0 <= count <= maximum and throws otherwise. With maximum 128, a
	 * count of 128 passes, while 129 or -1 throws.
	 */
	public static int requireCount(int count, int maximum, String fieldName) {
		if (count < 0 || count > maximum) {
			throw new IllegalArgumentException(fieldName + " count out of range: " + count);
		}
		return count;
	}

	/**
	 * True only when both arrays are non-null, the same length, free of duplicates and hold the
	 * same ids. For example, {3,7,9} against {9,3,7} is true, {3,7,9} against {9,9,7} fails on the
	 * duplicate, and two empty arrays are true.
	 */
	public static boolean isExactPermutation(int[] existing, int[] requested) {
		if (existing == null || requested == null || existing.length != requested.length) {
			return false;
		}
		Set<Integer> expected = new HashSet<>(existing.length);
		for (int value : existing) {
			if (!expected.add(value)) {
				return false;
			}
		}
		Set<Integer> actual = new HashSet<>(requested.length);
		for (int value : requested) {
			if (!actual.add(value)) {
				return false;
			}
		}
		return expected.equals(actual);
	}
}
