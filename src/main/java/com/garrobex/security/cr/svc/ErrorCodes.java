/*
 * Integer result codes returned per certificate alongside the revocation statuses. SUCCESS is 0
 * and FAIL is 0xFFFF. The 600000 range marks conditions raised by the service itself, such as a
 * database miss, an unavailable server or a malformed URL. TP_ERR_INVALID_INDEX marks the end of
 * the status entries in a decoded response.
 */
package com.garrobex.security.cr.svc;

public class ErrorCodes {
	
	public static final int SUCCESS = 0x00000000;
	public static final int FAIL = 0x0000FFFF;
	
	//Encoder errors
	
	public static final int NO_TARGET_CERTS_IN_ARRAY      =  500000; 
	public static final int TARGET_CERT_ARRAY_Length_ZERO        =	500001; 
	public static final int ISSUER_CERT_ARRAY_LENGTH_ZERO        =	500002; 
	public static final int ENCODED_REQ_ARRAY_LENGTH_ZERO        =	500003; 
	public static final int ENCODED_RESP_ARRAY_LENGTH_ZERO       =	500004; 
	public static final int EXCEPTION                            =	500005;

	// general errors
	public static final int OCSP_NO_CERT_URL                     =  49551;

	public static final int INVALID_PARAMETER     			=	1000;
	public static final int BES_UNABLE_TO_PROCESS_REQUEST 	= 	1002;
	public static final int NETWORK_ERROR         			=	1001;
	public static final int TIMEOUT                 	 	=	1003;
	public static final int UNKNOWN_ERROR                 	=	1004;
	public static final int  INTERNAL_ERROR					= 	600000;
	public static final int  STATUS_NOT_FOUND_IN_DB			=	600001;
    public static final int  FAILED_INSERT_RECORD_DB 		=   600002;
    public static final int  STATUS_NOT_FOUND_RESP_MESSAGE	=	600003;
	public static final int  SERVER_UNAVAILABLE = 600004;
	public static final int  MALFORMED_OCSP_URL= 600005;
	public static final int  TP_ERR_INVALID_INDEX = 20483;

}
