package com.telbetix.kokos.sdk.entity.model;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores a single object attribute (OAV) definition. Describes the type and
 * structure of an attribute belonging to an entity class.
 *
 * <p>For details on types see {@link DataTypeDefinition}. Structurally, an {@code OBJECT}
 * ({@link DataTypeDefinition#OBJECT}) stores its sub-OAVs in {@link #oavs}, while an
 * {@code ARRAY} stores its element shape in {@link #items}.
 */
public class EntityOavDefinition {

  /**
   * Matched in isPrimitiveClass against the whole trimmed class, its first two characters and its
   * first six characters.
   */
  private static final List<String> PRIMITIVE_CLASSES =
      Arrays.asList("", "**", "NR", "NP", "VOCOD_", "J4", "V2SI/NO", "D8");

  /**
   * Prefixes only: isListClass uses startsWith, so any class beginning with one of these counts.
   */
  private static final List<String> LIST_CLASSES = Arrays.asList("JL", "LI", "KL");

  /**
   * The entity class of this OAV; empty when not set.
   */
  private String entityClass = "";

  /**
   * The short human-readable label of this OAV, if any.
   */
  private String title;

  /**
   * The longer description of this OAV, if any.
   */
  private String description;

  /**
   * The logical data type of this OAV.
   */
  private DataTypeDefinition dataType = DataTypeDefinition.STRING;

  /**
   * Indicates whether this OAV is changeable by the user.
   */
  private boolean editable;

  /**
   * The schema of a single element when {@link #dataType} is {@link DataTypeDefinition#ARRAY};
   * {@code null} otherwise.
   */
  private EntityOavDefinition items;

  /**
   * The definitions of all nested OAVs, in insertion order.
   */
  private Map<String, EntityOavDefinition> oavs = new LinkedHashMap<>();

  public String getEntityClass() {
    return entityClass;
  }

  public void setEntityClass(String entityClass) {
    this.entityClass = entityClass;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Returns the label shown for this OAV: the {@link #title} when present, the
   * {@link #description} otherwise.
   */
  public String getDisplayTitle() {
    // A blank title, not only a null one, falls back to the description, which may itself be null.
    return title != null && !title.isBlank() ? title : description;
  }

  public DataTypeDefinition getDataType() {
    return dataType;
  }

  public void setDataType(DataTypeDefinition dataType) {
    this.dataType = dataType;
  }

  public boolean isEditable() {
    return editable;
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
  }

  public EntityOavDefinition getItems() {
    return items;
  }

  public void setItems(EntityOavDefinition items) {
    this.items = items;
  }

  public Map<String, EntityOavDefinition> getOavs() {
    return oavs;
  }

  public void setOavs(Map<String, EntityOavDefinition> oavs) {
    this.oavs = oavs;
  }

  /**
   * Indicates whether this OAV is suitable for the entity tooltip (not a primitive of its
   * entity class).
   */
  public boolean isTooltipEnabled() {
    // Exactly the negation of isPrimitiveClass; no other condition applies.
    return !isPrimitiveClass();
  }

  /**
   * Indicates whether this OAV belongs to a primitive entity class.
   */
  public boolean isPrimitiveClass() {
    // Padding to at least 7 characters keeps substring(0, 2) and substring(0, 6) from throwing on
    // short classes. Longer values are not truncated. Example: "" pads to seven spaces and trims
    // back to "", which is listed, so an empty class is primitive. A null class formats as "null".
    String entityClassFilled = String.format("%-7s", entityClass);

    return PRIMITIVE_CLASSES.contains(entityClassFilled.trim())
        || PRIMITIVE_CLASSES.contains(entityClassFilled.substring(0, 2))
        || PRIMITIVE_CLASSES.contains(entityClassFilled.substring(0, 6));
  }

  /**
   * Indicates whether this OAV has the entity class managed as a list (LI, KL, or JL).
   */
  public boolean isListClass() {
    // A null class is never a list class.
    return entityClass != null && LIST_CLASSES.stream().anyMatch(entityClass::startsWith);
  }
}
