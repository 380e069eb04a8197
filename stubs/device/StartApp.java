/*
 * The start: serves stubs/data with the vendor server stand-in, readies the stand-in device,
 * launches MainActivity under Robolectric and prints what the screen shows.
 * Run: mvn -q test -Dtest=StartApp
 */
package device;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import com.sylerix.gms.MainActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import vendor.VendorServer;

@RunWith(DeviceRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        VendorServer vendor = VendorServer.start(new File("stubs/data"));
        try {
            Device.ready();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Device.runUntil(Device::isIdle);
            System.out.println("== " + activity.getTitle() + " ==");
            print(activity.findViewById(android.R.id.content));
        } finally {
            vendor.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            System.out.println("[ " + ((Button) view).getText() + " ]" + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
