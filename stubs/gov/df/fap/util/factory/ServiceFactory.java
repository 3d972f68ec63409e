package gov.df.fap.util.factory;

import org.springframework.context.ApplicationContext;

/**
 * Stand-in for the platform's bean factory: the running Spring context, set by the host on start.
 */
public class ServiceFactory {

	protected static ApplicationContext ctx;

	public static void setContext(ApplicationContext context) {
		ctx = context;
	}

	public static Object getBean(String name) {
		return ctx.getBean(name);
	}
}
