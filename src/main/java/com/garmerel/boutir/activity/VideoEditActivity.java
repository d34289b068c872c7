/*
 * Lets the user paste a YouTube link, asks the server for the video's thumbnail, shows it as a
 * preview, and returns the link and thumbnail URL to the calling activity. The screen has two
 * states: entry, with the URL field and preview button, and preview, with the thumbnail, play
 * icon, Done and Cancel. callServer switches to preview only on a successful reply, and Cancel
 * switches back. thumbUrl is shared between the server callback and the Done handler.
 */
package com.garmerel.boutir.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.garmerel.boutir.R;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.util.ProjectCommon;
import com.garmerel.boutir.util.ProjectImageLoader;
import com.garmerel.boutir.util.RSServerTaskListener;
import com.garmerel.boutir.utils.ScreenSizeUtil;
import com.garmerel.boutir.widget.InfoInputH;
import com.garmerel.boutir.widget.NToolbar;
import com.garmerel.boutir.widget.info.InfoSimple;

import java.util.HashMap;

public class VideoEditActivity extends ProjectFragmentActivity {

    public static final String EXTRA_YOUTUBE_URL = "YOUTUBE_URL";
    public static final String EXTRA_YOUTUBE_THUMB = "EXTRA_YOUTUBE_THUMB";

    NToolbar toolbar;
    LinearLayout linearLayout, linearLayout2;
    InfoInputH inputVideoUrl;
    InfoSimple btnPreview, btnCancel, btnSave;
    ImageView previewPlay, previewThumbnail;
    /**
     * Set only by a successful server reply, and Done is shown only after one, so the returned
     * thumbnail matches the previewed link.
     */
    String thumbUrl = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_item_video);
        toolbar = findViewById(R.id.toolbar);

        linearLayout = findViewById(R.id.linear_layout);
        ProjectCommon.addDivider(linearLayout);

        inputVideoUrl = new InfoInputH(linearLayout);
        inputVideoUrl.setIcon(R.drawable.ic_link);
        inputVideoUrl.getInputView().setHint(App.me.getContextWithLocale().getString(R.string.TXT_ITEM_Item_youtube_url));
        inputVideoUrl.getInputView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        ProjectCommon.addDivider(linearLayout);

        btnPreview = new InfoSimple(linearLayout, R.layout.info_button_green);
        btnPreview.setLabel(App.me.getContextWithLocale().getString(R.string.TXT_ITEM_Item_video_preview));
        btnPreview.getLabel().setOnClickListener(v -> {
            callServer();
        });

        linearLayout2 = findViewById(R.id.linear_layout2);
        btnSave = new InfoSimple(linearLayout2, R.layout.info_button_green);
        btnSave.setLabel(App.me.getContextWithLocale().getString(R.string.TXT_APP_Done));
        // Done and Cancel start hidden because they belong to the preview state; onSuccess reveals
        // them.
        btnSave.setVisibility(View.GONE);
        btnCancel = new InfoSimple(linearLayout2, R.layout.info_button_grey);
        btnCancel.setLabel(App.me.getContextWithLocale().getString(R.string.TXT_APP_Cancel));
        btnCancel.setVisibility(View.GONE);

        previewThumbnail = findViewById(R.id.previewThumbnail);
        previewThumbnail.setVisibility(View.GONE);

        RelativeLayout previewContainer = findViewById(R.id.preview_container);
        // Runs on every global layout pass and writes a 16:9 height, derived from the screen
        // width, into the container's existing params; for example, 1080 px wide gives 1080*9/16 =
        // 607 px after integer division.
        previewContainer
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(() -> {
                    ViewGroup.LayoutParams lp = previewContainer.getLayoutParams();
                    lp.height = ScreenSizeUtil.Companion.getShared().screenWidth() * 9 / 16;
                });

        previewPlay = findViewById(R.id.previewPlay);
        previewPlay.setVisibility(View.GONE);

        initEvent();

    }

    private void initEvent() {
        // Leaving by the toolbar finishes without setResult, so the caller gets Android's default
        // cancelled result and no extras.
        toolbar.getLeftIconView().setOnClickListener(v -> {
            finish();
        });

        btnSave.getLabel().setOnClickListener(v -> {
            Intent data = new Intent();
            // The field still holds the previewed link, because onSuccess only made it invisible
            // and never cleared it.
            data.putExtra(EXTRA_YOUTUBE_URL, inputVideoUrl.getInput());
            data.putExtra(EXTRA_YOUTUBE_THUMB, thumbUrl);
            setResult(RESULT_OK, data);
            finish();
        });

        btnCancel.getLabel().setOnClickListener(v -> {
            // Clearing the link and restoring the entry state means a new preview must succeed
            // before Done appears again; thumbUrl keeps its old value until then.
            inputVideoUrl.setInput("");

            inputVideoUrl.setVisibility(View.VISIBLE);
            btnPreview.setVisibility(View.VISIBLE);
            previewPlay.setVisibility(View.GONE);
            previewThumbnail.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
            btnSave.setVisibility(View.GONE);
        });

        previewPlay.setOnClickListener(v -> {
            // Hands the entered link to whichever app handles ACTION_VIEW for that URI.
            Uri uri = Uri.parse(inputVideoUrl.getInput());
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        });

    }

    private void callServer() {

        hideKB();

        // The server's base params plus the link exactly as typed, sent under the key url.
        HashMap params = App.me.serverParams();
        params.put("url", inputVideoUrl.getInput());

        stm.startPost(App.Companion.getSERVER() + "/get_youtube_info", params, new RSServerTaskListener() {

            @Override
            public void onStart() {

                showLoading();

            }

            @Override
            public void onSuccess(String result) {

                hideLoading();

                // The thumbnail entry of json is serialized back to JSON and reparsed as a
                // HashMap, so its url field can be read as a String.
                String text = new Gson().toJson(json.get("thumbnail"));
                HashMap temp = new Gson().fromJson(text, HashMap.class);
                thumbUrl = (String) temp.get("url");

                // INVISIBLE rather than GONE keeps the space of the entry rows, so the layout
                // doesn't shift when the preview appears.
                inputVideoUrl.setVisibility(View.INVISIBLE);
                btnPreview.setVisibility(View.INVISIBLE);

                ProjectImageLoader.loadImg(thumbUrl, previewThumbnail);
                previewPlay.setVisibility(View.VISIBLE);
                previewThumbnail.setVisibility(View.VISIBLE);

                btnCancel.setVisibility(View.VISIBLE);
                btnSave.setVisibility(View.VISIBLE);

            }

            @Override
            public void onError(String result, String code, String msg) {

                hideLoading();
                // On failure the screen stays in the entry state, so the user can correct the link
                // and try again.
                showMsg(App.me.getContextWithLocale().getString(R.string.TXT_ITEM_Item_youtube_invalid));
            }
        });
    }
}
