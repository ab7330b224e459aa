/*
 * Stand-in for the Box Android SDK's progress callback (the SDK is not served).
 */
package com.box.androidsdk.content.listeners;

public interface ProgressListener {
	void onProgressChanged(long numBytes, long totalBytes);
}
