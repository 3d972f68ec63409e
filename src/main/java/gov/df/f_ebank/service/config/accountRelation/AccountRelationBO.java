/*
 * Maintains which accounts are linked to a balance-dispatch account, stored as rows of
 * ebank_account_relation keyed by balance account, related account and relation type. Two read
 * methods list candidate accounts with a linked flag and list the accounts already linked, and
 * updateRecSql rewrites the links for relation types "001" and "003" from JSON objects. All access
 * goes through the injected GeneralDAO.
 */
package gov.df.f_ebank.service.config.accountRelation;

import gov.df.f_ebank.api.accountRelation.IAccountRelation;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.xml.XMLData;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * 建立余额调度账户关系接口
 */

@Service
public class AccountRelationBO  implements IAccountRelation {
    @Autowired
    @Qualifier("generalDAO")
    private GeneralDAO generalDAO;

    public GeneralDAO getGeneralDAO() {
				return generalDAO;
		}    

    /**
     * Returns, under key "lsData", the accounts whose account type has parent mapParams
     * "account_type", each with its type name and parent.
     */
    public XMLData getAccountData(Map<String,Object> mapParams) throws Exception {
  	   XMLData xData= new XMLData();  
  	   Object [] obj=null;
  	   String account_type = (String)mapParams.get("account_type");
  	   String balance_account_id = (String)mapParams.get("balance_account_id");
  	   // The status subquery yields 1 when a relation row links this account to the balance
  	   // account under the type's parent, and null when none exists, since max over no rows is
  	   // null.
  	   String sql = "select t.*," +
  	   		"(select max(1) from ebank_account_relation where balance_account_id=? and " +
  	   		"relation_account_id=t.chr_id and relation_account_type=t1.parent_id) status," +
  	   		"t1.chr_name account_type_name," +
  	   		"t1.PARENT_ID account_type_parent " +
  	   		"from ebank_account t,ele_account_type t1 where " +
  	   		"t.account_type=t1.chr_code and t1.PARENT_ID=?";
  	   // Order matches the placeholders: the balance account id feeds the subquery, then the
  	   // parent type filters t1.
  	   obj = new Object[]{balance_account_id,account_type};
  	  List lsData = generalDAO.findBySql(sql, obj);
  	  xData.put("lsData",lsData);
    	  
       return xData;

    }

    /**
     * Returns, under key "lsData", the accounts already linked to the balance account for one
     * relation type, with bank and account type names.
     */
    public XMLData getAccountRelationData(Map<String,Object> mapParams) throws Exception {
   	   XMLData xData= new XMLData();  
   	   Object [] obj=null;
   	   String relation_account_type = (String)mapParams.get("relation_account_type");
   	   String balance_account_id = (String)mapParams.get("balance_account_id");
   	   String sql = "select t2.chr_id,t2.account_no,t2.account_name,t2.bank_name,t2.deposit_bank_name,t3.chr_name account_type_name  " +
   	   		"from ebank_account_relation t,ebank_account t2,ele_account_type t3 where  " +
   	   		"t.relation_account_id=t2.chr_id and t2.account_type=t3.chr_code and  " +
   	   		"relation_account_type=? and balance_account_id=?";
   	   obj = new Object[]{relation_account_type,balance_account_id};
   	  List lsData=generalDAO.findBySql(sql, obj);
   	  xData.put("lsData",lsData);
     	 
        return xData;
   	    }

	    /**
	     * Replaces the balance account's relations of types "001" and "003", deleting each type's
	     * rows before inserting one row per key of the matching JSON object.
	     */
	    public int updateRecSql(Map<String,Object> mapParams) throws Exception {
	  	// Starts at -1 and adds each insert count only; e.g. three keys in all, each inserting one
	  	// row, return -1 + 3 = 2, and two empty objects "{}" return -1 after just deleting.
	  	int ireturn = -1;
	  	String sql = "";
	  	Object [] obj=null;
	  	String key = "";
	  	String value="";
	  	//zijin  
	  	String qsSelectStr = (String)mapParams.get("qsSelectStr");
	  	//huankuan  
	  	String hkSelectStr = (String)mapParams.get("hkSelectStr");
	  	String balance_account_id = (String)mapParams.get("balance_account_id");
	  	String balance_account_no = (String)mapParams.get("balance_account_no");
	  	String relation_account_id="";
	  	String relation_account_type="";
		
	  	
			// Type "001" is filled from qsSelectStr.
			relation_account_type="001";
			sql="delete from ebank_account_relation where  balance_account_id =?  " +
					"and relation_account_type=?";
			obj=new Object[]{balance_account_id,relation_account_type};
			int tprec=this.generalDAO.executeBySql(sql,obj);
			JSONObject jsonStr =  new JSONObject(qsSelectStr);

			// Only the JSON keys are stored, as related account ids; balance_account_no is copied
			// onto every row.
			for(Iterator iterator = jsonStr.keys();iterator.hasNext();) {
				key = (String)iterator.next();
				relation_account_id=key;
				value=(String)jsonStr.getString(key);
				sql="insert into ebank_account_relation (balance_account_id, relation_account_id, " +
						"relation_account_type, balance_account_no) values(?,?,?,?)";
            	obj=new Object[]{balance_account_id,relation_account_id,relation_account_type,balance_account_no};
            tprec=this.generalDAO.executeBySql(sql,obj);
            ireturn+=tprec;

			}	


			// Type "003" is filled from hkSelectStr, after the same delete so earlier links of
			// this type do not remain.
			relation_account_type="003";
			sql="delete from ebank_account_relation where  balance_account_id =?  " +
					"and relation_account_type=?";
			obj=new Object[]{balance_account_id,relation_account_type};
			tprec=this.generalDAO.executeBySql(sql,obj);
			 jsonStr =  new JSONObject(hkSelectStr);
      	  
			for(Iterator iterator = jsonStr.keys();iterator.hasNext();) {
				key = (String)iterator.next();
				relation_account_id=key;
				value=(String)jsonStr.getString(key);
				sql="insert into ebank_account_relation (balance_account_id,relation_account_id, " +
						"relation_account_type, balance_account_no) values(?,?,?,?)";
            	obj=new Object[]{balance_account_id,relation_account_id,relation_account_type,balance_account_no};
            	tprec=this.generalDAO.executeBySql(sql,obj);
            	ireturn+=tprec;			
			}

	     	    return ireturn;
	     	   }	


}
