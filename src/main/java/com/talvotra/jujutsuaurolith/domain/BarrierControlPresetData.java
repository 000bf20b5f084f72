/*
 * Groups one barrier configuration under an id and name: shape and size, floor level, hardness
 * split, offsets, passthrough and exception rules, and the interior blocks as
 * BarrierInteriorBlockData entries.
 */
package com.talvotra.jujutsuaurolith.domain;

import java.util.List;

public record BarrierControlPresetData(
        String id,
        String name,
        boolean shellOnly,
        boolean curtain,
        double diameter,
        double heightScale,
        int floorLevel,
        double hardnessTotal,
        double hardnessInsideShare,
        int offsetX,
        int offsetY,
        int offsetZ,
        boolean defaultPassthrough,
        boolean exceptionBlacklist,
        List<String> exceptionEntries,
        List<BarrierInteriorBlockData> interiorBlocks
) {
}
