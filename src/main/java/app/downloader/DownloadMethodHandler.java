/*
 * Answers Flutter method calls in one of three modes fixed by kind at construction: returning text
 * shared into the activity, saving, opening and locating files, or opening a web URL. Each path
 * answers the Result except a save that must first ask for storage permission, which parks the
 * Result and its arguments in MainActivity's pending fields.
 */
package app.downloader;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.gardavik.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

public final class DownloadMethodHandler implements MethodCallHandler {
    public final int kind;
	public final MainActivity activity;

    public DownloadMethodHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    // kind 0: teks share awal, 1: operasi file, lainnya: buka URL
    @Override
    public void onMethodCall(MethodCall call, Result result) {
		switch (kind) {
			case 0:
				// Text is taken only from an ACTION_SEND intent; any other or missing intent
				// yields an empty string.
				if ("initial".equals(call.method)) {
					String text = "";
					Intent intent = activity.getIntent();
					if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
						String extra = intent.getStringExtra(Intent.EXTRA_TEXT);
						if (extra != null) {
							text = extra;
						}
					}
					// EXTRA_TEXT is removed after reading, so a later "initial" call on the same
					// intent returns an empty string instead of the same share again.
					if (activity.getIntent() != null) {
						activity.getIntent().removeExtra(Intent.EXTRA_TEXT);
					}
					result.success(text);
				} else {
					result.notImplemented();
				}
				break;
			case 1:
				switch (call.method) {
					case "save":
						String path = call.argument("path");
						String fileName = call.argument("name");
						String mime = call.argument("mime");
						// All three arguments are required; a missing one is reported as INVALID
						// before any storage work.
						if (path == null || fileName == null || mime == null) {
							result.error("INVALID", "Data tidak lengkap", null);
							return;
						}
						// Below API 29 a write needs WRITE_EXTERNAL_STORAGE; without it the Result
						// is not answered here but stored with the arguments while the permission
						// request runs.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
							if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								activity.pendingResult = result;
								activity.pendingSrcPath = path;
								activity.pendingFileName = fileName;
								activity.pendingMimeType = mime;
								activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.PERMISSION_REQUEST);
								return;
							}
						}
						// The save runs on a new thread, and SaveFileTask answers the Result back
						// on the UI thread.
						new Thread(new SaveFileTask(activity, path, fileName, mime, result)).start();
						return;
					case "open":
						// Any exception from parsing the uri or starting the viewer is reported as
						// OPEN_FAILED with its message.
						try {
							Uri uri = Uri.parse(call.argument("uri"));
							String mimeType = call.argument("mime");
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(uri, mimeType);
							// GRANT_READ_URI_PERMISSION lets the receiving app read the content
							// behind the uri for this intent.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
							activity.startActivity(intent);
							result.success(true);
						} catch (Exception e) {
							result.error("OPEN_FAILED", e.getMessage(), null);
						}
						return;
					case "cacheDir":
						result.success(activity.getCacheDir().getAbsolutePath());
						return;
				}
				result.notImplemented();
				break;
			default:
				if ("openUrl".equals(call.method)) {
					String url = call.argument("url");
					// A missing chrome argument counts as false through Boolean.TRUE.equals.
					Boolean chrome = call.argument("chrome");
					if (url == null || url.isEmpty()) {
						result.error("INVALID_URL", "URL kosong", null);
						return;
					}
					Uri webUri = Uri.parse(url);
					if (Boolean.TRUE.equals(chrome)) {
						// If Chrome cannot be started, the exception is swallowed and control
						// falls through to the generic browser intent below.
						try {
							Intent chromeIntent = new Intent(Intent.ACTION_VIEW, webUri);
							chromeIntent.addCategory(Intent.CATEGORY_BROWSABLE);
							chromeIntent.setPackage("com.android.chrome");
							activity.startActivity(chromeIntent);
							result.success(true);
							return;
						} catch (Exception ignored) {
						}
					}
					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, webUri);
						browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						activity.startActivity(browserIntent);
						result.success(true);
					} catch (Exception e) {
						result.error("OPEN_FAILED", e.getMessage(), null);
					}
				} else {
					result.notImplemented();
				}
				break;
		}
    }
}
