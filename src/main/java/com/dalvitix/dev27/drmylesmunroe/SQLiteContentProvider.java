/*
 * Abstract ContentProvider base that holds only a per-thread Boolean flag.
 */
package com.dalvitix.dev27.drmylesmunroe;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{

	private final ThreadLocal<Boolean> notifyEnabled = new ThreadLocal<Boolean>();
}
