package app.downloader;

import com.gardavik.MainActivity;

import common.CallbackRunnable;

import io.flutter.plugin.common.MethodChannel.Result;

import media.MediaSaver;

  /**
   * Runs MediaSaver.save on the calling worker thread and always answers the callback on the UI thread,
   * with either the saved path or the exception.
   */
  public final class SaveFileTask implements Runnable {
    public final MainActivity activity;
    public final String path;
    public final String fileName;
    public final String mime;
    public final Result callback;

    public SaveFileTask(MainActivity activity, String path, String fileName, String mime, Result callback) {
      this.activity = activity;
      this.path = path;
      this.fileName = fileName;
      this.mime = mime;
      this.callback = callback;
    }

    @Override
    public void run() {
      // Simpan file di thread ini, lalu kirim hasil atau error ke thread UI
      try {
        String saved = MediaSaver.save(activity, path, fileName, mime);
        activity.runOnUiThread(new CallbackRunnable(16, callback, saved));
      } catch (Exception e) {
        // Runtime exceptions are caught too, so every failure reaches the callback.
        activity.runOnUiThread(new CallbackRunnable(17, callback, e));
      }
    }
  }
