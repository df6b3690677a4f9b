/*
 * Reads one stored form-instance row from the destination database and prints its fieldValues XML
 * twice: first as stored, then after parsing it into a DOM and serializing it back. main builds a
 * JDBCHelper from the file named in args[0] and turns off auto-commit on both the source and
 * destination connections. It then runs trans and commits both connections, or rolls both back if
 * trans throws SQLException, and releases the helper in finally. trans relies on
 * convertAsDOMNotSingleton to parse and on getXmlStringNoIndenting to write the document back, and
 * tranTime formats the elapsed run time.
 */
package archive;

import com.dsc.nana.util.SystemException;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;

public class TestDOM {
	private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";
	private static final String SUBDIR = "conf";
	/**
	 * Connection holder set once by the constructor and used by trans for its destination
	 * statement.
	 */
	private JDBCHelper jdbcHelper = null;

	public TestDOM(JDBCHelper pJDBCHelper) {
		this.jdbcHelper = pJDBCHelper;
	}

	public static void main(String[] args) {
		JDBCHelper tJDBCHelper = null;
		// args[0] must name the connection properties file; it is read before any catch applies.
		try {
			tJDBCHelper = TestDOM.getJDBCHelper(args[0]);
		} catch (FileNotFoundException e) {
			System.out.println(new StringBuilder().append("Connection File ")
					.append(args[0]).append(" not found, please add this file.")
					.toString());
		} catch (IOException e) {
			System.out.println(new StringBuilder().append("Connection File ")
					.append(args[0])
					.append(" not loaded, please check format of this file.")
					.toString());
		}
		// Either load failure leaves the helper null, so the message is the only output and no
		// connection is touched.
		if (tJDBCHelper == null) {
			return;
		}

		// Auto-commit is off so the commit or rollback below covers everything trans did on each
		// connection; a failure here is only printed and the run goes on.
		try {
			tJDBCHelper.getSourceConnection().setAutoCommit(false);
			tJDBCHelper.getDesConnection().setAutoCommit(false);
		} catch (SQLException e) {
			System.out.println(new StringBuilder().append("SQLException ")
					.append(e.getMessage()).toString());
		}

		TestDOM tTestDOM = new TestDOM(tJDBCHelper);
		try {
			long tBeginTime = System.currentTimeMillis();
			tTestDOM.trans();
			try {
				tJDBCHelper.getSourceConnection().commit();
				tJDBCHelper.getDesConnection().commit();
			} catch (SQLException e) {
				System.out.println(new StringBuilder().append(
						"Commit Error.ErrMsg : ").append(e.getMessage())
						.toString());
			}
			long tEndTime = System.currentTimeMillis();
			// This is a difference in milliseconds, which tranTime turns into hh:mm:ss.
			long tSpentSeconds = tEndTime - tBeginTime;
			System.out.println(new StringBuilder().append("Spent ")
					.append(tTestDOM.tranTime(tSpentSeconds))
					.append(" to trans data.").toString());
		} catch (SQLException e) {
			System.out.println(new StringBuilder().append("SQLException ")
					.append(e.getMessage()).toString());
			try {
				tJDBCHelper.getSourceConnection().rollback();
				tJDBCHelper.getDesConnection().rollback();
				System.out.println("Source and dest rollback.");
			} catch (SQLException e1) {
				System.out.println("Rollback Error.");
			}
		} finally {
			tJDBCHelper.releaseResource();
		}
	}

	/**
	 * Queries the FormInstance row with one fixed OID through a plain destination statement and
	 * prints its fieldValues as step 1, then the re-serialized form as step 2. A SystemException
	 * from serializing is printed and swallowed, while an SQLException is rethrown so main can
	 * roll back.
	 */
	public void trans() throws SQLException {
		StringBuilder tSQLDesISOInfo = new StringBuilder();
		tSQLDesISOInfo
				.append("select * from FormInstance where OID = '0033d340c9e51004846a2b0a7fa6bc00'");
		
		Statement tDesStatement = null;
		PreparedStatement tSourceRefDocPS = null;
		PreparedStatement tCheckSQLRefDocPS = null;
		PreparedStatement tInsertDocCmItem_RefDocStringDes = null;
		ResultSet tDestISOInfoResultSet = null;

		try {
			tDesStatement = this.jdbcHelper.createDesStatement();

			tDestISOInfoResultSet = tDesStatement
					.executeQuery(tSQLDesISOInfo.toString());
			
			String tValue = null;
			
			// If several rows match, only the last row's value is kept; with no rows tValue stays
			// null.
			while (tDestISOInfoResultSet.next()) {
				tValue = tDestISOInfoResultSet.getString("fieldValues");
			}
			
			// The result set is closed here, before parsing, while the statement stays open until
			// the finally block.
			tDestISOInfoResultSet.close();
			
	    	System.out.println(new StringBuilder().append("1.").append(tValue)
	    			.toString());
	    	
	    	Document tmpDoc = null;
	    	try {
				tmpDoc = convertAsDOMNotSingleton(tValue);
				String tStringNoIndenting = getXmlStringNoIndenting(tmpDoc);
				System.out.println(new StringBuilder().append("2.").append(tStringNoIndenting)
		    			.toString());
			} catch (SystemException e) {
		        System.out
						.println(new StringBuilder()
								.append("Exception occurred while transform NoIndenting string to EFGP FormInst document! Exception: ")
								.append(e).toString());
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			JDBCHelper.releaseStatement(tInsertDocCmItem_RefDocStringDes);
			JDBCHelper.releaseStatement(tDesStatement);
			JDBCHelper.releaseStatement(tSourceRefDocPS);
			JDBCHelper.releaseStatement(tCheckSQLRefDocPS);
		}
	}

	private static JDBCHelper getJDBCHelper(String pFileName)
			throws FileNotFoundException, IOException {
		return new JDBCHelper(pFileName);
	}

	/**
	 * Splits a millisecond count into hours, minutes and whole seconds, padding each to two
	 * digits; leftover milliseconds are dropped and hours of 100 or more print in full. Example:
	 * 3,725,000 ms gives 1 hour (3,600,000), then 125,000 left gives 2 minutes (120,000), then
	 * 5,000 gives 5 seconds, so "01:02:05".
	 */
	private String tranTime(long pMinSecond) {
		long tMinSecond = pMinSecond;
		long tHours = tMinSecond / (1000 * 60 * 60);
		tMinSecond = tMinSecond - tHours * 1000 * 60 * 60;

		long tMinutes = tMinSecond / (1000 * 60);
		tMinSecond = tMinSecond - tMinutes * 1000 * 60;

		long tSeconds = tMinSecond / 1000;
		StringBuffer tTime = new StringBuffer();
		if (tHours < 10) {
			tTime.append("0").append(tHours);
		} else {
			tTime.append(tHours);
		}
		tTime.append(":");
		if (tMinutes < 10) {
			tTime.append("0").append(tMinutes);
		} else {
			tTime.append(tMinutes);
		}
		tTime.append(":");
		if (tSeconds < 10) {
			tTime.append("0").append(tSeconds);
		} else {
			tTime.append(tSeconds);
		}

		return tTime.toString();
	}
	
    /**
     * Creates a new factory and builder on every call, so no parser is shared between calls. Only
     * null is rejected up front. Any configuration or parse failure is printed, and the method
     * then returns null instead of throwing.
     */
    public Document convertAsDOMNotSingleton(String pXmlData)
    	throws SystemException {

    	if (pXmlData == null) {
            throw new IllegalArgumentException(
                    "The argument 'pXmlData' cannot be null or empty.");
        }

	    try {
	      DocumentBuilderFactory tFactory = DocumentBuilderFactory
	          .newInstance();

	      // With coalescing off, CDATA sections stay separate nodes instead of being merged into
	      // the surrounding text, so the serializer can write them back as CDATA.
	      tFactory.setCoalescing(false);

	      // Namespace awareness keeps prefixes and namespace URIs on elements and attributes, so
	      // they survive the round trip.
	      tFactory.setNamespaceAware(true);

	      // do not resolve external entities from the stored XML
	      tFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	      tFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

	      DocumentBuilder tDocumentBuilder = tFactory.newDocumentBuilder();

	      // The string is parsed as UTF-8 bytes, so the parser takes the encoding from any XML
	      // declaration in the text, and UTF-8 when there is none.
	      Document tXmlDocument = tDocumentBuilder.parse(new ByteArrayInputStream(
		          pXmlData.getBytes("UTF-8")));

	      return tXmlDocument;
	    } catch (Exception e) {
	      e.printStackTrace();

	    }
		return null;

	}

    /**
     * Serializes the whole document into a StringWriter with no indentation and no XML
     * declaration, so the output begins at the root element with no line breaks added. A null
     * document raises IllegalArgumentException, and an IOException is wrapped in SystemException.
     */
    public String getXmlStringNoIndenting(Document pDocument)
            throws SystemException {

        if (pDocument == null) {
            throw new IllegalArgumentException(
                    "The argument 'pDocument' cannot be null.");
        }

        java.io.StringWriter tStrWritter = new java.io.StringWriter();

        try {
            OutputFormat tOutputFormat = new OutputFormat();

            tOutputFormat.setIndenting(false);
            tOutputFormat.setOmitXMLDeclaration(true);

            XMLSerializer tXMLSerializer = new XMLSerializer(tStrWritter,
                    tOutputFormat);
            tXMLSerializer.asDOMSerializer();
            tXMLSerializer.serialize(pDocument);
        } catch (IOException e) {
            String tErrMsg = "Fail to serialize w3c document as xml string.";

            throw new SystemException(tErrMsg, e);
        }

        return tStrWritter.toString();
    }

}
