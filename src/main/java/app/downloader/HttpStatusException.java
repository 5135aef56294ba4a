/*
 * IOException that also carries the HTTP status code, exposed as statusCode.
 */
package app.downloader;

import java.io.IOException;

public final class HttpStatusException extends IOException {
  public final int statusCode;
  public HttpStatusException(String message, int statusCode) {
    super(message);
    this.statusCode = statusCode;
  }
}
