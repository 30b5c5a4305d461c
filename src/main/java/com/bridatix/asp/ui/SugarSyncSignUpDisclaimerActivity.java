/*
 * Shows a sign-up disclaimer screen. When the user goes on, it starts StorageServiceSignUpActivity
 * with the same "target_sign_in_key" extra and then finishes itself. The tablet layout uses a
 * titleless window that closes on an outside touch, sets the title on its own text view, and adds
 * a "next" menu item. The phone layout picks one of two themes and shows an up arrow in the action
 * bar. The layout's Next button and the tablet menu item forward the same way.
 */
package com.bridatix.asp.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.samsung.android.sdk.samsunglink.R;

public class SugarSyncSignUpDisclaimerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras, since getExtras() is dereferenced directly.
        Bundle extras = getIntent().getExtras();
        String targetSignInKey = extras.getString("target_sign_in_key");

        // The window feature and the theme are both set before setContentView, which Android
        // requires for them to take effect.
        if (com.bridatix.asp.ServiceRegistry.getService(ASPApplication.class).isTabletLayout()) {
            setFinishOnTouchOutside(true);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        else {
            // The static flag picks the light theme variant.
            if (com.bridatix.asp.ASPApplication.notificationOverride) {
                setTheme(R.style.SLPF_Theme_Light);
            }
            else {
                setTheme(R.style.SLPF_Theme);
            }
        }
        setContentView(R.layout.sugarsync_signup_disclaimer);

        final ActionBar actionBar = getActionBar();
        if (com.bridatix.asp.ServiceRegistry.getService(ASPApplication.class).isTabletLayout()) {
            TextView titleBarText = (TextView) findViewById(R.id.title_text);
            titleBarText.setText(R.string.joinsugar_sugarsync_signup);
        }
        else {
            setTitle(R.string.joinsugar_sugarsync_signup);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        ((Button) findViewById(R.id.button_next_id)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards the key it was started with, then finishes so Back from the sign-up
                // screen skips this disclaimer.
                Intent i = new Intent(SugarSyncSignUpDisclaimerActivity.this, StorageServiceSignUpActivity.class);
                i.putExtra("target_sign_in_key", targetSignInKey);
                SugarSyncSignUpDisclaimerActivity.this.startActivity(i);
                SugarSyncSignUpDisclaimerActivity.this.finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean showMenu = false;

        // Returns true only on tablets, so the options menu is shown only there.
        if (com.bridatix.asp.ServiceRegistry.getService(ASPApplication.class).isTabletLayout()) {
            showMenu = true;
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.storage_disclaimer_next_menu, menu);
        }
        return showMenu;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean rv = false;

        switch (item.getItemId()) {
            // Up navigation just closes this screen without forwarding.
            case android.R.id.home:
                rv = true;
                finish();
                break;
            case R.id.option_next: {
                rv = true;
                // Re-reads the same extra as onCreate, so it has the same requirement that extras
                // are present.
                Bundle extras = getIntent().getExtras();
                String targetSignInKey = extras.getString("target_sign_in_key");

                Intent i = new Intent(this, StorageServiceSignUpActivity.class);
                i.putExtra("target_sign_in_key", targetSignInKey);
                startActivity(i);
                finish();
            }
            break;
            default:
                break;
        }

        // Items not handled here, including those that fall through to default, are passed to the
        // superclass.
        if (!rv) {
            rv = super.onOptionsItemSelected(item);
        }

        return rv;
    }
}
