/*
 * Stand-in for the host app ("TT"), which is not here: its side of the plug-in's protocol only.
 * It keeps projects (app id, type, name, time, content) in memory and serves the providers the
 * plug-in calls: the version check, UP (hand a project file to the plug-in before an upload),
 * DOWN (take in a downloaded project file) and the tasks of a project for Google Tasks. Tests and the start register the providers and seed
 * and read the projects. Of the variant TTF, only the tasks provider is here.
 */
package de.ixsatro.tt.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class HostApp {
	public static final String AUTHORITY_VERSION = "tt.provider.simplesync.version.example";
	public static final String AUTHORITY_UP = "de.ixsatro.tt.provider.simplesync.UP";
	public static final String AUTHORITY_DOWN = "de.ixsatro.tt.provider.simplesync.DOWN";
	public static final String AUTHORITY_TASKS = "de.ixsatro.tt.provider.gtasks.GET";
	public static final String AUTHORITY_TASKS_TTF = "de.ixsatro.ttf.provider.gtasks.GET";
	private static final String PLUGIN = "content://de.ixsatro.tt.plugin.simplesync.SimpleSyncProvider/";

	/** One project of the host. */
	public static final class Project {
		public final long appId;
		public final String type;
		public String name;
		public long time;
		public byte[] content;
		/** Task rows: _id, name, parent_id, description, endtime (seconds), progress. */
		public final java.util.List<Object[]> tasks = new java.util.ArrayList<>();

		Project(long appId, String type, String name, long time, byte[] content) {
			this.appId = appId;
			this.type = type;
			this.name = name;
			this.time = time;
			this.content = content;
		}
	}

	/** The host's projects by app id. */
	public static final Map<Long, Project> PROJECTS = new TreeMap<>();
	/** Run before DOWN takes in a file; a test sets it to act in the middle of a download. */
	public static Runnable beforeDownload;

	private HostApp() {
	}

	public static synchronized Project addProject(long appId, String type, String name, long time, byte[] content) {
		final Project project = new Project(appId, type, name, time, content);
		PROJECTS.put(appId, project);
		return project;
	}

	private static synchronized long nextAppId() {
		return PROJECTS.isEmpty() ? 1 : ((TreeMap<Long, Project>) PROJECTS).lastKey() + 1;
	}

	/** Base of the host's providers: only what the plug-in calls is answered. */
	abstract static class HostProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		byte[] readDownload(String type, String projectId) throws IOException {
			try (InputStream in = getContext().getContentResolver().openInputStream(Uri.parse(PLUGIN + type + "/" + projectId + "/d"))) {
				return in.readAllBytes();
			}
		}
	}

	/** content://tt.provider.simplesync.version.example: this host is TT. */
	public static final class VersionProvider extends HostProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			final MatrixCursor cursor = new MatrixCursor(new String[]{"is_tt"}, 1);
			cursor.addRow(new Object[]{"true"});
			return cursor;
		}
	}

	/** gtasks.GET: the task rows of the project for the selection app_id=? and (app id, type). */
	public static final class TasksProvider extends HostProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			final MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name", "parent_id", "description", "endtime", "progress"});
			final Project project = PROJECTS.get(Long.parseLong(selectionArgs[0]));
			if (project != null && project.type.equals(selectionArgs[1])) {
				for (Object[] row : project.tasks) cursor.addRow(row);
			}
			return cursor;
		}
	}

	/** UP: update of type/appId/(u|c|e) writes the project's content into the plug-in. */
	public static final class UploadProvider extends HostProvider {
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			final List<String> segments = uri.getPathSegments();
			final Project project = PROJECTS.get(Long.parseLong(segments.get(1)));
			if (project == null) return 0;
			try (OutputStream out = getContext().getContentResolver()
					.openOutputStream(Uri.parse(PLUGIN + segments.get(0) + "/" + project.appId + "/w"))) {
				out.write(project.content);
			} catch (IOException e) {
				return 0;
			}
			return 1;
		}
	}

	/**
	 * DOWN: insert of type/projectId/name/(u|c|e)/nameConflict keeps the downloaded file as a new
	 * project and answers .../appId/name/time; update of .../appId/time takes the new content of a
	 * known project and answers 0.
	 */
	public static final class DownloadProvider extends HostProvider {
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			final List<String> s = uri.getPathSegments();
			if (beforeDownload != null) beforeDownload.run();
			try {
				final byte[] content = readDownload(s.get(0), s.get(1));
				String name = s.get(2);
				// name conflict 0: a unique name
				if ("0".equals(s.get(4))) {
					for (int i = 2; nameTaken(name); i++) name = s.get(2) + " (" + i + ")";
				}
				final Project project = addProject(nextAppId(), s.get(0), name, System.currentTimeMillis(), content);
				return Uri.parse("content://" + AUTHORITY_DOWN).buildUpon().appendPath(Long.toString(project.appId))
						.appendPath(project.name).appendPath(Long.toString(project.time)).build();
			} catch (IOException e) {
				return null;
			}
		}

		private static boolean nameTaken(String name) {
			for (Project p : PROJECTS.values()) if (p.name.equals(name)) return true;
			return false;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			final List<String> s = uri.getPathSegments();
			final Project project = PROJECTS.get(Long.parseLong(s.get(4)));
			if (project == null) return 1;
			try {
				project.content = readDownload(s.get(0), s.get(1));
				project.time = Long.parseLong(s.get(5));
				return 0;
			} catch (IOException e) {
				return 1;
			}
		}
	}
}
