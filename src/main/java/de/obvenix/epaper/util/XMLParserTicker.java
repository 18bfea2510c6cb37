/*
 * Parses a whole XML string into a DOM Document with default factory settings.
 */
package de.obvenix.epaper.util;

import android.util.Log;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses a ticker feed (XML) into a DOM document.
 */
public class XMLParserTicker {

    public Document getDomElement(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            Log.e("XMLParserTicker", String.valueOf(e.getMessage()));
            return null;
        }
    }
}
