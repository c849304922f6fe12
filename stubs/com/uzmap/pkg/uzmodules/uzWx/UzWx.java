package com.uzmap.pkg.uzmodules.uzWx;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

/**
 * Stand-in for the APICloud engine's WeChat module: only the script callback that a page
 * registers for mini-program launches (null while none is registered).
 */
public class UzWx {

    public static UZModuleContext miniToApp;
}
