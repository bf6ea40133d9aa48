/*
 * Displays one problem set's rating figures in a single card. newInstance stores five strings in
 * the arguments under fixed keys, and onCreate reads them back into fields. onCreateView looks up
 * the five text views and copies each string into its view.
 */
package brisaren.ru.ctempo.probleminfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import brisaren.ru.ctempoapp.R;

public class ProblemRatingItemFragment extends android.support.v4.app.Fragment {
	private String problemSetName;
	private String rating;
	private String avSeconds;
	private String attempts;
	private String successRate;

	private TextView problemSetNameView;
	private TextView ratingView;
	private TextView avSecondsView;
	private TextView attemptsView;
	private TextView successRateView;


	/**
	 * Each key string here must match exactly the one read in onCreate, or that field comes back
	 * null.
	 */
	public static ProblemRatingItemFragment newInstance(String problemSetName, String rating, String avSeconds, String attempts, String successRate)
	{
		ProblemRatingItemFragment fragment = new ProblemRatingItemFragment();

		Bundle arguments = new Bundle();
		arguments.putString("problemsetname", problemSetName);
		arguments.putString("rating", rating);
		arguments.putString("avseconds", avSeconds);
		arguments.putString("attemtps", attempts);
		arguments.putString("successrate", successRate);

		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		// Reads back the same five keys that newInstance wrote.
		problemSetName = args.getString("problemsetname");
		rating = args.getString("rating");
		avSeconds = args.getString("avseconds");
		attempts = args.getString("attemtps");
		successRate = args.getString("successrate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.probleminfo_rating_item_fragment, container, false);

		// The views are looked up on every onCreateView, so these fields always point at the
		// current view hierarchy.
		problemSetNameView = (TextView)view.findViewById(R.id.tvProblemProblemSetName);
		ratingView = (TextView)view.findViewById(R.id.tvProbleminfoRatingValue);
		avSecondsView = (TextView)view.findViewById(R.id.tvProbleminfoAvSecondsValue);
		attemptsView = (TextView)view.findViewById(R.id.tvProbleminfoAttemptsValue);
		successRateView = (TextView)view.findViewById(R.id.tvProbleminfoSuccessRateValue);

		problemSetNameView.setText(problemSetName);
		ratingView.setText(rating);
		avSecondsView.setText(avSeconds);
		attemptsView.setText(attempts);
		successRateView.setText(successRate);

		return view;
	}
}
