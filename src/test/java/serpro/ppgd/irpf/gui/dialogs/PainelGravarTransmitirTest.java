/*
 * Drives the real main window end to end. Each test writes a declaration JSON, starts delivery
 * from the first item of the first menu and answers each dialog by polling for a showing component
 * in an open JDialog. It then checks the files written, the facade and the Transmitidas table. The
 * window is opened once and shared by all tests, and each test uses its own CPFs. Messages of
 * answered option panes collect in mensagens. The tests run on the JUnit thread and reach Swing
 * only through invokeLater or invokeAndWait.
 */
package serpro.ppgd.irpf.gui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

import serpro.ppgd.irpf.IRPFFacade;
import serpro.ppgd.irpf.gui.ControladorGui;
import serpro.ppgd.irpf.gui.IRPFBemVindos;
import serpro.ppgd.irpf.gui.JanelaPrincipal;
import serpro.ppgd.irpf.gui.pendencias.PainelPendencias;
import serpro.ppgd.negocio.CPF;
import serpro.ppgd.negocio.util.UtilitariosArquivo;

public class PainelGravarTransmitirTest {

    /**
     * Button labels come from UIManager so they match what the look and feel shows on option
     * panes. Texts such as "Ok" and "Fechar" are matched literally instead.
     */
    private static final String SIM = UIManager.getString("OptionPane.yesButtonText");
    private static final String NAO = UIManager.getString("OptionPane.noButtonText");
    private static final String OK = UIManager.getString("OptionPane.okButtonText");

    /** Mensagens dos JOptionPane respondidos. */
    private final List<String> mensagens = new ArrayList<>();

    @BeforeClass
    public static void abrirJanelaPrincipal() throws Exception {
        // The home folder is replaced before main runs, so anything the program derives from it at
        // startup already sees the temporary one.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        JanelaPrincipal.main(new String[0]);
        // Starts on the first tab, the one transmitidas() reads.
        SwingUtilities.invokeAndWait(() -> ControladorGui.getJanelaPrincipal().getAbas().setSelectedIndex(0));
    }

    private static void declaracao(String cpf, String nome, String valores) throws Exception {
        // Writes the JSON under the name cpf-0000000000.json, then clears the facade cache so the
        // next delivery reads this content. Extra fields passed in valores must begin with a
        // comma.
        Files.write(new File(UtilitariosArquivo.getPathDados(), cpf + "-0000000000.json").toPath(),
                ("{\"identificadorDeclaracao\": {\"cpf\": \"" + cpf + "\", \"nome\": \"" + nome + "\"}" + valores + "}").getBytes(StandardCharsets.UTF_8));
        IRPFFacade.limpaCacheDeclaracoes();
    }

    private static File gravada(String cpf, String extensao) {
        // Path of an output file in the gravadas folder, for example 11144477735-2023-ORIGI.REC.
        return new File(UtilitariosArquivo.getPathGravadas(), cpf + "-2023-ORIGI." + extensao);
    }

    private static <T extends Component> T buscar(Container c, Class<T> tipo, Predicate<T> condicao) {
        for (Component filho : c.getComponents()) {
            // The search is depth first: a component is tested before its children. Only showing
            // components count, so hidden panels and closed dialogs never match. Returns null when
            // nothing matches.
            if (tipo.isInstance(filho) && filho.isShowing() && condicao.test(tipo.cast(filho))) {
                return tipo.cast(filho);
            }
            T achado = filho instanceof Container ? buscar((Container) filho, tipo, condicao) : null;
            if (achado != null) {
                return achado;
            }
        }
        return null;
    }

    private static <T extends Component> T nosDialogos(Class<T> tipo, Predicate<T> condicao) {
        for (Window janela : Window.getWindows()) {
            // Only showing dialogs are searched, so components of the main frame itself are never
            // found.
            T achado = janela instanceof JDialog && janela.isShowing() ? buscar(janela, tipo, condicao) : null;
            if (achado != null) {
                return achado;
            }
        }
        return null;
    }

    /**
     * Responde aos dialogos na ordem: "CPF x" escolhe a linha desse CPF, o resto e o texto do
     * botao a apertar.
     */
    private void responder(String... passos) throws Exception {
        for (String passo : passos) {
            // Each step gets 20 seconds to appear, checked every 100 ms, before the assertion
            // fails with the step's text.
            long limite = System.currentTimeMillis() + 20000;
            // A "CPF x" step formats x the way the table shows it in column 0; for example,
            // "11144477735" becomes "111.444.777-35".
            String cpf = passo.startsWith("CPF ") ? new CPF(passo.substring(4)).formatado() : null;
            Component alvo;
            while ((alvo = cpf != null ? nosDialogos(JTable.class, t -> indice(t, cpf) >= 0)
                    : nosDialogos(AbstractButton.class, b -> passo.equals(b.getText()))) == null) {
                assertTrue("nenhum diálogo para " + passo, System.currentTimeMillis() < limite);
                Thread.sleep(100);
            }
            if (cpf != null) {
                JTable tabela = (JTable) alvo;
                // Selecting a row needs no wait. The following step presses the dialog's button.
                SwingUtilities.invokeAndWait(() -> tabela.setRowSelectionInterval(indice(tabela, cpf), indice(tabela, cpf)));
                continue;
            }
            JOptionPane opcoes = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, alvo);
            if (opcoes != null) {
                // The message is read before the click, while the option pane is still open.
                mensagens.add(String.valueOf(opcoes.getMessage()));
            }
            // Uses invokeLater rather than invokeAndWait. A click that opens a modal dialog does
            // not return until that dialog closes, which would block this thread.
            SwingUtilities.invokeLater(((AbstractButton) alvo)::doClick);
            // Waits for the clicked button to disappear so the next step cannot find the same
            // button again.
            while (alvo.isShowing()) {
                Thread.sleep(50);
            }
        }
        // Running and awaiting an empty task on the event thread lets the events already queued
        // finish before the caller asserts.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static int indice(JTable tabela, String cpf) {
        for (int linha = 0; linha < tabela.getRowCount(); linha++) {
            // Compares against the formatted CPF in column 0. Returns -1 when no row has it.
            if (cpf.equals(tabela.getValueAt(linha, 0))) {
                return linha;
            }
        }
        return -1;
    }

    /** A tabela "Transmitidas" do painel Inicio. */
    private static JTable transmitidas() {
        // Relies on tab 0 of the main tabs being the welcome panel, and on tab 1 of its inner tabs
        // being a scroll pane that holds the table.
        IRPFBemVindos bemVindos = (IRPFBemVindos) ControladorGui.getJanelaPrincipal().getAbas().getComponentAt(0);
        return (JTable) ((JScrollPane) bemVindos.getTabbedPane().getComponentAt(1)).getViewport().getView();
    }

    private void entregarPeloMenu(String cpf, String... respostas) throws Exception {
        SwingUtilities.invokeLater(ControladorGui.getJanelaPrincipal().getJMenuBar().getMenu(0).getItem(0)::doClick);
        // The first dialog lists declarations: the test selects the CPF's row and presses Ok. The
        // remaining answers follow in the given order.
        responder("CPF " + cpf, "Ok");
        responder(respostas);
    }

    @Test
    public void restituicaoEntregueAteORecibo() throws Exception {
        // 50.000,00 of income with 3.000,00 retained.
        declaracao("11144477735", "Maria da Silva", ", \"rendimentosTributaveis\": \"50.000,00\", \"impostoRetido\": \"3.000,00\"");

        entregarPeloMenu("11144477735", "Ok", NAO, "Fechar");

        // The receipt number is the fourth "|"-separated field of the first line of the REC file.
        String recibo = Files.readAllLines(gravada("11144477735", "REC").toPath()).get(0).split("\\|")[3];
        assertTrue(mensagens.get(0).contains(recibo));
        assertTrue(new File(UtilitariosArquivo.getPathTransmitidas(), "11144477735-2023-ORIGI.DEC").isFile());
        assertTrue(new File(UtilitariosArquivo.getPathTransmitidas(), "11144477735-2023-ORIGI.REC").isFile());
        // After delivery, the facade finds the declaration under the receipt number and no longer
        // under the number it was written with.
        assertTrue(IRPFFacade.existeDeclaracao("11144477735", recibo));
        assertFalse(IRPFFacade.existeDeclaracao("11144477735", "0000000000"));
        JTable transmitidas = transmitidas();
        assertEquals(recibo, transmitidas.getValueAt(indice(transmitidas, "111.444.777-35"), 2));
    }

    @Test
    public void pendenciaImpeditivaAbreAAbaPendencias() throws Exception {
        // Empty name. After answering SIM, the test expects the Pendencias tab selected with
        // exactly one error, the CPF in the window title and no DEC file.
        declaracao("52998224725", "", "");

        entregarPeloMenu("52998224725", SIM);

        PainelPendencias pendencias = (PainelPendencias) ControladorGui.getJanelaPrincipal().getAbas().getSelectedComponent();
        assertEquals(1, pendencias.getQtdTotalErros());
        assertTrue(ControladorGui.getJanelaPrincipal().getTitle().contains("529.982.247-25"));
        assertFalse(gravada("52998224725", "DEC").exists());

        // A second, complete declaration in the same window still goes through after the failed
        // one.
        declaracao("98765432100", "Ana Lima", "");
        entregarPeloMenu("98765432100", NAO, "Fechar");
        // The failed delivery left the Pendencias tab selected, so the test returns to the first
        // tab before reading the table.
        SwingUtilities.invokeAndWait(() -> ControladorGui.getJanelaPrincipal().getAbas().setSelectedIndex(0));
        JTable transmitidas = transmitidas();
        assertTrue(indice(transmitidas, "987.654.321-00") >= 0);
    }

    @Test
    public void segundaOriginalRecusadaPeloTransmissor() throws Exception {
        declaracao("12345678909", "José de Souza", "");
        // The first transmission skips the menu: after verificaReceitanetOk(), the panel is built
        // directly on the event thread.
        PainelGravarTransmitir.verificaReceitanetOk();
        SwingUtilities.invokeLater(() -> new PainelGravarTransmitir("12345678909", false));
        responder(NAO, "Fechar");
        assertTrue(gravada("12345678909", "REC").isFile());

        // Writing the same CPF again gives a second declaration for the menu delivery, which is
        // expected to end in a message answered with OK.
        declaracao("12345678909", "José de Souza", "");
        entregarPeloMenu("12345678909", OK);

        assertTrue(mensagens.get(mensagens.size() - 1).contains("Já existe uma declaração original"));
        // After the refusal no REC file remains, and the declaration is still found under
        // 0000000000.
        assertFalse(gravada("12345678909", "REC").exists());
        assertTrue(IRPFFacade.existeDeclaracao("12345678909", "0000000000"));
    }
}
