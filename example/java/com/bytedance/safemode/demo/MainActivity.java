/*
 * The demo's launcher activity: one TextView reading "demo", which DemoLaunch reads back to show
 * that a normal start got through.
 */
package com.bytedance.safemode.demo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView text = new TextView(this);
        text.setText("demo");
        setContentView(text);
    }
}
