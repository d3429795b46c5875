/*
 * Puts a floating launcher-icon button over other apps for as long as the service lives, but only
 * when the overlay permission is held. onCreate builds the ImageView, makes a click start
 * VoipActivity and adds the view to the WindowManager at the top-start corner; onDestroy removes
 * it. mHead stays null when the permission is missing, which is how onDestroy knows there is
 * nothing to remove.
 */
package com.velrovia.standby_vanilla.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.VoipActivity;

/**
 * While a push-to-talk call runs in the background: shows a floating button over other apps that
 * brings the running call screen (VoipActivity) back to the front.
 */
public class VoipBackgroundActiveCallService extends Service {

    private ImageView mHead;

    @Override
    public void onCreate() {
        super.onCreate();
        // Without the draw-over-other-apps permission there is no floating button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            return;
        }

        mHead = new ImageView(this);
        mHead.setImageResource(R.drawable.ic_launcher);
        // NEW_TASK is needed because a Service starts the activity; REORDER_TO_FRONT brings a
        // running VoipActivity forward instead of creating another.
        mHead.setOnClickListener(v -> startActivity(new Intent(this, VoipActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)));

        // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26 and TYPE_PHONE before that.
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath while taps on the button
        // still arrive.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(mHead, params);
    }

    @Override
    public void onDestroy() {
        if (mHead != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(mHead);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
