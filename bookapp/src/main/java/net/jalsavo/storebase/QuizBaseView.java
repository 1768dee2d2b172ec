package net.jalsavo.storebase;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.basekit.GestureRecognizer;

/**
 * What the quiz views (QuizPageBaseView, QuizDetailBaseView) share: the calls their controller
 * makes on them, and the calls they make on their delegate.
 */
public interface QuizBaseView {

    interface Impl {
        HashMap<String, String> getEnvironment();
        void showInstantAnswer(boolean correct);
    }

    interface Delegate extends StoreBaseView.Delegate {
        HashMap<String, String> getEnvironmentForQuizView(StoreBaseView quizView);
        void quizViewDidAnswerForObjects(StoreBaseView quizView, ArrayList<PapyrusObject> objects, boolean rightAnswer);
        void quizViewDidSwipeWithGestureRecognizer(StoreBaseView quizView, GestureRecognizer gestureRecognizer);
    }
}
