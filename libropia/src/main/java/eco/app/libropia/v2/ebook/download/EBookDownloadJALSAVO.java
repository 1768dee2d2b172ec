/*
 * Downloads an e-book over HTTP into a directory under the e-book root path and returns the random
 * name it was saved under. The single method puts the device id into the URL and opens the
 * connection with the shared timeouts. It streams the body to disk and reports progress to the
 * given task on a 0 to 79 scale. IO errors are logged and turn the result into null.
 */
package eco.app.libropia.v2.ebook.download;

import android.app.Activity;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.common.variable.GlobalVariable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class EBookDownloadJALSAVO {

	/**
	 * Returns only the bare file name; the file lives in the sdcard_dir_name folder under the
	 * e-book root path.
	 */
	public String down(Activity _act, String strURL, EbookDownLoadAsyncTask asyncTask, String comcode) {
		String		retFileName = null;
		InputStream input		= null;
		FileOutputStream output = null;
		HttpURLConnection conn = null;

		// The "#UDID" token is swapped for the device id before connecting.
		if( strURL.contains("#UDID") ){
			strURL = strURL.replace("#UDID", LibropiaUtil.getOriginDeviceId(_act));
		}
		// SD card
		String rootPath = LibropiaUtil.getEpubRootPath(_act);
		// A fresh UUID gives every download its own name, such as "<uuid>.BXP".
		UUID uid		= UUID.randomUUID();
		String fileName	= uid.toString() + ".BXP";
		String sdcard	= rootPath + "/" + _act.getResources().getString(R.string.sdcard_dir_name);

		File cacheFolder = new File(sdcard);
		if (!cacheFolder.exists()) {
			cacheFolder.mkdir(); // 디렉토리 생성
		}
		File ofile = new File(sdcard, fileName);
		if( ofile.exists() ){
			// 이미 있으면 지운다.
			ofile.delete();
		}

		if( strURL != null && strURL.length() > 0 ){
			try{
				URL url = new URL(strURL);
				conn = (HttpURLConnection)url.openConnection();
				conn.setReadTimeout(GlobalVariable.EBOOK_TIMEOUT_SOCKET);
				conn.setConnectTimeout(GlobalVariable.EBOOK_TIMEOUT_CONNECTION);

				// file size
				int filesize = conn.getContentLength();
				// A declared length under 1000 bytes yields null before any file is created; -1
				// means the server sent no length.
				if( filesize < 1000 && filesize != -1 ){
					return null;
				}

				// unknown size: assume 10 MB for the progress calculation
				if( filesize == -1 ){
					// With this 10 MB guess, 5 MB read gives a rate of 80*5242880/10485760 = 40.
					filesize = 1024*1024*10;
				}

				// input: server connection byte stream
				input = conn.getInputStream();

				// available() may be 0 before data arrives, so the buffer falls back to 1024
				// bytes.
				int bufsize = input.available();
				if( bufsize <= 0 ) bufsize = 1024;

				// read buffer
				byte data[] = new byte[bufsize];
				boolean writeFileFlag = false;

				// output: byte stream written to ofile
				writeFileFlag = ofile.createNewFile();
				if(writeFileFlag){
					output	= new FileOutputStream(ofile);
					long total = 0;
					int count = 0;
					int maxRate = 80;

					long totalReadSize = 0;

					try{
						while ((count = input.read(data, 0, data.length)) != -1) {
							total	+= count;

							// 진행율 update
							int gageRate = (int)(maxRate*total/filesize);
							// Caps the rate at 79: reading the whole file gives 80, which is
							// reported as 79.
							if( gageRate > maxRate-1 ){
								asyncTask.onProgressUpdate(maxRate-1);
							}else{
								asyncTask.onProgressUpdate(gageRate);
							}

							output.write(data, 0, count);
							output.flush();

							totalReadSize += count;
						}
					}catch( IOException ioEx){
						LibropiaLog.show(ioEx.getMessage());
						// Rethrown so the outer catch logs it again and returns null.
						throw ioEx;
					}catch( Throwable e ){
						throw e;
					}finally{
						if( output != null ){
							try{
								output.close();
							}catch(IOException ioEx){
								LibropiaLog.show(ioEx.getMessage());
							}
						}
					}
				}
				retFileName = fileName;
			}catch( IOException ioEx ){
				LibropiaLog.show(ioEx.getMessage());
				retFileName = null;
			}catch( Throwable e ){
				throw e;
			}finally{
				// Closing an already closed FileOutputStream has no effect, so this second close
				// is harmless.
				if( output != null ){
					try{
						output.close();
					}catch(IOException ioEx){
						LibropiaLog.show(ioEx.getMessage());
					}
				}
				if( input != null ){
					try{
						input.close();
					}catch( IOException ioEx){
						LibropiaLog.show(ioEx.getMessage());

					}
				}
				if( conn != null ){
					conn.disconnect();
				}
			}
		}
		return retFileName;
	}
}
