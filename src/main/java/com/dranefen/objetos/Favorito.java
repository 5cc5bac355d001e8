/*
 * Plain immutable holder whose six fields are set once by the constructor and then only read
 * through getters.
 */
package com.dranefen.objetos;

/**
 * Favorite address of the client, as the server lists it. Coordinates are kept as strings.
 */
public class Favorito {

	private String id;
	private String nombre;
	private String direccion;
	private String latitud;
	private String longitud;
	private String referencia;

	/**
	 * Arguments are stored exactly as given, with no parsing or null checks, so latitude and
	 * longitude keep whatever text the caller passed.
	 */
	public Favorito(String id, String nombre, String direccion, String latitud, String longitud, String referencia) {
		this.id = id;
		this.nombre = nombre;
		this.direccion = direccion;
		this.latitud = latitud;
		this.longitud = longitud;
		this.referencia = referencia;
	}

	public String getNombre() {
		return nombre;
	}

	public String getDireccion() {
		return direccion;
	}

	public String getLatitud() {
		return latitud;
	}

	public String getLongitud() {
		return longitud;
	}

	public String getReferencia() {
		return referencia;
	}

}
