package com.evratro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;

import com.evratro.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Base of the tests: a fresh stand-in server for each test, the app's roots pointed at it, a fresh AppCenter.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    static StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        AppCenter.apiRootAddress = server.apiRoot();
        AppCenter.memberRootAddress = server.memberRoot();
        AppCenter.rateRootAddress = server.rateRoot();
        AppCenter.clickRootAddress = server.clickRoot();
        AppCenter.trustYouRootAddress = server.trustYouRoot();
        AppCenter.staticMapRootAddress = server.staticMapRoot();
        AppCenter.instance = null;
    }

    @After
    public void stopServer() {
        server.stop();
        server = null;
    }

    /** A link's VIEW intent, sent to the activity that the manifest's intent filters resolve it to. */
    static Intent viewLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityInfo to = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        return intent.setClassName(to.packageName, to.name);
    }

    /** Runs the main looper (where the app's requests answer), its clock going on, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }
}
