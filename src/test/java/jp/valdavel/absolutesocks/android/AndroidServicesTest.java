/*
 * Robolectric tests of the Android services that a started Device's injection graph hands out: the
 * pack manager's purchase query, the licence check, the picture sharer together with the provider
 * serving its JPEG, the cleanup done on destroy, and the choice of audio recorder. Each test sets
 * up the Device's billing object or the package manager shadow, fetches the service with
 * graph().get and checks what it does. tearDown destroys the Device unless a test has already done
 * so.
 */
package jp.valdavel.absolutesocks.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.AudioRecorder;
import com.badlogic.gdx.backends.android.AndroidAudioRecorder;
import com.badlogic.gdx.backends.android.Device;
import com.badlogic.gdx.graphics.Pixmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import jp.valdavel.absolutesocks.platform.AbstractLicensingManager;
import jp.valdavel.absolutesocks.platform.AbstractPackManager;
import jp.valdavel.absolutesocks.platform.PictureSharer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidServicesTest {
    private static final String PACK = "jp.valdavel.absolutesocks.pack00";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Device mDevice = new Device();

    @After
    public void tearDown() {
        // The dispose test destroys the activity itself, so teardown skips it then.
        if (!mDevice.activity.isDestroyed()) {
            mDevice.destroy();
        }
    }

    @Test
    public void purchasesAcrossPagesOfThisPackageOnly() {
        mDevice.billing.markBought(PACK + "1");
        mDevice.billing.markBought("com.example.other", PACK + "2", 0);
        mDevice.billing.markBought(mApp.getPackageName(), PACK + "3", 1);
        mDevice.billing.markBought(mApp.getPackageName(), PACK + "5", 2);
        mDevice.billing.markBought(PACK + "4");
        final AbstractPackManager packs = mDevice.start().graph().get(AbstractPackManager.class);
        // The list starts with pack000, which was never marked bought, and then holds the packs
        // marked with an id alone. The entry under another package, and those for this package
        // with a third argument of 1 or 2, are left out.
        assertEquals(Arrays.asList(PACK + "0", PACK + "1", PACK + "4"), packs.queryPurchases());

        // With billing answering response code 6, the query does not fail; it falls back to
        // pack000 alone.
        mDevice.billing.setResponseCode(6);
        assertEquals(Arrays.asList(PACK + "0"), packs.queryPurchases());
        mDevice.billing.setResponseCode(0);
        // A purchase record that is cut-off JSON is not counted either, which again leaves only
        // pack000.
        mDevice.billing.recordPurchase("{\"orderId\":");
        assertEquals(Arrays.asList(PACK + "0"), packs.queryPurchases());
    }

    @Test
    public void licenceServerRefuses() throws Exception {
        final AbstractLicensingManager licensing = mDevice.start().graph().get(AbstractLicensingManager.class);
        // checkLicence returns a future, and the test waits at most five seconds for it to resolve
        // to NOT_ALLOWED.
        assertEquals(AbstractLicensingManager.Status.NOT_ALLOWED, licensing.checkLicence().get(5, TimeUnit.SECONDS));
    }

    @Test
    public void sharesJpegThroughChooserAndProvider() throws IOException {
        final PictureSharer sharer = mDevice.start().graph().get(PictureSharer.class);
        // A 64 by 32 RGB888 pixmap filled with a single colour; the sharer is asked to share it,
        // then the pixmap is disposed.
        final Pixmap pixmap = new Pixmap(64, 32, Pixmap.Format.RGB888);
        // Red equals blue: the host's Skia keeps ARGB_8888 pixels as B, G, R, A in memory where
        // Android keeps R, G, B, A (the byte order itself is tested with the native library).
        pixmap.setColor(0.8f, 0.4f, 0.8f, 1f);
        pixmap.fill();
        sharer.share(pixmap);
        pixmap.dispose();

        // share starts a chooser wrapping an ACTION_SEND intent. Its stream extra is a content URI
        // with the provider's authority and the file name as last segment.
        final Intent chooser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share your socks", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        final Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://jp.valdavel.absolutesocks.android.provider/AbsoluteSocks.jpg", uri.toString());

        // The provider resolves that last segment against the cache directory, so the file is read
        // here directly for comparison.
        final File jpeg = new File(mApp.getCacheDir(), "AbsoluteSocks.jpg");
        final Bitmap bitmap = BitmapFactory.decodeFile(jpeg.getPath());
        assertEquals(64, bitmap.getWidth());
        final int pixel = bitmap.getPixel(30, 15);
        // 0.8 × 255 = 204 and 0.4 × 255 = 102. Each channel may differ by up to 7 from these,
        // because JPEG compression is lossy.
        assertTrue(Math.abs(Color.red(pixel) - 204) < 8 && Math.abs(Color.green(pixel) - 102) < 8
            && Math.abs(Color.blue(pixel) - 204) < 8);
        // Reading through the content resolver goes through PictureProvider.openFile, and the
        // streamed bytes must equal those of the cache file.
        try (InputStream stream = mApp.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(jpeg.toPath()), stream.readAllBytes());
        }
        assertEquals("image/jpeg", mApp.getContentResolver().getType(uri));
    }

    @Test
    public void disposeDeletesStateAndCachedDataButLib() throws IOException {
        mDevice.start();
        // The app's data directory is taken as the cache directory's parent.
        final File dataDir = mApp.getCacheDir().getParentFile();
        // The data directory is filled with a state file, a library under lib, an empty nested
        // folder in shared_prefs and the shared picture in the cache.
        Gdx.files.local("socks.state").writeString("state", false);
        new File(dataDir, "lib").mkdirs();
        new File(dataDir, "lib/libsocks.so").createNewFile();
        new File(dataDir, "shared_prefs/deep").mkdirs();
        new File(mApp.getCacheDir(), "AbsoluteSocks.jpg").createNewFile();
        mDevice.destroy();
        // After destroy only lib remains, with its library still in it. Everything else is
        // deleted, including empty nested folders.
        assertEquals(Arrays.asList("lib"), Arrays.asList(dataDir.list()));
        assertTrue(new File(dataDir, "lib/libsocks.so").exists());
    }

    @Test
    public void recorderIsSilentWithoutMicrophoneOrPermission() {
        mDevice.start();
        // Without the microphone feature, the graph hands out a recorder that is not an
        // AndroidAudioRecorder. Its read fills the buffer with zeros, here overwriting 1, 2, 3.
        final AudioRecorder silent = mDevice.graph().get(AudioRecorder.class);
        assertFalse(silent instanceof AndroidAudioRecorder);
        final short[] samples = { 1, 2, 3 };
        silent.read(samples, 0, samples.length);
        assertArrayEquals(new short[3], samples);

        // Asking the graph again after the feature is set gives the real recorder, so the choice
        // is made on each request from the current device state.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        assertTrue(mDevice.graph().get(AudioRecorder.class) instanceof AndroidAudioRecorder);
        // Clearing the requested permissions while the microphone is still present makes the graph
        // fall back to the silent recorder.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).requestedPermissions =
            new String[0];
        assertFalse(mDevice.graph().get(AudioRecorder.class) instanceof AndroidAudioRecorder);
    }
}
