/*
 * Chooses a DRM-specific EbookFile by comparing the kind string without regard to case. Any other
 * kind returns null, and a null kind throws.
 */
package kr.co.welletro.eco_epub3_module.Drm;

import android.content.Context;

public class DrmHelper {
	
	//DRM EBook 조회
	public static EbookFile getEBook(Context context, String drmKind, String epubFileName, String opmsID, String opmsPWD, String cardNumber) {
		
		if (drmKind.equalsIgnoreCase("YES24")){
			// The third argument is passed as null here. The card number is only used by the OPMS
			// branch.
			return new EbookDrmYes24(context, epubFileName, null, opmsID, opmsPWD);
		} 
		else if (drmKind.equalsIgnoreCase("OPMS")){
			return new EbookDrmOPMS(context, epubFileName, cardNumber);
		}
		return null;
	}
}
