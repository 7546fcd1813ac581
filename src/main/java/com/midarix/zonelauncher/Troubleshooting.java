/*
 * Shows the fixed troubleshooting layout; onCreate does nothing beyond inflating it.
 */
package com.midarix.zonelauncher;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;

public class Troubleshooting extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_troubleshooting);
    }

}
