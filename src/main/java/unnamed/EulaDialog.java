/*
 * Shows the license dialog once per app versionCode, using a preference flag keyed by version to
 * record acceptance. The message joins the software-updates text and the license text from raw
 * resources. The OK button stores the flag, while the cancel button or cancelling the dialog
 * finishes the activity. The listeners reach the activity through the package-visible activity
 * field.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.lorsalix.retinet.smile.R;

public class EulaDialog
{
  private String eulaKeyPrefix = "eula_";

  Activity activity;

  public EulaDialog (Activity activity)
  {
    this.activity = activity;
  }

  /**
   * Returns null when the package manager cannot find this package name.
   */
  private PackageInfo getPackageInfo()
  {
    PackageInfo pi = null;
    try
    {
      pi = activity.getPackageManager().getPackageInfo
      (activity.getPackageName(),
      PackageManager.GET_ACTIVITIES);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
    }
    return pi;
  }



  public void showEulaIfNeeded()
  {


    PackageInfo info = getPackageInfo();
    // For example, versionCode 12 gives the key eula_12, so installing a new versionCode brings
    // the dialog back even if an older one was accepted.
    String key = eulaKeyPrefix + info.versionCode;
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

    boolean hasBeenShown = prefs.getBoolean(key, false);
    if(hasBeenShown == false) {


      // Show the Eula
      String title = activity.getString(R.string.app_name) + " v" + info.versionName;

      //Includes the software updates as well.
      String message = ImageUtils.readRawResource (activity, R.raw.software_updates) + "\n\n" + ImageUtils.readRawResource (activity, R.raw.eula);

      AlertDialog.Builder builder = new AlertDialog.Builder(activity)
      .setTitle(title)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, new EulaAcceptListener(this, prefs, key))
      .setNegativeButton(android.R.string.cancel, new EulaNegativeListener(this));

      builder.setOnCancelListener(new EulaCancelListener(this));
      AlertDialog dialog = builder.create();
      dialog.show();

      // Resizing the shown dialog window makes it fill the screen's width and height.
      dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

    }
  }
}
