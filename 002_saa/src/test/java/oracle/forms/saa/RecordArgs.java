package oracle.forms.saa;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The main class of a launcher jar made by UpdateTest: it writes its arguments to the file named
 * by the system property "record".
 */
public class RecordArgs
{
  public static void main(String[] args) throws Exception
  {
    Files.writeString(Path.of(System.getProperty("record")), String.join(" ", args));
  }
}
