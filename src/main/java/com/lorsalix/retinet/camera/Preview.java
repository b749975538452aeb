/*
 * A SurfaceView that opens one static Camera shared by all Preview objects, fits the camera
 * preview size and the view's own layout to the surface, and releases the camera when the surface
 * goes away. The surface callbacks drive the lifecycle. surfaceCreated opens the camera through
 * setPreviewOrientation and attaches the display and frame callback. surfaceChanged stops the
 * preview, picks a size through getOptimalPreviewSizes and its helpers, resizes the layout and
 * restarts. surfaceDestroyed releases and clears the camera. Touch taps become focus-area requests
 * and other gestures go to a scale detector for zoom. Flash, zoom and focus changes all read fresh
 * parameters through getCameraParameters, edit them and write them back through
 * setCameraParameters.
 */
package com.lorsalix.retinet.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.CameraHolder;
import unnamed.CameraParametersProvider;
import unnamed.FlashMode;
import unnamed.ImageUtils;
import unnamed.PictureSizeHelper;
import unnamed.PreviewFrameCallback;
import unnamed.StringUtils;
import unnamed.ZoomGestureListener;

/**
 * Implements AutoFocusCallback so it can pass itself to autoFocus, and OnZoomChangeListener so
 * startPreview can register it for smooth-zoom progress.
 */
public class Preview
  extends SurfaceView
  implements CameraParametersProvider, Camera.AutoFocusCallback, Camera.OnZoomChangeListener, SurfaceHolder.Callback
{
  private static int minPreviewWidth = 0;
  private static int minPreviewHeight = 0;
  private Context context = null;
  /**
   * Set by resizeSurface when it writes new layout params. The next surfaceChanged reporting that
   * same size is then skipped instead of restarting the preview a second time.
   */
  private boolean skipNextSurfaceChange = false;
  /**
   * Static, so every Preview shares one camera. surfaceDestroyed releases it and sets it to null,
   * and getCameraInstance reopens it lazily.
   */
  private static Camera cameraInstance = null;
  private SurfaceHolder surfaceHolder;
  /**
   * The last size resizeSurface wrote into the layout params. adaptToOrientation,
   * refreshPreviewSize and the skip test in surfaceChanged read it; it stays null until the first
   * resize.
   */
  private Camera.Size layoutSize = null;
  /**
   * Applied once by restoreFlashMode in surfaceCreated and then reset to NULL, a value
   * setCameraFlashMode ignores.
   */
  private FlashMode restoreCameraFlashMode = FlashMode.NULL;
  private ScaleGestureDetector scaleDetector = null;
  private ZoomGestureListener scaleListener = null;
  private boolean smoothZoomSupported = false;
  private int maxZoomLevel = 0;
  /**
   * Kept within 0..maxZoomLevel by adjustZoom; startPreview reloads both values from the camera.
   */
  private int currentZoomLevel = 0;
  private boolean touchDown = false;
  /**
   * While true, autoFocus refuses to issue focus requests.
   */
  private boolean takingPicture = false;
  /**
   * Whether the last issued focus request was manual. Before Honeycomb, an automatic request after
   * a manual one first restores automatic focus mode through setAutoFocus.
   */
  private boolean lastManualFocus = false;
  private boolean wasAutoFocused = false;
  private int cameraId = 0;
  /**
   * When positive, findSizeByAspectRatio also accepts sizes within tolerance of this ratio,
   * besides the surface ratio.
   */
  private double preferredAspectRatio = 0.0D;
  /**
   * Static offset used by setPreviewOrientation; only the values 90 and 270 change the result.
   */
  private static int deviceOrientation = 0;
  private boolean autoFocusCompleted = false;
  private final double aspectTolerance = 0.05D;
  /**
   * The last callback handed to autoFocus when no picture was being taken, even if no request was
   * issued. resetFocus reissues it.
   */
  private Camera.AutoFocusCallback pendingAutoFocusCallback = null;
  /**
   * Automatic focus requests go out only while focused is false and focusEnabled is true. A tap
   * clears focusEnabled; resetFocus sets it again and clears focused.
   */
  private boolean focused = false;
  private boolean focusEnabled = true;
  
  public Preview(Context context)
  {
    super(context);
    this.context = context;
    // Registers this view as the surface callback; the camera is not opened until surfaceCreated.
    initHolderAndCallbacks();
  }
  
//swaps width and height when the size's orientation differs from the surface's
  private Camera.Size orientSize(int surfaceWidth, int surfaceHeight, Camera.Size size)
  {
    // The copy keeps the old height, because the next line overwrites height before width is set.
    // Example: surface 480x800 (portrait) and size 800x480 become 480x800. The swap changes the
    // passed object itself, which is also returned. Building a Size needs a non-null
    // cameraInstance.
    Camera.Size original = cameraInstance.new Size(size.width, size.height);
    if (((surfaceWidth < surfaceHeight) && (size.width > size.height)) || ((surfaceWidth > surfaceHeight) && (size.width < size.height)))
    {
      size.height = size.width;
      size.width = original.height;
      Log.d("Preview", String.format("Swap width and height of size as %dx%d (original %dx%d)", new Object[] { Integer.valueOf(size.width), Integer.valueOf(size.height), Integer.valueOf(original.width), Integer.valueOf(original.height) }));
    }
    return size;
  }
  
//fit camera size to display
  private Camera.Size fitSizeToSurface(int surfaceWidth, int surfaceHeight, Camera.Size size, double surfaceRatio)
  {
    // Returns a copy. If the size already equals one surface side and fits within the other, it is
    // returned unscaled; for a 480x800 surface, 480x640 qualifies.
    Camera.Size fitted = cameraInstance.new Size(size.width, size.height);
    if (((surfaceWidth == size.width) && (surfaceHeight >= size.height)) || ((surfaceHeight == size.height) && (surfaceWidth >= size.width))) {
      Log.d("Preview", String.format("Optimal preview size found as: %dx%d)", new Object[] { Integer.valueOf(size.width), Integer.valueOf(size.height) }));
    } else {
      // Compares the size's height/width with the surface's long/short ratio. The branch scales
      // the size to fill one surface dimension. Example: surface 480x800 (ratio 1.667), size
      // 600x800 gives 1.333, which is not greater, so the else branch scales the width to 480.
      if ((double) size.height / size.width > surfaceRatio)
      {
        fitted.width = (size.width * surfaceHeight / size.height);
        fitted.height = surfaceHeight;
      }
      else
      {
        // Adding half the divisor rounds to the nearest value instead of truncating. In the
        // example, (800*480 + 300) / 600 = 640, so the result is 480x640. The branch above
        // truncates.
        fitted.height = ((size.height * surfaceWidth + (size.width >> 1)) / size.width);
        fitted.width = surfaceWidth;
      }
      Log.d("Preview", String.format("Closest optimal preview size: %dx%d; final optimal preview size: %dx%d", new Object[] { Integer.valueOf(size.width), Integer.valueOf(size.height), Integer.valueOf(fitted.width), Integer.valueOf(fitted.height) }));
    }
    return fitted;
  }
  
//sets the optimal preview size and returns the surface layout size
  private Camera.Size applyOptimalPreviewSize(Camera.Parameters paramParameters, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    // Index 0 is the camera preview size and index 1 is the layout size fitted to the surface. The
    // result is null only when the camera reports no supported size list; in that case neither the
    // parameters nor the layout change.
    Camera.Size[] arrayOfSize = getOptimalPreviewSizes(paramParameters.getSupportedPreviewSizes(), paramInt1, paramInt2, paramBoolean);
    Camera.Size localObject = null;
    if (arrayOfSize == null) {
      Log.w("Preview", "Getting optimal preview size returns null during preview aspect ratio adjustment.  Ignored.");
    } else {
        if (arrayOfSize[0] != null) {
          // Always written long side first, whichever way orientSize turned it. For example,
          // 480x800 is set as 800x480.
          if (arrayOfSize[0].width > arrayOfSize[0].height) {
              paramParameters.setPreviewSize(arrayOfSize[0].width, arrayOfSize[0].height);
           } else {
              paramParameters.setPreviewSize(arrayOfSize[0].height, arrayOfSize[0].width);
           }
        }
        // Falls back to the requested surface size when there is no fitted size or the request is
        // below the static minimums.
        if ((arrayOfSize[1] == null) || (paramInt1 < minPreviewWidth) || (paramInt2 < minPreviewHeight)) {
          localObject = cameraInstance.new Size(paramInt1, paramInt2);
        } else {
          localObject = arrayOfSize[1];
        }
      }
    return localObject;
  }
  
  //returns first camera size whose height
  // is nearest to the specified height.
    private Camera.Size findClosestHeightSize(List<Camera.Size> paramList, int height)
  {
    Camera.Size closest = null;
    int smallestDifference = Integer.MAX_VALUE;
    Iterator localIterator = paramList.iterator();
    while (localIterator.hasNext())
    {
      Camera.Size size = (Camera.Size)localIterator.next();
      // The strict less-than keeps the earliest entry on ties. An empty list returns null.
      if (Math.abs(size.height - height) < smallestDifference)
      {
        closest = size;
        smallestDifference = Math.abs(size.height - height);
      }
    }
    return closest;
  }
  
  /**
   * A size qualifies when width/height lies within 0.05 of the requested ratio, or of
   * preferredAspectRatio when that is positive. Among qualifiers the nearest height wins;
   * on a tie the earlier entry stays. Example: for 1.667, 800x480 qualifies and 640x480 (1.333)
   * does not. Null if none qualifies.
   */
  private Camera.Size findSizeByAspectRatio(List<Camera.Size> paramList, int height, double aspectRatio)
  {
    Camera.Size closest = null;
    int smallestDifference = Integer.MAX_VALUE;
    Iterator localIterator = paramList.iterator();
    while (localIterator.hasNext())
    {
      Camera.Size size = (Camera.Size)localIterator.next();
      double ratio = (double) size.width / size.height;
      // The height distance is measured against the surface's short side, which
      // getOptimalPreviewSizes passes in as height.
      if (((Math.abs(ratio - aspectRatio) <= aspectTolerance) || ((this.preferredAspectRatio > 0.0D) && (Math.abs(ratio - this.preferredAspectRatio) <= aspectTolerance))) && (Math.abs(size.height - height) < smallestDifference))
      {
        closest = size;
        smallestDifference = Math.abs(size.height - height);
      }
    }
    return closest;
  }
  
  /**
   * Matches sides regardless of orientation and returns the first hit. A 480x800 surface matches
   * an 800x480 entry; null if there is none.
   */
  private Camera.Size findExactSize(List<Camera.Size> paramList, int width, int height)
  {
    Camera.Size match = null;
    int longSide = Math.max(width, height);
    int shortSide = Math.min(width, height);
    Iterator localIterator = paramList.iterator();
    while (localIterator.hasNext())
    {
      Camera.Size size = (Camera.Size)localIterator.next();
      int sizeLongSide = Math.max(size.width, size.height);
      int sizeShortSide = Math.min(size.width, size.height);
      if ((sizeLongSide == longSide) && (sizeShortSide == shortSide))
      {
        match = size;
        break;
      }
    }
    return match;
  }
  
  private void adjustZoom(float paramFloat)
  {
    // The factor is a fraction of the full zoom range. Example: max 30, current 10, factor 0.1
    // gives (int)13.0 = 13. A factor of -1 gives -20, which the next line clamps to 0.
    this.currentZoomLevel = ((int)(this.currentZoomLevel + this.maxZoomLevel * paramFloat));
    this.currentZoomLevel = Math.min(Math.max(0, this.currentZoomLevel), this.maxZoomLevel);
    Log.d("Preview", String.format("Adjusting zooming to %d...", new Object[] { Integer.valueOf(this.currentZoomLevel) }));
    // Reads fresh parameters so the write below keeps every other setting. Unlike the
    // getCameraParameters path, this uses cameraInstance directly.
    Camera.Parameters localParameters = cameraInstance.getParameters();
    if (localParameters.isZoomSupported())
    {
      localParameters.setZoom(this.currentZoomLevel);
      cameraInstance.setParameters(localParameters);
    }
  }
  
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
private void applyFocusMode(Camera.Parameters paramParameters, boolean paramBoolean)
  {
    List<String> localList = paramParameters.getSupportedFocusModes();
    Log.d("Preview", String.format("Camera %d supported focus modes: %s", new Object[] { Integer.valueOf(this.cameraId), StringUtils.join(localList) }));
    // Order of preference: continuous-picture on API 14 and later. Otherwise auto, when the
    // request is manual before Honeycomb or continuous-video is unsupported. Otherwise
    // continuous-video. If auto is also unsupported, the mode is left as it was. In
    // continuous-picture mode, autoFocus does not issue a request, because it accepts only
    // continuous-video, auto or macro.
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (localList.contains("continuous-picture")))
    {
      paramParameters.setFocusMode("continuous-picture");
      Log.d("Preview", String.format("Camera %d focus modes set to %s", new Object[] { Integer.valueOf(this.cameraId), "continuous-picture" }));
    }
    else if (((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) && (paramBoolean)) || (!localList.contains("continuous-video")))
    {
      if (localList.contains("auto"))
      {
        paramParameters.setFocusMode("auto");
        Log.d("Preview", String.format("Camera %d focus modes set to %s", new Object[] { Integer.valueOf(this.cameraId), "auto" }));
      }
    }
    else
    {
      paramParameters.setFocusMode("continuous-video");
      Log.d("Preview", String.format("Camera %d focus modes set to %s", new Object[] { Integer.valueOf(this.cameraId), "continuous-video" }));
    }
  }
  
  //resizes surface
  private void resizeSurface(Camera.Size paramSize)
  {
    if (paramSize == null)
    {
      Log.w("Preview", "Layout size is invalid when attempting to adjust surface view aspect ratio.  Ignored.");
    }
    else
    {
      ViewGroup.LayoutParams localLayoutParams = getLayoutParams();
      // Writes only on a real change. setLayoutParams triggers a new layout and a surfaceChanged,
      // which the flag set below marks for skipping.
      if ((localLayoutParams.width != paramSize.width) || (localLayoutParams.height != paramSize.height))
      {
        Log.d("Preview", String.format("AW: Surface changed to skip next. params.width: %d params.height: %d  layoutSize.width: %d layoutSize.height: %d", new Object[] { Integer .valueOf(localLayoutParams.width), Integer.valueOf(localLayoutParams.height), Integer.valueOf(paramSize.width), Integer.valueOf(paramSize.height) }));
        this.skipNextSurfaceChange = true;
        this.layoutSize = paramSize;
        localLayoutParams.width = paramSize.width;
        localLayoutParams.height = paramSize.height;
        setLayoutParams(localLayoutParams);
      }
    }
  }
  
  /**
   * Static wrapper around the private adjustZoom, taking the target Preview as an argument.
   */
  public static void zoomPreview(Preview paramPreview, float paramFloat)
  {
    paramPreview.adjustZoom(paramFloat);
  }
  
  /**
   * Lets code outside the class clear or set the tap-tracking flag that onTouchEvent checks on
   * ACTION_UP.
   */
  public static void setTouchDownState(Preview paramPreview, boolean paramBoolean)
  {
    paramPreview.touchDown = paramBoolean;
  }
  
  public static boolean isSmoothZoomActive(Preview paramPreview)
  {
    return paramPreview.smoothZoomSupported;
  }
  
//returns the preview size to set and the surface layout size
  private Camera.Size[] getOptimalPreviewSizes(List<Camera.Size> paramList, int width, int height, boolean portraitOrder)
  {
    Camera.Size[] arrayOfSize = null;
    if (paramList == null)
    {
      arrayOfSize = null;
    }
    else
    {
      Log.d("Preview", String.format("All device-supported preview sizes: %s (Surface size: %dx%d)", new Object[] { ImageUtils.formatCameraSizes(paramList), Integer.valueOf(width), Integer.valueOf(height) }));
      arrayOfSize = new Camera.Size[2];
      int shortSide = Math.min(width, height);
      // Long side over short side, so the value is at least 1; for a 480x800 surface it is 1.667.
      double aspectRatio = (double) Math.max(width, height) / shortSide;
      // Before Honeycomb, with landscape order and a wider surface, the ratio is inverted. For
      // example, 1.667 becomes 0.6; an 800x480 entry (ratio 1.667) no longer falls within
      // tolerance, and only preferredAspectRatio can still match.
      if ((!portraitOrder) && (width > height) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)) {
        aspectRatio = 1.0D / aspectRatio;
      }
      // Search order: exact side match, then aspect-ratio match nearest in height, then nearest
      // height alone.
      Camera.Size best = findExactSize(paramList, width, height);
      if (best == null) {
        best = findSizeByAspectRatio(paramList, shortSide, aspectRatio);
      }
      if (best == null)
      {
        best = findClosestHeightSize(paramList, shortSide);
        Log.d("Preview", String.format("Optimal preview size by aspect ratio not found. Select preview size: %dx%d", new Object[] { Integer.valueOf(best.width), Integer.valueOf(best.height) }));
      }
      else
      {
        Log.d("Preview", String.format("Optimal preview size by aspect ratio: %dx%d", new Object[] { Integer.valueOf(best.width), Integer.valueOf(best.height) }));
      }
      // Orients the chosen size like the surface before fitting, so fitSizeToSurface compares like
      // with like.
      arrayOfSize[0] = orientSize(width, height, best);
      arrayOfSize[1] = fitSizeToSurface(width, height, arrayOfSize[0], aspectRatio);
    }
    return arrayOfSize;
  }
  
  public static int getZoomLevelOf(Preview paramPreview)
  {
    return paramPreview.currentZoomLevel;
  }
  
  /**
   * Stops the handler thread held by CameraHolder; it does not touch cameraInstance.
   */
  public static void releaseCameraHolder()
  {
   CameraHolder.getInstance().stopHandlerThread();
  }
  
  public static Camera getCamera()
  {
    return cameraInstance;
  }
  
//initialize holder, scale detector
  private void initHolderAndCallbacks()
  {
    this.surfaceHolder = getHolder();
    this.surfaceHolder.addCallback(this);
    // This buffer type is required for camera preview surfaces on old releases and is ignored from
    // Honeycomb on.
    this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    this.scaleListener = new ZoomGestureListener(this);
    this.scaleDetector = new ScaleGestureDetector(this.context, this.scaleListener);
  }
  
  private void applyHighestPictureSize()
  {
    // Runs after startPreview and replaces whatever picture size the camera reported with the
    // largest one PictureSizeHelper picks.
    Camera.Parameters localParameters = getCameraParameters();
    if (localParameters != null)
    {
      Camera.Size localSize1 = localParameters.getPictureSize();
      Camera.Size localSize2 = PictureSizeHelper.findHighest(localParameters);
      localParameters.setPictureSize(localSize2.width, localSize2.height);
      setCameraParameters(localParameters);
      Log.d("Preview", String.format("Highest picture size set: [%dx%d]; Previous picture size was [%dx%d]", new Object[] { Integer.valueOf(localSize2.width), Integer.valueOf(localSize2.height), Integer.valueOf(localSize1.width), Integer.valueOf(localSize1.height) }));
    }
  }
  
//Sets camera display orientation to match the application's
// orientation. Should be called before starting preview.
  public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera)
  {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, info);
    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    int degrees = 0;
    // Maps the display rotation constants 0..3 to degrees; any other value leaves 0.
    switch (rotation)
    {
    default: 
      break;
    case 0: 
      degrees = 0;
      break;
    case 1: 
      degrees = 90;
      break;
    case 2: 
      degrees = 180;
      break;
    case 3: 
      degrees = 270;
    }
    int displayOrientation;
    // The front camera's result is mirrored. Example: front camera at 270 with no rotation gives
    // (360 - 270) % 360 = 90. Back camera at 90 with the display rotated 90 gives (90 - 90 + 360)
    // % 360 = 0.
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      displayOrientation = (360 - (degrees + info.orientation) % 360) % 360;
    } else {
      displayOrientation = (info.orientation - degrees + 360) % 360;
    }
    // The camera info lookup above runs even when camera is null; only the final write is skipped.
    if (camera == null)
    {
      Log.w("Preview", "Camera is invalid when attempting to set camera display orientation. Ignored.");
    }
    else
    {
      camera.setDisplayOrientation(displayOrientation);
    }
  }
  
  void checkMinimumSize(int paramInt1, int paramInt2)
  {
    if ((paramInt1 >= minPreviewWidth) && (paramInt2 >= minPreviewHeight)) {
      int minWidth = minPreviewWidth;
      int minHeight = minPreviewHeight;
    }
  }
  
  protected void adaptAspectRatio(int format, int width, int height)
  {
    // Always uses portrait order: short side as width, long side as height.
    applyPreviewSize(format, width, height, true);
  }
  
  /**
   * format is not used; callers pass the surface format or -1. The layout is resized before the
   * parameters are written, so a failed write still leaves the new layout.
   */
  protected void applyPreviewSize(int format, int width, int height, boolean portraitOrder)
  {
    if (cameraInstance == null)
    {
      Log.w("Preview", "Camera not available when attempting to adapt display aspect ratio. Ignored.");
    }
    else
    {
      Camera.Parameters localParameters = cameraInstance.getParameters();
      // Sets a raw parameter key with the current id before the size is chosen and written.
      localParameters.set("camera-id", this.cameraId);
      // With portrait order, the short side goes as width and the long side as height. Otherwise
      // both are passed as given. Example: 800x480 with portrait order becomes 480x800; without
      // it, it stays 800x480.
      Camera.Size localSize = applyOptimalPreviewSize(localParameters, (portraitOrder) && (width >= height) ? height : width, (!portraitOrder) || (width < height) ? height : width, portraitOrder);
      resizeSurface(localSize);
      try
      {
        // A rejected parameter set is logged and ignored, so the preview keeps its previous size.
        cameraInstance.setParameters(localParameters);
      }
      catch (Exception localException)
      {
        Log.w("Preview", "Camera preview parameter setting failure when surface changed. Ignored.");
        localException.printStackTrace();
      }
    }
  }
  
//chooses the orientation flag from the display metrics, then applies the preview size
public void adaptToDisplay(int width, int height, DisplayMetrics metrics, boolean portraitOrder)
  {
    boolean usePortraitOrder = false;
    boolean shortSidesMatch = false;
    boolean longSidesMatch = false;
    boolean preHoneycomb = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    boolean matchesDisplay = preHoneycomb ? false : true;
    // Only before Honeycomb are the display metrics consulted. A surface whose sides equal the
    // display's, such as 480x800 on a 800x480 display, counts as matching.
    if ((preHoneycomb) && (metrics != null))
    {
      shortSidesMatch = Math.min(width, height) == Math.min(metrics.widthPixels, metrics.heightPixels);
      longSidesMatch = Math.max(width, height) == Math.max(metrics.widthPixels, metrics.heightPixels);
      matchesDisplay = (shortSidesMatch) && (longSidesMatch);
    }
    if (preHoneycomb) {
      // Before Honeycomb, portrait order is used unless the surface covers the full display. From
      // Honeycomb on, the caller's flag is used unchanged.
      usePortraitOrder = matchesDisplay ? false : true;
    } else {
      usePortraitOrder = portraitOrder;
    }
    applyPreviewSize(-1, width, height, usePortraitOrder);
  }
  
//adapts preview size to an orientation change
  public void adaptToOrientation(int degrees, DisplayMetrics metrics, boolean portraitOrder)
  {
    // Does nothing until resizeSurface has stored a layout size.
    if (this.layoutSize != null)
    {
      // A 90 or 270 degree turn swaps the stored layout's sides. Example: 480x800 becomes 800x480.
      // Other angles keep it as is.
      boolean sideways = (degrees == 90) || (degrees == 270);
      int width = sideways ? this.layoutSize.height : this.layoutSize.width;
      int height = sideways ? this.layoutSize.width : this.layoutSize.height;
      adaptToDisplay(width, height, metrics, portraitOrder);
    }
  }
  
  @SuppressLint("NewApi")
public void focusOnArea(Rect paramRect)
  {
    Camera.Parameters localParameters = getCameraParameters();
    if (localParameters != null)
    {
      // Manual mode selection; see applyFocusMode for which mode results on each API level.
      applyFocusMode(localParameters, true);
      // With no focus-area support no area is set; the focus mode and the focus request still
      // apply, as before API 14.
      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (localParameters.getMaxNumFocusAreas() > 0)) {
        Rect localRect = new Rect();
        // Maps view pixels to the camera's -1000..1000 grid. Example: with a view 480 wide, left
        // 120 gives 120*2000/480 - 1000 = -500.
        localRect.set(paramRect.left * 2000 / getWidth() - 1000, paramRect.top * 2000 / getHeight() - 1000, paramRect.right * 2000 / getWidth() - 1000, paramRect.bottom * 2000 / getHeight() - 1000);
        // A tap near an edge reaches past it; the camera takes only -1000..1000.
        localRect.intersect(-1000, -1000, 1000, 1000);
        // Weight 1000 is the largest allowed; with a single area, the weight only needs to be
        // positive.
        Camera.Area localArea = new Camera.Area(localRect, 1000);
        List<Camera.Area> localList = new ArrayList<Camera.Area>();
        localList.add(localArea);
        localParameters.setFocusAreas(localList);
      }
      setCameraParameters(localParameters);
      // Manual request, so it bypasses the focused and focusEnabled checks in autoFocus.
      autoFocus(this, true);
    }
  }
  
  protected void autoFocus(Camera.AutoFocusCallback paramAutoFocusCallback, boolean paramBoolean)
  {
    if (this.takingPicture)
    {
      Log.d("Preview", String.format("Auto focus (%s) not proceeding as taking picture.", new Object[] { paramBoolean ? "manual" : "auto" }));
    }
    else
    {
      // Stored before the checks below, so resetFocus can reissue the callback even when this
      // request was skipped.
      this.pendingAutoFocusCallback = paramAutoFocusCallback;
      Camera.Parameters localParameters = getCameraParameters();
      // A request goes out only when all of these hold: parameters are readable; the mode is
      // continuous-video, auto or macro; no pinch zoom is in progress; and either the request is
      // manual, or the view is not yet focused and automatic focus is enabled.
      if ((localParameters != null) && ((localParameters.getFocusMode().equals("continuous-video")) || (localParameters.getFocusMode().equals("auto")) || (localParameters.getFocusMode().equals("macro"))) && (!this.scaleListener.isScaling()) && (((!this.focused) && (this.focusEnabled)) || (paramBoolean))) {
        try
        {
          if ((this.lastManualFocus) && (!paramBoolean) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)) {
            setAutoFocus();
          }
          cameraInstance.autoFocus(paramAutoFocusCallback);
          // Updated only after the camera accepts the request; a thrown exception leaves the
          // previous value.
          this.lastManualFocus = paramBoolean;
        }
        catch (Exception localException)
        {
          Log.w("Preview", "Camera autofocus failed with exception. Ignored.");
          localException.printStackTrace();
        }
      }
    }
  }
  
  public boolean isAutoFocusCompleted()
  {
    return this.autoFocusCompleted;
  }
  
  @Override
  public boolean supportsFlashMode(FlashMode paramFlashMode)
  {
    boolean bool = true;
    FlashMode localFlashMode = getCameraFlashMode();
    // NULL here means no readable parameters or no flash-mode value, so nothing is probed.
    if (localFlashMode == FlashMode.NULL) {
      Log.w("Preview", String.format("Camera %d not ready when checking camera flash mode %s. Ignored.", new Object[] { Integer.valueOf(this.cameraId), paramFlashMode }));
      bool = false;
    } else if (paramFlashMode != localFlashMode) {
      try
      {
        setCameraFlashMode(paramFlashMode);
        // setCameraParameters swallows a rejected write, so the read-back, not an exception,
        // usually decides the result.
        if ((paramFlashMode == FlashMode.NULL) || (getCameraFlashMode() != paramFlashMode)) {
          bool = false;
        }
      }
      catch (Exception localException)
      {
        Log.w("Preview", String.format("Camera %d not accepting flash mode %s at all.  Ignored.", new Object[] { Integer .valueOf(this.cameraId), paramFlashMode }));
        localException.printStackTrace();
        bool = false;
      }
      setCameraFlashMode(localFlashMode);
    }
    return bool;
  }
  
  public boolean takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
  {
    boolean bool = true;
    if (cameraInstance == null)
    {
      Log.w("Preview", "Camera instance is invalid when attempting to take picture.  Ignored.");
      return false;
    }
    // The flag covers only the call itself. Camera.takePicture returns before its callbacks run,
    // and setIsTakingPicture lets callers hold the flag longer.
    this.takingPicture = true;
    System.gc();
    // The preview frame callback is cleared before capture, except on the device matched by this
    // name.
    if (!ImageUtils.getDeviceName().contains("HTC One")) {
      cameraInstance.setPreviewCallback(null);
    }
    try
    {
      cameraInstance.takePicture(shutter, raw, jpeg);
    }
    catch (RuntimeException localRuntimeException)
    {
      localRuntimeException.printStackTrace();
      bool = false;
    }
    this.takingPicture = false;
    return bool;
  }
  
  protected void restoreFlashMode()
  {
    // After this, restoreCameraFlashMode is NULL, which setCameraFlashMode ignores, so a second
    // call writes nothing.
    setCameraFlashMode(this.restoreCameraFlashMode);
    this.restoreCameraFlashMode = FlashMode.NULL;
  }
  
  public void startAutoFocus()
  {
    autoFocus(this, false);
  }
  
  public void resetFocus()
  {
    // Re-arms automatic focus. The flag is true here, so the reissued request below is automatic,
    // not manual.
    this.focused = false;
    this.focusEnabled = true;
    if (this.pendingAutoFocusCallback != null) {
      autoFocus(this.pendingAutoFocusCallback, !this.focusEnabled);
    }
  }
  
  @Override
  public void draw(Canvas paramCanvas)
  {
    Log.d("Preview", "Draw starting...");
    super.draw(paramCanvas);
    Paint localPaint = new Paint();
    localPaint.setColor(Color.RED);
    // The text baseline starts at the canvas centre, so the label sits right of and above the
    // exact middle.
    paramCanvas.drawText("PREVIEW", paramCanvas.getWidth() / 2, paramCanvas.getHeight() / 2, localPaint);
  }
  
  public void cancelAutoFocus()
  {
    if (cameraInstance == null) {
      Log.w("Preview", "Camera instance is invalid when attempting to cancel autofocus.  Ignored.");
    } else {
      cameraInstance.cancelAutoFocus();
    }
  }
  
  protected int getZoomLevel()
  {
    Camera.Parameters localParameters = getCameraParameters();
    // 0 when no camera is open; the same holds for getZoomMax, so setZoomLevel then accepts only
    // 0.
    return localParameters == null ? 0 : localParameters.getZoom();
  }
  
  protected int getZoomMax()
  {
    Camera.Parameters localParameters = getCameraParameters();
    return localParameters == null ? 0 : localParameters.getMaxZoom();
  }
  
  public boolean isCameraAvailable()
  {
    return cameraInstance != null;
  }
  
  public boolean startPreview()
  {
    if (cameraInstance == null)
    {
      Log.w("Preview", "Camera instance is invalid when attempting to start preview.  Ignored.");
      return false;
    }
    // Zoom bounds are loaded before setZoomLevel, which rejects levels above maxZoomLevel.
    this.maxZoomLevel = getZoomMax();
    this.currentZoomLevel = getZoomLevel();
    this.smoothZoomSupported = isSmoothZoomSupported();
    if (this.smoothZoomSupported)
    {
      // The listener is registered before the smooth zoom starts so onZoomChange sees its
      // progress. The target is the current level.
      cameraInstance.setZoomChangeListener(this);
      Log.d("Preview", "Starting smooth zoom...");
      cameraInstance.startSmoothZoom(this.currentZoomLevel);
    }
    setZoomLevel(this.currentZoomLevel);
    cameraInstance.startPreview();
    // Picture size and focus mode are applied after the preview starts. resetFocus then issues an
    // automatic focus request with the last stored callback, if one exists.
    applyHighestPictureSize();
    setAutoFocus();
    resetFocus();
    return true;
  }
  
  public void stopPreview()
  {
    if (cameraInstance == null) {
      Log.w("Preview", "Camera instance is invalid when attempting to stop preview.  Ignored.");
    } else {
      cameraInstance.stopPreview();
    }
  }
  
  public void refreshPreviewSize()
  {
    if (this.layoutSize != null) {
      // Re-runs sizing in portrait order from the stored layout. It does nothing before the first
      // resize.
      applyPreviewSize(-1, this.layoutSize.width, this.layoutSize.height, true);
    }
  }
  
  protected boolean isSmoothZoomSupported()
  {
    Camera.Parameters localParameters = getCameraParameters();
    return localParameters == null ? false : localParameters.isSmoothZoomSupported();
  }
  
  @Override
  public void onAutoFocus(boolean paramBoolean, Camera paramCamera)
  {
    this.focused = paramBoolean;
    // Set on every callback, whether in focus or not; only setIsAutoFocusCompleted clears it.
    this.autoFocusCompleted = true;
    // Logs only when focus changes from lost to found, tracked through wasAutoFocused.
    if ((this.wasAutoFocused == false) && (paramBoolean)) {
      Log.d("Preview", String.format("on Auto focus in focus for camera %d.", new Object[] { Integer.valueOf(this.cameraId) }));
    } else if (!paramBoolean) {
      Log.d("Preview", String.format("on Auto focus not yet in focus for camera %d.", new Object[] { Integer.valueOf(this.cameraId) }));
    }
    this.wasAutoFocused = paramBoolean;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    float x = event.getX();
    float y = event.getY();
    float touchMajor = event.getTouchMajor();
    float touchMinor = event.getTouchMinor();
    // A tap is an ACTION_DOWN followed by ACTION_UP while touchDown is still set. DOWN also falls
    // through to the scale detector below.
    if (event.getAction() == MotionEvent.ACTION_DOWN)
    {
      Log.d("Preview", String.format("onTouchEvent action down: (Pointer [%f, %f]) (major %f, minor %f)...", new Object[] { Float.valueOf(x), Float.valueOf(y), Float.valueOf(touchMajor), Float.valueOf(touchMinor) }));
      this.touchDown = true;
    }
    else if ((this.touchDown) && (event.getAction() == MotionEvent.ACTION_UP))
    {
      this.touchDown = false;
      // Stops automatic focus requests until resetFocus re-enables them.
      this.focusEnabled = false;
      // Builds a rectangle from the touch ellipse axes, centred on the pointer. Example: x 240, y
      // 400, major 40, minor 20 gives (220, 390, 260, 410).
      Rect localRect = new Rect((int)(x - touchMajor / 2.0F), (int)(y - touchMinor / 2.0F), (int)(x + touchMajor / 2.0F), (int)(y + touchMinor / 2.0F));
      Log.d("Preview", String.format("onTouchEvent touched for manual focus: (Pointer [%f, %f]) (major %f, minor %f)...", new Object[] { Float.valueOf(x), Float.valueOf(y), Float.valueOf(touchMajor), Float.valueOf(touchMinor) }));
      focusOnArea(localRect);
      return true;
    }
    // Short-circuit or: when the scale detector consumes the event, the base class never sees it.
    return (this.scaleDetector.onTouchEvent(event)) || (super.onTouchEvent(event));
  }
  
  @Override
  public void onZoomChange(int paramInt, boolean paramBoolean, Camera paramCamera)
  {
    Log.d("Preview", String.format("Camera preview zoom change (zoom value: %d; stopped: %s; camera id: %d)...", new Object[] { Integer.valueOf(paramInt), Boolean.valueOf(paramBoolean), Integer.valueOf(this.cameraId) }));
  }
  
  @SuppressLint("NewApi")
public void setAutoFocus()
  {
    Camera.Parameters localParameters = getCameraParameters();
    if (localParameters != null)
    {
      applyFocusMode(localParameters, false);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        // A null list lets the camera choose its own focus areas, undoing focusOnArea.
        localParameters.setFocusAreas(null);
      }
      setCameraParameters(localParameters);
    }
  }
  
  public void setCameraDisplayOrientation(Activity paramActivity)
  {
    setCameraDisplayOrientation(paramActivity, this.cameraId, cameraInstance);
  }
  
  public void setCameraFlashMode(FlashMode paramFlashMode)
  {
    FlashMode localFlashMode = getCameraFlashMode();
    Camera.Parameters localParameters = getCameraParameters();
    // Null parameters, a null mode or NULL end the call without any write.
    if ((localParameters == null) || (paramFlashMode == null) || (paramFlashMode == FlashMode.NULL)) {
        return;
    }
    // Compares the id with the front-facing constant. For that id, getCameraFlashMode always
    // reports OFF, so this branch returns without writing.
    if (this.cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      if (localFlashMode != FlashMode.OFF) {
        localParameters.setFlashMode("off");
      } else {
          return;
      }
    } else {
      // A mode that is already active is not written again.
      if (localFlashMode == paramFlashMode) {
          return;
      }
      switch (paramFlashMode)
      {
      case OFF: 
        localParameters.setFlashMode("off");
        break;
      case ON: 
        localParameters.setFlashMode("on");
        break;
      case AUTO: 
        localParameters.setFlashMode("auto");
        break;
      case RED_EYE: 
        localParameters.setFlashMode("red-eye");
        break;
      case TORCH: 
        localParameters.setFlashMode("torch");
        break;
      default:
        break;
      }
    }
    setCameraParameters(localParameters);
  }
  
  public void setCameraId(int paramInt)
  {
    this.cameraId = paramInt;
  }
  
  public void setCameraParameters(Camera.Parameters paramParameters)
  {
    if (cameraInstance == null) {
      Log.w("Preview", "Camera instance is invalid when attempting to set parameters.  Ignored.");
    } else {
      try
      {
        // Camera.setParameters throws RuntimeException on values it rejects. The exception is
        // logged here, so callers see no failure and the camera keeps its old settings.
        cameraInstance.setParameters(paramParameters);
      }
      catch (RuntimeException localRuntimeException)
      {
        Log.w("Preview", "Ignored run-time exception when attempting to set parameters.");
        localRuntimeException.printStackTrace();
      }  
    }
  }
  
  public void setCameraRotation(int degrees)
  {
    Camera.Parameters localParameters = getCameraParameters();
    // ORIENTATION_UNKNOWN is reported when the device lies flat; no rotation is written then.
    if ((localParameters == null) || (degrees == OrientationEventListener.ORIENTATION_UNKNOWN)) {
      return;
    }
    // Reads the camera info from CameraHolder, indexed by cameraId.
    Camera.CameraInfo localCameraInfo = CameraHolder.getInstance().getCameraInfos()[this.cameraId];
    int rotation;
    if (localCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
    {
      if (ImageUtils.getDeviceName().contains("HTC Glacier")) {
        rotation = (localCameraInfo.orientation + degrees + 90) % 360;
      } else {
        rotation = (localCameraInfo.orientation - degrees + 360) % 360;
      }
    }else {
      // The back camera adds the device angle. Example: sensor 90 with device 90 gives 180. Front
      // cameras subtract it, except on the device matched by name above.
      rotation = (localCameraInfo.orientation + degrees) % 360;
    }
    localParameters.setRotation(rotation);
    setCameraParameters(localParameters);
  }
  
  protected void setDeviceOrientation(int paramInt)
  {
    deviceOrientation = paramInt;
  }
  
  protected void setDisplayOrientation(int paramInt)
  {
    try
    {
      // getMethod throws when the method is absent instead of returning null. The empty catch
      // below then leaves the display orientation unchanged.
      Method localMethod = cameraInstance.getClass().getMethod("setDisplayOrientation", new Class[] { Integer.TYPE });
      if (localMethod != null) {
        localMethod.invoke(cameraInstance, new Object[] { Integer.valueOf(paramInt) });
      }
    }
    catch (Exception localException) {}
  }
  
  public void setIsAutoFocusCompleted(boolean paramBoolean)
  {
    this.autoFocusCompleted = paramBoolean;
  }
  
  public void setIsFocused(boolean paramBoolean)
  {
    // Ignored while a tap has disabled automatic focus; onAutoFocus still updates focused then.
    if (this.focusEnabled) {
      this.focused = paramBoolean;
    }
  }
  
  public void setIsTakingPicture(boolean paramBoolean)
  {
    this.takingPicture = paramBoolean;
  }
  
  public void setPreferredAspectRatio(double paramDouble)
  {
    this.preferredAspectRatio = paramDouble;
  }
  
//sets the preview orientation, offset by the device orientation
  public void setPreviewOrientation(int degrees)
  {
    // Opens the camera if none is open, storing it in the shared static field.
    cameraInstance = getCameraInstance();
    if (cameraInstance == null) {
      Log.e("Preview",String.format("Camera service inaccessible when attempting to set preview orientation to %d (device orientation being %d). Ignored.",new Object[] { Integer.valueOf(degrees), Integer.valueOf(deviceOrientation) }));
    } else {
      // Only device angles of 90 and 270 add an offset. Example: 90 with device 270 gives 360 %
      // 360 = 0; with device 90 it gives 180.
      switch (deviceOrientation)
      {
      case 90: 
        degrees += 90;
        break;
      case 270: 
        degrees += 270;
        break;
      }
      int orientation = degrees % 360;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
      {
        setDisplayOrientation(orientation);
      }
      else
      {
        // Before Froyo, orientation goes through raw parameter keys chosen from the resource
        // configuration. If the configuration is neither portrait nor landscape, the parameters
        // are written back unchanged.
        Camera.Parameters localParameters = cameraInstance.getParameters();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
          localParameters.set("orientation", "portrait");
          localParameters.set("rotation", orientation);
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
          localParameters.set("orientation", "landscape");
          localParameters.set("rotation", orientation);
        }
        cameraInstance.setParameters(localParameters);
      }
      Log.d("Preview", String.format("Camera preview orientation set to %d (device orientation being %d).", new Object[] { Integer.valueOf(orientation), Integer.valueOf(deviceOrientation) }));
    }
  }
  
  public void setRestoreCameraFlashMode(FlashMode paramFlashMode)
  {
    this.restoreCameraFlashMode = paramFlashMode;
  }
  
  protected void setZoomLevel(int paramInt)
  {
    Camera.Parameters localParameters = getCameraParameters();
    // Out-of-range levels are silently ignored, so maxZoomLevel must be loaded first, as
    // startPreview does.
    if ((localParameters != null) && (paramInt >= 0) && (paramInt <= this.maxZoomLevel))
    {
      localParameters.setZoom(paramInt);
      setCameraParameters(localParameters);
    }
  }
  
//restarts the preview with a size adapted to the new surface
  @Override
  public void surfaceChanged(SurfaceHolder paramSurfaceHolder, int format, int width, int height)
  {
    Log.d("Preview", String.format("Surface changed starting (format %d; width %d; height %d)...", new Object[] { Integer.valueOf(format), Integer.valueOf(width), Integer.valueOf(height) }));
    // With no stored layout yet, any size counts as matching.
    boolean matchesLayout = (this.layoutSize == null) || ((this.layoutSize.width == width) && (this.layoutSize.height == height));
    // Skips only the change that resizeSurface caused itself. Any other change clears the flag and
    // restarts the preview.
    if ((this.skipNextSurfaceChange) && (matchesLayout))
    {
      Log.d("Preview", "This surface changed is skipped.");
      this.skipNextSurfaceChange = false;
    }
    else
    {
      this.skipNextSurfaceChange = false;
      checkMinimumSize(width, height);
      if (cameraInstance == null)
      {
        Log.e("Preview", "Camera service inaccessible when surface changed. Ignored.");
      }
      else
      {
        try
        {
          // The preview is stopped before adaptAspectRatio changes the preview size, then
          // restarted. Each step logs its own failure so the later steps still run.
          cameraInstance.stopPreview();
        }
        catch (Exception localException1)
        {
          Log.w("Preview", "Camera preview stopping failure when surface changed. Ignored.");
          localException1.printStackTrace();
        }
        adaptAspectRatio(format, width, height);
        try
        {
          startPreview();
        }
        catch (Exception localException2)
        {
          Log.w("Preview", "Camera preview starting failure when surface changed. Ignored.");
          localException2.printStackTrace();
        }
      }
    }
  }
  
@Override
  public void surfaceCreated(SurfaceHolder paramSurfaceHolder)
  {
    Log.d("Preview", "Surface created starting...");
    // Also opens the camera if needed. If opening failed, the null camera below throws and lands
    // in the generic catch.
    setPreviewOrientation(90);
    try
    {
      // The display is attached before the frame callback and flash restore, which assume a
      // preview target.
      cameraInstance.setPreviewDisplay(paramSurfaceHolder);
      cameraInstance.setPreviewCallback(new PreviewFrameCallback(this));
      restoreFlashMode();
    }
    catch (IOException localIOException)
    {
      Log.w("Preview", "Camera service preview creation failure. Ignored. ");
      localIOException.printStackTrace();
    }
    catch (Exception localException)
    {
      Log.w("Preview", "Camera preview setup failure when surface created. Ignored.");
      localException.printStackTrace();
    }
  }
  
  @Override
  public void surfaceDestroyed(SurfaceHolder paramSurfaceHolder)
  {
    Log.d("Preview", "Surface destroyed starting...");
    if (cameraInstance == null) {
      Log.e("Preview", "Camera service inaccessible when surface being destroyed. Ignored.");
    } else {
      try
      {
        cameraInstance.stopPreview();
        cameraInstance.setPreviewCallback(null);
        cameraInstance.release();
      }
      catch (Exception localException)
      {
        Log.w("Preview", "Camera preview stopping failure when surface destroyed. Ignored.");
        localException.printStackTrace();
      }
      // Cleared even if release threw, so the next getCameraInstance opens a fresh camera.
      cameraInstance = null;
    }
  }
  
  @Override
  public Camera.Parameters getCameraParameters()
  {
    if (cameraInstance == null) {
      Log.w("Preview", "Camera instance is invalid when attempting to get parameters.  Ignored.");
      return null;
    }
    // Each call returns new Parameters read from the camera, so changes take effect only when
    // passed back to setCameraParameters.
    return cameraInstance.getParameters();
  }
  
  public boolean getIsFocused()
  {
    return this.focused;
  }
  
  public FlashMode getCameraFlashMode()
  {
    Camera.Parameters localParameters = getCameraParameters();
    if (localParameters == null) {
      return FlashMode.NULL;
    }
    // The front-facing id reports off without reading parameters. A camera with no flash mode
    // gives NULL, and unknown strings map to OFF.
    String str = this.cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? "off" : localParameters.getFlashMode();
    if (str == null) {
      return FlashMode.NULL;
    }
    if (str.equals("off")) {
      return FlashMode.OFF;
    }
    if (str.equals("on")) {
      return FlashMode.ON;
    }
    if (str.equals("auto")) {
      return FlashMode.AUTO;
    }
    if (str.equals("red-eye")) {
      return FlashMode.RED_EYE;
    }
    if (str.equals("torch")) {
      return FlashMode.TORCH;
    }
    return FlashMode.OFF;
  }
  
  public int getCameraId()
  {
    return this.cameraId;
  }
  
  public Camera getCameraInstance()
  {
    if (cameraInstance == null) {
        // Lazy open; the field stays null if openCamera fails, and the next call tries again.
        cameraInstance = openCamera();
    }
    return cameraInstance;
  }
  
  public Camera openCamera()
  {
    Camera localCamera = null;
    try
    {
      // Camera.open throws when the camera is in use or the id does not exist. That case is logged
      // and null is returned, so callers must check for null.
      localCamera = Camera.open(this.cameraId);
      Log.i("Preview", String.format("Camera is opened: %s", new Object[] { localCamera }));
    }
    catch (Exception localException)
    {
      Log.e("Preview", String.format("Camera is unavailable (in use or does not exist): %s", new Object[] { localException }));
    }
    return localCamera;
  }
}
