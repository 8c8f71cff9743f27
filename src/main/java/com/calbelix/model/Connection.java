package com.calbelix.model;

import com.calbelix.log.file.Logger;

public class Connection {
    /**
     * Values follow the Linux kernel's TCP state numbering, from 1 = ESTABLISHED to 11 = CLOSING.
     * 0 marks an unknown state.
     */
    public static final int STATE_ERROR_STATUS  = 0x00;
    public static final int STATE_ESTABLISHED   = 0x01;
    public static final int STATE_SYN_SENT      = 0x02;
    public static final int STATE_SYN_RECV      = 0x03;
    public static final int STATE_FIN_WAIT1     = 0x04;
    public static final int STATE_FIN_WAIT2     = 0x05;
    public static final int STATE_TIME_WAIT     = 0x06;
    public static final int STATE_CLOSE         = 0x07;
    public static final int STATE_CLOSE_WAIT    = 0x08;
    public static final int STATE_LAST_ACK      = 0x09;
    public static final int STATE_LISTEN        = 0x0a;
    public static final int STATE_CLOSING       = 0x0b;

    public String localAddress;
    public String remoteAddress;
    /**
     * Index 0 holds the starting counter and index 1 the ending counter. The byte count is their
     * difference.
     */
    public int    rxCounters[] = new int[2];
    public int    txCounters[] = new int[2];
    public String uid;
    public String owner;
    public String inode;
    public int state = 0x00;
    public String processName;
    public String protocol;
    
	public Connection(){
		
	}
	
    /**
     * Any state outside 0x00 to 0x0b, such as 12, is named ERROR_STATUS, the same as 0.
     */
    public String getStateName(){
    	String ret = "ERROR_STATUS";
    	switch(state)
		{
			case STATE_ERROR_STATUS: ret = "ERROR_STATUS"; break;
			case STATE_ESTABLISHED:  ret = "ESTABLISHED";  break;
			case STATE_SYN_SENT:     ret = "SYN_SENT";     break;
			case STATE_SYN_RECV:     ret = "SYN_RECV";     break;
			case STATE_FIN_WAIT1:    ret = "FIN_WAIT1";    break;
			case STATE_FIN_WAIT2:    ret = "FIN_WAIT2";    break;
			case STATE_TIME_WAIT:    ret = "TIME_WAIT";    break;
			case STATE_CLOSE:        ret = "CLOSE";        break;
			case STATE_CLOSE_WAIT:   ret = "CLOSE_WAIT";   break;
			case STATE_LAST_ACK:     ret = "LAST_ACK";     break;
			case STATE_LISTEN:       ret = "LISTEN";       break;
			case STATE_CLOSING:      ret = "CLOSING";      break;
		}
    	return ret;
    }
    
    public int getRxBytes() {
    	Logger.d("Connection", String.format("rx begin:%d end:%d", rxCounters[0], rxCounters[1]));
        // Worked number: begin 1000 and end 4500 give 3500 bytes. The result is negative if the
        // end value is below the begin value.
        return rxCounters[1] - rxCounters[0];
    }

    public int getTxBytes() {
    	Logger.d("Connection", String.format("tx begin:%d end:%d", txCounters[0], txCounters[1]));
        return txCounters[1] - txCounters[0];
    }

}
