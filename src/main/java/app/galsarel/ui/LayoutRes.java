package app.galsarel.ui;

import com.garrobex.infrastructure.R;

/**
 * Aliases for the certificate screens' layout ids.
 */
@SuppressWarnings("javadoc")
public final class LayoutRes
	{
	// CHECKSTYLE:OFF
	public static final int cert_detail_double_value = R.layout.galsarel_cert_detail_double_value;
	public static final int cert_detail_separator = R.layout.galsarel_cert_detail_separator;
	public static final int cert_detail_single_value = R.layout.galsarel_cert_detail_single_value;
	public static final int cert_item = R.layout.galsarel_cert_item;
	public static final int certificateActivity = R.layout.galsarel_certificate_activity;
	public static final int chainFragment = R.layout.galsarel_chain_fragment;
	public static final int chainItem = R.layout.galsarel_chain_item;
	public static final int chainItemDetailed = R.layout.galsarel_chain_item_detailed;
	public static final int listFragment = R.layout.galsarel_list_fragment;
	public static final int status_action_item = R.layout.galsarel_status_action_item;
	public static final int status_item = R.layout.galsarel_status_item;
	public static final int status_warning_item = R.layout.galsarel_status_warning_item;
	public static final int warningItem = R.layout.galsarel_warning_item;
	public static final int warningsFragment = R.layout.galsarel_warnings_fragment;
	// CHECKSTYLE:ON
	}
