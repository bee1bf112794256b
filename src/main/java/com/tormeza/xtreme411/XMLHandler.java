package com.tormeza.xtreme411;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a web service reply such as
 * &lt;result&gt;&lt;status&gt;success&lt;/status&gt;&lt;response&gt;{...}&lt;/response&gt;&lt;/result&gt;
 * into a map of element name to that element's text (CDATA included), trimmed of surrounding
 * whitespace. characters() may deliver one text in several pieces, so each open element collects
 * its own.
 */
public class XMLHandler extends DefaultHandler {

    private final Map<String, String> data = new HashMap<String, String>();
    private final Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        texts.push(new StringBuilder());
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (!texts.isEmpty()) {
            texts.peek().append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Without namespace awareness the parser leaves localName empty and gives qName.
        String name = (localName == null || localName.length() == 0) ? qName : localName;
        data.put(name, texts.pop().toString().trim());
    }
}
