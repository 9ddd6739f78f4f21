package app.galsarel.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.garrobex.security.galsarel.CertificateActivity;
import com.garrobex.security.trustmgr.ValidationSeverity;
import com.garrobex.security.trustmgr.ValidationWarnings;

import java.util.ArrayList;

/**
 * Fragment displaying a list of trust warnings.
 */
public class WarningsFragment extends Fragment implements AdapterView.OnItemSelectedListener
	{
	private WarningAdapter warningAdapter;
	private ChainValidation validation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		CertificateActivity activity =	(CertificateActivity) getActivity();
		validation = activity.getValidationInfo();
		
		View view = inflater.inflate(LayoutRes.warningsFragment, container, false);
		
		// create the chain adapter that displays the certificates in the chain
		Spinner chainSpinner = (Spinner) view.findViewById(ViewId.warningsSpinner);
		// Detailed rows without an extra row, so spinner positions equal chain indices and the
		// index found below can go straight to setSelection.
		CertificateChainAdapter chainAdapter = new CertificateChainAdapter(activity, validation, true, false);
		// listen to selection changes on the selector ui
		chainSpinner.setOnItemSelectedListener(this);
		// couple the chain adapter with the spinner
		chainSpinner.setAdapter(chainAdapter);

		// find the index of the certificate with the highest severity warning
		ArrayList<ValidationWarnings> chainWarnings = validation.getChainWarnings();
		int index = -1;
		boolean selectWarning = false;
		int severityIndex = 0;
		// Starting from IGNORE means only a severity more severe than IGNORE moves the selection;
		// otherwise selectWarning stays false and the default selection is kept.
		ValidationSeverity highestSeverity = ValidationSeverity.IGNORE;
		for (ValidationWarnings warnings : chainWarnings)
			{
			ValidationSeverity severity = warnings.getHighestSeverity();
			// Strictly more severe, so on a tie the earliest certificate in the chain wins.
			// Reaching CRITICAL ends the search early.
			if (severity.isMoreSevere(highestSeverity))
				{
				// more severe warning found
				highestSeverity = severity;
				index = severityIndex;
				selectWarning = true;
				// stop looking if a critical severity is reached
				if (severity == ValidationSeverity.CRITICAL)
					break;
				}
			severityIndex++;
			}
		
		if (selectWarning)
			{
			// select the certificate with the most severe warning
			chainSpinner.setSelection(index);
			}
		
		// create the warning adapter
		ListView warningsList = (ListView) view.findViewById(ViewId.warningsList);
		// warningAdapter is assigned only after the spinner is set up, so onItemSelected checks
		// for null in case a selection arrives before this line.
		this.warningAdapter = new WarningAdapter(activity, activity.getValidationInfo());
		
		warningsList.setAdapter(this.warningAdapter);
		
		return view;
		}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
		// on selecting an item on the spinner, trigger certificate selection on the warning list
		if (warningAdapter != null)
			{
			warningAdapter.select(position);
			}
		}

	@Override
	public void onNothingSelected(AdapterView<?> arg0)
		{
		}
	}
