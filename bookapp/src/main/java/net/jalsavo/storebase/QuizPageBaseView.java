/*
 * Shows a quiz display unit as a store page, with the same behaviour as the detail-view quiz but
 * built on StorePageBaseView. An SBML name is chosen per display unit from its subtype, and
 * answer, pairing and swipe events are passed to a QuizBaseView.Delegate. A centred right-answer
 * or wrong-answer view is shown for one second. The answer views are created lazily and cached,
 * and mAnswerTimers keeps only the newest hide task for each one live. A delegate must be set
 * before the environment is asked for, an answer arrives or a swipe fires, since each calls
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

public class QuizPageBaseView extends StorePageBaseView implements QuizBaseView.Impl {
    public QuizPageBaseView(Context context) {
        super(context);
    }

    public QuizPageBaseView(Context context, Rect bounds) {
        super(context, bounds);
    }

    public QuizPageBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuizPageBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inflates "quiz_pageview_tablet" or "quiz_pageview_phone"; the root of that layout must be a
     * QuizPageBaseView for the cast to succeed.
     */
    static public QuizPageBaseView loadFromXml() {
        View view;
        if (BaseKit.isTablet())
            view = BaseKit.loadFromXml("quiz_pageview_tablet");
        else
            view = BaseKit.loadFromXml("quiz_pageview_phone");
        return (QuizPageBaseView) view;
    }

    /**
     * Calls the superclass first, so its attributes are ready before the recognizers are attached.
     */
    @Override
    protected void initAttributes() {
        super.initAttributes();
        initSwipeRecognizer();
    }

    /**
     * Registers left, right, up and down recognizers that call didSwipeWithGestureRecognizer by
     * its name as a string, so that method's name and signature must stay as they are.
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
     * The typed parameter keeps the cast in getDelegate() valid for delegates set here.
     */
    public void setDelegate(QuizBaseView.Delegate delegate) {
        super.setDelegate(delegate);
    }

    @Override
    public QuizBaseView.Delegate getDelegate() {
        // Fails with ClassCastException if mDelegate was set through the superclass with a
        // non-quiz delegate.
        return (QuizBaseView.Delegate) mDelegate;
    }

    /**
     * QuizBaseView.Impl protocol
     */

    @Override
    public HashMap<String, String> getEnvironment() {
        // The delegate's map is copied over the page environment, so on a shared key such as
        // "lang" the delegate's value is used; a null map from the delegate adds nothing.
        HashMap<String, String> environment = super.getEnvironment();
        HashMap<String, String> quizEnvironment = getDelegate().getEnvironmentForQuizView(this);
        if (quizEnvironment != null)
            environment.putAll(quizEnvironment);
        return environment;
    }

    /**
     * Picks the cached answer view for the result, centres it, adds it if needed and schedules it
     * to go after 1000 ms.
     */
    @Override
    public void showInstantAnswer(boolean correct) {
        PapyrusSbmlView answerView;
        if (correct)
            answerView = getRightAnswerView();
        else
            answerView = getWrongAnswerView();

        // With bounds of 1024x768 and a 300x200 answer view, the frame becomes (362, 284, 300,
        // 200).
        float leftMargin = (getBounds().width - answerView.getBounds().width) / 2;
        float topMargin = (getBounds().height - answerView.getBounds().height) / 2;
        float width = answerView.getBounds().width;
        float height = answerView.getBounds().height;
        answerView.setFrame(new Rect(leftMargin, topMargin, width, height));

        // Skips addView when an earlier call's view is still attached, so calls close together
        // reuse one child.
        if (answerView.getParent() == null)
            addView(answerView);

        final PapyrusSbmlView finalAnswerView = answerView;
        Runnable timer = new Runnable() {
            @Override
            public void run() {
                // Only the task stored most recently for this view acts; any earlier task returns
                // here, so each new showing restarts the one-second display.
                if (mAnswerTimers.get(finalAnswerView) != this)
                    return;
                mAnswerTimers.remove(finalAnswerView);
                finalAnswerView.deactivateObjects();
                finalAnswerView.removeFromSuperview();
            }
        };
        // Replacing the entry is what cancels the effect of any task still pending for this view.
        mAnswerTimers.put(answerView, timer);
        BaseKit.performBlockAfterDelay(1000, timer);
    }

    /**
     * StorePageBaseView Impl
     */

    @Override
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        // Only units whose data has a SUBTYPE entry use the quiz file lookup.
        String subtype = BKHashMap.getStringForKey(displayUnit.getDataDict(), "SUBTYPE", null);
        if (subtype != null)
            return getSbmlNameForDisplayUnitWithSubtype(displayUnit, subtype);
        else
            return super.getSbmlNameForDisplayUnit(displayUnit);
    }

    /**
     * Candidates are tried in this order, and the first one the loader resolves is returned. For
     * units with their own SBML, "<identifier>_<template>_<subtype>.sbml" comes first, then
     * "<identifier>_<subtype>.sbml". Then come "quiz_<owner>_<template>_<subtype>.sbml" and
     * "quiz_<owner>_<subtype>.sbml", and the default "quiz_default_<subtype>.sbml" is returned
     * unchecked. With identifier "q7", own SBML, no template and subtype "wrong_answer", it tries
     * q7_wrong_answer.sbml first.
     */
    protected String getSbmlNameForDisplayUnitWithSubtype(DisplayUnit displayUnit, String subtype) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String sbmlName = null;
        String alternateName = BKHashMap.getStringForKey(displayUnit.getDataDict(), "alternate-name");
        // The alternate-name entry takes precedence over the unit's owner in the quiz_ names.
        String owner = (alternateName != null ? alternateName : displayUnit.getOwner());
        String template = null;

        if (displayUnit != null) {
            template = BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");
        } else {
            template = null;
        }

        if (displayUnit != null
                && displayUnit.hasOwnSbml()) {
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
     * Created on first use and kept until release(); the environment they were loaded with is not
     * refreshed afterwards.
     */
    protected PapyrusSbmlView mRightAnswerView;
    protected PapyrusSbmlView mWrongAnswerView;
    private final HashMap<PapyrusSbmlView, Runnable> mAnswerTimers = new HashMap<PapyrusSbmlView, Runnable>();

    /**
     * Resolves the "right_answer" file, loads it with the environment and the unit's data as
     * variables, and sizes it to its content so showInstantAnswer can centre it.
     */
    private PapyrusSbmlView getRightAnswerView() {
        if (mRightAnswerView == null) {
            String sbmlName = getSbmlNameForDisplayUnitWithSubtype(getDisplayUnit(), "right_answer");
            mRightAnswerView = new PapyrusSbmlView(getContext(), getBounds());
            // Auto-resizing is off, so the centred frame stays as computed when the page changes
            // size.
            mRightAnswerView.setAutoresizingMask(BKViewAutoresizingNone);
            mRightAnswerView.setDelegate(this);
            mRightAnswerView.loadContentsOfFileNamed(sbmlName, getEnvironment(), BKHashMap.toVariables(getDisplayUnit().getDataDict()));
            mRightAnswerView.sizeToFit();
        }
        return mRightAnswerView;
    }

    /**
     * Works the same as getRightAnswerView, but with the "wrong_answer" subtype.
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
        // Forwards answers from any SBML view whose delegate is this page, naming the page as the
        // source.
        getDelegate().quizViewDidAnswerForObjects(this, objects, correct);
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
        // A completed pair counts as a correct answer.
        getDelegate().quizViewDidAnswerForObjects(this, objects, true);
    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
        // A failed pair counts as a wrong answer.
        getDelegate().quizViewDidAnswerForObjects(this, objects, false);
    }

    public void didSwipeWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        // Hands the firing recognizer to the delegate together with this page.
        getDelegate().quizViewDidSwipeWithGestureRecognizer(this, gestureRecognizer);
    }

    @Override
    public void release() {
        // The answer views are released after the superclass, and any that were never built are
        // skipped.
        super.release();
        if (mRightAnswerView != null)
            mRightAnswerView.release();
        if (mWrongAnswerView != null)
            mWrongAnswerView.release();
    }
}
