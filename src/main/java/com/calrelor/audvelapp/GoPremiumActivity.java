/*
 * Offers a premium upgrade. The button asks FirebaseHelper to extend the premium duration by one
 * year, expressed in milliseconds. Only a successful callback opens PremiumCongratsActivity; on
 * failure the screen stays as it is.
 */
package com.calrelor.audvelapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.calrelor.audvelapp.audvelWebApi.FirebaseHelper;

import java.util.Calendar;
import java.util.Date;

public class GoPremiumActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_premium);

        Button goPremium = (Button) findViewById(R.id.goPremium);
        final FirebaseHelper firebaseHelper = new FirebaseHelper(this);

        goPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper receives a length of time rather than an end date.
                firebaseHelper.increasePremiumDuration(getMillis(), new FirebaseHelper.Callback() {
                    @Override
                    public void onComplete(boolean success) {
                        if(success) {
                            Intent i = new Intent(GoPremiumActivity.this, PremiumCongratsActivity.class);
                            startActivity(i);
                        }
                    }
                });
            }
        });
    }

    /**
     * Measures the span from now to the same moment one calendar year ahead. Calendar.add accounts
     * for leap years, so the result is 365 or 366 days; for 365 days that is 31,536,000,000 ms. It
     * can be a few ms short, because a second Date is read after the Calendar.
     */
    private long getMillis() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, 1);
        Date nextYear = cal.getTime();
        System.out.println(new Date().getTime() - nextYear.getTime());
        return nextYear.getTime() - new Date().getTime();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; super still supplies the return value.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
