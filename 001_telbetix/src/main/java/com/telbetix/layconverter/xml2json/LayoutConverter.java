package com.telbetix.layconverter.xml2json;

import com.telbetix.layconverter.xml2json.dto.Layout;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class LayoutConverter {

    /**
     * Parses the XML with SAX, lets the handler build the layout, and returns it. Parser and I/O
     * errors propagate to the caller.
     */
    public static Layout getLayoutInstance(InputStream xml) throws Exception {

        LayoutConverterHandler handler = new LayoutConverterHandler();
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        // do not resolve external entities or DTDs
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser saxParser = saxParserFactory.newSAXParser();
        // The parser reads the raw bytes, so it decodes them with the encoding the document declares.
        saxParser.parse(new InputSource(xml), handler);
        return handler.getLayout();
    }    


}
