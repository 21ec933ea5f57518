/*
 * Empty abstract support-library Fragment base class that declares no members of its own.
 */
package com.elriza.yhb;

import android.support.v4.app.Fragment;

public abstract class CommonBase extends Fragment {
}
