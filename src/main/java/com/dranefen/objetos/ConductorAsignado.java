/*
 * Holds the data for a driver assigned to a service, exposed through plain getters and setters
 * over private fields: identifiers, vehicle and contact text, position, arrival estimate, a
 * message and the photo.
 */
package com.dranefen.objetos;

import android.graphics.Bitmap;

public class ConductorAsignado {

	private String placa;
	private String lateral;
	private String nombreConductor;
	/**
	 * Coordinates are kept as text and must be parsed before any numeric use.
	 */
	private String longitudConductor;
	private String latitudConductor;
	private String urlFotoConductor;
	private String telefonoConductor;
	private String idServicioAsignado;
	private String conductorTaxiId;
	private String tiempoEstimadoLlegada;
	private String mensajeTaxista;
	private Bitmap fotoConductor;
	/**
	 * The boxed flag starts at false, so getFotoMostrada returns null only after
	 * setFotoMostrada(null).
	 */
	private Boolean fotoMostrada=false;

	public void setMensajeTaxista(String mensajeTaxista){
		this.mensajeTaxista=mensajeTaxista;
	}
	
	public String getMensajeTaxista(){
		return mensajeTaxista;
	}
	public Boolean getFotoMostrada() {
		return fotoMostrada;
	}

	public void setFotoMostrada(Boolean fotoMostrada) {
		this.fotoMostrada = fotoMostrada;
	}

	public String getTiempoEstimadoLlegada() {
		return tiempoEstimadoLlegada;
	}

	public void setTiempoEstimadoLlegada(String tiempoEstimadoLlegada) {
		this.tiempoEstimadoLlegada = tiempoEstimadoLlegada;
	}

	public Bitmap getFotoConductor() {
		return fotoConductor;
	}

	public void setFotoConductor(Bitmap fotoConductor) {
		this.fotoConductor = fotoConductor;
	}

	public String getIdServicioAsignado() {
		return idServicioAsignado;
	}

	public void setIdServicioAsignado(String id) {
		this.idServicioAsignado = id;
	}

	public String getConductorTaxiId() {
		return conductorTaxiId;
	}

	public void setConductorTaxiId(String conductorTaxiId) {
		this.conductorTaxiId = conductorTaxiId;
	}

	public String getLatitudConductor() {
		return latitudConductor;
	}

	public void setLatitudConductor(String latitud) {
		this.latitudConductor = latitud;
	}

	public String getLongitudConductor() {
		return longitudConductor;
	}

	public void setLongitudConductor(String longitud) {
		this.longitudConductor = longitud;
	}

	public String getPlaca() {
		return placa;
	}

	public void setPlaca(String placa) {
		this.placa = placa;
	}

	public String getLateral() {
		return lateral;
	}

	public void setLateral(String lateral) {
		this.lateral = lateral;
	}

	public String getNombreConductor() {
		return nombreConductor;
	}

	public void setNombreConductor(String nombreConductor) {
		this.nombreConductor = nombreConductor;
	}

	public String getTelefonoConductor() {
		return telefonoConductor;
	}

	public void setTelefonoConductor(String telefonoConductor) {
		this.telefonoConductor = telefonoConductor;
	}

	public String getUrlFotoConductor() {
		return urlFotoConductor;
	}

	public void setUrlFotoConductor(String urlFotoConductor) {
		this.urlFotoConductor = "http://" + urlFotoConductor;
	}

}
