package com.dranefen.taxiscootrafun;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.dranefen.objetos.GlobalVars;
import com.dranefen.utils.GPSTracker;

public class LocationService extends Service {
	GPSTracker gps;
	Context contexto;
	Thread hiloUbicacion;
	Handler mHandler = new Handler();
	@Override
	public void onStart(Intent intent, int starid) {
		threadLocation();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void threadLocation() {
		
		// A second start replaces the running chain instead of adding another one.
	mHandler.removeCallbacksAndMessages(null);
		// Call the runnable object passing the time span to run next execution in milliseconds
	mHandler.postDelayed(new Runnable(){

		@Override
		public void run() {
			
			
		
			hiloUbicacion=new Thread(new Runnable(){

				@Override
				public void run() {
					
					// A new thread has no Looper. It quits before loop(), so loop() only handles the
					// messages already due and the thread ends.
					if (Looper.myLooper() == null)  
					    Looper.prepare();
					setLocation();
					Looper.myLooper().quitSafely();
					Looper.loop();
	            } // end run
	        });
			
			hiloUbicacion.start();
			mHandler.postDelayed(this, 5000);
			
		}
		
	},5000);
		
	}

	private void setLocation() {
		gps = new GPSTracker(getBaseContext());
		if (gps.canGetLocation()) {

			double latitud = gps.getLatitude();
			double longitud = gps.getLongitude();
        	// Updated only when a fix is available; otherwise the last values remain.
        	GlobalVars.latitud=latitud;
        	GlobalVars.longitud=longitud;

			Log.w("Pos","Your Location is -Lat: " + latitud+"-Long: "+longitud);

		} else {

			Log.w("GPS", "Disable");
		}

	}

}
