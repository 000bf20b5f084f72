/*
 * Defines the borrowed sword-drawing moves as enum constants, each holding its id, Kusakabe
 * simple-domain mode, display select number, translation key and flags, and exposes them through
 * the BorrowedTechniqueMove interface. Skill, base cost and cooldown are looked up by id in
 * AurolithBalanceTuning on every call rather than read from the constants. The static lookups
 * resolve a move from its id or its display number. isAvailable gates a move on the player's
 * Kusakabe unlock, and the two prepare methods resync the Batto new-shadow-style level with the
 * skill tree before a start.
 */
package com.talvotra.jujutsuaurolith.cycler;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;
import com.talvotra.jujutsuaurolith.kusakabe.KusakabeSimpleDomainMode;
import com.talvotra.jujutsuaurolith.kusakabe.KusakabeSimpleDomainService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeJjcSyncService;

import net.minecraft.server.level.ServerPlayer;

/** 기술별 공유 기술 구현. */
enum TechniqueBorrowedMove implements BorrowedTechniqueMove {
        /**
         * Arguments in order are id, Kusakabe mode, display select number, translation key, skill,
         * base cost, passive, physical, cooldown ticks and tap release; no technique ids follow,
         * so the varargs array is empty.
         */
        KUSAKABE_BATTO(
                "kusakabe:batto_sword_drawing",
                KusakabeSimpleDomainMode.BATTO_SWORD_DRAWING,
                104,
                "mode.jujutsucraft_aurelionite.kusakabe_sd.batto",
                3105,
                200.0,
                false,
                true,
                200,
                true),
        KUSAKABE_EVENING_MOON(
                "kusakabe:evening_moon_sword_drawing",
                KusakabeSimpleDomainMode.EVENING_MOON_SWORD_DRAWING,
                105,
                "mode.jujutsucraft_aurelionite.kusakabe_sd.evening_moon",
                3107,
                200.0,
                false,
                true,
                200,
                true);

        private final String id;
        private final KusakabeSimpleDomainMode kusakabeMode;
        private final int displaySelectNumber;
        private final String translationKey;
        private final double skill;
        private final double baseCost;
        private final boolean passive;
        private final boolean physical;
        private final int cooldownTicks;
        private final boolean tapRelease;
        /**
         * An empty array means isAvailable does not restrict the move to any technique id.
         */
        private final int[] techniqueIds;

        TechniqueBorrowedMove(String id, KusakabeSimpleDomainMode kusakabeMode, int displaySelectNumber,
                        String translationKey, double skill, double baseCost, boolean passive, boolean physical,
                        int cooldownTicks, boolean tapRelease, int... techniqueIds) {
                this.id = id;
                this.kusakabeMode = kusakabeMode;
                this.displaySelectNumber = displaySelectNumber;
                this.translationKey = translationKey;
                this.skill = skill;
                this.baseCost = baseCost;
                this.passive = passive;
                this.physical = physical;
                this.cooldownTicks = cooldownTicks;
                this.tapRelease = tapRelease;
                this.techniqueIds = techniqueIds;
        }

        @Override
        public String id() {
                return id;
        }

        @Override
        public int displaySelectNumber() {
                return displaySelectNumber;
        }

        /**
         * Maps the mode to the select number used when running. KUSAKABE_BATTO shows 104 but runs
         * as 5, and KUSAKABE_EVENING_MOON shows 105 but runs as 7; a move with any other mode or
         * no mode runs under its display number.
         */
        @Override
        public int runtimeSelectNumber() {
                // 쿠사카베 모드는 표시 번호 대신 실제 실행용 select 번호로 정규화한다.
                if (kusakabeMode == KusakabeSimpleDomainMode.BATTO_SWORD_DRAWING) {
                        return 5;
                }
                if (kusakabeMode == KusakabeSimpleDomainMode.EVENING_MOON_SWORD_DRAWING) {
                        return 7;
                }
                return displaySelectNumber;
        }

        @Override
        public String translationKey() {
                return translationKey;
        }

        @Override
        public double skill() {
                // Resolved by id through AurolithBalanceTuning on each call, as are baseCost and
                // cooldownTicks.
                return AurolithBalanceTuning.sharedMoveSkill(id);
        }

        @Override
        public double baseCost() {
                return AurolithBalanceTuning.sharedMoveBaseCost(id);
        }

        @Override
        public boolean passive() {
                return passive;
        }

        @Override
        public boolean physical() {
                return physical;
        }

        @Override
        public int cooldownTicks() {
                return AurolithBalanceTuning.sharedMoveCooldownTicks(id);
        }

        @Override
        public boolean tapRelease() {
                return tapRelease;
        }

        @Override
        public boolean isAvailable(ServerPlayer player, int techniqueId) {
                // Checks run in order: a null player or a locked Kusakabe mode rejects first, then
                // an empty technique list accepts any techniqueId, and otherwise techniqueId must
                // equal one of the listed entries.
                if (player == null) {
                        return false;
                }
                if (kusakabeMode != null && !KusakabeSimpleDomainService.hasAdvancedMoveUnlock(player, kusakabeMode)) {
                        return false;
                }
                if (techniqueIds.length == 0) {
                        return true;
                }
                for (int candidate : techniqueIds) {
                        if (candidate == techniqueId) {
                                return true;
                        }
                }
                return false;
        }

        /**
         * Does nothing for a move without a Kusakabe mode; prepareBeforeNativeStart performs the
         * same sync again at a later point.
         */
        void prepareRuntimeStart(ServerPlayer player) {
                if (player == null || kusakabeMode == null) {
                        return;
                }
                // 배토 newShadowStyle 단계를 JJC 쪽과 동기화한다.
                SkillTreeJjcSyncService.syncBattoNewShadowStyleLevel(player);
        }

        void prepareBeforeNativeStart(ServerPlayer player) {
                if (player == null || kusakabeMode == null) {
                        return;
                }
                // 네이티브 시작 직전에 다시 동기화한다.
                SkillTreeJjcSyncService.syncBattoNewShadowStyleLevel(player);
        }

        /**
         * Null or blank ids return null without scanning; otherwise a linear scan returns the
         * first constant whose id equals the argument exactly, case-sensitive, or null if none
         * does.
         */
        static TechniqueBorrowedMove fromId(String id) {
                if (id == null || id.isBlank()) {
                        return null;
                }
                for (TechniqueBorrowedMove move : values()) {
                        if (move.id.equals(id)) {
                                return move;
                        }
                }
                return null;
        }

        /**
         * Matches the display number, not the runtime one: 104 finds KUSAKABE_BATTO, while 5 finds
         * nothing and returns null.
         */
        static TechniqueBorrowedMove fromDisplaySelectNumber(int selectNumber) {
                for (TechniqueBorrowedMove move : values()) {
                        if (move.displaySelectNumber == selectNumber) {
                                return move;
                        }
                }
                return null;
        }
}
