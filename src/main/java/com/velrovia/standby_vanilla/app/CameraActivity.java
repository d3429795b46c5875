/*
 * Marked deprecated; it only calls the superclass onCreate and sets no content view.
 */
package com.velrovia.standby_vanilla.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

@Deprecated
public class CameraActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
