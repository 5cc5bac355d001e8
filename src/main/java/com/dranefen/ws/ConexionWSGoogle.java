package com.dranefen.ws;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dranefen.objetos.GlobalVars;
import com.dranefen.taxiscootrafun.MainActivity;
import com.dranefen.taxiscootrafun.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Esta clase es usada para realizar el request que otorga un
 * String con la ubicación actual, las coordenadas se envian por GET
 * 
 */
public class ConexionWSGoogle {

	/**
	 * Becomes true only once both the address and the city text have been cut out; each address
	 * request sets it back to false first.
	 */
	private boolean ciudadValida = false;
	Context context;
	HttpClient httpClient;
	HttpParams httpParams = new BasicHttpParams();
	HttpPost httpPost = new HttpPost(
			"http://maps.googleapis.com/maps/api/geocode/json");

	String estadoServicio, parametrosEnvio;
	/**
	 * estadoRegistro is "FALSE" when an address request starts, so a request that fails before
	 * "status" is read is never taken as "OK". Both tasks write this same field.
	 */
	String estadoRegistro = "FALSE", address, ciudad = "FALSE",
			textTiempoEst = "", idServicioRuta = "";

	public ConexionWSGoogle(Context context) {
		this.context = context;
		// Connect and read timeouts are both 30000 ms (30 s). A stalled request ends in an
		// exception that doInBackground catches.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		httpClient = new DefaultHttpClient(httpParams);
	}

	// Método inicial que asgina el envio del String a la clase
	// 'ConsumirObtenerDireccion'

	public void obtenerDireccion() {
		// The value is never read. The coordinates come from GlobalVars.latitudCentro and
		// longitudCentro when the task runs.
		String[] params = { "" };
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirObtenerDireccion().execute(params);
		} else {
			((MainActivity) context)
					.mensajeEstadoRegistro(context.getString(R.string.Sin_Internet));
		}
	}
	
	/**
	 * The order is latitude, longitude, service id, because doInBackground reads params[0], [1]
	 * and [2]. These give the route origin.
	 */
	public void obtenerRuta(String latitudC, String longitudC,String idServicio) {
		 String[] params = { latitudC, longitudC,idServicio };
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirObtenerRuta().execute(params);
		} else {
			((MainActivity) context)
					.mensajeEstadoRegistro(context.getString(R.string.Sin_Internet));
		}
	}

	// WS que nos otorga el Address
	public class ConsumirObtenerDireccion extends AsyncTask<String, Void, String> {
		final ProgressDialog dialog = new ProgressDialog(context);
		@Override
		protected String doInBackground(String... params) {
			// "%2C" is the URL-encoded comma between latitude and longitude in the latlng
			// parameter.
			try {
				// url que nos otorga el Address
				String url = "http://maps.googleapis.com/maps/api/geocode/json?latlng="
						+ GlobalVars.latitudCentro
						+ "%2C"
						+ GlobalVars.longitudCentro + "&sensor=true&language=es";
				// HttpGET define que se enviará por GET
				HttpGet httpGet = new HttpGet(url);
				// httpResponse es la respuesta que nos otorga la url
				HttpResponse httpResponse = httpClient.execute(httpGet);
				// stringBuilder obtiene un json codificado
				StringBuilder stringBuilder = inputStreamToString(httpResponse
						.getEntity().getContent());

				// Decodificar JSON usando JSONObject
				JSONObject jsonobj = new JSONObject(stringBuilder.toString());

				JSONArray resultsJson = jsonobj.getJSONArray("results");
				
				// At least two results are required: index 0 gives the address and index 1 the
				// city. With fewer, get() throws before "status" is read, so estadoRegistro stays
				// "FALSE".
				JSONObject jSonAddress = (JSONObject) resultsJson.get(0);

				JSONObject jSonCity = (JSONObject) resultsJson.get(1);

				estadoRegistro = jsonobj.getString("status");

				String adString = jSonAddress.getString("formatted_address");
				String city = jSonCity.getString("formatted_address");

				// The address is cut at the first " a " if there is one, else at the first comma.
				// For example, "Calle 5 a 7, X" gives "Calle 5 a 7, X" → "Calle 5", and "Calle 5,
				// X" gives "Calle 5". Text with neither makes indexOf return -1, and substring
				// then throws.
				if (adString.contains(" a ")) {
					address = adString.substring(0, adString.indexOf(" a "));
				} else {
					address = adString
							.substring(0, adString.indexOf(","));
				}
				// The city is the text before the first comma of the second result. If there is no
				// comma, this throws and ciudadValida is not set.
				ciudad = city.substring(0, city.indexOf(","));
				ciudadValida = true;

			}
			// si sucede algún error genera una excepción
			catch (ClientProtocolException e) {
				Log.w("ExceptionObtDireccion", e.toString());
			} catch (IOException e) {
				Log.w("ExceptionObtDireccion", e.toString());
			} catch (Exception e) {
				Log.w("ExceptionObtDireccion", e.toString());
			}
			// si no sucede nada más nos retornar un null
			return null;
		}

		// método que se ejecuta antes del doInBackground()
		@Override
		protected void onPreExecute() {
			((MainActivity) context).setDireccion(context.getString(R.string.obteniendoDireccion));
			((MainActivity) context).banderaDireccionObtenida = false;
			estadoRegistro = "FALSE";
			address = null;
			ciudadValida = false;
		}

		// este método es al que llama doInBackground una vez acabada la
		// ejecución
		@Override
		protected void onPostExecute(String result) {
			// Si se obtuvo la dirección se muestra en la actividad
			if (estadoRegistro.equals("OK") && address != null) {
				// The address is shown only when the status is "OK" and an address has been
				// parsed.
				Log.w("Envio", address);
				((MainActivity) context).setDireccion(address);
				((MainActivity) context).banderaDireccionObtenida = true;
				if (ciudadValida) {
					((MainActivity) context).banderaCiudadValida = true;
				} else {
					((MainActivity) context).banderaCiudadValida = false;
				}

			} else {
				((MainActivity) context).setDireccion("No se encuentra la Dirección");
				((MainActivity) context).banderaDireccionObtenida = false;
			}
		}
	}

	// Convierte un InputStream en un texto de salida
	// InputStream caracteristico de las clases Entity
	private StringBuilder inputStreamToString(InputStream is) {
		// Lines are joined without separators. A read error returns whatever was read up to that
		// point.
		String rLine = "";
		StringBuilder answer = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		try {
			while ((rLine = rd.readLine()) != null) {
				answer.append(rLine);
			}
		}
		// error si no ha podido leer
		catch (IOException e) {
			e.printStackTrace();
		}
		return answer;
	}
	
	
	
	
	
	// WS que nos otorga el tiempo estimado de llegada por la ruta
		public class ConsumirObtenerRuta extends AsyncTask<String, Void, String> {
			final ProgressDialog dialog = new ProgressDialog(context);
			@Override
			protected String doInBackground(String... params) {
				 String latitud = params[0];
				 String longitud = params[1];
				 String idServicio = params[2];
				// The origin comes from the params and the destination from GlobalVars.latitud and
				// longitud, in driving mode.
				try {
					// url que nos otorga la ruta hasta el destino
					String url = "http://maps.googleapis.com/maps/api/directions/json?origin="+ latitud
							+ "," + longitud 
							+ "&" 
							+ "destination="
							+ GlobalVars.latitud
							+ ","
							+GlobalVars.longitud 
							+ "&" 
							+ "sensor=true&mode=driving"; 
							 
					
					Log.w("EnviadoObtRuta", url);
					// HttpGET define que se enviará por GET
					HttpGet httpGet = new HttpGet(url);
					// httpResponse es la respuesta que nos otorga la url
					HttpResponse httpResponse = httpClient.execute(httpGet);
					// stringBuilder obtiene un json codificado
					StringBuilder stringBuilder = inputStreamToString(httpResponse
							.getEntity().getContent());

					// Decodificar JSON usando JSONObject
					JSONObject jsonobj = new JSONObject(stringBuilder.toString());
					Log.w("EnviadoObtRuta", jsonobj.toString());

					estadoRegistro = jsonobj.getString("status");
					
					// Routes are read only when the status is "OK". routes[0].legs[0].duration
					// gives "text" in readable form and "value" in seconds.
					if (estadoRegistro.equals("OK")) {
						
						JSONArray resultsJson = jsonobj.getJSONArray("routes");
						
						JSONObject jSonRoutes = (JSONObject) resultsJson.get(0);
						
						JSONArray jsonLegs = jSonRoutes.getJSONArray("legs");

						JSONObject jSonLegs = (JSONObject) jsonLegs.get(0);
						
						JSONObject duration = jSonLegs.getJSONObject("duration");
						
						Log.w("DuracionMin", duration.getString("text"));
						
						textTiempoEst = duration.getString("text");
						// The id is stored together with the time, so onPostExecute updates only
						// the matching service.
						idServicioRuta = idServicio;
						
						Log.w("DuracionSeg", duration.getString("value"));
						
					}
				

				}
				// si sucede algún error genera una excepción
				catch (ClientProtocolException e) {
					Log.w("Exception", e.toString());
				} catch (IOException e) {
					Log.w("Exception", e.toString());
				} catch (Exception e) {
					Log.w("Exception", e.toString());
				}
				// si no sucede nada más nos retornar un null
				return null;
			}

			// método que se ejecuta antes del doInBackground()
			@Override
			protected void onPreExecute() {
			}

			// este método es al que llama doInBackground una vez acabada la
			// ejecución
			@Override
			protected void onPostExecute(String result) {
				 				
				// Si se obtuvo la ruta se asigna el tiempo estimado al servicio
				if (estadoRegistro.equals("OK")) {
					// Every assigned service whose id matches receives the time. If none match,
					// nothing changes.
					for (int i = 0; i < GlobalVars.conductorServicioAsignado.size(); i++) {
						if (GlobalVars.conductorServicioAsignado.get(i).getIdServicioAsignado().equals(idServicioRuta)) {
							GlobalVars.conductorServicioAsignado.get(i).setTiempoEstimadoLlegada(textTiempoEst);
						}
					}
				}
			}
		}
}
