/*
 * Wraps another resource loader and hands almost every call straight to it. The exception is
 * reading a file as a string: the loaded text gets its ${name} tokens replaced with template
 * variables. The constructor copies two maps, one of template variables and one of environment
 * values. The environment map is shown only through the ${__ENV__} token, which exists in
 * debuggable builds alone. Streams, URL reads, images, downloads and the image registry all pass
 * through unchanged.
 */
package net.jalsavo.papyrus;

import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusTemplateResourceLoader extends PapyrusResourceLoader {

    /**
     * Every overridden call is delegated to this loader, and it also supplies the raw text that
     * gets templated.
     */
    protected PapyrusResourceLoader mBaseLoader;
    protected HashMap<String, String> mTemplateVariables;
    protected HashMap<String, String> mEnvironment;

    public PapyrusTemplateResourceLoader(PapyrusResourceLoader baseLoader, HashMap<String, String> environment, HashMap<String, String> templateVariables) {
        mBaseLoader = baseLoader;
        // Copying into fresh HashMaps means later edits to the caller's maps are not seen by this
        // loader.
        mTemplateVariables = new HashMap<String, String>(BKHashMap.safeDictionary(templateVariables));
        mEnvironment = new HashMap<String, String>(BKHashMap.safeDictionary(environment));
    }

    @Override
    public String getResourcePathWithName(String resourceId) {
        return mBaseLoader.getResourcePathWithName(resourceId);
    }

    @Override
    public String getResourcePathWithName(String resourceId, String directory) {
        return mBaseLoader.getResourcePathWithName(resourceId, directory);
    }

    @Override
    public String getDataPathWithName(String filePath) {
        return mBaseLoader.getDataPathWithName(filePath);
    }

    @Override
    public String getDataPathWithName(String filePath, String directory) {
        return mBaseLoader.getDataPathWithName(filePath, directory);
    }

    /**
     * Loads the file through the base loader and replaces each ${name} with its template variable.
     */
    @Override
    public String getStringWithContentsOfFile(String filePath) {
        String string = mBaseLoader.getStringWithContentsOfFile(filePath);

        if (string != null && mTemplateVariables != null) {
            // Keyed by the whole matched token, so a variable used several times is looked up once
            // and then replaced at every occurrence.
            HashMap<String, String> replacements = new HashMap<String, String>();

            // Matches "${", one or more characters other than "}", then "}", with group 1 holding
            // the name. In "Hi ${who}!" the match is "${who}" and the name is "who". An empty
            // "${}" does not match and stays in the text.
            Pattern regex = Pattern.compile("\\$\\{([^\\}]+)\\}");
            Matcher matcher = regex.matcher(string);
            while (matcher.find()) {
                String matchString = string.substring(matcher.start(0), matcher.end(0));
                String varName = string.substring(matcher.start(1), matcher.end(1));
                String varValue = BKHashMap.getStringForKey(mTemplateVariables, varName);
                if (BaseKit.isDebuggable() && varValue == null) {
                    Log.d("TemplateLoader", String.format("variable not found: %s", matchString));
                }
                // A missing variable becomes the empty string, so with no "who" variable, "Hi
                // ${who}!" turns into "Hi !".
                replacements.put(matchString, varValue != null ? varValue : "");
            }

            if (BaseKit.isDebuggable()) {
                // These puts come after the scan, so in debuggable builds the dumps of both maps
                // replace any template variable named __DATA__ or __ENV__.
                replacements.put("${__DATA__}", getDescriptionForDataDict(mTemplateVariables));
                replacements.put("${__ENV__}", getDescriptionForDataDict(mEnvironment));
            }

            // String.replace swaps literal text, not a regex, so values may contain $ or
            // backslashes. Tokens are replaced in HashMap iteration order. If an inserted value
            // itself contains another token, whether that token also gets expanded depends on that
            // order.
            for (String matchString : replacements.keySet()) {
                String varValue = replacements.get(matchString);
                string = string.replace(matchString, varValue);
            }
        }

        return string;
    }

    @Override
    public String getStringWithContentsOfURL(Uri url) {
        return mBaseLoader.getStringWithContentsOfURL(url);
    }

    @Override
    public InputStream getStreamWithContentsOfFile(String filePath) {
        return mBaseLoader.getStreamWithContentsOfFile(filePath);
    }

    @Override
    public InputStream getStreamWithContentsOfURL(Uri url) {
        return mBaseLoader.getStreamWithContentsOfURL(url);
    }

    @Override
    public PapyrusImage loadImageNamed(String filePath, boolean landscape, boolean doublePage) {
        return mBaseLoader.loadImageNamed(filePath, landscape, doublePage);
    }

    @Override
    public PapyrusImageSpec selectImageNamed(String filePath, boolean landscape, boolean doublePage) {
        return mBaseLoader.selectImageNamed(filePath, landscape, doublePage);
    }

    @Override
    public void cacheImageForName(PapyrusImage image, String filePath, boolean landscape, boolean doublePage) {
        mBaseLoader.cacheImageForName(image, filePath, landscape, doublePage);
    }

    @Override
    public PapyrusImage cachedImageNamed(String filePath, boolean landscape, boolean doublePage) {
        return mBaseLoader.cachedImageNamed(filePath, landscape, doublePage);
    }

    @Override
    public PapyrusImage loadThumbnailImageNamed(String filePath, boolean landscape, boolean doublePage, Size thumbSize) {
        return mBaseLoader.loadThumbnailImageNamed(filePath, landscape, doublePage, thumbSize);
    }

    @Override
    public Size getSizeForImageNamed(String filePath, boolean landscape, boolean doublePage) {
        return mBaseLoader.getSizeForImageNamed(filePath, landscape, doublePage);
    }

    @Override
    public boolean downloadImageNamed(String resourceId, boolean landscape, boolean doublePage) {
        return mBaseLoader.downloadImageNamed(resourceId, landscape, doublePage);
    }

    @Override
    public boolean downloadAppIconForIdentifier(String contentId) {
        return mBaseLoader.downloadAppIconForIdentifier(contentId);
    }

    @Override
    public boolean downloadCoverImageForIdentifier(String contentId) {
        return mBaseLoader.downloadCoverImageForIdentifier(contentId);
    }

    // ----- Description -----

    protected String getDescriptionForDataDict(HashMap<String, String> dict) {
        // Writes one "key: value" line per entry in sorted key order, joined by newlines with no
        // trailing newline. For example, {b=2, a=1} gives "a: 1\nb: 2", and an empty map gives the
        // empty string.
        StringBuilder s = new StringBuilder();
        for (String key : BKArrayList.getSortedArray(dict.keySet())) {
            String value = dict.get(key);
            if (s.length() > 0) {
                s.append("\n");
            }
            s.append(String.format("%s: %s", key, value));
        }
        return s.toString();
    }

    // ----- Image Registry -----

    @Override
    public PapyrusImageRegistry getImageRegistry() {
        return mBaseLoader.getImageRegistry();
    }

}
