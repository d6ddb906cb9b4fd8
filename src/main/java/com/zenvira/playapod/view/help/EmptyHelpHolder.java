package com.zenvira.playapod.view.help;

/**
 * Declares no fields, methods or constructors, so it holds no state.
 */
public final class EmptyHelpHolder {}
