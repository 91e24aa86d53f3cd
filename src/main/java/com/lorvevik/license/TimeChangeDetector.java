/*
 * Estimates wall-clock time while ignoring clock changes made within one boot session. A shutdown
 * broadcast sets a stored flag. The next getRealTime call stores the boot instant (wall clock
 * minus elapsed realtime), and later calls correct the clock by how far that instant has moved.
 */
package com.lorvevik.license;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

public class TimeChangeDetector extends BroadcastReceiver {
	
	public static long getRealTime(Context context ) {
		long curTime = System.currentTimeMillis();
		
		final SharedPreferences s = context.getSharedPreferences("TimeChangeDetector", Context.MODE_PRIVATE);
	    // Defaulting to 1 makes the first call ever take the power-on path.
	    long shutdown = s.getLong("shutdown", 1);
	    
	    if( shutdown == 1 ){  //power on
	    	// clear flag
	    	// set bootTime
	    	SharedPreferences.Editor se = s.edit();
	    	se.putLong("shutdown", 0);
	    	long diffTime = curTime-SystemClock.elapsedRealtime();
	    	se.putLong("bootTime", diffTime );
	    	se.commit();     	
	    }else{  // same boot session: undo clock changes made since boot
	    	
	    	long diffTime =  s.getLong("bootTime", 0);
	    	long diffTime1 = curTime-SystemClock.elapsedRealtime();
	    	// Example: stored boot instant 1000; the clock is set 500 ahead, so diffTime1 is 1500
	    	// and curTime + 1000 - 1500 removes the 500.
	    	curTime = curTime + diffTime - diffTime1;
	    }
	    
	    return curTime;
	}
	public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        
        if (intentAction.equals(Intent.ACTION_SHUTDOWN)) {
        	
    	    final SharedPreferences s = context.getSharedPreferences("TimeChangeDetector", Context.MODE_PRIVATE);
    	    final SharedPreferences.Editor se = s.edit();
    	    
    	    se.putLong("shutdown", 1);
    	    se.commit();
        }
    }

	private static long deltaTm = 86400L * 1000;

}
