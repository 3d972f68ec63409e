-- 电子支付数据库结构（H2，Oracle 兼容模式）：产品的 ebank_* 表，以及产品查询的平台表 sys_*、ele_*。
-- 每次启动执行一遍；CREATE ... IF NOT EXISTS，重启不丢数据。

-- ==================== 平台：用户、角色、菜单、年度、参数 ====================

create table if not exists sys_usermanage (
  user_id varchar(38) primary key,
  user_code varchar(42),
  user_name varchar(200),
  nickname varchar(200),
  password varchar(100),
  org_type varchar(42),
  org_code varchar(42),
  level_num numeric(2),
  is_leaf numeric(1),
  gender numeric(1),
  telephone varchar(60),
  mobile varchar(60),
  enabled numeric(1),
  headship_code varchar(42),
  birthday varchar(30),
  address varchar(200),
  email varchar(100),
  user_type numeric(2),
  is_audit numeric(1),
  audit_date varchar(30),
  audit_user varchar(42),
  last_ver varchar(30),
  mb_id varchar(38),
  belong_org varchar(38),
  belong_type varchar(38),
  security_level numeric(2),
  init_password varchar(100),
  set_year varchar(4),
  imsi varchar(60),
  imei varchar(60),
  identity_card varchar(30),
  rg_code varchar(42),
  is_ever_locked numeric(1) default 0,
  locked_date varchar(30)
);

create view if not exists sys_user as select * from sys_usermanage;

create table if not exists sys_orgtype (
  orgtype_code varchar(42) primary key,
  orgtype_name varchar(100),
  ele_code varchar(42)
);

create table if not exists sys_role (
  role_id varchar(38) primary key,
  role_code varchar(42),
  role_name varchar(100),
  user_sys_id varchar(38),
  set_year varchar(4),
  rg_code varchar(42)
);

create table if not exists sys_user_role_rule (
  user_id varchar(38),
  role_id varchar(38),
  rule_id varchar(38),
  is_defined varchar(1),
  set_year varchar(4),
  last_ver varchar(30),
  rg_code varchar(42),
  role_name varchar(100)
);

create table if not exists sys_menu (
  menu_id varchar(38) primary key,
  menu_code varchar(42),
  menu_name varchar(200),
  parent_id varchar(38),
  is_leaf numeric(1),
  level_num numeric(2),
  url varchar(500),
  menu_parameter varchar(100),
  user_sys_id varchar(38),
  appid varchar(38),
  menuorder numeric(6)
);

create table if not exists sys_year (
  set_year varchar(4) primary key,
  year_name varchar(20),
  enabled varchar(1),
  init_flag varchar(1),
  start_date varchar(10),
  end_date varchar(10),
  year_status varchar(1)
);

create table if not exists sys_userpara (
  chr_code varchar(100) primary key,
  chr_value varchar(500)
);

-- ==================== 配置：参数、财政机构、银行机构、账户 ====================

create table if not exists ebank_finance_org (
  chr_code varchar(42) primary key,
  chr_name varchar(200),
  enabled varchar(1),
  finance_org varchar(100),
  tre_no varchar(42),
  tre_org_no varchar(42),
  is_clear varchar(1)
);

create table if not exists ebank_conf_param (
  chr_id varchar(100) primary key,
  chr_code varchar(100),
  chr_name varchar(200),
  chr_value varchar(500),
  finance_code varchar(42),
  field_disptype varchar(20)
);

create table if not exists epay_fjrgcode (
  rg_code varchar(42) primary key,
  fj_code varchar(42)
);

create table if not exists ebank_bank_org (
  chr_id varchar(38) primary key,
  chr_code varchar(42) unique,
  chr_name varchar(200),
  parent_id varchar(38),
  org_code varchar(42),
  banktype varchar(10)
);

create table if not exists ebank_account (
  chr_id varchar(38) primary key,
  account_no varchar(60),
  account_name varchar(200),
  account_type varchar(10),
  bank_code varchar(42),
  bank_name varchar(200),
  deposit_bank_name varchar(200),
  finance_code varchar(42),
  last_op_date varchar(30)
);

create table if not exists ebank_user_right (
  user_id varchar(38),
  user_code varchar(42),
  user_name varchar(200),
  account_id varchar(38),
  account_no varchar(60),
  account_name varchar(200),
  account_type varchar(10),
  bank_org varchar(38),
  bank_org_code varchar(42),
  bank_org_name varchar(200)
);

-- ==================== 票据与明细 ====================

create table if not exists ebank_pay_bill (
  id varchar(60) primary key,
  bill_no varchar(60),
  vt_code varchar(10),
  finance_code varchar(42),
  set_year varchar(4),
  bill_status varchar(2),
  pay_money numeric(18,2),
  input_money numeric(18,2),
  refund_money numeric(18,2),
  xpay_money numeric(18,2),
  pay_account_no varchar(60),
  pay_account_name varchar(200),
  pay_account_bank varchar(200),
  payee_account_no varchar(60),
  payee_account_name varchar(200),
  payee_account_bank varchar(200),
  payee_bank_no varchar(42),
  xpayee_account_no varchar(60),
  xpayee_account_name varchar(200),
  xpayee_account_bank varchar(200),
  en_code varchar(42),
  pk_code varchar(42),
  pk_name varchar(200),
  pm_name varchar(200),
  mk_code varchar(42),
  mk_name varchar(200),
  pb_name varchar(200),
  check_no varchar(60),
  remark varchar(500),
  currency_code varchar(42),
  currency_name varchar(200),
  period_type varchar(42),
  period_type_code varchar(42),
  ori_bill_no varchar(100),
  refund_type varchar(1),
  advance_no varchar(60),
  advance_name varchar(200),
  advance_operator varchar(100),
  advance_date varchar(30),
  cancel_advance_operator varchar(100),
  cancel_advance_date varchar(30),
  pay_date varchar(30),
  confirm_user varchar(100),
  agent_business_no varchar(60),
  cancel_check_date varchar(30),
  cancel_check_operator varchar(100),
  delete_bill_date varchar(30),
  delete_bill_operator varchar(100),
  advince varchar(500),
  return_operator varchar(100),
  return_date varchar(30),
  clear_date varchar(30),
  exchange_text varchar(500),
  exchange_flag varchar(10),
  create_date varchar(30),
  create_operator varchar(100),
  voucher_receive_date varchar(30),
  send_date varchar(30),
  send_operator varchar(100),
  is_valid numeric(1) default 1,
  is_end numeric(1) default 0
);

create table if not exists ebank_pay_detail (
  id varchar(200) primary key,
  voucher_no varchar(200),
  vt_code varchar(10),
  finance_code varchar(42),
  set_year varchar(4),
  pay_money numeric(18,2),
  input_money numeric(18,2),
  refund_money numeric(18,2),
  xpay_money numeric(18,2),
  voucher_bill_id varchar(60),
  voucher_bill_no varchar(60),
  agent_bill_id varchar(60),
  agent_bill_no varchar(60),
  clear_bill_id varchar(60),
  clear_bill_no varchar(60),
  acc_bill_id varchar(60),
  acc_bill_no varchar(60),
  day_bill_id varchar(60),
  day_bill_no varchar(60),
  work_flow_entity_id varchar(300),
  is_return varchar(1),
  pay_account_no varchar(60),
  pay_account_name varchar(200),
  payee_account_no varchar(60),
  payee_account_name varchar(200),
  payee_account_bank varchar(200),
  xpayee_account_no varchar(60),
  xpayee_account_name varchar(200),
  xpayee_account_bank varchar(200),
  agent_account_no varchar(60),
  agent_account_name varchar(200),
  agent_account_bank varchar(200),
  clear_account_no varchar(60),
  clear_account_name varchar(200),
  clear_account_bank varchar(200),
  en_code varchar(42),
  en_name varchar(200),
  bs_code varchar(42),
  bs_name varchar(200),
  pk_code varchar(42),
  pk_name varchar(200),
  mk_name varchar(200),
  pb_code varchar(42),
  pb_name varchar(200),
  cb_code varchar(42),
  cb_name varchar(200),
  check_no varchar(60),
  business_type_code varchar(42),
  business_type_name varchar(200),
  ori_bill_id varchar(60),
  ori_bill_no varchar(100),
  ori_voucher_no varchar(200),
  old_pay_id varchar(200),
  pay_date varchar(30),
  clear_date varchar(30),
  advance_no varchar(60),
  advance_name varchar(200),
  agent_business_no varchar(60),
  sum_id varchar(60),
  remark varchar(500),
  create_date varchar(30),
  is_valid numeric(1) default 1,
  is_end numeric(1) default 0
);

create table if not exists ebank_agent_bill (
  id varchar(60) primary key,
  bill_no varchar(60),
  vt_code varchar(10),
  finance_code varchar(42),
  set_year varchar(4),
  pay_money numeric(18,2),
  xpay_money numeric(18,2),
  pk_code varchar(42),
  pk_name varchar(200),
  pb_code varchar(42),
  pb_name varchar(200),
  cb_code varchar(42),
  cb_name varchar(200),
  tre_no varchar(42),
  finance_org_no varchar(42),
  agent_account_no varchar(60),
  agent_account_name varchar(200),
  agent_account_bank varchar(200),
  clear_account_no varchar(60),
  clear_account_name varchar(200),
  clear_account_bank varchar(200),
  clear_date varchar(30),
  pay_dictate_no varchar(60),
  pay_msg_no varchar(60),
  pay_entrust_date varchar(30),
  input_operator varchar(100),
  input_date varchar(30),
  register_operator varchar(100),
  register_date varchar(30),
  create_date varchar(30),
  create_operator varchar(100),
  voucher_receive_date varchar(30),
  send_date varchar(30),
  send_operator varchar(100),
  is_valid numeric(1) default 1,
  is_end numeric(1) default 0
);

create table if not exists ebank_acc_bill (
  id varchar(60) primary key,
  bill_no varchar(60),
  vt_code varchar(10),
  finance_code varchar(42),
  set_year varchar(4),
  pay_money numeric(18,2),
  create_date varchar(30),
  create_operator varchar(100),
  send_date varchar(30),
  send_operator varchar(100),
  is_valid numeric(1) default 1
);

create table if not exists ebank_day_bill (
  id varchar(60) primary key,
  bill_no varchar(60),
  vt_code varchar(10),
  finance_code varchar(42),
  set_year varchar(4),
  pay_money numeric(18,2),
  create_date varchar(30),
  create_operator varchar(100),
  send_date varchar(30),
  send_operator varchar(100),
  is_valid numeric(1) default 1
);

create table if not exists ebank_plan_agent_bill (
  id varchar(60) primary key,
  bill_no varchar(60),
  vt_code varchar(10),
  finance_code varchar(42),
  set_year varchar(4),
  plan_money numeric(18,2),
  xacct_date varchar(10),
  voucher_receive_date varchar(30),
  send_date varchar(30),
  send_operator varchar(100),
  is_valid numeric(1) default 1
);

create table if not exists ebank_plan_agenten_bill (
  id varchar(60) primary key,
  bill_no varchar(60),
  vt_code varchar(10),
  finance_code varchar(42),
  set_year varchar(4),
  plan_money numeric(18,2),
  create_date varchar(30),
  create_operator varchar(100),
  send_date varchar(30),
  send_operator varchar(100),
  is_valid numeric(1) default 1
);

create table if not exists ebank_plan_voucher (
  id varchar(100) primary key,
  vt_code varchar(10),
  finance_code varchar(42),
  set_year varchar(4),
  set_month varchar(2),
  plan_money numeric(18,2),
  agent_bill_id varchar(60),
  agent_bill_no varchar(60),
  agenten_bill_id varchar(60),
  agenten_bill_no varchar(60),
  work_flow_entity_id varchar(200),
  xacct_result varchar(2),
  en_code varchar(42),
  en_name varchar(200),
  bs_code varchar(42),
  bs_name varchar(200),
  pk_code varchar(42),
  pk_name varchar(200),
  pb_code varchar(42),
  pb_name varchar(200),
  sum_id varchar(60),
  is_valid numeric(1) default 1
);

create table if not exists ebank_clear_bill (
  id varchar(60) primary key,
  bill_no varchar(60),
  vt_code varchar(10),
  finance_code varchar(42),
  set_year varchar(4),
  plan_money numeric(18,2),
  pay_account_no varchar(60),
  pay_account_name varchar(200),
  pay_account_bank varchar(200),
  send_date varchar(30),
  send_operator varchar(100),
  is_valid numeric(1) default 1
);

create table if not exists ebank_clear_detail (
  id varchar(100) primary key,
  vt_code varchar(10),
  finance_code varchar(42),
  set_year varchar(4),
  set_month varchar(2),
  plan_money numeric(18,2),
  clear_bill_id varchar(60),
  clear_bill_no varchar(60),
  clear_account_no varchar(60),
  clear_account_name varchar(200),
  clear_account_bank varchar(200),
  work_flow_entity_id varchar(200),
  en_code varchar(42),
  en_name varchar(200),
  bs_code varchar(42),
  bs_name varchar(200),
  pk_code varchar(42),
  pk_name varchar(200),
  pb_code varchar(42),
  pb_name varchar(200),
  sum_id varchar(60),
  is_valid numeric(1) default 1
);

create table if not exists ebank_pay_batch_bill (
  id varchar(60) primary key,
  bill_no varchar(60),
  vt_code varchar(10),
  finance_code varchar(42),
  set_year varchar(4),
  pay_money numeric(18,2),
  xpay_money numeric(18,2),
  business_type_code varchar(42),
  bill_status varchar(2),
  ori_bill_no varchar(60),
  ori_vt_code varchar(10),
  old_payee_account_no varchar(60),
  old_payee_account_name varchar(200),
  old_payee_account_bank varchar(200),
  work_flow_entity_id varchar(200),
  operator varchar(100),
  xpay_date varchar(30),
  voucher_receive_date varchar(30),
  send_date varchar(30),
  send_operator varchar(100),
  is_valid numeric(1) default 1
);

create table if not exists ebank_pay_batch_detail (
  id varchar(100) primary key,
  bill_no varchar(60),
  vt_code varchar(10),
  finance_code varchar(42),
  set_year varchar(4),
  pay_money numeric(18,2),
  xpay_money numeric(18,2),
  bill_status varchar(2),
  payee_account_no varchar(60),
  payee_account_name varchar(200),
  payee_account_bank varchar(200),
  payee_bank_no varchar(42),
  old_payee_account_no varchar(60),
  old_payee_account_name varchar(200),
  old_payee_account_bank varchar(200),
  xpayee_account_no varchar(60),
  xpayee_account_name varchar(200),
  xpayee_account_bank_name varchar(200),
  xpay_date varchar(30),
  xagent_business_no varchar(60),
  message varchar(1000),
  is_valid numeric(1) default 1
);

create table if not exists ebank_coll_bill (
  id varchar(60) primary key,
  bill_no varchar(60),
  vt_code varchar(10),
  finance_code varchar(42),
  set_year varchar(4),
  work_flow_entity_id varchar(200),
  create_date varchar(30),
  create_operator varchar(100),
  send_date varchar(30),
  send_operator varchar(100)
);

create table if not exists ebank_paycard_info (
  id varchar(38) primary key,
  cardid varchar(60),
  cardcode varchar(60),
  cardno varchar(60),
  cardholder varchar(200),
  cardholderrank varchar(42),
  cardholderno varchar(60),
  agencyid varchar(38),
  agencycode varchar(42),
  agencyname varchar(200),
  creditnum varchar(30),
  mobilenum varchar(60),
  cardmadedate varchar(30),
  cardtype varchar(1),
  cardstatus varchar(1),
  cardbegindate varchar(30),
  cardenddate varchar(30),
  cardyear varchar(4),
  budgetlevelcode varchar(42),
  cardbankid varchar(38),
  cardbankcode varchar(42),
  cardbankname varchar(200),
  hold1 varchar(200),
  hold2 varchar(200),
  hold3 varchar(200),
  hold4 varchar(200),
  remark varchar(500),
  rg_code varchar(42),
  finance_code varchar(42),
  set_year varchar(4),
  opcountsucess numeric default 0,
  opcountfail numeric default 0,
  opcountchangesucess numeric default 0,
  opcountchangefail numeric default 0
);

create view if not exists vw_ebank_paycard_info_detail as select * from ebank_paycard_info;

create view if not exists vw_ebank_paycard_info_bill as select * from ebank_paycard_info;

create table if not exists ebank_paycard_bill (
  id varchar(60),
  voucherno varchar(60),
  voudate varchar(30),
  finance_code varchar(42),
  set_year varchar(4),
  billtype_code varchar(42),
  budgetlevelcode varchar(42),
  cardyear varchar(4),
  cardbankid varchar(38),
  cardbankcode varchar(42),
  cardbankname varchar(200),
  hold1 varchar(200),
  hold2 varchar(200),
  hold3 varchar(200),
  hold4 varchar(200),
  remark varchar(500),
  origin_model varchar(42),
  is_valid numeric(1) default 1,
  is_end numeric(1) default 0
);

create table if not exists ebank_paycard_bill_detail (
  id varchar(60),
  cardbillid varchar(60),
  finance_code varchar(42),
  set_year varchar(4),
  billtype_code varchar(42),
  cardid varchar(60),
  cardno varchar(60),
  cardholder varchar(200),
  cardholderrank varchar(42),
  cardholderno varchar(60),
  agencyid varchar(38),
  agencycode varchar(42),
  agencyname varchar(200),
  creditnum varchar(30),
  mobilenum varchar(60),
  cardmadedate varchar(30),
  cardtype varchar(1),
  cardstatus varchar(1),
  cardbegindate varchar(30),
  cardenddate varchar(30),
  cardbankid varchar(38),
  cardbankcode varchar(42),
  cardbankname varchar(200),
  hold1 varchar(200),
  hold2 varchar(200),
  hold3 varchar(200),
  hold4 varchar(200),
  remark varchar(500),
  cardchangetype varchar(1),
  cardchangedate varchar(30),
  oldcardid varchar(60),
  oldcardno varchar(60),
  oldagencyid varchar(38),
  oldagencycode varchar(42),
  oldagencyname varchar(200),
  oldcardstatus varchar(1),
  origin_model varchar(42),
  is_valid numeric(1) default 1,
  is_end numeric(1) default 0
);

-- ==================== 工作流、额度、首页、银行核心 ====================

-- 平台工作流：流程（每张业务表一个）、节点（to_node_id 为审核后去的节点）、节点上的菜单与角色
create table if not exists sys_wf_flows (
  wf_id varchar(38) primary key,
  wf_code varchar(42),
  wf_table_name varchar(100)
);

create table if not exists sys_wf_nodes (
  node_id varchar(38) primary key,
  wf_id varchar(38),
  node_name varchar(200),
  to_node_id varchar(38)
);

create table if not exists sys_wf_module_node (
  module_id varchar(38),
  node_id varchar(38),
  rg_code varchar(42),
  set_year varchar(4)
);

create table if not exists sys_wf_role_node (
  role_id varchar(38),
  node_id varchar(38),
  rg_code varchar(42),
  set_year varchar(4)
);

-- 工作流实例：记录（work_flow_entity_id）所在节点与状态（001 待办，004 被退回，003 挂起）、
-- 经过的节点，以及每次操作的日志（流程结束的那次操作记入 sys_wf_end_tasks）
create table if not exists sys_wf_current_item (
  entity_id varchar(300),
  bill_id varchar(60),
  node_id varchar(38),
  status_code varchar(3),
  table_name varchar(100),
  rg_code varchar(42),
  set_year varchar(4)
);

create table if not exists sys_wf_complete_item (
  entity_id varchar(300),
  node_id varchar(38),
  rg_code varchar(42),
  set_year varchar(4)
);

create table if not exists sys_wf_complete_tasks (
  task_id numeric(18) primary key,
  entity_id varchar(300),
  bill_id varchar(60),
  action_type varchar(20),
  current_node_id varchar(38),
  next_node_id varchar(38),
  menu_id varchar(38),
  role_id varchar(38),
  table_name varchar(100),
  create_user varchar(38),
  operation_name varchar(200),
  operation_date varchar(30),
  remark varchar(500),
  rg_code varchar(42),
  set_year varchar(4)
);

create table if not exists sys_wf_end_tasks as select * from sys_wf_complete_tasks where 1 = 0;

-- 平台的待处理任务表：替代的工作流把待办记在 sys_wf_current_item，本表不写
create table if not exists sys_wf_current_tasks as select * from sys_wf_complete_tasks where 1 = 0;

create sequence if not exists seq_sys_wf_task;

-- 平台单据编号：每种单据类型的流水号
create table if not exists sys_billtype_no (
  billtype_code varchar(42) primary key,
  last_no numeric(18)
);

-- 界面视图的字段（网格查询的列）
create table if not exists sys_uidetail (
  ui_id varchar(38),
  field_name varchar(100),
  is_virtual_column varchar(5),
  virtual_column_sql varchar(1000)
);

create table if not exists sys_role_menu (
  role_id varchar(38),
  menu_id varchar(38),
  rg_code varchar(42)
);

-- 数据权限（与配置部分相同的表，已建时不重建）
create table if not exists sys_user_orgtype (
  user_id varchar(38),
  org_type varchar(42)
);

create table if not exists sys_rule (
  rule_id varchar(38) primary key,
  rule_code varchar(42),
  rule_name varchar(100),
  right_type varchar(1)
);

create table if not exists sys_rule_rcid (
  rule_id varchar(38),
  rcid varchar(38)
);

create view if not exists user_col_comments as
  select table_name, column_name, remarks as comments from information_schema.columns where table_schema = current_schema;

-- 要素及其值所在的表，预算单位要素的值
create table if not exists sys_element (
  ele_code varchar(42),
  ele_name varchar(100),
  ele_source varchar(100),
  old_ele_code varchar(42),
  set_year varchar(4),
  rg_code varchar(42)
);

create table if not exists ele_enterprise (
  chr_id varchar(38) primary key,
  chr_code varchar(42),
  chr_name varchar(200)
);

-- 额度：控制规则（与配置部分相同的表）、额度要素、年度与按月额度、使用记录
create table if not exists ebank_balance_conf_type (
  chr_id varchar(38) primary key,
  bill_type_code varchar(42),
  bill_type_name varchar(200),
  finance_code varchar(42)
);

create table if not exists ebank_balance_conf_field (
  chr_id varchar(38),
  type_id varchar(38),
  ele_code varchar(42),
  ele_name varchar(200),
  level_num varchar(10),
  ele_rule varchar(100)
);

create table if not exists ebank_balance_ele_detail (
  sum_id varchar(60),
  ele varchar(42),
  ele_code varchar(42),
  ele_name varchar(200),
  account_kind varchar(10),
  finance_code varchar(42)
);

create table if not exists ebank_balance_limit (
  sum_id varchar(60) primary key,
  account_kind varchar(10),
  avi_money numeric(18,2),
  use_money numeric(18,2),
  finance_code varchar(42),
  set_year varchar(4),
  last_op_time varchar(30)
);

create table if not exists ebank_balance_limit_month (
  sum_id varchar(60),
  set_month varchar(2),
  account_kind varchar(10),
  avi_money numeric(18,2),
  is_enabled varchar(1),
  finance_code varchar(42),
  set_year varchar(4),
  last_op_time varchar(30)
);

create table if not exists ebank_balance_record (
  chr_id varchar(38) primary key,
  sum_id varchar(60),
  voucher_id varchar(200),
  use_money numeric(18,2),
  account_kind varchar(10),
  finance_code varchar(42),
  set_year varchar(4),
  op_time varchar(30)
);

create sequence if not exists seq_ebank_balancenumid;

-- Oracle 的 wm_concat：以逗号连接各行的值
create aggregate if not exists wm_concat for "gov.df.fap.host.WmConcat";

-- 首页：凭证接收记录、常用菜单
create table if not exists ebank_voucher_receive_log (
  id varchar(38) primary key,
  finance_code varchar(42),
  rg_code varchar(42),
  set_year varchar(4),
  vt_code varchar(42),
  voucher_no varchar(200),
  voucher_flag varchar(1),
  voucher_status varchar(2),
  voucher_date varchar(30),
  last_op_date varchar(30),
  op_count numeric(10) default 0,
  back_reason varchar(2000),
  fail_reason clob,
  message clob,
  message_hash varchar(100),
  remark varchar(500),
  is_valid varchar(1) default '1'
);

create table if not exists ebank_common_menu (
  id varchar(38) primary key,
  menu_id varchar(38),
  menu_code varchar(42),
  menu_name varchar(200),
  menu_url varchar(500),
  user_id varchar(38),
  role_id varchar(38)
);

-- 银行核心系统的替代（stubs/gov/df/f_ebank/bankcore/EBankCoreBusinessBO）：核心自己的账户余额与交易流水
create table if not exists ebank_core_account (
  account_no varchar(60) primary key,
  account_name varchar(200),
  account_bank varchar(200),
  balance numeric(18,2) default 0
);

create table if not exists ebank_core_trade (
  trade_no numeric(18) primary key,
  trade_type varchar(10),
  voucher_no varchar(200),
  pay_account_no varchar(60),
  payee_account_no varchar(60),
  tran_amt numeric(18,2),
  finance_code varchar(42),
  set_year varchar(4),
  trade_date varchar(30),
  is_cancel varchar(1) default '0',
  is_syn varchar(1) default '0'
);

create sequence if not exists seq_ebank_core_trade;

-- ==================== 凭证库：印章、凭证类型、凭证状态、签收日志、接口日志、路由 ====================

-- 印章（凭证库同步或页面维护）、印章授权用户、菜单签章位置的印章
create table if not exists ebank_stamp (
  chr_id varchar(38) primary key,
  chr_code varchar(42),
  chr_name varchar(200),
  type varchar(20),
  certid varchar(100),
  finance_code varchar(42),
  set_year varchar(4)
);

create table if not exists ebank_conf_stamp_user (
  user_id varchar(38),
  stamp_id varchar(38),
  finance_code varchar(42)
);

create table if not exists ebank_conf_menu_addr_stamp (
  menu_id varchar(38),
  addr_id varchar(38),
  stamp_id varchar(38),
  finance_code varchar(42)
);

-- 凭证类型（parent_id 为空）及其签章位置
create table if not exists ebank_billtypeaddr (
  chr_id varchar(38) primary key,
  chr_code varchar(60),
  chr_name varchar(200),
  parent_id varchar(38),
  chr_id1 varchar(38),
  chr_code1 varchar(42),
  finance_code varchar(42),
  unique (finance_code, chr_code)
);


-- 发送、签章凭证的状态记录
create table if not exists ebank_assp_voucher (
  id numeric(20) primary key,
  vt_code varchar(42),
  voucher_no varchar(60),
  voucher_date varchar(30),
  status varchar(2),
  is_send numeric(1),
  is_valid numeric(1),
  last_update_date varchar(30),
  set_year numeric(4),
  finance_code varchar(42),
  remark varchar(2000)
);

create sequence if not exists seq_ebank_voucher;

-- 凭证库接口调用日志
create table if not exists assp_interface_log (
  log_id varchar(38) primary key,
  cert_id varchar(100),
  vt_code varchar(42),
  method varchar(100),
  op_time varchar(30),
  op_ip varchar(60),
  op_mac varchar(60),
  op_user varchar(38),
  set_year varchar(4),
  finance_code varchar(42),
  is_client numeric(1),
  in_params clob,
  out_params clob,
  error_msg varchar(4000),
  process_time numeric(12)
);

-- 代理财政业务平台的路由（列的顺序即插入的顺序）
create table if not exists ebank_route_config (
  id varchar(38) primary key,
  ori_url varchar(500),
  tar_url varchar(500),
  finance_code varchar(42),
  action_name varchar(200),
  remark varchar(500)
);

-- 数据库函数 newid()：新的唯一编号
create alias if not exists newid for 'gov.df.fap.service.util.UUIDRandom.generate';

-- 凭证库替身（stubs/gov/df/fap/host/assp）自己的凭证存储：按财政、年度、凭证类型、凭证号，
-- box 为 in（写入供本方读取）或 out（本方签章、发送）；status 见 AsspService
create table if not exists assp_lib_voucher (
  finance_code varchar(42),
  set_year numeric(4),
  vt_code varchar(42),
  voucher_no varchar(60),
  box varchar(3),
  sender varchar(42),
  receiver varchar(42),
  status varchar(2),
  voucher_flag varchar(2),
  attach varchar(2000),
  voucher clob,
  stamps varchar(2000),
  reason clob,
  last_op_date varchar(30),
  primary key (finance_code, set_year, vt_code, voucher_no)
);

-- ==================== 配置：账户关系、报文、合单、路由、印章、用户、额度控制 ====================

create table if not exists ele_account_type (
  chr_id varchar(38) primary key,
  chr_code varchar(42),
  chr_name varchar(200),
  parent_id varchar(38)
);

create table if not exists ebank_account_relation (
  balance_account_id varchar(38),
  balance_account_no varchar(60),
  relation_account_id varchar(38),
  relation_account_type varchar(10)
);

create table if not exists ebank_msg_type (
  chr_id varchar(38) primary key,
  chr_code varchar(42),
  chr_name varchar(200),
  bill_table varchar(100),
  voucher_table varchar(100),
  bill_table_sql varchar(4000),
  voucher_table_sql varchar(4000),
  bill_dto varchar(200),
  voucher_dto varchar(200),
  bill_id varchar(100),
  voucher_id varchar(100),
  reference_id varchar(100),
  code_comparison_id varchar(38),
  callback_class varchar(200),
  sender varchar(100),
  receiver varchar(100),
  finance_code varchar(42)
);

create table if not exists ebank_msg_field (
  id varchar(38) primary key,
  type_id varchar(38),
  table_name varchar(100),
  field_name varchar(100),
  disp_field_name varchar(100),
  data_type varchar(20),
  data_format varchar(100),
  default_value varchar(200),
  description varchar(200),
  display_order numeric(5),
  is_null varchar(1),
  len_min numeric(5),
  len_max numeric(5),
  val_set varchar(500),
  check_field varchar(100),
  finance_code varchar(42)
);

create table if not exists pay_code_comparison (
  id varchar(38) primary key,
  cp_code varchar(42),
  cp_name varchar(200),
  in_sys_code varchar(100),
  out_sys_code varchar(100),
  rg_code varchar(42)
);

create table if not exists epay_msg_type (
  chr_code varchar(42),
  callback_class varchar(200),
  rg_code varchar(42)
);

create table if not exists sys_metadata (
  field_code varchar(100),
  field_name varchar(100)
);

create table if not exists ebank_bill_combine_type (
  chr_id varchar(38) primary key,
  bill_type_code varchar(42),
  bill_type_name varchar(200),
  finance_code varchar(42),
  unique (bill_type_code, finance_code)
);

create table if not exists ebank_bill_combine_field (
  chr_id varchar(38),
  type_id varchar(38),
  ele_code varchar(42),
  ele_name varchar(200),
  level_num varchar(10),
  ele_rule varchar(100),
  is_ele varchar(1)
);

create table if not exists ebank_stamp_menu (
  menu_id varchar(38),
  addr_chr_code varchar(42),
  btn_id varchar(38),
  parent_id varchar(38),
  menu_code varchar(42),
  menu_name varchar(200)
);

-- 用户树：机构类型为上级，用户挂在其所属机构类型下
create view if not exists sys_usertree as
  select orgtype_code as chr_id, orgtype_code as chr_code, orgtype_name as chr_name, cast(null as varchar(38)) as parent_id,
    cast(null as varchar(4)) as set_year, cast(null as varchar(42)) as rg_code from sys_orgtype
  union all
  select user_id, user_code, user_name, belong_type, set_year, rg_code from sys_usermanage;

create table if not exists sys_app (
  sys_id varchar(38) primary key,
  sys_name varchar(100),
  enabled varchar(1)
);

create table if not exists sys_user_org (
  user_id varchar(38),
  org_id varchar(38),
  last_ver varchar(30),
  set_year varchar(4)
);

create table if not exists sys_user_rule (
  user_id varchar(38),
  rule_id varchar(38),
  set_year varchar(4),
  last_ver varchar(30),
  rg_code varchar(42)
);

create table if not exists ma_ele_agencymb (
  chr_id varchar(38) primary key,
  chr_code varchar(42),
  chr_name varchar(200),
  set_year varchar(4)
);

create sequence if not exists seq_sys_frame_id;

-- Oracle 数据字典的同名视图，取自 H2 的 information_schema
create view if not exists user_tab_columns as
  select table_name, column_name, data_type, character_maximum_length as data_length, ordinal_position as column_id
  from information_schema.columns where table_schema = current_schema;

-- ==================== 新年度、待办 ====================

-- Oracle 数据字典的同名视图：当前用户的表（不含视图），取自 H2 的 information_schema
create view if not exists user_tables as
  select table_name from information_schema.tables where table_schema = current_schema and table_type = 'BASE TABLE';

-- 待办：特殊菜单的计数规则（data_type 1 主单数按主表计，2 只计明细，3 明细数按明细表计，4 明细数按有效主单计）
create table if not exists ebank_menu_table_relation (
  menu_id varchar(38),
  data_type varchar(1),
  main_table varchar(100),
  detail_table varchar(100),
  main_table_id varchar(100),
  relation_id varchar(100)
);

-- ==================== 报表：报表配置、报表模板、报表菜单关联、代办支付回款 ====================
-- 报表菜单树取平台应用 df 的菜单（sys_menu.appid），按 menuorder 排序

create table if not exists ebank_report_conf (
  report_id varchar(38) primary key,
  report_code varchar(42),
  report_name varchar(200),
  parent_id varchar(38),
  data_source varchar(4000),
  finance_code varchar(42),
  unique (finance_code, report_code)
);

create table if not exists ebank_report_mould (
  page_id varchar(38) primary key,
  report_id varchar(38),
  page_no numeric(4),
  report_mould clob
);

create table if not exists ebank_report_menu_relation (
  report_id varchar(38),
  menu_id varchar(38),
  menu_code varchar(42),
  menu_name varchar(200),
  report_code varchar(42),
  report_name varchar(200),
  report_sequence numeric(6),
  finance_code varchar(42)
);

-- ==================== 支付：收款行行号、托收、退款、批量支付、生成单据、代理申请单、清算回款 ====================

-- 收款行行号：省份、城市、清算行、支行（联行号），补录过的行号按收款账号缓存
create table if not exists ebank_province (
  province_code varchar(42) primary key,
  province_name varchar(200)
);

create table if not exists ebank_city (
  city_code varchar(42) primary key,
  city_name varchar(200),
  province_code varchar(42)
);

create table if not exists ebank_bankleitzahl (
  bankleitzahl_no varchar(42) primary key,
  bankleitzahl_name varchar(200)
);

create table if not exists ebank_united_bank (
  united_bank_no varchar(42) primary key,
  united_bank_name varchar(200),
  bankleitzahl_no varchar(42),
  bankleitzahl_name varchar(200),
  city_code varchar(42),
  city_name varchar(200),
  province_code varchar(42),
  province_name varchar(200)
);

create table if not exists ebank_payee_bank_no_catch (
  payee_bank_no varchar(42),
  payee_bank_name varchar(200),
  payee_account_no varchar(60)
);

-- 托收申请单、退款单及其明细、生成的单据的主键序列
create sequence if not exists ebank_coll_bill_id;
create sequence if not exists ebank_pay_refund_bill_id;
create sequence if not exists ebank_pay_detail_id;
create sequence if not exists seq_ebanknumid;

-- 划款、清算账户的开户行编码与关联要素（代理申请单按零余额账户匹配划款户、清算户）
alter table ebank_account add column if not exists deposit_bank_code varchar(42);
alter table ebank_account add column if not exists account_relation_ele varchar(200);

-- 合单按要素拆分时取要素名称：要素表按财政机构
alter table ele_enterprise add column if not exists finance_code varchar(42);

-- 代理申请单明细按一级预算单位、功能科目汇总查询
alter table ebank_pay_detail add column if not exists en_code1 varchar(42);
alter table ebank_pay_detail add column if not exists en_name1 varchar(200);

create table if not exists ma_ele_expfunc (
  chr_id varchar(38) primary key,
  chr_code varchar(42),
  chr_name varchar(200),
  finance_code varchar(42)
);

-- 清算资金回款：代理申请单每笔清算回款（main_id）的金额与状态（-1 未回款，0 已回款，1 已划款，2 已确认），按行录入
create table if not exists ebank_clearmoney_recount (
  main_id varchar(60) primary key,
  bill_no varchar(60),
  finance_code varchar(42),
  set_year varchar(4),
  total_money numeric(18,2),
  status varchar(2),
  clear_date varchar(30),
  agent_account_no varchar(60),
  agent_account_name varchar(200),
  agent_account_bank varchar(200),
  payee_account_no varchar(60),
  payee_account_name varchar(200),
  pb_name varchar(200),
  remark varchar(500)
);

-- ==================== 签章发送、公务卡、清算、退回财政 ====================

-- 公务卡卡信息、变更凭证的单据号
create sequence if not exists seq_paycard_voucher_bill_order;

-- 平台的预算单位要素、发卡行（公务卡维护、变更所属单位时选取）
create table if not exists ma_ele_agency (
  chr_id varchar(38) primary key,
  chr_code varchar(42),
  chr_name varchar(200),
  set_year varchar(4)
);

create view if not exists vw_paybankforebank as select chr_id, chr_code, chr_name from ebank_bank_org;

-- ==================== 凭证接收：签收日志序列（签收失败的原因可带堆栈，签收日志与凭证库存为 clob） ====================

create sequence if not exists seq_ebank_voucher_log;
