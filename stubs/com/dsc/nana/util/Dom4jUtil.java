/*
 * Stand-in for the BPM product's com.dsc.nana.util.Dom4jUtil: only the members the tools call.
 * dom4j does the parsing and the pretty printing.
 */
package com.dsc.nana.util;

import java.io.IOException;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class Dom4jUtil {

    public static Document buildXmlDoc(String pXml) throws DocumentException {
        return DocumentHelper.parseText(pXml);
    }

    public static String toPrettyXml(Document pDocument) throws IOException {
        StringWriter tWriter = new StringWriter();
        XMLWriter tXmlWriter = new XMLWriter(tWriter, OutputFormat.createPrettyPrint());
        tXmlWriter.write(pDocument);
        tXmlWriter.close();
        return tWriter.toString();
    }
}
