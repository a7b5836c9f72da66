/*
 * Tests drive Masivas against the database named jdbc/BAN and a ServidorTandem started once before
 * any test, then check the outcome by counting rows in the giros table and its log. Each test uses
 * its own group name, so rows and server-held giros left by one test do not affect the counts of
 * another. Lineas builds the input reader, and Contar and Ejecutar read or change rows directly
 * through Conectar and Preparar.
 */
package Cargas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import Tandem.ServidorTandem;

/** Masivas with jdbc/BAN from simple-jndi and H2, and the Tandem stand-in on the configured port. */
class MasivasTest {

    /**
     * GIROS counts a group's rows, and BITACORA counts the log rows for a group, an action ("Alta"
     * on load, "Baja" on delete) and a user.
     */
    private static final String GIROS = "select count(*) from tbl_ban_giros where des_grupo=?";
    private static final String BITACORA = "select count(*) from tbl_ban_loggiros where des_grupo=? and des_accion=? and des_usuario=?";

    /** Longer than des_giro (100 characters). */
    private static final String DESCRIPCION_LARGA = String.format("%101s", "x");

    private final Masivas masivas = new Masivas();

    /**
     * Runs once for the class, and the server it starts keeps the giros it accepts in memory for
     * the whole run, which ServidorRechazaCargaYEliminacion relies on. If the properties resource
     * is absent, load gets a null stream and throws before any test runs.
     */
    @BeforeAll
    static void IniciarServidorTandem() throws Exception {
        Properties properties = new Properties();
        try (InputStream inputStream = MasivasTest.class.getClassLoader().getResourceAsStream("Tandem/config.properties")) {
            properties.load(inputStream);
        }
        ServidorTandem.Iniciar(Integer.parseInt(properties.getProperty("port")));
    }

    @Test
    void CargaMasivaGiros() throws Exception {
        // "00" with nothing after it means every line was stored; each stored line adds one giros
        // row and one "Alta" log row for the user.
        assertEquals("00", masivas.CargaMasivaGiros("CARGA", "ana", Lineas("A001,Abarrotes", "A002,Farmacias")));
        assertEquals(2, Contar(GIROS, "CARGA"));
        assertEquals(1, Contar("select count(*) from tbl_ban_giros where des_grupo=? and num_giro=? and des_giro=?", "CARGA", "A002", "Farmacias"));
        assertEquals(2, Contar(BITACORA, "CARGA", "Alta", "ana"));
        // A database error on a valid line ends the load with that error.
        assertThrows(SQLException.class, () -> masivas.CargaMasivaGiros("CARGA", "ana", Lineas("A003," + DESCRIPCION_LARGA)));
    }

    @Test
    void EliminaTodosGiros() throws Exception {
        masivas.CargaMasivaGiros("ELIMINA", "ana", Lineas("B001,Uno", "B002,Dos"));
        String[][] tabla = { { "ELIMINA", "B001", "Uno" }, { "ELIMINA", "B002", "Dos" }, { null, null, null } };
        // The table ends with a row of nulls, in the same form as the example caller builds; each
        // deleted giro adds one "Baja" log row for the calling user.
        assertEquals("00", masivas.EliminaTodosGiros("ELIMINA", "luis", tabla));
        assertEquals(0, Contar(GIROS, "ELIMINA"));
        assertEquals(2, Contar(BITACORA, "ELIMINA", "Baja", "luis"));
        // A database error while deleting ends the delete with that error.
        masivas.CargaMasivaGiros("ELIMINA", "ana", Lineas("B003,Tres"));
        String[][] larga = { { "ELIMINA", "B003", DESCRIPCION_LARGA }, { null, null, null } };
        assertThrows(SQLException.class, () -> masivas.EliminaTodosGiros("ELIMINA", "luis", larga));
    }

    @Test
    void ExisteGiroEnGrupo() throws Exception {
        masivas.CargaMasivaGiros("EXISTE", "ana", Lineas("C001,Uno"));
        assertTrue(masivas.ExisteGiroEnGrupo("EXISTE", "C001"));
        assertFalse(masivas.ExisteGiroEnGrupo("EXISTE", "C002"));
        assertFalse(masivas.ExisteGiroEnGrupo("OTRO", "C001"));
    }

    @Test
    void CargaAnotaGirosNoValidosYRepetidos() throws Exception {
        // Notes follow "00", each after four spaces: "123" is reported as not valid, and the
        // second D001 as repeated, so only the first D001 is stored.
        assertEquals("00    giro no valida:123    giro repetido:D001",
                masivas.CargaMasivaGiros("NOTAS", "ana", Lineas("D001,Uno", "123,Corta", "D001,Otra")));
        assertEquals(1, Contar(GIROS, "NOTAS"));
    }

    @Test
    void ServidorRechazaCargaYEliminacion() throws Exception {
        // The server keeps E001 after its row is deleted here, so a second Add of it is refused.
        masivas.CargaMasivaGiros("RECHAZO", "ana", Lineas("E001,Uno"));
        // Removing the row directly leaves E001 held by the server, so the next load sees no
        // repeat locally but the server refuses the Add. Nothing is stored and the log keeps only
        // the first "Alta".
        Ejecutar("delete from tbl_ban_giros where des_grupo=?", "RECHAZO");
        assertEquals(" No se cargaron todos los giros, Error con Servidor Tandem:",
                masivas.CargaMasivaGiros("RECHAZO", "ana", Lineas("E001,Uno")));
        assertEquals(0, Contar(GIROS, "RECHAZO"));
        assertEquals(1, Contar(BITACORA, "RECHAZO", "Alta", "ana"));

        // E002 has a row but the server does not hold it, so its Del is refused.
        Ejecutar("insert into tbl_ban_giros values(?,?,?)", "RECHAZO", "E002", "Dos");
        // E002 was inserted without an Add to the server, so its Del is answered "01". The row
        // stays and no "Baja" is logged.
        String[][] tabla = { { "RECHAZO", "E002", "Dos" }, { null, null, null } };
        assertEquals(" No se eliminaron todos los giros, Error con Servidor Tandem:01",
                masivas.EliminaTodosGiros("RECHAZO", "ana", tabla));
        assertEquals(1, Contar(GIROS, "RECHAZO"));
        assertEquals(0, Contar(BITACORA, "RECHAZO", "Baja", "ana"));
    }

    @Test
    void LineaSinComaTerminaLaCarga() {
        // With no comma, the line's split position is -1; the load does not catch the resulting
        // exception.
        assertThrows(StringIndexOutOfBoundsException.class,
                () -> masivas.CargaMasivaGiros("SINCOMA", "ana", Lineas("F001 sin coma")));
    }

    private static BufferedReader Lineas(String... lineas) {
        // Lines are joined with "\n" and no trailing newline, so the reader yields exactly the
        // given lines.
        return new BufferedReader(new StringReader(String.join("\n", lineas)));
    }

    private static int Contar(String sql, String... valores) throws Exception {
        try (Connection conn = Conectar(); PreparedStatement ps = Preparar(conn, sql, valores); ResultSet rs = ps.executeQuery()) {
            // A count(*) query always returns one row, so next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    private static void Ejecutar(String sql, String... valores) throws Exception {
        try (Connection conn = Conectar(); PreparedStatement ps = Preparar(conn, sql, valores)) {
            ps.executeUpdate();
        }
    }

    private static Connection Conectar() throws Exception {
        return ((DataSource) new InitialContext().lookup("jdbc/BAN")).getConnection();
    }

    /**
     * Values are bound in order as strings, starting at parameter 1.
     */
    private static PreparedStatement Preparar(Connection conn, String sql, String... valores) throws Exception {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < valores.length; i++) {
            ps.setString(i + 1, valores[i]);
        }
        return ps;
    }
}
