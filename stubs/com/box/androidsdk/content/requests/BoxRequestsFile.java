/*
 * Stand-in for the Box Android SDK's file requests (the SDK is not served), run on the stand-in
 * Box store.
 */
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.BoxStore;
import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public final class BoxRequestsFile {
	private BoxRequestsFile() {
	}

	static BoxStore.Item file(String id) throws BoxException {
		final BoxStore.Item item = BoxStore.get().require(id);
		if (!"file".equals(item.type)) throw new BoxException("Not a file: " + id, 404);
		return item;
	}

	static byte[] read(File file, ProgressListener listener) throws BoxException {
		try {
			final byte[] content = Files.readAllBytes(file.toPath());
			// Progress is reported once, after the whole file is read, whereas the Box SDK reports
			// it as the upload's bytes are sent.
			if (listener != null) listener.onProgressChanged(content.length, content.length);
			return content;
		} catch (IOException e) {
			throw new BoxException(e.toString(), 400);
		}
	}

	public static class GetFileInfo {
		private final BoxSession mSession;
		private final String mId;

		public GetFileInfo(BoxSession session, String id) {
			mSession = session;
			mId = id;
		}

		public BoxFile send() throws BoxException {
			mSession.checkAuthenticated();
			return (BoxFile) BoxItem.of(file(mId));
		}
	}

	public static class UploadFile {
		private final BoxSession mSession;
		private final File mFile;
		private final String mFolderId;
		private String mName;
		private ProgressListener mListener;

		public UploadFile(BoxSession session, File file, String folderId) {
			mSession = session;
			mFile = file;
			mFolderId = folderId;
			mName = file.getName();
		}

		public UploadFile setFileName(String name) {
			mName = name;
			return this;
		}

		public UploadFile setProgressListener(ProgressListener listener) {
			mListener = listener;
			return this;
		}

		public BoxFile send() throws BoxException {
			mSession.checkAuthenticated();
			return (BoxFile) BoxItem.of(BoxStore.get().createFile(mFolderId, mName, read(mFile, mListener)));
		}
	}

	public static class UploadNewVersion {
		private final BoxSession mSession;
		private final File mFile;
		private final String mId;
		private ProgressListener mListener;

		public UploadNewVersion(BoxSession session, File file, String id) {
			mSession = session;
			mFile = file;
			mId = id;
		}

		public UploadNewVersion setProgressListener(ProgressListener listener) {
			mListener = listener;
			return this;
		}

		public BoxFile send() throws BoxException {
			mSession.checkAuthenticated();
			file(mId);
			return (BoxFile) BoxItem.of(BoxStore.get().newVersion(mId, read(mFile, mListener)));
		}
	}

	public static class DownloadFile {
		private final BoxSession mSession;
		private final OutputStream mTarget;
		private final String mId;
		private ProgressListener mListener;

		public DownloadFile(BoxSession session, OutputStream target, String id) {
			mSession = session;
			mTarget = target;
			mId = id;
		}

		public DownloadFile setProgressListener(ProgressListener listener) {
			mListener = listener;
			return this;
		}

		public void send() throws BoxException {
			mSession.checkAuthenticated();
			final byte[] content = file(mId).content;
			try {
				mTarget.write(content);
			} catch (IOException e) {
				throw new BoxException(e.toString(), 500);
			}
			// Progress is reported once, after all content is written, whereas the Box SDK reports
			// it as the bytes arrive.
			if (mListener != null) mListener.onProgressChanged(content.length, content.length);
		}
	}

	public static class DeleteFile {
		private final BoxSession mSession;
		private final String mId;

		public DeleteFile(BoxSession session, String id) {
			mSession = session;
			mId = id;
		}

		public void send() throws BoxException {
			mSession.checkAuthenticated();
			// The id is not checked to be a file, so an empty folder is deleted too, unlike the
			// Box API, which answers 404 for a folder id on its files endpoint.
			BoxStore.get().delete(mId, false);
		}
	}
}
