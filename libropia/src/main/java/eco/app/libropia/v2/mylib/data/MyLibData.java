/*
 * Turns server responses for the my-library screens into value objects wrapped in a
 * LibropiaDataVO. Every public method except getDefaultMenu fetches one URL through its own
 * LibropiaJsonNetwork and records the network flag. It then reads a result envelope of code and
 * message and, when the code passes, copies optional JSON keys onto new VO instances that become
 * the content; paging data goes into the option or total count fields. getMyLibEbookList alone
 * calls the private getNuriAppScheme, which makes its own blocking HTTP GET and XML pull parse for
 * ebooks whose comcode is "NU". No state is shared between calls, so the methods can run in any
 * order, but all the fetching ones block the calling thread until the network returns.
 */
package eco.app.libropia.v2.mylib.data;

import android.app.Activity;

import eco.app.libropia.v2.common.http.LibropiaJsonNetwork;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.detail.model.LibBookDetailLibsVO;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.model.MyLibAudioBookVO;
import eco.app.libropia.v2.mylib.model.MyLibBookVO;
import eco.app.libropia.v2.mylib.model.MyLibEbookVO;
import eco.app.libropia.v2.mylib.model.MyLibMarkMemoVO;
import eco.app.libropia.v2.mylib.model.MyLibMenuVO;
import eco.app.libropia.v2.mylib.model.MyLibShelfBookDetailVO;
import eco.app.libropia.v2.mylib.model.MyLibWebSearchVO;
import eco.app.libropia.v2.mylib.model.WebSearchBookVO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Has no fields and only static methods; each call builds its own network helper and result
 * object, so concurrent calls do not interfere through this class.
 */
public class MyLibData {

	/**
	 * Builds, with no network call, a one-element array holding a closed menu with category 0, a
	 * fixed name and the default flag "Y"; each call returns a fresh array and object.
	 */
	public  static MyLibMenuVO[] getDefaultMenu() {
		MyLibMenuVO[] libMenus = new MyLibMenuVO[1];
		
		MyLibMenuVO myLibMenu = new MyLibMenuVO();
		
		myLibMenu.setCategoryClass(0);
		myLibMenu.setOpen(false);
		myLibMenu.setName("전자책");
		myLibMenu.setIsDefaultYn("Y");
		
		libMenus[0] = myLibMenu;
		
		return libMenus;
	}
	
	/**
	 * Fetches the shelf menu list. Success means any result code other than "N" in either case, so
	 * an unexpected code such as "E" still goes on to parse Contents.StudyList.
	 */
	public static LibropiaDataVO getMenuShelfList(String url) {
		

		LibropiaDataVO common = new LibropiaDataVO();

		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		// Json 데이터를 가져온다.
		String jsonStr = jsonNet.getJsonData(url);

		// The network flag is stored before any parsing, so a caller can tell a transport failure
		// (false) from a server rejection (true with result code "N").
		common.setNetworkSuccess(jsonNet.isNetworkSuccess());

		// 통신 성공여부 리턴
		if (jsonNet.isNetworkSuccess() && jsonStr != null) {
			JSONObject jsonObject;

			try {
				jsonObject = new JSONObject(jsonStr);

				// getJSONObject and getString throw JSONException when a key is missing, which
				// jumps to the catch and leaves the result code unset.
				JSONObject resultObject = jsonObject.getJSONObject("Result");

				String resultCode = resultObject.getString("ResultCode");
				String resultMessage = resultObject.getString("ResultMessage");

				common.setResultCode(resultCode);
				common.setResultMsg(resultMessage);

				if (resultCode != null && !resultCode.equalsIgnoreCase("N")) {

					// Contents.StudyList is mandatory once the code passes; if it is missing, the
					// catch runs after the code and message were already stored, so a caller can
					// see a success code with no content.
					JSONArray contentArray = jsonObject.getJSONObject("Contents").getJSONArray("StudyList");

					ArrayList<MyLibMenuVO> myMenu = new ArrayList<MyLibMenuVO>();

					for (int i = 0; i < contentArray.length(); i++) {
						JSONObject contentObj = contentArray.getJSONObject(i);

						MyLibMenuVO menu = new MyLibMenuVO();
						
						// Each field is copied only when its key exists, so absent keys leave the
						// menu's defaults; every array element still yields one entry, in server
						// order.
						if (contentObj.has("StudyName")) {
							menu.setName(contentObj.getString("StudyName")); // 메뉴명
						}

						if (contentObj.has("ShowYn")) {
							menu.setShowYn(contentObj.getString("ShowYn")); // 메뉴보이기여부
						}

						if (contentObj.has("IsDefaultStudyYn")) {
							menu.setIsDefaultYn(contentObj.getString("IsDefaultStudyYn")); // 기본메뉴유무
						}

						if (contentObj.has("ParentStudyId")) {
							menu.setParentsId(contentObj.getString("ParentStudyId")); // 상위메뉴ID
						}

						if (contentObj.has("StudySortNo")) {
							menu.setSortNo(contentObj.getString("StudySortNo")); // 정렬순번
						}

						if (contentObj.has("StudyId")) {
							menu.setMenuId(contentObj.getString("StudyId")); // 메뉴ID
						}

						if (contentObj.has("StudyBookCount")) {
							menu.setBookCount(contentObj.getString("StudyBookCount")); // 도서권수
						}
						
						myMenu.add(menu);
					}

					// Content is set only after the whole array parses; an exception on any
					// element discards the partly built list.
					common.setContent(myMenu);
	
				}

			} catch (JSONException e) {
				// Parse errors are only logged; the partly filled result object is still returned
				// to the caller.
				LibropiaLog.show(e.getMessage());
			}
		}

		return common;
	}
	
	/**
	 * Uses its own envelope: lowercase keys result, result_code and result_message. Success
	 * requires the code to equal "y" ignoring case, so "N" or any other value gives no content.
	 * The activity is used only to look up the library user id for entries whose comcode is "NU".
	 */
	public static LibropiaDataVO getMyLibEbookList(Activity activity, String url) {
		
		LibropiaDataVO common = new LibropiaDataVO();

		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		// Json 데이터를 가져온다.
		String jsonStr = jsonNet.getJsonData(url);
		
		// As in the other fetchers, the flag is recorded even when the body turns out to be null
		// or unparsable.
		common.setNetworkSuccess(jsonNet.isNetworkSuccess());

		if (jsonNet.isNetworkSuccess() && jsonStr != null) {
			
			JSONObject jsonObject;

			try {
				jsonObject = new JSONObject(jsonStr);
				JSONObject resultObject = jsonObject.getJSONObject("result");
				String resultCode = resultObject.getString("result_code");
				String resultMessage = resultObject.getString("result_message");
				
				common.setResultCode(resultCode);
				common.setResultMsg(resultMessage);
				
				if (resultCode != null && resultCode.equalsIgnoreCase("y")) {
					
					String nextPage = null;
					
					// next_page is optional; when it is absent the option is explicitly set to
					// null.
					if ( jsonObject.has("next_page") ) {
						nextPage = jsonObject.getString("next_page");
					}
					
					common.setOption(nextPage);
					
					JSONArray entryData = null;
					
					// When entry_data is absent, entryData stays null and an empty list, not null,
					// is stored as content.
					if ( jsonObject.has("entry_data") ) {
						entryData = jsonObject.getJSONArray("entry_data"); 
					}
					
					ArrayList<MyLibEbookVO> ebookList = new ArrayList<MyLibEbookVO>();
					
					if ( entryData != null ) {
						for( int i = 0; i < entryData.length(); i++ ) {
							
							MyLibEbookVO ebook = new MyLibEbookVO();
							
							// Every field below is optional and copied as a string when present;
							// for example, an entry with only title and id gets just those two
							// set.
							JSONObject obj = entryData.getJSONObject(i);

							if ( obj.has("download_link") ) {
								ebook.setDownloadLink(obj.getString("download_link"));
							}
							
							if ( obj.has("lending_date") ) {
								ebook.setLendingDate(obj.getString("lending_date"));
							}
							
							if ( obj.has("lent_key") ) {
								ebook.setLentKey(obj.getString("lent_key"));
							}
							
							if ( obj.has("publisher") ) {
								ebook.setPublisher(obj.getString("publisher"));
							}
							
							if ( obj.has("file_type") ) {
								ebook.setFileType(obj.getString("file_type"));
							}
							
							if ( obj.has("id") ) {
								ebook.setId(obj.getString("id"));
							}
							
							if ( obj.has("lending_expired_date") ) {
								ebook.setExpireDate(obj.getString("lending_expired_date"));
							}
							
							if ( obj.has("author") ) {
								ebook.setAuthor(obj.getString("author"));
							}
							
							if ( obj.has("return_link") ) {
								ebook.setReturnLink(obj.getString("return_link"));
							}
							
							if ( obj.has("title") ) {
								ebook.setTitle(obj.getString("title"));
							}
							
							if ( obj.has("drm_key") ) {
								ebook.setDrmKey(obj.getString("drm_key"));
							}
							
							if ( obj.has("thumbnail") ) {
								ebook.setThumbnail(obj.getString("thumbnail"));
							}
							
							if ( obj.has("lib_name") ) {
								ebook.setLibName(obj.getString("lib_name"));
							}
							
							if ( obj.has("lib_code") ) {
								ebook.setLibCode(obj.getString("lib_code"));
							}
							
							if ( obj.has("ebook_lib_name") ) {
								ebook.setEbookLibName(obj.getString("ebook_lib_name"));
							}
							
							if ( obj.has("drm_url_info") ) {
								ebook.setDrmUrlInfo(obj.getString("drm_url_info"));
							}
							
							if ( obj.has("use_start_time") ) {
								ebook.setUseStartTime(obj.getString("use_start_time"));
							}
							
							if ( obj.has("use_end_time") ) {
								ebook.setUseEndTime(obj.getString("use_end_time"));
							}
							
							// ISBN and lib_code are read before the comcode block because the
							// scheme lookup takes them back from the ebook object; reading them
							// after it would pass their unset values.
							if ( obj.has("ISBN") ) {
								ebook.setIsbn(obj.getString("ISBN"));
							}
							
							if ( obj.has("FirstLicense") ) {
								ebook.setFirstLicense(obj.getString("FirstLicense"));
							}
							
							if ( obj.has("comcode") ) {
								
								ebook.setComcode(obj.getString("comcode"));
								
								// comcode is read a second time from the JSON for the comparison,
								// which ignores case, so "nu" also triggers the lookup.
								if ( obj.getString("comcode").equalsIgnoreCase("NU") ) {
										
									// Each matching ebook causes a separate blocking HTTP request
									// via getNuriAppScheme, so a page with n such entries costs n
									// extra round trips, each allowed up to 30 s to connect plus
									// 30 s to read.
									String libUserId = LibropiaUtil.getLibId(activity, ebook.getLibCode());
									
									String nuriScheme = getNuriAppScheme(libUserId, ebook.getIsbn());
									
									// The stored scheme can be null (HTTP status not 200), ""
									// (error result code, parse failure or no scheme text) or the
									// text found.
									ebook.setNuriScheme(nuriScheme);
									
								}
							} 
	
							// sub_contents is a nested array of parts; each part becomes one audio
							// entry in array order. The play list is attached only when the key
							// exists, so other ebooks keep their default list.
							if ( obj.has("sub_contents") ) {
								ArrayList<MyLibAudioBookVO> audioList = new ArrayList<MyLibAudioBookVO>();
								JSONArray subArray = obj.getJSONArray("sub_contents");
								
								for( int j = 0; j < subArray.length(); j++ ) {
									
									MyLibAudioBookVO audioBook = new MyLibAudioBookVO();
									
									JSONObject subObj = subArray.getJSONObject(j);

									if ( subObj.has("part_name") ) {
										audioBook.setPartName(subObj.getString("part_name"));
									}
									
									if ( subObj.has("mobile_contents_file_type") ) {
										audioBook.setFileType(subObj.getString("mobile_contents_file_type"));
									}
									
									if ( subObj.has("mobile_file_info") ) {
										audioBook.setFileInfo(subObj.getString("mobile_file_info"));
									}
									
									if ( subObj.has("part_num") ) {
										audioBook.setPartNum(subObj.getString("part_num"));
									}
									
									audioList.add(audioBook);
								
								}
								
								ebook.setAudioPlayList(audioList);
									
							}
								
							// The ebook is added only after all its fields and parts parsed; an
							// exception in a part aborts the whole list, not just this entry.
							ebookList.add(ebook);
							
						}
						
					}
					
					// Content is an ArrayList of MyLibEbookVO, possibly empty.
					common.setContent(ebookList);
					
				}
	
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}
	    }
		
	    return common;
	}
	
	/**
	 * Asks a remote sync service for an app launch scheme for one user and one book, then parses
	 * the XML reply with a pull parser. It returns null when the HTTP status is not 200, and ""
	 * when a result element carries a code other than "200". Otherwise it returns the last text
	 * seen inside a urlscheme element, or "" if none was seen.
	 */
	private static String getNuriAppScheme(String userId, String bookId) {
		
		StringBuffer sb  = new StringBuffer();
		
		HttpURLConnection conn = null;
		
		String appScheme = "";
		
		String resultCode;
		
		try {

			// Both ids go through String.valueOf before encoding, so a null id is sent as the text
			// "null" instead of throwing; URLEncoder turns spaces into "+" and other reserved
			// characters into percent escapes.
			String nuriUrl = "http://m.bookrail.co.kr/sync/syncAPI.asp?actionActivity=lend&b2bid=YOUR_B2B_ID&local_id=" 
						+ URLEncoder.encode(String.valueOf(userId), "UTF-8") + "&ar_id=" + URLEncoder.encode(String.valueOf(bookId), "UTF-8");

			URL reqUrl = new URL(nuriUrl);
			conn = (HttpURLConnection) reqUrl.openConnection();

			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// With both timeouts at 30,000 ms, an unresponsive server can hold the calling thread
			// for about a minute per lookup.
			conn.setReadTimeout(30 * 1000);
			conn.setConnectTimeout(30 * 1000);

			// 연결
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader bf = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String recvData;

				// readLine drops line terminators, so the body is rebuilt as one line; breaks
				// between tags only disappear, but a line break inside an element's text is lost
				// as well.
				while ((recvData = bf.readLine()) != null) {
					sb.append(recvData);
				}
				
				bf.close();
				
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		        // With namespace awareness on, getName returns the local name, so a prefixed tag
		        // such as x:result still matches "result".
		        factory.setNamespaceAware(true);	// XML 의 namespace 인식 여부 설정   
		        
		        XmlPullParser xpp = factory.newPullParser();
		         
		        xpp.setInput(new StringReader(sb.toString()));	// input 설정   
		        int eventType = xpp.getEventType();		// Event type 얻음
		        
		        String openTag = "";
		        
		        // openTag holds the latest start tag and is cleared at every end tag, so only text
		        // between a start tag and the next end tag is attributed to it; text after a
		        // closing tag hits the empty-tag branch and is ignored.
		        while (eventType != XmlPullParser.END_DOCUMENT)	// 문서 끝까지 loop   
		        { 
		        	if (eventType == XmlPullParser.START_DOCUMENT)
		        	{
		        		// do nothing...
		        	}
		        	else if (eventType == XmlPullParser.START_TAG)
		        	{
		        		openTag = xpp.getName();
		        		
		        		if ( openTag.equalsIgnoreCase("result") ) {
		        			// A null namespace argument means the namespace is not checked; a
		        			// result element without a code attribute counts as success and
		        			// parsing continues.
		        			resultCode = xpp.getAttributeValue(null, "code");
		        			if ( resultCode != null && !resultCode.equals("200") ) {
		        				// Returning here still runs the finally block, so the connection
		        				// is disconnected.
		        				return "";	/* 에러 발생됨 */ 
		        			}
		        		}
		        	}
		        	else if (eventType == XmlPullParser.END_TAG)
		        	{
		        		openTag = "";
		        	}
		        	else if (openTag.equals(""))
		        	{
		        		// do nothing..
		        	}
		        	else if (eventType == XmlPullParser.TEXT)
		        	{
		        		if ( openTag.equalsIgnoreCase("urlscheme") ) {
		        			// Each TEXT event overwrites appScheme, so if the element's text comes
		        			// in several events, or a later urlscheme element appears, the last
		        			// text wins.
		        			appScheme = xpp.getText();		
		        		}
		        	}
		        	
		        	// next() reports only start tags, text, end tags and document end, so comments
		        	// and processing instructions never reach the branches above.
		        	eventType = xpp.next();
		        }
		        
		        
			} else {
				// A non-200 status returns null, which callers can tell apart from the "" of an
				// error result; the body is never read.
				return null;
			}

		} catch (MalformedURLException e) {
			// Every caught failure is only logged; control falls through and returns appScheme,
			// which is "" or whatever scheme text was read before the error.
			LibropiaLog.show(e.getMessage());
		} catch (ProtocolException e) {
			LibropiaLog.show(e.getMessage());
		} catch (IOException e) {
			LibropiaLog.show(e.getMessage());
		} catch (XmlPullParserException e) {
			LibropiaLog.show(e.getMessage());
		} finally {
			// conn stays null only when building the URL or opening the connection failed.
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return appScheme;
	}
	
	/**
	 * 
	* @Method Name : getWebSearch
	* @Method 설명 : 인터넷사이트검색 조회
	* @param url
	 */
	public static LibropiaDataVO getWebSearch(String url) {
		
		// Reads the same Result envelope as getMenuShelfList; on success it expects Contents with
		// a TotalCount string and a WebSearchList array.
		LibropiaDataVO common = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		// Json 데이터를 가져온다.
		String jsonStr = jsonNet.getJsonData(url);
		
		common.setNetworkSuccess(jsonNet.isNetworkSuccess());
		// 통신 성공여부 리턴
		if (jsonNet.isNetworkSuccess() && jsonStr != null) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(jsonStr);
				
				JSONObject resultObject = jsonObject.getJSONObject("Result");

				String resultCode 		= resultObject.getString("ResultCode");
				String resultMessage 	= resultObject.getString("ResultMessage");

				common.setResultCode(resultCode);
				common.setResultMsg(resultMessage);
				
				if (resultCode != null && !resultCode.equalsIgnoreCase("N")) {
					
					JSONObject jsonContent 		= jsonObject.getJSONObject("Contents");
					// TotalCount is required and is stored before the list is read, so if
					// WebSearchList is missing the total survives while content stays unset.
					String    totalPage 		= jsonContent.getString("TotalCount");
					
					common.setTotalCount(totalPage);
					
					JSONArray jsonArray =  jsonContent.getJSONArray("WebSearchList");
					
		
					ArrayList<WebSearchBookVO> data = new ArrayList<WebSearchBookVO>();
					
					for (int i = 0; i < jsonArray.length(); i++) {
						
						JSONObject eachData = jsonArray.getJSONObject(i);
						WebSearchBookVO book = new WebSearchBookVO();
						
						// Book fields are optional; an element holding only BookTitle and BookISBN
						// yields a WebSearchBookVO with just those two set.
						if (eachData.has("BookThumbnailURL")) {
							book.setThumbnailUrl(eachData.getString("BookThumbnailURL")); //책 이미지
						}
						
						if (eachData.has("BookPublisherYear")) {
							book.setPublishYear(eachData.getString("BookPublisherYear")); // 발행년
						}
						
						if (eachData.has("BookPublisher")) {
							book.setPublisher(eachData.getString("BookPublisher")); // 발행처
						}
						
						if (eachData.has("BookPrice")) {
							book.setPrice(eachData.getString("BookPrice")); // 도서가격
						}
						
						if (eachData.has("BookAuthor")) {
							book.setAuthor(eachData.getString("BookAuthor")); // 저자 
						}
						
						if (eachData.has("WebSearchDetailServiceURL")) {
							book.setWebSearchDetailServiceURL(eachData.getString("WebSearchDetailServiceURL")); // 상세보기 API
						}
						
						if (eachData.has("BookISBN")) {
							book.setIsbn(eachData.getString("BookISBN")); // ISBN
						}
						
						if (eachData.has("BookTitle")) {
							book.setTitle(eachData.getString("BookTitle")); // 책제목
						}

						data.add(book);
						
					} // for (int i = 0; i < jsonArray.length(); i++)
					
					// Content is the list of WebSearchBookVO in server order, empty when the array
					// is empty.
					common.setContent(data);
				} // if (resultCode != null && !resultCode.equalsIgnoreCase("N")) 
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		} // if (jsonNet.isNetworkSuccess() && jsonStr != null)
		
		return common;
	}


	/**
	 * 
	* @Method Name : getMyLibList
	* @Method 설명 : MyLib 메인 리스트 조회
	* @param url
	 */
	 
	public static LibropiaDataVO getMyLibList(String url) {


		// Maps each element of Contents.LibraryInfoList onto LibBookDetailLibsVO under different
		// field names: LibraryCode feeds setLibKey, DisplayYn feeds setNoticeDisplayYN and
		// LibraryGuideMessage feeds setWishBookNotice.
		LibropiaDataVO common = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		// Json 데이터를 가져온다.
		String jsonStr = jsonNet.getJsonData(url);
		common.setNetworkSuccess(jsonNet.isNetworkSuccess());

		// 통신 성공여부 리턴
		if (jsonNet.isNetworkSuccess() && jsonStr != null) {
			JSONObject jsonObject;

			try {
				jsonObject = new JSONObject(jsonStr);

				JSONObject resultObject = jsonObject.getJSONObject("Result");

				String resultCode 	= resultObject.getString("ResultCode");
				String resultMessage 	= resultObject.getString("ResultMessage");

				common.setResultCode(resultCode);
				common.setResultMsg(resultMessage);

				if (resultCode != null && !resultCode.equalsIgnoreCase("N")) {
						
					JSONArray jsonArray =  jsonObject.getJSONObject("Contents").getJSONArray("LibraryInfoList");
					
					ArrayList<LibBookDetailLibsVO> data = new ArrayList<LibBookDetailLibsVO>();
					
					for (int i = 0; i < jsonArray.length(); i++) {
						
						JSONObject eachData2 = jsonArray.getJSONObject(i);
						LibBookDetailLibsVO lib = new LibBookDetailLibsVO();
						
						if (eachData2.has("LibraryName")) {
							lib.setLibName(eachData2.getString("LibraryName")); // 도서관명
						}
						
						if (eachData2.has("LibraryCode")) {
							lib.setLibKey(eachData2.getString("LibraryCode")); // 도서관코드
						}
						
						if (eachData2.has("DisplayYn")) {
							lib.setNoticeDisplayYN(eachData2.getString("DisplayYn"));
						}
						if (eachData2.has("LibraryGuideMessage")) {
							lib.setWishBookNotice(eachData2.getString("LibraryGuideMessage"));
						}
						
						// Elements are added in array order; one malformed element drops the whole
						// list through the catch.
						data.add(lib);
						
					} // for (int i = 0; i < jsonArray.length(); i++)
				
					common.setContent(data);
				} // if (resultCode != null && !resultCode.equalsIgnoreCase("N")) 

			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		} // if (jsonNet.isNetworkSuccess() && jsonStr != null)

		return common;
	}
	
	/**
	 * 
	* @Method Name : getShelfList
	* @Method 설명 : 서재 목록 가져오기 
	* @param url
	 */
	 
	public static LibropiaDataVO getShelfList(String url) {

		// Parses the same StudyList shape as getMenuShelfList but also reads StudyIndex as an int,
		// and skips IsDefaultStudyYn and StudyBookCount, so entries built here leave those two at
		// their defaults.
		LibropiaDataVO common = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		// Json 데이터를 가져온다.
		String jsonStr = jsonNet.getJsonData(url);
		common.setNetworkSuccess(jsonNet.isNetworkSuccess());

		// 통신 성공여부 리턴
		if (jsonNet.isNetworkSuccess() && jsonStr != null) {
			JSONObject jsonObject;

			try {
				jsonObject = new JSONObject(jsonStr);
	
				JSONObject resultObject = jsonObject.getJSONObject("Result");

				String resultCode 	= resultObject.getString("ResultCode");
				String resultMessage 	= resultObject.getString("ResultMessage");

				common.setResultCode(resultCode);
				common.setResultMsg(resultMessage);

				if (resultCode != null && !resultCode.equalsIgnoreCase("N")) {	
					
					JSONObject shelefObj = jsonObject.getJSONObject("Contents");
					
					JSONArray contentArray = shelefObj.getJSONArray("StudyList");

					ArrayList<MyLibMenuVO> myMenu = new ArrayList<MyLibMenuVO>();

					for (int i = 0; i < contentArray.length(); i++) {
						JSONObject contentObj = contentArray.getJSONObject(i);

						MyLibMenuVO menu = new MyLibMenuVO();
						
						if (contentObj.has("StudyName")) {
							menu.setName(contentObj.getString("StudyName")); // 메뉴명
						}
						
						if (contentObj.has("StudyIndex")) {
							String strIndex = contentObj.getString("StudyIndex");
							// A blank or whitespace-only index is skipped and the default stays.
							// Otherwise the untrimmed string is parsed: "7" gives 7, while " 7" or
							// "x" throws NumberFormatException, which the JSONException catch
							// below does not handle, so it propagates to the caller.
							if(strIndex!=null && strIndex.trim().length() != 0){
								menu.setIndex(Integer.parseInt(strIndex)); // 인덱스
							}
						}

						if (contentObj.has("ShowYn")) {
							menu.setShowYn(contentObj.getString("ShowYn")); // 메뉴보이기여부
						}
						
						if (contentObj.has("StudySortNo")) {
							menu.setSortNo(contentObj.getString("StudySortNo")); // 정렬순번
						}
						
						if (contentObj.has("StudyId")) {
							menu.setMenuId(contentObj.getString("StudyId")); // 메뉴ID
						}

						if (contentObj.has("ParentStudyId")) {
							menu.setParentsId(contentObj.getString("ParentStudyId")); // 상위메뉴ID
						}

						myMenu.add(menu);
												
					}

					// Content is the list of MyLibMenuVO in server order.
					common.setContent(myMenu);
	
				}

			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		}

		return common;
	}
	
	/**
	 * 
	* @Method Name : getMyShelfBookList
	* @Method 설명 : 서재 도서 목록 조회
	* @param url
	* @param parentsStudyId
	 */
	
	public static LibropiaDataVO getMyShelfBookList(String url, String parentsStudyId) {


		// Reads Contents.StudyBookInfoList into MyLibBookVO entries and tags each with the
		// caller's parentsStudyId, which is never taken from the response.
		LibropiaDataVO common = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		// Json 데이터를 가져온다.
		String jsonStr = jsonNet.getJsonData(url);
		common.setNetworkSuccess(jsonNet.isNetworkSuccess());

		// 통신 성공여부 리턴
		if (jsonNet.isNetworkSuccess() && jsonStr != null) {
			
			JSONObject jsonObject;
			
			try {
				jsonObject = new JSONObject(jsonStr);
				
				JSONObject resultObject = jsonObject.getJSONObject("Result");

				String resultCode 	= resultObject.getString("ResultCode");
				String resultMessage 	= resultObject.getString("ResultMessage");

				common.setResultCode(resultCode);
				common.setResultMsg(resultMessage);

				if (resultCode != null && !resultCode.equalsIgnoreCase("N")) {
					
					JSONArray jsonArray =  jsonObject.getJSONObject("Contents").getJSONArray("StudyBookInfoList");
		
					ArrayList<MyLibBookVO> data = new ArrayList<MyLibBookVO>();
					
					for (int i = 0; i < jsonArray.length(); i++) {
						
						JSONObject eachData = jsonArray.getJSONObject(i);
						MyLibBookVO book = new MyLibBookVO();
						
						// All thirteen keys are optional and copied as strings; a missing key
						// leaves that book field at its default.
						if (eachData.has("BookISBN")) {
							book.setBookIsbn(eachData.getString("BookISBN"));
						}
						if (eachData.has("BookTitle")) {
							book.setBookTitle(eachData.getString("BookTitle"));
						}
						if (eachData.has("BookAuthor")) {
							book.setBookAuthor(eachData.getString("BookAuthor"));
						}
						if (eachData.has("BookPublisher")) {
							book.setBookPublisher(eachData.getString("BookPublisher"));
						}
						if (eachData.has("BookThumbnailURL")) {
							book.setThumbnail(eachData.getString("BookThumbnailURL"));
						}
						if (eachData.has("IsEbookYn")) {
							book.setIsEbookYn(eachData.getString("IsEbookYn"));
						}
						if (eachData.has("EbookComCode")) {
							book.setComcode(eachData.getString("EbookComCode"));
						}
						if (eachData.has("EbookComKey")) {
							book.setComkey(eachData.getString("EbookComKey"));
						}
						if (eachData.has("StudySortNo")) {
							book.setSortNo(eachData.getString("StudySortNo"));
						}
						if (eachData.has("StudyId")) {
							book.setStudyId(eachData.getString("StudyId"));
						}
						if (eachData.has("BookClassCode")) {
							book.setBookClassCode(eachData.getString("BookClassCode"));
						}
						if (eachData.has("DisplayYn")) {
							book.setNoticeDisplayYN(eachData.getString("DisplayYn"));
						}
						if (eachData.has("LibraryGuideMessage")) {
							book.setWishBookNotice(eachData.getString("LibraryGuideMessage"));
						}
						
						// Set on every book regardless of the JSON, so all books from one call
						// share the same parent id, null if the caller passed null.
						book.setParentStudyId(parentsStudyId);
						
						data.add(book);
						
					} // for (int i = 0; i < jsonArray.length(); i++) {
					
						// Content is the list of MyLibBookVO in server order.
						common.setContent(data);
						
				} // (resultCode != null && !resultCode.equalsIgnoreCase("N")) {

			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		} //if (jsonNet.isNetworkSuccess() && jsonStr != null) {

		return common;
	}
	
	
	/**
	 * 
	* @Method Name : getShelfBookDetail
	* @Method 설명 : 도서상세보기
	* @param url
	 */
	
	public static LibropiaDataVO getShelfBookDetail(String url) {


		// Unlike the list fetchers, Contents here is one object and the content is a single
		// MyLibShelfBookDetailVO.
		LibropiaDataVO common = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		// Json 데이터를 가져온다.
		String jsonStr = jsonNet.getJsonData(url);
		common.setNetworkSuccess(jsonNet.isNetworkSuccess());

		// 통신 성공여부 리턴
		if (jsonNet.isNetworkSuccess() && jsonStr != null) {
			
			JSONObject jsonObject;
			
			try {
				jsonObject = new JSONObject(jsonStr);
				
				JSONObject resultObject = jsonObject.getJSONObject("Result");

				String resultCode 	= resultObject.getString("ResultCode");
				String resultMessage 	= resultObject.getString("ResultMessage");

				common.setResultCode(resultCode);
				common.setResultMsg(resultMessage);
				
				if (resultCode != null && !resultCode.equalsIgnoreCase("N")) {
					
					JSONObject jsonContent = jsonObject.getJSONObject("Contents");

					MyLibShelfBookDetailVO book = new MyLibShelfBookDetailVO();
					
					if(jsonContent.has("ReadYn")){
						book.setReadYn(jsonContent.getString("ReadYn"));
					}
					
					if(jsonContent.has("OwnYn")){
						book.setOwnYn(jsonContent.getString("OwnYn"));
					}
					
					if(jsonContent.has("UserId")){
						book.setUserId(jsonContent.getString("UserId"));
					}
					if (jsonContent.has("BookCommentCount")) {
						book.setCommentCount(jsonContent.getString("BookCommentCount"));
					}
					if (jsonContent.has("BookReviewsCount")) {
						book.setReviewCount(jsonContent.getString("BookReviewsCount"));
					}
					if (jsonContent.has("BookStarPoint")) {
						String strPoint = jsonContent.getString("BookStarPoint");
						// Star points become floats, for example "4.5" gives 4.5f; blank values
						// are skipped and keep the default, and a value Float.parseFloat rejects
						// throws NumberFormatException, which the JSONException catch does not
						// handle.
						if(strPoint!=null && strPoint.trim().length() != 0){
							book.setStarPoint(Float.parseFloat(strPoint));
						}
					}
					// The same parsing rule applies to the user's own rating, which is kept in a
					// separate field from the overall point.
					if (jsonContent.has("MyReviewStarPoint")) {
						String strPoint = jsonContent.getString("MyReviewStarPoint");
						if(strPoint!=null && strPoint.trim().length() != 0){
							book.setStarPointUser(Float.parseFloat(strPoint));
						}
					}
					
					if (jsonContent.has("BookISBN")) {
						book.setBookIsbn(jsonContent.getString("BookISBN"));
					}
					if (jsonContent.has("BookTitle")) {
						book.setBookTitle(jsonContent.getString("BookTitle"));
					}
					if (jsonContent.has("BookAuthor")) {
						book.setBookAuthor(jsonContent.getString("BookAuthor"));
					}
					if (jsonContent.has("BookPublisher")) {
						book.setBookPublisher(jsonContent.getString("BookPublisher"));
					}
					if (jsonContent.has("BookThumbnailURL")) {
						book.setThumbnail(jsonContent.getString("BookThumbnailURL"));
					}
					if (jsonContent.has("IsEbookYn")) {
						book.setIsEbookYn(jsonContent.getString("IsEbookYn"));
					}
					if (jsonContent.has("EbookComCode")) {
						book.setComcode(jsonContent.getString("EbookComCode"));
					}
					if (jsonContent.has("EbookComKey")) {
						book.setComkey(jsonContent.getString("EbookComKey"));
					}
					if (jsonContent.has("StudyId")) {
						book.setStudyId(jsonContent.getString("StudyId"));
					}
					if (jsonContent.has("UsersCountILikeIt")) {
						book.setFavoriteCount(jsonContent.getString("UsersCountILikeIt"));
					}

					// The detail object is stored even when every optional key was missing, so
					// here a passing code always comes with non-null content unless Contents
					// itself was absent.
					common.setContent(book);
						
				} // (resultCode != null && !resultCode.equalsIgnoreCase("N")) {

			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		} //if (jsonNet.isNetworkSuccess() && jsonStr != null) {

		return common;
	}
	
	
	
	/**
	 * 
	* @Method Name : getEbookMarkMeno
	* @Method 설명 : 북마크/메모 목록을 가져온다.
	* @param url
	 */
	public static LibropiaDataVO getEbookMarkMeno(String url) {
		
		// Reads Contents.BookMarkMemoInfoList into MyLibMarkMemoVO entries in array order; each of
		// the twelve keys is optional and copied as a string.
		LibropiaDataVO common = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		// Json 데이터를 가져온다.
		String jsonStr = jsonNet.getJsonData(url);
		common.setNetworkSuccess(jsonNet.isNetworkSuccess());

		// 통신 성공여부 리턴
		if (jsonNet.isNetworkSuccess() && jsonStr != null) {
			
			JSONObject jsonObject;
			
			try {
				jsonObject = new JSONObject(jsonStr);
				
				JSONObject resultObject = jsonObject.getJSONObject("Result");

				String resultCode 	= resultObject.getString("ResultCode");
				String resultMessage 	= resultObject.getString("ResultMessage");

				common.setResultCode(resultCode);
				common.setResultMsg(resultMessage);
				
				if (resultCode != null && !resultCode.equalsIgnoreCase("N")) {

					
					JSONArray jsonArray =  jsonObject.getJSONObject("Contents").getJSONArray("BookMarkMemoInfoList");
					
					ArrayList<MyLibMarkMemoVO> data = new ArrayList<MyLibMarkMemoVO>();
					
					for (int i = 0; i < jsonArray.length(); i++) {
						
						JSONObject eachData = jsonArray.getJSONObject(i);
						MyLibMarkMemoVO book = new MyLibMarkMemoVO();
						
						if(eachData.has("BookMarkKey")){
							book.setBookmarkKey(eachData.getString("BookMarkKey"));
						}
						if(eachData.has("MarkStartPos")){
							book.setMarkStartPos(eachData.getString("MarkStartPos"));
						}
						if(eachData.has("MarkEndPos")){
							book.setMarkEndPos(eachData.getString("MarkEndPos"));
						}
						if(eachData.has("MemoContent")){
							book.setMemoContent(eachData.getString("MemoContent"));
						}
						if(eachData.has("BookMarkCreateDate")){
							book.setBookMarkCreateDate(eachData.getString("BookMarkCreateDate"));
						}
						if(eachData.has("ChapterInfo")){
							book.setChapterInfo(eachData.getString("ChapterInfo"));
						}
						if(eachData.has("ContentType")){
							book.setContentType(eachData.getString("ContentType"));
						}
						if(eachData.has("HighlightId")){
							book.setHighlightId(eachData.getString("HighlightId"));
						}
						if(eachData.has("SpinId")){
							book.setSpinId(eachData.getString("SpinId"));
						}
						if(eachData.has("SelectedText")){
							book.setSelectedText(eachData.getString("SelectedText"));
						}
						if(eachData.has("SystemType")){
							book.setSystemType(eachData.getString("SystemType"));
						}
						if(eachData.has("IsOpenYn")){
							book.setIsOpenYn(eachData.getString("IsOpenYn"));
						}
						
						// One malformed element aborts the whole list through the catch; earlier
						// entries are discarded too.
						data.add(book);
						
					} // for (int i = 0; i < jsonArray.length(); i++)
					
					common.setContent(data);
					
				} // (resultCode != null && !resultCode.equalsIgnoreCase("N")) 

			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		} // if (jsonNet.isNetworkSuccess() && jsonStr != null)


		return common;
	}
	
	public static LibropiaDataVO getMarkMemoResult(String url) {
		
		// Reads the reply to a bookmark or memo call: on success the content is the BookMarkKey
		// string and the option is the SystemType string.
		LibropiaDataVO common = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		// Json 데이터를 가져온다.
		String jsonStr = jsonNet.getJsonData(url);
		common.setNetworkSuccess(jsonNet.isNetworkSuccess());

		// 통신 성공여부 리턴
		if (jsonNet.isNetworkSuccess() && jsonStr != null) {
			
			JSONObject jsonObject;
			
			try {
				jsonObject = new JSONObject(jsonStr);
				
				JSONObject resultObject = jsonObject.getJSONObject("Result");

				String resultCode 	= resultObject.getString("ResultCode");
				String resultMessage 	= resultObject.getString("ResultMessage");

				common.setResultCode(resultCode);
				common.setResultMsg(resultMessage);
				
				if (resultCode != null && !resultCode.equalsIgnoreCase("N")) {
					// Contents is optional here: a success without it leaves content and option
					// unset. When it is present both keys are required, and both are read before
					// either is stored, so a missing SystemType also leaves content unset.
					if(jsonObject.has("Contents")){
						JSONObject jsonContent =  jsonObject.getJSONObject("Contents");
						String key = jsonContent.getString("BookMarkKey");
						String systemType = jsonContent.getString("SystemType");
						
						common.setContent(key);
						common.setOption(systemType);
					}
					
				} 

			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		}
		
		
		return common;
	}


	public static LibropiaDataVO  getWishApplyList(String url) {


		// Reads the wish book application list, with the same envelope, TotalCount handling and
		// per-element optional keys as getWebSearch.
		LibropiaDataVO common = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		// Json 데이터를 가져온다.
		String jsonStr = jsonNet.getJsonData(url);
		
		common.setNetworkSuccess(jsonNet.isNetworkSuccess());

		// 통신 성공여부 리턴
		if (jsonNet.isNetworkSuccess() && jsonStr != null && jsonStr.trim().length() != 0) {
			JSONObject jsonObject;

			try {
				jsonObject = new JSONObject(jsonStr);

				JSONObject resultObject = jsonObject.getJSONObject("Result");

				String resultCode 	= resultObject.getString("ResultCode");
				String resultMessage 	= resultObject.getString("ResultMessage");

				common.setResultCode(resultCode);
				common.setResultMsg(resultMessage);

				if (resultCode != null && !resultCode.equalsIgnoreCase("N")) {

					JSONObject jsonContent 		= jsonObject.getJSONObject("Contents");
					// TotalCount is required and stored before UserFurnishStateList is read, so a
					// missing list keeps the total but no content.
					String    totalPage 		= jsonContent.getString("TotalCount");
					
					common.setTotalCount(totalPage);
					
					JSONArray jsonArray =  jsonContent.getJSONArray("UserFurnishStateList");
				
					ArrayList<MyLibWebSearchVO> data = new ArrayList<MyLibWebSearchVO>();
					
					for (int i = 0; i < jsonArray.length(); i++) {
						
						JSONObject eachData = jsonArray.getJSONObject(i);
						
						// Several keys map to differently named fields, for example FurnishStatus
						// to state, ApplicantDate to applyDate, BookThumbnailURL to imageUrl and
						// CancelReason to reason.
						MyLibWebSearchVO book = new MyLibWebSearchVO();
						
						if (eachData.has("LibraryName")) {
							book.setLibName(eachData.getString("LibraryName"));
						}
						
						if (eachData.has("BookWorkingStatus")) {
							book.setWorkingStatus(eachData.getString("BookWorkingStatus"));
						}
						
						if (eachData.has("BookAuthor")) {
							book.setAuthor(eachData.getString("BookAuthor"));
						}
						
						if (eachData.has("BookThumbnailURL")) {
							book.setImageUrl(eachData.getString("BookThumbnailURL"));
						}
						
						if (eachData.has("BookISBN")) {
							book.setIsbn(eachData.getString("BookISBN"));
						}
						
						if (eachData.has("BookPublisherYear")) {
							book.setPublishDate(eachData.getString("BookPublisherYear"));
						}
						
						if (eachData.has("BookPublisher")) {
							book.setPublisher(eachData.getString("BookPublisher"));
						}
						
						if (eachData.has("BookSpeciesKey")) {
							book.setSpeciesKey(eachData.getString("BookSpeciesKey"));
						}
						
						
						if (eachData.has("BookTitle")) {
							book.setTitle(eachData.getString("BookTitle"));
						}
						
						
						if (eachData.has("FurnishStatus")) {
							book.setState(eachData.getString("FurnishStatus"));
						}
						
						if (eachData.has("ApplicantDate")) {
							book.setApplyDate(eachData.getString("ApplicantDate"));
						}
						
						if (eachData.has("CancelReason")) {
							book.setReason(eachData.getString("CancelReason"));
						}
						
						if (eachData.has("FurnishBookCancelURL")) {
							book.setFurnishBookCancelURL(eachData.getString("FurnishBookCancelURL"));
						}
						
						if (eachData.has("ApplicantKey")) {
							book.setApplicantKey(eachData.getString("ApplicantKey"));
						}
						
						if (eachData.has("ApplicantName")) {
							book.setApplicantName(eachData.getString("ApplicantName"));
						}
						
						data.add(book);
						
					} // for (int i = 0; i < jsonArray.length(); i++) {
					
					// Content is the list of MyLibWebSearchVO in server order.
					common.setContent(data);
					
				} // (resultCode != null && !resultCode.equalsIgnoreCase("N")) {
				
			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		} // if (jsonNet.isNetworkSuccess() && jsonStr != null) {

		return common;
	}


	
	public static LibropiaDataVO getFirstUseYn(String url) {

		// Returns the FirstLoanReserveUseYn flag as the content string.
		LibropiaDataVO common = new LibropiaDataVO();
		LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

		// Json 데이터를 가져온다.
		String jsonStr = jsonNet.getJsonData(url);
		
		common.setNetworkSuccess(jsonNet.isNetworkSuccess());

		// 통신 성공여부 리턴
		if (jsonNet.isNetworkSuccess() && jsonStr != null) {
			JSONObject jsonObject;

			try {
				jsonObject = new JSONObject(jsonStr);

				JSONObject resultObject = jsonObject.getJSONObject("Result");

				String resultCode 	= resultObject.getString("ResultCode");
				String resultMessage 	= resultObject.getString("ResultMessage");

				common.setResultCode(resultCode);
				common.setResultMsg(resultMessage);

				if (resultCode != null && !resultCode.equalsIgnoreCase("N")) {

					// A success without Contents leaves content unset; Contents without the flag
					// key throws, which is only logged, so content stays unset in that case as
					// well.
					if(jsonObject.has("Contents")){
						JSONObject jsonContent = jsonObject.getJSONObject("Contents");
						String firstLoanReserveUseYn = jsonContent.getString("FirstLoanReserveUseYn");
						common.setContent(firstLoanReserveUseYn);
					}
					
				} // (resultCode != null && !resultCode.equalsIgnoreCase("N")) {

			} catch (JSONException e) {
				LibropiaLog.show(e.getMessage());
			}

		}

		return common;
	}
		

	

}
