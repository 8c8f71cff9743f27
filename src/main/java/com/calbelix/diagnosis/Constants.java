/*
 * Collects the shared numeric codes, map keys and display strings of the diagnosis code, plus
 * three mutable static fields that every user of the class shares. getTypeName turns a test type
 * code into a label, using literal case values equal to the TYPE_ constants. Several groups reuse
 * the same small integers (SLOT_, MODE_, ITEM_, FIELD_, LEVEL_, PHASE_ and KIND_ all start at 0),
 * so a bare int does not tell which group it came from.
 */
package com.calbelix.diagnosis;

import java.util.HashMap;
import java.util.Map;

public class Constants {
	/**
	 * Pairs each application type with its numeric code; applicationType below stores only that
	 * code, not the enum constant.
	 */
	public static enum ApplicationType {
		APPLICATION_TYPE_ANDROID(2), APPLICATION_TYPE_SDK(11);

		public final int code;

		ApplicationType(int code) {
			this.code = code;
		}
	}

	public static final int THIRTY_SECONDS_MS = 30000;

	public static final int SIXTY_SECONDS_MS = 60000; // unit is millisecond

	/**
	 * Test type codes are not contiguous (1 to 6, then 10, 11, 19, 24, 38, 40, 50, 63 and 1000 to
	 * 1002); getTypeName has a label for each except TYPE_CODE_24, TYPE_CODE_1001 and
	 * TYPE_CODE_1002.
	 */
	public static final int TYPE_PING = 1;

	public static final int TYPE_UDP = 2;

	public static final int TYPE_TCP = 3;

	public static final int TYPE_MAIL = 4;

	public static final int TYPE_DNS = 5;

	public static final int TYPE_FTP = 6;

	public static final int TYPE_TRACE = 10;

	public static final int TYPE_HTTP = 11;

	public static final int TYPE_ONLINE_VIDEO = 19;

	public static final int TYPE_CODE_1001 = 1001;

	public static final int TYPE_CODE_24 = 24;

	public static final int TYPE_ADV_PING = 38;

	public static final int TYPE_HLS_VIDEO = 40;

	public static final int TYPE_MOBILE = 50;

	public static final int TYPE_SYSTEM_STATUS = 63;

	public static final int TYPE_WEB_SPEED = 1000;

	public static final int TYPE_CODE_1002 = 1002;

	public static final int SLOT_0 = 0;

	public static final int SLOT_1 = 1;

	public static final int SLOT_2 = 2;

	public static final int SLOT_3 = 3;

	public static final int SLOT_4 = 4;

	public static final int SLOT_5 = 5;

	public static final int MODE_0 = 0;

	public static final int MODE_1 = 1;

	public static final int MODE_2 = 2;

	public static final int VALUE_21 = 21;

	public static final int OPTION_0 = 0, OPTION_1 = 1, OPTION_2 = 2;

	public static final int VALUE_50 = 50;

	public static final int ITEM_0 = 0;

	public static final int ITEM_1 = 1;

	public static final int ITEM_2 = 2;

	public static final int ITEM_3 = 3;

	public static final int ITEM_4 = 4;

	public static final int ITEM_5 = 5;

	public static final int ITEM_6 = 6;

	public static final int ITEM_7 = 7;

	public static final int ITEM_8 = 8;

	public static final int ITEM_9 = 9;

	public static final int ITEM_10 = 10;

	public static final int ITEM_11 = 11;

	public static final int ITEM_12 = 12;

	public static final int ITEM_13 = 13;

	public final static int ITEM_14 = 14;

	public final static int ITEM_15 = 15;

	public final static int ITEM_16 = 16;

	public final static int ITEM_17 = 17;

	public final static int ITEM_18 = 18;

	public final static int ITEM_19 = 19;

	public final static int ITEM_20 = 20;

	public final static int ITEM_21 = 21;

	public final static int ITEM_22 = 22;

	public final static int ITEM_23 = 23;

	public final static int ITEM_24 = 24;

	public final static int ITEM_25 = 25;

	public final static int ITEM_26 = 26;

	// error code
	public final static int ERROR_CODE = -113;

	public final static int FIELD_0 = 0;

	public final static int FIELD_1 = 1;

	public final static int FIELD_2 = 2;

	public final static int FIELD_3 = 3;

	public final static int FIELD_4 = 4;

	public final static int FIELD_5 = 5;

	public final static int FIELD_6 = 6;

	public final static int FIELD_7 = 7;

	public final static int FIELD_8 = 8;

	public final static int FIELD_9 = 9;

	public final static int FIELD_10 = 10;

	public final static int FIELD_11 = 11;

	public final static int VALUE_36 = 36;

	public final static int VALUE_0 = 0;

	public final static int VALUE_64 = 64;

	public final static int LEVEL_0 = 0;

	public final static int LEVEL_1 = 1;

	public final static int LEVEL_2 = 2;

	public final static int LEVEL_3 = 3;

	public final static int PHASE_0 = 0;

	public final static int PHASE_1 = 1;

	public final static int PHASE_2 = 2;

	public final static int PHASE_3 = 3;

	public final static int PHASE_4 = 4;

	public final static int PHASE_5 = 5;

	public final static int KIND_0 = 0;

	public final static int KIND_1 = 1;

	public final static int KIND_2 = 2;

	public final static int VALUE_2 = 2;

	public final static int VALUE_1 = 1;

	public final static String KEY_STYLE_DATA = "styleData";// 对应的内容

	public final static String KEY_AXIS_TITLE = "axisTitle";// 坐标标题

	public final static String KEY_LABELS_TEXT = "labelsText";// 坐标拐点

	public final static String KEY_LEGEND_TEXT = "legendText";// 对应的文件

	public final static String KEY_POINT_SIZE = "pointSize";// 拐点的大小

	public final static String KEY_LINE_WIDTH = "lineWidth";// 曲线的宽度

	public final static String KEY_PROMPT = "prompt";// 内容描述信息

	public final static String KEY_LEGEND_HEIGHT = "legendHeight";// 对应的高度

	public final static String ZEROS = "000000";

	public final static String KEY_SKIN_EDIT = "skinEditKey";// app首次启动的style

	public final static int DRAW_HISTORY_CURVE = 0;// 标示画历史曲线

	public final static int DRAW_TIMED_CURVE = 1;// 定时画曲线

	public final static int SMSP_DATA_SOURCE_TYPE = 12; // SMSP Data source type value

	public final static int VALUE_3 = 3;

	public final static int BUTTON_STROKE_WIDTH = 3;// 按钮的排除描边宽度

	/**
	 * Same value as VALUE_3 but typed long.
	 */
	public final static long VALUE_3_LONG = 3;

	public final static String TEMP_FILE_NAME = "netvistaTempFile";

	public final static String KEY_IMSI = "imsi";
	public final static String KEY_MAC_ADDRESS = "macAddress";
	public final static String KEY_MSISDN = "msisdn";

	public final static int LAUNCH_FOREGROUND = 0;// 前台启动
	public final static int LAUNCH_SMALL_WINDOW = 1;// 小窗口启动
	public final static int LAUNCH_TARGET_PAGE = 2;// 目标页面启动

	// network connection state
	public final static int CONNECTION_STATE_0 = 0;
	public final static int CONNECTION_STATE_1 = 1;
	public final static int CONNECTION_STATE_2 = 2;
	public final static int CONNECTION_STATE_3 = 3;
	public final static int CONNECTION_STATE_4 = 4;
	public final static int CONNECTION_STATE_5 = 5;

	public final static int VALUE_10 = 10;
	
	/**
	 * Text pieces for building plain output; the unit suffixes start with a space so they append
	 * straight onto a label, e.g. "delay" + UNIT_MS gives "delay (ms)".
	 */
	public final static String NEWLINE = "\n";
	
	public final static String DOUBLE_TAB = "\t\t";
	
	public final static String UNIT_MS = " (ms)";
	
	public final static String UNIT_PERCENT = " (%)";

	/**
	 * Returns "" for any code without a case, such as 24, 1001 or 1002, so callers should test for
	 * the empty string, not null. Because the cases are literals, changing a TYPE_ constant means
	 * changing its case here too. Code 63 maps to "SYSTEM STATUS" with a space, unlike the
	 * underscores in the other labels.
	 */
	public static String getTypeName(int taskType) {
		String typeName = "";
		switch (taskType) {
		case 10:
			typeName = "TRACE";
			break;
		case 1:
			typeName = "PING";
			break;
		case 38:
			typeName = "ADV_PING";
			break;
		case 3:
			typeName = "TCP";
			break;
		case 2:
			typeName = "UDP";
			break;
		case 5:
			typeName = "DNS";
			break;
		case 40:
			typeName = "HLS_VIDEO";
			break;
		case 63:
			typeName = "SYSTEM STATUS";
			break;
		case 1000:
			typeName = "WEB_SPEED";
			break;
		case 19:
			typeName = "ONLINE_VIDEO";
			break;
		case 11:
			typeName = "HTTP";
			break;
		case 4:
			typeName = "MAIL";
			break;
		case 6:
			typeName = "FTP";
			break;
		case 50:
			typeName = "MOBILE";
			break;
		default:
			break;
		}
		return typeName;
	}

	/**
	 * One map shared by the whole process; HashMap does no locking of its own, so callers on
	 * different threads must coordinate their access.
	 */
	public static Map<String, String> extras = new HashMap<String, String>();

	/**
	 * Six zero-initialized counters shared process-wide; only indices 0 to 5 are valid, and any
	 * other index throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] counters = new int[6];
	
	/**
	 * Starts at 2, the Android code; as a plain int it accepts APPLICATION_TYPE_SDK.code (11) or
	 * any other value without a check.
	 */
	public static int applicationType = ApplicationType.APPLICATION_TYPE_ANDROID.code;
	
}
