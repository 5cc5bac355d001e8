/*
 * Process-wide mutable state held in public static fields: user and driver details, service ids
 * and states, map markers and overlays, favourites, advertising items, messages, flags and fonts.
 * Every field is public and static, so any class can read or replace it, and nothing synchronizes
 * that access across threads. Collections, flags and some strings are created at class load. The
 * remaining String, object and font fields start null until assigned.
 */
package com.dranefen.objetos;

import android.graphics.Typeface;
import android.widget.ImageView;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class GlobalVars {
	public static String numeroTelefono;
	public static String direccionUsuario;
	public static String nombreUsuario;
	public static String observacionesServicio;
	public static String correoUsuario;
	public static String correoRecuperar;
	public static String placa;
	public static String lateral;
	public static String nombreConductor;
	public static String telefonoConductor;
	public static String urlFotoConductor;
	public static String latitudConductor;
	public static String longitudConductor;
	public static String conductorTaxiId;

	/**
	 * Primitive doubles default to 0 when never set, so an unset value reads the same as a real
	 * coordinate of zero.
	 */
	public static double latitudUltimoServicio;
	public static double longitudUltimoServicio;
	public static ImageView fotoConductor;
	public static String latitudConductorAnterior;
	public static String longitudConductorAnterior;

	public static ArrayList<Favorito> listaFavoritos = new ArrayList<Favorito>();
	public static ArrayList<Servicio> listaServicios = new ArrayList<Servicio>();
	public static ArrayList<String> nombresFavoritosGuardados = new ArrayList<String>();
	public static ArrayList<String> direccionesFavoritosGuardados = new ArrayList<String>();
	public static ArrayList<ItemPublicidad> itemsPublicidad = new ArrayList<ItemPublicidad>();
	public static ArrayList<String> idServiciosRegistrados = new ArrayList<String>();
	public static ArrayList<String> estadosServicios = new ArrayList<String>();
	public static ArrayList<String> idServiciosMarkersColocados = new ArrayList<String>();
	public static ArrayList<Marker> markers = new ArrayList<Marker>();
	public static ArrayList<ItemizedIconOverlay<OverlayItem>> arrayOverlays = new ArrayList<ItemizedIconOverlay<OverlayItem>>();
	public static ArrayList<ConductorAsignado> conductorServicioAsignado = new ArrayList<ConductorAsignado>();
	public static ArrayList<String> idsServiciosAceptados = new ArrayList<String>();
	public static ArrayList<String> idsServiciosIniciados = new ArrayList<String>();
	public static ArrayList<String> idsServiciosNoAsignados = new ArrayList<String>();
	public static ArrayList<String> idsServiciosCancelados = new ArrayList<String>();
	public static ArrayList<String> idsServiciosNotificadosAceptados = new ArrayList<String>();
	/**
	 * ListViewAdapterMensajes takes its row count, rows and ids from this list by position, so the
	 * list should change only on the UI thread, followed by notifyDataSetChanged on that adapter.
	 */
	public static ArrayList<MensajeObjeto> mensajesUsuario = new ArrayList<MensajeObjeto>();
	public static Favorito favorito;
	public static String nombreFavorito;
	public static String direccionFavorito;
	public static String referenciaFavorito;
	public static ItemBannerActual itemPublicidadActual = new ItemBannerActual();
	public static JSONArray idsServicios = new JSONArray();
	/**
	 * Boxed Booleans start at false, so unboxing them in a condition throws only if null is
	 * assigned later.
	 */
	public static Boolean alarmaNotificarLlegada = false;
	public static Boolean alarmaServicioNoAsignado = false;
	/**
	 * Empty strings here mean no value yet, unlike the null starting value of the uninitialized
	 * String fields above.
	 */
	public static String idServicioACancelar = "";
	public static Boolean banderaPopNotificarLlegada = false;
	public static Boolean banderaLoader = false;
	public static Boolean cancelandoTaxi = false;
	public static Boolean taxiRapidoActivo = false;
	public static String mensajePush = "";
	public static String mensajeUsuario = "";
	public static String estadoTrackingTaxi = "";
	public static double latitud = 0;
	public static double longitud = 0;
	public static double latitudCentro = 0;
	public static double longitudCentro = 0;
	/**
	 * Starts as the text "0" rather than null or empty.
	 */
	public static String idServicio = "0";
	/**
	 * Has no initial value; ListViewAdapterMensajes sends it with each message, so it goes as null
	 * until assigned.
	 */
	public static String idUsuario;
	public static int cantidadServicios = 1;
	public static boolean trackingRespuestaPendiente = false;
	public static boolean banderaCancelacionServicio = false;
	public static boolean banderaLoaderinterfaz = false;
	public static String ultimaDireccionRegistrada = "";
	public static String ultimaReferenciaRegistrada = "";
	/**
	 * Both fonts are null until some code loads and assigns them.
	 */
	public static Typeface fontBold;
	public static Typeface fontRegular;

}
