package com.calbelix.agent.constants;

public class AgentEnums {
	/**
	 * Connection state codes. Only fromValue maps an int back to a constant.
	 */
	public static enum ServerStatus {
		STATUS_SERVER_CONNECTED (1),
		STATUS_SERVER_CONNECTING (2),
		STATUS_SERVER_UNCONNECT (3);
		
		private int value = 0;
		private ServerStatus(int value) {
			this.value = value;
		}
		/**
		 * Any value other than 1 or 2, including 0 and negatives, maps to STATUS_SERVER_UNCONNECT,
		 * so this never returns null.
		 */
		public static ServerStatus fromValue(int value) {
			ServerStatus status;
			switch (value) {
			case 1:
				status = STATUS_SERVER_CONNECTED;
				break;
			case 2:
				status = STATUS_SERVER_CONNECTING;
				break;
			default:
				status = STATUS_SERVER_UNCONNECT;
				break;
			}
			return status;
		}
		public int getValue() {
			return value;
		}
	}
	
	/**
     * 代理类型
     *
     */
    public static enum AgentType {
        /**
          * 保留
         */
        AGENT_TYPE_RESERVED (0),
        /**
          * 设备测试代理
         */
        AGENT_TYPE_TRAFFIC_DEVICE (1),
        /**
          * 软件测试代理
         */
        AGENT_TYPE_TRAFFIC_SOFTWARE (2),
        /**
          * 浏览器测试代理
         */
        AGENT_TYPE_TRAFFIC_WEB (3),
        /**
          * 测试服务器代理
         */
        AGENT_TYPE_TEST_SERVER (4),
        /**
          * 云测试平台
         */  
        AGENT_TYPE_TRAFFIC_CLOUD (5),  
        /**
          * 产品测试子系统代理
         */
        AGENT_TYPE_TEST_SUBSYSTEM (6);
        
        private int value = 0;
        private AgentType(int value) {
            this.value = value;
        }
        
        public int getValue() {
            return value;
        }
    }

    public static enum PowerMode {
        POWERSAVING(0),
        ENGINEER(1);

        private int value;

        private PowerMode(int value) {
            this.value = value;
        }

        /**
         * Values other than 0 or 1 fall back to POWERSAVING, so this never returns null.
         */
        public static PowerMode fromValue(int value) {
            PowerMode result = POWERSAVING;
            switch (value) {
                case 0:
                    result = POWERSAVING;
                    break;
                case 1:
                    result = ENGINEER;
                    break;
            }
            return result;
        }

        public int getValue() {
            return value;
        }
    }
	
}
