package com.garnotia.mikrotik;

/**
 * A public final class that declares no members.
 */
public final class LanTools$$ExternalSyntheticBackport0 {}
