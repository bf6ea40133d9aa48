/*
 * Supplies the problem-info pager with one fragment per tab. The constructor stores every data set
 * and builds the tab list in display order. Ratings and tags are always present, while comments,
 * history, mistakes and quality appear only when their data is non-null. getItem maps a position
 * through that list to the matching fragment factory, and getPageTitle uses the tab's enum ordinal
 * to index the title array.
 */
package brisaren.ru.ctempo.probleminfo;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import brisaren.ru.ctempo.AnalysisResult;
import brisaren.ru.ctempo.ItemInfo;
import brisaren.ru.ctempo.Mistake;
import brisaren.ru.ctempo.Tag;
import brisaren.ru.ctempoapp.R;

import java.util.Arrays;

public class ProblemInfoPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Declaration order sets each ordinal, which indexes the problem_info_tabs string array, so
	 * both must list the tabs in the same order. This is not the display order.
	 */
	public enum Tab {
		RATINGS,
		COMMENTS,
		TAGS,
		QUALITY,
		MISTAKES,
		HISTORY
	}


	private Tab[] tabs;
	private int tabCount;

	private String[] tabTitles;

	private int problemId;
	private int ratingCount;
	private String[] problemSetNames;
	private String[] ratings;
	private String[] avSeconds;
	private String[] attempts;
	private String[] successRates;
	private Tag[] tags;
	private Double quality;
	private Mistake[] mistakes;
	private AnalysisResult[] history;
	private ItemInfo[] comments;

	public ProblemInfoPagerAdapter(Context context, FragmentManager fm, int problemId,
								   int ratingCount, String[] problemSetNames, String[] ratings, String[] avSeconds, String[] attempts, String[] successRates,
								   Tag[] tags, Double quality,
								   Mistake[] mistakes, AnalysisResult[] history, ItemInfo[] comments) {
		super(fm);

		this.problemId = problemId;
		this.ratingCount = ratingCount;
		this.problemSetNames = problemSetNames;
		this.ratings = ratings;
		this.avSeconds = avSeconds;
		this.attempts = attempts;
		this.successRates = successRates;
		this.tags = tags;
		this.quality = quality;
		this.mistakes = mistakes;
		this.history = history;
		this.comments = comments;

		// Display order is ratings, comments, history, tags, mistakes, quality. For example, with
		// null comments and null quality, positions 0 to 3 are ratings, history, tags and
		// mistakes.
		tabCount = 0;
		tabs = new Tab[tabCount];

		addTab(Tab.RATINGS);
		if(comments != null) {
			addTab(Tab.COMMENTS);
		}
		if(history != null) {
			addTab(Tab.HISTORY);
		}
		addTab(Tab.TAGS);
		if(mistakes != null) {
			addTab(Tab.MISTAKES);
		}
		if(quality != null) {
			addTab(Tab.QUALITY);
		}

		tabTitles = context.getResources().getStringArray(R.array.problem_info_tabs);
	}

	/**
	 * Grows the array by one on each call by copying the existing entries, which keeps tabCount
	 * equal to tabs.length.
	 */
	private void addTab(Tab tab) {
		tabs = Arrays.copyOf(tabs, ++tabCount);
		tabs[tabCount - 1] = tab;
	}

	@Override
	public android.support.v4.app.Fragment getItem(int position) {
		switch(tabs[position]) {
			case RATINGS:
				return ProblemRatingsFragment.newInstance(ratingCount, problemSetNames, ratings, avSeconds, attempts, successRates);
			case COMMENTS:
				return ProblemCommentsFragment.newInstance(problemId, comments);
			case TAGS:
				return TagsFragment.newInstance(problemId, tags);
			case QUALITY:
				return VoteFragment.newInstance(problemId, quality);
			case MISTAKES:
				return ProblemMistakesFragment.newInstance(mistakes);
			case HISTORY:
				return ProblemHistoryFragment.newInstance(problemId, history);

		}
		return null;
	}

	@Override
	public int getCount() {
		return tabCount;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// For example, HISTORY shown at position 1 reads title index 5, its ordinal.
		return tabTitles[tabs[position].ordinal()];
	}

}
