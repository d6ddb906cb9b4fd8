/*
 * Wraps Navigation component calls so that any exception is caught and logged through Log.e, and
 * the caller gets null or false instead of a throw. Lookup from an activity first tries a
 * NavHostFragment in the support fragment manager and then falls back to
 * Navigation.findNavController on the view id. The navigate, pop and graph helpers assume the
 * caller passes a controller from these lookups. A failed call, including one on a null
 * controller, is only logged, so callers cannot tell it happened.
 */
package com.zenvira.playapod.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

public class NavHelper {

    public static final String TAG = "NavHelper";

    /**
     * Only an AppCompatActivity gets the fragment manager path. Other activities, or a null result
     * from that path, go straight to the view-based lookup.
     */
    public static NavController findNavController(Activity activity, int navControllerViewId) {
        NavController navController = null;
        try {
            if (activity instanceof AppCompatActivity) {
                AppCompatActivity navActivity = (AppCompatActivity)activity;

                FragmentManager manager = navActivity.getSupportFragmentManager();
                navController = NavHelper.findNavController(manager,navControllerViewId);
                if (navController != null) {
                    return navController;
                }
            }

            // Navigation throws when the view has no controller; the catch turns that into a
            // logged error and a null return.
            return Navigation.findNavController(activity,navControllerViewId);
        } catch (Exception e) {
            Log.e(TAG,"Failed to find nav controller from activity: " + e.getMessage());
        }
        return null;
    }

    public static NavController findNavController(FragmentManager fragmentManager, int navControllerViewId) {
        NavController navController = null;
        try {
            // The id must name a NavHostFragment; any other fragment type throws
            // ClassCastException, which is caught and gives null.
            NavHostFragment navHost = (NavHostFragment)fragmentManager.findFragmentById(navControllerViewId);
            if (navHost != null) {
                navController = navHost.getNavController();
            }
        } catch (Exception e) {
            Log.e(TAG,"Failed to find nav controller from fragment manager: " + e.getMessage());
        }
        return navController;
    }

    public static NavController findNavController(View view) {
        NavController navController = null;
        try {
            navController = Navigation.findNavController(view);
        } catch (Exception e) {
            Log.e(TAG,"Failed to find nav controller: " + e.getMessage());
        }
        return navController;
    }

    /**
     * A bad destination id or a null controller is logged rather than thrown, and nothing tells
     * the caller.
     */
    public static void navigateTo(NavController navController, int destinationId, Bundle args, NavOptions navOptions) {
        try {
            navController.navigate(destinationId,args,navOptions);
        } catch (Exception e) {
            Log.e(TAG,"Failed to navigate: " + e.getMessage());
        }
    }

    /**
     * Returns false both when there is nowhere to go up to and when the call threw.
     */
    public static boolean navigateUp(NavController navController) {
        boolean handled = false;
        try {
            handled = navController.navigateUp();
        } catch (Exception e) {
            Log.e(TAG,"Failed to navigate up: " + e.getMessage());
        }

        return handled;
    }

    public static void popBackTo(NavController navController, int destinationId) {
        try {
            // The inclusive flag is true, so the destination itself is popped along with
            // everything above it.
            navController.popBackStack(destinationId,true);
        } catch (Exception e) {
            Log.e(TAG,"Failed to pop back stack: " + e.getMessage());
        }
    }

    /**
     * Sets the graph with no arguments for its start destination.
     */
    public static void setGraph(NavController navController, int navGraphId) {
        setGraph(navController,navGraphId,null);
    }

    public static void setGraph(NavController navController, int navGraphId, Bundle startDestinationArgs) {
        try {
            navController.setGraph(navGraphId,startDestinationArgs);
        } catch (Exception e) {
            Log.e(TAG,"Failed to set graph: " + e.getMessage());
        }
    }

}
