/*
 * Judges input from controls and drives pair matching between checkboxes. Non-checkbox controls,
 * and checkboxes with neither a pair nor a group, are answered one by one. A checkbox with a group
 * is answered together with the group's other objects. A checkbox with a pair starts or continues
 * the current pair attempt. Picking from a different pair fails the attempt and, after a short
 * delay, deselects every checkbox of the pairs involved; any pair touched during that delay is
 * added to the reset.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusInputHandler {

    public interface Delegate {
        public ArrayList<PapyrusObject> inputHandlerGetObjectsForGroup(PapyrusInputHandler sender, String group);
        public ArrayList<PapyrusObject> inputHandlerGetObjectsForPair(PapyrusInputHandler sender, String pair);
        public void inputHandlerDidAnswerForObjects(PapyrusInputHandler sender, ArrayList<PapyrusObject> objects, boolean rightAnswer);
        public void inputHandlerDidPairForObjects(PapyrusInputHandler sender, ArrayList<PapyrusObject> objects);
        public void inputHandlerDidFailToPairForObjects(PapyrusInputHandler sender, ArrayList<PapyrusObject> objects);
    }

    private Delegate mDelegate;

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }
    
    /**
     * mCurrentPair and mObjectsToPair are set together and cleared together once a pair completes
     * or fails.
     */
    protected String mCurrentPair;
    protected ArrayList<PapyrusObject> mObjectsToPair;
    protected ArrayList<String> mPairsToReset = new ArrayList<String>();

    public void handleInputForControl(PapyrusInputControl control) {
        if (control instanceof PapyrusCheckBox) {
            handleInputForCheckBox((PapyrusCheckBox) control);
        } else if (mDelegate != null) {
            mDelegate.inputHandlerDidAnswerForObjects(this, BKArrayList.getArrayWithObjects(new PapyrusObject[]{control.getObject()}), control.isRightAnswer());
        }
    }

    private void handleInputForCheckBox(PapyrusCheckBox checkBox) {
        String pair = checkBox.valueForProperty("pair", null);
        if (pair != null) {
            // Switching to another pair in the middle of an attempt fails it: both pairs are
            // queued and deselected 200 ms later, and the delegate receives the objects of the
            // abandoned pair.
            if (mCurrentPair != null && ! mCurrentPair.equals(pair)) {
                scheduleToResetPair(mCurrentPair);
                scheduleToResetPair(pair);
                BaseKit.performBlockAfterDelay(200L, new Runnable() {
                    public void run() {
                        resetScheduledPairs();                    
                    }
                });
                if (mDelegate != null) {
                    mDelegate.inputHandlerDidFailToPairForObjects(this, mObjectsToPair);
                }
                mCurrentPair = null;
                mObjectsToPair = null;
            } else if (hasScheduledPairsToReset()) {
                scheduleToResetPair(pair);
            } else {
                if (mCurrentPair == null || mObjectsToPair == null) {
                    // The delegate is called here without a null check, so it must be set before
                    // pair input arrives.
                    ArrayList<PapyrusObject> objectsToPair = mDelegate.inputHandlerGetObjectsForPair(this, pair);
                    mCurrentPair = pair;
                    mObjectsToPair = objectsToPair;
                }
                // Without "number-of-pair", every object of the pair must be selected; for
                // example, a pair of 3 is committed only when the third selected checkbox is
                // counted.
                int countToPair = checkBox.intValueForProperty("number-of-pair", mObjectsToPair.size());
                int pairCount = getNumberOfPairForObjects(mObjectsToPair);
                if (pairCount == countToPair) {
                    commitPairForObjects(mObjectsToPair);
                    if (mDelegate != null) {
                        mDelegate.inputHandlerDidPairForObjects(this, mObjectsToPair);
                    }
                    mCurrentPair = null;
                    mObjectsToPair = null;
                }
            }
        } else {
            String group = checkBox.valueForProperty("group", null);
            if (group != null) {
                ArrayList<PapyrusObject> objects = mDelegate.inputHandlerGetObjectsForGroup(this, group);
                boolean isRightAnswer = true;
                for (PapyrusObject object: objects) {
                    // The group is right only if no member's view reports a wrong answer, and
                    // every member's view must be a PapyrusObjectView.
                    PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
                    if (objectView.isWrongAnswer()) {
                        isRightAnswer = false;
                    }
                }
                if (mDelegate != null) {
                    mDelegate.inputHandlerDidAnswerForObjects(this, objects, isRightAnswer);
                }
            } else {
                if (mDelegate != null) {
                    mDelegate.inputHandlerDidAnswerForObjects(this, BKArrayList.getArrayWithObjects(new PapyrusObject[]{checkBox.getObject()}), checkBox.isRightAnswer());
                }
            }
        }
    }

    private void scheduleToResetPair(String pair) {
        if (! mPairsToReset.contains(pair)) {
            mPairsToReset.add(pair);
        }
    }

    /**
     * Runs on the delayed callback; the list is cleared only after every queued pair has been
     * deselected.
     */
    private void resetScheduledPairs() {
        for (String pair: mPairsToReset) {
            ArrayList<PapyrusObject> objectsToPair = mDelegate.inputHandlerGetObjectsForPair(this, pair);
            if (objectsToPair != null) {
                resetPairForObjects(objectsToPair);
            }
        }
        mPairsToReset.clear();
    }

    private boolean hasScheduledPairsToReset() {
        return mPairsToReset.size() > 0;
    }

    /**
     * Counts selected checkboxes only; objects with other views are skipped.
     */
    private int getNumberOfPairForObjects(ArrayList<PapyrusObject> objects) {
        int numberOfPair = 0;
        for (PapyrusObject object: objects) {
            if (object.getView() instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox) object.getView();
                if (checkBox.isSelected()) {
                    numberOfPair++;
                }
            }
        }
        return numberOfPair;
    }

    /**
     * Marks each checkbox as paired, which through setPaired also disables it and fires its paired
     * action and script.
     */
    private void commitPairForObjects(ArrayList<PapyrusObject> objects) {
        for (PapyrusObject object: objects) {
            if (object.getView() instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox) object.getView();
                checkBox.setPaired(true);
            }
        }
    }

    private void resetPairForObjects(ArrayList<PapyrusObject> objects) {
        for (PapyrusObject object: objects) {
            if (object.getView() instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox) object.getView();
                checkBox.setSelected(false);
            }
        }
    }
}
