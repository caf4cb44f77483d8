/*
 * Checks declaration rules through the facade. Each case writes a JSON declaration into the data
 * folder, reloads it with recuperarDeclaracaoIRPF and asserts computed amounts, cleanups or
 * pendencies. Amounts go in as Brazilian-formatted strings such as "50.000,00" and are compared
 * through formatado(), so the expected texts use the same format.
 */
package serpro.ppgd.irpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import serpro.ppgd.negocio.Pendencia;
import serpro.ppgd.negocio.util.UtilitariosArquivo;

public class DeclaracaoIRPFTest {

    @BeforeClass
    public static void usarPastaTemporaria() throws Exception {
        // Runs once before any test in the class. From then on, anything the program derives from
        // the home folder falls under a new, empty temporary folder.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    /**
     * Grava o JSON como o usuario o escreveria na pasta de dados e o le pela fachada.
     */
    static DeclaracaoIRPF ler(String cpf, String json) throws Exception {
        // The file name pairs the CPF with "0000000000", the same second argument passed to
        // recuperarDeclaracaoIRPF below.
        Files.write(new File(UtilitariosArquivo.getPathDados(), cpf + "-0000000000.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        // The cache is cleared before every read. Tests call ler several times with one CPF and
        // different content, and they expect the new values rather than a declaration loaded
        // earlier.
        IRPFFacade.limpaCacheDeclaracoes();
        return IRPFFacade.getInstancia().recuperarDeclaracaoIRPF(cpf, "0000000000");
    }

    /**
     * Short form for the model tests. It always uses CPF 12345678909 and places the three amounts
     * verbatim as strings, so they must already be in the "1.234,56" format.
     */
    static DeclaracaoIRPF ler(String rendimentos, String deducoes, String retido) throws Exception {
        return ler("12345678909", "{\"identificadorDeclaracao\": {\"cpf\": \"123.456.789-09\", \"nome\": \"Fulano de Tal\"},"
                + " \"rendimentosTributaveis\": \"" + rendimentos + "\", \"deducoes\": \"" + deducoes + "\", \"impostoRetido\": \"" + retido + "\"}");
    }

    @Test
    public void modeloMelhorSegueAsDeducoes() throws Exception {
        // With 2.000,00 of deductions, the test expects getModelo(false) to owe less (1.742,43)
        // than getModelo(true) (3.166,49), which matches simplesEhMelhor() being true.
        DeclaracaoIRPF poucasDeducoes = ler("50.000,00", "2.000,00", "0,00");
        assertFalse(poucasDeducoes.simplesIgualCompleta());
        assertTrue(poucasDeducoes.simplesEhMelhor());
        assertEquals("1.742,43", poucasDeducoes.getModelo(false).getImpostoDevido().formatado());
        assertEquals("3.166,49", poucasDeducoes.getModelo(true).getImpostoDevido().formatado());

        // Raising deductions to 20.000,00 brings getModelo(true) down to 536,42, and
        // simplesEhMelhor() turns false.
        DeclaracaoIRPF muitasDeducoes = ler("50.000,00", "20.000,00", "0,00");
        assertFalse(muitasDeducoes.simplesEhMelhor());
        assertEquals("536,42", muitasDeducoes.getModelo(true).getImpostoDevido().formatado());
    }

    @Test
    public void saldoDoImpostoRetidoDaPagarOuRestituir() throws Exception {
        // With no deductions, the expected figures imply 1.742,43 of tax: 1.742,43 minus 1.000,00
        // retained leaves 742,43 to pay and nothing to refund.
        DeclaracaoIRPF pagar = ler("50.000,00", "0,00", "1.000,00");
        assertEquals("742,43", pagar.getModelo().getSaldoImpostoPagar().formatado());
        assertEquals("0,00", pagar.getModelo().getImpostoRestituir().formatado());

        // 3.000,00 minus 1.742,43 gives 1.257,57 to refund. The amount to pay is then 0,00 rather
        // than negative.
        DeclaracaoIRPF restituir = ler("50.000,00", "0,00", "3.000,00");
        assertEquals("0,00", restituir.getModelo().getSaldoImpostoPagar().formatado());
        assertEquals("1.257,57", restituir.getModelo().getImpostoRestituir().formatado());
    }

    @Test
    public void trabalhoNaoAssalariadoSomaOsLancamentosDasFichas() throws Exception {
        // Three sheets: the first holds 1.000,50 and 250,25, the second holds nothing, and the
        // third holds 100,00.
        DeclaracaoIRPF dec = ler("11144477735", "{\"identificadorDeclaracao\": {\"cpf\": \"11144477735\"}, \"fichasTrabalhoNaoAssalariado\":"
                + " [{\"lancamentos\": [\"1.000,50\", \"250,25\"]}, {\"lancamentos\": []}, {\"lancamentos\": [\"100,00\"]}]}");

        // The empty sheet is dropped first, leaving two. The total is then 1.000,50 + 250,25 +
        // 100,00 = 1.350,75.
        dec.limparTrabalhoNaoAssalariadoSemLancamento();
        dec.atribuirFichaLancamentosTrabalhoNaoAssalariado();

        assertEquals(2, dec.getFichasTrabalhoNaoAssalariado().size());
        assertEquals("1.350,75", dec.getRendimentosTrabalhoNaoAssalariado().formatado());
    }

    @Test
    public void bemPerdeCpfQueNaoEDeDependente() throws Exception {
        // Only 52998224725 is a dependent. The first asset keeps its reference, and the second,
        // which points to 12345678909, is expected to be emptied.
        DeclaracaoIRPF dec = ler("11144477735", "{\"identificadorDeclaracao\": {\"cpf\": \"11144477735\"}, \"dependentes\": [{\"cpf\": \"52998224725\"}],"
                + " \"bens\": {\"itens\": [{\"cpfDependente\": \"52998224725\"}, {\"cpfDependente\": \"12345678909\"}]}}");

        dec.getBens().limparReferenciasInvalidasDependente(dec);

        assertEquals("52998224725", dec.getBens().getItens().get(0).getCpfDependente().naoFormatado());
        assertTrue(dec.getBens().getItens().get(1).getCpfDependente().isVazio());
    }

    @Test
    public void pendenciasDeErroEDeAviso() throws Exception {
        // The dependent has a CPF but an empty name.
        DeclaracaoIRPF dec = ler("12345678900", "{\"identificadorDeclaracao\": {\"cpf\": \"12345678900\", \"nome\": \"Fulano\"},"
                + " \"dependentes\": [{\"cpf\": \"52998224725\", \"nome\": \"\"}]}");

        List<Pendencia> pendencias = dec.verificarPendencias();

        // Expects exactly two pendencies in this order: an error on the field "CPF" first, then a
        // warning.
        assertEquals(2, pendencias.size());
        assertEquals(Pendencia.ERRO, pendencias.get(0).getSeveridade());
        assertEquals("CPF", pendencias.get(0).getCampo());
        assertEquals(Pendencia.AVISO, pendencias.get(1).getSeveridade());
    }
}
