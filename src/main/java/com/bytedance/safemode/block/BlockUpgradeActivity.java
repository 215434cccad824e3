/*
 * Builds the block screen in code: a title headed by the flavor's label, and a button that opens
 * the flavor's upgrade link through a VIEW intent.
 */
package com.bytedance.safemode.block;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.safemode.resource.FlavorInfo;
import com.bytedance.safemode.ui.UiManager;

/**
 * The screen every activity becomes in block mode: this version may no longer run.
 */
public class BlockUpgradeActivity extends Activity {
    private static final String TAG = "BlockUpgradeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flavor info supplies both the label in the title and the link the button opens.
        final FlavorInfo flavorInfo = UiManager.getFlavorInfo(this);

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final TextView title = new TextView(this);
        title.setText(flavorInfo.label + "当前版本已停用，请升级到最新版本");
        layout.addView(title);

        final Button upgrade = new Button(this);
        upgrade.setText("立即升级");
        upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The intent is built at tap time from the link as it stands.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(flavorInfo.link)));
                } catch (Throwable e) {
                    // A failure to open the link, such as no app that handles the VIEW intent, is
                    // logged and the screen stays as it is.
                    Log.e(TAG, "[-]open upgrade link fail: " + flavorInfo.link, e);
                }
            }
        });
        layout.addView(upgrade);

        // The views have no ids or resources; the whole screen is the layout built above.
        setContentView(layout);
    }
}
