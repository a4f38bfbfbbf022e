package com.brilero.app.brilero.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the app language (kor, eng, chn, jpn, esp) to the app's resources and keeps the applied
 * code as "appLocale" in pref_config.
 */
public class LanguageUtil {

    private Context context;

    public LanguageUtil(Context context) {
        this.context = context;
    }

    /** Sets the locale for the code (kor ko, eng en, chn zh, jpn ja, esp es) and saves the code. */
    public void setSystemLanguage(String code) {
        Locale locale;
        switch (Util.nvl(code)) {
            case "kor": locale = Locale.KOREAN; break;
            case "chn": locale = Locale.CHINESE; break;
            case "jpn": locale = Locale.JAPANESE; break;
            case "esp": locale = new Locale("es"); break;
            default: locale = Locale.ENGLISH; break;
        }
        Locale.setDefault(locale);
        Resources res = context.getApplicationContext().getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
        if (res != context.getResources()) {
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("pref_config", Context.MODE_PRIVATE).edit();
        editor.putString("appLocale", code);
        editor.commit();
    }

    /** The code of the language the resources use now: kor, eng, chn, jpn or esp ("eng" otherwise). */
    public String getSystemLanguage() {
        switch (context.getResources().getConfiguration().locale.getLanguage()) {
            case "ko": return "kor";
            case "zh": return "chn";
            case "ja": return "jpn";
            case "es": return "esp";
            default: return "eng";
        }
    }
}
