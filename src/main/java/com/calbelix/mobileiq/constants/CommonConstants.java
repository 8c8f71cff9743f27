/*
 * Shared integer codes, a timeout, task states and string keys, including the agent connection
 * keys; AssistTestConstants extends this interface and inherits all of them. dash is also declared
 * in other constant interfaces, so a class implementing two of them must qualify it with the
 * interface name, or Java reports an ambiguous reference.
 */
package com.calbelix.mobileiq.constants;

public interface CommonConstants {

    int levelOne = 1;
    int levelTwo = 2;
    int levelThree = 3;
    /**
     * 30000 is thirty seconds when read as milliseconds.
     */
    int connectTimeoutMs = 30000;

    /**
     * Four states with values 0 to 3; SpeedTestConstants also declares a stateIdle of 0, so a
     * class implementing both must qualify it.
     */
    int stateIdle = 0;
    int stateRunning = 1;
    int stateDone= 2;
    int stateFailed = 3;
    // dash
    String dash = "-";
    String loginInfoKey = "login_info";

    String updateTitleStatusKey = "key_update_title_status";
    String updateResultStatusKey = "key_update_result_status";
    String updateTaskStatusKey = "key_update_task_status";
    String verifyCodeImageKey = "key_verify_code_image";

    /**
     * 代理相关常量
     */
    String agentConnectStatusKey = "key_agent_connect_status";
    String agentUserIdKey = "key_agent_user_id";
    String agentConnectedTotalTimeKey = "key_agent_connected_total_time";
    String agentConnectedUploadTrafficKey = "key_agent_connected_upload_traffic";
    String agentConnectedDownloadTrafficKey = "key_agent_connected_download_traffic";
    String agentConnectedTimeLeftKey = "key_agent_connected_time_left";
    String agentReportCountKey = "key_agent_report_count";
    String agentLastReportTimeKey = "key_agent_last_report_time";
    String agentTasksKey = "key_agent_tasks";
    String newActionKey = "key_new_action";
    /**
     * Each option constant equals its number, 0 to 15, declared out of order; codeZero to
     * codeEight likewise equal 0 to 8.
     */
    int optionTwo=2;
    int optionThree=3;
    int optionFour=4;
    int optionFive=5;
    int optionSix=6;
    int optionZero=0;

    int optionSeven=7;
    int optionOne=1;
    int optionEight=8;

    int optionNine=9;
    int optionTen=10;
    int optionEleven=11;
    int optionTwelve=12;
    int optionThirteen=13;
    int optionFourteen=14;
    int optionFifteen=15;

    int codeZero=0;
    int codeOne=1;
    int codeTwo=2;
    int codeThree=3;
    int codeFour=4;
    int codeFive=5;
    int codeSix=6;
    int codeSeven=7;
    int codeEight=8;
}
