/*
 * Native graphics mode lets the decor view draw into a real bitmap, which is written as a PNG
 * before the track list is laid out and compared with the title array.
 */
package com.ixlerel.dev7295.app665274;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the launcher screen as the app does, checks its list and controls, and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

  @Test
  public void launcherShowsControlsAndOneRowPerTrack() throws Exception {
    Audioplayer_1586768427_8966f605d4 activity = Host.start().get();

    assertEquals("Audio Player", activity.getSupportActionBar().getTitle().toString());
    for (int id : new int[] { R.id.music_controls, R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle,
        R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total }) {
      assertNotNull(activity.findViewById(id));
    }
    assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());

    View root = activity.getWindow().getDecorView();
    // Bitmap.createBitmap throws on a zero width or height, so the started window must already
    // have been laid out.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The path is relative to the working directory, and FileOutputStream fails if the target
    // folder does not exist.
    try (FileOutputStream out = new FileOutputStream(new File("target/screenshot.png"))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    String[] titles = activity.getResources().getStringArray(R.array.Audioplayer_1586768427_8966f605d4_track_titles);
    // At least one row per title; the adapter may hold more rows than the resource array lists.
    assertTrue(list.getAdapter().getItemCount() >= titles.length);
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    // A 4000-pixel height lets every row lay out, so the child count can equal the adapter count.
    list.layout(0, 0, 1080, 4000);
    assertEquals(list.getAdapter().getItemCount(), list.getChildCount());
    assertEquals(titles[0], ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

  }
}
