/*
 * Tests seed favourites and services straight on the server with llamar, then drive the
 * favourites, history and detail panels and compare what each row shows with what the server
 * returns. The small helpers read the favourites table by row index and fetch the server's
 * favourites as parallel arrays.
 */
package com.dranefen.taxiscootrafun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranefen.objetos.GlobalVars;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The favourites panel and the ride history. */
public class FavoritosTest extends PruebaBase {

    /**
     * Returns null while the favourites panel is closed, which is why one wait checks tabla() !=
     * null before counting rows.
     */
    ViewGroup tabla() {
        return (ViewGroup) app.findViewById(R.id.layout_tabla_favoritos);
    }

    /**
     * Row i is the i-th child of the table; this throws if that row or its name view does not
     * exist.
     */
    String nombreEnFila(int i) {
        return ((TextView) tabla().getChildAt(i).findViewById(R.id.txtNombreCeldaFavorito)).getText().toString();
    }

    JSONObject favoritosDelServidor(String id) throws Exception {
        return llamar("listarFavoritosPorCliente", "IDCLIENTE", id).getJSONObject("RESULTADO");
    }

    @Test
    public void listaAgregaBorraYPideDesdeUnFavorito() throws Exception {
        String id = sesionGuardada();
        // Seeds one favourite named Casa; the server takes its fields as parallel arrays, one
        // entry per favourite at the same index.
        llamar("actualizarFavoritos", "IDCLIENTE", id, "NOMBRES", new JSONArray().put("Casa"), "DIRECCIONS", new JSONArray().put("Calle 80 # 10-20"),
                "LATITUDS", new JSONArray().put("4.66"), "LONGITUDS", new JSONArray().put("-74.05"), "REFERENCIAS", new JSONArray().put("Portón negro"));
        gps(true);
        iniciarApp();
        darPosicion(4.6097, -74.0817);
        esperarDireccion();
        tocar(R.id.imLogoFav);
        esperar(() -> visible(R.id.vistaPanelFavoritos) && tabla().getChildCount() == 1);
        assertEquals("10", app.whereIs);
        assertEquals("Casa", nombreEnFila(0));
        // The form for a new favourite starts with the map's current address.
        assertEquals(texto(R.id.editTextDireccion), texto(R.id.editFavDireccionNuevo));

        // A tap with only the name filled in saves nothing, as the count of one on the server
        // shows; once a reference is added, the next tap goes through.
        escribir(R.id.editFavNombreNuevo, "Oficina");
        tocar(R.id.btnAdicionarDireccion);
        assertEquals(1, favoritosDelServidor(id).getJSONArray("IDS").length());
        escribir(R.id.editFavReferenciaNuevo, "Piso 3");
        tocar(R.id.btnAdicionarDireccion);
        // Waits for both the new row and the cleared loader flag before reading the server.
        esperar(() -> tabla().getChildCount() == 2 && !GlobalVars.banderaLoaderinterfaz);
        JSONObject guardados = favoritosDelServidor(id);
        assertEquals("[\"Casa\",\"Oficina\"]", guardados.getJSONArray("NOMBRES").toString());
        // The new favourite stores the map centre as its latitude, in the same text that
        // String.valueOf gives.
        assertEquals(String.valueOf(GlobalVars.latitudCentro), guardados.getJSONArray("LATITUDS").getString(1));

        // Row 1 is Casa here, because only Oficina is left on the server afterwards, so the newly
        // added favourite takes the top row.
        tabla().getChildAt(1).findViewById(R.id.delete_button).performClick();
        // The delete is polled against the server, and the checked exception is wrapped because
        // the lambda cannot throw it.
        esperar(() -> {
            try {
                return favoritosDelServidor(id).getJSONArray("NOMBRES").toString().equals("[\"Oficina\"]") && tabla().getChildCount() == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        app.onBackPressed();
        esperar(() -> app.findViewById(R.id.vistaPanelFavoritos) == null && visible(R.id.imBotonTaxi));
        tocar(R.id.imLogoFav);
        esperar(() -> tabla() != null && tabla().getChildCount() == 1);
        // Tapping the body of a favourite closes the panel and opens the request panel with that
        // favourite's address, reference and coordinates.
        tabla().getChildAt(0).findViewById(R.id.layoutCuerpoFavorito).performClick();
        esperar(() -> visible(R.id.vistaSolicitudTaxi) && app.findViewById(R.id.vistaPanelFavoritos) == null);
        assertEquals("6", app.whereIs);
        assertEquals(texto(R.id.editTextDireccion), texto(R.id.editDireccionPedirTaxi));
        assertEquals("Piso 3", texto(R.id.editReferenciaPedirTaxi));
        assertEquals(Float.valueOf(guardados.getJSONArray("LATITUDS").getString(1)), GlobalVars.latitudCentro, 1e-9);
    }

    @Test
    public void desdeElPanelDeUsuarioHistorialYFavoritos() throws Exception {
        String id = sesionGuardada();
        // Two services are registered in order, and the history shows the later one first, as the
        // checks on row 0 show.
        for (String direccion : new String[]{"Calle 1 # 2-3", "Carrera 7 # 8-9"}) {
            llamar("registrarServiciosMultiplesAndroid", "LATITUD", "4.6", "LONGITUD", "-74.08", "DIRECCION", direccion,
                    "REFERENCIA", "Ref " + direccion, "CLIENTEID", id, "CANTIDADES", 1);
        }
        // Index 0 of IDS is the newest service, and it is accepted with lateral T-90 so that its
        // detail has a driver and a vehicle to show.
        String ultimo = llamar("listarServiciosPorCliente", "IDCLIENTE", id).getJSONObject("RESULTADO").getJSONArray("IDS").getString(0);
        SeguimientoTest.aceptar(ultimo, "T-90");
        gps(true);
        iniciarApp();
        // Waits for the saved session to be refreshed from the server before opening the user
        // panel.
        esperar(() -> "Ana Ruiz".equals(GlobalVars.nombreUsuario));
        tocar(R.id.imLogoUser);
        esperar(() -> visible(R.id.vistaPanelUsuario) && GlobalVars.listaServicios.size() == 2);
        tocar(R.id.imHistoricoPanelUsuario);
        esperar(() -> visible(R.id.vistaPanelHistorialServicios) && app.findViewById(R.id.vistaPanelUsuario) == null);
        ViewGroup lista = (ViewGroup) app.findViewById(R.id.lyTablaHistorialServicios);
        assertEquals(2, lista.getChildCount());
        assertEquals("Carrera 7 # 8-9", ((TextView) lista.getChildAt(0).findViewById(R.id.txtDireccionCeldaHistorialFavoritos)).getText().toString());
        lista.getChildAt(0).findViewById(R.id.imIrInformacionServicio).performClick();
        esperar(() -> visible(R.id.vistaPanelVistaHistorial) && app.findViewById(R.id.vistaPanelHistorialServicios) == null);
        // whereIs "12" goes with the service detail panel.
        assertEquals("12", app.whereIs);
        assertEquals("Carrera 7 # 8-9", texto(R.id.txtDireccionPanelVistaHistorial));
        assertEquals("Ref Carrera 7 # 8-9", texto(R.id.txtReferenciaPanelVistaHistorial));
        assertEquals("Pedro Pérez", texto(R.id.txtNombreConductorPanelVistaHistorial));
        assertEquals("3157778899", texto(R.id.txtTelefonoConductorPanelVistaHistorial));
        assertEquals("ABC123", texto(R.id.txtPlacaVehiculoPanelVistaHistorial));
        assertEquals("T-90", texto(R.id.txtLateralVehiculoPanelVistaHistorial));
        assertTrue(texto(R.id.txtFechaPanelVistaHistorial).length() > 0);

        // Back returns from detail to history and then to the user panel, which shows the newest
        // address as the last ride.
        app.onBackPressed();
        esperar(() -> visible(R.id.vistaPanelHistorialServicios) && app.findViewById(R.id.vistaPanelVistaHistorial) == null);
        app.onBackPressed();
        esperar(() -> visible(R.id.vistaPanelUsuario) && app.findViewById(R.id.vistaPanelHistorialServicios) == null);
        assertEquals("Carrera 7 # 8-9", texto(R.id.txtDireccionUltimoRecorridoPanelUsuario));

        tocar(R.id.imFavoritosPanelUsuario);
        esperar(() -> visible(R.id.vistaPanelFavoritos) && app.findViewById(R.id.vistaPanelUsuario) == null);
        assertEquals("10", app.whereIs);
    }
}
