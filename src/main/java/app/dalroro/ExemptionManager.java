package app.dalroro;

import android.content.Context;
import android.util.Log;

import app.dalroro.ExemptionDatabase.ExemptionRow;

import com.garrobex.security.dalroro.CertificateExemptionManagerException;
import com.garrobex.security.dalroro.CertificateScope;
import com.garrobex.security.trustmgr.CertificateUsageType;
import com.garrobex.security.trustmgr.PeerIdentity;
import com.garrobex.security.trustmgr.ValidationResult;

import java.security.cert.Certificate;
import java.util.List;
import java.util.ListIterator;

/**
 * Matches stored certificate exemptions against an application group, a certificate scope and,
 * optionally, a validation result.
 */
public class ExemptionManager {

	static private ExemptionManager instance;
	static private ExemptionDatabase database;

	private Context context;

	/**
	 * Only the first caller's context is kept; contexts passed later are ignored.
	 */
	static public ExemptionManager getInstance(Context context) {

		if (null == instance) {
			instance = new ExemptionManager(context);
		}
		return instance;
	}

	private ExemptionManager(Context context) {
		this.context = context;
		database = ExemptionDatabase.getInstance(context);
	}

	private String appScopeKey(CertificateScope scope) {

		String appScope;
		appScope = scope.getApplicationScope();
		if (null == appScope) {
			// Placeholder that gives queryRows the non-null application scope it requires, and
			// stores the same key on insert.
			appScope = "NOT_SET";
		}
		return appScope;
	}

	private String peerKey(CertificateScope scope) {

		String peerKey;
		PeerIdentity peerId;
		peerId = scope.getPeerIdentity();
		if (null == peerId) {
			peerKey = "NOT_SET";
		} else {
			// Key has the form "<type>:<encoded>". add() stores it and queryMatching filters on
			// it, so both must build it here.
			peerKey = peerId.getType() + ":" + peerId.getEncoded();
		}
		return peerKey;
	}

	/**
	 * Folds newResult's common and per-certificate warnings into existingResult, which is modified
	 * in place. Returns the serialised form for storage.
	 */
	private String mergeResults(ValidationResult existingResult, ValidationResult newResult) {

		List<? extends Certificate> certs;

		existingResult.addCommonWarnings(newResult.getCommonWarnings());
		certs = newResult.getCertificatePath().getCertificates();
		for (int i = 0; i < certs.size(); ++i) {
			existingResult.addCertificateWarnings(certs.get(i),
					newResult.getCertificateWarnings(certs.get(i)));
		}
		return existingResult.toString();
	}

	/**
	 * Query the DB once for all peers within same (app group, application scope)
	 * @param scopeNoPeer scope whose application scope is used, any peer matches
	 */
	private List<ExemptionRow> queryAllPeers(ApplicationGroup group, CertificateScope scopeNoPeer)
			throws CertificateExemptionManagerException {

		// The fresh scope carries only the application scope. Match-all-peer drops the PeerName
		// filter, and the null result drops the peer-certificate and result checks.
		CertificateScope scope = new CertificateScope(scopeNoPeer.getApplicationScope());
		scope.setMatchAllPeer(true);

		return queryMatching(group, scope, null);
	}

	/**
	 * Query the DB for rows of the given scope, then drop those not matching
	 * the group, the usage type or the validation result
	 */
	private List<ExemptionRow> queryMatching(ApplicationGroup group,
											 CertificateScope scope,
											 ValidationResult result) throws CertificateExemptionManagerException {
		List<ExemptionRow> rows;
		String appScope;
		String peerKey;
		String peerId;

		appScope = appScopeKey(scope);
		// A null peer key or peer id leaves that column unfiltered in queryRows.
		peerKey = scope.isMatchAllPeer() ? null : peerKey(scope);
		if(null != result){
			peerId = PeerCertificateIds.toPeerId(result.getPeerCertificate());
		}
		else {
			peerId = null;
		}
		rows = database.queryRows(appScope, peerKey, peerId);

		// now iterate over the returned rows & drop those that don't match
		if (!rows.isEmpty()) {
			ListIterator<ExemptionRow> iterator = rows.listIterator();
			while (iterator.hasNext()) {
				ExemptionRow row = iterator.next();
				ApplicationGroup candidateGroup = row.getGroup();
				// Filters run in this order: group version, group membership, usage type, and
				// then, only when a result is given, certificate path, result usage type and
				// presented peer identity.
				if (group.getVersion() != candidateGroup.getVersion()) {
					iterator.remove();
					continue;
				} else if (!group.getDigest().equalsIgnoreCase(row.getGroupId()) && !row.getGroup().isCoveredBy(group)) {
					/*
					If this candidate's digest does NOT exactly match that of the passed-in
					group, and ALSO the full set of certs from our candidate is NOT a subset of the
					passed-in group's set of certs, then we will discard this DB record.

					In matching operation, the passed-in set of certs is the one we consider the
					"superset". After all, we're basing our match on set-subset relationships.

					Therefore, if the passed-in set of certs does NOT represent a superset of this
					candidate cert set, then do not consider it a match
					 */
					iterator.remove();
					continue;
				} else if (!scope.getCertificateUsageType().encode()
						.equalsIgnoreCase(CertificateUsageType.ANY.encode())
						&& !row.getUsageType().equalsIgnoreCase(
								CertificateUsageType.ANY.encode())
						&& !scope.getCertificateUsageType().encode()
								.equalsIgnoreCase(row.getUsageType())) {
					// Reached only when neither side is ANY and the encoded usage types differ.
					iterator.remove();
					continue;
				} else if (null != result) {
					if (row.getValidationResult().getCertificatePath().equals(result.getCertificatePath()) == false) {
						iterator.remove();
						continue;
					} else if (row.getValidationResult().getCertificateUsageType()
							.compareTo(result.getCertificateUsageType()) != 0) {
						iterator.remove();
						continue;
					} else {

						try {
							if (!row.getValidationResult().getPresentedPeerIdentity()
									.equals(result.getPresentedPeerIdentity())) {
								iterator.remove();
								continue;
							}
						} catch (NullPointerException npe) {
							// A null identity ends up here. The row is kept only when both
							// identities are null.
							if (null != row.getValidationResult().getPresentedPeerIdentity()
									|| null != result.getPresentedPeerIdentity()) {
								iterator.remove();
							}
						}
					}
				}
			}
		}
		return rows;
	}

	/**
	 * Adds a new exemption for the certificates from the given app group
	 * if no matching one is in the DB, otherwise merges the new result into the first matching exemption.
	 * This is an idempotent operation, no error is thrown if an exemption already existed
	 */
	public void add(int appGroup, CertificateScope scope, ValidationResult result)
			throws CertificateExemptionManagerException {

		ApplicationGroup group;

		Log.d("certmgr:dalroRoSvc:CertificateExemptionServiceImpl", "add()");
		if (scope == null || result == null) {
			throw new CertificateExemptionManagerException("Invalid input parameters");
		}

		// appGroup is used as a uid. The group is rebuilt from that uid's current signing
		// certificates on every call.
		group = new ApplicationGroup(context, appGroup);
		List<ExemptionRow> rows = queryMatching(group, scope, result);
		if (rows.isEmpty()) {
			Log.d("certmgr:dalroRoSvc:CertificateExemptionServiceImpl",
					"retrieveRows() returned nothing, inserting row");
			// No match, so a new row is inserted, keyed by group digest, scope keys and peer
			// certificate id.
			database.insertRow(group.encode(), group.getDigest(), appScopeKey(scope),
					scope.getCertificateUsageType().toString(), peerKey(scope),
					PeerCertificateIds.toPeerId(result.getPeerCertificate()), result.toString());
		} else {
			Log.d("certmgr:dalroRoSvc:CertificateExemptionServiceImpl",
					"retrieveRows() returned " + rows.size() + " rows, updating 1st row");
			// Rows come back in Id order, so the oldest match receives the merge and any other
			// matches stay unchanged.
			ExemptionRow row = rows.get(0);
			database.updateValidationResult(row.getId(), mergeResults(row.getValidationResult(), result));
		}
	}

	/**
	 * Close the DB
	 */
	public void close() {
		database.close();
	}

	/**
	 * Check if an exemption already exists.
	 * Use a match algorithm based on equality and set-subset relationships.
	 * For app group, an existing group must either have the same digest or
	 * be a subset of passed-in group.
	 * For app scope, usage type, peer name, and the validation result, an exact
	 * match is required. If not the search fails.
	 * @return true if a matching exemption covers all of the result's warnings, false otherwise
	 */
	public boolean exists(int appGroup, CertificateScope scope, ValidationResult result)
			throws CertificateExemptionManagerException {

		ApplicationGroup group;
		List<ExemptionRow> rows;

		Log.d("certmgr:dalroRoSvc:CertificateExemptionServiceImpl", "exists()");
		if (scope == null || result == null) {
			throw new CertificateExemptionManagerException("Invalid input parameters");
		}

		group = new ApplicationGroup(context, appGroup);

		rows = queryMatching(group, scope, result);
		if (rows.isEmpty()) {
			return false;
		}

		ListIterator<ExemptionRow> iterator = rows.listIterator();
		while (iterator.hasNext()) {
			// One matching row whose warnings cover the result's warnings is enough.
			if (warningsCovered(iterator.next().getValidationResult(), result)) {
				return true;
			}
		}
		return false;
	}

/**
 * Return true if the exemption's warnings covers all of the passed-in result's warnings
 * @param exemptionResult warnings from the exemption
 * @param result passed-in result with its own set of warnings
 * @return true if exemptionResult's warnings is the same or a superset of result's warnings
 */
	private boolean warningsCovered(ValidationResult exemptionResult, ValidationResult result) {

		List<? extends Certificate> certs;

//check common warnings
		if(!exemptionResult.getCommonWarnings().exists(result.getCommonWarnings())) {
			return false;
		}
		// Only certificates on the result's path are checked; extra warnings in the exemption do
		// not matter.
		certs = result.getCertificatePath().getCertificates();
		for (int i = 0; i < certs.size(); ++i) {
			if(!exemptionResult.getCertificateWarnings(certs.get(i)).exists(result.getCertificateWarnings(certs.get(i)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes the exemptions matching the given certificate.
	 * Use a match algorithm based on equality and set-subset relationships.
	 * For app group, an existing group must either have the same digest or
	 * be a subset of passed-in group.
	 * For app scope, usage type, peer ID, and the validation result, an exact
	 * match is required.
	 * This is an idempotent operation, no error is thrown if no matching exemption was found.
	 */
	public void remove(int appGroup, CertificateScope scope, ValidationResult result)
			throws CertificateExemptionManagerException {

		ApplicationGroup group;

		Log.d("certmgr:dalroRoSvc:CertificateExemptionServiceImpl", "remove()");
		if (scope == null || result == null) {
			throw new CertificateExemptionManagerException("Invalid input parameters");
		}

		group = new ApplicationGroup(context, appGroup);
		// Every matching row is deleted, not only the first; when nothing matches, nothing is
		// deleted.
		database.deleteRows(queryMatching(group, scope, result));
	}

	/**
	 * Removes all exemptions for the given application scope, for any peer.
	 * Assumes match with either exact application group or subset of application group.
	 * @param scope the certificate scope previously granted an exemption, using add()
	 */
	public void removeAll(int appGroup, CertificateScope scope) throws CertificateExemptionManagerException {

		ApplicationGroup group;

		Log.d("certmgr:dalroRoSvc:CertificateExemptionServiceImpl", "removeAll()");
		if (scope == null) {
			throw new CertificateExemptionManagerException("Invalid input parameters");
		}

		group = new ApplicationGroup(context, appGroup);
		// Peer and validation result are ignored, so exemptions for every peer under this
		// application scope with a covered group are deleted.
		database.deleteRows(queryAllPeers(group, scope));
	}

	/**
	 * @return the number of exemptions matching the given parameters
	 */
	public int rowCount(int appGroup, CertificateScope scope) throws CertificateExemptionManagerException {
		Log.d("certmgr:dalroRoSvc:CertificateExemptionServiceImpl", "rowCount()");
		if (scope == null) {
			throw new CertificateExemptionManagerException("Invalid input parameters");
		}
		ApplicationGroup group = new ApplicationGroup(context, appGroup);
		// With no result, only group, usage type and, unless match-all-peer is set, the peer name
		// are compared.
		return queryMatching(group, scope, null).size();
	}
}
