package com.bradezo.mypassword;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import com.bradezo.mypassword.activity.MAuthHelpActivity;
import com.bradezo.mypassword.activity.MAuthLoginActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README: mvn -B -q test -Dtest=StartApp): launches MAuthLoginActivity, the
 * launcher, as a new device, prints the texts of each screen the app shows and saves pictures of
 * them under target/. Left out of the plain test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost {
    @Test
    public void start() throws Exception {
        System.out.println("replacement server: " + server.url());
        MAuthLoginActivity login = Robolectric.buildActivity(MAuthLoginActivity.class).setup().get();

        // A new device has no key: the app moves on to the tutorial.
        MAuthHelpActivity help = follow(login, MAuthHelpActivity.class);
        WebView page = help.findViewById(R.id.help_webview);
        show("tutorial (MAuthHelpActivity)", help, "target/start-tutorial.png");
        System.out.println("web page (Robolectric draws no web page): " + shadowOf(page).getLastLoadedUrl());

        // The tutorial page's close button calls MyPassword.close(); Robolectric runs no JavaScript.
        callBridge(page, "close");
        await(() -> help.isFinishing());
        show("registration (MAuthLoginActivity)", login, "target/start-login.png");
    }

    private static void show(String title, Activity activity, String picture) throws Exception {
        System.out.println("== " + title + " ==");
        System.out.print(visibleTexts(activity));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + picture + ")");
    }
}
