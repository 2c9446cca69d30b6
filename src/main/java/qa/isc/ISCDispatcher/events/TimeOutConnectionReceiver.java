/*
 * Turns every broadcast it receives into a TimeOutConnectionEvent on the default EventBus. It
 * ignores the intent's action and extras.
 */
package qa.isc.ISCDispatcher.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

public class TimeOutConnectionReceiver extends BroadcastReceiver {


    public TimeOutConnectionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new TimeOutConnectionEvent());

    }

}
