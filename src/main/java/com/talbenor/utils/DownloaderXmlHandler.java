/*
 * Parses a download config XML with a SAX handler into a Config. parse runs Android's Xml.parse
 * with UTF-8 on a fresh handler and returns the Config that startElement fills. A config element
 * sets the version, each file element adds a Config.File, and each part element attaches to the
 * last file added, or is dropped if no file came before it. Missing required attributes throw
 * SAXException, which ends the parse, and a missing size becomes -1.
 */
package com.talbenor.utils;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DownloaderXmlHandler extends DefaultHandler {
    
    /**
     * Filled during a single parse call; each parse builds its own handler.
     */
    Config config = new Config();
    
    public static Config parse(InputStream is) throws
    UnsupportedEncodingException, IOException, SAXException {
        DownloaderXmlHandler mHandler = new DownloaderXmlHandler();
        Xml.parse(is, Xml.findEncodingByName("Utf-8"), mHandler);
        return mHandler.config;
    }

    /**
     * Only parse creates instances.
     */
    private DownloaderXmlHandler() {
    }

    @Override
    public void startElement(String uri, String localName, final String qName,
            final Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        String version = null;
        if (localName.equals("config")) {
            config.version = getStringFromAttribute(attributes, "version");

        }else if(localName.equals("file")){
            final String src = attributes.getValue("", "src");
            final String dest = getStringFromAttribute(attributes, "dest");
            final String md5 = attributes.getValue("", "md5");
            // fileVersion is static, so each file element overwrites it, and it ends up holding
            // the last file's version.
            Config.fileVersion = getStringFromAttribute(attributes, "version");
            // An absent size becomes -1.
            long size = getLong(attributes, "size", -1);
            config.file.add(new Config.File(src, dest, md5, size));
        }else if(localName.equals("part")){
            final String src = attributes.getValue("", "src");
            final String md5 = attributes.getValue("", "md5");
            final long size = getLong(attributes, "size", -1);
            Log.d("DEBUG","in on startElement is a PART "+src+" "+md5+" "+size);
            int N = config.file.size();
            // A part belongs to the most recently declared file.
            if (N >0) config.file.get(N-1).part.add(new Config.File.Part(src, md5, size));
        }


        Log.d("DEBUG", "in on startElement "+version);

    }
    
    // Helpers
    private static String getStringFromAttribute(final Attributes attributes,
            final String localName) throws SAXException {
        // Attributes are read with an empty namespace URI.
        String result = attributes.getValue("", localName);
        if (result == null) {
            throw new SAXException("Expected attribute " + localName + "not found");
        }
        return result;
    }
    private static long getLong(final Attributes attributes, final String localName,
            long defaultValue) {
        String res = attributes.getValue("", localName);
        // A non-numeric value throws NumberFormatException instead of returning the default.
        return res == null ? defaultValue : Long.parseLong(res);

    }

}
