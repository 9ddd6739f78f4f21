package app.galsarel.ui;

import com.garrobex.infrastructure.R;

/**
 * Aliases for the certificate screens' view ids; a button found under one name and compared under another shares one id.
 */
@SuppressWarnings("javadoc")
public final class ViewId
	{
	// CHECKSTYLE:OFF
	public static final int cancelButton = R.id.galsarel_cancel_button;
	public static final int cancel_button = R.id.galsarel_cancel_button;
	public static final int certificateList = R.id.galsarel_certificate_list;
	public static final int chainItemName = R.id.galsarel_chain_item_name;
	public static final int chainList = R.id.galsarel_chain_list;
	public static final int chainName = R.id.galsarel_chain_name;
	public static final int chainSpinner = R.id.galsarel_chain_spinner;
	public static final int common_name = R.id.galsarel_common_name;
	public static final int importItem = R.id.galsarel_import_item;
	public static final int issuer_label = R.id.galsarel_issuer_label;
	public static final int issuer_name = R.id.galsarel_issuer_name;
	public static final int label_text = R.id.galsarel_label_text;
	public static final int not_after_date = R.id.galsarel_not_after_date;
	public static final int not_after_label = R.id.galsarel_not_after_label;
	public static final int okButton = R.id.galsarel_ok_button;
	public static final int ok_button = R.id.galsarel_ok_button;
	public static final int pager = R.id.galsarel_pager;
	public static final int separator_text = R.id.galsarel_separator_text;
	public static final int single_value_text = R.id.galsarel_single_value_text;
	public static final int statusIcon = R.id.galsarel_chain_status_icon;
	public static final int status_icon = R.id.galsarel_status_icon;
	public static final int status_summary = R.id.galsarel_status_summary;
	public static final int status_text = R.id.galsarel_status_text;
	public static final int status_title = R.id.galsarel_status_title;
	public static final int tabs = R.id.galsarel_tabs;
	public static final int value_text = R.id.galsarel_value_text;
	public static final int warningDescription = R.id.galsarel_warning_description;
	public static final int warningIcon = R.id.galsarel_warning_icon;
	public static final int warningTitle = R.id.galsarel_warning_title;
	public static final int warningsList = R.id.galsarel_warnings_list;
	public static final int warningsSpinner = R.id.galsarel_warnings_spinner;
	// CHECKSTYLE:ON
	}
