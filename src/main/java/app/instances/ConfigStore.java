/*
 * Keeps one shared ConfigStore per tag, created lazily under a static lock, plus a default
 * instance keyed by the package name.
 */
package app.instances;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public abstract class ConfigStore {
  private static final Object lock = new Object();

  // Guarded by lock.
  private static final Map<String, ConfigStore> instances = new HashMap<>();

  public static ConfigStore getInstance(Context context, String tag) {
    synchronized (lock) {
      ConfigStore configStoreImpl = instances.get(tag);
      // The first call for a tag builds and caches the instance, so later calls with that tag,
      // even with another context, return the same object.
      if (configStoreImpl == null) {
        configStoreImpl = new impl.ConfigStoreImpl(context, tag);
        instances.put(tag, configStoreImpl);
      }
      return configStoreImpl;
    }
  }

  public static ConfigStore getDefaultInstance(Context context) {
    // Uses the application context when it is available and keeps the given context if it is null.
    Context appContext = context.getApplicationContext();
    if (appContext != null) context = appContext;
    return getInstance(context, context.getPackageName());
  }

  public abstract String getValue(String key);
}
