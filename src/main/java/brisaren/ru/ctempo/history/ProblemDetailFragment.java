/*
 * Fills the problem detail layout from a Problem passed in the fragment arguments under "problem".
 * Each value text takes a colour from the result and each label a colour from preference key 14,
 * and a disabled chess board shows the problem's FEN position. HistoryActivity's detail pane and
 * ProblemDetailActivity both host it, and each sets that argument.
 */
package brisaren.ru.ctempo.history;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.tools.PrefsHelper;

import brisaren.ru.chessboard.ChessBoardView;
import brisaren.ru.chessboard.Piece;
import brisaren.ru.ctempoapp.R;

public class ProblemDetailFragment extends Fragment {

    private Problem problem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must be non-null; both hosts set a Bundle. Without the key, problem stays
        // null and onCreateView returns the layout unfilled.
        if (getArguments().containsKey("problem")) {
            problem = (Problem) getArguments().getSerializable("problem");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.history_problemdetail_content, container, false);

        Context context = rootView.getContext();

        // With no problem, the inflated layout is returned as is.
        if(problem!=null)
        {
            int color;

            if(problem.correct)
            {
                // Example: correct with "+12" gives the correct colour; correct with "-5", empty
                // or null gives the negative-points colour; not correct gives the failed colour.
                if(problem.ratingChange!=null && problem.ratingChange.length()>0 && problem.ratingChange.charAt(0)!='-')
                    color = rootView.getResources().getColor(R.color.problem_result_correct);
                else
                    color = rootView.getResources().getColor(R.color.problem_result_correct_negative_points);
            }
            else
                color = rootView.getResources().getColor(R.color.problem_result_failed);

            // Key 14 equal to 0 gives black labels, any other value white, the reverse of the root
            // background the hosts pick from the same key.
            int labelColor = PrefsHelper.getInt(rootView.getContext(), 14) == 0 ? Color.BLACK : Color.WHITE;

            TextView tvProblemID = (TextView) rootView.findViewById(R.id.tvHistoryProblemDetailIDValue);
            TextView tvProblemIDLabel = (TextView) rootView.findViewById(R.id.tvHistoryProblemDetailID);

            TextView tvProblemRating = (TextView) rootView.findViewById(R.id.tvHistoryProblemDetailProblemRatingValue);
            TextView tvProblemRatingLabel = (TextView) rootView.findViewById(R.id.tvHistoryProblemDetailProblemRating);

            TextView tvTime = (TextView) rootView.findViewById(R.id.tvHistoryProblemDetailTimeValue);
            TextView tvTimeLabel = (TextView) rootView.findViewById(R.id.tvHistoryProblemDetailTime);

            TextView tvUserRating = (TextView) rootView.findViewById(R.id.tvHistoryProblemDetailUserRatingValue);
            TextView tvUserRatingLabel = (TextView) rootView.findViewById(R.id.tvHistoryProblemDetailUserRating);

            TextView tvSeconds = (TextView) rootView.findViewById(R.id.tvHistoryProblemDetailSecondsValue);
            TextView tvSecondsLabel = (TextView) rootView.findViewById(R.id.tvHistoryProblemDetailSeconds);

            TextView tvProblemType = (TextView) rootView.findViewById(R.id.tvHistoryProblemDetailProblemTypeValue);
            TextView tvProblemTypeLabel = (TextView) rootView.findViewById(R.id.tvHistoryProblemDetailProblemType);

            LinearLayout llWrongMove = (LinearLayout)rootView.findViewById(R.id.llHistoryProblemDetailWrongMove);
            TextView tvWrongMove = (TextView) rootView.findViewById(R.id.tvHistoryProblemDetailWrongMoveValue);
            TextView tvWrongMoveLabel = (TextView) rootView.findViewById(R.id.tvHistoryProblemDetailWrongMove);

            ChessBoardView cb = (ChessBoardView)rootView.findViewById(R.id.tvHistoryProblemDetailChessBoard);

            tvProblemID.setText(Integer.toString(problem.id));
            tvProblemID.setTextColor(color);
            tvProblemIDLabel.setTextColor(labelColor);

            tvProblemRating.setText(problem.problemRating);
            tvProblemRating.setTextColor(color);
            tvProblemRatingLabel.setTextColor(labelColor);

            tvTime.setText(problem.time);
            tvTime.setTextColor(color);
            tvTimeLabel.setTextColor(labelColor);

            tvUserRating.setText(problem.userRating);
            tvUserRating.setTextColor(color);
            tvUserRatingLabel.setTextColor(labelColor);

            // Seconds and seconds-after-first are both formatted into one resource string.
            tvSeconds.setText(String.format(rootView.getResources().getString(R.string.history_problemdetail_timeformat),problem.seconds,problem.secondsAfterFirst));
            tvSeconds.setTextColor(color);
            tvSecondsLabel.setTextColor(labelColor);

            tvProblemType.setText(problem.problemType);
            tvProblemType.setTextColor(color);
            tvProblemTypeLabel.setTextColor(labelColor);

            // The wrong-move row is hidden for correct problems and filled otherwise.
            if(problem.correct)
                llWrongMove.setVisibility(View.GONE);
            else
            {
                tvWrongMove.setText(problem.wrongMove);
                tvWrongMove.setTextColor(color);
                tvWrongMoveLabel.setTextColor(labelColor);
            }

            // Disabled, so the board only displays the position.
            cb.setEnabled(false);

            // Piece set (key 6) and colour scheme (key 10) are applied only when the stored string
            // is non-empty; otherwise the board's setting is left untouched.
            if(!PrefsHelper.getString(context, 6).isEmpty())
                cb.setPieceSet(PrefsHelper.getString(context, 6));
            if(!PrefsHelper.getString(context, 10).isEmpty())
                cb.setColorScheme(PrefsHelper.getString(context, 10));

            // The FEN must be loaded first, because the side-to-move check below reads it from
            // this position.
            cb.getChessBoard().setFen(problem.fen);

            // When white is to move the board is reversed; otherwise it keeps its default
            // orientation.
            if(cb.getChessBoard().getSideToMove()== Piece.Color.WHITE)
                cb.setReverseBoard(true);

        }

        return rootView;
    }
}
