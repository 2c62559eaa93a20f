/*
 * Abstract content provider base that keeps one static UriMatcher, created empty with NO_MATCH as
 * the code for unmatched URIs, and a database helper the constructor leaves null.
 */
package com.pelnelor.tina.android.db.api.provider;

import android.content.ContentProvider;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class BaseProvider extends ContentProvider {
	/** 此内容提供对应的UriMatcher */
	private static final UriMatcher uriMatcher;
	private SQLiteOpenHelper dbHelper; 

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	}

	public BaseProvider() {
		super();
		dbHelper = null;
	}
}
