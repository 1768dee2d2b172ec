/*
 * Abstract support-library Fragment whose subclasses must implement setChangedLibCode.
 */
package eco.app.libropia.v2.lib.fragment;

import android.support.v4.app.Fragment;

public abstract class LibMainFragment extends Fragment
{

	public abstract void setChangedLibCode();

}
