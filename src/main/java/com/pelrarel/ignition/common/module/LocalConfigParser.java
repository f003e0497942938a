/*
 * Reads an XML file from the app's assets with a pull parser and flattens it into a map keyed by
 * top-level element name. The resources root is not tracked, so its children count as top level.
 * Each top-level element's value collects "name=value;" pairs from its own attributes and those of
 * its nested elements, with "|" between nested groups. Parse or read errors are printed, and the
 * map built up to that point is returned.
 */
package com.pelrarel.ignition.common.module;

import android.util.Xml;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LocalConfigParser
{
	public static Map<String, String> parseAppConfig(String appConfigFilePath)
	{
		Map<String, String> appConfigMap = new HashMap<String, String>();
		// Holds the open element names below resources; when a pop empties it, a top-level element
		// has just closed.
		Stack<String> tagStack = new Stack<String>();
		
		XmlPullParser parser = Xml.newPullParser();
		
		try
		{
			InputStream inputStreamFromAssets = IgnitionApp.getContext().getResources().getAssets().open(appConfigFilePath);
			parser.setInput(inputStreamFromAssets, "utf-8");
			
			int eventType = parser.getEventType();
			String stringBuffer = null;
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				switch (eventType) 
				{
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String startTagName = parser.getName();
						if(!startTagName.equals("resources"))
						{
							tagStack.push(startTagName);
						}
						
						// Attributes are appended in document order, so for <dvir a="1"><x
						// b="2"/></dvir> the buffer becomes "a=1;b=2;" before any end tag.
						for(int attrIdx = 0; attrIdx<parser.getAttributeCount(); attrIdx++)
						{
							String attributeName = parser.getAttributeName(attrIdx);
							String attributeValue = parser.getAttributeValue(attrIdx);
							
							if(StringUtils.isEmpty(stringBuffer))
								stringBuffer = attributeName + "=" + attributeValue + ";";
							else
								stringBuffer += attributeName + "=" + attributeValue + ";";
						}
						break;
					case XmlPullParser.END_TAG:
						// End tags that don't match the top of the stack (compared ignoring case)
						// are ignored and leave the buffer unchanged.
						if(!tagStack.isEmpty() && parser.getName().equalsIgnoreCase(tagStack.peek()))
						{
							String tagName = tagStack.pop();
							// An element with no attributes anywhere inside it leaves the buffer
							// empty and gets no map entry; a repeated top-level name overwrites
							// the earlier entry.
							if(tagStack.isEmpty() && !StringUtils.isEmpty(stringBuffer))
							{
								// Strips the "|" added when the last nested child closed, so
								// "a=1;b=2;|" is stored as "a=1;b=2;".
								if("|".equals(StringUtils.right(stringBuffer, 1)))
								{
									stringBuffer = stringBuffer.substring(0, stringBuffer.length() - 1);
								}
								
								appConfigMap.put(tagName, stringBuffer);
								// Cleared so the next top-level element starts a fresh value.
								stringBuffer = null;
							}
							else if(!StringUtils.isEmpty(stringBuffer))
							{
								// separate the attributes of nested elements
								stringBuffer += "|";
							}
						}
						break;
					default:
						break;
				}
				eventType = parser.next();
			}
		} 
		catch (XmlPullParserException e) 
		{
			e.printStackTrace();
		}	
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return appConfigMap;
	}
}
