package app.galsarel.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.Toast;

import com.garrobex.security.trustmgr.ValidationSeverity;
import com.garrobex.security.trustmgr.ValidationStatus;
import com.garrobex.security.trustmgr.ValidationWarning;

import java.text.DateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;

/**
 * Configuration of user-visible text fragments and icons.
 */
public class ValidationDisplay
	{
	/**
	 * Lookup tables from validation enums to resource ids or colors, filled once in the static
	 * block. Every getter below returns null for a key without an entry, so a caller that unboxes
	 * the result needs a mapped key.
	 */
	private static EnumMap<ValidationWarning.Type, Integer> typeTitles;
	private static EnumMap<ValidationWarning.Type, Integer> typeDescriptions;
	private static EnumMap<ValidationSeverity, Integer> severityIcons;
	private static EnumMap<ValidationSeverity, Integer> severityColors;
	private static EnumMap<ValidationStatus, Integer> statusIcons;
	private static EnumMap<ValidationStatus, Integer> statusColors;
	private static EnumMap<ValidationStatus, Integer> statusTitles;
	private static EnumMap<ValidationStatus, Integer> statusSummaries;
	private static HashMap<Integer, String> curveNames;
	
	static
		{
		// Titles and descriptions cover the same nine warning types, and WarningAdapter reads both
		// for a type. A type added to one map needs an entry in the other.
		typeTitles = new EnumMap<ValidationWarning.Type, Integer>(ValidationWarning.Type.class);
		typeTitles.put(ValidationWarning.Type.CR_REVOKED, StringRes.revokedTitle);
		typeTitles.put(ValidationWarning.Type.CR_UNKNOWN, StringRes.unknownTitle);
		typeTitles.put(ValidationWarning.Type.CR_UNCONFIGURED, StringRes.unconfiguredTitle);
		typeTitles.put(ValidationWarning.Type.CR_WARN_SERVER_NOT_AVAILABLE, StringRes.serverUnavailableTitle);
		typeTitles.put(ValidationWarning.Type.PKIX_UNTRUSTED, StringRes.untrustedTitle);
		typeTitles.put(ValidationWarning.Type.PKIX_INVALID_USAGE, StringRes.invalidUsageTitle);
		typeTitles.put(ValidationWarning.Type.PKIX_INVALID_NAME, StringRes.invalidNameTitle);
		typeTitles.put(ValidationWarning.Type.PKIX_INVALID_SIGNATURE, StringRes.invalidSignatureTitle);
		typeTitles.put(ValidationWarning.Type.PKIX_WARN, StringRes.warnTitle);

		typeDescriptions = new EnumMap<ValidationWarning.Type, Integer>(ValidationWarning.Type.class);
		typeDescriptions.put(ValidationWarning.Type.CR_REVOKED, StringRes.revokedDescription);
		typeDescriptions.put(ValidationWarning.Type.CR_UNKNOWN, StringRes.unknownDescription);
		typeDescriptions.put(ValidationWarning.Type.CR_UNCONFIGURED, StringRes.unconfiguredDescription);
		typeDescriptions.put(ValidationWarning.Type.CR_WARN_SERVER_NOT_AVAILABLE, StringRes.serverUnavailableDescription);
		typeDescriptions.put(ValidationWarning.Type.PKIX_UNTRUSTED, StringRes.untrustedDescription);
		typeDescriptions.put(ValidationWarning.Type.PKIX_INVALID_USAGE, StringRes.invalidUsageDescription);
		typeDescriptions.put(ValidationWarning.Type.PKIX_INVALID_NAME, StringRes.invalidNameDescription);
		typeDescriptions.put(ValidationWarning.Type.PKIX_INVALID_SIGNATURE, StringRes.invalidSignatureDescription);
		typeDescriptions.put(ValidationWarning.Type.PKIX_WARN, StringRes.warnDescription);

		// All three severities listed here have both an icon and a color.
		severityIcons = new EnumMap<ValidationSeverity, Integer>(ValidationSeverity.class);
		severityIcons.put(ValidationSeverity.CRITICAL, DrawableRes.criticalIcon);
		severityIcons.put(ValidationSeverity.WARNING, DrawableRes.warningIcon);
		severityIcons.put(ValidationSeverity.IGNORE, DrawableRes.ignoreIcon);

		severityColors = new EnumMap<ValidationSeverity, Integer>(ValidationSeverity.class);
		severityColors.put(ValidationSeverity.CRITICAL, Color.RED);
		// Color.rgb sets full alpha, so this is opaque orange 0xFFFF8500, the same value as the
		// WARNING status color.
		severityColors.put(ValidationSeverity.WARNING, Color.rgb(0xFF, 0x85, 0x00));
		severityColors.put(ValidationSeverity.IGNORE, Color.GRAY);

		statusIcons = new EnumMap<ValidationStatus, Integer>(ValidationStatus.class);
		// Statuses reuse the critical and warning drawables of the severities; only TRUSTED has
		// its own icon.
		statusIcons.put(ValidationStatus.CRITICAL, DrawableRes.criticalIcon);
		statusIcons.put(ValidationStatus.WARNING, DrawableRes.warningIcon);
		statusIcons.put(ValidationStatus.TRUSTED, DrawableRes.trustedIcon);

		statusColors = new EnumMap<ValidationStatus, Integer>(ValidationStatus.class);
		statusColors.put(ValidationStatus.CRITICAL, Color.RED);
		statusColors.put(ValidationStatus.WARNING, Color.rgb(0xFF, 0x85, 0x00));
		statusColors.put(ValidationStatus.TRUSTED, Color.rgb(0x00, 0x80, 0x00));
		
		statusTitles = new EnumMap<ValidationStatus, Integer>(ValidationStatus.class);
		statusTitles.put(ValidationStatus.CRITICAL, StringRes.criticalStatusTitle);
		statusTitles.put(ValidationStatus.WARNING, StringRes.warningStatusTitle);
		statusTitles.put(ValidationStatus.TRUSTED, StringRes.trustedStatusTitle);
		
		// TRUSTED has no summary, so getStatusSummary returns null for it.
		statusSummaries = new EnumMap<ValidationStatus, Integer>(ValidationStatus.class);
		statusSummaries.put(ValidationStatus.CRITICAL, StringRes.criticalSummary);
		statusSummaries.put(ValidationStatus.WARNING, StringRes.warningSummary);
		
		// Keys run from 1 to 18; any other id has no name in this table.
		curveNames = new HashMap<Integer, String>();
		curveNames.put(1, "sect163k1");
		curveNames.put(2, "sect163r2");
		curveNames.put(3, "sect233k1");
		curveNames.put(4, "sect233r1");
		curveNames.put(5, "sect239k1");
		curveNames.put(6, "sect283k1");
		curveNames.put(7, "sect283r1");
		curveNames.put(8, "sect409k1");
		curveNames.put(9, "sect409r1");
		curveNames.put(10, "sect571k1");
		curveNames.put(11, "sect571r1");
		curveNames.put(12, "secp160r1");
		curveNames.put(13, "secp192r1");
		curveNames.put(14, "secp224r1");
		curveNames.put(15, "secp256r1");
		curveNames.put(16, "secp384r1");
		curveNames.put(17, "secp521r1");
		curveNames.put(18, "wtls5");
		}
	
	/**
	 * Return the name of the specified named EC curve.
	 * 
	 * @param fieldId Curve identifier
	 * @return Returns the preregistered curve name, or null, if the identifier value is unknown.
	 */
	public static String getCurveName(int fieldId)
		{
		// Boxed lookup; an unregistered id returns null rather than throwing.
		return curveNames.get(Integer.valueOf(fieldId));
		}

	/**
	 * Utility function for converting dates to a user-friendly format.
	 * 
	 * @param date
	 * @return Textual representation of the date.
	 */
    public static String formatDate(Date date)
    	{
    	// A new formatter on each call, with medium date style and long time style, in the default
    	// locale and time zone.
    	DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG);
    	return df.format(date);
    	}
    
    /**
     * Obtain the icon resource for a trust status.
     * 
     * @param status
     * @return Icon resource Id.
     */
    public static Integer getStatusIcon(ValidationStatus status)
    	{
    	return statusIcons.get(status);
    	}

    /**
     * Obtain the color for a trust status.
     * 
     * @param status
     * @return Color value.
     */
    public static Integer getStatusColor(ValidationStatus status)
    	{
    	return statusColors.get(status);
    	}
    
    /**
     * Obtain the user-visible trust status summary description.
     *  
     * @param status
     * @return String resource Id.
     */
	public static Integer getStatusSummary(ValidationStatus status)
		{
    	return statusSummaries.get(status);
		}
	
    /**
     * Obtain the user-visible trust status/result heading.
     * 
     * @param status
     * @return String resource Id.
     */
    public static Integer getStatusTitle(ValidationStatus status)
    	{
    	return statusTitles.get(status);
    	}

    /**
     * Obtain the color for a severity heading/label.
     * 
     * @param severity
     * @return Color value.
     */
    public static Integer getSeverityColor(ValidationSeverity severity)
    	{
    	return severityColors.get(severity);
    	}

    /**
     * Obtain the icon corresponding to the severity of the warning.
     * 
     * @param severity
     * @return Icon resource Id.
     */
    public static Integer getSeverityIcon(ValidationSeverity severity)
    	{
    	return severityIcons.get(severity);
    	}

    /**
     * Obtain the description of a warning type.
     * 
     * @param type
     * @return String resource Id.
     */
    public static Integer getTypeDescription(ValidationWarning.Type type)
    	{
    	return typeDescriptions.get(type);
    	}
    
    /**
     * Obtain the user-visible name of the warning type.
     * 
     * @param type
     * @return String resource Id.
     */
	public static Integer getTypeTitle(ValidationWarning.Type type)
		{
    	return typeTitles.get(type);
		}

	/**
	 * Set the color/icon for 'no issues'.
	 * 
	 * @param statusIcon
	 */
	public static void markNeutral(ImageView statusIcon)
		{
		// 'No issues' reuses the warning drawable with a gray tint instead of the IGNORE icon. It
		// shares the IGNORE color but not its icon.
		statusIcon.setImageResource(DrawableRes.warningIcon);
		statusIcon.setColorFilter(Color.GRAY);
		}

	/**
	 * Display a message Toast
	 * 
	 * @param context Application context
	 * @param resId String resource Id of the message
	 */
	public static void showToast(Context context, int resId)
		{
		// The message is resolved to a string first; an unknown resource id throws
		// Resources.NotFoundException.
		Toast.makeText(context, context.getResources().getString(resId), Toast.LENGTH_SHORT).show();		
		}
	}
