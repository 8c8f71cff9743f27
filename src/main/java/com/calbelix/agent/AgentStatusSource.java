package com.calbelix.agent;

/**
 * Implementations may change state inside these queries, as AgentController does.
 */
public interface AgentStatusSource {

	/**
	 * 查询服务器是否已连入
	 */
	boolean isServerConnected();

	/**
	 * 开始进行任务
	 */
	boolean startTest(String mainUrl);

	/**
	 * 是否已经准备好
	 */
	boolean isReady();

	/**
	 * 是否已暂停
	 */
	boolean isPaused();

	/**
	 * 是否已取消
	 */
	boolean isCancelled();

	/**
	 * 获取测试错误码
	 * 
	 * @return 错误码
	 */
	int getErrorCode();

	/**
	 * 当测试正在进行，返回true否则false
	 */
	boolean isRunning();
}
