/*
 * A final class with an empty public constructor and no other members.
 */
package com.zenvira.playapod.lib;

public final class Placeholder {
    public Placeholder() {

    }
}
