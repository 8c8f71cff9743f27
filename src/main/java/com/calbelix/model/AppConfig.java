package com.calbelix.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Application configuration: string base settings plus an optional view module layout.
 */
public class AppConfig {
	
	public final static int MODE_DEFAULT = 0;
	public final static int MODE_CUSTOM = 1;

	
	public final static String DEFAULT_SERVER_KEY 	= "DefaultServer";
	public final static String COPYRIGHT_KEY 		= "CopyRight";
	public final static String SPLASH_BG_KEY 		= "SplashBg";
	public final static String DISTRIBUTION_KEY 	= "Distribution";
	public final static String APP_NAME_KEY 		= "AppNameStr";
	public final static String SHOW_AAA_INFO_KEY 	= "ShowAAAInfo";
	
	/**
	 * Static and mutable, so it is shared by every AppConfig. It holds MODE_DEFAULT or
	 * MODE_CUSTOM.
	 */
	public static int configVersion = MODE_DEFAULT; 
	
	private SettingsMap baseConfig = new SettingsMap();

	private ViewModuleConfig viewModule;

	public AppConfig() {
		viewModule = null;
	}
	
	/**
	 * Returns "" for an unknown key, never null.
	 */
	public String getBaseSetting(String key){
		return this.baseConfig.get(key);
	}
	
	/**
	 * Null until setViewModule has been called.
	 */
	public ViewModuleConfig getViewModule(){
		return this.viewModule;
	}

	public void setBaseSetting(String key, String value) {
		this.baseConfig.put(key, value);
	}

	public void setViewModule(ViewModuleConfig viewModule) {
		this.viewModule = viewModule;
	}

	static public class ViewModuleConfig {
		private String basePackageName = "";
		private List<ModuleConfig> modules;

		public ViewModuleConfig() {
			modules = new ArrayList<AppConfig.ModuleConfig>();
		}

		public String getBasePackageName() {
			return basePackageName;
		}

		public void addModule(ModuleConfig module) {
			modules.add(module);
		}

		public void setBasePackageName(String basePackageName) {
			this.basePackageName = basePackageName;
		}

		/**
		 * Stores the given list itself, so later addModule calls also change the caller's list.
		 */
		public void setModules(List<ModuleConfig> modules) {
			this.modules = modules;
		}

		public List<ModuleConfig> getModules() {
			return modules;
		}

		@Override
		public String toString() {
			return String.format(Locale.getDefault(), "[basePackageName=%s,modules=%s]", basePackageName, modules.toString());
		}
	}

	/**
	 * Serializable together with its SettingsMap fields. Changing serialVersionUID stops earlier
	 * serialized forms from being read back.
	 */
	static public class ModuleConfig implements Serializable{

		private static final long serialVersionUID = 4993752711680261708L;

		private int order = 0;
		private boolean enabled = true;
		private String name = "";
		private String icon = "";
		private String title = "";
		private String activity = "";
		private SettingsMap params = new SettingsMap();
		private SettingsMap requires = new SettingsMap();
		public ModuleConfig(int order, boolean enabled, String name, String icon, String title, String activity) {
			this.order = order;
			this.enabled = enabled;
			this.name = name;
			this.icon = icon;
			this.title = title;
			this.activity = activity;
		}

		public int getOrder() {
			return order;
		}

		public void setOrder(int order) {
			this.order = order;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void putParam(String key, String value) {
			params.put(key, value);
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public void putRequire(String key, String value) {
			requires.put(key, value);
		}

		public boolean isEnabled() {
			return enabled;
		}

		public String getName() {
			return name;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getIcon() {
			return icon;
		}

		public void setActivity(String activity) {
			this.activity = activity;
		}

		public String getTitle() {
			return title;
		}

		public String getParam(String key) {
			return params.get(key);
		}

		public String getActivity() {
			return activity;
		}

		public String getRequire(String key) {
			return requires.get(key);
		}

		@Override
		public String toString() {
			return String.format(Locale.getDefault(), "[order=%d,enable=%s,name=%s,icon=%s,title=%s,activity=%s,params=%s,requires=%s]",
					order,
					enabled?"true":"false",
					name,
					icon,
					title,
					activity,
					params.toString(),
					requires.toString());
		}

	}

	/**
	 * Backed by a ConcurrentHashMap, which throws NullPointerException for a null key or value in
	 * put, and for a null key in get.
	 */
	static public class SettingsMap implements Serializable{
		private static final long serialVersionUID = 6684271379351098413L;
		private Map<String, String> entries ;
		public SettingsMap() {
			this.entries = new ConcurrentHashMap<String, String>();
		}

		/**
		 * A missing key and a key stored with "" both return "", so callers cannot tell them
		 * apart.
		 */
		public String get(String key) {
			if(!entries.containsKey(key)) {
				return "";
			}
			return entries.get(key);
		}

		public void put(String key, String value) {
			entries.put(key, value);
		}

		@Override
		public String toString() {
			// Each entry is prefixed with ", ", so entries a=1 and b=2 print as "[, a=1, b=2]".
			// Order follows the map's iteration, not insertion.
			String result = "[";
			Iterator<String> ite = entries.keySet().iterator();
			while(ite.hasNext()) {
				String key = ite.next();
				result = String.format(Locale.getDefault(), "%s, %s=%s", result, key, entries.get(key));
			}
			return result + "]";
		}
	}

	@Override
	public String toString() {
		return String.format(Locale.getDefault(), "[nBaseConfig=%s,mViewModule=%s]",baseConfig.toString(),String.valueOf(viewModule));
	}
}
