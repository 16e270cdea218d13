/*
 * Tests run CurServer.main end to end: scripted request lines replace standard input, a buffer
 * captures standard output, and a handler collects messages from the server's logger. Each test
 * checks the ACK, NAK and MULTICAST lines written back and the expected log entries. The handler
 * is attached before each test and removed after it, and any properties files a test wrote are
 * deleted.
 */
package cl.pelnorex.curserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Pruebas de los trabajos de CurServer, ejecutados con CurServer.main y la consola.
 */
class CurServerTest
{
    //--------------------------------------------------------------------------
    // Variables.
    //--------------------------------------------------------------------------

    /** Logger del servidor. */
    private static final Logger SERVER_LOGGER = Logger.getLogger(CurServer.class.getName());

    /** Mensajes registrados en el log del servidor. */
    private final List<String> log = new ArrayList<>();

    /** Handler que guarda los mensajes del log. */
    private final Handler handler = new Handler()
    {
        @Override
        public void publish(LogRecord record)
        {
            // Keeps the raw message text, not formatted output, so assertions compare the exact
            // strings the server logs.
            log.add(record.getMessage());
        }

        @Override
        public void flush()
        {
            // Nada que vaciar.
        }

        @Override
        public void close()
        {
            // Nada que cerrar.
        }
    };

    //--------------------------------------------------------------------------
    // Preparación.
    //--------------------------------------------------------------------------

    /**
     * Mantener la configuración de logging: sin esta propiedad main la relee
     * desde el archivo de propiedades y quita el handler de la prueba.
     */
    @BeforeAll
    static void keepLogging()
    {
        System.setProperty("java.util.logging.config.file", "test-keeps-logging");
    }

    @BeforeEach
    void addHandler()
    {
        // The logger is static and shared, but JUnit makes a new test instance for each test, so
        // each test gets an empty list.
        SERVER_LOGGER.addHandler(handler);
    }

    @AfterEach
    void removeHandler() throws Exception
    {
        // Without this, handlers from earlier tests would pile up on the static logger and keep
        // receiving records.
        SERVER_LOGGER.removeHandler(handler);
        // deleteIfExists also works for tests that never wrote these files in the working
        // directory.
        Files.deleteIfExists(Path.of("TIMERTEST.properties"));
        Files.deleteIfExists(Path.of("STARTTEST.properties"));
    }

    //--------------------------------------------------------------------------
    // Pruebas.
    //--------------------------------------------------------------------------

    @Test
    void getItemAnswersKnownCodesWithRisingPrice()
    {
        // Codes are expected to match regardless of case ("a2" is answered), and the last field
        // counts the successful lookups: 1, then 2, with the unknown code not counted.
        String output = run("GetItem CURSER_GET_ITEM CODIGO=A1\n" +
            "GetItem CURSER_GET_ITEM CODIGO=zz\n" +
            "GetItem CURSER_GET_ITEM CODIGO=a2\n");
        assertEquals(List.of("ACK A1|Leche con piedras|1", "NAK Código de item desconocido: zz",
            "ACK a2|Cerveza caliente|2"), output.lines().toList());
    }

    @Test
    void sendMailAnswersTheContactAndSurvivesABadOne()
    {
        // Only the NAK prefix is checked for the non-numeric id "siete"; the point is that the
        // next line still gets its ACK.
        List<String> lines = run("SendMail CURSER_SEND_MAIL ID_CONTACTO=siete\n" +
            "SendMail CURSER_SEND_MAIL ID_CONTACTO=7\n").lines().toList();
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("NAK "), lines.get(0));
        assertEquals("ACK Se envió el correo al contacto 7", lines.get(1));
    }

    @Test
    void transactionsRequireTheirLayout()
    {
        // Each line names a layout other than the one its transaction requires, and the expected
        // NAK names the required one.
        String output = run("GetItem CURSER_SEND_MAIL CODIGO=A1\n" +
            "SendMail SIN_ARCHIVO ID_CONTACTO=7\n");
        assertEquals(List.of("NAK Transacción 'GetItem' requiere layout 'CURSER_GET_ITEM'",
            "NAK Transacción 'SendMail' requiere layout 'CURSER_SEND_MAIL'"),
            output.lines().toList());
    }

    @Test
    void onlySamserverMulticastsAreLogged()
    {
        // Only SAMSERVER is expected to be enabled; a line from another sender must leave no log
        // entry at all.
        run("MULTICAST SAMSERVER hola mundo\nMULTICAST OTROSERVER chao\n");
        assertTrue(log.contains("Multicast: name=[SAMSERVER] message=[hola mundo]"), log::toString);
        assertFalse(log.stream().anyMatch(message -> message.contains("OTROSERVER")),
            log::toString);
    }

    @ParameterizedTest
    @CsvSource({"1, true", "0, false"})
    void timerSendsMulticastsOnlyWithAPositivePeriod(String period, boolean expected)
        throws Exception
    {
        // The argument "timertest" is expected to select the upper-case file name; period 1 should
        // fire during the run, and period 0 should never start the timer.
        Files.writeString(Path.of("TIMERTEST.properties"), "timer.period=" + period + "\n");
        // La entrada termina después de 2,5 segundos, mientras corre el servidor.
        InputStream slowInput = new InputStream()
        {
            @Override
            public int read()
            {
                try
                {
                    // The first read blocks for 2.5 seconds and then reports end of input, so with
                    // period 1 the timer can fire at about 1 s and 2 s before the read loop ends.
                    Thread.sleep(2500);
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag so the interruption is not lost.
                    Thread.currentThread().interrupt();
                }
                return -1;
            }
        };
        String output = run(slowInput, "timertest");
        assertEquals(expected, output.lines()
            .anyMatch(line -> line.startsWith("MULTICAST CURSERVER CURSER: ")), output);
        // The server is expected to end cleanly in both cases.
        assertTrue(log.contains("Server terminated successfully"), log::toString);
    }

    @Test
    void nameChoosesUpperCaseFileAndBadPeriodIsLogged() throws Exception
    {
        // A period that is not a number should make startup fail; the test passes only if main
        // logs the failure instead of throwing.
        Files.writeString(Path.of("STARTTEST.properties"), "timer.period=cinco\n");
        run("", "starttest");
        assertTrue(log.contains("Unexpected server termination"), log::toString);
        assertFalse(log.contains("Server terminated successfully"), log::toString);
    }

    //--------------------------------------------------------------------------
    // Métodos.
    //--------------------------------------------------------------------------

    /**
     * Ejecutar el servidor con estas líneas en la entrada estándar.
     */
    private String run(String lines, String... args)
    {
        // Encoded as UTF-8 to match the reader that the channel opens on System.in.
        return run(new ByteArrayInputStream(lines.getBytes(UTF_8)), args);
    }

    /**
     * Ejecutar el servidor con esta entrada estándar y devolver su salida.
     */
    private String run(InputStream input, String... args)
    {
        // Saves the real streams so they can be put back after main returns or throws.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setIn(input);
        // UTF-8 with automatic flushing, so every reply line is in the buffer when main returns.
        System.setOut(new PrintStream(buffer, true, UTF_8));
        try
        {
            CurServer.main(args);
        }
        finally
        {
            // Restored in finally, so later tests and the runner get the real console even when
            // main throws.
            System.setIn(in);
            System.setOut(out);
        }
        return buffer.toString(UTF_8);
    }
}
