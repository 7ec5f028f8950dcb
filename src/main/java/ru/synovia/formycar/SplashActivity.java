package ru.synovia.formycar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher. Starts the main screen with the extras it was started with, such as the screen a
 * tapped push opens.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        if (getIntent().getExtras() != null)
            intent.putExtras(getIntent().getExtras());
        // A running main screen is recreated, so it reads the extras again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
