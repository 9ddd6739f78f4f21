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
import com.garrobex.security.galsarel.CertificateInfo;
import com.garrobex.security.galsarel.CertificateAdapter;

import java.util.LinkedList;

/**
 * Fragment displaying a certificate chain.
 */
public class CertificateChainFragment extends Fragment implements AdapterView.OnItemSelectedListener
	{
	/**
	 * Holds the list adapter in both branches of onCreateView. onItemSelected forwards spinner
	 * positions to it.
	 */
	private CertificateAdapter adapter;
	private ChainValidation validation;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		CertificateActivity activity =	(CertificateActivity) getActivity();
		validation = activity.getValidationInfo();
		
		View view = inflater.inflate(LayoutRes.chainFragment, container, false);
		// obtain references to the chain selector spinner and chain list
		Spinner spinner = (Spinner) view.findViewById(ViewId.chainSpinner);
		ListView list = (ListView) view.findViewById(ViewId.chainList);
		
		// Without validation data the spinner gets neither an adapter nor a listener, so
		// onItemSelected is reached only from the else branch. In that branch the spinner adapter
		// is a local that shadows this field, and the field keeps the list adapter set below.
		if (validation == null)
			{
			// there is no validation information
			// display only the activity's certificate, with no chain or warnings
			LinkedList<CertificateInfo> certs = new LinkedList<CertificateInfo>();
			certs.add(activity.getCertificateInfo());
			adapter = new CertificateAdapter(activity, certs);
			// hide the spinner
			spinner.setVisibility(View.GONE);
			}
		else
			{
			// create the chain adapter and couple it with the spinner
			CertificateChainAdapter adapter = new CertificateChainAdapter(activity, validation, false, false);
	
			// connect via the OnItemSelected event
			spinner.setOnItemSelectedListener(this);
 
			// couple the chain adapter with the spinner
			spinner.setAdapter(adapter);

			// create the chain list
			this.adapter = new CertificateAdapter(activity, validation.getChain());
			}

		// couple the certificate adapter with the list
		list.setAdapter(adapter);
		
		return view;
		}
	
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
		// on selecting an item on the spinner, set the selected certificate for the
		// chain list adapter
		if (adapter != null)
			{
			// Spinner positions equal chain indices because the spinner adapter is built in short
			// mode, which never has an extra row.
			adapter.selectCertificate(position);
			}
		}

	@Override
	public void onNothingSelected(AdapterView<?> arg0)
		{
		}
	}
