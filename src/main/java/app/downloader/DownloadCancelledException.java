/*
 * IOException with a fixed message, caught wherever IOException handlers apply.
 */
package app.downloader;

import java.io.IOException;

public final class DownloadCancelledException extends IOException {
  public DownloadCancelledException() {
    super("Dibatalkan");
  }
}
