/*
 * Resolves and opens book resources stored in the app's assets under a base path. When a cipher
 * key is given, every opened stream is wrapped in a decrypting stream. Single-name path lookups
 * fall back to the superclass when the asset is missing. Image requests go through a registry
 * rooted at the base path's Images folder. The registry picks a spec by name, orientation and
 * sidedness, and the spec's file name and scale drive size decoding and drawable loading.
 */
package net.jalsavo.papyrus;

import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusAssetResourceLoader extends PapyrusResourceLoader {

	private AssetManager mAssetManager = BaseKit.getAssetManager();

	private String mBasePath;
	/**
	 * When null, assets are read as stored; otherwise each stream opened by this class is wrapped
	 * in PapyrusEncryptedInputStream with this key before it is read.
	 */
	private byte[] mCipherKey;
	private PapyrusAssetImageRegistry mImageRegistry;


	public PapyrusAssetResourceLoader(String basePath, byte[] cipherKey) {
		mBasePath = basePath;
		mCipherKey = cipherKey;
		// Must run after mBasePath is assigned, because getImagePath reads it to root the registry
		// at the base path with Images appended.
		mImageRegistry = new PapyrusAssetImageRegistry(this.getImagePath());
	}

	public PapyrusAssetResourceLoader(String basePath) {
		this(basePath, null);
	}


	/**
	 * Returns the asset path of the named resource, falling back to the default loader
	 */
	@Override
	public String getResourcePathWithName(String name) {
		String path = BKString.getStringByAppendingPathComponent(mBasePath, name);

		// overrided path
		if ( !BKAssetManager.fileExistsAtPath(path) ) {
			// An asset under the base path takes precedence, and only a missing one defers to the
			// superclass lookup.
			path = super.getResourcePathWithName(name);
		}

		return path;
	}

	@Override
	public String getResourcePathWithName(String name, String directory) {
		String basePath = BKString.getStringByAppendingPathComponent(mBasePath, directory);
		String path = BKString.getStringByAppendingPathComponent(basePath, name);
		// Unlike the single-name lookup there is no fallback, so a missing asset yields null.
		if ( !BKAssetManager.fileExistsAtPath(path)) path = null;
		return path;
	}

	@Override
	public String getStringWithContentsOfFile(String path) {
		String str = null;
		InputStream stream = null;
		try {
			stream = mAssetManager.open(path);
			if(mCipherKey!=null) stream = new PapyrusEncryptedInputStream(stream, mCipherKey);
			// Any IOException from opening, wrapping or reading leaves str null, so callers get
			// null rather than an exception.
			str = loadString(stream);
		}
		catch(IOException e) {
			closeQuietly(stream);
		}
		return str;
	}

	@Override
	public InputStream getStreamWithContentsOfFile(String path) {
		InputStream stream = null;
		try {
			stream = mAssetManager.open(path);
			if(mCipherKey!=null) stream = new PapyrusEncryptedInputStream(stream, mCipherKey);
		}
		catch(IOException e) {
			closeQuietly(stream);
			// On failure the caller gets null instead of a half-opened stream.
			stream = null;
		}
		return stream;
	}

	@Override
	public PapyrusImage loadImageNamed(String name, boolean landscape, boolean twoSided) {
		PapyrusImage image = null;
		PapyrusImageSpec imageSpec = mImageRegistry.selectImage(name, landscape, twoSided);
		if(imageSpec!=null) {
			try {
				String imagePath = BKString.getStringByAppendingPathComponent(mImageRegistry.getBasePath(),
						imageSpec.fileName);

				// The size is decoded first and handed to loadBitmapDrawable, so the asset is
				// opened twice; an IOException from either step leaves image null.
				Size bitmapSize = this.decodeBitmapSize(imagePath);
				// Whether the bitmap has alpha is decided from the file name alone, not from the
				// decoded pixels.
				boolean hasAlpha = ImageUtils.hasAlphaInImageNamed(imageSpec.fileName);
				BitmapDrawable drawable = this.loadBitmapDrawable(imagePath, bitmapSize, hasAlpha);
				image = new PapyrusImage(drawable, imageSpec.scale);
			}
			catch(IOException e) {
			}
		}
		return image;
	}

	@Override
	public PapyrusImageSpec selectImageNamed(String name, boolean landscape, boolean twoSided) {
		return mImageRegistry.selectImage(name, landscape, twoSided);
	}

	@Override
	public Size getSizeForImageNamed(String name, boolean landscape, boolean twoSided) {
		Size size = null;
		PapyrusImageSpec imageSpec = mImageRegistry.selectImage(name, landscape, twoSided);
		if(imageSpec!=null) {
			try {
				String imagePath = BKString.getStringByAppendingPathComponent(mImageRegistry.getBasePath(),
						imageSpec.fileName);

				Size bitmapSize = this.decodeBitmapSize(imagePath);
				// The pixel size is divided by the spec's scale to give the logical size, e.g. a
				// 1200 by 800 bitmap with scale 2 reports 600 by 400.
				float w = bitmapSize.width/imageSpec.scale;
				float h = bitmapSize.height/imageSpec.scale;
				size = new Size(w,h);
			}
			catch(IOException e) {
			}
		}
		return size;
	}

	@Override
	public PapyrusImageRegistry getImageRegistry() {
		return mImageRegistry;
	}

	private BitmapDrawable loadBitmapDrawable(String path, Size bitmapSize, boolean hasAlpha) throws IOException {
		InputStream stream = mAssetManager.open(path);
		try {
			if(mCipherKey!=null) {
				// The wrapper replaces the local reference, so the finally block closes the
				// wrapper rather than only the raw asset stream.
				stream = new PapyrusEncryptedInputStream(stream, mCipherKey);
			}
			return loadBitmapDrawable(stream, bitmapSize, hasAlpha);
		} finally {
			stream.close();
		}
	}

	/**
	 * Opens its own stream so only the dimensions are read here, separate from the full decode in
	 * loadBitmapDrawable.
	 */
	private Size decodeBitmapSize(String path) throws IOException {
		InputStream stream = mAssetManager.open(path);
		try {
			if(mCipherKey!=null) {
				stream = new PapyrusEncryptedInputStream(stream, mCipherKey);
			}
			return this.decodeBitmapSize(stream);
		} finally {
			stream.close();
		}
	}

	private String getImagePath() {
		return BKString.getStringByAppendingPathComponent(mBasePath, "Images");
	}
}
