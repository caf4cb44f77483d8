/*
 * Checks BarramentoIRPFUtil on its own: the compression round trip, parameter hashing and UTF-8 to
 * ISO text conversion.
 */
package serpro.ppgd.irpf.nuvem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class BarramentoIRPFUtilTest {

    @Test
    public void descompactarDevolveOsBytesCompactados() throws Exception {
        byte[] dec = "DEC|2023|12345678909|Fulano de Tal|A|C|O||0000000000\nFIM|1|abc\n".getBytes(StandardCharsets.UTF_8);

        String compactada = BarramentoIRPFUtil.compactarDeclaracao(new ByteArrayInputStream(dec));

        assertArrayEquals(dec, BarramentoIRPFUtil.descompactarDeclaracao(compactada));
    }

    @Test
    public void hashDosParametrosMudaComUmValor() {
        // LinkedHashMap keeps the order code, then state. Only the state value changes between the
        // two hashes.
        Map<String, String> parametros = new LinkedHashMap<>();
        parametros.put("code", "abc");
        parametros.put("state", "123");
        String hash = BarramentoIRPFUtil.gerarHashParametros(parametros);

        parametros.put("state", "124");

        // The hash must be 40 lowercase hex characters.
        assertTrue(hash.matches("[0-9a-f]{40}"));
        assertNotEquals(hash, BarramentoIRPFUtil.gerarHashParametros(parametros));
    }

    @Test
    public void utf8ParaIsoMantemOsAcentosETrocaSoOQueNaoCabe() {
        // Accented letters fit ISO-8859-1 and stay as they are. The emoji, two UTF-16 chars,
        // becomes a single "?".
        assertEquals("Declaração de João ?", BarramentoIRPFUtil.UTF8toISO("Declaração de João \uD83D\uDE00"));
    }
}
