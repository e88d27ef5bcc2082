package com.telbetix.kokos.me;

import java.io.InputStream;
import java.util.Properties;

/**
 * Utility class providing information about the version and revision of the MicroExecutor.
 */
public class Metadata {
  /** Version of the executor */
  public static final String VERSION;
  /** Revision of the executor */
  public static String REVISION;

  // Populate VERSION and REVISION fields from properties file available as a resource
  static {
    // A missing resource is not an error: props stay empty and both fields default to the empty
    // string.
    try (InputStream in =
        Metadata.class
            .getClassLoader()
            .getResourceAsStream("META-INF/com.telbetix.kokos.me-version.properties")) {
      // Get hold of property file in resources
      Properties props = new Properties();
      if (in != null) props.load(in);

      // Retrieve Version
      VERSION = props.getProperty("Me-Java-Rpgle-Std-Project-Version", "");
      // Retrieve revision id and truncate to the first 7 characters, if necessary
      String revision = props.getProperty("Me-Java-Rpgle-Std-Revision-Id", "");
      // Ids of 7 or more characters keep only the first 7, so a 40-character id becomes 7
      // characters; shorter ids are kept whole.
      if (revision.length() > 6) REVISION = revision.substring(0, 7);
      else REVISION = revision;
    } catch (Exception e) {
      // Being thrown from a static initializer, this makes initialization of Metadata itself fail.
      throw new RuntimeException(e);
    }
  }
}
