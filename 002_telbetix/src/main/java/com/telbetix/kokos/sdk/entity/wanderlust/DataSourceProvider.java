/*
 * Base for lookups that join secondary slices onto master slices by the value of one key OAV.
 * Subclasses index the slices they are given at construction and answer get for a key value, while
 * this class holds the key, execution context, slice definition and repository they share.
 */
package com.telbetix.kokos.sdk.entity.wanderlust;

import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.Iterator;

public abstract class DataSourceProvider implements AutoCloseable {
  private final String oavKey;
  private final ExecutionContext context;
  private final WanderlustEntitySliceDefinition definition;
  private final WanderlustSliceRepository dao;

  public DataSourceProvider(ExecutionContext context, WanderlustEntitySliceDefinition definition, Iterator<EntitySlice> iterator, String oavKey, WanderlustSliceRepository dao) {
    this.oavKey = oavKey;
    this.context = context;
    this.definition = definition;
    this.dao = dao;
  }

  /**
   * Returns the slice stored for valueOfKey, or null when there is none; EntityIterator skips a
   * null result.
   */
  public abstract EntitySlice get(String valueOfKey) throws Exception;

  public String getOavKey() {
    return oavKey;
  }

  public ExecutionContext getContext() {
    return context;
  }

  public WanderlustEntitySliceDefinition getDefinition() {
    return definition;
  }

  public WanderlustSliceRepository getDao() {
    return dao;
  }
}
