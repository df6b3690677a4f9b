/*
 * Rebuilds the fieldValues XML of the form instances linked to one process instance so that each
 * field matches the current rows of the EXPENSES tables, then writes the rebuilt XML back. main
 * loads a JDBCHelper from the connection file named by the first argument, runs update, and
 * commits the source connection, or rolls it back on an SQLException. update works in two phases.
 * First it reads every matching form and builds a new document for each, keyed by form OID. Only
 * after that select is closed does it run the updates, so a form that fails to parse or rebuild is
 * skipped before any write. The grdShare, grdGV and grdAP children become record lists from their
 * detail tables, and every other child is refreshed from the EXPENSES column of the same name.
 */
package archive;

import com.dsc.nana.util.Dom4jUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.sql.CLOB;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.tree.DefaultDocument;
import org.dom4j.tree.DefaultElement;

public class ReverseFormInstance
{
    public static final String PROPERTY_PATH_KEY_VALUE = "archive.home";
    public static final String SUBDIR = "conf";
    /**
     * Supplies the source connection and every statement; update runs all of its queries and
     * updates through it, and main commits and releases it.
     */
    private JDBCHelper jdbcHelper = null;
    public ReverseFormInstance(JDBCHelper pJDBCHelper)
    {
        jdbcHelper = pJDBCHelper;
    }

    public static void main(String[] args)
    {
        JDBCHelper tJDBCHelper = null;
        try
        {
            // A FileNotFoundException or IOException leaves tJDBCHelper null, so the null check
            // below ends the run before any database work.
            tJDBCHelper = getJDBCHelper(args[0]);
        }catch (FileNotFoundException e) {System.out.println("Connection File " + args[0] + " not found, please add this file.");} 
        catch (IOException e) {System.out.println("Connection File " + args[0] + " not loaded, please check format of this file.");}
        if (tJDBCHelper == null)
        {
            return;
        }
        ReverseFormInstance tReverseFormInstance = new ReverseFormInstance(tJDBCHelper);
        try 
        {
            long tBeginTime = System.currentTimeMillis();
            System.out.println("1");
            // update turns off auto-commit, so its updates stay pending until the commit on the
            // next lines.
            tReverseFormInstance.update();
            System.out.println("2");
            // A failed commit is only printed, and the finally block still releases the
            // connection.
            try {tJDBCHelper.getSourceConnection().commit();} catch (SQLException e) { System.out.println("Commit Error.ErrMsg : " + e.getMessage()); }
            long tEndTime = System.currentTimeMillis();
            // The difference is in milliseconds, which is the unit tranTime expects, despite the
            // variable name.
            long tSpentSeconds = tEndTime - tBeginTime;
            System.out.println("Spent " + tReverseFormInstance.tranTime(tSpentSeconds)  + " to trans FormInstance.");
        } 
        catch (SQLException e) 
        {
            System.out.println("SQLException " + e.getMessage());
            // Only SQLExceptions raised outside update's per-form catch blocks reach here, such as
            // a failure of the main select. Rolling back discards every update issued so far.
            try {tJDBCHelper.getSourceConnection().rollback();} catch (SQLException e1) { System.out.println("Commit Error.ErrMsg : " + e1.getMessage()); }
        }
        finally
        {
            // Runs after a commit, a rollback or an early failure alike, so the source resources
            // are released in every outcome.
            tJDBCHelper.releaseSourceResource();
        }
    }
    
    private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException
    {
        return new JDBCHelper(pFileName);
    }
    
    private void update() throws SQLException 
    {
        try
        {
            // With auto-commit off, all updates join one transaction that main commits or rolls
            // back. If this call fails, only a message is printed, and the connection keeps its
            // existing auto-commit setting.
            jdbcHelper.getSourceConnection().setAutoCommit(false);
        } 
        catch (SQLException e){System.out.println("Source connection set AutoCommit false error.");}

        System.out.println("1.2");
        // Joins FormInstance to ProcessInstance through LocalRelevantData: valueOID matches the
        // form OID, and containerOID matches the process contextOID. One process serial number can
        // therefore return several forms.
        String tSQLSelectPPCommand = "Select FormInstance.fieldValues, FormInstance.serialNumber, FormInstance.OID " +
        " From FormInstance inner join LocalRelevantData on LocalRelevantData.valueOID = FormInstance.OID " +
        "inner join ProcessInstance on ProcessInstance.contextOID = LocalRelevantData.containerOID where ProcessInstance.serialNumber = ?  ";
        PreparedStatement tSelectedPPStat = jdbcHelper.createSourcePrepareStatement(tSQLSelectPPCommand);
        
        System.out.println("1.3");
        // Prepared once and rebound for each form in the write phase below.
        PreparedStatement tUpdatePPStat = jdbcHelper.createSourcePrepareStatement("Update FormInstance set fieldValues = ? where OID = ? ");
        
        ResultSet tRS = null;

        int tCount = 0;
        int tSuccess = 0;
        Set tFormDefKey = new HashSet();
        boolean tIsUpdate = false;
        
        System.out.println("1.4");
        // The process serial number bound to the select. A run processes only the forms of this
        // process.
        String tPSerialnumber = "Expenses00000081"; 
        
        tSelectedPPStat.setObject(1, tPSerialnumber);
      
            tRS = tSelectedPPStat.executeQuery();
            String tFormOID = null;
            Document tNewDoc = null;
            // A LinkedHashMap keeps forms in the order the select returned them, so updates run in
            // that order. An OID seen twice would replace its earlier document.
            Map tNewDocs = new LinkedHashMap();
            while (tRS.next())
            {
                // Counts every form that is read, including forms whose rebuild later fails. The
                // final line compares this count with tSuccess.
                tCount++;
                tFormOID = tRS.getString("OID");
                
                System.out.println("1.1");
                String tFSerialNumber = tRS.getString("serialNumber");
                
                // findColumn turns the column label into the index that getClob needs.
                int tColumnIndex=tRS.findColumn("fieldValues");
                
                String tFormFieldValue = getClob(tRS, tColumnIndex);
                System.out.println("Form:"+tFormFieldValue);
                try 
                {
                    DocumentBuilderFactory tFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder tBuilder = tFactory.newDocumentBuilder();
                    // The old XML is parsed from the CLOB text; a null CLOB arrives here as an
                    // empty string.
                    Document tOldDoc = Dom4jUtil.buildXmlDoc(tFormFieldValue);
                    
                    // The new document is built from scratch under an Expenses root, so attributes
                    // on the old root are not carried over. Children are appended in the order of
                    // the old root's children.
                    tNewDoc =  new DefaultDocument();
                    Element tNewFormIdNode = new DefaultElement("Expenses");
                    tNewDoc.setRootElement(tNewFormIdNode);
                    Element tEle =  tOldDoc.getRootElement();
                    // elementIterator visits direct children only; nested elements are handled
                    // only through the grid branches.
                    Iterator tIt = tEle.elementIterator();
                    while (tIt.hasNext())
                    {
                        Element tChildEle = (Element)tIt.next();
                        String tColumnName = tChildEle.getName();
                        String tValue = tChildEle.getText();
                        // The name test ignores case, but the element written back is always named
                        // grdShare.
                        if(tColumnName.toLowerCase().equals("grdshare"))
                        {
                            Element tNewEle = new DefaultElement("grdShare");
                            tNewEle.addAttribute("id", "grdShare");
                            Element tRecordsEle = new DefaultElement("records");
                            tNewEle.add(tRecordsEle);
                            // Record ids count from 1 in query order, so three rows give
                            // grdShare_1, grdShare_2 and grdShare_3.
                            int tRecordSNumber = 1;
                            // Bound to the form's own serialNumber from FormInstance, not to the
                            // process serial number used above.
                            String tSQLCommand = "select * from EXPENSES_GRDSHARE where FORMSERIALNUMBER = ?";
                            PreparedStatement tValuePstat = jdbcHelper.createSourcePrepareStatement(tSQLCommand);
                            tValuePstat.setString(1, tFSerialNumber);
                            ResultSet tValueRS = null;
                            tValueRS = tValuePstat.executeQuery();
                            boolean tRecords = false;
                            // Each detail row becomes one record with one item per listed column.
                            // If a listed column is missing from the result, getString throws, and
                            // the per-form catch below drops the whole form.
                            while(tValueRS.next())
                            {
                                Element tRecordEle = new DefaultElement("record");
                                setChildNode(tValueRS,"seq",tRecordEle);
                                setChildNode(tValueRS,"txtShareUnit",tRecordEle);
                                setChildNode(tValueRS,"txtShareUnitName",tRecordEle);
                                setChildNode(tValueRS,"txtFeeClass",tRecordEle);
                                setChildNode(tValueRS,"txtShareExp",tRecordEle);
                                setChildNode(tValueRS,"txtAvailableBudget",tRecordEle);
                                setChildNode(tValueRS,"txtUsedBudget",tRecordEle);
                                setChildNode(tValueRS,"txtRemainBudget",tRecordEle);
                                setChildNode(tValueRS,"hdnSegment4First2",tRecordEle);
                                setChildNode(tValueRS,"hdntSegment2",tRecordEle);
                                setChildNode(tValueRS,"hdnControlFlag",tRecordEle);
                                setChildNode(tValueRS,"hdnSegment4Last2",tRecordEle);
                                setChildNode(tValueRS,"hdnSegment5",tRecordEle);
                                tRecordEle.setAttributeValue("id","grdShare_"+tRecordSNumber);
                                tRecordsEle.add(tRecordEle);
                                tRecordSNumber = tRecordSNumber+1;
                                tRecords = true;
                            }
                            tValueRS.close();
                            tValuePstat.close();
                            {
                                // The grid is added even when the detail table has no rows,
                                // leaving an empty records element.
                                tNewFormIdNode.add(tNewEle);
                            }
                            // Skips the generic EXPENSES lookup at the end of the loop body, which
                            // would otherwise query a column named after the grid.
                            continue;
                        }
                        if(tColumnName.toLowerCase().equals("grdgv"))
                        {
                            // Same construction as grdShare, but with the EXPENSES_GRDGV columns
                            // and record ids grdGV_1, grdGV_2 and so on.
                            Element tNewEle = new DefaultElement("grdGV");
                            tNewEle.addAttribute("id", "grdGV");
                            Element tRecordsEle = new DefaultElement("records");
                            tNewEle.add(tRecordsEle);
                            int tRecordSNumber = 1;
                            String tSQLCommand = "select * from EXPENSES_GRDGV where FORMSERIALNUMBER = ?";
                            PreparedStatement tValuePstat = jdbcHelper.createSourcePrepareStatement(tSQLCommand);
                            tValuePstat.setString(1, tFSerialNumber);
                            ResultSet tValueRS = null;
                            tValueRS = tValuePstat.executeQuery();
                            boolean tRecords = false;
                            while(tValueRS.next())
                            {
                                Element tRecordEle = new DefaultElement("record");
                                setChildNode(tValueRS,"seq",tRecordEle);
                                setChildNode(tValueRS,"txtInvoiceNo",tRecordEle);
                                setChildNode(tValueRS,"dateInvoice_txt",tRecordEle);
                                setChildNode(tValueRS,"txtSalerNo",tRecordEle);
                                setChildNode(tValueRS,"txtTotalAmt",tRecordEle);
                                setChildNode(tValueRS,"txtVatIo",tRecordEle);
                                setChildNode(tValueRS,"ddlInvoiceType",tRecordEle);
                                setChildNode(tValueRS,"txtIsReport_0",tRecordEle);
                                setChildNode(tValueRS,"hdnInvoiceType",tRecordEle);
                                setChildNode(tValueRS,"hdnFormatType",tRecordEle);
                                setChildNode(tValueRS,"hdnAutoInvnoFlag",tRecordEle);
                                setChildNode(tValueRS,"hdnAutoTaxFlag",tRecordEle);
                                setChildNode(tValueRS,"hdnTaxMethod",tRecordEle);
                                setChildNode(tValueRS,"txtSales",tRecordEle);
                                setChildNode(tValueRS,"hdnIsTaxes",tRecordEle);
                                tRecordEle.setAttributeValue("id","grdGV_"+tRecordSNumber);
                                tRecordsEle.add(tRecordEle);
                                tRecordSNumber = tRecordSNumber+1;
                                tRecords = true;
                            }
                            tValueRS.close();
                            tValuePstat.close();
                            {
                                tNewFormIdNode.add(tNewEle);
                            }
                            continue;
                        }
                        if(tColumnName.toLowerCase().equals("grdap"))
                        {
                            // Same construction again, reading EXPENSES_GRDAP; its records start
                            // with txtSerNo rather than seq and get ids grdAP_n.
                            Element tNewEle = new DefaultElement("grdAP");
                            tNewEle.addAttribute("id", "grdAP");
                            Element tRecordsEle = new DefaultElement("records");
                            tNewEle.add(tRecordsEle);
                            int tRecordSNumber = 1;
                            String tSQLCommand = "select * from EXPENSES_GRDAP where FORMSERIALNUMBER = ?";
                            PreparedStatement tValuePstat = jdbcHelper.createSourcePrepareStatement(tSQLCommand);
                            tValuePstat.setString(1, tFSerialNumber);
                            ResultSet tValueRS = null;
                            tValueRS = tValuePstat.executeQuery();
                            boolean tRecords = false;
                            while(tValueRS.next())
                            {
                                Element tRecordEle = new DefaultElement("record");
                                setChildNode(tValueRS,"txtSerNo",tRecordEle);
                                setChildNode(tValueRS,"ddlType",tRecordEle);
                                setChildNode(tValueRS,"txtAccUnit",tRecordEle);
                                setChildNode(tValueRS,"txtAccId",tRecordEle);
                                setChildNode(tValueRS,"hdnAccId",tRecordEle);
                                setChildNode(tValueRS,"txtAccFee",tRecordEle);
                                setChildNode(tValueRS,"txtAccSiteName",tRecordEle);
                                setChildNode(tValueRS,"txtAccSite",tRecordEle);
                                tRecordEle.setAttributeValue("id","grdAP_"+tRecordSNumber);
                                tRecordsEle.add(tRecordEle);
                                tRecordSNumber = tRecordSNumber+1;
                                tRecords = true;
                            }
                            tValueRS.close();
                            tValuePstat.close();
                            {
                                tNewFormIdNode.add(tNewEle);
                            }
                            continue;
                        }
 
                        // The column name comes from the old element's name, so every non-grid
                        // field must exist as a column of EXPENSES.
                        String tSQLCommand = "select "+tColumnName+" from EXPENSES where serialNumber = ?";
                        PreparedStatement tValuePstat = jdbcHelper.createSourcePrepareStatement(tSQLCommand);
                        tValuePstat.setString(1, tFSerialNumber);
                        ResultSet tValueRS = null;
                        tValueRS = tValuePstat.executeQuery();
                        // Only the first row is read, even if several EXPENSES rows share the
                        // serial number.
                        if(tValueRS.next())
                        {
                            String tQueryValue = tValueRS.getString(1);
                            // The old text is replaced only when it differs, and an SQL NULL
                            // becomes empty text. Either way, the new element below copies the
                            // resulting text.
                            if(!tValue.equals(tQueryValue))
                            {
                                tChildEle.setText(tQueryValue==null?"":tQueryValue);
                            }
                            // The rebuilt field keeps the old name and dataType attribute and
                            // gains an id equal to its name. Any other attributes of the old
                            // element are dropped.
                            Element tDele = new DefaultElement(tChildEle.getName());
                            tDele.addAttribute("id", tChildEle.getName());
                            tDele.addAttribute("dataType", tChildEle.attributeValue("dataType"));
                            tDele.setText(tChildEle.getText());
                            
                            tNewFormIdNode.add(tDele);    
                        }
                        else
                        {
                            tValueRS.close();
                            tValuePstat.close();
                            // A missing EXPENSES row ends the rebuild of this form only. The catch
                            // below prints the trace, and the form is neither stored nor updated
                            // while the loop moves to the next form.
                            throw new Exception("Can not find field:"+tColumnName);
                        }
                        tValueRS.close();
                        tValuePstat.close();
                    }
                    System.out.println("FINAL RESULT XML:"+ Dom4jUtil.toPrettyXml(tNewDoc));
                    // Only fully rebuilt documents are stored, so only these forms reach the write
                    // phase.
                    tNewDocs.put(tFormOID, tNewDoc);
                }catch(Exception e) {e.printStackTrace();}
            }
            // The select and its statement are closed before any update runs.
            tRS.close();
            tSelectedPPStat.close();
            
            Iterator tIterFormOIDs = tNewDocs.keySet().iterator();
            while (tIterFormOIDs.hasNext())
            {
                try
                {
                    tFormOID = (String) tIterFormOIDs.next();
                    tNewDoc = (Document) tNewDocs.get(tFormOID);
                    // The pretty-printed XML goes into an Oracle temporary CLOB with session
                    // duration, which is bound as the new fieldValues.
                    CLOB tNewFormDefValueClob = CLOB.createTemporary(jdbcHelper.getSourceConnection(), false, oracle.sql.CLOB.DURATION_SESSION);
                    tNewFormDefValueClob.setString(1, Dom4jUtil.toPrettyXml(tNewDoc));
                    tUpdatePPStat.setClob(1, tNewFormDefValueClob);
                    // The update is keyed by the form OID that was stored as the map key.
                    tUpdatePPStat.setString(2, tFormOID);
                    tUpdatePPStat.executeUpdate();
                    // The temporary CLOB is freed once its update has run.
                    tNewFormDefValueClob.free();
                    // Counts forms whose update ran without an exception; the affected-row count
                    // from executeUpdate is not checked.
                    tSuccess++;
                }catch(Exception e){e.printStackTrace();}
            }
            
            tUpdatePPStat.close();
            
            // For example, Total:3, Success:2 means one form was read but failed while being
            // rebuilt or written.
            System.out.println("Total:"+tCount+", Success:"+tSuccess);
    }
    
    /**
     * Appends an item element to pEle. The item's id is the column name, and its text is that
     * column's value in the current row of pRS, or empty for SQL NULL. dataType is always
     * java.lang.String. The new item is returned, but callers here ignore it.
     */
    private Element setChildNode(ResultSet pRS, String tName, Element pEle) throws Exception
    {
        String tRSValue = pRS.getString(tName);
        Element tItem = new DefaultElement("item");
        tItem.setAttributeValue("id",tName);
        tItem.setAttributeValue("dataType","java.lang.String");
        if(tRSValue!=null)
        {
            tItem.setText(tRSValue);
        }
        else
        {
            tItem.setText("");
        }
        pEle.add(tItem);
        return tItem;
    }
    
    /**
     * Reads the whole CLOB as a String, starting at position 1 as JDBC requires, and returns an
     * empty string for a NULL column.
     */
    protected String getClob(ResultSet pRs, int pColumnIndex) throws java.sql.SQLException
    {
        Clob tClob = pRs.getClob(pColumnIndex);
        return tClob == null ? "" : tClob.getSubString(1, (int) tClob.length());
    }
    
    /**
     * Converts milliseconds to HH:MM:SS. For example, 3,725,000 ms gives 1 hour, leaving 125,000
     * ms, which gives 2 minutes, leaving 5,000 ms, which gives 5 seconds: "01:02:05". Leftover
     * milliseconds are dropped.
     */
    private String tranTime(long pMinSecond)
    {
        long tMinSecond = pMinSecond;
        long tHours = tMinSecond/1000/60/60;
        tMinSecond = tMinSecond-tHours*1000*60*60;
        long tMinutes = tMinSecond/1000/60;
        tMinSecond = tMinSecond-tMinutes*1000*60;
        long tSeconds = tMinSecond/1000;
        StringBuffer tTime = new StringBuffer();
        // Each part is padded to at least two digits; hours of 100 or more print in full.
        if(tHours<10)
        {
            tTime.append("0").append(tHours);
        }
        else
        {
            tTime.append(tHours);
        }
        tTime.append(":");
        if(tMinutes<10)
        {
            tTime.append("0").append(tMinutes);
        }
        else
        {
            tTime.append(tMinutes);
        }
        tTime.append(":");
        if(tSeconds<10)
        {
            tTime.append("0").append(tSeconds);
        }
        else
        {
            tTime.append(tSeconds);
        }
        return tTime.toString();
    }
}
