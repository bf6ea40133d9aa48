/*
 * Shows one Problem, passed in the "problem" extra, on its own screen: a ProblemDetailFragment
 * fills in its fields, and an analyse button opens AnalysisActivity with the problem id. The
 * toolbar colour comes from the caller's extra and the root background from preference key 14.
 */
package brisaren.ru.ctempo.history;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;

import app.tools.PrefsHelper;

import brisaren.ru.ctempoapp.R;

public class ProblemDetailActivity extends AppCompatActivity {
    private Problem problem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(flags, flags);

        setContentView(R.layout.history_problemdetail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.history_problemdetail_toolbar);

        setSupportActionBar(toolbar);

        // The problem must be present, since the title and the analyse button both read its id.
        problem = (Problem) getIntent().getSerializableExtra("problem");

        toolbar.setBackgroundColor(getIntent().getIntExtra("background_color",Color.BLACK));

        // Title comes from a format resource filled with the problem id.
        setTitle(String.format(getResources().getString(R.string.history_problem_detail_activity_title),problem.id));

        View rootView = findViewById(R.id.problem_detail_container).getRootView();
        rootView.setBackgroundColor(PrefsHelper.getInt(this, 14)==0 ? Color.WHITE : Color.BLACK);

        final Activity activity = this;

        FloatingActionButton analyseButton = (FloatingActionButton)findViewById(R.id.fabAnalyse);
        analyseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, AnalysisActivity.class);
                intent.putExtra("problem_id", problem.id);
                // Colour is forwarded under "background", not the "background_color" key read
                // here.
                intent.putExtra("background", getIntent().getIntExtra("background_color",Color.BLACK));
                activity.startActivity(intent);
            }}
        );

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, and adding again would stack a second fragment on top.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putSerializable("problem", problem);
            Fragment fragment = new ProblemDetailFragment();
            fragment.setArguments(arguments);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.problem_detail_container, fragment);
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
