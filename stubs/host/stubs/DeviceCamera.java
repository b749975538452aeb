/*
 * Stand-in for the device's cameras (android.hardware.Camera), which Robolectric lacks: a
 * Robolectric shadow that registers a back camera (id 0, sensor at 90 degrees, with flash) and a
 * front camera (id 1, sensor at 270 degrees, no flash), gives them zoom, focus areas and picture
 * sizes, hands the JPEG callback of takePicture a real JPEG of the selected picture size (drawn
 * with javax.imageio, since there is no sensor), and answers autoFocus with "in focus", each on
 * the main looper as a device would. Use it with @Config(shadows = {DeviceCamera.class,
 * DisplaySurfaceView.class}) and call install(context) first.
 */
package stubs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowCamera;

import static org.robolectric.Shadows.shadowOf;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    @RealObject private Camera camera;
    private int cameraId;
    private static int shots = 0;

    /** Registers the two cameras and the camera features with the device. */
    public static void install(Context context) {
        System.setProperty("java.awt.headless", "true");
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        PackageManager pm = context.getPackageManager();
        for (String feature : new String[] {PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_AUTOFOCUS,
                PackageManager.FEATURE_CAMERA_FLASH, PackageManager.FEATURE_CAMERA_FRONT}) {
            shadowOf(pm).setSystemFeature(feature, true);
        }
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
        final Camera.Size size = getParameters().getPictureSize();
        final byte[] data = jpeg(size.width, size.height, cameraId, ++shots);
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

    /** A scene with a face, drawn in the camera's colour, as JPEG bytes. */
    public static byte[] jpeg(int width, int height, int cameraId, int shot) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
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
        g.drawString((cameraId == 0 ? "back" : "front") + " camera, shot " + shot, width / 20, height / 10);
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
