/*
 * Tests TempActivity's branches on their own: a cancelled result, a pick result without data that
 * falls back to the output file, and a refused storage permission. start() places the shared
 * PickerManager in GlobalHolder and can grant write permission before it builds and sets up the
 * activity.
 */
package ec.unomas.trainer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.yalantis.ucrop.UCrop;

import ec.unomas.trainer.AppTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** TempActivity's branches; the whole pick, crop and upload runs in SectionsTest. */
@RunWith(RobolectricTestRunner.class)
public class TempActivityTest extends AppTest {

    /**
     * A PickerManager built with null, installed in GlobalHolder by start().
     */
    private final PickerManager picker = new PickerManager(null);

    private TempActivity start(boolean writeGranted) {
        if (writeGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // It is set before the activity is built and set up.
        GlobalHolder.getInstance().setPickerManager(picker);
        return Robolectric.buildActivity(TempActivity.class).setup().get();
    }

    @Test
    public void cancelledResultFinishes() {
        TempActivity temp = start(true);
        // A cancelled result with request code 200, the picker's code, must finish the activity.
        temp.onActivityResult(200, Activity.RESULT_CANCELED, null);
        assertTrue(temp.isFinishing());
    }

    @Test
    public void pickWithoutDataCropsTheImageFile() throws Exception {
        TempActivity temp = start(true);
        ShadowActivity.IntentForResult pick = shadowOf(temp).getNextStartedActivityForResult();
        // The picker request carries code 200 and an EXTRA_OUTPUT file Uri.
        assertEquals(200, pick.requestCode);
        Uri output = pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}); // as the picker does
        // The result arrives with no data intent, so the crop must read the EXTRA_OUTPUT file: its
        // input Uri must equal that output.
        temp.onActivityResult(200, Activity.RESULT_OK, null);
        Intent crop = shadowOf(temp).getNextStartedActivityForResult().intent;
        assertEquals(output, crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
    }

    @Test
    public void refusedPermissionSendsNothingAndFinishes() {
        TempActivity temp = start(false);
        // The only start so far is the system's permission request.
        assertEquals(102, shadowOf(temp).getNextStartedActivityForResult().requestCode);
        // After a denial nothing else is started, and the activity finishes.
        temp.onRequestPermissionsResult(102, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(temp).getNextStartedActivityForResult());
        assertTrue(temp.isFinishing());
    }
}
