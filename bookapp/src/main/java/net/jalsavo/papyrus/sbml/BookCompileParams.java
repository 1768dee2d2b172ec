package net.jalsavo.papyrus.sbml;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKBonParser;
import net.jalsavo.papyrus.basekit.BKHashMap;

/**
 * What Compiler.compileBook needs: the book's main files, the page layout that the book info
 * gives for the screen, and the root properties.
 */
public class BookCompileParams {
    public String[] fileNames = new String[0];
    public String layoutName;
    public ScreenSpec screenSpec;
    public Book.Layout layout = new Book.Layout();
    public PropMap props = new PropMap();

    public BookCompileParams(String[] fileNames, ScreenSpec screenSpec) {
        this.fileNames = fileNames;
        this.screenSpec = screenSpec;
        layout.pageWidth = screenSpec.width;
        layout.pageHeight = screenSpec.height;
        layout.statusBarHeight = screenSpec.statusBarHeight;
        layout.edgeBottom = screenSpec.edgeBottom;
    }

    /**
     * Reads the book info (book.bon) at bonPath: "files" lists the main document's files, and
     * "layouts" maps layout names to a layout, or to "default". The first of layoutNames that the
     * book has is used; a layout may set "page-direction" ("r2l"), "two-sided" ("yes"),
     * "page-margin-top", "-bottom", "-left", "-right" and "page-gutter-left", "-right" (lengths
     * in dp, or in px with a "px" suffix). Returns null when the info cannot be read or names
     * none of the layouts.
     */
    @SuppressWarnings("unchecked")
    public static BookCompileParams load(String bonPath, ArrayList<String> layoutNames, ScreenSpec screenSpec) {
        java.lang.Object info = BKBonParser.parseContentsOfFile(bonPath);
        if (!(info instanceof HashMap)) return null;
        HashMap<String, java.lang.Object> infoDict = (HashMap<String, java.lang.Object>)info;
        HashMap<String, java.lang.Object> layouts = BKHashMap.getDictionaryForKey(infoDict, "layouts");
        if (layouts == null) return null;

        String layoutName = null;
        for (String name : layoutNames) {
            if (layouts.get(name) != null) {
                layoutName = name;
                break;
            }
        }
        if (layoutName == null) return null;

        ArrayList<java.lang.Object> files = BKHashMap.getSafeArrayForKey(infoDict, "files");
        String[] fileNames = new String[files.size()];
        for (int i = 0; i < fileNames.length; i++) {
            fileNames[i] = String.valueOf(files.get(i));
        }

        BookCompileParams params = new BookCompileParams(fileNames, screenSpec);
        params.layoutName = layoutName;
        java.lang.Object layoutValue = layouts.get(layoutName);
        if (layoutValue instanceof HashMap) {
            HashMap<String, java.lang.Object> dict = (HashMap<String, java.lang.Object>)layoutValue;
            Book.Layout l = params.layout;
            String direction = BKHashMap.getStringForKey(dict, "page-direction", "l2r");
            l.pageDirection = direction.startsWith("r") ? Book.PAGE_DIRECTION_R2L : Book.PAGE_DIRECTION_L2R;
            l.isTwoSided = "yes".equals(BKHashMap.getStringForKey(dict, "two-sided", "no"));
            float dp = screenSpec.dpFactor;
            l.pageMarginTop = lengthForKey(dict, "page-margin-top", dp);
            l.pageMarginBottom = lengthForKey(dict, "page-margin-bottom", dp);
            l.pageMarginLeft = lengthForKey(dict, "page-margin-left", dp);
            l.pageMarginRight = lengthForKey(dict, "page-margin-right", dp);
            l.pageGutterLeft = lengthForKey(dict, "page-gutter-left", dp);
            l.pageGutterRight = lengthForKey(dict, "page-gutter-right", dp);
        }
        return params;
    }

    private static float lengthForKey(HashMap<String, java.lang.Object> dict, String key, float dpFactor) {
        java.lang.Object value = dict.get(key);
        if (value == null) return 0;
        String text = String.valueOf(value).trim();
        try {
            if (text.endsWith("px")) return Float.parseFloat(text.substring(0, text.length() - 2));
            if (text.endsWith("dp")) text = text.substring(0, text.length() - 2);
            return Float.parseFloat(text) * dpFactor;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
