package de.ixsatro.tt.plugin.simplesync;

/**
 * Empty abstract class with no members. It cannot be instantiated.
 */
public abstract class Network24$$ExternalSyntheticApiModelOutline0 {
}
