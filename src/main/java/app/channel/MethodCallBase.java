/*
 * Builds a call's SQL statement, flags and typed values from its named arguments through
 * getArgument. A missing "sql" gives no statement at all. A flag counts as set only when its
 * argument equals Boolean.TRUE, so an absent or non-Boolean argument reads as false.
 */
package app.channel;

import java.util.List;

import sql.SqlStatement;

/** Reads the SQL statement and the flags of a call from its arguments. */
public abstract class MethodCallBase implements SqlMethodCall {

  @Override
  public SqlStatement getSqlStatement() {
    String sql = getArgument("sql");
    if (sql == null) {
      return null;
    }
    List<Object> arguments = getArgument("arguments");
    return new SqlStatement(sql, arguments);
  }

  @Override
  public boolean isCancelled() {
    return Boolean.TRUE.equals(getArgument("cancelled"));
  }

  @Override
  public boolean isInTransaction() {
    return Boolean.TRUE.equals(getArgument("inTransaction"));
  }

  @Override
  public Integer getIntegerValue() {
    return getArgument("integerValue");
  }

  @Override
  public Boolean getBooleanValue() {
    return getArgument("booleanValue");
  }
}
