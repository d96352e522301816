/*
 * Base for fragments that report a loading flag to their LoadingActivity through updateProgress.
 * setLoading stores the flag and reports it at once. onResume and invokeProgress report the stored
 * flag again, so the activity's progress display matches whichever fragment is showing.
 */
package com.Melberel.EnJet.fragment;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.LoadingActivity;

public abstract class LoadingFragment extends Fragment {
    public final String TAG;

    protected LoadingActivity parent = null;
    private boolean isLoading = false;

    public LoadingFragment(String tag) {
        TAG = tag;
    }

    public LoadingFragment(String tag, LoadingActivity parent) {
        TAG = tag;
        this.parent = parent;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (parent != null) parent.updateProgress(this, isLoading);
    }

    protected void setLoading(boolean loading) {
        isLoading = loading;
        parent.updateProgress(this, loading);
    }

    public final void invokeProgress() {
        parent.updateProgress(this, isLoading);
    }

    public final boolean isLoading() {
        return isLoading;
    }
}
