/*
 * Lets the user pick the app language. The current language is shown as a display label, and
 * tapping the label or the arrow opens a list picker of language tags. Choosing one updates the
 * label, stores the locale through LocaleManager and shows the loading overlay. Half a second
 * later it hides the overlay and closes the screen. The back row closes the screen without
 * changes.
 */
package com.Melberel.EnJet.About;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.utility.LocaleManager;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator.RestEnum;

import connect.gson.metadata.GsonRules.LanguageType;

import java.util.ArrayList;
import java.util.List;

public class AboutLanguageSettingActivity extends BaseActivity {
    private static final boolean DEBUG = false;

    private static final String TAG = "AboutLanguageSetting";

    private TextView textview_language;
    private ImageView language_go;
    private RelativeLayout layout_back;
    private RelativeLayout layoutLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            int flags = decorView.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        setContentView(R.layout.activity_about_language_setting);
        // Views are looked up before listeners and the initial label are set, because both later
        // steps dereference these fields.
        findViews();
        setListeners();
        initView();
    }

    private void findViews() {
        textview_language =  (TextView) findViewById(R.id.textview_language);
        language_go = (ImageView) findViewById(R.id.language_go);
        layout_back = (RelativeLayout) findViewById(R.id.layout_back);
        layoutLoading = (RelativeLayout) findViewById(R.id.layout_loading);
    }

    private void setListeners() {
        textview_language.setOnClickListener(v -> showLanguagePicker());

        language_go.setOnClickListener(v -> showLanguagePicker());

        layout_back.setOnClickListener(v -> finish());
    }

    private void initView() {
        // Maps the stored language tag back to a LanguageType. A tag with no match yields null,
        // which falls back to Auto.
        LanguageType langType = (LanguageType) RestEnum.fromTag(LanguageType.class, LocaleManager.getLanguage(this));
        if (langType == null) langType = LanguageType.Auto;
        textview_language.setText(langType.getDisplayTag(this));
    }

    private void showLanguagePicker() {
        List<Object> langTypes = RestEnum.getTags(LanguageType.class, true);
        List<Object> objs = new ArrayList<>();
        // The picker callback indexes this copy by picker position, so its order has to stay the
        // order of the list handed to the picker.
        for (Object obj : langTypes) objs.add(obj);
        // The current selection is passed as the shown label, trimmed and upper-cased.
        String currentLang = textview_language.getText().toString().trim().toUpperCase();
        NVMUtils.showEnumListPicker(this, objs, currentLang, p -> {
            updateProgress(null, true);

            NumberPicker picker = (NumberPicker) p;
            // The picker's value is taken as an index into objs; for example, value 2 picks the
            // third tag.
            LanguageType newLang = (LanguageType) objs.get(picker.getValue());
            textview_language.setText(newLang.getDisplayTag(this));

            LocaleManager.setLocale(this, newLang);

            // Close after a short delay.
            textview_language.postDelayed(() -> {
                // Runs 500 ms after the pick, so the loading overlay stays up briefly after the
                // locale change before the activity finishes.
                updateProgress(null, false);

                finish();
            }, 500);
        });
    }

    @Override
    public void updateProgress(LoadingFragment fragment, boolean bShow) {
        // GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
        layoutLoading.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }
}
