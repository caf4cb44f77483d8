/*
 * Static holder for the main window and the panel last marked as shown, with helpers that pass
 * declaration operations to the IRPFFacade singleton and report to the window. setJanelaPrincipal
 * must run before the cursor, title and error helpers, since they use the stored window directly.
 * Opening a declaration records its identifier in the facade. Deleting one removes its JSON file
 * and cache entry and, on request, its saved .DEC and .REC files.
 */
package serpro.ppgd.irpf.gui;

import java.awt.Cursor;
import java.io.File;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComponent;

import serpro.ppgd.irpf.DeclaracaoIRPF;
import serpro.ppgd.irpf.IRPFFacade;
import serpro.ppgd.irpf.IdentificadorDeclaracao;
import serpro.ppgd.irpf.gui.util.GuiUtil;
import serpro.ppgd.irpf.txt.gravacaorestauracao.GravadorTXT;
import serpro.ppgd.negocio.ConstantesGlobais;
import serpro.ppgd.negocio.util.LogPPGD;
import serpro.ppgd.negocio.util.UtilitariosArquivo;

/**
 * Controle da interface: janela principal, painel exibido e operacoes sobre as declaracoes.
 */
public final class ControladorGui {

    /**
     * Preference key under which PainelAvisoAvaliacao stores true when the user opts out of the
     * rating invitation.
     */
    public static final String NAO_EXIBIR_AVALIACAO = "naoExibirAvaliacao";

    private static JanelaPrincipal janelaPrincipal;

    private static JComponent painelAtualmenteExibido;

    private ControladorGui() {
    }

    public static JanelaPrincipal getJanelaPrincipal() {
        return janelaPrincipal;
    }

    public static void setJanelaPrincipal(JanelaPrincipal janela) {
        janelaPrincipal = janela;
    }

    public static void acionarPainel(JComponent painel) {
        // Only records the panel; nothing here makes it visible.
        painelAtualmenteExibido = painel;
    }

    public static JComponent getPainelAtualmenteExibido() {
        return painelAtualmenteExibido;
    }

    public static void iniciarGravacaoDemonstrativo() {
        janelaPrincipal.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public static void terminarGravacaoDemonstrativo() {
        janelaPrincipal.setCursor(Cursor.getDefaultCursor());
    }

    public static void salvarDemonstrativo(DeclaracaoIRPF dec) {
        // Writes the JSON file and refreshes the facade's map entry for the declaration's CPF and
        // receipt.
        IRPFFacade.getInstancia().salvarDeclaracao(dec);
    }

    /**
     * Torna a declaracao a aberta; com mostrarNoTitulo, poe o CPF e o nome no titulo da janela.
     */
    public static void abrirDemonstrativo(DeclaracaoIRPF dec, boolean mostrarNoTitulo) {
        IdentificadorDeclaracao id = dec.getIdentificadorDeclaracao();
        // The identifier is recorded even when the title is left unchanged.
        IRPFFacade.getInstancia().setIdDeclaracaoAberto(id);
        if (mostrarNoTitulo) {
            janelaPrincipal.setTitle(JanelaPrincipal.TITULO + " - " + id.getCpf().formatado() + " - " + id.getNome().formatado());
        }
    }

    public static void excluirDemonstrativo(List<IdentificadorDeclaracao> ids) {
        excluirDemonstrativo(ids, false);
    }

    /**
     * Exclui as declaracoes; com excluirArquivos, tambem os seus .DEC e .REC gravados.
     */
    public static void excluirDemonstrativo(List<IdentificadorDeclaracao> ids, boolean excluirArquivos) {
        for (IdentificadorDeclaracao id : ids) {
            IRPFFacade.getInstancia().excluirDeclaracao(id);
            if (excluirArquivos) {
                String dec = GravadorTXT.montaNome((byte) 0, UtilitariosArquivo.getPathGravadas(), id);
                new File(dec).delete();
                // The .REC name is the same path with a trailing ".DEC" replaced. If the name does
                // not end in ".DEC", this second delete targets the same path again.
                new File(dec.replaceFirst("\\.DEC$", ".REC")).delete();
            }
        }
    }

    public static void tratarException(Exception e) {
        // The same message is both logged and shown in a dialog over the main window.
        LogPPGD.erro(e.getMessage());
        GuiUtil.mostrarErro(janelaPrincipal, e.getMessage());
    }

    public static Preferences getIRPFPreferences() {
        // The node path ends with the exercise from ConstantesGlobais, so each exercise keeps its
        // own preferences, such as NAO_EXIBIR_AVALIACAO.
        return Preferences.userRoot().node("serpro/ppgd/irpf" + ConstantesGlobais.EXERCICIO);
    }
}
