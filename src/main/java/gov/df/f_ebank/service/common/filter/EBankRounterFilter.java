package gov.df.f_ebank.service.common.filter;

import gov.df.f_ebank.api.routeConfig.IEBankRouteConfig;
import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.fap.api.redis.CacheUtil;
import gov.df.fap.bean.sessionvalid.SessionManage;
import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;

import org.springframework.core.annotation.Order;

@WebFilter(filterName="EBankRounterFilter",urlPatterns={"/df/f_ebank/*"},initParams= {@WebInitParam(name="encoding",value="UTF-8")})
@Order(30)
public class EBankRounterFilter implements Filter{

    // Set in init from the "encoding" init parameter, UTF-8 per the annotation, and cleared in
    // destroy.
    protected FilterConfig filterConfig = null;  
    //请求编码，由过滤器初始化参数配置
    protected String encoding = "";  
    
    // Fetched by bean-name lookup rather than injection; init fills both fields before any
    // request.
    private IEBankRouteConfig eBankRouteConfig;
    private CacheUtil cacheUtil;
    // 2 * 60 * 60 * 1000 = 7,200,000 ms, that is two hours.
    private static final Long tokenidTTL = 2 * 60 * 60 * 1000L;
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        if (encoding != null) {
            servletRequest.setCharacterEncoding(encoding);  
        }
        HttpServletRequest request = (HttpServletRequest)servletRequest;
        String url = request.getServletPath();
        // A timed-out request only gets the login-timeout header; the chain is not called, so no
        // further output is written.
        if (checkSetTimeOut(servletRequest)){
            ((HttpServletResponse) servletResponse)
                    .setHeader("login-timeout","true");
            return;
        }
        if(url.endsWith(".do")){
            String financeCode = request.getParameter("finance_code");
            List financeCodes = null;
            if(financeCode==null){
                financeCode = request.getParameter("financeCode");
            }
            // An empty value or "000000" counts as no single region, so the JSON list parameters
            // are tried instead.
            if(financeCode==null || "".equals(financeCode) || "000000".equals(financeCode)){
                financeCode = null;
                String billnosAndFinanceCode = request.getParameter("billnosAndFinanceCode");
                //也支持billIdsAndFinanceCode
                if(null == billnosAndFinanceCode || "".equals(billnosAndFinanceCode)){
                	billnosAndFinanceCode = request.getParameter("billIdsAndFinanceCode");
                }
                if(billnosAndFinanceCode!=null && !"".equals(billnosAndFinanceCode)){
                    // ":null," becomes ":\"\"," before parsing, and the first element alone
                    // decides whether every entry is read by financeCode or by finance_code.
                    List dataList = JSONArray.fromObject(billnosAndFinanceCode.replaceAll(":null,", ":\"\","));
                    Map dataMap = (Map)dataList.get(0);
                    if(dataMap.get("financeCode")==null){
                        financeCodes = EBankUtil.getKeys(dataList, "finance_code");
                    }else{
                        financeCodes = EBankUtil.getKeys(dataList, "financeCode");
                    }
                }
            }
            if(eBankRouteConfig==null){
                eBankRouteConfig = (IEBankRouteConfig)SessionUtil.getServerBean("eBankRouteConfigBO");
            }
            if(financeCode!=null){
                // The request is forwarded only on a cache hit; a region with no route falls
                // through to the chain.
                String desUrl = (String)cacheUtil.get(financeCode+"#"+url);
                if(desUrl!=null){
                    RequestDispatcher requestDispatcher = request.getRequestDispatcher(desUrl);
                    requestDispatcher.forward(request, servletResponse);
                    return ;
                }
            }else if(financeCodes!=null && financeCodes.size()>0){
                String desUrl = null;
                HashSet urlSet = new HashSet();
                for(int i=0;i<financeCodes.size();i++){
                    // Regions without a route are skipped, so a list mixing routed and unrouted
                    // regions still forwards when all routed ones share one target.
                    String routeUrl = (String)cacheUtil.get((String)financeCodes.get(i)+"#"+url);
                    if(routeUrl!=null){
                        desUrl = routeUrl;
                        urlSet.add(desUrl);
                    }
                }
                // Two or more distinct targets in one request abort it with an exception instead
                // of forwarding.
                if(urlSet.size()>1){
                    throw new RuntimeException("选择数据中含有多个路由跳转请选择统一区划数据");
                }
                // The request is forwarded when the lookup for any region in the list found a
                // target.
                if(desUrl!=null){
                    RequestDispatcher requestDispatcher = request.getRequestDispatcher(desUrl);
                    requestDispatcher.forward(request, servletResponse);
                    return ;
                }
            }
        }
        filterChain.doFilter(servletRequest, servletResponse);  
    }

    @Override
    public void destroy() {
        filterConfig = null;  
        encoding = null;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;  
        encoding = filterConfig.getInitParameter("encoding");
        if(eBankRouteConfig==null){
            eBankRouteConfig = (IEBankRouteConfig)SessionUtil.getServerBean("eBankRouteConfigBO");
        }
        if(cacheUtil==null){
            cacheUtil = (CacheUtil)SessionUtil.getServerBean("df.cacheUtil");
        }
        List l = eBankRouteConfig.getAllRouteInfo();
        System.out.println("加载代理财政业务平台路由转发条数"+l.size());
        // Each row supplies ori_url, finance_code and tar_url; a later row with the same key
        // overwrites an earlier one in the cache.
        for(int i=0;i<l.size();i++){
            Map map = (Map)l.get(i);
            String oriUrl = (String)map.get("ori_url");
            String financeCode = (String)map.get("finance_code");
            String desUrl = (String)map.get("tar_url");
            String key = financeCode+"#"+oriUrl;
            cacheUtil.put(key, desUrl);
        }
        System.out.println("加载代理财政业务平台路由转发完成");
    }
    
    /**
     * 验证session是否失效
     * @param servletRequest
     * @return
     */
    public boolean checkSetTimeOut(ServletRequest servletRequest){
        // Cookies are collected by name; when a name repeats, the last value wins.
        Map<String, String> cookieMap = new HashMap<String, String>();
        //获取cookie
        Cookie[] cookies = ((HttpServletRequest) servletRequest).getCookies();
        if (null!=cookies){
            int cookieCount = cookies.length;
            for (int i = 0; i < cookieCount; i++) {
                Cookie cookie = cookies[i];
                cookieMap.put(cookie.getName(), cookie.getValue());
            }
        }
        //验证超时sessionid
        String _sessionid = cookieMap.get("tokenid");
        // Timed out only when a tokenid cookie exists, sessionTimeOut returns false for it, and
        // more than two hours have passed since its stored "ttl-" value; such a token must have
        // that entry, or the unboxing fails.
        if(!StringUtil.isEmpty(_sessionid) && !SessionManage.sessionTimeOut(_sessionid)
                && System.currentTimeMillis() - (Long)SessionManage.getSessionIsActive().get("ttl-" + _sessionid)
                        > tokenidTTL){
            return true;
        }
        return false;
        
    }
}
