/*
 * Shows a paged list of the user's recent problem results, fetched as XML from a configured
 * server, and the details of each either in a side pane or in a separate activity. onCreate starts
 * with an empty list and calls loadProblems, which asks for 20 rows starting at the current count.
 * parseProblems appends Problem objects to the shared list and records the total once; the adapter
 * then shows those rows plus a trailing "more" row while fewer than the total are loaded. Tapping
 * the more row loads the next page. Tapping a problem row either replaces the detail fragment
 * (two-pane) or starts ProblemDetailActivity. The list, total and selection pass across
 * configuration changes through RetainedState, so a recreated activity reattaches an adapter
 * without fetching again.
 */
package brisaren.ru.ctempo.history;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.tools.HttpRequestTask;
import app.tools.PrefsHelper;
import app.tools.ResultCallback;

import brisaren.ru.ctempoapp.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HistoryActivity extends android.support.v7.app.AppCompatActivity
{
    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean twoPane;

    /**
     * Holds the views of one row for both row layouts; findViewById returns null for a view the
     * inflated layout lacks, so on a more row only moreItemText is expected, and on a problem row
     * moreItemText may be null.
     */
    public class ProblemViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView problemIdText;
        public final TextView userRatingText;
        public final TextView timeText;
        public final TextView moreItemText;
        /**
         * Set on each bind of a problem row and read by the click listener at click time, so a
         * recycled holder opens whichever problem it is currently bound to.
         */
        public Problem problem;

        public ProblemViewHolder(View view) {
            super(view);
            itemView = view;
            problemIdText = (TextView) view.findViewById(R.id.tvHistoryListProblemId);
            userRatingText = (TextView) view.findViewById(R.id.tvHistoryListUserRating);
            timeText = (TextView) view.findViewById(R.id.tvHistoryListProblemTime);
            moreItemText = (TextView) view.findViewById(R.id.tvHistoryListMoreItem);
        }

        @Override
        public String toString() {
            return super.toString() + problemIdText.getText();
        }
    }

    /**
     * Passed from onRetainCustomNonConfigurationInstance to the next instance's onCreate; it keeps
     * references, so the new activity works on the same list object the old one filled.
     */
    private class RetainedState
    {
        RetainedState(List<Problem> _problems, int _totalProblemCount, Problem _selectedProblem)
        {
            problems = _problems;
            totalProblemCount = _totalProblemCount;
            selectedProblem = _selectedProblem;
        }

        List<Problem> problems;
        int totalProblemCount;
        Problem selectedProblem;
    }

    /**
     * Item count is the loaded problems plus one more row while fewer than totalProblemCount are
     * loaded; it reads the outer activity's totalProblemCount, twoPane, analyseButton and
     * selectedProblem directly.
     */
    public class ProblemListAdapter extends RecyclerView.Adapter<ProblemViewHolder> {

        private final List<Problem> problems;
        /**
         * Taken from the parent in onCreateViewHolder and used in onBindViewHolder for colours and
         * the preference lookup; RecyclerView creates a holder before binding it, so it is set by
         * the first bind.
         */
        private Context context;

        public ProblemListAdapter(List<Problem> items) {
            problems = items;
        }

        /**
         * Walks the view tree depth-first, colouring every TextView found; views that are neither
         * a TextView nor a ViewGroup are left alone.
         */
        private void setTextColorRecursive(View v, int color)
        {
            if(v instanceof TextView)
                ((TextView)v).setTextColor(color);
            else if(v instanceof ViewGroup) {
                final ViewGroup vg = (ViewGroup)v;
                for(int i=0;i<vg.getChildCount();i++)
                    setTextColorRecursive(vg.getChildAt(i),color);
            }
        }

        @Override
        public ProblemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getItemViewType only yields 1 (problem row) or 2 (more row), which picks the layout
            // here.
            int layout = 0;
            switch(viewType) {
                case 1:
                    layout = R.layout.history_problemlist_item;
                    break;
                case 2:
                    layout = R.layout.history_problemlist_moreitem;
                    break;
            }
            context = parent.getContext();
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(layout, parent, false);
            return new ProblemViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            // 1 -- problem item
            // 2 -- more... item
            return position >= problems.size() && problems.size() != totalProblemCount ? 2 : 1;
        }

        /**
         * Sets the listener on the row and every descendant, so a tap landing on any child view
         * runs the same handler as a tap on the row itself.
         */
        private void setClickListenerRecursive(View v,OnClickListener listener)
        {
            v.setOnClickListener(listener);
            if(v instanceof ViewGroup) {
                final ViewGroup vg = (ViewGroup)v;
                for(int i=0;i<vg.getChildCount();i++)
                    setClickListenerRecursive(vg.getChildAt(i), listener);
            }
        }

        @Override
        public void onBindViewHolder(final ProblemViewHolder holder, int position) {
            if(getItemViewType(position) == 1)
            {
                holder.problem = problems.get(position);
                holder.problemIdText.setText("#"+holder.problem.id);
                holder.userRatingText.setText(holder.problem.userRating);
                holder.timeText.setText(holder.problem.time);

                int color;

                if(holder.problem.correct)
                {
                    // Example: correct with "-3" gives the negative-points colour; correct with
                    // "+5", empty or null gives the plain correct colour; not correct gives the
                    // failed colour whatever the change.
                    if(holder.problem.ratingChange != null && holder.problem.ratingChange.length()>0 && holder.problem.ratingChange.charAt(0)=='-')
                        color = context.getResources().getColor(R.color.problem_result_correct_negative_points);
                    else
                        color = context.getResources().getColor(R.color.problem_result_correct);
                }
                else
                    color = context.getResources().getColor(R.color.problem_result_failed);

                setTextColorRecursive(holder.itemView,color);

                // A new listener is set on each bind and replaces the one left by the row's
                // previous binding.
                setClickListenerRecursive(holder.itemView,new OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        Bundle arguments = new Bundle();
                        // Two-pane replaces the detail fragment in place and records the choice in
                        // selectedProblem, which the analyse button and RetainedState read; the
                        // button is shown only from here.
                        if(twoPane)
                        {
                            analyseButton.setVisibility(View.VISIBLE);
                            arguments.putSerializable("problem", selectedProblem = holder.problem);
                            Fragment fragment = new ProblemDetailFragment();
                            fragment.setArguments(arguments);
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.problem_detail_container, fragment);
                            transaction.commit();
                        }
                        else
                        {
                            Context context = view.getContext();
                            Intent intent = new Intent(context, ProblemDetailActivity.class);
                            intent.putExtra("problem", holder.problem);
                            // The toolbar colour is forwarded only when this activity received
                            // one, so otherwise the detail activity uses its own black default.
                            if(getIntent().hasExtra("background_color"))
                                intent.putExtra("background_color",getIntent().getIntExtra("background_color", Color.BLACK));
                            context.startActivity(intent);
                        }
                    }
                });
            }
            else {
                // On the more row, key 14 equal to 1 gives white text and any other value black.
                if(PrefsHelper.getInt(this.context, 14) == 1)
                    holder.moreItemText.setTextColor(Color.WHITE);
                else
                    holder.moreItemText.setTextColor(Color.BLACK);
                holder.moreItemText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Fetches the next page from the current list size; the more row stays
                        // until the callback removes it after the last page.
                        loadProblems();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            if(problems.size()<totalProblemCount)
                return problems.size()+1;
            else
                return problems.size();
        }
    }

    /**
     * Shared by reference with the adapter and RetainedState; parseProblems appends into this same
     * list, so the adapter sees new rows once notified.
     */
    public List<Problem> problems = null;
    /**
     * Stays -1 until the first parsed response supplies totalRecords; parseProblems only assigns
     * it while it is -1, so later pages never change it.
     */
    int totalProblemCount = -1;
    View problemList;
    /**
     * Null until the first page arrives or retained state is restored, when attachAdapter creates
     * it.
     */
    ProblemListAdapter adapter = null;
    ProgressBar progressBar = null;
    FloatingActionButton analyseButton;
    Problem selectedProblem = null;

    private void loadProblems()
    {
        // Server base URL comes from default shared preferences, falling back to a string
        // resource.
        String server = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_key_server_url), getString(R.string.pref_default_server_url));
        // Example: with 40 problems loaded the request ends in startIndex=40&results=20.
        String url = String.format("%s/requests/recentproblems.php?startIndex=%d&results=%d", server, problems.size(), 20);

        // Shown until the callback runs, which hides it whatever data arrives.
        progressBar.setVisibility(View.VISIBLE);

        HttpRequestTask.get(this, url, new ResultCallback<String>() {
            @Override
            public void onData(String data) {

                    progressBar.setVisibility(View.INVISIBLE);

                    // A null or empty response leaves the list and adapter unchanged, so the more
                    // row stays and can be tapped again.
                    if (data!=null && data.length() > 0) {

                        // Records the count before parsing, so only the new rows are announced.
                        // For example, 20 before and 40 after gives notifyItemRangeInserted(20,
                        // 20). The last page also takes the "more" row away.
                        int lastProblemIndex = problems.size();

                        parseProblems(data);

                        // The first page attaches the adapter here, so the list gets one only once
                        // rows and the total exist.
                        if (lastProblemIndex == 0) {
                            attachAdapter((RecyclerView) problemList);
                        } else {
                            adapter.notifyItemRangeInserted(lastProblemIndex, problems.size() - lastProblemIndex);
                            if (problems.size() >= totalProblemCount)
                                adapter.notifyItemRemoved(problems.size());
                        }

                    }

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // Runs the window in fullscreen by setting the fullscreen flag under its own mask.
        getWindow().setFlags(flags, flags);

        setContentView(R.layout.history_activity);

        View rootView = findViewById(R.id.history_activity_frame).getRootView();
        // Key 14 equal to 0 gives a white background; any other value gives black.
        rootView.setBackgroundColor(PrefsHelper.getInt(this, 14)==0 ? Color.WHITE : Color.BLACK);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = (ProgressBar) findViewById(R.id.pbWait);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        // Toolbar colour comes from the caller's "background_color" extra, black when absent.
        toolbar.setBackgroundColor(getIntent().getIntExtra("background_color",Color.BLACK));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        problemList = findViewById(R.id.history_problemlist);

        analyseButton = (FloatingActionButton)findViewById(R.id.fabAnalyse);

        // Restore state
        RetainedState state = (RetainedState)getLastCustomNonConfigurationInstance();
        if(state==null)
        {
            // The empty list must exist before loadProblems, which reads its size for startIndex.
            problems = new ArrayList<>();

            loadProblems();
        }
        else
        {
            problems = state.problems;
            totalProblemCount = state.totalProblemCount;
            selectedProblem = state.selectedProblem;
            // Restoring reuses the list and total and makes no network request.
            attachAdapter((RecyclerView) problemList);
        }

        // Two-pane is decided from the inflated layout on every creation, independently of the
        // retained state.
        if (findViewById(R.id.problem_detail_container) != null) {
            twoPane = true;
        }

        if(twoPane)
        {
            final Activity activity = this;
            analyseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, AnalysisActivity.class);
                    intent.putExtra("problem_id", selectedProblem.id);
                    // Colour is forwarded under "background", a different key from the
                    // "background_color" this activity reads.
                    intent.putExtra("background", getIntent().getIntExtra("background_color",Color.BLACK));
                    activity.startActivity(intent);
                }}
            );
        }
    }


    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up acts like back, returning to the activity that started this one.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Hands the list by reference, the total and the selection to the next instance, so pages
        // already loaded are not fetched again.
        return new RetainedState(problems,totalProblemCount,selectedProblem);
    }

    private void parseProblems(String xml)
    {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(xml));
            int eventType = xpp.getEventType();

            String time, problemRating, userRating, seconds, secondsAfterFirst, problemType, avSeconds, ratingChange, fen, wrongMove;
            // Each value is set from its child's end tag and consumed when the Problem end tag
            // builds an object; none are cleared between problems.
            time = problemRating = userRating = seconds = secondsAfterFirst = problemType = avSeconds = ratingChange = fen = wrongMove = null;

            int problemId = -1;
            boolean correct ;
            correct = false;

            String text = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG) {
                    // totalRecords is read from the root start tag only while the total is -1; a
                    // missing or non-numeric attribute throws into the catch below.
                    if(xpp.getName().equals("recentProblemResults") && totalProblemCount==-1)
                        totalProblemCount = Integer.valueOf(xpp.getAttributeValue(null,"totalRecords"));

                } else if (eventType == XmlPullParser.TEXT) {
                    // Keeps the latest text event, so each end tag takes the text that came just
                    // before it.
                    text = xpp.getText();
                } else if (eventType == XmlPullParser.END_TAG) {
                    String tagname = xpp.getName();
                    if (tagname.equals("Time")) {
                        time = text;
                    } else if (tagname.equals("ProblemId")) {
                        problemId = Integer.valueOf(text);
                    } else if (tagname.equals("ProblemRating")) {
                        problemRating = text;
                    } else if (tagname.equals("UserRating")) {
                        userRating = text;
                    } else if (tagname.equals("Seconds")) {
                        seconds = text;
                    } else if (tagname.equals("SecondsAfterFirst")) {
                        secondsAfterFirst = text;
                    } else if (tagname.equals("ProblemType")) {
                        problemType = text;
                    } else if (tagname.equals("Correct")) {
                        // Only the text "1" counts as correct; any other text gives false.
                        correct = text.equals("1");
                    } else if (tagname.equals("ProblemAvSeconds")) {
                        avSeconds = text;
                    } else if (tagname.equals("RatingChange")) {
                        ratingChange = text;
                    } else if (tagname.equals("Fen")) {
                        fen = text;
                    } else if (tagname.equals("WrongMove")) {
                        wrongMove = text;
                    } else if (tagname.equals("Problem")) {
                        // The first argument is the list size, the index the new problem will
                        // occupy; the third parsed problem on an empty list gets 2.
                        Problem problem = new Problem(problems.size(),problemId, time, problemRating, userRating, seconds, secondsAfterFirst, problemType, correct, avSeconds, ratingChange, fen, wrongMove);
                        problems.add(problem);
                    }
                }

                eventType = xpp.next();
            }

        } catch (Exception e) {
            Toast.makeText(this, R.string.history_server_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void attachAdapter(RecyclerView recyclerView)
    {
        // The new adapter wraps the shared list itself, so later appends show up after notify
        // calls.
        adapter = new ProblemListAdapter(problems);
        recyclerView.setAdapter(adapter);
    }
}
