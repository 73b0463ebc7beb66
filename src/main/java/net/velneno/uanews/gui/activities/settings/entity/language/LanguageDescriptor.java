/*
 * Immutable pair of a language string and the preferences value that stands for it. Both are set
 * once in the constructor and only read afterwards.
 */
package net.velneno.uanews.gui.activities.settings.entity.language;

public class LanguageDescriptor {
    private final String languageString;
    private final String prefsValue;

    public LanguageDescriptor(String languageString, String prefsValue) {
        this.languageString = languageString;
        this.prefsValue = prefsValue;
    }

    public String getLanguageString() {
        return languageString;
    }


    public String getPrefsValue() {
        return prefsValue;
    }
}
