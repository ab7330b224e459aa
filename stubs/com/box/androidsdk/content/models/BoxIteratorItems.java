/*
 * Stand-in for the Box Android SDK's list of items (the SDK is not served).
 */
package com.box.androidsdk.content.models;

import java.util.List;

public class BoxIteratorItems extends BoxIterator<BoxItem> {
	public BoxIteratorItems(List<BoxItem> entries) {
		super(entries);
	}
}
