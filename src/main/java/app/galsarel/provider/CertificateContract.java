/*
 * Publishes the certificate provider's URIs for sync, sync errors, certificates, imports and
 * status, plus an enum of certificate sources with fixed integer codes.
 */
package app.galsarel.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The public contract of the Certificate provider. Constants only.
 *
 */
public final class CertificateContract
{
  public static final Uri authorityUri    = Uri.parse( "content://com.garrobex.cert.provider");
  public static final Uri syncUri         = Uri.parse( "content://com.garrobex.cert.provider/Sync");
  public static final Uri syncErrorUri    = Uri.parse( "content://com.garrobex.cert.provider/SyncError");

  public interface CertificatesContract extends BaseColumns
  {
	  /**
	   * Each source carries an explicit code from 1 to 3 in declaration order; getValue returns
	   * it, so stored codes do not depend on ordinal().
	   */
	  enum CertificateSource 
	  {
	      FILE(1), 
	      EXCHANGE(2), 
	      LDAP(3);
	      
	      private final int value;
	      private CertificateSource(final int value) 
	      {
	          this.value = value;
	      }
    
	      public int getValue() 
	      {
	          return value;
	      }
	  }
	  
	  public static final Uri certificatesUri = Uri.parse( "content://com.garrobex.cert.provider/Certificates");
  }
  
  /**
   * Holds only the import URI and, unlike the other two nested contracts, does not extend
   * BaseColumns.
   */
  public interface ImportContract 
  {
	  public static final Uri importUri = Uri.parse( "content://com.garrobex.cert.provider/Import");
  }
   
  
  public interface StatusContract extends BaseColumns
  {
	  public static final Uri statusUri = Uri.parse( "content://com.garrobex.cert.provider/Status");
  }

  


}
