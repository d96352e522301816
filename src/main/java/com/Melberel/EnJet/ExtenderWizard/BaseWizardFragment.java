package com.Melberel.EnJet.ExtenderWizard;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.BaseActivity;

/**
 * Base of the setup wizard's and the extender wizard's pages: each page is hosted by its wizard
 * activity, goes on with goNext(), back with the host's back handling, and leaves the wizard with
 * goCancel().
 */
public abstract class BaseWizardFragment<T extends BaseActivity> extends Fragment {

    @SuppressWarnings("unchecked")
    public T getRootActivity() {
        return (T) getActivity();
    }

    public abstract void goNext();

    public void goBack() {
        getRootActivity().onBackPressed();
    }

    public void goCancel() {
        getRootActivity().finish();
    }
}
