package net.jalsavo.papyrus;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSearchBarView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * Book reader controller that takes the actions fired from page objects and routes them to views,
 * marks, media, exams and the delegate.
 */
public class PapyrusBookViewController extends BKViewController implements 
		PapyrusBookView.DataSource, PapyrusBookView.Delegate, 
		PapyrusBookViewToolbar.Delegate, PapyrusContentsView.Delegate, PapyrusThumbnailsView.Delegate, PapyrusMarksView.Delegate, 
		PapyrusBookViewMediaBar.Delegate, PapyrusBookViewVideoBar.Delegate, PapyrusAudioPlayerView.Delegate, PapyrusBookPopupView.Delegate, PapyrusSbmlPopupView.Delegate,
		PapyrusBalloonView.DataSource, PapyrusMemoView.Delegate, PapyrusShareView.Delegate,
		PapyrusSearchView.DataSource, PapyrusSearchView.Delegate, BKSearchBarView.Delegate, PapyrusTextSearcher.Delegate,
		PapyrusBookSettingsView.Delegate, BKAudioSession.AudioSessionObserver {

	protected Delegate mDelegate;

	protected PapyrusBook mBook;
	protected PapyrusBookView mBookView;

    protected PapyrusActionDispatcher mActionDispatcher;
	
	// Attachments
	protected PapyrusBookViewTitleBar mTitleBar;

	protected PapyrusMarksView.PapyrusMarksViewMode mLastMarksMode;

	// Exam Properties
	protected PapyrusExamSection mExamSection;
	protected String mSectionToPrompt;

	/**
	 * The dispatcher is stored before the branch because several handlers read
	 * mActionDispatcher.getView() and cast it to PapyrusPageView. Action names are matched exactly
	 * and case-sensitively.
	 */
	protected void performAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
		String actionName = action;
		PapyrusActionParams actionParams = params;
		mActionDispatcher = dispatcher;
		if (actionName.equals("link")) {

			PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
			Uri url = actionParams.URLForProperty("url");
			if (url != null) {
				openURLAtPageView(url, pageView);
			}

		} else if (actionName.equals("page-turn")) {

			if (PapyrusBookSettings.getSharedSettings().isAutoPageTurn()) {
				moveToNextPage();
			}

		} else if (actionName.equals("exam")) {

			String section = actionParams.valueForProperty("section", null);
			if (section != null) {
				String message = BKResources.getLocalizedString(R.string.msg_exam_001, "시험을 시작하시겠습니까?");
				if (mExamSection != null) {
					message = BKResources.getLocalizedString(R.string.msg_exam_004, "이미 진행 중인 시험이 있습니다.");
				}
				promptMessageWithNumber(1008, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, BKResources.getLocalizedString(R.string.label_cancel, "취소"), BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
				// mSectionToPrompt is the section for prompt 1008. It is set even when an exam is
				// already in progress, where the prompt shows the in-progress message instead.
				mSectionToPrompt = section;
			}

		} else if (actionName.equals("score")) {

			String section = actionParams.valueForProperty("section", null);
			if (section != null) {
				// Only the exam in progress with the same identifier gets the grading prompt
				// (1010). An already-scored section shows its score, and anything else gets an
				// alert.
				if (mExamSection != null && mExamSection.getIdentifier().equals(section)) {
					String message = BKResources.getLocalizedString(R.string.msg_exam_005, "시험을 종료하고 채점을 하시겠습니까?");
					promptMessageWithNumber(1010, BKResources.getLocalizedString(R.string.alert_notify, "알림"), message, BKResources.getLocalizedString(R.string.label_cancel, "취소"), BKResources.getLocalizedString(R.string.label_ok, "확인"), null);
				} else if (isScoredExamForIdentifier(section)) {
					showExamScoreForIdentifier(section);
				} else {
					String message = BKResources.getLocalizedString(R.string.msg_exam_007, "진행 중인 시험이 아닙니다.");
					alertMessage(message);
				}
			}

		} else if (actionName.equals("answer")) {

			// The object check and the group check below are independent, so one action carrying
			// both can raise two messages.
			String identifier = actionParams.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(identifier);
				// A missing view, or one that is not an input control, counts as a right answer.
				boolean isAnswerRight = true;
				if (objectView instanceof PapyrusInputControl) {
					PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
					inputControl.setAnswerVisible(true);
					isAnswerRight = inputControl.isWrongAnswer() ? false : true;
				}
				if (isAnswerRight) {
					String message = actionParams.valueForProperty("message-when-right");
					if (message != null) {
						alertMessage(message);
					}
				} else {
					String message = actionParams.valueForProperty("message-when-wrong");
					if (message != null) {
						alertMessage(message);
					}
				}
			}

			String group = actionParams.valueForProperty("group");
			if (group != null) {
				ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(group);
				// One wrong control makes the whole group wrong. An empty group counts as right.
				boolean isAnswerRight = true;
				for (PapyrusObjectView objectView : objectViews) {
					if (objectView instanceof PapyrusInputControl) {
						PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
						inputControl.setAnswerVisible(true);
						if (inputControl.isWrongAnswer()) {
							isAnswerRight = false;
						}
					}
				}
				if (isAnswerRight) {
					String message = actionParams.valueForProperty("message-when-right");
					if (message != null) {
						alertMessage(message);
					}
				} else {
					String message = actionParams.valueForProperty("message-when-wrong");
					if (message != null) {
						alertMessage(message);
					}
				}
			}

		} else if (actionName.equals("reset")) {

			// An object identifier takes precedence, and the group is only read when it is absent.
			// The stored input mark is looked up by the same key, so a group reset removes the
			// mark filed under the group name.
			String identifier = actionParams.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(identifier);
				if (objectView != null) {
					objectView.resetStateParams();
				}
				PapyrusMark inputMark = mBook.getInputMarkForIdentifier(identifier);
				if (inputMark != null) {
					mBook.removeMark(inputMark);
				}
			} else {
				String group = actionParams.valueForProperty("group");
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(group);
					for (PapyrusObjectView objectView : objectViews) {
						objectView.resetStateParams();
					}
					PapyrusMark inputMark = mBook.getInputMarkForIdentifier(group);
					if (inputMark != null) {
						mBook.removeMark(inputMark);
					}
				}
			}

		} else if (actionName.equals("clip")) {

			String section = actionParams.valueForProperty("section");
			if (section != null) {
				PapyrusClipMark clipMark = mBook.getClipMarkForIdentifier(section);
				if (clipMark != null) {
					// An existing clip is removed only when toggle is true. Otherwise the user is
					// only told it is already clipped.
					boolean toggle = actionParams.boolValueForProperty("toggle", false);
					if (toggle) {
						mBook.removeMark(clipMark);
						updateVisibleObjects();
						String message = BKResources.getLocalizedString(R.string.msg_book_015, "스크랩이 제거되었습니다.");
						showMessage(message);
					} else {
						String message = BKResources.getLocalizedString(R.string.msg_book_016, "이미 스크랩된 내용입니다.");
						showMessage(message);
					}
				} else {
					mBook.clipSectionForIdentifier(section);
					updateVisibleObjects();
					String message = BKResources.getLocalizedString(R.string.msg_book_014, "해당 내용이 스크랩되었습니다.");
					showMessage(message);
				}
			}

		} else if (actionName.equals("play")) {

			PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
			// Media defaults to "audio". Values other than "audio" and "video" do nothing, and any
			// target other than "popup" plays in place.
			String media = actionParams.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				String target = actionParams.valueForProperty("target");
				if (target != null && target.equals("popup")) {
					playAudioWithPopupViewForOwnerWithParams(pageView, actionParams);
				} else {
					playAudioWithParams(actionParams);
				}
			} else if (media.equals("video")) {
				String target = actionParams.valueForProperty("target");
				if (target != null && target.equals("popup")) {
					playVideoWithPopupViewForOwnerWithParams(pageView, actionParams);
				} else {
					playVideoWithParams(actionParams);
				}
			}

		} else if (actionName.equals("record")) {

			PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
			// Same defaults and fallbacks as "play".
			String media = actionParams.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				String target = actionParams.valueForProperty("target");
				if (target != null && target.equals("popup")) {
					recordAudioWithPopupViewForOwnerWithParams(pageView, actionParams);
				} else {
					recordAudioWithParams(actionParams);
				}
			} else if (media.equals("video")) {
				String target = actionParams.valueForProperty("target");
				if (target != null && target.equals("popup")) {
					recordVideoWithPopupViewForOwnerWithParams(pageView, actionParams);
				} else {
					recordVideoWithParams(actionParams);
				}
			}

		} else if (actionName.equals("sync")) {

			String media = actionParams.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				syncAudioWithParams(actionParams);
			}

		} else if (actionName.equals("present")) {

			PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
			String media = actionParams.valueForProperty("media", "sbml");
			if (media.equals("sbml")) {
				String target = actionParams.valueForProperty("target");
				if (target != null && target.equals("popup")) {
					presentSbmlPopupViewForOwnerWithParams(pageView, actionParams);
				}
			}

		} else if (actionName.equals("save")) {

			String media = actionParams.valueForProperty("media", "image");
			if (media.equals("image")) {
				saveImageWithParams(actionParams);
			}

		} else if (actionName.equals("contents")) {

			presentContentsView();

		} else if (actionName.equals("marks")) {

			presentMarksViewWithViewMode(mLastMarksMode);

		} else if (actionName.equals("balloon")) {

			PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
			showBalloonWithParams(actionParams, pageView);

		} else if (actionName.equals("toggle")) {

			String identifier = actionParams.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(identifier);
				if (objectView instanceof PapyrusInputControl) {
					PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
					inputControl.toggleState();
				}
			} else {
				String group = actionParams.valueForProperty("group");
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(group);
					for (PapyrusObjectView objectView : objectViews) {
						if (objectView instanceof PapyrusInputControl) {
							PapyrusInputControl inputControl = (PapyrusInputControl)objectView;
							inputControl.toggleState();
						}
					}
				}
			}

		} else if (actionName.equals("property")) {

			String identifier = actionParams.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(identifier);
				HashMap<String, Object> properties = actionParams.paramsForProperty("properties");
				if (objectView != null) {
					objectView.setProperties(properties);
				}				
			} else {
				String group = actionParams.valueForProperty("group");
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(group);
					HashMap<String, Object> properties = actionParams.paramsForProperty("properties");
					for (PapyrusObjectView objectView : objectViews) {
						objectView.setProperties(properties);
					}
				}
			}

		} else if (actionName.equals("show")) {

			String identifier = actionParams.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(identifier);
				if (objectView != null) {
					// With toggle, a visible view is hidden and a hidden one shown. Without
					// toggle, the view is always shown.
					boolean toggle = actionParams.boolValueForProperty("toggle", false);
					if (toggle && !objectView.isHidden()) {
						objectView.setHidden(true);
					} else {
						objectView.setHidden(false);
					}
				}
			} else {
				String group = actionParams.valueForProperty("group");
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(group);
					for (PapyrusObjectView objectView : objectViews) {
						boolean toggle = actionParams.boolValueForProperty("toggle", false);
						if (toggle && !objectView.isHidden()) {
							objectView.setHidden(true);
						} else {
							objectView.setHidden(false);
						}
					}
				} else {
					// Only reached when neither object nor group is given. The placeholder default
					// keeps equals() off null.
					String type = actionParams.valueForProperty("type", "__UNKNOWN__");
					if (type.equals("sbml")) {
						PapyrusPageView pageView = (PapyrusPageView)mActionDispatcher.getView();
						String target = actionParams.valueForProperty("target");
						if (target != null && target.equals("popup")) {
							final String sbml = actionParams.valueForProperty("sbml");
							// An explicit section wins, and the sbml value is copied into section
							// only when section is missing. This mutates the caller's params.
							if (sbml != null && actionParams.valueForProperty("section") == null) {
								actionParams.setValueForProperty("section", sbml);
							}
							presentSbmlPopupViewForOwnerWithParams(pageView, actionParams);
						}
					}
				}
			}

		} else if (actionName.equals("hide")) {

			String identifier = actionParams.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = mBookView.getObjectViewForIdentifier(identifier);
				if (objectView != null) {
					objectView.setHidden(true);
				}
			} else {
				String group = actionParams.valueForProperty("group");
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = mBookView.getObjectViewsForGroup(group);
					for (PapyrusObjectView objectView : objectViews) {
						objectView.setHidden(true);
					}
				}
			}

		} else if (actionName.equals("purchase")) {

            // The item defaults to this book's identifier.
            final String identifier = actionParams.valueForProperty("item", mBook.getIdentifier());
			mDelegate.bookViewControllerDidRequestToPurchaseItemForIdentifier(this, identifier);

		} else if (actionName.equals("share")) {

			// Maps the service keys used in book actions to the service names passed to
			// shareTextViaService. An unknown or missing key maps to null and nothing is shared.
			HashMap<String,String> serviceMapper = new HashMap<String,String>();
			serviceMapper.put("facebook", "Facebook");
			serviceMapper.put("twitter", "Twitter");
			serviceMapper.put("kakaotalk", "KakaoTalk");
			serviceMapper.put("kakaostory", "KakaoStory");
			serviceMapper.put("line", "Line");
			serviceMapper.put("mail", "Mail");
			final String service = serviceMapper.get(actionParams.valueForProperty("service"));
			final String message = actionParams.valueForProperty("message");
			if (service != null && message != null) {
				shareTextViaService(message, service);
			}

		} else if (actionName.equals("alert")) {

			final String message = actionParams.valueForProperty("message");
			if (message != null) {
				alertMessage(message);
			}

		} else if (actionName.equals("toast")) {

			final String message = actionParams.valueForProperty("message");
			if (message != null) {
				showMessage(message);
			}

		} else {

			// Unrecognised actions go to the delegate, with "item" filled in with the book
			// identifier when absent. This writes into the passed params.
			if (actionParams.valueForProperty("item") == null) {
				actionParams.setValueForProperty("item", mBook.getIdentifier());
			}
			mDelegate.bookViewControllerDidFireAction(this, action, actionParams);

		}
	}

	/**
	 * Runs an action described by a plain map. Without an "action" key nothing happens. The
	 * dispatcher points at the current page view with a zero rect, because there is no tapped
	 * object to anchor to.
	 */
	public void performActionForDataDict(HashMap<String, Object> dataDict) {
		String action = BKHashMap.getStringForKey(dataDict, "action");
		if (action != null) {
			PapyrusActionParams params = new PapyrusDataActionParams(dataDict);
            PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
            dispatcher.setView(mBookView.getPageViewAtIndex(mBookView.getCurrentPage()));
            dispatcher.setRect(new Rect(0.0f, 0.0f, 0.0f, 0.0f));
			performAction(action, dispatcher, params);
		}
	}

	// Preference Settings
	protected String getThemeInBookSettings() {
		return PapyrusBookSettings.getSharedSettings().getTheme();
	}
	
	/**
	 * Theme names are matched case-sensitively. An unknown name falls back to WHITE.
	 */
	private PapyrusBookView.PapyrusBookViewTheme getThemeForBookView() {
		String name = getThemeInBookSettings();
		PapyrusBookView.PapyrusBookViewTheme theme = name.equals("White") ? PapyrusBookView.PapyrusBookViewTheme.WHITE :
			(
			name.equals("Sepia") ? PapyrusBookView.PapyrusBookViewTheme.SEPIA :
			(
			name.equals("Gray") ? PapyrusBookView.PapyrusBookViewTheme.GRAY :
			(
			name.equals("Paper") ? PapyrusBookView.PapyrusBookViewTheme.PAPER :
			(
			name.equals("Night") ? PapyrusBookView.PapyrusBookViewTheme.NIGHT :
			(
			name.equals("Comic") ? PapyrusBookView.PapyrusBookViewTheme.COMIC :
			PapyrusBookView.PapyrusBookViewTheme.WHITE
			)))));
		return theme;
	}
		
	/**
	 * The book's own turn effect overrides the reader setting. Matching ignores case, and any
	 * unknown name gives SCROLL.
	 */
	protected BKBookView.BKPageTurnEffect getTurnEffectForBookView() {
		String name = PapyrusBookSettings.getSharedSettings().getTurnEffect();
		if (mBook.getTurnEffect() != null) {
			name = mBook.getTurnEffect();
		}
		BKBookView.BKPageTurnEffect effect = name.equalsIgnoreCase("Slide") ? BKBookView.BKPageTurnEffect.SLIDE : 
			(name.equalsIgnoreCase("Curl") ? BKBookView.BKPageTurnEffect.CURL :
			(name.equalsIgnoreCase("Dissolve") ? BKBookView.BKPageTurnEffect.DISSOLVE :
			(name.equalsIgnoreCase("None") ? BKBookView.BKPageTurnEffect.NONE :
			(name.equalsIgnoreCase("Scroll") ? BKBookView.BKPageTurnEffect.SCROLL :
			BKBookView.BKPageTurnEffect.SCROLL
			))));
		return effect;
	}
	
	protected float getAlphaForBrightnessMask() {
		float brightness = PapyrusBookSettings.getSharedSettings().getBrightness();
		// Full brightness gives a clear mask and zero brightness a half-opaque one. For example,
		// brightness 0.4 gives (1 - 0.4) * 0.5 = 0.3.
		float alpha = (1.0f - brightness) * 0.5f;
		return alpha;
	}
	
	protected float getFontScaleForBook() {
		return PapyrusBookSettings.getSharedSettings().getFontScale();
	}

	protected boolean isRotateLocked() {
		return PapyrusBookSettings.getSharedSettings().isRotateLocked();
	}

	protected boolean reloadsWhenChangeSettings() {
		return true;
	}

	public PapyrusBookView.PapyrusBookmarkAnimation getBookmarkAnimation() {
		// A missing setting or an unknown name gives NONE. Names are case-sensitive.
		String name = PapyrusSettings.getSharedSettings().getStringAtPath("BookView/BookmarkAnimation");
		PapyrusBookView.PapyrusBookmarkAnimation effect = PapyrusBookView.PapyrusBookmarkAnimation.NONE;
		if (name != null) {
			effect = name.equals("Sliding") ? PapyrusBookView.PapyrusBookmarkAnimation.SLIDING : (
			name.equals("Dissolve") ? PapyrusBookView.PapyrusBookmarkAnimation.DISSOLVE : 
			PapyrusBookView.PapyrusBookmarkAnimation.NONE
			);
		}
		return effect;
	}	

	protected void attachMediaBarToTitleBar(PapyrusBookViewMediaBar mediaBar) {
		// Moves the bar to sit just below the title bar, keeping its x and size, and makes it
		// transparent.
		mediaBar.setFrame(new Rect(mediaBar.getFrame().x, mTitleBar.getBounds().height, mediaBar.getBounds().width, mediaBar.getBounds().height));
		mediaBar.setAlpha(0.0f);
	}

	protected void putMediaBarBackInPlace(PapyrusBookViewMediaBar mediaBar) {
		// Places the bar fully above the top edge (y = -height) and restores full opacity. This is
		// the counterpart of attachMediaBarToTitleBar.
		mediaBar.setFrame(new Rect(mediaBar.getFrame().x, -mediaBar.getBounds().height, mediaBar.getBounds().width, mediaBar.getBounds().height));
		mediaBar.setAlpha(1.0f);
	}

	// Text Search
	protected PapyrusTextSearcher mTextSearcher;
	protected PapyrusSearchView mSearchView;
	protected ArrayList<Range> mSearchResults;
	protected String mDeferredKeyword;

	/**
	 * An unknown category is ignored.
	 */
	protected void searchKeyword(String keyword, String category) {
		if (category.equals("Book")) {
			searchKeywordInBook(keyword);
		} else if (category.equals("Dictionary")) {
			searchKeywordInDictionary(keyword);
		} else if (category.equals("Google")) {
			searchKeywordOnGoogle(keyword);
		} else if (category.equals("YouTube")) {
			searchKeywordOnYouTube(keyword);
		}
	}

	protected void searchKeywordInBook(String keyword) {
		// While a search is running, the new keyword is only kept in mDeferredKeyword and the
		// running search is cancelled. This method does not start the new search in that case, and
		// a later call replaces the kept keyword.
		if (mTextSearcher.isSearching()) {
			mDeferredKeyword = keyword;
			mTextSearcher.cancelSearching();
		} else {
			mSearchResults.clear();
			mSearchView.getResultList().reloadData();
			// An empty keyword still clears the shown results but starts no search.
			if (keyword.length() > 0) {
				mTextSearcher.searchText(keyword);
			}
		}
	}

}
