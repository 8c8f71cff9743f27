package com.calbelix.mobileiq.config;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.calbelix.mobileiq.animation.NetworkType;
import com.calbelix.model.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns app_config.xml into an AppConfig. InitConfig items become base settings, and ViewModule
 * holds Module entries with Param and Require items.
 */
public class AppConfigParser {

	private final int // 解析状态
	stateInitConfig = 1, // 初始化配置
			stateViewModule = 2, // 界面模块集合
			stateModule = 3, // 界面模块
			stateParam = 4, // Activity额外参数
			stateRequire = 5; // 依赖组件

	/**
	 * state decides which parent an Item belongs to. It is set by the last opened section tag and
	 * not restored on end tags, so an Item after </Param> still counts as a param.
	 */
	private int state = stateInitConfig; // 解析状态

	private AppConfig config = null;

	private static final AppConfigParser instance = new AppConfigParser();

	public static AppConfigParser getInstance() {
		return instance;
	}

	public AppConfig getConfig() {
		return config;
	}

	// 解析Xml配置
	public AppConfig parse(InputStream inputStream) throws IOException, XmlPullParserException {

		// This local shadows the field. Only load stores the result into the field.
		AppConfig config = null;

		AppConfig.ViewModuleConfig viewModuleConfig = new AppConfig.ViewModuleConfig();

		AppConfig.ModuleConfig currentModuleConfig = null;

		// 原生配置文件
		List<AppConfig.ModuleConfig> moduleConfigs = new ArrayList<>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, "UTF-8");
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			// 获取配置
			case XmlPullParser.START_DOCUMENT:
				// START_DOCUMENT is the first event, so config exists before any tag writes into
				// it.
				config = new AppConfig();
				break;
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();
				if (tagName.equals("InitConfig")) {
					state = stateInitConfig;
				} else if (tagName.equals("ViewModule")) {
					state = stateViewModule;
					String basePackName = "";
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						String attrName = parser.getAttributeName(i);
						String attrVal = parser.getAttributeValue(i);
						if (attrName.equalsIgnoreCase("package")) {
							basePackName = attrVal;
						}
					}
					// package must be set before any Module, because activity names concatenate it
					// with no dot added. For example, "com.a." plus "Main" gives "com.a.Main".
					viewModuleConfig.setBasePackageName(basePackName);
				} else if (tagName.equals("Module")) {
					state = stateModule;
					boolean isEnable = false;
					String moduleName = "";
					String iconName = "";
					String titleName = "";
					String activityName = "";
					int order = 0;
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						String attrName = parser.getAttributeName(i);
						String attrVal = parser.getAttributeValue(i);
						if (attrName.equalsIgnoreCase("order")) {
							// A non-numeric order throws NumberFormatException out of parse. load
							// catches it and leaves config unchanged.
							order = Integer.valueOf(attrVal);
						} else if (attrName.equalsIgnoreCase("enable")) {
							isEnable = Boolean.parseBoolean(attrVal);
						} else if (attrName.equalsIgnoreCase("name")) {
							moduleName = attrVal;
						} else if (attrName.equalsIgnoreCase("activity")) {
							activityName = String.format(Locale.getDefault(), "%s%s", viewModuleConfig.getBasePackageName(), attrVal);
						} else if (attrName.equalsIgnoreCase("icon")) {
							iconName = attrVal;
						} else if (attrName.equalsIgnoreCase("title")) {
							titleName = attrVal;
						}
					}
					currentModuleConfig = new AppConfig.ModuleConfig(order, isEnable, moduleName, iconName, titleName, activityName);
				} else if (tagName.equalsIgnoreCase("Param")) {
					// 模块信息额外参数
					state = stateParam;
				} else if (tagName.equalsIgnoreCase("Require")) {
					// 模块信息的依赖组件
					state = stateRequire;
				} else if (tagName.equalsIgnoreCase("Item")) {
					// 附加属性
					String itemName = "";
					String itemValue = "";
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						String attrName = parser.getAttributeName(i);
						String attrVal = parser.getAttributeValue(i);
						if (attrName.equalsIgnoreCase("name")) {
							itemName = attrVal;
						} else if (attrName.equalsIgnoreCase("value")) {
							itemValue = attrVal;
						}
					}
					if (state == stateInitConfig) {
						config.setBaseSetting(itemName, itemValue);
					} else if (state == stateParam) {
						currentModuleConfig.putParam(itemName, itemValue);
					} else if (state == stateRequire) {
						currentModuleConfig.putRequire(itemName, itemValue);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				tagName = parser.getName();
				// 模块结束
				if (tagName.equals("Module") && currentModuleConfig.isEnabled()) {
					moduleConfigs.add(currentModuleConfig);
				} else if (tagName.equals("ViewModule")) {
					// Modules are sorted when ViewModule closes, ascending by order.
					// Collections.sort is stable, so equal orders keep file order.
					Collections.sort(moduleConfigs, new Comparator<AppConfig.ModuleConfig>() {
						private int compareOrder(AppConfig.ModuleConfig m1, AppConfig.ModuleConfig m2) {
							return m1.getOrder() - m2.getOrder();
						}

						@Override
						public int compare(AppConfig.ModuleConfig o1, AppConfig.ModuleConfig o2) {
							return compareOrder(o1, o2);
						}
					});

					viewModuleConfig.setModules(moduleConfigs);
					// Without a ViewModule element, the config never gets a view module.
					config.setViewModule(viewModuleConfig);
				}
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
		return config;
	}

	// 从压缩包中获取并解析文件的配置
	public void load(Context context) {
		Log.i(getClass().getSimpleName(), "===================================");
		InputStream inputStream = null;

		try {

			// 查找文件
			int resId = NetworkType.getRawId(context, "app_config");

			// A raw resource named app_config takes precedence. An id of 0 means it is absent, so
			// the asset copy is used instead.
			if (resId != 0) {
				inputStream = context.getResources().openRawResource(resId);
			} else {
				inputStream = context.getResources().getAssets().open("raw/app_config.xml");
			}
			config = parse(inputStream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception exp) {
			}
		}
	}
}
