package unnamed;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ParentReference;
import com.lorsalix.retinet.smile.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * Provides specific access to Google Drive Application Programming Interface (API) for Android Operating System.
 * Resource initialization and cleanup is done separately and through this context.
 */
public class GoogleDriveAccess {

    /**
     * driveService and accountName are static, so they outlive instance replacement.
     * releaseResources clears the service but keeps the account name, which resetService uses to
     * sign in again.
     */
    private static final String TAG = "GoogleDriveAccess";
    // Maintain a single access to Google Drive runtime throughout the program lifecycle.
    private static GoogleDriveAccess instance = null;
    private static Drive driveService = null;
    private static String accountName = "";
    private Context context = null;
    private Intent accountIntent = null;
    private GoogleAccountCredential credential;
    private Dictionary<String, String> mimeTypes = new Hashtable<String, String>();
    private String rootPath = "";
    private boolean releaseDelayed = false;
    private boolean resetPending = false;

    public GoogleDriveAccess(Context context) {
        this.context = context;
        // Uploads go under the Drive folder path Media/<app name>. resolveFolderPath creates each
        // missing level of it.
        this.rootPath = String.format("%s/%s", "Media",
                this.context.getString(R.string.app_name));
        createCredential();

        registerMimeTypes();
    }

    /**
     * Create access to Google Drive service via Android Credential wrapper class.
     *
     * @param credential The credential of the selected account.
     * @return The Drive service client.
     */
    private Drive createDriveService(GoogleAccountCredential credential) {
        return new Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credential)
                .setRootUrl(RuntimeSettings.getDriveRootUrl(context))
                .setApplicationName(context.getResources().getString(R.string.app_name))
                .build();
    }

    /**
     * Create via (static) singleton to ensure single instance is being referenced
     * at any one time during program lifecycle
     *
     * @param context (Application or Service context)
     * @return The shared instance.
     */
    public final static GoogleDriveAccess getInstance(Context context) {
        // The latest caller's context replaces the stored one. rootPath keeps the app name read
        // when the instance was first built.
        if (instance == null) {
            instance = new GoogleDriveAccess(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    // Escapes a value for use inside a single-quoted Drive query string.
    private static String escapeQueryValue(String value) {
        // Backslashes must be escaped before quotes; otherwise the backslash added for a quote
        // would be doubled. For example, it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Find the Drive id of a file of the same name and mime type under the parent folder.
     *
     * @param file           The file to locate.
     * @param parentFolderId The folder to scope under.
     * @return The id of the first matching file, or null if there is none.
     * @throws java.io.IOException
     */
    private String findFileId(File file, String parentFolderId) throws IOException {
        String fileId = null;
        final String ext = AlbumUtils.getFileExtension(file.getName());
        // A match needs the same title, the mime type registered for the extension, the given
        // parent, and not be trashed.
        final String query = String.format("mimeType = '%s' and trashed=false and title='%s' and '%s' in parents",
                mimeTypes.get(ext), escapeQueryValue(file.getName()), parentFolderId);
        List<com.google.api.services.drive.model.File> entries = driveService.files().list().setQ(query).execute().getItems();
        if (entries.size() == 0) {
            fileId = null;
        } else {
            // When there are duplicates, the first returned entry wins and a warning is logged.
            if (entries.size() > 1) {
                Log.w(TAG, String.format("More than one file '%s' of the same name at Google Drive.  Pick first occurrence.", file.getName()));
            }
            fileId = entries.get(0).getId();
        }
        return fileId;
    }

    /**
     * Creates or updates a file in a parent folder.
     *
     * @return true if upload is successful.
     */
    private boolean uploadFile(File fSource, String parentFolderId)
            throws IOException {
        boolean succeeded = false;

        // If a file already has this name, it is updated in place rather than added again. A
        // repeat upload therefore replaces the content.
        String fileId = findFileId(fSource, parentFolderId);

        final String ext = AlbumUtils.getFileExtension(fSource.getName());
        FileContent mediaContent = new FileContent(
                mimeTypes.get(ext), fSource);
        com.google.api.services.drive.model.File driveFile = new com.google.api.services.drive.model.File();
        driveFile.setTitle(fSource.getName());
        driveFile.setMimeType(mimeTypes.get(ext));
        driveFile.setParents(Arrays.asList(
                new ParentReference().setId(parentFolderId)));

        Log.d(TAG, String.format("Uploading: %s", fSource.getAbsolutePath()));

        final Drive.Files files = driveService.files();

        com.google.api.services.drive.model.File gFile = null;
        // With no existing id, a new file is inserted; otherwise the existing id is updated with
        // the new content.
        if (fileId == null) {
            gFile = files.insert(driveFile, mediaContent)
                    .execute();
        } else {
            gFile = files.update(fileId, driveFile, mediaContent)
                    .execute();
        }
        if (gFile != null) {
            succeeded = true;
            Log.i(TAG, String.format("Media uploaded: %s", gFile.getTitle()));
        } else {
            Log.w(TAG, String.format("Problem uploading: %s", fSource.getAbsolutePath()));
        }
        return succeeded;
    }

    private boolean ensureAndUpload(File... filesToUpload) throws IOException {
        boolean succeeded = false;
        // A missing service means it was released or never built, so one reset is tried before
        // giving up.
        if (driveService == null) {
            Log.w(TAG, "Google Drive access encounters issue. Attempting to restore access...");
            resetService();
        }
        // Checked again because resetService may still leave the service null.
        if (driveService == null) {
            Log.e(TAG, "Google Drive access issue unable to be recovered. Files not uploaded. Please check credential. Also try power recycle device.");
        } else {
            Log.d(TAG, String.format("Google Drive access restored. (Service: %s)", driveService));
            succeeded = uploadToFolder(filesToUpload);
        }
        return succeeded;
    }

    private boolean uploadToFolder(File... filesToUpload) throws IOException {
        boolean succeeded = false;
        // The root folder is resolved, and created if missing, once per call; every file goes
        // directly into it.
        String rootFolderId = resolveFolder(rootPath);
        for (File file : filesToUpload) {
            if (file.exists()) {
                Log.d(TAG, String.format("Prepare for upload: %s", file.getAbsolutePath()));
                // Stops at the first failed upload and returns false. Files uploaded before that
                // stay on Drive. Missing files are skipped and do not fail the call, so an empty
                // list returns true.
                if (!uploadFile(file, rootFolderId)) {
                    return succeeded;
                }
            } else {
                Log.w(TAG, String.format("File %s not existing for upload. Skipped.", file.getAbsolutePath()));
            }
        }
        return true;
    }

    /**
     * Only these two extensions have a mime type for queries and uploads.
     */
    private void registerMimeTypes() {
        mimeTypes.put("jpg", "image/jpeg");
        mimeTypes.put("3gp", "audio/3gpp");
    }

    private void createCredential() {
        credential = GoogleAccountCredential
                .usingOAuth2(context
                        , Arrays.asList("https://www.googleapis.com/auth/drive"));
    }

    /**
     * Leverages on the previously known account name and re-authorize Google Drive service.
     * <p>
     * (@see {@link #useAccount(String)})
     */
    private void resetService() {
        Log.d(TAG, "Performing service reset...");
        // Release must come first. It nulls driveService, so useAccount below builds a new client
        // instead of calling resetService again. It also nulls credential, which is why
        // createCredential must run before getAccountIntent.
        releaseResources();

        getInstance(context);
        createCredential();
        getAccountIntent();
        useAccount(accountName);
    }

    public Intent getAccountIntent() {
        // With no remembered account, the credential is left without one.
        if (StringUtils.isNotEmpty(accountName))
            credential.setSelectedAccountName(accountName);
        accountIntent = credential.newChooseAccountIntent();
        return accountIntent;
    }

    protected String resolveFolderPath(String pFolderPath, String pParentFolderId)
            throws IOException {
        String parentId = pParentFolderId;
        if (pFolderPath != "") {
            String[] folders = pFolderPath.split("/");
            // Walks the path one segment at a time, using each resolved id as the parent of the
            // next. For example, Media/App yields the id of App inside Media.
            for (String folder : folders) {
                final String query = String.format("mimeType='application/vnd.google-apps.folder' and trashed=false and title='%s' and '%s' in parents",
                        escapeQueryValue(folder), parentId);
                List<com.google.api.services.drive.model.File> entries = driveService.files().list().setQ(query).execute().getItems();
                if (entries.size() == 0) {
                    // Missing levels are created, so the whole path exists afterwards.
                    parentId = createFolder(folder, parentId);
                } else {
                    if (entries.size() > 1) {
                        Log.w(TAG, String.format("More than one subfolders '%s' of the same name at Google Drive.  Pick first occurrence.", folder));
                    }
                    parentId = entries.get(0).getId();
                }
            }
        }
        return parentId;
    }

    /**
     * Authenticate against one of the configured google drive accounts
     *
     * @param acc The authorized account by the device.
     */
    public boolean useAccount(String acc) {
        boolean succeeded = false;
        Log.d(TAG, String.format("Accessing Drive Service: %s (with account %s)", driveService, acc));
        // A null account returns false without changing anything.
        if (acc != null) {
            credential.setSelectedAccountName(acc);
            // An existing service is torn down through resetService. That call re-enters this
            // method with the stored account name, so the new name is stored before it.
            if (driveService != null) {
                if (!acc.equals(accountName))
                    Log.d(TAG, "Account updated. Resetting Drive Access");
                else
                    Log.d(TAG, "Resetting existing Drive Access and Service.");
                accountName = acc;
                resetService();
            } else {
                // Create client service via Android credential.
                driveService = createDriveService(credential);
            }
            accountName = acc;
            if (driveService != null)
                Log.i(TAG, String.format("Accessed Drive Service: %s", driveService));
            else {
                Log.e(TAG, "Access Drive Service failed");
            }
            succeeded = (driveService != null);
        }
        return succeeded;
    }

    public boolean uploadWithRetries(File... files)
            throws IOException {
        boolean succeeded = false;
        // At most two attempts with one reset between them. The first check moves retries from 1
        // to 0; after a failure it resets, and the second check moves 0 to -1, ending the loop.
        int retries = 1;
        while (!succeeded && retries-- >= 0) {
            succeeded = ensureAndUpload(files);

            if (!succeeded) {
                if (retries >= 0) {
                    Log.w(TAG, String.format("Google Drive Access error during file upload. Attempting to reset access. %d retries remaining after.", retries));
                    resetService();
                } else {
                    Log.e(TAG, "Google Drive Access error during file upload. Skip uploading by now.");
                }
            }
        }
        return succeeded;
    }

    protected String resolveFolder(String pFolderPath) throws IOException {
        // root is the Drive API alias for the top-level My Drive folder.
        return resolveFolderPath(pFolderPath, "root");
    }

    protected String createFolder(String subfolder, String parentId) throws IOException {
        String providerFileId = "";
        com.google.api.services.drive.model.File f = new com.google.api.services.drive.model.File();
        f.setTitle(subfolder);
        f.setMimeType("application/vnd.google-apps.folder");
        f.setParents(Arrays.asList(new ParentReference().setId(parentId)));
        f = driveService.files().insert(f).execute();
        // On an empty result an empty id is returned, and resolveFolderPath then uses it as the
        // next parent.
        if (f == null) {
            Log.e(TAG, "Problem creating Drive folder.");
        } else {
            providerFileId = f.getId();
        }
        return providerFileId;
    }

    public void releaseResources() {
        // When releaseDelayed is set, nothing is cleared.
        if (!releaseDelayed) {
            Log.d(TAG, "Releasing resources...");
            instance = null;
            driveService = null;
            accountIntent = null;
            credential = null;
        } else {
            Log.d(TAG, "Resource release being delayed...");
        }
    }

    /**
     * Ensure the root media folder exists on Drive.
     *
     * @return true
     * @throws IOException
     */
    public boolean createRootFolder() throws IOException {
        // Always returns true; failures surface only as IOException.
        resolveFolder(rootPath);
        return true;
    }

}
