package app.galsarel.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.security.galsarel.CertificateInfo;
import com.garrobex.security.trustmgr.ValidationWarning;
import com.garrobex.security.trustmgr.ValidationWarnings;

import java.util.ArrayList;
import java.util.Date;

/**
 * Warning list adapter.
 */
public class WarningAdapter extends BaseAdapter
	{
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Always holds the warnings of a single selection, either one certificate or the chain-wide
	 * set.
	 */
	private ArrayList<ValidationWarning> warnings;
	private final ChainValidation validation;
	/**
	 * Set by select for a certificate index and null until the first such selection. Selecting the
	 * common warnings leaves it unchanged.
	 */
	private CertificateInfo selectedChain;
	/**
	 * True while the chain-wide warnings are selected.
	 */
	private boolean commonSelected;
	
	/**
	 * Constructor.
	 * 
	 * @param context Application context
	 * @param validation Validation result
	 */
	public WarningAdapter(Context context, ChainValidation validation)
		{
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.validation = validation;
		// The chain must hold at least one certificate, or this throws IndexOutOfBoundsException.
		// The first certificate's warnings are shown until the spinner reports a selection.
		ValidationWarnings certWarnings = validation.getChainWarnings().get(0);
		warnings = new ArrayList<ValidationWarning>();
		// populate the warnings for the first certificate in the chain
		for (ValidationWarning warning : certWarnings)
			{
			warnings.add(warning);
			}
		}

	/**
	 * Select a certificate from the spinner.
	 * 
	 * @param certIndex Index of the certificate in the chain; an index past the chain selects the common warnings
	 */
	public void select(int certIndex)
		{
		ValidationWarnings warn;
		warnings.clear();
		commonSelected = certIndex >= validation.getChainWarnings().size();
		// An index at or past the number of certificates selects the chain-wide warnings, matching
		// the extra row of a detailed CertificateChainAdapter.
		if (certIndex < validation.getChainWarnings().size())
			{
			// a certificate is selected
			selectedChain = validation.getChain().get(certIndex);
			warn = validation.getChainWarnings().get(certIndex);
			}
		else
			{
			// common warnings are selected
			warn = validation.getCommonWarnings();
			}
		warnings = new ArrayList<ValidationWarning>();
		for (ValidationWarning warning : warn)
			{
			warnings.add(warning);
			}
		// Redraws the list with the new selection.
		this.notifyDataSetChanged();
		}

	/**
	 * Never returns 0: an empty selection still shows one row saying there are no warnings.
	 */
	@Override
	public int getCount()
		{
		// no warnings -> an extra 'no warnings' dummy row
		return warnings.isEmpty() ? 1 : warnings.size();
		}

	@Override
	public Object getItem(int position)
		{
		// Rows carry no item object; getView reads the warnings list directly.
		return null;
		}

	@Override
	public long getItemId(int position)
		{
		return position;
		}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
		{
		if (warnings.isEmpty())
			{
			// create the adapter item
			View view = inflater.inflate(LayoutRes.warningItem, null);
			
			// set the 'no warnings' messages
			TextView title = (TextView) view.findViewById(ViewId.warningTitle);
			title.setText(StringRes.noWarningsTitle);
			TextView description = (TextView) view.findViewById(ViewId.warningDescription);
			description.setText(StringRes.noWarningsDescription);
			
			final ImageView icon = (ImageView) view.findViewById(ViewId.warningIcon);
			ValidationDisplay.markNeutral(icon);
			
			return view;
			}

		// obtain the information on the warning at this position
		ValidationWarning warning = warnings.get(position);

		// create a new view for the warning row
		View result = inflater.inflate(LayoutRes.warningItem, null);

		// obtain references to the UI items in the warning row
		TextView title = (TextView) result.findViewById(ViewId.warningTitle);
		TextView description = (TextView) result.findViewById(ViewId.warningDescription);

		// set the user-visible description of the warning type
		if (warning.getType() == ValidationWarning.Type.PKIX_TIME_VALIDITY &&
				!commonSelected)
			{
			// validity date warning for a specific certificate; display details specific to
			// the certificate
			Date refDate = validation.getReferenceDate();
			// The certificate comes from the last certificate selection when there is one,
			// otherwise the first certificate of the chain, whose warnings are shown initially.
			CertificateInfo cert = selectedChain != null ? selectedChain : validation.getChain().get(0); 
			// A reference date before the start of validity is shown as not yet valid. Every other time-validity
			// warning is shown as expired with the end of validity.
			if (refDate.before(cert.getNotBefore()))
				{
				// certificate not yet valid
				title.setText(StringRes.notYetValidTitle);
				String startDate = ValidationDisplay.formatDate(cert.getNotBefore());

				description.setText(context.getResources().getString(StringRes.notYetValidDescription, startDate));
				}
			else
				{
				title.setText(StringRes.expiredTitle);
				String endDate = ValidationDisplay.formatDate(cert.getNotAfter());
				description.setText(context.getResources().getString(StringRes.expiredDescription, endDate));
				}
			}
		else
			{
			// set the descriptions and details based on the warning type
			title.setText(ValidationDisplay.getTypeTitle(warning.getType()).intValue());
			description.setText(ValidationDisplay.getTypeDescription(warning.getType()).intValue());
			}

		// set the severity icon and color
		ImageView iconView = (ImageView) result.findViewById(ViewId.warningIcon);
		// Icon and tint both follow this warning's own severity, with the same 0.9 alpha used on
		// the chain rows.
		iconView.setImageResource(ValidationDisplay.getSeverityIcon(warning.getSeverity()));
		iconView.setColorFilter(ValidationDisplay.getSeverityColor(warning.getSeverity()).intValue());
		iconView.setAlpha(0.9f);
		
		return result;
		}
	}
