package app.downloader;

import android.app.Notification;
import android.media.ImageReader;

import com.gardavik.DownloadService;

public abstract class DownloadNotifications {

	public static ImageReader createImageReader(int width, int height) {
		// At most three images can be held at once; acquiring a fourth fails until one is closed.
		return android.media.ImageReader.newInstance(
			width, height,
			1, // PixelFormat.RGBA_8888
			3, // maxImages
			768L // HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT
		);
	}

	public static void startForegroundNotification(DownloadService service, Notification notification) {
		// Passing a foreground service type to startForeground requires API 29 or higher.
		service.startForeground(4471, notification,
			1   // FOREGROUND_SERVICE_TYPE_DATA_SYNC
		);
	}
}
