/*
 * Builds rating nodes from a puzzle record's ratings array, one node per element, accepting either
 * of two key names for attempts, correct count and set id.
 */
package brisaren.ru.ctempo;

import android.util.Log;

import app.puzzle.Node;
import app.puzzle.NodeList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingsList extends NodeList {

    private static final String TAG = RatingsList.class.getName();

    public RatingsList() {
    }

    public RatingsList(JSONArray json_ratings) {

        try {
            for (int i = 0; i < json_ratings.length(); i++) {
                JSONObject rating_obj = json_ratings.getJSONObject(i);
                Double r = rating_obj.getDouble("rating");
                int attempts = rating_obj.has("attempts") ? rating_obj.getInt("attempts") : rating_obj.getInt("number_done");

                int correct = rating_obj.has("correct") ? rating_obj.getInt("correct") : rating_obj.getInt("number_correct");

                int rating_id = (rating_obj.has("problem_set_id")) ? rating_obj.getInt("problem_set_id") : rating_obj.getInt("rating_subtype");

                String name = rating_obj.getString("problem_set_name");
                // Without percent_success it uses the fraction correct/attempts, or 0 when
                // attempts is 0; 7 of 10 gives 0.7.
                Double success = rating_obj.optDouble("percent_success", attempts == 0 ? 0 : (float) correct / (float) attempts);
                Double seconds = rating_obj.getDouble("av_seconds");
                add(new Node(r, attempts, correct, rating_id, name, success, seconds));
            }
        } catch (JSONException e) {
            Log.v(TAG, String.format("Error parsing json in RatingsList (%s): %s", e.toString(), e.getMessage()));
        }

    }

}
