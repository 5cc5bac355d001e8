/*
 * Runs a taxi-hailing client on one activity: an osmdroid map whose centre is reverse-geocoded
 * into the pickup address, with panels slid over vistaPrincipal for welcome, login, registration,
 * request, waiting, favourites and history. The whereIs code records which panel is on top, and
 * onBackPressed and the tracking handler branch on it. Requests go through the Conexion* helper
 * classes, while TaxiTrackingService sends broadcasts that the two receivers route into
 * trackingTaxiMensaje. That method reads the service-id and driver lists shared in GlobalVars to
 * place driver markers, announce acceptance or arrival, and drop services no taxi took. The
 * session, pending service ids and the last quick-taxi time persist in the activity's preferences,
 * so onCreate can resume tracking and verificarTiempoTaxiRapido can limit anonymous requests.
 */
package com.dranefen.taxiscootrafun;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.dranefen.objetos.AnimacionesBase;
import com.dranefen.objetos.ConductorAsignado;
import com.dranefen.objetos.Favorito;
import com.dranefen.objetos.GlobalVars;
import com.dranefen.objetos.ListViewAdapterMensajes;
import com.dranefen.objetos.MensajeObjeto;
import com.dranefen.objetos.Servicio;
import com.dranefen.ws.Conexion;
import com.dranefen.ws.ConexionPublicidad;
import com.dranefen.ws.ConexionServidor;
import com.dranefen.ws.ConexionWSFavoritos;
import com.dranefen.ws.ConexionWSGoogle;
import com.dranefen.ws.ConexionWSHistorial;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.osmdroid.ResourceProxy;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.Overlay;

public class MainActivity extends AnimacionesBase  {
	
	/**
	 * Map view for the whole screen; its overlay list holds the touch overlay that re-geocodes the
	 * centre and one bonuspack marker per assigned driver, titled with the service id.
	 */
	private MapView myOpenMapView;
	private MapController myMapController;
    private MyLocationOverlay myLocationoverlay;
    /**
     * Geocoder results list kept as a field; no method here reads it.
     */
    List<Address> addresses;
    /**
     * Last address text given to setDireccion; the request forms copy it only when it differs from
     * the "getting address" and "no address" placeholder strings.
     */
    String direccionFinal;
    /**
     * Arrival-time label inside the Google Maps info window; set each time getInfoContents
     * inflates that window.
     */
    TextView tiempoEst;
    /**
     * True only while the request form was opened from a favourite; volverAlPanelPedirTaxi then
     * refills the form from GlobalVars.favorito instead of the map address.
     */
    boolean banderaFavorito;
    double latCentro;
    double lonCentro;
    Marker markerCenter;

    public boolean direccionLista=false;
    //Validar primera vez para no hacer el desplazamiento cuando inicia.
    boolean primeraVez=true;

	RelativeLayout vistaPrincipal; //Vista principal sobre la que cargaran todos los paneles.
	/**
	 * Set once in onCreate from verificarSesion and cleared by eventoCerrarSesion; when false, the
	 * Taxi button opens the welcome panel and setBotonTaxi disables that button after an arrival.
	 */
	public boolean isLogin;
	/**
	 * Both this flag and banderaCiudadValida must be true before the Taxi button opens the request
	 * form in eventoBtnMapa.
	 */
	public boolean banderaDireccionObtenida=false;
	public boolean banderaCiudadValida=false;
	/**
	 * Panel codes as this class sets them: 1 map, 2 welcome, 3 login, 4 registration, 5 social
	 * login, 6 request form, 7 user panel, 8 edit profile, 9 waiting panel, 10 favourites, 11
	 * history list, 12 history detail, 13 address confirmation, 14 password recovery.
	 */
	public String whereIs; // Saber como se sobreponen los paneles.
    /**
     * Last view built by the Google Maps info-window adapter; setTiempoEstimadoDeLlegada and
     * setFotoTaxista write into it and catch the exception thrown while it is still null.
     */
    View contentInfoWindow;
    Bitmap fotoConductor;
	/**
	 * Google Maps marker for the taxi; setTiempoEstimadoDeLlegada and setFotoTaxista hide and
	 * reshow its window to redraw it, and quitarMarkerTaxi removes it.
	 */
	Marker markerTaxi;
	/**
	 * True from taxiTrackingService until finalizaTaxiTracking.
	 */
	boolean estadoServicio=false;
	/**
	 * Set by notificarLlegada so onResume can show the arrival panel when the arrival came while
	 * the activity was hidden; showPopAlertLlegada clears it.
	 */
	boolean banderaNotificarLlegada=false;
	/**
	 * Non-null only between taxiTrackingService and finalizaTaxiTracking; trackingTaxiMensaje
	 * ignores broadcasts while it is null, and the user and favourites buttons and the back key
	 * are blocked while it is set.
	 */
	Intent intentTaxiTrackingService;
	/**
	 * Application context stored by registroNotificacionesPush; the background registration and
	 * registrarIdApp use it instead of the activity.
	 */
	Context context;
	SharedPreferences prefs;
	/**
	 * Push registration id; empty while none is stored for the current app version, filled by
	 * registerInBackground.
	 */
	String regid;
	GoogleCloudMessaging gcm;
	/**
	 * True between onStart/onResume and onPause/onStop; when false, notificarLlegada and
	 * notificarServicioAceptado post a status-bar notification instead of in-app feedback.
	 */
	boolean currentlyRunning;
	/**
	 * True while the arrival panel is open; onBackPressed refuses to navigate while it is set.
	 */
	boolean banderaPop=false;
	LinearLayout tablaFavoritos;
	LinearLayout tablaHistorialServicios;
	public long dif=0;
	/**
	 * Reset to -1 by finalizaTaxiTracking.
	 */
	long timer=-1;
	/**
	 * Sender id passed to gcm.register in registerInBackground.
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	AtomicInteger msgId = new AtomicInteger();

    GoogleMap.InfoWindowAdapter info;

	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Order matters here: the session is restored and push registration started before the map
        // is built, and any tracking service still running from an earlier instance is stopped so
        // tracking restarts only through the pending-service check posted at the end.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        //Inicializacion de la varible layout vistaPincipal, esta varible sera la que vaya cambiando panel por panel.
        vistaPrincipal=(RelativeLayout)findViewById(R.id.vistaPrincipal);
        // Reads the stored session into GlobalVars and asks the server for fresh client data when
        // one exists.
        isLogin=verificarSesion();
		//Verificar si el usuario esta registrado. whereis=1 mapa.
		whereIs="1";
		// Runs on every onCreate; when an id is already stored it is sent to the server again,
		// otherwise a background registration starts.
		registroNotificacionesPush();
		if(isMyServiceRunning()==true){
			Intent intentService = new Intent(getApplicationContext(), TaxiTrackingService.class);
			stopService(intentService);
		}
		/***MAPA*********************************************************************************************************/
			myOpenMapView = (MapView) findViewById(R.id.mapview);
			// Built-in zoom buttons are off; zoom comes from pinch gestures enabled just below,
			// starting at level 16.
			myOpenMapView.setBuiltInZoomControls(false);
			myMapController = (MapController) myOpenMapView.getController();
			myMapController.setZoom(16);
			myOpenMapView.setMultiTouchControls(true);
			// Tile source with zoom levels 14 to 18, 300-pixel tiles and .png images, spread over
			// four server URLs; zoom requests outside that range fall back to the nearest level
			// the source allows.
			XYTileSource freemap = new XYTileSource("MapquestOSM",
					ResourceProxy.string.mapquest_osm, 14, 18, 300, 
		             ".png", new String[] {
		             "http://otile1.mqcdn.com/tiles/1.0.0/map/",
		             "http://otile2.mqcdn.com/tiles/1.0.0/map/",
		             "http://otile3.mqcdn.com/tiles/1.0.0/map/",
		             "http://otile4.mqcdn.com/tiles/1.0.0/map/"});
			myOpenMapView.setTileSource(freemap);
			myOpenMapView.setUseDataConnection(true);
			myOpenMapView.setBuiltInZoomControls(false);
			// Draws the device position with its accuracy circle; compass and follow mode are off
			// so the user can pan away and the map stays where they leave it.
			myLocationoverlay = new MyLocationOverlay(this, myOpenMapView);
			myLocationoverlay.enableMyLocation();
			myLocationoverlay.disableCompass();
			myLocationoverlay.disableFollowLocation();
			myLocationoverlay.setDrawAccuracyEnabled(true);
			// Runs once, on the first location fix, to centre the map on the device and then
			// geocode the new centre.
			myLocationoverlay.runOnFirstFix(new Runnable() {
			    @Override
			    public void run() {
			        myMapController.animateTo(myLocationoverlay.getMyLocation());
			        // Waits 1.5 seconds, longer than the map's one-second animation, so the
			        // projection bounds below describe the final view.
			        myOpenMapView.postOnAnimationDelayed(new Runnable(){
			        	@Override
			        	public void run(){
			        		// Centre from the visible bounds, valid with north-positive latitudes
			        		// and west-negative longitudes: NE lat 4.62 and SW lat 4.60 give dY
			        		// 0.02 and centre lat 4.61; SW lon -74.10 and NE lon -74.06 give dX
			        		// 0.04 and centre lon -74.06-0.02 = -74.08.
			        		double dY=Math.abs(myOpenMapView.getProjection().getNorthEast().getLatitude())-Math.abs(myOpenMapView.getProjection().getSouthWest().getLatitude());
		        			double dX=Math.abs(myOpenMapView.getProjection().getSouthWest().getLongitude())-Math.abs(myOpenMapView.getProjection().getNorthEast().getLongitude());
		        
		        			// The centre stored in GlobalVars is what the geocoder request uses
		        			// and what new favourites take as their coordinates.
		        			GlobalVars.latitudCentro=myOpenMapView.getProjection().getSouthWest().getLatitude()+dY/2;
		        			GlobalVars.longitudCentro=myOpenMapView.getProjection().getNorthEast().getLongitude()-dX/2;
		        			//Obtener Direccion Cuando se carga el Mapa
		        			ConexionWSGoogle conexion=new ConexionWSGoogle(MainActivity.this);
		        			// Requests the address of the centre just stored; the same sequence
		        			// runs after each drag and after eventoMyLocation.
		        			conexion.obtenerDireccion();
			        	}
			        }, 1500);
			    }
			});
			/***POSICION ACTUAL*********************************************************************************************************/
			try{
				// A null last-known location makes getLatitude throw; the catch below logs it and
				// leaves GlobalVars.latitud and longitud unchanged.
				LocationManager locman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				Location current = locman.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				GlobalVars.latitud=current.getLatitude();
				GlobalVars.longitud=current.getLongitude();
				Log.w("Latitud",String.valueOf(GlobalVars.latitud));
				Log.w("Longitud",String.valueOf(GlobalVars.longitud));
			}catch(Exception e){
				Log.w("ExcepLastKnowLocation",e.toString());
			}
			/************************************************************************************************************/
		
			// Keeps GlobalVars.latitud and longitud, the destination of the route time, on the device.
			startService(new Intent(this, LocationService.class));
			// Both receivers live as long as this activity and are unregistered in onDestroy; the
			// action strings must match those TaxiTrackingService broadcasts.
			registerReceiver(broadcastTrackingTaxi, new IntentFilter("estadoTrackingMensaje"));
			registerReceiver(broadcastMensajeTrackingTaxi, new IntentFilter("mensajeTrackingTaxi"));

			// Overlay that draws nothing and only watches for the finger lifting, so each pan ends
			// with a fresh centre and address; returning false lets the map still handle the
			// gesture.
			Overlay newOverlay = new Overlay(this) {
				@Override
				protected void draw(Canvas arg0, MapView arg1, boolean arg2) {
				}

				@Override
				public boolean onTouchEvent(MotionEvent event, MapView mapView) {
					// Al soltar, obtener la direccion del centro del mapa
					if (event.getAction() == MotionEvent.ACTION_UP) {
						double dY=Math.abs(myOpenMapView.getProjection().getNorthEast().getLatitude())-Math.abs(myOpenMapView.getProjection().getSouthWest().getLatitude());
	        			double dX=Math.abs(myOpenMapView.getProjection().getSouthWest().getLongitude())-Math.abs(myOpenMapView.getProjection().getNorthEast().getLongitude());
	        
	        			GlobalVars.latitudCentro=myOpenMapView.getProjection().getSouthWest().getLatitude()+dY/2;
	        			GlobalVars.longitudCentro=myOpenMapView.getProjection().getNorthEast().getLongitude()-dX/2;
	        			ConexionWSGoogle conexion=new ConexionWSGoogle(MainActivity.this);
	        			conexion.obtenerDireccion();
					}
					return false;
				}
			};
			
			// Without a connection the touch overlay is not added, so dragging the map does not
			// geocode until removeAllOverlay adds a new one.
			if (Conexion.isConnectingToInternet(this)){
			myOpenMapView.getOverlays().add(newOverlay);
			}else{
				mensajeEstadoRegistro (getResources().getString(R.string.Sin_Internet));
			}

			
			
			//Ejecutar servicio despues de 1 segundo
	        Handler mHandler = new Handler();
	        // After one second: if service ids are stored from a previous run, they are saved back
	        // and the server is asked to resume tracking; otherwise the user is asked to enable
	        // GPS when it is off.
	        mHandler.postDelayed(new Runnable() {

	           @Override
	           public void run() {
	        	if(verificarServicioPendiente()){
	        		//Descargar Servicio pendiente
					guardarIdServicio();
	        		ConexionServidor conexion=new ConexionServidor(MainActivity.this);
					conexion.VerificarServiciotrackingTaxi();
	        	}else{
	        		Log.w("NoHayServPendi","No hay Servicios");
	        		LocationManager locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	        		// Only the GPS provider is checked; network location being on does not
	        		// suppress the panel.
	        		if ( !locManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
	        			adicionarDesdeDerecha(vistaPrincipal, R.layout.pop_activar_gps);
	        			//Abrir PANEL
	        			Log.w("GPS","OFF");
	        		}else{
	        			Log.w("GPS","ON");
	        		}
	        		
	        	}
	           }
	        }, 1000); // 1000 milisegundos=1 segundo
	}
	
	
    @Override
    protected void onNewIntent(Intent intent) {
            // Notifications reopen this activity with FLAG_ACTIVITY_SINGLE_TOP, so the existing
            // instance receives the intent here; setIntent makes later getIntent calls return it.
            Log.w(TAG,"onNewIntent");
            super.onNewIntent(intent);
            setIntent(intent);
    }
  
    @Override
    public void onResume() {
    	super.onResume();
    	  ((NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	      registroNotificacionesPush();
    	  // Shows the arrival panel that notificarLlegada could not show while the activity was
    	  // hidden.
    	  if(banderaNotificarLlegada==true){
    		  showPopAlertLlegada();
    	  }
    	  currentlyRunning = true;
    	  Log.w(TAG,"onResume");
    	  // Shows any push message stored in GlobalVars.mensajeUsuario while the activity was
    	  // away.
    	  getIntentNotificationPush();
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	currentlyRunning = true;
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	currentlyRunning = false;
    }

    @Override
    public void onPause() {
    	super.onPause();
    	currentlyRunning = false;
    }
    /*************************************************************************************************************/
  //TaxiTracking Mensaje
  	private final BroadcastReceiver broadcastTrackingTaxi = new BroadcastReceiver() {
  		@Override
  		public void onReceive(Context context, Intent intent) {
  			// Every tracking broadcast goes through trackingTaxiMensaje, which decides from
  			// whereIs and the GlobalVars flags what to do.
  			trackingTaxiMensaje();
  	   }
  	};
  	// Receptor de mensaje Aceptado. ya mostrando en el Mapa.
  	private final BroadcastReceiver broadcastMensajeTrackingTaxi = new BroadcastReceiver() {
  		@Override
  		public void onReceive(Context context, Intent intent) {
  			// mensajeTrackingTaxi shows this text only while the map is the current panel.
  			mensajeTrackingTaxi("Buscando tus otros taxis...");
  	   }
  	};
  	/*************************************************************************************************************/
    public void taxiTrackingService(){
    	// Keeps the start intent so finalizaTaxiTracking can stop the same service and so other
    	// methods can test whether tracking is active.
    	estadoServicio=true;
    	intentTaxiTrackingService = new Intent(getApplicationContext(), TaxiTrackingService.class);
		startService(intentTaxiTrackingService);
        Log.w("Warning", "Service creado");
    }
    
    /**
     * Ends tracking: borrarIdServicio clears the stored ids and resets all shared service lists,
     * the service is stopped, and every driver marker's info window is closed while the markers
     * stay on the map.
     */
    public void finalizaTaxiTracking() {
    	estadoServicio=false;
    	GlobalVars.estadoTrackingTaxi="";
    	borrarIdServicio();
    	timer=-1;
		if (intentTaxiTrackingService!=null){
			stopService(intentTaxiTrackingService);
			intentTaxiTrackingService=null;
		}
		for (int i = 0; i < myOpenMapView.getOverlays().size(); i++) {
    		  if (myOpenMapView.getOverlays().get(i) instanceof org.osmdroid.bonuspack.overlays.Marker){
    			  ((org.osmdroid.bonuspack.overlays.Marker) myOpenMapView.getOverlays().get(i)).closeInfoWindow();
    		  }
		}
		// Redraws so the closed windows disappear at once.
		myOpenMapView.invalidate();
    }
    /*************************************************************************************************************/
    //Eventos
    
    public void eventoConfigurarGPSPopActivarGPS(View v){
    	// Each event handler disables its view first so a second tap cannot run the action twice
    	// while the panel animates.
    	v.setEnabled(false);
    	removerPanelDerecho((LinearLayout) findViewById(R.id.vistaPopActivarGPS));
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivityForResult(intent,0);
    }
    public void eventoCancelarPopActivarGPS(View v){
    	v.setEnabled(false);
    	removerPanelDerecho((LinearLayout) findViewById(R.id.vistaPopActivarGPS));
    }

    public void guardarFavorito(){
    	//Guardar Favorito
    	CheckBox checkB = (CheckBox) findViewById(R.id.checkBoxAnadirfavorito);
    		// Registration uses the name, address and reference staged in GlobalVars by
    		// eventoVerificarDireccion.
    		if (checkB.isChecked()){
    			ConexionWSFavoritos conexion=new ConexionWSFavoritos(MainActivity.this);
    			conexion.registrarFavorito(GlobalVars.nombreFavorito,GlobalVars.direccionFavorito,GlobalVars.referenciaFavorito);
        	}
    }
    /**
     * Validates the e-mail before opening the confirmation pop: empty text and a failed
     * isEmailValid each show a message and re-enable the button; on success the address is kept in
     * GlobalVars.correoRecuperar for the send step.
     */
    public void eventoRecuperarContrasena(View v){
    	v.setEnabled(false);
    	EditText correo = (EditText)findViewById(R.id.editCorreo);
    	if(!correo.getText().toString().equals("")){
    		if(isEmailValid(correo.getText().toString())==true){
    			whereIs="14";
    			adicionarDesdeDerecha(vistaPrincipal, R.layout.pop_envio_recuperar_contrasena);
    			GlobalVars.correoRecuperar=correo.getText().toString();
    		}else{
    			mensajeEstadoRegistro (getResources().getString(R.string.correoNoValido));
    			v.setEnabled(true);
    		}
    	}else{
    		mensajeEstadoRegistro (getResources().getString(R.string.correoVacio));
    		v.setEnabled(true);
    	}
    }
    public void eventoCancelarPopRecuperarContrasena(View v){
    	v.setEnabled(false);
    	// Re-enables the login panel's recovery button, which stays disabled while this pop is
    	// open.
    	cambiarEstadoBoton(R.id.btnRecuperarContrasenaLogin, true);
    	removerPanelDerecho((LinearLayout) findViewById(R.id.vistaPopEnvioRecuperarContrasena)); 
    	whereIs="3";
    }
    public void eventoEnviarPopRecuperarContrasena(View v){
    	v.setEnabled(false);
    	cambiarEstadoBoton(R.id.btnRecuperarContrasenaLogin, true);
    	ConexionServidor conexion=new ConexionServidor(this);
    	// Sends the address stored by eventoRecuperarContrasena; the login panel (code 3) is
    	// current again afterwards.
    	conexion.recuperarContrasena(GlobalVars.correoRecuperar);
    	removerPanelDerecho((LinearLayout) findViewById(R.id.vistaPopEnvioRecuperarContrasena)); 
    	whereIs="3";
    }
    public void removerPop(int panel,String whereIs){
    	// Lets helper classes close a pop by view id and set the panel code in one call.
    	removerPanelDerecho((LinearLayout) findViewById(panel)); 
    	this.whereIs=whereIs;
    }
    
    //CONDUCTOR ASGINADO.
    public void setInfoWindow(ConductorAsignado conductor,Boolean AnimarCamara){
       	// Copies the driver's fields into final locals for the anonymous adapter; its
       	// getInfoContents inflates info_window and fills it from those copies, keeping the view in
       	// contentInfoWindow.
       	Log.w("InfoWindow IdServicio",conductor.getIdServicioAsignado());
    	
        	final String idServicioTaxi=conductor.getIdServicioAsignado();
        	final String nombreConductor=conductor.getNombreConductor();
        	final String telefonoConductor=conductor.getTelefonoConductor();
        	final String placaTaxi=conductor.getPlaca();
        	final String lateralTaxi=conductor.getLateral();
        	final Bitmap fotoConductor=conductor.getFotoConductor();
        	final String tiempoEstimado=conductor.getTiempoEstimadoLlegada();
        	
        	new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                            return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                            // Getting view from the layout file info_window_layout
                            View myContentView = getLayoutInflater().inflate(
                                            R.layout.info_window, null);
                            TextView nombre = (TextView) myContentView
                                            .findViewById(R.id.txtNombreConductorInfoWindow);
                            nombre.setText(nombreConductor);
                            TextView tel = (TextView) myContentView
                            		 .findViewById(R.id.txtTelefonoConductorInfoWindow);
                            tel.setText(telefonoConductor);
                            TextView placa = (TextView) myContentView
                                    .findViewById(R.id.txtPlacaVehiculoInfoWindow);
                            placa.setText(placaTaxi);
                            TextView lateral = (TextView) myContentView
                                    .findViewById(R.id.txtLateralVehiculoInfoWindow);
                            lateral.setText(lateralTaxi);
                            TextView codigoServicio = (TextView) myContentView
                                    .findViewById(R.id.txtCodigoServicioInfoWindow);
                            // The service code is shown in hexadecimal: id "255" becomes "ff"; an
                            // id that is not a decimal integer makes Integer.valueOf throw.
                            codigoServicio.setText(Integer.toHexString(Integer.valueOf(idServicioTaxi)));
                            ImageView im = (ImageView)myContentView.findViewById(R.id.imFotoConductorInfoWindow);
                            im.setImageBitmap(fotoConductor);
                            tiempoEst=(TextView)myContentView.findViewById(R.id.txtTiempoEstimadollegadaInfoWindow);
                            tiempoEst.setText(tiempoEstimado);
                            contentInfoWindow=myContentView;
                            
                            // Returning the view containing InfoWindow contents
                            return myContentView;
                    }
	        };
	        
	        // Only logs each marker in GlobalVars.markers whose title equals this service id.
	        for(int i=0;i<GlobalVars.markers.size();i++){
	        	if(GlobalVars.markers.get(i).getTitle().equals(idServicioTaxi)){
	        		Log.w("InfoWindow", "Maker:"+GlobalVars.markers.get(i).getTitle()+"Info:"+conductor.getConductorTaxiId());
	        	}
	        }
    }
    
    /**
     * Options dialog for one driver's marker; it passes itself to the cancel and message dialogs
     * so they can dismiss it together with themselves.
     */
    public void showAlertOpcionesInfoWindow(final ConductorAsignado conductor){
    	final String idConductor= conductor.getConductorTaxiId();
    	final String idServicio= conductor.getIdServicioAsignado();
    	final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		LayoutInflater inflater = getLayoutInflater();
		final View convertView = inflater.inflate(R.layout.alert_dialog_opciones_info_window, null);
		alertDialog.setView(convertView);
		
		TextView tituloInfoWindow= (TextView)convertView.findViewById(R.id.tituloOpciones);
		tituloInfoWindow.setText(getString(R.string.Opciones)+": "+conductor.getLateral());
		
		Button alertCancelarServicio = (Button) convertView.findViewById(R.id.cancelarServicioButton);
		alertCancelarServicio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Cancelar Servicio
				showAlertCancelarServicio(idServicio,alertDialog);
			}
        });    
		
		Button alertEnviarMensajeTaxista = (Button) convertView.findViewById(R.id.mensajeTaxistaButton);
		alertEnviarMensajeTaxista.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Mensaje Taxista
				showAlertMensajesTaxista(idConductor,alertDialog);
			}
        }); 
		
		Button alertCerrar = (Button) convertView.findViewById(R.id.cerrarAlert);
		alertCerrar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Cerrar alerta
				alertDialog.dismiss();
			}
        });  
		
		
		alertDialog.show();
    }
    
    public void showAlertAdicionarServicio(){
    	// The connection helper is created before the dialog so the click listener reuses it.
    	final ConexionServidor conexion=new ConexionServidor(this);
    	final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		LayoutInflater inflater = getLayoutInflater();
		final View convertView = inflater.inflate(R.layout.alert_dialog_adicionar_servicio, null);
		alertDialog.setView(convertView);
		
		//Cambiar el texto
		TextView mensajeAdicionar= (TextView)convertView.findViewById(R.id.mensajeAdicionarTaxi);
		// Asks about the last address a service was registered for; the request reuses that
		// address and its reference.
		mensajeAdicionar.setText(getString(R.string.add_taxi_pregunta)+" "+GlobalVars.ultimaDireccionRegistrada+"?");
		
		
		Button solicitarTaxi = (Button) convertView.findViewById(R.id.adicionarTaxi);
		solicitarTaxi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.w("AdicionarServicioPop",GlobalVars.ultimaDireccionRegistrada);
				conexion.solicitarTaxiAdicional(GlobalVars.ultimaDireccionRegistrada,GlobalVars.ultimaReferenciaRegistrada);
				Log.w("Solicitar Servicio","Solicitar");
				alertDialog.dismiss();
			}
        });    
		
		Button alertCerrar = (Button) convertView.findViewById(R.id.cancelarAlert);
		alertCerrar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Cerrar alerta
				alertDialog.dismiss();
			}
        });  
		
		
		alertDialog.show();
    }
    
  //Alerta Mensajes Taxista
	public void showAlertMensajesTaxista(final String idConductorTaxi,final AlertDialog alertDialogOpciones){
		Log.w("AlertMensaje",idConductorTaxi);
		// Refills the three canned messages before the adapter is built; the adapter gets both
		// dialogs and the driver id.
		cargarMensajes();
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		LayoutInflater inflater = getLayoutInflater();
		final View convertView = inflater.inflate(R.layout.alert_dialog_mensajes_usuario, null);
		alertDialog.setView(convertView);
		alertDialog.setCancelable(true);
		
		ListView listaMensajes = (ListView)convertView.findViewById(R.id.listViewMensajes);
		ListViewAdapterMensajes adapterMensajes = new ListViewAdapterMensajes(MainActivity.this,alertDialog,alertDialogOpciones,idConductorTaxi);
		listaMensajes.setAdapter(adapterMensajes);
		
		
		
		alertDialog.show();
	}
	
	/**
	 * Confirmation before cancelling one service; on confirm, both this dialog and the options
	 * dialog are closed.
	 */
	public void showAlertCancelarServicio(final String idServicio,final AlertDialog alertDialogOpciones){
    	final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	final ConexionServidor conexion=new ConexionServidor(this);
		LayoutInflater inflater = getLayoutInflater();
		final View convertView = inflater.inflate(R.layout.alert_dialog_cancelar_taxi, null);
		alertDialog.setView(convertView);
		
		//Cambiar el texto
		TextView mensajeCancelarTaxi= (TextView)convertView.findViewById(R.id.mensajeCancelarTaxi);
		mensajeCancelarTaxi.setText(getString(R.string.cancelar_taxi_pregunta));
		
		
		Button cancelarTaxi = (Button) convertView.findViewById(R.id.cancelarTaxi);
		cancelarTaxi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// cancelarServicio takes no argument, so the id is staged in
				// GlobalVars.idServicioACancelar just before the call.
				GlobalVars.idServicioACancelar=idServicio;
				conexion.cancelarServicio();
				alertDialog.dismiss();
				alertDialogOpciones.dismiss();
				Log.w("Cancelar Servicio",idServicio);
			}
        });    
		
		Button alertCerrar = (Button) convertView.findViewById(R.id.cancelarAlert);
		alertCerrar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Cerrar alerta
				alertDialog.dismiss();
			}
        });  
		
		
		alertDialog.show();
    }
	
	public void cargarMensajes(){
		// Cleared first so each opening of the messages dialog yields exactly three entries, with
		// ids "01" to "03".
		GlobalVars.mensajesUsuario.clear();
		MensajeObjeto tempMensaje0=new MensajeObjeto();
		tempMensaje0.setId("01");
		tempMensaje0.setMensaje(getString(R.string.mensaje01));
		GlobalVars.mensajesUsuario.add(tempMensaje0);
		
		MensajeObjeto tempMensaje1=new MensajeObjeto();
		tempMensaje1.setId("02");
		tempMensaje1.setMensaje(getString(R.string.mensaje02));
		GlobalVars.mensajesUsuario.add(tempMensaje1);
		
		MensajeObjeto tempMensaje2=new MensajeObjeto();
		tempMensaje2.setId("03");
		tempMensaje2.setMensaje(getString(R.string.mensaje03));
		GlobalVars.mensajesUsuario.add(tempMensaje2);
	}
    
	/**
	 * Shows the boarding button, starts the driver photo download and hides the centre pin, since
	 * the pickup point no longer follows the map.
	 */
	public void setInfoTaxista(){
    	desactivarBotonesMapa();
  		adicionarBotonAbordeDesdeDerecha(vistaPrincipal, R.layout.celda_boton_aborde,this);
    	ConexionServidor conexion=new ConexionServidor(this);
    	conexion.descargarFotoConductor(GlobalVars.urlFotoConductor);
    	Button botonTaxi=(Button)findViewById(R.id.imBotonTaxi);
    	botonTaxi.setEnabled(true);
    	ImageView imMarker = (ImageView)findViewById(R.id.imMarkerCenter);
    	imMarker.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Writes the arrival time into the last built info-window view; the catch covers the case
	 * where no window has been built yet.
	 */
	public void setTiempoEstimadoDeLlegada(String text,String idServicio){
		
			try{
				TextView tiempoEstimado=(TextView)contentInfoWindow.findViewById(R.id.txtTiempoEstimadollegadaInfoWindow);
				tiempoEstimado.setText(text);
			}catch(Exception e){
				Log.w("ExceptionContentInfoW",e.toString());
			}
			Log.w("DuracionInfoWindow",text);
		
		//Refrescar InfoWindow
			if(markerTaxi!=null){
				if(markerTaxi.isInfoWindowShown()==true){
					markerTaxi.hideInfoWindow();
					markerTaxi.showInfoWindow();
				}
			}
		}
	
   /**
    * Same redraw pattern as setTiempoEstimadoDeLlegada, for the driver photo.
    */
   public void setFotoTaxista(Bitmap bitmap){
		try{
			ImageView imagen=(ImageView)contentInfoWindow.findViewById(R.id.imFotoConductorInfoWindow);
			imagen.setImageBitmap(bitmap);
		}catch(Exception e){
			Log.w("ExceptionFotoConductor",e.toString());
		}
		
		
		//Refrescar InfoWindow
		
		if(markerTaxi!=null){
			if(markerTaxi.isInfoWindowShown()==true){
				 markerTaxi.hideInfoWindow();
				 markerTaxi.showInfoWindow();
			}
		}
	}
   
	public void animarMarkers(String latitud,String longitud,Marker marker){
	}
   
   public void configurarInfoWindowMapa(){
	    // Hides the fixed centre pin while driver markers are on the map.
	    ImageView imMarker = (ImageView)findViewById(R.id.imMarkerCenter);
    	imMarker.setVisibility(View.INVISIBLE);
   }
   
   /**
    * For each assigned driver, a service id not yet in idServiciosMarkersColocados gets a photo
    * download, a marker and an info window, and acceptance is announced once per id via
    * idsServiciosNotificadosAceptados; ids already placed only move their marker.
    */
   public void actualizarMarkers(){
	   //Hacer invisible la vista
	   configurarInfoWindowMapa();
	   
	   for (int i = 0; i < GlobalVars.conductorServicioAsignado.size(); i++) {
	    	ConductorAsignado tempConductorAsignado= GlobalVars.conductorServicioAsignado.get(i);
			if(!GlobalVars.idServiciosMarkersColocados.contains(tempConductorAsignado.getIdServicioAsignado())){
				ConexionServidor conexion=new ConexionServidor(this);
				conexion.descargarFotoConductor(tempConductorAsignado.getUrlFotoConductor());
				// Coordinates arrive as text; a non-numeric value makes Double.valueOf throw,
				// which the callers in trackingTaxiMensaje catch and log.
				addMarkerMap(myOpenMapView, Double.valueOf(tempConductorAsignado.getLatitudConductor()),Double.valueOf(tempConductorAsignado.getLongitudConductor()),GlobalVars.conductorServicioAsignado.get(i));
				GlobalVars.idServiciosMarkersColocados.add(tempConductorAsignado.getIdServicioAsignado());
				setInfoWindow(tempConductorAsignado, true);
				// The notified-id list keeps a driver whose marker is rebuilt from announcing
				// acceptance again.
				if(!GlobalVars.idsServiciosNotificadosAceptados.contains(tempConductorAsignado.getIdServicioAsignado())){
					GlobalVars.idsServiciosNotificadosAceptados.add(tempConductorAsignado.getIdServicioAsignado());
					//Notificar que ya fue Aceptado
					notificarServicioAceptado();
				}
			}else{
				actualizarPosicionMarker(tempConductorAsignado);
			}
	    }
   }
   
   public void addMarkerMap(final MapView map,double lat, double lon,final ConductorAsignado conductor){
	   // Bonuspack info window: onOpen fills the view from the conductor object captured here, so
	   // reopening the window shows that object's current values.
	   InfoWindow infoWindow=new InfoWindow(R.layout.info_window, myOpenMapView){
		 @Override 
		 public void onOpen(Object arg0) {
		 // Set's data to the view just created. 
			  TextView lateral = (TextView)getView().findViewById(R.id.txtLateralVehiculoInfoWindow);
			  TextView nombreConductor=(TextView) getView().findViewById(R.id.txtNombreConductorInfoWindow);
			  TextView placa=(TextView) getView().findViewById(R.id.txtPlacaVehiculoInfoWindow);
			  TextView codigo=(TextView) getView().findViewById(R.id.txtCodigoServicioInfoWindow);
			  TextView tiempoEstimado=(TextView) getView().findViewById(R.id.txtTiempoEstimadollegadaInfoWindow);
			  TextView telefono=(TextView) getView().findViewById(R.id.txtTelefonoConductorInfoWindow);
			  lateral.setText(conductor.getLateral());
			  nombreConductor.setText(conductor.getNombreConductor());
			  placa.setText(conductor.getPlaca());
			  // Unlike the Google Maps adapter, this window shows the service id as it is, not in
			  // hexadecimal.
			  codigo.setText(conductor.getIdServicioAsignado());
			  tiempoEstimado.setText(conductor.getTiempoEstimadoLlegada());
			  telefono.setText(conductor.getTelefonoConductor());
			  ImageView fotoConductor=(ImageView) getView().findViewById(R.id.imFotoConductorInfoWindow);
			  fotoConductor.setImageBitmap(conductor.getFotoConductor());
			  Button despliegueMenu=(Button) getView().findViewById(R.id.cancelarTaxiInfoWindow);
			  
			  // The window's button opens the options dialog for cancelling or messaging this
			  // driver.
			  despliegueMenu.setOnClickListener(new View.OnClickListener() {
			   @Override
				public void onClick(View view) {
				   showAlertOpcionesInfoWindow(conductor);
				}
			  });
		 }
		 
		 @Override
		 public void onClose() {
			 Log.w("EVENTO", "CLOSE");
		 }
	   };
	
	   org.osmdroid.bonuspack.overlays.Marker startMarker = new org.osmdroid.bonuspack.overlays.Marker(myOpenMapView);
	   startMarker.setPosition(new GeoPoint(lat, lon));
	   startMarker.setIcon(getResources().getDrawable(R.drawable.markertaxi));
	   // Anchor (0.5, 1.0) puts the bottom centre of the taxi icon on the driver's coordinate.
	   startMarker.setAnchor(0.5f, 1.0f);
	   startMarker.setInfoWindow(infoWindow);
	   // The title holds the service id; actualizarPosicionMarker and eliminarServicio find the
	   // marker by it.
	   startMarker.setTitle(conductor.getIdServicioAsignado());
	   myOpenMapView.getOverlays().add(startMarker);
	   startMarker.showInfoWindow();
	   // Asks the estimated arrival time from the driver's position; the window shows it when it
	   // reopens.
	   new ConexionWSGoogle(this).obtenerRuta(String.valueOf(lat), String.valueOf(lon), conductor.getIdServicioAsignado());
	   

 }
   
   //Remover todos los marker
   public void removeAllOverlay(MapView map){
	   // Removes every overlay, including the touch overlay and driver markers, resets
	   // GlobalVars.arrayOverlays, then adds a fresh touch overlay so dragging still geocodes the
	   // centre.
	   final List<Overlay> elementsMap= map.getOverlays();
	   map.getOverlays().removeAll(elementsMap);
	   GlobalVars.arrayOverlays = new ArrayList<>();
	   myOpenMapView.invalidate();
	   
	   Overlay newOverlay = new Overlay(this) {
			@Override
			protected void draw(Canvas arg0, MapView arg1, boolean arg2) {
			}

			@Override
			public boolean onTouchEvent(MotionEvent event, MapView mapView) {
				// Al soltar, obtener la direccion del centro del mapa
				if (event.getAction() == MotionEvent.ACTION_UP) {
					double dY=Math.abs(myOpenMapView.getProjection().getNorthEast().getLatitude())-Math.abs(myOpenMapView.getProjection().getSouthWest().getLatitude());
        			double dX=Math.abs(myOpenMapView.getProjection().getSouthWest().getLongitude())-Math.abs(myOpenMapView.getProjection().getNorthEast().getLongitude());
        
        			GlobalVars.latitudCentro=myOpenMapView.getProjection().getSouthWest().getLatitude()+dY/2;
        			GlobalVars.longitudCentro=myOpenMapView.getProjection().getNorthEast().getLongitude()-dX/2;
        			ConexionWSGoogle conexion=new ConexionWSGoogle(MainActivity.this);
        			conexion.obtenerDireccion();
				}
				return false;
			}
		};
		// Added without the connection check done in onCreate.
		myOpenMapView.getOverlays().add(newOverlay);
   }
   
   //ACTUALIZAR POSICION DEL MARKER
   public void actualizarPosicionMarker(ConductorAsignado tempConductorAsignado){
	   // Scans the overlays for the bonuspack marker titled with this service id, moves it to the
	   // driver's new coordinates and reopens its window if it was open so the window follows the
	   // marker.
	   if((myOpenMapView.getOverlays().size()>0)){
		   for (int i = 0; i < myOpenMapView.getOverlays().size(); i++) {
		      if(myOpenMapView.getOverlays().get(i) instanceof org.osmdroid.bonuspack.overlays.Marker){
		    	if(((org.osmdroid.bonuspack.overlays.Marker) myOpenMapView.getOverlays().get(i)).getTitle().equals(tempConductorAsignado.getIdServicioAsignado())){
		    		((org.osmdroid.bonuspack.overlays.Marker) myOpenMapView.getOverlays().get(i)).setPosition(new GeoPoint(Double.valueOf(tempConductorAsignado.getLatitudConductor()),Double.valueOf(tempConductorAsignado.getLongitudConductor())));
		    		if(((org.osmdroid.bonuspack.overlays.Marker) myOpenMapView.getOverlays().get(i)).isInfoWindowShown()) {
							((org.osmdroid.bonuspack.overlays.Marker) myOpenMapView.getOverlays().get(i)).closeInfoWindow();
							((org.osmdroid.bonuspack.overlays.Marker) myOpenMapView.getOverlays().get(i)).showInfoWindow();
					}
		    		myOpenMapView.invalidate();
		    	}
		      }
		}
	  }
	  
   }
   
   /**
    * Entry point of every tracking broadcast. A pending cancellation swallows one broadcast and
    * clears its flag; with no tracking intent nothing happens; otherwise the branch depends on the
    * panel (9 waiting, 1 map; other panels ignore the broadcast) and on whether
    * GlobalVars.estadoTrackingTaxi is "ACEPTADO".
    */
   public void trackingTaxiMensaje(){
	if(GlobalVars.banderaCancelacionServicio==false){
    if(intentTaxiTrackingService!=null){
	    if(whereIs.equals("9")){
			if(GlobalVars.estadoTrackingTaxi.equals("ACEPTADO")){
				// An empty GlobalVars.markers list on the waiting panel marks the first
				// acceptance: announce it, close the waiting panel, restore the Taxi button and
				// place the markers.
				if(GlobalVars.markers.isEmpty()){
					Log.w("Aceptado 9","OK");
					notificarServicioAceptado();
					// Already notified here, so actualizarMarkers does not notify them again.
					GlobalVars.idsServiciosNotificadosAceptados.addAll(GlobalVars.idsServiciosAceptados);
					volverAlMapa(R.id.vistaPanelEspera);
					desactivarBotonesMapa();
					if(isLogin==false){
						setBotonTaxi(getString(R.string.taxi), false);
					}else{
						setBotonTaxi(getString(R.string.taxi), true);
					}
		    		//Set nuevo marker
					try{
		    		actualizarMarkers();
					}catch(Exception e){
						Log.w("Error Actual",e.toString());
					}
				}
				
	    		// Arrival alarm: notify once, clear the alarm, and when no assigned driver is left
	    		// stop tracking and reset the Taxi button.
	    		if(GlobalVars.alarmaNotificarLlegada==true){
	    			notificarLlegada();
		    		GlobalVars.alarmaNotificarLlegada=false;	
		    		if(GlobalVars.conductorServicioAsignado.isEmpty()) {
                        Log.w("showPopAlertLlegada", "Ultimo Servicio StopTracking");
                        finalizaTaxiTracking();
                        if (isLogin == false) {
                            setBotonTaxi(getString(R.string.taxi), false);
                        } else {
                            setBotonTaxi(getString(R.string.taxi), true);
                        }
                    }
	    		}
	    		
	    		//Actualizar Posicion de los markers
	    		if(GlobalVars.markers.isEmpty()==false){
	    			Log.w("Actualizando Markerts","Ok");
                    try {

                        actualizarMarkers();
                    }catch(Exception e){
                        Log.w("Error Actua",e.toString());
                    }
	    		}
			}else{
				// No driver accepted: drop the unassigned ids from the registered list, vibrate
				// and report the counts; when no registered id remains, the request form returns
				// and all tracking state is reset.
				if(GlobalVars.alarmaServicioNoAsignado==true){
					Log.w("ServicioNoAsignado","Whereis9");
					removerServiciosNoAsignados();
		    		vibrarTelefono(500);
		    		GlobalVars.alarmaServicioNoAsignado=false;
		    		// With 2 unassigned ids and cantidadServicios 3 the toast reads noTaxi01 " 2 "
		    		// noTaxi02 " 3 " noTaxi03.
		    		mensajeEstadoRegistro(getString(R.string.noTaxi01)+" "+GlobalVars.idsServiciosNoAsignados.size()+" "+getString(R.string.noTaxi02)+" "+GlobalVars.cantidadServicios+" "+getString(R.string.noTaxi03));
		    		if(GlobalVars.idServiciosRegistrados.size()<1){
		    			Log.w("ServicioNoAsignado","1");
		    			volverAlPanelPedirTaxi();
                        finalizaTaxiTracking();
		    			inicializarArraysServiciosMultiples();
		    		}else if (GlobalVars.idServiciosRegistrados.size()>=1){
		    			Log.w("ServicioNoAsignado","+1");
		    		}
		    	}
			}
	    }else if(whereIs.equals("1")){
	    	if(GlobalVars.estadoTrackingTaxi.equals("ACEPTADO")){
				Log.w("Aceptado 1","OK");
				try{
				actualizarMarkers();
				Log.w("Markers Visibles", String.valueOf(GlobalVars.idServiciosMarkersColocados.size()));
				}catch(Exception e){
					Log.w("Error Actu",e.toString());
				}
				if(GlobalVars.alarmaNotificarLlegada==true){
	    			notificarLlegada();
		    		GlobalVars.alarmaNotificarLlegada=false;
		    	}
		    	if(GlobalVars.alarmaServicioNoAsignado==true){
		    		Log.w("ServicioNoAsignado","Where 1-ACEPTADO");
		    		removerServiciosNoAsignados();
		    		vibrarTelefono(500);
		    		GlobalVars.alarmaServicioNoAsignado=false;
		    		mensajeEstadoRegistro(getString(R.string.noTaxi01)+" "+GlobalVars.idsServiciosNoAsignados.size()+" "+getString(R.string.noTaxi02)+" "+GlobalVars.cantidadServicios+" "+getString(R.string.noTaxi03));
		    		Log.w("ServicioNoAsignado",GlobalVars.idServiciosRegistrados.toString());
		    		if(GlobalVars.idServiciosRegistrados.size()<1){
		    			Log.w("ServicioNoAsignado","1");
		    			finalizarServicios();
		    		}
		    	}
			}else{
				if(GlobalVars.alarmaServicioNoAsignado==true){
					Log.w("ServicioNoAsignado","Where 1 - PENDIENTE");
					removerServiciosNoAsignados();
		    		vibrarTelefono(500);
		    		GlobalVars.alarmaServicioNoAsignado=false;
		    		mensajeEstadoRegistro(getString(R.string.noTaxi01)+" "+GlobalVars.idsServiciosNoAsignados.size()+" "+getString(R.string.noTaxi02)+" "+GlobalVars.cantidadServicios+" "+getString(R.string.noTaxi03));
		    		Log.w("ServicioNoAsignado",String.valueOf(GlobalVars.idServiciosRegistrados.size()));
		    		Log.w("ServicioNoAsignado",GlobalVars.idServiciosRegistrados.toString());
		    		if(GlobalVars.idServiciosRegistrados.size()<1){
		    			Log.w("ServicioNoAsignado","Termina");
		    			finalizarServicios();
		    		}
		    	}
			}
	    }
    } 
    }else{
    	// The flag was set by cancelarTaxi; clearing it here means only the broadcast right after
    	// a cancel request is skipped.
    	GlobalVars.banderaCancelacionServicio=false;
    }
   }
   
   /**
    * Removes from idServiciosRegistrados every id that also appears in idsServiciosNoAsignados;
    * the unassigned list itself is left as is, so the toast can still count it.
    */
   public void removerServiciosNoAsignados(){
   	for (int i = 0; i < GlobalVars.idsServiciosNoAsignados.size(); i++) {
			String idServicio=GlobalVars.idsServiciosNoAsignados.get(i);
			for (int j = 0; j < GlobalVars.idServiciosRegistrados.size(); j++) {
				if(GlobalVars.idServiciosRegistrados.get(j).equals(idServicio)){
					GlobalVars.idServiciosRegistrados.remove(j);
					Log.w("ServicioNo",idServicio+"----"+GlobalVars.idServiciosRegistrados.size());
				}
			}
		}
   }
   
   //FUNCIONALIDAD VIBRAR TELEFONO
	public void vibrarTelefono(int time){
		// Vibration length in milliseconds: 500 for unassigned, 1000 for accepted, 2000 for
		// arrival.
		Vibrator vv = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		vv.vibrate(time);
	}
	//FIN VIBRAR TELEFONO
	
	public void inicializarArraysServiciosMultiples(){
		// Resets every shared tracking list and flag and sets cantidadServicios back to 1, the
		// minimum removerServicios allows; borrarIdServicio calls this, so each
		// finalizaTaxiTracking also resets this state.
		GlobalVars.markers.clear();
		GlobalVars.idServiciosMarkersColocados.clear();
		GlobalVars.idServiciosRegistrados.clear();
		GlobalVars.idsServiciosAceptados.clear();
		GlobalVars.idsServiciosIniciados.clear();
		GlobalVars.idsServiciosNoAsignados.clear();
		GlobalVars.idsServiciosCancelados.clear();
		GlobalVars.conductorServicioAsignado.clear();
		GlobalVars.idsServiciosNotificadosAceptados.clear();
		GlobalVars.idsServicios=new JSONArray();
		GlobalVars.alarmaNotificarLlegada=false;
		GlobalVars.alarmaServicioNoAsignado=false;
		GlobalVars.idServicioACancelar="";
		GlobalVars.banderaPopNotificarLlegada=false;
		GlobalVars.banderaLoader=false;
		GlobalVars.banderaCancelacionServicio=false;
		GlobalVars.cantidadServicios=1;
	}
	
    public class BackgroundSound extends AsyncTask<Void, Void, Void> {
        /**
         * One player per task instance; soundTaxiLlegada creates a new task for each sound.
         */
        private MediaPlayer mediaPlayer = new MediaPlayer();
     
        // Reproduce el sonido de aviso en segundo plano
        @Override
        protected Void doInBackground(Void... params) {
            AssetFileDescriptor afd;
            try {
                // Loads the raw sound resource and prepares the player on the background thread so
                // the UI thread is not blocked; any failure releases the player.
                afd = getApplicationContext().getResources().openRawResourceFd(R.raw.tadasoundefect);
                mediaPlayer.reset();
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
                mediaPlayer.prepare();
                mediaPlayer.setVolume(100, 100);             
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        mediaPlayer.seekTo(0);
                        mediaPlayer.start();
                    }
                });
                // Released once the sound ends.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                // The descriptor is closed once the data source has been set and the player
                // prepared.
                afd.close();
            
            } catch (Exception e) {
                mediaPlayer.release();
            }
            return null;
        }
    }
   
   public void soundTaxiLlegada() {
        // An AsyncTask can run only once, so each sound gets a fresh task.
        BackgroundSound bsound = new BackgroundSound();
        bsound.execute();

   }   
	/*************************************************************************************************************/
   //Notificacion

   
   private void notificarLlegada(){
	   //Establecer Bandera nuevo servicio.
	   banderaNotificarLlegada=true;
	   // The flag lets onResume show the arrival panel if the activity is hidden now; vibration
	   // lasts two seconds and the sound plays in the background either way.
	   vibrarTelefono(2000);
	   soundTaxiLlegada();
		// When hidden, posts an ongoing notification with id 11 that brings this same instance
		// back (FLAG_ACTIVITY_SINGLE_TOP); onResume then cancels it and shows the panel. When
		// visible, the panel opens at once.
		if(currentlyRunning == false){
			Log.w("showPopAlertLlegada","No");
			Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    // Request code 0 and no flags; the acceptance notification builds the same
		    // PendingIntent and also uses id 11, so a later notification replaces the earlier one.
		    PendingIntent contentIntent = PendingIntent.getActivity(this,0,notificationIntent,0);
		    Notification myNotification = new NotificationCompat.Builder(this)
			.setContentTitle(this.getResources().getString(R.string.app_name))
			.setContentText("Ha llegado tu Taxi!")
			.setTicker(this.getResources().getString(R.string.app_name))
			.setWhen(System.currentTimeMillis())
			.setContentIntent(contentIntent)
			.setOngoing(true)
			.setSmallIcon(R.drawable.logoutaxi).build();
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(11,myNotification);
		}else{
			Log.w("showPopAlertLlegada","Ok");
			showPopAlertLlegada();
		}

   }

   
   
   public void notificarServicioAceptado(){
	   // Acceptance feedback: a one-second vibration, a toast and the sound always, plus an
	   // ongoing notification only while the activity is hidden.
	   vibrarTelefono(1000);
	  mensajeEstadoRegistro(getResources().getString(R.string.servicio_aceptado_01));
	  
	  soundTaxiLlegada();
		if(currentlyRunning == false){
			
			Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    PendingIntent contentIntent = PendingIntent.getActivity(this,0,notificationIntent,0);
		    Notification myNotification = new NotificationCompat.Builder(this)
		    .setContentTitle(getString(R.string.app_name))
		    .setContentText(getString(R.string.servicio_aceptado_02))
		    .setTicker(getString(R.string.app_name))
		    .setWhen(System.currentTimeMillis())
		    .setContentIntent(contentIntent)
		    .setOngoing(true)
		    .setSmallIcon(R.drawable.logoutaxi).build();
		    ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(11,myNotification);
		}
		
		//Ajustar zoom para la ruta.
		setZoomGoogleMaps();
   }
   
   public void setZoomGoogleMaps(){
	   //Crear función para trazar coordenadas
	   
   }
   
   /**
    * The button text also serves as state: eventoBtnMapa compares it with the "taxi" and "cancel
    * taxi" strings to choose the action. Those two texts get 25 and 20 dip; any other text keeps
    * its current size.
    */
   public void setBotonTaxi(String texto,boolean estado){
	   Button boton=(Button) findViewById(R.id.imBotonTaxi);
	   boton.setEnabled(estado);
	   boton.setText(texto);
	   if (texto.equals(getString(R.string.taxi))) {
		   boton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		} else if(texto.equals(getString(R.string.Cancelar_Taxi))){
			boton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		}
   }
   
   /**
    * The passenger has boarded: clear the marker lists, stop tracking, reset shared state, remove
    * all map overlays and the boarding button, then restore the map controls and the Taxi button.
    */
   public void eventoAborde(View v){
	   GlobalVars.idServiciosMarkersColocados.clear();
	   GlobalVars.markers.clear();
	   finalizaTaxiTracking();
	   inicializarArraysServiciosMultiples();
	   quitarMarkerTaxi();
	   habilitarBotonesMapa();
	   regresarEstadoNormal();
	   setBotonTaxi(getString(R.string.taxi), true);
   }
   
   /**
    * Returns the map to its idle state without touching the marker lists directly;
    * regresarEstadoNormal resets them through finalizaTaxiTracking.
    */
   public void finalizarServicios(){
	   regresarEstadoNormal();
	   habilitarBotonesMapa();
	   quitarMarkerTaxi();
	   setBotonTaxi(getString(R.string.taxi), true);
   }
	
   //FIN NOTIFICACIONES
	/*************************************************************************************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	
	/************************************************************************************************************/
	
	public void eventoTrackingTaxi(){
		// The ad link stays hidden until setBannerPublicidad has an image to show.
		irAPanelEspera(R.id.vistaSolicitudTaxi);
		ocultarBotonLink();
	}
	
	public void irAPanelEspera(int panel){
		// Opened from the map, the waiting panel gets the pop backdrop and the map buttons are
		// disabled; opened from another panel, it replaces that panel.
		whereIs="9";
		if(panel==R.id.vistaPrincipal){
			desactivarBotonesMapa();
  			adicionarPanelPop(vistaPrincipal, R.layout.panel_pop,this);
  			adicionarDesdeDerecha(vistaPrincipal, R.layout.panel_espera_taxi);
		}else{
			adicionarDesdeDerecha(vistaPrincipal, R.layout.panel_espera_taxi);
  			removerPanelDerecho((LinearLayout)findViewById(panel));
		}
		
	    
	    // The loading animation is set as the background and started; the ad URLs are requested
	    // once the panel is up.
	    ImageView im = (ImageView)findViewById(R.id.imLoadingTrackingTaxi);
	    im.setBackgroundResource(R.drawable.loading_animation);
	    final AnimationDrawable frameAnimation =(AnimationDrawable)im.getBackground();

	    runOnUiThread(new Runnable(){ 
	        public void run() { 
	             frameAnimation.start();
	        }
	    });
	    TextView nombre=(TextView)findViewById(R.id.txtPanelEsperaNombre);
	    nombre.setText(GlobalVars.nombreUsuario);
	    new ConexionPublicidad(this).consultarURLSPublicidad();
	}
	
	public void eventoBtnMapa(View v){
		// Side buttons are disabled first; the branches re-enable them through
		// habilitarBotonesMapa or when the opened panel is closed.
		desactivarBotonesMapa();
		Log.w("IdBoton",String.valueOf(v.getId()));
		Log.w("Login",String.valueOf(isLogin));
		if(isLogin==false){
			//Panel Bienvenidos.
			whereIs="2";
  			adicionarPanelPop(vistaPrincipal, R.layout.panel_pop,this);
  			adicionarDesdeDerecha(vistaPrincipal, R.layout.inicio_primera_vez);
		}else{
			if(v.getId()==R.id.imBotonTaxi){
				//Si el boton se llama Taxi
				Button boton=(Button)findViewById(R.id.imBotonTaxi);
				// With the "taxi" text and an accepted service while on the map or waiting panel,
				// the button offers an additional taxi; otherwise it opens the request form if no
				// cancellation is pending and both address flags are set.
				if(boton.getText().toString().equals(getString(R.string.taxi))){
					if((whereIs.equals("1")||whereIs.equals("9"))&&GlobalVars.estadoTrackingTaxi.equals("ACEPTADO")&&isLogin==true) {
						Log.w("AdicionarTaxiCS","BotonTaxi");
						showAlertAdicionarServicio();
					}else{
						if(GlobalVars.banderaCancelacionServicio==false){
							if((banderaDireccionObtenida==true)&&(banderaCiudadValida==true))
							{
					 			whereIs="6";
					  			adicionarPanelPop(vistaPrincipal, R.layout.panel_pop,this);
					  			adicionarDesdeDerecha(vistaPrincipal, R.layout.solicitud_taxi_main);
					  			TextView addServ=(TextView) findViewById(R.id.cantidadServicios);
					  			addServ.setText(String.valueOf(GlobalVars.cantidadServicios));
					  			banderaFavorito=false;
					  			setCheckBoxFav();
					  			//Si la direccion no es vacia. Colocarla en el EditDireccion
					  			if (!direccionFinal.equals(getString(R.string.obteniendoDireccion))&&!direccionFinal.equals(getString(R.string.sinDireccion))) {
					  				EditText editDireccionFinal = (EditText) findViewById(R.id.editDireccionPedirTaxi);
					  				editDireccionFinal.setText(direccionFinal);
								}
							}
						}
						// Runs whether or not the form was opened, so the side buttons come back
						// even when the flags block the request.
						habilitarBotonesMapa();
						
					}
				}else if(boton.getText().toString().equals(getString(R.string.Cancelar_Taxi))){
					//si el boton se llama Cancelar Taxi
		    		cancelarTaxi(getString(R.string.cancelado_cliente));
				}
				
				
			}else if(v.getId()==R.id.imLogoUser){
				// The user panel and favourites open only while no tracking service is active.
				if(intentTaxiTrackingService==null){
					whereIs="7";
					//Usuario
	    			adicionarPanelPop(vistaPrincipal, R.layout.panel_pop,this);
	    			adicionarDesdeDerecha(vistaPrincipal, R.layout.panel_usuario);
	    			TextView nombre=(TextView)findViewById(R.id.txtPanelUsuarioNombre);
	    			TextView telefono=(TextView)findViewById(R.id.txtPanelUsuarioTelefono);
	    			TextView correo=(TextView)findViewById(R.id.txtPanelUsuarioCorreoElectronico);
	    			nombre.setText(GlobalVars.nombreUsuario);
	    			telefono.setText(GlobalVars.numeroTelefono);
	    			correo.setText(GlobalVars.correoUsuario);
	    			ConexionWSHistorial conexion=new ConexionWSHistorial(this);
	    			conexion.listarServiciosCliente();
				}
				
				
			}else if(v.getId()==R.id.imLogoFav){
				//Favoritos
				if(intentTaxiTrackingService==null){
				irAPanelFavoritos();
			}
				
			}else if(v.getId()==R.id.imLogoShare){
				//Compartir
			}
		}
	}
	
	/**
	 * Checking the box inserts the favourite-name cell into the request form; unchecking removes
	 * it.
	 */
	public void setCheckBoxFav(){
		CheckBox checkB = (CheckBox) findViewById(R.id.checkBoxAnadirfavorito);
		checkB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if (isChecked) {
		            // Adicionar vista nombre.
		        	adicionarNombreFavorito((LinearLayout) findViewById(R.id.vistaBloqueSolicitudTaxi), R.layout.celda_nombre_favorito,MainActivity.this);
		        } else {
		            removerNombreFavorito(findViewById(R.id.vistaCeldaNombreFavorito));
		        }
		    }
		});
	}
	
	/**
	 * The Taxi button stays enabled so a request can still be cancelled while the other buttons
	 * are off.
	 */
	public void desactivarBotonesMapa(){
		Button botonTaxi=(Button)findViewById(R.id.imBotonTaxi);
		ImageView logoFav=(ImageView)findViewById(R.id.imLogoFav);
		ImageView logoUser=(ImageView)findViewById(R.id.imLogoUser);
		ImageView logoShare=(ImageView)findViewById(R.id.imLogoShare);
		botonTaxi.setEnabled(true);
		logoFav.setEnabled(false);
		logoUser.setEnabled(false);
		logoShare.setEnabled(false);
	}
	
	public void eventoInicioSesion(View v){
		((LinearLayout)findViewById(R.id.IrAInicioSesion)).setEnabled(false);
		whereIs="3";
		adicionarDesdeDerecha(vistaPrincipal, R.layout.login);
		removerPanelDerecho((LinearLayout)findViewById(R.id.vistaMainPrimeraVez));
	}
	
	public void eventoRegistrarse(View v){
		((LinearLayout)findViewById(R.id.imIrARegistrarse)).setEnabled(false);
		whereIs="4";
		adicionarDesdeDerecha(vistaPrincipal, R.layout.registro_usuario);
		removerPanelDerecho((LinearLayout)findViewById(R.id.vistaMainPrimeraVez));
	}
	
	/**
	 * Request without an account, at most once per hour: the time is stored before the form opens,
	 * the favourite checkbox is hidden and disabled, and idUsuario becomes "0". taxiRapidoActivo
	 * keeps the service count at 1.
	 */
	public void eventoTaxiRapido(View v){
		if(verificarTiempoTaxiRapido()==false){
			guardarHoraTaxiRapido();
			whereIs="6";
			GlobalVars.taxiRapidoActivo=true;
			removerPanelDerecho((LinearLayout)findViewById(R.id.vistaMainPrimeraVez));
			adicionarDesdeDerecha(vistaPrincipal, R.layout.solicitud_taxi_main);
			TextView addServ=(TextView) findViewById(R.id.cantidadServicios);
  			addServ.setText(String.valueOf(GlobalVars.cantidadServicios));
			banderaFavorito=false;
  			setCheckBoxFav();
  			
  			if (!direccionFinal.equals(getString(R.string.obteniendoDireccion))&&!direccionFinal.equals(getString(R.string.sinDireccion))) {
  				EditText editDireccionFinal = (EditText) findViewById(R.id.editDireccionPedirTaxi);
  				editDireccionFinal.setText(direccionFinal);
			}
  			
  			CheckBox checkB = (CheckBox) findViewById(R.id.checkBoxAnadirfavorito);
  			checkB.setVisibility(View.INVISIBLE);
  			checkB.setEnabled(false);
  			
  			
  			GlobalVars.idUsuario="0";
		}else{
			mensajeEstadoRegistro ( getResources().getString(R.string.mensajeRegistro));
		}
	}
	
	public void eventoVerificarDireccion(View v){
		
		// getCurrentFocus returns null when no view has focus; the catch covers that.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		try{
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}catch(Exception e){
			Log.w("ExceHideSoft",e.toString());
		}
		
		LinearLayout pedirTaxi=(LinearLayout) findViewById(R.id.imPedirTaxi);
		pedirTaxi.setEnabled(false);
		EditText editDireccion= (EditText)findViewById(R.id.editDireccionPedirTaxi);
		EditText editReferencia= (EditText)findViewById(R.id.editReferenciaPedirTaxi);
		// The favourite-name field exists only while the checkbox cell is shown; it is read only
		// when the box is checked.
		EditText editNombreFav= (EditText)findViewById(R.id.editNombreFavoritoCeldaNombreFavorito);
		// Address and reference are both required; the values are staged in GlobalVars even
		// without a favourite, because eventoSiConfirmaDireccion sends those fields.
		if(!editDireccion.getText().toString().equals("")&&!editReferencia.getText().toString().equals("")){
			CheckBox checkB = (CheckBox) findViewById(R.id.checkBoxAnadirfavorito);
	  		if (checkB.isChecked()){
	  			if(!editNombreFav.getText().toString().equals("")){
	  				GlobalVars.nombreFavorito=editNombreFav.getText().toString();
	  				GlobalVars.direccionFavorito=editDireccion.getText().toString();
	  				GlobalVars.referenciaFavorito=editReferencia.getText().toString();
		  			irAPopVerificarDireccion();
	  			}else{
	  				mensajeEstadoRegistro ( getString(R.string.nuevoFavorito));
	  				pedirTaxi.setEnabled(true);
	  			}
	  		}else{
	  			GlobalVars.direccionFavorito=editDireccion.getText().toString();
				GlobalVars.referenciaFavorito=editReferencia.getText().toString();
	  			irAPopVerificarDireccion();
	  		}
		}else{
		//Mensaje de que todos los campos tienen que estar llenos
		mensajeEstadoRegistro ( getResources().getString(R.string.camposObligatorios));
		pedirTaxi.setEnabled(true);
		}
	}
	
	public void irAPopVerificarDireccion(){
		whereIs="13";
		CheckBox check=(CheckBox) findViewById(R.id.checkBoxAnadirfavorito);
		// The checkbox stays locked until the user confirms or rejects the address.
		check.setEnabled(false);
		adicionarDesdeDerecha(vistaPrincipal, R.layout.pop_verificar_direccion);
		((TextView) findViewById(R.id.txtVerificarDireccionDireccion)).setText(GlobalVars.direccionFavorito);
		((TextView) findViewById(R.id.textCantidadServiciosPopVerificar)).setText(String.valueOf(GlobalVars.cantidadServicios));
	}
	
	public void eventoNoConfirmaDireccion(View v){
		whereIs="6";
		v.setEnabled(false);
		// Rejection slides the pop out to the left and unlocks the request form for editing.
		removerPanelIzquierdo((LinearLayout) findViewById(R.id.vistaPopVerificarDireccion));
		((LinearLayout) findViewById(R.id.imPedirTaxi)).setEnabled(true);
		((CheckBox) findViewById(R.id.checkBoxAnadirfavorito)).setEnabled(true);
		
	}
	
	public void eventoSiConfirmaDireccion(View v){
		whereIs="6";
		v.setEnabled(false);
		removerPanelDerecho((LinearLayout) findViewById(R.id.vistaPopVerificarDireccion));
		ConexionServidor conexionServidor=new ConexionServidor(this);
		// Sends the request with the address and reference staged by eventoVerificarDireccion.
		conexionServidor.solicitarTaxi(GlobalVars.direccionFavorito,GlobalVars.referenciaFavorito);
		((LinearLayout) findViewById(R.id.imPedirTaxi)).setEnabled(true);
		((CheckBox) findViewById(R.id.checkBoxAnadirfavorito)).setEnabled(true);
		
	}
	
	public static boolean isEmailValid(String email) {
	    boolean isValid = false;

	    String expression="^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
	    CharSequence inputStr = email;

	    Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
	    Matcher matcher = pattern.matcher(inputStr);
	    if (matcher.matches()) {
	        isValid = true;
	    }
	    return isValid;
	}
	
	public void eventoLogin(View v){
		((LinearLayout)findViewById(R.id.imLoginUsuario)).setEnabled(false);
		EditText correo= (EditText)findViewById(R.id.editCorreo);
		EditText editContrasena= (EditText)findViewById(R.id.editContrasena);
		if(!correo.getText().toString().equals("")&&!editContrasena.getText().toString().equals("")){
			// The login panel id is passed as text so the helper knows which panel the login came
			// from.
			servicioLogin(correo.getText().toString(), editContrasena.getText().toString(),String.valueOf(R.id.vistaLogin));
		}else{
			mensajeEstadoRegistro(getString(R.string.camposObligatorios));
			((LinearLayout)findViewById(R.id.imLoginUsuario)).setEnabled(true);
		}
	}
	
	public void servicioLogin(String correo,String contrasena,String vistaDesde){
		ConexionServidor conexion=new ConexionServidor(this);
		conexion.loginCliente(correo, contrasena,vistaDesde);
	}
	
	public void eventoHistorialRecoridos(View v){
		((LinearLayout)findViewById(R.id.imHistoricoPanelUsuario)).setEnabled(false);
		irAPanelHistorialServicios();
	}
	
	public void setTablaHistorialServicios(){
		// Rebuilds the history list from GlobalVars.listaServicios; each cell's id is its index,
		// and its arrow hides the table and opens that service's detail panel.
		tablaHistorialServicios = (LinearLayout)findViewById(R.id.lyTablaHistorialServicios);
		tablaHistorialServicios.removeAllViews();
		for (int i = 0; i < GlobalVars.listaServicios.size(); i++) {
			LinearLayout celdaHistorial = new LinearLayout(this);
			celdaHistorial.setId(i);
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    vi.inflate(R.layout.celda_historial_favoritos, celdaHistorial);
		    TextView fecha = (TextView)celdaHistorial.findViewById(R.id.txtFechaCeldaHistorialFavoritos);
		    TextView direccion= (TextView)celdaHistorial.findViewById(R.id.txtDireccionCeldaHistorialFavoritos);
		    TextView referencia= (TextView)celdaHistorial.findViewById(R.id.txtReferenciaCeldaHistorialFavoritos);
		    
		    fecha.setText(GlobalVars.listaServicios.get(i).getFechaRegistro());
		    direccion.setText(GlobalVars.listaServicios.get(i).getDireccion());
		    referencia.setText(GlobalVars.listaServicios.get(i).getReferencia());
		    
		    //Evento onClick sobre celda Historial servicios.
		    final Servicio servicio= GlobalVars.listaServicios.get(i); 
		    ImageView im = (ImageView)celdaHistorial.findViewById(R.id.imIrInformacionServicio);
		    im.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	tablaHistorialServicios.setVisibility(View.INVISIBLE);
			    	irAPanelVistaInformacionServicio(servicio);
			    }
		    });
		    
		    tablaHistorialServicios.addView(celdaHistorial);
		    
		}
	}
	public void irAPanelVistaInformacionServicio(Servicio servicio){
		// The detail panel slides in from the right and replaces the history list.
		whereIs="12";
		((ImageView)  findViewById(R.id.imIrInformacionServicio)).setEnabled(false);
		adicionarDesdeDerecha(vistaPrincipal, R.layout.panel_vista_historial);
		removerPanelDerecho((LinearLayout)findViewById(R.id.vistaPanelHistorialServicios));
		((TextView)findViewById(R.id.txtFechaPanelVistaHistorial)).setText(servicio.getFechaRegistro());
	    ((TextView) findViewById(R.id.txtDireccionPanelVistaHistorial)).setText(servicio.getDireccion());
	    ((TextView) findViewById(R.id.txtReferenciaPanelVistaHistorial)).setText(servicio.getReferencia());
	    ((TextView) findViewById(R.id.txtNombreConductorPanelVistaHistorial)).setText(servicio.getNombreConductor());
	    ((TextView) findViewById(R.id.txtTelefonoConductorPanelVistaHistorial)).setText(servicio.getTelefonoConductor());
	    ((TextView) findViewById(R.id.txtPlacaVehiculoPanelVistaHistorial)).setText(servicio.getPlaca());
	    ((TextView) findViewById(R.id.txtLateralVehiculoPanelVistaHistorial)).setText(servicio.getLateral());
	}
	
	public void irAPanelHistorialServicios(){
		// The history table is filled after the panel is added, since its container comes from
		// that layout.
		whereIs="11";
		adicionarDesdeDerecha(vistaPrincipal, R.layout.panel_historial_servicios);
		removerPanelDerecho((LinearLayout)findViewById(R.id.vistaPanelUsuario));
		setTablaHistorialServicios();
	}
	
	public void eventoLoginredSocial(View v){
		whereIs="5";
		adicionarDesdeDerecha(vistaPrincipal, R.layout.login_red_social);
		removerPanelDerecho((LinearLayout)findViewById(R.id.vistaMainPrimeraVez));
	}
	
	public void eventoRegistrarCliente(View v){
		((LinearLayout)findViewById(R.id.imRegistrarUsuario)).setEnabled(false);
		EditText nombre= (EditText)findViewById(R.id.editRegNombre);
		EditText correo= (EditText)findViewById(R.id.editRegCorreo);
		EditText editContrasena= (EditText)findViewById(R.id.editRegContrasena);
		EditText editVcontrasena= (EditText)findViewById(R.id.editRegVerContrasena);
		EditText telefono=(EditText)findViewById(R.id.editRegTelefono);
		// Checks in order: all five fields filled, both passwords equal (if not, both are
		// cleared), then a valid e-mail; any failure re-enables the register button.
		if(!nombre.getText().toString().equals("")&&!correo.getText().toString().equals("")&&!editContrasena.getText().toString().equals("")&&!editVcontrasena.getText().toString().equals("")&&!telefono.getText().toString().equals("")){
			if(editContrasena.getText().toString().equals(editVcontrasena.getText().toString())){
				if(isEmailValid(correo.getText().toString())==true){
					ConexionServidor conexion=new ConexionServidor(this);
					conexion.registrarCliente(nombre.getText().toString(), correo.getText().toString(), editContrasena.getText().toString(), telefono.getText().toString());
				}else{
					mensajeEstadoRegistro(getString(R.string.correoNoValido));
					((LinearLayout)findViewById(R.id.imRegistrarUsuario)).setEnabled(true);
				}
			}else{
				mensajeEstadoRegistro(getString(R.string.contrasenasDiff));
				((LinearLayout)findViewById(R.id.imRegistrarUsuario)).setEnabled(true);
				editContrasena.setText("");
				editVcontrasena.setText("");
			}
		}else{
			mensajeEstadoRegistro(getString(R.string.camposObligatorios));
			((LinearLayout)findViewById(R.id.imRegistrarUsuario)).setEnabled(true);
		}
	}
	
	public void eventoAceptarActualizarInformacionUsuario(View v){
		((LinearLayout)findViewById(R.id.imAceptarActInformacionUsuario)).setEnabled(false);
		EditText nombre= (EditText) findViewById(R.id.editActNombre);
		EditText telefono=(EditText)findViewById(R.id.editActTelefono);
		// Name and phone are both required before the update is sent.
		if(!nombre.getText().toString().equals("")&&!telefono.getText().toString().equals("")){
		ConexionServidor conexion=new ConexionServidor(this);
		conexion.actualizarCliente(nombre.getText().toString(), telefono.getText().toString());
		}else{
			mensajeEstadoRegistro(getString(R.string.camposObligatorios));
			((LinearLayout)findViewById(R.id.imAceptarActInformacionUsuario)).setEnabled(true);
		}
	}
	
	public void eventoIrActualizarInformacionUsuario(View v){
		((ImageView)findViewById(R.id.imIrActInformacionUsuario)).setEnabled(false);
		whereIs="8";
		adicionarDesdeDerecha(vistaPrincipal, R.layout.panel_actualizar_informacion);
		removerPanelDerecho((LinearLayout)findViewById(R.id.vistaPanelUsuario));
		// The edit fields start with the stored profile values.
		EditText editNombre=(EditText) findViewById(R.id.editActNombre);
		EditText editTelefono=(EditText)findViewById(R.id.editActTelefono);
		editNombre.setText(GlobalVars.nombreUsuario);
		editTelefono.setText(GlobalVars.numeroTelefono);
	}
	
		
	/**
	 * Sends one cancel request per registered service id, each with the current panel code.
	 */
	public void eventoCancelarPanelEspera(View v){
		for (int i = 0; i < GlobalVars.idServiciosRegistrados.size(); i++) {
			  ConexionServidor conexion=new ConexionServidor(this);
				conexion.cancelarTaxi(whereIs,GlobalVars.idServiciosRegistrados.get(i));
		}
	}
	
	public void cancelarTaxi(String observacion){
		// The flag makes trackingTaxiMensaje skip the next broadcast; on the map the Taxi button
		// is restored at once.
		GlobalVars.banderaCancelacionServicio=true;
	   	ConexionServidor conexion=new ConexionServidor(this);
		conexion.cancelarTaxi(whereIs,observacion);
		if(whereIs.equals("1")){
			setBotonTaxi(getString(R.string.taxi), true);
		}
	}
	
	
	public void eventoGuardarFavoritos(View v){
		// Sends the whole current favourites list to the server.
		ConexionWSFavoritos conexion=new ConexionWSFavoritos(this);
		conexion.actualizarFavoritos();
	}
	
	//Centrar el mapa en la posicion actual y obtener su direccion.
	public void eventoMyLocation(View v){
		// Does nothing until the overlay has a fix; otherwise it centres and geocodes the new
		// centre after the animation, as on the first fix.
		if(myLocationoverlay.getMyLocation()!=null){
        	myMapController.animateTo(myLocationoverlay.getMyLocation());
        	myOpenMapView.postOnAnimationDelayed(new Runnable(){
            	@Override
            	public void run(){
            		double dY=Math.abs(myOpenMapView.getProjection().getNorthEast().getLatitude())-Math.abs(myOpenMapView.getProjection().getSouthWest().getLatitude());
        			double dX=Math.abs(myOpenMapView.getProjection().getSouthWest().getLongitude())-Math.abs(myOpenMapView.getProjection().getNorthEast().getLongitude());
        
        			GlobalVars.latitudCentro=myOpenMapView.getProjection().getSouthWest().getLatitude()+dY/2;
        			GlobalVars.longitudCentro=myOpenMapView.getProjection().getNorthEast().getLongitude()-dX/2;
        			ConexionWSGoogle conexion=new ConexionWSGoogle(MainActivity.this);
        			conexion.obtenerDireccion();
            	}
            }, 1500);
        	
        }
	}
  /********************************************************************************************************/
	public void toogleMapa(){
		EditText editDireccion= (EditText)findViewById(R.id.editTextDireccion);
		ImageView logoShare=(ImageView)findViewById(R.id.imLogoShare);
		ImageView logoFav=(ImageView)findViewById(R.id.imLogoFav);
		ImageView logoUser=(ImageView)findViewById(R.id.imLogoUser);
		Button botonTaxi=(Button)findViewById(R.id.imBotonTaxi);
		ImageView myLocationButton=(ImageView) findViewById(R.id.imMyLocationButton);
		// The Taxi button's visibility decides the direction: all six controls are hidden together
		// or shown together.
		if(botonTaxi.isShown()){
			botonTaxi.setVisibility(View.INVISIBLE);
			editDireccion.setVisibility(View.INVISIBLE);
			logoFav.setVisibility(View.INVISIBLE);
			logoUser.setVisibility(View.INVISIBLE);
			logoShare.setVisibility(View.INVISIBLE);
			myLocationButton.setVisibility(View.INVISIBLE);
		}else{
			botonTaxi.setVisibility(View.VISIBLE);
			editDireccion.setVisibility(View.VISIBLE);
			logoFav.setVisibility(View.VISIBLE);
			logoUser.setVisibility(View.VISIBLE);
			logoShare.setVisibility(View.VISIBLE);
			myLocationButton.setVisibility(View.VISIBLE);
		}
	}
	
	public void volverAlMapa(int panel){
		// Closes the given panel and the pop backdrop, restores the map buttons and hides the
		// keyboard; getCurrentFocus may be null, which the catch covers.
		whereIs="1";
	    removerPanelDerecho((LinearLayout)findViewById(panel));
	    removerPanelPop((LinearLayout)findViewById(R.id.vistaPanelPop),this);
	    habilitarBotonesMapa();
	    
	    //Ocultar el teclado.
	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		try{
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}catch(Exception e){
			Log.w("ExceHideSoft",e.toString());
		}
	}
	
	public void habilitarBotonesMapa(){
		ImageView logoFav=(ImageView)findViewById(R.id.imLogoFav);
		ImageView logoUser=(ImageView)findViewById(R.id.imLogoUser);
		Button botonTaxi=(Button)findViewById(R.id.imBotonTaxi);
		ImageView btnMyloc=(ImageView) findViewById(R.id.imMyLocationButton);
		// Also shows the centre pin again; the share logo is not re-enabled here.
		ImageView imMarker = (ImageView)findViewById(R.id.imMarkerCenter);
    	imMarker.setVisibility(View.VISIBLE);
		botonTaxi.setEnabled(true);
		logoFav.setEnabled(true);
		logoUser.setEnabled(true);
		btnMyloc.setEnabled(true);
	}

	/**
	 * Toast with the custom layout and long duration; used for every validation and status
	 * message.
	 */
	public void mensajeEstadoRegistro (String mensaje){
		 // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();

        // Inflate the layout into a view and configure it the way you like

        View layout = inflater.inflate(R.layout.mensaje_toas,
                (ViewGroup) findViewById(R.id.custom_toast_layout_id));
        TextView text = (TextView) layout.findViewById(R.id.mensajeToast);
        text.setText(mensaje);

        // Create a toast and set the view to your inflated view
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
	}
	
	public void mensajeTrackingTaxi(String mensaje){
		// Shown only on the map panel, short, 150 pixels above the screen centre.
		if(whereIs.equals("1")){
			// Get the layout inflater
	        LayoutInflater inflater = getLayoutInflater();
	
	        // Inflate the layout into a view and configure it the way you like
	
	        View layout = inflater.inflate(R.layout.mensaje_toas,
	                (ViewGroup) findViewById(R.id.custom_toast_layout_id));
	        TextView text = (TextView) layout.findViewById(R.id.mensajeToast);
	        text.setText(mensaje);
	
	        // Create a toast and set the view to your inflated view
	        Toast toast = new Toast(this);
	        toast.setDuration(Toast.LENGTH_SHORT);
	        toast.setView(layout);
	        toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, -150);
	        toast.show();
		}
        
	}
	
	 
	
	//marka Taxi se quita
	public void quitarMarkerTaxi(){
		// Removes the Google Maps taxi marker, every map overlay (removeAllOverlay adds back the
		// touch overlay) and the boarding button, then shows the centre pin; any exception is
		// logged.
		try{
    		if(markerTaxi!=null){
        		markerTaxi.remove();
        		markerTaxi=null;
    		}
    		 removeAllOverlay(myOpenMapView);
    		 removerPanelIzquierdo((LinearLayout)findViewById(R.id.vistaBotonAborde));
    		 ImageView imMarker = (ImageView)findViewById(R.id.imMarkerCenter);
        	 imMarker.setVisibility(View.VISIBLE);
    	}catch(Exception e){
    		Log.w("Exception",e.toString());
    	}
	}
	
	public void registrarSesion(){
		// The session lives in this activity's private preferences; the ID key alone decides
		// whether verificarSesion finds a session, and IDSERVICIO starts as the text "null".
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
	    editor.putString("ID", GlobalVars.idUsuario);
	    editor.putString("CORREO", GlobalVars.correoUsuario);
	    editor.putString("NOMBRE", GlobalVars.nombreUsuario);
	    editor.putString("DIRECCION", GlobalVars.direccionUsuario);
	    editor.putString("TELEFONO", GlobalVars.numeroTelefono);
	    editor.putString("IDSERVICIO", "null");    
	    editor.commit();
  }
  
  	public boolean verificarSesion(){
  		boolean result=false;
  		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
  		String restoredText = prefs.getString("ID", null);
  		// A stored ID means logged in: the profile is copied into GlobalVars and fresh client data
  		// is requested from the server.
  		if (restoredText != null) {
  			GlobalVars.idUsuario=prefs.getString("ID", null);
  			GlobalVars.correoUsuario=prefs.getString("CORREO", null);
  			GlobalVars.nombreUsuario=prefs.getString("NOMBRE", null);
  			GlobalVars.direccionUsuario=prefs.getString("DIRECCION", null);
  			GlobalVars.numeroTelefono=prefs.getString("TELEFONO", null);
  			ConexionServidor conexion=new ConexionServidor(this);
  			conexion.datosCliente(GlobalVars.idUsuario);
  			result=true;
  		} 
  		return result;
  	}
  	
    public void guardarIdServicio(){
		
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		// Saves the ids as JSON array text, e.g. ["12","15"], for verificarServicioPendiente to
		// read on the next start.
		editor.putString("SERVICIOS", GlobalVars.idsServicios.toString());
		editor.commit();
	
  }
    
    public void guardarHoraTaxiRapido(){
		
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		// Milliseconds since the epoch as text; verificarTiempoTaxiRapido compares it with the
		// current time.
		editor.putString("TIEMPOTAXI", String.valueOf(System.currentTimeMillis()));
		editor.commit();
	
    }
    
    public void borrarIdServicio(){
		
		SharedPreferences.Editor editor =getPreferences(MODE_PRIVATE).edit();
		try{
			// Shared tracking state is reset first, then the key is set to the text "null", which
			// verificarServicioPendiente treats as no pending service.
			inicializarArraysServiciosMultiples();
			editor.putString("SERVICIOS", "null");    
			editor.commit();
		}catch(Exception e){
			Log.w("ExceptionBorrarIdServ",e.toString());
		}
	
	}
    
    /**
     * Merges the stored ids into GlobalVars.idServiciosRegistrados without duplicates and keeps
     * them in GlobalVars.idsServicios, the list guardarIdServicio saves back. Returns
     * true whenever stored text other than "null" exists, even if it fails to parse.
     */
    public boolean verificarServicioPendiente(){
		boolean result=false;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
  		String restoredText = prefs.getString("SERVICIOS", null);
  		if (restoredText != null) {
  			if(!restoredText.equals("null")){
  				JSONArray jArray;
				try {
					jArray = new JSONArray(restoredText);
					GlobalVars.idsServicios=jArray;
					for (int i = 0; i < jArray.length(); i++) {
						// Skips ids already in the list, so reloading the same stored array adds
						// nothing twice.
						if(!GlobalVars.idServiciosRegistrados.contains(jArray.getString(i))){
						GlobalVars.idServiciosRegistrados.add(jArray.getString(i));
						}
					}
				} catch (JSONException e) {
					Log.w("veriServPend",e.toString());
				}
				Log.w("veriServPend",GlobalVars.idServiciosRegistrados.toString());
				result=true;
				
  			}
  			
  		}
		return result;
  }
    
   /**
    * True means a quick taxi was requested less than an hour ago and a new one is refused. Stored
    * 1,000,000 and now 2,800,000 give a difference of 1,800,000 under 3,600,000, so true; no value
    * or "null" gives false; unparseable text leaves true.
    */
   public boolean verificarTiempoTaxiRapido(){
	   String restoredText = getPreferences(MODE_PRIVATE).getString("TIEMPOTAXI", null);
	   Boolean banderaTiempo=true;
	   if(restoredText!=null){
		   if(!restoredText.equals("null")){
			   try{
				   long tiempoAnterior=Long.valueOf(restoredText);
				   // 60 × 60 × 1000 = 3,600,000 ms.
				   long diff = 60 * 60 * 1000L; // 1 hora
				   if(System.currentTimeMillis()-tiempoAnterior<diff){
					   banderaTiempo=true;
				   }else{
					   banderaTiempo=false;
				   }
			   }catch(Exception e){
				   Log.w("Error Tiempo",e.toString());
			   }
		   }else{
			   banderaTiempo=false;
		   }
	   }else{
		   banderaTiempo=false;
	   }
	   return banderaTiempo;
	  
   }
	
	public void eventoCerrarSesion(View v){
		((LinearLayout)findViewById(R.id.imCerrarSesion)).setEnabled(false);
		SharedPreferences.Editor preferencias = getPreferences(MODE_PRIVATE).edit();
		// Clears every key in this activity's preference file: session, pending service ids and
		// quick-taxi time.
		preferencias.clear();
		preferencias.commit();
		finalizaTaxiTracking();
		isLogin=false;
		volverAlMapa(R.id.vistaPanelUsuario);
	}
	

    
   /*****ANIMAR MARKER****/ 
   public void animarMarker() {
	      // Opens the Google Maps marker's window only when it is closed.
	      if (markerTaxi != null) {
	         if(markerTaxi.isInfoWindowShown()==false){
				   markerTaxi.showInfoWindow();
			   }
	      }
   }
   
   public void volverAlPanelUsuario(int panel){
	   	// Brings the user panel back from the left and re-enables its buttons, which were disabled
	   	// when the user left it.
	   	whereIs="7";
	   	removerPanelIzquierdo((LinearLayout)findViewById(panel));
	   	adicionarDesdeIzquierda(vistaPrincipal, R.layout.panel_usuario);
	   	LinearLayout btnHistorico = (LinearLayout)findViewById(R.id.imHistoricoPanelUsuario);
	   	btnHistorico.setEnabled(true);
	   	LinearLayout btnFavoritos=(LinearLayout)findViewById(R.id.imFavoritosPanelUsuario);
	   	btnFavoritos.setEnabled(true);
	   	LinearLayout btnCerrarSesion=(LinearLayout)findViewById(R.id.imCerrarSesion);
	   	btnCerrarSesion.setEnabled(true);
	   	ImageView btnActInfo=(ImageView)findViewById(R.id.imIrActInformacionUsuario);
	   	btnActInfo.setEnabled(true);
	   	TextView nombre=(TextView)findViewById(R.id.txtPanelUsuarioNombre);
		TextView telefono=(TextView)findViewById(R.id.txtPanelUsuarioTelefono);
		TextView correo=(TextView)findViewById(R.id.txtPanelUsuarioCorreoElectronico);
		nombre.setText(GlobalVars.nombreUsuario);
		telefono.setText(GlobalVars.numeroTelefono);
		correo.setText(GlobalVars.correoUsuario);
		
		setUltimoServicio();
   }
   
   public void setUltimoServicio(){
	   // The first entry of the history list is shown as the latest trip; with an empty list the
	   // fields keep their layout values.
	   if(GlobalVars.listaServicios.size()>0){
		   TextView fechaUltimo=(TextView)findViewById(R.id.txtFechaUltimoRecorridoPanelUsuario);
		   TextView conductorUltimo=(TextView)findViewById(R.id.txtConductorUltimoRecorridoPanelUsuario);
		   TextView direccionUltimo=(TextView)findViewById(R.id.txtDireccionUltimoRecorridoPanelUsuario);
		   fechaUltimo.setText(GlobalVars.listaServicios.get(0).getFechaRegistro());
		   conductorUltimo.setText(GlobalVars.listaServicios.get(0).getNombreConductor());
		   direccionUltimo.setText(GlobalVars.listaServicios.get(0).getDireccion());
	   }
   }
   
   public void volverAlPanelHistorialServicios(int panel){
	   whereIs="11";
	   adicionarDesdeIzquierda(vistaPrincipal, R.layout.panel_historial_servicios);
	   removerPanelIzquierdo((LinearLayout)findViewById(panel));
	   setTablaHistorialServicios();
   }
   
   public void volverAlPanelPedirTaxi(){
	   // Returns from the waiting panel to the request form, refilled from the chosen favourite
	   // (including its coordinates) or else from the map address with an empty reference.
	   whereIs="6";
	   adicionarDesdeIzquierda(vistaPrincipal, R.layout.solicitud_taxi_main);
	   TextView addServ=(TextView) findViewById(R.id.cantidadServicios);
	   addServ.setText(String.valueOf(GlobalVars.cantidadServicios));
	   removerPanelIzquierdo((LinearLayout)findViewById(R.id.vistaPanelEspera));
	   ((LinearLayout) findViewById(R.id.imPedirTaxi)).setEnabled(true);
	   if(banderaFavorito==true){
		   ((CheckBox) findViewById(R.id.checkBoxAnadirfavorito)).setVisibility(View.INVISIBLE);
		   EditText editDireccion= (EditText)findViewById(R.id.editDireccionPedirTaxi);
			EditText editReferencia= (EditText)findViewById(R.id.editReferenciaPedirTaxi);
			editDireccion.setText(GlobalVars.favorito.getDireccion());
			editReferencia.setText(GlobalVars.favorito.getReferencia());
			// Coordinates are parsed as float, which keeps about seven significant digits.
			GlobalVars.latitudCentro=Float.valueOf(GlobalVars.favorito.getLatitud());
   			GlobalVars.longitudCentro=Float.valueOf(GlobalVars.favorito.getLongitud());
	   }else{
		   EditText editDireccion= (EditText)findViewById(R.id.editDireccionPedirTaxi);
		   EditText editReferencia= (EditText)findViewById(R.id.editReferenciaPedirTaxi);
		   editDireccion.setText(direccionFinal);
			editReferencia.setText("");
	   }
   }
   
   public void setDireccion(String direccion){
	   EditText editDireccion= (EditText)findViewById(R.id.editTextDireccion);
	   editDireccion.setText(direccion);
	   // Shows the address on the map bar and keeps it for prefilling the request and favourite
	   // forms.
	   direccionFinal=direccion;
   }
   
   public void cambiarEstadoBoton(int res,boolean estado){
	   findViewById(res).setEnabled(estado);
   }
   /**************************
    * FAVORITOS
    **************************/
   
   //Ir a Panel Favoritos
   
   public void eventoFavoritos(View v){
	   ((LinearLayout)findViewById(R.id.imFavoritosPanelUsuario)).setEnabled(false);
	   irAPanelFavoritos();
   }
   
   public void irAPanelFavoritos(){
	   
	   //Si esta en el mapa
	   if(whereIs.equals("1")){
		   adicionarPanelPop(vistaPrincipal, R.layout.panel_pop,this);
			adicionarDesdeDerecha(vistaPrincipal, R.layout.panel_favoritos);
	   }else if(whereIs.equals("7")){
		   adicionarDesdeIzquierda(vistaPrincipal, R.layout.panel_favoritos);
		   removerPanelIzquierdo((LinearLayout)findViewById(R.id.vistaPanelUsuario)); 
	   }
	   whereIs="10";
	   EditText editDireccionNuevo=(EditText)findViewById(R.id.editFavDireccionNuevo);
	   editDireccionNuevo.setText(direccionFinal);
	   cargarFavoritos();
	  
   }
   
   //Cargar Favoritos
   public void cargarFavoritos(){
	  //Descargar Favoritos.
	   GlobalVars.listaFavoritos.clear();
	   // The list is cleared before the download so stale entries never show; without a user id
	   // only an error toast appears.
	   ConexionWSFavoritos conexion=new ConexionWSFavoritos(this);
	   if (GlobalVars.idUsuario!=null){
			conexion.listarFavoritos(GlobalVars.idUsuario);
	   }else{
			mensajeEstadoRegistro(getResources().getString(R.string.errorUsuario));
    	}
   }
   
   private void irAlPanelPedirTaxiDesdeFavorito(Favorito favorito) {
	   whereIs="6";
	   adicionarDesdeIzquierda(vistaPrincipal, R.layout.solicitud_taxi_main);
	   TextView addServ=(TextView) findViewById(R.id.cantidadServicios);
	   addServ.setText(String.valueOf(GlobalVars.cantidadServicios));
	   removerPanelIzquierdo((LinearLayout)findViewById(R.id.vistaPanelFavoritos));
	   // The flag and GlobalVars.favorito let volverAlPanelPedirTaxi refill the form if the user
	   // comes back from the waiting panel.
	   banderaFavorito=true;
	   GlobalVars.favorito=favorito;
	   LinearLayout pedirTaxi=(LinearLayout) findViewById(R.id.imPedirTaxi);
	   pedirTaxi.setEnabled(true);
	   ((CheckBox) findViewById(R.id.checkBoxAnadirfavorito)).setVisibility(View.INVISIBLE);
	   EditText editDireccion= (EditText)findViewById(R.id.editDireccionPedirTaxi);
	   EditText editReferencia= (EditText)findViewById(R.id.editReferenciaPedirTaxi);
	   editDireccion.setText(favorito.getDireccion());
	   editReferencia.setText(favorito.getReferencia());
	   // The favourite's coordinates replace the map centre, so the request targets the saved
	   // place instead of the current map view.
	   GlobalVars.latitudCentro=Float.valueOf(favorito.getLatitud());
	   GlobalVars.longitudCentro=Float.valueOf(favorito.getLongitud());
	}

public void setTablaFavoritosPanelFavoritos(){
	   // Each cell is inserted at index 0, so rows appear in reverse order of
	   // GlobalVars.listaFavoritos. Deleting a row removes its view and object and sends the whole
	   // list; tapping a row opens the request form for it.
	   tablaFavoritos = (LinearLayout)findViewById(R.id.layout_tabla_favoritos);
	   tablaFavoritos.removeAllViews();
	   final ViewGroup mContainerView = (ViewGroup) findViewById(R.id.layout_tabla_favoritos);
	   for (int i = 0; i < GlobalVars.listaFavoritos.size(); i++) {
		  final ViewGroup newView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.celda_favorito, mContainerView, false);
		  newView.setClickable(true);
		  final Favorito favorito= GlobalVars.listaFavoritos.get(i); 
		  ((TextView)newView.findViewById(R.id.txtDireccionCeldaFavorito)).setText(GlobalVars.listaFavoritos.get(i).getDireccion());
		  ((TextView) newView.findViewById(R.id.txtNombreCeldaFavorito)).setText(GlobalVars.listaFavoritos.get(i).getNombre());
		  newView.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
			    mContainerView.removeView(newView);
			    GlobalVars.listaFavoritos.remove(favorito);
			    eventoGuardarFavoritos(new View(MainActivity.this));
			  }
			});
		  newView.findViewById(R.id.layoutCuerpoFavorito).setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
					//Mostrar PopPedirTaxiSeleccionado;
					mContainerView.setVisibility(View.INVISIBLE);
					irAlPanelPedirTaxiDesdeFavorito(favorito);
			  }
		  });
	      
	      
	      mContainerView.addView(newView,0);
	   }
	   Button boton=(Button)findViewById(R.id.btnAdicionarDireccion);
	   // The add button needs address, name and reference; the new favourite takes the current map
	   // centre as coordinates, is added to the list and the display, and the whole list is sent
	   // to the server.
	   boton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            EditText editDireccionNuevo=(EditText)findViewById(R.id.editFavDireccionNuevo);
	            EditText editNombreNuevo=(EditText)findViewById(R.id.editFavNombreNuevo);
	            EditText editReferenciaNuevo=(EditText)findViewById(R.id.editFavReferenciaNuevo);
	            if(!editDireccionNuevo.getText().toString().equals("")&&!editNombreNuevo.getText().toString().equals("")&&!editReferenciaNuevo.getText().toString().equals("")){
	              //Recibir informacion de la caja
	              final ViewGroup newView = (ViewGroup) LayoutInflater.from(getApplicationContext()).inflate(R.layout.celda_favorito, mContainerView, false);
	              //Agregar Valores
	              ((TextView) newView.findViewById(R.id.txtDireccionCeldaFavorito)).setText(editDireccionNuevo.getText().toString());
			      ((TextView) newView.findViewById(R.id.txtNombreCeldaFavorito)).setText(editNombreNuevo.getText().toString());
			      final Favorito favorito=new Favorito(editReferenciaNuevo.getText().toString(),editNombreNuevo.getText().toString(),editDireccionNuevo.getText().toString(),String.valueOf(GlobalVars.latitudCentro),String.valueOf(GlobalVars.longitudCentro),editReferenciaNuevo.getText().toString());
			      GlobalVars.listaFavoritos.add(favorito);
	              //Evento Onclick Borrar.
	              newView.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
	                  @Override
	                  public void onClick(View v) {
	                    mContainerView.removeView(newView);
	                    GlobalVars.listaFavoritos.remove(favorito);
	                    eventoGuardarFavoritos(v);
	                  }
	                });
	              
	              //Evento clic para ir al PopPedirTaxi
	              newView.findViewById(R.id.layoutCuerpoFavorito).setOnClickListener(new View.OnClickListener() {
	                  @Override
	                  public void onClick(View v) {
	            			//Mostrar PopPedirTaxiSeleccionado;
	            			mContainerView.setVisibility(View.INVISIBLE);
	            			irAlPanelPedirTaxiDesdeFavorito(favorito);
	                  }
	              });
	      	      mContainerView.addView(newView,0);
	      	      eventoGuardarFavoritos(mContainerView);
	            }
	        }
	    });
}

//ELIMINAR TAXI ASIGNADO Y LIBERARLO
public void eliminarServicio(String idServicio){
	// Clears the placed-marker lists, removes the id from the assigned drivers, accepted ids and
	// registered ids, and removes the map marker whose title is that id.
	GlobalVars.idServiciosMarkersColocados.clear();
	GlobalVars.markers.clear();
	
	//Eliminar el conductor que se aborda con este Id.
	for (int j = 0; j < GlobalVars.conductorServicioAsignado.size(); j++) {
		if(GlobalVars.conductorServicioAsignado.get(j).getIdServicioAsignado().equals(idServicio)){
			GlobalVars.conductorServicioAsignado.remove(j);
		}
	}

	//Eliminar idServicio en GlobalVars.idsServiciosAceptados
	for (int j = 0; j < GlobalVars.idsServiciosAceptados.size(); j++) {
		if(GlobalVars.idsServiciosAceptados.get(j).equals(idServicio)){
			GlobalVars.idsServiciosAceptados.remove(j);
		}
	}

	//Eliminar el ServicioIniciado en GlobalVars.idServiciosRegistrados
	for (int j = 0; j < GlobalVars.idServiciosRegistrados.size(); j++) {
		if(GlobalVars.idServiciosRegistrados.get(j).equals(idServicio)){
			GlobalVars.idServiciosRegistrados.remove(j);
		}
	}
	
	//Eliminar servicio de GlobalVars.idServiciosRegistrados
	for (int j = 0; j < GlobalVars.idServiciosRegistrados.size(); j++) {
		if(GlobalVars.idServiciosRegistrados.get(j).equals(idServicio)){
			GlobalVars.idServiciosRegistrados.remove(j);
		}
	}
	
	//Buscar idServicio
	for (int i = 0; i < myOpenMapView.getOverlays().size(); i++) {
		if(myOpenMapView.getOverlays().get(i) instanceof org.osmdroid.bonuspack.overlays.Marker){
			if(((org.osmdroid.bonuspack.overlays.Marker) myOpenMapView.getOverlays().get(i)).getTitle().equals(idServicio)){
				((org.osmdroid.bonuspack.overlays.Marker) myOpenMapView.getOverlays().get(i)).closeInfoWindow();
				((org.osmdroid.bonuspack.overlays.Marker) myOpenMapView.getOverlays().get(i)).remove(myOpenMapView);
				myOpenMapView.invalidate();
				
			}
		}
	}
}

/**
 * Stops tracking, re-enables every map control and the boarding button, shows the centre pin and
 * resets shared state; any exception is logged.
 */
public void regresarEstadoNormal(){
	try{
		finalizaTaxiTracking();
		((Button)findViewById(R.id.imBotonTaxi)).setEnabled(true);
		((Button)findViewById(R.id.imBotonAborde)).setEnabled(true);
		((ImageView)findViewById(R.id.imLogoFav)).setEnabled(true);
		((ImageView)findViewById(R.id.imLogoUser)).setEnabled(true);
		((ImageView)findViewById(R.id.imLogoShare)).setEnabled(true);
		((ImageView)findViewById(R.id.imMyLocationButton)).setEnabled(true);
		((ImageView)findViewById(R.id.imMarkerCenter)).setVisibility(View.VISIBLE);
		inicializarArraysServiciosMultiples();
	}catch(Exception e){
		Log.w("EregEstNor",e.toString());
	}
	

}
   
	/**
	 * Shows the arrival panel: lists the started service codes, removes started and unassigned
	 * services from all lists, then either ends tracking with the boarding button when nothing is
	 * registered any more, or lets Continue resume tracking.
	 */
	public void showPopAlertLlegada(){
		try{
	    	banderaPop=true;
	    	GlobalVars.alarmaNotificarLlegada=false;
	    	GlobalVars.idServiciosMarkersColocados.clear();
			GlobalVars.markers.clear();
	    	String tempServicios="";
	    	
	    	//Llenando la informacion en los id
	    	for(int i=0;i<GlobalVars.idsServiciosIniciados.size();i++){
	    		// Each id is shown in hexadecimal and prepended, so ids "10" then "11" give
	    		// "b\na\n", newest first.
	    		String tempIdAceptado=Integer.toHexString(Integer.valueOf(GlobalVars.idsServiciosIniciados.get(i)));
	    		tempServicios=tempIdAceptado+"\n"+tempServicios;
	    	}
	    	
			//Eliminar de la lista el Taxi que llego.
	   		for(int i=0;i<GlobalVars.idsServiciosIniciados.size();i++){
	   			String idServicio=GlobalVars.idsServiciosIniciados.get(i);
	   			eliminarServicio(idServicio);
	   		}
	   		for(int i=0;i<GlobalVars.idsServiciosNoAsignados.size();i++){
	   			String idServicio=GlobalVars.idsServiciosNoAsignados.get(i);
	   			eliminarServicio(idServicio);
	   		}
	   		
			//Adicionar desde derecha el control si no lo  hay
			if(GlobalVars.banderaPopNotificarLlegada==false){
				adicionarDesdeDerecha(vistaPrincipal, R.layout.pop_alert_llegada_taxi);
				GlobalVars.banderaPopNotificarLlegada=true;
			}
	    	
	    	
	    	//Setear los id de servicio que llegaron.
	    	TextView idServicioNotificado = (TextView) findViewById(R.id.idServicioArribado);
	    	idServicioNotificado.setText("");
	    	idServicioNotificado.setText(tempServicios);
	    	
	    	TextView notaPopAlertaLlegadaTaxi=(TextView)findViewById(R.id.textView2);
	    	// Plural wording when more than one service was requested.
	    	if(GlobalVars.cantidadServicios>1){
	    		notaPopAlertaLlegadaTaxi.setText(getString(R.string.codigos_servicios));
	    	}else{
	    		notaPopAlertaLlegadaTaxi.setText(getString(R.string.codigo_servicio));
	    	}
	    	
	    	
	   		((Button)findViewById(R.id.imBotonTaxi)).setEnabled(true);
	   		((ImageView)findViewById(R.id.imLogoFav)).setEnabled(false);
	   		((ImageView)findViewById(R.id.imLogoUser)).setEnabled(false);
	   		((ImageView)findViewById(R.id.imLogoShare)).setEnabled(false);
	   		((ImageView)findViewById(R.id.imMyLocationButton)).setEnabled(true);
	   		
	   		if(isLogin==false){
				setBotonTaxi(getString(R.string.taxi), false);
			}else{
				setBotonTaxi(getString(R.string.taxi), true);
			}
			
	   		// With no registered service left, tracking ends and Continue only closes the panel
	   		// and resets state; otherwise Continue calls trackingTaxiMensaje so the remaining
	   		// services are handled at once.
	   		if(GlobalVars.idServiciosRegistrados.isEmpty()){
	   			finalizaTaxiTracking();
	   			adicionarBotonAbordeDesdeDerecha(vistaPrincipal, R.layout.celda_boton_aborde,this);
	   			((Button)findViewById(R.id.imBotonAborde)).setEnabled(true);
	   			if(isLogin==false){
					setBotonTaxi(getString(R.string.taxi), false);
				}else{
					setBotonTaxi(getString(R.string.taxi), true);
				}
	   			if(markerTaxi!=null){
	   				markerTaxi.hideInfoWindow();
	   			}
	   			((Button)findViewById(R.id.btnContinuarPopAlertLllegadaTaxi)).setOnClickListener(new  View.OnClickListener() {
					public void onClick(View v) {
			    		((Button)findViewById(R.id.btnContinuarPopAlertLllegadaTaxi)).setEnabled(false);
			    		removerPanelDerecho((LinearLayout)findViewById(R.id.vistaPopAlertLlegadaTaxi));
			    		GlobalVars.banderaPopNotificarLlegada=false;
				    	inicializarArraysServiciosMultiples();
				    	if(markerTaxi!=null){
				    		markerTaxi.showInfoWindow();
			   			}
			    		banderaPop=false;
					}
	   			});
	   		}else{
	   			
	   			((Button)findViewById(R.id.btnContinuarPopAlertLllegadaTaxi)).setOnClickListener(new  View.OnClickListener() {
				public void onClick(View v) {
		    		((Button)findViewById(R.id.btnContinuarPopAlertLllegadaTaxi)).setEnabled(false);
		    		removerPanelDerecho((LinearLayout)findViewById(R.id.vistaPopAlertLlegadaTaxi));
		    		trackingTaxiMensaje();
			    	if(isLogin==false){
						setBotonTaxi(getString(R.string.taxi), false);
					}else{
						setBotonTaxi(getString(R.string.taxi), true);
					}
			    	
		    		banderaPop=false;
		    		GlobalVars.banderaPopNotificarLlegada=false;
				}
   			});
		   	}
		}catch(Exception e){
			
		}
    	// Cleared in every case so onResume does not open the panel again.
    	banderaNotificarLlegada=false;
    }
	
	private boolean isMyServiceRunning() {
	    // Compares class names of the running services with TaxiTrackingService.
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (TaxiTrackingService.class.getName().equals(service.service.getClassName())) {
	        	return true;
	        }
	    }
	    return false;
	}
	
	
    @Override
    public void onBackPressed(){
    	// Back is refused while tracking is active or the arrival panel is open; otherwise each
    	// panel code returns to its parent, the map finishes the activity, and codes 9, 13 and 14
    	// do nothing.
    	if(intentTaxiTrackingService==null&&banderaPop==false){
	    	
	    	if (whereIs.equals("1")){
		    	//Cuando es la pantalla principal y no hay servicios
	    		if(intentTaxiTrackingService!=null){
	    			stopService(intentTaxiTrackingService);
	    		}
		        finish();
	    	}else if(whereIs.equals("2")){
	    		volverAlMapa(R.id.vistaMainPrimeraVez);
	    	}else if(whereIs.equals("3")){
	    		whereIs="2";
	    		removerPanelIzquierdo((LinearLayout)findViewById(R.id.vistaLogin));
	    		adicionarDesdeIzquierda(vistaPrincipal, R.layout.inicio_primera_vez);
	    		LinearLayout inicioSesion = (LinearLayout)findViewById(R.id.IrAInicioSesion);
	    		inicioSesion.setEnabled(true);
	    	}else if(whereIs.equals("4")){
	    		whereIs="2";
	    		removerPanelIzquierdo((LinearLayout)findViewById(R.id.vistaRegistroUsuario));
	    		adicionarDesdeIzquierda(vistaPrincipal, R.layout.inicio_primera_vez);
	    		LinearLayout registrarse = (LinearLayout)findViewById(R.id.imIrARegistrarse);
	    		registrarse.setEnabled(true);
	    	}else if(whereIs.equals("5")){
	    		whereIs="2";
	    		removerPanelIzquierdo((LinearLayout)findViewById(R.id.vistaLoginRedSocial));
	    		adicionarDesdeIzquierda(vistaPrincipal, R.layout.inicio_primera_vez);
	    	}else if(whereIs.equals("6")){
	    		volverAlMapa(R.id.vistaSolicitudTaxi);
	    		// A quick-taxi user without an account returns to the welcome panel instead of the
	    		// bare map.
	    		if((GlobalVars.taxiRapidoActivo==true)&&isLogin==false){
	    			whereIs="2";
		    		adicionarPanelPop(vistaPrincipal, R.layout.panel_pop,this);
		    		adicionarDesdeDerecha(vistaPrincipal, R.layout.inicio_primera_vez);
	    		}
	    	}else if(whereIs.equals("7")){
	    		whereIs="1";
	    		volverAlMapa(R.id.vistaPanelUsuario);
	    	}else if(whereIs.equals("8")){
	    		volverAlPanelUsuario(R.id.vistaActualizarInformacionUsuario);
	    	}else if(whereIs.equals("9")){
	    	}
	    	else if(whereIs.equals("10")){
	    		volverAlMapa(R.id.vistaPanelFavoritos);
	    	}else if(whereIs.equals("11")){
	    		volverAlPanelUsuario(R.id.vistaPanelHistorialServicios);
	    	}else if(whereIs.equals("12")){
	    		volverAlPanelHistorialServicios(R.id.vistaPanelVistaHistorial);
	    	}else if(whereIs.equals("13")){
	    	}else if(whereIs.equals("14")){
	    	}
    	}else{
    		mensajeEstadoRegistro(getString(R.string.servicioActivo));
    	}
    	
    }
    
    
    @Override
   	protected void onDestroy() {
   		super.onDestroy();
   		// Matches the registerReceiver calls in onCreate.
   		unregisterReceiver(broadcastTrackingTaxi);
   		unregisterReceiver(broadcastMensajeTrackingTaxi);
   		// Stops a tracking service left running and clears the ongoing notifications as well.
   		if(isMyServiceRunning()==true){
   			Intent intentService = new Intent(getApplicationContext(), TaxiTrackingService.class);
   			stopService(intentService);
   		}
   		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancelAll();
   	}
  
    public void adicionarServicios(View v){
    	TextView addServ=(TextView) findViewById(R.id.cantidadServicios);
  		// At most 5 services per request: 4 becomes 5, and at 5 a message appears instead. A
  		// quick-taxi user stays at 1 and gets a sign-in message.
  		if (GlobalVars.cantidadServicios<5){
  			if (GlobalVars.taxiRapidoActivo==false){
  	  			GlobalVars.cantidadServicios++;
  	  			String serv=String.valueOf(GlobalVars.cantidadServicios);
  	  			addServ.setText(serv);
  			}else{
  				mensajeEstadoRegistro(getResources().getString(R.string.mensaje_inicio_sesion));
  			}
    		
    	}else{
    		mensajeEstadoRegistro(getResources().getString(R.string.max5)); 
    	}
  		
    }
    
    public void removerServicios(View v){
    	TextView addServ=(TextView) findViewById(R.id.cantidadServicios);
  		// At least one service: 2 becomes 1, and at 1 a message appears.
  		if (GlobalVars.cantidadServicios>1){
  			GlobalVars.cantidadServicios--;
	  		String serv=String.valueOf(GlobalVars.cantidadServicios);
	  		addServ.setText(serv);
  		}else{
    		mensajeEstadoRegistro(getResources().getString(R.string.min1));
    	}
    
    }
    
    public void getIntentNotificationPush() {
    	
    	// A non-empty message is shown once and cleared so it is not repeated on the next resume.
    	if(!GlobalVars.mensajeUsuario.equals("")){
    		mostrarMensajeNotificacion(GlobalVars.mensajeUsuario);
    		GlobalVars.mensajeUsuario="";
    	}
	}
    
    public void mostrarMensajeNotificacion(final String mensaje){
		// Simple dialog showing the push message with a close button.
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		LayoutInflater inflater = getLayoutInflater();
		final View convertView = inflater.inflate(R.layout.alert_dialog_mensaje, null);
		alertDialog.setView(convertView);
		TextView mensajeText= (TextView)convertView.findViewById(R.id.mensajeText);
		mensajeText.setText(mensaje);
		Button cerrarAlert = (Button) convertView.findViewById(R.id.cancelarAlert);
		cerrarAlert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
			}
        });
		alertDialog.show();
	}
    
    
    /**** Funciones registro de notificaciones**/
    public void registroNotificacionesPush(){
	     // With Play Services available, an empty stored id triggers a background registration; a
	     // non-empty one is sent to the server on every call (each onCreate and onResume).
	     if (checkPlayServices()) {
             gcm = GoogleCloudMessaging.getInstance(this);
             context = getApplicationContext();
             regid = getRegistrationId(context);
             
             if (regid.equals("")) {
                 registerInBackground();
             }else if(regid.length() > 0){
            	 	registrarIdApp(regid);
             }

         } else {
             Log.i(TAG, "No valid Google Play Services APK found.");
         }
    }
    
    /**
     * Request code for the Play Services error dialog.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    static final String TAG = "GCMDemo";
    
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // A user-recoverable problem shows the Play Services dialog; any other failure finishes
        // the activity. Either way no registration happens now.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
    
    /**
     * Preference keys for the stored registration id and the app version it belongs to.
     */
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    
    
    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
    
    private SharedPreferences getGCMPreferences(Context context) {
        // The registration ID is persisted in shared preferences.
        return getSharedPreferences(MainActivity.class.getSimpleName(),Context.MODE_PRIVATE);
    }
    
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionCode of the installed package; registration ids are stored with it so an
            // update forces a new registration.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // register blocks on network I/O, so it runs in doInBackground; onPostExecute runs on the
        // UI thread and sends the id only if one was obtained. On IOException regid keeps its
        // previous value.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;
                    Log.i(TAG, msg);

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            	  if(regid.length() > 0){
             	 	 registrarIdApp(regid);
                   }
            }
        }.execute(null, null, null);
    }
    
    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    
    public void registrarIdApp(String codigo){
    	Log.w(TAG,regid);
    	// Uses the application context stored by registroNotificacionesPush.
    	ConexionServidor conexion=new ConexionServidor(context);
    	conexion.registrarCodigoApp(codigo);
    	
    }
    
 public void descargarPublicidad(){
	 //Descargar publicidad del servidor
	 ConexionPublicidad conexionPublicidad=new ConexionPublicidad(this);
	 // Uses the first ad item; GlobalVars.itemsPublicidad must hold at least one item.
	 conexionPublicidad.descargarPublicidad(GlobalVars.itemsPublicidad.get(0).getUrlImagen(),GlobalVars.itemsPublicidad.get(0).getLink());
	 Log.i("Link-Imagen",GlobalVars.itemsPublicidad.get(0).getUrlImagen());
	 Log.i("Link-Link",GlobalVars.itemsPublicidad.get(0).getLink());
 }
 
 public void  setBannerPublicidad(){
	 ImageView bannerPublicidad =(ImageView)findViewById(R.id.imageViewPublicidad);
	 bannerPublicidad.setImageBitmap(GlobalVars.itemPublicidadActual.getImagen());
	 // The link button is shown only once a banner image has been set.
	 mostrarBotonLink();
 }
	
	public void goURL(View v) {
		if(GlobalVars.itemPublicidadActual!= null && !GlobalVars.itemPublicidadActual.equals("")){
			  Log.i("Link", GlobalVars.itemPublicidadActual.getLink());
			  // Opens the current ad link with ACTION_VIEW, which Android resolves to an app that
			  // can handle it.
			  Intent intentWeb = new Intent(Intent.ACTION_VIEW);
			  intentWeb.setData(Uri.parse(GlobalVars.itemPublicidadActual.getLink()));
			  startActivity(intentWeb); 
		}
   }


	public void ocultarBotonLink(){
		 // Hidden and made non-clickable together so taps on the invisible area do nothing.
		 ImageView imageButton = (ImageView)findViewById(R.id.imageViewLink);
		 imageButton.setVisibility(View.INVISIBLE);
		 imageButton.setClickable(false);
	}
	
	public void mostrarBotonLink(){
		 ImageView imageButton = (ImageView)findViewById(R.id.imageViewLink);
		 imageButton.setVisibility(View.VISIBLE);
		 imageButton.setClickable(true);
	}
	
}
