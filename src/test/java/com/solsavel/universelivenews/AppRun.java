package com.solsavel.universelivenews;

import static com.solsavel.universelivenews.TestSupport.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.PagerAdapter;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.io.FileOutputStream;

import stubs.ApiServer;

/**
 * The program's start on this machine (not a test; README runs it with -Dtest=AppRun): the API
 * stub on a free port, the base-URL setting pointed at it, MainActivity launched in Robolectric,
 * then what the synced screen shows printed and a screenshot written to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        ApiServer server = new ApiServer(0, "stubs/api-data.json");
        SMJsonObjectRequest.baseUrl = server.apiUrl();
        System.out.println("API stub: " + server.apiUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> activity.viewPager.getAdapter() != null);
        idleUntil(() -> ((FeaturedFragment) page(activity, 0)).papers.size() > 0);
        idleFor(1500);

        PagerAdapter adapter = activity.viewPager.getAdapter();
        StringBuilder out = new StringBuilder("Pages:");
        for (int i = 0; i < adapter.getCount(); i++) {
            out.append(i == 0 ? " " : " | ").append(adapter.getPageTitle(i));
        }
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        out.append("\nMenu:");
        for (int i = 0; i < menu.size(); i++) {
            out.append(i == 0 ? " " : " | ").append(menu.getItem(i).getTitle());
        }
        out.append("\nFirst page (" + adapter.getPageTitle(0) + "):");
        for (Paper paper : ((FeaturedFragment) page(activity, 0)).papers) {
            out.append("\n  ").append(paper.getTitle()).append("  ").append(paper.getLink());
        }
        System.out.println(out);

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screenshot: target/screenshot.png");
        server.stop();
    }
}
