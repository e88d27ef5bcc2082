/*
 * Works on raw text using the first occurrence of each tag, and returns the input unchanged unless
 * all four tags are present and Righe opens first.
 */
package com.telbetix.kokos.polyglot.utils;

/**
 * Moves the Griglia section before the Righe section when Righe comes first
 */
public class ExbNormalizer {

    public static String normalize(String xml) {
        if(!xml.contains("<Griglia>") || !xml.contains("</Griglia>") ||
           !xml.contains("<Righe>")   || !xml.contains("</Righe>")) {
            return xml;
        }

        int startGriglia = xml.indexOf("<Griglia>");
        // End offsets point just past the closing tags: 10 and 8 are the lengths of "</Griglia>"
        // and "</Righe>".
        int endGriglia = xml.indexOf("</Griglia>") + 10;
        int startRighe = xml.indexOf("<Righe>");
        int endRighe = xml.indexOf("</Righe>") + 8;

        if (startRighe < startGriglia) {
            String init = xml.substring(0,startRighe);
            String griglia = xml.substring(startGriglia, endGriglia);
            String righe = xml.substring(startRighe, endRighe);
            String between = xml.substring(endRighe, startGriglia);
            String fin = xml.substring(endGriglia);

            // Example: "a<Righe>r</Righe>b<Griglia>g</Griglia>c" becomes
            // "a<Griglia>g</Griglia>b<Righe>r</Righe>c"; text before, between and after the
            // sections stays in place.
            return init+griglia+between+righe+fin;
        }
        
        return xml;
    }

}
