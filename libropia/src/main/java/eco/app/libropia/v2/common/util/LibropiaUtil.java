/*
 * Gathers static helpers that the app's screens share. They read and write the private preference
 * file, store the login ID and password encrypted with a device-derived key, and show alert and
 * confirm dialogs. They also check per-library feature flags and certification records through
 * LibManageListDBHelper, and read device, location, gallery and store-version data. The credential
 * methods pair up: setUserId and setUserPw encrypt with the getOriginDeviceIdOLD value and write
 * through setSharedData, while getUserId and getUserPw read through getSharedData and decrypt with
 * that same key. The methods keep no state of their own; the only shared state they touch is the
 * last-beacon fields written in setCurrentBeacon.
 */
package eco.app.libropia.v2.common.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.crypt.Cryptchar;
import eco.app.libropia.v2.common.crypt.PasswordCrypt;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.lib.login.LibLoginActivity;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.model.UserSyncDataVO;
import eco.app.libropia.v2.service.BeaconControlManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.altbeacon.beacon.Beacon;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

/**
 * Libropia Common method.
 */
public class LibropiaUtil {

	/**
     * 리소스 이미지파일을 가져옴
     * @param activity
     * @param resName 리소스명
     */
	public static Drawable getImageDrawable(Activity activity, String resName) {
		// Looks the name up among the drawable resources of the calling package. getIdentifier
		// yields 0 when no such drawable exists, so a missing name returns null instead of
		// throwing.
		int lid = activity.getResources().getIdentifier(resName, "drawable", activity.getPackageName());
		
		Drawable imgDrawable = null;
		if (lid != 0) {
			imgDrawable = activity.getResources().getDrawable(lid);
		}
		
		return imgDrawable;
	}
	
	 /**
     * 사용자번호 유효성 검증
     * @param userNo
     */
    public static boolean isValidUserNo(String userNo) {
        // Accepts only ASCII letters and digits and stops at the first other character, so "ab12"
        // passes and "ab-1" fails at '-'. An empty string passes because the loop never runs, and
        // a null argument throws NullPointerException.
        char charData;
		for (int idx = 0; idx < userNo.length(); idx++) {
            charData = userNo.charAt(idx);
            
        	if (charData >= 'A' && charData <= 'Z') {
        		continue;
        	} else if (charData >= 'a' && charData <= 'z') {
        		continue;
        	} else if (charData >= '0' && charData <= '9') {
        		continue;
        	} else {
        		return false;
        	}
        }
        
        return true;
    }
    
    /**
     * 현재위치 가져온다
     */
    public static Location getLocation(Activity activity) {
    	// Picks the best enabled provider with no accuracy or power demands and no cost allowed.
    	// It returns that provider's last cached fix without requesting a new one, so the result
    	// is null when no provider matches or none has a cached fix.
    	LocationManager locationManager =(LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        Criteria crit = new Criteria();
        crit.setAccuracy(Criteria.NO_REQUIREMENT);
        crit.setPowerRequirement(Criteria.NO_REQUIREMENT);
        crit.setAltitudeRequired(false);
        crit.setCostAllowed(false);
        
        String provider = locationManager.getBestProvider (crit, true);
        
        Location location = null;
        if (provider != null) {
            if (locationManager.isProviderEnabled(provider)) {
                location = locationManager.getLastKnownLocation(provider);
            }
        }
        return  location;
    }

    /**
     * 이미지파일 디코드
     * @param imageArray
     */
    public static byte[] getDecodeImage(byte[] imageArray) {
        byte[] decoded = null;
        try {
            // Loads the codec Base64 class by reflection and calls its static
            // decodeBase64(byte[]); because the method is static, the receiver passed to invoke is
            // ignored. Any of the caught failures, such as the class being absent, leaves the
            // result null.
            Class<?> Base64 = Class.forName("org.apache.commons.codec.binary.Base64");
            final Class<?>[] parameterTypes = new Class[]{byte[].class};
            Method decodeBase64 = Base64.getMethod("decodeBase64", parameterTypes);
            decoded = (byte[])decodeBase64.invoke(Base64, new Object[]{imageArray});
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        } catch (NullPointerException e) {
        }
        return decoded;
    }

    /**
     * 사용자ID 설정
     * @param userId
     */
    public static void setUserId(Context context, String userId) {
        // Null or blank IDs are stored unchanged. Any other value is encrypted with the
        // getOriginDeviceIdOLD value as key, so it can be read back only while that value stays
        // the same.
        String s = userId;
        if (userId != null) {
            if (userId.trim().length() != 0) {
                s = Cryptchar.encrypt(LibropiaUtil.getOriginDeviceIdOLD(context), userId);
            }
        }
        setSharedData(context, context.getResources().getString(R.string.libropia_login_id), s);
    }

    /**
     * 사용자PW 설정
     * @param userPw
     */
    public static void setUserPw(Context context, String userPw) {
        // Follows the same rule as setUserId: null or blank passwords are written as is, and
        // others are encrypted with the getOriginDeviceIdOLD key under the password preference
        // key.
        String s = userPw;
        if (userPw != null) {
            if (userPw.trim().length() != 0) {
                s = Cryptchar.encrypt(LibropiaUtil.getOriginDeviceIdOLD(context), userPw);
            }
        }
        setSharedData(context, context.getResources().getString(R.string.libropia_login_pw), s);
    }

    /**
     * 사용자ID 획득
     * @param needEncoding URLEncoding 필요 여부
     */
    public static String getUserId(Context context, boolean needEncoding, boolean needEncrypt) {
        // getSharedData returns "" for a missing key, so an unset ID skips decryption and comes
        // back as the empty string.
        String userId = getSharedData(context, context.getString(R.string.libropia_login_id));
        if (userId != null) {
            if (userId.trim().length() != 0) {
                userId = Cryptchar.decrypt(LibropiaUtil.getOriginDeviceIdOLD(context), userId);
                // When no encoding is wanted, the decrypted value is URL-decoded, and a decoding
                // failure returns the value as decrypted so far.
                if (!needEncoding) {
                    try {
                        userId = URLDecoder.decode(userId, "utf-8");
                    } catch (UnsupportedEncodingException ex) {
                        return userId;
                    } catch (Exception ex) {
                        return userId;
                    }
                }
                // The value is URL-decoded, passed through PasswordCrypt.encodePw after init, then
                // URL-encoded again for use in a request. Any exception here yields "" rather than
                // the plain ID.
                if (needEncrypt) {
                    try {
                        PasswordCrypt crypt = new PasswordCrypt(context);
                        crypt.init();
                        userId = URLDecoder.decode(userId, "utf-8");
                        userId = crypt.encodePw(userId);
                        userId = URLEncoder.encode(userId, "utf-8");
                    } catch (Exception e) {
                        return "";
                    }
                }
            }
        }
        return userId;
    }
    
    /**
     * 고유식별자 구함
     */
    public static String getOriginDeviceIdOLD(Context context) {
		// Falls back in order: telephony device ID, then ANDROID_ID, then account names. In the
		// last case each account overwrites the previous one, so the last account in the array
		// wins; with no accounts the result stays null or blank.
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	String deviceID = telManager.getDeviceId(); 
    	
    	if (deviceID == null || deviceID.trim().length() == 0) {
    		deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    	}
    	
    	if (deviceID == null || deviceID.trim().length() == 0) {
    		AccountManager manager = AccountManager.get(context); 
    		Account[] accounts = manager.getAccounts();
    		for (Account account : accounts) {
    		    deviceID = account.name;
    		}
    	}
		
    	return deviceID;
    }
    
    /**
     * 기기 고유 식별자를 구하기 위한 메서드 
     * IMEI, SIM 시리얼, ANDROID_ID 를 조합한 UUID 에서 '-' 를 제거한 값
     */
    public static String getOriginDeviceId(Context context) {
        final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        // String concatenation turns a null device ID or SIM serial into the text "null", so the
        // UUID is still built when the telephony values are missing.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        // Android 의 고유 ID
        androidId = ""+ Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // UUID 로 생성
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        // The UUID takes the ANDROID_ID hash as its high 64 bits and the device and serial hashes
        // as its low bits. Its 36-character text form minus the four dashes gives a 32-character
        // hex string.
        String deviceId = deviceUuid.toString();
        String deviceIdNew = deviceId.replaceAll("-", "");

        return deviceIdNew;
    }

    /**
     * 사용자PW 획득
     */
    public static String getUserPw(Context context) {
        // Reverses setUserPw: a missing value comes back as "", and a non-blank one is decrypted
        // with the same getOriginDeviceIdOLD key used when it was stored.
        String userPw = getSharedData(context, context.getString(R.string.libropia_login_pw));
        if (userPw != null) {
            if (userPw.trim().length() != 0) {
                userPw = Cryptchar.decrypt(LibropiaUtil.getOriginDeviceIdOLD(context), userPw);
            }
        }
        return userPw;
    }
    
    /**
     * utf-8 형태의 문자열 변환
     * @param str
     */
    public static String getConvertedString(String str) {
		String returnConvertedStr = null;

		try {
			// Null and empty input map to "". Other input is trimmed and then URL-decoded, so "
			// a%20b " becomes "a b".
			if(str == null || str.length() == 0){
				returnConvertedStr = "";
			}else{
				returnConvertedStr = URLDecoder.decode(str.trim(), "UTF-8");
			}

		} catch (UnsupportedEncodingException e) {
			LibropiaLog.show(e.getMessage());
		} catch (IllegalArgumentException e) {
			// A malformed escape such as a lone '%' throws IllegalArgumentException, and the
			// original untrimmed string is returned instead.
			LibropiaLog.show(e.getMessage());
			returnConvertedStr = str;
		}
		return returnConvertedStr;
	}

    /**
     * 메세지 다이얼로그 출력
     * @param activity
     * @param title
     * @param msg
     * @param btnMsg
     */
    public static void showMsgWindow(final Activity activity, String title, String msg, String btnMsg) {
        try {
            // Window errors are logged rather than thrown; BadTokenException arises when the
            // activity's window token is no longer valid, for example after the activity has
            // finished.
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

            alertDialog.setTitle(title);	//다이얼로그 제목을 설정한다.
            alertDialog.setMessage(msg);	//다이얼로그 메세지 박스에 나올 메세지
            // The button only dismisses the dialog, and the dialog stays cancelable by the back
            // key.
            alertDialog.setPositiveButton(btnMsg,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.create();
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            LibropiaLog.show(e.getMessage());
        } catch (IllegalArgumentException e) {
			LibropiaLog.show(e.getMessage());
		}
    }

    /**
     * 메세지 다이얼로그 출력 후 activity종료
     * @param activity
     * @param title
     * @param msg
     * @param btnMsg
     */
    public static void showMsgWindowFinish(final Activity activity, String title, String msg, String btnMsg) {
        try {
    		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

            alertDialog.setTitle(title);	//다이얼로그 제목을 설정한다.
            alertDialog.setMessage(msg);	//다이얼로그 메세지 박스에 나올 메세지
            // The dialog is not cancelable, so its button is the only way out, and pressing it
            // both closes the dialog and finishes the activity.
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(btnMsg,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    activity.finish();
                }
            });

            alertDialog.create();
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            LibropiaLog.show(e.getMessage());
        } catch (IllegalArgumentException e) {
			LibropiaLog.show(e.getMessage());
		}
    }
    
    /**
     * 메세지 다이얼로그 출력
     * @param activity
     * @param title
     * @param msg
     * @param btnMsg
     * @param onClick
     */
    public static void showMsgWindow(Activity activity, String title, String msg, String btnMsg, DialogInterface.OnClickListener onClick) {
        try {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

            alertDialog.setTitle(title);	//다이얼로그 제목을 설정한다.
            alertDialog.setMessage(msg);	//다이얼로그 메세지 박스에 나올 메세지
            // The dialog is not cancelable, so it closes only through its single button, whose
            // action comes from the caller's onClick.
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(btnMsg,onClick);

            alertDialog.create();
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            LibropiaLog.show(e.getMessage());
        } catch (IllegalArgumentException e) {
			LibropiaLog.show(e.getMessage());
		}
    }

    /**
     * 문자열을 UTF-8로 URL 인코딩
     * @param keyword
     */
    public static String getEncodedStr(String keyword) {
        // Null becomes "" without encoding. Other text is URL-encoded as UTF-8 with spaces turned
        // into '+', so "a b&c" becomes "a+b%26c".
        if (keyword == null) {
        	keyword = "";
        } else {
	        try {
	        	keyword = URLEncoder.encode(keyword, "utf-8");
	        } catch (UnsupportedEncodingException unsuppEx) {
	            LibropiaLog.show(unsuppEx.getMessage());
	        }
        }
        
        return keyword;
    }
    
    /**
     * 숫자만 들어있는지 체크
     * @param cardPass
     */
    public static boolean isValidNumberOnly(String cardPass) {
        char charData;
        // Accepts ASCII digits only, so "0123" passes and "12a" fails at 'a'. An empty string
        // passes, and null throws NullPointerException.
        for (int idx = 0; idx < cardPass.length(); idx++) {
            charData = cardPass.charAt(idx);
        	if (charData >= '0' && charData <= '9') {
        		continue;
        	} else {
        		return false;
        	}
        }
        
        return true;
    }
    
    /**
     * 해당 동작이 수행 가능한 도서관인가?
     * @param context
     * @param libCode
     * @param function
     */
    public static Object[] canUse(Context context, String libCode, String function) {
    	// Returns a two-element array. Index 0 holds a Boolean saying whether the library supports
    	// the function, and index 1 holds a message explaining a refusal, or "" on success.
    	Object[] obj = new Object[2];
    	boolean canUse = false;
    	String msg = "";
    	
    	LibManageListDBHelper db = new LibManageListDBHelper(context);
    	LibInfoVO lib = db.getLibYnInfo(libCode);
    	
    	// When no library row exists for the code, the result is false with a not-found message.
    	if (lib == null) {
    		msg = "도서관 데이터를 찾을 수 없습니다.";
    		obj[0] = canUse;
        	obj[1] = msg;
    	} else {
    		// function is matched case-insensitively against search, login and agree, and each is
    		// checked against its own Y/N flag. Any other name leaves false with an empty message,
    		// and a null function throws here.
    		if (function.equalsIgnoreCase("search")) {
    			if (lib.getYnBookSearch() != null && lib.getYnBookSearch().equalsIgnoreCase("y")) {
    				canUse = true;
    			} else {
    				msg = "도서검색을 지원하지 않는 도서관입니다.";
    			}
    		} else if (function.equalsIgnoreCase("login")) {
    			if (lib.getYnCertify() != null && lib.getYnCertify().equalsIgnoreCase("y")) {
    				canUse = true;
    			} else {
    				msg = "인증이 필요한 서비스 입니다.";
    			}
    		} else if (function.equalsIgnoreCase("agree")) {
    			if (lib.getYnAgree() != null && lib.getYnAgree().equalsIgnoreCase("y")) {
    				canUse = true;
    			} else {
    				msg = "협약이 안된 도서관입니다.";
    			}
    		}
    		
    		obj[0] = canUse;
        	obj[1] = msg;
    	}
    	
		return obj;
    }
    
    /**
     * SharedPreference 데이터 가져오기
     * @param ctx
     * @param key
     */
    public static String getSharedData(Context ctx, String key) {
		// Both accessors use the same private preference file, so all keys here share one
		// namespace, and a missing key reads as "".
		SharedPreferences prefs = ctx.getSharedPreferences("eco.app.libropia", Context.MODE_PRIVATE);
		return prefs.getString(key, "");
	}
    
    /**
     * SharedPreference 데이터 설정
     * @param ctx
     * @param key
     * @param value
     */
	public static void setSharedData(Context ctx, String key, String value) {
		SharedPreferences prefs = ctx.getSharedPreferences("eco.app.libropia", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(key, value);
		// commit writes synchronously, so the value is on disk before the method returns; its
		// success flag is not checked.
		ed.commit();
	}
	
	 /**
     * 로그인 창 출력
     * @param activity
     * @param libCode
     * @param isEbookLogin
     */
    public static void showLoginWindow(Activity activity, String libCode, boolean isEbookLogin) {
    	// libCode and isEbookLogin travel as extras, and the login screen's result comes back to
    	// the activity's onActivityResult under request code GlobalVariable.LOGIN_ACTIVITY.
    	Intent intent = new Intent(activity, LibLoginActivity.class);
    	intent.putExtra("libCode", libCode);
    	intent.putExtra("isEbookLogin", isEbookLogin);
    	activity.startActivityForResult(intent, GlobalVariable.LOGIN_ACTIVITY);
    }
	
    /**
     * 전자책 가능한 도서관인가?
     * (전자책을 위한 회원 정보를 가지고 있는 경우)
     * @param activity
     * @param libCode
     */
    public static boolean canShowEbookDetail(Activity activity, String libCode) {
    	// 전자책은 모두
    	if (libCode != null && libCode.equals("000000")) {
    		return true;
    	}
    	
    	// For any other code, the library's certification record decides. A missing record gives
    	// false and a certified record gives true. An uncertified record passes only when its
    	// ebook-certify flag is Y and it holds a non-blank ebook user ID.
    	LibManageListDBHelper db = new LibManageListDBHelper(activity);
    	UserSyncDataVO user = db.getCertifyInfo(activity, libCode);
    	
    	if (user == null) {
    		return false;
    	} else {
    		if (user.getCertifyYn() != null && user.getCertifyYn().equalsIgnoreCase("y")) {
    			return true;
    		} else {
    			if (user.getIsEbookCertifyYn() != null && user.getIsEbookCertifyYn().equalsIgnoreCase("y")) {
    				if (user.getEbookUserId() != null && user.getEbookUserId().trim().length() != 0) {
    					return true;
    				} else {
    					return false;
    				}
    			} else {
    				return false;
    			}
    		}
    	}
    }
    
    /**
     * 갤러리 이미지를 획득
     * @param context
     * @param uri
     */
    public static File getGalleryImageFile(Context context, Uri uri) {
    	// Only the file path column is read, newest first by modification date, so a null URI
    	// returns the most recently modified image on external storage.
    	String[] projection = { MediaStore.Images.Media.DATA };
        
        if (uri == null) {
        	uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        Cursor mCursor = context.getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
        
        try {
        // A null cursor or zero rows returns null. Otherwise the first row's path is wrapped in a
        // File without checking that the file exists, and the finally block closes the cursor on
        // every path.
        if (mCursor != null && mCursor.getCount() >= 1) {
            int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            mCursor.moveToFirst();

            String path = mCursor.getString(column_index);

            if (mCursor != null) {
                mCursor.close();
            }
            
            return new File(path);
        } else {
            return null;
        }
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }
    
    /**
     * 키워드와 USERID 치환 후 인코딩
     * @param param
     * @param keyword
     * @param isBookLearning
     */
    public static String getReplacedStr(String param, String keyword, boolean isBookLearning) {
        // A null template stays null. The ##keyword## placeholder is replaced with the URL-encoded
        // keyword, so "q=##keyword##" with keyword "a b" and isBookLearning true gives
        // "q=a+b&contentsType=BL".
        if (param == null) {
        	param = null;
        } else {
        	if (param.contains("##keyword##")) {
        		param = param.replace("##keyword##", LibropiaUtil.getEncodedStr(keyword));
        	}
        	
        	if (param.contains("##user_id##")) {
        		String userId = "";
        		
        		userId = "";
        		
        		param = param.replace("##user_id##", userId);
        	}
        	
        	if (isBookLearning) {
        		param += "&contentsType=BL";
        	}
        }
        
        return param;
    }
    
    /**
     * 사용자 전화번호 획득 (+82 는 0 으로 치환)
     */
	public static String getUserPhoneNum(Context context) {
		// A null line number becomes "". A number that starts with +82 has that prefix swapped for
		// 0, so "+821000000000" becomes "01000000000".
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String userPhone = telManager.getLine1Number();

		if (userPhone == null) {
			userPhone = "";
		} else {
			if (userPhone.contains("+82") && userPhone.indexOf("+82") == 0) {
				userPhone = userPhone.replace("+82", "0");
			}
		}
		
    	return userPhone;
	}
	
    /**
     * 단말의 전화번호를 그대로 반환
     */
	public static String getSimOperator(Context context) {
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	// Unlike getUserPhoneNum, the raw line number is returned, including any +82 prefix or a
    	// null.
    	return tManager.getLine1Number();
	}

	/**
	 * 도서관 ID 획득
	 * @param context
	 * @param libCode
	 */
	public static String getLibId(Context context, String libCode) {
		// Returns "" when the library has no certification record or the record has no library ID.
		String userInfo = "";
		
		LibManageListDBHelper db = new LibManageListDBHelper(context);
		UserSyncDataVO userData = db.getCertifyInfo(context, libCode);
		
		if (userData != null && userData.getLibId() != null) {
			userInfo = userData.getLibId();
		}
		
		return userInfo;
	}

	/**
	 * 확인 버튼만 있는 알림 다이얼로그 출력
	 * @param context
	 * @param title
	 * @param msg
	 * @param l 확인 버튼 리스너 (null 이면 닫기만 함)
	 */
	public static final void alert(Context context, String title, String msg, DialogInterface.OnClickListener l) {
		// A null context shows nothing. The dialog is not cancelable, so it closes only through
		// OK; with a null listener, OK simply dismisses it.
		if (context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setMessage(msg);
			builder.setCancelable(false);
			
			if (l != null) {
				builder.setPositiveButton(android.R.string.ok, l);
			} else {
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
			
			builder.create().show();
		}
	}

	/**
	 * 확인 버튼만 있는 알림 다이얼로그 출력 (제목은 리소스)
	 * @param context
	 * @param resTitle
	 * @param resMsg
	 * @param l 확인 버튼 리스너 (null 이면 닫기만 함)
	 */
	public static final void alert(Context context, int resTitle, String resMsg, DialogInterface.OnClickListener l) {
		if (context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// Works like the other alert, except that the title is a string resource ID.
			builder.setTitle(resTitle);
			builder.setMessage(resMsg);
			builder.setCancelable(false);
			
			if (l != null) {
				builder.setPositiveButton(android.R.string.ok, l);
			} else {
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
			
			builder.create().show();
		}
	}

	/**
	 * 확인/취소 다이얼로그 출력
	 * @param context
	 * @param title
	 * @param msg
	 * @param l 확인 버튼 리스너
	 */
	public static final void confirm(Context context, String title, String msg, DialogInterface.OnClickListener l) {
		if (context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setMessage(msg);
			// The negative button dismisses without any callback. The dialog stays cancelable, so
			// the back key or an outside touch also closes it silently.
			builder.setPositiveButton(android.R.string.ok, l);
			builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			builder.create().show();
		}
	}

	/**
	 * 확인/취소 다이얼로그 출력 (취소 시 l2 호출)
	 * @param context
	 * @param title
	 * @param msg
	 * @param l 확인 버튼 리스너
	 * @param l2 취소 리스너
	 */
	public static final void confirm(Context context, String title, String msg, DialogInterface.OnClickListener l,
			DialogInterface.OnCancelListener l2) {
		if (context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// The cancel button calls cancel rather than dismiss, which fires l2 when it is set.
			// Because the dialog is not cancelable, the back key cannot trigger l2.
			builder.setCancelable(false);
			builder.setTitle(title);
			builder.setMessage(msg);
			builder.setPositiveButton(android.R.string.ok, l);
			builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			
			if (l2 != null) {
				builder.setOnCancelListener(l2);
			}
			
			builder.create().show();
		}
	}

	/**
	 * 마지막으로 감지된 비콘과 감지 시각 저장
	 * @param beacon
	 */
	public static final void setCurrentBeacon(Beacon beacon) {
		// Updates static state that other classes read: the last detected beacon and its detection
		// time. The time is a 12-digit yyyyMMddHHmm string in the device's default time zone,
		// accurate to the minute.
		BeaconControlManager.lastDectectBeacon = beacon;
		GlobalVariable.LAST_BEACON_DETECT_TIME = new SimpleDateFormat("yyyyMMddHHmm").format(new Date(System.currentTimeMillis()));
		LibropiaLog.show(GlobalVariable.LAST_BEACON_DETECT_TIME);
	}

	/**
	 * 도서관 사용자 번호 획득
	 * @param context
	 * @param libCode
	 */
	public static String getUserLibNumber(Context context, String libCode) {
		// Returns "" when there is no certification record or the record holds no library user
		// number.
		String userLibNumber = "";
		
		LibManageListDBHelper db = new LibManageListDBHelper(context);
		UserSyncDataVO userData = db.getCertifyInfo(context, libCode);
		
		if (userData != null && userData.getLibUserNo() != null) {
			userLibNumber = userData.getLibUserNo();
		}
		
		return userLibNumber;
	}

	/**
	 * epub 저장 루트 경로
	 * @param context
	 */
	public static String getEpubRootPath(Context context) {
		// Ebook files go in the app's private internal files directory, which is removed along
		// with the app.
		return context.getFilesDir().getAbsolutePath();
	}
	
	/**
	 * @throws XPatherException 
	 * @throws IOException 
     */
	public static int[] getNewVersion(String url) throws IOException, XPatherException {
		// 구글 스토어에 업로드된 최신 버전 명 획득 (url: the setting url_market_details)
		String currentVersion = "0";
	
		// Downloads and parses the page at url synchronously, so on Android it must run off the
		// main thread. When the XPath matches several spans, the last one wins; when it matches
		// none, the version stays "0".
		HtmlCleaner cleaner = new HtmlCleaner();
		Object[] tagNode = cleaner.clean(new URL(url)).evaluateXPath("//div[@class='xyOfqd']//div[4][@class='hAyfc']//span[@class='htlgb']");
		
		for(Object obj : tagNode) {
			TagNode t = (TagNode) obj;
			currentVersion = t.getText().toString().trim();
		}
		
		// Splits on dots, so "2.3.1" gives {2, 3, 1}. Fewer than three parts, including the
		// default "0", give {0, 0, 0}. Four or more parts are all kept, and a non-numeric part
		// throws NumberFormatException.
		String[] versionName = currentVersion.split("\\.");
		int[] version = new int[versionName.length];
		
		if (versionName.length < 3) {
			version = new int[] { 0, 0, 0 };
		} else {
			for (int i = 0; i < versionName.length; i++) {
				version[i] = Integer.valueOf(versionName[i]);
			}
		}
		
		return version;
	}
}
