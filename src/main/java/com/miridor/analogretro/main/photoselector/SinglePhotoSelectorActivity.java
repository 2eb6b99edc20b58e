package com.miridor.analogretro.main.photoselector;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

/**
 * Lets the user choose one photo with the system's image picker and returns it as the result's
 * data Uri. With no picker on the device the result is OK without an intent, which the caller
 * takes as "no picker found"; a cancelled pick is RESULT_CANCELED.
 */
public class SinglePhotoSelectorActivity extends Activity {

    private static final int PICK_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(pick, PICK_REQUEST);
        } catch (ActivityNotFoundException e) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_REQUEST) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                setResult(RESULT_OK, new Intent().setData(data.getData()));
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }
}
