/*
 * Shows a two-level e-book category list. The top-level categories load once from the URL passed
 * in. Tapping one fetches its sub-categories and splices them in directly beneath it, and tapping
 * a sub-category opens the book list. One backing list, ebookList, feeds the adapter and is
 * rebuilt on each expand or collapse. The click handler must set clickedItem before starting
 * CategoryAsyncTask, because onPostExecute reads it to know where to insert the children.
 */
package eco.app.libropia.v2.ebook.category;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.ebook.category.model.EBookCategoryVO;
import eco.app.libropia.v2.ebook.data.EbookData;
import eco.app.libropia.v2.ebook.list.EBookListActivity;
import eco.app.libropia.v2.model.LibropiaDataVO;

import java.util.ArrayList;

public class EBookCategoryActivity extends AppCompatActivity {

    /**
     * Wraps ebookList itself, so edits to ebookList appear once notifyDataSetChanged is called.
     */
    private ArrayAdapter<EBookCategoryVO> ebookListAdapter = null;
    private ArrayList<EBookCategoryVO> ebookList = new ArrayList<EBookCategoryVO>();
    /**
     * Scratch snapshot of ebookList, taken while the visible list is cleared and rebuilt from it.
     */
    private ArrayList<EBookCategoryVO> ebookListCopy = new ArrayList<EBookCategoryVO>();
    private ListView listBook = null;
    private TextView textNoData = null;
    private LinearLayout layoutProgress = null;

    private String libName = null;
    private String categoryUrl = null;

    /**
     * True until the first result reaches the else branch of onPostExecute. While true, results
     * become top-level rows and errors are shown in textNoData. Afterwards every result goes to
     * that else branch, so failed child loads show nothing.
     */
    private boolean isInit = true;
    /**
     * Whether sub-category rows are currently shown under the row at clickedItem.
     */
    private boolean isChildOpen = false;
    private int openChildCount = 0;
    /**
     * Index in ebookList of the category whose children are shown, or are about to be inserted.
     */
    private int clickedItem = 0;
    /**
     * Forwarded both to the URL passed to EbookData and to EBookListActivity.
     */
    private boolean isBookLearning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ebook_list);

        Bundle bundle = getIntent().getExtras();
        if( bundle.containsKey("libName") ) {
            libName = bundle.getString("libName");
        }
        if( bundle.containsKey("categoryUrl") ) {
            categoryUrl = bundle.getString("categoryUrl");
        }
        if( getIntent().hasExtra("bookLearning")) {
            isBookLearning = getIntent().getBooleanExtra("bookLearning", false);
        }

        textNoData = (TextView) findViewById(R.id.textNoData);
        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);

        listBook = (ListView) findViewById(R.id.listBook);
        ebookListAdapter = new EBookListArrayAdapter(getApplicationContext(), R.layout.ebook_category_cell, ebookList);
        listBook.setAdapter(ebookListAdapter);
        listBook.setOnItemClickListener(onListItemClick);
        listBook.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
        listBook.setDividerHeight(2);

        findViewById(R.id.btnClose).setOnClickListener(onClick);

        // The layout's default title stays if libName is missing or blank.
        if( libName != null && libName.trim().length() != 0) {
            ((TextView)findViewById(R.id.textTitle)).setText(libName);
        }
        // With no usable URL nothing loads, and the list stays empty with no message.
        if( categoryUrl != null && categoryUrl.trim().length() != 0) {
            new CategoryAsyncTask().execute(categoryUrl);
        }
    }

    private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View arg1,
                                int position, long arg3) {

            // The position maps straight into ebookList because the adapter shows that same list.
            EBookCategoryVO ebookInfo = ebookList.get(position);

            if (ebookInfo != null) {

                // Class 1 marks top-level rows (set on first load) and class 2 marks inserted
                // child rows.
                if (ebookInfo.getCategoryClass() == 1) {
                    if (ebookInfo.getSubCategoryUrl() == null
                            || ebookInfo.getSubCategoryUrl().trim().length() == 0) {
                        return;
                    }

                    // Rows below the open row sit as many places lower as there are child rows
                    // shown, which are counted as deleteChild removes them.
                    if (isChildOpen && clickedItem < position) {

                        isChildOpen = true;
                        // Example: category 2 is open with 3 children and position 7 is tapped.
                        // deleteChild shrinks the list from 10 to 7 rows, so clickedItem becomes 7
                        // - 3 = 4, the tapped category's index once collapsed.
                        int sizeBefore = ebookList.size();
                        deleteChild();
                        clickedItem = position - (sizeBefore - ebookList.size());
                        listBook.setSelection(clickedItem);
                        new CategoryAsyncTask().execute(ebookInfo.getSubCategoryUrl());
                    } else if (isChildOpen && clickedItem == position) {
                        isChildOpen = false;
                        deleteChild();
                        ebookListAdapter.notifyDataSetChanged();

                    } else if (isChildOpen && clickedItem > position) {
                        isChildOpen = true;
                        deleteChild();
                        clickedItem = position;
                        new CategoryAsyncTask().execute(ebookInfo.getSubCategoryUrl());
                    } else if (!isChildOpen) {
                        isChildOpen = true;
                        clickedItem = position;
                        new CategoryAsyncTask().execute(ebookInfo.getSubCategoryUrl());
                    }
                } else if (ebookInfo.getCategoryClass() == 2) {
                    // A child row with a blank list URL is ignored; otherwise it opens the book
                    // list.
                    if (ebookInfo.getEbookListUrl() == null
                            || ebookInfo.getEbookListUrl().trim().length() == 0) {
                        return;
                    }

                    Intent intent = new Intent(EBookCategoryActivity.this, EBookListActivity.class);
                    intent.putExtra("bookUrl", ebookInfo.getEbookListUrl());
                    intent.putExtra("libName",libName);
                    intent.putExtra("bookLearning",isBookLearning);
                    startActivity(intent);
                }
            }
        }
    };

    // Removes the sub-category rows and collapses every top-level category
    private void deleteChild() {
        ebookListCopy.clear();

        // ArrayList.clone is shallow, so setOpen below changes the same objects that go back into
        // ebookList.
        ebookListCopy = (ArrayList<EBookCategoryVO>) ebookList.clone();
        ebookList.clear();
        int count = ebookListCopy.size();
        for (int i = 0; i < count; i++) {
            // Only class 1 rows survive, which drops every inserted child and leaves the top level
            // in its first-load order.
            if (ebookListCopy.get(i).getCategoryClass() == 1) {
                ebookListCopy.get(i).setOpen(false);
                ebookList.add(ebookListCopy.get(i));
            }
        }
    }

    private View.OnClickListener onClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnClose:
                    finish();
                    break;
            }
        }

    };

    /**
     * Keeps its own reference to the list it was built with, which is ebookList.
     */
    private class EBookListArrayAdapter extends ArrayAdapter<EBookCategoryVO> {
        private ArrayList<EBookCategoryVO> items;
        private int rsrc;

        public EBookListArrayAdapter(Context ctx, int rsrcId, ArrayList<EBookCategoryVO> data) {
            super(ctx, rsrcId, data);
            this.items = data;
            this.rsrc = rsrcId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled rows keep whatever state the previous item set, so each branch below resets
            // the views it uses.
            if (v == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = layoutInflater.inflate(rsrc, null);
            }

            EBookCategoryVO book = items.get(position);
            if (book != null) {
                // Top-level rows show the state icon, and the open one uses the selected image.
                if (book.getCategoryClass() == 1) {
                    v.findViewById(R.id.textCategoryHidden).setVisibility(View.GONE);
                    v.findViewById(R.id.imageCategoryState).setVisibility(View.VISIBLE);

                    if (book.isOpen())
                        ((ImageView) v.findViewById(R.id.imageCategoryState)).setImageResource(R.drawable.btn_ebookcategoryselect);
                    else
                        ((ImageView) v.findViewById(R.id.imageCategoryState)).setImageResource(R.drawable.btn_ebookcategorynormal);

                } else if (book.getCategoryClass() == 2) {
                    // Child rows keep the state icon's space (INVISIBLE rather than GONE) and show
                    // blank hidden text, which offsets them from their parent.
                    v.findViewById(R.id.textCategoryHidden).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.imageCategoryState).setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.imageArrow).setVisibility(View.VISIBLE);
                    ((TextView)v.findViewById(R.id.textCategoryHidden)).setText("     ");
                }

                // The title is set to "" rather than left alone, so a recycled row never shows a
                // stale title.
                if (book.getTitle() != null && book.getTitle().length() != 0) {
                    ((TextView)v.findViewById(R.id.textTitle)).setText(book.getTitle());
                }
                else {
                    ((TextView)v.findViewById(R.id.textTitle)).setText("");
                }
                // The summary line collapses entirely when there is no summary.
                if (book.getSummary() != null && book.getSummary().length() != 0) {
                    ((TextView)v.findViewById(R.id.textContent)).setVisibility(View.VISIBLE);
                    ((TextView)v.findViewById(R.id.textContent)).setText(book.getSummary());
                } else {
                    ((TextView)v.findViewById(R.id.textContent)).setVisibility(View.GONE);
                }

            }
            return v;
        }

    }

    private class CategoryAsyncTask extends AsyncTask<String, Integer, LibropiaDataVO> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the background fetch, so the spinner covers the whole
            // load.
            layoutProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected LibropiaDataVO doInBackground(String... strData) {
            // With no URL argument it returns null, which a first load reports as a network
            // failure.
            if (strData.length == 0) {
                return null;
            }

            String url = strData[0];
            // The URL goes through LibropiaUtil.getReplacedStr with an empty string and
            // isBookLearning before EbookData fetches it.
            return EbookData.getCategoryInfo(LibropiaUtil.getReplacedStr(url,"", isBookLearning));
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(LibropiaDataVO libropiaData) {
            // Hidden on every outcome, including failures.
            layoutProgress.setVisibility(View.GONE);


            if ( isInit && (libropiaData == null || !libropiaData.isNetworkSuccess())) {
                textNoData.setVisibility(View.VISIBLE);
                textNoData.setText(getResources().getString(R.string.msg_can_not_communication));
            }else if (isInit && (libropiaData.getResultCode() == null || !libropiaData.getResultCode().equals("Y"))) {
                // The server's message is preferred, with a fixed fallback text when it is empty.
                String msg = null;
                if (libropiaData.getResultMsg() != null && libropiaData.getResultMsg().length() != 0)
                    msg = libropiaData.getResultMsg();
                else
                    msg = "오류입니다.";

                textNoData.setVisibility(View.VISIBLE);
                textNoData.setText(msg);
            } else {
                // Content is assumed to be a list of EBookCategoryVO, and the cast is unchecked.
                if( libropiaData != null && libropiaData.getContent() != null){
                    ArrayList<EBookCategoryVO> returnList = (ArrayList<EBookCategoryVO>) libropiaData.getContent();
                    if( returnList != null ) {
                        // First load: every returned item becomes a top-level row, and isInit is
                        // cleared so later results are treated as children.
                        if (isInit) {
                            int count = returnList.size();
                            for (int i = 0; i < count; i++) {
                                returnList.get(i).setCategoryClass(1);
                                ebookList.add(returnList.get(i));
                            }
                            isInit = false;
                        } else {
                            // Children are inserted right after clickedItem. Example: [A, B, C]
                            // with clickedItem 1 and children [x, y] becomes [A, B, x, y, C], with
                            // B marked open.
                            ebookListCopy = (ArrayList<EBookCategoryVO>) ebookList.clone();
                            ebookList.clear();
                            openChildCount = returnList.size();
                            isChildOpen = true;

                            int count = ebookListCopy.size();
                            for (int i = 0; i < count; i++) {
                                if (i == clickedItem) {
                                    ebookListCopy.get(i).setOpen(true);
                                    ebookList.add(ebookListCopy.get(i));
                                    int countChild = returnList.size();
                                    for (int j = 0; j < countChild; j++) {
                                        returnList.get(j).setCategoryClass(2);
                                        ebookList.add(returnList.get(j));
                                    }
                                } else {
                                    ebookList.add(ebookListCopy.get(i));
                                }
                            }
                        }
                    }
                }
                // Reached for every result outside the two first-load error branches, even when
                // nothing was added.
                ebookListAdapter.notifyDataSetChanged();
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
