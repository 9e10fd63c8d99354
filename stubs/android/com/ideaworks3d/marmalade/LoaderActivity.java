// Stand-in for the Marmalade engine's activity, which hosts the game and its native side.
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;

public class LoaderActivity extends Activity {
    /** The running activity, for the extensions. */
    public static LoaderActivity m_Activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_Activity = this;
    }
}
