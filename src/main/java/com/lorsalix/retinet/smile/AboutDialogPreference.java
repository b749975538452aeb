/*
 * Shows an about dialog from the preferences screen that keeps no value and has no OK or Cancel
 * buttons. When the dialog view binds, it fills an HTML info text from a raw template, two count
 * lines and a legal text, and turns URLs and other patterns in the info and legal texts into
 * links.
 */
package com.lorsalix.retinet.smile;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.text.Html;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.retinet.annotation.contentprovider.AnnotationContentProvider;

import unnamed.ImageUtils;
import unnamed.MediaStoreHelper;
import unnamed.RuntimeSettings;

public class AboutDialogPreference extends DialogPreference {
    protected Context context;

    public AboutDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Not persistent, so opening the dialog never writes a value to shared preferences.
        setPersistent(false);
        setDialogLayoutResource(R.layout.about);
    }

    @Override
    protected void onBindDialogView(View new_view) {
        TextView infoText = (TextView) new_view.findViewById(R.id.about_info_text);

        CharSequence infoFormat = ImageUtils.readRawResource(context, R.raw.about_info);

        // The raw template is a format string whose two placeholders take the status text and the
        // status message; the filled result is parsed as HTML before display.
        infoText.setText(Html.fromHtml(String.format(infoFormat.toString(),
                RuntimeSettings.getStatusText(), RuntimeSettings.getStatusMessage())));
        infoText.setLinkTextColor(Color.BLUE);

        Linkify.addLinks(infoText, Linkify.ALL);

        int total_image_count = MediaStoreHelper.countImages(context.getContentResolver());
        // A negative count, such as -1, is shown as 0 rather than formatted into the text.
        if (total_image_count < 0)
            total_image_count = 0;

        // totals top text
        TextView total_images_text = (TextView) new_view.findViewById(R.id.about_total_images_info_text);
        total_images_text.setText(String.format(context.getString(R.string.about_total_images_info_text),
                total_image_count));

        // smile total text
        TextView smile_images = (TextView) new_view.findViewById(R.id.about_total_smile_images_info_text);
        int smile_image_count = AnnotationContentProvider.getAnnotatedImageCount(context);
        if (smile_image_count < 0)
            smile_image_count = 0;
        smile_images.setText(String.format(context.getString(R.string.about_total_smile_images_info_text),
                smile_image_count));

        TextView legalText = (TextView) new_view.findViewById(R.id.about_legal_text);
        legalText.setText(ImageUtils.readRawResource(context, R.raw.about_legal));

        Linkify.addLinks(legalText, Linkify.ALL);

        super.onBindDialogView(new_view);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle(R.string.about_dialog_title);
		// Null labels remove the default positive and negative buttons that DialogPreference adds.
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);

		super.onPrepareDialogBuilder(builder);
	}
}
