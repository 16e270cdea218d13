// Stand-in for the net server's client library: a small working replacement, not the real one.
package cl.pelnorex.netclient;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Clase Layout: nombre del layout y nombres de sus campos, en orden.
 */
public final class Layout
{
    //--------------------------------------------------------------------------
    // Variables.
    //--------------------------------------------------------------------------

    /** Nombre. */
    private final String name;

    /** Nombres de los campos, leídos desde el archivo del layout. */
    final List<String> fields;

    //--------------------------------------------------------------------------
    // Constructor.
    //--------------------------------------------------------------------------

    /**
     * Constructor principal.
     */
    private Layout(String name, List<String> fields)
    {
        this.name = name;
        this.fields = fields;
    }

    //--------------------------------------------------------------------------
    // Métodos.
    //--------------------------------------------------------------------------

    /**
     * Obtener el nombre.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Leer el layout: el nombre reemplaza '*' en el URL de layouts y un URL
     * "file:///" nombra la ruta que le sigue. Nulo si el archivo no existe.
     */
    static Layout load(String layoutsUrl, String name)
    {
        String path = layoutsUrl.replace("*", name);
        if (path.startsWith("file:///"))
        {
            path = path.substring("file:///".length());
        }
        Path file = Path.of(path);
        if (!Files.isRegularFile(file))
        {
            return null;
        }
        try
        {
            List<String> fields = Files.readAllLines(file, StandardCharsets.UTF_8).stream()
                .map(String::trim).filter(field -> !field.isEmpty()).collect(Collectors.toList());
            return new Layout(name, fields);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
