package oracle.forms.common;

/**
 * Compares the Java version that the server requires with the one that runs the launcher.
 */
public class JavaVersionChecker
{
  private JavaVersionChecker()
  {
  }

  /**
   * Compares element by element as numbers, a missing element counting as 0.
   *
   * @param required digits with '.' or '_' between them: "x+" asks for x or later, "x*" for a
   *                 version that begins with x's elements, a plain "x" for x itself.
   * @param actual   the java.version property, such as 17.0.15, 1.8.0_381 or 21.
   * @return true if actual meets required.
   */
  public static boolean compareJavaVersions(String required, String actual)
  {
    char last = required.charAt(required.length() - 1);
    boolean orLater = (last == '+');
    boolean prefix = (last == '*');
    String[] requiredElements =
      ((orLater || prefix) ? required.substring(0, required.length() - 1) : required).split("[._]");
    String[] actualElements = actual.split("[._]");
    int count = prefix ? requiredElements.length : Math.max(requiredElements.length, actualElements.length);
    for (int i = 0; i < count; i++)
    {
      long requiredElement = getElement(requiredElements, i);
      long actualElement = getElement(actualElements, i);
      if (actualElement != requiredElement)
        return orLater && actualElement > requiredElement;
    }
    return true;
  }

  /**
   * The leading digits of an element, as in "15" of "15-ea".
   */
  private static long getElement(String[] elements, int index)
  {
    if (index >= elements.length)
      return 0;
    String element = elements[index];
    int end = 0;
    while (end < element.length() && Character.isDigit(element.charAt(end)))
      end++;
    return (end == 0) ? 0 : Long.parseLong(element.substring(0, end));
  }
}
