/*
 * Stand-in for the Box Android SDK's search request (the SDK is not served): items of the
 * stand-in Box store whose name contains the query, filtered by ancestor folder and type.
 */
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.BoxStore;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class BoxRequestsSearch {
	private BoxRequestsSearch() {
	}

	public static class Search {
		private final BoxSession mSession;
		private final String mQuery;
		private int mOffset, mLimit = 30;
		private String[] mAncestors;
		private String mType;

		public Search(BoxSession session, String query) {
			mSession = session;
			mQuery = query.toLowerCase(Locale.ROOT);
		}

		public Search setOffset(int offset) {
			mOffset = offset;
			return this;
		}

		public Search setLimit(int limit) {
			mLimit = limit;
			return this;
		}

		public Search limitAncestorFolderIds(String[] folderIds) {
			mAncestors = folderIds;
			return this;
		}

		public Search limitType(String type) {
			mType = type;
			return this;
		}

		public BoxIteratorItems send() throws BoxException {
			mSession.checkAuthenticated();
			final BoxStore store = BoxStore.get();
			final List<BoxItem> found = new ArrayList<>();
			int skipped = 0;
			// New items are found at once, whereas Box search finds them only after indexing them.
			for (BoxStore.Item item : store.all()) {
				// Only names are matched, unlike Box search, which also matches file content,
				// descriptions and tags.
				if (item.parentId == null || !item.name.toLowerCase(Locale.ROOT).contains(mQuery)) continue;
				if (mType != null && !mType.equals(item.type)) continue;
				if (mAncestors != null && !below(store, item)) continue;
				if (skipped++ < mOffset) continue;
				if (found.size() == mLimit) break;
				found.add(BoxItem.of(item));
			}
			return new BoxIteratorItems(found);
		}

		private boolean below(BoxStore store, BoxStore.Item item) {
			for (String ancestor : mAncestors) {
				if (store.isBelow(item, ancestor)) return true;
			}
			return false;
		}
	}
}
