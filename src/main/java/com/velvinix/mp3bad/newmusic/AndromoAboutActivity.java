package com.velvinix.mp3bad.newmusic;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A missing toolbar is only logged, so getSupportActionBar below may return null, which is
        // why the action bar block is guarded.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setHomeButtonEnabled(true);

            // Clicks on the Up arrow enabled here arrive as android.R.id.home and are handled in
            // onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);

            // The title is a format string that receives the app name as its argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView appVersion = (TextView)findViewById(R.id.app_version);
        // Html.fromHtml lets markup in the version format string render as styled text rather than
        // literal tags.
        if (appVersion != null)
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersion.getVersionName(this))));

        TextView appDeveloper = (TextView)findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // The developer name is passed as bold markup, and the view is made visible
            // explicitly, whatever its default visibility in the layout.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView buildVersion = (TextView)findViewById(R.id.build_version);
        if (buildVersion != null)
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));

        TextView copyright = (TextView)findViewById(R.id.copyright);
        if (copyright != null)
            copyright.setText(getString(R.string.about_dialog_copyright, "2019"));

        // The analytics notice, the branding views and the custom text are all hidden, while the
        // separator is forced visible.
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null)
        {
            analyticsNotice.setVisibility(View.GONE);
        }

        View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null)
            aboutSeparator.setVisibility(View.VISIBLE);

        View aboutAndromo = findViewById(R.id.about_andromo);
        if (aboutAndromo != null)
        {
            aboutAndromo.setVisibility(View.GONE);
        }

        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null)
        {
            andromoLogo.setVisibility(View.GONE);
        }

        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null)
        {
            andromoBanner.setVisibility(View.GONE);
        }

        TextView customText = (TextView)findViewById(R.id.custom_text);
        if (customText != null)
        {
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity but still falls through, so the value returned is whatever
        // the superclass returns.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        new StringBuilder("About ").append(getString(R.string.app_name));
    }
}
