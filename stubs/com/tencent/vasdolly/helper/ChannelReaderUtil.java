// Replacement for the APK channel reader, which no registry serves: the channel is the ZIP comment
// written into the app's installed APK.
package com.tencent.vasdolly.helper;

import android.content.Context;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.ZipFile;

public final class ChannelReaderUtil {

  /** The channel of the installed APK; null when it has none. Throws when the APK can't be read. */
  public static String getChannel(Context context) {
    try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
      return apk.getComment();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
