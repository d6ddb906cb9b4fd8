/*
 * Subclasses the library directory chooser activity; onCreate only forwards to the parent, so all
 * chooser behavior comes from the library.
 */
package com.zenvira.playapod.view.activity;

import android.os.Bundle;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

/*
   ThemedDirectoryChooser.java
   Subclass of the directory chooser activity.
 */
public class ThemedDirectoryChooser extends DirectoryChooserActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
