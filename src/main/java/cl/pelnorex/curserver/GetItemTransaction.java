package cl.pelnorex.curserver;

import cl.pelnorex.netclient.Message;

/**
 * Clase GetItemTransaction.
 */
final class GetItemTransaction extends BaseTransaction
{
    //--------------------------------------------------------------------------
    // Variables.
    //--------------------------------------------------------------------------

    /** Contador. */
    private int counter;

    //--------------------------------------------------------------------------
    // Constructor.
    //--------------------------------------------------------------------------

    /**
     * Constructor principal.
     */
    GetItemTransaction(CurServer server)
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
        // The layout is validated and its labels removed before any field is read. The counter
        // belongs to this one instance, so PRECIO_UNITARIO keeps rising across all requests: 1, 2,
        // 3 and so on.
        requireLayout(name, message, "CURSER_GET_ITEM");
        String code = message.getString("CODIGO");
        
        // Obtener la descripción desde el código. Hay 5 items conocidos. Si el
        // código no corresponde se lanza una excepción.
        
        String description;
        // Codes match case-insensitively, so "a1" also works. A null code matches none of them and
        // reaches the exception.
        if ("A1".equalsIgnoreCase(code))
        {
            description = "Leche con piedras";
        }
        else if ("A2".equalsIgnoreCase(code))
        {
            description = "Cerveza caliente";
        }
        else if ("A3".equalsIgnoreCase(code))
        {
            description = "Pañales traste lindo";
        }
        else if ("A4".equalsIgnoreCase(code))
        {
            description = "Auto con tres ruedas";
        }
        else if ("A5".equalsIgnoreCase(code))
        {
            description = "Alicate sin mango";
        }
        else
        {
            // This is thrown before the counter is incremented, so an unknown code does not use up
            // a PRECIO_UNITARIO value and no ACK is sent.
            throw new TransactionException("Código de item desconocido: " + code);
        }

        // Poner en la variable "PRECIO_UNITARIO" un valor consecutivo a partir
        // del 1.
        
        message.setInteger("PRECIO_UNITARIO", ++counter);
        
        // Poner en la variable "DESCRIPCION" la descripción obtenida desde el
        // código.
        
        message.setString("DESCRIPCION", description);
        
        // Responder con un ACK.
        
        server.sendAckReply(message);
    }
}
