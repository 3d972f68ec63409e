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
  role_name varchar(100)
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
  user_sys_id varchar(38)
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
  finance_code varchar(42),
  last_op_date varchar(30)
);

create table if not exists ebank_user_right (
  user_id varchar(38),
  account_id varchar(38),
  account_no varchar(60),
  account_name varchar(200),
  account_type varchar(10),
  bank_org varchar(38),
  bank_org_code varchar(42),
  bank_org_name varchar(200)
);
