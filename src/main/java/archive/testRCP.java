/*
 * Runs an external rcp command that copies one remote file to a local path, then reads the
 * command's standard output line by line into a string. If that output is blank, it reads the
 * error stream instead. Finally, it destroys the process.
 */
package archive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class testRCP
{
  public static void main(String[] args)
  {
    String tResult = "";
    Runtime runtime = Runtime.getRuntime();
    Process process = null;
    String line = null;
    InputStream is = null;
    InputStreamReader isr = null;
    BufferedReader br = null;

    // Runtime.exec splits this command line on whitespace into the program path, the remote source
    // and the local target, so none of these may contain spaces.
    String pCMDLine = "C:\\Windows\\SUA\\bin\\rcp archiver@172.16.0.234:/u1/out/DOC-3627-20150710-090747.pdf ./conf/1cf94e8cda0310048d9a422adcc4bf04.tmp";

    String newLine = System.getProperty("line.separator");
    try
    {
      // If exec throws, process is still null, so no destroy happens and the error is rethrown
      // wrapped in a RuntimeException.
      process = runtime.exec(pCMDLine);
    } catch (IOException e) {
      String tMsg = new StringBuilder().append("(Executing the RCP command) Exception occurred while executing the rcp command! (").append(pCMDLine).append(") \nException :").append(e.toString()).toString();
      System.out.println(tMsg);
      if (process != null) {
        process.destroy();
      }
      throw new RuntimeException(tMsg, e);
    }
    try
    {
      is = process.getInputStream();
      isr = new InputStreamReader(is);
      br = new BufferedReader(isr);
      while ((line = br.readLine()) != null) {
        // Each line is prefixed with the platform line separator, so a non-empty result starts
        // with a separator.
        tResult = new StringBuilder().append(tResult).append(newLine).append(line).toString();
      }
      is.close();
      isr.close();
      br.close();
    } catch (IOException e) {
      String tMsg = new StringBuilder().append("(RCP command is executed, now getting InputStream) Exception occurred while reading InputStreamReader of the copied file! \nException :").append(e.toString()).toString();
      System.out.println(tMsg);
    }

    // The error stream is read only when standard output produced nothing but whitespace; an
    // output-read failure above also reaches this check.
    if (tResult.trim().length() <= 0)
    {
      is = process.getErrorStream();
      isr = new InputStreamReader(is);
      br = new BufferedReader(isr);
      try
      {
        while ((line = br.readLine()) != null) {
          tResult = new StringBuilder().append(tResult).append(newLine).append(line).toString();
        }
        is.close();
        isr.close();
        br.close();
      }
      catch (IOException e)
      {
        String tMsg = new StringBuilder().append("(RCP command is executed but with error message, now getting ErrorStream) Exception occurred while reading (ErrorStream)InputStreamReader of the copied file! \nException :").append(e.toString()).toString();
        System.out.println(tMsg);
      }
    }

    // Destroy runs once both streams have been read to their end or have failed.
    process.destroy();
  }
}
