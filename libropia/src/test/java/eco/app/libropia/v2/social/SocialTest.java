/*
 * Robolectric tests that run the comment and review screens from list to written entry. Each test
 * logs in, builds a list activity from an intent of extras, and waits for text to appear. It then
 * follows the intents each click starts into the detail and write screens. Each write screen is
 * first confirmed empty, to check its validation dialog, and then filled and confirmed. The list
 * or detail is then brought back, by pause and resume or by a delivered activity result, and the
 * new text is expected on screen.
 */
package eco.app.libropia.v2.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.lib.LibJobBase;
import eco.app.libropia.v2.social.comment.UserCommentBookDetailActivity;
import eco.app.libropia.v2.social.comment.UserCommentBookListActivity;
import eco.app.libropia.v2.social.comment.UserCommentBookVO;
import eco.app.libropia.v2.social.comment.UserCommentRegistActivity;
import eco.app.libropia.v2.social.review.UserReviewListActivity;
import eco.app.libropia.v2.social.review.UserReviewRegistActivity;

/** Reviews and comments: list, detail and write, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest extends LibJobBase {

    @Test
    public void commentBooksDetailAndWrite() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        // the library home's COMMENT_VIEW icon (LibMainEvent.goApp)
        Intent open = new Intent(ctx, UserCommentBookListActivity.class).putExtra("bookType", "0").putExtra("title", "한줄평");
        // setup() takes the activity through create, start and resume and makes it visible, so
        // whatever it loads in those callbacks is already under way before the wait.
        UserCommentBookListActivity list = Robolectric.buildActivity(UserCommentBookListActivity.class, open).setup().get();
        ListView books = list.findViewById(R.id.listComment);
        // The rows arrive after setup returns, so the adapter is read only once the title is on
        // screen.
        waitUntil(() -> screen(list).contains("어린 왕자"));
        int row = 0;
        // Rows are matched by title so the server's order does not matter. The screen has already
        // shown the title, so the scan is expected to stop inside the adapter.
        while (!"어린 왕자".equals(((UserCommentBookVO) books.getItemAtPosition(row)).getTitle())) {
            row++;
        }
        // The click goes to the list's item listener with no row view, and the id passed is the
        // position itself.
        books.performItemClick(null, row, row);

        // getNextStartedActivity removes the intent the click started. The detail is built from
        // that same intent, so it gets whatever extras the list put in.
        Intent toDetail = shadowOf(list).getNextStartedActivity();
        // Kept as a controller, not just the activity, so the same detail instance can be paused
        // and resumed later.
        ActivityController<UserCommentBookDetailActivity> detail =
                Robolectric.buildActivity(UserCommentBookDetailActivity.class, toDetail).setup();
        waitUntil(() -> screen(detail.get()).contains("여우의 말이 오래 남는다."));
        detail.get().findViewById(R.id.btnWriteComment).performClick();

        UserCommentRegistActivity write = follow(detail.get(), UserCommentRegistActivity.class);
        // Confirming before anything is typed checks the empty-content dialog.
        write.findViewById(R.id.btnConfirm).performClick();
        assertEquals("댓글을 입력하세요.", dialogText());
        ((EditText) write.findViewById(R.id.editContent)).setText("길들인다는 것의 뜻을 알았다");
        ((RatingBar) write.findViewById(R.id.bookStarPoint)).setRating(4);
        // Second confirm, now with text and a four-star rating.
        write.findViewById(R.id.btnConfirm).performClick();
        waitUntil(() -> dialogText().equals("입력 되었습니다."));

        // The write screen is never finished here; only the detail's own lifecycle is driven to
        // bring it back.
        detail.pause().resume(); // back on the detail, which reloads
        waitUntil(() -> screen(detail.get()).contains("길들인다는 것의 뜻을 알았다"));
        assertTrue(screen(detail.get()).contains("책벌레")); // the writer's nick name, from the server

        // opened without the optional bookType: the paper books' list
        UserCommentBookListActivity plain = Robolectric.buildActivity(UserCommentBookListActivity.class,
                new Intent(ctx, UserCommentBookListActivity.class).putExtra("title", "한줄평")).setup().get();
        // Only the title's appearance is checked; nothing is clicked on this second list.
        waitUntil(() -> screen(plain).contains("어린 왕자"));
    }

    @Test
    public void reviewListAndWrite() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        // a book detail's review button (BookDetailEvent.goToReviewList)
        Intent open = new Intent(ctx, UserReviewListActivity.class).putExtra("bookType", "0")
                .putExtra("bookIsbn", "9791100000011").putExtra("comkey", (String) null).putExtra("comcode", (String) null);
        // The casts on the null extras make null pick putExtra(String, String) among the
        // overloads, so comkey and comcode are present with null values.
        UserReviewListActivity list = Robolectric.buildActivity(UserReviewListActivity.class, open).setup().get();
        waitUntil(() -> screen(list).contains("어른이 되어 다시 읽으니 새롭다."));
        // The list's review button starts the write screen that follow then takes.
        list.findViewById(R.id.btnReview).performClick();

        UserReviewRegistActivity write = follow(list, UserReviewRegistActivity.class);
        write.findViewById(R.id.btnConfirm).performClick();
        // The review form's empty check uses its own wording, unlike the comment form's.
        assertEquals("내용을 입력하세요.", dialogText());
        ((EditText) write.findViewById(R.id.editContent)).setText("여러 번 읽어도 좋은 책");
        write.findViewById(R.id.btnConfirm).performClick();
        waitUntil(() -> dialogText().equals("신청 되었습니다."));

        // receiveResult finds the request code under which the list started an intent matching
        // this one, the write screen's component. The list's result handler then sees RESULT_OK
        // with no data, as if the write screen had finished.
        shadowOf(list).receiveResult(new Intent(list, UserReviewRegistActivity.class), Activity.RESULT_OK, null);
        // The list is expected to reload on that result and show the new review.
        waitUntil(() -> screen(list).contains("여러 번 읽어도 좋은 책"));
    }
}
