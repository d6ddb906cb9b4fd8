/*
 * Declares an empty final class in the navigation package, with no members.
 */
package com.zenvira.playapod.view.navigation;

public final class NavigationConstants {}
