/*
 * Stand-in for the Box Android SDK's file API (the SDK is not served).
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsFile;

import java.io.File;
import java.io.OutputStream;

/**
 * Builds file request objects that each carry the session passed to the constructor.
 */
public class BoxApiFile {
	private final BoxSession mSession;

	public BoxApiFile(BoxSession session) {
		mSession = session;
	}

	public BoxRequestsFile.GetFileInfo getInfoRequest(String fileId) {
		return new BoxRequestsFile.GetFileInfo(mSession, fileId);
	}

	public BoxRequestsFile.UploadFile getUploadRequest(File file, String folderId) {
		return new BoxRequestsFile.UploadFile(mSession, file, folderId);
	}

	public BoxRequestsFile.UploadNewVersion getUploadNewVersionRequest(File file, String fileId) {
		return new BoxRequestsFile.UploadNewVersion(mSession, file, fileId);
	}

	public BoxRequestsFile.DownloadFile getDownloadRequest(OutputStream target, String fileId) {
		return new BoxRequestsFile.DownloadFile(mSession, target, fileId);
	}

	public BoxRequestsFile.DeleteFile getDeleteRequest(String fileId) {
		return new BoxRequestsFile.DeleteFile(mSession, fileId);
	}
}
