/*
 * Runs character-set conversion experiments. main decodes a few fixed byte arrays under different
 * charsets, then reads two fixed text files, first with the platform default encoding (readFile)
 * and then with an explicit charset (readFileEncode), and dumps the resulting char codes. For the
 * Big5 file it splits each char into a high and a low byte, substitutes a fixed code for any
 * U+FFFD, rebuilds the chars from those byte pairs and writes the result as UTF-8 through
 * writeText_UTF8. The writeText variants share one implementation that differs only in charset and
 * append mode. The remaining helpers wrap java.io.File for existence checks, creation, deletion
 * and nested directory creation.
 */
package archive;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FileTranslater {

  public static void main(String[] args){
    try {
      byte[] bytestr = {(byte) 0xfe,(byte) 0xff,0x6e,0x2c,(byte) 0x8a,0x66};
      System.out.println(new String(bytestr,"UTF-16"));
      bytestr = new byte[]{(byte) 0xe6,(byte) 0xb8,(byte) 0xac,(byte) 0xe8,(byte) 0xa9,(byte) 0xa6};
      System.out.println(new String(bytestr,"UTF-8"));
      
      bytestr = new byte[]{(byte) 0x9c,(byte) 0x51};
      System.out.println(new String(bytestr,"Big5"));
      // No charset argument, so these bytes decode with the platform default charset; the output
      // can be compared with the explicit Big5 decoding on the line above.
      System.out.println(new String(bytestr));
  
      File file = new File("C:/aaa/utf-8.txt");
      File bFile = new File("C:/aaa/big5.txt");
  
      System.out.println("\t***Read file with utf-8 encoding***");
      // readFile decodes with FileReader's default charset and joins lines without their
      // terminators.
      String tFieldValue = readFile(file);
      
      char[] fc1 = tFieldValue.toCharArray();
      System.out.println();
      for(int i = 0; i < fc1.length ; i++){
        System.out.printf("%x \u3001",(int)fc1[i]);
      }
      System.out.println("");
      System.out.println("\t***Read file with ASCII encoding***");
      tFieldValue = readFile(bFile);
      fc1 = tFieldValue.toCharArray();
      for(int i = 0; i < fc1.length ; i++){
        System.out.printf("%x \u3001",(int)fc1[i]);
      }
      System.out.println("");
      System.out.println("===============================================");
      System.out.println("\t***Read file with utf-8 encoding***");
      tFieldValue = readFileEncode(file, "utf-8");
      // Re-encodes the decoded text as UTF-8 for a byte dump; %h prints Integer.toHexString of the
      // Byte's hash code, which is its signed value, so a byte 0xe6 prints as ffffffe6.
      byte[] byte3 = tFieldValue.getBytes("UTF-8");
      
      for(int i = 0; i < byte3.length ; i++){
        System.out.printf("%h \u3001",byte3[i]);
      }
      System.out.println("");
      System.out.println("\t***Read file with ASCII encoding***");
      tFieldValue = readFileEncode(bFile,"Big5");
      char[] fc2 = tFieldValue.toCharArray();
      // Two bytes per char: the high byte of each UTF-16 code unit goes to the even index and the
      // low byte to the odd index, e.g. 0x1234 gives 0x12 then 0x34.
      byte[] byteBIG5Array = new byte[fc2.length * 2];
      for (int i = 0 ; i < fc2.length ; i++ ) {
        int value = fc2[i];
        System.out.println(i + ":"+ fc2[i]);
        byteBIG5Array[i*2] = (byte) ((value & 0xff00) >> 8);
        byteBIG5Array[i*2+1] = (byte) (value & 0xff);
        // %02x on a Byte adds 256 to negative values, so unlike the %h dump above each byte prints
        // as exactly two hex digits.
        System.out.printf(i*2+": %02x \u3001", byteBIG5Array[i*2]);
        System.out.printf(i*2+1+": %02x " , byteBIG5Array[i*2+1]);
        // replacement character U+FFFD becomes U+78B1
        if(value == 65533){
          byteBIG5Array[i*2] = (byte) 0x78;
          byteBIG5Array[i*2+1] = (byte) 0xB1;
          fc2[i]=(char)0x78B1;
        }
        System.out.println();
      }

      char[] fc3 = new char[byteBIG5Array.length / 2];
      for (int i = 0 ; i < fc3.length ; i++ ) {
        // Masking each byte with 0xff before shifting stops a negative byte from sign-extending;
        // this reverses the split above, so fc3 matches fc2 including the substituted codes.
        fc3[i] = (char) (((byteBIG5Array[i*2] & 0xff) << 8 ) + (byteBIG5Array[i*2+1] & 0xff));
      }
  
      StringBuffer to  = new StringBuffer();
      to.append( fc3  );
      String hello = to.toString();

      // trim removes leading and trailing chars up to space, including the newline readFileEncode
      // appends; writeText_UTF8 truncates the target file.
      writeText_UTF8(hello.trim(),"C:\\aaa\\NewUTF8.txt"); 
      
      System.out.println(hello);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }   

    
  public static String readFile(File f)  {
    // On an IOException the trace is printed and whatever was read so far is returned, which is
    // empty if the file could not be opened.
    System.out.println("\t***Using" + System.getProperty("file.encoding") +"***");
    String tTempline = "";
    try {
      FileReader fr = new FileReader(f);
      BufferedReader br = new BufferedReader(fr);
      String line;
      while ((line = br.readLine()) != null) {
        System.out.println(line);
        tTempline = tTempline + line;
      }
      br.close();      
      fr.close();
      
      return tTempline;
     
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    return tTempline;
  }
  

  public static String readFileEncode(File f, String encode){    
    // The buffer is sized to the file length, so a single read normally takes the whole file; each
    // chunk read is decoded on its own, trimmed and followed by a newline. An empty file gives a
    // zero-length buffer, the read returns 0, and the result is empty.
    System.out.println("\t***Using " + encode + " encoding***");
    StringBuffer sb = new StringBuffer("");
    try {
      FileInputStream fis = new FileInputStream(f);
      
      byte[] lineb = new byte[(int) f.length()];
      int rc = 0;
      
      while((rc = fis.read(lineb)) > 0){
          String utf8 = new String(lineb,0,rc,encode);
          sb.append(utf8.trim()+"\n");
      }
      fis.close();   
      System.out.println(sb.toString().trim());
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    
    return sb.toString();
  }

    public static boolean writeText(String text, String filename,String format , boolean append){
        // Empty text returns false before the file is opened, so an existing file is not
        // truncated; null text throws NullPointerException here.
        if(text.equals("")){
            return Boolean.FALSE;
        }
        File file = new File(filename);
        try {
            // append true writes at the end of an existing file and false truncates it; an unknown
            // charset name raises UnsupportedEncodingException, an IOException, so the method
            // returns false.
            BufferedWriter  bufWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file,append),format));
            bufWriter.write(text);
            bufWriter.close();
            return Boolean.TRUE;
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(filename+"寫檔發生錯誤");
            return Boolean.FALSE;
        }
        
    }
    
    public static boolean writeText_UTF8(String text,String filename){
        return writeText(text,filename,"utf8",Boolean.FALSE);
    }
    
    public static boolean writeText_BIG5(String text,String filename){
        return writeText(text,filename,"big5",Boolean.FALSE);
    }
    
    public static boolean writeText_UTF8_Apend(String text,String filename){
        return writeText(text,filename,"utf8",Boolean.TRUE);
    }
    
    public static boolean writeText_BIG5_Apend(String text,String filename){
        return writeText(text,filename,"big5",Boolean.TRUE);
    }
    
    
    
  public static boolean exists(String path){
    return (new File(path)).exists();
  }
  
  public static void createNewFile(String path) {
    try {
      File file = new File(path);
      // createNewFile returns false without changing anything if the file already exists; that
      // result is ignored.
      file.createNewFile();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  public static void deleteFile(String path) {
    File file = new File(path);
    file.delete();
  }
  
  public static String mkDir(String path){
    // Splits on both / and \ and skips the empty segments left by leading or doubled separators,
    // creating each prefix in turn; e.g. "/a//b" creates "/a/" then "/a/b/" and returns "/a/b/".
    String[] pathAry = path.split("[/]|\\\\");
    StringBuffer list = new StringBuffer(path.startsWith("/") || path.startsWith("\\") ? "/" : "");
    for(int i = 0 ; i < pathAry.length ; i++){
      if(!pathAry[i].equals("")){
        list.append(pathAry[i]).append("/");
        File dir = new File(list.toString());
        if(!dir.isDirectory()){
          dir.mkdir();
        }
      }
    }
    return list.toString();
  }
}
