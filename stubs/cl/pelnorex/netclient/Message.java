// Stand-in for the net server's client library: a small working replacement, not the real one.
package cl.pelnorex.netclient;

import java.util.HashMap;
import java.util.Map;

/**
 * Clase Message: datos de un mensaje, etiquetados ("NOMBRE=valor|...") hasta
 * que se quitan las etiquetas y desde entonces los valores solos en el orden
 * de los campos del layout.
 */
public final class Message
{
    //--------------------------------------------------------------------------
    // Variables.
    //--------------------------------------------------------------------------

    /** Layout; nulo si no tiene. */
    private final Layout layout;

    /** Datos etiquetados, tal como llegaron. */
    private final String data;

    /** Valores sin etiquetas; nulo mientras el mensaje tenga etiquetas. */
    private String[] values;

    //--------------------------------------------------------------------------
    // Constructor.
    //--------------------------------------------------------------------------

    /**
     * Constructor principal.
     */
    Message(Layout layout, String data)
    {
        this.layout = layout;
        this.data = data;
    }

    //--------------------------------------------------------------------------
    // Métodos.
    //--------------------------------------------------------------------------

    /**
     * Obtener el layout.
     */
    public Layout getLayout()
    {
        return layout;
    }

    /**
     * Quitar las etiquetas: los valores quedan en el orden de los campos del
     * layout y un campo no dado queda vacío.
     */
    public void removeLabels()
    {
        Map<String, String> labelled = new HashMap<>();
        for (String pair : data.split("\\|"))
        {
            int equals = pair.indexOf('=');
            if (equals >= 0)
            {
                labelled.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        values = new String[layout.fields.size()];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = labelled.getOrDefault(layout.fields.get(i), "");
        }
    }

    /**
     * Obtener un campo como texto.
     */
    public String getString(String name)
    {
        return values[index(name)];
    }

    /**
     * Obtener un campo como entero.
     */
    public int getInteger(String name)
    {
        return Integer.parseInt(getString(name));
    }

    /**
     * Poner un campo como texto.
     */
    public void setString(String name, String value)
    {
        values[index(name)] = value;
    }

    /**
     * Poner un campo como entero.
     */
    public void setInteger(String name, int value)
    {
        setString(name, Integer.toString(value));
    }

    /**
     * Obtener los datos tal como están.
     */
    public String getDataAll()
    {
        return values == null ? data : String.join("|", values);
    }

    /**
     * Posición del campo en el layout.
     */
    private int index(String name)
    {
        int index = layout.fields.indexOf(name);
        if (index < 0)
        {
            throw new IllegalArgumentException("Campo '" + name + "' no existe en layout '" +
                layout.getName() + "'");
        }
        return index;
    }
}
