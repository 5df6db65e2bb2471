package oracle.forms.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character sets used by the Forms client.
 */
public class Charsets
{
  public static final Charset UTF_8 = StandardCharsets.UTF_8;

  private Charsets()
  {
  }
}
