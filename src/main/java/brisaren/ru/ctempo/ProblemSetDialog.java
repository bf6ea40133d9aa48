/*
 * Lets the user pick one problem set name from a single-choice list and reports the choice to the
 * hosting activity through ProblemSetListener. The names and the currently chosen name come from
 * the arguments bundle under "problemsets_name" and "current", and the matching entry is shown as
 * checked. onAttach binds the activity as the listener and onDetach clears it. Tapping an item
 * dismisses the dialog at once and passes that item's name; the cancel button only dismisses.
 */
package brisaren.ru.ctempo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;

import java.util.List;

import brisaren.ru.ctempoapp.R;

public class ProblemSetDialog extends DialogFragment {
    public interface ProblemSetListener {
        public abstract void onProblemSetSelected(String name);
    }

    private ProblemSetListener listener;

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays -1 when current is null or not in the list, which leaves no item checked.
        int selectedIndex = -1;
        Bundle args = getArguments();
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
        // The caller must put this list in the arguments, because the loop reads it without a null
        // check.
        List<String> problemSetNames = args.getStringArrayList("problemsets_name");
        String current = args.getString("current");
        for (int i = 0; i < problemSetNames.size(); i++) {
            String cur = problemSetNames.get(i);
            arrayAdapter.add(cur);
            // With duplicate names, the last matching index wins.
            if (cur.equals(current)) selectedIndex = i;
        } AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ct_selectproblemset_dialog_title)
                .setIcon(R.mipmap.ic_launcher)
                .setNegativeButton(R.string.ct_selectproblemset_dialog_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setSingleChoiceItems(arrayAdapter, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which is the tapped row's index, so getItem returns the name added at
                        // that position in the loop above.
                        listener.onProblemSetSelected(arrayAdapter.getItem(which));
                    }
                }); return b.create();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            listener = (ProblemSetListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + ProblemSetListener.class.getName());
        }
    }
}
