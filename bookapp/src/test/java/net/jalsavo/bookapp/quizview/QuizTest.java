package net.jalsavo.bookapp.quizview;

import static org.junit.Assert.*;

import android.view.View;

import java.util.HashMap;

import org.junit.Test;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.storebase.StorePopupBaseView;
import net.jalsavo.storebase.StoreViewBaseController;

/** Quizzes: the sidebar's quiz sub view starts the server's quiz collection; the app judges and counts the answers. */
public class QuizTest extends AppTestBase {

    private String label(String id) {
        return AppDriver.findObject(app.screen(), id, PapyrusLabel.class).getText();
    }

    /** Chooses an answer; its feedback shows for a second only, so no longer wait than a tap's. */
    private void choose(String id) throws Exception {
        AppDriver.tap(AppDriver.findObject(app.screen(), id, PapyrusObjectView.class).getChildAt(0));
    }

    @Test
    public void answersAreJudgedOneByOneAndCountedInTheResult() throws Exception {
        app.openFromSidebar("toQuiz", "quiz");
        AppDriver.tap(app.screen(), "quizStart");
        assertEquals("봄날의 산책의 작가는?", label("quizText"));
        assertEquals("1 / 2", label("quizNumber"));

        AppDriver.tap(app.screen(), "quizNext");    // nothing chosen yet: the app's own message
        assertEquals("문제를 풀어주세요.", AppDriver.dialogMessage());
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();

        choose("choice1");     // the right author
        assertNotNull(AppDriver.findLabel(app.screen(), "정답입니다!"));
        AppDriver.tap(app.screen(), "quizNext");
        assertEquals("네모 만화는 몇 쪽인가?", label("quizText"));
        choose("choice1");     // a wrong count of pages
        assertNotNull(AppDriver.findLabel(app.screen(), "틀렸습니다."));
        choose("choice2");     // changed within the second to another wrong count: its feedback shows too
        assertNotNull(AppDriver.findLabel(app.screen(), "틀렸습니다."));

        AppDriver.tap(app.screen(), "quizFinish");
        assertEquals("2문제 중 1문제 정답", label("quizScore"));
        AppDriver.tap(app.screen(), "quizClose");
        assertNull(AppDriver.findObject(app.screen(), "quizScore", View.class));
    }

    /** A quiz started with the popup target: its close dismisses the popup that the start presented. */
    @Test
    public void quizInAPopupClosesThePopup() throws Exception {
        StoreViewBaseController quiz = (StoreViewBaseController) app.openFromSidebar("toQuiz", "quiz");
        HashMap<String, Object> params = new HashMap<>();
        params.put("display-unit", "quiz");
        params.put("collection", "quiz");
        params.put("target", "popup");
        quiz.storeViewDidFireAction(null, "quiz", null, new PapyrusDataActionParams(params));
        AppDriver.settle(1500);
        assertTrue(quiz.getTopmostStoreView() instanceof StorePopupBaseView);

        quiz.storeViewDidFireAction(null, "quiz-close", null, new PapyrusDataActionParams(new HashMap<>()));
        AppDriver.settle(800);
        assertFalse(quiz.getTopmostStoreView() instanceof StorePopupBaseView);
    }
}
