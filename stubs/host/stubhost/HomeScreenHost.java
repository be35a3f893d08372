package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hd.fashion.SplashActivity;
import com.hd.fashion.tattoo.name.my.photo.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Host part of the app's start (not a test of the suite): Robolectric stands in for the device.
 * It starts the API server stand-in, launches SplashActivity, lets the home screen load its data,
 * prints what the screen shows and writes its picture to target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenHost {

    @Test
    public void start() throws Exception {
        try {
            stubserver.ApiServer.start(8765, new File("stubs/server/data"));
        } catch (java.io.UncheckedIOException e) {
            System.out.println("API server already running on port 8765");
        }
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        RecyclerView moreApps = activity.findViewById(R.id.list_more_apps);
        for (int i = 0; i < 100 && (moreApps.getAdapter() == null || moreApps.getAdapter().getItemCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Home screen buttons:");
        int[] ids = {R.id.img_lets_start, R.id.img_my_work, R.id.img_my_ideas, R.id.img_rate, R.id.img_share,
                R.id.img_feedback, R.id.img_menu, R.id.img_video_ads, R.id.txt_privacy_policy};
        for (int id : ids) {
            View v = activity.findViewById(id);
            System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": "
                    + (v.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        }
        int count = moreApps.getAdapter() == null ? 0 : moreApps.getAdapter().getItemCount();
        System.out.println("More-apps list: " + count + " item(s)");
        for (int i = 0; i < moreApps.getChildCount(); i++) {
            System.out.println("  " + texts(moreApps.getChildAt(i)));
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/home-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(t);
            }
        }
        return sb.toString();
    }
}
