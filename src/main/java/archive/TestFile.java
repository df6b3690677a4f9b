/*
 * Prints the canonical path of a relative file, then runs an external copy command and echoes what
 * the process writes. It prints standard output first, and standard error only when that output is
 * blank. Each stream is read to its end, and the process is destroyed when reading is done.
 */
package archive;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TestFile {
	
	public static void main(String args[]) {
		File tFile = new File("./NaNaDocuments/abc.txt");
		
		try {
			System.out.println(new StringBuilder().append("File:")
					.append(tFile.getCanonicalPath()).toString());
		} catch (Exception e) {
			
		}
		
		Runtime run = Runtime.getRuntime();
		Process process = null;
		try {
			process = run.exec("rcp erpuser@10.40.40.31:/u1/usr/erpuser/zz_file.txt aaa.txt");
		} catch (IOException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			return;
		}
		
		InputStream is=null;
		InputStreamReader ir=null;
		BufferedReader br=null;
		String line=null;
		String tResult = "";
		String newLine="\r\n";
		is = process.getInputStream();
		ir = new InputStreamReader(is);
		br = new BufferedReader(ir);
		try {
			
			while ((line = br.readLine()) != null) {
				// Each line is prefixed, not followed, by CRLF, so any non-empty result starts
				// with a line break.
				tResult = tResult + newLine + line;
			}
			
			System.out.println(new StringBuilder().append("Result message is :")
					.append(tResult).toString());
			is.close();
			ir.close();
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// A blank result also covers whitespace-only output, and the error lines are appended to
		// that blank text.
		if (tResult.trim().length() <= 0) {
			// nothing on standard output, read the error stream instead
			is = process.getErrorStream();
			ir = new InputStreamReader(is);
			br = new BufferedReader(ir);
			try {
				
				while ((line = br.readLine()) != null) {
					tResult = tResult + newLine + line;
				}
				
				System.out.println(new StringBuilder().append("Error message is :")
						.append(tResult).toString());
				is.close();
				ir.close();
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		process.destroy();
		System.gc();   
	}
}
