/*
 * Shows per-move mistake figures for a problem in a ListView. newInstance packs a Mistake array,
 * onCreate unpacks it into the mistakes list, and onCreateView binds that list to a
 * MistakesAdapter. The adapter fills one row per mistake with its move, total, blitz and standard
 * values.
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

import brisaren.ru.ctempo.Mistake;
import brisaren.ru.ctempoapp.R;

import java.util.ArrayList;

public class ProblemMistakesFragment extends android.support.v4.app.Fragment {
	/**
	 * Filled in onCreate, and the adapter holds this same list.
	 */
	ArrayList<Mistake> mistakes = new ArrayList<Mistake>();

	public static ProblemMistakesFragment newInstance(Mistake[] mistakes)
	{
		ProblemMistakesFragment fragment = new ProblemMistakesFragment();

		Bundle arguments = new Bundle();
		arguments.putParcelableArray("mistakes", mistakes);

		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		// The key must match newInstance, and each element is cast to Mistake.
		Parcelable[] array = args.getParcelableArray("mistakes");
		for(int i = 0; i < array.length; i++) {
			mistakes.add((Mistake)array[i]);
		}
	}

	ListView mistakesList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.probleminfo_mistakes_fragment, container, false);

		LinearLayout llProblemInfoMistakesCaption = (LinearLayout)view.findViewById(R.id.llProblemInfoMistakesCaption);

		mistakesList = (ListView)view.findViewById(R.id.lvMistakes);
		// The adapter gets the inflater's context for inflating rows.
		mistakesList.setAdapter(new MistakesAdapter(inflater.getContext(), mistakes));
		llProblemInfoMistakesCaption.setBackgroundColor(0xFFDDDDDD);
		return view;
	}

	class MistakesAdapter extends BaseAdapter {

		private Context context;
		/**
		 * The constructor replaces this initial empty list with its argument, so the adapter reads
		 * the fragment's list.
		 */
		private ArrayList<Mistake> mistakes = new ArrayList<Mistake>();

		MistakesAdapter(Context context, ArrayList<Mistake> mistakes) {
			this.context = context;
			this.mistakes = mistakes;
		}

		@Override
		public int getCount() {
			return mistakes.size();
		}

		@Override
		public Object getItem(int position) {
			return mistakes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when one is given. All four text fields are set on every call, so
		 * recycled rows carry no stale text.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Mistake mistake = (Mistake)getItem(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.probleminfo_mistakes_item, parent, false);
			}

			TextView tvProblemInfoMistakeMove = (TextView)convertView.findViewById(R.id.tvProblemInfoMistakeMove);
			TextView tvProblemInfoMistakeTotal = (TextView)convertView.findViewById(R.id.tvProblemInfoMistakeTotal);
			TextView tvProblemInfoMistakeBlitz = (TextView)convertView.findViewById(R.id.tvProblemInfoMistakeBlitz);
			TextView tvProblemInfoMistakeStandard = (TextView)convertView.findViewById(R.id.tvProblemInfoMistakeStandard);

			tvProblemInfoMistakeMove.setText(mistake.getMove());
			tvProblemInfoMistakeTotal.setText(mistake.getTotal());
			tvProblemInfoMistakeBlitz.setText(mistake.getBlitz());
			tvProblemInfoMistakeStandard.setText(mistake.getStandard());

			return convertView;
		}
	}


}
