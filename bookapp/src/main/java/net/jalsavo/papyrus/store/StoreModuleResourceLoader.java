/*
 * Resolves resources for one module of a catalog by routing each lookup to one of two loaders.
 * Names starting with "~/" go, with that prefix stripped, to the catalog's own loader. All other
 * names go to a loader scoped to the module. Calls that take a path, a URL or an identifier
 * instead of a name go to the catalog loader, as does the image registry. Both loaders are fixed
 * at construction.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;

import java.io.InputStream;

import net.jalsavo.papyrus.PapyrusCatalogResourceLoader;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusImageRegistry;
import net.jalsavo.papyrus.PapyrusImageSpec;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.sbml.Size;

public class StoreModuleResourceLoader extends PapyrusResourceLoader {

	/**
	 * The catalog's loader, used for "~/" names and for every call that takes no resource name.
	 */
	protected PapyrusResourceLoader mBaseLoader;
	/**
	 * Built from the catalog's inner catalog and the module name; it serves every name without the
	 * "~/" prefix.
	 */
	protected PapyrusResourceLoader mModuleLoader;
	
	public StoreModuleResourceLoader(StoreCatalog catalog, String module) {
		mBaseLoader = catalog.getResourceLoader();
		mModuleLoader = new PapyrusCatalogResourceLoader(catalog.getCatalog(), module);
	}
	
	@Override
	public String getResourcePathWithName(String name) {
		// E.g. "~/logo.png" is looked up as "logo.png" in the catalog loader, while "logo.png"
		// goes to the module loader. Only the exact two-character prefix "~/" switches loaders,
		// and a null name throws.
		return name.startsWith("~/") ? mBaseLoader.getResourcePathWithName(name.substring(2)) : mModuleLoader.getResourcePathWithName(name);
	}

	@Override
	public String getResourcePathWithName(String name, String directory) {
		return name.startsWith("~/") ? mBaseLoader.getResourcePathWithName(name.substring(2), directory) : mModuleLoader.getResourcePathWithName(name, directory);
	}
	
	@Override
	public String getDataPathWithName(String name) {
		return name.startsWith("~/") ? mBaseLoader.getDataPathWithName(name.substring(2)) : mModuleLoader.getDataPathWithName(name);
	}

	@Override
	public String getDataPathWithName(String name, String directory) {
		return name.startsWith("~/") ? mBaseLoader.getDataPathWithName(name.substring(2), directory) : mModuleLoader.getDataPathWithName(name, directory);
	}
	
	@Override
	public String getStringWithContentsOfFile(String path) {
		// Paths are already resolved, so they are read through the catalog loader whichever loader
		// produced them.
		return mBaseLoader.getStringWithContentsOfFile(path);
	}

	@Override
	public String getStringWithContentsOfURL(Uri URL) {
		return mBaseLoader.getStringWithContentsOfURL(URL);
	}

	@Override
	public InputStream getStreamWithContentsOfFile(String path) {
		return mBaseLoader.getStreamWithContentsOfFile(path);
	}

	@Override
	public InputStream getStreamWithContentsOfURL(Uri URL) {
		return mBaseLoader.getStreamWithContentsOfURL(URL);
	}

	@Override
	public PapyrusImage loadImageNamed(String name, boolean landscape, boolean twoSided) {
		return name.startsWith("~/") ? mBaseLoader.loadImageNamed(name.substring(2), landscape, twoSided) : mModuleLoader.loadImageNamed(name, landscape, twoSided);
	}

	@Override
	public PapyrusImageSpec selectImageNamed(String name, boolean landscape, boolean twoSided) {
		return name.startsWith("~/") ? mBaseLoader.selectImageNamed(name.substring(2), landscape, twoSided) : mModuleLoader.selectImageNamed(name, landscape, twoSided);
	}

	@Override
	public void cacheImageForName(PapyrusImage image, String name, boolean landscape, boolean twoSided) {
		// Uses the same prefix rule as cachedImageNamed, so an image cached under "~/x" is found
		// again by asking for "~/x", in the catalog loader's cache under "x".
		if (name.startsWith("~/")) {
			mBaseLoader.cacheImageForName(image, name.substring(2), landscape, twoSided);
		} else {
			mModuleLoader.cacheImageForName(image, name, landscape, twoSided);
		}
	}

	@Override
	public PapyrusImage cachedImageNamed(String name, boolean landscape, boolean twoSided) {
		return name.startsWith("~/") ? mBaseLoader.cachedImageNamed(name.substring(2), landscape, twoSided) : mModuleLoader.cachedImageNamed(name, landscape, twoSided);
	}

	@Override
	public PapyrusImage loadThumbnailImageNamed(String name, boolean landscape, boolean twoSided, Size maxSize) {
		return name.startsWith("~/") ? mBaseLoader.loadThumbnailImageNamed(name.substring(2), landscape, twoSided, maxSize) : mModuleLoader.loadThumbnailImageNamed(name, landscape, twoSided, maxSize);
	}
	
	@Override
	public Size getSizeForImageNamed(String name, boolean landscape, boolean twoSided) {
		return name.startsWith("~/") ? mBaseLoader.getSizeForImageNamed(name.substring(2), landscape, twoSided) : mModuleLoader.getSizeForImageNamed(name, landscape, twoSided);
	}

	@Override
	public boolean downloadImageNamed(String name, boolean landscape, boolean twoSided) {
		// Downloads split the same way, so a "~/" image is fetched by the catalog loader under its
		// stripped name.
		return name.startsWith("~/") ? mBaseLoader.downloadImageNamed(name.substring(2), landscape, twoSided) : mModuleLoader.downloadImageNamed(name, landscape, twoSided);
	}
	
	@Override
	public boolean downloadAppIconForIdentifier(String identifier) {
		// Icon and cover downloads take an identifier rather than a name, so there is no prefix to
		// check and the catalog loader handles them.
		return mBaseLoader.downloadAppIconForIdentifier(identifier);
	}

	@Override
	public boolean downloadCoverImageForIdentifier(String identifier) {
		return mBaseLoader.downloadCoverImageForIdentifier(identifier);
	}

	@Override
	public PapyrusImageRegistry getImageRegistry() {
		// Returns the catalog loader's registry; this class keeps no registry of its own.
		return mBaseLoader.getImageRegistry();
	}
}
