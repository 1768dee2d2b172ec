/*
 * Records the answer state of one question: the question text, the points, whether the answer was
 * right, and state params for each control keyed by its identifier, which
 * PapyrusInputControl.updateStatus reads back.
 */
package net.jalsavo.papyrus;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;

public class PapyrusInputMark extends PapyrusMark {

    private String mQuestion;
    private int mPoints;
    private boolean mRightAnswer;

    public PapyrusInputMark(String type) {
        super(type);
    }

    /**
     * Replaces the contents of this mark's own map, so later edits to the passed map do not reach
     * it; the values are shared, not copied.
     */
    public void setStatesDict(HashMap<String, Object> statesDict) {
        mStatesDict.clear();
        mStatesDict.putAll(statesDict);
    }

    public HashMap<String, Object> getStatesDict() {
        // Returns a shallow copy, so callers cannot add or remove this mark's entries.
        return new HashMap<String, Object>(mStatesDict);
    }

    public void setQuestion(String question) {
        mQuestion = question;
    }

    public String getQuestion() {
        return mQuestion;
    }

    public void setPoints(int points) {
        mPoints = points;
    }

    public int getPoints() {
        return mPoints;
    }

    public void setRightAnswer(boolean rightAnswer) {
        mRightAnswer = rightAnswer;
    }

    public boolean isRightAnswer() {
        return mRightAnswer;
    }

    private HashMap<String, Object> mStatesDict = new HashMap<String, Object>();

    public void setStateParamsForIdentifier(HashMap<String, Object> params, String identifier) {
        mStatesDict.put(identifier, params);
    }

    public HashMap<String, Object> getStateParamsForIdentifier(String identifier) {
        return BKHashMap.getDictionaryForKey(mStatesDict, identifier);
    }
}
