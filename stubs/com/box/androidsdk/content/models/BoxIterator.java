/*
 * Stand-in for the Box Android SDK's result list (the SDK is not served).
 */
package com.box.androidsdk.content.models;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BoxIterator<E extends BoxJsonObject> implements Iterable<E> {
	private final List<E> mEntries;

	BoxIterator(List<E> entries) {
		mEntries = new ArrayList<>(entries);
	}

	public int size() {
		return mEntries.size();
	}

	public E get(int index) {
		return mEntries.get(index);
	}

	@Override
	public Iterator<E> iterator() {
		return mEntries.iterator();
	}
}
