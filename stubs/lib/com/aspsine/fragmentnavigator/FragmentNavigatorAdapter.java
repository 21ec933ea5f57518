// Stand-in for the FragmentNavigator library's FragmentNavigatorAdapter (com.aspsine.fragmentnavigator):
// supplies the fragment, and its tag, for each position.
package com.aspsine.fragmentnavigator;

import android.support.v4.app.Fragment;

public interface FragmentNavigatorAdapter {

    Fragment onCreateFragment(int position);

    String getTag(int position);

    int getCount();
}
