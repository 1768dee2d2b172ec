/*
 * Compiles sbml books and pages, and parses documents, by driving the sbml Compiler or Parser with
 * a font factory, a resource loader and environment variables derived from the device's real
 * screen size and DPI. Each public static entry point builds a fresh instance. Each path stores
 * its font factory and resource loader in fields before it creates the Compiler or Parser, because
 * the delegate callbacks made during compilation read them. Image objects are sized through the
 * resource loader. Other objects are sized by PapyrusObjectView while the current object's node,
 * props and length resolver are held in fields for the PapyrusObjectHelper.Impl methods to read.
 */
package net.jalsavo.papyrus;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.StringUtils;
import net.jalsavo.papyrus.sbml.Book;
import net.jalsavo.papyrus.sbml.BookCompileParams;
import net.jalsavo.papyrus.sbml.Compiler;
import net.jalsavo.papyrus.sbml.Document;
import net.jalsavo.papyrus.sbml.FontSpec;
import net.jalsavo.papyrus.sbml.LengthResolver;
import net.jalsavo.papyrus.sbml.Node;
import net.jalsavo.papyrus.sbml.ObjectHelper;
import net.jalsavo.papyrus.sbml.Page;
import net.jalsavo.papyrus.sbml.PageCompileParams;
import net.jalsavo.papyrus.sbml.Parser;
import net.jalsavo.papyrus.sbml.PropMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Sbml;
import net.jalsavo.papyrus.sbml.ScreenSpec;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusCompiler
    implements net.jalsavo.papyrus.sbml.Compiler.Delegate,
        PapyrusObjectHelper.Impl {

    /**
     * Set at the start of every compile or parse path; getTextWithContentsOfFileNamed and
     * getImageSize call through mResourceLoader, so it has to be set before the Compiler or Parser
     * starts asking for files or images.
     */
    private PapyrusFontFactory mFontFactory;
    private PapyrusResourceLoader mResourceLoader;

    /**
     * Only compileBook_ assigns mLandscape, so image sizes requested on the other paths see the
     * value false.
     */
    private boolean mLandscape;
    private boolean mTwoSided;

    /**
     * Created on the first non-image object and reused for every later object measured by this
     * instance.
     */
    private PapyrusObjectHelper mObjectHelper;
    /**
     * These three hold the object being measured only while getObjectSize calls into
     * PapyrusObjectView; the Impl methods read them, so outside that call they are null.
     */
    private LengthResolver mLengthResolver;
    private Node mObjectNode;
    private PropMap mObjectProps;

    /**
     * Returns null, after logging, when the book.bon parameters can't be loaded or when
     * compilation fails.
     */
    public static Book compileBook(PapyrusBook book,
                                   PapyrusBook.Orientation orientation)
    {
        PapyrusCompiler compiler = new PapyrusCompiler();
        return compiler.compileBook_(book, orientation);
    }

    /**
     * Picks the named document, or the main one, and compiles one section of it to the given page
     * size; returns null if no section has that id.
     */
    public static Page compilePage(PapyrusBook book,
                                   String section,
                                   String documentName,
                                   Size pageSize)
    {
        PapyrusCompiler compiler = new PapyrusCompiler();
        return compiler.compilePage_(book, section, documentName, pageSize);
    }

    /**
     * Compiles a section of an already parsed page with the page's own font factory and resource
     * loader; returns null if the section id isn't found.
     */
    public static Page compilePage(PapyrusPage page,
                                   String section,
                                   Size pageSize)
    {
        PapyrusCompiler compiler = new PapyrusCompiler();
        return compiler.compilePage_(page, section, pageSize);
    }

    /**
     * Wraps the single string as the only element of the array the file-name overload takes, so
     * both go through the same PageCompileParams path.
     */
    public static Page compilePage(String text,
                                   PapyrusFontFactory fontFactory,
                                   PapyrusResourceLoader resourceLoader,
                                   HashMap<String, String> variables,
                                   Size pageSize)
    {
        PapyrusCompiler compiler = new PapyrusCompiler();
        return compiler.compilePage_(
                new String[] { text }, fontFactory, resourceLoader, variables,
                pageSize);
    }

    public static Page compilePage(String[] fileNames,
                                   PapyrusFontFactory fontFactory,
                                   PapyrusResourceLoader resourceLoader,
                                   HashMap<String, String> variables,
                                   Size pageSize)
    {
        PapyrusCompiler compiler = new PapyrusCompiler();
        return compiler.compilePage_(
                fileNames, fontFactory, resourceLoader, variables, pageSize);
    }

    /**
     * Parses the files into a Document without laying out pages, using the book's default font
     * factory and the environment for the given orientation.
     */
    public static Document parseDocument(String[] fileNames,
                                         PapyrusBook book,
                                         PapyrusBook.Orientation orientation)
    {
        PapyrusCompiler compiler = new PapyrusCompiler();
        return compiler.parseDocument_(fileNames, book, orientation);
    }

    protected Book compileBook_(PapyrusBook book,
                                PapyrusBook.Orientation orientation)
    {
        mFontFactory = book.getFontFactoryForOrientation(orientation);
        mResourceLoader = book.getResourceLoader();

        String bonPath = BKString.getStringByAppendingPathComponent(
                book.getResourcePath(), "book.bon");
        ArrayList<String> layoutNames =
            PapyrusBook.getLayoutNamesForOrientation(orientation);
        // The layout size is the whole real screen turned to the requested orientation, so the
        // screen spec doesn't depend on how the device is currently held.
        Size layoutSize = getLayoutSizeForOrientation(orientation);
        ScreenSpec screenSpec = getScreenSpecForPageSize(layoutSize);

        BookCompileParams cparams = BookCompileParams.load(
                bonPath, layoutNames, screenSpec);
        // A null result means book.bon or its layouts could not be loaded, and nothing is
        // compiled.
        if (cparams == null) {
            Log.e("PapyrusBook",
                    "failed to load book information from: '" +
                    book.getIdentifier() + "'");
            return null;
        }

        // Images are measured with the variants for this orientation.
        mLandscape = orientation == PapyrusBook.Orientation.LANDSCAPE;

        // The shared base properties are added to the props read from book.bon before compiling.
        cparams.props.putAll(PapyrusBook.getBaseProperties());

        // With a margin scale of 0.5, a top margin of 40 becomes 20, and both gutters shrink the
        // same way; a scale of exactly 1 leaves the loaded layout untouched.
        if (book.getMarginScale() != 1) {
            Book.Layout l = cparams.layout;
            l.pageMarginTop *= book.getMarginScale();
            l.pageMarginBottom *= book.getMarginScale();
            l.pageMarginLeft *= book.getMarginScale();
            l.pageMarginRight *= book.getMarginScale();
            l.pageGutterLeft *= book.getMarginScale();
            l.pageGutterRight *= book.getMarginScale();
            cparams.layout = l;
        }

        PropMap envVars = getEnvVarsForOrientation(orientation);

        // The book's SBML version string is parsed as a float, so a non-numeric version makes
        // Float.parseFloat throw NumberFormatException here.
        Compiler compiler = new Compiler(
                this,
                Float.parseFloat(book.getSbmlVersion()),
                mFontFactory,
                envVars);
        Book result = compiler.compileBook(cparams);
        if (result == null) {
            // The failure log lists the orientation's layout names joined by ", ", e.g. "book
            // compilation failed [a, b]" for two layouts.
            ArrayList<String> names = new ArrayList<>();
            for (String layoutName : layoutNames) {
                names.add(layoutName);
            }
            Log.e("PapyrusBook",
                    "book compilation failed [" +
                    StringUtils.joinValues(names, ", ") + "]");
            return null;
        }

        return result;
    }

    protected Page compilePage_(PapyrusBook book,
                                String section,
                                String documentName,
                                Size pageSize)
    {
        Document doc = getDocumentForBook(book, documentName);

        Section sectionNode = doc.findSectionById(section);
        if (sectionNode != null) {
            // Unlike compileBook_, this uses the book's default font factory and portrait
            // environment variables whatever the page size is.
            mFontFactory = book.getFontFactory();
            mResourceLoader = book.getResourceLoader();

            PropMap envVars = getEnvVarsForLandscape(false);

            Compiler compiler = new Compiler(
                    this,
                    Float.parseFloat(book.getSbmlVersion()),
                    mFontFactory,
                    envVars);
            Page.Layout layout = getPageLayoutForPageSize(pageSize);
            return compiler.compilePage(sectionNode, layout);
        }

        return null;
    }

    protected Page compilePage_(PapyrusPage page,
                                String section,
                                Size pageSize)
    {
        Section sectionNode =
            page.getImpl().getDocument().findSectionById(section);
        if (sectionNode != null) {
            mFontFactory = page.getFontFactory();
            mResourceLoader = page.getResourceLoader();

            PropMap envVars = getEnvVarsForLandscape(false);

            // The version comes from Sbml rather than from a book, since a PapyrusPage is compiled
            // here without one.
            Compiler compiler = new Compiler(
                    this, Float.parseFloat(Sbml.getSbmlVersion()),
                    mFontFactory, envVars);
            Page.Layout layout = getPageLayoutForPageSize(pageSize);
            return compiler.compilePage(sectionNode, layout);
        }

        return null;
    }

    protected Page compilePage_(String[] fileNames,
                                PapyrusFontFactory fontFactory,
                                PapyrusResourceLoader resourceLoader,
                                HashMap<String, String> variables,
                                Size pageSize)
    {
        mFontFactory = fontFactory;
        mResourceLoader = resourceLoader;

        ScreenSpec screenSpec = getScreenSpecForPageSize(pageSize);
        // Here the given page size drives the screen spec, while compileBook_ uses the full screen
        // size.
        PageCompileParams cparams = new PageCompileParams(fileNames, screenSpec);
        cparams.props.putAll(PapyrusPage.getBaseProperties());

        // On this path the orientation comes from the caller's "ORIENTATION" variable rather than
        // from an Orientation argument.
        PropMap envVars = getEnvVarsWithVariables(variables);

        Compiler compiler = new Compiler(
                this, Float.parseFloat(Sbml.getSbmlVersion()),
                mFontFactory, envVars);
        return compiler.compilePage(cparams);
    }

    protected Document parseDocument_(String[] fileNames,
                                      PapyrusBook book,
                                      PapyrusBook.Orientation orientation)
    {
        mFontFactory = book.getFontFactory();
        mResourceLoader = book.getResourceLoader();

        Parser parser = new Parser(this, Float.parseFloat(book.getSbmlVersion()));
        // Root props start from the book's base properties and envVars carry the orientation, so
        // conditions in the parsed files see the same environment as a compile in that
        // orientation.
        PropMap rootProps = new PropMap(PapyrusBook.getBaseProperties());
        PropMap envVars = getEnvVarsForOrientation(orientation);

        return parser.parseFiles(fileNames, rootProps, envVars);
    }

    /**
     * Returns the document with the given name if the book has one; a null or empty name, or a
     * name the book doesn't know, yields the main document.
     */
    private Document getDocumentForBook(PapyrusBook book,
                                        String name)
    {
        Document doc;

        if (name != null && name.length() > 0) {
            doc = book.getDocumentNamed(name);
            if (doc == null) {
                // The specified document was not found.
                // Fallback to the main document.
                doc = book.getDocument();
            }
        } else {
            doc = book.getDocument();
        }

        return doc;
    }

    private PropMap getEnvVarsForOrientation(PapyrusBook.Orientation orientation) {
        return getEnvVarsForLandscape(orientation == PapyrusBook.Orientation.LANDSCAPE);
    }

    private PropMap getEnvVarsWithVariables(HashMap<String, String> variables) {
        // Only the exact, case-sensitive value "landscape" selects landscape; any other value
        // picks portrait.
        boolean landscape =
            BKString.safeString(BKHashMap.getStringForKey(variables, "ORIENTATION")).equals("landscape");
        PropMap envVars = getEnvVarsForLandscape(landscape);
        // Caller variables are added after the generated ones, so a caller entry with the same
        // key, for example SCREEN_SIZE, replaces the computed value.
        envVars.putAll(variables);
        return envVars;
    }

    /**
     * Width and height are taken as the shorter and longer screen sides so they don't depend on
     * rotation, then converted to inches with the screen DPI; a 1080 by 1920 screen at 480 dpi
     * gives w 2.25, h 4.0 and a diagonal of about 4.589.
     */
    private PropMap getEnvVarsForLandscape(boolean landscape) {
        Size screenSize = BaseKit.getRealScreenSize();

        float screenWidth = Math.min(screenSize.width, screenSize.height);
        float screenHeight = Math.max(screenSize.width, screenSize.height);

        double ppi = BaseKit.getScreenDPI();
        double w = screenWidth / ppi;
        double h = screenHeight / ppi;
        double s = Math.sqrt(Math.pow(w, 2.0) + Math.pow(h, 2.0));

        // Adding 0.5 and truncating rounds half up: the diagonal to one decimal (4.589 becomes
        // 4.6), width and height to two; the diagonal is computed before w and h are rounded.
        s = (int)(s * 10.0 + 0.5) / 10.0;
        w = (int)(w * 100.0 + 0.5) / 100.0;
        h = (int)(h * 100.0 + 0.5) / 100.0;

        PropMap envVars = new PropMap();
        // DEVICE takes one of two fixed labels depending on whether BaseKit reports a tablet.
        envVars.put("DEVICE", BaseKit.isTablet() ? "iPad" : "iPhone");
        envVars.put("ORIENTATION", landscape ? "landscape" : "portrait");
        envVars.put("OS", "Android");
        // The ratio is the longer side over the shorter, so it is at least 1; 4.0 / 2.25 gives
        // "1.777778", since %f prints six decimals with the default locale's decimal separator.
        envVars.put("SCREEN_RATIO", String.format("%f", Math.max(w, h) / Math.min(w, h)));
        envVars.put("SCREEN_SIZE", String.format("%f", s));
        envVars.put("SCREEN_WIDTH", String.format("%f", w));
        envVars.put("SCREEN_HEIGHT", String.format("%f", h));

        return envVars;
    }

    /**
     * Landscape puts the longer screen side in width: a 1080 by 1920 screen gives 1920 by 1080,
     * and portrait gives 1080 by 1920, however the device is held.
     */
    private Size getLayoutSizeForOrientation(PapyrusBook.Orientation orientation) {
        Size s = BaseKit.getRealScreenSize();
        float w, h;
        if (orientation ==
                PapyrusBook.Orientation.LANDSCAPE)
        {
            w = Math.max(s.width, s.height);
            h = Math.min(s.width, s.height);
        } else {
            w = Math.min(s.width, s.height);
            h = Math.max(s.width, s.height);
        }
        return new Size(w, h);
    }

    /**
     * Takes the page size as given and adds the status bar height and bottom screen edge from
     * BaseKit.
     */
    private Page.Layout getPageLayoutForPageSize(Size pageSize) {
        Page.Layout layout = new Page.Layout();
        layout.width = pageSize.width;
        layout.height = pageSize.height;
        layout.statusBarHeight = BaseKit.getStatusBarHeight();
        layout.edgeBottom = BaseKit.getScreenEdgeBottom();
        return layout;
    }

    private ScreenSpec getScreenSpecForPageSize(Size pageSize) {
        ScreenSpec spec = new ScreenSpec();
        spec.width = pageSize.width;
        spec.height = pageSize.height;
        // Density is the raw densityDpi; scale stays 1, and dpFactor is the pixel count of one dp.
        spec.density = BaseKit.getDisplayMetrics().densityDpi;
        spec.scale = 1.0f;
        spec.dpFactor = DisplayUtils.DP2PX(1.0f);
        spec.statusBarHeight = BaseKit.getStatusBarHeight();
        spec.edgeBottom = BaseKit.getScreenEdgeBottom();
        return spec;
    }

    //
    // Compiler.Delegate
    //

    @Override
    public String getTextWithContentsOfFileNamed(Parser parser, String fileName) {
        // Resolves the name through the resource loader and returns null without reading anything
        // when no path is found.
        String path = mResourceLoader.getResourcePathWithName(fileName);
        return path != null
                ? mResourceLoader.getStringWithContentsOfFile(path)
                : null;
    }

    @Override
    public Size getObjectSize(Compiler compiler,
                              Rect bounds,
                              LengthResolver lengthResolver,
                              Node objectNode,
                              String objectType,
                              PropMap objectProps)
    {
        // Image objects are measured by name through the resource loader, bypassing the object
        // helper and using the orientation flag set by compileBook_.
        if (objectType.equals("sbml:image")) {
            String imageName;
            if (objectType.charAt(0) == 'b') {
                imageName = objectProps.get("image");
            } else {
                imageName = objectProps.get("filename");
            }
            return getImageSize(imageName);
        }

        Size objSize;

        if (mObjectHelper == null)
            mObjectHelper = new PapyrusObjectHelper(this);

        // The helper is built with this object as its Impl, so its lookups read these fields; they
        // are set just before sizing and cleared right after, so no later lookup sees this object.
        mLengthResolver = lengthResolver;
        mObjectNode = objectNode;
        mObjectProps = objectProps;
        objSize = PapyrusObjectView.getSizeForType(
            objectType, mObjectHelper, bounds);
        mLengthResolver = null;
        mObjectNode = null;
        mObjectProps = null;

        return objSize;
    }

    @Override
    public Size getObjectOutline(Compiler compiler,
                                 String objectType,
                                 PropMap objectProps,
                                 boolean closed,
                                 Vector<Float> oov)
    {
        return null;
    }

    @Override
    public Rect getBoundary() {
        return new Rect(0.0f, 0.0f, 0.0f, 0.0f);
    }

    @Override
    public Size getImageSize(String useName) {
        // The returned size depends on the stored landscape and two-sided flags as well as on the
        // name.
        return mResourceLoader.getSizeForImageNamed(useName, mLandscape, mTwoSided);
    }

    //
    // PapyrusObjectHelper.Impl
    //

    @Override
    public float resolveLength(String expr, String defaultUnit) {
        // Lengths are resolved against the node of the object currently being sized.
        return mLengthResolver.resolveLength(mObjectNode, expr, defaultUnit);
    }

    @Override
    public String getProperty(String name) {
        return mObjectProps.get(name);
    }

    @Override
    public FontSpec getFontSpec() {
        // Builds the font spec from the current object's node and props.
        return ObjectHelper.makeFontSpec(mObjectNode, mObjectProps);
    }

    @Override
    public PapyrusFontFactory getFontFactory() {
        return mFontFactory;
    }
}
