package gov.df.f_ebank.bankcore.api.ibs;

import gov.df.f_ebank.bankcore.api.bean.EBankCoreReturnBean;
import gov.df.f_ebank.bankcore.api.dto.EBankProductToCoreDTO;
import gov.df.fap.util.web.CurrentUser;

import java.util.List;

/**
 * 银行核心系统接口：电子支付的垫款、支付、清算资金划转等交易提交核心记账，并返回交易结果。
 * 付款人账户不存在或余额不足时交易失败，结果中带失败原因。
 */
public interface IEBankCoreBusiness {

	/** 垫款（拨款）交易：从付款人账户划至收款人账户 */
	EBankCoreReturnBean doAdvanceTrade(EBankProductToCoreDTO dto) throws Exception;

	/** 撤销垫款：冲回原垫款交易 */
	EBankCoreReturnBean doCancelAdvanceTrade(EBankProductToCoreDTO dto) throws Exception;

	/** 支付交易，有明细账务列表时逐笔记账 */
	EBankCoreReturnBean doPayTrade(EBankProductToCoreDTO dto) throws Exception;

	/** 公务卡还款支付交易 */
	EBankCoreReturnBean doPayBusinessCardTrade(EBankProductToCoreDTO dto) throws Exception;

	/** 清算资金划转至垫款户 */
	EBankCoreReturnBean doClearToAdvancePayTrade(EBankProductToCoreDTO dto) throws Exception;

	/** 查询清算资金划转结果，已到账时确认 */
	EBankCoreReturnBean doClearToAdvancePayQuery(EBankProductToCoreDTO dto) throws Exception;

	/** 向核心发送柜员指纹比对，返回是否通过 */
	EBankCoreReturnBean sendFingerMatchAndGetStatus(String psTZ, CurrentUser user, String staffNum) throws Exception;

	/** 从核心同步日期区间内的支付数据，返回待录入工作流的凭证 */
	List dxpDataSyn(String bgnDate, String endDate, CurrentUser user, String payType, String chTxCode, String setYear,
			String financeCode) throws Exception;
}
