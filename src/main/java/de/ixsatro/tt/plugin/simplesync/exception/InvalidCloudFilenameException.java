package de.ixsatro.tt.plugin.simplesync.exception;

/**
 * A cloud file name that is too short to carry the type suffix.
 */
public class InvalidCloudFilenameException extends SyncException {
	public InvalidCloudFilenameException(String name) {
		super("Invalid cloud file name: " + name);
	}
}
