package ru.raltenor.transport;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import ru.raltenor.stubs.AndroidKeyStoreProvider;
import ru.raltenor.stubs.BankServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would: the manifest's application, then its
 * launcher activity brought to the resumed state; prints the texts on screen and saves
 * target/launch.png. The bank server stand-in starts first, and the app's bank URLs point at it.
 * Not part of the normal test run; run it with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    /** Before the app is created, which reads the server's address. */
    @BeforeClass
    public static void bankServer() throws Exception {
        System.out.println("Bank server: " + BankServer.start());
    }

    @Test
    public void launch() throws Exception {
        // This runs before anything of the activity is created, the same first step StartTest
        // takes.
        AndroidKeyStoreProvider.install();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The intent comes from the manifest's MAIN/LAUNCHER filter; with no such activity it is
        // null, and the next line turns that into a readable AssertionError.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        // The class is looked up by the name the manifest gives, so the launch follows the
        // manifest rather than a fixed class; the cast is unchecked because Class.forName returns
        // Class<?>.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible in that order, and passing the
        // launch intent lets the activity's getIntent see the intent Android would deliver.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Launched:    " + cls.getName());
        View decor = activity.getWindow().getDecorView();
        dump(decor, "  ");

        // The size comes from the layout done once setup made the activity visible; a zero width
        // or height would make createBitmap throw IllegalArgumentException.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing yields real pixels because the class runs in Robolectric's NATIVE graphics mode.
        decor.draw(new Canvas(bmp));
        // The path is relative to the working directory, whose target folder must already exist:
        // FileOutputStream does not create it and throws FileNotFoundException.
        File out = new File("target/launch.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screenshot:  " + out.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first and prints each TextInputLayout hint and each non-empty
     * TextView text; a TextInputLayout is also a ViewGroup, so its own children are visited after
     * its hint.
     */
    private static void dump(View v, String indent) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so texts inside a hidden
        // or gone container are never printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextInputLayout && ((TextInputLayout) v).getHint() != null) {
            System.out.println(indent + "TextInputLayout: " + ((TextInputLayout) v).getHint());
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) System.out.println(indent + v.getClass().getSimpleName() + ": " + t.getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // The same indent is passed down, so the listing stays flat whatever the nesting
            // depth.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent);
        }
    }
}
