/*
 * Tests compareJavaVersions(required, actual) against three kinds of requirement. A trailing "+"
 * accepts that version or any later one. A trailing "*" needs the same leading elements. A bare
 * version needs equality, with missing elements read as zero and a suffix such as "-ea" ignored.
 */
package oracle.forms.common;

import static oracle.forms.common.JavaVersionChecker.compareJavaVersions;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JavaVersionCheckerTest
{
  @Test
  void orLater()
  {
    assertTrue(compareJavaVersions("1.8+", "17.0.15"));
    assertTrue(compareJavaVersions("17.0.2+", "17.0.15"));
    assertTrue(compareJavaVersions("1.8.0_381+", "1.8.0_381"));
    assertFalse(compareJavaVersions("1.8.0_382+", "1.8.0_381"));
    assertFalse(compareJavaVersions("21+", "17.0.15"));
  }

  @Test
  void beginsWith()
  {
    assertTrue(compareJavaVersions("17*", "17.0.15"));
    assertTrue(compareJavaVersions("1.8*", "1.8.0_381"));
    assertFalse(compareJavaVersions("17.1*", "17.0.15"));
    // Leading elements are compared as numbers, not as text: "1" begins the string "17", but
    // element 1 differs from element 17, so the check fails.
    assertFalse(compareJavaVersions("1*", "17.0.15"));
  }

  @Test
  void equalWithMissingElementsAsZero()
  {
    assertTrue(compareJavaVersions("21", "21"));
    assertTrue(compareJavaVersions("21.0.0", "21"));
    assertTrue(compareJavaVersions("17.0.15", "17.0.15-ea"));
    assertFalse(compareJavaVersions("17", "17.0.15"));
  }
}
