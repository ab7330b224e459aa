/*
 * Box's CloudEntry, built from JSON or from its fields through CloudEntry's constructors; the Box
 * id is both the entry id and the only key, so lookups match entries by id alone.
 */
package de.ixsatro.tt.plugin.simplesync.clients.box;

import de.ixsatro.tt.plugin.simplesync.CloudEntry;

import org.json.JSONException;

public final class BoxCloudEntry extends CloudEntry {
	public BoxCloudEntry(String json) throws JSONException {
		super(json);
	}

	BoxCloudEntry(String id, String name, long modified, String path) {
		super(id, name, modified, path);
	}

	public BoxCloudEntry(String id, String name, long modified, String path, int type, boolean deleted) {
		super(id, name, modified, path, type, deleted);
	}

	/**
	 * Equality and hash use only the Box id.
	 */
	@Override public int hashCode() {
		return mId.hashCode();
	}

	@Override public boolean equals(Object obj) {
		if (obj instanceof BoxCloudEntry) {
			// instanceof is false for null, so equals(null) gives false.
			return (obj == this) || mId.equals(((BoxCloudEntry) obj).mId);
		} else return false;
	}

	@Override public String getEntryId() {
		return mId;
	}
}
