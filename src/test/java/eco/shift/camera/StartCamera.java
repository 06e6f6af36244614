package eco.shift.camera;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app the way a phone does, for the README's start command: grants the permissions,
 * registers the stand-in cameras seeing the picture given as -Dpicture=FILE, starts
 * SHCameraActivity, lets the preview start and writes a PNG of the screen (-Dscreen=FILE, by
 * default target/screen.png). Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class StartCamera {

    @Test
    public void start() throws Exception {
        String picture = System.getProperty("picture");
        if (picture == null) {
            throw new IllegalArgumentException("Give the camera a picture: -Dpicture=FILE");
        }
        Application app = RuntimeEnvironment.getApplication();
        CameraHost.grant(app);
        CameraHost.install(app, new File(picture));
        ActivityController<SHCameraActivity> controller = CameraHost.start();
        SHCameraActivity activity = controller.get();
        if (!CameraHost.waitFor(() -> CameraHost.isLive(activity), 60_000)) {
            throw new IllegalStateException("The preview did not start");
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of the started camera written to " + file);
        CameraHost.close(controller);
    }
}
