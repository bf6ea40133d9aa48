/*
 * Hosts BoardControlFragment in a bare activity and checks its button panel. Buttons added
 * relative to one another, or to standard buttons, must line up left to right as asked. Groups and
 * setControlsEnabled disable buttons and then give back each button's own enabled state. Analysis
 * modes switch between two standard buttons, a standard button's click reaches a public method on
 * the host, and the selected and disabled states show different drawables. Positions are read
 * after measuring the panel at a fixed width of 800 pixels.
 */
package brisaren.ru.chessboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import brisaren.ru.chessboard.BoardControlFragment.AnalysisMode;
import brisaren.ru.chessboard.BoardControlFragment.ButtonPosition;
import brisaren.ru.chessboard.BoardControlFragment.StandardButton;
import brisaren.ru.ctempoapp.R;

@RunWith(RobolectricTestRunner.class)
public class BoardControlFragmentTest {

	/**
	 * Commits the fragment with commitNow during onCreate so its view already exists when setUp
	 * reads it; the frame with id 1 is the container.
	 */
	public static class Host extends FragmentActivity {
		int rollbacks;
		BoardControlFragment fragment = new BoardControlFragment();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout frame = new FrameLayout(this);
			frame.setId(1);
			setContentView(frame);
			getSupportFragmentManager().beginTransaction().add(1, fragment).commitNow();
		}

		/**
		 * The standard ROLLBACK button's click ends up here, and the test expects one call per
		 * click.
		 */
		public void OnRollbackClick(View view) {
			rollbacks++;
		}
	}

	private Host host;
	private BoardControlFragment fragment;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so the fragment's view is
		// attached.
		host = Robolectric.buildActivity(Host.class).setup().get();
		fragment = host.fragment;
	}

	private ImageButton button(int id) {
		return (ImageButton) fragment.getView().findViewById(id);
	}

	/** Lays the panel out 800 pixels wide and returns the place of the button's layout. */
	private View place(int id) {
		View panel = fragment.getView();
		// The width is exactly 800 and the height is unspecified, so the panel takes whatever
		// height it needs.
		panel.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		panel.layout(0, 0, 800, panel.getMeasuredHeight());
		// Returns the button's parent, whose left and right edges place the button within the
		// panel.
		return (View) button(id).getParent();
	}

	/**
	 * Each call lays the panel out again, so the result reflects any visibility change made since
	 * the last call.
	 */
	private int left(int id) {
		return place(id).getLeft();
	}

	@Test
	public void addedButtonsStandInTheOrderAsked() {
		int stop = fragment.addButton(R.mipmap.stop, ButtonPosition.mostRight);
		int next = fragment.addButtonRelativeTo(R.mipmap.next_problem, ButtonPosition.toLeftOf, stop);
		int info = fragment.addButtonRelativeTo(R.mipmap.probleminfo, ButtonPosition.toLeftOf, next);
		// giveUp is anchored to the standard ANALYSIS button instead of to an added one.
		int giveUp = fragment.addButtonRelativeTo(R.mipmap.giveup, ButtonPosition.toLeftOf,
				fragment.getButtonId(StandardButton.ANALYSIS));
		// The expected order from the left is ROLLUP, giveUp, ANALYSIS, info, next, stop.
		assertTrue(left(info) < left(next) && left(next) < left(stop));
		assertTrue(left(fragment.getButtonId(StandardButton.ROLLUP)) < left(giveUp));
		assertTrue(left(giveUp) < left(fragment.getButtonId(StandardButton.ANALYSIS)));
		assertTrue(left(fragment.getButtonId(StandardButton.ANALYSIS)) < left(info));

		// A hidden button leaves its place to the one beside it.
		fragment.setButtonVisible(stop, false);
		// stop was the rightmost button; once it is hidden, next moves up to the right edge at
		// 800.
		assertEquals(800, place(next).getRight());
	}

	@Test
	public void groupAndControlsDisableTogetherAndGiveBackOwnStates() {
		int a = fragment.addButton(R.mipmap.stop, ButtonPosition.mostRight);
		int b = fragment.addButtonRelativeTo(R.mipmap.giveup, ButtonPosition.toLeftOf, a);
		int group = fragment.createButtonGroup(a, b);
		// b is disabled on its own before the group is disabled, so the two states can be told
		// apart afterwards.
		fragment.setButtonEnabled(b, false);
		fragment.setGroupEnabled(group, false);
		assertFalse(button(a).isEnabled());
		assertFalse(button(b).isEnabled());
		// Enabling the group again restores a, but b stays disabled because its own state was off.
		fragment.setGroupEnabled(group, true);
		assertTrue(button(a).isEnabled());
		assertFalse(button(b).isEnabled());

		// setControlsEnabled also reaches the standard buttons, such as ROLLBACK.
		fragment.setControlsEnabled(false);
		assertFalse(button(a).isEnabled());
		assertFalse(button(fragment.getButtonId(StandardButton.ROLLBACK)).isEnabled());
		fragment.setControlsEnabled(true);
		assertTrue(button(a).isEnabled());
	}

	@Test
	public void eachAnalysisModeShowsItsButton() {
		ImageButton analysis = button(fragment.getButtonId(StandardButton.ANALYSIS));
		ImageButton cancel = button(fragment.getButtonId(StandardButton.CANCEL_ANALYSIS));
		// NONE hides both analysis buttons.
		fragment.setAnalysisMode(AnalysisMode.NONE);
		assertEquals(View.GONE, analysis.getVisibility());
		assertEquals(View.GONE, cancel.getVisibility());
		fragment.setAnalysisMode(AnalysisMode.ANALYSIS);
		assertEquals(View.VISIBLE, analysis.getVisibility());
		assertEquals(View.GONE, cancel.getVisibility());
		fragment.setAnalysisMode(AnalysisMode.CANCEL_ANALYSIS);
		assertEquals(View.GONE, analysis.getVisibility());
		// The cancel button's visibility is checked through isButtonVisible instead of the view
		// itself.
		assertTrue(fragment.isButtonVisible(fragment.getButtonId(StandardButton.CANCEL_ANALYSIS)));
	}

	@Test
	public void standardButtonCallsItsHostsHandler() {
		button(fragment.getButtonId(StandardButton.ROLLBACK)).performClick();
		assertEquals(1, host.rollbacks);
	}

	@Test
	public void selectedAndDisabledImagesDiffer() {
		int stop = fragment.addButton(R.mipmap.stop, ButtonPosition.mostRight);
		// getCurrent returns the drawable shown for the present state; assertNotSame below
		// compares references, so the three states must give three distinct objects.
		Drawable normal = button(stop).getDrawable().getCurrent();
		fragment.setButtonSelected(stop, true);
		Drawable selected = button(stop).getDrawable().getCurrent();
		fragment.setButtonEnabled(stop, false);
		Drawable disabled = button(stop).getDrawable().getCurrent();
		assertNotSame(normal, selected);
		assertNotSame(selected, disabled);
		assertNotSame(normal, disabled);
	}
}
