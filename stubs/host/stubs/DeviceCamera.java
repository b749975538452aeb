/*
 * Stand-in for the device's cameras (android.hardware.Camera), which Robolectric lacks: a
 * Robolectric shadow that registers a back camera (id 0, sensor at 90 degrees, with flash) and a
 * front camera (id 1, sensor at 270 degrees, no flash), gives them zoom, focus areas and picture
 * sizes, hands the JPEG callback of takePicture a real JPEG of the selected picture size (drawn
 * with javax.imageio, since there is no sensor), and answers autoFocus with "in focus", each on
 * the main looper as a device would. While a preview runs, its display (DisplaySurfaceView) shows
 * the same scene, turned as setDisplayOrientation says. install also gives the device an
 * accelerometer; holdUpright(context) makes it report the device held upright. Use it with @Config(shadows = {DeviceCamera.class,
 * DisplaySurfaceView.class}) and call install(context) first.
 */
package stubs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    @RealObject private Camera camera;
    private int cameraId;
    private static int shots = 0;
    private static DeviceCamera previewing = null;
    private Bitmap frame = null;

    /** Registers the two cameras and the camera features with the device. */
    public static void install(Context context) {
        System.setProperty("java.awt.headless", "true");
        // A fresh device: ShadowCamera keeps its cameras and their parameters in static fields.
        ShadowCamera.clearCameraInfo();
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(ShadowCamera.class, "cameraParameters").clear();
        previewing = null;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        PackageManager pm = context.getPackageManager();
        for (String feature : new String[] {PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_AUTOFOCUS,
                PackageManager.FEATURE_CAMERA_FLASH, PackageManager.FEATURE_CAMERA_FRONT}) {
            shadowOf(pm).setSystemFeature(feature, true);
        }
    }

    /** The accelerometer reports the device held upright (portrait). */
    public static void holdUpright(Context context) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                new float[] {0f, SensorManager.GRAVITY_EARTH, 0f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    @Implementation
    protected static Camera open(int id) {
        Camera opened = ShadowCamera.open(id);
        ((DeviceCamera) shadowOf(opened)).cameraId = id;
        Camera.Parameters parameters = opened.getParameters();
        if (parameters.get("max-zoom") == null) {
            parameters.unflatten(parameters.flatten() + ";picture-size-values=1600x1200,1280x960,640x480"
                    + ";preview-size-values=1280x960,960x720,640x480,320x240;preview-size=640x480"
                    + ";zoom-supported=true;max-zoom=30;zoom=0;zoom-ratios=" + zoomRatios(30)
                    + ";smooth-zoom-supported=false;max-num-focus-areas=1;max-num-metering-areas=1"
                    + ";focus-mode-values=auto,macro,continuous-picture;focus-mode=auto"
                    + (id == 0 ? ";flash-mode-values=off,on,auto,red-eye,torch;flash-mode=off"
                               : ";flash-mode-values=off;flash-mode=off"));
        }
        return opened;
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected void setDisplayOrientation(int degrees) {
        // ShadowCamera also writes the display angle into the camera's info; a sensor's angle stays.
        Camera.CameraInfo sensor = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, sensor);
        super.setDisplayOrientation(degrees);
        ShadowCamera.addCameraInfo(cameraId, sensor);
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        previewing = this;
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        if (previewing == this) {
            previewing = null;
        }
    }

    @Implementation
    protected void release() {
        super.release();
        if (previewing == this) {
            previewing = null;
        }
    }

    /** Draws what the running preview shows on this display, if one runs on it. */
    public static void drawPreview(SurfaceHolder display, Canvas canvas, int width, int height) {
        DeviceCamera camera = previewing;
        if (camera == null || camera.getPreviewDisplay() != display) {
            return;
        }
        if (camera.frame == null) {
            byte[] scene = jpeg(640, 480, 360 - camera.sensorOrientation(), camera.cameraId, 0);
            camera.frame = BitmapFactory.decodeByteArray(scene, 0, scene.length);
        }
        boolean turned = camera.getDisplayOrientation() % 180 != 0;
        float w = turned ? height : width;
        float h = turned ? width : height;
        canvas.save();
        canvas.translate(width / 2f, height / 2f);
        canvas.rotate(camera.getDisplayOrientation());
        canvas.drawBitmap(camera.frame, null, new RectF(-w / 2, -h / 2, w / 2, h / 2), null);
        canvas.restore();
    }

    @Implementation
    protected void autoFocus(final Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (hasRequestedAutoFocus()) {
                    invokeAutoFocusCallback(true, camera);
                }
            }
        });
    }

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        // As a device's camera does, the JPEG is turned by the "rotation" parameter from the
        // sensor's view (the scene turned back by the sensor's orientation).
        final Camera.Size size = getParameters().getPictureSize();
        String rotation = getParameters().get("rotation");
        int turn = rotation == null || !rotation.matches("\\d+") ? 0 : Integer.parseInt(rotation) % 360;
        final byte[] data = turn % 180 == 0
                ? jpeg(size.width, size.height, turn + 360 - sensorOrientation(), cameraId, ++shots)
                : jpeg(size.height, size.width, turn + 360 - sensorOrientation(), cameraId, ++shots);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                // The preview stops when a picture is taken, as on a device.
                stopPreview();
                if (raw != null) {
                    raw.onPictureTaken(null, camera);
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(data, camera);
                }
            }
        });
    }

    private static String zoomRatios(int max) {
        StringBuilder ratios = new StringBuilder();
        for (int i = 0; i <= max; i++) {
            ratios.append(i == 0 ? "" : ",").append(100 + i * 10);
        }
        return ratios.toString();
    }

    private int sensorOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.orientation;
    }

    /** A scene with a face, in the camera's colour, turned clockwise by turn degrees, as JPEG bytes. */
    public static byte[] jpeg(int imageWidth, int imageHeight, int turn, int cameraId, int shot) {
        BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        boolean sideways = turn % 180 != 0;
        int width = sideways ? imageHeight : imageWidth;
        int height = sideways ? imageWidth : imageHeight;
        g.translate(imageWidth / 2.0, imageHeight / 2.0);
        g.rotate(Math.toRadians(turn % 360));
        g.translate(-width / 2.0, -height / 2.0);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color sky = cameraId == 0 ? new Color(90, 160, 230) : new Color(230, 140, 90);
        g.setPaint(new GradientPaint(0, 0, sky, 0, height, Color.WHITE));
        g.fillRect(0, 0, width, height);
        int d = Math.min(width, height) / 2;
        int x = (width - d) / 2;
        int y = (height - d) / 2;
        g.setColor(new Color(250, 200, 0));
        g.fillOval(x, y, d, d);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(Math.max(2, d / 30)));
        g.fillOval(x + d / 4, y + d / 3, d / 10, d / 10);
        g.fillOval(x + 3 * d / 4 - d / 10, y + d / 3, d / 10, d / 10);
        g.drawArc(x + d / 4, y + d / 3, d / 2, d / 2, 200, 140);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, height / 20)));
        g.drawString((cameraId == 0 ? "back" : "front") + " camera, " + (shot == 0 ? "live" : "shot " + shot), width / 20, height / 5);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
