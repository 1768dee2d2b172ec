/*
 * Shows the e-book home screen for one chosen library: a drawer lists libraries, a paged shelf
 * shows featured covers, and two tabs switch a list between new and recommended titles. Loading
 * runs as a chain of worker threads: the library-list load checks the stored library code, the
 * platform load fetches an EbookMainVO with each library's links, and the main-data load fetches
 * the three book lists for that code. Each worker returns results through a Handler on the main
 * looper, which refills the shared lists the adapters wrap and redraws. The selected library code
 * lives in shared data and every loader reads it.
 */
package eco.app.libropia.v2.ebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.activity.CommonActivity;
import eco.app.libropia.v2.common.db.LibManageListDBHelper;
import eco.app.libropia.v2.common.detail.EBookDetailActivity;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.ebook.category.EBookCategoryActivity;
import eco.app.libropia.v2.ebook.data.EbookData;
import eco.app.libropia.v2.ebook.model.EbookInfoVO;
import eco.app.libropia.v2.ebook.model.EbookLibInfoVO;
import eco.app.libropia.v2.ebook.model.EbookMainVO;
import eco.app.libropia.v2.ebook.search.EBookSearchActivity;
import eco.app.libropia.v2.lib.LibMainData;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.obrinex.common.animation.LibropiaAnimation;
import kr.co.obrinex.common.image.ImageDownloader;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;
import kr.co.obrinex.common.view.PagePoint;
import kr.co.obrinex.common.view.SlidingLayer;
import kr.co.obrinex.common.view.SlidingMenuLayout;

/**
 * Hosts the e-book main screen. Its listeners, runnables and handlers are fields built when the
 * activity is constructed, so the no-argument Handlers bind to the looper of the thread that
 * creates the activity.
 */
public class EBookMainActivity extends CommonActivity {

    /*------------------- thread ------------------------*/
    private Thread libListThread = null;
    private Thread platformThread = null;
    /**
     * Each start method overwrites its reference with a new Thread, and onStop sets all three to
     * null.
     */
    private Thread mainDattaThread = null;
    /*------------------- 도서관 목록 ------------------------*/
    private ArrayList<LibInfoVO> libList = new ArrayList<LibInfoVO>();
    /**
     * Built once, on the first libListHandler message, around libList; later loads refill libList
     * and only notify the adapter.
     */
    private ArrayAdapter<LibInfoVO> libListAdapter = null;
    /*------------------ e북 데이터 -----------------*/
    private ArrayList<EbookInfoVO> ebookShelfDataList = new ArrayList<EbookInfoVO>();
    /**
     * Like the shelf list, the new and recommended lists are cleared and refilled in place on the
     * UI thread after each main-data load, since the adapters hold references to these same
     * objects.
     */
    private ArrayList<EbookInfoVO> ebookNewDataList = new ArrayList<EbookInfoVO>();
    private ArrayList<EbookInfoVO> ebookRecommendDataList = new ArrayList<EbookInfoVO>();
    /**
     * Wraps either the new or the recommended list, depending on the selected tab; setting it to
     * null makes the next ebookDataHandler message rebind the list view to the new-titles list.
     */
    private ArrayAdapter<EbookInfoVO> ebookListAdapter = null;
    /*------------------- 기타 변수들 ------------------------*/
    private LayoutInflater layoutInflater = null;
    /**
     * Screen metrics filled in onCreate; pixel size and density decide the shelf cell layout and
     * heights.
     */
    private DisplayMetrics dm = null;
    /**
     * Platform data from the platform thread, holding the search URLs and a map from library code
     * to that library's links; null until a load succeeds, and goSearch does nothing while it is
     * null.
     */
    private EbookMainVO ebookMainInfo = null;
    /*------------------- layoutOpener ------------------------*/
    private QuickAction quickAction = null;
    /*------------------- 테마 라이브러리 ------------------------*/
    private SlidingMenuLayout slideMenuLayout = null;
    private LinearLayout pointLayout = null;
    /**
     * Page indicator under the shelf, replaced with a new PagePoint each time setShelf builds
     * pages.
     */
    private PagePoint drawPoint = null;
    /*------------------- SlidingDrawer ------------------------*/
    private LayoutInflater inflater = null;
    private SlidingLayer mSlidingLayer = null;
    /**
     * Given to the sliding layer through setCloseView; onClick closes the drawer when this view is
     * tapped while the drawer is open.
     */
    private View layoutMainCover = null;
    /*------------------- 화면 구성 ------------------------*/
    private View layoutShelf = null;
    private View layoutAnimation = null;
    private View layoutShelfImage = null;
    private TextView textTitle = null;
    /**
     * Root of ebook_main_content, inflated without a parent and added into layoutMainContent
     * further down in onCreate; most widgets below are looked up inside it.
     */
    private View app = null;
    /**
     * Library list, looked up in the activity's own layout instead of inside app.
     */
    private ListView listLib = null;
    private ListView listBook = null;
    private View layoutProgress = null;
    private TextView textNoData = null;
    private TextView textNoListData = null;
    private TextView textNoShelfData = null;
    private EditText editSearch = null;
    private Button btnSearch = null;
    private Button btnLibs = null;
    private Button btnResize = null;
    private Button btnNew = null;
    private Button btnRecommend = null;
    private Button btnCategory = null;
    // 각종 데이터 set컨트롤 플래그 value
    private boolean canDataLoad = true;
    /**
     * Search scope handed to the search screen: 0 for the integrated search, 1 for certified
     * libraries, 2 for the selected single library; setSearchOption resets it to 2 after each
     * load.
     */
    private int searchOption = 0;
    /**
     * True until the first window focus, which is the only focus that also starts the platform
     * load.
     */
    private boolean isFocusInit = true;
    /**
     * Height of the shelf area captured at the last collapse and handed back to the expand
     * animation; stays 0 until a collapse has happened.
     */
    private int shelfHeight = 0;
    // 학습교재 모드
    private boolean isBookLearning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity layout must be set before findViewById can find listLib, the sliding layer
        // and layoutMainContent.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebook_main);

        // Two inflaters are kept: this system-service instance builds shelf cells in setShelf,
        // while inflater below builds the main content.
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dm = new DisplayMetrics();
        // dm now holds the width, height and density used for shelf sizing here and in setShelf.
        getWindowManager().getDefaultDisplay().getMetrics(dm); // 화면 해상도 정보 얻기

        inflater = LayoutInflater.from(this);
        // Inflated with a null parent, so layout_ attributes on the XML root are ignored.
        app = inflater.inflate(R.layout.ebook_main_content, null);
        listLib = (ListView) findViewById(R.id.listLib);
        layoutShelf = app.findViewById(R.id.layoutShelf);
        layoutAnimation = app.findViewById(R.id.layoutAnimation);
        layoutMainCover = app.findViewById(R.id.layoutMainCover);
        layoutShelfImage = app.findViewById(R.id.layoutShelfImage);
        slideMenuLayout = (SlidingMenuLayout) app.findViewById(R.id.slideLayout);
        pointLayout = (LinearLayout) app.findViewById(R.id.pagePoint);
        textTitle = (TextView) app.findViewById(R.id.textTitle);
        textNoListData = (TextView) app.findViewById(R.id.textNoListData);
        textNoShelfData = (TextView) app.findViewById(R.id.textNoShelfData);
        listBook = (ListView) app.findViewById(R.id.listBook);
        layoutProgress = app.findViewById(R.id.layoutProgress);
        textNoData = (TextView) app.findViewById(R.id.textNoData);
        editSearch = (EditText) app.findViewById(R.id.editSearch);
        btnSearch = (Button) app.findViewById(R.id.btnSearch);
        btnLibs = (Button) app.findViewById(R.id.btnLibs);
        btnResize = (Button) app.findViewById(R.id.btnResize);
        btnNew = (Button) app.findViewById(R.id.btnNew);
        btnRecommend = (Button) app.findViewById(R.id.btnRecommend);
        btnCategory = (Button) app.findViewById(R.id.btnCategory);
        ImageView btnSlide = (ImageView) app.findViewById(R.id.btnSlide);

        // The button starts on the integrated-search label; setSearchOption later switches it to
        // the library name.
        btnLibs.setText("통합검색");
        // Light grey divider, two pixels high, between library rows.
        listLib.setDivider(new ColorDrawable(Color.parseColor("#ededed")));
        listLib.setDividerHeight(2);

        listLib.setOnItemClickListener(onLibItemClick);
        listBook.setOnItemClickListener(onBookItemClick);
        btnSlide.setOnClickListener(onClick);
        // Starts with the new-titles tab selected, matching ebookDataHandler, which first binds
        // the list to ebookNewDataList.
        btnNew.setSelected(true);
        btnNew.setOnClickListener(onClick);
        btnRecommend.setOnClickListener(onClick);
        btnCategory.setOnClickListener(onClick);
        btnResize.setOnClickListener(onClick);
        btnLibs.setOnClickListener(onClick);
        btnSearch.setOnClickListener(onClick);
        layoutMainCover.setOnClickListener(onClick);

        // Starts a search from the keyboard as well as from btnSearch; this path does not check
        // canDataLoad.
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Handles the IME search action or an Enter key event; any other action returns
                // false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    goSearch();
                    handled = true;
                }

                return handled;
            }
        });

        // 해상도에 따른 shelf의 size변경 초기로 되어있음 shelf크기 보정
        int width = dm.widthPixels;// 픽셀값
        int height = dm.heightPixels;
        // sw를 구하기 위한 비율 값
        int dpWidth = (int) (width / dm.density);
        int dpHeight = (int) (height / dm.density);
        // sw is the smaller screen side in dp. Example: 480x800 px at density 1.0 gives 480 and
        // 800 dp, so sw is 480.
        int swWidth = Math.min(dpWidth, dpHeight);

        // xxxhdpi, xxhdpi 에선 바뀌지 않도록 한다
        if (swWidth < 600 && dm.density < 1.6) {
            int iconHeight = (int) (110 * dm.density);
            // Width fills the parent; the zero height is replaced on the next line.
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            layoutParam.height = iconHeight;
            layoutShelf.setLayoutParams(layoutParam);
        }

        /*------------------- side menu ------------------------*/
        // sliding layer 설정 코드
        mSlidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer);
        LinearLayout layoutMainContent = (LinearLayout) findViewById(R.id.layoutMainContent);
        // The cast applies to density before the multiply, so density 1.5 gives 1 * 10 = 10 px and
        // density 2.0 gives 20 px.
        mSlidingLayer.setShadowWidth((int) dm.density * 10);
        mSlidingLayer.setShadowDrawable(R.drawable.bg_devider);
        mSlidingLayer.setCloseView(layoutMainCover);
        // The drawer spans the screen width minus the lib_list_margin_right dimension.
        mSlidingLayer.getLayoutParams().width = (int) (width - getResources().getDimension(R.dimen.lib_list_margin_right));
        // Only from here is the inflated content attached to the window.
        layoutMainContent.addView(app);

        // In learning-material mode the drawer button is made invisible, keeping its space, and
        // the tab row is removed; the flag is also forwarded to the search and category screens
        // and into the main-data URL.
        if (getIntent().hasExtra("bookLearning")) {
            isBookLearning = getIntent().getBooleanExtra("bookLearning", false);
            btnSlide.setVisibility(View.INVISIBLE);
            app.findViewById(R.id.layoutTab).setVisibility(View.GONE);
        }
    } // oncreate

    /**
     * Loading is driven by window focus rather than onCreate, so the first load starts once the
     * window is shown and the library list reloads each time focus returns, for example after
     * closing a detail or search screen.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // 최초 포커스 때만 플랫폼 정보를 가져오고, 이후에는 도서관 목록만 갱신한다
        if (hasFocus) {
            // Only the first focus fetches platform data, which then chains into the main-data
            // load through ebookPlatformHandler.
            if (isFocusInit) {
                isFocusInit = false;
                startLibListThread();
                startPlatformThread();
            } else {
                startLibListThread();
            }
        }
    }

    /**
     * Opens the search screen for the trimmed keyword; it needs ebookMainInfo loaded and the
     * selected library present in its map, otherwise nothing happens.
     */
    private void goSearch() {
        if (editSearch != null && ebookMainInfo != null) {
            String keyword = editSearch.getText().toString().trim();

            // A blank or spaces-only keyword shows an alert instead of searching.
            if (keyword.length() == 0) {
                LibropiaUtil.showMsgWindow(EBookMainActivity.this, "알림", "검색어를 입력하세요", "확인");
            } else {
                // The library code is read again from shared data, so a selection made in the
                // drawer applies at once.
                String libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.ebook_user_selected_lib_code));
                HashMap<String, EbookLibInfoVO> ebookInfoMap = ebookMainInfo.getLibmap();
                EbookLibInfoVO libInfo = null;

                if (ebookInfoMap.containsKey(libCode)) {
                    libInfo = ebookInfoMap.get(libCode);
                }

                // A code missing from the map ends the search without any message.
                if (libInfo != null) {
                    String totalSearchUrl = ebookMainInfo.getUrlTotalSearch();
                    String myLibSearchUrl = ebookMainInfo.getUrlMyLibTotalSearch();
                    String libSearchUrl = libInfo.getUrlSearchLink();

                    Intent searchIntent = new Intent(EBookMainActivity.this, EBookSearchActivity.class);
                    searchIntent.putExtra("libName", textTitle.getText());
                    searchIntent.putExtra("totalSearch", totalSearchUrl);
                    searchIntent.putExtra("myLibSearch", myLibSearchUrl);
                    searchIntent.putExtra("libSearch", libSearchUrl);
                    // The scope number goes along with all three URLs, so the search screen
                    // receives the scope rather than one chosen URL.
                    searchIntent.putExtra("serviceNum", searchOption);
                    searchIntent.putExtra("keyword", keyword);
                    searchIntent.putExtra("bookLearning", isBookLearning);
                    startActivity(searchIntent);
                }
            }
        }
    }

    /**
     * Rebuilds the paged shelf from ebookShelfDataList: each page is one inflated cell whose image
     * slots are filled with covers, and the pages sit side by side in one horizontal layout inside
     * slideMenuLayout. It must run on the UI thread after the shelf list is refilled, which
     * ebookDataHandler ensures.
     */
    private void setShelf() {
        // With no shelf titles the message replaces the image area, and the old pages and
        // indicator are left as they were.
        if (ebookShelfDataList != null && ebookShelfDataList.size() == 0) {
            textNoShelfData.setVisibility(View.VISIBLE);
            layoutShelfImage.setVisibility(View.GONE);
            textNoShelfData.setText(getResources().getString(R.string.msg_no_data));
            return;
        } else {
            textNoShelfData.setVisibility(View.GONE);
            layoutShelfImage.setVisibility(View.VISIBLE);
        }

        // Old pages are removed before building, and the scroll reset is posted so it runs after
        // the view tree has handled the removal.
        slideMenuLayout.removeAllViews();
        slideMenuLayout.post(new Runnable() {
            public void run() {
                slideMenuLayout.scrollTo(0, 0);
            }
        });

        // Resets the old indicator before it is replaced further down.
        if (drawPoint != null) {
            drawPoint.setCurrentPage(0);// 뷰 변경시 초기화
        }

        LinearLayout slideParentLayout = (LinearLayout) findViewById(R.id.layoutSlideParent);
        LinearLayout horizontalLayout = null;

        // 가로 LinearLayout layout
        horizontalLayout = new LinearLayout(getApplicationContext());
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // Each page is as wide as layoutSlideParent at this moment, so one page fills the visible
        // shelf; this width is 0 if that layout has not been measured yet.
        btnParam.width = slideParentLayout.getWidth();

        // 해상도에 따른 shelf의 size변경
        int width = dm.widthPixels;// 픽셀값
        int height = dm.heightPixels;
        int dpWidth = (int) (width / dm.density); // 비율 값
        int dpHeight = (int) (height / dm.density);
        int swWidth = Math.min(dpWidth, dpHeight);

        View v = null;

        int pageCount = 0;

        // At most 10 pages are built, whatever the list size.
        for (int i = 0; i < 10; i++) {
            // xxxhdpi, xxhdpi 에서는 shelf_small 대신에 shelf를 쓴다
            if (dm.density < 1.6 && swWidth < 600) {
                v = layoutInflater.inflate(R.layout.ebook_main_cell_shelf_small, null);
            } else {
                v = layoutInflater.inflate(R.layout.ebook_main_cell_shelf, null);
            }

            LinearLayout layoutImages = (LinearLayout) v.findViewById(R.id.layoutImages);
            // Slots per page come from the number of children in the cell's image row, kept as a
            // float so the division below is not truncated.
            float pagePerCount = layoutImages.getChildCount();

            if (ebookShelfDataList != null) {
                // Example: 7 titles and 3 slots give ceil(7 / 3.0) = ceil(2.33) = 3 pages; with
                // integer division the result would be 2.
                pageCount = (int) Math.ceil(ebookShelfDataList.size() / pagePerCount);
            }

            // Pages are added for i from 0 through pageCount, then the loop breaks.
            if (i <= pageCount) {
                for (int j = 0; j < pagePerCount; j++) {
                    // Position in the flat list: with 3 slots, page 1 slot 2 is index 3 * 1 + 2 =
                    // 5. Slots past the end of the list keep their layout defaults.
                    int index = (int) pagePerCount * i + j;

                    if (ebookShelfDataList != null && ebookShelfDataList.size() > index) {
                        EbookInfoVO ebook = ebookShelfDataList.get(index);

                        if (ebook != null) {
                            ImageView imageView = (ImageView) layoutImages.getChildAt(j);
                            if (ebook.getThumbnail() != null && ebook.getThumbnail().length() != 0) {
                                ImageDownloader.download(ebook.getThumbnail(), imageView);
                            } else {
                                imageView.setImageResource(R.drawable.ebook_book_noimages);
                            }
                            // The title also serves as the accessibility description of the cover.
                            imageView.setContentDescription(ebook.getTitle());
                            imageView.setOnClickListener(onClick);
                            // The tag carries the book to onClick, whose default branch opens its
                            // detail page.
                            imageView.setTag(ebook);
                        }
                    }
                }

                horizontalLayout.addView(v, btnParam);
            } else {
                break;
            }
        }

        // layout point 구성
        drawPoint = new PagePoint(getApplicationContext());
        drawPoint.setPageCount(pageCount);
        drawPoint.setCurrentPage(1);

        // layout point 구성
        if (pointLayout.getChildCount() != 0) {
            pointLayout.removeAllViews();
        }

        pointLayout.addView(drawPoint);

        // slideMenuLayout receives the same pageCount as the indicator, and its switch callback
        // moves the indicator.
        slideMenuLayout.setLayoutCount(pageCount);
        slideMenuLayout.setOnScreenSwitchListener(onScreenSwitchListener);
        slideMenuLayout.addView(horizontalLayout);
    }

    /**
     * Sets the title and the search-scope popup from the selected library's name in the local
     * library database, and defaults the scope to that single library.
     */
    private void setSearchOption() {
        String libCode = LibropiaUtil.getSharedData(getApplicationContext(), getResources().getString(R.string.ebook_user_selected_lib_code));
        // Looked up through LibManageListDBHelper; a missing record or blank name leaves the title
        // empty.
        LibInfoVO libInfo = new LibManageListDBHelper(getApplicationContext()).getLibYnInfo(libCode);
        String dbLibName = "";

        if (libInfo != null && libInfo.getLibName() != null && libInfo.getLibName().trim().length() != 0) {
            dbLibName = libInfo.getLibName();
        }

        final String libName = dbLibName;
        textTitle.setText(libName);
        final ActionItem actionItem = new ActionItem();
        actionItem.setTitle("통합검색"); // 통합검색
        final ActionItem actionItem2 = new ActionItem();
        actionItem2.setTitle("인증도서관");// 인증도서관
        final ActionItem actionItem3 = new ActionItem();
        actionItem3.setTitle(libName);// 단일도서관
        // The popup is rebuilt on every call, which happens after each main-data load, so its
        // third item shows the library name current at that time.
        quickAction = new QuickAction(getApplicationContext());
        quickAction.setAnimStyle(3);
        quickAction.addActionItem(actionItem);
        quickAction.addActionItem(actionItem2);
        quickAction.addActionItem(actionItem3);
        // Item positions map straight to searchOption: 0 and 1 pick the first two scopes, and any
        // other position picks the single library.
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(int pos) {

                if (btnLibs != null) {
                    // 통합검색
                    if (pos == 0) {
                        searchOption = 0;
                        btnLibs.setText("통합검색");

                        // 인증도서관
                    } else if (pos == 1) {
                        searchOption = 1;
                        btnLibs.setText("인증도서관");

                        // 단일도서관
                    } else {
                        searchOption = 2;
                        btnLibs.setText(libName);
                    }
                }

                quickAction.dismiss();
            }
        });

        // Every reload resets the scope to the single library, whatever was picked before.
        searchOption = 2;
        btnLibs.setText(libName);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only drops the thread references; loads already running go on and still post their results.
     */
    @Override
    protected void onStop() {
        super.onStop();

        libListThread = null;
        platformThread = null;
        mainDattaThread = null;
    }

    /**
     * Prepares the list for a new library: selects the new-titles tab, clears the category URL so
     * btnCategory does nothing until a load sets one, and drops the adapter so ebookDataHandler
     * rebinds to the new-titles list.
     */
    private void initBookList() {
        btnNew.setSelected(true);
        btnRecommend.setSelected(false);
        btnCategory.setTag(null);
        ebookListAdapter = null;
    }

    /**
     * Back closes an open drawer first; in learning mode any key finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = true;

        // 학습교재일 경우 Activity를 종료 처리 한다.
        if (isBookLearning) {
            // After finish the key still goes on to the superclass below.
            finish();
            // 슬라이딩 메뉴 툴팁 열렸을때 back key 처리
        } else if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingLayer != null && mSlidingLayer.isOpened()) {
            // The back press is consumed here, so the activity stays open.
            mSlidingLayer.closeLayer(true);
            return returnValue;
        }

        // All other keys get the default handling.
        returnValue = super.onKeyDown(keyCode, event);

        return returnValue;
    }

    /*--------------------- listener 영역 ------------------------*/
    // 도서관 item click listener
    private AdapterView.OnItemClickListener onLibItemClick = new AdapterView.OnItemClickListener() {
        // Switches to the tapped library: the drawer closes for any row with a code, but data
        // reloads only when that code differs from the stored one.
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Guards against a position past the end of libList, which is cleared and refilled on
            // each reload.
            if (libList.size() > position) {
                // Rows map one to one onto libList, the list the adapter wraps.
                LibInfoVO libInfo = libList.get(position);

                if (libInfo != null && libInfo.getLibCode() != null && libInfo.getLibCode().trim().length() != 0) {
                    // 선택된 도서관 코드가 다른 경우만 재 검색 처리
                    mSlidingLayer.closeLayer(true);

                    String libCode = libInfo.getLibCode();
                    String prevLibCode = LibropiaUtil.getSharedData(getApplicationContext(),
                            getResources().getString(R.string.ebook_user_selected_lib_code));

                    // A null on either side counts as a change and triggers a reload.
                    if (!(libCode != null && prevLibCode != null && libCode.equals(prevLibCode))) {
                        initBookList();
                        // The new code is saved before the load starts, because the runnables read
                        // it from shared data.
                        LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.ebook_user_selected_lib_code), libCode);

                        // 플랫폼 정보가 없으면 다시 받는다
                        if (ebookMainInfo == null) {
                            // Without platform data the platform load runs first and chains into
                            // the main-data load; otherwise only the book lists are fetched.
                            startPlatformThread();
                        } else {
                            startMainDataThread();
                        }
                    }
                }
            }
        }
    };

    // 책 리스트 listener
    private AdapterView.OnItemClickListener onBookItemClick = new AdapterView.OnItemClickListener() {
        // Opens the detail screen for a tapped list row when no load is running and the book has a
        // detail link.
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
            if (canDataLoad) {
                // Reads the row from the adapter currently set, which may wrap the new or the
                // recommended list.
                EbookInfoVO ebook = (EbookInfoVO) adapterView.getItemAtPosition(position);

                if (ebook != null && ebook.getBookInfoLink() != null && ebook.getBookInfoLink().trim().length() != 0) {
                    String libCode = LibropiaUtil.getSharedData(getApplicationContext(),
                            getResources().getString(R.string.ebook_user_selected_lib_code));

                    if (libCode != null && libCode.trim().length() != 0) {
                        // If LibropiaUtil.canShowEbookDetail returns false for the selected code,
                        // the login window for that library is shown instead.
                        boolean canShowDetail = LibropiaUtil.canShowEbookDetail(EBookMainActivity.this, libCode);

                        if (canShowDetail) {
                            Intent intent = new Intent(EBookMainActivity.this, EBookDetailActivity.class);
                            intent.putExtra("bookTitle", ebook.getTitle());
                            intent.putExtra("detailUrl", ebook.getBookInfoLink());
                            intent.putExtra("libName", textTitle.getText());
                            startActivity(intent);
                        } else {
                            LibropiaUtil.showLoginWindow(EBookMainActivity.this, libCode, true);
                        }
                    }
                }
            }
        }
    };

    // listener
    private View.OnClickListener onClick = new View.OnClickListener() {
        // One click handler for the tabs, drawer, search, shelf toggle, scope popup, category
        // button and shelf covers; the covers are handled in default, which reads their tag.
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnNew: // 신착도서 클릭
                    // Skipped when this tab is already selected, so the list is not rebuilt. The
                    // adapter wraps the shared list, which is refilled in place after each load.
                    if (canDataLoad && !v.isSelected()) {
                        btnNew.setSelected(true);
                        btnRecommend.setSelected(false);
                        // A fresh adapter over ebookNewDataList replaces whatever the list showed
                        // before.
                        ebookListAdapter = new EbookListArrayAdapter(getApplicationContext(), R.layout.ebook_main_cell_list, ebookNewDataList);
                        listBook.setAdapter(ebookListAdapter);
                        ebookListAdapter.notifyDataSetChanged();

                        // Empty state: the list is hidden and the no-data message shown.
                        if (ebookNewDataList.size() == 0) {
                            listBook.setVisibility(View.GONE);
                            textNoListData.setVisibility(View.VISIBLE);
                            textNoListData.setText(getResources().getString(R.string.msg_no_data));
                        } else {
                            listBook.setVisibility(View.VISIBLE);
                            textNoListData.setVisibility(View.GONE);
                        }
                    }
                    break;
                case R.id.btnRecommend: // 사서추천도서 클릭
                    if (canDataLoad && !v.isSelected()) {
                        btnNew.setSelected(false);
                        btnRecommend.setSelected(true);
                        // Same steps as the new-titles tab, over ebookRecommendDataList.
                        ebookListAdapter = new EbookListArrayAdapter(getApplicationContext(), R.layout.ebook_main_cell_list, ebookRecommendDataList);
                        listBook.setAdapter(ebookListAdapter);
                        ebookListAdapter.notifyDataSetChanged();

                        if (ebookRecommendDataList.size() == 0) {
                            listBook.setVisibility(View.GONE);
                            textNoListData.setVisibility(View.VISIBLE);
                            textNoListData.setText(getResources().getString(R.string.msg_no_data));
                        } else {
                            listBook.setVisibility(View.VISIBLE);
                            textNoListData.setVisibility(View.GONE);
                        }
                    }
                    break;
                case R.id.btnSlide: // 왼쪽 사이드 패널 클릭
                    // Opens the drawer only if it is closed.
                    if (mSlidingLayer != null && !mSlidingLayer.isOpened()) {
                        mSlidingLayer.openLayer(true);
                    }
                    break;
                case R.id.layoutMainCover: // overlay해 두었던 cover 클릭
                    if (mSlidingLayer != null) {
                        if (mSlidingLayer.isOpened()) {
                            mSlidingLayer.closeLayer(true);
                        } else {
                            // A cover left visible while the drawer is closed is hidden on tap.
                            layoutMainCover.setVisibility(View.GONE);
                        }
                    }
                    break;
                case R.id.btnSearch: // 검색어 section 클릭
                    if (canDataLoad) {
                        // Search from the button is blocked while a load runs.
                        goSearch();
                    }
                    break;
                case R.id.btnResize: // 리스트 숨기기 펼치기
                    // Toggles the shelf area: when hidden it expands back to shelfHeight; when
                    // shown its height is saved first, then it collapses.
                    if (layoutAnimation.getVisibility() != View.VISIBLE) {
                        v.setBackgroundResource(R.drawable.btn_up);
                        LibropiaAnimation.expand(layoutAnimation, shelfHeight);
                    } else {
                        v.setBackgroundResource(R.drawable.btn_down);
                        shelfHeight = layoutAnimation.getHeight(); // 마지막 height 저장
                        LibropiaAnimation.collapse(layoutAnimation);
                    }
                    break;
                case R.id.btnLibs:
                    // The popup exists only after the first main-data load that reaches
                    // ebookDataHandler, since setSearchOption creates it.
                    if (quickAction != null) {
                        quickAction.show(v);
                    }
                    break;
                case R.id.btnCategory: // 쿼리 카테고리 버튼 클릭
                    if (canDataLoad) {
                        // The tag holds the category URL set by the main-data thread; with no tag,
                        // as after initBookList, the tap does nothing.
                        if (v.getTag() != null) {
                            String categoryUrl = (String) v.getTag();

                            Intent intent = new Intent(EBookMainActivity.this, EBookCategoryActivity.class);
                            intent.putExtra("categoryUrl", categoryUrl);
                            intent.putExtra("libName", textTitle.getText());
                            intent.putExtra("bookLearning", isBookLearning);
                            startActivity(intent);
                        }
                    }
                    break;
                default:// 셀프 선반.
                    // Shelf cover taps follow the same detail-or-login flow as onBookItemClick,
                    // with the book taken from the view's tag.
                    if (canDataLoad) {
                        if (v.getTag() != null) {
                            EbookInfoVO ebook = (EbookInfoVO) v.getTag();

                            if (ebook != null && ebook.getBookInfoLink() != null && ebook.getBookInfoLink().trim().length() != 0) {
                                String useLibCode = LibropiaUtil.getSharedData(getApplicationContext(),
                                        getResources().getString(R.string.ebook_user_selected_lib_code));

                                if (useLibCode != null && useLibCode.trim().length() != 0) {
                                    boolean canShowDetail = LibropiaUtil.canShowEbookDetail(EBookMainActivity.this, useLibCode);

                                    if (canShowDetail) {
                                        Intent intent = new Intent(EBookMainActivity.this, EBookDetailActivity.class);
                                        intent.putExtra("bookTitle", ebook.getTitle());
                                        intent.putExtra("detailUrl", ebook.getBookInfoLink());
                                        intent.putExtra("libName", textTitle.getText());
                                        startActivity(intent);
                                    } else {
                                        LibropiaUtil.showLoginWindow(EBookMainActivity.this, useLibCode, true);
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Keeps the page indicator in step with the shelf.
     */
    private final SlidingMenuLayout.OnScreenSwitchListener onScreenSwitchListener = new SlidingMenuLayout.OnScreenSwitchListener() {
        @Override
        public void onScreenSwitched(int screen) {
            // The layout reports a 0-based screen while the indicator counts from 1, so screen 0
            // shows as page 1.
            drawPoint.setCurrentPage(screen + 1);
        }
    };

    /*--------------------- runnable & handler 영역 ------------------------*/
    private Runnable libListrunnable = new Runnable() {
        // Runs on a worker thread: loads the libraries offering e-books, makes sure the stored
        // library code is one of them, and hands the list to the UI thread.
        @Override
        public void run() {
            // libList backs libListAdapter. The entries are gathered here and copied into it on the
            // UI thread, and the adapter is told through libListHandler.
            final ArrayList<LibInfoVO> newLibList = new ArrayList<LibInfoVO>();

            // 서비스 중인 도서관 목록 가지고 온다
            ArrayList<LibInfoVO> returnList = new LibMainData().getEbookLibList(getApplicationContext());
            // A missing or blank stored code falls back to the default code 000000, saved at once.
            String libCode = LibropiaUtil.getSharedData(getApplicationContext(),
                    getResources().getString(R.string.ebook_user_selected_lib_code));

            if (libCode == null || libCode.trim().length() == 0) {
                libCode = "000000";
                LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.ebook_user_selected_lib_code), libCode);
            }

            // An empty or missing library list also resets the code to the default.
            if (libCode.trim().length() == 0 || returnList == null || returnList.size() == 0) {
                LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.ebook_user_selected_lib_code), "000000");
            } else {
                // 현재 선택된 도서관 코드가 서비스 중인 도서관 목록에 있는지 확인
                // 없으면 메인으로 초기화
                boolean hasLibcode = false;

                // Linear search for the stored code; entries with no code are skipped.
                for (int i = 0; i < returnList.size(); i++) {
                    if (!(returnList.get(i).getLibCode() == null) && returnList.get(i).getLibCode().equals(libCode)) {
                        hasLibcode = true;
                        break;
                    }
                }

                // A stored code no longer in the list is reset to the default.
                if (!hasLibcode) {
                    LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.ebook_user_selected_lib_code), "000000");
                }
            }

            // A null result leaves the new list empty, so the drawer is cleared.
            if (returnList != null) {
                for (int i = 0; i < returnList.size(); i++) {
                    newLibList.add(returnList.get(i));
                }
            }

            // The copy is posted before the message is sent, and both go through the same
            // main-looper queue, so libList is refilled before handleMessage notifies the adapter.
            libListHandler.post(new Runnable() {
                @Override
                public void run() {
                    libList.clear();
                    libList.addAll(newLibList);
                }
            });
            libListHandler.sendEmptyMessage(0);
        }
    };

    /**
     * Main-thread side of the library load.
     */
    private Handler libListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The first message creates the adapter over libList and attaches it to listLib.
            if (libListAdapter == null) {
                libListAdapter = new LibListArrayAdapter(getApplicationContext(), R.layout.lib_main_menu_cell, libList);
                listLib.setAdapter(libListAdapter);
            }

            libListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Worker thread: requests platform data for this user and device, stores it in ebookMainInfo,
     * and on success asks the UI thread to start the main-data load.
     */
    private Runnable ebookPlatformRunnable = new Runnable() {
        @Override
        public void run() {
            // The request URL is the server base plus the platform path, followed by user_id, udid
            // and version query parameters.
            StringBuffer sb = new StringBuffer();
            sb.append(getResources().getString(R.string.url_libropia_ebook_server));
            sb.append(getResources().getString(R.string.url_libropia_ebook_platform));
            sb.append("user_id=" + LibropiaUtil.getUserId(getApplicationContext(), true, false));
            sb.append("&udid=" + LibropiaUtil.getOriginDeviceId(getApplicationContext()));
            sb.append("&version=" + getResources().getString(R.string.version_ebook));

            final LibropiaDataVO libropiaData = EbookData.getLibList(sb.toString());

            // 통신 성공한 경우
            if (libropiaData != null && libropiaData.isNetworkSuccess()) {
                // The result code "Y" marks a successful response; any other code shows the
                // server's message.
                if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
                    // ebook 메인 정보 취득
                    if (libropiaData.getContent() != null) {
                        // Written from the worker thread and read later on the UI thread and by
                        // the main-data thread.
                        ebookMainInfo = (EbookMainVO) libropiaData.getContent();
                    }

                    // The chain continues only when the content includes the library map, which
                    // the main-data load needs.
                    if (ebookMainInfo != null && ebookMainInfo.getLibmap() != null) {
                        ebookPlatformHandler.sendEmptyMessage(0);
                    }
                } else {
                    // UI changes are posted to textNoData because views may only be touched on the
                    // UI thread.
                    textNoData.post(new Runnable() {
                        @Override
                        public void run() {
                            // Default text, used when the server sends no message.
                            String msg = "오류입니다.";

                            if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
                                msg = libropiaData.getResultMsg();
                            }

                            textNoData.setVisibility(View.VISIBLE);
                            textNoData.setText(msg);
                        }
                    });

                    // The failure ends the load: taps are allowed again and the progress view is
                    // hidden.
                    canDataLoad = true;
                    postHideProgress();
                }
            } else {
                // 통신 오류
                textNoData.post(new Runnable() {
                    @Override
                    public void run() {
                        textNoData.setVisibility(View.VISIBLE);
                        textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
                    }
                });

                // A network failure also ends the load, with a cannot-communicate message.
                canDataLoad = true;
                postHideProgress();
            }
        }
    };

    /**
     * Brings control back to the UI thread so startMainDataThread can touch the progress view.
     */
    private Handler ebookPlatformHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            startMainDataThread();
        }
    };

    /**
     * Worker thread: fetches the shelf, new and recommended lists for the selected library and
     * hands them to ebookDataHandler.
     */
    private Runnable ebookDataRunnable = new Runnable() {
        @Override
        public void run() {
            // Pauses 250 ms first; if interrupted it returns before loading anything.
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                return;
            }

            // Same default-code fallback as in the library-list runnable.
            String libCode = LibropiaUtil.getSharedData(getApplicationContext(),
                    getResources().getString(R.string.ebook_user_selected_lib_code));

            if (libCode == null || libCode.trim().equals("")) {
                libCode = "000000";
                LibropiaUtil.setSharedData(getApplicationContext(), getResources().getString(R.string.ebook_user_selected_lib_code), "000000");
            }

            // Without platform data there are no links to fetch, so the load ends and taps are
            // allowed again.
            if (ebookMainInfo == null || ebookMainInfo.getLibmap() == null) {
                // 데이터를 셋팅 할 수 없는 경우 다시 처리가 될 수 있도록
                canDataLoad = true;
                postHideProgress();
            } else {
                HashMap<String, EbookLibInfoVO> ebookInfoMap = ebookMainInfo.getLibmap();
                EbookLibInfoVO libInfo = null;

                // Looks up the selected code among the libraries that have platform links.
                if (ebookInfoMap.containsKey(libCode)) {
                    libInfo = ebookInfoMap.get(libCode);
                }

                if (libInfo == null) {
                    // 데이터를 셋팅 할 수 없는 경우 다시 처리가 될 수 있도록
                    canDataLoad = true;
                    postHideProgress();
                } else {
                    // The main-data link is passed through LibropiaUtil.getReplacedStr with an
                    // empty string and the learning flag before the request.
                    String mainUrl = LibropiaUtil.getReplacedStr(libInfo.getUrlMainDataLink(), "", isBookLearning);
                    LibropiaDataVO mainLibropiaData = EbookData.getMainEbook(mainUrl);

                    // The category URL is stored as btnCategory's tag only when present; a blank
                    // one leaves the previous tag.
                    if (libInfo.getUrlCategoryLink() != null && libInfo.getUrlCategoryLink().trim().length() != 0) {
                        btnCategory.setTag(libInfo.getUrlCategoryLink());
                    }

                    // The three lists are started empty before the result code is checked, so a
                    // failed or non-"Y" response still reaches the handler and shows empty lists.
                    // The adapters are built on the shared lists, so those are refilled in place on
                    // the UI thread rather than replaced.
                    final ArrayList<EbookInfoVO> shelfList = new ArrayList<EbookInfoVO>();
                    final ArrayList<EbookInfoVO> newList = new ArrayList<EbookInfoVO>();
                    final ArrayList<EbookInfoVO> recommendList = new ArrayList<EbookInfoVO>();

                    // A null response or a code other than "Y" leaves all three lists empty.
                    if (mainLibropiaData != null && mainLibropiaData.getResultCode() != null
                            && mainLibropiaData.getResultCode().equals("Y")) {
                        if (mainLibropiaData.getContent() != null) {
                            // Content holds the shelf titles, option the new titles and option1
                            // the recommended titles.
                            ArrayList<EbookInfoVO> returnList = (ArrayList<EbookInfoVO>) mainLibropiaData.getContent();
                            for (int i = 0; i < returnList.size(); i++) {
                                shelfList.add(returnList.get(i));
                            }
                        }

                        if (mainLibropiaData.getOption() != null) {
                            ArrayList<EbookInfoVO> returnList = (ArrayList<EbookInfoVO>) mainLibropiaData.getOption();
                            for (int i = 0; i < returnList.size(); i++) {
                                newList.add(returnList.get(i));
                            }
                        }

                        if (mainLibropiaData.getOption1() != null) {
                            ArrayList<EbookInfoVO> returnList = (ArrayList<EbookInfoVO>) mainLibropiaData.getOption1();
                            for (int i = 0; i < returnList.size(); i++) {
                                recommendList.add(returnList.get(i));
                            }
                        }
                    }

                    // As in the library load, the copy is posted ahead of the message on the same
                    // queue, so the lists are full when handleMessage runs.
                    ebookDataHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ebookShelfDataList.clear();
                            ebookShelfDataList.addAll(shelfList);
                            ebookNewDataList.clear();
                            ebookNewDataList.addAll(newList);
                            ebookRecommendDataList.clear();
                            ebookRecommendDataList.addAll(recommendList);
                        }
                    });
                    ebookDataHandler.sendEmptyMessage(0);
                }
            }
        }
    };

    /**
     * Finishes a main-data load on the UI thread: redraws the list, rebuilds the shelf and search
     * options, then allows taps again.
     */
    private Handler ebookDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            layoutProgress.setVisibility(View.GONE);

            // After initBookList or on the first load the adapter is null and is rebuilt on the
            // new-titles list; otherwise the current tab's adapter stays.
            if (ebookListAdapter == null) {
                ebookListAdapter = new EbookListArrayAdapter(getApplicationContext(), R.layout.ebook_main_cell_list, ebookNewDataList);
                listBook.setAdapter(ebookListAdapter);
            }

            // The empty state here is decided from ebookNewDataList.
            if (ebookNewDataList.size() == 0) {
                listBook.setVisibility(View.GONE);
                textNoListData.setVisibility(View.VISIBLE);
                textNoListData.setText(getResources().getString(R.string.msg_no_data));
            } else {
                listBook.setVisibility(View.VISIBLE);
                textNoListData.setVisibility(View.GONE);
            }

            ebookListAdapter.notifyDataSetChanged();
            // setShelf needs the shelf list already refilled, and setSearchOption rebuilds the
            // scope popup and resets the scope.
            setShelf();
            setSearchOption();
            canDataLoad = true;
        }
    };

    /**
     * Starts a library-list load; unlike the other loads it does not show progress or change
     * canDataLoad.
     */
    private void startLibListThread() {
        libListThread = new Thread(libListrunnable);
        libListThread.start();
    }

    /**
     * Hides the progress view from a worker thread by posting to the view.
     */
    private void postHideProgress() {
        layoutProgress.post(new Runnable() {
            @Override
            public void run() {
                layoutProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called on the UI thread: canDataLoad goes false, blocking taps, and progress is shown before
     * the worker starts.
     */
    private void startPlatformThread() {
        canDataLoad = false;
        layoutProgress.setVisibility(View.VISIBLE);
        platformThread = new Thread(ebookPlatformRunnable);
        platformThread.start();
    }

    /**
     * Same as startPlatformThread, for the book lists.
     */
    private void startMainDataThread() {
        canDataLoad = false;
        layoutProgress.setVisibility(View.VISIBLE);
        mainDattaThread = new Thread(ebookDataRunnable);
        mainDattaThread.start();
    }

    /*--------------------- adapter 영역 ------------------------*/
    // 도서관 목록 cell
    private class LibListArrayAdapter extends ArrayAdapter<LibInfoVO> {
        /**
         * The same list object the superclass holds, read directly in getView.
         */
        private ArrayList<LibInfoVO> items;
        private int rsrc;

        public LibListArrayAdapter(Context ctx, int rsrcId, ArrayList<LibInfoVO> data) {
            super(ctx, rsrcId, data);
            items = data;
            rsrc = rsrcId;
        }

        /**
         * Binds a library row, reusing the recycled view and its holder when there is one. Every
         * icon is set on each bind, so a recycled row with data does not keep the previous
         * library's state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            MenuListViewHolder viewHolder = null;

            if (v == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = layoutInflater.inflate(rsrc, parent, false);

                viewHolder = new MenuListViewHolder();
                viewHolder.iconAgree = (ImageView) v.findViewById(R.id.iconAgree);
                viewHolder.iconSearchBook = (ImageView) v.findViewById(R.id.iconSearchBook);
                viewHolder.iconEBook = (ImageView) v.findViewById(R.id.iconEBook);
                viewHolder.iconSeatInfo = (ImageView) v.findViewById(R.id.iconSeatInfo);
                viewHolder.libName = (TextView) v.findViewById(R.id.libName);
                viewHolder.imageCertified = (ImageView) v.findViewById(R.id.imageCertified);

                v.setTag(viewHolder);
            } else {
                viewHolder = (MenuListViewHolder) v.getTag();
            }

            // Positions past the end leave the row as it was.
            if (items.size() > position) {
                LibInfoVO cellData = items.get(position);

                if (cellData != null) {
                    if (cellData.getLibName() != null) {
                        viewHolder.libName.setText(cellData.getLibName());
                    } else {
                        viewHolder.libName.setText("");
                    }

                    // Each flag shows its icon only for "Y", in any letter case; null or other
                    // values hide it.
                    if (cellData.getYnAgree() != null && cellData.getYnAgree().equalsIgnoreCase("Y")) {
                        viewHolder.iconAgree.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.iconAgree.setVisibility(View.GONE);
                    }

                    if (cellData.getYnBookSearch() != null && cellData.getYnBookSearch().equalsIgnoreCase("Y")) {
                        viewHolder.iconSearchBook.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.iconSearchBook.setVisibility(View.GONE);
                    }

                    if (cellData.getYnEbook() != null && cellData.getYnEbook().equalsIgnoreCase("Y")) {
                        viewHolder.iconEBook.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.iconEBook.setVisibility(View.GONE);
                    }

                    if (cellData.getYnSeat() != null && cellData.getYnSeat().equalsIgnoreCase("Y")) {
                        viewHolder.iconSeatInfo.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.iconSeatInfo.setVisibility(View.GONE);
                    }

                    // The certified mark uses INVISIBLE, so its space stays reserved in the row.
                    if (cellData.getYnCertify() != null && cellData.getYnCertify().equalsIgnoreCase("Y")) {
                        viewHolder.imageCertified.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.imageCertified.setVisibility(View.INVISIBLE);
                    }
                }
            }

            return v;
        }

        /**
         * Holds a row's views so findViewById runs once per inflated row.
         */
        public class MenuListViewHolder {
            public ImageView iconAgree;
            public ImageView iconSearchBook;
            public ImageView iconEBook;
            public ImageView iconSeatInfo;
            public ImageView imageCertified;
            public TextView libName;
        }
    }

    private class EbookListArrayAdapter extends ArrayAdapter<EbookInfoVO> {
        private ArrayList<EbookInfoVO> items;
        private int rsrc;

        /**
         * Wraps whichever list it is given, new or recommended titles.
         */
        public EbookListArrayAdapter(Context ctx, int rsrcId, ArrayList<EbookInfoVO> data) {
            super(ctx, rsrcId, data);
            items = data;
            rsrc = rsrcId;
        }

        /**
         * Binds a book row the same way as the library adapter, through the recycled holder.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            MenuListViewHolder viewHolder = null;

            if (v == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = layoutInflater.inflate(rsrc, parent, false);

                viewHolder = new MenuListViewHolder();
                viewHolder.imageBook = (ImageView) v.findViewById(R.id.imageBook);
                viewHolder.textTitle = (TextView) v.findViewById(R.id.textTitle);
                viewHolder.textAuthor = (TextView) v.findViewById(R.id.textAuthor);
                viewHolder.textComcode = (TextView) v.findViewById(R.id.textComcode);
                v.setTag(viewHolder);
            } else {
                viewHolder = (MenuListViewHolder) v.getTag();
            }

            if (items.size() > position) {
                EbookInfoVO book = items.get(position);

                if (book != null) {
                    // Covers download through ImageDownloader; a missing thumbnail gives the
                    // placeholder image.
                    if (book.getThumbnail() != null && book.getThumbnail().length() != 0) {
                        ImageDownloader.download(book.getThumbnail(), viewHolder.imageBook);
                    } else {
                        viewHolder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
                    }

                    // Null text fields are set to empty strings so recycled rows don't show
                    // another book's text.
                    if (book.getTitle() != null) {
                        viewHolder.textTitle.setText(book.getTitle());
                    } else {
                        viewHolder.textTitle.setText("");
                    }

                    if (book.getAuthor() != null) {
                        viewHolder.textAuthor.setText(book.getAuthor());
                    } else {
                        viewHolder.textAuthor.setText("");
                    }

                    if (book.getComcode() != null) {
                        viewHolder.textComcode.setText(book.getComcode());
                    } else {
                        viewHolder.textComcode.setText("");
                    }
                }
            }

            return v;
        }

        /**
         * Row views for a book cell, found once when the row is inflated.
         */
        public class MenuListViewHolder {
            public ImageView imageBook;
            public TextView textTitle;
            public TextView textAuthor;
            public TextView textComcode;
        }
    }
}
