package com.garrobex.security.cr.svc;

import android.util.Log;

// This class is to encapsulate the native functions / Interfaces with OCSP Lib
public class CertRevocationNative {
    public static final String LOG_TAG = "certmgr:certRevSvc:CertRevocationNative";

    static{
        // A load failure is only logged and the class still initializes. Any native method called
        // afterwards throws UnsatisfiedLinkError.
        try{
	        System.loadLibrary("OCSPLibrary");
        }catch(UnsatisfiedLinkError e)
        {
        Log.e(LOG_TAG,"OCSP Library Does not Exist" + e);
        e.printStackTrace();
        }catch(SecurityException e)
        {
        Log.e(LOG_TAG,"Security Exception while Loading OCSP Lib" + e);
        e.printStackTrace();
        }
    }
	//This native function builds the CertId of cert issued by issuer
	//Returns a CertId
    public native CertId getCertId(Cert cert, Cert issuer);

	//This native function Encodes an ocsp request
	//Returns an EncodedRequest
    public native EncodedRequest ocspEncodeRequest(Cert[] certs, Cert issuer);

	//This native function Decodes an ocsp response
	//Returns an error code
    public native int ocspDecodeResponse(Cert cert ,EncodedRequest encRequest, Cert scRespCert);

	//This native function gets the status of a certificate
	//Returns a CertStatus
    public native CertStatus ocspGetCertStatus(int retCode, Cert cert);
}
