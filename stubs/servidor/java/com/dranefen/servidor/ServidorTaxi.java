// Replacement for the app's own server and for Google's geocoding and directions (stubs/). It keeps
// clients, favourites, services, messages, push codes and ad items in memory and answers every
// METHOD that com.dranefen.ws sends, in the shape that code parses. It also takes the calls of a
// taxi driver's side (aceptarServicio, actualizarPosicionConductor, iniciarServicio,
// servicioNoAsignado, insertarMensajes to CLIENTE) and serves driver photos and banner images.
package com.dranefen.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ServidorTaxi {

    public static final int PUERTO = 80;
    static final Path RECURSOS = Paths.get("stubs", "servidor", "recursos");
    static final String[][] CIUDADES = {
            {"Bogotá", "4.6097", "-74.0817"}, {"Medellín", "6.2442", "-75.5812"},
            {"Cali", "3.4516", "-76.5320"}, {"Barranquilla", "10.9685", "-74.7813"}};

    private static ServidorTaxi instancia;
    private static HttpServer http;

    final List<JSONObject> clientes = new ArrayList<>();
    final Map<String, List<JSONObject>> favoritos = new HashMap<>();
    final Map<String, JSONObject> servicios = new LinkedHashMap<>();
    final List<JSONObject> mensajesTaxista = new ArrayList<>();
    final List<String> codigosPush = new ArrayList<>();
    final String[][] publicidad = {{"http://localhost/publicidad/banner.png", "http://localhost/publicidad"}};
    int siguienteCliente = 1;
    int siguienteServicio = 250;

    /**
     * Starts the server once in this JVM, or again with the same data after detener(); a start
     * that finds the port taken elsewhere reuses that server.
     */
    public static synchronized void iniciar() throws IOException {
        if (instancia != null && http != null) {
            return;
        }
        ServidorTaxi servidor = instancia != null ? instancia : new ServidorTaxi();
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", PUERTO), 50);
            http.createContext("/", servidor::atender);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread hilo = new Thread(r, "servidor-taxi");
                hilo.setDaemon(true);
                return hilo;
            }));
            http.start();
        } catch (BindException e) {
            System.out.println("ServidorTaxi: el puerto " + PUERTO + " ya está servido, se reutiliza.");
        }
        instancia = servidor;
    }

    /** Takes the server off the network, as when it goes down; iniciar() brings it back. */
    public static synchronized void detener() {
        http.stop(0);
        http = null;
    }

    public static void main(String[] args) throws Exception {
        iniciar();
        System.out.println("ServidorTaxi escuchando en http://127.0.0.1:" + PUERTO);
        Thread.currentThread().join();
    }

    void atender(HttpExchange intercambio) throws IOException {
        String ruta = intercambio.getRequestURI().getPath();
        String consulta = intercambio.getRequestURI().getRawQuery();
        byte[] cuerpo;
        String tipo = "application/json; charset=utf-8";
        int codigo = 200;
        try {
            if (ruta.startsWith("/fotos/") || ruta.startsWith("/publicidad/")) {
                Path archivo = RECURSOS.resolve(ruta.substring(ruta.lastIndexOf('/') + 1));
                tipo = "image/png";
                cuerpo = Files.readAllBytes(archivo);
            } else if (ruta.equals("/maps/api/geocode/json")) {
                cuerpo = geocodificar(parametros(consulta)).toString().getBytes(StandardCharsets.UTF_8);
            } else if (ruta.equals("/maps/api/directions/json")) {
                cuerpo = ruta(parametros(consulta)).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                // The app sends its body as ISO-8859-1 text (StringEntity), with URL-encoded fields inside.
                String formulario = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                JSONObject pedido = new JSONObject(parametros(formulario).get("data"));
                JSONObject resultado = procesar(pedido.getString("METHOD"), pedido.optJSONObject("PARAMS"));
                cuerpo = new JSONObject().put("RESULT", resultado).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            codigo = 500;
            cuerpo = ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        intercambio.getResponseHeaders().set("Content-Type", tipo);
        intercambio.sendResponseHeaders(codigo, cuerpo.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(cuerpo);
        }
    }

    /** Form or query fields, decoded as a PHP server decodes them. */
    static Map<String, String> parametros(String texto) {
        Map<String, String> campos = new HashMap<>();
        if (texto != null) {
            for (String par : texto.split("&")) {
                int igual = par.indexOf('=');
                if (igual > 0) {
                    campos.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return campos;
    }

    static JSONObject respuesta(boolean estado, String mensaje, Object resultado) throws JSONException {
        return new JSONObject().put("ESTADO", estado ? "TRUE" : "FALSE").put("MENSAJE", mensaje)
                .put("RESULTADO", resultado == null ? new JSONObject() : resultado);
    }

    JSONObject cliente(String campo, String valor) {
        for (JSONObject cliente : clientes) {
            if (cliente.optString(campo).equals(valor)) {
                return cliente;
            }
        }
        return null;
    }

    synchronized JSONObject procesar(String metodo, JSONObject p) throws JSONException {
        switch (metodo) {
            case "insertarCliente": {
                if (cliente("CORREO", p.getString("CORREO")) != null) {
                    return respuesta(false, "CorreoYaRegistrado.", null);
                }
                JSONObject nuevo = new JSONObject().put("ID", String.valueOf(siguienteCliente++))
                        .put("CORREO", p.getString("CORREO")).put("PASS", p.getString("PASS"))
                        .put("NOMBRECOMPLETO", p.getString("NOMBRECOMPLETO")).put("NUMEROTELEFONO", p.getString("NUMEROTELEFONO"))
                        .put("DIRECCION", p.optString("DIRECCION")).put("NUMERODOCUMENTO", "").put("ACTIVOS", "1")
                        .put("FECHAREGISTRO", ahora()).put("LATITUD", p.optString("LATITUD")).put("LONGITUD", p.optString("LONGITUD"));
                clientes.add(nuevo);
                return respuesta(true, "ClienteRegistrado.", nuevo.getString("ID"));
            }
            case "loginCliente": {
                JSONObject c = cliente("CORREO", p.getString("CORREO"));
                if (c == null || !c.getString("PASS").equals(p.getString("PASS"))) {
                    return respuesta(false, "DatosIncorrectos.", null);
                }
                return respuesta(true, "Bienvenido.", sinClave(c));
            }
            case "datosCliente": {
                JSONObject c = cliente("ID", p.getString("IDCLIENTE"));
                return c == null ? respuesta(false, "ClienteNoExiste.", null) : respuesta(true, "OK", sinClave(c));
            }
            case "actualizarCliente": {
                JSONObject c = cliente("ID", p.getString("ID"));
                if (c == null) {
                    return respuesta(false, "ClienteNoExiste.", null);
                }
                c.put("NOMBRECOMPLETO", p.getString("NOMBRECOMPLETO")).put("NUMEROTELEFONO", p.getString("NUMEROTELEFONO"));
                return respuesta(true, "ClienteActualizado.", null);
            }
            case "recuperarPassword": {
                JSONObject c = cliente("CORREO", p.getString("CORREO"));
                if (c == null) {
                    return respuesta(false, "Error1", null);
                }
                String clave = Long.toString(System.nanoTime() % 1000000L, 36);
                c.put("PASS", clave);
                System.out.println("ServidorTaxi correo a " + c.getString("CORREO") + ": " + p.optString("NOMBRE_APP")
                        + " - su nueva contraseña es " + clave);
                return respuesta(true, "CorreoEnviado.", null);
            }
            case "registrarCodigoApp":
                if (!codigosPush.contains(p.getString("CODIGO"))) {
                    codigosPush.add(p.getString("CODIGO"));
                }
                return respuesta(true, "CodigoRegistrado.", null);
            case "listarFavoritosPorCliente": {
                JSONObject r = new JSONObject();
                String[] claves = {"IDS", "NOMBRES", "DIRECCIONS", "LATITUDS", "LONGITUDS", "REFERENCIAS"};
                for (String clave : claves) {
                    r.put(clave, new JSONArray());
                }
                List<JSONObject> lista = favoritos.getOrDefault(p.getString("IDCLIENTE"), new ArrayList<>());
                for (int i = 0; i < lista.size(); i++) {
                    r.getJSONArray("IDS").put(String.valueOf(i + 1));
                    for (int k = 1; k < claves.length; k++) {
                        r.getJSONArray(claves[k]).put(lista.get(i).getString(claves[k]));
                    }
                }
                return respuesta(true, "OK", r);
            }
            case "actualizarFavoritos": {
                List<JSONObject> lista = new ArrayList<>();
                for (int i = 0; i < p.getJSONArray("NOMBRES").length(); i++) {
                    lista.add(favorito(p.getJSONArray("NOMBRES").getString(i), p.getJSONArray("DIRECCIONS").getString(i),
                            p.getJSONArray("LATITUDS").getString(i), p.getJSONArray("LONGITUDS").getString(i),
                            p.getJSONArray("REFERENCIAS").getString(i)));
                }
                favoritos.put(p.getString("IDCLIENTE"), lista);
                return respuesta(true, "FavoritosActualizados.", null);
            }
            case "insertarFavorito":
                favoritos.computeIfAbsent(p.getString("IDCLIENTE"), k -> new ArrayList<>()).add(favorito(p.getString("NOMBRE"),
                        p.getString("DIRECCION"), p.getString("LATITUD"), p.getString("LONGITUD"), p.getString("REFERENCIA")));
                return respuesta(true, "FavoritoRegistrado.", null);
            case "registrarServiciosMultiplesAndroid": {
                JSONArray ids = new JSONArray(), estados = new JSONArray();
                for (int i = 0; i < p.getInt("CANTIDADES"); i++) {
                    String id = String.valueOf(siguienteServicio++);
                    servicios.put(id, new JSONObject().put("IDSERVICIO", id).put("ESTADOSERVICIO", "PENDIENTE")
                            .put("FECHAREGISTRO", ahora()).put("CLIENTEID", p.getString("CLIENTEID"))
                            .put("LATITUDSERVICIO", p.getString("LATITUD")).put("LONGITUDSERVICIO", p.getString("LONGITUD"))
                            .put("DIRECCION", p.getString("DIRECCION")).put("REFERENCIA", p.getString("REFERENCIA"))
                            .put("MENSAJETAXISTA", "VACIO"));
                    ids.put(id);
                    estados.put("TRUE");
                }
                return respuesta(true, "ServiciosRegistrados.", new JSONObject().put("IDS", ids).put("ESTADO", estados));
            }
            case "trackingTaxiServiciosMultiples": {
                JSONArray lista = new JSONArray();
                JSONArray ids = p.getJSONArray("IDSERVICIOS");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject s = servicios.get(ids.getString(i));
                    if (s == null) {
                        lista.put(new JSONObject().put("IDSERVICIO", ids.getString(i)).put("ESTADO", "FALSE").put("ESTADOSERVICIO", ""));
                        continue;
                    }
                    lista.put(new JSONObject(s.toString()).put("ESTADO", "TRUE"));
                    s.put("MENSAJETAXISTA", "VACIO");
                }
                return respuesta(true, "OK", lista);
            }
            case "cancelarServicio": {
                JSONObject s = servicios.get(p.getString("SERVICIO_ID"));
                if (s == null) {
                    return respuesta(false, "ServicioNoExiste.", null);
                }
                s.put("ESTADOSERVICIO", "CANCELADO").put("OBSERVACION", p.optString("OBSERVACION"));
                return respuesta(true, "ServicioCancelado.", null);
            }
            case "listarServiciosPorCliente":
                return respuesta(true, "OK", historial(p.getString("IDCLIENTE")));
            case "insertarMensajes":
                if ("CLIENTE".equals(p.optString("DESTINATARIO"))) {
                    JSONObject s = servicios.get(p.getString("IDSERVICIO"));
                    if (s == null) {
                        return respuesta(false, "ServicioNoExiste.", null);
                    }
                    s.put("MENSAJETAXISTA", p.getString("MENSAJE"));
                } else {
                    mensajesTaxista.add(p);
                    System.out.println("ServidorTaxi mensaje para el conductor " + p.optString("IDCONDUCTOR") + ": " + p.optString("MENSAJE"));
                }
                return respuesta(true, "MensajeRegistrado.", null);
            case "consultarPublicidad": {
                JSONArray urls = new JSONArray(), links = new JSONArray();
                for (String[] item : publicidad) {
                    urls.put(item[0]);
                    links.put(item[1]);
                }
                return respuesta(true, "OK", new JSONObject().put("URLS", urls).put("LINKS", links));
            }
            case "aceptarServicio": {
                JSONObject s = servicios.get(p.getString("IDSERVICIO"));
                if (s == null || !s.getString("ESTADOSERVICIO").equals("PENDIENTE")) {
                    return respuesta(false, "ServicioNoDisponible.", null);
                }
                s.put("ESTADOSERVICIO", "ACEPTADO").put("CONDUCTORESTAXISID", p.getString("CONDUCTORESTAXISID"))
                        .put("NOMBRECOMPLETO", p.getString("NOMBRECOMPLETO")).put("NUMEROTELEFONO", p.getString("NUMEROTELEFONO"))
                        .put("PLACA", p.getString("PLACA")).put("LATERAL", p.getString("LATERAL"))
                        .put("LATITUD", p.getString("LATITUD")).put("LONGITUD", p.getString("LONGITUD"))
                        .put("URLFOTO", "localhost/fotos/foto_conductor.png");
                return respuesta(true, "ServicioAceptado.", null);
            }
            case "actualizarPosicionConductor":
            case "iniciarServicio":
            case "servicioNoAsignado": {
                JSONObject s = servicios.get(p.getString("IDSERVICIO"));
                if (s == null) {
                    return respuesta(false, "ServicioNoExiste.", null);
                }
                if (metodo.equals("actualizarPosicionConductor")) {
                    s.put("LATITUD", p.getString("LATITUD")).put("LONGITUD", p.getString("LONGITUD"));
                } else {
                    s.put("ESTADOSERVICIO", metodo.equals("iniciarServicio") ? "INICIADO" : "NOASIGNADO");
                }
                return respuesta(true, "OK", null);
            }
            default:
                return respuesta(false, "MetodoNoExiste.", null);
        }
    }

    static JSONObject sinClave(JSONObject cliente) throws JSONException {
        JSONObject copia = new JSONObject(cliente.toString());
        copia.remove("PASS");
        return copia;
    }

    static JSONObject favorito(String nombre, String direccion, String latitud, String longitud, String referencia) throws JSONException {
        return new JSONObject().put("NOMBRES", nombre).put("DIRECCIONS", direccion).put("LATITUDS", latitud)
                .put("LONGITUDS", longitud).put("REFERENCIAS", referencia);
    }

    JSONObject historial(String idCliente) throws JSONException {
        String[][] campos = {{"IDS", "IDSERVICIO"}, {"FECHAREGISTROS", "FECHAREGISTRO"}, {"ESTADOSERVICIOS", "ESTADOSERVICIO"},
                {"FECHAINICIOS", "FECHAREGISTRO"}, {"FECHAFINALIZACIONS", ""}, {"LATITUDS", "LATITUDSERVICIO"},
                {"LONGITUDS", "LONGITUDSERVICIO"}, {"LATITUDFINALS", ""}, {"LONGITUDFINALS", ""}, {"DIRECCIONS", "DIRECCION"},
                {"REFERENCIAS", "REFERENCIA"}, {"URLFOTOUBICACIONS", ""}, {"CLIENTES_IDS", "CLIENTEID"},
                {"CONDUCTORESTAXIS_IDS", "CONDUCTORESTAXISID"}, {"ENVIADOS", ""}, {"OBSERVACIONES", "OBSERVACION"},
                {"PLACAS", "PLACA"}, {"LATERALS", "LATERAL"}, {"NOMBRECOMPLETOS", "NOMBRECOMPLETO"},
                {"NUMEROTELEFONOS", "NUMEROTELEFONO"}, {"URLFOTOS", "URLFOTO"}};
        JSONObject r = new JSONObject();
        for (String[] campo : campos) {
            r.put(campo[0], new JSONArray());
        }
        List<JSONObject> lista = new ArrayList<>(servicios.values());
        for (int i = lista.size() - 1; i >= 0; i--) {
            if (lista.get(i).getString("CLIENTEID").equals(idCliente)) {
                for (String[] campo : campos) {
                    r.getJSONArray(campo[0]).put(lista.get(i).optString(campo[1]));
                }
            }
        }
        return r;
    }

    static String ahora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static double[] coordenadas(String texto) {
        String[] partes = texto.split(",");
        return new double[]{Double.parseDouble(partes[0].trim()), Double.parseDouble(partes[1].trim())};
    }

    /** Straight-line distance in km. */
    static double distancia(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** The nearest known city within 60 km; street and numbers come from the coordinates. */
    static JSONObject geocodificar(Map<String, String> consulta) throws JSONException {
        // Unlike Google's reverse geocoding, which covers any place and gives address_components,
        // geometry and place_id with each result, this knows only the four CIUDADES and answers
        // ZERO_RESULTS beyond 60 km of them.
        double[] punto = coordenadas(consulta.get("latlng"));
        String[] cercana = null;
        double menor = 60;
        for (String[] ciudad : CIUDADES) {
            double km = distancia(punto, new double[]{Double.parseDouble(ciudad[1]), Double.parseDouble(ciudad[2])});
            if (km < menor) {
                menor = km;
                cercana = ciudad;
            }
        }
        JSONArray resultados = new JSONArray();
        if (cercana == null) {
            return new JSONObject().put("results", resultados).put("status", "ZERO_RESULTS");
        }
        // The street line is computed from the coordinates, not looked up. For example,
        // 4.6097,-74.0817 gives calle 4610 % 200 = 10, carrera 74082 % 100 = 82 and numero 6947200
        // % 100 = 0, so "Calle 10 # 82-0, Bogotá, Colombia".
        long calle = Math.round(Math.abs(punto[0]) * 1000) % 200, carrera = Math.round(Math.abs(punto[1]) * 1000) % 100;
        long numero = Math.round(Math.abs(punto[0] + punto[1]) * 100000) % 100;
        resultados.put(new JSONObject().put("formatted_address", "Calle " + calle + " # " + carrera + "-" + numero + ", " + cercana[0] + ", Colombia"));
        resultados.put(new JSONObject().put("formatted_address", cercana[0] + ", Colombia"));
        return new JSONObject().put("results", resultados).put("status", "OK");
    }

    /** Driving time at 25 km/h over the straight line from origin to destination. */
    static JSONObject ruta(Map<String, String> consulta) throws JSONException {
        // Google's Directions API routes along roads and returns distance, steps and polylines;
        // here the single leg carries only a duration, from the straight-line distance at 25 km/h.
        // For example, 5 km gives 720 s and the text "12 min", and a zero distance still shows "1
        // min" with value 0.
        double km = distancia(coordenadas(consulta.get("origin")), coordenadas(consulta.get("destination")));
        long segundos = Math.round(km / 25 * 3600);
        JSONObject duracion = new JSONObject().put("text", Math.max(1, Math.round(segundos / 60.0)) + " min").put("value", segundos);
        JSONObject tramo = new JSONObject().put("duration", duracion);
        return new JSONObject().put("status", "OK")
                .put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(tramo))));
    }
}
