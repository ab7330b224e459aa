/*
 * A node in a cloud folder tree, with an id, a display name, a depth level and a growing list of
 * child nodes. Equality and hashCode use only the id, so nodes with equal ids match even if their
 * names or levels differ. getSubDirs gives a read-only view, and addSubDir is the only way to add
 * children.
 */
package de.ixsatro.tt.plugin.simplesync.clients;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Dir
{
    
	private final String mId, mName;
	private final ArrayList<Dir> mSubDirs = new ArrayList<>();
	private final int mLevel;

	public Dir(String id, String name, int level)
	{
		mId = id;
		mName = name;
		mLevel = level;
	}

	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		// The exact-class check rejects subclasses and other types; a null id matches only another
		// null id.
		if (Dir.class != obj.getClass())
			return false;
		Dir other = (Dir)obj;
		return mId == null ? other.mId == null : mId.equals(other.mId);
	}

	public int hashCode()
	{
		int hash = 7;
		// A null id hashes to 59 * 7 = 413; otherwise the id's hash is added, which keeps hashCode
		// consistent with equals.
		hash = 59 * hash + (mId == null ? 0 : mId.hashCode());
		return hash;
	}

	public void addSubDir(Dir dir)
	{
		mSubDirs.add(dir);
	}

	public String getId()
	{
		return mId;
	}

	public String getName()
	{
		return mName;
	}

	public int getLevel()
	{
		return mLevel;
	}

	
	public List<Dir> getSubDirs()
	{
		return Collections.unmodifiableList(mSubDirs);
	}

	public String toString()
	{
		return "[Name: " + mName + ", Id: " + mId + ", entries: " + mSubDirs;
	}


}
