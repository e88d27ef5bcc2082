/*
 * Holds one stored component setup entry: five string fields plus a map of setup values. Each
 * field is bound to a document key through @BsonProperty using the public name constants, and
 * Jackson ignores unknown JSON properties instead of failing.
 */
package com.telbetix.kokos.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import org.bson.codecs.pojo.annotations.BsonProperty;

/**
 * Class represent a single entry found on the database
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComponentSetupDto {
  /**
   * These names are the stored document keys, so renaming a constant changes which key its field
   * reads and writes.
   */
  public static final String STRUCTURE = "structure";
  public static final String CONTEXT = "context";
  public static final String USER = "user";

  public static final String NAME = "name";
  public static final String APP = "app";
  public static final String SETUP = "setup";

  @BsonProperty(STRUCTURE)
  private String structure;

  @BsonProperty(CONTEXT)
  private String context;

  @BsonProperty(USER)
  private String user;

  @BsonProperty(APP)
  private String app;

  @BsonProperty(NAME)
  private String name;

  /**
   * Not defaulted, so it stays null until setSetup is called or the codec fills it.
   */
  @BsonProperty(SETUP)
  private Map<String, String> setup;

  public void setStructure(String structure) {
    this.structure = structure;
  }

  public String getStructure() {
    return structure;
  }

  public void setContext(String context) {
    this.context = context;
  }

  public String getContext() {
    return context;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getUser() {
    return user;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setApp(String app) {
    this.app = app;
  }

  public String getApp() {
    return app;
  }

  /**
   * Keeps the caller's map itself, not a copy, so the caller's later changes show through
   * getSetup.
   */
  public void setSetup(Map<String, String> setup) {
    this.setup = setup;
  }

  public Map<String, String> getSetup() {
    return setup;
  }
}
