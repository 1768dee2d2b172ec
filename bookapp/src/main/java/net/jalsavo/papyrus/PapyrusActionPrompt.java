/*
 * Builds a prompt from action params. The title, the message and the cancel-button flag are read
 * from the params each time they are asked for. The button list is built once, in the constructor.
 * The indices passed to getButtonAtIndex count the cancel button first when there is one.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

public class PapyrusActionPrompt {
    private PapyrusActionParams mParams;
    private PapyrusActionDispatcher mDispatcher;
    protected ArrayList<PapyrusPromptButton> mButtons;

    public PapyrusActionPrompt(PapyrusActionParams params, PapyrusActionDispatcher dispatcher) {
        mParams = params;
        mDispatcher = dispatcher;

        mButtons = PapyrusPromptButton.getButtonsWithParams(params);
    }

    public String getTitle() {
        return mParams.valueForProperty("title");
    }

    public String getMessage() {
        return mParams.valueForProperty("message");
    }

    public PapyrusActionDispatcher getDispatcher() {
        return mDispatcher;
    }

    public boolean hasCancelButton() {
        return mParams.boolValueForProperty("has-cancel-button", true);
    }

    /**
     * With a cancel button, which is the default when the flag is unset, index 0 maps to null and
     * index 1 maps to mButtons[0]. An out-of-range index also gives null.
     */
    public PapyrusPromptButton getButtonAtIndex(int index) {
        if (this.hasCancelButton()) {
            index--;
        }
        return (index >= 0 && index < mButtons.size()) ? mButtons.get(index) : null;
    }

    /**
     * The labels come only from mButtons, so they never include the cancel button.
     */
    public ArrayList<String> getButtonLabels() {
        ArrayList<String> labels = new ArrayList<String>();

        for (PapyrusPromptButton button : mButtons) {
            labels.add(button.getLabel());
        }

        return labels;
    }
}
