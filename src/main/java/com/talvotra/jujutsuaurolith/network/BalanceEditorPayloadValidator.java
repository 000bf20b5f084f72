/*
 * Checks a balance editor payload and classifies it by its "action" field. No action means UPDATE,
 * "refresh" means REFRESH, "delete" means DELETE, and any other value is rejected. Updates and
 * deletes must name exactly one kind of target. A move-id target has all ids at 0. A runtime
 * target has runtimeSkillId above 0 with technique and select at 0. A native target has technique
 * 1–99 and select 0–99. Every rejection is an IllegalArgumentException carrying a message, which
 * the caller shows to the player.
 */
package com.talvotra.jujutsuaurolith.network;

import java.util.Map;
import java.util.Set;

public final class BalanceEditorPayloadValidator {

    private static final int MIN_TECHNIQUE_ID = 1;
    private static final int MAX_TECHNIQUE_ID = 99;
    private static final int MIN_SELECT = 0;
    private static final int MAX_SELECT = 99;
    private static final Set<String> REFRESH_FIELDS = Set.of("action");
    private static final Set<String> DELETE_FIELDS = Set.of("action", "runtimeSkillId", "moveId");

    private BalanceEditorPayloadValidator() {
    }

    public static Result validate(int techniqueId, int select, Map<String, String> fields) {
        if (fields == null) {
            throw new IllegalArgumentException("Balance editor fields are missing");
        }

        String action = fields.get("action");
        if (action == null) {
            int runtimeSkillId = parseRuntimeSkillId(fields);
            validateTarget(techniqueId, select, runtimeSkillId, hasMoveId(fields));
            // Counts the identifier keys present. Example: {"runtimeSkillId":"5"} has size 1 and
            // metadata 1, so the update is rejected as empty.
            int identifierMetadata = (fields.containsKey("runtimeSkillId") ? 1 : 0) + (hasMoveId(fields) ? 1 : 0);
            if (fields.size() == identifierMetadata) {
                throw new IllegalArgumentException("Balance update has no editable fields");
            }
            return new Result(Action.UPDATE, runtimeSkillId);
        }

        if ("refresh".equals(action)) {
            // A refresh must use -1 for both ids and contain no key other than "action".
            if (techniqueId != -1 || select != -1 || !fields.keySet().equals(REFRESH_FIELDS)) {
                throw new IllegalArgumentException("Invalid balance refresh payload");
            }
            return new Result(Action.REFRESH, 0);
        }

        if ("delete".equals(action)) {
            // Any subset of action, runtimeSkillId and moveId passes, so an unknown extra key
            // rejects the delete.
            if (!DELETE_FIELDS.containsAll(fields.keySet())) {
                throw new IllegalArgumentException("Invalid balance delete payload");
            }
            int runtimeSkillId = parseRuntimeSkillId(fields);
            validateTarget(techniqueId, select, runtimeSkillId, hasMoveId(fields));
            return new Result(Action.DELETE, runtimeSkillId);
        }

        throw new IllegalArgumentException("Unknown balance editor action: " + action);
    }

    private static int parseRuntimeSkillId(Map<String, String> fields) {
        // A missing key counts as "0" and whitespace is trimmed, so " 7 " gives 7. Text that is
        // not a number throws NumberFormatException.
        int runtimeSkillId = Integer.parseInt(fields.getOrDefault("runtimeSkillId", "0").trim());
        if (runtimeSkillId < 0) {
            throw new IllegalArgumentException("runtimeSkillId must be zero or positive");
        }
        return runtimeSkillId;
    }

    private static boolean hasMoveId(Map<String, String> fields) {
        String moveId = fields.get("moveId");
        return moveId != null && !moveId.trim().isEmpty();
    }

    /**
     * The checks are ordered so a present moveId wins over runtimeSkillId, which wins over native
     * ids. Example: technique 3, select 2, runtime 0, no moveId is a valid native target.
     * Technique 0, select 0, runtime 0, no moveId fails the native range check.
     */
    private static void validateTarget(int techniqueId, int select, int runtimeSkillId, boolean hasMoveId) {
        if (hasMoveId) {
            if (runtimeSkillId != 0 || techniqueId != 0 || select != 0) {
                throw new IllegalArgumentException(
                        "Move-ID balance target must use neutral identifiers");
            }
            return;
        }
        if (runtimeSkillId > 0) {
            if (techniqueId != 0 || select != 0) {
                throw new IllegalArgumentException(
                        "Runtime balance target must use technique/select 0");
            }
            return;
        }
        if (techniqueId < MIN_TECHNIQUE_ID || techniqueId > MAX_TECHNIQUE_ID
                || select < MIN_SELECT || select > MAX_SELECT) {
            throw new IllegalArgumentException("Native balance target is out of range");
        }
    }

    public enum Action {
        UPDATE,
        DELETE,
        REFRESH
    }

    /**
     * runtimeSkillId is 0 for REFRESH and whenever the payload leaves it out.
     */
    public record Result(Action action, int runtimeSkillId) {
    }
}
