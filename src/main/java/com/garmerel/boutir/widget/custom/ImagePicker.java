/*
 * Runs a two-stage image flow: it opens the esafirm gallery picker, sends the chosen file paths to
 * CropperActivity, and then hands the cropped Uri or Uris to a callback the caller supplies. The
 * host Activity must forward its onActivityResult and onRequestPermissionsResult calls to the same
 * instance that started the pick. That instance holds isMultipleMode and both callbacks between
 * launches. Results are told apart by request code: the picker's own code, CODE_CROPPER_SINGLE or
 * CODE_CROPPER_MULTIPLE.
 */
package com.garmerel.boutir.widget.custom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.esafirm.imagepicker.model.Image;
import com.garmerel.boutir.R;
import com.garmerel.boutir.activity.CropperActivity;
import com.garmerel.boutir.manager.ConfigManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {
    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell which cropper
     * run returned. CODE_PERMISSIONS_REQUEST is matched only in onRequestPermissionsResult.
     */
    private static final int CODE_CROPPER_SINGLE = 101;
    private static final int CODE_CROPPER_MULTIPLE = 102;
    private static final int CODE_PERMISSIONS_REQUEST = 200;
    /**
     * Key of the extra from which the multi-image cropper result is read back as an ArrayList of
     * Uri.
     */
    public static final String EXTRA_CROPPED_IMAGES = "EXTRA_CROPPED_IMAGES";

    // The activity from where it run
    private Activity activity;

    // The callback for picked single image
    private PickSingleImageCallback pickSingleImageCallback;

    // The callback for picked multi image
    private PickMultipleImageCallback pickMultipleImageCallback;

    // The mode for Image Picker (Multiple or Single)
    private boolean isMultipleMode;

    /**
     * Private so that instances come only from create, which sets the activity that every launch
     * method relies on.
     */
    private ImagePicker() {
    }

    /**
     * Create the ImagePicker Instance.
     *
     * @param activity The Activity from which will run
     * @return ImagePicker
     */
    public static ImagePicker create(Activity activity) {
        ImagePicker cropImage = new ImagePicker();
        cropImage.activity = activity;
        return cropImage;
    }

    /**
     * Call this method to pick single image
     *
     * @param callback Callback for picked image
     */
    public void pickSingleImage(PickSingleImageCallback callback) {
        pickSingleImageCallback = callback;
        // onActivityResult reads this flag later to choose how to unpack the picker result, so it
        // must be set before the picker starts.
        isMultipleMode = false;
        requestPermissionToPickImages();
    }

    /**
     * Call this method to pick multiple images
     *
     * @param callback Callback for picked images from picker
     */
    public void pickMultipleImages(PickMultipleImageCallback callback) {
        pickMultipleImageCallback = callback;
        isMultipleMode = true;
        requestPermissionToPickImages();
    }

    /**
     * Sets the single-image callback without opening the picker. This suits flows that call
     * processImage or processBanner directly, whose cropper result still arrives through
     * onImageReady.
     */
    public void setPickSingleImageCallback(PickSingleImageCallback pickSingleImageCallback) {
        this.pickSingleImageCallback = pickSingleImageCallback;
    }

    private void pickImages(boolean multiMode) {
        // The picker always runs in multi mode, and single mode is just a limit of 1. For example,
        // multiMode false allows at most one selection and true allows up to 8.
        com.esafirm.imagepicker.features.ImagePicker.create(activity)
                .folderMode(true)
                .toolbarFolderTitle(activity.getString(R.string.TXT_APP_Album))
                .multi()
                .limit(multiMode ? 8 : 1)
                .showCamera(true)
                .theme(ConfigManager.Companion.getShared().getThemeImagePicker())
                .start();
    }

    /**
     * Call this method in Activity onActivityResult method to fetch cropped image.
     *
     * @param requestCode onActivityResult's requestCode
     * @param resultCode  onActivityResult's resultCode
     * @param imageData   onActivityResult's data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent imageData) {
        // Any exception while unpacking a result, such as a null intent on a cropper return, is
        // printed and the result is dropped, so no callback runs.
        try {
            // Checked first so that results from the gallery picker go on to the crop step, while
            // cropper results fall through to the branches below.
            if (com.esafirm.imagepicker.features.ImagePicker.shouldHandle(requestCode, resultCode, imageData)) {
                if (isMultipleMode) {
                    List<Image> pickerImages = com.esafirm.imagepicker.features.ImagePicker.getImages(imageData);
                    ArrayList<String> paths = new ArrayList<>();
                    for (Image image : pickerImages) {
                        paths.add(image.getPath());
                    }
                    // All picked paths go to one cropper launch, whose result comes back under
                    // CODE_CROPPER_MULTIPLE.
                    processImages(paths);

                } else {
                    // Nothing happens if the picker returned no image.
                    Image image = com.esafirm.imagepicker.features.ImagePicker.getFirstImageOrNull(imageData);
                    if (image != null) {
                        String imageFilePath = image.getPath();
                        // The raw path is wrapped as a file Uri because the single cropper reads
                        // its input from the Intent data.
                        Uri uri = Uri.fromFile(new File(imageFilePath));
                        processImage(uri);
                    }
                }
            } else if (requestCode == CODE_CROPPER_SINGLE && resultCode == Activity.RESULT_OK) {
                Uri result = imageData.getData();
                // Both processImage and processBanner report here because they share
                // CODE_CROPPER_SINGLE.
                pickSingleImageCallback.onImageReady(result);

            } else if (requestCode == CODE_CROPPER_MULTIPLE && resultCode == Activity.RESULT_OK) {
                ArrayList<Uri> paths = (ArrayList<Uri>) imageData.getSerializableExtra(EXTRA_CROPPED_IMAGES);
                pickMultipleImageCallback.onImagesReady(paths);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    public void processImage(Uri imageUri) {
        // Starts the cropper on one image with isBanner false, and its result returns under
        // CODE_CROPPER_SINGLE.
        Intent intent = new Intent(activity, CropperActivity.class);
        intent.setData(imageUri);
        intent.putExtra("isBanner", false);
        activity.startActivityForResult(intent, CODE_CROPPER_SINGLE);
    }

    public void processBanner(Uri imageUri) {
        // Same as processImage, except the cropper gets isBanner true. Its result also goes to
        // pickSingleImageCallback.
        Intent intent = new Intent(activity, CropperActivity.class);
        intent.setData(imageUri);
        intent.putExtra("isBanner", true);
        activity.startActivityForResult(intent, CODE_CROPPER_SINGLE);
    }

    private void processImages(ArrayList<String> croppedImagePath) {
        // The multiple path passes plain path strings in the "paths" extra, unlike the single
        // path, which uses the Intent data.
        Intent intent = new Intent(activity, CropperActivity.class);
        intent.putExtra("paths", croppedImagePath);
        activity.startActivityForResult(intent, CODE_CROPPER_MULTIPLE);
    }

    private void requestPermissionToPickImages() {
        // Goes straight to the picker without any permission check.
        pickImages(isMultipleMode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reopens the picker only when this class's request code comes back with its first
        // permission granted. A denial or an empty result array does nothing.
        if (requestCode == CODE_PERMISSIONS_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickImages(isMultipleMode);
        }
    }

    public interface PickSingleImageCallback {
        void onImageReady(Uri imageUri);
        void onCancel();
    }

    public interface PickMultipleImageCallback {
        void onImagesReady(ArrayList<Uri> imageUris);
        void onCancel();
    }

}
