/*
 * Two static helpers around platform calls: one creates a GPU-usable RGBA ImageReader, the other
 * promotes DownloadService to the foreground as a data-sync service.
 */
package app.downloader;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;

import com.gardavik.DownloadService;

public abstract class DownloadNotifications {

	public static ImageReader createImageReader(int width, int height) {
		// This overload with usage flags needs API 29; at most three images may be acquired at
		// once.
		return ImageReader.newInstance(
			width, height,
			PixelFormat.RGBA_8888,
			3, // maxImages
			HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT
		);
	}

	public static void startForegroundNotification(DownloadService service, Notification notification) {
		service.startForeground(DownloadService.NOTIF_PROGRESS, notification,
			ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
		);
	}
}
