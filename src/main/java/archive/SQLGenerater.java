/*
 * Builds SQL delete statements as strings for process instances: one per archived entry in the
 * given map, then one statement removing context rows whose containerOID no longer matches an
 * instance OID. The second method returns an empty list.
 */
package archive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SQLGenerater {

    public static List getDeleteProcessInstanceCommand( Map pDeletedProcessInstances ){
        
        List tRtn = new ArrayList();
        StringBuilder tDeleteCommand = null;
        // An empty map yields an empty list, so the context cleanup statement is only produced
        // when at least one instance was passed.
        if( pDeletedProcessInstances.size() > 0 ){
            
            Iterator tProcessInstancesOID = pDeletedProcessInstances.keySet().iterator();
            ProcessInstance tProcessInstance = null;
            
            while( tProcessInstancesOID.hasNext() ){
                
                tProcessInstance = (ProcessInstance)pDeletedProcessInstances.get(tProcessInstancesOID.next());
                // Only archived instances get a delete statement; others are skipped.
                if( tProcessInstance.isArchived() ){
                    tDeleteCommand = new StringBuilder();
                    tDeleteCommand.append("Delete From ");
                    tDeleteCommand.append( ProcessInstance.PROCESS_INST_TABLE_NAME );
                    tDeleteCommand.append(" Where OID = '");
                    tDeleteCommand.append( tProcessInstance.getOID() ).append("';");
                    tRtn.add( tDeleteCommand.toString() );
                }
                
            }
            
            
            // Added last, so a caller running the list in order deletes instances first and then
            // clears the context rows they leave behind.
            tDeleteCommand = new StringBuilder();
            tDeleteCommand.append("Delete From ");
            tDeleteCommand.append( ProcessInstance.PROCESS_CONTEXT_TABLE_NAME );
            tDeleteCommand.append(" Where containerOID not in (Select OID From ");
            tDeleteCommand.append( ProcessInstance.PROCESS_INST_TABLE_NAME );
            tDeleteCommand.append(");");
            tRtn.add(tDeleteCommand.toString());
        
            return tRtn;
        }
        
        return tRtn;
    }
    
    /**
     * Always returns a new, empty list.
     */
    public static List getDeleteCustomProcessPackageCommand(){
        
        List tRtn = new ArrayList();

        return tRtn;
    }
}
