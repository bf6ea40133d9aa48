/*
 * Shows one rating card per problem set by nesting ProblemRatingItemFragment children. The count
 * and the parallel arrays arrive through the arguments. onCreateView adds a container frame per
 * index to llProblemSets, then places the matching item fragment into each frame in a single child
 * transaction.
 */
package brisaren.ru.ctempo.probleminfo;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import brisaren.ru.ctempoapp.R;

public class ProblemRatingsFragment extends android.support.v4.app.Fragment {
	int count;
	String[] problemSetNames;
	String[] ratings;
	String[] avSeconds;
	String[] attempts;
	String[] successRates;

	/**
	 * The five arrays are parallel: index i of each describes the same problem set, and each array
	 * needs at least count entries.
	 */
	public static ProblemRatingsFragment newInstance(int count, String[] problemSetNames, String[] ratings, String[] avSeconds, String[] attempts, String[] successRates)
	{
		ProblemRatingsFragment fragment = new ProblemRatingsFragment();

		Bundle arguments = new Bundle();
		arguments.putInt("count", count);
		arguments.putStringArray("problemsetname", problemSetNames);
		arguments.putStringArray("rating", ratings);
		arguments.putStringArray("avseconds", avSeconds);
		arguments.putStringArray("attemtps", attempts);
		arguments.putStringArray("successrate", successRates);

		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		count = args.getInt("count");
		problemSetNames = args.getStringArray("problemsetname");
		ratings = args.getStringArray("rating");
		avSeconds = args.getStringArray("avseconds");
		attempts = args.getStringArray("attemtps");
		successRates = args.getStringArray("successrate");

		// Retained across activity recreation, so onCreate and its argument reads do not run
		// again.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.probleminfo_ratings_fragment, container, false);
		LinearLayout llProblemSets = (LinearLayout)view.findViewById(R.id.llProblemSets);
		FragmentTransaction fmt = getChildFragmentManager().beginTransaction();

		for(int i = 0; i < count; i++) {
			FrameLayout ll = new FrameLayout(getActivity());
			ll.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			// Frame ids start at 1 and match the container id passed to fmt.add, so child i lands
			// in frame i; for example, the third set uses id 3.
			ll.setId(i+ 1);
			llProblemSets.addView(ll);
			fmt.add(i + 1, ProblemRatingItemFragment.newInstance(problemSetNames[i], ratings[i], avSeconds[i], attempts[i], successRates[i]));
		}
		// One commit adds all the children. It is committed, not run at once, so the frames are
		// already in the returned view when the children attach.
		fmt.commit();

		return view;
	}
}
