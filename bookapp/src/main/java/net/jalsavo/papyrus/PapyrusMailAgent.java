/*
 * Opens the device's mail composer through an ACTION_SENDTO mailto intent. Shared text is wrapped
 * in paragraphs and inserted into an HTML template. sendTo instead fills only the recipients, with
 * an empty plain-text mail. Each entry point sets the subject, body, HTML flag and recipients,
 * then calls composeMail, which reads that shared state.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusMailAgent extends PapyrusServiceAgent {
	public interface Delegate {
		void mailAgentDidComposeMail(PapyrusMailAgent mailAgent, boolean success);
	}
	
	private String mSubject;
	public void setSubject(String subject) {
		mSubject = subject;
	}
	public String getSubject() {
		return mSubject;
	}

	private String mMessageBody;
	public void setMessageBody(String messageBody) {
		mMessageBody = messageBody;
	}
	public String getMessageBody() {
		return mMessageBody;
	}

	private boolean mHtmlMessage;
	public void setHtmlMessage(boolean isHtmlMessage) {
		mHtmlMessage = isHtmlMessage;
	}
	public boolean isHtmlMessage() {
		return mHtmlMessage;
	}
	
	private ArrayList<String> mRecipients;
	public void setReceipients(ArrayList<String> recipients) {
		mRecipients = recipients;
	}
	public ArrayList<String> getRecipients() {
		return mRecipients;
	}
	
	private Delegate mDelegate;
	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}
	
	public void shareText(String message) {
		String messageBody = getMessageBodyForSharingText(message);
		setSubject(BKResources.getLocalizedString(R.string.msg_mail_001, "좋은 구절을 공유합니다."));
		setMessageBody(messageBody);
		setHtmlMessage(true);
		// Clearing the recipients leaves the address for the user to fill in, instead of reusing
		// an earlier sendTo list.
		mRecipients = null;
		composeMail();
	}
	
	public void shareWithParams(HashMap<String, String> params) {
		String messageBody = getMessageBodyForSharingText(params.get("message"));
		setSubject(params.get("title"));
		setMessageBody(messageBody);
		setHtmlMessage(true);
		mRecipients = null;
		composeMail();
	}

	public void sendTo(ArrayList<String> recipients) {
		setSubject("");
		setMessageBody("");
		setHtmlMessage(false);
		mRecipients = recipients;
		composeMail();
	}
	
	public void composeMail() {
		// Recipients are joined with commas into the mailto address. For example, "a@x" and "b@y"
		// give "mailto:a@x,b@y", and a null list gives a bare "mailto:".
		StringBuilder emails = new StringBuilder();
		if (mRecipients != null) {
			for (String recipient : mRecipients) {
				if (emails.toString().length() > 0) {
					emails.append(",");
				}
				emails.append(recipient);
			}
		}
	    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emails.toString()));
	    // The activity is started from the application context rather than from an activity, so
	    // Android requires the new-task flag.
	    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
	    if (mHtmlMessage) {
	    	// HTML bodies are turned into styled text with Html.fromHtml. Plain bodies are sent as
	    	// they are.
	    	emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mMessageBody));
	    } else {	
	    	emailIntent.putExtra(Intent.EXTRA_TEXT, mMessageBody);
	    }
	    Context context = BaseKit.getApplication();
	    context.startActivity(emailIntent);
	}
	
	private String getMessageBodyForSharingText(String text) {
		String messageBody = BKAssetManager.getStringWithContentsOfFile("BaseKit/sharing_mail_template.xhtml");
		// The paragraphs go just before the template's closing body tag. If the template cannot be
		// read, null is returned. If the text is null, the template is returned unchanged.
		if (messageBody != null && text != null) {
			messageBody = messageBody.replace("</body>", getHtmlWithText(text) + "</body>");
		}
		return messageBody;
	}
	
	private String getHtmlWithText(String text) {
		StringBuilder htmlString = new StringBuilder(512);
		// Each line becomes its own paragraph, so "a\nb" gives "<p>a</p>", two newlines,
		// "<p>b</p>" and two more newlines.
		String [] paragraphs = text.split("\n");
		for (String paragraph : paragraphs) {
			htmlString.append("<p>");
			htmlString.append(paragraph);
			htmlString.append("</p>");
			htmlString.append("\n\n");
		}
		return htmlString.toString();
	}
}
