/*
 * Holds a single shared string constant, GLOBAL_SETTING, that other code can reference by name.
 */
package com.welrolor.mommedowns;

public class GlobalSettings {

    public static final String GLOBAL_SETTING = "todo_setting";

}
