/*
 * Stand-in for the Box Android SDK's file model (the SDK is not served).
 */
package com.box.androidsdk.content.models;

import com.box.androidsdk.content.BoxStore;

public class BoxFile extends BoxItem {
	BoxFile(BoxStore.Item item) {
		super(item);
	}

	public Long getSize() {
		return mItem.content == null ? null : (long) mItem.content.length;
	}
}
