/*
 * Shows a download-limit warning centred at 95% of screen width, and btn_yes only closes it. It
 * sends no result, because it extends AppCompatActivity directly.
 */
package com.obralix.ringtonefree.forphone.dialogs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.obralix.ringtonefree.forphone.R;

public class DialogWarnDownloadLimited extends AppCompatActivity {

    private void onYesClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_warn_download_limited);

        // For example, a 720 px wide display gives (int)(720 × 0.95) = 684 px.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.95);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        findViewById(R.id.btn_yes).setOnClickListener(this::onYesClick);
    }
}
