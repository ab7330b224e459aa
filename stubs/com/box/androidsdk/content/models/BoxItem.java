/*
 * Stand-in for the Box Android SDK's item model (the SDK is not served): a snapshot of a file or
 * folder of the stand-in Box store.
 */
package com.box.androidsdk.content.models;

import com.box.androidsdk.content.BoxStore;

import java.util.Date;

public class BoxItem extends BoxJsonObject {
	final BoxStore.Item mItem;

	BoxItem(BoxStore.Item item) {
		mItem = item;
	}

	/** The model of a store item: a BoxFile or a BoxFolder. */
	public static BoxItem of(BoxStore.Item item) {
		return "file".equals(item.type) ? new BoxFile(item) : new BoxFolder(item);
	}

	public String getId() {
		return mItem.id;
	}

	public String getName() {
		return mItem.name;
	}

	public String getType() {
		return mItem.type;
	}

	public Date getCreatedAt() {
		return mItem.createdAt;
	}

	public Date getModifiedAt() {
		return mItem.modifiedAt;
	}

	public BoxFolder getParent() {
		final BoxStore.Item parent = mItem.parentId == null ? null : BoxStore.get().item(mItem.parentId);
		return parent == null ? null : new BoxFolder(parent);
	}
}
