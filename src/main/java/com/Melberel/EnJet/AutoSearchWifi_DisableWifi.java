/*
 * A screen that only shows its layout; the progress callback inherited from the base activity is
 * left empty, so updates are ignored.
 */
package com.Melberel.EnJet;

import android.os.Bundle;

import com.Melberel.EnJet.fragment.LoadingFragment;

public class AutoSearchWifi_DisableWifi extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_search_wifi__disable_wifi);

    }

    @Override
    public void updateProgress(LoadingFragment fragment, boolean Progress) {

    }
}
