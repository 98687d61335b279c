/*
 * Base Activity that refuses search requests by returning false.
 */
package ecom.android.camera;

import android.app.Activity;

public class NoSearchActivity extends Activity
{
    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
