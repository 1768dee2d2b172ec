/*
 * Parses text from a string, file path, URL or stream with BonParser and converts the result to
 * native objects. Each method returns null when there is no text or when the top-level value is a
 * string. Only parseStream catches exceptions, and it returns null when one occurs.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.InputStream;

import net.jalsavo.papyrus.bon.BonParser;
import net.jalsavo.papyrus.bon.BonValue;

public class BKJsonParser
{
	public static Object parseText(String text)
	{
		Object object = null;
		
		if(text != null)
		{
			BonValue bonValue = BonParser.parse(text);
			// A bare string at the top level is rejected, so callers get null instead of a String.
			if(bonValue.isString() == false)
			{
				object = bonValue.toNative();
			}
		}
		
		return object;
	}
	
	public static Object parseContentsOfFile(String path)
	{
		Object object = null;
		
		String text = BKString.getStringWithContentsOfFile(path);
		if(text != null)
		{
			BonValue bonValue = BonParser.parse(text);
			if(bonValue.isString() == false)
			{
				object = bonValue.toNative();
			}
		}
		
		return object;
	}
	
	public static Object parseContentsOfURL(Uri url)
	{
		Object object = null;
		
		String text = BKString.getStringWithContentsOfURL(url);
		if(text != null)
		{
			BonValue bonValue = BonParser.parse(text);
			if(bonValue.isString() == false)
			{
				object = bonValue.toNative();
			}
		}
		
		return object;
	}
	
	public static Object parseStream(InputStream ins)
	{
		Object object = null;
		
		try {
            BonValue bonValue = BonParser.parse(ins);
            if(bonValue.isString() == false)
            {
                object = bonValue.toNative();
            }
		} catch(Exception e) {}
		
		return object;
	}
}
