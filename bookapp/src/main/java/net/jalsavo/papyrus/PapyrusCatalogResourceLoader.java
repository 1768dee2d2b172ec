/*
 * Resolves a catalog's files by layering three loaders over its directories, optionally narrowed
 * to a module subdirectory: the documents data directory, the downloaded resource directory and
 * the bundled assets. Each lookup tries them in that order and stops at the first non-null result.
 * The downloaded directory is skipped while the catalog reports isEmbedded, checked on every call
 * so it follows the latest catalog load. Text results go into the inherited text cache, and data
 * paths always point into the catalog's data directory.
 */
package net.jalsavo.papyrus;

import java.io.InputStream;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusCatalogResourceLoader extends PapyrusResourceLoader {

    private PapyrusCatalog mCatalog;
    private PapyrusResourceLoader mResourceLoader;
    private PapyrusResourceLoader mDataLoader;
    private PapyrusResourceLoader mAssetLoader;

    public PapyrusCatalogResourceLoader(PapyrusCatalog catalog, String module) {
        mCatalog = catalog;
        // Each create method asks the catalog for its path, which creates the library and
        // documents directories if they are missing.
        mResourceLoader = createResourceLoaderForCatalog(catalog, module);
        mDataLoader = createDataLoaderForCatalog(catalog, module);
        mAssetLoader = createAssetLoaderForCatalog(catalog, module);
    }

    // Discard Resources

    public void discardCaches() {
        // Only the data loader's caches are discarded; the resource and asset loaders keep theirs.
        mDataLoader.discardCaches();
    }

    // Resource Locations

    public String getResourcePathWithName(String name) {
        String path = mDataLoader.getResourcePathWithName(name);
        // Skipping the downloaded directory when embedded means its files are used only while its
        // own catalog.bon is the one loaded.
        if (path == null && !mCatalog.isEmbedded())
            path = mResourceLoader.getResourcePathWithName(name);
        if (path == null)
            path = mAssetLoader.getResourcePathWithName(name);
        return path;
    }

    public String getResourcePathWithName(String name, String directory) {
        String path = mDataLoader.getResourcePathWithName(name, directory);
        if (path == null && !mCatalog.isEmbedded())
            path = mResourceLoader.getResourcePathWithName(name, directory);
        if (path == null)
            path = mAssetLoader.getResourcePathWithName(name, directory);
        return path;
    }

    public String getDataPathWithName(String name) {
        // Ignores the module and never consults the other loaders; the path is built whether or
        // not the file exists.
        return BKString.getStringByAppendingPathComponent(mCatalog.getDataPath(), name);
    }

    public String getDataPathWithName(String name, String directory) {
        String basePath = BKString.getStringByAppendingPathComponent(mCatalog.getDataPath(), directory);
        String path = BKString.getStringByAppendingPathComponent(basePath, name);
        // Creates the subdirectory but not the file, so a caller can write to the returned path
        // straight away.
        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);
        return path;
    }

    // Text Contents

    public String getStringWithContentsOfFile(String path) {
        // Only hits are cached, so a missing file is searched through all the loaders again on
        // each call; the cache key is the path alone.
        String string = mTextCache.getTextForKey(path);
        if (string == null) {
            string = mDataLoader.getStringWithContentsOfFile(path);
            if (string == null && !mCatalog.isEmbedded())
                string = mResourceLoader.getStringWithContentsOfFile(path);
            if (string == null)
                string = mAssetLoader.getStringWithContentsOfFile(path);
            if (string != null)
                mTextCache.setTextForKey(path, string);
        }
        return string;
    }

    // Image Contents

    public InputStream getStreamWithContentsOfFile(String path) {
        // Streams are not cached; the caller receives an open stream and has to close it.
        InputStream stream = mDataLoader.getStreamWithContentsOfFile(path);
        if (stream == null && !mCatalog.isEmbedded())
            stream = mResourceLoader.getStreamWithContentsOfFile(path);
        if (stream == null)
            stream = mAssetLoader.getStreamWithContentsOfFile(path);
        return stream;
    }

    // Image Management

    public PapyrusImage loadImageNamed(String name, boolean landscape, boolean twoSided) {
        PapyrusImage image = mDataLoader.loadImageNamed(name, landscape, twoSided);
        if (image == null && !mCatalog.isEmbedded())
            image = mResourceLoader.loadImageNamed(name, landscape, twoSided);
        if (image == null)
            image = mAssetLoader.loadImageNamed(name, landscape, twoSided);
        return image;
    }

    public PapyrusImageSpec selectImageNamed(String name, boolean landscape, boolean twoSided) {
        PapyrusImageSpec imageSpec = mDataLoader.selectImageNamed(name, landscape, twoSided);
        if (imageSpec == null && !mCatalog.isEmbedded())
            imageSpec = mResourceLoader.selectImageNamed(name, landscape, twoSided);
        if (imageSpec == null)
            imageSpec = mAssetLoader.selectImageNamed(name, landscape, twoSided);
        return imageSpec;
    }

    // Image Sizes

    public Size getSizeForImageNamed(String name, boolean landscape, boolean twoSided) {
        Size size = mDataLoader.getSizeForImageNamed(name, landscape, twoSided);
        if (size == null && !mCatalog.isEmbedded())
            size = mResourceLoader.getSizeForImageNamed(name, landscape, twoSided);
        if (size == null)
            size = mAssetLoader.getSizeForImageNamed(name, landscape, twoSided);
        return size;
    }

    // Image Registry

    @Override
    public PapyrusImageRegistry getImageRegistry() {
        // Only the data loader's registry is exposed, whichever loader an image actually came
        // from.
        return mDataLoader.getImageRegistry();
    }

    // Helper Methods

    protected String getUniqueKey() {
        // Keyed by the catalog identifier alone, so loaders for different modules of one catalog
        // return the same key.
        return mCatalog.getIdentifier();
    }

    /**
     * These create methods are overridable and called from the constructor, so an override runs
     * before its subclass's own field initializers.
     */
    protected PapyrusResourceLoader createResourceLoaderForCatalog(PapyrusCatalog catalog, String module) {
        String basePath = catalog.getResourcePath();
        if (module != null)
            basePath = BKString.getStringByAppendingPathComponent(basePath, module);
        return new PapyrusFileResourceLoader(basePath);
    }

    protected PapyrusResourceLoader createDataLoaderForCatalog(PapyrusCatalog catalog, String module) {
        String basePath = catalog.getDataPath();
        if (module != null)
            basePath = BKString.getStringByAppendingPathComponent(basePath, module);
        return new PapyrusFileResourceLoader(basePath);
    }

    protected PapyrusResourceLoader createAssetLoaderForCatalog(PapyrusCatalog catalog, String module) {
        String basePath = catalog.getAssetPath();
        if (module != null)
            basePath = BKString.getStringByAppendingPathComponent(basePath, module);
        return new PapyrusAssetResourceLoader(basePath);
    }

}
