/*
 * Shows one book from a user's shelf, loaded from the web service, and lets the user edit its read
 * state, ownership state and personal star rating, move it to another shelf, like it, and open
 * comments, reviews and sharing. onCreate reads the intent extras, and DataAsyncTask loads the
 * detail into bookDetail. On a "Y" result it chains ShelfDataAsyncTask, which fills shelfList and
 * builds the shelf popup behind btnBook. The tasks share canDataLoad, which is false while a
 * request runs, and the click handlers check it. readServiceNum and haveServiceNum hold picked
 * states locally until btnChangeState sends them, and a successful shelf move sets isShelfChanged
 * so that closing returns RESULT_OK.
 */
package eco.app.libropia.v2.common.detail;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.detailevent.AddFavoriteAsyncTask;
import eco.app.libropia.v2.common.detailevent.BookDetailEvent;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.data.MyLibData;
import eco.app.libropia.v2.mylib.model.MyLibMenuVO;
import eco.app.libropia.v2.mylib.model.MyLibShelfBookDetailVO;

import java.util.ArrayList;

import kr.co.obrinex.common.image.ImageDownloader;
import kr.co.obrinex.common.sliding_down.ActionItem;
import kr.co.obrinex.common.sliding_down.QuickAction;

public class MyLibShelfBookModifyActivity extends AppCompatActivity {

	/**
	 * When this equals "Y", every request switches to its alternate service name and adds comCode
	 * and comKey. The comment, review and like actions also take their "Y" branch. Null or any
	 * other value takes the plain path.
	 */
	private String										bookType						=	null;
	/**
	 * comcode and comKey come only from the intent and are sent only when bookType is "Y".
	 */
	private String										comcode							=	null;
	private String										comKey							=	null;

	/**
	 * Stays null until DataAsyncTask gets a "Y" result with content. The comment, shelf change,
	 * state change, like, review and share handlers test it before reading from it.
	 */
	private MyLibShelfBookDetailVO		bookDetail	=	null;

	/**
	 * Filled by ShelfDataAsyncTask in server order, so a popup position equals an index here.
	 * onItemClick bounds-checks a pick against this list's size.
	 */
	private ArrayList<MyLibMenuVO>	shelfList							=	new ArrayList<MyLibMenuVO>();

	/**
	 * Created only by setBookBtn after the shelf list loads, so it is null before then and the
	 * btnBook case checks it.
	 */
	private QuickAction								quickActionBook									=	null;

	private LinearLayout							layoutProgress									=	null;
	private TextView									textNoData										=	null;

	/**
	 * Its tag carries the selected MyLibMenuVO, which btnChangeShelf reads as the target shelf.
	 * onCreate gives it no click listener; one is attached only after the shelf list loads
	 * successfully.
	 */
	private Button										btnBook											=	null;
	private LinearLayout							layoutBookInfo									=	null;

	private TextView									textFavoriteCount				=	null;
	private ImageView									imageNotRead					=	null;
	private ImageView									imageRead							=	null;
	private ImageView									imageReading					=	null;
	private ImageView									imageToRead						=	null;
	private ImageView									imageNotHave					=	null;
	private ImageView									imageHave							=	null;
	private ImageView									imageWish							=	null;
	private ImageView									imageBorrow						=	null;
	private ImageView									imageLend							=	null;
	private RatingBar									bookStarPointUser				=	null;

	/**
	 * Id of the shelf that currently holds the book. It is sent as studyId with the detail and
	 * state requests and as originalStudyId with a move, and it is replaced by the target id after
	 * a successful move.
	 */
	private String										studyId									=	null;
	/**
	 * Taken from the intent, and onCreate refuses to load when it is blank.
	 * ShelfChangeDataAsyncTask overwrites it with the detail's ISBN, and the non-"Y" review path
	 * reads it.
	 */
	private String										bookIsbn								=	null;

	/**
	 * Set only after a successful shelf move. The close button and the back key read it to decide
	 * whether to return RESULT_OK.
	 */
	private boolean										isShelfChanged					=	false;
	/**
	 * Cleared in each task's onPreExecute and set again in its onPostExecute. Every click case
	 * except btnClose ignores the tap while it is false, so at most one request is normally in
	 * flight.
	 */
	private boolean										canDataLoad							=	true;

	/**
	 * String code "0" to "3" that setReadCheckBox maps onto four images. It starts from the
	 * detail's readYn, is changed by taps, and is sent as readYn.
	 */
	private String										readServiceNum					=	"0";
	/**
	 * String code "0" to "4" that setHaveCheckBox maps onto five images. It starts from the
	 * detail's ownYn, is changed by taps, and is sent as ownYn.
	 */
	private String										haveServiceNum					=	"0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mylib_shelf_book_modify);

		// Each extra is read only when present, so a missing one keeps its null default. A missing
		// bookType or bookIsbn then stops loading below.
		if(getIntent().hasExtra("bookType")) {
			this.bookType = getIntent().getStringExtra("bookType");
		}

		if(getIntent().hasExtra("comcode")) {
			this.comcode = getIntent().getStringExtra("comcode");
		}

		if(getIntent().hasExtra("comKey")) {
			this.comKey = getIntent().getStringExtra("comKey");
		}

		if(getIntent().hasExtra("studyId")) {
			this.studyId = getIntent().getStringExtra("studyId");
		}

		if(getIntent().hasExtra("bookIsbn")) {
			this.bookIsbn = getIntent().getStringExtra("bookIsbn");
		}

		this.layoutProgress										=	(LinearLayout)findViewById(R.id.layoutProgress);
		this.textNoData												=	(TextView)findViewById(R.id.textNoData);
		this.btnBook													=	(Button)findViewById(R.id.btnBook);
		this.layoutBookInfo										=	(LinearLayout)findViewById(R.id.layoutBookInfo);
		this.imageNotRead							=	(ImageView)findViewById(R.id.imageNotRead);
		this.imageRead							=	(ImageView)findViewById(R.id.imageRead);
		this.imageReading									=	(ImageView)findViewById(R.id.imageReading);
		this.imageToRead								=	(ImageView)findViewById(R.id.imageToRead);
		this.imageNotHave							=	(ImageView)findViewById(R.id.imageNotHave);
		this.imageHave							=	(ImageView)findViewById(R.id.imageHave);
		this.imageWish							=	(ImageView)findViewById(R.id.imageWish);
		this.imageBorrow							=	(ImageView)findViewById(R.id.imageBorrow);
		this.imageLend							=	(ImageView)findViewById(R.id.imageLend);
		this.textFavoriteCount									=	(TextView)findViewById(R.id.textFavoriteCount);
		this.bookStarPointUser												=	(RatingBar)findViewById(R.id.bookStarPointUser);

		// All state images, buttons and the like text share the single onClick listener, which
		// dispatches on the view id.
		this.imageNotRead.setOnClickListener(onClick);
		this.imageRead.setOnClickListener(onClick);
		this.imageReading.setOnClickListener(onClick);
		this.imageToRead.setOnClickListener(onClick);

		this.imageNotHave.setOnClickListener(onClick);
		this.imageHave.setOnClickListener(onClick);
		this.imageWish.setOnClickListener(onClick);
		this.imageBorrow.setOnClickListener(onClick);
		this.imageLend.setOnClickListener(onClick);

		this.textFavoriteCount.setOnClickListener(onClick);

		((TextView)findViewById(R.id.textTitle)).setText("관심도서");

		findViewById(R.id.btnComment).setOnClickListener(onClick);
		findViewById(R.id.btnClose).setOnClickListener(onClick);
		findViewById(R.id.btnChangeShelf).setOnClickListener(onClick);
		findViewById(R.id.btnChangeState).setOnClickListener(onClick);

		findViewById(R.id.btnReviewCount).setOnClickListener(onClick);

		findViewById(R.id.btnKakao).setOnClickListener(onClick);
		findViewById(R.id.btnKakaoTalk).setOnClickListener(onClick);
		findViewById(R.id.btnFaceBook).setOnClickListener(onClick);

		// Blank or missing bookType or ISBN shows the not-found message and returns before any
		// task starts. bookDetail then stays null and the guarded handlers do nothing.
		if(this.bookType == null || this.bookType.trim().length() == 0 || this.bookIsbn == null || this.bookIsbn.trim().length() == 0) {
			this.textNoData.setText("책 정보를 찾을 수 없습니다.");
			this.layoutBookInfo.setVisibility(View.GONE);
			this.textNoData.setVisibility(View.VISIBLE);
			return;
		}

		// Starts the load chain: the detail first, then the shelf list from DataAsyncTask's
		// onPostExecute.
		new DataAsyncTask().execute();
	}

	// bookDetail을 화면에 적용
	private void setDataToWindow() {

		// 책 이미지 설정
		if(this.bookDetail.getThumbnail() != null && this.bookDetail.getThumbnail().trim().length() != 0) {
			// A non-blank thumbnail URL is handed to ImageDownloader for imageBook. A null or
			// whitespace-only URL shows the bundled no-image drawable instead.
			ImageDownloader.download(this.bookDetail.getThumbnail(), (ImageView)findViewById(R.id.imageBook));
		} else {
			((ImageView)findViewById(R.id.imageBook)).setImageResource(R.drawable.ebook_book_noimages);
		}

		// 제목
		if(this.bookDetail.getBookTitle() != null && this.bookDetail.getBookTitle().trim().length() != 0) {
			((TextView)findViewById(R.id.textBookTitle)).setText(this.bookDetail.getBookTitle());
		} else {
			((TextView)findViewById(R.id.textBookTitle)).setText("");
		}

		// 저자
		if(this.bookDetail.getBookAuthor() != null &&this.bookDetail.getBookAuthor().trim().length() != 0) {
			((TextView)findViewById(R.id.textBookAuthor)).setText(this.bookDetail.getBookAuthor());
		} else {
			((TextView)findViewById(R.id.textBookAuthor)).setText("");
		}

		// 출판사
		if(this.bookDetail.getBookPublisher() != null && this.bookDetail.getBookPublisher().trim().length() != 0) {
			((TextView)findViewById(R.id.textPublisher)).setText(" | " + this.bookDetail.getBookPublisher());
		} else {
			((TextView)findViewById(R.id.textPublisher)).setText("");
		}

		((RatingBar)findViewById(R.id.bookStarPoint)).setRating(this.bookDetail.getStarPoint());

		// Like the title, author and publisher above, a null or whitespace-only value clears the
		// view instead of leaving old text.
		if(this.bookDetail.getBookIsbn() != null && this.bookDetail.getBookIsbn().trim().length() != 0) {
			((TextView)findViewById(R.id.textIsbn)).setText(this.bookDetail.getBookIsbn());
		} else {
			((TextView)findViewById(R.id.textIsbn)).setText("");
		}

		// The count string is placed inside the label unchanged, so a reviewCount of "12" shows as
		// the review label with (12), and a blank count shows (0).
		if(this.bookDetail.getReviewCount() != null && this.bookDetail.getReviewCount().trim().length() != 0) {
			((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(" + this.bookDetail.getReviewCount() + ")");
		} else {
			((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(0)");
		}

		if(this.bookDetail.getReviewCount() != null && this.bookDetail.getReviewCount().trim().length() != 0) {
			((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(" + this.bookDetail.getReviewCount() + ")");
		} else {
			((Button)findViewById(R.id.btnReviewCount)).setText("리뷰(0)");
		}

		if(this.bookDetail.getCommentCount() != null && this.bookDetail.getCommentCount().trim().length() != 0) {
			((Button)findViewById(R.id.btnComment)).setText("댓글(" + this.bookDetail.getCommentCount() + ")");
		} else {
			((Button)findViewById(R.id.btnComment)).setText("댓글(0)");
		}

		// Tapping this label is the like action, and the same view is passed to
		// AddFavoriteAsyncTask.
		if(this.bookDetail.getFavoriteCount() != null && this.bookDetail.getFavoriteCount().trim().length() != 0) {
			this.textFavoriteCount.setText("좋아요 : " + this.bookDetail.getFavoriteCount() + " 명");
		} else {
			this.textFavoriteCount.setText("좋아요 : 0 명");
		}

		// Seeds readServiceNum from the stored value so that later taps and a state save start
		// from it. A blank value becomes "0", which setReadCheckBox shows as imageRead selected.
		if(this.bookDetail.getReadYn() != null && this.bookDetail.getReadYn().trim().length() != 0) {
			this.readServiceNum = this.bookDetail.getReadYn();
		} else {
			this.readServiceNum = "0";
		}
		// 읽음여부 설정
		setReadCheckBox();

		// Seeds haveServiceNum the same way. A blank value becomes "0", which setHaveCheckBox
		// shows as imageHave selected.
		if(this.bookDetail.getOwnYn() != null && this.bookDetail.getOwnYn().trim().length() != 0) {
			this.haveServiceNum	= this.bookDetail.getOwnYn();
		} else {
			this.haveServiceNum	= "0";
		}
		// 소유여부 설정
		setHaveCheckBox();

		// Loads the user's stored rating into the editable bar. A state save sends the bar's
		// current value, so a change the user makes here is what gets saved.
		this.bookStarPointUser.setRating(this.bookDetail.getStarPointUser());
	}

	// 읽음여부 설정
	private void setReadCheckBox() {
		// Selects exactly one image per known code: "0" imageRead, "1" imageReading, "2"
		// imageToRead, "3" imageNotRead. Null or any other code, for example "5", leaves the
		// current selection unchanged.
		if(readServiceNum != null) {
			if(readServiceNum.equals("0")) {
				this.imageNotRead.setSelected(false);
				this.imageRead.setSelected(true);
				this.imageReading.setSelected(false);
				this.imageToRead.setSelected(false);
			} else if(readServiceNum.equals("1")) {
				this.imageNotRead.setSelected(false);
				this.imageRead.setSelected(false);
				this.imageReading.setSelected(true);
				this.imageToRead.setSelected(false);
			} else if(readServiceNum.equals("2")) {
				this.imageNotRead.setSelected(false);
				this.imageRead.setSelected(false);
				this.imageReading.setSelected(false);
				this.imageToRead.setSelected(true);
			} else if(readServiceNum.equals("3")) {
				this.imageNotRead.setSelected(true);
				this.imageRead.setSelected(false);
				this.imageReading.setSelected(false);
				this.imageToRead.setSelected(false);
			}
		}
	}

	// 소유여부 설정
	private void setHaveCheckBox() {
		// Selects exactly one of five images: "0" imageHave, "1" imageWish, "2" imageBorrow, "3"
		// imageLend, "4" imageNotHave. Null or an unknown code leaves the selection as it was.
		if(haveServiceNum != null) {
			if(haveServiceNum.equals("0")) {
				this.imageNotHave.setSelected(false);
				this.imageHave.setSelected(true);
				this.imageWish.setSelected(false);
				this.imageBorrow.setSelected(false);
				this.imageLend.setSelected(false);
			} else if(haveServiceNum.equals("1")) {
				this.imageNotHave.setSelected(false);
				this.imageHave.setSelected(false);
				this.imageWish.setSelected(true);
				this.imageBorrow.setSelected(false);
				this.imageLend.setSelected(false);
			} else if(haveServiceNum.equals("2")) {
				this.imageNotHave.setSelected(false);
				this.imageHave.setSelected(false);
				this.imageWish.setSelected(false);
				this.imageBorrow.setSelected(true);
				this.imageLend.setSelected(false);
			} else if(haveServiceNum.equals("3")) {
				this.imageNotHave.setSelected(false);
				this.imageHave.setSelected(false);
				this.imageWish.setSelected(false);
				this.imageBorrow.setSelected(false);
				this.imageLend.setSelected(true);
			} else if(haveServiceNum.equals("4")) {
				this.imageNotHave.setSelected(true);
				this.imageHave.setSelected(false);
				this.imageWish.setSelected(false);
				this.imageBorrow.setSelected(false);
				this.imageLend.setSelected(false);
			}
		}
	}

	// 서재버튼 설정
	private void setBookBtn(ArrayList<MyLibMenuVO> bookMenuList) {
		// A new popup is built on each call. Items are added in list order, so the position
		// reported by onItemClick is the list index.
		this.quickActionBook									=	new QuickAction(getApplicationContext());
		this.quickActionBook.setAnimStyle(3);

		// Each shelf contributes one item titled with its name.
		for (int i = 0; i < bookMenuList.size(); i++) {
			ActionItem actionItem = new ActionItem();
			actionItem.setTitle(bookMenuList.get(i).getName());
			this.quickActionBook.addActionItem(actionItem);
		}

		this.quickActionBook.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(int pos) {
				// A position of -1, or one past the end of shelfList, clears the tag.
				// btnChangeShelf then shows the not-found message instead of moving.
				if(pos == -1 || MyLibShelfBookModifyActivity.this.shelfList.size() <= pos) {// 선택한게 없음
					MyLibShelfBookModifyActivity.this.btnBook.setTag(null);
				} else {
					// The whole MyLibMenuVO goes into the tag, because the move needs both its
					// menu id and its parent id.
					MyLibMenuVO eventMenu	=	bookMenuList.get(pos);
					MyLibShelfBookModifyActivity.this.btnBook.setText(eventMenu.getName());
					MyLibShelfBookModifyActivity.this.btnBook.setTag(eventMenu);

					// The popup is dismissed only after a valid pick.
					MyLibShelfBookModifyActivity.this.quickActionBook.dismiss();
				}
			}
		});

		// Preselects the first shelf so that a move works without opening the popup. For example,
		// the list [A, B] shows A and tags A, while an empty list shows no text and leaves no tag.
		if(bookMenuList != null) {
			if(bookMenuList.size() > 0) {
				this.btnBook.setText(bookMenuList.get(0).getName());
				this.btnBook.setTag(bookMenuList.get(0));
			} else {
				this.btnBook.setText("");
				this.btnBook.setTag(null);
			}
		}
	}

	private View.OnClickListener onClick	=	new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Every case except btnClose first checks canDataLoad, so taps during a running
			// request are dropped.
			switch (v.getId()) {

			// quickActionBook exists only after the shelf list has loaded, so a tap before that
			// does nothing.
			case R.id.btnBook	:
				if(!MyLibShelfBookModifyActivity.this.canDataLoad) {
					break;
				}

				if(MyLibShelfBookModifyActivity.this.quickActionBook != null) {
					MyLibShelfBookModifyActivity.this.quickActionBook.show(v);
				}

				break;
			case R.id.btnComment	:
				if(!MyLibShelfBookModifyActivity.this.canDataLoad || MyLibShelfBookModifyActivity.this.bookDetail == null) {
					break;
				}

				// For bookType "Y", mode "1" is passed together with the detail's comkey and
				// comcode. Otherwise mode "0" is passed with nulls for both.
				if(MyLibShelfBookModifyActivity.this.bookType != null && MyLibShelfBookModifyActivity.this.bookType.equals("Y")) {
					BookDetailEvent.goToComment(MyLibShelfBookModifyActivity.this, "1", MyLibShelfBookModifyActivity.this.bookDetail.getThumbnail(), MyLibShelfBookModifyActivity.this.bookDetail.getBookTitle(), MyLibShelfBookModifyActivity.this.bookDetail.getBookAuthor(), MyLibShelfBookModifyActivity.this.bookDetail.getBookIsbn(), MyLibShelfBookModifyActivity.this.bookDetail.getComkey(), MyLibShelfBookModifyActivity.this.bookDetail.getComcode());
				} else {
					BookDetailEvent.goToComment(MyLibShelfBookModifyActivity.this, "0", MyLibShelfBookModifyActivity.this.bookDetail.getThumbnail(), MyLibShelfBookModifyActivity.this.bookDetail.getBookTitle(), MyLibShelfBookModifyActivity.this.bookDetail.getBookAuthor(), MyLibShelfBookModifyActivity.this.bookDetail.getBookIsbn(), null, null);
				}

				break;

			// Close runs even while a request is in flight. Without a successful move, no result
			// is set and the caller receives the default cancelled result.
			case R.id.btnClose	:
				if(isShelfChanged) {
					setResult(RESULT_OK);
				}

				finish();
				break;
			// The checks run in order, and each shows a message and stops: a tagged shelf, a
			// non-blank studyId, a non-blank menu id and parent id, and a non-blank detail ISBN.
			case R.id.btnChangeShelf	:
				if(!MyLibShelfBookModifyActivity.this.canDataLoad || MyLibShelfBookModifyActivity.this.bookDetail == null) {
					break;
				}

				if(MyLibShelfBookModifyActivity.this.btnBook.getTag() == null) {
					LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", "책 정보를 찾을 수 없습니다.", "확인");
					break;
				}

				MyLibMenuVO study = (MyLibMenuVO)MyLibShelfBookModifyActivity.this.btnBook.getTag();

				if(MyLibShelfBookModifyActivity.this.studyId == null || MyLibShelfBookModifyActivity.this.studyId.trim().length() == 0) {
					LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", "서재 키를 찾을 수 없습니다.", "확인");
					break;
				}

				if(study == null || study.getMenuId() == null || study.getMenuId().trim().length() == 0 || study.getParentsId() == null || study.getParentsId().trim().length() == 0) {
					LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", "책 정보를 찾을 수 없습니다.", "확인");
					break;
				}

				if(MyLibShelfBookModifyActivity.this.bookDetail.getBookIsbn() == null || MyLibShelfBookModifyActivity.this.bookDetail.getBookIsbn().trim().length() == 0) {
					LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
					break;
				}

				// Passes the target menu id and the ISBN. The task reads studyId itself as the
				// origin shelf.
				new ShelfChangeDataAsyncTask().execute(study.getMenuId(), MyLibShelfBookModifyActivity.this.bookDetail.getBookIsbn());
				break;

			// Only studyId and the ISBN are validated here. The saved values are the current
			// readServiceNum, haveServiceNum and rating bar.
			case R.id.btnChangeState	:
				if(!MyLibShelfBookModifyActivity.this.canDataLoad || MyLibShelfBookModifyActivity.this.bookDetail == null) {
					break;
				}

				if(MyLibShelfBookModifyActivity.this.studyId == null || MyLibShelfBookModifyActivity.this.studyId.trim().length() == 0) {
					LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", "서재 키를 찾을 수 없습니다.", "확인");
					break;
				}

				if(MyLibShelfBookModifyActivity.this.bookDetail.getBookIsbn() == null || MyLibShelfBookModifyActivity.this.bookDetail.getBookIsbn().trim().length() == 0) {
					LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
					break;
				}

				new BookStateChangeDataAsyncTask().execute(MyLibShelfBookModifyActivity.this.bookDetail.getBookIsbn());
				break;

				// 읽음여부 - 읽지 않음
				case R.id.imageNotRead	:
					if(!MyLibShelfBookModifyActivity.this.canDataLoad) {
						break;
					}

					// Read-state taps only change the local code and refresh the images. Nothing
					// reaches the server until btnChangeState, so here "3" selects imageNotRead.
					MyLibShelfBookModifyActivity.this.readServiceNum = "3";

					setReadCheckBox();
					break;

					// 읽음여부 - 읽음
					case R.id.imageRead	:
						if(!MyLibShelfBookModifyActivity.this.canDataLoad) {
							break;
						}

						// "0" selects imageRead, the same code a blank stored readYn defaults to.
						MyLibShelfBookModifyActivity.this.readServiceNum = "0";

						setReadCheckBox();
						break;

						// 읽음여부 - 읽는 중
						case R.id.imageReading	:
							if(!MyLibShelfBookModifyActivity.this.canDataLoad) {
								break;
							}

							// "1" selects imageReading.
							MyLibShelfBookModifyActivity.this.readServiceNum = "1";

							setReadCheckBox();
							break;

							// 읽음여부 - 읽을 예정
							case R.id.imageToRead	:
								if(!MyLibShelfBookModifyActivity.this.canDataLoad) {
									break;
								}

								// "2" selects imageToRead.
								MyLibShelfBookModifyActivity.this.readServiceNum	=	"2";

								setReadCheckBox();
								break;



								// 소유여부 - 미소유
								case R.id.imageNotHave	:
									if(!MyLibShelfBookModifyActivity.this.canDataLoad) {
										break;
									}

									// Ownership taps are local too. "4" selects imageNotHave, and
									// it is sent as ownYn on the next state save.
									MyLibShelfBookModifyActivity.this.haveServiceNum	=	"4";

									setHaveCheckBox();
									break;

									// 소유여부 - 소유
									case R.id.imageHave	:
										if(!MyLibShelfBookModifyActivity.this.canDataLoad) {
											break;
										}

										// "0" selects imageHave, matching the default for a blank
										// ownYn.
										MyLibShelfBookModifyActivity.this.haveServiceNum	=	"0";

										setHaveCheckBox();
										break;

										// 소유여부 - 희망
										case R.id.imageWish	:
											if(!MyLibShelfBookModifyActivity.this.canDataLoad) {
												break;
											}

											// "1" selects imageWish, and "2" and "3" below select
											// imageBorrow and imageLend.
											MyLibShelfBookModifyActivity.this.haveServiceNum	=	"1";

											setHaveCheckBox();
											break;

											// 소유여부 - 대여
											case R.id.imageBorrow	:
												if(!MyLibShelfBookModifyActivity.this.canDataLoad) {
													break;
												}

												MyLibShelfBookModifyActivity.this.haveServiceNum	=	"2";

												setHaveCheckBox();
												break;

												// 소유여부 - 대출
												case R.id.imageLend	:
													if(!MyLibShelfBookModifyActivity.this.canDataLoad) {
														break;
													}

													MyLibShelfBookModifyActivity.this.haveServiceNum	=	"3";

													setHaveCheckBox();
													break;




													// Liking needs a loaded detail with a non-blank
													// ISBN. If bookDetail is null, the tap silently does
													// nothing.
													case R.id.textFavoriteCount	:
														if(!MyLibShelfBookModifyActivity.this.canDataLoad) {
															break;
														}

														if(MyLibShelfBookModifyActivity.this.bookDetail != null) {
															if(MyLibShelfBookModifyActivity.this.bookDetail.getBookIsbn() == null ||MyLibShelfBookModifyActivity.this.bookDetail.getBookIsbn().trim().length() == 0) {
																LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
																break;
															}

															// The "Y" branch passes the ISBN plus comcode and
															// comKey from the intent fields, not from the detail
															// as the comment action does. The other branch
															// passes the ISBN alone.
															if(MyLibShelfBookModifyActivity.this.bookType != null && MyLibShelfBookModifyActivity.this.bookType.equals("Y")) {
																new AddFavoriteAsyncTask(MyLibShelfBookModifyActivity.this, MyLibShelfBookModifyActivity.this.layoutProgress, MyLibShelfBookModifyActivity.this.textFavoriteCount).execute(MyLibShelfBookModifyActivity.this.bookDetail.getBookIsbn(), MyLibShelfBookModifyActivity.this.comcode, MyLibShelfBookModifyActivity.this.comKey);
															} else {
																new AddFavoriteAsyncTask(MyLibShelfBookModifyActivity.this, MyLibShelfBookModifyActivity.this.layoutProgress, MyLibShelfBookModifyActivity.this.textFavoriteCount).execute(MyLibShelfBookModifyActivity.this.bookDetail.getBookIsbn());
															}
														}
														break;



			// This case checks the intent ISBN field rather than the detail's. For "Y" it passes
			// the detail ISBN, then comKey, then comcode; otherwise it passes the field bookIsbn
			// and nulls.
			case R.id.btnReviewCount	:
				if(MyLibShelfBookModifyActivity.this.canDataLoad && MyLibShelfBookModifyActivity.this.bookDetail != null) {
					if(MyLibShelfBookModifyActivity.this.bookIsbn != null && MyLibShelfBookModifyActivity.this.bookIsbn.trim().length() != 0) {
						if(MyLibShelfBookModifyActivity.this.bookType != null && MyLibShelfBookModifyActivity.this.bookType.equals("Y")) {
							BookDetailEvent.goToReviewList(MyLibShelfBookModifyActivity.this, "1", MyLibShelfBookModifyActivity.this.bookDetail.getBookIsbn(), MyLibShelfBookModifyActivity.this.comKey, MyLibShelfBookModifyActivity.this.comcode);
						} else {
							BookDetailEvent.goToReviewList(MyLibShelfBookModifyActivity.this, "0", MyLibShelfBookModifyActivity.this.bookIsbn, null, null);
						}
					} else {
						LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", "ISBN을 찾을 수 없습니다.", "확인");
						break;
					}
				}
				break;

			// Both share cases hand the detail's thumbnail, title, author, publisher and ISBN to
			// BookDetailEvent, and require a loaded detail.
			case R.id.btnKakao	:
				if(MyLibShelfBookModifyActivity.this.canDataLoad && MyLibShelfBookModifyActivity.this.bookDetail != null) {
					BookDetailEvent.goToKakaoStrory(MyLibShelfBookModifyActivity.this, MyLibShelfBookModifyActivity.this.bookDetail.getThumbnail(), MyLibShelfBookModifyActivity.this.bookDetail.getBookTitle(), MyLibShelfBookModifyActivity.this.bookDetail.getBookAuthor(), MyLibShelfBookModifyActivity.this.bookDetail.getBookPublisher(), MyLibShelfBookModifyActivity.this.bookDetail.getBookIsbn());
				}
				break;

			case R.id.btnKakaoTalk	:
				if(MyLibShelfBookModifyActivity.this.canDataLoad && MyLibShelfBookModifyActivity.this.bookDetail != null) {
					BookDetailEvent.goToKakaoTalk(MyLibShelfBookModifyActivity.this, MyLibShelfBookModifyActivity.this.bookDetail.getThumbnail(), MyLibShelfBookModifyActivity.this.bookDetail.getBookTitle(), MyLibShelfBookModifyActivity.this.bookDetail.getBookAuthor(), MyLibShelfBookModifyActivity.this.bookDetail.getBookPublisher(), MyLibShelfBookModifyActivity.this.bookDetail.getBookIsbn());
				}
				break;

			case R.id.btnFaceBook	:
				if(MyLibShelfBookModifyActivity.this.canDataLoad) {
				}

				break;

			}
		}
	};

	/**
	 * 상태 변경
	 */
	private class BookStateChangeDataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Blocks the other handlers and shows the progress overlay until onPostExecute.
			MyLibShelfBookModifyActivity.this.canDataLoad									=	false;
			MyLibShelfBookModifyActivity.this.layoutProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			// Expects exactly one argument, the ISBN. Any other count returns null, which
			// onPostExecute reports as a communication error.
			if(strData.length != 1) {
				return null;
			}

			String bookIsbn	=	strData[0];

			// The query parameters are appended straight after the base URL string from resources,
			// in the order shown.
			StringBuffer sbUrl = new StringBuffer();
			sbUrl.append( getResources().getString(R.string.url_libropia_web) );

			// "Y" picks the alternate service and adds comCode and comKey; the remaining
			// parameters are the same for both.
			if(MyLibShelfBookModifyActivity.this.bookType != null && MyLibShelfBookModifyActivity.this.bookType.equals("Y")) {
				sbUrl.append("serviceName="		+	"MB_03_01_23_SERVICE");

				sbUrl.append("&comCode="			+	MyLibShelfBookModifyActivity.this.comcode);
				sbUrl.append("&comKey="			+	MyLibShelfBookModifyActivity.this.comKey);
			} else {
				sbUrl.append("serviceName="		+	"MB_03_01_22_SERVICE");
			}
			sbUrl.append("&userId="						+	LibropiaUtil.getUserId(MyLibShelfBookModifyActivity.this.getApplicationContext(), true, true));
			sbUrl.append("&encryptFromId="	+	"Y");
			sbUrl.append("&studyId="				+	MyLibShelfBookModifyActivity.this.studyId);
			sbUrl.append("&bookIsbn="			+	bookIsbn);
			// readYn and ownYn carry the local codes. starPoint is the rating bar's float, so a
			// rating of 3.5 is appended as "3.5".
			sbUrl.append("&readYn="					+	MyLibShelfBookModifyActivity.this.readServiceNum);
			sbUrl.append("&ownYn="						+	MyLibShelfBookModifyActivity.this.haveServiceNum);
			sbUrl.append("&showYn="					+	"Y");
			sbUrl.append("&starPoint="					+	MyLibShelfBookModifyActivity.this.bookStarPointUser.getRating());


			return LibropiaData.getSimpleJsonResult(sbUrl.toString());
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			// On cancellation or while the activity is finishing, it returns without touching
			// views, and canDataLoad stays false.
			if(isCancelled() || isFinishing()) {
				return;
			}

			MyLibShelfBookModifyActivity.this.layoutProgress.setVisibility(View.GONE);
			MyLibShelfBookModifyActivity.this.canDataLoad = true;

			// A null result or a network failure shows the communication error. A result code
			// other than "Y" shows the server message, or the fallback when that message is empty.
			if(libropiaData == null || !libropiaData.isNetworkSuccess()) {
				LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication),"확인");
				return;
			}

			if(libropiaData.getResultCode() == null || !libropiaData.getResultCode().equals("Y")) {
				String msg	=	"오류입니다.";
				if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
					msg	=	libropiaData.getResultMsg();
				}

				LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "오류", msg,"확인");
				return;
			}

			// On success only a notice is shown. The local codes already match what was saved, so
			// nothing is reloaded.
			LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", "변경 되었습니다.","확인");
		}


		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	private class ShelfChangeDataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
		/**
		 * Holds the target shelf id from doInBackground until onPostExecute, so studyId is
		 * replaced only after the server returns "Y".
		 */
		private String		 toChangeStudy	=	null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			MyLibShelfBookModifyActivity.this.canDataLoad									=	false;
			MyLibShelfBookModifyActivity.this.layoutProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			// Expects exactly two arguments: the target menu id and the ISBN.
			if(strData.length != 2) {
				return null;
			}

			toChangeStudy	=	strData[0];
			// Overwrites the activity's bookIsbn with the passed ISBN, which the non-"Y" review
			// path later reads.
			MyLibShelfBookModifyActivity.this.bookIsbn					=	strData[1];

			StringBuffer sbUrl = new StringBuffer();
			sbUrl.append( getResources().getString(R.string.url_libropia_web) );

			if(MyLibShelfBookModifyActivity.this.bookType != null && MyLibShelfBookModifyActivity.this.bookType.equals("Y")) {
				sbUrl.append("serviceName="		+	"MB_03_01_17_SERVICE");

				sbUrl.append("&comCode="			+	MyLibShelfBookModifyActivity.this.comcode);
				sbUrl.append("&comKey="			+	MyLibShelfBookModifyActivity.this.comKey);
			} else {
				sbUrl.append("serviceName="		+	"MB_03_01_16_SERVICE");
			}
			// originalStudyId is the current shelf and changeStudyId is the target.
			sbUrl.append("&originalStudyId="	+	MyLibShelfBookModifyActivity.this.studyId);
			sbUrl.append("&changeStudyId="		+	toChangeStudy);
			sbUrl.append("&bookIsbn="					+	MyLibShelfBookModifyActivity.this.bookIsbn);
			sbUrl.append("&deviceType="			+	getResources().getString(R.string.device_type));

			return LibropiaData.getSimpleJsonResult(sbUrl.toString());
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			if(isCancelled() || isFinishing()) {
				return;
			}

			MyLibShelfBookModifyActivity.this.layoutProgress.setVisibility(View.GONE);
			MyLibShelfBookModifyActivity.this.canDataLoad = true;

			if(libropiaData == null || !libropiaData.isNetworkSuccess()) {
				LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication),"확인");
				return;
			}

			// A failed move leaves studyId and isShelfChanged untouched, so the screen still
			// treats the old shelf as current.
			if(libropiaData.getResultCode() == null || !libropiaData.getResultCode().equals("Y")) {
				String msg	=	"오류입니다.";
				if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
					msg	=	libropiaData.getResultMsg();
				}

				LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "오류", msg,"확인");
				return;
			}

			// The target becomes the current shelf. For example, moving from studyId "10" to "20"
			// makes the next move send originalStudyId=20.
			MyLibShelfBookModifyActivity.this.studyId					=	toChangeStudy;
			// Makes close and back return RESULT_OK to the caller.
			MyLibShelfBookModifyActivity.this.isShelfChanged	=	true;

			LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", "변경 되었습니다.","확인");
		}


		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}



	/**
	 * Loads the book detail. It takes no arguments and reads studyId and bookIsbn from the
	 * activity.
	 */
	private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			MyLibShelfBookModifyActivity.this.canDataLoad									=	false;
			MyLibShelfBookModifyActivity.this.layoutProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			StringBuffer sbUrl = new StringBuffer();
			sbUrl.append( getResources().getString(R.string.url_libropia_web) );

			// "Y" selects the alternate detail service with comCode and comKey, as in the other
			// tasks.
			if(MyLibShelfBookModifyActivity.this.bookType != null && MyLibShelfBookModifyActivity.this.bookType.equals("Y")) {
				sbUrl.append("serviceName="		+	"MB_03_01_20_SERVICE");

				sbUrl.append("&comCode="			+	MyLibShelfBookModifyActivity.this.comcode);
				sbUrl.append("&comKey="			+	MyLibShelfBookModifyActivity.this.comKey);
			} else {
				sbUrl.append("serviceName="		+	"MB_03_01_19_SERVICE");
			}
			sbUrl.append("&studyId="				+	MyLibShelfBookModifyActivity.this.studyId);
			sbUrl.append("&bookIsbn="			+	MyLibShelfBookModifyActivity.this.bookIsbn);

			// MyLibData.getShelfBookDetail fetches and parses the response. Its content is cast
			// below to MyLibShelfBookDetailVO.
			return MyLibData.getShelfBookDetail(sbUrl.toString());
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {

			if(isCancelled() || isFinishing()) {
				return;
			}

			MyLibShelfBookModifyActivity.this.layoutProgress.setVisibility(View.GONE);
			MyLibShelfBookModifyActivity.this.canDataLoad = true;

			// Three outcomes: a network failure shows the communication message, a non-"Y" code
			// shows the server message and skips the shelf load, and a "Y" code fills the screen
			// or shows the no-data text.
			if(libropiaData != null && libropiaData.isNetworkSuccess()) {

				if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
					if(libropiaData.getContent() != null) {
						MyLibShelfBookModifyActivity.this.bookDetail = (MyLibShelfBookDetailVO)libropiaData.getContent();

						if(MyLibShelfBookModifyActivity.this.bookDetail != null) {
							setDataToWindow();
						} else {
							MyLibShelfBookModifyActivity.this.textNoData.setText("데이터가 없습니다.");
							MyLibShelfBookModifyActivity.this.layoutBookInfo.setVisibility(View.GONE);
							MyLibShelfBookModifyActivity.this.textNoData.setVisibility(View.VISIBLE);
						}

					} else {
						MyLibShelfBookModifyActivity.this.textNoData.setText("데이터가 없습니다.");
						MyLibShelfBookModifyActivity.this.layoutBookInfo.setVisibility(View.GONE);
						MyLibShelfBookModifyActivity.this.textNoData.setVisibility(View.VISIBLE);
					}

					// The shelf list is chained after every "Y" result, even when the content is
					// missing. On the other outcomes btnBook never gets a listener.
					new ShelfDataAsyncTask().execute();

				} else {
					String msg	=	"오류입니다.";
					if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
						msg	=	libropiaData.getResultMsg();
					}

					MyLibShelfBookModifyActivity.this.textNoData.setText(msg);
					MyLibShelfBookModifyActivity.this.layoutBookInfo.setVisibility(View.GONE);
					MyLibShelfBookModifyActivity.this.textNoData.setVisibility(View.VISIBLE);
					return;
				}

			} else {
				MyLibShelfBookModifyActivity.this.layoutBookInfo.setVisibility(View.GONE);
				MyLibShelfBookModifyActivity.this.textNoData.setVisibility(View.VISIBLE);
				MyLibShelfBookModifyActivity.this.textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
			}
		}


		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	/**
	 * Loads the user's shelf list for the shelf picker. The request depends only on the user, not
	 * on bookType.
	 */
	private class ShelfDataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			MyLibShelfBookModifyActivity.this.canDataLoad									=	false;
			MyLibShelfBookModifyActivity.this.layoutProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected LibropiaDataVO doInBackground(String... strData) {
			StringBuffer sbUrl = new StringBuffer();
			sbUrl.append( getResources().getString(R.string.url_libropia_web) );
			sbUrl.append("serviceName="		+	"MB_03_01_24_SERVICE");
			sbUrl.append("&userId="						+	LibropiaUtil.getUserId(MyLibShelfBookModifyActivity.this.getApplicationContext(), true, true));
			sbUrl.append("&encryptFromId="	+	"Y");
			sbUrl.append("&deviceType="				+	getResources().getString(R.string.device_type));

			LibropiaDataVO libropiaData = MyLibData.getShelfList(sbUrl.toString());

			return libropiaData;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(LibropiaDataVO libropiaData) {
			if(isCancelled() || isFinishing()) {
				return;
			}

			// Items are appended to shelfList in order before the network and result checks, so
			// popup positions follow server order.
			if(libropiaData != null && libropiaData.getContent() != null) {
				ArrayList<MyLibMenuVO> returnList = (ArrayList<MyLibMenuVO>)libropiaData.getContent();

				for (int i = 0; i < returnList.size(); i++) {
					MyLibMenuVO shelf	= returnList.get(i);

					MyLibShelfBookModifyActivity.this.shelfList.add(shelf);
				}
			}

			MyLibShelfBookModifyActivity.this.layoutProgress.setVisibility(View.GONE);
			MyLibShelfBookModifyActivity.this.canDataLoad = true;

			if(libropiaData != null && libropiaData.isNetworkSuccess()) {
				if(libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {
					// Only on a "Y" result is btnBook made clickable and given its popup.
					MyLibShelfBookModifyActivity.this.btnBook.setOnClickListener(onClick);

					setBookBtn(MyLibShelfBookModifyActivity.this.shelfList);

				} else {
					String msg	=	"오류입니다.";
					if(libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
						msg	=	libropiaData.getResultMsg();
					}
					// On failure, btnBook shows the no-data text and loses its listener, so the
					// popup cannot open and quickActionBook stays null.
					MyLibShelfBookModifyActivity.this.btnBook.setText("데이터가 없습니다.");
					MyLibShelfBookModifyActivity.this.btnBook.setOnClickListener(null);
					LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", msg,"확인");
				}

			} else {
				MyLibShelfBookModifyActivity.this.btnBook.setText("데이터가 없습니다.");
				MyLibShelfBookModifyActivity.this.btnBook.setOnClickListener(null);
				LibropiaUtil.showMsgWindow(MyLibShelfBookModifyActivity.this, "알림", getResources().getString(R.string.msg_can_not_communication),"확인");
			}
		}


		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the close button: RESULT_OK only after a successful move. Returning
		// true consumes the key, so the default back handling does not run.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(isShelfChanged) {
				setResult(RESULT_OK);
			}

			finish();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
