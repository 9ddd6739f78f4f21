/*
 * Converts object identifiers between dotted text and DER bytes, which hold tag 0x06, one length
 * byte, then the arcs, and checks either form.
 */
package gss.ipc;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OidUtils {
  // Decodes a DER-encoded OID (tag and length first) into dotted form.
  public static String decodeOid(byte[] oid)
  {
    StringBuilder builder = new StringBuilder( oid.length * 4 );
    // handle first byte separately
    builder.append( (int) oid[2] / 40 );
    builder.append( '.' );
    builder.append( (int) oid[2] % 40 );
    int chunkval = 0;

    // Later arcs are base-128, with the high bit marking that more bytes follow: 0x86 then 0x48
    // gives 6, shifted to 768, plus 72, which is 840.
    for( int i = 3; i < oid.length; i++ )
    {
      int byte7bits = (int) oid[i] & 127; // 0 the high bit of octet of value
      chunkval = chunkval + byte7bits;
      if ((oid[i] & (byte) 128) != 0) {
        chunkval = chunkval << 7;
      } else {
        builder.append( '.' );
        builder.append( chunkval );
        chunkval = 0;
      }
    }

    return builder.toString();
  }
    
  // Writes tag 0x06, the content length, then the encoded arcs.
  public static byte[] encodeOid(String oid) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ByteArrayOutputStream baosnv = new ByteArrayOutputStream();
    String[] parts = oid.split("\\.");
    int[] nums = new int[parts.length];
    
    for (int i = 0; i < parts.length; i++)
    {
      nums[i] = Integer.parseInt(parts[i]);              
    }
        
    baos.write(0x06);
    // Packs the first two arcs into one byte: 1.2 gives 42.
    baosnv.write((nums[0] * 40) + nums[1]);
        
    for (int i = 2; i < nums.length; i++)
    {
      if(nums[i] <= 127) 
      {
        baosnv.write(nums[i]);
      } 
      else if(nums[i] > 127) 
      {
        // Arcs from 128 to 16383 become two bytes, 0x80 plus the value divided by 128 and then the
        // remainder, so 840 gives 0x86 0x48. Arcs above 16383 first emit a leading byte built from
        // the bits above the fourteenth.
        int hdr = 0;
                
        if (nums[i] > 16383)
        {
          hdr = (int) (8 + Math.floor(nums[i]/262144));
          nums[i] = nums[i] - (262144 * (int)Math.floor(nums[i]/262144) );
          baosnv.write((hdr*16)+(int)Math.floor(nums[i]/16384));
          nums[i] = nums[i] - (16384 * (int)Math.floor(nums[i]/16384));
        }
                
        int byte1 = 0x8;
                       
        if(nums[i] > 2047 && nums[i] <= 16383)
        {
          byte1 += (int)Math.floor(nums[i]/2048);
          nums[i] += ((int)Math.floor(nums[i]/2048)) * (-2048);
        }
                
        baosnv.write((byte1*16)+((int)Math.floor(nums[i]/128)));
        baosnv.write(nums[i] + ((int)Math.floor(nums[i]/128) * -128));
      }
    }   
        
    byte[] b = baosnv.toByteArray();        
          
    // The length is written as a single byte, which is DER's short form only while the content
    // stays under 128 bytes.
    baos.write(b.length);
    for(int i = 0 ; i < b.length ; i++) 
    {    
      baos.write(b[i]);
    }
        
    return baos.toByteArray();
  }
    
  public static boolean isValidOid(String s) {
    // Accepts two or more decimal arcs split by single dots: 1.2 passes, while 1, 1..2 and .1 do
    // not.
    Pattern pattern = Pattern.compile("^([0-9]+\\.{1})+[0-9]+$");
    Matcher matcher = pattern.matcher(s);
    return (matcher.matches());
  }

  // True for tag 0x06, a short-form length that matches the content, and a last arc that ends.
  public static boolean isValidDerOid(byte[] der) {
    return der.length > 2 && der[0] == 0x06 && (der[1] & 0xff) == der.length - 2
        && (der[der.length - 1] & 0x80) == 0;
  }

}
