/*
 * Polls for taxi tracking every two seconds while the service runs. onStart makes a Handler on the
 * main thread and posts a tick, and each tick starts a fresh worker thread and then posts itself
 * again. The worker skips the tick while a request is pending. When online it calls
 * ConexionServidor.trackingTaxi; when offline it stores a no-connection text in GlobalVars and
 * broadcasts "estadoTrackingMensaje". The loop flag, cleared in onDestroy, ends the chain at its
 * next tick. mensajeTaxista shows a driver message as a maximum-priority notification and brings
 * MainActivity forward with it.
 */
package com.dranefen.taxiscootrafun;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dranefen.objetos.GlobalVars;
import com.dranefen.utils.GPSTracker;
import com.dranefen.ws.Conexion;
import com.dranefen.ws.ConexionServidor;

public class TaxiTrackingService extends Service {
    private NotificationManager mNotificationManager;
    public static final int NOTIFICATION_ID = 1;
    static final String TAG = "GCMDemo";
    /**
     * Read on each tick and cleared by onDestroy; both run on the main thread, since the Handler
     * posting the tick is created in onStart.
     */
    Boolean loop = true;
    GPSTracker gps;
    Thread hiloTracking;
    Handler mHandler;
    Context contexto;

    @Override
    public void onStart(Intent intent, int startId) {

        this.mHandler = new Handler();
        threadLocation();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; the service runs only when started.
        return null;
    }

    /**
     * The first tick fires 2000 ms after the call, and later ticks follow every 2000 ms however
     * long a worker takes.
     */
    public void threadLocation() {
        //Ejecutamos la tarea cada dos segundos.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                hiloTracking = new Thread(new Runnable() {
                    // aqui empieza el cuerpo de lo que sera el hilo
                    public void run() {

                        // A new Thread has no Looper; without preparing one, Looper.myLooper()
                        // below would return null.
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }

                        // Skips the request while GlobalVars.trackingRespuestaPendiente is true, so
                        // ticks do not stack a new request on one still awaiting its answer.
                        if (!GlobalVars.trackingRespuestaPendiente) {
                            setLocation();
                        }

                        // Quits first, so loop() only handles the messages already due and the
                        // worker ends.
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    } // fin del metodo run
                });
                //Iniciamos Hilo

                if (loop) {
                    hiloTracking.start();

                    // The repost sits inside the loop check, so the chain ends at the first tick
                    // that finds loop false.
                    mHandler.postDelayed(this, 2000);
                }
            }
        }, 2000);
    }

    private void setLocation() {
        if (Conexion.isConnectingToInternet(this.getApplicationContext())) {
            ConexionServidor conexion = new ConexionServidor(TaxiTrackingService.this);
            conexion.trackingTaxi();
        }
        else{
            // Receivers read the text from GlobalVars; the broadcast carries no extras.
            GlobalVars.estadoTrackingTaxi = "No hay conexión a Internet";
            nuevoEstadoTrackingMensaje();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tick already posted is not removed; it still fires once, sees false and stops
        // without starting a worker.
        loop = false;
    }

    public void nuevoEstadoTrackingMensaje() {
        Intent localIntent;
        localIntent = new Intent("estadoTrackingMensaje");
        sendBroadcast(localIntent);
    }

    public void mensajeTrackingTaxi() {
        Intent localIntent;
        localIntent = new Intent("mensajeTrackingTaxi");
        sendBroadcast(localIntent);
    }

    public void mensajeTaxista(String lateralTaxi, String mensaje) {

        // For lateralTaxi "12" and mensaje "En camino", the stored and shown text is "12:En
        // camino".
        String msg = lateralTaxi + ":" + mensaje;

        GlobalVars.mensajeUsuario = msg;

        Log.w("Mensaje Taxista", msg);

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.logoutaxi);

        NotificationCompat.Builder mBuilder;

        mBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setLights(Color.BLUE, 500, 500)
                .setVibrate(new long[]{500, 500, 500, 500})
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(largeIcon);

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.setBigContentTitle(getString(R.string.utaxiMensaje01));
        bigText.bigText(msg);
        bigText.setSummaryText(getString(R.string.utaxiMensaje02));

        mBuilder.setStyle(bigText);

        mBuilder.setPriority(Notification.PRIORITY_MAX);

        mBuilder.setContentIntent(contentIntent);

        // The fixed id 1 makes each new message replace the previous notification instead of
        // stacking.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        // Only the bare message, without the lateral prefix, is passed to the activity.
        intentMensajeTaxista(mensaje);

    }

    public void intentMensajeTaxista(String mensaje) {
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("mensaje", mensaje);
        startActivity(intent);
    }

}
