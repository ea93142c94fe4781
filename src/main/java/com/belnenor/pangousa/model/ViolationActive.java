/*
 * Models one violation record whose nine fields are all text, including FechaHora, and turns a
 * JSON array of such records into a list. With Gson's default naming the private field names are
 * the JSON keys, so their capitalization has to match the payload. parse locks the shared
 * PangoApplication.gson, builds ArrayList<ViolationActive> through a TypeToken, and prints the
 * trace and returns null on any exception. The short and long descriptions both return Matricula.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ViolationActive implements Serializable,Parseable<ViolationActive>,Descriptable {
    private static final long serialVersionUID = 1L;

    private String Calle;
    private String Codigo;
    private String Color;
    /**
     * Kept as a String and passed through without parsing, unlike the numeric timestamps in
     * ViolationPaid.
     */
    private String FechaHora;
    private String Letra;
    private String Marca;
    private String Matricula;
    private String Portal;
    private String TipoVehiculo;

    public ViolationActive() {
    }

    public ViolationActive(String calle, String codigo, String color, String fechaHora, String letra, String marca, String matricula, String portal, String tipoVehiculo) {
        Calle = calle;
        Codigo = codigo;
        Color = color;
        FechaHora = fechaHora;
        Letra = letra;
        Marca = marca;
        Matricula = matricula;
        Portal = portal;
        TipoVehiculo = tipoVehiculo;
    }

    public String getCalle() {
        return Calle;
    }

    public void setCalle(String calle) {
        Calle = calle;
    }

    public String getCodigo() {
        return Codigo;
    }

    public void setCodigo(String codigo) {
        Codigo = codigo;
    }

    public String getColor() {
        return Color;
    }

    public void setColor(String color) {
        Color = color;
    }

    public String getFechaHora() {
        return FechaHora;
    }

    public void setFechaHora(String fechaHora) {
        FechaHora = fechaHora;
    }

    public String getLetra() {
        return Letra;
    }

    public void setLetra(String letra) {
        Letra = letra;
    }

    public String getMarca() {
        return Marca;
    }

    public void setMarca(String marca) {
        Marca = marca;
    }

    public String getMatricula() {
        return Matricula;
    }

    public void setMatricula(String matricula) {
        Matricula = matricula;
    }

    public String getPortal() {
        return Portal;
    }

    public void setPortal(String portal) {
        Portal = portal;
    }

    public String getTipoVehiculo() {
        return TipoVehiculo;
    }

    public void setTipoVehiculo(String tipoVehiculo) {
        TipoVehiculo = tipoVehiculo;
    }

    @Override
    public String toString() {
        // Every field is quoted, so a null field prints as 'null' inside quotes, for example
        // Calle='null'.
        return "ViolationActive{" +
                "Calle='" + Calle + '\'' +
                ", Codigo='" + Codigo + '\'' +
                ", Color='" + Color + '\'' +
                ", FechaHora='" + FechaHora + '\'' +
                ", Letra='" + Letra + '\'' +
                ", Marca='" + Marca + '\'' +
                ", Matricula='" + Matricula + '\'' +
                ", Portal='" + Portal + '\'' +
                ", TipoVehiculo='" + TipoVehiculo + '\'' +
                '}';
    }

    @Override
    public List<ViolationActive> parse(String source) {
        List<ViolationActive> violationActive = null;
        // No bracket wrapping happens here, so the source must already be a JSON array. A lone
        // object makes Gson throw, and the method returns null.
        synchronized (PangoApplication.gson)
        {
            try {
                // The TypeToken subclass keeps the element type, so each array entry becomes a
                // ViolationActive object rather than a map.
                Type collectionType = new TypeToken<ArrayList<ViolationActive>>(){}.getType();
                violationActive = PangoApplication.gson.fromJson(source, collectionType);
            }catch (Exception excp)
            {
                excp.printStackTrace();
                return null;
            }
        }

        return violationActive;
    }

    @Override
    public String getShortDescription() {
        // A record built with the no-arg constructor and never filled returns null from both
        // descriptions.
        return Matricula;
    }

    @Override
    public String getLongDescription() {
        return Matricula;
    }
}
