/*
 * Bound Android service that checks whether each certificate in a chain has been revoked, through
 * OCSP or through a CRL proxy app set by policy. For OCSP, each adjacent pair of certificates is
 * first looked up in a local database cache. On a miss, a request is encoded natively, posted to
 * the certificate's embedded responders and then to the policy-configured responders, and the
 * decoded replies are cached with an expiry. The binder stub shares the native helper, the
 * database helper and the timeout and URL fields set in onCreate or in binder calls. Expired cache
 * records are purged when the service is destroyed.
 */
package com.garrobex.security.cr.svc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.security.cr.ICRAidlInterface;
import com.garrobex.security.cr.ParcelableCertificate;

import security.restriction.RestrictionClient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CertificateRevocationService extends Service {

	public static final String LOG_TAG = "certmgr:certRevSvc:CertificateRevocationService";
	private CertRevocationNative mCrNative;
	private OCSPDbHelper mOCSPDbHelper;
	/**
	 * Per-certificate results returned to clients are either one of these status values or an
	 * ErrorCodes value. STATUS_GOOD and ErrorCodes.SUCCESS are both 0.
	 */
	public static final int STATUS_GOOD = 0x00000000;
	public static final int STATUS_REVOKED = 0x00000001;
	public static final int STATUS_UNKNOWN = 0x00000002;
	public static final int STATUS_UNSUPPORTED = 0x00000003;
	private Thread mDelExpRecordThread;
	/**
	 * Set in milliseconds at the start of each OCSP chain request. Every HTTP connection made
	 * during that request reads it.
	 */
	private int mOcspTimeout;
	/**
	 * Filled from policy on the first OCSP request only, so later policy changes to the URL list
	 * are not picked up while the service lives.
	 */
	private String[] mOCSPServiceURL;
	private CertificateRevocationProxyCRL mProxyCRL;

	Context mContext;
	
	private final ICRAidlInterface.Stub mCrServiceBinder = new ICRAidlInterface.Stub() {
		
		@Override
		public int[] getOCSPCertChainStatus(final ParcelableCertificate[] certChain) {

			// Callers without every required permission get null instead of a status array.
			if( !checkPermissions() )
				return null;

			//get parameters
	        RestrictionClient client = RestrictionClient.getInstance(mContext);

	        // The policy gives the OCSP timeout in seconds; it is stored in milliseconds for the
	        // connect and read timeouts. A policy value of 0 makes both wait without limit.
	        mOcspTimeout = client.getOcspTimeout() * 1000; //ms

	        // Trimming first keeps a leading separator from producing an empty first token. An
	        // empty policy value yields a single empty string, which the responder loop skips.
	        if( mOCSPServiceURL == null )
	        	mOCSPServiceURL = client.getOcspServiceUrl().trim().split("[\r\n\\s]+"); 

			//convert to list of cert objects
					
			List<Cert> chain = new ArrayList<Cert>();
			// Each incoming certificate is wrapped once, so the issuer/target pairs below refer to
			// the same objects.
			for(int i = 0; i < certChain.length; i++) 	
					chain.add(new Cert(certChain[i].getCertBytes(), certChain[i].getCertBytes().length));

			// Position i is treated as the issuer of position i+1. A chain of n certificates
			// therefore yields n-1 pairs and n-1 result slots, and a one-certificate chain returns
			// an empty array.
			Map<Cert, Cert> certHierarchy = new LinkedHashMap<Cert, Cert>();
			int[] ocspStatus = new int[certChain.length - 1];

			int loopLength = certChain.length - 1;
			Log.i(LOG_TAG, "getOCSPCertChainStatus No of Certs =  " + certChain.length);
			for(int i = 0;i < loopLength; i++) {
				Cert issuerCert = chain.get(i);
				Cert targetCert = chain.get(i + 1);
				if(targetCert != null && issuerCert != null)
					certHierarchy.put(issuerCert,targetCert);
				else
					Log.e(LOG_TAG, "Error while extracting Certificate");

			}

			// Starts at -1 so the increment at the top of each pass gives slot 0 first. Insertion
			// order of the LinkedHashMap keeps slots aligned with chain positions.
			int certMapCount = -1;
			Set mCertHeirarchy = certHierarchy.entrySet();
			Iterator mapIterator = mCertHeirarchy.iterator();
			while(mapIterator.hasNext()) {
				certMapCount++;
				Map.Entry mapEntry = (Map.Entry) mapIterator.next();
				Cert issuerCert = (Cert) mapEntry.getKey();
				Cert targetCert = (Cert) mapEntry.getValue();
				Log.i(LOG_TAG, "targetCert " + targetCert.getByteArray().length);
				Log.i(LOG_TAG, "issuerCert " + issuerCert.getByteArray().length);
				CertId certId = null;
				//extracting CertId
				try {
					// A failure for one pair is recorded as INTERNAL_ERROR in its slot, and the
					// loop moves on to the remaining pairs.
					certId = mCrNative.getCertId(targetCert,issuerCert);
				} catch (Exception e) {
					Log.e(LOG_TAG, "INTERNAL_ERROR:Exception calling getCertId: " + e.getMessage());
					e.printStackTrace();
					ocspStatus[certMapCount] = ErrorCodes.INTERNAL_ERROR;
					continue;
				}
				if(certId == null) {
					Log.e(LOG_TAG, "INTERNAL_ERROR: CertId is null");
					ocspStatus[certMapCount] = ErrorCodes.INTERNAL_ERROR;
					continue;
				} 

				Log.i(LOG_TAG, "getCertId return code = " + String.format("%x", certId.getReturnCode()));
				if(certId.getReturnCode() != ErrorCodes.SUCCESS) {
					ocspStatus[certMapCount] = certId.getReturnCode();
				} else {

					//check if status in DB
					int sTemp = checkCertStatusInDb(certId);

					Log.i(LOG_TAG, "status of Cert in DB = " + String.format("%x", sTemp));
					// A cached status found in the database skips the network entirely.
					if(sTemp != ErrorCodes.STATUS_NOT_FOUND_IN_DB) {
						ocspStatus[certMapCount] = sTemp;
					} else {

						//cert status is not in Db, send to responder
						sTemp = getOnlineCertStatus(certId, targetCert, issuerCert);
						Log.i(LOG_TAG, "OCSP status of Cert = " + String.format("%x", sTemp));
						ocspStatus[certMapCount] = sTemp;
					}
				} 
			}

	        return ocspStatus;

		}
		
		@Override
		public int[] getProxyCRLCertChainStatus(final ParcelableCertificate[] certChain) {
			if( !checkPermissions() )
				return null;

			CertificateRevocationProxyCRL crlProxy = getProxyCRL();
			if( crlProxy != null )
				return crlProxy.getProxyCRLCertChainStatus(certChain);

			return null;
		}
		
		// Tries embedded responder URLs before configured ones and stops at the first definite
		// good or revoked answer. Otherwise an unknown answer from any responder wins over errors.
		// If no responder answers unknown, an error code is returned instead.
		private int getOnlineCertStatus(CertId certId, Cert targetCert, Cert issuerCert) {
			
			Cert [] tCertArray = { targetCert };
			int returnCode = 0;
			EncodedRequest encodeReq = null;
			
			try {
				encodeReq = mCrNative.ocspEncodeRequest(tCertArray,issuerCert);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(LOG_TAG, "INTERNAL_ERROR:Native Exception: "+ e.getMessage());
				return ErrorCodes.INTERNAL_ERROR;
			}
			if(encodeReq == null) {
				Log.e(LOG_TAG, "INTERNAL_ERROR: encodeReq==null");
				return ErrorCodes.INTERNAL_ERROR;
			}
			if(encodeReq.getRetCode() != ErrorCodes.SUCCESS) {
				return encodeReq.getRetCode();
			}

			//look for viable responder either embedded or configured

			boolean anyUnknown = false;
			int failReason = 0;

			// Example: with no embedded URL, failReason becomes OCSP_NO_CERT_URL (49551). Later
			// SERVER_UNAVAILABLE results from configured URLs do not replace it, because the
			// configured loop only fills an empty failReason.
			if (targetCert.getResponderUrl().length() == 0) {
				failReason = ErrorCodes.OCSP_NO_CERT_URL;
			}
			else {
				// Among embedded URLs the last non-unknown failure is kept, whereas among
				// configured URLs only the first is kept.
				String[] embed_ocsp_url = targetCert.getResponderUrl().trim().split("[\\s]+"); 
				for (String url : embed_ocsp_url) {

					if( url.length() != 0 ) {
						returnCode = callOcspResponder(certId, issuerCert, encodeReq, url);
						if( returnCode == STATUS_GOOD || returnCode == STATUS_REVOKED )
							return returnCode;
						
						if( returnCode == STATUS_UNKNOWN )
							anyUnknown = true;
						else // choose last reason if none are unknown.
							failReason = returnCode;
					}
				}
			}

			//loop through list
			for(String url : mOCSPServiceURL) {

				if( url.length() != 0 ) {
					returnCode = callOcspResponder(certId, issuerCert, encodeReq, url);
					//break out on first success condition
					if( returnCode == STATUS_GOOD || returnCode == STATUS_REVOKED )
						return returnCode;

					if( returnCode == STATUS_UNKNOWN )
						anyUnknown = true;
					else if( failReason == 0 )
						failReason = returnCode;
				}
			}

			if (anyUnknown)
				return STATUS_UNKNOWN;

			return failReason;
		}

		// The certificate passed in second position is what reaches native response decoding;
		// getOnlineCertStatus supplies the issuer there. An HTTP or transport error code is
		// returned directly, before any decoding.
		private int callOcspResponder(CertId certId, Cert targetCert, EncodedRequest encodeReq, String responderUrl) {            

			URL url;
			int returnCode = 0;
			Cert servResp;

			try {    			
				Log.i(LOG_TAG, "Contacting URL " + responderUrl);			
				url = new URL(responderUrl);
				HttpResponseData responseData = postRequestToResponder(url,encodeReq.getByteArray());
				returnCode = responseData.getErrCode();
				// The error code here can be an HTTP status such as 404, which callers treat as a
				// failure reason.
				if(returnCode != ErrorCodes.SUCCESS) {
					return responseData.getErrCode(); 
				}
				byte[] respDataBuffer = responseData.getRespData();
				servResp = new Cert(respDataBuffer, respDataBuffer.length);
			}catch (MalformedURLException e) {
				Log.e(LOG_TAG,"MalformedURLException: "+ e.getMessage());
				return ErrorCodes.MALFORMED_OCSP_URL;
			}catch (IOException e){
				Log.e(LOG_TAG, "INTERNAL_ERROR:IOException: "+ e.getMessage());
				e.printStackTrace();
				return ErrorCodes.INTERNAL_ERROR;
			}
			catch (Exception e){
				Log.e(LOG_TAG, "INTERNAL_ERROR:Exception: "+ e.getMessage());
				e.printStackTrace();
				return ErrorCodes.INTERNAL_ERROR;
			}

			// Decoding runs outside the try block, so its failures come back through the returned
			// code rather than as exceptions.
			returnCode = decodeOcspRespMsg(targetCert, encodeReq, servResp);
			if(returnCode == ErrorCodes.SUCCESS) {
				returnCode = getCertStatusFromServRespMsg(certId, servResp);
			}
			return returnCode;
		}

		// Returns an HttpResponseData whose error code is SUCCESS only when the reply is HTTP 200,
		// has the exact OCSP response content type and has a non-empty body. Errors thrown while
		// closing streams in finally propagate to the caller as IOException.
		private HttpResponseData postRequestToResponder(URL url, byte[] postBody) throws IOException {
			InputStream is = null;
			HttpURLConnection conn = null;
			HttpResponseData respData = new HttpResponseData();
			DataOutputStream os = null;
			respData.setErrCode(ErrorCodes.FAIL);
			try {
				conn = (HttpURLConnection) url.openConnection();
				Log.i(LOG_TAG, "postRequestToResponder open connection success");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setDefaultUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type","application/ocsp-request");
				conn.setRequestProperty("Content-Length",Integer.toString(postBody.length));
				conn.setRequestProperty("Pragma","no-cache");
				conn.setRequestProperty("Cache-Control","no-cache, no-store");
				conn.setRequestProperty("Accept","application/octet-stream, text/html,text/plain");
				// A zero timeout lets connect and read block indefinitely.
				conn.setConnectTimeout(mOcspTimeout);
				conn.setReadTimeout(mOcspTimeout);

				os = new DataOutputStream(conn.getOutputStream());
				os.write(postBody,0,postBody.length);
				os.flush();
				int iRespCode = conn.getResponseCode();
				// A non-200 status is passed through as the error code rather than mapped to an
				// ErrorCodes value.
				if (iRespCode != HttpURLConnection.HTTP_OK) {
					Log.e(LOG_TAG, "postRequestToResponder http resp code not ok" + conn.getResponseCode());
					respData.setErrCode(iRespCode);
					respData.setRespData(null);
					return respData;
				}

				Log.i(LOG_TAG, "postRequestToResponder resp len " + conn.getContentLength());

				String expContentType = "application/ocsp-response";
				String reqContentType = conn.getContentType();

				// Exact string match, so a content type carrying parameters such as a charset is
				// rejected.
				if (reqContentType != null && (reqContentType.equals(expContentType))) {
					is = conn.getInputStream();
					byte respbuffer[] = convertInputStreamToByteArray(is);
					if (respbuffer.length == 0) {
						Log.e(LOG_TAG, "postRequestToResponder content len is 0");
						// Thrown so the catch below maps it to SERVER_UNAVAILABLE, the same result
						// as an unexpected content type.
						throw new IOException("postRequestToResponder Content Length is 0");
					}
					respData.setErrCode(ErrorCodes.SUCCESS);
					respData.setRespData(respbuffer);
					return respData;
				} else {
					// unexpected content type
					conn.disconnect();
					Log.e(LOG_TAG, "Not Expected content type");
					throw new IOException("Not Expected content type");
				}
			} catch (UnknownHostException e) {
				Log.e(LOG_TAG, "UnknownHostException:" + e.getMessage());
				respData.setErrCode(ErrorCodes.SERVER_UNAVAILABLE);
				respData.setRespData(null);
			}
			catch (SocketTimeoutException e) {
				Log.e(LOG_TAG, "SocketTimeoutException:" + e.getMessage());
				respData.setErrCode(ErrorCodes.SERVER_UNAVAILABLE);
				respData.setRespData(null);
			} catch (IOException e) {
				Log.e(LOG_TAG, "IOException:" + e.getMessage());
				respData.setErrCode(ErrorCodes.SERVER_UNAVAILABLE);
				respData.setRespData(null);
			} finally {
				if (os != null) {
					os.close();
				}
				if (is != null) {
					is.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			return respData;
		}

		private int decodeOcspRespMsg(Cert targetCert,
									EncodedRequest encodeReq, Cert servResp) {
			int iRespCode = 0;
			try {
				iRespCode = mCrNative.ocspDecodeResponse(targetCert,encodeReq,servResp);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(LOG_TAG, "INTERNAL_ERROR:mCrNative.ocspDecodeResponse : "+ e.getMessage());
				return ErrorCodes.INTERNAL_ERROR;
			}

			return iRespCode;
		}

		private byte[] convertInputStreamToByteArray(InputStream inputStream) throws IOException {

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Reads one byte per call until end of stream, so the whole body is buffered in
			// memory.
			int size = inputStream.read();
			while (size != -1) {
				bos.write(size);
				size = inputStream.read();
			}
			return bos.toByteArray();
		}

		private int checkCertStatusInDb(CertId certId){
			int certStatus = -1;
			CertStatus status = null;
			try {
				status = mOCSPDbHelper.getCertStatusFromDb(certId);	
			} catch (Exception e) {
				e.printStackTrace();
				return ErrorCodes.STATUS_NOT_FOUND_IN_DB;
			}
			if(status == null) {
				Log.i(LOG_TAG, "checkCertStatusInDb certStatus null STATUS_NOT_FOUND_IN_DB");
				return ErrorCodes.STATUS_NOT_FOUND_IN_DB ;
			}
			else {
				certStatus = status.getStatus();
				Log.i(LOG_TAG, "Status found in Db = " + status.getStatus());
				return certStatus;
			}
		}

		private void addCertStatusToDb(CertStatus status, long expTime) {
			int iRetVal = ErrorCodes.FAIL;
			try {
				iRetVal = mOCSPDbHelper.addCertStatusToDb(status, expTime);
			}catch (Exception e) {
				e.printStackTrace();
				iRetVal = ErrorCodes.FAIL;
			}
			if(iRetVal != ErrorCodes.SUCCESS) {
				Log.e(LOG_TAG, "AddCertStatusToDb fails" + iRetVal);
			}
			else {
				Log.d(LOG_TAG, "AddCertStatusToDb Success");
			}
		}


		// Walks the response's single-certificate entries by index until the native side reports
		// TP_ERR_INVALID_INDEX. Every successful entry is cached, including entries for other
		// certificates. Only the entry matching certId sets the result, and a later match
		// overwrites an earlier one. With no match, the result is STATUS_NOT_FOUND_RESP_MESSAGE.
		private int getCertStatusFromServRespMsg(CertId certId, Cert servResp) {

            int certStatus = ErrorCodes.STATUS_NOT_FOUND_RESP_MESSAGE;
			int statusCount = 0;	        
			CertStatus crStatus = null;
			int returnCode = ErrorCodes.FAIL;

			while(true){

				try {
					crStatus = mCrNative.ocspGetCertStatus(statusCount,servResp);
				} catch (Exception e) {
					Log.e(LOG_TAG, "INTERNAL_ERROR:mCrNative.ocspGetCertStatus: "+ e.getMessage());
					e.printStackTrace();
					return ErrorCodes.INTERNAL_ERROR;
				}
				if(crStatus == null) {
					Log.e(LOG_TAG, "INTERNAL_ERROR: crStatus is null");
					return ErrorCodes.INTERNAL_ERROR; 
				}

				returnCode = crStatus.getReturnCode();

				if(returnCode == ErrorCodes.TP_ERR_INVALID_INDEX){
					Log.d(LOG_TAG, "returnCode==TP_ERR_INVALID_INDEX");
					break;
				}

				// Incremented before the match check so the next pass asks for the following entry
				// even when this one does not match.
				statusCount++;				
				if(certId.equals(crStatus.getCertId())) {
					if(returnCode != ErrorCodes.SUCCESS) {
						certStatus =  returnCode;
					} else {
						certStatus = crStatus.getStatus();
					}
                    Log.i(LOG_TAG, "Got the required Cert status  " + certStatus);
				}
				if(returnCode == ErrorCodes.SUCCESS) {
					//add to Db
                    addCertStatusToDb(crStatus, calculateExpTime(crStatus));
				}    
			}//while ends
			return certStatus;
		}

		// Works in epoch seconds and caps cache lifetime at one day. Example: with nextUpdate
		// 3600s ahead, expiry is nextUpdate; two days ahead, it is now+86400. With no nextUpdate
		// (0 or less), expiry is now+60. A nextUpdate already past gives an expiry in the past.
		private long calculateExpTime(CertStatus crStatus) {
			long curTime = System.currentTimeMillis()/1000;
            
            long expTime = ErrorCodes.FAIL;
            
			if(crStatus.getNextUpdate() > 0) {
				long timeDiff = crStatus.getNextUpdate() - curTime;
				if((timeDiff >= 86400))//24hrs
				{
					expTime = curTime + 86400;
				}
				else if (timeDiff < 86400)
				{
					expTime = crStatus.getNextUpdate();
				}
			} else {
				expTime = curTime + 60; // add a minute
			}
			return expTime;
		}

		/**
		 * Check for the correct permissions whilst handling the incoming AIDL messages
		 * 
		 * @return true if the check was passed, and false if not
		 */
		private boolean checkPermissions() {
			boolean checkPassed = false;
			
			// Uses the concierge's cached permission result, and every permission must be granted.
			if( ConciergeManager.getInstance().checkPermissionsCached(getApplicationContext()).getAllGranted() == false ) {
				Log.e(LOG_TAG, "Missing BBCI essential permissions");
			} else {
				checkPassed = true;
			}
			
			return checkPassed;
		}
		
		@Override
		public void clearCache() {
			// Without permissions the call returns without clearing anything and without
			// signalling an error.
			if(checkPermissions()) {
				mOCSPDbHelper.deleteDb();

				CertificateRevocationProxyCRL proxyCRL = getProxyCRL();
				if( proxyCRL != null )
					proxyCRL.clearCache();
			}
		} 
	};

	/**
	 * Synchronized so concurrent binder calls create at most one proxy. When the package or class
	 * from policy is empty, nothing is stored and the next call reads policy again.
	 */
	private synchronized CertificateRevocationProxyCRL getProxyCRL() {
		if( mProxyCRL == null ) {
			
			Log.d(LOG_TAG, "CertificateRevocationService getProxyCRLCertChainStatus() no crl proxy, calling restrictions to get service details");

	        RestrictionClient client = RestrictionClient.getInstance(mContext);
	        
			String crlPackageID = client.getProxyPackageId();
			String crlClass = client.getProxyClass();
			// Policy gives the CRL timeout in seconds; it is converted to milliseconds for the
			// proxy.
			int timeoutInMs = client.getCrlTimeout() * 1000;

			if( !crlPackageID.isEmpty() && !crlClass.isEmpty() ) {
				Log.d(LOG_TAG, "CertificateRevocationService getProxyCRLCertChainStatus() creating crl proxy, crlPackageID = " + crlPackageID + ", crlClass = " + crlClass + ", timeout(ms) = " + timeoutInMs);
				mProxyCRL = new CertificateRevocationProxyCRL(mContext, crlPackageID, crlClass, timeoutInMs);
				mProxyCRL.initialize();
			} else {
				Log.w(LOG_TAG, "CertificateRevocationService getProxyCRLCertChainStatus() cannot create crl proxy, crlPackageID or crlClass is empty String");
			}
		}

		return mProxyCRL;
	}

	@Override
	public IBinder onBind(Intent arg0) {

		// Every client binds to the same stub, so they share its cached URL list and proxy.
		return mCrServiceBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mCrNative = new CertRevocationNative();
        mOCSPDbHelper = new OCSPDbHelper(getApplicationContext());
        // The binder methods read mContext for restriction lookups, so it must be set before any
        // call arrives.
        mContext = this;
	}

	@Override
	public void onDestroy() {
		// The purge thread is joined before the database helper is closed, so deletion never runs
		// on a closed database.
		deleteExpiredRecordsFromDb();
		try {
			mDelExpRecordThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.i(LOG_TAG, "del thread joined");
		mOCSPDbHelper.close();
		if( mProxyCRL != null )
			mProxyCRL.close();
		super.onDestroy();
	}

	private void deleteExpiredRecordsFromDb() {
		mDelExpRecordThread = new Thread("DeleteExpRecThread") {
			@Override
			public void run() {
				Log.i(LOG_TAG, "no of expired records deleted is " + mOCSPDbHelper.deleteAllExpiredRecord());
			}
		};
		mDelExpRecordThread.start();
	}
}
