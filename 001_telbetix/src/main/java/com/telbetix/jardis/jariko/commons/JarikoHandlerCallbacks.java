/*
 * Holds two replaceable functions that take a JardisSession when an LSP or a DAP session starts
 * and return the result for that start. Both begin with defaults, the LSP one giving a result with
 * an empty token id and empty data. Because the setters reject null with a NullPointerException,
 * the getters never return null.
 */
package com.telbetix.jardis.jariko.commons;

import com.telbetix.jardis.core.JardisSession;

import java.util.Objects;
import java.util.function.Function;

/**
 * A collector of callbacks to initialize further session information to support
 * language sessions
 */
public class JarikoHandlerCallbacks {

  private Function<JardisSession, OnStartLspSessionResult> onStartLspSession = jardisSession -> new OnStartLspSessionResult("");
  private Function<JardisSession, OnStartDapSessionResult> onStartDapSession = jardisSession -> new OnStartDapSessionResult();

  public void onStartLspSession(Function<JardisSession, OnStartLspSessionResult> onStartLspSession) {
    Objects.requireNonNull(onStartLspSession);
    this.onStartLspSession = onStartLspSession;
  }

  public void onStartDapSession(Function<JardisSession, OnStartDapSessionResult> onStartDapSession) {
    Objects.requireNonNull(onStartDapSession);
    this.onStartDapSession = onStartDapSession;
  }

  public Function<JardisSession, OnStartLspSessionResult> getOnStartLspSession() {
    return onStartLspSession;
  }

  public Function<JardisSession, OnStartDapSessionResult> getOnStartDapSession() {
    return onStartDapSession;
  }

}
