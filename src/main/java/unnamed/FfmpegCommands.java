/*
 * Builds videos by running an ffmpeg executable shipped as a native library in the app's lib
 * directory. locateFfmpeg resolves and caches that path, and both generators call it first,
 * returning null when it is blank. One generator turns a still picture and an audio file into an
 * MP4 clip; the other joins clips listed in a temporary text file. Each starts the process, logs
 * its standard output, waits for the exit code and returns the output file on 0, deleting it and
 * returning null otherwise.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

public class FfmpegCommands {
    private static final String TAG = "FFMPEGCommandInterface";
    private static final String FFMPEG_FILENAME = "libffmpegexe.so";
    private static final int DEFAULT_VIDEO_BITRATE = 500;
    private static final int DEFAULT_AUDIO_BITRATE = 48;

    protected static String ffmpegPath = null;

    /**
     * Returns null when ffmpeg cannot be located, on bad arguments, on temp-file or path errors,
     * or on a non-zero ffmpeg exit.
     */
    public static File generateVideoFromPictureAndAudio(Context context, File pictFile, File audioFile, File destinationDir) {
        final String FUNC_TAG = TAG + ".generateVideoFromPictureAndAudio";
        File videoFile = null;

        String ffmpeg = FfmpegCommands.locateFfmpeg(context);
        if(StringUtils.isBlank(ffmpeg)) {
            Log.e(FUNC_TAG, "FFMPEG program could not be located");
        } else {
            if((pictFile == null) || (audioFile == null) || (destinationDir == null)) {
                Log.e(FUNC_TAG, "problem with argument");
                return null;
            }
            String pictPath = null;
            String audioPath = null;
            String videoPath = null;
            int videoDuration;
            try {
                videoFile = File.createTempFile("video", ".mp4", destinationDir);
                if(videoFile == null) {
                    Log.e(FUNC_TAG, "problem creating temp video file");
                    return null;
                }
                pictPath = pictFile.getCanonicalPath();
                audioPath = audioFile.getCanonicalPath();
                // The clip runs five seconds past the rounded-up value from getFileSizeUnits: 3.2
                // gives 4 + 5 = 9.
                int extraDuration = 5;
                int audioSeconds = (int) Math.ceil(ImageUtils.getFileSizeUnits(audioFile));
                videoDuration = audioSeconds + extraDuration;
                videoPath = videoFile.getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(FUNC_TAG, "problem creating temp video file");
                return null;
            }
            if((videoPath != null) && (audioPath != null) && (pictPath != null)) {
                // One frame over the whole clip: duration 9 gives 1/9, formatted as 0.11;
                // Locale.US keeps the decimal point a dot.
                String frameRateArgs = String.format(Locale.US, "%4.2f", 1.0/videoDuration);
                // -loop 1 repeats the still image, -shortest ends the output with the audio, and
                // -strict -2 lets ffmpeg use its experimental aac encoder.
                String[] cmd = {ffmpeg, "-y", "-loop", "1", "-loglevel", "quiet",
                        "-i", pictPath,
                        "-i", audioPath,
                        "-c:v", "mpeg4", "-profile:v", "0", "-level", "3",
                        "-b:v", DEFAULT_VIDEO_BITRATE + "k", "-q:v", "1", "-r", frameRateArgs,
                        "-c:a", "aac", "-b:a", DEFAULT_AUDIO_BITRATE + "k", "-strict", "-2",
                        "-shortest", videoPath};
                // Starts at 1 so an exception while running the process counts as failure and
                // removes the output.
                int result = 1;
                try {
                    Process ffmpegProcess = Runtime.getRuntime().exec(cmd);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(ffmpegProcess.getInputStream()));

                    String line;
                    // Standard output is read to its end before waitFor, so that pipe cannot fill
                    // and stall the process.
                    do {
                        line = reader.readLine();
                        if(line != null) {
                            Log.i(FUNC_TAG, line);
                        } else {
                            break;
                        }
                    } while (true);
                    result = ffmpegProcess.waitFor();
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    // Restores the interrupt flag that catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                }

                if(result != 0) {
                    videoFile.delete();
                    videoFile = null;
                } else {
                    // Successful output is scheduled for deletion when the VM exits.
                    videoFile.deleteOnExit();
                }
            } else {
                Log.e(FUNC_TAG, "could not get canonical filenames");
                return null;
            }
        }
        return videoFile;
    }

    /**
     * Joins the given clips in list order into one MP4 through ffmpeg's concat demuxer; returns
     * null on bad arguments, file errors or a non-zero exit.
     */
    public static File generateConcatVideos(Context context, List<File> fileList, File destinationDir) {
        final String FUNC_TAG = TAG + ".generateConcatVideos";
        File videoOutput = null;
        File clipList = null;

        String ffmpeg = FfmpegCommands.locateFfmpeg(context);
        if(StringUtils.isBlank(ffmpeg)) {
            Log.e(FUNC_TAG, "FFMPEG program could not be located");
        } else {
            if((fileList == null) || (destinationDir == null)) {
                Log.e(FUNC_TAG, "problem with argument");
                return null;
            }
            String videoPath = null;
            String listPath = null;
            try {
                videoOutput = File.createTempFile("video", ".mp4", destinationDir);
                clipList = File.createTempFile("cliplist", ".txt", destinationDir);
                if((videoOutput == null) || (clipList == null)) {
                    Log.e(FUNC_TAG, "problem creating temp file");
                    return null;
                }
                videoPath = videoOutput.getCanonicalPath();
                listPath = clipList.getCanonicalPath();
                if((videoPath == null) || (listPath == null)) {
                    Log.e(FUNC_TAG, "could not get canonical filenames");
                    return null;
                } else {
                    String filePath;
                    BufferedWriter clipListWriter = new BufferedWriter(new FileWriter(clipList, true));
                    for (File file : fileList) {
                        filePath = file.getCanonicalPath();
                        // Single quotes are escaped by closing, escaping and reopening the quote:
                        // /a/it's.mp4 becomes file '/a/it'\''s.mp4'.
                        String entry = "file " + "'" + filePath.replace("'", "'\\''") + "'";
                        clipListWriter.append(entry);
                        clipListWriter.newLine();
                    }
                    clipListWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(FUNC_TAG, "problem creating temp file");
                return null;
            }
            // One output frame every ten seconds.
            String frameRate = "0.1";
            // -safe 0 lets the concat list hold absolute paths.
            String[] cmd = {ffmpeg, "-y", "-loglevel", "quiet",
                    "-f", "concat", "-safe", "0", "-i", listPath,
                    "-c:v", "mpeg4", "-profile:v", "0", "-level", "3",
                    "-b:v", DEFAULT_VIDEO_BITRATE + "k", "-q:v", "1", "-r", frameRate,
                    "-c:a", "aac", "-b:a", DEFAULT_AUDIO_BITRATE + "k", "-strict", "-2",
                    videoPath};
            int result = 1;
            try {
                Process ffmpegProcess = Runtime.getRuntime().exec(cmd);
                BufferedReader reader = new BufferedReader(new InputStreamReader(ffmpegProcess.getInputStream()));

                String line;
                do {
                    line = reader.readLine();
                    if(line != null) {
                        Log.i(TAG, line);
                    } else {
                        break;
                    }
                } while (true);
                result = ffmpegProcess.waitFor();
                reader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                Thread.currentThread().interrupt();
            }
            // The clip list is deleted whatever the exit code.
            clipList.delete();

            if(result != 0) {
                videoOutput.delete();
                videoOutput = null;
            } else {
                videoOutput.deleteOnExit();
            }
        }
        return videoOutput;
    }

    /**
     * True when locateFfmpeg yields a non-blank path, resolving it on the first call.
     */
    public static boolean isFfmpegAvailable(Context context) {
        return StringUtils.isNotBlank(locateFfmpeg(context));
    }

    /**
     * Resolves the parent of the files dir plus lib/libffmpegexe.so once and caches the canonical
     * path in ffmpegPath for all later calls. The chmod is started but not waited on, and its
     * outcome is not checked. Returns null only when no path could be resolved.
     */
    protected static String locateFfmpeg(Context context) {
        if(StringUtils.isBlank(ffmpegPath)) {
            File parentDir = context.getFilesDir().getParentFile();
            File libDir = new File(parentDir, "lib");
            File programFile = new File(libDir, FFMPEG_FILENAME);
            try {
                ffmpegPath = programFile.getCanonicalPath();
                Runtime.getRuntime().exec("chmod 777 " + ffmpegPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(StringUtils.isBlank(ffmpegPath)) {
                return null;
            }
        }
        return ffmpegPath;
    }
}
