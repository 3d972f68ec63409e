/*
 * Carries one bank core outcome; per-account results go into the list this bean creates itself.
 */
package gov.df.f_ebank.bankcore.api.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 银行核心系统的交易结果：是否成功、失败原因，以及各笔账务的结果（EBankCoreAccountDTO 列表）。
 */
public class EBankCoreReturnBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;
	private String failReason;
	/**
	 * Final and created up front, so getListAccount never returns null; callers add to this same
	 * list in place, since there is no setter.
	 */
	private final List listAccount = new ArrayList();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getFailReason() {
		return failReason;
	}

	public void setFailReason(String failReason) {
		this.failReason = failReason;
	}

	/** 各笔账务的结果，核心逐笔加入 */
	public List getListAccount() {
		return listAccount;
	}
}
