/*
 * Stand-in for the Box Android SDK's search API (the SDK is not served).
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsSearch;

public class BoxApiSearch {
	private final BoxSession mSession;

	public BoxApiSearch(BoxSession session) {
		mSession = session;
	}

	public BoxRequestsSearch.Search getSearchRequest(String query) {
		return new BoxRequestsSearch.Search(mSession, query);
	}
}
