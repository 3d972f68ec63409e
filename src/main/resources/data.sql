-- 新库的初始数据：登录用户、平台行，以及复制配置时作为模板的财政机构（000000）的配置参数。
-- 年度取当前年度。

insert into sys_orgtype (orgtype_code, orgtype_name, ele_code) values ('001', '系统管理', 'SYS');
insert into sys_orgtype (orgtype_code, orgtype_name, ele_code) values ('119', '银行网点', 'BANK');

insert into sys_role (role_id, role_code, role_name, set_year, rg_code) values ('R0001', '001', '系统管理员', to_char(sysdate,'yyyy'), '000000');

insert into sys_usermanage (user_id, user_code, user_name, org_type, enabled, belong_type, set_year, rg_code)
  values ('U0001', 'admin', '系统管理员', '001', 1, '001', to_char(sysdate,'yyyy'), '000000');
insert into sys_user_role_rule (user_id, role_id, rule_id, is_defined, set_year, rg_code, role_name)
  values ('U0001', 'R0001', 'RULE0001', '0', to_char(sysdate,'yyyy'), '000000', '系统管理员');

insert into sys_year (set_year, year_name, enabled, init_flag, start_date, end_date, year_status)
  values (to_char(sysdate,'yyyy'), to_char(sysdate,'yyyy') || '年', '1', '1', to_char(sysdate,'yyyy') || '-01-01', to_char(sysdate,'yyyy') || '-12-31', '1');

insert into ebank_finance_org (chr_code, chr_name, enabled, finance_org, tre_no, tre_org_no, is_clear)
  values ('000000', '配置模板财政', '0', null, null, null, '0');

insert into ebank_conf_param (chr_id, chr_code, chr_name, chr_value, finance_code, field_disptype) values
  ('000000#ebank.url.webservice', 'ebank.url.webservice', '凭证库服务地址', 'http://127.0.0.1:8085/services/AsspService', '000000', '1'),
  ('000000#ebank_src', 'ebank_src', '电子支付来源系统', '102', '000000', '1'),
  ('000000#local_bank_name', 'local_bank_name', '本行名称', '示例银行', '000000', '1'),
  ('000000#is_deductBalance', 'is_deductBalance', '支付时是否扣减额度', '0', '000000', '1'),
  ('000000#agent_detail_batch_size', 'agent_detail_batch_size', '代理申请单明细批量条数', '499', '000000', '1'),
  ('000000#epay.vtcodes.readlog', 'epay.vtcodes.readlog', '按签收日志生成报文的凭证类型', '', '000000', '1'),
  ('000000#epay.assp.stamp.org', 'epay.assp.stamp.org', '签章机构', '', '000000', '1'),
  ('000000#epay.assp.log.server', 'epay.assp.log.server', '记录接口日志的凭证库方法', '', '000000', '1');

-- ==================== 配置：账户类型、要素 ====================
-- 账户类型要素：上级为账户关系类型（001 资金账户、003 还款账户）
insert into ele_account_type (chr_id, chr_code, chr_name, parent_id) values
  ('001', '001', '资金账户', null),
  ('11', '11', '零余额账户', '001'),
  ('21', '21', '清算账户', '001'),
  ('003', '003', '还款账户', null),
  ('31', '31', '代理银行账户', '003');

-- 要素及其值所在的表：银行网点用户（机构类型119）所属的银行机构
insert into sys_element (ele_code, ele_name, ele_source, old_ele_code, set_year, rg_code)
  values ('BANK', '银行网点', 'ebank_bank_org', 'BANK', to_char(sysdate,'yyyy'), '000000');

-- ==================== 工作流、额度、首页、银行核心 ====================
-- 系统管理员的数据权限规则：不限定（查询业务数据时用）
insert into sys_rule (rule_id, rule_code, rule_name, right_type) values ('RULE0001', '001', '全部数据', '0');

-- 预算单位要素（额度按要素组合时取要素名称）
insert into sys_element (ele_code, ele_name, ele_source, old_ele_code, set_year, rg_code)
  values ('EN', '预算单位', 'ele_enterprise', 'EN', to_char(sysdate,'yyyy'), '000000');

-- ==================== 凭证接收：接收菜单的工作流 ====================
-- 各凭证类型的回调（service/service）在接收菜单录入（INPUT）并送审（NEXT）单据明细：每种支付凭证、每张其他业务表一个流程，
-- 接收岗送到待办岗；划款凭证的待办岗为回单登记、退回的菜单。待办岗上办理的菜单（如签章发送）按需手工加入。
insert into sys_menu (menu_id, menu_code, menu_name) values
  ('119003001001', '119003001001', '直接支付凭证接收'), ('119003002001', '119003002001', '授权支付凭证接收'),
  ('119007001001', '119007001001', '实拨支付凭证接收'), ('119003006001', '119003006001', '托收凭证接收'),
  ('119006001005', '119006001005', '直接划款凭证接收'), ('119006002001', '119006002001', '授权划款凭证接收'),
  ('119006003001', '119006003001', '直接退款划款凭证接收'), ('119006004001', '119006004001', '授权退款划款凭证接收'),
  ('119005001003', '119005001003', '直接划款凭证回单'), ('119005002003', '119005002003', '授权划款凭证回单'),
  ('119005003004', '119005003004', '直接退款凭证回单'), ('119005004004', '119005004004', '授权退款凭证回单'),
  ('119002001', '119002001', '授权额度通知单接收'), ('119006005001', '119006005001', '授权清算额度通知单接收'),
  ('119006005003', '119006005003', '直接清算额度通知单接收'), ('119003002005', '119003002005', '授权公务卡还款接收'),
  ('119003002010', '119003002010', '授权批量支付凭证接收'), ('119003001008', '119003001008', '直接公务卡还款接收'),
  ('119003001011', '119003001011', '直接批量支付凭证接收'), ('119300101', '119300101', '公务卡注销接收');
insert into sys_wf_flows (wf_id, wf_code, wf_table_name) values
  ('RECV_PAY', 'RECV_PAY', 'EBANK_PAY_DETAIL'), ('RECV_ACCREDIT', 'RECV_ACCREDIT', 'EBANK_PAY_DETAIL'),
  ('RECV_FACT', 'RECV_FACT', 'EBANK_PAY_DETAIL'), ('RECV_COLLECT', 'RECV_COLLECT', 'EBANK_PAY_DETAIL'),
  ('RECV_AGENT', 'RECV_AGENT', 'EBANK_PAY_DETAIL'),
  ('RECV_PLAN', 'RECV_PLAN', 'EBANK_PLAN_VOUCHER'), ('RECV_CLEAR', 'RECV_CLEAR', 'EBANK_CLEAR_DETAIL'),
  ('RECV_BATCH', 'RECV_BATCH', 'EBANK_PAY_BATCH_BILL');
insert into sys_wf_nodes (node_id, wf_id, node_name, to_node_id) values
  ('RECV_PAY1', 'RECV_PAY', '直接支付凭证接收', 'RECV_PAY2'), ('RECV_PAY2', 'RECV_PAY', '直接支付待支付', null),
  ('RECV_ACCREDIT1', 'RECV_ACCREDIT', '授权支付凭证接收', 'RECV_ACCREDIT2'), ('RECV_ACCREDIT2', 'RECV_ACCREDIT', '授权支付待支付', null),
  ('RECV_FACT1', 'RECV_FACT', '实拨支付凭证接收', 'RECV_FACT2'), ('RECV_FACT2', 'RECV_FACT', '实拨支付待支付', null),
  ('RECV_COLLECT1', 'RECV_COLLECT', '托收凭证接收', 'RECV_COLLECT2'), ('RECV_COLLECT2', 'RECV_COLLECT', '托收待支付', null),
  ('RECV_AGENT1', 'RECV_AGENT', '划款凭证接收', 'RECV_AGENT2'), ('RECV_AGENT2', 'RECV_AGENT', '回单登记', null),
  ('RECV_PLAN1', 'RECV_PLAN', '额度通知单接收', 'RECV_PLAN2'), ('RECV_PLAN2', 'RECV_PLAN', '额度到账', null),
  ('RECV_CLEAR1', 'RECV_CLEAR', '清算额度通知单接收', 'RECV_CLEAR2'), ('RECV_CLEAR2', 'RECV_CLEAR', '清算额度到账', null),
  ('RECV_BATCH1', 'RECV_BATCH', '批量支付凭证接收', 'RECV_BATCH2'), ('RECV_BATCH2', 'RECV_BATCH', '待支付', null);
insert into sys_wf_module_node (module_id, node_id) values
  ('119003001001', 'RECV_PAY1'), ('119003002001', 'RECV_ACCREDIT1'), ('119007001001', 'RECV_FACT1'), ('119003006001', 'RECV_COLLECT1'),
  ('119006001005', 'RECV_AGENT1'), ('119006002001', 'RECV_AGENT1'), ('119006003001', 'RECV_AGENT1'), ('119006004001', 'RECV_AGENT1'),
  ('119005001003', 'RECV_AGENT2'), ('119005002003', 'RECV_AGENT2'), ('119005003004', 'RECV_AGENT2'), ('119005004004', 'RECV_AGENT2'),
  ('119002001', 'RECV_PLAN1'), ('119006005001', 'RECV_CLEAR1'), ('119006005003', 'RECV_CLEAR1'),
  ('119003002005', 'RECV_BATCH1'), ('119003002010', 'RECV_BATCH1'), ('119003001008', 'RECV_BATCH1'), ('119003001011', 'RECV_BATCH1');
insert into sys_wf_role_node (role_id, node_id) values
  ('R0001', 'RECV_PAY1'), ('R0001', 'RECV_PAY2'), ('R0001', 'RECV_ACCREDIT1'), ('R0001', 'RECV_ACCREDIT2'), ('R0001', 'RECV_FACT1'),
  ('R0001', 'RECV_FACT2'), ('R0001', 'RECV_COLLECT1'), ('R0001', 'RECV_COLLECT2'), ('R0001', 'RECV_AGENT1'), ('R0001', 'RECV_AGENT2'),
  ('R0001', 'RECV_PLAN1'), ('R0001', 'RECV_PLAN2'), ('R0001', 'RECV_CLEAR1'), ('R0001', 'RECV_CLEAR2'), ('R0001', 'RECV_BATCH1'),
  ('R0001', 'RECV_BATCH2');

-- ==================== 工作流测试服务 ====================
-- doWorkFlowTestBO 以角色 86BA1F8A97F78709454CA7BE32ECAB46 在菜单 119003001001～004 上录入并逐岗送审支付明细
insert into sys_wf_flows (wf_id, wf_code, wf_table_name) values ('WF_TEST', 'WF_TEST', 'EBANK_PAY_DETAIL');
insert into sys_wf_nodes (node_id, wf_id, node_name, to_node_id) values
  ('WF_TEST1', 'WF_TEST', '录入', 'WF_TEST2'), ('WF_TEST2', 'WF_TEST', '审核', 'WF_TEST3'),
  ('WF_TEST3', 'WF_TEST', '复核', 'WF_TEST4'), ('WF_TEST4', 'WF_TEST', '终审', null);
insert into sys_wf_module_node (module_id, node_id) values
  ('119003001001', 'WF_TEST1'), ('119003001002', 'WF_TEST2'), ('119003001003', 'WF_TEST3'), ('119003001004', 'WF_TEST4');
insert into sys_wf_role_node (role_id, node_id) values
  ('86BA1F8A97F78709454CA7BE32ECAB46', 'WF_TEST1'), ('86BA1F8A97F78709454CA7BE32ECAB46', 'WF_TEST2'),
  ('86BA1F8A97F78709454CA7BE32ECAB46', 'WF_TEST3'), ('86BA1F8A97F78709454CA7BE32ECAB46', 'WF_TEST4');

-- 上面菜单、角色与岗位的对应：区划、年度同工作流记录待办时所用的（登录用户的区划 000000、当前年度）
update sys_wf_module_node set rg_code = '000000', set_year = to_char(sysdate,'yyyy');
update sys_wf_role_node set rg_code = '000000', set_year = to_char(sysdate,'yyyy');
