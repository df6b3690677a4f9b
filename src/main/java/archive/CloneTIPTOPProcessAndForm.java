/*
 * Copies one form category and one process-package category, together with the definition rows
 * linked to them, from a source database into a destination database. Each copied row gets a
 * freshly generated key. main builds a JDBCHelper from a connection file, runs backupDefinition,
 * then commits both connections together or rolls both back. backupDefinition resolves the root
 * keys in loadOID and then copies table groups in a fixed order. Each table step deletes the
 * destination rows generated earlier, reads the matching source rows, and writes them through
 * copyData, which rebuilds every column in setQueryParam. The shared processedOID map, together
 * with the per-kind maps and lists filled while one table is copied, decides which rows later
 * tables read and how their foreign keys are rewritten, so the order of steps cannot be changed
 * freely.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.sql.CLOB;

public class CloneTIPTOPProcessAndForm {
	/**
	 * Maps an old source OID to a two-element list: the generated OID at index 0 and a table tag
	 * at index 1. Lookups check the tag, so a key generated for one kind of row is never accepted
	 * as a reference to another kind. It is created lazily by getProcessedOID and shared by every
	 * table step. Entries written while copying one table are what later tables translate against,
	 * and a later put for the same old OID replaces the earlier entry.
	 */
	private Map processedOID = null;
	/**
	 * Filled lazily by getDefaultOID with fixed OIDs. Data type and application definition
	 * references found in this set are written through unchanged and are never collected for
	 * copying.
	 */
	private Set defaultOID = null;

	/**
	 * Counter behind getNewOID. It starts at 1 for each instance and only increases, so the OIDs
	 * generated within one run are distinct.
	 */
	private int count = 1;

	private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";

	private static final String SUBDIR = "conf";

	/**
	 * Supplies the source and destination connections, the statements, and the helpers that
	 * release statements and temporary CLOBs.
	 */
	private JDBCHelper jdbcHelper = null;
	/**
	 * Holds the temporary Oracle CLOBs created for the current row in setDefaultQueryParam.
	 * copyData releases them after each insert.
	 */
	private List tempClobs = new ArrayList();

	/**
	 * 表單流程
	 */
	private static final String FORM_CATEGORY_NAME = "TIPTOP表單";

	/**
	 * Name of the process-package category that loadOID looks up in the source by exact match.
	 */
	private static final String PROCESS_CATEGORY_NAME = "TIPTOP流程";

	/**
	 * 源頭資料
	 */
	private String formCategoryOID = null;

	/**
	 * Both category OIDs are set by loadOID and later select the single category row copied in
	 * cloneForm and in cloneProcessPackage.
	 */
	private String processCategoryOID = null;

	/**
	 * Maps a form CmItem id to its OID, filled by loadOID. Because this is a TreeMap, copying
	 * follows id order, and a repeated id keeps only the last OID.
	 */
	private Map formCmItem = new TreeMap();
	
	/**
	 * Maps a process-package CmItem id to its OID, with the same ordering and overwrite rule as
	 * formCmItem.
	 */
	private Map processPackageCmItem = new TreeMap();

	/**
	 * Maps a FormDefinition id to its OID, holding only the definition whose version equals its
	 * CmItem's lastVersion.
	 */
	private Map formDef = new TreeMap();
	
	/**
	 * Maps a ProcessPackage id to its OID, holding only the released package at its CmItem's
	 * lastVersion.
	 */
	private Map processPackage = new TreeMap();

	/**
	 * Destination column names of the table currently being copied, in insert-parameter order.
	 * generateInsertString replaces this list on every copyData call.
	 */
	private List columnName = new ArrayList(); // 資料欄位名稱

	/**
	 * ProcessDefinition資料
	 */
	private Map conformanceClass = new HashMap();

	/**
	 * Maps an old ProcessPackageHeader OID to its new OID, filled when ProcessPackage.headerOID is
	 * rewritten. The keys select the header rows to copy, and the values become those rows' OIDs.
	 */
	private Map packageHeader = new HashMap();

	/**
	 * Maps a new ProcessDefinitionHeader OID to the old one, which is the reverse direction of
	 * packageHeader. The old values select the header rows copied in cloneProcessDefinition.
	 */
	private Map processDefHeader = new TreeMap();

	/**
	 * Maps a new ProcessViewInformation OID to the old one, filled from
	 * ProcessDefinition.processViewInformationOID. The old values select the rows to copy.
	 */
	private Map processViewInformation = new TreeMap();

	/**
	 * Maps an old BoundViewInformation OID to its new OID. It is filled from the start and end
	 * bound-info columns of ProcessViewInformation and from
	 * ActivityDefinition.boundViewInformationOID, and its keys select the rows copied in
	 * cloneActivityDef.
	 */
	private Map boundViewInformation = new TreeMap();

	/**
	 * Maps a new ActivityDefinition OID to the old one. The old values select the
	 * TransitionRestriction rows whose container is that activity.
	 */
	private Map activityDef = new TreeMap();

	/**
	 * Maps a new TransitionRestriction OID to the old one. The old values select the
	 * TransitionReference rows.
	 */
	private Map transitionRestriction = new TreeMap();

	/**
	 * Maps a new Tool OID to the old one. The old values select the ActualParameter rows.
	 */
	private Map tool = new TreeMap();

	/**
	 * Maps an old RedefinableHeader OID to its new OID. Both ProcessPackage rows and
	 * ProcessDefinition rows add to it, and every key is copied once in cloneProcessDefinition.
	 */
	private Map redefHeader = new HashMap();

	/**
	 * Maps a new TimeEstimation OID to the old one, filled while ProcessDefinitionHeader rows are
	 * copied.
	 */
	private Map timeEstimation = new HashMap();

	/**
	 * Maps an old ProcessDefinition OID to its new OID, filled by the link step. The copy loops
	 * are driven by processDefinitionOIDs rather than by this map.
	 */
	private Map processDefinition = new HashMap();

	/**
	 * Maps an old Implementation OID to its new OID. When the same old OID is met again, the
	 * stored new OID is reused, so every reference to one implementation points at one copy.
	 */
	private Map implementation = new HashMap();

	/**
	 * Maps an old application definition OID to its new OID, with the same reuse rule as
	 * implementation.
	 */
	private Map appDef = new HashMap();

	/**
	 * Maps an old data type OID to its new OID, with the same reuse rule as implementation.
	 */
	private Map dataType = new HashMap();

	/**
	 * Maps an old FormOperationDefinition OID to its new OID, filled from Tool.applicationModeOID.
	 * The keys select the rows that are copied.
	 */
	private Map formOperationDefinition = new HashMap();

	/**
	 * Old ProcessDefinition OIDs, in the order their link rows were copied. cloneProcessDefinition
	 * and cloneActivityDef iterate this list to select every per-definition row.
	 */
	private List processDefinitionOIDs = new ArrayList();

	/**
	 * Old application definition OIDs, excluding defaults, met in IAppDefContainer_AppDef. Each
	 * one is looked up in SessionBeanApplication and in WebApplication, and is used as the
	 * FormalParameter container.
	 */
	private List applicationDefinitionOIDs = new ArrayList();

	/**
	 * Old data type OIDs, excluding defaults, met in RelevantDataDefinition and FormalParameter.
	 * Each one is looked up in both FormType and BasicType.
	 */
	private List dataTypeOIDs = new ArrayList();

	/**
	 * Old Implementation OIDs collected from ActivityDefinition.activityTypeOID and from the
	 * aborted and terminated actions of ProcessDefinition. They select the Implementation rows and
	 * the Tool rows those implementations contain.
	 */
	private List implementationOIDs = new ArrayList();

	/**
	 * Old FormFieldAccessDefinition OIDs kept from ActivityDefinition rows whose performers do not
	 * contain the system participant marker. Being a set, each OID is copied once, in no defined
	 * order.
	 */
	private Set formFieldAccessDefinitionOIDs = new HashSet();

	/**
	 * Only stores the helper. Its connections stay open until main calls releaseResource.
	 */
	public CloneTIPTOPProcessAndForm(JDBCHelper pJDBCHelper) {
		this.jdbcHelper = pJDBCHelper;
	}

	/**
	 * Loads connection settings from the given file path. A missing or unreadable file is reported
	 * by main, which then exits without copying anything.
	 */
	private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException {
		return new JDBCHelper(pFileName);
	}

	/**
	 * Command-line entry point; args[0] names the connection file. Any SQLException, or any
	 * IllegalArgumentException thrown by setQueryParam when a key cannot be translated, rolls back
	 * both connections. The helper is released whether the run succeeds or fails.
	 */
	public static void main(String[] args) {

		JDBCHelper tJDBCHelper = null;
		try {
			tJDBCHelper = getJDBCHelper(args[0]);
		} catch (FileNotFoundException e) {
			System.out.println("Connection File " + args[0] + " not found, please add this file.");
		} catch (IOException e) {
			System.out.println("Connection File " + args[0] + " not loaded, please check format of this file.");
		}
		// A null helper means loading failed, and the message has already been printed above.
		if (tJDBCHelper == null) {
			return;
		}

		CloneTIPTOPProcessAndForm tCloneTIPTOPProcessAndForm = new CloneTIPTOPProcessAndForm(tJDBCHelper);
		try {
			long tBeginTime = System.currentTimeMillis();

			// A failure in any clone step skips both commits and jumps to the rollback below.
			tCloneTIPTOPProcessAndForm.backupDefinition();
			try {
				// Both connections are committed only after the whole copy finishes. A commit
				// failure is printed, and the elapsed time is still reported afterwards.
				tJDBCHelper.getSourceConnection().commit();
				tJDBCHelper.getDesConnection().commit();
			} catch (SQLException e1) {
				System.out.println("Commit Error.ErrMsg : " + e1.getMessage());
			}
			long tEndTime = System.currentTimeMillis();
			// Despite its name, this holds a difference in milliseconds, which is the unit
			// tranTime expects.
			long tSpentSeconds = (tEndTime - tBeginTime);
			System.out.println("Spent " + tCloneTIPTOPProcessAndForm.tranTime(tSpentSeconds) + " to backup data.");
		} catch (SQLException | IllegalArgumentException e) {
			System.out.println("SQLException " + e.getMessage());
			try {
				// Both connections are rolled back together. A rollback failure is printed only as
				// a short message.
				tJDBCHelper.getSourceConnection().rollback();
				tJDBCHelper.getDesConnection().rollback();
			} catch (SQLException e1) {
				System.out.println("Rollback Error.");
			}
		} finally {
			tJDBCHelper.releaseResource();
		}
	}

	/**
	 * The call order is required. loadOID sets the category OIDs and id maps. cloneForm needs the
	 * form category's processedOID entry before its CmItems. cloneProcessPackage fills
	 * processDefinitionOIDs, conformanceClass, packageHeader and part of redefHeader.
	 * cloneProcessDefinition fills applicationDefinitionOIDs, part of dataTypeOIDs, part of
	 * implementationOIDs and the view maps. cloneApplicationDef may add more data types, and
	 * cloneActivityDef copies FormType and BasicType last so every collected type is included.
	 */
	public void backupDefinition() throws SQLException {
		loadOID();
		cloneForm();
		cloneProcessPackage();
		cloneProcessDefinition();
		cloneApplicationDef();
		cloneActivityDef();
		cloneTiptopModel();
	}

	/**
	 * Resolves the root rows. It finds the form category by name, then its CmItems, and for each
	 * CmItem the FormDefinition whose version equals the CmItem's lastVersion. It does the same
	 * for process packages, where the package must also join a RedefinableHeader with that version
	 * and RELEASED status. For example, a CmItem with lastVersion 3 contributes only its version-3
	 * definition. A missing category, a CmItem without a matching definition, or an empty result
	 * throws SQLException.
	 */
	public void loadOID() throws SQLException {
		// 源頭 TIPTOP FormCategory
		StringBuilder tStringBuilder = new StringBuilder();
		tStringBuilder.append("select * from FormCategory ");
		tStringBuilder.append(" where formCategoryName ='").append(FORM_CATEGORY_NAME).append("'");
		Statement tSourceStatement = null;
		tSourceStatement = jdbcHelper.createSourceStatement();
		ResultSet tResultSet = null;
		tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());

		// Only the first row with this name is used; any further rows are ignored.
		if (tResultSet.next()) {
			formCategoryOID = tResultSet.getString("OID");
		} else {
			throw new SQLException("Can not find FormCategory by name:" + FORM_CATEGORY_NAME + ".");
		}
		tResultSet.close();

		// 源頭 TIPTOP FormDefinitionCmItem, FormDefinition
		tStringBuilder = new StringBuilder();
		tStringBuilder.append("select * from FormDefinitionCmItem ");
		tStringBuilder.append(" where categoryOID ='").append(formCategoryOID).append("'");
		tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());

		StringBuilder tSQLFormDef = new StringBuilder();
		tSQLFormDef.append("select * from FormDefinition ");
		tSQLFormDef.append(" where containerOID = ? and version = ?");
		// The statement is prepared once and re-bound for each CmItem, so each CmItem costs one
		// query.
		PreparedStatement tFormDefinitionPS = jdbcHelper.createSourcePrepareStatement(tSQLFormDef.toString());
		ResultSet tFormDefResultSet = null;
		while (tResultSet.next()) {
			formCmItem.put(tResultSet.getString("id"), tResultSet.getString("OID"));
			tFormDefinitionPS.setString(1, tResultSet.getString("OID"));
			tFormDefinitionPS.setInt(2, tResultSet.getInt("lastVersion"));
			tFormDefResultSet = tFormDefinitionPS.executeQuery();
			// A single CmItem without a matching definition aborts the whole load instead of being
			// skipped.
			if (!tFormDefResultSet.next()) {
				throw new SQLException("Can not find FormDefinition by containerOID:" + tResultSet.getString("OID")
						+ " and version :" + tResultSet.getInt("lastVersion") + ".");
			}
			formDef.put(tFormDefResultSet.getString("id"), tFormDefResultSet.getString("OID"));
			tFormDefResultSet.close();
		}

		// These checks run after the loop, so a category with no CmItems fails here with a
		// distinct message.
		if (formCmItem.size() == 0) {
			throw new SQLException("Can not find FormDefinitionCmItem by categoryOID:" + formCategoryOID + ".");
		}
		System.out.println("Find " + formCmItem.size() + " formCmItems.");
		if (formDef.size() == 0) {
			throw new SQLException("Can not find FormDefinition by categoryOID:" + formCategoryOID + ".");
		}
		System.out.println("Find " + formDef.size() + " form defs.");

		tResultSet.close();
		tFormDefinitionPS.close();

		// 源頭 ProcessPackageCategory
		tStringBuilder = new StringBuilder();
		tStringBuilder.append("select * from ProcessPackageCategory ");
		tStringBuilder.append(" where packageCategoryName ='").append(PROCESS_CATEGORY_NAME).append("'");
		tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());

		if (tResultSet.next()) {
			processCategoryOID = tResultSet.getString("OID");
		} else {
			throw new SQLException("Can not find FormCategory by name:" + PROCESS_CATEGORY_NAME + ".");
		}
		tResultSet.close();

		// 源頭 ProcessPackageCmItem
		tStringBuilder = new StringBuilder();
		tStringBuilder.append("select * from ProcessPackageCmItem ");
		tStringBuilder.append(" where categoryOID ='").append(processCategoryOID).append("'");
		tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());

		StringBuilder tSQLProcessPackage = new StringBuilder();
		// The version is taken from RedefinableHeader, not from the package row, and only RELEASED
		// headers qualify, so a CmItem whose lastVersion is not released raises the exception
		// below.
		tSQLProcessPackage.append("select ProcessPackage.id, ProcessPackage.OID from ProcessPackage, RedefinableHeader ");
		tSQLProcessPackage.append(" where ProcessPackage.containerOID = ? and RedefinableHeader.version = ? ");
		tSQLProcessPackage.append(" and ProcessPackage.redefinableHeaderOID = RedefinableHeader.OID ");
		tSQLProcessPackage.append(" and RedefinableHeader.publicationStatus = 'RELEASED' ");
		PreparedStatement tProcessPackagePS = jdbcHelper.createSourcePrepareStatement(tSQLProcessPackage.toString());
		ResultSet tProcessPackageResultSet = null;
		while (tResultSet.next()) {
			processPackageCmItem.put(tResultSet.getString("id"), tResultSet.getString("OID"));
			tProcessPackagePS.setString(1, tResultSet.getString("OID"));
			tProcessPackagePS.setInt(2, tResultSet.getInt("lastVersion"));
			tProcessPackageResultSet = tProcessPackagePS.executeQuery();
			// As with forms, one CmItem without a released package at its lastVersion stops the
			// load.
			if (!tProcessPackageResultSet.next()) {
				throw new SQLException("Can not find ProcessPackage by containerOID:" + tResultSet.getString("OID")
						+ " and version :" + tResultSet.getInt("lastVersion") + ".");
			}
			processPackage.put(tProcessPackageResultSet.getString("id"), tProcessPackageResultSet.getString("OID"));
			tProcessPackageResultSet.close();
		}

		if (processPackageCmItem.size() == 0) {
			throw new SQLException("Can not find ProcessPackageCmItem by categoryOID:" + processCategoryOID + ".");
		}
		System.out.println("Find " + processPackageCmItem.size() + " process packages cmItem.");
		if (processPackage.size() == 0) {
			throw new SQLException("Can not find processPackage by categoryOID:" + processCategoryOID + ".");
		}
		System.out.println("Find " + processPackage.size() + " process packages.");

		tResultSet.close();
	}

	/**
	 * Copies the process category, its CmItems and packages, then the packages' conformance
	 * classes and headers, then the package-to-definition links. The category goes first because
	 * the CmItem categoryOID must translate to an entry tagged ProcessPackageCategory. Packages go
	 * before conformance classes and headers because copying a package fills the conformanceClass
	 * and packageHeader maps. The links come last because their ProcessPackageOID must translate
	 * to an entry tagged ProcessPackage.
	 */
	public void cloneProcessPackage() throws SQLException {
		String tTableName = "ProcessPackageCategory";
		// Every table is cleaned before it is refilled, so rows generated by an earlier run are
		// removed before the new copies are inserted.
		cleanDes(tTableName);
		StringBuilder tStringBuilder = new StringBuilder();
		tStringBuilder.append("select * from ").append(tTableName);
		tStringBuilder.append(" where OID = '").append(processCategoryOID).append("'");
		Statement tSourceStatement = null;
		tSourceStatement = jdbcHelper.createSourceStatement();
		ResultSet tResultSet = null;
		tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
		// The category row has no table-specific OID branch, so the generic branch gives it a
		// fresh OID tagged ProcessPackageCategory.
		copyData(tResultSet, tTableName);
		tResultSet.close();
		
		// ProcessPackageCmItem
		tTableName = "ProcessPackageCmItem";
		cleanDes(tTableName);
		Iterator tIterProcessPackageCmItemOIDs = processPackageCmItem.keySet().iterator();
		String tProcessPackageCmItemId = null;
		String tProcessPackageCmItemOID = null;
		while (tIterProcessPackageCmItemOIDs.hasNext()) {
			tProcessPackageCmItemId = (String) tIterProcessPackageCmItemOIDs.next();
			tProcessPackageCmItemOID = (String) processPackageCmItem.get(tProcessPackageCmItemId);
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where OID = '").append(tProcessPackageCmItemOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			// categoryOID is translated to the category's new OID. The row's own OID goes through
			// the generic branch and is tagged ProcessPackageCmItem.
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}
		
		// ProcessPackage
		tTableName = "ProcessPackage";
		cleanDes(tTableName);
		Iterator tIterProcessPackageOIDs = processPackage.keySet().iterator();
		String tProcessPackageId = null;
		String tProcessPackageOID = null;
		while (tIterProcessPackageOIDs.hasNext()) {
			tProcessPackageId = (String) tIterProcessPackageOIDs.next();
			tProcessPackageOID = (String) processPackage.get(tProcessPackageId);
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where OID = '").append(tProcessPackageOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			// containerOID is translated to the CmItem's new OID. conformanceClassOID, headerOID
			// and redefinableHeaderOID each receive a fresh OID recorded for the later steps, and
			// bundleContainer is cleared.
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// ConformanceClass
		tTableName = "ConformanceClass";
		// Rows are selected by old OID, and setQueryParam writes the new OID taken from
		// conformanceClass instead of looking it up in processedOID.
		cleanDes(tTableName);
		Iterator tIterConformanceClassOIDs = conformanceClass.keySet().iterator();
		String tConformanceClassOID = null;
		while (tIterConformanceClassOIDs.hasNext()) {
			tConformanceClassOID = (String) tIterConformanceClassOIDs.next();
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where OID = '").append(tConformanceClassOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// ProcessPackageHeader
		tTableName = "ProcessPackageHeader";
		// Works like ConformanceClass, with the new OID taken from packageHeader.
		cleanDes(tTableName);
		Iterator tIterProcessPackageHeaderOIDs = packageHeader.keySet().iterator();
		String tProcessPackageHeaderOID = null;
		while (tIterProcessPackageHeaderOIDs.hasNext()) {
			tProcessPackageHeaderOID = (String) tIterProcessPackageHeaderOIDs.next();
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where OID = '").append(tProcessPackageHeaderOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// ProcessPackage_ProcessDef
		tTableName = "ProcessPackage_ProcessDef";
		// Link rows are selected by old package OID. Each row's ProcessDefinitionOID receives a
		// fresh OID and is appended to processDefinitionOIDs, which is the only source the
		// process-definition steps use.
		cleanDes(tTableName);
		tIterProcessPackageOIDs = processPackage.keySet().iterator();
		tProcessPackageId = null;
		tProcessPackageOID = null;
		while (tIterProcessPackageOIDs.hasNext()) {
			tProcessPackageId = (String) tIterProcessPackageOIDs.next();
			tProcessPackageOID = (String) processPackage.get(tProcessPackageId);
			
tStringBuilder = new StringBuilder();
tStringBuilder.append("select * from ").append(tTableName);
tStringBuilder.append(" where ProcessPackageOID = '").append(tProcessPackageOID).append("'");
tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
copyData(tResultSet, tTableName);
tResultSet.close();
		}
	}

	/**
	 * Copies each linked ProcessDefinition and the rows hanging off it. Definition rows go first.
	 * Their OID translates through the tag written by the link step, and their header, redefinable
	 * header and view columns get new OIDs that fill the maps iterated below. Each later step
	 * either walks one of those maps, which were filled by earlier steps in this method, or
	 * selects rows by old definition OID.
	 */
	public void cloneProcessDefinition() throws SQLException {
		String tTableName = "ProcessDefinition";
		cleanDes(tTableName);
		Iterator tIterProcessDefinitionOIDs = processDefinitionOIDs.iterator();
		String tProcessDefinitionOID = null;
		StringBuilder tStringBuilder = null;
		Statement tSourceStatement = jdbcHelper.createSourceStatement();
		ResultSet tResultSet = null;
		while (tIterProcessDefinitionOIDs.hasNext()) {
			tProcessDefinitionOID = (String) tIterProcessDefinitionOIDs.next();
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where OID = '").append(tProcessDefinitionOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// ProcessDefinitionHeader
		tTableName = "ProcessDefinitionHeader";
		cleanDes(tTableName);
		// The map runs from new OID to old OID, so the value is the old OID used to select the
		// source row.
		Iterator tIterNewProcessDefinitionHeaderOIDs = processDefHeader.keySet().iterator();
		String tOldProcessDefinitionHeaderOID = null;
		String tNewProcessDefinitionHeaderOID = null;
		while (tIterNewProcessDefinitionHeaderOIDs.hasNext()) {
			tNewProcessDefinitionHeaderOID = (String) tIterNewProcessDefinitionHeaderOIDs.next();
			tOldProcessDefinitionHeaderOID = (String) processDefHeader.get(tNewProcessDefinitionHeaderOID);
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where OID = '").append(tOldProcessDefinitionHeaderOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			// The row's OID translates through the entry created for ProcessDefinition.headerOID.
			// timeEstimationOID receives a fresh OID, and validTo is replaced with a fixed moment.
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// TimeEstimation
		tTableName = "TimeEstimation";
		cleanDes(tTableName);
		// This step must follow ProcessDefinitionHeader, because timeEstimation is only filled
		// while headers are copied.
		Iterator tIterNewTimeEstimationOIDs = timeEstimation.keySet().iterator();
		String tOldTimeEstimationOID = null;
		String tNewTimeEstimationOID = null;
		while (tIterNewTimeEstimationOIDs.hasNext()) {
			tNewTimeEstimationOID = (String) tIterNewTimeEstimationOIDs.next();
			tOldTimeEstimationOID = (String) timeEstimation.get(tNewTimeEstimationOID);
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where OID = '").append(tOldTimeEstimationOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// RedefinableHeader
		tTableName = "RedefinableHeader";
		cleanDes(tTableName);
		// The keys are old OIDs from both the package rows and the definition rows. Version is
		// capped at 1, and the OID translates through the RedefinableHeader tag.
		Iterator tIterRedefinableHeaderOIDs = redefHeader.keySet().iterator();
		String tRedefinableHeaderOID = null;
		while (tIterRedefinableHeaderOIDs.hasNext()) {
			tRedefinableHeaderOID = (String) tIterRedefinableHeaderOIDs.next();
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where OID = '").append(tRedefinableHeaderOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// ProcessViewInformation
		tTableName = "ProcessViewInformation";
		cleanDes(tTableName);
		// Copying these rows gives their start and end bound-info columns fresh OIDs in
		// boundViewInformation. That BoundViewInformation data is then copied in cloneActivityDef.
		Iterator tIterProcessViewInformationOIDs = processViewInformation.keySet().iterator();
		String tOldProcessViewInformationOID = null;
		String tNewProcessViewInformationOID = null;
		while (tIterProcessViewInformationOIDs.hasNext()) {
			tNewProcessViewInformationOID = (String) tIterProcessViewInformationOIDs.next();
			tOldProcessViewInformationOID = (String) processViewInformation.get(tNewProcessViewInformationOID);
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where OID = '").append(tOldProcessViewInformationOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// IAppDefContainer_AppDef
		tTableName = "IAppDefContainer_AppDef";
		// The container translates to a ProcessDefinition. Non-default application definition OIDs
		// are remapped and collected for cloneApplicationDef.
		cleanDes(tTableName);
		tIterProcessDefinitionOIDs = processDefinitionOIDs.iterator();
		tProcessDefinitionOID = null;
		while (tIterProcessDefinitionOIDs.hasNext()) {
			tProcessDefinitionOID = (String) tIterProcessDefinitionOIDs.next();
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where IAppDefContainerOID = '").append(tProcessDefinitionOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// ParticipantDefinition
		tTableName = "ParticipantDefinition";
		cleanDes(tTableName);
		tIterProcessDefinitionOIDs = processDefinitionOIDs.iterator();
		tProcessDefinitionOID = null;
		while (tIterProcessDefinitionOIDs.hasNext()) {
			tProcessDefinitionOID = (String) tIterProcessDefinitionOIDs.next();
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			// containerOID must translate to a ProcessDefinition. The participant's own OID comes
			// from the generic branch.
			tStringBuilder.append(" where containerOID = '").append(tProcessDefinitionOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// RelevantDataDefinition
		tTableName = "RelevantDataDefinition";
		cleanDes(tTableName);
		tIterProcessDefinitionOIDs = processDefinitionOIDs.iterator();
		tProcessDefinitionOID = null;
		while (tIterProcessDefinitionOIDs.hasNext()) {
			tProcessDefinitionOID = (String) tIterProcessDefinitionOIDs.next();
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			// Besides translating the container, a non-default dataTypeOID is remapped and
			// collected for the FormType and BasicType steps.
			tStringBuilder.append(" where containerOID = '").append(tProcessDefinitionOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// TransitionDefinition
		tTableName = "TransitionDefinition";
		cleanDes(tTableName);
		tIterProcessDefinitionOIDs = processDefinitionOIDs.iterator();
		tProcessDefinitionOID = null;
		while (tIterProcessDefinitionOIDs.hasNext()) {
			tProcessDefinitionOID = (String) tIterProcessDefinitionOIDs.next();
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			// conditionOID is always written as null for copied transitions.
			tStringBuilder.append(" where containerOID = '").append(tProcessDefinitionOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}
	}

	/**
	 * Every collected application definition OID is queried in both SessionBeanApplication and
	 * WebApplication. A table with no row for that OID inserts nothing, so each definition is
	 * copied into whichever table holds it. Both tables require the ApplicationDefinition tag on
	 * the OID. FormalParameter rows are selected by container and may add new data types before
	 * cloneActivityDef copies types.
	 */
	public void cloneApplicationDef() throws SQLException {
		String tTableName = "SessionBeanApplication";
		cleanDes(tTableName);
		Iterator tIterSessionBeanApplicationOIDs = applicationDefinitionOIDs.iterator();
		StringBuilder tStringBuilder = null;
		Statement tSourceStatement = jdbcHelper.createSourceStatement();
		ResultSet tResultSet = null;
		String tOldSessionBeanApplicationOID = null;
		while (tIterSessionBeanApplicationOIDs.hasNext()) {
			tOldSessionBeanApplicationOID = (String) tIterSessionBeanApplicationOIDs.next();
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where OID = '").append(tOldSessionBeanApplicationOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// WebApplication
		tTableName = "WebApplication";
		cleanDes(tTableName);
		Iterator tIterNewWebApplicationOIDs = applicationDefinitionOIDs.iterator();
		String tOldWebApplicationOID = null;
		while (tIterNewWebApplicationOIDs.hasNext()) {
			tOldWebApplicationOID = (String) tIterNewWebApplicationOIDs.next();
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where OID = '").append(tOldWebApplicationOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// FormalParameter
		tTableName = "FormalParameter";
		cleanDes(tTableName);
		Iterator tIterOLDApplicationDefinitionOIDs = applicationDefinitionOIDs.iterator();
		String tOldApplicationDefinitionOID = null;
		while (tIterOLDApplicationDefinitionOIDs.hasNext()) {
			tOldApplicationDefinitionOID = (String) tIterOLDApplicationDefinitionOIDs.next();
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where containerOID = '").append(tOldApplicationDefinitionOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}
	}

	/**
	 * Copies the activities of every linked definition, then everything the activity rows pull in.
	 * Activity rows get fresh OIDs, with their container translated to the ProcessDefinition.
	 * Their activityTypeOID, boundViewInformationOID and formFieldAccessDefinitionOID fill the
	 * implementation, view and field-access collections, which is why those tables are copied
	 * afterwards. Tools follow implementations, and form operations and actual parameters follow
	 * tools. FormType and BasicType come last so data types added in cloneApplicationDef are
	 * included.
	 */
	public void cloneActivityDef() throws SQLException {
		String tTableName = "ActivityDefinition";
		cleanDes(tTableName);
		Iterator tIterProcessDefinitionOIDs = processDefinitionOIDs.iterator();
		StringBuilder tStringBuilder = null;
		Statement tSourceStatement = jdbcHelper.createSourceStatement();
		ResultSet tResultSet = null;
		String tOldProcessDefinitionOID = null;
		while (tIterProcessDefinitionOIDs.hasNext()) {
			tOldProcessDefinitionOID = (String) tIterProcessDefinitionOIDs.next();
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where containerOID = '").append(tOldProcessDefinitionOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// Implementation
		tTableName = "Implementation";
		cleanDes(tTableName);
		// Runs after ActivityDefinition because activity rows may add entries to
		// implementationOIDs. Each OID must already carry the Implementation tag.
		Iterator tIterOldImplementationOIDs = implementationOIDs.iterator();
		String tOldImplementationOID = null;
		while (tIterOldImplementationOIDs.hasNext()) {
			tOldImplementationOID = (String) tIterOldImplementationOIDs.next();
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where OID = '").append(tOldImplementationOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// BoundViewInformation
		tTableName = "BoundViewInformation";
		cleanDes(tTableName);
		// The keys are old OIDs gathered both from ProcessViewInformation and from
		// ActivityDefinition. Each OID translates through the BoundViewInformation tag.
		Iterator tIterOLDBoundViewInformationOIDs = boundViewInformation.keySet().iterator();
		String tOldBoundViewInformationOID = null;
		while (tIterOLDBoundViewInformationOIDs.hasNext()) {
			tOldBoundViewInformationOID = (String) tIterOLDBoundViewInformationOIDs.next();
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where OID = '").append(tOldBoundViewInformationOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// FormFieldAccessDefinition
		tTableName = "FormFieldAccessDefinition";
		cleanDes(tTableName);
		// Only the access definitions of activities without the system participant marker are
		// copied.
		Iterator tIterOLDFormFieldAccessDefinitionOIDs = formFieldAccessDefinitionOIDs.iterator();
		String tOldFormFieldAccessDefinitionOID = null;
		while (tIterOLDFormFieldAccessDefinitionOIDs.hasNext()) {
			tOldFormFieldAccessDefinitionOID = (String) tIterOLDFormFieldAccessDefinitionOIDs.next();
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where OID = '").append(tOldFormFieldAccessDefinitionOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// TransitionRestriction
		tTableName = "TransitionRestriction";
		cleanDes(tTableName);
		// Walks the activityDef values, which are the old activity OIDs. Each restriction gets a
		// fresh OID stored in transitionRestriction, and its containerOID must translate to an
		// ActivityDefinition.
		Iterator tIterNewActDefOIDs = activityDef.keySet().iterator();
		String tOldActDefOID = null;
		String tNewActDefOID = null;
		while (tIterNewActDefOIDs.hasNext()) {
			tNewActDefOID = (String) tIterNewActDefOIDs.next();
			tOldActDefOID = (String) activityDef.get(tNewActDefOID);
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where containerOID = '").append(tOldActDefOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// TransitionReference
		tTableName = "TransitionReference";
		cleanDes(tTableName);
		// Selected by old restriction OID. containerOID must translate through the
		// TransitionRestriction tag.
		Iterator tIterNewTransitionRestrictionOIDs = transitionRestriction.keySet().iterator();
		String tOldTransitionRestrictionOID = null;
		String tNewTransitionRestrictionOID = null;
		while (tIterNewTransitionRestrictionOIDs.hasNext()) {
			tNewTransitionRestrictionOID = (String) tIterNewTransitionRestrictionOIDs.next();
			tOldTransitionRestrictionOID = (String) transitionRestriction.get(tNewTransitionRestrictionOID);
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where containerOID = '").append(tOldTransitionRestrictionOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// Tool
		tTableName = "Tool";
		cleanDes(tTableName);
		// Tools are selected by container, where the containers are the collected implementation
		// OIDs. Each tool's OID is fresh and stored in tool, its containerOID must translate to an
		// Implementation, and a non-null applicationModeOID is remapped for the next step.
		Iterator tIterToolContainerOIDs = implementationOIDs.iterator();
		String tOldToolContainerOID = null;
		while (tIterToolContainerOIDs.hasNext()) {
			tOldToolContainerOID = (String) tIterToolContainerOIDs.next();
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where containerOID = '").append(tOldToolContainerOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// FormOperationDefinition
		tTableName = "FormOperationDefinition";
		cleanDes(tTableName);
		// Runs after Tool, because formOperationDefinition is only filled while tools are copied.
		Iterator tIterFormOperationDefinitionOIDs = formOperationDefinition.keySet().iterator();
		String tOldFormOperationDefinitionOID = null;
		while (tIterFormOperationDefinitionOIDs.hasNext()) {
			tOldFormOperationDefinitionOID = (String) tIterFormOperationDefinitionOIDs.next();
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where OID = '").append(tOldFormOperationDefinitionOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// ActualParameter
		tTableName = "ActualParameter";
		cleanDes(tTableName);
		// Walks the tool values, which are the old tool OIDs. containerOID must translate through
		// the Tool tag.
		Iterator tIterNewToolOIDs = tool.keySet().iterator();
		String tOldToolOID = null;
		String tNewToolOID = null;
		while (tIterNewToolOIDs.hasNext()) {
			tNewToolOID = (String) tIterNewToolOIDs.next();
			tOldToolOID = (String) tool.get(tNewToolOID);
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where containerOID = '").append(tOldToolOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// FormType
		tTableName = "FormType";
		cleanDes(tTableName);
		// FormType and BasicType are both queried for each collected data type OID, so each type
		// is copied from whichever table holds it. The OID must carry the DataType tag.
		Iterator tIterOIDFormTypeOIDs = dataTypeOIDs.iterator();
		String tOIDFormTypeOID = null;
		while (tIterOIDFormTypeOIDs.hasNext()) {
			tOIDFormTypeOID = (String) tIterOIDFormTypeOIDs.next();
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where OID = '").append(tOIDFormTypeOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// BasicType
		tTableName = "BasicType";
		cleanDes(tTableName);
		Iterator tIterOldBasicTypeOIDs = dataTypeOIDs.iterator();
		String tOIDBasicTypeOID = null;
		while (tIterOldBasicTypeOIDs.hasNext()) {
			tOIDBasicTypeOID = (String) tIterOldBasicTypeOIDs.next();
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where OID = '").append(tOIDBasicTypeOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}
	}

	/**
	 * cleanDes wipes this table completely, and then every source row is copied. The generic
	 * column rules still apply, so an OID column would receive a fresh OID.
	 */
	public void cloneTiptopModel() throws SQLException {
		String tTableName = "TiptopModel";
		cleanDes(tTableName);
		StringBuilder tStringBuilder = new StringBuilder();
		tStringBuilder.append("select * from ").append(tTableName);
		Statement tSourceStatement = null;
		tSourceStatement = jdbcHelper.createSourceStatement();
		ResultSet tResultSet = null;
		tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
		copyData(tResultSet, tTableName);
		tResultSet.close();
	}

	/**
	 * Copies the form category, its CmItems and their selected definitions, in that order. The
	 * category gets a fresh OID tagged FormCategory, which the CmItem categoryOID must translate
	 * to. The CmItems get OIDs tagged FormDefinitionCmItem, which each definition's containerOID
	 * and the containerOID inside its serialized XML are rewritten to. Definitions are written
	 * with version 1, a null validTo and a fixed author name.
	 */
	public void cloneForm() throws SQLException {
		// FormCategory
		String tTableName = "FormCategory";
		cleanDes(tTableName);
		StringBuilder tStringBuilder = new StringBuilder();
		tStringBuilder.append("select * from ").append(tTableName);
		tStringBuilder.append(" where OID = '").append(formCategoryOID).append("'");
		Statement tSourceStatement = null;
		tSourceStatement = jdbcHelper.createSourceStatement();
		ResultSet tResultSet = null;
		tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
		copyData(tResultSet, tTableName);
		tResultSet.close();

		// FormDefinitionCmItem
		tTableName = "FormDefinitionCmItem";
		cleanDes(tTableName);
		Iterator tIterFormDefinitionCmItemOIDs = formCmItem.keySet().iterator();
		String tFormCmItemId = null;
		String tFormCmItemOID = null;
		while (tIterFormDefinitionCmItemOIDs.hasNext()) {
			tFormCmItemId = (String) tIterFormDefinitionCmItemOIDs.next();
			tFormCmItemOID = (String) formCmItem.get(tFormCmItemId);
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where OID = '").append(tFormCmItemOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}

		// FormDefinition
		tTableName = "FormDefinition";
		cleanDes(tTableName);
		Iterator tIterFormDefinitionOIDs = formDef.keySet().iterator();
		String tFormDefId = null;
		String tFormDefOID = null;
		while (tIterFormDefinitionOIDs.hasNext()) {
			tFormDefId = (String) tIterFormDefinitionOIDs.next();
			tFormDefOID = (String) formDef.get(tFormDefId);
			tStringBuilder = new StringBuilder();
			tStringBuilder.append("select * from ").append(tTableName);
			tStringBuilder.append(" where OID = '").append(tFormDefOID).append("'");
			tResultSet = tSourceStatement.executeQuery(tStringBuilder.toString());
			copyData(tResultSet, tTableName);
			tResultSet.close();
		}
	}

	/**
	 * 將傳入的ResultSet,copy到des,使用tableName去區分源表的名稱
	 */
	private void copyData(ResultSet pResultSet, String pTableName) throws SQLException {
		// Inserts one destination row per source row. Source metadata drives the type handling,
		// but the destination table's columns decide what is written, so every destination column
		// name must also exist in the source result set or the lookup by name throws. An empty
		// result set inserts nothing, although the schema query still runs.
		ResultSetMetaData tMeta = pResultSet.getMetaData();

		// This query is executed only for its column metadata; its rows are never read.
		String tQuerySchemaString = "select * from " + pTableName;
		Statement tDesSchema = jdbcHelper.createDesPrepareStatement(tQuerySchemaString);
		ResultSet tDesSchemaRS = ((PreparedStatement) tDesSchema).executeQuery();
		// As a side effect this replaces columnName, so the loop below binds this table's columns
		// and not those of the previous table.
		String tInsertSQLCommand = generateInsertString(tDesSchemaRS, pTableName);
		tDesSchemaRS.close();
		tDesSchema.close();
		PreparedStatement tInsertDes = jdbcHelper.createDesPrepareStatement(tInsertSQLCommand);
		String tColumnName = null;
		while (pResultSet.next()) {

			// 將source內容copy 到des
			for (int i = 0; i < columnName.size(); i++) {
				tColumnName = ((String) columnName.get(i));
				setQueryParam(pResultSet, tMeta, tInsertDes, tColumnName, i + 1, pTableName);
			}
			tInsertDes.execute();
			// Temporary CLOBs are freed once the insert has run, so they do not build up across
			// rows.
			JDBCHelper.releaseClobs(tempClobs);
		}
		tInsertDes.close();
	}

	/**
	 * 清空Destination對應SQL table的資料
	 */
	private void cleanDes(String pTableName) throws SQLException {
		// Deletes destination rows whose key starts with the fixed prefix that getNewOID puts on
		// every generated OID. A rerun therefore replaces the earlier copies, even though its
		// counter restarts at 1 and regenerates the same OIDs. The two link tables filter on their
		// package or container column instead of OID. The model table is emptied completely, and
		// rows with other keys are left in place.
		Statement tDestStatement = null;
		tDestStatement = jdbcHelper.createDesStatement();
		System.out.println("delete Table name " + pTableName);
		if ("ProcessPackage_ProcessDef".equals(pTableName)) {
			StringBuffer tSQL = new StringBuffer();
			tSQL.append("Delete from ").append(pTableName).append(
					" where ProcessPackageOID like ");
			tSQL.append("'TIPTOPDEFAULTDATA00000000001%'");
			tDestStatement.executeUpdate(tSQL.toString());
			JDBCHelper.releaseStatement(tDestStatement);
		} else if ("IAppDefContainer_AppDef".equals(pTableName)) {
			StringBuffer tSQL = new StringBuffer();
			tSQL.append("Delete from ").append(pTableName).append(
					" where IAppDefContainerOID like ");
			tSQL.append("'TIPTOPDEFAULTDATA00000000001%'");
			tDestStatement.executeUpdate(tSQL.toString());
			JDBCHelper.releaseStatement(tDestStatement);
		} else if ("TiptopModel".equals(pTableName)) {
			StringBuffer tSQL = new StringBuffer();
			tSQL.append("Delete from ").append(pTableName);
			tDestStatement.executeUpdate(tSQL.toString());
			JDBCHelper.releaseStatement(tDestStatement);
		} else {
			StringBuffer tSQL = new StringBuffer();
			tSQL.append("Delete from ").append(pTableName).append(
					" where OID like ");
			tSQL.append("'TIPTOPDEFAULTDATA00000000001%'");
			tDestStatement.executeUpdate(tSQL.toString());
			JDBCHelper.releaseStatement(tDestStatement);
		}
	}

	/**
	 * Builds a parameterised insert from the destination metadata. For example, columns OID and
	 * name in table T give "insert into T(OID,name) values (?,?)". It also resets columnName to
	 * the same names in the same order, and copyData binds parameters by that list.
	 */
	private String generateInsertString(ResultSet pResultSet, String pTableName) throws SQLException {
		ResultSetMetaData tMeta = pResultSet.getMetaData();
		String tQueryString = "insert into " + pTableName + "(";
		String tColumnName = null;
		columnName = new ArrayList();
		for (int i = 1; i <= tMeta.getColumnCount(); i++) {
			tColumnName = tMeta.getColumnName(i);
			tQueryString += tColumnName;
			columnName.add(i - 1, tColumnName);
			if (i != tMeta.getColumnCount()) {
				tQueryString += ",";
			}
		}
		tQueryString += ") values (";

		for (int i = 1; i <= tMeta.getColumnCount(); i++) {
			tQueryString += "?";
			if (i != tMeta.getColumnCount()) {
				tQueryString += ",";
			}
		}
		tQueryString += ")";
		return tQueryString;
	}

	/**
	 * Chooses the value for one destination column by taking the first matching branch.
	 * Translating branches look up the old key in processedOID and require a specific tag,
	 * throwing IllegalArgumentException if the entry is missing or differently tagged. Generating
	 * branches create a fresh OID, record it, and often add the old key to a collection that later
	 * steps copy. Override branches write fixed values or null, and any other column is copied
	 * as-is by setDefaultQueryParam. Table-specific OID branches come before the generic OID
	 * branch, and the generic objectVersion, time and description branches come before the
	 * FormDefinition ones.
	 */
	private void setQueryParam(ResultSet pResultSet, ResultSetMetaData pMeta, PreparedStatement pQuery, String pColumnName, int pIndex, String pTableName) throws SQLException {
		// This fixed moment is built on each call and written into the checkInTime, createdTime
		// and validFrom columns further down.
		Calendar tCalendar = Calendar.getInstance();
		tCalendar.set(2008, Calendar.SEPTEMBER, 1, 0, 0, 0);
		tCalendar.set(Calendar.MILLISECOND, 0);
		// The old OID must already have been remapped by a RelevantDataDefinition or
		// FormalParameter row. A type referenced by neither has no DataType entry and fails here.
		if ((pTableName.equals("BasicType")||pTableName.equals("FormType"))&& pColumnName.equals("OID")) {
			String tOldOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewOID of OldOID(" + tOldOID + ") in BasicType or FormType table.");					
			}
			String tNewOID = (String)tNewValue.get(0);
			String tTableName = (String)tNewValue.get(1);
			if(tNewOID == null || !"DataType".equals(tTableName)){
				throw new IllegalArgumentException("Can not trans NewOID of OldOID(" + tOldOID + ") in BasicType or FormType table.");					
			}
			pQuery.setString(pIndex, tNewOID);					

		} else if (pTableName.equals("TransitionReference") && pColumnName.equals("containerOID")) {
			String tOldContainerOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldContainerOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in TransitionReference table.");					
			}
			String tNewContainerOID = (String)tNewValue.get(0);
			String tContainerName = (String)tNewValue.get(1);
			if(tNewContainerOID == null || !"TransitionRestriction".equals(tContainerName)){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in TransitionReference table.");					
			}
			pQuery.setString(pIndex, tNewContainerOID);					

		} else if (pTableName.equals("ActualParameter") && pColumnName.equals("containerOID")) {
			// The container must be a tool copied in the Tool step.
			String tOldContainerOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldContainerOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in ActualParameter table.");					
			}
			String tNewContainerOID = (String)tNewValue.get(0);
			String tContainerName = (String)tNewValue.get(1);
			if(tNewContainerOID == null || !"Tool".equals(tContainerName)){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in ActualParameter table.");					
			}
			pQuery.setString(pIndex, tNewContainerOID);					

		} else if (pTableName.equals("Tool") && pColumnName.equals("OID")) {
			// Stored as new-to-old in tool, whose values later select the ActualParameter rows.
			String tOldToolOID = pResultSet.getString(pColumnName);
			String tNewOID = getNewOID();
			tool.put(tNewOID, tOldToolOID);
			pQuery.setString(pIndex, tNewOID);
			List tValue = new ArrayList();
			tValue.add(0, tNewOID);
			tValue.add(1, "Tool");
			getProcessedOID().put(tOldToolOID, tValue);					
		} else if (pTableName.equals("Tool") && pColumnName.equals("containerOID")) {
			// The container must have been remapped as an Implementation by an activity or
			// definition row.
			String tOldContainerOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldContainerOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in Tool table.");					
			}
			String tNewContainerOID = (String)tNewValue.get(0);
			String tContainerName = (String)tNewValue.get(1);
			if(tNewContainerOID == null || !"Implementation".equals(tContainerName)){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in Tool table.");					
			}
			pQuery.setString(pIndex, tNewContainerOID);					

		} else if (pTableName.equals("Tool") && pColumnName.equals("applicationModeOID")) {
			// Null stays null. A non-null value gets a fresh OID recorded in
			// formOperationDefinition and processedOID, so the FormOperationDefinition rows can
			// translate it later.
			String tOldApplicationModeOID = pResultSet.getString(pColumnName);
			if (tOldApplicationModeOID == null) {
				pQuery.setString(pIndex, null);
			} else {
				String tNewOID = getNewOID();
				formOperationDefinition.put(tOldApplicationModeOID, tNewOID);
				pQuery.setString(pIndex, tNewOID);
				List tValue = new ArrayList();
				tValue.add(0, tNewOID);
				tValue.add(1, "FormOperationDefinition");
				getProcessedOID().put(tOldApplicationModeOID, tValue);					
			}
		} else if (pTableName.equals("FormOperationDefinition") && pColumnName.equals("OID")) {
			// The FormOperationDefinition tag is set only by the Tool applicationModeOID branch
			// above.
			String tOldFormOperationDefinitionOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldFormOperationDefinitionOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewOID of OldOID(" + tOldFormOperationDefinitionOID + ") in FormOperationDefinition table.");					
			}
			String tNewFormOperationDefinitionOID = (String)tNewValue.get(0);
			String tFormOperationDefinitionName = (String)tNewValue.get(1);
			if(tNewFormOperationDefinitionOID == null ||!"FormOperationDefinition".equals(tFormOperationDefinitionName)){
				throw new IllegalArgumentException("Can not trans NewOID of OldOID(" + tOldFormOperationDefinitionOID + ") in FormOperationDefinition table.");					
			}
			pQuery.setString(pIndex, tNewFormOperationDefinitionOID);					

		} else if (pTableName.equals("TransitionRestriction") && pColumnName.equals("OID")) {
			// Stored as new-to-old in transitionRestriction, whose values later select the
			// TransitionReference rows.
			String tOldTransitionRestrictionOID = pResultSet.getString(pColumnName);
			String tNewOID = getNewOID();
			transitionRestriction.put(tNewOID, tOldTransitionRestrictionOID);
			pQuery.setString(pIndex, tNewOID);
			List tValue = new ArrayList();
			tValue.add(0, tNewOID);
			tValue.add(1, "TransitionRestriction");
			getProcessedOID().put(tOldTransitionRestrictionOID, tValue);					
		} else if (pTableName.equals("TransitionRestriction") && pColumnName.equals("containerOID")) {
			// The container must have been given the ActivityDefinition tag by the activity OID
			// branch.
			String tOldContainerOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldContainerOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in TransitionRestriction table.");					
			}
			String tNewContainerOID = (String)tNewValue.get(0);
			String tContainerName = (String)tNewValue.get(1);
			if(tNewContainerOID == null || !"ActivityDefinition".equals(tContainerName)){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in TransitionRestriction table.");					
			}
			pQuery.setString(pIndex, tNewContainerOID);					
		} else if (pTableName.equals("ProcessViewInformation") && pColumnName.equals("endActivityBoundInfoOID")) {
			// The start and end bound-info columns each get a fresh OID and are recorded
			// old-to-new, so both BoundViewInformation rows are copied in cloneActivityDef.
			String tOldEndActivityBoundInfoOID = pResultSet.getString(pColumnName);
			String tNewEndActivityBoundInfoOID = getNewOID();
			boundViewInformation.put(tOldEndActivityBoundInfoOID, tNewEndActivityBoundInfoOID);
			pQuery.setObject(pIndex, tNewEndActivityBoundInfoOID);
			List tValue = new ArrayList();
			tValue.add(0, tNewEndActivityBoundInfoOID);
			tValue.add(1, "BoundViewInformation");
			getProcessedOID().put(tOldEndActivityBoundInfoOID, tValue);					
		} else if (pTableName.equals("ProcessViewInformation") && pColumnName.equals("startActivityBoundInfoOID")) {
			String tOldStartActivityBoundInfoOID = pResultSet.getString(pColumnName);
			String tNewStartActivityBoundInfoOID = getNewOID();
			boundViewInformation.put(tOldStartActivityBoundInfoOID, tNewStartActivityBoundInfoOID);
			pQuery.setObject(pIndex, tNewStartActivityBoundInfoOID);
			List tValue = new ArrayList();
			tValue.add(0, tNewStartActivityBoundInfoOID);
			tValue.add(1, "BoundViewInformation");
			getProcessedOID().put(tOldStartActivityBoundInfoOID, tValue);					
		} else if (pTableName.equals("ProcessViewInformation") && pColumnName.equals("OID")) {
			// The mapping is created when ProcessDefinition.processViewInformationOID is
			// rewritten, so a view not referenced by a copied definition throws.
			String tOldProcessViewInformationOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldProcessViewInformationOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewProcessViewInformationOID of OldProcessViewInformationOID(" + tOldProcessViewInformationOID + ") in ProcessViewInformation table.");					
			}
			String tNewProcessViewInformationOID = (String)tNewValue.get(0);
			String tProcessViewInformationName = (String)tNewValue.get(1);
			if(tNewProcessViewInformationOID == null ||!"ProcessViewInformation".equals(tProcessViewInformationName)){
				throw new IllegalArgumentException("Can not trans NewProcessViewInformationOID of OldProcessViewInformationOID(" + tOldProcessViewInformationOID + ") in ProcessViewInformation table.");					
			}
			pQuery.setString(pIndex, tNewProcessViewInformationOID);					
		} else if (pTableName.equals("Implementation") && pColumnName.equals("OID")) {
			// The Implementation tag is set by activityTypeOID or by the aborted and terminated
			// action columns of ProcessDefinition.
			String tOldImplementationOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldImplementationOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewImplementationOID of OldImplementationOID(" + tOldImplementationOID + ") in Implementation table.");					
			}
			String tNewImplementationOID = (String)tNewValue.get(0);
			String tImplementationName = (String)tNewValue.get(1);
			if(tNewImplementationOID == null || !"Implementation".equals(tImplementationName)){
				throw new IllegalArgumentException("Can not trans NewImplementationOID of OldImplementationOID(" + tOldImplementationOID + ") in Implementation table.");					
			}
			pQuery.setString(pIndex, tNewImplementationOID);					

		} else if (pTableName.equals("ParticipantDefinition") && pColumnName.equals("containerOID")) {
			// ParticipantDefinition, TransitionDefinition, RelevantDataDefinition and
			// ActivityDefinition all require their container to carry the ProcessDefinition tag
			// set by the link step.
			String tOldContainerOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldContainerOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in ParticipantDefinition table.");					
			}
			String tNewContainerOID = (String)tNewValue.get(0);
			String tContainerName = (String)tNewValue.get(1);
			if(tNewContainerOID == null || !"ProcessDefinition".equals(tContainerName)){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in ParticipantDefinition table.");					
			}
			pQuery.setString(pIndex, tNewContainerOID);					

		} else if (pTableName.equals("TransitionDefinition") && pColumnName.equals("containerOID")) {
			String tOldContainerOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldContainerOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in TransitionDefinition table.");					
			}
			String tNewContainerOID = (String)tNewValue.get(0);
			String tContainerName = (String)tNewValue.get(1);
			if(tNewContainerOID == null || !"ProcessDefinition".equals(tContainerName)){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in TransitionDefinition table.");					
			}
			pQuery.setString(pIndex, tNewContainerOID);					

		} else if (pTableName.equals("TransitionDefinition") && pColumnName.equals("conditionOID")) {
			// Conditions are not copied, so the reference is cleared.
			pQuery.setString(pIndex, null);				

		} else if (pTableName.equals("RelevantDataDefinition") && pColumnName.equals("containerOID")) {
			String tOldContainerOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldContainerOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in RelevantDataDefinition table.");					
			}
			String tNewContainerOID = (String)tNewValue.get(0);
			String tContainerName = (String)tNewValue.get(1);
			if(tNewContainerOID == null || !"ProcessDefinition".equals(tContainerName)){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in RelevantDataDefinition table.");					
			}
			pQuery.setString(pIndex, tNewContainerOID);					

		} else if (pTableName.equals("RelevantDataDefinition") && pColumnName.equals("dataTypeOID")) {
			// There are three cases. A default OID is kept as-is. An OID already collected reuses
			// its stored new OID. Otherwise a new OID is generated and the old OID is collected.
			// For example, the first row referencing a non-default type X stores a new OID N, and
			// a later row referencing X also gets N.
			String tOldDataTypeOID = pResultSet.getString(pColumnName);
			if (getDefaultOID().contains(tOldDataTypeOID)) {
				pQuery.setString(pIndex, tOldDataTypeOID);
			} else if (dataTypeOIDs.contains(tOldDataTypeOID)) {
				pQuery.setString(pIndex, (String) dataType.get(tOldDataTypeOID));
			} else {
				dataTypeOIDs.add(tOldDataTypeOID);
				String tNewOID = getNewOID();
				dataType.put(tOldDataTypeOID, tNewOID);
				pQuery.setString(pIndex, tNewOID);
				List tValue = new ArrayList();
				tValue.add(0, tNewOID);
				tValue.add(1, "DataType");
				getProcessedOID().put(tOldDataTypeOID, tValue);					
			}
		} else if (pTableName.equals("FormalParameter") && pColumnName.equals("containerOID")) {
			// The container must carry the ApplicationDefinition tag set in
			// IAppDefContainer_AppDef.
			String tOldContainerOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldContainerOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in FormalParameter table.");					
			}
			String tNewContainerOID = (String)tNewValue.get(0);
			String tContainerName = (String)tNewValue.get(1);
			if(tNewContainerOID == null || !"ApplicationDefinition".equals(tContainerName)){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in FormalParameter table.");					
			}
			pQuery.setString(pIndex, tNewContainerOID);					

		} else if (pTableName.equals("FormalParameter") && pColumnName.equals("dataTypeOID")) {
			// Follows the same three-case rule as RelevantDataDefinition.dataTypeOID, sharing the
			// same collections, so a type seen in either table maps to one new OID.
			String tOldDataTypeOID = pResultSet.getString(pColumnName);
			if (getDefaultOID().contains(tOldDataTypeOID)) {
				pQuery.setString(pIndex, tOldDataTypeOID);
			} else if (dataTypeOIDs.contains(tOldDataTypeOID)) {
				pQuery.setString(pIndex, (String) dataType.get(tOldDataTypeOID));
			} else {
				dataTypeOIDs.add(tOldDataTypeOID);
				String tNewOID = getNewOID();
				dataType.put(tOldDataTypeOID, tNewOID);
				pQuery.setString(pIndex, tNewOID);
				List tValue = new ArrayList();
				tValue.add(0, tNewOID);
				tValue.add(1, "DataType");
				getProcessedOID().put(tOldDataTypeOID, tValue);					
			}
		} else if (pTableName.equals("ActivityDefinition") && pColumnName.equals("containerOID")) {
			String tOldContainerOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldContainerOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in ActivityDefinition table.");					
			}
			String tNewContainerOID = (String)tNewValue.get(0);
			String tContainerName = (String)tNewValue.get(1);
			if(tNewContainerOID == null || !"ProcessDefinition".equals(tContainerName)){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in ActivityDefinition table.");					
			}
			pQuery.setString(pIndex, tNewContainerOID);					

		} else if (pTableName.equals("ActivityDefinition") && pColumnName.equals("OID")) {
			// Stored as new-to-old in activityDef, whose values later select TransitionRestriction
			// rows.
			String tOldActDefinitionOID = pResultSet.getString(pColumnName);
			String tNewOID = getNewOID();
			activityDef.put(tNewOID, tOldActDefinitionOID);
			pQuery.setString(pIndex, tNewOID);
			List tValue = new ArrayList();
			tValue.add(0, tNewOID);
			tValue.add(1, "ActivityDefinition");
			getProcessedOID().put(tOldActDefinitionOID, tValue);					
		} else if (pTableName.equals("ActivityDefinition") && pColumnName.equals("activityTypeOID")) {
			// An implementation already collected, for example from a ProcessDefinition action
			// column, reuses its stored new OID. Otherwise the implementation is added for
			// copying.
			String tOldImplOID = pResultSet.getString(pColumnName);
			if (implementationOIDs.contains(tOldImplOID)) {
				pQuery.setString(pIndex, (String) implementation.get(tOldImplOID));
			} else {
				implementationOIDs.add(tOldImplOID);
				String tNewOID = getNewOID();
				implementation.put(tOldImplOID, tNewOID);
				pQuery.setString(pIndex, tNewOID);
				List tValue = new ArrayList();
				tValue.add(0, tNewOID);
				tValue.add(1, "Implementation");
				getProcessedOID().put(tOldImplOID, tValue);					
			}
		} else if (pTableName.equals("ActivityDefinition") && pColumnName.equals("boundViewInformationOID")) {
			// Each activity gets a fresh bound-info OID, recorded old-to-new for the
			// BoundViewInformation step.
			String tOldEndActivityBoundInfoOID = pResultSet.getString(pColumnName);
			String tNewEndActivityBoundInfoOID = getNewOID();
			boundViewInformation.put(tOldEndActivityBoundInfoOID, tNewEndActivityBoundInfoOID);
			pQuery.setObject(pIndex, tNewEndActivityBoundInfoOID);
			List tValue = new ArrayList();
			tValue.add(0, tNewEndActivityBoundInfoOID);
			tValue.add(1, "BoundViewInformation");
			getProcessedOID().put(tOldEndActivityBoundInfoOID, tValue);					
		} else if (pTableName.equals("ActivityDefinition") && pColumnName.equals("formFieldAccessDefinitionOID")) {
			// Reads the same row's performerIds CLOB, which getClob returns as "" when null, so
			// indexOf is always safe here. If the performers contain the system participant
			// marker, the column is cleared and the access definition is not copied. Otherwise a
			// fresh OID is written and the old OID is collected for the FormFieldAccessDefinition
			// step.
			String tOldFormFieldAccessDefinitionOID = pResultSet.getString(pColumnName);
			if (tOldFormFieldAccessDefinitionOID == null) {
				pQuery.setObject(pIndex, null);
			} else {
				int tColumnIndex = pResultSet.findColumn("performerIds");
				String tOldPerformerIds = getClob(pResultSet, tColumnIndex);		
				System.out.println("tOldPerformerIds: " + tOldPerformerIds);		
				System.out.println("tOldPerformerIds.indexOf: " + tOldPerformerIds.indexOf("_SystemParticipantID"));		
				
				if(tOldPerformerIds.indexOf("_SystemParticipantID") >= 0){
					pQuery.setObject(pIndex, null);
				}else{
					// 產生一組新的OID，給formFieldAccessDefinition OID欄位
					pQuery.setObject(pIndex, null);
					String tNewFormFieldAccessDefinitionOID = getNewOID();
					formFieldAccessDefinitionOIDs.add(tOldFormFieldAccessDefinitionOID);
					pQuery.setObject(pIndex, tNewFormFieldAccessDefinitionOID);		
					List tValue = new ArrayList();
					tValue.add(0, tNewFormFieldAccessDefinitionOID);
					tValue.add(1, "FormFieldAccessDefinition");
					getProcessedOID().put(tOldFormFieldAccessDefinitionOID, tValue);										
				}
			}
		} else if (pTableName.equals("ActivityDefinition") && pColumnName.equals("activityDefinitionName")) {
			// Activities whose performers contain the system participant marker get a fixed
			// Chinese label in place of their source name. All other activities keep their source
			// name.
			String tActivityDefinitionName = pResultSet.getString(pColumnName);
			int tColumnIndex = pResultSet.findColumn("performerIds");
			String tOldPerformerIds = getClob(pResultSet, tColumnIndex);		
			System.out.println("tOldPerformerIds: " + tOldPerformerIds);		
			System.out.println("tOldPerformerIds.indexOf: " + tOldPerformerIds.indexOf("_SystemParticipantID"));	
			if(tOldPerformerIds.indexOf("_SystemParticipantID") >= 0){
				pQuery.setObject(pIndex, "回傳簽核結果");
			}else{
				pQuery.setObject(pIndex, tActivityDefinitionName);		
			}
		} else if (pTableName.equals("FormFieldAccessDefinition") && pColumnName.equals("OID")) {
			// Only access definitions collected from activity rows have this tag, so this branch
			// only sees rows selected from that set.
			String tOldFormFieldAccessDefinitionOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldFormFieldAccessDefinitionOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewOID of OldOID(" + tOldFormFieldAccessDefinitionOID + ") in FormFieldAccessDefinition table.");					
			}
			String tNewFormFieldAccessDefinitionOID = (String)tNewValue.get(0);
			String tTableName = (String)tNewValue.get(1);
			if(tNewFormFieldAccessDefinitionOID == null ||!"FormFieldAccessDefinition".equals(tTableName)){
				throw new IllegalArgumentException("Can not trans NewOID of OldOID(" + tOldFormFieldAccessDefinitionOID + ") in FormFieldAccessDefinition table.");					
			}
			pQuery.setString(pIndex, tNewFormFieldAccessDefinitionOID);					
		} else if (pTableName.equals("BoundViewInformation") && pColumnName.equals("OID")) {
			// The tag comes from either the ProcessViewInformation or the ActivityDefinition
			// branches above.
			String tOldBoundViewInformationOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldBoundViewInformationOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewBoundViewInformationOID of OldBoundViewInformationOID(" + tOldBoundViewInformationOID + ") in BoundViewInformation table.");					
			}
			String tNewBoundViewInformationOID = (String)tNewValue.get(0);
			String tTableName = (String)tNewValue.get(1);
			if(tNewBoundViewInformationOID == null || !"BoundViewInformation".equals(tTableName)){
				throw new IllegalArgumentException("Can not trans NewBoundViewInformationOID of OldBoundViewInformationOID(" + tOldBoundViewInformationOID + ") in BoundViewInformation table.");					
			}
			pQuery.setString(pIndex, tNewBoundViewInformationOID);					
		} else if (pTableName.equals("RedefinableHeader") && pColumnName.equals("version")) {
			// Any positive version becomes 1, and zero or negative values are kept, so 5 becomes 1
			// and 0 stays 0.
			int tVersion = pResultSet.getInt(pColumnName);
			if (tVersion > 0) {
				tVersion = 1;
			}
			pQuery.setInt(pIndex,tVersion);				
		} else if (pTableName.equals("RedefinableHeader") && pColumnName.equals("OID")) {
			// The tag is set by the redefinableHeaderOID branch of either ProcessPackage or
			// ProcessDefinition.
			String tOldRedefinableHeaderOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldRedefinableHeaderOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewRedefinableHeaderOID of OldRedefinableHeaderOID(" + tOldRedefinableHeaderOID + ") in RedefinableHeader table.");					
			}
			String tNewRedefinableHeaderOID = (String)tNewValue.get(0);
			String tRedefinableHeaderName = (String)tNewValue.get(1);
			if(tNewRedefinableHeaderOID == null || !"RedefinableHeader".equals(tRedefinableHeaderName)){
				throw new IllegalArgumentException("Can not trans NewRedefinableHeaderOID of OldRedefinableHeaderOID(" + tOldRedefinableHeaderOID + ") in RedefinableHeader table.");					
			}
			pQuery.setString(pIndex, tNewRedefinableHeaderOID);					
		} else if (pTableName.equals("ProcessDefinitionHeader") && pColumnName.equals("timeEstimationOID")) {
			// Recorded new-to-old in timeEstimation, which the TimeEstimation step iterates next.
			String tOldTimeEstimationOID = pResultSet.getString(pColumnName);
			String tNewTimeEstimationOID = getNewOID();
			timeEstimation.put(tNewTimeEstimationOID, tOldTimeEstimationOID);
			pQuery.setObject(pIndex, tNewTimeEstimationOID);
			List tValue = new ArrayList();
			tValue.add(0, tNewTimeEstimationOID);
			tValue.add(1, "TimeEstimation");
			getProcessedOID().put(tOldTimeEstimationOID, tValue);					
		} else if (pTableName.equals("ProcessDefinitionHeader") && pColumnName.equals("OID")) {
			// The mapping comes from the ProcessDefinition.headerOID branch.
			String tOldProcessDefinitionHeaderOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldProcessDefinitionHeaderOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewProcessDefinitionHeaderOID of OldProcessDefinitionHeaderOID(" + tOldProcessDefinitionHeaderOID + ") in ProcessDefinitionHeader table.");					
			}
			String tNewProcessDefinitionHeaderOID = (String)tNewValue.get(0);
			String tProcessDefinitionHeaderName = (String)tNewValue.get(1);
			if(tNewProcessDefinitionHeaderOID == null || !"ProcessDefinitionHeader".equals(tProcessDefinitionHeaderName)){
				throw new IllegalArgumentException("Can not trans NewProcessDefinitionHeaderOID of OldProcessDefinitionHeaderOID(" + tOldProcessDefinitionHeaderOID + ") in ProcessDefinitionHeader table.");					
			}
			pQuery.setString(pIndex, tNewProcessDefinitionHeaderOID);					
		} else if (pTableName.equals("ProcessDefinitionHeader") && pColumnName.equals("validTo")) {
			// Every copied definition header gets the same fixed validTo moment, whatever the
			// source value was.
			Calendar tValidToCalendar = Calendar.getInstance();
			tValidToCalendar.set(2014,Calendar.AUGUST,31,23,59,59);
			tValidToCalendar.set(Calendar.MILLISECOND, 0);
			pQuery.setObject(pIndex, tValidToCalendar.getTime());
		} else if (pTableName.equals("TimeEstimation") && pColumnName.equals("OID")) {
			// The mapping comes from the ProcessDefinitionHeader.timeEstimationOID branch.
			String tOldTimeEstimationOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldTimeEstimationOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewTimeEstimationOID of OldTimeEstimationOID(" + tOldTimeEstimationOID + ") in TimeEstimation table.");					
			}
			String tNewTimeEstimationOID = (String)tNewValue.get(0);
			String tTimeEstimationName = (String)tNewValue.get(1);
			if(tNewTimeEstimationOID == null || !"TimeEstimation".equals(tTimeEstimationName)){
				throw new IllegalArgumentException("Can not trans NewTimeEstimationOID of OldTimeEstimationOID(" + tOldTimeEstimationOID + ") in TimeEstimation table.");					
			}
			pQuery.setString(pIndex, tNewTimeEstimationOID);					
		} else if (pTableName.equals("ProcessDefinition") && pColumnName.equals("OID")) {
			// The tag is set when the link row's ProcessDefinitionOID is rewritten, so only linked
			// definitions translate.
			String tOldProcessDefinitionOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldProcessDefinitionOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewProcessDefinitionOID of OldProcessDefinitionOID(" + tOldProcessDefinitionOID + ") in ProcessDefinition table.");					
			}
			String tNewProcessDefinitionOID = (String)tNewValue.get(0);
			String tProcessDefinitionName = (String)tNewValue.get(1);
			if(tNewProcessDefinitionOID == null || !"ProcessDefinition".equals(tProcessDefinitionName)){
				throw new IllegalArgumentException("Can not trans NewProcessDefinitionOID of OldProcessDefinitionOID(" + tOldProcessDefinitionOID + ") in ProcessDefinition table.");					
			}
			pQuery.setString(pIndex, tNewProcessDefinitionOID);					
		} else if (pTableName.equals("ProcessDefinition") && pColumnName.equals("bundleContainer")) {
			// bundleContainer is always cleared on copied definitions.
			pQuery.setObject(pIndex, null);
		} else if (pTableName.equals("ProcessDefinition") && pColumnName.equals("headerOID")) {
			// Recorded new-to-old in processDefHeader for the ProcessDefinitionHeader step.
			String tOldHeaderOID = pResultSet.getString(pColumnName);
			String tNewHeaderOID = getNewOID();
			processDefHeader.put(tNewHeaderOID, tOldHeaderOID);
			pQuery.setObject(pIndex, tNewHeaderOID);
			List tValue = new ArrayList();
			tValue.add(0, tNewHeaderOID);
			tValue.add(1, "ProcessDefinitionHeader");
			getProcessedOID().put(tOldHeaderOID, tValue);					
		} else if (pTableName.equals("ProcessDefinition") && pColumnName.equals("redefinableHeaderOID")) {
			// Recorded old-to-new in redefHeader, the same map that ProcessPackage rows fill.
			String tOldRedefHeaderOID = pResultSet.getString(pColumnName);
			String tNewRedefHeaderOID = getNewOID();
			redefHeader.put(tOldRedefHeaderOID, tNewRedefHeaderOID);
			pQuery.setObject(pIndex, tNewRedefHeaderOID);
			List tValue = new ArrayList();
			tValue.add(0, tNewRedefHeaderOID);
			tValue.add(1, "RedefinableHeader");
			getProcessedOID().put(tOldRedefHeaderOID, tValue);					
		} else if (pTableName.equals("ProcessDefinition") && pColumnName.equals("processViewInformationOID")) {
			// Recorded new-to-old in processViewInformation for the ProcessViewInformation step.
			String tOldProcessViewInformationOID = pResultSet.getString(pColumnName);
			String tNewProcessViewInformationOID = getNewOID();
			processViewInformation.put(tNewProcessViewInformationOID, tOldProcessViewInformationOID);
			pQuery.setObject(pIndex, tNewProcessViewInformationOID);
			List tValue = new ArrayList();
			tValue.add(0, tNewProcessViewInformationOID);
			tValue.add(1, "ProcessViewInformation");
			getProcessedOID().put(tOldProcessViewInformationOID, tValue);					
		} else if (pTableName.equals("ProcessDefinition") && (pColumnName.equals("actionAfterAbortedOID") || pColumnName.equals("actionAfterTerminatedOID") || pColumnName.equals("actionAfterCompletedOID"))) {
			// actionAfterCompletedOID is always cleared. The aborted and terminated actions reuse
			// an already collected implementation, or else generate a new OID and collect the old
			// one. A null value stays null.
			String tOldImplOID = pResultSet.getString(pColumnName);
			if (pColumnName.equals("actionAfterCompletedOID")) {
				pQuery.setString(pIndex, null);
			} else if (implementationOIDs.contains(tOldImplOID)) {
				pQuery.setString(pIndex, (String) implementation.get(tOldImplOID));
			} else if (tOldImplOID != null) {
				implementationOIDs.add(tOldImplOID);
				String tNewOID = getNewOID();
				implementation.put(tOldImplOID, tNewOID);
				pQuery.setString(pIndex, tNewOID);
				List tValue = new ArrayList();
				tValue.add(0, tNewOID);
				tValue.add(1, "Implementation");
				getProcessedOID().put(tOldImplOID, tValue);					
			} else {
				pQuery.setString(pIndex, null);
			}
		} else if (pTableName.equals("IAppDefContainer_AppDef") && pColumnName.equals("IAppDefContainerOID")) {
			// The container must carry the ProcessDefinition tag, which holds because rows are
			// selected by old definition OID.
			String tOldAppDefContainerOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldAppDefContainerOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewAppDefContainerOID of OldAppDefContainerOID(" + tOldAppDefContainerOID + ") in IAppDefContainer_AppDef table.");					
			}
			String tNewAppDefContainerOID = (String)tNewValue.get(0);
			String tAppDefContainerTableName = (String)tNewValue.get(1);
			if(tNewAppDefContainerOID == null || !"ProcessDefinition".equals(tAppDefContainerTableName)){
				throw new IllegalArgumentException("Can not trans NewAppDefContainerOID of OldAppDefContainerOID(" + tOldAppDefContainerOID + ") in IAppDefContainer_AppDef table.");					
			}
			pQuery.setString(pIndex, tNewAppDefContainerOID);					
		} else if (pTableName.equals("IAppDefContainer_AppDef") && pColumnName.equals("ApplicationDefinitionOID")) {
			// A default OID is kept. A collected OID reuses its stored new OID. Any other OID is
			// remapped and added to applicationDefinitionOIDs for cloneApplicationDef.
			String tOldAppDefOID = pResultSet.getString(pColumnName);
			if (getDefaultOID().contains(tOldAppDefOID)) {
				pQuery.setString(pIndex, tOldAppDefOID);
			} else if (applicationDefinitionOIDs.contains(tOldAppDefOID)) {
				pQuery.setString(pIndex, (String) appDef.get(tOldAppDefOID));
			} else {
				applicationDefinitionOIDs.add(tOldAppDefOID);
				String tNewOID = getNewOID();
				appDef.put(tOldAppDefOID, tNewOID);
				pQuery.setString(pIndex, tNewOID);
				List tValue = new ArrayList();
				tValue.add(0, tNewOID);
				tValue.add(1, "ApplicationDefinition");
				getProcessedOID().put(tOldAppDefOID, tValue);					
			}
		} else if (pTableName.equals("SessionBeanApplication") && pColumnName.equals("OID")) {
			// The tag is set in the IAppDefContainer_AppDef branch above.
			String tOldSessionBeanApplicationOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldSessionBeanApplicationOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewSessionBeanApplicationOID of OldSessionBeanApplicationOID(" + tOldSessionBeanApplicationOID + ") in SessionBeanApplication table.");					
			}
			String tNewSessionBeanApplicationOID = (String)tNewValue.get(0);
			String tSessionBeanApplicationTableName = (String)tNewValue.get(1);
			if(tNewSessionBeanApplicationOID == null || !"ApplicationDefinition".equals(tSessionBeanApplicationTableName)){
				throw new IllegalArgumentException("Can not trans NewSessionBeanApplicationOID of OldSessionBeanApplicationOID(" + tOldSessionBeanApplicationOID + ") in SessionBeanApplication table.");					
			}
			pQuery.setString(pIndex, tNewSessionBeanApplicationOID);					
		} else if (pTableName.equals("SessionBeanApplication") && pColumnName.equals("serverPort")) {
			// Every copied session-bean application gets this fixed port value, whatever the
			// source value was.
			pQuery.setString(pIndex, "1099");					
		} else if (pTableName.equals("WebApplication") && pColumnName.equals("OID")) {
			// Prints the old and new OID for each web application row, then requires the same
			// ApplicationDefinition tag as SessionBeanApplication.
			String tOldWebApplicationOID = pResultSet.getString(pColumnName);			
			System.out.println("OLDOID: " + tOldWebApplicationOID);		
			List tNewValue = (List)getProcessedOID().get(tOldWebApplicationOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewWebApplicationOID of OldWebApplicationOID(" + tOldWebApplicationOID + ") in WebApplication table.");					
			}
			String tNewWebApplicationOID = (String)tNewValue.get(0);			
			System.out.println("New OID: " + tNewWebApplicationOID);		
			String tWebApplicationTableName = (String)tNewValue.get(1);
			if(tNewWebApplicationOID == null || !"ApplicationDefinition".equals(tWebApplicationTableName)){
				throw new IllegalArgumentException("Can not trans NewWebApplicationOID of OldWebApplicationOID(" + tOldWebApplicationOID + ") in WebApplication table.");					
			}
			pQuery.setString(pIndex, tNewWebApplicationOID);					
		} else if (pTableName.equals("ProcessPackage_ProcessDef") && pColumnName.equals("ProcessPackageOID")) {
			// ProcessPackage has no table-specific OID branch, so this tag comes from the generic
			// OID branch using the table name.
			String tOldProcessPackageOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldProcessPackageOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewProcessPackageOID of OldProcessPackageOID(" + tOldProcessPackageOID + ") in ProcessPackage_ProcessDef table.");					
			}
			String tNewProcessPackageOID = (String)tNewValue.get(0);
			String tProcessPackageTableName = (String)tNewValue.get(1);
			if(tNewProcessPackageOID == null || !"ProcessPackage".equals(tProcessPackageTableName)){
				throw new IllegalArgumentException("Can not trans NewProcessPackageOID of OldProcessPackageOID(" + tOldProcessPackageOID + ") in ProcessPackage_ProcessDef table.");					
			}
			pQuery.setString(pIndex, tNewProcessPackageOID);					
		} else if (pTableName.equals("ProcessPackage_ProcessDef") && pColumnName.equals("ProcessDefinitionOID")) {
			// Every link row gets a fresh definition OID, and the old OID is appended to
			// processDefinitionOIDs, which drives all the process-definition steps.
			String tOldProcessDefinitionOID = pResultSet.getString(pColumnName);
			String tNewOID = getNewOID();
			processDefinition.put(tOldProcessDefinitionOID, tNewOID);
			processDefinitionOIDs.add(tOldProcessDefinitionOID);
			pQuery.setString(pIndex, tNewOID);
			List tValue = new ArrayList();
			tValue.add(0, tNewOID);
			tValue.add(1, "ProcessDefinition");
			getProcessedOID().put(tOldProcessDefinitionOID, tValue);					
		} else if (pTableName.equals("ConformanceClass") && pColumnName.equals("OID")) {
			// The new OID comes from conformanceClass. If the old OID was never recorded, Map.get
			// returns null and null is written.
			String tOldOID = pResultSet.getString(pColumnName);
			pQuery.setObject(pIndex, conformanceClass.get(tOldOID));
		} else if (pTableName.equals("ProcessPackageHeader") && pColumnName.equals("OID")) {
			// The new OID comes from packageHeader, with the same null result when the key is
			// absent.
			String tOldOID = pResultSet.getString(pColumnName);
			pQuery.setObject(pIndex, packageHeader.get(tOldOID));
		} else if (pColumnName.equals("OID")) {
			// This is the fallback for every table without its own OID branch. For example,
			// FormCategory, the CmItems, FormDefinition, ProcessPackage, ParticipantDefinition and
			// TransitionDefinition each get a fresh OID tagged with their own table name, which is
			// what later container lookups check against.
			String tOldOID = pResultSet.getString(pColumnName);
			String tNewOID = getNewOID();
			pQuery.setString(pIndex, tNewOID);
			List tValue = new ArrayList();
			tValue.add(0, tNewOID);
			tValue.add(1, pTableName);
			getProcessedOID().put(tOldOID, tValue);					
		} else if (pColumnName.equals("objectVersion")) {
			// These generic overrides apply to every table that has such a column, because they
			// come before the table-specific branches below. objectVersion and lastVersion become
			// 1, checkout and description columns become null, and the check-in, created and
			// valid-from times get the fixed moment.
			pQuery.setInt(pIndex, 1);
		} else if (pColumnName.equals("checkoutTime")) {
			pQuery.setObject(pIndex, null);			
		} else if (pColumnName.equals("description")) {
			pQuery.setObject(pIndex, null);			

			
		} else if (pColumnName.equals("checkInTime") || pColumnName.equals("createdTime") || pColumnName.equals("validFrom")) {
			pQuery.setObject(pIndex, tCalendar.getTime());					

		} else if (pColumnName.equals("checkoutUserOID")) {
			pQuery.setObject(pIndex, null);			

		} else if (pColumnName.equals("lastVersion")) {
			pQuery.setInt(pIndex, 1);

		} else if ((pTableName.equals("FormDefinitionCmItem")) && (pColumnName.equals("categoryOID"))) {
			// The FormCategory tag comes from the generic OID branch applied to the category row
			// in cloneForm.
			String tOldCategoryOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldCategoryOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewCategoryOID of OldCategoryOID(" + tOldCategoryOID + ") in FormDefinitionCmItem table.");					
			}
			String tNewCategoryOID = (String)tNewValue.get(0);
			String tCategoryTableName = (String)tNewValue.get(1);
			if(tNewCategoryOID == null || !"FormCategory".equals(tCategoryTableName)){
				throw new IllegalArgumentException("Can not trans NewCategoryOID of OldCategoryOID(" + tOldCategoryOID + ") in FormDefinitionCmItem table.");					
			}
			pQuery.setString(pIndex, tNewCategoryOID);					

		} else if (pTableName.equals("FormDefinition") && pColumnName.equals("authorName")) {
			// A copied definition gets a fixed author name, version 1 and a null validTo.
			// FormDefinition.description is already cleared by the generic branch above.
			pQuery.setObject(pIndex, "系統管理員");
			
		} else if (pTableName.equals("FormDefinition") && pColumnName.equals("version")) {
			pQuery.setInt(pIndex,1);				

		} else if (pTableName.equals("FormDefinition") && pColumnName.equals("validTo")) {
			pQuery.setObject(pIndex, null);			

		} else if (pTableName.equals("FormDefinition") && pColumnName.equals("containerOID")) {
			// The FormDefinitionCmItem tag comes from the generic OID branch applied to the CmItem
			// rows copied just before.
			String tOldContainerOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldContainerOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in FormDefinition table.");					
			}
			String tNewContainerOID = (String)tNewValue.get(0);
			String tContainerTableName = (String)tNewValue.get(1);
			if(tNewContainerOID == null || !"FormDefinitionCmItem".equals(tContainerTableName)){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in FormDefinition table.");					
			}
			pQuery.setString(pIndex, tNewContainerOID);					

		} else if (pTableName.equals("FormDefinition") && pColumnName.equals("defSerialize")) {
			// Rewrites the serialized definition so it matches the copied row. The span from the
			// first <containerOID> to </containerOID> is replaced by one holding the new container
			// OID, and the version span becomes <version>1</version>. For example,
			// "<containerOID>A</containerOID><version>4</version>" becomes
			// "<containerOID>N</containerOID><version>1</version>". When an opening tag is absent,
			// indexOf returns -1 and that block is skipped.
			int tColumnIndex = pResultSet.findColumn(pColumnName);
			String tOldContainerOID = pResultSet.getString("containerOID");
			String tDefSerialize = getClob(pResultSet, tColumnIndex);
			List tNewValue = (List)getProcessedOID().get(tOldContainerOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in FormDefinition table.");					
			}
			String tNewContainerOID = (String)tNewValue.get(0);
			String tContainerTableName = (String)tNewValue.get(1);
			if(tNewContainerOID == null || !"FormDefinitionCmItem".equals(tContainerTableName)){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in FormDefinition table.");					
			}
			pResultSet.getString("OID");
			String tNewXMLString = "<containerOID>" + tNewContainerOID + "</containerOID>";
			int tBeginIndex = tDefSerialize.indexOf("<containerOID>");
			int tEndIndex = tDefSerialize.indexOf("</containerOID>") + ("</containerOID>").length();
			String tOLDXMLString = null;
			if(tBeginIndex >= 0 && tEndIndex >= 0){
				tOLDXMLString = tDefSerialize.substring(tBeginIndex, tEndIndex);
				tDefSerialize = tDefSerialize.replaceAll(tOLDXMLString, tNewXMLString);
			}			
			
			tNewXMLString = "<version>1</version>";
			tBeginIndex = tDefSerialize.indexOf("<version>");
			tEndIndex = tDefSerialize.indexOf("</version>") + ("</version>").length();
			if(tBeginIndex >= 0 && tEndIndex >= 0){
				tOLDXMLString = tDefSerialize.substring(tBeginIndex, tEndIndex);
				tDefSerialize = tDefSerialize.replaceAll(tOLDXMLString, tNewXMLString);
			}			
			pQuery.setString(pIndex, tDefSerialize);
		} else if ((pTableName.equals("ProcessPackageCmItem")) && (pColumnName.equals("categoryOID"))) {
			// The ProcessPackageCategory tag comes from the generic OID branch applied to the
			// category row in cloneProcessPackage.
			String tOldCategoryOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldCategoryOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewCategoryOID of OldCategoryOID(" + tOldCategoryOID + ") in ProcessPackageCmItem table.");					
			}
			String tNewCategoryOID = (String)tNewValue.get(0);
			String tCategoryTableName = (String)tNewValue.get(1);
			if(tNewCategoryOID == null || !"ProcessPackageCategory".equals(tCategoryTableName)){
				throw new IllegalArgumentException("Can not trans NewCategoryOID of OldCategoryOID(" + tOldCategoryOID + ") in ProcessPackageCmItem table.");					
			}
			pQuery.setString(pIndex, tNewCategoryOID);					

		} else if ((pTableName.equals("ProcessPackage")) && (pColumnName.equals("containerOID"))) {
			// The ProcessPackageCmItem tag comes from the generic OID branch applied to the CmItem
			// rows.
			String tOldContainerOID = pResultSet.getString(pColumnName);
			List tNewValue = (List)getProcessedOID().get(tOldContainerOID);
			if(tNewValue == null){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in ProcessPackage table.");					
			}
			String tNewContainerOID = (String)tNewValue.get(0);
			String tContainerTableName = (String)tNewValue.get(1);
			if(tNewContainerOID == null || !"ProcessPackageCmItem".equals(tContainerTableName)){
				throw new IllegalArgumentException("Can not trans NewContainerOID of OldContainerOID(" + tOldContainerOID + ") in ProcessPackage table.");					
			}
			pQuery.setString(pIndex, tNewContainerOID);					

		} else if (pTableName.equals("ProcessPackage") && pColumnName.equals("bundleContainer")) {
			// bundleContainer is always cleared on copied packages.
			pQuery.setObject(pIndex, null);
		} else if (pTableName.equals("ProcessPackage") && pColumnName.equals("conformanceClassOID")) {
			// A fresh OID is recorded old-to-new in conformanceClass. The ConformanceClass step
			// later reads that map to write the same OID into the copied row.
			String tOldConformanceClassOID = pResultSet.getString(pColumnName);
			String tNewConformanceClassOID = getNewOID();
			conformanceClass.put(tOldConformanceClassOID, tNewConformanceClassOID);
			pQuery.setObject(pIndex, tNewConformanceClassOID);
			List tValue = new ArrayList();
			tValue.add(0, tNewConformanceClassOID);
			tValue.add(1, "ConformanceClass");
			getProcessedOID().put(tOldConformanceClassOID, tValue);					
		} else if (pTableName.equals("ProcessPackage") && pColumnName.equals("headerOID")) {
			// A fresh OID is recorded old-to-new in packageHeader for the ProcessPackageHeader
			// step.
			String tOldHeaderOID = pResultSet.getString(pColumnName);
			String tNewHeaderOID = getNewOID();
			packageHeader.put(tOldHeaderOID, tNewHeaderOID);
			pQuery.setObject(pIndex, tNewHeaderOID);
			List tValue = new ArrayList();
			tValue.add(0, tNewHeaderOID);
			tValue.add(1, "ProcessPackageHeader");
			getProcessedOID().put(tOldHeaderOID, tValue);					
		} else if (pTableName.equals("ProcessPackage") && pColumnName.equals("redefinableHeaderOID")) {
			// A fresh OID is recorded old-to-new in redefHeader. The RedefinableHeader row itself
			// is copied later, in cloneProcessDefinition.
			String tOldRedefHeaderOID = pResultSet.getString(pColumnName);
			String tNewRedefHeaderOID = getNewOID();
			redefHeader.put(tOldRedefHeaderOID, tNewRedefHeaderOID);
			pQuery.setObject(pIndex, tNewRedefHeaderOID);
			List tValue = new ArrayList();
			tValue.add(0, tNewRedefHeaderOID);
			tValue.add(1, "RedefinableHeader");
			getProcessedOID().put(tOldRedefHeaderOID, tValue);					
		} else {
			// Any column no branch names is copied unchanged, converted by its JDBC type.
			setDefaultQueryParam(pResultSet, pMeta, pQuery, pColumnName, pIndex);
		}
	}

	private void setDefaultQueryParam(ResultSet pResultSet, ResultSetMetaData pMeta, PreparedStatement pQuery, String pColumnName, int pIndex) throws SQLException {
		// The column is located in the source by name, so its type comes from source metadata even
		// though the name came from the destination. Each supported JDBC type is read and bound
		// with the matching getter and setter. An unsupported type throws SQLException naming the
		// column and its type.
		int tColumnIndex = pResultSet.findColumn(pColumnName);
		String tColumnTypeName = pMeta.getColumnTypeName(tColumnIndex);
		int tColumnType = pMeta.getColumnType(tColumnIndex);
		if (tColumnType == Types.BIGINT) {
			pQuery.setLong(pIndex, pResultSet.getLong(tColumnIndex));
		} else if (tColumnType == Types.INTEGER) {
			pQuery.setInt(pIndex, pResultSet.getInt(tColumnIndex));
		} else if (tColumnType == Types.SMALLINT) {
			pQuery.setShort(pIndex, pResultSet.getShort(tColumnIndex));
		} else if ((tColumnType == Types.BOOLEAN) || (tColumnType == Types.BIT)) {
			pQuery.setBoolean(pIndex, pResultSet.getBoolean(tColumnIndex));
		} else if ((tColumnType == Types.DECIMAL) || (tColumnType == Types.NUMERIC)) {
			pQuery.setBigDecimal(pIndex, pResultSet.getBigDecimal(tColumnIndex));					
		} else if (tColumnType == Types.DOUBLE) {
			pQuery.setDouble(pIndex, pResultSet.getDouble(tColumnIndex));					
		} else if ((tColumnType == Types.REAL) || (tColumnType == Types.FLOAT)) {
			pQuery.setFloat(pIndex, pResultSet.getFloat(tColumnIndex));
		} else if ((tColumnType == Types.TIMESTAMP) || (tColumnType == Types.DATE)) {
			pQuery.setTimestamp(pIndex, pResultSet.getTimestamp(tColumnIndex));					
		} else if ((tColumnType == Types.CHAR) || (tColumnType == Types.VARCHAR) || (tColumnType == Types.LONGVARCHAR)) {
			pQuery.setString(pIndex, pResultSet.getString(tColumnIndex));
		} else if ((tColumnType == Types.BINARY) || (tColumnType == Types.VARBINARY) || (tColumnType == Types.LONGVARBINARY)) {
			pQuery.setBytes(pIndex, pResultSet.getBytes(tColumnIndex));
		} else if (tColumnType == Types.NVARCHAR) {
			pQuery.setString(pIndex, pResultSet.getString(tColumnIndex));
		} else if (tColumnType == Types.LONGNVARCHAR) {
			// For an Oracle destination, the text is placed in a temporary session CLOB and
			// tracked in tempClobs so copyData frees it after the insert. Other destinations bind
			// the text as a String.
			if(jdbcHelper.desIsOracle()){
				CLOB tNewClob = CLOB.createTemporary(jdbcHelper.getDesConnection(), false, CLOB.DURATION_SESSION);
				tNewClob.setString(1, getClob(pResultSet, tColumnIndex));
				tempClobs.add(tNewClob);
				pQuery.setClob(pIndex, tNewClob);
			}else{
				pQuery.setString(pIndex, getClob(pResultSet, tColumnIndex));				
			}
		} else if (tColumnType == Types.CLOB) {
			pQuery.setClob(pIndex, pResultSet.getClob(tColumnIndex));
		} else {
			throw new SQLException("Cannot handle " + "Column :" + pColumnName + ", " + "TypeName :" + tColumnTypeName + ", " + "ColumnType: " + tColumnType);
		}
		// wasNull refers to the read just made for this column. A NULL source therefore becomes
		// SQL NULL of the source type, instead of the 0 or false that primitive getters return.
		if (pResultSet.wasNull()) {
			pQuery.setNull(pIndex, tColumnType);
		}
	}

	/**
	 * 用來計算程式所花時間，以 HH:MM:SS 表示
	 * 
	 * @param pMinSecond
	 * @return String
	 */
	private String tranTime(long pMinSecond) {
		// Formats milliseconds as HH:MM:SS, padding each part below 10 with a zero. For example,
		// 3,725,000 ms gives 1 hour with 125,000 left, then 2 minutes with 5,000 left, then 5
		// seconds, producing "01:02:05". Hours of 100 or more print unpadded with all their
		// digits.
		long tMinSecond = pMinSecond;
		long tHours = tMinSecond / (1000 * 60 * 60);
		tMinSecond = tMinSecond - (tHours * 1000 * 60 * 60);

		long tMinutes = tMinSecond / (1000 * 60);
		tMinSecond = tMinSecond - (tMinutes * 1000 * 60);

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
	 * 產生新的OID
	 */
	public String getNewOID() {
		// Pads the counter to at least four digits with a "0000" DecimalFormat and appends it to
		// the fixed prefix, then increments the counter. For example, count 7 gives a suffix of
		// 0007, and count 12345 gives 12345, because integer digits are never truncated. cleanDes
		// deletes destination rows by this same prefix.
		char[] tBitPattern = new char[4];
		Arrays.fill(tBitPattern, '0');
		Format tBitFormat = new DecimalFormat(new String(tBitPattern));
		String tLastNumber = tBitFormat.format(new Integer(count));

		count++;
		String tOID = "TIPTOPDEFAULTDATA" + "00000000001" + tLastNumber;
		return tOID;
	}

	/**
	 * 舊OID對應到新OID與所屬表名稱
	 */
	public Map getProcessedOID() {
		// Creates the map on first use. Every generate and translate branch in setQueryParam goes
		// through this method.
		if (processedOID == null) {
			processedOID = new HashMap();
		}
		return processedOID;
	}

	/**
	 * 例外的OID
	 */
	public Set getDefaultOID() {
		// Builds the fixed set on first use. Data type and application definition references found
		// in it are written unchanged and never collected, so those rows are not copied or
		// remapped.
		if (defaultOID == null) {
			defaultOID = new HashSet();
			defaultOID.add("000000000000000000000DocType0001");
			defaultOID.add("000000000000000000000DocType0002");
			defaultOID.add("0000000ApplicationDefinition0001");
			defaultOID.add("0000000ApplicationDefinition0005");
			defaultOID.add("00000000000000AttachmentType0001");
			defaultOID.add("0000000000000FormalParameter0001");
			defaultOID.add("0000000000000FormalParameter0002");
			defaultOID.add("0000000000000FormalParameter0003");
			defaultOID.add("0000000000000FormalParameter0004");
			defaultOID.add("0000000000000FormalParameter0005");
			defaultOID.add("0000000000000000000BasicType0003");
			defaultOID.add("0000000000000000000BasicType0004");
			defaultOID.add("0000000000000000000BasicType0005");
			defaultOID.add("00000000000000000000FormType0001");

			defaultOID.add("0000000ApplicationDefinition0002");
			defaultOID.add("0000000ApplicationDefinition0003");
			defaultOID.add("0000000ApplicationDefinition0004");
			defaultOID.add("0000000ApplicationDefinition0007");
			defaultOID.add("0000000000000000WSForTiptop00001");
			defaultOID.add("0000000000000000WSTiptopPara0001");
			defaultOID.add("0000000000000000TiptopBscTpe0001");
		}
		return defaultOID;
	}

	/**
	 * Returns the whole CLOB as a String, or "" when the column is NULL, so callers can call
	 * indexOf without a null check. getSubString is 1-based, and the length is cast to int.
	 */
	protected String getClob(ResultSet pRs, int pColumnIndex)
			throws SQLException {
		Clob tClob = pRs.getClob(pColumnIndex);
		return tClob == null ? "" : tClob.getSubString(1, (int)tClob.length());
	}

}
