/*
 * Builds a tree of XML elements in memory and prints it as indented markup. Attributes are kept in
 * a TreeMap, so they are written in name order. Children keep their insertion order and are
 * written two spaces deeper than their parent. Text children are anonymous subclasses that print
 * only their escaped content.
 */
package com.norralio.tools.clover.reporters.xml;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class XmlElement {
	private String tagName;

	private TreeMap attributes = new TreeMap();

	private List children = new LinkedList();

	protected XmlElement() {
		// do nothing... for textNodes
	}

	public XmlElement(String tagName) {
		this.tagName = tagName;
	}

	public void addChild(XmlElement e) {
		children.add(e);
	}

	public void addText(String text) {
		// Uses the no-tag constructor, and its own write never reads tagName; the text is printed
		// without indent or line break.
		children.add(new XmlElement() {

			private String content;

			{
				content = text;
			}

			public void write(PrintWriter out, String indent)
					throws IOException {
				out.print(escape(content));
			}
		});
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public void write(PrintWriter out, String indent) throws IOException {
		out.print(indent + "<" + tagName);
		writeAttributes(out);
		out.println(">");

		for (Iterator it = children.iterator(); it.hasNext();) {
			XmlElement e = (XmlElement) it.next();
			e.write(out, indent + "  ");
		}

		out.println(indent + "</" + tagName + ">");
	}

	private void writeAttributes(PrintWriter out) {
		String val = null;
		for (Iterator it = attributes.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			val = (String) attributes.get(key);
			out.print(" " + key + "=\"" + escape(val) + "\"");
		}
	}

	// replaces the characters that would break the XML markup
	private static String escape(String s) {
		// Attribute values sit in double quotes, so escaping the double quote is enough and a
		// single quote passes through. For example, a<b becomes a&lt;b. A null value comes back as
		// null, and string concatenation then prints it as null.
		if (s == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&':
				buf.append("&amp;");
				break;
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '"':
				buf.append("&quot;");
				break;
			default:
				buf.append(ch);
			}
		}
		return buf.toString();
	}
}
