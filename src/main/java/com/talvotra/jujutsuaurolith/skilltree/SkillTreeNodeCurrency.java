/*
 * Currencies a skill-tree node cost can be charged in.
 */
package com.talvotra.jujutsuaurolith.skilltree;

public enum SkillTreeNodeCurrency {
    NONE,
    INSIGHT,
    SKILL_POINT
}
