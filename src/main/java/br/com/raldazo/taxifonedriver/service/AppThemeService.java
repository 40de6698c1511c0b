/*
 * Applies an Activity's look from stored preferences. setAppTheme picks the light or dark style
 * from the theme name in Preferences and lays the medium font style over it. updateFontSize
 * applies the font style that matches the "fontSizePref" value in the default shared preferences.
 * setFontScale rescales text through the resources configuration. setAppTheme and updateFontSize
 * return this so they can be chained, and because they call setTheme they have to run before the
 * Activity inflates its views.
 */
package br.com.raldazo.taxifonedriver.service;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import br.com.raldazo.taxifonedriver.R;

public class AppThemeService {

    /**
     * Not final; compared with the theme name held in Preferences.
     */
    public static String APP_THEME_NAME_DARK = "APP_THEME_NAME_DARK";
    public static String APP_THEME_NAME_LIGHT = "APP_THEME_NAME_LIGHT";
    public static final float FONT_SIZE_MEDIUM_SCALE = 1f;
    public static final float FONT_SIZE_LARGE_SCALE = 1.1f;
    public static final float FONT_SIZE_EXTRALARGE_SCALE = 1.2f;
    private Activity activity;

    private int lightAppTheme;
    private int darkAppTheme;

    public AppThemeService(Activity appCompatActivity) {
        this.activity = appCompatActivity;
        lightAppTheme = R.style.AppTheme;
        darkAppTheme = R.style.AppTheme_Dark;
    }

    /**
     * Lets a caller supply its own light and dark style resources in place of AppTheme and
     * AppTheme_Dark.
     */
    public AppThemeService(Activity appCompatActivity, int lightAppThemeResourceId, int darkAppThemeResourceId) {
        this.activity = appCompatActivity;
        lightAppTheme = lightAppThemeResourceId;
        darkAppTheme = darkAppThemeResourceId;
    }

    public static boolean isAppThemeLight(Context context) {
        return Preferences.getInstance(context).getAppThemeName().equals(APP_THEME_NAME_LIGHT);
    }

    public int getLightAppTheme() {
        return lightAppTheme;
    }

    public int getDarkAppTheme() {
        return darkAppTheme;
    }

    /**
     * Any name other than APP_THEME_NAME_LIGHT maps to the dark theme.
     */
    private int getAppThemeResId(String appThemeName) {
        return appThemeName.equals(APP_THEME_NAME_LIGHT) ? getLightAppTheme() : getDarkAppTheme();
    }

    public AppThemeService setAppTheme() {
        int themeResId = getAppThemeResId(Preferences.getInstance(activity).getAppThemeName());
        activity.setTheme(themeResId);
        // Applied after the base theme so the medium font attributes lie over it; updateFontSize
        // can then lay a different size on top.
        activity.setTheme(R.style.FontStyle_Medium);
        return this;
    }

    public AppThemeService updateFontSize() {
        int currentTheme = 0;
        String DEFAULT_VALUE_MEDIUM = activity.getString(R.string.font_size_default_value);
        String fontSize = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("fontSizePref", DEFAULT_VALUE_MEDIUM);
        // A value that matches none of the three sizes leaves currentTheme at 0, which is passed
        // to setTheme unchanged.
        currentTheme = fontSize.equals(activity.getString(R.string.font_size_medium_value)) ? R.style.FontStyle_Medium :
                fontSize.equals(activity.getString(R.string.font_size_large_value)) ? R.style.FontStyle_Large :
                        fontSize.equals(activity.getString(R.string.font_size_extralarge_value)) ? R.style.FontStyle_ExtraLarge : currentTheme;
        activity.setTheme(currentTheme);
        return this;
    }

    public void setFontScale() {
        //lê o tamanho de fonte escolhido
        String key = "fontSizePref";
        String DEFAULT_VALUE_MEDIUM = activity.getString(R.string.font_size_default_value);
        String fontSize = PreferenceManager.getDefaultSharedPreferences(activity).getString(key, DEFAULT_VALUE_MEDIUM);


        //escalas de fontes
        float scale = FONT_SIZE_MEDIUM_SCALE;
        // A value that matches none of the sizes keeps the medium scale of 1.
        scale = fontSize.equals(activity.getString(R.string.font_size_medium_value)) ? FONT_SIZE_MEDIUM_SCALE :
                fontSize.equals(activity.getString(R.string.font_size_large_value)) ? FONT_SIZE_LARGE_SCALE :
                        fontSize.equals(activity.getString(R.string.font_size_extralarge_value)) ? FONT_SIZE_EXTRALARGE_SCALE : scale;

        //obtém a escala padrão do android de acordo com as configurações de acessibilidade
        float fontScale = Settings.System.getFloat(activity.getContentResolver(), Settings.System.FONT_SCALE, 1.0f);

        //calcula a escala que devera ser aplicada de acordo com a fonte selecionada e a escala padrão do android
        scale = fontScale * scale;

        //aplica a escala
        Configuration configuration = activity.getResources().getConfiguration();
        // Example: the large size, 1.1, times a system scale of 1.3 gives 1.43, which replaces the
        // configuration's fontScale.
        configuration.fontScale = scale;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Fills metrics from the default display before scaledDensity is recomputed; with density
        // 2 and scale 1.43, scaledDensity becomes 2.86.
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        // Pushes the configuration into the base context's resources, so later text sizing uses
        // the new scale.
        activity.getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }
}
