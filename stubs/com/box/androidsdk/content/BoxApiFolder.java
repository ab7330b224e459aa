/*
 * Stand-in for the Box Android SDK's folder API (the SDK is not served).
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsFolder;

/**
 * Builds folder request objects that each carry the session passed to the constructor.
 */
public class BoxApiFolder {
	private final BoxSession mSession;

	public BoxApiFolder(BoxSession session) {
		mSession = session;
	}

	public BoxRequestsFolder.GetFolderItems getItemsRequest(String folderId) {
		return new BoxRequestsFolder.GetFolderItems(mSession, folderId);
	}

	public BoxRequestsFolder.CreateFolder getCreateRequest(String parentId, String name) {
		return new BoxRequestsFolder.CreateFolder(mSession, parentId, name);
	}

	public BoxRequestsFolder.DeleteFolder getDeleteRequest(String folderId) {
		return new BoxRequestsFolder.DeleteFolder(mSession, folderId);
	}
}
