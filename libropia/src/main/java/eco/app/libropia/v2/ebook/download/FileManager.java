/*
 * Extracts book archives into per-book folders and reports progress through the download task, and
 * also offers byte-level file read, write and recursive delete helpers. The plain unzip methods
 * walk a ZipInputStream entry by entry, map each name through resolveEntryFile so no entry lands
 * outside the target folder, create missing parent folders, and copy each entry with unzipEntry.
 * The DRM path, unzipOpmsMarkAny, instead hands the archive to zipExtractTest and zipExtract,
 * which decrypt entries through XSyncContent and XSyncZipFile using the device ID. Every book
 * folder is nested as uuid/uuid, the outer level must exist before the inner one is made, and each
 * inner folder gets an empty .nomedia file. The static initializer loads the native xsync-keygen
 * library when the class is first used.
 */
package eco.app.libropia.v2.ebook.download;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.markany.xsync.XSyncException;
import com.markany.xsync.core.XSyncContent;
import com.markany.xsync.core.XSyncZipFile;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kr.co.welletro.eco_epub3_module.Drm.EBookDownloadAsyncTask;

public class FileManager {
	
    static {
        // Runs once, when the class is initialized; if the native library cannot be loaded, the
        // error is thrown there and the class cannot be used afterwards.
        System.loadLibrary("xsync-keygen");
    }
    
    /**
     * zip 파일을 uuid 이름의 디렉토리에 압축 해제
     * 디렉토리 생성 또는 압축 해제에 실패하면 null 을 반환
     */
    public static String unzip(Activity activity, File targetZipFile, String destDir, EbookDownLoadAsyncTask downloadTask, String currentUUID) throws IOException{
        FileInputStream fis = null;
        ZipInputStream zis = null;
        boolean isDelete = false;
        boolean isUnzipped = false;
        String ret = currentUUID;

        String uuid = currentUUID;
        String intentBookFolder = LibropiaUtil.getEpubRootPath(activity);
        intentBookFolder += "/" + activity.getResources().getString(R.string.sdcard_dir_name);
        // The UUID is appended twice, so entries land in root/<sdcard_dir_name>/<uuid>/<uuid>;
        // with UUID b1 that is .../b1/b1.
        intentBookFolder += "/" + uuid;
        intentBookFolder += "/" + uuid;
        
        String bookPageFolder = LibropiaUtil.getEpubRootPath(activity);
        bookPageFolder += "/" + activity.getResources().getString(R.string.sdcard_dir_name);
        
        // Progress goes 85 before reading, then 88 once the folder and .nomedia exist, then 95
        // only after a successful extraction.
        downloadTask.onProgressUpdate(85);

        try{
            fis = new FileInputStream(targetZipFile);
            zis = new ZipInputStream(fis);
            ZipEntry ze = null;

            // File.mkdir creates one level only, so the outer uuid folder must exist before the
            // inner folder below can be made; the result is not checked because the folder may
            // already exist.
            new File(LibropiaUtil.getEpubRootPath(activity) + "/" + activity.getResources().getString(R.string.sdcard_dir_name)+"/"+uuid).mkdir();


            // 책 id 디렉토리 생성
            File dir = new File(intentBookFolder);
            // File.delete removes a directory only when it is empty; if the folder is still there,
            // mkdir below returns false and the call ends with null.
            if(dir.exists() == true){
                dir.delete();
            }
            // Extraction runs only when the inner folder is newly created; otherwise isUnzipped
            // stays false.
            if(dir.mkdir()){
                // no.media 파일 생성
                File no_media = new File(intentBookFolder, ".nomedia");
                
                if(no_media.exists() == false){
                    no_media.createNewFile();
                }

                downloadTask.onProgressUpdate(88);

                // 압축 파일의 엔트리들을 순회하면서 개별적으로 압축 해제 시도
                while( (ze = zis.getNextEntry()) != null ) {

                    String fileNameToUnzip = ze.getName();
                    // Names such as ../x that resolve outside the book folder throw IOException
                    // here; it is caught below and the call returns null, leaving entries already
                    // written in place.
                    File fileToUnzip = resolveEntryFile(intentBookFolder, fileNameToUnzip);

                    // Directory entries only get their folder; a failed mkdir is ignored because
                    // file entries create any missing parents themselves.
                    if (ze.isDirectory()) {
                        fileToUnzip.mkdir();                	
                        continue;
                    }else{
                    	String parentPath = fileToUnzip.getAbsolutePath();
                    	
                    	// The parent is cut at the last slash of the absolute path, e.g.
                    	// OEBPS/text/ch1.xhtml gives <book folder>/OEBPS/text, and mkdirs creates
                    	// every missing level so FileOutputStream can open the file.
                    	int filePoint = parentPath.lastIndexOf("/");

                    	if( filePoint != -1){
                    		
                    		parentPath = parentPath.substring(0, filePoint);
                    		
                    		File parent = new File(parentPath);
                    		
                    		if( parent == null || parent.exists() == false){
                        		parent.mkdirs();
                            }
                        }
                    }

                    // ZipInputStream.read stops at the end of the current entry, so unzipEntry
                    // copies just this entry's bytes.
                    unzipEntry(zis, fileToUnzip);
                }

                isUnzipped = true;
            }
    		
        }catch(IOException ie){
        	// Any I/O failure, including an entry rejected by resolveEntryFile, ends extraction;
        	// isUnzipped is still false, so the method returns null.
        	ret = null;
        }finally {
            // Closing the ZipInputStream also closes the wrapped FileInputStream.
            if( zis != null ) zis.close();
            if( fis != null ) fis.close();
        }

        // 디렉토리 생성 실패 또는 압축 해제 오류
        if(isUnzipped == false){
            return null;
        }

        downloadTask.onProgressUpdate(95);

        isDelete = true;
        if ( isDelete == false) {
            ret = null;
        }
        // On success the caller's UUID comes back unchanged; targetZipFile is read but not deleted
        // here.
        return ret;
  }
    
    public static String unzipPdf(Activity activity, File targetZipFile, String fileName, EbookDownLoadAsyncTask downloadTask) throws IOException{
    	FileInputStream fis = null;
    	ZipInputStream zis = null;
    	boolean isDelete = false;
    	// The folder name is a dot followed by a fresh random UUID, and that dotted name is what a
    	// successful call returns.
    	String uuid = "."+ UUID.randomUUID().toString();
    	String ret = uuid;
		// Paths here sit under the app-specific external files folder, and the archive is opened
		// from that folder by fileName rather than through targetZipFile.
		String callingContentPath = activity.getExternalFilesDir(null).getAbsolutePath();
		String targetDir = callingContentPath + "/" + uuid + "/" + uuid;
		
		downloadTask.onProgressUpdate(85);
    	
    	try{
    		
    		File targetZip = new File(callingContentPath, fileName);
			fis = new FileInputStream(targetZip);
    		zis = new ZipInputStream(fis);
		    ZipEntry ze = null;
		
		    // The outer folder is made first because mkdir does not create parents; neither mkdir
		    // result is checked, so a failure shows up as an IOException when .nomedia is created.
		    File parents = new File(callingContentPath+"/"+uuid);
		    if(parents.exists() == true){
		        parents.delete();
		    }
		    parents.mkdir();
		    File dir = new File(targetDir);
    		
		    if(dir.exists() == true){
    			dir.delete();
    		}
    		
			dir.mkdir();
    		// no.media 파일 생성
			File no_media = new File(targetDir, ".nomedia");
			
			if(no_media.exists() == false){
				no_media.createNewFile();
			}

			downloadTask.onProgressUpdate(88);
			
    		// 압축 파일의 엔트리들을 순회하면서 개별적으로 압축 해제 시도
		    while( (ze = zis.getNextEntry()) != null ) {
		    	
		        String fileNameToUnzip = ze.getName();
		        // An entry outside the folder throws here, is only logged, and stops extraction at
		        // that entry. The return value is then null.
		        File fileToUnzip = resolveEntryFile(targetDir, fileNameToUnzip);
		
		        if (ze.isDirectory()) {
		            fileToUnzip.mkdir();                	
		            continue;
		        }else{
		        	String parentPath = fileToUnzip.getAbsolutePath();
		        	
		        	int filePoint = parentPath.lastIndexOf("/");
		        	
		        	if( filePoint != -1){
		        		
		        		parentPath = parentPath.substring(0, filePoint);
		        		
		        		File parent = new File(parentPath);
		        		
		        		if( parent == null || parent.exists() == false){
		            		parent.mkdirs();
		        		}
		        	}
		        }
		        
            	unzipEntry(zis, fileToUnzip);
		    }    
    		
    	}catch(IOException ie){
    		// The failure is logged and ret cleared, but progress 95 and the deletion of
    		// targetZipFile below still run.
    		LibropiaLog.show(ie.getMessage());
    		ret = null;
    	}finally {
    		if( zis != null ) zis.close();
    		if( fis != null ) fis.close();
    	}

		downloadTask.onProgressUpdate(95);
		
		// deleteZipFile returns false when the file is absent or cannot be removed, and that also
		// turns the result into null, even after a good extraction.
		isDelete = deleteZipFile(targetZipFile);

		if ( isDelete == false) {
			ret = null;
		}
    
  	return ret;
  }
    

    /**
     * Expects the archive at root/sdcard_dir/currentUUID/fileName and extracts it into the nested
     * currentUUID/currentUUID folder. Returns currentUUID, or null when the archive cannot be read
     * or extracted.
     */
    public static String unzipEpub(Activity activity, File targetZipFile, String fileName, EBookDownloadAsyncTask downloadTask, String currentUUID) throws Exception{
        FileInputStream fis = null;
        ZipInputStream zis = null;
        boolean isDelete = false;
        String ret = currentUUID;

        String uuid = currentUUID;
        String intentBookFolder = LibropiaUtil.getEpubRootPath(activity);
        intentBookFolder += "/" + activity.getResources().getString(R.string.sdcard_dir_name);
        intentBookFolder += "/" + uuid;
        intentBookFolder += "/" + uuid;
        
        String bookPageFolder = LibropiaUtil.getEpubRootPath(activity);
        bookPageFolder += "/" + activity.getResources().getString(R.string.sdcard_dir_name);
        
        // downloadTask may be null in this method, so every progress report is guarded.
        if(downloadTask != null){
            downloadTask.onProgressUpdate(85);
        }

        try{
            // The archive must already sit inside the outer uuid folder, which is also why the
            // inner folder can be made with a single mkdir.
            File targetZip = new File(bookPageFolder+"/"+uuid, fileName);
            fis = new FileInputStream(targetZip);
            zis = new ZipInputStream(fis);
            ZipEntry ze = null;
            
            // 책 id 디렉토리 생성
            File dir = new File(intentBookFolder);
            if(dir.exists() == true){
                dir.delete();
            }
            dir.mkdir();

            // no.media 파일 생성
            File no_media = new File(intentBookFolder, ".nomedia");
                            
            if(no_media.exists() == false){
                no_media.createNewFile();
            }
                        
            if(downloadTask != null){
                downloadTask.onProgressUpdate(88);
            }

            // 압축 파일의 엔트리들을 순회하면서 개별적으로 압축 해제 시도
            while( (ze = zis.getNextEntry()) != null ) {

                String fileNameToUnzip = ze.getName();

                File fileToUnzip = resolveEntryFile(intentBookFolder, fileNameToUnzip);

                if (ze.isDirectory()) {
                    fileToUnzip.mkdir();                    
                    continue;
                }else{
                    String parentPath = fileToUnzip.getAbsolutePath();
                    
                    int filePoint = parentPath.lastIndexOf("/");

                    if( filePoint != -1){
                        
                        parentPath = parentPath.substring(0, filePoint);
                        
                        File parent = new File(parentPath);
                        
                        if( parent == null || parent.exists() == false){
                            parent.mkdirs();
                        }
                    }
                }

                unzipEntry(zis, fileToUnzip);
            }    
            
        }catch(Exception ie){
            // Catching Exception also covers entries rejected by resolveEntryFile and runtime
            // failures, each logged and returned as null.
            LibropiaLog.show(ie.getMessage());
            ret = null;
        }finally {
            if( zis != null ) zis.close();
            if( fis != null ) fis.close();
        }

        if(downloadTask != null){
            downloadTask.onProgressUpdate(95);
        }

        isDelete = true;
        if ( isDelete == false) {
            ret = null;
        }
        // The archive inside the uuid folder is not removed here, unlike in unzipPdf and
        // unzipOpmsMarkAny.
        return ret;
  }

	/**
	 * 입력 스트림을 읽어서 파일에 쓴다.
	 * html 파일은 다시 읽어서 같은 파일에 덮어쓴다.
	 */
    private static File unzipEntry(ZipInputStream zis, File file) throws IOException{
    	FileOutputStream fos = null;
    	FileInputStream is = null;
    	FileOutputStream os = null;
    	try{
    		
    		// FileOutputStream creates or truncates the file; the loop reads until ZipInputStream
    		// reports the end of this entry.
    		fos = new FileOutputStream(file);
    		byte[] buffer = new byte[1024];
    		int len;
    		
    		while((len = zis.read(buffer)) != -1){
    			fos.write(buffer, 0, len);
    		}
    		
    		// The suffix test is case sensitive: index.html takes the second pass, while index.htm
    		// and INDEX.HTML return right after the copy.
    		if(file.getName().endsWith(".html") == false){
    			return file;
    		}
    		
    		// html 파일을 바이트 형식으로 다시 읽음
    		is = new FileInputStream(file);
    		// The buffer is sized from the length on disk after the copy; the bytes read back are
    		// then written over the file with append set to false.
    		byte[] rawData = new byte[(int)file.length()];
    		byte[] temp = new byte[1024];
    		int totalsize = 0;
    		int size;
    		while( (size = is.read(temp)) != -1 ){
    			System.arraycopy(temp, 0, rawData, totalsize, size);
    			totalsize += size;
    		}
            
    		os = new FileOutputStream(file, false);
    		os.write(rawData);
    		os.flush(); 
    		
    	}catch(IOException ie){
    		LibropiaLog.show(ie.getMessage());
    		// The exception is rethrown after logging, so the calling unzip method turns it into a
    		// null result.
    		throw ie;
    	}finally{
    		// fos stays open through the second pass and is closed here along with the other two
    		// streams.
    		if( fos != null ) fos.close();
    		if( is != null ) is.close();
    		if( os != null ) os.close();
    	}
    	return file;
    }
    
    
    /**
     * 압축 엔트리 이름으로 대상 디렉토리 안의 파일 경로를 만든다.
     * 대상 디렉토리 밖을 가리키면 IOException 을 던진다.
     */
    private static File resolveEntryFile(String baseDir, String entryName) throws IOException {
        File base = new File(baseDir);
        File file = new File(base, entryName);
        // Canonical paths resolve .. and symbolic links before the comparison: with base /d/book,
        // entry a/../b.txt gives /d/book/b.txt and passes, while ../x gives /d/x and is rejected.
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so a sibling such as /d/bookmark does not pass as inside
        // /d/book; a name that resolves to the base itself, such as ".", is accepted.
        if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return file;
    }

    /**
     * 입력받은 파일을 제거함
     */
    private static boolean deleteZipFile(File deleteFile){
    	// Returns true only when the file existed and File.delete removed it; a missing file gives
    	// false.
    	boolean isOK = false;
    	if ( deleteFile.exists() ) {
    		isOK = deleteFile.delete();
    	}
    	return isOK;
    }
    
    public static byte[] readFile(String filepath) throws IOException {
        FileInputStream fis = null;
        byte[] rawData = null;
        File file = new File(filepath);
        fis = new FileInputStream(file);
        // The array is sized from File.length cast to int, and the loop repeats because one read
        // may return fewer bytes than asked; an empty file yields an empty array without reading.
        rawData = new byte[(int)file.length()];
        int totalsize = 0;

        try{
          int size;
          while( totalsize < rawData.length ) {
            size = fis.read(rawData, totalsize, rawData.length - totalsize);
            // A negative count means the stream ended before the length recorded at open, for
            // example when the file shrank meanwhile.
            if(size < 0){
              throw new EOFException("illegal eof reached in readFile() : " + filepath);
            }
            totalsize += size;
          }
        }finally{
          if(fis != null) 
            fis.close();
        }
        return rawData;
    }
    
    public static byte[] readFile(File srcFile) throws IOException {
        FileInputStream fis = null;
        byte[] rawData = null;
        File file = srcFile;
        fis = new FileInputStream(file);
        // Works like the path version; the EOF message here carries no path.
        rawData = new byte[(int)file.length()];
        int totalsize = 0;

        try{
          int size;
          while( totalsize < rawData.length ) {
            size = fis.read(rawData, totalsize, rawData.length - totalsize);
            if(size < 0){
              throw new EOFException("illegal eof reached in readFile() : ");
            }
            totalsize += size;
          }
        }finally{
          if(fis != null)
            fis.close();
        }
        return rawData;
    }
    
    public static void writeFile(byte[] data, String fileName) throws IOException {
    	FileOutputStream fos = null;
    	
    	try {
    		// Creates or truncates the named file and writes the whole array; the stream is closed
    		// even when the write fails.
    		fos = new FileOutputStream(fileName);
    		fos.write(data);
    	} finally {
    		if(fos != null)
    			fos.close();
    	}
    }
    
    public static void writePdfFile(Context context, byte[] data, String fileName) throws IOException {
    	FileOutputStream fos = null;
    	// The stream is opened before the try, so an open failure throws with nothing to close;
    	// otherwise this behaves like writeFile.
    	fos = new FileOutputStream(fileName);
    	
    	try {
            fos.write(data);
    	} finally {
    	    if(fos != null)
    	        fos.close();
    	}
    }
    
    public static byte[] readPrivateFile(ContextWrapper fih, String name) throws IOException{
        byte[] rawData = null;
        // openFileInput reads from the app's private files folder by plain name; the array is
        // sized from available() at open and filled by the loop, which throws EOFException if the
        // stream ends early.
        FileInputStream fis = fih.openFileInput(name);
        rawData = new byte[fis.available()];
        for(int pos = 0; pos < rawData.length; ){
            int len = fis.read(rawData, pos, rawData.length - pos);
            if(len < 0){
                throw new EOFException("illegal eof reached in readPrivateFile() : " + name);
            }
            pos += len;
        }
        fis.close();
        return rawData;
    }
    
    /**
     * 설명 : 특정 경로의 파일들을 삭제한다.
     */
    public static void deleteFiles(File tbdFile) throws IOException {
        // Children are removed first, depth first, because File.delete cannot remove a non-empty
        // directory; delete results are ignored, so leftovers raise no error.
        if (tbdFile.isDirectory()) {
            File[] subFiles = tbdFile.listFiles();
            // listFiles returns null when the folder cannot be listed; then only the delete of
            // tbdFile itself is tried.
            if (subFiles != null) {
                for (int i = 0; i < subFiles.length; i++) {
                    deleteFiles(subFiles[i]);
                }
            }
        }
        tbdFile.delete();
    }
    
    public static boolean deleteFolder(File targetDir) {
        File[] childFile = null;
        int length = 0;
        boolean result = true;
        // A null or missing target counts as success and returns true.
        if (targetDir != null && targetDir.exists()) {
            if (targetDir.isDirectory()) {
                childFile = targetDir.listFiles();
                if (childFile != null) {

                    length = childFile.length;
                    if (length > 0) {
                        for (int a = 0; a < length; a++) {
                            // Results for children are ignored; if any remain, the final delete of
                            // targetDir fails and the method returns false.
                            if (childFile[a].isFile()) {
                                childFile[a].delete(); // 먼저 파일들을 삭제한다.
                            } else {
                                deleteFolder(childFile[a]); // 재귀호출로
                                                            // subdirectory삭제
                            }
                        }
                    }
                }
                // Example: a folder holding a.txt and sub/b.txt deletes a.txt, recurses into sub,
                // then removes the folder and returns true.
                result = targetDir.delete();
            } else {
                result = targetDir.delete();
            }
        }
        return result;
    }
    
    public static void writeXmlFile(ContextWrapper fih, byte[] data, String name) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name in the app's private files folder.
        FileOutputStream fos = fih.openFileOutput(name, ContextWrapper.MODE_PRIVATE);
        fos.write(data);
        fos.close();
    }
    
    public static String unzipOpmsMarkAny(final Activity activity, File targetZipFile, String fileName, EbookDownLoadAsyncTask downloadTask){
        // Here a fresh UUID without a leading dot names the folders and is returned on success.
        String uuid = UUID.randomUUID().toString();
        String intentBookFolder = LibropiaUtil.getEpubRootPath(activity);
        intentBookFolder += "/" + activity.getResources().getString(R.string.sdcard_dir_name);
        intentBookFolder += "/" + uuid;
        intentBookFolder += "/" + uuid;
        
        String bookPageFolder = LibropiaUtil.getEpubRootPath(activity);
        bookPageFolder += "/" + activity.getResources().getString(R.string.sdcard_dir_name);
        // The encrypted archive is read from root/<sdcard_dir_name>/fileName, not through
        // targetZipFile, which is only deleted afterwards.
        bookPageFolder += "/" + fileName;

        String targetFileName = bookPageFolder;
        // retval stays -1 until zipExtractTest returns, so any exception caught before then still
        // triggers the cleanup in finally.
        int retval = -1;
        File parents = null;

        downloadTask.onProgressUpdate(85);

        
    	try{
    	    // uuid 디렉토리 생성
    	    parents = new File(LibropiaUtil.getEpubRootPath(activity) + "/" + activity.getResources().getString(R.string.sdcard_dir_name) + "/" + uuid);
    	    if(parents.exists() == true){
    	        parents.delete();
    	    }
    	    parents.mkdir();
    	    
    	    // 책 id 디렉토리 생성
            File dir = new File(intentBookFolder);
            if(dir.exists() == true){                
                dir.delete();
            }
            
            // mkdirs creates any missing level, so this step does not depend on the outer mkdir
            // above succeeding.
            dir.mkdirs();
            
            // no.media 파일 생성
            File no_media = new File(intentBookFolder, ".nomedia");
            
            if(no_media.exists() == false){
                no_media.createNewFile();
            }
            
            downloadTask.onProgressUpdate(88);

            // Pauses 500 ms before extraction; if the thread is interrupted, the exception is
            // logged and, with retval still -1, the folder and archive are removed.
            Thread.sleep(500);

            String deviceID = LibropiaUtil.getOriginDeviceId(activity);
    	    // A result of 0 means success; any other value returns null, and the finally block
    	    // below runs the cleanup first.
    	    retval = zipExtractTest(activity, targetFileName, intentBookFolder, deviceID);

            if(retval != 0) return null;
			
    	}catch(IOException ie){
            LibropiaLog.show(ie.getMessage());
    	}catch(InterruptedException e){
    		LibropiaLog.show(e.getMessage());
        }finally {
            // The return in finally overrides any return from the try, so every failure path
            // yields null after removing the uuid folder tree and the archive; deleteFolder
            // accepts a null parents.
            if(retval != 0){
                // 실패 시 uuid 폴더와 zip 파일 삭제
                deleteFolder(parents);
                
                deleteZipFile(targetZipFile);
                
                return null;
            }
        }

        downloadTask.onProgressUpdate(95);
                
        // The archive is removed only after success; if it cannot be removed, null is returned
        // even though the book folder was extracted.
        if ( deleteZipFile(targetZipFile) == false ){
            return null;
        }
        
        return uuid;
   }
   private static int zipExtractTest(Activity activity, String targetFileName, String extractedPath, String deviceID) {
    	// 복호화 모드(1)로 압축 해제
    	return zipExtract(activity, targetFileName, extractedPath, deviceID, 1);
    }
   private static int zipExtract(Activity activity, String targetFileName, String extractedPath, String deviceID, int cipher){
     	XSyncContent xsyncContent = null;   	
     	byte[] buf = new byte[1024];
        // FULL_DEC is fixed at 1, so the extraction branch below always runs.
        final long FULL_DEC = 1;  	
        FileOutputStream fos = null;

 		// Cipher 0 and a missing archive both return -1 before any decryption object is built.
 		if(cipher == 0){
 			return -1;
 		}else{
 		    try {
 		        File savedContentFile = new File(targetFileName);
 		        
 		        if( !savedContentFile.exists() ) return -1;
 		        
 		        // XSyncContent pairs the archive with the device ID and cipher mode, and
 		        // XSyncZipFile exposes its entries as a HashMap with String keys.
 		        xsyncContent = new XSyncContent(savedContentFile, deviceID, cipher);
 		        XSyncZipFile xsyncZipFile = new XSyncZipFile(xsyncContent, activity);
 		        HashMap<String, com.markany.xsync.core.ZipEntry> zipEntries = xsyncZipFile.getEntries();
 		        final long numOfEntries = zipEntries.size();
 		        
 		        if (FULL_DEC == 1) {
                     InputStream streamedZippedFile = null;

                     // HashMap iteration order is unspecified, so a file can come before its
                     // directory entry; the parent loop below covers that.
                     Iterator<String> it = zipEntries.keySet().iterator();
                     while (it.hasNext()) {
                     	String key = it.next();
                     	int totalBytes = 0;
                     	com.markany.xsync.core.ZipEntry crrEntry = zipEntries.get(key);
                     	
                     	try {
                     		streamedZippedFile = xsyncZipFile.getInputStream(crrEntry, activity);
                     	} catch (IOException e){
                     		// An entry whose stream cannot be opened is logged and skipped, and
                     		// the method can still return 0 with that file missing.
                     		LibropiaLog.show(e.getMessage());
 							continue;
 						} catch (XSyncException e) {
                     		LibropiaLog.show(e.getMessage());
 							continue;
 						}
                     	
 						String fileName = crrEntry.getName();
 						// A name that resolves outside extractedPath throws IOException, which is
 						// caught below, so the whole extraction returns -1.
 						File outFileName = resolveEntryFile(extractedPath, fileName);
 						
 						// 존재하지 않는 상위 디렉토리 생성
 						for (File parentDir = outFileName.getParentFile(); parentDir != null && parentDir.exists() == false; parentDir = parentDir.getParentFile()) {
 							// The loop climbs toward the first existing ancestor; mkdirs on the
 							// nearest missing one creates all levels at once, so the next step
 							// finds its parent present and stops.
 							parentDir.mkdirs();
 						}
 						
 						if(crrEntry.isDirectory() == false){
 							// createNewFile makes an empty file if absent, then FileOutputStream
 							// truncates it; the copy loop runs until read returns -1.
 							outFileName.createNewFile();	 	
 							fos = new FileOutputStream(outFileName);

 	                        while (true) {
 	                            int getHowMuch = streamedZippedFile.read(buf);

 	                            if (-1 == getHowMuch) {
 	                                break;
 	                            }

 	                            fos.write(buf, 0, getHowMuch);
 	                            totalBytes += getHowMuch;
 	                        }

 	                        fos.close();
 						} else {
 							outFileName.mkdir();
 						}
 						// Each entry's decrypted stream is closed before the next key is read.
 						streamedZippedFile.close();
                     }
                     
 		        } // if (FULL_DEC == 1)
 		        
 		        // 0 is returned only after every key has been visited, skipped entries included.
 		        return 0;
 	            
 		    } catch (XSyncException e) {
                LibropiaLog.show(e.getMessage());
            } catch (EOFException eof) {
                LibropiaLog.show(eof.getMessage());
            } catch (IOException e) {
                LibropiaLog.show(e.getMessage());
            } finally {
                // fos was already closed after its entry, and closing it again has no effect;
                // should a close here throw, -1 is returned instead of the 0 from the try.
                if(fos != null){
                    try {
                        fos.close();
                    } catch (IOException e) {
                        return -1;
                    }
                }
 		    }
         }
		// Reached only after a caught XSyncException or I/O failure, each already logged.
		return -1;
    }

} // class end
