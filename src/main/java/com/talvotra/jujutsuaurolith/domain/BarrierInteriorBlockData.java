/*
 * Immutable record pairing an integer x, y, z offset with a block state string.
 */
package com.talvotra.jujutsuaurolith.domain;

public record BarrierInteriorBlockData(int offsetX, int offsetY, int offsetZ, String blockState) {
}
