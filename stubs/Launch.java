/*
 * Stand-in for the device's home screen: the start. It starts MainActivity in the Android host
 * (Robolectric) as the launcher icon would, lets the main looper run, prints every text the home
 * page shows and writes the screen to target/launch.png. It asserts nothing and is no test; the
 * README's start command runs it.
 */
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import local.outlast.dev.MainActivity;
import local.outlast.dev.Screen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void start() throws Exception {
        Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("local.outlast.dev", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, icon).setup().get();
        Screen.idle();
        View screen = activity.getWindow().getDecorView();
        System.out.print(Screen.texts(activity));
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/launch.png");
    }
}
