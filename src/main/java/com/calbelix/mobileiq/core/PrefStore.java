package com.calbelix.mobileiq.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calbelix.agent.settings.ServerConfig;
import com.calbelix.libagent.core.AgentControl;

import java.util.Map;

/**
 * Until init supplies a context, every getter returns its default and every put or remove returns
 * false without writing.
 */
public class PrefStore implements AgentControl {
	private static final String TAG = PrefStore.class.getSimpleName();

	private static PrefStore instance = null;

	private Context context = null;

	public static PrefStore getInstance() {
		if (instance == null) {
			instance = new PrefStore();
		}
		return instance;
	}

	public PrefStore() {

	}

	private SharedPreferences getPreferences() {
		return context != null ? PreferenceManager
				.getDefaultSharedPreferences(context) : null;
	}

	private SharedPreferences.Editor getEditor() {
		SharedPreferences prefs = getPreferences();
		return prefs != null ? prefs.edit() : null;
	}

	public int getInt(final String key, final int defValue) {
		int value = defValue;
		if (key != null) {
			SharedPreferences prefs = getPreferences();
			value = prefs != null ? prefs.getInt(key, defValue) : defValue;
		}
		return value;
	}

	public long getLong(final String key, final long defValue) {
		long value = defValue;
		if (key != null) {
			SharedPreferences prefs = getPreferences();
			value = prefs != null ? prefs.getLong(key, defValue) : defValue;
		}
		return value;
	}

	/**
	 * The context is set before registering, so callbacks from ServerConfig can already be
	 * written.
	 */
	public void init(Context ctx) {
		context = ctx;
		ServerConfig.getInstance().setAgentCallback(this);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The callback flags are stored under these fixed keys, so readers must use the same
		// names.
		this.putBoolean("AlarmStartFromAlarm", enabled);
	}

	public boolean remove(final String key) {
		boolean ret = false;
		if (key != null) {
			SharedPreferences.Editor spe = getEditor();
			if (spe != null) {
				spe.remove(key);
				// commit writes synchronously, and its result is what the caller gets back.
				ret = spe.commit();
			}
		}
		return ret;
	}

	public boolean putString(final String key, final String val) {
		boolean ret = false;
		// A null value is rejected like a null key. Use remove to clear an entry.
		if (key != null && val != null) {
			SharedPreferences.Editor editor = getEditor();
			if (editor != null) {
				editor.putString(key, val);
				ret = editor.commit();
			}
		}
		return ret;
	}

	public boolean getBoolean(final String key, final boolean defValue) {
		boolean val = defValue;
		if (key != null) {
			SharedPreferences prefs = getPreferences();
			val = prefs != null ? prefs.getBoolean(key, defValue) : defValue;
		}
		return val;
	}

	/**
	 * Returns "" rather than null when the key is absent or null, or when there is no context.
	 */
	public String getString(final String key) {
		String val = "";
		if (key != null) {
			SharedPreferences prefs = getPreferences();
			val = prefs != null ? prefs.getString(key, "") : "";
		}
		return val;
	}

	/**
	 * Before init this returns null, not an empty map.
	 */
	public Map<String, ?> getAll() {
		Map<String, ?> ret;
		SharedPreferences prefs = getPreferences();
		ret = prefs != null ? prefs.getAll() : null;
		return ret;
	}

	@Override
	public void setPaused(boolean paused) {
		this.putBoolean("AlarmSleep", paused);
	}

	public boolean putInt(final String key, final int val) {
		boolean ret = false;
		if (key != null) {
			SharedPreferences.Editor editor = getEditor();
			if (editor != null) {
				editor.putInt(key, val);
				ret = editor.commit();
			}
		}
		return ret;
	}

	public boolean putLong(final String key, final long val) {
		boolean ret = false;
		if (key != null) {
			SharedPreferences.Editor editor = getEditor();
			if (editor != null) {
				editor.putLong(key, val);
				ret = editor.commit();
			}
		}
		return ret;
	}

	public boolean putBoolean(final String key, final boolean val) {
		boolean ret = false;
		if (key != null) {
			SharedPreferences.Editor editor = getEditor();
			if (editor != null) {
				editor.putBoolean(key, val);
				ret = editor.commit();
			}
		}
		return ret;
	}

	@Override
	public void setRunning(boolean value) {
		this.putBoolean("IsRegiste", value);
	}
}
