/*
 * Holds the toolbar colours parsed from the site config's theme object. NavigationLinksParser
 * loads it, hands it to Site and calls apply. apply posts the change to the current activity's UI
 * thread, because the parsing runs off it.
 */
package app.site;

import android.graphics.Color;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.JsonNode;

import modolabs.kurogo.activity.ModuleActivity;
import modolabs.kurogo.application.KurogoApplication;

/**
 * The site's colours for the navigation bar.
 */
public class SiteTheme {
    /**
     * Packed ARGB colour ints; null means the theme gave no value.
     */
    public Integer navbarBackgroundColor;
    public Integer navbarTextColor;

    /**
     * Reads {"navbarBackgroundColor": "#rrggbb", "navbarTextColor": "#rrggbb"}; a missing colour
     * stays null and leaves the toolbar's own.
     */
    public void load(JsonNode theme) {
        navbarBackgroundColor = color(theme, "navbarBackgroundColor");
        navbarTextColor = color(theme, "navbarTextColor");
    }

    private static Integer color(JsonNode theme, String name) {
        // Color.parseColor accepts "#rrggbb" or "#aarrggbb" and throws IllegalArgumentException
        // for anything else.
        return theme.hasNonNull(name) ? Color.parseColor(theme.get(name).asText()) : null;
    }

    /**
     * Colours the toolbar of the current ModuleActivity, on its UI thread.
     */
    public void apply() {
        AppCompatActivity current = KurogoApplication.instance.getCurrentActivity();
        // When there is no current activity, or it is not a ModuleActivity, nothing is coloured.
        if (current instanceof ModuleActivity) {
            final ModuleActivity activity = (ModuleActivity) current;
            activity.runOnUiThread(() -> {
                Toolbar toolbar = activity.getToolbar();
                if (navbarBackgroundColor != null) {
                    toolbar.setBackgroundColor(navbarBackgroundColor);
                }
                if (navbarTextColor != null) {
                    toolbar.setTitleTextColor(navbarTextColor);
                }
            });
        }
    }
}
