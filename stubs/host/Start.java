/*
 * Stands in for the device's launcher / host — not app code.
 *
 * The start program: the stub server (when there is one), then the app from LauncherActivity,
 * as the launcher starts it, under Robolectric with {@link Host} doing the device's part. It
 * prints the screen reached and saves a PNG of it. Run it with
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import android.content.Intent;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** Starts the app and shows where it got to; native graphics draw the PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The app is created once the server runs, so its first remote configuration fetch reaches it.
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Start {
    private static final String SERVER = "server.StubServer";
    private static final String LAUNCHER = "com.amazon.mp3.client.activity.LauncherActivity";
    private static final File PNG = new File("target/start.png");

    /** Starts the server and the app, then prints the screen and saves it as target/start.png. */
    @Test
    public void start() throws Exception {
        callServer("start");
        try {
            Host.setUp();
            Intent intent = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), LAUNCHER)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Host.start(intent);
            System.out.println("SCREEN: " + Host.screen());
            if (Host.top() != null) {
                System.out.println("PNG: " + Host.savePng(PNG).getAbsolutePath());
            }
        } finally {
            Host.tearDown();
            callServer("stop");
        }
    }

    /** Calls a static method of the stub server, if the server and the method exist. */
    private static void callServer(String name) throws Exception {
        Class<?> server;
        try {
            server = Class.forName(SERVER);
        } catch (ClassNotFoundException e) {
            return;
        }
        Method method;
        try {
            method = server.getMethod(name);
        } catch (NoSuchMethodException e) {
            return;
        }
        method.invoke(null);
    }
}
