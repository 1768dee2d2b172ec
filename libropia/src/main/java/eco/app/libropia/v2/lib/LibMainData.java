/*
 * Reads library data from the local DB helpers and returns their lists unchanged. Each method
 * creates a new helper on every call.
 */
package eco.app.libropia.v2.lib;

import android.content.Context;

import eco.app.libropia.v2.common.db.LibDefaultDBHelper;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.lib.model.LibIconsVO;
import eco.app.libropia.v2.lib.model.LibInfoVO;

import java.util.ArrayList;

public class LibMainData {

	/**
	 * 도서관 목록 조회
	 * @param context
	 * @param libCode
	 * @return
	 */
	public ArrayList<LibInfoVO> getLibList(Context context, String libCode){
		LibManageListDBHelper libListHelper = new LibManageListDBHelper(context);
		return libListHelper.getLibList(libCode);
	}
	
	public ArrayList<LibInfoVO> getEbookLibList(Context context){
		LibManageListDBHelper libListHelper = new LibManageListDBHelper(context);
		return libListHelper.getEbookLibList();
	}
	
	/**
	 * The library's certification flag from the manage-list DB selects which icon set the default
	 * DB returns for this library code.
	 */
	public ArrayList<LibIconsVO> getLibIcon(Context context, String libCode){
		//도서관의 아이콘 정보를 가져온다.
		LibManageListDBHelper myLibHelper = new LibManageListDBHelper(context);
		String certifyYn = myLibHelper.getCertifyYN(libCode);
		
		LibDefaultDBHelper libDefHelper = new LibDefaultDBHelper(context);
		return libDefHelper.getIconList(libCode, certifyYn);
	}
}
