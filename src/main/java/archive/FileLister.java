/*
 * Walks the directory named by the first argument depth-first, adding each regular file's absolute
 * path to a list, then joins the trimmed paths one per line and passes that text with the name
 * "filelist.txt" to cleanCustom.logDeleteCommand.
 */
package archive;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileLister {
	private List AttachmentFileName = new ArrayList();
	private Set  AttachmentDir      = new HashSet();
	
	public static void main(String[] args) {
	    
		System.out.println(new StringBuilder("Dir:").append(args[0]).toString());
		File tFile = new File(args[0]);
		FileLister tFileLister = new FileLister();
		tFileLister.getFileList(tFile);
		tFileLister.dumpToFile();
	}
	
	private void dumpToFile(){
		StringBuilder tList = new StringBuilder();
		for (int i=0; i<AttachmentFileName.size(); i++ ){
			tList.append(((String)AttachmentFileName.get(i)).trim()).append("\n");
		}
		cleanCustom.logDeleteCommand("filelist.txt", tList);
	}
	
	private void getFileList(File pDirectory){
		if (pDirectory.isDirectory()){
			String[] s = pDirectory.list();
			// list returns null when the directory cannot be read, so that directory is skipped
			// rather than failing.
			if (s == null){
				return;
			}
			for (int i=0; i<s.length; i++ ){
				File tFile = new File(pDirectory.getAbsolutePath() + File.separator + s[i]);
				if (tFile.isFile()){
					String tFullName = pDirectory.getAbsolutePath() + File.separator + tFile.getName();
					AttachmentFileName.add(tFullName);
				}
				else {
					// Any entry that is not a regular file lands here; the recursive call returns
					// at once for non-directories.
					AttachmentDir.add(pDirectory.getAbsolutePath() + File.separator + tFile.getName());
					getFileList(tFile);
				}
			}
		}
		else{
			return;
		}
	}
}
