/*
 * Abstract ContentProvider base that holds one per-thread Boolean flag.
 */
package com.mivorio.dev130378.app204275;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
