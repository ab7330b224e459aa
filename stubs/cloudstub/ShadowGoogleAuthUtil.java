/*
 * Stand-in for Google's sign-in under Robolectric (a sign-in service is not rebuilt, and Play
 * services are absent): a Robolectric shadow of GoogleAuthUtil that hands out tokens the Drive and
 * Tasks stand-ins accept. Until consent is given (consentNeeded), it asks for it the way Play
 * services do, with a UserRecoverableAuthException whose intent opens the consent screen.
 */
package cloudstub;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
	/** The consent screen's action. */
	public static final String ACTION_CONSENT = "cloudstub.google.CONSENT";
	/** Every token handed out and not cleared, with the account it was handed out for. */
	public static final Map<String, String> ISSUED = Collections.synchronizedMap(new HashMap<>());
	/** True while the user has yet to allow access. */
	public static volatile boolean consentNeeded;

	@Implementation
	protected static String getToken(Context context, String accountName, String scope) throws UserRecoverableAuthException {
		if (consentNeeded) throw new UserRecoverableAuthException("NeedPermission", new Intent(ACTION_CONSENT));
		final String token = "ya29." + UUID.randomUUID();
		ISSUED.put(token, accountName);
		return token;
	}

	@Implementation
	protected static void clearToken(Context context, String token) {
		ISSUED.remove(token);
	}
}
