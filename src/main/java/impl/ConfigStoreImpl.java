package impl;

import android.content.Context;
import android.content.SharedPreferences;

import app.instances.ConfigStore;

/** The store of one tag: the app's SharedPreferences file of that name. */
public class ConfigStoreImpl extends ConfigStore {
  private final SharedPreferences preferences;

  public ConfigStoreImpl(Context context, String tag) {
    preferences = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
  }

  @Override
  public String getValue(String key) {
    return preferences.getString(key, null);
  }
}
