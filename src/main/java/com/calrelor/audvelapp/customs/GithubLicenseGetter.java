/*
 * Fetches a GitHub repository's license text off the main thread and hands it to a callback.
 * getLicenseFor first asks the GitHub API for the repository's license record, reads its
 * download_url, then fetches that URL, both through TheHelper.getResponse with the same two-hour
 * value; onPostExecute delivers the result on the UI thread.
 */
package com.calrelor.audvelapp.customs;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GithubLicenseGetter {

    Context context;

    public GithubLicenseGetter(Context context) {
        this.context = context;
    }

    public void getLicenseFor(String author, String repo, final Response responseCallback) {
        final String url = "https://api.github.com/repos/" + author + "/" + repo + "/license";
        AsyncTask asyncTask = new AsyncTask() {
            String response;
            @Override
            protected Object doInBackground(Object[] params) {
                String apiResponse = TheHelper.getResponse(context, url, false, TheHelper.TWO_HOURS);
                try {
                    String urlLicense = new JSONObject(apiResponse).get("download_url").toString();
                    response = TheHelper.getResponse(context, urlLicense, false, TheHelper.TWO_HOURS);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // A JSON parsing error, including a missing download_url key, leaves response
                // null, so the callback then receives an empty string rather than null.
                if (response != null) {
                    responseCallback.onComplete(response);
                } else {
                    responseCallback.onComplete("");
                }
            }
        };
        asyncTask.execute();
    }

    public interface Response {
        void onComplete(String response);
    }

}
