package app.galsarel.ui;

import android.content.Context;

import com.garrobex.security.dalroro.CertificateScope;
import com.garrobex.security.galsarel.CertificateInfo;
import com.garrobex.security.trustmgr.ValidationResult;
import com.garrobex.security.trustmgr.ValidationStatus;
import com.garrobex.security.trustmgr.ValidationWarnings;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Holder for validation result details (chain and trust status), unpacked for the UI.
 */
public class ChainValidation
	{
	private final ValidationResult result;
	/**
	 * chain and chainWarnings are parallel: index i in both lists refers to the same certificate
	 * of the path, in path order.
	 */
	private LinkedList<CertificateInfo> chain;
	private final ArrayList<ValidationWarnings> chainWarnings;
	private final ValidationWarnings commonWarnings;
	private Date referenceDate;
	private final ValidationStatus status;
	private final CertificateScope scope;
	private final Context context;
	/**
	 * A chain starts out rejected until setAccepted(true) is called.
	 */
	private boolean accepted = false;

	/**
	 * Constructor.
	 * 
	 * @param result Trust validation result
	 * @param scope The certificate scope used for validation
	 * @param applicationContext Application context
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ChainValidation(ValidationResult result, CertificateScope scope, Context applicationContext)
		{
		// chain, chainWarnings, commonWarnings and status are all read from result once, here in
		// the constructor.
		this.result = result;
		this.scope = scope;

		context = applicationContext;
		
		// Unpack all relevant information from the validation result to the
		// UI-friendly holder.
		List certificates = this.result.getCertificatePath().getCertificates();
		chain = new LinkedList<CertificateInfo>();
		chainWarnings = new ArrayList<ValidationWarnings>();
		for (Certificate cert : (List<Certificate>) certificates)
			{
			// Every certificate in the path must be X.509; any other type throws
			// ClassCastException.
			X509Certificate x509 = (X509Certificate) cert;
			chain.add(new CertificateInfo(x509, context));
			// add the warnings for this certificate
			chainWarnings.add(this.result.getCertificateWarnings(cert));
			}
		commonWarnings = this.result.getCommonWarnings(); 
		status = this.result.getStatus();
		referenceDate = this.result.getReferenceDate();
		// If the result has no reference date, the time this holder is built is used, so
		// WarningAdapter's validity checks compare against construction time.
		if (referenceDate == null)
			{
			referenceDate = new Date();
			}
		}

	/**
	 * Obtain the certificate scope used in the validation.
	 * @return Certificate scope.
	 */
	public CertificateScope getScope()
		{
		return scope;
		}

	/**
	 * Obtain the list of warnings for each certificate in the chain.
	 * @return List of certificate-specific warnings.
	 */
	public ArrayList<ValidationWarnings> getChainWarnings()
		{
		// Returns the field itself, not a copy. Callers index it in step with getChain.
		return chainWarnings;
		}

	/**
	 * Return the chain of X509 certificates, in the validation result.
	 * @return The chain of X509 certificates.
	 */
	public LinkedList<CertificateInfo> getChain()
		{
		// Returns the field itself, not a copy. Positions match getChainWarnings.
		return chain;
		}

	/**
	 * Obtain chain-wide validation warnings.
	 * @return Chain-wide validation warnings.
	 */
	public ValidationWarnings getCommonWarnings()
		{
		return commonWarnings;
		}

	/**
	 * Whether the chain was accepted by the user or not.
	 * @return User's acceptance state of the chain.
	 */
	public boolean isAccepted()
		{
		return accepted;
		}

	/**
	 * Obtain the date-time context of the validation (the current time if the result has none).
	 * @return The date-time context of the validation.
	 */
	public Date getReferenceDate()
		{
		return referenceDate;
		}

	/**
	 * Get the validation result.
	 * @return The validation result.
	 */
	public ValidationResult getResult()
		{
		return result;
		}

	/**
	 * Obtain the validation status.
	 * A shortcut for {@link ValidationResult#getStatus() result.getStatus()}
	 * @return The validation status.
	 */
	public ValidationStatus getStatus()
		{
		return status;
		}

	/**
	 * Defines the user's decisions to accept or reject the chain.
	 * @param accepted True - user trusts the connection, false - connection is to be rejected.
	 */
	public void setAccepted(boolean accepted)
		{
		this.accepted = accepted;
		}
	}
