/*
 * Tests MessageGenerator against the error bundle. It covers key prefixes, formatting with and
 * without arguments, plain text lookup in the runtime bundle, and the FRM-99999 fallback for an
 * unknown key.
 */
package oracle.forms.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class MessageGeneratorTest
{
  private final MessageGenerator mKeys = new MessageGenerator("oracle.forms.engine.ErrorMessageBundle", Locale.US);
  private final MessageGenerator mLauncher = new MessageGenerator("oracle.forms.engine.ErrorMessageBundle", Locale.US)
  {
    @Override
    protected boolean showMessageKey(String key)
    {
      // Index 6 is the third digit of an "FRM-nnnnn" key. For "FRM-92897" it is '8', so the key is
      // hidden; for "FRM-92491" it is '4', so the key is shown.
      char c = key.charAt(6);
      return (c < '7') || (c > '8');
    }
  };

  @Test
  void prefixesTheKeyWhereShown()
  {
    assertEquals("FRM-92491: Unable to fetch archive file from server.", mKeys.getMessage("FRM-92491"));
    assertEquals("Downloading archive file a.jar to cache subdirectory x", mLauncher.getMessage("FRM-92897", "a.jar", "x"));
    // getText returns the bundle value alone, with no key prefix even though showMessageKey is
    // true by default.
    assertEquals("Forms Runtime", new MessageGenerator("oracle.forms.engine.RunformBundle", Locale.US).getText("FRAMETITLE"));
  }

  @Test
  void formatsOnlyWithArguments()
  {
    assertEquals("FRM-92050: fatal error: cannot connect to the server: host:9001", mKeys.getMessage("FRM-92050", "host", 9001));
    // With no arguments MessageFormat is skipped, so the placeholders {0}, {1} and {2} stay in the
    // text as written.
    assertEquals("FRM-92020: invalid URL {0} sent to browser with target {1}.\nfull details: {2}", mKeys.getMessage("FRM-92020"));
  }

  @Test
  void missingKeyGivesFrm99999()
  {
    // "FRM-1" is not in the bundle, so getMessage recurses with FRM-99999 and passes "FRM-1" as
    // its argument.
    assertEquals("FRM-99999: Error FRM-1 occurred. See the release notes file (relnotes) for information about this error.",
                 mKeys.getMessage("FRM-1"));
  }
}
