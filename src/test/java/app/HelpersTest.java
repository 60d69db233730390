/*
 * Exercises the app's channel helpers, its coded exception, the config store and the array and
 * time utilities directly under Robolectric, without going through the activity's engine. Each
 * test builds its input inline and calls a helper the way its users do. It then asserts the
 * returned values, or the reply captured in a MainActivityTest.Reply.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.channel.MapMethodCall;
import app.channel.MethodCallAdapter;
import app.channel.SqlMapper;
import app.error.CodedException;
import app.instances.ConfigStore;
import app.util.ArrayUtils;
import app.util.TimeUtils;

import com.norsaren.mfvlek.MainActivityTest.Reply;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app.* helpers, called as their users call them. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

  @Test
  public void methodCallAdapterReadsTheFlutterCallAndRepliesToItsChannel() {
    Reply reply = new Reply();
    // "cancelled" and "booleanValue" are absent, so the asserts below show how missing arguments
    // read: false for the flag and null for the value.
    MethodCallAdapter call = new MethodCallAdapter(new MethodCall("query",
        Map.of("sql", "SELECT ?", "arguments", List.of(1), "inTransaction", true, "integerValue", 7)), reply);
    assertEquals("query", call.getMethod());
    assertEquals("SELECT ?", call.getSqlStatement().getSql());
    assertTrue(call.isInTransaction());
    assertFalse(call.isCancelled());
    assertEquals(Integer.valueOf(7), call.getIntegerValue());
    assertNull(call.getBooleanValue());
    // The Reply records what the adapter forwards to the channel: first the success value, then
    // the error code from the later call.
    call.success("done");
    assertEquals("done", reply.value);
    call.error("1", "failed", null);
    assertEquals("1", reply.code);
  }

  @Test
  public void mapMethodCallCapturesItsReplyAndCollectsItUnlessCancelled() {
    // The second constructor argument is the cancelled flag; it is false here, so the captured
    // reply gets collected.
    MapMethodCall call = new MapMethodCall(Map.of("method", "update"), false);
    assertEquals("update", call.getMethod());
    call.success(3);
    call.error("2", "locked", "db");
    List<Map<String, Object>> results = new ArrayList<>();
    // collectSuccess and collectError each append one map, in call order, so index 0 holds the
    // result and index 1 holds the error map with its code, message and data.
    call.collectSuccess(results);
    call.collectError(results);
    assertEquals(Map.of("result", 3), results.get(0));
    assertEquals(Map.of("error", Map.of("code", "2", "message", "locked", "data", "db")), results.get(1));
    Reply reply = new Reply();
    call.sendError(reply);
    assertEquals("2", reply.code);

    // A cancelled call adds nothing to results, so the size stays at the two maps added above.
    MapMethodCall cancelled = new MapMethodCall(Map.of("method", "update"), true);
    cancelled.success(3);
    cancelled.collectSuccess(results);
    cancelled.collectError(results);
    assertEquals(2, results.size());
  }

  @Test
  public void sqlMapperMapsTheStatementOrGivesNull() {
    MapMethodCall call = new MapMethodCall(Map.of("sql", "DELETE FROM t WHERE id = ?", "arguments", List.of(4)), false);
    assertEquals(Map.of("sql", "DELETE FROM t WHERE id = ?", "arguments", List.of(4)), SqlMapper.toSqlMap(call));
    // Without an "sql" key there is no statement to map, so toSqlMap gives null rather than a map
    // holding only the arguments.
    assertNull(SqlMapper.toSqlMap(new MapMethodCall(Map.of("arguments", List.of(4)), false)));
  }

  @Test
  public void codedExceptionNeedsAMessage() {
    CodedException e = new CodedException("boom", 3);
    assertEquals("boom", e.getMessage());
    assertEquals(3, e.getCode());
    // An empty message is rejected with the exact text checked here; the next check passes null
    // through the constructor that also takes the first exception.
    IllegalArgumentException empty = assertThrows(IllegalArgumentException.class, () -> new CodedException("", 3));
    assertEquals("Provided message must not be empty.", empty.getMessage());
    assertThrows(IllegalArgumentException.class, () -> new CodedException(null, 3, e));
  }

  @Test
  public void configStoreReadsTheValuesOfItsTag() {
    Context context = RuntimeEnvironment.getApplication();
    context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("host", "a").commit();
    // The "settings" tag reads the SharedPreferences file of that name, so the value committed
    // just above is visible, and a key never written reads as null.
    ConfigStore store = ConfigStore.getInstance(context, "settings");
    assertEquals("a", store.getValue("host"));
    assertNull(store.getValue("port"));
    // A second request with the same tag returns the very same object.
    assertSame(store, ConfigStore.getInstance(context, "settings"));

    // The default instance reads the file named after the package.
    context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString("host", "b").commit();
    assertEquals("b", ConfigStore.getDefaultInstance(context).getValue("host"));
  }

  @Test
  public void arrayAndTimeUtils() {
    assertTrue(ArrayUtils.containsInt(new int[] {1, 2}, 2));
    assertFalse(ArrayUtils.containsInt(null, 2));
    // containsElement matches null elements, so a null inside the array is found; a null array
    // gives false for both helpers.
    assertTrue(ArrayUtils.containsElement(new String[] {"a", null}, null));
    assertFalse(ArrayUtils.containsElement(new String[] {"a"}, "b"));
    assertFalse(ArrayUtils.containsElement(null, "a"));
    // Worked values: -1 stays -1, 1999 gives 1 and -500 gives 0, which fits integer division by
    // 1000 truncating toward zero for every case except -1.
    assertEquals(-1, TimeUtils.toSeconds(-1));
    assertEquals(1, TimeUtils.toSeconds(1999));
    assertEquals(0, TimeUtils.toSeconds(-500));
  }
}
