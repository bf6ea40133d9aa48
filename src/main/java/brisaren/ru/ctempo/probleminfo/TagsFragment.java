/*
 * Shows a problem's tags as a list with up and down vote buttons, folding all learnable tags of
 * category 31 into one row and those of category 32 into another. newInstance stores the problem
 * id and tag array as arguments, onCreate filters them into the tags list through setTags, and
 * onCreateView wraps that same list in a TagAdapter. A pcTags update refills the list in place and
 * notifies the adapter, and vote clicks go to the shared engine as +1 or -1.
 */
package brisaren.ru.ctempo.probleminfo;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.puzzle.PropertyListener;
import app.puzzle.ProblemPresenter;
import brisaren.ru.ctempo.EngineHolder;
import brisaren.ru.ctempo.Tag;
import brisaren.ru.ctempoapp.R;

import java.util.ArrayList;

public class TagsFragment extends Fragment implements PropertyListener {

	/**
	 * Stays null until onCreateView; onPropertyChanged can use it because the listener is only
	 * registered in onResume, which comes after the view exists.
	 */
	TagAdapter adapter = null;

	private class TagAdapter extends BaseAdapter {

		Context context;
		ArrayList<Tag> tags;

		TagAdapter(Context context, ArrayList<Tag> tags) {
			this.context = context;
			this.tags = tags;
		}

		@Override
		public int getCount() {
			return tags.size();
		}

		@Override
		public Object getItem(int position) {
			return tags.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Tag tag = tags.get(position);
			StringBuilder sb = new StringBuilder();

			// Rows are recycled and only a null convertView is inflated, so every piece of row
			// state below has to be set again on each call.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.probleminfo_tags_item,
						parent, false);
			}

			TextView tvTagName = (TextView) convertView
					.findViewById(R.id.tvTagName);

			ImageButton ibUp = (ImageButton) convertView
					.findViewById(R.id.ibVoteUp);
			ImageButton ibDown = (ImageButton) convertView
					.findViewById(R.id.ibVoteDown);

			// Merged move rows get a fixed label, made plural when setTags joined several moves
			// with commas, e.g. "A, B" gives "Different moves".
			if (tag.getCategoryId() == 31) {
				sb.append("Different move");
				if (tag.getSuggMove().indexOf(',') >= 0)
					sb.append('s');
			} else if (tag.getCategoryId() == 32) {
				sb.append("Extra move");
				if (tag.getSuggMove().indexOf(',') >= 0)
					sb.append('s');
			} else {
				sb.append(tag.getName());
			}
			// The buttons are hidden when the vote status is 4 or more or getTagUser is not -1;
			// only otherwise are the two counts appended as HTML small text.
			if (tag.getVoteStatus() >= 4 || tag.getTagUser() != -1) {
				convertView.findViewById(R.id.ibVoteUp).setVisibility(
						View.GONE);
				convertView.findViewById(R.id.ibVoteDown).setVisibility(
						View.GONE);
			} else {
				// a reused row may come with the buttons hidden
				ibUp.setVisibility(View.VISIBLE);
				ibDown.setVisibility(View.VISIBLE);
				sb.append(String.format("<small> (+%d,-%d)</small>",
						tag.getTotal(), tag.getCompleted()));
			}
			if (tag.getCategoryId() == 31 || tag.getCategoryId() == 32) {
				sb.append(String.format("<small> (%s)</small>",
						tag.getSuggMove()));
			}
			// A vote status of 1 overrides the mastered or unmastered colour with the pending one.
			int color = tag.isMastered() ? context.getResources().getColor(
					R.color.problem_tag_active) : context.getResources()
					.getColor(R.color.problem_tag_inactive);

			if (tag.getVoteStatus() == 1)
				color = context.getResources().getColor(
						R.color.problem_tag_pending);

			tvTagName.setTextColor(color);
			tvTagName.setText(Html.fromHtml(sb.toString()));

			// Each button gets the current row's Tag again, since a recycled button would
			// otherwise vote on the previous row's tag.
			ibUp.setTag(tag);
			ibDown.setTag(tag);
			ibUp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TagsFragment.this.OnVoteUpClick(v);
				}

			});

			ibDown.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TagsFragment.this.OnVoteDownClick(v);
				}
			});
			return convertView;
		}
	}

	int problemId = -1;

	/**
	 * The keys "problemid" and "tags" must match the ones read back in onCreate.
	 */
	public static TagsFragment newInstance(int problemId, Tag[] tags) {

		TagsFragment f = new TagsFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("problemid", problemId);
		bundle.putParcelableArray("tags", tags);

		f.setArguments(bundle);

		return f;

	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is added here and removed in onPause, so tag updates only arrive between those
		// two calls.
		ProblemPresenter.addPropertyListener(problemId, this);
	}

	/**
	 * Votes on the Tag that getView stored on the clicked button.
	 */
	public void OnVoteDownClick(View v) {
		Tag t = (Tag) v.getTag();
		EngineHolder.engine.voteTag(getActivity(), problemId, t, -1);
	}

	public void OnVoteUpClick(View v) {
		Tag t = (Tag) v.getTag();
		EngineHolder.engine.voteTag(getActivity(), problemId, t, 1);
	}

	@Override
	public void onPause() {
		super.onPause();
		ProblemPresenter.removePropertyListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// read the problem id and its tags from the arguments

		Bundle bundle = getArguments();
		problemId = bundle.getInt("problemid");
		Parcelable[] tagarray = bundle.getParcelableArray("tags");

		ArrayList<Tag> tags = new ArrayList<Tag>();

		for (int i = 0; i < tagarray.length; i++) {
			tags.add((Tag) tagarray[i]);
		}

		setTags(tags);
	}

	private void setTags(ArrayList<Tag> tags) {
		// The list is cleared and refilled rather than replaced, because the adapter holds this
		// same object.
		this.tags.clear();

		// The first learnable tag of each move category becomes that category's only row, and
		// later ones add their moves to a comma-separated string, e.g. moves A, B and C give "A,
		// B, C"; tags that aren't learnable are dropped.
		Tag thediffmove = null;
		Tag theextramove = null;
		String diffmoves = null;
		String extramoves = null;

		for (Tag t : tags) {
			if (!t.isLearnable())
				continue;
			if (t.getCategoryId() == 31) {
				if (thediffmove != null) {
					diffmoves = diffmoves.concat(", " + t.getSuggMove());
					continue;
				} else {
					thediffmove = t;
					diffmoves = t.getSuggMove();
				}
			}
			if (t.getCategoryId() == 32) {
				if (theextramove != null) {
					extramoves = extramoves.concat(", " + t.getSuggMove());
					continue;
				} else {
					theextramove = t;
					extramoves = t.getSuggMove();
				}
			}

			this.tags.add(t);
		}
		// The joined moves are written into the first Tag object itself, which is shared with the
		// caller's list.
		if (thediffmove != null)
			thediffmove.setSuggMove(diffmoves);
		if (theextramove != null)
			theextramove.setSuggMove(extramoves);

	}

	private ArrayList<Tag> tags = new ArrayList<Tag>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.probleminfo_tags_fragment,
				container, false);

		ListView lv = (ListView) view.findViewById(R.id.lvTags);

		adapter = new TagAdapter(inflater.getContext(), tags);

		lv.setAdapter(adapter);

		return view;
	}

	@Override
	public void onPropertyChanged(Property p, Object value) {
		if (p == Property.pcTags) {
			setTags((ArrayList<Tag>) value);
			adapter.notifyDataSetChanged();
		}

	}
}
