/*
 * Dropbox cloud entry whose identity is its path: equality, hashing and getEntryId all use mPath
 * and not the revision. Two entries for the same path are therefore equal even when their
 * revisions differ.
 */
package de.ixsatro.tt.plugin.simplesync.clients.dropbox;

import de.ixsatro.tt.plugin.simplesync.CloudEntry;

import org.json.JSONException;

public final class DbCloudEntry extends CloudEntry {
	/**
	 * The first argument is the Dropbox revision; the last is the path that serves as identity.
	 */
	DbCloudEntry(final String rev, final String name, final long modifiedLong, final String path) {
		super(rev, name, modifiedLong, path);
	}

	public DbCloudEntry(final String jsonString) throws JSONException {
		super(jsonString);
	}

	public DbCloudEntry(final String rev, final String name, final long modifiedLong, final String path, final int type, final boolean deleted) {
		super(rev, name, modifiedLong, path, type, deleted);
	}

	@Override
	public int hashCode() {
		return mPath.hashCode();
	}

	@Override
	public boolean equals(final Object other) {
		if (other instanceof DbCloudEntry) {
			return other == this || mPath.equals(((DbCloudEntry) other).mPath);
		}
		return false;
	}

	@Override
	public String getEntryId() {
		return mPath;
	}
}
