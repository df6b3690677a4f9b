/*
 * Keeps a container OID, an id, a package OID and a map from application id to application OID,
 * and turns them into SQL text for the IAppDefContainer_AppDef link table. Entries reach the map
 * through putApplications, which drops OIDs containing "ApplicationDefinition", or through
 * setApplications. setPrepared(true) must be called before either builder, or they throw.
 * getDeleteCommand returns one delete statement, and getUpdateCommand returns a list with a delete
 * followed by one insert per map entry, so the caller can run them in one transaction.
 */
package archive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProcessDef_Application {

    private String OID;

    public String getOID() {
        return this.OID;
    }

    public void setOID(String pNewValue) {
        // All three setters reject both null and the empty string with IllegalArgumentException,
        // so these fields are never set to blank.
        if ((pNewValue == null) || (pNewValue.equals(""))) {
            throw new IllegalArgumentException("OID is not null");
        } else {
            this.OID = pNewValue;
        }
    }
    private String id;

    public String getId() {
        return this.id;
    }

    public void setId(String pNewValue) {
        if ((pNewValue == null) || (pNewValue.equals(""))) {
            throw new IllegalArgumentException("Id is not null");
        } else {
            this.id = pNewValue;
        }
    }
    private String processPackageHeaderOID; //プロセス・パッケージのOID

    public String getProcessPackageHeaderOID() {
        return this.processPackageHeaderOID;
    }

    public void setProcessPackageHeaderOID(String pNewValue) {
        if ((pNewValue == null) || (pNewValue.equals(""))) {
            throw new IllegalArgumentException("processPackageHeaderOID is not null");
        } else {
            this.processPackageHeaderOID = pNewValue;
        }
    }
    /**
     * processPackageに属するアプリケーション
     */
    private Map applications = null;

    /**
     * The map is created lazily, so after setApplications(null) the next call yields a fresh empty
     * map. setApplications stores the given map itself, so later changes the caller makes to it
     * show up here.
     */
    public Map getApplications() {
        if (this.applications == null) {
            this.applications = new HashMap();
        }
        return this.applications;
    }

    public void setApplications(Map pNewValue) {
        this.applications = pNewValue;
    }

    /**
     * 指定された情報が正しい場合に、applicationに格納する
     */
    public void putApplications(String pId, String pOID) {
        //idがnullではない、かつ、OIDがnullで無い
        if (pId != null && pOID != null) {
            //OIDにapplicationDefinitionの文字列がある場合、カスタム・アプリケーションなのにepmアプリケーションとして登録されようとしている。  
            if (!(pOID.indexOf("ApplicationDefinition") >= 0)) {
                // A repeated id replaces the earlier OID. An OID such as "xApplicationDefinitiony"
                // is skipped silently, with no exception.
                this.getApplications().put(pId, pOID);
            }
        }
    }
    /**
     * Starts false and gates both SQL builders.
     */
    boolean prepared = false;

    private boolean isPrepared() {
        return this.prepared;
    }

    public void setPrepared(boolean pNewValue) {
        this.prepared = pNewValue;
    }

    /**
     * SQL文字列リテラル用にシングルクォートをエスケープする
     */
    private static String escapeSql(String pValue) {
        if (pValue == null) {
            return null;
        }
        // Doubles each quote, e.g. O'Neil becomes O''Neil. A null stays null, and StringBuilder
        // then appends the text "null".
        return pValue.replace("'", "''");
    }

    /**
     * プロセス・パッケージに属するカスタムプロセスとアプリケーションの関連の削除SQLを
     * 組み立てる
     */
    public String getDeleteCommand() {
        StringBuilder tDeleteCommand = new StringBuilder();
        if (this.isPrepared()) {
            tDeleteCommand.append("Delete From IAppDefContainer_AppDef ");
            tDeleteCommand.append("Where IAppDefContainer_AppDef.IAppDefContainerOID = '");
            tDeleteCommand.append(escapeSql(this.getOID()));
            // The not like clause keeps rows whose OID contains ApplicationDefinition, the same
            // rows putApplications refuses to store.
            tDeleteCommand.append("' and IAppDefContainer_AppDef.ApplicationDefinitionOID not like '%ApplicationDefinition%' ");

            // With an empty map no not in clause is added, which avoids an invalid "in ()". Every
            // other row for this OID is then deleted.
            if (this.getApplications().size() > 0) {
                tDeleteCommand.append(" and IAppDefContainer_AppDef.ApplicationDefinitionOID not in (");
                Iterator tIterApplicationIds = this.getApplications().keySet().iterator();
                String tApplicationId = null;
                String tApplicationOID = null;
                int tCount = 0;
                while (tIterApplicationIds.hasNext()) {
                    tApplicationId = (String) tIterApplicationIds.next();
                    tApplicationOID = (String) this.getApplications().get(tApplicationId);

                    // The separator goes before all but the first value, so OIDs A and B give ('A'
                    // , 'B'). Order follows HashMap iteration, not insertion.
                    if (tCount > 0) {
                        tDeleteCommand.append(" , ");
                    }
                    tDeleteCommand.append("'");
                    tDeleteCommand.append(escapeSql(tApplicationOID));
                    tDeleteCommand.append("'");
                    tCount++;
                }
                tDeleteCommand.append(") ");
            }
        } else {
            throw new RuntimeException("This object is not prepared.");
        }
        return tDeleteCommand.toString();
    }

    /**
     * プロセス定義に属するカスタムアプリケーションの追加・更新SQLを組み立てる
     * 呼び出し側でトランザクションを制御出来る様にする為に、リストを組み立てる
     */
    public List getUpdateCommand(String pCustomProcessDefOID) {
        List tRtn = new ArrayList();
        StringBuilder tUpdateCommand = new StringBuilder();

        if (this.isPrepared()) {
            //deleteFromIAppDefContainer_AppDef
            tUpdateCommand.append("Delete From IAppDefContainer_AppDef");
            tUpdateCommand.append(" Where IAppDefContainer_AppDef.IAppDefContainerOID = '");
            // Keys the delete on the argument rather than this.getOID(), so the caller chooses
            // which container is rewritten.
            tUpdateCommand.append(escapeSql(pCustomProcessDefOID));
            tUpdateCommand.append("' and IAppDefContainer_AppDef.ApplicationDefinitionOID not like '%ApplicationDefinition%' ");
            // The delete goes first in the list so that the inserts that follow start from a
            // cleared set of custom links.
            tRtn.add(tUpdateCommand.toString());
            
            if (this.getApplications().size() > 0) {
                Iterator tIterApplicationIds = this.getApplications().keySet().iterator();
                String tApplicationId = null;
                String tApplicationOID = null;
                while (tIterApplicationIds.hasNext()) {
                    // A fresh builder for each entry keeps every insert separate. Reusing the old
                    // one would chain each statement onto the previous text.
                    tUpdateCommand = new StringBuilder(); //初期化を忘れずに
                    tApplicationId = (String) tIterApplicationIds.next();
                    tApplicationOID = (String) this.getApplications().get(tApplicationId);

                    //IAppDefContainer_AppDefInsert
                    tUpdateCommand.append("INSERT INTO IAppDefContainer_AppDef ");
                    tUpdateCommand.append("(IAppDefContainerOID , ApplicationDefinitionOID) ");
                    tUpdateCommand.append("VALUES ('");
                    tUpdateCommand.append(escapeSql(pCustomProcessDefOID));
                    tUpdateCommand.append("' , '");
                    tUpdateCommand.append(escapeSql(tApplicationOID));
                    tUpdateCommand.append("')");
                    tRtn.add(tUpdateCommand.toString());
                }
                return tRtn;
            } else { //アプリケーション指定がないの場合
                // With no applications the list holds only the delete statement.
                return tRtn;
            }
        } else {
            throw new RuntimeException("This object is not prepared.");
        }
    }
}
