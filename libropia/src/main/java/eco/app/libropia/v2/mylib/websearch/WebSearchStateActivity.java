/*
 * Shows the signed-in user's book requests for their last-used library as a paged list, and lets
 * the user cancel a request or read why one was cancelled. onCreate binds the views and starts
 * DataAsyncTask. That task appends each fetched page to listData and binds ReserveArrayAdapter
 * once. The adapter's getView starts the next page when the last loaded row is drawn. A row's
 * cancel button leads to showMsgDialog and then BookCancelAsyncTask, which on success calls
 * initList and reloads from page 1. Both tasks share page, totalCount, isInit and canDataLoad.
 */
package eco.app.libropia.v2.mylib.websearch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eco.app.libropia.v2.LibropiaData;
import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.data.MyLibData;
import eco.app.libropia.v2.mylib.model.MyLibWebSearchVO;

import java.util.ArrayList;

import kr.co.obrinex.common.image.ImageDownloader;

public class WebSearchStateActivity extends AppCompatActivity {

    /**
     * Minimum number of loaded rows before getView will ask for another page, so a short first
     * page never triggers a follow-up load.
     */
    private final int ITEMS_PER_PAGE = 10;

    private LinearLayout layoutProgress = null;
    /**
     * Backing list shared by reference with the adapter; DataAsyncTask appends each page to it and
     * initList empties it.
     */
    private ArrayList<MyLibWebSearchVO> listData = new ArrayList<MyLibWebSearchVO>();

    /**
     * Null means no adapter is bound yet; the next DataAsyncTask.onPostExecute then adds the
     * footer and binds a new adapter.
     */
    private ArrayAdapter<MyLibWebSearchVO> applyListAdapter = null;
    private ListView listBook = null;
    private TextView textNoData = null;
    private TextView textCount = null;
    /**
     * Loading row shown under the list while more pages remain; it is removed once totalCount is
     * no larger than listData.size().
     */
    private View footer = null;

    /**
     * Server-reported total; it stays 0 until a response carries a total, and while it is 0
     * getView never asks for another page.
     */
    private int totalCount = 0;
    /**
     * 1-based page number sent as currentCount; getView increments it before a load and
     * onPostExecute steps it back when that load yields no content.
     */
    private int page = 1;

    /**
     * True only for the first load after creation or initList, so only that load shows the
     * full-screen progress layout and later pages rely on the footer.
     */
    private boolean isInit = true;
    /**
     * Cleared while either task runs so getView cannot start a second page load in parallel; each
     * task sets it back when it finishes.
     */
    private boolean canDataLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lib_list_loan);

        String libName = "";

        // The library name is used only as the screen title and stays empty when the extra is
        // absent.
        if (getIntent().hasExtra("libName")) {
            libName = getIntent().getStringExtra("libName");
        }

        LayoutInflater vi = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        listBook = (ListView) findViewById(R.id.listBook);
        textNoData = (TextView) findViewById(R.id.textNoData);
        textCount = (TextView) findViewById(R.id.textCount);
        // Inflated with no parent so it can be added to and removed from the list repeatedly.
        footer = vi.inflate(R.layout.listfooter, null);
        listBook.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
        listBook.setDividerHeight(2);

        findViewById(R.id.btnClose).setOnClickListener(onClick);
        ((TextView) findViewById(R.id.textTitle)).setText(libName);

        // First load runs with page 1 and isInit true, so the progress layout appears.
        new DataAsyncTask().execute();
    }

    /**
     * Asks for confirmation before cancelling; only the positive button starts
     * BookCancelAsyncTask, passing the applicant key taken from the row's button tag.
     */
    private void showMsgDialog(final String applicantKey) {
        try {
            String msg = "희망도서신청을 취소 하시겠습니까?";
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebSearchStateActivity.this);
            alertDialog.setTitle("알림");
            alertDialog.setMessage(msg);
            alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    new BookCancelAsyncTask().execute(applicantKey);
                }
            });
            alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.create();
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            LibropiaLog.show(e.getMessage());
        }
    }

    /**
     * Single listener for the close button, every row's cancel button and the state text. The
     * cancel button's tag holds the applicant key and the state text's tag holds the cancellation
     * reason, both set in getView.
     */
    private Button.OnClickListener onClick = new Button.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnClose:
                    finish();
                    break;
                case R.id.btnCancel:

                    // The adapter sets this tag to null on rows without a cancellable request.
                    if (v.getTag() != null) {
                        String applicantKey = (String) v.getTag();

                        // A blank key shows an error window instead of contacting the server.
                        if (applicantKey == null || applicantKey.trim().length() == 0) {

                            LibropiaUtil.showMsgWindow(WebSearchStateActivity.this, "알림", "비치 희망 도서 신청키를 찾을 수 없습니다.", "확인");

                        } else {

                            showMsgDialog(applicantKey);

                        }
                    }

                    break;
                default:

                    // The state text has no case of its own and lands here; its tag is the reason
                    // string, and blank reasons show nothing.
                    if (v.getTag() != null) {
                        String reason = (String) v.getTag();
                        if (reason != null && reason.trim().length() != 0) {
                            LibropiaUtil.showMsgWindow(WebSearchStateActivity.this, "알림", reason, "확인");
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Resets paging before a full reload. Dropping the adapter makes the next onPostExecute re-add
     * the footer and bind a fresh adapter. The notify call first lets the list reflect the cleared
     * data until then.
     */
    private void initList() {
        page = 1;
        isInit = true;

        listData.clear();

        if (listBook != null) {
            listBook.removeFooterView(footer);
        }

        if (applyListAdapter != null) {
            applyListAdapter.notifyDataSetChanged();
            applyListAdapter = null;
        }
    }

    /**
     * Loads one page of requests; the execute parameters are unused because the page comes from
     * the page field.
     */
    private class DataAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocks getView from starting another load while this one runs.
            canDataLoad = false;
            if (isInit) {
                isInit = false;
                layoutProgress.setVisibility(View.VISIBLE);
            }
        }

        protected LibropiaDataVO doInBackground(String... strData) {

            LibropiaDataVO item = null;
            // Without a stored library code the task returns null, which onPostExecute reports as
            // a communication failure.
            String libCode = LibropiaUtil.getSharedData(getBaseContext(), getResources().getString(R.string.last_user_use_lib_code));
            if (libCode == null || libCode.trim().length() == 0) {
                return null;
            }

            StringBuffer sb = new StringBuffer();

            sb.append(getResources().getString(R.string.url_libropia_web));
            sb.append("serviceName=MB_08_01_03_SERVICE");
            sb.append("&userId=" + LibropiaUtil.getUserId(getBaseContext(), true, true));
            sb.append("&encryptFromId=Y");
            // Page number as currentCount, with a fixed page size of 10.
            sb.append("&currentCount=" + page);
            sb.append("&libCode=" + libCode);
            sb.append("&pageCount=10");
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));


            // The returned object carries the row list, the total count, a result code, a message
            // and a network-success flag, all read in onPostExecute.
            item = MyLibData.getWishApplyList(sb.toString());

            return item;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(LibropiaDataVO suwonData) {
            // Hidden on every outcome, including failures.
            layoutProgress.setVisibility(View.GONE);
            canDataLoad = true;

            if (suwonData != null && suwonData.getContent() != null) {
                // The content is cast to a list of MyLibWebSearchVO, so the response must hold
                // that type.
                ArrayList<MyLibWebSearchVO> returnList = (ArrayList<MyLibWebSearchVO>) suwonData.getContent();

                for (int i = 0; i < returnList.size(); i++) {
                    listData.add(returnList.get(i));
                }

                if (suwonData.getTotalCount() != null) {
                    // The total arrives as a string and must parse as a decimal integer.
                    totalCount = Integer.parseInt(suwonData.getTotalCount());
                    textCount.setText("총 " + totalCount + " 권이 검색 되었습니다.");
                    textCount.setVisibility(View.VISIBLE);
                }

            } else {
                // Rolls back the increment done in getView so the next trigger asks for the same
                // page again; for example, a failed page 3 leaves page at 2, and the next trigger
                // sets it back to 3.
                if (page > 1) {
                    page--;
                }
                textCount.setText("");
                textCount.setVisibility(View.GONE);
            }

            // The adapter is created only once per list. The footer is added before setAdapter, as
            // older ListView versions require.
            if (applyListAdapter == null) {
                listBook.addFooterView(footer);
                applyListAdapter = new ReserveArrayAdapter(getBaseContext(), R.layout.mylib_web_search_state_cell, listData);
                listBook.setAdapter(applyListAdapter);
            }

            // Example: with totalCount 23, the third page brings listData to 23 rows and the
            // footer goes. After a failed first load totalCount is 0, so the footer is removed as
            // well.
            if (totalCount <= listData.size()) {
                listBook.removeFooterView(footer);
            }

            // Three outcomes follow: a success with result code Y, a server-side error with its
            // message, or a network failure.
            if (suwonData != null && suwonData.isNetworkSuccess()) {
                if (suwonData.getResultCode() != null && suwonData.getResultCode().equals("Y")) {
                    // An empty result hides the list and shows the server message, or the default
                    // no-data text when the message is empty.
                    if (listData.size() == 0) {
                        String msg;
                        if (suwonData.getResultMsg() != null && suwonData.getResultMsg().length() != 0) {
                            msg = suwonData.getResultMsg();
                        } else {
                            msg = getResources().getString(R.string.msg_no_data);
                        }
                        listBook.setVisibility(View.GONE);
                        textNoData.setVisibility(View.VISIBLE);
                        textNoData.setText(msg);
                    } else {
                        listBook.setVisibility(View.VISIBLE);
                        textNoData.setVisibility(View.GONE);
                    }

                    // Refreshes the list so the rows just appended appear.
                    applyListAdapter.notifyDataSetChanged();

                } else {
                    String msg;
                    if (suwonData.getResultMsg() != null && suwonData.getResultMsg().length() != 0) {
                        msg = suwonData.getResultMsg();
                    } else {
                        msg = "오류입니다.";
                    }

                    // A server error shows its message but leaves the list visible with the rows
                    // loaded so far.
                    textNoData.setVisibility(View.VISIBLE);
                    textNoData.setText(msg);
                }

            } else {
                // On a network failure no further paging is offered and the communication error
                // text is shown.
                listBook.removeFooterView(footer);
                textNoData.setVisibility(View.VISIBLE);
                textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Binds one request per row; items is the same list object as listData, so appends made by
     * DataAsyncTask show up after a notify.
     */
    private class ReserveArrayAdapter extends ArrayAdapter<MyLibWebSearchVO> {
        // Items for ListView.
        private ArrayList<MyLibWebSearchVO> items;
        private int rsrc;

        public ReserveArrayAdapter(Context context, int textViewResourceId, ArrayList<MyLibWebSearchVO> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
            rsrc = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListViewHolder holder = null;
            View view = convertView;

            // View holder pattern: child views are looked up once per inflated row and reused
            // through the tag on recycled views.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(rsrc, parent, false);
                holder = new ListViewHolder();
                holder.imageBook = (ImageView) view.findViewById(R.id.imageBook);
                holder.textTitle = (TextView) view.findViewById(R.id.textTitle);
                holder.textAuthor = (TextView) view.findViewById(R.id.textAuthor);
                holder.textPublisher = (TextView) view.findViewById(R.id.textPublisher);
                holder.textPublishDate = (TextView) view.findViewById(R.id.textPublishDate);
                holder.textState = (TextView) view.findViewById(R.id.textState);
                holder.textApplyDate = (TextView) view.findViewById(R.id.textApplyDate);
                holder.textIsbn = (TextView) view.findViewById(R.id.textIsbn);
                holder.textLibName = (TextView) view.findViewById(R.id.textLibName);
                holder.textApplicantName = (TextView) view.findViewById(R.id.textApplicantName);
                holder.btnCancel = (Button) view.findViewById(R.id.btnCancel);

                view.setTag(holder);
            } else {
                holder = (ListViewHolder) view.getTag();
            }

            // Guards against a position outside the current list.
            if (items.size() > position) {

                MyLibWebSearchVO book = items.get(position);

                if (book != null) {

                    // A non-empty image URL is loaded asynchronously into the row; otherwise a
                    // placeholder is set so a recycled row does not keep an old cover.
                    if (book.getImageUrl() != null && book.getImageUrl().length() != 0) {
                        ImageDownloader.download(book.getImageUrl(), holder.imageBook);
                    } else {
                        holder.imageBook.setImageResource(R.drawable.ebook_book_noimages);
                    }

                    if (book.getTitle() != null) {
                        holder.textTitle.setText(book.getTitle());
                    } else {
                        holder.textTitle.setText("");
                    }

                    if (book.getAuthor() != null) {
                        holder.textAuthor.setText(book.getAuthor());
                    } else {
                        holder.textAuthor.setText("");
                    }

                    if (book.getPublisher() != null) {
                        holder.textPublisher.setText(book.getPublisher());
                    } else {
                        holder.textPublisher.setText("");
                    }

                    // The " / " separator is added only when both the publish date and the ISBN
                    // are non-blank, so the date text joins visually to the ISBN shown in the next
                    // view.
                    if (book.getPublishDate() != null) {
                        String separator = "";
                        if (book.getPublishDate().trim().length() != 0 && book.getIsbn() != null && book.getIsbn().trim().length() != 0) {
                            separator = " / ";
                        }
                        holder.textPublishDate.setText(book.getPublishDate() + separator);
                    } else {
                        holder.textPublishDate.setText("");
                    }

                    if (book.getIsbn() != null) {
                        holder.textIsbn.setText(book.getIsbn());
                    } else {
                        holder.textIsbn.setText("");
                    }

                    // The applicant name is wrapped in brackets with a label, and is left blank
                    // when it is missing or blank.
                    if (book.getApplicantName() != null && book.getApplicantName().trim().length() != 0) {
                        //[신청인 : 테스트]
                        holder.textApplicantName.setText("[신청인 : " + book.getApplicantName() + "]");
                    } else {
                        holder.textApplicantName.setText("");
                    }

                    if (book.getLibName() != null) {
                        holder.textLibName.setText(book.getLibName());
                    } else {
                        holder.textLibName.setText("");
                    }

                    if (book.getApplyDate() != null) {
                        holder.textApplyDate.setText(book.getApplyDate());
                    } else {
                        holder.textApplyDate.setText("");
                    }

                    // Only a cancelled state with a non-blank reason gets the extra link line and
                    // a click listener that shows the reason through onClick. Every other case
                    // clears the listener, because recycled rows would otherwise keep a stale one.
                    if (book.getState() != null) {
                        holder.textState.setText(book.getState());

                        if (book.getState().equals("취소")) {
                            if (book.getReason() != null && book.getReason().trim().length() != 0) {
                                holder.textState.setText(book.getState() + "\n" + "[취소사유보기]");
                                holder.textState.setTag(book.getReason());
                                holder.textState.setOnClickListener(onClick);
                            } else {
                                holder.textState.setTag(null);
                                holder.textState.setOnClickListener(null);
                            }
                        } else {
                            holder.textState.setOnClickListener(null);
                        }

                    } else {
                        holder.textState.setText("");
                        holder.textState.setOnClickListener(null);
                    }

                    // The cancel button is shown only when the request has a non-blank cancel URL
                    // and a non-null applicant key; the key becomes the tag that onClick reads.
                    if (book.getFurnishBookCancelURL() != null && book.getFurnishBookCancelURL().trim().length() != 0 && book.getApplicantKey() != null) {
                        holder.btnCancel.setVisibility(View.VISIBLE);
                        holder.btnCancel.setOnClickListener(onClick);
                        holder.btnCancel.setTag(book.getApplicantKey());
                    } else {
                        holder.btnCancel.setVisibility(View.GONE);
                        holder.btnCancel.setOnClickListener(null);
                        holder.btnCancel.setTag(null);
                    }


                }
            }

            // Paging trigger: it fires when the last loaded row is drawn, at least ITEMS_PER_PAGE
            // rows are loaded, more remain on the server, and no task is running. For example,
            // with totalCount 23 and 10 rows loaded, drawing position 9 sets page to 2 and loads
            // it.
            int listSize = listData.size();
            if (ITEMS_PER_PAGE <= listSize && totalCount > listSize && position == (listSize - 1) && canDataLoad) {
                page++;
                new DataAsyncTask().execute();
            }

            return view;
        }


        /**
         * Holds the row's child views so getView does not search for them again on recycled rows.
         */
        public class ListViewHolder {
            public ImageView imageBook;
            public TextView textTitle;
            public TextView textAuthor;
            public TextView textPublisher;
            public TextView textPublishDate;
            public TextView textState;
            public TextView textApplyDate;
            public TextView textIsbn;
            public TextView textLibName;
            public TextView textApplicantName;
            public Button btnCancel;
        }
    }

    /**
     * Sends the cancellation for one applicant key while a spinner dialog blocks the screen, then
     * reports the result and reloads the list.
     */
    private class BookCancelAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        private ProgressDialog progressDialog = null;

        protected void onPreExecute() {
            super.onPreExecute();
            // Stops paging while the cancellation is in flight.
            canDataLoad = false;
            progressDialog = new ProgressDialog(WebSearchStateActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("희망도서신청 취소 중입니다.");
            // Dismissing the spinner cancels the task; onCancelled then restores canDataLoad,
            // because onPostExecute does not run for a cancelled task.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    BookCancelAsyncTask.this.cancel(true);
                }
            });
            // Showing the dialog can fail if the window is no longer valid; the cancellation still
            // proceeds without the spinner.
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                LibropiaLog.show(e.getMessage());
            } catch (IllegalArgumentException e) {
                LibropiaLog.show(e.getMessage());
            }

        }

        protected LibropiaDataVO doInBackground(String... strData) {
            LibropiaDataVO item = null;
            // A missing key or library code returns null, which onPostExecute reports as a
            // communication error.
            if (strData.length == 0) {
                return null;
            }

            String applicantKey = strData[0];
            String libCode = LibropiaUtil.getSharedData(getBaseContext(), getResources().getString(R.string.last_user_use_lib_code));

            if (applicantKey == null || libCode == null) {
                return null;
            }

            StringBuffer sb = new StringBuffer();

            sb.append(getResources().getString(R.string.url_libropia_web));
            sb.append("serviceName=MB_08_01_04_SERVICE");
            sb.append("&libCode=" + libCode);
            sb.append("&applicantKey=" + applicantKey);
            sb.append("&deviceType=" + getResources().getString(R.string.device_type));

            // The response is read for the network flag, result code and message only.
            item = LibropiaData.getSimpleJsonResult(sb.toString());

            return item;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(LibropiaDataVO libropiaData) {
            // The spinner is dismissed only while it is still shown, with window errors caught and
            // logged.
            if (progressDialog != null && progressDialog.isShowing() && !isCancelled()) {
                try {
                    progressDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    LibropiaLog.show(e.getMessage());
                } catch (IllegalArgumentException e) {
                    LibropiaLog.show(e.getMessage());
                }
            }

            canDataLoad = true;

            // Success shows the server message or a default text, then reloads from the start, so
            // the cancelled request shows its new state.
            if (libropiaData != null && libropiaData.isNetworkSuccess()) {
                if (libropiaData.getResultCode() != null && libropiaData.getResultCode().equals("Y")) {

                    String msg;
                    if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
                        msg = libropiaData.getResultMsg();
                    } else {
                        msg = "취소 되었습니다.";
                    }

                    LibropiaUtil.showMsgWindow(WebSearchStateActivity.this, "알림", msg, "확인");

                    // initList must run before the new task so the reload starts at page 1 with
                    // isInit true and an empty list.
                    initList();
                    new DataAsyncTask().execute();

                } else {
                    String msg;
                    if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0) {
                        msg = libropiaData.getResultMsg();
                    } else {
                        msg = "오류입니다.";
                    }

                    // A failed cancellation leaves the list unchanged and shows the server message
                    // or a generic error text.
                    LibropiaUtil.showMsgWindow(WebSearchStateActivity.this, "오류", msg, "확인");
                }

            } else {
                LibropiaUtil.showMsgWindow(WebSearchStateActivity.this, "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            canDataLoad = true;
        }
    }
}
