// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.advancements;

/** The criteria of one advancement a player has completed. */
public class AdvancementProgress {
    private final java.util.Set<String> criteria = new java.util.LinkedHashSet<>();
    private final java.util.Set<String> completed = new java.util.LinkedHashSet<>();
    public AdvancementProgress() {}
    public void m_8198_(java.util.Set<String> a0) { criteria.addAll(a0); }
    public boolean m_8193_() { return !completed.isEmpty() && completed.containsAll(criteria); }
    public boolean m_8196_(String a0) { completed.add(a0); criteria.add(a0); return true; }
    public boolean m_8209_(String a0) { return completed.remove(a0); }
    /** getRemainingCriteria: an advancement made without data (no criteria known yet) asks for one, "requirement". */
    public Iterable<String> m_8219_() {
        if (criteria.isEmpty()) return java.util.List.of("requirement");
        java.util.List<String> out = new java.util.ArrayList<>(criteria); out.removeAll(completed); return out;
    }
    public Iterable<String> m_8220_() { return new java.util.ArrayList<>(completed); }
}
