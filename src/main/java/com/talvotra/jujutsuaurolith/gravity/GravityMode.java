package com.talvotra.jujutsuaurolith.gravity;

/** Modes a resolved gravity state can be in. */
public enum GravityMode { DEFAULT_DOWN, DIRECTIONAL, NO_GRAVITY, SUSPENDED_BY_VANILLA }
