/*
 * Loads advertising banners in two asynchronous steps that share one HttpPost and HttpClient,
 * built in the constructor with 30-second connect and read timeouts. consultarURLSPublicidad posts
 * a "consultarPublicidad" request for GlobalVars.idUsuario and appends one ItemPublicidad per
 * returned image URL and link to GlobalVars.itemsPublicidad; if that list is non-empty afterwards,
 * MainActivity.descargarPublicidad is called. descargarPublicidad fetches one image, stores the
 * Bitmap and link in GlobalVars.itemPublicidadActual and asks MainActivity to show the banner.
 * Both paths cast the context to MainActivity, so it must be one.
 */
package com.dranefen.ws;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.dranefen.objetos.GlobalVars;
import com.dranefen.objetos.ItemPublicidad;
import com.dranefen.taxiscootrafun.MainActivity;
import com.dranefen.taxiscootrafun.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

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

public class ConexionPublicidad {

    Context context;

    HttpParams httpParams = new BasicHttpParams();

    HttpPost httpPost;

    HttpClient httpClient;

    public ConexionPublicidad(Context context) {
        this.context = context;

        // The endpoint comes from the urlServidorDedicado string resource, so every request from
        // this instance goes to the same URL.
        httpPost = new HttpPost(context.getString(R.string.urlServidorDedicado));

        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        HttpConnectionParams.setSoTimeout(httpParams, 30000);

        httpClient = new DefaultHttpClient(httpParams);
    }

    public void consultarURLSPublicidad() {
        // The single empty string is only a placeholder; the request body takes the client id from
        // GlobalVars instead.
        String[] params = {""};
        if (Conexion.isConnectingToInternet(context)) {
            new ConsumirDescargarURLS().execute(params);
        } else {
            ((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.Sin_Internet));
        }
    }

    public void descargarPublicidad(String urlImagen, String link) {
        Object[] params = {urlImagen, link};
        if (Conexion.isConnectingToInternet(context)) {
            new ConsumirDescargarPublicidad().execute(params);
        } else {
            ((MainActivity) context).mensajeEstadoRegistro(context.getString(R.string.Sin_Internet));
        }
    }

    public class ConsumirDescargarPublicidad extends AsyncTask<Object, Void, String> {

        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs on the
         * UI thread after doInBackground ends.
         */
        String URL;
        String LINK;
        Bitmap bitmap;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Object... params) {

            String urlImagen = (String) params[0];
            String link = (String) params[1];

            try {

                URL = urlImagen;
                LINK = link;

                // The cast expects getContent to yield an InputStream; a ClassCastException here
                // would land in the last catch.
                InputStream imagen = (InputStream) new URL(URL).getContent();
                // decodeStream returns null when the bytes are not an image, and bitmap also stays
                // null if anything above throws.
                bitmap = BitmapFactory.decodeStream(imagen);
                imagen.close();

            } catch (MalformedURLException e) {
                Log.w("Exception", e.toString());
            } catch (IOException e) {
                Log.w("Exception", e.toString());
            } catch (Exception e) {
                Log.w("Exception", e.toString());
            }

            // The result is always null; the Bitmap and link reach onPostExecute through the
            // fields.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // Runs after a failed download too, so a null Bitmap can be stored;
            // itemPublicidadActual must already be set.
            GlobalVars.itemPublicidadActual.setImagen(bitmap);
            GlobalVars.itemPublicidadActual.setLink(LINK);

            ((MainActivity) context).setBannerPublicidad();
        }
    }

    public class ConsumirDescargarURLS extends AsyncTask<String, Void, String> {

        final ProgressDialog dialog = new ProgressDialog(context);

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                JSONObject paramsJson = new JSONObject();
                paramsJson.put("IDCLIENTE", GlobalVars.idUsuario);

                JSONObject objSend = new JSONObject();
                objSend.put("METHOD", "consultarPublicidad");
                objSend.put("PARAMS", paramsJson);

                // The body is one form field, such as
                // data={"METHOD":"consultarPublicidad","PARAMS":{"IDCLIENTE":...}}, with the JSON
                // as plain text.
                StringEntity paramss = new StringEntity("data=" + objSend.toString());

                httpPost.setEntity(paramss);
                httpPost.setHeader("content-type", "application/x-www-form-urlencoded");

                HttpResponse response = httpClient.execute(httpPost);
                StringBuilder result = inputStreamToString(response.getEntity().getContent());

                JSONObject objJson = new JSONObject(result.toString());
                Log.w("ResultPublicidad", objJson.toString());
                // A missing key or a non-object value throws here and is logged by the last catch,
                // leaving the list unchanged.
                JSONObject resultJson = (JSONObject) objJson.get("RESULT");

                JSONObject resultadoJson = (JSONObject) resultJson.get("RESULTADO");

                JSONArray urlImagenes = new JSONArray(resultadoJson.get("URLS").toString());
                // URLS and LINKS are parallel: entry i of each forms one item. If LINKS is
                // shorter, getString throws partway and the items added before that index remain.
                JSONArray link = new JSONArray(resultadoJson.get("LINKS").toString());

                String estado = resultJson.getString("ESTADO");

                // Only an ESTADO of exactly "TRUE" adds items; any other value leaves the list as
                // it was.
                if (estado.equals("TRUE")) {
                    for (int i = 0; i < urlImagenes.length(); i++) {
                        ItemPublicidad itemTemp = new ItemPublicidad();
                        itemTemp.setLink(link.getString(i));
                        itemTemp.setUrlImagen(urlImagenes.getString(i));

                        // The list is not cleared here, so each call adds the returned items after
                        // any already there.
                        GlobalVars.itemsPublicidad.add(itemTemp);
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

            // Runs even when the request failed, so items left from an earlier call still trigger
            // a download.
            if (GlobalVars.itemsPublicidad.size() > 0) {
                ((MainActivity) context).descargarPublicidad();
            }

        }
    }

    /**
     * readLine drops line terminators, so the lines are joined with nothing between them; on an
     * IOException the text read up to that point is returned.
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
