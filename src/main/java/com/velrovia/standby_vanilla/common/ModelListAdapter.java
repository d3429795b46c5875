/*
 * Generic list adapter base that keeps its rows in ArrayAdapter's own storage and replaces them
 * all at once through setData. It passes resource id 0 to ArrayAdapter, so subclasses build their
 * own row views.
 */
package com.velrovia.standby_vanilla.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.widget.ArrayAdapter;

import com.velrovia.standby_vanilla.util.L;

import java.util.List;

public abstract class ModelListAdapter<ModelClass> extends ArrayAdapter<ModelClass> {
    @SuppressWarnings({ "UnusedDeclaration" })
    public ModelListAdapter(Context context) {
        this(context, null);
    }

    public ModelListAdapter(Context context, List<ModelClass> data) {
        super(context, 0);
        setData(data);
    }

    @SuppressLint("NewApi")
    public void setData(List<ModelClass> data) {
        L.d("setData");

        // Clearing first makes setData a full replacement, and a null list leaves the adapter
        // empty instead of throwing.
        clear();
        if (data != null) {
            // ArrayAdapter.addAll exists only from API 11 (Honeycomb), so older devices add items
            // one at a time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                addAll(data);
            } else {
                for (ModelClass item : data) {
                    add(item);
                }
            }
        }
        notifyDataSetChanged();
    }
}
