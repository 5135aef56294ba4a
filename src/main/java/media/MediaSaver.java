/*
 * Copies a local file into shared media storage and returns the content URI of the new MediaStore
 * entry. The mime type chooses both the folder and the MediaStore collection, using the same
 * audio, image or other split. On Android 10 and later the bytes go through the resolver into a
 * pending row. Earlier versions copy the file into the public folder on disk under a unique name
 * and then register it. Failures reach the caller as IOException or as whatever the streams or the
 * resolver throw.
 */
package media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Menyimpan berkas ke MediaStore; dipakai activity dan DownloadService.
public abstract class MediaSaver {

    /**
     * The mime prefix picks the folder: audio goes to Music, image to Pictures, and anything else
     * to Movies, so video/mp4 lands in Movies/Nexra. Returns the new content URI as a string.
     */
    public static String save(Context context, String srcPath, String name, String mime) throws IOException {
        // mime must not be null. A type such as application/pdf is neither audio nor image, so it
        // takes the Movies folder and the Video collection.
        boolean audio = mime.startsWith("audio/");
        boolean image = mime.startsWith("image/");
        String folder = audio ? Environment.DIRECTORY_MUSIC
            : image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/Nexra");
            // The entry stays hidden from other apps while pending and is released only after the
            // copy finishes.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            // VOLUME_EXTERNAL_PRIMARY selects the primary shared storage volume.
            Uri collection = audio ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : image ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            Uri item = resolver.insert(collection, values);
            // When insert returns null no row exists, so there is nothing to clean up.
            if (item == null) throw new IOException("MediaStore menolak berkas");
            // If the copy fails, the inserted row is deleted before rethrowing, so no half-written
            // entry is left.
            try (InputStream in = new FileInputStream(srcPath);
                 OutputStream out = resolver.openOutputStream(item)) {
                // Throwing here is caught below, so the row that was just inserted is still
                // deleted.
                if (out == null) throw new IOException("Tidak bisa menulis berkas");
                byte[] buffer = new byte[64 * 1024];
                // Copies in 64 KiB chunks until read returns -1.
                int count; while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
                out.flush();
            } catch (Exception error) { resolver.delete(item, null, null); throw error; }
            ContentValues done = new ContentValues(); done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Pending is cleared only on this success path, after both streams have closed. The
            // method returns the content URI string, not a file path.
            resolver.update(item, done, null, null); return item.toString();
        }
        // Before Android 10 the file is written straight into the public folder and only then
        // indexed through the DATA column.
        File dir = new File(Environment.getExternalStoragePublicDirectory(folder), "Nexra");
        // A missing folder is created along with its parents. If that fails, the method stops
        // before writing any file.
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("Tidak bisa membuat folder Nexra");
        // Clashing names get a counter before the extension, always built from the original name:
        // clip.mp4 becomes clip (1).mp4, then clip (2).mp4. A name without a dot gets the counter
        // at the end.
        File output = new File(dir, name); int num = 1;
        while (output.exists()) output = new File(dir, name.replaceFirst("(\\.[^.]*)?$", " (" + num++ + ")$1"));
        try (InputStream in = new FileInputStream(srcPath);
             OutputStream out = new FileOutputStream(output)) {
            byte[] buffer = new byte[64 * 1024]; int count;
            while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count); out.flush();
        }
        // Registration here uses the DATA column with the absolute path of the file already
        // written. RELATIVE_PATH and IS_PENDING are never set on this path.
        values.put(MediaStore.MediaColumns.DATA, output.getAbsolutePath());
        Uri collection = audio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            : image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Uri item = resolver.insert(collection, values);
        if (item == null) throw new IOException("MediaStore menolak berkas"); return item.toString();
    }
}
