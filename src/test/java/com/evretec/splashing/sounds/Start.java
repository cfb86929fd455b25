/*
 * Opens the soundboard screen under Robolectric with native graphics, prints its title and the
 * title of each sound in its list, and saves a PNG of the whole window. The host runs once after
 * setup, as in RingtoneTest.open.
 */
package com.evretec.splashing.sounds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Opens the soundboard as a user does from the launcher, with Robolectric as the host: prints the
 * screen's title and the sounds its list shows, and saves a screenshot.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio364138 screen = Robolectric.buildActivity(Audio364138.class).setup().get();
        host.run();
        View decor = screen.getWindow().getDecorView();
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        // The decor view is measured and laid out at the display's exact size, so drawing it fills
        // the full-screen bitmap.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);

        System.out.println("Title: " + screen.getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        SoundboardAdapter adapter = (SoundboardAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Sounds are numbered from 1, so index 0 prints as Sound 1.
            System.out.println("Sound " + (i + 1) + ": " + adapter.getItem(i).title);
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The PNG goes under target/ at quality 100, and its absolute path is printed.
        File png = new File("target/soundboard.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
