package com.calbelix.mobileiq.core;

import android.content.Context;
import android.text.TextUtils;

import com.calbelix.log.file.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Values parsed from asset XML files. strings holds String for string and String[] for
 * string-array, and both are keyed by the element's first attribute.
 */
public class StringResources {

	private static StringResources instance = new StringResources();

	private static final String TAG = "Resources";

	private final Map<String, Object> integers = new HashMap<String, Object>(),
			strings = new HashMap<String, Object>();

	private StringResources() {
	}

	public static StringResources getInstance() {
		return instance;
	}

	public static String getString(final String key) {
		return (String) instance.strings.get(key);
	}

	/**
	 * The default folder is loaded first, then the language folder, so localized entries overwrite
	 * same-named defaults. If the first open fails, the second is skipped because both share one
	 * try.
	 */
	private void loadResources(final Context context, final String lang,
			final String fileName) {
		InputStream defaultIn = null, langIn = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser;
			parser = factory.newPullParser();
			defaultIn = context.getAssets().open("values/" + fileName);
			parser.setInput(defaultIn, "utf-8");
			parseXml(parser);

			parser = factory.newPullParser();
			langIn = context.getAssets().open("values" + lang + "/" + fileName);
			parser.setInput(langIn, "utf-8");
			parseXml(parser);
		} catch (IOException e) {
			Logger.error(TAG, e.getMessage());
		} catch (XmlPullParserException e) {
			Logger.error(TAG, e.getMessage());
		} finally {
			closeQuietly(defaultIn);
			closeQuietly(langIn);
		}
	}

	private static void closeQuietly(final InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				Logger.error(TAG, e.getMessage());
			}
		}
	}

	private void parseXml(final XmlPullParser parser) {
		int type;

		try {
			type = parser.getEventType();

			StringBuilder parsingData = null;
			String parsingKey = "";
			String elemName;
			while (type != XmlPullParser.END_DOCUMENT) {
				elemName = parser.getName();
				switch (type) {
				case XmlPullParser.START_TAG:
					if ("integer".equals(elemName)) {
						integers.put(parser.getAttributeValue(0),
								Integer.parseInt(parser.nextText()));
					} else if ("string".equals(elemName)) {
						strings.put(parser.getAttributeValue(0),
								parser.nextText());
					} else if ("string-array".equals(elemName)) {
						parsingData = new StringBuilder();
						parsingKey = parser.getAttributeValue(0).trim();
					} else if ("item".equals(elemName)) {
						// Items are joined with spaces and later split on whitespace. For example,
						// items "a b" and "c" become ["a", "b", "c"].
						parsingData.append(parser.nextText() + " ");
					}
					break;
				case XmlPullParser.END_TAG:
					if ("string-array".equals(elemName)) {
						String dataTmp = parsingData.toString().trim();
						String array[] = dataTmp.split("\\s+");
						for (int i = 1; i < array.length; i++) {
							array[i] = array[i].trim();
						}
						strings.put(parsingKey, array);
						parsingKey = "";
						parsingData = null;
					}
					break;
				}
				type = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String[] getStringArray(String key) {
		return (String[]) instance.strings.get(key);
	}

	public static Integer getInteger(final String key) {
		return (Integer) instance.integers.get(key);
	}

	/**
	 * parameters.xml loads before strings.xml, so a string key defined in both ends up with the
	 * strings.xml value.
	 */
	public void load(final Context context) {
		loadResources(context, "", "parameters.xml");
		// 默认string
		strings.put("", "");
		loadResources(context, "", "strings.xml");
		String lang = Locale.getDefault().getLanguage();
		// For English this gives "-en", so the localized folder is "values-en".
		lang = "-" + lang;
		if (TextUtils.isEmpty(lang) || "-zh".equals(lang)) {
			return;
		}
		loadResources(context, lang, "strings.xml");
	}
}
