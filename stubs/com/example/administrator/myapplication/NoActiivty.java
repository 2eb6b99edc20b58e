// Stand-in for an outside loader that ActivityCameraNew.onCreate calls; no registry serves it.
// It does nothing.
package com.example.administrator.myapplication;

import android.content.Context;

public class NoActiivty {

    public void onLoad(Context context) {
    }
}
