/*
 * Hosts the chess notation view plus a result-and-ratings panel. onCreateView inflates the layout
 * and caches its views in fields, so every other method must be called only after the view has
 * been created. showResult picks the result text and background color from a Problem and formats
 * user and problem ratings with signed changes. setColorScheme switches the background and rating
 * text colors between black and white themes, and hideResultsAndRatings collapses the panel again.
 */
package brisaren.ru.ctempo;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.puzzle.Problem;
import brisaren.ru.chessboard.ChessNotationView;
import brisaren.ru.chessboard.ThemeColor;
import brisaren.ru.ctempoapp.R;

public class NotationFragment extends Fragment {
    private ChessNotationView chessNotationView;

    private LinearLayout resultsAndRatingsLayout;

    private LinearLayout resultsLayout;

    private TextView resultText;

    private TextView userRatingText;

    private TextView problemRatingText;

    private TextView additionalSetInfoText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.notation_fragment, container, false);

        chessNotationView = (ChessNotationView) root.findViewById(R.id.cnvNotation);

        resultsAndRatingsLayout = (LinearLayout) root.findViewById(R.id.llResultsAndRatings);
        resultsLayout = (LinearLayout) root.findViewById(R.id.llResults);

        resultText = (TextView) root.findViewById(R.id.tvResult);
        userRatingText = (TextView) root.findViewById(R.id.tvUserRating);
        problemRatingText = (TextView) root.findViewById(R.id.tvProblemRating);

        additionalSetInfoText = (TextView) root.findViewById(R.id.tvAdditionalProblemSetInfo);

        return root;
    }

    public void clearNotation() {
        chessNotationView.clear();
    }

    public ChessNotationView getNotationView() {
        return chessNotationView;
    }

    public void hideResultsAndRatings() {
        resultsAndRatingsLayout.setVisibility(View.GONE);
    }

    public void setColorScheme(ThemeColor color) {
        switch (color) {
            case BLACK:
                chessNotationView.setBackgroundColor(Color.BLACK);
                userRatingText.setTextColor(Color.WHITE);
                problemRatingText.setTextColor(Color.WHITE);
                break;
            case WHITE:
                chessNotationView.setBackgroundColor(Color.WHITE);
                userRatingText.setTextColor(Color.BLACK);
                problemRatingText.setTextColor(Color.BLACK);
                break;
            default:
                break;
        }

        // Runs for every theme value, including the ones the switch ignores, resetting the
        // notation text color to its move color.
        chessNotationView.setTextColor(chessNotationView.getMoveColor());
    }

    public void showResult(Problem result) {
        // with additional problem set info the short result texts are used
        boolean shortType = result.getAdditionalProblemSetInfo() != null;
        // Nested choice: a solved problem picks a correct string and an unsolved one a failed
        // string, and each side takes the short or long variant according to shortType.
        int resultTextResId = result.isSolved() ? shortType
                ? R.string.problem_result_correct_short : R.string.problem_result_correct_long
                : shortType
                ? R.string.problem_result_failed_short : R.string.problem_result_failed_long;
        // Failed problems get the failed color; solved ones get the correct color when the rating
        // change is zero or positive, and a separate color when the solve still cost points, e.g.
        // a change of -2.5.
        int backgroundColor = !result.isSolved() ? getResources().getColor(R.color.problem_result_failed)
                : result.getUserRatingChange() >= 0 ? getResources().getColor(R.color.problem_result_correct)
                : getResources().getColor(R.color.problem_result_correct_negative_points);

        resultsAndRatingsLayout.setVisibility(View.VISIBLE);
        resultsLayout.setBackgroundColor(backgroundColor);

        resultText.setText(getString(resultTextResId));

        additionalSetInfoText.setText(result.getAdditionalProblemSetInfo());

        // The plus sign is added by hand only for non-negative changes, since %.1f already prints
        // the minus; e.g. rating 1500.0 with change 12.34 gives "label: 1500.0 (+12.3)", a change
        // of -3.0 gives "(-3.0)" and a change of 0 gives "(+0.0)".
        userRatingText.setText(String.format(
                "%s: %.1f (%s%.1f)",
                getString(R.string.problem_result_user),
                result.getUserRating(),
                (result.getUserRatingChange() < 0 ? "" : "+"),
                result.getUserRatingChange()));

        problemRatingText.setText(String.format(
                "%s: %.1f (%s%.1f)",
                getString(R.string.problem_result_problem),
                result.getProblemRating(),
                (result.getProblemRatingChange() < 0 ? "" : "+"),
                result.getProblemRatingChange()));
    }
}
