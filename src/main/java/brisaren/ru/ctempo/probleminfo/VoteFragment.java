/*
 * Shows a problem's quality as five star images and lets the user rate it by tapping one. Quality
 * comes from the arguments and from pcQuality updates, which arrive only between onResume and
 * onPause, and updateStars draws it with full, partly darkened and fully darkened copies of one
 * star bitmap. A tap greys every star, sends the rating to the shared engine and lights the tapped
 * number of stars half a second later.
 */
package brisaren.ru.ctempo.probleminfo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.puzzle.PropertyListener;
import app.puzzle.ProblemPresenter;
import brisaren.ru.ctempo.EngineHolder;
import brisaren.ru.ctempoapp.R;

public class VoteFragment extends Fragment implements PropertyListener {

	/**
	 * Filled in onCreateView; updateStars and showRating index 0 to 4 and need the view to exist.
	 */
	ImageView stars[] = new ImageView[5];
	private double quality;
	private int problemId;

	public static VoteFragment newInstance(int problemId, double quality) {

		VoteFragment f = new VoteFragment();
		Bundle b = new Bundle();
		b.putInt("problemid", problemId);
		b.putDouble("quality", quality);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();

		problemId = b.getInt("problemid");
		quality = b.getDouble("quality");
	}

	// show the quality as full, partial and darkened star icons
	private void updateStars() {
		int i;
		int numGrey;

		// number of full stars; with no quality every star is darkened
		numGrey = (int) quality;
		if (quality == 0)
			numGrey--;

		// display filled star background
		for (i = 0; i < numGrey; i++) {
			stars[i].setImageDrawable(getResources().getDrawable(R.mipmap.votestar));
		}

		// display partial star, if any
		if (quality != 0) {
			Bitmap starbitmap = createStarBitmap();
			double darken = quality - (int) (quality);
			Rect rectangle = new Rect(0, 0, 0, 0);
			// The left part keeps its colour; a 40-pixel star with fraction 0.4 gives width 16 and
			// darkens columns 15 to 39.
			int width = (int) (starbitmap.getWidth() * darken);

			if (width > 0) {
				rectangle.set(width - 1, 0, starbitmap.getWidth(),
						starbitmap.getHeight());

				darkenRect(starbitmap, rectangle);
				int index = (int) quality;
				stars[index].setImageBitmap(starbitmap);
			} else {
				numGrey--;
			}
		}

		// display darkened stars if necessary
		if (numGrey < 4) {
			Bitmap starbitmap = createStarBitmap();
			Rect rectangle = new Rect(0, 0, starbitmap.getWidth(),
					starbitmap.getHeight());

			darkenRect(starbitmap, rectangle);

			i = numGrey + 1;
			while (i < 5) {
				stars[i].setImageBitmap(starbitmap);
				i++;
			}
		}
	}

	private void darkenRect(Bitmap b, Rect rectangle) {

		int y;
		int x;
		for (y = rectangle.top; y < rectangle.bottom; y++) {
			for (x = rectangle.left; x < rectangle.right; x++) {
				// get pixel color
				int pixel = b.getPixel(x, y);
				// Other pixels come out fully opaque with each channel halved, e.g. (200, 100, 50)
				// becomes (100, 50, 25).
				if (pixel != 0) { // skip transparent pixels
					// divide each color component by 2
					int red = Color.red(pixel) / 2;
					int green = Color.green(pixel) / 2;
					int blue = Color.blue(pixel) / 2;
					int rgb = Color.argb(255, red, green, blue);
					b.setPixel(x, y, rgb);
				}
			}
		}

	}

	// make a star bitmap look grey
	// leaving transparent pixels transparent
	private void greyOut(Bitmap b) {
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				// get pixel color
				int pixel = b.getPixel(x, y);
				if (pixel == 0)
					continue; // skip transparent pixel
				b.setPixel(x, y, Color.GRAY);
			}
		}
	}

	private Bitmap createStarBitmap() {

		Bitmap starbitmap;

		// setPixel needs a mutable bitmap; inMutable decodes straight into one from Honeycomb on,
		// and older versions copy the decoded bitmap instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;
			starbitmap = BitmapFactory.decodeResource(getResources(),
					R.mipmap.votestar, options);
		} else {
			starbitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.votestar)
					.copy(Bitmap.Config.ARGB_8888, true);
		}

		return starbitmap;
	}

	// handle a click on one of the stars
	public void onStarClick(View v) {

		// get the number of the clicked star
		final int rating = Integer.parseInt(v.getTag().toString());

		// clear the star display
		showRating(0);

		// show the new rating after a delay
		Handler handler = new Handler();

		// The star's view tag must hold its rating as an integer string; the redraw is posted on
		// the current thread after 500 ms.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				showRating(rating);
			}
		}, 500);

		// The rating is sent at once, not after the delay.
		EngineHolder.engine.rateProblem(getActivity(), problemId, rating);
	}

	private void showRating(int rating) {
		// Rating 0 greys all five stars and rating 5 greys none.
		int i;

		// highlight the stars with indices 0 .. rating - 1
		if (rating > 0) {
			Bitmap starbitmap = createStarBitmap();
			for (i = 0; i < rating; i++) {
				stars[i].setImageBitmap(starbitmap);
			}
		}

		// grey-out the stars with indices >= rating

		if (rating < 5) {
			Bitmap starbitmap = createStarBitmap();
			greyOut(starbitmap);
			for (i = rating; i < 5; i++) {
				stars[i].setImageBitmap(starbitmap);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.probleminfo_vote_fragment,
				container, false);

		stars[0] = (ImageView) view.findViewById(R.id.star1);
		stars[1] = (ImageView) view.findViewById(R.id.star2);
		stars[2] = (ImageView) view.findViewById(R.id.star3);
		stars[3] = (ImageView) view.findViewById(R.id.star4);
		stars[4] = (ImageView) view.findViewById(R.id.star5);

		for (int i = 0; i < 5; i++) {
			stars[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					VoteFragment.this.onStarClick(v);
				}

			});
		}
		updateStars();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		ProblemPresenter.addPropertyListener(problemId, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		ProblemPresenter.removePropertyListener(this);
	}

	@Override
	public void onPropertyChanged(Property p, Object value) {

		if (p == Property.pcQuality) {
			if (value != null) {
				// A null value keeps the previous quality, but the stars are still redrawn.
				quality = (Double) value;
			}
			VoteFragment.this.updateStars();
		}
	}

}
