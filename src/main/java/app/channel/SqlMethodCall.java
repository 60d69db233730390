package app.channel;

import sql.SqlStatement;

/** Generalized method call. */
public interface SqlMethodCall extends MethodResult {
  <T> T getArgument(String key);

  boolean isCancelled();

  boolean hasArgument(String key);

  String getMethod();

  /**
   * Boxed return types let these report an absent value as null.
   */
  Integer getIntegerValue();

  SqlStatement getSqlStatement();

  Boolean getBooleanValue();

  boolean isInTransaction();
}
