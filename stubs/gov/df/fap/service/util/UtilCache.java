package gov.df.fap.service.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's cache of menu resources (what a menu shows and may do), kept in
 * memory by menu id; a menu's entry is dropped when its configuration changes, to be read again.
 */
public class UtilCache {

	private static final Map menusResource = new ConcurrentHashMap();

	public static void removeMenusResource(String menuId) {
		if (menuId != null) {
			menusResource.remove(menuId);
		}
	}
}
