/*
 * List of problem sets with a lookup of leaf names by id and a JSON string form.
 */
package app.puzzle;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProblemSetList extends ArrayList<ProblemSet> {

    private static final String TAG = ProblemSetList.class.getName();

    /**
     * Returns the name of the first leaf set with this id. Non-leaf entries with the id are
     * skipped, and null is returned when nothing matches.
     */
    public String findNameById(int id) {
        for(int i=0; i<size(); i++) {
            if(get(i).getId() == id && get(i).isLeaf()) {
                return get(i).getName();
            }
        }
        return null;
    }

    /**
     * Builds {"problemsets":[{"id","level","isleaf","name"},...]} in list order. On a
     * JSONException it logs and returns null instead of text.
     */
    @Override
    public String toString() {
        String res;
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < size(); i++) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("id", get(i).getId());
                jsonObj.put("level", get(i).getLevel());
                jsonObj.put("isleaf", get(i).isLeaf());
                jsonObj.put("name", get(i).getName());
                jsonArray.put(jsonObj);
            }
            json.put("problemsets", jsonArray);
            res = json.toString();
        } catch(JSONException e) {
            Log.v(TAG, String.format("Error constructing json in saveResult (%s): %s", e.toString(), e.getMessage()));
            res = null;
        }
        return res;
    }
}
