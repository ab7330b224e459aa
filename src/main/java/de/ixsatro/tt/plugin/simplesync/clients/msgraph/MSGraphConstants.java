package de.ixsatro.tt.plugin.simplesync.clients.msgraph;

/**
 * The Microsoft Graph permissions the sign-in asks for: the user's id (/me) and the user's files.
 */
final class MSGraphConstants {
	static final String[] SCOPES = {"User.Read", "Files.ReadWrite"};

	private MSGraphConstants() {
	}
}
