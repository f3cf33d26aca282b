/*
 * Game activity that loads the publish configuration before Cocos2d-x creation, then starts the
 * purchase and web view helpers, and forwards activity results and its destruction to the purchase
 * module.
 */
package org.pg.publish;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.pg.ext.PGIAP;
import org.pg.gui.PGWebHelplerGP;

public class PublishActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loaded before super.onCreate, so the configuration is ready when the engine starts.
        PGPublishLoader.loadConfiguration(this);
        super.onCreate(savedInstanceState);
        PGIAP.Init(this, getApplicationContext());
        // mFrameLayout is created by Cocos2dxActivity during super.onCreate, so this must come
        // after it.
        new PGWebHelplerGP(this, mFrameLayout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PGIAP.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The purchase test expects this to unbind the billing service connection.
        PGIAP.onDestroy();
        super.onDestroy();
    }
}
