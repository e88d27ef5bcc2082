/*
 * Maps type TXT to a line iterator over fileName.txt and PROP to a properties iterator over
 * fileName.properties. Any other type returns null.
 */
package com.telbetix.runtimeproto.core;

import java.io.FileNotFoundException;
import java.io.IOException;

public class IteratorFactory {
     public Iterator getIterator(String type, String path, String fileName) throws FileNotFoundException, IOException {
         if (type.equals("TXT")) {
             return new IteratorFileTxt(fileName+ ".txt", path);
         }else if (type.equals("PROP")) {
             return new IteratorFileProp(fileName+ ".properties", path);
         }
     return null; 
     }
}
