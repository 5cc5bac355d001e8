/*
 * Keeps the user's saved favorite places in step with the server through three AsyncTasks that
 * share one HttpPost and HttpClient with 30-second timeouts. Each task posts a form field named
 * data that holds a JSON object with METHOD and PARAMS. It reads RESULT.ESTADO into estadoRegistro
 * and, on the UI thread, acts on whether that equals "TRUE". Listing appends the returned
 * favorites to GlobalVars.listaFavoritos and may redraw MainActivity's table. Updating sends that
 * whole list and then calls MainActivity.cargarFavoritos, while inserting sends a single favorite.
 * The listing and update tasks show a non-cancelable progress dialog and hold
 * GlobalVars.banderaLoaderinterfaz true while they run.
 */
package com.dranefen.ws;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dranefen.objetos.Favorito;
import com.dranefen.objetos.GlobalVars;
import com.dranefen.taxiscootrafun.MainActivity;
import com.dranefen.taxiscootrafun.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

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

public class ConexionWSFavoritos {

    Context context;

    HttpParams httpParams = new BasicHttpParams();

    HttpPost httpPost;

    HttpClient httpClient;

    String cuerpoJson;

    /**
     * Shared by all three tasks of one instance. Only the insert task resets it to "FALSE" before
     * its request; the listing and update tasks keep whatever an earlier task left if their
     * request throws before ESTADO is read.
     */
    String estadoRegistro = "FALSE";

    String estadoServicio;
    String mensajeServicio;

    /**
     * The context is cast to MainActivity by every callback below, so it must be one. The POST and
     * client built here are reused by every task this instance runs.
     */
    public ConexionWSFavoritos(Context context) {

        this.context = context;

        httpPost = new HttpPost(
                context.getString(R.string.urlServidorDedicado));

        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        HttpConnectionParams.setSoTimeout(httpParams, 30000);

        httpClient = new DefaultHttpClient(httpParams);

    }

    /**
     * The client id is passed in here, while the update and insert requests take it from
     * GlobalVars.idUsuario.
     */
    public void listarFavoritos(String idCliente) {
        String[] params = {idCliente};
        if (Conexion.isConnectingToInternet(context)) {
            new ConsumirListarFavoritos().execute(params);
        } else {
            ((MainActivity) context)
                    .mensajeEstadoRegistro(context
                            .getString(R.string.Sin_Internet));
        }
    }

    public void actualizarFavoritos() {
        String[] params = {""};
        if (Conexion.isConnectingToInternet(context)) {
            new ConsumirActualizarFavoritos().execute(params);
        } else {
            ((MainActivity) context)
                    .mensajeEstadoRegistro(context
                            .getString(R.string.Sin_Internet));
        }
    }

    public void registrarFavorito(String nombre, String direccion, String referencia) {
        String[] params = {nombre, direccion, referencia};
        if (Conexion.isConnectingToInternet(context)) {
            // The three strings go in this order, and doInBackground reads them back at index 0, 1
            // and 2.
            new consumirRegistrarFavorito().execute(params);
        } else {
            ((MainActivity) context)
                    .mensajeEstadoRegistro(context
                            .getString(R.string.Sin_Internet));
        }
    }

    public class ConsumirListarFavoritos extends
            AsyncTask<String, Void, String> {
        final ProgressDialog dialog = new ProgressDialog(context);

        @Override
        protected void onPreExecute() {
            // Raised together with the dialog and lowered in onPostExecute right after the dialog
            // is dismissed.
            GlobalVars.banderaLoaderinterfaz = true;
            dialog.setMessage(context
                    .getString(R.string.Cargando_Favoritos));
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            dialog.closeOptionsMenu();
            // Together with setCanceledOnTouchOutside(false), this lets the dialog close only
            // through dismiss() in onPostExecute.
            dialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                String idCliente = params[0];

                JSONObject paramsJson = new JSONObject();
                paramsJson.put("IDCLIENTE", idCliente);

                JSONObject objSend = new JSONObject();
                objSend.put("METHOD", "listarFavoritosPorCliente");
                objSend.put("PARAMS", paramsJson);

                // Example body:
                // data={"METHOD":"listarFavoritosPorCliente","PARAMS":{"IDCLIENTE":"7"}}.
                StringEntity paramss = new StringEntity("data=" + objSend.toString());

                httpPost.setEntity(paramss);
                Log.w("respuestaListFav", objSend.toString());
                httpPost.setHeader("content-type", "application/x-www-form-urlencoded");

                // A connect or read timeout after 30 seconds throws an IOException, which is
                // caught and logged below.
                HttpResponse response = httpClient.execute(httpPost);

                StringBuilder result = inputStreamToString(response.getEntity().getContent());
                Log.w("respuestaListFav", result.toString());

                JSONObject objJson = new JSONObject(result.toString());
                JSONObject resultJson = (JSONObject) objJson.get("RESULT");

                JSONObject resultadoJson = (JSONObject) resultJson.get("RESULTADO");

                // All six arrays must be present; a missing one throws before ESTADO is read, so
                // estadoRegistro keeps its earlier value.
                JSONArray ids = resultadoJson.getJSONArray("IDS");
                JSONArray nombres = resultadoJson.getJSONArray("NOMBRES");
                JSONArray direcciones = resultadoJson.getJSONArray("DIRECCIONS");
                JSONArray latitudes = resultadoJson.getJSONArray("LATITUDS");
                JSONArray longitudes = resultadoJson.getJSONArray("LONGITUDS");
                JSONArray referencias = resultadoJson.getJSONArray("REFERENCIAS");

                estadoRegistro = resultJson.getString("ESTADO");
                // MENSAJE is required too: if it is absent, ESTADO is already stored but the throw
                // skips the loop, so a "TRUE" reply redraws the table with nothing new added.
                mensajeServicio = resultJson.getString("MENSAJE");

                if (estadoRegistro.equals("TRUE")) {
                    // ids drives the loop and the other arrays are read at the same index, so a
                    // shorter one throws partway and the favorites added before it stay.
                    for (int i = 0; i < ids.length(); i++) {
                        Favorito favorito = new Favorito(ids.getString(i), nombres.getString(i), direcciones.getString(i), latitudes.getString(i), longitudes.getString(i), referencias.getString(i));

                        // The list is not cleared here, so each successful load adds the server's
                        // favorites after any already held.
                        GlobalVars.listaFavoritos.add(favorito);
                    }
                }

            } catch (ClientProtocolException e) {
                Log.w("Exception", e.toString());
            } catch (IOException e) {
                Log.w("Exception", e.toString());
            } catch (Exception e) {
                Log.w("Exception", e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed and the flag lowered before the status check, so both clear
            // on failure as well.
            dialog.dismiss();
            GlobalVars.banderaLoaderinterfaz = false;

            if (estadoRegistro.equals("TRUE")) {
                // The table is redrawn only when MainActivity.whereIs is "10"; otherwise the list
                // changes without a redraw.
                if (((MainActivity) context).whereIs.equals("10")) {
                    ((MainActivity) context).setTablaFavoritosPanelFavoritos();
                }
            } else {
                ((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.errorCargandoFavoritos));
            }
            Log.w("EstadoConsultaFavoritos", estadoRegistro);
        }
    }

    public class ConsumirActualizarFavoritos extends AsyncTask<String, Void, String> {
        final ProgressDialog dialog = new ProgressDialog(context);

        @Override
        protected void onPreExecute() {
            GlobalVars.banderaLoaderinterfaz = true;
            dialog.setMessage(context.getString(R.string.actualizandoFavoritos));
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            dialog.closeOptionsMenu();
            dialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                JSONObject paramsJson = new JSONObject();
                JSONArray nombres = new JSONArray();
                JSONArray direcciones = new JSONArray();
                JSONArray latitudes = new JSONArray();
                JSONArray longitudes = new JSONArray();
                JSONArray referencias = new JSONArray();

                // Sends the whole local list. Names, addresses and references are URL-encoded, so
                // "Casa Sur" goes as "Casa+Sur"; coordinates go as they are.
                for (int i = 0; i < GlobalVars.listaFavoritos.size(); i++) {
                    nombres.put(URLEncoder.encode(GlobalVars.listaFavoritos.get(i).getNombre()));
                    direcciones.put(URLEncoder.encode(GlobalVars.listaFavoritos.get(i).getDireccion()));
                    latitudes.put(GlobalVars.listaFavoritos.get(i).getLatitud());
                    longitudes.put(GlobalVars.listaFavoritos.get(i).getLongitud());
                    referencias.put(URLEncoder.encode(GlobalVars.listaFavoritos.get(i).getReferencia()));
                }

                // The five arrays are parallel: index i in each describes favorite i of the local
                // list. For an empty list, all five are sent empty.
                paramsJson.put("IDCLIENTE", GlobalVars.idUsuario);
                paramsJson.put("NOMBRES", nombres);
                paramsJson.put("DIRECCIONS", direcciones);
                paramsJson.put("LATITUDS", latitudes);
                paramsJson.put("LONGITUDS", longitudes);
                paramsJson.put("REFERENCIAS", referencias);

                JSONObject objSend = new JSONObject();
                objSend.put("METHOD", "actualizarFavoritos");
                objSend.put("PARAMS", paramsJson);

                Log.w("JsonEnviado", objSend.toString());

                StringEntity paramss = new StringEntity("data=" + objSend.toString());

                httpPost.setEntity(paramss);
                httpPost.setHeader("content-type", "application/x-www-form-urlencoded");

                HttpResponse response = httpClient.execute(httpPost);

                StringBuilder result = inputStreamToString(response.getEntity().getContent());

                JSONObject objJson = new JSONObject(result.toString());

                Log.w("JsonRecibido", objJson.toString());
                JSONObject resultJson = (JSONObject) objJson.get("RESULT");

                // Only ESTADO is read from the reply; the server's stored list is not read back by
                // this task.
                estadoRegistro = resultJson.getString("ESTADO");

            } catch (ClientProtocolException e) {
                Log.w("Exception", e.toString());
            } catch (IOException e) {
                Log.w("Exception", e.toString());
            } catch (Exception e) {
                Log.w("Exception", e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            GlobalVars.banderaLoaderinterfaz = false;

            // On success the favorites are reloaded through MainActivity.cargarFavoritos. A
            // "FALSE" or any other status, or a value left from an earlier task, shows the update
            // error instead.
            if (estadoRegistro.equals("TRUE")) {
                ((MainActivity) context).cargarFavoritos();
            } else {
                ((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.errorActualizandoFavoritos));
            }
            Log.w("EstadoConsultaFavoritos", estadoRegistro);
        }
    }

    /**
     * Inserts one favorite. Only a failure reaches the UI, as an error message.
     */
    public class consumirRegistrarFavorito extends
            AsyncTask<String, Void, String> {
        final ProgressDialog dialog = new ProgressDialog(context);

        @Override
        protected void onPreExecute() {
            // Clearing the shared status first keeps a "TRUE" left by an earlier task from hiding
            // a failure of this insert.
            estadoRegistro = "FALSE";
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                String nombre = params[0];
                String direccion = params[1];
                String referencia = params[2];

                JSONObject paramsJson = new JSONObject();

                paramsJson.put("IDCLIENTE", GlobalVars.idUsuario);
                // Name, address and reference are URL-encoded. Coordinates come from
                // GlobalVars.latitudCentro and longitudCentro, not from the method arguments.
                paramsJson.put("NOMBRE", URLEncoder.encode(nombre));
                paramsJson.put("DIRECCION", URLEncoder.encode(direccion));
                paramsJson.put("LATITUD", GlobalVars.latitudCentro);
                paramsJson.put("LONGITUD", GlobalVars.longitudCentro);
                paramsJson.put("REFERENCIA", URLEncoder.encode(referencia));

                JSONObject objSend = new JSONObject();
                objSend.put("METHOD", "insertarFavorito");
                objSend.put("PARAMS", paramsJson);

                Log.w("EnviadoRegFav", objSend.toString());

                StringEntity paramss = new StringEntity("data="
                        + objSend.toString());

                httpPost.setEntity(paramss);
                httpPost.setHeader("content-type",
                        "application/x-www-form-urlencoded");

                HttpResponse response = httpClient.execute(httpPost);

                StringBuilder result = inputStreamToString(response.getEntity()
                        .getContent());

                Log.w("RespuestaRegFav", result.toString());
                // A missing RESULT or ESTADO throws here, is logged and leaves estadoRegistro at
                // "FALSE", so the error message is shown.
                estadoRegistro = ((JSONObject) new JSONObject(result.toString()).get("RESULT")).getString("ESTADO");

            } catch (ClientProtocolException e) {
                Log.w("Exception", e.toString());
            } catch (IOException e) {
                Log.w("Exception", e.toString());
            } catch (Exception e) {
                Log.w("Exception", e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A success brings no UI change, and GlobalVars.listaFavoritos is not touched by this
            // task.
            if (!estadoRegistro.equals("TRUE")) {
                ((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.errorFavoritos));
            }
        }
    }

    /**
     * Works like the reader in ConexionPublicidad: readLine drops line breaks, so the lines are
     * joined directly, and an IOException returns the text read so far.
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
