/*
 * Shows the learners in a roster that pass a caller's phone-number filter as a multi-choice
 * dialog. It hands fresh copies of the ticked entries to a callback. `candidates`, `labels` and
 * the `checked` array are index-aligned and shared by the item listener, the confirm handler and
 * the optional tick-all button. The confirm button starts disabled and is enabled only once
 * something is ticked. When no learner passes the filter, only a message dialog is shown and the
 * callback is never called.
 */
package za.co.renvolia;

import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LearnerSelection {
	private LearnerSelection() {
	}

	/**
	 * Receives a new array of the ticked learners in roster order; it runs inside
	 * `application.safe`, so it may throw.
	 */
	interface Selected {
		void open(JSONArray learners) throws Exception;
	}

	/**
	 * Called once per roster entry with that entry's "phone" string; true keeps the learner in the
	 * dialog.
	 */
	interface Filter {
		boolean include(String phone) throws Exception;
	}

	/**
	 * Default overload for picking learners for a later session: labels show names only and there
	 * is no tick-all button.
	 */
	static void choose(MainActivity application, JSONArray roster, Filter include, Selected selected)
			throws Exception {
		choose(application, roster, include, selected, "Merk die leerlinge wat later skryf",
				"Geen leerlinge beskikbaar vir \u2019n latere sessie nie.", false);
	}

	static void choose(
			MainActivity application,
			JSONArray roster,
			Filter include,
			Selected selected,
			String title,
			String blankMessage,
			boolean approval
	) throws Exception {
		List<JSONObject> candidates = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		// Every roster entry needs "phone" and "name" strings; `getString` throws on a missing
		// key, so a bad entry aborts before any dialog appears.
		for (int index = 0; index < roster.length(); index++) {
			JSONObject learner = roster.getJSONObject(index);
			if (include.include(learner.getString("phone"))) {
				candidates.add(learner);
				// In approval mode a label reads "name · phone", so learners with the same name
				// can be told apart.
				labels.add(learner.getString("name") + (approval ? " \u00b7 "
						+ learner.getString("phone") : ""));
			}
		}
		if (candidates.isEmpty()) {
			new AlertDialog.Builder(application).setMessage(blankMessage)
					.setPositiveButton("OK", null).show();
			return;
		}
		boolean[] checked = new boolean[candidates.size()];
		AlertDialog.Builder dialog = new AlertDialog.Builder(application).setTitle(title)
				.setMultiChoiceItems(labels.toArray(new String[0]), checked, (pickerDialog, index, value) -> {
					checked[index] = value;
					// The confirm button is only enabled while at least one learner is ticked.
					boolean anySelected = false;
					for (boolean item : checked) {
						anySelected |= item;
					}
					((AlertDialog) pickerDialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(anySelected);
				}).setNegativeButton("Kanselleer", null).setPositiveButton(
				approval ? "Keur gekose aansoeke goed" : "Gaan voort",
				(pickerDialog, button) -> application.safe(() -> {
					JSONArray chosen = new JSONArray();
					for (int index = 0; index < candidates.size(); index++) {
						if (checked[index]) {
							// Rebuilding each learner from its JSON text gives the callback
							// separate objects, so its edits leave the roster entries unchanged.
							chosen.put(new JSONObject(candidates.get(index).toString()));
						}
					}
					selected.open(chosen);
				}));
		if (approval) {
			// Registered with a null listener only so that the button exists; its real handler is
			// attached after `show()`.
			dialog.setNeutralButton("Merk almal", null);
		}
		// `getButton` returns null until the dialog is shown, so all button wiring below has to
		// come after this call.
		AlertDialog alert = dialog.show();
		if (approval) {
			// Replaces the default listener so the dialog stays open after ticking everyone.
			alert.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(button -> {
				Arrays.fill(checked, true);
				for (int index = 0; index < checked.length; index++) {
					// The array and the on-screen ticks are kept separately, so both are set here.
					alert.getListView().setItemChecked(index, true);
				}
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			});
		}
		// Nothing is ticked initially, so confirming with an empty selection is blocked.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}
}
