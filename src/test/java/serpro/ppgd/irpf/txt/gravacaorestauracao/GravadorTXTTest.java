/*
 * Saves one declaration through the facade once for the class, then writes it as a DEC text file.
 * The tests check the file's integrity validation and the receipt update in its header. Each test
 * calls gravar() first rather than sharing one written file.
 */
package serpro.ppgd.irpf.txt.gravacaorestauracao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import serpro.ppgd.irpf.DeclaracaoIRPF;
import serpro.ppgd.irpf.IRPFFacade;
import serpro.ppgd.irpf.IdentificadorDeclaracao;
import serpro.ppgd.negocio.util.UtilitariosArquivo;
import serpro.receitanet.ControleReceitanet;

public class GravadorTXTTest {

    private static IdentificadorDeclaracao id;

    @BeforeClass
    public static void gravarDeclaracao() throws Exception {
        // The home folder moves to a temporary one before the declaration is created and saved.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        id = new IdentificadorDeclaracao("12345678909", "0000000000");
        id.getNome().setConteudo("Fulano de Tal");
        DeclaracaoIRPF dec = IRPFFacade.criarDeclaracao(id);
        dec.getRendimentosTributaveis().setConteudo("40.000,00");
        // The declaration is saved in the facade before GravadorTXT writes it from the identifier
        // alone.
        IRPFFacade.getInstancia().salvarDeclaracao(dec);
    }

    private static File gravar() throws Exception {
        GravadorTXT.gravarDeclaracao(id, UtilitariosArquivo.getPathGravadas());
        // The returned file has the name montaNome builds for byte 0, in the same folder the
        // declaration was written to.
        return new File(GravadorTXT.montaNome((byte) 0, UtilitariosArquivo.getPathGravadas(), id));
    }

    @Test
    public void decGravadoPassaNaValidacaoEUmCaractereTrocadoNao() throws Exception {
        File dec = gravar();
        new RepositorioDeclaracaoCentralTxt("ARQ_IRPF", dec).validarDeclaracaoNaoPersistido();

        String texto = new String(Files.readAllBytes(dec.toPath()), StandardCharsets.UTF_8);
        // Changing Fulano to Fulana alters one letter but not the length. Validation is still
        // expected to fail with an IOException mentioning "corrompido".
        Files.write(dec.toPath(), texto.replace("Fulano", "Fulana").getBytes(StandardCharsets.UTF_8));
        try {
            new RepositorioDeclaracaoCentralTxt("ARQ_IRPF", dec).validarDeclaracaoNaoPersistido();
            fail("arquivo alterado aceito");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("corrompido"));
        }
    }

    @Test
    public void reciboDoTransmissorVaiParaOCabecalho() throws Exception {
        File dec = gravar();
        StringBuffer msg = new StringBuffer();
        // Sends with a null first argument. The expected result is 0, and msg receives a text that
        // must include the receipt.
        assertEquals(0, new ControleReceitanet().enviarDeclaracao(null, dec, false, msg));

        RepositorioDeclaracaoCentralTxt rep = new RepositorioDeclaracaoCentralTxt("ARQ_IRPF", dec);
        String recibo = rep.recuperarNroRecibo();
        rep.atualizarNroReciboTransmitida(recibo);

        assertTrue(msg.toString().contains(recibo));
        // After the receipt goes into the header, the file must still validate, and its first line
        // must end with "|" followed by the receipt.
        rep.validarDeclaracaoNaoPersistido();
        assertTrue(Files.readAllLines(dec.toPath()).get(0).endsWith("|" + recibo));
    }
}
