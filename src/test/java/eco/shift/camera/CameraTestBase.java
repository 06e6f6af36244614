package eco.shift.camera;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;

/**
 * What the tests through SHCameraActivity share: before each, the stand-in cameras see a picture
 * and the permissions are granted; after each, the app is left. A test class with another
 * picture or more to set up replaces setUp (with @Before).
 */
public abstract class CameraTestBase {
    protected Application mApp;
    protected ActivityController<SHCameraActivity> mController;
    protected SHCameraActivity mActivity;
    private boolean mByIntent;

    /** The picture's left half is red and its right half blue. */
    @Before
    public void setUp() throws Exception {
        setUp(CameraHost.picture(CameraHost.redBlue(400, 300)));
    }

    protected void setUp(File picture) throws IOException {
        mApp = RuntimeEnvironment.getApplication();
        CameraHost.install(mApp, picture);
        CameraHost.grant(mApp);
    }

    /**
     * A capture intent ends its process on pause, so an activity started by an intent gets a
     * plain launch first.
     */
    @After
    public void tearDown() throws InterruptedException {
        if (mController != null) {
            CameraHost.close(mByIntent ? mController.newIntent(new Intent()) : mController);
        }
    }

    /** Starts the app and waits for the live preview. */
    protected void start() throws InterruptedException {
        start(null);
    }

    protected void start(Intent intent) throws InterruptedException {
        launch(intent);
        assertTrue(CameraHost.waitFor(this::isLive));
    }

    /** Starts the app, by the intent when not null, without waiting. */
    protected void launch(Intent intent) {
        mByIntent = intent != null;
        mController = CameraHost.start(intent);
        mActivity = mController.get();
    }

    protected boolean isLive() {
        return CameraHost.isLive(mActivity);
    }
}
