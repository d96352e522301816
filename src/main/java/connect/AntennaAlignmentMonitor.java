/*
 * Produces simulated antenna chain readings on a background thread and posts them to an Android
 * Handler. start launches a loop that, about once per second, builds a data object of four random
 * values and sends it as a Message whose what is callid. stop clears the volatile flag and waits
 * for the loop to end.
 */
package connect;

import android.os.Handler;
import android.os.Message;

import java.util.Random;

public class AntennaAlignmentMonitor {
    private static final String TAG = AntennaAlignmentMonitor.class.getSimpleName();

    private static final boolean DEBUG = false;
    private static final int BASE = 100;
    private static final int PAUSE_MS = 1000;

    private Thread loop = null;
    private String ip;
    private int port;
    private Handler callback;
    /**
     * Volatile so the loop thread sees the write made by stop; it also blocks a second start while
     * a loop is running.
     */
    private volatile boolean isRunning = false;
    private Random rand;
    private int callid;

    public static class AntennaAlignmentMonitorData {
        public final int txChain0;
        public final int txChain1;
        public final int rxChain0;
        public final int rxChain1;
        public AntennaAlignmentMonitorData(int txChain0, int txChain1, int rxChain0, int rxChain1){
            this.txChain0 = txChain0;
            this.txChain1 = txChain1;
            this.rxChain0 = rxChain0;
            this.rxChain1 = rxChain1;
        }
    }

    public AntennaAlignmentMonitor(String ip, int port, Handler callback, int callid) {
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
                while(isRunning){
                    int txChain0 = getRandom(BASE);
                    int txChain1 = getRandom(BASE);
                    int rxChain0 = getRandom(BASE);
                    int rxChain1 = getRandom(BASE);
                    AntennaAlignmentMonitorData data = new AntennaAlignmentMonitorData(txChain0, txChain1, rxChain0, rxChain1);
                    Message m = new Message();
                    m.what = callid;
                    m.obj = data;
                    callback.sendMessage(m);
                    try {
                        Thread.sleep(PAUSE_MS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt ends the loop at once, even while isRunning is still true.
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
                    // Blocks the caller until the loop notices the flag, which can take up to one
                    // PAUSE_MS sleep.
                    loop.join();
                } catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
            loop = null;
        }
    }

    private int getRandom(int base){
        // nextInt(100) yields 0 to 99, so with BASE 100 each reading is 1 to 100.
        return rand.nextInt(base) + 1;
    }
}
