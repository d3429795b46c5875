/*
 * A ProgressDialog that keeps a reference to a BaseActivity set through setParent; the back key
 * runs the stock ProgressDialog behaviour.
 */
package com.velrovia.standby_vanilla.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.velrovia.standby_vanilla.app.BaseActivity;

@SuppressWarnings("ALL")
public class LoadingProgressDialog extends ProgressDialog {

    private BaseActivity ma;

    public LoadingProgressDialog(Context context) {
        super(context);
    }

    public void setParent(BaseActivity ba) {
        ma = ba;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
