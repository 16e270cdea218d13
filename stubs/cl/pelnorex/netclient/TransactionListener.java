// Stand-in for the net server's client library: a small working replacement, not the real one.
package cl.pelnorex.netclient;

/**
 * Interfaz TransactionListener: atiende las transacciones registradas en el canal.
 */
public interface TransactionListener
{
    /**
     * Procesar la transacción.
     */
    void processTransaction(String name, Message message);
}
