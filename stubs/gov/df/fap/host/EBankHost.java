package gov.df.fap.host;

import gov.df.f_ebank.service.common.filter.EBankRounterFilter;
import gov.df.fap.host.assp.AsspService;
import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.factory.ServiceFactory;
import gov.df.fap.util.web.CurrentUser;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.servlet.DispatcherType;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.handlers.http.URLMapper;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.http.AxisServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Stand-in for the platform that hosts the e-bank beans: boots the Spring context over gov.df,
 * signs in the user of the settings and does what the platform's pages do with the beans.
 * <pre>
 * call &lt;bean&gt; &lt;method&gt; [json-arg ...]   calls a bean's method in one transaction, prints the result as JSON
 * job &lt;bean&gt; &lt;param&gt; [set_year]          runs a Quartz job bean once, as the platform's scheduler does
 * serve [port]                              serves the routing filter and the voucher library on 127.0.0.1
 * </pre>
 */
public class EBankHost {

	private static AnnotationConfigApplicationContext context;

	/** Boots the context once and signs in the user of the settings. */
	public static synchronized AnnotationConfigApplicationContext start() {
		if (context == null) {
			AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
			ServiceFactory.setContext(ctx);
			SessionUtil.login(settingsUser());
			ctx.scan("gov.df");
			ctx.refresh();
			context = ctx;
		}
		return context;
	}

	static CurrentUser settingsUser() {
		CurrentUser user = new CurrentUser();
		user.setUserId(PlatformConfig.setting("login.user_id"));
		user.setUserCode(PlatformConfig.setting("login.user_code"));
		user.setUserName(PlatformConfig.setting("login.user_name"));
		user.setRoleId(PlatformConfig.setting("login.role_id"));
		user.setRg_code(PlatformConfig.setting("login.rg_code"));
		user.setMenuId(PlatformConfig.setting("login.menu_id"));
		String year = PlatformConfig.setting("login.set_year");
		user.setSetYear(year.length() == 0 ? Calendar.getInstance().get(Calendar.YEAR) : Integer.parseInt(year));
		return user;
	}

	/**
	 * Calls the bean's public method of that name that takes as many parameters as there are
	 * JSON arguments (an HttpServletResponse parameter is given, not counted), in one
	 * transaction, rolled back when it throws. Where a response was given and written to, its
	 * body is the result.
	 */
	public static Object call(String beanName, String methodName, String[] jsonArgs) throws Throwable {
		Object bean = start().getBean(beanName);
		List candidates = new ArrayList();
		Method[] methods = bean.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			if (method.getName().equals(methodName)) {
				int counted = 0;
				Class[] types = method.getParameterTypes();
				for (int j = 0; j < types.length; j++) {
					counted += HttpServletResponse.class.isAssignableFrom(types[j]) ? 0 : 1;
				}
				if (counted == jsonArgs.length) {
					candidates.add(method);
				}
			}
		}
		if (candidates.isEmpty()) {
			throw new IllegalArgumentException("no method " + beanName + "." + methodName + " with " + jsonArgs.length + " argument(s)");
		}
		RuntimeException conversionError = null;
		for (int c = 0; c < candidates.size(); c++) {
			Method method = (Method) candidates.get(c);
			Object[] args;
			MockHttpServletResponse response = null;
			try {
				args = new Object[method.getParameterTypes().length];
				for (int i = 0, j = 0; i < args.length; i++) {
					if (HttpServletResponse.class.isAssignableFrom(method.getParameterTypes()[i])) {
						response = new MockHttpServletResponse();
						args[i] = response;
					} else {
						args[i] = Json.toJava(jsonArgs[j++], method.getGenericParameterTypes()[i]);
					}
				}
			} catch (RuntimeException e) {
				conversionError = e;
				continue;
			}
			Object result = invokeInTransaction(bean, method, args);
			if (response != null && response.getContentAsByteArray().length > 0) {
				return response.getContentAsString();
			}
			return result;
		}
		throw conversionError;
	}

	private static Object invokeInTransaction(Object bean, Method method, Object[] args) throws Throwable {
		PlatformTransactionManager manager = (PlatformTransactionManager) start().getBean("transactionManager");
		TransactionStatus status = manager.getTransaction(new DefaultTransactionDefinition());
		Object result;
		try {
			result = method.invoke(bean, args);
		} catch (InvocationTargetException e) {
			manager.rollback(status);
			throw e.getCause();
		} catch (Throwable e) {
			manager.rollback(status);
			throw e;
		}
		manager.commit(status);
		return result;
	}

	/**
	 * Runs the Quartz job bean once through a Quartz scheduler of its own, with the JobDataMap
	 * entries param and set_year, and waits for it; what the job throws is thrown here.
	 */
	public static void runJob(final String beanName, String param, String setYear) throws Exception {
		final Job job = (Job) start().getBean(beanName);
		Properties props = new Properties();
		props.setProperty("org.quartz.scheduler.instanceName", "EBankHostJob");
		props.setProperty("org.quartz.threadPool.threadCount", "1");
		props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		Scheduler scheduler = new StdSchedulerFactory(props).getScheduler();
		scheduler.setJobFactory(new JobFactory() {
			public Job newJob(TriggerFiredBundle bundle, Scheduler s) {
				return job;
			}
		});
		final CountDownLatch done = new CountDownLatch(1);
		final JobExecutionException[] failure = new JobExecutionException[1];
		scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
			public String getName() {
				return "EBankHostJobListener";
			}

			public void jobWasExecuted(JobExecutionContext context, JobExecutionException exception) {
				failure[0] = exception;
				done.countDown();
			}
		});
		JobDataMap data = new JobDataMap();
		data.put("param", param);
		data.put("set_year", setYear == null ? String.valueOf(SessionUtil.getCurrentUser().getSetYear()) : setYear);
		scheduler.start();
		scheduler.scheduleJob(JobBuilder.newJob(job.getClass()).withIdentity(beanName).usingJobData(data).build(),
				TriggerBuilder.newTrigger().startNow().build());
		done.await();
		scheduler.shutdown(true);
		awaitPools();
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/**
	 * Work a call hands to threads of its own goes on after it returns, as on the platform's
	 * server: waits for the pools and for the threads started since the given ones.
	 */
	private static void awaitThreads(Set before) throws InterruptedException {
		awaitPools();
		for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();) {
			Thread thread = (Thread) it.next();
			if (!before.contains(thread) && !thread.isDaemon() && !thread.getName().startsWith("pool-")) {
				thread.join();
			}
		}
	}

	/**
	 * Work a job hands to thread pools goes on after the job returns, as on the platform's
	 * server, which keeps running: waits until every pool thread has been idle, waiting for a
	 * task, for three checks in a row.
	 */
	private static void awaitPools() throws InterruptedException {
		for (int idle = 0; idle < 3; Thread.sleep(100)) {
			idle++;
			for (Iterator it = Thread.getAllStackTraces().entrySet().iterator(); it.hasNext();) {
				Map.Entry thread = (Map.Entry) it.next();
				if (((Thread) thread.getKey()).getName().startsWith("pool-")
						&& !Arrays.toString((StackTraceElement[]) thread.getValue()).contains("ThreadPoolExecutor.getTask(")) {
					idle = 0;
				}
			}
		}
	}

	/**
	 * Serves on 127.0.0.1 (port 0: a free one) what the platform's web application serves: the
	 * product's filter on the paths of its @WebFilter, in front of a servlet standing in for the
	 * platform's .do handlers (it answers with the path it got), and the voucher library stand-in
	 * as the Axis service /services/AsspService.
	 */
	public static Server serve(int port) throws Exception {
		start();
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler web = new ServletContextHandler();
		WebFilter filter = EBankRounterFilter.class.getAnnotation(WebFilter.class);
		FilterHolder holder = new FilterHolder(EBankRounterFilter.class);
		WebInitParam[] params = filter.initParams();
		for (int i = 0; i < params.length; i++) {
			holder.setInitParameter(params[i].name(), params[i].value());
		}
		for (int i = 0; i < filter.urlPatterns().length; i++) {
			web.addFilter(holder, filter.urlPatterns()[i], EnumSet.of(DispatcherType.REQUEST));
		}
		web.addServlet(new ServletHolder(new HttpServlet() {
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				response.setContentType("text/plain;charset=UTF-8");
				response.getWriter().print(request.getServletPath());
			}
		}), "*.do");
		SimpleProvider config = new SimpleProvider();
		config.deployTransport("http", new SimpleTargetedChain(new URLMapper(), null, null));
		SOAPService service = new SOAPService(new RPCProvider());
		service.setOption("className", AsspService.class.getName());
		service.setOption("allowedMethods", "*");
		config.deployService("AsspService", service);
		AxisServer engine = new AxisServer(config);
		engine.setName("AxisServlet");
		web.setAttribute("AxisEngine", engine);
		web.addServlet(new ServletHolder("AxisServlet", new AxisServlet()), "/services/*");
		server.setHandler(web);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		PrintStream out = new PrintStream(System.out, true, "UTF-8");
		if (args.length >= 3 && "call".equals(args[0])) {
			try {
				Set before = new HashSet(Thread.getAllStackTraces().keySet());
				Object result = call(args[1], args[2], (String[]) Arrays.copyOfRange(args, 3, args.length));
				out.println(Json.toJson(result));
				awaitThreads(before);
			} catch (Throwable e) {
				out.println(e.getMessage() == null ? e.toString() : e.getMessage());
				out.flush();
				System.exit(1);
			}
		} else if ((args.length == 3 || args.length == 4) && "job".equals(args[0])) {
			try {
				runJob(args[1], args[2], args.length == 4 ? args[3] : null);
				out.println("job " + args[1] + " done");
			} catch (Throwable e) {
				out.println(e.getMessage() == null ? e.toString() : e.getMessage());
				out.flush();
				System.exit(1);
			}
		} else if (args.length <= 2 && args.length > 0 && "serve".equals(args[0])) {
			Server server = serve(Integer.parseInt(args.length == 2 ? args[1] : PlatformConfig.setting("serve.port")));
			out.println("serving on http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
			server.join();
		} else {
			out.println("usage: call <bean> <method> [json-arg ...] | job <bean> <param> [set_year] | serve [port]");
			System.exit(2);
		}
		System.exit(0);
	}
}
