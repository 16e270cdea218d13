/*
 * Base for the server's transaction handlers. It holds the CurServer they reply through and a
 * layout check each handler calls before reading fields. The check throws TransactionException
 * when the layout is missing or has another name, and on success it removes the message's labels.
 */
package cl.pelnorex.curserver;

import cl.pelnorex.netclient.Layout;
import cl.pelnorex.netclient.Message;
import cl.pelnorex.netclient.TransactionListener;

/**
 * Clase BaseTransaction.
 */
abstract class BaseTransaction implements TransactionListener
{
    //--------------------------------------------------------------------------
    // Variables.
    //--------------------------------------------------------------------------

    /** Servidor. */
    final CurServer server;

    //--------------------------------------------------------------------------
    // Constructor.
    //--------------------------------------------------------------------------

    /**
     * Constructor principal.
     */
    BaseTransaction(CurServer server)
    {
        // Subclasses send their ACK replies through this reference, which is the server that
        // registered them in its constructor.
        this.server = server;
    }

    //--------------------------------------------------------------------------
    // Métodos.
    //--------------------------------------------------------------------------

    /**
     * Validar el layout.
     */
    static void requireLayout(String transactionName, Message message, String layoutName)
    {
        Layout layout = message.getLayout();
        // The name match is exact and case-sensitive, so a layout named "curser_get_item" fails a
        // check for "CURSER_GET_ITEM".
        if (layout == null || !layoutName.equals(layout.getName()))
        {
            // The text names both the transaction and the required layout.
            // CurServer.rollbackTransaction uses an exception's message as its NAK reply text.
            throw new TransactionException("Transacción '" + transactionName + 
                "' requiere layout '" + layoutName + "'");
        }

        // Quitar las etiquetas del mensaje.
        message.removeLabels();
    }
}
