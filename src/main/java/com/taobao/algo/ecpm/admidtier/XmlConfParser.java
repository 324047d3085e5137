/*
 * Parses an XML file into a DOM once and answers lookups on its message elements: a message's pb
 * class name, and the map from doc keys to pb field names. Each lookup scans the message elements
 * for the first one whose name matches and throws IllegalArgumentException when none does.
 */
package com.taobao.algo.ecpm.admidtier;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// reads the pb mapping conf: <message name="..." class="..."> with <field doc="..." pb="..."/> entries
public class XmlConfParser 
{
	private Document doc;
	public XmlConfParser(String file) throws Exception 
	{
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
	}

	private Element getMessage(String message)
	{
		NodeList messages = doc.getElementsByTagName("message");
		for(int i = 0; i < messages.getLength(); ++i)
		{
			Element elem = (Element)messages.item(i);
			// The first match wins, so a later message with the same name is never seen.
			if(elem.getAttribute("name").equals(message))
			{
				return elem;
			}
		}
		throw new IllegalArgumentException("no message [" + message + "] in the pb conf.");
	}

	// the binary class name of the message, for Class.forName
	public String getPBClassName(String message)
	{
		return getMessage(message).getAttribute("class");
	}

	// doc key -> pb field name
	public Map<String, String> getPBDocMap(String message)
	{
		Map<String, String> docPbKeyMap = new HashMap<String, String>();
		// Matches field elements at any depth under the message.
		NodeList fields = getMessage(message).getElementsByTagName("field");
		for(int i = 0; i < fields.getLength(); ++i)
		{
			Element field = (Element)fields.item(i);
			// When a doc attribute repeats, the pb name of its last field is kept.
			docPbKeyMap.put(field.getAttribute("doc"), field.getAttribute("pb"));
		}
		return docPbKeyMap;
	}
}
