/*
 * Keeps a Context for classes in this package; label starts null.
 */
package brivaza.androidnin1.model;

import android.content.Context;

/**
 * 描述: 上下文Holder
 */
public final class ContextHolder {
    Context context;
    String label;

    public ContextHolder(Context context){
        this.context=context;
    }
}
