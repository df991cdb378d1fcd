/*
 * Starts three screens under Robolectric and, for each one, prints its title followed by every
 * visible non-empty text in its view tree. It then lays the window out at 480 by 800 pixels and
 * writes it to target/ as a PNG named after the screen. Native graphics mode makes draw render
 * real pixels into the bitmap.
 */
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.test.tworldapplication.activity.card.CuteNumberActivity;
import com.test.tworldapplication.activity.card.ProductInputActivity;
import com.test.tworldapplication.activity.card.QudaoPreDetailActivity;
import com.test.tworldapplication.entity.Product;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app's screens as the host would, prints what each shows and saves a PNG of it
 * under target/. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void startScreens() throws Exception {
        // setup takes each activity through creation to a visible window, so its views are
        // inflated and its title is set before show reads them.
        show(Robolectric.buildActivity(CuteNumberActivity.class).setup().get(), "cute-number");
        // The Product goes into the intent under the "data" key before the activity is built, so
        // it is already there when setup runs onCreate.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductInputActivity.class)
                .putExtra("data", new Product("畅聊卡", "每月100分钟国内通话", "50"));
        show(Robolectric.buildActivity(ProductInputActivity.class, intent).setup().get(), "product-input");
        show(Robolectric.buildActivity(QudaoPreDetailActivity.class).setup().get(), "qudao-pre-detail");
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The title starts the line, and collect appends each text after it.
        StringBuilder texts = new StringBuilder(activity.getTitle());
        collect(root, texts);
        System.out.println(name + ": " + texts);
        // Measuring with EXACTLY and then laying out at 0,0,480,800 gives the whole tree a fixed
        // size, whatever the screen configuration; views that were never measured and laid out
        // have no size to draw into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target/ must already exist or this
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the tree depth-first. A view that is not VISIBLE is skipped together with its whole
     * subtree, so texts inside a GONE or INVISIBLE parent are left out. Each text that is kept is
     * appended behind " | ".
     */
    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
