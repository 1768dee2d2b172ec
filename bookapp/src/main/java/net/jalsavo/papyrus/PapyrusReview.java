/*
 * Holds a review's text, its last update time and its source as plain fields. The setters store
 * what they are given, so the Date is kept by reference and nothing is validated.
 */
package net.jalsavo.papyrus;

import java.util.Date;

public class PapyrusReview {
    private String mText;
    private Date mUpdatedTime;
    private String mSource;

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public void setUpdatedDate(Date updatedTime) {
        mUpdatedTime = updatedTime;
    }

    public Date getUpdatedDate() {
        return mUpdatedTime;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public String getSource() {
        return mSource;
    }
}
