/*
 * Reacts to the boot-completed broadcast by clearing the "AlarmStartFromAlarm" preference and
 * starting TestAgentService. It then opens WelcomeActivity with the "AUTO" extra only if the
 * "isSystemAutoSetChecked" flag in the "assistTest" preferences is true.
 */
package com.calbelix.mobileiq.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calbelix.libagent.testagent.TestAgentService;
import com.calbelix.mobileiq.app.activity.WelcomeActivity;
import com.calbelix.mobileiq.core.PrefStore;

public class BootCompletedReceiver extends BroadcastReceiver { 
	@Override
	public void onReceive(Context context, Intent intent) 
	{  
		if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
		{
			PrefStore.getInstance().putBoolean("AlarmStartFromAlarm", false);
			
			Intent serviceMethodIntent=new Intent(context,TestAgentService.class);
			serviceMethodIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			context.startService(serviceMethodIntent);
			
			//只有在自动开机才会自动测试
			boolean autoTest = false;
			try {
				// Mode 0 is MODE_PRIVATE, and a missing key gives false, so by default no activity
				// is started.
				autoTest = context.getSharedPreferences("assistTest", 0)
						.getBoolean("isSystemAutoSetChecked", 
								  false);
			} catch (NullPointerException e) {				
				e.printStackTrace();
			}
			if(autoTest)
			{
				Intent startIntent = new Intent(context, WelcomeActivity.class);
				// The context here is a receiver context, not an activity, so a new task is
				// required to launch the activity.
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				startIntent.putExtra("AUTO", true);
				context.startActivity(startIntent); 
			}
		}
	}  
}
