/*
 * Main frame of the program: a Declaração menu with delivery and exit items above a tab strip.
 * main configures tokens, then on the Swing event thread builds the frame, registers it with
 * ControladorGui and the platform, adds the Início and Pendências tabs, and shows it. Each tab is
 * paired with a JTaskAction naming its panel class, which getTaskActionDoPainel uses to find that
 * tab's action.
 */
package serpro.ppgd.irpf.gui;

import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import serpro.ppgd.app.acoes.SairAction;
import serpro.ppgd.infraestrutura.PlataformaPPGD;
import serpro.ppgd.irpf.gui.componente.JTaskAction;
import serpro.ppgd.irpf.gui.dialogs.PainelGravarTransmitir;
import serpro.ppgd.irpf.gui.pendencias.PainelPendencias;
import serpro.ppgd.irpf.gui.util.GuiUtil;
import serpro.ppgd.irpf.gui.util.tabs.JTaskTabs;
import serpro.ppgd.irpf.util.AplicacaoPropertiesUtil;
import serpro.ppgd.irpf.util.certificadodigital.TokenUtil;

/**
 * Janela principal do programa: o menu Declaracao e as abas Inicio e Pendencias.
 */
public class JanelaPrincipal extends JFrame {

    private static final long serialVersionUID = 1L;

    static final String TITULO = AplicacaoPropertiesUtil.getNomeAplicacao() + " " + AplicacaoPropertiesUtil.getExercicio();

    private final JTaskTabs abas = new JTaskTabs();

    public JanelaPrincipal() {
        super(TITULO);
        // Closing this window ends the JVM.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JMenu menu = new JMenu("Declaração");
        JMenuItem entregar = new JMenuItem("Entregar Declaração");
        entregar.addActionListener(e -> {
            // This check runs on every click, before the delivery dialog is created and shown.
            PainelGravarTransmitir.verificaReceitanetOk();
            GuiUtil.exibeDialog(new PainelGravarTransmitir(), true, "Entregar Declaração", false);
        });
        menu.add(entregar);
        menu.add(new JMenuItem(new SairAction()));
        JMenuBar barra = new JMenuBar();
        barra.add(menu);
        setJMenuBar(barra);

        getContentPane().add(abas);
        setSize(800, 500);
    }

    public JTaskTabs getAbas() {
        return abas;
    }

    /**
     * Matches the fully qualified class name given when the tab was added, such as
     * IRPFBemVindos.class.getName(). Returns the first match, or null if no tab matches.
     */
    public JTaskAction getTaskActionDoPainel(String nomeClasse) {
        for (JTaskAction acao : abas.getAcoes()) {
            if (acao.getNomeClassePainel().equals(nomeClasse)) {
                return acao;
            }
        }
        return null;
    }

    public static void main(String[] args) {
        // Token setup runs on the calling thread before any Swing work is queued.
        new TokenUtil().configurarTokens();
        SwingUtilities.invokeLater(() -> {
            JanelaPrincipal janela = new JanelaPrincipal();
            // Registered before any tab panel is created, so the window is reachable through
            // ControladorGui and the platform from then on.
            ControladorGui.setJanelaPrincipal(janela);
            PlataformaPPGD.getPlataforma().setJanelaPrincipal(janela);
            janela.abas.adicionarAba(new JTaskAction("Início", IRPFBemVindos.class.getName()), new IRPFBemVindos());
            janela.abas.adicionarAba(new JTaskAction("Pendências", PainelPendencias.class.getName()), new PainelPendencias(new ArrayList<>()));
            janela.setVisible(true);
        });
    }
}
