/*
 * Binds media-store rows to gallery views in either a list or a grid layout, with a checkbox per
 * item for multi-selection. newView picks a layout from the adapter's current listMode and records
 * that mode in a ViewHolder tag, and bindView then follows the holder's mode, so a recycled view
 * is always filled the way it was built. Selection state lives in the hosting
 * AbstractGalleryViewActivity, reached by casting the context, and is read and changed both here
 * and by the per-checkbox click listeners. Strings, colors and sizes are resolved once in the
 * constructor and reused for every row.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.retinet.nicknames.contentprovider.NicknamesContentProvider;
import com.lorsalix.retinet.smile.AbstractGalleryViewActivity;
import com.lorsalix.retinet.smile.R;

import java.io.File;
import java.util.List;

public class GalleryCursorAdapter extends CursorAdapter {

    /**
     * Must be an AbstractGalleryViewActivity: the selection helpers cast it, so any other context
     * fails with ClassCastException once an item with a filename is bound.
     */
    protected Context context;

    /**
     * Holds the cursor of the row being bound; each bind overwrites it.
     */
    protected Cursor cursor;

    /**
     * Layout used for views created from now on; views already built keep the mode stored in their
     * ViewHolder.
     */
    protected boolean listMode = true;

    /**
     * Read once in the constructor and passed to collectNames on every list bind, so nicknames
     * added later are not counted by this adapter.
     */
    protected int nicknameCount = -1;

    /**
     * Label and fallback texts are looked up once here instead of on every row bind.
     */
    protected String annotatedLabel;
    protected String datedLabel;
    protected String annotatedNaText;
    protected String noAnnotationText;
    protected String noAnnotationOrAudioText;

    /**
     * Gold marks the text of an annotated row, gray the text of a row without annotation.
     */
    protected int goldColor;
    protected int grayColor;
    /**
     * Pixel sizes handed to the thumbnail loader for list rows and grid cells respectively.
     */
    protected int listThumbnailSize;
    protected int gridThumbnailSize;
    /**
     * Platform drawable looked up by name; getIdentifier returns 0 when the platform has no
     * resource of that name.
     */
    protected int checkIconId;

    /**
     * getColor(int) is the deprecated single-argument form, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    public GalleryCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.context = context;
        this.annotatedNaText = this.context.getResources().getString(R.string.annotated_na);
        this.annotatedLabel = context.getResources().getString(R.string.annotated_label);
        this.datedLabel = context.getResources().getString(R.string.dated_label);
        this.goldColor = context.getResources().getColor(R.color.smile_gold_dark);
        this.grayColor = context.getResources().getColor(R.color.gray);
        this.noAnnotationText = context.getResources().getString(R.string.no_annotation_text);
        this.noAnnotationOrAudioText = context.getResources().getString(R.string.no_annotation_text_or_audio);
        this.listThumbnailSize = this.context.getResources().getDimensionPixelSize(R.dimen.gallery_list_view_thumbnail_size);
        this.gridThumbnailSize = this.context.getResources().getDimensionPixelSize(R.dimen.gallery_grid_view_thumbnail_size);
        this.nicknameCount = NicknamesContentProvider.countNicknames(this.context);
        this.checkIconId = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
    }

    /**
     * The layout is fixed when the view is created; this method does not rebuild views that
     * already exist after setListMode.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        if (listMode) {
            return newListView(context, cursor, parent);
        } else {
            return newGridView(context, cursor, parent);
        }
    }

    /**
     * Every view carries a ViewHolder tag set by newListView or newGridView, and the holder's own
     * mode picks the binding path.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder.listMode) {
            bindListRow(holder, context, cursor);
        } else {
            bindGridCell(holder, context, cursor);
        }
    }

    /**
     * Fills check state, date, annotation text and color, suggestion note, annotated timestamp,
     * filename and thumbnail. A row whose media filename is empty is left untouched, so a recycled
     * view keeps its previous content.
     */
    @SuppressWarnings("deprecation")
    public void bindListRow(ViewHolder holder, Context context, Cursor cursor) {

        // Stored in the cursor field before the row is read.
        this.cursor = cursor;

        AnnotationEntry entry = new AnnotationEntry();
        entry.populateFromCursor(this.cursor);

        if (!StringUtils.isEmpty(entry.getMediaFilename())) {

            long mediaId = entry.getMediastoreId();
            // The media id becomes a Long tag on the checkbox; the click listener reads it back to
            // update the selection.
            holder.checkBox.setTag(mediaId);

            // Ids added to this list go into the activity's selection.
            List<Long> checkedIds = getCheckedIds();

            // In select-all mode ids are added only as rows get bound, so the list holds the rows
            // shown so far rather than every row of the cursor.
            if (isSelectAll()) {
                // if in "select all" mode, every item should be auto-selected
                holder.checkBox.setChecked(true);
                // add to the select list if not there already
                if (!checkedIds.contains(mediaId)) {
                    checkedIds.add(mediaId);
                }
            } else {
                // check state should be true only if in the list
                if (checkedIds.contains(mediaId)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }

            // process text fields
            // media date
            String dateStr = this.datedLabel + TimestampUtils.parseTimestamp(entry.getMediaDateLastModified());
            holder.dateText.setText(dateStr);

            // Starts empty, may gain an updating marker and then a more-suggestions note, and is
            // always written to the view so a recycled row keeps no old text.
            String moreSuggestions = "";

            // special handling for an annotation that is currently updating
            if (entry.isRasasrRequested()) {
                // Produces "(X) " where X is the updating string, placed before any
                // more-suggestions text.
                moreSuggestions = String.format("(%s) ", this.context.getResources().getString(R.string.updating_annotation_text));
            }

            // annotation text and timestamp
            List<String> annotations = entry.collectNames(this.nicknameCount);
            // An annotation is shown only when the entry is marked annotated and has at least one
            // name; otherwise the gray fallback text is used. With two or more names only the
            // first is shown and a note is appended.
            if (entry.markAnnotated() && annotations.size() > 0) {
                // annotation text
                holder.annotationText.setText(annotations.get(0));
                holder.annotationText.setTextColor(this.goldColor);
                // more suggestions
                if (annotations.size() > 1) {
                    moreSuggestions += this.context.getResources().getString(R.string.more_suggestions_available);
                }
                // timestamp text
                String maxTimestamp = entry.computeAggregateTimestamp();
                // Without an aggregate timestamp the not-available text replaces the label.
                if (StringUtils.isNotEmpty(maxTimestamp)) {
                    holder.timestampText.setText(this.annotatedLabel + TimestampUtils.parseTimestamp(maxTimestamp));
                } else {
                    holder.timestampText.setText(this.annotatedNaText);
                }
            } else {
                // Picks one of two gray messages by whether audio exists; the timestamp view is
                // cleared so a recycled row shows no stale date.
                String text = "";
                if (entry.isAudioAvailable()) {
                    // no annotation, but has audio
                    text = this.noAnnotationText;
                } else {
                    // no annotation and no audio
                    text = this.noAnnotationOrAudioText;
                }
                holder.annotationText.setText(text);
                holder.annotationText.setTextColor(this.grayColor);
                holder.timestampText.setText("");
            }

            holder.moreSuggestionsText.setText(moreSuggestions);

            // process views
            File f = new File(entry.getMediaFilename());
            String filename = f.getName();
            // Only the last path component is shown, not the full path.
            holder.filenameText.setText(filename);

            // set the thumbnail image
            Uri imageUri = Uri.fromFile(f);
            // Thumbnails go through a static cache on the gallery activity, sized here for list
            // rows.
            AbstractGalleryViewActivity.mediaCache.loadThumbnail(imageUri, holder.thumbnail, this.listThumbnailSize);

            // bind the click listener for this view
            holder.checkBox.setOnClickListener(new ListItemClickListener(this));

        }
    }

    /**
     * Affects only views created afterwards; see newView.
     */
    public void setListMode(boolean listMode) {
        this.listMode = listMode;
    }

    /**
     * Grid version of bindListRow: thumbnail and checkbox only, with the same select-all and
     * checked-id logic. An empty filename leaves the cell as it was.
     */
    public void bindGridCell(ViewHolder holder, Context context, Cursor cursor) {

        this.cursor = cursor;

        AnnotationEntry entry = new AnnotationEntry();
        entry.populateFromCursor(this.cursor);

        if (!StringUtils.isEmpty(entry.getMediaFilename())) {

            // set up the image
            File f = new File(entry.getMediaFilename());
            Uri imageUri = Uri.fromFile(f);
            AbstractGalleryViewActivity.mediaCache.loadThumbnail(imageUri, holder.thumbnail, this.gridThumbnailSize);

            // set up the check box
            long mediaId = entry.getMediastoreId();
            holder.checkBox.setTag(mediaId);
            // The platform check drawable is applied again on every bind.
            holder.checkBox.setButtonDrawable(checkIconId);

            List<Long> checkedIds = getCheckedIds();
            if (isSelectAll()) {
                // if in "select all" mode, every item should be auto-selected
                holder.checkBox.setChecked(true);
                // add to the select list if not there already
                if (!checkedIds.contains(mediaId)) {
                    checkedIds.add(mediaId);
                }
            } else {
                // check state should be true only if in the list
                if (checkedIds.contains(mediaId)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }

            // bind the click listener for this view
            holder.checkBox.setOnClickListener(new GridItemClickListener(this));
        }
    }

    /**
     * Inflated with a null root, so the root element's layout_ attributes are not applied from a
     * parent; every holder field used by bindListRow is filled.
     */
    public View newListView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.gallery_list_row, null);

        ViewHolder holder = new ViewHolder();

        holder.listMode = this.listMode;

        holder.annotationText = (TextView ) v.findViewById(R.id.annotation_text_view);
        holder.moreSuggestionsText = (TextView) v.findViewById(R.id.annotation_more_suggestions_available);
        holder.filenameText = (TextView) v.findViewById(R.id.media_filename_text_view);
        holder.dateText = (TextView) v.findViewById(R.id.media_creation_date_text_view);
        holder.timestampText = (TextView) v.findViewById(R.id.annotation_timestamp_text_view);
        holder.thumbnail = (ImageView) v.findViewById(R.id.thumbnail_image_view);
        holder.checkBox = (CheckBox) v.findViewById(R.id.media_check_box_view);

        v.setTag(holder);

        return v;
    }

    /**
     * Callers add and remove ids in the list returned here.
     */
    protected List<Long> getCheckedIds() {
        return ((AbstractGalleryViewActivity) context).getSelectedIds();
    }

    /**
     * Grid cells fill only thumbnail and checkbox; the holder's text fields stay null, which is
     * why binding follows holder.listMode.
     */
    public View newGridView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.gallery_grid_cell, null);

        ViewHolder holder = new ViewHolder();
        holder.listMode = this.listMode;
        holder.thumbnail = (ImageView) v.findViewById(R.id.gridview_image_view);
        holder.checkBox = (CheckBox) v.findViewById(R.id.gridview_check_box_view);

        v.setTag(holder);

        return v;
    }

    /**
     * Asks the activity to refresh its menu after any selection change.
     */
    protected void onSelectionChanged() {
        ((AbstractGalleryViewActivity) context).updateMenuState();
    }

    /**
     * The select-all flag is owned by the activity.
     */
    protected boolean isSelectAll() {
        return ((AbstractGalleryViewActivity) context).isSelectAll();
    }

    /**
     * Used when a box is unchecked during select-all; the reset itself is done by the activity.
     */
    protected void leaveSelectAll() {
        ((AbstractGalleryViewActivity) context).resetSelection(true);
    }
}
