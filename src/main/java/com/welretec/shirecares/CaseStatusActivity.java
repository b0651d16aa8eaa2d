/*
 * Builds the case status screen from data the application object already holds: the user's name, a
 * map of drug chemical names and the tracker records. It swaps in the case layout, then for each
 * tracker inflates a row, fills its texts through setRowText, appends that case's refill lines and
 * adds the row to the list. Nothing is fetched here, so the screen shows whatever the application
 * object holds at that moment.
 */
package com.welretec.shirecares;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welretec.shirecares.type.DrugDetails;
import com.welretec.shirecares.type.RefillDetails;
import com.welretec.shirecares.type.TrackerDetails;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tracker tab of a signed-in user: the status of each of the user's cases, as the portal last sent
 * them. Like the other tab screens it replaces the hosting activity's content view.
 */
public class CaseStatusActivity extends Fragment {

	private static final String[] STATUS_TEXTS = new String[5];
	static {
		STATUS_TEXTS[Constants.STATUS_DENIED] = "Denied";
		STATUS_TEXTS[Constants.STATUS_CLOSED] = "Closed";
		STATUS_TEXTS[Constants.STATUS_INCOMPLETE] = "Incomplete";
		STATUS_TEXTS[Constants.STATUS_INPROCESS] = "In process";
		STATUS_TEXTS[Constants.STATUS_APPROVED] = "Approved";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up through the activity from here on because its content view is
		// replaced, not this fragment's own view.
		getActivity().setContentView(R.layout.activity_case_status);
		ShireCaresApp appContext = (ShireCaresApp) getActivity().getApplicationContext();

		TextView profileName = (TextView) getActivity().findViewById(R.id.case_profile_name);
		if (appContext.isShowCaseProfileName && appContext.getuserDetails().getName() != null) {
			profileName.setText(appContext.getuserDetails().getName());
			profileName.setVisibility(View.VISIBLE);
			appContext.setHeaderFont(profileName);
		}

		DrugDetails drugDetails = appContext.getDrugDetails();
		// A missing map becomes an empty one, so every lookup below simply finds no chemical name.
		HashMap<String, String> chemicalNames = drugDetails.getDrugChemicalName() != null
				? drugDetails.getDrugChemicalName() : new HashMap<String, String>();
		LinearLayout caseList = (LinearLayout) getActivity().findViewById(R.id.case_list);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		for (TrackerDetails tracker : appContext.getTrackerDetails()) {
			// Inflated against the list for its layout parameters but not attached; the row is
			// added at the end, once filled.
			View row = inflater.inflate(R.layout.case_status_row, caseList, false);
			TextView caseId = (TextView) row.findViewById(R.id.case_id);
			caseId.setText(Constants.CASE_ID_HEADER + tracker.getCaseID());
			appContext.setHeaderFont(caseId);

			String drug = tracker.getDrugName();
			// Keys are drug names in lower case: drug "Abc" with "abc" mapped to "xyz" shows as
			// "Abc (xyz)"; with no entry, or an empty one, it shows as "Abc".
			String chemicalName = chemicalNames.get(drug.toLowerCase());
			if (chemicalName != null && chemicalName.length() > 0)
				drug += " (" + chemicalName + ")";
			setRowText(row, R.id.case_drug, drug, appContext);
			setRowText(row, R.id.case_physician, Constants.DOCTOR_PREFIX + tracker.getPhysicianName(), appContext);
			int status = tracker.getStatus();
			// The label is never empty, so this line always shows; a status outside 0 to 4 leaves
			// "Status: " with nothing after it.
			setRowText(row, R.id.case_status, "Status: " + (status >= 0 && status < STATUS_TEXTS.length ? STATUS_TEXTS[status] : ""), appContext);

			// Both dates give "Approved on A, expires on E", only the expiry gives "Expires on E",
			// and neither gives an empty text, which hides the view.
			String dates = "";
			if (tracker.getApprovedDate() != null && tracker.getApprovedDate().length() > 0)
				dates = "Approved on " + tracker.getApprovedDate();
			if (tracker.getExpiryDate() != null && tracker.getExpiryDate().length() > 0)
				dates += (dates.length() > 0 ? ", expires on " : "Expires on ") + tracker.getExpiryDate();
			setRowText(row, R.id.case_dates, dates, appContext);
			setRowText(row, R.id.case_reason, tracker.getReason() == null || tracker.getReason().length() == 0 ? "" : "Reason: " + tracker.getReason(), appContext);

			ArrayList<String> refills = new ArrayList<String>();
			if (tracker.getRefillsList() != null)
				for (RefillDetails refill : tracker.getRefillsList())
					refills.add("Refill " + refill.getRefillNo() + " sent on " + refill.getRefillSentDate());
			// The adapter only makes the views, each with no view to reuse; they go straight into
			// a plain LinearLayout, so a case without refills gets no lines.
			LinearLayout refillRows = (LinearLayout) row.findViewById(R.id.case_refills);
			RefillAdapter refillAdapter = new RefillAdapter(getActivity(), refills);
			for (int i = 0; i < refillAdapter.getCount(); i++)
				refillRows.addView(refillAdapter.getView(i, null, refillRows));
			caseList.addView(row);
		}
	}

	/**
	 * An empty text hides its view.
	 */
	private void setRowText(View row, int id, String text, ShireCaresApp appContext) {
		TextView view = (TextView) row.findViewById(id);
		view.setText(text);
		// Any text of length above zero, even spaces, keeps the view shown.
		view.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
		appContext.setDefaultFont(view);
	}
}
