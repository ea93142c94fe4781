/*
 * Models a paid violation record: text fields, two timestamps stored as long, an id, a price and a
 * fee as float, a payment type number and a payment description. parse fills the private fields
 * from a JSON array while holding the lock on the shared PangoApplication.gson, and returns null
 * after printing the trace if anything throws. The two timestamp getters scale the stored values
 * by 1000, while the setters and toString use the values as stored. Both descriptions return
 * Matricula.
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

public class ViolationPaid implements Serializable,Parseable<ViolationPaid>,Descriptable {
    private static final long serialVersionUID = 1L;

    private String Calle;
    private String Codigo;
    private String Color;
    /**
     * Holds the value exactly as it arrived from JSON or the setter, and getFechaDenuncia
     * multiplies it by 1000 on each read.
     */
    private long FechaDenuncia;
    private long FechaHoraPago;
    private int Id;
    private String Marca;
    private String Matricula;
    private String Numero;
    /**
     * Precio and convFee are kept as separate values, and nothing in this class adds them
     * together.
     */
    private float Precio;
    private float convFee;
    private int TipoPago;
    private String DescripcionPago;

    public ViolationPaid() {
    }

    public ViolationPaid(String calle, String codigo, String color, long fechaDenuncia, long fechaHoraPago, int id, String marca, String matricula, String numero, float precio, float convFee, int tipoPago, String descripcionPago) {
        Calle = calle;
        Codigo = codigo;
        Color = color;
        FechaDenuncia = fechaDenuncia;
        FechaHoraPago = fechaHoraPago;
        Id = id;
        Marca = marca;
        Matricula = matricula;
        Numero = numero;
        Precio = precio;
        this.convFee = convFee;
        TipoPago = tipoPago;
        DescripcionPago = descripcionPago;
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

    public long getFechaDenuncia() {
        // Multiplying by 1000L scales the stored value, so 1600000000 becomes 1600000000000. The
        // long result overflows only when the stored value exceeds about 9.2e15.
        return FechaDenuncia * 1000L;
    }

    public void setFechaDenuncia(long fechaDenuncia) {
        // Stores its argument unscaled, so passing back a value returned by getFechaDenuncia makes
        // the next read 1000 times larger again.
        FechaDenuncia = fechaDenuncia;
    }

    public long getFechaHoraPago() {
        // Uses the same 1000 scaling as getFechaDenuncia, so a stored 1700000000 is returned as
        // 1700000000000.
        return FechaHoraPago * 1000L;
    }

    public void setFechaHoraPago(long fechaHoraPago) {
        // Stores its argument as it is, and only the getter applies the 1000 factor.
        FechaHoraPago = fechaHoraPago;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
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

    public String getNumero() {
        return Numero;
    }

    public void setNumero(String numero) {
        Numero = numero;
    }

    public float getPrecio() {
        return Precio;
    }

    public void setPrecio(float precio) {
        Precio = precio;
    }

    public float getConvFee() {
        return convFee;
    }

    public void setConvFee(float convFee) {
        this.convFee = convFee;
    }

    public int getTipoPago() {
        return TipoPago;
    }

    public void setTipoPago(int tipoPago) {
        TipoPago = tipoPago;
    }

    public String getDescripcionPago() {
        return DescripcionPago;
    }

    public void setDescripcionPago(String descripcionPago) {
        DescripcionPago = descripcionPago;
    }

    @Override
    public String toString() {
        // Prints the raw stored timestamps, not the scaled values the getters return.
        return "ViolationPaid{" +
                "Calle='" + Calle + '\'' +
                ", Codigo='" + Codigo + '\'' +
                ", Color='" + Color + '\'' +
                ", FechaDenuncia=" + FechaDenuncia +
                ", FechaHoraPago=" + FechaHoraPago +
                ", Id=" + Id +
                ", Marca='" + Marca + '\'' +
                ", Matricula='" + Matricula + '\'' +
                ", Numero='" + Numero + '\'' +
                ", Precio=" + Precio +
                ", convFee=" + convFee +
                ", TipoPago=" + TipoPago +
                ", DescripcionPago='" + DescripcionPago + '\'' +
                '}';
    }

    @Override
    public List<ViolationPaid> parse(String source) {
        List<ViolationPaid> violationsPaid = null;
        // Expects a JSON array. Unlike the Update response classes, this method does not wrap a
        // lone object, so that object throws inside fromJson and the method returns null.
        synchronized (PangoApplication.gson)
        {
            try {
                // The TypeToken keeps ArrayList<ViolationPaid> as the target type, and Gson
                // converts JSON numbers into the long and float fields.
                Type collectionType = new TypeToken<ArrayList<ViolationPaid>>(){}.getType();
                violationsPaid = PangoApplication.gson.fromJson(source, collectionType);
            }catch (Exception excp)
            {
                excp.printStackTrace();
                return null;
            }
        }

        return violationsPaid;
    }

    @Override
    public String getShortDescription() {
        // Returns the Matricula text unchanged, and getLongDescription does the same.
        return Matricula;
    }

    @Override
    public String getLongDescription() {
        return Matricula;
    }

}
