package com.bratelio.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import adnetwork.AdNetworkStub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** Plays Android's part for the tests: the ad network stand-in up, the process started, apps installed. */
public final class TestApp {

    public static AdNetworkStub stub;

    /**
     * Brings the stand-in up with the answers in the folder, mounts external storage or not, and
     * starts the process as Android does: fresh SDK singletons, then the manifest's provider.
     */
    public static AdNetworkStub start(File answers, boolean mounted) throws Exception {
        return start(AdNetworkStub.start(answers), mounted);
    }

    /** The same start, storage mounted, with the network slower than the first screen: the answers wait for release. */
    public static AdNetworkStub startHeld(File answers) throws Exception {
        AdNetworkStub held = AdNetworkStub.start(answers);
        held.hold();
        return start(held, true);
    }

    private static AdNetworkStub start(AdNetworkStub running, boolean mounted) {
        stub = running;
        ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        CoreManager.instance = null;
        UpdateManager.instance = null;
        RateManager.instance = null;
        GiftAdLoader.instance = null;
        Robolectric.setupContentProvider(BratelioInitProvider.class, "pool.ball.pool.bratelioinitprovider");
        return stub;
    }

    /** A start with storage mounted, once the SDK has taken the init answer and reported it. */
    public static Map<String, String> startAndAwaitInit(File answers) throws Exception {
        start(answers, true);
        return awaitReport("initsdk");
    }

    /** The stand-in's own answers with one file replaced, e.g. ("gift.xml", "<ret ...>"), or left out for null. */
    public static File answers(String file, String xml) throws IOException {
        File folder = Files.createTempDirectory("answers").toFile();
        for (File own : AdNetworkStub.OWN_FOLDER.listFiles()) {
            Files.copy(own.toPath(), new File(folder, own.getName()).toPath());
        }
        File answer = new File(folder, file);
        answer.delete();
        if (xml != null) Files.write(answer.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return folder;
    }

    /** Waits for the stand-in to receive a report of this type, then runs what the SDK posted to the main thread. */
    public static Map<String, String> awaitReport(String type) throws InterruptedException {
        Map<String, String> report = stub.await("type", type, 15000);
        assertNotNull("no " + type + " report", report);
        idle();
        return report;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the package look installed: it gets a launcher activity. */
    public static void install(String pkg) {
        handles(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg));
    }

    /** Installs the package and lets it open the url; returns the VIEW intent that should be started. */
    public static Intent opensIn(String pkg, String url) {
        install(pkg);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(pkg);
        handles(view);
        return view;
    }

    /** The newest activity started is this intent's url, in its package. */
    public static void assertStarted(Intent expected) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getData(), started.getData());
        assertEquals(expected.getPackage(), started.getPackage());
    }

    /** Makes some activity handle this intent. */
    public static void handles(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = intent.getPackage() == null ? "com.example.browser" : intent.getPackage();
        info.activityInfo.name = info.activityInfo.packageName + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
