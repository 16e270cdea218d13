/*
 * Handles the SendMail transaction. After checking for the CURSER_SEND_MAIL layout, it reads the
 * contact id and acknowledges with a text naming that contact; the id is used for nothing else.
 */
package cl.pelnorex.curserver;

import cl.pelnorex.netclient.Message;

/**
 * Clase SendMailTransaction.
 */
final class SendMailTransaction extends BaseTransaction
{
    //--------------------------------------------------------------------------
    // Constructor.
    //--------------------------------------------------------------------------

    /**
     * Constructor principal.
     */
    SendMailTransaction(CurServer server)
    {
        super(server);
    }

    //--------------------------------------------------------------------------
    // Sobregiros de la clase TransactionListener.
    //--------------------------------------------------------------------------

    /**
     * Procesar la transacción.
     */
    @Override
    public void processTransaction(String name, Message message)
    {
        // This must come first, since it throws on a wrong layout before any field is read.
        requireLayout(name, message, "CURSER_SEND_MAIL");
        int contactId = message.getInteger("ID_CONTACTO");

        // Unlike GetItem, it replies with a text rather than the filled-in message.
        server.sendAckReply("Se envió el correo al contacto " + contactId);
    }
}
