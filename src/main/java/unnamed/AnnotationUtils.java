/*
 * Replaces the user text in the annotation XML embedded in a media file. updateAnnotationText
 * checks its arguments, opens the file as an XmpImageFile, requires its UUID to agree with the
 * database entry, then reads the existing annotation through loadAnnotation or starts a new one.
 * It sets the new text, time stamp, upload flag and status, rebuilds the XML with
 * ImageUtils.buildRequestStream and writes it back on close. The media store and the entry are
 * updated only after a successful close.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AnnotationUtils {

    /**
     * Returns null when the file has no UUID or no XML stream. If parse throws after the parser is
     * created, the exception is printed and the partly filled parser is still returned; the
     * boolean result of parse is not checked.
     */
    private static AnnotationParser loadAnnotation(final String annotationUuid, final XmpImageFile imageFile) {
        AnnotationParser annotation = null;
        try {
            if (imageFile.hasUuid()) {
                InputStream xmlStream = imageFile.getXmlStream();
                if (xmlStream != null) {
                    annotation = new AnnotationParser();
                    annotation.parse(xmlStream);
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        } catch (ParserConfigurationException ex) {
            ex.printStackTrace();
        } catch (SAXException ex) {
            ex.printStackTrace();
        }

        return annotation;
    }

    /**
     * Returns true only after the rewritten file closes successfully; null arguments, missing
     * metadata, a UUID mismatch or a failed close all give false.
     */
    public static boolean updateAnnotationText(Context context, String annotationText, AnnotationEntry annotationEntry, String uploadServerLocation, int uploadSourceType) {
        boolean isSuccess = false;
        Log.i("AnnotationUtils", String.format("Annotation text to be saved: %s", annotationText));

        if (annotationEntry == null) {
            Log.e("AnnotationUtils", "Annotation text entry is null when attempting to save updated annotation. Not saving.");
        } else if (context == null) {
            Log.e("AnnotationUtils", "Context is null when attempting to save updated annotation. Not saving.");
        } else if (annotationText == null) {
            Log.e("AnnotationUtils", "Text is null when attempting to save updated annotation. Not saving.");
        } else {
            final String annotationUuid = annotationEntry.getUuid();
            final String mediaFilePath = annotationEntry.getMediaFilename();
            final File mediaFile = new File(mediaFilePath);
            final XmpImageFile imageFile = new XmpImageFile(mediaFile);
            if (imageFile == null || !imageFile.hasMetadata()) {
                Log.e("AnnotationUtils", String.format("Media file %s does not exist or is corrupted. Unable to update annotation text.", mediaFilePath));
            } else {
                final UUID imageFileUuid = imageFile.getUuid();
                // Proceeds when the file has no UUID yet, the entry has none, or both match
                // ignoring case; UUID.toString gives lower-case hex, so an upper-case entry UUID
                // still matches.
                if (imageFileUuid == null || StringUtils.isEmpty(annotationUuid) || annotationUuid.equalsIgnoreCase(imageFileUuid.toString())) {
                    AnnotationParser annotation = loadAnnotation(annotationUuid, imageFile);
                    if (annotation == null) {
                        Log.w("AnnotationUtils", String.format("Annotation does not existing for the media (%s). Starting with a new annotation description", mediaFilePath));
                        // Nothing could be read from the file, so a fresh annotation is started
                        // and stamped with the current time.
                        annotation = new AnnotationParser();
                        annotation.setRasAsrTimestamp(TimestampUtils.formatNow());
                    }
                    annotation.setUserText(annotationText);
                    annotation.setUserTextTimestamp(TimestampUtils.formatNow());
                    annotation.setMediaUploadRequested(RuntimeSettings.isReady());
                    annotation.setAnnotationStatus(1);

                    // createOutputFile is called only when the entry has audio; otherwise the
                    // speech filename is empty.
                    final String wavOutputFilename = annotationEntry.isAudioAvailable() ? ImageUtils.createOutputFile("speech-", "wav", annotationUuid).getName() : "";
                    final InputStream xmlStream = ImageUtils.buildRequestStream(annotation, annotation.getEmail(), wavOutputFilename, uploadServerLocation, uploadSourceType);

                    // A UUID is written only when the file lacks one: the entry's UUID is parsed
                    // if present, and a new one is generated when the entry has none or parsing
                    // yields null.
                    if (imageFileUuid == null) {
                        final UUID uuid = StringUtils.isEmpty(annotationUuid) ? null : UuidUtils.parse(annotationUuid);
                        imageFile.setUuid(uuid == null ? UuidGenerator.getInstance().generate() : uuid);
                    }
                    imageFile.setXmlStream(xmlStream);
                    // The media store and entry are updated only when close succeeds, so a failed
                    // write leaves the in-memory entry with its old values.
                    if (imageFile.close()) {
                        MediaStoreHelper.insertImageFile(context.getContentResolver(), new File(annotationEntry.getMediaFilename()));

                        annotationEntry.setUserText(annotation.getUserText());
                        annotationEntry.setUserTextTimestamp(annotation.getUserTextTimestamp());
                        annotationEntry.setMediaUploadRequested(annotation.isMediaUploadRequested());
                        annotationEntry.setAnnotationStatus(annotation.getAnnotationStatus());
                        isSuccess = true;
                        Log.i("AnnotationUtils", "Annotation result has been updated successfully.");
                    }
                } else {
                    Log.e("AnnotationUtils", String.format("Media file %s has mismatched UUID (%s) from associated annotation database entry (%s). Unable to update annotation text.", mediaFilePath, imageFileUuid, annotationUuid));
                }
            }
        }

        return isSuccess;
    }
}
