package com.telbetix.runtimeproto.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IteratorFileTxt implements Iterator {
    BufferedReader reader;
    public IteratorFileTxt(String fileName, String path) throws IOException {
        //read from input
        InputStream inputStream;
        try{
            // The file is looked up in path, and the classpath is tried when the file
            // is not found.
            inputStream = new FileInputStream(new File(path, fileName));
        }catch (FileNotFoundException ex){
            //not found in the given path: read it from the classpath
            inputStream = getClass().getClassLoader().getResource(fileName).openStream();
        }
        this.reader = new BufferedReader(new InputStreamReader(inputStream));
    }

    @Override
    public String next() {
        try {
            // Returns one line per call without its terminator. At end of input the reader is
            // closed, so a later call throws IOException, which is logged and returns null.
            String line = reader.readLine();
            if (line != null) {
                return line;
            } else {
                reader.close();
                return null;
            }
        } catch (IOException ex) {
            // Read errors are logged and reported as end of input.
            Logger.getLogger(IteratorFileTxt.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

}
