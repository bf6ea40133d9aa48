/*
 * Lists a problem's solving history as rows in a ListView and keeps it current while the fragment
 * is visible. newInstance packs the problem id and an AnalysisResult array, and onCreate unpacks
 * them into items, which the adapter shares by reference. Between onResume and onPause the
 * fragment is registered with ProblemPresenter for that problem id. A pcHistory change replaces
 * the list contents in place and notifies the adapter, so no new adapter is built.
 */
package brisaren.ru.ctempo.probleminfo;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.puzzle.ProblemPresenter;
import app.puzzle.PropertyListener;
import brisaren.ru.ctempo.AnalysisResult;
import brisaren.ru.ctempoapp.R;

import java.util.ArrayList;

public class ProblemHistoryFragment extends android.support.v4.app.Fragment implements PropertyListener {
	/**
	 * This same list object is handed to HistoryAdapter, so it must be cleared and refilled, never
	 * reassigned.
	 */
	ArrayList<AnalysisResult> items = new ArrayList<AnalysisResult>();
	int problemId;

	@Override
	public void onResume() {
		super.onResume();

		// This registration is paired with the removal in onPause(), and the two must stay together.
		ProblemPresenter.addPropertyListener(problemId, this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Registration is keyed by problemId, but removal is by listener only.
		ProblemPresenter.removePropertyListener(this);
	}

	public static ProblemHistoryFragment newInstance(int problemId, AnalysisResult[] results)
	{
		ProblemHistoryFragment fragment = new ProblemHistoryFragment();

		Bundle arguments = new Bundle();
		arguments.putInt("problemid", problemId);
		arguments.putParcelableArray("mistakes", results);

		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		// The keys must match the ones written in newInstance, and each element is cast to
		// AnalysisResult.
		Parcelable[] array = args.getParcelableArray("mistakes");
		problemId = args.getInt("problemid");
		for(int i = 0; i < array.length; i++) {
			items.add((AnalysisResult)array[i]);
		}
	}

	ListView historyList;
	HistoryAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.probleminfo_history_fragment, container, false);

		LinearLayout llProblemInfoHistoryCaption = (LinearLayout)view.findViewById(R.id.llProblemInfoHistoryCaption);

		// Rows are inflated with the inflater's context, and the adapter reads the fragment's own
		// items list.
		adapter = new HistoryAdapter(inflater.getContext(), items);

		historyList = (ListView)view.findViewById(R.id.lvHistory);
		historyList.setAdapter(adapter);
		llProblemInfoHistoryCaption.setBackgroundColor(getResources().getColor(R.color.probleminfo_history_caption));

		return view;
	}

	@Override
	public void onPropertyChanged(Property propertyCode, Object value) {
		// Any other property code is ignored.
		if(propertyCode == Property.pcHistory) {
			// The value for pcHistory is an ArrayList of AnalysisResult; the cast is unchecked.
			items.clear();
			items.addAll((ArrayList<AnalysisResult>) value);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rows are recycled through convertView. Every field is set on each call, so a recycled row
	 * keeps no stale text or colour.
	 */
	class HistoryAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<AnalysisResult> items;

		HistoryAdapter(Context context, ArrayList<AnalysisResult> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			AnalysisResult item = (AnalysisResult)getItem(position);;

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.probleminfo_history_item, parent, false);
			}

			TextView tvProblemInfoHistoryTimestamp = (TextView)convertView.findViewById(R.id.tvProblemInfoHistoryTimestamp);
			TextView tvProblemInfoHistoryTimeToSolve = (TextView)convertView.findViewById(R.id.tvProblemInfoHistoryTimeToSolve);
			TextView tvProblemInfoHistoryRatingChange = (TextView)convertView.findViewById(R.id.tvProblemInfoHistoryRatingChange);
			TextView tvProblemInfoHistoryWrongMove = (TextView)convertView.findViewById(R.id.tvProblemInfoHistoryWrongMove);

			// A disabled result gets the failed colour. An enabled result with a negative score
			// gets the negative-points colour, and any other enabled result gets the correct
			// colour. For example, enabled with score -3.5 gives the negative-points colour.
			convertView.setBackgroundColor(!item.isEnabled() ? getResources().getColor(R.color.problem_result_failed) : (item.getScore() < 0 ? getResources().getColor(R.color.problem_result_correct_negative_points) : getResources().getColor(R.color.problem_result_correct)));

			// Each space in the label becomes a line break, so a label with one space shows on two
			// lines.
			tvProblemInfoHistoryTimestamp.setText(item.getLabel().replace(' ', '\n'));
			tvProblemInfoHistoryTimeToSolve.setText(item.getMove());
			// Uses one decimal place in the default locale: 12.345 shows as 12.3, or 12,3 in a
			// locale that uses a decimal comma.
			tvProblemInfoHistoryRatingChange.setText(String.format("%.1f", item.getScore()));
			tvProblemInfoHistoryWrongMove.setText(item.getInfo());

			return convertView;
		}
	}
}
