/*
 * Turns JSON responses from the ebook service into LibropiaDataVO results that the rest of the app
 * reads. Every public method follows the same path. It fetches the body for the given URL with a
 * fresh LibropiaJsonNetwork and copies its network-success flag. It then parses the result block
 * into a code and message. Only when that code equals "y", in either case, does it build a payload
 * from the remaining keys. The payload goes into the content slot, and secondary data such as a
 * next-page link or extra lists goes into the option slots. The methods share no fields, so they
 * can be called in any order, and each call does its own fetch before parsing.
 */
package eco.app.libropia.v2.ebook.data;

import eco.app.libropia.v2.common.http.LibropiaJsonNetwork;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.ebook.category.model.EBookCategoryVO;
import eco.app.libropia.v2.ebook.model.EbookDetailInfoVO;
import eco.app.libropia.v2.ebook.model.EbookDetailSocialVO;
import eco.app.libropia.v2.ebook.model.EbookInfoVO;
import eco.app.libropia.v2.ebook.model.EbookLibInfoVO;
import eco.app.libropia.v2.ebook.model.EbookMainVO;
import eco.app.libropia.v2.ebook.model.EbookTimeLoanVO;
import eco.app.libropia.v2.ebook.search.model.EBookSearchVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 데이터를 Network로 부터 받아 처리 하는 class
 *
 */
public class EbookData {

    /**
     * Fetches a response whose only needed part is the result block, and returns its code and
     * message with no content. On network failure or a null body, the returned object carries only
     * the success flag. Because both keys are read before either is stored, a body missing the
     * result object or either key leaves both code and message unset.
     */
    public static LibropiaDataVO getSimpleResult(String url) {

        // A new result object is built per call, so no two requests share one.
        LibropiaDataVO common = new LibropiaDataVO();
        LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

        // The body is checked for null below together with the success flag, so a missing body
        // skips parsing just as a failed fetch does, while the flag is still copied as reported.
        String jsonStr = jsonNet.getJsonData(url);

        // Copied before any parsing, so callers can tell a network failure apart from a
        // server-side non-"y" code even when parsing later fails.
        common.setNetworkSuccess(jsonNet.isNetworkSuccess());
        if (jsonNet.isNetworkSuccess() && jsonStr != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);

                // getJSONObject and getString throw JSONException when a key is absent, so a
                // response without the result block jumps straight to the catch and nothing below
                // is set.
                JSONObject resultObject = jsonObject.getJSONObject("result");
                String resultCode = resultObject.getString("result_code");
                String resultMessage = resultObject.getString("result_message");

                common.setResultCode(resultCode);
                common.setResultMsg(resultMessage);
            } catch (JSONException e) {
                // Parse failures are only logged; the caller still receives the object with
                // whatever was set before the failure.
                LibropiaLog.show(e.getMessage());
            }

        }

        // The returned object is never null here, unlike the home-screen loader further down.
        return common;
    }


    /**
     * Reads the platform list, the two optional total-search links and the my-library link into
     * one EbookMainVO stored as content. The VO is only created when the result code is "y"; for
     * any other code, only the code and message are filled. The platform_list key is required:
     * without it, getJSONArray throws and content is never set, although the code and message
     * already are.
     */
    public static LibropiaDataVO getLibList(String url) {

        LibropiaDataVO common = new LibropiaDataVO();
        LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

        String jsonStr = jsonNet.getJsonData(url);

        common.setNetworkSuccess(jsonNet.isNetworkSuccess());
        if (jsonNet.isNetworkSuccess() && jsonStr != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);

                JSONObject resultObject = jsonObject.getJSONObject("result");
                String resultCode = resultObject.getString("result_code");
                String resultMessage = resultObject.getString("result_message");

                common.setResultCode(resultCode);
                common.setResultMsg(resultMessage);


                // equalsIgnoreCase accepts both "Y" and "y". For example, a result_code of "N"
                // skips all link and platform parsing and returns just the code and message.
                if (resultCode != null && resultCode.equalsIgnoreCase("y")) {
                    EbookMainVO ebookMainVO = new EbookMainVO();


                    // total_search_link is a nested object rather than a string, and the two
                    // variants inside it are read separately below.
                    JSONObject totalSearchObj = null;
                    if (jsonObject.has("total_search_link")) {

                        totalSearchObj = jsonObject
                                .getJSONObject("total_search_link");

                    }
                    String myLibLink = null;
                    if (jsonObject.has("mylibrary_total_link")) {
                        myLibLink = jsonObject.getString("mylibrary_total_link");
                    }

                    String totalSearchLink = null;
                    String totalSearchAuthLink = null;
                    // Authentication_N feeds the plain total-search URL and Authentication_Y feeds
                    // the my-library total-search URL. Either stays null when its key is absent,
                    // and both stay null when the whole object is absent.
                    if (totalSearchObj != null) {
                        if (totalSearchObj.has("Authentication_N")) {
                            totalSearchLink = totalSearchObj.getString("Authentication_N");
                        }

                        if (totalSearchObj.has("Authentication_Y")) {
                            totalSearchAuthLink = totalSearchObj.getString("Authentication_Y");
                        }
                    }

                    // All three setters run unconditionally, passing null for any link that was
                    // absent.
                    ebookMainVO.setUrlMyLib(myLibLink);
                    ebookMainVO.setUrlTotalSearch(totalSearchLink);
                    ebookMainVO.setUrlMyLibTotalSearch(totalSearchAuthLink);

                    // Unlike the links above, this key is not guarded by has(), so a response
                    // lacking it ends in the catch block.
                    JSONArray libArray = jsonObject.getJSONArray("platform_list");
                    // Libraries are indexed by their code, so the resulting map holds at most one
                    // entry per distinct key and does not keep the array order.
                    HashMap<String, EbookLibInfoVO> libmap = new HashMap<String, EbookLibInfoVO>();
                    for (int i = 0; i < libArray.length(); i++) {
                        JSONObject libObj = libArray.getJSONObject(i);

                        // Every field is optional: an element with none of the keys still yields
                        // an empty EbookLibInfoVO that is put into the map.
                        EbookLibInfoVO libInfo = new EbookLibInfoVO();

                        if (libObj.has("lib_code")) {
                            libInfo.setLibCode(libObj.getString("lib_code"));
                        }
                        if (libObj.has("platform_type")) {
                            libInfo.setPlatformType(libObj.getString("platform_type"));
                        }

                        if (libObj.has("attached")) {
                            libInfo.setAttachedYn(libObj.getString("attached"));
                        }
                        if (libObj.has("lib_name")) {
                            libInfo.setLibName(libObj.getString("lib_name"));
                        }
                        if (libObj.has("main_data_link")) {
                            libInfo.setUrlMainDataLink(libObj.getString("main_data_link"));
                        }
                        if (libObj.has("category_link")) {
                            libInfo.setUrlCategoryLink(libObj.getString("category_link"));
                        }
                        if (libObj.has("recommend_link")) {
                            libInfo.setUrlRecommendLink(libObj.getString("recommend_link"));
                        }
                        if (libObj.has("platform_drm")) {
                            libInfo.setUrlPlatformDrm(libObj.getString("platform_drm"));
                        }
                        if (libObj.has("new_link")) {
                            libInfo.setUrlNewLink(libObj.getString("new_link"));
                        }
                        if (libObj.has("best_link")) {
                            libInfo.setUrlBestLink(libObj.getString("best_link"));
                        }
                        if (libObj.has("lent_list_link")) {
                            libInfo.setUrlLentListLink(libObj.getString("lent_list_link"));
                        }
                        if (libObj.has("search_link")) {
                            libInfo.setUrlSearchLink(libObj.getString("search_link"));
                        }
                        if (libObj.has("return_list_link")) {
                            libInfo.setUrlReturnListLink(libObj.getString("return_list_link"));
                        }
                        if (libObj.has("platform_url")) {
                            libInfo.setUrlPlatform(libObj.getString("platform_url"));
                        }
                        if (libObj.has("platform_url_add")) {
                            libInfo.setUrlPlatformAdd(libObj.getString("platform_url_add"));
                        }

                        // If two elements share lib_code "A", only the later one remains in the
                        // map. Elements without lib_code all share whatever key getLibCode gives
                        // for an unset code, so only the last of them survives.
                        libmap.put(libInfo.getLibCode(), libInfo);


                    }
                    // The map is attached only after every element has parsed, so a JSONException
                    // midway leaves content unset even though earlier libraries were read.
                    ebookMainVO.setLibmap(libmap);
                    common.setContent(ebookMainVO);

                }
            } catch (JSONException e) {
                LibropiaLog.show(e.getMessage());
            }

        }

        return common;
    }


    /**
     * 베스트/신간 좋아요/추천 불러오기
     */
    public static LibropiaDataVO getMainEbook(String url) {
        // Loads the three home-screen lists in one request: best_data into content, new_data into
        // option and recommend into option1. Each key is optional, and an absent one gives an
        // empty list rather than null. Unlike the other methods here, a parse error makes this
        // method return null instead of a partly filled object, so callers must check for null
        // before reading the network flag.
        LibropiaDataVO common = new LibropiaDataVO();
        LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

        String jsonStr = jsonNet.getJsonData(url);

        common.setNetworkSuccess(jsonNet.isNetworkSuccess());
        if (jsonNet.isNetworkSuccess() && jsonStr != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);

                JSONObject resultObject = jsonObject.getJSONObject("result");
                String resultCode = resultObject.getString("result_code");
                String resultMessage = resultObject.getString("result_message");

                common.setResultCode(resultCode);
                common.setResultMsg(resultMessage);

                // All three lists are filled only for a "y" code; any other code leaves content,
                // option and option1 unset.
                if (resultCode != null && resultCode.equalsIgnoreCase("y")) {
                    ArrayList<EbookInfoVO> bestList = new ArrayList<EbookInfoVO>();
                    JSONArray arrayData = null;
                    if (jsonObject.has("best_data")) {
                        arrayData = jsonObject.getJSONArray("best_data");
                    }
                    // setList appends into the list it is given and returns that same list. When
                    // best_data is absent, arrayData is null and the list stays empty.
                    bestList = setList(arrayData, bestList);
                    common.setContent(bestList);

                    ArrayList<EbookInfoVO> newList = new ArrayList<EbookInfoVO>();
                    // arrayData is reset before each key check. Without the reset, a missing
                    // new_data would reuse the best_data array and copy the best list into option.
                    arrayData = null;
                    if (jsonObject.has("new_data")) {
                        arrayData = jsonObject.getJSONArray("new_data");
                    }
                    newList = setList(arrayData, newList);
                    // Callers read the lists by slot: content holds best, option holds new, and
                    // option1 holds recommend.
                    common.setOption(newList);

                    ArrayList<EbookInfoVO> recommendList = new ArrayList<EbookInfoVO>();
                    arrayData = null;
                    if (jsonObject.has("recommend")) {
                        arrayData = jsonObject.getJSONArray("recommend");
                    }
                    recommendList = setList(arrayData, recommendList);
                    // If recommend is present but new_data is not, content and option1 hold items
                    // while option holds an empty list.
                    common.setOption1(recommendList);
                }
            } catch (JSONException e) {
                // Discards everything already parsed, including the code, message and any list
                // stored in content before the failure.
                common = null;
            }

        }

        return common;
    }

    /**
     * Appends one EbookInfoVO per element of jsonArray to ebookList and returns that same list. A
     * null array returns ebookList unchanged, so callers can pass the result of an absent key. A
     * malformed element throws JSONException after the earlier elements have already been
     * appended.
     */
    private static ArrayList<EbookInfoVO> setList(JSONArray jsonArray, ArrayList<EbookInfoVO> ebookList) throws JSONException {
        if (jsonArray != null) {

            for (int i = 0; i < jsonArray.length(); i++) {
                EbookInfoVO ebook = new EbookInfoVO();

                JSONObject obj = jsonArray.getJSONObject(i);

                // 소장 여부 플레그
                if (obj.has("reserve_flag")) {
                    ebook.setReserveFlag((obj.getString("reserve_flag")));
                }
                // 도서 정보 URL
                if (obj.has("book_info_link")) {
                    ebook.setBookInfoLink((obj.getString("book_info_link")));
                }
                // 출판 사
                if (obj.has("publisher")) {
                    ebook.setPublisher((obj.getString("publisher")));
                }
                // 파일형식
                if (obj.has("file_type")) {
                    ebook.setFileType((obj.getString("file_type")));
                }
                // 볼륨 정보
                if (obj.has("volume_cnt")) {
                    // The setter name spells volume as Volumn; volume_cnt is kept as a string and
                    // not parsed as a number.
                    ebook.setVolumnCount((obj.getString("volume_cnt")));
                }
                // ID
                if (obj.has("id")) {
                    ebook.setId((obj.getString("id")));
                }
                // 작가이름
                if (obj.has("author")) {
                    ebook.setAuthor((obj.getString("author")));
                }
                // 도서관 코드
                if (obj.has("lib_code")) {
                    ebook.setLibCode((obj.getString("lib_code")));
                }
                // 타이틀
                if (obj.has("title")) {
                    ebook.setTitle((obj.getString("title")));
                }
                // 섬내일
                if (obj.has("thumbnail")) {
                    ebook.setThumbnail((obj.getString("thumbnail")));
                }
                // 대출카운트
                if (obj.has("lent_cnt")) {
                    ebook.setLentCount((obj.getString("lent_cnt")));
                }
                // Comcode
                if (obj.has("comcode")) {
                    ebook.setComcode((obj.getString("comcode")));
                }
                // 소장카운트
                if (obj.has("reserve_cnt")) {
                    ebook.setReserveCount((obj.getString("reserve_cnt")));
                }
                // 대출 가능여부 플레그
                if (obj.has("lending_flag")) {
                    ebook.setLendingFlag((obj.getString("lending_flag")));
                }
                // Elements are appended in array order, so the list keeps the server's ordering.
                ebookList.add(ebook);
            }
        }

        return ebookList;
    }

    /**
     * 베스트,신간 좋아요/추천 목록 보기 불러오기
     */
    public static LibropiaDataVO getEbookList(String url) {
        // Reads one page of a book list. The next_page link goes into option, and the entries go
        // into content as EbookInfoVO items with the same fields setList reads. Because the list
        // is stored only after the loop, a malformed entry leaves content unset while option
        // already holds the next-page link.
        LibropiaDataVO common = new LibropiaDataVO();
        LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

        String jsonStr = jsonNet.getJsonData(url);

        common.setNetworkSuccess(jsonNet.isNetworkSuccess());
        if (jsonNet.isNetworkSuccess() && jsonStr != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);

                JSONObject resultObject = jsonObject.getJSONObject("result");
                String resultCode = resultObject.getString("result_code");
                String resultMessage = resultObject.getString("result_message");

                common.setResultCode(resultCode);
                common.setResultMsg(resultMessage);

                if (resultCode != null && resultCode.equalsIgnoreCase("y")) {
                    String nextPage = null;
                    if (jsonObject.has("next_page")) {
                        nextPage = jsonObject.getString("next_page");
                    }
                    // Set even when absent, so option is null when the response has no next_page
                    // key.
                    common.setOption(nextPage);


                    JSONArray entryData = null;
                    if (jsonObject.has("entry_data")) {
                        entryData = jsonObject.getJSONArray("entry_data");
                    }


                    ArrayList<EbookInfoVO> ebookList = new ArrayList<EbookInfoVO>();
                    // An absent entry_data still yields an empty list in content. A successful
                    // response with no entries therefore differs from a failed parse, which leaves
                    // content unset.
                    if (entryData != null) {
                        for (int i = 0; i < entryData.length(); i++) {
                            EbookInfoVO ebook = new EbookInfoVO();



                            JSONObject obj = entryData.getJSONObject(i);

                            // 소장 여부 플레그

                            if (obj.has("reserve_flag")) {
                                ebook.setReserveFlag((obj.getString("reserve_flag")));
                            }
                            // 도서 정보 URL
                            if (obj.has("book_info_link")) {
                                ebook.setBookInfoLink((obj.getString("book_info_link")));
                            }
                            // 출판 사
                            if (obj.has("publisher")) {
                                ebook.setPublisher((obj.getString("publisher")));
                            }
                            // 파일형식
                            if (obj.has("file_type")) {
                                ebook.setFileType((obj.getString("file_type")));
                            }
                            // 볼륨 정보
                            if (obj.has("volume_cnt")) {
                                // Same misspelt setter as in setList; the count stays a string.
                                ebook.setVolumnCount((obj.getString("volume_cnt")));
                            }
                            // ID
                            if (obj.has("id")) {
                                ebook.setId((obj.getString("id")));
                            }
                            // 작가이름
                            if (obj.has("author")) {
                                ebook.setAuthor((obj.getString("author")));
                            }
                            // 도서관 코드
                            if (obj.has("lib_code")) {
                                ebook.setLibCode((obj.getString("lib_code")));
                            }
                            // 타이틀
                            if (obj.has("title")) {
                                ebook.setTitle((obj.getString("title")));
                            }
                            // 섬내일
                            if (obj.has("thumbnail")) {
                                ebook.setThumbnail((obj.getString("thumbnail")));
                            }
                            // 대출카운트
                            if (obj.has("lent_cnt")) {
                                ebook.setLentCount((obj.getString("lent_cnt")));
                            }
                            // Comcode
                            if (obj.has("comcode")) {
                                ebook.setComcode((obj.getString("comcode")));
                            }
                            // 소장카운트
                            if (obj.has("reserve_cnt")) {
                                ebook.setReserveCount((obj.getString("reserve_cnt")));
                            }
                            // 대출 가능여부 플레그
                            if (obj.has("lending_flag")) {
                                ebook.setLendingFlag((obj.getString("lending_flag")));
                            }
                            // Each parsed entry is appended in array order; an entry with no known
                            // keys is still added as an empty VO.
                            ebookList.add(ebook);
                        }
                    }
                    common.setContent(ebookList);
                }
            } catch (JSONException e) {
                LibropiaLog.show(e.getMessage());
            }

        }

        return common;
    }

    /**
     * 검색 목록 불러오기
     */
    public static LibropiaDataVO getEbookSearchList(String url) {
        // Works like the plain list loader but builds EBookSearchVO items. These items do not read
        // lib_code or book_info_link at the top level. Instead, each may carry a lib_info array
        // listing the libraries for the book, each with its code, name and detail link. next_page
        // goes into option and the item list into content.
        LibropiaDataVO common = new LibropiaDataVO();
        LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

        String jsonStr = jsonNet.getJsonData(url);

        common.setNetworkSuccess(jsonNet.isNetworkSuccess());
        if (jsonNet.isNetworkSuccess() && jsonStr != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);

                JSONObject resultObject = jsonObject.getJSONObject("result");
                String resultCode = resultObject.getString("result_code");
                String resultMessage = resultObject.getString("result_message");

                common.setResultCode(resultCode);
                common.setResultMsg(resultMessage);

                if (resultCode != null && resultCode.equalsIgnoreCase("y")) {
                    String nextPage = null;
                    if (jsonObject.has("next_page")) {
                        nextPage = jsonObject.getString("next_page");
                    }
                    // Stored before the entries are parsed, so it survives even when a later entry
                    // fails and content stays unset.
                    common.setOption(nextPage);


                    JSONArray entryData = null;
                    if (jsonObject.has("entry_data")) {
                        entryData = jsonObject.getJSONArray("entry_data");
                    }


                    ArrayList<EBookSearchVO> ebookList = new ArrayList<EBookSearchVO>();
                    if (entryData != null) {
                        for (int i = 0; i < entryData.length(); i++) {
                            EBookSearchVO ebook = new EBookSearchVO();



                            JSONObject obj = entryData.getJSONObject(i);

                            // 소장 여부 플레그

                            if (obj.has("reserve_flag")) {
                                ebook.setReserveFlag((obj.getString("reserve_flag")));
                            }
                            // 출판 사
                            if (obj.has("publisher")) {
                                ebook.setPublisher((obj.getString("publisher")));
                            }
                            // 파일형식
                            if (obj.has("file_type")) {
                                ebook.setFileType((obj.getString("file_type")));
                            }
                            // 볼륨 정보
                            if (obj.has("volume_cnt")) {
                                ebook.setVolumnCount((obj.getString("volume_cnt")));
                            }
                            // ID
                            if (obj.has("id")) {
                                ebook.setId((obj.getString("id")));
                            }
                            // 작가이름
                            if (obj.has("author")) {
                                ebook.setAuthor((obj.getString("author")));
                            }
                            // 타이틀
                            if (obj.has("title")) {
                                ebook.setTitle((obj.getString("title")));
                            }
                            // 섬내일
                            if (obj.has("thumbnail")) {
                                ebook.setThumbnail((obj.getString("thumbnail")));
                            }
                            // 대출카운트
                            if (obj.has("lent_cnt")) {
                                ebook.setLentCount((obj.getString("lent_cnt")));
                            }
                            // Comcode
                            if (obj.has("comcode")) {
                                ebook.setComcode((obj.getString("comcode")));
                            }
                            // 소장카운트
                            if (obj.has("reserve_cnt")) {
                                ebook.setReserveCount((obj.getString("reserve_cnt")));
                            }
                            // 대출 가능여부 플레그
                            if (obj.has("lending_flag")) {
                                ebook.setLendingFlag((obj.getString("lending_flag")));
                            }

                            // 라이브러리 정보
                            if (obj.has("lib_info")) {
                                // lib_info is read as an array; when present, its entries become
                                // EbookInfoVO objects that carry only the three library fields.
                                JSONArray infoArray = obj.getJSONArray("lib_info");

                                ArrayList<EbookInfoVO> libInfos = new ArrayList<EbookInfoVO>();
                                // For example, a lib_info of two objects yields a two-item list,
                                // in array order, whether or not each object has all three keys.
                                for (int j = 0; j < infoArray.length(); j++) {
                                    EbookInfoVO info = new EbookInfoVO();
                                    JSONObject infoObj = infoArray.getJSONObject(j);

                                    if (infoObj.has("lib_code")) {
                                        info.setLibCode(infoObj.getString("lib_code"));
                                    }
                                    if (infoObj.has("lib_name")) {
                                        info.setLibName(infoObj.getString("lib_name"));
                                    }
                                    if (infoObj.has("book_info_link")) {
                                        info.setBookInfoLink(infoObj.getString("book_info_link"));
                                    }
                                    libInfos.add(info);
                                }
                                // The library list is set only when lib_info exists, so for other
                                // entries it keeps the VO's default.
                                ebook.setLibInfo(libInfos);
                            }
                            ebookList.add(ebook);
                        }
                    }
                    // Set even when empty; a JSONException in any entry, including inside
                    // lib_info, leaves content unset.
                    common.setContent(ebookList);
                }
            } catch (JSONException e) {
                LibropiaLog.show(e.getMessage());
            }

        }

        return common;
    }

    /**
     * 카테로기 정보
     */
    public static LibropiaDataVO getCategoryInfo(String url) {
        // Parses a category listing into EBookCategoryVO items stored as content. Each item may
        // carry sub_cat_link, for deeper categories, and book_list_link, for the books in it. Both
        // are copied as given, and nothing here checks which one is present. Every key is
        // optional, so an entry with none of them still becomes an empty item.
        LibropiaDataVO common = new LibropiaDataVO();
        LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

        String jsonStr = jsonNet.getJsonData(url);

        common.setNetworkSuccess(jsonNet.isNetworkSuccess());
        if (jsonNet.isNetworkSuccess() && jsonStr != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);

                JSONObject resultObject = jsonObject.getJSONObject("result");
                String resultCode = resultObject.getString("result_code");
                String resultMessage = resultObject.getString("result_message");

                common.setResultCode(resultCode);
                common.setResultMsg(resultMessage);

                // Only a "y" code leads to parsing; for any other code, only the code and message
                // are returned.
                if (resultCode != null && resultCode.equalsIgnoreCase("y")) {

                    JSONArray entryData = null;
                    if (jsonObject.has("entry_data")) {
                        entryData = jsonObject.getJSONArray("entry_data");
                    }

                    ArrayList<EBookCategoryVO> ebookList = new ArrayList<EBookCategoryVO>();
                    // An absent entry_data yields an empty list rather than leaving content unset.
                    if (entryData != null) {
                        for (int i = 0; i < entryData.length(); i++) {
                            EBookCategoryVO ebook = new EBookCategoryVO();

                            JSONObject obj = entryData.getJSONObject(i);

                            // 요약
                            if (obj.has("summary")) {
                                ebook.setSummary((obj.getString("summary")));
                            }
                            // ID
                            if (obj.has("id")) {
                                ebook.setId((obj.getString("id")));
                            }
                            // 타이틀
                            if (obj.has("title")) {
                                ebook.setTitle((obj.getString("title")));
                            }
                            // 하위 카테고리 URL
                            if (obj.has("sub_cat_link")) {
                                ebook.setSubCategoryUrl((obj.getString("sub_cat_link")));
                            }
                            // 섬내일
                            if (obj.has("thumbnail")) {
                                ebook.setThumbnail((obj.getString("thumbnail")));
                            }
                            // 플랫폼 타입
                            if (obj.has("platform_type")) {
                                ebook.setPlatformType((obj.getString("platform_type")));
                            }
                            // 도서 목록 URL
                            if (obj.has("book_list_link")) {
                                ebook.setEbookListUrl((obj.getString("book_list_link")));
                            }

                            ebookList.add(ebook);
                        }
                    }
                    // Set even when empty; a parse failure in any entry skips this line and leaves
                    // content unset.
                    common.setContent(ebookList);
                }

            } catch (JSONException e) {
                LibropiaLog.show(e.getMessage());
            }
        }

        return common;
    }

    /**
     * 상세보기 데이터 가져오기
     */
    public static LibropiaDataVO getEbookDetail(String url) {
        // Loads one book's detail view from the first element of entry_data into an
        // EbookDetailInfoVO. Any further elements are ignored. An empty or absent array leaves
        // content unset even though the result code is "y", so callers must handle a successful
        // code with no content.
        LibropiaDataVO common = new LibropiaDataVO();
        LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

        String jsonStr = jsonNet.getJsonData(url);

        common.setNetworkSuccess(jsonNet.isNetworkSuccess());
        if (jsonNet.isNetworkSuccess() && jsonStr != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);

                JSONObject resultObject = jsonObject.getJSONObject("result");
                String resultCode = resultObject.getString("result_code");
                String resultMessage = resultObject.getString("result_message");

                common.setResultCode(resultCode);
                common.setResultMsg(resultMessage);

                if (resultCode != null && resultCode.equalsIgnoreCase("y")) {

                    JSONArray entryDataArray = null;
                    if (jsonObject.has("entry_data")) {

                        entryDataArray = jsonObject.getJSONArray("entry_data");

                    }

                    // The length check guards getJSONObject(0), which would throw on an empty
                    // array.
                    if (entryDataArray != null && entryDataArray.length() > 0) {
                        JSONObject entryDataObj = entryDataArray.getJSONObject(0);


                        EbookDetailInfoVO ebook = new EbookDetailInfoVO();

                        //내용 요약
                        if (entryDataObj.has("summary")) {
                            ebook.setSummary((entryDataObj.getString("summary")));
                        }

                        // 대출자 보기
                        if (entryDataObj.has("lent_list_link")) {
                            ebook.setLentListLink((entryDataObj.getString("lent_list_link")));
                        }

                        // 다운로드
                        if (entryDataObj.has("download_link")) {
                            ebook.setDownloadLink(entryDataObj.getString("download_link"));
                        }

                        // 대출 링크
                        if (entryDataObj.has("lent_link")) {
                            ebook.setLentLink((entryDataObj.getString("lent_link")));
                        }

                        // ISBN
                        if (entryDataObj.has("ISBN")) {
                            // The key is the uppercase ISBN, unlike the lowercase keys around it.
                            ebook.setIsbn((entryDataObj.getString("ISBN")));
                        }

                        // 출판 날자
                        if (entryDataObj.has("pub_date")) {
                            ebook.setPublishDate((entryDataObj.getString("pub_date")));
                        }

                        // 소장 여부 플레그
                        if (entryDataObj.has("reserve_flag")) {
                            ebook.setReserveFlag((entryDataObj.getString("reserve_flag")));
                        }

                        // 목차
                        if (entryDataObj.has("book_index")) {
                            ebook.setBookIndex((entryDataObj.getString("book_index")));
                        }

                        //회원 등록
                        if (entryDataObj.has("reg_member_link")) {
                            ebook.setRegMemberLink((entryDataObj.getString("reg_member_link")));
                        }

                        // 출판사
                        if (entryDataObj.has("publisher")) {
                            ebook.setPublisher((entryDataObj.getString("publisher")));
                        }

                        // 파일 형식
                        if (entryDataObj.has("file_type")) {
                            ebook.setFileType((entryDataObj.getString("file_type")));
                        }
                        // 볼륨 정보
                        if (entryDataObj.has("volume_cnt")) {
                            ebook.setVolumnCount((entryDataObj.getString("volume_cnt")));
                        }

                        // 작가 정보
                        if (entryDataObj.has("author_info")) {
                            ebook.setAuthorInfo((entryDataObj.getString("author_info")));
                        }

                        // ID
                        if (entryDataObj.has("id")) {
                            ebook.setId((entryDataObj.getString("id")));
                        }
                        // 도서관 코드
                        if (entryDataObj.has("lib_code")) {
                            ebook.setLibCode((entryDataObj.getString("lib_code")));
                        }
                        // Comcode
                        if (entryDataObj.has("comcode")) {
                            ebook.setComcode((entryDataObj.getString("comcode")));
                        }
                        // 소장카운트
                        if (entryDataObj.has("reserve_cnt")) {
                            ebook.setReserveCount((entryDataObj.getString("reserve_cnt")));
                        }
                        // 대출 가능 여부
                        if (entryDataObj.has("lending_flag")) {
                            ebook.setLendingFlag((entryDataObj.getString("lending_flag")));
                        }
                        // 작가 이름
                        if (entryDataObj.has("author")) {
                            ebook.setAuthor((entryDataObj.getString("author")));
                        }
                        // 타이틀
                        if (entryDataObj.has("title")) {
                            ebook.setTitle((entryDataObj.getString("title")));
                        }
                        // 썸내일
                        if (entryDataObj.has("thumbnail")) {
                            // The detail VO's setter is spelled setThumnail, unlike the
                            // setThumbnail of the list VOs, though the JSON key is the same.
                            ebook.setThumnail((entryDataObj.getString("thumbnail")));
                        }
                        //대출 카운트
                        if (entryDataObj.has("lent_cnt")) {
                            ebook.setLentCount((entryDataObj.getString("lent_cnt")));
                        }
                        // 플랫폼 타입
                        if (entryDataObj.has("platform_type")) {
                            ebook.setPlatformType((entryDataObj.getString("platform_type")));
                        }

                        if (entryDataObj.has("ebook_lib_name")) {
                            ebook.setEbookLibName((entryDataObj.getString("ebook_lib_name")));
                        }

                        // Each lent_time_info element becomes an EbookTimeLoanVO with its link,
                        // input option, display text and loan type, kept in array order. When the
                        // key is missing, the time list is never set.
                        if (entryDataObj.has("lent_time_info")) {
                            ArrayList<EbookTimeLoanVO> timeList = new ArrayList<EbookTimeLoanVO>();

                            JSONArray jsonArr = entryDataObj.getJSONArray("lent_time_info");

                            // An empty lent_time_info array still sets an empty list, which
                            // differs from the key being absent.
                            for (int i = 0; i < jsonArr.length(); i++) {
                                JSONObject timeObj = jsonArr.getJSONObject(i);

                                EbookTimeLoanVO time = new EbookTimeLoanVO();
                                if (timeObj.has("lent_link")) {
                                    time.setLentLink(timeObj.getString("lent_link"));
                                }
                                if (timeObj.has("input_option")) {
                                    time.setInputOption(timeObj.getString("input_option"));
                                }
                                if (timeObj.has("disp_data")) {
                                    time.setDisplayData(timeObj.getString("disp_data"));
                                }
                                if (timeObj.has("lent_type")) {
                                    time.setLentType(timeObj.getString("lent_type"));
                                }
                                timeList.add(time);
                            }

                            ebook.setTimeList(timeList);
                        }

                        // Stored only after every field and loan option has parsed, so one bad
                        // lent_time_info element drops the whole detail.
                        common.setContent(ebook);
                    }
                }
            } catch (JSONException e) {
                LibropiaLog.show(e.getMessage());
            }
        }

        return common;
    }


    /**
     * 소셜 데이터
     */
    public static LibropiaDataVO getDetailSocial(String url) {
        // Reads rating and count figures for a book from a service that uses capitalised keys:
        // Result, ResultCode and ResultMessage instead of the lowercase result keys used above.
        // Its payload is a single Contents object rather than an entry_data array.
        LibropiaDataVO common = new LibropiaDataVO();
        LibropiaJsonNetwork jsonNet = new LibropiaJsonNetwork();

        String jsonStr = jsonNet.getJsonData(url);

        common.setNetworkSuccess(jsonNet.isNetworkSuccess());
        if (jsonNet.isNetworkSuccess() && jsonStr != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);

                // Changing these key names to match the other methods would make every call end in
                // the catch block with no code or message set.
                JSONObject resultObject = jsonObject.getJSONObject("Result");
                String resultCode = resultObject.getString("ResultCode");
                String resultMessage = resultObject.getString("ResultMessage");

                common.setResultCode(resultCode);
                common.setResultMsg(resultMessage);

                if (resultCode != null && resultCode.equalsIgnoreCase("y")) {

                    JSONObject entryDataObj = null;
                    if (jsonObject.has("Contents")) {

                        entryDataObj = jsonObject.getJSONObject("Contents");

                    }

                    // When Contents is absent, content stays unset even for a "y" code.
                    if (entryDataObj != null) {

                        EbookDetailSocialVO ebook = new EbookDetailSocialVO();
                        // 스타포인트
                        if (entryDataObj.has("BookStarPoint")) {
                            String strPoint = entryDataObj.getString("BookStarPoint");
                            // Blank or whitespace-only star points are skipped, so the VO keeps
                            // its default; a value such as "4.5" becomes 4.5f through
                            // Float.valueOf.
                            if (strPoint != null && strPoint.trim().length() != 0) {
                                ebook.setBookStarPoint(Float.valueOf(strPoint));
                            }
                        }
                        //도서 코멘트
                        if (entryDataObj.has("BookCommentCount")) {
                            // The comment, like and review counts stay strings; nothing here
                            // parses them.
                            ebook.setBookCommentCount(entryDataObj.getString("BookCommentCount"));
                        }

                        //좋아요
                        if (entryDataObj.has("UsersCountILikeIt")) {
                            ebook.setFavoriteCount(entryDataObj.getString("UsersCountILikeIt"));
                        }


                        //도서리뷰
                        if (entryDataObj.has("BookReviewsCount")) {
                            ebook.setReviewCount(entryDataObj.getString("BookReviewsCount"));
                        }

                        // Each of the four figures is optional, so the stored VO may have only
                        // some of them set.
                        common.setContent(ebook);
                    }
                }
            } catch (JSONException e) {
                LibropiaLog.show(e.getMessage());
            }
        }

        return common;
    }
}
