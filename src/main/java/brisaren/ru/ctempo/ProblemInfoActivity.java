/*
 * Opens a detail screen for one problem from intent extras: plain values and string arrays are
 * read directly, parcelable arrays are copied element by element into typed arrays, and everything
 * is handed to a pager adapter whose pages a title indicator labels. The mistakes, history and
 * comments arrays stay null when their extras are absent, as does quality, and the adapter
 * receives them that way.
 */
package brisaren.ru.ctempo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.viewpagerindicator.TitlePageIndicator;

import brisaren.ru.ctempo.probleminfo.ProblemInfoPagerAdapter;
import brisaren.ru.ctempoapp.R;

public class ProblemInfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.probleminfo_activity);

        TextView tvProblemId = (TextView) findViewById(R.id.tvProblemId);

        Intent intent = getIntent();

        // A missing id or set count defaults to 0.
        int problemId = intent.getIntExtra("problemid", 0);
        int problemSetCount = intent.getIntExtra("problemsetcount", 0);
        String[] problemSetNames = intent.getStringArrayExtra("problemsetname");
        String[] ratings = intent.getStringArrayExtra("rating");
        String[] avseconds = intent.getStringArrayExtra("avseconds");
        String[] attempts = intent.getStringArrayExtra("attemtps");
        String[] successrates = intent.getStringArrayExtra("successrate");
        Parcelable[] tags = intent.getParcelableArrayExtra("tag");

        // Parcelable arrays from an intent arrive typed as Parcelable[], so each element is cast
        // on its own; casting the whole array to Tag[] would fail at runtime.
        Tag[] tagsArray = new Tag[tags.length];

        for (int i = 0; i < tags.length; i++) {
            tagsArray[i] = (Tag) tags[i];
        }

        // Boxed so that an absent extra stays null and can be told apart from a real value of 0.
        Double quality = intent.hasExtra("quality") ? intent.getDoubleExtra("quality", 0) : null;

        Mistake[] mistakes = null;
        AnalysisResult[] history = null;
        ItemInfo[] comments = null;

        if (intent.hasExtra("mistakes")) {
            Parcelable[] mistakeParcels = intent.getParcelableArrayExtra("mistakes");

            mistakes = new Mistake[mistakeParcels.length];

            for (int i = 0; i < mistakeParcels.length; i++) {
                mistakes[i] = (Mistake) mistakeParcels[i];
            }
        }

        if (intent.hasExtra("history")) {
            Parcelable[] historyPlain = intent.getParcelableArrayExtra("history");

            history = new AnalysisResult[historyPlain.length];

            for (int i = 0; i < historyPlain.length; i++) {
                history[i] = (AnalysisResult) historyPlain[i];
            }
        }

        if (intent.hasExtra("comments")) {
            Parcelable[] commentsPlain = intent.getParcelableArrayExtra("comments");

            comments = new ItemInfo[commentsPlain.length];

            for (int i = 0; i < commentsPlain.length; i++) {
                comments[i] = (ItemInfo) commentsPlain[i];
            }
        }

        tvProblemId.setText(String.format(
                getResources().getString(R.string.problem_info_title),
                problemId));

        WrapContentViewPager viewPager = (WrapContentViewPager) findViewById(R.id.pager);

        // Passes the ratings frame for width measurement and the ratings and comments frames for
        // height measurement, before the adapter is attached.
        viewPager.setWidthMeasurePageIds(R.id.frmRatings);
        viewPager.setHeightMeasurePageIds(R.id.frmRatings, R.id.frmComments);

        ProblemInfoPagerAdapter pagerAdapter = new ProblemInfoPagerAdapter(this, getSupportFragmentManager(), problemId
                , problemSetCount, problemSetNames, ratings, avseconds, attempts, successrates, tagsArray
                , quality, mistakes, history, comments);

        viewPager.setAdapter(pagerAdapter);

        TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.indicator);

        // Attached after setAdapter, since the indicator requires the pager to already have an
        // adapter to read page titles from.
        indicator.setViewPager(viewPager);
    }
}
