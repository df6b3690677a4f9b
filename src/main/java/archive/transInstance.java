/*
 * Copies closed process instances, and the process packages and definitions they use, out of the
 * JDBCHelper's source connection through InsertDiffTable, then optionally deletes the instances
 * from the source. Callers first run loadClosedProcessInstance, which fills the ordered
 * processInstances map. transProcessInstance and loadProcessPackage both read that map.
 * loadProcessPackage fills the package and definition sets that transProcessPackage reads, so it
 * must run before it. The collections are never cleared, so repeated loads on one object add to
 * earlier results.
 */
package archive;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class transInstance {
    //数据库连接
    private JDBCHelper jdbcHelper = null;
    //行复制
    private InsertDiffTable insertDiffTable = null;
    //已关闭的流程实例, key: OID, value: ProcessInstance
    private Map processInstances = new LinkedHashMap();
    //流程实例用到的流程包
    private Set processPackageOIDs = new LinkedHashSet();
    //流程包的流程定义
    private Set processDefinitionOIDs = new LinkedHashSet();

    public transInstance(JDBCHelper pJDBCHelper) {
        this.jdbcHelper = pJDBCHelper;
        this.insertDiffTable = new InsertDiffTable(pJDBCHelper);
    }

    //读取已关闭的流程实例
    public void loadClosedProcessInstance(Timestamp pBeforeDate, int pMaxProcesses, Set pSerialNumbers, Set pExcluded)
            throws SQLException {
        // Only rows with currentState 3 are read; ordering by createdTime makes the limit below
        // keep the oldest instances.
        StringBuilder tSQL = new StringBuilder("Select OID, contextOID, serialNumber From ProcessInstance Where currentState = 3");
        if (pBeforeDate != null) {
            // With a null pBeforeDate no date filter is added, and the single placeholder is bound
            // below only when it exists.
            tSQL.append(" and createdTime <= ?");
        }
        tSQL.append(" Order By createdTime");
        PreparedStatement tQuery = jdbcHelper.createSourcePrepareStatement(tSQL.toString());
        if (pBeforeDate != null) {
            tQuery.setTimestamp(1, pBeforeDate);
        }
        ResultSet tRS = tQuery.executeQuery();
        // pMaxProcesses of -1 means no limit. The size test counts only kept rows, so skipped rows
        // do not use up the limit: with a limit of 2 and rows A, B (excluded), C, D, the map gets
        // A and C. Both sets must be non-null.
        while (tRS.next() && (pMaxProcesses == -1 || processInstances.size() < pMaxProcesses)) {
            String tOID = tRS.getString("OID");
            // An empty pSerialNumbers keeps every serial number; the OID exclusion applies either
            // way.
            if ((pSerialNumbers.isEmpty() || pSerialNumbers.contains(tRS.getString("serialNumber")))
                    && !pExcluded.contains(tOID)) {
                // A repeated OID replaces the old entry but keeps its first position in the
                // LinkedHashMap.
                processInstances.put(tOID, new ProcessInstance(tOID, tRS.getString("contextOID")));
            }
        }
        tRS.close();
        System.out.println(new StringBuilder("Load ").append(processInstances.size()).append(" closed process instances.").toString());
    }

    //流程实例数据归档
    public void transProcessInstance(boolean pIsDeleteSource, boolean pUnused, String pDateString) throws SQLException {
        Iterator tIter = processInstances.values().iterator();
        int tCount = 0;
        while (tIter.hasNext()) {
            ProcessInstance tProcessInstance = (ProcessInstance) tIter.next();
            String tContextOID = tProcessInstance.getContextOID();
            // ++tCount gives a one-based progress count, e.g. (1/5) for the first of five
            // instances.
            System.out.println(new StringBuilder("Archive ProcessInstance(").append(++tCount).append("/")
                    .append(processInstances.size()).append(") OID:").append(tProcessInstance.getOID()).toString());
            transTable("ProcessInstance", "OID = ?", tProcessInstance.getOID());
            transTable("ProcessContext", "OID = ?", tContextOID);
            transTable("ParticipantActivityInstance", "contextOID = ?", tContextOID);
            transTable("WorkItem", "contextOID = ?", tContextOID);
            transTable("WorkStep", "contextOID = ?", tContextOID);
            // WorkAssignment and FormInstance rows are selected through subqueries on the source
            // WorkItem and LocalRelevantData rows, so these copies rely on those source rows still
            // existing; deletion only starts after the loop.
            transTable("WorkAssignment", "workItemOID in (Select OID From WorkItem Where contextOID = ?)", tContextOID);
            transTable("ChangeProcessStateAudit", "sourceOID = ?", tProcessInstance.getOID());
            transTable("LocalRelevantData", "containerOID = ?", tContextOID);
            transTable("FormInstance", "OID in (Select valueOID From LocalRelevantData Where containerOID = ?)", tContextOID);
            tProcessInstance.setArchived(true);
        }
        // Any SQLException from a copy leaves the method before this point, so the map is deleted
        // only after every instance was copied. pUnused is not read.
        if (pIsDeleteSource) {
            List tCommands = SQLGenerater.getDeleteProcessInstanceCommand(processInstances);
            StringBuilder tDeleteCommands = new StringBuilder();
            Statement tSourceStatement = jdbcHelper.createSourceStatement();
            for (int i = 0; i < tCommands.size(); i++) {
                // Commands run one at a time; if one throws, the method exits before the log is
                // written, so commands that already ran are missing from the log.
                tSourceStatement.executeUpdate((String) tCommands.get(i));
                tDeleteCommands.append((String) tCommands.get(i)).append("\n");
            }
            // The log file name is pDateString followed by _DeleteProcessInstance.sql.
            cleanCustom.logDeleteCommand(pDateString + "_DeleteProcessInstance.sql", tDeleteCommands);
        }
    }

    //读取流程实例用到的流程包和流程定义
    public void loadProcessPackage(boolean pUnused) throws SQLException {
        // Needs processInstances filled by loadClosedProcessInstance first; one query runs for
        // each instance's context.
        PreparedStatement tPackageQuery = jdbcHelper.createSourcePrepareStatement(
                "Select processPackageOID From ProcessContext Where OID = ?");
        Iterator tIter = processInstances.values().iterator();
        while (tIter.hasNext()) {
            tPackageQuery.setString(1, ((ProcessInstance) tIter.next()).getContextOID());
            ResultSet tRS = tPackageQuery.executeQuery();
            // Only the first row is read, and a null package OID is skipped; the set keeps one
            // copy of a package shared by several instances.
            if (tRS.next() && tRS.getString(1) != null) {
                processPackageOIDs.add(tRS.getString(1));
            }
            tRS.close();
        }
        PreparedStatement tDefinitionQuery = jdbcHelper.createSourcePrepareStatement(
                "Select ProcessDefinitionOID From ProcessPackage_ProcessDef Where ProcessPackageOID = ?");
        // Definitions are looked up per distinct package, so each package's query runs once.
        tIter = processPackageOIDs.iterator();
        while (tIter.hasNext()) {
            tDefinitionQuery.setString(1, (String) tIter.next());
            ResultSet tRS = tDefinitionQuery.executeQuery();
            while (tRS.next()) {
                processDefinitionOIDs.add(tRS.getString(1));
            }
            tRS.close();
        }
        System.out.println(new StringBuilder("Load ").append(processPackageOIDs.size()).append(" process packages, ")
                .append(processDefinitionOIDs.size()).append(" process definitions.").toString());
    }

    //流程基础数据归档
    public void transProcessPackage(boolean pUnused) throws SQLException {
        // Reads the sets that loadProcessPackage fills; if this is called before it, nothing is
        // copied.
        Iterator tIter = processPackageOIDs.iterator();
        while (tIter.hasNext()) {
            String tPackageOID = (String) tIter.next();
            transTable("ProcessPackage", "OID = ?", tPackageOID);
            transTable("CustomProcessPackage", "OID = ?", tPackageOID);
            transTable("ProcessPackage_ProcessDef", "ProcessPackageOID = ?", tPackageOID);
        }
        tIter = processDefinitionOIDs.iterator();
        while (tIter.hasNext()) {
            String tDefinitionOID = (String) tIter.next();
            transTable("ProcessDefinition", "OID = ?", tDefinitionOID);
            // Activity and transition definitions are fetched by containerOID, which is matched
            // against the definition's OID.
            transTable("ActivityDefinition", "containerOID = ?", tDefinitionOID);
            transTable("TransitionDefinition", "containerOID = ?", tDefinitionOID);
        }
    }

    //复制源数据库中目标数据库没有的行
    private void transTable(String pTableName, String pWhere, String pValue) throws SQLException {
        // pTableName and pWhere are joined into the SQL text as given, and pWhere must hold
        // exactly one ? placeholder, which is bound to pValue.
        PreparedStatement tQuery = jdbcHelper.createSourcePrepareStatement(
                new StringBuilder("Select * From ").append(pTableName).append(" Where ").append(pWhere).toString());
        tQuery.setString(1, pValue);
        ResultSet tRS = tQuery.executeQuery();
        // The open result set is passed on and closed only after syncToDestData returns, so its
        // rows must be read within that call.
        insertDiffTable.syncToDestData(tRS, pTableName);
        tRS.close();
    }
}
