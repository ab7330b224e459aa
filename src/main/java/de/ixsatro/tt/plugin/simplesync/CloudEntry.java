package de.ixsatro.tt.plugin.simplesync;

import de.ixsatro.tt.plugin.simplesync.exception.InvalidCloudFilenameException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Abstract base for one cloud file entry. It can be built from a raw cloud file name, from
 * explicit fields, or from the JSON array written by toJSONString.
 */
@SuppressWarnings("unused")
public abstract class CloudEntry
{
	public final String mId, mPath;
	final String mName;
	final long mTime;
	/**
	 * Example: "plan.s.ttf" (10 chars) has ".s." at index 4 to 6, so mName is "plan" and mType is
	 * 1.
	 */
	final int mType, // from the name suffix: 0 plain (".p." or none), 1 ".s.", 2 ".r."
	mFileType;
	@SuppressWarnings("FieldCanBeLocal")
	final boolean mDeleted;

	protected CloudEntry(String id, String name, long time, String path) {
		mId = id;
		mTime = time;
		mPath = path;
		// A name of 6 chars or fewer is rejected, because the suffix check needs 6 trailing chars.
		if(name.length() > 6) {
			final String s = name.substring(name.length() - 6, name.length() - 3);
			switch (s) {
				case ".s.":
					mName = name.substring(0, name.length() - 6);
					mType = 1;
					break;
				case ".p.":
					mName = name.substring(0, name.length() - 6);
					mType = 0;
					break;
				case ".r.":
					mName = name.substring(0, name.length() - 6);
					mType = 2;
					break;
				default:     // plain file
					mName = name;
					mType = 0;
					break;
			}
		} else {
			throw new InvalidCloudFilenameException(name);
		}
		mDeleted = false;
		// Detected from the full name, not from the trimmed mName.
		mFileType = detectFileType(name);
	}


	protected CloudEntry(String id, String name, long time, String path, int type, boolean deleted)
	{
		mId		= id;
		mName	= name;
		mTime	= time;
		mPath	= path;
		mType	= type;
		mDeleted= deleted;
        mFileType = detectFileType(name);
	}


	/**
	 * Reads the array by position: id, name, time, path, type, deleted, file type. This order must
	 * match toJSONString.
	 */
	protected CloudEntry(String s) throws JSONException {
		JSONArray JSON = new JSONArray(s);
		mId	  = JSON.getString(0);
		mName = JSON.getString(1);
		mTime = JSON.getLong(2);
		mPath = JSON.getString(3);
		mType = JSON.getInt(4);
		mDeleted = JSON.getBoolean(5);
		// mName may have lost the suffix that tells the file type; arrays without it fall back
		mFileType = JSON.optInt(6, detectFileType(mName));
	}


	private int detectFileType(String name) {
		return name != null ? DB.getFileTypeFromCloudName(name) : 0; // no name: fall back to type 0
	}
	
	
	/**
	 * Any change to this field order must also be made in the String constructor.
	 */
	String toJSONString()
	{
		JSONArray JSON = new JSONArray();
		JSON.put(mId);
		JSON.put(mName);
		JSON.put(mTime);
		JSON.put(mPath);
		JSON.put(mType);
		JSON.put(mDeleted);
		JSON.put(mFileType);
		return JSON.toString();
	}


	@Override
	public String toString() {
		return mId + "; " + mName + "; " + mPath + "; " + mType + "; " + mTime + "; " + mDeleted;
	}

	public abstract String getEntryId();
}
