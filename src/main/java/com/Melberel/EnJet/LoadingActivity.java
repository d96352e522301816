/*
 * Declares the updateProgress callback that each subclass must implement, taking a LoadingFragment
 * and an add flag.
 */
package com.Melberel.EnJet;

import androidx.appcompat.app.AppCompatActivity;

import com.Melberel.EnJet.fragment.LoadingFragment;

public abstract class LoadingActivity extends AppCompatActivity {

    public abstract void updateProgress(LoadingFragment fragment, boolean add);
}
