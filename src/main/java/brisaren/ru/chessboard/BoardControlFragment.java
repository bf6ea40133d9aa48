/*
 * Keeps the state of every button in the row in a ButtonState record and copies it onto the views
 * whenever it changes. Each setter updates the record and then calls apply, which does nothing
 * while there is no view. onCreateView replays every record: it reuses the inflated views for the
 * four standard buttons and builds views for the buttons the host added. Whether a button is
 * enabled depends on three things: its own flag, the fragment-wide controlsEnabled switch and
 * every disabled group it belongs to.
 */
package brisaren.ru.chessboard;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import brisaren.ru.ctempoapp.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The row of buttons under the board: rollback, rollup, analysis and cancel-analysis from its
 * layout (each calls its host activity's On...Click(View) method), and the buttons the host adds.
 * The fragment is retained: the buttons, their ids and states outlive a configuration change, and
 * a new view rebuilds them.
 */
public class BoardControlFragment extends Fragment {

	public enum StandardButton {
		ROLLBACK, ROLLUP, ANALYSIS, CANCEL_ANALYSIS
	}

	public enum ButtonPosition {
		mostRight, toLeftOf
	}

	/**
	 * Which of the two analysis buttons shows: none, analysis or cancel-analysis.
	 */
	public enum AnalysisMode {
		NONE, ANALYSIS, CANCEL_ANALYSIS
	}

	/**
	 * One button: its own state, kept apart from the view so a new view can take it over.
	 */
	private static class ButtonState {
		final int id;
		final int layoutId;
		final int defaultImage;
		final boolean standard;
		int image;
		ButtonPosition position;
		int anchorLayoutId;
		boolean enabled = true;
		boolean visible = true;
		boolean selected;
		int color;
		View.OnClickListener listener;

		ButtonState(int id, int layoutId, int image, boolean standard) {
			this.id = id;
			this.layoutId = layoutId;
			this.defaultImage = image;
			this.image = image;
			this.standard = standard;
		}
	}

	/**
	 * Insertion-ordered, so onCreateView rebuilds the added buttons in the order they were added.
	 */
	private final LinkedHashMap<Integer, ButtonState> buttons = new LinkedHashMap<Integer, ButtonState>();
	/**
	 * groups and groupsEnabled are parallel lists indexed by the id that createButtonGroup
	 * returns. Groups are never removed, so those ids stay valid.
	 */
	private final ArrayList<int[]> groups = new ArrayList<int[]>();
	private final ArrayList<Boolean> groupsEnabled = new ArrayList<Boolean>();
	private boolean controlsEnabled = true;
	private ThemeColor theme = null;
	/**
	 * Null between onDestroyView and the next onCreateView; apply and applyTheme check it before
	 * touching views.
	 */
	private RelativeLayout panel;

	public BoardControlFragment() {
		addState(new ButtonState(ViewIds.ibRollback, ViewIds.llRollback, R.drawable.board_rollback, true));
		addState(new ButtonState(ViewIds.ibRollup, ViewIds.llRollup, R.drawable.board_rollup, true));
		addState(new ButtonState(ViewIds.ibAnalysis, ViewIds.llAnalysis, R.drawable.board_analysis, true));
		addState(new ButtonState(ViewIds.ibCancelAnalysis, ViewIds.llCancelAnalysis, R.drawable.board_cancel_analysis, true));
		// The starting state matches AnalysisMode.ANALYSIS: the analysis button shows and
		// cancel-analysis is hidden.
		buttons.get(ViewIds.ibCancelAnalysis).visible = false;
	}

	private void addState(ButtonState state) {
		buttons.put(state.id, state);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the button map and group lists across configuration
		// changes; onCreateView then applies them to the new views.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.board_control_fragment, container, false);
		panel = (RelativeLayout) root.findViewById(ViewIds.rlBoardControl);
		for (ButtonState state : buttons.values()) {
			// The standard buttons already exist in the inflated layout under their fixed ids, so
			// only host-added buttons need new views.
			if (!state.standard)
				createButtonView(state);
			apply(state);
		}
		applyTheme();
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		panel = null;
	}

	private void createButtonView(ButtonState state) {
		LinearLayout layout = new LinearLayout(panel.getContext());
		layout.setId(state.layoutId);
		ImageButton button = new ImageButton(panel.getContext());
		button.setId(state.id);
		// Padding is copied from the rollback button so added buttons match the standard ones.
		// This relies on that view being inside the panel.
		ImageButton model = (ImageButton) panel.findViewById(ViewIds.ibRollback);
		button.setPadding(model.getPaddingLeft(), model.getPaddingTop(), model.getPaddingRight(), model.getPaddingBottom());
		layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Any position other than mostRight is treated as toLeftOf. The anchor is the neighbour's
		// wrapper layout, not its ImageButton.
		if (state.position == ButtonPosition.mostRight)
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		else
			lp.addRule(RelativeLayout.LEFT_OF, state.anchorLayoutId);
		panel.addView(layout, lp);
	}

	/**
	 * Example: a button whose own flag is on but which sits in group 1 while group 1 is disabled
	 * returns false, even if its other groups are enabled.
	 */
	private boolean isEffectivelyEnabled(ButtonState state) {
		if (!state.enabled || !controlsEnabled)
			return false;
		for (int g = 0; g < groups.size(); g++) {
			if (groupsEnabled.get(g))
				continue;
			for (int id : groups.get(g))
				if (id == state.id)
					return false;
		}
		return true;
	}

	/**
	 * Shows the state on the button. A hidden button is gone, while its layout stays as the
	 * anchor of the buttons placed beside it.
	 */
	private void apply(ButtonState state) {
		if (panel == null)
			return;
		ImageButton button = (ImageButton) panel.findViewById(state.id);
		// A colour of 0 (Color.TRANSPARENT) clears the background that an earlier setButtonColor
		// set.
		button.setImageResource(state.image);
		button.setVisibility(state.visible ? View.VISIBLE : View.GONE);
		button.setSelected(state.selected);
		button.setEnabled(isEffectivelyEnabled(state));
		button.setBackgroundColor(state.color);
		// Set only when one is given, so a standard button keeps the click handler its layout
		// declares until the host supplies a listener.
		if (state.listener != null)
			button.setOnClickListener(state.listener);
	}

	private void applyAll() {
		for (ButtonState state : buttons.values())
			apply(state);
	}

	private void applyTheme() {
		// With no theme set, the panel keeps the background from its layout.
		if (panel != null && theme != null)
			panel.setBackgroundColor(theme == ThemeColor.WHITE ? Color.WHITE : Color.BLACK);
	}

	/**
	 * Returns null for an id this fragment does not know, so every public setter expects an id
	 * from getButtonId or from addButton.
	 */
	private ButtonState state(int id) {
		return buttons.get(id);
	}

	public int addButton(int imageId, ButtonPosition position) {
		// For mostRight the anchor is never read, so 0 is passed.
		return addButtonRelativeTo(imageId, position, 0);
	}

	/**
	 * Adds a button with the image imageId, at the right edge (mostRight) or left of the button
	 * relativeTo (toLeftOf), and returns its id.
	 */
	public int addButtonRelativeTo(int imageId, ButtonPosition position, int relativeTo) {
		// Takes two fresh ids: one for the ImageButton and one for its wrapping LinearLayout,
		// which later buttons anchor to.
		ButtonState state = new ButtonState(ViewCompat.generateViewId(), ViewCompat.generateViewId(), imageId, false);
		state.position = position;
		if (position == ButtonPosition.toLeftOf)
			state.anchorLayoutId = state(relativeTo).layoutId;
		addState(state);
		// When there is no view yet, onCreateView builds this button later from the stored state.
		if (panel != null) {
			createButtonView(state);
			apply(state);
		}
		return state.id;
	}

	public int getButtonId(StandardButton button) {
		switch (button) {
			case ROLLBACK:
				return ViewIds.ibRollback;
			case ROLLUP:
				return ViewIds.ibRollup;
			case ANALYSIS:
				return ViewIds.ibAnalysis;
			default:
				return ViewIds.ibCancelAnalysis;
		}
	}

	public void setButtonEnabled(int id, boolean enabled) {
		state(id).enabled = enabled;
		apply(state(id));
	}

	public void setButtonVisible(int id, boolean visible) {
		state(id).visible = visible;
		apply(state(id));
	}

	public boolean isButtonVisible(int id) {
		return state(id).visible;
	}

	public void setButtonSelected(int id, boolean selected) {
		state(id).selected = selected;
		apply(state(id));
	}

	public boolean isButtonSelected(int id) {
		return state(id).selected;
	}

	public void setButtonImage(int id, int imageId) {
		state(id).image = imageId;
		apply(state(id));
	}

	/**
	 * Colours the button's background; 0 clears it.
	 */
	public void setButtonColor(int id, int color) {
		state(id).color = color;
		apply(state(id));
	}

	/**
	 * Gives the button back its first image, no colour and no selection.
	 */
	public void resetButton(int id) {
		ButtonState state = state(id);
		state.image = state.defaultImage;
		// Color.TRANSPARENT is 0, the same as a new ButtonState's colour.
		state.color = Color.TRANSPARENT;
		state.selected = false;
		apply(state);
	}

	public void setOnButtonClickListener(int id, View.OnClickListener listener) {
		state(id).listener = listener;
		apply(state(id));
	}

	/**
	 * Makes a group of buttons that setGroupEnabled turns off and on together, and returns its id.
	 * A button is enabled only while its own state and each of its groups are.
	 */
	public int createButtonGroup(int... ids) {
		// Cloned so later changes to the caller's array do not alter the group's membership.
		groups.add(ids.clone());
		groupsEnabled.add(true);
		return groups.size() - 1;
	}

	public void setGroupEnabled(int group, boolean enabled) {
		groupsEnabled.set(group, enabled);
		// Only the group's members are reapplied; other buttons are unaffected.
		for (int id : groups.get(group))
			apply(state(id));
	}

	public void setAnalysisMode(AnalysisMode mode) {
		// NONE hides both analysis buttons; each other mode shows exactly one of them.
		setButtonVisible(ViewIds.ibAnalysis, mode == AnalysisMode.ANALYSIS);
		setButtonVisible(ViewIds.ibCancelAnalysis, mode == AnalysisMode.CANCEL_ANALYSIS);
	}

	/**
	 * Turns all buttons off, or back to their own states.
	 */
	public void setControlsEnabled(boolean enabled) {
		controlsEnabled = enabled;
		// Every button depends on controlsEnabled, so all of them are reapplied.
		applyAll();
	}

	public void setTheme(ThemeColor color) {
		theme = color;
		applyTheme();
	}
}
