package app.galsarel.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garrobex.security.galsarel.CertificateActivity;
import com.garrobex.security.galsarel.CertListAdapter;

/**
 * Fragment displaying a list of certificates.
 */
public class CertificateListFragment	extends Fragment
	{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
		{
		// obtain a reference to the list view
		View view = inflater.inflate(LayoutRes.listFragment, container, false);
		ListView listView = (ListView) view.findViewById(ViewId.certificateList);

		// create the certificate list adapter
		CertificateActivity activity = (CertificateActivity) getActivity();
		// The adapter is built from the activity alone; this fragment passes it no data of its
		// own.
		CertListAdapter certsAdapter =  new CertListAdapter(activity);

		// couple the adapter
		listView.setDivider(null);
		// A null divider together with zero height removes the separator lines between rows
		// entirely.
		listView.setDividerHeight(0);
		listView.setAdapter(certsAdapter);
		
		return view;
		}
	}
