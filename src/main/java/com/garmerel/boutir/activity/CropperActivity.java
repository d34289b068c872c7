/*
 * Crops images for a caller and returns the results. When a "paths" list is given, it walks
 * through each file in turn at a square aspect, saves every crop and returns their URIs in
 * EXTRA_CROPPED_IMAGES. Otherwise it crops the single URI in the intent data, using a wider aspect
 * for banners, and returns the saved file's URI as the result data. The next button either
 * advances to the next image or finishes; cancel finishes without setting a result.
 */
package com.garmerel.boutir.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oginotihiro.cropview.CropView;
import com.garmerel.boutir.R;
import com.garmerel.boutir.activity.base.BaseActivity;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.util.Common;
import com.garmerel.boutir.util.ImageTools;
import com.garmerel.boutir.util.Ran;
import com.garmerel.boutir.utils.AppUtils;
import com.garmerel.boutir.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class CropperActivity extends BaseActivity {

    TextView photoCountView;
    TextView cancelBtnView;
    TextView nextView;
    LinearLayout controlLayout;

    CropView cropView;
    /**
     * File paths from the "paths" extra; a non-null value selects the multi-image mode for the
     * rest of the activity, including the click handler.
     */
    ArrayList<String> paths;
    Uri srcUri;
    /**
     * 1-based position of the image being cropped in paths, shown as "n / size".
     */
    int editNumber;

    /**
     * URIs of the saved crops in the order the paths were cropped; they are returned once the last
     * one is done.
     */
    ArrayList<Uri> croppedImages = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.Companion.getShared().setStatusBarColor(this, R.color.COLOR_Black);

        setContentView(R.layout.page_cropper);

        photoCountView = findViewById(R.id.photoCountView);
        cancelBtnView = findViewById(R.id.cancelBtnView);
        nextView = findViewById(R.id.nextView);
        controlLayout = findViewById(R.id.controlLayout);
        cropView = findViewById(R.id.cropView);

        // Default 1:1 aspect, kept for every image in multi-image mode and for non-banner single
        // crops.
        int aspectX = 1;
        int aspectY = 1;

        // add when in multiple-crop situation:
        paths = (ArrayList<String>) getIntent().getSerializableExtra("paths");
        // An empty list falls through to the single-image branch, which reads the URI from the
        // intent data.
        if (paths != null && paths.size() > 0) {
            editNumber = 1;
            photoCountView.setText(editNumber + " / " + paths.size());
            srcUri = Uri.fromFile(new File(paths.get(0)));
            onCropImage(srcUri, aspectX, aspectY);
            // With one path the first click already finishes, so the button reads Done from the
            // start.
            if (paths.size() == 1) {
                nextView.setText(getString(R.string.TXT_APP_Done));
            } else {
                nextView.setText(getString(R.string.TXT_APP_Next));
            }
        } else {
            srcUri = getIntent().getData();
            // Banner crops depend on the plan: free plans get 4:1, others get 5:2.
            if (getIntent().getBooleanExtra("isBanner", false)) {
                if (App.me.getCurrentSubscription().isFreePlan()) {
                    aspectX = 4;
                    aspectY = 1;
                } else {
                    aspectX = 5;
                    aspectY = 2;
                }
            }
            nextView.setText(getString(R.string.TXT_APP_Done));
            onCropImage(srcUri, aspectX, aspectY);
        }

        nextView.setOnClickListener(v -> {
            if (paths != null) {
                Bitmap output = cropView.getOutput();
                String fileName = Ran.ranStr();
                // Each crop is written under a random file name in the app's captured_photos
                // folder, and the returned URI is collected.
                Uri uri = ImageTools.saveToFile(output, new File(App.me.getAppFileDir(), "captured_photos"), fileName, 90);
                croppedImages.add(uri);

                // Example with three paths: the clicks at 1 and 2 advance to the next image; the
                // click at 3 saves the third crop and returns all three URIs.
                if (editNumber < paths.size()) {
                    editNumber++;
                    nextImage(editNumber);
                } else {
                    Common.d("cropped Imagess: " + croppedImages.toString());
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_CROPPED_IMAGES", croppedImages);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                Bitmap output = cropView.getOutput();
                // If the crop view has no output, the click is ignored and the screen stays open.
                if(output == null){
                    return;
                }
                // An enum's toString gives the constant name, so the file name ends in ".JPEG".
                String fileName = Ran.ranStr() + "." + Bitmap.CompressFormat.JPEG;
                App.me.getAppFileDir();
                String filePath = FileUtils.Companion.getTemFilePath();
                String temPath = FileUtils.Companion.saveFileToFolder(filePath,fileName,Bitmap.CompressFormat.JPEG,output);
                Intent intent = new Intent();
                // When saving yields no path, the result is still RESULT_OK but carries no data
                // URI.
                if (temPath != null) {
                    intent.setData(Uri.fromFile(new File(temPath)));
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        cancelBtnView.setOnClickListener((v) -> {
            finish();
        });
    }

    private void nextImage(int editNumber) {
        // The label switches to Done once the last path is reached, so the following click takes
        // the finishing branch.
        if (editNumber == paths.size()) {
            nextView.setText(getString(R.string.TXT_APP_Done));
        } else {
            nextView.setText(getString(R.string.TXT_APP_Next));
        }
        photoCountView.setText(editNumber + " / " + paths.size());
        // editNumber is 1-based, hence the minus one when indexing paths.
        srcUri = Uri.fromFile(new File(paths.get(editNumber - 1)));
        onCropImage(srcUri, 1, 1);
    }

    private void onCropImage(Uri sourceUri, int aspectX, int aspectY) {
        // Reloads the crop view with the new source and aspect; called once at start and again for
        // each later image.
        cropView.of(sourceUri)
                .withAspect(aspectX, aspectY)
                .initialize(this);
    }
}
