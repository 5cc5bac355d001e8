/*
 * Checks the tracking of requested taxis, with the test acting as the driver by calling server
 * methods through llamar. pedir walks the request screens and seguir builds TaxiTrackingService
 * from the intent the app asked for. seguir also lists that service as running in the shadow
 * ActivityManager, and cerrarApp undoes both. Assertions watch markers on the osmdroid MapView,
 * the info window, toasts, notifications and the ids in GlobalVars.idServiciosRegistrados. The
 * seguimiento field carries the built service from seguir to cerrarApp.
 */
package com.dranefen.taxiscootrafun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranefen.objetos.GlobalVars;
import com.dranefen.servidor.ServidorTaxi;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** Tracking a requested taxi, with the test playing the driver through the server. */
public class SeguimientoTest extends PruebaBase {

    /** Logged in, requests the given number of taxis and starts the tracking service it asks for. */
    void pedir(int cantidad) throws Exception {
        enElMapaConSesion();
        tocar(R.id.imBotonTaxi);
        esperar(() -> visible(R.id.vistaSolicitudTaxi));
        // The first taxi is counted by default, so pedir(2) presses addServicio once and pedir(1)
        // not at all.
        for (int i = 1; i < cantidad; i++) {
            tocar(R.id.addServicio);
        }
        escribir(R.id.editReferenciaPedirTaxi, "Torre 2");
        tocar(R.id.imPedirTaxi);
        // Confirming the address sends the request; the waiting panel appears once the app has
        // registered it.
        tocar(R.id.btnSiConfirmaVerificarDireccion);
        esperar(() -> visible(R.id.vistaPanelEspera));
        // seguir must follow the request, because the tracking start it reads is queued only after
        // the request is sent.
        seguir();
    }

    /**
     * Null until seguir runs; cerrarApp destroys what it holds, and callers reset it to null when
     * no service is left.
     */
    ServiceController<TaxiTrackingService> seguimiento;

    /** The host's part: builds and starts the tracking service the app asked for, listed as running. */
    void seguir() {
        Intent pedido = servicioPedido(TaxiTrackingService.class);
        assertNotNull(pedido);
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        seguimiento = Robolectric.buildService(TaxiTrackingService.class, pedido).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo corriendo = new ActivityManager.RunningServiceInfo();
        corriendo.service = pedido.getComponent();
        // Replaces the running-services list with this one entry, so a query to ActivityManager
        // finds the tracker running.
        shadowOf((ActivityManager) contexto().getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(corriendo));
    }

    /**
     * Closes the app as a phone does: destroys the activity, unregisters the receivers it left
     * registered and destroys the tracking service that it stopped.
     */
    void cerrarApp() {
        Context base = app.getBaseContext();
        // Pause, stop and destroy run in lifecycle order, as they do on a phone.
        controlador.pause().stop().destroy();
        for (ShadowApplication.Wrapper registrado : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Only receivers registered on the destroyed activity's base context are removed; the
            // application's own receivers stay.
            if (registrado.context == base) {
                base.unregisterReceiver(registrado.broadcastReceiver);
            }
        }
        // The activity's teardown must have asked to stop the tracking service before the test
        // destroys it here.
        assertEquals(TaxiTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        seguimiento.destroy();
        // Clearing the list means the next start finds no tracker running.
        shadowOf((ActivityManager) contexto().getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of());
    }

    static void conductor(String metodo, String idServicio, Object... mas) throws Exception {
        // Puts IDSERVICIO first and then the extra pairs: conductor("iniciarServicio", s) sends
        // only IDSERVICIO s.
        Object[] datos = new Object[mas.length + 2];
        datos[0] = "IDSERVICIO";
        datos[1] = idServicio;
        System.arraycopy(mas, 0, datos, 2, mas.length);
        // Every driver call must report ESTADO TRUE, so a rejected step fails the test at once.
        assertEquals("TRUE", llamar(metodo, datos).getString("ESTADO"));
    }

    static void aceptar(String idServicio, String lateral) throws Exception {
        // Accepting supplies the driver data that the info window later shows; the lateral differs
        // per test and appears in the options title and the message text.
        conductor("aceptarServicio", idServicio, "CONDUCTORESTAXISID", "7", "NOMBRECOMPLETO", "Pedro Pérez", "NUMEROTELEFONO", "3157778899",
                "PLACA", "ABC123", "LATERAL", lateral, "LATITUD", "4.6200", "LONGITUD", "-74.0700");
    }

    String id(int i) {
        // Index 0 is the first requested service; get throws if the app has registered fewer ids.
        return GlobalVars.idServiciosRegistrados.get(i);
    }

    Marker marcador(String idServicio) {
        for (Object capa : ((MapView) app.findViewById(R.id.mapview)).getOverlays()) {
            // Markers are matched by a title equal to the service id; null when none matches.
            if (capa instanceof Marker && idServicio.equals(((Marker) capa).getTitle())) {
                return (Marker) capa;
            }
        }
        return null;
    }

    /** Live threads running code of the service's own classes (its workers). */
    static long hilosDe(Class<?> servicio) {
        // Counts threads whose stack holds a frame of a nested or anonymous class of the service,
        // named with a $ after the service's name; zero means its background work has ended.
        return Thread.getAllStackTraces().values().stream()
                .filter(pila -> Arrays.stream(pila).anyMatch(m -> m.getClassName().startsWith(servicio.getName() + "$"))).count();
    }

    String textoDe(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    /** The open info window; these tests open one taxi's window at a time. */
    View ventana() {
        // Searching under the map view finds the driver-name text of the open info window, and its
        // parent is taken as the window's root; null when no window is open.
        View nombre = app.findViewById(R.id.mapview).findViewById(R.id.txtNombreConductorInfoWindow);
        return nombre == null ? null : (View) nombre.getParent();
    }

    @Test
    public void aceptadoPoneElMarcadorConSuVentanaYLoSigue() throws Exception {
        pedir(1);
        String servicio = id(0);
        aceptar(servicio, "T-15");
        esperar(() -> marcador(servicio) != null && "1".equals(app.whereIs));
        esperarToast(R.string.servicio_aceptado_01);
        // The acceptance vibrates for 1000 ms; the arrival test expects 2000.
        assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The waiting panel is removed from the layout, not just hidden.
        assertNull(app.findViewById(R.id.vistaPanelEspera));
        assertTrue(marcador(servicio).isInfoWindowShown());
        View v = ventana();
        assertEquals("Pedro Pérez", textoDe(v, R.id.txtNombreConductorInfoWindow));
        assertEquals("3157778899", textoDe(v, R.id.txtTelefonoConductorInfoWindow));
        assertEquals("ABC123", textoDe(v, R.id.txtPlacaVehiculoInfoWindow));
        assertEquals("T-15", textoDe(v, R.id.txtLateralVehiculoInfoWindow));
        assertEquals(servicio, textoDe(v, R.id.txtCodigoServicioInfoWindow));
        // The arrival estimate and the driver photo load after the window opens, so the test waits
        // for both.
        esperar(() -> textoDe(ventana(), R.id.txtTiempoEstimadollegadaInfoWindow).endsWith("min")
                && conImagen(ventana().findViewById(R.id.imFotoConductorInfoWindow)));

        conductor("actualizarPosicionConductor", servicio, "LATITUD", "4.6150", "LONGITUD", "-74.0750");
        // The marker moves only after the service polls the server and receives the new position.
        esperar(() -> Math.abs(marcador(servicio).getPosition().getLatitude() - 4.6150) < 1e-6);
        // Waits until no worker thread of the tracking service is left running.
        esperar(() -> hilosDe(TaxiTrackingService.class) == 0);

        // While a service is active, back shows a toast and leaves the activity open.
        app.onBackPressed();
        esperarToast(R.string.servicioActivo);
        assertTrue(!app.isFinishing());
    }

    @Test
    public void siLaCancelacionFallaLoAvisaYElSeguimientoSigue() throws Exception {
        pedir(1);
        String servicio = id(0);
        // With the server stopped the cancel request fails; finally restarts it, so the rest of
        // this test and the later ones can reach it.
        ServidorTaxi.detener();
        try {
            tocar(R.id.imPanelEsperaCancelarServicio);
            esperarToastQueEmpieza(app.getString(R.string.errorCancelandoTaxi));
        } finally {
            ServidorTaxi.iniciar();
        }
        // The failed cancel leaves the waiting panel in place, and the later accept still reaches
        // the marker.
        assertTrue(visible(R.id.vistaPanelEspera));
        aceptar(servicio, "T-25");
        esperar(() -> marcador(servicio) != null && "1".equals(app.whereIs));
    }

    @Test
    public void enSegundoPlanoElAceptadoLlegaComoNotificacion() throws Exception {
        pedir(1);
        // While paused, the app is in the background, so the accept is expected as notification 11
        // instead of a marker.
        controlador.pause();
        aceptar(id(0), "T-20");
        esperar(() -> shadowOf((NotificationManager) contexto().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11) != null);
    }

    @Test
    public void laVentanaAbreOpcionesParaMensajeYCancelar() throws Exception {
        pedir(1);
        String servicio = id(0);
        aceptar(servicio, "T-30");
        esperar(() -> marcador(servicio) != null && ventana() != null);
        ventana().findViewById(R.id.cancelarTaxiInfoWindow).performClick();
        AlertDialog opciones = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The title is the Opciones string, a colon and space, and the lateral given at accept.
        assertEquals(app.getString(R.string.Opciones) + ": T-30", ((TextView) opciones.findViewById(R.id.tituloOpciones)).getText().toString());
        opciones.findViewById(R.id.cerrarAlert).performClick();
        assertTrue(!opciones.isShowing());

        ventana().findViewById(R.id.cancelarTaxiInfoWindow).performClick();
        opciones = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        opciones.findViewById(R.id.mensajeTaxistaButton).performClick();
        AlertDialog mensajes = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView lista = mensajes.findViewById(R.id.listViewMensajes);
        // The adapter builds row 1 directly so its message view can be clicked.
        View fila = lista.getAdapter().getView(1, null, lista);
        fila.findViewById(R.id.mensajeUsuario).performClick();
        esperar(() -> app.getString(R.string.mensajeEnviado).equals(ShadowToast.getTextOfLatestToast()));
        // Sending a message closes both the options dialog and the message list.
        assertTrue(!opciones.isShowing() && !mensajes.isShowing());

        // Cancelling takes three clicks: the info window's button, the cancel option, then the
        // confirmation.
        ventana().findViewById(R.id.cancelarTaxiInfoWindow).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.cancelarServicioButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.cancelarTaxi).performClick();
        esperarToast(R.string.taxiCancelado);
        // After the cancel the marker is gone, the centre marker is back and the user logo is
        // enabled again.
        esperar(() -> marcador(servicio) == null && visible(R.id.imMarkerCenter) && app.findViewById(R.id.imLogoUser).isEnabled());
        // The server's own record of the service must read CANCELADO.
        assertEquals("CANCELADO", llamar("trackingTaxiServiciosMultiples", "IDSERVICIOS", new JSONArray().put(servicio))
                .getJSONArray("RESULTADO").getJSONObject(0).getString("ESTADOSERVICIO"));
    }

    @Test
    public void conUnTaxiAceptadoElBotonPideOtroALaUltimaDireccion() throws Exception {
        pedir(1);
        aceptar(id(0), "T-40");
        esperar(() -> marcador(id(0)) != null);
        tocar(R.id.imBotonTaxi);
        AlertDialog adicional = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(((TextView) adicional.findViewById(R.id.mensajeAdicionarTaxi)).getText().toString().contains(GlobalVars.ultimaDireccionRegistrada));
        adicional.findViewById(R.id.adicionarTaxi).performClick();
        // The extra service counts once the id list holds two entries and the saved SERVICIOS text
        // contains the new id.
        esperar(() -> GlobalVars.idServiciosRegistrados.size() == 2 && guardado("SERVICIOS").contains(id(1)));
        String otro = id(1);
        aceptar(otro, "T-41");
        esperar(() -> marcador(otro) != null);
    }

    @Test
    public void sinTaxiAsignadoLaEsperaVuelveAlPanelDePedido() throws Exception {
        pedir(2);
        String primero = id(0), segundo = id(1);
        // With one of two requests unassigned, the toast reports 1 of 2 and the waiting panel
        // stays.
        conductor("servicioNoAsignado", primero);
        esperarToastQueEmpieza(app.getString(R.string.noTaxi01) + " 1 " + app.getString(R.string.noTaxi02) + " 2");
        assertTrue(visible(R.id.vistaPanelEspera));
        conductor("servicioNoAsignado", segundo);
        // Once both are unassigned, the request panel returns and the waiting panel is removed.
        esperar(() -> visible(R.id.vistaSolicitudTaxi) && app.findViewById(R.id.vistaPanelEspera) == null);
        assertEquals("6", app.whereIs);
    }

    @Test
    public void sinTaxiAsignadoEnElMapaLoCuentaYSigueElAceptado() throws Exception {
        pedir(2);
        String primero = id(0), segundo = id(1);
        aceptar(primero, "T-50");
        esperar(() -> marcador(primero) != null);
        conductor("servicioNoAsignado", segundo);
        esperarToastQueEmpieza(app.getString(R.string.noTaxi01) + " 1 ");
        // The unassigned id is dropped from the list while the accepted one keeps its marker.
        assertEquals(1, GlobalVars.idServiciosRegistrados.size());
        assertNotNull(marcador(primero));
    }

    @Test
    public void laLlegadaMuestraLosCodigosYAbordeDevuelveElMapa() throws Exception {
        pedir(1);
        String servicio = id(0);
        aceptar(servicio, "T-60");
        esperar(() -> marcador(servicio) != null);
        conductor("iniciarServicio", servicio);
        esperar(() -> visible(R.id.vistaPopAlertLlegadaTaxi));
        // The code shown is the service id in hexadecimal followed by a newline: id 255 shows ff
        // and a newline.
        assertEquals(Integer.toHexString(Integer.parseInt(servicio)) + "\n", texto(R.id.idServicioArribado));
        assertEquals(app.getString(R.string.codigo_servicio), texto(R.id.textView2));
        assertEquals(2000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(visible(R.id.imBotonAborde));
        // Arrival removes the taxi's marker.
        assertNull(marcador(servicio));
        tocar(R.id.btnContinuarPopAlertLllegadaTaxi);
        esperar(() -> app.findViewById(R.id.vistaPopAlertLlegadaTaxi) == null);
        tocar(R.id.imBotonAborde);
        esperar(() -> app.findViewById(R.id.vistaBotonAborde) == null);
        assertTrue(app.findViewById(R.id.imLogoUser).isEnabled() && visible(R.id.imMarkerCenter));
        assertEquals(app.getString(R.string.taxi), texto(R.id.imBotonTaxi));
        // Once boarding ends, SERVICIOS holds the text null rather than being absent.
        assertEquals("null", guardado("SERVICIOS"));
    }

    @Test
    public void elMensajeDelTaxistaLlegaComoNotificacionYSeMuestra() throws Exception {
        pedir(1);
        String servicio = id(0);
        aceptar(servicio, "T-70");
        esperar(() -> marcador(servicio) != null);
        conductor("insertarMensajes", servicio, "DESTINATARIO", "CLIENTE", "MENSAJE", "Estoy afuera");
        NotificationManager nm = (NotificationManager) contexto().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent[] traer = new Intent[1];
        // The one-element array lets the lambda keep the intent it found; peek leaves it in the
        // queue.
        esperar(() -> (traer[0] = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null);
        assertNotNull(shadowOf(nm).getNotification(TaxiTrackingService.NOTIFICATION_ID));
        assertEquals("Estoy afuera", traer[0].getStringExtra("mensaje"));
        // The found intent is delivered through newIntent between pause and resume, which makes
        // the activity show the message dialog.
        controlador.pause().newIntent(traer[0]).resume();
        AlertDialog mensaje = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog text is the lateral, a colon and the driver's message.
        assertEquals("T-70:Estoy afuera", ((TextView) mensaje.findViewById(R.id.mensajeText)).getText().toString());
        // Four seconds later no newer dialog has appeared.
        avanzar(4000);
        assertTrue(mensaje == ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void alReiniciarConServiciosPendientesPreguntaAlServidor() throws Exception {
        String cliente = sesionGuardada();
        // Creates three services directly on the server, then leaves the first accepted, the
        // second waiting and the third unassigned.
        JSONArray ids = llamar("registrarServiciosMultiplesAndroid", "LATITUD", "4.6", "LONGITUD", "-74.08", "DIRECCION", "Calle 1",
                "REFERENCIA", "Casa", "CLIENTEID", cliente, "CANTIDADES", 3).getJSONObject("RESULTADO").getJSONArray("IDS");
        aceptar(ids.getString(0), "T-80");
        conductor("servicioNoAsignado", ids.getString(2));
        // Each case restarts the app with a single pending id saved in SERVICIOS.
        String[][] casos = {{ids.getString(0)}, {ids.getString(1)}, {ids.getString(2)}};
        for (String[] caso : casos) {
            // @Before runs once per test method, so the globals are reset by hand for each
            // restart.
            reiniciarGlobales();
            contexto().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("SERVICIOS", new JSONArray().put(caso[0]).toString()).commit();
            iniciarApp();
            avanzar(1100);
            if (caso[0].equals(ids.getString(0))) {
                // For the accepted service the app prepares the tracking intent, which seguir then
                // starts.
                esperar(() -> app.intentTaxiTrackingService != null);
                seguir();
                esperar(() -> marcador(caso[0]) != null);
            } else if (caso[0].equals(ids.getString(1))) {
                esperar(() -> visible(R.id.vistaPanelEspera));
            } else {
                // For the unassigned service the app shows the no-taxis toast and clears the saved
                // list.
                esperarToast(R.string.sinTaxis);
                assertEquals("null", guardado("SERVICIOS"));
            }
            // Only the accepted case built a tracking service, so only it needs cerrarApp;
            // resetting seguimiento keeps the next case from seeing it.
            if (seguimiento != null) {
                cerrarApp();
                seguimiento = null;
            } else {
                controlador.pause().stop().destroy();
            }
        }
    }

    @Test
    public void unAceptadoSigueTrasDosReiniciosSeguidos() throws Exception {
        pedir(1);
        String servicio = id(0);
        // The app is closed before the accept, so it learns of the acceptance only after a
        // restart.
        cerrarApp();
        aceptar(servicio, "T-90");
        for (int reinicio = 0; reinicio < 2; reinicio++) {
            // Each pass clears the globals, so the app must find the service again at startup.
            reiniciarGlobales();
            iniciarApp();
            esperar(() -> app.intentTaxiTrackingService != null);
            seguir();
            esperar(() -> marcador(servicio) != null);
            cerrarApp();
        }
    }

    @Test
    public void elServicioDeUbicacionSigueAlDispositivo() throws Exception {
        gps(true);
        iniciarApp();
        Intent pedido = servicioPedido(LocationService.class);
        assertNotNull(pedido);
        ServiceController<LocationService> ubicacion = Robolectric.buildService(LocationService.class, pedido).create().startCommand(0, 1);
        darPosicion(6.25, -75.57);
        // Compared exactly, because the fix's coordinates are expected to reach GlobalVars
        // unchanged.
        esperar(() -> GlobalVars.latitud == 6.25 && GlobalVars.longitud == -75.57);
        // Waits for the location service's workers to end before it is destroyed.
        esperar(() -> hilosDe(LocationService.class) == 0);
        ubicacion.destroy();
        darPosicion(3.45, -76.53);
        avanzar(6000);
        // After the service is destroyed a new fix no longer updates GlobalVars, so the latitude
        // keeps the earlier value.
        assertEquals(6.25, GlobalVars.latitud, 0);
    }
}
