/*
 * Base for validation issues that collect debug messages while subclasses supply the type; the
 * engine's toWarnings copies getMessages into each ValidationWarning it builds.
 */
package com.garrobex.security.trustmgr.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Base class for Warning objects containing debug info messages.
 *
 */
public abstract class DebugInfoWarning implements ValidationIssue {
  private final List<String> debugInfo = new ArrayList<String>() ;

  protected DebugInfoWarning() {
    /* Nothing further */
  }

  /**
   * Read-only view of the live list, so messages added later still show through it.
   */
  public List<String> getMessages() {
    return Collections.unmodifiableList(debugInfo);
  }

  public void addMessages(Collection<String> messages) {
    debugInfo.addAll(messages);
  }

  public void addDebugInfo(String str) {
    debugInfo.add(str);
  }

  @Override
  public String toString() {
    return "Type: " + getType() + ", DebugInfo: " + debugInfo ;
  }
}
