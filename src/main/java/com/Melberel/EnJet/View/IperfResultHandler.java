/*
 * Handles the outcome of an iperf request started by an RssiToolDialog. A success immediately asks
 * the dialog to start another run with the same address, duration and interval, so runs repeat
 * back to back while each one succeeds. A failure is mapped to an error code and shown as a short
 * toast.
 */
package com.Melberel.EnJet.View;

import android.widget.Toast;

import com.Melberel.EnJet.R;
import com.lorsara.util.connect2.ApiException;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.GsonRes;

class IperfResultHandler implements HttpConnectorBase.HttpResultHandler {
    final RssiToolDialog owner;
    final String address;
    final int timePeriod;
    final int interval;

    IperfResultHandler(final RssiToolDialog owner, final String address, final int timePeriod, final int interval) {
        this.owner = owner;
        this.address = address;
        this.timePeriod = timePeriod;
        this.interval = interval;
    }

    @Override
    public void onResult(Object result) {
        owner.doIperfFunc(address, timePeriod, interval);
    }

    @Override
    public void onError(Exception e) {
        // 999 is the fallback code. Both a busy connection and a GsonRes cause carrying error_code
        // 202 lead to the busy message; any other code shows the failure message naming the
        // address.
        int errorCode = 999;
        if (e instanceof ApiException) {
            if (((ApiException) e).errorType == ApiException.ExceptionType.BUSY_CONN)
                errorCode = 202;
            else if (((ApiException) e).errorCause instanceof GsonRes)
                errorCode = ((GsonRes) ((ApiException) e).errorCause).error_code;
        }

        final String toastMessage;
        if (errorCode == 202) {
            toastMessage = owner.mContext.getString(R.string.SpeedTestBusyMessage);
        } else {
            toastMessage = String.format(owner.mContext.getString(R.string.SpeedTestResultFailedMessage), address);
        }
        Toast.makeText(owner.mContext, toastMessage, Toast.LENGTH_SHORT).show();
    }
}
