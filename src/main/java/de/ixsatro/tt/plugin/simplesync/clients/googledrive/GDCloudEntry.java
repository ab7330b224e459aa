/*
 * Represents one Google Drive file whose identity is only its Drive id. equals and hashCode
 * compare mId alone, so two entries for the same file match even when their name, modified time or
 * folder differ.
 */
package de.ixsatro.tt.plugin.simplesync.clients.googledrive;

import de.ixsatro.tt.plugin.simplesync.CloudEntry;

import org.json.JSONException;

public final class GDCloudEntry extends CloudEntry {
	public GDCloudEntry(String json) throws JSONException {
		super(json);
	}


	GDCloudEntry(String id, String name, long modified, String path) {
		super(id, name, modified, path);
	}

	public GDCloudEntry(String id, String name, long modified, String path, int type, boolean deleted) {
		super(id, name, modified, path, type, deleted);
	}

	@Override public int hashCode() {
		return mId.hashCode();
	}

	@Override public boolean equals(Object obj) {
		if (obj instanceof GDCloudEntry) {
			return (obj == this) || mId.equals(((GDCloudEntry) obj).mId);
		} else return false;
	}

	/**
	 * Returns the Drive id, which is also the equality key.
	 */
	@Override public String getEntryId() {
		return mId;
	}
}
