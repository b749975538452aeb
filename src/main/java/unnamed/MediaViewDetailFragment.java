package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalix.retinet.nicknames.contentprovider.NicknamesContentProvider;
import com.lorsalix.retinet.smile.MediaViewPagerActivity;
import com.lorsalix.retinet.smile.R;

import java.io.File;
import java.util.List;

/**
 * The fragment class for the {@link MediaViewPagerActivity}. This class holds the views
 * for the individual pages of the activity. Its root view is defined in
 * /res/layout/media_view_fragment.xml.
 * 
 */
public class MediaViewDetailFragment extends Fragment {
    /** Text view containing an annotation. */
    public EditText annotationText;
    /** Progress bar of the page. */
    public ProgressBar progressBar;
    /** Text view shown while a RASASR request for the annotation is pending. */
    public TextView updatingTextView;
    /** Linear layout containing the edit text view. */
    public LinearLayout annotationLayout;
    /** Arrow view shown when there is more than one annotation suggestion. */
    public TextView suggestionsView;
    /**
     * List showing annotation suggestions.
     */
    public SuggestionPopup suggestionPopup;
    /** The {@link AnnotationEntry} to be displayed by this fragment. */
    public AnnotationEntry annotation;
    protected ImageView imageView;
    /**
     * Stays -1 until onCreate fills in the nickname count.
     */
    protected int nicknameCount = -1;
    /**
     * Set from the arguments in onCreate; it is -1 when none were given.
     */
    private int imageIndex;

    /**
     * Creates new {@link MediaViewDetailFragment} instances that correspond to
     * the specified position in the source data.
     * 
     * @param position
     *            The position in the source data of the media image to be
     *            displayed.
     * @return A detail fragment that will display the specified data.
     */
    public static MediaViewDetailFragment newInstance(int position) {
        final MediaViewDetailFragment f = new MediaViewDetailFragment();
        final Bundle args = new Bundle();
        // This key must match the one read back in onCreate.
        args.putInt("extra_image_data", position);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on imageIndex already being set, since onCreate runs before onCreateView.
        annotation = MediaViewPagerActivity.getMediaAt(this.imageIndex);

        if (annotation == null) {
            // With no annotation the page shows no view. All view fields stay null, and
            // onActivityCreated only logs an error.
            return null;
        } else {
            final View v = inflater.inflate(R.layout.media_view_fragment, container, false);

            // ImageView used to display the picture for this page.
            imageView = (ImageView) v.findViewById(R.id.imageview_capture);
            annotationText = (EditText) v.findViewById(R.id.textview_annotation_text);
            annotationText.setBackgroundColor(Color
                    .parseColor(getString(R.color.mild_opaque_medium_dull_white)));
            annotationText.setTextColor(Color
                    .parseColor(getString(R.color.medium_bright_white)));
            updatingTextView = (TextView) v.findViewById(R.id.updating_annotation_textview);
            this.suggestionPopup = new SuggestionPopup(this.getActivity());
            this.suggestionPopup.dismiss();
            this.suggestionsView = (TextView) v.findViewById(R.id.suggestions_textview);
            // Places the arrow on the right side; the four arguments are left, top, right and
            // bottom.
            this.suggestionsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
            this.annotationLayout = (LinearLayout) v.findViewById(R.id.linearlayout_annotation_text);
            progressBar = (ProgressBar) v.findViewById(R.id.progressbar_play);
            progressBar.setVisibility(View.VISIBLE);
            return v;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This count is passed to collectNames when the suggestions are built.
        this.nicknameCount = NicknamesContentProvider.countNicknames(this.getActivity());
        imageIndex = getArguments() != null ? getArguments().getInt("extra_image_data", -1) : -1;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // This is reached when onCreateView returned no view for a missing annotation.
        if (annotation == null) {
            Log.e("MediaViewDetailFragment",
                    "Unexpected NULL mAnnotation in " + "MediaViewDetailFragment"
                            + ".onActivityCreated");
        } else {
            // The first suggestion becomes the shown text; more than one also reveals the arrow.
            List<String> suggestions = this.annotation.collectNames(this.nicknameCount);
            String currentText = "";
            if (suggestions.size() > 0) {
                currentText = suggestions.get(0);
            }

            // Without text, the hint tells whether an audio note exists.
            if (StringUtils.hasText(currentText)) {
                this.annotationText.setText(currentText);
            } else if (this.annotation.isAudioAvailable()) {
                annotationText.setHint(R.string.no_annotation_text);
            } else {
                annotationText.setHint(R.string.no_annotation_text_or_audio);
            }

            this.annotationText.setOnClickListener(new PagerOpenListener(this));

            if (suggestions.size() > 1) {
                this.suggestionsView.setVisibility(android.view.View.VISIBLE);
                // add click listeners to the suggestions TextView for showing the dialog
                this.suggestionsView.setOnClickListener(new SuggestionsClickListener(this));
            } else {
                this.suggestionsView.setVisibility(android.view.View.GONE);
            }

            // Load the image
            final DisplayMetrics metrics = new DisplayMetrics();
            this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            File imageFile = new File(this.annotation.getMediaFilename());
            // Frees the previous bitmap and asks for a collection before the next large
            // allocation.
            ImageUtils.recycleImageView(imageView); // release the previous bitmap
            System.gc();

            // The image is sampled to fit the display size. On a null result the view stays empty.
            Bitmap picture = ImageUtils.loadSampledImage(
                    imageFile, metrics.widthPixels, metrics.heightPixels,
                    2);
            if (picture != null) {
                imageView.setImageDrawable(new BitmapDrawable(this.getResources(), picture));
                // The logged size is the display bound passed in, not the size of the decoded
                // bitmap.
                int origWidth = metrics.widthPixels;
                int origHeight = metrics.heightPixels;
                final String message = String.format(
                        "Loaded bitmap (%d, %d) for file %s at position %d", origWidth,
                        origHeight, this.annotation.getMediaFilename(), imageIndex);
                Log.d("MediaViewDetailFragment", message);
            }

            // show the "updating" text while a RASASR request is pending
            this.updatingTextView.setVisibility(this.annotation.isRasasrRequested() ? View.VISIBLE : View.GONE);
            // Pass clicks or touches on the ImageView to the parent activity to handle
            if (DeviceUtils.usesClickNavigation() && View.OnClickListener.class.isInstance(getActivity())) {
                imageView.setOnClickListener((View.OnClickListener) getActivity());
            } else if (!DeviceUtils.usesClickNavigation() && View.OnTouchListener.class.isInstance(getActivity())) {
                imageView.setOnTouchListener((View.OnTouchListener) getActivity());
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.imageView != null) {
            ImageUtils.recycleImageView(this.imageView);
            // Drops the view's reference so it does not keep a recycled bitmap.
            imageView.setImageDrawable(null); // remove reference to cached bitmap
            System.gc();
        }
        // The annotation is null here when no view was ever created.
        if (this.annotation != null) {
            final String message = String.format("Destroyed bitmap for file %s at position %d",
                    this.annotation.getMediaFilename(), imageIndex);
            Log.d("MediaViewDetailFragment", message);
        }
    }
}
