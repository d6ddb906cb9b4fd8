/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.zenvira.playapod.model;

public final class ModelPlaceholder {
}
