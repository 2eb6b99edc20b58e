/*
 * Drives the filter strips outside any activity and checks what their listeners report. The first
 * test selects and steps a FilterListView over the factory's filter items, then compares a log of
 * position, id and retap flag. The second checks taps and programmatic selection on
 * TFilterListScrollView, and the info a clicked TextureItemView hands back.
 */
package com.miridor.analogretro.commonview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.filter.bpmg.AppTestBase;
import com.miridor.analogretro.camera.adapter.FilterAdapter;
import com.sytetix.fotoproedit.view.TextureItemView;
import com.wantu.view.TFilterListScrollView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.FilterFactory;
import unnamed.FilterItem;
import unnamed.TextureInfo;
import unnamed.TextureInfoManager;

public class FilterStripTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One entry per listener call; JUnit makes a new instance for each test, so each test starts
     * with an empty log.
     */
    private final List<String> log = new ArrayList<>();

    @Test
    public void filterListReportsNewSelectionsAndRetaps() {
        FilterListView strip = new FilterListView(context, null);
        strip.setAdapter(new FilterAdapter(context, FilterFactory.getFilterItems()));
        strip.setCommonListener(new FilterListView.OnFilterClickListener() {
            @Override
            public void onFilterClicked(int position, FilterItem item, boolean clickAgain) {
                log.add(position + ":" + item.id + ":" + clickAgain);
            }
        });
        // Child 0 holds one tile per adapter item, so getChildAt(n) is the tile at position n.
        ViewGroup tiles = (ViewGroup) strip.getChildAt(0);

        // Selecting by index reports like a tap, giving 2:10002:false; tapping that same tile
        // again reports clickAgain true.
        strip.setSelectedByIndex(2);
        tiles.getChildAt(2).performClick();
        tiles.getChildAt(3).performClick();
        assertTrue(tiles.getChildAt(3).isSelected());
        strip.setItemSelectedById(10005);
        // Judging by the log, true steps forward and false back; position 5 is the last, so this
        // call adds nothing.
        strip.nextOneSelected(true); // already last: stays
        strip.nextOneSelected(false);
        strip.setSelectedByIndex(0);
        strip.nextOneSelected(false); // already first: stays
        assertEquals(Arrays.asList("2:10002:false", "2:10002:true", "3:10003:false", "5:10005:false",
                "4:10004:false", "0:10000:false"), log);
    }

    @Test
    public void editorStripsReportTaps() {
        TFilterListScrollView strip = new TFilterListScrollView(context, null);
        Bitmap thumb = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        for (String name : new String[]{"OR", "Grey", "Sepia"}) {
            strip.addFilterItem(thumb, name);
        }
        strip.setCallback(new TFilterListScrollView.Callback() {
            @Override
            public void onFilterSelected(int index, String name) {
                log.add(index + ":" + name);
            }
        });
        ViewGroup items = (ViewGroup) strip.getChildAt(0);
        // Both taps report, since this callback carries no retap flag.
        items.getChildAt(1).performClick();
        items.getChildAt(1).performClick();
        // The boolean decides whether the callback fires: false for index 2 logs nothing, true for
        // index 0 logs 0:OR.
        strip.setItemSelected(2, false);
        strip.setItemSelected(0, true);
        assertEquals(Arrays.asList("1:Grey", "1:Grey", "0:OR"), log);

        final TextureInfo[] picked = new TextureInfo[1];
        TextureInfo glow = TextureInfoManager.getInstance().getTextureInfos().get(1);
        TextureItemView tile = new TextureItemView(context);
        tile.setInfo(glow);
        tile.setListener(new TextureItemView.Listener() {
            @Override
            public void onTextureSelected(TextureInfo info) {
                picked[0] = info;
            }
        });
        tile.performClick();
        assertSame(glow, picked[0]);
        // The tile's second child is visible once it has been clicked.
        assertEquals(View.VISIBLE, tile.getChildAt(1).getVisibility());
    }
}
