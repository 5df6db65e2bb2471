/*
 * Computes MD5 digests: of a file's bytes, returned in Base64, and of a string's UTF-8 bytes,
 * returned as an unsigned number in a chosen radix.
 */
package oracle.forms.common;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5Util
{
  private MD5Util()
  {
  }
  
  private static final String DIGEST_ALGORITHM = "MD5";
  
  /**
   * Reads in 1024-byte chunks, so memory use does not grow with file size; open or read failures
   * reach the caller, and the stream is closed either way.
   */
  public static String generateMD5CheckSum(String filename) throws Exception
  {    
    try (FileInputStream fileInputStream = new FileInputStream(filename))
    {
      MessageDigest md5Digest = MessageDigest.getInstance(DIGEST_ALGORITHM);  
      md5Digest.reset();
      byte[] buffer =  new byte[1024]; 
      int iRead;
      while ((iRead = fileInputStream.read (buffer)) != -1) {
        md5Digest.update(buffer, 0, iRead);
      } 
      return Base64Basic.encodeToString(md5Digest.digest());
    }
  }

  public static String getMD5CheckSumOfString(String str, int radix)
  {
    String myhash = null;
    try 
    { 
      // leading zero byte keeps the BigInteger positive
      byte[] digest = new byte[17];
      MessageDigest dig = MessageDigest.getInstance(DIGEST_ALGORITHM);
      dig.update(str.getBytes(Charsets.UTF_8));
      dig.digest(digest, 1, 16);
      // Leading zero digits are dropped, so a digest starting with byte 0x0F gives 31 hex digits,
      // not 32.
      myhash = new BigInteger(digest).toString(radix);
    } 
    catch(Exception e) 
    {
      // Any failure, including a null str, gives null instead of an exception.
      myhash = null;
    }
    return myhash;
  }  
}
