/*
 * Unchecked exception that handlers throw to reject a request, such as a wrong layout or an
 * unknown item code, carrying the reason as its message.
 */
package cl.pelnorex.curserver;

/**
 * Clase TransactionException.
 */
final class TransactionException extends RuntimeException
{
    //--------------------------------------------------------------------------
    // Constructores.
    //--------------------------------------------------------------------------

    /**
     * Constructor vacío.
     */
    TransactionException()
    {
        // Empty.
    }

    /**
     * Constructor con texto.
     */
    TransactionException(String message)
    {
        super(message);
    }
}
