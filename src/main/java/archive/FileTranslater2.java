/*
 * Runs the same charset experiments as FileTranslater but recovers the Big5 file at the byte
 * level. It reads the file as ISO-8859-1, so each byte becomes one char and getBytes gives the
 * bytes back, and then walks those bytes. Each pair whose lead byte is 0xFE and whose trail byte
 * passes the mask test is overwritten with A1 BB, and a replacement string for it is queued in
 * tReplaceChar in encounter order. The patched bytes are decoded as BIG5_HKSCS and saved as Big5.
 * A copy in which successive U+25C6 occurrences take the queued strings is saved as UTF-8. The I/O
 * and file helpers repeat FileTranslater's.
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
import java.util.ArrayList;
import java.util.List;

public class FileTranslater2 {

  public static void main(String[] args){
    try {
      // Raw list of replacement strings, one per patched pair, consumed in the same order by
      // replaceFirst below; entries are cast back to String there.
      List tReplaceChar = new ArrayList();
      byte[] bytestr = {(byte) 0xfe,(byte) 0xff,0x6e,0x2c,(byte) 0x8a,0x66};
      System.out.println(new String(bytestr,"UTF-16"));
      bytestr = new byte[]{(byte) 0xe6,(byte) 0xb8,(byte) 0xac,(byte) 0xe8,(byte) 0xa9,(byte) 0xa6};
      System.out.println(new String(bytestr,"UTF-8"));
      
      bytestr = new byte[]{(byte) 0x9c,(byte) 0x51};
      System.out.println(new String(bytestr,"Big5"));
      System.out.println(new String(bytestr));
  
      File file = new File("C:/aaa/utf-8.txt");
      File bFile = new File("C:/aaa/big5.txt");
  
      System.out.println("\t***Read file with utf-8 encoding***");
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
      byte[] byte3 = tFieldValue.getBytes("UTF-8");
      
      for(int i = 0; i < byte3.length ; i++){
        System.out.printf("%h \u3001",byte3[i]);
      }
      System.out.println("");
      System.out.println("\t***Read file with ASCII encoding***");
      // ISO-8859-1 maps each byte to the char of the same value, so getBytes below restores the
      // file's bytes, apart from readFileEncode's trim and the newline it appends.
      String tValue = readFileEncode(bFile,"ISO-8859-1");
      
      byte[] tbyteISO88591 = tValue.getBytes("ISO-8859-1");
      
      String tbyteStringISO = "";
      for(int i = 0; i < tbyteISO88591.length ; i++){
        // Adding 256 turns a negative signed byte into its unsigned value, e.g. -2 becomes [254].
        if(tbyteISO88591[i] >=0){
           tbyteStringISO = tbyteStringISO+"["+tbyteISO88591[i]+"]";
        }else
           tbyteStringISO = tbyteStringISO+"["+(tbyteISO88591[i]+256)+"]";
      }
      
      for(int i = 0; i < tbyteISO88591.length ; i++){
        System.out.printf(""+i+"++: %02x ",tbyteISO88591[i]);
        System.out.println("");
        // lead byte of a two-byte Big5 character: skip its trail byte
        if((tbyteISO88591[i]<=-7)&&(tbyteISO88591[i]>=-95)){
          i = i+1;
          continue;
        }
        
        // The six mask tests together require bit 0x80 plus bit 0x40 or 0x20, which holds exactly
        // for trail bytes 0xA0 through 0xFF; e.g. 0xEE passes and 0x9F fails.
        if((tbyteISO88591[i]==-2)){
          System.out.print(i+": is FE , next is : ");
          
          System.out.printf("%02x ", tbyteISO88591[i+1]);
          System.out.println("");
          if( ((tbyteISO88591[i+1] & 0xA0) == 0xA0) || ((tbyteISO88591[i+1] & 0xB0) == 0xB0) ||((tbyteISO88591[i+1] & 0xC0) == 0xC0)  ||((tbyteISO88591[i+1] & 0xD0) == 0xD0)  || ((tbyteISO88591[i+1] & 0xE0) == 0xE0)  ||((tbyteISO88591[i+1] & 0xF0) == 0xF0)){
            // Trail byte 0xEE queues U+78B1 and every other passing trail byte queues U+25A1; the
            // hex digits are printed by masking each nibble, so the byte's sign does not matter.
            if(tbyteISO88591[i+1] == (byte) 0xEE){
              System.out.println("Yes:"+"0123456789ABCDEF".charAt(0x0F & (tbyteISO88591[i+1] >> 4) )+"0123456789ABCDEF".charAt(tbyteISO88591[i+1] & 0x0F ));
              tReplaceChar.add("\u78B1");
            }else{
              tReplaceChar.add("\u25A1");
            }
            // placeholder character, replaced in order after decoding
            tbyteISO88591[i] = (byte) 0xA1;
            tbyteISO88591[i+1] = (byte) 0xBB;
          }
        
          // Skips the trail byte after every 0xFE lead, whether or not the pair was patched.
          i = i + 1;
        }
        
        
      }
      
      String hello2 = new String(tbyteISO88591,"BIG5_HKSCS");
      String hello3 = hello2;
      for(int i = 0 ; i < tReplaceChar.size(); i++){
        // replaceFirst always takes the first remaining U+25C6, and the queued strings never
        // contain it, so the i-th queued string replaces the i-th occurrence in hello2; they hold
        // no $ or \, so they are inserted literally.
        hello3 = hello3.replaceFirst("\u25C6",(String)tReplaceChar.get(i) );
      }
      // hello2 keeps the placeholders and is written with plain big5; hello3 holds the substituted
      // text and is written as UTF-8.
      writeText_BIG5(hello2.trim(),"C:\\aaa\\NewBig5.txt"); 
      writeText_UTF8(hello3.trim(),"C:\\aaa\\NewUTF8.txt"); 
      
      System.out.println(hello2);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }   

    
  public static String readFile(File f)  {
    // Same as FileTranslater.readFile: default charset, lines joined without terminators, partial
    // or empty text on error.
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
  

  /**
   * Same as FileTranslater.readFileEncode: each chunk is decoded separately, trimmed and followed
   * by a newline.
   */
  public static String readFileEncode(File f, String encode){    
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
        if(text.equals("")){
            return Boolean.FALSE;
        }
        File file = new File(filename);
        try {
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
    // Same directory walk as FileTranslater.mkDir: both separator kinds, empty segments skipped,
    // and the returned path ends in "/" whenever a segment was created.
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
