/*
 * Stand-in for the Box Android SDK's folder requests (the SDK is not served), run on the stand-in
 * Box store.
 */
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.BoxStore;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;

import java.util.ArrayList;
import java.util.List;

public final class BoxRequestsFolder {
	private BoxRequestsFolder() {
	}

	public static class GetFolderItems {
		private final BoxSession mSession;
		private final String mFolderId;

		public GetFolderItems(BoxSession session, String folderId) {
			mSession = session;
			mFolderId = folderId;
		}

		/** Every field is always sent here. */
		public GetFolderItems setFields(String... fields) {
			// The fields are ignored, unlike the Box SDK, which asks the API to return only those
			// fields.
			return this;
		}

		public BoxIteratorItems send() throws BoxException {
			mSession.checkAuthenticated();
			final BoxStore store = BoxStore.get();
			if (!"folder".equals(store.require(mFolderId).type)) throw new BoxException("Not a folder: " + mFolderId, 404);
			final List<BoxItem> items = new ArrayList<>();
			for (BoxStore.Item item : store.children(mFolderId)) items.add(BoxItem.of(item));
			// All children come back in one result, with none of the paging by offset and limit
			// that the Box API applies.
			return new BoxIteratorItems(items);
		}
	}

	public static class CreateFolder {
		private final BoxSession mSession;
		private final String mParentId, mName;

		public CreateFolder(BoxSession session, String parentId, String name) {
			mSession = session;
			mParentId = parentId;
			mName = name;
		}

		public BoxFolder send() throws BoxException {
			mSession.checkAuthenticated();
			return (BoxFolder) BoxItem.of(BoxStore.get().createFolder(mParentId, mName));
		}
	}

	public static class DeleteFolder {
		private final BoxSession mSession;
		private final String mFolderId;
		private boolean mRecursive;

		public DeleteFolder(BoxSession session, String folderId) {
			mSession = session;
			mFolderId = folderId;
		}

		public DeleteFolder setRecursive(boolean recursive) {
			mRecursive = recursive;
			return this;
		}

		public void send() throws BoxException {
			mSession.checkAuthenticated();
			BoxStore.get().delete(mFolderId, mRecursive);
		}
	}
}
