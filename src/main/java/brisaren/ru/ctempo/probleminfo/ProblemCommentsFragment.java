/*
 * Shows a problem's comments as a vertical list of cards. newInstance packs the problem id and the
 * ItemInfo comments into the arguments, and onCreate unpacks them. onCreateView inflates one frame
 * per comment, and bindComment fills in its author, date and rating. The comment text goes to the
 * shared engine's requestAnalysis. Its listener calls back with HTML fragments, which are added as
 * text views, and with positions, which are added as a board, control panel and move list, in the
 * order the callbacks arrive.
 */
package brisaren.ru.ctempo.probleminfo;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.tools.PrefsHelper;
import brisaren.ru.chessboard.ChessBoardPanel;
import brisaren.ru.chessboard.ChessBoardView;
import brisaren.ru.chessboard.ChessNotationView;
import brisaren.ru.chessboard.GameParser;
import brisaren.ru.chessboard.Outcome;
import brisaren.ru.chessboard.Piece;
import brisaren.ru.ctempo.BaseAnalysisController;
import brisaren.ru.ctempo.EngineHolder;
import brisaren.ru.ctempo.ItemInfo;
import brisaren.ru.ctempoapp.R;

import java.util.ArrayList;

public class ProblemCommentsFragment extends android.support.v4.app.Fragment {

	private static final String TAG = ProblemCommentsFragment.class.getName();
	/**
	 * Filled once in onCreate. Because the instance is retained, onCreate does not run again when
	 * the activity is recreated, so the list is not appended to twice.
	 */
	ArrayList<ItemInfo> comments = new ArrayList<ItemInfo>();
	/**
	 * Used only in the fallback PGN text that is shown when a comment's moves fail to parse.
	 */
	int problemId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		// The keys "problemid" and "comment" must match the ones written in newInstance.
		problemId = args.getInt("problemid");

		Parcelable[] array = args.getParcelableArray("comment");
		// Each element is cast back to ItemInfo, so the array must hold only ItemInfo values, as
		// newInstance puts them.
		for(int i = 0; i < array.length; i++) {
			comments.add((ItemInfo) array[i]);
		}

		// Keeps this object, and so the comments list, across activity recreation, so the views
		// are rebuilt from the same list without rereading the arguments.
		setRetainInstance(true);
	}

	public static ProblemCommentsFragment newInstance(int problemId, ItemInfo[] data)
	{
		ProblemCommentsFragment fragment = new ProblemCommentsFragment();

		Bundle arguments = new Bundle();
		arguments.putInt("problemid", problemId);
		arguments.putParcelableArray("comment", data);

		fragment.setArguments(arguments);

		return fragment;
	}

	/**
	 * Adds a full-width text view that renders the HTML at size 12. Null or empty text adds
	 * nothing, so an empty engine message leaves no blank row.
	 */
	private void addHtmlText(LinearLayout comment, String htmlText) {
		if(!TextUtils.isEmpty(htmlText)) {
			TextView text = new TextView(getActivity());
			text.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			text.setTextSize(12);
			text.setText(Html.fromHtml(htmlText));
			comment.addView(text);
		}
	}

	/**
	 * Builds a board that takes no input (setEnabled(false)) together with its panel and move
	 * list, styled from stored preferences, and loads the position and moves as a one-game PGN.
	 */
	private void addChessBoard(LinearLayout comment, String FEN, String moveString, boolean reversed) {
		ChessBoardView chessBoardView = new ChessBoardView(getActivity());
		ChessNotationView notationView = new ChessNotationView(getActivity());
		ChessBoardPanel panel = new ChessBoardPanel(getActivity());
		GameParser parser = new GameParser();

		chessBoardView.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		chessBoardView.setEnabled(false);
		chessBoardView.setColorScheme(PrefsHelper.getString(getActivity(), 10));
		chessBoardView.setPieceSet(PrefsHelper.getString(getActivity(), 6));
		chessBoardView.setSoundEnabled(PrefsHelper.getBoolean(getActivity(), 11));

		panel.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		panel.setChessBoardView(chessBoardView);

		notationView.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		notationView.setFontSize(PrefsHelper.getInt(getActivity(), 12));

		// For example, moves "1. e4 e5" become a FEN tag line, a blank line, then "1. e4 e5",
		// which is the header form the parser is given.
		String pgnData = String.format("[FEN \"%s\"]\n\n%s",
			FEN,
			moveString);

		Outcome outcome = null;

		// If the moves fail to parse, the board still shows the FEN, with a text comment naming
		// the problem id in place of the moves. If that also fails, outcome stays null and is
		// passed on as is.
		try {
			outcome = parser.parse(pgnData);
		} catch (Exception ex) {
			pgnData = String.format("[FEN \"%s\"]\n\n{Error loading moves for problem %d}",
					FEN,
					problemId);
			try {
				outcome = parser.parse(pgnData);
			} catch(Exception ex2) {}
		}

		chessBoardView.getChessBoard().setOutcome(outcome);
		notationView.setChessBoard(chessBoardView.getChessBoard());
		// The reversed flag is flipped when black is to move. With black to move, reversed false
		// gives a reversed board and reversed true gives a normal one.
		chessBoardView.setReverseBoard(chessBoardView.getChessBoard().getSideToMove() == Piece.Color.BLACK ? !reversed : reversed);

		// The order of these three calls fixes the vertical order of board, panel and notation
		// inside the comment card.
		comment.addView(chessBoardView);
		comment.addView(panel);
		comment.addView(notationView);
	}

	/**
	 * Called once per comment card. When the rating is empty, its view is hidden rather than shown
	 * blank.
	 */
	private void bindComment(FrameLayout commentItem, ItemInfo comment) {
		TextView commentAuthor = (TextView)commentItem.findViewById(R.id.tvProblemInfoCommentAuthor);
		TextView commentDate = (TextView)commentItem.findViewById(R.id.tvProblemInfoCommentDate);
		TextView commentRating = (TextView)commentItem.findViewById(R.id.tvProblemInfoCommentRating);
		LinearLayout commentItems = (LinearLayout)commentItem.findViewById(R.id.llCommentItems);

		commentAuthor.setText(comment.getAuthor());
		commentDate.setText(comment.getDate());
		if(TextUtils.isEmpty(comment.getRating())) {
			commentRating.setVisibility(View.GONE);
		}
		else {
			commentRating.setText(comment.getRating());
		}

		// Each listener callback appends to this card's item layout, so text and boards appear
		// under the header in callback order.
		EngineHolder.engine.requestAnalysis(comment.getText(), new BaseAnalysisController.EngineListener() {
			@Override
			public void onMessage(String message) {
				addHtmlText(commentItems, message);
			}

			@Override
			public void onMoveFound(String FEN, String moveString, boolean reversed) {
				addChessBoard(commentItems, FEN, moveString, reversed);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.probleminfo_comments_fragment, container, false);

		LinearLayout llComments = (LinearLayout)view.findViewById(R.id.llComments);

		// Each item frame is inflated against container for its layout params but not attached,
		// then added to llComments in list order.
		for(int i = 0; i < comments.size(); i++) {
			Log.i(TAG, "comment " + String.valueOf(i));
			FrameLayout commentItem = (FrameLayout)inflater.inflate(R.layout.probleminfo_comment_item_frame, container, false);
			bindComment(commentItem, comments.get(i));
			llComments.addView(commentItem);
		}

		return view;
	}
}
