/*
 * Builds a search panel with a search bar, a close button, a result list and a web view, switched
 * by a four-tab menu for the Book, Dictionary, Google and YouTube categories. Subviews come either
 * from code in onCreateView, when no attributes are given, or from tagged views of an inflated
 * layout in onInflateView, and both paths wire the tab menu and result list back to this view. The
 * result list's row count, cells, heights and selection are passed on to the outer DataSource and
 * Delegate. Tab changes, close taps and touches outside the content area are reported to the
 * Delegate. mCategory decides whether the list or the web view is visible, and theme colors and
 * images are reapplied whenever the theme or orientation is set.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKSearchResultListView;
import net.jalsavo.papyrus.basekit.BKTabMenuView;
import net.jalsavo.papyrus.basekit.BKTableView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusSearchView extends BKView
  implements BKTabMenuView.Delegate,
             BKSearchResultListView.DataSource,
             BKSearchResultListView.Delegate {
  /**
   * Supplies the result count and cells; both list data-source callbacks forward here, so it has
   * to be set before the result list loads.
   */
  private DataSource  mDataSource;
  /**
   * Receives row heights, selections, tab changes and close requests; the list callbacks,
   * closeButtonPressed, tabMenuViewDidSelectMenuAtIndex and touchesEnded all call it directly, so
   * it has to be set before any of them fire.
   */
  private Delegate    mDelegate;
  
  private   BKView                  mContentView;
  private   BKView                  mTitleBar;
  private   BKSearchBarView         mSearchBar;
  private   BKButton                mCloseButton;
  private   BKSearchResultListView  mResultList;
  private   BKWebView               mWebView;
  private   BKTabMenuView           mTabMenu;
  
  /**
   * Last orientation and theme passed to applyTheme, kept so that setting either one reapplies the
   * theme with the other's current value.
   */
  private   PapyrusBook.Orientation mOrientation;
  private   String                  mTheme;
  /**
   * One of "Book", "Dictionary", "Google" or "YouTube"; updateTabViews leaves the tabs and views
   * unchanged for any other value.
   */
  private   String                  mCategory;
  
  public PapyrusSearchView(Context context) {
    super(context);
  }
  
  public PapyrusSearchView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public PapyrusSearchView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public interface DataSource {
    int getNumberOfSearchResultsInSearchView(PapyrusSearchView searchView);
    View searchViewGetCellForSearchResultAtIndex(
      PapyrusSearchView searchView, int index
    );
  }
  
  public interface Delegate {
    float searchViewGetSearchResultHeightForRowAtIndex(
      PapyrusSearchView searchView, int index
    );
    void searchViewDidSelectSearchResultAtIndex(
      PapyrusSearchView searchView, int index
    );
    void searchViewDidTabForCategory(
      PapyrusSearchView searchView, String category
    );
    void searchViewDidRequestToClose(PapyrusSearchView searchView);
  }
  
  @Override
  protected void onCreateView(AttributeSet attrs) {
    super.onCreateView(attrs);
    // Only a view built in code, with no attributes, creates its subviews here; an inflated view
    // gets them from onInflateView instead.
    if (attrs == null) {
      mContentView = new BKView(getContext());
      mTitleBar = new BKView(getContext());
      mSearchBar = new BKSearchBarView(getContext());
      mCloseButton = new BKButton(getContext());
      mResultList = new BKSearchResultListView(getContext());
      mWebView = new BKWebView(getContext());
      mTabMenu = new BKTabMenuView(getContext());
      mSearchBar.setKeywordField(new EditText(getContext()));
      mSearchBar.setQueryIcon(new ImageView(getContext()));
      mSearchBar.setClearButton(new BKButton(getContext()));
      mSearchBar.setBlankView(new View(getContext()));
      // Four buttons, one for each category, in the order used by tabMenuViewDidSelectMenuAtIndex
      // and updateTabViews.
      ArrayList<BKButton> tabButtons = new ArrayList<BKButton>();
      for (int i = 0; i < 4; i++) {
        tabButtons.add(new BKButton(getContext()));
      }
      mTabMenu.setButtons(tabButtons);
      mTabMenu.setDelegate(this);
      mResultList.setDelegate(this);
      mResultList.setDataSource(this);
      // The action is given by method name, so renaming closeButtonPressed would break this link.
      mCloseButton.addTargetWithAction(this, "closeButtonPressed");
    }
  }

  @Override
  protected void onInflateView() {
    super.onInflateView();
    // Each subview is found by its tag and class, so the layout must use exactly these tag names.
    mContentView = (BKView) findViewWithTag("contentView", BKView.class);
    mTitleBar = (BKView) findViewWithTag("titleBar", BKView.class);
    mSearchBar = (BKSearchBarView) findViewWithTag("searchBar", BKSearchBarView.class);
    mCloseButton = (BKButton) findViewWithTag("closeButton", BKButton.class);
    mResultList = (BKSearchResultListView) findViewWithTag("resultList", BKSearchResultListView.class);
    mWebView = (BKWebView) findViewWithTag("webView", BKWebView.class);
    mTabMenu = (BKTabMenuView) findViewWithTag("tabMenu", BKTabMenuView.class);
    mSearchBar.setKeywordField((EditText) mSearchBar.findViewWithTag("keywordField", EditText.class));
    mSearchBar.setQueryIcon((ImageView) mSearchBar.findViewWithTag("queryIcon", ImageView.class));
    mSearchBar.setClearButton((BKButton) mSearchBar.findViewWithTag("clearButton", BKButton.class));
    mSearchBar.getClearButton().addTargetWithAction(mSearchBar, "clearButtonPressed");
    mSearchBar.setBlankView(mSearchBar.findViewWithTag("blankView", View.class));
    // The inner table reports to the result list, which reports to this view, which in turn asks
    // the outer DataSource and Delegate: table, then result list, then this view, then the owner.
    mResultList.setResultTable((BKTableView) mResultList.findViewWithTag("resultTable", BKTableView.class));
    mResultList.getResultTable().setDelegate(mResultList);
    mResultList.getResultTable().setDataSource(mResultList);
    mResultList.setDelegate(this);
    mResultList.setDataSource(this);
    // The order of the adds fixes the indices: 0 book, 1 dictionary, 2 google, 3 youtube, matching
    // the categories array in tabMenuViewDidSelectMenuAtIndex.
    ArrayList<BKButton> tabButtons = new ArrayList<BKButton>();
    tabButtons.add((BKButton) mTabMenu.findViewWithTag("bookButton", BKButton.class));
    tabButtons.get(0).addTargetWithAction(mTabMenu, "menuButtonPressed");
    tabButtons.add((BKButton) mTabMenu.findViewWithTag("dictionaryButton", BKButton.class));
    tabButtons.get(1).addTargetWithAction(mTabMenu, "menuButtonPressed");
    tabButtons.add((BKButton) mTabMenu.findViewWithTag("googleButton", BKButton.class));
    tabButtons.get(2).addTargetWithAction(mTabMenu, "menuButtonPressed");
    tabButtons.add((BKButton) mTabMenu.findViewWithTag("youtubeButton", BKButton.class));
    tabButtons.get(3).addTargetWithAction(mTabMenu, "menuButtonPressed");
    mTabMenu.setButtons(tabButtons);
    mTabMenu.setDelegate(this);
    mCloseButton.addTargetWithAction(this, "closeButtonPressed");
  }
  
  @Override
  protected void initAttributes() {
    super.initAttributes();
    // Default category, so the first display shows the book result list.
    mCategory = "Book";
  }

  @Override
  protected void initSubviews() {
    super.initSubviews();
    
    BKButton tabButton;
    String resName;
    // Buttons are titled by index in the same category order; each title is localized, with the
    // literal passed as the fallback, and each font is looked up under the "MenuButton" resource
    // name.
    tabButton = mTabMenu.getButtons().get(0);
    tabButton.setTitle(BaseKit.getLocalizedString(R.string.label_search, "본문"), 0);
    resName = "MenuButton";
    tabButton.setTitleFont(BKResources.getLocalizedFont("SearchView", resName, tabButton.getTitleFont()));
    tabButton = mTabMenu.getButtons().get(1);
    tabButton.setTitle(BaseKit.getLocalizedString(R.string.label_define, "사전"), 0);
    resName = "MenuButton";
    tabButton.setTitleFont(BKResources.getLocalizedFont("SearchView", resName, tabButton.getTitleFont()));
    tabButton = mTabMenu.getButtons().get(2);
    tabButton.setTitle(BaseKit.getLocalizedString(R.string.label_google, "구글"), 0);
    resName = "MenuButton";
    tabButton.setTitleFont(BKResources.getLocalizedFont("SearchView", resName, tabButton.getTitleFont()));
    tabButton = mTabMenu.getButtons().get(3);
    tabButton.setTitle(BaseKit.getLocalizedString(R.string.label_youtube, "유튜브"), 0);
    resName = "MenuButton";
    tabButton.setTitleFont(BKResources.getLocalizedFont("SearchView", resName, tabButton.getTitleFont()));
    
    mCloseButton.setTitle(BaseKit.getLocalizedString(R.string.label_close, "닫기"), 0);
    resName = "CloseButton";
    mCloseButton.setTitleFont(BKResources.getLocalizedFont("SearchView", resName, mCloseButton.getTitleFont()));
    
    mSearchBar.getKeywordField().setHint(BaseKit.getLocalizedString(R.string.msg_search_002, "검색어를 입력해 주세요."));
    
    // Page-finish events are routed to webViewDidFinishedLoad so that a subclass can react to
    // loaded pages.
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        webViewDidFinishedLoad(mWebView, url);
      }
    });
    
    // Brings visibility and the selected tab in line with mCategory.
    updateTabViews();
  }
  
  public void setDataSource(DataSource dataSource) {
    mDataSource = dataSource;
  }
  
  public void setDelegate(Delegate delegate) {
    mDelegate = delegate;
  }
  
  public void setContentView(BKView contentView) {
    mContentView = contentView;
  }
  
  public View getContentView() {
    return mContentView;
  }

  public void setTitleBar(BKView titleBar) {
    mTitleBar = titleBar;
  }
  
  public View getTitleBar() {
    return mTitleBar;
  }
  
  public void setSearchBar(BKSearchBarView searchBar) {
    mSearchBar = searchBar;
  }
  
  public BKSearchBarView getSearchBar() {
    return mSearchBar;
  }
  
  public void setResultList(BKSearchResultListView resultList) {
    mResultList = resultList;
  }
  
  public BKSearchResultListView getResultList() {
    return mResultList;
  }
  
  public void setWebView(BKWebView webView) {
    mWebView = webView;
  }
  
  public BKWebView getWebView() {
    return mWebView;
  }
  
  public void setTabMenu(BKTabMenuView tabMenu) {
    mTabMenu = tabMenu;
  }
  
  public BKTabMenuView getTabMenu() {
    return mTabMenu;
  }

  public void setCloseButton(BKButton closeButton) {
    mCloseButton = closeButton;
  }

  public BKButton getCloseButton() {
    return mCloseButton;
  }
  
  /**
   * Reapplies the theme with the stored theme name, so it can be called before or after setTheme.
   */
  public void setOrientation(PapyrusBook.Orientation orientation) {
    mOrientation = orientation;
    applyTheme(mTheme, mOrientation);
  }
  
  public void setTheme(String theme) {
    mTheme = theme;
    applyTheme(mTheme, mOrientation);
    // The list is reloaded so that cells, which are built by the data source, are recreated after
    // the theme change.
    mResultList.reloadData();
  }
  
  public void setCategory(String category) {
    mCategory = category;
    // For example, setCategory("Google") hides the result list, shows the web view and selects tab
    // 2.
    updateTabViews();
  }
  
  public String getCategory() {
    return mCategory;
  }
  
  protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
    PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
    // The title bar and tab menu take the same menu color slot, while the keyword field, tab
    // titles and close title share one label color slot.
    mContentView.setBackgroundColor(
      themeData.getMenuColorForTheme(0, theme)
    );
    mTitleBar.setBackgroundColor(
      themeData.getMenuColorForTheme(1, theme)
    );
    mTabMenu.setBackgroundColor(
      themeData.getMenuColorForTheme(1, theme)
    );
    mSearchBar.getKeywordField().setTextColor(
      themeData.getLabelColorForTheme(2, theme)
    );
    Drawable themeImage;
    themeImage = themeData.getImageNamed("bookview_titlebar_btn_search.png", theme, "BookView");
    mSearchBar.getQueryIcon().setImageDrawable(themeImage);
    themeImage = themeData.getImageNamed("bookview_searchbar_btn_clear.png", theme, "BookView");
    mSearchBar.getClearButton().setImageDrawable(themeImage, 0);
    // Each tab's selected-state background is rendered from the button's current height, so the
    // image matches the button's size at the moment the theme is applied.
    for (View view : mTabMenu.getButtons()) {
      BKButton modeButton = (BKButton) view;
      modeButton.setTitleColor(
        themeData.getLabelColorForTheme(2, theme), 0
      );
      themeImage = getSelectedImageForModeButton(modeButton);
      modeButton.setBackgroundDrawable(
        themeImage,
        4
      );
    }
    mCloseButton.setTitleColor(
      themeData.getLabelColorForTheme(2, theme), 0
    );
    mResultList.reloadData();
  }
  
  protected void updateTabViews() {
    // Only "Book" shows the result list; the other three categories share the web view and differ
    // only in the selected tab index.
    if (mCategory.equals("Book")) {
      mResultList.setHidden(false);
      mWebView.setHidden(true);
      mTabMenu.selectMenuAtIndex(0);
    }
    else if (mCategory.equals("Dictionary")) {
      mResultList.setHidden(true);
      mWebView.setHidden(false);
      mTabMenu.selectMenuAtIndex(1);
    }
    else if (mCategory.equals("Google")) {
      mResultList.setHidden(true);
      mWebView.setHidden(false);
      mTabMenu.selectMenuAtIndex(2);
    }
    else if (mCategory.equals("YouTube")) {
      mResultList.setHidden(true);
      mWebView.setHidden(false);
      mTabMenu.selectMenuAtIndex(3);
    }
  }
  
  /**
   * Renders a 1dp-wide transparent strip as tall as the button, with an opaque gray indicator 2dp
   * high at its bottom; for a 40px button at 2px per dp, the indicator starts at y = 40 - 4 = 36
   * and is 4px high.
   */
  protected Drawable getSelectedImageForModeButton(BKButton modeButton) {
    BKView selectedView = new BKView(getContext(), new Rect(0, 0, 0, 0));
    BKView indicatorView = new BKView(getContext(), new Rect(0, 0, 0, 0));
    selectedView.setFrame(
      new Rect(
        0,
        0,
        DisplayUtils.DP2PX(1),
        modeButton.getBounds().height
      )
    );
    selectedView.setBackgroundColor(Color.TRANSPARENT);
    indicatorView.setFrame(
      new Rect(
        0,
        modeButton.getBounds().height - DisplayUtils.DP2PX(2),
        DisplayUtils.DP2PX(1),
        DisplayUtils.DP2PX(2)
      )
    );
    indicatorView.setBackgroundColor(Color.argb(0xff, 0x73, 0x73, 0x73));
    selectedView.addView(indicatorView);
    return ImageUtils.getImageWithView(selectedView);
  }

  public void closeButtonPressed(View sender) {
    // Called by name through the target and action set in onCreateView and onInflateView.
    mDelegate.searchViewDidRequestToClose(this);
  }
  
  @Override
  public boolean resignFirstResponder() {
    // Keyboard focus belongs to the search bar, so focus requests on this view are passed to it.
    return mSearchBar.resignFirstResponder();
  }

  @Override
  public boolean becomeFirstResponder() {
    return mSearchBar.becomeFirstResponder();
  }

  @Override
  public void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView tabMenuView, int index) {
    // The index maps straight into this array, so only indices 0 to 3 are valid; any other index
    // throws ArrayIndexOutOfBoundsException.
    String[] categories = {
      "Book", "Dictionary", "Google", "YouTube"
    };
    String category = categories[index];
    mCategory = new String(category); // DEEP COPY!
    updateTabViews();
    // The delegate gets the array's string, while mCategory holds an equal copy; the equals checks
    // in updateTabViews treat both alike.
    mDelegate.searchViewDidTabForCategory(this, category);
  }
  
  @Override
  public int getNumberOfResultsInSearchResultListView(BKSearchResultListView searchResultView) {
    // Adapter methods: the result list asks this view, and each call is passed to the owner with
    // this search view as the argument.
    return mDataSource.getNumberOfSearchResultsInSearchView(this);
  }
  
  @Override
  public View searchResultListViewGetCellForResultAtIndex(BKSearchResultListView resultView, int index) {
    return mDataSource.searchViewGetCellForSearchResultAtIndex(this, index);
  }
  
  @Override
  public float searchViewGetSearchResultHeightForRowAtIndex(BKSearchResultListView searchResultView, int index) {
    return mDelegate.searchViewGetSearchResultHeightForRowAtIndex(this, index);
  }

  @Override
  public void searchViewDidSelectSearchResultAtIndex(BKSearchResultListView searchResultView, int index) {
    mDelegate.searchViewDidSelectSearchResultAtIndex(this, index);
  }
  
  /**
   * Empty hook called from the web view client's onPageFinished.
   */
  protected void webViewDidFinishedLoad(BKWebView webView, String url) {   
  }

  @Override
  public void touchesEnded(final MotionEvent touch) {
    if (touch.getPointerCount() > 0) {
      // The touch point is converted into content-view coordinates and then tested against the
      // content view's own bounds, so a tap on the area around the panel requests a close.
      Point touchPoint = BKView.getLocationInView(touch, mContentView);
      if (!BKView.getBounds(mContentView).contains(touchPoint)) {
        mDelegate.searchViewDidRequestToClose(this);
      }
    }
  }
}
