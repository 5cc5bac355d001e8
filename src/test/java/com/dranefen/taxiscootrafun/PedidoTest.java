/*
 * Tests go from the map to the request panel and on to the waiting panel, checking the limits on
 * the number of taxis, the favourite checkbox, the confirm pop, the stored service ids, the ad
 * banner and cancelling. Server state is read back with llamar, and one test stops the server and
 * restarts it in a finally block so later tests find it running.
 */
package com.dranefen.taxiscootrafun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.widget.CheckBox;

import com.dranefen.objetos.GlobalVars;
import com.dranefen.servidor.ServidorTaxi;

import org.json.JSONArray;
import org.junit.Test;

/** Request panel, confirm pop, quick taxi, waiting panel with its banner, cancel. */
public class PedidoTest extends PruebaBase {

    void abrirSolicitud() {
        tocar(R.id.imBotonTaxi);
        esperar(() -> visible(R.id.vistaSolicitudTaxi));
    }

    /**
     * The 300 ms of simulated time give the name field time to be added or removed after the
     * toggle.
     */
    void marcarFavorito(boolean marcado) {
        ((CheckBox) app.findViewById(R.id.checkBoxAnadirfavorito)).setChecked(marcado);
        avanzar(300);
    }

    JSONArray historial(String idCliente, String campo) throws Exception {
        return llamar("listarServiciosPorCliente", "IDCLIENTE", idCliente).getJSONObject("RESULTADO").getJSONArray(campo);
    }

    @Test
    public void laCantidadVaDeUnoACinco() throws Exception {
        enElMapaConSesion();
        abrirSolicitud();
        assertEquals(texto(R.id.editTextDireccion), texto(R.id.editDireccionPedirTaxi));
        assertEquals("1", texto(R.id.cantidadServicios));
        // The count starts at 1; minus at 1 and plus at 5 each show a toast and leave the count as
        // it was.
        tocar(R.id.restServicio);
        esperarToast(R.string.min1);
        for (int i = 2; i <= 5; i++) {
            tocar(R.id.addServicio);
            assertEquals(String.valueOf(i), texto(R.id.cantidadServicios));
        }
        tocar(R.id.addServicio);
        esperarToast(R.string.max5);
        assertEquals("5", texto(R.id.cantidadServicios));
        tocar(R.id.restServicio);
        assertEquals("4", texto(R.id.cantidadServicios));
    }

    @Test
    public void laCasillaDeFavoritoPoneYQuitaElCampoDeNombre() throws Exception {
        enElMapaConSesion();
        abrirSolicitud();
        marcarFavorito(true);
        assertNotNull(app.findViewById(R.id.editNombreFavoritoCeldaNombreFavorito));
        marcarFavorito(false);
        esperar(() -> app.findViewById(R.id.editNombreFavoritoCeldaNombreFavorito) == null);
        marcarFavorito(true);
        assertTrue(visible(R.id.editNombreFavoritoCeldaNombreFavorito));
    }

    @Test
    public void pedirValidaConfirmaRegistraYAbreLaEsperaConSuPublicidad() throws Exception {
        String id = enElMapaConSesion();
        abrirSolicitud();
        tocar(R.id.addServicio);
        // An empty reference gets the required-fields toast first; after that, a checked favourite
        // with no name gets its own toast.
        escribir(R.id.editReferenciaPedirTaxi, "");
        tocar(R.id.imPedirTaxi);
        esperarToast(R.string.camposObligatorios);
        escribir(R.id.editReferenciaPedirTaxi, "Torre 2");
        marcarFavorito(true);
        tocar(R.id.imPedirTaxi);
        esperarToast(R.string.nuevoFavorito);
        escribir(R.id.editNombreFavoritoCeldaNombreFavorito, "Oficina");
        tocar(R.id.imPedirTaxi);
        // The confirm pop repeats the address and the count of 2; button1 closes it without
        // ordering, back at whereIs "6" with the request button enabled.
        esperar(() -> visible(R.id.vistaPopVerificarDireccion));
        assertEquals(texto(R.id.editDireccionPedirTaxi), texto(R.id.txtVerificarDireccionDireccion));
        assertEquals("2", texto(R.id.textCantidadServiciosPopVerificar));
        tocar(R.id.button1);
        esperar(() -> app.findViewById(R.id.vistaPopVerificarDireccion) == null);
        assertEquals("6", app.whereIs);
        assertTrue(app.findViewById(R.id.imPedirTaxi).isEnabled());

        tocar(R.id.imPedirTaxi);
        // Confirming registers one service per taxi: two ids, both found on the server, saved as a
        // JSON array under SERVICIOS, and the tracking service is started.
        tocar(R.id.btnSiConfirmaVerificarDireccion);
        esperar(() -> visible(R.id.vistaPanelEspera) && app.findViewById(R.id.vistaSolicitudTaxi) == null);
        assertEquals("9", app.whereIs);
        assertEquals(2, GlobalVars.idServiciosRegistrados.size());
        JSONArray ids = historial(id, "IDS");
        assertTrue(ids.toString().contains(GlobalVars.idServiciosRegistrados.get(0)) && ids.toString().contains(GlobalVars.idServiciosRegistrados.get(1)));
        assertEquals(new JSONArray(GlobalVars.idServiciosRegistrados).toString(), guardado("SERVICIOS"));
        assertNotNull(servicioPedido(TaxiTrackingService.class));
        assertTrue(((AnimationDrawable) app.findViewById(R.id.imLoadingTrackingTaxi).getBackground()).isRunning());
        assertEquals("Ana Ruiz", texto(R.id.txtPanelEsperaNombre));
        // The favourite Oficina reaches the server after the order, so it is polled instead of
        // read once.
        esperar(() -> llamar0(id).contains("Oficina"));

        // The banner image and its link button appear only after the ad loads; the link opens a
        // view intent for the ad's address.
        esperar(() -> conImagen(app.findViewById(R.id.imageViewPublicidad)) && visible(R.id.imageViewLink));
        tocar(R.id.imageViewLink);
        Intent enlace = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, enlace.getAction());
        assertEquals("http://localhost/publicidad", enlace.getDataString());

        // Cancelling shows a toast, marks both services CANCELADO on the server, stops the
        // tracking service, clears the id list and returns to the request panel.
        tocar(R.id.imPanelEsperaCancelarServicio);
        esperarToast(R.string.taxiCancelado);
        esperar(() -> visible(R.id.vistaSolicitudTaxi) && app.findViewById(R.id.vistaPanelEspera) == null);
        assertEquals("6", app.whereIs);
        assertEquals("[\"CANCELADO\",\"CANCELADO\"]", historial(id, "ESTADOSERVICIOS").toString());
        assertEquals(TaxiTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(GlobalVars.idServiciosRegistrados.isEmpty());
    }

    @Test
    public void siElFavoritoNoSeGuardaLoAvisa() throws Exception {
        enElMapaConSesion();
        abrirSolicitud();
        escribir(R.id.editReferenciaPedirTaxi, "Torre 2");
        marcarFavorito(true);
        escribir(R.id.editNombreFavoritoCeldaNombreFavorito, "Oficina");
        tocar(R.id.imPedirTaxi);
        // The taxi request reaches the server, which goes down before the favourite is sent.
        app.findViewById(R.id.btnSiConfirmaVerificarDireccion).performClick();
        // Polls up to 15 s of real time, not simulated time, for the service ids to appear; only
        // then is the server stopped, so that the favourite call that follows is the one that
        // fails.
        for (long limite = System.currentTimeMillis() + 15000; GlobalVars.idServiciosRegistrados.isEmpty() && System.currentTimeMillis() < limite; ) {
            Thread.sleep(10);
        }
        ServidorTaxi.detener();
        // finally starts the server again even if the toast never shows, so the tests that follow
        // still have it.
        try {
            esperarToastQueEmpieza(app.getString(R.string.errorFavoritos));
        } finally {
            ServidorTaxi.iniciar();
        }
    }

    /**
     * Wraps the checked exception so the call can be used inside an esperar lambda.
     */
    String llamar0(String id) {
        try {
            return llamar("listarFavoritosPorCliente", "IDCLIENTE", id).toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Without an account, from the map in Cali, taps quick taxi on the welcome panel. */
    void taxiRapido() {
        gps(true);
        iniciarApp();
        darPosicion(3.4516, -76.5320);
        esperarDireccion();
        tocar(R.id.imBotonTaxi);
        esperar(() -> visible(R.id.vistaMainPrimeraVez));
        tocar(R.id.imTaxiRapido);
    }

    @Test
    public void elTaxiRapidoSinCuentaVaUnaVezPorHoraConUnSoloTaxi() throws Exception {
        taxiRapido();
        esperar(() -> visible(R.id.vistaSolicitudTaxi));
        // Without an account the favourite checkbox is hidden, and the count cannot go above one.
        assertTrue(!visible(R.id.checkBoxAnadirfavorito));
        tocar(R.id.addServicio);
        esperarToast(R.string.mensaje_inicio_sesion);
        assertEquals("1", texto(R.id.cantidadServicios));
        escribir(R.id.editReferenciaPedirTaxi, "Casa azul");
        tocar(R.id.imPedirTaxi);
        tocar(R.id.btnSiConfirmaVerificarDireccion);
        esperar(() -> visible(R.id.vistaPanelEspera));
        // Quick services are filed on the server under client id "0".
        assertTrue(historial("0", "IDS").toString().contains(GlobalVars.idServiciosRegistrados.get(0)));

        // The in-memory and saved service ids are cleared so no active order remains, which means
        // the refusal of the second quick taxi comes only from the limit on how often it can be
        // used.
        controlador.pause().stop().destroy();
        GlobalVars.idServiciosRegistrados.clear();
        contexto().getSharedPreferences("MainActivity", 0).edit().remove("SERVICIOS").commit();
        taxiRapido();
        esperarToast(R.string.mensajeRegistro);
        assertNull(app.findViewById(R.id.vistaSolicitudTaxi));
    }
}
