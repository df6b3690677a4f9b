/*
 * Offers string helpers through one lazily created shared instance: literal substring replacement,
 * null-or-empty and blank checks, and a split built on the replacement. The split first swaps each
 * delimiter for a fixed marker and then splits on that marker, so its delimiter is matched
 * literally.
 */
package archive.bean;

import java.util.ArrayList;
import java.util.Arrays;

public class StringHelper
{
  private static StringHelper instance;

  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public static synchronized StringHelper getInstance()
  {
    if (instance == null) {
      instance = new StringHelper();
    }

    return instance;
  }

  private StringHelper()
  {
  }

  public String replaceAll(String pSourceString, String pTemplateString, String pReplaceString)
  {
    // An empty template would match at index 0 forever, so the source is returned unchanged.
    if ((pSourceString == null) || (pTemplateString == null) || ("".equals(pTemplateString)))
    {
      return pSourceString;
    }

    String tReplaceString = null;
    // A null replacement deletes each match.
    if (pReplaceString == null)
      tReplaceString = "";
    else {
      tReplaceString = pReplaceString;
    }
    StringBuffer tBuffer = new StringBuffer();

    String tSource = pSourceString;
    int index = tSource.indexOf(pTemplateString);
    while (index >= 0)
    {
      tBuffer.append(tSource.substring(0, index)).append(tReplaceString);

      // Searching resumes after the match, so inserted text is never rescanned: replacing "a" with
      // "aa" in "aba" gives "aabaa".
      tSource = tSource.substring(index + 
        pTemplateString.length());
      index = tSource.indexOf(pTemplateString);
    }

    tBuffer.append(tSource);

    return tBuffer.toString();
  }

  public boolean isEmpty(String pSourceString)
  {
    if ((pSourceString == null) || ("".equals(pSourceString)))
    {
      return true;
    }

    return false;
  }

  public boolean isEmptyOrSpace(String pSourceString)
  {
    if ((pSourceString == null) || ("".equals(pSourceString.trim())))
    {
      return true;
    }

    return false;
  }

  public String[] split(String pSourceString, String pRegex)
  {
    String tTemp = replaceAll(pSourceString, pRegex, "~~~~~~");
    System.out.println(new StringBuilder().append("Temp :").append(tTemp).toString());

    // String.split drops trailing empty strings, so "a,b," split on "," yields two elements.
    ArrayList tTerms = new ArrayList(Arrays.asList(tTemp.split("~~~~~~")));
    System.out.println(new StringBuilder().append("Temp size:").append(tTerms.size()).toString());
    String[] tRtn = new String[tTerms.size()];
    for (int i = 0; i < tRtn.length; ++i) {
      tRtn[i] = ((String)tTerms.get(i));
    }
    return tRtn;
  }
}
