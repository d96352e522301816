/*
 * Stores the user's chosen language as a tag in private shared preferences and applies the
 * matching Locale to a Context's resources. Both onAttach overloads read the stored tag and map it
 * to a LanguageType through AttributeValidator.RestEnum.fromTag, falling back to Auto when that
 * lookup yields null. They then pass the type to setLocale, which writes the tag back and updates
 * the resource configuration. getLocale and getLanguage read the same preference without touching
 * resources. Every read and write uses the same file name and key constants, so changing either
 * one loses any language saved under the old names.
 */
package com.Melberel.EnJet.utility;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.gson.metadata.GsonRules;

import java.util.Locale;

public class LocaleManager {
    private static final String TAG = LocaleManager.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final String KEY_SHARED_PREFERENCES_LANGUAGE = "KEY_SHARED_PREFERENCES_LANGUAGE2";
    private static final String KEY_LANGUAGE = "KEY_LANGUAGE";

    /**
     * Only reads: resolves the saved tag to its Locale without persisting or changing any
     * resources, so it is safe to call before or after onAttach.
     */
    public static Locale getLocale(Context paramContext) {
        GsonRules.LanguageType type = (GsonRules.LanguageType)AttributeValidator.RestEnum.fromTag(GsonRules.LanguageType.class, getLanguage(paramContext));
        if (type == null) {
            type = GsonRules.LanguageType.Auto;
        }
        return type.getLocale();
    }

    public static Context onAttach(Context paramContext) {
        // The tag read here is the one setLocale stores, so after the first call the saved choice
        // is simply re-applied and re-saved each time a context is attached.
        String str = getPersistedData(paramContext, Locale.getDefault().getLanguage());
        GsonRules.LanguageType languageType = (GsonRules.LanguageType) AttributeValidator.RestEnum.fromTag(GsonRules.LanguageType.class, str);
        if (languageType == null) {
            languageType = GsonRules.LanguageType.Auto;
        }
        // Returns the Context that updateResource returns, which is the same object passed in with
        // its resources updated.
        return setLocale(paramContext, languageType);
    }

    /**
     * Behaves exactly like the one-argument overload; the extra argument only reaches
     * getPersistedData.
     */
    public static Context onAttach(Context paramContext, String paramString) {
        String str = getPersistedData(paramContext, paramString);
        GsonRules.LanguageType languageType = (GsonRules.LanguageType) AttributeValidator.RestEnum.fromTag(GsonRules.LanguageType.class, str);
        if (languageType == null) {
            languageType = GsonRules.LanguageType.Auto;
        }
        return setLocale(paramContext, languageType);
    }

    /**
     * Returns the raw stored tag, or Auto's tag when nothing has been saved yet; the tag is not
     * validated here.
     */
    public static String getLanguage(Context paramContext) {
        return getPersistedData(paramContext, GsonRules.LanguageType.Auto.getTag());
    }

    //Set the app (resource) language according to given language enum
    public static Context setLocale(Context paramContext, GsonRules.LanguageType paramLanguage) {
        // Persisting before updating resources means a later getLanguage or getLocale reports the
        // new choice. apply() writes to disk asynchronously, but the in-memory preferences are
        // updated at once.
        persist(paramContext, paramLanguage.getTag());
        return updateResource(paramContext, paramLanguage.getLocale());
    }

    // The stored language is returned as is; without one, Auto is used regardless of defaultValue
    private static String getPersistedData(Context paramContext, String defaultValue) {
        return paramContext.getSharedPreferences(KEY_SHARED_PREFERENCES_LANGUAGE, Context.MODE_PRIVATE)
                .getString(KEY_LANGUAGE, GsonRules.LanguageType.Auto.getTag());
    }

    private static void persist(Context paramContext, String paramString) {
        SharedPreferences.Editor editor = paramContext.getSharedPreferences(KEY_SHARED_PREFERENCES_LANGUAGE, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_LANGUAGE, paramString);
        editor.apply();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Context updateResources(Context paramContext, String paramString) {
        Locale locale = new Locale(paramString);

        Configuration localConfiguration = paramContext.getResources().getConfiguration();
        LocaleList localeList = new LocaleList(locale);
        LocaleList.setDefault(localeList);
        localConfiguration.setLocales(localeList);

        return paramContext.createConfigurationContext(localConfiguration);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static Context updateResourcesLegacy(Context paramContext, String paramString) {
        Locale locale = new Locale(paramString);
        locale.setDefault(locale);

        Resources localResources = paramContext.getResources();
        Configuration localConfiguration = localResources.getConfiguration();
        localConfiguration.locale = locale;
        localConfiguration.setLayoutDirection(locale);

        localResources.updateConfiguration(localConfiguration, localResources.getDisplayMetrics());

        return paramContext;
    }

    /**
     * Changes the Configuration object held by the given context's Resources in place, then pushes
     * it back with updateConfiguration; no new Context is created, so the caller gets back the
     * same instance.
     */
    private static Context updateResource(Context paramContext, Locale newLocale) {
        Resources resources = paramContext.getResources();
        Configuration configuration = resources.getConfiguration();

        // setLocale sets the primary locale and layout direction; on N and later the full locale
        // list is also replaced below so it holds only this locale.
        configuration.setLocale(newLocale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(new LocaleList(newLocale));
        }

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return paramContext;
    }
}
