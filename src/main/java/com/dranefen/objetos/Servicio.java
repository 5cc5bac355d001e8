/*
 * Holds seven strings copied from a long positional constructor and exposes them through getters;
 * nothing can change them after construction.
 */
package com.dranefen.objetos;

/**
 * One past service of the client, built from the parallel arrays of listarServiciosPorCliente.
 * Only the fields the history panels show are kept.
 */
public class Servicio {

	private String fechaRegistro;
	private String direccion;
	private String referencia;
	private String placa;
	private String lateral;
	private String nombreConductor;
	private String telefonoConductor;

	/**
	 * Takes twenty-one positional strings, all of the same type, so a swapped pair still compiles
	 * and the order must be kept exactly; fourteen of them, including the id, state, coordinates
	 * and photo addresses, are accepted and dropped.
	 */
	public Servicio(String id, String fechaRegistro, String estadoServicio, String fechaInicio,
			String fechaFinalizacion, String latitud, String longitud, String latitudFinal,
			String longitudFinal, String direccion, String referencia, String urlFotoUbicacion,
			String clienteId, String conductorTaxiId, String enviado, String observaciones,
			String placa, String lateral, String nombreConductor, String telefonoConductor,
			String urlFotoConductor) {
		this.fechaRegistro = fechaRegistro;
		this.direccion = direccion;
		this.referencia = referencia;
		this.placa = placa;
		this.lateral = lateral;
		this.nombreConductor = nombreConductor;
		this.telefonoConductor = telefonoConductor;
	}

	public String getFechaRegistro() {
		return fechaRegistro;
	}

	public String getDireccion() {
		return direccion;
	}

	public String getReferencia() {
		return referencia;
	}

	public String getPlaca() {
		return placa;
	}

	public String getLateral() {
		return lateral;
	}

	public String getNombreConductor() {
		return nombreConductor;
	}

	public String getTelefonoConductor() {
		return telefonoConductor;
	}

}
