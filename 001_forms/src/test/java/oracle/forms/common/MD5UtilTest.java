/*
 * Checks that MD5Util.generateMD5CheckSum gives the expected Base64 text for a temporary file
 * holding "abc", and that Version.getInteger returns the expected integer.
 */
package oracle.forms.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.forms.engine.Version;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MD5UtilTest
{
  @Test
  void checksumOfAFileAndTheVersionNumber(@TempDir Path dir) throws Exception
  {
    Path file = dir.resolve("a.txt");
    Files.writeString(file, "abc");
    assertEquals("kAFQmDzST7DWlj99KOF/cg==", MD5Util.generateMD5CheckSum(file.toString()));
    assertEquals(1221003, Version.getInteger());
  }
}
