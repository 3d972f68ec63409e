/*
 * Writes batches of card change bills and return bills to a bill header table and a detail table,
 * applies card changes from bill details to the card info table, and bumps per-card success and
 * failure counters there. Inserts go through EBankBaseDAO with the user's set year. Updates and
 * counter increments go through GeneralDAO. Every method returns the same list reference it was
 * given. A null or empty list is returned at once, with no database call.
 */
package gov.df.f_ebank.service.payCardManage;

import gov.df.f_ebank.bean.payCard.EBankPayCardBillDTO;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/** 
 * @ClassName: EBankPayCardDAO 
 * @Description: 单位公务卡接口状态更新DAO 
 *
 */
@Repository
public class EBankPayCardDAO {

    
    /**
     * Runs the cardId-keyed batch updates and the raw counter-increment SQL; not used for inserts.
     */
    @Autowired
    @Qualifier("generalDAO")
    private GeneralDAO generalDAO;
    
    /**
     * Used only for the batch inserts into the bill header and detail tables, each call scoped by
     * the user's set year.
     */
    @Autowired
    private EBankBaseDAO ebankbaseDAO;

    /**
     * 
     * @Title: batchUpdatePayCardInfoChange 
     * @Description: 批量更新公务卡信息变更信息 
     * @param vouchers
     * @param cardChangeType
     * @param user
     * @throws Exception
     * @return List    返回类型
     */
    public List batchUpdatePayCardInfoChange(List vouchers, String cardChangeType,
            CurrentUser user) throws Exception {

        // A null input comes back as null and an empty one as the same empty list, so callers must
        // not assume a non-null return.
        if(vouchers == null || vouchers.isEmpty()) {
            return vouchers;
        }
        
        if(vouchers != null && vouchers.size()>0){
            EBankPayCardBillDTO dto = new EBankPayCardBillDTO();
            for (int i = 0; i < vouchers.size(); i++) {
                // Every element must be an EBankPayCardBillDTO, or the cast throws
                // ClassCastException partway through and earlier vouchers' updates have already
                // been issued.
                dto = (EBankPayCardBillDTO)vouchers.get(i);
                // Only the detail rows are written to the card info table; the voucher header
                // itself is not touched by this method.
                List listDetails = dto.getDetails();
                //更新主表
                if(listDetails != null && listDetails.size()>0){
                    // The change type picks the column list: "1" card number, "2" owning agency,
                    // "3" status and remark. Any other value, null included, updates nothing, yet
                    // the list is still returned as if processed.
                    if("1".equals(cardChangeType)){//基本信息变更
                        String[] fields = {"finance_code", "set_year" , "cardId" , "cardNo"};
                        // All three branches pass the same table and the same key array holding
                        // cardId, so each detail row targets the card info row with its cardId.
                        generalDAO.batchUpdateDataBySql("ebank_paycard_info", fields, 
                                listDetails, new String[]{"cardId"});
                    } else if("2".equals(cardChangeType)){//所属单位变更
                        String[] fields = {"finance_code", "set_year" , "cardId", "agencyID", "agencyCode", "agencyName"};
                        generalDAO.batchUpdateDataBySql("ebank_paycard_info", fields, 
                                listDetails, new String[]{"cardId"});
                    } else if("3".equals(cardChangeType)){//公务卡状态变更
                        String[] fields = {"finance_code", "set_year" , "cardId", "cardStatus", "remark"};
                        generalDAO.batchUpdateDataBySql("ebank_paycard_info", fields, 
                                listDetails, new String[]{"cardId"});
                    } 
                }
            }
        }
        
        return vouchers;
    }

    /**
     * 
     * @Title: batchUpdatePayCardInfoOPChangeSucessCount 
     * @Description: 公务卡变更成功后进行成功数 操作次数加1 
     * @param cardIds
     * @param cardChangeType
     * @param user
     * @throws Exception
     * @return List    返回类型
     */
    public List batchUpdatePayCardInfoOPChangeSucessCount(List cardIds,
            String cardChangeType, CurrentUser user) throws Exception {
        
        // Same guard as the other methods: null in, null out, and no SQL runs.
        if(cardIds == null || cardIds.isEmpty()) {
            return cardIds;
        }
        
        if(cardIds != null && cardIds.size()>0){
            StringBuffer sql = new StringBuffer();
            sql.append("update ebank_paycard_info ");
            sql.append("   set opcountchangesucess = opcountchangesucess + 1 ");
            // "1 = 1" lets every following condition be appended with a leading "and".
            sql.append(" where 1 = 1 ");
            sql.append("   and finance_code=? ");
            sql.append("   and set_year=? ");
            sql.append("  and ");
            // Only finance_code and set_year are bound as parameters; the cardid condition is
            // whatever text WhereObject.inSql returns for the given list.
            sql.append(WhereObject.inSql("cardid", cardIds));
            // Region code and set year come from the user, not the cards. A set year that is not
            // numeric throws NumberFormatException before the update runs.
            generalDAO.executeBySql(sql.toString(), new Object[] {
                    user.getRg_code(), Integer.valueOf(user.getSetYear()) });
        }
        return cardIds;
    }

    /**
     * 
     * @Title: batchUpdatePayCardInfoOPChangeFailCount 
     * @Description: 公务卡变更失败次数加1 
     * @param cardIds
     * @param cardChangeTypeTemp
     * @param user
     * @throws Exception
     * @return List    返回类型
     */
    public List batchUpdatePayCardInfoOPChangeFailCount(List cardIds,
            String cardChangeTypeTemp, CurrentUser user) throws Exception {
        if(cardIds == null || cardIds.isEmpty()) {
            return cardIds;
        }
        if(cardIds != null && cardIds.size()>0){
            StringBuffer sql = new StringBuffer();
            sql.append("update ebank_paycard_info ");
            // Counterpart of the change-success counter: each matching row's opcountchangefail
            // grows by exactly 1 per call, however many times its cardId appears in the list.
            sql.append("   set opcountchangefail = opcountchangefail + 1 ");
            sql.append(" where 1 = 1 ");
            sql.append("   and finance_code=? ");
            sql.append("   and set_year=? ");
            sql.append("  and ");
            sql.append(WhereObject.inSql("cardid", cardIds));
            generalDAO.executeBySql(sql.toString(), new Object[] {
                    user.getRg_code(), Integer.valueOf(user.getSetYear()) });
        }
        return cardIds;
    }

    /** 
     * @Title: batchSavePayCardChangeBill 
     * @Description: 批量保存公务卡变更单据 
     * @param vouchers
     * @param cardChangeTypeTemp
     * @param user
     * @return
     * @throws Exception
     * @return List    返回类型 
     */
    public List batchSavePayCardChangeBill(List vouchers, String cardChangeTypeTemp,
            CurrentUser user) throws Exception {

        if(vouchers == null || vouchers.isEmpty()) {
            return vouchers;
        }
        // 批量保存主表
        if(vouchers != null && vouchers.size()>0){
            // Header columns for a change bill; the DTO fields must match these names for
            // batchSaveDataBySql to fill them.
            String[] fields = {"id", "finance_code", "budgetLevelCode",
                    "set_year", "cardYear","billtype_code", "vouDate", "voucherNo", 
                    "cardBankID","cardBankCode","cardBankName", "hold1", 
                    "hold2","hold3", "hold4", "remark", 
                    "is_valid", "is_end"};
            // Headers for all vouchers are saved in one call before any detail rows, so each
            // detail's cardBillId can point to a header already written.
            ebankbaseDAO.batchSaveDataBySql("ebank_paycard_bill", fields, vouchers, user.getSetYear());
        }
        // 批量保存明细表
        if(vouchers != null && vouchers.size()>0){
            EBankPayCardBillDTO dto = new EBankPayCardBillDTO();
            // Details are saved in a separate insert call per voucher; a voucher with no details
            // still gets its header row.
            for (int i = 0; i < vouchers.size(); i++) {
                dto = (EBankPayCardBillDTO)vouchers.get(i);
                List listDetails = dto.getDetails();
                if(listDetails != null && listDetails.size()>0){
                    // Beyond the return-bill detail columns, this list records the card's previous
                    // id, number, agency and status, so the bill keeps both old and new values.
                    String[] fields = {"id", "cardBillId", "finance_code",
                            "set_year", "billtype_code",
                            "cardHolder", "cardHolderRank", "cardHolderNo", "agencyID",
                            "agencyCode", "agencyName", "cardId", "cardNo",
                            "crediTNum", "mobileNum", "cardMadeDate",
                            "cardType", "cardStatus", "cardBeginDate",
                            "cardEndDate", "hold1", "hold2", "hold3", 
                            "hold4", "remark", "is_valid", "is_end", 
                            "cardBankName", "cardBankCode", 
                            "cardBankID", "cardChangeType","cardChangeDate",
                            "oldCardId", "oldCardNo", "oldAgencyID", "oldAgencyCode","oldAgencyName","oldCardStatus"};
                    ebankbaseDAO.batchSaveDataBySql("ebank_paycard_bill_detail", fields, listDetails, user.getSetYear());
                }
            }
        }
        
        return vouchers;
    }

    /**
     * 
     * @Title: batchUpdatePayCardInfoOPFailCount 
     * @Description: 批量更新公务卡信息失败次数 
     * @param cardids
     * @param cardChangeType
     * @param user
     * @throws Exception
     * @return List    返回类型
     */
    public List batchUpdatePayCardInfoOPFailCount(List cardids, String cardChangeType,
            CurrentUser user) throws Exception {
        
        if(cardids == null || cardids.isEmpty()) {
            return cardids;
        }
        if(cardids != null && cardids.size()>0){
            StringBuffer sql = new StringBuffer();
            sql.append("update ebank_paycard_info ");
            // opcountfail counts general operation failures, separate from opcountchangefail,
            // which the change-failure method bumps.
            sql.append("   set opcountfail = opcountfail + 1 ");
            sql.append(" where 1 = 1 ");
            sql.append("   and finance_code=? ");
            sql.append("   and set_year=? ");
            sql.append("  and ");
            sql.append(WhereObject.inSql("cardid", cardids));
            generalDAO.executeBySql(sql.toString(), new Object[] {
                    user.getRg_code(), Integer.valueOf(user.getSetYear()) });
        }
        return cardids;
    }

    /**
     * 
     * @Title: batchUpdatePayCardInfoOPSucessCount 
     * @Description: 批量更新公务卡信息成功次数 
     * @param cardids
     * @param cardChangeType
     * @param user
     * @throws Exception
     * @return List    返回类型
     */
    public List batchUpdatePayCardInfoOPSucessCount(List cardids, String cardChangeType,
            CurrentUser user) throws Exception {
        if(cardids == null || cardids.isEmpty()) {
            return cardids;
        }
        if(cardids != null && cardids.size()>0){
            StringBuffer sql = new StringBuffer();
            sql.append("update ebank_paycard_info ");
            // Adds 1 to opcountsucess for each matching card within the user's region and set
            // year.
            sql.append("   set opcountsucess = opcountsucess + 1 ");
            sql.append(" where 1 = 1 ");
            sql.append("   and finance_code=? ");
            sql.append("   and set_year=? ");
            sql.append("  and ");
            sql.append(WhereObject.inSql("cardid", cardids));
            generalDAO.executeBySql(sql.toString(), new Object[] {
                    user.getRg_code(), Integer.valueOf(user.getSetYear()) });
        }
        return cardids;
    }

    /** 
     * @Title: batchSavePayCardInfoBill 
     * @Description:批量保存公务卡回签单  
     * @param vouchers
     * @param user
     * @return
     * @throws Exception
     * @return List    返回类型 
     */
    public List batchSavePayCardInfoBill(List vouchers, CurrentUser user)
            throws Exception {
        
        if(vouchers == null || vouchers.isEmpty()) {
            return vouchers;
        }
        // 批量保存主表
        if(vouchers != null && vouchers.size()>0){
        	// Same header columns as the change bill plus origin_model.
        	String[] fields = {"id", "finance_code", "budgetLevelCode",
                    "set_year", "cardYear","billtype_code", "vouDate", "voucherNo", 
                    "cardBankID","cardBankCode","cardBankName", "hold1", 
                    "hold2","hold3", "hold4", "remark", 
                    "is_valid", "is_end","origin_model"};
            ebankbaseDAO.batchSaveDataBySql("ebank_paycard_bill", fields, vouchers, user.getSetYear());
        }
        // 批量保存明细表
        if(vouchers != null && vouchers.size()>0){
            EBankPayCardBillDTO dto = new EBankPayCardBillDTO();
            for (int i = 0; i < vouchers.size(); i++) {
                dto = (EBankPayCardBillDTO)vouchers.get(i);
                List listDetails = dto.getDetails();
                if(listDetails != null && listDetails.size()>0){
                    // Unlike the change-bill detail list, this one adds origin_model and has no
                    // old card or agency columns.
                    String[] fields = {"id", "cardBillId", "finance_code",
                            "set_year", "billtype_code",
                            "cardHolder", "cardHolderRank", "cardHolderNo", "agencyID",
                            "agencyCode", "agencyName", "cardId", "cardNo",
                            "crediTNum", "mobileNum", "cardMadeDate",
                            "cardType", "cardStatus", "cardBeginDate",
                            "cardEndDate", "hold1", "hold2", "hold3", 
                            "hold4", "remark", "is_valid", "is_end", 
                            "cardBankName", "cardBankCode", 
                            "cardBankID", "origin_model","cardChangeType", "cardChangeDate"};
                    ebankbaseDAO.batchSaveDataBySql("ebank_paycard_bill_detail", fields, listDetails, user.getSetYear());
                }
            }
        }
        
        return vouchers;
    }

}
