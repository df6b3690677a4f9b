/*
 * Sends HTML "document abolished" notices by email for document ids listed in a properties file.
 * main opens a JDBCHelper from the first argument, and loadCustomProperties reads the SMTP
 * settings, the sender, the document ids and extra receivers from the second. notice then looks up
 * each document's current version and gathers recipients: the group mail of each unit the document
 * is deployed to (or that unit's members), plus the configured receivers. It builds one MailDTO
 * per address and hands them all to sendMail at once. sendMail sends each DTO as its own
 * single-recipient message over one SMTP session.
 */
package archive;

import com.dsc.nana.util.MailDTO;
import archive.bean.StringHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class ISOAbolishedMailSender {
	
	/**
	 * Parallel to replacedStrings: entry i here replaces entry i there in mail subjects, so both
	 * arrays must keep the same length and order.
	 */
	private static String[] newStrings = new String[]{" ", " ", " ", " "};
	/**
	 * Four case spellings of the line-break tag, so a subject containing any of them is flattened
	 * before being set on the message.
	 */
	private static String[] replacedStrings = new String[]{"<BR>", "<br>", "<Br>", "<bR>"};
	private String mailServerIP = null;
	private String userID = null;
	private String password = null;
	private String senderAddress = null;
	/**
	 * Filled by loadCustomProperties from the comma-separated docID property, so an id listed
	 * twice is looked up only once.
	 */
	private Set docIDs = null;
	/**
	 * Keyed and valued by the same address string, so duplicate configured receivers collapse to
	 * one entry; only the values are read later.
	 */
	private Map receivers = null;
	private JDBCHelper jdbcHelper = null;
	private static String DateFormatString = "yyyy/MM/dd";

	/**
	 * The helper supplies the source connection; main switches that connection to manual commit
	 * before notice runs and commits or rolls it back afterwards.
	 */
	public ISOAbolishedMailSender(JDBCHelper pJDBCHelper) {
		this.jdbcHelper = pJDBCHelper;
	}

	/**
	 * 程式進入點
	 * 
	 * 參數 : 連接設定檔名稱, 自訂設定檔名稱
	 * 
	 */
	public static void main(String[] args) {
		
		
		String tCustomPropertiesFile = null;
		long tBeginTime = 0L, tEndTime = 0L, tSpentSeconds = 0L;
		
		JDBCHelper tJDBCHelper = null;
		String tDBPropertiesFile = null;
		
		// Only the first two arguments are used: index 0 is the connection properties file and
		// index 1 is the custom properties file. Any further arguments are only printed.
		for (int i = 0; i < args.length; i++) {
			System.out.println("Parameter " + i + " : " + args[i]);
			if ( i == 0 ) {
				tDBPropertiesFile = args[i];
			}
			else if ( i == 1 ) {
				tCustomPropertiesFile = args[i];
			}
		}

		try {
			tJDBCHelper = getJDBCHelper(tDBPropertiesFile);
		} catch (FileNotFoundException e) {
			System.out.println("Connection File " + args[0]
					+ " not found, please add this file.");
		} catch (IOException e) {
			System.out.println("Connection File " + args[0]
					+ " not loaded, please check format of this file.");
		}
		
		// A helper that failed to load leaves nothing to release, so the method returns here
		// before entering the try block whose finally calls releaseResource.
		if (tJDBCHelper == null) {
			return;
		}
		ISOAbolishedMailSender tISOAbolishedMailSender = new ISOAbolishedMailSender(tJDBCHelper);
		// The custom file holds the mail server and the document ids; without it, notice would
		// have nothing to work from.
		if ( tCustomPropertiesFile == null || "".equals(tCustomPropertiesFile) ) {
			System.out.println("Please setting isocustom.properties file.");
			return;
		}
		
		try {
			tBeginTime = System.currentTimeMillis();
			// Manual commit lets the rollback in the SQLException branch undo work on this
			// connection when a query fails.
			tJDBCHelper.getSourceConnection().setAutoCommit(false);
			
			
			tISOAbolishedMailSender.loadCustomProperties(tCustomPropertiesFile.toString());
			
			tISOAbolishedMailSender.notice();
			
			try {
				tJDBCHelper.getSourceConnection().commit();
			} catch (SQLException e1) {
				System.out.println("Commit Error." + "ErrMsg : " + e1.getMessage());
			}
			
			tEndTime = System.currentTimeMillis();
			tSpentSeconds = tEndTime - tBeginTime;
			// The elapsed value is in milliseconds despite the variable name; tranTime turns it
			// into an hh:mm:ss string.
			System.out.println("Spent " + tISOAbolishedMailSender.tranTime(tSpentSeconds)
					+ " to notice ."); 
		} catch(SQLException e) {
			System.out.println("SQLException " + e.getMessage());
			try {
				tJDBCHelper.getSourceConnection().rollback();
			} catch (SQLException e1) {
				System.out.println("Rollback Error.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Load custom properties error." +
					"ErrMsg:" + e.getMessage());
		}
		finally {
			tJDBCHelper.releaseResource();
		}
	}
	
	/**
	 * 依設定的文件編號寄送作廢通知信
	 */
	private void notice() throws SQLException {
		// Any missing mail setting, or an empty document id set, makes the method return silently
		// with no query run and no mail sent.
		if ( (this.mailServerIP == null) ||
			(this.userID == null) ||
			(this.password == null) ||
			(this.senderAddress == null) || 
			(this.docIDs == null) ||
			(this.docIDs.size() == 0) ) {
			return;
		}
		Set tReceivers = null;
		
		System.out.println("Begin send mail.");
		System.out.println("size docIDs:" + this.docIDs.size());
		String tSQLSelectDoc = null;
		// Joins each item to its Documents row whose version equals the item's lastVersion, so
		// only the newest version of a document id is reported.
		tSQLSelectDoc = 
			"Select Documents.OID, ISODocCmItem.id, Documents.displayVersion, Documents.docName, Documents.validFrom " +
			" from ISODocCmItem, Documents  " +
			" where ISODocCmItem.OID = Documents.containerOID and  ISODocCmItem.lastVersion = Documents.version and ISODocCmItem.id = ? ";
		
		
		PreparedStatement tSelectDocPreparedStat = null;
		try {
			tSelectDocPreparedStat = this.jdbcHelper.createSourcePrepareStatement(tSQLSelectDoc, false);
			
			
			StringBuilder tMailSubject = null;
			// Every recipient of every document is collected here first; nothing is sent until the
			// loop over ids has finished.
			Collection tMailDTOs = new HashSet();
			ResultSet tDocRS = null;
			Iterator tIterDocId = this.docIDs.iterator();
			String tDocumentId = null, tDocumentOID = null;
			while ( tIterDocId.hasNext() ) {
				tMailSubject = new StringBuilder();
				tDocumentId = (String) tIterDocId.next();
				
				tSelectDocPreparedStat.setString(1, tDocumentId);
				
				tDocRS = tSelectDocPreparedStat.executeQuery();
				
				// Only the first matching row is used. An id with no row is logged and skipped, so
				// the other ids still get their notices.
				if ( tDocRS.next() ) {
					tDocumentOID =  tDocRS.getString("OID");
					// The set returned for this document is new and mutable, so adding the
					// configured receivers to it changes nothing shared between documents.
					tReceivers = this.getReceiverMails(tDocumentOID);
					
					// add configured receiver addresses
					tReceivers.addAll(this.receivers.values());
					
					
					System.out.println("DocumentOID: " + tDocumentOID + ", notice " + tReceivers.size() + " user(s).");
					
					tMailSubject.append("[文件作廢通知]文件編號：");
					tMailSubject.append(tDocRS.getString("id"));
					tMailSubject.append(" 文件版號：");
					tMailSubject.append(tDocRS.getString("displayVersion"));
					tMailSubject.append(" 文件名稱：");
					tMailSubject.append(tDocRS.getString("docName"));
					tMailSubject.append("(此信件由系統產生)");
					
					// Subject and body depend only on the document, so they are built once and the
					// same strings go into each recipient's DTO.
					String tMailContent = packageMailMessage(
							tDocRS.getString("id"), 
							tDocRS.getString("displayVersion"), 
							tDocRS.getString("docName"),
							tDocRS.getTimestamp("validFrom"));
					
					
					Iterator tMails = tReceivers.iterator();
					String tMailAddress = null;
					while ( tMails.hasNext() ) {
						tMailAddress = (String) tMails.next();
						// Blank strings, such as one produced by "a,,b" in receiverMail, are
						// dropped here before a DTO is made.
						if ( (tMailAddress != null) && (!"".equals(tMailAddress)) ) {
							MailDTO tMailDTO = 
								new MailDTO(tMailSubject.toString(), tMailContent, tMailAddress, this.senderAddress);
							tMailDTOs.add(tMailDTO);
						}
					}
				
				}
				else {
					System.out.println("Can not find Doc by id: " + tDocumentId );
				}
				tDocRS.close();
			}
			tSelectDocPreparedStat.close();
			
			// All DTOs are sent in one batch. A send failure is caught and printed inside mail, so
			// it does not reach the SQLException handling or trigger a rollback.
			this.mail(tMailDTOs);
			
			
		}
		catch(SQLException e) {
			System.out.println("Select ISODocCmItem、Documents statement error." + e.getMessage());
			// The exception is rethrown so that main rolls back; the finally below still releases
			// the statement.
			throw e;
		}
		finally {
			JDBCHelper.releaseStatement(tSelectDocPreparedStat);
		}
			
	}
	
	private static JDBCHelper getJDBCHelper(String pFileName)
	throws FileNotFoundException, IOException {
		return new JDBCHelper(pFileName);
	}
	
	/**
	 * receiver 來源的信箱位址
	 */
	private Set<String> getReceiverMails(String pDocumentOID) throws SQLException {
		// Addresses come from two levels: a unit's own group mail if it has one, otherwise the
		// mail of each user who fills a function in that unit.
		Set tRtn = new HashSet();
		
		// select OU OID
		//          OU Mail Address
		StringBuilder tSQLSelectDeployedUnits = new StringBuilder();
		tSQLSelectDeployedUnits.append("Select OrganizationUnit.OID, OrganizationUnit.ORGANIZATIONGROUPMAIL ")
		.append("from OrganizationUnit, DeployedUnit ")
		.append(" where  DeployedUnit.documentOID = ? ")
		.append(" and DeployedUnit.orgUnitOID = OrganizationUnit.OID ");
		
		// select User Mail Address
		StringBuilder tSQLSelectUserOfOUs = new StringBuilder();
		tSQLSelectUserOfOUs.append("Select Users.mailAddress from Users, Functions ")
		.append(" where Functions.organizationUnitOID = ? and Functions.occupantOID = Users.OID ");
					
		PreparedStatement tSelectDeployedUnitsPreparedStatement = null;
		ResultSet tDeployedUnitsRS = null;
		
		PreparedStatement tSelectUserOfOUsPreparedStat = null;
		ResultSet tUserOfOUsRS = null;
		
		try {
			// Both statements are prepared before any query runs; the user statement is reused for
			// every unit whose group mail is blank.
			tSelectDeployedUnitsPreparedStatement = 
				this.jdbcHelper.createSourcePrepareStatement(tSQLSelectDeployedUnits.toString(), false);
		} catch (SQLException e) {
			System.out.println("select DeployedUnits statement error." + e.getMessage());
			throw e;
		}
		
		try {
			tSelectUserOfOUsPreparedStat = 
				this.jdbcHelper.createSourcePrepareStatement(tSQLSelectUserOfOUs.toString(), false);
		} catch (SQLException e) {
			System.out.println("select UserOfOU statement :" + tSQLSelectUserOfOUs.toString());
			System.out.println("select UserOfOU statement error." + e.getMessage());
			throw e;
		}
		
		try {
			tSelectDeployedUnitsPreparedStatement.setString(1, pDocumentOID);
			tDeployedUnitsRS = tSelectDeployedUnitsPreparedStatement.executeQuery();
			
			String tMailAddress = null;
			while ( tDeployedUnitsRS.next() ) {
				tMailAddress = tDeployedUnitsRS.getString("ORGANIZATIONGROUPMAIL");
				
				// A null or blank group mail falls back to the unit's members. A non-blank one is
				// added as read, without trimming, and that unit's members are not queried.
				if ( (tMailAddress == null) || ("".equals(tMailAddress.trim())) ) {
					tSelectUserOfOUsPreparedStat.setString(1, tDeployedUnitsRS.getString("OID"));
					tUserOfOUsRS = tSelectUserOfOUsPreparedStat.executeQuery();
					
					while ( tUserOfOUsRS.next() ) {
						tMailAddress = tUserOfOUsRS.getString("mailAddress");
						
						// Blank member addresses are skipped. Because the result is a set, a user
						// reached through two units appears only once.
						if ( (tMailAddress != null) && (!"".equals(tMailAddress.trim())) ) {
							tRtn.add(tMailAddress);
						}
						
					}
					// The per-unit result set is closed on each pass. After an exception only the
					// outer result set and both statements are released in finally.
					tUserOfOUsRS.close();
				}
				else {
					tRtn.add(tMailAddress);
				}
			}
			
			return tRtn;
		} catch (SQLException e ) {
			System.out.println("Excute query Doc of today error." + e.getMessage());
			throw e;
		}
		finally {
			JDBCHelper.releaseResultSet(tDeployedUnitsRS);
			JDBCHelper.releaseStatement(tSelectDeployedUnitsPreparedStatement);
			JDBCHelper.releaseStatement(tSelectUserOfOUsPreparedStat);
		}
		
	}
	
	private void loadCustomProperties(String pFileName) 
	throws FileNotFoundException, IOException, SQLException {
		String tFullPropertyFileName = pFileName;
		// When the archive.home system property is set, the file name is resolved as
		// <archive.home>/conf/<name>; otherwise the name is used as given, relative to the working
		// directory.
		if (System.getProperty("archive.home") != null) {
			tFullPropertyFileName = System.getProperty("archive.home") + "/"
					+ "conf" + "/" + pFileName;
		}
		
		System.out.println("loadCustomProperties file name " + tFullPropertyFileName);
		File tFile = new File(tFullPropertyFileName);
		FileInputStream tPropertyStream = new FileInputStream(tFile);
		
		Properties tCustomProperties = new Properties();
		tCustomProperties.load(tPropertyStream);
		
		// The stream is closed only when load succeeds; if load throws, the exception propagates
		// before this line runs.
		tPropertyStream.close();
		this.mailServerIP = tCustomProperties.getProperty("mailServerIP");
		this.userID = tCustomProperties.getProperty("userID");
		this.password = tCustomProperties.getProperty("password");
		this.senderAddress = tCustomProperties.getProperty("senderAddress");
		
		String tDocIDs = tCustomProperties.getProperty("docID");
		String tReceiverMails = tCustomProperties.getProperty("receiverMail");
		
		// Both collections are recreated on every load, so notice never sees them null once this
		// method has returned.
		this.docIDs = new HashSet();
		if ( (tDocIDs != null) && (!"".equals(tDocIDs)) ) {
			// Pieces are not trimmed: "A, B" yields the ids "A" and " B", and the second one must
			// match the database id including its leading space. split drops trailing empty
			// pieces.
			String[] tAryDocIDs = tDocIDs.split(",");
			for ( int i = 0; i < tAryDocIDs.length; i++ ) {
				this.docIDs.add(tAryDocIDs[i]);
			}
		}
		
		System.out.println("Notice for Doc count: " + this.docIDs.size() + " Doc(s).");
		
		this.receivers = new HashMap();
		if ( (tReceiverMails != null) && (!"".equals(tReceiverMails)) ) {
			String tAryReceiverMails[] = tReceiverMails.split(",");
			for ( int i = 0; i < tAryReceiverMails.length; i++ ) {
				this.receivers.put(tAryReceiverMails[i], tAryReceiverMails[i]);
			}
		}
		
	}
	
	/**
	 * Every exception from sending is reduced to a printed message, and the per-DTO error map
	 * returned by sendMail is discarded. A runtime failure partway through stops the remaining
	 * sends.
	 */
	private void mail(Collection pMailDTOs) {
		try {
			this.sendMail(
					this.mailServerIP,
					this.userID,
					this.password,
					pMailDTOs,
					this.senderAddress);
		} catch (Exception e) {
			System.out.println("Send Mail Error:" + e.getMessage());
		}
		
	}
	
	/**
	 * Breaks milliseconds into whole hours, minutes and seconds and pads each to two digits; for
	 * example, 3725000 ms gives 1 h, then 125000 ms left gives 2 min, then 5000 ms gives 5 s, so
	 * the result is "01:02:05". Hours of 100 or more print in full.
	 */
	private String tranTime(long pMinSecond) {
		long tMinSecond = pMinSecond;
		long tHours = tMinSecond / (1000 * 60 * 60);
		tMinSecond = tMinSecond - (tHours * 1000 * 60 * 60);
		
		long tMinutes = tMinSecond / (1000 * 60); 
		tMinSecond -= tMinutes * 1000 * 60;
		long tSeconds = tMinSecond / 1000;
		StringBuffer tTime = new StringBuffer();
		if ( tHours < 10 ) {
			tTime.append("0").append(tHours);
		}
		else {
			tTime.append(tHours);
		}
		tTime.append(":");
		if ( tMinutes < 10 ) {
			tTime.append("0").append(tMinutes);
		}
		else {
			tTime.append(tMinutes);
		}
		tTime.append(":");
		if ( tSeconds < 10 ) {
			tTime.append("0").append(tSeconds);
		}
		else {
			tTime.append(tSeconds);
		}
		
		return tTime.toString();
	}

	/**
	 * Builds a one-cell HTML table listing the notice type, the id, the version and the name, each
	 * followed by a line break.
	 */
	public String packageMailMessage(
			String pDocId,
			String pVersion,
			String pName,
			Timestamp pValidFrom) {
		StringBuilder tStringBuilder = new StringBuilder();
		tStringBuilder.append("<html>\n");
		tStringBuilder.append("<head>\n");
		tStringBuilder.append("<title>\n");
		tStringBuilder.append("文件作廢通知\n");
		tStringBuilder.append("</title>\n");
		tStringBuilder.append("</head>\n");
		tStringBuilder.append("<body>\n");
	
		
		tStringBuilder
				.append("<table align=\"left\" border=\"1\" width=\"100%\" id=\"table1\" height=\"188\" style=\"border-color: blue\">\n");

		tStringBuilder.append("<tr>");
		tStringBuilder
				.append("<td  align=\"left\" style=\"border-color:blue\">");
		tStringBuilder.append("通知類型：文件作廢通知</br>");
		
		tStringBuilder.append("文件編號：").append(pDocId).append("</br>");
		tStringBuilder.append("文件版號：").append(pVersion).append("</br>");
		tStringBuilder.append("文件名稱：").append(pName).append("</br>");
		
		// The abolition date printed is the day the mail is built, formatted yyyy/MM/dd, not a
		// value read from the database.
		SimpleDateFormat tFormatter = new SimpleDateFormat(DateFormatString);
		tStringBuilder.append("作廢日期：").append(
				tFormatter.format(
						new Timestamp(System.currentTimeMillis())
				)).append("</br>");
		

		tStringBuilder.append("</td>");
		
		tStringBuilder.append("</tr>");
		

		tStringBuilder.append("</table>");

		tStringBuilder.append("</body>\n");
		tStringBuilder.append("</html>\n");

		return tStringBuilder.toString();
	}
	
	private String combineMailTracProcUrl(String pUserId,
			String pProcessInstanceOID) {
		String tWordHyperLink = null;

		String tPrefixString = null;

		tPrefixString = "<br>流程實例: ";

		tWordHyperLink = "您有一個流程事件發生,請按這裡追蹤此流程";

		StringBuilder tStringBuilder = new StringBuilder();

		tStringBuilder.append(tPrefixString);
		tStringBuilder.append("<a href=\"");
		tStringBuilder.append("http://203.0.113.10:8080/NaNaWeb");
		tStringBuilder.append("/GP/WMS/TraceProcess/TraceProcessMain").append(
				'?');
		tStringBuilder.append("hdnMethod=").append("traceProcessFromMail")
				.append('&');
		tStringBuilder.append("hdnCurrentUserId=").append(pUserId).append('&');
		tStringBuilder.append("hdnProcessInstOID=").append(
				pProcessInstanceOID).append("\">");
		tStringBuilder.append(tWordHyperLink);
		tStringBuilder.append("</a>");

		tStringBuilder.append("<br>");

		String tUrl = tStringBuilder.toString();

		tStringBuilder = null;

		return tUrl;
	}
	
	
	
	/**
	 * 用於發送郵件
	 * 
	 * @param pMailServerAddress
	 * @param pUserId
	 * @param pPassword
	 * @param pMailDTOs
	 * @param pSenderAddress
	 * @return Map : Key : MailDTO Value : Error message(String)
	 */
	public Map sendMail(String pMailServerAddress, String pUserId,
			String pPassword, Collection<? extends MailDTO> pMailDTOs,
			String pSenderAddress) {
		// Only addresses that fail validateMailAddress are recorded here, keyed by their DTO;
		// failures inside the inner send are thrown, not recorded.
		Map<MailDTO, String> tRtn = new HashMap<MailDTO, String>();

		Session tMailSession = initialMailSession(pMailServerAddress, pUserId,
				pPassword);
		Transport tTransport = null;
		try {
			// One transport is connected up front and passed to every inner call; a failure to
			// connect aborts the whole batch before any mail is sent.
			tTransport = tMailSession.getTransport("smtp");
			tTransport.connect(tMailSession.getProperty("mail.smtp.host"),
					pUserId, pPassword);
		} catch (MessagingException e) {
			throw new RuntimeException("Transport connect to MailServer error.",
					e);
		}

		Iterator<? extends MailDTO> tIterMailDTOs = pMailDTOs.iterator();
		MailDTO tMailDTO = null;
		while (tIterMailDTOs.hasNext()) {
			tMailDTO = tIterMailDTOs.next();

			String tAddress = tMailDTO.getAddress();
			if (validateMailAddress(tAddress)) {
				String tSubject = tMailDTO.getSubject();
				String tContent = tMailDTO.getMessage();

				// Each DTO becomes its own message with exactly one recipient, so recipients never
				// see each other's addresses.
				List<String> tListAddrs = new ArrayList<String>();
				tListAddrs.add(tAddress);
				sendMail(pMailServerAddress, pUserId, pPassword, tSubject,
						tContent, tListAddrs, pSenderAddress, null, null,
						tMailSession, tTransport);
			} else {
				tRtn.put(tMailDTO, new StringBuilder(
						"New receipt address error.Address is '").append(
						tAddress).append("'.").toString());
			}

		}

		try {
			// The transport passed in may already be closed by the inner send, which closes it
			// after each message it sends.
			tTransport.close();
		} catch (MessagingException e) {
			throw new RuntimeException("Close Transport error.", e);
		}

		return tRtn;
	}

	private static Session initialMailSession(String pMailServerAddress,
			String pUserId, String pPassword) {
		// SMTP authentication is turned on only when both the user id and the password are
		// non-empty; if either is missing, the server is contacted without credentials.
		boolean isChkAuth = false;
		if ((pUserId != null) && (!"".equals(pUserId))
				&& (pPassword != null) && (!"".equals(pPassword))) {
			isChkAuth = true;
		}

		Properties tProps = new Properties();
		tProps.setProperty("mail.smtp.host", pMailServerAddress);
		Session tMailSession = null;
		if (!isChkAuth) {
			// 郵件服務器不會驗證使用者和密碼

			try {
				// getDefaultInstance returns the JVM-wide default session, which keeps the
				// properties from its first creation; the authenticated branch always builds a new
				// session.
				tMailSession = Session.getDefaultInstance(tProps);
			} catch (Exception e) {
				throw new RuntimeException("Fail to initial mail session.", e);
			}
		} else {
			// 郵件服務器會驗證使用者和密碼
			tProps.setProperty("mail.smtp.auth", "true");
			MailAuthenticator tMailSessionAuthenticator = new MailAuthenticator(
					pUserId, pPassword);

			try {
				tMailSession = Session.getInstance(tProps,
						tMailSessionAuthenticator);
			} catch (Exception e) {
				throw new RuntimeException("Fail to initial mail session.", e);
			}
		}
		return tMailSession;
	}

	private static boolean validateMailAddress(String pMailAddress) {
		boolean tRtn = true;
		// A null address passes both checks and counts as valid; only a blank string, or one with
		// no '@' after trimming, is rejected.
		if (pMailAddress != null && "".equals(pMailAddress.trim())) {
			tRtn = false;
		}
		// mail address must contain '@'.
		else if (pMailAddress != null && pMailAddress.trim().indexOf("@") < 0) {
			tRtn = false;
		}

		return tRtn;
	}

	/**
	 * 用於發送郵件
	 * 
	 * @param pMailServerAddress
	 * @param pUserId
	 * @param pPassword
	 * @param pSubject
	 * @param pMessage
	 * @param pAddresses
	 * @param pSenderAddress
	 * @param pByteAryOfAttachments
	 *            : Byte Array
	 * @param pAttachmentFileNames
	 * @param pMailSession
	 * @param pTransport
	 * @return Map : Key : Address(String) Value : Error message(String)
	 */
	private Map<String, String> sendMail(String pMailServerAddress,
			String pUserId, String pPassword, String pSubject, String pMessage,
			Collection<String> pAddresses, String pSenderAddress,
			List<?> pByteAryOfAttachments, List<?> pAttachmentFileNames,
			Session pMailSession, Transport pTransport) {
		Map<String, String> tRtn = new HashMap<String, String>();

		boolean tIsSessionExisted = false;

		Session tMailSession;

		// A caller-supplied session marks the transport as shared, which decides whether the close
		// at the end of the method runs.
		if (pMailSession != null) {
			tMailSession = pMailSession;
			tIsSessionExisted = true;
		} else {
			tMailSession = initialMailSession(pMailServerAddress, pUserId,
					pPassword);
		}

		MimeMessage tMessage = new MimeMessage(tMailSession);

		Transport tTransport = null;
		if (pTransport == null) {
			try {
				tTransport = tMailSession.getTransport("smtp");
			} catch (NoSuchProviderException e) {
				throw new RuntimeException("Get mail transport error.", e);
			}
		} else {
			tTransport = pTransport;
		}

		Address[] tSenderAddresses = null;
		Address[] tReceiptAddresses = null;
		InternetAddress tInternetAddress;
		String tSenderAddress = pSenderAddress;
		try {
			tInternetAddress = transAddress(tSenderAddress);
			tSenderAddresses = (new Address[] { tInternetAddress });
		} catch (AddressException e) {
			throw new RuntimeException("New sender address error.Address is "
					+ tSenderAddress, e);
		}
		try {
			tMessage.addFrom(tSenderAddresses);
		} catch (MessagingException e) {
			throw new RuntimeException("Add from address error.", e);
		}

		// A shared transport closed by an earlier message is reconnected here with the host from
		// the session properties, so each single-recipient send can work on its own connection.
		if (!tTransport.isConnected()) {
			try {
				tTransport.connect(tMailSession.getProperty("mail.smtp.host"),
						pUserId, pPassword);
			} catch (MessagingException e) {
				throw new RuntimeException(
						"Transport connect to MailServer error.", e);
			}
		}

		Iterator<String> tIterMailAddresses = pAddresses.iterator();
		// The set removes duplicate addresses and drops invalid ones before any InternetAddress is
		// built.
		Set<String> tReceiptAddressSet = new HashSet<String>();
		String tAddress = null;
		while (tIterMailAddresses.hasNext()) {
			tAddress = tIterMailAddresses.next();
			if (validateMailAddress(tAddress)) {
				tReceiptAddressSet.add(tAddress);
			}
		}

		// 通訊錄內沒有正確信箱的話就離開此Method
		if (tReceiptAddressSet.size() <= 0) {
			System.out.println("Mail send to " + pAddresses
					+ " contains no valid mail addressed, we skip sending email");

			// 關閉連線
			if (tTransport.isConnected()) {
				try {
					tTransport.close();
				} catch (MessagingException e) {
					System.out.println("Mail send to " + pAddresses
							+ " contains no valid mail addressed, we skip sending email but close Transport failed.Err:"
							+ e.getMessage());
				}
			}
			return tRtn;
		}

		// The array is sized for every candidate; parse failures are recorded in the result map,
		// and the array is then cut to the count that succeeded, e.g. 3 candidates with 1 failure
		// give an array of 2.
		tReceiptAddresses = new Address[tReceiptAddressSet.size()];
		tIterMailAddresses = tReceiptAddressSet.iterator();
		int tCounter = 0;
		tAddress = null;
		while (tIterMailAddresses.hasNext()) {
			try {
				tAddress = tIterMailAddresses.next();
				tInternetAddress = transAddress(tAddress);
				tReceiptAddresses[tCounter] = tInternetAddress;
				tCounter++;
			} catch (AddressException e) {
				String tMsg = new StringBuilder("New receipt address error.Address is ").append(
						tAddress).append(", message:").
				append(e.getMessage()).toString();
				tRtn.put(tAddress, tMsg);
			}
		}
		// If every address failed to parse, the method returns the errors without sending, and the
		// transport is left open.
		if (tCounter == 0) {
			return tRtn;
		}
		tReceiptAddresses = Arrays.copyOf(tReceiptAddresses, tCounter);

		try {
			String tSubject = pSubject;
			if (tSubject != null) {
				// Each tag variant is replaced in turn by its partner in newStrings, so a subject
				// from notice comes out with no line-break tags.
				for (int i = 0; i < replacedStrings.length; ++i) {
					tSubject = StringHelper.getInstance().replaceAll(
							tSubject, replacedStrings[i], newStrings[i]);
				}
			} else {
				tSubject = "";
			}
			tMessage.setSubject(tSubject, "UTF-8");

			BodyPart tContentPart = new MimeBodyPart();
			tContentPart
					.setContent(pMessage, "text/html; charset=UTF-8");

			Multipart tMultipart = new MimeMultipart();
			tMultipart.addBodyPart(tContentPart);

			tMessage.setContent(tMultipart);
			tMessage.addRecipients(MimeMessage.RecipientType.TO, tReceiptAddresses);
			// saveChanges updates the headers from the content; the sent date set afterwards still
			// goes into the header written during sending.
			tMessage.saveChanges();
			tMessage.setSentDate(new Date(System.currentTimeMillis()));

			tTransport.sendMessage(tMessage, tMessage.getAllRecipients());

			// The transport is closed after every send, whether or not it was shared. Any
			// messaging failure in this block becomes a RuntimeException that ends the caller's
			// loop.
			tTransport.close();
		} catch (MessagingException e) {
			
			System.out.print("Err:" + e.getMessage());
			throw new RuntimeException("Set mail message error.", e);
		}

		if (!tIsSessionExisted) {
			try {
				tTransport.close();
			} catch (MessagingException e) {
				throw new RuntimeException("Close Transport error.", e);
			}
		}

		return tRtn;
	}

	/**
	 * Parses the string as an RFC 822 address. When it has a non-blank personal name, the address
	 * is rebuilt so that the name is encoded as UTF-8; otherwise the parsed address is returned as
	 * is.
	 */
	private InternetAddress transAddress(String pAddress)
			throws AddressException {
		InternetAddress tAddress = null;
		if (pAddress != null && !"".equals(pAddress.trim())) {
			InternetAddress tTempInternetAddress = new InternetAddress(pAddress);
			
			if ((tTempInternetAddress.getPersonal() != null)
					&& (!"".equals(tTempInternetAddress.getPersonal().trim()))) {
				try {
					tAddress = new InternetAddress(tTempInternetAddress.getAddress(),
							tTempInternetAddress.getPersonal(), "UTF-8");
				} catch (Exception e) {
					throw new AddressException(
							new StringBuilder("New Address object error.ErrMsg: ").append(e.getMessage())
									.toString());
				}
			}
			
			else {
				tAddress = tTempInternetAddress;
			}

		} else {
			// A null or blank address raises an unchecked RuntimeException rather than
			// AddressException, so the AddressException handlers of the callers do not catch it.
			throw new RuntimeException(
					"New Address object.Address string is null or empty.");
		}

		return tAddress;
	}

}
