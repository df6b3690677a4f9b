/*
 * Rewrites workflow-definition tables over one JDBC source connection in four stages, run in order
 * by main. The stages merge FormType references that share a formDefinitionId onto one OID,
 * rebuild each process definition's application links, update custom process definitions, and
 * delete application and type rows that nothing references. With autocommit off, each stage is
 * committed on success and rolled back on SQLException. Each stage returns the SQL text it built
 * and runs it as a batch only when the update flag is true. reFactory must run before removeCustom
 * because removeCustom reads the processsDefs map that reFactory fills.
 */
package archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationReFactory
{
	/**
	 * Every stage gets its statements from this helper's source connection, so commits and
	 * rollbacks in main cover whatever the stages executed.
	 */
	private JDBCHelper jdbcHelper = null;
	
	/**
	 * Maps a ProcessPackage headerOID to a map from ProcessDefinition id to
	 * ProcessDef_Application. reFactory fills it and drops packages it cannot resolve, and
	 * removeCustom reads it; on an instance where reFactory never ran, removeCustom finds nothing
	 * and only prints messages.
	 */
	private Map processsDefs = new HashMap();
	/**
	 * Filled by reFactory with id to OID for every application whose OID contains
	 * "ApplicationDefinition", across the three application tables it queries.
	 */
	private Map defaultApplication = new HashMap();
	
	private static final String PROPERTY_PATH_KEY_VALUE = "archive.home";	
	private static final String SUBDIR = "conf";
	
	public ApplicationReFactory(JDBCHelper pJDBCHelper)
	{
		jdbcHelper = pJDBCHelper;
	}
	
	/**
	 * args[0] is the connection file path and is required. args[1] is optional:
	 * Boolean.parseBoolean returns true only for "true" in any letter case, so any other value or
	 * no value makes a dry run that builds and logs the SQL without executing it.
	 */
	public static void main(String args[])
	{
		JDBCHelper tJDBCHelper = null;
		try
		{
			tJDBCHelper = getJDBCHelper(args[0]);

		}
		catch(FileNotFoundException e)
		{
			System.out.println("Connection File " + args[0] + " not found, please add this file." );
		}
		catch(IOException e)
		{
			System.out.println("Connection File " + args[0] + " not loaded, please check format of this file.");
		}		
		// A null helper means loading failed, and the catch blocks have already printed the
		// reason.
		if (tJDBCHelper == null)
		{
			return;
		}
		
        try
		{
			// With autocommit off, each stage below commits or rolls back as one unit. If this
			// call fails, only a message is printed and the stages still run.
			tJDBCHelper.getSourceConnection().setAutoCommit(false);
		}
		catch (SQLException e) 
		{
			System.out.println("SQLException " + e.getMessage());
		}		
        		
        ApplicationReFactory tApplicationReFactory = new ApplicationReFactory(tJDBCHelper);
        
		boolean tUpdateExcute = false;
        if ( args.length > 1 )
        {
        	tUpdateExcute = Boolean.parseBoolean(args[1]);
        }
        
        // Collects the SQL from every stage in stage order. A stage that throws never reaches its
        // addAll, so its statements are left out of the log.
        List tCommand = new ArrayList();
        /****************************************************************************
        * Reffactory FormType
        ****************************************************************************/
		try
		{
			long tBeginTime = System.currentTimeMillis();
			tCommand.addAll(tApplicationReFactory.reFactoryFormType(tUpdateExcute));
            
			try
			{
		    	// A failed commit is only printed; the stage's statements are still logged and the
		    	// next stage runs.
		    	tJDBCHelper.getSourceConnection().commit();
			}
			catch(SQLException e1)
			{
		    	System.out.println("Commit Error.ErrMsg : " + e1.getMessage());
			}			
			long tEndTime = System.currentTimeMillis();
			// The value is in milliseconds, which is the unit tranTime expects.
			long tSpentSeconds = tEndTime - tBeginTime ;

			System.out.println("Spent " + tApplicationReFactory.tranTime(tSpentSeconds) + " to backup data.");
		}
		catch (SQLException e) 
		{
			System.out.println("SQLException " + e.getMessage());
	        try 
	        {
	        	tJDBCHelper.getSourceConnection().rollback();
	            System.out.println("Source  rollback.");
            
	        } 
	        catch (SQLException e1) 
	        {
	            System.out.println("Rollback Error.");
	        }
		} 
		finally 
		{
			// The first three stages release with false and the last with the no-argument form;
			// after that, the helper is not used again.
			tJDBCHelper.releaseResource(false);
		}      
		               
		/****************************************************************************
		* Collect applications used by each ProcessDef
		****************************************************************************/		
		try 
		{
			long tBeginTime = System.currentTimeMillis();
			// Must come before removeCustom, which looks up the ProcessDef_Application objects
			// this call stores in processsDefs.
			tCommand.addAll(tApplicationReFactory.reFactory(tUpdateExcute));
			try
			{
		    	tJDBCHelper.getSourceConnection().commit();
			}
			catch(SQLException e1)
			{
		    	System.out.println("Commit Error.ErrMsg : " + e1.getMessage());
			}
			long tEndTime = System.currentTimeMillis();
			long tSpentSeconds = tEndTime - tBeginTime ;

			System.out.println("Spent " + tApplicationReFactory.tranTime(tSpentSeconds) + " to backup data.");
		} 
		catch (SQLException e) 
		{
			System.out.println("SQLException " + e.getMessage());
	        try 
	        {
	        	tJDBCHelper.getSourceConnection().rollback();
	            System.out.println("Source  rollback.");
            
	        } 
	        catch (SQLException e1) 
	        {
	            System.out.println("Rollback Error.");
	        }
		}
        finally
        {
        	tJDBCHelper.releaseResource(false);
        }
        /****************************************************************************
        * Update custom ProcessDefs
        ****************************************************************************/		
		try 
		{
			long tBeginTime = System.currentTimeMillis();
			tCommand.addAll(tApplicationReFactory.removeCustom(tUpdateExcute));
			try
			{
		    	tJDBCHelper.getSourceConnection().commit();
			}
			catch(SQLException e1)
			{
		    	System.out.println("Commit Error.ErrMsg : " + e1.getMessage());
			}
			long tEndTime = System.currentTimeMillis();
			long tSpentSeconds = tEndTime - tBeginTime ;

			System.out.println("Spent " + tApplicationReFactory.tranTime(tSpentSeconds) + " to backup data.");
		} 
		catch (SQLException e) 
		{
			System.out.println("SQLException " + e.getMessage());
	        try 
	        {
	        	tJDBCHelper.getSourceConnection().rollback();
	            System.out.println("Source  rollback.");
	            
	        } 
	        catch (SQLException e1) 
	        {
	            System.out.println("Rollback Error.");
	        }
		}
        finally
        {
        	tJDBCHelper.releaseResource(false);
        }
        /****************************************************************************
        * Remove Dummy Application
        ****************************************************************************/
		try 
		{
			long tBeginTime = System.currentTimeMillis();
			// Runs last, so its delete conditions see the application links and data-type
			// references left by the earlier stages.
			tCommand.addAll(tApplicationReFactory.cleanDummy(tUpdateExcute));
			try
			{
		    	tJDBCHelper.getSourceConnection().commit();
			}
			catch(SQLException e1)
			{
		    	System.out.println("Commit Error.ErrMsg : " + e1.getMessage());
			}
			long tEndTime = System.currentTimeMillis();
			long tSpentSeconds = tEndTime - tBeginTime ;

			System.out.println("Spent " + tApplicationReFactory.tranTime(tSpentSeconds) + " to backup data.");
		} 
		catch (SQLException e) 
		{
			System.out.println("SQLException " + e.getMessage());
	        try 
	        {
	        	tJDBCHelper.getSourceConnection().rollback();
	            System.out.println("Source  rollback.");
	            
	        } 
	        catch (SQLException e1) 
	        {
	            System.out.println("Rollback Error.");
	        }
		}
        finally
        {
        	tJDBCHelper.releaseResource();
        }
        
        SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyyMMdd");
        // The log file name is the eight-digit year-month-day of the current date followed by
        // _OrgApplication.sql, so a second run on the same day uses the same name.
        String tDateString = tDateFormat.format(new Date());
        StringBuilder tSQLCommand = new StringBuilder();
        Iterator tIterCommand = tCommand.iterator();
        while (tIterCommand.hasNext())
        {
        	// Ending each statement with a semicolon and newline makes the log read as a runnable
        	// script.
        	tSQLCommand.append((String)tIterCommand.next()).append(";\n");
        }
        // Written in dry runs as well. If every stage failed, the builder is empty and an empty
        // script is logged.
        cleanCustom.logDeleteCommand(tDateString+"_OrgApplication.sql", tSQLCommand);        
	}
			
	/**
	 * Construction reads the connection file. FileNotFoundException and IOException pass straight
	 * to main, which reports them.
	 */
	private static JDBCHelper getJDBCHelper(String pFileName) throws FileNotFoundException, IOException
	{
		return new JDBCHelper(pFileName);
	}	
	
	/**
	 * For each distinct non-null formDefinitionId, the first OID that the per-id query returns
	 * (with no ORDER BY, so the database decides the order) becomes the canonical one. Four
	 * updates are built that repoint dataTypeOID in FormalParameter, RelevantDataDefinition,
	 * ByValueParameter and LocalRelevantData from any FormType with that id to the canonical OID.
	 * For example, if ids share OIDs A and B and A comes back first, each update sets dataTypeOID
	 * to 'A' where it is in (A, B).
	 */
	public List reFactoryFormType(boolean pIsDelete) throws SQLException
	{
		List tRtn = new ArrayList();
		
		StringBuilder tFormTypeSQL = new StringBuilder();
		tFormTypeSQL.append("Select distinct(formDefinitionId) from FormType  ");
		tFormTypeSQL.append(" where formDefinitionId is not null ");
		tFormTypeSQL.append(" order by formDefinitionId");
		
		Statement tStatement = jdbcHelper.createSourceStatement();
		// Prepared once and reused for every formDefinitionId, with the parameter reset at each
		// pass.
		PreparedStatement tPreparedStatement = jdbcHelper.createSourcePrepareStatement("Select OID from FormType where formDefinitionId = ?");
		
		ResultSet tFormTypeIdRS = tStatement.executeQuery(tFormTypeSQL.toString());
		ResultSet tFormTypeOIDRS = null;
		String tFormDefinitionId = null;
		StringBuilder tTmp = null;
		while(tFormTypeIdRS.next())
		{	
			tFormDefinitionId = tFormTypeIdRS.getString("formDefinitionId");
			tPreparedStatement.setString(1, tFormDefinitionId);
			tFormTypeOIDRS = tPreparedStatement.executeQuery();
			
    		// Only the first returned OID is read; any further FormType rows with the same id are
    		// covered by the IN subquery rather than read here.
    		if ( tFormTypeOIDRS.next() )
    		{
    			tTmp = new StringBuilder();
    			tTmp.append("Update FormalParameter set dataTypeOID = '");
    			tTmp.append(tFormTypeOIDRS.getString("OID"));
    			tTmp.append("' where dataTypeOID in (select OID from FormType where formDefinitionId = '");
    			tTmp.append(tFormDefinitionId).append("')");
    			tRtn.add(tTmp.toString());
    			
    			tTmp = new StringBuilder();
    			tTmp.append("Update RelevantDataDefinition set dataTypeOID = '");
    			tTmp.append(tFormTypeOIDRS.getString("OID"));
    			tTmp.append("' where dataTypeOID in (select OID from FormType where formDefinitionId = '");
    			tTmp.append(tFormDefinitionId).append("')");
    			tRtn.add(tTmp.toString());
    			
    			tTmp = new StringBuilder();
    			tTmp.append("Update ByValueParameter set dataTypeOID = '");
    			tTmp.append(tFormTypeOIDRS.getString("OID"));
    			tTmp.append("' where dataTypeOID in (select OID from FormType where formDefinitionId = '");
    			tTmp.append(tFormDefinitionId).append("')");
    			tRtn.add(tTmp.toString());
    			
    			tTmp = new StringBuilder();
    			tTmp.append("Update LocalRelevantData set dataTypeOID = '");
    			tTmp.append(tFormTypeOIDRS.getString("OID"));
    			tTmp.append("' where dataTypeOID in (select OID from FormType where formDefinitionId = '");
    			tTmp.append(tFormDefinitionId).append("')");
    			tRtn.add(tTmp.toString());      						
    		}

    		// Closed each pass before the prepared statement is run again for the next id.
    		tFormTypeOIDRS.close();
		}
		
		tFormTypeIdRS.close();
		// The outer result set is closed first, so the same Statement can be reused for the batch.
		// Statements run in list order, four per formDefinitionId.
		if ( pIsDelete && tRtn.size() > 0)
		{
			tStatement.clearBatch();
			
			Iterator tIterDeleteCommands = tRtn.iterator();
			while (tIterDeleteCommands.hasNext())
			{
				tStatement.addBatch((String)tIterDeleteCommands.next());
			}
			tStatement.executeBatch();
		}
		tStatement.clearBatch();
		return tRtn;
	}
	
	/**
	 * Works in three phases. First it loads the applications whose OID contains
	 * "ApplicationDefinition" and builds a quoted IN list of their ids. Next, for every process
	 * definition of every package, it maps the ids of the definition's own linked applications to
	 * their OIDs and checks each application id its tools use against that map. Finally, it asks
	 * every ProcessDef_Application still stored for its delete command and returns those commands,
	 * executing them as a batch when pIsDelete is true.
	 */
	public List reFactory(boolean pIsDelete) throws SQLException
	{
		List tRtn = new ArrayList();
		
		StringBuilder tDefaultApplication = new StringBuilder();
		tDefaultApplication.append("select ap.OID , ap.id from WebApplication ap where ap.OID like '%ApplicationDefinition%' ");
		tDefaultApplication.append(" union ");
		tDefaultApplication.append("select ap.OID , ap.id from WebServicesApplication ap where ap.OID like '%ApplicationDefinition%' ");
		tDefaultApplication.append(" union ");
		tDefaultApplication.append("select ap.OID , ap.id from SessionBeanApplication ap where ap.OID like '%ApplicationDefinition%' ");
		
		Statement tStatement = jdbcHelper.createSourceStatement();
		ResultSet tDefaultApplicationRS = tStatement.executeQuery(tDefaultApplication.toString());
		
		StringBuilder tDefaultApplicationWhere = new StringBuilder();
		int tCount = 0;
		while (tDefaultApplicationRS.next())
		{
			// Builds a list such as ('x','y') for ids x and y. With no matching rows it stays
			// empty, and the exclusion below is then omitted, because an empty IN () is not valid
			// SQL.
			if ( tDefaultApplicationWhere.length() == 0 )
			{
				tDefaultApplicationWhere.append("(");
			}
			else
			{
				tDefaultApplicationWhere.append(",");
			}
			defaultApplication.put(tDefaultApplicationRS.getString("id"),tDefaultApplicationRS.getString("OID"));
			tDefaultApplicationWhere.append("'").
			append(tDefaultApplicationRS.getString("id")).
			append("'");
			
			tCount++;
		}
		if ( tDefaultApplicationWhere.length() > 0 )
		{
			tDefaultApplicationWhere.append(")");
		}
		tDefaultApplicationRS.close();

		StringBuilder tSelectProcessPackage = new StringBuilder();
		// Ordering by headerOID keeps the rows of one package together. Each row is one process
		// definition within one package.
		tSelectProcessPackage.append("Select distinct ProcessDefinition.OID, ProcessDefinition.id, ProcessPackage.headerOID from ProcessPackage ");
		tSelectProcessPackage.append("inner join ProcessPackage_ProcessDef on ProcessPackage.OID = ProcessPackage_ProcessDef.ProcessPackageOID ");
		tSelectProcessPackage.append("inner join ProcessDefinition on ProcessPackage_ProcessDef.ProcessDefinitionOID = ProcessDefinition.OID ");
		tSelectProcessPackage.append("order by ProcessPackage.headerOID, ProcessDefinition.id");
		
		ResultSet tProcessPackageRS = tStatement.executeQuery(tSelectProcessPackage.toString());
		String tProcessDefOID = null;
		String tProcessDefId = null;
		String tProcessPackageHeaderOID = null;
		
		StringBuilder tApplication = new StringBuilder();
		// The union repeats the container filter in each of its three selects, so the same OID is
		// bound to all three placeholders below. Applications whose OID contains
		// "ApplicationDefinition" are left out here, as they are in the tool query.
		tApplication.append(" Select ap.OID , ap.id From WebApplication ap inner join  IAppDefContainer_AppDef on ap.OID = IAppDefContainer_AppDef.ApplicationDefinitionOID ");
		tApplication.append(" Where IAppDefContainer_AppDef.IAppDefContainerOID = ? and ap.OID not like '%ApplicationDefinition%' ");
		tApplication.append(" Union ");
		tApplication.append(" Select ap.OID , ap.id From WebServicesApplication ap inner join  IAppDefContainer_AppDef on ap.OID = IAppDefContainer_AppDef.ApplicationDefinitionOID ");
		tApplication.append(" Where IAppDefContainer_AppDef.IAppDefContainerOID = ? and ap.OID not like '%ApplicationDefinition%' ");
		tApplication.append(" Union ");
		tApplication.append(" Select ap.OID , ap.id From SessionBeanApplication ap inner join  IAppDefContainer_AppDef on ap.OID = IAppDefContainer_AppDef.ApplicationDefinitionOID ");
		tApplication.append(" Where IAppDefContainer_AppDef.IAppDefContainerOID = ? and ap.OID not like '%ApplicationDefinition%' ");		
		
		StringBuilder tToolUseAp = new StringBuilder();
		// Gathers the application ids of tools whose container is an activity type of the
		// definition, whether directly or through an activity set, or one of its after-aborted,
		// after-terminated and after-completed actions. All five placeholders take the process
		// definition OID.
		tToolUseAp.append("Select distinct applicationDefinitionId From Tool where containerOID in (");
		tToolUseAp.append("Select activityTypeOID From ActivityDefinition where containerOID = ? ");
		tToolUseAp.append("UNION ");
		tToolUseAp.append("Select activityTypeOID  From ActivityDefinition inner join ActivitySetDefinition on ActivityDefinition.containerOID  = ActivitySetDefinition.OID where ActivitySetDefinition.containerOID = ? ");
		tToolUseAp.append("UNION ");
		tToolUseAp.append("Select actionAfterAbortedOID from ProcessDefinition where OID = ? and actionAfterAbortedOID is not null ");
		tToolUseAp.append("UNION ");
		tToolUseAp.append("Select actionAfterTerminatedOID from ProcessDefinition where OID = ? and actionAfterTerminatedOID is not null ");
		tToolUseAp.append("UNION ");
		tToolUseAp.append("Select actionAfterCompletedOID from ProcessDefinition where OID = ? and actionAfterCompletedOID is not null ");
		tToolUseAp.append(") ");
		// Appended after the closing parenthesis, so it filters the tool rows. Excluding these ids
		// means tools that use them can never cause the package to be skipped below.
		if ( tDefaultApplicationWhere.length() > 0 )
		{
			tToolUseAp.append("and applicationDefinitionId not in ");
			tToolUseAp.append(tDefaultApplicationWhere);
		}
		
		System.out.println("ToolUseAp SQL :" + tToolUseAp.toString() );
		
		PreparedStatement tApplicationPStat = jdbcHelper.createSourcePrepareStatement(tApplication.toString());
		PreparedStatement tToolUseApPStat = jdbcHelper.createSourcePrepareStatement(tToolUseAp.toString());

		Map tCurrentProcessPack = null;
		// Holds headerOIDs with at least one tool application id that is not linked to the
		// definition. Later rows for those packages are skipped, so no command is built for any
		// definition in them.
		Set tSkippedProcessPack = new HashSet();
		while( tProcessPackageRS.next() )
		{
			tProcessDefOID = tProcessPackageRS.getString("OID");
			tProcessDefId = tProcessPackageRS.getString("id");
			tProcessPackageHeaderOID = tProcessPackageRS.getString("headerOID");
			if ( tSkippedProcessPack.contains(tProcessPackageHeaderOID) )
			{
				continue;
			}
			
			tApplicationPStat.setString(1, tProcessDefOID);
			tApplicationPStat.setString(2, tProcessDefOID);
			tApplicationPStat.setString(3, tProcessDefOID);
			ResultSet tApplicationRS = tApplicationPStat.executeQuery();
			
			Map tTmpApplications = new HashMap();
			while(tApplicationRS.next())
			{
				tTmpApplications.put(tApplicationRS.getString("id"),tApplicationRS.getString("OID"));
			}
			tApplicationRS.close();
			// Parameters are cleared after each definition so the next pass starts from unbound
			// placeholders.
			tApplicationPStat.clearParameters();
			
			// The per-package map is created on first use. A skipped package can never be
			// recreated, because its later rows stop at the check above.
			tCurrentProcessPack = (Map)processsDefs.get(tProcessPackageHeaderOID);
			if ( tCurrentProcessPack == null )
			{
				tCurrentProcessPack = new HashMap();
				processsDefs.put(tProcessPackageHeaderOID,tCurrentProcessPack);
			}
			// A later row with the same headerOID and definition id reuses this object, and the
			// setters below overwrite its OID with that row's value.
			ProcessDef_Application tCurrentProcessDef = (ProcessDef_Application)tCurrentProcessPack.get(tProcessDefId);
			if ( tCurrentProcessDef == null )
			{
				tCurrentProcessDef = new ProcessDef_Application();
				tCurrentProcessPack.put(tProcessDefId,tCurrentProcessDef);
			}
			tCurrentProcessDef.setProcessPackageHeaderOID(tProcessPackageHeaderOID);
			tCurrentProcessDef.setOID(tProcessDefOID);
			tCurrentProcessDef.setId(tProcessDefId);

			tToolUseApPStat.setString(1, tProcessDefOID);
			tToolUseApPStat.setString(2, tProcessDefOID);
			tToolUseApPStat.setString(3, tProcessDefOID);
			tToolUseApPStat.setString(4, tProcessDefOID);
			tToolUseApPStat.setString(5, tProcessDefOID);
			
			ResultSet tToolUseApRS = tToolUseApPStat.executeQuery();
			String tApplicationId = null;
			String tApplicationOID = null;
			while (tToolUseApRS.next())
			{
				tApplicationId = tToolUseApRS.getString("applicationDefinitionId");
				tApplicationOID = (String)tTmpApplications.get(tApplicationId);
				
				// One unmapped id removes the whole package map, including definitions already
				// collected for it. For example, if package H has P1 resolved and P2's tool uses
				// an id not linked to P2, both P1 and P2 are dropped from processsDefs.
				if ( tApplicationOID == null )
				{
					processsDefs.remove(tProcessPackageHeaderOID);
					tSkippedProcessPack.add(tProcessPackageHeaderOID);
					System.out.println("Find a ApplicationId(id:" + tApplicationId + ") in ProcessDefinitionOID(" + tProcessDefOID + ") is not mapping to ApplicationDef.");
				}
				else
				{
					// Records that this definition's tools use this application, keyed by
					// application id.
					tCurrentProcessDef.putApplications(tApplicationId, tApplicationOID);
				}
			}
			
			tToolUseApRS.close();
			tToolUseApPStat.clearParameters();
	
			tCurrentProcessDef.setPrepared(true);
		}
		tProcessPackageRS.close();
		tApplicationPStat.close();
		tToolUseApPStat.close();
		
		//Delete Old data;
		
		Iterator tIterKeyOfProcesssDefs = processsDefs.keySet().iterator();
		Object tKey = null;
		while(tIterKeyOfProcesssDefs.hasNext())
		{
			tKey = tIterKeyOfProcesssDefs.next();
			tCurrentProcessPack = (Map)processsDefs.get(tKey);
			
			Iterator tIterCurrentProcessDef = tCurrentProcessPack.values().iterator();
			ProcessDef_Application tCurrentProcessDef = null;
			
			while(tIterCurrentProcessDef.hasNext())
			{
				tCurrentProcessDef = (ProcessDef_Application)tIterCurrentProcessDef.next();
				tRtn.add(tCurrentProcessDef.getDeleteCommand());
			}
		}
		
		// The same Statement is reused; every result set opened on it was closed above, so it is
		// free for the batch.
		if ( pIsDelete && tRtn.size() > 0)
		{
			tStatement.clearBatch();
			
			Iterator tIterDeleteCommands = tRtn.iterator();
			while (tIterDeleteCommands.hasNext())
			{
				tStatement.addBatch((String)tIterDeleteCommands.next());
			}
			tStatement.executeBatch();
		}
		tStatement.clearBatch();
		return tRtn;
	}
		
	/**
	 * Each custom package's process definition is matched in processsDefs by the custom package's
	 * headerOID and the definition's id, and the stored ProcessDef_Application builds update
	 * commands for the custom definition's OID. A package that reFactory skipped or never saw has
	 * no entry, so those rows are only reported.
	 */
	public List removeCustom(boolean pIsDelete) throws SQLException 
	{
		List tRtn = new ArrayList();
		
		StringBuilder tCustomSQL = new StringBuilder();
		tCustomSQL.append("Select CustomProcessPackage.OID as packageOID, CustomProcessPackage.headerOID, ProcessDefinition.id , ProcessDefinition.OID as definitionOID from CustomProcessPackage ");
		tCustomSQL.append(" inner join ProcessPackage_ProcessDef on CustomProcessPackage.OID = ProcessPackage_ProcessDef.ProcessPackageOID ");
		tCustomSQL.append(" inner join ProcessDefinition on ProcessPackage_ProcessDef.ProcessDefinitionOID = ProcessDefinition.OID ");
		tCustomSQL.append(" order by CustomProcessPackage.id");
		
		Statement tStatement = jdbcHelper.createSourceStatement();
		ResultSet tCustomProcessPackageRS = tStatement.executeQuery(tCustomSQL.toString());
		
		String tProcessPackageHeaderOID = null;
		String tProcessDefinitionId = null;
		Map tCurrentProcessPack = null;
		while(tCustomProcessPackageRS.next())
		{
			tProcessPackageHeaderOID = tCustomProcessPackageRS.getString("headerOID");
			tProcessDefinitionId = tCustomProcessPackageRS.getString("id");
			
			// A null here covers both a header that never matched a ProcessPackage row and a
			// package removed because an application id could not be mapped.
			tCurrentProcessPack = (Map)processsDefs.get(tProcessPackageHeaderOID);
			if ( tCurrentProcessPack == null )
			{
				System.out.println("CustomProcessPackage can not reffer to a ProcessPackage\uff0cOID = " + tCustomProcessPackageRS.getString("packageOID"));
				continue;
			}
			
			ProcessDef_Application tCurrentProcessDef = (ProcessDef_Application)tCurrentProcessPack.get(tProcessDefinitionId);
			if ( tCurrentProcessDef == null )
			{
				System.out.println("CustomProcessDef can not reffer to a ProcessDef\uff0cCustomPackageOID = " + tCustomProcessPackageRS.getString("packageOID") + ",CustomProcessDef id = " + tProcessDefinitionId);
				continue;
			}
			
			// One custom definition can add several commands, so the list grows with addAll.
			tRtn.addAll(tCurrentProcessDef.getUpdateCommand(tCustomProcessPackageRS.getString("definitionOID")));
		}
		
		tCustomProcessPackageRS.close();
		
		// The batch runs only after the custom query's result set is closed, and it executes the
		// commands in the order they were collected.
		if ( pIsDelete && tRtn.size() > 0)
		{
			tStatement.clearBatch();
			
			Iterator tIterDeleteCommands = tRtn.iterator();
			while (tIterDeleteCommands.hasNext())
			{
				tStatement.addBatch((String)tIterDeleteCommands.next());
			}
			tStatement.executeBatch();
		}
		tStatement.clearBatch();
		
		return tRtn;
	}
	
	/**
	 * Returns nine fixed deletes that run in array order. Applications not linked in
	 * IAppDefContainer_AppDef are removed first, unless their OID contains "ApplicationDefinition"
	 * or globalApplication or isDefault is nonzero. Next go FormalParameters whose container is no
	 * longer any application or process definition, which includes those of the applications just
	 * deleted. Last go FormType, BasicType and AttachmentType rows that no remaining data
	 * reference uses, so running the type deletes earlier would keep types still referenced by
	 * parameters that are about to be deleted.
	 */
	public List cleanDummy(boolean pIsDelete) throws SQLException
	{
		String[] tDeleteApplicationSQL = {
				"Delete From WebApplication where OID not in (Select ApplicationDefinitionOID From IAppDefContainer_AppDef) and OID not like '%ApplicationDefinition%' and globalApplication = 0 and isDefault = 0",
				"Delete From WebServicesApplication where OID not in (Select ApplicationDefinitionOID From IAppDefContainer_AppDef) and OID not like '%ApplicationDefinition%' and globalApplication = 0 and isDefault = 0",
				"Delete From SessionBeanApplication where OID not in (Select ApplicationDefinitionOID From IAppDefContainer_AppDef) and OID not like '%ApplicationDefinition%' and globalApplication = 0 and isDefault = 0",
				"Delete From ScriptingApplication where OID not in (Select ApplicationDefinitionOID From IAppDefContainer_AppDef) and OID not like '%ApplicationDefinition%' and globalApplication = 0 and isDefault = 0", 
				"Delete From MailApplication where OID not in (Select ApplicationDefinitionOID From IAppDefContainer_AppDef) and OID not like '%ApplicationDefinition%' and globalApplication = 0 and isDefault = 0",
				"Delete From FormalParameter where containerOID not in (Select OID From MailApplication UNION Select OID From ScriptingApplication UNION Select OID From WebServicesApplication UNION Select OID From SessionBeanApplication UNION Select OID From WebApplication UNION Select OID From ProcessDefinition)",
				"Delete From FormType where OID not in (Select dataTypeOID From LocalRelevantData UNION Select dataTypeOID From FormalParameter UNION Select dataTypeOID From RelevantDataDefinition) and OID not like '%FormType%'",
				"Delete From BasicType where OID not in (Select dataTypeOID From LocalRelevantData UNION Select dataTypeOID From FormalParameter UNION Select dataTypeOID From RelevantDataDefinition) and OID not like '%BasicType%'",
				"Delete From AttachmentType where OID not in (Select dataTypeOID From LocalRelevantData UNION Select dataTypeOID From FormalParameter UNION Select dataTypeOID From RelevantDataDefinition) and OID not like '%AttachmentType%'"
				};
		List tRtn = new ArrayList();
		for(int i=0 ; i<tDeleteApplicationSQL.length ; i++)
		{
			tRtn.add(tDeleteApplicationSQL[i].trim());
		}

		if ( pIsDelete && tRtn.size() > 0 )
		{
			// Unlike the other stages, this one makes its own statement and closes it after the
			// batch.
			Statement tDeleteST = jdbcHelper.createSourceStatement();
			
			Iterator tIterDeleteCommands = tRtn.iterator();
			while (tIterDeleteCommands.hasNext())
			{
				tDeleteST.addBatch((String)tIterDeleteCommands.next());
			}
			tDeleteST.executeBatch();
			tDeleteST.close();
		}
		
		return tRtn;
	}
	 	
    /**
     * Turns milliseconds into HH:mm:ss, padding each part to two digits and dropping leftover
     * milliseconds. Hours are not capped, so 100 hours or more prints three digits. For example,
     * 3,725,500 ms gives 1 hour, leaving 125,500 ms; that gives 2 minutes, leaving 5,500 ms, which
     * is 5 seconds, so the result is "01:02:05".
     */
    private String tranTime(long pMinSecond)
    {
	    long tMinSecond = pMinSecond;
	    long tHours = tMinSecond/(1000*60*60);
	    // Subtracting the whole hours leaves the remainder used for minutes, and the next
	    // subtraction leaves the remainder used for seconds.
	    tMinSecond = tMinSecond - tHours*1000*60*60;
	    
	    long tMinutes = tMinSecond/(1000*60);
	    tMinSecond = tMinSecond - tMinutes*1000*60;	    
	    
	    long tSeconds = tMinSecond/(1000);
	    
	    StringBuffer tTime = new StringBuffer();
	    if (tHours < 10)
	    {
	    	tTime.append("0").append(tHours);
	    }
	    else
	    {
		    tTime.append(tHours);	    	
	    }
	    
		tTime.append(":");
		
		if (tMinutes < 10)
		{
			tTime.append("0").append(tMinutes);
		}
		else
		{
			tTime.append(tMinutes);
		}
		tTime.append(":");
		
		if (tSeconds < 10)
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
