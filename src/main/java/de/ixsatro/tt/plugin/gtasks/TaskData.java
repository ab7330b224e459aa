/*
 * Holds one task's fields as an immutable value: ids, title, notes, due and update times, and
 * progress, set once in the constructor and read through getters.
 */
package de.ixsatro.tt.plugin.gtasks;

public final class TaskData
{
	private final long mAppId;
	private final long mAddOnId;
	private final long mParentAppId; 
	private final String mTitle;
	private final String mNotes;
	private final long mDueTime;
	private final String mTasksId;
	private final long mUpdated;
	private final int mProgress;
	/**
	 * Argument order differs from field order: tasksId comes fourth, before title.
	 */
	TaskData(final long appId,
			 final long addOnId,
			 final long parentAppId,
			 final String tasksId,
			 final String title,
			 final String notes,
			 final long dueTime,
			 final long updated,
			 final int progress)
	{
		mAppId = appId;
		mAddOnId = addOnId;
		mParentAppId = parentAppId;
		mTasksId = tasksId;
		mTitle = title;
		mNotes = notes;
		mDueTime = dueTime;
		mUpdated = updated;
		mProgress = progress;
	}
	long getAppId()
	{
		return mAppId;
	}
	long getParentAppId()
	{
		return mParentAppId;
	}
	public String getTitle()
	{
		return mTitle;
	}
	String getNotes()
	{
		return mNotes;
	}
	long getDueTime()
	{
		return mDueTime;
	}
	int getProgress()
	{
		return mProgress;
	}
	@Override
	public String toString()
	{
		// A null title prints as an empty string, so the result is never null.
		return (mTitle != null)?mTitle:"";
	}
}
