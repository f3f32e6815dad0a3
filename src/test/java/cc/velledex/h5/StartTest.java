/*
 * Starts the app's launcher activity under Robolectric as a home screen would, collects the texts
 * of every visible TextView in its window, prints them, and checks that the first screen is
 * PrivacyActivity showing exactly 不同意 then 同意, with DataTransfer.data() returning the application
 * object.
 */
package cc.velledex.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.velledex.h5.common.DataTransfer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in its host, Robolectric, as a launcher would, and prints the screen that shows
 * and its texts (README: the start command runs this test alone).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The launcher activity, resolved from the manifest's MAIN/LAUNCHER intent and started. */
    static Activity launch() throws Exception {
        // The cast throws ClassCastException unless the manifest names MyApp as the application
        // class.
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Returns null when this package has no MAIN/LAUNCHER activity, and the next line then
        // throws NullPointerException.
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        Intent intent = new Intent(main).setClassName(app, info.activityInfo.name);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // its layout is attached to the window before the texts are read.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Walks depth first, parent before children, so texts come out in layout order; a TextView
     * counts when its own visibility is VISIBLE, even inside a hidden parent, and buttons count
     * since Button extends TextView.
     */
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void startsThePrivacyScreenWithMyApp() throws Exception {
        Activity activity = launch();
        List<String> texts = texts(activity.getWindow().getDecorView(), new ArrayList<>());
        System.out.println("Showing: " + activity.getClass().getSimpleName() + " " + texts);

        assertSame(activity.getApplication(), DataTransfer.data());
        assertEquals("PrivacyActivity", activity.getClass().getSimpleName());
        // List equality is order sensitive, so the two texts must also appear in this tree order.
        assertEquals(List.of("不同意", "同意"), texts);
    }
}
