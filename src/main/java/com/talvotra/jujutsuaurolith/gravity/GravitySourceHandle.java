package com.talvotra.jujutsuaurolith.gravity;

import java.util.UUID;

/** Capability-instance-scoped ownership token. */
public record GravitySourceHandle(String source, UUID capabilityToken, UUID ownerToken) {}
