/*
 * Sends every request the rider app makes to its backend and turns the replies into shared app
 * state and screen changes. Each public method checks connectivity and, if offline, reports the
 * no-internet text, often re-enabling the button that started it. Otherwise it starts an AsyncTask
 * inner class. That task posts {"METHOD": name, "PARAMS": {...}} as the form body "data=<json>"
 * through the shared httpPost and httpClient, then reads RESULT.ESTADO and related keys on the
 * worker thread. Results reach onPostExecute through outer fields (estadoRegistro,
 * estadoCancelado, mensajeServicio) and GlobalVars, never through the AsyncTask return value,
 * which is always null. Ride state lives in GlobalVars lists of registered, accepted, started,
 * unassigned and cancelled service ids and assigned drivers, which the registration, tracking and
 * cancellation tasks all read and update.
 */
package com.dranefen.ws;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.dranefen.objetos.ConductorAsignado;
import com.dranefen.objetos.Favorito;
import com.dranefen.objetos.GlobalVars;
import com.dranefen.taxiscootrafun.MainActivity;
import com.dranefen.taxiscootrafun.R;
import com.dranefen.taxiscootrafun.TaxiTrackingService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConexionServidor {

	/**
	 * Email last submitted by ConsumirInsertarCliente; its onPostExecute reuses it to log the new
	 * account in straight away.
	 */
	String correo;
	/**
	 * Password last submitted by ConsumirInsertarCliente, reused with correo for the automatic
	 * login after a successful registration.
	 */
	String pass;
	/**
	 * View id, as text, that ConsumirLoginCliente takes from param[2]; after a successful login it
	 * goes through Integer.valueOf, so it must hold digits only.
	 */
	String vistaDesde;
	Context context;
	/**
	 * Caller code stored by cancelarTaxi before its task starts;
	 * ConsumirCancelarServicio.onPostExecute reads it to pick the screen to return to ("9" or
	 * "1").
	 */
	String whereIs;
	/**
	 * IDS array from the last registration reply; copied to GlobalVars.idsServicios only when the
	 * registration succeeded.
	 */
	JSONArray idsServiciosAGuardar;
	String observacionesServicio;
	//Variables Respuestas Web Service
	String estadoRegistro;
	/**
	 * Starts as "FALSE". ConsumirCancelarServicio only ever sets it to "TRUE", while
	 * ConsumirCancelarServicioInfoWindow copies the server's ESTADO into it.
	 */
	String estadoCancelado;
	/**
	 * Starts empty and is written only by ConsumirRecuperarContrasena_OUT, so an empty value there
	 * means no parseable reply arrived.
	 */
	String estadoServicio;
	/**
	 * Server MENSAJE text for the outer-field tasks; an empty string means none was read.
	 */
	String mensajeServicio;

	String cuerpoJson;
	/**
	 * A single POST request aimed at the configured server URL. Every task replaces its entity and
	 * content-type header just before executing it.
	 */
	HttpPost httpPost;
	/**
	 * A single client built with the 30-second limits below and shared by all tasks, including the
	 * GET in ConsumirRecuperarContrasena_OUT.
	 */
	HttpClient httpClient;
	HttpParams httpParams;

	/**
	 * The context must be a MainActivity for nearly every callback, or a TaxiTrackingService for
	 * ConsumirTrackingTaxi's callbacks. The status fields start as "FALSE" or "" so that the
	 * equality checks in onPostExecute never meet null, even when a request fails before any reply
	 * is parsed.
	 */
	public ConexionServidor(Context context) {
		httpParams = new BasicHttpParams();
		this.estadoRegistro="FALSE";
		this.estadoCancelado="FALSE";
		this.estadoServicio = "";
		this.mensajeServicio = "";
		this.context=context;
		// The server address comes from the urlServidorDedicado string resource, so every POST
		// task talks to that one endpoint and picks the operation through the METHOD key.
		this.httpPost = new HttpPost(context.getString(R.string.urlServidorDedicado));
		// Connection set-up may take at most 30000 ms (30 s); a timeout surfaces in the tasks as
		// an IOException that is only logged.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		// Each socket read may also wait at most 30 s, so a stalled reply ends the task with the
		// status fields unchanged.
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		this.httpClient = new DefaultHttpClient(httpParams);
	}

	/**
	 * The array order nombre, correo, pass, telefono must match param[0..3] as read in
	 * ConsumirInsertarCliente.
	 */
	public void registrarCliente(String nombre,String correo, String pass,String telefono){

		String[] param={nombre,correo,pass,telefono};
		// When the connectivity check fails no request is made, and the registration button is
		// re-enabled so the user can try again.
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirInsertarCliente().execute(param);
		}else {
			((MainActivity)(context)).mensajeEstadoRegistro(context.getString(R.string.Sin_Internet));
			((MainActivity)(context)).cambiarEstadoBoton(R.id.imRegistrarUsuario,true);
		}

	}
	/**
	 * Parameter order mensaje, conductor id, client id matches param[0..2] in
	 * ConsumirEnviarMensajeUsuario; the offline path uses a Toast, so it needs no MainActivity
	 * cast.
	 */
	public void enviarMensajeUsuario(String mensaje,String idConductor, String idCliente){
		String [] parametro={mensaje,idConductor,idCliente};
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirEnviarMensajeUsuario().execute(parametro);
		}else {
			Toast.makeText(context, context.getString(R.string.Sin_Internet), Toast.LENGTH_LONG).show();
		}


	}
	/**
	 * Sends the app code once; the reply is only logged, so callers get no success or failure
	 * feedback.
	 */
	public void registrarCodigoApp(String codigo){
		String [] param={codigo};
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirRegistrarCodigoApp().execute(param);
		}else {
			Toast.makeText(context, context.getString(R.string.Sin_Internet), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only name and phone are sent; the client id comes from GlobalVars.idUsuario inside the task.
	 */
	public void actualizarCliente(String nombre,String telefono){

		String[] param={nombre,telefono};
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirActualizarCliente().execute(param);
		}else {
			((MainActivity)(context)).mensajeEstadoRegistro(context.getString(R.string.Sin_Internet));
			((MainActivity)(context)).cambiarEstadoBoton(R.id.imAceptarActInformacionUsuario,true);
		}

	}

	/**
	 * The vista argument is a view id in text form; ConsumirLoginCliente returns to that view
	 * after a successful login.
	 */
	public void loginCliente(String email,String pass,String vista){
		String [] param={email,pass,vista};
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirLoginCliente().execute(param);
		}else {

			((MainActivity)(context)).mensajeEstadoRegistro(context.getString(R.string.Sin_Internet));
			((MainActivity)(context)).cambiarEstadoBoton(R.id.imLoginUsuario,true);
			// Logs the offline branch after the screen has been updated.
			Log.w("Sin Internet", "Ok");
		}
	}
	/**
	 * Registers GlobalVars.cantidadServicios new services at the current map centre through
	 * ConsumirRegistrarServicio.
	 */
	public void solicitarTaxi(String direccion,String referencia){

		String [] param={direccion,referencia};
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirRegistrarServicio().execute(param);
			// Set after execute() returns, which is after onPreExecute has already run;
			// ConsumirRegistrarServicio.onPostExecute clears it again.
			GlobalVars.banderaLoaderinterfaz=true;
		}else {
			((MainActivity)(context)).mensajeEstadoRegistro(context.getString(R.string.Sin_Internet));
			((MainActivity)(context)).cambiarEstadoBoton(R.id.imPedirTaxi,true);
		}
	}

	/**
	 * Adds one service at the last saved service position; offline it only shows a message and
	 * re-enables no button.
	 */
	public void solicitarTaxiAdicional(String direccion,String referencia){

		String [] param={direccion,referencia};
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirRegistrarServicioAdicional().execute(param);
		}else {
			((MainActivity)(context)).mensajeEstadoRegistro(context.getString(R.string.Sin_Internet));
		}
	}
	/**
	 * Cancels a single service id; call it once per id to cancel a multi-taxi request, since
	 * completion is judged by comparing cancelled and registered counts.
	 */
	public void cancelarTaxi(String whereis,String idServicio){
		String[] param = {idServicio};
		// Stored before the task starts so the task's onPostExecute knows where to navigate once
		// every service is cancelled.
		this.whereIs=whereis;
		if (Conexion.isConnectingToInternet(context)) {
			// Stops ConsumirTrackingTaxi.onPostExecute from raising new tracking notices while the
			// cancellation is in flight; the cancel task clears it when done.
			GlobalVars.cancelandoTaxi=true;
			new ConsumirCancelarServicio().execute(param);
			Log.w("eventoCancelarPanelEspera", "Ok");
		}else {
			((MainActivity)(context)).mensajeEstadoRegistro(context.getString(R.string.Sin_Internet));
			((MainActivity)(context)).cambiarEstadoBoton(R.id.imPedirTaxi,true);
		}
	}
	/**
	 * Takes no argument: the service to cancel must already be in GlobalVars.idServicioACancelar
	 * before this is called.
	 */
	public void cancelarServicio(){
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirCancelarServicioInfoWindow().execute();

		}else {
			((MainActivity)(context)).mensajeEstadoRegistro(context.getString(R.string.Sin_Internet));
			((MainActivity)(context)).cambiarEstadoBoton(R.id.imPedirTaxi,true);
		}
	}

	/**
	 * One polling round of ride status. The task's callbacks cast context to TaxiTrackingService,
	 * and the pending flag stays true until its onPostExecute runs.
	 */
	public void trackingTaxi(){
		if (Conexion.isConnectingToInternet(context)) {
			// Lets callers see that a poll is outstanding; the task clears it in onPostExecute.
			GlobalVars.trackingRespuestaPendiente=true;
			new ConsumirTrackingTaxi().execute();

		}else {
			((MainActivity)(context)).mensajeEstadoRegistro(context.getString(R.string.Sin_Internet));
		}
	}
	/**
	 * The MainActivity counterpart of trackingTaxi: one status check whose onPostExecute moves the
	 * screen to the matching ride state.
	 */
	public void VerificarServiciotrackingTaxi(){
		if (Conexion.isConnectingToInternet(context)) {
			GlobalVars.trackingRespuestaPendiente=true;
			new ConsumirVerificarServicioTrackingTaxi().execute();

		}else {
			((MainActivity)(context)).mensajeEstadoRegistro(context.getString(R.string.Sin_Internet));
		}
	}

	/**
	 * Refreshes the stored user profile for the given client id; the result is only logged.
	 */
	public void datosCliente(String id){
		String[] param={id};
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirDatosCliente().execute(param);

		}else {
			((MainActivity)(context)).mensajeEstadoRegistro(context.getString(R.string.Sin_Internet));
		}
	}

	/**
	 * Loads the client's saved places and appends them to GlobalVars.listaFavoritos; the list is
	 * not cleared here.
	 */
	public void listarFavoritos(String id){
		String[] param={id};
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirListarFavoritos().execute(param);

		}else {
			((MainActivity)(context)).mensajeEstadoRegistro(context.getString(R.string.Sin_Internet));
		}

	}
	/**
	 * The array is Object[] because ConsumirDescargarFotoConductor takes Object parameters;
	 * element 0 must be the photo URL string.
	 */
	public void descargarFotoConductor(String url){
		Object[] param = {url};
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirDescargarFotoConductor().execute(param);

		}else {
			((MainActivity)(context)).mensajeEstadoRegistro(context.getString(R.string.Sin_Internet));
		}

	}

	/**
	 * Starts ConsumirRecuperarContrasena, the POST variant of password recovery; offline it
	 * re-enables the send button of the recovery pop-up.
	 */
	public void recuperarContrasena(String correo){
		String[] param={correo};
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirRecuperarContrasena().execute(param);

		}else {
			((MainActivity)(context)).mensajeEstadoRegistro(context.getString(R.string.Sin_Internet));
			((MainActivity)(context)).cambiarEstadoBoton(R.id.btnEnviarPopRecuperarContrasena,true);
		}
	}

	/**
	 * Password-recovery variant that sends a GET with the email in the query string instead of the
	 * shared POST. It reports through the outer estadoServicio and mensajeServicio fields and
	 * handles its own button reset.
	 */
	public class ConsumirRecuperarContrasena_OUT extends AsyncTask<String, Void, String>{
		/**
		 * Created with the task, so the task must be built on a thread that can create dialogs,
		 * and context must be an Activity for show() to work.
		 */
		final ProgressDialog dialog = new ProgressDialog(context);// context -> aqui la clase que la implemente

		@Override
		protected String doInBackground(String... param) {
			String correo="";
			StringBuilder result = null;
			try {
				correo = param[0];
				String query = "http://taxiserver.example/server/enviarCorreoRecuperacion.php";
				query = query + "?CORREO="+ URLEncoder.encode(correo);
				//consulta
				HttpGet httpGet = new HttpGet(query);
				HttpResponse response = httpClient.execute(httpGet);
				result = inputStreamToString(response.getEntity().getContent());
				Log.w("Result",result.toString());
				//fin consulta
				//analisis Respuesta
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson = objJson.getJSONObject("RESULT");
				estadoServicio =  resultJson.getString("ESTADO");
				// MENSAJE is read only for the two known states; any other ESTADO leaves
				// mensajeServicio as it was.
				if(estadoServicio.equals("TRUE") || estadoServicio.equals("FALSE") )
				{
					mensajeServicio = resultJson.getString("MENSAJE");
				}

			} catch (ClientProtocolException e1) {
				Log.w("ExceptionObtDireccion", e1.toString());
			} catch (IOException e1) {
				Log.w("ExceptionObtDireccion", e1.toString());
			} catch (Exception ex) {
				Log.w("ExceptionObtDireccion", ex.toString());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(context.getString(R.string.Enviando));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			dialog.closeOptionsMenu();
			dialog.setCancelable(false);

		}

		@Override
		protected void onPostExecute(String result){

			dialog.dismiss();
			// estadoServicio starts as "", so a failed or unparsed request falls through to the
			// last else and shows the no-internet text.
			if(estadoServicio.equals("TRUE")){
				((MainActivity) context).removerPop(R.id.vistaPopEnvioRecuperarContrasena,"3");
				((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.recuperarContrasenaMensaje));

			}
			else if(estadoServicio.equals("FALSE")){
				// "Error1" maps to the unregistered-email text; "Error2" and any other message
				// share the generic error text.
				if(mensajeServicio.equals("Error1"))
				{
					((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.correoNoRegistrado));
				}
				else if (mensajeServicio.equals("Error2"))
				{
					((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.errorMensaje));

				}
				else
				{
					((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.errorMensaje));
				}

			}
			else {
				((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.Sin_Internet));
			}
			((MainActivity) context).cambiarEstadoBoton(R.id.btnEnviarPopRecuperarContrasena,true);
		}
	}

	/**
	 * Password-recovery task started by recuperarContrasena: posts recuperarPassword with the
	 * email and the app name, then maps ESTADO to a fixed success or error message.
	 */
	public class ConsumirRecuperarContrasena extends AsyncTask<String, Void, String>{
		final ProgressDialog dialog = new ProgressDialog(context);// context -> aqui la clase que la implemente
		/**
		 * Shadows the outer mensajeServicio, so the message logged on failure is this task's own
		 * and other tasks do not see it.
		 */
		String mensajeServicio="";
		@Override
		protected String doInBackground(String... param) {
			String correo="";
			StringBuilder result = null;
			try {
				correo = param[0];

				JSONObject paramsJson = new JSONObject();
				paramsJson.put("CORREO", URLEncoder.encode(correo));
				paramsJson.put("NOMBRE_APP", context.getString(R.string.app_name));
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "recuperarPassword");
				objSend.put("PARAMS", paramsJson);
				// The JSON text follows "data=" without further encoding; the server must read the
				// form field named data.
				StringEntity paramss=new StringEntity("data="+objSend.toString());
				httpPost.setEntity(paramss);
				httpPost.setHeader("content-type", "application/x-www-form-urlencoded");
				HttpResponse response = httpClient.execute(httpPost);
				result =inputStreamToString(response.getEntity().getContent());
				Log.w("ETT",objSend.toString());
				JSONObject objJson = new JSONObject(result.toString());
				// A reply without RESULT makes get() throw JSONException, which is caught below
				// and leaves estadoRegistro unchanged.
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");
				String resultadoServ =resultJson.get("ESTADO").toString();
				estadoRegistro=resultadoServ;
				mensajeServicio=resultJson.get("MENSAJE").toString();

			} catch (ClientProtocolException e1) {
				Log.w("Exception", e1.toString());
			} catch (IOException e1) {
				Log.w("Exception", e1.toString());
			} catch (Exception ex) {
				Log.w("Exception", ex.toString());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Solicitando Nueva Contraseña...");
			dialog.show();
		}

		@Override
		protected void onPostExecute(String result){
			dialog.dismiss();

			// Any value other than "TRUE", including the "FALSE" left after a network failure,
			// shows the connection-error text; the server's MENSAJE only goes to the log.
			if(estadoRegistro.equals("TRUE")){

				((MainActivity) context).mensajeEstadoRegistro("Correo enviado, verifique su bandeja de entrada.");
			}
			else{
				((MainActivity) context).mensajeEstadoRegistro("Error de conexión.");
				Log.w("Exception", mensajeServicio);
			}




		}
	}

	/**
	 * Checks in one call the status of every id in GlobalVars.idServiciosRegistrados. It merges
	 * accepted drivers and started or unassigned ids into GlobalVars, derives estadoTrackingTaxi,
	 * and then moves MainActivity to the matching screen.
	 */
	public class ConsumirVerificarServicioTrackingTaxi extends AsyncTask<String, Void, String>{
		final ProgressDialog dialog = new ProgressDialog(context);

		@Override
		protected String doInBackground(String... param) {
			StringBuilder result = null;
			try {
				// Copies the registered ids into a JSONArray, so the request asks about every
				// service the client currently has open.
				JSONArray idServicios = new JSONArray();
				for(int i=0;i<GlobalVars.idServiciosRegistrados.size();i++){
					idServicios.put(GlobalVars.idServiciosRegistrados.get(i));
				}
				Log.w("Track Ta Se Reg",GlobalVars.idServiciosRegistrados.toString());

				JSONObject paramsJson = new JSONObject();
				paramsJson.put("IDSERVICIOS", idServicios);
				Log.w("TrackingVerificar", "Consultados:"+GlobalVars.idServiciosRegistrados.toString());
				JSONObject objSend = new JSONObject();
				// Uses the same server method as ConsumirTrackingTaxi; only the handling of the
				// reply differs.
				objSend.put("METHOD", "trackingTaxiServiciosMultiples");
				objSend.put("PARAMS", paramsJson);
				StringEntity paramss=new StringEntity("data="+objSend.toString());
				httpPost.setEntity(paramss);
				httpPost.setHeader("content-type", "application/x-www-form-urlencoded");
				HttpResponse response = httpClient.execute(httpPost);
				result =inputStreamToString(response.getEntity().getContent());

				//analisis repuesta
				JSONObject objJson = new JSONObject(result.toString());
				// RESULT.RESULTADO must be an array with one object per service; a missing key or
				// another type throws and skips everything below.
				JSONArray jsonArray = (JSONArray) ((JSONObject) objJson.get("RESULT")).get("RESULTADO");

				Log.w("RecibidoTrackingTaxi", objJson.toString());
				Log.w("TrackingTaxi",String.valueOf(jsonArray.length()));
				// TRUE only when the server returned at least one service; an empty array makes
				// onPostExecute call borrarIdServicio.
				if(jsonArray.length()>0){
					estadoRegistro="TRUE";
				}
				else{
					estadoRegistro="FALSE";
				}
				for(int i=0;i<jsonArray.length();i++){
					JSONObject servicio = (JSONObject) jsonArray.get(i);
					Log.w("TrackingTaxi",servicio.getString("IDSERVICIO"));
					// An accepted service is turned into a ConductorAsignado the first time it is
					// seen; on later replies only the driver's latitude and longitude are
					// refreshed.
					if(servicio.getString("ESTADO").equals("TRUE") && servicio.getString("ESTADOSERVICIO").equals("ACEPTADO")){
						// idsServiciosAceptados guards against duplicates, so each service id gets
						// at most one ConductorAsignado entry.
						if(!GlobalVars.idsServiciosAceptados.contains(servicio.getString("IDSERVICIO"))){
							Log.w("Tracking A","Servicios Aceptado:"+servicio.getString("IDSERVICIO"));
							ConductorAsignado conductor = new ConductorAsignado();
							conductor.setConductorTaxiId(servicio.getString("CONDUCTORESTAXISID"));
							conductor.setIdServicioAsignado(servicio.getString("IDSERVICIO"));
							conductor.setLateral(servicio.getString("LATERAL"));
							conductor.setLatitudConductor(servicio.getString("LATITUD"));
							conductor.setLongitudConductor(servicio.getString("LONGITUD"));
							conductor.setNombreConductor(servicio.getString("NOMBRECOMPLETO"));
							conductor.setTelefonoConductor(servicio.getString("NUMEROTELEFONO"));
							conductor.setUrlFotoConductor(servicio.getString("URLFOTO"));
							conductor.setPlaca(servicio.getString("PLACA"));
							GlobalVars.conductorServicioAsignado.add(conductor);
							GlobalVars.idsServiciosAceptados.add(servicio.getString("IDSERVICIO"));

						}
						else{
							// Linear search over the assigned drivers for the matching service id;
							// every match gets the new coordinates.
							for(int j=0;j<GlobalVars.conductorServicioAsignado.size();j++){
								if(GlobalVars.conductorServicioAsignado.get(j).getIdServicioAsignado().equals(servicio.getString("IDSERVICIO"))){
									Log.w("Tracking A","Actualizando Servicio:"+GlobalVars.conductorServicioAsignado.get(j).getIdServicioAsignado());

									GlobalVars.conductorServicioAsignado.get(j).setLatitudConductor(servicio.getString("LATITUD"));
									GlobalVars.conductorServicioAsignado.get(j).setLongitudConductor(servicio.getString("LONGITUD"));
								}
							}

						}


					}
					else if (servicio.getString("ESTADO").equals("TRUE") && servicio.getString("ESTADOSERVICIO").equals("INICIADO")) {
						// Each started service raises alarmaNotificarLlegada only once, because
						// its id is remembered in idsServiciosIniciados.
						if(!GlobalVars.idsServiciosIniciados.contains(servicio.getString("IDSERVICIO"))){
							Log.w("Servicios Iniciados","Ok");
							GlobalVars.idsServiciosIniciados.add(servicio.getString("IDSERVICIO"));
							GlobalVars.alarmaNotificarLlegada=true;
						}
					}
					else if(servicio.getString("ESTADO").equals("TRUE") && servicio.getString("ESTADOSERVICIO").equals("NOASIGNADO")){
						// An unassigned service is recorded once and raises
						// alarmaServicioNoAsignado; the count of these ids feeds the NOASIGNADO
						// decision below.
						if(!GlobalVars.idsServiciosNoAsignados.contains(servicio.getString("IDSERVICIO"))){
							GlobalVars.idsServiciosNoAsignados.add(servicio.getString("IDSERVICIO"));
							GlobalVars.alarmaServicioNoAsignado = true;
						}
					}
				}
				// Any assigned driver wins. Otherwise NOASIGNADO needs every registered id to be
				// unassigned: with 3 registered and 3 unassigned it is NOASIGNADO, with 3
				// registered and 2 unassigned it is PENDIENTE.
				if(!GlobalVars.conductorServicioAsignado.isEmpty()){
					GlobalVars.estadoTrackingTaxi= "ACEPTADO";
				}
				else if(GlobalVars.idsServiciosNoAsignados.size()==GlobalVars.idServiciosRegistrados.size()){
					GlobalVars.estadoTrackingTaxi= "NOASIGNADO";
				}
				else{
					GlobalVars.estadoTrackingTaxi= "PENDIENTE";
				}
				Log.w("TrackingVerificar", "Servicios Aceptados:"+GlobalVars.idsServiciosAceptados.toString());
				Log.w("TrackingVerificar", "Estado Tracking es:"+GlobalVars.estadoTrackingTaxi);
				Log.w("TrackingVerificar", "Conductores Agregados:"+GlobalVars.conductorServicioAsignado.size());
				Log.w("TrackingVerificar", "estadoRegistro:"+estadoRegistro);
			} catch (ClientProtocolException e) {
				Log.w("Exception",e.toString());
			}
			catch (IOException e) {
				Log.w("Exception",e.toString());
			}

			catch (Exception e) {
				Log.w("Exception",e.toString());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result){
			// Cleared first so a new poll may start whatever the outcome below.
			GlobalVars.trackingRespuestaPendiente=false;
			if(estadoRegistro.equals("TRUE")){
				// ACEPTADO shows the tracking message, starts the tracking service and disables
				// the map buttons; PENDIENTE opens the waiting panel and also starts the service.
				if(GlobalVars.estadoTrackingTaxi.equals("ACEPTADO")){
					((MainActivity)context).trackingTaxiMensaje();
					((MainActivity)context).taxiTrackingService();
					((MainActivity)context).desactivarBotonesMapa();
				}
				else if (GlobalVars.estadoTrackingTaxi.equals("PENDIENTE")) {
					((MainActivity)context).irAPanelEspera(R.id.vistaPrincipal);
					((MainActivity)context).taxiTrackingService();
				}
				else if(GlobalVars.estadoTrackingTaxi.equals("NOASIGNADO")){
					((MainActivity)context).mensajeEstadoRegistro(context.getString(R.string.sinTaxis));
					((MainActivity)context).borrarIdServicio();
				}
				else{
					((MainActivity)context).borrarIdServicio();
					// This branch is reached only when estadoTrackingTaxi holds a value this task
					// never assigns, such as one left from earlier if parsing stopped before the
					// state was computed; only CANCELADO gets a message.
					if(GlobalVars.estadoTrackingTaxi.equals("CANCELADO")){
						((MainActivity)context).mensajeEstadoRegistro(context.getString(R.string.taxiCancelado));
					}

				}

			}
			else{
				((MainActivity) context).borrarIdServicio();
			}
		}
	}

	/**
	 * The recurring poll run from TaxiTrackingService. It sends the same request as the verify
	 * task, merges the reply into GlobalVars the same way, treats CANCELADO like NOASIGNADO, hands
	 * on driver messages, and asks the service to notify the user.
	 */
	public class ConsumirTrackingTaxi extends AsyncTask<String, Void, String>{
		final ProgressDialog dialog = new ProgressDialog(context);

		@Override
		protected String doInBackground(String... param) {
			StringBuilder result = null;
			try {
				// Builds the id list on every poll from GlobalVars.idServiciosRegistrados, so
				// services added or removed elsewhere are picked up on the next round.
				JSONArray idServicios = new JSONArray();
				for(int i=0;i<GlobalVars.idServiciosRegistrados.size();i++){
					idServicios.put(GlobalVars.idServiciosRegistrados.get(i));
				}
				Log.w("Tra Ser Reg",GlobalVars.idServiciosRegistrados.toString());

				JSONObject paramsJson = new JSONObject();
				paramsJson.put("IDSERVICIOS", idServicios);

				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "trackingTaxiServiciosMultiples");
				objSend.put("PARAMS", paramsJson);
				StringEntity paramss=new StringEntity("data="+objSend.toString());
				httpPost.setEntity(paramss);
				httpPost.setHeader("content-type", "application/x-www-form-urlencoded");
				HttpResponse response = httpClient.execute(httpPost);
				result =inputStreamToString(response.getEntity().getContent());

				//analisis repuesta
				JSONObject objJson = new JSONObject(result.toString());
				// Same reply shape as the verify task: RESULT.RESULTADO is an array with one
				// object per service.
				JSONArray jsonArray = (JSONArray) ((JSONObject) objJson.get("RESULT")).get("RESULTADO");

				Log.w("RecibidoTrackingTaxi", objJson.toString());
				Log.w("TrackingTaxi",String.valueOf(jsonArray.length()));
				for(int i=0;i<jsonArray.length();i++){
					JSONObject servicio = (JSONObject) jsonArray.get(i);
					Log.w("TrackingTaxi",servicio.getString("IDSERVICIO"));
					// Same accepted-service merge as the verify task: create the driver entry
					// once, then only update its coordinates.
					if(servicio.getString("ESTADO").equals("TRUE") && servicio.getString("ESTADOSERVICIO").equals("ACEPTADO")){
						if(!GlobalVars.idsServiciosAceptados.contains(servicio.getString("IDSERVICIO"))){
							Log.w("Tracking A","Servicios Aceptado:"+servicio.getString("IDSERVICIO"));
							ConductorAsignado conductor = new ConductorAsignado();
							conductor.setConductorTaxiId(servicio.getString("CONDUCTORESTAXISID"));
							conductor.setIdServicioAsignado(servicio.getString("IDSERVICIO"));
							conductor.setLateral(servicio.getString("LATERAL"));
							conductor.setLatitudConductor(servicio.getString("LATITUD"));
							conductor.setLongitudConductor(servicio.getString("LONGITUD"));
							conductor.setNombreConductor(servicio.getString("NOMBRECOMPLETO"));
							conductor.setTelefonoConductor(servicio.getString("NUMEROTELEFONO"));
							conductor.setUrlFotoConductor(servicio.getString("URLFOTO"));
							conductor.setPlaca(servicio.getString("PLACA"));
							GlobalVars.conductorServicioAsignado.add(conductor);
							GlobalVars.idsServiciosAceptados.add(servicio.getString("IDSERVICIO"));

						}
						else{
							for(int j=0;j<GlobalVars.conductorServicioAsignado.size();j++){
								if(GlobalVars.conductorServicioAsignado.get(j).getIdServicioAsignado().equals(servicio.getString("IDSERVICIO"))){
									Log.w("Tracking A","Actualizando Servicio:"+GlobalVars.conductorServicioAsignado.get(j).getIdServicioAsignado());

									GlobalVars.conductorServicioAsignado.get(j).setLatitudConductor(servicio.getString("LATITUD"));
									GlobalVars.conductorServicioAsignado.get(j).setLongitudConductor(servicio.getString("LONGITUD"));
								}
							}

						}
						//Buscar Mensaje del taxista

						if(!servicio.getString("MENSAJETAXISTA").equals("VACIO")){
							Log.w("Mensaje","Mensaje Disponible");
							((TaxiTrackingService)context).mensajeTaxista(servicio.getString("LATERAL"),servicio.getString("MENSAJETAXISTA"));
						}

					}
					else if (servicio.getString("ESTADO").equals("TRUE") && servicio.getString("ESTADOSERVICIO").equals("INICIADO")) {
						// Started services raise alarmaNotificarLlegada once per id, as in the
						// verify task.
						if(!GlobalVars.idsServiciosIniciados.contains(servicio.getString("IDSERVICIO"))){
							Log.w("Servicios Iniciados","Ok");
							GlobalVars.idsServiciosIniciados.add(servicio.getString("IDSERVICIO"));

							GlobalVars.alarmaNotificarLlegada=true;
						}
					}
					else if(servicio.getString("ESTADO").equals("TRUE") && servicio.getString("ESTADOSERVICIO").equals("NOASIGNADO")){
						if(!GlobalVars.idsServiciosNoAsignados.contains(servicio.getString("IDSERVICIO"))){
							GlobalVars.idsServiciosNoAsignados.add(servicio.getString("IDSERVICIO"));
							GlobalVars.alarmaServicioNoAsignado = true;
						}
					}
					else if(servicio.getString("ESTADO").equals("TRUE") && servicio.getString("ESTADOSERVICIO").equals("CANCELADO")){
						if(!GlobalVars.idsServiciosNoAsignados.contains(servicio.getString("IDSERVICIO"))){
							GlobalVars.idsServiciosNoAsignados.add(servicio.getString("IDSERVICIO"));
							GlobalVars.alarmaServicioNoAsignado = true;
						}
					}
				}
				// Unlike the verify task, only ACEPTADO or PENDIENTE can result here; the
				// unassigned case shows up through alarmaServicioNoAsignado instead.
				if(!GlobalVars.conductorServicioAsignado.isEmpty()){
					GlobalVars.estadoTrackingTaxi= "ACEPTADO";
				}

				else{
					GlobalVars.estadoTrackingTaxi= "PENDIENTE";
				}
				Log.w("Tracking A", "Servicios Aceptados:"+GlobalVars.idsServiciosAceptados.toString());
				Log.w("Tracking A", "Estado Tracking es:"+GlobalVars.estadoTrackingTaxi);
				Log.w("Tracking A", "Conductores Agregados:"+GlobalVars.conductorServicioAsignado.size());
			} catch (ClientProtocolException e) {
				Log.w("Exception",e.toString());
			}
			catch (IOException e) {
				Log.w("Exception",e.toString());
			}

			catch (Exception e) {
				Log.w("Exception",e.toString());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result){
			Log.w("estadoTrackingTaxi", GlobalVars.estadoTrackingTaxi);

			GlobalVars.trackingRespuestaPendiente=false;
			// Notifies when a driver is assigned or either alarm is set, but not while a
			// cancellation is in flight; the alarms are not reset in this class.
			if(GlobalVars.estadoTrackingTaxi.equals("ACEPTADO") || GlobalVars.alarmaNotificarLlegada==true  || GlobalVars.alarmaServicioNoAsignado==true) {
				if(GlobalVars.cancelandoTaxi==false)
				{
					((TaxiTrackingService)context).nuevoEstadoTrackingMensaje();
				}

			}
			// Runs while some registered service still lacks a driver: with 3 registered and 1
			// accepted, mensajeTrackingTaxi is called on every poll.
			if(GlobalVars.idServiciosRegistrados.size()>GlobalVars.idsServiciosAceptados.size()){
				((TaxiTrackingService)context).mensajeTrackingTaxi();
			}
		}
	}

	/**
	 * Creates a client account (method insertarCliente) and, on success, logs the new user in with
	 * the same email and password.
	 */
	public class ConsumirInsertarCliente extends AsyncTask<String, Void, String>{
		final ProgressDialog dialog = new ProgressDialog(context);// context -> aqui la clase que la implemente

		@Override
		protected String doInBackground(String... param) {
			String nombre="";
			String numeroTelefono="";
			StringBuilder result = null;
			try {
				nombre = param[0];
				// Writes the outer correo and pass fields, not locals, because onPostExecute needs
				// them for the automatic login.
				correo=param[1];
				pass = param[2];
				numeroTelefono= param[3];
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("CORREO", URLEncoder.encode(correo));
				paramsJson.put("PASS", URLEncoder.encode(pass));
				paramsJson.put("NOMBRECOMPLETO", URLEncoder.encode(nombre));
				// Fields the app does not collect are sent as empty strings, and CODIGO as the
				// literal text "null".
				paramsJson.put("DIRECCION", "");
				paramsJson.put("NUMEROTELEFONO",URLEncoder.encode(numeroTelefono));
				paramsJson.put("LATITUD","");
				paramsJson.put("LONGITUD","");
				paramsJson.put("TIPO","PERSONA");
				paramsJson.put("ADMINISTRADOR","");
				paramsJson.put("TELEFONOADMINISTRADOR","");
				paramsJson.put("ENCARGADO","");
				paramsJson.put("CODIGO", "null");
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "insertarCliente");
				objSend.put("PARAMS", paramsJson);
				StringEntity paramss=new StringEntity("data="+objSend.toString());
				httpPost.setEntity(paramss);
				httpPost.setHeader("content-type", "application/x-www-form-urlencoded");
				HttpResponse response = httpClient.execute(httpPost);
				result =inputStreamToString(response.getEntity().getContent());
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");
				estadoRegistro =resultJson.getString("ESTADO");
				mensajeServicio=resultJson.getString("MENSAJE");
			} catch (ClientProtocolException e1) {
				Log.w("Exception", e1.toString());
			} catch (IOException e1) {
				Log.w("Exception", e1.toString());
			} catch (Exception ex) {
				Log.w("Exception", ex.toString());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			// Marks the interface as busy; onPostExecute clears it again on every outcome.
			GlobalVars.banderaLoaderinterfaz=true;
			dialog.setMessage(context.getString(R.string.Registrando));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			dialog.closeOptionsMenu();
			dialog.setCancelable(false);
		}

		@Override
		protected void onPostExecute(String result){
			GlobalVars.banderaLoaderinterfaz=false;
			dialog.dismiss();
			// estadoRegistro starts as "FALSE", so a failed request takes the FALSE branch with an
			// empty mensajeServicio and shows the generic registration error.
			if(estadoRegistro.equals("TRUE")){
				Log.w("Registro1", "Ok");
				((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.Registrado));
				Log.w("Registro2", "Ok");
				((MainActivity)context).servicioLogin(correo,pass,String.valueOf(R.id.vistaRegistroUsuario));
			}
			else if(estadoRegistro.equals("FALSE")){
				((MainActivity) context).cambiarEstadoBoton(R.id.imRegistrarUsuario,true);
				// Exact match with the trailing period; any other server text gives the generic
				// error.
				if(mensajeServicio.equals("CorreoYaRegistrado.")){
					((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.correoRegistradoPreviamente));
				}
				else{
					((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.errorRegistro));
				}
			}



		}
	}

	/**
	 * Logs the client in and, on success, copies the profile into GlobalVars and returns
	 * MainActivity to the view the login was started from.
	 */
	public class ConsumirLoginCliente extends AsyncTask<String, Void, String>{
		final ProgressDialog dialog = new ProgressDialog(context);
		@Override
		protected String doInBackground(String... param) {
			String email="";
			String pass="";
			StringBuilder result = null;
			try {
				email = param[0];
				pass= param[1];
				// Stored in the outer field because onPostExecute needs it after the request
				// finishes.
				vistaDesde=param[2];
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("CORREO", URLEncoder.encode(email));
				paramsJson.put("PASS",URLEncoder.encode(pass));
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "loginCliente");
				objSend.put("PARAMS", paramsJson);
				StringEntity paramss=new StringEntity("data="+objSend.toString());
				httpPost.setEntity(paramss);
				httpPost.setHeader("content-type", "application/x-www-form-urlencoded"); // set header http
				HttpResponse response = httpClient.execute(httpPost);
				result =inputStreamToString(response.getEntity().getContent());
				Log.w("RecibidoLogin", result.toString());
				//analizar respuesta
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");
				// Set before the profile is read, so it reflects the server's answer even if a
				// later key is missing.
				estadoRegistro=resultJson.getString("ESTADO");
				// All ten keys below must be present: getString throws JSONException on a missing
				// one, and the GlobalVars assignments are then skipped.
				if(resultJson.getString("ESTADO").equals("TRUE")){
					JSONObject resultadoJson = (JSONObject) resultJson.get("RESULTADO");
					String id = resultadoJson.getString("ID");
					String correoE =resultadoJson.getString("CORREO");
					String nTelefono=resultadoJson.getString("NUMEROTELEFONO");
					String nombre=resultadoJson.getString("NOMBRECOMPLETO");
					String numeroDocumento=resultadoJson.getString("NUMERODOCUMENTO");
					String direccion=resultadoJson.getString("DIRECCION");
					String fechaRegistro=resultadoJson.getString("FECHAREGISTRO");
					String activos=resultadoJson.getString("ACTIVOS");
					String latitud=resultadoJson.getString("LATITUD");
					String longitud=resultadoJson.getString("LONGITUD");
					// Only id, email, name, address and phone are kept; the other values read
					// above stay in locals.
					GlobalVars.idUsuario=id;
					GlobalVars.correoUsuario=correoE;
					GlobalVars.nombreUsuario=nombre;
					GlobalVars.direccionUsuario=direccion;
					GlobalVars.numeroTelefono=nTelefono;
				}
				else{
					Log.w("Error", result.toString());
				}
			} catch (ClientProtocolException e1) {
				Log.w("Exception", e1.toString());
			} catch (IOException e1) {
				Log.w("Exception", e1.toString());
			} catch (Exception ex) {
				Log.w("Exception", ex.toString());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			Log.w("PreExLogin1", "Ok");
			GlobalVars.banderaLoaderinterfaz=true;
			dialog.setMessage(context.getString(R.string.Iniciando_Sesion));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			dialog.closeOptionsMenu();
			dialog.setCancelable(false);
			Log.w("PreExLogin2", "Ok");

		}

		@Override
		protected void onPostExecute(String result){
			Log.w("PostExLogin1", "Ok");
			dialog.dismiss();
			GlobalVars.banderaLoaderinterfaz=false;
			if(estadoRegistro.equals("TRUE")){
				// taxiRapidoActivo is false after a successful login and true after any failure,
				// including a network error.
				GlobalVars.taxiRapidoActivo=false;
				Log.w("LOGIN",estadoRegistro);
				((MainActivity) context).isLogin=true;
				((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.bienvenidaUtaxi));
				((MainActivity) context).registrarSesion();
				((MainActivity )context).volverAlMapa(Integer.valueOf(vistaDesde));
			}
			else{
				GlobalVars.taxiRapidoActivo=true;
				((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.errorLogin));
				((MainActivity) context).cambiarEstadoBoton(R.id.imLoginUsuario,true);
			}

		}
	}

	/**
	 * Updates name and phone for GlobalVars.idUsuario (method actualizarCliente), so it assumes a
	 * logged-in user.
	 */
	public class ConsumirActualizarCliente extends AsyncTask<String, Void, String>{
		final ProgressDialog dialog = new ProgressDialog(context);// context -> aqui la clase que la implemente

		@Override
		protected String doInBackground(String... param) {
			String nombre="";
			String telefono="";
			StringBuilder result = null;
			try {
				nombre = param[0];
				telefono = param[1];
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("ID", GlobalVars.idUsuario);
				paramsJson.put("NOMBRECOMPLETO", URLEncoder.encode(nombre));
				// Fields this screen does not edit are sent as the text "null", ACTIVO as "1" and
				// TIPO as PERSONA.
				paramsJson.put("DIRECCION", "null");
				paramsJson.put("NUMEROTELEFONO", URLEncoder.encode(telefono));
				paramsJson.put("ACTIVO", "1");
				paramsJson.put("ADMINISTRADOR","null");
				paramsJson.put("TELEFONOADMINISTRADOR","null");
				paramsJson.put("ENCARGADO","null");
				paramsJson.put("CODIGO", "null");
				paramsJson.put("TIPO", "PERSONA");
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "actualizarCliente");
				objSend.put("PARAMS", paramsJson);
				StringEntity paramss=new StringEntity("data="+objSend.toString());
				httpPost.setEntity(paramss);
				httpPost.setHeader("content-type", "application/x-www-form-urlencoded"); // set header http
				HttpResponse response = httpClient.execute(httpPost);
				result =inputStreamToString(response.getEntity().getContent());
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");
				estadoRegistro =resultJson.getString("ESTADO");
				// GlobalVars keeps the raw, not URL-encoded, name and phone, and only after the
				// server confirms the update.
				if(estadoRegistro.equals("TRUE")){
					GlobalVars.nombreUsuario=nombre;
					GlobalVars.numeroTelefono=telefono;
				}
			} catch (ClientProtocolException e1) {
				Log.w("Exception", e1.toString());
			} catch (IOException e1) {
				Log.w("Exception", e1.toString());
			} catch (Exception ex) {
				Log.w("Exception", ex.toString());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(context.getString(R.string.actualizandoDatos));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			dialog.closeOptionsMenu();
			dialog.setCancelable(false);
		}

		@Override
		protected void onPostExecute(String result){
			dialog.dismiss();
			GlobalVars.banderaLoaderinterfaz=false;
			// Success returns to the user panel; failure re-enables the accept button so the edit
			// can be resent.
			if(estadoRegistro.equals("TRUE")){
				((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.actualizadaCorrectamente));
				((MainActivity)context).volverAlPanelUsuario(R.id.vistaActualizarInformacionUsuario);
			}
			else{
				((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.errorActualizando));
				((MainActivity) context).cambiarEstadoBoton(R.id.imAceptarActInformacionUsuario, true);
			}

		}
	}

	/**
	 * Registers GlobalVars.cantidadServicios taxi requests at the map centre. The server answers
	 * with parallel IDS and ESTADO arrays; accepted ids join GlobalVars.idServiciosRegistrados,
	 * and tracking starts if the user is still on the request screen.
	 */
	public class ConsumirRegistrarServicio extends AsyncTask<String, Void, String>{
		final ProgressDialog dialog = new ProgressDialog(context);

		@Override
		protected String doInBackground(String... param) {
			StringBuilder result = null;
			String direccion;
			String referencia;
			try {
				direccion=param[0];
				referencia=param[1];
				// Address and reference are saved before the request, so they are kept even when
				// it fails.
				GlobalVars.ultimaDireccionRegistrada=param[0];
				GlobalVars.ultimaReferenciaRegistrada=param[1];
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("LATITUD", String.valueOf(GlobalVars.latitudCentro));
				paramsJson.put("LONGITUD", String.valueOf(GlobalVars.longitudCentro));
				paramsJson.put("DIRECCION",URLEncoder.encode(direccion));
				paramsJson.put("REFERENCIA",URLEncoder.encode(referencia));
				paramsJson.put("CLIENTEID",GlobalVars.idUsuario);
				paramsJson.put("CANTIDADES", GlobalVars.cantidadServicios);
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "registrarServiciosMultiplesAndroid");
				objSend.put("PARAMS", paramsJson);
				StringEntity paramss=new StringEntity("data="+objSend.toString());
				httpPost.setEntity(paramss);
				httpPost.setHeader("content-type", "application/x-www-form-urlencoded");
				HttpResponse response = httpClient.execute(httpPost);
				result =inputStreamToString(response.getEntity().getContent());
				Log.w("Send-SolicitarTaxi", objSend.toString());
				Log.w("Reci-SolicitarTaxi", result.toString());
				//analisis repuesta
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson =(JSONObject) objJson.get("RESULT");
				JSONObject resultadoServ =(JSONObject) resultJson.get("RESULTADO");
				JSONArray ids = resultadoServ.getJSONArray("IDS");
				JSONArray estados = resultadoServ.getJSONArray("ESTADO");
				idsServiciosAGuardar=ids;
				// The two arrays are walked together by index: IDS [a, b, c] with ESTADO [TRUE,
				// FALSE, TRUE] adds a and c, and each addition also saves the map centre as the
				// last service position.
				for(int i=0;i<ids.length();i++){
					String estado=estados.getString(i);
					if(estado.equals("TRUE") && !GlobalVars.idServiciosRegistrados.contains(ids.getString(i))){

						GlobalVars.idServiciosRegistrados.add(ids.getString(i));
						GlobalVars.latitudUltimoServicio=GlobalVars.latitudCentro;
						GlobalVars.longitudUltimoServicio=GlobalVars.longitudCentro;
					}

				}
				// Counts every registered id, including ones from earlier requests still in the
				// list, not just those from this reply.
				if(GlobalVars.idServiciosRegistrados.size()>0)
					estadoRegistro="TRUE";
				else
					estadoRegistro="FALSE";
			} catch (ClientProtocolException e) {
				Log.w("Exception",e.toString());
			}
			catch (IOException e) {
				Log.w("Exception",e.toString());
			}

			catch (Exception e) {
				Log.w("Exception",e.toString());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(context.getString(R.string.solicitandoTaxi));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			dialog.closeOptionsMenu();
			dialog.setCancelable(false);
			((MainActivity)context).cambiarEstadoBoton(R.id.imPedirTaxi,true);
		}

		@Override
		protected void onPostExecute(String result){
			dialog.dismiss();
			GlobalVars.banderaLoaderinterfaz=false;
			if(estadoRegistro.equals("TRUE")){
				// Only when MainActivity's whereIs is "6" are the new ids saved and tracking
				// started; any other value cancels the new services at once through cancelarTaxi.
				if(((MainActivity)context).whereIs.equals("6")){
					GlobalVars.idsServicios=idsServiciosAGuardar;
					((MainActivity)context).guardarFavorito();
					((MainActivity)context).guardarIdServicio();
					((MainActivity)context).taxiTrackingService();
					((MainActivity)context).eventoTrackingTaxi();

				}
				else{
					Log.w("Intefaz", ((MainActivity)context).whereIs);
					((MainActivity)context).cancelarTaxi("Cancelado por el Cliente.");
				}
			}
			else if (estadoRegistro.equals("FALSE")) {
				((MainActivity)context).mensajeEstadoRegistro(context.getString(R.string.sinTaxis));
			}
			else{
				((MainActivity)context).mensajeEstadoRegistro(context.getString(R.string.errorSolicitandoTaxi));
			}
		}
	}

	/**
	 * Adds one more service ("CANTIDADES" "1") at the last saved service position rather than the
	 * map centre, and saves the ids on success without navigating.
	 */
	public class ConsumirRegistrarServicioAdicional extends AsyncTask<String, Void, String>{
		final ProgressDialog dialog = new ProgressDialog(context);

		@Override
		protected String doInBackground(String... param) {
			StringBuilder result = null;
			String direccion;
			String referencia;
			try {
				direccion=param[0];
				referencia=param[1];
				JSONObject paramsJson = new JSONObject();
				// Uses latitudUltimoServicio and longitudUltimoServicio, which
				// ConsumirRegistrarServicio set when its first service was accepted.
				paramsJson.put("LATITUD", String.valueOf(GlobalVars.latitudUltimoServicio));
				paramsJson.put("LONGITUD", String.valueOf(GlobalVars.longitudUltimoServicio));
				paramsJson.put("DIRECCION",URLEncoder.encode(direccion));
				paramsJson.put("REFERENCIA",URLEncoder.encode(referencia));
				paramsJson.put("CLIENTEID",GlobalVars.idUsuario);
				paramsJson.put("CANTIDADES", "1");
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "registrarServiciosMultiplesAndroid");
				objSend.put("PARAMS", paramsJson);
				Log.w("EnviadoRegServ", objSend.toString());
				StringEntity paramss=new StringEntity("data="+objSend.toString());
				httpPost.setEntity(paramss);
				httpPost.setHeader("content-type", "application/x-www-form-urlencoded");
				HttpResponse response = httpClient.execute(httpPost);
				result =inputStreamToString(response.getEntity().getContent());
				Log.w("RespuestaRegServ", result.toString());
				//analisis repuesta
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson =(JSONObject) objJson.get("RESULT");
				JSONObject resultadoServ =(JSONObject) resultJson.get("RESULTADO");
				JSONArray ids = resultadoServ.getJSONArray("IDS");
				JSONArray estados = resultadoServ.getJSONArray("ESTADO");
				idsServiciosAGuardar=ids;
				for(int i=0;i<ids.length();i++){
					String estado=estados.getString(i);
					// estadoRegistro ends up reflecting only the last array element: ESTADO [TRUE,
					// FALSE] leaves "FALSE" even though the first id was added.
					if(estado.equals("TRUE")){
						if(!GlobalVars.idServiciosRegistrados.contains(ids.getString(i))){
							GlobalVars.idServiciosRegistrados.add(ids.getString(i));
						}
						estadoRegistro="TRUE";
					}
					else{
						estadoRegistro="FALSE";
					}
				}
			} catch (ClientProtocolException e) {
				Log.w("Exception",e.toString());
			}
			catch (IOException e) {
				Log.w("Exception",e.toString());
			}

			catch (Exception e) {
				Log.w("Exception",e.toString());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			((MainActivity)context).mensajeEstadoRegistro(context.getString(R.string.solicitandoTaxi));
		}

		@Override
		protected void onPostExecute(String result){
			Log.w("AdicionarTaxiCS", estadoRegistro);
			if(estadoRegistro.equals("TRUE")){
				// Replaces GlobalVars.idsServicios with this reply's ids before guardarIdServicio
				// runs.
				GlobalVars.idsServicios=idsServiciosAGuardar;
				((MainActivity)context).guardarIdServicio();

			}
			else if (estadoRegistro.equals("FALSE")) {
				((MainActivity)context).mensajeEstadoRegistro(context.getString(R.string.sinTaxis));
			}
			else{
				((MainActivity)context).mensajeEstadoRegistro(context.getString(R.string.errorSolicitandoTaxi));
			}
		}
	}


	/**
	 * Cancels one service id (method cancelarServicio) and adds it to idsServiciosCancelados. When
	 * the cancelled count reaches the registered count, it ends tracking, resets the service lists
	 * and navigates according to whereIs.
	 */
	public class ConsumirCancelarServicio extends AsyncTask<String, Void, String>{
		final ProgressDialog dialog = new ProgressDialog(context);
		@Override
		protected String doInBackground(String... param) {
			StringBuilder result = null;
			String idServicioCancelar = new String();
			try {
				idServicioCancelar = param[0];
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("SERVICIO_ID", idServicioCancelar);
				paramsJson.put("OBSERVACION", "Cancelado por el Usuario");
				Log.w("Servicio Cancelado", idServicioCancelar);
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "cancelarServicio");
				objSend.put("PARAMS", paramsJson);
				Log.w("envioCancelar", objSend.toString());
				StringEntity paramss=new StringEntity("data="+objSend.toString());
				httpPost.setEntity(paramss);
				httpPost.setHeader("content-type", "application/x-www-form-urlencoded");
				HttpResponse response = httpClient.execute(httpPost);
				result =inputStreamToString(response.getEntity().getContent());
				Log.w("Servicio Cancelado", result.toString());
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");
				// Only a TRUE reply counts; the id is added once, so repeated cancellations of the
				// same id do not inflate the count compared below.
				if(resultJson.getString("ESTADO").equals("TRUE")){
					estadoCancelado="TRUE";
					if(!GlobalVars.idsServiciosCancelados.contains(idServicioCancelar)){
						GlobalVars.idsServiciosCancelados.add(idServicioCancelar);
					}

				}
			} catch (ClientProtocolException e) {
				Log.w("Exception",e.toString());
			}
			catch (IOException e) {
				Log.w("Exception",e.toString());
			}

			catch (Exception e) {
				Log.w("Exception",e.toString());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// banderaLoader lets only the first of several concurrent cancel tasks show the
			// progress dialog.
			if(GlobalVars.banderaLoader==false){
				GlobalVars.banderaLoader=true;
				dialog.setMessage(context.getString(R.string.Cancelando_Servicio));
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				dialog.closeOptionsMenu();
				dialog.setCancelable(false);
			}
		}

		@Override
		protected void onPostExecute(String result){
			dialog.dismiss();
			// Reset by whichever task finishes first, so a later cancel task may show its dialog
			// again.
			GlobalVars.banderaLoader=false;
			GlobalVars.banderaLoaderinterfaz=false;
			Log.w("Servicio Cancelado", "Ok");
			// Completion test by count: with 2 registered ids the first TRUE reply gives 1 of 2
			// and nothing happens; the second gives 2 of 2 and the full reset runs.
			if(GlobalVars.idsServiciosCancelados.size()==GlobalVars.idServiciosRegistrados.size()){
				GlobalVars.banderaCancelacionServicio = false;
				((MainActivity)context).mensajeEstadoRegistro(context.getString(R.string.taxiCancelado));
				((MainActivity)context).finalizaTaxiTracking();
				((MainActivity)context).inicializarArraysServiciosMultiples();
				GlobalVars.cancelandoTaxi=false;
				// "9" returns to the taxi request panel and "1" re-enables the map buttons; other
				// codes only get the reset above.
				if(whereIs.equals("9"))
					((MainActivity)context).volverAlPanelPedirTaxi();

				if(whereIs.equals("1"))
					((MainActivity)context).habilitarBotonesMapa();
			}
			else if(!estadoCancelado.equals("TRUE")){
				GlobalVars.cancelandoTaxi=false;
				((MainActivity)context).mensajeEstadoRegistro(context.getString(R.string.errorCancelandoTaxi));
			}
		}
	}
	/**
	 * Cancels the service named in GlobalVars.idServicioACancelar, as from a map info window. On
	 * success it removes that service and ends everything if no registered service is left.
	 */
	public class ConsumirCancelarServicioInfoWindow extends AsyncTask<String, Void, String>{
		final ProgressDialog dialog = new ProgressDialog(context);
		@Override
		protected String doInBackground(String... param) {
			StringBuilder result = null;
			try {
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("SERVICIO_ID", GlobalVars.idServicioACancelar);
				paramsJson.put("OBSERVACION", "Cancelado por el Usuario Android");
				Log.w("Servicio Cancelado", GlobalVars.idServicioACancelar);
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "cancelarServicio");
				objSend.put("PARAMS", paramsJson);
				Log.w("envioCancelarInfoWindow", objSend.toString());
				StringEntity paramss=new StringEntity("data="+objSend.toString());
				httpPost.setEntity(paramss);
				httpPost.setHeader("content-type", "application/x-www-form-urlencoded");
				HttpResponse response = httpClient.execute(httpPost);
				result =inputStreamToString(response.getEntity().getContent());
				Log.w("Servicio Cancelado", result.toString());
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson =(JSONObject) objJson.get("RESULT");

				// Copies the server's ESTADO directly; a failed request leaves the previous value,
				// which is "FALSE" on a new instance.
				estadoCancelado = resultJson.getString("ESTADO");

			} catch (ClientProtocolException e) {
				Log.w("Exception",e.toString());
			}
			catch (IOException e) {
				Log.w("Exception",e.toString());
			}

			catch (Exception e) {
				Log.w("Exception",e.toString());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			GlobalVars.banderaLoaderinterfaz=true;
			dialog.setMessage(context.getString(R.string.Cancelando_Servicio));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			dialog.closeOptionsMenu();
			dialog.setCancelable(false);
		}

		@Override
		protected void onPostExecute(String result){
			dialog.dismiss();
			GlobalVars.banderaLoaderinterfaz=false;
			GlobalVars.banderaCancelacionServicio = false;
			Log.w("Cancelar Servicio", estadoCancelado);
			if(estadoCancelado.equals("TRUE")){
				Log.w("Cancelar Servicio", "Estado True");
				((MainActivity)context).eliminarServicio(GlobalVars.idServicioACancelar);
				((MainActivity)context).mensajeEstadoRegistro(context.getString(R.string.taxiCancelado));
				GlobalVars.idServicioACancelar="";
				// Checked after eliminarServicio has run, so cancelling the last open service
				// calls finalizarServicios.
				if(GlobalVars.idServiciosRegistrados.isEmpty()){
					Log.w("Cancelar Servicio", "Estado True-Ultimo Servicio");
					((MainActivity)context).finalizarServicios();
				}

			}
			else{
				((MainActivity)context).mensajeEstadoRegistro(context.getString(R.string.errorCancelandoTaxi));
			}
			GlobalVars.banderaCancelacionServicio=false;

		}


	}



	/**
	 * Reloads the client profile (method datosCliente) into GlobalVars; nothing is shown to the
	 * user.
	 */
	public class ConsumirDatosCliente extends AsyncTask<String, Void, String>{
		final ProgressDialog dialog = new ProgressDialog(context);
		@Override
		protected String doInBackground(String... param) {
			StringBuilder result = null;
			try {
				String id = param[0];
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("IDCLIENTE", id);
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "datosCliente");
				objSend.put("PARAMS", paramsJson);
				StringEntity paramss=new StringEntity("data="+objSend.toString());
				httpPost.setEntity(paramss);
				httpPost.setHeader("content-type", "application/x-www-form-urlencoded");
				HttpResponse response = httpClient.execute(httpPost);
				result =inputStreamToString(response.getEntity().getContent());
				//analisis repuesta
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");
				// RESULTADO is read before ESTADO, so a reply without it throws and estadoRegistro
				// is not updated.
				JSONObject resultadoJson = (JSONObject) resultJson.get("RESULTADO");
				estadoRegistro=resultJson.getString("ESTADO");
				if(estadoRegistro.equals("TRUE")){
					GlobalVars.idUsuario=resultadoJson.getString("ID");
					GlobalVars.correoUsuario=resultadoJson.getString("CORREO");
					GlobalVars.nombreUsuario = resultadoJson.getString("NOMBRECOMPLETO");
					GlobalVars.direccionUsuario=resultadoJson.getString("DIRECCION");
					GlobalVars.numeroTelefono=resultadoJson.getString("NUMEROTELEFONO");
				}
			} catch (ClientProtocolException e) {
				Log.w("Exception",e.toString());
			}
			catch (IOException e) {
				Log.w("Exception",e.toString());
			}

			catch (Exception e) {
				Log.w("Exception",e.toString());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result){
			Log.w("EstadoDatosCliente", estadoRegistro);
		}
	}
	/**
	 * Loads the client's favourite places from six parallel arrays into GlobalVars.listaFavoritos,
	 * then asks MainActivity to fill the favourites table.
	 */
	public class ConsumirListarFavoritos extends AsyncTask<String, Void, String>{
		final ProgressDialog dialog = new ProgressDialog(context);
		@Override
		protected String doInBackground(String... param) {
			StringBuilder result = null;
			try {
				String id = param[0];
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("IDCLIENTE", id);
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "listarFavoritosPorCliente");
				objSend.put("PARAMS", paramsJson);
				StringEntity paramss=new StringEntity("data="+objSend.toString());
				httpPost.setEntity(paramss);
				httpPost.setHeader("content-type", "application/x-www-form-urlencoded");
				HttpResponse response = httpClient.execute(httpPost);
				result =inputStreamToString(response.getEntity().getContent());
				//analisis repuesta
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");
				JSONObject resultadoJson = (JSONObject) resultJson.get("RESULTADO");
				// All six arrays are read before ESTADO, so a failure reply lacking them throws
				// and leaves estadoRegistro as it was.
				JSONArray ids = resultadoJson.getJSONArray("IDS");
				JSONArray nombres = resultadoJson.getJSONArray("NOMBRES");
				JSONArray direccions = resultadoJson.getJSONArray("DIRECCIONS");
				JSONArray latitudes = resultadoJson.getJSONArray("LATITUDS");
				JSONArray longitudes = resultadoJson.getJSONArray("LONGITUDS");
				JSONArray referencias = resultadoJson.getJSONArray("REFERENCIAS");
				estadoRegistro=resultJson.getString("ESTADO");
				mensajeServicio = resultJson.getString("MENSAJE");
				if(estadoRegistro.equals("TRUE")){
					// Each array must have at least ids.length entries; a shorter one throws
					// part-way and keeps the favourites added up to that index.
					for(int i=0;i<ids.length();i++){
						Favorito favorito = new Favorito(ids.getString(i),nombres.getString(i),direccions.getString(i),
								latitudes.getString(i),longitudes.getString(i),referencias.getString(i));
						GlobalVars.listaFavoritos.add(favorito);
					}
				}
			} catch (ClientProtocolException e) {
				Log.w("Exception",e.toString());
			}
			catch (IOException e) {
				Log.w("Exception",e.toString());
			}

			catch (Exception e) {
				Log.w("Exception",e.toString());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(context.getString(R.string.Cargando_Favoritos));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			dialog.closeOptionsMenu();
			dialog.setCancelable(false);
		}

		@Override
		protected void onPostExecute(String result){
			dialog.dismiss();
			GlobalVars.banderaLoaderinterfaz=false;
			// The table is refreshed only on TRUE; otherwise an error message is shown without
			// clearing the list.
			if(estadoRegistro.equals("TRUE")){
				((MainActivity )context).setTablaFavoritosPanelFavoritos();
			}
			else{
				((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.errorFavoritos));
			}
			Log.w("EstadoConsultaFavoritos", estadoRegistro);
		}
	}

	/**
	 * Downloads a driver photo by URL and attaches the bitmap to every assigned driver whose photo
	 * URL equals it.
	 */
	public class ConsumirDescargarFotoConductor extends AsyncTask<Object, Void, String>{
		final ProgressDialog dialog = new ProgressDialog(context);
		Bitmap bitmap;
		/**
		 * Remembers the requested URL so onPostExecute can match it against each driver's stored
		 * photo URL.
		 */
		String URL;
		ImageView imageView;
		@Override
		protected String doInBackground(Object... param) {
			String url = (String)param[0];
			try {
				Log.w("setFotoTaxista", url);
				URL=url;
				// new URL(url) still names java.net.URL here, because an instance creation
				// expression takes a type name, not the String field of the same name.
				// getContent() must yield an InputStream for the cast to succeed.
				InputStream foto = (InputStream)new URL(url).getContent();
				// decodeStream returns null for data it cannot decode, and that null is still
				// assigned to the matching drivers later.
				bitmap = BitmapFactory.decodeStream(foto);
				foto.close();
			}


			catch (MalformedURLException e1) {
				Log.w("Exception",e1.toString());
			}
			catch (IOException e1) {
				Log.w("Exception",e1.toString());
			}
			catch (Exception e) {
				Log.w("Exception",e.toString());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result){

			for(int i=0; i<GlobalVars.conductorServicioAsignado.size(); i++){
				String urlConductorAsignado = GlobalVars.conductorServicioAsignado.get(i).getUrlFotoConductor();
				// Matching is by exact URL text, so drivers sharing one photo URL all get the same
				// bitmap.
				if(urlConductorAsignado.equals(URL)){
					GlobalVars.conductorServicioAsignado.get(i).setFotoConductor(bitmap);
					Log.w("setFotoTaxista", GlobalVars.conductorServicioAsignado.get(i).getIdServicioAsignado());
				}

			}


		}
	}


	/**
	 * Reads the stream line by line with the default charset and joins the lines without
	 * separators: "{\"A\":" then "1}" becomes "{\"A\":1}", which is harmless for JSON. A read
	 * error prints the trace and returns what was read so far, and the stream is not closed here.
	 */
	private StringBuilder inputStreamToString(InputStream inputStream) {
		String rLine = "";
		StringBuilder answer = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
		try {
			while ((rLine = rd.readLine()) != null)
				answer.append(rLine);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return answer;
	}

	/**
	 * Registers the device code with the server, tagged as the rider app on Android; the reply is
	 * only logged and onPostExecute does nothing.
	 */
	public class ConsumirRegistrarCodigoApp extends AsyncTask<String, Void, String>{
		final ProgressDialog dialog = new ProgressDialog(context);
		@Override
		protected String doInBackground(String... param) {
			StringBuilder result = null;
			try {
				String codigoApp = param[0];
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("CODIGO", codigoApp);
				paramsJson.put("APLICACION", "USUARIO");
				paramsJson.put("DISPOSITIVO", "ANDROID");
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "registrarCodigoApp");
				objSend.put("PARAMS", paramsJson);
				StringEntity paramss=new StringEntity("data="+objSend.toString());
				httpPost.setEntity(paramss);
				httpPost.setHeader("content-type", "application/x-www-form-urlencoded");
				HttpResponse response = httpClient.execute(httpPost);
				result =inputStreamToString(response.getEntity().getContent());
				Log.w("EnviadoRegCliente", objSend.toString());
				Log.w("RecibidoRegCliente", result.toString());

				//analisis repuesta
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson =(JSONObject) objJson.get("RESULT");
				String estado = resultJson.getString("ESTADO");
				// getString throws if MENSAJE is missing, so the log line below appears only for
				// complete replies.
				String mensajeRegistro = resultJson.getString("MENSAJE");
				if(estado.equals("TRUE")){
				}
				Log.w("RespuestaRegistro", "Mensaje:"+mensajeRegistro);
			} catch (ClientProtocolException e) {
				Log.w("ExceptionRegGCM",e.toString());
			}
			catch (IOException e) {
				Log.w("ExceptionRegGCM",e.toString());
			}

			catch (Exception e) {
				Log.w("ExceptionRegGCM",e.toString());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result){
		}
	}


	public class ConsumirEnviarMensajeUsuario extends AsyncTask<String, Void, String>{
		/**
		 * Starts false, so any failure, including a reply that cannot be parsed, shows the
		 * send-error toast.
		 */
		Boolean estadoServicios = false;
		String text = "";

		@Override
		protected String doInBackground(String... param) {
			StringBuilder result = null;
			try {

				// The text is URL-encoded before going into the JSON: "hola mundo" is sent as
				// "hola+mundo".
				String message = URLEncoder.encode(param[0]);
				String idTaxista= param[1];
				String idCliente= param[2];
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("MENSAJE", message);
				paramsJson.put("IDCONDUCTOR", idTaxista);
				paramsJson.put("IDCLIENTE",idCliente);
				// Marks the driver as the recipient of this message.
				paramsJson.put("DESTINATARIO", "TAXISTA");

				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "insertarMensajes");
				objSend.put("PARAMS", paramsJson);
				StringEntity paramss=new StringEntity("data="+objSend.toString());
				Log.w("llamado","data="+objSend.toString());
				httpPost.setEntity(paramss);
				httpPost.setHeader("content-type", "application/x-www-form-urlencoded");
				HttpResponse response = httpClient.execute(httpPost);
				result =inputStreamToString(response.getEntity().getContent());
				Log.w("Respuesta envío mensaje", result.toString());
				//analisis repuesta
				JSONObject objJson =new JSONObject(result.toString());
				JSONObject resultJson=(JSONObject) objJson.get("RESULT");
				String resultadoServ=resultJson.getString("ESTADO");
				if(resultadoServ.equals("TRUE")){
					estadoServicios = true;
				}

			} catch (ClientProtocolException e) {
				Log.w("Exception",e.toString());
			}
			catch (IOException e) {
				Log.w("Exception",e.toString());
			}

			catch (Exception e) {
				Log.w("Exception",e.toString());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// A short toast is shown at start, and another in onPostExecute reports the result, so
			// the sender gets two notices per message.
			Toast.makeText(context, context.getString(R.string.Enviando), Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(String result){
			if(estadoServicios){
				Toast.makeText(context, context.getString(R.string.mensajeEnviado), Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(context, context.getString(R.string.errorEnviandoMensaje), Toast.LENGTH_SHORT).show();
			}
		}
	}



}
