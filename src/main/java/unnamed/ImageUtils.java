/*
 * Static helpers for image files and device state. They decode bitmaps with downsampling and EXIF
 * rotation, copy image files and strip their metadata, write streams to temp files, and assemble
 * an annotation request as XML. They also map display rotations, angles and screen orientations to
 * one another. cameraIdSwapMap, read by otherCameraId, is the only field. decodeBitmap picks its
 * sample size from maxImageSize, while loadSampledImage takes it from computeScale times a factor.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.List;

/**
 * A collection of commonly used static functions.
 */
@SuppressLint("DefaultLocale")
public class ImageUtils {

    /**
     * Backs otherCameraId; any key not put into the map reads as 0.
     */
    protected final static SparseIntArray cameraIdSwapMap = new CameraIdSwapMap();

    /**
     * Convert a file length into disk units of 32000 bytes.
     *
     * @param file File object to query
     * @return Disk space used by file, or 0 if file==null
     */
    public static double getFileSizeUnits(File file) {
        double fileSizeUnits = 0;
        if (file != null) {
            // Multiplying by 1.0 makes the division floating point, so a 16000-byte file gives 0.5
            // rather than 0, and a 64000-byte file gives 2.0.
            fileSizeUnits = (1.0 * file.length()) / 32000;
        }
        return fileSizeUnits;
    }

    /**
     * Only the three pure rotations give nonzero degrees; normal, undefined and the flipped or
     * transposed EXIF values fall to 0, so callers never mirror an image.
     */
    public static int exifOrientationToDegrees(int exifOrientation) {
        int degrees;
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        return degrees;
    }

    /**
     * Reads the default display's current rotation and turns the Surface constant into degrees, so
     * ROTATION_270 gives 270 and an unknown value gives 0.
     */
    public static int getDisplayRotationDegrees(Activity activity) {
        int degrees;

        int surfaceRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (surfaceRotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        return degrees;
    }

    /**
     * Reads the file twice, first for the bounds and then for the pixels, with a sample size
     * chosen from the EXIF-corrected size, and finally rotates the bitmap to match EXIF. Only a
     * missing file is caught and turned into null; other IOExceptions, such as one from
     * ExifInterface, reach the caller.
     */
    public static Bitmap decodeBitmap(File imageFile, int maxImageSize) throws IOException {

        String TAG = "Common" + ".decodeFile";

        try {
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            // With inJustDecodeBounds the decoder only fills outWidth and outHeight and allocates
            // no pixels, which is why a second stream is opened later for the real decode.
            boundsOptions.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(imageFile);
            BitmapFactory.decodeStream(boundsStream, null, boundsOptions);
            boundsStream.close();

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            int trueWidth = boundsOptions.outWidth;
            int trueHeight = boundsOptions.outHeight;

            // When the image is in portrait mode, need to swap height and weight
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90
                    || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                // For 90 or 270 the stored pixels lie sideways, so the shown width is the stored
                // height; a stored 4000x3000 image rotated by 90 counts as 3000x4000.
                trueWidth = boundsOptions.outHeight;
                trueHeight = boundsOptions.outWidth;
            }

            Bitmap bitmap;
            FileInputStream imageStream = new FileInputStream(imageFile);

            // Scale down the image only when it exceeds the maximum size
            if (maxImageSize > 0 && (trueWidth > maxImageSize || trueHeight > maxImageSize)) {
                // Determine how much to scale down the image
                final int sampleSize = (int) Math.pow(2, Math.floor(Math.log((float) Math.min(trueWidth, trueHeight) / (float) maxImageSize) / Math.log(2)));
                // sampleSize is the largest power of two not above shortSide / maxImageSize. A
                // true size of 4000x3000 with a max of 1000 gives 3000 / 1000 = 3, log2 3 ≈ 1.58,
                // floor 1, so 2, which decodes 2000x1500. Because the shorter side drives it, the
                // longer side can stay above maxImageSize.
                BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                sampleOptions.inSampleSize = sampleSize;
                // RGB_565 takes two bytes per pixel and has no alpha, half the size of ARGB_8888;
                // only the downsampled path uses it.
                sampleOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeStream(imageStream, null, sampleOptions);
            } else {
                // A maxImageSize of 0, or an image within the limit, decodes at full size in the
                // default config.
                bitmap = BitmapFactory.decodeStream(imageStream);
            }
            imageStream.close();

            // The matrix stays identity for every orientation other than the three rotations.
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }

            // ORIENTATION_UNDEFINED is below every defined value, so this skips normal, undefined
            // and a failed decode; a flip value passes but meets an identity matrix.
            if (orientation != ExifInterface.ORIENTATION_NORMAL && orientation > ExifInterface.ORIENTATION_UNDEFINED && bitmap != null) {
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap may hand back the source itself when nothing changes, and recycling
                // it would free the bitmap being returned, so only a new copy replaces and frees
                // the old one.
                if (rotatedBitmap != bitmap) {
                    bitmap.recycle();
                    bitmap = rotatedBitmap;
                }
            }

            return bitmap;
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();

            // Do not throw up the exception, just return null.
            return null;
        }
    }

    /**
     * The sample size comes from computeScale alone, with a factor of 1.
     */
    public static Bitmap loadImage(File imageFile, int width, int height) {
        return loadSampledImage(imageFile, width, height, /*sampleFactor*/ 1);
    }

    public static Bitmap loadSampledImage(File imageFile, int width, int height, int sampleFactor) {
        Bitmap scaledBitmap = null;
        if (imageFile == null) {
            Log.e("Common" + ".loadImage", "Unexpected NULL imageFile argument");
        } else {
            // If EXIF cannot be read, the orientation stays normal and the image is returned
            // unrotated.
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                ExifInterface ei = new ExifInterface(imageFile.getAbsolutePath());
                orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException e) {
                e.printStackTrace();
            }

            float scale = computeScale(imageFile, width, height);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The float scale is truncated and then multiplied by sampleFactor, so a scale of 20.0
            // with factor 2 asks for 40. A scale under 1, for an image smaller than the target,
            // gives 0, which the decoder treats like 1.
            options.inSampleSize = ((int) scale) * sampleFactor;
            options.inPurgeable = true;
            options.inInputShareable = true;

            scaledBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

            // A null here covers unreadable or non-image files; the method then logs and returns
            // null.
            if (scaledBitmap == null) {
                Log.e("Common" + ".loadImage", "decodeFile returned null");
            } else {
                int degrees = exifOrientationToDegrees(orientation);
                if (degrees != 0) {

                    Log.i("Common" + ".loadImage", "Rotating image by " + degrees);

                    Matrix mat = new Matrix();
                    mat.postRotate(degrees);

                    // Rotating by 90 or 270 swaps the bitmap's width and height; the filter flag
                    // smooths the resampled pixels.
                    Bitmap rotatedBmp = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(),
                            scaledBitmap.getHeight(), mat, true);

                    // The sampled bitmap is freed as soon as the rotated copy exists, so two full
                    // bitmaps exist together only briefly.
                    scaledBitmap.recycle();
                    System.gc();
                    scaledBitmap = rotatedBmp;
                }
            }
        }
        return scaledBitmap;
    }

    /**
     * Returns the app folder under the shared Pictures directory, named by
     * RuntimeSettings.captureAlbumName. Failure to create it is not reported, so the folder may still
     * not exist.
     */
    public static File getPicturesDirectory() {
        File targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), RuntimeSettings.captureAlbumName);
        if (targetDir != null && !targetDir.exists()) {
            targetDir.mkdirs();
        }
        return targetDir;
    }

    /**
     * Copy an image file to a temporary file and strip its metadata.
     *
     * @param source     Source File object
     * @param targetDir  Directory in which the new file will be created
     * @param filePrefix Temporary filename prefix - see File.createTempFile documentation for more
     * @param fileSuffix Temporary filename suffix - see File.createTempFile documentation for more
     * @param noExif     Not used; metadata is always removed
     * @return Target File object, or null if the temporary file could not be created
     */
    public static File copyToTempFile(Context context, File source, File targetDir, String filePrefix, String fileSuffix, boolean noExif) {

        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        // The directory is made first so createTempFile has somewhere to write; a null targetDir
        // makes createTempFile use the system temp directory.
        if (targetDir != null) {
            targetDir.mkdirs();
        }

        File tempFile = null;
        try {
            tempFile = File.createTempFile(filePrefix, fileSuffix, targetDir);
            // deleteOnExit marks the copy for removal when the JVM exits normally, so the caller
            // can rely on it only while the process lives.
            tempFile.deleteOnExit();

            inStream = new FileInputStream(source);
            outStream = new FileOutputStream(tempFile);

            if (inStream != null && outStream != null) {
                inChannel = inStream.getChannel();
                outChannel = outStream.getChannel();
                if (inChannel != null && outChannel != null) {
                    // Asks to copy inChannel.size() bytes of the source into the new file,
                    // starting at position 0.
                    outChannel.transferFrom(inChannel, 0, inChannel.size());

                }

                // Metadata is stripped from the copy, after the bytes are in place; the source
                // file is not modified.
                XmpImageFile xmpFile = new XmpImageFile(tempFile);
                xmpFile.removeMetadata();
                xmpFile.close();

            }
            // Channels are closed before their streams; on an IOException these closes are skipped
            // and the exception is only printed.
            if (outChannel != null) outChannel.close();
            if (inChannel != null) inChannel.close();

            if (inStream != null) inStream.close();
            if (outStream != null) outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // tempFile is set as soon as createTempFile succeeds, so a failing copy or strip still
        // returns that file; null comes only from createTempFile failing.
        return tempFile;
    }

    public static File extractSpeechFile(File targetDir, File photoFile, String fileNamePrefix, String fileNameSuffix) {
        XmpImageFile pictureFile = new XmpImageFile(photoFile);
        // Returns null after logging when the picture has no metadata or no speech stream; when
        // writing the temp file fails, it returns null without this log line.
        if (pictureFile.hasMetadata()) {
            InputStream speechStream = pictureFile.getSpeechStream();
            if (speechStream != null) {
                String speechFilename = writeStreamToTempFile(speechStream, targetDir, fileNamePrefix, fileNameSuffix);

                // writeStreamToTempFile reports failure as a null path, which becomes a null File
                // here.
                return speechFilename == null ? null : new File(speechFilename);
            }
        }
        Log.e("Common", "Could not read speech from picture file.");
        return null;
    }

    public static File createOutputFile(String fileNamePrefix, String fileNameSuffix, String fileExtension) {
        String fileName = StreamUtils.buildFileName(fileNamePrefix, fileNameSuffix, fileExtension);
        File saveDir = getPicturesDirectory();
        // mkdirs runs again because getPicturesDirectory does not report whether creation worked;
        // the returned File only names a path, and no file is created.
        saveDir.mkdirs();
        return new File(saveDir, fileName);
    }

    /**
     * The request-level email comes from the caller, while each utterance's email field takes the
     * parser's utterance label.
     */
    public static InputStream buildRequestStream(AnnotationParser annotationParser, String email, String speechFileName, String appName, int appVersion) {
        AnnotationWriter writer = new AnnotationWriter();

        // Utterances are added to the list obtained from the writer and then handed back through
        // setUtterances.
        List<AnnotationDetails> utterances = writer.getUtterances();

        // First transcript
        String transcript1 = annotationParser.getUtterance1();
        String email1 = annotationParser.getUtterance1Label();
        // An utterance is added only for a non-empty transcript, so the list holds zero, one or
        // two entries. Status 1 marks the first and 2 the second, and both take the parser's
        // server name as label and its ASR timestamp as uuid.
        if (transcript1 != null && !transcript1.isEmpty()) {
            AnnotationDetails utterance = new AnnotationDetails();
            utterance.setStatus(1).setUserText(transcript1).setEmail(email1).setLabel(annotationParser.getRasServerName()).setUuid(annotationParser.getRasAsrTimestamp());
            utterances.add(utterance);
        }

        // Second transcript
        String transcript2 = annotationParser.getUtterance2();
        String email2 = annotationParser.getUtterance2Label();
        if (transcript2 != null && !transcript2.isEmpty()) {
            AnnotationDetails utterance = new AnnotationDetails();
            utterance.setStatus(2).setUserText(transcript2).setEmail(email2).setLabel(annotationParser.getRasServerName()).setUuid(annotationParser.getRasAsrTimestamp());
            utterances.add(utterance);
        }

        // appVersion is passed as its decimal string, so 12 becomes "12".
        writer.setEmail(email)
                .setUuid(annotationParser.getUuid())
                .setAppName(appName)
                .setAppVersion(Integer.toString(appVersion))
                .setSpeechFilename(speechFileName)
                .setTimeStamp(annotationParser.getRasAsrTimestamp())
                .setUserText(annotationParser.getUserText())
                .setUserTimeStamp(annotationParser.getUserTextTimestamp())
                .setUtterances(utterances)
                .setAsrRequested(annotationParser.isRasasrRequested());

        return writer.toXmlStream();
    }

    public static CharSequence readRawResource(Context context, int resId) {
        BufferedReader input = null;
        try {
            input = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resId)));

            String
                    line;

            StringBuilder out = new StringBuilder();

            while ((line = input.readLine()) != null) {
                // Every line gets a trailing newline, the last one included, so a two-line
                // resource "a" and "b" yields "a\nb\n" whatever its original line endings.
                out.append(line).append('\n');
            }

            // The StringBuilder itself is returned as the CharSequence; no String copy is made.
            return out;
        } catch (IOException e) {

            // Any read failure discards the text read so far and yields an empty sequence.
            return "";

        } finally {

            // The reader is closed on every path; a failing close is ignored so it cannot replace
            // the result.
            if (input != null) try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Copies the stream into a new temp file and returns its absolute path, or null on any
     * IOException; inStream is read to its end but left open for the caller.
     */
    public static String writeStreamToTempFile(InputStream inStream, File targetDir, String filePrefix, String fileSuffix) {
        String targFileName = null;


        if (targetDir != null) targetDir.mkdirs();

        File tempFile = null;
        try {
            tempFile = File.createTempFile(filePrefix, fileSuffix, targetDir);
            tempFile.deleteOnExit();

            FileOutputStream outStream = new FileOutputStream(tempFile);
            try {
                byte[] buf = new byte[1024];
                int len = inStream.read(buf);

                // read returns -1 only at end of stream, and each pass writes exactly the len
                // bytes read, which may be fewer than 1024.
                while (len != -1) {
                    outStream.write(buf, 0, len);
                    len = inStream.read(buf);
                }
            } finally {
                // The output is closed even when a read or write throws, before the catch below
                // turns the error into a null result.
                outStream.close();
            }

            // The path is recorded only after a full copy, so a failed copy returns null while the
            // temp file stays on disk until exit.
            targFileName = tempFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return targFileName;
    }

    /*
     * Format a list of camera sizes as a string.
     */
    public static String formatCameraSizes(List<Camera.Size> sizes) {
        String sizeAsString;
        if (sizes == null) {
            sizeAsString = "<null>";
        } else {
            sizeAsString = "";
            // Sizes 640x480 and 320x240 give "[640x480][320x240]"; an empty list gives an empty
            // string, distinct from the "<null>" marker for a null list.
            for (Camera.Size size : sizes) {
                sizeAsString += String.format("[%dx%d]", size.width, size.height);
            }
        }
        return sizeAsString;
    }

    /**
     * Passes the same MediaStore id to MediaStoreHelper and to AnnotationEntry, asking each to
     * delete by it.
     */
    public static void clearCaches(Context context, long imageId) {
        // Remove id from cache
        MediaStoreHelper.deleteMedia(context, imageId);
        AnnotationEntry.deleteAnnotationByMediastoreId(context, imageId);
    }

    /**
     * Counterpart of clearCaches that finds the entries by file rather than by id.
     */
    public static void clearFileCaches(Context context, File targetFile) {
        // Remove entry from media store
        MediaStoreHelper.deleteFromMediaStore(context, targetFile);
        AnnotationEntry.deleteAnnotationForFile(context, targetFile);
    }

    /**
     * Recycles only when the view is an ImageView showing a BitmapDrawable that has a bitmap; any
     * other view or drawable is left alone. The drawable stays set on the view, so a new image
     * must be set before the view draws again.
     */
    public static void recycleImageView(View v) {
        if (v instanceof ImageView) {
            Drawable d = ((ImageView) v).getDrawable();
            if (d instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) d;
                if (bitmapDrawable != null) {
                    Bitmap bmp = bitmapDrawable.getBitmap();

                    if (bmp != null) {
                        bmp.recycle();
                    }
                }
            }

        }
    }

    public static boolean isPlayServicesAvailable(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // 0 means the services are available
        return resultCode == 0;
    }

    public static boolean hasPermission(Context context, String permissionString) {
        // A null context counts as not granted rather than throwing.
        return context != null && context.checkCallingOrSelfPermission(permissionString) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns how many times the image exceeds a target box, matching short side to short side and
     * long side to long side, so the box's orientation does not matter. A 200x100 target becomes
     * width 100 and height 200, and a 4000x3000 image gives min(4000 / 200, 3000 / 100) = min(20,
     * 30) = 20. A non-positive width or height gives 1.0 without reading the file.
     */
    public static float computeScale(File imageFile, int width, int height) {
        float scale = 1.0f;
        if (width > 0 && height > 0) {
            // The swap leaves the shorter target side in width and the longer in height; a square
            // box is unchanged.
            if (height <= width) {
                int longerSide = width;
                width = height;
                height = longerSide;
            }

                /* Acquire the image dimensions */
            BitmapFactory.Options rdOpt = new BitmapFactory.Options();
            rdOpt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), rdOpt);

            int imgWidth;
            int imgHeight;
            if (rdOpt.outHeight > rdOpt.outWidth) {
                imgHeight = rdOpt.outHeight;
                imgWidth = rdOpt.outWidth;
            } else {
                imgHeight = rdOpt.outWidth;
                imgWidth = rdOpt.outHeight;
            }

                /* Set scale so that the pixels will fit the destination space */
            scale = Math.min(((float) imgHeight) / height, ((float) imgWidth) / width);
        }
        return scale;
    }

    /*
     * Map from a display rotation to an Android screen orientation.
     */
    public static int rotationToScreenOrientation(int rotation) {
        int screenOrientation;
        switch (rotation) {
            case Surface.ROTATION_0:
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_90:
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            default:
                // A value outside the four Surface constants gives -1, the value of
                // SCREEN_ORIENTATION_UNSPECIFIED.
                screenOrientation = -1;
                break;
        }
        return screenOrientation;
    }

    /*
     * Map an angle in degrees to a display rotation; 90 and 270 degrees are swapped.
     */
    public static int degreesToRotation(int degrees) {
        int rotation;
        switch (degrees) {
            case 0:
                rotation = Surface.ROTATION_0;
                break;
            case 90:
                rotation = Surface.ROTATION_270;
                break;
            case 180:
                rotation = Surface.ROTATION_180;
                break;
            case 270:
                rotation = Surface.ROTATION_90;
                break;
            // Only exactly 0, 90, 180 and 270 are accepted; 360 or -90 give -1.
            default:
                rotation = -1;
                break;
        }
        return rotation;
    }

    public static int degreesToScreenOrientation(int degrees) {
        // 90 degrees goes to ROTATION_270 and then to REVERSE_LANDSCAPE; an unsupported angle
        // yields -1, which rotationToScreenOrientation passes on as -1.
        return rotationToScreenOrientation(degreesToRotation(degrees));
    }

    /**
     * Compute the screen orientation matching the device's current display rotation.
     * Returns portrait on platforms older than API level 13.
     */
    public static int getRequestedOrientation(Activity activity) {
        // Get the rotation of the device
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();

        // Query the current screen size and return the equivalent screen orientation
        Point size = new Point();
        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            display.getSize(size);
            // Rotation alone cannot tell landscape from portrait, because a device's natural
            // orientation may be either, so the current size settles it. A landscape-natural
            // tablet at ROTATION_0 is wider and gets LANDSCAPE, and a portrait-natural phone at
            // ROTATION_90 is also wider and also gets LANDSCAPE.
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {  // Device is in "natural" orientation
                if (size.x > size.y) {  // Natural orientation is landscape
                    requestedOrientation = rotation == Surface.ROTATION_0 ?
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else {
                    requestedOrientation = rotation == Surface.ROTATION_0 ?
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
            } else { // Device is rotated by 90 or 270 degrees
                if (size.x > size.y) { // Device screen is wider than it is high
                    requestedOrientation = rotation == Surface.ROTATION_90 ?
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else {
                    // Taller than wide while rotated means a landscape-natural device turned on
                    // its side: ROTATION_90 gives REVERSE_PORTRAIT and ROTATION_270 gives
                    // PORTRAIT.
                    requestedOrientation = rotation == Surface.ROTATION_90 ?
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT :
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            }
        }
        return requestedOrientation;
    }

    /*
     * Recursively remove files older than maxAgeDays. Returns number of files deleted.
     */
    public static int deleteOldFiles(File fromDirectory, int maxAgeDays) {
        int nDeletion = 0;
        // A null or non-directory argument returns 0 without touching the file system.
        if (fromDirectory != null && fromDirectory.isDirectory()) {

            try {
                File[] files = fromDirectory.listFiles();
                // listFiles returns null when a directory cannot be listed; the resulting
                // exception is caught below and logged, and the count so far is returned.
                for (File file : files) {
                    // Subdirectories are emptied first and then tested like files. File.delete
                    // removes a directory only when it is empty, so a directory counts only if it
                    // ended up empty and is old enough.
                    if (file.isDirectory()) {
                        nDeletion += deleteOldFiles(file, maxAgeDays);
                    }
                    // 86400000L is one day in milliseconds, and the long literal makes the product
                    // long, so 30 days gives 2,592,000,000 without overflowing int.
                    if (file.lastModified() < new Date().getTime() - maxAgeDays * 86400000L) {
                        if (file.delete()) {
                            nDeletion++;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("ATTENTION!", String.format("Failed to clean the cache, error %s", e.getMessage()));
            }
        }
        return nDeletion;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        // A part already contained in the model is dropped, case-sensitively. With manufacturer
        // "Maker", product "m1" and model "Maker M1", the manufacturer is dropped and the result
        // is "m1 Maker M1". trim and the whitespace collapse remove the gaps left by dropped
        // parts.
        if (model.contains(Build.MANUFACTURER)) {
            manufacturer = "";
        }
        if (model.contains(Build.PRODUCT)) {
            product = "";
        }
        return String.format("%s %s %s", manufacturer, product, model).trim().replaceAll("\\s+", " ");
    }

    /*
     * Show the keyboard on demand.
     */
    public static void showKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED asks for the keyboard to be shown, and the window's soft input mode then
            // requests it visible as well.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);

            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /*
     * Always hide the keyboard
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            // The window token comes from the focused view, so with no focused view nothing is
            // hidden; after hiding, focus is cleared from that view.
            if (inputManager != null && activity.getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                        0);
                View currentFocus = activity.getCurrentFocus();
                if (currentFocus != null) {
                    currentFocus.clearFocus();
                }

            }
        }
    }

    public static int otherCameraId(int cameraId) {
        return cameraIdSwapMap.get(cameraId);
    }

}
