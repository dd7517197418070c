/*
 * Hosts one image-picking round for the shared PickerManager taken from GlobalHolder. It registers
 * itself with the manager, makes sure storage write permission is granted, then has the manager
 * launch an outside app. Results come back through onActivityResult: a picked image is copied to a
 * cache file and sent to cropping, and the crop data is handed back to the manager. A refused
 * permission, a cancelled dialog, any non-OK result or a crop result with no data finishes the
 * activity.
 */
package ec.unomas.trainer.utils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.pgmacdesign.pgmactips.utilities.FileUtilities;
import com.pgmacdesign.pgmactips.utilities.StringUtilities;
import com.yalantis.ucrop.UCrop;

import ec.unomas.trainer.R;

import java.io.File;

public class TempActivity extends AppCompatActivity {

    PickerManager pickerManager;
    private AlertDialog mAlertDialog;
    protected static final int REQUEST_STORAGE_WRITE_ACCESS_PERMISSION = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager is shared through GlobalHolder, so setActivity points it at this instance
        // before any call that may need it.
        pickerManager = GlobalHolder.getInstance().getPickerManager();
        pickerManager.setActivity(this);

        // Without the permission, sendToExternalApp waits until onRequestPermissionsResult reports
        // a grant.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.permission_write_rationale),
                    REQUEST_STORAGE_WRITE_ACCESS_PERMISSION);
        } else {
            pickerManager.sendToExternalApp();
        }
    }

    /**
     * When a rationale is due, the system request is made only after the user accepts the dialog.
     * Cancel ends the flow, as a denial does.
     */
    protected void requestPermission(final String permission, String rationale, final int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showAlertDialog(getString(R.string.permission_title_rationale), rationale,
                    (dialog, which) -> ActivityCompat.requestPermissions(TempActivity.this,
                            new String[]{permission}, requestCode), getString(R.string.accept),
                    (dialog, which) -> finish(), getString(R.string.cancel));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    protected void showAlertDialog(String title, String message, DialogInterface.OnClickListener onPositiveButtonClickListener,
                                   String positiveText, DialogInterface.OnClickListener onNegativeButtonClickListener, String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, onPositiveButtonClickListener);
        builder.setNegativeButton(negativeText, onNegativeButtonClickListener);

        // The dialog is kept so onStop can dismiss it; a later call replaces the reference, so
        // only the newest dialog is tracked.
        mAlertDialog = builder.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing on stop keeps a showing dialog from outliving the visible activity.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {

        super.onActivityResult(requestCode, resultCode, result);

        Uri pickedUri ;

        // Any non-OK result, a cancel included, ends the flow before the request code is looked
        // at, for both crop and pick.
        if (resultCode != Activity.RESULT_OK) {
            finish();
            return;
        }

        switch (requestCode) {

            // crop result
            case UCrop.REQUEST_CROP:
                Log.e("URI"   , "1" );
                if(result != null) {
                    pickerManager.handleCropResult(result);
                    Log.e("URI"   , "2" );
                }
                else
                    finish();

                break;

            // picked image
            case PickerManager.REQUEST_PICK:
                if (result != null) {
                    Log.e("REQUEST_CODE", "3");
                    // A non-null result carries the chosen Uri, whose file path is resolved so the
                    // image can be copied into the cache.
                    pickedUri = result.getData();
                    try {
                        String path = FilePath.getPath(this, pickedUri);
                        File originalFile = new File(path);
                        // The extension is the text after the last dot, lowercased: "IMG_01.JPG"
                        // gives "jpg". A name with no dot gives the whole name, since lastIndexOf
                        // returns -1 and substring then starts at 0.
                        String ext = originalFile.getName().substring(originalFile.getName().lastIndexOf('.') + 1).toLowerCase();

                        pickerManager.setExt(ext);

                        // The copy gives the crop step a file in this app's cache. If any step
                        // throws, the exception is printed and pickedUri keeps the original result
                        // Uri.
                        File tempFile = File.createTempFile("temp_photo", "." + ext, getCacheDir());
                        FileUtilities.copyFile(originalFile, tempFile);
                        pickedUri = StringUtilities.convertJavaURIToAndroidUri(tempFile.toURI());

                        // deleteOnExit removes the copy only when the virtual machine ends, not
                        // after cropping.
                        tempFile.deleteOnExit();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("REQUEST_CODE", "4");
                    // With no result data, the manager's own image file Uri is used instead.
                    pickedUri = pickerManager.getImageFile();
                }
                // Both branches set the Uri and start cropping, whose result returns here under
                // UCrop.REQUEST_CROP.
                pickerManager.setUri(pickedUri);
                pickerManager.startCropActivity(this);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the storage request code is handled here; other codes go to the superclass.
        if (requestCode == REQUEST_STORAGE_WRITE_ACCESS_PERMISSION) {
            // grantResults can be empty when the request is interrupted. A denial ends the flow
            // without sending.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickerManager.sendToExternalApp();
            } else {
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
