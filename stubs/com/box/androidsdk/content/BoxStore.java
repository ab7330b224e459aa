/*
 * Stand-in for Box's servers, part of the replacement of the Box Android SDK (not served by any
 * registry): an in-memory Box account with folders ("0" is the root) and files with content,
 * versions and times. Tests and the start seed and read it through get().
 */
package com.box.androidsdk.content;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BoxStore {
	private static BoxStore sInstance;

	/** One item of the store: a folder or a file. */
	public static final class Item {
		public final String id, type;
		public String name, parentId;
		public byte[] content;
		public int versions;
		public final Date createdAt;
		public Date modifiedAt;

		Item(String id, String type, String name, String parentId) {
			this.id = id;
			this.type = type;
			this.name = name;
			this.parentId = parentId;
			createdAt = modifiedAt = new Date();
		}
	}

	private final Map<String, Item> mItems = new LinkedHashMap<>();
	/** The access tokens Box accepts; revoking them makes every request fail with 401. */
	public final Set<String> tokens = new HashSet<>();
	private long mNextId = 1000;

	public static synchronized BoxStore get() {
		if (sInstance == null) sInstance = new BoxStore();
		return sInstance;
	}

	private BoxStore() {
		mItems.put("0", new Item("0", "folder", "All Files", null));
	}

	public synchronized Item item(String id) {
		return mItems.get(id);
	}

	public Item require(String id) throws BoxException {
		final Item item = item(id);
		if (item == null) throw new BoxException("Not found: " + id, 404);
		return item;
	}

	public synchronized List<Item> children(String folderId) {
		final List<Item> result = new ArrayList<>();
		for (Item item : mItems.values()) {
			if (folderId.equals(item.parentId)) result.add(item);
		}
		return result;
	}

	public synchronized Item createFolder(String parentId, String name) throws BoxException {
		return add("folder", parentId, name, null);
	}

	public synchronized Item createFile(String parentId, String name, byte[] content) throws BoxException {
		return add("file", parentId, name, content);
	}

	private Item add(String type, String parentId, String name, byte[] content) throws BoxException {
		if (!"folder".equals(require(parentId).type)) throw new BoxException("Not a folder: " + parentId, 404);
		for (Item sibling : children(parentId)) {
			if (sibling.name.equals(name)) throw new BoxException("Item name in use: " + name, 409);
		}
		final Item item = new Item(String.valueOf(mNextId++), type, name, parentId);
		item.content = content;
		item.versions = content == null ? 0 : 1;
		mItems.put(item.id, item);
		return item;
	}

	public synchronized Item newVersion(String fileId, byte[] content) throws BoxException {
		final Item item = require(fileId);
		item.content = content;
		item.versions++;
		item.modifiedAt = new Date(Math.max(System.currentTimeMillis(), item.modifiedAt.getTime() + 1));
		return item;
	}

	public synchronized void delete(String id, boolean recursive) throws BoxException {
		require(id);
		if (!recursive && !children(id).isEmpty()) throw new BoxException("Folder not empty: " + id, 400);
		for (Item child : children(id)) delete(child.id, true);
		mItems.remove(id);
	}

	/** True when ancestorId is the item's parent or one of the parent's ancestors. */
	public synchronized boolean isBelow(Item item, String ancestorId) {
		for (String p = item.parentId; p != null; p = mItems.get(p) == null ? null : mItems.get(p).parentId) {
			if (p.equals(ancestorId)) return true;
		}
		return false;
	}

	public synchronized List<Item> all() {
		return new ArrayList<>(mItems.values());
	}
}
