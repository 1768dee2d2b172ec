/*
 * Shows an unpacked EPUB book one chapter at a time in a WebView. onCreate picks the book folder
 * from the intent. readSpine follows container.xml to the OPF and fills the chapters list in spine
 * order. showChapter loads one chapter file and updates the page label. The chapters list and the
 * current index are the state these steps share, and readSpine must fill chapters before the first
 * showChapter(0).
 */
package eco.app.libropia.v2.ebook;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaLog;
import kr.co.welletro.eco_epub3_module.Model.EpubViewerParam;
import kr.co.welletro.eco_epub3_module.Util.EpubViewerParamUtil;

/**
 * EPUB 뷰어. 풀어 둔 책 폴더(EPUB_BOOK_DATA 의 rootPath, 없으면 filePath)에서 META-INF/container.xml →
 * OPF 의 spine 순서로 장을 읽어 웹뷰에 보이고, 이전/다음 버튼으로 장을 넘긴다.
 */
public class EpubViewer extends AppCompatActivity {

    /**
     * Chapter files in spine order; only readSpine adds to it, and readSpine is called once from
     * onCreate.
     */
    private final ArrayList<File> chapters = new ArrayList<File>();
    /**
     * Index into chapters of the chapter on screen; only showChapter changes it, and only after
     * its range check, so it stays within 0 to size-1.
     */
    private int current = 0;
    private WebView webView;
    private TextView textPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.epub_viewer);
        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setAllowFileAccess(true);
        textPage = (TextView) findViewById(R.id.textPage);
        findViewById(R.id.btnClose).setOnClickListener(onClick);
        findViewById(R.id.btnPrev).setOnClickListener(onClick);
        findViewById(R.id.btnNext).setOnClickListener(onClick);

        // filePath is the fallback; when EPUB_BOOK_DATA decodes, its root path replaces filePath,
        // and when decoding throws, the error is logged and filePath stays.
        String rootPath = getIntent().getStringExtra("filePath");
        String bookData = getIntent().getStringExtra("EPUB_BOOK_DATA");
        if (bookData != null && bookData.trim().length() != 0) {
            try {
                EpubViewerParam param = EpubViewerParamUtil.createObjectFromBase64(bookData);
                rootPath = param.getRootPath();
            } catch (Exception e) {
                LibropiaLog.show(e.getMessage());
            }
        }
        // With no path, readSpine is skipped. Either failure leaves only the error text, and
        // prev/next then do nothing because chapters is empty.
        if (rootPath == null || !readSpine(new File(rootPath))) {
            textPage.setText("전자책을 열 수 없습니다.");
            return;
        }
        showChapter(0);
    }

    /** Fills chapters from the book's OPF spine. */
    private boolean readSpine(File root) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getElementsByTagNameNS with "*", which matches
            // rootfile, item and itemref in any namespace the XML uses.
            factory.setNamespaceAware(true);
            Document container = factory.newDocumentBuilder().parse(new File(root, "META-INF/container.xml"));
            NodeList rootfiles = container.getElementsByTagNameNS("*", "rootfile");
            if (rootfiles.getLength() == 0) {
                return false;
            }
            // Only the first rootfile is used; full-path is relative to the book root, e.g.
            // OEBPS/content.opf.
            File opf = new File(root, ((Element) rootfiles.item(0)).getAttribute("full-path"));
            Document pkg = factory.newDocumentBuilder().parse(opf);
            HashMap<String, String> manifest = new HashMap<String, String>();
            NodeList items = pkg.getElementsByTagNameNS("*", "item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                // Maps manifest item id to href; a duplicate id keeps the last href read.
                manifest.put(item.getAttribute("id"), item.getAttribute("href"));
            }
            NodeList refs = pkg.getElementsByTagNameNS("*", "itemref");
            for (int i = 0; i < refs.getLength(); i++) {
                // A spine itemref whose idref has no manifest entry is skipped.
                String href = manifest.get(((Element) refs.item(i)).getAttribute("idref"));
                if (href != null) {
                    // hrefs are relative to the OPF's own folder and may be percent-encoded, so
                    // Text/ch%201.xhtml becomes the file OEBPS/Text/ch 1.xhtml.
                    chapters.add(new File(opf.getParentFile(), Uri.decode(href)));
                }
            }
            // A spine with no resolvable chapter counts as failure, the same as a parse error.
            return !chapters.isEmpty();
        } catch (Exception e) {
            LibropiaLog.show(e.getMessage());
            return false;
        }
    }

    private void showChapter(int index) {
        // Out-of-range requests, such as prev on the first chapter or next on the last, are
        // ignored and leave current and the page unchanged.
        if (index < 0 || index >= chapters.size()) {
            return;
        }
        current = index;
        webView.loadUrl(Uri.fromFile(chapters.get(index)).toString());
        // The label is 1-based: index 0 of 12 chapters shows "1 / 12".
        textPage.setText((index + 1) + " / " + chapters.size());
    }

    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnClose:
                    finish();
                    break;
                case R.id.btnPrev:
                    showChapter(current - 1);
                    break;
                case R.id.btnNext:
                    showChapter(current + 1);
                    break;
            }
        }
    };
}
