/*
 * Looks up a field's type list in a properties file under src/main/resources/dds/properties,
 * relative to the working directory. It returns the comma-split value, or null when the file
 * cannot be read.
 */
package com.telbetix.runtimeproto.core;

import com.telbetix.dbnative.model.Field;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ProgramExecutorUtils {
	
    public static String[] typeFieldFromProperties(String nameFileProperties, Field field) {
    	String[] typeField = null;
		try (InputStream input = new FileInputStream("src/main/resources/dds/properties/" + nameFileProperties)) {
			Properties prop = new Properties();

			// load a properties file
			prop.load(input);

			// get the property value
			String nameField = "field." + "VÂ" + field.getName().substring(1);
			typeField = prop.getProperty(nameField).split(",");

		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return typeField;
	}

}
