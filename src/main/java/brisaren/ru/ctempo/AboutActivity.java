/*
 * Shows the about screen: two text views get link handling so their links respond to taps, the
 * version line is filled from a format string with the app's version name, and a listener that
 * finishes the activity is attached to every view nested inside the about layout, so a tap on any
 * of them closes the screen.
 */
package brisaren.ru.ctempo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.app.tools.AppInfo;
import brisaren.ru.ctempoapp.R;

public class AboutActivity extends AppCompatActivity {
    /**
     * Walks the view tree depth-first, setting the listener on each child, groups included, before
     * descending into a group, so leaves at any depth get it too.
     */
    private void setClickListenerRecursive(ViewGroup vg,
                                           View.OnClickListener listener) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);

            child.setOnClickListener(listener);
            if (child instanceof ViewGroup) {
                setClickListenerRecursive((ViewGroup) child, listener);
            }
        }
    }

    /**
     * Must run after setContentView, because the text view is looked up by id in the current
     * layout.
     */
    private void makeLinksClickable(int textViewId) {
        TextView textView = (TextView) findViewById(textViewId);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        makeLinksClickable(R.id.tvSounds);
        makeLinksClickable(R.id.tvDiscussionForum);

        // layout with TextViews with all info
        RelativeLayout rlAbout = (RelativeLayout) findViewById(R.id.rlAbout);

        // set version info
        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        tvVersion.setText(String.format(getString(R.string.app_version), AppInfo.getVersionName(this)));

        // set onclick on every view directly or indirectly inside rlAbout
        setClickListenerRecursive(rlAbout, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AboutActivity.this.finish();
            }
        });
    }
}
