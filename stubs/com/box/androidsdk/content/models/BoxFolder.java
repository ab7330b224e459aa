/*
 * Stand-in for the Box Android SDK's folder model (the SDK is not served).
 */
package com.box.androidsdk.content.models;

import com.box.androidsdk.content.BoxStore;

public class BoxFolder extends BoxItem {
	BoxFolder(BoxStore.Item item) {
		super(item);
	}
}
