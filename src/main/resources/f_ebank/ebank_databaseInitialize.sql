# New year: the indexes of the tables copied for the year (EBankInitNewYearBO.createNewIndex).
# Statements are separated by @; _DESYEAR becomes _<year>.
SQL_CREATE_INDEX=create index idx_receive_log_DESYEAR on EBANK_VOUCHER_RECEIVE_LOG_DESYEAR (finance_code, vt_code, voucher_no)@\
create index idx_interface_log_DESYEAR on ASSP_INTERFACE_LOG_DESYEAR (finance_code, vt_code, op_time)
