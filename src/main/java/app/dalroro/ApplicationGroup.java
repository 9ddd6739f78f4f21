package app.dalroro;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.garrobex.security.dalroro.CertificateExemptionManagerException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application group puts a collection of signing certificates into a group,
 * together with a SHA-1 digest over those certificates.
 * A group is said to be covered by another group if the other group contains all of
 * this group's signing certificates, in the same order.
 */
public class ApplicationGroup {

	/**
	 * Stays null when construction fails, since both constructors log the error and do not rethrow
	 * it.
	 */
	private List<String> certs;
	/**
	 * Base64 (NO_WRAP) SHA-1 digest, set only by parseEncoded or loadSigningCerts.
	 */
	private String digest;
	/**
	 * Read from "ver" when decoding; set to 1 for groups built from a uid. queryMatching discards
	 * rows whose version differs from the passed-in group.
	 */
	private int version;

	/**
	 * Creates a group based on an existing encoded group (from the database)
	 * @param encodedString JSON-encoded group
	 */
	public ApplicationGroup(String encodedString) {
		try {
			certs = parseEncoded(encodedString);
		} catch (CertificateExemptionManagerException e) {
			Log.e("certmgr:dalroRoSvc:ApplicationGroup", "Unable to create ApplicationGroup from encodedString [" + encodedString + "]", e);
		}
	}

	/**
	 * Creates a group based on an existing uid (new exemption to be added to the database)
	 * @param uid the uid whose packages' signing certificates form the group
	 */
	public ApplicationGroup(Context context, int uid) {
		try {
			certs = loadSigningCerts(context, uid);
			version = 1;
		} catch (CertificateExemptionManagerException e) {
			Log.e("certmgr:dalroRoSvc:ApplicationGroup", "Unable to create ApplicationGroup for uid = " + uid, e);
		}
	}

	/**
	 * Determines if this group is covered by another group.
	 * @param that the group that may cover this one
	 * @return true if all of this group's certificates appear, in order, in the other group
	 */
	public boolean isCoveredBy(ApplicationGroup that) {
		List<String> thisCerts = getCerts();
		List<String> thatCerts = that.getCerts();

		// A longer list can never appear in order inside a shorter one.
		if (thatCerts.size() < thisCerts.size()) {
			return false;
		}

		// Ordered subsequence check: j only moves forward, so each cert must be found after the
		// previous match. Example: [A,C] is covered by [A,B,C], but [C,A] is not.
		int j = 0;
		for (int i = 0; i < thisCerts.size(); ++i) {
			boolean found = false;
			while (!found && j < thatCerts.size()) {
				String thisCert = thisCerts.get(i);
				String thatCert = thatCerts.get(j);
				if (thisCert.compareTo(thatCert) == 0) {
					found = true;
				}
				++j;
			}

			if (!found) {
				return false;
			}
		}
		return true;
	}

	public String encode() throws CertificateExemptionManagerException {
		JSONArray certsJson;
		JSONObject payload;

		certsJson = new JSONArray();
		payload = new JSONObject();
		// An empty group is rejected, so no row is ever encoded without certificates.
		if (certs.isEmpty()) {
			throw new CertificateExemptionManagerException("Unable to encode ApplicationGroup, no certs");
		}
		for (int i = 0; i < certs.size(); ++i){
			certsJson.put(certs.get(i));
		}

		try {
			// Stored form is {"ver":<version>,"data":[cert,...]}, with certs in list order.
			payload.put("ver", version);
			payload.put("data", certsJson);
		} catch (JSONException e) {
			throw new CertificateExemptionManagerException("Unable to encode signing certificates", e);
		}

		return payload.toString();
	}

	public List<String> getCerts() {
		return certs;
	}

	public String getDigest() {
		return digest;
	}

	public int getVersion() {
		return version;
	}

	private List<String> parseEncoded(String encodedString) throws CertificateExemptionManagerException {
		MessageDigest digester;

		try {
			digester = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new CertificateExemptionManagerException("Failed to digest signing certificates", e);
		}

		List<String> returnCerts = new ArrayList<String>();
		try {
			JSONObject payload = new JSONObject(encodedString);
			version = payload.getInt("ver");
			JSONArray certsJson = payload.getJSONArray("data");

			for (int i = 0; i < certsJson.length(); ++i) {
				String cert = certsJson.getString(i);
				returnCerts.add(cert);
				// This digest covers the decoded certificate bytes in list order, matching the
				// digest built from a uid.
				digester.update(Base64.decode(cert, Base64.NO_WRAP));
			}
		} catch (JSONException e){
			throw new CertificateExemptionManagerException("Unable to decode signing certificates", e);
		}
		// NO_WRAP keeps the digest on one line, so it compares as a plain string against
		// AppGroupId.
		digest = Base64.encodeToString(digester.digest(), Base64.NO_WRAP);
		return returnCerts;
	}

	/**
	 * Retrieves all packages for the given uid and extracts from their package information
	 * all signing certificates. These signing certificates are base64-encoded.
	 * @param uid the uid whose packages are examined
	 * @return list of base64-encoded certificates
	 */
	private List<String> loadSigningCerts(Context context, int uid) throws CertificateExemptionManagerException {
		MessageDigest digester;
		Signature[] signatures;
		PackageInfo packageInfo;

		if (context == null)  {
			throw new CertificateExemptionManagerException("Unable to retrieve signing certs, no context");
		}

		PackageManager manager = context.getPackageManager();
		if(null == manager) {
			throw new CertificateExemptionManagerException("Unable to retrieve signing certs, no PackageManager");
		}

		try {
			digester = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new CertificateExemptionManagerException("Failed to digest signing certs", e);
		}

		List<String> returnCerts = new ArrayList<String>();
		// Certs from every package sharing the uid are appended in the order the package manager
		// returns them, and that order is the group's order.
		String[] uidPackages = manager.getPackagesForUid(uid);
		if (uidPackages == null) {
			throw new CertificateExemptionManagerException("Unable to retrieve signing certs, no packages");
		}
		for (String uidPackage : uidPackages) {
			try {
				packageInfo = manager.getPackageInfo(uidPackage, PackageManager.GET_SIGNATURES);
			} catch (PackageManager.NameNotFoundException e) {
				throw new CertificateExemptionManagerException("Unable to retrieve signing certs, no signature", e);
			}
			signatures = packageInfo.signatures;
			for (Signature signature : signatures) {
					byte[] eachCert = signature.toByteArray();
					String stringCert = Base64.encodeToString(eachCert,Base64.NO_WRAP);
					returnCerts.add(stringCert);
					// This digest covers the raw certificate bytes, in the order they are added.
					digester.update(eachCert);
			}
		}
		digest = Base64.encodeToString(digester.digest(), Base64.NO_WRAP);
		return returnCerts;
	}

}
