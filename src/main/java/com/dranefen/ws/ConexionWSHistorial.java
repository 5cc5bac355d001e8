/*
 * Loads the current client's service history from the server named by urlServidorDedicado into
 * GlobalVars.listaServicios. listarServiciosCliente checks connectivity and starts
 * ConsumirListarServiciosCliente, which shows a blocking dialog, posts a form body holding a JSON
 * request, and reads parallel arrays from RESULT.RESULTADO. When ESTADO is "TRUE" the list is
 * rebuilt. onPostExecute then closes the dialog and either asks MainActivity to show the last
 * service or shows an error. The background step and onPostExecute share their outcome only
 * through estadoRegistro.
 */
package com.dranefen.ws;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dranefen.objetos.GlobalVars;
import com.dranefen.objetos.Servicio;
import com.dranefen.taxiscootrafun.MainActivity;
import com.dranefen.taxiscootrafun.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConexionWSHistorial {
	
	/**
	 * The constructor sets 30000 ms connect and read timeouts on these params before the client is
	 * built from them.
	 */
	HttpParams httpParams = new BasicHttpParams();
	HttpClient httpClient;
	/**
	 * Built once in the constructor; each run sets its entity and header again before executing
	 * it.
	 */
	HttpPost httpPost;
	String cuerpoJson;
	Context context;
	String estadoServicio, mensajeServicio;
	/**
	 * Reset to "FALSE" in onPreExecute and overwritten only with the server's ESTADO, so
	 * onPostExecute counts nothing but a parsed "TRUE" as success.
	 */
	String estadoRegistro = "FALSE";
	
	public ConexionWSHistorial(Context context) {
		this.context = context;		
		// The URL comes from a string resource, so the context must be usable when the object is
		// created.
		httpPost = new HttpPost(context.getString(R.string.urlServidorDedicado));
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		httpClient = new DefaultHttpClient(httpParams);
	}

	/**
	 * The params value is never read; the client id comes from GlobalVars.idUsuario inside the
	 * task.
	 */
	public void listarServiciosCliente() {
		String[] params = { "" };
		// When offline no task starts and the message goes to the context, which must be a
		// MainActivity for the cast to succeed.
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirListarServiciosCliente().execute(params);
	    } else {
	    	((MainActivity)context).mensajeEstadoRegistro(context.getString(R.string.Sin_Internet));
	    }
	}

	public class ConsumirListarServiciosCliente extends AsyncTask<String, Void, String> {
		final ProgressDialog dialog = new ProgressDialog(context);

		@Override
		protected String doInBackground(String... params) {
			try {
				JSONObject paramsJson = new JSONObject();
				// The request sent is
				// data={"METHOD":"listarServiciosPorCliente","PARAMS":{"IDCLIENTE":<idUsuario>}},
				// with the JSON text placed in the body without URL encoding.
				paramsJson.put("IDCLIENTE", GlobalVars.idUsuario);

				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "listarServiciosPorCliente");
				objSend.put("PARAMS", paramsJson);

				StringEntity entity = new StringEntity("data="
						+ objSend.toString());
				httpPost.setEntity(entity);
				httpPost.setHeader("content-type",
						"application/x-www-form-urlencoded");
				
				HttpResponse response = httpClient.execute(httpPost);
				//JSON de respuesta de servidor.
				StringBuilder stringBuilder = inputStreamToString(response.getEntity().getContent());
				//Convertimos la respuesta JSON de servidor en un objeto.
				JSONObject jsonobj = new JSONObject(stringBuilder.toString());
				Log.w("Result", jsonobj.toString());
				//Leemos el " RESULT " que nos da el proyecto de servidor
				JSONObject resultJson = (JSONObject) jsonobj.get("RESULT");
				// RESULTADO holds one array per field, and index i in every array describes the
				// same service.
				JSONObject resultadoJson =(JSONObject) resultJson.get("RESULTADO");
				
				//Formamos los Array
				
				JSONArray idsJson = new JSONArray(resultadoJson.get("IDS").toString());
				// Each value is turned into text and parsed again, so this works whether the
				// server sends a JSON array or a string holding one.
				JSONArray fechaRegistrosJson = new JSONArray(resultadoJson.get("FECHAREGISTROS").toString());
				JSONArray estadoServiciosJson = new JSONArray(resultadoJson.get("ESTADOSERVICIOS").toString());
				JSONArray fechaInicioJson = new JSONArray(resultadoJson.get("FECHAINICIOS").toString());
				JSONArray fechaFinalizacionJson = new JSONArray(resultadoJson.get("FECHAFINALIZACIONS").toString());

				JSONArray latitudJson = new JSONArray(resultadoJson.get("LATITUDS").toString());
				JSONArray longitudJson = new JSONArray(resultadoJson.get("LONGITUDS").toString());

				JSONArray latitudFinalJson = new JSONArray(resultadoJson.get("LATITUDFINALS").toString());
				JSONArray longitudFinalJson = new JSONArray(resultadoJson.get("LONGITUDFINALS").toString());

				JSONArray direccionJson = new JSONArray(resultadoJson.get("DIRECCIONS").toString());
				JSONArray referenciaJson = new JSONArray(resultadoJson.get("REFERENCIAS").toString());

				JSONArray urlFotoUbicacionesJson = new JSONArray(resultadoJson.get("URLFOTOUBICACIONS").toString());
				JSONArray clientes_IDSJson = new JSONArray(resultadoJson.get("CLIENTES_IDS").toString());
				JSONArray conductoresTaxis_IDSJson = new JSONArray(resultadoJson.get("CONDUCTORESTAXIS_IDS").toString());

				JSONArray enviadosJson = new JSONArray(resultadoJson.get("ENVIADOS").toString());
				JSONArray observacionesJson = new JSONArray(resultadoJson.get("OBSERVACIONES").toString());

				JSONArray placasJson = new JSONArray(resultadoJson.get("PLACAS").toString());
				JSONArray lateralsJson = new JSONArray(resultadoJson.get("LATERALS").toString());

				JSONArray nombreCompletoConductorJson = new JSONArray(resultadoJson.get("NOMBRECOMPLETOS").toString());
				JSONArray numeroTelefonoConductorJson = new JSONArray(resultadoJson.get("NUMEROTELEFONOS").toString());
				JSONArray urlFotoConductorJson = new JSONArray(resultadoJson.get("URLFOTOS").toString());
				
				// ESTADO is read only after every array has parsed. A missing key throws first and
				// leaves estadoRegistro "FALSE".
				estadoRegistro = resultJson.getString("ESTADO");
				
				Log.w("Result", resultJson.toString());
				
				// The list is cleared only on success, so a failed load keeps the previous
				// services.
				if (estadoRegistro.equals("TRUE")) {
					GlobalVars.listaServicios.clear();
					// The count comes from IDS alone; if another array is shorter, getString(i)
					// throws, the catch below logs it, the services added so far remain, and
					// estadoRegistro is already "TRUE".
					for (int i = 0; i < idsJson.length(); i++) {
						GlobalVars.listaServicios.add(new Servicio(idsJson.getString(i),
								fechaRegistrosJson.getString(i),
								estadoServiciosJson.getString(i),
								fechaInicioJson.getString(i), 
								fechaFinalizacionJson.getString(i),
								latitudJson.getString(i), 
								longitudJson.getString(i),
								latitudFinalJson.getString(i), 
								longitudFinalJson.getString(i), 
								direccionJson.getString(i),
								referenciaJson.getString(i), 
								urlFotoUbicacionesJson.getString(i),
								clientes_IDSJson.getString(i),
								conductoresTaxis_IDSJson.getString(i),
								enviadosJson.getString(i),
								observacionesJson.getString(i),
								placasJson.getString(i),
								lateralsJson.getString(i),
								nombreCompletoConductorJson.getString(i),
								numeroTelefonoConductorJson.getString(i),
								urlFotoConductorJson.getString(i)));
					}
				}

			}
			// si sucede algún error genera una excepción
			catch (ClientProtocolException e) {
				// Failures are only logged; every path returns null and the result reaches
				// onPostExecute through estadoRegistro.
				Log.w("Exception", e.toString());
			} catch (IOException e) {
				Log.w("Exception", e.toString());
			} catch (Exception e) {
				Log.w("Exception", e.toString());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Set on the UI thread before the request and cleared in onPostExecute whatever the
			// outcome.
			GlobalVars.banderaLoaderinterfaz = true;
			estadoRegistro = "FALSE";
			dialog.setMessage(context.getString(R.string.cargandoDatos));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			dialog.closeOptionsMenu();
			// The dialog cannot be dismissed by the user, so the screen waits until onPostExecute,
			// which can take up to the 30 s timeouts per step.
			dialog.setCancelable(false);
		}

		@Override
		protected void onPostExecute(String result) {

			// Dismissed before the outcome branches, so both success and failure close it.
			dialog.dismiss();
			GlobalVars.banderaLoaderinterfaz = false;
			// Si la carga es exitosa se muestra el último servicio
			if (estadoRegistro.equals("TRUE")) {
				((MainActivity)context).setUltimoServicio();
				
			}
			// Si la carga es fallida, emite un mensaje de error
			else {
				((MainActivity)context).mensajeEstadoRegistro("Error al cargar Datos.");
			}
			Log.w("EstadoListarServicios", estadoRegistro);
		}
	}

	/**
	 * Lines are joined without line breaks; on a read error the text read so far is returned, and
	 * parsing that partial JSON then throws in the caller.
	 */
	private StringBuilder inputStreamToString(InputStream is) {
		String rLine = "";
		StringBuilder answer = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		try {
			while ((rLine = rd.readLine()) != null) {
				answer.append(rLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return answer;
	}
}
