/*
 * Keeps a process-wide registry of network tests by name and closes them in bulk. Registering a
 * test also attaches StateCleanupListener, so a test that reaches STATE_DESTROYED is removed from
 * the registry by instance. Registering a different test under a taken name closes the old one.
 */
package com.calbelix.mobileiq.test;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TestManager {

    /**
     * Single calls on this synchronized map are atomic, but iterating its views needs the map's
     * own lock, as removeTestInstance takes.
     */
    private Map<String, NetworkTest> registry = Collections.synchronizedMap(new HashMap<String, NetworkTest>());

    private NetworkTest.StateObserver stateListener = new StateCleanupListener();

    private static TestManager instance = null;

    private TestManager() {

    }

    public static synchronized TestManager getInstance() {
        if(null == instance)
            instance = new TestManager();
        return instance;
    }


    private boolean putTest(String name, NetworkTest value) {

        boolean result = false;
        if (!TextUtils.isEmpty(name) && null != value) {
            // Replacing an entry closes the previous test, unless the same object is registered
            // again under its name.
            NetworkTest previous = registry.put(name, value);
            if (null != previous && previous != value)
                previous.close();
            result = true;
        }

        return result;
    }

    public NetworkTest getTest(String name){
        return registry.get(name);
    }

    public void closeAll(){
        // Works on a copy because each close sets DESTROYED, whose observer removes entries from
        // the registry mid-loop.
        ArrayList<NetworkTest> clist = new ArrayList<>();
        clist.addAll(registry.values());
        for (NetworkTest value : clist){
            if(null != value)
                value.close();
        }
        registry.clear();
    }

    public boolean addTest(NetworkTest test){
        return null != test && registerTest(test.toString(), test);
    }

    public boolean registerTest(String name, NetworkTest test) {
        boolean result = false;
        if (!TextUtils.isEmpty(name) && null != test) {
            putTest(name, test);
            test.addObserver(stateListener);
            result = true;
        }
        return result;
    }

    /**
     * Removes every key mapped to this test, compared with equals, and returns the argument.
     */
    public synchronized NetworkTest removeTestInstance(NetworkTest test){
        if(null != test){
            Set<String> cKeys = new HashSet<>();
            synchronized (registry) {
                // Keys are snapshotted under the lock and then removed one at a time outside it.
                cKeys.addAll(registry.keySet());
            }
            for (String key : cKeys) {
                if (test.equals(registry.get(key)))
                    removeTest(key);
            }
        }
        return test;
    }

    public NetworkTest removeTest(String name) {
        return registry.remove(name);
    }

    private class StateCleanupListener implements NetworkTest.StateObserver{

        @Override
        public void onStateChanged(NetworkTest test, int state) {
            switch (state){
                case NetworkTest.TestStates.STATE_DESTROYED:
                    removeTestInstance(test);
                    break;
                default:
                    break;
            }
        }
    }
}
