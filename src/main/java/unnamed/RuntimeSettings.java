package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Process-wide settings and status in static fields. Only ready and authorized are written under
 * their own locks.
 */
public class RuntimeSettings
{
   public static int maxRecordingMillis = 10000;
   public static String captureAlbumName = "Smile";
   public static String viewAlbumName = captureAlbumName;
   public static boolean showHints = true;
   public static boolean deferUntilWifi = false;
   public static String accountName = "";

   private static String statusText = "";
   private static int statusCode = 0;
   private static String statusMessage = "";
   private static int mode = -1;

   private static boolean ready = false;
   private static Object readyLock = new Object();
   
   private static Object authorizedLock = new Object();
   private static boolean authorized = false;
  

public static void setStatusCode (int value)
{
  statusCode = value;
}

/**
 * Returns after timeout milliseconds or on the next setReady, whichever comes first, without
 * checking ready. A timeout of 0 waits for a notify only.
 */
public static void waitForReady (long timeout)
 throws InterruptedException
{
  synchronized (readyLock)
  {
    readyLock.wait (timeout);
  }
}

public static void setStatusText (String value)
{
  statusText = value;
}

public static void setReady (boolean value)
{
  synchronized (readyLock)
  {
    ready = value;
    readyLock.notifyAll();
  }
}

public static boolean isReady()
{
  return ready;
}

public static String getStatusText()
{
  return statusText;
}

public static void setMode (int value)
{
  mode = value;
}

/**
 * Same as waitForReady, but woken by setAuthorized.
 */
public static void waitForAuthorization (long timeout)
 throws InterruptedException
{
  synchronized (authorizedLock)
  {  
    authorizedLock.wait (timeout);
  }
}

public static void setStatusMessage (String value)
{
  statusMessage = value;
}

public static void setAuthorized (boolean value)
{
  synchronized (authorizedLock)
  {  
    authorized = value;
    authorizedLock.notifyAll();
  }
}

public static int getStatusCode()
{
  return statusCode;
}

public static String getStatusMessage()
{
  return statusMessage;
}


public static int getMode()
{
  return mode;
}

public static boolean isModeOneOrTwo()
{
  // True for mode 1 or 2. Mode stays -1 until setMode is called.
  return mode == 1 || isModeTwo();
}

public static boolean isModeTwo()
{
  return mode == 2;
}

public static boolean isAuthorized()
{
  return authorized;
}

/**
 * Root URL of the Google Drive API (setting drive_root_url); requests go to
 * &lt;root&gt;drive/v2/... and uploads to &lt;root&gt;upload/drive/v2/...
 */
public static String getDriveRootUrl (Context context)
{
  return PreferenceManager.getDefaultSharedPreferences (context)
    .getString ("drive_root_url", "https://www.googleapis.com/");
}

/**
 * URL of the recognition server (setting recognition_server_url); null when it is not set.
 */
public static String getRecognitionServerUrl (Context context)
{
  return PreferenceManager.getDefaultSharedPreferences (context)
    .getString ("recognition_server_url", null);
}
}
