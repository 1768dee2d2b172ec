package net.jalsavo.storebase;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.SwipeGestureRecognizer;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayGroup;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class QuizViewBaseController extends StoreViewBaseController
        implements QuizBaseView.Delegate {
    /**
     * Swipe answering is active only for UpDown, where a swipe up counts as right and any other
     * direction counts as wrong; Normal makes quizViewDidSwipeWithGestureRecognizer return at
     * once.
     */
    public enum QuizPlayType {
        Normal,
        UpDown
    }

    /**
     * One selection of questions from the quiz collection: null categories means the whole
     * collection, maxCount is Integer.MAX_VALUE when no limit was given, and a null sortRule
     * selects the unsorted catalog query.
     */
    private class QuizSource {
        public ArrayList<String> categories;
        public int maxCount;
        public CatalogSortRule sortRule;
    }

    /**
     * Settings read from the action parameters once per quiz start by getQuizOptionsForParams;
     * each field comes from the parameter with the matching hyphenated name.
     */
    private class QuizOptions {
        public String alternateName;
        public boolean continuousMode;
        public boolean instantAnswer;
        public boolean allowsRetry;
        public int countPerPage;
        public boolean autoplay;
        /**
         * Compared directly against elapsed Date.getTime() milliseconds in handleDateTimer and
         * storeViewGetExpireTimeForTimeSource; zero or less turns the time limit off.
         */
        public double limitTime;
        public QuizPlayType playType;
        public String rightCategory;
        public String wrongCategory;
        public String formIdentifier;
        public String actionWhenExpired;
        public HashMap<String, Object> paramsWhenExpired;
        public String scriptWhenExpired;
        public String formWhenExpired;
    }

    /**
     * The display unit the quiz belongs to: its data is the base layer of every question, answer
     * and result unit, and saveQuizStatus appends the tallies to it.
     */
    protected DisplayUnit mQuizDisplayUnit;
    /**
     * Parameters and form data of the last "quiz" action, reused by the delayed start that action
     * schedules and again by "quiz-retry".
     */
    protected PapyrusActionParams mParamsToRetry;
    protected HashMap<String,Object> mFormDataToRetry;
    protected QuizOptions mQuizOptions;
    protected HashMap<String,Object> mFirstFormData;
    /**
     * Question list plus three lists of the same length indexed like it; an index holds null until
     * something is recorded there, and a score of -1 marks a wrong answer.
     */
    protected ArrayList<DisplayUnit> mQuestionList;
    protected ArrayList<HashMap<String,Object>> mFormDataList;
    protected ArrayList<Boolean> mAnswerList;
    protected ArrayList<Number> mScoreList;
    protected DisplayGroup mCurrentGroup;
    /**
     * Index of the first question of the group on screen, set by loadQuestionAtIndex; it is an
     * Integer, so the arithmetic on it requires a quiz to have been started first.
     */
    protected Integer mCurrentIndex;
    /**
     * Time the quiz started; null switches off the expiry check, and it is cleared on expiry and
     * by quiz-finish so the expiry work happens once per start.
     */
    protected Date mQuizDate;
    /**
     * Set once the answer view is shown, which lets quiz-next, quiz-finish and quiz-submit pass
     * the all-answered check; loading a new group clears it.
     */
    protected boolean mAnswerRevealed;
    /**
     * True while the result view is shown; swipes are ignored in that state.
     */
    protected boolean mShowsResult;
    /**
     * The target ("page", "detail", "popup" or another value) of the last "quiz" action, read by
     * quiz-close to choose which view to dismiss.
     */
    protected String mQuizTarget;

    public QuizViewBaseController(MainViewBaseController mainController) {
        super(mainController);
    }

    /**
     * Chooses the layout resource by device class, a tablet layout versus a phone layout.
     */
    @Override
    protected String getXmlName() {
        if (BaseKit.isTablet()) {
            return "quizview_controller_tablet";
        }
        else {
            return "quizview_controller_phone";
        }
    }

    /**
     * The fresh page views that updownPageViewForNextQuestion loads come from this class, as do
     * the detail views from getClassForDetailView.
     */
    @Override
    public Class getClassForPageView() {
        return QuizPageBaseView.class;
    }

    @Override
    public Class getClassForDetailView() {
        return QuizDetailBaseView.class;
    }

    /**
     * Picks the starting index, sets up all per-quiz state and shows the first group. In
     * continuous mode the start is the LAST_QUESTION value saved earlier, which falls back to 0
     * once it reaches the end: with 10 questions, a stored 4 starts at index 4 and a stored 10
     * restarts at 0. When no display units are found (no collection, or an empty result) nothing
     * changes and the previous quiz state stays in place.
     */
    protected void startQuizForDisplayUnitWithParams(DisplayUnit displayUnit,
                                                     HashMap<String,Object> formData,
                                                     PapyrusActionParams params) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsForParams(params);
        QuizOptions options = getQuizOptionsForParams(params);

        if (displayUnits != null && displayUnits.size() > 0) {
            int lastQuestion = 0;
            int firstQuestion;

            if (options.continuousMode) {
                lastQuestion = getLastQuestionForDisplayUnit(displayUnit);
            }

            if (lastQuestion < displayUnits.size()) {
                firstQuestion = lastQuestion;
            }
            else {
                firstQuestion = 0;
            }

            mQuizDisplayUnit = displayUnit;
            mQuizOptions = options;
            mFirstFormData = formData;

            // A copy is taken so later changes to the list returned by the catalog query do not
            // shift the question indexes.
            mQuestionList = new ArrayList<>(displayUnits);

            // The lists are pre-filled with nulls so that set(index, …) works for every question
            // and null can stand for "not recorded yet".
            mFormDataList = new ArrayList<>(mQuestionList.size());
            for (int i = 0; i < mQuestionList.size(); i++) {
                mFormDataList.add(null);
            }

            mAnswerList = new ArrayList<>(mQuestionList.size());
            for (int i = 0; i < mQuestionList.size(); i++) {
                mAnswerList.add(null);
            }

            mScoreList = new ArrayList<>(mQuestionList.size());
            for (int i = 0; i < mQuestionList.size(); i++) {
                mScoreList.add(null);
            }

            // The group object is reused for the whole quiz; loadQuestionAtIndex only replaces its
            // units.
            mCurrentGroup = new DisplayGroup(options.countPerPage);

            // Starting the clock here arms the time-limit check in handleDateTimer for this run.
            mQuizDate = new Date();

            // Only a fresh start from index 0 strips the right/wrong categories from every
            // question, so tags from earlier runs are cleared; a resumed run keeps them.
            if (firstQuestion == 0) {
                resetCategoriesForQuestions();
            }

            loadQuestionAtIndex(firstQuestion);
            showQuestion();
        }
    }

    /**
     * Does nothing on the last group, because getNextQuestion then returns NotFound.
     */
    protected void gotoNextQuestion() {
        int nextQuestion = getNextQuestion();
        if (nextQuestion != BaseKit.NotFound) {
            loadQuestionAtIndex(nextQuestion);
            showQuestion();
        }
    }

    /**
     * Does nothing on the first group, when getPrevQuestion returns NotFound.
     */
    protected void gotoPrevQuestion() {
        int prevQuestion = getPrevQuestion();
        if (prevQuestion != BaseKit.NotFound) {
            loadQuestionAtIndex(prevQuestion);
            showQuestion();
        }
    }

    /**
     * True only when every question of the current group has a score; the group is capped at the
     * remaining questions, so with 7 questions, 3 per page and index 6 only index 6 is checked.
     */
    protected boolean canGotoNextQuestion() {
        int quizCount = Math.min(mQuestionList.size() - mCurrentIndex,
                mQuizOptions.countPerPage);
        for (int i = mCurrentIndex; i < mCurrentIndex + quizCount; i++) {
            Number score = mScoreList.get(i);
            if (score == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Merges the string tallies from getQuizStatus into the quiz unit's data and persists it; the
     * LAST_QUESTION stored here is what getLastQuestionForDisplayUnit reads on the next
     * continuous-mode start.
     */
    protected void saveQuizStatus() {
        HashMap<String,Object> quizStatus = new HashMap<>(getQuizStatus());
        mQuizDisplayUnit.appendDataDict(quizStatus);
        saveDisplayUnit(mQuizDisplayUnit);
    }

    /**
     * Re-renders the topmost content view with the question unit for the current group, bracketing
     * the change with didDisappear and didAppear; clearing mShowsResult re-enables swipes after a
     * result view.
     */
    protected void showQuestion() {
        DisplayUnit question = getQuestionForDisplayGroup(mCurrentGroup);
        StoreBaseView quizView = getTopmostContentView();
        quizView.didDisappear();
        quizView.setDisplayUnit(question, mCatalog);
        quizView.didAppear();

        mShowsResult = false;
    }

    /**
     * Same rendering path as showQuestion, but with the answer subtype; setting mAnswerRevealed is
     * what later lets navigation skip the unanswered check.
     */
    protected void showAnswer() {
        DisplayUnit answer = getAnswerForDisplayGroup(mCurrentGroup);
        StoreBaseView quizView = getTopmostContentView();
        quizView.didDisappear();
        quizView.setDisplayUnit(answer, mCatalog);
        quizView.didAppear();

        mAnswerRevealed = true;
    }

    /**
     * Renders the result unit built from the given display unit; while mShowsResult is set,
     * quizViewDidSwipeWithGestureRecognizer ignores swipes.
     */
    protected void showResultWithDisplayUnit(DisplayUnit displayUnit) {
        DisplayUnit result = getResultForDisplayUnit(displayUnit);
        StoreBaseView quizView = getTopmostContentView();
        quizView.didDisappear();
        quizView.setDisplayUnit(result, mCatalog);
        quizView.didAppear();

        mShowsResult = true;
    }

    /**
     * Removes the configured right and/or wrong categories from every question in the catalog;
     * with neither configured there is nothing to remove and the catalog is not touched.
     */
    protected void resetCategoriesForQuestions() {
        ArrayList<String> categories = new ArrayList<>();

        if (mQuizOptions.rightCategory != null) {
            categories.add(mQuizOptions.rightCategory);
        }

        if (mQuizOptions.wrongCategory != null) {
            categories.add(mQuizOptions.wrongCategory);
        }

        if (categories.size() > 0) {
            for (DisplayUnit displayUnit : mQuestionList) {
                mCatalog.removeCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
            }
        }
    }

    /**
     * Fills the group with up to countPerPage questions starting at index: with 7 questions, 3 per
     * page and index 6, min(1, 3) gives one unit. It also clears mAnswerRevealed for the new
     * group.
     */
    protected void loadQuestionAtIndex(int index) {
        ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
        int questionCount = Math.min(mQuestionList.size() - index, mQuizOptions.countPerPage);

        for (int i = 0; i < questionCount; i++) {
            displayUnits.add(mQuestionList.get(index + i));
        }

        mCurrentGroup.setDisplayUnits(displayUnits);
        mCurrentIndex = index;
        mAnswerRevealed = false;
    }

    /**
     * Same test as getNextQuestion: true when another group starts after the current one.
     */
    protected boolean hasMoreQuestions() {
        return (mCurrentIndex + mQuizOptions.countPerPage) < mQuestionList.size();
    }

    /**
     * Steps forward by a whole group: with 7 questions and 3 per page, index 3 gives 6, and index
     * 6 gives 9, which is not below 7, so NotFound.
     */
    protected int getNextQuestion() {
        int countPerPage = mQuizOptions.countPerPage;
        return ((mCurrentIndex + countPerPage) < mQuestionList.size()) ?
                (mCurrentIndex + countPerPage) : BaseKit.NotFound;
    }

    /**
     * Steps back by countPerPage whenever the current index is above zero: with 3 per page, index
     * 6 gives 3.
     */
    protected int getPrevQuestion() {
        int countPerPage = mQuizOptions.countPerPage;
        return (mCurrentIndex > 0) ? (mCurrentIndex - countPerPage) : BaseKit.NotFound;
    }

    /**
     * True when every question of the current group has an answer; with allowsRetry every one of
     * them must also be right. For a group answered true and false this gives false with
     * allowsRetry and true without it.
     */
    protected boolean isQuestionAnswered() {
        int countPerPage = Math.min(mQuizOptions.countPerPage, mQuestionList.size() - mCurrentIndex);
        int rightCount = 0;

        for (int i = 0; i < countPerPage; i++) {
            Boolean answer = mAnswerList.get(mCurrentIndex + i);
            if (answer == null) {
                return false;
            }
            if (answer) {
                rightCount++;
            }
        }

        return (mQuizOptions.allowsRetry && rightCount < countPerPage) ? false : true;
    }

    /**
     * Matches the "question" property of the first object against the identifiers of the questions
     * in the current group only, so objects must be non-empty, and a question from another group
     * yields NotFound.
     */
    protected int getIndexOfQuestionForObjects(ArrayList<PapyrusObject> objects) {
        String question = objects.get(0).valueForProperty("question");

        for (int i = 0; i < mQuizOptions.countPerPage; i++) {
            if (mCurrentIndex + i < mQuestionList.size()) {
                DisplayUnit displayUnit = mQuestionList.get(mCurrentIndex + i);
                if (displayUnit.getIdentifier().equals(question)) {
                    return (mCurrentIndex + i);
                }
            }
        }

        return BaseKit.NotFound;
    }

    /**
     * Stores the form data of one question so getTotalFormData can merge it for quiz-submit.
     */
    protected void recordFormDataAtIndex(int index, HashMap<String,Object> formData) {
        mFormDataList.set(index, formData);
    }

    protected void resetFormDataAtIndex(int index) {
        mFormDataList.set(index, null);
    }

    protected boolean hasFormDataAtIndex(int index) {
        HashMap<String,Object> formData = mFormDataList.get(index);
        return (formData != null) ? true : false;
    }

    /**
     * Starts from the form data of the starting "quiz" action and overlays each recorded
     * question's form data in question order, so for a key present in several maps the last
     * question's value wins.
     */
    protected HashMap<String,Object> getTotalFormData() {
        HashMap<String,Object> totalFormData = (mFirstFormData != null) ?
                new HashMap<>(mFirstFormData) : new HashMap<>();

        for (HashMap<String,Object> formData : mFormDataList) {
            if (formData != null) {
                totalFormData.putAll(formData);
            }
        }

        return totalFormData;
    }

    /**
     * A recorded answer is what hasAnswerAtIndex and isQuestionAnswered test; scores are kept
     * separately in recordScoreAtIndex.
     */
    protected void recordAnswerAtIndex(int index, boolean rightAnswer) {
        mAnswerList.set(index, rightAnswer);
    }

    protected void resetAnswerAtIndex(int index) {
        mAnswerList.set(index, null);
    }

    protected boolean hasAnswerAtIndex(int index) {
        Boolean answer = mAnswerList.get(index);
        return (answer != null) ? true : false;
    }

    /**
     * A right answer scores the question's "point" value, or 1 when it has none, and a wrong
     * answer scores -1: point 5 right gives 5, no point right gives 1, wrong gives -1. It also
     * tags the question in the catalog with the matching category when one is configured; the
     * other category is not removed here, which is why the repeat-answer path calls
     * resetScoreAtIndex first.
     */
    protected void recordScoreAtIndex(int index, boolean rightAnswer) {
        DisplayUnit displayUnit = mQuestionList.get(index);
        String category;
        Number score = null;

        category = (rightAnswer) ? mQuizOptions.rightCategory : mQuizOptions.wrongCategory;
        score = (rightAnswer) ? BKHashMap.getNumberForKey(displayUnit.getDataDict(), "point") : -1;

        if (score == null && rightAnswer) {
            score = 1;
        }

        if (category != null) {
            mCatalog.addCategoriesInCollectionsForDisplayUnit(
                    BKArrayList.getArrayWithObjects(new String[] { category }),
                    displayUnit);
        }

        mScoreList.set(index, score);
    }

    /**
     * Removes both configured categories from this question and clears its score, undoing
     * recordScoreAtIndex before a new score is recorded.
     */
    protected void resetScoreAtIndex(int index) {
        DisplayUnit displayUnit = mQuestionList.get(index);
        ArrayList<String> categories = new ArrayList<>();

        if (mQuizOptions.rightCategory != null) {
            categories.add(mQuizOptions.rightCategory);
        }

        if (mQuizOptions.wrongCategory != null) {
            categories.add(mQuizOptions.wrongCategory);
        }

        if (categories.size() > 0) {
            mCatalog.removeCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
        }

        mScoreList.set(index, null);
    }

    protected boolean hasScoreAtIndex(int index) {
        Number score = mScoreList.get(index);
        return (score != null) ? true : false;
    }

    /**
     * Sums the scores that are recorded and not -1: for [5, -1, null, 1] the total is 6.
     */
    protected int getTotalScore() {
        int totalScore = 0;

        for (Number score : mScoreList) {
            if (score != null && score.intValue() != -1) {
                totalScore += score.intValue();
            }
        }

        return totalScore;
    }

    /**
     * Counts the scores that are recorded and not -1: [5, -1, null, 1] gives 2.
     */
    protected int getRightAnswerCount() {
        int rightCount = 0;

        for (Number score : mScoreList) {
            if (score != null && score.intValue() != -1) {
                rightCount++;
            }
        }

        return rightCount;
    }

    /**
     * Counts the -1 scores: [5, -1, null, 1] gives 1.
     */
    protected int getWrongAnswerCount() {
        int wrongCount = 0;

        for (Number score : mScoreList) {
            if (score != null && score.intValue() == -1) {
                wrongCount++;
            }
        }

        return wrongCount;
    }

    /**
     * Presents a view for the target only when one of that kind is not already on top (for
     * "detail", only when the detail stack is empty); any other target presents nothing. The
     * target must be non-null, which didFireAction guarantees with its "detail" default.
     */
    protected void presentQuizViewForDisplayUnit(DisplayUnit displayUnit,
                                                 StoreCatalog catalog,
                                                 String target) {
        if (target.equals("page")) {
            StoreBaseView storeView = getTopmostStoreView();
            if (!(storeView instanceof StorePageBaseView)) {
                presentPageViewForDisplayUnit(displayUnit, catalog);
            }
        }
        else if (target.equals("detail")) {
            StoreContainerView containerView = getTopmostContainerView();
            if (containerView.getDetailStack().size() == 0) {
                presentDetailViewForDisplayUnit(displayUnit, catalog, null);
            }
        }
        else if (target.equals("popup")) {
            StoreBaseView storeView = getTopmostStoreView();
            if (!(storeView instanceof StorePopupBaseView)) {
                presentPopupViewForDisplayUnit(displayUnit, catalog);
            }
        }
    }

    /**
     * Slides the current page view out over 300 ms (upward when the argument is true) while a
     * freshly loaded page view is placed off screen on the opposite side and animated to the
     * origin. The new view is added to the root view and the container stack before
     * gotoNextQuestion runs, so it is in the hierarchy when showQuestion renders into the topmost
     * content view.
     */
    protected void updownPageViewForNextQuestion(boolean upward) {
        StorePageBaseView pageView = (StorePageBaseView)
                BaseKit.loadFromXmlForClass(getClassForPageView());
        StorePageBaseView lastPageView = (StorePageBaseView) getTopmostContentView();
        StoreBaseView hostView = StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView());

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                float x, y, w, h;

                x = 0;
                // With a root height of 800, upward moves the old view to y = -800 and places the
                // new one at +800 before it animates to 0; downward mirrors this.
                y = BKView.getBounds(getRootView()).height * ((upward) ? -1 : 1);
                w = BKView.getBounds(getRootView()).width;
                h = BKView.getBounds(getRootView()).height;

                lastPageView.setFrame(new Rect(x, y, w, h));
            }
        }, new BKAnimator.AnimationHandler() {
            @Override
            public void onComplete() {
                // Removal waits for the slide to finish so the old view stays visible while it
                // moves out.
                lastPageView.removeFromSuperview();
                mContainerStack.remove(0);
            }
        });
        // didDisappear is sent right away rather than after the animation.
        lastPageView.didDisappear();

        float x, y, w, h;
        Rect dstRect;

        x = 0;
        y = BKView.getBounds(getRootView()).height * ((upward) ? 1 : -1);
        w = BKView.getBounds(getRootView()).width;
        h = BKView.getBounds(getRootView()).height;

        dstRect = new Rect(x, y, w, h);
        pageView.setFrame(dstRect);
        pageView.setDelegate(this);
        pageView.setHostView(hostView);
        // The new view gets the same delegate, host view and layout as the catalog view and starts
        // with the quiz unit itself until the next question replaces it.
        pageView.setLayout(mCatalogView.getLayout());
        pageView.setDisplayUnit(mQuizDisplayUnit, mCatalog);
        pageView.didAppear();

        getRootView().addView(pageView);
        mContainerStack.add(pageView);

        gotoNextQuestion();

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                float x, y, w, h;
                Rect dstRect;

                x = 0;
                y = 0;
                w = BKView.getBounds(getRootView()).width;
                h = BKView.getBounds(getRootView()).height;

                dstRect = new Rect(x, y, w, h);
                pageView.setFrame(dstRect);
            }
        });
    }

    /**
     * Detail-view version of the up/down transition: it animates inside the topmost container's
     * detail container and pushes the new view onto that container's detail stack instead of the
     * root view and container stack.
     */
    protected void updownDetailViewForNextQuestion(boolean upward) {
        final StoreContainerView containerView = getTopmostContainerView();
        final StoreDetailBaseView detailView = (StoreDetailBaseView)
                BaseKit.loadFromXmlForClass(getClassForDetailView());
        final StoreDetailBaseView lastDetailView = (StoreDetailBaseView)
                BKArrayList.getLastObject(containerView.getDetailStack());
        StoreBaseView hostView = StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView());

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                float x, y, w, h;

                x = 0;
                // Offsets use the detail container's bounds, not the root view's, so the slide
                // stays within the detail area.
                y = containerView.getDetailContainer().getBounds().height * ((upward) ? -1 : 1);
                w = containerView.getDetailContainer().getBounds().width;
                h = containerView.getDetailContainer().getBounds().height;

                lastDetailView.setFrame(new Rect(x, y, w, h));
            }
        }, new BKAnimator.AnimationHandler() {
            @Override
            public void onComplete() {
                lastDetailView.removeFromSuperview();
                containerView.getDetailStack().remove(0);
            }
        });
        lastDetailView.didDisappear();

        float x, y, w, h;
        Rect dstRect;

        x = 0;
        y = containerView.getDetailContainer().getBounds().height * ((upward) ? 1 : -1);
        w = containerView.getDetailContainer().getBounds().width;
        h = containerView.getDetailContainer().getBounds().height;

        dstRect = new Rect(x, y, w, h);
        detailView.setFrame(dstRect);
        detailView.setDelegate(this);
        detailView.setHostView(hostView);
        detailView.setLayout(mCatalogView.getLayout());
        detailView.setDisplayUnit(mQuizDisplayUnit, mCatalog);
        detailView.didAppear();

        containerView.getDetailContainer().addView(detailView);
        containerView.getDetailStack().add(detailView);

        gotoNextQuestion();

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                float x, y, w, h;
                Rect dstRect;

                x = 0;
                y = 0;
                w = containerView.getDetailContainer().getBounds().width;
                h = containerView.getDetailContainer().getBounds().height;

                dstRect = new Rect(x, y, w, h);
                detailView.setFrame(dstRect);
            }
        });
    }

    /**
     * Returns null when there is no "collection" parameter, which
     * startQuizForDisplayUnitWithParams treats as no quiz. Each source adds up to maxCount units
     * from the front of the collection, filtered by its categories and sorted by its rule when
     * those are set, and the results are joined in source order; nothing removes a unit that more
     * than one source returns.
     */
    protected ArrayList<DisplayUnit> getDisplayUnitsForParams(PapyrusActionParams params) {
        ArrayList<DisplayUnit> displayUnits = null;

        String collectionName = params.valueForProperty("collection", null);

        if (collectionName != null) {
            displayUnits = new ArrayList<>();

            ArrayList<QuizSource> sources = getQuizSourcesForParams(params);
            for (QuizSource source : sources) {
                if (source.categories != null) {
                    int numberOfDisplayUnits =
                            mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategories(
                                    collectionName, source.categories);
                    // With maxCount at Integer.MAX_VALUE (no limit) this keeps the whole count;
                    // with 5 and 12 matching units it keeps 5.
                    numberOfDisplayUnits = Math.min(source.maxCount, numberOfDisplayUnits);
                    if (source.sortRule != null) {
                        ArrayList<DisplayUnit> displayUnitsForSource =
                                mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(
                                        new Range(0, numberOfDisplayUnits),
                                        collectionName,
                                        source.categories,
                                        source.sortRule);
                        displayUnits.addAll(displayUnitsForSource);
                    }
                    else {
                        ArrayList<DisplayUnit> displayUnitsForSource =
                                mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategories(
                                        new Range(0, numberOfDisplayUnits),
                                        collectionName,
                                        source.categories);
                        displayUnits.addAll(displayUnitsForSource);
                    }
                }
                else {
                    int numberOfDisplayUnits =
                            mCatalog.getNumberOfDisplayUnitsInCollectionOfName(collectionName);
                    numberOfDisplayUnits = Math.min(source.maxCount, numberOfDisplayUnits);
                    if (source.sortRule != null) {
                        ArrayList<DisplayUnit> displayUnitsForSource =
                                mCatalog.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(
                                        new Range(0, numberOfDisplayUnits),
                                        collectionName,
                                        source.sortRule);
                        displayUnits.addAll(displayUnitsForSource);
                    }
                    else {
                        ArrayList<DisplayUnit> displayUnitsForSource =
                                mCatalog.getDisplayUnitsAtRangeInCollectionOfName(
                                        new Range(0, numberOfDisplayUnits),
                                        collectionName);
                        displayUnits.addAll(displayUnitsForSource);
                    }
                }
            }
        }

        return displayUnits;
    }

    /**
     * Defaults apply when a parameter is absent: every flag is false and countPerPage is 1.
     */
    protected QuizOptions getQuizOptionsForParams(PapyrusActionParams params) {
        QuizOptions options = new QuizOptions();
        options.alternateName = params.valueForProperty("alternate-name");
        options.continuousMode = params.boolValueForProperty("continuous-mode", false);
        options.instantAnswer = params.boolValueForProperty("instant-answer", false);
        options.allowsRetry = params.boolValueForProperty("allows-retry", false);
        options.countPerPage = params.intValueForProperty("count-per-page", 1);
        options.autoplay = params.boolValueForProperty("autoplay", false);
        options.limitTime = params.timeIntervalForProperty("limit-time");
        options.playType = getQuizPlayTypeForParams(params);
        options.rightCategory = params.valueForProperty("right-category");
        options.wrongCategory = params.valueForProperty("wrong-category");
        options.formIdentifier = params.valueForProperty("form");
        options.actionWhenExpired = params.valueForProperty("action-when-expired");
        options.paramsWhenExpired = params.paramsForProperty("params-when-expired");
        options.scriptWhenExpired = params.valueForProperty("script-when-expired");
        options.formWhenExpired = params.valueForProperty("form-when-expired");
        return options;
    }

    /**
     * Anything other than exactly "updown", including a missing value, yields Normal.
     */
    protected QuizPlayType getQuizPlayTypeForParams(PapyrusActionParams params) {
        String value = params.valueForProperty("play-type");
        return (value != null && value.equals("updown")) ?
                QuizPlayType.UpDown : QuizPlayType.Normal;
    }

    /**
     * Reads numbered sources "source-1", "source-2", … until the first missing number. Each value
     * must split on ";" into exactly four parts, categories;max-count;sort-key;sort-order, for
     * example "easy,hard; 10; level; ascending"; other values are skipped but the numbering goes
     * on.
     */
    protected ArrayList<QuizSource> getQuizSourcesForParams(PapyrusActionParams params) {
        ArrayList<QuizSource> sources = new ArrayList<>();
        int sourceNumber = 1;

        /*
         * read multiple sources
         */
        while (true) {
            String property = String.format("source-%d", sourceNumber);
            String value = params.valueForProperty(property);
            if (value == null) {
                break;
            }

            ArrayList<String> tokens = BKString.getComponentsSeparatedByString(value, ";");
            if (tokens.size() == 4) {
                QuizSource source = new QuizSource();
                source.categories = categoriesForValue(tokens.get(0).trim());
                source.maxCount = maxCountForValue(tokens.get(1).trim());
                // Parts 2 and 3 are the sort key and the sort order, turned into a rule by
                // getSortRuleForValues.
                source.sortRule = getSortRuleForValues(
                        new ArrayList<String>(tokens.subList(2, 4)));
                sources.add(source);
            }

            sourceNumber++;
        }

        /*
         * read a single source
         */
        if (sources.size() == 0) {
            QuizSource source = new QuizSource();
            source.categories = categoriesForValue(
                    params.valueForProperty("categories", ""));
            source.maxCount = maxCountForValue(
                    params.valueForProperty("max-count", "0"));
            source.sortRule = getSortRuleForParams(params);
            sources.add(source);
        }

        return sources;
    }

    /**
     * The "random" flag overrides "sortorder". A rule is made only for a non-empty sort key or
     * random order; for example an empty key with "ascending" returns null, meaning an unsorted
     * query.
     */
    protected CatalogSortRule getSortRuleForParams(PapyrusActionParams params) {
        String sortKey = params.valueForProperty("sortkey", "");
        StoreCatalog.ShowcaseSortOrder sortOrder =
                sortOrderForValue(params.valueForProperty("sortorder", ""));
        if (params.boolValueForProperty("random", false)) {
            sortOrder = StoreCatalog.ShowcaseSortOrder.RANDOM;
        }

        CatalogSortRule rule = null;

        if (sortKey.length() > 0 || sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
            rule = new CatalogSortRule();
            rule.sortKey = sortKey;
            rule.sortOrder = sortOrder;
        }

        return rule;
    }

    /**
     * Same rule as getSortRuleForParams, read from the two trimmed fields of a numbered source;
     * there is no separate random flag here, so random order comes only from the order field.
     */
    protected CatalogSortRule getSortRuleForValues(ArrayList<String> values) {
        String sortKey = values.get(0).trim();
        StoreCatalog.ShowcaseSortOrder sortOrder = sortOrderForValue(values.get(1).trim());

        CatalogSortRule rule = null;

        if (sortKey.length() > 0 || sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
            rule = new CatalogSortRule();
            rule.sortKey = sortKey;
            rule.sortOrder = sortOrder;
        }

        return rule;
    }

    /**
     * Layers the data so later puts win: the quiz unit's data, then alternate-name, then the
     * group's data, then the tallies, then SUBTYPE. The unit keeps the quiz unit's identifier and
     * owner with type "quiz".
     */
    protected DisplayUnit getQuestionForDisplayGroup(DisplayGroup displayGroup) {
        HashMap<String,Object> dataDict = new HashMap<>(mQuizDisplayUnit.getDataDict());
        if (mQuizOptions.alternateName != null) {
            dataDict.put("alternate-name", mQuizOptions.alternateName);
        }
        dataDict.putAll(displayGroup.getDataDict());
        dataDict.putAll(getQuizStatus());
        dataDict.put("SUBTYPE", "question");

        DisplayUnit question = new DisplayUnit(
                mQuizDisplayUnit.getIdentifier(),
                "quiz",
                mQuizDisplayUnit.getOwner(),
                dataDict);
        return question;
    }

    /**
     * Identical layering to getQuestionForDisplayGroup except for the "answer" subtype.
     */
    protected DisplayUnit getAnswerForDisplayGroup(DisplayGroup displayGroup) {
        HashMap<String,Object> dataDict = new HashMap<>(mQuizDisplayUnit.getDataDict());
        if (mQuizOptions.alternateName != null) {
            dataDict.put("alternate-name", mQuizOptions.alternateName);
        }
        dataDict.putAll(displayGroup.getDataDict());
        dataDict.putAll(getQuizStatus());
        dataDict.put("SUBTYPE", "answer");

        DisplayUnit answer = new DisplayUnit(
                mQuizDisplayUnit.getIdentifier(),
                "quiz",
                mQuizDisplayUnit.getOwner(),
                dataDict);
        return answer;
    }

    /**
     * Like the question unit, but layered over the given unit's data instead of a group's, with
     * the "result" subtype and the given unit's environment copied onto it.
     */
    protected DisplayUnit getResultForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String,Object> dataDict = new HashMap<>(mQuizDisplayUnit.getDataDict());
        if (mQuizOptions.alternateName != null) {
            dataDict.put("alternate-name", mQuizOptions.alternateName);
        }
        dataDict.putAll(displayUnit.getDataDict());
        dataDict.putAll(getQuizStatus());
        dataDict.put("SUBTYPE", "result");

        DisplayUnit result = new DisplayUnit(
                mQuizDisplayUnit.getIdentifier(),
                "quiz",
                mQuizDisplayUnit.getOwner(),
                dataDict);
        result.setEnvironment(displayUnit.getEnvironment());
        return result;
    }

    /**
     * Falls back to 0, a fresh start, when the quiz unit has no saved LAST_QUESTION.
     */
    protected int getLastQuestionForDisplayUnit(DisplayUnit displayUnit) {
        Number lastQuestion = BKHashMap.getNumberForKey(displayUnit.getDataDict(),
                "LAST_QUESTION");
        return (lastQuestion != null) ? lastQuestion.intValue() : 0;
    }

    /**
     * Every value is a string. QUESTION_NUMBER and LAST_QUESTION both hold the 1-based position of
     * the first question of the current group, and INCOMPLETE_COUNT counts every question that is
     * not right, wrong ones included: 10 questions with 3 right and 2 wrong gives 7.
     */
    protected HashMap<String,String> getQuizStatus() {
        HashMap<String,String> quizStatus = new HashMap<>();

        int totalScore = getTotalScore();
        int rightAnswerCount = getRightAnswerCount();
        int wrongAnswerCount = getWrongAnswerCount();

        quizStatus.put("QUESTION_COUNT", String.valueOf(mQuestionList.size()));
        quizStatus.put("QUESTION_NUMBER", String.valueOf(mCurrentIndex + 1));
        quizStatus.put("LAST_QUESTION", String.valueOf(mCurrentIndex + 1));
        quizStatus.put("TOTAL_SCORE", String.valueOf(totalScore));
        quizStatus.put("RIGHT_ANSWER_COUNT", String.valueOf(rightAnswerCount));
        quizStatus.put("WRONG_ANSWER_COUNT", String.valueOf(wrongAnswerCount));
        quizStatus.put("INCOMPLETE_COUNT", String.valueOf(mQuestionList.size() - rightAnswerCount));

        return quizStatus;
    }

    /**
     * Splits on commas, trims and drops empty pieces: " a, ,b " gives [a, b]. An empty result
     * becomes null, which getDisplayUnitsForParams reads as "no category filter".
     */
    protected ArrayList<String> categoriesForValue(String value) {
        ArrayList<String> categories = new ArrayList<>();

        String[] tokens = value.split(",");
        for (String token : tokens) {
            token = token.trim();
            if (token.length() > 0) {
                categories.add(token);
            }
        }
        if (categories.size() <= 0) {
            categories = null;
        }

        return categories;
    }

    /**
     * An empty value or 0 becomes Integer.MAX_VALUE, meaning no limit; "5" stays 5.
     */
    protected int maxCountForValue(String value) {
        int maxCount = BKString.getIntegerValue((value.length() > 0) ? value : "0");

        if (maxCount == 0) {
            maxCount = Integer.MAX_VALUE;
        }

        return maxCount;
    }

    /**
     * Exact, case-sensitive match; any other value, including the empty default, gives NOORDER.
     */
    protected StoreCatalog.ShowcaseSortOrder sortOrderForValue(String value) {
        return (value.equals("ascending")) ?
                StoreCatalog.ShowcaseSortOrder.ASCENDING :
                (value.equals("descending")) ?
                        StoreCatalog.ShowcaseSortOrder.DESCENDING :
                        (value.equals("random")) ?
                                StoreCatalog.ShowcaseSortOrder.RANDOM :
                                StoreCatalog.ShowcaseSortOrder.NOORDER;
    }

    /**
     * When an expiry action is configured, it fires it through didFireAction with a null
     * dispatcher after 10 ms, closing the popup afterwards if "close-popup" is set. The post
     * action and post script for the same parameters run immediately, before the delayed action.
     */
    protected void performActionWhenExpired() {
        if (mQuizOptions.actionWhenExpired != null) {
            final PapyrusDataActionParams params = new PapyrusDataActionParams(
                    BKHashMap.safeDictionary(mQuizOptions.paramsWhenExpired));
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(mQuizOptions.actionWhenExpired, null, params);
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * When an expiry form is configured, an invalid form on the topmost store view stops the
     * script. Otherwise the form data is captured now and the script is queued on the operation
     * queue to run against that view.
     */
    protected void performScriptWhenExpired() {
        if (mQuizOptions.scriptWhenExpired != null) {
            final StoreBaseView topmostView = getTopmostStoreView();

            if (mQuizOptions.formWhenExpired != null &&
                    !topmostView.validateFormDataForIdentifier(mQuizOptions.formWhenExpired)) {
                return;
            }

            final HashMap formData = (mQuizOptions.formWhenExpired != null) ?
                    topmostView.getFormDataForIdentifier(mQuizOptions.formWhenExpired) : null;

            Runnable operation = new Runnable() {
                @Override
                public void run() {
                    topmostView.performScript(mQuizOptions.scriptWhenExpired, formData);
                }
            };

            mOperationQueue.addOperation(operation);
        }
    }

    /**
     * Elapsed milliseconds since mQuizDate are compared with limitTime: with a limit of 60000 and
     * a start 61 s ago, both expiry handlers run and mQuizDate is cleared so they do not run
     * again.
     */
    @Override
    protected void handleDateTimer() {
        super.handleDateTimer();

        if (mQuizDate != null && mQuizOptions.limitTime > 0) {
            double quizTime = (new Date()).getTime() - mQuizDate.getTime();

            if (quizTime > mQuizOptions.limitTime) {
                performActionWhenExpired();
                performScriptWhenExpired();
                mQuizDate = null;
            }
        }
    }

    /**
     * Handles the quiz actions and passes any other action to the superclass; the dispatcher is
     * stored first so the up/down transitions can find the host view.
     */
    @Override
    protected void didFireAction(String action,
                                 PapyrusActionDispatcher dispatcher,
                                 PapyrusActionParams params) {
        mActionDispatcher = dispatcher;

        if (action.equals("quiz")) {
            String formIdentifier = params.valueForProperty("form");
            HashMap<String,Object> formData = null;

            // With a form configured, an invalid form aborts the whole action before anything is
            // presented.
            if (formIdentifier != null) {
                StoreBaseView storeView =
                        StoreBaseView.getStoreViewForDescendant(dispatcher.getView());
                if (!storeView.validateFormDataForIdentifier(formIdentifier)) {
                    return;
                }
                formData = storeView.getFormDataForIdentifier(formIdentifier);
            }

            StoreCatalog catalog = getCatalogForParams(params);
            final DisplayUnit displayUnit = getDisplayUnitForParams(params, catalog);
            final String target = params.valueForProperty("target", "detail");

            String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
            freezeWithMessage(message);

            // After the unit is extended, the view is presented and the quiz starts 10 ms later.
            // That start reads mParamsToRetry and mFormDataToRetry rather than the locals, and
            // those fields are assigned at the end of this branch.
            getCatalogView().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                @Override
                public void run(Object param) {
                    /*
                     * present a page, detail or popup view
                     */
                    presentQuizViewForDisplayUnit(displayUnit, catalog, target);

                    String message = BKResources.getLocalizedString(R.string.info_loading, "불러오는 중...");
                    freezeWithMessage(message);

                    BaseKit.performBlockAfterDelay(10, new Runnable() {
                        @Override
                        public void run() {
                            startQuizForDisplayUnitWithParams(displayUnit,
                                    mFormDataToRetry, mParamsToRetry);
                            unfreeze();
                        }
                    });
                }
            });

            mParamsToRetry = params;
            mFormDataToRetry = formData;
            mQuizTarget = target;
        }
        else if (action.equals("quiz-next")) {
            // Unless forced, the next group needs every current question scored or the answer
            // revealed; otherwise an alert is shown, using the action's "alert-message" when
            // given.
            boolean force = params.boolValueForProperty("force", false);

            /*
             * check if there are no un-answered questions in current group
             */
            if (!force && !canGotoNextQuestion() && !mAnswerRevealed) {
                String message = params.valueForProperty("alert-message", null);
                if (message == null) {
                    message = BKResources.getLocalizedString(R.string.msg_quiz_001, "문제를 풀어주세요.");
                }
                alertMessage(message);
            }
            else {
                // Only the group's first question is checked; if it has no answer, the whole group
                // is recorded as wrong before saving and moving on.
                if (!hasAnswerAtIndex(mCurrentIndex)) {
                    int quizCount = Math.min(mQuestionList.size() - mCurrentIndex,
                            mQuizOptions.countPerPage);
                    for (int i = mCurrentIndex; i < mCurrentIndex + quizCount; i++) {
                        recordAnswerAtIndex(i, false);
                        recordScoreAtIndex(i, false);
                    }
                }
                saveQuizStatus();
                gotoNextQuestion();
            }
        }
        else if (action.equals("quiz-prev")) {
            gotoPrevQuestion();
        }
        else if (action.equals("quiz-question")) {
            showQuestion();
        }
        else if (action.equals("quiz-answer")) {
            // Showing the answer to an unanswered group records every question in it as wrong
            // before the tallies are saved.
            if (!hasAnswerAtIndex(mCurrentIndex)) {
                int quizCount = Math.min(mQuestionList.size() - mCurrentIndex,
                        mQuizOptions.countPerPage);
                for (int i = mCurrentIndex; i < mCurrentIndex + quizCount; i++) {
                    recordAnswerAtIndex(i, false);
                    recordScoreAtIndex(i, false);
                }
            }
            saveQuizStatus();
            showAnswer();
        }
        else if (action.equals("quiz-finish")) {
            // Same all-answered check as quiz-next before the result is shown.
            boolean force = params.boolValueForProperty("force", false);

            /*
             * check if there are no un-answered questions in current group
             */
            if (!force && !canGotoNextQuestion() && !mAnswerRevealed) {
                String message = params.valueForProperty("alert-message", null);
                if (message == null) {
                    message = BKResources.getLocalizedString(R.string.msg_quiz_001, "문제를 풀어주세요.");
                }
                alertMessage(message);
            }
            else {
                /*
                 * fill left questions with wrong answers
                 */
                if (!mQuizOptions.continuousMode) {
                    int index;
                    if (hasAnswerAtIndex(mCurrentIndex)) {
                        index = getNextQuestion();
                    }
                    else {
                        index = mCurrentIndex;
                    }
                    if (index != BaseKit.NotFound) {
                        while (index < mQuestionList.size()) {
                            recordAnswerAtIndex(index, false);
                            recordScoreAtIndex(index, false);
                            index++;
                        }
                    }
                }

                StoreCatalog catalog = getCatalogForParams(params);
                DisplayUnit displayUnit = getDisplayUnitForParams(params, catalog);
                // The result view falls back to the quiz unit when the action names no display
                // unit.
                if (displayUnit == null) {
                    displayUnit = mQuizDisplayUnit;
                }
                saveQuizStatus();
                showResultWithDisplayUnit(displayUnit);

                // Clearing the start time stops the expiry check for the finished quiz.
                mQuizDate = null;
            }
        }
        else if (action.equals("quiz-submit")) {
            boolean force = params.boolValueForProperty("force", false);

            /*
             * check if there are no un-answered questions in current group
             */
            if (!force && !canGotoNextQuestion() && !mAnswerRevealed) {
                String message = params.valueForProperty("alert-message", null);
                if (message == null) {
                    message = BKResources.getLocalizedString(R.string.msg_quiz_001, "문제를 풀어주세요.");
                }
                alertMessage(message);
            }
            else {
                // Submits the merged form data of the starting form and every question; without a
                // "url" parameter nothing is sent or scheduled.
                Uri url = params.URLForProperty("url");
                if (url != null) {
                    submitFormDataToURLWithParams(getTotalFormData(), url, params);

                    /*
                     * schedule actions and scripts to perform when done
                     */
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        }
        else if (action.equals("quiz-retry")) {
            // Restarts from the parameters and form data saved by the last "quiz" action, so a
            // quiz must have been started before; the view is not presented again.
            StoreCatalog catalog = getCatalogForParams(mParamsToRetry);
            final DisplayUnit displayUnit = getDisplayUnitForParams(mParamsToRetry, catalog);

            String message = BKResources.getLocalizedString(R.string.info_loading, "불러오는 중...");
            freezeWithMessage(message);

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    startQuizForDisplayUnitWithParams(displayUnit,
                            mFormDataToRetry, mParamsToRetry);
                    unfreeze();
                }
            });
        }
        else if (action.equals("quiz-close")) {
            // The view that the quiz's target presented is dismissed; any target other than
            // "detail" and "popup" dismisses the page view.
            if (mQuizTarget.equals("detail")) {
                dismissDetailView();
            }
            else if (mQuizTarget.equals("popup")) {
                dismissPopupView();
            }
            else {
                dismissPageView();
            }
        }
        else {
            super.didFireAction(action, dispatcher, params);
        }
    }

    /**
     * QuizBaseView.Delegate
     */
    @Override
    public HashMap<String,String> getEnvironmentForQuizView(StoreBaseView quizView) {
        // Null before any quiz has started; afterwards the current tallies.
        return (mQuizDisplayUnit != null) ? getQuizStatus() : null;
    }

    /**
     * Records a tapped answer for the question it belongs to. Form data and the answer are
     * recorded only the first time unless allowsRetry, while the score is re-recorded on every
     * answer unless instantAnswer, in which case the first score stays: with both options on, a
     * changed answer is stored but the score stays fixed.
     */
    @Override
    public void quizViewDidAnswerForObjects(StoreBaseView quizView,
                                            final ArrayList<PapyrusObject> objects,
                                            boolean rightAnswer) {
        int index = getIndexOfQuestionForObjects(objects);
        if (index != BaseKit.NotFound) {
            /*
             * update form status at current index
             */
            if (mQuizOptions.formIdentifier != null) {
                HashMap<String, Object> formData =
                        quizView.getFormDataForIdentifier(mQuizOptions.formIdentifier);
                // A repeat answer without allowsRetry leaves the first form data in place; a null
                // form result leaves the entry empty after the reset.
                if (!hasFormDataAtIndex(index) || mQuizOptions.allowsRetry) {
                    if (hasFormDataAtIndex(index)) {
                        resetFormDataAtIndex(index);
                    }
                    if (formData != null) {
                        recordFormDataAtIndex(index, formData);
                    }
                }
            }

            /*
             * update quiz status at current index
             */
            if (!hasAnswerAtIndex(index) || mQuizOptions.allowsRetry) {
                if (hasAnswerAtIndex(index)) {
                    resetAnswerAtIndex(index);
                }
                recordAnswerAtIndex(index, rightAnswer);
            }

            // The old score and its category are removed before a new one is recorded, so the
            // question does not end up carrying both categories.
            if (!hasScoreAtIndex(index) || !mQuizOptions.instantAnswer) {
                if (hasScoreAtIndex(index)) {
                    resetScoreAtIndex(index);
                }
                recordScoreAtIndex(index, rightAnswer);
            }

            // With instant answers on, the view must implement QuizBaseView.Impl for this cast.
            if (mQuizOptions.instantAnswer) {
                ((QuizBaseView.Impl) quizView).showInstantAnswer(rightAnswer);
            }
        }

        // With autoplay, a finished group leads 200 ms later to the result on the last group or to
        // the next group otherwise; with allowsRetry a group counts as finished only when all its
        // answers are right. The status is saved before the early return on the last group.
        if (mQuizOptions.autoplay && isQuestionAnswered()) {
            if (!hasMoreQuestions()) {
                BaseKit.performBlockAfterDelay(200, new Runnable() {
                    @Override
                    public void run() {
                        showResultWithDisplayUnit(mQuizDisplayUnit);
                    }
                });
                saveQuizStatus();
                return;
            }
            else {
                BaseKit.performBlockAfterDelay(200, new Runnable() {
                    @Override
                    public void run() {
                        gotoNextQuestion();
                    }
                });
            }
        }

        /*
         * save quiz status
         */
        saveQuizStatus();
    }

    /**
     * Each swipe answers only the question at the current index and always overwrites its answer
     * and score, without the retry or instant-answer checks of quizViewDidAnswerForObjects.
     */
    @Override
    public void quizViewDidSwipeWithGestureRecognizer(StoreBaseView quizView,
                                                      GestureRecognizer gestureRecognizer) {
        final SwipeGestureRecognizer swipeGestureRecognizer =
                (SwipeGestureRecognizer) gestureRecognizer;
        final boolean rightAnswer;

        if (mQuizOptions.playType != QuizPlayType.UpDown) {
            return;
        }

        if (mShowsResult) {
            return;
        }

        // Only an upward swipe counts as right; every other direction is recorded as wrong.
        rightAnswer = (swipeGestureRecognizer.getDirection() ==
                SwipeGestureRecognizer.SwipeGestureDirection.UP) ? true : false;

        int index = mCurrentIndex;

        /*
         * update form status at current index
         */
        if (mQuizOptions.formIdentifier != null) {
            HashMap<String,Object> formData =
                    quizView.getFormDataForIdentifier(mQuizOptions.formIdentifier);
            if (formData != null) {
                recordFormDataAtIndex(index, formData);
            }
        }

        /*
         * update quiz status at current index
         */
        recordAnswerAtIndex(index, rightAnswer);
        recordScoreAtIndex(index, rightAnswer);

        // With autoplay, the last group shows the result after 10 ms; otherwise the next question
        // slides in, upward for a right answer and downward for a wrong one. The status is saved
        // here only on the last group.
        if (mQuizOptions.autoplay && isQuestionAnswered()) {
            if (!hasMoreQuestions()) {
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        showResultWithDisplayUnit(mQuizDisplayUnit);
                    }
                });
                saveQuizStatus();
            }
            else {
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        updownPageViewForNextQuestion(rightAnswer);
                    }
                });
            }
        }
    }

    /**
     * Returns the remaining milliseconds for the "quiz" time source: a limit of 60000 with 15000
     * elapsed gives 45000. With no start time the elapsed value equals the limit, so the result is
     * 0, as it is for every other source.
     */
    @Override
    public double storeViewGetExpireTimeForTimeSource(StoreBaseView storeView,
                                                      String source) {
        if (source.equals("quiz")) {
            double quizTime = (mQuizDate != null) ? (new Date()).getTime() - mQuizDate.getTime() : mQuizOptions.limitTime;
            if (mQuizOptions.limitTime > quizTime) {
                return mQuizOptions.limitTime - quizTime;
            }
        }
        return 0;
    }

    /**
     * The full time limit of the quiz, or 0 before any quiz has set options.
     */
    @Override
    public double storeViewGetDurationForTimeSource(StoreBaseView storeView, String source) {
        return (mQuizOptions != null) ? mQuizOptions.limitTime : 0;
    }

    /**
     * Adds nothing to the superclass release; the quiz fields are left as they are.
     */
    @Override
    public void release() {
        super.release();
    }
}
