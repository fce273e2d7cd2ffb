/*
 * Lists the credits through CreditsAdapter in a vertical list and, when the intro text is tapped,
 * shows the bundled open source licenses page in a dialog.
 */
package com.eldanor.sidebar.ui;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.adapter.CreditsAdapter;

public class CreditsActivity extends AppCompatActivity {
    RecyclerView creditsList;
    RecyclerView.Adapter adapter;
    TextView introText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);

        adapter = new CreditsAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        creditsList = (RecyclerView) findViewById(R.id.credits_list);
        creditsList.setHasFixedSize(true);
        creditsList.setLayoutManager(layoutManager);
        creditsList.setAdapter(adapter);

        introText = (TextView) findViewById(R.id.credits_intro);
        introText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLicenses();
            }
        });
    }

    private void showLicenses(){
        // The WebView is inflated without a parent because the dialog becomes its container
        // through setView; it loads an HTML file from the app's assets.
        WebView wv = (WebView)LayoutInflater.from(this)
                .inflate(R.layout.dialog_licenses, null);
        wv.loadUrl("file:///android_asset/open_source_licenses.html");

        // The OK button has no listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(getString(R.string.credits_license))
                .setView(wv)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
