/*
 * Imports an image picked through a content URI as the app's own JPEG file. copy accepts only
 * content URIs and has decode produce a bitmap whose longer side is at most 2560 pixels. It then
 * writes the bitmap under a random name in the given folder and returns that name. On any failure
 * the partly written file is deleted, and the bitmap is recycled on every path.
 */
package tv.alvira.home;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

final class WallpaperImporter {
    private static final int MAX_SIDE = 2560;

    static String copy(ContentResolver resolver, Uri source, File directory) throws IOException {
        if (!ContentResolver.SCHEME_CONTENT.equals(source.getScheme())) throw new IOException("Expected a content URI");
        Bitmap bitmap = decode(resolver, source);
        if (bitmap == null) throw new IOException("Unsupported image");
        File target = null;
        try {
            // isDirectory is checked again after mkdirs fails, so a folder that appeared in the
            // meantime still counts as success.
            if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
                throw new IOException("Cannot create wallpaper folder");
            }
            // A random UUID name keeps separate imports from overwriting each other.
            String fileName = UUID.randomUUID() + ".jpg";
            target = new File(directory, fileName);
            try (FileOutputStream output = new FileOutputStream(target)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 91, output)) {
                    throw new IOException("Cannot encode image");
                }
                // Flushes the bytes to storage before the name is returned.
                output.getFD().sync();
            }
            return fileName;
        } catch (Throwable error) {
            if (target != null) target.delete();
            throw error;
        } finally {
            bitmap.recycle();
        }
    }

    private static Bitmap decode(ContentResolver resolver, Uri source) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source decoderSource = ImageDecoder.createSource(resolver, source);
            return ImageDecoder.decodeBitmap(decoderSource, (decoder, info, ignored) -> {
                int width = info.getSize().getWidth();
                int height = info.getSize().getHeight();
                // Never scales up; for example, 4000 by 3000 gives 2560 / 4000 = 0.64 and a target
                // of 2560 by 1920, with each side at least one pixel.
                float scale = Math.min(1f, MAX_SIDE / (float) Math.max(width, height));
                decoder.setTargetSize(Math.max(1, Math.round(width * scale)),
                        Math.max(1, Math.round(height * scale)));
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
        }
        // On older versions, a bounds-only pass reads the size first; a second stream is opened
        // for the real decode because the first one has been consumed.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = resolver.openInputStream(source)) {
            if (input == null) throw new IOException("Image is unavailable");
            BitmapFactory.decodeStream(input, null, bounds);
        }
        int longestSide = Math.max(bounds.outWidth, bounds.outHeight);
        // A failed bounds decode leaves the sizes negative, and this check turns that into an
        // error.
        if (longestSide < 1) throw new IOException("Unsupported image");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits: for 6000, sizes 1 and 2 give 6000
        // and 3000, so 4 is chosen and the result is about 1500.
        while (Math.ceil(longestSide / (double) options.inSampleSize) > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        try (InputStream input = resolver.openInputStream(source)) {
            if (input == null) throw new IOException("Image is unavailable");
            // This call can return null for data it cannot decode, and copy then reports an
            // unsupported image.
            return BitmapFactory.decodeStream(input, null, options);
        }
    }
}
