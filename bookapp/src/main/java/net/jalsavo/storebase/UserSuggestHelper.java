/*
 * Decides when to prompt the user to log in, update the app or rate it, and raises those prompts
 * through a Delegate. Per-reason "ignore" flags and snooze deadlines are kept in shared
 * preferences under "UserSuggest:" keys. The needs… checks combine an AppSettings switch with
 * those stored values. The did… callbacks check the need first, then schedule a delayed block that
 * re-checks freeze state and login status before calling the delegate. The delegate must be set
 * before any callback can reach hasItemForInvoices or a scheduled block, because mDelegate is
 * called without a null check.
 */
package net.jalsavo.storebase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;

import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreProduct;

public class UserSuggestHelper {

	public interface Delegate {
		/**
		 * Resolves an invoice identifier to a product; hasItemForInvoices treats null as having no
		 * items.
		 */
		StoreProduct userSuggestHelperGetProductForIdentifier(UserSuggestHelper helper, String productIdentifier);
		boolean isLoggedInForUserSuggestHelper(UserSuggestHelper helper);
		void userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper helper, String message);
		void userSuggestHelperDidSuggestToRateApp(UserSuggestHelper helper);
	}

	private Delegate mDelegate;
	/**
	 * Set by didFreeze and cleared by didUnfreeze; delayed prompt blocks skip the delegate call
	 * while it is true.
	 */
	protected boolean mFrozen;
	/**
	 * Start of the current reading session, set by didStartReadingBook and cleared in
	 * didEndReadingBook.
	 */
	protected Date mReadingDate;

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	/**
	 * A permanent opt-out for one reason; needsToLoginForReason then returns false for that reason
	 * until the flag is removed.
	 */
	public void ignoreReasonToLogin(String reason) {
		SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
		SharedPreferences.Editor editor = userDefaults.edit();
		String ignoreKey = String.format("UserSuggest:IgnoreToLogin:%s", reason);
		editor.putBoolean(ignoreKey, true);
		editor.apply();
	}

	public void snoozeReasonToLogin(String reason) {
		float snoozeDays = AppSettings.getMainSettings().getFloatValueAtPath("Suggest/SnoozeDays", 7);
		SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
		SharedPreferences.Editor editor = userDefaults.edit();
		String dateKey = String.format("UserSuggest:DateToLogin:%s", reason);
		// Deadline is now plus the snooze days in milliseconds; for the default 7 days that is
		// 7*24*3600*1000 = 604,800,000 ms.
		long dateToLogin = System.currentTimeMillis() + (int)((snoozeDays * 24) * 3600 * 1000);
		editor.putLong(dateKey, dateToLogin);
		editor.apply();
	}

	/**
	 * True only when promotion is enabled, the reason isn't ignored, and either no deadline is
	 * stored (0) or the stored deadline has passed.
	 */
	public boolean needsToLoginForReason(String reason) {
		boolean needsToLogin = false;
		boolean promoteEnabled = AppSettings.getMainSettings().getBoolValueAtPath("Cloud/PromoteEnabled", true);
		if ( promoteEnabled ) {
			SharedPreferences userDefaults = PreferenceManager.getDefaultSharedPreferences(BaseKit.getApplication());
			String ignoreKey = String.format("UserSuggest:IgnoreToLogin:%s", reason);
			boolean ignored = userDefaults.getBoolean(ignoreKey, false);
			if ( ignored == false ) {
				String dateKey = String.format("UserSuggest:DateToLogin:%s", reason);
				long dateToLogin = userDefaults.getLong(dateKey, 0);
				if ( dateToLogin <= 0 || System.currentTimeMillis() >= dateToLogin ) {
					needsToLogin = true;
				}
			}
		}
		return needsToLogin;
	}

	public void ignoreUpdatingApp(String appVersion) {
		SharedPreferences userDefaults = PreferenceManager.getDefaultSharedPreferences(BaseKit.getApplication());
		SharedPreferences.Editor editor = userDefaults.edit();
		// Keys carry the app version, so ignoring one version does not suppress the prompt for the
		// next.
		String ignoreKey = String.format("UserSuggest:IgnoreUpdatingApp:%s", appVersion);
		editor.putBoolean(ignoreKey, true);
		editor.apply();
	}

	public void snoozeUpdatingApp(String appVersion) {
		float snoozeDays = AppSettings.getMainSettings().getFloatValueAtPath("Update/SnoozeDays", 7);
		SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
		SharedPreferences.Editor editor = userDefaults.edit();
		long dateToUpdate = System.currentTimeMillis() + (int)((snoozeDays * 24) * 3600 * 1000);
		String dateKey = String.format("UserSuggest:DateToUpdateApp:%s", appVersion);
		editor.putLong(dateKey, dateToUpdate);
		editor.apply();
	}

	public boolean needsUpdatingApp(String appVersion) {
		boolean needsUpdating = false;
		// Same rule as needsToLoginForReason, but keyed by app version and gated by
		// Update/AutoPrompt.
		boolean autoPrompt = AppSettings.getMainSettings().getBoolValueAtPath("Update/AutoPrompt", true);
		if ( autoPrompt ) {
			SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
			String ignoreKey = String.format("UserSuggest:IgnoreUpdatingApp:%s", appVersion);
			boolean ignored = userDefaults.getBoolean(ignoreKey, false);
			if ( ignored == false ) {
				String dateKey = String.format("UserSuggest:DateToUpdateApp:%s", appVersion);
				long dateToUpdate = userDefaults.getLong(dateKey, 0);
				if ( dateToUpdate <= 0 || System.currentTimeMillis() >= dateToUpdate ) {
					needsUpdating = true;
				}
			}
		}
		return needsUpdating;
	}

	public void ignoreRatingApp() {
		SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
		SharedPreferences.Editor editor = userDefaults.edit();
		editor.putBoolean("UserSuggest:IgnoreRatingApp", true);
		editor.apply();
	}

	public void snoozeRatingApp() {
		float snoozeDays = AppSettings.getMainSettings().getFloatValueAtPath("Rate/SnoozeDays", 7);
		SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
		SharedPreferences.Editor editor = userDefaults.edit();
		long dateToRate = System.currentTimeMillis() + (int)((snoozeDays * 24) * 3600 * 1000);
		editor.putLong("UserSuggest:DateToRateApp", dateToRate);
		editor.apply();
	}

	public boolean needsRatingApp() {
		boolean needsRating = false;
		// Unlike the login and update checks, rating prompts are off unless Rate/AutoPrompt is
		// set.
		boolean autoPrompt = AppSettings.getMainSettings().getBoolValueAtPath("Rate/AutoPrompt", false);
		if ( autoPrompt ) {
			SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
			boolean ignored = userDefaults.getBoolean("UserSuggest:IgnoreRatingApp", false);
			if ( ignored == false ) {
				long dateToRate = userDefaults.getLong("UserSuggest:DateToRateApp", 0);
				if ( dateToRate <= 0 || System.currentTimeMillis() >= dateToRate ) {
					needsRating = true;
				}
			}
		}
		return needsRating;
	}

	public void didEnterForeground() {
	}

	public void didEnterBackground() {
	}

	public void didFreeze() {
		mFrozen = true;
	}

	public void didUnfreeze() {
		mFrozen = false;
	}

	public void didPurchaseProductsWithInvoices(ArrayList<PaymentInvoice> invoices) {
		// The need is checked now, but the prompt waits 3000 ms.
		if ( needsToLoginForReason("Purchases") ) {
			if ( hasItemForInvoices(invoices) ) {
				BaseKit.performBlockAfterDelay(3000, new Runnable() {
					@Override
					public void run() {
						// Freeze and login state are checked again when the block runs, since
						// either can change during the delay.
						if (!mFrozen && !isLoggedIn()) {
							String message = BKResources.getLocalizedString(R.string.msg_cloud_019, "구매한 도서를 다른 기기에서 다운로드할 수 있습니다.");
							mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
						}
					}
				});
				// Marked ignored right after scheduling, so the reason is used up even if the
				// block later skips the prompt.
				ignoreReasonToLogin("Purchases");
			}
		}
	}

	public void didRestoreProductsWithInvoices(ArrayList<PaymentInvoice> invoices) {
		if ( needsToLoginForReason("Restoring") ) {
			// Passes a new ArrayList holding the same invoices, not the caller's list.
			if ( hasItemForInvoices( new ArrayList<PaymentInvoice>(invoices))) {
				BaseKit.performBlockAfterDelay(3000, new Runnable() {
					@Override
					public void run() {
						if (!mFrozen && !isLoggedIn()) {
							String message = BKResources.getLocalizedString(R.string.msg_cloud_020, "구매복원한 도서를 다른 기기에서 다운로드할 수 있습니다.");
							mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
						}
					}
				});
				ignoreReasonToLogin("Restoring");
			}
		}
	}

	public void didSubmitEventWithInvoices(StoreEvent event, ArrayList<PaymentInvoice> invoices) {
		if ( needsToLoginForReason("Event") ) {
			if ( hasItemForInvoices(invoices) ) {
				BaseKit.performBlockAfterDelay(3000, new Runnable() {
					@Override
					public void run() {
						if (!mFrozen && !isLoggedIn()) {
							String message = BKResources.getLocalizedString(R.string.msg_cloud_021, "이벤트로 받은 도서를 다른 기기에서 다운로드할 수 있습니다.");
							mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
						}
					}
				});
				ignoreReasonToLogin("Event");
			}
		}
	}

	public void didRegisterCouponWithInvoices(ArrayList<PaymentInvoice> invoices) {
		if ( needsToLoginForReason("Coupon") ) {
			if ( hasItemForInvoices(invoices) ) {
				BaseKit.performBlockAfterDelay(3000, new Runnable() {
					@Override
					public void run() {
						if (!mFrozen && !isLoggedIn()) {
							String message = BKResources.getLocalizedString(R.string.msg_cloud_022, "쿠폰으로 등록한 도서를 다른 기기에서 다운로드할 수 있습니다.");
							mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
						}
					}
				});
				ignoreReasonToLogin("Coupon");
			}
		}
	}

	public void didExchangeCouponWithInvoices(ArrayList<PaymentInvoice> invoices) {
		// Shares the "Coupon" reason with didRegisterCouponWithInvoices, so a prompt from either
		// suppresses the other.
		if ( needsToLoginForReason("Coupon") ) {
			if ( hasItemForInvoices(invoices) ) {
				BaseKit.performBlockAfterDelay(3000, new Runnable() {
					@Override
					public void run() {
						if (!mFrozen && !isLoggedIn()) {
							String message = BKResources.getLocalizedString(R.string.msg_cloud_022, "쿠폰으로 등록한 도서를 다른 기기에서 다운로드할 수 있습니다.");
							mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
							// Here the reason is marked ignored only after the prompt is actually
							// shown; a skipped prompt leaves it eligible for later.
							ignoreReasonToLogin("Coupon");
						}
					}
				});
			}
		}
	}

	public void didReceiveRewardForAdWithInvoices(ArrayList<PaymentInvoice> invoices) {
		if ( needsToLoginForReason("Ad") ) {
			if ( hasItemForInvoices(invoices) ) {
				BaseKit.performBlockAfterDelay(3000, new Runnable() {
					@Override
					public void run() {
						if (!mFrozen && !isLoggedIn()) {
							String message = BKResources.getLocalizedString(R.string.msg_cloud_023, "리워드로 지급받은 도서를 다른 기기에서 다운로드할 수 있습니다.");
							mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
							ignoreReasonToLogin("Ad");
						}
					}
				});
			}
		}
	}

	public void willStartDownloadItem(MyBooksItem item) {
	}

	public void didFinishDownloadItem(MyBooksItem item) {
	}

	public void didFailToDownloadItem(MyBooksItem item) {
	}

	public void didStartReadingBook(PapyrusBook book, long location) {
		mReadingDate = new Date();
	}

	public void didEndReadingBook(PapyrusBook book, long location) {
		// With no recorded start, the time is 0 and no prompt follows.
		long readingTime = (mReadingDate == null ? 0 : System.currentTimeMillis() - mReadingDate.getTime());
		mReadingDate = null;
		// Only sessions longer than 20 minutes (1,200,000 ms) count; a rating prompt takes
		// precedence over the "Reading" login prompt.
		if ( readingTime > (1000 * 60 * 20) ) {
			if ( needsRatingApp() ) {
				BaseKit.performBlockAfterDelay(500, new Runnable() {
					@Override
					public void run() {
						if (!mFrozen) {
							// Nothing is stored here, so the rating prompt repeats after each long
							// session until ignoreRatingApp or snoozeRatingApp records a state.
							mDelegate.userSuggestHelperDidSuggestToRateApp(UserSuggestHelper.this);
						}
					}
				});
			} else if ( needsToLoginForReason("Reading") ) {
				BaseKit.performBlockAfterDelay(500, new Runnable() {
					@Override
					public void run() {
						if (!mFrozen && !isLoggedIn()) {
							String message = BKResources.getLocalizedString(R.string.msg_cloud_024, "방금 읽었던 부분을 다른 기기에서 이어서 읽을 수 있습니다.");
							mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
							ignoreReasonToLogin("Reading");
						}
					}
				});
			}
		}
	}

	public void didMoveToLocation(PapyrusBook book, long location) {
	}

	public void didSaveMark(PapyrusBook book, PapyrusMark mark) {
		// Unlike the invoice callbacks, this needs no product check and uses a 500 ms delay.
		if ( needsToLoginForReason("Mark") ) {
			BaseKit.performBlockAfterDelay(500, new Runnable() {
				@Override
				public void run() {
					if (!mFrozen && !isLoggedIn()) {
						String message = BKResources.getLocalizedString(R.string.msg_cloud_025, "기기를 변경하거나 앱을 삭제해도 독서노트가 보관됩니다.");
						mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
						ignoreReasonToLogin("Mark");
					}
				}
			});
		}
	}


	/**
	 * Returns true on the first ProductInvoice whose product has a non-empty item list; other
	 * invoice types, unknown products and an empty invoice list give false.
	 */
	protected boolean hasItemForInvoices(ArrayList<PaymentInvoice> invoices) {
		boolean hasItem = false;
		for ( PaymentInvoice invoice : invoices ) {
			if ( ! (invoice instanceof ProductInvoice )) continue;

			StoreProduct product = mDelegate.userSuggestHelperGetProductForIdentifier(this, invoice.getIdentifier());
			ArrayList<String> items;
			if ( product != null ) {
				items = product.getItems();
			} else {
				items = null;
			}
			if ( items != null && items.size() > 0 ) {
				hasItem = true;
				break;
			}
		}
		return hasItem;
	}

	protected boolean isLoggedIn() {
		return mDelegate.isLoggedInForUserSuggestHelper(this);
	}
}
