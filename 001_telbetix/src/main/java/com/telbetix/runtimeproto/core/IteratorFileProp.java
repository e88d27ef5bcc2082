package com.telbetix.runtimeproto.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

public class IteratorFileProp implements Iterator {

    Properties prop = new Properties();
    Enumeration<?> keyList;
    int count;

    public IteratorFileProp(String fileName, String path) throws IOException {
         //Read input from a properties file
        InputStream propConfigFileInputStream;
        try{
            // The file is looked up in path. If the classpath fallback is missing too,
            // getResource returns null and openStream throws NullPointerException.
            propConfigFileInputStream = new FileInputStream(new File(path, fileName));
        }catch (FileNotFoundException ex){
            //not found in the given path: read it from the classpath
            propConfigFileInputStream = getClass().getClassLoader().getResource(fileName).openStream();
        }
        prop.load(propConfigFileInputStream);
        keyList = prop.propertyNames();
        // Values are read by key i1, i2, ... in number order, not in file order.
        count = 1;
    }

    @Override
    public String next() {
        if (keyList.hasMoreElements()) {
            // hasMoreElements is never advanced, so iteration ends only when key i<count> is
            // missing and getProperty returns null, or at once if the file is empty.
            return prop.getProperty("i" + count++);
        } else {
            return null;
        }
    }
    
}
