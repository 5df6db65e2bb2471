/*
 * Encodes bytes as standard Base64 text through java.util.Base64's basic encoder; it cannot be
 * instantiated.
 */
package oracle.forms.common;

import java.util.Base64;

/**
 * Standard Base64 encoding.
 */
public class Base64Basic
{
  private Base64Basic()
  {
  }

  public static String encodeToString(byte[] bytes)
  {
    return Base64.getEncoder().encodeToString(bytes);
  }
}
