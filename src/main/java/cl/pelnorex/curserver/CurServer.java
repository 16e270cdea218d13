package cl.pelnorex.curserver;

import cl.pelnorex.netclient.Message;
import cl.pelnorex.netclient.ServerChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Server channel that registers the GetItem and SendMail transactions, sends a multicast on each
 * timer tick and logs multicasts it receives. Its settings come from the properties file chosen in
 * main.
 */
public final class CurServer extends ServerChannel
{
    //--------------------------------------------------------------------------
    // Constantes.
    //--------------------------------------------------------------------------

    /** Logger. */
    private static final Logger LOGGER = Logger.getLogger(CurServer.class.getName());

    //--------------------------------------------------------------------------
    // Variables.
    //--------------------------------------------------------------------------

    /** URI del servidor. */
    private final String serverUri;

    /** URL de layouts. */
    private final String layoutsUrl;

    /** Nombre del servidor. */
    private final String name;

    /** Período del timer; cero o negativo para no activar el timer. */
    private final long timerPeriod;

    /** Propiedades. */
    private final Properties properties;

    //--------------------------------------------------------------------------
    // Constructor.
    //--------------------------------------------------------------------------

    /**
     * Constructor principal.
     */
    private CurServer(String name, String propertiesPath)
    {
        // Leer las propiedades.
        this.properties = loadProperties(propertiesPath);

        // Nombre.
        this.name = name;

        // URI del servidor.
        this.serverUri = properties.getProperty("netserver.uri", "NETSERVER");

        // URL de layouts.
        this.layoutsUrl = properties.getProperty("layouts.url", "file:///./layouts/*.asp");

        // Período del timer.
        this.timerPeriod = Long.parseLong(properties.getProperty("timer.period", "5"));

        // Registrar las transacciones.
        registerTransaction("GetItem", new GetItemTransaction(this));
        // The transactions are registered before execute runs. Each one keeps this server so it
        // can send its ACK reply.
        registerTransaction("SendMail", new SendMailTransaction(this));
    }

    //--------------------------------------------------------------------------
    // Métodos.
    //--------------------------------------------------------------------------

    /**
     * Inicialización.
     */
    public final void processInit(boolean debugMode)
    {
        // Habilitar multicast de SAMSERVER.
        enableMulticast("SAMSERVER");

        // Activar el timer, si corresponde.
        if (timerPeriod > 0)
        {
            // Only a positive timer.period starts the timer. Zero or negative leaves it off. The
            // property defaults to 5, and a non-numeric value makes the constructor throw, which
            // main logs.
            startTimer(timerPeriod);
        }

        // Liberar pendientes.
        releaseHold();
    }

    /**
     * Procesar el cumplimiento del timer.
     */
    public final void processTimer()
    {
        // Enviar multicast.
        sendMulticast("CURSERVER", "CURSER: " + new Date());
    }

    /**
     * Procesar un multicast recibido.
     */
    public final void processMulticast(String sender, Message message)
    {
        // Imprimir el multicast recibido.
        LOGGER.info("Multicast: name=[" + sender + "] message=[" + message.getDataAll() + "]");
    }

    /**
     * Transacción fallida.
     */
    @Override
    public final void rollbackTransaction(String name, Object argument, Exception exception)
    {
        // Notificar.
        LOGGER.log(Level.SEVERE, "Unexpected server error", exception);
        // The message can be null, for example for a TransactionException built with no text.
        // toString is the fallback, so the NAK always carries some text.
        String message = exception.getMessage();
        sendNakReply(message != null ? message : exception.toString());
    }

    /**
     * Leer las propiedades desde el archivo; vacías si el archivo no existe.
     */
    private static Properties loadProperties(String path)
    {
        Properties properties = new Properties();
        File file = new File(path);
        if (file.exists())
        {
            try (InputStream input = new FileInputStream(file))
            {
                properties.load(input);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
        return properties;
    }

    //--------------------------------------------------------------------------
    // Main.
    //--------------------------------------------------------------------------

    /**
     * Método de comienzo. El argumento opcional contiene el nombre de servidor que
     * por omisión es el literal "CURSER". El archivo de propiedades contiene el
     * nombre del servidor seguido de ".properties"; si no existe se usa
     * "CURSER.properties" y, si tampoco existe, "METASER.properties". Si la
     * propiedad "java.util.logging.config.file" no está definida y el archivo
     * existe, el logging se configura con el archivo de propiedades.
     */
    public static void main(String[] args)
    {
        // Any Throwable, including a bad timer.period or a failing execute, is logged here instead
        // of escaping main.
        try
        {
            // Obtener el nombre del servidor. El primer argumento del programa
            // principal contiene el nombre del servidor o es nulo.
            String name = null;
            if (args.length > 0)
            {
                name = args[0];
            }
            // An empty argument counts as no argument and gives "CURSER".
            if (name == null || name.isEmpty())
            {
                name = "CURSER";
            }
            else
            {
                // Upper-casing means "demo" and "DEMO" both select DEMO.properties and give the
                // same server name.
                name = name.toUpperCase();
            }
            
            // Construir el nombre del archivo de propiedades: el nombre del
            // servidor más el sufijo ".properties". Si el archivo no existe se
            // usa "CURSER.properties" y, si este tampoco existe, el archivo
            // "METASER.properties".
            String propertiesPath = name + ".properties";
            File propertiesFile = new File(propertiesPath);
            // The fallback chain is name, then CURSER, then METASER. The path ends as
            // METASER.properties even when that file does not exist either.
            if (!propertiesFile.exists())
            {
                propertiesPath = "CURSER.properties";
                propertiesFile = new File(propertiesPath);
                if (!propertiesFile.exists())
                {
                    propertiesPath = "METASER.properties";
                    propertiesFile = new File(propertiesPath);
                }
            }

            // Si el archivo de configuración de logging no está definido y el
            // archivo de propiedades existe, usar el archivo de propiedades y
            // volver a inicializar el LogManager.
            if (System.getProperty("java.util.logging.config.file") == null &&
                propertiesFile.exists())
            {
                // This is done before the server is built, so the same file configures both
                // logging and the server. A logging file already given as a system property is
                // never overridden.
                System.setProperty("java.util.logging.config.file", propertiesPath);
                LogManager.getLogManager().readConfiguration();
            }

            // Instanciar el servidor y ejecutarlo. Los parámetros del método
            // execute son el nombre del servidor, el URI del servidor y el URL
            // de los layouts, en ese mismo orden.
            CurServer server = new CurServer(name, propertiesPath);
            // The name passed is the defaulted or upper-cased name, not the raw argument.
            server.execute(server.name, server.serverUri, server.layoutsUrl);

            // Registrar la terminación normal.
            LOGGER.log(Level.INFO, "Server terminated successfully");
        }
        catch (Throwable e)
        {
            // Registrar cualquier excepción o error en el log.
            LOGGER.log(Level.SEVERE, "Unexpected server termination", e);
        }
    }
}
