/*
 * Declares an empty class marked deprecated, with no fields or methods.
 */
package com.zenvira.playapod.lib.picasso;

@Deprecated
public class PicassoHelper
{
}
