// The start command (README): launches the app as Android does, prints the texts of the screen that shows and writes target/start.png.
package com.garlatro.homefinance;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garlatro.homefinance.main.gui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app through Host on a fixed phone-sized screen with native graphics, prints the shown
 * activity's class name and its screen texts, then draws the window into a bitmap. If a dialog is
 * showing, it is drawn centred over a dimmed layer on the same canvas, and the picture is saved as
 * a PNG under target.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Host.start().get();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : Host.screenTexts(activity))
            System.out.println("  " + text);

        View decor = activity.getWindow().getDecorView();
        // The decor view's size follows the screen qualifier: at xxhdpi (3 px per dp) a 411dp
        // width is about 1233 px.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.save();
            // Centres the dialog on the screen: a 1233 px screen and a 1000 px wide dialog give an
            // x offset of 116.5.
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            // drawColor fills the whole clip, not just the dialog's area, so the entire screen
            // under the dialog is dimmed.
            canvas.drawColor(0x66000000);
            dialogView.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }
}
