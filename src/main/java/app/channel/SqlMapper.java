package app.channel;

import java.util.HashMap;
import java.util.Map;

import sql.SqlStatement;

/** Converts a SqlMethodCall to a map. */
public class SqlMapper {

  /**
   * Converts a SqlMethodCall to a map.
   *
   * @param call the method call.
   * @return map of sql and arguments, or {@code null} if the call has no statement.
   */
  public static Map<String, Object> toSqlMap(SqlMethodCall call) {
    SqlStatement statement = call.getSqlStatement();
    final Map<String, Object> params;
    // Callers must handle null: no statement means no map, not an empty one.
    if (statement != null) {
      params = new HashMap<>();
      params.put("sql", statement.getSql());
      // Arguments are stored as returned by getArguments().
      params.put("arguments", statement.getArguments());
    } else {
      params = null;
    }
    return params;
  }
}
