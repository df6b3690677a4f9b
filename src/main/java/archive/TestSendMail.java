/*
 * Sends one test message through MailUtil using the server, account, subject, body and addresses
 * set inside sendMail. Any exception from sending is printed rather than rethrown. loadProperties
 * can fill mailProperties from a file, but main calls only sendMail.
 */
package archive;

import com.dsc.nana.util.MailUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class TestSendMail {
	private static final String PROPERTY_PATH_KEY_VALUE = "test.home";

	private static final String SUBDIR = "conf";

	private Properties mailProperties;

	public TestSendMail() {
		mailProperties = new Properties();
	}

	public static void main(String[] args) {
		TestSendMail tTestSendMail = new TestSendMail();
		tTestSendMail.sendMail();
	}

	/**
	 * When the test.home system property is set, the name becomes test.home/conf/pFileName;
	 * otherwise pFileName is used as given, relative to the working directory. Example:
	 * test.home=/opt/t and mail.properties give /opt/t/conf/mail.properties.
	 */
	public void loadProperties(String pFileName) throws FileNotFoundException,
			IOException {

		String tFullPropertyFileName = pFileName;
		if (System.getProperty(PROPERTY_PATH_KEY_VALUE) != null) {
			tFullPropertyFileName = new StringBuilder()
					.append(System.getProperty(PROPERTY_PATH_KEY_VALUE))
					.append("/").append(SUBDIR).append("/").append(pFileName)
					.toString();
		}

		System.out.println(new StringBuilder().append("file name ").append(
				tFullPropertyFileName).toString());
		File tFile = new File(tFullPropertyFileName);
		FileInputStream tPropertyStream = new FileInputStream(tFile);
		this.mailProperties.load(tPropertyStream);
		tPropertyStream.close();
	}

	public void sendMail() {
		MailUtil tMailUtil = new MailUtil();
		String tMailServerAddress = "mail.example";
		String tUserId = "sender@mail.example";
		String tPassword = "<password>";
		String tSubject = "Test";
		String tMessage = "Test";
		String tAddress = "recipient@mail.example";
		String tSenderAddress = "sender@mail.example";

		try {
			tMailUtil.sendMail(tMailServerAddress, tUserId, tPassword,
					tSubject, tMessage, tAddress, tSenderAddress);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
