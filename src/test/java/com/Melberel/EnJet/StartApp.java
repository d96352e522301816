package com.Melberel.EnJet;

import static com.Melberel.EnJet.Phone.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.fragment.DeviceConnection_NearbyFragment;
import com.Melberel.EnJet.fragment.DeviceConnection_RecentlyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import device.DeviceStandIn;

import java.net.ServerSocket;

/**
 * The start command (see README): starts the app from its launcher under Robolectric, with the
 * access point stand-in running on 127.0.0.1 and handed to the app's NSD discovery, and the
 * phone's Wi-Fi shown connected. Prints each screen reached and the device list shown. Not part
 * of the test suite (its name matches no test pattern); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {

    @Test
    public void start() throws Exception {
        int[] p = new int[3];
        try (ServerSocket s0 = new ServerSocket(0); ServerSocket s1 = new ServerSocket(0); ServerSocket s2 = new ServerSocket(0)) {
            p[0] = s0.getLocalPort(); p[1] = s1.getLocalPort(); p[2] = s2.getLocalPort();
        }
        DeviceStandIn device = new DeviceStandIn("127.0.0.1", p[0], p[1], p[2]);
        device.start();
        System.setProperty("enjet.host.port", String.valueOf(p[0]));
        System.out.println("access point stand-in: https://127.0.0.1:" + p[0]);
        Phone.wifi("Lab", true);
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Phone.app().getPackageName());
            // The first activity that resolves for MAIN/LAUNCHER inside the app's own package is
            // the entry screen; get(0) throws if none is declared.
            ResolveInfo launcher = Phone.app().getPackageManager().queryIntentActivities(launch, 0).get(0);
            launch.setClassName(Phone.app(), launcher.activityInfo.name);
            Activity screen = null;
            // Each pass builds the activity named by the intent and runs it through setup, and
            // stops once it is the device list. Otherwise it advances the looper by 4000 ms so
            // that timed hand-offs fire, then takes the next started intent. A null intent ends
            // the loop, leaving screen as the last activity built.
            while (launch != null) {
                screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
                System.out.println("screen: " + screen.getClass().getSimpleName());
                if (screen instanceof DeviceConnectionActivity)
                    break;
                idle(4000);
                launch = shadowOf(screen).getNextStartedActivity();
            }
            idle(1000);
            Phone.announce("Access_Point", "88:DC:96:74:39:BD", "ENS500-ACv2", "3.5.0.8", "127.0.0.1", p[0]);
            System.out.println("Wi-Fi: " + ((TextView) screen.findViewById(R.id.textview_device_name)).getText());
            for (Fragment tab : ((DeviceConnectionActivity) screen).getSupportFragmentManager().getFragments()) {
                if (!(tab instanceof DeviceConnection_NearbyFragment || tab instanceof DeviceConnection_RecentlyFragment))
                    continue;
                RecyclerView rows = tab.getView().findViewById(R.id.recyclerview);
                // Measuring and laying out at 480x800 gives the RecyclerView a viewport, so
                // getChildCount below counts its bound rows and not zero.
                rows.measure(0, 0);
                rows.layout(0, 0, 480, 800);
                System.out.println("device list, " + (tab instanceof DeviceConnection_NearbyFragment ? "Connected" : "All") + ": "
                        + rows.getAdapter().getItemCount() + " device(s)");
                for (int i = 0; i < rows.getChildCount(); i++)
                    System.out.println("  " + ((TextView) rows.getChildAt(i).findViewById(R.id.textview_ssidname)).getText()
                            + "  " + ((TextView) rows.getChildAt(i).findViewById(R.id.textview_ip)).getText());
            }
        } finally {
            device.stop();
            System.clearProperty("enjet.host.port");
        }
    }
}
