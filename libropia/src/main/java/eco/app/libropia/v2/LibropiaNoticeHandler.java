/*
 * Fetches a notice document over HTTP and maps it into one LibropiaNoticeVO. The single method
 * connects, streams the response through an XML pull parser as UTF-8, and copies the trimmed text
 * of known child tags into the value object. A non-200 status, a missing NOTICE tag and the caught
 * URL, I/O and parser errors all yield null, and the finally block closes the reader before
 * disconnecting.
 */
package eco.app.libropia.v2;

import eco.app.libropia.v2.model.LibropiaNoticeVO;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LibropiaNoticeHandler {

	/**
	 * Tag names are matched case-insensitively, so both <Title> and <TITLE> fill the title.
	 */
	public LibropiaNoticeVO getLibropiaNotice(String xmlUrl){
		
		HttpURLConnection httpconn = null;
		InputStreamReader reader = null;
		try {
			LibropiaNoticeVO libNoticeVO = null;
			
			// URL과 Connection을 생성
			URL url = new URL(xmlUrl);
			httpconn = (HttpURLConnection)url.openConnection(); 
			
			// Only the connect phase is bounded here, to 5000 ms.
			httpconn.setConnectTimeout(5000);
			httpconn.setDoInput(true);
			httpconn.setDoOutput(false);
			
			httpconn.connect(); 
			
			// 서버 응답이 정상일 때
			if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				
				// XmlPullParserFactory를 생성
				XmlPullParserFactory parser = XmlPullParserFactory.newInstance(); 
				
				// 네임스페이스 처리를 사용하도록 함
				parser.setNamespaceAware(true); 
				
				XmlPullParser xpp = parser.newPullParser();
				
				// inputStream과 encoding 타입을 지정해 줌
				reader = new InputStreamReader( httpconn.getInputStream(), "UTF-8");
				xpp.setInput( reader );
				
				int eventType = xpp.getEventType();
				
				String tag = null;
				// True only between a start tag and the next end tag, so whitespace between
				// sibling elements, such as after </TITLE> and before <ID>, is ignored.
				boolean inNotice = false;
				
				// Xml의 끝까지 while문을 수행 
				while (eventType != XmlPullParser.END_DOCUMENT) {
					
					switch (eventType) {
						// 파싱 시작
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							tag = xpp.getName();
							
							// Each NOTICE start tag replaces the object, so if the document holds
							// two notices only the fields of the last one are returned.
							if (tag.equalsIgnoreCase("NOTICE")) {
								libNoticeVO = new LibropiaNoticeVO();
							}
							
							inNotice = true;
							break;
						case XmlPullParser.TEXT:
							// 공지 객체가 있고 태그 안의 텍스트일 때
							if (libNoticeVO != null && inNotice) {
								// Text directly inside NOTICE or inside an unlisted tag matches no
								// branch and is dropped, and a repeated tag overwrites the earlier
								// value.
								String contents = xpp.getText().toString().trim();
								if (tag.equalsIgnoreCase("ENABLED")) {
									libNoticeVO.setEnable(contents);
								} else if (tag.equalsIgnoreCase("TITLE")) {
									libNoticeVO.setTitle(contents);
								} else if (tag.equalsIgnoreCase("CONTENT")) {
									libNoticeVO.setContent(contents);
								} else if (tag.equalsIgnoreCase("TYPE")) {
									libNoticeVO.setType(contents);
								} else if (tag.equalsIgnoreCase("ID")) {
									libNoticeVO.setId(contents);
								} else if (tag.equalsIgnoreCase("ANDROIDVERSION")) {
									libNoticeVO.setAndroidVersion(contents);
								} else if (tag.equalsIgnoreCase("ANDROIDURL")) {
									libNoticeVO.setAndroidUrl(contents);
								} else if (tag.equalsIgnoreCase("DONTSHOWAGAIN")) {
									libNoticeVO.setDontShowAgain(contents);
								} else if (tag.equalsIgnoreCase("RUNAPP")) {
									libNoticeVO.setRunApp(contents);
								}
							}
							break;

						case XmlPullParser.END_TAG:
							inNotice = false;
							break;
					}
					
					eventType = xpp.next();
				}
			}
			
			return libNoticeVO;
			
		} catch (MalformedURLException e) {
			return null; 
		} catch (IOException e) {
			return null;
		} catch (XmlPullParserException e) {
			return null;
		} finally {
			// A close failure is swallowed so that disconnect still runs.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
			if (httpconn != null) {
				httpconn.disconnect();
			}
		}
	}
}
