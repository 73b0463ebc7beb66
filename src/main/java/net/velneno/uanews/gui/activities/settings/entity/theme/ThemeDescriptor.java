/*
 * Immutable pair of a theme name and a style resource id. ThemeListAdapter shows the name and
 * compares the id with the stored theme preference.
 */
package net.velneno.uanews.gui.activities.settings.entity.theme;

public class ThemeDescriptor {
    private final String themeName;
    private final int themeId;

    public ThemeDescriptor(String themeName, int themeId) {
        this.themeName = themeName;
        this.themeId = themeId;
    }

    public String getThemeName() {
        return themeName;
    }

    public int getThemeId() {
        return themeId;
    }
}
