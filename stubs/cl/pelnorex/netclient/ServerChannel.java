// Stand-in for the net server's client library: a small working replacement, not the real one.
// The console plays the net server: requests and multicasts come one a line from standard input,
// replies and multicasts go one a line to standard output, in UTF-8.
package cl.pelnorex.netclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Clase ServerChannel: canal de servidor del net server.
 */
public abstract class ServerChannel
{
    //--------------------------------------------------------------------------
    // Constantes.
    //--------------------------------------------------------------------------

    /** Logger. */
    private static final Logger LOGGER = Logger.getLogger(ServerChannel.class.getName());

    //--------------------------------------------------------------------------
    // Variables.
    //--------------------------------------------------------------------------

    /** Transacciones registradas por nombre. */
    private final Map<String, TransactionListener> transactions = new HashMap<>();

    /** Emisores de multicast habilitados. */
    private final Set<String> multicasts = new HashSet<>();

    /** Timer; nulo si no está activo. */
    private ScheduledExecutorService timer;

    /** Verdadero mientras no se liberen los pendientes. */
    private boolean held = true;

    /** URL de layouts. */
    private String layoutsUrl;

    //--------------------------------------------------------------------------
    // Métodos.
    //--------------------------------------------------------------------------

    /**
     * Registrar una transacción.
     */
    public void registerTransaction(String name, TransactionListener listener)
    {
        transactions.put(name, listener);
    }

    /**
     * Habilitar los multicast de un emisor.
     */
    public void enableMulticast(String sender)
    {
        multicasts.add(sender);
    }

    /**
     * Activar el timer: processTimer cada período, en segundos.
     */
    public void startTimer(long period)
    {
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(this::processTimer, period, period, TimeUnit.SECONDS);
    }

    /**
     * Liberar pendientes: desde ahora se despachan los mensajes.
     */
    public synchronized void releaseHold()
    {
        held = false;
        notifyAll();
    }

    /**
     * Enviar un multicast.
     */
    public void sendMulticast(String name, String text)
    {
        print("MULTICAST " + name + " " + text);
    }

    /**
     * Responder con un ACK que lleva los datos del mensaje.
     */
    public void sendAckReply(Message message)
    {
        print("ACK " + message.getDataAll());
    }

    /**
     * Responder con un ACK que lleva un texto.
     */
    public void sendAckReply(String text)
    {
        print("ACK " + text);
    }

    /**
     * Responder con un NAK.
     */
    public void sendNakReply(String text)
    {
        print("NAK " + text);
    }

    /**
     * Ejecutar el canal hasta que termine la entrada estándar.
     */
    public void execute(String name, String uri, String layoutsUrl) throws IOException,
        InterruptedException
    {
        this.layoutsUrl = layoutsUrl;
        LOGGER.info("Server " + name + " started; the console plays net server " + uri);
        try
        {
            processInit(false);
            synchronized (this)
            {
                while (held)
                {
                    wait();
                }
            }
            BufferedReader input = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = input.readLine(); line != null; line = input.readLine())
            {
                dispatch(line);
            }
        }
        finally
        {
            if (timer != null)
            {
                timer.shutdownNow();
            }
        }
    }

    /**
     * Despachar una línea: un multicast o una transacción.
     */
    private void dispatch(String line)
    {
        String[] parts = line.split(" ", 3);
        String first = parts[0];
        String second = parts.length > 1 ? parts[1] : "";
        String rest = parts.length > 2 ? parts[2] : "";
        if (first.equals("MULTICAST"))
        {
            if (multicasts.contains(second))
            {
                processMulticast(second, new Message(null, rest));
            }
            return;
        }
        TransactionListener listener = transactions.get(first);
        if (listener == null)
        {
            sendNakReply("Transacción no registrada: " + first);
            return;
        }
        Message message = new Message(Layout.load(layoutsUrl, second), rest);
        try
        {
            listener.processTransaction(first, message);
        }
        catch (Exception e)
        {
            rollbackTransaction(first, message, e);
        }
    }

    /**
     * Escribir una línea en la salida estándar.
     */
    private static void print(String line)
    {
        synchronized (System.out)
        {
            System.out.writeBytes((line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
            System.out.flush();
        }
    }

    //--------------------------------------------------------------------------
    // Métodos que implementa el servidor.
    //--------------------------------------------------------------------------

    /**
     * Inicialización.
     */
    public abstract void processInit(boolean debugMode);

    /**
     * Procesar el cumplimiento del timer.
     */
    public abstract void processTimer();

    /**
     * Procesar un multicast recibido.
     */
    public abstract void processMulticast(String sender, Message message);

    /**
     * Transacción fallida.
     */
    public abstract void rollbackTransaction(String name, Object argument, Exception exception);
}
