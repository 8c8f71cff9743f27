package com.calbelix.mobileiq.app.task;

import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class is a singleton registry for managing BaseView instances.
 * It provides a centralized location for storing and retrieving BaseView objects.
 */
public class ViewRegistry {

    /**
     * The singleton instance of the ViewRegistry.
     */
    private static ViewRegistry instance;

    /**
     * A map of view names to their corresponding BaseView objects.
     * This map is synchronized to ensure thread safety.
     */
    private Map<String, BaseView> views = Collections.synchronizedMap(new HashMap<String, BaseView>());

    /**
     * Private constructor to prevent instantiation of the singleton class.
     */
    private ViewRegistry() {
    }

    /**
     * Gets the singleton instance of the ViewRegistry.
     * If the instance does not exist, it is created.
     *
     * @return the singleton instance of the ViewRegistry
     */
    public static synchronized ViewRegistry getInstance() {
        // Created on first use; the synchronized method keeps two threads from making two
        // registries.
        if (instance == null) {
            instance = new ViewRegistry();
        }
        return instance;
    }

    /**
     * Stores a BaseView in the registry.
     * If the name was already taken, the given view is disposed.
     *
     * @param viewName the name of the view
     * @param view     the BaseView to be added
     * @return true if the view was added successfully, false otherwise
     */
    private boolean setView(String viewName, BaseView view) {
        // Empty or null names and null views are refused, so the map never holds them.
        if (TextUtils.isEmpty(viewName) || view == null) {
            return false;
        }
        // put replaces any view under the same name and returns the one it replaced.
        BaseView previousView = views.put(viewName, view);
        if (previousView != null && previousView != view) {
            previousView.dispose();
        }
        return true;
    }

    /**
     * Returns null when no view is stored under the name.
     */
    public BaseView getView(String viewName) {
        return views.get(viewName);
    }

    /**
     * Clears all views from the registry.
     * Each view is disposed before being removed.
     */
    public void clearViews() {
        // Every stored view is disposed before the map is emptied.
        synchronized (views) {
            for (BaseView view : views.values()) {
                if (view != null) {
                    view.dispose();
                }
            }
            views.clear();
        }
    }

    public boolean addView(BaseView view) {
        // The key is the view's toString, so two views with equal strings share one entry.
        return view != null ? putView(view.toString(), view) : false;
    }

    /**
     * Puts a BaseView in the registry with the given presenter name.
     *
     * @param presenterName the name of the presenter
     * @param view          the BaseView to be added
     * @return true if the view was added successfully, false otherwise
     */
    public boolean putView(String presenterName, BaseView view) {
        if (TextUtils.isEmpty(presenterName) || view == null) {
            return false;
        }
        return setView(presenterName, view);
    }

    /**
     * Removes every entry of the registry that holds the given view.
     *
     * @param view the BaseView to be removed
     * @return the given BaseView
     */
    public synchronized BaseView removeView(BaseView view) {
        if (view != null) {
            // Names are copied first so entries can be removed while looping.
            Set<String> names = new HashSet<String>();
            synchronized (views) {
                names.addAll(views.keySet());
            }
            for (String viewName : names) {
                // This uses equals, so a view stored under several names loses every entry.
                if (view.equals(views.get(viewName))) {
                    removeViewByName(viewName);
                }
            }
        }
        // Returns the argument whether or not anything matched, null included.
        return view;
    }

    /**
     * Removes a BaseView from the registry by its name.
     *
     * @param name the name of the view to be removed
     * @return the removed BaseView
     */
    public BaseView removeViewByName(String name) {
        // Returns null when the name was absent.
        return views.remove(name);
    }
}
