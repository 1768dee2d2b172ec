/*
 * Shows a quiz display unit inside a store detail view. It picks the unit's SBML file by subtype
 * and passes answer, pairing and swipe events on to a QuizBaseView.Delegate. It can also lay a
 * centred right-answer or wrong-answer view over itself for one second. The two answer views are
 * built the first time they are needed and then cached in fields, and mAnswerTimers maps each
 * shown answer view to its latest hide task so only that task detaches it. A delegate must be set
 * before getEnvironment, the answer callbacks or a swipe run, because each calls a method on
 * getDelegate() directly.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.SwipeGestureRecognizer;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class QuizDetailBaseView extends StoreDetailBaseView implements QuizBaseView.Impl {
    public QuizDetailBaseView(Context context) {
        super(context);
    }

    public QuizDetailBaseView(Context context, Rect bounds) {
        super(context, bounds);
    }

    public QuizDetailBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuizDetailBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Picks the tablet or phone layout through BaseKit.isTablet(); the cast expects the layout's
     * root to be a QuizDetailBaseView and throws ClassCastException otherwise.
     */
    static public QuizDetailBaseView loadFromXml() {
        View view;
        if (BaseKit.isTablet())
            view = BaseKit.loadFromXml("quiz_detailview_tablet");
        else
            view = BaseKit.loadFromXml("quiz_detailview_phone");
        return (QuizDetailBaseView) view;
    }

    /**
     * Swipe recognizers are added only after the superclass has set up its attributes.
     */
    @Override
    protected void initAttributes() {
        super.initAttributes();
        initSwipeRecognizer();
    }

    /**
     * Adds one recognizer per direction, and all four name didSwipeWithGestureRecognizer as their
     * action by string, so renaming that method would cut the link without a compile error.
     */
    private void initSwipeRecognizer() {
        SwipeGestureRecognizer leftRecognizer = new SwipeGestureRecognizer();
        SwipeGestureRecognizer rightRecognizer = new SwipeGestureRecognizer();
        SwipeGestureRecognizer upRecognizer = new SwipeGestureRecognizer();
        SwipeGestureRecognizer downRecognizer = new SwipeGestureRecognizer();
        leftRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        rightRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        upRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        downRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        leftRecognizer.setDirection(SwipeGestureRecognizer.SwipeGestureDirection.LEFT);
        rightRecognizer.setDirection(SwipeGestureRecognizer.SwipeGestureDirection.RIGHT);
        upRecognizer.setDirection(SwipeGestureRecognizer.SwipeGestureDirection.UP);
        downRecognizer.setDirection(SwipeGestureRecognizer.SwipeGestureDirection.DOWN);
        addGestureRecognizer(leftRecognizer);
        addGestureRecognizer(rightRecognizer);
        addGestureRecognizer(upRecognizer);
        addGestureRecognizer(downRecognizer);
    }

    /**
     * Takes a quiz delegate so that the cast in getDelegate() holds for delegates set through this
     * method.
     */
    public void setDelegate(QuizBaseView.Delegate delegate) {
        super.setDelegate(delegate);
    }

    /**
     * Casts the shared mDelegate field, so a delegate of another type stored through the
     * superclass fails here with ClassCastException.
     */
    @Override
    public QuizBaseView.Delegate getDelegate() {
        return (QuizBaseView.Delegate) mDelegate;
    }

    /**
     * QuizBaseView.Impl protocol
     */

    @Override
    public HashMap<String, String> getEnvironment() {
        // Lays the delegate's entries over the superclass environment, so a key in both takes the
        // quiz value; if both define "lang", the delegate's value wins, and a null quiz map leaves
        // the base map unchanged.
        HashMap<String, String> environment = super.getEnvironment();
        HashMap<String, String> quizEnvironment = getDelegate().getEnvironmentForQuizView(this);
        if (quizEnvironment != null)
            environment.putAll(quizEnvironment);
        return environment;
    }

    /**
     * Maps each answer view to the hide task from its latest showing; an older task finds it has
     * been replaced and does nothing.
     */
    private final HashMap<PapyrusSbmlView, Runnable> mAnswerTimers = new HashMap<PapyrusSbmlView, Runnable>();

    /**
     * Shows the cached right or wrong answer view in the centre and schedules its removal after
     * 1000 ms.
     */
    @Override
    public void showInstantAnswer(boolean correct) {
        PapyrusSbmlView answerView;
        if (correct)
            answerView = getRightAnswerView();
        else
            answerView = getWrongAnswerView();

        // Centres using the answer view's own bounds: with bounds of 800x600 and a 200x100 answer
        // view, the frame is (300, 250, 200, 100); a larger answer view gets negative margins.
        float leftMargin = (getBounds().width - answerView.getBounds().width) / 2;
        float topMargin = (getBounds().height - answerView.getBounds().height) / 2;
        float width = answerView.getBounds().width;
        float height = answerView.getBounds().height;
        answerView.setFrame(new Rect(leftMargin, topMargin, width, height));

        // A view still on screen from an earlier call is kept where it is rather than added a
        // second time.
        if (answerView.getParent() == null)
            addView(answerView);

        final PapyrusSbmlView finalAnswerView = answerView;
        // The answer view is cached, so it is only detached one second after its latest showing and
        // is reused by the next call.
        Runnable timer = new Runnable() {
            @Override
            public void run() {
                // Shown at t=0 and again at t=0.5s, the task firing at t=1s is no longer in the
                // map and returns, and the task at t=1.5s removes the view.
                if (mAnswerTimers.get(finalAnswerView) != this)
                    return;
                mAnswerTimers.remove(finalAnswerView);
                finalAnswerView.deactivateObjects();
                finalAnswerView.removeFromSuperview();
            }
        };
        // put replaces any earlier task for this view, which is what disarms the earlier one.
        mAnswerTimers.put(answerView, timer);
        BaseKit.performBlockAfterDelay(1000, timer);
    }

    /**
     * StoreDetailBaseView Impl
     */

    @Override
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        // Units with a SUBTYPE entry use the quiz name lookup below, and the rest use the
        // superclass naming.
        String subtype = BKHashMap.getStringForKey(displayUnit.getDataDict(), "SUBTYPE", null);
        if (subtype != null)
            return getSbmlNameForDisplayUnitWithSubtype(displayUnit, subtype);
        else
            return super.getSbmlNameForDisplayUnit(displayUnit);
    }

    /**
     * Returns the first name the resource loader resolves. Units with their own SBML try
     * "<identifier>_<template>_<subtype>.sbml" and then "<identifier>_<subtype>.sbml", followed by
     * "quiz_<owner>_<template>_<subtype>.sbml" and "quiz_<owner>_<subtype>.sbml". The template
     * names are tried only when a template entry exists. If none resolves,
     * "quiz_default_<subtype>.sbml" is returned without being checked. For owner "math", template
     * "grid" and subtype "right_answer", without own SBML, it tries
     * quiz_math_grid_right_answer.sbml and then quiz_math_right_answer.sbml, and finally returns
     * quiz_default_right_answer.sbml.
     */
    protected String getSbmlNameForDisplayUnitWithSubtype(DisplayUnit displayUnit, String subtype) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String sbmlName = null;
        String alternateName = BKHashMap.getStringForKey(displayUnit.getDataDict(), "alternate-name");
        // An alternate-name entry, when present, replaces the owner in the quiz_ names.
        String owner = (alternateName != null ? alternateName : displayUnit.getOwner());
        String template = BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");
        if (displayUnit.hasOwnSbml()) {
            if (template != null) {
                sbmlName = String.format("%s_%s_%s.sbml", displayUnit.getIdentifier(), template, subtype);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                    return sbmlName;
            }
            sbmlName = String.format("%s_%s.sbml", displayUnit.getIdentifier(), subtype);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                return sbmlName;
        }
        if (template != null) {
            sbmlName = String.format("quiz_%s_%s_%s.sbml", owner, template, subtype);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                return sbmlName;
        }
        sbmlName = String.format("quiz_%s_%s.sbml", owner, subtype);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null)
            return sbmlName;
        sbmlName = String.format("quiz_default_%s.sbml", subtype);
        return sbmlName;
    }

    /**
     * Built on first request and reused until release(); the content is loaded once, so later
     * changes to the environment do not reach an existing answer view.
     */
    protected PapyrusSbmlView mRightAnswerView;
    protected PapyrusSbmlView mWrongAnswerView;

    /**
     * Loads the "right_answer" SBML with the current environment and the unit's data as variables,
     * then sizes the view to its content so showInstantAnswer can centre it by its own bounds.
     */
    private PapyrusSbmlView getRightAnswerView() {
        if (mRightAnswerView == null) {
            String sbmlName = getSbmlNameForDisplayUnitWithSubtype(getDisplayUnit(), "right_answer");
            mRightAnswerView = new PapyrusSbmlView(getContext(), getBounds());
            // With auto-resizing off, the frame set by showInstantAnswer is not changed when this
            // view resizes.
            mRightAnswerView.setAutoresizingMask(BKViewAutoresizingNone);
            // Answer events from inside this content come back through the delegate methods below.
            mRightAnswerView.setDelegate(this);
            mRightAnswerView.loadContentsOfFileNamed(sbmlName, getEnvironment(), BKHashMap.toVariables(getDisplayUnit().getDataDict()));
            mRightAnswerView.sizeToFit();
        }
        return mRightAnswerView;
    }

    /**
     * Works the same way as getRightAnswerView, but uses the "wrong_answer" subtype.
     */
    private PapyrusSbmlView getWrongAnswerView() {
        if (mWrongAnswerView == null) {
            String sbmlName = getSbmlNameForDisplayUnitWithSubtype(getDisplayUnit(), "wrong_answer");
            mWrongAnswerView = new PapyrusSbmlView(getContext(), getBounds());
            mWrongAnswerView.setAutoresizingMask(BKViewAutoresizingNone);
            mWrongAnswerView.setDelegate(this);
            mWrongAnswerView.loadContentsOfFileNamed(sbmlName, getEnvironment(), BKHashMap.toVariables(getDisplayUnit().getDataDict()));
            mWrongAnswerView.sizeToFit();
        }
        return mWrongAnswerView;
    }

    /**
     * PapyrusSbmlViewDelegate overrides
     */

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean correct) {
        // Passes on answers from any SBML view that has this as its delegate, with this quiz view
        // as the source; the sbmlView argument itself is not passed on.
        getDelegate().quizViewDidAnswerForObjects(this, objects, correct);
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
        // A successful pairing is reported as a correct answer.
        getDelegate().quizViewDidAnswerForObjects(this, objects, true);
    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
        // A failed pairing is reported as a wrong answer.
        getDelegate().quizViewDidAnswerForObjects(this, objects, false);
    }

    public void didSwipeWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        // The recognizer is passed on so the delegate can tell which of the four fired.
        getDelegate().quizViewDidSwipeWithGestureRecognizer(this, gestureRecognizer);
    }

    @Override
    public void release() {
        // Frees the cached answer views after the superclass; one that was never requested is
        // still null and is skipped.
        super.release();
        if (mRightAnswerView != null)
            mRightAnswerView.release();
        if (mWrongAnswerView != null)
            mWrongAnswerView.release();
    }
}
