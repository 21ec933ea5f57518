package com.elriza.yhb;

import android.support.v4.c.ad;

/**
 * Declares no members of its own. Being abstract, it is used only through subclasses.
 */
public abstract class CommonBase extends ad {
}
