/*
 * Turns an XML document into nested HashMaps. The three static entry points read a string, a file
 * or a URL into text, and that text goes through parseStream, which drives a namespace-aware pull
 * parser. Start, text and end events build the tree. mDictStack holds the chain of open element
 * maps. mTextInProgress collects character data until the next end tag writes it into the
 * innermost open map. Each call creates a fresh instance, so this state is never shared between
 * parses.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BKXmlParser {
	private HashMap<String, Object> mXmlDom;
	private ArrayList<HashMap<String, Object>> mDictStack;
	private StringBuilder mTextInProgress;
	private HashMap<String, String> mNamespaces;
	private Exception mParseError;

	public static Object parseText(String text, HashMap<String, String> namespaces) {
		BKXmlParser sharedInstance = new BKXmlParser();
		sharedInstance.setNamespaces(namespaces);

		return sharedInstance.parseText_(text, namespaces);
	}

	public static Object parseContentsOfFile(String file, HashMap<String, String> namespaces) {
		BKXmlParser sharedInstance = new BKXmlParser();
		sharedInstance.setNamespaces(namespaces);

		return sharedInstance.parseContentsOfFile_(file, namespaces);
	}

	public static Object parseContentsOfURL(Uri url, HashMap<String, String> namespaces) {
		BKXmlParser sharedInstance = new BKXmlParser();
		sharedInstance.setNamespaces(namespaces);

		return sharedInstance.parseContentsOfURL_(url, namespaces);
	}

	private void setNamespaces(HashMap<String, String> namespaces) {
		mNamespaces = namespaces;
	}

    /**
     * getBytes() encodes with the platform default charset. parseStream passes a null encoding, so
     * the parser detects the encoding from those bytes.
     */
    private Object parseText_(String text, HashMap<String, String> namespaces) {
		InputStream stream = new ByteArrayInputStream(text.getBytes());
		if (stream != null)
			return parseStream(stream, namespaces);
		return null;
	}

    private Object parseContentsOfFile_(String file, HashMap<String, String> namespaces) {
		String string = BKString.getStringWithContentsOfFile(file);
		if (string != null)
			return parseText_(string, namespaces);
		return null;
	}

    private Object parseContentsOfURL_(Uri url, HashMap<String, String> namespaces) {
		String string = BKString.getStringWithContentsOfURL(url);
		if (string != null)
			return parseText_(string, namespaces);
		return null;
	}

	/**
	 * The stack starts holding only the root map, so the first element lands directly under the
	 * root. For example, <a x="1"><b>hi</b><b/></a> yields {a={__attrs__={x=1}, b=[{__attrs__={},
	 * __text__=hi}, {__attrs__={}}]}}.
	 */
	private Object parseStream(InputStream stream, HashMap<String, String> namespaces) {
		mXmlDom = new HashMap<String, Object>();
		mDictStack = new ArrayList<HashMap<String, Object>>(BKArrayList.getArrayWithObjects(mXmlDom));
		mParseError = null;

		try {
			XmlPullParser parser = createParser();
			parser.setInput(stream, null);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.END_DOCUMENT:
						didEndDocument();
						break;
					case XmlPullParser.START_TAG:
						didStartElement(parser.getName(), parser.getNamespace(), getAttributeDict(parser));
						break;
					case XmlPullParser.END_TAG:
						didEndElement(parser.getName(), parser.getNamespace(), getAttributeDict(parser));
						break;
					case XmlPullParser.TEXT:
						didFoundCharacters(parser.getText());
						break;
						default:
				}

				eventType = parser.next();
			}
		}
		catch (Exception e) {
			mParseError = e;
		}

		mDictStack = null;
		return (mParseError == null) ? mXmlDom : null;
	}

	/**
	 * Top-level elements are stored as a single map. Nested elements are stored as lists keyed by
	 * name, so repeated siblings are all kept in document order.
	 */
	private void didStartElement(String elementName, String namespaceURI, HashMap<String, Object> attributesDict) {
		HashMap<String, Object> parentDict = (HashMap<String, Object>)BKArrayList.getLastObject(mDictStack);
		HashMap<String, Object> elementDict = new HashMap<String, Object>();

		// The namespace URI is lower-cased before lookup, so the keys in mNamespaces must be lower
		// case. When a prefix is found, the key becomes "prefix:local". When no prefix is found,
		// the bare local name is used.
		if (mNamespaces != null && namespaceURI != null) {
			String namespace = BKHashMap.getStringForKey(mNamespaces, namespaceURI.toLowerCase());
			if (namespace != null)
				elementName = String.format("%s:%s", namespace, elementName);
		}

		elementDict.put("__attrs__", attributesDict);
		if (mDictStack.size() > 1) {
			ArrayList<HashMap<String, Object>> dictArray = (ArrayList<HashMap<String, Object>>)parentDict.get(elementName);
			if (dictArray == null) {
				dictArray = new ArrayList<HashMap<String, Object>>();
				parentDict.put(elementName, dictArray);
			}
			dictArray.add(elementDict);
		} else {
			parentDict.put(elementName, elementDict);
		}

		mDictStack.add(elementDict);
	}

	private void didFoundCharacters(String string) {
		if (mTextInProgress == null)
			mTextInProgress = new StringBuilder();
		mTextInProgress.append(string);
	}

	/**
	 * Only the stack decides which map is closed; the element name and attributes passed in are
	 * not used here.
	 */
	private void didEndElement(String elementName, String namespaceURI, HashMap<String, Object> attributesDict) {
		HashMap<String, Object> dictInProgress = (HashMap<String, Object>)BKArrayList.getLastObject(mDictStack);

		// An element with no character data since the last end tag gets no "__text__" key at all,
		// not an empty string.
		if (mTextInProgress != null) {
			String trimmedText = BKString.getStringByTrimmingWhitespaces(mTextInProgress.toString());
			dictInProgress.put("__text__", trimmedText);
		}

		BKArrayList.removeLastObject(mDictStack);
		// Resetting here keeps text that follows a closing tag from being joined to text before
		// it.
		mTextInProgress = null;
	}

	private void didEndDocument() {
		mTextInProgress = null;
	}

	private XmlPullParser createParser()
		throws XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespace awareness on, getName returns the local name and getNamespace returns the
		// URI that didStartElement maps to a prefix.
		factory.setNamespaceAware(true);

		return factory.newPullParser();
	}

	/**
	 * Keys are local attribute names with no namespace, so two attributes that share a local name
	 * overwrite each other.
	 */
	private HashMap<String, Object> getAttributeDict(XmlPullParser parser) {
		HashMap<String, Object> attributeDict = new HashMap<String, Object>();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			attributeDict.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		return attributeDict;
	}
}
