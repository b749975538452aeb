package com.lorsalix.retinet.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorsalix.retinet.smile.R;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import unnamed.AnnotationEntry;
import unnamed.ImageUtils;
import unnamed.RequestCode;
import unnamed.MediaStoreHelper;
import unnamed.FfmpegCommands;
import unnamed.BitmapTextDrawer;
import unnamed.TextLocation;
import unnamed.SharePictureConfirmListener;
import unnamed.ShareTarget;
import unnamed.SharePictureDismissListener;
import unnamed.ShareTargetAdapter;
import unnamed.SharePictureCancelListener;
import unnamed.ShareTargetClickListener;
import unnamed.SharePictureToastTask;
import unnamed.FileCopier;
import unnamed.TextHelper;

/**
 * Activity that shares pictures, optionally as videos with their audio annotation, through other apps.
 */
public class SharePictureActivity extends Activity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

    /** context of current activity */
    private Context activityContext = null;

    /** extra information passed to this activity. a list of public mediaStore IDs to share. */
    ArrayList<Long> mediaIds = null;

    /** extra information passed to this activity. a list of absolute paths to media files to share. */
    ArrayList<String> mediaFilePaths = null;

    /**
     * A list of Uris to share.
     */
    List<Uri> shareUris = null;

    /**
     * A list of paths of generated files to share.
     */
    List<String> sharePaths = null;

    /**
     * Title string for the share subject.
     */
    private String shareTitle;

    /**
     * maximum length of a caption appended to the share title
     */
    private final int maxTitleLength = 25;

    /**
     * client for accessing Google+ API.
     */
    PlusClient plusClient = null;

    /**
     * check box for whether do or not strip meta-data of photos.
     */
    public CheckBox stripMetadataBox = null;

    /**
     * check box for whether annotating images (photos) with tags (if any).
     */
    public CheckBox captionBox = null;
    /**
     * check box for whether annotating images (photos) with last-modified date.
     */
    public CheckBox dateBox = null;

    /**
     * indicator of whether strip out metadata from image files before sharing them.
     */
    private boolean stripMetadata = false;

    /**
     * indicator of whether share out photos as a video (<code>true</code>)
     */
    private boolean shareAsVideo = false;

    /**
     * indicator of whether display caption (audio and tags) in image (<code>true</code>)
     */
    private boolean captionEnabled = true;

    /**
     * indicator of whether display date in image (<code>true</code>) or not
     */
    private boolean dateEnabled = true;

    /**
     * indicator of whether share all items as one slideshow video, or each item on its own.
     */
    private boolean shareAsSlideshow = false;

    /** indicator of whether audio file is available. */
    private boolean hasAudioClip = false;

    /** text view for auxiliary options when sharing to Facebook. */
    TextView facebookCommentView = null;

    /** progress dialog that gets triggered when crunching media files via ffmpeg. */
    private ProgressDialog progressDialog = null;

    /** folder for temporary share files */
    private File tempDir = null;

    /** caption of the shared item */
    private String caption = "";

    private final int minIndex = 0;

    /** distance in pixels of a caption drawn onto a picture from the picture's top edge */
    private final int captionTopOffset = 20;

    /**
     * Gmail package names
     */
    protected final List<String> gmailPackages = Arrays.asList("com.google.android.gm");


    /**
     * Shares a list of media from a list of android.provider.MediaStore IDs.
     *
     * @param context context starting the share
     * @param list a list of media IDs
     */
    public static void shareMediaIds(Context context, List<Long> list) {

        if (context == null) {

            Log.e(SharePictureActivity.class.getSimpleName() + ".share", "Context is null");
            return;

        }



        Intent shareIntent = new Intent(context, SharePictureActivity.class);

        // The cast needs an ArrayList. Any other List implementation throws ClassCastException
        // here.
        shareIntent.putExtra("com.lorsalix.smile.media_id_list", (ArrayList<Long>) list);

        context.startActivity(shareIntent);

    }

    /**
     * Shares a media of given android.provider.MediaStore id.
     *
     * @param context context starting the share
     * @param mediaId ID of android.provider.MediaStore id
     */
    public static void shareMediaId(Context context, long mediaId) {

        if (context == null) {

            Log.e(SharePictureActivity.class.getSimpleName() + ".share", "Context is null");
            return;

        } else if (mediaId < 0) {

            // Negative ids are rejected here, and the share loops skip them too.
            Log.e(SharePictureActivity.class.getSimpleName() + ".share", "mediaId < 0");
            return;

        } else {

            Intent shareIntent = new Intent(context, SharePictureActivity.class);
            ArrayList<Long> media = new ArrayList<Long>();

            media.add(mediaId);
            shareIntent.putExtra("com.lorsalix.smile.media_id_list", media);
            context.startActivity(shareIntent);

        }

    }

    /**
     * Shares files in a list of file paths.
     *
     * @param context context starting the share
     * @param paths a list of file paths
     */
    public static void shareFiles(Context context, List<String> paths) {

        String methodName = SharePictureActivity.class.getSimpleName() + ".shareFiles";

        if (context == null) {

            Log.e(methodName, "Context is null");
            return;

        } else {

            Intent shareIntent = new Intent(context, SharePictureActivity.class);

            // As above, paths must be passed as an ArrayList or the cast throws.
            shareIntent.putExtra("com.lorsalix.smile.media_file_path_list", (ArrayList<String>) paths);
            context.startActivity(shareIntent);

        }

    }

    /** Shares a single media file.
     * @param context context starting the share
     * @param mediaFilePath file path to a photo
     */
    public static void shareFile(Context context, String mediaFilePath) {

        String methodName = SharePictureActivity.class.getSimpleName() + ".shareFile";

        if (context == null) {

            Log.e(methodName, "Context is null");
            return;

        } else if (mediaFilePath == null) {

            Log.e(methodName, "mediaFilePath is null");
            return;

        } else {

            ArrayList<String> files = new ArrayList<String>();

            files.add(mediaFilePath);

            shareFiles(context, files);

        }

    }

    /**
     * Sets whether strip out meta-data from photos before sharing.
     *
     * @param enabled <code>true</code> if enabled.
     */
    public static void setStripMetadata(SharePictureActivity self, boolean enabled) {

        self.stripMetadata = enabled;

    }

    /**
     * Sets whether caption with audio annotation and textual tags (if any) is enabled in the image.
     *
     * @param enabled <code>true</code> if enabled.
     */
    public static void setCaptionEnabled(SharePictureActivity self, boolean enabled) {

        self.captionEnabled = enabled;

    }

    /**
     * Sets whether date is enabled in the image.
     *
     * @param enabled <code>true</code> if enabled.
     */
    public static void setDateEnabled(SharePictureActivity self, boolean enabled) {

        self.dateEnabled = enabled;

    }

    /**
     * Processes a single picture: annotate it with caption and date.
     *
     * @param imageFile input picture file
     * @param ae corresponding attribute entry of input picture file.
     * @return a temp processed image, the input file if no processing is enabled, <code>null</code> if something is wrong.
     */
    protected File processPicture(File imageFile, AnnotationEntry ae) {

        String methodName = SharePictureActivity.class.getSimpleName() + ".processPictureOptions";

        // caption
        String caption = getCaption(ae);
        if (!captionEnabled) caption = "";

        // With neither option on, nothing is decoded and the input file is returned unchanged,
        // which addShareItem detects by path comparison.
        final boolean shareSpecialImageEnabled = captionEnabled || dateEnabled;

        if (shareSpecialImageEnabled) {

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Asks for a collection before decoding a screen-sized bitmap, to lower memory
            // pressure.
            System.gc();

            // load a bitmap scaled to the screen size
            Bitmap rawBitmap = ImageUtils.loadSampledImage(imageFile, metrics.widthPixels,
                    metrics.heightPixels, 2);

            // Text can only be drawn onto a mutable bitmap. The immutable original is recycled
            // right after copying to free its memory.
            if (!rawBitmap.isMutable()) {
                // make it mutable first
                Bitmap copy = rawBitmap.copy(Bitmap.Config.ARGB_8888, true);

                rawBitmap.recycle();
                rawBitmap = copy;
            }

            if (dateEnabled) {

                String mediaDateLastModified = ae.getMediaDateLastModified();

                if (TextHelper.isEmpty(mediaDateLastModified)) {
                    // set with the actual last-modified date
                    mediaDateLastModified = "" + new Date(imageFile.lastModified());
                }

                if (TextHelper.isNotEmpty(mediaDateLastModified)) {
                    caption += "\n" + getResources().getString(R.string.dated_label) + " " + mediaDateLastModified;
                }

            }

            // draw caption and date (if any) over the image
            if (TextHelper.isNotEmpty(caption)) {
                // With only dateEnabled set, the caption is left out and the date alone is drawn.
                BitmapTextDrawer.drawTextOnBitmap(this, rawBitmap, TextLocation.TOP_CENTER, caption, Paint.Align.CENTER, Color.GRAY, Color.WHITE, 12, 0, captionTopOffset);
            }

            File tempFile = null;

            try {
                tempFile = File.createTempFile("image", ".jpg", tempDir);

                OutputStream out = new FileOutputStream(tempFile);

                boolean success = rawBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                // On a failed compress the partial temp file is closed and deleted, and null is
                // returned.
                if (!success) {
                    Log.e(methodName, "failed to compress bitmap to a jpeg file");
                    out.close();
                    tempFile.delete();
                    tempFile = null;
                    return tempFile;
                }
                out.close();
                rawBitmap.recycle();
                System.gc();
            } catch (IOException e) {
                e.printStackTrace();
                tempFile = null;
            }
            // If createTempFile or the stream threw, tempFile is null here and the method returns
            // null.
            imageFile = tempFile;

            if (imageFile == null) {
                Log.e(methodName, "failed to create temp image file");
                return null;
            }
        }

        return imageFile;
    }

    /**
     * Generates an MP4 video with given picture and audio.
     *
     * @param imageFile input picture file
     * @param audioFile input audio file
     * @return an MP4 video file with embedded jpeg picture file and audio.
     */
    protected File generateVideoClip(File imageFile, File audioFile) {

        String methodName = SharePictureActivity.class.getSimpleName() + ".generateVideoClip";


        // to generate a video, the image is first written to a jpeg file, then fed to ffmpeg.

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        System.gc();

        Bitmap rawBitmap = ImageUtils.loadSampledImage(imageFile, metrics.widthPixels,
                metrics.heightPixels, 2);


        // Set before any failure can return, so addShareItem can read it to choose its error
        // message.
        hasAudioClip = audioFile != null;

        if (rawBitmap == null) {
            Log.e(methodName, "failed to load image file");
            return null;
        }

        File tempFile = null;

        try {
            tempFile = File.createTempFile("image", ".jpg", tempDir);

            OutputStream out = new FileOutputStream(tempFile);

            boolean success = rawBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            if (!success) {
                Log.e(methodName, "failed to compress bitmap to a jpeg file");
                out.close();
                tempFile.delete();
                return null;
            }
            out.close();
            rawBitmap.recycle();
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
            tempFile = null;
        }
        imageFile = tempFile;

        if (imageFile == null) {
            Log.e(methodName, "failed to create temp image file");
            return null;
        }

        // audioFile may be null when the picture carries no speech.
        File videoFile = FfmpegCommands.generateVideoFromPictureAndAudio(activityContext, imageFile, audioFile, tempDir);

        return videoFile;
    }

    /**
     * Combines video clips into one slideshow video.
     *
     * @param videoClips a list of video files, where each one is a photo image with text and audio caption combined.
     * @return a slideshow photo video file.
     */
    protected File generateSlideshowVideo(List<File> videoClips) {

        // The dialog is shown only around the concatenation. onResume also dismisses it in case it
        // is still up.
        showProgress(this, getResources().getString(R.string.share_as_video), getResources().getString(R.string.share_generating_video));

        File videoFile = FfmpegCommands.generateConcatVideos(activityContext, videoClips, tempDir);

        dismissProgress();

        return videoFile;
    }

    /**
     * Builds the system's share message, i.e. a small and generic chunk of (HTML) text.
     *
     * @param caption main text of the share message.
     * @param forEmail whether the target share is an email.
     *
     * @return a chunk of HTML text to be shown along with the target share.
     */
    protected CharSequence buildShareMessage(String caption, boolean forEmail) {

        String htmlEntity = "";
        int htmlFile = 0;

        // add extra line breaks if forEmail
        // differentiate videos from photos
        if (forEmail) {
            htmlEntity = "<br><br><br><br>";
            // Email targets get the spaced variant of the raw message resource, matching the extra
            // line breaks.
            htmlFile = shareAsVideo ? R.raw.smile_message_video_space_html :
                R.raw.smile_message_picture_space_html;
        } else {
            htmlEntity = "<br><br>";
            htmlFile = shareAsVideo ? R.raw.smile_message_video_html :
                R.raw.smile_message_picture_html;
        }

        return "<p><b>" + caption + "</b>" + htmlEntity +
            ImageUtils.readRawResource(activityContext, htmlFile).toString();
    }

    /**
     * The caption string that is used for captioning image and as subject comments (if applicable) when sharing.
     *
     * @return a caption string.
     */
    protected String getCaption(AnnotationEntry ae) {

        // Besides returning it, this overwrites the caption field, which launchShareIntent later
        // puts into the share message. The field therefore holds the first name of whichever entry
        // passed through here last, or "" if none did.
        List<String> names = ae.collectNames(-1);

        if (names != null && names.size() > 0) {
            caption = names.get(0);
        } else {
            caption = "";
        }

        return caption;
    }


    /**
     * Collects a media item to share, converting it first into a video or a processed picture if so chosen.
     *
     * @param contentUri resource that is referenced by {@link MediaStore}.
     * @param imageFile photo image file.
     * @param updateSubject whether the caption string should be appended to the share title.
     */
    protected void addShareItem(Uri contentUri, File imageFile, boolean updateSubject){

        AnnotationEntry ae = new AnnotationEntry();

        if (imageFile != null) ae.loadFromFile(imageFile.getAbsolutePath());
        if(contentUri != null && !shareUris.contains(contentUri)){

            if(imageFile != null){

                if (shareAsVideo) { // this branch implies FFMPEG installed

                    File audioFile = ImageUtils.extractSpeechFile(tempDir, imageFile, "audio", ".wav");

                    // first option processing (e.g. annotating photo image) as needed
                    File videoFile = generateVideoClip(processPicture(imageFile, ae), audioFile);

                    if (videoFile != null) {

                        try {
                            sharePaths.add(videoFile.getCanonicalPath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // now we have a surely-available video
                        contentUri = Uri.fromFile(videoFile);

                        shareUris.add(contentUri);

                    } else {

                        // hasAudioClip was just set by generateVideoClip for this item, so the
                        // message tells a failed encode apart from an item with no audio clip.
                        int msgResource = hasAudioClip ?
                                R.string.share_video_file_creation_failure :
                                R.string.share_video_file_no_audio_error;

                        // still failed to generate the sharable video
                        showMessage(getResources().getString(msgResource));
                    }

                } else if (stripMetadata) {

                    // first option processing (e.g. annotating photo image) as needed
                    File processedFile = processPicture(imageFile, ae);

                    try {
                        // processPicture hands back the input file itself when neither caption nor
                        // date is enabled. Equal canonical paths detect that case, and the file is
                        // then copied with its metadata stripped. An annotated picture is a fresh
                        // JPEG from Bitmap.compress and already lacks the source metadata.
                        if(processedFile != null && imageFile.getCanonicalPath().equals(processedFile.getCanonicalPath())){

                            // no annotation was made, so copy the file with its metadata stripped
                            processedFile = ImageUtils.copyToTempFile(this, imageFile, tempDir, "image", ".jpg", stripMetadata);

                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                    if (processedFile != null) {

                        try {
                            sharePaths.add(processedFile.getCanonicalPath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // now we have a surely-available image file
                        contentUri = Uri.fromFile(processedFile);

                        shareUris.add(contentUri);

                    } else {

                        // still failed to generate the sharable image file
                        showMessage(getResources().getString(R.string.share_picture_file_creation_failure));

                    }

                } else { // i.e. share image as it is

                    shareUris.add(contentUri);

                }

                if(updateSubject){ // use the given image configuration to determine current subject (share title)

                    caption = getCaption(ae);

                    // An empty caption leaves the title unchanged.
                    if(TextHelper.isEmpty(caption)) ; // do not append anything to subject

                    else if(caption.length() > maxTitleLength){

                        // The appended text is cut to maxTitleLength - 1 characters plus "...".
                        // For example, a 30-character caption adds its first 24 characters and
                        // "...", 27 characters after ": ".
                        shareTitle += ": " + caption.substring(0, maxTitleLength - 1) + "...";

                    }else{

                        shareTitle += ": " + caption;

                    }

                }

            }

        }
    }

    /**
     * Displays a message on the main (UI) thread.
     *
     * @param message text
     */
    public void showMessage(String message) {

        this.runOnUiThread(new SharePictureToastTask(this, message));

    }

    /**
     * Launches intent to share shared items.
     *
     * @param packageName system information of target package.
     * @param className system class name of the target class that will handle the picture share.
     *
     */
    public void launchShareIntent(String packageName, String className) {


        // copy the list of Uris to attach to the intent

        ArrayList<Uri> uris = new ArrayList<Uri>(shareUris);

        Intent shareIntent;

        // More than one item needs ACTION_SEND_MULTIPLE with a list extra. A single item is sent
        // as one Uri with ACTION_SEND. uris.get(0) needs at least one item, which startSharing
        // ensures by finishing when shareUris is empty.
        if (shareUris.size() > 1) {

            shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // This extra needs an ArrayList of Parcelables, which is why shareUris, a LinkedList,
            // was copied above.
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris);

        } else {

            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uris.get(0));

        }

        shareIntent.setType(shareAsVideo ? "video/*" : "image/*");

        shareIntent.setClassName(packageName, className);

        // the share title is passed both as title and as subject
        shareIntent.putExtra(Intent.EXTRA_TITLE, shareTitle);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);

        // Lowercasing makes the "mail" match case-insensitive. Entries of gmailPackages must
        // therefore be lowercase to match.
        String keyword = packageName.toLowerCase();

        // The stock email app below API level 11 counts as a plain target and gets converted text
        // instead of raw HTML.
        boolean androidEmail = keyword.equalsIgnoreCase("com.android.email") && Build.VERSION.SDK_INT < 11;

        // Mail apps other than Gmail and that old stock client get the raw HTML with the extra
        // line breaks.
        if (keyword.contains("mail") && !gmailPackages.contains(keyword) && !androidEmail) {


            shareIntent.putExtra(Intent.EXTRA_TEXT, buildShareMessage(caption, true));



        } else  { // other targets get the text converted from HTML



            shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(buildShareMessage(caption, false).toString()));


        }

        // Lets the chosen target read Uris it does not own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(shareIntent, RequestCode.SHARE_PICTURES.ordinal());

        Log.d(SharePictureActivity.class.getSimpleName(), "started intent to share: " + sharePaths);

    }

    /**
     * Generates a video clip of a picture and its audio annotation, to be combined into a slideshow video.
     *
     * @param contentUri resource that is referenced by {@link MediaStore}.
     * @param imageFile photo image file.
     * @param videoClips output list of video clips
     * @return <code>false</code> if the video clip could not be generated.
     */
    protected boolean collectAudioClip(Uri contentUri, File imageFile, List<File> videoClips){

        // True when the Uri is null or already queued in shareUris. Such items are skipped, but
        // collection goes on with the next one.
        boolean skipUri = !(contentUri != null && !shareUris.contains(contentUri));

        if(skipUri) return true;

        boolean collect = imageFile != null;

        // can proceed to collect?
        if(!collect){

            return true;

        }

        File audioFile = ImageUtils.extractSpeechFile(tempDir, imageFile, "audio", ".wav");

        File videoFile = generateVideoClip(imageFile, audioFile);

        if (videoFile != null) {

            videoClips.add(videoFile);

        } else {

            // Failed to generate the sharable video; stop collecting more items.
            showMessage(getResources().getString(R.string.share_video_file_creation_failure));

            // Returning false makes shareSlideshow abandon the whole slideshow, so no partial
            // video from the clips gathered so far is ever shared.
            return false;

        }

        return true;

    }

    /**
     * Displays a dialog of options available for sharing, sometimes along with a textual view.
     */
    public void showOptionsDialog() {

        int mediaCount = 0;

        // prompt the user to confirm sharing.

        // prepare the alert box layout
        View dialogView = View.inflate(this, R.layout.sharedialogextra, null);

        stripMetadataBox = (CheckBox) dialogView.findViewById(R.id.checkbox_strip_metadata);
        captionBox = (CheckBox) dialogView.findViewById(R.id.checkbox_display_caption);
        dateBox = (CheckBox) dialogView.findViewById(R.id.checkbox_display_date);

        TextView textView = (TextView) dialogView.findViewById(R.id.text_below_checkbox);
        facebookCommentView = (TextView) dialogView.findViewById(R.id.textview_fb_comment);

        facebookCommentView.setVisibility(shareAsVideo ? View.VISIBLE : View.INVISIBLE);


        stripMetadataBox.setText(R.string.share_strip_metadata);
        captionBox.setText(R.string.share_insert_caption);
        dateBox.setText(R.string.share_insert_date);

        if (FfmpegCommands.isFfmpegAvailable(this)) {

            Log.d(SharePictureActivity.class.getSimpleName(), "FFMPEG is available");

            // stripMetadata is ignored once shareAsVideo is set, because addShareItem checks the
            // video branch first. So the box is hidden in video mode.
            stripMetadataBox.setVisibility(shareAsVideo ? View.INVISIBLE : View.VISIBLE);

        } else {

            Log.w(SharePictureActivity.class.getSimpleName(), "FFMPEG is NOT available");

            RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroupShare);
            // hide share as Video radio buttons
            radioGroup.setVisibility(View.GONE);
            // if video sharing is disabled, we must show the strip checkbox.
            stripMetadataBox.setVisibility(View.VISIBLE);

        }

        // caption and date options are shown for video or stripped picture
        captionBox.setChecked(captionEnabled);
        dateBox.setChecked(dateEnabled);

        // Caption and date only take effect when a picture is processed, that is, when stripping
        // metadata or building a video.
        boolean enabled = stripMetadata || shareAsVideo;

        captionBox.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        dateBox.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);


        textView.setText("");
        // When both lists are present, ids take precedence, matching shareMediaItems and
        // shareSlideshow.
        if (mediaIds != null) {
            mediaCount = mediaIds.size();
        } else {
            mediaCount = mediaFilePaths.size();
        }

        // prepare confirm alert box
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setTitle(getString(R.string.share_dialog_title));
        builder.setMessage(getResources().getQuantityString(R.plurals.share_count_message, mediaCount, mediaCount));
        builder.setView(dialogView);
        builder.setCancelable(false);

        // set up confirm and cancel button
        builder.setPositiveButton(getString(R.string.yes), new SharePictureConfirmListener(this)); // Share
        builder.setNegativeButton(getString(R.string.no), new SharePictureDismissListener(this)); // Cancel

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // create and show alert box
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Shares a slide show of mediaItems.
     */
    protected void shareSlideshow() {

        String methodName = SharePictureActivity.class.getSimpleName() + ".shareSlideShow";

        List<File> videoClips = new ArrayList<File>();

        if (mediaIds == null) {

            for(String mediaFilePath : mediaFilePaths){

                File imageFile = new File(mediaFilePath);
                if (!imageFile.isFile()) {

                    Log.e(methodName, String.format("File %s not exists.", imageFile.getAbsoluteFile()));
                    continue;

                }else{

                    File tempFile = null;
                    try {
                        tempFile = File.createTempFile("image", ".jpg", tempDir);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (tempFile == null) {

                        Log.e(methodName, String.format("failed to create temp image file for %s", imageFile.getAbsoluteFile()));
                        continue;

                    }else{

                        // Each path is shared through a copy in tempDir, so any processing works
                        // on the copy and the original file is left as it was.
                        FileCopier.copy(imageFile, tempFile);

                        Uri contentUri = Uri.fromFile(tempFile);

                        boolean success = collectAudioClip(contentUri, tempFile, videoClips);

                        if(!success) return;

                    }

                }

            }

        }else{ // use ids of images in media stores

            for(long mediaId : mediaIds){

                if (mediaId < 0) {

                    Log.e(methodName, "mediaId < 0");
                    continue;

                }else{

                    // The id is resolved against external image storage only.
                    Uri contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + mediaId);

                    File imageFile = MediaStoreHelper.getFileForUri(this, contentUri);

                    boolean success = collectAudioClip(contentUri, imageFile, videoClips);

                    if(!success) return;

                }

            }

        }

        // combine all video files associated with images/videos into a movie.
        File videoFile = generateSlideshowVideo(videoClips);

        if (videoFile != null) {

            String canonicalPath = null;
            try {
                canonicalPath = videoFile.getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Guards against queueing the same slideshow file twice when lists are reused across
            // starts.
            if(!sharePaths.contains(canonicalPath)){
                sharePaths.add(canonicalPath);
            }

            // now we have a surely-available video
            Uri videoUri = Uri.fromFile(videoFile);
            if(!shareUris.contains(videoUri)){
                shareUris.add(videoUri);
            }

        } else {

            // Still failed to generate the sharable video
            showMessage(getResources().getString(R.string.share_video_file_creation_failure));

        }

    }

    /**
     * Shares mediaItems.
     */
    protected void shareMediaItems() {

        String methodName = SharePictureActivity.class.getSimpleName() + "shareMediaItems";


        if (mediaIds == null) {

            boolean updateSubject = true;

            for(String mediaFilePath : mediaFilePaths){

                File imageFile = new File(mediaFilePath);
                if (!imageFile.isFile()) {

                    Log.e(methodName, String.format("File %s not exists.", imageFile.getAbsoluteFile()));
                    continue;

                }else{

                    File tempFile = null;
                    try {
                        tempFile = File.createTempFile("image", ".jpg", tempDir);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (tempFile == null) {

                        Log.e(methodName, String.format("failed to create temp image file for %s", imageFile.getAbsoluteFile()));
                        continue;

                    }else{

                        FileCopier.copy(imageFile, tempFile);

                        Uri contentUri = Uri.fromFile(tempFile);

                        // Only the first item handed to addShareItem may extend the share title.
                        // Items skipped by continue above do not use up that turn.
                        updateSubject = updateSubject && captionEnabled;

                        addShareItem(contentUri, tempFile, updateSubject);

                        updateSubject = false;

                    }

                }

            }



        }else{ // use ids of images in media stores

            boolean updateSubject = true;

            for(long mediaId : mediaIds){

                if (mediaId < 0) {

                    Log.e(methodName, "mediaId < 0");
                    continue;

                }else{

                    Uri contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + mediaId);

                    File imageFile = MediaStoreHelper.getFileForUri(this, contentUri);

                    // Same rule as for file paths: only the first id reaching addShareItem may
                    // extend the title, and only while captions are enabled.
                    updateSubject = updateSubject && captionEnabled;
                    addShareItem(contentUri, imageFile, updateSubject);

                    updateSubject = false;

                }

            }

        }

    }

    /**
     * Starts the process of sharing pictures: collects the items, then shows the chooser of share targets.
     */
    public void startSharing() {

        // The lists are created once and kept, so a later call appends to them. addShareItem skips
        // Uris already queued.
        if (shareUris == null) {
            shareUris = new LinkedList<Uri>();
        }

        if (sharePaths == null) {
            sharePaths = new ArrayList<String>();
        }

        // initiate share title
        shareTitle = activityContext.getString(R.string.smile_share_subject_prefix);

        if(shareAsSlideshow){

            shareSlideshow();

        }else{


            shareMediaItems();

        }

        // With nothing collected, the activity closes without offering any target.
        if (shareUris.size() == 0) {

            // don't share files and close the activity.
            finish();

        } else {

            // show intent picker asynchronously, closing is accomplished by onActivityResult()
            showShareChooser();

        }


    }

    /**
     * Displays a chooser for available sharing intents asynchronously.
     */
    public void showShareChooser() {

        String shareAction;

        // Action and MIME type must match what launchShareIntent builds, so that every listed
        // target can accept the final intent.
        if (shareUris.size() > 1) {

            shareAction = Intent.ACTION_SEND_MULTIPLE;

        } else {

            shareAction = android.content.Intent.ACTION_SEND;

        }

        final Intent shareIntent = new Intent(shareAction);

        shareIntent.setType(shareAsVideo ? "video/*" : "image/*");

        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(shareIntent, 0);

        // One slot per resolved activity, filled in query order. The click listener gets the same
        // array, so a position in the dialog maps to the same target.
        ShareTarget[] shareTargets = new ShareTarget[list.size()];


        int i = 0;
        for (ResolveInfo info : list) {

            String packageName = info.activityInfo.packageName;
            String className = info.activityInfo.name;
            CharSequence applicationName = info.loadLabel(packageManager);
            Drawable icon = info.loadIcon(packageManager);

            shareTargets[i++] = new ShareTarget(applicationName.toString(), icon,
                    packageName, className);

        }

        ShareTargetAdapter adapter = new ShareTargetAdapter(
                this,
                this,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                shareTargets, shareTargets
        );

        AlertDialog.Builder shareTargetDialog = new AlertDialog.Builder(this);
        shareTargetDialog.setTitle(getResources().getString(R.string.share_via_title));

        shareTargetDialog.setOnCancelListener(new SharePictureCancelListener(this));

        shareTargetDialog.setAdapter(adapter,
                new ShareTargetClickListener(this, shareTargets));

        shareTargetDialog.create().show();

    }

    /**
     * Makes a progress for a potentially slow I/O process (such as launching ffmpeg).
     *
     * @param context app context
     * @param title title of progress dialog
     * @param msg message of progress dialog
     */
    public void showProgress(Context context, String title, String msg) {




        // The dialog is created once and reused. Title and message are set only on first creation,
        // so later calls show the original text.
        if (progressDialog == null && context != null) {
            progressDialog = new ProgressDialog(context);

            progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
        }
        progressDialog.show();

    }

    /**
     * Hides the progress dialog.
     */
    public void dismissProgress() {

        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request codes are RequestCode ordinals, as launchShareIntent passes them. Every activity
        // started for a result from here must use such an ordinal, or the lookup into values()
        // goes out of range.
        RequestCode code = RequestCode.values()[requestCode];

        switch (code) {

            case GOOGLEPLUS_REQUEST_SIGN_IN:

                if (resultCode == RESULT_OK) {

                    // sign in succeeded, so try connecting again
                    if (plusClient != null) {

                        // Connects only when neither connected nor already connecting, to avoid
                        // starting a second connection.
                        if (!plusClient.isConnected() && !plusClient.isConnecting()) {

                            plusClient.connect();

                        }

                    } else {

                        Log.w(SharePictureActivity.class.getSimpleName(), "Plus client is not available when signing in. Skipped.");

                    }

                }

                break;

            case SHARE_PICTURES: // cleanup temporary shares

                // Temp files are purged only once the target has returned, because the share
                // intent referred to them by file Uri and the target reads them until then.
                ImageUtils.deleteOldFiles(tempDir, 1);

                break;

            default:

                break;

        }

        // The activity closes on every result, including the sign-in one. This is what ends the
        // activity after the share target returns, as startSharing relies on.
        finish();

        super.onActivityResult(requestCode, resultCode, intent);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        activityContext = this;

        Intent shareIntent = getIntent();

        // extra values to be determined based on shareIntent
        if (shareIntent != null) {

            try {

                // Temp files go to a public external folder that is created on first use. Cleanup
                // after sharing works on this same folder.
                if (tempDir == null) {

                    tempDir = Environment.getExternalStoragePublicDirectory("SmileTempFolder");
                    tempDir.mkdirs();

                }

                // A wrongly typed extra is treated like a missing one.
                mediaIds = (ArrayList<Long>) shareIntent.getSerializableExtra("com.lorsalix.smile.media_id_list");

            } catch (final ClassCastException e) {

                // incoming shareIntent does not hold properly-formatted mediaIds
                mediaIds = null;

            }

            try {
                mediaFilePaths = (ArrayList<String>) shareIntent.getSerializableExtra("com.lorsalix.smile.media_file_path_list");
            } catch (final ClassCastException e) {

                // incoming shareIntent does not hold properly-formatted mediaFilePaths
                mediaFilePaths = null;

            }

            // At least one of the two lists must be supplied.
            if (mediaIds == null && mediaFilePaths == null) {

                Log.e(SharePictureActivity.class.getSimpleName(), "None of RetinetSmileInfo.M_EXTRA_MEDIA_ID_LIST or RetinetSmileInfo.M_EXTRA_MEDIA_FILE_PATH_LIST is an array or valid in intent.");
                finish();
                return;

            }

            // Either list, if supplied, must hold at least one item.
            if ((mediaIds != null && mediaIds.size() == 0) || (mediaFilePaths != null && mediaFilePaths.size() == 0)) {

                // incoming shareIntent provides an empty list of media items.
                Log.e(SharePictureActivity.class.getSimpleName(), "None of RetinetSmileInfo.M_EXTRA_MEDIA_ID_LIST or RetinetSmileInfo.M_EXTRA_MEDIA_FILE_PATH_LIST array is non-empty.");
                finish();
                return;

            }

       }

        showOptionsDialog();
    }

    @Override
    protected void onResume() {

        // dismiss a progress dialog that may still be showing
        dismissProgress();

        super.onResume();

    }


    public void onShareOptionsCheckboxClicked(View view) {

        boolean checked = ((CheckBox) view).isChecked();

        switch (view.getId()) {

            case R.id.checkbox_strip_metadata:
                stripMetadata = checked;

                // Caption and date options are offered only when stripping, since plain picture
                // shares skip processing.
                captionBox.setVisibility(stripMetadata ? View.VISIBLE : View.INVISIBLE);
                dateBox.setVisibility(stripMetadata ? View.VISIBLE : View.INVISIBLE);

                break;

            case R.id.checkbox_display_caption:
                captionEnabled = checked;

                break;

            case R.id.checkbox_display_date:

                dateEnabled = checked;

                break;

            default:
                break;

        }

    }

    public void onShareRadioButtonClicked(View view) {

        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {

            case R.id.share_as_picture:

                if (checked) {

                    shareAsVideo = false;

                    shareAsSlideshow = false;

                }

                break;

            case R.id.share_as_video:

                if (checked) {

                    shareAsVideo = true;

                    shareAsSlideshow = false;

                }

                break;

            case R.id.share_as_slidehow:

                if (checked) {

                    // A slideshow is always a video, so both flags are set together.
                    shareAsVideo = true;

                    shareAsSlideshow = true;

                }

                break;

            default:

                break;

        }

        // The strip option applies to picture shares only.
        stripMetadataBox.setVisibility(shareAsVideo ? View.INVISIBLE : View.VISIBLE);

        facebookCommentView.setVisibility(shareAsVideo ? View.VISIBLE : View.INVISIBLE);

        captionBox.setVisibility(shareAsVideo || stripMetadata ? View.VISIBLE : View.INVISIBLE);
        dateBox.setVisibility(shareAsVideo || stripMetadata ? View.VISIBLE : View.INVISIBLE);

    }

    @Override
    public void onDisconnected() {


    }


}
