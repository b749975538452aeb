/*
 * Holds one media file's annotation (user text, two recognized utterances with their labels,
 * timestamps, media store details and flags) and moves it between three sources. These are the XMP
 * metadata inside the file (loadFromFile, then parseAnnotationXml), a media store cursor
 * (populateFromMediaStoreCursor), and the annotation content provider (populateFromCursor,
 * loadFromDatabase, saveToDatabase and the static query and delete helpers). The link to a
 * database row is databaseId, which getAnnotationUri turns into a row URI; it stays -1 until a
 * cursor or an insert supplies it. collectNames ranks the candidate names, and
 * getAnnotationStatus, markAnnotated and applyNicknameDefaults depend on that ranking. Setters
 * return this so calls can be chained.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lorsalix.retinet.annotation.contentprovider.AnnotationContentProvider;
import com.lorsalix.retinet.nicknames.contentprovider.NicknamesContentProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Holds the annotation of a media file and reads it from, or writes it to,
 * the annotation database.
 */

public class AnnotationEntry {
	/**
	 * Kept with dashes in memory; saveToDatabase and loadFromDatabase write and search it with
	 * each '-' replaced by 'z', and populateFromCursor turns the 'z's back into dashes.
	 */
	protected String 		uuid;
	protected String 		userText;
	protected String 		userTextTimestamp;
	protected String 		mediaFilename;
	protected String 		mimeType;
	/**
	 * A negative value means the media store id is not known; loadFromDatabase then skips its
	 * lookup by media id.
	 */
	protected long   		mediastoreId;
	protected String		rasServerName;
	/**
	 * Always passed through TimestampUtils.normalizeTimestamp by its setter, unlike
	 * userTextTimestamp.
	 */
	protected String 		rasAsrTimestamp;
	protected String 		utterance1;
	protected String 		utterance1Label;
	protected String 		utterance2;
	protected String 		utterance2Label;
	protected String 		email;
	protected int    		sourceType;
	/**
	 * 0 means not yet marked; getAnnotationStatus and markAnnotated set it to 1 once collectNames
	 * finds any name.
	 */
	protected int	 		annotationStatus;
	protected boolean 		rasasrRequested;
	protected boolean 		mediaUploadRequested;
	protected String 		mediastoreAlbumId;
	protected String 		mediastoreAlbumName;
	protected String 		mediaDateLastModified;
	protected boolean  	audioAvailable;
	/**
	 * Decimal string of the later of the two timestamps; computeAggregateTimestamp rewrites it,
	 * while populateFromCursor takes it as stored.
	 */
	protected String 		aggregateTimestamp;
	/**
	 * Row id in the annotation provider; while it is negative, getAnnotationUri returns null, and
	 * the delete and update paths do nothing.
	 */
	protected long  		databaseId;

	/**
	 * Constructor method.  Create a class to store information about, and to access,
	 * an annotation.
	 */
	public AnnotationEntry() {
		
		// Text fields start empty rather than null, ids and sourceType start at -1 to mean
		// unknown, status starts at 0 and flags start false.
		this.uuid = "";
		
		this.userText = "";
		this.userTextTimestamp = "";
		
		this.mediaFilename = "";
		this.mimeType = "";
		this.mediastoreId = -1;

		this.rasServerName = "";
		this.rasAsrTimestamp = "";
		this.utterance1 = "";
		this.utterance1Label = "";
		this.utterance2 = "";
		this.utterance2Label = "";
		
		this.email = "";
		this.sourceType = -1;
		this.annotationStatus = 0;
		this.rasasrRequested = false;
		this.mediaUploadRequested = false;

		this.mediastoreAlbumId = "";
		this.mediastoreAlbumName = "";
		this.mediaDateLastModified = "";
		
		this.audioAvailable = false;
		
		this.aggregateTimestamp = "";
		this.databaseId = -1;
	}

	/**
	 * Runs a full-text MATCH on the Annotations table, limited to one column by a "column:value"
	 * term, so rows match by full-text token rather than by exact equality. The caller must close
	 * the returned cursor, which may be null.
	 */
	public static Cursor queryAnnotation(Context context, String column, String value) {
		// Full-text query of the annotation database on the given column.
		Uri uri = AnnotationContentProvider.contentUri;
		String[] cols = null;
		
		String selectFilter = "Annotations MATCH ?";
		
		// Search in our defined column only
    	String[] selectArgs = new String[] { String.format("%s:%s", column, value) };
    	Cursor cursor = context.getContentResolver().query(uri, cols, selectFilter,
    			selectArgs, null);
    	return cursor;
	}
	
	/**
	 * Deletes only the first row the full-text query returns for this media store id. The row is
	 * loaded to learn its _id, and the delete goes through the row URI built from that id.
	 */
	public static void deleteAnnotationByMediastoreId(Context context, long mediastoreId) {
		
		AnnotationEntry anno = new AnnotationEntry();
		Cursor cursor = AnnotationEntry.queryAnnotation(context, 
				"mediastore_id", "" + mediastoreId);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				anno.populateFromCursor(cursor);
			}
			else {
				// Didn't get results from this file id.
				anno = null;
			}
		}
		else
			anno = null;
		// anno is null when the query gave no cursor or no rows, so nothing is deleted in those
		// cases.
		if (anno != null) {
			// The URI is null if the row had no _id column, which leaves databaseId at -1; the
			// delete is then skipped.
			Uri annoUri = anno.getAnnotationUri();
			if (annoUri != null) {
				context.getContentResolver().delete(annoUri, null, null);
				Log.d("Annotation", "Deleted annotation entry: " + annoUri);
			}
		}		
		// The cursor is closed only after the delete, on every path that got one.
		if (cursor != null)
			cursor.close();
	}
	
	/**
	 * Matches media_filename exactly against the absolute path. Returns false when context or file
	 * is null, or when the query returns no cursor.
	 */
	public static boolean hasAnnotationForFile(Context context, File file) {

		boolean annotationExists = false;
		
		if (context != null && file != null) {
			Cursor c = queryAnnotationByColumn(context, "media_filename", file.getAbsolutePath());
			if (c != null) {
				if (c.moveToFirst()) {
					annotationExists = true;
				}
				c.close();
			}
		}
		
		return annotationExists;
	}
	
	/**
	 * Returns true only when the stream exists and AnnotationParser.parse succeeds; the parsed
	 * values then overwrite this entry's email, uuid, RAS and utterance fields. The two timestamps
	 * are set before the aggregate is computed, and audioAvailable follows from whether nmaImage
	 * has a speech stream.
	 */
	private boolean parseAnnotationXml(String filename, XmpImageFile nmaImage, String uuid, InputStream metafileStream) throws IOException, ParserConfigurationException, SAXException {
		boolean parsed = false;
		
		// A stream to the XML metadata is needed
		if (metafileStream == null) {
			Log.w("Annotation", "Could not get InputStream to XML. File: " + filename);
		}
		else {
    		// Parse the file
    		AnnotationParser parser = new AnnotationParser();
			if (!parser.parse(metafileStream)) {
				Log.w("Annotation", "Could not parse XML. File: " + filename); 
			}
			else {
    		
				// Copy the data into Annotation members
				
				if (StringUtils.isNotBlank(uuid) && StringUtils.isNotBlank(parser.getUuid()) && 
		    			!uuid.equalsIgnoreCase(parser.getUuid())) {
		    		// A mismatch is only logged; setUuid below still keeps the UUID that came from
		    		// the file, not the one in the XML.
		    		Log.e("Annotation", String.format("Mismatch between UUID in " +
		    				"NMA filename (%s) and MA_UUID in XML annotation file (%s).",
		    				uuid, parser.getUuid()));
		    	}
		    	
		        setEmail(parser.getEmail())
		        	.setUuid(uuid)
		            .setRasServerName(parser.getRasServerName())
		            .setRasAsrTimestamp(parser.getRasAsrTimestamp())
		            .setUserText(parser.getUserText())
		            .setUserTextTimestamp(parser.getUserTextTimestamp())
		            .setUtterance1(parser.getUtterance1())
		            .setUtterance1Label(parser.getUtterance1Label())
		            .setUtterance2(parser.getUtterance2())
		            .setUtterance2Label(parser.getUtterance2Label())
		            .setRasasrRequested(parser.isRasasrRequested());
		        // Must run after both timestamp setters above, because it reads them.
		        computeAggregateTimestamp();
		        
		        if (nmaImage.getSpeechStream() == null)
		        	setAudioAvailable(false);
		        else
		        	setAudioAvailable(true);
	
		    	parsed = true;
			}
		}

		return parsed;
	}
	
	/**
	 * Exact-match query with the value bound as an argument. columnName goes into the selection
	 * text as written, so it must be a column of the annotation table. The caller closes the
	 * cursor.
	 */
	public static Cursor queryAnnotationByColumn(Context context, String columnName, String columnValue) {
		Uri uri = AnnotationContentProvider.contentUri;
		String[] projection = null;
		String selection = columnName + "=?";
		String[] selectionArgs = new String[] { columnValue };
		String sortOrder = null;
    	Cursor cursor = context.getContentResolver().query(uri, projection, selection,
    			selectionArgs, sortOrder);
    	return cursor;		
	}
	
	/**
	 * Same steps as deleteAnnotationByMediastoreId, but it matches the absolute path exactly and
	 * does nothing when context or file is null.
	 */
	public static void deleteAnnotationForFile(Context context, File file) {
		
		if (context != null && file != null) {
			AnnotationEntry anno = new AnnotationEntry();
			Cursor cursor = AnnotationEntry.queryAnnotationByColumn(context, 
					"media_filename", file.getAbsolutePath());
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					anno.populateFromCursor(cursor);
				}
				else {
					// Didn't get results from this file id.
					anno = null;
				}
			}
			else
				anno = null;
			
			if (anno != null) {
				Uri annoUri = anno.getAnnotationUri();
				if (annoUri != null) {
					context.getContentResolver().delete(annoUri, null, null);
					Log.d("Annotation", "Deleted annotation entry: " + annoUri);
				}
			}
			
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Private; copyFrom and populateFromCursor use it to set the value directly, and the next
	 * computeAggregateTimestamp call replaces it.
	 */
	private AnnotationEntry setAggregateTimestamp(String normalizeTimestamp) {
		aggregateTimestamp = normalizeTimestamp;
		return this;		
	}

	public AnnotationEntry setSourceType(int value) {
		this.sourceType = value;
		
		return this;
	}

	public AnnotationEntry setMediastoreId(long id) {
		mediastoreId = id;
		
		return this;
	}

	/**
	 * Copies every field from src, including databaseId, so afterwards both objects address the
	 * same database row. The copy goes through the setters, so rasAsrTimestamp is normalized
	 * again.
	 */
	public AnnotationEntry copyFrom(AnnotationEntry src) {
		this.setUuid(src.getUuid());
		this.setUserText(src.getUserText());
		this.setUserTextTimestamp(src.getUserTextTimestamp());
		this.setMediaFilename(src.getMediaFilename());
		this.setMimeType(src.getMimeType());
		this.setMediastoreId(src.getMediastoreId());
		this.setRasServerName(src.getRasServerName());
		this.setRasAsrTimestamp(src.getRasAsrTimestamp());
		this.setUtterance1(src.getUtterance1());
		this.setUtterance1Label(src.getUtterance1Label());
		this.setUtterance2(src.getUtterance2());
		this.setUtterance2Label(src.getUtterance2Label());
		this.setEmail(src.getEmail());
		this.setSourceType(src.getSourceType());
		// src.getAnnotationStatus can itself change src's status from 0 to 1 when src has names.
		this.setAnnotationStatus(src.getAnnotationStatus());
		this.setRasasrRequested(src.isRasasrRequested());
		this.setMediaUploadRequested(src.isMediaUploadRequested());
		this.setMediastoreAlbumId(src.getMediastoreAlbumId());
		this.setMediastoreAlbumName(src.getMediastoreAlbumName());
		this.setMediaDateLastModified(src.getMediaDateLastModified());
		// Recomputes src's aggregate instead of copying it, and this also updates src's own
		// aggregateTimestamp field.
		this.setAggregateTimestamp(src.computeAggregateTimestamp());
		this.setAudioAvailable(src.isAudioAvailable());
		
		this.databaseId = src.databaseId;
		
		return this;
	}

	public AnnotationEntry setMediastoreAlbumName(String name) {
		mediastoreAlbumName = name;
		
		return this;
	}

	public AnnotationEntry setAudioAvailable(boolean available) {
		audioAvailable = available;
		
		return this;
	}

	/**
	 * Fills a blank user text with one recognized utterance. A non-empty utterance1 labelled
	 * "GASR" wins first, then a non-empty utterance2 labelled "GASR". Otherwise the longer of the
	 * two wins, with utterance1 taking ties. For example, utterance1 "Ann" and utterance2 "Anna"
	 * with no labels give "Anna". When both utterances are blank, nothing changes.
	 */
	public void applyNicknameDefaults(Context context) {
		
		// If the user has not already annotated the audio file, the default
		// annotation is taken from the recognition results (if available).

		
		if (!StringUtils.isNotBlank(getUserText())) {
		
			// Called only for its effect; nothing from it is used below.
			NicknamesContentProvider.countNicknames(context);
			
			// Default name should get put in the annotation box.
			
			String rasName   = getUtterance1();
			// Blank or null utterances become "" so that their lengths can be compared without
			// null checks.
			if (StringUtils.isBlank(rasName))
				rasName = "";
			
			String gasrName  = getUtterance2();
			if (StringUtils.isBlank(gasrName))
				gasrName = "";

			int rasLen  = rasName.length();
			int gasrLen = gasrName.length();
			
			if (rasLen > 0 || gasrLen > 0) {
				if ("GASR".equals(getUtterance1Label()) && rasLen > 0) {
					setUserText(rasName);
				}
				else if ("GASR".equals(getUtterance2Label()) && gasrLen > 0) {
					setUserText(gasrName);
				}
				else if (gasrLen > 0) {
					// Use the GASR name if it's longer.
					if (gasrLen > rasLen) {
						setUserText(gasrName);
					}
					else {
						setUserText(rasName);
					}
				}
				else {
					setUserText(rasName);
				}
			}
		}
	}

	/**
	 * Copies the cursor's current row into this entry. Each column is read with
	 * getColumnIndexOrThrow, so a missing column throws IllegalArgumentException, which is caught.
	 * The fields read before that column keep their new values and the rest stay unchanged.
	 */
	public void populateFromCursor(Cursor c) {
		try {
			// getColumnIndex returns -1 for a missing column instead of throwing, so a row without
			// _id still loads its other fields.
			int columnIdIndex = c.getColumnIndex(android.provider.BaseColumns._ID);
			if (columnIdIndex >= 0) {
				setDatabaseId(c.getLong(columnIdIndex));
			} else {
				Log.e("Annotation", "Cursor from annotation DB does not have COLUMN_ID.");
			}

			// UUID.toString produces only hex digits and dashes, so no 'z' occurs in a real UUID,
			// and turning each 'z' back into '-' restores the stored value exactly.
			setUuid(c.getString(c.getColumnIndexOrThrow("uuid")).replace('z', '-'));
			setEmail(c.getString(c.getColumnIndexOrThrow("email")));
			setUserText(c.getString(c.getColumnIndexOrThrow("user_text")));
			setUserTextTimestamp(c.getString(c.getColumnIndexOrThrow("user_text_timestamp")));

			setUtterance1(c.getString(c.getColumnIndexOrThrow("utterance1")));
			setUtterance1Label(c.getString(c.getColumnIndexOrThrow("utterance1_label")));
			setUtterance2(c.getString(c.getColumnIndexOrThrow("utterance2")));
			setUtterance2Label(c.getString(c.getColumnIndexOrThrow("utterance2_label")));
			setRasServerName(c.getString(c.getColumnIndexOrThrow("ras_server_name")));
			setRasAsrTimestamp(c.getString(c.getColumnIndexOrThrow("ras_asr_timestamp")));
			setAggregateTimestamp(c.getString(c.getColumnIndexOrThrow("aggregate_timestamp")));
			
			setMediaFilename(c.getString(c.getColumnIndexOrThrow("media_filename")));
			setAnnotationStatus(c.getInt(c.getColumnIndexOrThrow("annotation_status")));
			setMediastoreId(c.getLong(c.getColumnIndexOrThrow("mediastore_id")));
			setMimeType(c.getString(c.getColumnIndexOrThrow("mime_type")));
			
			String requestedStr = c.getString(c.getColumnIndexOrThrow("rasasr_requested"));
			// The flags are stored as 1 or 0 by saveToDatabase and read back as text; a flag
			// counts as true when Annotations.VAL_TRUE.contains that text.
			setRasasrRequested(Annotations.VAL_TRUE.contains(requestedStr));
			
			String uploadRequestedStr = c.getString(c.getColumnIndexOrThrow("is_media_upload_requested"));
			setMediaUploadRequested(Annotations.VAL_TRUE.contains(uploadRequestedStr));

			setMediastoreAlbumId(c.getString(c.getColumnIndexOrThrow("mediastore_album_id")));
			setMediastoreAlbumName(c.getString(c.getColumnIndexOrThrow("mediastore_album_name")));
			setMediaDateLastModified(c.getString(c.getColumnIndexOrThrow("media_date_last_modified")));
			
			String audioAvailableStr = c.getString(c.getColumnIndexOrThrow("is_audio_available"));
			setAudioAvailable(Annotations.VAL_TRUE.contains(audioAvailableStr));

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		// Get the row ID in our annotated entries.
		updateDatabaseIdFromCursor(c);
	}

	/**
	 * Fills only the media-related fields from a media store row and leaves the annotation text
	 * untouched.
	 */
	public void populateFromMediaStoreCursor(Cursor cursor, int filterCategory) {
		// The following fields are used in a media store query:
		// android.provider.MediaStore.Audio.Media.DATA (absolute path to file)
		// android.provider.MediaStore.Audio.Media.MIME_TYPE
		// android.provider.MediaStore.Audio.Media.BUCKET_ID (folder ID)
		// android.provider.MediaStore.Audio.Media.BUCKET_DISPLAY_NAME (folder name)
		// android.provider.MediaStore.Audio.Media.DATE_ADDED
		// android.provider.MediaStore.Audio.Media.DATE_TAKEN
		// android.provider.MediaStore.Audio.Media.DATE_MODIFIED
		// android.provider.MediaStore.MediaStoreColumns._ID

		try {
			setMediastoreId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
			setMediaFilename(cursor.getString(cursor.getColumnIndexOrThrow("_data")));
			setMimeType(cursor.getString(cursor.getColumnIndexOrThrow("mime_type")));
			setMediastoreAlbumId(cursor.getString(cursor.getColumnIndexOrThrow("bucket_id")));
			setMediastoreAlbumName(cursor.getString(cursor.getColumnIndexOrThrow("bucket_display_name")));
	
			// The first non-null of datetaken, date_added and date_modified is used; for example,
			// date_added "123" is stored as "123000". If all three are null, the field becomes
			// null.
			String dbTimestamp;
			dbTimestamp = cursor.getString(cursor.getColumnIndexOrThrow("datetaken"));
			if (dbTimestamp != null) {
				setMediaDateLastModified(dbTimestamp);
			} else {
				// Seconds are turned into milliseconds.
				dbTimestamp = cursor.getString(cursor.getColumnIndexOrThrow("date_added"));
				if (dbTimestamp != null) {
					setMediaDateLastModified(dbTimestamp + "000");
				} else {
					dbTimestamp = cursor.getString(cursor.getColumnIndexOrThrow("date_modified"));
					setMediaDateLastModified(dbTimestamp != null ? dbTimestamp + "000" : dbTimestamp);
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public boolean isAudioAvailable() {
		return audioAvailable;
	}

	public AnnotationEntry setAnnotationStatus(int status) {
		annotationStatus = status;
		
		return this;
	}
	
	public AnnotationEntry setDatabaseId(long id) {
		databaseId = id;
		
		return this;
	}

	public AnnotationEntry setMediastoreAlbumId(String id) {
		mediastoreAlbumId = id;
		
		return this;
	}

	public AnnotationEntry setRasasrRequested(boolean requested) {
		rasasrRequested = requested;
		
		return this;
	}

	/**
	 * Returns the later of the user text and RAS ASR timestamps and also stores it in
	 * aggregateTimestamp. Both are normalized to epoch milliseconds first; a null or unreadable
	 * value counts as 0. For example "1500" and "" give "1500", and two blanks give "0".
	 */
	public String computeAggregateTimestamp() {
		
		// Parsing failures, including null strings, fall back to 0, so a missing timestamp never
		// beats a present one.
		Long utts = 0L;
		Long rasts = 0L;
		
		String uttsStr = TimestampUtils.normalizeTimestamp(getUserTextTimestamp());
		String rastsStr = TimestampUtils.normalizeTimestamp(getRasAsrTimestamp());
		
		try {
			utts = Long.parseLong(uttsStr);
		}
		catch (NumberFormatException e) {
			utts = 0L;
		}
		try {
			rasts = Long.parseLong(rastsStr);
		}
		catch (NumberFormatException e) {
			rasts = 0L;
		}
		aggregateTimestamp = "" + Math.max(utts, rasts);
		
		return aggregateTimestamp;
	}

	/**
	 * A null cursor is ignored; a cursor without _id is logged and leaves databaseId unchanged.
	 */
	protected void updateDatabaseIdFromCursor(Cursor cursor) {
		if (cursor != null) {
			int columnIdIndex = cursor.getColumnIndex(android.provider.BaseColumns._ID);
			if (columnIdIndex >= 0) {
				databaseId = cursor.getLong(columnIdIndex);
			} else {
				Log.e("Annotation", "updateAnnotationDatabaseId: COLUMN_ID < 0.");
			}
		}
	}

	/**
	 * Finds this entry's row and sets only databaseId from it; no other field is read. It searches
	 * by uuid first, then by media store id. Returns whether a row was found.
	 */
	public boolean loadFromDatabase(Context context) {
		
		boolean found = false;
		
		Cursor cursor = null;
		
		// 1st try to get the annotation using its uuid.
		String uuidAnnotation = getUuid();
		if (StringUtils.isNotBlank(uuidAnnotation)) {
			
			// Uses the 'z' form because saveToDatabase stores the uuid that way.
			cursor = queryAnnotation(context, "uuid", uuidAnnotation.replace('-', 'z'));
			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Annotation should match the one we want.
					updateDatabaseIdFromCursor(cursor);
					found = true;
				}
			}
		}
		
		// The fallback runs only when the uuid search missed and the media store id is known.
		if (!found && getMediastoreId() >= 0) {
			if (cursor != null) {
				// The first cursor is closed before the variable is reused, so it is not left
				// open.
				cursor.close();
			}

			// If it wasn't found by uuid, then look for the media id.
			cursor = queryAnnotation(context, "mediastore_id", getMediastoreId() + "");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					updateDatabaseIdFromCursor(cursor);
					found = true;
				}
			}
		}
		
		if (cursor != null)
			cursor.close();

		return found;
	}

	public AnnotationEntry setMediaDateLastModified(String dateModified) {
		mediaDateLastModified = dateModified;
		
		return this;
	}

	public AnnotationEntry setMediaUploadRequested(boolean requested) {
		mediaUploadRequested = requested;
		
		return this;
	}

	public String getMediastoreAlbumName() {
		return mediastoreAlbumName;
	}

	/**
	 * Returns a list of distinct names: the user text first if it is not blank, then the
	 * utterances in the order applyNicknameDefaults would prefer them. The duplicate test is
	 * String.equals, so it is case-sensitive. For example, user text "Ann", utterance1 "Ann" and
	 * utterance2 "Annie" with no labels give ["Ann", "Annie"].
	 */
	public List<String> collectNames(int maxNames) {
		
		List<String> names = new ArrayList<String>();

		// The user's own text comes first.

		String enteredName = getUserText();
		if (StringUtils.isNotBlank(enteredName)) {
			names.add(enteredName);
		}
		String rasName   = getUtterance1();
		if (StringUtils.isBlank(rasName))
			rasName = "";
		
		String gasrName  = getUtterance2();
		if (StringUtils.isBlank(gasrName))
			gasrName = "";

		int rasLen  = rasName.length();
		int gasrLen = gasrName.length();
		
		// When both utterances are blank, the list holds at most the user text and may be empty.
		if (rasLen > 0 || gasrLen > 0) {
			if ("GASR".equals(getUtterance1Label()) && rasLen > 0) {
				if (!names.contains(rasName)) {
					names.add(rasName);
				}
				
				if (gasrLen > 0) {
					if (!names.contains(gasrName)) {
						names.add(gasrName);
					}
				}
			}
			else if ("GASR".equals(getUtterance2Label()) && gasrLen > 0) {
				if (!names.contains(gasrName)) {
					names.add(gasrName);
				}
				if (rasLen > 0) {
					if (!names.contains(rasName)) {
						names.add(rasName);
					}
				}
			}
			else if (gasrLen > 0) {
				// Use the GASR name if it's longer.
				if (gasrLen > rasLen) {
					if (!names.contains(gasrName)) {
						names.add(gasrName);
					}
					if (rasLen > 0) {
						if (!names.contains(rasName)) {
							names.add(rasName);
						}
					}
				}
				else {
					if (rasLen > 0) {
						if (!names.contains(rasName)) {
							names.add(rasName);
						}
					}
					if (!names.contains(gasrName)) {
						names.add(gasrName);
					}
				}
			}
			else {
				if (rasLen > 0) {
					if (!names.contains(rasName)) {
						names.add(rasName);
					}
				}
				if (gasrLen > 0) {
					if (!names.contains(gasrName)) {
						names.add(gasrName);
					}
				}
			}
		}
		
		return names;
	}


	/**
	 * Writes every field to the provider. loadFromDatabase decides between update and insert and
	 * sets the databaseId that getAnnotationUri needs. Returns false when the update changes no
	 * rows or the insert returns null.
	 */
	public boolean saveToDatabase(Context context) {
		
		boolean ok = false;
		
		ContentValues cv = new ContentValues();
		
		String uuid = getUuid();
		
		// A blank uuid is stored as it is; only a non-blank one gets the dash-to-'z' form.
		cv.put("uuid", StringUtils.isNotBlank(uuid) ? uuid.replace('-', 'z') : uuid);
		cv.put("email", getEmail());
		cv.put("user_text", getUserText());
		cv.put("user_text_timestamp", getUserTextTimestamp());
		cv.put("utterance1", getUtterance1());
		cv.put("utterance1_label", getUtterance1Label());
		cv.put("utterance2", getUtterance2());
		cv.put("utterance2_label", getUtterance2Label());
		cv.put("ras_server_name", getRasServerName());
		cv.put("ras_asr_timestamp", getRasAsrTimestamp());
		// Recomputes the aggregate, so the stored value matches the current timestamps.
		cv.put("aggregate_timestamp", computeAggregateTimestamp());
		cv.put("media_filename", getMediaFilename());
		cv.put("mediastore_id", getMediastoreId());
		cv.put("mime_type", getMimeType());
		cv.put("rasasr_requested", isRasasrRequested() ? 1 : 0);
		cv.put("is_media_upload_requested", isMediaUploadRequested() ? 1 : 0);
		cv.put("mediastore_album_id", getMediastoreAlbumId());
		cv.put("mediastore_album_name", getMediastoreAlbumName());
		cv.put("media_date_last_modified", getMediaDateLastModified());
		// getAnnotationStatus may change the status from 0 to 1 before it is stored.
		cv.put("annotation_status", getAnnotationStatus());
		cv.put("is_audio_available", isAudioAvailable() ? 1 : 0);

		// If the annotation already exists in the database, it is updated;
		// otherwise it is inserted.
		
		boolean foundInMap = loadFromDatabase(context);

		if (foundInMap) {
			Uri annotationUri = getAnnotationUri();
			// In this case no update is sent, yet ok still becomes true below.
			if (annotationUri == null) {
				Log.e("Annotation", "Annotation DB COLUMN_ID not set even though record in DB. Not updating DB.");
			} else {
				if (context.getContentResolver().update(
						annotationUri, cv, null, null) <= 0) {
					Log.e("Annotation", String.format(
							"Fails to update annotation map for %s",
							getMediaFilename()));
					return ok;
				}
			}
		}
		else {
			Uri newAnnotation = context.getContentResolver().insert(AnnotationContentProvider.contentUri, cv);
			if (newAnnotation == null) {
				Log.e("Annotation", "AnnotationContentProvider.insert() has failed.");
				return ok;
			} else {
				// Now we find the row ID, so store it.
				setDatabaseId(Long.parseLong(newAnnotation.getLastPathSegment()));
			}
		}
		
		ok = true;
		
		return ok;
	}
	
	public AnnotationEntry setMimeType(String type) {
		mimeType = type;
		
		return this;
	}
	
	public String getMediastoreAlbumId() {
		return this.mediastoreAlbumId;
	}

	public AnnotationEntry setRasServerName(String value) {
		rasServerName = value;
		
		return this;
	}

	/**
	 * @return the mediaDateLastModified
	 */
	public String getMediaDateLastModified() {
		return mediaDateLastModified;
	}

	/**
	 * Normalized on the way in, so readers and computeAggregateTimestamp see the normalized form.
	 */
	public AnnotationEntry setRasAsrTimestamp(String rasAsrTimestamp) {
		this.rasAsrTimestamp = TimestampUtils.normalizeTimestamp(rasAsrTimestamp);
		
		return this;
	}

	public boolean isRasasrRequested() {
		return this.rasasrRequested;
	}

	public AnnotationEntry setUserTextTimestamp(String userTextTimestamp) {
		this.userTextTimestamp = userTextTimestamp;
		
		return this;
	}

	public boolean isMediaUploadRequested() {
		return this.mediaUploadRequested;
	}

	public int getSourceType() {
		return this.sourceType;
	}

	public AnnotationEntry setUserText(String text) {
		this.userText = text;
		
		return this;
	}

	/**
	 * Changes state as well as reading it: a status of 0 becomes 1 as soon as collectNames returns
	 * any name. Any non-zero status is returned unchanged.
	 */
	public int getAnnotationStatus() {
		if (annotationStatus == 0) {
			List<String> names = collectNames(-1);
			if (names != null) {
				if (names.size() > 0) {
					annotationStatus = 1;
				}
			}
		}
		return annotationStatus;
	}

	public AnnotationEntry setEmail(String email) {
		this.email = email;
		
		return this;
	}

	public long getMediastoreId() {
		return mediastoreId;
	}

	public AnnotationEntry setUuid(String uuid) {
		this.uuid = uuid;
		
		return this;
	}

	public AnnotationEntry setUtterance1(String utterance1) {
		this.utterance1 = utterance1;
		
		return this;
	}

	public String getMimeType() {
		return this.mimeType;
	}

	public AnnotationEntry setUtterance1Label(String label) {
		this.utterance1Label = label;
		
		return this;
	}

	public String getRasServerName() {
		return this.rasServerName;
	}

	public AnnotationEntry setUtterance2(String utt2) {
		this.utterance2 = utt2;
		
		return this;
	}

	public String getRasAsrTimestamp() {
		return this.rasAsrTimestamp;
	}

	public AnnotationEntry setUtterance2Label(String utt2Label) {
		this.utterance2Label = utt2Label;
		
		return this;
	}

	public String getUserTextTimestamp() {
		return userTextTimestamp;
	}

	public AnnotationEntry setMediaFilename(String filename) {
		this.mediaFilename = filename;
		
		return this;
	}

	public String getUserText() {
		return userText;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * Stores the filename, then requires XMP metadata and a UUID in the file before it parses the
	 * embedded XML. Returns false for a null filename, for a file without metadata or UUID, for a
	 * failed parse, or when parser or IO exceptions are caught.
	 */
	public boolean loadFromFile(String filename) {
		
		boolean parsed = false;
		
		try {
			if (filename == null) {
				// No file to parse!
			}
			else {
				// Set before any check, so mediaFilename holds the path even when loading fails.
				setMediaFilename(filename);

				File mediaFile = new File(filename);

				XmpImageFile nmaImage = new XmpImageFile(mediaFile);

				if (!nmaImage.hasMetadata()) {
					Log.d("Annotation", "File " + filename + " does not have valid metadata.");
				}
				else {
			    	UUID uuid = nmaImage.getUuid();

			    	if (uuid == null) {
			    		// If there's no UUID, then something's messed up!
						Log.w("Annotation", "File " + filename + " does not have a UUID.");
			    	}
			    	else {
			    		String uuidStr = uuid.toString();
						setUuid(uuidStr);

						parsed = parseAnnotationXml(filename, nmaImage, uuidStr, nmaImage.getXmlStream());
			    	}
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return parsed;
	}
	
	public String getUuid() {
		return uuid;
	}
	
	public String getUtterance1() {
		return utterance1;
	}

	public String getUtterance1Label() {
		return utterance1Label;
	}

	public String getUtterance2() {
		return utterance2;
	}

	public String getUtterance2Label() {
		return utterance2Label;
	}
	
	public String getMediaFilename() {
		return mediaFilename;
	}
	
    /**
     * Counts only the text fields; it ignores the status and the timestamps.
     */
    public boolean hasContent() {
		// Does this annotation have any useful content?
		
    	return StringUtils.isNotBlank(getUserText()) ||
    			StringUtils.isNotBlank(getUtterance1()) ||
    			StringUtils.isNotBlank(getUtterance2());
    }

	/**
	 * Tests bit 1 of the status. A status of 0 with names has already become 1 inside
	 * getAnnotationStatus, so it goes to the else branch. A status of 2 with names is replaced by
	 * 1 and returns true. Any status without names returns false.
	 */
	public boolean markAnnotated() {
		boolean isAnnotated = false;
		
		if ((getAnnotationStatus() & 1) == 0) {
			List<String> names = collectNames(-1);
			if (names != null) {
				if (names.size() > 0) {
					setAnnotationStatus(1);
					isAnnotated = true;
				}
			}
		}
		else {
			// Already annotated, so return TRUE.
			isAnnotated = true;
		}
		
		return isAnnotated;
	}

	/**
	 * For example, databaseId 42 gives contentUri followed by "/42"; the result is null while the
	 * id is negative.
	 */
	public Uri getAnnotationUri() {
		Uri uri = null;
		if (getDatabaseId() >= 0) {
			// This annotation has been inserted into the database, so we can
			// construct a Uri to access it.
			uri = Uri.parse(AnnotationContentProvider.contentUri + "/" + databaseId);
		}
		return uri;
	}

	/**
	 * @return the databaseId
	 */
	public long getDatabaseId() {
		return databaseId;
	}

	// Names the viewer screens call these members by.

	public long getMediaStoreId() {
		return getMediastoreId();
	}

	/**
	 * Reports the rasasrRequested flag.
	 */
	public boolean isUpdating() {
		return isRasasrRequested();
	}

	public long getId() {
		return getDatabaseId();
	}

	public void loadFromCursor(Cursor c) {
		populateFromCursor(c);
	}

	public List<String> getAnnotationTexts(int maxNames) {
		return collectNames(maxNames);
	}

	public boolean hasAudio() {
		return isAudioAvailable();
	}

	/**
	 * Writes this object's fields into the database through saveToDatabase rather than reading
	 * them back.
	 */
	public boolean reload(Context context) {
		return saveToDatabase(context);
	}
}
