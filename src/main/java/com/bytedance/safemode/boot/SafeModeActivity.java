/*
 * Builds the safe mode screen in code: a title headed by the flavor's label, the number of failed
 * starts in a row, and a button that hands this activity to SafeModeV4.applyRecovery.
 */
package com.bytedance.safemode.boot;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.safemode.SafeModeV4;
import com.bytedance.safemode.ui.UiManager;

/**
 * The screen every activity becomes in safe mode. Its views are built in code, as a library jar
 * carries no resources.
 */
public class SafeModeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The label comes from the flavor info read for this activity, the same source the block
        // screen uses for its title.
        final String label = UiManager.getFlavorInfo(this).label;

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final TextView title = new TextView(this);
        title.setText(label + "运行异常，已进入安全模式");
        layout.addView(title);

        final TextView crashCount = new TextView(this);
        // The count is read once, when the screen is created, and does not update while it is
        // shown.
        crashCount.setText("连续启动失败 " + SafeModeV4.getCrashCount() + " 次");
        layout.addView(crashCount);

        final Button recovery = new Button(this);
        recovery.setText("修复并重启");
        recovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SafeModeV4.applyRecovery(SafeModeActivity.this);
            }
        });
        layout.addView(recovery);

        setContentView(layout);
    }
}
