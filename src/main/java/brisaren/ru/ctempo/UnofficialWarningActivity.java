/*
 * Shows a notice from its layout and closes it on a tap anywhere on llUnofficialWarning.
 */
package brisaren.ru.ctempo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import brisaren.ru.ctempoapp.R;

/**
 * Shown on the first start only: this app is not the server's official client. A tap closes it.
 */
public class UnofficialWarningActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unofficial_warning_activity);
        findViewById(R.id.llUnofficialWarning).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish closes only this activity.
                UnofficialWarningActivity.this.finish();
            }
        });
    }
}
