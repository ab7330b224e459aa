package de.ixsatro.tt.plugin.simplesync.clients.googledrive;

import de.ixsatro.tt.plugin.simplesync.CloudEntry;

import org.json.JSONException;

public final class GDCloudEntry extends CloudEntry {
	public GDCloudEntry(String name) throws JSONException {
		super(name);
	}


	GDCloudEntry(String id, String name, long modified, String hash) {
		super(id, name, modified, hash);
	}

	public GDCloudEntry(String id, String name, long modified, String hash, int rotation,boolean starred) {
		super(id, name, modified, hash, rotation, starred);
	}

	/**
	 * Equality and hash use only the id, so entries with the same id but different names or times
	 * count as one in sets and maps.
	 */
	@Override public int hashCode() {
		return mId.hashCode();
	}

	@Override public boolean equals(Object obj) {
		if (obj instanceof GDCloudEntry) {
			return (obj == this) || mId.equals(((GDCloudEntry) obj).mId);
		} else return false;
	}

	@Override public String getEntryId() {
		return mId;
	}
}
