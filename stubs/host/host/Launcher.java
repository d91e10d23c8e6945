package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part of starting the app, standing in for the device: Robolectric creates the
 * manifest's application, this starts the MAIN/LAUNCHER activity as Android does, follows the
 * activities it starts, runs the main looper and prints which activity is showing and the texts on
 * its screen. Given a file name, it also saves a PNG screenshot of that screen; given view id
 * names after it, it taps those first, one after another, on the screen that shows.
 */
public class Launcher {

    public static void main(String[] args) {
        System.setProperty("host.screenshot", args.length > 0 ? args[0] : "");
        System.setProperty("host.taps", args.length > 1 ? args[1] : "");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the launcher activity and returns the one that shows at the end of the chain. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, info.activityInfo.name);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // Intents left from earlier screens are not this launch's.
        }
        return follow(intent, null);
    }

    /** Taps the view with this id name, as a person would, and returns the screen that then shows. */
    public static Activity tap(Activity showing, String idName) throws ClassNotFoundException {
        showing.findViewById(showing.getResources().getIdentifier(idName, "id", showing.getPackageName())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), showing);
    }

    private static Activity follow(Intent intent, Activity showing) throws ClassNotFoundException {
        while (intent != null) {
            if (intent.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                Activity started = Robolectric.buildActivity(type, intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                if (!started.isFinishing()) showing = started;
            }
            // An intent without a component is meant for another app, which this host doesn't have.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return showing;
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {
        @Test
        public void start() throws Exception {
            Activity activity = launch();
            for (String idName : System.getProperty("host.taps").split("[ ,]+")) {
                if (!idName.isEmpty()) activity = tap(activity, idName);
            }
            System.out.println("Showing: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            String file = System.getProperty("host.screenshot");
            if (!file.isEmpty()) {
                int width = 1080, height = 1920;
                root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, width, height);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screenshot: " + file);
            }
        }

        private static void printTexts(View view) {
            if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
            }
        }
    }
}
