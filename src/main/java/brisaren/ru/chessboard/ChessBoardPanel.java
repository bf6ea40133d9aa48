/*
 * Puts two image buttons in a centred horizontal row that step the linked ChessBoardView's board
 * one move back or forward through rollBack and rollUp. The view is linked afterwards through
 * setChessBoardView, and each click reads it at that moment.
 */
package brisaren.ru.chessboard;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import brisaren.ru.ctempoapp.R;

/**
 * The row under a board: buttons that step that board's moves back and forth.
 */
public class ChessBoardPanel extends LinearLayout {

	private ChessBoardView chessBoardView;

	public ChessBoardPanel(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		addButton(R.drawable.board_rollback, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setChessBoardView must be called before the first click, since the field is read
				// on every click; a view set later becomes the new target.
				chessBoardView.getChessBoard().rollBack();
			}
		});
		addButton(R.drawable.board_rollup, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chessBoardView.getChessBoard().rollUp();
			}
		});
	}

	private void addButton(int image, View.OnClickListener listener) {
		ImageButton button = new ImageButton(getContext());
		button.setImageResource(image);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setOnClickListener(listener);
		addView(button);
	}

	public void setChessBoardView(ChessBoardView view) {
		chessBoardView = view;
	}
}
