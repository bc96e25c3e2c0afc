/*
 * Abstract ContentProvider base whose only state is a per-thread Boolean, inTransaction.
 */
package com.mivorio.dev137436.app223576;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
