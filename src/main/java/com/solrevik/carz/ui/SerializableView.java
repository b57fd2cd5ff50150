/*
 * Contract for views that can export their state as a key-to-value table.
 */
package com.solrevik.carz.ui;

import java.util.Hashtable;

public interface SerializableView {
	public Hashtable<String, Object> serializeView();
}
