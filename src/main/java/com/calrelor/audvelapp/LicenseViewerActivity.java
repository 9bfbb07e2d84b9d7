/*
 * Swipe-back, popup-themed screen that shows one library's license. It reads the "author" and
 * "repo" extras, asks GithubLicenseGetter for that repository's license, and places the returned
 * string in the text view when the callback fires. The text view is final so the callback can
 * reach it.
 */
package com.calrelor.audvelapp;

import android.os.Bundle;
import android.widget.TextView;

import com.liuguangqiang.swipeback.SwipeBackActivity;
import com.calrelor.audvelapp.customs.GithubLicenseGetter;
import com.calrelor.audvelapp.customs.ThemeSetter;

public class LicenseViewerActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSetter.setThemePopup(this);
        setContentView(R.layout.activity_license_viewer);

        final TextView textView = (TextView) findViewById(R.id.textView);
        String repo = getIntent().getStringExtra("repo");
        String author = getIntent().getStringExtra("author");

        GithubLicenseGetter githubLicenseGetter = new GithubLicenseGetter(this);
        githubLicenseGetter.getLicenseFor(author, repo, new GithubLicenseGetter.Response() {
            @Override
            public void onComplete(String response) {
                textView.setText(response);
            }
        });
    }

}
