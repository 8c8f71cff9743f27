package com.calbelix.libagent.core;

/**
 * Callback for switching the agent's enabled, paused and running states.
 */
public interface AgentControl {
    
    /**
     * 设置是否可用状态
     * 
     * @param enabled true 可用，否则，否
     */
    public void setEnabled(boolean enabled);

    /**
     * 设置是否暂停状态
     *
     * @param paused true 暂停，否则，否
     */
    public void setPaused(boolean paused);
    
    /**
     * 设置是否运行状态
     * 
     * @param running true 运行，否则，否
     */
    public void setRunning(boolean running);
    
}
