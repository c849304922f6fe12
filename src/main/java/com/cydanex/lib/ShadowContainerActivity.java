package com.cydanex.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: it holds the web view and opens the startup gate over itself.
 */
public class ShadowContainerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Shadow.sharedInstance().setContainerActivity(this);
        startActivity(new Intent(this, ShadowDisclaimerActivity.class));
    }
}
