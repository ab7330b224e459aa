package de.ixsatro.tt.plugin.simplesync;

public abstract class BuildConfig {
}
