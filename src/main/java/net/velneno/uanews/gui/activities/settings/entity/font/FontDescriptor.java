/*
 * Describes a font family from the files in the asset folder fonts/<name>. It records which styles
 * are present and the asset path for each. parseDirectory is the only way to get an instance: it
 * classifies each file name by case-insensitive substrings and fills the style flags and the
 * style-to-path map. getFontFilePath then looks up a path by one of the four style constants.
 */
package net.velneno.uanews.gui.activities.settings.entity.font;

import android.content.Context;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class FontDescriptor {
    /**
     * These style keys are used both in linkedFiles and as the argument to getFontFilePath.
     */
    public static final int REGULAR = 1;
    public static final int BOLD = 2;
    public static final int ITALIC = 3;
    public static final int BOLD_ITALIC = 4;

    public static FontDescriptor parseDirectory(Context assetsContext, String directoryName){
        String pathname = "fonts/" + directoryName;
        String[] list = null;

        // An IOException is printed and then handled like an empty folder, so the method returns
        // null.
        try {
            list = assetsContext.getAssets().list(pathname);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The method returns null for a folder that is missing or empty, so callers must handle a
        // null descriptor.
        if(list == null || list.length <= 0) return null;

        FontDescriptor fd = new FontDescriptor();

        fd.setFamily(directoryName);

        pathname += "/";

        // The four checks are independent, so one file can match several styles. For example,
        // "X-BoldItalic.ttf" contains both "italic" and "bolditalic" and is stored under both
        // ITALIC and BOLD_ITALIC. "bold." only matches a name where bold comes right before the
        // dot, such as "X-Bold.ttf". When several files match one style, the later file in list
        // order replaces the earlier path.
        for(String fileName : list){
            if(fileName.toLowerCase().contains("regular")){
                fd.setRegular(true);
                fd.addPath(REGULAR, pathname + fileName);
            }

            if(fileName.toLowerCase().contains("bold.")){
                fd.setBold(true);
                fd.addPath(BOLD, pathname + fileName);
            }

            if(fileName.toLowerCase().contains("italic")){
                fd.setItalic(true);
                fd.addPath(ITALIC, pathname + fileName);
            }

            if(fileName.toLowerCase().contains("bolditalic")){
                fd.setBoldItalic(true);
                fd.addPath(BOLD_ITALIC, pathname + fileName);
            }
        }

        return fd;
    }

    private String family = null;
    private final Map<Integer, String> linkedFiles = new LinkedHashMap<>();

    private boolean regular = false,
            italic = false,
            bold = false,
            boldItalic = false;

    private FontDescriptor() {
    }

    private void addPath(Integer type, String path){
        linkedFiles.put(type, path);
    }

    private void setFamily(String family) {
        this.family = family;
    }

    private void setRegular(boolean regular) {
        this.regular = regular;
    }

    private void setItalic(boolean italic) {
        this.italic = italic;
    }

    private void setBold(boolean bold) {
        this.bold = bold;
    }

    private void setBoldItalic(boolean boldItalic) {
        this.boldItalic = boldItalic;
    }

    public boolean isRegular() {
        return regular;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isBoldItalic() {
        return boldItalic;
    }

    public String getFamily() {
        return family;
    }

    /**
     * Returns null when no file was found for the style, or when style is not one of the four
     * constants.
     */
    public String getFontFilePath(int style){
        if(linkedFiles.containsKey(style)) return linkedFiles.get(style);
        else return null;
    }
}
