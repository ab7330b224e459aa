package de.ixsatro.tt.plugin.simplesync.clients.msgraph;

import de.ixsatro.tt.plugin.simplesync.CloudEntry;

import org.json.JSONException;

/**
 * Two entries are equal when their ids match, whatever their names, times or paths, so hash sets
 * hold one entry per remote item.
 */
public final class MSGraphEntry extends CloudEntry {

	public MSGraphEntry(String json) throws JSONException {
		super(json);
	}

	public MSGraphEntry(String id, String name, long remoteTime, String path) {
		super(id, name, remoteTime, path);
	}

	public MSGraphEntry(String id, String name, long remoteTime, String path, int type, boolean deleted) {
		super(id, name, remoteTime, path, type, deleted);
	}

	@Override
	public int hashCode() {
		// Must stay consistent with equals; mId must be non-null.
		return mId.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof MSGraphEntry) {
			return other == this || mId.equals(((MSGraphEntry) other).mId);
		} else {
			return false;
		}
	}

	@Override
	public String getEntryId() {
		return mId;
	}
}
