package com.solsavel.universelivenews;

import static com.solsavel.universelivenews.TestSupport.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
        // Port 0 takes a free port, and every request goes to this stub.
        ApiServer server = new ApiServer(0, "stubs/api-data.json");
        SMJsonObjectRequest.baseUrl = server.apiUrl();
        System.out.println("API stub: " + server.apiUrl());
        MainActivity activity = start();
        // Featured rows show the sync is done; the extra 1500 ms lets logos and the other pages
        // settle.
        idleUntil(() -> ((FeaturedFragment) page(activity, 0)).papers.size() > 0);
        idleFor(1500);

        StringBuilder out = new StringBuilder("Pages: " + String.join(" | ", pageTitles(activity)));
        out.append("\nMenu: " + String.join(" | ", entries(optionsMenu(activity))));
        out.append("\nFirst page (" + pageTitles(activity).get(0) + "):");
        for (Paper paper : ((FeaturedFragment) page(activity, 0)).papers) {
            out.append("\n  ").append(paper.getTitle()).append("  ").append(paper.getLink());
        }
        System.out.println(out);

        View decor = activity.getWindow().getDecorView();
        // NATIVE graphics mode is what draws real pixels into this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create it.
        try (FileOutputStream png = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screenshot: target/screenshot.png");
        server.stop();
    }
}
