/*
 * Loads book resources from a directory tree, decrypting them with PapyrusEncryptedInputStream
 * when a cipher key is given. Text and raw streams skip decryption for files with the bon
 * extension, and fall back to reading the file plainly when the encrypted read fails. Images are
 * looked up in a PapyrusFileImageRegistry over the Images subdirectory, then sized and decoded
 * through the private helpers, which decrypt any file while a key is set. discardCaches deletes
 * that directory and then replaces the registry.
 */
package net.jalsavo.papyrus;

import android.graphics.drawable.BitmapDrawable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.FileUtils;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusFileResourceLoader extends PapyrusResourceLoader
{
    private String mBasePath;
    /**
     * Null means every file is read as plain data.
     */
    private byte[] mCipherKey;
    private PapyrusFileImageRegistry mImageRegistry;
    
    public PapyrusFileResourceLoader(String basePath, byte[] cipherKey)
    {
        mBasePath = basePath;
        mCipherKey = cipherKey;        
        mImageRegistry = new PapyrusFileImageRegistry(getImagePath());        
    }
    
    public PapyrusFileResourceLoader(String basePath)
    {
        this(basePath, null);
    }
    
    @Override
    public void discardCaches()
    {
        // The path is taken before removal so the fresh registry points at the same, now deleted,
        // location.
        String imagePath = mImageRegistry.getBasePath();
        
        // This is dangerous! Do not modify the following code!
        BKFileManager.removeItemAtPath(imagePath);
        
        // Discard
        mImageRegistry = new PapyrusFileImageRegistry(imagePath); 
    }
    
    @Override
    public String getResourcePathWithName(String name)
    {
        String path = BKString.getStringByAppendingPathComponent(mBasePath, name);
        return BKFileManager.fileExistsAtPath(path) ? path : null;
    }
    
    @Override
    public String getResourcePathWithName(String name, String dataType)
    {
        // Looks in base/dataType/name and returns null when no file is there.
        String subPath = BKString.getStringByAppendingPathComponent(mBasePath, dataType);
        String path = BKString.getStringByAppendingPathComponent(subPath, name);
        return BKFileManager.fileExistsAtPath(path) ? path : null;
    }
    
    @Override
    public String getStringWithContentsOfFile(String path)
    {
        InputStream stream = null;
        // On IOException, raised among other cases by a short or malformed header, the stream is
        // closed and the file is read again as plain text below.
        if (mCipherKey != null && !BKString.getPathExtension(path).equals("bon")) {
            try {
                stream = new FileInputStream(path);
                stream = new PapyrusEncryptedInputStream(stream, mCipherKey);
                return loadString(stream);
            } catch (IOException e) {
                closeQuietly(stream);
            }
        }
        return BKString.getStringWithContentsOfFile(path);
    }
    
    /**
     * The caller owns the returned stream and must close it; on failure this falls back to
     * FileUtils, as getStringWithContentsOfFile does.
     */
    @Override
    public InputStream getStreamWithContentsOfFile(String path) 
    {
        InputStream stream = null;
        if (mCipherKey != null && !BKString.getPathExtension(path).equals("bon")) {
            try {
                stream = new FileInputStream(path);
                stream = new PapyrusEncryptedInputStream(stream, mCipherKey);
                return stream;
            } catch (IOException e) {
                closeQuietly(stream);
            }
        }
        return FileUtils.getInputStream(path);
    }
    
    @Override
    public PapyrusImage loadImageNamed(String name, boolean landscape, boolean twoSided) 
    {
        PapyrusImageSpec spec = mImageRegistry.selectImage(name, landscape, twoSided);
        
        if (spec == null) {
            return null;
        }
        
        // The file is opened twice, once to read its size and once to decode it, and it is
        // decrypted each time while a key is set.
        try {
            String path = BKString.getStringByAppendingPathComponent(mImageRegistry.getBasePath(), spec.fileName);
            Size size = decodeBitmapSize(path);
            // Takes the registry-relative file name, not the full path.
            boolean hasAlpha = ImageUtils.hasAlphaInImageNamed(spec.fileName);
            BitmapDrawable drawable = loadBitmapDrawable(path, size, hasAlpha);
            return new PapyrusImage(drawable, spec.scale);
        } catch (IOException e) {
            return null;
        }
    }
    
    @Override
    public PapyrusImageSpec selectImageNamed(String name, boolean landscape, boolean twoSided)
    {
        return mImageRegistry.selectImage(name, landscape, twoSided);
    }
    
    @Override
    public Size getSizeForImageNamed(String name, boolean landscape, boolean twoSided) 
    {
        PapyrusImageSpec spec = mImageRegistry.selectImage(name, landscape, twoSided);
        
        if (spec == null) {
            return null;
        }
        
        try {
            String path = BKString.getStringByAppendingPathComponent(mImageRegistry.getBasePath(), spec.fileName);
            Size size = decodeBitmapSize(path);
            // Converts pixels to points by the spec's scale: 200 by 100 at scale 2 gives 100 by
            // 50.
            return new Size(size.width / spec.scale, size.height / spec.scale);
        } catch (IOException e) {
            return null;
        }
    }
    
    @Override
    public PapyrusImageRegistry getImageRegistry()
    {
        return mImageRegistry;
    }
    
    // Private
    
    private BitmapDrawable loadBitmapDrawable(String path, Size size, boolean hasAlpha) throws IOException
    {
        // If the PapyrusEncryptedInputStream constructor throws, stream still refers to the
        // FileInputStream, so finally closes the file either way; otherwise closing the wrapper
        // closes the file.
        InputStream stream = new FileInputStream(path);
        try {
            if (mCipherKey != null) {
                stream = new PapyrusEncryptedInputStream(stream, mCipherKey);
            }
            return super.loadBitmapDrawable(stream, size, hasAlpha);
        } finally {
            stream.close();
        }
    }
    
    private Size decodeBitmapSize(String path) throws IOException
    {
        InputStream stream = new FileInputStream(path);
        try {
            if (mCipherKey != null) {
                stream = new PapyrusEncryptedInputStream(stream, mCipherKey);
            }
            return super.decodeBitmapSize(stream);
        } finally {
            stream.close();
        }
    }
    
    private String getImagePath()
    {
        // Images live in the Images subdirectory of the base path.
        return BKString.getStringByAppendingPathComponent(mBasePath, "Images");
    }
}
