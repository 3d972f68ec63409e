# 新年度：按年度复制的表的注释（EBankInitNewYearBO.createNewComments），键为 SQL_CREATE_COMMENT_表名（大写）。
# 语句以 @ 分隔，_DESYEAR 替换为 _年度。
SQL_CREATE_COMMENT_EBANK_VOUCHER_RECEIVE_LOG=comment on table EBANK_VOUCHER_RECEIVE_LOG_DESYEAR is '凭证接收记录'@\
comment on column EBANK_VOUCHER_RECEIVE_LOG_DESYEAR.voucher_no is '凭证号'@\
comment on column EBANK_VOUCHER_RECEIVE_LOG_DESYEAR.voucher_status is '凭证状态'
SQL_CREATE_COMMENT_ASSP_INTERFACE_LOG=comment on table ASSP_INTERFACE_LOG_DESYEAR is '凭证库接口日志'@\
comment on column ASSP_INTERFACE_LOG_DESYEAR.method is '凭证库方法'
