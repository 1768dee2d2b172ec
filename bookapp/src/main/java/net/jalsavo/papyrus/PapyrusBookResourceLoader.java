package net.jalsavo.papyrus;

import android.net.Uri;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.bon.BonParser;
import net.jalsavo.papyrus.bon.BonValue;
import net.jalsavo.papyrus.errs.KeyGenerator;
import net.jalsavo.papyrus.sbml.Size;

// 전자책 내부의 리소스를 로드하는 기능을 구현한다.
public class PapyrusBookResourceLoader extends PapyrusResourceLoader {

    /**
     * The order matters. Migration runs first so that imap.bon is read with the renamed keys. The
     * cipher key is built before the loaders, which receive it. Relay servers are prepared only
     * once the key is known.
     */
    public PapyrusBookResourceLoader(PapyrusBook book) {
        // 책 객체를 보관한다.
        mBook = book;
        // 필요한 경우 책의 이미지 파일명을 신규 형식으로 마이그레이션한다.
        migrateBookIfNeeded();
        // 암호화 키를 초기화한다.
        initCipherKey();
        // 리소스 로더를 생성한다.
        initResourceLoaders();
        // 이미지의 크기를 읽는다.
        initImageSizeMap();
        // 미디어 릴레이 서버를 사용할 준비를 한다.
        initMediaRelayServers();
    }

    /**
     * This is null when the book info has no "p-code".
     */
    public byte[] getCipherKey() {
        return mCipherKey;
    }

    // PapyrusResourceLoader overridings

    // 데이터 로더, 리소스 로더 순으로 리소스를 찾는다.
    @Override
    public String getResourcePathWithName(String resourceName) {
        // The data loader is asked first, so a file under the data path overrides a resource with
        // the same name.
        String resourcePath = mDataLoader.getResourcePathWithName(resourceName);
        if (resourcePath == null) {
            resourcePath = mResourceLoader.getResourcePathWithName(resourceName);
        }
        return resourcePath;
    }

    // 데이터 로더, 리소스 로더 순으로 리소스를 찾는다.
    @Override
    public String getResourcePathWithName(String resourceName, String subPath) {
        String resourcePath = mDataLoader.getResourcePathWithName(resourceName, subPath);
        if (resourcePath == null) {
            resourcePath = mResourceLoader.getResourcePathWithName(resourceName, subPath);
        }
        return resourcePath;
    }

    // 책의 데이터 경로 아래의 파일 경로를 구한다.
    @Override
    public String getDataPathWithName(String resourceName) {
        return BKString.getStringByAppendingPathComponent(mBook.getDataPath(), resourceName);
    }

    // 책의 데이터 경로 아래의 파일 경로를 구한다.
    @Override
    public String getDataPathWithName(String resourceName, String subPath) {
        // 서브패스를 덧붙여 준다.
        String dataPathWithSubPath = BKString.getStringByAppendingPathComponent(mBook.getDataPath(), subPath);
        // 리소스명을 덧붙여 준다.
        String dataPathWithResourceName = BKString.getStringByAppendingPathComponent(dataPathWithSubPath, resourceName);
        // 디렉토리가 없으면 만들어 준다.
        if (!BKFileManager.directoryExistsAtPath(dataPathWithSubPath)) {
            // Only the subdirectory is created, so the caller can write to the returned path. The
            // variant without a subPath creates nothing.
            BKFileManager.createDirectoryAtPath(dataPathWithSubPath, true);
        }
        return dataPathWithResourceName;
    }

    // 데이터 로더, 리소스 로더 순으로 리소스를 찾는다.
    @Override
    public String getStringWithContentsOfFile(String path) {
        String string = mDataLoader.getStringWithContentsOfFile(path);
        if (string == null) {
            string = mResourceLoader.getStringWithContentsOfFile(path);
        }
        return string;
    }

    // 데이터 로더, 리소스 로더 순으로 리소스를 찾는다.
    @Override
    public InputStream getStreamWithContentsOfFile(String path) {
        InputStream stream = mDataLoader.getStreamWithContentsOfFile(path);
        if (stream == null) {
            stream = mResourceLoader.getStreamWithContentsOfFile(path);
        }
        return stream;
    }

    // 데이터 로더, 리소스 로더 순으로 리소스를 찾는다.
    @Override
    public PapyrusImage loadImageNamed(String imageName, boolean landscape, boolean twoSided) {
        PapyrusImage image = mDataLoader.loadImageNamed(imageName, landscape, twoSided);
        if (image == null) {
            image = mResourceLoader.loadImageNamed(imageName, landscape, twoSided);
        }
        return image;
    }

    // 데이터 로더, 리소스 로더 순으로 리소스를 찾는다.
    @Override
    public PapyrusImageSpec selectImageNamed(String imageName, boolean landscape, boolean twoSided) {
        PapyrusImageSpec imageSpec = mDataLoader.selectImageNamed(imageName, landscape, twoSided);
        if (imageSpec == null) {
            imageSpec = mResourceLoader.selectImageNamed(imageName, landscape, twoSided);
        }
        return imageSpec;
    }

    // 이미지 크기를 구한다. 리소스의 이미지는 가능하면 imap.bon 정보를 이용한다.
    @Override
    public Size getSizeForImageNamed(String imageName, boolean landscape, boolean twoSided) {
        // 데이터 로더에서 먼저 찾아 본다.
        Size imageSize = mDataLoader.getSizeForImageNamed(imageName, landscape, twoSided);
        // A size from the data loader wins. imap.bon is consulted only for images chosen by the
        // resource loader.
        if (imageSize == null) {
            // 리소스 로더에서 이미지를 선택하고 imap.bon 정보로 크기를 구한다.
            PapyrusImageSpec imageSpec = mResourceLoader.selectImageNamed(imageName, landscape, twoSided);
            // mImageSizeMap is null when imap.bon is missing or failed to parse.
            if (imageSpec != null && mImageSizeMap != null) {
                // imap.bon 에는 파일명별로 [너비, 높이]가 들어 있다.
                ArrayList<Object> size = BKHashMap.getArrayForKey(mImageSizeMap, imageSpec.fileName);
                // An entry must have exactly two elements. Example: [200, 100] for an image with
                // scale 2 gives a size of 100 x 50.
                if (size != null && size.size() == 2) {
                    // 이미지의 배율로 나누어 크기를 구한다.
                    float w = BKString.getFloatValue(BKArrayList.getStringAtIndex(size, 0)) / imageSpec.scale;
                    float h = BKString.getFloatValue(BKArrayList.getStringAtIndex(size, 1)) / imageSpec.scale;
                    imageSize = new Size(w, h);
                }
            }
        }
        // 위의 방법으로도 구할 수 없을 경우, 리소스 로더에서 크기를 구한다.
        if (imageSize == null) {
            imageSize = mResourceLoader.getSizeForImageNamed(imageName, landscape, twoSided);
        }
        return imageSize;
    }

    // Media 파일을 위한 Uri 제공
    @Override
    public Uri getURLForFileAtPath(String path) {
        // 암호화 키를 가지고 있어야 미디어 릴레이 서버를 사용할 수 있다.
        if (mCipherKey != null) {
            // mMediaRelayServers exists exactly when mCipherKey is non-null, which the helper
            // relies on. Each directory gets one server. Without a running server, a plain file
            // URL is returned.
            String basePath = BKString.getStringByDeletingLastPathComponent(path);
            PapyrusMediaRelayServer server = getMediaRelayServerForBasePath(basePath);
            if (server != null) {
                return server.getURLWithFilename(BKString.getLastPathComponent(path));
            }
        }
        return URLUtils.getFileURLWithPath(path);
    }

    @Override
    public PapyrusImageRegistry getImageRegistry() {
        return mDataLoader.getImageRegistry();
    }

    @Override
    public String getUniqueKey() {
        return mBook.getIdentifier();
    }

    // 시작한 미디어 릴레이 서버를 모두 멈춘다.
    public void stopMediaRelayServers() {
        if (mMediaRelayServers != null) {
            for (PapyrusMediaRelayServer server : mMediaRelayServers.values()) {
                server.stop();
            }
            mMediaRelayServers.clear();
        }
    }

    // private Methods

    // 책 정보에 p-code가 있으면 책 정보의 문자열 값들로 암호화 키를 생성한다.
    private void initCipherKey() {
        // The key depends on the book identifier and every string-valued info entry, including
        // "p-code". Non-string values are ignored, so changing any string entry changes the key.
        HashMap<String, Object> infoDict = mBook.getInfoDict();
        if (infoDict.containsKey("p-code")) {
            KeyGenerator keyGen = new KeyGenerator(mBook.getIdentifier());
            HashMap<String,String> keyDict = new HashMap<String,String>();
            for (String k : infoDict.keySet()) {
                Object v = infoDict.get(k);
                if (v instanceof String)
                    keyDict.put(k, (String)v);
            }
            mCipherKey = keyGen.generateKey(keyDict);
        }
    }

    private void initResourceLoaders() {
        // 내장된 책은 에셋에서, 그 외에는 파일에서 리소스를 읽는다.
        if (mBook.isEmbedded()) {
            mResourceLoader = new PapyrusAssetResourceLoader(mBook.getAssetPath(), mCipherKey);
        } else {
            mResourceLoader = new PapyrusFileResourceLoader(mBook.getResourcePath(), mCipherKey);
        }
        // Even for embedded books, the data loader is file-based and uses the same key as the
        // resource loader.
        mDataLoader = new PapyrusFileResourceLoader(mBook.getDataPath(), mCipherKey);

    }

    private void initImageSizeMap() {
        // imap.bon 에 있는 이미지 크기 정보를 읽는다.
        String imapPath = mResourceLoader.getResourcePathWithName("imap.bon");
        if (imapPath != null) {
            String imapJson = mResourceLoader.getStringWithContentsOfFile(imapPath);
            // The top-level value of imap.bon must be a map; otherwise the cast throws.
            BonValue bon = BonParser.parse(imapJson);
            if (bon != null)
                mImageSizeMap = (HashMap<String, Object>)bon.toNative();
        }
    }

    private void initMediaRelayServers() {
        if (mCipherKey != null) {
            mMediaRelayServers = new HashMap<String, PapyrusMediaRelayServer>();
        }
    }

    // private - Utilities

    private void migrateBookIfNeeded() {
        // Embedded books are read from assets, which cannot be renamed, so only file-based books
        // are migrated.
        if (!mBook.isEmbedded()) {
            if (PapyrusBookMigrator.isMigrationRequiredForBookAtPath(mBook.getResourcePath())) {
                PapyrusBookMigrator.migrateBookDataAtPath(mBook.getResourcePath());
            }
        }
    }

    // basePath에 해당하는 미디어 릴레이 서버를 가져 오거나 새로 시작한다.
    private PapyrusMediaRelayServer getMediaRelayServerForBasePath(String basePath) {
        // 해당 basePath에 해당하는 미디어 릴레이 서버를 가져 온다.
        PapyrusMediaRelayServer server = mMediaRelayServers.get(basePath);
        // A server that fails to start is not cached, so the next request for the same basePath
        // tries again.
        if (server == null) {
            // 새로 생성한다.
            server = new PapyrusMediaRelayServer(basePath, mCipherKey);
            // 웹 서버를 시작할 수 있어야 관리 대상에 추가한다.
            if (server.start()) {
                mMediaRelayServers.put(basePath, server);
            } else {
                server = null;
            }
        }
        return server;
    }

    // Fields

    protected PapyrusBook mBook;
    protected PapyrusResourceLoader mResourceLoader;
    protected PapyrusResourceLoader mDataLoader;
    protected HashMap<String, PapyrusMediaRelayServer> mMediaRelayServers;
    private byte[] mCipherKey;
    private HashMap<String, Object> mImageSizeMap;
}
