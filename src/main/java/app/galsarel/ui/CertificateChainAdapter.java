package app.galsarel.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.security.galsarel.CertificateInfo;
import com.garrobex.security.trustmgr.ValidationSeverity;
import com.garrobex.security.trustmgr.ValidationWarnings;

/**
 * Adapter displaying the certificate chain, to navigate (scroll) through the chain.
 */
public class CertificateChainAdapter extends BaseAdapter
	{
	private Context context;
	private LayoutInflater inflater;
	private final ChainValidation validation;
	
	// whether a detailed chain with warnings/trust summaries should be shown
	// (otherwise only the list of common names)
	private final boolean detailed;
	
	// a detailed chain will have an extra row, for the chain-wide warnings/trust summary,
	// if and only if chain-wide warnings exist
	private final boolean hasExtraRow;

	/**
	 * Constructor. 
	 * 
	 * @param context Application context
	 * @param validation Certificate chain with validation result/status
	 * @param detailed Is detailed (with warnings/trust summary) chain or short (just subject names) chain displayed
	 * @param hasWarnings Whether there are chain-wide warnings
	 */
	public CertificateChainAdapter(Context context, ChainValidation validation, boolean detailed, boolean hasWarnings)
		{
		this.context = context;
		this.validation = validation;
		this.detailed = detailed;
		// Short mode never gets the extra row, even when hasWarnings is true, so short-mode
		// positions always map one to one onto chain indices.
		this.hasExtraRow = detailed && hasWarnings;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	@Override
	public int getCount()
		{
		int result = validation.getChain().size();
		// For example, a chain of 3 with chain-wide warnings in detailed mode gives 4 rows, and
		// the last row, at position 3, shows the common warnings.
		return hasExtraRow ? result + 1 : result; 
		}

	@Override
	public Object getItem(int position)
		{
		// Only chain positions are valid here; the extra row's position equals the chain size.
		return validation.getChain().get(position);
		}

	@Override
	public long getItemId(int position)
		{
		return position;
		}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
		{
		View result;
		if (detailed)
			{
			// create the detailed view, with certificate common names and status summary icons
			result = inflater.inflate(LayoutRes.chainItemDetailed, null);
			// get the appropriate certificate name for the position
    		TextView text = (TextView) result.findViewById(ViewId.chainName);
    		// A position at or past the chain size can only be the extra row, which exists only
    		// when hasExtraRow is set.
    		boolean isCertRow = position < validation.getChain().size();
    		if (isCertRow)
    			{
    			// this is a certificate row
    			text.setText(validation.getChain().get(position).getCommonName());
    			}
    		else
    			{
    			// this is the extra row
    			text.setText(context.getResources().getString(StringRes.commonChainLabel));
    			}
    		
    		// set the trust summary
    		ImageView statusIcon = (ImageView) result.findViewById(ViewId.statusIcon);
    		// Per-certificate warnings are looked up by the chain index, which relies on
    		// ChainValidation keeping both lists parallel.
    		final ValidationWarnings warnings =	isCertRow ?
    				validation.getChainWarnings().get(position) :
    				validation.getCommonWarnings();
    				
    		// An empty warning set shows the neutral gray icon instead of a severity icon.
    		if (warnings.isEmpty())
    			{
        		ValidationDisplay.markNeutral(statusIcon);
    			}
    		else
    			{
    			// at least one warning; display a status summary
        		ValidationSeverity severity = warnings.getHighestSeverity();
        		statusIcon.setImageResource(ValidationDisplay.getSeverityIcon(severity));
        		statusIcon.setColorFilter(ValidationDisplay.getSeverityColor(severity).intValue());
        		statusIcon.setAlpha(0.9f);
    			}
			}
		else
			{
			// in short mode, just show the certificate subject names
			result = inflater.inflate(LayoutRes.chainItem, null);
    		TextView text = (TextView) result.findViewById(ViewId.chainItemName);
    		text.setText(validation.getChain().get(position).getCommonName());
			}
		return result;
		}
	}
