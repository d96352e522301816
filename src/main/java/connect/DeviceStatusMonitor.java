/*
 * Produces simulated local and remote speed and rate figures on a background thread and posts them
 * to an Android Handler. start runs a loop that, about once per second, sends a Message whose what
 * is callid and whose obj holds four doubles. Speeds change every round, while rates are held
 * between refreshes. stop clears the volatile flag and waits for the loop to finish.
 */
package connect;

import android.os.Handler;
import android.os.Message;

import java.util.Random;

public class DeviceStatusMonitor {
    private static final String TAG = DeviceStatusMonitor.class.getSimpleName();

    private static final boolean DEBUG = false;
    private static final int BASE = 100;
    private static final int PAUSE_MS = 1000;

    private Thread loop = null;
    private String ip;
    private int port;
    private Handler callback;
    /**
     * Volatile so the loop sees the write made by stop; start returns early while it is true.
     */
    private volatile boolean isRunning = false;
    private Random rand;
    private int callid;

    public static class MonitorData {
        public final double localspeed;
        public final double remotespeed;
        public final double localrate;
        public final double remoterate;
        public MonitorData(double localspeed, double remotespeed, double localrate, double remoterate){
            this.localspeed = localspeed;
            this.remotespeed = remotespeed;
            this.localrate = localrate;
            this.remoterate = remoterate;
        }
    }

    public DeviceStatusMonitor(String ip, int port, Handler callback, int callid) {
        this.ip = ip;
        this.port = port;
        this.callback = callback;
        this.callid = callid;
        rand = new Random();
    }

    public void start(){
        if(isRunning){
            return;
        }
        isRunning = true;
        loop = new Thread(new Runnable() {
            @Override
            public void run() {
                double localrate = 0;
                double remoterate = 0;
                // Round counter. It starts at 0, so rates are drawn before the first send and the
                // initial 0 values are never posted; rounds 0, 5 and 10 draw new rates, and rounds
                // 1 to 4 reuse them.
                long flag = 0;
                while(isRunning){
                    double localspeed = getRandom(BASE);
                    double remotespeed = getRandom(BASE);
                    //rates refresh every fifth round
                    if(flag%5 == 0) {
                        localrate = getRandom(BASE);
                        remoterate = getRandom(BASE);
                    }
                    flag++;
                    MonitorData data = new MonitorData(localspeed, remotespeed, localrate, remoterate);
                    Message m = new Message();
                    m.what = callid;
                    m.obj = data;
                    callback.sendMessage(m);
                    try {
                        Thread.sleep(PAUSE_MS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });
        loop.start();
    }

    public void stop(){
        if(loop != null) {
            isRunning = false;
            if(loop.isAlive()){
                try {
                    // Blocks the caller for up to one PAUSE_MS sleep until the loop rechecks the
                    // flag.
                    loop.join();
                } catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
            loop = null;
        }
    }

    private double getRandom(int base){
        // Returns a whole number from 1 to 100 as a double; for example, nextInt giving 41 yields
        // 42.0.
        return rand.nextInt(base) + 1;
    }
}
