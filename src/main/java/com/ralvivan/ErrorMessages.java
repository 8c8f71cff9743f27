/*
 * Holds three state constants and a table of message texts numbered by the trailing comments, with
 * entry 0 holding "start".
 */
package com.ralvivan;

public class ErrorMessages {

	public static final int STATE_START = 1;
	public static final int STATE_ERROR = 2;
	public static final int STATE_EXIT = 3;
	
	@SuppressWarnings("unused")
	private static String[] MESSAGES = {
		"start",						//0
		"未知错误",						//1
		"选项错误, 如用户名口令文件不存在",	//2
		"没有root权限",					//3
		"内核不支持",					//4
		"用户请求退出",					//5
		"端口锁操作失败",				//6
		"端口打开操作失败",				//7
		"端口连接操作失败",				//8
		"端口连接操作失败",				//9
		"错误678：远程计算机没反应。",		//10
		"鉴权信息有误",					//11
		"空闲超时",						//12
		"连接超时",						//13
		"对端忙,稍后重试",				//14
		"对端异常",						//15
		"链路断开",						//16
		"线路检测到回环",				//17
		"链路初始化失败",				//18
		"错误691：由于域上的用户名和/或密码无效而拒绝访问",	//19
		"业务限制",						//20
		"号码禁止",						//21
	};
}
